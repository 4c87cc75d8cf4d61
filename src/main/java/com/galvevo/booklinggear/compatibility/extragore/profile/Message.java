/*
 * Represents a translatable message as a key plus arguments, which may themselves be messages and
 * are resolved recursively. On the client, component() turns it into a chat component so that each
 * receiver sees it in their own language. english() formats it with the bundled en_us language
 * file, which the nested holder loads on first use. A message can be thrown as a Failure, an
 * IOException whose detail text is the English rendering. failure() converts a Failure back into a
 * component and wraps any other exception in a generic I/O error key.
 */
package com.galvevo.booklinggear.compatibility.extragore.profile;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** A structured, translatable message with its format arguments. */
public record Message(String key, List<Object> arguments) {
    private static final String PREFIX = "booklinggear.";

    public Message {
        // Copying makes the record immutable; List.copyOf throws on null elements, so a null
        // argument fails here.
        arguments = List.copyOf(arguments);
    }

    public static Message of(String key, Object... arguments) {
        // Prepends the shared namespace, so of("error.io") produces the key
        // "booklinggear.extragore.error.io".
        return new Message(PREFIX + "extragore." + key, Arrays.asList(arguments));
    }

    @OnlyIn(Dist.CLIENT)
    public Component component() {
        // Nested messages become their own translatable components, so they are also localized by
        // the client that renders them.
        Object[] values = arguments.stream()
                .map(argument -> argument instanceof Message message ? message.component() : argument)
                .toArray();
        return Component.translatable(key, values);
    }

    /** Translates a failure into a chat component, falling back to its detail or type name. */
    @OnlyIn(Dist.CLIENT)
    public static Component failure(Throwable exception) {
        // A Failure keeps its structured message, so it is translated here rather than shown as
        // its English detail text.
        if (exception instanceof Failure failure) return failure.message().component();
        String message = exception.getMessage();
        if (message == null || message.isBlank()) message = exception.getClass().getSimpleName();
        return Component.translatable(PREFIX + "extragore.error.io", message);
    }

    /** Formats the message in English from the bundled language file. */
    public String english() {
        String pattern = English.TEXT.get(key);
        // When no pattern is found, the output is the raw key followed by the argument list, e.g.
        // "booklinggear.extragore.x [3]".
        if (pattern == null) return key + " " + arguments;
        Object[] values = arguments.stream()
                .map(argument -> argument instanceof Message message ? message.english() : argument)
                .toArray();
        // Locale.ROOT keeps number formatting independent of the JVM's default locale.
        return String.format(Locale.ROOT, pattern, values);
    }

    /** Creates a failure that can be localized independently by each receiver. */
    public IOException exception() {
        return new Failure(this, null);
    }

    /** Creates a structured failure retaining the triggering exception. */
    public IOException exception(Throwable cause) {
        return new Failure(this, cause);
    }

    public static final class Failure extends IOException {
        private final Message message;

        private Failure(Message message, Throwable cause) {
            // The English text becomes getMessage(), so logs stay readable; this call also
            // triggers loading of the English table.
            super(message.english(), cause);
            this.message = message;
        }

        public Message message() {
            return message;
        }
    }

    private static final class English {
        /**
         * This is initialized once, the first time english() touches the holder class.
         */
        private static final Map<String, String> TEXT = load();

        private static Map<String, String> load() {
            try (var input = Message.class.getResourceAsStream("/assets/booklinggear/lang/en_us.json")) {
                // A missing resource, unreadable JSON or a non-string value yields an empty table,
                // so english() falls back to the key form.
                if (input == null) return Map.of();
                try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    Map<String, String> text = new HashMap<>();
                    JsonParser.parseReader(reader).getAsJsonObject()
                            .entrySet().forEach(entry -> text.put(entry.getKey(), entry.getValue().getAsString()));
                    return Map.copyOf(text);
                }
            } catch (IOException | RuntimeException ignored) {
                return Map.of();
            }
        }
    }
}
