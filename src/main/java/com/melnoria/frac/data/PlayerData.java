/*
 * Holds the rolling per-player measurements that the listener feeds and the checks read: rotation
 * deltas, click gaps and rates, transaction round trips, per-move speed and fall distance,
 * knockback uptake, block and fishing rates, plus many event times and environment flags.
 * Fixed-size histories go through addLimited, which trims the oldest entries. The one-second rate
 * queues are pruned by countLastSecond. updateMovement and updateRotation shift the current values
 * into their last-* fields, so each must be called once per new sample before the checks read it.
 * A few methods are synchronized and the buffer map is concurrent; the other fields are plain.
 */
package com.melnoria.frac.data;

import com.melnoria.frac.util.MathUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Per-player state read by the checks. One instance is created on join and dropped on quit.
 * Times are System.currentTimeMillis values, 0 meaning never.
 */
public class PlayerData {

    /**
     * Caps for the rotation histories; each keeps its 40 newest samples.
     */
    private static final int ROTATION_HISTORY = 40;
    private static final int CLICK_HISTORY = 40;
    /**
     * The ping deviation is taken over at most this many confirmed round trips.
     */
    private static final int PING_SAMPLES = 20;
    private static final int FISH_HISTORY = 20;

    /**
     * Set when the instance is built, so it marks when this player's data was created.
     */
    private final long joinTime = System.currentTimeMillis();

    /** Named doubles used as check buffers, counters and stored times; 0 when unset. */
    private final Map<String, Double> buffers = new ConcurrentHashMap<>();

    // Rotation
    private boolean rotationInitialized;
    /**
     * The last accepted yaw and pitch, which the next updateRotation compares against.
     */
    private float yaw;
    private float pitch;
    /**
     * Change from the previous rotation; pitchDelta is always non-negative because it is taken
     * with Math.abs.
     */
    private float yawDelta;
    private float pitchDelta;
    /**
     * The deltas from the update before, kept so checks can compare consecutive changes.
     */
    private float lastYawDelta;
    private float lastPitchDelta;
    private final Deque<Float> yawHistory = new ArrayDeque<>();
    private final Deque<Float> pitchHistory = new ArrayDeque<>();
    /**
     * Combined size of each rotation change; a yaw delta of 3 and a pitch delta of 4 store 5.
     */
    private final Deque<Double> rotationDeltas = new ArrayDeque<>();

    // Clicks and attacks
    private final Deque<Long> clickTimes = new ArrayDeque<>();
    /**
     * Milliseconds between consecutive clicks; the first click after creation adds no gap.
     */
    private final Deque<Double> clickIntervals = new ArrayDeque<>();
    private long lastClickTime;
    private UUID lastTarget;
    private long lastAttackTime;
    /**
     * Time of the latest attack on each target; attacking the same UUID again overwrites its time.
     */
    private final Map<UUID, Long> recentTargets = new HashMap<>();

    // Transactions and ping
    private final Map<Short, Long> pendingTransactions = new HashMap<>();
    /**
     * Id of the transaction sent most recently; the listener tags recorded positions with it.
     */
    private short lastTransactionId;
    /**
     * Round-trip milliseconds of the most recently confirmed transaction.
     */
    private int transactionPing;
    private final Deque<Double> pingSamples = new ArrayDeque<>();
    /**
     * Standard deviation of pingSamples, recomputed on each confirmation.
     */
    private double pingVariance;
    private int bukkitPing;

    // Movement
    private boolean onGround;
    private boolean wasOnGround;
    private double horizontalSpeed;
    private double lastHorizontalSpeed;
    private double verticalSpeed;
    /**
     * Counts of consecutive moves in the air or on ground; each move increments one and zeroes the
     * other.
     */
    private int airTicks;
    private int groundTicks;
    /**
     * Total descent accumulated since the last reset in updateMovement.
     */
    private double fallDistance;
    private Location currentLocation;
    private long lastMovementTime;

