/*
 * Game-bus screen listener that adds the live config button to vanilla screens after they
 * initialise. The Button_Type config chooses a banner on the title and pause screens or a book on
 * the options screen. Nothing is added when the config screen setting is off. Each button is
 * created at 0,0 and kept in a static field; getBannerButton and getBookButton return it, and the
 * position configs in BooklingGearClient use them as getters. Both buttons draw a glow before
 * their normal render and a surface layer after it, then open GeneralConfigScreen with an option
 * id. Glow, surface and opening are all suppressed while the button editor session is active.
 */
package com.galvevo.booklinggear;

import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;
import com.galvevo.booklinggear.screen.selection.GeneralConfigScreen;
import com.galvevo.booklinggear.util.CustomImageButton;
import com.galvevo.booklinggear.util.button.MirroredImageButton;
import com.galvevo.booklinggear.util.screen.GuiType;
import com.galvevo.booklinggear.util.screen.glow.ButtonGlow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.jetbrains.annotations.NotNull;

@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class GuiExecutor {

    public static final ResourceLocation BANNER_TEXTURE = ResourceLocation.fromNamespaceAndPath(BooklingGear.MOD_ID, "textures/gui/config_banner.png");
    public static final ResourceLocation TEXT_OVERLAY = ResourceLocation.fromNamespaceAndPath(BooklingGear.MOD_ID, "textures/gui/config_banner_text.png");
    public static final ResourceLocation BOOK_TEXTURE = ResourceLocation.fromNamespaceAndPath(BooklingGear.MOD_ID, "textures/gui/config_book.png");

    /**
     * Only the most recent instance is held. Each matching screen init replaces it, and nothing
     * clears it when the screen closes or Button_Type changes.
     */
    private static MirroredImageButton lastBannerButton;
    private static CustomImageButton lastBookButton;

    // ---------------- NeoForge ScreenEvent.Init.Post ----------------
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // When disabled, no button is added and the stored fields keep whatever was set earlier.
        if (!ModConfiguration.MAIN.get()) return;

        GuiType guiType = ModConfiguration.GUI_TYPE.get();
        Screen currentScreen = event.getScreen();

        if (guiType == GuiType.BANNER) {
            if (currentScreen instanceof TitleScreen || currentScreen instanceof PauseScreen) {

                // Per-button preview id.
                final String previewOptionId = (currentScreen instanceof TitleScreen)
                        ? "booklinggear:banner_button"
                        : "booklinggear:banner_button_pause";

                boolean mirrorTexture = ModConfiguration.MIRROR.get();

                // Created at 0,0; this method never sets a final position.
                MirroredImageButton configButton = new MirroredImageButton(
                        0, 0, 22, 8, 0, 0, 8,
                        BANNER_TEXTURE, 22, 16,
                        button -> openConfig(currentScreen, previewOptionId),
                        Component.empty(), mirrorTexture, TEXT_OVERLAY
                ) {
                    @Override
                    public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                        // Order matters: the glow is drawn under the button texture and the
                        // surface over it. alpha is the widget's own inherited field.
                        renderMenuGlow(graphics, this, alpha);
                        super.renderWidget(graphics, mouseX, mouseY, partialTick);
                        renderMenuSurface(graphics, this, alpha);
                    }
                };
                // Stored before the button is added to the screen, so getBannerButton returns it
                // as soon as init finishes.
                lastBannerButton = configButton;
                event.addListener(configButton);
            }
        } else if (guiType == GuiType.BOOK) {
            // The pattern binding gives openConfig the screen as its parent.
            if (currentScreen instanceof OptionsScreen options) {
                CustomImageButton bookButton = new CustomImageButton(
                        0, 0, 20, 20, 0, 0, 20,
                        BOOK_TEXTURE, 20, 40,
                        button -> openConfig(options, "booklinggear:book_button"),
                        Component.empty()
                ) {
                    @Override
                    public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                        renderMenuGlow(graphics, this, alpha);
                        super.renderWidget(graphics, mouseX, mouseY, partialTick);
                        renderMenuSurface(graphics, this, alpha);
                    }
                };
                lastBookButton = bookButton;
                // Unlike the banner, the book is also passed through ButtonGlow.textured, with the
                // same arguments as bookPreviewFactory.
                ButtonGlow.textured(bookButton, BOOK_TEXTURE, 20, 40);
                event.addListener(bookButton);
            }
        }
    }

    /**
     * Returns null before the first matching screen init. Afterwards it may return a button from a
     * screen that is no longer shown.
     */
    public static AbstractWidget getBannerButton() {
        return lastBannerButton;
    }

    public static AbstractWidget getBookButton() {
        return lastBookButton;
    }

    private static void renderMenuGlow(GuiGraphics graphics,
                                       AbstractWidget button,
                                       float alpha) {
        // Hidden, inactive or fully transparent buttons get no glow, and nothing is drawn while
        // the button editor is active.
        if (!button.visible || !button.active) return;
        if (alpha <= 0.0f) return;
        if (ButtonEditorSession.isActive()) return;

        // Passes the screen Minecraft is currently showing, not the screen the button was built
        // for.
        ButtonGlow.renderMenu(
                graphics,
                Minecraft.getInstance().screen,
                button,
                alpha
        );
    }
    private static void renderMenuSurface(GuiGraphics graphics,
                                          AbstractWidget button,
                                          float alpha) {
        // Same guards as renderMenuGlow, so both layers are present together or skipped together.
        if (!button.visible || !button.active) return;
        if (alpha <= 0.0f) return;
        if (ButtonEditorSession.isActive()) return;

        ButtonGlow.renderMenuSurface(
                graphics,
                Minecraft.getInstance().screen,
                button,
                alpha
        );
    }

    // Opens the config screen for the given option id, unless the button editor is active
    private static void openConfig(Screen parentScreen, String optionId) {
        // A click while the editor is active is ignored.
        if (ButtonEditorSession.isActive()) return;
        Minecraft.getInstance().setScreen(new GeneralConfigScreen(parentScreen, optionId));
    }

}
