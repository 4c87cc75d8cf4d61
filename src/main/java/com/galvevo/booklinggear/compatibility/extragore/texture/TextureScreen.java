/*
 * Client-only screen for choosing an image per blood texture slot: the all/fallback slot -1 and
 * variants 0 to 3. Each pick is read and decoded in the background into a preview, and the staged
 * slot-to-image map goes to onSave only when Done is pressed. Slot cards show the sprite currently
 * in use, and the selection block below shows the staged image for the targeted slot. File
 * dialogs, image reads, preview decodes and reset checks run off the client thread and come back
 * through minecraft.execute, where the closed flag and the request/resetCheckRequest generation
 * counters drop results that are out of date. Preview pixels become textures in the texture
 * manager, released once no staged slot refers to their image or when the screen is removed.
 */
package com.galvevo.booklinggear.compatibility.extragore.texture;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.compatibility.extragore.profile.Message;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.MinecraftWindow;
import com.galvevo.booklinggear.util.screen.WindowsFileDialog;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@OnlyIn(Dist.CLIENT)
public final class TextureScreen extends Screen {
    /**
     * Sentinel for "no slot targeted"; it is -2 because -1 is the all/fallback slot and 0 to 3 are
     * the variants, so the constructor accepts -2 through 3.
     */
    public static final int NO_TARGET = -2;
    private static final int CONTENT_TOP = 32;
    private static final int FOOTER_HEIGHT = 48;
    /**
     * Alpha byte of about 75% opacity, OR'd onto the RGB of the card fill colour in renderWidget.
     */
    private static final int CARD_BACKGROUND_ALPHA = 0xbf000000;
    private final Screen parent;
    private final Path config;
    private final String group;
    private final boolean defaults;
    private final int bloodColor;
    private boolean bloodColorEnabled = true;
    /**
     * Staged changes keyed by slot number, copied from the caller's map so edits reach onSave only
     * when Done is pressed.
     */
    private final Map<Integer, TextureImport.Prepared> imports;
    private final Consumer<Map<Integer, TextureImport.Prepared>> onSave;
    private final IntConsumer onTargetChanged;
    private final Map<Integer, TextureCard> targetCards = new HashMap<>();
    /**
     * One registered preview texture per staged image, so slots sharing one image also share one
     * texture.
     */
    private final Map<TextureImport.Prepared, Preview> previews = new HashMap<>();
    /**
     * Images whose preview decode is in flight, so a second decode of the same image is not
     * started.
     */
    private final Set<TextureImport.Prepared> preparingPreviews = new HashSet<>();
    private TexturePreview.Family currentFamily;
    private AnimatedScreenTitle animatedTitle;
    private Button browseButton;
    private Button removeButton;
    private Button resetButton;
    private Button doneButton;
    private Button bloodColorButton;
    private Component status = text("texture.select_target");
    private String lastPath = "";
    private int variant = NO_TARGET;
    /**
     * These three colours are overwritten every frame in render; the starting values are the
     * bright end of the pulse.
     */
    private int pendingEdgeColor = 0xffffe7a0;
    private int selectedEdgeColor = 0xff9cebd0;
    private int selectedFillColor = 0xff2c463c;
    private int contentLeft;
    private int contentWidth;
    private int selectionTop;
    private boolean loading;
    private boolean closed;
    /**
     * Stays null until the background read in refreshResetState completes; while null, reset is
     * unavailable.
     */
    private TextureResetState resetState;
    private boolean checkingReset;
    private boolean resetUnavailable;
    private long resetCheckRequest;
    /**
     * Generation counter for browse and image loads: each new operation increments it, and a
     * callback whose captured value differs is ignored.
     */
    private long request;
    /**
     * The open native dialog, kept so removed() can close it while the worker thread is still
     * waiting on it.
     */
    private WindowsFileDialog chooser;

    public TextureScreen(
            Screen parent,
            Path config,
            String group,
            boolean defaults,
            int bloodColor,
            Map<Integer, TextureImport.Prepared> initial,
            Consumer<Map<Integer, TextureImport.Prepared>> onSave
    ) {
        // No slot targeted initially, and slot changes go to a listener that does nothing.
        this(parent, config, group, defaults, bloodColor, initial, NO_TARGET, selected -> {
        }, onSave);
    }

