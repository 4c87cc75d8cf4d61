// Stand-in for Mojang's brigadier (not Mojang's code): a small working replacement written from Bookling Gear's calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

/** A parsed command: its source, argument values and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The parsed value of the argument {@code name}. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
