// Stand-in launcher part (not NeoForge's code): the class loader NeoForge's launcher runs the game in.
package net.neoforged.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game, the mods and their libraries itself from the class path and runs Mixin on
 * each class; the launcher, Mixin and the shared libraries come from the parent.
 */
public final class TransformingClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "com.llamalad7.", "org.objectweb.asm.", "org.lwjgl.", "org.apache.logging.", "org.junit.",
            "org.opentest4j."};
    private static final String LAUNCHER = "net.neoforged.launcher.";
    private static final String GAME = "net.neoforged.launcher.game.";

    /** Package prefixes of the stand-in mods left out by {@code -Dlauncher.without}. */
    private final List<String> leftOut = new ArrayList<>();
    /** Mixin's transformer; null until Mixin is set up. */
    IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent) {
        super(classPath(parent), parent);
        for (String mod : System.getProperty("launcher.without", "").split(",")) {
            switch (mod.trim()) {
                case "extragore" -> leftOut.add("com.galvevo.extragore.");
                case "fancymenu" -> leftOut.add("de.keksuccino.");
                case "jei" -> leftOut.add("mezz.jei.");
                default -> { }
            }
        }
    }

    /** The class path: java.class.path, or the URLs of the loader a build tool ran the launcher in (exec:java). */
    private static URL[] classPath(ClassLoader parent) {
        if (parent instanceof URLClassLoader tool) {
            return tool.getURLs();
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return urls.toArray(new URL[0]);
    }

    /** True for a class or resource of a stand-in mod that this run leaves out. */
    boolean isLeftOut(String name) {
        String dotted = name.replace('/', '.');
        return leftOut.stream().anyMatch(dotted::startsWith);
    }

    private static boolean isParentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return name.startsWith(LAUNCHER) && !name.startsWith(GAME);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                if (isLeftOut(name)) {
                    throw new ClassNotFoundException(name);
                }
                URL url = isParentFirst(name) ? null : findResource(name.replace('.', '/') + ".class");
                if (url == null) {
                    // Parent-first, or a platform class that is not on the class path.
                    return super.loadClass(name, resolve);
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    public URL getResource(String name) {
        return isLeftOut(name) ? null : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return isLeftOut(name) ? Collections.emptyEnumeration() : super.getResources(name);
    }
}
