/*
 * Turns each packet to or from an online player who has PlayerData into state updates and check
 * calls. Inbound packets first update that player's state (rotation, ping, swing count, sprint,
 * sneak and glide flags, client brand, transaction confirmations, inventory time), then go to
 * every enabled packet check, then to injection detection. Outbound packets go to the checks and
 * then to client protection. tickTransactions sends numbered PINGs recorded in both PlayerData and
 * the TransactionTracker, and the PONG reply confirms them in both. The PositionHistory is only
 * created and handed out here, never written to.
 */
package com.melnoria.frac.network;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.ClientInfo;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PacketManager extends PacketListenerAbstract {

    private final FRAC plugin;
    private final TransactionTracker transactionTracker;
    /** Short-lived per-entity position history. */
    private final PositionHistory positionHistory = new PositionHistory();
    /**
     * Counts calls to tickTransactions; pings go out only on calls where it is a multiple of the
     * configured interval.
     */
    private int tickCounter = 0;

    public PacketManager(FRAC plugin) {
        super(PacketListenerPriority.NORMAL);
        this.plugin = plugin;
        this.transactionTracker = new TransactionTracker(plugin);
    }

    public TransactionTracker getTransactionTracker() {
        return transactionTracker;
    }

    public PositionHistory getPositionHistory() {
        return positionHistory;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        User user = event.getUser();
        // Users not yet resolved to an online Bukkit player are dropped, so no check or handler is
        // ever given a null player.
        if (user == null || user.getUUID() == null) return;
        Player player = Bukkit.getPlayer(user.getUUID());
        if (player == null) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return;

        // Built-in packet tracking (rotation, clicks, transactions, etc.)
        try {
            // Runs before the checks so they see state that already includes this packet, such as
            // the new rotation or a just-confirmed transaction; its errors are caught apart from
            // the checks' errors so they still run.
            handleReceive(player, data, event);
        } catch (Exception e) {
            if (plugin.getConfigManager().isDebug()) {
                plugin.getLogger().warning("Packet receive error for " + player.getName() + ": " + e.getMessage());
            }
        }

        // Every enabled packet-based check from the CheckManager registry gets the event.
        for (PacketCheck check : plugin.getCheckManager().getPacketChecks()) {
            if (!check.isEnabled()) continue;
            // Each check has its own try so one throwing check does not stop later ones; the error
            // is only logged in debug mode.
            try {
                check.onPacketReceive(player, data, event);
            } catch (Exception e) {
                if (plugin.getConfigManager().isDebug()) {
                    plugin.getLogger().warning("Packet check error " + check.getFullName() + ": " + e.getMessage());
                }
            }
        }

        // Injection detection runs last, after every check, and only when the manager exists.
        if (plugin.getInjectionDetectionManager() != null) {
            plugin.getInjectionDetectionManager().onPacketReceive(player, data, event);
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        User user = event.getUser();
        if (user == null || user.getUUID() == null) return;
        Player player = Bukkit.getPlayer(user.getUUID());
        if (player == null) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return;

        // Dispatch server-outbound packets to every enabled packet-based check.
        for (PacketCheck check : plugin.getCheckManager().getPacketChecks()) {
            if (!check.isEnabled()) continue;
            try {
                check.onPacketSend(player, data, event);
            } catch (Exception e) {
                if (plugin.getConfigManager().isDebug()) {
                    plugin.getLogger().warning("Packet send check error " + check.getFullName() + ": " + e.getMessage());
                }
            }
        }

        // Client protection sees the outbound packet only after every check has.
        if (plugin.getClientProtectionManager() != null) {
            plugin.getClientProtectionManager().onPacketSend(player, data, event);
        }
    }

    /**
     * Each branch returns, so a packet updates at most one kind of state.
     */
    private void handleReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            if (flying.hasRotationChanged()) {
                // Only packets whose rotation changed update yaw and pitch, so position-only
                // packets keep the stored rotation.
                data.updateRotation(flying.getLocation().getYaw(), flying.getLocation().getPitch());
            }
            // Refreshed on every movement packet, so the stored ping is only as old as the last
            // movement packet.
            data.setBukkitPing(player.getPing());
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            data.addClick();
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.PONG) {
            WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
            // Keep the full 16-bit id as sent in the ping.
            short id = (short) pong.getId();
            // Confirmed in both places because tickTransactions records each id in both PlayerData
            // and the tracker.
            data.confirmTransaction(id);
            transactionTracker.confirm(player.getUniqueId(), id);
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE) {
            handlePluginMessage(player, data, event);
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.ENTITY_ACTION) {
            WrapperPlayClientEntityAction action = new WrapperPlayClientEntityAction(event);
            // Sprint and sneak changes store the new flag and when it changed; elytra start only
            // sets gliding; every other action is ignored.
            switch (action.getAction()) {
                case START_SPRINTING:
                    data.setSprinting(true);
                    data.setLastSprintToggle(System.currentTimeMillis());
                    break;
                case STOP_SPRINTING:
                    data.setSprinting(false);
                    data.setLastSprintToggle(System.currentTimeMillis());
                    break;
                case START_SNEAKING:
                    data.setSneaking(true);
                    data.setLastSneakToggle(System.currentTimeMillis());
                    break;
                case STOP_SNEAKING:
                    data.setSneaking(false);
                    data.setLastSneakToggle(System.currentTimeMillis());
                    break;
                case START_FLYING_WITH_ELYTRA:
                    data.setGliding(true);
                    data.setLastElytraToggle(System.currentTimeMillis());
                    break;
                default:
                    break;
            }
            return;
        }
        if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
            // Any window click updates the inventory timestamp. A totem swap is stamped by
            // AutoTotemCheck after it measures the gap.
            data.setLastInventoryAction(System.currentTimeMillis());
        }
    }

    /**
     * Records the channel on the current ClientInfo, parses the brand on brand
     * channels and forwards other payloads to injection detection.
     */
    private void handlePluginMessage(Player player, PlayerData data, PacketReceiveEvent event) {
        WrapperPlayClientPluginMessage message = new WrapperPlayClientPluginMessage(event);
        String channel = message.getChannelName();
        byte[] payload = message.getData();

        // Null when there is no history manager or no current entry; the brand is still stored on
        // PlayerData either way.
        ClientInfo info = plugin.getClientHistoryManager() != null
                ? plugin.getClientHistoryManager().getCurrent(player.getUniqueId()) : null;
        // Every channel, brand channels included, is recorded before the brand branch returns.
        if (info != null) info.registerChannel(channel);

        if (isBrandChannel(channel)) {
            String brand = parseBrand(payload);
            data.setClientBrand(brand);
            // Locale.ROOT keeps lowercasing independent of the server's locale; a brand such as
            // "Floodgate" contains "floodgate" and sets the Geyser flag.
            String lower = brand.toLowerCase(Locale.ROOT);
            data.setGeyser(lower.contains("geyser") || lower.contains("floodgate"));
            if (info != null) {
                info.setClientBrand(brand);
                // A version of 0 or below counts as unknown and leaves the flag alone; e.g. 763 is
                // below 767 and sets it. Nothing here ever sets it back to false.
                if (info.getProtocolVersion() > 0 && info.getProtocolVersion() < 767) {
                    data.setLegacyClient(true);     // pre-1.21
                }
            }
            if (plugin.getInjectionDetectionManager() != null) {
                plugin.getInjectionDetectionManager().onBrandReceived(player, info, brand);
            }
            // Brand payloads go to onBrandReceived only and are never passed to onChannelPayload.
            return;
        }

        if (plugin.getInjectionDetectionManager() != null) {
            plugin.getInjectionDetectionManager().onChannelPayload(player, info, channel, payload);
        }
    }

    private boolean isBrandChannel(String channel) {
        // Accepts the namespaced channel and the older "MC|Brand" name, ignoring case.
        return "minecraft:brand".equalsIgnoreCase(channel) || "MC|Brand".equalsIgnoreCase(channel);
    }

    /** Parse the UTF-8 brand string out of a minecraft:brand payload. */
    private String parseBrand(byte[] payload) {
        // Never returns null, which keeps the toLowerCase call in handlePluginMessage from
        // failing.
        if (payload == null || payload.length == 0) return "unknown";
        int offset = 0;
        // A first byte smaller than the payload length is taken as a one-byte length prefix and
        // skipped; e.g. an 8-byte payload starting with 7 yields the 7 bytes after it.
        if ((payload[0] & 0xFF) < payload.length) offset = 1;     // VarInt length prefix
        // trim strips the surrounding whitespace and control characters from the decoded brand.
        return new String(payload, offset, payload.length - offset, StandardCharsets.UTF_8).trim();
    }

    /** Called each tick: sends a PING to every player once per configured interval. */
    public void tickTransactions() {
        // Lag compensation is on unless the config turns it off.
        if (!plugin.getConfigManager().getBoolean("lag-compensation.enabled", true)) return;
        int interval = plugin.getConfigManager().getInt("lag-compensation.transaction-interval", 1);
        tickCounter++;
        // Math.max stops an interval of 0 from dividing by zero; with interval 2, pings go out on
        // the 2nd, 4th, 6th call and so on.
        if (tickCounter % Math.max(1, interval) != 0) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            if (data == null) continue;

            // The id is recorded as pending before the send is tried, so an id whose send fails
            // stays pending in the tracker until purgeTimedOut removes it.
            short id = transactionTracker.nextId(player.getUniqueId());
            data.addTransaction(id);
            try {
                User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
                if (user != null) {
                    user.sendPacket(new WrapperPlayServerPing(id));
                }
            } catch (Exception e) {
                // A failed send skips only this player; the loop goes on with the rest.
                if (plugin.getConfigManager().isDebug()) {
                    plugin.getLogger().warning("Failed to send ping to " + player.getName());
                }
            }
        }
    }
}
