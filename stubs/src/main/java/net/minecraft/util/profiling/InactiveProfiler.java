// Stand-in for Minecraft 1.21.1's InactiveProfiler (not the game's code): the profiler that records nothing.
package net.minecraft.util.profiling;

/** The profiler in use when profiling is off. */
public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {
    }
}
