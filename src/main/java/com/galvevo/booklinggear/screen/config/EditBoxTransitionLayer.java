/*
 * Draws an edit box into an offscreen texture, then blends that texture onto the current GUI
 * target at a chosen opacity, so the whole box fades as one image. render takes a snapshot of the
 * GL and RenderSystem state and flushes pending GUI draws. It then redirects drawing into a reused
 * TextureTarget, moves the box so it draws inside a one-unit padded layer, and restores only the
 * destination framebuffer, viewport, projection and scissor before compositing. Its finally block
 * puts the box back and restores the full snapshot. close releases the texture under the same
 * snapshot-and-restore guard, and must run on the render thread like render.
 */
package com.galvevo.booklinggear.screen.config;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

@OnlyIn(Dist.CLIENT)
final class EditBoxTransitionLayer {
    /**
     * Extra GUI units added on every side, so the edit box border, drawn at its own edge, is not
     * cut off at the layer boundary.
     */
    private static final int BORDER_PADDING = 1;
    /**
     * Lazily created offscreen target, reused across frames and null again after close.
     */
    private TextureTarget target;

    /**
     * The layer size is in GUI units and the target size is in framebuffer pixels. For example, a
     * 100x20 box at GUI scale 2 gives a 102x22 layer and a 204x44 target, and at scale 1.5 a width
     * of 103 becomes ceil(154.5) = 155 pixels. Both sizes are at least 1 so the target is never
     * zero-sized.
     */
    void render(EditBox editBox, GuiGraphics destinationGraphics, float partialTicks, float alpha) {
        RenderSystem.assertOnRenderThread();
        Minecraft minecraft = Minecraft.getInstance();
        int originalX = editBox.getX();
        int originalY = editBox.getY();
        int layerWidth = editBox.getWidth() + BORDER_PADDING * 2;
        int layerHeight = editBox.getHeight() + BORDER_PADDING * 2;
        double guiScale = minecraft.getWindow().getGuiScale();
        int pixelWidth = Math.max(1, (int) Math.ceil(layerWidth * guiScale));
        int pixelHeight = Math.max(1, (int) Math.ceil(layerHeight * guiScale));
        // Flushes queued destination draws while the destination framebuffer is still bound;
        // otherwise they would be drawn into the layer.
        destinationGraphics.flush();
        // Built before any state changes, so it records the caller's state.
        SavedRenderState saved = new SavedRenderState();
        try {
            ensureTarget(pixelWidth, pixelHeight);
            // Selects texture unit 0 while the layer is prepared and drawn; the snapshot puts the
            // caller's unit back.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            // The caller's scissor box is in destination coordinates and would wrongly clip the
            // clear and the layer draw.
            RenderSystem.disableScissor();
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            // A fully transparent clear lets only the box's own pixels show when composited.
            target.clear(Minecraft.ON_OSX);
            // The true argument also sets the viewport to the target's pixel size, so the ortho
            // projection below spans the whole texture.
            target.bindWrite(true);
            // Maps 0..layerWidth and 0..layerHeight in GUI units onto the target, with y growing
            // downward as on screen. The near and far planes are taken from the GUI setup, with
            // the far plane from NeoForge.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                    0.0F,
                    layerWidth,
                    layerHeight,
                    0.0F,
                    1000.0F,
                    ClientHooks.getGuiFarPlane()
            ), VertexSorting.ORTHOGRAPHIC_Z);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Shifts the box to (1,1) so its frame lies inside the padded layer; the finally block
            // restores the original position.
            editBox.setX(BORDER_PADDING);
            editBox.setY(BORDER_PADDING);
            GuiGraphics layerGraphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            // Mouse coordinates at Integer.MIN_VALUE fall outside the box, so no hover position
            // reaches it while it is drawn into the layer.
            editBox.render(layerGraphics, Integer.MIN_VALUE, Integer.MIN_VALUE, partialTicks);
            layerGraphics.flush();
            // Only the destination binding, viewport, projection and scissor are needed here;
            // composite sets its own blend, shader and texture state.
            saved.restoreDestination();
            // Subtracting the padding puts the box back exactly where it would have drawn
            // directly.
            composite(destinationGraphics, originalX - BORDER_PADDING, originalY - BORDER_PADDING, layerWidth, layerHeight, alpha);
        } finally {
            // Runs even if drawing throws, so the widget never keeps the layer-local position.
            editBox.setX(originalX);
            editBox.setY(originalY);
            saved.restoreAll();
        }
    }

    void close() {
        // Nothing to release if no frame was rendered or close already ran.
        if (target == null) return;
        // Snapshot taken so any bindings changed while the buffers are destroyed are put back.
        SavedRenderState saved = new SavedRenderState();
        try {
            target.destroyBuffers();
            target = null;
        } finally {
            saved.restoreAll();
        }
    }

    /**
     * Resizes only when the pixel size changes, so a steady box size reuses the same target with
     * no reallocation.
     */
    private void ensureTarget(int width, int height) {
        if (target == null) target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
        else if (target.width != width || target.height != height) {
            target.resize(width, height, Minecraft.ON_OSX);
        }
    }

    /**
     * Draws one textured quad covering the layer's GUI-space rectangle. Opacity comes from the
     * shader color's alpha, clamped to 0..1, multiplied into the texture under standard alpha
     * blending.
     */
    private void composite(GuiGraphics guiGraphics, int left, int top, int width, int height, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, target.getColorTextureId());
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Mth.clamp(alpha, 0.0F, 1.0F));
        // Uses the destination's current pose, so any translation or scale the caller pushed also
        // applies to the quad.
        Matrix4f matrix = guiGraphics.pose().last().pose();
        float right = left + width;
        float bottom = top + height;
        // Framebuffer textures are stored bottom-up, so V is flipped relative to screen Y
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buffer.addVertex(matrix, left, bottom, 0.0F).setUv(0.0F, 0.0F);
        buffer.addVertex(matrix, right, bottom, 0.0F).setUv(1.0F, 0.0F);
        buffer.addVertex(matrix, right, top, 0.0F).setUv(1.0F, 1.0F);
        buffer.addVertex(matrix, left, top, 0.0F).setUv(0.0F, 1.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Field initializers run before the constructor body, so activeTexture and
     * activeTextureBinding capture the caller's selected unit before the constructor switches to
     * unit 0.
     */
    private static final class SavedRenderState {
        private final int drawFramebuffer = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int readFramebuffer = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int[] viewport = readFourIntegers(GL11.GL_VIEWPORT);
        private final boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        private final int[] scissorBox = readFourIntegers(GL11.GL_SCISSOR_BOX);
        private final boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        private final int blendSourceRgb = GlStateManager._getInteger(GL14.GL_BLEND_SRC_RGB);
        private final int blendDestinationRgb = GlStateManager._getInteger(GL14.GL_BLEND_DST_RGB);
        private final int blendSourceAlpha = GlStateManager._getInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int blendDestinationAlpha = GlStateManager._getInteger(GL14.GL_BLEND_DST_ALPHA);
        private final int blendEquationRgb = GlStateManager._getInteger(GL20.GL_BLEND_EQUATION_RGB);
        private final int blendEquationAlpha = GlStateManager._getInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        private final boolean colorLogicEnabled = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        private final int colorLogicOperation = GlStateManager._getInteger(GL11.GL_LOGIC_OP_MODE);
        private final boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final int activeTexture = GlStateManager._getInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int activeTextureBinding = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        private final int textureZeroBinding;
        private final Matrix4f projection;
        private final VertexSorting vertexSorting;
        private final ShaderInstance shader;
        private final int shaderTexture0;
        private final float[] shaderColor;
        private final float[] clearColor;

        /**
         * Switches to unit 0 only to read its binding, then reselects the caller's unit straight
         * away.
         */
        private SavedRenderState() {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            textureZeroBinding = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(activeTexture);
            projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            vertexSorting = RenderSystem.getVertexSorting();
            shader = RenderSystem.getShader();
            shaderTexture0 = RenderSystem.getShaderTexture(0);
            shaderColor = RenderSystem.getShaderColor().clone();
            clearColor = readFourFloats(GL11.GL_COLOR_CLEAR_VALUE);
        }

        /**
         * Rebinds draw and read framebuffers separately, as saved, instead of assuming they were
         * the same.
         */
        private void restoreDestination() {
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setProjectionMatrix(projection, vertexSorting);
            restoreScissor();
        }

        /**
         * Blend functions and equations are restored before blend is enabled again. Unit 0's
         * binding is restored first; then the saved unit is selected and its own binding restored
         * when it differs from unit 0.
         */
        private void restoreAll() {
            restoreDestination();
            GlStateManager._blendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            if (blendEnabled) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            GlStateManager._logicOp(colorLogicOperation);
            if (colorLogicEnabled) GlStateManager._enableColorLogicOp();
            else GlStateManager._disableColorLogicOp();
            if (depthEnabled) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, shaderTexture0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(textureZeroBinding);
            GlStateManager._activeTexture(activeTexture);
            if (activeTexture != GL13.GL_TEXTURE0) GlStateManager._bindTexture(activeTextureBinding);
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            GlStateManager._clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        }

        private void restoreScissor() {
            if (scissorEnabled) {
                RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            } else {
                RenderSystem.disableScissor();
            }
        }

        /**
         * Reads a four-value GL state into a short-lived stack buffer and copies it to a heap
         * array before the stack frame is popped.
         */
        private static int[] readFourIntegers(int state) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer values = stack.mallocInt(4);
                GL11.glGetIntegerv(state, values);
                return new int[]{values.get(0), values.get(1), values.get(2), values.get(3)};
            }
        }

        private static float[] readFourFloats(int state) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer values = stack.mallocFloat(4);
                GL11.glGetFloatv(state, values);
                return new float[]{values.get(0), values.get(1), values.get(2), values.get(3)};
            }
        }
    }
}
