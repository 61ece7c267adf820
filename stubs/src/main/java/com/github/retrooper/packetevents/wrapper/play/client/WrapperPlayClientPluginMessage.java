// Stand-in for PacketEvents' WrapperPlayClientPluginMessage, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPluginMessage extends PacketWrapper<WrapperPlayClientPluginMessage> {
    private final String channelName;
    private final byte[] data;

    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
        super(event);
        // Copies the fields from the event's last used wrapper, which must be of this type, where
        // PacketEvents reads them from the packet bytes.
        WrapperPlayClientPluginMessage source = (WrapperPlayClientPluginMessage) event.getLastUsedWrapper();
        this.channelName = source.channelName;
        this.data = source.data;
    }

    public WrapperPlayClientPluginMessage(String channelName, byte[] data) {
        super(PacketType.Play.Client.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data;
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
