/*
 * Builds and draws side tabs for a screen, each showing either an item stack or a small picture
 * that grows while the tab is selected or m_198029_() is true. Each frame the drawing method picks
 * one of three background columns from a 69x22 region and eases the icon scale toward its target
 * using elapsed time. It stores that scale in a static map keyed by the tab title, then draws the
 * icon and an optional tooltip. The map outlives widgets, so a tab rebuilt with the same title
 * resumes its last scale until clearScaleCache is called. Builder supplies defaults, and two
 * factories turn record lists into a vertical column of tabs.
 */
package com.galvevo.booklinggear.util.tab;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Универсальный виджет вкладки с поддержкой предмета или текстуры (picture).
 * <p>Гибкая натройка рендера, анимации, звука и состояния.</p>
 * <p>Фабрики для массового создания вкладок.</p>
 */
@OnlyIn(Dist.CLIENT)
public class TabWidget extends Button {

    //Кэш текущего масштаба по id вкладки
    private static final Map<String, Float> SCALE_CACHE = new HashMap<>();

    //Звук только для невыбранной вкладки
    public static final SoundPlayStrategy ONLY_IF_NOT_SELECTED = tab -> !tab.isSelected();

    /**
     * Sound applying strategy for tab widget.
     */
    @FunctionalInterface
    public interface SoundPlayStrategy {
        /**
         * Returns true when the click sound should play for this tab; ONLY_IF_NOT_SELECTED stays
         * silent on an already selected tab, and a tab with no strategy plays the sound on every
         * call to m_7435_.
         */
        boolean shouldPlaySound(TabWidget tabWidget);
    }

    /**
     * The region holds three 23-pixel columns side by side (3 x 23 = 69), one per state, chosen by
     * the u offset in the drawing method.
     */
    private static final int TAB_TEXTURE_WIDTH = 69;
    private static final int TAB_TEXTURE_HEIGHT = 22;

    private final Screen parentScreen;
    private final Supplier<Boolean> selectedSupplier;
    private final Supplier<ItemStack> iconSupplier;
    private final Supplier<ResourceLocation> pictureSupplier;
    private final ResourceLocation texture;
    private final boolean animation;
    private final float animationSpeed;
    private final float baseScale;
    private final float hoverScale;
    /**
     * Scale carried from frame to frame and copied into SCALE_CACHE after each update;
     * lastScaleNanos stays 0 until the first frame, which the timing step treats as one 60 Hz
     * frame.
     */
    private float currentScale;
    private long lastScaleNanos;
    /**
     * Decided once from the first pictureSupplier result and never rechecked, so a supplier that
     * only later returns a picture still leaves the tab in item mode.
     */
    private final boolean usePicture;
    private final String tabId;
    private final boolean showTooltip;
    @Nullable
    private final SoundEvent clickSound;
    @Nullable
    private final SoundPlayStrategy soundPlayStrategy;

    /**
     * After this, the next tab built for any title starts again at hoverScale if selected, or
     * baseScale if not, instead of resuming its old scale.
     */
    public static void clearScaleCache() {
        SCALE_CACHE.clear();
    }

    // -- Конструктор и логика виджета --
    public TabWidget(
            Screen parentScreen,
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
            @NotNull ResourceLocation tabTexture,
            @Nullable SoundEvent clickSound,
            boolean showTooltip,
            @Nullable SoundPlayStrategy soundPlayStrategy
    ) {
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

        // The title text is the cache key, so two tabs with the same title read and overwrite one
        // shared scale entry.
        this.tabId = title.getString();
        this.usePicture = this.pictureSupplier.get() != null;
        //Анимация
        boolean initialSelected = this.selectedSupplier.get();
        // Only a title missing from the cache gets a start value, e.g. a tab selected at
        // construction starts at hoverScale; otherwise the scale left by an earlier widget with
        // this title is reused, so rebuilding the screen does not restart the animation.
        this.currentScale = SCALE_CACHE.computeIfAbsent(
                this.tabId,
                k -> initialSelected ? hoverScale : baseScale
        );
    }

