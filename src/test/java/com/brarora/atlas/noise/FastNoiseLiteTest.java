/*
 * Checks the noise sampler for each noise type combined with each fractal type. A parameterized
 * test walks each combination through range, determinism, seeding and continuity checks. A second
 * test confirms that each variant gives its own field, including changed octave counts, weighted
 * strengths and octave scaling. A third compares the chunk fill with single samples. Fields are
 * compared as fingerprints: 2D and 3D values at points drawn from a fixed-seed Random, so equal
 * settings must give equal arrays.
 */
package com.brarora.atlas.noise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.noise.NoiseSettings.FractalType;
import com.brarora.atlas.noise.NoiseSettings.NoiseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class FastNoiseLiteTest {

    /**
     * Frequency is 1/16 in every variant, and the last three arguments are fixed at 2.0, 0.5 and
     * 0.5. Octaves are 1 when there is no fractal and 4 otherwise.
     */
    private static NoiseSettings settings(int seed, NoiseType type, FractalType fractal) {
        return new NoiseSettings(seed, 1.0 / 16.0, type, fractal, fractal == FractalType.NONE ? 1 : 4, 2.0, 0.5, 0.5);
    }

    /**
     * Pairs each NoiseType with each FractalType, all on seed 1234. This list feeds both the
     * parameterized test and the distinctness test.
     */
    static Stream<NoiseSettings> everyTypeAndFractal() {
        return Stream.of(NoiseType.values())
                .flatMap(type -> Stream.of(FractalType.values()).map(fractal -> settings(1234, type, fractal)));
    }

    /** Values at fixed scattered points: [0] in 2D, [1] in 3D. */
    private static float[][] fingerprint(FastNoiseLite noise) {
        // Seed 99 fixes the 200 points, so two fingerprints line up index for index. x and z span
        // -1000..1000 and y spans 0..300, and the 2D sample drops y.
        Random random = new Random(99);
        float[][] values = new float[2][200];
        for (int i = 0; i < 200; i++) {
            double x = random.nextDouble() * 2000 - 1000, y = random.nextDouble() * 300, z = random.nextDouble() * 2000 - 1000;
            values[0][i] = noise.sample(x, z);
            values[1][i] = noise.sample(x, y, z);
        }
        return values;
    }

    /** Two fields differ in 2D and in 3D. */
    private static void assertDiffer(float[][] a, float[][] b, String what) {
        // A single differing value per dimension is enough to pass.
        assertFalse(Arrays.equals(a[0], b[0]), what + " (2D)");
        assertFalse(Arrays.equals(a[1], b[1]), what + " (3D)");
    }

    @ParameterizedTest
    @MethodSource("everyTypeAndFractal")
    void staysInRangeIsDeterministicSeededAndContinuous(NoiseSettings s) {
        FastNoiseLite noise = new FastNoiseLite(s);
        Random random = new Random(7);
        // min starts at 1 and max at -1, so the first sample in range moves both bounds.
        double[] min = {1, 1}, max = {-1, -1};
        for (int i = 0; i < 50_000; i++) {
            // 50,000 points over ±500,000 in x and z and -64..336 in y.
            double x = random.nextDouble() * 1e6 - 5e5, y = random.nextDouble() * 400 - 64, z = random.nextDouble() * 1e6 - 5e5;
            float[] v = {noise.sample(x, z), noise.sample(x, y, z)};
            for (int d = 0; d < 2; d++) {
                assertTrue(v[d] >= -1f && v[d] <= 1f, s + " gave " + v[d]);
                min[d] = Math.min(min[d], v[d]);
                max[d] = Math.max(max[d], v[d]);
            }
        }
        // The range is really used, not squeezed towards zero.
        for (int d = 0; d < 2; d++) {
            // The span must exceed 0.8 of the 2.0-wide allowed range in each dimension. d + 2
            // turns index 0 and 1 into the 2D and 3D labels.
            assertTrue(max[d] - min[d] > 0.8, s + " spans only " + min[d] + ".." + max[d] + " in " + (d + 2) + "D");
        }

        float[][] field = fingerprint(noise);
        // A second instance built from the same settings must match exactly, so sampling cannot
        // depend on per-instance state.
        assertArrayEquals(field, fingerprint(new FastNoiseLite(s)));
        // Changing the seed by one must change both fields.
        assertDiffer(field, fingerprint(new FastNoiseLite(s.withSeed(1235))), "seed ignored by " + s);

        // A walk in small steps across many lattice cells never jumps.
        float last2 = noise.sample(-300, 70), last3 = noise.sample(-300, 0, 70);
        double jump = 0;
        for (int i = 1; i <= 100_000; i++) {
            // Over 100,000 steps x moves from -300 to -100, which is 200 blocks or 12.5 noise
            // units at frequency 1/16. z moves 130 blocks and y moves 70.
            double x = -300 + i * 0.002, y = i * 0.0007, z = 70 + i * 0.0013;
            float v2 = noise.sample(x, z), v3 = noise.sample(x, y, z);
            jump = Math.max(jump, Math.max(Math.abs(v2 - last2), Math.abs(v3 - last3)));
            last2 = v2;
            last3 = v3;
        }
        // The largest difference between neighbouring steps, in either dimension, must stay under
        // 0.01.
        assertTrue(jump < 0.01, s + " jumps by " + jump);
    }

    @Test
    void everyTypeFractalOctaveCountAndWeightingGivesItsOwnField() {
        // Copied into an ArrayList so the extra variants can be appended.
        List<NoiseSettings> variants = new ArrayList<>(everyTypeAndFractal().toList());
        NoiseSettings fbm = settings(1234, NoiseType.SIMPLEX, FractalType.FBM);
        NoiseSettings ridged = settings(1234, NoiseType.SIMPLEX, FractalType.RIDGED);
        // Two octaves instead of the helper's four.
        variants.add(fbm.withFractal(FractalType.FBM, 2));
        variants.add(fbm.withWeightedStrength(0.0));
        variants.add(fbm.withWeightedStrength(1.0));
        variants.add(ridged.withWeightedStrength(0.0));
        variants.add(fbm.withOctaveScaling(3.0, 0.5));
        variants.add(fbm.withOctaveScaling(2.0, 0.8));
        List<float[][]> fields = variants.stream().map(v -> fingerprint(new FastNoiseLite(v))).toList();
        // Every pair is compared, which is n(n-1)/2 checks.
        for (int a = 0; a < fields.size(); a++) {
            for (int b = a + 1; b < fields.size(); b++) {
                assertDiffer(fields.get(a), fields.get(b), variants.get(a) + " equals " + variants.get(b));
            }
        }
    }

    @Test
    void chunkFillEqualsColumnSamples() {
        // Seed -77, frequency 1/28 and two FBM octaves, unlike the helper's settings.
        FastNoiseLite noise = new FastNoiseLite(NoiseSettings.simplex(-77, 1.0 / 28.0).withFractal(FractalType.FBM, 2));
        float[] out = new float[256];
        // The origin chunk, a chunk with a negative x, and one far from the origin.
        for (int[] chunk : new int[][] {{0, 0}, {-1, 3}, {12_345, -67_890}}) {
            noise.fillChunk2D(out, chunk[0], chunk[1]);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // out is row-major by z, at index z * 16 + x, and a chunk's first block is
                    // chunk * 16. Floats are compared exactly, so the fill must give the same
                    // value as sample does for each column.
                    assertEquals(noise.sample(chunk[0] * 16 + x, chunk[1] * 16 + z), out[z * 16 + x]);
                }
            }
        }
    }
}
