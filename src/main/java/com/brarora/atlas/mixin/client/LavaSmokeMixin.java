package com.brarora.atlas.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.LavaFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Sends campfire smoke up from high lava that lies open to the sky. */
@Mixin(LavaFluid.class)
public abstract class LavaSmokeMixin {

    /**
     * One in eight animate ticks of a qualifying lava block tries to smoke.
     */
    @Unique
    private static final int GENESIS_ATLAS$SMOKE_CHANCE = 8;

    /** How far above sea level lava has to sit before it smokes. */
    @Unique
    private static final int GENESIS_ATLAS$ABOVE_SEA = 32;

    /**
     * The random argument is hooked at the head only to run beside animateTick. It is returned as
     * it came, but the draws taken here advance it before vanilla's own lava effects read it.
     */
    @ModifyVariable(method = "animateTick", at = @At("HEAD"), argsOnly = true)
    private RandomSource genesisAtlas$smoke(
        RandomSource random,
        @Local(argsOnly = true) Level level,
        @Local(argsOnly = true) BlockPos pos
    ) {
        if (random.nextInt(GENESIS_ATLAS$SMOKE_CHANCE) == 0
            && pos.getY() >= level.getSeaLevel() + GENESIS_ATLAS$ABOVE_SEA
            // Only lava that is the topmost block of its column, with nothing above it.
            && level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) == pos.getY() + 1) {
            // Rises 0.07 per tick from a random point over the block's top face, starting 1.1
            // above its base.
            level.addAlwaysVisibleParticle(
                ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                pos.getX() + random.nextDouble(), pos.getY() + 1.1D, pos.getZ() + random.nextDouble(),
                0.0D, 0.07D, 0.0D);
        }
        return random;
    }
}
