/*
 * Draws and drives a screen whose subclasses supply a list of tabs, each drawn as a button stacked
 * down the right edge of a fixed-size panel. On each init the panel position is recomputed and the
 * tab list is rebuilt through initializeTabs, then every tab's init runs. Clicking a tab button
 * with button 0 changes selectedTabIndex. Rendering, mouse release, scroll and drag input go to
 * the selected tab only, while ticks reach all tabs.
 */
package com.galvevo.booklinggear.util.tab;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public abstract class TabbedScreen extends Screen {
    /**
     * Rebuilt from scratch on every m_7856_ call, so tabs keep no state across re-inits unless
     * subclasses store it elsewhere.
     */
    protected final List<AbstractTab> tabs = new ArrayList<>();
    /**
     * Kept across re-inits, so it points at the same position in the rebuilt list.
     */
    protected int selectedTabIndex = 0;
    protected int guiWidth = 195;
    protected int guiHeight = 136;
    protected int guiX;
    protected int guiY;

    protected static final int TAB_WIDTH = 23;
    protected static final int TAB_HEIGHT = 22;

    protected static final int TAB_TEXTURE_WIDTH = 69;
    protected static final int TAB_TEXTURE_HEIGHT = 22;

    /**
     * The tab texture is a 69-pixel-wide strip of three 23-pixel frames, and these are the left
     * edges of the frames.
     */
    protected static final int TAB_TEXTURE_U_INACTIVE = 0;
    protected static final int TAB_TEXTURE_U_SELECTED = 23;
    protected static final int TAB_TEXTURE_U_HOVERED = 46;
    protected static final int TAB_TEXTURE_V = 0;

    public TabbedScreen(Component title) {
        super(title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Centres the panel using integer halves. For example, a value of 427 in f_96543_ gives
        // guiX = (427 - 195) / 2 = 116.
        this.guiX = (this.f_96543_ - this.guiWidth) / 2;
        this.guiY = (this.f_96544_ - this.guiHeight) / 2;

        // Clearing before initializeTabs keeps repeated inits from adding duplicate tabs.
        tabs.clear();
        initializeTabs();

        tabs.forEach(AbstractTab::init);
    }

    protected abstract void initializeTabs();

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Every tab is ticked, not just the selected one, so background tabs can keep animating.
        for (AbstractTab tab : tabs) {
            tab.tick();
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        // Tabs and the selected tab's content are drawn after these calls, so they appear on top.
        this.m_280273_(guiGraphics, mouseX, mouseY, partialTicks);

        drawTabs(guiGraphics, mouseX, mouseY);

        if(!tabs.isEmpty())
            tabs.get(this.selectedTabIndex).render(guiGraphics, mouseX, mouseY, partialTicks);
    }

    protected void drawTabs(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Tab buttons sit flush against the panel's right edge and start 4 pixels below its top.
        // Each one is 24 pixels below the previous one, which leaves a 2-pixel gap between
        // 22-pixel tabs. For example, tab 2 starts at guiY + 52.
        int tabX = this.guiX + this.guiWidth;
        int tabY = this.guiY + 4;

        for (int i = 0; i < tabs.size(); i++) {
            drawTab(guiGraphics, tabX, tabY + (i * 24), i, mouseX, mouseY);
        }
    }

    protected void drawTab(GuiGraphics guiGraphics, int x, int y, int index, int mouseX, int mouseY) {
        AbstractTab tab = tabs.get(index);

        boolean hovered = isMouseOverTab(x, y, mouseX, mouseY);
        boolean selected = this.selectedTabIndex == index;

        // The tab learns its hover and selection state before its icon scale is read below, so the
        // scale reflects this frame's state.
        tab.updateTabState(hovered, selected);

        int textureU;
        // When a tab is both selected and hovered, it is drawn with the selected frame.
        if (selected) {
            textureU = TAB_TEXTURE_U_SELECTED;
        } else if (hovered) {
            textureU = TAB_TEXTURE_U_HOVERED;
        } else {
            textureU = TAB_TEXTURE_U_INACTIVE;
        }

        guiGraphics.m_280163_(getTabIcons(), x, y, textureU, 0f, TAB_WIDTH, TAB_HEIGHT, TAB_TEXTURE_WIDTH, TAB_TEXTURE_HEIGHT);

        ResourceLocation tabIcon = tab.getTabIcon();
        ItemStack itemStack = tab.getItemIconStack();
        float iconScale = tab.currentScale;
        float size = 12.0f;

        PoseStack poseStack = guiGraphics.m_280168_();

        // A texture icon takes priority, and the item stack is drawn only when the tab has no
        // texture icon.
        if (tabIcon != null) {
            poseStack.m_85836_();

            int iconWidth = 15;
            int iconHeight = 14;

            // Centres a 15x14 icon in the 23x22 tab: (23 - 15) / 2 = 4 and (22 - 14) / 2 = 4.
            int iconX = x + (TAB_WIDTH - iconWidth) / 2;
            int iconY = y + (TAB_HEIGHT - iconHeight) / 2;

            // Moves to the icon centre, scales, then moves back, so currentScale grows or shrinks
            // the icon around its centre instead of its top-left corner.
            poseStack.m_252880_(iconX + iconWidth / 2f, iconY + iconHeight / 2f, 0);
            poseStack.m_85841_(iconScale, iconScale, iconScale);
            poseStack.m_252880_(-iconWidth / 2f, -iconHeight / 2f, 0);

            guiGraphics.m_280163_(tabIcon, 0, 0, 0, 0, iconWidth, iconHeight, iconWidth, iconHeight);

            poseStack.m_85849_();
        } else if (!itemStack.m_41619_()) {
            int centerX = x + TAB_WIDTH / 2;
            int centerY = y + TAB_HEIGHT / 2;

            renderGuiItemWithTransform(itemStack, centerX, centerY, iconScale, size);
        }
    }

    protected void renderGuiItemWithTransform(ItemStack itemStack, int x, int y, float scale, float size) {
        PoseStack poseStack = RenderSystem.getModelViewStack();
        poseStack.m_85836_();

        // The transform is applied to the shared model-view stack, which is why it is pushed here
        // and popped and re-applied at the end. The z offset of 100 lifts the item above the tab
        // background.
        poseStack.m_252880_(x, y, 100.0f);

        // The negative y scale flips the item's up axis to match screen coordinates. With a scale
        // of 1 the item spans 12 units.
        poseStack.m_85841_(size * scale, -size * scale, size * scale);

        RenderSystem.applyModelViewMatrix();
        // A fresh, untransformed stack is used because all positioning already lives on the
        // model-view stack.
        PoseStack renderStack = new PoseStack();
        MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();

        BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(itemStack, null, null, 0);
        // Picks one of two Lighting setups based on model.m_7547_(). Afterwards the m_84931_ setup
        // is restored whichever one was used.
        boolean usesFlatLighting = !model.m_7547_();

        if (usesFlatLighting) {
            Lighting.m_84930_();
        } else {
            Lighting.m_84931_();
        }

        // 15728880 is the packed full-bright light value
        Minecraft.m_91087_().m_91291_().m_115143_(
                itemStack,
                ItemDisplayContext.GUI,
                false,
                renderStack,
                bufferSource,
                15728880,
                OverlayTexture.f_118083_,
                model
        );

        bufferSource.m_109911_();
        Lighting.m_84931_();

        poseStack.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    protected boolean isMouseOverTab(int tabX, int tabY, int mouseX, int mouseY) {
        // Both edges are inclusive, so the hit area is 24x23 pixels, which still falls short of
        // the next tab 24 pixels below.
        return mouseX >= tabX && mouseX <= tabX + TAB_WIDTH &&
                mouseY >= tabY && mouseY <= tabY + TAB_HEIGHT;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 can switch tabs. The loop uses the same 24-pixel spacing as drawTabs, so
        // hits match the drawn buttons.
        if (button == 0) {
            int tabX = this.guiX + this.guiWidth;
            int tabY = this.guiY + 4;

            for (int i = 0; i < tabs.size(); i++) {
                if (isMouseOverTab(tabX, tabY + (i * 24), (int) mouseX, (int) mouseY)) {
                    this.selectedTabIndex = i;
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
            }
        }

        // Clicks that miss every tab button go first to the selected tab's mouseClicked, and to
        // super only if the tab does not consume them.
        if (tabs.get(this.selectedTabIndex).mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Release, scroll and drag follow the same order: the selected tab first, then super.
        if (tabs.get(this.selectedTabIndex).mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double horizontalDelta, double verticalDelta) {
        if (tabs.get(this.selectedTabIndex).mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (tabs.get(this.selectedTabIndex).mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean m_7043_() {
        return false;
    }
    
    protected abstract ResourceLocation getTabIcons();
    
    public int getGuiX() {
        return guiX;
    }

    public int getGuiY() {
        return guiY;
    }

    public int getGuiWidth() {
        return guiWidth;
    }

    public int getGuiHeight() {
        return guiHeight;
    }

}
