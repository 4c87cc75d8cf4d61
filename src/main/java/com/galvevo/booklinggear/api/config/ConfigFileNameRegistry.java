package com.galvevo.booklinggear.api.config;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Stores optional display names for config files, keyed by the owning mod ID and the
 * config path relative to the config folder. Names can be literal or translatable.
 */
public final class ConfigFileNameRegistry {

    private static final Map<Key, Component> NAMES = new ConcurrentHashMap<>();

    private ConfigFileNameRegistry() {
    }

    public static void register(String modid, String configPath, String displayName) {
        register(modid, configPath, Component.literal(Objects.requireNonNull(displayName, "displayName")));
    }

    public static void register(String modid, String configPath, Component displayName) {
        Key key = new Key(normalizeModId(modid), normalizePath(configPath));
        NAMES.put(key, Objects.requireNonNull(displayName, "displayName").copy());
    }

    public static void registerTranslatable(String modid, String configPath, String translationKey) {
        Objects.requireNonNull(translationKey, "translationKey");
        if (translationKey.isBlank()) throw new IllegalArgumentException("translationKey cannot be blank");
        register(modid, configPath, Component.translatable(translationKey));
    }

    public static Optional<Component> get(String modid, String configPath) {
        Key key = lookupKey(modid, configPath);
        Component name = key == null ? null : NAMES.get(key);
        return name == null ? Optional.empty() : Optional.of(decode(name));
    }

    public static Component resolve(String modid, String configPath, Component fallback) {
        Objects.requireNonNull(fallback, "fallback");
        return get(modid, configPath).orElseGet(() -> decode(fallback));
    }

    public static String displayPath(String configPath) {
        Objects.requireNonNull(configPath, "configPath");
        String lower = configPath.toLowerCase(Locale.ROOT);
        int fileStart = Math.max(configPath.lastIndexOf('/'), configPath.lastIndexOf('\\')) + 1;
        if ((lower.endsWith(".toml") || lower.endsWith(".json")) && configPath.length() - fileStart > 5) {
            return configPath.substring(0, configPath.length() - 5);
        }
        return configPath;
    }

    public static boolean unregister(String modid, String configPath) {
        Key key = lookupKey(modid, configPath);
        return key != null && NAMES.remove(key) != null;
    }

    private static Component decode(Component name) {
        return name.copy();
    }

    private static Key lookupKey(String modid, String configPath) {
        if (modid == null || configPath == null) return null;
        try {
            return new Key(normalizeModId(modid), normalizePath(configPath));
        } catch (IllegalArgumentException invalidKey) {
            return null;
        }
    }

    private static String normalizeModId(String modid) {
        String normalized = Objects.requireNonNull(modid, "modid").trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z][a-z0-9_]*")) {
            throw new IllegalArgumentException("Use the owning mod ID, not its display name");
        }
        return normalized;
    }

    static String normalizePath(String configPath) {
        String path = Objects.requireNonNull(configPath, "configPath").replace('\\', '/');
        if (path.isBlank() || path.startsWith("/") || path.endsWith("/")
                || path.indexOf(':') >= 0 || path.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("configPath must be a file path relative to the config folder");
        }

        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (parts.isEmpty()) throw new IllegalArgumentException("configPath cannot leave the config folder");
                parts.removeLast();
            } else {
                parts.addLast(part);
            }
        }
        if (parts.isEmpty()) throw new IllegalArgumentException("configPath must identify a file");
        return String.join("/", parts);
    }

    private record Key(String modid, String configPath) {
    }
}
