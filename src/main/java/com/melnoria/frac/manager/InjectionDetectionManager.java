/*
 * Watches client brand strings and plugin-message channels for signs of client modification, using
 * regex lists from config plus a fixed keyword check, and records flags on the player's
 * ClientInfo, logs them, alerts on them and kicks on critical matches. The regex lists are
 * compiled in reload, which the constructor calls, so later config edits apply only after another
 * reload. onPacketReceive counts plugin-message packets per player in a shared map, and
 * onChannelPayload compares that running count with a configured limit. The count only grows until
 * resetChannelBurst or clearChannelBursts removes it. Every public check returns early unless both
 * detection switches are enabled.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.ClientInfo;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.entity.Player;

public class InjectionDetectionManager {

    private final FRAC plugin;
    /**
     * Running count of plugin-message packets per player; merge on a ConcurrentHashMap makes each
     * increment atomic.
     */
    private final Map<UUID, Integer> channelRegisterBurst = new ConcurrentHashMap<>();
    /**
     * Each list is replaced whole by reload rather than changed in place. Patterns are
     * case-insensitive and tested with matches(), so an entry must cover the whole string:
     * "inject" does not match "myinject", but ".*inject.*" does.
     */
    private List<Pattern> suspiciousChannelPatterns = new ArrayList<>();
    private List<Pattern> blockedBrandPatterns = new ArrayList<>();
    private List<Pattern> blockedChannelPatterns = new ArrayList<>();

    public InjectionDetectionManager(FRAC plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        suspiciousChannelPatterns = compileList(plugin.getConfigManager().getStringList("injection-detection.suspicious-channel-patterns"));
        blockedBrandPatterns = compileList(plugin.getConfigManager().getStringList("client-mods.client-detection.blocked-brands"));
        blockedChannelPatterns = compileList(plugin.getConfigManager().getStringList("client-mods.client-detection.blocked-channels"));
    }

    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled()) return;
        // Only plugin-message packets are counted, and nothing here resets the count between
        // packets.
        if (event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE) {
            trackChannelBurst(player);
        }
    }

    public void onBrandReceived(Player player, ClientInfo info, String brand) {
        if (!enabled() || brand == null) return;

        // Blocked brands are tried first, and the first match flags CRITICAL, may kick, and
        // returns, so the keyword check below is skipped.
        for (Pattern pattern : blockedBrandPatterns) {
            if (pattern.matcher(brand).matches()) {
                flag(player, info, "BLOCKED_BRAND", "Blocked client brand: " + brand, "CRITICAL");
                enforceAction(player, info);
                return;
            }
        }

        if (suspiciousBrand(brand)) {
            flag(player, info, "SUSPICIOUS_BRAND", "Suspicious brand string: " + brand, "HIGH");
        }
    }

    public void onChannelPayload(Player player, ClientInfo info, String channel, byte[] payload) {
        if (!enabled() || channel == null) return;
        String lower = channel.toLowerCase();

        for (Pattern pattern : blockedChannelPatterns) {
            if (pattern.matcher(channel).matches() || pattern.matcher(lower).matches()) {
                flag(player, info, "BLOCKED_CHANNEL", "Blocked channel: " + channel, "CRITICAL");
                enforceAction(player, info);
                return;
            }
        }

        // Unlike the blocked list, this loop does not stop at a match: a channel matching two
        // suspicious patterns gets two MEDIUM flags, and no kick follows.
        for (Pattern pattern : suspiciousChannelPatterns) {
            if (pattern.matcher(channel).matches()) {
                flag(player, info, "SUSPICIOUS_CHANNEL", "Suspicious channel: " + channel, "MEDIUM");
            }
        }

        // Uses the count built up by onPacketReceive. The test is strictly greater, so with the
        // default limit of 25 the 26th packet is the first to flag, and every later payload flags
        // again while the count stays over the limit.
        int burstLimit = plugin.getConfigManager().getInt("injection-detection.max-channels-per-tick", 25);
        int burst = channelRegisterBurst.getOrDefault(player.getUniqueId(), 0);
        if (burst > burstLimit) {
            flag(player, info, "CHANNEL_BURST", "Excessive channel registrations (" + burst + ")", "HIGH");
        }
    }

    public void tickBrandTimeout(Player player, ClientInfo info) {
        if (!enabled() || info == null) return;
        if (info.isBrandReceived()) return;

        // Measured from the login time in ClientInfo; with the default 10000 ms, a brand still
        // missing 10001 ms after login flags. Nothing here records that the flag was raised, so
        // each later call calls flag again until a brand is received.
        long timeout = plugin.getConfigManager().getInt("injection-detection.brand-timeout-ms", 10000);
        if (System.currentTimeMillis() - info.getLoginTime() > timeout) {
            flag(player, info, "BRAND_TIMEOUT", "No client brand received within " + timeout + "ms", "LOW");
        }
    }

    /**
     * Records a LOW flag, logged and alerted like the others, when the probe is enabled. It sends
     * nothing to the client.
     */
    public void runTranslationProbe(Player player, ClientInfo info) {
        if (!enabled() || info == null) return;
        if (!plugin.getConfigManager().getBoolean("injection-detection.translation-probe.enabled", false)) return;

        flag(player, info, "TRANSLATION_PROBE_SCHEDULED",
                "Soft probe enabled; non-blocking and cooperative-only", "LOW");
    }

    /**
     * Drops the player's count, so the next plugin-message packet starts again at 1.
     */
    public void resetChannelBurst(Player player) {
        channelRegisterBurst.remove(player.getUniqueId());
    }

    public void clearChannelBursts() {
        channelRegisterBurst.clear();
    }

    private void trackChannelBurst(Player player) {
        // Inserts 1 for the player's first packet and otherwise adds 1 to the stored count.
        channelRegisterBurst.merge(player.getUniqueId(), 1, Integer::sum);
    }

    /**
     * The flag is stored only when info is present, but logging and alerting still run for a null
     * info. Each step has its own config key, defaulting to on, and the alert always carries 1.0
     * whatever the severity string.
     */
    private void flag(Player player, ClientInfo info, String type, String description, String severity) {
        if (info != null) {
            info.addDetectionFlag(new ClientInfo.DetectionFlag(type, description, severity));
        }

        if (plugin.getConfigManager().getBoolean("injection-detection.log-flags", true)) {
            plugin.getLogManager().log(player.getName() + " injection flag: " + type + " - " + description);
        }

        if (plugin.getConfigManager().getBoolean("injection-detection.alert-on-flag", true)) {
            plugin.getAlertManager().sendAlert(player, "Injection", 1.0, type + ": " + description);
        }
    }

    /**
     * Reached only after a blocked brand or channel match. The kick runs as a scheduled task, and
     * the isOnline check covers a player who leaves before that task runs.
     */
    private void enforceAction(Player player, ClientInfo info) {
        if (!plugin.getConfigManager().getBoolean("injection-detection.kick-on-critical", true)) {
            return;
        }
        plugin.getSchedulerManager().runTask(() -> {
            if (player.isOnline()) {
                player.kickPlayer(FRAC.colorize("&c[FRAC] &7Unauthorized client modification detected."));
            }
        });
    }

    /**
     * Plain substring test on the lowercased brand, so "MyAgentClient" matches through "agent".
     */
    private boolean suspiciousBrand(String brand) {
        String lower = brand.toLowerCase();
        return lower.contains("inject") || lower.contains("agent") || lower.contains("hack");
    }

    /**
     * Both keys must be true, and each defaults to true when missing.
     */
    private boolean enabled() {
        return plugin.getConfigManager().getBoolean("injection-detection.enabled", true)
                && plugin.getConfigManager().getBoolean("client-mods.client-detection.enabled", true);
    }

    /**
     * A null list gives an empty result and blank entries are skipped. A bad regex is logged and
     * skipped, so the remaining entries still compile.
     */
    private List<Pattern> compileList(List<String> raw) {
        List<Pattern> patterns = new ArrayList<>();
        if (raw == null) return patterns;
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) continue;
            try {
                patterns.add(Pattern.compile(entry, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                plugin.getLogger().warning("Invalid injection regex: " + entry);
            }
        }
        return patterns;
    }
}