    public TextureScreen(
            Screen parent,
            Path config,
            String group,
            boolean defaults,
            int bloodColor,
            Map<Integer, TextureImport.Prepared> initial,
            int selectedVariant,
            IntConsumer onTargetChanged,
            Consumer<Map<Integer, TextureImport.Prepared>> onSave
    ) {
        super(text("texture.title"));
        this.parent = parent;
        this.config = config;
        this.group = group;
        this.defaults = defaults;
        // Only the RGB bits are kept; blitPreview always draws with alpha 1.0.
        this.bloodColor = bloodColor & 0x00ffffff;
        imports = new HashMap<>(initial);
        // Out-of-range values fall back to no target; for example 7 becomes -2, while -1 is kept.
        variant = selectedVariant >= NO_TARGET && selectedVariant <= 3
                ? selectedVariant
                : NO_TARGET;
        this.onTargetChanged = onTargetChanged;
        this.onSave = onSave;
        // With a slot already targeted, the "select a target" prompt is not needed.
        if (hasTarget()) status = Component.empty();
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("booklinggear.extragore." + key, args);
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is resized, so the reset state is cleared and read
        // again below rather than reused.
        closed = false;
        resetState = null;
        resetUnavailable = false;
        checkingReset = false;
        // Created once so the title animation continues across re-inits.
        if (animatedTitle == null) animatedTitle = new AnimatedScreenTitle(title.getString());
        currentFamily = TexturePreview.current(group);
        // Clamped to 200..560 px; for example a 854 px window gives min(560, 822) = 560, and
        // contentLeft = (854 - 560) / 2 = 147.
        contentWidth = Math.max(200, Math.min(560, width - 32));
        contentLeft = (width - contentWidth) / 2;
        int gap = 6;
        // Five cards share the width with four 6 px gaps; 560 px gives (560 - 24) / 5 = 107 px per
        // card.
        int cardWidth = (contentWidth - gap * 4) / 5;
        int cardTop = CONTENT_TOP + 21;
        int contentBottom = height - FOOTER_HEIGHT;
        // Height left for the cards after the 10 px gap, the 63 px selection block (the lowest
        // button ends at selectionTop + 63) and an 8 px margin; at height 480 this is 432 - 53 -
        // 81 = 298, capped to 88.
        int available = contentBottom - cardTop - 10 - 63 - 8;
        int cardHeight = Math.min(88, Math.max(48, available));
        // Rebuilt on every init, so old cards from the last layout must not stay in the map.
        targetCards.clear();
        // Slot -1 takes the leftmost position, then variants 0 to 3 follow at (slot + 1) card
        // strides.
        for (int slot = -1; slot < 4; slot++) {
            TextureCard card = new TextureCard(
                    slot,
                    contentLeft + (slot + 1) * (cardWidth + gap),
                    cardTop,
                    cardWidth,
                    cardHeight
            );
            targetCards.put(slot, addRenderableWidget(card));
        }
        selectionTop = cardTop + cardHeight + 10;

        browseButton = addRenderableWidget(MenuButtons.action(
                        text("texture.browse"),
                        button -> browse()
                )
                .bounds(contentLeft + contentWidth - 121, selectionTop - 5, 96, 20)
                .build());
        browseButton.setTooltip(Tooltip.create(text("texture.formats")));
        removeButton = addRenderableWidget(MenuButtons.remove(button -> clearSelection())
                .createNarration(defaultNarration -> text("texture.clear").copy())
                .bounds(contentLeft + contentWidth - 20, selectionTop - 5, 20, 20)
                .build());
        resetButton = addRenderableWidget(MenuButtons.action(
                        text("texture.reset"),
                        button -> resetSelection()
                )
                .bounds(contentLeft + contentWidth - 121, selectionTop + 19, 121, 20)
                .build());
        resetButton.setTooltip(Tooltip.create(text("texture.reset.help")));
        bloodColorButton = addRenderableWidget(MenuButtons.action(
                        bloodColorLabel(),
                        button -> {
                            bloodColorEnabled = !bloodColorEnabled;
                            button.setMessage(bloodColorLabel());
                        }
                )
                .bounds(contentLeft + contentWidth - 121, selectionTop + 43, 121, 20)
                .build());
        bloodColorButton.setTooltip(Tooltip.create(text("texture.blood_color.help")));
        // Done hands over an immutable copy of the staged map; Cancel only closes, so staged
        // changes are dropped.
        doneButton = addRenderableWidget(MenuButtons.done(button -> {
                    onSave.accept(Map.copyOf(imports));
                    onClose();
                })
                .bounds(width / 2 - 102, MenuLayout.buttonY(height), 100, 20)
                .build());
        addRenderableWidget(MenuButtons.cancel(button -> onClose())
                .bounds(width / 2 + 2, MenuLayout.buttonY(height), 100, 20)
                .build());

        // Must run after every button exists, because updateControls dereferences all of them once
        // browseButton is set.
        updateControls();
        // The set collapses an image shared by several slots (the all slot stores one image in 0
        // to 3) so it is decoded once.
        for (TextureImport.Prepared image : new HashSet<>(imports.values())) {
            preparePreview(image);
        }
        if (hasTarget()) refreshResetState();
    }

