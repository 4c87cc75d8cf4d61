/*
 * Boots the game without FancyMenu and JEI while a FancyMenu title layout still lies in the run
 * folder, and checks that the mod falls back to its own behaviour. The layout's move of Options is
 * not applied, the banner keeps its default place, and the editor's pause preview shows neither
 * FancyMenu's background nor JEI. A WARN-level appender is attached to the "booklinggear" logger
 * before the game boots, so anything the mod logs during startup or the test is collected in
 * LOGGED and must stay empty.
 */
package com.galvevo.booklinggear.compatibility.fancymenu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Without FancyMenu and JEI (a FancyMenu layout file lies in the run folder all the same). */
class CompatWithoutModsTest {
    /**
     * Appenders may run on whichever thread logs, while the test reads the list; a
     * CopyOnWriteArrayList lets both happen without locking.
     */
    private static final List<String> LOGGED = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() throws IOException {
        LoggerContext context = LoggerContext.getContext(false);
        // Built with no filter and no layout; the appender keeps each event's level and formatted
        // message.
        AbstractAppender appender = new AbstractAppender("mod-warnings", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOGGED.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Additive, so events still reach the parent logger's appenders as well as this one.
        LoggerConfig logger = new LoggerConfig("booklinggear", Level.WARN, true);
        logger.addAppender(appender, Level.WARN, null);
        context.getConfiguration().addLogger("booklinggear", logger);
        // Existing loggers only pick up the new LoggerConfig after updateLoggers; without this
        // call the appender would see nothing.
        context.updateLoggers();
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Files.createDirectories(Game.runDir().resolve("config/fancymenu/customization"));
        Game.write("config/fancymenu/customization/title.txt",
                "screen=net.minecraft.client.gui.screens.TitleScreen\nbackground=FM-BACKGROUND\n"
                        + "move.mc_titlescreen_options_button=100,300\n");
        Game.boot("launcher.without=fancymenu,jei");
    }

    /** The banner keeps its offsets, the editor saves offsets alone and previews without a FancyMenu background; nothing is logged. */
    @Test
    void everythingFallsBackQuietly() {
        String title = Game.screen();
        // Options at 327,252 is its vanilla place, not the layout's 100,300, so the layout has no
        // effect without FancyMenu.
        assertTrue(title.contains("\"Options...\"") && title.contains("[327,252 98x20] \"Options...\"")
                && title.contains("GuiExecutor$1 [305,227 22x8]"), title);
        // Banner at (305,227) with size 22x8: (305+11, 227+4) clicks its centre.
        Game.send("click 316 231");
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.clickText("Edit Position");
        Game.send("key 262");
        // In the editor, a click at (20,48) opens the pause-screen preview, which shows "Back to
        // Game".
        Game.send("click 20 48");
        String preview = Game.screen();
        assertTrue(preview.contains(": Back to Game\n"), preview);
        assertFalse(preview.contains("FM-BACKGROUND") || preview.contains("JEI"), preview);
        Game.clickText("Save");
        Game.send("join");
        Game.send("leave");
        // After the key press and Save, the banner sits at x 306 instead of 305; the editor has
        // saved offsets alone.
        assertTrue(Game.screen().contains("GuiExecutor$1 [306,227 22x8]"), Game.screen());
        assertTrue(LOGGED.isEmpty(), LOGGED::toString);
    }
}
