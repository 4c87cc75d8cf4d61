// Stand-in for Minecraft 1.21.1's NbtIo (not the game's code): only what Bookling Gear calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes gzip-compressed NBT files in the game's binary format (an unnamed root compound). */
public final class NbtIo {
    private NbtIo() {
    }

    /**
     * The accounter is ignored in this stub, so nothing is counted against it, unlike Minecraft,
     * which tracks the bytes read through it.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (input.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
            input.readUTF();
            return (CompoundTag) readPayload(Tag.TAG_COMPOUND, input);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            output.writeByte(Tag.TAG_COMPOUND);
            output.writeUTF("");
            tag.write(output);
        }
    }

    private static Tag readPayload(byte type, DataInput input) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                if (size < 0 || elementType == Tag.TAG_END && size > 0) throw new IOException("Invalid list tag");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, input));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte id = input.readByte(); id != Tag.TAG_END; id = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(id, input));
                }
                return compound;
            }
            // Short, long and the array tag types end up here with an IOException in this stub,
            // unlike Minecraft, which reads them.
            default:
                throw new IOException("Unsupported tag type " + type);
        }
    }
}
