/*
 * Compares the player's current clicks-per-second figure with max-cps on every attack, flagging
 * through the buffer above it and rewarding only at two or more below; with the default 22, a
 * value of 21 does neither.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class AutoClickerCPS extends CombatCheck {

    public AutoClickerCPS(FRAC plugin) {
        super(plugin, "AutoClicker", "cps", 5.0, 3);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        // The click itself is recorded by PacketManager on the swing packet.
        int maxCps = getConfigInt("max-cps", 22);
        int cps = data.getCps();

        if (cps > maxCps) {
            String details = String.format("cps=%d (max=%d)", cps, maxCps);
            flagWithBuffer(player, data, details);
        } else if (cps <= maxCps - 2) {
            reward(data, 0.25);
        }
    }
}
