/*
 * Maps a check id and a Sample of plain values to a yes/no violation verdict, so the detection
 * rules can be run without a live server. Callers build a Sample, usually from legit() with only
 * the fields a scenario needs changed, then pass it with an id to flag(). Nothing is stored
 * between calls. Each case reads only the fields it names, so fields that the chosen id ignores
 * have no effect.
 */
package com.melnoria.frac.logic;

/**
 * Pure-logic counterpart to the check classes: given a scenario (how the move
 * looks), does the rule say it's a violation?
 * <p>
 * A scenario here is just plain numbers and booleans, so the detection rules
 * can be evaluated without live Bukkit objects (Player, Location, BlockData).
 * <p>
 * Every branch here maps to a real check class; only the world data is
 * simulated.
 */
public final class CheckDecisions {

    /** Everything the rules consider about one observation. */
    public static final class Sample {
        /** Player is exempt from every rule. */
        public boolean exempt;
        /** Geyser player: skipped by the rotation-based rules. */
        public boolean geyser;
        /** Player just teleported. */
        public boolean teleport;
        /** Player jumped. */
        public boolean jumping;
        /**
         * The remaining flags describe movement state, surroundings and player actions; they start
         * false and matter only to the cases in flag() that read them.
         */
        public boolean levitation;
        public boolean slowFall;
        public boolean elytra;
        public boolean allowFlight;
        public boolean creativeFly;
        public boolean spoofGround;
        public boolean onLiquid;
        public boolean swimming;
        public boolean boat;
        public boolean frostWalker;
        public boolean climbingWall;
        public boolean onClimbable;
        public boolean insideBlock;
        public boolean usingItem;
        public boolean inventoryOpen;
        public boolean sprint;
        public boolean sneak;
        public boolean afterDamage;
        public boolean hadKnockback;
        public boolean fakeCrit;
        public boolean bridging;
        public boolean postRotation;
        public boolean blockedBrand;
        public boolean web;
        public boolean bubble;
        /**
         * snapAngle and prevSnap are read together by killaura-rotation, which looks for a large
         * current snap right after a near-still one.
         */
        public double snapAngle;
        public double prevSnap;
        public double yawDelta;
        public double pitchDelta;
        public double pitch;
        /**
         * Counts and per-second rates all start at zero, which keeps the sample-gated rules from
         * firing, e.g. samples 0 fails the samples >= 20 gate of aim-gcd and timer.
         */
        public int targets;
        public int cps;
        public int samples;
        public int airTicks;
        public int togglesPerSec;
        public int chestClicksPerSec;
        public int breaksPerSec;
        public int placesPerSec;
        public int armorClicksPerSec;
        public int jumpBoost;
        public int bookPages;
        public int payloadBytes;

        // defaults describe a legit/neutral player
        public double consistency;
        /**
         * kurtosis 3.0 sits well above the -1.0 bound of autoclicker-consistency, and stdDev 40.0
         * sits above the 10.0 bound of autoclicker-deviation.
         */
        public double kurtosis = 3.0;
        public double stdDev = 40.0;
        /**
         * gcd 0.15 is far above the 1e-5 bound of aim-gcd, and reach 2.8 is under both reach
         * limits and the 3.1 bound of backtrack.
         */
        public double gcd = 0.15;
        public double reach = 2.8;
        /**
         * rewound true selects the stricter 3.2 reach limit instead of 3.55.
         */
        public boolean rewound = true;
        public double angle;
        public double velocityTaken = 1.0;
        public double vertical;
        public double horizontal;
        /**
         * maxHorizontal is the base that speed, noslow and longjump scale, giving limits of 0.45,
         * 0.405 and 0.81 with this default.
         */
        public double maxHorizontal = 0.45;
        public double fallDistance;
        public double stepHeight;
        public double timerBalance;
        /**
         * Millisecond timings default to 200 or 400, clear of the 50 and 80 ms windows in
         * aim-snap, scaffold, autototem, fastuse and scaffold-telly.
         */
        public int snapMs = 200;
        public double placeDelayMs = 200;
        public double towerBlocksPerSec;
        public double totemSwapMs = 200;
        /**
         * breakRatio 1.0 is outside the open band (0, 0.9) of fastbreak, and blockReach 3.0 is
         * under the 4.6 limit.
         */
        public double breakRatio = 1.0;
        public double blockReach = 3.0;
        public double useMs = 400;
        public double oresPer100;
        public int blocksMined;
        public double fishConsistency;
        public double historyAgeMs;
    }

    /** A sample that looks playing by the rules. */
    public static Sample legit() {
        // Every case in flag() returns false for this sample: all booleans are false, all counts
        // are zero, and the set defaults lie on the legit side of each bound.
        return new Sample();
    }

