/*
 * Decodes the overworld generator of the shipped world preset through ChunkGenerator.CODEC, with
 * registry ops over the built-in registries, after adding a profile object to the JSON. The test
 * checks the decoded generator type, the profile values, the biome source's registry entries, and
 * that the preset appears in the normal world-preset tag.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.TestLoader;
import com.brarora.atlas.worldgen.biome.BiomeRole;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped world preset's generator decodes through the registered codecs. */
class AtlasPresetDecodeTest {

    /**
     * Registry-aware JSON ops backed by the built-in registries, so registry references in the
     * generator can resolve.
     */
    private static final RegistryOps<JsonElement> OPS = RegistryOps.create(JsonOps.INSTANCE, BuiltInRegistries.ACCESS);

    @BeforeAll
    static void boot() {
        // The loader is booted before any codec is used.
        TestLoader.boot();
    }

    private static JsonObject resource(String path) throws IOException {
        // Reads a classpath resource as UTF-8 JSON; try-with-resources closes the reader.
        try (Reader reader = new InputStreamReader(AtlasPresetDecodeTest.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The overworld generator of the shipped preset, with the given profile object added. */
    private static DataResult<ChunkGenerator> decodeWithProfile(String profile) throws IOException {
        // Walks dimensions → minecraft:overworld → generator in the preset file.
        JsonObject generator = resource("/data/genesis_atlas/worldgen/world_preset/atlas.json")
                .getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        // Gson's add replaces any existing member of that name, so the given profile wins over a
        // shipped one.
        generator.add("profile", JsonParser.parseString(profile));
        // Returns the DataResult undecided; callers choose getOrThrow.
        return ChunkGenerator.CODEC.parse(OPS, generator);
    }

    @Test
    void presetDecodesIntoTheAtlasGeneratorWithItsProfile() throws IOException {
        AtlasChunkGenerator atlas = assertInstanceOf(AtlasChunkGenerator.class,
                decodeWithProfile("{\"sea_level\": 70, \"land_bias\": 0.25}").getOrThrow());
        // Both values come from the profile given in the test, not from the file.
        assertEquals(70, atlas.profile().seaLevel());
        assertEquals(0.25, atlas.profile().landBias());
        // The source holds the biome registry's own entries.
        AtlasBiomeSource source = assertInstanceOf(AtlasBiomeSource.class, atlas.getBiomeSource());
        // assertSame: the source must hold the registry's own plains entry, not an equal copy.
        assertSame(BuiltInRegistries.BIOME.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"))),
                source.biome(BiomeRole.PLAINS));
        // The preset is listed in the normal world-type list.
        assertTrue(resource("/data/minecraft/tags/worldgen/world_preset/normal.json").getAsJsonArray("values")
                .contains(new JsonPrimitive("genesis_atlas:atlas")));
    }
}
