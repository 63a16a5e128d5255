package com.brarora.atlas.world;

import com.brarora.atlas.AtlasConfig;
import com.brarora.atlas.GenesisAtlas;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLoadCounter;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Loads the chunks around the spawn when the server starts.
 *
 * <p>In singleplayer the square is waited for, with the loading screen counting it; on a
 * dedicated server it is loaded in the background while the server runs, with progress
 * logged every tenth. Either way the square stays held for a while after it is done, and
 * the finished square is remembered so it is not walked again.
 */
public final class AtlasPregenerator {

    private static final DeferredRegister<TicketType> TICKET_TYPES = DeferredRegister.create(Registries.TICKET_TYPE, "genesis_atlas");

    /** The ticket holding the pregenerated square. */
    public static final DeferredHolder<TicketType, TicketType> TICKET = TICKET_TYPES.register("pregeneration", () -> new TicketType(0L, 2));

    /** How long the land stays held after the load completes. */
    static final int HOLD_TICKS = 60 * 20;

    /**
     * 50 ms of chunk tasks between progress updates, so the loading screen refreshes about twenty
     * times a second.
     */
    private static final long REPORT_NANOS = 50_000_000L;

    /** Time to sleep while no chunk task is queued, to leave the worker threads their cores. */
    private static final long IDLE_PARK_NANOS = 200_000L;

    /** Give up on a generation that has stopped finishing chunks rather than stalling a server forever. */
    private static final long STALL_MILLIS = 120_000L;

    /**
     * The one job the tick handler drives, or null. A new job replaces any earlier one.
     */
    private static @Nullable Job active;

    private AtlasPregenerator() {
    }

