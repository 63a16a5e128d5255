package com.brarora.atlas.map;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.worldgen.AtlasWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Shared two-stage cache and bounded worker pool for the full-map viewer.
 *
 * <p>Tiles render with a one-pixel halo above and to the left, so shading and outlines continue
 * across tile edges, and publish their 64 x 64 body under the tile's lock. A cheap sketch is
 * published first and later replaced by the full drawing.
 */
public final class MapTiles implements AutoCloseable {

    private static final System.Logger LOGGER = System.getLogger(MapTiles.class.getName());

    /** Pixels and surface samples per side of a cached tile body. */
    public static final int SIZE = 64;

    /** Slot without a published image. */
    public static final int EMPTY = 0;

    /** Cheap terrain sketch is available. */
    public static final int SKETCHED = 1;

    /** Full static map drawing is available. */
    public static final int DRAWN = 2;

    /**
     * Fraction of the zone color blended into a tinted pixel.
     */
    private static final double ZONE_TINT = 0.28;
    private final AtlasWorld world;
    private final int capacity;
    private final Map<Key, Tile> tiles = new ConcurrentHashMap<>();
    /**
     * Sketch jobs take priorities 0 to n - 1 and drawings n to 2n - 1, so every sketch runs before
     * any drawing. Order breaks ties first-in, first-out.
     */
    private final PriorityBlockingQueue<Job> queue = new PriorityBlockingQueue<>(
            256, Comparator.comparingInt(Job::priority).thenComparingLong(Job::order));
    /**
     * A tile whose wantedIn equals this value is part of the current working set.
     */
    private final AtomicLong generation = new AtomicLong();
    private final AtomicLong orders = new AtomicLong();
    private final List<Thread> workers = new ArrayList<>();
    private volatile boolean closed;

    /** A cache identity, independent of the pixel data and renderer instance. */
    public record Key(int blocksPerPixel, int tileX, int tileZ, AtlasMapRenderer.Mode mode, boolean zones) {

        public Key {
            if (blocksPerPixel < 1) {
                throw new IllegalArgumentException("blocksPerPixel must be at least 1: " + blocksPerPixel);
            }
            Objects.requireNonNull(mode, "mode");
        }

        /** The block X sampled by this body's first pixel. */
        public long originX() {
            // Widened to long so that tileX * 64 * blocksPerPixel cannot overflow an int.
            return tileX * (long) SIZE * blocksPerPixel;
        }

        /** The block Z sampled by this body's first pixel. */
        public long originZ() {
            return tileZ * (long) SIZE * blocksPerPixel;
        }
    }

    /** Mutable cache slot. */
    public static final class Tile {

        private final Key key;
        private final int[] pixels = new int[SIZE * SIZE];
        private final AtlasMapRenderer.Detail detail = new AtlasMapRenderer.Detail(SIZE * SIZE);
        /**
         * Volatile so unsynchronized checks see the latest value. Writes happen only inside
         * publish under the lock.
         */
        private volatile int stage = EMPTY;
        private volatile int zonesPresent;
        private volatile long wantedIn;
        /**
         * Highest stage a worker is currently rendering, or EMPTY when no worker holds the tile.
         */
        private final AtomicInteger drawing = new AtomicInteger(EMPTY);

        Tile(Key key) {
            this.key = key;
        }

        public Key key() {
            return key;
        }

        /** {@link #EMPTY}, {@link #SKETCHED}, or {@link #DRAWN}. */
        public int stage() {
            return stage;
        }

        /** Bitmask of zone ids tinted into this tile; zero for sketches and tiles without zones. */
        public int zonesPresent() {
            return zonesPresent;
        }

        /** Copy the current 64 x 64 image body into {@code out}. */
        public int copyPixels(int[] out) {
            // Copying under the tile's lock means a copy never mixes two publications.
            synchronized (this) {
                System.arraycopy(pixels, 0, out, 0, pixels.length);
                return stage;
            }
        }

        /** A structured copy of one sampled position, or {@code null} before the map has data. */
        public @Nullable Probe probe(int localX, int localZ) {
            Objects.checkIndex(localX, SIZE);
            Objects.checkIndex(localZ, SIZE);
            int index = localZ * SIZE + localX;
            synchronized (this) {
                // Before the first publish the detail arrays hold zeros, so no probe is offered.
                if (stage == EMPTY) {
                    return null;
                }
                return new Probe(detail.ground[index], AtlasZoneTag.byId(detail.zone[index]),
                        detail.water[index], detail.biome[index], stage);
            }
        }

