/*
 * Gives selection-list entries their own RowAnimator plus thin accessors for fade, horizontal
 * slide and smoothed vertical position. The owning list calls tickAnimator once per frame and
 * drops the row once it is no longer target-visible and isGone reports true; render code reads the
 * eased values.
 */
package com.galvevo.booklinggear.screen.config.visibility.animation;

import net.minecraft.client.gui.components.ObjectSelectionList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Base ObjectSelectionList.Entry that supports fade + slide animation through a {@link RowAnimator}.
 * {@code isGone()} is true only once the row is hidden and fully faded out.
 */
@OnlyIn(Dist.CLIENT)
public abstract class AnimatedEntry<T extends AnimatedEntry<T>> extends ObjectSelectionList.Entry<T> {

    /**
     * One animator per entry, and it starts fully visible.
     */
    protected final RowAnimator animator = new RowAnimator();

    public void setTargetVisible(boolean visible) {
        animator.setTargetVisible(visible);
    }

    /**
     * Snaps to hidden with visible as the target, so the row fades and slides in again from zero.
     */
    public void restartVisible() {
        animator.restartFromHidden();
    }

    public void setInstantState(boolean instant) {
        animator.setInstantState(instant);
    }

    public void tickAnimator() {
        animator.tick();
    }

    public boolean isGone() {
        return animator.isGone();
    }

    public boolean isTargetVisible() {
        return animator.isTargetVisible();
    }

    protected float easedProgress() {
        return animator.eased();
    }

    protected int slideX(int width) {
        return animator.slideX(width);
    }

    protected float slideXFloat(int width) {
        return animator.slideXFloat(width);
    }

    /**
     * Smoothing uses the time since the previous call and does not advance the fade, so
     * tickAnimator still has to run separately.
     */
    protected float easedYFloat(int y) {
        return animator.easedYFloat(y);
    }

    protected int easedY(int y) {
        return animator.easedY(y);
    }
}
