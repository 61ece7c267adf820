// Stand-in for PacketEvents' ProtocolPacketEvent, for running FRAC without a server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Carries the packet as a wrapper; a new wrapper built from the event reads its values back. */
public abstract class ProtocolPacketEvent {
    private final User user;
    private final PacketWrapper<?> wrapper;
    private boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketWrapper<?> wrapper) {
        this.user = user;
        this.wrapper = wrapper;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return wrapper.getPacketType();
    }

    public PacketWrapper<?> getLastUsedWrapper() {
        return wrapper;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
