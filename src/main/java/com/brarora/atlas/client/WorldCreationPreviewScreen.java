/*
 * Shows a pannable, zoomable map of the world that the seed and terrain profile from the
 * world-creation screen would produce, and lets the user edit that profile with a preset button
 * and three sliders before writing it back on Done. Map pixels come from a MapTiles stack built
 * off the render thread in startMap. Each frame, extractRenderState asks updateView for the
 * visible tile keys, uploads newly advanced tile pixels into DynamicTextures under a per-frame
 * cap, and draws them. Missing pieces fall back first to the previous stack's textures, then to a
 * coarser zoom. Slider edits only record the profile and a timestamp, and the render pass rebuilds
 * once the profile has stayed unchanged for REBUILD_DELAY. The stack and every texture are
 * released in removed().
 */
package com.brarora.atlas.client;

import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.map.AtlasMapRenderer;
import com.brarora.atlas.map.MapTiles;
import com.brarora.atlas.world.AtlasChunkGenerator;
import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.biome.BiomeRole;
import com.brarora.atlas.worldgen.river.WatershedSettings;
import com.brarora.atlas.worldgen.terrain.TerrainPreset;
import com.brarora.atlas.worldgen.terrain.TerrainProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.jspecify.annotations.Nullable;

/**
 * Full zoomable map, opened from the world-creation screen. Rebuilds when a slider changes.
 */
public final class WorldCreationPreviewScreen extends Screen {
    /**
     * Prefix for every translation key on this screen; each label appends its own suffix.
     */
    private static final String KEY = "atlas.genesis_atlas.preview.";
    /**
     * Each entry is a whole multiple of every finer one, so drawCoarser can divide them to get an
     * exact integer ratio.
     */
    private static final int[] ZOOMS = {4, 8, 16, 32};   // blocks per pixel, zooming out
    /**
     * This is an index into ZOOMS, not a block count. The recenter button restores it too.
     */
    private static final int START_ZOOM = 2;             // 16 blocks per pixel
    private static final int DRAINAGE_TILES = 128;       // the preview gets its own cache budget
    /**
     * Passed to the MapTiles constructor as its cache budget.
     */
    private static final int MAP_TILES = 1024;
    /**
     * Soft cap on the live textures in the textures map, enforced by forgetOldTextures; stale
     * textures are not counted.
     */
    private static final int TEXTURES = 640;
    /**
     * The budget counts tiles, not pixels; tiles left over upload on later frames.
     */
    private static final int UPLOADS_PER_FRAME = 48;     // texture uploads allowed per frame
    /**
     * In milliseconds, measured against System.currentTimeMillis since the last edit.
     */
    private static final long REBUILD_DELAY = 300L;      // let the slider settle
    /**
     * Each slider pair maps the slider's 0..1 position linearly onto this range.
     */
    private static final double MIN_LAND_BIAS = -0.40;
    private static final double MAX_LAND_BIAS = 0.40;
    private static final double MIN_MOUNTAIN_HEIGHT = 40.0;
    private static final double MAX_MOUNTAIN_HEIGHT = 220.0;
    private static final double MIN_CONTINENT_SCALE = 1500.0;
    private static final double MAX_CONTINENT_SCALE = 18000.0;

    private static final int MARGIN = 8;
    private static final int HEADER = 24;
    /**
     * The button row sits 26 pixels above the bottom, inside this footer.
     */
    private static final int FOOTER = 52;            // info line + gap + button row
    private static final int FRAME = 0xFF2A3440;
    private static final int PANEL = 0xD0101418;
    private static final int SEA_FLOOR = 0xFF0B1A2A;  // map background
    private static final int TEXT = 0xFFE6EDF3;
    private static final int MUTED = 0xFF8B98A5;
    private static final int ACCENT = 0xFF6FB3E0;

    private final CreateWorldScreen parent;
    private final long seed;
    private final BiomeSource biomeSource;
    /**
     * Completes with null when the build fails, so getNow(null) returning null means either still
     * building or failed; the failed flag tells the two apart.
     */
    private CompletableFuture<MapTiles> tiles;
    /**
     * Incremented on the render thread in startMap and read on the worker thread in the failure
     * handler.
     */
    private volatile int build;      // counts started maps, so a replaced build's failure is ignored
    private volatile boolean failed; // set when the current build failed

    /**
     * Keys carry zoom, mode and zone flag, so textures for other modes or zooms stay here until
     * forgetOldTextures evicts them.
     */
    private final Map<MapTiles.Key, TileTexture> textures = new HashMap<>();

    // The previous map's pixels, shown under missing pieces until the new ones arrive,
    // so rebuilding never blanks the screen.
    private final Map<MapTiles.Key, TileTexture> stale = new HashMap<>();

