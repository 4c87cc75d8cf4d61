package com.galvevo.booklinggear.api.button;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Live placement of the registered banners from the saved offsets. The title banner's offset (40, -50)
 * puts it from its base (305, 220) onto the Singleplayer button (327,168 200x20); the pause banner's
 * (400, -400) from (303, 228) would leave the top of the screen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ButtonPositionConfigBuilderTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml", """
                ["General Settings"]
                Update_Notices = "NONE"
                Banner_Offset_X = 40
                Banner_Offset_Y = -50
                Banner_Pause_Offset_X = 400
                Banner_Pause_Offset_Y = -400
                """);
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    /** At base plus offset after the first init and after the title screen is shown again; kept on screen. */
    @Test
    @Order(1)
    void placesTheBannersAtBasePlusOffsetAfterEachInit() {
        assertTrue(Game.screen().contains("GuiExecutor$1 [345,170 22x8]"), Game.screen());
        Game.click("Options...");
        Game.send("key 256");
        String title = Game.screen();
        assertTrue(title.contains("screen: net.minecraft.client.gui.screens.TitleScreen")
                && title.contains("GuiExecutor$1 [345,170 22x8]"), title);
        Game.send("join");
        String pause = Game.send("key 256") + Game.screen();
        assertTrue(pause.contains("GuiExecutor$1 [703,0 22x8]"), pause);
        Game.send("leave");
    }

    /** The banner gets the click before the Singleplayer button under it, and opens the config. */
    @Test
    @Order(2)
    void aClickReachesTheBannerBeforeTheButtonUnderIt() {
        Game.send("click 356 174");
        assertTrue(Game.screen().contains("screen: com.galvevo.booklinggear.screen.selection.GeneralConfigScreen"));
    }
}
