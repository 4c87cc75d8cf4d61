/*
 * Drives two glow strengths, one per scroll direction, from how far the scroll value moves between
 * frames. update turns that movement into a speed, maps it through a smoothstep curve and eases
 * each strength with separate rise and fall time constants. render then draws a full-width band
 * between the viewport's top and bottom, using the loaded edge shader with its uniforms, or plain
 * fills and gradients when no shader is loaded. update is meant to run before render in each
 * frame, and reset rebaselines everything after an instant jump.
 */
package com.galvevo.booklinggear.util.scroll;

import com.galvevo.booklinggear.BooklingGearClient;
import com.galvevo.booklinggear.ModConfiguration;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Maintains and renders the directional glow shown while the viewport scrolls
 * quickly.
 * <p>
 * The effect has no knowledge of the receiver's content. It observes only the
 * scroll positions produced each frame. The shader path receives the viewport
 * edges in framebuffer pixels; a drawn fallback is used when the shader is
 * unavailable.
 * </p>
 */
@OnlyIn(Dist.CLIENT)
final class ScrollEdgeEffect {

    /**
     * Speed in scroll units per second at which strength reaches 1; below EFFECT_MIN_SPEED it is
     * 0.
     */
    private static final double EFFECT_FULL_SPEED = 520.0;
    private static final double EFFECT_MIN_SPEED = 18.0;
    /**
     * Exponential time constants: a rise covers about 63% of the gap in 25 ms, a fall in 180 ms.
     */
    private static final double EFFECT_ATTACK_SECONDS = 0.025;
    private static final double EFFECT_RELEASE_SECONDS = 0.18;
    /**
     * Glow depth in GUI pixels; the shader gets it scaled to framebuffer pixels, and fallback
     * sparkles stay within it.
     */
    private static final float EFFECT_DEPTH = 42.0f;
    /**
     * Time sent to the shader wraps at this many seconds, keeping the float small.
     */
    private static final double EFFECT_PHASE_PERIOD = 125.66370614359172;
    /**
     * Colors are stored as RGB with a separate base alpha; argb combines them after the alpha is
     * scaled by strength.
     */
    private static final int EFFECT_GLOW_RGB = 0x00FFEEBB;
    private static final int EFFECT_GLOW_ALPHA = 128;
    private static final int FALLBACK_LINE_RGB = 0x00FFF9E0;
    private static final int FALLBACK_LINE_ALPHA = 220;
    private static final int FALLBACK_CELL_WIDTH = 42;
    private static final int FALLBACK_SPARK_RGB = 0x00FFFEF5;
    private static final int FALLBACK_SPARK_ALPHA = 225;

    private final ScrollController.Target target;
    /**
     * Both strengths stay within 0..1 because approachEffect clamps its result.
     */
    private float upwardEffect;
    private float downwardEffect;
    /**
     * Scroll value from the previous update; the next frame's movement is measured from it.
     */
    private double lastRenderedScroll;
    private long lastEffectNanos = System.nanoTime();

    ScrollEdgeEffect(ScrollController.Target target) {
        this.target = target;
        this.lastRenderedScroll = target.getScrollAmount();
    }

    /**
     * Updates the edge effect from the scroll result produced for the current
     * frame.
     * <p>
     * The effect strength follows the scroll speed between successive frames,
     * and the direction of movement selects the upper or lower edge.
     * </p>
     */
    void update(double currentScroll) {
        // The 0.25 s cap stops a long pause from turning one frame's movement into a tiny speed.
        long now = System.nanoTime();
        double elapsedSeconds = Mth.clamp(
                (now - this.lastEffectNanos) / 1_000_000_000.0,
                0.0,
                0.25
        );
        this.lastEffectNanos = now;

        // With no animation or no scroll range, both strengths are cleared and the baseline is
        // moved, so re-enabling does not read the gap as motion.
        if (!ModConfiguration.ANIMATIONS_ENABLED.get() || this.target.getMaxScroll() <= 0) {
            this.upwardEffect = 0.0f;
            this.downwardEffect = 0.0f;
            this.lastRenderedScroll = currentScroll;
            return;
        }
        // Skipping here avoids dividing by zero; the baseline is kept, so this movement is counted
        // next frame.
        if (elapsedSeconds <= 0.0) {
            return;
        }

        double movement = currentScroll - this.lastRenderedScroll;
        this.lastRenderedScroll = currentScroll;

        // Moving 8.8 units in 0.016 s is 550 per second, giving t = 1 and full strength; 269 per
        // second gives t = 0.5 and strength 0.5.
        double speed = Math.abs(movement) / elapsedSeconds;
        float strength = 0.0f;
        if (speed >= EFFECT_MIN_SPEED) {
            double t = Mth.clamp(
                    (speed - EFFECT_MIN_SPEED) / (EFFECT_FULL_SPEED - EFFECT_MIN_SPEED),
                    0.0,
                    1.0
            );
            strength = (float) (t * t * (3.0 - 2.0 * t));
        }

        // Negative movement lights the top edge and positive lights the bottom; the idle side's
        // target is 0, so it fades.
        float upwardTarget = movement < 0.0 ? strength : 0.0f;
        float downwardTarget = movement > 0.0 ? strength : 0.0f;

        this.upwardEffect = approachEffect(this.upwardEffect, upwardTarget, elapsedSeconds);
        this.downwardEffect = approachEffect(this.downwardEffect, downwardTarget, elapsedSeconds);
        // Exponential release never reaches exactly zero, so small leftovers are cut off to let
        // render exit early.
        if (this.upwardEffect < 0.002f && upwardTarget == 0.0f) {
            this.upwardEffect = 0.0f;
        }
        if (this.downwardEffect < 0.002f && downwardTarget == 0.0f) {
            this.downwardEffect = 0.0f;
        }
    }

