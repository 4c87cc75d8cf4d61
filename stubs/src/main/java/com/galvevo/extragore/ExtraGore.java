// Stand-in for the Extra Gore mod (not its code): only what Bookling Gear reaches, written from its callers.
package com.galvevo.extragore;

import com.galvevo.extragore.json.BloodEntityConfig;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's entry: registers the client config with the surface-behaviour switches and loads the
 * active blood profile. Its jar holds the four default particle textures.
 */
@Mod("extragore")
public final class ExtraGore {
    /** extragore/general_blood_config.toml: whether blood may pool on ground, on water and drip on walls. */
    private static final ModConfigSpec CLIENT_SPEC = clientSpec();

    public ExtraGore(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "extragore/general_blood_config.toml");
        try {
            BloodEntityConfig.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ModConfigSpec clientSpec() {
        String keys = "config.extragore.blood_particles.surface_behavior.";
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("surface_behavior");
        builder.push("ground");
        builder.translation(keys + "ground.ground_amalgamation").define("ground_amalgamation", true);
        builder.pop();
        builder.push("water");
        builder.translation(keys + "water.water_amalgamation").define("water_amalgamation", true);
        builder.pop();
        builder.push("wall");
        builder.translation(keys + "wall.standard_drip").define("standard_drip", true);
        builder.pop();
        builder.pop();
        return builder.build();
    }
}