        private void publish(int stage, int[] scratch, AtlasMapRenderer.Detail scratchDetail, int scratchWidth) {
            int present = 0;
            synchronized (this) {
                // A later stage is never replaced by an earlier one, so a sketch that finishes
                // after the drawing is discarded.
                if (stage < this.stage) {
                    return;
                }
                for (int z = 0; z < SIZE; z++) {
                    // Skips the halo row and column: scratch is 65 wide and the body starts at (1,
                    // 1). For z = 0, from is 66.
                    int from = (z + 1) * scratchWidth + 1;
                    int to = z * SIZE;
                    System.arraycopy(scratch, from, pixels, to, SIZE);
                    System.arraycopy(scratchDetail.ground, from, detail.ground, to, SIZE);
                    System.arraycopy(scratchDetail.zone, from, detail.zone, to, SIZE);
                    System.arraycopy(scratchDetail.water, from, detail.water, to, SIZE);
                    System.arraycopy(scratchDetail.biome, from, detail.biome, to, SIZE);
                }
                if (key.zones()) {
                    for (int i = 0; i < pixels.length; i++) {
                        AtlasZoneTag tag = AtlasZoneTag.byId(detail.zone[i]);
                        if (tag != AtlasZoneTag.WILDERNESS) {
                            // Each zone id sets one bit, so ids must stay below 32.
                            present |= 1 << tag.id();
                            pixels[i] = tint(pixels[i], AtlasMapRenderer.zoneColor(tag));
                        }
                    }
                }
                zonesPresent = present;
                // Stage is written last, so a reader seeing the new stage also sees the new
                // pixels.
                this.stage = stage;
            }
        }
    }

    /** One immutable structured sample copied from the published tile body. */
    public record Probe(float ground, AtlasZoneTag zone, byte water, int biome, int stage) {}

    private record Job(Tile tile, int stage, int priority, long order) {}

    /**
     * Create and start the worker pool.
     *
     * @param threads number of background workers
     * @param capacity tile count above which tiles no longer wanted are forgotten
     */
    public MapTiles(AtlasWorld world, int threads, int capacity) {
        this.world = Objects.requireNonNull(world, "world");
        if (threads < 1 || capacity < 1) {
            throw new IllegalArgumentException("threads and capacity must be positive");
        }
        this.capacity = capacity;
        for (int i = 0; i < threads; i++) {
            Thread worker = new Thread(this::work, "Atlas map #" + (i + 1));
            worker.setDaemon(true);
            // Daemon workers at reduced priority never keep the JVM alive and yield to foreground
            // threads.
            worker.setPriority(Thread.NORM_PRIORITY - 1);
            workers.add(worker);
            worker.start();
        }
    }

    /** Default worker count: one less than the available processors, between 1 and 6. */
    public static int defaultThreads() {
        return Math.clamp(Runtime.getRuntime().availableProcessors() - 1, 1, 6);
    }

    public AtlasWorld world() {
        return world;
    }

    /** The already known slot for {@code key}, without triggering rendering. */
    public @Nullable Tile tile(Key key) {
        return tiles.get(key);
    }

    /**
     * Replace the desired working set and its rendering priorities.
     *
     * <p>Sketches of all wanted tiles are queued before their drawings, each in list order. Beyond
     * the capacity, tiles no longer wanted are forgotten, least recently wanted first.
     */
    public synchronized void want(List<Key> keys) {
        if (closed) {
            return;
        }
        // wantedIn is set on every tile before generation advances. Otherwise a worker could
        // briefly see a still-wanted tile as dropped and abandon it.
        long now = generation.get() + 1L;
        List<Tile> wanted = new ArrayList<>(keys.size());
        for (Key key : keys) {
            Tile tile = tiles.computeIfAbsent(key, Tile::new);
            tile.wantedIn = now;
            wanted.add(tile);
        }
        generation.set(now);

        // Jobs from the previous set are discarded. Renders in progress stop through their drop
        // check.
        queue.clear();
        for (int i = 0; i < wanted.size(); i++) {
            Tile tile = wanted.get(i);
            // Tiles already sketched, or being sketched or drawn, get no new sketch job.
            if (tile.stage < SKETCHED && tile.drawing.get() < SKETCHED) {
                queue.add(new Job(tile, SKETCHED, i, orders.incrementAndGet()));
            }
        }
        for (int i = 0; i < wanted.size(); i++) {
            Tile tile = wanted.get(i);
            if (tile.stage < DRAWN && tile.drawing.get() < DRAWN) {
                queue.add(new Job(tile, DRAWN, wanted.size() + i, orders.incrementAndGet()));
            }
        }
        forgetBeyondCapacity(now);
    }

