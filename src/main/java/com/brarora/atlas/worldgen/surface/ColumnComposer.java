/*
 * Builds the vertical material stack of one terrain column. From a fractional surface height,
 * optional water and lava levels, slope and a set of noise inputs, it picks a top block, an
 * under-cover block, how deep each goes and how much exposed rock face lies beneath, then writes
 * ranges from bedrock up to water or lava into a caller-supplied ColumnLayers. The narrower
 * compose overloads fill their missing trailing inputs with NaN (or 0 for bend) and forward to the
 * widest one, and most helpers read NaN as "input absent". The widest compose tries its branches
 * in a fixed priority order, so a column that qualifies for several takes the first. Static
 * helpers turn noise values into materials through threshold tables, and the only instance state
 * is the final height bounds and sea level fixed at construction.
 */
package com.brarora.atlas.worldgen.surface;

import org.jspecify.annotations.Nullable;

/**
 * Instances hold only final vertical bounds, so one composer can serve many columns; each call
 * writes solely into the ColumnLayers it is given.
 */
public final class ColumnComposer {

    /**
     * Depths in blocks: the cover branches use COVER_DEPTH - 1, COVER_DEPTH or COVER_DEPTH + 1 as
     * the number of blocks, counting down from solidTop, that hold the top and under materials.
     */
    static final int COVER_DEPTH = 3;
    /**
     * Sea-floor columns within this many blocks below sea level count as shallow and may get sand
     * instead of a rock face.
     */
    static final int SANDY_SHALLOWS = 8;

    /**
     * Exposed face depth is ceil(slope) plus FACE_MARGIN, capped at MAX_FACE; SEABED_FACE is the
     * thin face used under gentle deep seabeds.
     */
    static final int FACE_MARGIN = 2;
    static final int MAX_FACE = 48;
    static final int SEABED_FACE = 2;
    /**
     * Thresholds on bedPatch for river beds that are not energy-sorted: below -0.4 sand, above 0.5
     * clay, gravel between.
     */
    private static final float SAND_BED_BELOW = -0.4F;
    private static final float CLAY_BED_ABOVE = 0.5F;
    static final float BANK_GRAVEL_ABOVE = 0.5F;
    static final float BANK_SAND_BELOW = -0.5F;
    /**
     * Flow energy bands for sorted beds: at or above HIGH_ENERGY the bed is brook stone, from
     * LOW_ENERGY up sand or gravel, below it fine sand or clay.
     */
    static final float HIGH_ENERGY = 0.66F;
    static final float LOW_ENERGY = 0.2F;
    static final float SAND_BAR_BELOW = -0.2F;
    static final float FINE_SAND_BELOW = -0.45F;
    static final int CLAY_DEPTH = 3;
    static final float WET_BANK_RISE = 1.5F;
    static final int MARGIN_DEPTH = 1;
    static final float POINT_BAR_BEACH = -0.4F;
    static final float BEACH_GRAVEL_ABOVE = 0.55F;
    static final float BROOK_STONE_BELOW = -0.55F;
    static final float BROOK_COBBLE_ABOVE = 0.3F;
    static final float BROOK_MOSS_ABOVE = 0.6F;
    static final float BED_SAND_BELOW = -0.6F;
    static final float BED_GRAVEL_ABOVE = 0.65F;
    /**
     * Outcrop exposure starts at 40% of the cliff slope, or 16 blocks below the rock line, and the
     * outcrop noise needed falls from OUTCROP_EDGE by up to OUTCROP_REACH as exposure rises.
     */
    static final float OUTCROP_SLOPE_START = 0.4F;
    static final float OUTCROP_BELOW_ROCK_LINE = 16.0F;
    static final float OUTCROP_MIN_EXPOSURE = 0.25F;
    static final float OUTCROP_EDGE = 0.62F;
    static final float OUTCROP_REACH = 0.32F;

    /**
     * The constructor enforces minY < seaLevel < maxY, so the sea fill in openWaterTop, which
     * reaches seaLevel - 1, stays inside the world.
     */
    private final int minY;
    private final int maxY;
    private final int seaLevel;

    /**
     * The range input must reach RANGE_PAINT_FROM; ROCK_FROM and ROCK_TO scale the cliff slope to
     * bound where rock fades in, and both are lowered near the rock line by the two DROP values.
     */
    static final float RANGE_PAINT_FROM = 0.05F;
    static final float ROCK_FROM = 0.45F;
    static final float ROCK_TO = 1.6F;
    static final float ROCK_LINE_REACH = 48.0F;
    static final float ROCK_LINE_FROM_DROP = 0.12F;
    static final float ROCK_LINE_TO_DROP = 0.15F;
    static final float RIB_ROCK = 0.2F;
    static final float FACE_SHARE = 0.5F;
    static final float PATCH_SHARE = 0.7F;
    static final float DEBRIS_BAND = 0.12F;
    static final float GULLY_DEBRIS_BELOW = -0.55F;
    static final float GULLY_DEBRIS_ROCK = 0.25F;
    /**
     * Snow starts SNOW_FRINGE blocks below the snow line and reaches depth 1.0 SNOW_DEEPEN blocks
     * above that start; slopes between SNOW_SHED_FROM and SNOW_SHED_TO shed it.
     */
    static final float SNOW_FRINGE = 12.0F;
    static final float SNOW_DEEPEN = 30.0F;
    static final float SNOW_SHED_FROM = 0.7F;
    static final float SNOW_SHED_TO = 1.25F;
    static final float RIB_SNOW = 0.5F;
    static final float GULLY_SNOW = 0.3F;
    static final float SNOW_BLOCK_OVER = 0.3F;
    static final float COULOIR_REACH = 40.0F;
    static final float SCREE_COBBLE_ABOVE = 0.35F;
    static final float SCREE_STONE_ABOVE = 0.4F;

