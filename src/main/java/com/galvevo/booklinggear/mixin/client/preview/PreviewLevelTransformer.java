/*
 * Patches the world client's constructors so that Forge event posts go through hooks. Direct
 * EventBus.post calls become static calls to ButtonEditorBackground.postWorldEvent, and OptiFine's
 * Reflector.postForgeBusEvent calls are retargeted to a private static synthetic bridge added to
 * the same class. The bridge returns false without posting when the event constructor is
 * WorldEvent_Load_Constructor and PreviewContext.isCreating is true; otherwise it delegates to
 * Reflector.
 */
package com.galvevo.booklinggear.mixin.client.preview;

import com.galvevo.booklinggear.mixin.plugin.PatchSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class PreviewLevelTransformer {
    /**
     * REFLECTIVE_POST serves as both the original call's descriptor and the bridge's, so
     * retargeting changes only the owner and the name.
     */
    private static final String
            EVENT = "Lnet/minecraftforge/fml/common/eventhandler/Event;",
            EVENT_BUS = "net/minecraftforge/fml/common/eventhandler/EventBus",
            REFLECTOR = "net/optifine/reflect/Reflector",
            CONSTRUCTOR = "Lnet/optifine/reflect/ReflectorConstructor;",
            REFLECTIVE_POST = "(Lnet/optifine/reflect/ReflectorConstructor;[Ljava/lang/Object;)Z",
            BRIDGE = "booklinggear$postWorldEvent",
            CONTEXT = "com/galvevo/booklinggear/screen/drag/PreviewContext";

    public static int apply(ClassNode type, MethodNode method) {
        // Only constructors are scanned.
        if (!"<init>".equals(method.name)) return 0;
        // The virtual post call leaves the bus and then the event on the stack, so a static method
        // taking the bus first consumes the same stack unchanged.
        String direct = "(Lnet/minecraftforge/fml/common/eventhandler/EventBus;" + EVENT + ")Z";
        // A hook that is already present marks the method as a target even when nothing is left to
        // rewrite.
        boolean targetHook = PatchSupport.hasHook(
                method, "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground",
                "postWorldEvent", direct) || PatchSupport.hasHook(method, type.name, BRIDGE, REFLECTIVE_POST);
        boolean patched = false;
        // Every matching call in the constructor is rewritten, not just the first.
        for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
            if (!(node instanceof MethodInsnNode)) continue;
            MethodInsnNode call = (MethodInsnNode) node;
            if (EVENT_BUS.equals(call.owner) && "post".equals(call.name) && ("(" + EVENT + ")Z").equals(call.desc)) {
                call.setOpcode(Opcodes.INVOKESTATIC);
                call.owner = "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground";
                call.name = "postWorldEvent";
                call.desc = direct;
                call.itf = false;
                patched = true;
            } else if (call.getOpcode() == Opcodes.INVOKESTATIC && REFLECTOR.equals(call.owner)
                    && "postForgeBusEvent".equals(call.name) && REFLECTIVE_POST.equals(call.desc)) {
                // The bridge must exist before calls point to it; on later matches it is found and
                // not added again.
                installBridge(type);
                call.owner = type.name;
                call.name = BRIDGE;
                // The descriptor stays as REFLECTIVE_POST, which matches the bridge.
                call.itf = false;
                patched = true;
            }
        }
        // A fresh patch reports 1 even when some hook was already there; 2 means that only earlier
        // hooks were found.
        return patched ? 1 : targetHook ? 2 : 0;
    }

    /**
     * Reuses a bridge of the same name and descriptor only when it is static, private and
     * synthetic and calls both isCreating and postForgeBusEvent; anything else under that
     * signature throws.
     */
    private static void installBridge(ClassNode type) {
        for (MethodNode method : type.methods) {
            if (!BRIDGE.equals(method.name) || !REFLECTIVE_POST.equals(method.desc)) continue;
            if ((method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC))
                    != (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC)
                    || !PatchSupport.hasHook(method, CONTEXT, "isCreating", "()Z") || !PatchSupport.hasHook(
                    method, REFLECTOR, "postForgeBusEvent", REFLECTIVE_POST)) {
                throw new IllegalStateException("Conflicting native preview event bridge in " + type.name);
            }
            // A valid existing bridge is kept and nothing is appended.
            return;
        }
        // Suppresses the world load event while a preview is being created, otherwise delegates to Reflector
        MethodNode method = new MethodNode(Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC,
                BRIDGE, REFLECTIVE_POST, null, null);
        LabelNode allow = new LabelNode();
        // Reference equality, checked by IF_ACMPNE, against the static WorldEvent_Load_Constructor
        // field singles out the load event; every other constructor jumps to allow.
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        method.instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, REFLECTOR, "WorldEvent_Load_Constructor", CONSTRUCTOR));
        method.instructions.add(new JumpInsnNode(Opcodes.IF_ACMPNE, allow));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTEXT, "isCreating", "()Z", false));
        method.instructions.add(new JumpInsnNode(Opcodes.IFEQ, allow));
        // Returns false without calling Reflector.
        method.instructions.add(new InsnNode(Opcodes.ICONST_0));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
        method.instructions.add(allow);
        // Both jumps arrive with only the two parameters as locals and an empty stack, so an
        // F_SAME frame describes allow.
        method.instructions.add(new FrameNode(
                Opcodes.F_SAME, 0, null, 0, null));
        // Forwards both arguments unchanged and returns Reflector's result.
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, REFLECTOR,
                "postForgeBusEvent", REFLECTIVE_POST, false));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
        // Appended after the method count in PreviewTransformer was taken, so the transform loop
        // never visits the bridge.
        type.methods.add(method);
    }

    private PreviewLevelTransformer() {}
}
