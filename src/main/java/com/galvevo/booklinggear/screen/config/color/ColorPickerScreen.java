/*
 * An HSV color picker screen that edits one color and hands the chosen hex string to a callback
 * before returning to the parent screen. The hue, saturation and brightness floats are the shared
 * state: the square, the hue bar, three sliders, the hex box, the recent swatches and the saved
 * palette all write into them, then push the new value to the other controls silently so no
 * control's callback fires back. currentHex() formats those floats into an "RRGGBB" string and
 * caches the result, which the preview cards and swatch highlights reuse each frame. Layout is
 * recomputed on every init from the screen size, and the square and hue-bar textures are released
 * in removed().
 */
package com.galvevo.booklinggear.screen.config.color;

import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.text.TextUtil;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * HSV color picker for config fields.
 * <p>
 * Square + hue bar are rendered directly via dynamic textures.
 */
@OnlyIn(Dist.CLIENT)
public class ColorPickerScreen extends Screen {

    // ── Constants ────────────────────────────────────────────────────────────

    /** Internal pixel grid size used for the square + hue bar dynamic textures. */
    private static final int SQUARE              = 100;
    /** Logical hue bar width — narrow strip next to the tall square. */
    private static final int BAR_W               = 20;
    /** Gap between square and hue bar. */
    private static final int BAR_GAP             = 6;

    /** Maximum frame width. */
    private static final int MAX_FRAME_W         = 440;
    /** Border padding used between the screen frame and inner panels. */
    private static final int PADDING             = 6;
    /**
     * Horizontal gap between the two columns' Save and Cancel buttons, also subtracted when sizing
     * those buttons.
     */
    private static final int GAP                 = 10;
    /** Overall modal height before scaling down on smaller screens. */
    private static final int MAX_FRAME_H         = 224;

    /* Frame / animation */
    private static final int CONTENT_TOP         = 32;
    /**
     * Together with CONTENT_TOP, reserved above and below; what remains of the screen height is
     * the room the frame is centered in.
     */
    private static final int FOOTER_HEIGHT       = 32;
    /**
     * Milliseconds over which the press burst grows from BASE_REACH to MAX_REACH.
     */
    private static final int EXPAND_MS           = 150;
    /**
     * Milliseconds over which the burst shrinks and fades after the mouse is released.
     */
    private static final int FADE_MS             = 300;
    private static final int BASE_REACH          = 1;
    private static final int MAX_REACH           = 2;
    /**
     * Divisor that maps a texel index 0..99 onto 0..1, so the last row or column reaches exactly 1
     * (99 / 99). The max keeps it from being zero.
     */
    private static final float GRID_DENOM_F      = Math.max(1f, SQUARE - 1);

    /**
     * One 8-bit channel step; hex edits whose saturation or brightness is at or below this keep
     * the current hue instead of adopting the parsed one.
     */
    private static final float STICKY_EPS        = 1f / 255f;
    private static final int OUTLINE_COLOR       = 0xFF8793A3;

    /** Minimum inset between the panel and the viewport edges on every side. */
    private static final int SAFE_MARGIN         = 8;

    // ── Recently-used color grid ─────────────────────────────────────────────
    // Shows the most recently committed colors below the square. The color
    // that matches the live preview is highlighted with an outline.
    private static final int RECENT_COUNT        = 10;
    /**
     * Side length of a recent swatch; the saved-slot grid uses this size and gap for its own cells
     * too.
     */
    private static final int RECENT_SWATCH_SIZE  = 12;
    private static final int RECENT_SWATCH_GAP   = 4;
    /** Most-recent first. Capped to RECENT_COUNT entries. */
    private static final LinkedList<String> RECENT_COLORS = new LinkedList<>();

    /**
     * Number of saved-slot cells drawn and hit-tested; the add button turns inactive once the
     * palette list reaches this size.
     */
    private static final int SAVED_SLOT_COUNT    = 8;
    /**
     * Spacing used between the add and remove buttons and in the compact two-row palette height.
     */
    private static final int SAVED_SLOT_GAP      = 4;
    private static final int SAVED_SLOT_SIZE     = 12;
    private static final int PALETTE_BUTTON_SIZE = 14;
    /**
     * Fill for cells with no color, in both the saved and the recent grids.
     */
    private static final int SAVED_EMPTY_FILL    = 0xFF12161D;

    /**
     * Top-left of the recent swatch grid, written by computeLayout.
     */
    private int recentStartX;
    private int recentY;

    /**
     * Anchors of the saved grid and its add/remove buttons, all written by computeLayout before
     * init builds the buttons.
     */
    private int savedBarX, savedBarY;
    private int savedPlusX, savedPlusY;
    private int savedMinusX, savedMinusY;
    /**
     * Index of the saved slot the remove button and Delete/Backspace act on; -1 means none, and
     * removals shift it so it keeps pointing at the same color.
     */
    private int selectedSavedIndex = -1;

    // ── State ────────────────────────────────────────────────────────────────

    private final Screen parent;
    /**
     * Receives the final hex string when Save is pressed; Cancel and close skip it.
     */
    private final Consumer<String> onSave;
    /**
     * Null or empty input is replaced by "FFFFFF" in the constructor.
     */
    private final String initialHex;

    /**
     * Snapshot of the color on first init, shown on the "current" card and left untouched by later
     * edits.
     */
    private int originalArgb;
    private String originalColorHex;
    private String originalHexLabel;

    // ── Animation timestamps ─────────────────────────────────────────────────

    private long pressStartMs    = 0;
    /**
     * Time the square drag ended; 0 means no fade is running.
     */
    private long releaseStartMs  = 0;

    // ── HSV / drag state ─────────────────────────────────────────────────────

    private boolean draggingSquare     = false;
    /**
     * Set while a press that began on the hue bar is held, so drags and frame polling keep moving
     * the hue.
     */
    private boolean draggingHue        = false;
    /**
     * Hue, saturation and brightness, each kept in 0..1 by the code that writes them; every other
     * control derives from these.
     */
    private float hue, saturation, brightness;

    // ── Dynamic textures cached for fast redraw ──────────────────────────────

    private DynamicTexture squareTexture;
    /**
     * Both textures are created lazily on first draw and closed in removed().
     */
    private DynamicTexture hueTexture;
    /**
     * Float bits of the hue the square texture was last filled for; Integer.MIN_VALUE forces a
     * refill.
     */
    private int squareHueBits = Integer.MIN_VALUE;

    // ── Live color cache (avoid reallocating preview/hex text every frame) ───

    private int cachedHueBits        = Integer.MIN_VALUE;
    /**
     * Float bits of the HSV values last formatted by currentHex(); a mismatch on any of the three
     * triggers recomputation.
     */
    private int cachedSaturationBits = Integer.MIN_VALUE;
    private int cachedBrightnessBits = Integer.MIN_VALUE;
    private int cachedCurrentArgb;
    private String cachedCurrentHex;
    private String cachedCurrentHexLabel;

    /**
     * Lookup table for writing each 4-bit nibble as an uppercase hex digit.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // ── Widgets ──────────────────────────────────────────────────────────────

    private EditBox hexBox;
    /**
     * Each slider reports changes to the matching onX callback and commits to recents on release.
     */
    private ColorSlider hueSlider, saturationSlider, brightnessSlider;