    /**
     * Scales scatter into a nudge of at most ±0.15 on wetness and rockiness, since (scatter - 0.5)
     * spans ±0.5 for scatter in 0..1.
     */
    static final float PATCH_DITHER = 0.3F;

    /**
     * Positive bend beyond this switches bankGround to its rooted-dirt rule; pointBar works on the
     * negative side of bend instead.
     */
    static final float CUT_BANK = 0.35F;

    /**
     * Beach width in blocks from the water edge at full bend strength, varied by up to ±0.75
     * through scatter in pointBar.
     */
    static final float BEACH_REACH = 5.0F;

    /**
     * Rejects bounds where sea level is not strictly inside the world, since the water fill and
     * the layer ranges assume it.
     */
    public ColumnComposer(int minY, int maxY, int seaLevel) {
        if (!(minY < seaLevel && seaLevel < maxY)) throw new IllegalArgumentException("need minY < seaLevel < maxY");
        this.minY = minY;
        this.maxY = maxY;
        this.seaLevel = seaLevel;
    }

    /**
     * Passes NaN for lava and every later noise input and uses no ground override.
     */
    public void compose(float surface, float waterLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope, ColumnLayers out) {
        compose(surface, waterLevel, Float.NaN, slope, cover, riverside, rockLine, snowLine, cliffSlope, GroundOverride.NONE, out);
    }

    public void compose(float surface, float waterLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope, boolean bare,
                        ColumnLayers out) {
        // bare maps to the BARE override, which sends the column to the exposed-rock branch unless
        // an earlier branch such as water, lava or a snow cap claims it.
        compose(surface, waterLevel, Float.NaN, slope, cover, riverside, rockLine, snowLine, cliffSlope,
                bare ? GroundOverride.BARE : GroundOverride.NONE, out);
    }

    public void compose(float surface, float waterLevel, float lavaLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope,
                        GroundOverride ground, ColumnLayers out) {
        compose(surface, waterLevel, lavaLevel, slope, cover, riverside, rockLine, snowLine, cliffSlope, ground,
                Float.NaN, Float.NaN, out);
    }

    public void compose(float surface, float waterLevel, float lavaLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope,
                        GroundOverride ground, float litter, float outcrop, ColumnLayers out) {
        // bend defaults to 0 rather than NaN, which keeps it out of both the point-bar range
        // (below -0.4) and the cut-bank range (above 0.35).
        compose(surface, waterLevel, lavaLevel, slope, cover, riverside, rockLine, snowLine, cliffSlope,
                ground, litter, outcrop, Float.NaN, 0.0F, out);
    }

    public void compose(float surface, float waterLevel, float lavaLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope,
                        GroundOverride ground, float litter, float outcrop, float energy, float bend,
                        ColumnLayers out) {
        compose(surface, waterLevel, lavaLevel, slope, cover, riverside, rockLine, snowLine, cliffSlope,
                ground, litter, outcrop, energy, bend, Float.NaN, Float.NaN, out);
    }

    public void compose(float surface, float waterLevel, float lavaLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope,
                        GroundOverride ground, float litter, float outcrop, float energy, float bend,
                        float bank, float scatter, ColumnLayers out) {
        compose(surface, waterLevel, lavaLevel, slope, cover, riverside, rockLine, snowLine, cliffSlope,
                ground, litter, outcrop, energy, bend, bank, scatter, Float.NaN, out);
    }

    public void compose(float surface, float waterLevel, float lavaLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope,
                        GroundOverride ground, float litter, float outcrop, float energy, float bend,
                        float bank, float scatter, float edge, ColumnLayers out) {
        compose(surface, waterLevel, lavaLevel, slope, cover, riverside, rockLine, snowLine, cliffSlope,
                ground, litter, outcrop, energy, bend, bank, scatter, edge, Float.NaN, Float.NaN, Float.NaN, out);
    }

