// Stand-in for Minecraft 1.21.1's Minecraft (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.extensions.IMinecraftExtension;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * The game client: its window, screens and world, and the frame loop ({@link #run()}) that runs
 * queued tasks, ticks 20 times a second and renders the current screen each frame.
 */
public class Minecraft implements IMinecraftExtension, Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;
    private static final long TICK_MILLIS = 50L;

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final Gui gui;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    @Nullable
    public Screen screen;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public HitResult hitResult;
    private final Window window;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final SoundManager soundManager = new SoundManager(options);
    private final ToastComponent toasts;
    private final GameNarrator narrator = new GameNarrator();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderTarget mainRenderTarget;
    /** Screens below the current one (NeoForge's GUI layers), the nearest first. */
    private final Deque<Screen> guiLayers = new ArrayDeque<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private Overlay overlay;
    private InputType lastInputType = InputType.NONE;
    private volatile boolean running = true;
    private long nextTickMillis;
    private List<String> lastFrameText = List.of();
    private List<String> lastFrameColors = List.of();

    /** Opens the hidden window on the calling thread, which becomes the render thread. */
    public Minecraft() {
        instance = this;
        RenderSystem.initRenderThread();
        this.window = new Window(854, 480, "Minecraft* 1.21.1");
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        this.gui = new Gui(this);
        this.toasts = new ToastComponent(this);
        this.nextTickMillis = Util.getMillis();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs frames until {@link #stop()}, then posts GameShuttingDownEvent and closes the window. */
    public void run() {
        try {
            while (running) {
                runTick();
            }
        } finally {
            NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
            window.close();
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Queues a task for the render thread; it runs at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One frame: the tasks queued before it, the ticks that are due, the render, then the frame-rate wait. */
    private void runTick() {
        long frameStart = Util.getMillis();
        for (int count = tasks.size(); count > 0 && running; count--) {
            tasks.poll().run();
        }
        RenderSystem.replayQueue();
        for (int ticks = 0; ticks < 10 && Util.getMillis() >= nextTickMillis; ticks++) {
            tick();
            nextTickMillis += TICK_MILLIS;
        }
        if (Util.getMillis() >= nextTickMillis) nextTickMillis = Util.getMillis();
        render();
        long wait = frameStart + 1000L / Math.max(1, getFramerateLimit()) - Util.getMillis();
        if (running && wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException exception) {
                running = false;
            }
        }
    }

    /** The frame-rate cap: the window's limit in a world, 60 in the menus. */
    private int getFramerateLimit() {
        return level != null || screen == null && overlay == null ? window.getFramerateLimit() : 60;
    }

    private void tick() {
        if (screen != null && overlay == null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Renders the layers and the current screen (with NeoForge's Render events), then the overlay. */
    private void render() {
        mainRenderTarget.bindWrite(true);
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        Screen current = screen;
        if (current != null) {
            for (var below = guiLayers.descendingIterator(); below.hasNext(); ) {
                below.next().renderWithTooltip(graphics, -1, -1, 0.0F);
            }
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(current, graphics, mouseX, mouseY, 0.0F)).isCanceled()) {
                current.renderWithTooltip(graphics, mouseX, mouseY, 0.0F);
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, graphics, mouseX, mouseY, 0.0F));
        }
        if (overlay != null) overlay.render(graphics, mouseX, mouseY, 0.0F);
        graphics.flush();
        lastFrameText = List.copyOf(graphics.drawnText());
        lastFrameColors = List.copyOf(graphics.drawnColors());
        window.updateDisplay();
    }

    /** Stand-in only: the strings drawn in the last frame, as "X,Y: text". */
    public List<String> getLastFrameText() {
        return lastFrameText;
    }

    /** Stand-in only: the coloured runs of styled text in the last frame, as "X,Y #RRGGBB: text". */
    public List<String> getLastFrameColors() {
        return lastFrameColors;
    }

    /** Stand-in only: the frame-rate cap in force now (what {@link #getFramerateLimit()} gives, mixins included). */
    public int currentFramerateLimit() {
        return getFramerateLimit();
    }

    /**
     * Shows a screen ({@code null} closes it; without a world that shows the title screen). Posts
     * ScreenEvent.Opening (which may cancel or replace it), then Closing and {@code removed()} for the
     * old screen, drops the GUI layers, and initialises the new one at the GUI size.
     */
    public void setScreen(@Nullable Screen guiScreen) {
        if (guiScreen == null && level == null) guiScreen = new TitleScreen(false);
        clearGuiLayers();
        Screen old = screen;
        if (guiScreen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, guiScreen));
            if (opening.isCanceled()) return;
            guiScreen = opening.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Opens a screen over the current one, which stays below (NeoForge's GUI layers). */
    @Override
    public void pushGuiLayer(Screen layer) {
        if (screen != null) guiLayers.push(screen);
        screen = layer;
        layer.added();
        layer.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Closes the top layer and shows the one below again without rebuilding it; with no layer, closes the screen. */
    @Override
    public void popGuiLayer() {
        if (guiLayers.isEmpty()) {
            setScreen(null);
            return;
        }
        if (screen != null) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(screen));
            screen.removed();
        }
        screen = guiLayers.pop();
    }

    private void clearGuiLayers() {
        while (!guiLayers.isEmpty()) {
            Screen top = screen;
            if (top != null) {
                NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(top));
                top.removed();
            }
            screen = guiLayers.pop();
        }
    }

    /** Opens the game menu (Escape in a world). */
    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    @Nullable
    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return true;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType lastInputType) {
        this.lastInputType = lastInputType;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ProfilerFiller getProfiler() {
        return InactiveProfiler.INSTANCE;
    }
}
