// Stand-in for Mojang's brigadier (not Mojang's code): a small working replacement written from Bookling Gear's calls.
package com.mojang.brigadier;

/** A message of fixed text. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
