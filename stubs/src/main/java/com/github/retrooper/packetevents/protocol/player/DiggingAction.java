// Stand-in for PacketEvents' DiggingAction, for running FRAC without a server.
package com.github.retrooper.packetevents.protocol.player;

public enum DiggingAction {
    START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, RELEASE_USE_ITEM
}