    /**
     * Clears out and rebuilds it fully, so earlier contents are lost; an input passed as NaN
     * switches off the features that read it.
     */
    public void compose(float surface, float waterLevel, float lavaLevel, float slope, SurfaceCover cover,
                        boolean riverside, float rockLine, float snowLine, float cliffSlope,
                        GroundOverride ground, float litter, float outcrop, float energy, float bend,
                        float bank, float scatter, float edge, float range, float flute, float face,
                        ColumnLayers out) {
        out.clear();
        // Heights use the same rules as the public solidTop and waterTop methods, so callers can
        // query them without composing.
        int solidTop = solidTop(surface);
        int waterTop = openWaterTop(solidTop, waterLevel);

        // river needs an explicit water level: a column that is underwater only because it lies
        // below sea level is submerged but not river, while a given level counts as river even
        // when the depth comes from the sea fill.
        boolean river = !Float.isNaN(waterLevel) && waterTop > solidTop;
        boolean submerged = waterTop > solidTop;

        // Lava is only considered on dry columns; like water its top is ceil(level) - 1, so a lava
        // level of 70.2 fills up to y 70.
        int lavaTop = !submerged && !Float.isNaN(lavaLevel)
                ? Math.min((int) Math.ceil(lavaLevel) - 1, maxY)
                : Integer.MIN_VALUE;
        boolean lava = lavaTop > solidTop;

        SurfaceMaterial top, under;
        int coverDepth, faceDepth = 0;
        FaceTone tone = FaceTone.COOL;
        // Example: slope 0.5 gives min(1 + 2, 48) = 3 blocks of face.
        int exposed = Math.min((int) Math.ceil(slope) + FACE_MARGIN, MAX_FACE);

        // Priority order: water, lava or hot ground, mountain range, snow cap, gravel or sand
        // override, scree, bare rock, outcrop, plain cover; the first match sets top, under and
        // both depths.
        if (river && !Float.isNaN(energy) && sortsBed(cover)) {
            // Within one block of the water surface on calm water, earthy banks get the
            // wetness-driven margin bed; deeper or faster water falls back to energy sorting.
            top = waterTop - solidTop <= MARGIN_DEPTH && energy < HIGH_ENERGY && earthy(cover) && !Float.isNaN(scatter)
                    ? marginBed(scatter, energy, cliffSlope, litter, outcrop)
                    : sortedBed(energy, cliffSlope, litter);
            // Clay and sand beds run uniform to their full depth and every other sorted bed sits
            // on gravel; clay is CLAY_DEPTH (3) deep, the rest 2.
            under = top == SurfaceMaterial.CLAY || top == SurfaceMaterial.SAND ? top : SurfaceMaterial.GRAVEL;
            coverDepth = top == SurfaceMaterial.CLAY ? CLAY_DEPTH : COVER_DEPTH - 1;
        } else if (river) {
            // Reached without an energy input or on sand, red sand or mud cover: the bed comes
            // from cover and cliffSlope, then litter may swap gravel and sand.
            top = bedPocket(cover, bed(cover, cliffSlope), litter);
            // A clay bed sits on gravel; other beds continue the same material downward.
            under = top == SurfaceMaterial.CLAY ? SurfaceMaterial.GRAVEL : top;
            coverDepth = COVER_DEPTH - 1;
        } else if (submerged) {
            // Example: with sea level 63 the shallow limit is 55, so a gentle floor at solidTop 56
            // gets sand; mud cover stays mud at any depth.
            boolean shallow = solidTop >= seaLevel - SANDY_SHALLOWS;
            boolean muddy = cover == SurfaceCover.MUD;
            if (muddy || shallow && slope < cliffSlope) {
                top = muddy ? SurfaceMaterial.MUD : SurfaceMaterial.SAND;
                under = top;
                coverDepth = COVER_DEPTH;
            } else {
                top = SurfaceMaterial.ROCK_FACE;
                under = top;
                coverDepth = 0;
                // Steep seabeds expose a full slope-sized face, gentle deep floors only
                // SEABED_FACE blocks with the seabed tone.
                boolean cliff = slope >= cliffSlope;
                faceDepth = cliff ? exposed : SEABED_FACE;
                tone = cliff ? FaceTone.COOL : FaceTone.SEABED;
            }
        } else if (lava || ground.hot()) {
            // Lava itself forces magma; otherwise the MAGMA override gives magma and other hot
            // overrides obsidian, one block over volcanic rock face.
            top = lava || ground == GroundOverride.MAGMA ? SurfaceMaterial.MAGMA : SurfaceMaterial.OBSIDIAN;
            under = SurfaceMaterial.ROCK_FACE;
            coverDepth = 1;
            faceDepth = exposed;
            tone = FaceTone.VOLCANIC;
        } else if (paintsRange(range, cover, ground, riverside)) {
            // Snow is scored first: a score above SNOW_BLOCK_OVER on a holdable slope becomes a
            // snow block, while any smaller positive score, or a high one on a slope too steep to
            // hold, is laid as snow layers over the ground picked below.
            float snow = snowCover(solidTop, snowLine, slope, flute, ground, litter, scatter);
            if (snow > SNOW_BLOCK_OVER && slope < SNOW_SHED_TO) {
                top = SurfaceMaterial.SNOW;
                under = SurfaceMaterial.ROCK_FACE;
                coverDepth = 1;
                faceDepth = exposed;
                tone = FaceTone.MOUNTAIN;
            } else {
                // With a face input, rock chance uses the mean of face and slope (FACE_SHARE 0.5
                // each).
                float rock = rockChance(Float.isNaN(face) ? slope : FACE_SHARE * face + FACE_SHARE * slope,
                        cliffSlope, solidTop, rockLine, flute);
                float mark = patchMark(outcrop, scatter);
                // Rock above the patch mark becomes bare face; within DEBRIS_BAND below it, on a
                // gentle SCREE override, or in a deep gully it becomes debris.
                if (rock > mark) {
                    top = SurfaceMaterial.ROCK_FACE;
                    under = top;
                    coverDepth = 0;
                    faceDepth = exposed;
                    tone = FaceTone.MOUNTAIN;
                } else if (rock > mark - DEBRIS_BAND
                        || ground == GroundOverride.SCREE && slope < cliffSlope
                        || gullyDebris(flute, rock)) {
                    SurfaceMaterial debris = debris(rock, litter);
                    // debris returns null for middling wetness, and then the normal cover is used.
                    if (debris != null) {
                        top = debris;
                        under = top == SurfaceMaterial.COARSE_DIRT ? SurfaceMaterial.DIRT : SurfaceMaterial.GRAVEL;
                        coverDepth = COVER_DEPTH - 1;
                    } else {
                        // Snow cover becomes grass over dirt here, since snow on range columns
                        // comes only from the snow score above.
                        top = cover == SurfaceCover.SNOW ? SurfaceMaterial.GRASS : cover.top();
                        under = cover == SurfaceCover.SNOW ? SurfaceMaterial.DIRT : cover.under();
                        coverDepth = COVER_DEPTH + 1;
                    }
                } else {
                    top = cover == SurfaceCover.SNOW ? SurfaceMaterial.GRASS : cover.top();
                    under = cover == SurfaceCover.SNOW ? SurfaceMaterial.DIRT : cover.under();
                    coverDepth = COVER_DEPTH + 1;
                }
                // Written whatever top was chosen, including bare rock and debris.
                if (snow > 0) out.snowLayers = snowLayers(snow);
            }
        } else if (snowCapped(solidTop, snowLine, ground)) {
            top = SurfaceMaterial.SNOW;
            under = SurfaceMaterial.ROCK_FACE;
            coverDepth = 1;
            faceDepth = exposed;
            if (ground == GroundOverride.VOLCANIC) tone = FaceTone.VOLCANIC;
        } else if (ground == GroundOverride.GRAVEL || ground == GroundOverride.SAND) {
            // Sand overrides sit on sandstone, gravel overrides on gravel.
            top = ground == GroundOverride.GRAVEL ? SurfaceMaterial.GRAVEL : SurfaceMaterial.SAND;
            under = ground == GroundOverride.GRAVEL ? SurfaceMaterial.GRAVEL : SurfaceMaterial.SANDSTONE;
            coverDepth = COVER_DEPTH - 1;
        } else if (ground == GroundOverride.SCREE && slope < cliffSlope && earthy(cover)) {
            top = scree(litter, outcrop);
            under = SurfaceMaterial.GRAVEL;
            coverDepth = COVER_DEPTH - 1;
        } else if (ground == GroundOverride.BARE || ground == GroundOverride.VOLCANIC || solidTop >= rockLine
                || !riverside && slope >= cliffSlope) {
            top = SurfaceMaterial.ROCK_FACE;
            under = top;
            coverDepth = 0;
            faceDepth = exposed;
            // Volcanic ground wins; otherwise red sand gives BADLANDS, sand SANDY and every other
            // cover COOL.
            tone = ground == GroundOverride.VOLCANIC ? FaceTone.VOLCANIC : switch (cover) {
                case RED_SAND -> FaceTone.BADLANDS;
                case SAND -> FaceTone.SANDY;
                default -> FaceTone.COOL;
            };
        } else if (outcrops(cover, riverside, slope, cliffSlope, solidTop, rockLine, outcrop)) {
            top = SurfaceMaterial.ROCK_FACE;
            under = top;
            coverDepth = 0;
            faceDepth = exposed;
            tone = switch (cover) {
                case RED_SAND -> FaceTone.BADLANDS;
                case SAND -> FaceTone.SANDY;
                default -> FaceTone.COOL;
            };
        } else {
            // Plain cover, one block deeper on soil; shore and bank features may then replace the
            // top, checked in order: negative edge, point bar, bank mix, bank pocket.
            top = cover.top();
            under = cover.under();
            coverDepth = cover == SurfaceCover.SOIL ? COVER_DEPTH + 1 : COVER_DEPTH;
            SurfaceMaterial beach = !Float.isNaN(litter) && slope < cliffSlope && earthy(cover)
                    ? pointBar(riverside, bend, edge, litter, scatter) : null;
            // A negative edge takes precedence over a computed point bar: sand, or gravel when
            // litter exceeds 0.1, over gravel; mud is exempt and a NaN edge fails the comparison.
            if (edge < 0 && slope < cliffSlope && cover != SurfaceCover.MUD) {
                top = !Float.isNaN(litter) && litter > 0.1F ? SurfaceMaterial.GRAVEL : SurfaceMaterial.SAND;
                under = SurfaceMaterial.GRAVEL;
            } else if (beach != null) {
                top = beach;
                under = SurfaceMaterial.SAND;
            } else if (!Float.isNaN(bank) && !Float.isNaN(scatter) && slope < cliffSlope && earthy(cover)) {
                SurfaceMaterial mixed = bankGround(bank, scatter, litter, outcrop, bend);
                // A null mix keeps the cover's own top and under.
                if (mixed != null) top = mixed;
            } else if (!Float.isNaN(litter) && riverside && slope < cliffSlope) {
                SurfaceMaterial pocket = bankPocket(cover, litter);
                if (pocket != null) top = pocket;
            }
        }

        // Cover spans coverDepth blocks ending at solidTop and the face band lies directly
        // beneath; both stop at minY + 1 so the bedrock row stays. Example: solidTop 70,
        // coverDepth 0, faceDepth 6 give coverBottom 71 and faceBottom 65, so rock face fills
        // 65..70 and is itself the top.
        int coverBottom = Math.max(solidTop - coverDepth + 1, minY + 1);
        int faceBottom = Math.max(coverBottom - faceDepth, minY + 1);
        out.add(minY, minY, SurfaceMaterial.BEDROCK);
        // Deepslate takes y below 0 and stone y from 0 up to the face band; with minY -64 and
        // faceBottom 65 that is deepslate -63..-1 and stone 0..64.
        out.add(minY + 1, Math.min(-1, faceBottom - 1), SurfaceMaterial.DEEPSLATE);
        out.add(Math.max(0, minY + 1), faceBottom - 1, SurfaceMaterial.STONE);
        out.add(faceBottom, coverBottom - 1, SurfaceMaterial.ROCK_FACE);
        out.faceTone = tone;
        // Records how far this column's snow line sits from the shared SurfaceNoise.SNOW_LINE.
        out.faceShift = snowLine - SurfaceNoise.SNOW_LINE;
        // With coverDepth 0 the face band already reaches solidTop, so no cover is written; the
        // guard also skips cover when the solid top is the bedrock row.
        if (coverDepth > 0 && solidTop > minY) {
            out.add(coverBottom, solidTop - 1, under);
            out.add(Math.max(coverBottom, solidTop), solidTop, top);
        }
        // For dry columns waterTop is at most solidTop or the Integer.MIN_VALUE sentinel, so this
        // range's start exceeds its end.
        out.add(solidTop + 1, waterTop, SurfaceMaterial.WATER);
        // lava is only true on dry columns, so this never overlaps water written above.
        if (lava) out.add(solidTop + 1, lavaTop, SurfaceMaterial.LAVA);

        out.solidTop = solidTop;
        // Sentinels match the public waterTop method: Integer.MIN_VALUE when no water or lava
        // rises above the solid top.
        out.waterTop = submerged ? waterTop : Integer.MIN_VALUE;
        out.lavaTop = lava ? lavaTop : Integer.MIN_VALUE;
    }

