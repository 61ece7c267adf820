/*
 * Flags USE_ITEM and block placement packets that come too close together or too often per second.
 * Each packet is timed against the previous one, whose time is kept in the PlayerData buffer slot
 * "fastplace_last". It is then counted with addBlockPlace, and the rate is read back from
 * getBlockPlacesPerSecond. Both tests can flag on the same packet, and limits are read from config
 * each time.
 */
package com.melnoria.frac.check.world;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class FastPlaceCheck extends PacketCheck {

    private static final String CONFIG_BASE = "checks.world.fastplace";

    public FastPlaceCheck(FRAC plugin) {
        super(plugin, "FastPlace", "world", null, 8.0, 3);
    }

    @Override public void reload() {
        enabled  = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        buffer   = plugin.getConfigManager().getInt(CONFIG_BASE + ".buffer", defaultBuffer);
    }

    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;

        if (event.getPacketType() != PacketType.Play.Client.USE_ITEM
                && event.getPacketType() != PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            return;
        }

        int minDelay = plugin.getConfigManager().getInt(CONFIG_BASE + ".min-delay", 50);
        int maxPerSecond = plugin.getConfigManager().getInt(CONFIG_BASE + ".max-per-second", 20);

        long now = System.currentTimeMillis();
        // The slot holds 0 before the first placement, so the first packet skips the delay test.
        long last = (long) data.getBuffer("fastplace_last");

        // With the default minimum of 50 ms, packets 30 ms apart flag as "place delay 30ms".
        if (last > 0 && (now - last) < minDelay) {
            flagWithBuffer(player, data, String.format(
                    "place delay %dms (min=%dms)", now - last, minDelay));
        }

        // Updated after the test, so each packet is compared with the one right before it,
        // including packets that were flagged.
        data.setBuffer("fastplace_last", now);
        data.addBlockPlace();

        // Placement packets store the block's corner coordinates. USE_ITEM names no block here and
        // stores the player's own location instead.
        Location placed = resolvePlacementLocation(player, event);
        if (placed != null) data.setLastInteractedBlock(placed);

        int pps = data.getBlockPlacesPerSecond();
        // The rate is read after this placement was counted. With the default maximum of 20, a
        // reported 21 flags.
        if (pps > maxPerSecond) {
            flagWithBuffer(player, data, String.format("places/s=%d (max=%d)", pps, maxPerSecond));
        }
    }

    private Location resolvePlacementLocation(Player player, PacketReceiveEvent event) {
        if (event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            var packet = new WrapperPlayClientPlayerBlockPlacement(event);
            Vector3i pos = packet.getBlockPosition();
            return new Location(player.getWorld(), pos.getX(), pos.getY(), pos.getZ());
        }
        return player.getLocation();
    }
}
