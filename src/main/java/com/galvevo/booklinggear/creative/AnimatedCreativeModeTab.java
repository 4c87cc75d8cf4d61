package com.galvevo.booklinggear.creative;

import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Creative mode tab whose icon cycles through a set of item frames.
 *
 * <p>The supplier chooses which frame forms should exist. The tab owns the
 * timing and random-selection rules so every animated tab behaves the
 * same way. The optional data handler may modify the copied frame before
 * it is shown as the icon.</p>
 */
public class AnimatedCreativeModeTab extends CreativeModeTab {
    private final Supplier<ItemStack[]> frameSupplier;
    private final FrameDataHandler frameDataHandler;
    private final long frameInterval;
    private final boolean useRandomFrame;
    private final RandomSource randomGenerator = RandomSource.create();

    private long lastFrameCount = -1L;
    private ItemStack cachedIcon = ItemStack.EMPTY;
    private int previousFrameIndex = -1;

    /**
     * Creates an animated creative tab.
     *
     * @param builder the normal creative tab builder provided by NeoForge
     * @param frameSupplier supplier for the current frame forms
     * @param frameInterval frame duration in milliseconds and must be positive
     * @param frameDataHandler optional handler for updating frame data
     * @param useRandomFrame {@code true} for random frames, {@code false} for sequential frames
     * @throws IllegalArgumentException if {@code frameInterval} is less than or equal to 0
     */
    public AnimatedCreativeModeTab(CreativeModeTab.Builder builder,
                                   Supplier<ItemStack[]> frameSupplier,
                                   long frameInterval,
                                   FrameDataHandler frameDataHandler,
                                   boolean useRandomFrame) {
        super(builder);
        if (frameInterval <= 0) {
            throw new IllegalArgumentException("frameInterval must be positive");
        }

        this.frameSupplier = frameSupplier;
        this.frameInterval = frameInterval;
        this.frameDataHandler = frameDataHandler;
        this.useRandomFrame = useRandomFrame;
    }

    @Override
    @NotNull
    public ItemStack getIconItem() {
        long currentTime = System.currentTimeMillis();
        // Frame number is wall-clock time divided by the interval. For example, with a 500 ms
        // interval at 10,250 ms the frame is 20, so the icon changes every half second however
        // often it is drawn.
        long currentFrameCount = currentTime / frameInterval;

        // The icon is rebuilt only when the frame number changes, so the supplier and handler run
        // at most once per frame. Between changes the same cached stack is returned.
        if (currentFrameCount != lastFrameCount) {
            updateCachedIcon(currentFrameCount);
        }

        return cachedIcon;
    }

    private void updateCachedIcon(long frameCount) {
        lastFrameCount = frameCount;
        // Seeding with the frame number makes the random draw depend only on that frame number.
        randomGenerator.setSeed(frameCount);

        ItemStack[] frames = frameSupplier.get();
        // An empty supplier result shows an empty icon. The previous index is kept for the next
        // non-empty frame.
        if (frames.length == 0) {
            cachedIcon = ItemStack.EMPTY;
            return;
        }

        int frameIndex = selectFrameIndex(frames.length);
        // The remembered index drives both the no-repeat rule for random frames and the next step
        // for sequential frames.
        previousFrameIndex = frameIndex;

        // The handler edits this copy, not the stack held in the supplier's array.
        ItemStack selectedFrame = frames[frameIndex].copy();
        if (frameDataHandler != null) {
            frameDataHandler.handle(selectedFrame, frameCount);
        }
        cachedIcon = selectedFrame;
    }

    private int selectFrameIndex(int frameCount) {
        if (useRandomFrame) {
            int randomIndex = randomGenerator.nextInt(frameCount);
            // With more than one frame, a draw equal to the last frame moves to the next index, so
            // no frame shows twice in a row. For example, with 3 frames and a previous index of 2,
            // a draw of 2 gives 0.
            if (frameCount > 1 && randomIndex == previousFrameIndex) {
                return (randomIndex + 1) % frameCount;
            }
            return randomIndex;
        }

        // Sequential animation: advance to the next frame
        return (previousFrameIndex + 1) % frameCount;
    }
}
