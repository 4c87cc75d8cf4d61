// Stand-in for Minecraft 1.21.1's EditBox (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A one-line text field: typing inserts at the cursor (replacing the selection), Backspace/Delete
 * remove, Left/Right/Home/End move (Shift extends the selection). The responder hears every change
 * of value or cursor. Enter is not consumed.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        return Component.translatable("gui.narrate.editBox", getMessage(), value);
    }

    /** Sets the text (cut to the max length) if the filter accepts it; the cursor goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        setHighlightPos(cursorPos);
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    /** The selected text. */
    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** Replaces the selection with {@code textToWrite}, dropping disallowed characters and what exceeds the max length. */
    public void insertText(String textToWrite) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        String text = filterText(textToWrite);
        if (text.length() > room) {
            if (Character.isHighSurrogate(text.charAt(room - 1))) room--;
            text = text.substring(0, room);
        }
        String newValue = new StringBuilder(value).replace(start, end, text).toString();
        if (!filter.test(newValue)) return;
        value = newValue;
        setCursorPosition(start + text.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    /** Deletes the selection, or the characters between the cursor and {@code pos}. */
    private void deleteCharsToPos(int pos) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start == end) return;
        String newValue = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(newValue)) return;
        value = newValue;
        moveCursorTo(start, false);
    }

    /** Moves the cursor; without {@code select} the selection collapses onto it. */
    private void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Mth.clamp(pos, 0, value.length());
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    /** Sets the other end of the selection. */
    public void setHighlightPos(int pos) {
        highlightPos = Mth.clamp(pos, 0, value.length());
    }

    /** Editing and cursor keys while focused; Enter and other keys are left to the screen. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || !isFocused()) return false;
        switch (keyCode) {
            case 259 -> { // Backspace
                if (isEditable) deleteCharsToPos(cursorPos - 1);
                return true;
            }
            case 261 -> { // Delete
                if (isEditable) deleteCharsToPos(cursorPos + 1);
                return true;
            }
            case 262 -> { // Right
                moveCursorTo(cursorPos + 1, Screen.hasShiftDown());
                return true;
            }
            case 263 -> { // Left
                moveCursorTo(cursorPos - 1, Screen.hasShiftDown());
                return true;
            }
            case 268 -> { // Home
                moveCursorTo(0, Screen.hasShiftDown());
                return true;
            }
            case 269 -> { // End
                moveCursorTo(value.length(), Screen.hasShiftDown());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Types one allowed character at the cursor while visible, focused and editable. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isVisible() || !isFocused() || !isEditable) return false;
        if (!isAllowed(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Puts the cursor at the clicked character. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = Mth.floor(mouseX) - getX() - 4;
        moveCursorTo(font.plainSubstrByWidth(value, offset).length(), Screen.hasShiftDown());
    }

    /** Clicking a text field makes no sound. */
    @Override
    public void playDownSound(SoundManager handler) {
    }

    /** Draws the value, or the hint when it is empty and unfocused. */
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        int textX = getX() + 4;
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, textX, textY, textColor);
        } else {
            guiGraphics.drawString(font, value, textX, textY, isEditable ? textColor : textColorUneditable);
        }
    }

    /** Cuts the value if it is longer than {@code length}. */
    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setEditable(boolean enabled) {
        isEditable = enabled;
    }

    /** The width left for text inside the border. */
    public int getInnerWidth() {
        return width - 8;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    /** Chat-allowed characters: no section sign, control characters or DEL. */
    private static boolean isAllowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) builder.append(c);
        }
        return builder.toString();
    }
}
