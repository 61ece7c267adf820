// Stand-in for PacketEvents' PacketListenerAbstract, for running FRAC without a server.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    public PacketListenerAbstract(PacketListenerPriority priority) {
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
