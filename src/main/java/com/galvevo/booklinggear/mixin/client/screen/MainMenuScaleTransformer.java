/*
 * Patches a method named initGuiPre that takes a Forge InitGuiEvent.Pre, guarding it with
 * ButtonEditorBackground.isActive through PatchSupport.guard. Only that exact name and descriptor
 * are accepted. The result is 0 for no match, 2 when the hook is already reported present, and 1
 * after patching.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.mixin.plugin.PatchSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MainMenuScaleTransformer {

    public static int apply(MethodNode method) {
        if (!"initGuiPre".equals(method.name)
                || !"(Lnet/minecraftforge/client/event/GuiScreenEvent$InitGuiEvent$Pre;)V".equals(method.desc)) return 0;
        if (PatchSupport.hasHook(
                method, "com/galvevo/booklinggear/screen/drag/ButtonEditorBackground", "isActive", "()Z"))
            return 2;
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

    private MainMenuScaleTransformer() {}
}
