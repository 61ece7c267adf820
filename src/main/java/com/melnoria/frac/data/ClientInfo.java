/*
 * Holds what is learned about one player's client connection during a session: address, protocol,
 * login ping, client brand, plugin channels, mods and detection flags. Calling setClientBrand
 * stores the brand, marks when it arrived and reruns classifyClient. classifyClient maps the
 * lowercased brand to a ClientType and may set the Forge, Fabric or suspicious markers. Detection
 * flags of HIGH or CRITICAL severity also set the suspicious marker. getSummary and
 * getDetailedInfo read all of this back as text, and the collections are handed out only as
 * unmodifiable views.
 */
package com.melnoria.frac.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stores captured information about a player's client connection.
 */
public class ClientInfo {

    // Basic player info
    private final UUID playerUuid;
    private final String playerName;
    /**
     * Set to the construction time, but setLoginTime can overwrite it; getDetailedInfo formats it
     * as the login time.
     */
    private long loginTime;
    private String ipAddress;
    private int port;

    // Protocol info
    private int protocolVersion;
    private String gameVersion;

    // Ping at login
    private int initialPing;

    // Client brand
    private String clientBrand = "unknown";
    /**
     * Only classifyClient assigns this, so it stays UNKNOWN until setClientBrand is called.
     */
    private ClientType clientType = ClientType.UNKNOWN;
    /**
     * Becomes true on any setClientBrand call, even when the brand passed is null or empty.
     */
    private boolean brandReceived = false;
    private long brandReceivedTime;

    // Plugin channels
    private final Set<String> registeredChannels = new LinkedHashSet<>();
    /**
     * Kept separate from registeredChannels: unregisterChannel never removes a name from the
     * registered set, so one channel can appear in both.
     */
    private final Set<String> unregisteredChannels = new LinkedHashSet<>();
    /**
     * Updated only by registerChannel, which also copies it into lastActivityTime.
     */
    private long lastChannelRegisterTime;

    // Mods
    private final Map<String, String> detectedMods = new LinkedHashMap<>();

    // Modded client indicators
    private boolean forgeClient = false;
    /**
     * classifyClient only ever sets these two to true and never resets them, so a later brand
     * change leaves an earlier true in place; the setters can override them.
     */
    private boolean fabricClient = false;

    // Detection flags
    private final List<DetectionFlag> detectionFlags = new ArrayList<>();
    /**
     * Set by classifyClient for a cheat brand and by addDetectionFlag for HIGH or CRITICAL flags;
     * only setFlaggedAsSuspicious can clear it.
     */
    private boolean flaggedAsSuspicious = false;

    // Timing
    private long lastActivityTime;

    /**
     * Client type classification.
     */
    public enum ClientType {
        VANILLA("Vanilla"),
        FORGE("Forge"),
        FABRIC("Fabric"),
        LUNAR("Lunar Client"),
        BADLION("Badlion Client"),
        FEATHER("Feather Client"),
        LABYMOD("LabyMod"),
        OPTIFINE("OptiFine"),
        PVPLOUNGE("PvPLounge"),
        COSMIC("Cosmic Client"),
        CHEATBREAKER("CheatBreaker"),
        UNKNOWN("Unknown"),
        SUSPICIOUS("Suspicious/Modified");
        
        private final String displayName;
        
        ClientType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Detection flag for suspicious activity.
     */
    public static class DetectionFlag {
        public final String type;
        public final String description;
        public final String severity;
        public final long timestamp;
        /**
         * Stored exactly as passed; the three-argument constructor supplies a new empty HashMap.
         */
        public final Map<String, Object> data;

        public DetectionFlag(String type, String description, String severity) {
            this(type, description, severity, new HashMap<>());
        }
        
        public DetectionFlag(String type, String description, String severity, Map<String, Object> data) {
            this.type = type;
            this.description = description;
            this.severity = severity;
            this.timestamp = System.currentTimeMillis();
            this.data = data;
        }
        
