/*
 * Eases a row's vertical position toward a target on the client. The position is kept in content
 * space (screen y plus scroll offset), so scrolling moves the row at once while layout changes
 * glide; easedY advances it, renderedY only reads it, shiftY nudges it, and reset makes the next
 * easedY snap.
 */
package com.galvevo.booklinggear.screen.config.visibility.animation;

import com.galvevo.booklinggear.ModConfiguration;

import java.util.function.LongSupplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RowPositionAnimator {
    private final LongSupplier clock;
    /**
     * NaN means no position yet, so the next easedY jumps straight to the target.
     */
    private float contentY = Float.NaN;
    private long lastNanos;

    public RowPositionAnimator() {
        this(System::nanoTime);
    }

    RowPositionAnimator(LongSupplier clock) {
        this.clock = clock;
        this.lastNanos = clock.getAsLong();
    }

    public float easedY(int targetY, int scrollOffset) {
        float targetContentY = targetY + scrollOffset;
        long now = clock.getAsLong();
        // Clamped to 0–250 ms: a long pause closes at most about 99.6% of the gap, and a clock
        // going backwards moves nothing.
        double elapsedMs = Math.min(250.0D, Math.max(0.0D, (now - lastNanos) / 1_000_000.0D));
        lastNanos = now;

        if (!ModConfiguration.ANIMATIONS_ENABLED.get() || Float.isNaN(contentY)) {
            contentY = targetContentY;
        } else {
            // Frame-rate-independent step: 16 ms gives 1 - e^(-16/45) ≈ 0.30, so a row at 0
            // heading for 100 lands near 29.9.
            float amount = (float) -Math.expm1(-elapsedMs / 45.0D);
            contentY += amount * (targetContentY - contentY);
            if (Math.abs(contentY - targetContentY) < 0.25F) {
                contentY = targetContentY;
            }
        }

        return contentY - scrollOffset;
    }

    public float renderedY(int targetY, int scrollOffset) {
        return Float.isNaN(contentY) ? targetY : contentY - scrollOffset;
    }

    public void shiftY(float delta) {
        if (!Float.isNaN(contentY)) {
            contentY += delta;
        }
    }

    public void reset() {
        contentY = Float.NaN;
        lastNanos = clock.getAsLong();
    }
}
