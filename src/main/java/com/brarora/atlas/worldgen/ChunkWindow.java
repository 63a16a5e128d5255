/*
 * Holds column data for an 18x18 square: one 16x16 chunk plus a one-column border, filled by
 * AtlasWorld.fillWindow. Local chunk coordinates pass through index, which adds one on each axis,
 * so the neighbour offsets used by slope and riverStep (±1 and ±SIZE) stay inside the arrays for
 * any local coordinate from 0 to 15.
 */
package com.brarora.atlas.worldgen;

import com.brarora.atlas.worldgen.surface.ColumnComposer;
import com.brarora.atlas.worldgen.surface.GroundOverride;

public final class ChunkWindow {

    public static final int SIZE = 16 + 2;
    public static final int AREA = SIZE * SIZE;

    public static final float RIVERSIDE = 4f;

    public final float[] heights = new float[AREA];
    public final float[] water = new float[AREA];
    public final float[] edges = new float[AREA];
    public final float[] flows = new float[AREA * 3];
    public final float[] channels = new float[AREA];
    public final float[] bends = new float[AREA];
    public final float[] shores = new float[AREA];
    public final float[] lava = new float[AREA];
    public final GroundOverride[] ground = new GroundOverride[AREA];
    public final float[] ranges = new float[AREA];
    public final float[] flutes = new float[AREA];
    public final float[] faces = new float[AREA];

    float seaLevel;

    /**
     * (0,0) maps to 19 and (15,15) to 304; adding SIZE reaches 322, still below AREA 324.
     */
    public static int index(int localX, int localZ) {
        return (localZ + 1) * SIZE + localX + 1;
    }

    /**
     * Height a neighbour sees: the highest of ground, water and lava, never below sea level, so
     * open sea reads as flat.
     */
    private float standing(int w) {
        float h = heights[w];
        float wl = water[w];
        if (wl > h) {
            h = wl;
        }
        float lv = lava[w];
        if (lv > h) {
            h = lv;
        }
        return Math.max(h, seaLevel);
    }

    /**
     * Largest height step to the four edge neighbours; a column at 70 beside one whose water
     * stands at 66 gives 4.
     */
    public float slope(int localX, int localZ) {
        int w = index(localX, localZ);
        float h = standing(w);
        float steepest = Math.abs(h - standing(w - 1));
        steepest = Math.max(steepest, Math.abs(h - standing(w + 1)));
        steepest = Math.max(steepest, Math.abs(h - standing(w - SIZE)));
        return Math.max(steepest, Math.abs(h - standing(w + SIZE)));
    }

    /**
     * A NaN edge compares false, so it never counts as riverside.
     */
    public boolean riverside(int localX, int localZ) {
        return edges[index(localX, localZ)] <= RIVERSIDE;
    }

    public static final float RIPARIAN_REACH = 8f;

    public static final float RIPARIAN_RISE = 3f;

    public boolean riparian(int localX, int localZ) {
        return !Float.isNaN(bankRise(localX, localZ));
    }

    // Height above the nearby shore for dry columns close to a river, or NaN when out of reach.
    public float bankRise(int localX, int localZ) {
        int w = index(localX, localZ);
        float edge = edges[w];
        float shore = shores[w];
        if (edge > 0f && edge <= RIPARIAN_REACH && Float.isNaN(water[w]) && !Float.isNaN(shore)) {
            float rise = heights[w] - shore;
            return rise >= 0f && rise <= RIPARIAN_RISE ? rise : Float.NaN;
        }
        return Float.NaN;
    }

    // Water top of this column if any neighbour's water surface lies lower, else Integer.MIN_VALUE.
    public int riverStep(ColumnComposer columns, int localX, int localZ) {
        int w = index(localX, localZ);
        if (Float.isNaN(water[w])) {
            return Integer.MIN_VALUE;
        }
        int top = columns.waterTop(heights[w], water[w]);
        if (top == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (!below(columns, w - 1, top) && !below(columns, w + 1, top) && !below(columns, w - SIZE, top)
                && !below(columns, w + SIZE, top)) {
            return Integer.MIN_VALUE;
        }
        return top;
    }

    private boolean below(ColumnComposer columns, int w, int top) {
        int neighbour = columns.waterTop(heights[w], water[w]);
        return neighbour != Integer.MIN_VALUE && neighbour < top;
    }

}
