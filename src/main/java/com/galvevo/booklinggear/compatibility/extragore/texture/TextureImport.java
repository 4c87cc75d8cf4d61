/*
 * Turns user-chosen PNG or JPEG files into size-limited, re-encoded PNG bytes and writes them into
 * a textures folder beside a config file. Work runs in two phases: read and prepare decode the
 * image, then staging captures byte-and-timestamp snapshots of every file in each destination
 * slot. Commit re-checks those snapshots, writes temporary and backup copies, moves or deletes
 * each file, and writes the config bytes last. If any commit step throws, the changes already
 * applied are undone in reverse order from the backups. Resetting a numbered variant either writes
 * a bundled default image or leaves the slot empty so a saved shared file shows through, guarded
 * so commit fails if that shared slot changes.
 */
package com.galvevo.booklinggear.compatibility.extragore.texture;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.compatibility.extragore.profile.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Validates, stages and safely commits replacement textures for ExtraGore profiles. */
public final class TextureImport {
    /**
     * Width and height limit in pixels, checked from the header before the full image is decoded.
     */
    public static final int MAX_DIMENSION = 2048;
    /**
     * Cap on any raw file read and on re-encoded PNG output: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    public static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    /**
     * Cap on the total snapshot bytes held for one slot's matching files, during a removal stage
     * or a guard capture.
     */
    public static final long MAX_PENDING_BYTES = 64L * 1024L * 1024L;
    /**
     * Used as the limit on how many matching files one slot scan may collect.
     */
    public static final int MAX_PENDING_TEXTURES = 64;

    /** Decoded and re-encoded PNG bytes, so accepted JPEGs cannot carry metadata forward. */
    public static final class Prepared {
        /**
         * Shared removal marker: its null png makes isRemoval true, and pngBytes then returns an
         * empty array.
         */
        private static final Prepared RESET = new Prepared(null, "", 0, 0, null);

        /**
         * Real path of the imported file, or null for bundled defaults and the reset marker; stage
         * uses it to refuse writing a file onto itself.
         */
        private final Path source_path;
        private final String source_name;
        private final int width;
        private final int height;
        /**
         * Null only for removal; otherwise the exact bytes commit writes.
         */
        private final byte[] png;

        private Prepared(Path source_path, String source_name, int width, int height, byte[] png) {
            this.source_path = source_path;
            this.source_name = source_name;
            this.width = width;
            this.height = height;
            this.png = png;
        }

        public static Prepared reset() { return RESET; }
        public boolean isRemoval() { return this.png == null; }
        public String sourceName() { return this.source_name; }
        public int width() { return this.width; }
        public int height() { return this.height; }
        /**
         * Returns a copy, so callers cannot alter the bytes commit will write.
         */
        public byte[] pngBytes() { return this.png == null ? new byte[0] : this.png.clone(); }
    }

    /** Reads one PNG/JPEG file up front. */
    public static Prepared read(Path source) throws IOException {
        Objects.requireNonNull(source, "source");
        // The extension test ignores case, so PHOTO.JPG passes; prepare still checks the real
        // format from the bytes.
        String filename = source.getFileName().toString();
        String lower = filename.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
            throw Message.of("texture.error.unsupported_extension").exception();
        }
        if (!Files.isRegularFile(source)) throw Message.of("texture.error.unreadable_file").exception();