    @Override
    public void m_87963_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        //Обновление состояния hover
        this.f_93622_ = this.m_5953_(mouseX, mouseY);
        if (!this.f_93622_) this.m_93692_(false);

        //Текстурная основа вкладки (assets)
        boolean selected = isSelected();
        // Selected wins over m_198029_(): selected gives column 1 (u = 23), otherwise m_198029_()
        // gives column 2 (u = 46), else column 0 (u = 0).
        int stateIndex = selected ? 1 : (this.m_198029_() ? 2 : 0);
        int u = stateIndex * 23;
        int v = 0;
        guiGraphics.m_280411_(
                texture,
                this.m_252754_(), this.m_252907_(),
                this.f_93618_, this.f_93619_,
                u, v,
                this.f_93618_, this.f_93619_,
                TAB_TEXTURE_WIDTH, TAB_TEXTURE_HEIGHT
        );

        //Масштаб анимации
        float targetScale = (selected || this.m_198029_()) ? hoverScale : baseScale;

        // Frame-rate independent smoothing (lerp-style).
        long now = System.nanoTime();
        // Elapsed seconds are floored at 0 and capped at 0.1, so a long pause counts as at most 6
        // frames of easing and a clock step backwards counts as none.
        double dt = lastScaleNanos == 0L ? (1.0 / 60.0) : Math.min(0.1, Math.max(0L, now - lastScaleNanos) / 1_000_000_000.0);
        lastScaleNanos = now;

        if (animation) {
            float speed = Mth.m_14036_(animationSpeed, 0f, 1f);
            // Scales the per-frame fraction by the actual frame time: with speed 0.1, one 60 Hz
            // frame gives 0.1 and one 30 Hz frame gives 1 - 0.9^2 = 0.19, so both frame rates
            // cover the same distance per second. A speed of 0 gives 0 and leaves the scale
            // unchanged; a speed of 1 gives 1.
            float blend = (float) (1.0 - Math.pow(1.0 - speed, dt * 60.0));
            currentScale = Mth.m_14179_(blend, currentScale, targetScale);
        } else {
            currentScale = targetScale;
        }
        // Written every frame, animated or not, so a replacement widget with this title picks up
        // exactly where this one stopped.
        SCALE_CACHE.put(tabId, currentScale);

        //Центр иконки/пикчи
        int centerX = this.m_252754_() + 11;
        // 11 is half of the 22-pixel tab height; the factories build 23x22 tabs, so icons sit in
        // the middle of those tabs.
        int centerY = this.m_252907_() + 11;

        // In picture mode a null picture draws nothing rather than falling back to the item; in
        // item mode an empty stack also draws nothing.
        if (usePicture) {
            ResourceLocation currentPic = pictureSupplier.get();
            if (currentPic != null) {
                renderPicture(guiGraphics, currentPic, centerX, centerY, currentScale);
            }
        } else {
            ItemStack currentIcon = iconSupplier.get();
            if (!currentIcon.m_41619_()) {
                renderItem(guiGraphics, currentIcon, centerX, centerY, currentScale, 12f);
            }
        }

