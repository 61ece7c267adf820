/*
 * Table-driven tests for CheckDecisions.flag(id, sample), where each case starts from legit() and
 * sets a few Sample fields. checks covers the ids once each and verifies three things per id: the
 * cheating sample flags, the untouched legit() sample does not, and adding exempt cancels the
 * flag. boundaries fixes values just on each side of thresholds, plus id case and an unknown id.
 */
package com.melnoria.frac.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnoria.frac.logic.CheckDecisions.Sample;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class CheckDecisionsTest {

    /**
     * Pairs an id with the change that should trip its check.
     */
    private static Arguments c(String id, Consumer<Sample> cheat) {
        return Arguments.of(id, cheat);
    }

    private static Sample sample(Consumer<Sample> setup) {
        // A fresh legit() on each call, so one case's changes never leak into another.
        Sample s = CheckDecisions.legit();
        setup.accept(s);
        return s;
    }

    /** Every id of CheckDecisions.flag with an input that breaks its rule. */
    static Stream<Arguments> checks() {
        // Each change is the set of fields one check needs. For example, aim-gcd needs both a tiny
        // gcd and 20 samples, and boundaries shows that 19 samples are not enough.
        return Stream.of(
                c("killaura-rotation", s -> s.snapAngle = 40),
                c("killaura-multitarget", s -> { s.targets = 3; s.yawDelta = 50; }),
                c("killaura-packetorder", s -> { s.postRotation = true; s.yawDelta = 10; }),
                c("reach", s -> s.reach = 3.3),
                c("hitbox", s -> s.angle = 11),
                c("autoclicker-cps", s -> s.cps = 23),
                c("autoclicker-consistency", s -> { s.consistency = 0.96; s.kurtosis = -1.5; }),
                c("autoclicker-deviation", s -> { s.stdDev = 5; s.samples = 15; }),
                c("aim-gcd", s -> { s.gcd = 1e-6; s.samples = 20; }),
                c("aim-snap", s -> { s.snapAngle = 100; s.snapMs = 40; }),
                c("criticals", s -> s.fakeCrit = true),
                c("velocity", s -> { s.velocityTaken = 0.5; s.hadKnockback = true; }),
                c("fly-survival", s -> { s.airTicks = 13; s.vertical = 0.1; }),
                c("fly-creative", s -> s.creativeFly = true),
                c("fly-glide", s -> s.airTicks = 11),
                c("speed", s -> s.horizontal = 0.5),
                c("nofall", s -> { s.fallDistance = 4; s.spoofGround = true; }),
                c("jesus", s -> { s.onLiquid = true; s.horizontal = 0.2; }),
                c("step", s -> s.stepHeight = 1.0),
                c("spider", s -> { s.climbingWall = true; s.vertical = 0.2; }),
                c("timer", s -> { s.samples = 20; s.timerBalance = 2; }),
                c("phase", s -> { s.insideBlock = true; s.horizontal = 0.2; }),
                c("elytrafly", s -> { s.elytra = true; s.horizontal = 3.5; }),
                c("noslow", s -> { s.usingItem = true; s.horizontal = 0.42; }),
                c("fastladder", s -> { s.onClimbable = true; s.vertical = 0.3; }),
                c("scaffold", s -> { s.placeDelayMs = 10; s.bridging = true; }),
                c("tower", s -> s.towerBlocksPerSec = 5),
                c("boatfly", s -> { s.boat = true; s.vertical = 0.6; s.airTicks = 6; }),
                c("inventorymove", s -> { s.inventoryOpen = true; s.horizontal = 0.2; }),
                c("autototem", s -> { s.totemSwapMs = 10; s.afterDamage = true; }),
                c("cheststealer", s -> s.chestClicksPerSec = 21),
                c("badpackets-pitch", s -> s.pitch = 91),
                c("badpackets-impossible", s -> { s.sprint = true; s.sneak = true; }),
                c("badpackets-spam", s -> s.togglesPerSec = 21),
                c("clientbrand", s -> s.blockedBrand = true),
                c("fastbreak", s -> s.breakRatio = 0.5),
                c("nuker", s -> s.breaksPerSec = 31),
                c("fastplace", s -> s.placesPerSec = 21),
                c("blockreach", s -> s.blockReach = 5),
                c("airjump", s -> { s.airTicks = 9; s.vertical = 0.4; }),
                c("longjump", s -> { s.airTicks = 5; s.horizontal = 0.85; }),
                c("highjump", s -> { s.jumping = true; s.vertical = 0.8; }),
                c("noweb", s -> { s.web = true; s.horizontal = 0.2; }),
                c("blink", s -> s.horizontal = 3),
                c("omnisprint", s -> { s.sprint = true; s.sneak = true; s.horizontal = 0.3; }),
                c("derp", s -> { s.pitchDelta = 90; s.yawDelta = 130; }),
                c("fastuse", s -> { s.useMs = 50; s.usingItem = true; }),
                c("autoarmor", s -> s.armorClicksPerSec = 13),
                c("xray", s -> { s.oresPer100 = 20; s.blocksMined = 101; }),
                c("autofish", s -> { s.fishConsistency = 0.99; s.samples = 8; }),
                c("scaffold-telly", s -> { s.bridging = true; s.airTicks = 5; s.placeDelayMs = 60; }),
                c("backtrack", s -> { s.reach = 3.2; s.historyAgeMs = 500; }),
                c("crasher", s -> s.payloadBytes = 20000));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("checks")
    void cheatingSampleFlagsLegitDoesNotAndExemptShortCircuits(String id, Consumer<Sample> cheat) {
        assertTrue(CheckDecisions.flag(id, sample(cheat)), "cheating sample");
        assertFalse(CheckDecisions.flag(id, CheckDecisions.legit()), "legit() default");
        // andThen applies the cheat first and exempt last, so exempt is tested on a sample that
        // would otherwise flag.
        assertFalse(CheckDecisions.flag(id, sample(cheat.andThen(s -> s.exempt = true))), "exempt");
    }

    /**
     * Also carries the expected result, since boundary cases go either way.
     */
    private static Arguments b(String label, String id, boolean flags, Consumer<Sample> setup) {
        return Arguments.of(label, id, flags, setup);
    }

    /** The edges the comments in CheckDecisions call out. */
    static Stream<Arguments> boundaries() {
        // reach 3.4 flags while rewound keeps its legit() value, but with rewound false it does
        // not, and 3.6 still flags. timer allows +1.0 and -1.0 but flags +1.02 and -1.01, and with
        // 19 samples it stays quiet even at 5. aim-gcd stays quiet with 19 samples, with gcd 0 or
        // with geyser set.
        return Stream.of(
                b("reach 3.4 rewound", "reach", true, s -> s.reach = 3.4),
                b("reach 3.4 not rewound", "reach", false, s -> { s.reach = 3.4; s.rewound = false; }),
                b("reach 3.6 not rewound", "reach", true, s -> { s.reach = 3.6; s.rewound = false; }),
                b("timer +1.0", "timer", false, s -> { s.samples = 20; s.timerBalance = 1.0; }),
                b("timer +1.02", "timer", true, s -> { s.samples = 20; s.timerBalance = 1.02; }),
                b("timer -1.0", "timer", false, s -> { s.samples = 20; s.timerBalance = -1.0; }),
                b("timer -1.01", "timer", true, s -> { s.samples = 20; s.timerBalance = -1.01; }),
                b("timer 19 samples", "timer", false, s -> { s.samples = 19; s.timerBalance = 5; }),
                b("aim-gcd 19 samples", "aim-gcd", false, s -> { s.gcd = 1e-6; s.samples = 19; }),
                b("aim-gcd gcd 0", "aim-gcd", false, s -> { s.gcd = 0; s.samples = 20; }),
                b("aim-gcd geyser", "aim-gcd", false, s -> { s.gcd = 1e-6; s.samples = 20; s.geyser = true; }),
                b("deviation 14 samples", "autoclicker-deviation", false, s -> { s.stdDev = 5; s.samples = 14; }),
                b("autofish 7 samples", "autofish", false, s -> { s.fishConsistency = 0.99; s.samples = 7; }),
                b("scaffold negative delay", "scaffold", false, s -> { s.placeDelayMs = -1; s.bridging = true; }),
                b("fastbreak ratio 0", "fastbreak", false, s -> s.breakRatio = 0),
                b("highjump boost II", "highjump", false, s -> { s.jumping = true; s.vertical = 0.8; s.jumpBoost = 2; }),
                b("longjump below 0.81", "longjump", false, s -> { s.airTicks = 5; s.horizontal = 0.8; }),
                b("noslow above 0.405", "noslow", true, s -> { s.usingItem = true; s.horizontal = 0.41; }),
                b("ids case-insensitive", "KillAura-Rotation", true, s -> s.snapAngle = 40),
                b("unknown id", "no-such-check", false, s -> s.reach = 9));
    }

    /**
     * Deviation needs 15 samples and autofish 8. A negative scaffold delay and a fastbreak ratio
     * of 0 do not flag, and Jump Boost II allows a 0.8 jump. Longjump at 0.8 passes while noslow
     * at 0.41 flags. Ids are matched ignoring case, and an unknown id never flags.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("boundaries")
    void boundaries(String label, String id, boolean flags, Consumer<Sample> setup) {
        // The label only names the case in the report; the id, the setup and the expected value
        // decide the outcome.
        assertEquals(flags, CheckDecisions.flag(id, sample(setup)));
    }

    @Test
    void exemptReturnsBeforeTheIdIsRead() {
        // With exempt set, even a null id gives false, so exempt is tested before anything reads
        // the id.
        assertFalse(CheckDecisions.flag(null, sample(s -> s.exempt = true)));
    }
}
