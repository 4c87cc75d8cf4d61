package com.galvevo.booklinggear.mixin.client.chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mod's chat elements in open chat (ChatMixin, StyleMixin, ClickMixin). Each test prints the
 * /bg getId lines anew, so the newest line "Tags: 4" sits at y 431 (its "4" at x 40) and
 * "ID: minecraft:diamond_sword" at y 422 (the id from x 28).
 */
class ChatMixinTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei");
        Game.send("join");
        Game.send("key 84");
    }

    @Test
    void elementUnderThePointerTakesItsHoverColour() {
        Game.send("chat /bg getId item minecraft:diamond_sword");
        Game.send("drag 300 200 0 0");
        String away = Game.screen();
        assertTrue(away.contains("40,431 #55FFFF: 4"), away);
        Game.send("drag 43 435 0 0");
        String hovered = Game.screen();
        assertTrue(hovered.contains("4,431 #FFFFFF: Tags: 4"), hovered);
        assertTrue(hovered.contains("28,422 #55FFFF: minecraft:diamond_sword"), hovered);
    }

    /** The tag count runs the show-tags client action; the id, a plain copy link, still copies as vanilla does. */
    @Test
    void clicksPlayTheSoundRunClientActionsAndKeepVanillaLinks() {
        Game.send("chat /bg getId item minecraft:diamond_sword");
        String tags = Game.send("click 43 435");
        assertTrue(tags.startsWith("Played sound: minecraft:ui.button.click\n"), tags);
        assertTrue(tags.contains("Tags: Diamond Sword\n  - minecraft:breaks_decorated_pots\n  - minecraft:enchantable/durability\n"
                + "  - minecraft:enchantable/sword\n  - minecraft:swords"), tags);

        Game.send("chat /bg getId item minecraft:diamond_sword");
        String copy = Game.send("click 40 426");
        assertTrue(copy.contains("Played sound: minecraft:ui.button.click"), copy);
        assertTrue(copy.contains("Copied to clipboard: minecraft:diamond_sword"), copy);
    }
}
