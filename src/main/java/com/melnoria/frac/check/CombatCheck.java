/*
 * Base for attack checks with the category fixed to combat, so their config lives under
 * checks.combat; subclasses implement onAttack with the attacker and the target.
 */
package com.melnoria.frac.check;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class CombatCheck extends Check {
    
    public CombatCheck(FRAC plugin, String name, String type, double defaultVLWeight, int defaultBuffer) {
        super(plugin, name, "combat", type, defaultVLWeight, defaultBuffer);
    }
    
    public abstract void onAttack(Player player, PlayerData data, Entity target);
}
