// Stand-in for Extra Gore's BloodTextures (not its code): only what Bookling Gear reads.
package com.galvevo.extragore.particle.render.texture;

import net.minecraft.resources.ResourceLocation;

/** The blood particle atlas: the four default sprites side by side in a 64x16 atlas. */
public final class BloodTextures {
    /** The atlas texture. */
    public static final ResourceLocation LOCATION = ResourceLocation.fromNamespaceAndPath("extragore", "textures/atlas/blood.png");
    private static final Snapshot SNAPSHOT = new Snapshot(1L, 64, 16,
            new float[] {0f, 0.25f, 0.5f, 0.75f}, new float[] {0f, 0f, 0f, 0f},
            new float[] {0.25f, 0.5f, 0.75f, 1f}, new float[] {1f, 1f, 1f, 1f});

    private BloodTextures() {
    }

    /** The current atlas regions. */
    public static Snapshot snapshot() {
        return SNAPSHOT;
    }

    /** Atlas regions by sprite index (u0/v0/u1/v1 in 0..1), with the atlas size and its generation. */
    public record Snapshot(long generation, int width, int height, float[] u0, float[] v0, float[] u1, float[] v1) {
        /** The four sprite indices of a group's variants (null: the defaults); every group uses the default sprites here. */
        public int[] resolve(String group) {
            return new int[] {0, 1, 2, 3};
        }
    }
}
