package com.galvevo.booklinggear.screen.selection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The config hub from the title banner, without the other stand-in mods and with the test mod bgtest
 * (a client config, a server config that is not loaded on the client, a custom menu, and the mod
 * "Absent Mod" registered by IMC without a link).
 */
class GeneralConfigScreenTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.enabled=true");
    }

    /** Each test starts on the hub, opened from the title screen. */
    @BeforeEach
    void openHub() {
        Game.openHub();
    }

    /** Installed mods with configs get a button; Bookling Gear's single file opens ConfigScreen at once. */
    @Test
    void listsConfigurableModsAndCountsTheMissingOnes() {
        String hub = Game.screen();
        assertTrue(hub.contains(": Bookling Gear\n") && hub.contains(": BG Test\n")
                && hub.contains("\"Missing Mods (8)\" active=true") && hub.contains("\"Reset Warnings\" active=false"), hub);
        Game.clickText("Bookling Gear");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.config.ConfigScreen \"Bookling Gear Config\""),
                Game.screen());
    }

    /** A mod with several files chooses one: a loaded file opens, the server file tells it is not loaded. */
    @Test
    void choosesAFileAndRefusesOneThatIsNotLoaded() {
        Game.clickText("BG Test");
        String selection = Game.screen();
        assertTrue(selection.contains("\"bgtest/bgtest-client\" active=true") && selection.contains("\"bgtest-server\" active=true")
                && selection.contains("\"Test Menu\" active=true"), selection);
        Game.click("bgtest-server");
        String warning = Game.screen();
        assertTrue(warning.startsWith("screen: com.galvevo.booklinggear.screen.config.warning.WarningMessageScreen")
                && warning.contains(": This config file is not loaded right now."), warning);
        Game.click("Back");
        Game.click("bgtest/bgtest-client");
        String config = Game.screen();
        assertTrue(config.startsWith("screen: com.galvevo.booklinggear.screen.config.ConfigScreen \"BG Test Config\"")
                && config.contains(": Speed\n"), config);
    }

    /** A missing mod with a link asks before opening it; one without a link shows a toast; Escape goes back to the hub. */
    @Test
    void missingModsOpenTheirLinkOrTellThereIsNone() {
        Game.click("Missing Mods");
        Game.clickText("Parrot's Cage");
        String confirm = Game.screen();
        assertTrue(confirm.startsWith("screen: com.galvevo.booklinggear.util.screen.LinkConfirmationScreen")
                && confirm.contains(": https://mods.example/mod-2\n"), confirm);
        String yes = Game.click("Yes");
        assertTrue(yes.contains("Opened URI: https://mods.example/mod-2"), yes);
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.selection.MissingModsScreen"), Game.screen());
        String toast = Game.clickText("Absent Mod");
        assertTrue(toast.contains("[Toast] Absent Mod - There is no link for Absent Mod yet."), toast);
        Game.send("key 256");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.selection.GeneralConfigScreen"), Game.screen());
    }
}
