package com.brarora.atlas.api;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Cross-plugin terrain and zone classification provider: height, zone tag, water,
 * climate, settlement and underground queries.
 */
public interface IAtlasTerrainProvider {

    /**
     * Query the surface height at the given world coordinates.
     *
     * @return the surface Y level
     */
    int getSurfaceHeight(int blockX, int blockZ);

    /**
     * Query the zone tag at the given world coordinates.
     * Returns {@link AtlasZoneTag#WILDERNESS} if no Atlas-driven classification exists.
     *
     * @return the zone tag
     */
    AtlasZoneTag getZoneTag(int blockX, int blockZ);

    /**
     * Query whether the given world coordinates are aquatic (ocean/river/lake).
     *
     * @return true if the column is aquatic
     */
    boolean isAquatic(int blockX, int blockZ);

    /**
     * Query the river/lake water surface level at the given world coordinates.
     * Returns NaN if no river/lake water.
     *
     * @return the water surface Y level, or NaN
     */
    float getRiverWaterLevel(int blockX, int blockZ);

    // ---- Climate queries ----

    /**
     * The mean annual temperature at the given world coordinates.
     *
     * @return mean temperature, or NaN when no atlas is bound
     */
    float getMeanTemperature(int blockX, int blockZ);

    /**
     * The annual humidity at the given world coordinates.
     *
     * @return humidity, or NaN when no atlas is bound
     */
    float getHumidity(int blockX, int blockZ);

    // ---- Settlement graph queries ----

    /**
     * Get the settlement site at or near the given world coordinates.
     *
     * @return the site descriptor, or null if no settlement here
     */
    @Nullable
    SettlementSite getSiteAt(int blockX, int blockZ);

    /**
     * Get the zone data for a chunk: all 16x16 column zone tags + any settlement sites in the chunk.
     *
     * @return the chunk zone data
     */
    ChunkZones getChunkZones(int chunkX, int chunkZ);

    /**
     * Get all settlement sites within the given world bounding box.
     *
     * @return list of settlement sites overlapping the region (may be empty)
     */
    List<SettlementSite> getSitesWithin(int minX, int minZ, int maxX, int maxZ);

    /**
     * Find the nearest settlement site with the given zone tag within the search radius.
     *
     * @param centerX     search center X
     * @param centerZ     search center Z
     * @param targetTag   the zone tag to find
     * @param maxDistance search radius in blocks
     * @return the nearest matching site, or empty if none in range
     */
    Optional<SettlementSite> findNearestSite(int centerX, int centerZ, AtlasZoneTag targetTag, int maxDistance);

    // ---- Underground geometry queries ----

    /**
     * Query the subterranean structure, if any, that owns the given block.
     *
     * @return the owning structure, or {@code null} if nothing underground lives here
     */
    @Nullable UndergroundSpace getUndergroundSpaceAt(int blockX, int blockY, int blockZ);

    /**
     * The subterranean zone tag at the given coordinates (or {@link AtlasZoneTag#WILDERNESS}).
     */
    default AtlasZoneTag getUndergroundTag(int blockX, int blockY, int blockZ) {
        // Resolves the full space just to read its tag. A caller that also needs the geometry
        // should call getUndergroundSpaceAt once and reuse the result. With no atlas bound, the
        // provider in this mod returns null here, so this method yields WILDERNESS.
        final UndergroundSpace space = getUndergroundSpaceAt(blockX, blockY, blockZ);
        // A space whose own tag is WILDERNESS reads the same as no space at all. Use
        // getUndergroundSpaceAt to tell the two apart.
        return space == null ? AtlasZoneTag.WILDERNESS : space.tag();
    }

    /**
     * All underground structures overlapping the given world bounding box.
     */
    List<UndergroundSpace> getUndergroundSpacesWithin(int minX, int minZ, int maxX, int maxZ);

    /**
     * Find the nearest underground structure with the given zone tag within the search radius.
     *
     * @param centerX     search center X
     * @param centerZ     search center Z
     * @param targetTag   the zone tag to find
     * @param maxDistance search radius in blocks
     * @return the nearest matching structure, or empty if none in range
     */
    Optional<UndergroundSpace> findNearestUndergroundSpace(int centerX, int centerZ,
                                                           AtlasZoneTag targetTag, int maxDistance);
}
