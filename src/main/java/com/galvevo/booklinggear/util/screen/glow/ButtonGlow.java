/*
 * Draws one of two shader effects over a GUI widget: a glow shaped by the widget's texture, or a
 * gold spark surface. The public methods either register a texture frame per widget or paint.
 * Painting goes through one private render path that builds or reuses cached mask textures from
 * the texture's pixels, projects the widget bounds into window pixels, fills shader uniforms, and
 * draws quads that skip occluding widgets. Masks are cached per frame and overlay and dropped
 * whenever the glow shader instance changes. Rendering must run on the render thread, and it puts
 * back the blend, depth, shader and texture state it touches.
 */
package com.galvevo.booklinggear.util.screen.glow;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.BooklingGearClient;
import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Draws a shader glow or gold spark surface over widgets, shaped by their texture and clipped
 * around occluding widgets.
 */
@OnlyIn(Dist.CLIENT)
public final class ButtonGlow {
    /**
     * Time origin for the animation clock; render measures seconds from class load.
     */
    private static final long ANIMATION_START = System.nanoTime();
    /**
     * Weak keys mean a registration does not keep a discarded widget alive; its entry vanishes
     * once the widget is collected.
     */
    private static final Map<AbstractWidget, SpriteFrames> SPRITES = new WeakHashMap<>();
    /**
     * Failures are cached as Optional.empty so an unreadable or fully transparent texture is not
     * reloaded every frame; mask() turns that into null.
     */
    private static final Map<MaskKey, Optional<MaskData>> MASKS = new HashMap<>();
    /**
     * Plain rectangle geometries for unregistered widgets, keyed by the packed width and height
     * built in rectangle().
     */
    private static final Map<Long, GlowGeometry> RECTANGLES = new HashMap<>();
    /**
     * Scratch array of two vec4 rows reused on every call instead of allocating; render runs only
     * on the render thread, so calls cannot overlap.
     */
    private static final float[] MASK_ROWS = new float[8];
    /**
     * Same reuse for the spark rows shared by the glow and the surface.
     */
    private static final float[] SPARK_ROWS = new float[8];
    /**
     * Eight vec4 uniform names; uniform i receives sites[4i] through sites[4i+3] from the current
     * spark geometry.
     */
    private static final String[] GOLD_UNIFORMS = {
        "GoldSite0", "GoldSite1", "GoldSite2", "GoldSite3",
        "GoldSite4", "GoldSite5", "GoldSite6", "GoldSite7"
    };
    /**
     * Reset to the draw rectangle on each render; occluders are then cut out, and every rectangle
     * left becomes one drawn quad.
     */
    private static final GlowClipper CLIPPER = new GlowClipper();
    /**
     * Scratch point for projecting occluder corners in excludeWidget.
     */
    private static final Vector3f CLIP_POINT = new Vector3f();
    /** Shader instance the cached masks were built for. */
    private static @Nullable ShaderInstance maskShader;

    private ButtonGlow() {
    }

    /**
     * A button texture frame.
     *
     * @param texture source texture
     * @param u left pixel of the frame
     * @param v top pixel of the frame
     * @param width frame width in pixels
     * @param height frame height in pixels
     * @param hoverOffset V displacement between frames (normal, hovered, disabled)
     * @param textureWidth texture width in pixels
     * @param textureHeight texture height in pixels
     * @param mirrored whether the frame is mirrored horizontally
     */
    public record Sprite(ResourceLocation texture, int u, int v, int width, int height,
                         int hoverOffset, int textureWidth, int textureHeight,
                         boolean mirrored) {
    }

    /** Frame sprite plus the optional label overlay and its placement. */
    private record MaskKey(Sprite sprite, @Nullable ResourceLocation overlay, int overlayV, int overlayShiftX) {
    }

    /**
     * Mask keys for the three widget states, indexed as render picks them: 0 normal, 1 hovered or
     * focused, 2 disabled.
     */
    private static final class SpriteFrames {
        private final Sprite first;
        private final MaskKey[] frames = new MaskKey[3];

        /**
         * Only the normal frame is built up front; the others are created on first request.
         */
        private SpriteFrames(Sprite sprite, @Nullable ResourceLocation overlay, int overlayShiftX) {
            this.first = sprite;
            this.frames[0] = new MaskKey(sprite, overlay, 0, overlayShiftX);
        }

