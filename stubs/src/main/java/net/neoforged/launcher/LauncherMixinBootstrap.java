// Stand-in launcher part (not NeoForge's code): names the launcher's Mixin service to Mixin.
package net.neoforged.launcher;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Points Mixin's service lookup at {@link LauncherMixinService}. */
public final class LauncherMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Launcher";
    }

    @Override
    public String getServiceClassName() {
        return LauncherMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
