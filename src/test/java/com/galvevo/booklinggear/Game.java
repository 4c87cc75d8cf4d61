package com.galvevo.booklinggear;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.launcher.ClientLauncher;

/**
 * Boots the client through the launcher, as the README's start does, and drives it with console
 * commands. Surefire forks one JVM per test class, so each test class boots one game: set files in
 * {@link #runDir()} and system properties before {@link #boot}. Game classes live in the launcher's
 * own class loader, so tests only read what the console prints and the files in the run folder.
 */
public final class Game {
    private static final Pattern WIDGET = Pattern.compile("\\[(-?\\d+),(-?\\d+) (\\d+)x(\\d+)\\] \"(.*)\" active=");
    private static Path runDir;
    private static Function<String, String> console;

    private Game() {
    }

    /** The run folder of this test class (config/, booklinggear_data/), made on first use. */
    public static Path runDir() {
        if (runDir == null) {
            try {
                runDir = Files.createTempDirectory("booklinggear-run");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return runDir;
    }

    /** Boots the game with the given {@code key=value} system properties; it opens on the title screen. */
    public static void boot(String... properties) {
        System.setProperty("booklinggear.runDir", runDir().toString());
        for (String property : properties) {
            int eq = property.indexOf('=');
            System.setProperty(property.substring(0, eq), property.substring(eq + 1));
        }
        console = ClientLauncher.boot();
    }

    /** Runs one console command and returns what it printed. */
    public static String send(String command) {
        return console.apply(command);
    }

    /** The dump of the open screen. */
    public static String screen() {
        return send("screen");
    }

    /** Clicks the centre of the first widget whose message contains the text; fails when none does. */
    public static String click(String text) {
        Matcher m = WIDGET.matcher(screen());
        while (m.find()) {
            if (m.group(5).contains(text)) {
                int x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2;
                int y = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2;
                return send("click " + x + " " + y);
            }
        }
        throw new AssertionError("No widget with \"" + text + "\" on:\n" + screen());
    }

    /** Clicks just inside the first string drawn in the last frame that equals the text; fails when none does. */
    public static String clickText(String text) {
        int[] at = textAt(text);
        return send("click " + (at[0] + 1) + " " + (at[1] + 4));
    }

    /** Where the first string drawn in the last frame that equals the text starts, as {x, y}; fails when none does. */
    public static int[] textAt(String text) {
        Matcher m = Pattern.compile("^  (-?\\d+),(-?\\d+): " + Pattern.quote(text) + "$", Pattern.MULTILINE).matcher(screen());
        if (!m.find()) throw new AssertionError("No text \"" + text + "\" on:\n" + screen());
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** Goes back to the title screen with Escape and opens the config hub from the title banner. */
    public static void openHub() {
        for (int i = 0; i < 5 && !screen().startsWith("screen: net.minecraft.client.gui.screens.TitleScreen"); i++) {
            send("key 256");
        }
        send("click 316 231");
    }

    /** Writes a file of the run folder, with its folders; before {@link #boot}, it seeds the start. */
    public static void write(String path, String text) {
        try {
            Path file = runDir().resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a file of the run folder. */
    public static String read(String path) {
        try {
            return Files.readString(runDir().resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
