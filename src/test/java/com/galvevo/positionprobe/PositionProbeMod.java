package com.galvevo.positionprobe;

import com.galvevo.booklinggear.api.ModInfo;
import com.galvevo.booklinggear.api.ModInfoRegistry;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A test-only mod that registers a button position through Bookling Gear's API as another mod
 * would: its mod info, two offsets in its client config, for a button on a screen that cannot be
 * built away from a server. It does nothing unless the system property {@code positionprobe.enabled} is true.
 */
@Mod("positionprobe")
public class PositionProbeMod {
    private static final ModConfigSpec.IntValue OFFSET_X;
    private static final ModConfigSpec.IntValue OFFSET_Y;
    private static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        OFFSET_X = builder.defineInRange("Probe_Offset_X", 0, -400, 400);
        OFFSET_Y = builder.defineInRange("Probe_Offset_Y", 0, -400, 400);
        SPEC = builder.build();
    }

    public PositionProbeMod(IEventBus modBus, ModContainer container) {
        if (!Boolean.getBoolean("positionprobe.enabled")) return;
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, "positionprobe-client.toml");
        ModInfoRegistry.register(new ModInfo("positionprobe", "Position Probe"));
        modBus.addListener(FMLClientSetupEvent.class, event -> event.enqueueWork(() ->
                ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder.forButton("positionprobe:button", OFFSET_X, OFFSET_Y)
                        .label(Component.literal("Probe Button"))
                        .screen(ServerMenuScreen.class, ServerMenuScreen::new)
                        .getter(screen -> null)
                        .preview((x, y) -> Button.builder(Component.literal("Probe"), button -> { }).bounds(x, y, 40, 20).build())
                        .build())));
    }

    /** A menu of a server-side feature: it cannot be built without a connection to a server. */
    public static final class ServerMenuScreen extends Screen {
        public ServerMenuScreen() {
            super(Component.literal("Server Menu"));
            throw new IllegalStateException("Not connected to a server");
        }
    }
}
