// Stand-in for PacketEvents' WrapperPlayClientPlayerFlying, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The base of the four movement packets. */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private final boolean positionChanged;
    private final boolean rotationChanged;
    private final boolean onGround;
    private final Location location;

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
        // Copies the fields of the wrapper the event was made with, so an event built with a
        // wrapper outside this hierarchy fails the cast; PacketEvents decodes the packet instead.
        WrapperPlayClientPlayerFlying source = (WrapperPlayClientPlayerFlying) event.getLastUsedWrapper();
        this.positionChanged = source.positionChanged;
        this.rotationChanged = source.rotationChanged;
        this.onGround = source.onGround;
        this.location = source.location;
    }

    protected WrapperPlayClientPlayerFlying(PacketTypeCommon type, boolean positionChanged,
                                            boolean rotationChanged, boolean onGround, Location location) {
        super(type);
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.location = location;
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }
}
