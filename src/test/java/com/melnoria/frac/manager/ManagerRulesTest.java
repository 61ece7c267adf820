/*
 * Exercises the managers of a live FRAC instance directly rather than through command scripts.
 * Before each test a StandInServer starts on a temp folder with CONFIG, Admin joins as op and
 * Steve joins. The tests then call the violation, punishment, alert, exemption and
 * injection-detection managers. Everything the server prints goes into a byte buffer, and
 * printed() returns only the text added since its last call, so each assertion sees only what the
 * latest call printed. config() changes settings at runtime without a reload, and the tests expect
 * the next manager call to use the new value.
 */
package com.melnoria.frac.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.TestServer;
import com.melnoria.frac.data.ClientInfo;
import com.melnoria.frac.data.PlayerData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import standin.StandInServer;

/** Rules of the managers, on live plug-in objects of a stand-in server with Admin (op) and Steve online. */
class ManagerRulesTest {

    /**
     * join-ticks 0 lets Steve be checked right after joining, the long global cooldown lets a
     * second punishment call be blocked, and thresholds 10, 20 and 30 each dispatch one say
     * command. The blocked lists mix empty entries, a blank entry and the malformed regex "[bad"
     * with the usable "evil.*", to show that unusable patterns are skipped.
     */
    private static final String CONFIG = """
            exemptions:
              join-ticks: 0
            punishments:
              global-cooldown: 600000
              commands:
                10: ["say t10 %player%"]
                20: ["say t20 %player%"]
                30: ["say t30 %player%"]
            client-mods:
              client-detection:
                blocked-brands: ["", "   ", "[bad", "evil.*"]
                blocked-channels: [""]
            injection-detection:
              suspicious-channel-patterns: [".*xray.*"]
            """;

    @TempDir
    Path dir;
    /**
     * Shared by the server's print stream and printed().
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandInServer server;
    private FRAC frac;
    private Player steve;
    /**
     * How much of the decoded buffer printed() has already returned.
     */
    private int mark;

