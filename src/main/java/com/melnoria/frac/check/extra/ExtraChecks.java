/*
 * Movement, packet and combat checks each build a CheckDecisions.Sample from the player's tracked
 * state, pass it to CheckDecisions.flag under a per-check key, and on a true result report through
 * flagWithBuffer, or through flag in Crasher's case. Movement checks start from base, which copies
 * shared PlayerData state and a predicted horizontal limit, while packet and combat checks start
 * from CheckDecisions.legit() and set only the fields they need. AutoArmor and XrayPattern keep
 * per-player deques in concurrent maps keyed by UUID and drop them in clearPlayer. AutoFish and
 * XrayPattern leave their inherited hooks empty and do their work in onFish and onBreak.
 */
package com.melnoria.frac.check.extra;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.check.PlayerScoped;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.logic.CheckDecisions;
import com.melnoria.frac.prediction.MotionPredictor;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Several checks in one class (each check is a nested class).
 * Each onXxx method decides through CheckDecisions.
 */
public final class ExtraChecks {

    /**
     * The outer class is never instantiated; it only groups the nested checks and the static base
     * helper.
     */
    private ExtraChecks() {}

    /**
     * Starts from CheckDecisions.legit() and copies the movement state from data, with h and v
     * being the caller's horizontal and vertical deltas. maxHorizontal is taken from
     * MotionPredictor.maxHorizontalDelta using the ground, sprint, sneak and ice state, with 0 and
     * 1.01 passed as fixed arguments. Callers set any extra fields, such as levitation or
     * teleport, on the returned sample before calling flag.
     */
    private static CheckDecisions.Sample base(PlayerData data, double h, double v) {
        CheckDecisions.Sample s = CheckDecisions.legit();
        s.horizontal = h; s.vertical = v;
        s.airTicks = data.getAirTicks();
        s.sprint = data.isSprinting(); s.sneak = data.isSneaking();
        s.usingItem = data.isUsingItem(); s.web = data.isInCobweb();
        s.bubble = data.isInBubbleColumn(); s.elytra = data.isGliding();
        s.boat = data.isInVehicle(); s.onClimbable = data.isClimbing();
        s.geyser = data.isGeyser();
        s.maxHorizontal = MotionPredictor
            .maxHorizontalDelta(data.isOnGround(), data.isSprinting(),
                data.isSneaking(), 0, data.isOnIce(), 1.01);
        s.inventoryOpen = data.isInventoryOpen();
        return s;
    }

    // ---------------- Movement ----------------

    /** AirJump: a jump in the air beyond the physical limit. */
    public static final class AirJump extends MovementCheck {
        public AirJump(FRAC frac) { super(frac, "AirJump", null, 10.0, 3); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            // Horizontal is passed as 0, so only the vertical delta and the air ticks copied by
            // base feed the "airjump" decision. Levitation is read from the live potion state
            // because base does not fill it.
            CheckDecisions.Sample s = base(data, 0, to.getY() - from.getY());
            s.levitation = player.hasPotionEffect(PotionEffectType.LEVITATION);
            if (CheckDecisions.flag("airjump", s)) flagWithBuffer(player, data,
                String.format("air=%d vy=%.3f", s.airTicks, s.vertical));
        }
    }