        @Override
        public String toString() {
            return String.format("[%s] %s: %s", severity, type, description);
        }
    }
    
    /**
     * lastActivityTime starts equal to loginTime, so both report the creation moment until
     * something updates them.
     */
    public ClientInfo(UUID playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.loginTime = System.currentTimeMillis();
        this.lastActivityTime = loginTime;
    }
    
    // ===== Client Type Classification =====
    
    /**
     * Classify the client type based on brand string.
     */
    public void classifyClient() {
        // A null or empty brand returns here, before the suspicious check, so the Forge, Fabric
        // and suspicious markers are left as they were.
        if (clientBrand == null || clientBrand.isEmpty()) {
            clientType = ClientType.UNKNOWN;
            return;
        }
        
        // Lowercasing first makes every comparison below ignore case.
        String brand = clientBrand.toLowerCase();
        
        // Check known clients
        if (brand.equals("vanilla") || brand.equals("paper") || brand.equals("spigot") || brand.equals("bukkit") || brand.equals("purpur")) {
            // The first branch that matches wins, so order decides overlaps: "fabric optifine"
            // contains "optifine", which is tested before the Fabric branch, so it gives OPTIFINE
            // and fabricClient stays false.
            clientType = ClientType.VANILLA;
        } else if (brand.startsWith("lunarclient:") || brand.contains("lunar")) {
            clientType = ClientType.LUNAR;
        } else if (brand.equals("badlion") || brand.startsWith("badlion ")) {
            // Needs an exact "badlion" or "badlion" followed by a space, so "badlionclient" falls
            // through to later branches.
            clientType = ClientType.BADLION;
        } else if (brand.startsWith("feather") || brand.contains("feather")) {
            clientType = ClientType.FEATHER;
        } else if (brand.startsWith("labymod") || brand.contains("laby")) {
            clientType = ClientType.LABYMOD;
        } else if (brand.contains("optifine")) {
            clientType = ClientType.OPTIFINE;
        } else if (brand.equals("fabric") || brand.startsWith("fabric")) {
            clientType = ClientType.FABRIC;
            fabricClient = true;
        } else if (brand.equals("forge") || brand.startsWith("forge") || brand.equals("fml")) {
            clientType = ClientType.FORGE;
            forgeClient = true;
        } else if (brand.contains("pvplounge")) {
            clientType = ClientType.PVPLOUNGE;
        } else if (brand.contains("cosmic")) {
            clientType = ClientType.COSMIC;
        } else if (brand.contains("cheatbreaker")) {
            clientType = ClientType.CHEATBREAKER;
        } else {
            clientType = ClientType.UNKNOWN;
        }
        
        // Check for suspicious brands (from known cheat clients)
        if (isSuspiciousBrand(brand)) {
            // Runs after the type is chosen and overrides it: "fabric meteor" first becomes FABRIC
            // with fabricClient set to true, then becomes SUSPICIOUS, and fabricClient stays true.
            clientType = ClientType.SUSPICIOUS;
            flaggedAsSuspicious = true;
        }
    }
    
    /**
     * Check if a brand string indicates a suspicious/cheat client.
     */
    private boolean isSuspiciousBrand(String brand) {
        // Known cheat client identifiers
        String[] suspiciousKeywords = {
            "wurst", "impact", "aristois", "meteor", "inertia",
            "lambda", "kami", "rusherhack", "future", "konas",
            "phobos", "salhack", "xulu", "postman", "interstate", "abyss"
        };
        
        // Plain substring matching, so a keyword anywhere in the brand counts, e.g. "futureclient"
        // matches "future".
        for (String keyword : suspiciousKeywords) {
            if (brand.contains(keyword)) {
                return true;
            }
        }
        
        return false;
    }
    
    // ===== Detection Flag Methods =====
    
