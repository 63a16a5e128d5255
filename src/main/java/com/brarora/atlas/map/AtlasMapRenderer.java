/*
 * Shades world columns into ARGB map pixels, written row major, and can also record the surface
 * data behind each pixel. render samples each column through the world and picks a color by
 * precedence: lava, then biome or inland water, then hillshaded height. It can then paint zone
 * boundaries over that color. sketch shades base heights only. Both keep the current and previous
 * row of heights, and of zones, in scratch arrays that are swapped after each row, so hillshade
 * and outlines can read the neighbours above and to the left without sampling them again. Those
 * arrays and the column and river sample holders are instance fields, so concurrent calls must not
 * share one instance.
 */
package com.brarora.atlas.map;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.biome.BiomeChooser;
import com.brarora.atlas.worldgen.biome.BiomeRole;
import com.brarora.atlas.worldgen.river.CarvedColumn;
import com.brarora.atlas.worldgen.river.RiverCarver;
import com.brarora.atlas.worldgen.river.RiverSample;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Column-to-ARGB map shader. Reuses per-instance scratch rows, so one instance serves one thread.
 */
public final class AtlasMapRenderer {

    /** Rendering mode for the terrain view. */
    public enum Mode {
        /** Hillshaded terrain. */
        TERRAIN,
        /** Biome colors plus Atlas rivers and lava. */
        BIOMES
    }

    /** ARGB color for water-surface pixels. */
    public static final int RIVER = 0xFF2F6FD0;

    /** ARGB color for lava pixels. */
    public static final int LAVA = 0xFFE8541C;

    private final AtlasWorld world;
    private final BiomeChooser biomes;
    /**
     * Sea level is read once here; every land, sea and water decision below is made relative to
     * it.
     */
    private final float sea;
    /**
     * Filled in place by world.sampleColumn for each pixel instead of allocating a new sample.
     */
    private final CarvedColumn column = new CarvedColumn();
    /**
     * Filled in place by sampleRiver inside nearRiver.
     */
    private final RiverSample river = new RiverSample();
    /**
     * These start empty and are sized by grow. row holds the heights of the row being drawn and
     * previousRow the heights of the row above it; the zone pair works the same way.
     */
    private float[] previousRow = new float[0];
    private float[] row = new float[0];
    private AtlasZoneTag[] previousZones = new AtlasZoneTag[0];
    private AtlasZoneTag[] zones = new AtlasZoneTag[0];

    public AtlasMapRenderer(AtlasWorld world) {
        this.world = Objects.requireNonNull(world, "world");
        this.biomes = new BiomeChooser(world);
        this.sea = world.terrain().profile().seaLevel();
    }

    /** The renderer's world. */
    public AtlasWorld world() {
        return world;
    }

    /**
     * Render a {@code width x height} view where pixel {@code (px, pz)} samples the block at
     * {@code origin + p * blocksPerPixel}, rounded down. {@code cancelled} is polled once per row.
     *
     * @param out target buffer of at least {@code width * height} ARGB entries, row major
     * @return rows actually rendered; {@code height} for a complete view
     */
    public int render(double originX,
                      double originZ,
                      double blocksPerPixel,
                      int width,
                      int height,
                      int[] out,
                      Mode mode,
                      boolean outlineZones,
                      BooleanSupplier cancelled) {
        // Passes no detail buffer, so zones are looked up only when outlineZones is set.
        return render(originX, originZ, blocksPerPixel, width, height, out, null, mode, outlineZones, cancelled);
    }

