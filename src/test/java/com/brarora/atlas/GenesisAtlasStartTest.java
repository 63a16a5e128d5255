/*
 * Boots the mod once through TestLoader and checks what construction left behind. Each world
 * codec, the placement modifier, the ticket type and both data attachments must sit in the
 * built-in registries under the mod's namespace. The common config must be registered with its
 * spec and file name, and hold the radius that the test game folder's file sets.
 */
package com.brarora.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brarora.atlas.world.AtlasBiomeSource;
import com.brarora.atlas.world.AtlasChunkGenerator;
import com.brarora.atlas.world.AtlasPregenerator;
import com.brarora.atlas.world.GentleGroundFilter;
import com.brarora.atlas.world.RangeSnow;
import com.brarora.atlas.world.RiverCurrents;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** Construction by the loader, registration, and the config read from the game folder. */
class GenesisAtlasStartTest {

    /**
     * Builds an identifier in the mod's namespace, so id("atlas") names the same path in both the
     * chunk generator and the biome source registries.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(GenesisAtlas.MOD_ID, path);
    }

    @Test
    void constructionRegistersTheWorldTypesAttachmentsAndConfig() {
        ModContainer mod = TestLoader.boot();

        assertNotNull(GenesisAtlas.get());
        assertSame(AtlasChunkGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.getValue(id("atlas")));
        assertSame(AtlasBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.getValue(id("atlas")));
        // The registry holds a placement modifier type that wraps a codec, so the codec it returns
        // is what gets compared.
        assertSame(GentleGroundFilter.CODEC, BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.getValue(id("gentle_ground")).codec());
        // These fields are suppliers, so get() must return the very instance found in the
        // registry.
        assertSame(AtlasPregenerator.TICKET.get(), BuiltInRegistries.TICKET_TYPE.getValue(id("pregeneration")));
        assertSame(RangeSnow.TYPE.get(), BuiltInRegistries.ATTACHMENT_TYPES.getValue(id("range_snow")));
        assertSame(RiverCurrents.TYPE.get(), BuiltInRegistries.ATTACHMENT_TYPES.getValue(id("river_currents")));
        // Both attachments are saved; the currents are also synced to clients.
        assertNotNull(RangeSnow.TYPE.get().codec());
        assertNotNull(RiverCurrents.TYPE.get().syncHandler());

        // getFirst relies on the common config being the first config the container holds.
        ModConfig config = mod.getConfigs().getFirst();
        assertSame(AtlasConfig.SPEC, config.getSpec());
        assertEquals("genesis_atlas-common.toml", config.getFileName());
        // The expected value comes from the TOML that TestLoader writes, not from the default, so
        // this shows the file under the game folder's config directory was read.
        assertEquals(TestLoader.RADIUS, AtlasConfig.PREGENERATION_RADIUS.get());
    }
}
