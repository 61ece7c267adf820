// Stand-in for PacketEvents' WrapperPlayClientPong, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {
    private final int id;

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        super(event);
        // Takes the id from the event's last used wrapper, where PacketEvents reads it from the
        // packet.
        this.id = ((WrapperPlayClientPong) event.getLastUsedWrapper()).id;
    }

    public WrapperPlayClientPong(int id) {
        super(PacketType.Play.Client.PONG);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
