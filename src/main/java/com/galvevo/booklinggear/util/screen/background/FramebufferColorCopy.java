/*
 * Copies pixels from the currently bound read framebuffer into an existing 2D texture, choosing a
 * color buffer to read from when the current read buffer is GL_NONE. copyTo saves the texture
 * binding and read buffer, points them at the target, copies, and restores both afterwards. The
 * helpers pick core GL 3.0, ARB or EXT framebuffer entry points from the context's capabilities.
 * readFramebufferBinding and restoreFramebuffers let callers save and later rebind their
 * framebuffers.
 */
package com.galvevo.booklinggear.util.screen.background;

import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class FramebufferColorCopy {
    private FramebufferColorCopy() {}

    /**
     * Copies a width by height block from the source's lower-left corner into level 0 of the
     * texture at offset 0,0, so the texture needs storage at least that large. Returns false,
     * without copying, only when no readable color buffer exists.
     */
    static boolean copyTo(int texture, int width, int height) {
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);

        try {
            // With no read buffer set, glCopyTexSubImage2D has no source, so a color buffer is
            // chosen and set for this copy only.
            if (previousReadBuffer == GL11.GL_NONE) {
                int readFramebuffer = readFramebufferBinding();
                int readBuffer = colorReadBuffer(readFramebuffer);

                if (readBuffer == GL11.GL_NONE) {
                    return false;
                }

                GL11.glReadBuffer(readBuffer);
            }

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            return true;
        } finally {
            // This runs on every exit, including the early false return, so the caller's texture
            // binding and read buffer (even GL_NONE) come back unchanged.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL11.glReadBuffer(previousReadBuffer);
        }
    }

    /**
     * Core GL 3.0 and the ARB extension have separate read and draw binding points, while EXT has
     * only the single GL_FRAMEBUFFER binding.
     */
    private static boolean separateFramebuffers() {
        return GL.getCapabilities().OpenGL30 || GL.getCapabilities().GL_ARB_framebuffer_object;
    }

    static int readFramebufferBinding() {
        return separateFramebuffers()
            ? GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
            : GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
    }

    static void restoreFramebuffers(int drawFramebuffer, int readFramebuffer) {
        bindFramebuffer(GL30.GL_FRAMEBUFFER, drawFramebuffer);

        // Without separate bindings, or when both are the same framebuffer, the GL_FRAMEBUFFER
        // bind above has already set the read binding.
        if (separateFramebuffers() && readFramebuffer != drawFramebuffer) {
            bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        }
    }

    private static void bindFramebuffer(int target, int framebuffer) {
        if (GL.getCapabilities().OpenGL30) {
            GL30.glBindFramebuffer(target, framebuffer);
        } else if (GL.getCapabilities().GL_ARB_framebuffer_object) {
            ARBFramebufferObject.glBindFramebuffer(target, framebuffer);
        } else {
            EXTFramebufferObject.glBindFramebufferEXT(target, framebuffer);
        }
    }

    private static int colorReadBuffer(int readFramebuffer) {
        if (readFramebuffer == 0) {
            // For the default framebuffer, the back buffer is read if the context is
            // double-buffered, and the front buffer otherwise.
            return GL11.glGetBoolean(GL11.GL_DOUBLEBUFFER)
                ? GL11.GL_BACK
                : GL11.GL_FRONT;
        }

        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int preferredReadBuffer;

        try {
            // Temporarily bind the read framebuffer as draw target to query its draw buffer
            if (separateFramebuffers() && previousDrawFramebuffer != readFramebuffer) {
                bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readFramebuffer);
            }

            preferredReadBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        } finally {
            if (separateFramebuffers() && previousDrawFramebuffer != readFramebuffer) {
                bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            }
        }

        int maxColorAttachments = GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS);
        // The preferred buffer is used only if it is an in-range color attachment with something
        // attached. With 8 attachments, that range is GL_COLOR_ATTACHMENT0 to
        // GL_COLOR_ATTACHMENT7. Other values such as GL_NONE fall through to the scan.
        if (preferredReadBuffer >= GL30.GL_COLOR_ATTACHMENT0
            && preferredReadBuffer < GL30.GL_COLOR_ATTACHMENT0 + maxColorAttachments
            && hasColorAttachment(preferredReadBuffer)) {
            return preferredReadBuffer;
        }

        // The scan returns the lowest-numbered attachment that has an object.
        for (int index = 0; index < maxColorAttachments; index++) {
            int attachment = GL30.GL_COLOR_ATTACHMENT0 + index;
            if (hasColorAttachment(attachment)) {
                return attachment;
            }
        }

        return GL11.GL_NONE;
    }

    private static boolean hasColorAttachment(int attachment) {
        // The EXT path queries GL_FRAMEBUFFER because EXT has no separate read target.
        int objectType = GL.getCapabilities().OpenGL30
            ? GL30.glGetFramebufferAttachmentParameteri(
                GL30.GL_READ_FRAMEBUFFER,
                attachment,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
            : GL.getCapabilities().GL_ARB_framebuffer_object
                ? ARBFramebufferObject.glGetFramebufferAttachmentParameteri(
                    GL30.GL_READ_FRAMEBUFFER,
                    attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
                : EXTFramebufferObject.glGetFramebufferAttachmentParameteriEXT(
                    GL30.GL_FRAMEBUFFER,
                    attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);

        // An object type of GL_NONE means nothing is attached at that point.
        return objectType != GL11.GL_NONE;
    }
}
