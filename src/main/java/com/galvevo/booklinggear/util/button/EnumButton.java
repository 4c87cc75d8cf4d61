/*
 * Holds one value of type T, steps it forward or backward, and shows a label computed from that
 * value. Both constructors end up storing a step function; the list form builds one that wraps
 * around a frozen copy of the choices. Left click, right click, scrolling and the left and right
 * arrow keys all go through cycle. That method checks that the button is active and visible,
 * computes the next value, calls the change callback and then rebuilds the label. setValue changes
 * the value and label without calling the callback.
 */
package com.galvevo.booklinggear.util.button;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * Button that cycles through a list of values / explicit next-value function,
 * rendering the label derived from the current value.
 */
@OnlyIn(Dist.CLIENT)
public final class EnumButton<T> extends Button {
    private final BiFunction<T, Integer, T> nextValue;
    private final Function<T, Component> label;
    private final Consumer<T> onChange;
    private T value;
    /**
     * An empty name makes narration fall back to the base message.
     */
    private Component narrationName = Component.empty();

    public EnumButton(List<T> choices, T initialValue, Function<T, Component> label, Consumer<T> onChange) {
        this(initialValue, wrapping(choices), label, onChange);
    }

    public EnumButton(T initialValue, BiFunction<T, Integer, T> nextValue, Function<T, Component> label, Consumer<T> onChange) {
        // The builder's press action does nothing because onPress is overridden. The 100 by 20
        // bounds at the origin are a default that callers replace through bounds.
        super(builder(Component.empty(), button -> {
        }).bounds(0, 0, 100, 20));
        this.nextValue = java.util.Objects.requireNonNull(nextValue, "nextValue");
        this.label = java.util.Objects.requireNonNull(label, "label");
        this.onChange = java.util.Objects.requireNonNull(onChange, "onChange");
        // Going through setValue sets the label before the first render; the initial value is not
        // checked against any list of choices.
        setValue(initialValue);
    }

    private static <T> BiFunction<T, Integer, T> wrapping(List<T> choices) {
        // Copying freezes the choices, so later changes to the caller's list do not affect
        // cycling; List.copyOf also rejects null elements.
        List<T> values = List.copyOf(choices);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("An enum button needs at least one choice");
        }
        return (current, direction) -> {
            int index = values.indexOf(current);
            // A value not in the list jumps to the first choice going forward or the last going
            // back. Otherwise floorMod wraps: index 0 with direction -1 among three choices gives
            // floorMod(-1, 3) = 2, the last choice.
            int next = index < 0 ? (direction > 0 ? 0 : values.size() - 1)
                    : Math.floorMod(index + direction, values.size());
            return values.get(next);
        };
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        refreshLabel();
    }

    public void refreshLabel() {
        setMessage(label.apply(value));
    }

    public EnumButton<T> bounds(int x, int y, int width, int height) {
        setX(x);
        setY(y);
        setWidth(width);
        this.height = height;
        return this;
    }

    public EnumButton<T> narrationName(Component name) {
        this.narrationName = java.util.Objects.requireNonNull(name, "name");
        return this;
    }

    public boolean cycle(int direction) {
        // Only single steps are accepted, and every caller in this class passes -1 or 1.
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("Enum cycle direction must be -1 or 1");
        }
        // Returning false lets callers skip the click sound and leave the event unhandled.
        if (!active || !visible) return false;
        value = nextValue.apply(value, direction);
        // The callback sees the new value before the label is refreshed.
        onChange.accept(value);
        refreshLabel();
        return true;
    }

    @Override
    public void onPress() {
        // Holding shift reverses the direction, so a shift-click or shift-activation steps
        // backward.
        cycle(Screen.hasShiftDown() ? -1 : 1);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the right button (1) is handled here. Other buttons go to the base class, whose
        // left click reaches onPress.
        if (button != 1) return super.mouseClicked(mouseX, mouseY, button);
        // The sound plays only when a step actually happened.
        if (!isMouseOver(mouseX, mouseY) || !cycle(-1)) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalDelta, double delta) {
        // Scrolling up (positive delta) steps backward and scrolling down steps forward. A zero
        // delta or a pointer outside the button is ignored.
        return delta != 0 && isMouseOver(mouseX, mouseY) && cycle(delta > 0 ? -1 : 1);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The arrows act only while focused, with left stepping back. Other keys such as Enter go
        // to the base class and then onPress.
        if (isFocused() && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)) {
            if (!cycle(keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1)) return false;
            playDownSound(Minecraft.getInstance().getSoundManager());
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        // With a name set, narration reads like "Mode: Fast", combining the name with the current
        // label.
        return narrationName.getString().isEmpty()
                ? super.createNarrationMessage()
                : narrationName.copy().append(": ").append(getMessage());
    }
}
