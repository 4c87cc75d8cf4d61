/*
 * Lists the active profile's groups as rows that can be reordered, opened for editing or removed,
 * and saves the changed list or hands off to the profile screens. The config file is loaded lazily
 * during the first row build and kept in the file field, which every action reads or changes. Each
 * rebuild creates one DragHandle per group. Clicking a handle starts a drag: the mouse overrides
 * track the pointer, render auto-scrolls near the list edges and draws the drop marker, and
 * mouseReleased commits the move through moveGroup. Up and Down on a focused handle move a group
 * by one place instead.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import com.galvevo.booklinggear.compatibility.extragore.ScreenForm;
import com.galvevo.booklinggear.compatibility.extragore.profile.Message;
import com.galvevo.booklinggear.compatibility.extragore.profile.ProfileScreen;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/** Konfigurationsscreen für die Gruppenliste des aktiven Profils. */
@OnlyIn(Dist.CLIENT)
public final class ConfigScreen extends ScreenForm {
    /**
     * Identifies the toast shown after a successful save when the runtime reload reports false.
     */
    private static final SystemToast.SystemToastId CONFIG_SAVED_TOAST = new SystemToast.SystemToastId();
    private static final int TOOLBAR_BACKGROUND = 0xBF12161D;
    /**
     * file stays null until loaded or after a failed load, and loadError then holds the message
     * shown as the only row. attemptedLoad limits loading to once per refreshProfile.
     * displayedProfile remembers the last shown profile path.
     */
    private ConfigFile file; private Path displayedProfile; private Component loadError; private boolean attemptedLoad;
    private Button saveListButton; private Button defaultsButton; private Button addGroupButton;
    /**
     * Insertion order matches the order in which rows are built from the groups object, so
     * iterating the map walks the rows from top to bottom. A non-null draggedGroup means a drag is
     * active, and dropIndex counts the other groups that will sit above the dropped one.
     */
    private final Map<String, DragHandle> dragHandles = new LinkedHashMap<>(); private String draggedGroup; private int dropIndex;
    /**
     * dragStart is the pointer position when the drag began and serves the 3-pixel move threshold;
     * dragFrameTime is the nanoTime of the last auto-scroll step.
     */
    private double pointerX, pointerY, dragStartY, dragStartX; private boolean dragMoved; private long dragFrameTime;
    public ConfigScreen(Screen parent) { super(parent, text("title")); }

    @Override protected void buildRows() {
        dragHandles.clear();
        // A failed load is not retried on later rebuilds until refreshProfile clears
        // attemptedLoad.
        if (!attemptedLoad) loadFile();
        // Without a file no handles are created, so a drag can never start.
        if (file == null) { row(loadError == null ? Component.empty() : loadError); return; }
        // Animates only when the profile path differs from the previous build, not on the first
        // build, where displayedProfile is still null.
        if (displayedProfile != null && !displayedProfile.equals(file.path())) animateAllRows();
        displayedProfile = file.path();
        for (Map.Entry<String, JsonElement> entry : file.root().getAsJsonObject("groups").entrySet()) {
            String name = entry.getKey(); JsonElement value = entry.getValue();
            // A group that is not an object, or whose entities member is not an array, counts as
            // 0; for example, {"entities":[a,b,c]} gives 3.
            int count = value.isJsonObject() && value.getAsJsonObject().get("entities") instanceof JsonArray entities ? entities.size() : 0;
            Button edit = button(MenuButtons.edit(b -> {
                // The editor is opened only for object values; any other value reports an error
                // instead.
                if (value.isJsonObject()) minecraft.setScreen(new ProfileScreen(this, file, name));
                else errors(List.of(text("error.group_object", name)));
            }));
            // The removal callback drops the group from the JSON, its texture imports and its
            // handle, and clears the status line.
            Button remove = MenuButtons.remove(b -> removeRow(b, () -> { file.root().getAsJsonObject("groups").remove(name); file.discardTextureImports(name); dragHandles.remove(name); status = Component.empty(); }))
                    .createNarration(n -> text("remove").copy().append(": ").append(name))
                    .bounds(0, 0, 20, 20).build();
            DragHandle handle = new DragHandle(name); dragHandles.put(name, handle);
            keyedRow(name, Component.literal(name), 100, List.of(text("group_count", count)), handle, edit, remove);
        }
    }

