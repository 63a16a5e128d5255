package com.brarora.atlas.mixin.client;

import com.brarora.atlas.client.CloudTerrain;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Keeps a cloud cell from being built where it sits inside terrain.
 *
 * <p>Culling happens where the cells are built, once per texel, in
 * {@code tryBuildCell}.</p>
 *
 * <p>The cell's world position is not available as an argument: it is reached
 * from the build origin, which depends on the camera position and on how far
 * the pattern has scrolled. That is why the render arguments are captured
 * first and stored, then reused per cell.</p>
 */
@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
    @Shadow private boolean needsRebuild;
    @Shadow private CloudRenderer.@Nullable TextureData texture;

    @Unique private double genesisAtlas$cameraX;
    @Unique private double genesisAtlas$cameraZ;
    @Unique private long genesisAtlas$gameTime;
    @Unique private float genesisAtlas$partialTicks;
    @Unique private float genesisAtlas$bottom;

    /** World origin of the cell the build started from, resolved once per render. */
    @Unique private double genesisAtlas$originX;
    @Unique private double genesisAtlas$originZ;
    @Unique private boolean genesisAtlas$originKnown;

    /**
     * Records the cloud bottom height and forces a mesh rebuild when the
     * terrain tracker asks for one.
     */
    @ModifyVariable(
            method = "render",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float genesisAtlas$captureBottom(float bottomY) {
        this.genesisAtlas$bottom = bottomY;
        // Clearing the flag makes the first non-empty cell of this render recompute the origin
        // from the values captured at the start of this render.
        this.genesisAtlas$originKnown = false;
        if (CloudTerrain.get().needsRebuild(bottomY, System.nanoTime())) {
            this.needsRebuild = true;
        }
        return bottomY;
    }

    @ModifyVariable(
            method = "render",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1
    )
    private float genesisAtlas$capturePartialTicks(float partialTicks) {
        this.genesisAtlas$partialTicks = partialTicks;
        return partialTicks;
    }

    /**
     * With no ordinal, this matches only while render takes a single Vec3 argument.
     */
    @ModifyVariable(
            method = "render",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 genesisAtlas$captureCamera(Vec3 cameraPosition) {
        this.genesisAtlas$cameraX = cameraPosition.x;
        this.genesisAtlas$cameraZ = cameraPosition.z;
        return cameraPosition;
    }

    @ModifyVariable(
            method = "render",
            at = @At("HEAD"),
            argsOnly = true
    )
    private long genesisAtlas$captureGameTime(long gameTime) {
        this.genesisAtlas$gameTime = gameTime;
        return gameTime;
    }

    /**
     * Turns the encoded cell into an empty one (zero) when its world position
     * is buried in terrain at the cloud bottom height.
     */
    @ModifyVariable(
            method = "tryBuildCell",
            at = @At("STORE"),
            ordinal = 0
    )
    private long genesisAtlas$partAroundLand(
            long cellData,
            @Local(argsOnly = true, ordinal = 2) int relativeCellX,
            @Local(argsOnly = true, ordinal = 4) int relativeCellZ
    ) {
        // Zero is already an empty cell. Without the texture there are no pattern dimensions to
        // locate the origin from.
        if (cellData == 0L || this.texture == null) {
            return cellData;
        }
        if (!this.genesisAtlas$originKnown) {
            this.genesisAtlas$locateMesh(this.texture);
        }
        // Each cell spans 12 blocks: with originX -30 and relativeCellX 3, minX is 6.
        double minX = this.genesisAtlas$originX + relativeCellX * CloudTerrain.CELL;
        double minZ = this.genesisAtlas$originZ + relativeCellZ * CloudTerrain.CELL;
        return CloudTerrain.get().buried(minX, minZ, this.genesisAtlas$bottom) ? 0L : cellData;
    }

    /**
     * Reproduces the way {@code render} pans the sky so the world coordinate
     * under the build origin is known.
     */
    @Unique
    private void genesisAtlas$locateMesh(CloudRenderer.TextureData clouds) {
        // At 0.03 blocks per tick, 400 ticks pan one 12-block cell, so the modulo wraps after
        // exactly one pattern width.
        float cloudOffset = (this.genesisAtlas$gameTime % (400L * clouds.width()))
                + this.genesisAtlas$partialTicks;
        double cloudX = this.genesisAtlas$cameraX + cloudOffset * 0.03F;
        double cloudZ = this.genesisAtlas$cameraZ + 3.96F;
        double widthBlocks = clouds.width() * CloudTerrain.CELL;
        double heightBlocks = clouds.height() * CloudTerrain.CELL;
        // The floor-based wrap keeps negative coordinates in range: cloudX -5 with a 10-cell
        // pattern (120 blocks) becomes 115.
        cloudX -= Mth.floor(cloudX / widthBlocks) * widthBlocks;
        cloudZ -= Mth.floor(cloudZ / heightBlocks) * heightBlocks;
        int cellX = Mth.floor(cloudX / CloudTerrain.CELL);
        int cellZ = Mth.floor(cloudZ / CloudTerrain.CELL);
        // The origin is the camera minus its offset inside the current cell: cloudX 115 gives
        // cellX 9 and originX = cameraX - 7.
        this.genesisAtlas$originX = this.genesisAtlas$cameraX
                - (float) (cloudX - cellX * 12.0F);
        this.genesisAtlas$originZ = this.genesisAtlas$cameraZ
                - (float) (cloudZ - cellZ * 12.0F);
        this.genesisAtlas$originKnown = true;
    }
}
