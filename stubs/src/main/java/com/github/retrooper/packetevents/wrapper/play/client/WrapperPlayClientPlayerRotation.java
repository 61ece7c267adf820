// Stand-in for PacketEvents' WrapperPlayClientPlayerRotation, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;

public class WrapperPlayClientPlayerRotation extends WrapperPlayClientPlayerFlying {
    public WrapperPlayClientPlayerRotation(PacketReceiveEvent event) {
        super(event);
    }

    /** A rotation packet carries no position: its location is at 0 0 0. */
    public WrapperPlayClientPlayerRotation(float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Client.PLAYER_ROTATION, false, true, onGround, new Location(0, 0, 0, yaw, pitch));
    }

    public float getYaw() {
        return getLocation().getYaw();
    }

    public float getPitch() {
        return getLocation().getPitch();
    }
}
