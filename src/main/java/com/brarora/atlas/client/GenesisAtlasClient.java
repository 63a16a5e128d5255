/*
 * Client-side setup: registers the config page and screen, the loading stages and the preview
 * editor for the Atlas world preset. It then feeds each loaded client chunk's top heights to
 * CloudTerrain and drops cloud and river data when chunks unload. Both are cleared completely on
 * level unload and on logout. When river currents arrive, it marks the covered render sections
 * dirty so they are redrawn.
 */
package com.brarora.atlas.client;

import com.brarora.atlas.AtlasConfig;
import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.world.RiverCurrents;
import com.brarora.core.client.config.GenesisConfigCategory;
import com.brarora.core.client.config.GenesisConfigRegistry;
import com.brarora.core.client.config.GenesisConfigScreen;
import com.brarora.core.client.config.GenesisConfigUnit;
import com.brarora.core.client.loading.GenesisLoading;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client bootstrap for Genesis: Atlas.
 *
 * <p>Registers the config page, the loading stages and the preset editor for the
 * Atlas world preset, and keeps the cloud terrain and river currents in step with
 * the chunks the client loads and unloads.
 */
@Mod(value = GenesisAtlas.MOD_ID, dist = Dist.CLIENT)
public final class GenesisAtlasClient {

    /**
     * Key of the genesis_atlas:atlas world preset, whose editor becomes the world creation preview
     * screen.
     */
    private static final ResourceKey<WorldPreset> PRESET = ResourceKey.create(
            Registries.WORLD_PRESET,
            Identifier.fromNamespaceAndPath(GenesisAtlas.MOD_ID, "atlas"));

    public GenesisAtlasClient(IEventBus modEventBus, ModContainer modContainer) {
        // Every path in the COMMON spec is listed under the performance category, and the
        // pregeneration radius is shown in chunks.
        GenesisConfigRegistry.mod(GenesisAtlas.MOD_ID)
                .accent(-8400502)
                .spec(ModConfig.Type.COMMON, AtlasConfig.SPEC, path -> GenesisConfigCategory.PERFORMANCE)
                .unit("world_loading.pregeneration_radius", GenesisConfigUnit.CHUNKS)
                .register();

        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (IConfigScreenFactory) (container, parent) ->
                        new GenesisConfigScreen(parent, GenesisAtlas.MOD_ID));

        // Hands Core the stages adapter so that its loading screen can report worldgen progress.
        GenesisLoading.stages(new AtlasLoadingStages());

        modEventBus.addListener(RegisterPresetEditorsEvent.class, event ->
                event.register(PRESET, WorldCreationPreviewScreen::new));

        // Hand each loaded client chunk's motion-blocking heights to the cloud terrain.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            // Skips server-side loads and any chunk that is not a full LevelChunk.
            if (!event.getLevel().isClientSide() || !(event.getChunk() instanceof LevelChunk chunk)) {
                return;
            }
            int slot = 0;
            // With z in the outer loop and x in the inner one, slot equals z * 16 + x; for example
            // x = 3, z = 2 gives slot 35.
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // MOTION_BLOCKING gives the top height of each column counting solid and fluid
                    // blocks, using in-chunk coordinates.
                    TOPS[slot++] = chunk.getHeight(
                            Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
                }
            }
            final int chunkX = chunk.getPos().x();
            final int chunkZ = chunk.getPos().z();
            // The same TOPS array is refilled on every load, so the values passed here hold only
            // until the next chunk loads.
            CloudTerrain.get().chunkLoaded(chunkX, chunkZ, TOPS);
        });
        // Drop per-chunk cloud and river data when a client chunk unloads.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, event -> {
            if (event.getLevel().isClientSide()) {
                CloudTerrain.get().chunkUnloaded(event.getChunk().getPos().x(), event.getChunk().getPos().z());
                // River currents for the chunk are forgotten together with its cloud data.
                RiverCurrents.forget(event.getChunk().getPos().x(), event.getChunk().getPos().z());
            }
        });
        // Clear everything when the client level unloads.
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> {
            if (event.getLevel().isClientSide()) {
                // On level unload, all cloud and river state is wiped at once rather than chunk by
                // chunk.
                CloudTerrain.get().clear();
                RiverCurrents.forgetAll();
            }
        });
        // ...and when the player logs out.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            // Logout clears the same state without a side check, since this event fires only on
            // the client.
            CloudTerrain.get().clear();
            RiverCurrents.forgetAll();
        });
        // Re-mesh the sections spanned by newly arrived river currents.
        RiverCurrents.onArrival((chunkX, chunkZ, currents) -> {
            // A highestY of Integer.MIN_VALUE means the currents span no height, so there is
            // nothing to redraw.
            if (currents.highestY() == Integer.MIN_VALUE) {
                return;
            }
            // Only redraw once the column has light.
            final Minecraft client = Minecraft.getInstance();
            // execute queues the redraw onto the client main thread, where the level and its
            // render state are touched.
            client.execute(() -> {
                final ClientLevel world = client.level;
                // Sections are marked dirty only once the column has light; otherwise the arrival
                // triggers no redraw.
                if (world != null && world.getLightEngine().lightOnInColumn(
                        SectionPos.getZeroNode(chunkX, chunkZ))) {
                    // Block Y is converted to a section index and clamped to the world; for
                    // example, Y -70 gives section -5, which is raised to -4 in a world whose
                    // minimum Y is -64.
                    final int lo = Math.max(
                            SectionPos.blockToSectionCoord(currents.lowestY()), world.getMinSectionY());
                    final int hi = Math.min(
                            SectionPos.blockToSectionCoord(currents.highestY()), world.getMaxSectionY());
                    // Marks sections lo to hi of this one chunk column dirty so they are rebuilt
                    // with the current data.
                    world.setSectionRangeDirty(chunkX, lo, chunkZ, chunkX, hi, chunkZ);
                }
            });
        });
    }

    /**
     * Heightmap buffer reused for every loaded chunk, indexed {@code z * 16 + x}.
     */
    private static final int[] TOPS = new int[16 * 16];
}
