// Stand-in for PacketEvents' WrapperPlayClientPlayerPositionAndRotation, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

public class WrapperPlayClientPlayerPositionAndRotation extends WrapperPlayClientPlayerFlying {
    public WrapperPlayClientPlayerPositionAndRotation(PacketReceiveEvent event) {
        super(event);
    }
}
