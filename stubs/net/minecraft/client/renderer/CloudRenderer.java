// Stand-in for Minecraft's CloudRenderer: keeps the cloud cells around the camera that a mesh would be
// built from (no drawing). The pattern pans 0.03 blocks per tick; the cells are rebuilt when the
// camera enters another cell or changes side of the cloud layer, or when a rebuild is asked for.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CloudRenderer {
    /** The cloud pattern, width by height cells of 12 blocks, row-major; a cell of 0 is clear sky. */
    public record TextureData(long[] cells, int width, int height) {
    }

    /** A cell the mesh holds, relative to the camera's cell. */
    public record Cell(int relativeX, int relativeZ, long data) {
    }

    private static final float CELL = 12.0F;
    private static final float THICKNESS = 4.0F;
    private static final int RADIUS = 16;

    private boolean needsRebuild = true;
    private @Nullable TextureData texture;
    private int builtCellX = Integer.MIN_VALUE;
    private int builtCellZ = Integer.MIN_VALUE;
    private int builtLayer;
    private final List<Cell> cells = new ArrayList<>();

    public CloudRenderer(@Nullable TextureData texture) {
        this.texture = texture;
    }

    public void render(int color, float bottomY, Vec3 cameraPosition, long gameTime, float partialTicks) {
        TextureData data = texture;
        if (data == null) return;
        float offset = (gameTime % (400L * data.width())) + partialTicks;
        double cloudX = cameraPosition.x + offset * 0.03F;
        double cloudZ = cameraPosition.z + 3.96F;
        double widthBlocks = data.width() * CELL;
        double heightBlocks = data.height() * CELL;
        cloudX -= Mth.floor(cloudX / widthBlocks) * widthBlocks;
        cloudZ -= Mth.floor(cloudZ / heightBlocks) * heightBlocks;
        int cellX = Mth.floor(cloudX / CELL);
        int cellZ = Mth.floor(cloudZ / CELL);
        // -1 below the layer, 0 inside it, 1 above: which faces a mesh would show.
        int layer = cameraPosition.y < bottomY ? -1 : cameraPosition.y > bottomY + THICKNESS ? 1 : 0;
        if (needsRebuild || cellX != builtCellX || cellZ != builtCellZ || layer != builtLayer) {
            needsRebuild = false;
            builtCellX = cellX;
            builtCellZ = cellZ;
            builtLayer = layer;
            cells.clear();
            for (int relativeZ = -RADIUS; relativeZ <= RADIUS; relativeZ++) {
                for (int relativeX = -RADIUS; relativeX <= RADIUS; relativeX++) {
                    tryBuildCell(data, cellX, cellZ, relativeX, layer, relativeZ);
                }
            }
        }
    }

    private void tryBuildCell(TextureData data, int cellX, int cellZ, int relativeCellX, int layer, int relativeCellZ) {
        int x = Math.floorMod(cellX + relativeCellX, data.width());
        int z = Math.floorMod(cellZ + relativeCellZ, data.height());
        long cellData = data.cells()[z * data.width() + x];
        if (cellData != 0L) cells.add(new Cell(relativeCellX, relativeCellZ, cellData));
    }

    /** The cells of the last build. */
    public List<Cell> cells() {
        return List.copyOf(cells);
    }
}
