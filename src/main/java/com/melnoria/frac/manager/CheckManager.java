/*
 * Builds a fixed set of checks in the constructor, indexes them by lowercase full and short name,
 * and sorts them into movement, combat and packet lists by the interfaces they implement. Movement
 * and attack events are passed to each enabled check in registration order, and each check's
 * exceptions are caught so one failure does not stop the rest. Reload, lookup, counting and
 * per-player cleanup all walk the same allChecks list. That list is only filled during
 * construction, through registerCheck.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.Check;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.check.PlayerScoped;
import com.melnoria.frac.check.combat.AimGCD;
import com.melnoria.frac.check.combat.AimSnap;
import com.melnoria.frac.check.combat.AutoClickerCPS;
import com.melnoria.frac.check.combat.AutoClickerConsistency;
import com.melnoria.frac.check.combat.AutoClickerDeviation;
import com.melnoria.frac.check.combat.CriticalsCheck;
import com.melnoria.frac.check.combat.HitboxCheck;
import com.melnoria.frac.check.combat.KillAuraMultiTarget;
import com.melnoria.frac.check.combat.KillAuraPacketOrder;
import com.melnoria.frac.check.combat.KillAuraRotation;
import com.melnoria.frac.check.combat.ReachCheck;
import com.melnoria.frac.check.combat.VelocityCheck;
import com.melnoria.frac.check.extra.ExtraChecks;
import com.melnoria.frac.check.movement.BoatFlyCheck;
import com.melnoria.frac.check.movement.ElytraFlyCheck;
import com.melnoria.frac.check.movement.FastLadderCheck;
import com.melnoria.frac.check.movement.FlyCreative;
import com.melnoria.frac.check.movement.FlyGlide;
import com.melnoria.frac.check.movement.FlySurvival;
import com.melnoria.frac.check.movement.JesusCheck;
import com.melnoria.frac.check.movement.NoFallCheck;
import com.melnoria.frac.check.movement.NoSlowCheck;
import com.melnoria.frac.check.movement.PhaseCheck;
import com.melnoria.frac.check.movement.ScaffoldCheck;
import com.melnoria.frac.check.movement.SpeedCheck;
import com.melnoria.frac.check.movement.SpiderCheck;
import com.melnoria.frac.check.movement.StepCheck;
import com.melnoria.frac.check.movement.TimerCheck;
import com.melnoria.frac.check.movement.TowerCheck;
import com.melnoria.frac.check.player.AutoTotemCheck;
import com.melnoria.frac.check.player.BadPacketsImpossible;
import com.melnoria.frac.check.player.BadPacketsInvalidPitch;
import com.melnoria.frac.check.player.BadPacketsSpam;
import com.melnoria.frac.check.player.ChestStealerCheck;
import com.melnoria.frac.check.player.ClientBrandCheck;
import com.melnoria.frac.check.player.InventoryMoveCheck;
import com.melnoria.frac.check.world.BlockReachCheck;
import com.melnoria.frac.check.world.FastBreakCheck;
import com.melnoria.frac.check.world.FastPlaceCheck;
import com.melnoria.frac.check.world.NukerCheck;
import com.melnoria.frac.data.PlayerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class CheckManager {

    private final FRAC plugin;
    /**
     * Every registered check, in registration order; the category lists below are filtered subsets
     * of it. A check that implements more than one of MovementCheck, CombatCheck and PacketCheck
     * appears in each matching list.
     */
    private final List<Check> allChecks;
    private final List<MovementCheck> movementChecks;
    private final List<CombatCheck> combatChecks;
    private final List<PacketCheck> packetChecks;
    /**
     * Holds two keys per check, its lowercase full name and its lowercase short name. A later
     * check sharing either key replaces the earlier entry here, though both stay in allChecks.
     */
    private final Map<String, Check> checksByName;

    public CheckManager(FRAC plugin) {
        this.plugin = plugin;
        this.allChecks = new ArrayList<>();
        this.movementChecks = new ArrayList<>();
        this.combatChecks = new ArrayList<>();
        this.packetChecks = new ArrayList<>();
        this.checksByName = new HashMap<>();

        // Registration runs inside the constructor, so the lists are filled before any process or
        // lookup call can reach this instance.
        registerChecks();
    }

    private void registerChecks() {
        // COMBAT CHECKS
        registerCheck(new KillAuraRotation(plugin));
        // AimSnap runs before KillAuraMultiTarget records this attack, so it sees the previous
        // target and attack time.
        registerCheck(new AimSnap(plugin));
        // Order within each category is the order the checks run in processAttack and
        // processMovement, so moving a line changes which check sees per-attack state first.
        registerCheck(new KillAuraMultiTarget(plugin));
        registerCheck(new KillAuraPacketOrder(plugin));
        registerCheck(new ReachCheck(plugin));
        registerCheck(new HitboxCheck(plugin));
        registerCheck(new AutoClickerCPS(plugin));
        registerCheck(new AutoClickerConsistency(plugin));
        registerCheck(new AutoClickerDeviation(plugin));
        registerCheck(new AimGCD(plugin));
        registerCheck(new CriticalsCheck(plugin));
        registerCheck(new VelocityCheck(plugin));

        // MOVEMENT CHECKS
        registerCheck(new FlySurvival(plugin));
        registerCheck(new FlyCreative(plugin));
        registerCheck(new FlyGlide(plugin));
        registerCheck(new SpeedCheck(plugin));
        registerCheck(new NoFallCheck(plugin));
        registerCheck(new JesusCheck(plugin));
        registerCheck(new StepCheck(plugin));
        registerCheck(new SpiderCheck(plugin));
        registerCheck(new TimerCheck(plugin));
        registerCheck(new PhaseCheck(plugin));
        registerCheck(new ElytraFlyCheck(plugin));
        registerCheck(new NoSlowCheck(plugin));
        registerCheck(new FastLadderCheck(plugin));
        registerCheck(new ScaffoldCheck(plugin));
        registerCheck(new TowerCheck(plugin));
        registerCheck(new BoatFlyCheck(plugin));
        // InventoryMoveCheck is listed with the movement registrations, but the dispatch list it
        // joins depends only on the interfaces it implements, not on this grouping.
        registerCheck(new InventoryMoveCheck(plugin));

        // PLAYER CHECKS
        registerCheck(new AutoTotemCheck(plugin));
        registerCheck(new ChestStealerCheck(plugin));

        // PACKET CHECKS
        registerCheck(new BadPacketsInvalidPitch(plugin));
        registerCheck(new BadPacketsImpossible(plugin));
        registerCheck(new BadPacketsSpam(plugin));
        registerCheck(new ClientBrandCheck(plugin));

        // WORLD CHECKS
        registerCheck(new FastBreakCheck(plugin));
        registerCheck(new NukerCheck(plugin));
        registerCheck(new FastPlaceCheck(plugin));
        registerCheck(new BlockReachCheck(plugin));

        // EXTRA MODULES
        registerCheck(new ExtraChecks.AirJump(plugin));
        registerCheck(new ExtraChecks.LongJump(plugin));
        registerCheck(new ExtraChecks.HighJump(plugin));
        registerCheck(new ExtraChecks.NoWeb(plugin));
        registerCheck(new ExtraChecks.Blink(plugin));
        registerCheck(new ExtraChecks.OmniSprint(plugin));
        registerCheck(new ExtraChecks.ScaffoldTelly(plugin));
        registerCheck(new ExtraChecks.Derp(plugin));
        registerCheck(new ExtraChecks.FastUse(plugin));
        registerCheck(new ExtraChecks.AutoArmor(plugin));
        registerCheck(new ExtraChecks.Crasher(plugin));
        registerCheck(new ExtraChecks.Backtrack(plugin));
        registerCheck(new ExtraChecks.AutoFish(plugin));
        registerCheck(new ExtraChecks.XrayPattern(plugin));

        // The logged count is allChecks.size(), which includes every registered check whether or
        // not it is enabled.
        plugin.getLogger().info("Registered " + allChecks.size() + " checks");
    }

    private void registerCheck(Check check) {
        allChecks.add(check);
        // Both names are lowercased to match getCheck, which lowercases its argument. When the
        // full and short names are equal, the second put rewrites the same entry.
        checksByName.put(check.getFullName().toLowerCase(), check);
        checksByName.put(check.getName().toLowerCase(), check);

        // These are independent ifs rather than else-ifs, so one check can be dispatched from
        // several lists.
        if (check instanceof MovementCheck) {
            movementChecks.add((MovementCheck) check);
        }
        if (check instanceof CombatCheck) {
            combatChecks.add((CombatCheck) check);
        }
        if (check instanceof PacketCheck) {
            packetChecks.add((PacketCheck) check);
        }
    }

    /**
     * Processes a movement event through all movement checks
     */
    public void processMovement(Player player, PlayerData data, Location from, Location to) {
        for (MovementCheck check : movementChecks) {
            // isEnabled is read on every event, so enabling or disabling a check takes effect on
            // the next move without registering it again.
            if (!check.isEnabled()) continue;

            // Any Exception from one check is caught so the remaining checks still see this move.
            // Outside debug mode the failure is dropped without any log line.
            try {
                check.onMove(player, data, from, to);
            } catch (Exception e) {
                if (plugin.getConfigManager().isDebug()) {
                    plugin.getLogger().warning("Error in check " + check.getFullName() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Processes an attack event through all combat checks
     */
    public void processAttack(Player player, PlayerData data, Entity target) {
        // Works like processMovement: enabled combat checks run in registration order, and a
        // thrown Exception is reported only in debug mode.
        for (CombatCheck check : combatChecks) {
            if (!check.isEnabled()) continue;

            try {
                check.onAttack(player, data, target);
            } catch (Exception e) {
                if (plugin.getConfigManager().isDebug()) {
                    plugin.getLogger().warning("Error in check " + check.getFullName() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reloads all checks
     */
    public void reloadChecks() {
        for (Check check : allChecks) {
            // Each check reloads itself; the registered set is not rebuilt, so reloading never
            // adds or removes checks.
            check.reload();
        }
    }

    /**
     * Gets a check by its full or short name
     */
    public Check getCheck(String name) {
        // Returns null for an unknown name, and a null name throws NullPointerException from
        // toLowerCase.
        return checksByName.get(name.toLowerCase());
    }

    /**
     * Gets all registered checks
     */
    public List<Check> getAllChecks() {
        // Read-only view over the live list rather than a copy; callers cannot add or remove
        // checks through it.
        return Collections.unmodifiableList(allChecks);
    }

    /**
     * Gets packet checks
     */
    public List<PacketCheck> getPacketChecks() {
        return Collections.unmodifiableList(packetChecks);
    }

    /**
     * Gets total count of registered checks
     */
    public int getCheckCount() {
        return allChecks.size();
    }

    /**
     * Gets count of enabled checks
     */
    public int getEnabledCheckCount() {
        // Counted at call time, so the result follows each check's current isEnabled state.
        return (int) allChecks.stream().filter(Check::isEnabled).count();
    }

    /**
     * Clears data for a player across all checks
     */
    public void clearPlayer(UUID uuid) {
        for (Check check : allChecks) {
            // Only checks that implement PlayerScoped are asked to clear state for the player; all
            // others are skipped.
            if (check instanceof PlayerScoped) {
                ((PlayerScoped) check).clearPlayer(uuid);
            }
        }
    }
}
