/*
 * Watches click-window packets in container windows and flags three cases through the buffer: a
 * click less than min-click-delay after the previous container click, more than
 * max-items-per-second clicks within one second, and negative slots other than -999 and -1. The
 * previous click time lives in PlayerData's buffer map, while the one-second window lives in a
 * UUID-keyed concurrent map that clearPlayer empties. Settings come from a fixed config path, read
 * in reload and again on each click.
 */
package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.check.PlayerScoped;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Detects automated item stealing/moving
 * Checks for impossibly fast inventory actions
 */
public class ChestStealerCheck extends PacketCheck implements PlayerScoped {
    
    private static final String CONFIG_BASE = "checks.player.cheststealer";
    /**
     * Stored as a double in PlayerData's buffer map; a value of 0 counts as no earlier click.
     */
    private static final String KEY_LAST_CLICK = "cheststealer_last_click";
    /**
     * Per-player click times, oldest first, trimmed to the last second on each container click.
     */
    private final Map<UUID, Deque<Long>> clickWindows = new ConcurrentHashMap<>();
    
    public ChestStealerCheck(FRAC plugin) {
        super(plugin, "ChestStealer", "player", null, 8.0, 3);
    }
    
    /**
     * Same fixed-path loading as the other settings, with the constructor's defaults as fallbacks.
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
        
        // Only check chest/container clicks (not player inventory)
        int windowId = packet.getWindowId();
        // Clicks in the player's own inventory return before anything is recorded, so they affect
        // neither the delay timer, the window nor the last inventory action time.
        if (windowId == 0) return; // Player inventory
        
        int minClickDelay = plugin.getConfigManager().getInt(CONFIG_BASE + ".min-click-delay", 50);
        int maxItemsPerSecond = plugin.getConfigManager().getInt(CONFIG_BASE + ".max-items-per-second", 20);
        boolean checkSlotAccess = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".check-slot-access", true);
        
        long now = System.currentTimeMillis();
        long lastClick = (long) data.getBuffer(KEY_LAST_CLICK);
        
        // Check time between clicks
        if (lastClick > 0) {
            long timeBetween = now - lastClick;
            // Example: container clicks at t=1000 and t=1030 with the default 50 give 30 ms, which
            // flags.
            if (timeBetween < minClickDelay) {
                flagWithBuffer(player, data, String.format("click delay %dms (min=%dms)", 
                    timeBetween, minClickDelay));
            }
        }
        
        // Stored whether or not the click flagged, so each click is measured against the one just
        // before it.
        data.setBuffer(KEY_LAST_CLICK, now);
        
        // Track items/second
        Deque<Long> clicks = clickWindows.computeIfAbsent(player.getUniqueId(), k -> new LinkedList<>());
        clicks.addLast(now);
        // Every container click counts as one entry, whatever the packet moves; entries exactly
        // 1000 ms old are kept.
        while (!clicks.isEmpty() && now - clicks.peekFirst() > 1000) {
            clicks.removeFirst();
        }
        
        // With the default 20, the 21st click inside one second flags, while 20 clicks do not.
        if (clicks.size() > maxItemsPerSecond) {
            flagWithBuffer(player, data, String.format("items/s=%d (max=%d)", 
                clicks.size(), maxItemsPerSecond));
        }
        
        // Check slot validity
        if (checkSlotAccess) {
            int slot = packet.getSlot();
            // Negative slot numbers are flagged through the buffer, except -999 (a click outside
            // the window, the start and end of a drag) and -1, which the client sends itself.
            if (slot < 0 && slot != -999 && slot != -1) {
                flagWithBuffer(player, data, "invalid slot " + slot);
            }
        }
        
        // Only container clicks reach this line, so only they update the last inventory action
        // time here.
        data.setLastInventoryAction(now);
    }
    
    @Override
    public void clearPlayer(UUID uuid) {
        // Drops the player's click window; a later container click starts a new one.
        clickWindows.remove(uuid);
    }
}
