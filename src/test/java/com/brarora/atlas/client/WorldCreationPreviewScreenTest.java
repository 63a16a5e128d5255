package com.brarora.atlas.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.world.AtlasChunkGenerator;
import com.brarora.atlas.worldgen.terrain.TerrainPreset;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The preset editor's preview. In a window of 680 by 160 GUI pixels the map spans
 * x 184..672 and y 24..108; world (0, 0) sits at its centre (428, 66), the top-left corner of the
 * tile drawn first, and the info line has room for the whole hover text.
 */
class WorldCreationPreviewScreenTest {

    private static final int CENTER_X = 428;
    private static final int CENTER_Y = 66;

    private final Minecraft client = Minecraft.getInstance();

    /** Opens the create-world screen on the shipped preset, then its editor. */
    private CreateWorldScreen openPreview() {
        client.resizeDisplay(680, 160);
        CreateWorldScreen parent = new CreateWorldScreen(new WorldCreationContext(new WorldOptions(42L),
                new WorldDimensions(TestClient.presetGenerator()), BuiltInRegistries.ACCESS));
        client.setScreen(parent);
        client.setScreen(TestClient.atlasEditor().createEditScreen(parent, parent.getUiState().getSettings()));
        return parent;
    }

    @AfterEach
    void close() {
        client.setScreen(null);
    }

    private static String hover(GuiGraphicsExtractor frame) {
        return frame.lines().stream().filter(line -> line.startsWith("X ")).findFirst().orElse("");
    }

    private String hoverAt(int mouseX) {
        return hover(client.extractFrame(mouseX, CENTER_Y));
    }

    /** The next frame where the tile under the centre is drawn in full: its zone is known. */
    private static GuiGraphicsExtractor centreDrawn() {
        return TestClient.frameWhere(CENTER_X, CENTER_Y, frame -> hover(frame).contains("   Zone: "));
    }

    /** The part of the centre tile inside the map. */
    private static int[] centreTile(GuiGraphicsExtractor frame) {
        int[] pixels = new int[64 * 42];
        for (int y = 0; y < 42; y++) {
            for (int x = 0; x < 64; x++) pixels[y * 64 + x] = frame.pixel(CENTER_X + x, CENTER_Y + y);
        }
        return pixels;
    }

    @Test
    void mapIsDrawnOffThreadTileByTileAndTheControlsMoveTheView() {
        CreateWorldScreen parent = openPreview();
        ChunkGenerator before = parent.getUiState().getSettings().selectedDimensions().overworld();
        GuiGraphicsExtractor terrain = centreDrawn();
        assertTrue(hover(terrain).startsWith("X 0, Z 0   Height "), hover(terrain));
        int[] terrainTile = centreTile(terrain);
        Set<Integer> colours = new HashSet<>();
        for (int pixel : terrainTile) colours.add(pixel);
        assertTrue(colours.size() > 10, "colours in the tile: " + colours.size());

        // Biome tiles without zone outlines are other tiles: none is drawn yet, so the map shows
        // its background there. Switching back shows the terrain tile kept from before.
        TestClient.click("Zones: On");
        TestClient.click("Map: Terrain");
        GuiGraphicsExtractor biomes = client.extractFrame(CENTER_X, CENTER_Y);
        assertEquals("X 0, Z 0", hover(biomes));
        for (int pixel : centreTile(biomes)) assertEquals(0xFF0B1A2A, pixel);
        TestClient.click("Map: Biomes");
        TestClient.click("Zones: Off");
        GuiGraphicsExtractor back = client.extractFrame(CENTER_X, CENTER_Y);
        assertEquals(hover(terrain), hover(back));
        assertArrayEquals(terrainTile, centreTile(back));

        // Dragging 10 pixels right moves the map with the cursor: 160 blocks at 16 per pixel.
        client.screen.mouseClicked(new MouseButtonEvent(CENTER_X, CENTER_Y, 0), false);
        client.screen.mouseDragged(new MouseButtonEvent(CENTER_X + 10, CENTER_Y, 0), 10, 0);
        client.screen.mouseReleased(new MouseButtonEvent(CENTER_X + 10, CENTER_Y, 0));
        assertTrue(hoverAt(CENTER_X).startsWith("X -160, Z 0"));
        // The plus button zooms in around the centre.
        TestClient.click("+");
        assertTrue(hoverAt(CENTER_X).startsWith("X -160, Z 0"));
        assertTrue(hoverAt(CENTER_X + 10).startsWith("X -80, Z 0"));
        // Scrolling down zooms out, keeping the block under the cursor in place.
        assertTrue(client.screen.mouseScrolled(CENTER_X + 10, CENTER_Y, 0, -1));
        assertTrue(hoverAt(CENTER_X + 10).startsWith("X -80, Z 0"));
        assertTrue(hoverAt(CENTER_X).startsWith("X -240, Z 0"));
        TestClient.click("Recenter");
        assertTrue(hoverAt(CENTER_X).startsWith("X 0, Z 0"));

        TestClient.click("Cancel");
        assertSame(parent, client.screen);
        assertSame(before, parent.getUiState().getSettings().selectedDimensions().overworld());
    }

    @Test
    void editedShapeRebuildsTheMapAfterADelayAndGoesIntoTheWorld() throws InterruptedException {
        CreateWorldScreen parent = openPreview();
        ChunkGenerator before = parent.getUiState().getSettings().selectedDimensions().overworld();
        TestClient.frameWhere(CENTER_X, CENTER_Y, frame -> !frame.lines().contains("Preparing the map…"));

        TestClient.widget(client.screen, "Continent Size: 12000");
        TestClient.click("Preset: Default");
        List<String> continents = List.of("Land Bias: +0.20", "Mountain Height: 160", "Continent Size: 18000");
        continents.forEach(label -> TestClient.widget(client.screen, label));
        // The left end of a slider is its minimum; the shape is then custom, and the preset
        // button goes back to the preset last chosen.
        TestClient.click("Mountain Height: 160", 0.0);
        TestClient.click("Preset: Custom");
        continents.forEach(label -> TestClient.widget(client.screen, label));
        TestClient.click("Mountain Height: 160", 0.0);
        TestClient.widget(client.screen, "Mountain Height: 40");
        TestClient.widget(client.screen, "Preset: Custom");

        // The map is rebuilt only once the sliders have rested for the delay.
        assertFalse(client.extractFrame(CENTER_X, CENTER_Y).lines().contains("Preparing the map…"));
        Thread.sleep(350);
        assertTrue(client.extractFrame(CENTER_X, CENTER_Y).lines().contains("Preparing the map…"));

        TestClient.click("Done");
        assertSame(parent, client.screen);
        AtlasChunkGenerator chosen = assertInstanceOf(AtlasChunkGenerator.class,
                parent.getUiState().getSettings().selectedDimensions().overworld());
        assertEquals(TerrainPreset.CONTINENTS.profile().withMountainHeight(40.0), chosen.profile());
        assertSame(before.getBiomeSource(), chosen.getBiomeSource());
    }
}
