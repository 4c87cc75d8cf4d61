// Stand-in for FancyMenu's Layout (not FancyMenu's code): a plain layout that moves widgets and draws a background.
package de.keksuccino.fancymenu.customization.layout;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * A layout file of {@code config/fancymenu/customization/*.txt}, lines of {@code key=value}:
 * <pre>
 * screen=net.minecraft.client.gui.screens.TitleScreen    the screen it customizes (class name)
 * background=Night sky                                   the menu background (drawn as this text)
 * element.1=Welcome                                      a custom element over the background (text)
 * move.mc_titlescreen_options_button=100,300             puts the widget with this identifier at x,y
 * </pre>
 */
public class Layout {
    public final String screenIdentifier;
    @Nullable
    public final String menuBackground;
    public final List<String> elements = new ArrayList<>();
    public final Map<String, int[]> widgetPositions = new LinkedHashMap<>();

    private Layout(Properties properties) {
        screenIdentifier = properties.getProperty("screen", "");
        menuBackground = properties.getProperty("background");
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            String value = properties.getProperty(key);
            if (key.startsWith("element.")) elements.add(value);
            if (key.startsWith("move.")) {
                String[] xy = value.split(",");
                widgetPositions.put(key.substring(5), new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())});
            }
        }
    }

    /** The layouts of a screen, read from the layout folder now. */
    public static List<Layout> getLayoutsOfScreen(String screenIdentifier) {
        Path folder = FMLPaths.CONFIGDIR.get().resolve("fancymenu/customization");
        if (!Files.isDirectory(folder)) return List.of();
        List<Layout> layouts = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".txt")).sorted().toList()) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                Layout layout = new Layout(properties);
                if (layout.screenIdentifier.equals(screenIdentifier)) layouts.add(layout);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return layouts;
    }

    /** The elements of the active layouts, by the layer they render in. */
    public static class OrderedElementCollection {
        public final List<String> backgroundElements = new ArrayList<>();
    }
}
