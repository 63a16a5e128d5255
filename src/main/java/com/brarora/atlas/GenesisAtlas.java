/*
 * Answers terrain, zone, climate, settlement and underground queries by forwarding each one to the
 * AtlasWorld bound for the running server. The constructor registers the config and the listeners.
 * On server start, an overworld that generates through AtlasChunkGenerator shares that generator's
 * atlas, and any other overworld gets a fresh atlas built from its seed. Server stop clears the
 * binding again. Every query reads the volatile field once into a local and returns a fixed
 * fallback when nothing is bound; the static instance set in the constructor is what get()
 * returns.
 */
package com.brarora.atlas;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.ChunkZones;
import com.brarora.atlas.api.IAtlasTerrainProvider;
import com.brarora.atlas.api.SettlementSite;
import com.brarora.atlas.api.UndergroundSpace;
import com.brarora.atlas.world.AtlasChunkGenerator;
import com.brarora.atlas.world.AtlasPregenerator;
import com.brarora.atlas.world.AtlasWorldType;
import com.brarora.atlas.world.RangeSnow;
import com.brarora.atlas.world.RiverCurrents;
import com.brarora.atlas.worldgen.AtlasWorld;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Genesis: Atlas — Cinematic worldgen engine.
 * Terrain provider for other plugins, backed by the Atlas world bound to the running server.
 */
@Mod(GenesisAtlas.MOD_ID)
public final class GenesisAtlas implements IAtlasTerrainProvider {

    public static final String MOD_ID = "genesis_atlas";
    public static final Logger LOGGER = LoggerFactory.getLogger(GenesisAtlas.class);

    /**
     * Surface height reported while no atlas is bound, for example before a server starts or after
     * it stops.
     */
    private static final int FALLBACK_SURFACE = 64;

    /**
     * Assigned in the constructor, so get() returns null until the mod has been constructed.
     */
    private static GenesisAtlas instance;

    /**
     * The atlas for the overworld while a server is running. Volatile and swapped
     * wholesale rather than locked.
     */
    private volatile @Nullable AtlasWorld world;

