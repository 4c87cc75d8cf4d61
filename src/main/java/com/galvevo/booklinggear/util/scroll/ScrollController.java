package com.galvevo.booklinggear.util.scroll;

import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.util.screen.background.Background;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Coordinates the complete scrolling behavior for scrollable containers.
 * <p>
 * A controller keeps the receiver's rendered scroll offset, the
 * scrolling input smoothing, temporary edge effects and scrollable-content rendering in one
 * place. The receiver only needs to expose its viewport bounds, scrollable
 * range and a method that applies the current scroll value.
 * </p>
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollController {

    /**
     * A coordinate far outside any viewport, passed in place of the pointer.
     */
    public static final int NO_MOUSE = -1_000_000;
    /**
     * Animated travel per wheel notch. Delta 1 with rowHeight 20 gives -45 pixels, against -10 for
     * the native half-row step.
     */
    private static final double ANIMATED_WHEEL_ROWS = 2.25;

    /**
     * Exposes the geometry and mutable state required by {@link ScrollController}.
     */
    public interface Target {
        int getLeft();
        int getRight();
        int getTop();
        int getBottom();
        int getMaxScroll();
        double getScrollAmount();
        ScrollController getScrollController();
    }

    @FunctionalInterface
    public interface Renderer {
        void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks);
    }

    private final Target target;
    private final int rowHeight;
    private final DoubleConsumer applyScroll;
    private final ScrollAnimator animator = new ScrollAnimator();
    private final ScrollEdgeEffect edgeEffect;
    private boolean renderDirtBackground = true;

    /**
     * Creates a scroll controller for the supplied target, starting from the
     * target's current scroll amount.
     *
     * @param target scrollable viewport
     * @param rowHeight displayed row height used by the mouse-wheel impulse
     * @param applyScroll callback that applies the validated scroll value to the
     *                    receiver's state and widgets
     */
    public ScrollController(Target target, int rowHeight, DoubleConsumer applyScroll) {
        this.target = Objects.requireNonNull(target, "target");
        this.rowHeight = rowHeight;
        this.applyScroll = Objects.requireNonNull(applyScroll, "applyScroll");
        this.edgeEffect = new ScrollEdgeEffect(target);
        // Smoothing starts at rest on the target's current position.
        this.animator.snapTo(target.getScrollAmount());
    }

    /**
     * Applies a scroll position instantly.
     * <p>
     * This bypasses wheel smoothing and resets any temporary edge effect.
     * Slider-driven changes use {@link #setScrollAmountFromSlider(double)},
     * which leaves the edge effect untouched.
     *
     * @param amount requested scroll position
     */
    public void setScrollAmount(double amount) {
        // Math.max keeps the range at 0..0 when the content fits, so the amount is then 0.
        this.applyScroll.accept(Mth.clamp(amount, 0.0, Math.max(0, this.target.getMaxScroll())));
        // Syncs with the value the receiver reports after the callback, not with the requested
        // one.
        this.animator.snapTo(this.target.getScrollAmount());
        this.edgeEffect.reset();
    }

    /**
     * Applies a continuous position chosen by dragging an external slider.
     * <p>
     * The position is clamped like every other scroll change, but the edge
     * effect is not reset. The smoothing state is synchronized immediately so
     * later wheel input starts from the slider's current position.
     *
     * @param amount requested fractional scroll position
     */
    public void setScrollAmountFromSlider(double amount) {
        this.applyScroll.accept(Mth.clamp(amount, 0.0, Math.max(0, this.target.getMaxScroll())));
        this.animator.snapTo(this.target.getScrollAmount());
    }

    /**
     * Adds a wheel impulse and allows smoothing to advance it.
     *
     * @param distance positive values move to later content, negative values
     *                 move back, matching Minecraft's scroll containers
     */
    public void scrollByAnimated(double distance) {
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            // Without animations, the impulse applies at once and also clears the edge effect.
            setScrollAmount(this.target.getScrollAmount() + distance);
            return;
        }
        this.animator.queueWheel(this.target.getScrollAmount(), distance, this.target.getMaxScroll());
    }

    public boolean isWithinViewport(double mouseX, double mouseY) {
        // Left and top are inclusive; right and bottom are exclusive.
        return mouseX >= this.target.getLeft() && mouseX < this.target.getRight()
                && mouseY >= this.target.getTop() && mouseY < this.target.getBottom();
    }

    /**
     * Default wheel handler used by screens without an additional scrollbar.
     *
     * @return whether the wheel belongs to this controller's viewport
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return mouseScrolled(mouseX, mouseY, delta, () -> {
            // A positive wheel delta moves toward earlier content, hence the subtraction.
            setScrollAmount(this.target.getScrollAmount() - delta * this.rowHeight / 2.0);
            return true;
        });
    }

    /**
     * Shared wheel routine.
     * <p>
     * With animations enabled, wheel rotation is converted into a velocity
     * impulse and the actual scroll value is advanced later by
     * {@link #render(GuiGraphics, int, int, float, Renderer)}. The wheel event
     * is then consumed even when the content cannot scroll. With animations
     * disabled, the supplied native scroll handler decides.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, BooleanSupplier nativeScroll) {
        if (!isWithinViewport(mouseX, mouseY)) {
            return false;
        }
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            return nativeScroll.getAsBoolean();
        }
        this.animator.queueWheel(
                this.target.getScrollAmount(),
                -delta * this.rowHeight * ANIMATED_WHEEL_ROWS,
                this.target.getMaxScroll()
        );
        return true;
    }

    /**
     * Advances scrolling and renders the complete scrollable viewport.
     * <p>The controller performs these operations in order:
     * <ol>
     * <li>applies smoothing once to the authoritative scroll position;</li>
     * <li>updates the temporary edge effect from the scroll result;</li>
     * <li>renders content, hiding the mouse position if it is outside the
     * viewport;</li>
     * <li>draws the edge effect.</li>
     * </ol>
     * This method should therefore be called once per rendered frame by
     * its owner.</p>
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Renderer renderer) {
        double animatedScroll = this.animator.tick(
                this.target.getScrollAmount(),
                this.target.getMaxScroll()
        );
        // Exact comparison, so applyScroll is only called on frames where the animator changed the
        // value.
        if (Double.compare(animatedScroll, this.target.getScrollAmount()) != 0) {
            this.applyScroll.accept(animatedScroll);
        }
        // Runs after applying, so the effect measures movement that was actually shown.
        this.edgeEffect.update(this.target.getScrollAmount());

        boolean inside = isWithinViewport(mouseX, mouseY);
        // A pointer outside the viewport is passed as NO_MOUSE, so rows scrolled out of view get
        // no real pointer position.
        renderer.render(graphics, inside ? mouseX : NO_MOUSE, inside ? mouseY : NO_MOUSE, partialTicks);
        this.edgeEffect.render(graphics);
    }

    /**
     * Returns the pixel offset produced by fractional scrolling.
     * <p>
     * The offset is the difference between the scroll amount rounded down and
     * the current smooth position. Callers that draw row widgets separately
     * from the controller's normal render pass may apply this value to their
     * transforms.
     */
    public float getScrollRenderOffset() {
        double scroll = this.target.getScrollAmount();
        // The result is always in (-1, 0]. For example, scroll 12.75 gives 12 - 12.75 = -0.75.
        return (float) (Math.floor(scroll) - scroll);
    }

    /**
     * Converts a screen pointer coordinate into the row coordinate used while
     * row content is translated by {@link #getScrollRenderOffset()}.
     */
    public double getRowMouseY(double mouseY) {
        // With offset -0.75, pointer y 50 becomes row y 50.75.
        return mouseY - getScrollRenderOffset();
    }

    /**
     * Renders scrollable content under the fractional scroll offset without
     * advancing scroll or edge state and without drawing the background.
     */
    public void renderRows(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Renderer renderer) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0, getScrollRenderOffset(), 0.0);
        // The pose is popped even if the renderer throws, keeping the pose stack balanced.
        try {
            // Only y is replaced with NO_MOUSE; x is passed as it is.
            int rowMouseY = isWithinViewport(mouseX, mouseY)
                    ? Mth.floor(getRowMouseY(mouseY))
                    : NO_MOUSE;
            renderer.render(graphics, mouseX, rowMouseY, partialTicks);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Enables or disables the dirt list background drawn by
     * {@link #renderBackground(GuiGraphics)}. It is enabled by default.
     */
    public void setRenderBackground(boolean enabled) {
        this.renderDirtBackground = enabled;
    }

    /**
     * Renders the standard dirt list background over this viewport's bounds,
     * if enabled.
     */
    public void renderBackground(GuiGraphics graphics) {
        if (this.renderDirtBackground) {
            Background.list(graphics, this.target.getLeft(), this.target.getTop(), this.target.getRight(), this.target.getBottom());
        }
    }
}
