package com.brarora.atlas.api;

import java.util.List;
import java.util.Objects;

/**
 * Zones over one 16×16 chunk column area: a zone byte per column plus the sites whose radius
 * reaches into the chunk.
 */
public final class ChunkZones {

    private final int chunkX;
    private final int chunkZ;
    private final byte[] tags;
    private final int[] counts;
    private final AtlasZoneTag dominant;
    private final List<SettlementSite> sites;

    /** @param tags 256 zone ids indexed {@code localZ * 16 + localX} */
    public ChunkZones(int chunkX, int chunkZ, byte[] tags, List<SettlementSite> sites) {
        if (tags.length != 256) {
            throw new IllegalArgumentException(
                    "a chunk has 256 columns, got " + tags.length);
        }
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // Copied so that later writes to the caller's array cannot change tags or put counts out
        // of step with them.
        this.tags = tags.clone();
        this.sites = List.copyOf(Objects.requireNonNull(sites, "sites"));

        // Indexed by ordinal. Unknown ids count as WILDERNESS through byId, so the counts always
        // sum to 256.
        int[] counts = new int[AtlasZoneTag.values().length];
        for (byte tag : this.tags) {
            // Bytes are signed: a stored id above 127 arrives negative and counts as WILDERNESS.
            counts[AtlasZoneTag.byId(tag).ordinal()]++;
        }
        this.counts = counts;

        // Ties break toward the lower serialized id.
        AtlasZoneTag most = AtlasZoneTag.WILDERNESS;
        for (AtlasZoneTag tag : AtlasZoneTag.values()) {
            // The strict comparison keeps the earlier constant on a tie. For example, 128
            // METROPOLIS and 128 SUBURBAN columns give METROPOLIS.
            if (counts[tag.ordinal()] > counts[most.ordinal()]) {
                most = tag;
            }
        }
        this.dominant = most;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    /** @param localX the column within the chunk, 0..15 */
    public AtlasZoneTag tagAt(int localX, int localZ) {
        Objects.checkIndex(localX, 16);
        Objects.checkIndex(localZ, 16);
        // Same as localZ * 16 + localX, since the checks above hold localX below 16.
        return AtlasZoneTag.byId(this.tags[(localZ << 4) | localX]);
    }

    /** Columns carrying the given zone. */
    public int columns(AtlasZoneTag tag) {
        return counts[tag.ordinal()];
    }

    /** The zone covering the most columns; {@link AtlasZoneTag#WILDERNESS} when nothing reaches. */
    public AtlasZoneTag dominant() {
        return dominant;
    }

    /** Whether any column of this chunk is not wilderness. */
    public boolean isReserved() {
        // Unknown ids count as wilderness here as well.
        return counts[AtlasZoneTag.WILDERNESS.ordinal()] < 256;
    }

    /** The sites whose radius reaches into this chunk. */
    public List<SettlementSite> sites() {
        return sites;
    }
}
