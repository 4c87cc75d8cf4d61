package com.galvevo.booklinggear.util;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class MirroredImageButton extends Button {
    private final ResourceLocation originalTexture;
    private final ResourceLocation mirroredTexture;  // Store the mirrored version
    private final ResourceLocation overlayTexture; // Drawn on top of the main texture
    /**
     * The sheet stacks states vertically: normal at v, hovered at v + hoveredVOffset, disabled at
     * v + 2 * hoveredVOffset.
     */
    private final int u, v, hoveredVOffset, textureWidth, textureHeight;
    private final boolean mirrorTexture;

    public MirroredImageButton(int x, int y, int width, int height, int u, int v, int hoveredVOffset,
                               ResourceLocation texture, int textureWidth, int textureHeight,
                               OnPress onPress, Component message, boolean mirrorTexture, ResourceLocation overlayTexture) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.u = u;
        this.v = v;
        this.hoveredVOffset = hoveredVOffset;
        this.originalTexture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.mirrorTexture = mirrorTexture;
        this.overlayTexture = overlayTexture;

        // The mirrored copy is built once per button and registered under the texture path plus
        // "_mirrored"; each new mirrored button reads and registers it again.
        if (mirrorTexture) {
            this.mirroredTexture = createMirroredTexture(texture);
        } else {
            this.mirroredTexture = texture;  // No mirroring needed
        }

        // The tooltip repeats the button message.
        setTooltip(Tooltip.create(message));
    }

    // Create a mirrored version of the texture
    private ResourceLocation createMirroredTexture(ResourceLocation texture) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // Create a unique ResourceLocation for the mirrored version of the texture
            ResourceLocation mirroredTextureLocation = texture.withSuffix("_mirrored");

            // Use the resource manager's getResource method to get the original texture
            Optional<Resource> resourceOpt = mc.getResourceManager().getResource(texture);

            if (resourceOpt.isEmpty()) {
                // A missing resource takes the same fallback path as a read error.
                throw new IOException("Resource not found: " + texture);
            }

            Resource resource = resourceOpt.get();

            // Open the InputStream from the resource
            try (InputStream in = resource.open()) {
                NativeImage originalImage = NativeImage.read(in);
                // Same size as the source; the true argument allocates zeroed memory.
                NativeImage mirroredImage = new NativeImage(originalImage.getWidth(), originalImage.getHeight(), true);

                // Mirror pixels horizontally
                for (int y = 0; y < originalImage.getHeight(); y++) {
                    for (int x = 0; x < originalImage.getWidth(); x++) {
                        // Column x goes to width - 1 - x, e.g. on a 16-wide image column 0 lands
                        // at 15.
                        mirroredImage.setPixelRGBA(originalImage.getWidth() - x - 1, y, originalImage.getPixelRGBA(x, y));
                    }
                }

                // Register the mirrored texture so it can be used by the game
                mc.getTextureManager().register(mirroredTextureLocation, new DynamicTexture(mirroredImage));

                // Cleanup: Close the original image after mirroring
                originalImage.close();

                return mirroredTextureLocation;  // Return the location for the mirrored texture
            }
        } catch (IOException e) {
            e.printStackTrace();  // Log the exception
            // On failure the button simply draws the unmirrored texture.
            return texture;  // Fallback to original texture if mirroring fails
        }
    }

    @Override
    public void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // mirroredTexture equals the original when mirroring is off, so either field is valid
        // here.
        ResourceLocation textureToUse = mirrorTexture ? mirroredTexture : originalTexture;

        int yOffset = v;
        // Disabled takes precedence over hover, even when the pointer is over the button.
        if (!this.active) {
            yOffset += this.hoveredVOffset * 2;
        } else if (isHoveredOrFocused()) {
            yOffset += this.hoveredVOffset;
        }

        // Render the main texture
        guiGraphics.blit(textureToUse, getX(), getY(), u, yOffset, width, height, textureWidth, textureHeight);

        // Now render the overlay texture on top
        if (overlayTexture != null) {
            // Adjust overlay position based on mirroring
            int overlayX = getX() + (mirrorTexture ? 3 : 0);
            int overlayY = getY();
            int overlayVOffset = 0;

            // Overlay texture logic based on hover state
            if (!this.active) {
                overlayVOffset += this.hoveredVOffset * 2;
            } else if (isHoveredOrFocused()) {
                overlayVOffset += this.hoveredVOffset;
            }

            // Render the overlay texture
            guiGraphics.blit(overlayTexture, overlayX, overlayY, 0, overlayVOffset, width, height, textureWidth, textureHeight);
        }
    }
}
