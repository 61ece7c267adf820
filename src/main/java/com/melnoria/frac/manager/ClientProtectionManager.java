/*
 * Sends plugin-channel messages that limit minimap mod features once per player after join, and
 * examines outgoing packets for health and equipment spoofing. minimapConfigured records who has
 * been handled; clearPlayer removes one player and reload clears everyone, so the messages can go
 * out again. onPacketSend routes only entity metadata and equipment packets, and both handlers
 * check their config flags and, in debug mode, log a line without changing the event.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class ClientProtectionManager {

    private final FRAC plugin;
    /**
     * UUIDs that have already passed through sendMinimapFairPlay, whether or not any message was
     * sent.
     */
    private final Set<UUID> minimapConfigured = new HashSet<>();

    public ClientProtectionManager(FRAC plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        minimapConfigured.clear();
    }

    public void onJoin(Player player) {
        if (!plugin.getConfigManager().getBoolean("client-mods.minimaps.enabled", true)) {
            return;
        }
        // 40 ticks is about two seconds at 20 ticks per second. The task receives the Player
        // object as it was at join.
        plugin.getSchedulerManager().runTaskLater(() -> sendMinimapFairPlay(player), 40L);
    }

    public void onPacketSend(Player viewer, PlayerData viewerData, PacketSendEvent event) {
        // Master switch for both packet handlers, checked before the packet type.
        if (!plugin.getConfigManager().getBoolean("client-mods.enabled", true)) {
            return;
        }

        if (event.getPacketType() == PacketType.Play.Server.ENTITY_METADATA) {
            handleHealthSpoof(viewer, event);
        }
        if (event.getPacketType() == PacketType.Play.Server.ENTITY_EQUIPMENT) {
            handleEquipmentSpoof(viewer, event);
        }
    }

    private void handleHealthSpoof(Player viewer, PacketSendEvent event) {
        if (!plugin.getConfigManager().getBoolean("client-mods.health-spoofing.enabled", true)) {
            return;
        }
        if (!plugin.getConfigManager().getBoolean("client-mods.health-spoofing.spoof-player-health", true)) {
            return;
        }
        if (plugin.getConfigManager().isDebug()) {
            plugin.getLogger().fine("Health spoof pass for viewer " + viewer.getName());
        }
    }

    private void handleEquipmentSpoof(Player viewer, PacketSendEvent event) {
        if (!plugin.getConfigManager().getBoolean("client-mods.equipment-spoofing.enabled", true)) {
            return;
        }
        if (!plugin.getConfigManager().getBoolean("client-mods.equipment-spoofing.hide-enchantments", true)) {
            return;
        }
        if (plugin.getConfigManager().isDebug()) {
            plugin.getLogger().fine("Equipment spoof pass for viewer " + viewer.getName());
        }
    }

    private void sendMinimapFairPlay(Player player) {
        // Marked before the user lookup, so a player with no PacketEvents user is not retried
        // until clearPlayer or reload.
        if (minimapConfigured.contains(player.getUniqueId())) {
            return;
        }
        minimapConfigured.add(player.getUniqueId());

        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        if (user == null) {
            return;
        }

        if (plugin.getConfigManager().getBoolean("client-mods.minimaps.xaero.enabled", true)) {
            sendPluginMessage(user, "xaerominimap:fair_play", new byte[] { 1 });
            // The cave message is sent only when the Xaero section is enabled as well.
            if (plugin.getConfigManager().getBoolean("client-mods.minimaps.xaero.disable-cave-maps", true)) {
                sendPluginMessage(user, "xaerominimap:disable_cave", new byte[] { 1 });
            }
        }

        if (plugin.getConfigManager().getBoolean("client-mods.minimaps.journeymap.enabled", true)) {
            // surface-only set to true sends "surface", false sends "fairplay", as UTF-8 bytes.
            String mode = plugin.getConfigManager().getBoolean("client-mods.minimaps.journeymap.surface-only", true)
                    ? "surface" : "fairplay";
            sendPluginMessage(user, "journeymap:permission", mode.getBytes(StandardCharsets.UTF_8));
        }

        // Both Lunar flags must be true; with the defaults the radar-disable message is sent.
        if (plugin.getConfigManager().getBoolean("client-mods.minimaps.lunar.enabled", true)
                && plugin.getConfigManager().getBoolean("client-mods.minimaps.lunar.disable-radar", true)) {
            sendPluginMessage(user, "lunar:apollo", "{\"disabled\":[\"radar\"]}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendPluginMessage(User user, String channel, byte[] payload) {
        try {
            user.sendPacket(new WrapperPlayServerPluginMessage(channel, payload));
        } catch (Exception e) {
            if (plugin.getConfigManager().isDebug()) {
                plugin.getLogger().warning("Failed to send protection message on " + channel);
            }
        }
    }

    public void clearPlayer(Player player) {
        minimapConfigured.remove(player.getUniqueId());
    }
}
