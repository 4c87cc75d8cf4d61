// Stand-in for NeoForge 21.1's IConfigSpec (not the loader's code): only what Bookling Gear and the launcher call.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

/** A config's definition, which the loader fills from and corrects into its file. */
public interface IConfigSpec {
    /** Whether the spec defines no value (such a spec is not registered). */
    boolean isEmpty();

    /** Brings a loaded config in line with the spec: defaults for missing or invalid values, comments, order. */
    void correct(CommentedConfig config);

    /** Attaches the loaded config, or detaches it with null. */
    void acceptConfig(ILoadedConfig config);

    /** A config read from its file. */
    interface ILoadedConfig {
        /** The values as read and corrected. */
        CommentedConfig config();

        /** Writes the values back to the file. */
        void save();
    }
}