    /**
     * Only columns away from rivers qualify, with no override or a COULOIR, SPINE or SCREE
     * override, on soil, podzol, snow, gravel or stone cover.
     */
    static boolean paintsRange(float range, SurfaceCover cover, GroundOverride ground, boolean riverside) {
        // a NaN range never paints
        if (!(range >= RANGE_PAINT_FROM) || riverside) return false;
        boolean face = ground == GroundOverride.NONE || ground == GroundOverride.COULOIR
                || ground == GroundOverride.SPINE || ground == GroundOverride.SCREE;
        boolean earth = cover == SurfaceCover.SOIL || cover == SurfaceCover.PODZOL
                || cover == SurfaceCover.SNOW || cover == SurfaceCover.GRAVEL
                || cover == SurfaceCover.STONE;
        return face && earth;
    }

    /**
     * Rock fades in over slope between from and to, both proportional to cliffSlope and lowered as
     * the column nears the rock line. Example: cliffSlope 1 far below the rock line (high 0) gives
     * from 0.45 and to 1.6, and slope 1.025 lands at t 0.5, chance 0.5. Positive flute adds up to
     * RIB_ROCK once the base chance is near 0.3.
     */
    static float rockChance(float slope, float cliffSlope, int solidTop, float rockLine, float flute) {
        float high = (float) smoothstep(rockLine - ROCK_LINE_REACH, rockLine + 8.0F, solidTop);
        float from = cliffSlope * (ROCK_FROM - ROCK_LINE_FROM_DROP * high);
        float to = cliffSlope * (ROCK_TO - ROCK_LINE_TO_DROP * high);
        float rock = (float) smoothstep(from, to, slope);
        if (!Float.isNaN(flute)) {
            rock += RIB_ROCK * (float) smoothstep(0.3, 0.9, flute)
                    * (float) smoothstep(0.0, 0.3, rock);
        }
        return Math.min(rock, 1.0F);
    }

