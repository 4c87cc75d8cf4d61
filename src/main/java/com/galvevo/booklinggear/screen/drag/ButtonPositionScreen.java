/*
 * Runs a fullscreen editor for moving a host screen's buttons: each frame draws a darkened
 * background canvas, the host preview, an animated title and a Save/Cancel/info footer. Mouse and
 * key input go first to the toolbar, then to the preview, then to the standard widgets. Switching
 * options has to keep three things in step: the preview transition, the background freeze and the
 * session's host switch. If the session refuses the switch, all three are rolled back. The
 * deprecated constructor never shows this screen itself; its init hands off to
 * ButtonEditorSession.open instead.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.util.button.InfoButton;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Fullscreen editor for positioning buttons of a host screen.
 *
 * <p>The Save/Cancel/info footer and editor state live here, while
 * {@link ButtonPositionPreview} owns the host preview and dragging.</p>
 */
@OnlyIn(Dist.CLIENT)
public class ButtonPositionScreen extends Screen {
    /**
     * Footer and layout sizes in GUI pixels. The footer's bottom margin and gap also decide the
     * footer row's vertical position.
     */
    static final int FOOTER_BUTTON_WIDTH = 80;
    static final int FOOTER_BUTTON_HEIGHT = 20;
    static final int FOOTER_BUTTON_GAP = 5;
    static final int FOOTER_BOTTOM_MARGIN = 20;
    static final int SIDE_BAR_WIDTH = 40;
    static final int TOP_MARGIN = 20;
    static final int BOTTOM_BAR_HEIGHT = 30;
    static final int CONTROL_HEIGHT = 20;

    /**
     * The preview rectangle clamped to the screen, as built by previewBounds.
     */
    record PreviewBounds(int left, int top, int right, int bottom) {
    }

    private final ConfigScreen parentScreen;
    private final ButtonEditorSession session;
    private final ButtonEditorBackground background;
    private final ButtonPositionPreview preview;
    /**
     * Set only by the deprecated constructor. When it is set, init runs it and returns before any
     * widgets are built.
     */
    private Runnable legacyOpen;
    private ButtonPositionToolbar toolbar;
    private Button infoButton;
    private AnimatedScreenTitle glintTitle;
    /**
     * Cache keys for the title: it is rebuilt only when its text or y changes, and
     * Integer.MIN_VALUE forces the first build.
     */
    private String lastGlintTitleText = "";
    private int lastGlintTitleY = Integer.MIN_VALUE;

    ButtonPositionScreen(ConfigScreen parentScreen,
                         List<com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder> options,
                         int initialIndex,
                         Component title,
                         ButtonEditorSession session,
                         ButtonEditorBackground background) {
        super(title);
        this.parentScreen = Objects.requireNonNull(parentScreen, "parentScreen");
        this.session = Objects.requireNonNull(session, "session");
        this.background = Objects.requireNonNull(background, "background");
        Objects.requireNonNull(options, "options");
        // Checked before the preview is built, so the preview always gets at least one option.
        if (options.isEmpty()) {
            throw new IllegalArgumentException("GuiButtonPositionScreen requires at least one PositionConfigOption");
        }
        this.preview = new ButtonPositionPreview(parentScreen, options, initialIndex);
    }

    /** Legacy entry point: on init it opens a session-backed editor instead of showing itself. */
    @Deprecated
    public ButtonPositionScreen(ConfigScreen parentScreen,
                                List<ButtonPositionConfigBuilder> options,
                                int initialIndex,
                                Component title) {
        super(title);
        this.parentScreen = Objects.requireNonNull(parentScreen, "parentScreen");
        // A null session marks the legacy path, and onClose checks for it. Legacy init returns
        // before any code that uses the session.
        this.session = null;
        this.background = new ButtonEditorBackground();

        // Each legacy option is mapped through current() to the type the preview and session
        // expect.
        List<com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder> currentOptions = options.stream()
                .map(ButtonPositionConfigBuilder::current)
                .toList();
        if (currentOptions.isEmpty()) {
            throw new IllegalArgumentException("Button position options must not be empty");
        }

        this.preview = new ButtonPositionPreview(parentScreen, currentOptions, initialIndex);
        // If the session cannot open, control falls back to the parent screen, so the user is
        // never left on an empty editor.
        this.legacyOpen = () -> {
            if (!ButtonEditorSession.open(parentScreen, currentOptions, initialIndex, title)) {
                Minecraft.getInstance().setScreen(parentScreen);
            }
        };
    }