    /**
     * profile is what the user is editing. mapProfile is what the current tile stack was built
     * from, and the render pass compares the two to decide on a rebuild.
     */
    private TerrainProfile profile;
    private TerrainProfile mapProfile;
    /**
     * Last preset chosen. When the profile matches no preset, the preset button returns to this
     * one instead of advancing.
     */
    private TerrainPreset basePreset;

    private @Nullable Button presetButton;

    private final List<ProfileSlider> sliders = new ArrayList<>();

    private int panelWidth;
    /**
     * Time in milliseconds of the last edit; each slider movement pushes the rebuild back.
     */
    private long profileChangedAt;
    /**
     * Scratch buffer shared by every upload call, filled row by row by copyPixels.
     */
    private final int[] upload = new int[MapTiles.SIZE * MapTiles.SIZE];

    // The map shows world (centerX, centerZ) at its middle.
    private double centerX;
    private double centerZ;
    /**
     * Index into ZOOMS.
     */
    private int zoom = START_ZOOM;
    private AtlasMapRenderer.Mode mode = AtlasMapRenderer.Mode.TERRAIN;
    private boolean zones = true;
    private boolean dragging;
    /**
     * Counts render passes; stored in TileTexture.drawnInFrame to order eviction.
     */
    private long frame;

    // The pieces on screen, rebuilt only when the view changes.
    private MapTiles.Key[] view = new MapTiles.Key[0];
    private int viewFirstX;
    private int viewFirstZ;
    private int viewColumns;
    private int viewRows;
    private int viewBlocksPerPixel;
    /**
     * Setting this to null makes the next updateView recompute the grid, because no real mode
     * equals null.
     */
    private AtlasMapRenderer.@Nullable Mode viewMode;
    private boolean viewZones;

    // Layout in screen pixels, fixed at init and again on every resize.
    private int mapLeft;
    private int mapTop;
    /**
     * Right and bottom edges are exclusive, as in overMap.
     */
    private int mapRight;
    private int mapBottom;

