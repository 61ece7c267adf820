/*
 * Tests each check against paired scripts of server command lines: a cheating script that must
 * make Steve alert Admin and a fair script doing the same thing gently that must not. Every script
 * goes through play. play adds the Admin and Steve joins, writes a config without join exemption
 * into a data folder and returns the printed transcript. The static providers checks, fairPlay and
 * rules build the scripts from small list builders. moves, times, lines and slowly, together with
 * world helpers such as water, wall and zombie, expand into plain move, block, packet, spawn and
 * wait lines. The cheating and fair runs use separate subfolders, so one run's violation levels
 * and files never reach the other.
 */
package com.melnoria.frac.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnoria.frac.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each check flags on its cheating input (JOBS.md) and stays quiet for a fair player doing the
 * same thing slowly. Steve stands on the stone floor at 0.5 64 0.5 looking along +Z; Admin is the
 * staff player who receives the alerts.
 */
class CheckJobsTest {

    /**
     * Each invocation of a parameterized case gets its own empty folder.
     */
    @TempDir
    Path folder;

    @ParameterizedTest(name = "{0}")
    @MethodSource("checks")
    void flagsCheatingAndNotFairPlay(String check, List<String> cheat, List<String> fair) {
        // Ending the match at " (VL" ties it to this exact check label, so "KillAura (rotation)"
        // does not match an alert from another KillAura rule.
        String alert = "[to Admin] [FRAC] Steve failed " + check + " (VL";
        // The cheat and fair runs get different subfolders, so the fair run starts without the
        // violation level or logs the cheating run built up.
        String cheated = play(folder.resolve("cheat"), cheat);
        assertTrue(cheated.contains(alert), cheated);
        String played = play(folder.resolve("fair"), fair);
        assertFalse(played.contains(alert), played);
    }

    /** Fair play that a check once took for cheating; the check stays quiet. */
    @ParameterizedTest(name = "{0}: {2}")
    @MethodSource("fairPlay")
    void staysQuietOnFairPlay(String check, List<String> lines, String what) {
        // The what argument only names the case in the report.
        String out = play(folder, lines);
        assertFalse(out.contains("[to Admin] [FRAC] Steve failed " + check + " (VL"), out);
    }

