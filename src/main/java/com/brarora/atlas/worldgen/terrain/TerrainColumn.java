package com.brarora.atlas.worldgen.terrain;

import com.brarora.atlas.worldgen.landform.LandformKind;
import com.brarora.atlas.worldgen.surface.GroundOverride;

/** Sampled column data beyond a bare height. */
public final class TerrainColumn {
    /**
     * The clamped continentalness, -1 to 1, used for this column's height.
     */
    public float continentalness;
    /**
     * The mountain mask, 0 to 1: the belt times the inland gate.
     */
    public float mountain;
    /** Floodplain blend 0 to 1. */
    public float floodplain;

    /** Canyon strength 0 to 1. */
    public float canyon;

    /** The landform (or NONE, with weight 0) this column leans toward. */
    public LandformKind landform = LandformKind.NONE;

    /** The lean toward the landform above, 0 to 1. */
    public float landformWeight;

    /** The water level the landform declares, NaN where it declares none. */
    public float landformWater = Float.NaN;

    /** The lava level the landform declares, NaN where it declares none. */
    public float landformLava = Float.NaN;

    /** The water the landform holds at this column, NaN where it holds none. */
    public float landformHold = Float.NaN;

    /** Ground override for the column, from a landform or a mountain face. */
    public GroundOverride landformGround = GroundOverride.NONE;

    /** Face steepness of the relief; 0 where no relief applies. */
    public float face;

    /** Fluting across the slope, positive on ridge spines; 0 where no relief applies. */
    public float flute;

    /**
     * The final surface after landforms, the ceiling ease and the clamp; equal to the value
     * compose returned.
     */
    public float height;
}