    public static void register(IEventBus modEventBus) {
        TICKET_TYPES.register(modEventBus);

        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, AtlasPregenerator::onServerStarting);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, AtlasPregenerator::onServerTick);
        // Cleared on stop, so a job holding one server's level is never ticked by the next server
        // started in the same process.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> active = null);
    }

    private static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();

        int radius = AtlasConfig.PREGENERATION_RADIUS.get();
        // Nothing happens when the radius is zero or less, or when the overworld is not generated
        // by Atlas.
        if (radius <= 0 || !(level.getChunkSource().getGenerator() instanceof AtlasChunkGenerator)) {
            return;
        }

        // The square is centred on the chunk containing the respawn position.
        ChunkPos center = ChunkPos.containing(server.getWorldData().overworldData().getRespawnData().pos());

        // Skip when an earlier run already covered this whole square.
        Record record = level.getDataStorage().computeIfAbsent(Record.TYPE);
        // The record says whether this square fits wholly inside the square finished earlier.
        if (record.covers(center, radius)) {
            return;
        }

        if (server.isDedicatedServer()) {
            // On a dedicated server nobody waits: the tickets are placed and the chunks
            // load behind the running server, with progress reported from the tick handler.
            Job job = new Job(level, center, radius);
            // The ticket is added inside track so the counter counts the chunks that ticket pulls
            // in.
            job.counter.track(level, () -> level.getChunkSource().addTicketWithRadius(TICKET.get(), center, radius));
            // Nothing is recorded yet. The tick handler records the square only once no chunk is
            // pending.
            active = job;
            GenesisAtlas.LOGGER.info("Genesis: Atlas is pregenerating {} chunks around the spawn in the background", job.counter.totalChunks());
            return;
        }

        // Singleplayer waits for the whole square, with the loading screen counting it.
        long began = Util.getNanos();
        // Server start blocks here until the square is ready or the load stalls.
        int chunks = pregenerate(level, center, radius, server.getLevelLoadListener());
        // Only a fully loaded square is recorded; after a stall the next start tries again.
        if (AtlasLoadProgress.ready() >= AtlasLoadProgress.total()) record.set(center, radius);

        // Keep the square held for a while after loading before its tickets are released.
        Job hold = new Job(level, center, radius);
        // A hold of zero or more skips the progress reports and goes straight to counting down.
        hold.holdTicks = HOLD_TICKS;
        active = hold;

        GenesisAtlas.LOGGER.info(
            "Genesis: Atlas pregenerated {} chunks around the spawn in {} s",
            chunks, String.format(Locale.ROOT, "%.1f", (Util.getNanos() - began) / 1.0E9)
        );
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        Job job = active;
        if (job == null) {
            return;
        }

        // A hold of -1 means the square is still loading. Progress is checked every 20 ticks, once
        // a second at 20 ticks per second.
        if (job.holdTicks < 0) {
            if (++job.ticks % 20 != 0) {
                return;
            }

            int pending = job.counter.pendingChunks();
            int total = job.counter.totalChunks();
            // Example: 441 total and 100 pending gives 341 * 100 / 441 = 77%. A total of 0 counts
            // as complete.
            int percent = total == 0 ? 100 : (total - pending) * 100 / total;
            // Logs only when the tenth changes, so 77% is tenth 7. The first check always logs,
            // because the starting value is -1.
            if (percent / 10 != job.lastReportedTenth) {
                job.lastReportedTenth = percent / 10;
                GenesisAtlas.LOGGER.info("Genesis: Atlas pregeneration {}% ({} of {} chunks)", percent, total - pending, total);
            }

            if (pending == 0) {
                // Only a fully loaded square is recorded.
                job.level.getDataStorage().computeIfAbsent(Record.TYPE).set(job.center, job.radius);
                // From here the job counts down 1,200 ticks, or 60 s at 20 ticks per second,
                // before releasing.
                job.holdTicks = HOLD_TICKS;
            }
            return;
        }

        // Released with the same centre and radius the ticket was added with.
        if (--job.holdTicks <= 0) {
            release(job.level, job.center, job.radius);
            active = null;
        }
    }

    /**
     * Holds the square, waiting for its chunks to be generated and loaded, and returns how
     * many it had to go through. The tickets are not released here; the caller decides how
     * long the land stays held.
     */
    public static int pregenerate(ServerLevel level, ChunkPos center, int radius, LevelLoadListener listener) {
        ServerChunkCache chunks = level.getChunkSource();
        ChunkLoadCounter counter = new ChunkLoadCounter();

        counter.track(level, () -> chunks.addTicketWithRadius(TICKET.get(), center, radius));
        int total = counter.totalChunks();

        AtlasLoadProgress.begin(total);
        listener.start(LevelLoadListener.Stage.LOAD_INITIAL_CHUNKS, total);
        listener.updateFocus(level.dimension(), center);
        int lastReady = -1;
        // The stall timer starts now, so a square that never readies a single chunk also gives up
        // after STALL_MILLIS.
        long lastProgress = Util.getMillis();
        try {
            while (true) {
                int ready = counter.readyChunks();
                AtlasLoadProgress.ready(ready);
                listener.update(LevelLoadListener.Stage.LOAD_INITIAL_CHUNKS, ready, total);
                if (ready >= total) {
                    break;
                }
                long now = Util.getMillis();
                // Any change in the ready count restarts the stall timer. Only 120 s with no
                // change gives up, and the tickets stay placed.
                if (ready != lastReady) {
                    lastReady = ready;
                    lastProgress = now;
                } else if (now - lastProgress > STALL_MILLIS) {
                    GenesisAtlas.LOGGER.warn("Genesis: Atlas pregeneration made no progress for {} s at {} of {} chunks; going on", STALL_MILLIS / 1000L, ready, total);
                    break;
                }

                // Run queued chunk tasks on this thread for a while, parking whenever none
                // are queued so this thread does not spin against the worker threads.
                long until = Util.getNanos() + REPORT_NANOS;
                // The calling thread waits anyway, so it runs queued chunk tasks itself and parks
                // for 0.2 ms whenever none are queued.
                while (Util.getNanos() < until) {
                    if (!chunks.pollTask()) {
                        LockSupport.parkNanos(IDLE_PARK_NANOS);
                    }
                }
            }
        } finally {
            // Ends the progress even if loading throws, so the loading screen stops showing
            // stages.
            AtlasLoadProgress.end();
        }
        listener.finish(LevelLoadListener.Stage.LOAD_INITIAL_CHUNKS);

        // This is the number of chunks the ticket covers, whether or not all of them became ready.
        return total;
    }

    public static void release(ServerLevel level, ChunkPos center, int radius) {
        // Takes the same centre and radius the square was held with.
        level.getChunkSource().removeTicketWithRadius(TICKET.get(), center, radius);
    }

    private static final class Job {

        final ServerLevel level;
        final ChunkPos center;
        final int radius;
        final ChunkLoadCounter counter = new ChunkLoadCounter();

        /**
         * Hold -1 marks the loading phase. The tick count covers only that phase. A last tenth of
         * -1 forces the first report.
         */
        int holdTicks = -1;
        int ticks;
        int lastReportedTenth = -1;

        Job(ServerLevel level, ChunkPos center, int radius) {
            this.level = level;
            this.center = center;
            this.radius = radius;
        }
    }

    /** Remembers the pregenerated square in the world's own save. */
    static final class Record extends SavedData {

        /**
         * Missing fields read as 0, and a radius of 0 means no square is recorded, since covers
         * requires a radius above 0.
         */
        private static final Codec<Record> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("center_x", 0).forGetter(record -> record.centerX),
            Codec.INT.optionalFieldOf("center_z", 0).forGetter(record -> record.centerZ),
            Codec.INT.optionalFieldOf("radius", 0).forGetter(record -> record.radius)
        ).apply(instance, (centerX, centerZ, radius) -> new Record(centerX, centerZ, radius)));

        static final SavedDataType<Record> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("genesis_atlas", "pregeneration"), Record::new, CODEC
        );

        private int centerX;
        private int centerZ;
        private int radius;

        private Record() {
            this(0, 0, 0);
        }

        private Record(int centerX, int centerZ, int radius) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
        }

        boolean covers(ChunkPos center, int radius) {
            // Example: recorded centre (0,0) with radius 10. A request at (3,-2) with radius 7
            // fits, since 3+7=10 and 2+7=9. Radius 8 gives 11 and does not fit.
            return this.radius > 0
                && Math.abs(center.x() - this.centerX) + radius <= this.radius
                && Math.abs(center.z() - this.centerZ) + radius <= this.radius;
        }

        void set(ChunkPos center, int radius) {
            this.centerX = center.x();
            this.centerZ = center.z();
            this.radius = radius;
            // Marked dirty so the change is written with the world save.
            setDirty();
        }
    }
}
