/*
 * Decides whether a check should be skipped for a player. isExempt tries the bypass permission,
 * then manual exemptions, then treats a player with no PlayerData as exempt, and last runs the
 * automatic rules. The automatic rules read timestamps and flags from PlayerData, the game mode,
 * potions and ping variance, and check categories come from lowercase substrings of the check
 * name. updatePlayerEnvironment writes the block and movement flags that the special-block rules
 * read, so they are only as fresh as its last call. Manual exemptions live in concurrent maps and
 * sets, so they can be changed from any thread.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.Check;
import com.melnoria.frac.data.PlayerData;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ExemptionManager {

    private final FRAC plugin;
    /**
     * Per-player check names exempted by command or API; "*" covers every check.
     */
    private final Map<UUID, Set<String>> manualExemptions = new ConcurrentHashMap<>();

    public ExemptionManager(FRAC plugin) {
        this.plugin = plugin;
    }

    public boolean isExempt(Player player, String checkName) {
        if (player.hasPermission("frac.bypass")) {
            return true;
        }

        if (hasManualExemption(player.getUniqueId(), checkName)) {
            return true;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // No data means the player is not tracked, and every check is skipped rather than run on
        // empty state.
        if (data == null) return true;

        return checkAutomaticExemptions(player, data, checkName);
    }

    private boolean checkAutomaticExemptions(Player player, PlayerData data, String checkName) {
        long now = System.currentTimeMillis();

        int teleportTicks = plugin.getConfigManager().getInt("exemptions.teleport-ticks", 40);
        // Tick settings become milliseconds at 50 ms per tick: the default 40 gives 2000 ms, so a
        // teleport 1500 ms ago still exempts.
        if (now - data.getLastTeleportTime() < teleportTicks * 50L) {
            return true;
        }

        int respawnTicks = plugin.getConfigManager().getInt("exemptions.respawn-ticks", 60);
        if (now - data.getLastRespawnTime() < respawnTicks * 50L) {
            return true;
        }

        int worldChangeTicks = plugin.getConfigManager().getInt("exemptions.world-change-ticks", 60);
        if (now - data.getLastWorldChangeTime() < worldChangeTicks * 50L) {
            return true;
        }

        if (isMovementCheck(checkName)) {
            int velocityTicks = plugin.getConfigManager().getInt("exemptions.velocity-ticks", 40);
            if (now - data.getLastVelocityTime() < velocityTicks * 50L) {
                return true;
            }
        }

        int damageTicks = plugin.getConfigManager().getInt("exemptions.damage-ticks", 20);
        // Damage counts only for movement checks; 20 ticks gives a 1000 ms window.
        if (now - data.getLastDamageTime() < damageTicks * 50L && isMovementCheck(checkName)) {
            return true;
        }

        if (plugin.getConfigManager().getBoolean("exemptions.exempt-creative", true)
                && player.getGameMode() == GameMode.CREATIVE) {
            return true;
        }

        if (plugin.getConfigManager().getBoolean("exemptions.exempt-spectator", true)
                && player.getGameMode() == GameMode.SPECTATOR) {
            return true;
        }

        if (plugin.getConfigManager().getBoolean("exemptions.exempt-fly-permission", true)) {
            // Allowed flight is enough, the player need not be flying, and it only covers checks
            // whose name has "fly" or "glide".
            if ((player.getAllowFlight() || player.isFlying()) && isFlyCheck(checkName)) {
                return true;
            }
        }

        if (plugin.getConfigManager().getBoolean("exemptions.exempt-vehicles", true)) {
            // Names containing "boat" keep running, so boat checks still see riders.
            if ((player.isInsideVehicle() || data.isInVehicle()) && !checkName.toLowerCase().contains("boat")) {
                return true;
            }
        }

        // Explosions reuse the velocity-ticks window, 2000 ms by default, for movement checks
        // only.
        if (isMovementCheck(checkName) && now - data.getLastExplosionTime() < velocityTicks(plugin) * 50L) {
            return true;
        }

        if (data.isGeyser() && isRotationSensitive(checkName)) {
            return true;
        }

        int joinTicks = plugin.getConfigManager().getInt("exemptions.join-ticks", 100);
        // Default 100 ticks is 5000 ms after join, for movement checks only.
        if (now - data.getJoinTime() < joinTicks * 50L && isMovementCheck(checkName)) {
            return true;
        }

        if (plugin.getConfigManager().getBoolean("exemptions.exempt-riptide", true)) {
            if (player.isRiptiding() || data.isRiptiding()) {
                return true;
            }
        }

        if (plugin.getConfigManager().getBoolean("exemptions.exempt-elytra", true)) {
            // Names containing "elytra" keep running, so elytra checks still see gliders.
            if ((player.isGliding() || data.isGliding()) && !checkName.toLowerCase().contains("elytra")) {
                return true;
            }
        }

        if (checkSpecialBlockExemptions(player, data, checkName)) {
            return true;
        }

        if (checkPotionExemptions(player, checkName)) {
            return true;
        }

        // Checked last, after the rules that need no config lookup of their own.
        if (checkLagExemption(data)) {
            return true;
        }

        return false;
    }

    private boolean isMovementCheck(String checkName) {
        String lower = checkName.toLowerCase();
        // Plain substring matching: "SpeedA" and "TimerB" both count, and so would any other name
        // containing one of these words.
        return lower.contains("fly") || lower.contains("speed") || lower.contains("motion") ||
               lower.contains("nofall") || lower.contains("step") || lower.contains("phase") ||
               lower.contains("spider") || lower.contains("jesus") || lower.contains("timer");
    }

    private boolean isFlyCheck(String checkName) {
        String lower = checkName.toLowerCase();
        return lower.contains("fly") || lower.contains("glide");
    }

    private boolean checkSpecialBlockExemptions(Player player, PlayerData data, String checkName) {
        String lower = checkName.toLowerCase();
        boolean movement = isMovementCheck(checkName);

        // Slime bounces exempt movement checks except those whose name contains "velocity".
        if (data.isOnSlime() && movement && !lower.contains("velocity")) {
            return true;
        }

        if (data.isInCobweb() && movement && !lower.contains("web")) {
            return true;
        }

        if ((data.isOnHoney() || data.isOnPowderSnow() || data.isOnScaffold() || data.isInBubbleColumn())
                && movement && !lower.contains("jesus")) {
            return true;
        }

        // Climbing affects only fly, spider and speed checks, not the other movement names.
        if (data.isClimbing() && (lower.contains("fly") || lower.contains("spider") || lower.contains("speed"))) {
            return true;
        }

        return false;
    }

    /**
     * Same key and default as the velocity window above, so explosions and knockback share one
     * setting.
     */
    private static int velocityTicks(FRAC plugin) {
        return plugin.getConfigManager().getInt("exemptions.velocity-ticks", 40);
    }

    private boolean isRotationSensitive(String checkName) {
        String lower = checkName.toLowerCase();
        return lower.contains("aim") || lower.contains("killaura") || lower.contains("derp") ||
               lower.contains("norotate");
    }

    private boolean checkPotionExemptions(Player player, String checkName) {
        if (checkName.toLowerCase().contains("speed")) {
            PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
            // Amplifier 0 is level I, so ">= 2" means Speed III or higher; Speed II still runs the
            // check.
            if (speed != null && speed.getAmplifier() >= 2) {
                return true;
            }
        }

        if (checkName.toLowerCase().contains("fly") || checkName.toLowerCase().contains("step")) {
            PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jump != null && jump.getAmplifier() >= 2) {
                return true;
            }
        }

        // Slow falling exempts at any level, but only nofall and fly checks.
        PotionEffect slowFall = player.getPotionEffect(PotionEffectType.SLOW_FALLING);
        if (slowFall != null && (checkName.toLowerCase().contains("nofall") || checkName.toLowerCase().contains("fly"))) {
            return true;
        }

        if (player.getPotionEffect(PotionEffectType.LEVITATION) != null && isMovementCheck(checkName)) {
            return true;
        }

        // Dolphin's Grace counts only while the player is in water, and only for speed and jesus
        // checks.
        if (hasDolphinsGrace(player) && player.isInWater() && (checkName.toLowerCase().contains("speed") ||
                checkName.toLowerCase().contains("jesus"))) {
            return true;
        }

        return false;
    }

    private boolean hasDolphinsGrace(Player player) {
        PotionEffect dolphins = player.getPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        return dolphins != null;
    }

    private boolean checkLagExemption(PlayerData data) {
        if (plugin.getConfigManager().getBoolean("lag-compensation.exempt-high-variance", true)) {
            int threshold = plugin.getConfigManager().getInt("lag-compensation.variance-threshold", 100);
            // Strictly greater: with the default threshold of 100, a variance of exactly 100 is
            // not exempt.
            if (data.getPingVariance() > threshold) {
                return true;
            }
        }
        return false;
    }

    public void updatePlayerEnvironment(Player player, PlayerData data) {
        Block feetBlock = player.getLocation().getBlock();
        // Sampling 0.1 below the feet reads the block the player stands on when the feet are level
        // with its top.
        Block belowBlock = player.getLocation().subtract(0, 0.1, 0).getBlock();

        Material feetType = feetBlock.getType();
        Material belowType = belowBlock.getType();

        data.setOnIce(belowType == Material.ICE || belowType == Material.PACKED_ICE ||
                     belowType == Material.BLUE_ICE || belowType == Material.FROSTED_ICE);
        data.setOnSlime(belowType == Material.SLIME_BLOCK);
        data.setOnSoulSand(belowType == Material.SOUL_SAND || belowType == Material.SOUL_SOIL);
        data.setInCobweb(feetType == Material.COBWEB);
        // Honey, powder snow and scaffolding check both the feet and the block below, as the
        // player can be inside them or on top.
        data.setOnHoney(belowType == Material.HONEY_BLOCK || feetType == Material.HONEY_BLOCK);
        data.setOnPowderSnow(feetType == Material.POWDER_SNOW || belowType == Material.POWDER_SNOW);
        data.setOnScaffold(feetType == Material.SCAFFOLDING || belowType == Material.SCAFFOLDING);
        data.setInBubbleColumn(feetType == Material.BUBBLE_COLUMN);
        data.setDolphinGrace(player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE));
        data.setInWater(feetType == Material.WATER || player.isInWater());
        data.setInLava(feetType == Material.LAVA);
        data.setClimbing(feetType == Material.LADDER || feetType == Material.VINE ||
                        feetType == Material.TWISTING_VINES || feetType == Material.WEEPING_VINES ||
                        feetType == Material.CAVE_VINES || feetType == Material.CAVE_VINES_PLANT);
        data.setSwimming(player.isSwimming());
        data.setGliding(player.isGliding());
        data.setInVehicle(player.isInsideVehicle());
        data.setFlying(player.isFlying());
        data.setSprinting(player.isSprinting());
        data.setSneaking(player.isSneaking());
    }

    public void addExemption(UUID uuid, String checkName) {
        // A concurrent key set per player keeps adds and removes thread-safe without locking the
        // map.
        manualExemptions.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(checkName);
    }

    public void removeExemption(UUID uuid, String checkName) {
        Set<String> exemptions = manualExemptions.get(uuid);
        if (exemptions != null) {
            exemptions.remove(checkName);
            // Empty sets are removed, so the map keeps an entry only for players with at least one
            // exemption.
            if (exemptions.isEmpty()) {
                manualExemptions.remove(uuid);
            }
        }
    }

    /**
     * The manual entries alone, without the permission or automatic checks. "*" exempts the
     * player from every check, and an entry matches a check's full name or its name, so "KillAura"
     * covers "KillAura (rotation)".
     */
    public boolean hasManualExemption(UUID uuid, String checkName) {
        Set<String> exemptions = manualExemptions.get(uuid);
        if (exemptions == null) return false;
        Check check = plugin.getCheckManager().getCheck(checkName);
        return exemptions.contains("*") || exemptions.contains(checkName)
                || (check != null && exemptions.contains(check.getName()));
    }

    public Set<String> getExemptions(UUID uuid) {
        // Returns the stored set itself, so later changes show through; players without exemptions
        // get an immutable empty set.
        return manualExemptions.getOrDefault(uuid, Collections.emptySet());
    }

    public void clearExemptions(UUID uuid) {
        manualExemptions.remove(uuid);
    }
}
