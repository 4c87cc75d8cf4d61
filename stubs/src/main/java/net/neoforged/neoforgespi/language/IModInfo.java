// Stand-in for NeoForge 21.1's IModInfo (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** One [[mods]] entry of a neoforge.mods.toml. */
public interface IModInfo {
    /** The mod id. */
    String getModId();

    /** The display name, or the mod id when none is given. */
    String getDisplayName();

    /** The version. */
    ArtifactVersion getVersion();
}