    static Stream<Arguments> fairPlay() {
        // Some worked cases: clicks(16, 1, i -> 5 + i % 4) clicks slots 5, 6, 7, 8, 5 and so on in
        // window 1, and slowly puts 60 ms after each click. The boat case fills x 0 to 3 with
        // water at y 61 to 63 and moves the boat 0.2 in x per move, alternating between y 64.03
        // and 64. The ladder case gives the y values of an ordinary jump, 64.42, 64.7532 and
        // onward, so a jump that touches the ladder must not count as fast climbing.
        return Stream.of(
            Arguments.of("AutoArmor", slowly(clicks(16, 1, i -> 5 + i % 4), 60), "sorting a chest"),
            Arguments.of("AutoTotem", slowly(clicks(4, 1, i -> 45), 30), "shift-dragging over a double chest's last row"),
            Arguments.of("BoatFly", lines(times(4, x -> List.of("block " + x + " 61 0 WATER", "block " + x + " 62 0 WATER",
                    "block " + x + " 63 0 WATER")), boat(), times(4, i -> List.of("move Steve " + (0.7 + 0.4 * i) + " 64.03 0.5",
                    "move Steve " + (0.9 + 0.4 * i) + " 64 0.5"))), "a boat bobbing on deep water"),
            Arguments.of("NoFall", times(2, i -> List.of("move Steve 0.5 68 0.5", "move Steve 0.5 64 0.5 ground",
                    "damage Steve FALL", "wait 1100")), "landings that take fall damage"),
            Arguments.of("Tower", lines(List.of("move Steve 0.5 64 0.6 ground"), times(3, i -> lines(slowly(List.of(
                    "move Steve 0.5 " + (64.42 + i) + " 0.5", "move Steve 0.5 " + (64.75 + i) + " 0.5",
                    "packet Steve PLAYER_BLOCK_PLACEMENT 0 " + (64 + i) + " 0", "move Steve 0.5 " + (65.25 + i) + " 0.5",
                    "move Steve 0.5 " + (65.12 + i) + " 0.5")), List.of("move Steve 0.5 " + (65 + i) + " 0.6 ground", "wait 100")))),
                "pillaring up a move a tick"),
            Arguments.of("BlockReach", times(2, i -> List.of("packet Steve PLAYER_DIGGING RELEASE_USE_ITEM 0 0 0")),
                "releasing a drawn bow"),
            Arguments.of("NoSlow", lines(List.of("effect Steve SPEED 1", "set Steve hand BOW", "packet Steve USE_ITEM"),
                    moves(6, 0.09, 0, 0, "ground")), "walking with Speed II and a drawn bow"),
            Arguments.of("FastUse", times(3, i -> List.of("packet Steve USE_ITEM", "packet Steve PLAYER_DIGGING START_DIGGING 0 63 1")),
                "mining right after using an item"),
            Arguments.of("FastLadder", lines(ladder(), List.of("move Steve 0.5 64 0.6 ground"), times(6, i -> List.of(
                    "move Steve 0.5 " + new double[] {64.42, 64.7532, 65.0013, 65.1661, 65.2837, 65.4013}[i] + " 0.6"))),
                "jumping into a ladder"),
            Arguments.of("Phase", List.of("block 0 63 1 STONE_SLAB", "block 0 63 2 STONE_SLAB",
                    "move Steve 0.5 63.5 1.3 ground", "move Steve 0.5 63.5 1.8 ground"), "walking on slabs"),
            Arguments.of("Phase", lines(wall(), moves(3, 0, 0, 0.2, 0.7, 64, 0.5, "ground")), "walking along a wall on the +x side"),
            Arguments.of("ChestStealer", slowly(clicks(3, 1, i -> -999), 100), "clicking outside a chest window"),
            Arguments.of("InventoryMove", lines(List.of("move Steve 0.5 66 0.5", "inventory Steve open"),
                    moves(6, 0, -0.3, 0, 0.5, 66, 0.5, "")), "falling with a chest open"),
            Arguments.of("InventoryMove", List.of("inventory Steve open", "velocity Steve 0.4 0.36 0",
                    "move Steve 0.9 64.36 0.5", "move Steve 1.26 64.6 0.5", "move Steve 1.6 64.6 0.5"),
                "knocked back with a chest open"),
            Arguments.of("Criticals", lines(zombie("Z", 0.5, 2), times(3, i -> List.of("move Steve 0.5 64 0.6 ground",
                    "move Steve 0.5 64.42 0.6", "attack Steve Z"))), "hitting while rising in a jump"),
            Arguments.of("Jesus", lines(water(1), moves(6, 0.1, 0, 0, "ground")), "walking on the bed of shallow water"));
    }

    /** Rules that the cheating inputs above do not reach, each with the start of its flag. */
    @ParameterizedTest(name = "{1}")
    @MethodSource("rules")
    void ruleFlags(List<String> lines, String flag) {
        // The expected text includes the VL and the detail numbers, so a change to how these rules
        // score or format their flag breaks the case.
        String out = play(folder, lines);
        assertTrue(out.contains("[to Admin] [FRAC] Steve failed " + flag), out);
    }

    static Stream<Arguments> rules() {
        // The ElytraFly case traces as follows. With i / 2 as integer division, the x values are
        // 1.1, 2.5, 3.1, 4.5 and so on, so the steps alternate 0.6, 1.4, 0.6. The jump from 0.6 to
        // 1.4 gives accel 0.800 against the 0.50 maximum. The NoFall case starts at y 72, and its
        // eight moves descend one block each to y 64, every one claiming ground.
        return Stream.of(
            // ground claimed all the way down: the fall keeps adding on each grounded move
            Arguments.of(lines(List.of("move Steve 0.5 72 0.5"), moves(8, 0, -1, 0, 0.5, 72, 0.5, "ground")),
                "NoFall (VL 10.0) nofall fall=7.00 while moving down"),
            // gliding 0.6 and 1.4 a move by turns: each move against the previous move's speed
            Arguments.of(lines(List.of("set Steve gliding true"), times(8, i -> List.of(String.format(java.util.Locale.ROOT,
                    "move Steve %.1f 64 0.5", 0.5 + 2 * (i / 2) + (i % 2 == 0 ? 0.6 : 2))))),
                "ElytraFly (VL 10.0) elytra accel=0.800 (max=0.50)"));
    }

