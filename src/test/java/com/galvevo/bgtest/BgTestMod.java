package com.galvevo.bgtest;

import com.galvevo.booklinggear.api.config.CustomConfigMenu;
import com.galvevo.booklinggear.api.config.CustomConfigMenuRegistry;
import com.galvevo.booklinggear.api.visibility.VisibilityChecker;
import com.galvevo.booklinggear.api.warning.WarningConfigChecker;
import com.galvevo.booklinggear.api.warning.options.IntegerConfig;
import com.galvevo.booklinggear.event.ConfigChangedEvent;

import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A test-only mod that uses Bookling Gear's API as another mod would: a client config and a server
 * config (never loaded on the client), a custom menu, a warning, a visibility rule, a missing mod
 * without a link (by IMC), and a chat line for each ConfigChangedEvent. It does nothing unless the
 * system property {@code bgtest.enabled} is true, so other test classes do not see it. With
 * {@code bgtest.api} true it uses the rest of the API ({@link BgTestApis}), whichever the other is.
 */
@Mod("bgtest")
public class BgTestMod {
    public static final ModConfigSpec.IntValue SPEED;
    public static final ModConfigSpec.BooleanValue SHOW_EXTRA;
    public static final ModConfigSpec.ConfigValue<String> EXTRA_NAME;
    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec SERVER_SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SPEED = builder.comment("How fast things go.").defineInRange("Speed", 5, 0, 10);
        SHOW_EXTRA = builder.define("Show_Extra", false);
        EXTRA_NAME = builder.define("Extra_Name", "hidden");
        builder.push("Many");
        for (int i = 1; i <= 20; i++) builder.define("Value_" + i, i);
        builder.pop();
        CLIENT_SPEC = builder.build();

        ModConfigSpec.Builder server = new ModConfigSpec.Builder();
        server.define("Server_Flag", true);
        SERVER_SPEC = server.build();
    }

    public BgTestMod(IEventBus modBus, ModContainer container) {
        if (Boolean.getBoolean("bgtest.api")) BgTestApis.construct(modBus, container);
        if (!Boolean.getBoolean("bgtest.enabled")) return;
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "bgtest/bgtest-client.toml");
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC, "bgtest-server.toml");
        CustomConfigMenuRegistry.register(new CustomConfigMenu("bgtest", Component.literal("Test Menu"),
                parent -> new Screen(Component.literal("BG Test Menu")) { }));
        WarningConfigChecker.register(new IntegerConfig(SPEED, 0, 8, Component.literal("Speed above 8 may lag")));
        VisibilityChecker.when(SHOW_EXTRA, true).view(EXTRA_NAME);
        modBus.addListener(InterModEnqueueEvent.class, event -> InterModComms.sendTo("booklinggear",
                "booklinggear:register_mod_info", () -> "{\"modid\":\"bgabsent\",\"displayName\":\"Absent Mod\"}"));
        NeoForge.EVENT_BUS.addListener(ConfigChangedEvent.class, event -> Minecraft.getInstance().gui.getChat()
                .addMessage(Component.literal("bgtest changed " + new TreeMap<>(event.getChangedValues()))));
    }
}
