/*
 * Base for client-side tabs of a tabbed screen: each tab keeps its parent screen and eases its own
 * scale toward a target on every tick, with the target set from hover and selection state.
 * Subclasses must supply render and may override the icon getters and mouse handlers, which report
 * false when the event is not handled.
 */
package com.galvevo.booklinggear.util.tab;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public abstract class AbstractTab {
    protected final TabbedScreen parentScreen;

    /**
     * Scale actually applied, moved toward targetScale by tick.
     */
    protected float currentScale = 1.0f;
    protected float targetScale = 1.0f;
    protected float scaleLerpSpeed = 0.4f;

    public AbstractTab(TabbedScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    public void init() {
    }

    public abstract void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks);

    public void tick() {
        // Moves a fixed fraction of the gap each tick, for example from 1.0 toward 1.3 at 0.4:
        // 1.12, then 1.192.
        this.currentScale += (this.targetScale - this.currentScale) * this.scaleLerpSpeed;
    }

    /**
     * Selection and hover give the same 1.3 target.
     */
    public void updateTabState(boolean isHovering, boolean isSelected) {
        if (isSelected) {
            this.targetScale = 1.3f;
        } else if (isHovering) {
            this.targetScale = 1.3f;
        } else {
            this.targetScale = 1.0f;
        }
    }

    public ResourceLocation getTabIcon() {
        // A null icon here means no texture is offered.
        return null;
    }

    public ItemStack getItemIconStack() {
        return ItemStack.f_41583_;
    }

    /**
     * Returning false leaves the click unhandled by this tab.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return false;
    }
}