    /**
     * Render a map view, optionally also retaining the structured per-pixel surface details behind
     * the image.
     *
     * @param detail optional buffer with at least {@code width * height} entries
     */
    public int render(double originX,
                      double originZ,
                      double blocksPerPixel,
                      int width,
                      int height,
                      int[] out,
                      @Nullable Detail detail,
                      Mode mode,
                      boolean outlineZones,
                      BooleanSupplier cancelled) {
        // multiplyExact throws if width * height overflows, rather than letting a wrapped small
        // product pass the bounds check.
        Objects.checkFromIndexSize(0, Math.multiplyExact(width, height), out.length);
        if (detail != null) {
            // The plain product cannot overflow here because the check above has already computed
            // it exactly.
            Objects.checkFromIndexSize(0, width * height, detail.ground.length);
        }
        // When zones are not looked up, every pixel keeps WILDERNESS both for outlining and in
        // detail.
        boolean lookUpZones = outlineZones || detail != null;
        grow(width);
        for (int pz = 0; pz < height; pz++) {
            // Returning pz means rows 0 to pz-1 are complete; rows from pz onward in out are left
            // as they were.
            if (cancelled.getAsBoolean()) {
                return pz;
            }
            // floor, not a cast, so negative positions round down: -0.5 maps to block -1, not 0.
            int z = (int) Math.floor(originZ + pz * blocksPerPixel);
            for (int px = 0; px < width; px++) {
                int x = (int) Math.floor(originX + px * blocksPerPixel);
                world.sampleColumn(x, z, column);
                float ground = column.surface;
                row[px] = ground;
                // Water counts as inland only when the surface is no more than one block below sea
                // level. With sea 63, a surface of 62.5 is inland water and 61.9 is not.
                boolean inlandWater = column.hasWater() && ground >= sea - 1.0f;
                // This default is overwritten below for lava and river pixels.
                byte what = ground <= sea ? Detail.SEA : Detail.LAND;
                BiomeRole role = null;
                int color;
                if (column.hasLava()) {
                    color = LAVA;
                    what = Detail.LAVA;
                } else if (mode == Mode.BIOMES) {
                    role = biomes.choose(x, z);
                    // Inland water is drawn as RIVER, but the biome role is still kept for detail.
                    color = inlandWater ? RIVER : (0xFF000000 | biomeColor(role));
                    what = inlandWater ? Detail.RIVER : what;
                } else if (inlandWater) {
                    color = RIVER;
                    what = Detail.RIVER;
                } else {
                    // Light comes from the upper left, taken from previousRow at px-1. In the
                    // first row or column the pixel compares with itself, which gives a neutral
                    // shade of 1.0.
                    float towardsLight = pz > 0 && px > 0 ? previousRow[px - 1] : ground;
                    // Slope per block times 1.5. With ground 70, neighbour 66 and 2 blocks per
                    // pixel, 1 + 2 * 1.5 = 4, clamped to 1.35. The reverse case gives -2, clamped
                    // to 0.55.
                    double shade = Math.clamp(
                            1.0 + ((ground - towardsLight) / blocksPerPixel) * 1.5, 0.55, 1.35);
                    // At or below sea level the factor is 1.0, so the depth color is left
                    // unshaded.
                    color = 0xFF000000 | shade(heightColor(ground), ground <= sea ? 1.0 : shade);
                    // At 8 or more blocks per pixel a thin river can fall between sampled columns,
                    // so land near a river is painted as river too.
                    if (blocksPerPixel >= 8.0 && ground > sea - 1.0f && nearRiver(x, z, blocksPerPixel)) {
                        color = RIVER;
                        what = Detail.RIVER;
                    }
                }
                AtlasZoneTag zone = AtlasZoneTag.WILDERNESS;
                if (lookUpZones) {
                    zone = world.getZoneTag(x, z);
                    // Stored so the next pixel can use it as its left neighbour and the next row
                    // as its upper neighbour.
                    zones[px] = zone;
                }
                if (outlineZones) {
                    // In the first row or column the missing neighbour is the pixel itself, so no
                    // outline appears along the view's top or left edge.
                    AtlasZoneTag above = pz > 0 ? previousZones[px] : zone;
                    AtlasZoneTag left = px > 0 ? zones[px - 1] : zone;
                    // A pixel is painted as outline when its zone differs from the zone above it
                    // or to its left, giving a boundary one pixel wide.
                    if (zone != above || zone != left) {
                        // Prefer a non-wilderness zone's color for the outline.
                        AtlasZoneTag outlined = zone != AtlasZoneTag.WILDERNESS
                                ? zone
                                : above != AtlasZoneTag.WILDERNESS ? above : left;
                        color = 0xFF000000 | zoneColor(outlined);
                    }
                }
                out[pz * width + px] = color;
                if (detail != null) {
                    detail.set(pz * width + px, ground, zone, what, role);
                }
            }
            // Swapping instead of copying makes this row the previous one for the next row, and
            // the old previous array becomes the next write target.
            float[] rows = previousRow;
            previousRow = row;
            row = rows;
            AtlasZoneTag[] zoneRows = previousZones;
            previousZones = zones;
            zones = zoneRows;
        }
        return height;
    }

