// Stand-in for Minecraft 1.21.1's ByteTag (not the game's code): only what Bookling Gear calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT byte. */
public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
