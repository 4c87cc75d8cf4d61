package com.galvevo.booklinggear.core;

import com.galvevo.booklinggear.mixin.client.chat.ClickTransformer;
import com.galvevo.booklinggear.mixin.client.preview.PreviewLevelTransformer;
import com.galvevo.booklinggear.mixin.client.screen.ButtonPreviewTransformer;
import com.galvevo.booklinggear.mixin.client.screen.MainMenuScaleTransformer;
import com.galvevo.booklinggear.mixin.client.screen.MenuFpsTransformer;
import com.galvevo.booklinggear.mixin.client.screen.TitlePreviewTransformer;

import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The exclusions keep this plugin's own packages from being passed through transformers while they
 * load.
 */
@IFMLLoadingPlugin.Name("BooklingGear Preview")
@IFMLLoadingPlugin.MCVersion("1.12.2")
@IFMLLoadingPlugin.SortingIndex(1100)
@IFMLLoadingPlugin.TransformerExclusions({
        "com.galvevo.booklinggear.core",
        "com.galvevo.booklinggear.mixin.plugin",
        "com.galvevo.booklinggear.mixin.client.preview",
        "com.galvevo.booklinggear.mixin.client.screen",
        "com.galvevo.booklinggear.mixin.client.chat"
})
public final class PreviewTransformer implements IFMLLoadingPlugin, IClassTransformer {
    // Returning this class's own name makes the plugin class double as the transformer.
    @Override
    public String[] getASMTransformerClass() { return new String[] { getClass().getName() }; }

    // No mod container, setup class or access transformer is supplied, so these return null and
    // injectData ignores its data.
    @Override
    public String getModContainerClass() { return null; }

    @Override
    public String getSetupClass() { return null; }

    @Override
    public void injectData(Map<String, Object> data) {}

    @Override
    public String getAccessTransformerClass() { return null; }

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Null bytes mean there is no class data to parse, so they pass straight through.
        if (bytes == null) return null;
        final boolean levelEvent = "net.minecraft.client.multiplayer.WorldClient".equals(transformedName);
        final boolean client = "net.minecraft.client.Minecraft".equals(transformedName);
        final boolean containerScreen = "net.minecraft.client.gui.inventory.GuiContainer".equals(transformedName);
        final boolean titlePreview = "net.minecraft.client.gui.GuiMainMenu".equals(transformedName);
        final boolean clickHook = "net.minecraft.client.gui.GuiScreen".equals(transformedName);
        final boolean mainMenuScale = "me.modmuss50.mms.MainMenuScale".equals(transformedName);
        // Any other class returns untouched without being parsed.
        if (!levelEvent && !client && !containerScreen && !titlePreview && !clickHook && !mainMenuScale) return bytes;

        ClassReader reader = new ClassReader(bytes);
        ClassNode type = new ClassNode();
        // Flags 0 keep the existing frames and debug info, which the inserted FrameNodes rely on.
        reader.accept(type, 0);
        int patches = 0;
        int targets = 0;
        // The count is taken before the loop because PreviewLevelTransformer can append a bridge
        // method to type.methods, and that new method must not be visited.
        int count = type.methods.size();
        for (int i = 0; i < count; i++) {
            MethodNode method = type.methods.get(i);
            // Only one flag can be true, so Minecraft falls through to the last branch,
            // ButtonPreviewTransformer.redirect.
            int result = mainMenuScale ? MainMenuScaleTransformer.apply(method)
                    : clickHook ? ClickTransformer.apply(method)
                    : levelEvent ? PreviewLevelTransformer.apply(type, method)
                    : containerScreen ? ButtonPreviewTransformer.close(method) :
                    titlePreview ? TitlePreviewTransformer.apply(method)
                    : ButtonPreviewTransformer.redirect(method);
            // For Minecraft, a method that redirect did not target is offered to
            // MenuFpsTransformer as well.
            if (client && result == 0) result = MenuFpsTransformer.apply(method);
            if (result > 0) targets++;
            if (result == 1) patches++;
        }
        // Minecraft needs two targeted methods: if only redirect matches one method, targets is 1,
        // which is below 2, so loading throws.
        int required = client ? 2 : 1;
        // Throwing stops the class from loading rather than letting it run without the hooks.
        if (targets < required) throw new IllegalStateException("Unable to install native preview isolation for " + transformedName);
        // When every target was already hooked, the original bytes are returned unchanged.
        if (patches == 0) return bytes;
        // Passing the reader lets ASM copy unchanged parts directly, and COMPUTE_MAXS recomputes
        // only the stack and local sizes.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        type.accept(writer);
        return writer.toByteArray();
    }
}
