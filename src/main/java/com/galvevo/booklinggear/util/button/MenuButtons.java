/*
 * Factory methods that return Button.Builder instances with shared translated labels, fixed sizes
 * and, where needed, custom button classes. Plain labels use the standard builder. Styled ones use
 * StyledBuilder, which keeps a factory so that build() creates an XButton, PlusMinusButtons,
 * InfoButton or anonymous Button subclass instead of a plain Button, while callers still set
 * position through the usual builder calls. The comments toggle writes its new state to MenuData
 * and updates its own label.
 */
package com.galvevo.booklinggear.util.button;

import com.galvevo.booklinggear.data.MenuData;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MenuButtons {
    /**
     * Only the static factories are used; the class is never instantiated.
     */
    private MenuButtons() {
    }

    public static Button.Builder builder(Component label, Button.OnPress action) {
        return Button.builder(label, action);
    }

    public static Button.Builder save(Button.OnPress action) {
        return builder(Component.translatable("booklinggear.gui.save"), action);
    }

    public static Button.Builder cancel(Button.OnPress action) {
        return builder(Component.translatable("booklinggear.gui.cancel"), action);
    }

    public static Button.Builder back(Button.OnPress action) {
        return builder(Component.translatable("booklinggear.gui.back"), action);
    }

    public static Button.Builder done(Button.OnPress action) {
        return builder(Component.translatable("booklinggear.gui.done"), action);
    }

    public static Button.Builder edit(Button.OnPress action) {
        return builder(Component.translatable("booklinggear.gui.edit"), action);
    }

    public static Button.Builder comments(java.util.function.BooleanSupplier enabled, java.util.function.Consumer<Boolean> changed) {
        // The initial label reads the supplier once. Each press negates the supplier's current
        // value rather than trusting the label, so the toggle stays in step if the setting changes
        // elsewhere.
        return builder(commentsLabel(enabled.getAsBoolean()), button -> {
            boolean next = !enabled.getAsBoolean();
            // The setting is saved first, then the label changes, then the caller is notified with
            // state that is already stored.
            MenuData.setCommentsEnabled(next);
            button.setMessage(commentsLabel(next));
            changed.accept(next);
        });
    }

    private static Component commentsLabel(boolean enabled) {
        return Component.translatable(enabled ? "booklinggear.config.comments.on" : "booklinggear.config.comments.off");
    }

    public static Button.Builder remove(Button.OnPress action) {
        // XButton supplies its own label, so StyledBuilder starts empty; the button is a fixed 20
        // by 20 square.
        return new StyledBuilder(action, SymbolButton.XButton::new).size(20, 20);
    }

    public static Button.Builder reset(Button.OnPress action) {
        // Uses a literal arrow glyph rather than a translation key, sized like the remove button.
        return builder(Component.literal("↶"), action).size(20, 20);
    }

    public static Button.Builder resetText(Button.OnPress action) {
        return builder(Component.translatable("booklinggear.gui.reset"), action);
    }

    public static Button.Builder paletteAdd(Button.OnPress action) {
        return new StyledBuilder(action, builder -> new SymbolButton.PlusMinusButtons(builder, true));
    }

    public static Button.Builder paletteRemove(Button.OnPress action) {
        return new StyledBuilder(action, builder -> new SymbolButton.PlusMinusButtons(builder, false));
    }

    public static Button.Builder info(Button.OnPress action) {
        return new StyledBuilder(action, InfoButton::new);
    }

    public static Button.Builder info(Component help) {
        return info(List.of(help));
    }

    public static Button.Builder info(List<Component> help) {
        // The help lines are copied once when the builder is made, so every button built from it
        // shares that snapshot.
        List<Component> lines = help.stream().<Component>map(Component::copy).toList();
        // The press action does nothing; the button exists only for its tooltip.
        return new StyledBuilder(button -> {
        }, builder -> new InfoButton(builder, lines)).size(20, 20);
    }

    public static Button.Builder layeredInfo(Component help) {
        // Passing false keeps the help out of the standard tooltip slot, so the screen must draw
        // it through InfoButton.renderTooltip.
        return new StyledBuilder(button -> {
        }, builder -> new InfoButton(builder, List.of(help), false)).size(20, 20);
    }

    public static Button.Builder action(Component label, Button.OnPress action) {
        return new StyledBuilder(label, action, builder -> new Button(builder) {
            @Override
            public boolean isHoveredOrFocused() {
                // The button highlights on mouse hover, or on focus only when the last input came
                // from the keyboard, so a button focused by a click does not stay highlighted
                // after the mouse leaves.
                return isHovered() || (isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard());
            }
        });
    }

    private static final class StyledBuilder extends Button.Builder {
        private final Function<Button.Builder, Button> factory;

        private StyledBuilder(Button.OnPress action, Function<Button.Builder, Button> factory) {
            this(Component.empty(), action, factory);
        }

        private StyledBuilder(Component label, Button.OnPress action, Function<Button.Builder, Button> factory) {
            super(label, action);
            this.factory = factory;
        }

        @Override
        public Button build() {
            // Passing the factory to the base build makes the result the styled subclass, which
            // still receives this builder's settings through its constructor.
            return super.build(factory);
        }
    }
}
