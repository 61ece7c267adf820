// Stand-in for PacketEvents' PacketEventsAPI, for running FRAC without a server.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import java.util.function.Consumer;

public class PacketEventsAPI<T> {
    private final EventManager eventManager;
    private final PlayerManager playerManager = new PlayerManager();
    private boolean initialized;

    /** Exceptions thrown by packet listeners go to errors. */
    public PacketEventsAPI(Consumer<Throwable> errors) {
        this.eventManager = new EventManager(errors);
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