    Font getFont() {
        return this.font;
    }

    int getWidth() {
        return this.width;
    }

    @Override
    protected void init() {
        // Legacy path: this screen hands off at once and adds no widgets.
        if (legacyOpen != null) {
            legacyOpen.run();
            return;
        }

        super.init();

        // The preview gets the session's current host before it lays out for the new screen size.
        preview.useLiveHost(session.currentHost());

        preview.init(minecraft, width, height);
        // The toolbar and preview reference each other, so the toolbar is linked before its init.
        // Offsets are synced last so the fields show the preview's values.
        toolbar = new ButtonPositionToolbar(this, preview);
        preview.setToolbar(toolbar);
        toolbar.init();
        addFooterButtons();
        toolbar.updateOffsetsFromPreview();
        // init also runs after each resize, so the title cache is cleared to rebuild the title at
        // the new position.
        glintTitle = null;
        lastGlintTitleText = "";
        lastGlintTitleY = Integer.MIN_VALUE;
    }

    @Override
    public void resize(@NotNull Minecraft minecraft, int width, int height) {
        // A resize rebuilds the screen and replaces the toolbar, so offsets typed but not yet
        // applied are pushed first to keep them.
        if (toolbar != null) {
            toolbar.applyChangedOffsetsBeforeResize();
        }
        super.resize(minecraft, width, height);
    }

    void selectPreviewOption(com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder option) {
        com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder previous = preview.currentOption();
        // Reference comparison: picking the option already shown does nothing.
        if (previous == option) {
            return;
        }
        // While either transition is still running, the request is ignored and the fields are
        // simply resynced with the preview.
        if (preview.isTransitionActive() || background.isTransitionActive()) {
            if (toolbar != null) {
                toolbar.updateOffsetsFromPreview();
            }
            return;
        }
        // Pending field edits are applied before the switch, so they belong to the option being
        // left.
        applyPendingFieldEdits();
        // The canvas is frozen only when the preview actually captured a transition.
        if (preview.captureTransitionTo(option)) {
            background.freezeCanvas();
        }
        // If the session cannot switch host, the transition is undone and the canvas unfrozen,
        // leaving the previous option in place.
        if (!session.switchHost(option)) {
            preview.cancelTransition();
            background.resumeCanvas();
            if (toolbar != null) {
                toolbar.updateOffsetsFromPreview();
            }
            return;
        }
        setLiveHost(session.currentHost());
        preview.switchToOption(option);
    }

    void setLiveHost(Screen hostScreen) {
        preview.useLiveHost(hostScreen);
    }

    void refreshAfterLiveHostLayout() {
        preview.refreshAfterLiveHostLayout();
    }

    void setLiveFrameTexture(int textureId) {
        preview.setLiveFrameTexture(textureId);
    }

    void setLiveFallbackTextures(int widgetTextureId, int blurredBackdropTextureId) {
        preview.setLiveFallbackTextures(widgetTextureId, blurredBackdropTextureId);
    }

    com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder currentOption() {
        return preview.currentOption();
    }

    void applyPendingFieldEdits() {
        if (toolbar != null) {
            toolbar.applyChangedOffsetsBeforeResize();
        }
    }

    void closeTransition() {
        preview.closeTransition();
        background.resumeCanvas();
    }

    boolean isTransitionActive() {
        return preview.isTransitionActive() || background.isTransitionActive();
    }

