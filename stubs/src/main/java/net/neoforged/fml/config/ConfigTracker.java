// Stand-in for NeoForge 21.1's ConfigTracker (not the loader's code): registers and loads the mods' configs.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;

/** Keeps every registered config and reads them from the config folder. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    List<ModConfig> configs() {
        return configs;
    }

    /** Called by ModContainer.registerConfig. */
    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        return config;
    }

    /**
     * Reads every config of this type from its file under the folder (created when absent), corrects
     * it against its spec, writes it back and attaches it to the spec. A file that does not parse
     * starts over from the defaults.
     */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            Path file = configDir.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build();
            try {
                data.load();
            } catch (ParsingException e) {
                data.clear();
            }
            config.getSpec().correct(data);
            data.save();
            config.setLoadedConfig(new IConfigSpec.ILoadedConfig() {
                @Override
                public CommentedConfig config() {
                    return data;
                }

                @Override
                public void save() {
                    data.save();
                }
            });
        }
    }
}
