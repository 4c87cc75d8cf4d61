/*
 * Keeps a set of non-overlapping axis-aligned rectangles that starts as one area from reset and
 * shrinks as exclude subtracts other rectangles from it. Each exclude splits every overlapped
 * rectangle into up to four pieces, writes the survivors into a second buffer and then swaps the
 * two buffers. If the pieces would exceed the fragment cap, the set becomes empty. Callers read
 * the result through size and the per-index edge getters.
 */
package com.galvevo.booklinggear.util.screen.glow;

import java.util.Arrays;

public final class GlowClipper {
    /**
     * At most 2048 rectangles (8192 floats) are kept.
     */
    private static final int MAX_FRAGMENTS = 2048;

    /**
     * Flat storage, four floats per rectangle in left, bottom, right, top order; only the first
     * size rectangles are meaningful.
     */
    private float[] rectangles = new float[64];
    /**
     * Output buffer for exclude, swapped with rectangles afterwards so each call reuses it.
     */
    private float[] scratch = new float[64];
    private int size;

    public void reset(float left, float bottom, float right, float top) {
        size = 0;
        // A non-finite or zero-area rectangle leaves the set empty.
        if (!valid(left, bottom, right, top)) {
            return;
        }
        rectangles[0] = left;
        rectangles[1] = bottom;
        rectangles[2] = right;
        rectangles[3] = top;
        size = 1;
    }

    public void exclude(float left, float bottom, float right, float top) {
        if (size == 0 || !valid(left, bottom, right, top)) {
            return;
        }

        int nextSize = 0;
        for (int index = 0; index < size; index++) {
            int offset = index * 4;
            float rectLeft = rectangles[offset];
            float rectBottom = rectangles[offset + 1];
            float rectRight = rectangles[offset + 2];
            float rectTop = rectangles[offset + 3];

            float intersectionLeft = Math.max(rectLeft, left);
            float intersectionBottom = Math.max(rectBottom, bottom);
            float intersectionRight = Math.min(rectRight, right);
            float intersectionTop = Math.min(rectTop, top);

            // No overlap, so the rectangle is kept whole.
            if (intersectionRight <= intersectionLeft || intersectionTop <= intersectionBottom) {
                nextSize = append(nextSize, rectLeft, rectBottom, rectRight, rectTop);
                if (nextSize < 0) {
                    break;
                }
                continue;
            }

            // Keep the parts left of, right of, below and above the excluded area.
            nextSize = append(nextSize, rectLeft, rectBottom, intersectionLeft, rectTop);
            // Side strips take the full height and the lower and upper pieces only the
            // intersection width, so pieces never overlap; e.g. (0,0,10,10) minus (2,3,5,20) gives
            // (0,0,2,10), (5,0,10,10) and (2,0,5,3), while the upper piece is empty.
            if (nextSize >= 0) {
                nextSize = append(nextSize, intersectionRight, rectBottom, rectRight, rectTop);
            }
            if (nextSize >= 0) {
                nextSize = append(nextSize, intersectionLeft, rectBottom, intersectionRight, intersectionBottom);
            }
            if (nextSize >= 0) {
                nextSize = append(nextSize, intersectionLeft, intersectionTop, intersectionRight, rectTop);
            }
            if (nextSize < 0) {
                break;
            }
        }

        // Overflow drops every rectangle rather than keeping a partial result.
        if (nextSize < 0) {
            size = 0;
            return;
        }

        float[] previous = rectangles;
        rectangles = scratch;
        scratch = previous;
        size = nextSize;
    }

    public int size() {
        return size;
    }

    public float left(int index) {
        return rectangles[offset(index)];
    }

    public float bottom(int index) {
        return rectangles[offset(index) + 1];
    }

    public float right(int index) {
        return rectangles[offset(index) + 2];
    }

    public float top(int index) {
        return rectangles[offset(index) + 3];
    }

    private int append(int count, float left, float bottom, float right, float top) {
        // Empty pieces, such as when the excluded area reaches an edge, are skipped.
        if (right <= left || top <= bottom) {
            return count;
        }
        if (count >= MAX_FRAGMENTS) {
            return -1;
        }
        int offset = count * 4;
        if (offset + 4 > scratch.length) {
            // Doubling stops at 8192 floats, which still fits because count is below 2048 here.
            scratch = Arrays.copyOf(scratch, Math.min(MAX_FRAGMENTS * 4, scratch.length * 2));
        }
        scratch[offset] = left;
        scratch[offset + 1] = bottom;
        scratch[offset + 2] = right;
        scratch[offset + 3] = top;
        return count + 1;
    }

    private int offset(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return index * 4;
    }

    private static boolean valid(float left, float bottom, float right, float top) {
        return Float.isFinite(left) && Float.isFinite(bottom) && Float.isFinite(right) && Float.isFinite(top)
                && right > left && top > bottom;
    }
}
