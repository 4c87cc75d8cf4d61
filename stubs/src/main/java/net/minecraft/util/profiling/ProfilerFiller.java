// Stand-in for Minecraft 1.21.1's ProfilerFiller (not the game's code): a type only, nothing is profiled.
package net.minecraft.util.profiling;

/** The game's profiler; the stand-in records nothing. */
public interface ProfilerFiller {
}
