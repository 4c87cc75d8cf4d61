// Stand-in for Maven's ArtifactVersion as NeoForge 21.1 returns it (not the library's code): only what Bookling Gear calls.
package org.apache.maven.artifact.versioning;

/** A mod's version; {@code toString()} gives the version text of its neoforge.mods.toml. */
public interface ArtifactVersion {
}