    public void addDetectionFlag(DetectionFlag flag) {
        // The flag is stored whatever its severity. The check below is case-sensitive and calls
        // equals on severity, so severity must not be null.
        detectionFlags.add(flag);
        
        // Auto-flag as suspicious for high severity
        if (flag.severity.equals("HIGH") || flag.severity.equals("CRITICAL")) {
            flaggedAsSuspicious = true;
        }
    }
    
    // ===== Channel Methods =====
    
    public void registerChannel(String channel) {
        // The set drops a repeated channel name, but the register time and activity time are still
        // refreshed.
        registeredChannels.add(channel);
        lastChannelRegisterTime = System.currentTimeMillis();
        lastActivityTime = lastChannelRegisterTime;
    }
    
    public void unregisterChannel(String channel) {
        // Leaves the activity time untouched, unlike registerChannel.
        unregisteredChannels.add(channel);
    }
    
    // ===== Mod Methods =====
    
    public void addMod(String modId, String version) {
        // A repeated modId replaces its version but keeps the map position it was first inserted
        // at.
        detectedMods.put(modId, version);
    }
    
    // ===== Summary Methods =====
    
    /**
     * Generate a brief summary for quick display.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        // With only the constructor run, this gives "<name> | Brand: unknown (Unknown) | Version:
        // unknown (protocol 0) | IP: null | Ping: 0ms"; the extra sections appear only when there
        // is something to show.
        sb.append(playerName).append(" | ");
        sb.append("Brand: ").append(clientBrand).append(" (").append(clientType.getDisplayName()).append(") | ");
        sb.append("Version: ").append(gameVersion != null ? gameVersion : "unknown");
        sb.append(" (protocol ").append(protocolVersion).append(") | ");
        sb.append("IP: ").append(ipAddress).append(" | ");
        sb.append("Ping: ").append(initialPing).append("ms");
        
        // Only counts are shown here; getDetailedInfo lists the channel and mod names.
        if (!registeredChannels.isEmpty()) {
            sb.append(" | Channels: ").append(registeredChannels.size());
        }
        
        if (!detectedMods.isEmpty()) {
            sb.append(" | Mods: ").append(detectedMods.size());
        }
        
        if (flaggedAsSuspicious) {
            sb.append(" | SUSPICIOUS");
        }
        
        return sb.toString();
    }
    
    /**
     * Generate detailed info for command output.
     */
    public List<String> getDetailedInfo() {
        // Lines carry § colour codes for chat output, and empty strings act as spacer lines
        // between sections.
        List<String> lines = new ArrayList<>();
        
        lines.add("§7═══════ §c§lClient Info §7═══════");
        lines.add("§7Player: §e" + playerName);
        lines.add("§7UUID: §e" + playerUuid);
        lines.add("");
        
        // Connection Info
        lines.add("§7§lConnection:");
        lines.add("  §7IP: §e" + ipAddress);
        lines.add("  §7Login Ping: §e" + initialPing + "ms");
        // A new formatter is built on each call, and it renders the time in the JVM's default time
        // zone.
        lines.add("  §7Login Time: §e" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(loginTime)));
        lines.add("");
        
        // Client Info
        lines.add("§7§lClient:");
        lines.add("  §7Brand: §e" + clientBrand);
        lines.add("  §7Type: §e" + clientType.getDisplayName());
        lines.add("  §7Game Version: §e" + (gameVersion != null ? gameVersion : "unknown"));
        lines.add("  §7Protocol: §e" + protocolVersion);

        // Channels
        if (!registeredChannels.isEmpty()) {
            lines.add("");
            lines.add("§7§lRegistered Channels (" + registeredChannels.size() + "):");
            // Channels are listed in registration order; names matched by isChannelSuspicious are
            // shown in red (§c) and the rest in yellow (§e).
            for (String channel : registeredChannels) {
                // Color suspicious channels red
                String color = isChannelSuspicious(channel) ? "§c" : "§e";
                lines.add("  §7- " + color + channel);
            }
        }

