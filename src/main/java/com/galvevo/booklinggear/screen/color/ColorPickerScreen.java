/*
 * Shows an HSV colour picker for one config entry, made of a saturation/brightness square, a
 * vertical hue bar, three sliders and a hex text box, all editing the shared hue, saturation and
 * brightness fields. Mouse presses and drags on the square or bar set those fields, push them into
 * the sliders silently, then rewrite the hex box. Slider moves reach the fields through callbacks
 * that also rewrite the box, and a valid hex typed into the focused box is parsed back into the
 * fields each frame. Save hands the hex and fullPath to the parent ConfigScreen and returns to it,
 * while cancel only returns.
 */
package com.galvevo.booklinggear.screen.color;

import com.galvevo.booklinggear.screen.config.ConfigScreen;

import java.awt.Color;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class ColorPickerScreen extends Screen {

    /**
     * Side of the square in pixels and also the hue bar's height, so in() uses it as the hit
     * height for both areas.
     */
    private static final int SQUARE = 100;
    private static final int BAR_W = 20;
    private static final int BAR_GAP = 3;
    private static final int PREVIEW_SZ = 40;
    private static final int HEX_W = 100;
    private static final int CTRL_W = 200;
    private static final int PADDING = 10;
    private static final int GAP = 10;
    private static final int HEADER_H = 60;
    private static final int FOOTER_H = 40;
    /**
     * Burst timing: it grows over EXPAND_MS while dragging, then fades over FADE_MS after release,
     * with arm reach going from BASE_REACH to MAX_REACH.
     */
    private static final int EXPAND_MS = 150;
    private static final int FADE_MS = 300;
    private static final int BASE_REACH = 1;
    private static final int MAX_REACH = 2;

    private final ConfigScreen parent;
    private final String fullPath;
    private final String initialHex;

    /**
     * A releaseStartMs of 0 means no fade is running.
     */
    private long pressStartMs = 0L;
    private long releaseStartMs = 0L;
    private boolean draggingSquare = false;
    private boolean draggingHue = false;
    private boolean initialParsed = false;

    /**
     * All three lie in 0..1, the range java.awt.Color uses for HSB.
     */
    private float hue, saturation, brightness;
    private EditBox hexBox;
    private ColorSlider hueSlider, saturationSlider, brightnessSlider;

    private int squareX, squareY, barX, barY;
    private int panelX, panelY, panelW, panelH;
    private int headerY, footerY, headerStartX;

    public ColorPickerScreen(ConfigScreen parent, String title, String fullPath, String currentHex) {
        super(Component.m_237113_("Pick " + title));
        this.parent = parent;
        this.fullPath = fullPath;
        // A null or empty current value falls back to white.
        this.initialHex = (currentHex != null && !currentHex.isEmpty()) ? currentHex : "FFFFFF";
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Parsed only once, so a second layout pass keeps the user's edits instead of resetting
        // them to initialHex.
        if (!initialParsed) {
            parseHex(initialHex);
            initialParsed = true;
        }
        // Must run before any widget is placed, because every position below derives from the
        // panel and header coordinates it sets.
        computeLayout();

        m_169413_();
        int headerContentW = 150;
        // Centres a 150-pixel header made of preview (40), gap (10) and hex box (100); with panelW
        // 220 this gives panelX + 35.
        headerStartX = panelX + (panelW - headerContentW) / 2;
        hexBox = new EditBox(this.f_96547_,
                headerStartX + PREVIEW_SZ + GAP,
                headerY + 20,
                HEX_W, 20, Component.m_237119_());
        // Six characters fit an RRGGBB value without a leading '#'.
        hexBox.m_94199_(6);
        hexBox.m_94144_(hsvToHex(hue, saturation, brightness));
        m_142416_(hexBox);

        int sliderH = 20, sGap = 4;
        int innerY = headerY + HEADER_H + GAP;
        hueSlider = new ColorSlider(panelX + PADDING, innerY, CTRL_W, sliderH, "Hue", hue, this::onHue);
        saturationSlider = new ColorSlider(panelX + PADDING, innerY + sliderH + sGap, CTRL_W, sliderH, "Saturation", saturation, this::onSaturation);
        brightnessSlider = new ColorSlider(panelX + PADDING, innerY + 2 * (sliderH + sGap), CTRL_W, sliderH, "Brightness", brightness, this::onBrightness);
        m_142416_(hueSlider);
        m_142416_(saturationSlider);
        m_142416_(brightnessSlider);

        int btnW = 60, btnH = 20;
        int btnY = footerY + (FOOTER_H - btnH) / 2;
        // Centres two 60-pixel buttons with a 10-pixel gap: with panelW 220, xSave is panelX + 45
        // and xCancel is panelX + 115, exactly 70 to its right.
        int xSave   = panelX + (panelW - (btnW * 2 + GAP)) / 2;
        int xCancel = panelX + (panelW + GAP) / 2;

        m_142416_(Button.m_253074_(Component.m_237113_("Save"),   b -> save()).m_252794_(xSave,   btnY).m_253046_(btnW, btnH).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_()).m_252794_(xCancel, btnY).m_253046_(btnW, btnH).m_253136_());
    }

    private void computeLayout() {
        // panelW is 220, so the whole group is 100 + 3 + 20 + 10 + 220 = 353 wide, and the square
        // sits (202 - 100) / 2 = 51 pixels below the group top.
        panelW = CTRL_W + 2 * PADDING;
        panelH = 202;

        int groupW = SQUARE + BAR_GAP + BAR_W + GAP + panelW;
        int groupH = panelH;
        int originX = (this.f_96543_ - groupW) / 2;
        int originY = (this.f_96544_ - groupH) / 2;

        squareX = originX;
        squareY = originY + (groupH - SQUARE) / 2;
        barX = squareX + SQUARE + BAR_GAP;
        barY = squareY;
        panelX = barX + BAR_W + GAP;
        panelY = originY;

        headerY = panelY;
        footerY = panelY + panelH - FOOTER_H;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.m_88315_(g, mouseX, mouseY, pt);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);

        // While the hex box is focused, its text is re-read every frame and applied only once it
        // is a valid hex colour that differs from the current one. The sliders are updated with
        // setSilently so that their callbacks do not call syncHex and rewrite the box mid-typing.
        if (hexBox.m_93696_()) {
            String typed = hexBox.m_94155_().trim().toUpperCase(Locale.ROOT);
            // hsvToHex always yields upper-case digits, so upper-casing the typed text lets an
            // unchanged value match and skip re-applying.
            if (ColorUtil.isHexColor(typed) && !typed.equals(hsvToHex(hue, saturation, brightness))) {
                hexBox.m_94144_(typed);
                parseHex(typed);
                hueSlider.setSilently(hue);
                saturationSlider.setSilently(saturation);
                brightnessSlider.setSilently(brightness);
            }
        }

        // Gradients are drawn before the cursors so the cursors stay on top.
        drawHueBar(g);
        drawSquare(g);
        drawHueCursor(g);
        drawSquareCursor(g);

        int argb = ColorUtil.hexToARGB(hsvToHex(hue, saturation, brightness));
        g.m_280509_(headerStartX, headerY + 10, headerStartX + PREVIEW_SZ, headerY + 10 + PREVIEW_SZ, argb);

    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (btn == 0) {
            // A press inside the square also restarts the burst and clears any fade left over from
            // an earlier release.
            if (in(mx, my, squareX, squareY, SQUARE)) {
                draggingSquare = true;
                pressStartMs = Util.m_137550_();
                releaseStartMs = 0L;
                setSaturationBrightnessFromMouse(mx, my);
                return true;
            }
            if (in(mx, my, barX, barY, BAR_W)) {
                draggingHue = true;
                setHueFromMouse(my);
                return true;
            }
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        if (btn == 0) {
            if (draggingSquare) {
                setSaturationBrightnessFromMouse(mx, my);
                return true;
            }
            if (draggingHue) {
                setHueFromMouse(my);
                return true;
            }
        }
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        if (btn == 0) {
            // Only releasing the square starts the fade; releasing the hue bar just ends its drag.
            if (draggingSquare) {
                draggingSquare = false;
                releaseStartMs = Util.m_137550_();
                return true;
            }
            if (draggingHue) {
                draggingHue = false;
                return true;
            }
        }
        return super.m_6348_(mx, my, btn);
    }

    private void setHueFromMouse(double my) {
        // Top of the bar is hue 0 and the bottom is 1; a press 50 pixels down gives 0.5, and
        // clamping keeps drags past either end in range.
        hue = Mth.m_14036_((float)(my - barY) / SQUARE, 0f, 1f);
        hueSlider.setSilently(hue);
        syncHex();
    }

    private void setSaturationBrightnessFromMouse(double mx, double my) {
        saturation = Mth.m_14036_((float)(mx - squareX) / SQUARE, 0f, 1f);
        // Brightness is inverted so the top row is brightest; a point 25 pixels down gives 0.75.
        brightness = 1f - Mth.m_14036_((float)(my - squareY) / SQUARE, 0f, 1f);
        saturationSlider.setSilently(saturation);
        brightnessSlider.setSilently(brightness);
        syncHex();
    }

    private static boolean in(double px, double py, int x, int y, int w) {
        // The width is a parameter but the height is always SQUARE.
        return px >= x && px < x + w && py >= y && py < y + SQUARE;
    }

    private void drawHueBar(GuiGraphics g) {
        for (int i = 0; i < SQUARE; i++) {
            // Each of the 100 one-pixel rows shows hue i/100 at full saturation and brightness,
            // matching the mapping in setHueFromMouse.
            g.m_280509_(barX, barY + i, barX + BAR_W, barY + i + 1, hsvToARGB((float) i / SQUARE, 1f, 1f));
        }
    }

    private void drawSquare(GuiGraphics g) {
        for (int r = 0; r < SQUARE; r++) {
            // Columns step saturation left to right and rows step brightness top to bottom, the
            // same mapping the mouse handler reads back.
            float v = 1f - (float) r / SQUARE;
            for (int c = 0; c < SQUARE; c++) {
                g.m_280509_(squareX + c, squareY + r, squareX + c + 1, squareY + r + 1, hsvToARGB(hue, (float) c / SQUARE, v));
            }
        }
    }

    private void drawHueCursor(GuiGraphics g) {
        // Draws a 2-pixel white line centred on the current hue's row.
        int y = (int)(barY + hue * SQUARE);
        g.m_280509_(barX, y - 1, barX + BAR_W, y + 1, 0xFFFFFFFF);
    }

    private void drawSquareCursor(GuiGraphics g) {
        final int cx = (int)(squareX + saturation * SQUARE);
        final int cy = (int)(squareY + (1f - brightness) * SQUARE);

        // A 5-pixel white cross marks the point that setSaturationBrightnessFromMouse last chose.
        g.m_280509_(cx - 2, cy, cx + 3, cy + 1, 0xFFFFFFFF);
        g.m_280509_(cx, cy - 2, cx + 1, cy + 3, 0xFFFFFFFF);

        // Burst grows while dragging and fades out after release
        long now = Util.m_137550_();
        if (draggingSquare) {
            // t rises from 0 to 1 over 150 ms; because Math.round(0.5f) is 1, the reach jumps from
            // 1 to 2 at 75 ms.
            float t = Mth.m_14036_((now - pressStartMs) / (float) EXPAND_MS, 0f, 1f);
            int reach = BASE_REACH + Math.round((MAX_REACH - BASE_REACH) * t);
            drawBurst(g, cx, cy, reach, 0xFFFFFFFF);
            return;
        }

        if (releaseStartMs != 0L) {
            // At 150 ms after release t is 0.5, giving a reach of 1 and an alpha of 127.
            float t = (now - releaseStartMs) / (float) FADE_MS;
            if (t >= 1f) {
                // Clearing the timestamp stops the fade from drawing on later frames.
                releaseStartMs = 0L;
                return;
            }
            int reach = Math.round(MAX_REACH * (1f - t));
            // The fading alpha goes into the top byte over white RGB.
            int col = ((int)((1f - t) * 255f) << 24) | 0xFFFFFF;
            drawBurst(g, cx, cy, reach, col);
        }
    }

    private static void drawBurst(GuiGraphics g, int cx, int cy, int reach, int col) {
        // The arms extend reach pixels beyond each side of the 5-pixel cross.
        g.m_280509_(cx - reach - 2, cy, cx + reach + 3, cy + 1, col);
        g.m_280509_(cx, cy - reach - 2, cx + 1, cy + reach + 3, col);
    }

    private void save() {
        String typed = hexBox.m_94155_().trim();
        // Trimmed text is passed on as typed when valid; otherwise the current HSV is formatted
        // instead.
        if (!ColorUtil.isHexColor(typed)) typed = hsvToHex(hue, saturation, brightness);
        parent.onColorEdits(fullPath, typed);
        Minecraft.m_91087_().m_91152_(parent);
    }

    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Slider callbacks update one field and rewrite the hex box from all three.
     */
    private void onHue(float v){ hue = v; syncHex(); }
    private void onSaturation(float v){ saturation = v; syncHex(); }
    private void onBrightness(float v){ brightness = v; syncHex(); }

    /**
     * Overwrites whatever the box holds, which is why the typing path updates the sliders through
     * setSilently instead.
     */
    private void syncHex() { hexBox.m_94144_(hsvToHex(hue, saturation, brightness)); }

    private void parseHex(String hex) {
        float[] hsv = argbToHSV(ColorUtil.hexToARGB(hex));
        hue = hsv[0];
        saturation = hsv[1];
        brightness = hsv[2];
    }

    private static String hsvToHex(float h, float s, float v) {
        // Masks off the alpha byte and formats six zero-padded upper-case digits, so pure blue
        // 0x0000FF becomes "0000FF".
        int rgb = Color.HSBtoRGB(h, s, v) & 0x00FFFFFF;
        return String.format("%06X", rgb);
    }

    private static int hsvToARGB(float h, float s, float v) {
        // Forces full opacity for the gradient fills.
        return 0xFF000000 | (Color.HSBtoRGB(h, s, v) & 0x00FFFFFF);
    }

    private static float[] argbToHSV(int argb) {
        // Alpha is dropped; only RGB feeds the HSB conversion.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return Color.RGBtoHSB(r, g, b, null);
    }

    @OnlyIn(Dist.CLIENT)
    private static class ColorSlider extends AbstractSliderButton {
        private final String label;
        private final Consumer<Float> onChange;

        ColorSlider(int x, int y, int w, int h, String label, float start, Consumer<Float> cb) {
            super(x, y, w, h, Component.m_237113_(label), start);
            this.label = label;
            this.onChange = cb;
            this.m_5695_();
        }

        @Override protected void m_5695_() {
            // A value of 0.256 shows as "Hue: 26%".
            m_93666_(Component.m_237113_(label + ": " + Math.round(this.f_93577_ * 100.0) + "%"));
        }

        /**
         * Runs on user changes and reports the new value to the screen before relabelling.
         */
        @Override protected void m_5697_() {
            onChange.accept((float)this.f_93577_);
            this.m_5695_();
        }

        /**
         * Sets the value and label without calling onChange, so programmatic updates don't feed
         * back into the screen's callbacks.
         */
        void setSilently(float v) {
            this.f_93577_ = v;
            this.m_5695_();
        }

        @Override
        public boolean m_7933_(int key, int scan, int mods) {
            if (this.m_93696_()) {
                // Arrow keys step by 1%, clamp to 0..1, then go through the same change path as a
                // drag, so the callback fires.
                if (key == GLFW.GLFW_KEY_UP)   { this.f_93577_ = Mth.m_14008_(this.f_93577_ + 0.01f, 0, 1); this.m_5697_(); return true; }
                if (key == GLFW.GLFW_KEY_DOWN) { this.f_93577_ = Mth.m_14008_(this.f_93577_ - 0.01f, 0, 1); this.m_5697_(); return true; }
            }
            return super.m_7933_(key, scan, mods);
        }

        /**
         * Left empty, so the slider adds nothing to narration.
         */
        @Override public void m_168797_(@NotNull NarrationElementOutput out) {}
    }
}
