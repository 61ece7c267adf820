/*
 * Watches click-window packets on the offhand slot of the player's own inventory and flags clicks
 * that come sooner than a configured minimum after the previous one, using a separate message when
 * the click also falls within 500 ms of the last damage. The previous swap time lives in
 * PlayerData, and both paths store the new time before leaving, so a flagged click still becomes
 * the reference for the next one.
 */
package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

import org.bukkit.entity.Player;

/**
 * Detects automatic totem re-equipping
 */
public class AutoTotemCheck extends PacketCheck {
    
    private static final String CONFIG_BASE = "checks.player.autototem";
    
    public AutoTotemCheck(FRAC plugin) {
        super(plugin, "AutoTotem", "player", null, 10.0, 2);
    }
    
    /**
     * Reads the three settings from the fixed CONFIG_BASE path and falls back to the constructor's
     * defaults when a key is absent.
     */
    @Override
    public void reload() {
        this.enabled = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        this.vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        this.buffer = plugin.getConfigManager().getInt(CONFIG_BASE + ".buffer", defaultBuffer);
    }
    
    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;
        if (event.getPacketType() != PacketType.Play.Client.CLICK_WINDOW) return;
        
        WrapperPlayClientClickWindow packet = new WrapperPlayClientClickWindow(event);
        
        // Only clicks on the offhand slot are checked
        int slot = packet.getSlot();
        // Slot 45 is the offhand only in the player's own inventory (window 0); in a container
        // window it is another slot.
        boolean isOffhandSlot = packet.getWindowId() == 0 && slot == 45; // Offhand slot
        
        if (!isOffhandSlot) return;
        
        int minSwapTime = plugin.getConfigManager().getInt(CONFIG_BASE + ".min-swap-time", 50);
        boolean checkAfterDamage = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".check-after-damage", true);
        
        long now = System.currentTimeMillis();
        // A stored swap time of 0 counts as no earlier swap; Long.MAX_VALUE then fails both "<
        // minSwapTime" tests, so the first offhand click never flags.
        long timeSinceLastSwap = data.getLastTotemSwap() > 0 ? 
            now - data.getLastTotemSwap() : Long.MAX_VALUE;
        
        // Check for instant swap after damage
        if (checkAfterDamage) {
            long timeSinceDamage = now - data.getLastDamageTime();
            
            // Example: damage 200 ms ago and a previous swap 30 ms ago with the default 50 gives
            // the after-damage flag. The return keeps the general test below from flagging the
            // same click twice, and it also skips setLastInventoryAction.
            if (timeSinceDamage < 500 && timeSinceLastSwap < minSwapTime) {
                flagWithBuffer(player, data, String.format("totem swap %dms after damage (min=%dms)", 
                    timeSinceLastSwap, minSwapTime));
                data.setLastTotemSwap(now);
                return;
            }
        }
        
        // Check for minimum time between swaps
        if (timeSinceLastSwap < minSwapTime) {
            flagWithBuffer(player, data, String.format("totem swap %dms (min=%dms)", 
                timeSinceLastSwap, minSwapTime));
        }
        
        // Stored even when the click was flagged, so a run of fast clicks is measured click to
        // click.
        data.setLastTotemSwap(now);
        data.setLastInventoryAction(now);
    }
}
