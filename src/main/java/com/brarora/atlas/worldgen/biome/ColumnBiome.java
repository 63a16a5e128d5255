package com.brarora.atlas.worldgen.biome;

import com.brarora.atlas.worldgen.surface.SurfaceCover;

import org.jspecify.annotations.Nullable;

/**
 * The biome data of a block column: its surface biome and cover, its ground height, and the
 * cave biomes below it. See {@link BiomeChooser#atHeight(ColumnBiome, int)}.
 */
public final class ColumnBiome {

	public BiomeRole surface = BiomeRole.PLAINS;
	public SurfaceCover cover = SurfaceCover.SOIL;
	/**
	 * Settlement-flattened ground height, stored as raw float bits when packed.
	 */
	public float height;
	/**
	 * Lets atHeight return the deep dark below y = -10.
	 */
	public boolean deepDark;
	/** The cave biome under the column, or null for none. */
	public @Nullable BiomeRole cave;
}
