/*
 * Pairs each ground cover with the material laid on top of a column and the material under it.
 * CoverField copies one cover per column into a chunk's output array, and callers read the two
 * materials through the accessors.
 */
package com.brarora.atlas.worldgen.surface;

public enum SurfaceCover {

    // Grass over dirt
    SOIL(SurfaceMaterial.GRASS, SurfaceMaterial.DIRT),
    SAND(SurfaceMaterial.SAND, SurfaceMaterial.SANDSTONE),
    RED_SAND(SurfaceMaterial.RED_SAND, SurfaceMaterial.TERRACOTTA),
    GRAVEL(SurfaceMaterial.GRAVEL, SurfaceMaterial.STONE),
    /**
     * Both layers use the same material, as MUD does.
     */
    STONE(SurfaceMaterial.STONE, SurfaceMaterial.STONE),
    SNOW(SurfaceMaterial.SNOW, SurfaceMaterial.DIRT),
    MYCELIUM(SurfaceMaterial.MYCELIUM, SurfaceMaterial.DIRT),
    PODZOL(SurfaceMaterial.PODZOL, SurfaceMaterial.DIRT),
    MUD(SurfaceMaterial.MUD, SurfaceMaterial.MUD);

    private final SurfaceMaterial top;
    private final SurfaceMaterial under;

    SurfaceCover(SurfaceMaterial top, SurfaceMaterial under) {
        this.top = top;
        this.under = under;
    }

    public SurfaceMaterial top() {
        return top;
    }

    // What sits under the top block
    public SurfaceMaterial under() {
        return under;
    }
}