    /** @param checkId e.g. "killaura-rotation" */
    public static boolean flag(String checkId, Sample s) {
        // Exempt is checked before the id is looked at, so an exempt sample is never flagged under
        // any id.
        if (s.exempt) return false;
        // Ids match case-insensitively, and an unknown id falls through to default and returns
        // false. A null id throws from toLowerCase.
        return switch (checkId.toLowerCase()) {
            // Example: snapAngle 35 with prevSnap 2 flags; prevSnap 6, or the same values with
            // geyser set, does not.
            case "killaura-rotation" -> s.snapAngle > 30.0 && s.prevSnap < 5.0 && !s.geyser;
            case "killaura-multitarget" -> s.targets >= 3 && s.yawDelta > 45.0;
            case "killaura-packetorder" -> s.postRotation && s.yawDelta > 5.0;
            // A reach of 3.4 flags when rewound is true (limit 3.2) but not when it is false
            // (limit 3.55).
            case "reach" -> s.reach > (s.rewound ? 3.2 : 3.55);
            case "hitbox" -> s.angle > 10.0;
            case "autoclicker-cps" -> s.cps > 22;
            case "autoclicker-consistency" -> s.consistency > 0.95 && s.kurtosis < -1.0;
            case "autoclicker-deviation" -> s.stdDev < 10.0 && s.samples >= 15;
            // The gcd > 0.0 gate keeps a zero value from flagging; 5e-6 with 20 samples and no
            // geyser does flag.
            case "aim-gcd" -> s.gcd > 0.0 && s.gcd < 1e-5 && s.samples >= 20 && !s.geyser;
            case "aim-snap" -> s.snapAngle > 90.0 && s.snapMs < 50;
            case "criticals" -> s.fakeCrit;
            case "velocity" -> s.velocityTaken < 0.95 && s.hadKnockback;
            case "fly-survival" -> s.airTicks > 12 && s.vertical > 0.05 && !s.jumping && !s.levitation;
            case "fly-creative" -> s.creativeFly && !s.allowFlight;
            case "fly-glide" -> s.airTicks > 10 && s.vertical > -0.01 && s.vertical < 0.02 && !s.slowFall && !s.elytra;
            case "speed" -> s.horizontal > s.maxHorizontal;
            case "nofall" -> s.fallDistance > 3.0 && s.spoofGround;
            case "jesus" -> s.onLiquid && s.horizontal > 0.1 && !s.swimming && !s.boat && !s.frostWalker;
            case "step" -> s.stepHeight > 0.7;
            case "spider" -> s.climbingWall && !s.onClimbable && s.vertical > 0.1;
            // Balance flags outside the uneven band -1.0 to 1.01, and only once 20 samples exist:
            // 1.02 with 20 samples flags, while 1.02 with 19 does not.
            case "timer" -> s.samples >= 20 && (s.timerBalance > 1.01 || s.timerBalance < -1.0);
            case "phase" -> s.insideBlock && s.horizontal > 0.1;
            case "elytrafly" -> s.elytra && s.horizontal > 3.0;
            // Using an item lowers the allowed speed to 90% of maxHorizontal: 0.42 flags against
            // the default 0.45, whose limit here is 0.405.
            case "noslow" -> s.usingItem && s.horizontal > s.maxHorizontal * 0.9;
            case "fastladder" -> s.onClimbable && s.vertical > 0.2;
            // The >= 0 gate means a negative delay never flags. The same gate appears in
            // autototem, fastuse and scaffold-telly.
            case "scaffold" -> s.placeDelayMs >= 0 && s.placeDelayMs < 50 && s.bridging;
            case "tower" -> s.towerBlocksPerSec > 4.0;
            case "boatfly" -> s.boat && s.vertical > 0.5 && s.airTicks > 5;
            case "inventorymove" -> s.inventoryOpen && s.horizontal > 0.15;
            case "autototem" -> s.totemSwapMs >= 0 && s.totemSwapMs < 50 && s.afterDamage;
            case "cheststealer" -> s.chestClicksPerSec > 20;
            case "badpackets-pitch" -> s.pitch > 90.0 || s.pitch < -90.0;
            case "badpackets-impossible" -> s.sprint && s.sneak;
            case "badpackets-spam" -> s.togglesPerSec > 20;
            case "clientbrand" -> s.blockedBrand;
            case "fastbreak" -> s.breakRatio < 0.9 && s.breakRatio > 0.0;
            case "nuker" -> s.breaksPerSec > 30;
            case "fastplace" -> s.placesPerSec > 20;
            case "blockreach" -> s.blockReach > 4.6;
            case "airjump" -> s.airTicks > 8 && s.vertical > 0.35 && !s.levitation && !s.bubble;
            // Only air ticks 3 to 19 count. With maxHorizontal 0.45 the limit is 0.81, so 0.9
            // flags at 10 air ticks but not at 20.
            case "longjump" -> s.airTicks > 2 && s.airTicks < 20 && s.horizontal > s.maxHorizontal * 1.8;
            case "highjump" -> s.jumping && s.vertical > 0.7 && s.jumpBoost <= 1;
            case "noweb" -> s.web && s.horizontal > 0.12;
            case "blink" -> s.horizontal > 2.5 && !s.teleport;
            case "omnisprint" -> s.sprint && (s.sneak || s.usingItem) && s.horizontal > 0.22;
            case "derp" -> s.pitchDelta > 80.0 && s.yawDelta > 120.0;
            case "fastuse" -> s.useMs >= 0 && s.useMs < 80 && s.usingItem;
            case "autoarmor" -> s.armorClicksPerSec > 12;
            case "xray" -> s.oresPer100 > 15.0 && s.blocksMined > 100;
            case "autofish" -> s.fishConsistency > 0.98 && s.samples >= 8;
            case "scaffold-telly" -> s.bridging && s.airTicks > 4 && s.placeDelayMs >= 0 && s.placeDelayMs < 80;
            case "backtrack" -> s.reach > 3.1 && s.historyAgeMs > 400;
            // Either bound alone flags: 16385 payload bytes, or 51 book pages.
            case "crasher" -> s.payloadBytes > 16384 || s.bookPages > 50;
            default -> false;
        };
    }
}
