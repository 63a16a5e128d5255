package com.brarora.atlas.example;

import com.brarora.atlas.AtlasConfig;
import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.SettlementSite;
import com.brarora.atlas.api.UndergroundSpace;
import com.brarora.atlas.client.CloudTerrain;
import com.brarora.atlas.client.GenesisAtlasClient;
import com.brarora.atlas.world.AtlasChunkGenerator;
import com.brarora.atlas.world.RiverCurrents;
import com.brarora.atlas.worldgen.terrain.TerrainPreset;
import com.brarora.atlas.worldgen.terrain.TerrainProfile;
import com.brarora.core.client.loading.GenesisLoading;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Starts the mod the way a player does, on the game stand-in: the loader constructs the mod, the
 * world is created from the mod's world preset, the server starts (pregeneration runs), ticks until
 * the pregenerated square is let go, a player joins at the spawn, and the server stops.
 *
 * <p>Arguments: {@code [seed] [world folder] [singleplayer|dedicated] [client]}, by default 42,
 * {@code target/atlas-world}, singleplayer. The world folder is the game folder too, so the
 * pregeneration radius comes from {@code <world folder>/config/genesis_atlas-common.toml}. With
 * {@code client} the mod's client side runs too, and the preset editor's map goes to {@code <world folder>/preview.png}.
 */
public final class AtlasExample {

    /** The player standing at the spawn holds its chunk. */
    private static final TicketType PLAYER = new TicketType(0L, 0);

    /** How far, in blocks, the nearest site and space are searched for. */
    private static final int SEARCH = 512;

    private static int loaded;
    private static int unloaded;

