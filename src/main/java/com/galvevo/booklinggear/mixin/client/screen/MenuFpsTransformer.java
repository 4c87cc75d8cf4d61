/*
 * Rewrites every int return of the frame-rate limit method so the returned value first passes
 * through MenuFrameRate.adjustLimit together with the receiver. It returns 0 when nothing matched
 * or no IRETURN was found, 2 when the hook is already reported present, and 1 after inserting.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.mixin.plugin.PatchSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MenuFpsTransformer {
    private static final String FRAME_RATE = "com/galvevo/booklinggear/util/screen/MenuFrameRate";

    public static int apply(MethodNode method) {
        if (!("getLimitFramerate".equals(method.name) || "func_90020_K".equals(method.name))
                || !"()I".equals(method.desc)) return 0;
        String hook = "(ILnet/minecraft/client/Minecraft;)I";
        if (PatchSupport.hasHook(method, FRAME_RATE, "adjustLimit", hook)) return 2;
        boolean changed = false;
        // Inserting before the current node does not disturb the walk, so a method with two
        // IRETURN instructions gets two hook calls.
        for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
            if (node.getOpcode() != Opcodes.IRETURN) continue;
            InsnList instructions = new InsnList();
            // The limit is already on the stack, so pushing the receiver forms the (int,
            // Minecraft) arguments, and the hook's int result becomes the returned value.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, FRAME_RATE, "adjustLimit", hook, false));
            method.instructions.insertBefore(node, instructions);
            changed = true;
        }
        return changed ? 1 : 0;
    }

    private MenuFpsTransformer() {}
}