    public GenesisAtlas(IEventBus modEventBus, ModContainer modContainer) {
        instance = this;
        LOGGER.info("Genesis: Atlas initializing — Cinematic worldgen engine active");

        modContainer.registerConfig(ModConfig.Type.COMMON, AtlasConfig.SPEC);
        modEventBus.addListener(this::onCommonSetup);
        AtlasWorldType.register(modEventBus);
        // The server start and stop listeners go on the game bus, because server lifecycle events
        // are posted there rather than on the mod bus.
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, this::onServerStarting);
        AtlasPregenerator.register(modEventBus);
        RiverCurrents.register(modEventBus);
        RangeSnow.register(modEventBus);
        // Clearing the field on stop makes queries made between sessions fall back, instead of
        // answering for the previous world's seed.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> this.world = null);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the logging to the main thread instead of running it on the parallel
        // setup thread.
        event.enqueueWork(() ->
                LOGGER.info("Genesis: Atlas common setup completed — Zero-GC noise buffers primed")
        );
    }

    /**
     * Binds the atlas for the world being loaded. An overworld generating through
     * {@link AtlasChunkGenerator} reuses that generator's atlas; any other generator
     * gets a fresh atlas for the seed.
     */
    private void onServerStarting(ServerStartingEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        // Sharing the generator's own atlas keeps query answers consistent with the terrain that
        // is actually generated. Only a non-Atlas generator causes a second atlas to be built from
        // the seed.
        AtlasWorld bound = overworld.getChunkSource().getGenerator() instanceof AtlasChunkGenerator generator
                ? generator.world()
                : new AtlasWorld(overworld.getSeed());
        // The field is published only after the atlas is fully constructed, so readers see either
        // null or a complete atlas.
        this.world = bound;
        LOGGER.info("Genesis: Atlas bound to world seed {}", bound.seed());
    }

    public static GenesisAtlas get() {
        return instance;
    }

    /** The current overworld atlas, or {@code null} when no server is running. */
    public @Nullable AtlasWorld world() {
        return world;
    }

    // ==================== IAtlasTerrainProvider ====================

    @Override
    public int getSurfaceHeight(int blockX, int blockZ) {
        // Copying the volatile field to a local means the null check and the call use the same
        // atlas, even if server stop clears the field in between. Every query below follows this
        // pattern.
        final AtlasWorld current = this.world;
        return current == null ? FALLBACK_SURFACE : current.getSurfaceHeight(blockX, blockZ);
    }

    @Override
    public AtlasZoneTag getZoneTag(int blockX, int blockZ) {
        final AtlasWorld current = this.world;
        // The fallback matches the interface rule that WILDERNESS means no Atlas-driven
        // classification.
        return current == null ? AtlasZoneTag.WILDERNESS : current.getZoneTag(blockX, blockZ);
    }

    @Override
    public boolean isAquatic(int blockX, int blockZ) {
        final AtlasWorld current = this.world;
        // The short-circuit makes every column non-aquatic while no atlas is bound.
        return current != null && current.isAquatic(blockX, blockZ);
    }

    @Override
    public float getRiverWaterLevel(int blockX, int blockZ) {
        final AtlasWorld current = this.world;
        // NaN stands for no water and no atlas; callers must test it with Float.isNaN, because NaN
        // compares unequal to every value, itself included.
        return current == null ? Float.NaN : current.getRiverWaterLevel(blockX, blockZ);
    }

    @Override
    public float getMeanTemperature(int blockX, int blockZ) {
        final AtlasWorld current = this.world;
        return current == null ? Float.NaN : current.getMeanTemperature(blockX, blockZ);
    }

    @Override
    public float getHumidity(int blockX, int blockZ) {
        final AtlasWorld current = this.world;
        return current == null ? Float.NaN : current.getHumidity(blockX, blockZ);
    }

    @Override
    public @Nullable SettlementSite getSiteAt(int blockX, int blockZ) {
        final AtlasWorld current = this.world;
        return current == null ? null : current.getSiteAt(blockX, blockZ);
    }

    @Override
    public ChunkZones getChunkZones(int chunkX, int chunkZ) {
        final AtlasWorld current = this.world;
        // The fallback chunk holds 256 zero bytes, one per column of the 16x16 chunk, and no
        // sites. Zero is WILDERNESS's id and also what byId falls back to.
        return current == null ? new ChunkZones(chunkX, chunkZ, new byte[256], List.of()) : current.getChunkZones(chunkX, chunkZ);
    }

    @Override
    public List<SettlementSite> getSitesWithin(int minX, int minZ, int maxX, int maxZ) {
        final AtlasWorld current = this.world;
        // The unbound answer is an immutable empty list, so callers must not add to it.
        return current == null ? List.of() : current.getSitesWithin(minX, minZ, maxX, maxZ);
    }

    @Override
    public Optional<SettlementSite> findNearestSite(int blockX, int blockZ, AtlasZoneTag tag, int maxDistance) {
        final AtlasWorld current = this.world;
        return current == null ? Optional.empty()
                : current.findNearestSite(blockX, blockZ, tag, maxDistance);
    }

    @Override
    public @Nullable UndergroundSpace getUndergroundSpaceAt(int blockX, int blockY, int blockZ) {
        final AtlasWorld current = this.world;
        // Null here is the same answer the interface gives for a block with no underground
        // structure.
        return current == null ? null : current.getUndergroundSpaceAt(blockX, blockY, blockZ);
    }

    @Override
    public List<UndergroundSpace> getUndergroundSpacesWithin(int minX, int minZ, int maxX, int maxZ) {
        final AtlasWorld current = this.world;
        return current == null ? List.of() : current.getUndergroundSpacesWithin(minX, minZ, maxX, maxZ);
    }

    @Override
    public Optional<UndergroundSpace> findNearestUndergroundSpace(int blockX, int blockZ, AtlasZoneTag tag,
                                                                  int maxDistance) {
        final AtlasWorld current = this.world;
        return current == null ? Optional.empty()
                : current.findNearestUndergroundSpace(blockX, blockZ, tag, maxDistance);
    }
}
