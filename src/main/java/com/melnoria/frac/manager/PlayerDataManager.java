package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Holds one PlayerData per online player, created on join and removed on quit.
 */
public class PlayerDataManager {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    public PlayerDataManager(FRAC plugin) {
    }

    /**
     * Null for a player who has not joined.
     */
    public PlayerData getPlayerData(Player player) {
        return players.get(player.getUniqueId());
    }

    public PlayerData createPlayerData(Player player) {
        PlayerData data = new PlayerData();
        players.put(player.getUniqueId(), data);
        return data;
    }

    public void removePlayerData(Player player) {
        players.remove(player.getUniqueId());
    }

    public void clearAll() {
        players.clear();
    }
}
