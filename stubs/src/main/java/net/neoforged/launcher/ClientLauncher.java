// Stand-in launcher (not NeoForge's code): starts the game stand-in with this mod as NeoForge's launcher does.
package net.neoforged.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/** Sets up Mixin and the transforming class loader, starts the game and feeds it console commands. */
public final class ClientLauncher {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("^config\\s*=\\s*[\"']([^\"']+)[\"']");
    private static boolean booted;

    private ClientLauncher() {
    }

    /** Boots the game, then runs each line of standard input as a command until {@code quit} or the end. */
    public static void main(String[] args) throws IOException {
        Function<String, String> game = boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
            System.out.print(game.apply(line == null ? "quit" : line));
            System.out.flush();
        } while (line != null && !line.trim().equals("quit"));
        System.exit(0);
    }

    /** Boots the game (once per JVM) and returns its console: a command line in, the printed text out. */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> boot() {
        if (booted) {
            throw new IllegalStateException("The launcher boots once per JVM");
        }
        booted = true;
        String updateData = System.getProperty("launcher.updateData");
        if (updateData != null) {
            System.setProperty("booklinggear.updateUrl", UpdateServer.start(Path.of(updateData)));
        }
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        try {
            TransformingClassLoader loader = new TransformingClassLoader(ClientLauncher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            LauncherMixinService.loader = loader;
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            LauncherMixinService service = (LauncherMixinService) MixinService.getService();
            loader.transformer = service.createTransformer();
            MixinExtrasBootstrap.init();
            for (String config : mixinConfigs(loader)) {
                Mixins.addConfiguration(config);
            }
            service.startDefaultPhase();
            return (Function<String, String>) loader.loadClass("net.neoforged.launcher.game.GameMain")
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("The launcher could not start the game", e);
        } finally {
            // The game's threads keep the transforming loader; the caller (a test runner) gets its own back,
            // so that it never loads its classes, such as tests in a mixin package, through the game's loader.
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * The mixin configs named by {@code [[mixins]] config = ...} in the loaded mods' neoforge.mods.toml
     * and in the tomls of the stand-in mods that this run keeps ({@code launcher-mods/<modid>.mods.toml}).
     */
    private static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        List<URL> tomls = Collections.list(loader.getResources("META-INF/neoforge.mods.toml"));
        List<String> without = List.of(System.getProperty("launcher.without", "").split("\\s*,\\s*"));
        for (URL folder : Collections.list(loader.getResources("launcher-mods"))) {
            try (Stream<Path> files = Files.list(Path.of(folder.toURI()))) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    if (!without.contains(name.substring(0, name.indexOf('.')))) tomls.add(file.toUri().toURL());
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        for (URL url : tomls) {
            try (InputStream in = url.openStream()) {
                boolean inMixins = false;
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    line = line.trim();
                    if (line.startsWith("[")) {
                        inMixins = line.equals("[[mixins]]");
                    } else if (inMixins) {
                        Matcher config = MIXIN_CONFIG.matcher(line);
                        if (config.find()) {
                            configs.add(config.group(1));
                        }
                    }
                }
            }
        }
        return configs;
    }
}