        /**
         * With a hoverOffset of 0 every state reuses frame 0. Otherwise the frame is moved down by
         * index times the offset: v 0 and offset 20 give v 40 for index 2.
         */
        private MaskKey frame(int index) {
            if (index == 0 || this.first.hoverOffset == 0) {
                return this.frames[0];
            }
            if (this.frames[index] == null) {
                // The derived sprite gets hoverOffset 0, so equal derived frames share one MASKS
                // entry.
                Sprite sprite = new Sprite(this.first.texture, this.first.u,
                        this.first.v + index * this.first.hoverOffset,
                        this.first.width, this.first.height, 0,
                        this.first.textureWidth, this.first.textureHeight,
                        this.first.mirrored);
                // The overlay row moves by the same amount, so each state cuts out the matching
                // rows of the label texture.
                this.frames[index] = new MaskKey(sprite, this.frames[0].overlay,
                        index * this.first.hoverOffset, this.frames[0].overlayShiftX);
            }
            return this.frames[index];
        }
    }

    /**
     * Cached per frame: glow geometry and mask texture, gold coverage texture, spark sites, and
     * the body resolution that the geometry's coordinates are measured in.
     */
    private static final class MaskData {
        private final GlowGeometry geometry;
        private final DynamicTexture texture;
        private final DynamicTexture goldTexture;
        private final GoldSparkGeometry goldSparks;
        private final int sourceWidth;
        private final int sourceHeight;

        private MaskData(GlowGeometry geometry, DynamicTexture texture,
                DynamicTexture goldTexture, GoldSparkGeometry goldSparks,
                int sourceWidth, int sourceHeight) {
            this.geometry = geometry;
            this.texture = texture;
            this.goldTexture = goldTexture;
            this.goldSparks = goldSparks;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
        }
    }

    /**
     * Registers a texture whose frames have the widget's size, stacked vertically by the widget's height.
     *
     * @param button widget to register
     * @param texture source texture
     * @param textureWidth texture width in pixels
     * @param textureHeight texture height in pixels
     * @param <T> widget type
     * @return the same widget for fluent construction
     */
    public static <T extends AbstractWidget> T textured(T button, ResourceLocation texture,
                                                        int textureWidth, int textureHeight) {
        // The frame starts at 0,0 with the widget's size, and hoverOffset equals its height. A
        // 200x20 widget reads its hovered frame at v 20 and its disabled frame at v 40.
        return textured(button, new Sprite(texture, 0, 0, button.getWidth(), button.getHeight(),
                button.getHeight(), textureWidth, textureHeight, false));
    }

    /**
     * Registers an explicit texture frame.
     *
     * @param button widget to register
     * @param sprite texture frame of the widget
     * @param <T> widget type
     * @return the same widget for fluent construction
     */
    public static <T extends AbstractWidget> T textured(T button, Sprite sprite) {
        return textured(button, sprite, null, 0);
    }

    /**
     * Registers a texture frame and a label overlay whose opaque pixels are cut out of the gold mask.
     *
     * @param overlayShiftX label x offset inside the frame
     */
    public static <T extends AbstractWidget> T textured(T button, Sprite sprite,
                                                        @Nullable ResourceLocation overlay,
                                                        int overlayShiftX) {
        // Registering again replaces the widget's frames. Masks are keyed by sprite and overlay,
        // so another widget with the same frame reuses the cached mask.
        SPRITES.put(button, new SpriteFrames(sprite, overlay, overlayShiftX));
        return button;
    }

    /**
     * Paints the glow over a widget at its own bounds, clipped around the screen's occluding widgets.
     *
     * @param screen screen whose occluding widgets are cut out of the glow
     * @param button widget to paint; {@code null} paints nothing
     * @param alpha glow opacity
     */
    public static void renderMenu(GuiGraphics graphics, Screen screen, AbstractWidget button, float alpha) {
        // A missing widget is ignored before any GL state is read.
        if (button == null) return;
        render(graphics, button, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                0.0F, alpha, screen, false);
    }

    /**
     * Paints the glow for a widget at caller-supplied bounds.
     */
    public static void render(GuiGraphics graphics, AbstractWidget button,
                              float x, float y, float width, float height,
                              float drag, float alpha) {
        // Free-standing call: no occluders are cut out, and the glow shader is used.
        render(graphics, button, x, y, width, height, drag, alpha, null, false);
    }

