/*
 * Runs the FRAC plug-in end to end on a server driven by command lines such as join, packet, wait
 * and frac. Each test checks the printed transcript and the files left in a per-test data folder.
 * Most tests use TestServer.run, which starts the server, runs every line and stops it in one
 * call, so the returned text includes startup and shutdown output and files are already flushed.
 * The nested Live class instead keeps one server running across several run calls. This lets a
 * test read or edit the data folder between batches and choose when stop happens. The count and
 * read helpers turn the transcript and possibly missing files into values that assertions can
 * compare.
 */
package com.melnoria.frac;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * JOBS.md jobs 1-9: the plug-in as the stand-in server loads it. Admin is staff (op), Steve a
 * player; {@code packet Steve PLAYER_ROTATION 0 95} (pitch 95) flags BadPackets (invalid-pitch)
 * at once with VL 15.
 */
class PluginJobsTest {

    /**
     * A pitch of 95 lies past the 90-degree limit of looking straight down, so this single packet
     * is enough to flag.
     */
    private static final String PITCH = "packet Steve PLAYER_ROTATION 0 95";
    /**
     * Tests append " (VL" and more to this prefix to pin down the violation level and detail they
     * expect.
     */
    private static final String FLAG = "Steve failed BadPackets (invalid-pitch)";

    /**
     * JUnit gives each test method a fresh empty folder, so config.yml, messages.yml and the logs
     * are absent unless a test writes them first.
     */
    @TempDir
    Path folder;

    @Test
    void startsWithPacketEventsAndWritesItsFiles() throws IOException {
        // The run stops the server before returning, so startup lines, command replies and
        // shutdown output all appear in one string.
        String out = TestServer.run(folder, "join Admin op", "as Admin frac version");
        // The console banner pads with a varying number of spaces before the version digits, so a
        // regex is used instead of contains.
        assertTrue(Pattern.compile("\\[to console] +FRAC v\\d").matcher(out).find(), out);
        // 53 is the exact count the plug-in reports at startup, so adding or removing a check
        // changes this expectation.
        assertTrue(out.contains("[FRAC] INFO Registered 53 checks"), out);
        assertTrue(out.contains("[FRAC] INFO FRAC enabled successfully"), out);
        assertTrue(out.contains("[to Admin] [FRAC] Version "), out);
        // Any line tagged [server], such as a disable notice or an error, would mean startup did
        // not complete normally.
        assertFalse(out.contains("[server]"), out);
        // On a first start the plug-in copies its bundled defaults into the data folder. Each copy
        // must equal the jar resource decoded as UTF-8, and read returns empty text if the file
        // was never written.
        for (String file : new String[] {"config.yml", "messages.yml"}) {
            try (InputStream bundled = getClass().getResourceAsStream("/" + file)) {
                assertEquals(new String(bundled.readAllBytes(), UTF_8), read(folder.resolve(file)), file);
            }
        }
    }

    @Test
    void withoutPacketEventsDisablesItselfCleanly() {
        // The false argument starts the server without PacketEvents, which TestServer.run always
        // passes as true.
        String out = StandInServer.run(folder.toFile(), false, "join Admin op", "as Admin frac version");
        assertTrue(out.contains("[FRAC] SEVERE PacketEvents is required"), out);
        assertTrue(out.contains("[server] plug-in FRAC is disabled"), out);
        // Neither a server error nor the "Registered" line may appear, so the plug-in must stop
        // before it registers any check.
        assertFalse(out.contains("[server] error") || out.contains("Registered"), out);
    }

    @Test
    void stopFlushesViolationsAndWritesClientHistory() throws IOException {
        // Live leaves the server running after the lines, so the files can be checked before stop
        // is called.
        Live server = new Live(folder);
        server.run("join Steve", PITCH, "quit Steve");
        // Neither file may exist yet; the flag and the session are held until stop writes them.
        assertFalse(Files.exists(folder.resolve("violations.log")), "written before stop");
        assertFalse(Files.exists(folder.resolve("client-history.yml")), "written before stop");
        server.stop();
        // One invalid pitch adds VL 15, so the logged line carries that level.
        assertTrue(read(folder.resolve("violations.log")).contains(FLAG + " (VL 15"));
        assertTrue(read(folder.resolve("client-history.yml")).contains("name: Steve"));
    }