    /**
     * Top-left of the saturation/brightness square and the hue bar; both share fieldHeight.
     */
    private int squareX, squareY;
    private int barX, barY;

    /**
     * Left edge of the right column that holds cards, hex box and sliders.
     */
    private int panelX;
    private int frameX, frameY;
    private int frameW, frameH;

    // Preview cards (Current / New)
    private int currentCardX, newCardX;
    /**
     * Geometry of the hex input card, used both to place the EditBox and to draw its backdrop.
     */
    private int hexCardX;
    private int cardWidth;
    private int hexCardWidth;
    private int hexCardY, hexCardHeight;
    private int sliderStartY;
    /**
     * Vertical spacing between the three stacked 20-pixel sliders.
     */
    private int sliderGap;

    /**
     * Created once and kept across re-inits so a resize does not recreate it.
     */
    private AnimatedScreenTitle animatedTitle;

    // ── Layout scaling ───────────────────────────────────────────────────────

    private int cardY, cardHeight;
    /**
     * Swatch positions for the "new" and "current" preview cards.
     */
    private int previewX, previewY;
    private int originalPreviewX, originalPreviewY;
    private int previewWidth, previewHeight;
    private int fieldWidth, fieldHeight;
    /**
     * Swatches per row in the recent and saved grids; halved in compact mode so they fit a narrow
     * column.
     */
    private int recentColumns;
    private int savedColumns;
    private int paletteLabelY;

    private int footerY;
    /**
     * True when columns are narrower than 176 or the frame is shorter than 198, switching to
     * smaller cards, gaps and wrapped palettes.
     */
    private boolean compactCards;
    private int ctrlW;
    private int hexW;
    /**
     * Raised while code writes into the hex box so onHexChanged ignores that write.
     */
    private boolean suppressHexResponder = false;
    /**
     * Ensures the initial color is parsed and snapshotted only once, not again when init reruns
     * after a resize.
     */
    private boolean firstInit = true;

    private Button savedPlusButton;
    private Button savedMinusButton;

    /* ══════════════════════════════════════════════════════════════════════
       CONSTRUCTOR
       ══════════════════════════════════════════════════════════════════════ */

    public ColorPickerScreen(ConfigScreen parent, String title, String fullPath, String currentHex) {
        // Convenience form for config fields: saving forwards the hex and the field's full path to
        // the config screen.
        this(parent, title, currentHex, hex -> parent.onColorEdits(fullPath, hex));
    }

    public ColorPickerScreen(Screen parent, String title, String currentHex, Consumer<String> onSave) {
        // The title is a translatable component that takes the field title as its argument.
        super(Component.translatable("booklinggear.color.pick", title));
        this.parent = parent;
        this.onSave = onSave;
        // Substitutes white so parseHex always has a string to parse.
        this.initialHex = currentHex == null || currentHex.isEmpty() ? "FFFFFF" : currentHex;
    }

    /**
     * Centers content on one axis, keeping margin pixels clear when there is room, then zero, then
     * pinning to 0. Example: screen 300, content 200, margin 8 gives 50; content 290 no longer
     * fits the margins and gives clamp(5, 0, 10) = 5; content 320 gives 0.
     */
    private static int clampedCenter(int screen, int content, int margin) {
        int centered = (screen - content) / 2;
        if (content + margin * 2 <= screen) {
            return Mth.clamp(centered, margin, screen - content - margin);
        }
        if (content <= screen) {
            return Mth.clamp(centered, 0, screen - content);
        }
        return 0;
    }

    // ── Init ─────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // init runs again whenever the screen is resized, so the first-time work is guarded.
        super.init();
        if (firstInit) {
            // Seeds the HSV state, the original snapshot and the recents list once; currentHex()
            // also fills the cached ARGB and label read on the next two lines.
            parseHex(initialHex);
            originalColorHex = currentHex();
            originalArgb = cachedCurrentArgb;
            originalHexLabel = cachedCurrentHexLabel;
            rememberColor(originalColorHex);
            firstInit = false;
        }

        // Layout comes first because every widget bound below is read from the fields it sets.
        computeLayout();
        // Drops widgets from any earlier init so a resize does not duplicate them.
        clearWidgets();

        // Both palette buttons sit at positions computeLayout placed at the right end of the saved
        // row; their active state is refreshed each frame in render.
        savedPlusButton = MenuButtons.paletteAdd(b -> onSavedPlus())
                .createNarration(defaultNarration -> colorText("saved.add").copy())
                .tooltip(Tooltip.create(colorText("saved.add")))
                .bounds(savedPlusX, savedPlusY, PALETTE_BUTTON_SIZE, PALETTE_BUTTON_SIZE).build();
        savedMinusButton = MenuButtons.paletteRemove(b -> onSavedMinus())
                .createNarration(defaultNarration -> colorText("saved.remove").copy())
                .tooltip(Tooltip.create(colorText("saved.remove")))
                .bounds(savedMinusX, savedMinusY, PALETTE_BUTTON_SIZE, PALETTE_BUTTON_SIZE).build();
        addRenderableWidget(savedPlusButton);
        addRenderableWidget(savedMinusButton);

        // Leaves room for the "Hex" label, an 8-pixel gap, the "#" glyph and a 4-pixel gap,
        // matching the width subtracted for hexW in computeLayout.
        int hexX = hexCardX + PADDING + font.width(colorText("hex")) + 8 + font.width("#") + 4;

        // Vertically centers the 20-pixel box inside the hex card.
        hexBox = new EditBox(font, hexX, hexCardY + (hexCardHeight - 20) / 2,
                hexW, 20, colorText("hex"));
        hexBox.setTextColor(0xE0E6EB);
        // Six characters, one "RRGGBB" value without the leading "#".
        hexBox.setMaxLength(6);
        // The responder is attached only after this, so filling in the initial text cannot run
        // onHexChanged.
        hexBox.setValue(currentHex());
        hexBox.setResponder(this::onHexChanged);
        addRenderableWidget(hexBox);

        // Sliders stack downward, each 20 pixels tall and separated by sliderGap.
        int sliderY = sliderStartY;
        hueSlider = new ColorSlider(panelX, sliderY, ctrlW, 20, "booklinggear.color.hue", hue, this::onHue,this::commitCurrentColor);
        saturationSlider = new ColorSlider(panelX, sliderY + 20 + sliderGap, ctrlW, 20, "booklinggear.color.saturation", saturation, this::onSaturation,this::commitCurrentColor);
        brightnessSlider = new ColorSlider(panelX, sliderY + 20 * 2 + sliderGap * 2, ctrlW, 20, "booklinggear.color.brightness", brightness, this::onBrightness,this::commitCurrentColor);
        addRenderableWidget(hueSlider);
        addRenderableWidget(saturationSlider);
        addRenderableWidget(brightnessSlider);

        // Save / Cancel
        int buttonWidth = Math.min(100, (frameW - PADDING * 2 - GAP) / 2);
        // Centers the pair of buttons in the frame. Example: frameW 440 gives width min(100, (440
        // - 12 - 10) / 2) = 100 and a left edge at frameX + (440 - 210) / 2 = frameX + 115.
        int buttonX = frameX + (frameW - buttonWidth * 2 - GAP) / 2;
        addRenderableWidget(MenuButtons.save(b -> save())
                .bounds(buttonX, footerY, buttonWidth, 20).build());
        // Cancel goes through onClose, which returns to the parent without calling onSave.
        addRenderableWidget(MenuButtons.cancel(b -> onClose())
                .bounds(buttonX + buttonWidth + GAP, footerY, buttonWidth, 20).build());

