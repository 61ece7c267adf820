// Stand-in for PacketEvents' WrapperPlayClientPlayerDigging, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Action and block position only; PacketEvents' wrapper also carries block face and sequence.
 */
public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    private final DiggingAction action;
    private final Vector3i blockPosition;

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        super(event);
        WrapperPlayClientPlayerDigging source = (WrapperPlayClientPlayerDigging) event.getLastUsedWrapper();
        this.action = source.action;
        this.blockPosition = source.blockPosition;
    }

    public WrapperPlayClientPlayerDigging(DiggingAction action, Vector3i blockPosition) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
        this.blockPosition = blockPosition;
    }

    public DiggingAction getAction() {
        return action;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }
}
