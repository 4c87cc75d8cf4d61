// Stand-in launcher part (not NeoForge's code): starts the game, steps 4 and 5 of the start.
package net.neoforged.launcher.game;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The game side of the launcher. The constructor starts the "Render thread", which loads the mods,
 * opens the hidden window, runs the lifecycle, opens the title screen and then runs the frame loop;
 * it returns once the loading overlay is gone. {@link #apply(String)} runs one console command on
 * the render thread and returns what was printed until the next frame was rendered.
 */
public final class GameMain implements Function<String, String> {
    private final Thread renderThread;
    private volatile Minecraft minecraft;

    public GameMain() {
        CompletableFuture<Void> booted = new CompletableFuture<>();
        renderThread = new Thread(() -> {
            try {
                ModLoading.construct();
                // A listener of the game bus beside the mods, as another mod would be: it prints each level load it gets.
                NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, event -> Console.print("LevelEvent.Load received"));
                minecraft = new Minecraft();
                ModLoading.lifecycle();
                minecraft.setScreen(new TitleScreen(true));
                whenLoaded(booted);
            } catch (Throwable throwable) {
                booted.completeExceptionally(throwable);
                return;
            }
            try {
                minecraft.run();
            } catch (Throwable throwable) {
                Console.print("The game crashed: " + throwable);
                throwable.printStackTrace();
            }
        }, "Render thread");
        renderThread.setDaemon(true);
        renderThread.start();
        try {
            booted.join();
        } catch (CompletionException exception) {
            throw new IllegalStateException("The game could not start", exception.getCause());
        }
    }

    /** Completes once the loading overlay has gone, checking every frame. */
    private void whenLoaded(CompletableFuture<Void> booted) {
        if (minecraft.getOverlay() == null) booted.complete(null);
        else minecraft.execute(() -> whenLoaded(booted));
    }

    /** Runs one command on the render thread; returns the text printed until the following frame was rendered. */
    @Override
    public synchronized String apply(String line) {
        Console.startCapture();
        try {
            if (!renderThread.isAlive()) {
                Console.print("The game has stopped");
                return Console.endCapture();
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            minecraft.execute(() -> {
                try {
                    run(line.trim(), done);
                } catch (IndexOutOfBoundsException | NumberFormatException exception) {
                    Console.print("Bad arguments: " + line);
                    afterFrames(1, done);
                } catch (RuntimeException exception) {
                    Console.print("Error: " + exception);
                    exception.printStackTrace();
                    afterFrames(1, done);
                }
            });
            while (!done.isDone() && renderThread.isAlive()) {
                try {
                    done.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | ExecutionException ignored) {
                    // Waits on while the render thread runs.
                }
            }
            if (!minecraft.isRunning()) renderThread.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        return Console.endCapture();
    }

    /** Completes the command once the given number of frames have been rendered. */
    private void afterFrames(int frames, CompletableFuture<Void> done) {
        minecraft.execute(() -> {
            if (frames <= 1) done.complete(null);
            else afterFrames(frames - 1, done);
        });
    }

    private void run(String line, CompletableFuture<Void> done) {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        int frames = 1;
        switch (words[0]) {
            case "" -> {
            }
            case "screen" -> printScreen();
            case "click" -> {
                moveTo(words[1], words[2]);
                minecraft.mouseHandler.onPress(window(), words.length > 3 ? Integer.parseInt(words[3]) : 0, 1, 0);
            }
            case "release" -> {
                moveTo(words[1], words[2]);
                minecraft.mouseHandler.onPress(window(), words.length > 3 ? Integer.parseInt(words[3]) : 0, 0, 0);
            }
            case "drag" -> {
                int modifiers = words.length > 5 ? Integer.parseInt(words[5]) : 0;
                holdModifiers(modifiers, true);
                moveTo(words[1], words[2]);
                moveTo(Double.parseDouble(words[1]) + Double.parseDouble(words[3]), Double.parseDouble(words[2]) + Double.parseDouble(words[4]));
                holdModifiers(modifiers, false);
            }
            case "scroll" -> {
                moveTo(words[1], words[2]);
                minecraft.mouseHandler.onScroll(window(), 0.0, Double.parseDouble(words[3]));
            }
            case "key" -> key(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "type" -> rest.codePoints().forEach(codePoint -> minecraft.keyboardHandler.charTyped(window(), codePoint, 0));
            case "frames" -> frames = Integer.parseInt(words[1]);
            case "resize" -> minecraft.screen.resize(minecraft, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "quit" -> {
                minecraft.stop();
                done.complete(null);
                return;
            }
            case "join" -> WorldCommands.join();
            case "leave" -> WorldCommands.leave();
            case "chat" -> WorldCommands.chat(rest);
            case "hold" -> WorldCommands.hold(words[1]);
            case "look" -> WorldCommands.look(words[1], words[2]);
            case "payload" -> PayloadRegistrar.deliver(ResourceLocation.parse(words[1]), minecraft.player).forEach(Console::print);
            default -> Console.print("Unknown command: " + words[0]);
        }
        afterFrames(frames, done);
    }

    private long window() {
        return minecraft.getWindow().getWindow();
    }

    private void moveTo(String x, String y) {
        moveTo(Double.parseDouble(x), Double.parseDouble(y));
    }

    /** Moves the pointer to a GUI position (a drag when a button is held). */
    private void moveTo(double x, double y) {
        Window gameWindow = minecraft.getWindow();
        double windowX = x * gameWindow.getScreenWidth() / gameWindow.getGuiScaledWidth();
        double windowY = y * gameWindow.getScreenHeight() / gameWindow.getGuiScaledHeight();
        if (windowX != minecraft.mouseHandler.xpos() || windowY != minecraft.mouseHandler.ypos()) {
            minecraft.mouseHandler.onMove(window(), windowX, windowY);
        }
    }

    /** Presses and releases a key, with the modifier keys of the GLFW modifier bits held meanwhile. */
    private void key(int keyCode, int modifiers) {
        holdModifiers(modifiers, true);
        minecraft.keyboardHandler.keyPress(window(), keyCode, 0, 1, modifiers);
        minecraft.keyboardHandler.keyPress(window(), keyCode, 0, 0, modifiers);
        holdModifiers(modifiers, false);
    }

    /** Holds down (or lets go of) the Shift, Ctrl and Alt keys of the GLFW modifier bits. */
    private static void holdModifiers(int modifiers, boolean down) {
        int[] modifierKeys = {340, 341, 342};
        for (int bit = 0; bit < modifierKeys.length; bit++) {
            if ((modifiers & 1 << bit) != 0) InputConstants.setKeyDown(modifierKeys[bit], down);
        }
    }

    /** Prints the screen: class and title, each widget, the frame-rate cap, and the strings (and coloured runs) drawn in the last frame. */
    private void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            Console.print("screen: none");
        } else {
            Console.print("screen: " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
            printChildren(screen, "  ");
        }
        Console.print("frame limit: " + minecraft.currentFramerateLimit());
        Console.print("text:");
        for (String text : minecraft.getLastFrameText()) Console.print("  " + text);
        if (!minecraft.getLastFrameColors().isEmpty()) Console.print("colors:");
        for (String run : minecraft.getLastFrameColors()) Console.print("  " + run);
    }

    private void printChildren(ContainerEventHandler container, String indent) {
        for (GuiEventListener child : container.children()) {
            if (child instanceof AbstractWidget widget) {
                Console.print(indent + widget.getClass().getName() + " [" + widget.getX() + "," + widget.getY() + " "
                        + widget.getWidth() + "x" + widget.getHeight() + "] \"" + widget.getMessage().getString()
                        + "\" active=" + widget.active + " visible=" + widget.visible);
            } else {
                Console.print(indent + child.getClass().getName());
            }
            if (child instanceof ContainerEventHandler nested) printChildren(nested, indent + "  ");
        }
    }
}
