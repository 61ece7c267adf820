/*
 * Flags rapid block breaking and digs aimed behind the player. A finished dig increments the break
 * counter in PlayerData, the same counter FastBreakCheck adds to, and the per-second rate read
 * from it is compared with a configured maximum. Both start and finish packets also go through a
 * direction test that compares the eye's facing with the direction to the block. Settings are read
 * from config on each packet.
 */
package com.melnoria.frac.check.world;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NukerCheck extends PacketCheck {

    private static final String CONFIG_BASE = "checks.world.nuker";

    public NukerCheck(FRAC plugin) {
        super(plugin, "Nuker", "world", null, 15.0, 1);
    }

    @Override public void reload() {
        enabled  = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        buffer   = plugin.getConfigManager().getInt(CONFIG_BASE + ".buffer", defaultBuffer);
    }

    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;
        if (event.getPacketType() != PacketType.Play.Client.PLAYER_DIGGING) return;

        var packet = new WrapperPlayClientPlayerDigging(event);
        // Cancelled digs, item release, dropping and hand swapping are ignored, so only start and
        // finish reach the tests below.
        if (packet.getAction() != DiggingAction.FINISHED_DIGGING
                && packet.getAction() != DiggingAction.START_DIGGING) {
            return;
        }

        int maxBreaks = plugin.getConfigManager().getInt(
                CONFIG_BASE + ".max-breaks-per-second", 30);
        boolean checkDirection = plugin.getConfigManager().getBoolean(
                CONFIG_BASE + ".check-direction", true);

        if (packet.getAction() == DiggingAction.FINISHED_DIGGING) {
            data.addBlockBreak();
            int bps = data.getBlockBreaksPerSecond();
            if (bps > maxBreaks) {
                // The rate test calls flag directly instead of flagWithBuffer. With the default of
                // 30, a reported 31 breaks per second flags on that packet.
                flag(player, data, String.format("breaks/s=%d (max=%d)", bps, maxBreaks));
            }
        }

        // The direction test runs for both start and finish packets, and only once a current
        // location is known.
        if (checkDirection && data.getCurrentLocation() != null) {
            Vector3i blockPos = packet.getBlockPosition();
            // Uses the block's corner coordinates, not its centre.
            Location blockLoc = new Location(player.getWorld(), blockPos.getX(), blockPos.getY(), blockPos.getZ());
            Location eye = player.getEyeLocation();
            Vector toBlock = blockLoc.toVector().subtract(eye.toVector());
            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // view and block. Below -0.1 means the angle is above about 95.7 degrees, and a block
            // straight behind gives -1.
            double dot = eye.getDirection().normalize().dot(toBlock.normalize());
            if (dot < -0.1) {
                flagWithBuffer(player, data, "breaking behind player");
            }
        }
    }
}
