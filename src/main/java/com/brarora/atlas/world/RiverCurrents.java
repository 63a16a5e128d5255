package com.brarora.atlas.world;

import com.brarora.atlas.worldgen.river.ChunkCurrents;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Which way the water is moving at a spot, kept as a chunk attachment.
 *
 * <p>On the client each synced attachment is filed by its chunk position and
 * the vector query reads that, rather than asking the level for a chunk. The
 * server queries the level's already loaded chunks.
 */
public final class RiverCurrents {

    /**
     * Told when a chunk's currents arrive on the client.
     */
    @FunctionalInterface
    public interface Arrival {
        void arrived(int chunkX, int chunkZ, ChunkCurrents currents);
    }

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "genesis_atlas");

    /** What a chunk without a river reads as. */
    private static final ChunkCurrents NONE = new ChunkCurrents.Builder().build();

    /**
     * Saved as one raw byte field holding the same bytes the sync handler sends.
     */
    private static final MapCodec<ChunkCurrents> CODEC = Codec.BYTE_BUFFER
            .xmap(RiverCurrents::fromBuffer, c -> ByteBuffer.wrap(c.toBytes()))
            .fieldOf("currents");

    /**
     * Only chunks that went through store carry the attachment; NONE is the holder's default
     * value.
     */
    public static final Supplier<AttachmentType<ChunkCurrents>> TYPE = ATTACHMENTS.register(
            "river_currents",
            () -> AttachmentType.<ChunkCurrents>builder(() -> NONE)
                    .serialize(CODEC)
                    .sync(new Sync())
                    .build());

    /**
     * The client's currents by chunk. The lock covers the write; the field is
     * replaced whole so a reader taking it sees one consistent map.
     */
    private static volatile Long2ObjectOpenHashMap<ChunkCurrents> client = new Long2ObjectOpenHashMap<>();

    /**
     * One cached vector per heading and speed step, so the same object is
     * handed out each time.
     */
    private static final AtomicReferenceArray<Vec3> VECTORS =
            new AtomicReferenceArray<>(65536);

    /**
     * Only one listener is kept; each onArrival call replaces the last one.
     */
    private static volatile @Nullable Arrival arrived;

    private RiverCurrents() {
    }

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** A chunk with no flowing block gets no attachment. */
    static void store(final ChunkAccess chunk, final ChunkCurrents.Builder currents) {
        // Leaving river-less chunks without data lets getExistingDataOrNull return null for them,
        // so at returns null without reading cells.
        if (!currents.isEmpty()) chunk.setData(TYPE.get(), currents.build());
    }

    /**
     * The flow vector at a block, or null where there is no current.
     */
    @Nullable
    public static Vec3 at(final BlockGetter level, final BlockPos pos) {
        final int x = pos.getX();
        final int z = pos.getZ();
        final ChunkCurrents currents;
        // A Level reads its loaded chunks; any other getter reads the client map.
        if (level instanceof Level world) {
            // The existing chunk, never a fresh load.
            final LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
            currents = chunk == null ? null : chunk.getExistingDataOrNull(TYPE.get());
        } else {
            final Long2ObjectOpenHashMap<ChunkCurrents> known = client;
            // When nothing has been filed yet, this skips building the key.
            currents = known.isEmpty() ? null : known.get(ChunkPos.pack(x >> 4, z >> 4));
        }
        // The & 15 gives the column inside the chunk, also for negative coordinates: x = -1 is
        // chunk -1, column 15.
        if (currents == null || !currents.flowsAt(x & 15, pos.getY(), z & 15)) return null;

        return vector(currents.heading(x & 15, z & 15), currents.speedStep(x & 15, z & 15));
    }

    static Vec3 vector(final int heading, final int speedStep) {
        // Heading and speedStep must each be 0..255 to fit the 65536 slots; heading 3 with step 10
        // is slot 778.
        final int index = heading * 256 + speedStep;
        Vec3 vector = VECTORS.get(index);
        // Filled lazily without a lock; two threads may each build the vector, and both build
        // equal values.
        if (vector == null) {
            // 256 headings around the full circle
            final double angle = heading * (Math.PI * 2 / 256);
            final double speed = ChunkCurrents.speedOf(speedStep);
            vector = new Vec3(Math.cos(angle) * speed, 0, Math.sin(angle) * speed);
            VECTORS.set(index, vector);
        }
        return vector;
    }

    public static void onArrival(final Arrival listener) {
        arrived = listener;
    }

    /** Client eviction of one chunk's currents. */
    public static synchronized void forget(final int chunkX, final int chunkZ) {
        final long key = ChunkPos.pack(chunkX, chunkZ);
        // An absent chunk costs no copy.
        if (client.containsKey(key)) {
            // Copy on write: a reader still holding the old map keeps its full contents.
            final Long2ObjectOpenHashMap<ChunkCurrents> copy = new Long2ObjectOpenHashMap<>(client);
            copy.remove(key);
            client = copy;
        }
    }

    public static synchronized void forgetAll() {
        client = new Long2ObjectOpenHashMap<>();
    }

    /** The whole map is replaced at once, so a reader never sees a half-written one. */
    private static synchronized void file(final int chunkX, final int chunkZ, final ChunkCurrents currents) {
        // Sized for one more entry; a chunk filed again overwrites its earlier currents.
        final Long2ObjectOpenHashMap<ChunkCurrents> copy = new Long2ObjectOpenHashMap<>(client.size() + 1);
        copy.putAll(client);
        copy.put(ChunkPos.pack(chunkX, chunkZ), currents);
        client = copy;
    }

    /**
     * Reads through a duplicate so the caller's buffer position is left alone, and copies only the
     * remaining bytes.
     */
    private static ChunkCurrents fromBuffer(final ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return ChunkCurrents.fromBytes(bytes);
    }

    private static final class Sync implements AttachmentSyncHandler<ChunkCurrents> {
        @Override
        public void write(final RegistryFriendlyByteBuf buffer, final ChunkCurrents attachment, final boolean initialSync) {
            // The full bytes are sent every time, whether or not this is the initial sync.
            buffer.writeByteArray(attachment.toBytes());
        }

        @Override
        public ChunkCurrents read(final IAttachmentHolder holder, final RegistryFriendlyByteBuf buffer, @Nullable final ChunkCurrents oldValue) {
            final ChunkCurrents currents = ChunkCurrents.fromBytes(buffer.readByteArray());
            // Only chunk holders are filed and reported. Filing comes first, so a listener that
            // calls at sees the new currents.
            if (holder instanceof LevelChunk chunk) {
                final ChunkPos pos = chunk.getPos();
                file(pos.x(), pos.z(), currents);
                // Read once so the null check and the call use the same listener.
                final Arrival listener = arrived;
                if (listener != null) listener.arrived(pos.x(), pos.z(), currents);
            }
            return currents;
        }
    }
}
