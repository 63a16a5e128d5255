// Stand-in for Minecraft's RandomState: the per-world noise state handed to generators. Here it only
// carries the climate sampler handed to biome sources.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {

    private final Climate.Sampler sampler = new Climate.Sampler();

    public static RandomState create(long seed) {
        return new RandomState();
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
