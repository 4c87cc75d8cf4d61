// Stand-in for Minecraft 1.21.1's Screen (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A screen: its widgets, its lifecycle (init, tick, removed) and its input, which goes to the
 * children and focuses them. The init posts NeoForge's ScreenEvent.Init.Pre and Post around it.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    /** Public through NeoForge's access transformer. */
    public final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft minecraft;
    public int width;
    public int height;
    protected Font font;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Escape closes the screen when it allows; other keys go to the focused child. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Closes this screen: back to the layer below, or to no screen. */
    public void onClose() {
        minecraft.popGuiLayer();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    /** Adds a widget given through ScreenEvent.Init (NeoForge). */
    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.add(renderable);
        children.add(listener);
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable) renderables.remove(listener);
        children.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /** Draws the background, then every renderable. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) {
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** Draws nothing (the stand-in does not render). */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Runs a clicked chat style's action: copy to the clipboard, run a command, open a link. */
    public boolean handleComponentClicked(@Nullable Style style) {
        if (style == null) return false;
        ClickEvent clickEvent = style.getClickEvent();
        if (clickEvent == null) return false;
        String value = clickEvent.getValue();
        if (clickEvent.getAction() == ClickEvent.Action.COPY_TO_CLIPBOARD) {
            minecraft.keyboardHandler.setClipboard(value);
        } else if (clickEvent.getAction() == ClickEvent.Action.RUN_COMMAND) {
            if (value.startsWith("/") && minecraft.player != null) {
                minecraft.player.connection.sendUnsignedCommand(value.substring(1));
            }
        } else if (clickEvent.getAction() == ClickEvent.Action.OPEN_URL) {
            Util.getPlatform().openUri(value);
        } else {
            return false;
        }
        return true;
    }

    /** Sets the size; the first time builds the widgets, later times only reposition them. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            buildWidgets();
        } else {
            repositionElements();
        }
        initialized = true;
    }

    /** Builds the widgets, between ScreenEvent.Init.Pre and Post. */
    private void buildWidgets() {
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::removeWidget)).isCanceled()) {
            init();
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
    }

    /** Throws away the widgets and builds them again. */
    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        buildWidgets();
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    /** Builds the screen's widgets; subclasses add theirs. */
    protected void init() {
    }

    public void tick() {
    }

    /** Called when the screen is shown. */
    public void added() {
    }

    /** Called when the screen is no longer shown. */
    public void removed() {
    }

    /** Called before the screen gets a mouse press. */
    public void afterMouseAction() {
    }

    public static boolean hasControlDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return Minecraft.ON_OSX
                ? InputConstants.isKeyDown(window, 343) || InputConstants.isKeyDown(window, 347)
                : InputConstants.isKeyDown(window, 341) || InputConstants.isKeyDown(window, 345);
    }

    public static boolean hasShiftDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, 340) || InputConstants.isKeyDown(window, 344);
    }
}
