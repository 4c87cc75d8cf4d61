// Stand-in for NeoForge 21.1's FMLPaths (not the loader's code): only what Bookling Gear calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, under the run folder named by the system property {@code booklinggear.runDir}. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** The absolute folder; the run folder defaults to ./run. */
    public Path get() {
        Path gameDir = Path.of(System.getProperty("booklinggear.runDir", "run")).toAbsolutePath().normalize();
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
