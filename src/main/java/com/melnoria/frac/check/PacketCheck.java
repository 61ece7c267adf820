/*
 * Base for checks driven by PacketEvents traffic. Unlike the combat and movement bases, it takes
 * its category from the caller. Both hooks are empty by default, so a subclass overrides only the
 * direction it inspects.
 */
package com.melnoria.frac.check;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;

import org.bukkit.entity.Player;

public abstract class PacketCheck extends Check {
    
    public PacketCheck(FRAC plugin, String name, String category, String type, double defaultVLWeight, int defaultBuffer) {
        super(plugin, name, category, type, defaultVLWeight, defaultBuffer);
    }
    
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {}
    
    public void onPacketSend(Player player, PlayerData data, PacketSendEvent event) {}
}
