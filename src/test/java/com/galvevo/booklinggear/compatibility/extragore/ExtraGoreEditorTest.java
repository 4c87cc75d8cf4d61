/*
 * Drives the running game through the Extra Gore config editor end to end. A one-time boot creates
 * a chooser folder, puts a script named zenity ahead of PATH, turns off editor animations, writes
 * a general config with ground amalgamation off and boots the game. Each test then starts from
 * Editor.seed() and expects the groups undead, farm and players in that order. Tests act through
 * the Editor and Game helpers, which return a text dump of the current screen, and assert on its
 * strings. They then read the saved profile JSON from the run directory to see what reached disk,
 * and each step acts on the screen the previous one left.
 */
package com.galvevo.booklinggear.compatibility.extragore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.linux.DynamicLinkLoader;

/** The Extra Gore editor with the Extra Gore stand-in, from the title screen; one test per job. */
class ExtraGoreEditorTest {
    /**
     * Folder under the run directory that holds the zenity script, the choice file it prints and
     * the images offered to the chooser; set once in boot and shared by every test.
     */
    private static Path chooser;

    @BeforeAll
    static void boot() throws Exception {
        // createDirectories also succeeds when the folder already exists, so a rerun in the same
        // run directory does not fail here.
        chooser = Files.createDirectories(Game.runDir().resolve("chooser"));
        // Done before the game boots, so the changed PATH is already in place when the game
        // starts.
        fakeDialogProgram();
        Editor.withoutAnimations();
        // Ground amalgamation is switched off so the editor has a disabled setting to warn about;
        // the group edit test expects that warning in the Amalgamation hover text.
        Editor.write("config/extragore/general_blood_config.toml",
                "[surface_behavior.ground]\nground_amalgamation = false\n");
        Game.boot();
    }

