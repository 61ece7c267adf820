/*
 * Checks how ClientInfo turns a brand string into a client type, and which fabric, forge and
 * suspicious flags stay set across later brands. It also checks how a detection flag's severity
 * decides suspicion. Two tests run TestServer twice on one folder to show that a session written
 * to client-history.yml on quit or kick is read back by the next server.
 */
package com.melnoria.frac.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnoria.frac.TestServer;
import com.melnoria.frac.data.ClientInfo.ClientType;
import com.melnoria.frac.data.ClientInfo.DetectionFlag;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ClientInfoTest {

    private static ClientInfo info() {
        // A random UUID on each call keeps every case's object separate.
        return new ClientInfo(UUID.randomUUID(), "Steve");
    }

    /**
     * nullValues turns NULL into a real null brand and the quoted '' into an empty string, and
     * both end as UNKNOWN with no flags. A suspicious keyword wins over a fabric match, but the
     * fabric flag still gets set.
     */
    @ParameterizedTest(name = "\"{0}\" -> {1}")
    @CsvSource(nullValues = "NULL", value = {
            "vanilla, VANILLA, false, false, false",
            "lunarclient:1.8.9, LUNAR, false, false, false",
            "fabric, FABRIC, true, false, false",
            "forge, FORGE, false, true, false",
            "Fabric-Wurst, SUSPICIOUS, true, false, true", // suspicious keyword overrides, any case
            "my-client, UNKNOWN, false, false, false",
            "NULL, UNKNOWN, false, false, false",
            "'', UNKNOWN, false, false, false"
    })
    void brandClassification(String brand, ClientType type, boolean fabric, boolean forge, boolean suspicious) {
        ClientInfo info = info();
        info.setClientBrand(brand);
        assertEquals(type, info.getClientType());
        assertEquals(fabric, info.isFabricClient(), "fabric flag");
        assertEquals(forge, info.isForgeClient(), "forge flag");
        assertEquals(suspicious, info.isFlaggedAsSuspicious(), "suspicious flag");
    }

    @Test
    void suspiciousAndModFlagsStickAcrossLaterBrands() {
        ClientInfo info = info();
        // The type follows the latest brand (forge, meteor, vanilla), but the forge and suspicious
        // flags set by earlier brands stay.
        info.setClientBrand("forge");
        info.setClientBrand("meteor");
        info.setClientBrand("vanilla");
        assertEquals(ClientType.VANILLA, info.getClientType());
        assertTrue(info.isFlaggedAsSuspicious());
        // An empty brand moves the type back to UNKNOWN and clears no flag.
        info.setClientBrand("");
        assertEquals(ClientType.UNKNOWN, info.getClientType());
        assertTrue(info.isForgeClient() && info.isFlaggedAsSuspicious(), "an empty brand resets only the type");
    }

    @ParameterizedTest(name = "{0} -> suspicious {1}")
    @CsvSource({"LOW, false", "MEDIUM, false", "HIGH, true", "CRITICAL, true"})
    void highAndCriticalFlagsMarkSuspicious(String severity, boolean suspicious) {
        ClientInfo info = info();
        // Only HIGH and CRITICAL severities make the object suspicious.
        info.addDetectionFlag(new DetectionFlag("TEST", "test", severity));
        assertEquals(suspicious, info.isFlaggedAsSuspicious());
    }

    @Test
    void aQuitSessionIsWrittenAndReadBackByTheNextServer(@TempDir Path dir) throws IOException {
        // First server: Steve joins, sends a fabric brand and one more channel payload, then
        // quits, and the quit writes his session to the file.
        TestServer.run(dir,
                "join Steve",
                "packet Steve PLUGIN_MESSAGE minecraft:brand fabric",
                "packet Steve PLUGIN_MESSAGE xaero:minimap hello",
                "quit Steve");
        String file = Files.readString(dir.resolve("client-history.yml"));
        assertTrue(file.contains("brand: fabric") && file.contains("- xaero:minimap"), file);

        // The second server uses the same folder, so the stored session plus the new one make 2
        // sessions.
        String out = TestServer.run(dir,
                "join Admin op",
                "join Steve",
                "as Admin frac history Steve");
        assertTrue(out.contains("Client history for Steve (2 sessions):"), out);
        // Channels: 2 counts minecraft:brand and xaero:minimap.
        assertTrue(out.contains("- Steve | Brand: fabric (Fabric) | Version: 1.21 (protocol 767)"
                + " | IP: 127.0.0.1 | Ping: 0ms | Channels: 2"), out);
    }

    @Test
    void aStoredSessionKeepsItsLoginTimeAndSuspicionAcrossARestart(@TempDir Path dir) throws IOException {
        // a blocked channel marks the session suspicious and kicks, which archives it
        TestServer.run(dir, "join Steve", "packet Steve PLUGIN_MESSAGE wurst:main x", "wait 100");
        // The login time written when the first server stopped.
        String saved = loginTime(dir);
        // The second server stops again and rewrites the file.
        String out = TestServer.run(dir, "join Admin op", "join Steve", "as Admin frac history Steve");
        assertTrue(out.contains("(2 sessions):\n[to Admin] - Steve | Brand: unknown (Unknown) | Version: 1.21 (protocol 767)"
                + " | IP: 127.0.0.1 | Ping: 0ms | Channels: 1 | SUSPICIOUS\n"), out);
        assertEquals(saved, loginTime(dir), "the save at the second stop keeps the login time");
    }

    private static String loginTime(Path dir) throws IOException {
        // Takes the first loginTime: value in the file and fails if there is none.
        Matcher m = Pattern.compile("loginTime: (\\d+)").matcher(Files.readString(dir.resolve("client-history.yml")));
        assertTrue(m.find());
        return m.group(1);
    }
}