    /**
     * The toolbar band spans from y 32 down to this list top, which holds the action buttons at y
     * 38 and the heading at y 68.
     */
    @Override protected int listTop() { return 84; }
    @Override protected void renderHeader(GuiGraphics graphics) {
        // Insets the content by 5 pixels on each side of the row width, the same span that
        // buildFooter and render use.
        int x = (width - rows.getRowWidth()) / 2 + 5, x2 = x + rows.getRowWidth() - 10;
        graphics.fill(0, 32, width, rows.getTop(), TOOLBAR_BACKGROUND);
        graphics.fill(0, 32, width, 33, 0xFF8793A3);
        if (file == null) return;
        Component title = text("groups_heading", file.root().getAsJsonObject("groups").size());
        graphics.drawString(font, title, x, 68, 0xE0E6EB, false);
        Component priority = text("groups_priority"); int priorityWidth = font.width(priority);
        // The priority hint is drawn right-aligned only when it fits after the title with a
        // 16-pixel gap; otherwise it is omitted.
        if (font.width(title) + priorityWidth + 16 <= x2 - x) graphics.drawString(font, priority, x2 - priorityWidth, 68, 0x9BAAB6, false);
        graphics.fill(x, rows.getTop() - 2, x2, rows.getTop() - 1, 0xFF8793A3);
        if (file.root().getAsJsonObject("groups").size() == 0 && rows.children().isEmpty())
            graphics.drawCenteredString(font, text("groups_empty"), width / 2, rows.getTop() + (rows.getBottom() - rows.getTop() - font.lineHeight) / 2, 0x9BAAB6);
    }

    /**
     * The copied key order is the order the rows show, and index lookups rely on it.
     */
    private List<String> groupOrder() { return List.copyOf(file.root().getAsJsonObject("groups").keySet()); }
    private void beginDrag(String group) {
        // With fewer than two groups there is nothing to reorder, so the click is ignored.
        if (dragHandles.size() < 2) return;
        // Resetting dragFrameTime keeps the first auto-scroll step from covering time spent before
        // the drag.
        draggedGroup = group; dragStartX = pointerX; dragStartY = pointerY; dragMoved = false; dropIndex = groupOrder().indexOf(group); dragFrameTime = System.nanoTime();
        rows.setScrollAmount(rows.getScrollAmount()); // Aktuelle Scrollposition vor dem Ziehen erneut setzen.
    }
    private void cancelDrag() {
        // Clears the screen's, the list's and the focused row's dragging flags so none of them
        // keeps treating later mouse motion as a drag.
        draggedGroup = null; dragMoved = false; setDragging(false);
        // rows may still be null when this runs before the form exists.
        if (rows != null) { rows.setDragging(false); if (rows.getFocused() != null) ((ScreenForm.Row) rows.getFocused()).setDragging(false); }
    }
    /**
     * Excludes the rightmost 12 pixels of the list.
     */
    private boolean insideDropArea() { return pointerX >= rows.getLeft() && pointerX < rows.getRight() - 12 && pointerY >= rows.getTop() && pointerY < rows.getBottom(); }
    /**
     * Counts the other groups whose row midpoint (top + 10 on a 20-pixel row) is at or above the
     * pointer. For example, a pointer below the midpoints of the first two other rows gives 2, so
     * the group is inserted after them.
     */
    private void updateDropIndex() { int result = 0; for (String candidate : dragHandles.keySet()) if (!candidate.equals(draggedGroup) && pointerY >= rowTop(candidate) + 10) result++; dropIndex = result; }
    private void moveGroup(String group, int target, boolean keyboard) {
        // When the file reports no move, the status, the rebuild and the narration are skipped.
        if (!file.moveGroup(group, target)) return;
        // The position is 1-based: the third of five groups gives 3 and 5.
        Component position = text("group_order.position", group, groupOrder().indexOf(group) + 1, dragHandles.size());
        // The moved message shows only while the file reports unsaved changes; a move back to the
        // saved order clears it.
        status = file.isDirty() ? text("group_order.moved", group, groupOrder().indexOf(group) + 1, dragHandles.size()) : Component.empty();
        // The rebuild replaces every handle, so the new handle is looked up by name to restore
        // keyboard focus.
        rebuildForm(); if (keyboard) { DragHandle h = dragHandles.get(group); if (h != null) focusRowWidget(group, h); minecraft.getNarrator().sayNow(position); }
    }

