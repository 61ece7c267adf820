/*
 * Checks that block placements and digs target a block within reach of the player's eye. Each
 * packet that names a block becomes that block's centre. The centre is compared with a limit built
 * from the survival or creative base, a tolerance and a ping allowance, then either flagged
 * through the buffer or rewarded. All limits are read from config on each packet, and the checked
 * block is then stored in PlayerData as the last interacted block.
 */
package com.melnoria.frac.check.world;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BlockReachCheck extends PacketCheck {

    private static final String CONFIG_BASE = "checks.world.blockreach";

    public BlockReachCheck(FRAC plugin) {
        super(plugin, "BlockReach", "world", null, 10.0, 2);
    }

    @Override public void reload() {
        enabled  = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        buffer   = plugin.getConfigManager().getInt(CONFIG_BASE + ".buffer", defaultBuffer);
    }

    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;

        Location blockLoc = null;

        if (event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            var place = new WrapperPlayClientPlayerBlockPlacement(event);
            Vector3i pos = place.getBlockPosition();
            // Adding 0.5 on each axis measures to the block's centre, so block (10, 64, -3)
            // becomes (10.5, 64.5, -2.5).
            blockLoc = new Location(player.getWorld(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            var dig = new WrapperPlayClientPlayerDigging(event);
            // Releasing a used item, dropping and swapping hands send a placeholder position at
            // the world origin; only the three digging actions name a block.
            DiggingAction action = dig.getAction();
            if (action != DiggingAction.START_DIGGING && action != DiggingAction.CANCELLED_DIGGING
                    && action != DiggingAction.FINISHED_DIGGING) return;
            Vector3i pos = dig.getBlockPosition();
            blockLoc = new Location(player.getWorld(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        } else {
            // Packets other than placement and digging, and digging packets that name no block,
            // never touch the reach state.
            return;
        }

        double maxReach = plugin.getConfigManager().getDouble(CONFIG_BASE + ".max-reach", 4.5D);
        double creativeMax = plugin.getConfigManager().getDouble(CONFIG_BASE + ".creative-max-reach", 5.0D);
        double tolerance = plugin.getConfigManager().getDouble(CONFIG_BASE + ".tolerance", 0.1D);

        // Creative replaces the survival base rather than adding to it. Tolerance and ping are
        // added afterwards in both modes.
        if (player.getGameMode() == GameMode.CREATIVE) {
            maxReach = creativeMax;
        }

        int ping = data.getTransactionPing();
        // Ping adds 0.1 block per second of transaction ping. At 200 ms that is 0.02, so the
        // default survival limit becomes 4.5 + 0.1 + 0.02 = 4.62.
        double pingAllowance = (ping / 1000.0) * 0.1;
        maxReach += tolerance + pingAllowance;

        Location eye = player.getEyeLocation();
        // Straight-line distance from the eye, not from the feet. A block centre 4.7 away flags
        // against 4.62.
        double distance = eye.distance(blockLoc);

        if (distance > maxReach) {
            flagWithBuffer(player, data, String.format(
                    "reach=%.2f (max=%.2f, ping=%dms)", distance, maxReach, ping));
        } else {
            // Only an in-range interaction rewards. A flagged one gives no reward.
            reward(data, 0.1);
        }

        // Stored after the decision whether or not it flagged, so the centred location is kept
        // even for out-of-reach packets.
        data.setLastInteractedBlock(blockLoc);
    }
}
