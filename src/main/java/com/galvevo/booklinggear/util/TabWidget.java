/*
 * Draws a side tab button for a screen. The background comes either from Minecraft's tab sprites
 * or from a custom three-state sheet, and the item or picture icon grows smoothly toward a hover
 * scale while the tab is selected, hovered or focused; a tooltip is optional. Selection is never
 * stored: it is read from a supplier each frame. The current scale is written into the shared
 * TabAnimationCache map under the tab's title, so a rebuilt tab continues from where the old one
 * stopped. Tabs are made through Builder or the two factory methods, which stack them down the
 * right edge of a panel, and click sounds can be gated by a SoundPlayStrategy.
 */
package com.galvevo.booklinggear.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class TabWidget extends Button {
    /**
     * This is the same map object as TabAnimationCache.values(). Because the key is the title
     * text, two tabs with equal titles share one scale.
     */
    private static final Map<String, Float> SCALE_CACHE = TabAnimationCache.values();

    /**
     * After clearing, each newly built tab starts again at hoverScale if selected or baseScale if
     * not.
     */
    public static void clearScaleCache() {
        SCALE_CACHE.clear();
    }

    /**
     * Plays the click only when the tab is not already selected at the moment playDownSound asks.
     */
    public static final SoundPlayStrategy ONLY_IF_NOT_SELECTED = tab -> !tab.isSelected();

    @FunctionalInterface
    public interface SoundPlayStrategy {
        boolean shouldPlaySound(TabWidget tab);
    }

    /**
     * WidgetSprites.get(selected, hovered) picks from these. Selected and hovered gives
     * tab_selected_highlighted, unselected and hovered gives tab_highlighted, and the plain tab or
     * tab_selected covers the rest.
     */
    private static final WidgetSprites DEFAULT_SPRITES = new WidgetSprites(
            ResourceLocation.withDefaultNamespace("widget/tab_selected"),
            ResourceLocation.withDefaultNamespace("widget/tab"),
            ResourceLocation.withDefaultNamespace("widget/tab_selected_highlighted"),
            ResourceLocation.withDefaultNamespace("widget/tab_highlighted")
    );
    /**
     * A custom sheet holds three 23-pixel-wide states side by side, so 3 × 23 = 69.
     */
    private static final int TAB_TEXTURE_WIDTH = 69;
    private static final int TAB_TEXTURE_HEIGHT = 22;

    private final Screen parentScreen;
    private final Supplier<Boolean> selectedSupplier;
    private final Supplier<ItemStack> iconSupplier;
    private final Supplier<ResourceLocation> pictureSupplier;
    @Nullable
    private final ResourceLocation texture;
    private final boolean animation;
    private final float animationSpeed;
    private final float baseScale;
    private final float hoverScale;
    private float currentScale;
    private long lastScaleNanos;
    private final boolean usePicture;
    private final String tabId;
    private final boolean showTooltip;
    @Nullable
    private final SoundEvent clickSound;
    @Nullable
    private final SoundPlayStrategy soundPlayStrategy;

    public TabWidget(Screen parentScreen,
                     int x, int y, int width, int height,
                     Component title,
                     @NotNull Supplier<Boolean> selectedSupplier,
                     @NotNull OnPress onPress,
                     @NotNull Supplier<ItemStack> iconSupplier,
                     @NotNull Supplier<ResourceLocation> pictureSupplier,
                     float baseScale,
                     float hoverScale,
                     float animationSpeed,
                     boolean animation,
                     @Nullable ResourceLocation tabTexture,
                     @Nullable SoundEvent clickSound,
                     boolean showTooltip,
                     @Nullable SoundPlayStrategy soundPlayStrategy) {
        super(x, y, width, height, title, onPress, Supplier::get);
        this.parentScreen = parentScreen;
        this.showTooltip = showTooltip;
        this.selectedSupplier = selectedSupplier;
        this.iconSupplier = iconSupplier;
        this.pictureSupplier = pictureSupplier;
        this.baseScale = baseScale;
        this.hoverScale = hoverScale;
        this.animationSpeed = animationSpeed;
        this.animation = animation;
        this.texture = tabTexture;
        this.clickSound = clickSound;
        this.soundPlayStrategy = soundPlayStrategy;
        this.tabId = title.getString();
        // Decided once here. A picture supplier that returns non-null now puts the tab in picture
        // mode for good. If it later returns null, no icon is drawn at all rather than falling
        // back to the item. Builder's default picture supplier returns null, which means item
        // mode.
        this.usePicture = this.pictureSupplier.get() != null;
        boolean initialSelected = this.selectedSupplier.get();
        // An existing cached value wins, so a rebuilt tab keeps its scale. A new title starts at
        // its resting target, so a tab that is already selected does not animate up from
        // baseScale.
        this.currentScale = SCALE_CACHE.computeIfAbsent(this.tabId, k -> initialSelected ? hoverScale : baseScale);
    }

    @Override
    public void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Hover is recomputed from the mouse position each frame. Dropping focus whenever the
        // mouse is away means focus can only keep the highlight while the tab is also hovered.
        this.isHovered = this.isMouseOver(mouseX, mouseY);
        if (!this.isHovered) {
            this.setFocused(false);
        }
        boolean selected = this.isSelected();
        // State column for a custom sheet: idle 0 (u = 0), selected 1 (u = 23), hovered or focused
        // 2 (u = 46). Selected takes precedence over hover.
        int stateIndex = selected ? 1 : isHoveredOrFocused() ? 2 : 0;
        int u = stateIndex * 23;
        int v = 0;

        if (texture == null) {
            RenderSystem.enableBlend();
            guiGraphics.blitSprite(DEFAULT_SPRITES.get(selected, isHoveredOrFocused()), getX(), getY(), width, height);
            RenderSystem.disableBlend();
        } else {
            // Reads a width × height region starting at (u, 0) of a 69 × 22 sheet. The columns
            // line up only for 23-pixel-wide tabs, the size the factories use.
            guiGraphics.blit(texture, getX(), getY(), width, height, u, v, width, height, TAB_TEXTURE_WIDTH, TAB_TEXTURE_HEIGHT);
        }

        float targetScale = (selected || isHoveredOrFocused()) ? hoverScale : baseScale;
        long now = System.nanoTime();
        // The first frame assumes 1/60 s. After that the gap is clamped to 0–0.1 s: a 2-second
        // stall counts as 0.1 s, and a negative difference counts as 0.
        double elapsed = lastScaleNanos == 0L ? 1.0 / 60.0 : Math.min(0.1, Math.max(0L, now - lastScaleNanos) / 1e9);
        lastScaleNanos = now;

        if (animation) {
            // Frame-rate independent easing, normalised to 60 frames per second
            float blend = (float) (1.0 - Math.pow(1.0 - Mth.clamp(animationSpeed, 0.0f, 1.0f), elapsed * 60.0));
            currentScale = Mth.lerp(blend, currentScale, targetScale);
        } else {
            currentScale = targetScale;
        }

        // Written back every frame, so a widget rebuilt with the same title resumes from this
        // value.
        SCALE_CACHE.put(tabId, currentScale);
        // The icon centre sits 11 pixels in from the top-left corner, half the 22-pixel tab
        // height, whatever the widget's width.
        int centerX = getX() + 11;
        int centerY = getY() + 11;
        if (usePicture) {
            ResourceLocation currentPic = pictureSupplier.get();
            if (currentPic != null) renderPicture(guiGraphics, currentPic, centerX, centerY, currentScale);
        } else {
            ItemStack currentIcon = iconSupplier.get();
            // Size 12 scales a 16-pixel item to 0.75. At hoverScale 1.25 the final factor is
            // 0.9375.
            if (!currentIcon.isEmpty()) renderItem(guiGraphics, currentIcon, centerX, centerY, currentScale, 12f);
        }
        // The tooltip shows only when enabled, highlighted and attached to a non-null parent
        // screen. It draws the button's message at the mouse position.
        if (showTooltip && isHoveredOrFocused() && parentScreen != null) {
            guiGraphics.renderTooltip(Minecraft.getInstance().font, getMessage(), mouseX, mouseY);
        }
    }

    @Override
    public void onPress() {
        super.onPress();
        this.setFocused(false);
    }

    @Override
    public void playDownSound(@NotNull SoundManager soundManager) {
        if (soundPlayStrategy != null) {
            if (soundPlayStrategy.shouldPlaySound(this)) playClickSound(soundManager);
        } else playClickSound(soundManager);
    }

    /**
     * A custom sound plays as a UI sound at pitch 1.0. Without one, Button's own click sound is
     * used.
     */
    private void playClickSound(@NotNull SoundManager soundManager) {
        if (clickSound != null) {
            soundManager.play(SimpleSoundInstance.forUI(clickSound, 1.0f));
        } else super.playDownSound(soundManager);
    }

    /**
     * Queries the supplier on each call, so selection always reflects the caller's current state.
     */
    public boolean isSelected() {
        return selectedSupplier.get();
    }

    /**
     * Moves the origin to the icon centre at z 100 so the icon draws above the tab background,
     * then scales. Drawing at −8, −8 centres the 16-pixel item on that point. Push and pop keep
     * the transform from leaking into later drawing.
     */
    private void renderItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y, float scale, float size) {
        if (stack.isEmpty()) return;
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        float sizeRatio = size / 16.0f;
        float finalScale = sizeRatio * scale;
        poseStack.translate(x, y, 100f);
        poseStack.scale(finalScale, finalScale, finalScale);
        int offset = 8;
        guiGraphics.renderItem(stack, -offset, -offset);
        poseStack.popPose();
    }

    /**
     * Centres a 17 × 16 image after scaling. At scale 1.25 it becomes 21.25 × 20, so the top-left
     * is moved 10.625 left and 10 up from the centre. The whole texture is drawn because the
     * region equals the texture size.
     */
    private void renderPicture(GuiGraphics guiGraphics, ResourceLocation pic, int centerX, int centerY, float scale) {
        int imgW = 17;
        int imgH = 16;
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        poseStack.translate(centerX - (imgW * scale) / 2.0, centerY - (imgH * scale) / 2.0, 100.0);
        poseStack.scale(scale, scale, scale);
        guiGraphics.blit(pic, 0, 0, 0f, 0f, imgW, imgH, imgW, imgH);
        poseStack.popPose();
    }

    /**
     * One entry per item-icon tab, consumed by createTabsFromItemData.
     */
    public record TabItemData(String label, Supplier<Boolean> selected, OnPress onPress, Supplier<ItemStack> icon,
                              float baseScale, float hoverScale, float animationSpeed, @Nullable SoundEvent clickSound) {
    }

    /**
     * One entry per picture tab, consumed by createTabsFromPictureData.
     */
    public record TabPictureData(String label, Supplier<Boolean> selected, OnPress onPress, Supplier<ResourceLocation> picture,
                                 float baseScale, float hoverScale, float animationSpeed, @Nullable SoundEvent clickSound) {
    }

    /**
     * Defaults: base scale 1.0, hover scale 1.25, speed 0.1, animation and tooltip on. No custom
     * texture means Minecraft's tab sprites, no sound means Button's click, and no strategy means
     * the click always plays.
     */
    public static class Builder {
        private final Screen parentScreen;
        private final int x, y, width, height;
        private final Component title;
        private final OnPress onPress;
        private final Supplier<Boolean> selectedSupplier;
        private Supplier<ItemStack> iconSupplier = () -> ItemStack.EMPTY;
        private Supplier<ResourceLocation> pictureSupplier = () -> null;
        private float baseScale = 1.0f;
        private float hoverScale = 1.25f;
        private float animationSpeed = 0.1f;
        private boolean animation = true;
        private ResourceLocation tabTexture;
        private boolean showTooltip = true;
        private net.minecraft.sounds.SoundEvent clickSound = null;
        private SoundPlayStrategy soundPlayStrategy = null;

        public Builder(Screen parentScreen, int x, int y, int width, int height, Component title, OnPress onPress, Supplier<Boolean> selectedSupplier) {
            this.parentScreen = parentScreen;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.title = title;
            this.onPress = onPress;
            this.selectedSupplier = selectedSupplier;
        }

        public Builder iconSupplier(Supplier<ItemStack> iconSupplier) {
            this.iconSupplier = iconSupplier;
            return this;
        }

        public Builder pictureSupplier(Supplier<ResourceLocation> pictureSupplier) {
            this.pictureSupplier = pictureSupplier;
            return this;
        }

        public Builder baseScale(float baseScale) {
            this.baseScale = baseScale;
            return this;
        }

        public Builder hoverScale(float hoverScale) {
            this.hoverScale = hoverScale;
            return this;
        }

        public Builder animationSpeed(float animationSpeed) {
            this.animationSpeed = animationSpeed;
            return this;
        }

        public Builder animation(boolean animation) {
            this.animation = animation;
            return this;
        }

        public Builder tabTexture(ResourceLocation texture) {
            this.tabTexture = texture;
            return this;
        }

        public Builder showTooltip(boolean showTooltip) {
            this.showTooltip = showTooltip;
            return this;
        }

        public Builder clickSound(net.minecraft.sounds.SoundEvent clickSound) {
            this.clickSound = clickSound;
            return this;
        }

        public Builder soundPlayStrategy(SoundPlayStrategy strategy) {
            this.soundPlayStrategy = strategy;
            return this;
        }

        public TabWidget build() {
            return new TabWidget(parentScreen, x, y, width, height, title, selectedSupplier, onPress, iconSupplier, pictureSupplier, baseScale, hoverScale, animationSpeed, animation, tabTexture, clickSound, showTooltip, soundPlayStrategy);
        }
    }

    /**
     * Tabs are 23 × 22 and sit at the panel's right edge (x = bgLeft + bgWidth), starting 5 pixels
     * below its top and stepping 24 pixels, which leaves a 2-pixel gap. For example, the third tab
     * (i = 2) is at bgTop + 53. The mapper is called once per entry, and a null result means the
     * click always plays.
     */
    public static List<TabWidget> createTabsFromPictureData(Screen parentScreen, int bgLeft, int bgTop, int bgWidth, List<TabPictureData> dataList, ResourceLocation tabTexture, boolean animation, boolean showTooltip, Function<TabPictureData, SoundPlayStrategy> soundStrategyMapper) {
        List<TabWidget> widgets = new ArrayList<>();
        int startY = bgTop + 5;
        int xPos = bgLeft + bgWidth;
        for (int i = 0; i < dataList.size(); i++) {
            TabPictureData d = dataList.get(i);
            int yPos = startY + i * 24;
            SoundPlayStrategy strategy = soundStrategyMapper.apply(d);
            TabWidget widget = new Builder(parentScreen, xPos, yPos, 23, 22, Component.literal(d.label()), d.onPress(), d.selected())
                    .pictureSupplier(d.picture())
                    .baseScale(d.baseScale())
                    .hoverScale(d.hoverScale())
                    .animationSpeed(d.animationSpeed())
                    .animation(animation)
                    .tabTexture(tabTexture)
                    .clickSound(d.clickSound())
                    .showTooltip(showTooltip)
                    .soundPlayStrategy(strategy)
                    .build();
            widgets.add(widget);
        }
        return widgets;
    }

    /**
     * Same layout as the picture factory, but sets only the icon supplier. The picture supplier
     * keeps Builder's null default, so every tab renders its item.
     */
    public static List<TabWidget> createTabsFromItemData(Screen parentScreen, int bgLeft, int bgTop, int bgWidth, List<TabItemData> dataList, ResourceLocation tabTexture, boolean animation, boolean showTooltip, Function<TabItemData, SoundPlayStrategy> soundStrategyMapper) {
        List<TabWidget> widgets = new ArrayList<>();
        int startY = bgTop + 5;
        int xPos = bgLeft + bgWidth;
        for (int i = 0; i < dataList.size(); i++) {
            TabItemData d = dataList.get(i);
            int yPos = startY + i * 24;
            SoundPlayStrategy strategy = soundStrategyMapper.apply(d);
            TabWidget widget = new Builder(parentScreen, xPos, yPos, 23, 22, Component.literal(d.label()), d.onPress(), d.selected())
                    .iconSupplier(d.icon())
                    .baseScale(d.baseScale())
                    .hoverScale(d.hoverScale())
                    .animationSpeed(d.animationSpeed())
                    .animation(animation)
                    .tabTexture(tabTexture)
                    .clickSound(d.clickSound())
                    .showTooltip(showTooltip)
                    .soundPlayStrategy(strategy)
                    .build();
            widgets.add(widget);
        }
        return widgets;
    }
}