    @Test
    void reloadRereadsConfigAndMessages() throws IOException {
        // With the alert cooldown at 0, a flag after reload could not be hidden by a cooldown, so
        // its absence in the later assertion can only come from the check being disabled.
        TestServer.withConfig(folder, "alerts:\n  cooldown: 0\n");
        Live server = new Live(folder);
        assertTrue(server.run("join Admin op", "join Steve", PITCH).contains("[to Admin] [FRAC] " + FLAG));
        // Appending to the file keeps the alerts setting written above and adds
        // checks.player.badpackets.invalid-pitch.enabled set to false.
        Files.writeString(folder.resolve("config.yml"),
                "\nchecks:\n  player:\n    badpackets:\n      invalid-pitch:\n        enabled: false\n",
                StandardOpenOption.APPEND);
        Path messages = folder.resolve("messages.yml");
        // In multiline mode ^ and $ match at each line, so only the version-info line is replaced
        // and the reply after reload starts with "Build".
        Files.writeString(messages, read(messages).replaceAll("(?m)^version-info:.*$",
                "version-info: \"%prefix%&7Build &f%version%\""));
        // Reload has to run first: the pitch packet and the version command that follow only pass
        // the assertions if both files were read again.
        String out = server.run("frac reload", PITCH, "frac version");
        server.stop();
        assertTrue(out.contains("[to console] [FRAC] Configuration reloaded."), out);
        assertFalse(out.contains(FLAG), out);
        assertTrue(out.contains("[to console] [FRAC] Build "), out);
    }

    @Test
    void violationsAlertLogPunishOnceAndDecay() throws IOException {
        // The decay interval lets the VL drop within the 1000 ms wait below, and a zero global
        // punishment cooldown lets the punishment run as soon as its level is reached.
        TestServer.withConfig(folder, "violations:\n  decay-interval: 20\npunishments:\n  global-cooldown: 0\n");
        // Admin turns on verbose mode and Mod does not, so the two staff members receive
        // differently formatted alerts for the same flag.
        String out = TestServer.run(folder, "join Admin op", "join Mod op", "join Steve", "as Admin frac verbose",
                PITCH, PITCH, PITCH, "wait 100", "frac info Steve", "wait 1000", "frac info Steve");
        // Three flagged packets must yield a single Admin alert line, while the VL keeps rising
        // underneath.
        assertEquals(1, count(out, "[to Admin] [FRAC] " + FLAG), out);
        assertTrue(out.contains("[to Admin] [FRAC] " + FLAG + " (VL 15.0, ping 0ms, TPS 20"), out);
        assertTrue(out.contains("[to Mod] [FRAC] " + FLAG + " (VL 15.0) pitch=95"), out);
        // The VL rises 15 per flag: the second packet reaches 30, and the punishment command is
        // dispatched there. The third flag at VL 45 must not dispatch again, and no other dispatch
        // may occur.
        assertEquals(1, count(out, "[dispatch] say " + FLAG + " (VL 30"), out);
        assertEquals(1, count(out, "[dispatch]"), out);
        // The first frac info shows 45 (3 × 15), and the one after the 1000 ms wait shows 44.
        // Checking that the 45 line comes before the 44 line shows the value went down over time.
        int before = out.indexOf("[to console]  BadPackets (invalid-pitch): 45");
        assertTrue(before >= 0 && before < out.indexOf("[to console]  BadPackets (invalid-pitch): 44"), out);
        // The log keeps the non-verbose form, with the packet detail after the VL.
        assertTrue(read(folder.resolve("violations.log")).contains(FLAG + " (VL 15.0) pitch=95"));
    }

    @Test
    void bypassCreativeAndRecentTeleportAreExempt() {
        // Steve holds the bypass permission, Alex is in creative and Bob has just been teleported.
        // Eve has none of these and sends the same packet, which proves the packet does flag.
        String out = TestServer.run(folder, "join Admin op", "join Steve", "join Alex", "join Bob", "join Eve",
                "perm Steve frac.bypass", "set Alex gamemode CREATIVE", "teleport Bob 5 64 5",
                PITCH, "packet Alex PLAYER_ROTATION 0 95", "packet Bob PLAYER_ROTATION 0 95",
                "packet Eve PLAYER_ROTATION 0 95");
        assertTrue(out.contains("[to Admin] [FRAC] Eve failed BadPackets"), out);
        for (String exempt : new String[] {"Steve", "Alex", "Bob"}) {
            // Matching "<name> failed" with no check name rules out an alert of any kind for the
            // three exempt players.
            assertFalse(out.contains(exempt + " failed"), out);
        }
    }