    // Environment and state flags
    private boolean onIce;
    private boolean onSlime;
    private boolean onSoulSand;
    private boolean inCobweb;
    private boolean onHoney;
    private boolean onPowderSnow;
    private boolean onScaffold;
    private boolean inBubbleColumn;
    private boolean dolphinGrace;
    private boolean inWater;
    private boolean inLava;
    private boolean climbing;
    private boolean swimming;
    private boolean gliding;
    private boolean inVehicle;
    private boolean flying;
    private boolean sprinting;
    private boolean sneaking;
    private boolean riptiding;
    private boolean blocking;
    private boolean usingItem;
    private boolean inventoryOpen;

    // Event times
    private long lastTeleportTime;
    private long lastRespawnTime;
    private long lastWorldChangeTime;
    private long lastVelocityTime;
    private long lastDamageTime;
    private long lastExplosionTime;
    private long lastSprintToggle;
    private long lastSneakToggle;
    private long lastElytraToggle;
    private long lastTotemSwap;
    private long lastInventoryAction;
    private long lastItemUseStart;

    // Velocity
    private Vector pendingVelocity;
    /**
     * When the pending velocity was set; velocityTaken turns true once a move reaches about 90% of
     * it.
     */
    private long pendingVelocityTime;
    private boolean velocityTaken;

    // Blocks
    private long lastBlockPlace;
    private final Deque<Long> placeTimes = new ArrayDeque<>();
    private final Deque<Long> breakTimes = new ArrayDeque<>();
    private long lastBreakStart;
    private int breakingBlockTicks;
    private Location lastInteractedBlock;

    // Timer
    private int timerTicks;
    /**
     * Tick and move counters read and reset by the timer logic.
     */
    private int moveSamples;
    private double timerBalance;
    private long lastTimerCheck;

    // Fishing
    private final Deque<Long> fishCasts = new ArrayDeque<>();

    // Client
    private String clientBrand = "unknown";
    /**
     * Brand stays "unknown" until setClientBrand is called.
     */
    private boolean geyser;
    private boolean legacyClient;

    // ===== Buffers =====

    public double getBuffer(String key) {
        // An unset key reads as 0 without adding an entry to the map.
        return buffers.getOrDefault(key, 0.0);
    }

    public void setBuffer(String key, double value) {
        buffers.put(key, value);
    }

    public double incrementBuffer(String key, double amount) {
        // Starts a new key at amount and otherwise adds to it, returning the new total; 2.5
        // followed by 1.0 returns 3.5.
        return buffers.merge(key, amount, Double::sum);
    }

    public void decrementBuffer(String key, double amount) {
        // Clamped at zero: a buffer of 1.0 decremented by 3.0 stores 0.0, not -2.0.
        buffers.put(key, Math.max(0.0, getBuffer(key) - amount));
    }

    // ===== Rotation =====

    public void updateRotation(float newYaw, float newPitch) {
        // The first rotation only seeds yaw and pitch, so no delta is measured against the zero
        // defaults.
        if (rotationInitialized) {
            // The current deltas move into the last-* slots before they are overwritten.
            lastYawDelta = yawDelta;
            lastPitchDelta = pitchDelta;
            yawDelta = MathUtil.angleDifference(newYaw, yaw);
            pitchDelta = Math.abs(newPitch - pitch);
            addLimited(rotationDeltas, Math.sqrt(yawDelta * yawDelta + pitchDelta * pitchDelta), ROTATION_HISTORY);
        }
        rotationInitialized = true;
        yaw = newYaw;
        pitch = newPitch;
        // Both histories record every rotation, including the first, so they can hold one more
        // entry than rotationDeltas until the caps are reached.
        addLimited(yawHistory, newYaw, ROTATION_HISTORY);
        addLimited(pitchHistory, newPitch, ROTATION_HISTORY);
    }

    /**
     * Appends at the tail and drops from the head until size is at most max, so the deque holds
     * the newest max values, oldest first.
     */
    private static <T> void addLimited(Deque<T> deque, T value, int max) {
        deque.addLast(value);
        while (deque.size() > max) deque.removeFirst();
    }