    @BeforeEach
    void start() {
        TestServer.withConfig(dir, CONFIG);
        // autoFlush is true, so each printed line reaches the buffer at once.
        server = new StandInServer(dir.toFile(), true, new PrintStream(bytes, true, UTF_8));
        server.start();
        server.run("join Admin op");
        server.run("join Steve");
        frac = FRAC.getInstance();
        steve = Bukkit.getPlayerExact("Steve");
        // Throws away the join output, so the first printed() in a test starts clean.
        printed();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** What the server printed since the last call. */
    private String printed() {
        String all = bytes.toString(UTF_8);
        String since = all.substring(mark);
        mark = all.length();
        return since;
    }

    private void config(String path, Object value) {
        frac.getConfigManager().getConfig().set(path, value);
    }

    @Test
    void decayFloorsAtMinVlAndPrunesEntriesAndPlayersAtOrBelowIt() {
        ViolationManager vm = frac.getViolationManager();
        // Clears everything so that only the three entries below are tracked.
        vm.clearAll();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        vm.addViolation(a, "Speed", 5.0);
        vm.addViolation(a, "Fly", 1.0);
        vm.addViolation(b, "Reach", 0.5);

        vm.decayAll(); // defaults: decay 1.0, min-vl 0.0
        // Speed drops from 5 to 4, Fly from 1 to exactly 0 and is dropped, and b's 0.5 falls to
        // the floor, so b is removed entirely.
        assertEquals(4.0, vm.getViolationLevel(a, "Speed"));
        assertEquals(Set.of("Speed"), vm.getPlayerViolations(a).keySet(), "Fly decayed to exactly min-vl");
        assertEquals(1, vm.getTrackedPlayerCount(), "b had nothing left");

        config("violations.min-vl", 2.0);
        config("violations.decay-amount", 1.5);
        vm.addViolation(a, "Step", 3.0);
        vm.decayAll(); // Speed 4 -> 2.5 stays, Step 3 -> 1.5 floors at 2.0 and is dropped
        assertEquals(2.5, vm.getViolationLevel(a, "Speed"));
        assertEquals(Set.of("Speed"), vm.getPlayerViolations(a).keySet());
    }

    private List<String> punish(double totalVl) {
        frac.getPunishmentManager().checkPunishments(steve, "Speed", totalVl);
        server.run("wait 100"); // commands are dispatched on the next tick
        // Only dispatched commands matter here, not chat or log lines.
        return printed().lines().filter(l -> l.startsWith("[dispatch]")).toList();
    }

    @Test
    void eachThresholdRunsOnceAfterTheGlobalCooldownUntilResetPlayer() {
        // 25 crosses both 10 and 20 at once, and both run in threshold order.
        assertEquals(List.of("[dispatch] say t10 Steve", "[dispatch] say t20 Steve"), punish(25));
        // 35 reaches 30, but the 600000 ms global cooldown started by the first dispatch blocks
        // it.
        assertEquals(List.of(), punish(35), "inside the global cooldown");
        config("punishments.global-cooldown", 0);
        // With the cooldown at 0, only 30 is new, and thresholds that already ran stay done.
        assertEquals(List.of("[dispatch] say t30 Steve"), punish(35), "10 and 20 do not run again");
        assertEquals(List.of(), punish(40));
        frac.getPunishmentManager().resetPlayer(steve.getUniqueId());
        // resetPlayer forgets the thresholds that already ran, so 15 reaches 10 again.
        assertEquals(List.of("[dispatch] say t10 Steve"), punish(15));
    }

    /** Number of alert lines staff received for player and check. */
    private long alert(Player player, String check) {
        // Sends VL 1.0 with detail "test" and counts the lines naming "<player> failed <check>"
        // that were printed since the last call.
        frac.getAlertManager().sendAlert(player, check, 1.0, "test");
        return printed().lines().filter(l -> l.contains(player.getName() + " failed " + check)).count();
    }

    @Test
    void alertCooldownIsPerPlayerAndCheckAndStartsEvenWhenNobodyReceives() throws InterruptedException {
        AlertManager alerts = frac.getAlertManager();
        UUID admin = Bukkit.getPlayerExact("Admin").getUniqueId();
        alerts.disableAlerts(admin); // the only staff member turns his alerts off
        // Nobody receives it, because the only staff member has alerts off.
        assertEquals(0, alert(steve, "Step"));
        alerts.enableAlerts(admin);
        assertEquals(0, alert(steve, "Step"), "the undelivered alert started the cooldown");

        // before is taken before the Speed alert and sent after it, so the cooldown started
        // somewhere between them.
        long before = System.currentTimeMillis();
        assertEquals(1, alert(steve, "Speed"));
        long sent = System.currentTimeMillis();
        assertEquals(0, alert(steve, "Speed"));
        assertEquals(1, alert(steve, "Fly"), "another check");
        assertEquals(1, alert(Bukkit.getPlayerExact("Admin"), "Speed"), "another player");

        // Sleeps until 1.2 s after before. On a slow machine more than 2000 ms may already have
        // passed, so the check is skipped rather than failed.
        Thread.sleep(Math.max(0, before + 1200 - System.currentTimeMillis()));
        long suppressed = alert(steve, "Speed");
        assumeTrue(System.currentTimeMillis() - before < 2000, "machine too slow for the 2000 ms window");
        assertEquals(0, suppressed, "1.2 s after: default cooldown is 2000 ms");
        // 2.3 s after sent is past a 2000 ms cooldown that started no later than sent.
        Thread.sleep(Math.max(0, sent + 2300 - System.currentTimeMillis()));
        assertEquals(1, alert(steve, "Speed"), "2.3 s after");
    }

    /**
     * Carries the expected results for one movement check (Speed) and one combat check (KillAura
     * (rotation)).
     */
    private static Arguments e(String label, Consumer<ManagerRulesTest> setup, boolean movement, boolean combat) {
        return Arguments.of(label, setup, movement, combat);
    }

    static Stream<Arguments> exemptionCases() {
        // frac.bypass, "*", creative mode and a teleport within 2 s exempt both kinds of check. A
        // KillAura exemption covers "KillAura (rotation)" but not Speed. A recent velocity or a
        // 100-tick join window exempts movement only, and a 2.5 s old teleport falls outside the
        // window.
        return Stream.of(
                e("none", t -> { }, false, false),
                e("frac.bypass", t -> t.server.run("perm Steve frac.bypass"), true, true),
                e("manual *", t -> t.exemptions().addExemption(t.steve.getUniqueId(), "*"), true, true),
                e("manual by check name", t -> t.exemptions().addExemption(t.steve.getUniqueId(), "KillAura"),
                        false, true),
                e("creative", t -> t.server.run("set Steve gamemode CREATIVE"), true, true),
                // 40 ticks at 50 ms: a 2000 ms window; times are set when the case runs
                e("teleport 1.5 s ago", t -> t.data().setLastTeleportTime(System.currentTimeMillis() - 1500),
                        true, true),
                e("teleport 2.5 s ago", t -> t.data().setLastTeleportTime(System.currentTimeMillis() - 2500),
                        false, false),
                e("velocity 1.5 s ago", t -> t.data().setLastVelocityTime(System.currentTimeMillis() - 1500),
                        true, false),
                e("join window of 100 ticks", t -> t.config("exemptions.join-ticks", 100), true, false));
    }

    private ExemptionManager exemptions() {
        return frac.getExemptionManager();
    }

    private PlayerData data() {
        return frac.getPlayerDataManager().getPlayerData(steve);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("exemptionCases")
    void exemptionRules(String label, Consumer<ManagerRulesTest> setup, boolean movement, boolean combat) {
        // The setup runs after start(), so the times count back from now, and the join window
        // applies to Steve, who has already joined.
        setup.accept(this);
        assertEquals(movement, exemptions().isExempt(steve, "Speed"), "movement check Speed");
        assertEquals(combat, exemptions().isExempt(steve, "KillAura (rotation)"), "combat check");
    }

    private static List<String> flags(ClientInfo info) {
        // The type of each detection flag, in the order the flags were added.
        return info.getDetectionFlags().stream().map(f -> f.type).toList();
    }

    @Test
    void injectionPatternsSkipBlankAndInvalidEntriesAndMatchIgnoringCase() {
        InjectionDetectionManager injection = frac.getInjectionDetectionManager();
        ClientInfo info = new ClientInfo(steve.getUniqueId(), "Steve");
        // An empty brand and an empty channel with no payload: a blank or empty pattern would
        // match these if it were used, and the invalid "[bad" must not break matching.
        injection.onBrandReceived(steve, info, "");
        injection.onChannelPayload(steve, info, "", new byte[0]);
        assertEquals(List.of(), flags(info), "blank patterns would match an empty brand or channel");

        // "EVILclient" matches evil.* and "mod:XRay" matches .*xray.* only when case is ignored.
        injection.onBrandReceived(steve, info, "EVILclient");
        injection.onChannelPayload(steve, info, "mod:XRay", new byte[0]);
        assertEquals(List.of("BLOCKED_BRAND", "SUSPICIOUS_CHANNEL"), flags(info));
    }
}