    @Test
    void joinLogAndClientHistorySurviveARestart() throws IOException {
        // The brand is sent during the first session so the history records it. The quit and
        // rejoin give two sessions before Admin asks for the history.
        String first = TestServer.run(folder, "join Admin op", "join Steve",
                "packet Steve PLUGIN_MESSAGE minecraft:brand lunarclient:1.2", "quit Steve", "join Steve",
                "as Admin frac history Steve", "quit Steve", "wait 100");
        for (String line : new String[] {"JOIN Steve", "QUIT Steve"}) {
            assertTrue(first.contains("[FRAC] INFO [JoinLog] " + line), first);
            assertTrue(first.contains("[to Admin] [FRAC] " + line), first);
            // Each joins.log entry has a bracketed prefix before the event, hence the "] " in the
            // match.
            assertTrue(read(folder.resolve("joins.log")).contains("] " + line));
        }
        // Steve is not staff, so the join notice must reach Admin and the console but not him.
        assertFalse(first.contains("[to Steve] [FRAC] JOIN"), first);
        assertTrue(first.contains("Client history for Steve (2 sessions):"), first);
        // A second server run on the same folder loads the saved history, and this join adds a
        // third session.
        String second = TestServer.run(folder, "join Steve", "frac history Steve");
        assertTrue(second.contains("Client history for Steve (3 sessions):"), second);
        // The stored brand is listed together with a client name resolved from it.
        assertTrue(second.contains("- Steve | Brand: lunarclient:1.2 (Lunar Client)"), second);
    }

    @Test
    void brandAndInjectionDetectionRecordAlertAndKick() {
        // With the cooldown at 0, every finding is printed. Allowing two channels per tick,
        // waiting 500 ms for a brand and turning on the translation probe let each player trip a
        // different rule.
        TestServer.withConfig(folder, "alerts:\n  cooldown: 0\ninjection-detection:\n  max-channels-per-tick: 2\n"
                + "  brand-timeout-ms: 500\n  translation-probe:\n    enabled: true\n");
        // Fab sends an allowed modded brand, Wur a blocked brand and Chan a blocked channel. Sus
        // sends a suspicious brand, a suspicious channel and then more channel messages than
        // allowed in one tick. Late sends nothing, and the 600 ms wait outlasts the 500 ms brand
        // timeout.
        String out = TestServer.run(folder, "join Admin op", "join Fab", "join Wur", "join Chan", "join Sus",
                "join Late",
                "packet Fab PLUGIN_MESSAGE minecraft:brand fabric",
                "packet Wur PLUGIN_MESSAGE minecraft:brand wurst",
                "packet Chan PLUGIN_MESSAGE wurst:main x",
                "packet Sus PLUGIN_MESSAGE minecraft:brand injector",
                "packet Sus PLUGIN_MESSAGE xray:cfg x",
                "packet Sus PLUGIN_MESSAGE fabric:a x", "packet Sus PLUGIN_MESSAGE fabric:b x",
                "frac info Fab", "frac client Fab", "frac client Wur", "frac client Chan", "frac client Sus",
                "wait 600", "frac client Late");
        assertTrue(out.contains("[to console]  Brand: fabric"), out);
        assertTrue(out.contains("[to console]   Brand: fabric\n[to console]   Type: Fabric"), out);
        assertTrue(out.contains("[to Admin] [FRAC] Wur failed ClientBrand"), out);
        String[][] flags = {{"Wur", "[CRITICAL] BLOCKED_BRAND"}, {"Chan", "[CRITICAL] BLOCKED_CHANNEL"},
            {"Sus", "[HIGH] SUSPICIOUS_BRAND"}, {"Sus", "[MEDIUM] SUSPICIOUS_CHANNEL"},
            {"Sus", "[HIGH] CHANNEL_BURST"}, {"Late", "[LOW] BRAND_TIMEOUT"}};
        for (String[] flag : flags) {
            // The severity tag and one space come before the type, so "[CRITICAL] BLOCKED_BRAND"
            // yields "BLOCKED_BRAND".
            String type = flag[1].substring(flag[1].indexOf(' ') + 1);
            assertTrue(out.contains("[to Admin] [FRAC] " + flag[0] + " failed Injection (VL 1.0) " + type + ":"), type);
            assertTrue(out.contains("[to console]   " + flag[1] + "\n"), type);
        }
        assertEquals(5, count(out, "[LOW] TRANSLATION_PROBE_SCHEDULED"), out);
        assertTrue(out.contains("[to Admin] [FRAC] Late failed Injection (VL 1.0) TRANSLATION_PROBE_SCHEDULED:"), out);
        // Only the players with a critical finding, Wur and Chan, are kicked. Sus, with high and
        // medium findings, and Fab stay connected.
        assertTrue(out.contains("[kick] Wur: ") && out.contains("[kick] Chan: "), out);
        assertFalse(out.contains("[kick] Sus") || out.contains("[kick] Fab"), out);
    }