    /** Drops entries older than one second and returns how many remain. */
    private static int countLastSecond(Deque<Long> times) {
        // Only entries strictly older than the cutoff are removed, so a click exactly 1000 ms old
        // still counts. Pruning stops at the first recent head entry, which relies on times being
        // appended in non-decreasing order.
        long cutoff = System.currentTimeMillis() - 1000;
        while (!times.isEmpty() && times.peekFirst() < cutoff) times.removeFirst();
        return times.size();
    }

    public float getYawDelta() { return yawDelta; }
    public float getPitchDelta() { return pitchDelta; }
    public float getLastYawDelta() { return lastYawDelta; }
    public float getLastPitchDelta() { return lastPitchDelta; }
    /**
     * Returns the pitch stored by the latest updateRotation call.
     */
    public float getLastPitch() { return pitch; }
    /**
     * These return the live deques, so callers see later updates.
     */
    public Deque<Float> getYawHistory() { return yawHistory; }
    public Deque<Float> getPitchHistory() { return pitchHistory; }
    public Deque<Double> getRotationDeltas() { return rotationDeltas; }

    // ===== Clicks and attacks =====

    public synchronized void addClick() {
        long now = System.currentTimeMillis();
        if (lastClickTime > 0) {
            // The gap is measured before lastClickTime moves to now.
            addLimited(clickIntervals, (double) (now - lastClickTime), CLICK_HISTORY);
        }
        lastClickTime = now;
        clickTimes.addLast(now);
        // Pruned here as well as in getCps, so clickTimes stays within roughly one second of
        // clicks.
        countLastSecond(clickTimes);
    }

    public synchronized int getCps() { return countLastSecond(clickTimes); }
    public Deque<Double> getClickIntervals() { return clickIntervals; }

    public void addAttack(UUID target) {
        lastTarget = target;
        lastAttackTime = System.currentTimeMillis();
        recentTargets.put(target, lastAttackTime);
    }

    public UUID getLastTarget() { return lastTarget; }
    public long getLastAttackTime() { return lastAttackTime; }
    public Map<UUID, Long> getRecentTargets() { return recentTargets; }

    // ===== Transactions =====

    public synchronized void addTransaction(short id) {
        pendingTransactions.put(id, System.currentTimeMillis());
        lastTransactionId = id;
    }

    public synchronized void confirmTransaction(short id) {
        // An unknown id, or one that was already confirmed, is ignored because remove returns null
        // for it.
        Long sent = pendingTransactions.remove(id);
        if (sent == null) return;
        // A transaction sent at t and confirmed 85 ms later gives a ping of 85.
        transactionPing = (int) (System.currentTimeMillis() - sent);
        addLimited(pingSamples, (double) transactionPing, PING_SAMPLES);
        // Recomputed over all held samples, at most 20.
        pingVariance = MathUtil.standardDeviation(pingSamples);
    }

    public short getLastTransactionId() { return lastTransactionId; }
    public int getTransactionPing() { return transactionPing; }
    public double getPingVariance() { return pingVariance; }
    public void setBukkitPing(int bukkitPing) { this.bukkitPing = bukkitPing; }

    // ===== Movement =====

    /** Called once per move, before the checks run. */
    public void updateMovement(Location from, Location to, boolean onGround) {
        // Captured before onGround is overwritten, so it holds the previous move's ground state.
        wasOnGround = this.onGround;
        this.onGround = onGround;
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        lastHorizontalSpeed = horizontalSpeed;
        // Horizontal distance of this move; dx 0.3 and dz 0.4 give 0.5.
        horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        verticalSpeed = to.getY() - from.getY();
        if (onGround) {
            groundTicks++;
            airTicks = 0;
        } else {
            airTicks++;
            groundTicks = 0;
        }
        // The landing move still sees the fall. The move after a grounded move drops it, whatever
        // it does, unless it claims ground while still descending; so does a grounded move that
        // does not descend.
        if (wasOnGround && !(onGround && verticalSpeed < 0)) {
            fallDistance = 0;
        }
        // Descent is added as a positive amount; airborne moves of -0.5 and then -0.75 leave 1.25.
        if (verticalSpeed < 0) {
            fallDistance -= verticalSpeed;
        } else if (onGround) {
            fallDistance = 0;
        }
        // Checked only while a velocity is pending and unmatched. Once velocityTaken is true, it
        // stays true until setPendingVelocity sets it false again.
        if (pendingVelocity != null && !velocityTaken) {
            double expectedH = Math.sqrt(pendingVelocity.getX() * pendingVelocity.getX()
                    + pendingVelocity.getZ() * pendingVelocity.getZ());
            double expectedV = Math.abs(pendingVelocity.getY());
            // Each axis passes if its expected part is at most 0.05 or the move reaches 90% of it;
            // an expected horizontal speed of 0.4 needs at least 0.36.
            velocityTaken = (expectedH <= 0.05 || horizontalSpeed >= expectedH * 0.9)
                    && (expectedV <= 0.05 || Math.abs(verticalSpeed) >= expectedV * 0.9);
        }
        // Cloned so that later changes to the event's Location do not alter the stored copy.
        currentLocation = to.clone();
        lastMovementTime = System.currentTimeMillis();
    }

