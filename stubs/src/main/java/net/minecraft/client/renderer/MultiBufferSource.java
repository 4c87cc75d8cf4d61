// Stand-in for Minecraft 1.21.1's MultiBufferSource (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

/** Buffers that batched drawing writes into. */
public interface MultiBufferSource {
    /** The immediate buffer source; {@link #endBatch()} draws what was batched (nothing here). */
    class BufferSource implements MultiBufferSource {
        protected BufferSource() {
        }

        public void endBatch() {
        }
    }
}
