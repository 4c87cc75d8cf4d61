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

    /** After the registry events every holder resolves, the block to a block whose item form is a BlockItem. */
    @Test
    void anotherModsEntriesAreRegisteredAndTheirHoldersResolve() {
        assertEquals("bgtest:lamp Block, item BlockItem, bgtest:gear Item, bgtest:chime bgtest:chime, bgtest:grinding true\n",
                Game.send("chat /bgapi registry"));
    }
}