    /**
     * Blends outcrop noise, remapped from -1..1 to 0..1, with scatter 70/30, a missing input
     * counting as 0.5. Example: outcrop 0.4 and scatter 0.2 give 0.7 * 0.7 + 0.3 * 0.2 = 0.55.
     */
    static float patchMark(float outcrop, float scatter) {
        float patch = Float.isNaN(outcrop) ? 0.5F : Math.clamp((outcrop + 1.0F) * 0.5F, 0.0F, 1.0F);
        float roll = Float.isNaN(scatter) ? 0.5F : scatter;
        return PATCH_SHARE * patch + (1.0F - PATCH_SHARE) * roll;
    }

    /**
     * Strongly negative flute yields debris once rock chance passes 0.25, even below the debris
     * band.
     */
    static boolean gullyDebris(float flute, float rock) {
        return flute < GULLY_DEBRIS_BELOW && rock > GULLY_DEBRIS_ROCK;
    }

    /**
     * Rockier spots give cobblestone or gravel by wetness; lower ones give gravel if wet, coarse
     * dirt if dry and null in between, so the caller keeps its cover. NaN litter counts as 0,
     * which for rock up to 0.55 gives null.
     */
    static @Nullable SurfaceMaterial debris(float rock, float litter) {
        float wet = Float.isNaN(litter) ? 0.0F : litter;
        if (rock > 0.55F) return wet > 0.25F ? SurfaceMaterial.COBBLESTONE : SurfaceMaterial.GRAVEL;
        return wet > 0.2F ? SurfaceMaterial.GRAVEL
                : wet < -0.4F ? SurfaceMaterial.COARSE_DIRT : null;
    }

