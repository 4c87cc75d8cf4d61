package com.galvevo.booklinggear.api.warning.options;

import com.galvevo.booklinggear.screen.config.warning.JsonWarningList;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Base class for config change warning declarations.
 *
 * <p>Each option is generic to the underlying {@link ModConfigSpec.ConfigValue}
 * type; the base handles IDs, seen tracking, and display text.
 */
@OnlyIn(Dist.CLIENT)
public abstract class AbstractWarningOption<T> {
    private final String id;
    private final ModConfigSpec.ConfigValue<T> value;
    private final Component message;

    protected AbstractWarningOption(ModConfigSpec.ConfigValue<T> value, Component message) {
        // The derived id depends only on the path and the message text. Two options on one value
        // with the same message get the same id.
        this(generateId(value, message), value, message);
    }

    protected AbstractWarningOption(String id, ModConfigSpec.ConfigValue<T> value, Component message) {
        this.id = id;
        this.value = value;
        this.message = message;
    }

    /** Id used to track whether this warning has been seen. */
    public String id() { 
        return id; 
    }

    /** Returns the underlying config value this declaration watches, generic to the declaration type. */
    public ModConfigSpec.ConfigValue<T> configValue() { 
        return value; 
    }

    /** Returns the message displayed by the confirmation dialog. */
    public Component warningMessage() { 
        return message; 
    }

    /**
     * Seen state is kept in JsonWarningList under the id, so options that share an id also share
     * their seen flag.
     */
    public boolean isSeen() {
        return JsonWarningList.isSeen(id);
    }

    public void markSeen() {
        JsonWarningList.markSeen(id);
    }

    /**
     * Decide whether the raw GUI value crossed this warning's threshold.
     */
    public abstract boolean shouldConfirm(Object newValue);

    // Name-based UUID derived from the config path and the warning text.
    private static String generateId(ModConfigSpec.ConfigValue<?> v, Component msg) {
        // For example, path [client, scale] with message "Too big" becomes "client.scale|Too big".
        // A null message adds empty text. For a translatable message this is the resolved string,
        // so rewording it or changing the path gives a new id and the warning shows again.
        String base = String.join(".", v.getPath()) + "|" + (msg == null ? "" : msg.getString());
        // Name-based UUIDs are deterministic, so the same input gives the same id on every launch.
        return UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