    PreviewBounds previewBounds() {
        // Each edge is clamped so that right is never below left and bottom never below top. With
        // width 320, a preview left of -10 becomes 0 and a right of 400 becomes 320.
        int left = Math.max(0, Math.min(this.width, preview.getPreviewLeft()));
        int top = Math.max(0, Math.min(this.height, preview.getPreviewTop()));
        int right = Math.max(left, Math.min(this.width, preview.getPreviewRight()));
        int bottom = Math.max(top, Math.min(this.height, preview.getPreviewBottom()));
        return new PreviewBounds(left, top, right, bottom);
    }

    /**
     * Left empty so the default background is not drawn; render paints its own darkened canvas
     * instead.
     */
    @Override
    public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        background.renderDarkenedCanvas(guiGraphics, this.width, this.height);
        preview.renderBehindWidgets(guiGraphics);

        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        // The z offset of 1000 draws widgets, title, labels and tooltip above the preview drawn
        // just before.
        pose.translate(0.0F, 0.0F, 1000.0F);

        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        GuiEventListener focused = getFocused();
        // A focused widget other than an edit box loses focus once the mouse leaves it, while edit
        // boxes keep focus for typing.
        if (focused instanceof AbstractWidget widget && !(widget instanceof EditBox) && !widget.isMouseOver(mouseX, mouseY)) {
            widget.setFocused(false);
            setFocused(null);
        }

        Font font = this.font;
        int topRegionHeight = preview.getPreviewTop();
        // The title is centred in the band above the preview, but never above y 4. With a preview
        // top of 40 and lineHeight 9, 20 - 4 gives y 16; with a top of 0 the result is clamped to
        // 4.
        int titleY = Math.max(4, (topRegionHeight / 2) - (font.lineHeight / 2));
        String titleText = buildCombinedTitleText();
        if (glintTitle == null || titleY != lastGlintTitleY || !titleText.equals(lastGlintTitleText)) {
            glintTitle = new AnimatedScreenTitle(titleText, titleY);
            lastGlintTitleText = titleText;
            lastGlintTitleY = titleY;
        }
        glintTitle.render(guiGraphics, font, this.width);

        if (toolbar != null) {
            toolbar.renderLabels(guiGraphics);
        }
        preview.renderAboveWidgets(guiGraphics, mouseX, mouseY, partialTicks);
        // The frozen canvas is released once the preview transition has finished.
        if (!preview.isTransitionActive()) {
            background.resumeCanvas();
        }

        InfoButton.renderTooltip(infoButton, guiGraphics, mouseX, mouseY);