    /**
     * Draw a cheap terrain-only sketch from base heights, ignoring carving, water and zones.
     */
    public int sketch(double originX,
                      double originZ,
                      double blocksPerPixel,
                      int width,
                      int height,
                      int[] out,
                      @Nullable Detail detail,
                      BooleanSupplier cancelled) {
        Objects.checkFromIndexSize(0, Math.multiplyExact(width, height), out.length);
        grow(width);
        for (int pz = 0; pz < height; pz++) {
            if (cancelled.getAsBoolean()) {
                return pz;
            }
            // Coordinates stay as floored doubles because baseHeight takes doubles.
            double z = Math.floor(originZ + pz * blocksPerPixel);
            for (int px = 0; px < width; px++) {
                double x = Math.floor(originX + px * blocksPerPixel);
                float ground = (float) world.terrain().baseHeight(x, z);
                row[px] = ground;
                // The same upper-left hillshade as in render, without lava, water or river
                // overrides.
                float towardsLight = pz > 0 && px > 0 ? previousRow[px - 1] : ground;
                double shade = Math.clamp(
                        1.0 + ((ground - towardsLight) / blocksPerPixel) * 1.5, 0.55, 1.35);
                out[pz * width + px] = 0xFF000000 | shade(heightColor(ground), ground <= sea ? 1.0 : shade);
                if (detail != null) {
                    // A sketch records no zone or biome: WILDERNESS and, since role is null, biome
                    // -1.
                    detail.set(pz * width + px, ground, AtlasZoneTag.WILDERNESS,
                            ground <= sea ? Detail.SEA : Detail.LAND, null);
                }
            }
            // Only height rows are swapped; sketch never reads zone rows.
            float[] rows = previousRow;
            previousRow = row;
            row = rows;
        }
        return height;
    }

    /**
     * Arrays only ever grow. A narrower later view reuses the longer arrays and ignores entries
     * past its width. Zone rows are refilled with WILDERNESS only when they are reallocated.
     */
    private void grow(int width) {
        if (row.length < width) {
            row = new float[width];
            previousRow = new float[width];
            zones = new AtlasZoneTag[width];
            previousZones = new AtlasZoneTag[width];
            Arrays.fill(zones, AtlasZoneTag.WILDERNESS);
            Arrays.fill(previousZones, AtlasZoneTag.WILDERNESS);
        }
    }

    /**
     * Samples the river field at the position given by the carver's warpX and warpZ. It is a hit
     * only when sampleRiver reports a river within half a pixel's span; at 16 blocks per pixel
     * that means within 8 blocks.
     */
    private boolean nearRiver(int x, int z, double blocksPerPixel) {
        RiverCarver carver = world.carver();
        return world.rivers().sampleRiver(carver.warpX(x, z), carver.warpZ(x, z), river)
                && river.distance <= blocksPerPixel * 0.5;
    }

    /** The height color ramp: sea, coast, lowland, hill, mountain flank, and snow. */
    public int heightColor(float ground) {
        // d is the height above sea level; zero and below take the water ramp.
        double d = ground - sea;
        if (d <= 0) {
            // Blends from light to dark blue over 48 blocks of depth. At 24 blocks below sea, t is
            // 0.5; deeper than 48 stays at the dark end.
            return mix(0x4A90C8, 0x0B2250, Math.clamp(-d / 48.0, 0, 1));
        } else if (d < 4) {
            return mix(0xD8CC8C, 0x7FB069, d / 4.0);
        } else if (d < 40) {
            // Each band interpolates across its own range. At d = 22, t = (22 - 4) / 36 = 0.5,
            // halfway between the two greens.
            return mix(0x7FB069, 0x3E7A3A, (d - 4) / 36.0);
        } else if (d < 110) {
            return mix(0x3E7A3A, 0x8A7456, (d - 40) / 70.0);
        } else if (d < 170) {
            return mix(0x8A7456, 0x9E9E9E, (d - 110) / 60.0);
        }
        // Above 170 the color blends to white, reaching pure white at 210.
        return mix(0x9E9E9E, 0xFFFFFF, Math.clamp((d - 170) / 40.0, 0, 1));
    }

