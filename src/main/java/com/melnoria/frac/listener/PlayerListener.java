/*
 * Routes Bukkit events into the plugin. A join builds the player's data and client session, a quit
 * clears every per-player store, and each move updates PlayerData and the environment flags before
 * the check manager runs. The other handlers stamp event times or flags, record pending knockback,
 * or feed the Xray and AutoFish checks. Every handler except join and quit returns early when the
 * player has no PlayerData.
 */
package com.melnoria.frac.listener;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.Check;
import com.melnoria.frac.check.extra.ExtraChecks;
import com.melnoria.frac.data.ClientInfo;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

/**
 * Hands server events to PlayerData, the session managers and the checks.
 */
public class PlayerListener implements Listener {

    private final FRAC plugin;

    public PlayerListener(FRAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Data is created before the session starts, and the session's ClientInfo is then shared
        // by the join log and the translation probe.
        plugin.getPlayerDataManager().createPlayerData(player);
        ClientInfo info = plugin.getClientHistoryManager().startSession(player);
        plugin.getJoinLogManager().logJoin(player, info);
        plugin.getClientProtectionManager().onJoin(player);
        plugin.getInjectionDetectionManager().runTranslationProbe(player, info);

        // tickBrandTimeout flags only once the timeout is strictly past, hence the extra tick.
        long timeoutMs = plugin.getConfigManager().getInt("injection-detection.brand-timeout-ms", 10000);
        // The default 10000 ms becomes 10000 / 50 + 1 = 201 ticks.
        plugin.getSchedulerManager().runTaskLater(() -> {
            // Skipped if the player left or rejoined, because the current session must still be
            // the exact ClientInfo captured at this join.
            if (player.isOnline() && plugin.getClientHistoryManager().getCurrent(player.getUniqueId()) == info) {
                plugin.getInjectionDetectionManager().tickBrandTimeout(player, info);
            }
        }, timeoutMs / 50 + 1);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The quit is logged with the current session before endSession runs.
        plugin.getJoinLogManager().logQuit(player, plugin.getClientHistoryManager().getCurrent(uuid));
        plugin.getClientHistoryManager().endSession(player);
        plugin.getCheckManager().clearPlayer(uuid);
        plugin.getAlertManager().clearPlayer(uuid);
        plugin.getPunishmentManager().resetPlayer(uuid);
        plugin.getInjectionDetectionManager().resetChannelBurst(player);
        plugin.getClientProtectionManager().clearPlayer(player);
        plugin.getPacketManager().getTransactionTracker().clear(uuid);
        plugin.getPacketManager().getPositionHistory().clear(uuid);
        // PlayerData is removed last, after each manager has cleared its own state for this UUID.
        plugin.getPlayerDataManager().removePlayerData(player);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return;
        Location from = event.getFrom();
        Location to = event.getTo();

        // Runs first, so the environment update, the position record and the checks all see this
        // move's speed, ground and fall values.
        data.updateMovement(from, to, player.isOnGround());
        plugin.getExemptionManager().updatePlayerEnvironment(player, data);
        data.setRiptiding(player.isRiptiding());
        data.setBlocking(player.isBlocking());
        // Each position is tagged with the most recent transaction id sent.
        plugin.getPacketManager().getPositionHistory().record(player.getUniqueId(),
                data.getLastTransactionId(), to.getX(), to.getY(), to.getZ());
        // Checks run last, after every per-move field has been updated.
        plugin.getCheckManager().processMovement(player, data, from, to);
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only attacks by players are passed on; the damaged entity can be any entity.
        if (!(event.getDamager() instanceof Player player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return;
        plugin.getCheckManager().processAttack(player, data, event.getEntity());
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return;
        long now = System.currentTimeMillis();
        data.setLastDamageTime(now);
        // Explosion damage stamps both the damage time and the explosion time.
        if (event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
            data.setLastExplosionTime(now);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        if (data != null) data.setLastTeleportTime(System.currentTimeMillis());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        if (data != null) data.setLastRespawnTime(System.currentTimeMillis());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        if (data != null) data.setLastWorldChangeTime(System.currentTimeMillis());
    }

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        if (data == null) return;
        data.setLastVelocityTime(System.currentTimeMillis());
        // Through setPendingVelocity this also clears velocityTaken, so the following moves are
        // matched against this knockback.
        data.setPendingVelocity(event.getVelocity());
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data != null) data.setInventoryOpen(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data != null) data.setInventoryOpen(false);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        Check check = plugin.getCheckManager().getCheck("Xray");
        // Runs only when the check registered as Xray is an XrayPattern; otherwise the break is
        // ignored.
        if (data != null && check instanceof ExtraChecks.XrayPattern xray) {
            xray.onBreak(player, data, event.getBlock().getType());
        }
    }

    @EventHandler
    public void onFish(PlayerFishEvent event) {
        // Only the casting state counts; bites, catches and reel-ins are ignored.
        if (event.getState() != PlayerFishEvent.State.FISHING) return;
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        Check check = plugin.getCheckManager().getCheck("AutoFish");
        if (data == null || !(check instanceof ExtraChecks.AutoFish autoFish)) return;
        // The cast is stored before the gaps are built, so n stored casts give n-1 gaps; casts at
        // 0, 3000 and 6100 ms give gaps of 3000 and 3100.
        data.addFishCast();
        List<Long> gaps = new ArrayList<>();
        Long previous = null;
        for (Long cast : data.getFishCasts()) {
            if (previous != null) gaps.add(cast - previous);
            previous = cast;
        }
        // The cast count passed in is capped at 20 by addFishCast.
        autoFish.onFish(player, data, MathUtil.consistency(gaps), data.getFishCasts().size());
    }
}
