// Stand-in for PacketEvents' User, for running FRAC without a server.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.UUID;
import java.util.function.Consumer;

/** A client connection; packets that pass the send listeners go to the channel (the client). */
public class User {
    private final UUID uuid;
    private final Consumer<PacketWrapper<?>> channel;

    public User(UUID uuid, Consumer<PacketWrapper<?>> channel) {
        this.uuid = uuid;
        this.channel = channel;
    }

    public UUID getUUID() {
        return uuid;
    }

    public ClientVersion getClientVersion() {
        return ClientVersion.V_1_21;
    }

    public void sendPacket(PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(this, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (!event.isCancelled()) {
            channel.accept(packet);
        }
    }
}
