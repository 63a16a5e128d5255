// Stand-in for Minecraft's ServerChunkCache: keeps the chunks that tickets ask for. Each asked-for chunk
// is queued and brought through the generator by pollTask, one at a time on the calling thread; a
// chunk whose last ticket goes is unloaded.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {

    private record Ticket(TicketType type, ChunkPos center, int radius) {
    }

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Long2ObjectOpenHashMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
    private final Map<Ticket, Integer> tickets = new HashMap<>();
    /** How many tickets cover each chunk. */
    private final Long2IntOpenHashMap wanted = new Long2IntOpenHashMap();
    private final LongLinkedOpenHashSet queue = new LongLinkedOpenHashSet();
    @Nullable ChunkLoadCounter tracking;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.randomState = RandomState.create(level.getSeed());
        // No structure sets exist in this stand-in.
        generator.createState(null, randomState, level.getSeed());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    @Override
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Asks for the square of chunks within {@code radius} of the centre. */
    public void addTicketWithRadius(TicketType type, ChunkPos center, int radius) {
        // A ticket here lasts until it is removed, while the game also drops tickets whose type
        // has a timeout once that runs out.
        tickets.merge(new Ticket(type, center, radius), 1, Integer::sum);
        for (int z = center.z() - radius; z <= center.z() + radius; z++) {
            for (int x = center.x() - radius; x <= center.x() + radius; x++) {
                long chunk = ChunkPos.pack(x, z);
                if (wanted.addTo(chunk, 1) == 0 && !loaded.containsKey(chunk)) {
                    queue.add(chunk);
                }
                if (tracking != null) {
                    tracking.asked(chunk);
                }
            }
        }
    }

    /** Lets go of a ticket added with the same type, centre and radius; chunks no ticket wants unload. */
    public void removeTicketWithRadius(TicketType type, ChunkPos center, int radius) {
        Ticket ticket = new Ticket(type, center, radius);
        Integer count = tickets.get(ticket);
        if (count == null) {
            return;
        }
        if (count == 1) {
            tickets.remove(ticket);
        } else {
            tickets.put(ticket, count - 1);
        }
        for (int z = center.z() - radius; z <= center.z() + radius; z++) {
            for (int x = center.x() - radius; x <= center.x() + radius; x++) {
                long chunk = ChunkPos.pack(x, z);
                // The last ticket's removal unloads the chunk and posts Unload at once, while the
                // game unloads it later during its own tick.
                if (wanted.addTo(chunk, -1) == 1) {
                    wanted.remove(chunk);
                    queue.remove(chunk);
                    LevelChunk gone = loaded.remove(chunk);
                    if (gone != null) {
                        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(gone, level));
                    }
                }
            }
        }
    }

    /** Generates the next asked-for chunk; returns false when none is waiting. */
    public boolean pollTask() {
        if (queue.isEmpty()) {
            return false;
        }
        ChunkPos pos = ChunkPos.unpack(queue.removeFirstLong());
        LevelChunk chunk = new LevelChunk(level, pos);
        StructureManager structures = level.structureManager();
        // The biome, noise, surface, carver, feature and spawn steps run in one go here, without
        // the structure and lighting steps the game also runs.
        chunk.fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler());
        generator.fillFromNoise(Blender.empty(), randomState, structures, chunk).join();
        WorldGenRegion region = new WorldGenRegion(level, chunk);
        generator.buildSurface(region, structures, randomState, chunk);
        generator.applyCarvers(region, level.getSeed(), randomState,
                new BiomeManager(generator.getBiomeSource(), level.getSeed()), structures, chunk);
        generator.applyBiomeDecoration(region, chunk, structures);
        generator.spawnOriginalMobs(region);
        loaded.put(pos.pack(), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
        return true;
    }
}
