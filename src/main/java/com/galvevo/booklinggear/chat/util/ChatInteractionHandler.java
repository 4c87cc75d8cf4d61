/*
 * While the chat screen is open, finds the chat text component under the mouse during chat overlay
 * rendering and temporarily recolours it with a hover colour from ChatRegistry, first stripping
 * any leading formatting codes from its text. restoreOriginalState undoes both changes at the
 * start of the next chat render, when the chat overlay's Post event fires, and before each mouse
 * input, so the altered component exists only while chat is drawn. Outgoing chat that ChatRegistry
 * treats as a client action command is cancelled and run locally with a click sound.
 * handleComponentClick does the same for clicked components that carry a RUN_COMMAND click event.
 */
package com.galvevo.booklinggear.chat.util;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiUtilRenderComponents;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Mouse;

@SideOnly(Side.CLIENT)
public final class ChatInteractionHandler {

    /**
     * Single shared instance; the private constructor prevents others, so all undo state lives
     * here.
     */
    public static final ChatInteractionHandler INSTANCE = new ChatInteractionHandler();
    /**
     * Resolved once at class load; findField tries each listed name. These fields read the chat's
     * drawn lines and scroll offset and overwrite a component's text.
     */
    private static final Field TEXT_FIELD = ReflectionHelper.findField(TextComponentString.class,
            "text", "field_150267_b");
    private static final Field DRAWN_CHAT_LINES_FIELD = ReflectionHelper.findField(GuiNewChat.class,
            "drawnChatLines", "field_146253_i");
    private static final Field SCROLL_POS_FIELD = ReflectionHelper.findField(GuiNewChat.class,
            "scrollPos", "field_146250_j");

    /**
     * Undo state. Each original/modified pair is set only in onChatRender and cleared in
     * restoreOriginalState, so at most one component of each kind is altered at a time.
     */
    private ITextComponent recoloredComponent;
    private Style originalStyle;
    private TextComponentString rewrittenTextComponent;
    private String originalText;
    /**
     * Running width total shared across the recursive search; findComponentAtWidth resets it
     * before each search.
     */
    private int componentWidth;

    private ChatInteractionHandler() {}

    /**
     * LOWEST priority with receiveCanceled runs after other handlers and even on cancelled events,
     * so the previous frame's changes are always undone before any early return.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onChatRender(RenderGameOverlayEvent.Chat event) {
        restoreOriginalState();
        if (event.isCanceled()) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (!(minecraft.field_71462_r instanceof GuiChat)) {
            return;
        }
        ITextComponent component = findRenderedChatComponent(minecraft, event.getResolution());
        if (component == null) {
            return;
        }
        Style style = component.func_150256_b();
        TextFormatting hoverColor = ChatRegistry.getHoverOverrideColor(style);
        // Recolours only if stripping succeeded or was unnecessary. Leading codes left in the text
        // would override the style colour.
        if (hoverColor != null && removeEmbeddedFormatting(component)) {
            recoloredComponent = component;
            originalStyle = style;
            // The hover colour goes on a copy of the style, so originalStyle stays unchanged for
            // the restore.
            component.func_150255_a(style.func_150232_l().func_150238_a(hoverColor));
        }
    }

    /**
     * HIGHEST priority undoes the hover changes as soon as chat drawing ends, before other
     * handlers see the components.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.getType() == RenderGameOverlayEvent.ElementType.CHAT) {
            restoreOriginalState();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onClientSendMessage(ClientChatEvent event) {
        String value = event.getOriginalMessage();
        if (!ChatRegistry.isClientActionCommand(value)) {
            return;
        }
        // Cancelling keeps the message from being sent. It stays cancelled even when there is no
        // player to run it.
        event.setCanceled(true);
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null) {
            return;
        }
        playClickSound(minecraft, null);
        ChatRegistry.handleRunCommand(minecraft.field_71439_g, value);
    }

    /**
     * Restoring before mouse input means click handling sees the original text and style.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseInput(GuiScreenEvent.MouseInputEvent.Pre event) {
        restoreOriginalState();
    }

    /**
     * Returns true only when the action is RUN_COMMAND and ChatRegistry handled it. The sound
     * plays whenever hover metadata has a type, even for other actions.
     */
    public static boolean handleComponentClick(ITextComponent component) {
        if (component == null) {
            return false;
        }
        Style style = component.func_150256_b();
        ClickEvent click = style.func_150235_h();
        if (click == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null) {
            return false;
        }
        ChatRegistry.HoverMeta hover = ChatRegistry.parseHoverMeta(style);
        if (hover != null && hover.type != null) {
            playClickSound(minecraft, hover.soundKey);
        }
        return click.func_150669_a() == ClickEvent.Action.RUN_COMMAND
                && ChatRegistry.handleRunCommand(minecraft.field_71439_g, click.func_150668_b());
    }

