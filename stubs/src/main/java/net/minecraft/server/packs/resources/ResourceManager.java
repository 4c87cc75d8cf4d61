// Stand-in for Minecraft 1.21.1's ResourceManager (not the game's code): only what Bookling Gear calls.
package net.minecraft.server.packs.resources;

/** The game's resource manager ({@code Minecraft.getResourceManager()}). */
public interface ResourceManager extends ResourceProvider {
}
