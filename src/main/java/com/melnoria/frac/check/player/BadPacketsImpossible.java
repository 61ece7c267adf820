/*
 * Keeps sprint and sneak state from entity-action packets and flags three patterns: both states
 * set at once, two sprint start/stop packets less than 5 ms apart, and an item in use within 10 ms
 * of the last attack. Each pattern has its own config switch, read on every packet. The
 * sprint/sneak pattern goes through flag, while the other two go through flagWithBuffer.
 */
package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;

import org.bukkit.entity.Player;

/**
 * Detects impossible packet combinations
 * - Sprint while sneaking
 * - Duplicate sprint actions within a few milliseconds
 * - Using item while attacking
 */
public class BadPacketsImpossible extends PacketCheck {
    
    /**
     * The last sprint-packet time is kept in PlayerData's buffer map under this key, stored as a
     * double and cast back to long. A millisecond timestamp stays well below 2^53, so the round
     * trip is exact.
     */
    private static final String KEY_LAST_SPRINT = "badpackets_last_sprint_pkt";
    
    public BadPacketsImpossible(FRAC plugin) {
        super(plugin, "BadPackets", "player", "impossible", 20.0, 1);
    }
    
    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;
        
        boolean checkDupes = getConfigBoolean("check-duplicates", true);
        boolean checkSprintSneak = getConfigBoolean("check-sprint-sneak", true);
        boolean checkUseAttack = getConfigBoolean("check-use-attack", true);
        
        // The state is updated only while check-sprint-sneak is on, so with it off this check
        // leaves the sprinting and sneaking flags as they are.
        if (checkSprintSneak && event.getPacketType() == PacketType.Play.Client.ENTITY_ACTION) {
            WrapperPlayClientEntityAction packet = new WrapperPlayClientEntityAction(event);
            WrapperPlayClientEntityAction.Action action = packet.getAction();
            if (action == WrapperPlayClientEntityAction.Action.START_SPRINTING) {
                data.setSprinting(true);
            } else if (action == WrapperPlayClientEntityAction.Action.STOP_SPRINTING) {
                data.setSprinting(false);
            } else if (action == WrapperPlayClientEntityAction.Action.START_SNEAKING) {
                data.setSneaking(true);
            } else if (action == WrapperPlayClientEntityAction.Action.STOP_SNEAKING) {
                data.setSneaking(false);
            }
            
            // Sprint + Sneak (impossible in vanilla), flagged only if both are active in the tracked state
            if (data.isSprinting() && data.isSneaking()) {
                flag(player, data, "sprinting while sneaking");
            }
        }
        
        // Check for duplicate sprint packets
        if (checkDupes && event.getPacketType() == PacketType.Play.Client.ENTITY_ACTION) {
             WrapperPlayClientEntityAction packet = new WrapperPlayClientEntityAction(event);
             WrapperPlayClientEntityAction.Action action = packet.getAction();
             
             if (action == WrapperPlayClientEntityAction.Action.START_SPRINTING || action == WrapperPlayClientEntityAction.Action.STOP_SPRINTING) {
                 long now = System.currentTimeMillis();
                 long last = (long) data.getBuffer(KEY_LAST_SPRINT);
                 // Example: START_SPRINTING at t=1000 and STOP_SPRINTING at t=1003 differ by 3 ms,
                 // which flags. The time is stored either way, so each packet is compared with the
                 // one just before it.
                 if (last > 0 && now - last < 5) {
                     flagWithBuffer(player, data, String.format("duplicate sprint action %dms", now - last));
                 }
                 data.setBuffer(KEY_LAST_SPRINT, now);
             }
        }
        
        // Using item while attacking within a few milliseconds
        if (checkUseAttack && data.isUsingItem() && data.getLastAttackTime() > 0) {
            long timeSinceAttack = System.currentTimeMillis() - data.getLastAttackTime();
            if (timeSinceAttack < 10) {
                flagWithBuffer(player, data, String.format("use+attack within %dms", timeSinceAttack));
            }
        }
    }
}
