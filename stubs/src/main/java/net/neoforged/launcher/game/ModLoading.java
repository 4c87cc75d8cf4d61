// Stand-in launcher part (not NeoForge's code): loads the mods as FML does, steps 2 and 3 of the start.
package net.neoforged.launcher.game;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.flag.FeatureFlags;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Does for the mods what the loader does: reads the neoforge.mods.toml files into ModList,
 * constructs the {@code @Mod} classes, registers the {@code @EventBusSubscriber} classes, loads the
 * configs and posts the lifecycle events.
 */
public final class ModLoading {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The stand-in mods' tomls (minecraft, neoforge and the other mods), one file per mod. */
    private static final String STAND_IN_MODS = "launcher-mods";

    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoading() {
    }

    /** One [[mods]] entry. */
    private record ModInfo(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {
    }

    /** A version read from a toml. */
    private record Version(String text) implements ArtifactVersion {
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Steps 2 and the config part of 3: reads the tomls (leaving out the ids of the system property
     * {@code launcher.without}), constructs the mods, registers their subscribers and loads the
     * client configs from the config folder.
     */
    public static void construct() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Set<String> without = Arrays.stream(System.getProperty("launcher.without", "").split(",")).map(String::trim).collect(Collectors.toSet());
        try {
            List<URL> tomls = Collections.list(loader.getResources(MODS_TOML));
            Set<Path> roots = new LinkedHashSet<>();
            for (URL toml : tomls) roots.add(root(toml, MODS_TOML));
            for (URL folder : Collections.list(loader.getResources(STAND_IN_MODS))) {
                Path standIns = path(folder);
                roots.add(root(folder, STAND_IN_MODS));
                try (Stream<Path> files = Files.list(standIns)) {
                    for (Path file : files.sorted().toList()) tomls.add(file.toUri().toURL());
                }
            }
            for (URL toml : tomls) {
                for (ModInfo info : readToml(toml)) {
                    if (without.contains(info.getModId())) continue;
                    IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                    MODS.add(new ModContainer(info, bus));
                }
            }
            ModList.get().setLoadedMods(MODS);

            List<Class<?>> modClasses = new ArrayList<>();
            List<Class<?>> subscribers = new ArrayList<>();
            for (Path root : roots) scan(root, loader, modClasses, subscribers);
            for (Class<?> modClass : modClasses) constructMod(modClass);
            for (Class<?> subscriber : subscribers) register(subscriber, modClasses);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // As NeoForge, each registry takes new entries only while its RegisterEvent is posted.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            ((MappedRegistry<?>) registry).unfreeze();
            postModBus(container -> new RegisterEvent(registry));
            ((MappedRegistry<?>) registry).freeze();
        }
        // As the loader's network setup: once the registries are filled, the mods name their payloads.
        postModBus(container -> new RegisterPayloadHandlersEvent());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    /**
     * Step 3: shaders and reload listeners with one resource reload behind a LoadingOverlay, client
     * setup, inter-mod messages, and the client commands.
     */
    public static void lifecycle() {
        Minecraft minecraft = Minecraft.getInstance();
        ResourceManager resources = minecraft.getResourceManager();
        postModBus(container -> new RegisterShadersEvent(resources));
        List<PreparableReloadListener> listeners = new ArrayList<>();
        postModBus(container -> new RegisterClientReloadListenersEvent(listeners));
        reload(minecraft, resources, listeners);

        postModBus(container -> new FMLClientSetupEvent());
        postModBus(container -> new InterModEnqueueEvent());
        postModBus(InterModProcessEvent::new);

        RegistryAccess registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        CommandBuildContext context = CommandBuildContext.simple(registries, FeatureFlags.VANILLA_SET);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(ClientCommandHandler.getDispatcher(), context));
    }

    /**
     * Runs every listener through one reload as the game does: preparations on a background
     * executor, all of them meeting at the barrier, then the apply steps on this thread; the
     * LoadingOverlay shows it meanwhile.
     */
    private static void reload(Minecraft minecraft, ResourceManager resources, List<PreparableReloadListener> listeners) {
        LinkedBlockingQueue<Runnable> gameTasks = new LinkedBlockingQueue<>();
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger preparing = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T prepared) {
                if (preparing.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(ignored -> prepared);
            }
        };
        CompletableFuture<?>[] reloads = listeners.stream()
                .map(listener -> listener.reload(barrier, resources, minecraft.getProfiler(), minecraft.getProfiler(),
                        ForkJoinPool.commonPool(), gameTasks::add))
                .toArray(CompletableFuture[]::new);
        CompletableFuture<Void> done = CompletableFuture.allOf(reloads);
        ReloadInstance instance = new ReloadInstance() {
            @Override
            public CompletableFuture<?> done() {
                return done;
            }
        };
        minecraft.setOverlay(new LoadingOverlay(minecraft, instance, error -> { }, false));
        try {
            while (!done.isDone()) {
                Runnable task = gameTasks.poll(10, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        done.join();
    }

    /** Posts an event made for each mod on that mod's bus, naming the mod as the active one. */
    private static void postModBus(Function<ModContainer, Event> event) {
        for (ModContainer container : MODS) {
            ModLoadingContext.get().setActiveContainer(container);
            try {
                container.getEventBus().post(event.apply(container));
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
    }

    /** Constructs a loaded mod's {@code @Mod} class, passing its bus, container and Dist.CLIENT by parameter type. */
    private static void constructMod(Class<?> modClass) {
        Optional<? extends ModContainer> container = ModList.get().getModContainerById(modClass.getAnnotation(Mod.class).value());
        if (container.isEmpty()) return;
        ModLoadingContext.get().setActiveContainer(container.get());
        try {
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                    .map(type -> type == IEventBus.class ? container.get().getEventBus() : type == Dist.class ? Dist.CLIENT : container.get())
                    .toArray();
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modClass.getName(), e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
    }

    /**
     * Registers a client subscriber of a loaded mod on its bus. Without a modid the owner is the
     * mod whose {@code @Mod} class has the longest package prefix of the subscriber's package.
     */
    private static void register(Class<?> subscriber, List<Class<?>> modClasses) {
        EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
        if (!Arrays.asList(annotation.value()).contains(Dist.CLIENT)) return;
        String modId = annotation.modid();
        if (modId.isEmpty()) {
            modId = modClasses.stream()
                    .filter(modClass -> subscriber.getName().startsWith(modClass.getPackageName() + "."))
                    .max((a, b) -> a.getPackageName().length() - b.getPackageName().length())
                    .map(modClass -> modClass.getAnnotation(Mod.class).value()).orElse("");
        }
        Optional<? extends ModContainer> container = ModList.get().getModContainerById(modId);
        if (container.isEmpty()) return;
        IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD ? container.get().getEventBus() : NeoForge.EVENT_BUS;
        bus.register(subscriber);
    }

    /** Finds the loadable classes annotated with {@code @Mod} and {@code @EventBusSubscriber} under a class path root. */
    private static void scan(Path root, ClassLoader loader, List<Class<?>> modClasses, List<Class<?>> subscribers) throws IOException {
        String mod = Type.getDescriptor(Mod.class);
        String subscriber = Type.getDescriptor(EventBusSubscriber.class);
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classFiles) {
            String[] found = new String[1];
            new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals(mod) || descriptor.equals(subscriber)) found[0] = descriptor;
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (found[0] == null) continue;
            String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                (found[0].equals(mod) ? modClasses : subscribers).add(type);
            } catch (ClassNotFoundException e) {
                // A class of a stand-in mod that this run leaves out.
            }
        }
    }

    /** The [[mods]] entries of one toml. */
    private static List<ModInfo> readToml(URL toml) throws IOException {
        Config config;
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            config = new TomlParser().parse(reader);
        }
        List<ModInfo> mods = new ArrayList<>();
        for (Config entry : config.<List<Config>>get("mods")) {
            String modId = entry.get("modId");
            mods.add(new ModInfo(modId, entry.getOrElse("displayName", modId), new Version(entry.getOrElse("version", "1"))));
        }
        return mods;
    }

    /** The class path root that holds a resource, as a folder or the root of a jar. */
    private static Path root(URL resource, String name) throws IOException {
        Path path = path(resource);
        for (int i = 0; i < name.split("/").length; i++) path = path.getParent();
        return path;
    }

    /** A resource URL as a path, opening the jar's file system when needed. */
    private static Path path(URL resource) throws IOException {
        try {
            URI uri = resource.toURI();
            if (!"jar".equals(uri.getScheme())) return Path.of(uri);
            try {
                return FileSystems.getFileSystem(uri).provider().getPath(uri);
            } catch (FileSystemNotFoundException e) {
                FileSystem jar = FileSystems.newFileSystem(uri, Map.of());
                return jar.provider().getPath(uri);
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
