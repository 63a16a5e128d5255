package com.brarora.atlas.world;

import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.river.CarvedColumn;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers Genesis: Atlas's chunk generator, biome source and placement filter, and decides
 * where a new world begins.
 */
public final class AtlasWorldType {

    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
        DeferredRegister.create(Registries.CHUNK_GENERATOR, "genesis_atlas");
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
        DeferredRegister.create(Registries.BIOME_SOURCE, "genesis_atlas");
    private static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
        DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "genesis_atlas");

    /**
     * The type is a lambda returning the filter's codec.
     */
    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<GentleGroundFilter>> GENTLE_GROUND =
        PLACEMENTS.register("gentle_ground", () -> () -> GentleGroundFilter.CODEC);

    static {
        // Added to the registers here, before register hands the registers to the bus.
        GENERATORS.register("atlas", () -> AtlasChunkGenerator.CODEC);
        BIOME_SOURCES.register("atlas", () -> AtlasBiomeSource.CODEC);
    }

    /** How far apart the spawn search samples, in blocks. */
    private static final int SPAWN_SEARCH_STEP = 48;

    /** How many rings the search walks out from the center: 160 rings of 48 blocks reach 7,680 blocks. */
    private static final int SPAWN_SEARCH_RINGS = 160;

    private AtlasWorldType() {
    }

    public static void register(IEventBus modEventBus) {
        GENERATORS.register(modEventBus);
        BIOME_SOURCES.register(modEventBus);
        PLACEMENTS.register(modEventBus);

        // Runs when a new world chooses its spawn.
        NeoForge.EVENT_BUS.addListener(LevelEvent.CreateSpawnPosition.class, AtlasWorldType::placeSpawn);
    }

    /**
     * Places the overworld spawn on dry land a little above sea level.
     *
     * <p>The search walks outward from the middle in growing square rings, so the spawn lands
     * as near the center as the terrain allows. The samples go straight at the world's columns
     * rather than through the biome source.
     */
    private static void placeSpawn(LevelEvent.CreateSpawnPosition event) {
        // Any other level or generator leaves the event untouched for vanilla.
        if (!(event.getLevel() instanceof ServerLevel level)
            || level.dimension() != Level.OVERWORLD
            || !(level.getChunkSource().getGenerator() instanceof AtlasChunkGenerator generator)) {
            return;
        }

        AtlasWorld world = generator.world();
        // Sea level comes from the Atlas terrain profile, not from the level.
        float sea = world.terrain().profile().seaLevel();
        CarvedColumn column = new CarvedColumn();

        // Ring 0 is the centre alone, and ring r has 8r samples. All 161 rings add up to 103,041
        // samples at most.
        for (int ring = 0; ring <= SPAWN_SEARCH_RINGS; ring++) {
            // Walk the ring's border only; everything inside it was checked on earlier rings.
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Each ring loops over its whole square but samples only the border.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = dx * SPAWN_SEARCH_STEP;
                    int z = dz * SPAWN_SEARCH_STEP;
                    // One column object is reused and refilled by every sample.
                    world.sampleColumn(x, z, column);

                    // Dry land strictly between 3 and 45 blocks above sea. At sea level 63 that
                    // means a surface between 66 and 108.
                    if (!column.hasWater() && column.surface > sea + 3.0F && column.surface < sea + 45.0F) {
                        // Rounded up, so a surface at 70.2 puts the spawn at Y 71.
                        BlockPos spawn = new BlockPos(x, (int) Math.ceil(column.surface), z);
                        event.getSettings().setSpawn(LevelData.RespawnData.of(level.dimension(), spawn, 0.0F, 0.0F));
                        // Cancelling stops vanilla from choosing a spawn of its own.
                        event.setCanceled(true);
                        GenesisAtlas.LOGGER.info("Genesis: Atlas placed the world spawn at {}", spawn);
                        return;
                    }
                }
            }
        }

        // No dry land found within reach; vanilla picks the spawn instead.
        GenesisAtlas.LOGGER.warn("Genesis: Atlas found no dry land for the spawn; leaving it to vanilla");
    }
}
