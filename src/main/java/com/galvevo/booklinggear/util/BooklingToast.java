/*
 * Shows a toast with a title and an optional second line, found again by a caller-supplied token
 * so repeated calls reach one toast instead of stacking new ones. addOrUpdate retitles an existing
 * toast while addIfAbsent leaves it alone, and every setText sets newDisplay so the next draw
 * restarts the five-second timer.
 */
package com.galvevo.booklinggear.util;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraft.client.gui.toasts.IToast;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** A simple toast, keyed by a token, that can be created or retitled by its caller. */
@SideOnly(Side.CLIENT)
public final class BooklingToast implements IToast {
    /**
     * Must be non-null; returned by func_193652_b and passed as the lookup key in addOrUpdate and
     * addIfAbsent.
     */
    private final Object token;
    private String title;
    private String subtitle;
    /**
     * The delta seen on the first draw after the latest setText; visibility is measured from it.
     */
    private long firstDrawTime;
    private boolean newDisplay;

    private BooklingToast(Object token, ITextComponent title, @Nullable ITextComponent subtitle) {
        this.token = Objects.requireNonNull(token, "token");
        setText(title, subtitle);
    }

    @Override
    public Visibility func_193653_a(GuiToast toastGui, long delta) {
        // The start is captured lazily because delta is only known inside the draw call.
        if (newDisplay) {
            firstDrawTime = delta;
            newDisplay = false;
        }

        toastGui.func_192989_b().func_110434_K().func_110577_a(field_193654_a);
        GlStateManager.func_179124_c(1F, 1F, 1F);
        toastGui.func_73729_b(0, 0, 0, 64, 160, 32);

        // Without a subtitle the title sits at y 12; with one, the title moves up to 7 and the
        // subtitle goes at 18.
        if (subtitle == null) {
            toastGui.func_192989_b().field_71466_p.func_78276_b(title, 18, 12, -256);
        } else {
            toastGui.func_192989_b().field_71466_p.func_78276_b(title, 18, 7, -256);
            toastGui.func_192989_b().field_71466_p.func_78276_b(subtitle, 18, 18, -1);
        }

        // Example: first drawn at delta 1000, the toast shows until delta reaches 6000, unless
        // setText restarts the count.
        return delta - firstDrawTime < 5000L ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public Object func_193652_b() {
        return token;
    }

    private void setText(ITextComponent title, @Nullable ITextComponent subtitle) {
        this.title = Objects.requireNonNull(title, "title").func_150260_c();
        // A null subtitle stays null, which selects the single-line layout when drawing.
        this.subtitle = subtitle == null ? null : subtitle.func_150260_c();
        this.newDisplay = true;
    }

    public static void addOrUpdate(GuiToast toastGui, Object token, ITextComponent title,
            @Nullable ITextComponent subtitle) {
        BooklingToast existing = toastGui.func_192990_a(BooklingToast.class, token);
        if (existing == null) {
            toastGui.func_192988_a(new BooklingToast(token, title, subtitle));
        } else {
            existing.setText(title, subtitle);
        }
    }

    public static boolean addIfAbsent(GuiToast toastGui, Object token, ITextComponent title,
            @Nullable ITextComponent subtitle) {
        // Returns false and changes nothing when a toast with this token already exists.
        if (toastGui.func_192990_a(BooklingToast.class, token) != null) return false;
        toastGui.func_192988_a(new BooklingToast(token, title, subtitle));
        return true;
    }
}
