package com.melnoria.frac.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnoria.frac.FRAC;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.StandInServer;

class NetworkRulesTest {

    @TempDir
    static Path dir;
    private static StandInServer server;

    @BeforeAll
    static void start() {
        server = new StandInServer(dir.toFile(), true, new PrintStream(OutputStream.nullOutputStream()));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void transactionIdsRunFrom1To32767ThenWrapTo1() {
        TransactionTracker tracker = new TransactionTracker(FRAC.getInstance());
        UUID player = UUID.randomUUID();
        for (int i = 1; i <= Short.MAX_VALUE; i++) {
            assertEquals(i, tracker.nextId(player));
        }
        // After 32767 the counter wraps to 1, skipping 0 and negative shorts.
        assertEquals(1, tracker.nextId(player));
        assertEquals(2, tracker.nextId(player));
        assertEquals(Short.MAX_VALUE, tracker.pendingCount(player), "a reused id replaces its older entry");
    }

    @Test
    void purgeKeepsAnEntryExactlyAtTheTimeoutAndDropsOlderOnes() throws InterruptedException {
        // With a timeout of 0, only an entry aged exactly 0 ms survives a purge.
        FRAC.getInstance().getConfigManager().getConfig().set("lag-compensation.transaction-timeout", 0);
        TransactionTracker tracker = new TransactionTracker(FRAC.getInstance());
        UUID player = UUID.randomUUID();
        boolean sameMillisecond = false;
        // age 0 equals the timeout of 0 only when the id and the purge fall in the same millisecond
        for (int attempt = 0; attempt < 100 && !sameMillisecond; attempt++) {
            // Clearing first keeps an entry from an earlier failed attempt out of the count.
            tracker.clear(player);
            long before = System.currentTimeMillis();
            tracker.nextId(player);
            tracker.purgeTimedOut();
            // The id and the purge both happen between before and this reading, so equal readings
            // put all three in one millisecond.
            sameMillisecond = System.currentTimeMillis() == before;
        }
        assertTrue(sameMillisecond);
        assertEquals(1, tracker.pendingCount(player));
        // 20 ms later the entry is at least 20 ms old, past the timeout of 0.
        Thread.sleep(20);
        tracker.purgeTimedOut();
        assertEquals(0, tracker.pendingCount(player));
    }

    private static final UUID TARGET = UUID.randomUUID();

    /** Eye at (0, 0.9, 0): a target whose feet are at (d, 0, 0) has its body centre d away. */
    private static double distance(PositionHistory history, int lagMs) {
        return history.minDistanceInPingWindow(TARGET, 0, 0.9, 0, lagMs, 99.0);
    }

    @ParameterizedTest(name = "lag {0} ms -> {1}")
    @CsvSource({
            "100, 3.0",   // the sample lies 100 ms after now - lag: inside +-150 ms
            "-400, 3.0",  // negative lag counts as 0
            "400, 99.0"   // 400 ms before the sample: a miss returns the live value
    })
    void rewindWindowAroundNowMinusLag(int lagMs, double expected) {
        PositionHistory history = new PositionHistory();
        // Recorded now with feet at (3, 0, 0), so the body centre is 3 away and the sample sits at
        // the current time.
        history.record(TARGET, (short) 1, 3, 0, 0);
        assertEquals(expected, distance(history, lagMs), 1e-9);
    }

    @Test
    void minimumOverTheSamplesInsideTheWindowOnly() throws InterruptedException {
        PositionHistory history = new PositionHistory();
        assertEquals(99.0, distance(history, 0), "no history at all");
        history.record(TARGET, (short) 1, 1, 0, 0);
        // The distance-1 sample ends up over 150 ms before the query, so it must not win the
        // minimum.
        Thread.sleep(400); // now more than 150 ms old
        history.record(TARGET, (short) 2, 4, 0, 0);
        history.record(TARGET, (short) 3, 3, 0, 0);
        history.record(TARGET, (short) 4, 5, 0, 0);
        // Of the in-window samples at 4, 3 and 5, the minimum is 3.
        assertEquals(3.0, distance(history, 0), 1e-9);
    }

    @Test
    void keepsTheNewest40Samples() {
        PositionHistory history = new PositionHistory();
        history.record(TARGET, (short) 0, 1, 0, 0);
        for (int i = 1; i < 40; i++) {
            history.record(TARGET, (short) i, 5, 0, 0);
        }
        assertEquals(1.0, distance(history, 0), 1e-9, "40 samples: the first is still there");
        history.record(TARGET, (short) 40, 5, 0, 0);
        assertEquals(5.0, distance(history, 0), 1e-9, "41st sample drops the first");
    }
}
