package com.galvevo.booklinggear.util.screen.background;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Фоновые слои для UI-экранов мода (только клиентская отрисовка).
 */
@OnlyIn(Dist.CLIENT)
public final class Background {

    /**
     * The texture is sampled as a 32x32 tile; both surface variants pass 32, 32 as its size.
     */
    public static final ResourceLocation DIRT_TEXTURE = ResourceLocation.fromNamespaceAndPath("booklinggear",
            "textures/gui/options_background.png");

    // Utility-класс: экземпляр не создаём, методы статические
    private Background() {}

    // /////////////////// ВАРИАНТЫ ПОВЕРХНОСТИ ///////////////////

    /**
     * Рисует затемнённую плиточную текстуру на весь экран.
     *
     * @param screen   экран
     * @param graphics GuiGraphics экрана
     */
    public static void dirt(Screen screen, GuiGraphics graphics) {
        // The tint stays on the GuiGraphics until reset, so it is put back to white right after
        // the blit.
        graphics.setColor(0.25F, 0.25F, 0.25F, 1.0F);
        graphics.blit(DIRT_TEXTURE, 0, 0, 0, 0,
                screen.width, screen.height, 32, 32);
        // Without this reset, everything drawn afterwards would stay at quarter brightness.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Фон списков: та же плиточная текстура, но затемнённая сильнее,
     * в пределах заданного региона.
     *
     * @param graphics GuiGraphics экрана
     * @param left     левая граница поверхности
     * @param top      верхняя граница поверхности
     * @param right    правая граница поверхности
     * @param bottom   нижняя граница поверхности
     */
    public static void list(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // One eighth brightness, darker than the full-screen variant, so lists stand out from the
        // background.
        graphics.setColor(0.125F, 0.125F, 0.125F, 1.0F);
        // Texture offsets equal the region's screen position, so the pattern lines up with the
        // full-screen variant drawn at offset 0.
        graphics.blit(DIRT_TEXTURE, left, top, left, top,
                right - left, bottom - top, 32, 32);
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    // /////////////////// СОСТАВНЫЕ СЛОИ ///////////////////

    /**
     * Полупрозрачное затемнение области содержимого и полоски градиента
     * вдоль её верхней и нижней кромок. Отступы сверху и снизу — по 32.
     *
     * @param graphics GuiGraphics экрана
     * @param width    ширина экрана
     * @param height   высота экрана
     */
    public static void body(GuiGraphics graphics, int width, int height) {
        // Default layout: a 32-pixel header band and a 32-pixel footer band stay undarkened.
        body(graphics, width, height, /* contentTop= */ 32, /* footerHeight= */ 32);
    }

    public static void body(GuiGraphics graphics, int width, int height,
                            int contentTop, int footerHeight) {
        // For example, a height of 240 with a 32 footer gives bottom 208, so the overlay covers
        // rows 32 to 208.
        int bottom = height - footerHeight;
        // Центральное затемнение
        graphics.fill(0, contentTop, width, bottom, 0x80000000);
        // Полоски вдоль границ поверхности
        strips(graphics, 0, contentTop, width, bottom);
    }

    /**
     * Рисует полоски-тени на верхней и нижней границе заданного региона.
     *
     * @param graphics GuiGraphics экрана
     * @param left     левая граница поверхности
     * @param top      верхняя граница поверхности
     * @param right    правая граница поверхности
     * @param bottom   нижняя граница поверхности
     */
    public static void strips(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Полоска сверху
        graphics.fillGradient(left, top, right, top + 4, 0xFF000000, 0x00000000);
        // Полоска снизу
        graphics.fillGradient(left, bottom - 4, right, bottom, 0x00000000, 0xFF000000);
    }

}
