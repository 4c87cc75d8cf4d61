/*
 * Animates a scrolling list of configuration rows when its set of entries changes. Rows that stay
 * glide to their new place, new rows slide in from the left while fading in, and removed rows
 * slide out and fade while the list already holds the new entries. startRollingTransition
 * snapshots where every row currently appears, including rows caught mid-animation, swaps in the
 * new children and builds one RowMotion per moving row. Each frame, renderList prunes finished
 * motions, draws moving rows itself, then lets the base list draw settled ones. Motions are cubic
 * Hermite curves over x offset, alpha and content Y that start from captured velocities, so
 * retargeting mid-transition stays smooth.
 */
package com.galvevo.booklinggear.screen.config;

import com.galvevo.booklinggear.util.scroll.SmoothScrollList;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * children() always holds the final rows in display order during a transition; what is drawn for
 * moving and leaving rows lives separately in motions.
 */
@OnlyIn(Dist.CLIENT)
public final class ConfigOptionList extends SmoothScrollList<ConfigOptionList.ConfigEntry> {
    /**
     * Horizontal distance in pixels a row slides when entering or leaving; it is also the unit
     * that turns an x distance into a fraction of a full transition, and the amount the content
     * area widens while rolling.
     */
    private static final int ROW_TRANSITION_TRAVEL = 12;
    /**
     * Alpha below which a row is treated as invisible and not drawn; it equals the smallest
     * nonzero byte packedAlpha produces.
     */
    private static final float MIN_TRANSITION_ALPHA = 4F / 255F;
    /**
     * Minimum drawn alpha for a group row's button to get a hitbox or a live pointer, so barely
     * visible headers cannot be clicked.
     */
    private static final float CLICKABLE_GROUP_ALPHA = 0.08F;
    /**
     * Shortest transition in milliseconds: the floor for every duration, and the length given to a
     * row that is at its target but still moving.
     */
    private static final long MIN_RETARGET_DURATION_MS = 160L;

    /**
     * Active animations keyed by entry identity; a row in this map is drawn by renderMotionRows
     * and skipped by renderItem, and an empty map means no transition is running.
     */
    private final Map<ConfigEntry, RowMotion> motions = new IdentityHashMap<>();
    /**
     * Button rectangles recorded during the latest render in draw order; mouseClicked walks them
     * from the end so the last drawn wins.
     */
    private final List<GroupButtonHitbox> groupButtonHitboxes = new ArrayList<>();
    private final EditBoxTransitionLayer editBoxTransitionLayer = new EditBoxTransitionLayer();
    /**
     * Increasing counter giving each newly tracked row a draw-order tiebreak; a row keeps its
     * value across retargeted transitions.
     */
    private long nextZOrder;

