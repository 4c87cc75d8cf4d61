// Stand-in for Mojang's brigadier (not Mojang's code): a small working replacement written from Bookling Gear's calls.
package com.mojang.brigadier;

/** Read access to a command string and a position in it. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