    /**
     * Admin joins with op to receive the alerts. NO_JOIN_EXEMPTION makes moves right after the
     * join count. withConfig creates the folder and overwrites config.yml with only that setting.
     */
    private static String play(Path dataFolder, List<String> lines) {
        List<String> all = new ArrayList<>(List.of("join Admin op", "join Steve"));
        all.addAll(lines);
        TestServer.withConfig(dataFolder, TestServer.NO_JOIN_EXEMPTION);
        return TestServer.run(dataFolder, all.toArray(new String[0]));
    }

    static Stream<Arguments> checks() {
        // Some worked pairs: Fly (survival) rises 0.5 per airborne move to y 67, against 0.2 per
        // move to 65.2. Speed covers a full block per grounded move, against 0.2 a tick apart.
        // Timer sends 30 moves back to back, while the fair run spaces 60 moves 50 ms apart. Step
        // climbs one block per move onto stairs(1), against half-block rises. Reach hits a zombie
        // 5 blocks ahead, against one 2 blocks ahead. Hitbox hits one 3 blocks behind Steve's
        // facing.
        return Stream.of(
            check("Fly (survival)", moves(6, 0, 0.5, 0, ""), moves(6, 0, 0.2, 0, "")),
            check("Fly (creative)", lines(List.of("move Steve 0.5 66 0.5"), moves(45, 0.1, 0, 0, 0.5, 66, 0.5, "")),
                lines(List.of("set Steve allowflight true", "set Steve flying true", "move Steve 0.5 66 0.5"),
                    moves(45, 0.1, 0, 0, 0.5, 66, 0.5, ""))),
            check("Fly (glide)", lines(List.of("move Steve 0.5 70 0.5", "move Steve 0.5 68 0.5"),
                    moves(20, 0.1, -0.01, 0, 0.5, 68, 0.5, "")),
                lines(List.of("move Steve 0.5 70 0.5", "move Steve 0.5 68 0.5"), moves(20, 0.1, -0.1, 0, 0.5, 68, 0.5, ""))),
            check("Speed", moves(6, 1, 0, 0, "ground"), slowly(moves(6, 0.2, 0, 0, "ground"))),
            // the fair jumper's landings chain straight into the next jump
            check("NoFall", times(2, i -> List.of("move Steve 0.5 68 0.5", "move Steve 0.5 64 0.5 ground", "wait 100")),
                times(6, i -> List.of("move Steve 0.5 65.25 0.5", "move Steve 0.5 64 0.5 ground"))),
            check("Jesus", lines(water(2), moves(4, 0.3, 0, 0, "ground")), lines(water(2), moves(4, 0.04, 0, 0, "ground"))),
            check("Step", lines(stairs(1), times(3, i -> List.of("move Steve " + (i + 1.5) + " " + (65 + i) + " 0.5 ground"))),
                lines(stairs(0.5), times(3, i -> List.of("move Steve " + (i + 1.5) + " " + (64.5 + i * 0.5) + " 0.5 ground")))),
            check("Spider", lines(wall(), moves(8, 0, 0.2, 0, 0.66, 64, 0.5, "")),
                lines(wall(), moves(8, 0, 0.05, 0, 0.66, 64, 0.5, ""))),
            check("Timer", moves(30, 0.1, 0, 0, "ground"), slowly(moves(60, 0.1, 0, 0, "ground"))),
            check("Phase", List.of("block 2 64 0 STONE", "move Steve 2.5 64 0.5 ground"),
                List.of("block 2 64 0 STONE", "move Steve 1.65 64 0.5 ground")),
            check("ElytraFly", lines(List.of("set Steve gliding true"), moves(4, 4, 0, 0, "")),
                lines(List.of("set Steve gliding true"), moves(4, 1, 0, 0, ""))),
            check("NoSlow", lines(List.of("set Steve hand BOW", "packet Steve USE_ITEM"), moves(6, 0.25, 0, 0, "ground")),
                lines(List.of("set Steve hand BOW", "packet Steve USE_ITEM"), moves(6, 0.05, 0, 0, "ground"))),
            check("FastLadder", lines(ladder(), moves(6, 0, 0.3, 0, "")), lines(ladder(), moves(6, 0, 0.1, 0, ""))),
            check("Scaffold", times(3, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 63 1",
                    "move Steve " + (0.7 + 0.2 * i) + " 64 0.5 ground")),
                times(3, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 63 1", "wait 200",
                    "move Steve " + (0.7 + 0.2 * i) + " 64 0.5 ground"))),
            check("Tower", times(6, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 64 0",
                    "move Steve 0.5 " + (64.42 + 0.42 * i) + " 0.5")),
                times(3, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 64 0", "wait 600",
                    "move Steve 0.5 " + (64.42 + 0.42 * i) + " 0.5"))),
            check("BoatFly", lines(boat(), moves(3, 0, 0.6, 0, "")), lines(boat(), moves(3, 0, 0.3, 0, ""))),
            check("InventoryMove", lines(List.of("inventory Steve open"), moves(3, 0.3, 0, 0, "ground")),
                lines(List.of("inventory Steve open"), moves(3, 0.05, 0, 0, "ground"))),
            check("AirJump", lines(moves(9, 0, 0.05, 0, ""), moves(3, 0, 0.4, 0, 0.5, 64.45, 0.5, "")),
                lines(moves(9, 0, 0.05, 0, ""), moves(3, 0, 0.1, 0, 0.5, 64.45, 0.5, ""))),
            check("LongJump", moves(6, 0.7, 0, 0, ""), moves(6, 0.3, 0, 0, "")),
            check("HighJump", lines(List.of("move Steve 0.5 64 0.6 ground"),
                    times(3, i -> List.of("move Steve 0.5 64.8 0.5", "move Steve 0.5 64 0.6 ground"))),
                lines(List.of("move Steve 0.5 64 0.6 ground"),
                    times(3, i -> List.of("move Steve 0.5 64.42 0.5", "move Steve 0.5 64 0.6 ground")))),
            check("NoWeb", lines(List.of("block 0 64 0 COBWEB", "block 1 64 0 COBWEB"), moves(3, 0.2, 0, 0, "ground")),
                lines(List.of("block 0 64 0 COBWEB", "block 1 64 0 COBWEB"), moves(3, 0.05, 0, 0, "ground"))),
            check("Blink", moves(2, 3, 0, 0, "ground"), moves(2, 0.2, 0, 0, "ground")),
            check("OmniSprint", lines(sprintAndSneak(), moves(4, 0.3, 0, 0, "ground")),
                lines(sprintAndSneak(), moves(4, 0.1, 0, 0, "ground"))),
            check("ScaffoldTelly", times(8, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 63 0",
                    "move Steve 0.5 " + (64.1 + 0.1 * i) + " " + (0.7 + 0.2 * i))),
                times(8, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 63 0", "wait 100",
                    "move Steve 0.5 " + (64.1 + 0.1 * i) + " " + (0.7 + 0.2 * i)))),
            check("Xray", lines(mine(120, "STONE"), mine(10, "DIAMOND_ORE")), lines(mine(120, "STONE"), mine(2, "DIAMOND_ORE"))),
            check("KillAura (rotation)", lines(zombie("Z", 0.5, 2.5),
                    times(3, i -> List.of("look Steve 0 0", "look Steve 0 0", "look Steve 40 0", "attack Steve Z"))),
                lines(zombie("Z", 0.5, 2.5),
                    times(3, i -> List.of("look Steve 0 0", "look Steve 0 0", "look Steve 20 0", "attack Steve Z")))),
            check("KillAura (multi-target)", lines(zombies(), attacks("Z1", "Z2", "Z3", "Z4", "Z1")),
                lines(zombies(), slowly(attacks("Z1", "Z2", "Z3", "Z4"), 400))),
            check("KillAura (packet-order)", lines(zombie("Z", 0.5, 2.5),
                    times(6, i -> List.of("look Steve " + (10 * i + 10) + " 0", "attack Steve Z"))),
                lines(zombie("Z", 0.5, 2.5),
                    times(6, i -> List.of("look Steve " + (10 * i + 10) + " 0", "wait 50", "attack Steve Z")))),
            check("Reach", lines(zombie("Z", 0.5, 5.5), attacks("Z", "Z")), lines(zombie("Z", 0.5, 2.5), attacks("Z", "Z"))),
            check("Hitbox", lines(zombie("Z", 0.5, -2.5), attacks("Z", "Z", "Z")),
                lines(zombie("Z", 0.5, 2.5), attacks("Z", "Z", "Z"))),
            check("AutoClicker (cps)", lines(zombie("Z", 0.5, 2), times(25, i -> attacks("Z"))),
                lines(zombie("Z", 0.5, 2), slowly(times(15, i -> attacks("Z")), 200))),
            // A clicker at a fixed rate whose timing shifts once: constant gaps with one outlier,
            // the shape the consistency rule looks for (wide enough to stand out of timer noise).
            check("AutoClicker (consistency)", lines(zombie("Z", 0.5, 2), warmUp(),
                    times(25, i -> i < 4 ? List.of("attack Steve Z", "wait 250") : List.of("attack Steve Z", "wait 250", "wait 40"))),
                lines(zombie("Z", 0.5, 2), slowly(times(15, i -> attacks("Z")), 200))),
            check("AutoClicker (deviation)", lines(zombie("Z", 0.5, 2), warmUp(), slowly(times(25, i -> attacks("Z")))),
                lines(zombie("Z", 0.5, 2), slowly(times(15, i -> attacks("Z")), 200))),
            check("Aim (gcd)", lines(zombie("Z", 0.5, 2), turns(i -> 0.1 + 0.0137 * i * i), attacks("Z", "Z", "Z")),
                lines(zombie("Z", 0.5, 2), turns(i -> 0.125 * (i % 3 + 1)), attacks("Z", "Z", "Z"))),
            check("Aim (snap)", lines(zombies(), List.of("look Steve 0 0", "attack Steve Z1", "look Steve 100 0", "attack Steve Z2",
                    "look Steve 0 0", "attack Steve Z1")),
                lines(zombies(), List.of("look Steve 0 0", "attack Steve Z1", "look Steve 100 0", "wait 100", "attack Steve Z2",
                    "look Steve 0 0", "wait 100", "attack Steve Z1"))),
            // hits in the air at one height, with no fall
            check("Criticals", lines(zombie("Z", 0.5, 2), List.of("move Steve 0.5 64.3 0.5"),
                    times(3, i -> List.of("move Steve 0.5 64.3 " + (0.6 + 0.1 * i), "attack Steve Z"))),
                lines(zombie("Z", 0.5, 2), times(3, i -> List.of("move Steve 0.5 64 " + (0.6 + 0.1 * i) + " ground",
                    "attack Steve Z")))),
            check("Velocity", lines(zombie("Z", 0.5, 2), times(2, i -> List.of("velocity Steve 0.5 0.4 0",
                    "move Steve " + (0.52 + 0.02 * i) + " 64 0.5 ground", "attack Steve Z"))),
                lines(zombie("Z", 0.5, 2), List.of("velocity Steve 0.5 0.4 0", "move Steve 1 64.4 0.5",
                    "attack Steve Z", "attack Steve Z"))),
            check("Backtrack", lines(List.of("set Steve ping 500", "wait 1200"), zombie("Z", 0.5, 3.5), attacks("Z", "Z")),
                lines(List.of("set Steve ping 500", "wait 1200"), zombie("Z", 0.5, 2.5), attacks("Z", "Z"))),
            check("AutoFish", times(10, i -> List.of("fish Steve", "wait 500")),
                times(10, i -> List.of("fish Steve", "wait " + (100 + 150 * (i % 3))))),
            check("AutoTotem", clicks(3, 0, i -> 45), slowly(clicks(3, 0, i -> 45), 100)),
            check("ChestStealer", clicks(5, 1, i -> 3), slowly(clicks(5, 1, i -> 3), 100)),
            check("AutoArmor", clicks(15, 0, i -> 5 + i % 4), clicks(8, 0, i -> 5 + i % 4)),
            check("BadPackets (invalid-pitch)", List.of("packet Steve PLAYER_ROTATION 0 95"),
                List.of("packet Steve PLAYER_ROTATION 0 90")),
            check("BadPackets (impossible)", sprintAndSneak(), List.of("packet Steve ENTITY_ACTION START_SPRINTING",
                "wait 50", "packet Steve ENTITY_ACTION STOP_SPRINTING", "packet Steve ENTITY_ACTION START_SNEAKING")),
            check("BadPackets (spam)", toggles(24), slowly(toggles(10), 50)),
            check("ClientBrand", List.of("packet Steve PLUGIN_MESSAGE minecraft:brand wurst"),
                List.of("packet Steve PLUGIN_MESSAGE minecraft:brand vanilla")),
            check("Derp", times(5, i -> List.of("look Steve " + (i % 2 == 0 ? "150 -45" : "-20 45"))),
                times(5, i -> List.of("look Steve " + (i % 2 == 0 ? "15 -5" : "-2 5")))),
            check("FastUse", times(3, i -> List.of("packet Steve USE_ITEM", "packet Steve PLAYER_DIGGING RELEASE_USE_ITEM 0 0 0")),
                times(3, i -> List.of("packet Steve USE_ITEM", "wait 200", "packet Steve PLAYER_DIGGING RELEASE_USE_ITEM 0 0 0"))),
            check("Crasher", List.of("packet Steve PLUGIN_MESSAGE test:big x*20000"),
                List.of("packet Steve PLUGIN_MESSAGE test:big x*100")),
            check("FastBreak", times(2, i -> List.of("packet Steve PLAYER_DIGGING START_DIGGING 0 63 1",
                    "packet Steve PLAYER_DIGGING FINISHED_DIGGING 0 63 1")),
                times(2, i -> List.of("packet Steve PLAYER_DIGGING START_DIGGING 0 63 1", "wait 800",
                    "packet Steve PLAYER_DIGGING FINISHED_DIGGING 0 63 1"))),
            check("Nuker", times(32, i -> List.of("packet Steve PLAYER_DIGGING FINISHED_DIGGING " + i + " 63 1")),
                times(5, i -> List.of("packet Steve PLAYER_DIGGING FINISHED_DIGGING " + i + " 63 1"))),
            check("FastPlace", times(4, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 64 1")),
                slowly(times(4, i -> List.of("packet Steve PLAYER_BLOCK_PLACEMENT 0 64 1")), 100)),
            check("BlockReach", times(2, i -> List.of("packet Steve PLAYER_DIGGING START_DIGGING 10 64 0")),
                times(2, i -> List.of("packet Steve PLAYER_DIGGING START_DIGGING 2 64 0"))));
    }

    /**
     * The name comes first, so it becomes the {0} display name of the case.
     */
    private static Arguments check(String name, List<String> cheat, List<String> fair) {
        return Arguments.of(name, cheat, fair);
    }

    /** n moves of Steve from 0.5 64 0.5, each adding dx dy dz; "ground" claims the ground. */
    private static List<String> moves(int n, double dx, double dy, double dz, String ground) {
        return moves(n, dx, dy, dz, 0.5, 64, 0.5, ground);
    }

    private static List<String> moves(int n, double dx, double dy, double dz, double x, double y, double z, String ground) {
        // Using i + 1 places the first move one step away from the start. For example, moves(3,
        // 0.2, 0, 0, 0.5, 64, 0.5, "ground") yields x 0.7000, 0.9000 and 1.1000. Locale.ROOT keeps
        // "." as the decimal separator whatever the JVM locale is.
        return times(n, i -> List.of(String.format(java.util.Locale.ROOT, "move Steve %.4f %.4f %.4f %s",
                x + dx * (i + 1), y + dy * (i + 1), z + dz * (i + 1), ground)));
    }

    /**
     * step receives each index from 0 to n - 1, and its lines are appended in that order; n of 0
     * gives an empty list.
     */
    private static List<String> times(int n, IntFunction<List<String>> step) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.addAll(step.apply(i));
        return out;
    }

    @SafeVarargs
    private static List<String> lines(List<String>... parts) {
        // Concatenates the parts in argument order into a new mutable list.
        List<String> out = new ArrayList<>();
        for (List<String> part : parts) out.addAll(part);
        return out;
    }

    /** The same lines one server tick apart, or ms apart. */
    private static List<String> slowly(List<String> lines) {
        // 50 ms is one server tick at 20 ticks per second.
        return slowly(lines, 50);
    }

    private static List<String> slowly(List<String> lines, int ms) {
        // A wait follows every line, including the last. For example, slowly([a, b], 100) gives a,
        // wait 100, b, wait 100.
        return times(lines.size(), i -> List.of(lines.get(i), "wait " + ms));
    }

    private static List<String> attacks(String... targets) {
        return times(targets.length, i -> List.of("attack Steve " + targets[i]));
    }

    private static List<String> zombie(String name, double x, double z) {
        // y 64 puts the zombie on Steve's floor, and with Steve at z 0.5 looking along +Z, z 2.5
        // places it 2 blocks ahead of him.
        return List.of("spawn " + name + " zombie " + x + " 64 " + z);
    }

    /** Another player's attacks first, so Steve's first gaps are not stretched by a cold start. */
    private static List<String> warmUp() {
        // Alex attacks Z, so the zombie must be spawned before this runs. The 300 ms wait
        // separates Alex's clicks from Steve's first attack.
        return lines(List.of("join Alex"), times(5, i -> List.of("attack Alex Z")), List.of("wait 300"));
    }

    private static List<String> zombies() {
        // Z1 stands 2 blocks ahead, Z2 and Z3 stand 2 blocks to either side of it, and Z4 one
        // block behind it, so switching between them takes turns and several targets in reach.
        return lines(zombie("Z1", 0.5, 2.5), zombie("Z2", -1.5, 2.5), zombie("Z3", 2.5, 2.5), zombie("Z4", 0.5, 3.5));
    }

    /** 25 turns whose yaw steps are given by step(i), pitch still. */
    private static List<String> turns(IntFunction<Double> step) {
        List<String> out = new ArrayList<>();
        double yaw = 0;
        for (int i = 0; i < 25; i++) {
            // Yaw accumulates, so the lines carry absolute angles. For example, the step 0.125 *
            // (i % 3 + 1) gives yaws 0.125, 0.375, 0.75 and 0.875.
            yaw += step.apply(i);
            out.add(String.format(java.util.Locale.ROOT, "look Steve %.5f 0", yaw));
        }
        return out;
    }

    private static List<String> clicks(int n, int window, IntFunction<Integer> slot) {
        // slot receives the click index; a fixed slot repeats the same click n times.
        return times(n, i -> List.of("packet Steve CLICK_WINDOW " + window + " " + slot.apply(i)));
    }

    private static List<String> toggles(int n) {
        // Even indexes start sprinting and odd ones stop, so toggles(24) sends 12 start and stop
        // pairs.
        return times(n, i -> List.of("packet Steve ENTITY_ACTION " + (i % 2 == 0 ? "START_SPRINTING" : "STOP_SPRINTING")));
    }

    private static List<String> sprintAndSneak() {
        // The two actions are sent back to back without a wait, so sprinting and sneaking begin
        // together.
        return List.of("packet Steve ENTITY_ACTION START_SPRINTING", "packet Steve ENTITY_ACTION START_SNEAKING");
    }

    /** Water depth blocks deep from y 64 down, along +X; the stone floor below. */
    private static List<String> water(int depth) {
        // For water(2), the indexes 0 to 7 give x = i / 2, which is 0, 0, 1, 1, 2, 2, 3, 3, and y
        // = 64 - i % 2, which alternates 64 and 63, so x 0 to 3 each get two water blocks.
        return times(4 * depth, i -> List.of("block " + i / depth + " " + (64 - i % depth) + " 0 WATER"));
    }

    private static List<String> wall() {
        // Stone at x 1, y 64 to 67 and z 0 forms a four-high wall just on Steve's +X side; the
        // Spider and Phase cases stand at x 0.66 or 0.7 against it.
        return times(4, i -> List.of("block 1 " + (64 + i) + " 0 STONE"));
    }

    /** Blocks rising by rise from x 1 along +X, for stepping up onto. */
    private static List<String> stairs(double rise) {
        // Math.floor makes fractional rises step by whole blocks. With rise 1, stone sits at y 64,
        // 65 and 66 for x 1 to 3; with rise 0.5, floor gives y 63, 64 and 64.
        return times(3, i -> List.of("block " + (i + 1) + " " + (int) Math.floor(63 + rise * (i + 1)) + " 0 STONE"));
    }

    private static List<String> ladder() {
        // The ladder column sits in Steve's own block column x 0, z 0, from y 64 to 67, so
        // vertical moves from the start are made on it.
        return times(4, i -> List.of("block 0 " + (64 + i) + " 0 LADDER"));
    }

    private static List<String> boat() {
        // The boat is spawned at Steve's start and Steve is made its rider before any move.
        return List.of("spawn Boat1 boat 0.5 64 0.5", "set Steve vehicle Boat1");
    }

    /** Breaks n blocks of a material in a row below the floor. */
    private static List<String> mine(int n, String material) {
        // Stone goes in row z 0 and any other material in row z 5, so ore and stone never share a
        // position. Each block is placed and then broken, so mine(2, "DIAMOND_ORE") places and
        // breaks x 0 and x 1 at y 50, z 5.
        int row = material.equals("STONE") ? 0 : 5;
        return times(n, i -> List.of("block " + i + " 50 " + row + " " + material, "break Steve " + i + " 50 " + row));
    }
}
