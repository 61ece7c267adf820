/*
 * Drives the /frac command end to end through TestServer.run, which takes script lines such as
 * join, packet, as, perm, tab, spawn, look and attack, and returns everything the server sent as
 * one transcript. Each message in the transcript is prefixed with its receiver, such as "[to
 * Admin]" or "[to console]". Every test goes through run, which first joins Admin as op and Steve,
 * so any script can address both of them. Tests that need other settings write a config into the
 * temp folder with TestServer.withConfig before running. The assertions then search the transcript
 * with contains, regexes or the count helper.
 */
package com.melnoria.frac.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnoria.frac.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JOBS.md jobs 11-22: each /frac subcommand as a player or the console types it. Admin is staff
 * (op) and Steve a player without frac.command; both are online in every test.
 */
class FRACCommandTest {

    /**
     * The usage line lists the subcommands in this order, and the first test expects it twice:
     * once for a bare "frac" and once for an unknown argument.
     */
    private static final String USAGE = "[FRAC] /frac <alerts|verbose|info|client|history|logs|exempt|reload|version|credits>";

    /**
     * JUnit makes a fresh directory for each test and it serves as the plugin folder, so config
     * and log files never carry over from one test to another.
     */
    @TempDir
    Path folder;

    @Test
    void usageForNoOrUnknownArgumentAndNoPermissionWithoutFracCommand() {
        // Admin gets the usage for both the bare command and "bogus", while Steve lacks
        // frac.command and is refused before the version subcommand runs.
        String out = run("as Admin frac", "as Admin frac bogus", "as Steve frac version");
        assertEquals(2, count(out, "[to Admin] " + USAGE), out);
        assertTrue(out.contains("[to Steve] [FRAC] You do not have permission."), out);
        assertFalse(out.contains("[to Steve] [FRAC] Version"), out);
    }

    @Test
    void alertsAndVerboseToggleForPlayersOnlyAndAlertsOnlyForTheOneWhoTypes() {
        // A cooldown of 0 lets each of the three identical packets produce an alert, instead of
        // the repeats for the same player and check being held back.
        TestServer.withConfig(folder, "alerts:\n  cooldown: 0\n");
        // A pitch of 95 makes Steve fail BadPackets (invalid-pitch), and one such packet gives 15
        // VL, as the info test shows.
        String flag = "packet Steve PLAYER_ROTATION 0 95";
        // Mod joins as a second op. Console "alerts" and "verbose" are refused, the first flag
        // reaches both ops, Admin turns alerts off, the second flag reaches only Mod, and Admin
        // turns them on again before the third.
        String out = run("join Mod op", "frac alerts", "frac verbose", flag, "as Admin frac alerts", flag,
                "as Admin frac alerts", flag, "as Admin frac verbose", "as Admin frac verbose");
        assertTrue(out.contains("[to console] Only players can toggle alerts."), out);
        assertTrue(out.contains("[to console] Only players can toggle verbose alerts."), out);
        // Keeps only toggle replies and failure alerts and rewrites each to "receiver: what", so
        // "[to Mod] [FRAC] Steve failed BadPackets ..." becomes "Mod: Steve failed" and the
        // delivery order can be compared as a list.
        List<String> seen = out.lines().filter(l -> l.contains("] [FRAC] Alerts ") || l.contains("failed BadPackets"))
                .map(l -> l.replaceFirst("\\[to (\\w+)\\] \\[FRAC\\] (Alerts \\w+\\.|Steve failed).*", "$1: $2")).toList();
        // Admin's toggle affects only Admin: Mod gets all three failures, while Admin misses the
        // middle one.
        assertEquals(List.of("Admin: Steve failed", "Mod: Steve failed", "Admin: Alerts disabled.", "Mod: Steve failed",
                "Admin: Alerts enabled.", "Admin: Steve failed", "Mod: Steve failed"), seen);
        // Both verbose replies go to Admin alone and come back to back, first enabled and then
        // disabled.
        assertTrue(out.contains("[to Admin] [FRAC] Verbose alerts enabled.\n[to Admin] [FRAC] Verbose alerts disabled.\n"), out);
    }

