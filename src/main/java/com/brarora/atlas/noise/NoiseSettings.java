/*
 * Holds an immutable set of noise parameters whose compact constructor rejects invalid values, so
 * every instance, whether from the simplex factory or a with-method, passes the same checks. Each
 * with-method copies all components except the ones it replaces and goes back through the
 * constructor, so a bad replacement throws IllegalArgumentException instead of yielding invalid
 * settings.
 */
package com.brarora.atlas.noise;

/**
 * Parameter set shared by noise sources.
 */
public record NoiseSettings(
        /** Seed of the field. */
        int seed,

        /** Base frequency; must be positive and finite. */
        double frequency,

        /** Underlying noise type. */
        NoiseType type,

        /** How octaves are combined. */
        FractalType fractal,

        /** Octaves, 1..16. */
        int octaves,

        /** Frequency multiplier between octaves. */
        double lacunarity,

        /** Amplitude multiplier between octaves. */
        double gain,

        /** Octave weighting strength, 0..1. */
        double weightedStrength
) {

    /**
     * Underlying noise type.
     */
    public enum NoiseType {
        SIMPLEX,
        PERLIN,
        VALUE
    }

    public enum FractalType {
        /** Single octave. */
        NONE,
        /** Plain sum of octaves. */
        FBM,
        /** Ridged combination of octaves. */
        RIDGED
    }

    /**
     * Seed is never checked, so any int is accepted; every other component is checked below.
     */
    public NoiseSettings {
        if (type == null || fractal == null) {
            throw new IllegalArgumentException("noise type and fractal type are required");
        }
        // The negated form also rejects NaN, because NaN > 0.0 is false; positive infinity is
        // caught by isFinite.
        if (!(frequency > 0.0 && Double.isFinite(frequency))) {
            throw new IllegalArgumentException("frequency must be a positive finite number: " + frequency);
        }
        // Octaves are limited to 1..16 whatever the fractal type, so NONE with 3 octaves is still
        // accepted.
        if (octaves < 1 || octaves > 16) {
            throw new IllegalArgumentException("octaves must be within 1..16: " + octaves);
        }
        if (!(lacunarity > 0.0 && Double.isFinite(lacunarity))) {
            throw new IllegalArgumentException("lacunarity must be a positive finite number: " + lacunarity);
        }
        if (!(gain > 0.0 && Double.isFinite(gain))) {
            throw new IllegalArgumentException("gain must be a positive finite number: " + gain);
        }
        // Written as a negated range so NaN fails too; 0.0 and 1.0 are both allowed.
        if (!(weightedStrength >= 0.0 && weightedStrength <= 1.0)) {
            throw new IllegalArgumentException("weightedStrength must be within 0..1: " + weightedStrength);
        }
    }

    /**
     * Simplex noise with no fractal: one octave, lacunarity 2.0, gain 0.5,
     * weighted strength 0.
     */
    public static NoiseSettings simplex(int seed, double frequency) {
        // Frequency is still validated here, so simplex(7, 0.0) throws.
        return new NoiseSettings(seed, frequency, NoiseType.SIMPLEX, FractalType.NONE, 1, 2.0, 0.5, 0.0);
    }

    public NoiseSettings withType(NoiseType newType) {
        return new NoiseSettings(this.seed, this.frequency, newType,
                this.fractal, this.octaves, this.lacunarity, this.gain, this.weightedStrength);
    }

    /**
     * Octaves and fractal change together, so both are checked against the current lacunarity,
     * gain and weighted strength in one construction.
     */
    public NoiseSettings withFractal(FractalType newFractal, int newOctaves) {
        return new NoiseSettings(this.seed, this.frequency, this.type,
                newFractal, newOctaves, this.lacunarity, this.gain, this.weightedStrength);
    }

    /**
     * Both values are re-validated; for example, a gain of 0.0 throws even if the lacunarity is
     * fine.
     */
    public NoiseSettings withOctaveScaling(double newLacunarity, double newGain) {
        return new NoiseSettings(this.seed, this.frequency, this.type,
                this.fractal, this.octaves, newLacunarity, newGain, this.weightedStrength);
    }

    public NoiseSettings withWeightedStrength(double newWeightedStrength) {
        return new NoiseSettings(this.seed, this.frequency, this.type,
                this.fractal, this.octaves, this.lacunarity, this.gain, newWeightedStrength);
    }

    public NoiseSettings withSeed(int newSeed) {
        return new NoiseSettings(newSeed, this.frequency, this.type,
                this.fractal, this.octaves, this.lacunarity, this.gain, this.weightedStrength);
    }

    public NoiseSettings withFrequency(double newFrequency) {
        return new NoiseSettings(this.seed, newFrequency, this.type,
                this.fractal, this.octaves, this.lacunarity, this.gain, this.weightedStrength);
    }
}
