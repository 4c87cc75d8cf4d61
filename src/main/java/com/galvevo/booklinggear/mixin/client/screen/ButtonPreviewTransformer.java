/*
 * Patches two methods by bytecode. A screen-switch method gets a call to
 * ButtonEditorBackground.redirectScreen and a screen-close method gets a call to
 * ButtonEditorBackground.isActive, and each call is handed to PatchSupport.guard. Both methods
 * return 0 when the name or descriptor does not match, 2 when PatchSupport.hasHook reports the
 * hook, and 1 after patching.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.mixin.plugin.PatchSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ButtonPreviewTransformer {

    public static int redirect(MethodNode method) {
        if (!("displayGuiScreen".equals(method.name) || "func_147108_a".equals(method.name))
                || !"(Lnet/minecraft/client/gui/GuiScreen;)V".equals(method.desc)) return 0;
        String hook = "(Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/gui/GuiScreen;)Z";
        if (PatchSupport.hasHook(
                method, "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground", "redirectScreen", hook))
            return 2;
        InsnList instructions = new InsnList();
        // Slots 0 and 1 of this instance method hold the receiver and the GuiScreen argument,
        // which match the hook's (Minecraft, GuiScreen) parameters in that order.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground",
                "redirectScreen",
                hook,
                false));
        PatchSupport.guard(method, instructions);
        return 1;
    }

    public static int close(MethodNode method) {
        if (!("onGuiClosed".equals(method.name) || "func_146281_b".equals(method.name))
                || !"()V".equals(method.desc)) return 0;
        if (PatchSupport.hasHook(
                method, "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground", "isActive", "()Z"))
            return 2;
        // The hook takes no arguments, so the list only leaves its boolean result on the operand
        // stack before it is guarded.
        InsnList instructions = new InsnList();
        instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground",
                "isActive",
                "()Z",
                false));
        PatchSupport.guard(method, instructions);
        return 1;
    }

    private ButtonPreviewTransformer() {}
}