    /**
     * Paints the gold spark surface over a widget at its own bounds, clipped around the screen's
     * occluding widgets.
     *
     * @param screen screen whose occluding widgets are cut out of the surface
     * @param button widget to paint; {@code null} paints nothing
     * @param alpha surface opacity
     */
    public static void renderMenuSurface(GuiGraphics graphics, Screen screen,
                                         AbstractWidget button, float alpha) {
        // A missing widget is ignored before any GL state is read.
        if (button == null) return;
        render(graphics, button, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                0.0F, alpha, screen, true);
    }

    /**
     * Paints the gold spark surface for a widget at caller-supplied bounds.
     */
    public static void renderSurface(GuiGraphics graphics, AbstractWidget button,
                                     float x, float y, float width, float height,
                                     float drag, float alpha) {
        // No occluders are cut out; the gold spark shader is used.
        render(graphics, button, x, y, width, height,
                drag, alpha, null, true);
    }

    /**
     * @param drag fades the effect out; at 1 or more nothing is drawn
     * @param avoidWidgets screen whose occluding widgets are cut out, or {@code null}
     * @param surface draws the gold spark surface instead of the glow
     */
    private static void render(GuiGraphics graphics, AbstractWidget button,
                               float x, float y, float width, float height,
                               float drag, float alpha,
                               @Nullable Screen avoidWidgets, boolean surface) {
        // Either shader may be null, and then nothing is drawn.
        ShaderInstance shader = surface ? BooklingGearClient.BUTTON_GOLD_SPARK_SHADER
                : BooklingGearClient.BUTTON_GLOW_SHADER;
        // These checks come before any state is saved, so returning here needs no restore.
        if (shader == null || button == null || width <= 0.0F || height <= 0.0F
                || alpha <= 0.0F || drag >= 1.0F) {
            return;
        }
        // Every GL value saved below is put back in the finally block, including after the early
        // returns inside the try.
        RenderSystem.assertOnRenderThread();
        graphics.flush(); // Commit every queued normal-blend widget before the shader draw.
        ShaderInstance previousShader = RenderSystem.getShader();
        boolean previousDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean previousBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        int previousSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int previousDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int previousSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int previousDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int previousRgbEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int previousAlphaEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        int[] previousViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is selected before its binding is read, so previousTexture is unit 0's texture;
        // the finally block restores in the same order.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            // The cache is checked against the glow shader instance even when the surface is
            // drawn.
            refreshMasks(BooklingGearClient.BUTTON_GLOW_SHADER);
            SpriteFrames frames = SPRITES.get(button);
            // Disabled takes priority over hover, so a hovered disabled widget shows frame 2.
            int frameIndex = !button.active ? 2 : button.isHoveredOrFocused() ? 1 : 0;
            MaskKey key = frames == null ? null : frames.frame(frameIndex);
            Sprite sprite = key == null ? null : key.sprite;
            // Without a registration, key stays null and no mask is built.
            MaskData data = key == null ? null : mask(key);
            // An unregistered widget with the glow falls back to a plain rectangle; a registered
            // sprite, or any surface draw, without mask data draws nothing.
            if (sprite != null || surface) {
                if (data == null) return; // A registered sprite or the surface needs mask data.
            }
            // The fallback rectangle is sized from the widget itself, not from the bounds passed
            // in.
            GlowGeometry geometry = data == null ? rectangle(button.getWidth(), button.getHeight()) : data.geometry;
            if (!geometry.hasInk) return;

            // Projection times model-view maps GUI space to normalized device coordinates;
            // drawTransform adds the current pose, so widget coordinates go straight to device
            // space.
            Matrix4f clip = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            Matrix4f drawTransform = new Matrix4f(clip).mul(graphics.pose().last().pose());
            // Project the given bounds into window pixels.
            Vector3f origin = new Vector3f(x, y, 0.0F);
            // The origin and the two edge vectors are projected separately, so rotated or skewed
            // poses still give a correct parallelogram.
            drawTransform.transformProject(origin);
            Vector3f xAxis = new Vector3f(x + width, y, 0.0F);
            drawTransform.transformProject(xAxis).sub(origin);
            Vector3f yAxis = new Vector3f(x, y + height, 0.0F);
            drawTransform.transformProject(yAxis).sub(origin);
            // Device coordinates to window pixels: with a viewport of 0,0,1920,1080, device x -1
            // becomes 0 and device x 0 becomes 960. Y grows upward, as in GL window coordinates.
            float originX = previousViewport[0] + (origin.x + 1.0F) * previousViewport[2] * 0.5F;
            float originY = previousViewport[1] + (origin.y + 1.0F) * previousViewport[3] * 0.5F;
            // Edge vectors are scaled without the offset because they are differences.
            float widthX = xAxis.x * previousViewport[2] * 0.5F;
            float widthY = xAxis.y * previousViewport[3] * 0.5F;
            float heightX = yAxis.x * previousViewport[2] * 0.5F;
            float heightY = yAxis.y * previousViewport[3] * 0.5F;
            // Geometry coordinates are in body pixels, so they are divided by the body size and
            // then applied along the projected axes.
            float sourceWidth = data == null ? (float) geometry.width : data.sourceWidth;
            float sourceHeight = data == null ? (float) geometry.height : data.sourceHeight;
            // The mask rectangle's corner is placed inside the widget's parallelogram by moving
            // geometry.x along the width axis and geometry.y along the height axis.
            float maskOriginX = originX + widthX * geometry.x / sourceWidth
                    + heightX * geometry.y / sourceHeight;
            float maskOriginY = originY + widthY * geometry.x / sourceWidth
                    + heightY * geometry.y / sourceHeight;
            float maskWidthX = widthX * geometry.width / sourceWidth;
            float maskWidthY = widthY * geometry.width / sourceWidth;
            float maskHeightX = heightX * geometry.height / sourceHeight;
            float maskHeightY = heightY * geometry.height / sourceHeight;
            // Half the mean side length in pixels: a 200x20 pixel widget gives (200 + 20) / 4 =
            // 55.
            float bodyUnit = ((float) Math.hypot(widthX, widthY) + (float) Math.hypot(heightX, heightY)) * 0.25F;
            float maskUnit = ((float) Math.hypot(maskWidthX, maskWidthY) + (float) Math.hypot(maskHeightX, maskHeightY)) * 0.25F;
            // Returns when either shape is under a thousandth of a pixel, or its two axes are
            // nearly parallel (cross product near zero), so nothing can be drawn.
            if (bodyUnit < 1.0e-3F || maskUnit < 1.0e-3F
                    || Math.abs(widthX * heightY - widthY * heightX) < 1.0e-4F
                    || Math.abs(maskWidthX * maskHeightY - maskWidthY * maskHeightX) < 1.0e-4F) {
                return;
            }
            // Centre and half extents of the axis-aligned box around the projected parallelogram.
            float boundsX = originX + (widthX + heightX) * 0.5F;
            float boundsY = originY + (widthY + heightY) * 0.5F;
            float boundsHalfWidth = 0.5F * (Math.abs(widthX) + Math.abs(heightX));
            float boundsHalfHeight = 0.5F * (Math.abs(widthY) + Math.abs(heightY));
            // Seconds since class load, shifted by 1.35.
            double time = (System.nanoTime() - ANIMATION_START) / 1_000_000_000.0 + 1.35;

            // Padding as a fraction of the geometry's width and height, used to widen the glow
            // quad below.
            float paddingU = geometry.padding / geometry.width;
            float paddingV = geometry.padding / geometry.height;
            // Opacity is alpha times what drag leaves over: alpha 0.8 and drag 0.25 give 0.8 ×
            // 0.75 = 0.6.
            float displayedActivation = Mth.clamp(alpha, 0.0F, 1.0F);
            float displayedLiquid = 1.0F - Mth.clamp(drag, 0.0F, 1.0F);
            float opacity = displayedActivation * displayedLiquid;
            if (surface) {
                // The spark sites are advanced to the current time first; if none are live there
                // is nothing to draw.
                data.goldSparks.update(time);
                if (data.goldSparks.count == 0) return;
                // The last Frame component carries the live spark count.
                shader.safeGetUniform("Frame").set(bodyUnit, GoldSparkGeometry.phase(time), opacity, data.goldSparks.count);
                for (int i = 0; i < 8; i++) {
                    // Each of the eight uniforms takes four consecutive floats from the site
                    // array.
                    float[] sites = data.goldSparks.sites;
                    int source = i * 4;
                    shader.safeGetUniform(GOLD_UNIFORMS[i]).set(sites[source], sites[source + 1], sites[source + 2], sites[source + 3]);
                }
                shader.setSampler("GoldMask", data.goldTexture.getId());
            } else {
                // The last Frame component is 1 when a sprite mask is present and 0 for the plain
                // rectangle fallback.
                shader.safeGetUniform("Frame").set(bodyUnit, (float) time, opacity, sprite == null ? 0.0F : 1.0F);
                geometry.maskRows(sprite != null, bodyUnit, maskOriginX, maskOriginY,
                        maskWidthX, maskWidthY, maskHeightX, maskHeightY, MASK_ROWS);
                // Element 3 of the first row is rescaled by the ratio of mask unit to body unit.
                MASK_ROWS[3] *= maskUnit / bodyUnit;
                shader.safeGetUniform("MaskRow0").set(MASK_ROWS[0], MASK_ROWS[1], MASK_ROWS[2], MASK_ROWS[3]);
                shader.safeGetUniform("MaskRow1").set(MASK_ROWS[4], MASK_ROWS[5], MASK_ROWS[6], MASK_ROWS[7]);
                // Without mask data, the texture already bound on unit 0 fills the sampler slot.
                shader.setSampler("GlowMask", data == null ? previousTexture : data.texture.getId());
            }
            // Spark rows use the whole widget's axes, not the mask rectangle's.
            GlowGeometry.sparkRows(bodyUnit, originX, originY, widthX, widthY, heightX, heightY, SPARK_ROWS);
            shader.safeGetUniform("SparkRow0").set(SPARK_ROWS[0], SPARK_ROWS[1], SPARK_ROWS[2], SPARK_ROWS[3]);
            shader.safeGetUniform("SparkRow1").set(SPARK_ROWS[4], SPARK_ROWS[5], SPARK_ROWS[6], SPARK_ROWS[7]);

            RenderSystem.enableBlend();
            if (surface) {
                // Surface: colour is added in proportion to the destination's alpha, and
                // destination alpha is left unchanged (source factor zero, destination factor
                // one).
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_ALPHA,
                        GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
                        GlStateManager.DestFactor.ONE);
            } else {
                // Glow: ordinary alpha blending for colour; alpha adds the source's full alpha
                // over the remaining destination.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            // Depth testing is off so the flat overlay is not rejected by depth values already
            // drawn.
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(() -> shader);

            // The larger of the spark reach and the mask padding decides how far the glow quad
            // grows.
            float sparkReach = GlowGeometry.sparkReachPixels(bodyUnit, widthX, widthY, heightX, heightY);
            // Pad the glow quad so the mask padding and sparks are not cut off; the surface stays on the bounds.
            float xPadding = surface ? 0.0F
                    : Math.max(Math.abs(maskWidthX) * paddingU + Math.abs(maskHeightX) * paddingV + 2.0F,
                    sparkReach);
            float yPadding = surface ? 0.0F
                    : Math.max(Math.abs(maskWidthY) * paddingU + Math.abs(maskHeightY) * paddingV + 2.0F,
                    sparkReach);
            // Window pixels back to device coordinates, the inverse of the earlier conversion: (px
            // - vx) × 2 / vw - 1.
            float left = (boundsX - boundsHalfWidth - xPadding - previousViewport[0]) * 2.0F / previousViewport[2] - 1.0F;
            float right = (boundsX + boundsHalfWidth + xPadding - previousViewport[0]) * 2.0F / previousViewport[2] - 1.0F;
            float bottom = (boundsY - boundsHalfHeight - yPadding - previousViewport[1]) * 2.0F / previousViewport[3] - 1.0F;
            float top = (boundsY + boundsHalfHeight + yPadding - previousViewport[1]) * 2.0F / previousViewport[3] - 1.0F;
            CLIPPER.reset(left, bottom, right, top);
            if (avoidWidgets != null) {
                // One window pixel in device units; each occluder box is grown by this much on
                // every side.
                float windowOne = 2.0F / previousViewport[2];
                float windowOneY = 2.0F / previousViewport[3];
                Compat.forEachGlowOccluder(avoidWidgets, button,
                        occluder -> excludeWidget(occluder, drawTransform, windowOne, windowOneY));
                // If the occluders cover the whole rectangle, nothing is drawn.
                if (CLIPPER.size() == 0) return;
            }

            // invert() changes clip in place; drawTransform was copied from it earlier and clip is
            // not used afterwards. The inverse carries device corners back into the space that the
            // current projection and model-view expect.
            Matrix4f inverseClip = clip.invert();
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION);
            // Each remaining rectangle becomes one quad with corners in left-bottom, right-bottom,
            // right-top, left-top order.
            for (int i = 0; i < CLIPPER.size(); i++) {
                vertex(buffer, inverseClip, CLIPPER.left(i), CLIPPER.bottom(i));
                vertex(buffer, inverseClip, CLIPPER.right(i), CLIPPER.bottom(i));
                vertex(buffer, inverseClip, CLIPPER.right(i), CLIPPER.top(i));
                vertex(buffer, inverseClip, CLIPPER.left(i), CLIPPER.top(i));
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // Rebinding on unit 0 first undoes the binds made while building textures and then
            // restores the caller's active unit.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(previousTexture);
            RenderSystem.activeTexture(previousActiveTexture);
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.blendFuncSeparate(previousSourceRgb, previousDestinationRgb,
                    previousSourceAlpha, previousDestinationAlpha);
            // Both blend equations are restored directly through GL because
            // RenderSystem.blendEquation set one equation for both.
            GL20.glBlendEquationSeparate(previousRgbEquation, previousAlphaEquation);
            // Depth and blend flags return to exactly what the caller had enabled.
            if (previousDepth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (previousBlend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    /**
     * Projects the four corners of an occluding widget through the given transform, takes their
     * device-space bounding box, and cuts it out of the shared clipper, one pixel larger on each
     * side.
     */
    private static void excludeWidget(AbstractWidget widget, Matrix4f clip,
                                      float windowOne, float windowOneY) {
        // Despite the names, bottom and top are just the widget's y and y plus height; the
        // bounding box below does not depend on which is lower.
        float left = widget.getX(), bottom = widget.getY();
        float right = left + widget.getWidth(), top = bottom + widget.getHeight();
        // Exclude the projected widget's screen-space bounding box.
        float minimumX = Float.POSITIVE_INFINITY;
        float minimumY = Float.POSITIVE_INFINITY;
        float maximumX = Float.NEGATIVE_INFINITY;
        float maximumY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of the corner index picks left or right, and bit 1 picks bottom or top, so
            // four passes cover every corner.
            CLIP_POINT.set((corner & 1) == 0 ? left : right, (corner & 2) == 0 ? bottom : top, 0.0F);
            clip.transformProject(CLIP_POINT);
            minimumX = Math.min(minimumX, CLIP_POINT.x);
            maximumX = Math.max(maximumX, CLIP_POINT.x);
            minimumY = Math.min(minimumY, CLIP_POINT.y);
            maximumY = Math.max(maximumY, CLIP_POINT.y);
        }
        CLIPPER.exclude(minimumX - windowOne, minimumY - windowOneY,
                maximumX + windowOne, maximumY + windowOneY);
    }

    /**
     * The longer side is limited to 512 cells: 1024x40 gives resolution 0.5 and a 512x20 geometry,
     * while smaller sizes stay 1:1.
     */
    private static GlowGeometry rectangle(int width, int height) {
        float resolution = Math.min(1.0F, 512.0F / Math.max(width, height));
        int geometryWidth = Math.max(1, Math.round(width * resolution));
        int geometryHeight = Math.max(1, Math.round(height * resolution));
        // Width goes in the high 32 bits and height in the low 32 bits, so each size pair gets its
        // own key.
        long key = (long) geometryWidth << 32 | geometryHeight & 0xFFFFFFFFL;
        // Keep the cache of plain rectangle geometries bounded.
        if (RECTANGLES.size() > 64) RECTANGLES.clear();
        return RECTANGLES.computeIfAbsent(key, ignored -> GlowGeometry.rectangle(geometryWidth, geometryHeight));
    }

    /**
     * Drops all cached masks and rectangles when the glow shader instance changes.
     */
    private static void refreshMasks(ShaderInstance shader) {
        // Identity comparison: only a different shader object rebuilds the caches.
        if (maskShader == shader) return;
        // GPU textures of every successful entry are closed before the map is cleared.
        MASKS.values().forEach(mask -> mask.ifPresent(data -> {
            data.texture.close();
            data.goldTexture.close();
        }));
        MASKS.clear();
        RECTANGLES.clear();
        maskShader = shader;
    }

    /**
     * Builds the glow mask and gold data for a frame once, caching failures as empty; returns null
     * for any cached failure.
     */
    private static @Nullable MaskData mask(MaskKey maskKey) {
        return MASKS.computeIfAbsent(maskKey, cachedKey -> {
            Sprite key = cachedKey.sprite;
            // Zero or negative frame or texture sizes are treated as having no mask.
            if (key.width < 1 || key.height < 1 || key.textureWidth < 1 || key.textureHeight < 1) {
                return Optional.empty();
            }
            // Try-with-resources closes the stream and both images; a null overlay is allowed and
            // skipped.
            try (var stream = Minecraft.getInstance().getResourceManager().open(key.texture);
                 NativeImage schematic = NativeImage.read(stream);
                 NativeImage overlay = readOverlay(cachedKey.overlay)) {
                // The frame is measured in the real image's pixels, which may differ from the
                // declared texture size: a 200x20 frame in a declared 256x256 texture read from a
                // 512x512 image is 400x40.
                double widthPixels = Math.max(1.0, key.width * (double) schematic.getWidth() / key.textureWidth);
                double heightPixels = Math.max(1.0, key.height * (double) schematic.getHeight() / key.textureHeight);
                // The longer side is limited to 512 body cells, as in rectangle().
                double scale = Math.min(1.0, 512.0 / Math.max(widthPixels, heightPixels));
                int bodyWidth = Math.max(1, (int) Math.round(widthPixels * scale));
                int bodyHeight = Math.max(1, (int) Math.round(heightPixels * scale));
                byte[] body = new byte[bodyWidth * bodyHeight];
                byte[] gold = new byte[body.length];
                for (int y = 0; y < bodyHeight; y++) {
                    // Each body row samples the centre of its slice. With 40 rows over a 20-unit
                    // frame at v 0 in a 512 image declared 256, row 0 reads (0.25 × 2) → source
                    // row 0.
                    int sourceY = (int) ((key.v + (y + 0.5F) * key.height / bodyHeight) * schematic.getHeight() / key.textureHeight);
                    // Rows or columns that fall outside the image stay zero, meaning no ink and no
                    // gold.
                    if (sourceY < 0 || sourceY >= schematic.getHeight()) continue;
                    for (int x = 0; x < bodyWidth; x++) {
                        // The flip reflects within the frame, so a mirrored frame is read from its right edge.
                        int frameX = key.mirrored ? bodyWidth - x - 1 : x;
                        int sourceX = (int) ((key.u + (frameX + 0.5F) * key.width / bodyWidth) * schematic.getWidth() / key.textureWidth);
                        if (sourceX < 0 || sourceX >= schematic.getWidth()) continue;
                        // The low byte is red, then green and blue, with alpha in the top byte.
                        int pixel = schematic.getPixelRGBA(sourceX, sourceY); // ABGR in little endian.
                        int index = y * bodyWidth + x;
                        // The body mask keeps only alpha.
                        body[index] = (byte) (pixel >>> 24);
                        // Gold coverage is computed from red, green, blue and alpha, in that
                        // order.
                        float goldenCoverage = GoldSparkGeometry.goldMask(pixel & 255, pixel >>> 8 & 255,
                                pixel >>> 16 & 255, pixel >>> 24);
                        if (cachedKey.overlay != null) {
                            // A label overlay that failed to load removes all gold.
                            float labelCoverage = overlay == null ? 1.0F
                                    : overlayAlpha(overlay, cachedKey,
                                        (x + 0.5F) * key.width / bodyWidth,
                                        (y + 0.5F) * key.height / bodyHeight);
                            // A fully opaque label pixel removes all gold there, and a
                            // half-transparent one halves it.
                            goldenCoverage *= 1.0F - labelCoverage;
                        }
                        // Coverage 0 to 1 is stored as a byte 0 to 255.
                        gold[index] = (byte) Math.round(goldenCoverage * 255.0F);
                    }
                }
                // A frame whose alpha yields no ink is cached as having no mask.
                GlowGeometry geometry = GlowGeometry.create(body, bodyWidth, bodyHeight);
                if (!geometry.hasInk) return Optional.empty();
                NativeImage maskPixels = new NativeImage(geometry.maskWidth, geometry.maskHeight, false);
                for (int y = 0; y < geometry.maskHeight; y++) {
                    for (int x = 0; x < geometry.maskWidth; x++) {
                        int source = (y * geometry.maskWidth + x) * 4;
                        // Bytes 0 and 1 of each four-byte group go to red and green, with full
                        // alpha; bytes 2 and 3 are not copied.
                        maskPixels.setPixelRGBA(x, y, 0xFF00_0000 | geometry.maskRgba[source] & 0xFF
                                | (geometry.maskRgba[source + 1] & 0xFF) << 8);
                    }
                }
                DynamicTexture texture = new DynamicTexture(maskPixels);
                // The glow mask samples with linear filtering and no mipmaps.
                texture.setFilter(true, false);
                // Binding here changes unit 0's texture; render's finally block rebinds the
                // caller's texture.
                RenderSystem.bindTexture(texture.getId());
                // Clamp so the mask does not repeat past its edges.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

                NativeImage goldPixels = new NativeImage(bodyWidth, bodyHeight, false);
                for (int y = 0; y < bodyHeight; y++) {
                    for (int x = 0; x < bodyWidth; x++) {
                        // Gold coverage is stored in the red channel with full alpha.
                        goldPixels.setPixelRGBA(x, y, 0xFF00_0000 | gold[y * bodyWidth + x] & 0xFF);
                    }
                }
                DynamicTexture goldTexture = new DynamicTexture(goldPixels);
                // Gold coverage uses nearest filtering, so cells stay sharp.
                goldTexture.setFilter(false, false);
                RenderSystem.bindTexture(goldTexture.getId());
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Texture name hash and frame position are combined into the long that seeds the
                // spark geometry.
                long texturePhase = 31L * key.texture.toString().hashCode()
                        + key.u * 17L + key.v * 37L;
                GoldSparkGeometry goldSparks = GoldSparkGeometry.create(gold, bodyWidth, bodyHeight,
                        key.width, key.height, texturePhase);
                return Optional.of(new MaskData(geometry, texture, goldTexture, goldSparks, bodyWidth, bodyHeight));
            } catch (IOException exception) {
                // The error is logged and an empty result is cached, so the file is not read again
                // until refreshMasks clears the cache.
                BooklingGear.LOGGER.warn("Could not load button glow texture {}", key.texture, exception);
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * A missing location returns null; a read error is logged and also returns null, which the
     * caller treats as a label covering everything.
     */
    private static @Nullable NativeImage readOverlay(@Nullable ResourceLocation location) {
        if (location == null) return null;
        try (var stream = Minecraft.getInstance().getResourceManager().open(location)) {
            return NativeImage.read(stream);
        } catch (IOException exception) {
            BooklingGear.LOGGER.warn("Could not load button lettering mask {}", location, exception);
            return null;
        }
    }

    /** Returns the overlay's alpha at local frame coordinates, or 0 outside the overlay. */
    private static float overlayAlpha(NativeImage overlay, MaskKey cached, float localX, float localY) {
        Sprite sprite = cached.sprite;
        float overlayX = localX - cached.overlayShiftX;
        // Columns shifted outside the frame's width add no label coverage.
        if (overlayX < 0.0F || overlayX >= sprite.width) return 0.0F;
        int pixelX = (int) (overlayX * overlay.getWidth() / sprite.textureWidth);
        // overlayV moves the row for hovered and disabled frames, so each reads its own label
        // rows.
        int pixelY = (int) ((cached.overlayV + localY) * overlay.getHeight() / sprite.textureHeight);
        return pixelX < 0 || pixelX >= overlay.getWidth() || pixelY < 0 || pixelY >= overlay.getHeight()
                ? 0.0F : (overlay.getPixelRGBA(pixelX, pixelY) >>> 24) / 255.0F;
    }

    /**
     * Maps a device-space corner through the inverse transform, including the perspective divide,
     * and appends it as a position-only vertex.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f transform, float x, float y) {
        Vector3f position = new Vector3f(x, y, 0.0F);
        transform.transformProject(position);
        buffer.addVertex(position.x, position.y, position.z);
    }
}
