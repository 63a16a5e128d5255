// Stand-in for Minecraft's MinecraftServer: one overworld with its generator, started, ticked and
// stopped by the host. A tick generates at most one queued chunk, then posts ServerTickEvent.Post.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {

    private final boolean dedicated;
    private final LevelLoadListener levelLoadListener;
    private final WorldData worldData;
    private final ServerLevel overworld;

    /** The spawn starts at x 0, z 0 on sea level until the host's spawn event moves it. */
    public MinecraftServer(long seed, Path worldFolder, ChunkGenerator generator, boolean dedicated,
                           LevelLoadListener levelLoadListener) {
        this.dedicated = dedicated;
        this.levelLoadListener = levelLoadListener;
        this.worldData = new WorldData(new ServerLevelData(LevelData.RespawnData.of(
                Level.OVERWORLD, new BlockPos(0, generator.getSeaLevel(), 0), 0.0F, 0.0F)));
        this.overworld = new ServerLevel(seed, generator, worldFolder);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public LevelLoadListener getLevelLoadListener() {
        return levelLoadListener;
    }

    public void start() {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    public void tickServer() {
        overworld.getChunkSource().pollTask();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes the dirty saved data, then tells the listeners the server has stopped. */
    public void stop() {
        overworld.getDataStorage().saveAndJoin();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