    @Test
    void infoClientAndHistoryDescribeAnOnlinePlayer() {
        // The brand message sets Steve's client brand and the rotation packet gives him one
        // BadPackets violation. After that, info, client and history are each asked about Steve
        // and about a name that is not online.
        String out = run("packet Steve PLUGIN_MESSAGE minecraft:brand vanilla", "packet Steve PLAYER_ROTATION 0 95",
                "frac info Steve", "frac client Steve", "frac history Steve",
                "frac info Nobody", "frac client Nobody", "frac history Nobody");
        // info lists each check with its detail and VL under the header, followed by ping, brand
        // and total VL.
        assertTrue(out.contains("[to console] [FRAC] Info for Steve:\n[to console]  BadPackets (invalid-pitch): 15"), out);
        assertTrue(out.contains("\n[to console]  Ping: 0ms\n[to console]  Brand: vanilla\n[to console] [FRAC] Total VL: 15"), out);
        // The UUID is random on each run, so only its 36-character shape is checked.
        assertTrue(Pattern.compile("Player: Steve\n.*UUID: [0-9a-f-]{36}\n").matcher(out).find(), out);
        // client prints its detail lines indented by three spaces, and the channel list shows
        // minecraft:brand, the one channel Steve used.
        for (String line : new String[] {"IP: 127.0.0.1", "Brand: vanilla", "Type: Vanilla", "Game Version: 1.21",
            "Protocol: 767", "- minecraft:brand"}) {
            assertTrue(out.contains("[to console]   " + line + "\n"), line);
        }
        // history counts sessions, and here the current online session is the only one.
        assertTrue(out.contains("[FRAC] Client history for Steve (1 sessions):\n"
                + "[to console] - Steve | Brand: vanilla (Vanilla) |"), out);
        // All three subcommands report the unknown name with the same line.
        assertEquals(3, count(out, "[to console] [FRAC] Player Nobody not found."), out);
    }

    @Test
    void logsShowTheNewestLinesClampedToOneToHundredAndClear() throws IOException {
        Files.createDirectories(folder);
        // Writes 120 lines in file order, so the newest lines carry the highest numbers.
        Files.write(folder.resolve("violations.log"),
                IntStream.rangeClosed(1, 120).mapToObj(i -> "[2025-01-01 00:00:00] entry " + i).toList());
        // The counts 3, 0, 500, "abc" and none test clamping and the default. Then a real
        // violation is appended, "logs 1" shows it, clear empties the file, and the last "logs"
        // finds nothing.
        String out = run("frac logs 3", "frac logs 0", "frac logs 500", "frac logs abc", "frac logs",
                "packet Steve PLAYER_ROTATION 0 95", "frac logs 1", "frac logs clear", "frac logs");
        // Splitting on the header gives one leading chunk plus one chunk per listing. Seven chunks
        // mean six listings, because the final "logs" after clear prints no header.
        String[] shown = out.split(Pattern.quote("Recent violations:\n"));
        assertEquals(7, shown.length, out);
        // 3 gives 118..120, 0 is raised to 1 and gives 120, 500 is cut to 100 and gives 21..120,
        // and both "abc" and no argument fall back to 10, giving 111..120.
        int[][] expected = {{118, 120}, {120, 120}, {21, 120}, {111, 120}, {111, 120}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(IntStream.rangeClosed(expected[i][0], expected[i][1]).boxed().toList(), entries(shown[i + 1]),
                    "block " + i);
        }
        // The sixth listing ("logs 1") holds only the new Steve line, which has no "entry N" text.
        // The clear reply and the empty notice land in the same chunk because no header follows
        // them.
        assertTrue(entries(shown[6]).isEmpty(), shown[6]);
        assertTrue(shown[6].contains("] Steve failed BadPackets (invalid-pitch) (VL 15"), shown[6]);
        assertTrue(shown[6].contains("[to console] [FRAC] Violation log cleared.\n"
                + "[to console] [FRAC] No log entries found."), shown[6]);
    }

