package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class CriticalsCheck extends CombatCheck {

    public CriticalsCheck(FRAC plugin) {
        super(plugin, "Criticals", null, 8.0, 3);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        double minFall = getConfigDouble("min-fall-distance", 0.0001);
        int maxGroundTicks = getConfigInt("max-ground-ticks", 2);

        // Airborne needs both the off-ground state and at least one air tick.
        boolean airborne = !data.isOnGround() && data.getAirTicks() > 0;
        boolean hasFall = data.getFallDistance() > minFall;
        boolean descending = data.getVerticalSpeed() < -minFall;
        boolean groundedTooLong = data.getGroundTicks() > maxGroundTicks;

        // Falling speed while on the ground past the tick limit, with no fall distance, is treated
        // as faked. The return stops the same attack from also being judged below.
        if (descending && groundedTooLong && !hasFall && data.isOnGround()) {
            flagWithBuffer(player, data,
                    String.format("fake-crit: groundTicks=%d, fall=%.4f",
                            data.getGroundTicks(), data.getFallDistance()));
            return;
        }

        // An airborne hit with no fall that neither descends nor rises flags. Any other case
        // rewards, including plain grounded hits and hits while rising in a jump. With the default
        // 0.0001, a vy of -0.00005 is neither.
        if (airborne && !hasFall && !descending && data.getVerticalSpeed() <= minFall) {
            flagWithBuffer(player, data,
                    String.format("invalid-crit: air=%d, fall=%.4f, vy=%.4f",
                            data.getAirTicks(), data.getFallDistance(), data.getVerticalSpeed()));
        } else {
            reward(data, 0.25);
        }
    }
}
