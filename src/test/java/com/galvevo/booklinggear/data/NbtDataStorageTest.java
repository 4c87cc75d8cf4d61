package com.galvevo.booklinggear.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test mod bgtest stores data at client setup: saves, updates, loads and a flag in a subfolder
 * through the static calls, a registered handle updated twice, and loads or updates of two files
 * that are not NBT. Its results come back through its /bgapi report.
 */
class NbtDataStorageTest {
    private static final byte[] CORRUPT = "not nbt".getBytes(StandardCharsets.UTF_8);
    private static Path data;

    @BeforeAll
    static void boot() throws IOException {
        data = Game.runDir().resolve("booklinggear_data");
        Files.createDirectories(data.resolve("bgtest"));
        Files.write(data.resolve("bgtest/corrupt.nbt"), CORRUPT);
        Files.write(data.resolve("bgtest/broken.nbt"), CORRUPT);
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
    }

    /** What was written reads back, in gzip NBT files under booklinggear_data/bgtest, with no temporary file left. */
    @Test
    void anotherModsDataIsWrittenToItsFolderAndReadBack() throws IOException {
        String report = Game.send("chat /bgapi report");
        for (String line : List.of("save: true", "update: true", "load: {name:\"gear\",volume:3}", "setBoolean: true",
                "getBoolean: true false", "handle: null then {uses:2} same handle true")) {
            assertTrue(report.contains(line + "\n"), line + " in:\n" + report);
        }
        assertTrue(unzip(data.resolve("bgtest/settings.nbt")).contains("volume"));
        assertTrue(unzip(data.resolve("bgtest/flags/lamp.nbt")).contains("lit"));
        assertTrue(unzip(data.resolve("bgtest/handle.nbt")).contains("uses"));
        try (Stream<Path> files = Files.walk(data)) {
            assertFalse(files.anyMatch(file -> file.toString().endsWith(".tmp")));
        }
    }

    /** A file that is not NBT is set aside as .bak: a load reads it as empty, an update is refused. */
    @Test
    void aCorruptFileIsSetAsideAndReadsAsEmpty() throws IOException {
        String report = Game.send("chat /bgapi report");
        assertTrue(report.contains("load corrupt: {}\n") && report.contains("update corrupt: false\n"), report);
        for (String name : List.of("corrupt", "broken")) {
            assertFalse(Files.exists(data.resolve("bgtest/" + name + ".nbt")), name);
            assertArrayEquals(CORRUPT, Files.readAllBytes(data.resolve("bgtest/" + name + ".nbt.bak")), name);
        }
    }

    /** Names and namespaces that would leave their folder are refused, and nothing is written outside. */
    @Test
    void aNameThatEscapesItsFolderIsRefused() {
        String report = Game.send("chat /bgapi report");
        assertTrue(report.contains("escaping name: IllegalArgumentException NBT data path escapes booklinggear_data: bgtest:../escaped\n")
                && report.contains("escaping namespace: IllegalArgumentException NBT data path escapes booklinggear_data: ..:escaped\n")
                && report.contains("escaping handle: IllegalArgumentException NBT data path escapes booklinggear_data: bgtest:flags/../../escaped\n"),
                report);
        assertFalse(Files.exists(data.resolve("escaped.nbt")));
        assertFalse(Files.exists(Game.runDir().resolve("escaped.nbt")));
    }

    private static String unzip(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