    /**
     * Records the pointer and swallows clicks while a drag is active.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { pointerX = mouseX; pointerY = mouseY; return draggedGroup != null || super.mouseClicked(mouseX, mouseY, button); }
    /**
     * dragMoved latches once the pointer has moved 3 pixels on either axis; for example, dy 2 and
     * dx 3 count as moved.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dX, double dY) { if (draggedGroup == null) return super.mouseDragged(mouseX, mouseY, button, dX, dY); pointerX = mouseX; pointerY = mouseY; dragMoved |= Math.abs(mouseY - dragStartY) >= 3 || Math.abs(mouseX - dragStartX) >= 3; updateDropIndex(); return true; }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggedGroup == null) return super.mouseReleased(mouseX, mouseY, button);
        // Only a left-button release ends the drag. The group and target are copied before
        // cancelDrag clears them. The move happens only after the threshold was passed and with a
        // release inside the drop area.
        if (button != 0) return true; pointerX = mouseX; pointerY = mouseY; updateDropIndex(); String group = draggedGroup; boolean move = dragMoved && insideDropArea(); int target = dropIndex; cancelDrag(); if (move) moveGroup(group, target, false); return true;
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return draggedGroup != null || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY); }
    /**
     * During a drag every key is consumed and Escape cancels. Up targets index − 1 and Down index
     * + 1, which can be −1 or the group count at the ends; the file's moveGroup decides the
     * outcome.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (draggedGroup != null) { if (key == GLFW.GLFW_KEY_ESCAPE) cancelDrag(); return true; }
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) for (DragHandle handle : dragHandles.values()) if (handle.isFocused()) { moveGroup(handle.groupName, groupOrder().indexOf(handle.groupName) + (key == GLFW.GLFW_KEY_UP ? -1 : 1), true); return true; }
        return super.keyPressed(key, scan, modifiers);
    }
    /**
     * A drag never survives a resize or the screen being closed.
     */
    @Override public void resize(@NotNull Minecraft minecraft, int width, int height) { cancelDrag(); super.resize(minecraft, width, height); }
    @Override public void removed() { cancelDrag(); super.removed(); }
    @Override public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A release outside the focused window may never arrive, so the drag is dropped.
        if (draggedGroup != null && !minecraft.isWindowActive()) cancelDrag();
        // Scroll speed grows linearly over a 24-pixel band at each list edge, up to 180 pixels per
        // second, with the frame time capped at 0.05 s. For example, a pointer 12 pixels above the
        // bottom in a 16 ms frame gives 0.5 × 180 × 0.016 ≈ 1.4 pixels.
        if (draggedGroup != null && dragMoved) { long now = System.nanoTime(); double steady = Math.min(0.05D, (now - dragFrameTime) / 1_000_000_000D); dragFrameTime = now; if (pointerX >= rows.getLeft() && pointerX < rows.getRight() - 12) { double edge = pointerY < rows.getTop() + 24 ? -Mth.clamp((rows.getTop() + 24 - pointerY) / 24.0, 0, 1) : pointerY > rows.getBottom() - 24 ? Mth.clamp((pointerY - rows.getBottom() + 24.0) / 24.0, 0, 1) : 0; if (edge != 0) rows.setScrollAmount(rows.getScrollAmount() + edge * 180.0 * steady); } }
        // During a drag the mouse is passed far off-screen so that no row or widget shows hover
        // feedback.
        super.render(graphics, draggedGroup == null ? mouseX : -10_000, draggedGroup == null ? mouseY : -10_000, partialTick);
        // Recomputed every frame because auto-scroll moves rows under a still pointer.
        if (draggedGroup == null || !dragMoved) return; updateDropIndex();
        int x = (width - rows.getRowWidth()) / 2 + 5, x2 = x + rows.getRowWidth() - 10;
        List<String> targets = dragHandles.keySet().stream().filter(group -> !group.equals(draggedGroup)).toList();
        // The marker sits 2 pixels above the target row, or 22 pixels below the last other row
        // when dropping at the end. targets is never empty, because a drag needs at least two
        // handles.
        double marker = dropIndex < targets.size() ? rowTop(targets.get(dropIndex)) - 2 : rowTop(targets.get(targets.size() - 1)) + 22;
        // Flushing and lifting to z 300 draws the overlay above the rows already rendered.
        graphics.flush(); graphics.pose().pushPose(); graphics.pose().translate(0, 0, 300);
        graphics.enableScissor(rows.getLeft(), rows.getTop(), rows.getRight() - 12, rows.getBottom());
        // Tints the dragged row and clamps the marker inside the list. The finally block restores
        // the scissor and pose even if drawing throws.
        try { int y = (int) rowTop(draggedGroup); graphics.fill(x, y, x2, y + 20, 0x302C8D73); if (insideDropArea()) { int markY = Mth.clamp((int) marker, rows.getTop(), rows.getBottom() - 2); graphics.fill(x, markY, x2, markY + 2, 0xFF9CEBD0); } }
        finally { graphics.disableScissor(); graphics.pose().popPose(); }
    }

    /**
     * A button with an empty press action: onClick starts the drag instead, and the message names
     * the group for narration.
     */
    private final class DragHandle extends Button {
        private final String groupName;
        private DragHandle(String groupName) { super(0, 0, 20, 20, text("group_order.handle", groupName), b -> {}, DEFAULT_NARRATION); this.groupName = groupName; }
        @Override public void onClick(double mouseX, double mouseY) { beginDrag(groupName); }
        /**
         * Focus highlights only after keyboard input, so focus left behind by a mouse click is not
         * highlighted.
         */
        @Override public boolean isHoveredOrFocused() { return isHovered() || isFocused() && minecraft.getLastInputType().isKeyboard(); }
        @Override public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Draws a grip of two columns of three 2×2 dots spaced 4 pixels apart, highlighted
            // while hovered or being dragged.
            boolean active = groupName.equals(draggedGroup) || isHovered(); int x = getX(), y = getY();
            if (active) { graphics.fill(x, y, x + getWidth(), y + 20, 0xFF5CA88C); graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + 19, 0xFF20352D); }
            int color = active ? 0xFF9CEBD0 : 0xFF9AA5B4, centerX = x + getWidth() / 2;
            for (int row = 0; row < 3; row++) { graphics.fill(centerX - 3, y + 5 + row * 4, centerX - 1, y + 7 + row * 4, color); graphics.fill(centerX + 1, y + 5 + row * 4, centerX + 3, y + 7 + row * 4, color); }
        }
    }

    /**
     * Only an IOException is caught and turned into the shown message; any other exception
     * propagates.
     */
    private void loadFile() { attemptedLoad = true; try { file = ConfigFile.open(); loadError = null; } catch (IOException exception) { file = null; loadError = Message.failure(exception); } }
    /**
     * Forces the next buildRows to reload the file from disk, dropping unsaved in-memory edits.
     */
    void refreshProfile() { file = null; loadError = null; attemptedLoad = false; status = Component.empty(); }
    private void openProfiles() {
        cancelDrag();
        // Ungespeicherte Änderungen dürfen nie beim Profilwechsel still verschwinden.
        if (file != null && file.isDirty()) { minecraft.setScreen(new PendingProfileChangesScreen()); return; }
        minecraft.setScreen(new SavedProfilesScreen(this));
    }

    @Override protected void buildFooter() {
        Button profiles = addRenderableWidget(MenuButtons.builder(text("profiles.button"), b -> openProfiles()).bounds(10, 12 - (20 - font.lineHeight) / 2 - 1, 100, 20).build());
        // On success the button shows the active profile's display name; on IOException it keeps
        // its default label and shows the unavailable tooltip.
        try { String display = SavedProfiles.displayName(SavedProfiles.activeName()); profiles.setMessage(Component.literal(display)); commentTooltip(profiles, text("profiles.button.help", display)); }
        catch (IOException exception) { commentTooltip(profiles, text("profiles.button.unavailable")); }
        // The two action buttons share the inset row width minus an 8-pixel gap.
        int x = (width - rows.getRowWidth()) / 2 + 5, actionWidth = (rows.getRowWidth() - 10 - 8) / 2;
        defaultsButton = addRenderableWidget(MenuButtons.builder(text("defaults"), b -> minecraft.setScreen(new ProfileScreen(this, file, null))).bounds(x, 38, actionWidth, 20).build());
        addGroupButton = addRenderableWidget(MenuButtons.builder(text("add_group"), b -> minecraft.setScreen(new ProfileScreen(this, file, "", true))).bounds(x + actionWidth + 8, 38, rows.getRowWidth() - 10 - actionWidth - 8, 20).build());
        // Both actions need a loaded file.
        defaultsButton.active = addGroupButton.active = file != null;
        // The save and back buttons are each at most 100 pixels wide and centred as a pair with a
        // 4-pixel gap.
        int bw = Math.min(100, (width - 28) / 2), left = width / 2 - bw - 2;
        saveListButton = MenuButtons.builder(text("save_list"), b -> save()).bounds(left, MenuLayout.buttonY(height), bw, 20).build(); addRenderableWidget(saveListButton);
        addRenderableWidget(MenuButtons.back(b -> onClose()).bounds(left + bw + 4, MenuLayout.buttonY(height), bw, 20).build());
    }
    /**
     * Leaves for the parent only after a successful save, so a failure keeps the screen and its
     * errors visible; without unsaved changes it just closes.
     */
    private void save() { if (file != null && file.isDirty()) { if (saveChanges()) minecraft.setScreen(parent); } else onClose(); }

    /** Prüft die Datei, speichert sie und lädt die Laufzeitkonfiguration neu; liefert true bei Erfolg. */
    private boolean saveChanges() {
        if (file == null) return false;
        // Any validation message aborts the save before anything is written.
        List<Component> problems = file.validationMessages().stream().map(Message::component).toList();
        if (!problems.isEmpty()) { errors(problems); return false; }
        // The save still counts as successful when the runtime reload reports false; a toast is
        // shown instead.
        try { file.save(); if (!ConfigFile.reloadRuntime()) minecraft.getToasts().addToast(SystemToast.multiline(minecraft, CONFIG_SAVED_TOAST, text("title"), text("saved_restart"))); return true; }
        catch (IOException exception) { errors(List.of(Message.failure(exception))); return false; }
    }

    private final class PendingProfileChangesScreen extends ProfileDialogScreen {
        private PendingProfileChangesScreen() { super(ConfigScreen.this, text("profiles.pending.title"), text("profiles.pending.help")); }
        /**
         * Sized for the 20-pixel button pair, a 4-pixel gap and the 20-pixel cancel button.
         */
        @Override protected int contentHeight() { return 44; }
        @Override protected void buildContents() {
            // Saving continues to the profile list only on success. Discarding calls
            // refreshProfile first, so the edits are dropped and the file is reloaded on the next
            // build.
            pairedButtons(MenuButtons.builder(text("profiles.pending.save"), b -> { if (saveChanges()) minecraft.setScreen(new SavedProfilesScreen(ConfigScreen.this)); }),
                    MenuButtons.builder(text("profiles.pending.discard"), b -> { refreshProfile(); minecraft.setScreen(new SavedProfilesScreen(ConfigScreen.this)); }), contentY);
            cancelButton(contentY + 24);
        }
    }
}
