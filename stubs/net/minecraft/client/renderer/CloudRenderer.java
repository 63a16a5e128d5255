// Stand-in for Minecraft's CloudRenderer: the fields and methods the mod's cloud mixin names. Nothing
// draws clouds here.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CloudRenderer {
    /** The cloud pattern's size: width by height cells of 12 blocks. */
    public record TextureData(int width, int height) {
    }

    private boolean needsRebuild = true;
    private @Nullable TextureData texture;

    public void render(int color, float bottomY, Vec3 cameraPosition, long gameTime, float partialTicks) {
    }

    private void tryBuildCell(TextureData data, int cellX, int cellZ, int relativeCellX, int layer, int relativeCellZ) {
    }
}