        // Mods
        if (!detectedMods.isEmpty()) {
            lines.add("");
            lines.add("§7§lDetected Mods (" + detectedMods.size() + "):");
            for (Map.Entry<String, String> mod : detectedMods.entrySet()) {
                lines.add("  §7- §e" + mod.getKey() + " §7v" + mod.getValue());
            }
        }
        
        // Detection Flags
        if (!detectionFlags.isEmpty()) {
            lines.add("");
            lines.add("§7§lDetection Flags (" + detectionFlags.size() + "):");
            for (DetectionFlag flag : detectionFlags) {
                // CRITICAL shows dark red, HIGH red, MEDIUM yellow, and any other severity grey.
                String color = flag.severity.equals("CRITICAL") ? "§4" : 
                              flag.severity.equals("HIGH") ? "§c" :
                              flag.severity.equals("MEDIUM") ? "§e" : "§7";
                lines.add("  " + color + "[" + flag.severity + "] §f" + flag.type);
                lines.add("    §7" + flag.description);
            }
        }
        
        lines.add("§7═══════════════════════════");
        
        return lines;
    }
    
    /**
     * Check if a channel seems suspicious.
     */
    private boolean isChannelSuspicious(String channel) {
        // Uses its own keyword list, which differs from isSuspiciousBrand and adds "xray" and
        // "cheat"; a match only changes the display colour and never adds a flag.
        String lower = channel.toLowerCase();
        return lower.contains("wurst") || lower.contains("meteor") ||
               lower.contains("impact") || lower.contains("aristois") ||
               lower.contains("xray") || lower.contains("cheat");
    }
    
    // Getters
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public long getLoginTime() { return loginTime; }
    public void setLoginTime(long loginTime) { this.loginTime = loginTime; }
    
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    
    public int getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }

    public String getGameVersion() { return gameVersion; }
    public void setGameVersion(String gameVersion) { this.gameVersion = gameVersion; }

    public int getInitialPing() { return initialPing; }
    public void setInitialPing(int initialPing) { this.initialPing = initialPing; }
    
    public String getClientBrand() { return clientBrand; }
    /**
     * The brand is stored before classifyClient runs because classification reads the field, so
     * the type always reflects the latest brand.
     */
    public void setClientBrand(String clientBrand) { 
        this.clientBrand = clientBrand; 
        this.brandReceived = true;
        this.brandReceivedTime = System.currentTimeMillis();
        classifyClient();
    }
    
    public ClientType getClientType() { return clientType; }
    
    public boolean isBrandReceived() { return brandReceived; }
    public long getBrandReceivedTime() { return brandReceivedTime; }

    /**
     * These views are read-only but live, so callers see channels added after the call.
     */
    public Set<String> getRegisteredChannels() { return Collections.unmodifiableSet(registeredChannels); }
    public Set<String> getUnregisteredChannels() { return Collections.unmodifiableSet(unregisteredChannels); }
    public Map<String, String> getDetectedMods() { return Collections.unmodifiableMap(detectedMods); }

    public boolean isForgeClient() { return forgeClient; }
    public void setForgeClient(boolean forgeClient) { this.forgeClient = forgeClient; }
    
    public boolean isFabricClient() { return fabricClient; }
    public void setFabricClient(boolean fabricClient) { this.fabricClient = fabricClient; }
    
    public List<DetectionFlag> getDetectionFlags() { return Collections.unmodifiableList(detectionFlags); }
    public boolean isFlaggedAsSuspicious() { return flaggedAsSuspicious; }
    /**
     * Clearing this leaves the stored detection flags in place, so getDetailedInfo still lists
     * them.
     */
    public void setFlaggedAsSuspicious(boolean flagged) { this.flaggedAsSuspicious = flagged; }
    
    public long getLastActivityTime() { return lastActivityTime; }
    public void setLastActivityTime(long time) { this.lastActivityTime = time; }
}