    private Component bloodColorLabel() {
        return text(
                "texture.blood_color",
                Component.translatable(bloodColorEnabled
                        ? "booklinggear.gui.on"
                        : "booklinggear.gui.off"));
    }

    private Component slotLabel(int slot) {
        // Slot -1 is labelled "all" when editing defaults and "fallback" otherwise.
        return slot < 0
                ? text(defaults ? "texture.all" : "texture.fallback")
                : text("texture.variant", slot);
    }

    private boolean hasTarget() {
        return variant != NO_TARGET;
    }

    /**
     * In defaults mode the all slot counts as selected when any slot has a staged change; other
     * slots, including -1 outside defaults, need their own key.
     */
    private boolean hasSelection() {
        return hasTarget()
                && (defaults && variant < 0
                ? !imports.isEmpty()
                : imports.containsKey(variant));
    }

    /**
     * In defaults mode the all slot yields an image only when slots 0 to 3 hold the very same
     * instance; differing or missing entries give null, which drawSelection shows as "multiple".
     */
    private TextureImport.Prepared selection() {
        if (!hasTarget()) return null;
        if (defaults && variant < 0) {
            TextureImport.Prepared selected = imports.get(0);
            if (selected == null) return null;
            for (int i = 1; i < 4; i++) {
                // Reference comparison on purpose: selectImage stores one instance in all four
                // slots, so any different object means the slots differ.
                if (imports.get(i) != selected) return null;
            }
            return selected;
        }
        return imports.get(variant);
    }

    private void updateControls() {
        // Async callbacks can call this before init has created the buttons.
        if (browseButton == null) return;
        browseButton.active = !loading && hasTarget();
        removeButton.active = !loading && hasSelection();
        resetButton.active = !loading && canResetSelection();
        // The tooltip is rebuilt each time so it reflects whether the latest reset check failed.
        resetButton.setTooltip(Tooltip.create(text(resetUnavailable
                ? "texture.reset_unavailable"
                : "texture.reset.help")));
        removeButton.setTooltip(Tooltip.create(text("texture.clear")));
        doneButton.active = !loading;
        for (TextureCard card : targetCards.values()) {
            card.active = !loading;
        }
    }

    private boolean canResetSelection() {
        // Whether a slot can be reset is decided by the reset state read from the config, given
        // the staged imports.
        return hasTarget()
                && resetState != null
                && resetState.canReset(variant, imports);
    }

    private void refreshResetState() {
        // Only one check runs at a time, and none without a target.
        if (checkingReset || !hasTarget()) return;
        checkingReset = true;
        resetUnavailable = false;
        updateControls();
        // Captured so a result from an older check, or one made before removed() incremented the
        // counter, is ignored.
        long generation = ++resetCheckRequest;
        CompletableFuture.supplyAsync(
                () -> {
                    try {
                        return TextureResetState.read(config, group, defaults);
                    } catch (IOException failure) {
                        // The supplier cannot throw a checked exception, so the IOException is
                        // wrapped and arrives as the failure argument of whenComplete.
                        throw new CompletionException(failure);
                    }
                },
                Util.backgroundExecutor()
        ).whenComplete((state, failure) -> minecraft.execute(() -> {
            if (closed || generation != resetCheckRequest || minecraft.screen != this) {
                return;
            }
            checkingReset = false;
            // On failure state is null, which keeps reset disabled and shows the unavailable
            // tooltip.
            resetState = state;
            if (failure != null) {
                resetUnavailable = true;
                BooklingGear.LOGGER.warn(
                        "Could not check blood texture reset availability in {}",
                        config,
                        failure);
            }
            updateControls();
        }));
    }

