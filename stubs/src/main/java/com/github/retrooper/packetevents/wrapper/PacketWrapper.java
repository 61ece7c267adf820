// Stand-in for PacketEvents' PacketWrapper, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

/** A packet of a type; subclasses add its fields. A bare wrapper is a packet with no fields read. */
public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    /** Reads the packet of the event; subclasses copy their fields from the event's wrapper. */
    public PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
