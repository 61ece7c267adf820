/*
 * Reads the pitch from rotation and position-and-rotation packets and flags, through flag rather
 * than the buffer, any value above 90 or below -90 degrees.
 */
package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;

import org.bukkit.entity.Player;

/**
 * Detects invalid pitch angles (outside +/-90 degrees)
 */
public class BadPacketsInvalidPitch extends PacketCheck {
    
    public BadPacketsInvalidPitch(FRAC plugin) {
        super(plugin, "BadPackets", "player", "invalid-pitch", 15.0, 1);
    }
    
    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;
        
        float pitch = readPitch(event);
        // NaN marks a packet that carries no rotation; a NaN pitch sent by the client is skipped
        // here too.
        if (Float.isNaN(pitch)) {
            return;
        }
        
        // The bounds are inclusive: exactly 90.0 passes, while 90.01 flags.
        if (pitch > 90.0f || pitch < -90.0f) {
            flag(player, data, String.format("pitch=%.2f (allowed \u00b190)", pitch));
        }
    }
    
    /**
     * Position-only packets and all other types return NaN.
     */
    private float readPitch(PacketReceiveEvent event) {
        if (event.getPacketType() == PacketType.Play.Client.PLAYER_ROTATION) {
            WrapperPlayClientPlayerRotation packet = new WrapperPlayClientPlayerRotation(event);
            return packet.getPitch();
        }
        if (event.getPacketType() == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION) {
            WrapperPlayClientPlayerPositionAndRotation packet = new WrapperPlayClientPlayerPositionAndRotation(event);
            return packet.getLocation().getPitch();
        }
        return Float.NaN;
    }
}
