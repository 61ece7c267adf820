package com.melnoria.frac;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process on a data folder, as the program itself joins the parts,
 * and returns what it printed.
 */
public final class TestServer {

    /** Movement checks are exempt for 5 s after joining by default; tests join and act at once. */
    public static final String NO_JOIN_EXEMPTION = "exemptions:\n  join-ticks: 0\n";

    private TestServer() {}

    /** Writes config.yml into the data folder before the server starts. */
    public static Path withConfig(Path folder, String yaml) {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("config.yml"), yaml);
            return folder;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts with PacketEvents, runs the lines, stops, and returns everything printed. */
    public static String run(Path folder, String... lines) {
        return StandInServer.run(folder.toFile(), true, lines);
    }
}
