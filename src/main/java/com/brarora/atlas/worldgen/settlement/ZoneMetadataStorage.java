package com.brarora.atlas.worldgen.settlement;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.ChunkZones;
import com.brarora.atlas.api.SettlementSite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Caches per-chunk zone metadata built from the settlement and natural site finders.
 */
public final class ZoneMetadataStorage {
    
    /**
     * Caps the cache at 4096 chunks; removeEldestEntry drops the least recently used entry once a
     * put takes the size past this.
     */
    private static final int CACHED_CHUNKS = 4096;

    private final SettlementZoneFinder finder;
    private final @Nullable StrategicSiteFinder natural;
    /** LRU by access order: the least recently used chunk is evicted first. */
    private final Map<Long, ChunkZones> chunks = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, ChunkZones> eldest) {
            return size() > CACHED_CHUNKS;
        }
    };
    
    public ZoneMetadataStorage(SettlementZoneFinder finder) {
        this(finder, null);
    }

    public ZoneMetadataStorage(SettlementZoneFinder finder, @Nullable StrategicSiteFinder natural) {
        this.finder = Objects.requireNonNull(finder, "finder");
        this.natural = natural;
    }

    public SettlementZoneFinder finder() {
        return finder;
    }

    public @Nullable StrategicSiteFinder natural() {
        return natural;
    }

    /** The settlement zone at the point, falling back to natural sites in wilderness. */
    public AtlasZoneTag zoneAt(int blockX, int blockZ) {
        AtlasZoneTag tag = finder.zoneAt(blockX, blockZ);

        if (tag == AtlasZoneTag.WILDERNESS && natural != null) {
            tag = natural.zoneAt(blockX, blockZ);
        }

        return tag;
    }

    /** The site under the point: settlements outrank natural places. */
    public @Nullable SettlementSite siteAt(int blockX, int blockZ) {
        SettlementSite site = finder.siteAt(blockX, blockZ);
        if (site == null && natural != null) {
            site = natural.siteAt(blockX, blockZ);
        }
        return site;
    }

    public ChunkZones chunk(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits. chunkZ is masked to the low 32 so a negative Z does not
        // sign-extend over X. For example, (1, -1) gives 0x00000001_FFFFFFFF.
        long key = ((long) chunkX << 32) ^ (chunkZ & 0xFFFF_FFFFL);
        synchronized (chunks) {
            ChunkZones cached = chunks.get(key);
            if (cached != null) {
                return cached;
            }
        }

        // The tags are built outside the lock so slow sampling does not block other threads. Two
        // threads may build the same chunk; putIfAbsent keeps the first, and both return that one
        // instance.
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        byte[] tags = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Index i is z * 16 + x within the chunk. The byte cast keeps only the low 8 bits of
            // the id.
            tags[i] = (byte) zoneAt(baseX + (i & 15), baseZ + (i >> 4)).id();
        }

        ChunkZones zones = new ChunkZones(chunkX, chunkZ, tags,
                sitesWithin(baseX, baseZ, baseX + 15, baseZ + 15));

        synchronized (chunks) {
            ChunkZones raced = chunks.putIfAbsent(key, zones);
            return raced != null ? raced : zones;
        }
    }

    /**
     * Every site whose footprint, including its blend margin, reaches the
     * inclusive block rectangle.
     */
    public List<SettlementSite> sitesWithin(int minX, int minZ, int maxX, int maxZ) {
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("empty rectangle");
        }

        // Each 1024-block cell holds at most one settlement. One extra ring of cells is scanned so
        // sites centred next door whose footprint reaches in are still found.
        int grid = SettlementZoneFinder.GRID;
        List<SettlementSite> found = new ArrayList<>();
        for (int cz = Math.floorDiv(minZ, grid) - 1; cz <= Math.floorDiv(maxZ, grid) + 1; cz++) {
            for (int cx = Math.floorDiv(minX, grid) - 1; cx <= Math.floorDiv(maxX, grid) + 1; cx++) {
                SettlementSite site = finder.siteInCell(cx, cz);
                if (site != null && reaches(site, minX, minZ, maxX, maxZ)) {
                    found.add(site);
                }
            }
        }

        if (natural != null) {
            found.addAll(natural.sitesWithin(minX, minZ, maxX, maxZ));
        }
        return found;
    }

    /**
     * The nearest site of the given type whose edge lies within
     * {@code maxDistance} of the point.
     *
     * <p>Wilderness and underground types are refused, not searched.
     */
    public Optional<SettlementSite> nearestSite(double x, double z, AtlasZoneTag tag, int maxDistance) {
        if (tag == AtlasZoneTag.WILDERNESS) {
            throw new IllegalArgumentException("wilderness is not a site");
        }
        if (tag.isUnderground()) {
            throw new IllegalArgumentException(tag + " lies underground: ask for the nearest underground space");
        }
        if (tag.isNatural()) {
            return natural == null ? Optional.empty() : natural.nearest(x, z, tag, maxDistance);
        }

        int grid = SettlementZoneFinder.GRID;
        // For example, maxDistance 1500 gives 2 cells on each side, a 5 by 5 scan around the
        // point's cell.
        int cells = maxDistance / grid + 1;
        int cellX = Math.floorDiv((int) Math.floor(x), grid);
        int cellZ = Math.floorDiv((int) Math.floor(z), grid);

        SettlementSite best = null;
        // Starting at maxDistance drops anything farther. Because the test is <=, a tie goes to
        // the later cell in z-then-x order.
        double bestDistance = maxDistance;
        for (int cz = cellZ - cells; cz <= cellZ + cells; cz++) {
            for (int cx = cellX - cells; cx <= cellX + cells; cx++) {
                SettlementSite site = finder.siteInCell(cx, cz);
                if (site == null || site.tag() != tag) {
                    continue;
                }

                // Distance is measured to the footprint's edge and is 0 inside it.
                double distance = Math.max(0, site.axisDistance(x, z) - site.radius());
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = site;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Whether the site's footprint plus blend reaches the block box: its axis
     * crosses the box, or the nearest of its endpoints and the box corners
     * lies within reach.
     */
    static boolean reaches(SettlementSite site, int minX, int minZ, int maxX, int maxZ) {
        double reach = site.radius() + site.blend();
        // The max edges get +1.0 because block maxX covers [maxX, maxX + 1).
        double x0 = minX, z0 = minZ, x1 = maxX + 1.0, z1 = maxZ + 1.0;
        double ax = site.centerX() - site.halfLength() * site.dirX();
        double az = site.centerZ() - site.halfLength() * site.dirZ();
        double bx = site.centerX() + site.halfLength() * site.dirX();
        double bz = site.centerZ() + site.halfLength() * site.dirZ();

        if (crosses(ax, az, bx, bz, x0, z0, x1, z1)) {
            return true;
        }

        // Short of the axis crossing the box, compare the axis endpoints'
        // distance to the box and the box corners' distance to the axis.
        double nearest = Math.min(
                pointToBox(ax, az, x0, z0, x1, z1),
                pointToBox(bx, bz, x0, z0, x1, z1));
        nearest = Math.min(nearest, Math.min(site.axisDistance(x0, z0), site.axisDistance(x1, z0)));
        nearest = Math.min(nearest, Math.min(site.axisDistance(x0, z1), site.axisDistance(x1, z1)));
        // The test is strict: a gap of exactly the reach does not count.
        return nearest < reach;
    }

    /** Distance from a point to the box, zero inside it. */
    private static double pointToBox(double x, double z, double x0, double z0, double x1, double z1) {
        double dx = Math.max(Math.max(x0 - x, 0.0), x - x1);
        double dz = Math.max(Math.max(z0 - z, 0.0), z - z1);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Liang-Barsky clip: whether the segment from A to B meets the box. */
    private static boolean crosses(double ax, double az, double bx, double bz,
                                           double x0, double z0, double x1, double z1) {
        double dx = bx - ax, dz = bz - az;
        double enter = 0.0, leave = 1.0;
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {ax - x0, x1 - ax, az - z0, z1 - az};
        for (int i = 0; i < 4; i++) {
            // The segment runs parallel to this edge, so it misses the box only if it lies outside
            // that edge.
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0.0) enter = Math.max(enter, t);
                else leave = Math.min(leave, t);
            }
        }
        // The entry and exit parameters overlap, so some part of the segment lies in the box;
        // merely touching an edge counts.
        return enter <= leave;
    }

}
