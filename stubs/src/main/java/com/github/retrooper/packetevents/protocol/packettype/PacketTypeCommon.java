// Stand-in for PacketEvents' PacketTypeCommon, for running FRAC without a server.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