    public boolean isOnGround() { return onGround; }
    public boolean wasOnGround() { return wasOnGround; }
    public double getHorizontalSpeed() { return horizontalSpeed; }
    public double getLastHorizontalSpeed() { return lastHorizontalSpeed; }
    public double getVerticalSpeed() { return verticalSpeed; }
    public int getAirTicks() { return airTicks; }
    public int getGroundTicks() { return groundTicks; }
    public double getFallDistance() { return fallDistance; }
    public Location getCurrentLocation() { return currentLocation; }
    public long getLastMovementTime() { return lastMovementTime; }

    // ===== Velocity =====

    public void setPendingVelocity(Vector velocity) {
        pendingVelocity = velocity;
        pendingVelocityTime = System.currentTimeMillis();
        // A new velocity restarts the match against the following moves.
        velocityTaken = false;
    }

    public Vector getPendingVelocity() { return pendingVelocity; }
    public long getPendingVelocityTime() { return pendingVelocityTime; }
    public boolean isVelocityTaken() { return velocityTaken; }

    // ===== Blocks =====

    public synchronized void addBlockPlace() {
        lastBlockPlace = System.currentTimeMillis();
        // Place and break times are pruned only when their per-second rate is read.
        placeTimes.addLast(lastBlockPlace);
    }

    public synchronized int getBlockPlacesPerSecond() { return countLastSecond(placeTimes); }

    public synchronized void addBlockBreak() {
        breakTimes.addLast(System.currentTimeMillis());
    }

    public synchronized int getBlockBreaksPerSecond() { return countLastSecond(breakTimes); }

    public long getLastBlockPlace() { return lastBlockPlace; }
    public long getLastBreakStart() { return lastBreakStart; }
    public void setLastBreakStart(long time) { this.lastBreakStart = time; }
    public void setBreakingBlockTicks(int ticks) { this.breakingBlockTicks = ticks; }
    public Location getLastInteractedBlock() { return lastInteractedBlock; }
    public void setLastInteractedBlock(Location location) { this.lastInteractedBlock = location; }

    // ===== Timer =====

    public void incrementTimerTicks() { timerTicks++; }
    public void resetTimerTicks() { timerTicks = 0; }
    public int getTimerTicks() { return timerTicks; }
    public void incrementMoveSamples() { moveSamples++; }
    public int getMoveSamples() { return moveSamples; }
    public double getTimerBalance() { return timerBalance; }
    public long getLastTimerCheck() { return lastTimerCheck; }

    /**
     * Stores a balance computed by the caller and stamps when it was stored.
     */
    public void updateTimerBalance(double balance) {
        timerBalance = balance;
        lastTimerCheck = System.currentTimeMillis();
    }

    // ===== Fishing =====

    public void addFishCast() {
        // Keeps the 20 newest cast times.
        addLimited(fishCasts, System.currentTimeMillis(), FISH_HISTORY);
    }

    /** The newest cast times, oldest first. */
    public Deque<Long> getFishCasts() { return fishCasts; }

    // ===== Event times =====

