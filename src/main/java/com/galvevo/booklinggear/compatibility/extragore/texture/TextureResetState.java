package com.galvevo.booklinggear.compatibility.extragore.texture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Tracks which saved texture slots differ from the bundled defaults and can therefore be reset. */
public final class TextureResetState {
    /**
     * .png files sort before other extensions, then by name ignoring case, then by exact name, so
     * the order is always deterministic.
     */
    private static final Comparator<Path> FILE_ORDER = Comparator
            .comparingInt((Path p) -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png") ? 0 : 1)
            .thenComparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(p -> p.getFileName().toString());

    /**
     * present means a file matched the slot. original[i] is true when that file is pixel-identical
     * to baseline i. unreadable means the chosen file could not be decoded.
     */
    private static final class Slot {
        static final Slot EMPTY = new Slot(false, null);
        final boolean present;
        final boolean[] original;
        final boolean unreadable;
        Slot(boolean present, boolean[] original) {
            this(present, original, false);
        }
        Slot(boolean present, boolean[] original, boolean unreadable) {
            this.present = present;
            this.original = original;
            this.unreadable = unreadable;
        }
        /**
         * An unreadable file always counts as differing. A null original, as in EMPTY, never does.
         */
        boolean differs(int index) {
            return unreadable || original != null && !original[index];
        }
    }

    private final boolean defaults;
    private final boolean inheritsDefaults;
    /**
     * Nine slots: 0 holds the group file with index -1, 1-4 hold group variants 0-3, and 5-8 hold
     * the global variants 0-3.
     */
    private final Slot[] saved;

    private TextureResetState(boolean defaults, boolean inheritsDefaults, Slot[] saved) {
        this.defaults = defaults;
        this.inheritsDefaults = inheritsDefaults;
        this.saved = saved;
    }

    public static TextureResetState empty(boolean defaults) {
        return empty(defaults, !defaults);
    }

    private static TextureResetState empty(boolean defaults, boolean inheritsDefaults) {
        Slot[] saved = new Slot[9];
        Arrays.fill(saved, Slot.EMPTY);
        return new TextureResetState(defaults, inheritsDefaults, saved);
    }

    public static TextureResetState read(Path config, String group, boolean defaults) throws IOException {
        Objects.requireNonNull(config, "config");
        // read() inherits defaults only when a concrete non-"default" group is selected, which
        // differs from empty(boolean).
        boolean selectedOverride = !defaults
                && group != null && !group.trim().equalsIgnoreCase("default");
        TextureResetState state = empty(defaults, selectedOverride);
        // The bundled defaults are decoded first and count against the same byte budget as the
        // saved files.
        BufferedImage[] originals = new BufferedImage[4];
        Budget budget = new Budget();
        try {
            for (int i = 0; i < 4; i++) {
                try (InputStream in = TextureImport.openBundledDefault(i)) {
                    originals[i] = decode(readBytes(in, budget));
                }
            }
            // The textures folder is a sibling of the config file. If it is missing, the result is
            // an empty state rather than an error.
            Path parent = config.toAbsolutePath().normalize().getParent();
            if (parent == null) return state;
            Path folder = parent.resolve("textures");
            if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) return state;
            if (Files.isSymbolicLink(folder) || !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Blood texture folder is not a regular directory");
            }
            List<List<Path>> matches = new ArrayList<>();
            String[] names = new String[9];
            for (int i = 0; i < names.length; i++) {
                matches.add(new ArrayList<>());
                // In defaults mode only the global slots 5-8 get names. Null names never match a
                // file.
                if (defaults && i < 5) {
                    continue;
                }
                String generated = TextureImport.filename(i >= 5 ? null : group, i >= 5 ? i - 5 : i - 1);
                // Slot names are the generated filenames without their extension.
                names[i] = generated.substring(0, generated.length() - 4);
            }
            int scannedEntries = 0;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                for (Path path : stream) {
                    // Every directory entry counts, including non-files, so this cap bounds the
                    // scan itself.
                    if (++scannedEntries > 4_096) {
                        throw new IOException("Blood texture scan exceeds 4096 entries");
                    }
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                    String file = path.getFileName().toString();
                    int dot = file.lastIndexOf('.');
                    if (dot < 0) continue;
                    String ext = file.substring(dot + 1).toLowerCase(Locale.ROOT);
                    if (!ext.equals("png") && !ext.equals("jpg")) continue;
                    String stem = file.substring(0, dot).trim();
                    // There is no break, so one file can land in several slots whose names match
                    // ignoring case.
                    for (int i = 0; i < names.length; i++) {
                        if (names[i] != null && stem.equalsIgnoreCase(names[i])) {
                            if (matches.get(i).size() >= 64) {
                                throw new IOException("Too many matching blood textures");
                            }
                            matches.get(i).add(path);
                        }
                    }
                }
            }
            // The global slots are read first because, when inheriting, readSlot replaces
            // originals[i - 5] with the saved global image. The group slots below are then
            // compared against that image.
            for (int i = 5; i < names.length; i++) {
                if (!matches.get(i).isEmpty()) {
                    try {
                        state.saved[i] = readSlot(matches.get(i), names[i], originals, budget,
                                state.inheritsDefaults ? i - 5 : -1);
                    } catch (IOException corruptDefault) {
                        // While inheriting, a bad global file marks the slot present but
                        // non-differing. An exhausted total budget still aborts.
                        if (!state.inheritsDefaults || budget.bytes > 64L * 1024L * 1024L) {
                            throw corruptDefault;
                        }
                        state.saved[i] = new Slot(true, null);
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                if (!matches.get(i).isEmpty()) {
                    state.saved[i] = readSlot(matches.get(i), names[i], originals, budget, -1);
                }
            }
            return state;
        } finally {
            // This also flushes any global images that readSlot swapped into originals.
            for (BufferedImage image : originals) {
                if (image != null) image.flush();
            }
        }
    }

    /** Reset is unavailable while an import for the slot is pending. */
    public boolean canReset(int selected, Map<Integer, TextureImport.Prepared> pending) {
        if (selected < -1 || selected > 3) return false;
        // For the whole group in defaults mode, any pending import blocks the reset. Otherwise the
        // reset is allowed if any variant can be reset.
        if (defaults && selected < 0) {
            if (!pending.isEmpty()) return false;
            for (int variant = 0; variant < 4; variant++) if (canReset(variant, pending)) return true;
            return false;
        }
        if (pending.containsKey(selected)) return false;
        if (selected < 0) return saved[0].present;
        if (defaults) return saved[selected + 5].differs(selected);
        Slot preview = saved[selected + 1];
        // The preview file was evaluated, so it decides on its own. canInheritOriginal also allows
        // a reset when the inherited global file became this variant's baseline.
        if (preview.unreadable || preview.original != null) {
            return preview.differs(selected) || canInheritOriginal(selected);
        }
        // Without a preview file, the group's index -1 slot decides first, then the global slot.
        if (pending.containsKey(-1)) return false;
        if (saved[0].original != null) return saved[0].differs(selected);
        return saved[selected + 5].differs(selected);
    }

    private boolean canInheritOriginal(int variant) {
        Slot globalSlot = saved[variant + 5];
        return inheritsDefaults && globalSlot.original != null && globalSlot.original[variant];
    }

    private static Slot readSlot(List<Path> files, String expected, BufferedImage[] originals,
                                 Budget budget, int inheritedOriginal) throws IOException {
        // This sorts the caller's list in place. After sorting, putIfAbsent keeps the .png over
        // other extensions for the same stem.
        files.sort(FILE_ORDER);
        Map<String, Path> stems = new LinkedHashMap<>();
        for (Path path : files) {
            String file = path.getFileName().toString();
            String stem = file.substring(0, file.lastIndexOf('.')).trim();
            stems.putIfAbsent(stem, path);
        }
        // An exact-case match wins. Otherwise a lone stem is used. Several case variants with no
        // exact match give null, which yields a present slot that never differs.
        String inherited = stems.containsKey(expected) ? expected
                : stems.size() == 1 ? stems.keySet().iterator().next() : null;
        Map<String, boolean[]> evaluated = new LinkedHashMap<>();
        BufferedImage matchingInheritance = null;
        try {
        for (Map.Entry<String, Path> candidate : stems.entrySet()) {
            Path path = candidate.getValue();
            // The size check is only a first guard; readBytes enforces the byte limits while reading.
            if (Files.size(path) > 8L * 1024L * 1024L) {
                throw new IOException("Blood texture exceeds file size limit");
            }
            byte[] encoded;
            try (InputStream in = Files.newInputStream(path)) {
                encoded = readBytes(in, budget);
            }
            BufferedImage image;
            try {
                image = decode(encoded);
            } catch (IOException | RuntimeException unreadable) {
                // A decode failure is recorded as null instead of aborting. Size and budget
                // failures in readBytes still throw.
                evaluated.put(candidate.getKey(), null);
                continue;
            }
            try {
            boolean[] matches = new boolean[4];
            for (int i = 0; i < 4; i++) matches[i] = samePixels(image, originals[i]);
            evaluated.put(candidate.getKey(), matches);
            // Only the inherited candidate is kept when the caller asked for inheritance. Every
            // other image is flushed in the finally below.
            if (inheritedOriginal >= 0 && candidate.getKey().equals(inherited)) {
                matchingInheritance = image;
            }
            } finally {
                if (image != matchingInheritance) image.flush();
            }
        }
        if (matchingInheritance != null) {
            // This replaces the caller's baseline in place. The old image is flushed here, and
            // read() flushes the new one.
            originals[inheritedOriginal].flush();
            originals[inheritedOriginal] = matchingInheritance;
            boolean[] matches = new boolean[4];
            for (int i = 0; i < 4; i++) {
                // Comparing against the updated baselines makes matches[inheritedOriginal] true.
                matches[i] = samePixels(originals[inheritedOriginal], originals[i]);
            }
            evaluated.put(inherited, matches);
            // Ownership has moved to originals, so the outer finally must not flush this image.
            matchingInheritance = null;
        }
        // unreadable is set only when not inheriting and the chosen stem failed to decode. When
        // inheriting, that case leaves original null instead.
        return new Slot(true,
                evaluated.get(inherited), inheritedOriginal < 0 && inherited != null
                && evaluated.containsKey(inherited) && evaluated.get(inherited) == null);
        } finally {
            if (matchingInheritance != null) matchingInheritance.flush();
        }
    }

    private static final class Budget {
        long bytes;
    }

    /**
     * Each stream is read to at most 8 MiB + 1 bytes so that overflow shows without reading
     * further. The 64 MiB budget spans every read in one read() call.
     */
    private static byte[] readBytes(InputStream raw, Budget budget) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = raw.read(buffer, 0, Math.min(buffer.length,
                (8 * 1024 * 1024 + 1) - output.size()))) > 0) {
            output.write(buffer, 0, count);
            budget.bytes += count;
            if (output.size() > 8 * 1024 * 1024 || budget.bytes > 64L * 1024L * 1024L) {
                throw new IOException("Blood texture scan exceeds image byte limit");
            }
        }
        return output.toByteArray();
    }

    /**
     * The format is taken from the content, not the extension. Dimensions come from the header, so
     * images larger than 2048 px are rejected before they are decoded.
     */
    private static BufferedImage decode(byte[] encoded) throws IOException {
        try (MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(
                new ByteArrayInputStream(encoded))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException("Unreadable blood texture image");
            ImageReader reader = readers.next();
            try {
                String format = reader.getFormatName();
                if (!format.equalsIgnoreCase("PNG") && !format.equalsIgnoreCase("JPEG")) {
                    throw new IOException("Unsupported blood texture image");
                }
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width < 1 || height < 1 || width > 2_048 || height > 2_048) {
                    throw new IOException("Blood texture dimensions exceed limits");
                }
                BufferedImage image = reader.read(0);
                if (image == null) throw new IOException("Unreadable blood texture image");
                return image;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * getRGB compares ARGB values, so images with different color models but the same pixels count
     * as equal. The comparison is row by row, so memory stays at two rows.
     */
    private static boolean samePixels(BufferedImage image, BufferedImage baseline) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width != baseline.getWidth() || height != baseline.getHeight()) return false;
        int[] row = new int[width];
        int[] canonical = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            baseline.getRGB(0, y, width, 1, canonical, 0, width);
            if (!Arrays.equals(row, canonical)) return false;
        }
        return true;
    }
}
