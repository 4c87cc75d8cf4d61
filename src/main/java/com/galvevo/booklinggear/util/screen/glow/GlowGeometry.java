/*
 * Turns an alpha image into glow data. create crops the image to its inked bounding box and traces
 * every boundary pixel edge into closed loops of samples, each sample holding a position, an
 * outward normal and an alpha. It also renders an RGBA mask that stores the scaled distance to the
 * nearest ink and the alpha. sample walks a loop to give one point, travelBounds boxes a walked
 * span under a 2x2 transform, and maskRows and sparkRows fill eight-float affine rows from a
 * screen transform. Invalid, oversize or blank input, or a contour that cannot be chained, gives a
 * placeholder whose hasInk is false.
 */
package com.galvevo.booklinggear.util.screen.glow;

import java.util.Arrays;

public final class GlowGeometry {
    /**
     * Sides of at most 512 keep width * height at most 262144, so the size products cannot
     * overflow an int.
     */
    private static final int MAX_SIDE = 512;
    /**
     * Because 512 loops times the four-sample minimum equals MAX_SAMPLES, the minimum share for
     * every loop always fits the sample budget.
     */
    private static final int MAX_LOOPS = 512;
    private static final int MAX_SAMPLES = 2048;
    private static final double FAR = 1.0e12;
    /**
     * Direction index 0 steps right, 1 steps down, 2 steps left and 3 steps up, with y growing
     * downward.
     */
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DY = {0, 1, 0, -1};
    /**
     * Offsets added to the incoming direction, in the order tried: right turn (+1), straight (0),
     * left turn (+3), then reversal (+2).
     */
    private static final int[] TURNS = {1, 0, 3, 2};

    /**
     * Offset of the cropped ink box inside the raw image; width and height are the size of the
     * crop.
     */
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int maskWidth;
    public final int maskHeight;
    /**
     * Both are in raw pixels: reach is the distance that maps to full red in the mask, and padding
     * is the empty border added around the crop on each side.
     */
    public final float reach;
    public final float padding;
    /**
     * Four bytes per mask cell: red is the distance to ink over reach, green is the
     * nearest-sampled alpha, blue stays 0 and alpha is 255.
     */
    public final byte[] maskRgba;
    public final boolean hasInk;

    /**
     * Five floats per sample: x over width, y over height, normal x, normal y, and alpha over 255.
     */
    private final float[] outline;
    /**
     * These arrays are indexed per sample, not per loop: each sample stores its loop's first
     * sample index, sample count and edge count, so any sample index leads to its loop.
     */
    private final int[] loopStarts;
    private final int[] loopCounts;
    private final int[] loopLengths;