    /** LongJump: an abnormal horizontal jump. */
    public static final class LongJump extends MovementCheck {
        public LongJump(FRAC frac) { super(frac, "LongJump", null, 10.0, 4); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            // The distance covers X and Z only, so vertical travel is ignored. For example, 0.3 in
            // X and 0.4 in Z gives h = 0.5.
            double h = Math.sqrt(
                (to.getX() - from.getX()) * (to.getX() - from.getX()) +
                (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
            CheckDecisions.Sample s = base(data, h, to.getY() - from.getY());
            if (CheckDecisions.flag("longjump", s)) flagWithBuffer(player, data,
                String.format("h=%.3f air=%d", s.horizontal, s.airTicks));
        }
    }

    /** HighJump: a vertical jump beyond boost + baseline. */
    public static final class HighJump extends MovementCheck {
        public HighJump(FRAC frac) { super(frac, "HighJump", null, 8.0, 3); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            CheckDecisions.Sample s = base(data, 0, to.getY() - from.getY());
            // True only on the transition move, where the previous state was on ground and the
            // current one is not.
            s.jumping = data.wasOnGround() && !data.isOnGround();
            PotionEffect je = player.getPotionEffect(
                PotionEffectType.JUMP_BOOST);
            // Bukkit amplifiers are zero-based, so adding 1 gives the effect level: Jump Boost II
            // (amplifier 1) becomes 2, and no effect gives 0.
            s.jumpBoost = je == null ? 0 : je.getAmplifier() + 1;
            if (CheckDecisions.flag("highjump", s)) flagWithBuffer(player, data,
                String.format("vy=%.3f boost=%d", s.vertical, s.jumpBoost));
        }
    }

    /** NoWeb: impossibly high horizontal speed in a cobweb. */
    public static final class NoWeb extends MovementCheck {
        public NoWeb(FRAC frac) { super(frac, "NoWeb", null, 8.0, 3); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            double h = Math.sqrt(
                (to.getX() - from.getX()) * (to.getX() - from.getX()) +
                (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
            // The vertical delta is passed as 0. The cobweb state that makes this sample relevant
            // comes from base through s.web.
            CheckDecisions.Sample s = base(data, h, 0);
            if (CheckDecisions.flag("noweb", s)) flagWithBuffer(player, data,
                String.format("web speed=%.3f", s.horizontal));
        }
    }

    /** Blink: a burst of horizontal movement in a single move. */
    public static final class Blink extends MovementCheck {
        public Blink(FRAC frac) { super(frac, "Blink", null, 12.0, 2); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            double d = Math.sqrt(
                (to.getX() - from.getX()) * (to.getX() - from.getX()) +
                (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
            // Same X/Z distance as LongJump. A move counts as right after a teleport when it comes
            // under 1000 ms later: a teleport at t=5000 and a move at t=5800 gives 800 < 1000, so
            // s.teleport is true.
            CheckDecisions.Sample s = base(data, d, 0);
            // Teleported in the last second
            s.teleport = System.currentTimeMillis() - data.getLastTeleportTime() < 1000L;
            if (CheckDecisions.flag("blink", s)) flagWithBuffer(player, data,
                String.format("burst=%.2f", s.horizontal));
        }
    }

    /** OmniSprint: sprinting in states that prevent it. */
    public static final class OmniSprint extends MovementCheck {
        public OmniSprint(FRAC frac) { super(frac, "OmniSprint", null, 6.0, 4); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            double h = Math.sqrt(
                (to.getX() - from.getX()) * (to.getX() - from.getX()) +
                (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
            // The sample carries only the X/Z distance and the sprint and slowing states from
            // base. The report message is fixed and carries no numbers.
            CheckDecisions.Sample s = base(data, h, 0);
            if (CheckDecisions.flag("omnisprint", s)) flagWithBuffer(player, data,
                "sprint while slowed state");
        }
    }

    /** Scaffold TellyBridge: rising while placing under the feet. */
    public static final class ScaffoldTelly extends MovementCheck {
        public ScaffoldTelly(FRAC frac) { super(frac, "ScaffoldTelly", null, 8.0, 3); }
        @Override
        public void onMove(Player player, PlayerData data, Location from, Location to) {
            if (!enabled) return;
            // Speeds come from the values already tracked in data, not from the from/to locations
            // passed in.
            CheckDecisions.Sample s = base(data, data.getHorizontalSpeed(), data.getVerticalSpeed());
            // Any nonzero placement rate counts as bridging.
            s.bridging = data.getBlockPlacesPerSecond() > 0;
            long lp = data.getLastBlockPlace();
            // With no recorded place (0), the delay defaults to 200 ms. Otherwise it is the time
            // since the last place: a place at 10000 with now at 10150 gives 150.
            s.placeDelayMs = lp == 0 ? 200L : System.currentTimeMillis() - lp;
            if (CheckDecisions.flag("scaffold-telly", s)) flagWithBuffer(player, data,
                String.format("telly air=%d delay=%.0f", s.airTicks, s.placeDelayMs));
        }
    }

    // ---------------- Packet ----------------

    /** Derp: wildly unstable rotations. Only rotation frames are checked. */
    public static final class Derp extends PacketCheck {
        public Derp(FRAC frac) { super(frac, "Derp", "player", null, 8.0, 3); }
        @Override
        public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent e) {
            if (!enabled) return;
            // Only flying-family packets continue, and of those only frames with a rotation change
            // are judged.
            if (!WrapperPlayClientPlayerFlying.isFlying(e.getPacketType())) return;
            WrapperPlayClientPlayerFlying wf = new WrapperPlayClientPlayerFlying(e);
            if (!wf.hasRotationChanged()) return;
            CheckDecisions.Sample s = CheckDecisions.legit();
            // Deltas are read from data, not from this packet's wrapper, so they are whatever data
            // last recorded.
            s.pitchDelta = data.getPitchDelta();
            s.yawDelta = data.getYawDelta();
            s.geyser = data.isGeyser();
            if (CheckDecisions.flag("derp", s)) flagWithBuffer(player, data,
                String.format("yaw=%.1f pitch=%.1f", s.yawDelta, s.pitchDelta));
        }
    }

    /** AutoArmor: clicks on the armour slots that are too fast. */
    public static final class AutoArmor extends PacketCheck implements PlayerScoped {
        public AutoArmor(FRAC frac) { super(frac, "AutoArmor", "player", null, 8.0, 3); }

        private final Map<UUID, ArrayDeque<Long>> clicks = new ConcurrentHashMap<>();

        @Override
        public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent e) {
            if (!enabled) return;
            if (e.getPacketType() != PacketType.Play.Client.CLICK_WINDOW) return;
            WrapperPlayClientClickWindow wc = new WrapperPlayClientClickWindow(e);
            int slot = wc.getSlot();
            // slots 5-8 of the player's own inventory (window 0) = armor; in a container window
            // they are the container's slots
            if (wc.getWindowId() != 0 || slot < 5 || slot > 8) return;
            // Each player gets a deque of armour-click timestamps, created on first use.
            long now = System.currentTimeMillis();
            ArrayDeque<Long> window = clicks.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
            window.addLast(now);
            while (!window.isEmpty() && now - window.peekFirst() > 1000L) window.removeFirst();
            CheckDecisions.Sample s = CheckDecisions.legit();
            // The count is taken after pruning entries older than 1000 ms. For clicks at 0, 300,
            // 900 and 1200, the click at 1200 drops the one at 0 (1200 > 1000), leaving 3. An
            // entry exactly 1000 ms old stays because the test is strict.
            s.armorClicksPerSec = window.size();
            if (CheckDecisions.flag("autoarmor", s)) flagWithBuffer(player, data,
                "armor clicks/s=" + window.size());
        }

        /**
         * Discards the player's click history so the map keeps no deque for that UUID.
         */
        @Override
        public void clearPlayer(UUID uuid) { clicks.remove(uuid); }
    }

    /** FastUse: instant consumption. */
    public static final class FastUse extends PacketCheck {
        public FastUse(FRAC frac) { super(frac, "FastUse", "player", null, 8.0, 3); }
        @Override
        public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent e) {
            if (!enabled) return;
            // Only the start is recorded here; no decision is made on USE_ITEM.
            if (e.getPacketType() == PacketType.Play.Client.USE_ITEM) {
                // USE_ITEM only records the start. The duration is measured at the next digging
                // packet that releases the item.
                data.setLastItemUseStart(System.currentTimeMillis());
                data.setUsingItem(true);
                return;
            }
            // Other digging actions are ignored; only RELEASE_USE_ITEM ends a use.
            if (e.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING
                    && new WrapperPlayClientPlayerDigging(e).getAction() == DiggingAction.RELEASE_USE_ITEM) {
                CheckDecisions.Sample s = CheckDecisions.legit();
                long start = data.getLastItemUseStart();
                // usingItem is true only when a start time has ever been recorded.
                s.usingItem = start > 0;
                // With no recorded start, useMs defaults to 400.0. Otherwise it is the elapsed
                // time: a start at 2000 and a release at 2032 gives 32, and the report prints "use
                // 32.0ms" because useMs is a double.
                s.useMs = start == 0 ? 400.0 : System.currentTimeMillis() - start;
                // The using state clears on every release. lastItemUseStart is not reset, so a
                // later release measures from the same start.
                data.setUsingItem(false);
                if (CheckDecisions.flag("fastuse", s)) flagWithBuffer(player, data,
                    "use " + s.useMs + "ms");
            }
        }
    }

    /** Crasher: a plugin message whose payload has a suspicious size. */
    public static final class Crasher extends PacketCheck {
        public Crasher(FRAC frac) { super(frac, "Crasher", "player", null, 20.0, 1); }
        @Override
        public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent e) {
            if (!enabled) return;
            if (e.getPacketType() != PacketType.Play.Client.PLUGIN_MESSAGE) return;
            WrapperPlayClientPluginMessage wm = new WrapperPlayClientPluginMessage(e);
            // A null payload is counted as 0 bytes instead of being skipped.
            byte[] d = wm.getData();
            CheckDecisions.Sample s = CheckDecisions.legit();
            s.payloadBytes = d == null ? 0 : d.length;
            // On a positive decision the packet is cancelled so it is not processed further. It is
            // reported through flag directly, without the buffer used by the other checks.
            if (CheckDecisions.flag("crasher", s)) { e.setCancelled(true);
                flag(player, data, "payload " + s.payloadBytes + " bytes"); }
        }
    }

    // ---------------- Combat ----------------

    /** Backtrack: excessive distance with a high transaction ping, used as the
     * age of the history. */
    public static final class Backtrack extends CombatCheck {
        public Backtrack(FRAC frac) { super(frac, "Backtrack", null, 10.0, 2); }
        @Override
        public void onAttack(Player player, PlayerData data, Entity target) {
            if (!enabled) return;
            if (!(target instanceof LivingEntity)) return;
            // Measured from the attacker's eye location to the target's location.
            double dist = player.getEyeLocation().distance(target.getLocation());
            int ping = data.getTransactionPing();
            CheckDecisions.Sample s = CheckDecisions.legit();
            s.reach = dist; s.historyAgeMs = ping;
            // Below 400 ms the age is not considered
            if (ping < 400) s.historyAgeMs = 0;
            // The message shows the raw ping even when historyAgeMs was zeroed. A ping of 250
            // still prints age=250ms while the sample carries 0.
            if (CheckDecisions.flag("backtrack", s)) flagWithBuffer(player, data,
                String.format("dist=%.2f age=%dms", dist, ping));
        }
    }

    /** AutoFish: recast timing within a narrow interval (a bot). */
    public static final class AutoFish extends CombatCheck {
        public AutoFish(FRAC frac) { super(frac, "AutoFish", null, 6.0, 3); }
        /**
         * Attacks are ignored; this check is driven only through onFish.
         */
        @Override public void onAttack(Player player, PlayerData data, Entity target) { }

        /**
         * consistency and samples are supplied by the caller and passed into the sample unchanged.
         */
        public void onFish(Player player, PlayerData data, double consistency, int samples) {
            if (!enabled) return;
            CheckDecisions.Sample s = CheckDecisions.legit();
            s.fishConsistency = consistency; s.samples = samples;
            if (CheckDecisions.flag("autofish", s)) flagWithBuffer(player, data,
                String.format("fish consistency=%.3f", consistency));
        }
    }

    // ---------------- Xray (trend analysis) ----------------

    /**
     * Xray through patterns over time: a sliding window of mined blocks
     * (10 minutes by default, 800 entries at most). When the share of rare
     * ores against host blocks is too high, it counts as suspicious.
     */
    public static final class XrayPattern extends MovementCheck implements PlayerScoped {
        public XrayPattern(FRAC frac) { super(frac, "Xray", null, 8.0, 3); }

        /**
         * Movement is ignored; this check is driven only through onBreak.
         */
        @Override public void onMove(Player player, PlayerData data, Location from, Location to) { }

        /**
         * One broken block with its break time. Because the host and rare-ore sets are disjoint
         * and other blocks are filtered out, exactly one of host and rare is true for every stored
         * entry.
         */
        private static final class Mine {
            final long time; final boolean host; final boolean rare;
            Mine(long t, boolean h, boolean r) { time = t; host = h; rare = r; }
        }

        /**
         * Each player has a deque ordered by break time, oldest first, which lets pruning work
         * from the head.
         */
        private final Map<UUID, ArrayDeque<Mine>> windows = new ConcurrentHashMap<>();

        /** Decision point for each broken block. */
        public void onBreak(Player player, PlayerData data, Material type) {
            if (!enabled || type == null) return;
            // Breaks in creative or spectator mode are not counted and do not enter the window.
            if (player.getGameMode() == GameMode.CREATIVE
                    || player.getGameMode() == GameMode.SPECTATOR) return;
            boolean rare = isRareOre(type);
            boolean host = isHost(type);
            // Blocks that are neither host nor rare ore never enter the window, so they do not
            // dilute the ratio.
            if (!rare && !host) return;

            long now = System.currentTimeMillis();
            // The int setting widens to long; the default of 600000 ms is the 10-minute window.
            long windowMs = getConfigInt("window-ms", 600000);
            int minHost = getConfigInt("min-host-blocks", 120);
            double per100 = getConfigDouble("rare-per-100", 4.0);

            ArrayDeque<Mine> window = windows.computeIfAbsent(player.getUniqueId(),
                k -> new ArrayDeque<>());
            window.addLast(new Mine(now, host, rare));
            // The head is pruned while it is older than windowMs or the deque exceeds 800 entries.
            // Since one entry is added per call, the size cap removes at most one entry beyond the
            // age-based removals.
            while (!window.isEmpty() && (now - window.peekFirst().time > windowMs
                    || window.size() > 800)) window.removeFirst();

            int hosts = 0, rares = 0;
            for (Mine m : window) { if (m.host) hosts++; if (m.rare) rares++; }
            // No decision is made until enough host blocks are in the window, 120 by default. Rare
            // ores alone never trigger a check.
            if (hosts < minHost) return;
            // Rare ores per 100 host blocks. With 6 rares and 120 hosts the rate is 5.0, above the
            // default 4.0, so oresPer100 is forced to 16.0. With 4 rares the rate is 3.33 and is
            // kept as is.
            double rate = rares * 100.0 / hosts;
            CheckDecisions.Sample s = CheckDecisions.legit();
            s.blocksMined = hosts; s.oresPer100 = rate;
            // Over the configured threshold: force a high value
            if (rate > per100) s.oresPer100 = 16.0;
            // The message reports the real rate and counts, not the forced 16.0.
            if (CheckDecisions.flag("xray", s)) flagWithBuffer(player, data,
                String.format("rare ores %.2f/100 host blocks (%d/%d)", rate, rares, hosts));
        }

        /**
         * The common stone-like blocks that ore is mined through; these form the denominator of
         * the rate.
         */
        private static boolean isHost(Material m) {
            return m == Material.STONE || m == Material.DEEPSLATE
                || m == Material.TUFF || m == Material.NETHERRACK
                || m == Material.BLACKSTONE;
        }

        /**
         * Diamond, emerald and ancient debris variants; these form the numerator of the rate.
         */
        private static boolean isRareOre(Material m) {
            return m == Material.DIAMOND_ORE
                || m == Material.DEEPSLATE_DIAMOND_ORE
                || m == Material.EMERALD_ORE
                || m == Material.DEEPSLATE_EMERALD_ORE
                || m == Material.ANCIENT_DEBRIS;
        }

        /**
         * Discards the player's mining window, so the ratio starts from empty on the next break.
         */
        @Override public void clearPlayer(UUID uuid) { windows.remove(uuid); }
    }
}
