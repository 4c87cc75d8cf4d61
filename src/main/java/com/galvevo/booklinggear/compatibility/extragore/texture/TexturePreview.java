/*
 * Builds four-sprite families for a blood-texture group from the ExtraGore snapshot, read through
 * reflection. current is the only entry point. It resolves the reflective Access once and rebuilds
 * the AtlasState whenever the snapshot is a different object. It keeps one cached Family per
 * trimmed group in a shared static map. Any failure returns the shared UNAVAILABLE family, and
 * exception paths also drop the atlas state and the cache so the next call starts over.
 */
package com.galvevo.booklinggear.compatibility.extragore.texture;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Resolves installed ExtraGore blood-texture groups for Booklings Gear' own UI.
 *
 * The atlas snapshot exposed by an installed ExtraGore build is read through reflection and
 * converted into a four-sprite family, cached per group until the snapshot changes. Whenever
 * ExtraGore is missing or the regions are invalid, an inactive family is reported instead.
 */
@OnlyIn(Dist.CLIENT)
public final class TexturePreview {
    /**
     * Shared inactive result: its empty list makes active() false and sprite() return null.
     */
    private static final Family UNAVAILABLE = new Family(-1L, List.of());
    /**
     * The cache is not evicted entry by entry: a miss that finds 256 stored groups empties the
     * whole map before inserting.
     */
    private static final int MAX_CACHED_GROUPS = 256;
    private static final Map<String, Family> families = new HashMap<>();

    /**
     * This is set before Access is built, so a failed lookup is tried only once; access then stays
     * null and every call returns UNAVAILABLE.
     */
    private static boolean lookedUp;
    private static Access access;
    private static AtlasState current;

    private TexturePreview() {
    }

    public record Sprite(ResourceLocation atlas, float u0, float v0, float u1, float v1, int width, int height, int atlasWidth, int atlasHeight) {
    }

    public static final class Family {
        private final long generation;
        private final List<Sprite> sprites;

        private Family(long generation, List<Sprite> sprites) {
            this.generation = generation;
            this.sprites = List.copyOf(sprites);
        }

        public boolean active() { return sprites.size() == 4; }
        public long generation() { return generation; }
        /**
         * Variants wrap with floorMod, so -1 selects index 3 and 5 selects index 1.
         */
        public Sprite sprite(int variant) { return active() ? sprites.get(Math.floorMod(variant, 4)) : null; }
    }

    public static Family current(String groupId) {
        if (!lookedUp) {
            lookedUp = true;
            try {
                access = new Access();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return UNAVAILABLE;
            }
        }
        if (access == null) return UNAVAILABLE;
        try {
            Object snapshot = access.snapshot.invoke(null);
            // With no snapshot, the state and cache are dropped so sprites from an earlier atlas
            // are never served.
            if (snapshot == null) {
                current = null;
                families.clear();
                return UNAVAILABLE;
            }
            // Snapshots are compared by identity, so any new instance discards every family built
            // from the old one's arrays.
            if (current == null || current.snapshot != snapshot) {
                families.clear();
                current = new AtlasState(snapshot, access);
            }
            // Null and whitespace-only ids collapse to the empty key, which resolve receives as
            // null.
            String group = groupId == null ? "" : groupId.trim();
            Family cached = families.get(group);
            if (cached != null) return cached;
            int[] indices = (int[]) access.resolve.invoke(snapshot, group.isEmpty() ? null : group);
            // Wrong-length results are not cached, so resolve is asked again on the next call.
            if (indices == null || indices.length != 4) return UNAVAILABLE;
            Sprite[] sprites = new Sprite[4];
            for (int variant = 0; variant < sprites.length; variant++) {
                int index = indices[variant];
                // The four UV arrays are bounds-checked separately because each length comes
                // independently from the snapshot.
                if (index < 0 || index >= current.u0.length || index >= current.v0.length
                        || index >= current.u1.length || index >= current.v1.length) return UNAVAILABLE;
                float u0 = current.u0[index], v0 = current.v0[index], u1 = current.u1[index], v1 = current.v1[index];
                // The whole test is negated, so NaN, which fails every comparison, is rejected
                // along with empty or out-of-range regions.
                if (!(u0 >= 0 && v0 >= 0 && u1 <= 1 && v1 <= 1 && u1 > u0 && v1 > v0)) return UNAVAILABLE;
                // Pixel size is the UV span times the atlas size, rounded and at least 1: a span
                // of 0.25 on a 64-wide atlas gives 16.
                sprites[variant] = new Sprite(
                        access.atlas,
                        u0, v0, u1, v1,
                        Math.max(1, Math.round((u1 - u0) * current.width)),
                        Math.max(1, Math.round((v1 - v0) * current.height)),
                        current.width, current.height
                );
            }
            Family result = new Family(current.generation, List.of(sprites));
            if (families.size() == MAX_CACHED_GROUPS) families.clear();
            families.put(group, result);
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Clearing current forces a fresh AtlasState next call, even if the same snapshot
            // object comes back.
            current = null;
            families.clear();
            return UNAVAILABLE;
        }
    }

    private static final class Access {
        final Method snapshot, resolve, generation, width, height, u0, v0, u1, v1;
        final ResourceLocation atlas;

        Access() throws ReflectiveOperationException {
            Class<?> textures = Class.forName("com.galvevo.extragore.particle.render.texture.BloodTextures");
            snapshot = textures.getMethod("snapshot");
            Class<?> type = snapshot.getReturnType();
            resolve = type.getMethod("resolve", String.class);
            generation = type.getMethod("generation");
            width = type.getMethod("width");
            height = type.getMethod("height");
            u0 = type.getMethod("u0");
            v0 = type.getMethod("v0");
            u1 = type.getMethod("u1");
            v1 = type.getMethod("v1");
            atlas = (ResourceLocation) textures.getField("LOCATION").get(null);
            if (atlas == null) throw new IllegalStateException("Blood atlas location is unavailable");
        }
    }

    private static final class AtlasState {
        final Object snapshot;
        final long generation;
        final int width, height;
        final float[] u0, v0, u1, v1;

        AtlasState(Object snapshot, Access access) throws ReflectiveOperationException {
            this.snapshot = snapshot;
            generation = ((Number) access.generation.invoke(snapshot)).longValue();
            width = ((Number) access.width.invoke(snapshot)).intValue();
            height = ((Number) access.height.invoke(snapshot)).intValue();
            // Non-positive dimensions abort construction, and current's catch turns that into
            // UNAVAILABLE.
            if (width < 1 || height < 1) throw new IllegalStateException("Blood atlas dimensions are unavailable");
            u0 = (float[]) access.u0.invoke(snapshot);
            v0 = (float[]) access.v0.invoke(snapshot);
            u1 = (float[]) access.u1.invoke(snapshot);
            v1 = (float[]) access.v1.invoke(snapshot);
        }
    }
}
