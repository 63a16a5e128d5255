package com.brarora.atlas.worldgen.surface;

import org.jspecify.annotations.Nullable;

/**
 * Reusable scratch for one column's material runs, cleared per column.
 */
public final class ColumnLayers {

    /** The most runs one column holds. */
    static final int CAPACITY = 9;

    /** The thickest snow mantle, in layers. */
    public static final int MAX_SNOW_LAYERS = 7;

    /**
     * These arrays hold at most CAPACITY runs between clears; a tenth add throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] from = new int[CAPACITY];
    private final int[] to = new int[CAPACITY];
    private final SurfaceMaterial[] material = new SurfaceMaterial[CAPACITY];
    private int count;

    /** Where the solid column rests. */
    int solidTop;
    /** Top of the surface column's water layer; {@code > solidTop} means the column is wet. */
    int waterTop;
    /** Top of the lava fill; {@code > solidTop} means the column is lava-sealed. */
    int lavaTop = Integer.MIN_VALUE;

    /** The tone of this column's stone face. */
    FaceTone faceTone = FaceTone.COOL;
    /** The column's small height jitter for the face tone. */
    float faceShift;

    /** Snow layers wanted on top of the column, or 0. */
    int snowLayers;

    /**
     * solidTop, waterTop and lavaTop are left as they were, so each column must set them. The old
     * run arrays are not wiped; count alone bounds reads.
     */
    void clear() {
        count = 0;
        faceTone = FaceTone.COOL;
        faceShift = 0.0f;
        snowLayers = 0;
    }

    /**
     * @param fromY bottom of the band
     * @param toY top, inclusive
     */
    void add(int fromY, int toY, SurfaceMaterial runMaterial) {
        // A single-block band (fromY == toY) is kept.
        if (toY < fromY) {
            return; // an inverted band has nothing to draw
        }
        from[count] = fromY;
        to[count] = toY;
        material[count] = runMaterial;
        count++;
    }

    public int runs() {
        return count;
    }

    /**
     * The run index must be below runs(); higher slots still hold data from earlier columns.
     */
    public int from(int run) {
        return from[run];
    }

    public int to(int run) {
        return to[run];
    }

    public SurfaceMaterial material(int run) {
        return material[run];
    }

    /** Where the solid column rests. */
    public int solidTop() {
        return solidTop;
    }

    public int waterTop() {
        return waterTop;
    }

    /** Top of the column's lava fill, or below {@code solidTop} for none. */
    public int lavaTop() {
        return lavaTop;
    }

    /**
     * The material that fills {@code [fromY, toY]} if one run contains it.
     * A band crossing a run boundary answers null, and so does
     * {@link SurfaceMaterial#ROCK_FACE}.
     */
    public @Nullable SurfaceMaterial uniformBetween(int fromY, int toY) {
        // If runs overlap, the earliest one added that contains fromY answers.
        for (int run = 0; run < count; run++) {
            if (fromY >= from[run] && fromY <= to[run]) {
                return toY <= to[run] && material[run] != SurfaceMaterial.ROCK_FACE
                        ? material[run]
                        : null;
            }
        }
        return null;
    }

    public FaceTone faceTone() {
        return faceTone;
    }

    public int snowLayers() {
        return snowLayers;
    }

    public float faceShift() {
        return faceShift;
    }

    /** What this column put at {@code y}, or null if nothing. */
    public @Nullable SurfaceMaterial materialAt(int y) {
        for (int run = 0; run < count; run++) {
            if (y >= from[run] && y <= to[run]) {
                return material[run];
            }
        }
        return null;
    }
}