    private GlowGeometry(int x, int y, int width, int height, Mask mask, Outline contour) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maskWidth = mask.width;
        this.maskHeight = mask.height;
        this.reach = mask.reach;
        this.padding = mask.padding;
        this.maskRgba = mask.rgba;
        this.outline = contour.values;
        this.loopStarts = contour.starts;
        this.loopCounts = contour.counts;
        this.loopLengths = contour.lengths;
        // True whenever the contour has at least one sample; empty() passes a zero-sample outline
        // and so gets false.
        this.hasInk = contour.starts.length != 0;
    }

    public static GlowGeometry create(byte[] rawAlpha, int rawWidth, int rawHeight) {
        // validSize runs first so that the product rawWidth * rawHeight is within bounds before it
        // is compared.
        if (!validSize(rawWidth, rawHeight) || rawAlpha == null || rawAlpha.length < rawWidth * rawHeight) return empty(rawWidth, rawHeight);
        int left = rawWidth;
        int top = rawHeight;
        int right = -1;
        int bottom = -1;
        // Finds the bounding box of every nonzero alpha byte; any nonzero value counts as ink.
        for (int py = 0; py < rawHeight; py++) {
            for (int px = 0; px < rawWidth; px++) {
                if (rawAlpha[py * rawWidth + px] == 0) continue;
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px);
                bottom = Math.max(bottom, py);
            }
        }
        // right stays -1 only if no byte was nonzero, which means the image is blank.
        if (right < 0) return empty(rawWidth, rawHeight);

        int width = right - left + 1;
        int height = bottom - top + 1;
        byte[] alpha = new byte[width * height];
        // Copies the crop row by row out of the full-width raw buffer.
        for (int py = 0; py < height; py++) System.arraycopy(rawAlpha, (top + py) * rawWidth + left, alpha, py * width, width);
        Outline contour = buildOutline(alpha, width, height);
        // buildOutline returns null when the edges cannot be chained or there are more than
        // MAX_LOOPS loops.
        if (contour == null) return empty(rawWidth, rawHeight);
        return new GlowGeometry(left, top, width, height, buildMask(alpha, width, height), contour);
    }

    /**
     * A fully opaque width-by-height image gives a single loop of 2 * (width + height) edges.
     */
    public static GlowGeometry rectangle(int width, int height) {
        if (!validSize(width, height)) return empty(width, height);
        byte[] alpha = new byte[width * height];
        Arrays.fill(alpha, (byte) 0xff);
        return create(alpha, width, height);
    }

    /**
     * Writes x, y, unit normal x, unit normal y and alpha into output[0..4]; it does nothing if
     * output is shorter than five.
     */
    public void sample(float state, float target, float[] output) {
        if (output == null || output.length < 5) return;
        // The placeholder answer is the box centre, an upward normal and zero alpha.
        if (!hasInk) {
            output[0] = .5f;
            output[1] = .5f;
            output[2] = 0f;
            output[3] = -1f;
            output[4] = 0f;
            return;
        }
        if (Float.isNaN(state) || Float.isInfinite(state)) state = 0f;
        if (Float.isNaN(target) || Float.isInfinite(target)) target = 0f;
        // state in [0,1] picks a sample index across all loops; with 100 samples, state 0.5 gives
        // 50 and state 1 is clamped to 99.
        int loop = Math.min(loopStarts.length - 1, (int) (Math.max(0f, Math.min(1f, state)) * loopStarts.length));
        int start = loopStarts[loop];
        int count = loopCounts[loop];
        // loop - start is the offset of the chosen sample within its loop, and target counts pixel
        // edges turned into samples: with 4000 edges in 2000 samples, target 10 moves 5 samples.
        double position = (loop - start + target * (double) count / loopLengths[loop]) % count;
        if (position < 0.0) position += count;
        // A tiny negative remainder plus count can round to exactly count, so it is wrapped to 0
        // here.
        if (position >= count) position = 0.0;
        int whole = (int) position;
        float f = (float) (position - whole);
        int a = (start + whole) * 5;
        // The neighbour index wraps to the loop's first sample, which closes the loop.
        int b = (start + (whole + 1) % count) * 5;
        output[0] = mix(outline[a], outline[b], f);
        output[1] = mix(outline[a + 1], outline[b + 1], f);
        float normalX = mix(outline[a + 2], outline[b + 2], f);
        float normalY = mix(outline[a + 3], outline[b + 3], f);
        float length = normalX * normalX + normalY * normalY;
        // Linear blending shortens unit normals at corners (blending (0,-1) with (1,0) halfway
        // gives length about 0.707), so the result is renormalised; when it is near zero the
        // normal of sample a is used instead.
        if (length > 1.0e-4f) {
            float scale = (float) (1.0 / Math.sqrt(length));
            output[2] = normalX * scale;
            output[3] = normalY * scale;
        } else {
            output[2] = outline[a + 2];
            output[3] = outline[a + 3];
        }
        output[4] = mix(outline[a + 4], outline[b + 4], f);
    }

    /**
     * Compares the shape exactly: size, per-sample tables, and position and normal of each sample;
     * alpha (channel 4) is ignored.
     */
    public boolean sameContour(GlowGeometry other) {
        if (this == other) return true;
        if (other == null || width != other.width || height != other.height || outline.length != other.outline.length
                || !Arrays.equals(loopStarts, other.loopStarts) || !Arrays.equals(loopCounts, other.loopCounts) || !Arrays.equals(loopLengths, other.loopLengths)) return false;
        for (int i = 0; i < outline.length; i += 5) {
            for (int channel = 0; channel < 4; channel++) if (outline[i + channel] != other.outline[i + channel]) return false;
        }
        return true;
    }

    /**
     * Writes minX, minY, maxX, maxY of outline points mapped by screen = (ax*x + bx*y, ay*x +
     * by*y), over a span of |target| edges centred on the sample that state selects.
     */
    public void travelBounds(float state, float target, float ax, float ay, float bx, float by, float[] output) {
        if (output == null || output.length < 4) return;
        // A non-finite transform gives an unbounded box.
        if (!Float.isFinite(ax) || !Float.isFinite(ay) || !Float.isFinite(bx) || !Float.isFinite(by)) {
            output[0] = Float.NEGATIVE_INFINITY;
            output[1] = Float.NEGATIVE_INFINITY;
            output[2] = Float.POSITIVE_INFINITY;
            output[3] = Float.POSITIVE_INFINITY;
            return;
        }
        // Starts as an inverted box so the first included point sets both of its limits.
        output[0] = output[1] = Float.POSITIVE_INFINITY;
        output[2] = output[3] = Float.NEGATIVE_INFINITY;
        if (!hasInk) {
            // Without ink, the box collapses to the transformed centre (0.5, 0.5).
            output[0] = output[2] = (float) (((double) ax + bx) * .5);
            output[1] = output[3] = (float) (((double) ay + by) * .5);
        } else {
            if (!Float.isFinite(state)) state = 0f;
            int loop = Math.min(loopStarts.length - 1, (int) (Math.max(0f, Math.min(1f, state)) * loopStarts.length));
            int start = loopStarts[loop];
            int count = loopCounts[loop];
            // A NaN target travels nothing; the sign of target is dropped because the span reaches
            // both ways.
            double distance = Float.isNaN(target) ? 0.0 : Math.abs((double) target);
            double first;
            double last;
            // A span of at least the loop's edge count covers every sample.
            if (distance >= loopLengths[loop]) {
                first = 0.0;
                last = count - 1;
            } else {
                // Partial travel: include the exact span ends, then every whole vertex between them
                double half = distance * count / (2.0 * loopLengths[loop]);
                // half is half the travel in samples, so the span reaches from the sample half
                // back to half forward.
                first = loop - start - half;
                last = loop - start + half;
                includeTravelPoint(first, start, count, ax, ay, bx, by, output);
                includeTravelPoint(last, start, count, ax, ay, bx, by, output);
                first = Math.ceil(first);
                last = Math.floor(last);
            }
            // A linear map of a polyline reaches its extremes at vertices, so the exact span ends
            // plus the whole samples between them bound every point in between.
            for (double position = first; position <= last; position++) includeTravelPoint(position, start, count, ax, ay, bx, by, output);
        }
        // Widen by a few ulps to cover float rounding in the transform
        float errorU = (float) ((Math.abs((double) ax) + Math.abs((double) bx)) * (4.0 * Math.ulp(1f)));
        float errorV = (float) ((Math.abs((double) ay) + Math.abs((double) by)) * (4.0 * Math.ulp(1f)));
        // Because x and y lie in [0,1], each screen coordinate's magnitude is at most |ax| + |bx|
        // (or |ay| + |by|); nextDown and nextUp add one more float step on top of this rounding
        // margin.
        output[0] = Math.nextDown(output[0] - errorU);
        output[1] = Math.nextDown(output[1] - errorV);
        output[2] = Math.nextUp(output[2] + errorU);
        output[3] = Math.nextUp(output[3] + errorV);
    }

    /**
     * Wraps position into [0, count) as sample() does, blends the two neighbouring samples,
     * transforms the point in double precision and grows the box.
     */
    private void includeTravelPoint(double position, int start, int count, float ax, float ay, float bx, float by, float[] output) {
        position = position % count;
        if (position < 0.0) position += count;
        if (position >= count) position = 0.0;
        int whole = (int) position;
        float f = (float) (position - whole);
        int a = (start + whole) * 5;
        int b = (start + (whole + 1) % count) * 5;
        float x = mix(outline[a], outline[b], f);
        float y = mix(outline[a + 1], outline[b + 1], f);
        float screenX = (float) ((double) ax * x + (double) bx * y);
        float screenY = (float) ((double) ay * x + (double) by * y);
        output[0] = Math.min(output[0], screenX);
        output[1] = Math.min(output[1], screenY);
        output[2] = Math.max(output[2], screenX);
        output[3] = Math.max(output[3], screenY);
    }

    /**
     * Fills two rows of an affine map, (output[0..2]) and (output[4..6]), applied to (p, q, 1),
     * taking screen points back into shape space by inverting [[deltaTX, deltaSX], [deltaTY,
     * deltaSY]].
     */
    public void maskRows(boolean inner, float lineUnits, float originX, float originY, float deltaTX, float deltaTY, float deltaSX, float deltaSY, float[] output) {
        if (output == null || output.length < 8) return;
        double determinant = (double) deltaTX * deltaSY - (double) deltaTY * deltaSX;
        // For inner, coordinates are remapped into the padded mask by (u + inset) / (1 + 2 *
        // inset); with width 10 and padding 6, u = 0 maps to 0.375 and u = 1 maps to 0.625.
        double inset = inner ? padding / (double) width : 0.0;
        double oppositeInset = inner ? padding / (double) height : 0.0;
        double scaleU = 1.0 / (1.0 + inset + inset);
        double scaleV = 1.0 / (1.0 + oppositeInset + oppositeInset);
        // These are the rows of the inverse matrix (deltaSY, -deltaSX) and (-deltaTY, deltaTX)
        // over the determinant, scaled by lineUnits; the determinant must be nonzero.
        output[0] = (float) ((double) lineUnits * deltaSY / determinant * scaleU);
        output[1] = (float) (-(double) lineUnits * deltaSX / determinant * scaleU);
        output[2] = (float) (((-deltaSY * (double) originX + deltaSX * (double) originY) / determinant + inset) * scaleU);
        // reach over a quarter of width + height; for a crop larger than 2/0.35 pixels per side in
        // sum this is 0.7, from buildMask's reach formula.
        output[3] = (float) (reach / (((double) width + height) * .25));
        output[4] = (float) (-(double) lineUnits * deltaTY / determinant * scaleV);
        output[5] = (float) ((double) lineUnits * deltaTX / determinant * scaleV);
        output[6] = (float) (((deltaTY * (double) originX - deltaTX * (double) originY) / determinant + oppositeInset) * scaleV);
        output[7] = 0f;
    }

    /**
     * Builds rows from the same inverse as maskRows, each scaled by the length of its column
     * vector, with half-unit centring offsets; output[3] and output[7] are half of each length
     * divided by lineUnits.
     */
    public static void sparkRows(float lineUnits, float originX, float originY, float deltaTX, float deltaTY, float deltaSX, float deltaSY, float[] output) {
        double determinant = (double) deltaTX * deltaSY - (double) deltaTY * deltaSX;
        double diagonalA = Math.hypot(deltaTX, deltaTY);
        double diagonalB = Math.hypot(deltaSX, deltaSY);
        output[0] = (float) (deltaSY * diagonalA / determinant);
        output[1] = (float) (-deltaSX * diagonalA / determinant);
        output[2] = (float) (((-deltaSY * (double) originX + deltaSX * (double) originY) / determinant - .5) * diagonalA / lineUnits);
        output[3] = (float) (diagonalA / (2.0 * lineUnits));
        output[4] = (float) (deltaTY * diagonalB / determinant);
        output[5] = (float) (-deltaTX * diagonalB / determinant);
        output[6] = (float) ((.5 + (-deltaTY * (double) originX + deltaTX * (double) originY) / determinant) * diagonalB / lineUnits);
        output[7] = (float) (diagonalB / (2.0 * lineUnits));
    }

    /**
     * Each ratio is at most 1, so the result lies between 2 and 1.8 * lineUnits + 2; for
     * axis-aligned vectors both sums are 1, giving 0.9 * lineUnits + 2.
     */
    public static float sparkReachPixels(float lineUnits, float deltaTX, float deltaTY, float deltaSX, float deltaSY) {
        double diagonalA = Math.hypot(deltaTX, deltaTY);
        double diagonalB = Math.hypot(deltaSX, deltaSY);
        double dependency = Math.abs(deltaTX) / diagonalA + Math.abs(deltaSX) / diagonalB;
        double dependencyY = Math.abs(deltaTY) / diagonalA + Math.abs(deltaSY) / diagonalB;
        return (float) (.9 * lineUnits * Math.max(dependency, dependencyY) + 2.0);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * The 512 cap keeps loops, masks and size products bounded.
     */
    private static boolean validSize(int width, int height) {
        return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE;
    }

    private static GlowGeometry empty(int width, int height) {
        // A 1x1 mask with red 255 (far from ink), green 0 and reach 2; the size is at least 1 so
        // divisions by width and height stay defined.
        return new GlowGeometry(0, 0, Math.max(1, width), Math.max(1, height), new Mask(1, 1, 2f, 0f, new byte[]{(byte) 0xff, 0, 0, (byte) 0xff}), new Outline(0));
    }

    // Collects the boundary edges of all inked pixels and chains them into closed loops
    private static Outline buildOutline(byte[] alpha, int width, int height) {
        // The first pass only counts boundary edges so the later arrays can be sized exactly; a
        // side counts when its neighbour is outside the crop or has zero alpha.
        int edges = 0;
        for (int py = 0; py < height; py++) for (int px = 0; px < width; px++) {
            int i = py * width + px;
            if (alpha[i] == 0) continue;
            if (py == 0 || alpha[i - width] == 0) edges++;
            if (px == width - 1 || alpha[i + 1] == 0) edges++;
            if (py == height - 1 || alpha[i + width] == 0) edges++;
            if (px == 0 || alpha[i - 1] == 0) edges++;
        }
        if (edges == 0) return null;

        // Corners form a (width+1) by (height+1) grid, and an edge is encoded as startCorner * 4 +
        // direction.
        int corners = width + 1;
        int[] directed = new int[edges];
        byte[] edgeAlpha = new byte[edges];
        // next maps a start corner and direction to the edge leaving there; each encoding is
        // emitted by at most one pixel side, so no entry is written twice.
        int[] next = new int[corners * (height + 1) * 4];
        Arrays.fill(next, -1);
        int used = 0;
        for (int py = 0; py < height; py++) for (int px = 0; px < width; px++) {
            int i = py * width + px;
            if (alpha[i] == 0) continue;
            // The top, right, bottom and left sides run right, down, left and up, so the ink
            // always lies on the same side of every directed edge.
            if (py == 0 || alpha[i - width] == 0) used = emit(directed, edgeAlpha, next, used, (py * corners + px) * 4, alpha[i]);
            if (px == width - 1 || alpha[i + 1] == 0) used = emit(directed, edgeAlpha, next, used, (py * corners + px + 1) * 4 + 1, alpha[i]);
            if (py == height - 1 || alpha[i + width] == 0) used = emit(directed, edgeAlpha, next, used, ((py + 1) * corners + px + 1) * 4 + 2, alpha[i]);
            if (px == 0 || alpha[i - 1] == 0) used = emit(directed, edgeAlpha, next, used, ((py + 1) * corners + px) * 4 + 3, alpha[i]);
        }

        boolean[] consumed = new boolean[edges];
        int[][] rawLoops = new int[MAX_LOOPS][];
        int loopCount = 0;
        int[] current = new int[edges];
        // Follows each unused edge around until it returns to its first edge, which forms one
        // closed loop.
        for (int first = 0; first < edges; first++) {
            if (consumed[first]) continue;
            if (loopCount == MAX_LOOPS) return null;
            int length = 0;
            int edge = first;
            while (true) {
                // Reaching an edge that was already used, or finding no way to continue, means the
                // edges do not form simple loops, so the build fails.
                if (consumed[edge]) return null;
                consumed[edge] = true;
                current[length++] = edge;
                int endpoint = directed[edge];
                int direction = endpoint & 3;
                int corner = endpoint >>> 2;
                // The end vertex is the start corner plus one step in the edge's direction.
                int vertex = (((corner / corners + DY[direction]) * corners + (corner % corners + DX[direction])) * 4);
                int take = -1;
                for (int turn : TURNS) {
                    int candidate = next[vertex + ((direction + turn) & 3)];
                    // When a corner has several outgoing edges, the first in TURNS order wins; the
                    // first edge of the loop is accepted again only to close it.
                    if (candidate >= 0 && (!consumed[candidate] || candidate == first)) {
                        take = candidate;
                        break;
                    }
                }
                if (take < 0) return null;
                if (take == first) break;
                edge = take;
            }
            rawLoops[loopCount++] = Arrays.copyOf(current, length);
        }

        int[] counts = sampleCounts(rawLoops, loopCount, edges);
        int samples = 0;
        for (int value : counts) samples += value;
        Outline result = new Outline(samples);
        int written = 0;
        for (int loop = 0; loop < loopCount; loop++) {
            int[] members = rawLoops[loop];
            int total = counts[loop];
            for (int sample = 0; sample < total; sample++) {
                // Samples sit evenly along the loop at (sample + 0.5) edges each; when the counts
                // match, this is the midpoint of every edge (f = 0.5).
                double distance = (sample + .5) * members.length / total;
                int member = Math.min(members.length - 1, (int) distance);
                float f = (float) (distance - member);
                int edge = members[member];
                int endpoint = directed[edge];
                int direction = endpoint & 3;
                int corner = endpoint >>> 2;
                int offset = (written + sample) * 5;
                result.values[offset] = (corner % corners + DX[direction] * f) / width;
                result.values[offset + 1] = (corner / corners + DY[direction] * f) / height;
                // (DY, -DX) points from the inked pixel toward its empty neighbour; direction 0 on
                // a top side gives (0, -1).
                result.values[offset + 2] = DY[direction];
                result.values[offset + 3] = -DX[direction];
                result.values[offset + 4] = (edgeAlpha[edge] & 0xff) / 255f;
                // Every sample of the loop gets the same loop start, count and edge length.
                result.starts[written + sample] = written;
                result.counts[written + sample] = total;
                result.lengths[written + sample] = members.length;
            }
            written += total;
        }
        return result;
    }

    /**
     * Stores the edge's encoding and alpha and indexes it by its start corner and direction,
     * returning the next free slot.
     */
    private static int emit(int[] directed, byte[] edgeAlpha, int[] next, int used, int endpoint, byte alpha) {
        directed[used] = endpoint;
        edgeAlpha[used] = alpha;
        next[endpoint] = used;
        return used + 1;
    }

    // Spreads the sample budget over the loops, giving each loop at least four samples
    private static int[] sampleCounts(int[][] loops, int loopCount, int edges) {
        int[] output = new int[loopCount];
        // Within the budget, every edge gets exactly one sample.
        if (edges <= MAX_SAMPLES) {
            for (int loop = 0; loop < loopCount; loop++) output[loop] = loops[loop].length;
            return output;
        }
        int remaining = MAX_SAMPLES;
        int unfinished = loopCount;
        double[] remainder = new double[loopCount];
        // Loops whose proportional share is under four are fixed at four, and the share is then
        // recomputed for the rest with the reduced budget until nothing more is clipped.
        while (unfinished > 0) {
            int rawEdges = 0;
            for (int loop = 0; loop < loopCount; loop++) if (output[loop] == 0) rawEdges += loops[loop].length;
            double scale = (double) remaining / rawEdges;
            boolean clippedLoop = false;
            for (int loop = 0; loop < loopCount; loop++) {
                if (output[loop] != 0 || scale * loops[loop].length >= 4.0) continue;
                output[loop] = 4;
                remaining -= 4;
                unfinished--;
                clippedLoop = true;
            }
            if (clippedLoop) continue;

            // Remainders of -1 keep fixed loops from receiving leftover samples.
            Arrays.fill(remainder, -1.0);
            int allocated = 0;
            for (int loop = 0; loop < loopCount; loop++) {
                if (output[loop] != 0) continue;
                double proportional = scale * loops[loop].length;
                output[loop] = Math.max(4, (int) proportional);
                allocated += output[loop];
                remainder[loop] = proportional - Math.floor(proportional);
            }
            // Largest remainders take the leftover samples: loops of 3000, 1000 and 8 edges scale
            // to 1532.93, 510.98 and 4.09, and the two leftovers go to the second and then the
            // first, giving 1533, 511 and 4.
            for (int extra = remaining - allocated; extra > 0; extra--) {
                int strongest = 0;
                for (int loop = 1; loop < loopCount; loop++) if (remainder[loop] > remainder[strongest]) strongest = loop;
                output[strongest]++;
                remainder[strongest] = -1.0;
            }
            break;
        }
        return output;
    }

    private static Mask buildMask(byte[] alpha, int width, int height) {
        // For a 10x10 crop: reach 3.5, padding 6, scale 4, mask 88x88; for 400x100: reach 87.5,
        // padding 90, scale 0.48, mask 279x135.
        float reach = Math.max(2f, (width + height) * .25f * .7f);
        float padding = (float) Math.ceil(reach) + 2f;
        double scale = Math.min(4.0, 192.0 / Math.max(width, height));
        int maskWidth = (int) Math.ceil((width + padding * 2.0) * scale);
        int maskHeight = (int) Math.ceil((height + padding * 2.0) * scale);
        byte[] rgba = new byte[maskWidth * maskHeight * 4];
        double[] squared = new double[maskWidth * maskHeight];
        Arrays.fill(squared, FAR);
        for (int py = 0; py < maskHeight; py++) {
            double raw = (py + .5) / scale - padding;
            for (int px = 0; px < maskWidth; px++) {
                int i = py * maskWidth + px;
                double rawX = (px + .5) / scale - padding;
                // Cells outside the crop keep green 0 and the FAR distance, but are opaque.
                rgba[i * 4 + 3] = (byte) 0xff;
                if (rawX < 0.0 || raw < 0.0 || rawX >= width || raw >= height) continue;
                // Green takes the alpha of the raw pixel under the cell centre.
                byte value = alpha[(int) raw * width + (int) rawX];
                rgba[i * 4 + 1] = value;
                if (value != 0) squared[i] = 0.0;
            }
        }
        if (scale < 1.0) {
            // When downscaled, mark every mask cell touched by an inked pixel as a distance source
            for (int py = 0; py < height; py++) {
                int top = (int) ((py + padding) * scale);
                int bottom = Math.min(maskHeight - 1, (int) Math.ceil((py + padding + 1.0) * scale) - 1);
                for (int px = 0; px < width; px++) {
                    if (alpha[py * width + px] == 0) continue;
                    int left = (int) ((px + padding) * scale);
                    int right = Math.min(maskWidth - 1, (int) Math.ceil((px + padding + 1.0) * scale) - 1);
                    for (int oy = top; oy <= bottom; oy++) for (int ox = left; ox <= right; ox++) squared[oy * maskWidth + ox] = 0.0;
                }
            }
        }

        // Row passes followed by column passes give the exact squared Euclidean distance, in
        // cells, from each cell to the nearest source cell.
        int span = Math.max(maskWidth, maskHeight);
        double[] input = new double[span];
        double[] output = new double[span];
        double[] boundaries = new double[span + 1];
        int[] sites = new int[span];
        for (int py = 0; py < maskHeight; py++) {
            System.arraycopy(squared, py * maskWidth, input, 0, maskWidth);
            distanceLine(input, output, sites, boundaries, maskWidth);
            System.arraycopy(output, 0, squared, py * maskWidth, maskWidth);
        }
        for (int px = 0; px < maskWidth; px++) {
            for (int py = 0; py < maskHeight; py++) input[py] = squared[py * maskWidth + px];
            distanceLine(input, output, sites, boundaries, maskHeight);
            for (int py = 0; py < maskHeight; py++) squared[py * maskWidth + px] = output[py];
        }
        for (int i = 0; i < squared.length; i++) {
            // Taking off half a cell and dividing by scale gives raw pixels; at scale 4 a distance
            // of 3 cells is 0.625 pixels, and with reach 3.5 red becomes round(45.5) = 46.
            double distance = Math.max(Math.sqrt(squared[i]) - .5, 0.0) / scale;
            rgba[i * 4] = (byte) (int) Math.round(Math.min(1.0, distance / reach) * 255.0);
        }
        return new Mask(maskWidth, maskHeight, reach, padding, rgba);
    }

    // One-dimensional squared distance transform using the lower envelope of parabolas
    private static void distanceLine(double[] input, double[] output, int[] sites, double[] boundaries, int length) {
        // sites holds the parabola vertices of the lower envelope, and boundaries[k] is where
        // parabola k begins; boundaries[0] is negative infinity, so index never drops below 0.
        int index = 0;
        sites[0] = 0;
        boundaries[0] = Double.NEGATIVE_INFINITY;
        boundaries[1] = Double.POSITIVE_INFINITY;
        for (int site = 1; site < length; site++) {
            double boundary;
            while (true) {
                int previous = sites[index];
                // x where the parabola at site meets the envelope's top parabola: ((f(q) + q²) -
                // (f(p) + p²)) / (2 * (q - p)).
                boundary = (input[site] + site * site - (input[previous] + previous * previous)) / (2.0 * (site - previous));
                if (boundary > boundaries[index]) break;
                index--;
            }
            sites[++index] = site;
            boundaries[index] = boundary;
            boundaries[index + 1] = Double.POSITIVE_INFINITY;
        }
        index = 0;
        for (int position = 0; position < length; position++) {
            while (boundaries[index + 1] < position) index++;
            // Each position reads the parabola whose interval contains it; the second pass relies
            // on boundaries being increasing.
            int delta = position - sites[index];
            output[position] = delta * delta + input[sites[index]];
        }
    }

    /**
     * Packed samples for all loops; its arrays are sized for the total sample count, so zero
     * samples means no ink.
     */
    private static final class Outline {
        final float[] values;
        final int[] starts;
        final int[] counts;
        final int[] lengths;

        Outline(int samples) {
            values = new float[samples * 5];
            starts = new int[samples];
            counts = new int[samples];
            lengths = new int[samples];
        }
    }

    /**
     * The rendered mask together with the reach and padding used to build it, all in raw pixels.
     */
    private static final class Mask {
        final int width;
        final int height;
        final float reach;
        final float padding;
        final byte[] rgba;

        Mask(int width, int height, float reach, float padding, byte[] rgba) {
            this.width = width;
            this.height = height;
            this.reach = reach;
            this.padding = padding;
            this.rgba = rgba;
        }
    }
}
