package com.brarora.atlas.api;

/**
 * Zone classification tags.
 * <ul>
 *   <li>Default: {@link #WILDERNESS}</li>
 *   <li>Levelled settlements: {@link #METROPOLIS} through {@link #MILITARY_FACILITY}</li>
 *   <li>Natural features: {@link #MOUNTAIN_PASS} through {@link #CANYON_ENCLAVE}</li>
 *   <li>Underground: {@link #UNDERGROUND_BUNKER} and above</li>
 * </ul>
 */
public enum AtlasZoneTag {
    /**
     * The ids are explicit rather than ordinals, and the range checks below depend on them staying
     * contiguous per group. A new tag must go in the right range, get the next id and be added to
     * byId.
     */
    WILDERNESS(0, "wilderness", 0.0F),
    METROPOLIS(1, "metropolis", 0.02F),
    SUBURBAN(2, "suburban", 0.05F),
    HIGHWAY_CORRIDOR(3, "highway_corridor", 0.04F),
    RURAL_OUTPOST(4, "rural_outpost", 0.08F),
    MILITARY_FACILITY(5, "military_facility", 0.01F),
    MOUNTAIN_PASS(6, "mountain_pass", 0.0F),
    DAM_RESERVOIR(7, "dam_reservoir", 0.0F),
    HARBOR_INLET(8, "harbor_inlet", 0.0F),
    CANYON_ENCLAVE(9, "canyon_enclave", 0.0F),
    UNDERGROUND_BUNKER(10, "underground_bunker", 0.0F),
    SUBWAY_CORRIDOR(11, "subway_corridor", 0.0F),
    MILITARY_SHELTER(12, "military_shelter", 0.0F);

    private final int id;
    private final String serializedName;
    private final float occurrenceWeight;

    AtlasZoneTag(int id, String serializedName, float occurrenceWeight) {
        this.id = id;
        this.serializedName = serializedName;
        this.occurrenceWeight = occurrenceWeight;
    }

    public int id() {
        return this.id;
    }

    public String serializedName() {
        return this.serializedName;
    }

    public float occurrenceWeight() {
        return this.occurrenceWeight;
    }

    /**
     * Whether this zone is eligible for settlement densification.
     * Every tag except {@link #WILDERNESS} is a candidate.
     */
    public boolean isSettlementCandidate() {
        // This includes natural and underground tags, not only the levelled settlement tags.
        return this != WILDERNESS;
    }

    /**
     * Whether this zone is part of a levelled settlement area.
     */
    public boolean isLevelled() {
        return this.id >= METROPOLIS.id && this.id <= MILITARY_FACILITY.id;
    }

    /**
     * Whether this zone is a natural feature.
     */
    public boolean isNatural() {
        return this.id >= MOUNTAIN_PASS.id && this.id <= CANYON_ENCLAVE.id;
    }

    /**
     * Whether this zone is a subsurface structure (bunkers, subway, shelters).
     */
    public boolean isUnderground() {
        // The upper end is open, so any tag with an id above 10 counts as underground.
        return this.id >= UNDERGROUND_BUNKER.id;
    }

    public static AtlasZoneTag byId(int id) {
        // Any id not listed, including 0, negatives and unknown values from newer data, maps to
        // WILDERNESS instead of throwing.
        return switch (id) {
            case 1 -> METROPOLIS;
            case 2 -> SUBURBAN;
            case 3 -> HIGHWAY_CORRIDOR;
            case 4 -> RURAL_OUTPOST;
            case 5 -> MILITARY_FACILITY;
            case 6 -> MOUNTAIN_PASS;
            case 7 -> DAM_RESERVOIR;
            case 8 -> HARBOR_INLET;
            case 9 -> CANYON_ENCLAVE;
            case 10 -> UNDERGROUND_BUNKER;
            case 11 -> SUBWAY_CORRIDOR;
            case 12 -> MILITARY_SHELTER;
            default -> WILDERNESS;
        };
    }
}
