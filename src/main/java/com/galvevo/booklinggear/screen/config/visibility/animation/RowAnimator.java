package com.galvevo.booklinggear.screen.config.visibility.animation;

import com.galvevo.booklinggear.ModConfiguration;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Bundles a {@link VisibilityAnimator} with its own scroll-independent Y smoothing so that rows
 * share the same fade + slide + reorder feel.
 */
@OnlyIn(Dist.CLIENT)
public final class RowAnimator {

    /**
     * Rows start fully visible.
     */
    private final VisibilityAnimator animator = new VisibilityAnimator(true);
    /**
     * NaN means no position yet, so the first call snaps straight to restY.
     */
    private float yAnimated = Float.NaN;
    private long lastYNanos = System.nanoTime();

    public void setTargetVisible(boolean visible) {
        animator.setTargetVisible(visible);
    }

    public void restartFromHidden() {
        animator.restartFromHidden();
    }

    public float progress() {
        return animator.progress();
    }

    public boolean targetVisible() {
        return animator.isTargetVisible();
    }

    public void setInstantState(boolean visible) {
        animator.setInstantState(visible);
    }

    public void tick() {
        animator.tick();
    }

    public boolean isGone() {
        return animator.isGone();
    }

    public boolean isTargetVisible() {
        return animator.isTargetVisible();
    }

    public float eased() {
        return animator.eased();
    }

    /** Slide offset in pixels (laterally), scaled to {@code listWidth}. 0 = no horizontal offset. */
    public int slideX(int listWidth) {
        return Math.round(slideXFloat(listWidth));
    }

    public float slideXFloat(int listWidth) {
        // Negative slides in from the left. Example: eased 0.5 at width 200 gives -100, and eased
        // 1 gives 0.
        return -(1.0f - eased()) * listWidth;
    }

    /**
     * Smoothed Y for when {@code restY} changes during reorder (does not tick alpha - call {@link #tick()} once per row per frame).
     */
    public int easedY(int restY) {
        return Math.round(easedYFloat(restY));
    }

    /** Return the animated Y position as a float. */
    public float easedYFloat(int restY) {
        // With animations off, Y follows restY exactly. The clock stays current so re-enabling
        // sees no stale gap.
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            yAnimated = restY;
            lastYNanos = System.nanoTime();
            return restY;
        }
        long now = System.nanoTime();
        // Elapsed time is clamped to 0..250 ms, so a stall moves at most one bounded step.
        float dtMs = (float) Math.min(250.0, Math.max(0.0, (now - lastYNanos) / 1_000_000.0));
        lastYNanos = now;

        if (Float.isNaN(yAnimated)) {
            yAnimated = restY;
        } else {
            final float tau = 45.0f;
            // Exponential smoothing that does not depend on frame rate. At 16 ms, a ≈ 0.30, so
            // each frame covers 30% of the remaining distance.
            float a = 1f - (float) Math.exp(-dtMs / tau);
            yAnimated = Mth.lerp(a, yAnimated, (float) restY);
            // Snaps within a quarter pixel, so the row settles exactly on restY.
            if (Math.abs(yAnimated - restY) < 0.25f) {
                yAnimated = restY;
            }
        }
        return yAnimated;
    }

    /**
     * Tell the smoothing loop the rest position jumped by {@code deltaPx} (rows shifted above us)
     * while keeping the current smoothed position, so a reorder does not jump.
     */
    public void shiftY(float deltaPx) {
        // Does nothing before the first position is set.
        if (!Float.isNaN(yAnimated)) {
            yAnimated += deltaPx;
        }
    }

    /** Reset the Y smoother to the new rest position. Use after a full content rebuild. */
    public void resetY() {
        this.yAnimated = Float.NaN;
        this.lastYNanos = System.nanoTime();
    }
}
