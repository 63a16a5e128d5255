/*
 * Checks the terrain profile codec. Absent keys must take the defaults, and a profile must encode
 * to one flat snake_case object that decodes back equal. The map form must write its keys into an
 * enclosing object beside the keys already there. Out-of-range or mistyped values must decode to
 * errors whose messages name the broken rule or field.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.worldgen.terrain.TerrainProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

class TerrainProfileCodecTest {

    private static DataResult<TerrainProfile> decode(String json) {
        return TerrainProfileCodec.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    /**
     * orElseThrow makes a decode that unexpectedly succeeds fail the test here.
     */
    private static String error(String json) {
        return decode(json).error().orElseThrow().message();
    }

    @Test
    void missingFieldsFallBackToDefaults() {
        assertEquals(TerrainProfile.defaults().withLandBias(0.3).withMountainHeight(200.0),
                decode("{\"land_bias\": 0.3, \"mountain_height\": 200}").getOrThrow());
    }

    @Test
    void encodesOneFlatObjectThatDecodesBack() {
        TerrainProfile profile = TerrainProfile.defaults().withLandBias(-0.5).withContinentScale(5000.0);
        JsonElement json = TerrainProfileCodec.CODEC.encodeStart(JsonOps.INSTANCE, profile).getOrThrow();
        // Fields left at their defaults are written out too: min_surface -40 and canyon_width 0.12
        // were not among the two changed values.
        assertEquals(-40, json.getAsJsonObject().get("min_surface").getAsInt());
        assertEquals(0.12, json.getAsJsonObject().get("canyon_width").getAsDouble());
        assertEquals(profile, TerrainProfileCodec.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
        // The map codec's fields sit beside the other keys of an enclosing object.
        JsonObject enclosing = JsonParser.parseString("{\"type\": \"genesis_atlas:atlas\"}").getAsJsonObject();
        // The returned result is ignored; only its effect of adding keys into enclosing is
        // checked.
        TerrainProfileCodec.MAP_CODEC.encode(profile, JsonOps.INSTANCE, enclosing).getOrThrow();
        assertEquals("genesis_atlas:atlas", enclosing.get("type").getAsString());
        assertEquals(profile, TerrainProfileCodec.MAP_CODEC.decode(JsonOps.INSTANCE, enclosing).getOrThrow());
    }

    @Test
    void surfaceMustStayWithinTheWorldBounds() {
        // Both ends of the range are accepted.
        assertEquals(-56, decode("{\"min_surface\": -56, \"max_surface\": 315}").getOrThrow().minSurface());
        assertTrue(error("{\"min_surface\": -57}").contains("-56..315"));
        assertTrue(error("{\"max_surface\": 316}").contains("-56..315"));
    }

    @Test
    void invalidValuesAreDecodeErrors() {
        assertTrue(error("{\"land_bias\": 2}").contains("landBias"));
        // max_surface can be at most 315, so a sea level of 315 can never lie below it and fails
        // whatever the other fields hold.
        assertTrue(error("{\"sea_level\": 315}").contains("minSurface < seaLevel < maxSurface"));
        // A string where a number belongs is reported by its key name, hill_scale, whereas the
        // range error above names the record field landBias.
        assertTrue(error("{\"hill_scale\": \"wide\"}").contains("hill_scale"));
    }
}