    /**
     * The score is depth times hold minus a patch threshold, so it can be negative. Example:
     * snowLine 200 and solidTop 203 give depth (203 - 188) / 30 = 0.5; on flat ground with no
     * flute, litter or scatter, hold 1 minus threshold 0.5 leaves 0, so no snow. Positive flute
     * sheds snow, negative flute and couloirs hold more.
     */
    static float snowCover(int solidTop, float snowLine, float slope, float flute,
                           GroundOverride ground, float litter, float scatter) {
        float depth = (solidTop - (snowLine - SNOW_FRINGE)) / SNOW_DEEPEN;
        if (depth <= 0.0F) return 0.0F;
        float hold = 1.0F - (float) smoothstep(SNOW_SHED_FROM, SNOW_SHED_TO, slope);
        if (!Float.isNaN(flute)) {
            hold *= 1.0F - RIB_SNOW * (float) smoothstep(0.2, 0.8, flute);
            hold += GULLY_SNOW * (float) smoothstep(0.2, 0.8, -flute);
        }
        if (ground == GroundOverride.COULOIR) hold += GULLY_SNOW;
        hold = Math.clamp(hold, 0.0F, 1.0F);
        float patch = Float.isNaN(litter) ? 0.5F : Math.clamp((litter + 1.0F) * 0.5F, 0.0F, 1.0F);
        // Inverting scatter means high scatter lowers the threshold and favours snow.
        float roll = Float.isNaN(scatter) ? 0.5F : 1.0F - scatter;
        return Math.min(depth, 1.4F) * hold
                - (0.65F * patch + 0.35F * roll);
    }

    /**
     * At least 2 layers: a score of 0.25 gives 2 + (int) 4.5 = 6, capped at
     * ColumnLayers.MAX_SNOW_LAYERS.
     */
    static int snowLayers(float snow) {
        return Math.clamp(2 + (int) (snow * 18), 2, ColumnLayers.MAX_SNOW_LAYERS);
    }

    /**
     * SPINE never caps; COULOIR caps up to COULOIR_REACH blocks below the snow line.
     */
    static boolean snowCapped(int solidTop, float snowLine, GroundOverride ground) {
        if (ground == GroundOverride.SPINE) return false;
        return solidTop >= snowLine || ground == GroundOverride.COULOIR && solidTop >= snowLine - COULOIR_REACH;
    }

    /**
     * Outcrop above 0.4 picks solid stone, andesite past 0.65; otherwise litter picks cobblestone
     * or gravel, and NaN inputs fall through to gravel.
     */
    static SurfaceMaterial scree(float litter, float outcrop) {
        if (!Float.isNaN(outcrop) && outcrop > SCREE_STONE_ABOVE) {
            return outcrop > 0.65F ? SurfaceMaterial.ANDESITE : SurfaceMaterial.STONE;
        }
        return !Float.isNaN(litter) && litter > SCREE_COBBLE_ABOVE
                ? SurfaceMaterial.COBBLESTONE : SurfaceMaterial.GRAVEL;
    }

    /**
     * A surface of 64.3 gives ceil 65 - 1 = 64 and an exact 64.0 gives 63, then the result is
     * clamped into [minY, maxY].
     */
    public int solidTop(float surface) {
        return Math.clamp((int) Math.ceil(surface) - 1, minY, maxY);
    }

    /**
     * Same rule compose uses for out.waterTop, returning Integer.MIN_VALUE when water does not
     * rise above the solid top.
     */
    public int waterTop(float surface, float waterLevel) {
        int solidTop = solidTop(surface);
        int waterTop = openWaterTop(solidTop, waterLevel);
        return waterTop > solidTop ? waterTop : Integer.MIN_VALUE;
    }

