package com.brarora.atlas.world;

import com.brarora.atlas.worldgen.surface.ColumnLayers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Keeps the snow depth a chunk's columns were given and lays it down later.
 *
 * <p>The per-column layer counts are stored in a data attachment on the chunk, which is
 * saved with it, until {@link #settle(ChunkAccess)} places them on the surface.
 */
public final class RangeSnow {

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "genesis_atlas");

    /** Chunk-sized, indexed z * 16 + x. */
    private static final int AREA = 16 * 16;

    /**
     * Stored as a byte buffer under layers. Decoding copies it into a fresh 256-byte array.
     */
    private static final MapCodec<byte[]> CODEC =
        Codec.BYTE_BUFFER.xmap(RangeSnow::fromBuffer, ByteBuffer::wrap).fieldOf("layers");

    /**
     * A fresh attachment is 256 zeros, meaning no snow in any column.
     */
    public static final Supplier<AttachmentType<byte[]>> TYPE = ATTACHMENTS.register(
        "range_snow",
        () -> AttachmentType.<byte[]>builder(() -> new byte[AREA]).serialize(CODEC).build()
    );

    /** Bare ground from which a lone snow layer is cleared when no snow was booked. */
    private static final Set<Block> BARE = Set.of(
        Blocks.STONE, Blocks.ANDESITE, Blocks.DIORITE, Blocks.CALCITE, Blocks.TUFF,
        Blocks.GRANITE, Blocks.COBBLESTONE, Blocks.GRAVEL, Blocks.COARSE_DIRT
    );

    /** Surface blocks that take booked snow: everything in {@link #BARE} and more. */
    private static final Set<Block> GROUND = Set.of(
        Blocks.STONE, Blocks.ANDESITE, Blocks.DIORITE, Blocks.CALCITE, Blocks.TUFF,
        Blocks.GRANITE, Blocks.COBBLESTONE, Blocks.GRAVEL, Blocks.COARSE_DIRT,
        Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.SNOW_BLOCK, Blocks.MOSS_BLOCK
    );

    private RangeSnow() {
    }

    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    /** Books the chunk's snow layer counts on the chunk; nothing is stored when there is no snow. */
    static void keep(ChunkAccess chunk, ColumnLayers[] layers) {
        byte[] snow = null;
        // The layers array needs at least 256 entries, in z * 16 + x order.
        for (int i = 0; i < AREA; i++) {
            int count = layers[i].snowLayers();
            if (count <= 0) {
                continue;
            }
            // Allocated at the first snowy column, so a chunk with no snow carries no attachment.
            if (snow == null) {
                snow = new byte[AREA];
            }
            // Stored as a signed byte. A count above 127 wraps negative, which settle then treats
            // as no snow. settle passes every value straight into the layer property.
            snow[i] = (byte) count;
        }
        if (snow != null) {
            chunk.setData(TYPE.get(), snow);
        }
    }

    /** Lays the chunk's booked snow over its surface and removes the booking. */
    static void settle(ChunkAccess chunk) {
        // Removing the booking means a second settle finds none and only clears lone layers.
        byte[] snow = chunk.hasData(TYPE.get()) ? chunk.<byte[]>removeData(TYPE.get()) : null;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();

        for (int i = 0; i < AREA; i++) {
            // Example: index 37 gives x 5 and z 2.
            int localX = i & 15;
            int localZ = i >> 4;
            int x = minX + localX;
            int z = minZ + localZ;
            // The top is read as the column's highest block. When that block is a snow layer, the
            // ground sits one below it.
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
            BlockState state = chunk.getBlockState(at.set(x, top, z));

            int wanted = snow == null ? 0 : snow[i];
            boolean frost = state.is(Blocks.SNOW);
            int ground = frost ? top - 1 : top;
            BlockState below = chunk.getBlockState(at.set(x, ground, z));

            // Booked snow goes directly above the ground and overwrites any layer standing there.
            // Ground outside GROUND gets none.
            if (wanted > 0 && GROUND.contains(below.getBlock())) {
                // Replaces any standing layer with the booked depth.
                chunk.setBlockState(at.set(x, ground + 1, z),
                    Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, wanted), 0);
                // Blocks with a snowy state are switched to it so their tops match the snow above.
                if (below.hasProperty(SnowyBlock.SNOWY)) {
                    chunk.setBlockState(at.set(x, ground, z), below.setValue(SnowyBlock.SNOWY, true), 0);
                }
            } else if (frost && state.getValue(SnowLayerBlock.LAYERS) == 1 && BARE.contains(below.getBlock())) {
                // A lone layer on bare ground with no snow booked is cleared.
                chunk.setBlockState(at.set(x, top, z), Blocks.AIR.defaultBlockState(), 0);
            }
        }
    }

    private static byte[] fromBuffer(ByteBuffer buffer) {
        byte[] out = new byte[AREA];
        // A shorter saved buffer leaves the remaining columns at 0, and a longer one is cut to 256
        // bytes.
        buffer.get(out, 0, Math.min(AREA, buffer.remaining()));
        return out;
    }
}
