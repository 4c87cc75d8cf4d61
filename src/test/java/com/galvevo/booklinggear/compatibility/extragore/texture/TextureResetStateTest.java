/*
 * Checks TextureResetState.read(config, group, isDefaults) and canReset(variant, staged), which
 * offers a reset only while the slot's saved file differs from its default and nothing is staged
 * for it. The texture files go in a textures folder beside the config path.
 */
package com.galvevo.booklinggear.compatibility.extragore.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When a texture slot offers "Reset to Default": only while its saved file differs from the default it would get. */
class TextureResetStateTest {
    /**
     * An empty staged map, meaning no pending choices.
     */
    private static final Map<Integer, TextureImport.Prepared> NONE = Map.of();

    @TempDir
    Path dir;

    @Test
    void aSlotCanBeResetWhenItsSavedFileDiffersFromItsDefaultAndNothingIsStagedForIt() throws IOException {
        Path config = dir.resolve("blood_entity_config.json");
        Path textures = Files.createDirectory(dir.resolve("textures"));
        // blood_0 differs from the bundled default and blood_1 is a copy of default_1, so among
        // the blood slots only variant 0 can be reset; default_3.png belongs to the defaults.
        TextureImportTest.image(textures.resolve("blood_0.png"), "png", 16, 16, 0xFFFF0000);
        try (InputStream bundled = getClass().getResourceAsStream("/assets/extragore/textures/particle/default_1.png")) {
            Files.copy(bundled, textures.resolve("blood_1.png"));
        }
        TextureImportTest.image(textures.resolve("default_3.png"), "png", 16, 16, 0xFFFF0000);

        TextureResetState group = TextureResetState.read(config, "blood", false);
        assertEquals(List.of(true, false, false, false, false),
                List.of(group.canReset(0, NONE), group.canReset(1, NONE), group.canReset(2, NONE), group.canReset(3, NONE), group.canReset(-1, NONE)));
        // A reset already staged for variant 0 hides the option.
        assertEquals(false, group.canReset(0, Map.of(0, TextureImport.Prepared.reset())));

        // blood.png is the file for variant -1, so it becomes resettable, and variant 2, with no
        // file of its own, then counts as resettable too unless a reset of -1 is staged.
        TextureImportTest.image(textures.resolve("blood.png"), "png", 16, 16, 0xFF00FF00);
        TextureResetState withFallback = TextureResetState.read(config, "blood", false);
        assertEquals(List.of(true, true, false), List.of(withFallback.canReset(-1, NONE), withFallback.canReset(2, NONE),
                withFallback.canReset(2, Map.of(-1, TextureImport.Prepared.reset()))));

        TextureResetState defaults = TextureResetState.read(config, null, true);
        // For the defaults, variant 3 has its own default_3.png and variant 0 has none; variant -1
        // can be reset until a reset is staged for variant 0.
        assertEquals(List.of(true, false, true, false), List.of(defaults.canReset(3, NONE), defaults.canReset(0, NONE),
                defaults.canReset(-1, NONE), defaults.canReset(-1, Map.of(0, TextureImport.Prepared.reset()))));
    }
}
