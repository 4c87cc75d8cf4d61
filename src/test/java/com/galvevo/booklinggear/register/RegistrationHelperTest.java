package com.galvevo.booklinggear.register;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test mod bgtest registers a block (with its item), an item, a sound and a recipe type while it is constructed. */
class RegistrationHelperTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
    }

    /**
     * After the registry events every holder resolves, the block to a block whose item form is a BlockItem,
     * and the entries are in the game's registries: held or named, the items show their ids.
     */
    @Test
    void anotherModsEntriesAreRegisteredAndTheirHoldersResolve() {
        assertEquals("bgtest:lamp Block, item BlockItem, bgtest:gear Item, bgtest:chime bgtest:chime, bgtest:grinding true\n",
                Game.send("chat /bgapi registry"));
        Game.send("join");
        Game.send("hold bgtest:lamp");
        assertEquals("[Bookling Gear] Item: block.bgtest.lamp\nID: bgtest:lamp\n", Game.send("chat /bg getId hand"));
        assertEquals("[Bookling Gear] Item: item.bgtest.gear\nID: bgtest:gear\n", Game.send("chat /bg getId item bgtest:gear"));
    }
}
