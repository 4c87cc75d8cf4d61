// Stand-in for Minecraft 1.21.1's ResourceLocationException (not the game's code): what an invalid ResourceLocation throws.
package net.minecraft;

/** Thrown for a namespace or path with characters a resource location does not allow. */
public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
