/*
 * Builds the client config spec in a static initialiser, and registerConfig attaches it to the mod
 * under a subfolder named after the mod id. One section holds general settings: on/off switches,
 * the button type, the update notice mode and six pixel offsets limited to -400..400. A second
 * section holds example values, one of each kind. Before registering, registerConfig creates the
 * subfolder and moves an older file from the config root into it. Other classes read the public
 * static values directly.
 */
package com.galvevo.booklinggear;

import com.galvevo.booklinggear.update.UpdateMode;
import com.galvevo.booklinggear.util.screen.GuiType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfiguration {
    private static final String CLIENT_FILE_NAME = "booklinggear-client.toml";
    /**
     * Relative path, so the file ends up at <config dir>/booklinggear/booklinggear-client.toml,
     * the same place registerConfig moves the old file to.
     */
    private static final String CLIENT_FILE_PATH = BooklingGear.MOD_ID + "/" + CLIENT_FILE_NAME;
    /**
     * Assigned at the end of the static block, after every value has been defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    // MAIN SETTINGS
    public static final ModConfigSpec.BooleanValue MAIN;
    public static final ModConfigSpec.BooleanValue MIRROR;
    public static final ModConfigSpec.EnumValue<GuiType> GUI_TYPE;
    public static final ModConfigSpec.BooleanValue ANIMATIONS_ENABLED;
    public static final ModConfigSpec.EnumValue<UpdateMode> MOD_UPDATES;


    // Button offsets relative to their default locations.
    public static final ModConfigSpec.IntValue BANNER_OFFSET_X;
    public static final ModConfigSpec.IntValue BANNER_OFFSET_Y;
    public static final ModConfigSpec.IntValue BANNER_PAUSE_OFFSET_X;
    public static final ModConfigSpec.IntValue BANNER_PAUSE_OFFSET_Y;
    public static final ModConfigSpec.IntValue BOOK_OFFSET_X;
    public static final ModConfigSpec.IntValue BOOK_OFFSET_Y;

    // Example values, one of each kind
    public static final ModConfigSpec.BooleanValue EXAMPLE_BOOLEAN;
    public static final ModConfigSpec.ConfigValue<String> EXAMPLE_STRING;
    public static final ModConfigSpec.EnumValue<ExampleMode> EXAMPLE_ENUM;
    public static final ModConfigSpec.ConfigValue<String> EXAMPLE_COLOR;
    public static final ModConfigSpec.ConfigValue<java.util.List<? extends String>> EXAMPLE_LIST;

    public static void registerConfig(ModContainer modContainer) {
        Path configRoot = FMLPaths.CONFIGDIR.get();
        Path modDir = configRoot.resolve(BooklingGear.MOD_ID);
        try {
            // A failure here is only logged. Registration still goes ahead, and the move below may
            // then fail too.
            Files.createDirectories(modDir);
        } catch (IOException e) {
            BooklingGear.LOGGER.warn("Failed creating config folder {}", modDir, e);
        }

        Path oldPath = configRoot.resolve(CLIENT_FILE_NAME);
        Path newPath = modDir.resolve(CLIENT_FILE_NAME);
        // Migration runs only when the old file exists and the new one does not. An existing file
        // in the subfolder is therefore never overwritten, and in that case the old file stays
        // where it is.
        if (Files.exists(oldPath) && Files.notExists(newPath)) {
            try {
                Files.move(oldPath, newPath);
                BooklingGear.LOGGER.info("Moved config from {} to {}", oldPath, newPath);
            } catch (IOException e) {
                BooklingGear.LOGGER.warn("Failed moving config from {} to {}", oldPath, newPath, e);
            }
        }

        // Registration is skipped for a spec with no entries.
        if (!SPEC.isEmpty()) {
            modContainer.registerConfig(ModConfig.Type.CLIENT, SPEC, CLIENT_FILE_PATH);
        }
    }

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push opens a TOML section and each pop closes one; the pushes and pops must balance
        // before build. General Settings is closed at the first pop.
        builder.translation("booklinggear.config.general").push("General Settings");

        // comment and translation attach to the next define call, so each must sit right before
        // the value it describes.
        builder.comment("Enable or disable configuration screen to edit in live different Quillfern's mod settings.");
        MAIN = builder.translation("booklinggear.config.config_screen").define("Config_Screen", true);

        builder.comment("Determines which side the banner configuration appears on.");
        MIRROR = builder.translation("booklinggear.config.mirrored_banner").define("Mirrored_Banner", true);

        builder.comment("Select the type of configuration button to display.");
        GUI_TYPE = builder.translation("booklinggear.config.button_type").defineEnum("Button_Type", GuiType.BANNER);

        builder.comment("Turn on/off animations within the config screen.");
        ANIMATIONS_ENABLED = builder.translation("booklinggear.config.animations_enabled").define("Animations_Enabled", true);

        builder.comment("When to show in game update notices:\n\n" +
                "NONE = Never.\n" +
                "SESSION = Once after the client starts.\n" +
                "WORLD_JOIN = Every time you join a world/server.\n");
        MOD_UPDATES = builder.translation("booklinggear.config.update_notices").defineEnum("Update_Notices", UpdateMode.SESSION);

        // Button offsets relative to their default locations.
        builder.comment("Pixel offsets applied to the config buttons relative to their default locations.\n" +
                "Positive X moves right, negative X moves left.\n" +
                "Positive Y moves down, negative Y moves up.\n");
        // Offsets outside -400..400 are not accepted by the spec. The Y defaults 7 and -6 shift
        // the two banners from their base points: the title banner's 167 on a 270-high screen
        // becomes 174.
        BANNER_OFFSET_X = builder.translation("booklinggear.config.banner_offset_x").defineInRange("Banner_Offset_X", 0, -400, 400);
        BANNER_OFFSET_Y = builder.translation("booklinggear.config.banner_offset_y").defineInRange("Banner_Offset_Y", 7, -400, 400);
        BANNER_PAUSE_OFFSET_X = builder.translation("booklinggear.config.banner_pause_offset_x").defineInRange("Banner_Pause_Offset_X", 0, -400, 400);
        BANNER_PAUSE_OFFSET_Y = builder.translation("booklinggear.config.banner_pause_offset_y").defineInRange("Banner_Pause_Offset_Y", -6, -400, 400);
        BOOK_OFFSET_X     = builder.translation("booklinggear.config.book_offset_x").defineInRange("Book_Offset_X", 0, -400, 400);
        BOOK_OFFSET_Y     = builder.translation("booklinggear.config.book_offset_y").defineInRange("Book_Offset_Y", 0, -400, 400);

        builder.pop();

        // Example values, one of each kind
        builder.translation("booklinggear.config.examples").push("Example Config Settings");

        // Basic Values and Special Editors are nested inside Example Config Settings and closed by
        // their own pops.
        builder.translation("booklinggear.config.basic_values").push("Basic Values");
        builder.comment("Stores a true or false value.");
        EXAMPLE_BOOLEAN = builder.translation("booklinggear.config.example_boolean").define("Example_Boolean", true);

        builder.comment("Stores String, Integer, Long, Float and Double values.");
        EXAMPLE_STRING = builder.translation("booklinggear.config.example_string").define("Example_String_Value", "example");

        builder.comment("Stores one choice from a fixed set. Left click selects the next value. Right click selects the previous value.");
        EXAMPLE_ENUM = builder.translation("booklinggear.config.example_enum").defineEnum("Example_Enum", ExampleMode.MEDIUM);
        builder.pop();

        builder.translation("booklinggear.config.special_editors").push("Special Editors");
        builder.comment("Stores an RGB or ARGB color value.");
        // Stored as a plain hex string with no format check of its own.
        EXAMPLE_COLOR = builder.translation("booklinggear.config.example_color").define("Example_Color", "00FFFF");

        builder.comment("Stores a list of registry names.");
        // translation is set on its own line because defineList is not chained, but it still
        // applies to that next define.
        builder.translation("booklinggear.config.example_list");
        // The element check only requires a String, so entries are not verified as registry names
        // here.
        EXAMPLE_LIST = builder.defineList(
                "Example_List", List.of("minecraft:grass_block","minecraft:dirt","minecraft:rooted_dirt"), (Object s) -> s instanceof String);
        builder.pop();

        // Closes Example Config Settings, leaving the builder at the root before build.
        builder.pop();

        SPEC = builder.build();
    }
    /**
     * Values behind EXAMPLE_ENUM. defineEnum keeps the selected constant's name in the file, so
     * renaming a constant changes what the file stores.
     */
    public enum ExampleMode {
        LOW,
        MEDIUM,
        HIGH
    }

}
