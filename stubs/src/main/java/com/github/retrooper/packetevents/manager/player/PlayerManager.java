// Stand-in for PacketEvents' PlayerManager, for running FRAC without a server.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

public class PlayerManager {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    /** The user of a Bukkit player, or null. */
    public User getUser(Object player) {
        return player instanceof Player bukkitPlayer ? users.get(bukkitPlayer.getUniqueId()) : null;
    }

    public void addUser(User user) {
        users.put(user.getUUID(), user);
    }

    public void removeUser(UUID uuid) {
        users.remove(uuid);
    }
}
