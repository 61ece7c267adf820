// Stand-in for Bukkit's LivingEntity (Paper API), for running FRAC without a server.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private boolean gliding;
    private boolean swimming;

    public LivingEntity(UUID uniqueId, int entityId, Location location) {
        super(uniqueId, entityId, location);
    }

    /** 1.62 above the feet. */
    public Location getEyeLocation() {
        // Fixed at 1.62 even when swimming or gliding, where Bukkit lowers the eye height.
        return getLocation().add(0, 1.62, 0);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isRiptiding() {
        // Always false here, where Bukkit reports a trident riptide in progress.
        return false;
    }
}
