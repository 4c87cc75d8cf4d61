/*
 * Client-only mod-bus setup. Client setup starts an asynchronous update check and loads the JSON
 * warning list. It then registers position configs for three config buttons: the title-screen
 * banner, the pause-screen banner and the options-screen book. Each config ties together its
 * offset values, a GuiExecutor getter, a preview factory and a base point computed from the screen
 * width and height. The class also adds the preview reload listener and loads three shaders into
 * static fields. A shader that fails to load leaves its field null.
 */
package com.galvevo.booklinggear;

import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.galvevo.booklinggear.screen.config.warning.JsonWarningList;
import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;
import com.galvevo.booklinggear.screen.drag.PreviewContext;
import com.galvevo.booklinggear.update.UpdateAnnouncer;
import com.galvevo.booklinggear.update.WorkerUpdater;
import com.galvevo.booklinggear.util.CustomImageButton;
import com.galvevo.booklinggear.util.button.MirroredImageButton;
import com.galvevo.booklinggear.util.screen.glow.ButtonGlow;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = BooklingGear.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class BooklingGearClient {

    /**
     * These ids match the literal option ids GuiExecutor passes to GeneralConfigScreen, so both
     * sides must change together.
     */
    public static final String ID_BANNER = "booklinggear:banner_button";
    public static final String ID_BANNER_PAUSE = "booklinggear:banner_button_pause";
    public static final String ID_BOOK = "booklinggear:book_button";
    /**
     * Each field is assigned by its registerShader callback in onRegisterShaders and is null until
     * then or after a failed load.
     */
    @OnlyIn(Dist.CLIENT)
    public static ShaderInstance BUTTON_GLOW_SHADER;
    public static ShaderInstance BUTTON_GOLD_SPARK_SHADER;
    public static ShaderInstance SCROLL_EDGE_SHADER;

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers this block to the main thread after parallel mod setup, so the
        // builder registry and config reads are not touched from worker threads.
        event.enqueueWork(() -> {
            String mcVersion = SharedConstants.getCurrentVersion().getName();
            // fetchAll returns a future. This callback runs whenever the results arrive, possibly
            // after the rest of the block has finished.
            WorkerUpdater.fetchAll(mcVersion).thenAccept(results -> {
                for (WorkerUpdater.Result res : results) {
                    String modId = res.projectId();
                    Optional<? extends ModContainer> modOpt = ModList.get().getModContainerById(modId);
                    // Results whose project id is not a loaded mod are skipped, since there is no
                    // installed version to compare.
                    if (modOpt.isEmpty()) continue;

                    String currentVer = modOpt.get().getModInfo().getVersion().toString();
                    String displayName = modOpt.get().getModInfo().getDisplayName();

                    // Only a version mismatch is queued, carrying both versions and the download
                    // url. A matching version is just logged at debug level.
                    if (!WorkerUpdater.isSameVersion(res.latestVersion(), currentVer)) {
                        UpdateAnnouncer.queue(modId, displayName, res.latestVersion(), currentVer, res.url());
                    } else {
                        BooklingGear.LOGGER.debug("[{}] up to date ({})", displayName, currentVer);
                    }
                }
            });
            // Loaded on the main thread, independently of the update check above.
            JsonWarningList.load();

            // Title-screen banner. Its base sits left of the centred 200-wide button column: on a
            // 480x270 screen, x = 240-100-22 = 118 and y = 67+48+52 = 167. Banner_Offset_X/Y are
            // relative to that point.
            ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder
                    .forButton(ID_BANNER, ModConfiguration.BANNER_OFFSET_X, ModConfiguration.BANNER_OFFSET_Y)
                    .group("banner")
                    .label(Component.translatable("booklinggear.button.banner"))
                    .screen(TitleScreen.class, () -> new TitleScreen(false))
                    .getter(GuiExecutor::getBannerButton)
                    .preview(bannerPreviewFactory())
                    .activeWhen(ModConfiguration.MAIN::get)
                    .base((sw, sh) -> new ButtonPositionConfigBuilder.Point(
                            sw / 2 - 100 - 22, sh / 4 + 48 + 52
                    ))
                    .build());
            // Ties the banner id to the given vanilla element id in the compatibility layer.
            Compat.registerAnchor(ID_BANNER, "mc_titlescreen_options_button");

            // The pause banner shares group "banner" and the getBannerButton getter, because
            // GuiExecutor keeps a single last banner for both screens. Its base is 2 px further
            // left and 8 px lower than the title banner's.
            ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder
                    .forButton(ID_BANNER_PAUSE, ModConfiguration.BANNER_PAUSE_OFFSET_X, ModConfiguration.BANNER_PAUSE_OFFSET_Y)
                    .group("banner")
                    .label(Component.translatable("booklinggear.button.banner"))
                    .screen(PauseScreen.class, () -> new PauseScreen(true))
                    .getter(GuiExecutor::getBannerButton)
                    .preview(bannerPreviewFactory())
                    .activeWhen(ModConfiguration.MAIN::get)
                    .base((sw, sh) -> new ButtonPositionConfigBuilder.Point(
                            sw / 2 - 100 - 24, sh / 4 + 48 + 60
                    ))
                    .build());
            Compat.registerAnchor(ID_BANNER_PAUSE, "mc_pausescreen_advancements_button");

            // The book button has no group, and its base uses sh/6. On a 480x270 screen that gives
            // x = 240-100-77 = 63 and y = 45+48+64+2 = 159.
            ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder
                    .forButton(ID_BOOK, ModConfiguration.BOOK_OFFSET_X, ModConfiguration.BOOK_OFFSET_Y)
                    .label(Component.translatable("booklinggear.button.book"))
                    .screen(OptionsScreen.class, () -> new OptionsScreen(new TitleScreen(false), Minecraft.getInstance().options))
                    .getter(GuiExecutor::getBookButton)
                    .preview(bookPreviewFactory())
                    .activeWhen(ModConfiguration.MAIN::get)
                    .base((sw, sh) -> new ButtonPositionConfigBuilder.Point(
                            sw / 2 - 100 - 77, sh / 6 + 48 + 64 + 2
                    ))
                    .build());
        });
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The reload listener for PreviewContext runs with the other client resource reload
        // listeners.
        event.registerReloadListener(PreviewContext.reloadListener());
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent e) {
        // The button editor's render resources are dropped before the three shaders below are
        // created again.
        ButtonEditorSession.clearRenderResources();
        try {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(BooklingGear.MOD_ID, "button_glow");
            // Each shader is loaded in its own try, so a missing or broken one does not stop the
            // other two. The callback stores the loaded instance in the static field.
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), id, DefaultVertexFormat.POSITION),
                    s -> BUTTON_GLOW_SHADER = s);
        } catch (IOException ex) {
            // Set to null explicitly so a shader from an earlier load is not kept after a failed
            // one.
            BUTTON_GLOW_SHADER = null;
            BooklingGear.LOGGER.error("Failed to load button_glow shader", ex);
        }
        try {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(BooklingGear.MOD_ID, "button_gold_sparks");
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), id, DefaultVertexFormat.POSITION),
                    s -> BUTTON_GOLD_SPARK_SHADER = s);
        } catch (IOException ex) {
            BUTTON_GOLD_SPARK_SHADER = null;
            BooklingGear.LOGGER.error("Failed to load button_gold_sparks shader", ex);
        }
        try {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(BooklingGear.MOD_ID, "scroll_edge");
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), id, DefaultVertexFormat.POSITION),
                    s -> SCROLL_EDGE_SHADER = s);
        } catch (IOException ex) {
            SCROLL_EDGE_SHADER = null;
            BooklingGear.LOGGER.error("Failed to load scroll_edge shader", ex);
        }
    }

    /**
     * MIRROR is read each time a preview is created, so a toggled value shows on the next preview.
     * The click handler does nothing.
     */
    private static ButtonPositionConfigBuilder.PreviewFactory bannerPreviewFactory() {
        return (x, y) -> {
            boolean mirror = ModConfiguration.MIRROR.get();
            // Same size, textures and overlay as the live banner in GuiExecutor, so the preview
            // looks like it.
            return new MirroredImageButton(x, y, 22, 8, 0, 0, 8, GuiExecutor.BANNER_TEXTURE, 22, 16, b -> {
            }, Component.empty(), mirror, GuiExecutor.TEXT_OVERLAY);
        };
    }

    private static ButtonPositionConfigBuilder.PreviewFactory bookPreviewFactory() {
        // Wrapped with ButtonGlow.textured using the same texture and 20x40 dimensions as the live
        // book button.
        return (x, y) -> ButtonGlow.textured(new CustomImageButton(
                x, y, 20, 20, 0, 0, 20,
                GuiExecutor.BOOK_TEXTURE, 20, 40, b -> {
        }, Component.empty()), GuiExecutor.BOOK_TEXTURE, 20, 40);
    }
}
