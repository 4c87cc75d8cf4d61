package com.galvevo.booklinggear.screen.config.visibility.animation;

import com.galvevo.booklinggear.ModConfiguration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 0..1 "presence" animation with smoothstep easing (fade + slide). Duration 1s.
 * When {@link com.galvevo.booklinggear.ModConfiguration#ANIMATIONS_ENABLED} is false,
 * {@link #eased()} returns raw {@link #progress} so opacity and slides complete in one step.
 */
@OnlyIn(Dist.CLIENT)
public final class VisibilityAnimator {

    /** Full 0->1 / 1->0 time. */
    public static final float DURATION_MS = 1000f;

    /**
     * progress always stays within 0..1 because every write clamps or sets an end value.
     */
    private boolean targetVisible;
    private float progress;
    private long lastNanos;

    public VisibilityAnimator(boolean initiallyVisible) {
        this.targetVisible = initiallyVisible;
        this.progress = initiallyVisible ? 1f : 0f;
        this.lastNanos = System.nanoTime();
    }

    public void tick() {
        // With animations off, progress jumps to its end value on every tick.
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            progress = targetVisible ? 1f : 0f;
            lastNanos = System.nanoTime();
            return;
        }
        long now = System.nanoTime();
        // Only negative gaps are clamped. A gap of 1000 ms or more finishes a whole fade in one
        // tick.
        float dtMs = (float) Math.max(0, (now - lastNanos) / 1_000_000.0);
        lastNanos = now;
        // Linear rate: a 16 ms frame moves progress by 0.016.
        float speed = dtMs / DURATION_MS;
        if (targetVisible) {
            progress = Math.min(1f, progress + speed);
        } else {
            progress = Math.max(0f, progress - speed);
        }
    }

    /**
     * Eased presence (smoothstep).
     */
    public float eased() {
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            return progress;
        }
        return smoothstep(progress);
    }

    public void setInstantState(boolean visible) {
        this.targetVisible = visible;
        this.progress = visible ? 1f : 0f;
        this.lastNanos = System.nanoTime();
    }

    /**
     * Start from 0 and animate back to 1.
     */
    public void restartFromHidden() {
        // Resets progress and the clock to the hidden end, then flips only the target so ticks
        // fade in from 0.
        setInstantState(false);
        this.targetVisible = true;
    }

    public float progress() {
        return progress;
    }

    /**
     * Example: outCubic(0.5) = 0.875.
     */
    public static float outCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    public static float inCubic(float t) {
        return t * t * t;
    }

    public void setTargetVisible(boolean v) {
        this.targetVisible = v;
    }

    public boolean isTargetVisible() {
        return targetVisible;
    }

    /**
     * Listed entries remain until they have finished fading out (hidden target and progress at the hidden end).
     */
    public boolean isGone() {
        // Only a hidden target at progress 0 counts; a visible row at 0 is not gone.
        return !targetVisible && progress <= 0f;
    }

    private static float smoothstep(float t) {
        // Example: t = 0.25 gives 0.15625, and the ends 0 and 1 map to themselves.
        return t * t * (3f - 2f * t);
    }
}
