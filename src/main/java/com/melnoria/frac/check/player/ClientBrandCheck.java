package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.entity.Player;

/**
 * Reads the client brand from brand plugin message channels.
 * Flags blocked modified clients based on configured brand list.
 */
public class ClientBrandCheck extends PacketCheck {

    private static final String CONFIG_BASE = "checks.player.clientbrand";
    private static final String KEY_CHECKED = "clientbrand_checked";

    public ClientBrandCheck(FRAC plugin) {
        super(plugin, "ClientBrand", "player", null, 100.0, 1);
    }

    @Override
    public void reload() {
        enabled = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        buffer = 1;
    }

    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;

        if (event.getPacketType() != PacketType.Play.Client.PLUGIN_MESSAGE) {
            checkStoredBrand(player, data);
            return;
        }

        WrapperPlayClientPluginMessage message = new WrapperPlayClientPluginMessage(event);
        String channel = message.getChannelName();
        if (channel == null) return;

        String lowerChannel = channel.toLowerCase();
        if (!lowerChannel.contains("brand") && !lowerChannel.equals("minecraft:brand")) {
            return;
        }

        String brand = readBrand(message);
        if (brand == null || brand.isEmpty()) return;

        data.setClientBrand(brand);
        evaluateBrand(player, data, brand);
    }

    private void checkStoredBrand(Player player, PlayerData data) {
        if (data.getBuffer(KEY_CHECKED) > 0) return;
        String brand = data.getClientBrand();
        if (brand == null || brand.equalsIgnoreCase("vanilla") || brand.equals("unknown")) return;
        evaluateBrand(player, data, brand);
    }

    private void evaluateBrand(Player player, PlayerData data, String brand) {
        List<String> blocked = plugin.getConfigManager().getStringList(
                "client-mods.client-detection.blocked-brands");

        for (String patternStr : blocked) {
            try {
                if (Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE).matcher(brand).find()) {
                    flag(player, data, "blocked brand: " + brand);
                    data.setBuffer(KEY_CHECKED, 1);
                    return;
                }
            } catch (PatternSyntaxException e) {
                if (brand.toLowerCase().contains(patternStr.toLowerCase())) {
                    flag(player, data, "blocked brand: " + brand);
                    data.setBuffer(KEY_CHECKED, 1);
                    return;
                }
            }
        }

        data.setBuffer(KEY_CHECKED, 1);
    }

    private String readBrand(WrapperPlayClientPluginMessage message) {
        try {
            byte[] payload = message.getData();
            if (payload == null || payload.length < 1) {
                return null;
            }

            // Trim surrounding control characters (such as a length prefix) and drop NUL characters.
            if (payload.length >= 2) {
                return new String(payload).trim().replace("\u0000", "");
            }
            return new String(payload);
        } catch (Exception ignored) {
            return null;
        }
    }
}
