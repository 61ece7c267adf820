/*
 * Records the connection details of each player at join, keeps them as the active session while
 * the player is online, and moves them into a per-player history when they leave. The history is
 * read from client-history.yml once in the constructor and held in historyCache. Each archived
 * session rewrites the whole file on an async task, and saveAll writes it on the calling thread.
 * activeSessions holds at most one entry per UUID, and getHistory merges both maps so the live
 * session shows last.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.ClientInfo;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ClientHistoryManager {

    private final FRAC plugin;
    /**
     * Sessions of online players keyed by UUID; startSession overwrites an earlier entry for the
     * same player.
     */
    private final Map<UUID, ClientInfo> activeSessions = new HashMap<>();
    /**
     * Archived sessions per player, oldest first, because endSession appends at the end and trims
     * from index 0.
     */
    private final Map<UUID, List<ClientInfo>> historyCache = new HashMap<>();
    private final File historyFile;
    private final int maxEntriesPerPlayer;

    public ClientHistoryManager(FRAC plugin) {
        this.plugin = plugin;
        this.historyFile = new File(plugin.getDataFolder(), "client-history.yml");
        // Read once here, so a config change takes effect only when a new manager is built.
        this.maxEntriesPerPlayer = plugin.getConfigManager().getInt("join-logging.history-max-entries", 20);
        // Runs in the constructor, so the cache holds the stored history before the first session
        // is archived.
        loadFromDisk();
    }

    public ClientInfo startSession(Player player) {
        ClientInfo info = new ClientInfo(player.getUniqueId(), player.getName());
        // IP and port are set only when the socket address resolved, otherwise they keep the
        // ClientInfo defaults.
        if (player.getAddress() != null && player.getAddress().getAddress() != null) {
            info.setIpAddress(player.getAddress().getAddress().getHostAddress());
            info.setPort(player.getAddress().getPort());
        }
        info.setInitialPing(player.getPing());
        info.setGameVersion(resolveGameVersion(player));
        info.setProtocolVersion(resolveProtocolVersion(player));
        activeSessions.put(player.getUniqueId(), info);
        return info;
    }

    public ClientInfo getCurrent(UUID uuid) {
        return activeSessions.get(uuid);
    }

    /**
     * Does nothing if no session was started, so calling it twice archives the session only once.
     * Synchronized with saveToDisk, which reads the cache on an async task.
     */
    public synchronized void endSession(Player player) {
        UUID uuid = player.getUniqueId();
        ClientInfo session = activeSessions.remove(uuid);
        if (session == null) {
            return;
        }

        syncBrandFromPlayerData(player, session);
        // The player's list is created on first archive, so a new player gets a one-entry list.
        List<ClientInfo> list = historyCache.computeIfAbsent(uuid, k -> new ArrayList<>());
        list.add(session);

        // With the default of 20 and 21 entries after the add, one pass removes the oldest at
        // index 0. History loaded from disk is only cut back here, on the player's next archived
        // session.
        while (list.size() > maxEntriesPerPlayer) {
            list.remove(0);
        }
        saveAsync();
    }

    /**
     * Returns a new list each time, so callers may change it without touching the cache.
     */
    public List<ClientInfo> getHistory(UUID uuid) {
        List<ClientInfo> stored = historyCache.getOrDefault(uuid, Collections.emptyList());
        ClientInfo current = activeSessions.get(uuid);
        if (current == null) {
            return new ArrayList<>(stored);
        }
        List<ClientInfo> combined = new ArrayList<>(stored);
        combined.add(current);
        return combined;
    }

    public void saveAll() {
        saveToDisk();
    }

    /**
     * The brand is copied at the end of the session, so a brand reported after join is still kept.
     * A null brand leaves the session's own value.
     */
    private void syncBrandFromPlayerData(Player player, ClientInfo session) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data != null && data.getClientBrand() != null) {
            session.setClientBrand(data.getClientBrand());
        }
    }

    private String resolveGameVersion(Player player) {
        try {
            // Looked up by reflection, so ViaVersion is used when present without being a
            // compile-time dependency. Catching Throwable also covers a missing class, as
            // ClassNotFoundException or NoClassDefFoundError.
            Class<?> via = Class.forName("com.viaversion.viaversion.api.Via");
            Object api = via.getMethod("getAPI").invoke(null);
            Object version = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, player.getUniqueId());
            // The "via:" prefix tells these values apart from the PacketEvents release names and
            // the server version below.
            return "via:" + version;
        } catch (Throwable ignored) {
            // ViaVersion unavailable, fall back to PacketEvents
        }
        try {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            if (user != null && user.getClientVersion() != null) {
                return user.getClientVersion().getReleaseName();
            }
        } catch (Throwable ignored) {
            // fall back to the server version
        }
        // Last fallback: the server's own version string, which may not match what the client
        // runs.
        return plugin.getServer().getBukkitVersion();
    }

    private int resolveProtocolVersion(Player player) {
        try {
            // A server API without this method throws NoSuchMethodError, which becomes -1.
            return player.getProtocolVersion();
        } catch (NoSuchMethodError ignored) {
            return -1;
        }
    }

    private void loadFromDisk() {
        if (!historyFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(historyFile);
        // Each top-level key is a UUID string holding a "sessions" list of maps, as written by
        // saveToDisk.
        for (String key : yaml.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                List<Map<?, ?>> entries = yaml.getMapList(key + ".sessions");
                List<ClientInfo> sessions = new ArrayList<>();
                for (Map<?, ?> raw : entries) {
                    ClientInfo info = deserializeSession(uuid, raw);
                    if (info != null) {
                        sessions.add(info);
                    }
                }
                // Players whose list reads back empty get no cache entry, so the next save leaves
                // them out of the file.
                if (!sessions.isEmpty()) {
                    historyCache.put(uuid, sessions);
                }
            } catch (IllegalArgumentException ignored) {
                // Invalid UUID
            }
        }
    }

    private void saveAsync() {
        // saveToDisk is synchronized, so this task waits while endSession still holds the lock.
        plugin.getSchedulerManager().runTaskAsync(this::saveToDisk);
    }

    /**
     * Rebuilds the file from the full cache on every call, so players absent from historyCache are
     * dropped from disk. Synchronized, so the cache does not change while it is read and two saves
     * never write the file at once.
     */
    private synchronized void saveToDisk() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, List<ClientInfo>> entry : historyCache.entrySet()) {
            String base = entry.getKey().toString();
            List<Map<String, Object>> serialized = new ArrayList<>();
            for (ClientInfo info : entry.getValue()) {
                serialized.add(serializeSession(info));
            }
            yaml.set(base + ".sessions", serialized);
        }
        try {
            // Creates the data folder if it does not exist yet; a failed write is only logged, and
            // the cache stays as it was.
            historyFile.getParentFile().mkdirs();
            yaml.save(historyFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save client history: " + e.getMessage());
        }
    }

    private Map<String, Object> serializeSession(ClientInfo info) {
        // LinkedHashMap keeps the keys in this order in the YAML output.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", info.getPlayerName());
        map.put("loginTime", info.getLoginTime());
        map.put("ip", info.getIpAddress());
        map.put("brand", info.getClientBrand());
        // Stored for reading only: deserializeSession does not read this key back.
        map.put("clientType", info.getClientType().name());
        map.put("ping", info.getInitialPing());
        map.put("gameVersion", info.getGameVersion());
        map.put("protocol", info.getProtocolVersion());
        map.put("suspicious", info.isFlaggedAsSuspicious());
        // Copied into an ArrayList so YAML gets a plain list.
        map.put("channels", new ArrayList<>(info.getRegisteredChannels()));
        return map;
    }

    /**
     * A missing name becomes "unknown". Numeric and boolean fields are applied only when YAML read
     * them as such, and null channel entries are skipped. The client type follows from the brand.
     */
    private ClientInfo deserializeSession(UUID uuid, Map<?, ?> raw) {
        String name = Objects.toString(raw.get("name"), "unknown");
        ClientInfo info = new ClientInfo(uuid, name);
        // YAML may hand back an Integer or a Long, so any Number is accepted and widened.
        if (raw.get("loginTime") instanceof Number n) {
            info.setLoginTime(n.longValue());
        }
        if (raw.get("ip") != null) {
            info.setIpAddress(Objects.toString(raw.get("ip")));
        }
        if (raw.get("brand") != null) {
            info.setClientBrand(Objects.toString(raw.get("brand")));
        }
        if (raw.get("ping") instanceof Number n) {
            info.setInitialPing(n.intValue());
        }
        if (raw.get("gameVersion") != null) {
            info.setGameVersion(Objects.toString(raw.get("gameVersion")));
        }
        if (raw.get("protocol") instanceof Number n) {
            info.setProtocolVersion(n.intValue());
        }
        if (raw.get("suspicious") instanceof Boolean suspicious) {
            info.setFlaggedAsSuspicious(suspicious);
        }
        Object channels = raw.get("channels");
        if (channels instanceof List<?> list) {
            for (Object ch : list) {
                if (ch != null) {
                    info.registerChannel(ch.toString());
                }
            }
        }
        return info;
    }
}
