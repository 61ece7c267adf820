// Stand-in for PacketEvents' WrapperPlayClientPlayerPosition, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;

public class WrapperPlayClientPlayerPosition extends WrapperPlayClientPlayerFlying {
    public WrapperPlayClientPlayerPosition(PacketReceiveEvent event) {
        super(event);
    }

    /** The location's yaw and pitch are not part of the packet (the rotation is unchanged). */
    public WrapperPlayClientPlayerPosition(Location location, boolean onGround) {
        super(PacketType.Play.Client.PLAYER_POSITION, true, false, onGround, location);
    }
}