    @Test
    void clientProtectionMessagesAfter40TicksAndOutgoingPacketHandlers() {
        // Debug output is needed for the FINE lines from the outgoing-packet handlers checked
        // below.
        TestServer.withConfig(folder, "debug: true\n");
        // At 20 ticks per second, 40 ticks are 2000 ms. The version marker at 1900 ms falls before
        // that point, and the extra 200 ms carries the run past it.
        String out = TestServer.run(folder, "join Steve", "wait 1900", "frac version", "wait 200",
                "send Steve ENTITY_METADATA", "send Steve ENTITY_EQUIPMENT");
        int marker = out.indexOf("[to console] [FRAC] Version");
        // The first protection message must be printed after the marker, that is, not within the
        // first 1900 ms after joining.
        assertTrue(marker >= 0 && marker < out.indexOf("[packet] Steve xaerominimap:fair_play [1]"), out);
        assertTrue(out.contains("[packet] Steve journeymap:permission surface"), out);
        assertTrue(out.contains("[packet] Steve lunar:apollo {\"disabled\":[\"radar\"]}"), out);
        assertTrue(out.contains("[FRAC] FINE Health spoof pass for viewer Steve"), out);
        assertTrue(out.contains("[FRAC] FINE Equipment spoof pass for viewer Steve"), out);
    }

    @Test
    void transactionPingFollowsTheClientsAnswers() {
        // The first info reading after 200 ms sees a ping measured from answered transactions. The
        // ping is then raised to 500 ms and given 800 ms to be measured again.
        String out = TestServer.run(folder, "join Steve", "wait 200", "frac info Steve",
                "set Steve ping 500", "wait 800", "frac info Steve");
        // Successive find calls read the first and the second info reply in order.
        Matcher ping = Pattern.compile("\\[to console]  Ping: (\\d+)ms").matcher(out);
        assertTrue(ping.find(), out);
        assertTrue(Integer.parseInt(ping.group(1)) > 0, out);
        assertTrue(ping.find(), out);
        int slow = Integer.parseInt(ping.group(1));
        // The second reading must reflect the 500 ms delay while staying below twice that value.
        assertTrue(slow >= 500 && slow < 1000, out);
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so n occurrences always give n + 1 pieces.
        // For example, "a,b," split on "," gives 3 pieces and a count of 2. Pattern.quote makes
        // the brackets in alert text match literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String read(Path file) throws IOException {
        // A missing file reads as empty text, so a contains assertion fails as false instead of
        // throwing.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** A server kept running so that a test can look at or change the data folder between lines. */
    private static final class Live {
        /**
         * Collects everything the server prints. run resets it, so each call returns only its own
         * output.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final StandInServer server;

        Live(Path folder) {
            // The true argument starts with PacketEvents, and the auto-flushing PrintStream writes
            // each line straight into bytes.
            server = new StandInServer(folder.toFile(), true, new PrintStream(bytes, true, UTF_8));
            server.start();
        }

        /** Runs the lines and returns what they printed. */
        String run(String... lines) {
            bytes.reset();
            for (String line : lines) {
                server.run(line);
            }
            return bytes.toString(UTF_8);
        }

        void stop() {
            server.stop();
        }
    }
}
