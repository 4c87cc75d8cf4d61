/*
 * The same controller delegation as the plain selection list, built on
 * ContainerObjectSelectionList, whose entries hold their own child widgets. A ScrollController
 * made in the constructor takes over the background, scroll amount, wheel handling and row
 * drawing. Renderer lambdas let it call the superclass drawing directly. Presses and drags outside
 * the controller's viewport are refused. Inside it, the Y passed on to the superclass first goes
 * through getRowMouseY, so vanilla hit-testing and entry handling see the controller's row
 * coordinate.
 */
package com.galvevo.booklinggear.util.scroll;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Container scroll list backed by ScrollController for animated row positioning.
 */
@OnlyIn(Dist.CLIENT)
public abstract class WidgetScrollList<E extends ContainerObjectSelectionList.Entry<E>>
        extends ContainerObjectSelectionList<E> implements ScrollController.Target {

    protected static final int NO_MOUSE = -1000000;

    /**
     * Both flags start on; the setters below turn off the selection highlight and the separators.
     */
    private boolean renderSelection = true;
    private boolean renderSeparators = true;

    private final ScrollController scrollController;
    /**
     * These reach the superclass implementations directly, avoiding this class's overrides, which
     * would send the controller back into itself.
     */
    private final ScrollController.Renderer nativeRenderer = (graphics, mouseX, mouseY, partialTicks) -> super.renderWidget(graphics, mouseX, mouseY, partialTicks);
    private final ScrollController.Renderer nativeRowRenderer = (graphics, mouseX, mouseY, partialTicks) -> super.renderListItems(graphics, mouseX, mouseY, partialTicks);

    protected WidgetScrollList(Minecraft minecraft, int width, int height, int y, int bottom, int rowHeight) {
        // Height is derived from bottom - y and floored at 0, regardless of the height argument.
        super(minecraft, width, Math.max(0, bottom - y), y, rowHeight);

        // The raw setter handed over is the superclass one, so controller writes do not loop
        // through the setScrollAmount override.
        this.scrollController = new ScrollController(this, rowHeight, super::setScrollAmount);
    }

    @Override
    public int getLeft() {
        return getX();
    }

    @Override
    public int getTop() {
        return getY();
    }

    public void setRenderSelection(boolean renderSelection) {
        this.renderSelection = renderSelection;
    }

    public void setRenderTopAndBottom(boolean render) {
        this.renderSeparators = render;
    }

    @Override
    protected boolean isSelectedItem(int index) {
        // Returns false for every row when selection rendering is switched off.
        return renderSelection && super.isSelectedItem(index);
    }

    @Override
    protected void renderListSeparators(GuiGraphics graphics) {
        if (renderSeparators) super.renderListSeparators(graphics);
    }

    @Override
    protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderList(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public final ScrollController getScrollController() {
        return scrollController;
    }

    public void setRenderBackground(boolean background) {
        // Skips the call when the controller has not been assigned yet.
        if (scrollController != null) scrollController.setRenderBackground(background);
    }

    @Override
    protected void renderListBackground(@NotNull GuiGraphics graphics) {
        scrollController.renderBackground(graphics);
    }

    @Override
    public void setScrollAmount(double scrollAmount) {
        // Calls made during superclass construction find the field unset and use the vanilla
        // setter.
        if (scrollController == null) {
            super.setScrollAmount(scrollAmount);
            return;
        }

        scrollController.setScrollAmount(scrollAmount);
    }

    public final void setScrollAmountFromSlider(double scrollAmount) {
        scrollController.setScrollAmountFromSlider(scrollAmount);
    }

    public final boolean isWithinViewport(double mouseX, double mouseY) {
        return scrollController.isWithinViewport(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The lambda lets the controller fall back to vanilla wheel scrolling.
        return scrollController.mouseScrolled(mouseX, mouseY, scrollY,
                () -> super.mouseScrolled(mouseX, mouseY, scrollX, scrollY));
    }

    @Override
    public void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        scrollController.render(guiGraphics, mouseX, mouseY, partialTick, nativeRenderer);
    }

    public final float getScrollRenderOffset() {
        return scrollController.getScrollRenderOffset();
    }

    protected void renderList(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        scrollController.renderRows(graphics, mouseX, mouseY, partialTick, nativeRowRenderer);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Vanilla and child-widget handling never see presses outside the controller's viewport.
        if (!isWithinViewport(mouseX, mouseY)) return false;
        return super.mouseClicked(mouseX, scrollController.getRowMouseY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!isWithinViewport(mouseX, mouseY)) return false;
        return super.mouseDragged(mouseX, scrollController.getRowMouseY(mouseY), button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Not viewport-filtered, so a release after dragging out of the list still arrives, with Y
        // remapped.
        return super.mouseReleased(mouseX, scrollController.getRowMouseY(mouseY), button);
    }
}
