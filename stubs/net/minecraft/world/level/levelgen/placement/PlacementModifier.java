// Stand-in for Minecraft's PlacementModifier: turns a feature's origin into the positions it is placed at.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {

    /** Reads and writes any registered modifier as an object with its "type". */
    public static final Codec<PlacementModifier> CODEC =
            BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.dispatchCodec(PlacementModifier::type, PlacementModifierType::codec);

    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin);

    public abstract PlacementModifierType<?> type();
}
