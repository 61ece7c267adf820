/*
 * Base for every detection: the constructor loads per-check settings from config, and subclasses
 * report behaviour through flag or flagWithBuffer. A flag passes the enabled and exemption gates,
 * adds vlWeight under getFullName in the violation manager, alerts with that check's new level,
 * then hands the player's total level across all checks to the punishment manager. A per-player
 * buffer kept in PlayerData under the same full name lets a check require several hits before
 * flagging, and reward lowers it.
 */
package com.melnoria.frac.check;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.entity.Player;

public abstract class Check {
    
    protected final FRAC plugin;
    protected final String name;
    protected final String category;
    protected final String type;
    protected final double defaultVLWeight;
    protected final int defaultBuffer;
    
    protected boolean enabled;
    protected double vlWeight;
    protected int buffer;
    
    public Check(FRAC plugin, String name, String category, String type, double defaultVLWeight, int defaultBuffer) {
        this.plugin = plugin;
        this.name = name;
        this.category = category;
        this.type = type;
        this.defaultVLWeight = defaultVLWeight;
        this.defaultBuffer = defaultBuffer;
        
        reload();
    }
    
    /**
     * For name Speed, category movement and type A, settings sit under checks.movement.speed. The
     * check is enabled only if both checks.movement.speed.A.enabled and
     * checks.movement.speed.enabled are true. It takes vl-weight from the type path but buffer
     * from the base path, so every type of one check shares one buffer setting.
     */
    public void reload() {
        String basePath = "checks." + category + "." + name.toLowerCase();
        
        if (type != null && !type.isEmpty()) {
            String typePath = basePath + "." + type;
            enabled = plugin.getConfigManager().getBoolean(typePath + ".enabled", true) &&
                      plugin.getConfigManager().getBoolean(basePath + ".enabled", true);
            vlWeight = plugin.getConfigManager().getDouble(typePath + ".vl-weight", defaultVLWeight);
        } else {
            enabled = plugin.getConfigManager().getBoolean(basePath + ".enabled", true);
            vlWeight = plugin.getConfigManager().getDouble(basePath + ".vl-weight", defaultVLWeight);
        }
        
        buffer = plugin.getConfigManager().getInt(basePath + ".buffer", defaultBuffer);
    }
    
    protected void flag(Player player, PlayerData data, String info) {
        if (!enabled) return;
        
        if (plugin.getExemptionManager().isExempt(player, getFullName())) {
            return;
        }
        
        double newVL = plugin.getViolationManager().addViolation(player.getUniqueId(), getFullName(), vlWeight);
        
        plugin.getAlertManager().sendAlert(player, getFullName(), newVL, info);
        
        double totalVL = plugin.getViolationManager().getTotalViolationLevel(player.getUniqueId());
        plugin.getPunishmentManager().checkPunishments(player, getFullName(), totalVL);
    }
    
    protected boolean flagWithBuffer(Player player, PlayerData data, String info) {
        if (!enabled) return false;
        
        if (plugin.getExemptionManager().isExempt(player, getFullName())) {
            return false;
        }
        
        // Each call adds one. With buffer 3 and a stored 0, the third call reaches 3 and flags,
        // and the buffer is reset to 2, so each further call flags again until reward lowers it. A
        // buffer of 0 or 1 flags on every call.
        double currentBuffer = data.incrementBuffer(getFullName(), 1.0);
        
        if (currentBuffer >= buffer) {
            flag(player, data, info);
            data.setBuffer(getFullName(), Math.max(0, buffer - 1));
            return true;
        }
        
        return false;
    }
    
    protected void reward(PlayerData data, double amount) {
        data.decrementBuffer(getFullName(), amount);
    }
    
    /**
     * Options resolve under the type path when a type is set, unlike buffer in reload, which uses
     * the base path.
     */
    protected double getConfigDouble(String key, double def) {
        String basePath = "checks." + category + "." + name.toLowerCase();
        if (type != null && !type.isEmpty()) {
            basePath += "." + type;
        }
        return plugin.getConfigManager().getDouble(basePath + "." + key, def);
    }
    
    protected int getConfigInt(String key, int def) {
        String basePath = "checks." + category + "." + name.toLowerCase();
        if (type != null && !type.isEmpty()) {
            basePath += "." + type;
        }
        return plugin.getConfigManager().getInt(basePath + "." + key, def);
    }
    
    protected boolean getConfigBoolean(String key, boolean def) {
        String basePath = "checks." + category + "." + name.toLowerCase();
        if (type != null && !type.isEmpty()) {
            basePath += "." + type;
        }
        return plugin.getConfigManager().getBoolean(basePath + "." + key, def);
    }
    
    /**
     * Keys exemptions, violations, alerts and buffers, so two checks with the same name and type
     * share all of them; type A of Speed gives Speed (A).
     */
    public String getFullName() {
        if (type != null && !type.isEmpty()) {
            return name + " (" + type + ")";
        }
        return name;
    }
    
    public String getName() {
        return name;
    }
    
    public String getCategory() {
        return category;
    }
    
    public String getType() {
        return type;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public double getVLWeight() {
        return vlWeight;
    }
    
    public int getBuffer() {
        return buffer;
    }
}
