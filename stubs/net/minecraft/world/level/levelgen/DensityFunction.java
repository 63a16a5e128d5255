// Stand-in for Minecraft's DensityFunction: a density at a block position.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {

    double compute(FunctionContext context);

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }
}
