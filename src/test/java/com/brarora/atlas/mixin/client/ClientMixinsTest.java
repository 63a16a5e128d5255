/*
 * Calls the client mixins' own methods by reflection on anonymous subclasses, feeding each the
 * arguments its woven target would. The cloud test passes the render head's bottom, camera, time
 * and partial ticks, then loads a tall client chunk. The same head call then flags a rebuild, and
 * the cell filter empties the cell over that chunk. The lava test runs the smoke hook 400 times
 * for each of three lava blocks and checks that only the open one high above the sea gives
 * particles.
 */
package com.brarora.atlas.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.client.CloudTerrain;
import com.brarora.atlas.client.TestClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The mixins cannot be woven here, so their own methods are called the way the
 * woven targets would call them, on instances made outside the mixin system.
 */
class ClientMixinsTest {

    /**
     * Invokes the first declared method with this name, whatever its parameters, so each name used
     * here must belong to a single method of the type.
     */
    private static Object call(Object mixin, Class<?> type, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        // The mixin's private fields are opened so the test can set its pattern and read its
        // rebuild flag directly.
        Field field = CloudRendererMixin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** What the woven head of CloudRenderer.render hands the mixin, argument by argument. */
    private static void renderHead(CloudRendererMixin clouds, float bottom, Vec3 camera, long gameTime, float partialTicks)
            throws ReflectiveOperationException {
        Class<?> type = CloudRendererMixin.class;
        // Each capture hook hands back the value it is given for the woven call to use, so each
        // return must equal its argument.
        assertEquals(bottom, call(clouds, type, "genesisAtlas$captureBottom", bottom));
        assertEquals(partialTicks, call(clouds, type, "genesisAtlas$capturePartialTicks", partialTicks));
        assertSame(camera, call(clouds, type, "genesisAtlas$captureCamera", camera));
        assertEquals(gameTime, call(clouds, type, "genesisAtlas$captureGameTime", gameTime));
    }

    private static long cell(CloudRendererMixin clouds, long data, int relativeX, int relativeZ) throws ReflectiveOperationException {
        // The filter takes packed cell data and returns it unchanged, or 0 for a cell it empties.
        return (long) call(clouds, CloudRendererMixin.class, "genesisAtlas$partAroundLand", data, relativeX, relativeZ);
    }

    private static LevelChunk tallChunk(ClientLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                chunk.setBlockState(new BlockPos(chunkX * 16 + x, 199, chunkZ * 16 + z), Blocks.STONE.defaultBlockState(), 0);
            }
        }
        return chunk;
    }

    @Test
    void cloudCellsInsideTerrainAreEmptiedAndTerrainAboveTheCloudsAsksForARebuild() throws ReflectiveOperationException {
        TestClient.boot();
        // The cloud table is static and shared, so chunks left by other tests are cleared first.
        CloudTerrain.get().clear();
        ClientLevel level = TestClient.joinLevel();
        // An empty anonymous subclass gives a mixin instance without the mixin system.
        CloudRendererMixin clouds = new CloudRendererMixin() {
        };
        // The cell filter needs this pattern to find its origin; it is cleared again below to show
        // the other case.
        field("texture").set(clouds, new CloudRenderer.TextureData(4, 4));
        // Camera x 100 in a 48-block pattern sits 4 blocks into cell 0, so the build origin is
        // x 96; z -3.96 plus the pattern's 3.96 shift is the pattern's start.
        Vec3 camera = new Vec3(100, 100, -3.96F);

        renderHead(clouds, 192f, camera, 0L, 0f);
        // No chunk reaches above the bottom 192 yet, so the head leaves the rebuild flag clear.
        assertFalse(field("needsRebuild").getBoolean(clouds));
        // Chunk (6, 0) covers x 96..111 and reaches y 200, above the cloud bottom.
        level.getChunkSource().replaceWithPacketData(tallChunk(level, 6, 0));
        renderHead(clouds, 192f, camera, 0L, 0f);
        // The same head call now sees chunk (6, 0) above the bottom and raises the flag.
        assertTrue(field("needsRebuild").getBoolean(clouds));

        // The cell at the origin spans chunk 6; two cells west it only meets chunks 3 to 5.
        assertEquals(0L, cell(clouds, 7L, 0, 0));
        assertEquals(7L, cell(clouds, 7L, -2, 0));
        // Without the pattern there is no origin, and the cell is kept.
        field("texture").set(clouds, null);
        assertEquals(7L, cell(clouds, 7L, 0, 0));
    }

    @Test
    void lavaSmokesOnlyWhereItLiesOpenHighAboveTheSea() throws ReflectiveOperationException {
        ClientLevel level = TestClient.joinLevel();
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(0, 0));
        // Sea level is 63, so high lies 32 blocks above it and low 31, and the smoke threshold
        // falls between them.
        BlockPos high = new BlockPos(2, 63 + 32, 2);
        BlockPos low = new BlockPos(4, 63 + 31, 4);
        BlockPos covered = new BlockPos(6, 120, 6);
        for (BlockPos pos : List.of(high, low, covered)) chunk.setBlockState(pos, Blocks.LAVA.defaultBlockState(), 0);
        // Stone directly above covered keeps it from lying open, though it sits far above the sea.
        chunk.setBlockState(covered.atY(121), Blocks.STONE.defaultBlockState(), 0);
        level.getChunkSource().replaceWithPacketData(chunk);

        LavaSmokeMixin lava = new LavaSmokeMixin() {
        };
        // A fixed seed makes the number of puffs repeat from run to run.
        RandomSource random = new LegacyRandomSource(7L);
        for (BlockPos pos : List.of(high, low, covered)) {
            for (int tick = 0; tick < 400; tick++) {
                // The hook hands back the random it was given.
                assertSame(random, call(lava, LavaSmokeMixin.class, "genesisAtlas$smoke", random, level, pos));
            }
        }

        List<ClientLevel.Particle> smoke = level.particles();
        // About one animate tick in eight smokes.
        assertTrue(smoke.size() > 20 && smoke.size() < 90, "smoke: " + smoke.size());
        for (ClientLevel.Particle puff : smoke) {
            assertSame(ParticleTypes.CAMPFIRE_COSY_SMOKE, puff.type());
            assertTrue(puff.alwaysShow());
            // Every puff starting within block column x 2, z 2 shows that none came from low or
            // covered.
            assertTrue(puff.x() >= 2 && puff.x() < 3 && puff.z() >= 2 && puff.z() < 3);
            // Puffs start at 96.1, a tenth of a block above the top of the lava block at y 95.
            assertEquals(96.1, puff.y(), 1e-9);
            assertEquals(List.of(0.0, 0.07, 0.0), List.of(puff.xSpeed(), puff.ySpeed(), puff.zSpeed()));
        }
    }
}
