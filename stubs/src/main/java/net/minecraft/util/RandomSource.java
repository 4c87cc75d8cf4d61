// Stand-in for Minecraft 1.21.1's RandomSource (not the game's code): only what Bookling Gear calls.
package net.minecraft.util;

import java.util.Random;

/** A seedable source of random numbers. */
public interface RandomSource {
    /** A new source with a random seed. */
    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }

    /** Restarts the sequence from a seed. */
    void setSeed(long seed);

    /** A number in [0, bound). */
    int nextInt(int bound);
}
