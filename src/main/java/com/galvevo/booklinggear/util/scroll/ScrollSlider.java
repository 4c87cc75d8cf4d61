/*
 * Draws a thin vertical scroll bar beside a scrollable area and turns clicks, drags and wheel
 * input on it into scroll amounts for that area. attach and attachToViewport bind a Viewport
 * record of live getters and setters, which the Knob reads afresh on every render and mouse event,
 * so it follows the area's size and scroll without rebinding. Each frame the Knob sizes itself in
 * proportion to the content, eases toward that height, and places itself from the current scroll
 * fraction. Dragging runs the other way: knob top offset to scroll fraction to scroll amount.
 * handleKeyScroll is a separate static path that maps paging keys straight onto a
 * ScrollController.
 */
package com.galvevo.booklinggear.util.scroll;

import com.galvevo.booklinggear.ModConfiguration;

import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * All drawing and input live in the single Knob, reachable through widget(); the outer object only
 * owns it.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollSlider {
    private static final int BAR_WIDTH = 6;
    private static final int MIN_KNOB_HEIGHT = 12;
    /**
     * The track's left edge is right - BAR_WIDTH - RIGHT_PADDING, so for right = 200 the track
     * spans x 190 to 196.
     */
    private static final int RIGHT_PADDING = 4;

    /**
     * Opaque ARGB colours: the light highlight on the top and left edges and the dark shadow on
     * the bottom and right give the knob a raised bevel.
     */
    private static final int TRACK_COLOR = 0xFF000000;
    private static final int BODY_COLOR = 0xFF808080;
    private static final int HIGHLIGHT_COLOR = 0xFFC0C0C0;
    private static final int SHADOW_COLOR = 0xFF404040;
    private static final int BODY_HOVER_COLOR = 0xFFA5A5A5;

    private final Knob sliderKnob;

    private ScrollSlider(Viewport viewport) {
        this.sliderKnob = new Knob(viewport);
    }

    /**
     * When the list implements ScrollController.Target, slider-driven amounts go through its
     * controller's setScrollAmountFromSlider; otherwise they fall back to the list's own
     * setScrollAmount. Wheel input is forwarded with a horizontal delta of 0.
     */
    public static ScrollSlider attach(AbstractSelectionList<?> targetList) {
        Objects.requireNonNull(targetList, "targetList");

        DoubleConsumer sliderScroll = targetList instanceof ScrollController.Target scrollTarget
                ? scrollTarget.getScrollController()::setScrollAmountFromSlider
                : targetList::setScrollAmount;

        return new ScrollSlider(new Viewport(
                targetList::getRight,
                targetList::getY,
                targetList::getBottom,
                targetList::getMaxScroll,
                targetList::getScrollAmount,
                targetList::setScrollAmount,
                sliderScroll,
                (mouseX, mouseY, delta) -> targetList.mouseScrolled(mouseX, mouseY, 0.0D, delta)));
    }

    /**
     * The controller is required up front, so a target without one fails here with a
     * NullPointerException instead of on the first drag.
     */
    public static ScrollSlider attachToViewport(ScrollController.Target target) {
        Objects.requireNonNull(target, "target");
        ScrollController controller = Objects.requireNonNull(target.getScrollController(), "scrollController");

        return new ScrollSlider(new Viewport(
                target::getRight,
                target::getTop,
                target::getBottom,
                target::getMaxScroll,
                target::getScrollAmount,
                controller::setScrollAmount,
                controller::setScrollAmountFromSlider,
                controller::mouseScrolled));
    }

    /**
     * Returns true only when the key was consumed. It returns false for a null target, an area
     * with nothing to scroll, any held modifier, or any key other than Page Up, Page Down, Home
     * and End.
     */
    public static boolean handleKeyScroll(ScrollController.Target target, int keyCode, int modifiers, int scrollStep) {
        // Any of shift, control, alt or super disables the shortcuts
        int shortcutModifiers = GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER;
        if (target == null || target.getMaxScroll() <= 0 || (modifiers & shortcutModifiers) != 0) {
            return false;
        }

        int lineStep = Math.max(1, scrollStep);
        // A page is the viewport height minus one line, which keeps one line visible across a page
        // turn. For example, top 20, bottom 220 and step 12 give 188. A viewport shorter than two
        // lines falls back to one line.
        int pageStep = Math.max(lineStep, target.getBottom() - target.getTop() - lineStep);
        ScrollController controller = target.getScrollController();

        return switch (keyCode) {
            case GLFW.GLFW_KEY_PAGE_UP -> {
                controller.scrollByAnimated(-pageStep);
                yield true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                controller.scrollByAnimated(pageStep);
                yield true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                // Home and End set the amount directly through setScrollAmount rather than through
                // scrollByAnimated.
                controller.setScrollAmount(0.0D);
                yield true;
            }
            case GLFW.GLFW_KEY_END -> {
                controller.setScrollAmount(target.getMaxScroll());
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Each component is a getter or setter called on every use, never a stored value.
     * setScrollAmount re-commits the current amount when a click starts; setSliderScrollAmount
     * receives amounts derived from the knob position.
     */
    private record Viewport(
            IntSupplier right,
            IntSupplier top,
            IntSupplier bottom,
            IntSupplier maxScroll,
            DoubleSupplier scrollAmount,
            DoubleConsumer setScrollAmount,
            DoubleConsumer setSliderScrollAmount,
            WheelInput wheelInput) {
    }

    @FunctionalInterface
    private interface WheelInput {
        /**
         * Receives only the vertical wheel delta.
         */
        boolean mouseScrolled(double mouseX, double mouseY, double delta);
    }

    public Knob widget() {
        return sliderKnob;
    }

    /**
     * The widget's own bounds are rewritten on every render to the knob rectangle, so isMouseOver
     * tests the knob alone, not the whole track.
     */
    @OnlyIn(Dist.CLIENT)
    public static final class Knob extends AbstractWidget {
        /**
         * Time constant of the height easing: after 0.15 s about 63% of the gap to the target
         * height is closed.
         */
        private static final double SMOOTHING_TAU_SEC = 0.15;

        private final Viewport viewport;
        private boolean dragging;
        /**
         * Distance from the knob's top to the grab point, kept so the knob does not jump under the
         * cursor while dragging.
         */
        private double dragOffsetPx;

        /**
         * Animated knob height in fractional pixels. The value rounded from it is the height used
         * for layout and hit-testing.
         */
        private double smoothedHeight;
        private long lastFrameMillis;

        private Knob(Viewport viewport) {
            super(0, 0, BAR_WIDTH, MIN_KNOB_HEIGHT, Component.empty());
            this.viewport = viewport;

            this.smoothedHeight = calculateKnobHeight();
            this.lastFrameMillis = Util.getMillis();
        }

        private int trackLeft() {
            return viewport.right().getAsInt() - BAR_WIDTH - RIGHT_PADDING;
        }

        private int trackTop() {
            return viewport.top().getAsInt();
        }

        private int trackBottom() {
            return viewport.bottom().getAsInt();
        }

        private int trackHeight() {
            // Clamped to at least 1 so an empty or inverted area still gives a positive track.
            return Math.max(1, trackBottom() - trackTop());
        }

        private double maxScrollAmount() {
            // At least 1, so the division in renderWidget stays defined when maxScroll is 0.
            return Math.max(1.0D, viewport.maxScroll().getAsInt());
        }

        /**
         * The height is track² / (track + maxScroll), clamped between min(12, track) and max(that,
         * track - 8). For track 200 and maxScroll 600, 40000 / 800 gives 50. For maxScroll 0 the
         * raw 200 is clamped to 192. For track 10 both bounds are 10.
         */
        private int calculateKnobHeight() {
            int trackHeight = trackHeight();
            int minHeight = Math.min(MIN_KNOB_HEIGHT, trackHeight);
            int maxHeight = Math.max(minHeight, trackHeight - 8);
            double contentHeight = trackHeight + Math.max(0.0D, viewport.maxScroll().getAsInt());
            int height = (int) Math.round(trackHeight * (double) trackHeight / contentHeight);
            return Mth.clamp(height, minHeight, maxHeight);
        }

        /**
         * Reads the button state straight from GLFW, independent of whether this widget receives
         * mouseReleased.
         */
        private static boolean isPrimaryMouseDown() {
            Minecraft mc = Minecraft.getInstance();
            long window = mc.getWindow().getWindow();
            return GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        }

        @Override
        public void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
            // Ends a drag whose release never reached mouseReleased, for example because it
            // happened outside the widget.
            if (dragging && !isPrimaryMouseDown()) dragging = false;

            // Nothing is drawn without a scroll range, but the drag check above still runs.
            if (viewport.maxScroll().getAsInt() <= 0) return;

            double desiredHeight = calculateKnobHeight();

            if (ModConfiguration.ANIMATIONS_ENABLED.get()) {
                long now = Util.getMillis();
                // The frame delta is capped at 0.25 s so a stall cannot snap the height in one
                // step. At a 16 ms frame, alpha = 1 - exp(-0.016 / 0.15) ≈ 0.10.
                double dtSec = Math.min(0.25, (now - lastFrameMillis) / 1000.0);
                lastFrameMillis = now;

                double alpha = 1.0 - Math.exp(-dtSec / SMOOTHING_TAU_SEC);
                smoothedHeight += (desiredHeight - smoothedHeight) * alpha;

                // Snaps to the target once within 0.05 px, so the easing ends exactly on the
                // target.
                if (Math.abs(smoothedHeight - desiredHeight) < 0.05) smoothedHeight = desiredHeight;
            } else {
                smoothedHeight = desiredHeight;
                // Keeps the timestamp current so the first animated frame after re-enabling does
                // not see a large delta.
                lastFrameMillis = Util.getMillis();
            }

            this.setWidth(BAR_WIDTH);
            this.setHeight((int) Math.round(smoothedHeight));

            guiGraphics.fill(trackLeft(), trackTop(), trackLeft() + BAR_WIDTH, trackBottom(), TRACK_COLOR);

            // Maps the scroll fraction onto the travel left below the knob. With track 200 and
            // knob 50 the travel is 150, so amount 300 of 600 places the top at trackTop + 75. The
            // cast truncates.
            int scrollableHeight = trackHeight() - this.getHeight();
            int newX = trackLeft();
            int newY = trackTop() + (int) (viewport.scrollAmount().getAsDouble() * scrollableHeight / maxScrollAmount());

            this.setX(newX);
            this.setY(newY);

            int bodyColor = (this.isMouseOver(mouseX, mouseY) || dragging) ? BODY_HOVER_COLOR : BODY_COLOR;
            int left = this.getX();
            int right = left + BAR_WIDTH;
            int top = this.getY();
            int bottom = top + this.getHeight();

            // The edges are drawn first, then the body fills the 1 px inset inside them.
            guiGraphics.fill(left, top, left + 1, bottom, HIGHLIGHT_COLOR);
            guiGraphics.fill(left, top, right, top + 1, HIGHLIGHT_COLOR);
            guiGraphics.fill(right - 1, top, right, bottom, SHADOW_COLOR);
            guiGraphics.fill(left, bottom - 1, right, bottom, SHADOW_COLOR);

            guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1, bodyColor);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only a left click inside the track counts, tested with half-open bounds, and only
            // while there is something to scroll.
            if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || viewport.maxScroll().getAsInt() <= 0) return false;

            if (mouseX < trackLeft() || mouseX >= trackLeft() + BAR_WIDTH) return false;
            if (mouseY < trackTop() || mouseY >= trackBottom()) return false;

            viewport.setScrollAmount().accept(viewport.scrollAmount().getAsDouble());

            // A press on the knob keeps the grab offset. A press elsewhere on the track first
            // centres the knob on the cursor, then drags from its middle.
            if (this.isMouseOver(mouseX, mouseY)) {
                dragOffsetPx = mouseY - this.getY();
                dragging = true;
            } else {
                jumpTo(mouseY);
                dragging = true;
                dragOffsetPx = smoothedHeight / 2.0;
            }

            return true;
        }

        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (dragging && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                // Converts the cursor position into the desired knob top relative to the track.
                moveTo(mouseY - dragOffsetPx - trackTop());
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && dragging) {
                dragging = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
            // While dragging, wheel events are consumed without scrolling.
            return dragging || viewport.wheelInput().mouseScrolled(mouseX, mouseY, deltaY);
        }

        private void moveTo(double topPx) {
            // Uses the same rounded height that render uses. With no travel left the scroll is
            // forced to 0.
            int scrollable = trackHeight() - (int) Math.round(smoothedHeight);
            if (scrollable <= 0) {
                setSliderScrollAmount(0.0D);
                return;
            }

            topPx = Mth.clamp(topPx, 0.0D, scrollable);
            // For travel 150, topPx 75 and maxScroll 600 this sets 300. topPx is clamped so the
            // result stays within 0 to maxScroll.
            setSliderScrollAmount((topPx / scrollable) * viewport.maxScroll().getAsInt());
        }

        private void setSliderScrollAmount(double scrollAmount) {
            viewport.setSliderScrollAmount().accept(scrollAmount);
        }

        private void jumpTo(double mouseY) {
            // Offsets by half the knob height so the knob's middle lands on mouseY.
            moveTo(mouseY - trackTop() - smoothedHeight / 2.0);
        }

        @Override
        protected void updateWidgetNarration(@NotNull NarrationElementOutput narrationElementOutput) {
        }
    }
}
