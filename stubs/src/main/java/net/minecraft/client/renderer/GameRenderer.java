// Stand-in for Minecraft 1.21.1's GameRenderer (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

/** The game's renderer; the stand-in loads none of the game's own shaders. */
public class GameRenderer {
    /** The game's position + texture shader; null, since the stand-in loads no game shaders. */
    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    /** The game's position + texture + colour shader; null, since the stand-in loads no game shaders. */
    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }
}