        // Matches the pushPose above, so the z offset does not leak into later drawing.
        pose.popPose();
    }

    /**
     * Returns the base title alone when the host title is null or empty; otherwise it returns the
     * translated combination of the two.
     */
    private String buildCombinedTitleText() {
        String base = this.title.getString();
        Component screenTitle = preview.currentHostTitle();
        if (screenTitle == null) {
            return base;
        }
        String host = screenTitle.getString();
        if (host.isEmpty()) {
            return base;
        }
        return Component.translatable("booklinggear.editor.title", this.title, screenTitle).getString();
    }

    /** Resolve the footer button slot (index 0..count-1) to a top-left (x,y). */
    private FooterButtonPos footerButtonPos(int index, int buttonWidth, int rowWidth) {
        int topLimit = preview.getPreviewBottom();
        int bottomLimit = this.height - FOOTER_BOTTOM_MARGIN;

        int uiPadding = 8;
        int rowMaxWidth = Math.max(0, preview.getPreviewWidth() - (uiPadding * 2));

        // The y position starts near the bottom margin but stays at least 4 below the preview.
        // With height 240, y is 220 - 20 + 5 = 205; if the preview bottom is 210, y becomes 214.
        int y = bottomLimit - FOOTER_BUTTON_HEIGHT + FOOTER_BUTTON_GAP;
        int minY = topLimit + 4;
        if (y < minY) y = minY;

        int startX;
        if (rowMaxWidth > 0) {
            int rowLeft = preview.getPreviewLeft() + uiPadding;
            // The row is centred within the preview's padded width. With a preview left of 20, a
            // width of 200 and a rowWidth of 165, rowMaxWidth is 184 and startX is 28 + 9 = 37.
            startX = rowLeft + ((rowMaxWidth - rowWidth) / 2);
        } else {
            // With no usable preview width, the row is centred on the whole screen instead.
            startX = (this.width - rowWidth) / 2;
        }
        int x = startX + (index * (buttonWidth + FOOTER_BUTTON_GAP));
        return new FooterButtonPos(x, y);
    }

    private void addFooterButtons() {
        int buttonCount = 2;
        int uiPadding = 8;
        int rowMaxWidth = Math.max(0, preview.getPreviewWidth() - (uiPadding * 2));
        int buttonWidth = FOOTER_BUTTON_WIDTH;
        if (rowMaxWidth > 0) {
            // Buttons shrink so both fit within the padded preview. With rowMaxWidth 100, each
            // button is (100 - 5) / 2 = 47 wide and rowWidth is 99.
            int maxButtonWidthAllowed = (rowMaxWidth - FOOTER_BUTTON_GAP * (buttonCount - 1)) / buttonCount;
            if (maxButtonWidthAllowed > 0) {
                buttonWidth = Math.min(FOOTER_BUTTON_WIDTH, maxButtonWidthAllowed);
            }
        }
        int rowWidth = buttonCount * buttonWidth + FOOTER_BUTTON_GAP * (buttonCount - 1);

        FooterButtonPos savePos = footerButtonPos(0, buttonWidth, rowWidth);
        FooterButtonPos cancelPos = footerButtonPos(1, buttonWidth, rowWidth);

        this.addRenderableWidget(MenuButtons.save(button -> {
                    // Field values are applied first, then every offset is handed to the parent.
                    // If the parent rejects the commit, the editor stays open.
                    if (toolbar != null) toolbar.applyOffsetsFromFields();
                    var editedOptions = preview.applyAllOffsetsToParent(parentScreen);
                    if (!parentScreen.commitButtonPositionEdits(editedOptions)) {
                        return;
                    }
                    session.saveAndClose();
                })
                .pos(savePos.x(), savePos.y()).size(buttonWidth, FOOTER_BUTTON_HEIGHT).build());

        Button cancelButton = MenuButtons.cancel(button -> session.cancelAndClose())
                .pos(cancelPos.x(), cancelPos.y()).size(buttonWidth, FOOTER_BUTTON_HEIGHT).build();
        this.addRenderableWidget(cancelButton);

        int infoSize = FOOTER_BUTTON_HEIGHT;
        int infoGap = 4;
        // The info button is square and sits right of Cancel. Its vertical offset is 0 here
        // because its size equals the footer height.
        int infoX = cancelPos.x() + buttonWidth + infoGap;
        int infoY = cancelPos.y() + ((FOOTER_BUTTON_HEIGHT - infoSize) / 2);
        infoButton = MenuButtons.layeredInfo(Component.translatable("booklinggear.editor.controls.tooltip"))
                .pos(infoX, infoY)
                .size(infoSize, infoSize)
                .build();
        this.addRenderableWidget(infoButton);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The toolbar gets first claim on clicks, then the preview's drag handling, then the
        // normal widgets.
        if (toolbar != null && toolbar.handleMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (preview.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The preview sees releases first, so a drag it started can finish even over a widget.
        if (preview.mouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (preview.mouseDragged(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (toolbar != null && toolbar.handleKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Keys go to the preview only when the toolbar did not consume them.
        if (preview.keyPressed(keyCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Without a session, as on the legacy path, closing returns straight to the parent screen.
        if (session == null) {
            Minecraft.getInstance().setScreen(parentScreen);
            return;
        }
        session.cancelAndClose();
    }

    private record FooterButtonPos(int x, int y) {
    }

    /**
     * Lets the toolbar register its widgets on this screen, so they render and receive input with
     * the footer.
     */
    public <T extends GuiEventListener & Renderable & NarratableEntry> void addToolbarWidget(T widget) {
        super.addRenderableWidget(widget);
    }
}