    /** Approximate vanilla-taxonomy colors used by the map's biome view. */
    public static int biomeColor(BiomeRole role) {
        // The result is RGB with no alpha; render ORs in 0xFF000000. The switch has no default, so
        // each BiomeRole needs a case here.
        return switch (role) {
            case DEEP_OCEAN -> 0x1F3F9F;
            case OCEAN -> 0x1F3F9F;
            case FROZEN_OCEAN, DEEP_FROZEN_OCEAN -> 0x9FB9E0;
            case COLD_OCEAN, DEEP_COLD_OCEAN -> 0x3B5FAF;
            case LUKEWARM_OCEAN, DEEP_LUKEWARM_OCEAN -> 0x2E6FC0;
            case WARM_OCEAN -> 0x3FA0D0;
            case RIVER -> 0x4F6FE0;
            case FROZEN_RIVER -> 0xA0C0F0;
            case BEACH, DESERT -> 0xE8D890;
            case SNOWY_BEACH -> 0xF0F0E0;
            case STONY_SHORE -> 0x909090;
            case SWAMP -> 0x4C6A3A;
            case MANGROVE_SWAMP -> 0x5C7A2A;
            case MUSHROOM_FIELDS -> 0xB070C0;
            case PLAINS -> 0x8DB360;
            case SUNFLOWER_PLAINS -> 0xB5DB60;
            case SNOWY_PLAINS, ICE_SPIKES -> 0xF0F8FF;
            case FOREST -> 0x3E7A2E;
            case FLOWER_FOREST -> 0x6A9A3A;
            case BIRCH_FOREST, OLD_GROWTH_BIRCH_FOREST -> 0x5A9A5A;
            case DARK_FOREST -> 0x2A4A1A;
            case PALE_GARDEN -> 0xA0A8A0;
            case TAIGA, OLD_GROWTH_SPRUCE_TAIGA, OLD_GROWTH_PINE_TAIGA -> 0x2F5F4F;
            case SNOWY_TAIGA -> 0x9FC0B0;
            case SAVANNA, WINDSWEPT_SAVANNA, SAVANNA_PLATEAU -> 0xBDB25F;
            case JUNGLE, SPARSE_JUNGLE, BAMBOO_JUNGLE -> 0x2F8F1F;
            case MEADOW -> 0x9FD08F;
            case CHERRY_GROVE -> 0xF0A0C8;
            case BADLANDS, WOODED_BADLANDS, ERODED_BADLANDS -> 0xD06030;
            case WINDSWEPT_HILLS, WINDSWEPT_GRAVELLY_HILLS -> 0x6F7F6F;
            case WINDSWEPT_FOREST -> 0x6F7F6F;
            case GROVE -> 0xD8E8E8;
            case SNOWY_SLOPES -> 0xD8E8E8;
            case FROZEN_PEAKS, JAGGED_PEAKS -> 0xFFFFFF;
            case STONY_PEAKS -> 0xA0A0A0;
            // Cave roles are drawn black.
            case DRIPSTONE_CAVES, LUSH_CAVES, DEEP_DARK -> 0x000000;
        };
    }

    /** RGB color for zone outlines and tints. */
    public static int zoneColor(AtlasZoneTag tag) {
        // Also RGB only. WILDERNESS maps to white.
        return switch (tag) {
            case METROPOLIS -> 0xE0245E;
            case SUBURBAN -> 0xF08A24;
            case HIGHWAY_CORRIDOR -> 0x202020;
            case RURAL_OUTPOST -> 0xF2D024;
            case MILITARY_FACILITY -> 0x8E24AA;
            case MOUNTAIN_PASS -> 0x6D4C41;
            case DAM_RESERVOIR -> 0x00897B;
            case HARBOR_INLET -> 0x1E88E5;
            case CANYON_ENCLAVE -> 0x43A047;
            case UNDERGROUND_BUNKER,
                 SUBWAY_CORRIDOR,
                 MILITARY_SHELTER -> 0x455A64;
            case WILDERNESS -> 0xFFFFFF;
        };
    }

    /**
     * Interpolates each 8-bit channel linearly and rounds. Mixing 0x000000 with 0xFFFFFF at t =
     * 0.5 gives 127.5, which rounds to 128 per channel. No alpha is set.
     */
    private static int mix(int from, int to, double t) {
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each channel, clamps it to 0..255, then truncates. A channel of 200 at 1.35 is 270,
     * clamped to 255.
     */
    private static int shade(int rgb, double factor) {
        int r = (int) Math.clamp(((rgb >> 16) & 0xFF) * factor, 0, 255);
        int g = (int) Math.clamp(((rgb >> 8) & 0xFF) * factor, 0, 255);
        int b = (int) Math.clamp((rgb & 0xFF) * factor, 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** Raw surface values for one rendered view; every array has one entry per pixel. */
    public static final class Detail {

        /** Land above the sea plane. */
        public static final byte LAND = 0;

        /** Inland river, stream, or lake surface. */
        public static final byte RIVER = 1;

        /** Ground at or below the sea plane. */
        public static final byte SEA = 2;

        /** Lava surface. */
        public static final byte LAVA = 3;

        /**
         * Surface height at each pixel, as passed to set.
         */
        public final float[] ground;
        /**
         * AtlasZoneTag id at each pixel, stored as a byte.
         */
        public final byte[] zone;
        /**
         * One of LAND, RIVER, SEA or LAVA at each pixel.
         */
        public final byte[] water;

        /** Role ordinal at each pixel, or {@code -1} where no biome was sampled. */
        public final byte[] biome;

        /**
         * render and sketch index these arrays by pz * width + px, so pixels must be at least
         * width * height.
         */
        public Detail(int pixels) {
            ground = new float[pixels];
            zone = new byte[pixels];
            water = new byte[pixels];
            biome = new byte[pixels];
        }

        /**
         * Writes one pixel into all four arrays at the same index; the tag id and role ordinal are
         * narrowed to bytes.
         */
        void set(int index, float height, AtlasZoneTag tag, byte what, @Nullable BiomeRole role) {
            ground[index] = height;
            zone[index] = (byte) tag.id();
            water[index] = what;
            biome[index] = role == null ? (byte) -1 : (byte) role.ordinal();
        }
    }
}