    public WorldCreationPreviewScreen(CreateWorldScreen parent, WorldCreationContext settings) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        seed = settings.options().seed();
        biomeSource = settings.selectedDimensions().overworld().getBiomeSource();
        // If the overworld generator is not an AtlasChunkGenerator, the editor starts from the
        // default profile.
        profile = settings.selectedDimensions().overworld() instanceof AtlasChunkGenerator generator
                ? generator.profile() : TerrainProfile.defaults();
        // A null result from TerrainPreset.of is treated here, and in presetLabel, as a custom
        // profile.
        TerrainPreset preset = TerrainPreset.of(profile);
        basePreset = preset == null ? TerrainPreset.DEFAULT : preset;
        mapProfile = profile;
        // The first build starts at construction, before init has laid out the screen.
        tiles = startMap(profile);
    }

    // Each rebuild gets its own tile stack, prepared off the render thread.
    private CompletableFuture<MapTiles> startMap(TerrainProfile target) {
        // The token pins this build's number so its failure handler can check whether it is still
        // the current build.
        final int token = ++build;
        failed = false;
        // The lambda captures only locals and the target profile, never the screen's mutable
        // fields.
        final long previewSeed = seed;
        // supplyAsync with no executor runs on the common fork-join pool, keeping the stack's
        // construction off the render thread.
        return CompletableFuture.supplyAsync(() -> new MapTiles(
                        new AtlasWorld(previewSeed, target,
                                WatershedSettings.defaults().withMaxCachedTiles(DRAINAGE_TILES)),
                        MapTiles.defaultThreads(), MAP_TILES))
                .exceptionally(throwable -> {
                    // Logged; the screen shows the failure instead of a map.
                    GenesisAtlas.LOGGER.error("Genesis: Atlas could not prepare the world preview", throwable);
                    // A replaced build's failure is dropped: if build 3 fails after rebuild 4 has
                    // started, token 3 is not 4, so failed stays false.
                    if (token == build) failed = true;
                    // A null result makes getNow return null, just as while building.
                    return null;
                });
    }

    /**
     * Order matters: the old stack is closed, the older stale generation is released, then the
     * current textures become stale so they keep covering the map until the new stack's pixels
     * arrive.
     */
    private void rebuildMap() {
        // Closing is deferred to the future's completion, so a stack still being constructed is
        // closed once it exists.
        closeMap(tiles);
        // Only one generation is kept as stale; anything left from an earlier rebuild is released
        // before the current textures move in.
        closeAll(stale);
        stale.putAll(textures);
        textures.clear();
        mapProfile = profile;
        viewMode = null; // a new stack starts empty; force the wanted pieces to be sent again
        tiles = startMap(profile);
    }

    /**
     * Runs when the future completes; the null result of a failed build is skipped.
     */
    private static void closeMap(CompletableFuture<MapTiles> map) {
        map.thenAccept(finished -> {
            if (finished != null) finished.close();
        });
    }

    /**
     * Frees each texture's GPU resources before emptying the map, so a later lookup cannot reach a
     * closed texture.
     */
    private static void closeAll(Map<MapTiles.Key, TileTexture> textures) {
        for (TileTexture texture : textures.values()) texture.texture.close();
        textures.clear();
    }

    /**
     * Does not rebuild; the render pass waits until REBUILD_DELAY has passed since this timestamp.
     */
    private void profileEdited(TerrainProfile edited) {
        profile = edited;
        profileChangedAt = System.currentTimeMillis();
        if (presetButton != null) presetButton.setMessage(presetLabel());
    }

    /**
     * The preset name is itself translated and passed as the argument of the outer label.
     */
    private Component presetLabel() {
        TerrainPreset preset = TerrainPreset.of(profile);
        Component name = Component.translatable(KEY + "preset." + (preset == null ? "custom" : preset.serializedName()));
        return Component.translatable(KEY + "preset", name);
    }

    /**
     * The replacement generator reuses the original biome source with the chosen profile. Cancel
     * goes straight to onClose and leaves the parent's dimensions untouched.
     */
    private void applyAndClose() {
        TerrainProfile chosen = profile;
        BiomeSource source = biomeSource;
        parent.getUiState().updateDimensions((registries, dimensions) ->
                dimensions.replaceOverworldGenerator(registries, new AtlasChunkGenerator(source, chosen)));
        onClose();
    }

    @Override
    protected void init() {
        // A quarter of the width, clamped: width 480 gives 120, width 854 gives 213, clamped to
        // 170.
        panelWidth = Mth.clamp(width / 4, 110, 170);
        // The map starts 6 pixels to the right of the settings column.
        mapLeft = MARGIN + panelWidth + 6;
        mapTop = HEADER;
        mapRight = width - MARGIN;
        mapBottom = height - FOOTER;
        viewMode = null; // the piece grid moved with the layout
        initPanel();

        int y = height - 26;
        // Buttons shrink together by one factor when the row doesn't fit the screen.
        int doneWidth = 60;
        int gap = 4;
        int[] widths = {100, 100, 20, 20, 70}; // mode, zones, zoom out, zoom in, recenter
        int sum = gap * widths.length;
        for (int each : widths) sum += each;
        // Space left after the side margins and the two right-hand buttons with their gaps,
        // divided by the row's needs. Widths sum 310 plus 20 gap pixels is 330; on width 400, (400
        // - 16 - 128) / 330 ≈ 0.776, so the mode button becomes 77 wide. Wide screens keep factor
        // 1.
        double fit = Math.min(1.0, (width - 2 * MARGIN - 2 * (doneWidth + gap)) / (double) sum);

        int x = MARGIN;
        addRenderableWidget(Button.builder(modeLabel(), button -> {
            // The mode is part of each tile key, so updateView picks up the change on the next
            // frame.
            mode = mode == AtlasMapRenderer.Mode.TERRAIN ? AtlasMapRenderer.Mode.BIOMES : AtlasMapRenderer.Mode.TERRAIN;
            button.setMessage(modeLabel());
        }).bounds(x, y, scaled(widths[0], fit), 20).build());
        x += scaled(widths[0], fit) + gap;
        addRenderableWidget(Button.builder(zonesLabel(), button -> {
            zones = !zones;
            button.setMessage(zonesLabel());
        }).bounds(x, y, scaled(widths[1], fit), 20).build());
        x += scaled(widths[1], fit) + gap;
        // A positive step moves to a coarser zoom. The button zooms around the map's middle rather
        // than the cursor.
        addRenderableWidget(Button.builder(Component.literal("−"), button -> zoomAt(1, mapCenterX(), mapCenterY()))
                .bounds(x, y, scaled(widths[2], fit), 20).build());
        x += scaled(widths[2], fit) + gap;
        addRenderableWidget(Button.builder(Component.literal("+"), button -> zoomAt(-1, mapCenterX(), mapCenterY()))
                .bounds(x, y, scaled(widths[3], fit), 20).build());
        x += scaled(widths[3], fit) + gap;
        addRenderableWidget(Button.builder(Component.translatable(KEY + "recenter"), button -> {
            // The changed view is noticed by updateView on the next frame; no rebuild is needed.
            centerX = 0;
            centerZ = 0;
            zoom = START_ZOOM;
        }).bounds(x, y, scaled(widths[4], fit), 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width - MARGIN - 2 * doneWidth - gap, y, doneWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> applyAndClose())
                .bounds(width - MARGIN - doneWidth, y, doneWidth, 20).build());
    }

    // The preset button and the three profile sliders in the left column.
    private void initPanel() {
        int x = MARGIN;
        // Leaves room above for the settings caption drawn at mapTop + 2.
        int y = mapTop + 14;

        presetButton = addRenderableWidget(Button.builder(presetLabel(), button -> {
            TerrainPreset[] presets = TerrainPreset.values();
            TerrainPreset current = TerrainPreset.of(profile);
            // From a matching preset the button advances to the next one, wrapping at the end;
            // from a custom profile it first returns to basePreset.
            basePreset = current == null ? basePreset : presets[(current.ordinal() + 1) % presets.length];
            profileEdited(basePreset.profile());
            // show sets the slider position directly without applyValue, so syncing the sliders
            // records no extra edit.
            for (ProfileSlider slider : sliders) slider.show(profile);
        }).bounds(x, y, panelWidth, 20).build());
        y += 26;

        // init runs again on every resize, so the list is cleared before the new sliders are
        // added.
        sliders.clear();
        sliders.add(addRenderableWidget(new ProfileSlider(x, y, panelWidth, "land",
                MIN_LAND_BIAS, MAX_LAND_BIAS, TerrainProfile::landBias, TerrainProfile::withLandBias)));
        y += 24;
        sliders.add(addRenderableWidget(new ProfileSlider(x, y, panelWidth, "mountains",
                MIN_MOUNTAIN_HEIGHT, MAX_MOUNTAIN_HEIGHT, TerrainProfile::mountainHeight, TerrainProfile::withMountainHeight)));
        y += 24;
        sliders.add(addRenderableWidget(new ProfileSlider(x, y, panelWidth, "continents",
                MIN_CONTINENT_SCALE, MAX_CONTINENT_SCALE, TerrainProfile::continentScale, TerrainProfile::withContinentScale)));
    }

    private static int scaled(int width, double fit) {
        // Never narrower than 16 pixels: 20 × 0.776 floors to 15 and becomes 16.
        return Math.max(16, (int) Math.floor(width * fit));
    }

    private Component modeLabel() {
        return Component.translatable(KEY + (mode == AtlasMapRenderer.Mode.TERRAIN ? "mode.terrain" : "mode.biomes"));
    }

    private Component zonesLabel() {
        return Component.translatable(KEY + (zones ? "zones.on" : "zones.off"));
    }

    private int blocksPerPixel() {
        return ZOOMS[zoom];
    }

    private int mapCenterX() {
        return (mapLeft + mapRight) / 2;
    }

    private int mapCenterY() {
        return (mapTop + mapBottom) / 2;
    }

    // Screen pixel where column 0 / row 0 of the world sits.
    private long baseX() {
        // Rounded so tiles land on whole pixels. With the map middle at x 300, centerX 160 and 16
        // blocks per pixel, column 0 sits at 300 - 10 = 290.
        return Math.round(mapCenterX() - centerX / blocksPerPixel());
    }

    private long baseY() {
        return Math.round(mapCenterY() - centerZ / blocksPerPixel());
    }

    private boolean overMap(double mouseX, double mouseY) {
        return mouseX >= mapLeft && mouseX < mapRight && mouseY >= mapTop && mouseY < mapBottom;
    }

    private void zoomAt(int steps, double mouseX, double mouseY) {
        // The index is clamped to the table. At either end no change happens, and the pan is left
        // untouched.
        int next = Mth.clamp(zoom + steps, 0, ZOOMS.length - 1);
        if (next == zoom) return;
        // Keep the block under the cursor under the cursor.
        double worldX = centerX + (mouseX - mapCenterX()) * blocksPerPixel();
        double worldZ = centerZ + (mouseY - mapCenterY()) * blocksPerPixel();
        zoom = next;
        centerX = worldX - (mouseX - mapCenterX()) * blocksPerPixel();
        centerZ = worldZ - (mouseY - mapCenterY()) * blocksPerPixel();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so pressing a button or slider over the panel never starts
        // a drag.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() == 0 && overMap(event.x(), event.y())) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging) {
            // Subtracting moves the map with the cursor; one pixel of drag is one pixel's worth of
            // blocks at the current zoom.
            centerX -= dragX * blocksPerPixel();
            centerZ -= dragY * blocksPerPixel();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a left-button release ends a drag, matching the left-button press that started it.
        if (dragging && event.button() == 0) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overMap(mouseX, mouseY) && scrollY != 0) {
            // Scrolling up zooms in, toward finer blocks per pixel.
            zoomAt(scrollY > 0 ? -1 : 1, mouseX, mouseY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Only switches screens; removed() releases the stack and textures.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        closeMap(tiles);
        closeAll(textures);
        closeAll(stale);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        frame++;
        // The rebuild waits until the profile differs from the built one and has been still for
        // REBUILD_DELAY.
        if (!profile.equals(mapProfile)
                && System.currentTimeMillis() - profileChangedAt >= REBUILD_DELAY) {
            rebuildMap();
        }
        // Never blocks; null while the stack is building or after a failed build.
        MapTiles map = tiles.getNow(null);

        // Background first; pieces not drawn yet show it.
        graphics.fill(mapLeft, mapTop, mapRight, mapBottom, SEA_FLOOR);

        int zonesShown = 0;
        int drawn = 0;
        int ready = 0;
        // While the new stack builds, the previous pixels are drawn using the grid from the last
        // updateView.
        if (map == null && !failed && !stale.isEmpty()) {
            graphics.enableScissor(mapLeft, mapTop, mapRight, mapBottom);
            for (MapTiles.Key key : view) drawStale(graphics, key);
            graphics.disableScissor();
        }
        if (map != null) {
            updateView(map);
            long baseX = baseX();
            long baseY = baseY();
            int uploads = UPLOADS_PER_FRAME;
            graphics.enableScissor(mapLeft, mapTop, mapRight, mapBottom);
            for (MapTiles.Key key : view) {
                // Long arithmetic keeps the tile offset from overflowing before the cast to screen
                // pixels.
                int x = (int) (baseX + key.tileX() * (long) MapTiles.SIZE);
                int y = (int) (baseY + key.tileZ() * (long) MapTiles.SIZE);
                MapTiles.Tile tile = map.tile(key);
                TileTexture texture = textures.get(key);
                // Uploads only when the tile has reached a later stage than its texture holds,
                // with a missing texture counting as EMPTY, and only while the per-frame budget
                // lasts.
                if (tile != null && tile.stage() > (texture == null ? MapTiles.EMPTY : texture.stage) && uploads > 0) {
                    texture = upload(key, tile, texture);
                    uploads--;
                }
                // Only fully drawn tiles count toward progress and contribute their zone bits to
                // the legend mask.
                boolean current = tile != null && tile.stage() == MapTiles.DRAWN;
                if (current) {
                    drawn++;
                    zonesShown |= tile.zonesPresent();
                }
                // Any uploaded stage is drawn, including an early sketch stage, and stamping the
                // frame protects the texture from eviction.
                if (texture != null && texture.stage > MapTiles.EMPTY) {
                    ready++;
                    texture.drawnInFrame = frame;
                    graphics.blit(texture.texture.getTextureView(), texture.texture.getSampler(),
                            x, y, x + MapTiles.SIZE, y + MapTiles.SIZE, 0, 1, 0, 1);
                } else if (!drawStale(graphics, key)) {
                    drawCoarser(graphics, key, x, y);
                }
            }
            graphics.disableScissor();
            // A full set of new pixels is on screen; the old preview can go.
            if (ready == view.length && !stale.isEmpty()) closeAll(stale);
            // Runs after drawing, so every texture used this frame already carries the current
            // frame number.
            forgetOldTextures();
        }

        // The outline sits one pixel outside the map rectangle on every side.
        graphics.outline(mapLeft - 1, mapTop - 1, mapRight - mapLeft + 2, mapBottom - mapTop + 2, FRAME);
        graphics.text(font, Component.translatable(KEY + "settings"), MARGIN, mapTop + 2, MUTED);
        graphics.text(font, title, mapLeft, MARGIN, TEXT);
        Component seedLine = Component.translatable(KEY + "seed", Long.toString(seed));
        graphics.text(font, seedLine, mapRight - font.width(seedLine), MARGIN, MUTED);

        // A message appears only when there are no pixels to show: the build failed, or it is
        // still running with nothing stale.
        if (map == null && (failed || stale.isEmpty())) {
            Component waiting = Component.translatable(KEY + (failed ? "failed" : "preparing"));
            graphics.centeredText(font, waiting, mapCenterX(), mapCenterY() - 4, MUTED);
        } else if (zones && zonesShown != 0) {
            drawLegend(graphics, zonesShown);
        }

        drawInfoBar(graphics, map, mouseX, mouseY, view.length, drawn);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // Recomputes the on-screen grid, and the compute set: the screen plus one ring of tiles, so a
    // drag reveals pixels that are already rendered.
    private void updateView(MapTiles map) {
        int bpp = blocksPerPixel();
        long baseX = baseX();
        long baseY = baseY();
        // floorDiv rounds negative offsets down, so column -1 covers the SIZE pixels just left of
        // column 0; these bounds are the first and last tiles touching the map rectangle.
        int firstX = Math.floorDiv((int) (mapLeft - baseX), MapTiles.SIZE);
        int lastX = Math.floorDiv((int) (mapRight - 1 - baseX), MapTiles.SIZE);
        int firstZ = Math.floorDiv((int) (mapTop - baseY), MapTiles.SIZE);
        int lastZ = Math.floorDiv((int) (mapBottom - 1 - baseY), MapTiles.SIZE);
        int columns = lastX - firstX + 1;
        int rows = lastZ - firstZ + 1;
        // Returns early when nothing changed, so the tile stack is sent a new wanted list only
        // when the view actually moves.
        if (bpp == viewBlocksPerPixel && mode == viewMode && zones == viewZones
                && firstX == viewFirstX && firstZ == viewFirstZ
                && columns == viewColumns && rows == viewRows) return;

        viewBlocksPerPixel = bpp;
        viewMode = mode;
        viewZones = zones;
        viewFirstX = firstX;
        viewFirstZ = firstZ;
        viewColumns = columns;
        viewRows = rows;
        // Row-major, rows by tile z, matching the index computed below.
        view = new MapTiles.Key[columns * rows];

        // The wanted list adds one ring of tiles around the visible grid.
        List<MapTiles.Key> wanted = new ArrayList<>((columns + 2) * (rows + 2));
        for (int tz = firstZ - 1; tz <= lastZ + 1; tz++) {
            for (int tx = firstX - 1; tx <= lastX + 1; tx++) {
                MapTiles.Key key = new MapTiles.Key(bpp, tx, tz, mode, zones);
                wanted.add(key);
                if (tx >= firstX && tx <= lastX && tz >= firstZ && tz <= lastZ) {
                    view[(tz - firstZ) * columns + (tx - firstX)] = key;
                }
            }
        }
        // Nearest to the middle first.
        double middleX = mapCenterX() - baseX - MapTiles.SIZE / 2.0;
        double middleY = mapCenterY() - baseY - MapTiles.SIZE / 2.0;
        wanted.sort(Comparator.comparingDouble(key -> {
            double dx = key.tileX() * (double) MapTiles.SIZE - middleX;
            double dy = key.tileZ() * (double) MapTiles.SIZE - middleY;
            return dx * dx + dy * dy;
        }));
        // Passed in priority order, nearest tile first.
        map.want(wanted);
    }

    /**
     * Reports whether anything was drawn so the caller can fall back to drawCoarser.
     */
    private boolean drawStale(GuiGraphicsExtractor graphics, MapTiles.Key key) {
        TileTexture texture = stale.get(key);
        if (texture == null || texture.stage == MapTiles.EMPTY) return false;
        int x = (int) (baseX() + key.tileX() * (long) MapTiles.SIZE);
        int y = (int) (baseY() + key.tileZ() * (long) MapTiles.SIZE);
        graphics.blit(texture.texture.getTextureView(), texture.texture.getSampler(),
                x, y, x + MapTiles.SIZE, y + MapTiles.SIZE, 0, 1, 0, 1);
        return true;
    }

    /**
     * Creates the texture on first use, copies the tile's current pixels through the shared buffer
     * row by row, sends them to the GPU, and records the stage that copyPixels reported.
     */
    private TileTexture upload(MapTiles.Key key, MapTiles.Tile tile, @Nullable TileTexture texture) {
        if (texture == null) {
            texture = new TileTexture(new DynamicTexture(() -> "genesis_atlas map tile " + key,
                    MapTiles.SIZE, MapTiles.SIZE, false));
            textures.put(key, texture);
        }
        int stage = tile.copyPixels(upload);
        NativeImage pixels = texture.texture.getPixels();
        // The buffer is row-major: index z × SIZE + x.
        for (int z = 0; z < MapTiles.SIZE; z++) {
            for (int x = 0; x < MapTiles.SIZE; x++) {
                pixels.setPixel(x, z, upload[z * MapTiles.SIZE + x]);
            }
        }
        texture.texture.upload();
        texture.stage = stage;
        return texture;
    }

    /**
     * Covers a missing tile with the matching part of the nearest coarser tile already in
     * textures. Example: a 4-blocks-per-pixel key at tileX 5 tried at 16 gives ratio 4, cover tile
     * floorDiv(5, 4) = 1, u = floorMod(5, 4) × 0.25 = 0.25, span 0.25.
     */
    private void drawCoarser(GuiGraphicsExtractor graphics, MapTiles.Key key, int x, int y) {
        for (int level = zoom + 1; level < ZOOMS.length; level++) {
            int coarse = ZOOMS[level];
            int ratio = coarse / key.blocksPerPixel();
            MapTiles.Key cover = new MapTiles.Key(coarse,
                    Math.floorDiv(key.tileX(), ratio), Math.floorDiv(key.tileZ(), ratio), key.mode(), key.zones());
            TileTexture texture = textures.get(cover);
            // Only textures from earlier visits to that zoom exist; if none are found the
            // background stays visible.
            if (texture == null || texture.stage == MapTiles.EMPTY) continue;
            float span = 1f / ratio;
            float u = Math.floorMod(key.tileX(), ratio) * span;
            float v = Math.floorMod(key.tileZ(), ratio) * span;
            // Stamped so the coarse texture survives eviction while it stands in for finer tiles.
            texture.drawnInFrame = frame;
            graphics.blit(texture.texture.getTextureView(), texture.texture.getSampler(),
                    x, y, x + MapTiles.SIZE, y + MapTiles.SIZE, u, u + span, v, v + span);
            return;
        }
    }

    /**
     * Evicts the least recently drawn textures beyond TEXTURES. Textures drawn this frame are
     * never evicted, so the map can stay above the cap. With 650 textures, excess is 10 and the 10
     * oldest are closed.
     */
    private void forgetOldTextures() {
        int excess = textures.size() - TEXTURES;
        if (excess <= 0) return;
        List<Map.Entry<MapTiles.Key, TileTexture>> old = new ArrayList<>();
        for (Map.Entry<MapTiles.Key, TileTexture> entry : textures.entrySet()) {
            if (entry.getValue().drawnInFrame != frame) old.add(entry);
        }
        old.sort(Comparator.comparingLong(entry -> entry.getValue().drawnInFrame));
        var iterator = old.iterator();
        while (excess-- > 0 && iterator.hasNext()) {
            var entry = iterator.next();
            entry.getValue().texture.close();
            textures.remove(entry.getKey());
        }
    }

    private void drawLegend(GuiGraphicsExtractor graphics, int zonesShown) {
        List<AtlasZoneTag> shown = new ArrayList<>();
        int widest = 0;
        for (AtlasZoneTag tag : AtlasZoneTag.values()) {
            // Each tag's id is its bit position in the int mask collected from drawn tiles.
            if ((zonesShown & (1 << tag.id())) != 0) {
                shown.add(tag);
                widest = Math.max(widest, font.width(zoneName(tag)));
            }
        }
        int row = 11;
        int width = widest + 22;
        int height = shown.size() * row + 6;
        int left = mapRight - width - 4;
        int top = mapTop + 4;
        graphics.fill(left, top, left + width, top + height, PANEL);
        graphics.outline(left, top, width, height, FRAME);
        int y = top + 4;
        for (AtlasZoneTag tag : shown) {
            // The alpha bits are ORed in so the swatch is drawn fully opaque whatever the zone
            // colour holds.
            graphics.fill(left + 5, y, left + 13, y + 8, 0xFF000000 | AtlasMapRenderer.zoneColor(tag));
            graphics.text(font, zoneName(tag), left + 17, y, TEXT);
            y += row;
        }
    }

    private void drawInfoBar(GuiGraphicsExtractor graphics, @Nullable MapTiles map, int mouseX, int mouseY,
                             int visible, int drawn) {
        int top = mapBottom + 4;
        graphics.fill(mapLeft, top, mapRight, top + 14, PANEL);
        int textY = top + 3;

        Component status = Component.translatable(KEY + "zoom", blocksPerPixel());
        // Progress is shown while visible tiles are unfinished: 12 of 30 drawn gives 12 × 100 / 30
        // = 40 percent.
        if (map != null && visible > 0 && drawn < visible) {
            int percent = drawn * 100 / visible;
            status = Component.translatable(KEY + "drawing", percent).append("   ").append(status);
        } else if (map == null && !failed) {
            status = Component.translatable(KEY + "preparing");
        }
        int statusRight = mapRight - 4;
        graphics.text(font, status, statusRight - font.width(status), textY, ACCENT);

        Component hover = Component.translatable(KEY + "hint");
        int color = MUTED;
        if (map != null && overMap(mouseX, mouseY)) {
            Component described = describe(map, mouseX, mouseY);
            if (described != null) {
                hover = described;
                color = TEXT;
            }
        }
        // Clips the hover text to stop 6 pixels before the right-aligned status.
        graphics.enableScissor(mapLeft, top, statusRight - font.width(status) - 6, top + 14);
        graphics.text(font, hover, mapLeft + 4, textY, color);
        graphics.disableScissor();
    }

    // Reads one pixel from the loaded piece under the cursor; never computes anything.
    private @Nullable Component describe(MapTiles map, int mouseX, int mouseY) {
        // Block coordinates are pixel offsets from base times the scale. At 16 blocks per pixel,
        // pixel -3 is block -48, in tile floorDiv(-3, SIZE) = -1 at local column SIZE - 3.
        int bpp = blocksPerPixel();
        long pixelX = mouseX - baseX();
        long pixelZ = mouseY - baseY();
        int blockX = (int) (pixelX * bpp);
        int blockZ = (int) (pixelZ * bpp);
        MapTiles.Tile tile = map.tile(new MapTiles.Key(bpp,
                (int) Math.floorDiv(pixelX, MapTiles.SIZE),
                (int) Math.floorDiv(pixelZ, MapTiles.SIZE), mode, zones));
        MapTiles.Probe probe = tile == null ? null
                : tile.probe(Math.floorMod(pixelX, MapTiles.SIZE), Math.floorMod(pixelZ, MapTiles.SIZE));

        MutableComponent line = Component.translatable(KEY + "coordinates", blockX, blockZ);
        // Without a loaded tile or a probe, only the coordinates are shown.
        if (probe == null) return line;

        line.append("   ").append(Component.translatable(KEY + "height", Mth.floor(probe.ground())));
        String water = switch (probe.water()) {
            case AtlasMapRenderer.Detail.RIVER -> "water.river";
            case AtlasMapRenderer.Detail.SEA -> "water.sea";
            case AtlasMapRenderer.Detail.LAVA -> "water.lava";
            // Any other detail value adds no water label.
            default -> null;
        };
        if (water != null) line.append("   ").append(Component.translatable(KEY + water));

        // A negative biome means none; otherwise it indexes BiomeRole.values().
        if (probe.biome() >= 0) {
            BiomeRole role = BiomeRole.values()[probe.biome()];
            line.append("   ").append(Component.translatable("biome.minecraft." + role.vanillaName()));
        }

        // Tiles before DRAWN show a sketch marker instead of a zone name.
        if (probe.stage() < MapTiles.DRAWN) {
            line.append("   ").append(Component.translatable(KEY + "sketch"));
        } else {
            line.append("   ").append(Component.translatable(KEY + "zone", zoneName(probe.zone())));
        }
        return line;
    }

    private static Component zoneName(AtlasZoneTag tag) {
        return Component.translatable("atlas.genesis_atlas.zone." + tag.serializedName());
    }

    private static final class TileTexture {
        final DynamicTexture texture;
        int stage = MapTiles.EMPTY;    // pixels are uploaded this far (0 = none yet)
        /**
         * Compared with the screen's frame counter; a smaller number means drawn longer ago.
         */
        long drawnInFrame;             // for LRU eviction

        TileTexture(DynamicTexture texture) {
            this.texture = texture;
        }
    }

    /**
     * An inner class, so it reads and edits the screen's current profile. The slider's 0..1 value
     * maps linearly onto [min, max] through the read and write accessors.
     */
    private final class ProfileSlider extends AbstractSliderButton {
        private final String name;
        private final double min;
        private final double max;
        private final ToDoubleFunction<TerrainProfile> read;
        private final BiFunction<TerrainProfile, Double, TerrainProfile> write;

        ProfileSlider(int x, int y, int width, String name, double min, double max,
                      ToDoubleFunction<TerrainProfile> read, BiFunction<TerrainProfile, Double, TerrainProfile> write) {
            super(x, y, width, 20, Component.empty(), 0);
            this.name = name;
            this.min = min;
            this.max = max;
            this.read = read;
            this.write = write;
            show(WorldCreationPreviewScreen.this.profile);
        }

        void show(TerrainProfile profile) {
            // A profile value outside the range only pins the slider at an end; the profile itself
            // is unchanged. Land bias 0.1 gives (0.1 + 0.4) / 0.8 = 0.625.
            value = Mth.clamp((read.applyAsDouble(profile) - min) / (max - min), 0, 1);
            updateMessage();
        }

        private double actual() {
            return min + value * (max - min);
        }

        @Override
        protected void updateMessage() {
            double actual = actual();
            // Land bias shows signed with two decimals; the other settings show whole numbers.
            String shown = name.equals("land")
                    ? String.format(Locale.ROOT, "%+.2f", actual)
                    : Long.toString(Math.round(actual));
            setMessage(Component.translatable(KEY + name, shown));
        }

        @Override
        protected void applyValue() {
            double actual = actual();
            // The written value is rounded the same way as the label: slider 0.3 on land gives
            // -0.4 + 0.24 = -0.16. Every movement calls profileEdited and restarts the rebuild
            // delay.
            double rounded = name.equals("land") ? Math.round(actual * 100) / 100.0 : Math.round(actual);
            WorldCreationPreviewScreen.this.profileEdited(write.apply(WorldCreationPreviewScreen.this.profile, rounded));
        }
    }
}
