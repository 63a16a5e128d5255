package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarora.atlas.client.TestClient;
import com.brarora.core.client.loading.GenesisLoading;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The companion library's loading screen reads the mod's stages while a pregeneration
 * runs. A real pregeneration spends most of its time warming the world up, so the progress is
 * driven here the way the pregenerator and the generator drive it: begin, each chunk marking its
 * four stages, end.
 */
class AtlasLoadingStagesTest {

    private static final String SUBTITLE = "Genesis: Atlas is preparing the land around your spawn";

    private static void generateChunk(AtlasLoadProgress.Stage... stages) {
        for (AtlasLoadProgress.Stage stage : stages) AtlasLoadProgress.mark(stage);
    }

    @Test
    void loadingScreenShowsTheWorkingStageAndCountsUntilTheFinish() {
        TestClient.boot();
        assertEquals(List.of(), GenesisLoading.lines());
        AtlasLoadProgress.begin(2);
        try {
            assertEquals(List.of("Shaping the terrain…", SUBTITLE,
                    "> Terrain 0/2", "  Rivers 0/2", "  Caves 0/2", "  Surface 0/2"), GenesisLoading.lines());
            generateChunk(AtlasLoadProgress.Stage.values());
            generateChunk(AtlasLoadProgress.Stage.TERRAIN);
            assertEquals(List.of("Carving the rivers…", SUBTITLE,
                    "  Terrain 2/2", "> Rivers 1/2", "  Caves 1/2", "  Surface 1/2"), GenesisLoading.lines());
            generateChunk(AtlasLoadProgress.Stage.RIVERS, AtlasLoadProgress.Stage.CAVES, AtlasLoadProgress.Stage.COVER);
            assertEquals(List.of("Finishing the world…", SUBTITLE,
                    "  Terrain 2/2", "  Rivers 2/2", "  Caves 2/2", "  Surface 2/2"), GenesisLoading.lines());
        } finally {
            AtlasLoadProgress.end();
        }
        assertEquals(List.of(), GenesisLoading.lines());
    }
}