        //Tooltip
        if (showTooltip && this.m_198029_() && parentScreen != null) {
            // Needs all three: showTooltip set, m_198029_() true and a non-null parent screen; the
            // m_6035_() text is drawn at the mouse position.
            guiGraphics.m_280557_(
                    Minecraft.m_91087_().f_91062_,
                    this.m_6035_(),
                    mouseX, mouseY
            );
        }
    }

    @Override
    public void m_5691_() {
        super.m_5691_();
        this.m_93692_(false);
    }

    @Override
    public void m_7435_(@NotNull SoundManager soundManager) {
        // A strategy only gates the sound; which sound plays is still decided by playClickSound.
        if (soundPlayStrategy != null) {
            if (soundPlayStrategy.shouldPlaySound(this)) playClickSound(soundManager);
        } else {
            playClickSound(soundManager);
        }
    }

    private void playClickSound(@NotNull SoundManager soundManager) {
        // With no clickSound set, the inherited m_7435_ sound is used, so a silent tab needs a
        // strategy that returns false.
        if (clickSound != null) {
            soundManager.m_120367_(SimpleSoundInstance.m_119752_(clickSound, 1.0F));
        } else {
            super.m_7435_(soundManager); //Дефолтный звук
        }
    }

    /**
     * Reads the supplier on each call with no caching; a supplier returning null throws
     * NullPointerException when the Boolean is unboxed.
     */
    public boolean isSelected() {
        return this.selectedSupplier.get();
    }

    //Рендер иконки (item)
    private void renderItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y, float scale, float iconSize) {
        if (stack.m_41619_()) return;
        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();

        // Scales the 16-pixel item down to iconSize first: 12 / 16 = 0.75, times a scale of 1.25
        // gives 0.9375, so the item draws about 15 pixels wide.
        float sizeRatio = iconSize / 16.0f;
        float finalScale = sizeRatio * scale;
        poseStack.m_252880_(x, y, 100);
        poseStack.m_85841_(finalScale, finalScale, finalScale);

        // Half of the 16-pixel item size, so the item is centred on the translated point rather
        // than hanging from its corner.
        int offset = 8;
        guiGraphics.m_280480_(stack, -offset, -offset);

        poseStack.m_85849_();
    }

    //Рендер текстуры
    private void renderPicture(GuiGraphics guiGraphics, ResourceLocation pic, int centerX, int centerY, float scale) {
        // The picture is assumed to be 17x16 and drawn whole. The offset keeps the scaled image
        // centred, e.g. at scale 1.25 it is 21.25 wide, so it starts 10.625 left of centreX.
        int imgW = 17, imgH = 16;

        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();
        poseStack.m_85837_(centerX - (imgW * scale / 2.0), centerY - (imgH * scale / 2.0), 100);
        poseStack.m_85841_(scale, scale, scale);

        //Текстура полностью
        guiGraphics.m_280163_(
                pic,
                0, 0,
                0f, 0f,
                imgW, imgH,
                imgW, imgH
        );

        poseStack.m_85849_();
    }

    //Data structs для массового создания

    public record TabItemData(
            String label,
            Supplier<Boolean> selected,
            OnPress onPress,
            Supplier<ItemStack> icon,
            float baseScale, float hoverScale, float animationSpeed,
            @Nullable SoundEvent clickSound
    ) {}

    /**
     * One entry per tab for the factories; label becomes both the visible title and the scale
     * cache key, and picture switches the tab to picture mode only if it returns non-null when the
     * tab is built.
     */
    public record TabPictureData(
            String label,
            Supplier<Boolean> selected,
            OnPress onPress,
            Supplier<ResourceLocation> picture,
            float baseScale, float hoverScale, float animationSpeed,
            @Nullable SoundEvent clickSound
    ) {}

    //Builder
    public static class Builder {
        /**
         * Position, size, title, press action and selection supplier have no defaults and must be
         * given to the constructor; the setters below may be called in any order.
         */
        private final Screen parentScreen;
        private final int x, y, width, height;
        private final Component title;
        private final OnPress onPress;
        private final Supplier<Boolean> selectedSupplier;

        // Дефолты
        private Supplier<ItemStack> iconSupplier = () -> ItemStack.f_41583_;
        /**
         * A null picture keeps the tab in item mode, and with the default empty stack such a tab
         * draws only its background.
         */
        private Supplier<ResourceLocation> pictureSupplier = () -> null;
        private float baseScale = 1.0f;
        private float hoverScale = 1.25f;
        private float animationSpeed = 0.1f;
        private boolean animation = true;
        /**
         * Whatever texture is used, the three state columns are read at u = 0, 23 and 46 inside a
         * 69x22 region.
         */
        private ResourceLocation tabTexture = new ResourceLocation("minecraft", "textures/gui/widgets.png");
        private boolean showTooltip = true;
        /**
         * Both null by default, which means the inherited click sound plays on every click.
         */
        private SoundEvent clickSound = null;
        private SoundPlayStrategy soundPlayStrategy = null;

        public Builder(Screen parentScreen, int x, int y, int width, int height,
                       Component title, OnPress onPress, Supplier<Boolean> selectedSupplier) {
            this.parentScreen = parentScreen;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.title = title;
            this.onPress = onPress;
            this.selectedSupplier = selectedSupplier;
        }

        public Builder iconSupplier(Supplier<ItemStack> iconSupplier) { this.iconSupplier = iconSupplier; return this; }
        public Builder pictureSupplier(Supplier<ResourceLocation> pictureSupplier) { this.pictureSupplier = pictureSupplier; return this; }
        public Builder baseScale(float baseScale) { this.baseScale = baseScale; return this; }
        public Builder hoverScale(float hoverScale) { this.hoverScale = hoverScale; return this; }
        public Builder animationSpeed(float animationSpeed) { this.animationSpeed = animationSpeed; return this; }
        public Builder animation(boolean animation) { this.animation = animation; return this; }
        public Builder tabTexture(ResourceLocation texture) { this.tabTexture = texture; return this; }
        public Builder showTooltip(boolean showTooltip) { this.showTooltip = showTooltip; return this; }
        public Builder clickSound(SoundEvent clickSound) { this.clickSound = clickSound; return this; }
        public Builder soundPlayStrategy(SoundPlayStrategy strategy) { this.soundPlayStrategy = strategy; return this; }

        /**
         * Each call makes a new widget from the current settings, so one builder can produce
         * several tabs; a tab whose title already has a cached scale resumes it.
         */
        public TabWidget build() {
            return new TabWidget(
                    parentScreen, x, y, width, height, title, selectedSupplier, onPress,
                    iconSupplier, pictureSupplier,
                    baseScale, hoverScale,
                    animationSpeed, animation,
                    tabTexture, clickSound, showTooltip,
                    soundPlayStrategy
            );
        }
    }

    //Массовое создание вкладок по картинкам
    public static List<TabWidget> createTabsFromPictureData(
            Screen parentScreen,
            int bgLeft,
            int bgTop,
            int bgWidth,
            List<TabPictureData> dataList,
            ResourceLocation tabTexture,
            boolean animation,
            boolean showTooltip,
            Function<TabPictureData, SoundPlayStrategy> soundStrategyMapper
    ) {
        List<TabWidget> widgets = new ArrayList<>();
        // Tabs hang off the right edge of the background, 24 pixels apart (22 high plus a 2-pixel
        // gap). For example, bgLeft 100, bgWidth 176 and bgTop 50 give x 276 and y 55, 79, 103.
        int startY = bgTop + 5;
        int xPos = bgLeft + bgWidth;
        for (int i = 0; i < dataList.size(); ++i) {
            TabPictureData d = dataList.get(i);
            int yPos = startY + i * 24;
            // The mapper is called once per entry, in list order; returning null gives that tab a
            // sound on every click.
            SoundPlayStrategy strategy = soundStrategyMapper.apply(d);
            TabWidget widget = new Builder(
                    parentScreen, xPos, yPos, 23, 22,
                    Component.m_237113_(d.label()),
                    d.onPress(), d.selected()
            )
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

    //Массовое создание вкладок по предметам
    public static List<TabWidget> createTabsFromItemData(
            Screen parentScreen,
            int bgLeft,
            int bgTop,
            int bgWidth,
            List<TabItemData> dataList,
            ResourceLocation tabTexture,
            boolean animation,
            boolean showTooltip,
            Function<TabItemData, SoundPlayStrategy> soundStrategyMapper
    ) {
        // Same layout as the picture factory, but no picture supplier is set, so these tabs always
        // use item mode; an empty list gives an empty result.
        List<TabWidget> widgets = new ArrayList<>();
        int startY = bgTop + 5;
        int xPos = bgLeft + bgWidth;
        for (int i = 0; i < dataList.size(); ++i) {
            TabItemData d = dataList.get(i);
            int yPos = startY + i * 24;
            SoundPlayStrategy strategy = soundStrategyMapper.apply(d);
            TabWidget widget = new Builder(
                    parentScreen, xPos, yPos, 23, 22,
                    Component.m_237113_(d.label()),
                    d.onPress(), d.selected()
            )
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
