/*
 * Maps a namespace and relative name to an NBT file under booklinggear_data in the game directory
 * and reads, writes and updates that file under one lock object per normalized path. Two access
 * styles share the same path resolution and locks: static calls that log failures and return a
 * fallback or false, and RegisteredData handles that throw IOException and also refuse symbolic
 * links or redirected folders. Writes go to a sibling ".tmp" file that is then moved over the
 * target, and an unreadable file found by the static calls is moved to ".bak" so later calls start
 * from an empty tag.
 */
package com.galvevo.booklinggear.data;

import com.galvevo.booklinggear.BooklingGear;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Stores persistent NBT data for the mod.
 *
 * <p>A namespace maps directly to a folder under {@code booklinggear_data}. For
 * example, {@code zmod:settings} creates {@code booklinggear_data/zmod/settings.nbt}.</p>
 */
public final class NbtDataStorage {
    /**
     * Absolute and normalized so the prefix checks in dataFile and register compare like with
     * like.
     */
    private static final Path DATA_DIRECTORY = FMLPaths.GAMEDIR.get()
            .resolve("booklinggear_data")
            .toAbsolutePath()
            .normalize();

    /**
     * One monitor per resolved file; computeIfAbsent guarantees every caller for the same path
     * gets the same object, so static and handle access exclude each other.
     */
    private static final Map<Path, Object> FILE_LOCKS = new ConcurrentHashMap<>();

    /**
     * Caches one handle per id, so repeated registration of the same namespace and path returns
     * the identical instance.
     */
    private static final Map<ResourceLocation, RegisteredData> REGISTERED_DATA =
            new ConcurrentHashMap<>();

    private NbtDataStorage() {
    }

    /**
     * Registers a stable handle to one protected NBT file.
     *
     * <p>Each registered data id gets its own cached {@link RegisteredData}
     * instance, and all access uses the shared lock for that file.</p>
     *
     * @param modId the mod ID of the {@code booklinggear_data} folder
     * @param dataName the relative NBT file path with optional subfolders
     * @return the registered handle for the requested NBT file
     */
    public static RegisteredData register(String modId, String dataName) {
        ResourceLocation dataId =
                ResourceLocation.fromNamespaceAndPath(modId, dataName);
        Path namespaceDirectory =
                DATA_DIRECTORY.resolve(dataId.getNamespace()).normalize();

        // A namespace of "." normalizes back to the data folder itself; dataFile's prefix check
        // accepts that, so this extra test makes handles always live in a subfolder.
        if (namespaceDirectory.equals(DATA_DIRECTORY)) {
            throw new IllegalArgumentException(
                    "NBT data namespaces must identify a folder inside booklinggear_data: "
                            + dataId);
        }

        // dataFile runs inside computeIfAbsent, so an id whose path escapes the folder throws and
        // leaves no cache entry behind.
        return REGISTERED_DATA.computeIfAbsent(dataId, id ->
                new RegisteredData(dataFile(id.getNamespace(), id.getPath())));
    }

    /**
     * A stable handle to one registered NBT data file.
     *
     * <p>All access is synchronized on the lock shared by every user of
     * the same file path.</p>
     */
    public static final class RegisteredData {
        private final Path file;

        private RegisteredData(Path file) {
            this.file = file;
        }

        public CompoundTag read() throws IOException {
            synchronized (lockFor(file)) {
                requireSafePath(file);
                // Unlike load, a missing file yields null here rather than an empty tag, and the
                // existence and type checks do not follow links.
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                    return null;
                }
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException(
                            "The registered NBT data path is not a regular file: " + file);
                }

