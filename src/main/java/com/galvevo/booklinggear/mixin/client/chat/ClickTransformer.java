/*
 * Prepends a guard to the component-click method of the screen class, matched by its dev or SRG
 * name. The guard passes the clicked component to a static handler and returns true at once when
 * the handler does. Otherwise the method runs its original body.
 */
package com.galvevo.booklinggear.mixin.client.chat;

import com.galvevo.booklinggear.mixin.plugin.PatchSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ClickTransformer {
    /**
     * The hook reuses the target's descriptor, so it takes the same component and returns a
     * boolean.
     */
    private static final String
            HANDLER = "com/galvevo/booklinggear/chat/util/ChatInteractionHandler",
            DESCRIPTOR = "(Lnet/minecraft/util/text/ITextComponent;)Z";

    public static int apply(MethodNode method) {
        if ((!"handleComponentClick".equals(method.name) && !"func_175276_a".equals(method.name)) || !DESCRIPTOR.equals(method.desc)) return 0;
        // A call to the hook already in the method means the guard was inserted earlier, so 2 is
        // returned to avoid inserting it twice.
        if (PatchSupport.hasHook(method, HANDLER, "handleComponentClick", DESCRIPTOR)) return 2;
        LabelNode original = new LabelNode();
        InsnList check = new InsnList();
        // Slot 1 holds the component because slot 0 is this.
        check.add(new VarInsnNode(Opcodes.ALOAD, 1));
        check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HANDLER, "handleComponentClick", DESCRIPTOR, false));
        // A false result jumps past the early return into the original body.
        check.add(new JumpInsnNode(Opcodes.IFEQ, original));
        check.add(new InsnNode(Opcodes.ICONST_1));
        check.add(new InsnNode(Opcodes.IRETURN));
        check.add(original);
        // The label is a jump target and frames are not computed, so a same-as-entry frame with an
        // empty stack must be declared here.
        check.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        method.instructions.insert(check);
        return 1;
    }

    private ClickTransformer() {}
}