    /**
     * On Linux the texture chooser is tinyfd, which runs a dialog program found on PATH (zenity
     * first) and returns the path it prints. A zenity stand-in on PATH prints the file named in
     * chooser/choice, so the chooser is driven without a desktop.
     */
    private static void fakeDialogProgram() throws Exception {
        Path zenity = chooser.resolve("zenity");
        // Any call whose arguments contain --version gets a version line and exit status 0; every
        // other call prints the contents of chooser/choice, which tests rewrite before each Browse
        // click.
        Files.writeString(zenity, "#!/bin/sh\ncase \"$*\" in *--version*) echo 3.44.0; exit 0;; esac\ncat '"
                + chooser.resolve("choice") + "'\n");
        // writeString creates a plain file, and without the execute bit the script could not be
        // run from PATH.
        zenity.toFile().setExecutable(true);
        // System.getenv only reads the environment, so the C library setenv is looked up and
        // called through LWJGL; the stack frame holds the encoded strings only until the try block
        // ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // With handle 0 the lookup uses the process's default symbol search.
            long setenv = DynamicLinkLoader.ndlsym(0L, MemoryUtil.memAddress(stack.ASCII("setenv")));
            // Calls setenv(name, value, 1): the chooser folder goes first so its zenity is found
            // before any installed one, and the 1 makes setenv replace the existing PATH.
            JNI.invokePPI(MemoryUtil.memAddress(stack.UTF8("PATH")),
                    MemoryUtil.memAddress(stack.UTF8(chooser + ":" + System.getenv("PATH"))), 1, setenv);
        }
    }

    @BeforeEach
    void seed() {
        Editor.seed();
    }

    /**
     * Parses the profile file straight from disk; Gson's JsonObject keeps insertion order, so
     * keySet() shows the order the editor wrote the groups in.
     */
    private static JsonObject groups() {
        return JsonParser.parseString(Game.read(Editor.PROFILE)).getAsJsonObject().getAsJsonObject("groups");
    }

    @Test
    void opensTheGroupListOfTheActiveProfileInFileOrder() {
        String screen = Editor.open();
        assertTrue(screen.startsWith("screen: com.galvevo.booklinggear.compatibility.extragore.config.ConfigScreen"), screen);
        // Each row has a handle labelled Move <group>; comparing their offsets in the dump checks
        // the rows follow the file's order, and undead > 0 also proves undead is present.
        int undead = screen.indexOf("\"Move undead\""), farm = screen.indexOf("\"Move farm\""), players = screen.indexOf("\"Move players\"");
        assertTrue(undead > 0 && undead < farm && farm < players, screen);
        for (String text : List.of("Groups (3)", "\"Default\"", "\"Defaults\"", "\"Add Group\"", "\"Save\"")) {
            assertTrue(screen.contains(text), text + " missing:\n" + screen);
        }
    }

    @Test
    void reordersAndRemovesGroupsAndSavesTheListOnlyOverTheFileItRead() {
        Editor.open();
        // Removes players only in the editor; nothing is written yet.
        Editor.clickInRow("Move players", "\"×\"");
        // Rewriting the profile with a trailing space changes it on disk after the editor read it,
        // so Save must refuse instead of overwriting that outside edit.
        Editor.write(Editor.PROFILE, Editor.GROUPS + " ");
        String refused = Editor.clickWidget("\"Save\"");
        assertTrue(refused.contains("blood_entity_config.json changed on disk after the change was staged."), refused);
        // The refused save leaves the outside edit as it was.
        assertEquals(Editor.GROUPS + " ", Game.read(Editor.PROFILE));

        // Reopening reads the file afresh, so the later save is based on the current content.
        Editor.open();
        int[] handle = Editor.widget("Move undead");
        // The press, drag and release all start 10 pixels inside the undead handle; releasing 60
        // pixels lower puts undead last of three, as the status line reports.
        int x = handle[0] + 10, y = handle[1] + 10;
        Game.send("click " + x + " " + y);
        Game.send("drag " + x + " " + y + " 0 60");
        Game.send("release " + x + " " + (y + 60));
        String moved = Game.screen();
        assertTrue(moved.contains("Moved undead to position 3 of 3."), moved);
        int[] farm = Editor.widget("Move farm");
        // Clicks the farm handle and releases it in place, then sends a key; the order is checked
        // only after this and the removal of players.
        Editor.click(farm);
        Game.send("release " + (farm[0] + 10) + " " + (farm[1] + 10));
        Game.send("key 264");
        Editor.clickInRow("Move players", "\"×\"");
        String saved = Editor.clickWidget("\"Save\"");
        // A successful save leaves the editor for the mod config selection screen.
        assertTrue(saved.contains("ModConfigSelectionScreen"), saved);
        assertEquals(List.of("farm", "undead"), List.copyOf(groups().keySet()));
    }

    @Test
    void editsAGroupFieldByFieldAndSavesOnlyThatGroupAtOnce() {
        Editor.open();
        Editor.clickInRow("Move players", "\"×\"");
        // players is removed on the list screen before undead is edited; the final check shows
        // that removal unsaved while the group edit was written.
        Editor.clickInRow("Move undead", "\"Edit\"");
        assertTrue(Editor.hoverText("Amalgamation").contains("Turned off in extragore/general_blood_config: Ground Amalgamation"));

        // Farm clashes with the existing farm group, so names are compared after normalising.
        Editor.retype("Group Name", "Farm");
        assertTrue(Editor.clickWidget("\"Save\"").contains("A group named farm already exists."));
        Editor.retype("Group Name", "Undead Mobs");
        // The normalised name is shown before saving.
        assertTrue(Game.screen().contains("Will be saved as undead_mobs"));
        // 20000 is over the 10000 limit; the refusal uses the path under the new name undead_mobs.
        Editor.retype("\"Count\"", "20000");
        String refused = Editor.clickWidget("\"Save\"");
        assertTrue(refused.contains("root.groups.undead_mobs.count must be a whole number from 0 to 10000."), refused);
        Game.send("key 256");
        Editor.retype("\"Count\"", "50");
        // Clicking the style button labelled DROPS leads to the saved style SPLASH checked below.
        Editor.clickWidget("\"DROPS\"");
        // Viscosity is typed and then undone with its ↶ button, so it must not appear in the saved
        // group.
        Editor.retype("\"Viscosity\"", "0.9");
        Editor.clickInRow("\"Viscosity\"", "\"↶\"");
        Editor.clickWidget("Edit Color");
        Editor.retype("\"Hex\"", "11AA22");
        // The first Save closes the color editor; the second saves the group and returns to the
        // list screen.
        Editor.clickWidget("\"Save\"");
        String back = Editor.clickWidget("\"Save\"");
        assertTrue(back.contains("extragore.config.ConfigScreen"), back);

        JsonObject groups = groups();
        // The renamed group keeps first place and players is still there, so the list-level
        // removal was never written.
        assertEquals(List.of("undead_mobs", "farm", "players"), List.copyOf(groups.keySet()));
        // Only the changed fields are stored; the undone viscosity is absent.
        assertEquals(JsonParser.parseString("{\"entities\":[\"minecraft:zombie\"],\"color\":\"11AA22\",\"count\":50,\"style\":\"SPLASH\"}"),
                groups.get("undead_mobs"));
    }

    @Test
    void editsTheEntitiesWithThePickerAndRefusesBadIds() {
        Editor.open();
        Editor.clickInRow("Move undead", "\"Edit\"");
        Editor.clickWidget("\"Edit\"");
        Editor.clickWidget("\"Add\"");
        // Typing pi narrows the entity list to one match.
        Game.send("type pi");
        assertTrue(Game.screen().contains("1 found, 0 selected"));
        Editor.clickWidget("\"Select\"");
        Editor.clickWidget("\"Done\"");
        int[] pig = Editor.widget("\"Pig");
        // One row per rule: an entity the editor will not add, an ID that does not parse, and
        // Zombie, which resolves to minecraft:zombie already in the list.
        for (String[] refusal : new String[][] {{"creeper", "This entity cannot be added: minecraft:creeper"},
                {"bad!", "Not a valid entity ID: bad!"}, {"Zombie", "Already in the list: minecraft:zombie"}}) {
            Editor.retype(pig, refusal[0]);
            String screen = Editor.clickWidget("\"Done\"");
            assertTrue(screen.contains(refusal[1]), screen);
        }
        Editor.retype(pig, "pig");
        // Typing pig makes the row valid again, so Done accepts a list of two.
        assertTrue(Editor.clickWidget("\"Done\"").contains("Entities: 2"));
        Editor.clickWidget("\"Save\"");
        // The new entity is saved after the existing zombie.
        assertEquals(JsonParser.parseString("[\"minecraft:zombie\",\"minecraft:pig\"]"), groups().getAsJsonObject("undead").get("entities"));
    }

    @Test
    void replacesClearsAndResetsTexturesCheckedOnChoiceAndWrittenOnSave() throws Exception {
        BufferedImage red = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        // Only pixel (0,0) is set, which is enough to tell the written file from the bundled
        // default.
        red.setRGB(0, 0, 0xFFC80000);
        ImageIO.write(red, "png", chooser.resolve("red.png").toFile());
        // A saved undead_1.png that differs from its default gives variant 1 something to reset.
        ImageIO.write(red, "png", Files.createDirectories(Game.runDir().resolve("config/extragore/textures")).resolve("undead_1.png").toFile());
        // A .png name with text inside tests the content check, not just the extension.
        Files.writeString(chooser.resolve("notes.png"), "not an image");

        Editor.open();
        Editor.clickInRow("Move undead", "\"Edit\"");
        Editor.clickWidget("Edit Textures");
        Editor.clickWidget("\"Variant 0\"");
        // The zenity script reads choice at each Browse, so writing it just before the click
        // decides which path comes back.
        Files.writeString(chooser.resolve("choice"), chooser.resolve("notes.png").toString());
        Editor.clickWidget("Browse...");
        // await waits for the status text to appear before the next step.
        Editor.await("The image cannot be used: The file is not an image.");
        Files.writeString(chooser.resolve("choice"), chooser.resolve("red.png").toString());
        Editor.clickWidget("Browse...");
        assertTrue(Editor.await("Image ready. It is written when you save.").contains("red.png"));

        // Variant 2 also gets red.png, and × then drops that staged choice, so the status goes
        // back to No change and no file is written.
        Editor.clickWidget("\"Variant 2\"");
        Editor.clickWidget("Browse...");
        Editor.await("Image ready.");
        assertTrue(Editor.clickWidget("\"×\"").contains("No change"));

        Editor.clickWidget("\"Variant 1\"");
        // Reset to Default becomes active only while the saved file differs from the default, so
        // the test waits for that state.
        Editor.await("\"Reset to Default\" active=true");
        assertTrue(Editor.clickWidget("Reset to Default").contains("The texture will be reset when you save."));
        // Done leaves the texture screen and Save writes the staged images along with the profile.
        Editor.clickWidget("\"Done\"");
        Editor.clickWidget("\"Save\"");

        Path textures = Game.runDir().resolve("config/extragore/textures");
        BufferedImage written = ImageIO.read(textures.resolve("undead_0.png").toFile());
        assertEquals(0xFFC80000, written.getRGB(0, 0));
        // The cleared variant 2 has no file.
        assertFalse(Files.exists(textures.resolve("undead_2.png")));
        try (InputStream bundled = getClass().getResourceAsStream("/assets/extragore/textures/particle/default_1.png")) {
            // The reset variant 1 now matches the bundled default_1.png byte for byte.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(textures.resolve("undead_1.png")));
        }
    }

    @Test
    void managesSavedProfilesAndAsksAboutUnsavedListEdits() {
        Editor.open();
        Editor.clickInRow("Move players", "\"×\"");
        // Switching profile with an unsaved removal asks first, and Discard drops the removal.
        assertTrue(Editor.clickWidget("\"Default\"").contains("This profile has unsaved changes."));
        Editor.clickWidget("\"Discard\"");
        Editor.clickWidget("New Profile");
        Game.send("type My Gore");
        Game.send("key 257");
        // A new profile starts with no groups.
        String selected = Editor.clickWidget("\"My Gore\"");
        assertTrue(selected.contains("\"My Gore\"") && selected.contains("Groups (0)"), selected);

        Editor.clickWidget("\"My Gore\"");
        Editor.clickWidget("Copy My Gore");
        assertTrue(Editor.clickWidget("\"Copy\"").contains("Copied. My Gore Copy is now the active profile."));
        // The closing quote ends the match at My Gore, so this picks the rename button for My Gore
        // and not for My Gore Copy.
        Editor.clickWidget("Rename My Gore\"");
        Game.send("type Red Rain");
        Game.send("key 257");
        // Removing the renamed profile leaves My Gore Copy active.
        Editor.clickInRow("\"Red Rain\"", "\"×\"");
        String removed = Editor.clickWidget("\"Remove\"");
        assertTrue(removed.contains("\"My Gore Copy\"") && !removed.contains("Red Rain"), removed);

        Path profiles = Game.runDir().resolve("config/extragore/profiles");
        // Profiles are stored as folders named with the normalised profile name.
        assertTrue(Files.isRegularFile(profiles.resolve("my_gore_copy/blood_entity_config.json")));
        assertFalse(Files.exists(profiles.resolve("red_rain")));
        assertFalse(Files.exists(profiles.resolve("my_gore")));
        assertEquals("my_gore_copy", Game.read("config/extragore/active_profile.txt"));
        // Editor.PROFILE still holds three groups, so the discarded removal of players was never
        // written.
        assertEquals(3, groups().size());
    }
}
