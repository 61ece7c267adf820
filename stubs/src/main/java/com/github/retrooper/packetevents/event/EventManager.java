// Stand-in for PacketEvents' EventManager, for running FRAC without a server.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();
    private final Consumer<Throwable> errors;

    public EventManager(Consumer<Throwable> errors) {
        this.errors = errors;
    }

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** Hands the event to every listener in registration order; a throwing listener is reported. */
    public void callEvent(ProtocolPacketEvent event) {
        // Priority is never consulted, unlike PacketEvents, which calls listeners in order of
        // their priority.
        for (PacketListenerAbstract listener : listeners) {
            try {
                if (event instanceof PacketReceiveEvent receive) {
                    listener.onPacketReceive(receive);
                } else if (event instanceof PacketSendEvent send) {
                    listener.onPacketSend(send);
                }
            } catch (Throwable t) {
                errors.accept(t);
            }
        }
    }
}
