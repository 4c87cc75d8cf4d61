// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

/**
 * Holds the level, camera and flags that entity rendering uses; it draws nothing. The private
 * {@code level} and {@code shouldRenderShadow} fields are read through a mixin accessor.
 */
public class EntityRenderDispatcher {
    @Nullable private Level level;
    public Camera camera;
    @Nullable private Quaternionf cameraOrientation;
    @Nullable public Entity crosshairPickEntity;
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    /** Sets the level, camera and picked entity for the next entity draws. */
    public void prepare(Level level, Camera camera, @Nullable Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public void overrideCameraOrientation(@Nullable Quaternionf cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    /** Sets the level; no level also drops the camera. */
    public void setLevel(@Nullable Level level) {
        this.level = level;
        if (level == null) {
            this.camera = null;
        }
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    @Nullable
    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
