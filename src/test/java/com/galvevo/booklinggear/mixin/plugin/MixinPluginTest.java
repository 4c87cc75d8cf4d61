/*
 * Tests MixinCompat, the gate that decides whether the optional FancyMenu and JEI mixins are
 * applied. One test boots the launcher without both mods, with a WARN appender on the
 * "booklinggear" logger, and expects no warning about optional hooks. The other two tests build
 * MixinCompat directly. They pass it a lookup from class name to an ASM ClassNode and a list that
 * collects warnings, then check its answers for target and mixin pairs. They also check how often
 * each class is read and what warning text comes out.
 */
package com.galvevo.booklinggear.mixin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The config plugin's gate for the optional FancyMenu and JEI mixins: through the launcher without
 * both mods, and MixinCompat's rule on class shapes handed to it by a bytecode lookup.
 */
class MixinPluginTest {
    /**
     * Only the formatted message is kept; the list is safe to append to from logging threads while
     * the test reads it.
     */
    private static final List<String> LOGGED_WARNINGS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        LoggerContext context = LoggerContext.getContext(false);
        AbstractAppender appender = new AbstractAppender("mod-warnings", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOGGED_WARNINGS.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerConfig logger = new LoggerConfig("booklinggear", Level.WARN, true);
        logger.addAppender(appender, Level.WARN, null);
        context.getConfiguration().addLogger("booklinggear", logger);
        context.updateLoggers();
        Game.boot("launcher.without=fancymenu,jei");
    }

    @Test
    void absentModsAreSkippedSilently() {
        assertTrue(Game.screen().contains("TitleScreen"));
        // Any warning that mentions "optional" would mean an absent mod was reported rather than
        // skipped.
        assertTrue(LOGGED_WARNINGS.stream().noneMatch(warning -> warning.contains("optional")), LOGGED_WARNINGS::toString);
    }

    @Test
    void classesOfAnotherShapeAreSkippedWithOneWarning() {
        List<String> warnings = new ArrayList<>();
        // A one-element array, because the lambda can't assign to a captured local; it counts
        // lookup calls.
        int[] reads = {0};
        ClassNode layer = new ClassNode();
        // The fake FancyMenu class has only shouldCustomize(Screen) returning boolean, so the
        // other methods the hooks need are missing.
        layer.methods.add(method("shouldCustomize", "(Lnet/minecraft/client/gui/screens/Screen;)Z", new InsnNode(Opcodes.IRETURN)));
        MixinCompat compat = new MixinCompat(name -> {
            reads[0]++;
            // The JEI target fails to load, while every other name gets the same fake layer class.
            if (name.equals(MixinCompat.JEI_TARGET)) throw new IOException("unreadable");
            return layer;
        }, warnings::add);

        // The two FancyMenu mixins share one target, and the JEI mixin is asked twice.
        assertFalse(compat.shouldApplyMixin(MixinCompat.FANCY_MENU_TARGET, MixinCompat.FANCY_MENU_INVOKER));
        assertFalse(compat.shouldApplyMixin(MixinCompat.FANCY_MENU_TARGET, MixinCompat.FANCY_MENU_LAYER_MIXIN));
        assertFalse(compat.shouldApplyMixin(MixinCompat.JEI_TARGET, MixinCompat.JEI_MIXIN));
        assertFalse(compat.shouldApplyMixin(MixinCompat.JEI_TARGET, MixinCompat.JEI_MIXIN));
        // Four calls cause only two reads, one for each target class, so later calls on the same
        // target reuse the first result.
        assertEquals(2, reads[0]);
        // One warning per target, not per call.
        assertEquals(2, warnings.size(), warnings::toString);
        // The warning names the missing methods (renderBackground, onInitOrResizeScreenPost,
        // onRenderPre) and leaves out shouldCustomize, which is present.
        assertTrue(warnings.get(0).startsWith("Bookling Gear is skipping its optional FancyMenu hooks")
                && !warnings.get(0).contains("shouldCustomize") && warnings.get(0).contains("renderBackground(")
                && warnings.get(0).contains("onInitOrResizeScreenPost(") && warnings.get(0).contains("onRenderPre("), warnings.get(0));
        // An unreadable class gives a warning that ends with the exception's simple class name.
        assertEquals("Bookling Gear could not inspect its optional JEI preview integration; its hooks will be skipped (IOException).",
                warnings.get(1));
    }

    @Test
    void supportedShapeApplies() {
        List<String> warnings = new ArrayList<>();
        ClassNode observer = new ClassNode();
        // register(PermanentEventSubscriptions) calls PermanentEventSubscriptions.register(Class,
        // Consumer) and then returns, which is the shape accepted here.
        observer.methods.add(method("register", "(Lmezz/jei/neoforge/events/PermanentEventSubscriptions;)V",
                new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "mezz/jei/neoforge/events/PermanentEventSubscriptions", "register",
                        "(Ljava/lang/Class;Ljava/util/function/Consumer;)V"), new InsnNode(Opcodes.RETURN)));
        MixinCompat compat = new MixinCompat(name -> observer, warnings::add);

        assertTrue(compat.shouldApplyMixin(MixinCompat.JEI_TARGET, MixinCompat.JEI_MIXIN));
        // The JEI mixin is refused on any other target, even though the lookup would return the
        // same supported class for it.
        assertFalse(compat.shouldApplyMixin("net.minecraft.client.Minecraft", MixinCompat.JEI_MIXIN));
        // A mixin outside the optional set applies regardless of the class shape.
        assertTrue(compat.shouldApplyMixin("net.minecraft.client.Minecraft",
                "com.galvevo.booklinggear.mixin.client.screen.MenuFpsMixin"));
        assertTrue(warnings.isEmpty(), warnings::toString);
    }

    /**
     * Builds a public method from the given instructions, in order.
     */
    private static MethodNode method(String name, String descriptor, org.objectweb.asm.tree.AbstractInsnNode... body) {
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        for (org.objectweb.asm.tree.AbstractInsnNode instruction : body) method.instructions.add(instruction);
        return method;
    }
}