    public static void main(String[] args) throws Exception {
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42L;
        Path folder = Path.of(args.length > 1 ? args[1] : "target/atlas-world");
        boolean dedicated = args.length > 2 && args[2].equals("dedicated");
        boolean client = args.length > 3 && args[3].equals("client");

        // The loader's part: construct the mod with its container and bus, register, set up.
        ModContainer mod = new ModContainer(GenesisAtlas.MOD_ID, folder);
        new GenesisAtlas(mod.getEventBus(), mod);
        if (client) {
            new GenesisAtlasClient(mod.getEventBus(), mod);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            mod.getEventBus().post(new RegisterEvent(registry));
        }
        mod.getEventBus().post(new FMLCommonSetupEvent());
        RegisterPresetEditorsEvent editors = new RegisterPresetEditorsEvent();
        if (client) {
            mod.getEventBus().post(editors);
        }

        // The world type the player picked: the preset's overworld generator.
        JsonObject preset;
        try (Reader reader = new InputStreamReader(AtlasExample.class.getResourceAsStream(
                "/data/genesis_atlas/worldgen/world_preset/atlas.json"), StandardCharsets.UTF_8)) {
            preset = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ChunkGenerator generator = ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, BuiltInRegistries.ACCESS),
                preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").get("generator")).getOrThrow();

        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> loaded += event.getLevel().isClientSide() ? 0 : 1);
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, event -> unloaded += event.getLevel().isClientSide() ? 0 : 1);
        MinecraftServer server = new MinecraftServer(seed, folder, generator, dedicated, new LevelLoadListener() {
            private int quarter = -1;

            @Override
            public void update(Stage stage, int done, int total) {
                if (done * 4 / total != quarter) {
                    quarter = done * 4 / total;
                    System.out.printf("Loading spawn area: %d%% (%d of %d chunks)%n", done * 100 / total, done, total);
                    if (client) {
                        System.out.println("  Loading screen: "
                                + String.join(" | ", GenesisLoading.lines().stream().map(String::strip).toList()));
                    }
                }
            }
        });
        ServerLevel level = server.overworld();
        NeoForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(level, server.getWorldData().overworldData()));
        BlockPos spawn = server.getWorldData().overworldData().getRespawnData().pos();
        int radius = AtlasConfig.PREGENERATION_RADIUS.get();
        System.out.printf("%s world, seed %d, folder %s, pregeneration radius %d: spawn at %d %d %d%n",
                dedicated ? "Dedicated" : "Singleplayer", seed, folder, radius, spawn.getX(), spawn.getY(), spawn.getZ());

        // Start, then tick until the chunks the start asked for are loaded and let go again (a client
        // joins once the whole square is held).
        ChunkPos spawnChunk = ChunkPos.containing(spawn);
        long began = System.nanoTime();
        server.start();
        int ticks = 0;
        do {
            if (client && Minecraft.getInstance().level == null && loaded == (2 * radius + 1) * (2 * radius + 1)) {
                join(level, spawnChunk, radius);
            }
            server.tickServer();
            ticks++;
        } while (loaded > unloaded);
        System.out.println(loaded == 0 ? "Pregeneration: nothing to generate (radius 0, or the square is done in this world)"
                : String.format(Locale.ROOT, "Pregeneration: %d chunks generated, released after %d ticks (%.1f s)",
                        loaded, ticks, (System.nanoTime() - began) / 1.0E9));

        // A player joins at the spawn.
        level.getChunkSource().addTicketWithRadius(PLAYER, spawnChunk, 0);
        while (level.getChunkSource().getChunkNow(spawnChunk.x(), spawnChunk.z()) == null) {
            server.tickServer();
        }
        System.out.println("Spawn column, from the surface down: " + column(level, spawn.getX(), spawn.getZ()));
        List<String> debug = new ArrayList<>();
        generator.addDebugScreenInfo(debug, level.getChunkSource().randomState(), spawn);
        debug.forEach(line -> System.out.println("Debug screen: " + line));
        printQueries(spawn, level.getMinY());
        if (client) {
            screens(mod, editors, seed, generator, folder);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft.getInstance().level = null;
            System.out.println("Client logged out");
        }
        server.stop();
        System.out.println("Server stopped, saved data written to " + folder.resolve("data"));
    }

    /** The client joins: each chunk of the held square arrives as the game sends it, with its currents, then its light. */
    private static void join(ServerLevel server, ChunkPos center, int radius) {
        ClientLevel level = new ClientLevel(server.dimension(), server.getMinY(), server.getHeight(), server.getSeaLevel());
        Minecraft.getInstance().level = level;
        var currents = RiverCurrents.TYPE.get();
        int withCurrents = 0;
        int buried = 0;
        for (int z = center.z() - radius; z <= center.z() + radius; z++) {
            for (int x = center.x() - radius; x <= center.x() + radius; x++) {
                LevelChunk sent = server.getChunkSource().getChunkNow(x, z);
                LevelChunk chunk = new LevelChunk(level, sent.getPos());
                // The packet's blocks: the server's sections, shared here rather than copied.
                System.arraycopy(sent.getSections(), 0, chunk.getSections(), 0, chunk.getSections().length);
                level.getChunkSource().replaceWithPacketData(chunk);
                if (sent.hasData(currents)) {
                    RegistryFriendlyByteBuf packet = new RegistryFriendlyByteBuf();
                    currents.syncHandler().write(packet, sent.getExistingDataOrNull(currents), true);
                    chunk.setData(currents, currents.syncHandler().read(chunk, packet, null));
                    withCurrents++;
                }
                level.getLightEngine().setLightEnabled(chunk.getPos(), true);
                // The cloud cell over the chunk's middle, at the default cloud height.
                buried += CloudTerrain.get().buried(x * 16 + 8, z * 16 + 2, 192f) ? 1 : 0;
            }
        }
        int tasks = Minecraft.getInstance().runQueuedTasks();
        int dirty = level.dirtySections().stream().mapToInt(range -> range.maxY() - range.minY() + 1).sum();
        System.out.printf("Client: %d chunks received, %d with river currents; %d queued tasks marked %d sections"
                + " dirty; cloud cells at Y 192 buried over %d chunks%n", (2 * radius + 1) * (2 * radius + 1),
                withCurrents, tasks, dirty, buried);
    }

    /** The mod's config screen, then its preset editor on a new world of this seed: map drawn, saved, Done. */
    private static void screens(ModContainer mod, RegisterPresetEditorsEvent editors, long seed, ChunkGenerator generator,
                                Path folder) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        minecraft.extractFrame(0, 0).lines().forEach(line -> System.out.println("Config screen: " + line));
        click("Done");

        CreateWorldScreen create = new CreateWorldScreen(new WorldCreationContext(new WorldOptions(seed),
                new WorldDimensions(generator), BuiltInRegistries.ACCESS));
        minecraft.setScreen(create);
        minecraft.setScreen(editors.editors().get(ResourceKey.create(Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath(
                GenesisAtlas.MOD_ID, "atlas"))).createEditScreen(create, create.getUiState().getSettings()));
        long began = System.nanoTime();
        // Drawn until the "Preparing the map…" and "Drawing N%" lines are gone, for at most two minutes.
        while (minecraft.extractFrame(0, 0).lines().stream().anyMatch(line -> line.startsWith("Preparing")
                || line.startsWith("Drawing")) && System.nanoTime() - began < 120_000_000_000L) {
            Thread.sleep(50);
        }
        minecraft.extractFrame(0, 0).writePng(Files.createDirectories(folder).resolve("preview.png"));
        click("Done");
        AtlasChunkGenerator chosen = (AtlasChunkGenerator) create.getUiState().getSettings().selectedDimensions().overworld();
        TerrainProfile profile = chosen.profile();
        TerrainPreset preset = TerrainPreset.of(profile);
        System.out.printf(Locale.ROOT, "Preset editor: map drawn in %.1f s, screen written to %s; Done gives the new world"
                        + " the %s profile %s%n", (System.nanoTime() - began) / 1.0E9, folder.resolve("preview.png"),
                preset == null ? "custom" : preset.serializedName(), profile);
    }

    /** A left click, press and release, in the middle of the open screen's widget showing this label. */
    private static void click(String label) {
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget widget = screen.children().stream().filter(w -> w.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
        MouseButtonEvent at = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, 0);
        screen.mouseClicked(at, false);
        screen.mouseReleased(at);
    }

    /** The column's blocks as runs of the same block: {@code top..bottom name}. */
    private static String column(ServerLevel level, int x, int z) {
        StringBuilder runs = new StringBuilder();
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        String name = null;
        int from = top;
        for (int y = top; y >= level.getMinY() - 1; y--) {
            String here = y < level.getMinY() ? null : name(level.getBlockState(new BlockPos(x, y, z)));
            if (name != null && !name.equals(here)) {
                runs.append(runs.isEmpty() ? "" : ", ").append(from == y + 1 ? "" + from : from + ".." + (y + 1)).append(' ').append(name);
                from = y;
            }
            name = here;
        }
        return runs.toString();
    }

    private static String name(BlockState state) {
        String block = state.getBlock().toString();
        return block.substring(block.indexOf(':') + 1, block.length() - 1);
    }

    /** What another mod gets from the terrain provider at the spawn. */
    private static void printQueries(BlockPos spawn, int minY) {
        GenesisAtlas atlas = GenesisAtlas.get();
        int x = spawn.getX();
        int z = spawn.getZ();
        System.out.printf(Locale.ROOT, "Terrain queries at the spawn: surface %d, zone %s, aquatic %b, river water %.1f,"
                        + " mean temperature %.1f, humidity %.2f%n", atlas.getSurfaceHeight(x, z),
                atlas.getZoneTag(x, z).serializedName(), atlas.isAquatic(x, z), atlas.getRiverWaterLevel(x, z),
                atlas.getMeanTemperature(x, z), atlas.getHumidity(x, z));
        // The nearest settlement site and underground space of any kind within SEARCH blocks.
        SettlementSite site = Arrays.stream(AtlasZoneTag.values()).filter(tag -> tag.isSettlementCandidate() && !tag.isUnderground())
                .flatMap(tag -> atlas.findNearestSite(x, z, tag, SEARCH).stream())
                .min(Comparator.comparingDouble(found -> found.axisDistance(x, z))).orElse(null);
        UndergroundSpace space = Arrays.stream(AtlasZoneTag.values()).filter(AtlasZoneTag::isUnderground)
                .flatMap(tag -> atlas.findNearestUndergroundSpace(x, z, tag, SEARCH).stream())
                .min(Comparator.comparingDouble(found -> found.axisDistance(x, z))).orElse(null);
        System.out.println("Nearest settlement site: " + (site == null ? "none within " + SEARCH + " blocks"
                : String.format(Locale.ROOT, "%s at %.0f %.0f, %.0f blocks away, ground %.0f", site.tag().serializedName(),
                        site.centerX(), site.centerZ(), Math.hypot(site.centerX() - x, site.centerZ() - z), site.targetHeight())));
        // The underground space under the spawn, if any, searched from the surface down.
        UndergroundSpace below = null;
        for (int y = spawn.getY(); below == null && y >= minY; y--) {
            below = atlas.getUndergroundSpaceAt(x, y, z);
        }
        System.out.println("Underground under the spawn: " + (below == null ? "none" : describe(below, x, z)));
        System.out.println("Nearest underground space: " + (space == null ? "none within " + SEARCH + " blocks" : describe(space, x, z)));
    }

    private static String describe(UndergroundSpace space, int x, int z) {
        return String.format(Locale.ROOT, "%s at %.0f %.0f, %.0f blocks away, floor Y %d, headroom %d", space.tag().serializedName(),
                space.centerX(), space.centerZ(), Math.hypot(space.centerX() - x, space.centerZ() - z), space.floorY(), space.headroom());
    }
}