        // Links are resolved before reading, so the stored source path can be compared with the
        // destination in stage.
        Path real = source.toRealPath();
        return prepare(real, filename, readLimited(real));
    }

    /**
     * Decodes with the first ImageIO reader that recognises the bytes, redraws the pixels into a
     * fresh ARGB image and writes that as PNG, so only pixel data survives. Dimensions come from
     * the header and are checked before the full decode; a 4096x16 header fails without decoding.
     * Runtime errors from decoders become IOException messages. The reader is disposed and the
     * decoded image flushed on every path.
     */
    private static Prepared prepare(Path real, String filename, byte[] bytes) throws IOException {
        ImageReader reader = null;
        BufferedImage image = null;
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw Message.of("texture.error.invalid_image").exception();
            reader = readers.next();
            String format = reader.getFormatName();
            // The content decides the format, not the extension; a PNG renamed to .jpg still
            // passes as PNG.
            if (!format.equalsIgnoreCase("PNG") && !format.equalsIgnoreCase("JPEG")) {
                throw Message.of("texture.error.wrong_format").exception();
            }

            // Both flags are true: the reader only seeks forward and skips the metadata it would
            // otherwise parse.
            reader.setInput(input, true, true);
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
                throw Message.of("texture.error.dimensions", MAX_DIMENSION).exception();
            }

            // A decoded size that differs from the header's is refused rather than cropped or
            // padded.
            image = reader.read(0);
            if (image == null || image.getWidth() != width || image.getHeight() != height) {
                throw Message.of("texture.error.unsafe_decode").exception();
            }

            BufferedImage opaque = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            try {
                // Copies all pixels as ARGB ints in one row-major call, with a scanline stride
                // equal to the width.
                opaque.setRGB(0, 0, width, height, image.getRGB(0, 0, width, height, null, 0, width), 0, width);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (!ImageIO.write(opaque, "PNG", png)) throw Message.of("texture.error.png_unavailable").exception();
                // Re-encoding can grow a small JPEG past the limit, so the output is checked as
                // well.
                if (png.size() > MAX_FILE_BYTES) throw Message.of("texture.error.converted_too_large").exception();
                return new Prepared(real, filename, width, height, png.toByteArray());
            } finally {
                opaque.flush();
            }
        } catch (RuntimeException e) {
            // getMessage may be null; String.valueOf turns that into the text null rather than
            // throwing.
            throw Message.of("texture.error.read_failed", String.valueOf(e.getMessage())).exception(e);
        } finally {
            if (reader != null) reader.dispose();
            if (image != null) image.flush();
        }
    }

    /**
     * Loads the packaged default for variants 0 to 3 and decodes it only to validate it and learn
     * its size; the stored bytes are the resource's own, not the re-encoded copy, and the null
     * source path skips stage's same-file test.
     */
    public static Prepared bundledDefault(int variant) throws IOException {
        String filename = "default_" + variant + ".png";
        try (InputStream source = openBundledDefault(variant)) {
            byte[] bytes = readLimited(source);
            Prepared decoded = prepare(null, filename, bytes);
            return new Prepared(null, filename, decoded.width, decoded.height, bytes);
        }
    }

    /**
     * Reads the resource through the named class's loader when that class loads without
     * initialisation, otherwise through this class; the leading slash makes the resource path
     * absolute.
     */
    static InputStream openBundledDefault(int variant) throws IOException {
        if (variant < 0 || variant > 3) throw Message.of("texture.error.default_variant").exception();
        String resource = "/assets/extragore/textures/particle/default_" + variant + ".png";
        Class<?> resourceOwner;
        try {
            resourceOwner = Class.forName("com.galvevo.extragore.ExtraGore", false,
                    TextureImport.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Only an unnamed module falls back to this class's own resources; named modules fail instead.
            if (TextureImport.class.getModule().isNamed()) {
                throw Message.of("texture.error.bundled_missing", resource).exception(e);
            }
            resourceOwner = TextureImport.class;
        }
        InputStream image = resourceOwner.getResourceAsStream(resource);
        if (image == null) throw Message.of("texture.error.bundled_missing", resource).exception();
        return image;
    }

    /**
     * Builds a slot filename: variant -1 is the group file with no suffix, 0 to 3 add _n, and a
     * null emitter means default and cannot take -1. For example (" Blood ", 2) gives Blood_2.png
     * and (null, 0) gives default_0.png.
     */
    public static String filename(String emitter, int variant) throws IOException {
        if (variant < -1 || variant > 3 || emitter == null && variant == -1) {
            throw Message.of("texture.error.default_variant").exception();
        }
        String name = emitter == null ? "default" : emitter.trim();
        // Rejects names that cannot be one plain file in one folder: empty, over 128 characters,
        // dot names, a trailing dot or space, control characters, and separator or wildcard
        // characters.
        if (name.isEmpty() || name.length() > 128 || name.equals(".") || name.equals("..")
                || name.endsWith(".") || name.endsWith(" ") || name.chars().anyMatch(c ->
                c < 0x20 || "<>:\"/\\|?*".indexOf(c) >= 0)) {
            throw Message.of("texture.error.unsafe_group_name").exception();
        }
        // Windows reserves these base names even when an extension is present.
        String stem = name.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        if (stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) {
            throw Message.of("texture.error.reserved_group_name", name).exception();
        }
        return name + (variant < 0 ? "" : "_" + variant) + ".png";
    }

    /** Captures the exact destination bytes during staging; commit only validates that snapshot. */
    public static Staged stage(Path config, String emitter, int variant, Prepared image, Staged previous) throws IOException {
        Objects.requireNonNull(image, "image");
        // Normalises before taking the parent, then toRealPath resolves links and throws if the
        // config's folder does not exist.
        Path real_config = config.toAbsolutePath().normalize().getParent().toRealPath();
        Path folder = real_config.resolve("textures");
        // checkFolder refuses a symlinked or non-directory textures entry; a missing folder passes
        // here.
        checkFolder(folder);

        Path destination = folder.resolve(filename(emitter, variant));
        if (!destination.getParent().equals(folder)) throw Message.of("texture.error.destination_outside").exception();
        // Refuses importing a file onto itself, first by path and, when both exist, by file
        // identity, which also catches hard links.
        if (!image.isRemoval() && image.source_path != null && (destination.equals(image.source_path)
                || (Files.exists(destination) && Files.exists(image.source_path)
                && Files.isSameFile(image.source_path, destination)))) {
            throw Message.of("texture.error.source_is_destination").exception();
        }

        // Restaging the same destination keeps the first snapshot, so commit compares against the
        // state seen first rather than a later one.
        boolean reuse_target = previous != null && previous.target.path.equals(destination);
        Target target = reuse_target ? previous.target : Target.capture(destination);
        // An import only snapshots its canonical destination, which the temporary file replaces at
        // commit.
        if (!image.isRemoval()) return new Staged(image, target, Collections.singletonList(target));
        // A previous removal or slot replacement already holds the scan of matching files and its
        // guards, so they are reused instead of rescanned.
        if (reuse_target && (previous.image.isRemoval() || previous.replaceSlot)) {
            return new Staged(image, target, previous.targets, previous.guards);
        }

        // A removal snapshots every name that differs only in case or trailing spaces, e.g.
        // blood_1.png and Blood_1 .jpg, so commit can delete all of them; the destination reuses
        // the target captured above instead of reading it twice.
        List<Target> targets = new ArrayList<>();
        long saved_bytes = 0L;
        for (Path saved_path : removalPaths(destination)) {
            Target saved = saved_path.equals(destination)
                    ? new Target(saved_path, target.bytes, target.modified)
                    : Target.capture(saved_path);
            targets.add(saved);
            saved_bytes += saved.bytes == null ? 0L : saved.bytes.length;
            if (saved_bytes > MAX_PENDING_BYTES) throw Message.of("texture.error.reset_budget").exception();
        }
        // The copy is unmodifiable, so the staged list cannot change after this point.
        return new Staged(image, target, Collections.unmodifiableList(new ArrayList<>(targets)));
    }

    /**
     * Stages a variant reset and decides what the slot shows afterwards: a bundled default written
     * in place, or nothing so a saved shared file shows through. Every result carries the reset
     * marker as intent and resetDefault true, while image holds what commit writes.
     */
    private static Staged stageDefault(Path config, String emitter, int variant, Staged previous) throws IOException {
        Staged removal = stage(config, emitter, variant, Prepared.reset(), previous);
        if (previous != null && previous.resetDefault && previous.target.path.equals(removal.target.path)) {
            // Keep the previously chosen default for the same slot.
            return new Staged(previous.image, Prepared.reset(), removal.target, removal.targets,
                    removal.guards, previous.replaceSlot, true);
        }
        // The default group, or a null emitter, has no separate shared file, so it gets the
        // bundled image with replaceSlot, making commit write the canonical file and delete the
        // other matches.
        if (emitter == null || emitter.trim().equalsIgnoreCase("default")) {
            return new Staged(bundledDefault(variant), Prepared.reset(), removal.target, removal.targets,
                    removal.guards, true, true);
        }
        // Probes the default group's file for the same variant (null emitter) for a saved,
        // decodable image.
        Staged fallback_stage = null;
        boolean saved_fallback = false;
        try {
            fallback_stage = stage(config, null, variant, Prepared.reset(), null);
            saved_fallback = savedFallback(fallback_stage) != null;
        } catch (IOException ignored) {
            // An unusable shared fallback falls through to the bundled texture below.
        }
        if (saved_fallback) {
            // Inherit the shared default and guard its slot until commit.
            Staged inherited = new Staged(Prepared.reset(), Prepared.reset(), removal.target, removal.targets,
                    removal.guards, false, true);
            // withGuard adds nothing if a guard for that path is already present.
            return withGuard(inherited, new SlotGuard(fallback_stage.target.path, fallback_stage.targets));
        }
        // No usable shared file exists, so the bundled image is written into this slot.
        return new Staged(bundledDefault(variant), Prepared.reset(), removal.target,
                removal.targets, removal.guards, true, true);
    }

    /**
     * Returns a copy with one more guard, or the same object when a guard for that destination
     * already exists, so each guarded slot is checked once at commit.
     */
    private static Staged withGuard(Staged image, SlotGuard guard) {
        for (SlotGuard existing : image.guards) {
            if (existing.destination.equals(guard.destination)) return image;
        }
        List<SlotGuard> guards = new ArrayList<>(image.guards);
        guards.add(guard);
        return new Staged(image.image, image.intent, image.target, image.targets,
                Collections.unmodifiableList(guards), image.replaceSlot, image.resetDefault);
    }

    /** Stages every pending texture of a profile together. */
    public static Map<Integer, Staged> stageProfile(Path config, String emitter,
                                                    Map<Integer, Prepared> pending,
                                                    Map<Integer, Staged> previous) throws IOException {
        Objects.requireNonNull(pending, "pending");
        Objects.requireNonNull(previous, "previous");
        boolean any_variant_reset = false;
        // Every key and name is validated before any file is read; filename throws for keys
        // outside -1 to 3.
        for (Map.Entry<Integer, Prepared> entry : pending.entrySet()) {
            filename(emitter, entry.getKey());
            Objects.requireNonNull(entry.getValue(), "image");
            any_variant_reset |= entry.getKey() >= 0 && entry.getValue().isRemoval();
        }

        Map<Integer, Staged> staged = new LinkedHashMap<>();
        Prepared fallback = pending.get(-1);
        // collapsed means the group file itself is being removed, so empty variant slots fall back
        // to their defaults.
        boolean collapsed = emitter != null && fallback != null && fallback.isRemoval();
        Staged fallback_reset = null;
        // The group file's removal is staged when it is being removed, or when a variant reset
        // could expose it while no replacement is pending; with no pending group image the saved
        // one is read so empty variants can receive it directly.
        if (collapsed || emitter != null && any_variant_reset
                && (fallback == null || !fallback.isRemoval())) {
            fallback_reset = stage(config, emitter, -1, Prepared.reset(), previous.get(-1));
            if (fallback == null) fallback = savedFallback(fallback_reset);
        }
        // True when the group slot is cleared while an image (pending, saved, or the reset marker
        // when collapsing) must be spread over the empty variant slots; the -1 entry is then built
        // after the loop.
        boolean split_fallback = fallback_reset != null && fallback != null;
        for (Map.Entry<Integer, Prepared> source : pending.entrySet()) {
            // A split fallback slot is staged separately below.
            if (split_fallback && source.getKey() == -1) continue;
            int variant = source.getKey();
            // Variant resets go through stageDefault; everything else, including an unsplit -1
            // entry, is staged directly.
            staged.put(variant, variant >= 0 && source.getValue().isRemoval()
                    ? stageDefault(config, emitter, variant, previous.get(variant))
                    : stage(config, emitter, variant, source.getValue(), previous.get(variant)));
        }

        // Without a split the group file is left in place, so each variant reset to a default is
        // guarded on it, and a change to that file before commit fails the commit.
        if (!split_fallback && fallback_reset != null) {
            SlotGuard guard = new SlotGuard(fallback_reset.target.path, fallback_reset.targets);
            for (Map.Entry<Integer, Staged> entry : staged.entrySet()) {
                if (entry.getKey() >= 0 && entry.getValue().resetDefault) {
                    entry.setValue(withGuard(entry.getValue(), guard));
                }
            }
        }

        if (split_fallback) {
            // Guard every omitted variant slot so concurrent changes fail at commit.
            List<SlotGuard> guards = new ArrayList<>(fallback_reset.guards);
            Path folder = fallback_reset.target.path.getParent();
            // Each of variants 0 to 3 absent from pending is captured as a guard on the group
            // entry.
            for (int variant = 0; variant < 4; variant++) {
                if (pending.containsKey(variant)) continue;
                SlotGuard guard = SlotGuard.capture(folder.resolve(filename(emitter, variant)));
                guards.add(guard);
                // A slot counts as empty when none of its matching files exist on disk.
                if (guard.targets.stream().noneMatch(saved -> saved.bytes != null)) {
                    // Empty variant slots take over the split fallback, or their default when collapsing.
                    staged.put(variant, collapsed
                            ? stageDefault(config, emitter, variant, previous.get(variant))
                            : stage(config, emitter, variant, fallback, previous.get(variant)));
                } else if (!collapsed) {
                    // Existing variant files must still decode.
                    for (Target saved : guard.targets) {
                        if (saved.bytes != null) {
                            // Decoded only to validate it; a corrupt file throws and aborts
                            // staging of the whole profile.
                            prepare(saved.path, saved.path.getFileName().toString(), saved.bytes);
                        }
                    }
                }
            }
            guards = Collections.unmodifiableList(guards);
            // The group entry is a plain removal that carries the guards of the omitted variants.
            staged.put(-1, new Staged(Prepared.reset(), fallback_reset.target, fallback_reset.targets, guards));
        }
        return staged;
    }

    /** Returns the fallback definition hidden by the selected variant/default reset. */
    private static Prepared savedFallback(Staged removal) throws IOException {
        // Sorts .png before other extensions, then by name ignoring case, then exactly, so each
        // stem tries its png first and the outcome does not depend on directory order.
        List<Target> ordered = new ArrayList<>(removal.targets);
        ordered.sort(Comparator.<Target>comparingInt(saved -> saved.path.getFileName().toString()
                .toLowerCase(Locale.ROOT).endsWith(".png") ? 0 : 1)
                .thenComparing(saved -> saved.path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(saved -> saved.path.getFileName().toString()));
        Map<String, Prepared> valid = new LinkedHashMap<>();
        for (Target target : ordered) {
            if (target.bytes == null) continue;
            String filename = target.path.getFileName().toString();
            // Stems are trimmed, so Blood .png and Blood.png share the key Blood.
            String stem = filename.substring(0, filename.lastIndexOf('.')).trim();
            if (valid.containsKey(stem)) continue;  // png wins over jpg for the same fallback name
            try {
                valid.put(stem, prepare(target.path, filename, target.bytes));
            } catch (IOException corrupt) {
                valid.put(stem, null);  // poison this case only
            }
        }
        String filename = removal.target.path.getFileName().toString();
        // Drops the four-character .png suffix, which every name from filename ends with.
        String exact = filename.substring(0, filename.length() - 4);
        Prepared selected = valid.get(exact);
        // An exact-name match wins; otherwise a lone stem is used, which is null if that file was
        // corrupt; with several stems and no exact match the result is null. For a blood.png
        // destination with only Blood.png on disk, Blood is the lone stem and is chosen.
        return selected != null ? selected
                : valid.size() == 1 ? valid.values().iterator().next() : null;
    }

    /** Lists the destination and every .png/.jpg file whose trimmed name matches it case-insensitively. */
    private static Set<Path> removalPaths(Path destination) throws IOException {
        Path directory = destination.getParent();
        // Refuses scanning through a symlinked or non-directory folder.
        checkFolder(directory);
        Set<Path> paths = new LinkedHashSet<>();
        paths.add(destination);
        String property = destination.getFileName().toString();
        // Strips .png to get the name to match against.
        property = property.substring(0, property.length() - 4);
        // A missing folder yields only the destination.
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return paths;
        int scanned = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                // Stops with an error after 4096 entries of any kind, bounding work on large
                // folders.
                if (++scanned > 4096) throw Message.of("texture.error.reset_scan_limit").exception();
                String filename = file.getFileName().toString();
                int dot = filename.lastIndexOf('.');
                if (dot < 0 || !filename.substring(0, dot).trim().equalsIgnoreCase(property)) continue;
                String extension = filename.substring(dot + 1);
                if (!extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("jpg")) continue;
                // Re-add the destination in directory order.
                if (file.equals(destination)) paths.remove(destination);
                paths.add(file);
                // More than this many matching files fails the scan instead of growing the
                // snapshot.
                if (paths.size() > MAX_PENDING_TEXTURES) {
                    throw Message.of("texture.error.reset_matches_limit", MAX_PENDING_TEXTURES).exception();
                }
            }
        }
        return paths;
    }

    /**
     * Result of staging one slot: the bytes commit writes, the choice reported to callers, the
     * canonical target, snapshots of every file commit may touch, and guards on other slots.
     */
    public static final class Staged {
        /**
         * image is what commit writes; intent is what image() reports, and they differ only for
         * defaults, where a bundled PNG is written but the intent is a reset.
         */
        final Prepared image;
        final Prepared intent;
        final Target target;
        final List<Target> targets;
        final List<SlotGuard> guards;
        /**
         * replaceSlot: write image to the canonical file and delete other matching files;
         * resetDefault: the entry came from stageDefault.
         */
        final boolean replaceSlot;
        final boolean resetDefault;

        Staged(Prepared image, Target target, List<Target> targets) {
            this(image, target, targets, Collections.emptyList());
        }

        Staged(Prepared image, Target target, List<Target> targets, List<SlotGuard> guards) {
            this(image, image, target, targets, guards, false, false);
        }

        Staged(Prepared image, Prepared intent, Target target, List<Target> targets,
               List<SlotGuard> guards, boolean replaceSlot, boolean resetDefault) {
            this.image = image;
            this.intent = intent;
            this.replaceSlot = replaceSlot;
            this.resetDefault = resetDefault;
            this.target = target;
            this.targets = targets;
            this.guards = guards;
        }

        public Prepared image() { return this.intent; }
        public Path destination() { return this.target.path; }

        /**
         * Counts own snapshots plus each guard's; two own targets and one guard holding three give
         * 5.
         */
        public int targetCount() {
            int count = this.targets.size();
            for (SlotGuard guard : this.guards) count += guard.targets.size();
            return count;
        }

        /**
         * Memory held by this entry: the staged PNG plus every snapshot's bytes, guards included;
         * a removal adds no PNG.
         */
        public long retainedBytes() {
            long bytes = this.image.isRemoval() ? 0L : this.image.png.length;
            for (Target target : this.targets) bytes += target.bytes == null ? 0L : target.bytes.length;
            for (SlotGuard guard : this.guards) {
                for (Target target : guard.targets) bytes += target.bytes == null ? 0L : target.bytes.length;
            }
            return bytes;
        }

        /** Checks the staged PNG's canonical slot without re-reading the original import file. */
        void check() throws IOException {
            // For removals and slot replacements the fresh scan must equal the staged file set, so
            // a newly added Blood_1.JPG fails; each snapshot and guard then checks its own
            // contents.
            if ((this.image.isRemoval() || this.replaceSlot) && !samePaths(this.target.path, this.targets)) {
                throw Message.of("texture.error.slot_changed", this.target.path.getFileName().toString()).exception();
            }
            for (Target target : this.targets) target.check();
            for (SlotGuard guard : this.guards) guard.check();
        }
    }

    /** Snapshot of another slot's files that must stay unchanged until commit. */
    private static final class SlotGuard {
        final Path destination;
        final List<Target> targets;

        SlotGuard(Path destination, List<Target> targets) {
            this.destination = destination;
            this.targets = targets;
        }

        /**
         * Snapshots each matching file of a slot under the same 64 MiB budget as a removal stage.
         */
        static SlotGuard capture(Path destination) throws IOException {
            List<Target> saved = new ArrayList<>();
            long bytes = 0L;
            for (Path path : removalPaths(destination)) {
                Target target = Target.capture(path);
                saved.add(target);
                bytes += target.bytes == null ? 0L : target.bytes.length;
                if (bytes > MAX_PENDING_BYTES) throw Message.of("texture.error.reset_budget").exception();
            }
            return new SlotGuard(destination, Collections.unmodifiableList(saved));
        }

        /**
         * Fails if a matching file appeared or vanished, or if any snapshot's contents or time
         * changed.
         */
        void check() throws IOException {
            if (!samePaths(this.destination, this.targets)) {
                throw Message.of("texture.error.slot_changed", this.destination.getFileName().toString()).exception();
            }
            for (Target target : this.targets) target.check();
        }
    }

    /**
     * Compares path strings as sets from a fresh scan, ignoring order; the scan's own limits can
     * also throw.
     */
    private static boolean samePaths(Path destination, List<Target> targets) throws IOException {
        Set<String> expected = new LinkedHashSet<>(), actual = new LinkedHashSet<>();
        for (Target target : targets) expected.add(target.path.toString());
        for (Path path : removalPaths(destination)) actual.add(path.toString());
        return expected.equals(actual);
    }

    /**
     * A missing folder passes; a symlink or a non-directory entry fails.
     */
    private static void checkFolder(Path folder) throws IOException {
        if (Files.isSymbolicLink(folder) || Files.exists(folder, LinkOption.NOFOLLOW_LINKS)
                && !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
            throw Message.of("texture.error.folder").exception();
        }
    }

    private static byte[] readLimited(Path source) throws IOException {
        // The size check rejects large files before opening them; the stream read enforces the
        // limit again in case the file grows afterwards.
        if (Files.size(source) > MAX_FILE_BYTES) {
            throw Message.of("texture.error.file_too_large", source.getFileName().toString()).exception();
        }
        try (InputStream input = Files.newInputStream(source)) { return readLimited(input); }
    }

    private static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Each read asks for at most one byte past the limit: with 8,388,600 bytes stored the
        // request is min(8192, 9) = 9 bytes, so at most MAX_FILE_BYTES + 1 bytes are ever
        // buffered.
        while ((read = input.read(buffer, 0, Math.min(buffer.length,
                MAX_FILE_BYTES + 1 - bytes.size()))) > 0) {
            bytes.write(buffer, 0, read);
            // Stop before storing an unbounded amount from a hostile or changing stream.
            if (bytes.size() > MAX_FILE_BYTES) break;
        }
        byte[] result = bytes.toByteArray();
        // Holding one byte over the limit means the source is larger than allowed.
        if (result.length > MAX_FILE_BYTES) throw Message.of("texture.error.file_grew").exception();
        return result;
    }

    /** Snapshot of one file's bytes and modification time. */
    private static final class Target {
        final Path path;
        /**
         * bytes and modified are both null when the file was absent at capture; the config target
         * has bytes but no time.
         */
        final byte[] bytes;
        final FileTime modified;

        Target(Path path, byte[] bytes, FileTime modified) {
            this.path = path;
            this.bytes = bytes;
            this.modified = modified;
        }

        static Target capture(Path path) throws IOException {
            if (Files.isSymbolicLink(path)) {
                throw Message.of("texture.error.destination_symlink", path.getFileName().toString()).exception();
            }
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return new Target(path, null, null);
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                throw Message.of("texture.error.destination_not_file", path.getFileName().toString()).exception();
            }
            // Take the timestamp before the bytes so a change during the read shows up at check time.
            FileTime modified = Files.getLastModifiedTime(path);
            return new Target(path, readLimited(path), modified);
        }

        void check() throws IOException {
            // The folder check runs for every target except the config target, which has bytes but
            // no time.
            if (this.modified != null || this.bytes == null) checkFolder(this.path.getParent());
            boolean exists = Files.exists(this.path, LinkOption.NOFOLLOW_LINKS);
            // A snapshot of an absent file fails if anything now exists; a present one needs a
            // regular file with equal bytes and, when a time was captured, the same modification
            // time. The config target is read in full without the size cap.
            if (Files.isSymbolicLink(this.path) || this.bytes == null && exists
                    || this.bytes != null && (!Files.isRegularFile(this.path, LinkOption.NOFOLLOW_LINKS)
                    || !Arrays.equals(this.bytes, this.modified == null
                    ? Files.readAllBytes(this.path) : readLimited(this.path))
                    || this.modified != null && !this.modified.equals(Files.getLastModifiedTime(this.path)))) {
                throw Message.of("texture.error.destination_changed", this.path.getFileName().toString()).exception();
            }
        }
    }

    /** One pending file change with its temporary copy and backup. */
    private static final class Write {
        final Target target;
        /**
         * Null means delete the target; otherwise the new content to move into place.
         */
        final byte[] bytes;
        Path temporary;
        Path backup;
        boolean rollbackFailed;

        Write(Target target, byte[] bytes) {
            this.target = target;
            this.bytes = bytes;
        }

        /**
         * Writes the new content and a backup as temporary files in the destination's own folder,
         * so the later move stays within one directory.
         */
        void prepare() throws IOException {
            if (this.bytes != null) {
                this.temporary = Files.createTempFile(this.target.path.getParent(), ".bookling-import-", ".tmp");
                Files.write(this.temporary, this.bytes);
            }
            if (this.target.bytes != null) {
                this.backup = Files.createTempFile(this.target.path.getParent(), ".bookling-previous-", ".tmp");
                Files.write(this.backup, this.target.bytes);
            }
        }

        /**
         * Undoes a committed write only if the path still shows what this write left: no file
         * after a delete, the new bytes after a replace; otherwise it throws and the backup is
         * kept. It then restores the backup with its captured time, or deletes a file that did not
         * exist before.
         */
        void rollback() throws IOException {
            if (this.bytes == null
                    ? Files.exists(this.target.path, LinkOption.NOFOLLOW_LINKS)
                    : !Files.isRegularFile(this.target.path, LinkOption.NOFOLLOW_LINKS)
                            || !Arrays.equals(this.bytes, Files.readAllBytes(this.target.path))) {
                throw Message.of("texture.error.rollback_changed", this.target.path.getFileName().toString()).exception();
            }
            if (this.target.bytes == null) Files.deleteIfExists(this.target.path);
            else {
                replace(this.backup, this.target.path);
                if (this.target.modified != null) {
                    Files.setLastModifiedTime(this.target.path, this.target.modified);
                }
            }
        }
    }

    /** Moves a prepared temporary file onto its destination. */
    @FunctionalInterface
    interface Replacement {
        void move(Path source, Path target) throws IOException;
    }

    /** Stages temp files, commits every slot, and rolls back partial mutations on failure. */
    public static void commit(List<Staged> images, Path config, byte[] previousJson, byte[] nextJson) throws IOException {
        commit(images, config, previousJson, nextJson, TextureImport::replace);
    }

    /**
     * previousJson is the config content seen at staging and nextJson what to write; images apply
     * in list order and the config write is appended last.
     */
    static void commit(List<Staged> images, Path config, byte[] previousJson, byte[] nextJson,
                       Replacement replacement) throws IOException {
        // The config snapshot has no time, so only its bytes are compared; a null previousJson
        // expects no config file.
        Target configTarget = new Target(config, previousJson, null);
        configTarget.check();

        List<Write> writes = new ArrayList<>();
        for (Staged image : images) {
            image.check();
            for (Target target : image.targets) {
                boolean canonical = target.path.equals(image.target.path);
                // A replaced slot keeps only its canonical file; other matching files are deleted.
                byte[] target_bytes = image.replaceSlot && !canonical ? null : image.image.png;
                // Nothing to do when the file is absent and should stay absent.
                if (target_bytes == null && target.bytes == null) continue;
                writes.add(new Write(target, target_bytes));
            }
        }
        // The config is written last, and only when its bytes change.
        if (!Arrays.equals(previousJson, nextJson)) writes.add(new Write(configTarget, nextJson));

        Path folder = config.toAbsolutePath().normalize().getParent().toRealPath().resolve("textures");
        // A commit made only of removals never creates the textures folder.
        boolean removalOnly = images.stream().allMatch(image -> image.image.isRemoval());
        // Records whether this call creates the folder, so a failed commit can delete it again.
        boolean createFolder = !removalOnly && !Files.exists(folder, LinkOption.NOFOLLOW_LINKS);
        List<Write> committed = new ArrayList<>();
        IOException failure = null;
        try {
            if (!removalOnly) {
                checkFolder(folder);
                Files.createDirectories(folder);
            }
            // All temporary and backup files are written before any destination changes, so an
            // error here leaves every destination untouched.
            for (Write write : writes) write.prepare();

            // Snapshots are checked again after the temporary writes, just before any destination
            // changes.
            configTarget.check();
            for (Staged image : images) image.check();
            for (Write write : writes) write.target.check();
            for (Write write : writes) {
                // Checked once more right before its own change, after earlier writes in the list
                // have landed.
                write.target.check();
                if (write.bytes == null) Files.delete(write.target.path);
                else replacement.move(write.temporary, write.target.path);
                // Only applied changes are recorded, so rollback touches exactly those.
                committed.add(write);
            }
            // An unchanged config is still verified after the texture writes.
            if (Arrays.equals(previousJson, nextJson)) configTarget.check();
        } catch (IOException e) {
            failure = e;
            boolean rollback_failed = false;
            // Undoes in reverse order, so each restore sees the state its own write left.
            for (int i = committed.size() - 1; i >= 0; i--) {
                Write entry = committed.get(i);
                try {
                    entry.rollback();
                } catch (IOException rollback) {
                    // Keep this slot's backup file for manual recovery.
                    entry.rollbackFailed = true;
                    rollback_failed = true;
                    e.addSuppressed(Message.of("texture.error.restore_failed",
                            entry.target.path.toString(), String.valueOf(entry.backup)).exception(rollback));
                }
            }
            // A failed restore turns the error into rollback_incomplete, whose cause is the
            // original error carrying each failed path and backup.
            if (rollback_failed) {
                throw Message.of("texture.error.rollback_incomplete").exception(e);
            }
            throw e;
        } finally {
            // Temporary and backup files are deleted on success and failure, except backups whose
            // restore failed.
            for (Write entry : writes) {
                for (Path path : new Path[] { entry.temporary, entry.backup }) {
                    if (path == null || entry.rollbackFailed && path.equals(entry.backup)) continue;
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException cleanup) {
                        if (failure != null) failure.addSuppressed(cleanup);
                        else BooklingGear.LOGGER.warn("Could not remove import temporary file: {}", path, cleanup);
                    }
                }
            }
            // A folder created by this call is removed after failure; deleteIfExists throws on a
            // non-empty directory, and that error is added as suppressed.
            if (failure != null && createFolder) {
                try {
                    Files.deleteIfExists(folder);
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
        }
    }

    /**
     * Tries an atomic replacing move and, where the file system refuses atomic moves, repeats it
     * without atomicity.
     */
    private static void replace(Path temporary, Path destination) throws IOException {
        try {
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private TextureImport() {}
}