        if (animatedTitle == null) {
            animatedTitle = new AnimatedScreenTitle(title.getString());
        }
        // Re-registered on each init with a supplier, so the title reads the current width when it
        // needs it.
        animatedTitle.avoidRightEdge(() -> width);
    }

    /**
     * Builds translatable text under the picker's "booklinggear.color." key prefix.
     */
    private static Component colorText(String key) {
        return Component.translatable("booklinggear.color." + key);
    }

    /**
     * Derives all geometry from the screen size. Example at 480×300: frameW 440, frameH min(224,
     * 236) = 224, frameY 38; columnWidth (428 - 16) / 2 = 206, not compact, roomySteps (224 - 206)
     * / 6 = 3.
     */
    private void computeLayout() {
        frameW = Math.min(MAX_FRAME_W, width - SAFE_MARGIN * 2);
        int contentHeight = height - CONTENT_TOP - FOOTER_HEIGHT;
        frameH = Math.min(MAX_FRAME_H, contentHeight);
        frameX = clampedCenter(width, frameW, SAFE_MARGIN);
        frameY = CONTENT_TOP + (contentHeight - frameH) / 2;

        int innerWidth = frameW - PADDING * 2;
        int columnGap = frameW >= 400 ? 16 : 12;
        int columnWidth = (innerWidth - columnGap) / 2;
        compactCards = columnWidth < 176 || frameH < 198;
        // Up to three extra pixels of padding and gaps on tall frames, one per 6 pixels of height
        // above 206.
        int roomySteps = compactCards ? 0 : Mth.clamp((frameH - 206) / 6, 0, 3);

        squareX = frameX + PADDING;
        // The left column is split into the square and the hue bar; in the 480-wide example the
        // square is 206 - 6 - 20 = 180 wide.
        fieldWidth = columnWidth - BAR_GAP - BAR_W;
        barX = squareX + fieldWidth + BAR_GAP;
        panelX = squareX + columnWidth + columnGap;
        // The right column runs from panelX to the inner right edge of the frame.
        ctrlW = frameX + frameW - PADDING - panelX;

        int cardGap = compactCards ? 4 : 8 + roomySteps;
        int cardPadding = compactCards ? 4 : PADDING + roomySteps;
        cardY = frameY + cardPadding;
        cardHeight = compactCards ? 26 : 30;
        cardWidth = (ctrlW - cardGap) / 2;
        currentCardX = panelX;
        newCardX = currentCardX + cardWidth + cardGap;
        previewWidth = previewHeight = compactCards ? 14 : 20;
        previewX = newCardX + cardPadding;
        originalPreviewX = currentCardX + cardPadding;
        // Both swatches share one vertical center inside their cards.
        previewY = originalPreviewY = cardY + (cardHeight - previewHeight) / 2;

        hexCardX = panelX;
        hexCardWidth = ctrlW;
        hexCardY = cardY + cardHeight + cardGap;
        hexCardHeight = compactCards ? 24 : 28;
        // Must subtract the same label, "#" and gap widths that init adds to place the hex box, or
        // the box would overrun its card.
        hexW = hexCardWidth - PADDING * 2 - font.width(colorText("hex")) - 8
                - font.width("#") - 4;
        sliderStartY = hexCardY + hexCardHeight + (compactCards ? 4 : 10 + roomySteps);
        sliderGap = compactCards ? 5 : 12 + roomySteps;
        squareY = cardY;
        // The square and hue bar span from the card top to the bottom of the third slider, so both
        // columns end level. In the 480×300 example: cardY 47, hexCardY 88, sliderStartY 129, gap
        // 15, bottom 219, so fieldHeight is 172.
        fieldHeight = (sliderStartY + 20 * 3 + sliderGap * 2) - squareY;
        barY = squareY;
        recentColumns = compactCards ? 5 : 10;
        savedColumns = compactCards ? 4 : 8;
        // Palette labels sit just below the square; the swatch rows start 12 pixels under them.
        paletteLabelY = squareY + fieldHeight + (compactCards ? 2 : 8);
        recentStartX = squareX;
        recentY = paletteLabelY + 12;
        savedBarX = panelX;
        // The saved grid shares the recents row but sits in the right column.
        savedBarY = recentY;
        // In compact mode the eight saved slots wrap into two rows of four, and the add/remove
        // buttons are centered on that doubled height.
        int paletteHeight = compactCards ? (SAVED_SLOT_SIZE * 2 + SAVED_SLOT_GAP)
                : SAVED_SLOT_SIZE;
        // Places the two 14-pixel buttons flush with the right edge of the right column.
        savedPlusX = panelX + ctrlW - PALETTE_BUTTON_SIZE * 2 - SAVED_SLOT_GAP;
        savedPlusY = savedBarY + (paletteHeight - PALETTE_BUTTON_SIZE) / 2;
        savedMinusX = savedPlusX + PALETTE_BUTTON_SIZE + SAVED_SLOT_GAP;
        savedMinusY = savedPlusY;

        footerY = MenuLayout.buttonY(height);
    }

    // ── Panel backdrop ───────────────────────────────────────────────────────

    private void drawPanel(GuiGraphics gg) {
        // Preview cards.
        drawPreviewCard(gg, currentCardX, colorText("current"),
                originalPreviewX, originalPreviewY, originalArgb, originalHexLabel);
        // Reads the cached live color; render calls currentHex() before drawPanel, so the cache is
        // current for this frame.
        drawPreviewCard(gg, newCardX, colorText("new"),
                previewX, previewY, cachedCurrentArgb, cachedCurrentHexLabel);

        // Hex input card.
        gg.fill(hexCardX, hexCardY, hexCardX + hexCardWidth, hexCardY + hexCardHeight, 0xFF1C222C);
        // Outline drawn inside the card's edges, over its fill.
        drawRectOutline(gg, hexCardX, hexCardY, hexCardX + hexCardWidth, hexCardY + hexCardHeight, 0xFF4D5562);
        gg.drawString(font, colorText("hex"), hexCardX + PADDING,
                hexCardY + (hexCardHeight - font.lineHeight) / 2, 0xE0E6EB, false);
        // The "#" is drawn just left of the edit box rather than inside it, since the box holds
        // only the six digits.
        gg.drawString(font, "#", hexBox.getX() - font.width("#") - 4,
                hexBox.getY() + (hexBox.getHeight() - 8) / 2, 0xE0E6EB, false);

        // Palette labels.
        gg.drawString(font, colorText("recent"), recentStartX, paletteLabelY, 0x9BAAB6, false);
        // Both labels share paletteLabelY, one per column.
        gg.drawString(font, colorText("saved"), savedBarX, paletteLabelY, 0x9BAAB6, false);
    }

    /**
     * Lays out a card as swatch on the left and two text lines on the right, mirroring the
     * swatch's left inset as the text's right inset. Example: x 100, swatchX 109, preview 20 gives
     * textX 138 and textWidth 100 + cardWidth - 9 - 138.
     */
    private void drawPreviewCard(GuiGraphics gg, int x, Component label, int swatchX, int swatchY, int argb, String hex) {
        gg.fill(x, cardY, x + cardWidth, cardY + cardHeight, 0xFF1C222C);
        drawRectOutline(gg, x, cardY, x + cardWidth, cardY + cardHeight, 0xFF4D5562);
        int textX = swatchX + previewWidth + (swatchX - x);
        int textWidth = x + cardWidth - (swatchX - x) - textX;
        // Centers the two text lines and the 4-pixel gap between them vertically in the card.
        int textY = cardY + (cardHeight - (font.lineHeight * 2 + 4)) / 2;
        gg.drawString(font, TextUtil.abbreviate(font, label.getString(), textWidth), textX, textY, 0xE0E6EB, false);
        gg.fill(swatchX, swatchY, swatchX + previewWidth, swatchY + previewHeight, argb);
        drawRectOutline(gg, swatchX - 1, swatchY - 1, swatchX + previewWidth + 1, swatchY + previewHeight + 1, OUTLINE_COLOR);
        gg.drawString(font, TextUtil.abbreviate(font, hex, textWidth), textX, textY + font.lineHeight + 4, 0x9BAAB6, false);
    }

    /**
     * No-op — the background is drawn in {@link #render} instead of the vanilla
     * overlay from {@link net.minecraft.client.gui.screens.Screen#renderBackground}.
     */
    @Override
    public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {}

    /**
     * Drawing order matters: backgrounds and panels first, then textures, then outlines and
     * cursors over the textures, and widgets last via super.render.
     */
    @Override
    public void render(@NotNull GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // Polls the mouse every frame so drags update even on frames with no drag event.
        updateLiveColorDrag();
        int hoveredSlot = getSavedSlotIndexAt(mouseX, mouseY);
        List<String> slots = SavedColorPalette.slots();
        String currentHex = currentHex();
        // Adding is only possible while the palette has a free slot and does not already hold the
        // current color.
        if (savedPlusButton != null) {
            savedPlusButton.active = slots.size() < SAVED_SLOT_COUNT
                    && !slots.contains(currentHex);
        }
        // Removing requires a selected, non-empty slot.
        if (savedMinusButton != null) {
            savedMinusButton.active = getRemovableIndex(slots) >= 0;
        }
        Background.dirt(this, gg);
        Background.body(gg, width, height);
        drawPanel(gg);
        animatedTitle.render(gg, font, width);
        // The saved palette is drawn here and is not a widget; clicks reach it through
        // mouseClicked.
        drawSavedPalette(gg, slots, hoveredSlot);
        drawHueBar(gg);
        drawSquare(gg);
        drawRecentColors(gg, mouseX, mouseY);
        // Outlines drawn after the textures so they sit on top of them.
        drawColorOutlines(gg);
        // Live cursors — drawn after the textures so they're on top of them.
        drawHueCursor(gg);
        // super.render draws the widgets after everything above, so they sit on top.
        drawSquareCursor(gg);
        super.render(gg, mouseX, mouseY, partialTick);
    }

    // ── Mouse ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // A left click anywhere outside the hex box unfocuses it, which lets Delete and Backspace
        // act on the palette again.
        if (btn == InputConstants.MOUSE_BUTTON_LEFT && hexBox != null && !hexBox.isMouseOver(mx, my)) {
            hexBox.setFocused(false);
            setFocused(null);
        }
        // Widgets get the click first; only unclaimed clicks reach the palettes, square and bar.
        if (super.mouseClicked(mx, my, btn)) {
            return true;
        }

        if (btn == InputConstants.MOUSE_BUTTON_LEFT) {
            // Checks run in order: saved slot, recent swatch, square, then hue bar; the first
            // match consumes the click.
            if (handleSavedSlotClick(mx, my)) {
                return true;
            }
            if (handleRecentClick(mx, my)) {
                return true;
            }
            // Starting a square drag also restarts the burst animation and cancels any running
            // fade.
            if (in(mx, my, squareX, squareY, fieldWidth, fieldHeight)) {
                draggingSquare = true;
                pressStartMs = Util.getMillis();
                releaseStartMs = 0;
                setSaturationBrightnessFromMouse(mx, my);
                return true;
            }
            if (in(mx, my, barX, barY, BAR_W, fieldHeight)) {
                draggingHue = true;
                setHueFromMouse(my);
                return true;
            }
        }
        return false;
    }

    /**
     * Ctrl+S saves the current color to the palette. Delete or Backspace removes the selected
     * slot, but only when the hex box is not focused and something is removable; other keys go to
     * the default handling.
     */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (hasControlDown() && key == InputConstants.KEY_S) {
            onSavedPlus();
            return true;
        }
        boolean hexFocused = hexBox != null && hexBox.isFocused();
        if (!hexFocused && (key == InputConstants.KEY_DELETE || key == InputConstants.KEY_BACKSPACE)
                && getRemovableIndex(SavedColorPalette.slots()) >= 0) {
            onSavedMinus();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * A color already in the palette is selected instead of stored twice.
     */
    private void onSavedPlus() {
        String currentHex = currentHex();
        List<String> slots = SavedColorPalette.slots();
        int existing = slots.indexOf(currentHex);
        if (existing >= 0) {
            selectedSavedIndex = existing;
            return;
        }

        // Only a non-negative index returned by the palette moves the selection.
        int idx = SavedColorPalette.save(currentHex);
        if (idx >= 0) {
            selectedSavedIndex = idx;
        }
    }

    /**
     * The removed color becomes the current color and is pushed to recents, so it stays reachable
     * from the recent row.
     */
    private void onSavedMinus() {
        List<String> slots = SavedColorPalette.slots();
        int idx = getRemovableIndex(slots);
        if (idx < 0) {
            return;
        }
        String removed = SavedColorPalette.removeAt(idx);
        // Only a non-empty removed value triggers the selection shift and color change.
        if (!removed.isEmpty()) {
            onSlotRemovedAndCompacted(idx);
            applyHexColor(removed);
            commitCurrentColor();
        }
    }

    /**
     * Keeps the selection on the same color after later slots shift down. Example: with slot 5
     * selected, removing slot 2 moves it to 4; removing slot 5 clears it.
     */
    private void onSlotRemovedAndCompacted(int removedIndex) {
        if (selectedSavedIndex == removedIndex) {
            selectedSavedIndex = -1;
        } else if (selectedSavedIndex > removedIndex) {
            selectedSavedIndex--;
        }
    }

    /**
     * Returns the selection only when it lies within both the slot count and the list and names a
     * non-empty color; otherwise -1.
     */
    private int getRemovableIndex(List<String> slots) {
        if (selectedSavedIndex >= 0 && selectedSavedIndex < SAVED_SLOT_COUNT
                && selectedSavedIndex < slots.size() && !slots.get(selectedSavedIndex).isEmpty()) {
            return selectedSavedIndex;
        }
        return -1;
    }

    /**
     * Saved cells use the recent swatch size and gap. Example: index 5 with 4 columns lands in
     * column 1 of row 1.
     */
    private int savedSlotX(int index) {
        return savedBarX + (index % savedColumns) * (RECENT_SWATCH_SIZE + RECENT_SWATCH_GAP);
    }

    private int savedSlotY(int index) {
        return savedBarY + (index / savedColumns) * (RECENT_SWATCH_SIZE + RECENT_SWATCH_GAP);
    }

    /**
     * Hit-tests the unenlarged 12-pixel cells; the 2-pixel hover growth is not clickable.
     */
    private int getSavedSlotIndexAt(double mx, double my) {
        for (int index = 0; index < SAVED_SLOT_COUNT; index++) {
            int x = savedSlotX(index);
            int y = savedSlotY(index);
            if (mx >= x && mx < x + RECENT_SWATCH_SIZE && my >= y && my < y + RECENT_SWATCH_SIZE) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Draws every slot, filled or empty; the hovered one grows by 2 pixels on each side.
     */
    private void drawSavedPalette(GuiGraphics gg, List<String> slots, int hoveredSlot) {
        String currentHex = currentHex();
        int size = slots.size();
        for (int i = 0; i < SAVED_SLOT_COUNT; i++) {
            int baseX0 = savedSlotX(i);
            int baseY0 = savedSlotY(i);
            int baseX1 = baseX0 + RECENT_SWATCH_SIZE;
            int baseY1 = baseY0 + RECENT_SWATCH_SIZE;
            int extra = (i == hoveredSlot) ? 2 : 0;
            int x0 = baseX0 - extra;
            int y0 = baseY0 - extra;
            int x1 = baseX1 + extra;
            int y1 = baseY1 + extra;
            // Slots past the end of the list or holding an empty string draw as empty.
            boolean hasColor = i < size && !slots.get(i).isEmpty();
            String hex = hasColor ? slots.get(i) : null;
            int fill = hasColor
                    ? ColorUtil.hexToARGB(hex)
                    : SAVED_EMPTY_FILL;

            gg.fill(x0, y0, x1, y1, fill);

            // Compared case-insensitively because currentHex() is uppercase while stored values
            // may not be.
            boolean isCurrent = hasColor && hex.equalsIgnoreCase(currentHex);
            boolean isSelected = i == selectedSavedIndex;

            // Border priority: green for the current or selected color, lighter gray for hover,
            // dark gray otherwise.
            int border = (isCurrent || isSelected)
                    ? 0xFF9CEBD0
                    : (i == hoveredSlot ? 0xFF9AA5B4 : 0xFF4D5562);

            // A 1-pixel border drawn just outside the (possibly enlarged) cell.
            gg.fill(x0 - 1, y0 - 1, x1 + 1, y0, border);
            gg.fill(x0 - 1, y1, x1 + 1, y1 + 1, border);
            gg.fill(x0 - 1, y0, x0, y1, border);
            gg.fill(x1, y0, x1 + 1, y1, border);
        }
    }

    /**
     * Drags that began on the square or hue bar keep updating them even when the cursor leaves
     * those areas, because the values are clamped.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (btn == InputConstants.MOUSE_BUTTON_LEFT) {
            if (draggingSquare) { setSaturationBrightnessFromMouse(mx, my); return true; }
            if (draggingHue)    { setHueFromMouse(my); return true; }
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    /**
     * Releasing a square drag starts the fade; releasing either drag commits the color to recents.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (btn == InputConstants.MOUSE_BUTTON_LEFT) {
            if (draggingSquare) {
                draggingSquare = false;
                releaseStartMs = Util.getMillis();
                commitCurrentColor();
                return true;
            }
            if (draggingHue)   {
                draggingHue = false;
                commitCurrentColor();
                return true;
            }
        }
        return super.mouseReleased(mx, my, btn);
    }

    /**
     * A click on an empty slot is consumed but changes nothing; a filled slot becomes selected and
     * current and is committed to recents.
     */
    private boolean handleSavedSlotClick(double mx, double my) {
        int idx = getSavedSlotIndexAt(mx, my);
        if (idx < 0) {
            return false;
        }
        List<String> slots = SavedColorPalette.slots();
        // Cells beyond the list's size read as empty.
        String hex = idx < slots.size() ? slots.get(idx) : "";
        if (hex == null || hex.isEmpty()) {
            return true;
        }
        selectedSavedIndex = idx;
        applyHexColor(hex);
        commitCurrentColor();
        return true;
    }

    /**
     * Clicking a recent swatch applies it and moves it to the front of the list.
     */
    private boolean handleRecentClick(double mx, double my) {
        int idx = getRecentIndexAt(mx, my);
        if (idx >= 0 && idx < RECENT_COLORS.size()) {
            String hex = RECENT_COLORS.get(idx);
            applyHexColor(hex);
            commitCurrentColor();
            return true;
        }

        return false;
    }

    /**
     * Recents wrap after recentColumns cells: ten per row normally, five in compact mode.
     */
    private int recentSlotX(int index) {
        return recentStartX + (index % recentColumns) * (RECENT_SWATCH_SIZE + RECENT_SWATCH_GAP);
    }

    private int recentSlotY(int index) {
        return recentY + (index / recentColumns) * (RECENT_SWATCH_SIZE + RECENT_SWATCH_GAP);
    }

    /**
     * Returns the first cell containing the point, or -1 when the point misses every cell.
     */
    private int getRecentIndexAt(double mx, double my) {
        for (int i = 0; i < RECENT_COUNT; i++) {
            int x0 = recentSlotX(i);
            int y0 = recentSlotY(i);
            int x1 = x0 + RECENT_SWATCH_SIZE;
            int y1 = y0 + RECENT_SWATCH_SIZE;
            if (mx >= x0 && mx < x1 && my >= y0 && my < y1) return i;
        }
        return -1;
    }

    // ── Recents + color commit ───────────────────────────────────────────────

    /** Push {@code hex} (uppercase "RRGGBB") to the front of the recents list. */
    private static void rememberColor(String hex) {
        // Null input is ignored.
        if (hex == null)
            return;

        // Normalizes spacing and case so the same color cannot be listed twice under different
        // spellings.
        String normalized = hex.trim().toUpperCase(Locale.ROOT);

        // Values that fail the hex check are not remembered.
        if (!ColorUtil.isHexColor(normalized))
            return;

        // Removing before adding moves an existing entry to the front. Example: [A, B, C]
        // remembering C becomes [C, A, B].
        RECENT_COLORS.remove(normalized);
        RECENT_COLORS.addFirst(normalized);

        // Trims the oldest entry so at most ten remain; the list is static, so every picker
        // instance shares it.
        if (RECENT_COLORS.size() > RECENT_COUNT)
            RECENT_COLORS.removeLast();
    }

    /**
     * Records the current color as recently used; called on releases, swatch clicks and valid hex
     * edits, not on every drag step.
     */
    private void commitCurrentColor() {
        rememberColor(currentHex());
    }

    /**
     * Replaces the whole HSV state from a hex string, then syncs the sliders and hex box without
     * firing their callbacks.
     */
    private void applyHexColor(String hex) {
        parseHex(hex);
        if (hueSlider != null)        hueSlider.setSilently(hue);
        if (saturationSlider != null) saturationSlider.setSilently(saturation);
        if (brightnessSlider != null) brightnessSlider.setSilently(brightness);
        syncHex();
    }

    /**
     * Converts raw window pixel coordinates to GUI-scaled ones. Example: window 1920 wide, GUI
     * width 480, cursor x 960 gives 240.
     */
    private void updateLiveColorDrag() {
        Minecraft client = Minecraft.getInstance();
        // Nothing is updated while the left button is up.
        if (!client.mouseHandler.isLeftPressed()) {
            return;
        }

        double mouseX = client.mouseHandler.xpos() * width / client.getWindow().getScreenWidth();
        double mouseY = client.mouseHandler.ypos() * height / client.getWindow().getScreenHeight();
        if (draggingSquare) {
            setSaturationBrightnessFromMouse(mouseX, mouseY);
        }
        if (draggingHue) {
            setHueFromMouse(mouseY);
        }
        // Each slider moves only if its own drag began on it.
        if (hueSlider != null) {
            hueSlider.updateLiveDrag(mouseX);
        }
        if (saturationSlider != null) {
            saturationSlider.updateLiveDrag(mouseX);
        }
        if (brightnessSlider != null) {
            brightnessSlider.updateLiveDrag(mouseX);
        }
    }

    // ── HSV picking ──────────────────────────────────────────────────────────

    private void setHueFromMouse(double my) {
        // Maps the bar's top pixel to hue 0 and its bottom pixel to 1. Example: fieldHeight 172
        // and my = barY + 171 gives 171 / 171 = 1.
        float nextHue = Mth.clamp((float) ((my - barY) / (fieldHeight - 1f)), 0f, 1f);
        // Returning early when nothing changed avoids reformatting the hex text every frame during
        // a stationary drag.
        if (Float.compare(hue, nextHue) == 0) {
            return;
        }
        hue = nextHue;
        if (hueSlider != null) {
            hueSlider.setSilently(hue);
        }
        syncHex();
    }

    private void setSaturationBrightnessFromMouse(double mx, double my) {
        // Saturation grows left to right; brightness is inverted, so the top row is full
        // brightness and the bottom row is 0.
        float nextSaturation = Mth.clamp((float) ((mx - squareX) / (fieldWidth - 1f)), 0f, 1f);
        float nextBrightness = 1f - Mth.clamp((float) ((my - squareY) / (fieldHeight - 1f)), 0f, 1f);
        if (Float.compare(saturation, nextSaturation) == 0
                && Float.compare(brightness, nextBrightness) == 0) {
            return;
        }
        saturation = nextSaturation;
        brightness = nextBrightness;
        if (saturationSlider != null) {
            saturationSlider.setSilently(saturation);
        }
        if (brightnessSlider != null) {
            brightnessSlider.setSilently(brightness);
        }
        syncHex();
    }

    /**
     * Half-open hit test: the right and bottom edges are excluded.
     */
    private static boolean in(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Draws a 1-pixel outline along the inside of the given rectangle.
     */
    private static void drawRectOutline(GuiGraphics gg, int x0, int y0, int x1, int y1, int color) {
        gg.fill(x0, y0, x1, y0 + 1, color);
        gg.fill(x0, y1 - 1, x1, y1, color);
        gg.fill(x0, y0, x0 + 1, y1, color);
        gg.fill(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Each outline is drawn one pixel outside its texture, so it frames the field without covering
     * it.
     */
    private void drawColorOutlines(GuiGraphics gg) {
        // Square: outline keeps its edge visible against busy colors.
        int sx0 = squareX - 1, sy0 = squareY - 1;
        int sx1 = squareX + fieldWidth + 1, sy1 = squareY + fieldHeight + 1;
        drawRectOutline(gg, sx0, sy0, sx1, sy1, OUTLINE_COLOR);
        // Hue bar
        int bx0 = barX - 1, by0 = barY - 1;
        int bx1 = barX + BAR_W + 1, by1 = barY + fieldHeight + 1;
        drawRectOutline(gg, bx0, by0, bx1, by1, OUTLINE_COLOR);
    }

    // ── Texture drawing ──────────────────────────────────────────────────────

    /** Hue strip: solid — RGB only, no transparency. */
    private void drawHueBar(GuiGraphics gg) {
        // Built once: row y takes hue y / 99 at full saturation and brightness, and the 100 rows
        // are stretched to fieldHeight when drawn.
        if (hueTexture == null) {
            hueTexture = new DynamicTexture(BAR_W, SQUARE, false);
            var img = hueTexture.getPixels();
            for (int y = 0; y < SQUARE; y++) {
                // The texture's pixel setter takes colors packed as ABGR, so red and blue are
                // swapped before writing.
                int abgrRow = toAbgr(hsvToARGB(y / GRID_DENOM_F, 1f, 1f));
                for (int x = 0; x < BAR_W; x++) img.setPixelRGBA(x, y, abgrRow);
            }
            hueTexture.upload();
        }
        drawTexture(gg, hueTexture, barX, barY, BAR_W, fieldHeight);
    }

    /** Saturation-brightness square: solid, no alpha gradient. */
    private void drawSquare(GuiGraphics gg) {
        // The square is refilled only when the hue's bits change; x maps to saturation and y to
        // inverted brightness over a 100×100 grid stretched to the field.
        if (squareTexture == null) {
            squareTexture = new DynamicTexture(SQUARE, SQUARE, false);
            squareHueBits = Integer.MIN_VALUE;
        }
        int hueBits = Float.floatToIntBits(hue);
        if (squareHueBits != hueBits) {
            var img = squareTexture.getPixels();
            for (int y = 0; y < SQUARE; y++) {
                // Row 0 is brightness 1, row 99 is brightness 0.
                float brightness = 1f - y / GRID_DENOM_F;
                for (int x = 0; x < SQUARE; x++) {
                    img.setPixelRGBA(x, y, toAbgr(hsvToARGB(hue, x / GRID_DENOM_F, brightness)));
                }
            }
            squareTexture.upload();
            squareHueBits = hueBits;
        }
        drawTexture(gg, squareTexture, squareX, squareY, fieldWidth, fieldHeight);
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green. Example: 0xFF112233 becomes
     * 0xFF332211.
     */
    private static int toAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
    }

    /**
     * Draws a textured quad directly instead of through batched GUI calls, so earlier batched
     * fills must be flushed first or they would land on top.
     */
    private static void drawTexture(GuiGraphics gg, DynamicTexture texture, int x, int y, int width, int height) {
        gg.flush();   // ensure all pending 2D/fill draws hit the framebuffer before we bind the texture
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture.getId());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Vertices use the current pose so GUI transforms apply, and UVs cover the whole texture.
        Matrix4f matrix4f = gg.pose().last().pose();
        BufferBuilder bufferBuilder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bufferBuilder.addVertex(matrix4f, x, y + height, 0f).setUv(0f, 1f);
        bufferBuilder.addVertex(matrix4f, x + width, y + height, 0f).setUv(1f, 1f);
        bufferBuilder.addVertex(matrix4f, x + width, y, 0f).setUv(1f, 0f);
        bufferBuilder.addVertex(matrix4f, x, y, 0f).setUv(0f, 0f);
        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
    }

    /**
     * Frees both textures and clears drag state; nulling the fields makes the next render rebuild
     * them if the screen is shown again.
     */
    @Override
    public void removed() {
        super.removed();
        draggingSquare = false;
        draggingHue = false;
        if (squareTexture != null) {
            squareTexture.close();
            squareTexture = null;
            squareHueBits = Integer.MIN_VALUE;
        }
        if (hueTexture != null) {
            hueTexture.close();
            hueTexture = null;
        }
    }

    // ── Hue cursor overlay ───────────────────────────────────────────────────

    private void drawHueCursor(GuiGraphics gg) {
        // Draws a 2-pixel line centered on the hue's position, shifted by the sub-pixel remainder
        // so it moves smoothly.
        float exactY = barY + Mth.clamp(hue * (fieldHeight - 1f), 0f, fieldHeight - 1f);
        int   y      = Mth.floor(exactY);
        gg.pose().pushPose();
        gg.pose().translate(0, exactY - y, 0);
        gg.fill(barX, y - 1, barX + BAR_W, y + 1, 0xFFFFFFFF);
        gg.pose().popPose();
    }

    // ── Click feedback over the saturation square ────────────────────────────

    /**
     * Renders a click-style "+": while the cursor is pressed on the square, the cross grows from
     * {@link #BASE_REACH} to {@link #MAX_REACH} over {@link #EXPAND_MS}; on release it starts from
     * {@link #MAX_REACH} and shrinks and fades over {@link #FADE_MS}. Reach is measured in whole pixels
     * either side of the selected color target, and the sub-pixel offset shifts the cross smoothly
     * between those integer positions.
     */
    private void drawSquareCursor(GuiGraphics gg) {
        // Draws a 5-pixel white cross at the selected saturation and brightness, plus the animated
        // burst while pressing or fading.
        float exactX = squareX + Mth.clamp(saturation * (fieldWidth - 1f), 0f, fieldWidth - 1f);
        float exactY = squareY + Mth.clamp((1f - brightness) * (fieldHeight - 1f), 0f, fieldHeight - 1f);
        int   cx     = Mth.floor(exactX);
        int   cy     = Mth.floor(exactY);
        gg.pose().pushPose();
        gg.pose().translate(exactX - cx, exactY - cy, 0);

        try {
            gg.fill(cx - 2, cy, cx + 3, cy + 1, 0xFFFFFFFF);
            gg.fill(cx, cy - 2, cx + 1, cy + 3, 0xFFFFFFFF);

            long now = Util.getMillis();
            if (draggingSquare) {
                // The burst grows linearly with time. Example: 30 ms into a press gives t 0.2 and
                // reach 1; 75 ms gives t 0.5, which rounds to reach 2.
                float t = Mth.clamp((now - pressStartMs) / (float) EXPAND_MS, 0f, 1f);
                int   reach = BASE_REACH + Math.round((MAX_REACH - BASE_REACH) * t);
                drawBurst(gg, cx, cy, reach, 0xFFFFFFFF);
            } else if (releaseStartMs != 0) {
                // Example: 150 ms after release gives t 0.5, reach round(1) = 1, and alpha (int)
                // 127.5 = 0x7F.
                float t = (now - releaseStartMs) / (float) FADE_MS;
                if (t >= 1f) {
                    // Resetting the timestamp ends the fade so later frames skip this branch.
                    releaseStartMs = 0;
                    return;
                }
                int reach = Math.round(MAX_REACH * (1f - t));
                int col   = (((int) ((1f - t) * 255f)) << 24) | 0xFFFFFF;
                drawBurst(gg, cx, cy, reach, col);
            }
        } finally {
            // Pops the pose in finally so the early return inside the fade branch still restores
            // it.
            gg.pose().popPose();
        }
    }

    /**
     * Each arm extends reach + 2 pixels either side of the center pixel; reach 0 matches the
     * static cross.
     */
    private static void drawBurst(GuiGraphics gg, int cx, int cy, int reach, int col) {
        gg.fill(cx - reach - 2, cy, cx + reach + 3, cy + 1, col);
        gg.fill(cx, cy - reach - 2, cx + 1, cy + reach + 3, col);
    }

    // ── Recent-colors drawing ────────────────────────────────────────────────

    private void drawRecentColors(GuiGraphics gg, int mouseX, int mouseY) {
        // Mirrors drawSavedPalette for the recents row, highlighting the swatch that equals the
        // live color.
        int hoveredIndex = getRecentIndexAt(mouseX, mouseY);
        String currentHex = currentHex();
        int size = RECENT_COLORS.size();
        for (int i = 0; i < RECENT_COUNT; i++) {
            int baseX0 = recentSlotX(i);
            int baseY0 = recentSlotY(i);
            int baseX1 = baseX0 + RECENT_SWATCH_SIZE;
            int baseY1 = baseY0 + RECENT_SWATCH_SIZE;
            int extra = (i == hoveredIndex) ? 2 : 0;
            int x0 = baseX0 - extra;
            int y0 = baseY0 - extra;
            int x1 = baseX1 + extra;
            int y1 = baseY1 + extra;

            // Cells past the end of the list draw as empty.
            boolean hasColor = i < size;
            String hex = hasColor ? RECENT_COLORS.get(i) : null;
            int fill = hasColor
                    ? ColorUtil.hexToARGB(hex)
                    : SAVED_EMPTY_FILL;

            gg.fill(x0, y0, x1, y1, fill);

            boolean isCurrent = hasColor && hex.equalsIgnoreCase(currentHex);
            int border = isCurrent ? 0xFF9CEBD0 : (i == hoveredIndex ? 0xFF9AA5B4 : 0xFF4D5562);
            gg.fill(x0 - 1, y0 - 1, x1 + 1, y0, border);
            gg.fill(x0 - 1, y1, x1 + 1, y1 + 1, border);
            gg.fill(x0 - 1, y0, x0, y1, border);
            gg.fill(x1, y0, x1 + 1, y1, border);
        }
    }

    // ── Save / cancel ────────────────────────────────────────────────────────

    private void save() {
        // A valid typed value takes priority; anything else falls back to the color built from the
        // HSV state.
        String typed = hexBox.getValue().trim();
        if (!ColorUtil.isHexColor(typed)) typed = currentHex();
        // The callback runs before switching back, so the parent already has the new value when it
        // is shown.
        onSave.accept(typed);
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Leaves without calling onSave, discarding the edit; recents keep whatever was committed.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }

    // ── Slider callbacks ─────────────────────────────────────────────────────

    private void onHue(float v)        { hue = v;          syncHex(); }
    /**
     * Slider moves update the state and the hex box immediately; recents are committed separately
     * on release.
     */
    private void onSaturation(float v) { saturation = v;   syncHex(); }
    private void onBrightness(float v) { brightness = v;   syncHex(); }

    /** Update the hex EditBox display WITHOUT firing onHexChanged back. */
    private void setHexSilently(String hex) {
        // Skips identical text, which also avoids moving the box's cursor for no change.
        if (hexBox == null || hex.equals(hexBox.getValue()))
            return;

        // The flag brackets setValue so the responder returns before parsing its own output.
        suppressHexResponder = true;
        hexBox.setValue(hex);
        suppressHexResponder = false;
    }

    /**
     * Pushes the formatted current color into the hex box.
     */
    private void syncHex() { setHexSilently(currentHex()); }
    /**
     * Gray input yields hue 0 from RGBtoHSB, so this, unlike onHexChanged, resets the hue for
     * grays.
     */
    private void parseHex(String hex) {
        float[] hsv = argbToHSV(ColorUtil.hexToARGB(hex));
        hue = hsv[0];
        saturation = hsv[1];
        brightness = hsv[2];
    }

    /**
     * Recomputes only when any of the three float bit patterns changed, refreshing the ARGB, hex
     * and label together. Example: 0xFF1A2B3C formats as "1A2B3C" and "#1A2B3C".
     */
    private String currentHex() {
        int hueHashBits = Float.floatToIntBits(hue);
        int saturationHashBits = Float.floatToIntBits(saturation);
        int brightnessHashBits = Float.floatToIntBits(brightness);
        if (hueHashBits != cachedHueBits || saturationHashBits != cachedSaturationBits
                || brightnessHashBits != cachedBrightnessBits) {
            cachedHueBits = hueHashBits;
            cachedSaturationBits = saturationHashBits;
            cachedBrightnessBits = brightnessHashBits;
            cachedCurrentArgb = hsvToARGB(hue, saturation, brightness);
            int rgb = cachedCurrentArgb;
            char[] digits = new char[6];
            // Writes digits right to left from the low nibble; six digits cover only the RGB
            // bytes, so alpha is dropped.
            for (int index = digits.length - 1; index >= 0; index--) {
                digits[index] = HEX_DIGITS[rgb & 0xF];
                rgb >>>= 4;
            }
            cachedCurrentHex = new String(digits);
            cachedCurrentHexLabel = "#" + cachedCurrentHex;
        }
        return cachedCurrentHex;
    }

    /**
     * Forces full alpha so every produced color is opaque.
     */
    private static int hsvToARGB(float h, float s, float v) {
        return 0xFF000000 | (Color.HSBtoRGB(h, s, v) & 0x00FFFFFF);
    }

    /**
     * Splits out the 8-bit channels and ignores alpha.
     */
    private static float[] argbToHSV(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return Color.RGBtoHSB(r, g, b, null);
    }

    /** Slider with the standard widget look and a hook that fires {@code onRelease} when the user lets go of the drag. */
    @OnlyIn(Dist.CLIENT)
    private static class ColorSlider extends AbstractSliderButton {
        /**
         * Key passed to the translatable label, filled with the value as a whole percent.
         */
        private final String translationKey;
        private final Consumer<Float> onChange;
        private final Runnable onRelease;
        /**
         * Last percent shown; Integer.MIN_VALUE forces the first updateMessage to set the label.
         */
        private int displayedPercent = Integer.MIN_VALUE;
        /**
         * Set on click and cleared on release; updateLiveDrag acts only while it is set.
         */
        private boolean dragging;

        ColorSlider(int x, int y, int w, int h, String translationKey, float start,
                    Consumer<Float> changeCallback, Runnable releaseCallback) {
            // The slider's value starts at the given 0..1 fraction.
            super(x, y, w, h, Component.translatable(translationKey, Math.round(start * 100)), start);
            this.translationKey = translationKey;
            this.onChange  = changeCallback;
            this.onRelease = releaseCallback;
            // Runs once to record displayedPercent, so the next identical percent skips rebuilding
            // the label.
            updateMessage();
        }

        /**
         * Draws the handle at a sub-pixel offset so it glides. Example: width 200 and value 0.3
         * give offset 57.6, drawn at x + 57 then shifted 0.6.
         */
        @Override
        public void renderWidget(@NotNull GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
            gg.setColor(1f, 1f, 1f, alpha);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            gg.blitSprite(getSprite(), getX(), getY(), getWidth(), getHeight());
            double offset = value * (width - 8);
            gg.pose().pushPose();
            gg.pose().translate(offset - (int) offset, 0, 0);
            gg.blitSprite(getHandleSprite(), getX() + (int) offset, getY(), 8, getHeight());
            gg.pose().popPose();
            gg.setColor(1f, 1f, 1f, 1f);
            int color = active ? 0xFFFFFF : 0xA0A0A0;
            // Label color carries the widget alpha in its top byte; inactive sliders use gray
            // text.
            renderScrollingString(gg, Minecraft.getInstance().font, 2, color | (Mth.ceil(alpha * 255f) << 24));
        }

        @Override
        protected void updateMessage() {
            // Rebuilds the label only when the rounded percent changes, so small drags do not
            // allocate new text.
            int percent = (int) Math.round(value * 100);
            if (percent != displayedPercent) {
                displayedPercent = percent;
                setMessage(Component.translatable(translationKey, percent));
            }
        }

        @Override
        protected void applyValue() {
            // Every value change reaches the screen through this before the label updates.
            onChange.accept((float) value);
            updateMessage();
        }

        /**
         * Moves the slider without calling applyValue, so the screen's callback does not fire back
         * into the state it came from.
         */
        void setSilently(float v) {
            if (Double.compare(value, v) == 0)
                return;

            value = v;
            updateMessage();
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Marks the start of a drag before the default click handling sets the value.
            dragging = true;
            super.onClick(mouseX, mouseY);
        }

        /**
         * Maps the cursor to 0..1 with a 4-pixel inset, half the handle width; Math.max prevents
         * division by zero on sliders 8 pixels wide or less.
         */
        private void updateLiveDrag(double mouseX) {
            if (!dragging || !visible || !active) {
                return;
            }

            double next = Mth.clamp((mouseX - getX() - 4) / Math.max(1, width - 8), 0.0, 1.0);
            if (Double.compare(value, next) != 0) {
                value = next;
                applyValue();
            }
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            // Clears the drag before running the release callback, which commits the color to
            // recents.
            dragging = false;
            super.onRelease(mouseX, mouseY);
            if (onRelease != null) onRelease.run();
        }

        /**
         * Up and Down nudge a focused slider by 0.01, clamped to 0..1; these changes do not run
         * the release callback.
         */
        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            if (isFocused()) {
                if (key == InputConstants.KEY_UP) {
                    value = Mth.clamp(value + 0.01f, 0.0, 1.0);
                    applyValue();
                    return true;
                }
                if (key == InputConstants.KEY_DOWN) {
                    value = Mth.clamp(value - 0.01f, 0.0, 1.0);
                    applyValue();
                    return true;
                }
            }
            return super.keyPressed(key, scan, mods);
        }
    }

    /**
     * Normalizes typed text to trimmed uppercase and, when it is a valid hex color, loads it into
     * the state and sliders and commits it to recents.
     */
    private void onHexChanged(String raw) {
        if (suppressHexResponder) return;
        String t = raw.trim().toUpperCase(Locale.ROOT);
        // Rewrites the box under the suppress flag and restores the cursor, so normalizing does
        // not re-enter this method or jump the caret.
        if (!t.equals(raw)) {
            int cursor = hexBox.getCursorPosition();
            suppressHexResponder = true;
            hexBox.setValue(t);
            hexBox.setCursorPosition(cursor);
            hexBox.setHighlightPos(cursor);
            suppressHexResponder = false;
        }
        if (ColorUtil.isHexColor(t)) {
            int argb = ColorUtil.hexToARGB(t);
            float[] hsv = argbToHSV(argb);
            float newH = hsv[0], newS = hsv[1], newV = hsv[2];
            saturation = newS;
            brightness  = newV;
            // Keep the previous hue for grays and black, where it is undefined.
            if (newV > STICKY_EPS && newS > STICKY_EPS) {
                hue = newH;
            }
            // Sliders are synced silently; the hex box is left as typed rather than reformatted
            // from the HSV values.
            hueSlider.setSilently(hue);
            saturationSlider.setSilently(saturation);
            brightnessSlider.setSilently(brightness);
            commitCurrentColor();
        }
    }

}
