// Stand-in for Minecraft 1.21.1's Tag (not the game's code): only what Bookling Gear calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; {@link #toString()} gives its SNBT text. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    /** The binary type id of this tag. */
    byte getId();

    /** Writes the payload (without type id and name) in the binary NBT format. */
    void write(DataOutput output) throws IOException;

    /** A deep copy. */
    Tag copy();
}
