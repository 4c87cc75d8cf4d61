// Stand-in launcher part (not NeoForge's code): the text output of the console commands.
package net.neoforged.launcher.game;

/** Collects what the current console command prints; prints to System.out when nothing captures. */
public final class Console {
    private static StringBuilder captured;

    private Console() {
    }

    /** Prints one line: into the current command's output, or to System.out when no command runs. */
    public static synchronized void print(String line) {
        if (captured != null) {
            captured.append(line).append('\n');
        } else {
            System.out.println(line);
        }
    }

    /** Starts capturing the printed lines (GameMain, around one command). */
    static synchronized void startCapture() {
        captured = new StringBuilder();
    }

    /** Ends capturing and returns the lines printed since {@link #startCapture()}. */
    static synchronized String endCapture() {
        String text = captured == null ? "" : captured.toString();
        captured = null;
        return text;
    }
}