    private void browse() {
        if (loading || closed || !hasTarget()) {
            return;
        }
        // The native dialog is opened on its own worker thread; the fallback dialog below blocks
        // the calling thread until the user chooses.
        if (WindowsFileDialog.isSupported()) {
            browseWindows();
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.pointers(
                    stack.UTF8("*.png"),
                    stack.UTF8("*.jpg"),
                    stack.UTF8("*.jpeg")
            );
            String selected = TinyFileDialogs.tinyfd_openFileDialog(
                    text("texture.browse_title").getString(),
                    lastPath.isBlank()
                            ? System.getProperty("user.home", "") + File.separator
                            : lastPath,
                    filters,
                    text("texture.filter").getString(),
                    false
            );
            if (selected != null) {
                selectImage(Path.of(selected));
            }
        } catch (RuntimeException | LinkageError failure) {
            status = text("texture.browse_unavailable");
        }
    }

    private void browseWindows() {
        long generation = ++request;
        // Marking loading disables every control, so no second dialog or load can start while this
        // one is open.
        loading = true;
        updateControls();
        try {
            WindowsFileDialog dialog = new WindowsFileDialog(
                    MinecraftWindow.nativeHandle(),
                    text("texture.browse_title").getString(),
                    lastPath,
                    text("texture.filter").getString()
            );
            chooser = dialog;
            // dialog.open() blocks until the user answers, so it runs on a daemon thread that
            // cannot keep the game process alive.
            Thread worker = new Thread(() -> {
                Path selected = null;
                boolean failed = false;
                try {
                    String path = dialog.open();
                    if (path != null) selected = Path.of(path);
                } catch (IOException | RuntimeException | LinkageError failure) {
                    failed = true;
                } finally {
                    // The dialog is closed whatever the outcome, before the result is handed back.
                    dialog.close();
                }
                // Copied into effectively final locals for the lambda.
                Path result = selected;
                boolean unavailable = failed;
                minecraft.execute(() ->
                        finishBrowse(generation, dialog, result, unavailable)
                );
            }, "Bookling Gear texture chooser");
            worker.setDaemon(true);
            worker.start();
        } catch (RuntimeException | LinkageError failure) {
            // Thread creation or dialog setup failed: close any dialog already made and report
            // through finishBrowse as a failure.
            if (chooser != null) {
                chooser.close();
                chooser = null;
            }
            finishBrowse(generation, null, null, true);
        }
    }

    private void finishBrowse(
            long generation,
            WindowsFileDialog dialog,
            Path selected,
            boolean failed
    ) {
        // Cleared only when it is this call's dialog, so a newer open dialog stays reachable for
        // removed(); with a null dialog and null chooser this is also a no-op clear.
        if (chooser == dialog) {
            chooser = null;
        }
        if (generation != request || closed || minecraft.screen != this) {
            return;
        }
        // loading must be false before selectImage, which returns early while loading.
        loading = false;
        if (failed) {
            status = text("texture.browse_unavailable");
        }
        updateControls();
        if (selected != null) {
            selectImage(selected);
        }
    }

