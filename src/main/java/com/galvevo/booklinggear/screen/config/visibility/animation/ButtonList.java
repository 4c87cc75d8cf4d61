package com.galvevo.booklinggear.screen.config.visibility.animation;

import com.galvevo.booklinggear.util.scroll.SmoothScrollList;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * List for custom buttons with animated rows.
 * Uses SmoothScrollList for smooth wheel scrolling.
 * <p>
 * Scrollbar x = width - 10 (right edge of content). The default scrollbar is hidden off-screen at width + OFFSCREEN.
 *
 */
@OnlyIn(Dist.CLIENT)
public class ButtonList extends SmoothScrollList<ButtonList.Entry> {

    // When true, content that fits vertically gets centered; otherwise it starts at the top.
    private boolean centerWhenFits = false;

    /**
     * Large enough to push the default scrollbar beyond the screen.
     */
    private static final int OFFSCREEN = 2000;

    public ButtonList(Minecraft minecraft, int width, int height, int top, int itemHeight) {
        // Passes top + height both as the height argument and as the bottom.
        this(minecraft, width, top + height, top, top + height, itemHeight);
    }

    public ButtonList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        super(minecraft, width, height, top, bottom, itemHeight);
    }

    /** Center content vertically when it fits. */
    public void setCenterWhenFits(boolean center) {
        this.centerWhenFits = center;
        updateCentering();
    }

    /**
     * Every row but the last counts as itemHeight; the last counts as its button's own height.
     * Example: 3 rows, itemHeight 24, last button 20 give 68. With 200 visible, the header is (200
     * - 68) / 2 - 4 = 62. Centering needs at least 16 px of spare room.
     */
    private void updateCentering() {
        int n = children().size();
        int totalHeight = n == 0 ? 0
                : (n - 1) * itemHeight + getEntry(n - 1).widget().getHeight();
        int visible = getBottom() - getTop();
        int offset = 0;
        if (centerWhenFits && n > 0 && totalHeight <= visible - 16) {
            offset = Math.max(0, (visible - totalHeight) / 2 - 4);
        }
        if (headerHeight != offset) {
            setRenderHeader(offset > 0, offset);
            // Scroll is re-applied so it is checked against the new header height.
            setScrollAmount(getScrollAmount());
        }
    }

    /** Scrollbar x = right edge of content area (width - 10). */
    public int getScrollbarX() {
        return this.width - 10;
    }

    /** Add entry instantly (no animation). */
    public void addInstant(Button button) {
        Entry e = new Entry(this, button);
        // Progress starts at 1, so the row shows fully on its first frame.
        e.setInstantState(true);
        this.addEntry(e);
        updateCentering();
    }

    /** Call each frame to tick row animations and prune rows that have fully faded AND been hidden. */
    public void tickAnimations() {
        boolean removedAny = false;
        Iterator<Entry> it = children().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            e.tickAnimator();
            // Only evict from the list once the row was hidden and has finished fading.
            if (!e.isTargetVisible() && e.isGone()) {
                it.remove();
                removedAny = true;
            }
        }
        if (removedAny) {
            updateCentering();
            // Pruning shortens the content, so centering and scroll are re-applied.
            setScrollAmount(getScrollAmount());
        }
    }

    public int getRowWidth() {
        // 70% of the list width, for example 300 gives 210.
        return (int) (width * 0.7);
    }

    protected int getScrollbarPosition() {
        return this.width + OFFSCREEN;
    }

    protected void updateWidgetNarration(@NotNull NarrationElementOutput narrationElementOutput) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int sbX = getScrollbarX();
        // Clicks inside the 10 px strip starting at getScrollbarX are left unhandled, so rows
        // under it never receive them.
        if (mouseX >= sbX && mouseX <= sbX + 10) return false;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean isSelectedItem(int i) {
        // No row is ever drawn as selected.
        return false;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Entry extends AnimatedEntry<Entry> {
        private final Button button;
        private final ButtonList parentList;
        /** Fractional offset left over when animY is snapped to an integer for the child render pass. */
        private float renderOffsetY;

        /**
         * Without a parent list, scroll counts as 0.
         */
        public Entry(Button button) {
            this(null, button);
        }

        public Entry(ButtonList parentList, Button button) {
            this.parentList = parentList;
            this.button = button;
        }

        @Override
        public void render(@NotNull GuiGraphics guiGraphics, int index, int top, int left, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean isFocused, float partialTick) {
            int x = left + (entryWidth - button.getWidth()) / 2;
            // Scroll is added before smoothing and subtracted after, so only reorders animate and
            // scrolling never lags. Example: top 40 with scroll 100 smooths 140.
            int scroll = parentList == null ? 0 : Mth.floor(parentList.getScrollAmount());
            float animYf = easedYFloat(top + scroll) - scroll;
            int animY = Mth.floor(animYf);
            // Always in [0, 1) because animY is the floor of animYf.
            renderOffsetY = animYf - animY;
            button.setX(x);
            button.setY(animY);
            guiGraphics.pose().pushPose();
            // Fold the fractional part into the pose so the widget itself keeps an integer position.
            guiGraphics.pose().translate(0.0, renderOffsetY, 0.0);
            try {
                // Mouse Y is shifted by the same fraction, so hover matches the translated
                // drawing.
                button.render(guiGraphics, mouseX, Mth.floor(mouseY - renderOffsetY), partialTick);
            } finally {
                guiGraphics.pose().popPose();
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Uses the offset from the last render, so clicks line up with what was drawn.
            return this.button.mouseClicked(mouseX, mouseY - renderOffsetY, button);
        }

        public @NotNull Component getNarration() {
            return Component.empty();
        }

        public Button widget() {
            return button;
        }
    }
}