    /**
     * A null or empty key uses the default sound. An unknown key, or one that makes
     * ResourceLocation throw, also keeps the default.
     */
    private static void playClickSound(Minecraft minecraft, String soundKey) {
        SoundEvent sound = SoundEvents.field_187909_gi;
        if (soundKey != null && !soundKey.isEmpty()) {
            try {
                SoundEvent custom = SoundEvent.field_187505_a.func_82594_a(new ResourceLocation(soundKey));
                if (custom != null) {
                    sound = custom;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        minecraft.func_147118_V().func_147682_a(PositionedSoundRecord.func_184371_a(sound, 1F));
    }

    // Finds the chat component under the mouse cursor, mirroring the vanilla chat hit test.
    private ITextComponent findRenderedChatComponent(Minecraft minecraft, ScaledResolution resolution) {
        GuiNewChat chat = minecraft.field_71456_v.func_146158_b();
        if (!chat.func_146241_e()) {
            return null;
        }

        int scaleFactor = resolution.func_78325_e();
        float chatScale = chat.func_146244_h();
        // Mouse pixels are divided by the scale factor into GUI units. Y is measured from the
        // bottom, minus the 40-unit chat offset, then divided by chat scale. For example, scale 2,
        // mouse (100, 200) and chat scale 1 give chatX 48 and chatY 60.
        int chatX = MathHelper.func_76141_d(((Mouse.getX() / scaleFactor) - 2) / chatScale);
        int chatY = MathHelper.func_76141_d((Mouse.getY() / scaleFactor - 40) / chatScale);
        if (chatX < 0 || chatY < 0) {
            return null;
        }

        try {
            @SuppressWarnings("unchecked")
            List<ChatLine> drawnLines = (List<ChatLine>) DRAWN_CHAT_LINES_FIELD.get(chat);
            // Only lines that are both drawn and within the visible limit count.
            int visibleLineCount = Math.min(chat.func_146232_i(), drawnLines.size());
            if (chatX > MathHelper.func_76141_d(chat.func_146228_f() / chatScale)
                    || chatY >= minecraft.field_71466_p.field_78288_b * visibleLineCount + visibleLineCount) {
                return null;
            }

            int scrollPosition = SCROLL_POS_FIELD.getInt(chat);
            // Lines are counted upward from the chat bottom and shifted by scroll. For example, 60
            // / 9 = 6, plus scroll 0, gives index 6.
            int lineIndex = chatY / minecraft.field_71466_p.field_78288_b + scrollPosition;
            if (lineIndex < 0 || lineIndex >= drawnLines.size()) {
                return null;
            }
            return findComponentAtWidth(drawnLines.get(lineIndex).func_151461_a(), chatX, minecraft);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    private ITextComponent findComponentAtWidth(ITextComponent root, int targetX, Minecraft minecraft) {
        componentWidth = 0;
        return findComponentAtWidthRecursive(root, targetX, minecraft);
    }

    private ITextComponent findComponentAtWidthRecursive(ITextComponent component, int targetX,
                                                         Minecraft minecraft) {
        // Only string components add width, measured in depth-first order over siblings, which
        // matches the order they are drawn in.
        if (component instanceof TextComponentString) {
            String text = ((TextComponentString) component).func_150265_g();
            text = GuiUtilRenderComponents.func_178909_a(text, false);
            componentWidth += minecraft.field_71466_p.func_78256_a(text);
            // Returns the first component whose right edge passes targetX. For example, widths 30
            // and 40 with targetX 48 give totals 30 and then 70, so the second component is
            // returned.
            if (componentWidth > targetX) {
                return component;
            }
        }

        for (ITextComponent sibling : component.func_150253_a()) {
            ITextComponent found = findComponentAtWidthRecursive(sibling, targetX, minecraft);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns false only when the reflective write fails. Non-string components and text without a
     * prefix need no change.
     */
    private boolean removeEmbeddedFormatting(ITextComponent component) {
        if (!(component instanceof TextComponentString)) {
            return true;
        }

        TextComponentString textComponent = (TextComponentString) component;
        String text = textComponent.func_150265_g();
        int prefixLength = formattingPrefixLength(text);
        if (prefixLength == 0) {
            return true;
        }
        try {
            // The unstripped text is stored for restoreOriginalState to write back.
            TEXT_FIELD.set(textComponent, text.substring(prefixLength));
            rewrittenTextComponent = textComponent;
            originalText = text;
            return true;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return false;
        }
    }

    // Length of the leading run of section-sign formatting codes.
    private static int formattingPrefixLength(String text) {
        // Advances in pairs while a section sign is followed by a valid code. "§a§lHi" gives 4, a
        // trailing lone "§" gives 0, and "§zX" gives 0.
        int offset;
        for (offset = 0; offset + 1 < text.length() && text.charAt(offset) == '\u00A7'
                && isFormattingCode(text.charAt(offset + 1)); offset += 2) {
        }
        return offset;
    }

    /**
     * Case-insensitive. Accepts colours 0-9 and a-f, styles k-o, and reset r.
     */
    private static boolean isFormattingCode(char code) {
        char lower = Character.toLowerCase(code);
        return (lower >= '0' && lower <= '9')
                || (lower >= 'a' && lower <= 'f')
                || (lower >= 'k' && lower <= 'o')
                || lower == 'r';
    }

    /**
     * Restore failures are ignored, but the references are still cleared, so repeated calls do
     * nothing.
     */
    private void restoreOriginalState() {
        if (rewrittenTextComponent != null && originalText != null) {
            try {
                TEXT_FIELD.set(rewrittenTextComponent, originalText);
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        if (recoloredComponent != null && originalStyle != null) {
            recoloredComponent.func_150255_a(originalStyle);
        }
        rewrittenTextComponent = null;
        originalText = null;
        recoloredComponent = null;
        originalStyle = null;
    }
}
