/*
 * Keeps a post-processing blur chain for GUI drawing. The chain is built lazily on the first
 * render against a render target, rebuilt when a different target object is passed, and only
 * resized when the same target changes size. The render method flushes queued GUI draws, runs the
 * chain, and then restores the target binding and render state in every case. Any failure while
 * building or running the chain disables blur for this instance for good and releases the chain,
 * while the warning is logged only once across all instances.
 */
package com.galvevo.booklinggear.util.screen.background;

import com.galvevo.booklinggear.BooklingGear;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Владелец post-эффекта размытия для GUI. При ошибке эффект отключается
 * навсегда, а ресурсы освобождаются через {@link #close()}.
 */
@OnlyIn(Dist.CLIENT)
public final class ScreenBlur implements AutoCloseable {

    private static final ResourceLocation BLUR_EFFECT = ResourceLocation.fromNamespaceAndPath("booklinggear", "shaders/post/fallback_blur.json");
    /**
     * Static, so only the first failure from any instance is logged.
     */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    private PostChain blur;
    private RenderTarget blurTarget;
    /**
     * A value of -1 in either size field means no chain is currently built.
     */
    private int framebufferWidth = -1;
    private int framebufferHeight = -1;
    /**
     * Only disableBlur sets this, and nothing clears it, so after one failure this instance never
     * retries, even after close.
     */
    private boolean unavailable;

    /** Применяет размытие к основному framebuffer. */
    public boolean render(GuiGraphics guiGraphics, float partialTick) {
        return render(guiGraphics, partialTick, Minecraft.getInstance().getMainRenderTarget());
    }

    /** Применяет размытие к {@code target}; возвращает true, если размытие отрисовано. */
    public boolean render(GuiGraphics guiGraphics, float partialTick, RenderTarget target) {
        Minecraft minecraft = Minecraft.getInstance();

        boolean rendered = false;
        try {
            if (ensureBlur(minecraft, target)) {
                // Flushing first makes sure pending GUI draws reach the target before it is
                // blurred.
                guiGraphics.flush();
                RenderSystem.disableBlend();
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.resetTextureMatrix();
                blur.process(partialTick);
                rendered = true;
            }
        } catch (RuntimeException exception) {
            // A chain that throws while processing is discarded, and render returns false.
            disableBlur("The GUI blur failed while rendering. The underlying GUI is unchanged", exception);
        } finally {
            // This runs on success, failure, or when blur is skipped, so the caller always gets
            // the target bound with a full viewport and default blend and depth state.
            target.bindWrite(true);
            RenderSystem.viewport(0, 0, target.viewWidth, target.viewHeight);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.resetTextureMatrix();
        }

        return rendered;
    }

    private boolean ensureBlur(Minecraft minecraft, RenderTarget mainTarget) {
        if (unavailable) return false;
        // The targets are compared by identity because the chain is built bound to one target; any
        // other target object forces a rebuild.
        if (blur == null || blurTarget != mainTarget) {
            closeBlur();
            try {
                blur = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(), mainTarget, BLUR_EFFECT);
                blur.resize(mainTarget.width, mainTarget.height);
                blurTarget = mainTarget;
                framebufferWidth = mainTarget.width;
                framebufferHeight = mainTarget.height;
            } catch (IOException | RuntimeException exception) {
                disableBlur("Could not create the GUI blur. The underlying GUI is unchanged", exception);
                return false;
            }
        }
        // For example, if the window goes from 1920x1080 to 1280x720 with the same target, only
        // resize is called and the chain is kept.
        if (framebufferWidth != mainTarget.width || framebufferHeight != mainTarget.height) {
            framebufferWidth = mainTarget.width;
            framebufferHeight = mainTarget.height;
            blur.resize(framebufferWidth, framebufferHeight);
        }
        return true;
    }

    private void disableBlur(String message, Throwable throwable) {
        logFailureOnce(message, throwable);
        unavailable = true;
        closeBlur();
    }

    private void logFailureOnce(String message, Throwable throwable) {
        if (FAILURE_LOGGED.compareAndSet(false, true)) BooklingGear.LOGGER.warn(message, throwable);
    }

    @Override
    public void close() {
        closeBlur();
    }

    private void closeBlur() {
        // The fields are cleared before close, so even if close throws, no reference to a
        // half-released chain stays behind and the next ensureBlur builds a fresh one.
        PostChain closing = blur;
        blur = null;
        blurTarget = null;
        framebufferWidth = -1;
        framebufferHeight = -1;
        if (closing != null) {
            try {
                closing.close();
            } catch (RuntimeException exception) {
                logFailureOnce("Could not release the fallback blur cleanly", exception);
            }
        }
    }
}
