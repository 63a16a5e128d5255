// Stand-in for Minecraft's LavaFluid: only its client-side animation hook, the mod's mixin target.
// Vanilla's own pops, drips and sounds are not reproduced.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public class LavaFluid extends Fluid {

    public LavaFluid() {
        super("lava");
    }

    public void animateTick(Level level, BlockPos pos, FluidState state, RandomSource random) {
    }
}