    // columns below sea level are always filled up to the sea surface
    private int openWaterTop(int solidTop, float waterLevel) {
        int waterTop = Integer.MIN_VALUE;
        // Same rounding as solidTop, capped at maxY.
        if (!Float.isNaN(waterLevel)) waterTop = Math.min((int) Math.ceil(waterLevel) - 1, maxY);
        // Example: seaLevel 63 and solidTop 50 lift the water top to at least 62 even with a NaN
        // level; solidTop 62 is not lifted.
        if (solidTop < seaLevel - 1) waterTop = Math.max(waterTop, seaLevel - 1);
        return waterTop;
    }

    /**
     * Sandy and muddy covers keep their own material as bed; other covers choose by bedPatch, e.g.
     * -0.5 gives sand and 0 gravel.
     */
    static SurfaceMaterial bed(SurfaceCover cover, float cliffSlope) {
        return switch (cover) {
            case RED_SAND -> SurfaceMaterial.RED_SAND;
            case SAND -> SurfaceMaterial.SAND;
            case MUD -> SurfaceMaterial.MUD;
            default -> {
                float patch = bedPatch(cliffSlope);
                yield patch < SAND_BED_BELOW ? SurfaceMaterial.SAND
                        : patch > CLAY_BED_ABOVE ? SurfaceMaterial.CLAY
                        : SurfaceMaterial.GRAVEL;
            }
        };
    }

    /**
     * Soil and podzol only; bankPocket uses its own wider test that also admits snow.
     */
    static boolean earthy(SurfaceCover cover) {
        return cover == SurfaceCover.SOIL || cover == SurfaceCover.PODZOL;
    }

    /**
     * Dither moves wetness and rockiness in opposite directions, so one scatter value cannot raise
     * both. A rise above WET_BANK_RISE needs strong signals; bend above CUT_BANK gives rooted dirt
     * when wet is below -0.2 or rock above -0.1; otherwise wet gives moss and rock rooted dirt.
     * Example: scatter 1 adds 0.15, so litter 0.2 reaches wet 0.35 and moss.
     */
    static @Nullable SurfaceMaterial bankGround(float rise, float scatter, float litter,
                                    float outcrop, float bend) {
        float dither = (scatter - 0.5F) * PATCH_DITHER;
        float wet = (Float.isNaN(litter) ? 0.0F : litter) + dither;
        float rock = (Float.isNaN(outcrop) ? 0.0F : outcrop) - dither;
        if (rise > WET_BANK_RISE) {
            if (wet > 0.55F) return SurfaceMaterial.MOSS_BLOCK;
            return rock > 0.65F ? SurfaceMaterial.ROOTED_DIRT : null;
        }
        if (bend > CUT_BANK) {
            return wet < SAND_BAR_BELOW || rock > -0.1F ? SurfaceMaterial.ROOTED_DIRT : null;
        }
        if (wet > 0.3F) return SurfaceMaterial.MOSS_BLOCK;
        return rock > 0.45F ? SurfaceMaterial.ROOTED_DIRT : null;
    }

    /**
     * Without edge, a riverside column on a bend below -0.4 becomes beach outright. With edge,
     * width grows with negative bend: bend -0.9 and scatter 0.5 give strength 1 and reach 5, so
     * edge in (0, 5] qualifies; the first 1.2 blocks lean to gravel, and the outer 1.5 blocks are
     * dropped when scatter is below 0.5.
     */
    static @Nullable SurfaceMaterial pointBar(boolean riverside, float bend, float edge,
                                  float litter, float scatter) {
        if (Float.isNaN(edge)) {
            if (riverside && bend < POINT_BAR_BEACH) {
                return litter > BEACH_GRAVEL_ABOVE ? SurfaceMaterial.GRAVEL : SurfaceMaterial.SAND;
            }
            return null;
        }

        float strength = (float) smoothstep(0.3, 0.9, -bend);
        float roll = Float.isNaN(scatter) ? 0.5F : scatter;
        float reach = strength * (BEACH_REACH + (roll - 0.5F) * 1.5F);
        // An edge of 0 or NaN fails edge > 0, and a bend of -0.3 or above makes reach 0 and
        // rejects every edge.
        if (!(edge > 0) || edge > reach) return null;
        if (edge <= 1.2F) return litter > -0.1F ? SurfaceMaterial.GRAVEL : SurfaceMaterial.SAND;
        if (edge > reach - 1.5F && roll < 0.5F) return null;
        return litter > BEACH_GRAVEL_ABOVE ? SurfaceMaterial.GRAVEL : SurfaceMaterial.SAND;
    }

    /**
     * Cubic ease 3t² - 2t³ of the value's clamped position between the edges: 0 at or below edge0,
     * 1 at or above edge1, 0.5 at the midpoint.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Called only with non-NaN scatter. Dry margins give clay, wet ones moss, and the middle band
     * defers to energy sorting; e.g. litter -0.2 with scatter 0.2 gives wet -0.29, so clay.
     */
    static SurfaceMaterial marginBed(float scatter, float energy, float cliffSlope, float litter, float outcrop) {
        float dither = (scatter - 0.5F) * PATCH_DITHER;
        float wet = (Float.isNaN(litter) ? 0.0F : litter) + dither;
        if (wet < -0.25F) return SurfaceMaterial.CLAY;
        return wet > 0.4F
                ? SurfaceMaterial.MOSS_BLOCK
                : sortedBed(energy, cliffSlope, litter);
    }