    private void selectImage(Path source) {
        if (loading || closed || !hasTarget()) return;
        // Stored as an absolute normalized path so the next dialog starts at this file.
        lastPath = source.toAbsolutePath().normalize().toString();
        // The slot is captured now; the result is stored there even though variant is read again
        // later elsewhere.
        int target = variant;
        long generation = ++request;
        loading = true;
        status = text("texture.loading");
        updateControls();
        CompletableFuture.supplyAsync(
                () -> {
                    try {
                        TextureImport.Prepared prepared = TextureImport.read(source);
                        // Reading the file and decoding the preview both happen off the client
                        // thread.
                        return new Decoded(prepared, decode(prepared));
                    } catch (IOException failure) {
                        throw new CompletionException(failure);
                    }
                },
                Util.backgroundExecutor()
        ).whenComplete((decoded, failure) -> minecraft.execute(() -> {
            if (generation != request || closed || minecraft.screen != this) {
                // Decoded pixels are native memory and must be closed when the result is
                // discarded.
                if (decoded != null) decoded.pixels.close();
                return;
            }
            loading = false;
            if (failure != null) {
                Throwable cause = failure;
                // Unwraps nested CompletionException layers so the message names the real cause.
                while (cause instanceof CompletionException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                status = text("texture.error", Message.failure(cause));
                updateControls();
                return;
            }
            // In defaults mode the all slot stores the same instance in 0 to 3, which is what
            // selection() then recognizes.
            if (defaults && target < 0) {
                for (int i = 0; i < 4; i++) imports.put(i, decoded.image);
            } else {
                imports.put(target, decoded.image);
            }
            // imports is updated first so prunePreviews keeps the new preview and releases those
            // of images that were replaced.
            boolean previewReady = installPreview(decoded.image, decoded.pixels);
            prunePreviews();
            // When the preview failed, installPreview has already set a status that stays visible.
            if (previewReady) status = text("texture.ready");
            updateControls();
        }));
    }

    private void resetSelection() {
        if (loading || closed || !canResetSelection()) return;
        TextureImport.Prepared reset =
                TextureImport.Prepared.reset();
        // For the all slot in defaults mode, only slots that the reset state allows are replaced;
        // others keep their staged value.
        if (defaults && variant < 0) {
            for (int index = 0; index < 4; index++) {
                if (resetState.canReset(index, imports)) {
                    imports.put(index, reset);
                }
            }
        } else {
            imports.put(variant, reset);
        }
        prunePreviews();
        status = text("texture.reset_ready");
        updateControls();
    }

    private void clearSelection() {
        if (loading || !hasSelection()) return;
        // Clearing the all slot in defaults mode drops every staged slot.
        if (defaults && variant < 0) imports.clear();
        else imports.remove(variant);
        prunePreviews();
        status = Component.empty();
        updateControls();
    }

    /**
     * Reads the PNG bytes and scales the image down so its longest side is at most 128 px; for
     * example 512 × 256 gives scale 0.25 and a 128 × 64 thumbnail, and 1000 × 3 gives 128 × 1
     * because each side is at least 1.
     */
    private static NativeImage decode(TextureImport.Prepared image) throws IOException {
        NativeImage original;
        try (ByteArrayInputStream input = new ByteArrayInputStream(image.pngBytes())) {
            original = NativeImage.read(input);
        }
        int longest = Math.max(original.getWidth(), original.getHeight());
        // Small images are returned as-is and the caller then owns them; the finally block below
        // is not reached on this path.
        if (longest <= 128) return original;
        NativeImage thumbnail = null;
        try {
            double scale = 128.0 / longest;
            thumbnail = new NativeImage(
                    Math.max(1, (int) Math.round(original.getWidth() * scale)),
                    Math.max(1, (int) Math.round(original.getHeight() * scale)),
                    false
            );
            original.resizeSubRectTo(
                    0, 0,
                    original.getWidth(), original.getHeight(),
                    thumbnail
            );
            return thumbnail;
        } catch (RuntimeException failure) {
            // On failure the thumbnail is closed here and the original in the finally block, so
            // neither outlives the call.
            if (thumbnail != null) thumbnail.close();
            throw failure;
        } finally {
            original.close();
        }
    }

    private void preparePreview(TextureImport.Prepared image) {
        // Removals have no pixels, finished previews need no redo, and a false add means a decode
        // of this image is already running.
        if (image.isRemoval()
                || previews.containsKey(image)
                || !preparingPreviews.add(image)) {
            return;
        }
        CompletableFuture.supplyAsync(
                () -> {
                    try {
                        return decode(image);
                    } catch (IOException failure) {
                        throw new CompletionException(failure);
                    }
                },
                Util.backgroundExecutor()
        ).whenComplete((pixels, failure) -> minecraft.execute(() -> {
            // Cleared on every outcome, so a failed decode can be tried again on a later init.
            preparingPreviews.remove(image);
            if (pixels == null) {
                return;
            }
            // The image may have been cleared or replaced while it decoded; then its pixels are
            // not turned into a texture.
            if (closed || minecraft.screen != this || !imports.containsValue(image)) {
                pixels.close();
                return;
            }
            installPreview(image, pixels);
        }));
    }

    /**
     * Takes ownership of pixels: once the DynamicTexture exists it owns them, so a failure closes
     * either the texture or the bare pixels, never both.
     */
    private boolean installPreview(TextureImport.Prepared image, NativeImage pixels) {
        DynamicTexture texture = null;
        int previewWidth = pixels.getWidth();
        int previewHeight = pixels.getHeight();
        ResourceLocation location;
        try {
            texture = new DynamicTexture(pixels);
            location = minecraft.getTextureManager()
                    .register("bookling_blood_preview", texture);
        } catch (RuntimeException | LinkageError failure) {
            if (texture != null) {
                texture.close();
            } else {
                pixels.close();
            }
            status = text("texture.preview_unavailable");
            return false;
        }
        Preview old = previews.put(
                image,
                new Preview(location, previewWidth, previewHeight)
        );
        // An image that already had a preview gets the new one, and the old texture is released
        // rather than left registered.
        if (old != null) minecraft.getTextureManager().release(old.location);
        return true;
    }

    /**
     * Releases the texture of every preview whose image is no longer staged in any slot.
     */
    private void prunePreviews() {
        Iterator<Map.Entry<TextureImport.Prepared, Preview>> iterator =
                previews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TextureImport.Prepared, Preview> entry = iterator.next();
            if (imports.containsValue(entry.getKey())) continue;
            minecraft.getTextureManager().release(entry.getValue().location);
            iterator.remove();
        }
    }

