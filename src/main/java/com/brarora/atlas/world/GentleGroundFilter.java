/*
 * Filters feature placements by height and local slope: for each candidate origin it reads the
 * generation-time surface height two blocks north, south, west and east, and hands them, with the
 * origin's Y and the configured limits, to GentleGround.accepts, which makes the decision. The
 * codec builds the filter from data fields max_y and max_rise.
 */
package com.brarora.atlas.world;

import com.brarora.atlas.worldgen.surface.GentleGround;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Accepts a placement only where it is low enough and the ground around it is gentle
 * enough, judged by the surface heights two blocks out on each side.
 */
public final class GentleGroundFilter extends PlacementFilter {

    public static final MapCodec<GentleGroundFilter> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.INT.fieldOf("max_y").forGetter(filter -> filter.maxY),
        Codec.intRange(0, 64).fieldOf("max_rise").forGetter(filter -> filter.maxRise)
    ).apply(instance, GentleGroundFilter::new));

    private final int maxY;
    private final int maxRise;

    public GentleGroundFilter(int maxY, int maxRise) {
        this.maxY = maxY;
        this.maxRise = maxRise;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos origin) {
        int x = origin.getX();
        int z = origin.getZ();
        // With reach 2, an origin at x 10, z 20 probes (10, 18), (10, 22), (8, 20) and (12, 20).
        int reach = 2;
        // The worldgen heightmap variant is used because placement runs during chunk generation.
        Heightmap.Types ground = Heightmap.Types.WORLD_SURFACE_WG;

        return GentleGround.accepts(
            origin.getY(),
            this.maxY,
            this.maxRise,
            context.getHeight(ground, x, z - reach),
            context.getHeight(ground, x, z + reach),
            context.getHeight(ground, x - reach, z),
            context.getHeight(ground, x + reach, z)
        );
    }

    @Override
    public PlacementModifierType<?> type() {
        return AtlasWorldType.GENTLE_GROUND.get();
    }
}