    /**
     * Sand, red sand and mud beds are never energy-sorted.
     */
    static boolean sortsBed(SurfaceCover cover) {
        return cover != SurfaceCover.SAND && cover != SurfaceCover.RED_SAND && cover != SurfaceCover.MUD;
    }

    /**
     * Mid-energy beds use a higher sand cut (-0.2) than bed, then pass through bedPocket with soil
     * cover so litter can still swap them. Still water gives clay unless litter is below -0.45.
     */
    static SurfaceMaterial sortedBed(float energy, float cliffSlope, float litter) {
        if (energy >= HIGH_ENERGY) return brookStone(litter);
        if (energy >= LOW_ENERGY) {
            SurfaceMaterial bed = bedPatch(cliffSlope) < SAND_BAR_BELOW
                    ? SurfaceMaterial.SAND : SurfaceMaterial.GRAVEL;
            return bedPocket(SurfaceCover.SOIL, bed, litter);
        }
        return !Float.isNaN(litter) && litter < FINE_SAND_BELOW
                ? SurfaceMaterial.SAND : SurfaceMaterial.CLAY;
    }

    /**
     * Very low litter exposes stone, high litter cobblestone and then mossy cobblestone, and the
     * middle band or NaN litter gravel.
     */
    static SurfaceMaterial brookStone(float litter) {
        if (Float.isNaN(litter)) return SurfaceMaterial.GRAVEL;
        return litter < BROOK_STONE_BELOW ? SurfaceMaterial.STONE
                : litter > BROOK_MOSS_ABOVE ? SurfaceMaterial.MOSSY_COBBLESTONE
                : litter > BROOK_COBBLE_ABOVE ? SurfaceMaterial.COBBLESTONE
                : SurfaceMaterial.GRAVEL;
    }

    /**
     * Only litter extremes change the top, gravel above 0.5 and sand below -0.5; the middle band
     * returns null. The caller checks litter for NaN first.
     */
    static @Nullable SurfaceMaterial bankPocket(SurfaceCover cover, float litter) {
        boolean earthy = cover == SurfaceCover.SOIL || cover == SurfaceCover.PODZOL || cover == SurfaceCover.SNOW;
        if (!earthy) return null;
        return litter > BANK_GRAVEL_ABOVE ? SurfaceMaterial.GRAVEL
                : litter < BANK_SAND_BELOW ? SurfaceMaterial.SAND : null;
    }

    /**
     * Only gravel and sand swap, at the litter extremes -0.6 and 0.65; clay passes through, as
     * does any bed under sandy or muddy cover or with NaN litter.
     */
    static SurfaceMaterial bedPocket(SurfaceCover cover, SurfaceMaterial bed, float litter) {
        if (Float.isNaN(litter) || cover == SurfaceCover.SAND || cover == SurfaceCover.RED_SAND
                || cover == SurfaceCover.MUD) return bed;
        if (bed == SurfaceMaterial.GRAVEL && litter < BED_SAND_BELOW) return SurfaceMaterial.SAND;
        if (bed == SurfaceMaterial.SAND && litter > BED_GRAVEL_ABOVE) return SurfaceMaterial.GRAVEL;
        return bed;
    }

    /**
     * Exposure is the larger of steepness and height toward the rock line; below 0.25 nothing
     * outcrops, and above it the outcrop noise needed falls. Example: cliffSlope 1, slope 0.7 far
     * below the rock line give steep (0.7 - 0.4) / 0.6 = 0.5 and threshold 0.62 - 0.16 = 0.46.
     */
    static boolean outcrops(SurfaceCover cover, boolean riverside, float slope, float cliffSlope,
                                    int solidTop, float rockLine, float outcrop) {
        if (Float.isNaN(outcrop) || riverside
                || cover == SurfaceCover.MUD || cover == SurfaceCover.MYCELIUM) return false;

        float start = OUTCROP_SLOPE_START * cliffSlope;
        float steep = Math.clamp((slope - start) / (cliffSlope - start), 0.0F, 1.0F);
        float high = Math.clamp((solidTop - (rockLine - OUTCROP_BELOW_ROCK_LINE)) / OUTCROP_BELOW_ROCK_LINE, 0.0F, 1.0F);
        float exposure = Math.max(steep, high);
        if (exposure < OUTCROP_MIN_EXPOSURE) return false;

        return outcrop > OUTCROP_EDGE - OUTCROP_REACH * exposure;
    }

    // maps the cliff slope onto a signed patch value used to pick bed materials
    private static float bedPatch(float cliffSlope) {
        // The value depends only on cliffSlope, so columns sharing a cliffSlope get the same bed
        // choice.
        return (cliffSlope - SurfaceNoise.CLIFF_SLOPE) / SurfaceNoise.CLIFF_SWING;
    }

    /**
     * Bounds as validated by the constructor.
     */
    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public int seaLevel() {
        return seaLevel;
    }
}
