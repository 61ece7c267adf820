// Stand-in for PacketEvents' ClientVersion, for running FRAC without a server.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    V_1_21("1.21");

    private final String releaseName;

    ClientVersion(String releaseName) {
        this.releaseName = releaseName;
    }

    public String getReleaseName() {
        return releaseName;
    }
}
