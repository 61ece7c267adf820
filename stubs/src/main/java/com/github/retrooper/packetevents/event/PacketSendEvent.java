// Stand-in for PacketEvents' PacketSendEvent, for running FRAC without a server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(User user, PacketWrapper<?> wrapper) {
        super(user, wrapper);
    }
}