    /**
     * Blending is frame-rate independent: rising 0→1 over 0.016 s gives about 0.473, while falling
     * 1→0 over 0.016 s gives about 0.915.
     */
    private static float approachEffect(float current, float target, double elapsedSeconds) {
        double timeConstant = target > current
                ? EFFECT_ATTACK_SECONDS
                : EFFECT_RELEASE_SECONDS;
        double blend = 1.0 - Math.exp(-elapsedSeconds / timeConstant);
        return Mth.clamp((float) (current + (target - current) * blend), 0.0f, 1.0f);
    }

    /**
     * Draws the edge effect across the full GUI width between the viewport's
     * top and bottom, using the shader when available and the fallback
     * otherwise.
     */
    void render(GuiGraphics guiGraphics) {
        if (!ModConfiguration.ANIMATIONS_ENABLED.get() || this.target.getMaxScroll() <= 0) {
            return;
        }
        if (this.upwardEffect <= 0.0f && this.downwardEffect <= 0.0f) {
            return;
        }

        // The band spans the whole GUI width, not just the viewport's left and right.
        int left = 0;
        int right = guiGraphics.guiWidth();
        int top = this.target.getTop();
        int bottom = this.target.getBottom();
        if (right <= left || bottom <= top) {
            return;
        }

        // A false result from the shader path means nothing was drawn, so the fallback draws
        // instead.
        if (renderShaderEffect(guiGraphics, left, right, top, bottom)) {
            return;
        }
        renderFallbackEffect(guiGraphics, left, right, top, bottom);
    }