    /**
     * The value passed on as the base height is y + height, the same as the bottom edge.
     */
    public ConfigOptionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        this(minecraft, width, y + height, y, y + height, itemHeight);
    }

    public ConfigOptionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
        setRenderSelection(false);
    }

    public void addConfigEntry(ConfigEntry entry) {
        addEntry(entry);
    }

    /**
     * Left clip edge; while rolling it moves ROW_TRANSITION_TRAVEL further out so rows sliding
     * left are not cut off, but never below 0. contentRight mirrors this and never exceeds width.
     */
    private int contentLeft() {
        return Math.max(0, getRowLeft() - (isRolling() ? ROW_TRANSITION_TRAVEL : 0));
    }

    private int contentRight() {
        return Math.min(width, getRowRight() + (isRolling() ? ROW_TRANSITION_TRAVEL : 0));
    }

    /**
     * Half-open test against the possibly widened content rectangle; it gates clicks, drags and
     * hover.
     */
    public boolean isMouseInContent(double mouseX, double mouseY) {
        return mouseX >= contentLeft() && mouseX < contentRight() && mouseY >= getTop() && mouseY < getBottom();
    }

    public boolean isEntryInContent(ConfigEntry entry) {
        return isEntryInContent(children().indexOf(entry));
    }

    /**
     * A row counts as on screen when it is visible and any part of its drawn height (itemHeight
     * minus 4) overlaps the list's vertical range. Example: itemHeight 24, list top 100, row top
     * 90 gives 90 + 20 = 110 > 100, so it counts.
     */
    public boolean isEntryInContent(int index) {
        if (index < 0 || index >= children().size() || !getEntry(index).isVisible()) {
            return false;
        }

        double top = getRowTop(index) + getScrollRenderOffset();
        return top < getBottom() && top + itemHeight - 4.0D > getTop();
    }

    /**
     * Takes the full new entry list in display order. It may be called while a previous transition
     * still runs, because start states are sampled from the live motions first.
     */
    public void startRollingTransition(List<ConfigEntry> desiredEntries) {
        long now = Util.getMillis();
        float oldScroll = (float)getScrollAmount();
        // Snapshots are taken before children() changes, since row tops and scroll shift once the
        // new entries are in.
        Map<ConfigEntry, VisualSnapshot> visuals = captureVisualSnapshots(now, oldScroll);
        Set<ConfigEntry> desired = identitySet(desiredEntries);

        // A focused row that is leaving loses focus and any drag, so keys and drags no longer go
        // to a row that is off the list.
        ConfigEntry focusedEntry = (ConfigEntry)getFocused();
        if (focusedEntry != null && !desired.contains(focusedEntry)) {
            setFocused(null);
            setDragging(false);
        }

        children().clear();
        for (ConfigEntry option : desiredEntries) {
            children().add(option);
        }
        // Re-applies the current scroll so any limit the list places on it is checked against the
        // new content height before targets are computed.
        setScrollAmount(getScrollAmount());
        float newScroll = (float)getScrollAmount();

        Map<ConfigEntry, RowMotion> nextMotions = new IdentityHashMap<>();
        for (int i = 0; i < desiredEntries.size(); i++) {
            ConfigEntry entry = desiredEntries.get(i);
            // Target in content space: row top plus the truncated new scroll, the same frame
            // snapshots are reanchored into.
            float targetContentY = getRowTop(i) + (int)newScroll;
            VisualSnapshot visual = visuals.remove(entry);
            // Rows with no snapshot are new: they start 12 px left of place, transparent and
            // already at their target Y, so they only slide right and fade in.
            MotionSample start = visual == null
                ? new MotionSample(-ROW_TRANSITION_TRAVEL, 0F, targetContentY, 0F, 0F, 0F)
                : visual.reanchored(newScroll);
            // A settled group row with a button jumps straight to its new Y instead of gliding;
            // with offset 0 and alpha 1 it then needs no motion and is drawn by the normal path.
            if (entry instanceof GroupEntry && ((GroupEntry)entry).hasButton()
                && visual != null && !visual.moving) {
                start = start.withContentY(targetContentY, 0F);
            }
            // Only value rows that will actually animate are prepared.
            if (entry instanceof ValueEntry && !isCanonical(start, 0F, 1F, targetContentY)) {
                ((ValueEntry)entry).prepareForTransition();
            }
            entry.setVisible(true);
            entry.resetRowPosition();
            final MotionSample motionStart = start;
            final int renderIndex = i;
            // Existing rows keep their zOrder so draw order stays stable across a retarget, while
            // new rows take the next counter value. A null result means the row is already at rest
            // on its target.
            RowMotion motion = RowMotion.create(entry, motionStart, 0F, targetContentY, true, renderIndex,
                getRowLeft(), getRowWidth(), itemHeight - 4, now, itemHeight,
                visual == null ? nextZOrder++ : visual.zOrder);
            if (motion != null) {
                nextMotions.put(entry, motion);
            }
        }

        // Snapshots still left belong to rows that are no longer in the list.
        for (VisualSnapshot visual : visuals.values()) {
            ConfigEntry entry = visual.entry;
            MotionSample start = visual.reanchored(newScroll);
            // Rows that are already faded out and not fading back in are just hidden, with no exit
            // motion.
            if (start.alpha <= MIN_TRANSITION_ALPHA && Math.abs(start.velocityAlpha) < 0.0001F) {
                entry.setVisible(false);
                continue;
            }
            if (entry instanceof ValueEntry) {
                ((ValueEntry)entry).prepareForTransition();
            }
            entry.setVisible(false);
            // A leaving row that was still left of place (entering) slides back left; otherwise it
            // exits right. It keeps its Y, its old geometry and its render index.
            float exitX = start.offsetX < -0.01F ? -ROW_TRANSITION_TRAVEL : ROW_TRANSITION_TRAVEL;
            RowMotion motion = RowMotion.create(entry, start, exitX, start.contentY, false,
                visual.renderIndex, visual.xPos, visual.rowWidth, visual.rowHeight, now, itemHeight, visual.zOrder);
            if (motion != null) {
                nextMotions.put(entry, motion);
            }
        }

        // The new map replaces the old one in full, so motions for rows that no longer need one
        // are dropped.
        motions.clear();
        motions.putAll(nextMotions);
    }

    /**
     * Jumps every running motion to its end state: applies final visibility, resets row positions
     * and drops hitboxes.
     */
    public void finishRollingTransition() {
        for (RowMotion motion : motions.values()) {
            motion.entry.setVisible(motion.targetPresent);
            motion.entry.resetRowPosition();
        }
        motions.clear();
        groupButtonHitboxes.clear();
    }

    public boolean isRolling() {
        return !motions.isEmpty();
    }

    public void releaseRenderResources() {
        editBoxTransitionLayer.close();
    }

    /**
     * Puts the inherited scrollbar 2000 px beyond the list width, outside the drawn area.
     */
    @Override
    protected int getScrollbarPosition() {
        return width + 2000;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the content area are never consumed.
        if (!isMouseInContent(mouseX, mouseY)) {
            return false;
        }

        // A 6 px strip ending 4 px from the right edge re-applies the scroll on a left click and
        // still returns false.
        int scrollbarX = width - 10;
        if (mouseX >= scrollbarX && mouseX < scrollbarX + 6) {
            if (button == 0) {
                setScrollAmount(getScrollAmount());
            }
            return false;
        }

        // Only left and right buttons reach the rows.
        if (button != 0 && button != 1) {
            return false;
        }

        // Group buttons are checked first, newest hitbox first; the click is shifted back by the
        // hitbox's draw offset so the entry sees the position it was drawn at.
        if (button == 0) {
            for (int i = groupButtonHitboxes.size() - 1; i >= 0; i--) {
                GroupButtonHitbox hitbox = groupButtonHitboxes.get(i);
                if (hitbox.contains(mouseX, mouseY)
                    && hitbox.entry.mouseClicked(mouseX - hitbox.offsetX, mouseY - hitbox.offsetY, button)) {
                    setFocused(hitbox.entry);
                    setDragging(false);
                    return true;
                }
            }
        }

        // While rolling, clicks that missed every group button are reported as unhandled.
        return !isRolling() && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags reach the focused row only when no transition runs, the pointer is in the content
        // area and that row is on screen.
        return !isRolling()
            && isMouseInContent(mouseX, mouseY)
            && getFocused() != null
            && isEntryInContent(getFocused())
            && super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys likewise need a settled list and an on-screen focused row.
        return !isRolling()
            && getFocused() != null
            && isEntryInContent(getFocused())
            && super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public int getRowWidth() {
        // Rows span the list width minus 50 px.
        return width - 50;
    }

    @Override
    protected void renderList(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        long now = Util.getMillis();
        // Finished motions are pruned first, so settled rows return to the normal draw path this
        // frame and leaving rows become hidden.
        pruneCompletedMotions(now);
        // Hitboxes are rebuilt from scratch by this frame's drawing.
        groupButtonHitboxes.clear();

        // A pointer outside the content area is moved far away so no row shows hover.
        if (!isMouseInContent(mouseX, mouseY)) {
            mouseX = -1_000_000;
            mouseY = -1_000_000;
        }

        // Moving rows draw before settled ones inside a scissor matching the widened content area;
        // the finally block removes the scissor even if drawing throws.
        pushRowScissor(guiGraphics);
        try {
            renderMotionRows(guiGraphics, mouseX, mouseY, partialTicks, now);
            super.renderList(guiGraphics, mouseX, mouseY, partialTicks);
        } finally {
            guiGraphics.disableScissor();
        }
    }

    @Override
    protected void renderItem(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks, int index, int x, int y, int rowWidth, int rowHeight) {
        ConfigEntry entry = getEntry(index);
        // Rows with a running motion are drawn by renderMotionRows and skipped here so they are
        // not drawn twice.
        if (motions.containsKey(entry)) {
            return;
        }

        entry.render(guiGraphics, index, y, x, rowWidth, rowHeight, mouseX, mouseY, Objects.equals(getHovered(), entry), partialTicks);
        // Settled rows register their button at full alpha, shifted by getScrollRenderOffset();
        // mouseClicked subtracts the same shift before forwarding a click.
        recordGroupButtonHitbox(entry, 0F, getScrollRenderOffset(), 1F);
    }

    private void renderMotionRows(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks, long now) {
        if (motions.isEmpty()) {
            return;
        }

        float currentScroll = (float)getScrollAmount();
        List<RowMotion> renderOrder = new ArrayList<>(motions.values());
        // Leaving rows (targetPresent false) sort first and are drawn underneath; ties go by
        // render index, then zOrder.
        renderOrder.sort(Comparator.comparing((RowMotion motion) -> motion.targetPresent)
            .thenComparingInt(motion -> motion.renderIndex)
            .thenComparingLong(motion -> motion.zOrder));

        for (RowMotion motion : renderOrder) {
            MotionSample sample = motion.sample(now);
            float rawAlpha = Mth.clamp(sample.alpha, 0F, 1F);
            // Squaring eases the fade: a sampled 0.5 draws at 0.25, and rows under 4/255 after
            // squaring are skipped.
            float visualAlpha = rawAlpha * rawAlpha;
            if (visualAlpha < MIN_TRANSITION_ALPHA) {
                continue;
            }

            // Rows wholly above or below the list are skipped.
            float screenY = sample.contentY - currentScroll;
            if (screenY + motion.rowHeight < getTop() || screenY > getBottom()) {
                continue;
            }

            // The integer part becomes the row's y, and the fractional rest is applied as a pose
            // translation. Example: screenY 37.6 gives y 37 and offset 0.6, allowing sub-pixel
            // motion.
            int baseY = Mth.floor(screenY);
            float offsetY = screenY - baseY;
            RowTransition transition = new RowTransition(sample.offsetX, offsetY, visualAlpha);
            // Only entering or staying group rows that are visible enough get a real pointer,
            // converted to the row's untranslated coordinates; all other moving rows get a far-off
            // pointer and never hover.
            boolean interactiveGroup = motion.targetPresent
                && motion.entry instanceof GroupEntry
                && visualAlpha >= CLICKABLE_GROUP_ALPHA
                && isMouseInContent(mouseX, mouseY);
            int renderedMouseX = interactiveGroup ? Mth.floor(mouseX - sample.offsetX) : -1_000_000;
            int renderedMouseY = interactiveGroup ? Mth.floor(mouseY - offsetY) : -1_000_000;
            motion.entry.renderForTransition(guiGraphics, motion.renderIndex, baseY, motion.xPos, motion.rowWidth, motion.rowHeight,
                renderedMouseX, renderedMouseY, partialTicks, transition, editBoxTransitionLayer);
            if (motion.targetPresent) {
                recordGroupButtonHitbox(motion.entry, sample.offsetX, offsetY, visualAlpha);
            }
        }
    }

    /**
     * Records a clickable rectangle for an active group button when the row is visible enough. The
     * rectangle is shifted by the row's draw offset, dropped if wholly outside the content area,
     * otherwise clipped to it; the offsets are kept so clicks can be mapped back.
     */
    private void recordGroupButtonHitbox(ConfigEntry entry, float offsetX, float offsetY, float alpha) {
        if (!(entry instanceof GroupEntry) || !((GroupEntry)entry).isButtonActive() || alpha < CLICKABLE_GROUP_ALPHA) {
            return;
        }

        GroupEntry group = (GroupEntry)entry;
        float left = group.buttonX() + offsetX;
        float top = group.buttonY() + offsetY;
        float right = left + group.buttonWidth();
        float bottom = top + group.buttonHeight();
        if (right <= contentLeft() || left >= contentRight() || bottom <= getTop() || top >= getBottom()) {
            return;
        }

        groupButtonHitboxes.add(new GroupButtonHitbox(group, Math.max(left, contentLeft()), Math.max(top, getTop()),
            Math.min(right, contentRight()), Math.min(bottom, getBottom()), offsetX, offsetY));
    }

    /**
     * Records where each row appears, with Y in screen space. Rows in motion are sampled at now
     * with bounded alpha and marked moving. Settled children not already covered get alpha 1, zero
     * offset and velocity, and a fresh zOrder.
     */
    private Map<ConfigEntry, VisualSnapshot> captureVisualSnapshots(long now, float scrollAmount) {
        Map<ConfigEntry, VisualSnapshot> result = new IdentityHashMap<>();
        for (RowMotion motion : motions.values()) {
            MotionSample sample = motion.sample(now).boundedAlpha();
            result.put(motion.entry, new VisualSnapshot(motion.entry, sample.offsetX, sample.alpha,
                sample.contentY - scrollAmount, sample.velocityX, sample.velocityAlpha, sample.velocityY,
                motion.renderIndex, motion.xPos,
                motion.rowWidth, motion.rowHeight, true, motion.zOrder));
        }

        for (int i = 0; i < children().size(); i++) {
            ConfigEntry entry = children().get(i);
            if (!result.containsKey(entry)) {
                result.put(entry, new VisualSnapshot(entry, 0F, 1F, getRowTop(i) + getScrollRenderOffset(),
                    0F, 0F, 0F, i, getRowLeft(), getRowWidth(), itemHeight - 4, false, nextZOrder++));
            }
        }
        return result;
    }

    /**
     * Removes motions whose time is up and applies their end state: final visibility and a reset
     * row position.
     */
    private void pruneCompletedMotions(long now) {
        Iterator<Map.Entry<ConfigEntry, RowMotion>> iterator = motions.entrySet().iterator();
        while (iterator.hasNext()) {
            RowMotion motion = iterator.next().getValue();
            if (!motion.isComplete(now)) {
                continue;
            }

            motion.entry.setVisible(motion.targetPresent);
            motion.entry.resetRowPosition();
            iterator.remove();
        }
    }

    /**
     * True when a sample sits on the target within small tolerances (0.01 px in x, one 1/255 alpha
     * step, 0.1 px in y) and all three velocities are effectively zero.
     */
    private static boolean isCanonical(MotionSample sample, float targetX, float targetAlpha, float targetY) {
        return Math.abs(sample.offsetX - targetX) < 0.01F
            && Math.abs(sample.alpha - targetAlpha) < 1F / 255F
            && Math.abs(sample.contentY - targetY) < 0.1F
            && Math.abs(sample.velocityX) < 0.0001F
            && Math.abs(sample.velocityAlpha) < 0.0001F
            && Math.abs(sample.velocityY) < 0.0001F;
    }

    private void pushRowScissor(GuiGraphics guiGraphics) {
        guiGraphics.enableScissor(contentLeft(), getTop(), contentRight(), getBottom());
    }

    /**
     * Uses identity membership to match the identity-keyed motion maps, so distinct entries that
     * are equal by equals() stay distinct.
     */
    private static Set<ConfigEntry> identitySet(List<ConfigEntry> entries) {
        Set<ConfigEntry> result = Collections.newSetFromMap(new IdentityHashMap<>());
        result.addAll(entries);
        return result;
    }

    /**
     * Adds nothing to narration for the list.
     */
    @Override
    public void updateWidgetNarration(@NotNull NarrationElementOutput narrationElementOutput) {
    }

    /**
     * One animated channel at a moment: its value and its velocity per millisecond.
     */
    private record ScalarSample(float value, float velocity) {
    }

    /**
     * Full animated state of a row: horizontal offset, alpha and content-space Y, plus their
     * velocities per millisecond.
     */
    private record MotionSample(float offsetX, float alpha, float contentY,
                                float velocityX, float velocityAlpha, float velocityY) {
        private MotionSample withContentY(float newContentY, float newVelocityY) {
            return new MotionSample(offsetX, alpha, newContentY, velocityX, velocityAlpha, newVelocityY);
        }

        /**
         * Clamps alpha to [0, 1] and zeroes its velocity when it had to be clamped, or when it
         * sits on a bound and still points outward. For example, alpha 1 with velocity +0.002 gets
         * velocity 0, so the next curve does not start by pushing past opaque.
         */
        private MotionSample boundedAlpha() {
            float boundedAlpha = Mth.clamp(alpha, 0F, 1F);
            float boundedVelocity = velocityAlpha;
            if (boundedAlpha != alpha) {
                boundedVelocity = 0F;
            } else if (boundedAlpha <= 0F && boundedVelocity < 0F
                || boundedAlpha >= 1F && boundedVelocity > 0F) {
                boundedVelocity = 0F;
            }
            return new MotionSample(offsetX, boundedAlpha, contentY, velocityX, boundedVelocity, velocityY);
        }

        private MotionSample withAlphaVelocity(float newVelocityAlpha) {
            return new MotionSample(offsetX, alpha, contentY, velocityX, newVelocityAlpha, velocityY);
        }
    }

    /**
     * Per-frame draw parameters handed to an entry: sub-pixel offsets and the already squared
     * alpha.
     */
    private record RowTransition(float offsetX, float offsetY, float alpha) {
    }

    /**
     * Group button rectangle clipped to the content area, with half-open bounds, plus the draw
     * offsets to subtract from a click.
     */
    private record GroupButtonHitbox(GroupEntry entry, float left, float top,
                                     float right, float bottom, float offsetX, float offsetY) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= left && mouseX < right
                && mouseY >= top && mouseY < bottom;
        }
    }

    /**
     * Where a row appeared at capture time, with Y kept in screen space so it survives a scroll
     * change.
     */
    private record VisualSnapshot(ConfigEntry entry, float offsetX, float alpha,
                                  float screenY, float velocityX, float velocityAlpha, float velocityY,
                                  int renderIndex, int xPos,
                                  int rowWidth, int rowHeight, boolean moving, long zOrder) {
        /**
         * Converts back to content space under the new scroll: screenY 40 with newScroll 120 gives
         * contentY 160, keeping the row where it was on screen.
         */
        private MotionSample reanchored(float newScroll) {
            return new MotionSample(offsetX, alpha, screenY + newScroll, velocityX, velocityAlpha, velocityY);
        }
    }

    /**
     * One row's animation: a start state; targets for x, alpha (1 when targetPresent, else 0) and
     * content Y; a start time; and a duration. Geometry and render index are frozen so leaving
     * rows can be drawn without being in children().
     */
    private record RowMotion(ConfigEntry entry, MotionSample start, float targetX,
                             float targetContentY, boolean targetPresent, int renderIndex, int xPos,
                             int rowWidth, int rowHeight, long zOrder,
                             long startedAt, long durationMs) {
        /**
         * Returns null when start and target already match and nothing is moving. Otherwise
         * starting velocities are clamped against the chosen duration before the motion is built.
         */
        private static RowMotion create(ConfigEntry entry, MotionSample rawStart, float targetX, float targetContentY, boolean targetPresent,
                                        int renderIndex, int xPos, int rowWidth, int rowHeight, long now, int itemHeight, long zOrder) {
            MotionSample start = rawStart.boundedAlpha();
            float targetAlpha = targetPresent ? 1F : 0F;
            long duration = durationFor(start, targetX, targetAlpha, targetContentY, itemHeight);
            if (duration <= 0L) {
                return null;
            }
            start = start.withAlphaVelocity(limitAlphaVelocity(start.velocityAlpha, start.alpha, duration));
            start = new MotionSample(start.offsetX, start.alpha, start.contentY,
                limitVelocityByTravel(start.velocityX, ROW_TRANSITION_TRAVEL, duration),
                start.velocityAlpha,
                limitVelocityByTravel(start.velocityY, Math.max(1, itemHeight), duration));
            return new RowMotion(entry, start, targetX, targetContentY, targetPresent, renderIndex, xPos, rowWidth, rowHeight,
                zOrder, now, duration);
        }

        /**
         * Samples the three channels independently on the same clock.
         */
        private MotionSample sample(long now) {
            ScalarSample x = sampleScalar(start.offsetX, start.velocityX, targetX, now);
            float targetAlpha = targetPresent ? 1F : 0F;
            ScalarSample alpha = sampleScalar(start.alpha, start.velocityAlpha, targetAlpha, now);
            ScalarSample y = sampleScalar(start.contentY, start.velocityY, targetContentY, now);
            return new MotionSample(x.value, alpha.value, y.value, x.velocity, alpha.velocity, y.velocity);
        }

        /**
         * Cubic Hermite from startValue with startVelocity to target with zero end velocity. t is
         * normalized time, so the velocity is multiplied by durationMs to form a tangent, and the
         * derivative is divided by it to return to per-millisecond units. At t 0.5 with no
         * starting velocity both end weights are 0.5, so 0 to 12 gives 6. Before the start it
         * holds the start state; after the end it holds the target at rest.
         */
        private ScalarSample sampleScalar(float startValue, float startVelocity, float target, long now) {
            if (now <= startedAt) {
                return new ScalarSample(startValue, startVelocity);
            }
            if (now >= startedAt + durationMs) {
                return new ScalarSample(target, 0F);
            }

            float t = ((now - startedAt) / (float)durationMs);
            float t2 = t * t;
            float t3 = t2 * t;
            float h00 = 2F * t3 - 3F * t2 + 1F;
            float h10 = t3 - 2F * t2 + t;
            float h01 = -2F * t3 + 3F * t2;
            float value = h00 * startValue + h10 * durationMs * startVelocity + h01 * target;
            float dh00 = 6F * t2 - 6F * t;
            float dh10 = 3F * t2 - 4F * t + 1F;
            float dh01 = -6F * t2 + 6F * t;
            float velocity = (dh00 * startValue + dh10 * durationMs * startVelocity + dh01 * target) / durationMs;
            return new ScalarSample(value, velocity);
        }

        private boolean isComplete(long now) {
            return now >= startedAt + durationMs;
        }

        /**
         * Duration follows the largest distance, each in its own unit: x in multiples of 12 px,
         * alpha as is, Y in row heights. A value of 1.0 or more means 1000 ms. A row moving half a
         * row height gets 500 ms, and 0.05 gives 50 ms, raised to 160. A row at its target but
         * still moving gets 160 ms to settle; one at its target and at rest gets 0.
         */
        private static long durationFor(MotionSample start, float targetX, float targetAlpha, float targetContentY, int itemHeight) {
            final float fullDuration = 1_000F;
            float normalized = 0F;
            normalized = Math.max(normalized, Math.abs(targetX - start.offsetX) / ROW_TRANSITION_TRAVEL);
            normalized = Math.max(normalized, Math.abs(targetAlpha - start.alpha));
            normalized = Math.max(normalized, Math.abs(targetContentY - start.contentY) / Math.max(1F, itemHeight));
            if (normalized < 0.0001F && (Math.abs(start.velocityX) >= 0.0001F
                || Math.abs(start.velocityAlpha) >= 0.0001F || Math.abs(start.velocityY) >= 0.0001F)) {
                normalized = MIN_RETARGET_DURATION_MS / fullDuration;
            }
            if (normalized < 0.0001F) {
                return 0L;
            }
            long scaled = Math.round(fullDuration * Math.min(1F, normalized));
            return Math.max(MIN_RETARGET_DURATION_MS, Math.min((long)fullDuration, scaled));
        }

        /**
         * Bounds the starting alpha velocity so that over the duration it could carry alpha at
         * most three times its distance to 0 going down, or to 1 going up. Example: alpha 0.5 and
         * 500 ms allow -0.003 to 0.003 per ms.
         */
        private static float limitAlphaVelocity(float velocity, float alpha, long durationMs) {
            float duration = Math.max(1L, durationMs);
            float min = -3F * alpha / duration;
            float max = 3F * (1F - alpha) / duration;
            return Mth.clamp(velocity, min, max);
        }

        /**
         * Caps a velocity at three times maxTravel per duration; with 12 px and 400 ms that is
         * 0.09 px per ms. Y uses one item height as its travel.
         */
        private static float limitVelocityByTravel(float velocity, float maxTravel, long durationMs) {
            float max = 3F * maxTravel / Math.max(1L, durationMs);
            return Mth.clamp(velocity, -max, max);
        }
    }

    /**
     * visible holds where the row ends up. The transition fields are set only while
     * renderForTransition draws the row and are reset afterwards, so renderAlpha, slideX, the
     * mouse mappers and renderWidget behave differently inside that call.
     */
    @OnlyIn(Dist.CLIENT)
    public static abstract class ConfigEntry extends ObjectSelectionList.Entry<ConfigEntry> {
        protected final int depth;

        private boolean visible = true;
        private boolean renderingTransition;
        private float transitionAlpha = 1F;
        private float transitionOffsetX;
        private float transitionOffsetY;
        private EditBoxTransitionLayer editBoxTransitionLayer;

        protected ConfigEntry(int depth) {
            this.depth = depth;
        }

        public @NotNull Component getNarration() {
            return Component.empty();
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * The deprecated members below are thin wrappers over visibility, renderAlpha and
         * smoothedY.
         */
        @Deprecated
        public void setTarget(boolean visible) {
            setVisible(visible);
        }

        @Deprecated
        public void snapInitial(boolean visible) {
            setVisible(visible);
        }

        @Deprecated
        public float progress() {
            return renderAlpha();
        }

        @Deprecated
        public boolean isFinished() {
            return !visible && !renderingTransition;
        }

        @Deprecated
        public boolean isTargetVisible() {
            return visible;
        }

        @Deprecated
        protected float easedProgress() {
            return renderAlpha();
        }

        /**
         * During a transition it returns the rounded slide offset; otherwise 0 for a visible row
         * and -width for a hidden one.
         */
        @Deprecated
        protected int slideX(int width) {
            return renderingTransition ? Math.round(transitionOffsetX) : visible ? 0 : -width;
        }

        @Deprecated
        protected int easedY(int baseY) {
            return smoothedY(baseY);
        }

        /**
         * Hook called when a motion is set up and when it ends; it does nothing by default.
         */
        public void resetRowPosition() {
        }

        public final void renderForTransition(@NotNull GuiGraphics guiGraphics, int index, int y, int x, int rowWidth, int rowHeight,
                                              int mouseX, int mouseY, float partialTicks, RowTransition transition,
                                              EditBoxTransitionLayer editBoxLayer) {
            // Rows below the visibility threshold are not drawn and leave the state untouched.
            if (transition.alpha < MIN_TRANSITION_ALPHA) {
                return;
            }

            renderingTransition = true;
            transitionAlpha = Mth.clamp(transition.alpha, 0F, 1F);
            transitionOffsetX = transition.offsetX;
            transitionOffsetY = transition.offsetY;
            editBoxTransitionLayer = editBoxLayer;
            // Shader color components are copied out before drawing so they can be restored
            // afterwards.
            float[] shaderColor = RenderSystem.getShaderColor();
            float red = shaderColor[0];
            float green = shaderColor[1];
            float blue = shaderColor[2];
            float shaderAlpha = shaderColor[3];

            guiGraphics.pose().pushPose();
            // Sub-pixel offsets go into the pose, and the row is always drawn as not hovered.
            guiGraphics.pose().translate(transition.offsetX, transition.offsetY, 0D);
            try {
                render(guiGraphics, index, y, x, rowWidth, rowHeight, mouseX, mouseY, false, partialTicks);
            } finally {
                // Everything is restored in finally, so a throwing render cannot leave the pose,
                // shader color or transition state set for the next row.
                guiGraphics.pose().popPose();
                RenderSystem.setShaderColor(red, green, blue, shaderAlpha);
                transitionAlpha = 1F;
                transitionOffsetX = 0F;
                transitionOffsetY = 0F;
                editBoxTransitionLayer = null;
                renderingTransition = false;
            }
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Returns transition alpha while transitioning, otherwise 1 for visible rows and 0 for
         * hidden ones.
         */
        protected float renderAlpha() {
            return renderingTransition ? transitionAlpha : visible ? 1F : 0F;
        }

        /**
         * By default the Y value passes through unchanged.
         */
        protected int smoothedY(int clampedY) {
            return clampedY;
        }

        /**
         * Maps a row-local pointer back to screen space by re-adding the offset and rounding up.
         * Example: screen 100 with offset 3.4 arrives as floor(96.6) = 96 and maps back to
         * ceil(99.4) = 100.
         */
        protected int transitionScreenMouseX(int mouseX) {
            return Mth.ceil(mouseX + transitionOffsetX);
        }

        protected int transitionScreenMouseY(int mouseY) {
            return Mth.ceil(mouseY + transitionOffsetY);
        }

        /**
         * Outside a transition the widget just gets its alpha and renders. Inside one, an EditBox
         * goes through the shared layer when one is set; any other widget renders with the shader
         * alpha multiplied by its own, then restored.
         */
        protected void renderWidget(AbstractWidget widget, @NotNull GuiGraphics guiGraphics, int mouseX, int mouseY,
                                    float partialTicks, float alpha) {
            float widgetAlpha = Mth.clamp(alpha, 0F, 1F);
            widget.setAlpha(widgetAlpha);
            if (!renderingTransition) {
                widget.render(guiGraphics, mouseX, mouseY, partialTicks);
                return;
            }

            if (editBoxTransitionLayer != null && widget instanceof EditBox) {
                editBoxTransitionLayer.render((EditBox)widget, guiGraphics, partialTicks, widgetAlpha);
                return;
            }

            float[] shaderColor = RenderSystem.getShaderColor();
            float red = shaderColor[0];
            float green = shaderColor[1];
            float blue = shaderColor[2];
            float parentAlpha = shaderColor[3];
            RenderSystem.setShaderColor(red, green, blue, parentAlpha * widgetAlpha);
            try {
                widget.render(guiGraphics, mouseX, mouseY, partialTicks);
            } finally {
                RenderSystem.setShaderColor(red, green, blue, parentAlpha);
            }
        }

        /**
         * Puts the byte from packedAlpha into the top 8 bits over the low 24 bits of rgb.
         */
        protected int alphaColor(int rgb, float alpha) {
            return packedAlpha(alpha) << 24 | (rgb & 0x00FFFFFF);
        }

        /**
         * Zero or negative alpha packs to 0; anything positive packs to at least 4. Example: 0.01
         * rounds to 3 and is raised to 4, while 0.5 gives 128.
         */
        protected int packedAlpha(float alpha) {
            if (alpha <= 0F) {
                return 0;
            }

            return Math.max(4, Mth.clamp(Math.round(alpha * 255F), 0, 255));
        }
    }
}
