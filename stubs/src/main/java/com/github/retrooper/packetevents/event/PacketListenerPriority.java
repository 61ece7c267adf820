// Stand-in for PacketEvents' PacketListenerPriority, for running FRAC without a server.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    NORMAL
}