    @Test
    void exemptAddListRemoveSilencesAndRestoresAChecksFlags() {
        // One attack round is two still looks, then a 40-degree turn, then a hit on zombie Z,
        // which makes Steve fail KillAura (rotation).
        String[] killAura = {"look Steve 0 0", "look Steve 0 0", "look Steve 40 0", "attack Steve Z"};
        // Z is spawned next to Steve so the attacks land. The exemption is added before the first
        // three rounds and removed before the last three.
        List<String> lines = new ArrayList<>(List.of("spawn Z zombie 0.5 64 2.5",
                "frac exempt add Steve KillAura", "frac exempt list Steve"));
        IntStream.range(0, 3).forEach(i -> lines.addAll(List.of(killAura)));
        lines.addAll(List.of("frac exempt remove Steve KillAura", "frac exempt list Steve"));
        IntStream.range(0, 3).forEach(i -> lines.addAll(List.of(killAura)));
        // Written before run, so the server starts with this config.
        TestServer.withConfig(folder, TestServer.NO_JOIN_EXEMPTION);
        String out = run(lines.toArray(String[]::new));
        // The removal reply splits the transcript into a before part and an after part, and
        // exactly one such reply gives two parts.
        String[] parts = out.split(Pattern.quote("[to console] [FRAC] Steve is no longer exempt from KillAura."));
        assertEquals(2, parts.length, out);
        assertTrue(parts[0].contains("[to console] [FRAC] Steve is now exempt from KillAura.\n"
                + "[to console] [FRAC] Exemptions for Steve: KillAura\n"), out);
        // While Steve is exempt, the same attacks produce no KillAura failure.
        assertFalse(parts[0].contains("Steve failed KillAura"), out);
        // The list printed right after removal reports no exemptions.
        assertTrue(parts[1].startsWith("\n[to console] [FRAC] Exemptions for Steve: none\n"), out);
        // After removal, the same rounds reach Admin as alerts.
        assertTrue(parts[1].contains("[to Admin] [FRAC] Steve failed KillAura (rotation)"), out);
    }

    @Test
    void reloadAnswersAndNeedsItsPermission() {
        // The console can reload, but Steve is still refused even after getting frac.command, so
        // reload needs more than that permission.
        String out = run("frac reload", "perm Steve frac.command", "as Steve frac reload");
        // The plugin's own log line comes first, then the reply to the console.
        assertTrue(out.contains("[FRAC] INFO Configuration reloaded\n[to console] [FRAC] Configuration reloaded.\n"), out);
        assertTrue(out.contains("[to Steve] [FRAC] You do not have permission."), out);
        // Only the console's reload took place, so the reply appears once.
        assertEquals(1, count(out, "Configuration reloaded."), out);
    }

    @Test
    void versionAndCreditsShowThePluginVersion() {
        String out = run("frac version", "frac credits");
        // The version number depends on the build, so only its "major.minor" shape is checked.
        assertTrue(Pattern.compile("\\[to console] \\[FRAC] Version \\d+\\.\\d+").matcher(out).find(), out);
        // credits prints a framed block: a dash rule, the name, the version, the author, one more
        // line and a closing dash rule.
        assertTrue(Pattern.compile("\\[to console] -+\n\\[to console] FRAC\n\\[to console] Version \\d+\\.\\d+.*\n"
                + "\\[to console] Created by \\S+\n\\[to console] .+\n\\[to console] -+\n").matcher(out).find(), out);
    }

    @Test
    void tabCompletesSubcommandsPlayersExemptActionsAndCheckNames() {
        // A trailing space asks for the next argument with an empty prefix, while "St" and "Kill"
        // test prefix filtering.
        String out = run("tab Admin frac ", "tab Admin frac info ", "tab Admin frac exempt ",
                "tab Admin frac exempt add St", "tab Admin frac exempt add Steve Kill", "tab Steve frac ");
        // Each tab request prints one "[tab]" line with its suggestions joined by ", ".
        String[] tabs = out.lines().filter(l -> l.startsWith("[tab]")).toArray(String[]::new);
        assertEquals(6, tabs.length, out);
        // Completion lists the subcommands in a different order than the usage line.
        assertEquals("[tab] alerts, info, logs, reload, version, credits, client, history, exempt, verbose", tabs[0]);
        assertEquals("[tab] Admin, Steve", tabs[1]);
        assertEquals("[tab] add, remove, list", tabs[2]);
        assertEquals("[tab] Steve", tabs[3]);
        // substring(6) cuts off "[tab] ". The suggestions may hold a name more than once, so
        // duplicates are dropped before comparing.
        assertEquals(List.of("KillAura"), Arrays.stream(tabs[4].substring(6).split(", ")).distinct().toList());
        // Steve lacks frac.command, so he gets an empty list.
        assertEquals("[tab]", tabs[5]);
    }

    /** Admin (op) and Steve join, then the lines run. */
    private String run(String... lines) {
        // The joins come first so that every script can address both players.
        List<String> all = new ArrayList<>(List.of("join Admin op", "join Steve"));
        all.addAll(List.of(lines));
        return TestServer.run(folder, all.toArray(String[]::new));
    }

    private static List<Integer> entries(String block) {
        // Collects the N of each "] entry N" line in order, skipping lines without that text, such
        // as real violation lines.
        return Pattern.compile("\\] entry (\\d+)\n").matcher(block).results()
                .map(m -> Integer.parseInt(m.group(1))).toList();
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a,b," split on "," gives three pieces, which counts as 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
