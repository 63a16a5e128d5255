package com.brarora.atlas.world;

import com.brarora.atlas.TestLoader;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The world the server-side tests play in: one Atlas generator decoded as a preset would be, shared
 * so that its world is built once (the first chunk of a world is the slow part), and servers over it.
 * Seed 42 with short mountain spacing: dry land at the origin (the spawn), a river at chunk (-4, -3)
 * and a snowy range edge at chunk (-17, 12).
 */
final class AtlasWorlds {

    static final long SEED = 42L;
    static final TicketType TICKET = new TicketType(0L, 0);
    private static AtlasChunkGenerator shared;

    private AtlasWorlds() {
    }

    /** A fresh generator through the registered codecs, not yet bound to a seed. */
    static AtlasChunkGenerator decode() {
        return decode("{\"mountain_scale\": 1200, \"mountain_height\": 300}");
    }

    /** A fresh generator with the given profile object, not yet bound to a seed. */
    static AtlasChunkGenerator decode(String profile) {
        TestLoader.boot();
        return (AtlasChunkGenerator) ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, BuiltInRegistries.ACCESS),
                JsonParser.parseString("{\"type\": \"genesis_atlas:atlas\", \"biome_source\": {\"type\": \"genesis_atlas:atlas\"},"
                        + " \"profile\": " + profile + "}")).getOrThrow();
    }

    static synchronized AtlasChunkGenerator generator() {
        if (shared == null) {
            shared = decode();
        }
        return shared;
    }

    static Path folder() {
        try {
            return Files.createTempDirectory("atlas-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static MinecraftServer server(Path folder, ChunkGenerator generator, boolean dedicated, LevelLoadListener listener) {
        return new MinecraftServer(SEED, folder, generator, dedicated, listener);
    }

    static MinecraftServer server() {
        return server(generator());
    }

    /** A singleplayer server of the seed over the generator, in a fresh folder. */
    static MinecraftServer server(ChunkGenerator generator) {
        return server(folder(), generator, false, new LevelLoadListener() {
        });
    }

    /** Asks for one chunk and runs the chunk work until it is there. */
    static LevelChunk load(ServerLevel level, int chunkX, int chunkZ) {
        level.getChunkSource().addTicketWithRadius(TICKET, new ChunkPos(chunkX, chunkZ), 0);
        while (level.getChunkSource().pollTask()) {
            // Runs the queued generation.
        }
        return level.getChunkSource().getChunkNow(chunkX, chunkZ);
    }
}
