package com.galvevo.booklinggear.api.visibility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Visibility rules: through the launcher with the test mod bgtest (its Extra_Name shows only while
 * Show_Extra is on; animations off), and the rules themselves on specs built here (rules are
 * global, so each test uses folders of its own).
 */
class VisibilityCheckerTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\n");
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.enabled=true");
    }

    /** The dependent row shows and hides as its controlling toggle changes on screen, before any save. */
    @Test
    void rowsFollowTheirControllingValueOnScreen() {
        Game.send("click 316 231");
        Game.clickText("BG Test");
        Game.click("bgtest/bgtest-client");
        assertFalse(Game.screen().contains(": Extra Name\n"), Game.screen());
        String toggle = "click 792 " + (Game.textAt("Show Extra")[1] + 4);
        Game.send(toggle);
        assertTrue(Game.screen().contains(": Extra Name\n") && Game.screen().contains(": hidden\n"), Game.screen());
        Game.send(toggle);
        assertFalse(Game.screen().contains(": Extra Name\n"), Game.screen());
    }

    /** A match rule governs only the listed paths; its controller and the other entries keep showing. */
    @Test
    void matchRuleHidesOnlyTheListedPaths() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("Look");
        ModConfigSpec.BooleanValue fancy = builder.define("Fancy", false);
        ModConfigSpec.ConfigValue<String> shade = builder.define("Shade", "soft");
        builder.define("Plain", "x");
        builder.pop();
        load(builder.build());
        VisibilityChecker.when(fancy, true).view(shade);

        Map<String, Object> off = Map.of("Look.Fancy", false);
        assertFalse(VisibilityChecker.isVisible("Look.Shade", off));
        assertTrue(VisibilityChecker.isVisible("Look.Shade", Map.of("Look.Fancy", true)));
        assertTrue(VisibilityChecker.isVisible("Look.Fancy", off));
        assertTrue(VisibilityChecker.isVisible("Look.Plain", off));
        assertTrue(VisibilityChecker.isVisible("Other.Shade", off));
    }

    /** With no paths a match rule governs its whole folder, and every rule with an opinion must agree. */
    @Test
    void wholeFolderRuleAndCustomConditionMustAllAgree() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("Mode");
        ModConfigSpec.ConfigValue<String> level = builder.define("Level", "low");
        builder.define("A", 1);
        ModConfigSpec.ConfigValue<Integer> b = builder.define("B", 2);
        builder.pop();
        load(builder.build());
        boolean[] flag = {false};
        VisibilityChecker.when(level, "high").view();
        VisibilityChecker.when(() -> flag[0]).view(b);

        Map<String, Object> high = Map.of("Mode.Level", "high");
        assertTrue(VisibilityChecker.isVisible("Mode.A", high));
        assertFalse(VisibilityChecker.isVisible("Mode.B", high));
        flag[0] = true;
        assertTrue(VisibilityChecker.isVisible("Mode.B", high));
        assertFalse(VisibilityChecker.isVisible("Mode.A", Map.of("Mode.Level", "low")));
        assertTrue(VisibilityChecker.isVisible("Mode.Level", Map.of("Mode.Level", "low")));
    }

    /** Attaches an in-memory config with the defaults (the rules read a controller's stored value). */
    private static void load(ModConfigSpec spec) {
        CommentedConfig data = CommentedConfig.inMemory();
        spec.correct(data);
        spec.acceptConfig(new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return data;
            }

            @Override
            public void save() {
            }
        });
    }
}
