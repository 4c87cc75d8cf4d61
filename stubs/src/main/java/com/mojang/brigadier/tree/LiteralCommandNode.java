// Stand-in for Mojang's brigadier (not Mojang's code): a small working replacement written from Bookling Gear's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A node matching a fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        if (!reader.getString().startsWith(literal, reader.getCursor())
                || end < reader.getString().length() && reader.getString().charAt(end) != ' ') {
            // A mismatch gives the unknown-argument error in this stub; Brigadier's
            // LiteralCommandNode throws its literal-incorrect error, which names the expected
            // word.
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        reader.setCursor(end);
        contextBuilder.withNode(this);
    }
}
