// Stand-in for Minecraft 1.21.1's Util (not the game's code): only what Bookling Gear calls.
package net.minecraft;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.neoforged.launcher.game.Console;

/** Clock, worker pool and platform helpers. */
public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    /** Monotonic milliseconds. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The pool for background work. */
    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** The operating system the game runs on. */
    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /** Operating systems; opening a link prints it to the console instead of starting a browser. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** Opens a web address: prints {@code Opened URI: <uri>}. */
        public void openUri(URI uri) {
            Console.print("Opened URI: " + uri);
        }

        /** Opens a web address given as text (an invalid one is an IllegalArgumentException). */
        public void openUri(String uri) {
            openUri(URI.create(uri));
        }
    }
}
