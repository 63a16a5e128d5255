// Stand-in for Minecraft's WorldCreationContext: the settings of the world being created (options,
// chosen dimensions) with the registries they are built over.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public record WorldCreationContext(WorldOptions options, WorldDimensions selectedDimensions,
                                   RegistryAccess.Frozen worldgenLoadContext) {

    /** A change of the chosen dimensions, given the registries. */
    @FunctionalInterface
    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }

    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(options, updater.apply(worldgenLoadContext, selectedDimensions),
                worldgenLoadContext);
    }
}