    public long getJoinTime() { return joinTime; }
    public long getLastTeleportTime() { return lastTeleportTime; }
    public void setLastTeleportTime(long time) { this.lastTeleportTime = time; }
    public long getLastRespawnTime() { return lastRespawnTime; }
    public void setLastRespawnTime(long time) { this.lastRespawnTime = time; }
    public long getLastWorldChangeTime() { return lastWorldChangeTime; }
    public void setLastWorldChangeTime(long time) { this.lastWorldChangeTime = time; }
    public long getLastVelocityTime() { return lastVelocityTime; }
    public void setLastVelocityTime(long time) { this.lastVelocityTime = time; }
    public long getLastDamageTime() { return lastDamageTime; }
    public void setLastDamageTime(long time) { this.lastDamageTime = time; }
    public long getLastExplosionTime() { return lastExplosionTime; }
    public void setLastExplosionTime(long time) { this.lastExplosionTime = time; }
    public void setLastSprintToggle(long time) { this.lastSprintToggle = time; }
    public void setLastSneakToggle(long time) { this.lastSneakToggle = time; }
    public long getLastElytraToggle() { return lastElytraToggle; }
    public void setLastElytraToggle(long time) { this.lastElytraToggle = time; }
    public long getLastTotemSwap() { return lastTotemSwap; }
    public void setLastTotemSwap(long time) { this.lastTotemSwap = time; }
    public void setLastInventoryAction(long time) { this.lastInventoryAction = time; }
    public long getLastItemUseStart() { return lastItemUseStart; }
    public void setLastItemUseStart(long time) { this.lastItemUseStart = time; }

    // ===== State flags =====

    public boolean isOnIce() { return onIce; }
    public void setOnIce(boolean onIce) { this.onIce = onIce; }
    public boolean isOnSlime() { return onSlime; }
    public void setOnSlime(boolean onSlime) { this.onSlime = onSlime; }
    public boolean isOnSoulSand() { return onSoulSand; }
    public void setOnSoulSand(boolean onSoulSand) { this.onSoulSand = onSoulSand; }
    public boolean isInCobweb() { return inCobweb; }
    public void setInCobweb(boolean inCobweb) { this.inCobweb = inCobweb; }
    public boolean isOnHoney() { return onHoney; }
    public void setOnHoney(boolean onHoney) { this.onHoney = onHoney; }
    public boolean isOnPowderSnow() { return onPowderSnow; }
    public void setOnPowderSnow(boolean onPowderSnow) { this.onPowderSnow = onPowderSnow; }
    public boolean isOnScaffold() { return onScaffold; }
    public void setOnScaffold(boolean onScaffold) { this.onScaffold = onScaffold; }
    public boolean isInBubbleColumn() { return inBubbleColumn; }
    public void setInBubbleColumn(boolean inBubbleColumn) { this.inBubbleColumn = inBubbleColumn; }
    public void setDolphinGrace(boolean dolphinGrace) { this.dolphinGrace = dolphinGrace; }
    public boolean isInWater() { return inWater; }
    public void setInWater(boolean inWater) { this.inWater = inWater; }
    public boolean isInLava() { return inLava; }
    public void setInLava(boolean inLava) { this.inLava = inLava; }
    public boolean isClimbing() { return climbing; }
    public void setClimbing(boolean climbing) { this.climbing = climbing; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isInVehicle() { return inVehicle; }
    public void setInVehicle(boolean inVehicle) { this.inVehicle = inVehicle; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isRiptiding() { return riptiding; }
    public void setRiptiding(boolean riptiding) { this.riptiding = riptiding; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public boolean isUsingItem() { return usingItem; }
    public void setUsingItem(boolean usingItem) { this.usingItem = usingItem; }
    public boolean isInventoryOpen() { return inventoryOpen; }
    public void setInventoryOpen(boolean inventoryOpen) { this.inventoryOpen = inventoryOpen; }

    // ===== Client =====

    public String getClientBrand() { return clientBrand; }
    public void setClientBrand(String clientBrand) { this.clientBrand = clientBrand; }
    public boolean isGeyser() { return geyser; }
    public void setGeyser(boolean geyser) { this.geyser = geyser; }
    public boolean isLegacyClient() { return legacyClient; }
    public void setLegacyClient(boolean legacyClient) { this.legacyClient = legacyClient; }
}