    private boolean renderShaderEffect(GuiGraphics guiGraphics, int left, int right, int top, int bottom) {
        ShaderInstance shader = BooklingGearClient.SCROLL_EDGE_SHADER;
        if (shader == null) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        int framebufferWidth = window.getWidth();
        int framebufferHeight = window.getHeight();
        int guiHeight = guiGraphics.guiHeight();
        // Guards the division that produces scaleY.
        if (framebufferWidth <= 0 || framebufferHeight <= 0 || guiHeight <= 0) {
            return false;
        }

        // Convert the viewport edges from GUI coordinates to framebuffer
        // pixels measured from the bottom of the window.
        float scaleY = (float) framebufferHeight / guiHeight;
        // GUI height 240 with a 480-pixel framebuffer gives scaleY 2; a viewport from 32 to 208
        // becomes edges 64 and 416.
        float bottomEdge = (guiHeight - bottom) * scaleY;
        float topEdge = (guiHeight - top) * scaleY;

        // Each uniform is looked up by name and skipped when the shader does not declare it.
        Uniform listEdges = shader.getUniform("ListEdges");
        if (listEdges != null) {
            listEdges.set(bottomEdge, topEdge);
        }

        Uniform effectDepth = shader.getUniform("EffectDepth");
        if (effectDepth != null) {
            effectDepth.set(EFFECT_DEPTH * scaleY);
        }

        Uniform time = shader.getUniform("Time");
        if (time != null) {
            time.set((float) ((Util.getMillis() / 1_000.0) % EFFECT_PHASE_PERIOD));
        }

        Uniform upStrength = shader.getUniform("UpStrength");
        if (upStrength != null) {
            upStrength.set(this.upwardEffect);
        }

        Uniform downStrength = shader.getUniform("DownStrength");
        if (downStrength != null) {
            downStrength.set(this.downwardEffect);
        }

        // Any pending GUI quad must be submitted before changing the shader,
        // so this effect cannot take ownership of unrelated UI geometry.
        guiGraphics.flush();
        // Without a current shader there is nothing to restore, so the fallback draws instead.
        ShaderInstance previousShader = RenderSystem.getShader();
        if (previousShader == null) {
            return false;
        }
        float[] previousShaderColor = RenderSystem.getShaderColor().clone();
        // Depth test state is read directly from GL so the finally block can restore it exactly.
        boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            RenderSystem.enableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(() -> shader);

            // The quad carries positions only; its color comes from the shader and its uniforms,
            // and the current pose transform still applies.
            Matrix4f pose = guiGraphics.pose().last().pose();
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            buffer.addVertex(pose, left, bottom, 0.0f);
            buffer.addVertex(pose, right, bottom, 0.0f);
            buffer.addVertex(pose, right, top, 0.0f);
            buffer.addVertex(pose, left, top, 0.0f);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // Restores depth test, shader color and the previous shader even if the draw throws.
            if (depthEnabled) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.setShaderColor(
                    previousShaderColor[0],
                    previousShaderColor[1],
                    previousShaderColor[2],
                    previousShaderColor[3]
            );
            RenderSystem.setShader(() -> previousShader);
            previousShader.apply();
            previousShader.clear();
        }
        return true;
    }

    private void renderFallbackEffect(GuiGraphics guiGraphics, int left, int right, int top, int bottom) {
        // Each call returns at once when its strength is zero, so usually only one edge draws.
        renderArrivalGlow(guiGraphics, left, right, top, bottom, this.downwardEffect, false);
        renderArrivalGlow(guiGraphics, left, right, top, bottom, this.upwardEffect, true);
    }

    /**
     * Draws a 1-pixel line at the chosen edge, a gradient up to 10 pixels deep that fades away
     * from it, and sparse 1-pixel sparkles, each with alpha scaled by strength. At strength 0.5
     * the line alpha is 110, the glow alpha 64 and the sparkle alpha 113.
     */
    private static void renderArrivalGlow(
            GuiGraphics guiGraphics,
            int left,
            int right,
            int top,
            int bottom,
            float strength,
            boolean atTop
    ) {
        if (strength <= 0.0f) {
            return;
        }

        int maximumDepth = Math.round(EFFECT_DEPTH);
        int beamDepth = Math.min(maximumDepth, 10);
        int line = argb(Math.round(FALLBACK_LINE_ALPHA * strength), FALLBACK_LINE_RGB);
        int glow = argb(Math.round(EFFECT_GLOW_ALPHA * strength), EFFECT_GLOW_RGB);
        int sparkle = argb(Math.round(FALLBACK_SPARK_ALPHA * strength), FALLBACK_SPARK_RGB);

        if (atTop) {
            // Every span is clamped inside top..bottom, so a viewport only a few pixels tall still
            // draws nothing outside itself.
            int lineBottom = Math.min(bottom, top + 1);
            if (lineBottom > top) {
                guiGraphics.fill(left, top, right, lineBottom, line);
            }
            int beamEnd = Math.min(bottom, top + beamDepth);
            if (beamEnd > top + 1) {
                guiGraphics.fillGradient(left, top + 1, right, beamEnd, glow, 0);
            }
        } else {
            int lineTop = Math.max(top, bottom - 1);
            if (bottom > lineTop) {
                guiGraphics.fill(left, lineTop, right, bottom, line);
            }
            int beamStart = Math.max(top, bottom - beamDepth);
            if (beamStart < bottom - 1) {
                guiGraphics.fillGradient(left, beamStart, right, bottom - 1, 0, glow);
            }
        }

        // The width is split into 42-pixel cells, and only cells 1, 6, 11 and so on get a sparkle.
        // Cell 1 at x 42 puts its sparkle at x 65, 17 pixels from the edge.
        int index = 0;
        for (int cellLeft = left; cellLeft < right; cellLeft += FALLBACK_CELL_WIDTH, index++) {
            if (index % 5 != 1) {
                continue;
            }
            // The modulo offsets scatter sparkles without randomness, so they keep the same place
            // each frame; centerX stays inside the cell and below right, and the distance stays
            // under the depth.
            int centerX = Math.min(right - 1, cellLeft + 6 + Math.floorMod(index * 17, 29));
            int particleDistance = Math.min(maximumDepth - 1, 6 + Math.floorMod(index * 11, 31));
            if (atTop) {
                int particleY = Math.min(bottom - 1, top + particleDistance);
                if (particleY >= top) {
                    guiGraphics.fill(centerX, particleY, centerX + 1, particleY + 1, sparkle);
                }
            } else {
                int particleY = Math.max(top, bottom - particleDistance - 1);
                if (particleY < bottom) {
                    guiGraphics.fill(centerX, particleY, centerX + 1, particleY + 1, sparkle);
                }
            }
        }
    }

    /**
     * Used after an instant scroll so the jump is not read as speed on the next update.
     */
    void reset() {
        this.upwardEffect = 0.0f;
        this.downwardEffect = 0.0f;
        this.lastRenderedScroll = this.target.getScrollAmount();
        this.lastEffectNanos = System.nanoTime();
    }

    /**
     * Alpha is clamped to 0..255 and any high byte in rgb is masked off before the two are
     * combined.
     */
    private static int argb(int alpha, int rgb) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FF_FFFF);
    }
}
