/*
 * Counts sprint and sneak start/stop packets per player in a sliding one-second window and flags
 * through the buffer when the count passes max-toggles. The windows are kept in a concurrent map
 * keyed by UUID, and clearPlayer is the only place that removes an entry.
 */
package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.check.PlayerScoped;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Detects packet spam (excessive sprint/sneak toggle rate)
 */
public class BadPacketsSpam extends PacketCheck implements PlayerScoped {
    
    /**
     * Each deque holds toggle times in arrival order, oldest first, so stale entries are trimmed
     * from the front only.
     */
    private final Map<UUID, Deque<Long>> toggleWindows = new ConcurrentHashMap<>();
    
    public BadPacketsSpam(FRAC plugin) {
        super(plugin, "BadPackets", "player", "spam", 5.0, 3);
    }
    
    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;
        if (event.getPacketType() != PacketType.Play.Client.ENTITY_ACTION) return;
        
        // Check for excessive sprint/sneak toggling
        WrapperPlayClientEntityAction packet = new WrapperPlayClientEntityAction(event);
        WrapperPlayClientEntityAction.Action action = packet.getAction();
        boolean isToggle = action == WrapperPlayClientEntityAction.Action.START_SPRINTING || action == WrapperPlayClientEntityAction.Action.STOP_SPRINTING || action == WrapperPlayClientEntityAction.Action.START_SNEAKING || action == WrapperPlayClientEntityAction.Action.STOP_SNEAKING;
            
        if (!isToggle) return;
        
        int maxToggles = getConfigInt("max-toggles", 20);
        long now = System.currentTimeMillis();
        
        Deque<Long> window = toggleWindows.computeIfAbsent(player.getUniqueId(), key -> new LinkedList<>());
        // Added before trimming, so the count includes the current packet.
        window.addLast(now);
        
        // An entry exactly 1000 ms old stays. Example: with max-toggles 20, the 21st toggle inside
        // one second gives size 21 and flags, while 20 does not.
        while (!window.isEmpty() && now - window.peekFirst() > 1000) {
            window.removeFirst();
        }
        
        if (window.size() > maxToggles) {
            flagWithBuffer(player, data, String.format("toggles/s=%d (max=%d)", window.size(), maxToggles));
        }
    }
    
    @Override
    public void clearPlayer(UUID uuid) {
        // A later toggle from the same UUID starts a fresh, empty window.
        toggleWindows.remove(uuid);
    }
}
