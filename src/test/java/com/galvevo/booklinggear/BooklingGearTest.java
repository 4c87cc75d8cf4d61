package com.galvevo.booklinggear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mod's start on an empty run folder: its client config is written, and another mod's IMC
 * registrations (src/test's ImcSenderMod) reach ModInfoRegistry.
 */
class BooklingGearTest {
    @BeforeAll
    static void boot() {
        Game.boot("imcsender.send=true");
    }

    /** The first start writes every section, default and comment of ModConfiguration, in order. */
    @Test
    void firstStartWritesTheClientConfig() {
        List<String> lines = Game.read("config/booklinggear/booklinggear-client.toml").lines()
                .map(String::strip).filter(line -> !line.isEmpty()).toList();
        assertEquals(List.of(
                "[\"General Settings\"]",
                "#Enable or disable configuration screen to edit in live different Quillfern's mod settings.",
                "Config_Screen = true",
                "#Determines which side the banner configuration appears on.",
                "Mirrored_Banner = true",
                "#Select the type of configuration button to display.",
                "Button_Type = \"BANNER\"",
                "#Turn on/off animations within the config screen.",
                "Animations_Enabled = true",
                "#When to show in game update notices:", "#", "#NONE = Never.",
                "#SESSION = Once after the client starts.", "#WORLD_JOIN = Every time you join a world/server.", "#",
                "Update_Notices = \"SESSION\"",
                "#Pixel offsets applied to the config buttons relative to their default locations.",
                "#Positive X moves right, negative X moves left.", "#Positive Y moves down, negative Y moves up.", "#",
                "Banner_Offset_X = 0", "Banner_Offset_Y = 7", "Banner_Pause_Offset_X = 0", "Banner_Pause_Offset_Y = -6",
                "Book_Offset_X = 0", "Book_Offset_Y = 0",
                "[\"Example Config Settings\".\"Basic Values\"]",
                "#Stores a true or false value.",
                "Example_Boolean = true",
                "#Stores String, Integer, Long, Float and Double values.",
                "Example_String_Value = \"example\"",
                "#Stores one choice from a fixed set. Left click selects the next value. Right click selects the previous value.",
                "Example_Enum = \"MEDIUM\"",
                "[\"Example Config Settings\".\"Special Editors\"]",
                "#Stores an RGB or ARGB color value.",
                "Example_Color = \"00FFFF\"",
                "#Stores a list of registry names.",
                "Example_List = [\"minecraft:grass_block\", \"minecraft:dirt\", \"minecraft:rooted_dirt\"]"), lines);
    }

    /**
     * JSON (with and without a display name) and typed registrations show among the missing mods,
     * one for a built-in id replaces it; a payload without modid, one of another type and one
     * under another method are skipped without stopping the messages after them.
     */
    @Test
    void otherModsRegisterOverImc() {
        Game.send("click 316 231");
        Game.click("Missing Mods");
        String missing = Game.screen();
        for (String shown : List.of(": Json Mod\n", ": bareid\n", ": Typed Mod\n", ": Renamed Cage\n", ": Lit it Up\n")) {
            assertTrue(missing.contains(shown), shown + "in:\n" + missing);
        }
        for (String skipped : List.of("No Id", "othermethod", "Parrot's Cage")) {
            assertFalse(missing.contains(skipped), skipped + " in:\n" + missing);
        }
    }
}
