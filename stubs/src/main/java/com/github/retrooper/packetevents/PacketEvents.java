// Stand-in for PacketEvents' PacketEvents entry point, for running FRAC without a server.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    /** Null while no PacketEvents plug-in runs. */
    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    /** Each new stand-in server replaces the previous API (null without PacketEvents). */
    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }
}
