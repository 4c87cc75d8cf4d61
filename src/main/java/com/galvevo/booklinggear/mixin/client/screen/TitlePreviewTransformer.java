/*
 * Guards the skybox drawing method with ButtonEditorBackground.drawPreparedTitleBackground through
 * PatchSupport.guard, passing the receiver as the hook's GuiScreen argument. It returns 0 when the
 * name or descriptor does not match, 2 when the hook is already reported present, and 1 after
 * patching.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.mixin.plugin.PatchSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class TitlePreviewTransformer {

    public static int apply(MethodNode method) {
        if (!("renderSkybox".equals(method.name) || "func_73971_c".equals(method.name))
                || !"(IIF)V".equals(method.desc)) return 0;
        String hook = "(Lnet/minecraft/client/gui/GuiScreen;)Z";
        if (PatchSupport.hasHook(
                method,
                "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground",
                "drawPreparedTitleBackground",
                hook)) return 2;
        InsnList instructions = new InsnList();
        // Slot 0 is the receiver; the two ints and the float from the descriptor are not passed
        // on.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground",
                "drawPreparedTitleBackground",
                hook,
                false));
        PatchSupport.guard(method, instructions);
        return 1;
    }

    private TitlePreviewTransformer() {}
}