                try {
                    CompoundTag data = NbtIo.readCompressed(
                            file,
                            NbtAccounter.unlimitedHeap()
                    );
                    if (data == null) {
                        throw new IOException(
                                "The registered NBT data root is missing: " + file);
                    }
                    return data;
                } catch (RuntimeException exception) {
                    throw new IOException(
                            "Could not read registered NBT data: " + file, exception);
                }
            }
        }

        public void write(CompoundTag data) throws IOException {
            Objects.requireNonNull(data, "data");
            synchronized (lockFor(file)) {
                requireSafePath(file);
                if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException(
                            "The registered NBT data path is not a regular file: " + file);
                }

                // This name matches the one saveData writes to, so checking it here prevents
                // writing through a folder or link left at the temporary path.
                Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
                requireSafePath(temporary);
                if (Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isRegularFile(temporary, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException(
                            "The registered NBT temporary path is not a regular file: "
                                    + temporary);
                }

                if (!saveData(file, data)) {
                    throw new IOException(
                            "Could not save registered NBT data: " + file);
                }
            }
        }

        public void update(Consumer<CompoundTag> updater) throws IOException {
            Objects.requireNonNull(updater, "updater");
            // Holding the file lock across the read and the write makes the read-modify-write one
            // step for every user of this path; read and write re-enter the same monitor, which
            // Java allows for synchronized blocks.
            synchronized (lockFor(file)) {
                CompoundTag data = read();
                if (data == null) {
                    data = new CompoundTag();
                }
                updater.accept(data);
                // When read throws, the updater never runs and nothing is written.
                write(data);
            }
        }

        private static void requireSafePath(Path path) throws IOException {
            Path existing = path.toAbsolutePath().normalize();
            // Walks up to the deepest ancestor that exists; if a folder such as zmod is not
            // created yet, the check falls on booklinggear_data or a higher folder.
            while (existing != null
                    && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
                existing = existing.getParent();
            }
            if (existing == null) {
                return;
            }

            // toRealPath resolves links in every component, so a linked parent folder also makes
            // the real path differ from the normalized one and is rejected.
            if (Files.isSymbolicLink(existing)
                    || !existing.toRealPath().equals(existing)) {
                throw new IOException(
                        "Registered NBT data paths must not use redirected folders "
                                + "or symbolic links: " + existing);
            }
        }
    }

    public static CompoundTag load(String modId, String dataName) {
        Path dataFile = dataFile(modId, dataName);
        synchronized (lockFor(dataFile)) {
            CompoundTag data = loadData(dataFile);
            // An unreadable file is moved aside by loadData and reported here as an empty tag, so
            // callers of load cannot tell a missing file from a damaged one.
            return data == null ? new CompoundTag() : data;
        }
    }

    public static boolean save(String modId, String dataName, CompoundTag data) {
        Objects.requireNonNull(data, "data");
        Path dataFile = dataFile(modId, dataName);
        synchronized (lockFor(dataFile)) {
            return saveData(dataFile, data);
        }
    }

    /**
     * Loads an NBT file, applies changes, and saves it as one operation.
     *
     * <p>If the existing file cannot be read, it is backed up and protected by
     * refusing the change.</p>
     *
     * @param modId the mod ID of the {@code booklinggear_data} folder
     * @param dataName the relative NBT file path with optional subfolders
     * @param updater applies the requested changes
     * @return {@code true} if the file was loaded and the updated data saved,
     *         otherwise {@code false}
     */
    public static boolean update(
            String modId,
            String dataName,
            Consumer<CompoundTag> updater
    ) {
        Objects.requireNonNull(updater, "updater");
        Path dataFile = dataFile(modId, dataName);
        synchronized (lockFor(dataFile)) {
            CompoundTag data = loadData(dataFile);
            // Unlike load, an unreadable file stops the update so the updater never builds on lost
            // data; the damaged file is already renamed to ".bak".
            if (data == null) {
                return false;
            }
            updater.accept(data);
            // save re-enters the lock already held, so no other thread can write between the load
            // and this save.
            return save(modId, dataName, data);
        }
    }

    public static boolean getBoolean(String modId,
                                     String dataName,
                                     String key,
                                     boolean fallback) {
        String checkedKey = requireKey(key);
        CompoundTag data = load(modId, dataName);
        // Booleans are stored as byte tags, so a key holding any other type falls back instead of
        // reading as false.
        return data.contains(checkedKey, Tag.TAG_BYTE)
                ? data.getBoolean(checkedKey)
                : fallback;
    }

    public static boolean setBoolean(String modId,
                                     String dataName,
                                     String key,
                                     boolean value) {
        String checkedKey = requireKey(key);
        return update(modId, dataName, data -> data.putBoolean(checkedKey, value));
    }

    private static Path dataFile(String modId, String dataName) {
        ResourceLocation dataId =
                ResourceLocation.fromNamespaceAndPath(modId, dataName);
        Path namespaceDirectory =
                DATA_DIRECTORY.resolve(dataId.getNamespace()).normalize();
        // The name gains ".nbt" and may contain subfolders, so ("zmod", "menus/main") resolves to
        // booklinggear_data/zmod/menus/main.nbt.
        Path dataFile =
                namespaceDirectory.resolve(dataId.getPath() + ".nbt").normalize();

        // Normalization removes ".." before the prefix tests: ("zmod", "../other/x") becomes
        // booklinggear_data/other/x.nbt, which is outside booklinggear_data/zmod and is rejected.
        if (namespaceDirectory.startsWith(DATA_DIRECTORY)
                && dataFile.startsWith(namespaceDirectory)) {
            return dataFile;
        }

        throw new IllegalArgumentException(
                "NBT data path escapes booklinggear_data: " + dataId);
    }

    private static String requireKey(String key) {
        Objects.requireNonNull(key, "key");
        if (key.isBlank()) {
            throw new IllegalArgumentException("key cannot be blank");
        }
        return key;
    }

    private static Object lockFor(Path dataFile) {
        return FILE_LOCKS.computeIfAbsent(dataFile, ignored -> new Object());
    }

    /**
     * @return the loaded tag, a new tag if the file does not exist, or {@code null}
     *         if an existing file could not be read safely
     */
    private static CompoundTag loadData(Path dataFile) {
        try {
            // Creates the parent folders even on a read, so later saves and the backup move have a
            // folder to work in.
            Files.createDirectories(dataFile.getParent());
            // A missing path, or one that is not a regular file, reads as an empty tag rather than
            // an error.
            if (!Files.isRegularFile(dataFile)) {
                return new CompoundTag();
            }
            return NbtIo.readCompressed(dataFile, NbtAccounter.unlimitedHeap());
        } catch (Exception exception) {
            BooklingGear.LOGGER.warn("Failed to load NBT data {}", dataFile, exception);
            // Moving the damaged file away means the next load finds no file and returns an empty
            // tag, while the ".bak" keeps the old bytes; an earlier backup is replaced.
            backupFile(dataFile);
            return null;
        }
    }

    private static boolean saveData(Path dataFile, CompoundTag data) {
        Path temporaryFile = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");

        try {
            Files.createDirectories(dataFile.getParent());
            // The target is only replaced after the full tag is written, so a failed write leaves
            // the previous file intact.
            NbtIo.writeCompressed(data, temporaryFile);
            moveTemporaryFile(temporaryFile, dataFile);
            return true;
        } catch (Exception exception) {
            BooklingGear.LOGGER.warn("Failed to save NBT data {}", dataFile, exception);
            deleteTemporaryFile(temporaryFile);
            return false;
        }
    }

    private static void moveTemporaryFile(Path temporaryFile, Path dataFile)
            throws IOException {
        try {
            Files.move(
                    temporaryFile,
                    dataFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move on file systems without atomic moves; another
            // failure propagates to saveData, which then deletes the temporary file.
            Files.move(
                    temporaryFile,
                    dataFile,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    private static void backupFile(Path dataFile) {
        try {
            if (!Files.isRegularFile(dataFile)) {
                return;
            }

            Path backupFile = dataFile.resolveSibling(dataFile.getFileName() + ".bak");
            Files.move(dataFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            BooklingGear.LOGGER.warn(
                    "Failed to back up unreadable NBT data {}", dataFile, exception);
        }
    }

    private static void deleteTemporaryFile(Path temporaryFile) {
        try {
            // Cleanup failure is only logged so the original save error still decides the false
            // result.
            Files.deleteIfExists(temporaryFile);
        } catch (IOException exception) {
            BooklingGear.LOGGER.warn(
                    "Failed to clean temporary NBT data {}", temporaryFile, exception);
        }
    }
}
