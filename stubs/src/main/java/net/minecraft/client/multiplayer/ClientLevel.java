// Stand-in for Minecraft 1.21.1's ClientLevel with NeoForge's load event (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/** The client's copy of a level; constructing one posts {@code LevelEvent.Load} on the game bus. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
                       Holder<DimensionType> dimensionType, int viewDistance, int serverSimulationDistance,
                       Supplier<ProfilerFiller> profiler, LevelRenderer levelRenderer, boolean isDebug, long biomeZoomSeed) {
        super(dimension);
        this.connection = connection;
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(this));
    }

    /** The registries the connection received. */
    @Override
    public RegistryAccess registryAccess() {
        return connection.registryAccess();
    }

    /** Adds an entity to the level. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** The client's level settings. */
    public static class ClientLevelData {
        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
        }
    }
}
