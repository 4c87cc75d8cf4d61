/*
 * Decides whether the optional JEI and FancyMenu mixins may be applied. It reads each target class
 * as an ASM tree and checks that the methods those mixins hook still have the expected shape.
 * shouldApplyMixin routes each guarded mixin name to an inspection, which runs at most once per
 * integration and caches its Boolean verdict; every other mixin passes through as applicable.
 * Inspections fetch classes through the injected BytecodeLookup and report problems through the
 * warning consumer. Small static helpers find a concrete method and scan its instruction list for
 * calls, opcodes, local-variable stores and one fixed instruction sequence.
 */
package com.galvevo.booklinggear.mixin.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class MixinCompat {
    /**
     * Dotted class names, compared exactly with the arguments of shouldApplyMixin; where bytecode
     * needs the slash form, FANCY_MENU_TARGET is converted on the spot.
     */
    static final String FANCY_MENU_TARGET = "de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayer";
    static final String FANCY_MENU_INVOKER = "com.galvevo.booklinggear.mixin.client.compatibility.fancymenu.LayerInvoker";
    static final String FANCY_MENU_LAYER_MIXIN = "com.galvevo.booklinggear.mixin.client.compatibility.fancymenu.LayerMixin";
    static final String JEI_TARGET = "mezz.jei.neoforge.startup.StartEventObserver";
    static final String JEI_MIXIN = "com.galvevo.booklinggear.mixin.client.compatibility.jei.StartupMixin";

    /**
     * JVM descriptors and internal slash-separated owner names, matched exactly against ASM method
     * and call nodes, so any change in parameter or return types makes a check fail.
     */
    private static final String REGISTER = "(Lmezz/jei/neoforge/events/PermanentEventSubscriptions;)V";
    private static final String SUBSCRIPTIONS = "mezz/jei/neoforge/events/PermanentEventSubscriptions";
    private static final String REGISTER_LISTENER = "(Ljava/lang/Class;Ljava/util/function/Consumer;)V";

    private static final String SHOULD_CUSTOMIZE = "(Lnet/minecraft/client/gui/screens/Screen;)Z";
    private static final String RENDER_BACKGROUND =
            "(Lnet/minecraft/client/gui/GuiGraphics;IIFLnet/minecraft/client/gui/screens/Screen;)V";
    private static final String INIT_POST =
            "(Lde/keksuccino/fancymenu/events/screen/InitOrResizeScreenEvent$Post;)V";
    private static final String RENDER_PRE =
            "(Lde/keksuccino/fancymenu/events/screen/RenderScreenEvent$Pre;)V";
    private static final String WIDGET_DISCOVERER =
            "de/keksuccino/fancymenu/customization/widget/ScreenWidgetDiscoverer";
    private static final String DISCOVER_WIDGETS =
            "(Lnet/minecraft/client/gui/screens/Screen;)Ljava/util/List;";
    private static final String ORDERED_ELEMENTS =
            "de/keksuccino/fancymenu/customization/layout/Layout$OrderedElementCollection";

    private final BytecodeLookup bytecode;
    private final Consumer<String> warning;
    /**
     * Null until the matching integration has been inspected, then its verdict. A class read or
     * warning therefore happens at most once per integration, however many mixins ask; an absent
     * class is cached as false too.
     */
    private Boolean fancyMenuCompatible;
    private Boolean jeiCompatible;

    MixinCompat(final BytecodeLookup bytecode, final Consumer<String> warning) {
        this.bytecode = bytecode;
        this.warning = warning;
    }

    /**
     * A guarded mixin paired with any other target returns false without triggering inspection.
     * Both FancyMenu mixins share one verdict, so they are applied together or not at all. The
     * cached Boolean is non-null when unboxed because it was just assigned.
     */
    boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        if (JEI_MIXIN.equals(mixinClassName)) {
            if (!JEI_TARGET.equals(targetClassName)) {
                return false;
            }
            if (jeiCompatible == null) {
                jeiCompatible = inspectJei();
            }
            return jeiCompatible;
        }
        if (FANCY_MENU_INVOKER.equals(mixinClassName) || FANCY_MENU_LAYER_MIXIN.equals(mixinClassName)) {
            if (!FANCY_MENU_TARGET.equals(targetClassName)) {
                return false;
            }
            if (fancyMenuCompatible == null) {
                fancyMenuCompatible = inspectFancyMenu();
            }
            return fancyMenuCompatible;
        }
        return true;
    }

    /**
     * Returns null in both failure cases, silently when the class is absent and with a warning
     * naming the exception's simple class name otherwise; callers treat null as incompatible.
     * LinkageError and RuntimeException are caught with IOException so a broken or unreadable
     * class disables the hook instead of propagating.
     */
    private ClassNode readOptionalTarget(final String className, final String integration) {
        try {
            return bytecode.read(className);
        } catch (final ClassNotFoundException exception) {
            // The optional integration is simply absent.
            return null;
        } catch (final IOException | LinkageError | RuntimeException exception) {
            warning.accept("Bookling Gear could not inspect its optional " + integration
                    + " integration; its hooks will be skipped ("
                    + exception.getClass().getSimpleName() + ").");
            return null;
        }
    }

    /**
     * A missing JEI class yields false with no warning, while a present class with the wrong shape
     * yields false with a warning.
     */
    private boolean inspectJei() {
        final ClassNode target = readOptionalTarget(JEI_TARGET, "JEI preview");
        if (target == null) {
            return false;
        }
        // Accept only a concrete register method that makes the supported
        // two-argument listener subscription call.
        final MethodNode register = concreteInstanceMethod(target, "register", REGISTER);
        if (register == null || !hasInvocation(
                register,
                Opcodes.INVOKEVIRTUAL,
                SUBSCRIPTIONS,
                "register",
                REGISTER_LISTENER)) {
            warning.accept("Bookling Gear is skipping its optional JEI preview hook because this version does not provide a concrete instance register method with the supported two-argument listener subscription call.");
            return false;
        }
        return true;
    }

    /**
     * Unlike inspectJei, every check runs before deciding, so the single warning lists all
     * mismatches joined by commas. For example, if onRenderPre is missing and renderBackground
     * stores into slot 2, the message names both. Body checks run only for methods that were
     * found.
     */
    private boolean inspectFancyMenu() {
        final ClassNode target = readOptionalTarget(FANCY_MENU_TARGET, "FancyMenu background");
        if (target == null) {
            return false;
        }
        final List<String> missing = new ArrayList<>();
        if (concreteInstanceMethod(target, "shouldCustomize", SHOULD_CUSTOMIZE) == null) {
            missing.add("shouldCustomize" + SHOULD_CUSTOMIZE);
        }
        final MethodNode background = concreteInstanceMethod(target, "renderBackground", RENDER_BACKGROUND);
        if (background == null) {
            missing.add("renderBackground" + RENDER_BACKGROUND);
        } else {
            if (!hasBackgroundBoundary(background)) {
                missing.add("renderBackground custom-element boundary");
            }
            // Six slots cover the receiver and every parameter: this is slot 0, then GuiGraphics,
            // int, int, float and Screen take slots 1 to 5, each one slot wide.
            if (!preservesArgumentSlots(background, 6)) {
                missing.add("renderBackground original receiver/argument slots");
            }
        }
        final MethodNode init = concreteInstanceMethod(target, "onInitOrResizeScreenPost", INIT_POST);
        if (init == null) {
            missing.add("onInitOrResizeScreenPost" + INIT_POST);
        } else {
            if (!hasInvocation(init, Opcodes.INVOKESTATIC, WIDGET_DISCOVERER, "getWidgetsOfScreen",
                    DISCOVER_WIDGETS)) {
                missing.add("onInitOrResizeScreenPost widget-discovery call");
            }
            // One slot protects only the receiver this; the event parameter in slot 1 is not
            // checked.
            if (!preservesArgumentSlots(init, 1)) {
                missing.add("onInitOrResizeScreenPost original receiver slot");
            }
        }
        final MethodNode render = concreteInstanceMethod(target, "onRenderPre", RENDER_PRE);
        if (render == null) {
            missing.add("onRenderPre" + RENDER_PRE);
        } else {
            // Passes if any plain RETURN instruction appears anywhere in the body; a body that
            // only exits by throwing fails.
            if (!hasOpcode(render, Opcodes.RETURN)) {
                missing.add("onRenderPre return callback");
            }
            if (!preservesArgumentSlots(render, 1)) {
                missing.add("onRenderPre original receiver slot");
            }
        }
        if (!missing.isEmpty()) {
            warning.accept("Bookling Gear is skipping its optional FancyMenu hooks because this version does not provide the supported method shape: "
                    + String.join(", ", missing));
            return false;
        }
        return true;
    }

    /**
     * Skips static, native and abstract methods and any with an empty instruction list, returning
     * the first match by name and exact descriptor, or null. Overloads with other descriptors
     * never match.
     */
    private static MethodNode concreteInstanceMethod(final ClassNode target, final String name,
                                                     final String descriptor) {
        return target.methods.stream()
                .filter(method -> name.equals(method.name)
                        && descriptor.equals(method.desc)
                        && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT))
                        == 0
                        && method.instructions != null
                        && method.instructions.size() > 0)
                .findFirst()
                .orElse(null);
    }

    /**
     * Opcode, owner, name and descriptor must all match exactly, so the same call made through
     * another owner or with a different invoke opcode is not found.
     */
    private static boolean hasInvocation(final MethodNode method, final int opcode,
                                         final String owner, final String name,
                                         final String descriptor) {
        for (final AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof final MethodInsnNode call
                    && call.getOpcode() == opcode
                    && owner.equals(call.owner)
                    && name.equals(call.name)
                    && descriptor.equals(call.desc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOpcode(final MethodNode method, final int opcode) {
        for (final AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() == opcode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails on any store or increment targeting a slot below the limit, while loads are allowed.
     * ISTORE through ASTORE are consecutive opcodes covering int, long, float, double and
     * reference stores. With slots 6, ASTORE 5 fails while ASTORE 6 passes.
     */
    private static boolean preservesArgumentSlots(final MethodNode method, final int slots) {
        for (final AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof final VarInsnNode variable
                    && variable.var < slots
                    && variable.getOpcode() >= Opcodes.ISTORE
                    && variable.getOpcode() <= Opcodes.ASTORE) {
                return false;
            }
            if (instruction instanceof final IincInsnNode increment && increment.var < slots) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for new ArrayList(this.normalElements.backgroundElements): NEW, DUP, ALOAD 0, GETFIELD
     * normalElements, GETFIELD backgroundElements, INVOKESPECIAL ArrayList(Collection), ignoring
     * labels and frames between them. Only the first NEW ArrayList is examined, because the
     * verdict is returned there and later sequences are never reached.
     */
    private static boolean hasBackgroundBoundary(final MethodNode method) {
        for (final AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof final TypeInsnNode type)
                    || type.getOpcode() != Opcodes.NEW || !"java/util/ArrayList".equals(type.desc)) {
                continue;
            }
            final AbstractInsnNode duplicate = nextOpcode(instruction);
            final AbstractInsnNode receiver = nextOpcode(duplicate);
            final AbstractInsnNode elements = nextOpcode(receiver);
            final AbstractInsnNode backgrounds = nextOpcode(elements);
            final AbstractInsnNode constructor = nextOpcode(backgrounds);
            return duplicate != null && duplicate.getOpcode() == Opcodes.DUP
                    && receiver instanceof VarInsnNode
                    && receiver.getOpcode() == Opcodes.ALOAD
                    && ((VarInsnNode) receiver).var == 0
                    && elements instanceof FieldInsnNode
                    && elements.getOpcode() == Opcodes.GETFIELD
                    && FANCY_MENU_TARGET.replace('.', '/')
                            .equals(((FieldInsnNode) elements).owner)
                    && "normalElements".equals(((FieldInsnNode) elements).name)
                    && "Lde/keksuccino/fancymenu/customization/layout/Layout$OrderedElementCollection;"
                            .equals(((FieldInsnNode) elements).desc)
                    && backgrounds instanceof FieldInsnNode
                    && backgrounds.getOpcode() == Opcodes.GETFIELD
                    && ORDERED_ELEMENTS.equals(((FieldInsnNode) backgrounds).owner)
                    && "backgroundElements".equals(((FieldInsnNode) backgrounds).name)
                    && "Ljava/util/List;".equals(((FieldInsnNode) backgrounds).desc)
                    && constructor instanceof MethodInsnNode
                    && constructor.getOpcode() == Opcodes.INVOKESPECIAL
                    && "java/util/ArrayList".equals(((MethodInsnNode) constructor).owner)
                    && "<init>".equals(((MethodInsnNode) constructor).name)
                    && "(Ljava/util/Collection;)V".equals(((MethodInsnNode) constructor).desc);
        }
        return false;
    }

    /**
     * Skips pseudo-instructions such as labels, line numbers and frames, whose getOpcode() is -1.
     * A null input or the end of the list gives null, which lets the chained calls above fail the
     * match through the instanceof and null tests without extra checks.
     */
    private static AbstractInsnNode nextOpcode(AbstractInsnNode instruction) {
        if (instruction == null) {
            return null;
        }
        do {
            instruction = instruction.getNext();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /**
     * Supplies a class's ASM tree by dotted name. ClassNotFoundException means the integration is
     * absent and stays silent, while other failures become warnings.
     */
    @FunctionalInterface
    interface BytecodeLookup {
        ClassNode read(String className) throws ClassNotFoundException, IOException;
    }
}
