package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Detects game speed manipulation (timer hacks)
 */
public class TimerCheck extends MovementCheck {
    
    public TimerCheck(FRAC plugin) {
        super(plugin, "Timer", null, 8.0, 5);
    }
    
    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        
        boolean exemptDuringCombat = getConfigBoolean("exempt-during-combat", true);
        long combatExemptTime = getConfigInt("combat-exempt-time", 1000);
        
        // Check if recently in combat
        if (exemptDuringCombat && System.currentTimeMillis() - data.getLastAttackTime() < combatExemptTime) {
            // Returning before the counters are incremented means moves inside the combat window
            // are not counted at all.
            return;
        }
        
        long now = System.currentTimeMillis();
        long lastTime = data.getLastTimerCheck();
        // Clamped to at least 1 ms, so expectedTicks is never zero or negative when no time has
        // passed since the last timestamp.
        long elapsed = Math.max(1, now - lastTime);
        
        // Increment both counters
        data.incrementTimerTicks();
        data.incrementMoveSamples();
        
        // Wait for at least 20 samples before checking
        int movesCountThreshold = 20;
        // For the first 20 samples the balance is held at 0 and counted ticks are thrown away, so
        // only moves after warm-up feed the drift.
        if (data.getMoveSamples() < movesCountThreshold) {
            // Build up sample data without checking
            data.updateTimerBalance(0.0); 
            data.resetTimerTicks(); // Clear partial timer ticks
            return;
        }
        
        double maxBalance = getConfigDouble("max-balance", 1.01);
        double minBalance = getConfigDouble("min-balance", -1.0);
        double decayRate = getConfigDouble("decay-rate", 0.005);
        
        // Calculate expected ticks and actual discrete ticks
        // Standard MC tick is 50ms
        double expectedTicks = elapsed / 50.0;
        double actualTicks = data.getTimerTicks();
        
        // Example: 5 moves counted over 200 ms expects 4 ticks, a drift of +1; a positive balance
        // means more moves than elapsed time allows.
        double balance = data.getTimerBalance();
        
        // Discrete Drift: How many ticks ahead or behind are we?
        double drift = actualTicks - expectedTicks;
        balance += drift;
        
        // Apply a very slow decay so tiny fluctuations don't build up forever
        balance *= (1.0 - decayRate);
        
        // With the default decay of 0.005 each evaluation keeps 99.5%, so a balance of 2.0 becomes
        // 1.99.
        data.updateTimerBalance(balance);
        // Ticks are reset after every evaluation, so actualTicks only counts moves since the
        // previous one.
        data.resetTimerTicks();
        
        // Check for speed up (moving too fast)
        if (balance > maxBalance) {
            flagWithBuffer(player, data, String.format("timer fast balance=%.4f (max=%.4f)", 
                balance, maxBalance));
        }
        // Check for slow down
        else if (balance < minBalance) {
            flagWithBuffer(player, data, String.format("timer slow balance=%.4f (min=%.4f)", 
                balance, minBalance));
        } else {
            reward(data, 0.1);
        }
    }
}