    @Override
    public void tick() {
        // Read again every tick so the cards follow changes to the texture family currently in
        // use.
        currentFamily = TexturePreview.current(group);
    }

    @Override
    public void renderBackground(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTicks
    ) {
        // The background is drawn in render.
    }

    @Override
    public void render(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTicks
    ) {
        Background.dirt(this, graphics);
        Background.body(
                graphics,
                width,
                height,
                CONTENT_TOP,
                FOOTER_HEIGHT
        );
        // Cosine pulse with a 2800 ms period going 0 to 1 and back; at 0 ms it is 0 and at 1400 ms
        // it is 1, and with animations off it stays at the bright end, 1.0.
        double animation = ModConfiguration.ANIMATIONS_ENABLED.get() ? 0.5D
                - 0.5D * Math.cos((Util.getMillis() % 2800L)
                * (Math.PI * 2.0D / 2800.0D)) : 1.0D;
        selectedEdgeColor = blendColor(0xff5ca88c, 0xff9cebd0, animation);
        selectedFillColor = blendColor(0xff20352d, 0xff2c463c, animation);
        // The pending colour is animated only while changes are staged, because only then does a
        // card draw with it.
        if (!imports.isEmpty()) {
            pendingEdgeColor = blendColor(0xff8a772d, 0xffffe7a0, animation);
        }
        animatedTitle.render(graphics, font, width);
        graphics.drawString(font, text("texture.slot"), contentLeft,
                CONTENT_TOP + 8, 0xe0e6eb, false);
        graphics.drawString(font, text("texture.current"),
                contentLeft + contentWidth - font.width(text("texture.current")),
                CONTENT_TOP + 8, 0x9baab6, false);
        drawSelection(graphics);
        String visibleStatus = fit(
                status.getString(),
                width - 24
        );
        graphics.drawCenteredString(
                font,
                visibleStatus,
                width / 2,
                MenuLayout.statusY(height),
                hasTarget() ? 0xffc888 : 0x9baab6
        );
        // Widgets, including the slot cards and buttons, are drawn after the background and the
        // selection block.
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Linear blend per channel with opaque alpha; for example red 0x5c (92) to 0x9c (156) at 0.5
     * gives 124 (0x7c).
     */
    private static int blendColor(int from, int to, double amount) {
        int red = (int) Math.round(((from >> 16) & 0xff)
                + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * amount);
        int green = (int) Math.round(((from >> 8) & 0xff)
                + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * amount);
        int blue = (int) Math.round((from & 0xff)
                + ((to & 0xff) - (from & 0xff)) * amount);
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    private void drawSelection(GuiGraphics graphics) {
        if (!hasTarget()) return;
        // A 48 px checkered box, with the preview inset 3 px on each side.
        int size = 48;
        int x = contentLeft;
        int y = selectionTop + 3;
        checker(graphics, x, y, size, size);
        TextureImport.Prepared selected = selection();
        Preview preview = selected == null ? null : previews.get(selected);
        if (preview != null) {
            int[] box = fitImage(
                    x + 3,
                    y + 3,
                    size - 6,
                    size - 6,
                    preview.width,
                    preview.height
            );
            blitPreview(
                    graphics,
                    preview.location,
                    box,
                    0.0f,
                    0.0f,
                    preview.width,
                    preview.height,
                    preview.width,
                    preview.height
            );
        } else {
            graphics.drawCenteredString(
                    font,
                    selected != null && selected.isRemoval() ? "×" : "–",
                    x + size / 2,
                    y + 20,
                    0x9baab6
            );
        }
        int textX = x + size + 8;
        // Reserves 134 px on the right for the 121 px button column plus spacing, and never less
        // than 30 px.
        int textWidth = Math.max(30, contentWidth - size - 8 - 134);
        graphics.drawString(font, text("texture.selection"), textX, y + 5,
                0x9baab6, false);
        // Removal shows "reset pending", an image its source name; with no single image,
        // "multiple" appears when the all slot has mixed changes, otherwise "no selection".
        Component name = selected != null
                ? selected.isRemoval()
                ? text("texture.reset_pending")
                : Component.literal(selected.sourceName())
                : text(hasSelection() ? "texture.multiple" : "texture.no_selection");
        graphics.drawString(font, fit(name.getString(), textWidth), textX, y + 21,
                0xffffff, false);
        if (selected != null && !selected.isRemoval()) {
            graphics.drawString(
                    font,
                    selected.width() + " × " + selected.height(),
                    textX,
                    y + 35,
                    0x87919f,
                    false
            );
        }
    }

    private String fit(String value, int maxWidth) {
        // Cuts the text to fit including the ellipsis width; Math.max keeps a tiny maxWidth from
        // going negative.
        return font.width(value) <= maxWidth
                ? value
                : font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    /**
     * Scales the source to fit the box keeping its aspect ratio and centres it, returning x, y,
     * width and height; for example 128 × 64 into 42 × 42 gives scale 0.328, a 42 × 21 image and a
     * y offset of 10.
     */
    private static int[] fitImage(
            int x,
            int y,
            int width,
            int height,
            int sourceWidth,
            int sourceHeight
    ) {
        // Math.max(1, …) keeps a zero-sized source from dividing by zero.
        double scale = Math.min(
                (double) width / Math.max(1, sourceWidth),
                (double) height / Math.max(1, sourceHeight)
        );
        int w = Math.max(1, (int) Math.round(sourceWidth * scale));
        int h = Math.max(1, (int) Math.round(sourceHeight * scale));
        return new int[]{x + (width - w) / 2, y + (height - h) / 2, w, h};
    }

    private void drawCurrent(GuiGraphics graphics, int slot, int x, int y, int size) {
        checker(graphics, x, y, size, size);
        // Without an active texture family there is nothing to show, so a question mark marks the
        // box.
        if (currentFamily == null || !currentFamily.active()) {
            graphics.drawCenteredString(font, "?", x + size / 2, y + (size - 9) / 2, 0x9baab6);
            return;
        }
        // The all/fallback slot shows variants 0 to 3 in a 2 × 2 grid with a 2 px gutter; bit 0 of
        // i picks the column and bit 1 the row.
        if (slot < 0) {
            int half = (size - 2) / 2;
            for (int i = 0; i < 4; i++) {
                drawSprite(
                        graphics,
                        currentFamily.sprite(i),
                        x + (i & 1) * (half + 2),
                        y + (i >> 1) * (half + 2),
                        half
                );
            }
        } else {
            drawSprite(graphics, currentFamily.sprite(slot), x, y, size);
        }
    }

    private void drawSprite(
            GuiGraphics graphics,
            TexturePreview.Sprite sprite,
            int x,
            int y,
            int size
    ) {
        // A missing sprite leaves only the checkerboard.
        if (sprite == null) return;
        int[] box = fitImage(x, y, size, size, sprite.width(), sprite.height());
        blitPreview(
                graphics,
                sprite.atlas(),
                box,
                sprite.u0() * sprite.atlasWidth(),
                sprite.v0() * sprite.atlasHeight(),
                sprite.width(),
                sprite.height(),
                sprite.atlasWidth(),
                sprite.atlasHeight()
        );
    }

    private void blitPreview(
            GuiGraphics graphics,
            ResourceLocation texture,
            int[] box,
            float u,
            float v,
            int sourceWidth,
            int sourceHeight,
            int textureWidth,
            int textureHeight
    ) {
        // The tint applies to both staged previews and current sprites; white leaves the texture
        // unchanged when the toggle is off.
        int tint = bloodColorEnabled ? bloodColor : 0x00ffffff;
        // The previous shader colour is saved so the finally block can restore it and later
        // drawing is not tinted.
        float[] previous = RenderSystem.getShaderColor();
        float red = previous[0];
        float green = previous[1];
        float blue = previous[2];
        float alpha = previous[3];
        try {
            graphics.setColor(
                    ((tint >> 16) & 0xff) / 255.0f,
                    ((tint >> 8) & 0xff) / 255.0f,
                    (tint & 0xff) / 255.0f,
                    1.0f
            );
            RenderSystem.enableBlend();
            graphics.blit(
                    texture,
                    box[0],
                    box[1],
                    box[2],
                    box[3],
                    u,
                    v,
                    sourceWidth,
                    sourceHeight,
                    textureWidth,
                    textureHeight
            );
        } finally {
            graphics.setColor(red, green, blue, alpha);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Fills the box, then draws lighter 6 px tiles where column plus row is even, clipping the
     * last row and column at the box edge.
     */
    private static void checker(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xff313641);
        for (int yy = 0; yy < height; yy += 6) {
            for (int xx = 0; xx < width; xx += 6) {
                if (((xx / 6) + (yy / 6)) % 2 == 0) {
                    graphics.fill(
                            x + xx,
                            y + yy,
                            x + Math.min(width, xx + 6),
                            y + Math.min(height, yy + 6),
                            0xff414754
                    );
                }
            }
        }
    }

    /**
     * Each slot card is a button: a click targets its slot, tells onTargetChanged, and starts the
     * first reset check if none has completed.
     */
    private final class TextureCard extends Button {
        private final int slot;

        TextureCard(int slot, int x, int y, int width, int height) {
            super(
                    x,
                    y,
                    width,
                    height,
                    TextureScreen.this.slotLabel(slot),
                    button -> {
                        TextureScreen.this.variant = slot;
                        TextureScreen.this.onTargetChanged.accept(slot);
                        TextureScreen.this.status = Component.empty();
                        TextureScreen.this.updateControls();
                        // The reset state does not depend on the slot, so it is read only once it
                        // is missing.
                        if (TextureScreen.this.resetState == null) {
                            TextureScreen.this.refreshResetState();
                        }
                    },
                    DEFAULT_NARRATION
            );
            this.slot = slot;
        }

        @Override
        public void renderWidget(
                GuiGraphics graphics,
                int mouseX,
                int mouseY,
                float partialTicks
        ) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            boolean selected = variant == slot;
            // Matches hasSelection for this card's slot, so the card edge agrees with the remove
            // button state.
            boolean changed = defaults && slot < 0
                    ? !imports.isEmpty()
                    : imports.containsKey(slot);
            // Priority: a staged change wins over the targeted slot, which wins over hover or
            // focus, which wins over the idle colour.
            int edge = changed
                    ? pendingEdgeColor
                    : selected
                    ? selectedEdgeColor
                    : isHoveredOrFocused()
                    ? 0xff9aa5b4
                    : 0xff4d5562;
            graphics.fill(x, y, x + w, y + 1, edge);
            graphics.fill(x, y + h - 1, x + w, y + h, edge);
            graphics.fill(x, y + 1, x + 1, y + h - 1, edge);
            graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, edge);
            int background = TextureScreen.CARD_BACKGROUND_ALPHA
                    | ((selected ? selectedFillColor : 0xff1c222c) & 0x00ffffff);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, background);
            graphics.drawCenteredString(
                    font,
                    fit(getMessage().getString(), w - 6),
                    x + w / 2,
                    y + 7,
                    active ? 0xffffff : 0x888888
            );
            // Sprite size fits between the label at y + 7 and the status line at h - 12, at least
            // 16 px.
            int size = Math.max(16, Math.min(w - 14, h - 39));
            drawCurrent(graphics, slot, x + (w - size) / 2, y + 22, size);
            graphics.drawCenteredString(
                    font,
                    text(changed
                            ? "texture.changed"
                            : selected
                            ? "texture.target"
                            : "texture.active"),
                    x + w / 2,
                    y + h - 12,
                    changed
                            ? 0xffe2a1
                            : selected
                            ? selectedEdgeColor
                            : 0x9baab6
            );
        }
    }

    @Override
    public void onClose() {
        // Switching screens leads to removed() on this screen, where the cleanup happens.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Raising both counters makes every in-flight callback discard its result; open dialogs
        // are closed and all preview textures released.
        closed = true;
        request++;
        resetCheckRequest++;
        loading = false;
        if (chooser != null) {
            chooser.close();
            chooser = null;
        }
        for (Preview preview : previews.values()) {
            minecraft.getTextureManager().release(preview.location);
        }
        previews.clear();
        super.removed();
    }

    /**
     * A prepared import paired with its decoded preview pixels, which whoever receives it must
     * close or install.
     */
    private record Decoded(
            TextureImport.Prepared image,
            NativeImage pixels
    ) {
    }

    /**
     * A registered preview texture and its pixel size, used by fitImage to keep the aspect ratio.
     */
    private record Preview(
            ResourceLocation location,
            int width,
            int height
    ) {
    }
}
