// Stand-in for Mojang's brigadier (not Mojang's code): a small working replacement written from Bookling Gear's calls.
package com.mojang.brigadier;

/** A message of a command error. */
public interface Message {
    String getString();
}
