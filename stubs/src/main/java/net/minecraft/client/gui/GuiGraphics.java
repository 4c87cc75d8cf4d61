// Stand-in for Minecraft 1.21.1's GuiGraphics (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws a GUI frame. Nothing is drawn: the strings are recorded with their position (after the
 * pose, and only inside the current scissor) so that the frame can be read as text; a string drawn
 * right where the previous one ended on the same line joins it.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> drawnText = new ArrayList<>();
    private final List<String> drawnColors = new ArrayList<>();
    /** Where the last recorded string ended, so that a string drawn right after it joins it. */
    private int lastY = Integer.MIN_VALUE;
    private int lastEnd;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /** Limits drawing to a rectangle, within the one already set. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] area = {minX, minY, maxX, maxY};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[]{Math.max(minX, outer[0]), Math.max(minY, outer[1]), Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
        }
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.poll();
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        record(font, text, x, y);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        recordColors(font, text, x, y);
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), mouseX + 12, mouseY - 12 + i * 10, -1);
        }
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }

    /** Stand-in only: the strings drawn so far, each as "X,Y: text" in GUI coordinates. */
    public List<String> drawnText() {
        return drawnText;
    }

    /** Stand-in only: the runs of styled text drawn so far in a colour of their style, each as "X,Y #RRGGBB: text". */
    public List<String> drawnColors() {
        return drawnColors;
    }

    /** Reads each character's colour from its style ({@code Style.getColor}, as the font does) and records the runs of one colour. */
    private void recordColors(Font font, FormattedCharSequence text, int x, int y) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        StringBuilder run = new StringBuilder();
        TextColor[] runColor = new TextColor[1];
        int[] runX = {Math.round(at.x)};
        text.accept((position, style, codePoint) -> {
            TextColor color = style.getColor();
            if (!Objects.equals(color, runColor[0])) {
                addColorRun(runColor[0], runX[0], Math.round(at.y), run);
                runX[0] += font.width(run.toString());
                run.setLength(0);
                runColor[0] = color;
            }
            run.appendCodePoint(codePoint);
            return true;
        });
        addColorRun(runColor[0], runX[0], Math.round(at.y), run);
    }

    private void addColorRun(TextColor color, int x, int y, CharSequence run) {
        if (color != null && run.length() > 0) drawnColors.add(x + "," + y + " " + String.format("#%06X", color.getValue()) + ": " + run);
    }

    private void record(Font font, String text, int x, int y) {
        if (text.isEmpty()) return;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        int atX = Math.round(at.x);
        int atY = Math.round(at.y);
        int[] area = scissors.peek();
        if (area != null && (atX >= area[2] || atY >= area[3] || atY + 9 <= area[1]
                || atX + font.width(text) <= area[0])) return;
        int last = drawnText.size() - 1;
        if (last >= 0 && atY == lastY && atX == lastEnd) {
            drawnText.set(last, drawnText.get(last) + text);
        } else {
            drawnText.add(atX + "," + atY + ": " + text);
        }
        lastY = atY;
        lastEnd = atX + font.width(text);
    }
}
