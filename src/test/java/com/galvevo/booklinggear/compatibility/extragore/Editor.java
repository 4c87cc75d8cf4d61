package com.galvevo.booklinggear.compatibility.extragore;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The way to the Extra Gore editor through the console, and the widgets found on its screens. */
final class Editor {
    static final String PROFILE = "config/extragore/blood_entity_config.json";
    /** Three groups in an order that is not alphabetical. */
    static final String GROUPS = """
            {"version": 1, "defaults": {"color": "#8A0303"}, "groups": {
              "undead": {"entities": ["minecraft:zombie"], "color": "#335522"},
              "farm": {"entities": ["minecraft:cow", "minecraft:pig"]},
              "players": {"entities": ["minecraft:player"], "style": "MIST"}}}
            """;

    private Editor() {
    }

    /** Writes a file of the run folder. */
    static void write(String path, String text) {
        try {
            Path file = Game.runDir().resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Before the boot: no row animations, so rows stay where they are drawn. */
    static void withoutAnimations() {
        write("config/booklinggear/booklinggear-client.toml", "[\"General Settings\"]\nAnimations_Enabled = false\n");
    }

    /** The profiles every editor test starts with: the default one, active, holding {@link #GROUPS}. */
    static void seed() {
        write(PROFILE, GROUPS);
        write("config/extragore/active_profile.txt", "default");
    }

    /** From any screen back to the title, then Bookling Gear's button → the hub → Extra Gore → the blood config. */
    static String open() {
        for (int i = 0; i < 8 && !Game.screen().startsWith("screen: net.minecraft.client.gui.screens.TitleScreen"); i++) {
            Game.send("key 256");
        }
        clickWidget("GuiExecutor");
        Game.clickText("Extra Gore");
        return clickWidget("Blood Entity Config");
    }

    /** The bounds {x, y, width, height} of the first widget whose dump line contains the text. */
    static int[] widget(String text) {
        return widget(null, text);
    }

    /** The same, for the first widget after the line that contains {@code row} (the row's own buttons). */
    static int[] widget(String row, String text) {
        String screen = Game.screen();
        Matcher m = Pattern.compile("\\[(-?\\d+),(-?\\d+) (\\d+)x(\\d+)\\]").matcher("");
        boolean inRow = row == null;
        for (String line : screen.split("\n")) {
            if (inRow && line.contains(text) && m.reset(line).find()) {
                return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
            }
            if (!inRow) inRow = line.contains(row);
        }
        throw new AssertionError("No widget with \"" + text + "\" on:\n" + screen);
    }

    /** Clicks the centre of a widget and returns the screen then shown. */
    static String click(int[] widget) {
        Game.send("click " + (widget[0] + widget[2] / 2) + " " + (widget[1] + widget[3] / 2));
        return Game.screen();
    }

    static String clickWidget(String text) {
        return click(widget(text));
    }

    /** Clicks a button of the row whose dump line contains {@code row}. */
    static String clickInRow(String row, String text) {
        return click(widget(row, text));
    }

    /** Moves the pointer over a drawn string. */
    static String hoverText(String text) {
        int[] at = text(text);
        Game.send("drag " + (at[0] + 2) + " " + (at[1] + 4) + " 0 0");
        return Game.screen();
    }

    private static int[] text(String text) {
        String screen = Game.screen();
        Matcher m = Pattern.compile("(?m)^  (-?\\d+),(-?\\d+): (.*)$").matcher(screen);
        while (m.find()) {
            if (m.group(3).contains(text)) return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        throw new AssertionError("No text \"" + text + "\" on:\n" + screen);
    }

    /** Replaces the text of a box: focus it, select all, type. */
    static void retype(String box, String text) {
        retype(widget(box), text);
    }

    static void retype(int[] box, String text) {
        click(box);
        Game.send("key 269");
        Game.send("key 268 1");
        Game.send("type " + text);
    }

    /** Renders frames until the screen shows the text (for work done off the render thread). */
    static String await(String text) {
        for (int i = 0; i < 50; i++) {
            String screen = Game.screen();
            if (screen.contains(text)) return screen;
            Game.send("frames 5");
        }
        throw new AssertionError("Never shown: \"" + text + "\" on:\n" + Game.screen());
    }
}
