/*
 * Picks up to eight spark positions from a brightness mask and re-chooses them once per six-second
 * cycle. create collects a seeded random sample of at most 1024 normalized pixel centres whose
 * mask byte is at least 230. update reseeds from the cycle number, shuffles that pool and fills
 * sites with well-spaced points. phase and goldMask are static helpers for time within a cycle and
 * a gold-colour weight.
 */
package com.galvevo.booklinggear.util.screen.glow;

import java.util.Arrays;
import java.util.Random;

public final class GoldSparkGeometry {
    public static final int MAX_SPARKS = 8;
    public static final double CYCLE_SECONDS = 6.0;
    private static final int MAX_CANDIDATES = 1024;
    private static final double DIRECTION_X = Math.cos(0.42);
    private static final double DIRECTION_Y = Math.sin(0.42);

    /**
     * Four floats per site: u, v, a random value and 1; only the first count sites are filled.
     */
    public final float[] sites = new float[MAX_SPARKS * 4];
    public int count;
    private final float[] candidates;
    private final int[] order;
    private final float logicalWidth;
    private final float logicalHeight;
    private final long seed;
    private final Random random = new Random();
    /**
     * Starts at Long.MIN_VALUE so the first update normally rebuilds the sites.
     */
    private long cycle = Long.MIN_VALUE;

    private GoldSparkGeometry(float[] candidates, int logicalWidth, int logicalHeight, long seed) {
        this.candidates = candidates;
        this.order = new int[candidates.length / 2];
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        this.seed = seed;
    }

    public static GoldSparkGeometry create(byte[] mask, int width, int height, int logicalWidth, int logicalHeight,
                                           long seed) {
        float[] pool = new float[MAX_CANDIDATES * 2];
        Random reservoir = new Random(seed);
        int seen = 0;
        int retained = 0;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if ((mask[y * width + x] & 0xFF) < 230) continue;
            // Reservoir sampling: once the pool is full, a hit with seen at 2047 replaces a random
            // slot with chance 1024/2048, so every bright pixel has an equal chance of being kept.
            int slot = seen < MAX_CANDIDATES ? seen : reservoir.nextInt(seen + 1);
            seen++;
            if (slot < MAX_CANDIDATES) {
                pool[slot * 2] = (x + 0.5f) / width;
                pool[slot * 2 + 1] = (y + 0.5f) / height;
                retained = Math.min(seen, MAX_CANDIDATES);
            }
        }
        return new GoldSparkGeometry(Arrays.copyOf(pool, retained * 2), logicalWidth, logicalHeight, seed);
    }

    public void update(double time) {
        long nextCycle = (long) Math.floor(time / CYCLE_SECONDS);
        if (cycle == nextCycle) return;
        cycle = nextCycle;
        // The multiplier spreads consecutive cycle numbers into distinct seeds, and the same time
        // always yields the same sites.
        random.setSeed(seed ^ (cycle * -7046029254386353131L));
        Arrays.fill(sites, 0);
        count = 0;
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Fisher–Yates shuffle, so each cycle visits candidates in a different order.
        for (int i = order.length - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1), tmp = order[i];
            order[i] = order[swap]; order[swap] = tmp;
        }
        // First pass takes interior candidates, second pass the ones near the edges;
        // each new site must keep its distance from the sites already chosen.
        for (int pass = 0; pass < 2 && count < MAX_SPARKS; pass++) for (int index : order) {
            float u = candidates[index * 2], v = candidates[index * 2 + 1];
            float x = u * logicalWidth, y = v * logicalHeight;
            // Interior means at least 4 logical units from the left and right edges and 3 from the
            // top and bottom.
            boolean interior = x >= 4 && x < logicalWidth - 4 && y >= 3 && y < logicalHeight - 3;
            if (interior != (pass == 0)) continue;
            boolean separated = true;
            for (int i = 0; i < count; i++) {
                float dx = (u - sites[i * 4]) * logicalWidth, dy = (v - sites[i * 4 + 1]) * logicalHeight;
                // Rejects a candidate within 2 units of a chosen site, or one whose offset along
                // the 0.42-radian direction is under 1.4 units.
                if (dx * dx + dy * dy < 4 || Math.abs(dx * DIRECTION_X + dy * DIRECTION_Y) < 1.4) { separated = false; break; }
            }
            if (!separated) continue;
            sites[count * 4] = u; sites[count * 4 + 1] = v; sites[count * 4 + 2] = random.nextFloat(); sites[count * 4 + 3] = 1;
            if (++count == MAX_SPARKS) break;
        }
    }

    public static float phase(double time) {
        // For example, 13.5 seconds gives floor(2.25) = 2, so 13.5 − 12 = 1.5.
        return (float) (time - Math.floor(time / CYCLE_SECONDS) * CYCLE_SECONDS);
    }

    public static float goldMask(int red, int green, int blue, int alpha) {
        // Only colours with red ≥ green ≥ blue can score.
        if (alpha == 0 || red < green || green < blue) return 0;
        float r = red / 255f, g = green / 255f, b = blue / 255f;
        float high = Math.max(r, Math.max(g, b)), low = Math.min(r, Math.min(g, b));
        // Ratio of green to red above blue: (255, 200, 50) gives 150/205 ≈ 0.73.
        float hue = (g - b) / Math.max(r - b, 0.001f);
        float saturation = (high - low) / Math.max(high, 0.001f);
        return smooth(0.24f, 0.38f, hue) * smooth(0.25f, 0.43f, saturation) * smooth(0.18f, 0.4f, high) * alpha / 255f;
    }

    private static float smooth(float low, float high, float value) {
        // Smoothstep clamps to 0 below low and 1 above high.
        float t = Math.max(0, Math.min(1, (value - low) / (high - low))); return t * t * (3 - 2 * t);
    }
}