    /** Number of currently desired slots not yet fully drawn. */
    public int pending() {
        long now = generation.get();
        int count = 0;
        for (Tile tile : tiles.values()) {
            if (tile.wantedIn == now && tile.stage < DRAWN) {
                count++;
            }
        }
        return count;
    }

    private void forgetBeyondCapacity(long now) {
        // Only tiles outside the current set are removed, so a set larger than capacity stays
        // cached whole.
        int excess = tiles.size() - capacity;
        if (excess <= 0) {
            return;
        }
        List<Tile> old = new ArrayList<>();
        for (Tile tile : tiles.values()) {
            if (tile.wantedIn != now) {
                old.add(tile);
            }
        }
        old.sort(Comparator.comparingLong(tile -> tile.wantedIn));
        for (int i = 0; i < excess && i < old.size(); i++) {
            // Two-argument remove leaves a slot alone if the key now maps to a different tile.
            tiles.remove(old.get(i).key, old.get(i));
        }
    }

    private void work() {
        AtlasMapRenderer renderer = new AtlasMapRenderer(world);
        // One extra pixel per side for the halo above and to the left.
        int width = SIZE + 1;
        int[] scratch = new int[width * width];
        AtlasMapRenderer.Detail detail = new AtlasMapRenderer.Detail(width * width);
        while (!closed) {
            Job job;
            try {
                job = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            Tile tile = job.tile;
            // Skips work already published, or a stage another worker has claimed at the same or a
            // higher level.
            if (tile.stage >= job.stage || !claim(tile, job.stage)) {
                continue;
            }
            boolean published = false;
            try {
                BooleanSupplier dropped = () -> closed || tile.wantedIn != generation.get();
                Key key = tile.key;
                double bpp = key.blocksPerPixel();
                // Origins step back one pixel, so the halo samples the neighbouring tiles' edges.
                double originX = key.originX() - bpp;
                double originZ = key.originZ() - bpp;
                int rows = job.stage == SKETCHED
                        ? renderer.sketch(originX, originZ, bpp, width, width, scratch, detail, dropped)
                        : renderer.render(originX, originZ, bpp, width, width, scratch, detail,
                                key.mode(), key.zones(), dropped);
                // A cancelled render returns fewer rows and is never published.
                if (rows == width) {
                    tile.publish(job.stage, scratch, detail, width);
                    published = true;
                }
            } catch (RuntimeException e) {
                LOGGER.log(System.Logger.Level.ERROR, "Genesis: Atlas could not draw map tile " + tile.key, e);
                // A tile that failed to draw is not requeued.
                published = true;
            } finally {
                // Releases only this job's own claim. A higher claim taken meanwhile by another
                // worker stays in place.
                tile.drawing.compareAndSet(job.stage, EMPTY);
            }
            // want may have re-added the tile while this claim blocked requeueing, so the job is
            // put back if the tile is still wanted.
            if (!published && !closed && tile.wantedIn == generation.get() && tile.stage < job.stage) {
                queue.add(job);
            }
        }
    }

    private static boolean claim(Tile tile, int stage) {
        for (;;) {
            int current = tile.drawing.get();
            if (current >= stage) {
                return false;
            }
            // Raise the claimed stage only while no equal or higher stage is being drawn.
            if (tile.drawing.compareAndSet(current, stage)) {
                return true;
            }
        }
    }

    @Override
    public void close() {
        // Interrupting wakes workers blocked in take, and the closed flag stops them from taking
        // further jobs.
        closed = true;
        queue.clear();
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }

    private static int tint(int argb, int rgb) {
        // 72% original plus 28% zone color per channel. A channel of 200 blended with 0 gives 144.
        int r = (int) Math.round(((argb >> 16) & 0xFF) * (1.0 - ZONE_TINT) + ((rgb >> 16) & 0xFF) * ZONE_TINT);
        int g = (int) Math.round(((argb >> 8) & 0xFF) * (1.0 - ZONE_TINT) + ((rgb >> 8) & 0xFF) * ZONE_TINT);
        int b = (int) Math.round((argb & 0xFF) * (1.0 - ZONE_TINT) + (rgb & 0xFF) * ZONE_TINT);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
