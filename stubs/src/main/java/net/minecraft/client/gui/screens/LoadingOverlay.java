// Stand-in for Minecraft 1.21.1's LoadingOverlay (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ReloadInstance;

/**
 * Shown while resources reload. When the reload is done it reports the result, then fades out
 * for a second and removes itself.
 */
public class LoadingOverlay extends Overlay {
    private static final long FADE_OUT_TIME = 1000L;
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private long fadeOutStart = -1L;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        if (fadeOutStart == -1L && reload.done().isDone()) {
            fadeOutStart = now;
            try {
                reload.done().join();
            } catch (CompletionException exception) {
                onFinish.accept(Optional.of(exception.getCause()));
                return;
            }
            onFinish.accept(Optional.empty());
        }
        if (fadeOutStart != -1L && now - fadeOutStart >= FADE_OUT_TIME) {
            minecraft.setOverlay(null);
        }
    }
}
