// Stand-in for Minecraft's Climate: only the sampler type biome sources are asked with. The stand-in's
// worlds have no climate noise of their own, so the sampler carries nothing.
package net.minecraft.world.level.biome;

public final class Climate {

    private Climate() {
    }

    public static final class Sampler {
    }
}
