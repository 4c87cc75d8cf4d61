// Stand-in for Minecraft 1.21.1's StreamCodec (not the game's code): only what Bookling Gear and the payload delivery call.
package net.minecraft.network.codec;

/** Encodes and decodes a value to and from a buffer; the stand-in only decodes. */
public interface StreamCodec<B, V> {
    /** Reads a value from the buffer. */
    V decode(B buffer);

    /** A codec of one fixed value, which reads nothing. */
    static <B, V> StreamCodec<B, V> unit(V expectedValue) {
        return buffer -> expectedValue;
    }
}
