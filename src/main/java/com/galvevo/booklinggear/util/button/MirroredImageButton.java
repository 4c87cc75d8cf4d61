package com.galvevo.booklinggear.util.button;

import com.galvevo.booklinggear.util.screen.glow.ButtonGlow;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * A custom button that draws a textured image button with the option to mirror
 * the texture horizontally.
 */
@OnlyIn(Dist.CLIENT)
public class MirroredImageButton extends Button {

    private final int u;
    private final int v;
    /**
     * The texture holds one row per state: normal at v, hovered or focused at v + offset, inactive
     * at v + 2 * offset.
     */
    private final int hoveredVOffset;
    private final ResourceLocation originalTexture;
    private final ResourceLocation overlayTexture;
    private final int textureWidth;
    private final int textureHeight;
    private final boolean mirrorTexture;

    /**
     * Constructs a new MirroredImageButton with specified parameters.
     *
     * @param x           The x-coordinate of the button.
     * @param y           The y-coordinate of the button.
     * @param width       The width of the button.
     * @param height      The height of the button.
     * @param u           The u-coordinate of the texture.
     * @param v           The v-coordinate of the texture.
     * @param hoveredVOFF The y-coordinate of the hovered texture's offset.
     * @param texture     The texture resource location.
     * @param twidth      The width of the texture.
     * @param theight     The height of the texture.
     * @param handler     The click handler when the button is pressed.
     * @param text        The text displayed on the button.
     * @param mirror      Whether to mirror the texture horizontally.
     * @param layer       Optional overlay texture drawn on top, or null.
     */
    public MirroredImageButton(int x, int y, int width, int height, int u, int v, int hoveredVOFF,
                               ResourceLocation texture, int twidth, int theight,
                               OnPress handler, Component text, boolean mirror, ResourceLocation layer) {
        super(x, y, width, height, text, handler, DEFAULT_NARRATION);
        this.u = u;
        this.v = v;
        this.hoveredVOffset = hoveredVOFF;
        this.originalTexture = texture;
        this.textureWidth = twidth;
        this.textureHeight = theight;
        this.mirrorTexture = mirror;
        this.overlayTexture = layer;
        // The tooltip repeats the button text.
        setTooltip(Tooltip.create(text));
        // The glow uses the same sprite, and its 3-pixel shift when mirrored matches the overlay
        // shift in renderWidget.
        ButtonGlow.textured(
            this,
            new ButtonGlow.Sprite(texture, u, v, width, height, hoveredVOFF, twidth, theight, mirror),
            layer,
            mirror ? 3 : 0
        );
    }

    /**
     * Renders the widget on the screen.
     *
     * @param guiGraphics The graphics object used for rendering.
     * @param mouseX      The x-coordinate of the mouse.
     * @param mouseY      The y-coordinate of the mouse.
     * @param partialTick The progress of the current tick.
     */
    public void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int vOffset = v;
        // Inactive wins over hovered. For example, with v 0 and an offset of 20, the rows used are
        // 0 normal, 20 hovered and 40 inactive.
        if (!this.active) {
            vOffset += hoveredVOffset * 2;
        } else if (this.isHoveredOrFocused()) {
            vOffset += hoveredVOffset;
        }

        // When mirrored, sampling starts at u + width with a negative width, so u runs
        // backward and the image flips. For example, u 10 and width 20 sample
        // columns 30 down to 10.
        int uOffset = mirrorTexture ? u + this.width : u;
        int effectiveWidth = mirrorTexture ? -this.width : this.width;

        guiGraphics.blit(originalTexture, getX(), getY(), width, height, uOffset, vOffset, effectiveWidth, height, textureWidth, textureHeight);

        if (overlayTexture != null) {
            // The overlay shifts 3 pixels right when mirrored. It is sampled from u 0 and is not
            // flipped, but it uses the same state rows as the base.
            int layerX = getX() + (mirrorTexture ? 3 : 0);
            int layerY = getY();
            int layerVOffset = 0;
            if (!active) layerVOffset += hoveredVOffset * 2;
            else if (isHoveredOrFocused()) layerVOffset += hoveredVOffset;
            guiGraphics.blit(overlayTexture, layerX, layerY, 0.0F, layerVOffset, width, height, textureWidth, textureHeight);
        }
    }
}
