// Stand-in for PacketEvents' WrapperPlayClientPlayerBlockPlacement, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the block position; PacketEvents' wrapper also has face, hand, cursor position and
 * sequence.
 */
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    private final Vector3i blockPosition;

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        super(event);
        this.blockPosition = ((WrapperPlayClientPlayerBlockPlacement) event.getLastUsedWrapper()).blockPosition;
    }

    public WrapperPlayClientPlayerBlockPlacement(Vector3i blockPosition) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.blockPosition = blockPosition;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }
}
