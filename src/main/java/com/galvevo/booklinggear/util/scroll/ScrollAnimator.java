/*
 * Smooths wheel scrolling with a critically damped spring. queueWheel moves a clamped target and
 * adds a velocity impulse, and tick, called once per frame with the live scroll value, moves that
 * value toward the target using elapsed wall-clock time. Both methods share the target, velocity,
 * moving flag and frame timestamp; snapTo resets them to rest. While not moving, tick returns the
 * current value and re-anchors the target there, so scroll changes made elsewhere are adopted.
 */
package com.galvevo.booklinggear.util.scroll;

import com.galvevo.booklinggear.ModConfiguration;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class ScrollAnimator {

    /**
     * Spring rate ω in 1/s; tick uses the critically damped closed form, so this is also the decay
     * rate.
     */
    private static final double SPRING_FREQUENCY = 20.0;
    /**
     * Caps one frame's elapsed time, so a 2 s stall integrates as 0.25 s instead of jumping.
     */
    private static final double MAX_FRAME_SECONDS = 0.25;
    private static final double POSITION_EPSILON = 0.5;
    private static final double VELOCITY_EPSILON = 10.0;
    /**
     * Each accepted pixel of wheel travel adds 4 px/s of velocity, so 100 px adds 400.
     */
    private static final double INPUT_VELOCITY_PER_PIXEL = 4.0;
    /**
     * Limits both velocity and per-frame travel; a 0.016 s frame moves at most 19.2 px.
     */
    private static final double MAX_VELOCITY = 1_200.0;
    private static final double REVERSAL_VELOCITY_SCALE = 0.2;

    private double target;
    private double velocity;
    private long lastFrameNanos = System.nanoTime();
    private boolean moving;

    void snapTo(double scrollAmount) {
        this.target = scrollAmount;
        this.velocity = 0.0;
        this.moving = false;
        this.lastFrameNanos = System.nanoTime();
    }

    void queueWheel(double current, double distance, double maximum) {
        double maxScroll = Math.max(0.0, maximum);
        double boundedCurrent = Mth.clamp(current, 0.0, maxScroll);
        // When idle, any stale target is dropped and the clock restarted, so the first tick after
        // this input does not see a long elapsed time.
        if (!this.moving) {
            this.target = boundedCurrent;
            this.lastFrameNanos = System.nanoTime();
        }

        // If the leftover target lies behind the new wheel direction, it is discarded so a
        // reversal starts from the visible position.
        if (distance * (this.target - boundedCurrent) < 0.0) {
            this.target = boundedCurrent;
        }
        if (distance * this.velocity < 0.0) {
            this.velocity *= REVERSAL_VELOCITY_SCALE;
        }

        double previousTarget = this.target;
        this.target = Mth.clamp(this.target + distance, 0.0, maxScroll);
        // Only travel that survives clamping feeds velocity: with target 90, max 100 and distance
        // 30, the target becomes 100, accepted is 10 and velocity grows by 40.
        double acceptedDistance = this.target - previousTarget;
        this.velocity = Mth.clamp(
                this.velocity + acceptedDistance * INPUT_VELOCITY_PER_PIXEL,
                -MAX_VELOCITY,
                MAX_VELOCITY
        );
        this.moving = Math.abs(this.target - boundedCurrent) >= POSITION_EPSILON
                || Math.abs(this.velocity) >= VELOCITY_EPSILON;
        if (!this.moving) {
            this.velocity = 0.0;
        }
    }

    double tick(double current, double maximum) {
        double maxScroll = Math.max(0.0, maximum);
        current = Mth.clamp(current, 0.0, maxScroll);
        // The range can shrink between calls, so the stored target is clamped again.
        this.target = Mth.clamp(this.target, 0.0, maxScroll);

        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            snapTo(current);
            return current;
        }

        long now = System.nanoTime();
        if (!this.moving) {
            this.target = current;
            this.lastFrameNanos = now;
            return current;
        }

        double elapsedSeconds = Mth.clamp(
                (now - this.lastFrameNanos) / 1_000_000_000.0,
                0.0,
                MAX_FRAME_SECONDS
        );
        this.lastFrameNanos = now;
        // Two reads of the same nanoTime give zero; returning here avoids the division by
        // elapsedSeconds further down.
        if (elapsedSeconds <= 0.0) {
            return current;
        }

        // x(t)=(x0+(v0+ωx0)t)e^(-ωt). With current 0, target 100, velocity 400 and dt 0.016:
        // springVelocity is -1600, decay is about 0.726, next is about 8.8, and nextVelocity is
        // about 662.
        double displacement = current - this.target;
        double springVelocity = this.velocity + SPRING_FREQUENCY * displacement;
        double decay = Math.exp(-SPRING_FREQUENCY * elapsedSeconds);
        double next = this.target + (displacement + springVelocity * elapsedSeconds) * decay;
        double nextVelocity = (this.velocity - SPRING_FREQUENCY * springVelocity * elapsedSeconds) * decay;

        nextVelocity = Mth.clamp(nextVelocity, -MAX_VELOCITY, MAX_VELOCITY);
        double maxFrameTravel = MAX_VELOCITY * elapsedSeconds;
        double speedLimitedNext = Mth.clamp(
                next,
                current - maxFrameTravel,
                current + maxFrameTravel
        );
        // When the speed cap bites, velocity is rederived from the distance actually travelled.
        if (speedLimitedNext != next) {
            next = speedLimitedNext;
            nextVelocity = (next - current) / elapsedSeconds;
        }

        // Overshooting lands exactly on the target with no velocity, so the motion never
        // oscillates.
        if (crossedTarget(current, next, this.target)) {
            next = this.target;
            nextVelocity = 0.0;
        }

        double boundedNext = Mth.clamp(next, 0.0, maxScroll);
        if (boundedNext != next) {
            nextVelocity = 0.0;
        }
        next = boundedNext;

        this.velocity = nextVelocity;
        if (Math.abs(this.target - next) < POSITION_EPSILON
                && Math.abs(this.velocity) < VELOCITY_EPSILON) {
            next = this.target;
            this.velocity = 0.0;
            this.moving = false;
        }
        return next;
    }

    /**
     * Landing exactly on the target also counts as crossing, because signum 0 differs from ±1;
     * starting on the target never counts.
     */
    private static boolean crossedTarget(double current, double next, double target) {
        double before = target - current;
        double after = target - next;
        return before != 0.0 && Math.signum(before) != Math.signum(after);
    }
}
