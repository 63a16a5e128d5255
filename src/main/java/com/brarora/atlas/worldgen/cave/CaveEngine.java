package com.brarora.atlas.worldgen.cave;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.ChunkWindow;
import com.brarora.atlas.worldgen.landform.SiteGrid;
import com.brarora.atlas.worldgen.surface.ColumnComposer;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * Carves a chunk's caves: noise tunnels, halls and a deep belt, level galleries,
 * passages leading in from surface mouths, and underground rivers.
 *
 * <h3>The lattice</h3>
 * The 3D density fields are sampled on a 4x8 lattice anchored to world coordinates and
 * interpolated between its nodes, so neighbouring chunks agree on every shared border.
 *
 * <h3>Mouths come from the surface layer</h3>
 * A mouth is surveyed from the dry ground height through {@link GroundProbe}, which also
 * gives the slope the mouth faces into.
 *
 * <h3>What ends where</h3>
 * Each column gets a cap below its surface: thicker next to water or lava, thinner over
 * dry ground, and raised where a passage reaches the column so the mouth can break out.
 */
public final class CaveEngine {

  /** Where the void ends and the floor begins. Below this nothing is carved. */
  public static final int FLOOR_Y = -60;
  /** Open cells at or below this line are lava; above it they are air. */
  public static final int LAVA_LEVEL = -55;
  /** Density written for solid cells above the carved range. */
  public static final float SOLID = 64f;

  /** Minimum roof thickness over a dry column. */
  static final int DRY_ROOF = 6;
  /** Minimum roof left over a passage that does not break out. */
  static final int PASSAGE_ROOF = 2;

  /** Minimum roof thickness under and beside a column holding water or lava. */
  public static final int WET_ROOF = 10;
  /** How far above the surface a breaking-out passage may open. */
  private static final int MOUTH_LIFT = 4;
  /** Solid cells whose density is below this become wall cells around the openings. */
  static final float WALL_SKIN = 1.6f;
  /** Blocks below the cap at which the roof starts closing. */
  private static final float ROOF_FADE = 6f;
  /** Density added per block above the start of the roof fade. */
  private static final float ROOF_STIFFNESS = 0.8f;

  /** Horizontal and vertical spacing of the density lattice. */
  private static final int CELL_W = 4, CELL_H = 8;
  private static final int LATTICE = 5;
  private static final int LATTICE_Y0 = -64;
  private static final int LATTICE_ROWS = 50;

  private static final double TUNNEL_FREQUENCY = 0.00909090909090909;
  private static final double TUNNEL_SQUASH = 1.5;
  /** Scales tunnel noise to blocks. */
  private static final double TUNNEL_BLOCKS = 52.38095238095238;
  private static final double TUNNEL_BEND = 11.0;
  private static final double TUNNEL_BEND_FREQUENCY = 0.015625;
  private static final double TUNNEL_BEND_DRIFT = 0.8;
  private static final double TUNNEL_B_SHIFT = 7919.37;
  private static final double TUNNEL_RADIUS_MIN = 2.0, TUNNEL_RADIUS_MAX = 3.5;

  /** Base heights of the gallery levels. */
  private static final int[] GALLERY_Y = {-38, -10, 22};
  private static final int GALLERIES = GALLERY_Y.length;
  private static final float GALLERY_SWING = 12f;
  private static final double GALLERY_FREQUENCY = 0.01;
  private static final double GALLERY_ELEVATION_FREQUENCY = 0.0038461538461538464;
  private static final double GALLERY_PRESENCE_FREQUENCY = 0.002631578947368421;
  private static final float GALLERY_PRESENCE_FROM = -0.35f, GALLERY_PRESENCE_TO = -0.1f;
  private static final float GALLERY_HALF_WIDTH_MIN = 1.6f, GALLERY_HALF_WIDTH_MAX = 3.2f;
  private static final float GALLERY_HALF_HEIGHT_MIN = 2.0f, GALLERY_HALF_HEIGHT_MAX = 3.0f;

  private static final double HALL_FREQUENCY = 0.0058823529411764705;
  private static final double HALL_SQUASH = 1.7;
  private static final double HALL_BLOCKS = 60.71428571428572;
  private static final double HALL_THRESHOLD = 0.42;
  private static final double HALL_MID = -22.0, HALL_HALF = 25.0;
  private static final double HALL_REGION_FREQUENCY = 0.0019230769230769232;
  private static final float HALL_REGION_FROM = 0.05f, HALL_REGION_TO = 0.35f;

  private static final double BELT_FREQUENCY = 0.010416666666666666;
  private static final double BELT_SQUASH = 1.4;
  private static final double BELT_BLOCKS = 34.28571428571429;
  private static final double BELT_THRESHOLD = 0.4;
  private static final double BELT_MID = -52.0, BELT_HALF = 13.0;

  /** How many passages can cross one column at once. */
  private static final int PASSAGES = 3;

  /** Side of the square cells mouths are surveyed in; each cell holds at most one. */
  private static final int MOUTH_CELL = 96;
  private static final double MOUTH_CHANCE = 0.70;

  /** Where a mouth's passage must end up - the highest gallery level. */
  private static final float MOUTH_TARGET_Y = GALLERY_Y[GALLERIES - 1];
  /** Shortest and longest a mouth passage may be. */
  private static final float MOUTH_MIN_LENGTH = 48f, MOUTH_MAX_LENGTH = 240f;
  /** Drop per block of length along a mouth passage; sets how long it is. */
  static final float MOUTH_SLOPE = 0.40f;
  /** A mouth may not open closer than this much above sea level. */
  private static final int MOUTH_ABOVE_SEA = 4;
  /** Slope above which a mouth faces into the hillside instead of a random way. */
  private static final double MOUTH_HILLSIDE = 0.12;
  private static final int MOUTHS_PER_CHUNK = 16;

  /** Underground rivers run along the zero crossing of a domain-warped field. */
  private static final double RIVER_FREQUENCY = 0.0033333333333333335;
  private static final double RIVER_WARP_FREQUENCY = 0.007142857142857143;
  /** How far, in blocks, the warp moves the river field. */
  private static final double RIVER_WARP = 45;
  private static final double RIVER_REGION_FREQUENCY = 0.0009090909090909091;
  private static final float RIVER_REGION_FROM = 0f, RIVER_REGION_TO = 0.20f;
  /** Field that picks the water level along a channel. */
  private static final double RIVER_LEVEL_FREQUENCY = 0.0014285714285714286;
  /** Water levels lie around RIVER_MID, within RIVER_SWING, in steps of RIVER_STEP. */
  private static final int RIVER_MID = 6 - 32, RIVER_SWING = 14, RIVER_STEP = 3;
  private static final float RIVER_HALF_MIN = 2.0f, RIVER_HALF_MAX = 3.5f;
  private static final float RIVER_BANK = 1.5f;
  /** How far the bed dips below the water level at the centre of the channel. */
  private static final float RIVER_DEPTH = 2;
  /** Air left above the water level at the centre of the channel. */
  private static final float RIVER_HEADROOM = 6;
  private static final float RIVER_SPEED = 0.35f;

  /** How far from a piece tunnels start widening towards it. */
  private static final double PIECE_REACH = 10;

  /** How much wider a tunnel gets right next to a piece. */
  private static final double PIECE_WIDEN = 2.5;

  /** Tunnels widen only this far inside a piece's footprint edge. */
  private static final int PIECE_START_MARGIN = 4;

  // Salts - one per noise field.
  private static final int SALT_TUNNEL_A = 0xCA7E_0001, SALT_TUNNEL_B = 0xCA7E_0002,
      SALT_TUNNEL_WIDTH = 0xCA7E_0003;
  private static final int SALT_HALL = 0xCA7E_0004, SALT_HALL_REGION = 0xCA7E_0005;
  private static final int SALT_BELT = 0xCA7E_0006;
  private static final int SALT_MOUTH = 0xCA7E_0007;
  private static final int SALT_RIVER = 0xCA7E_0008;
  private static final int SALT_RIVER_WARP_X = 0xCA7E_0009, SALT_RIVER_WARP_Z = 0xCA7E_000A;
  private static final int SALT_RIVER_REGION = 0xCA7E_000B;
  private static final int SALT_RIVER_LEVEL = 0xCA7E_000C, SALT_RIVER_WIDTH = 0xCA7E_000D;
  private static final int SALT_GALLERY = 0xCA7E_0100;
  private static final int SALT_TUNNEL_BEND_X = 0xCA7E_000E, SALT_TUNNEL_BEND_Z = 0xCA7E_000F;

  private final long seed;

  private final FastNoiseLite tunnelA, tunnelB, tunnelWidth, tunnelBendX, tunnelBendZ;
  private final FastNoiseLite hall, hallRegion, belt;
  private final FastNoiseLite[] galleryPath = new FastNoiseLite[GALLERIES];
  private final FastNoiseLite[] galleryElevation = new FastNoiseLite[GALLERIES];
  private final FastNoiseLite[] galleryPresence = new FastNoiseLite[GALLERIES];
  private final FastNoiseLite[] gallerySize = new FastNoiseLite[GALLERIES];
  private final FastNoiseLite river, riverWarpX, riverWarpZ, riverRegion, riverLevel, riverWidth;
  private final int seaLevel;
  private final GroundProbe ground;
  /** Cave mouths, at most one per MOUTH_CELL square, surveyed on demand. */
  private final SiteGrid<CaveMouth> mouths;
  /**
   * Each thread has its own buffers, so concurrent carve calls never share them. Their contents
   * are valid only within one call.
   */
  private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

  public CaveEngine(long seed, int seaLevel, GroundProbe ground) {
    this.seed = seed;
    this.seaLevel = seaLevel;
    this.ground = ground;

    tunnelA = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_TUNNEL_A), TUNNEL_FREQUENCY));
    tunnelB = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_TUNNEL_B), TUNNEL_FREQUENCY));
    tunnelBendX = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_TUNNEL_BEND_X), TUNNEL_BEND_FREQUENCY));
    tunnelBendZ = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_TUNNEL_BEND_Z), TUNNEL_BEND_FREQUENCY));
    tunnelWidth = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_TUNNEL_WIDTH), 1.0 / 60.0));

    hall = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_HALL), HALL_FREQUENCY)
        .withFractal(NoiseSettings.FractalType.FBM, 2));
    hallRegion = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_HALL_REGION), HALL_REGION_FREQUENCY));
    belt = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_BELT), BELT_FREQUENCY));

    for (int k = 0; k < GALLERIES; k++) {
      // Each level uses four consecutive salts from 0xCA7E_0100, which keeps them apart from the
      // single-field salts.
      int b = SALT_GALLERY + k * 4;
      galleryPath[k] = new FastNoiseLite(NoiseSettings.simplex(
          LayeredTerrainNoise.layerSeed(seed, b), GALLERY_FREQUENCY));
      galleryElevation[k] = new FastNoiseLite(NoiseSettings.simplex(
          LayeredTerrainNoise.layerSeed(seed, b + 1), GALLERY_ELEVATION_FREQUENCY));
      galleryPresence[k] = new FastNoiseLite(NoiseSettings.simplex(
          LayeredTerrainNoise.layerSeed(seed, b + 2), GALLERY_PRESENCE_FREQUENCY));
      gallerySize[k] = new FastNoiseLite(NoiseSettings.simplex(
          LayeredTerrainNoise.layerSeed(seed, b + 3), 1.0 / 70.0));
    }

    river = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_RIVER), RIVER_FREQUENCY));
    riverWarpX = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_RIVER_WARP_X), RIVER_WARP_FREQUENCY));
    riverWarpZ = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_RIVER_WARP_Z), RIVER_WARP_FREQUENCY));
    riverRegion = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_RIVER_REGION), RIVER_REGION_FREQUENCY));
    riverLevel = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_RIVER_LEVEL), RIVER_LEVEL_FREQUENCY));
    riverWidth = new FastNoiseLite(NoiseSettings.simplex(
        LayeredTerrainNoise.layerSeed(seed, SALT_RIVER_WIDTH), 1.0 / 90.0));

    // Mouths depend only on seed and cell, so every chunk sees the same mouth for a cell.
    mouths = new SiteGrid<>(MOUTH_CELL, this::surveyMouth);
  }

  /**
   * Carves one chunk's caves into {@code out}. {@code pieces} holds {@code pieceCount}
   * records of ten ints each; tunnels widen close to them.
   */
  public void carve(int cx, int cz, ChunkWindow window, ColumnComposer columns,
                    int[] pieces, int pieceCount, CaveChunk out) {
    Scratch s = scratch.get();
    int originX = cx << 4, originZ = cz << 4;

    // 324 is an 18x18 window: the chunk plus a one-column ring. cap() relies on this ring for its
    // 3x3 neighbourhood.
    for (int i = 0; i < ChunkWindow.AREA; i++) {
      s.solidTop[i] = columns.solidTop(window.heights[i]);
      // Lava counts as fluid too.
      s.wet[i] = columns.waterTop(window.heights[i], window.water[i]) != Integer.MIN_VALUE
          || !Float.isNaN(window.lava[i]);
    }

    findPassages(originX, originZ, s);

    // Starting at FLOOR_Y - 1 means that if no column reaches the floor, top stays below it and
    // nothing is carved.
    int top = CaveEngine.FLOOR_Y - 1;
    for (int i = 0; i < 256; i++) {
      int x = i & 15, z = i >> 4;
      int cap = cap(s, i, x, z);
      s.cap[i] = cap;
      // The carved range never goes above the lower of the cap and the solid top, taken over all
      // columns.
      top = Math.max(top, Math.min(cap, s.solidTop[ChunkWindow.index(x, z)]));
    }
    top = Math.max(CaveEngine.FLOOR_Y - 1, top);
    out.reset(top);
    if (top < CaveEngine.FLOOR_Y) {
      return;
    }

    // The +2 keeps one lattice row above top, because carveColumn reads row k+1 for every y up to
    // top. For example, top = 70 gives floorDiv(134, 8) + 2 = 18 rows, with nodes up to y = 72; y
    // = 70 reads rows 16 and 17. The result is capped at LATTICE_ROWS, the size of the buffers.
    int rows = Math.min(LATTICE_ROWS, Math.floorDiv(top - LATTICE_Y0, CELL_H) + 2);
    fillLattice(originX, originZ, rows, pieces, pieceCount, s);
    fillGalleries(originX, originZ, s);

    for (int i = 0; i < 256; i++) {
      carveColumn(i, rows, top, s, out);
    }

    carveRivers(originX, originZ, s, out);
    lineWalls(out);
  }

  /** Turns every empty cell next to an open cell into a wall cell. */
  private static void lineWalls(CaveChunk out) {
    byte[] cells = out.cells;
    int layers = out.top - CaveEngine.FLOOR_Y + 1;
    for (int layer = 0; layer < layers; layer++)
      for (int i = 0; i < 256; i++) {
        // Each layer is 256 cells, x in the low 4 bits and z in the next 4.
        int idx = layer << 8 | i;
        if (!CaveChunk.isOpen(cells[idx])) continue;
        int lx = i & 15, lz = i >> 4;
        if (lx > 0) line(cells, idx - 1);
        if (lx < 15) line(cells, idx + 1);
        if (lz > 0) line(cells, idx - 16);
        if (lz < 15) line(cells, idx + 16);
        if (layer > 0) line(cells, idx - 256);
        if (layer < layers - 1) line(cells, idx + 256);
      }
  }

  private static void line(byte[] cells, int idx) {
    // Only empty cells become walls. Open and fluid values are kept.
    if (cells[idx] == CaveChunk.ROCK) cells[idx] = CaveChunk.WALL;
  }

  private void findPassages(int originX, int originZ, Scratch s) {
    Arrays.fill(s.passageCount, 0);
    // This evaluates to 256 blocks, the widest distance a mouth may sit from the chunk and still
    // be considered. The cell range covers originX - 256 to originX + 271.
    int reach = (int) Math.ceil(255.2f);
    int x0 = Math.floorDiv(originX - reach, MOUTH_CELL),
        x1 = Math.floorDiv(originX + 15 + reach, MOUTH_CELL);
    int z0 = Math.floorDiv(originZ - reach, MOUTH_CELL),
        z1 = Math.floorDiv(originZ + 15 + reach, MOUTH_CELL);

    // Mouths whose passage may reach this chunk.
    int candidates = 0;
    for (int cz = z0; cz <= z1; cz++)
      for (int cx = x0; cx <= x1; cx++) {
        CaveMouth m = mouths.site(cx, cz);
        // At most MOUTHS_PER_CHUNK mouths are kept. Any beyond that are skipped in z-then-x cell
        // order.
        if (m != null && candidates < MOUTHS_PER_CHUNK) {
          if (m.reaches(originX, originZ))
            s.nearMouths[candidates++] = m;
        }
      }

    for (int c = 0; c < candidates; c++) {
      CaveMouth m = s.nearMouths[c];
      // Clearing the slot means the per-thread buffer holds no mouth after the call.
      s.nearMouths[c] = null;
      for (int i = 0; i < 256; i++) {
        // When a column already holds PASSAGES entries, later mouths are dropped for it. Which
        // ones survive depends on the scan order in the loop above.
        if (s.passageCount[i] == PASSAGES) continue;
        // Because dirX and dirZ come from cos and sin, they form a unit vector. t is the signed
        // distance along the passage axis, and the side term is the perpendicular offset less the
        // sway at that point.
        float ox = originX + (i & 15) - m.x(), oz = originZ + (i >> 4) - m.z();
        float t = ox * m.dirX() + oz * m.dirZ();
        float along = Math.clamp(t, 0f, m.length());
        float side = -ox * m.dirZ() + oz * m.dirX() - m.sway(along);
        // Distance past either end of the axis counts too, so the passage ends rounded.
        float beyond = t - along;
        float distance = (float) Math.sqrt(side * side + beyond * beyond);
        // Columns up to one block outside the radius are kept, so the passage density reaches past
        // its edge. cap() ignores these extra columns.
        if (distance > m.radius() + 1f) continue;
        int j = i * PASSAGES + s.passageCount[i]++;
        s.passageDistance[j] = distance;
        s.passageCentre[j] = m.centre(along);
        s.passageRadius[j] = m.radius();
      }
    }
  }

  /** Samples the tunnel, hall and belt fields at every lattice node up to {@code rows}. */
  private void fillLattice(int originX, int originZ, int rows, int[] pieces, int pieceCount, Scratch s) {
    // This works out to row 0 at y = -64. It lies below FLOOR_Y but is needed to interpolate y =
    // -60 to -57.
    int firstRow = Math.floorDiv(CaveEngine.FLOOR_Y - LATTICE_Y0, CELL_H);
    fillLattice2D(hallRegion, originX, originZ, s.hallRegion);
    boolean halls = false;
    // Interpolated values never exceed the largest node. If no node passes HALL_REGION_FROM, the
    // smoothstep is 0 in every column, so hall sampling is skipped.
    for (float v : s.hallRegion) halls |= v > HALL_REGION_FROM;
    for (int lz = 0; lz < LATTICE; lz++)
      for (int lx = 0; lx < LATTICE; lx++) {
        int x = originX + lx * CELL_W, z = originZ + lz * CELL_W;
        int base = (lz * LATTICE + lx) * LATTICE_ROWS;
        for (int k = firstRow; k < rows; k++) {
          int y = LATTICE_Y0 + k * CELL_H;
          // Multiplying y by 1.5 makes the field vary faster vertically, so tunnels come out
          // flatter than they are wide.
          double ys = y * TUNNEL_SQUASH;
          double drift = y * TUNNEL_BEND_DRIFT;
          // Bend the tunnel fields sideways, drifting with depth.
          double bentX = x + tunnelBendX.sample(x + drift, z) * TUNNEL_BEND;
          double bentZ = z + tunnelBendZ.sample(z - TUNNEL_B_SHIFT, x + TUNNEL_B_SHIFT + drift) * TUNNEL_BEND;
          double radius = TUNNEL_RADIUS_MIN + (TUNNEL_RADIUS_MAX - TUNNEL_RADIUS_MIN)
              * (tunnelWidth.sample(x, y, z) * 0.5 + 0.5);
          if (pieceCount > 0) radius += PIECE_WIDEN * pieceProximity(x, y, z, pieces, pieceCount);
          s.tunnelA[base + k] = tunnelA.sample(bentX, ys, bentZ);
          // The shifted, axis-swapped coordinates keep tunnelB from lining up with tunnelA.
          s.tunnelB[base + k] = tunnelB.sample(bentZ + TUNNEL_B_SHIFT, ys - TUNNEL_B_SHIFT, bentX - TUNNEL_B_SHIFT);
          s.tunnelRadius[base + k] = (float) radius;
          // Hall noise is sampled only within one cell beyond HALL_LOW..HALL_HIGH (-47..3), so
          // both nodes used for interpolation inside the band hold real values. Elsewhere the node
          // holds -1.
          s.hall[base + k] = halls && y > HALL_LOW - CELL_H && y < HALL_HIGH + CELL_H
              ? hall.sample(x, y * HALL_SQUASH, z) : -1f;
          // The belt is sampled up to one cell above BELT_HIGH (-39) for the same reason.
          s.belt[base + k] = y < BELT_HIGH + CELL_H ? belt.sample(x, y * BELT_SQUASH, z) : -1f;
        }
      }
  }

  /**
   * Highest y a column may open to: a dry roof under its surface, a thicker one next to
   * fluid, and higher where a passage reaches the column.
   */
  private int cap(Scratch s, int i, int lx, int lz) {
    int w = ChunkWindow.index(lx, lz);
    int solid = s.solidTop[w];
    int wetCap = Integer.MAX_VALUE;
    for (int dz = -1; dz <= 1; dz++)
      for (int dx = -1; dx <= 1; dx++) {
        // The stride of 18 steps one row in the window. The ring ensures that dx and dz of -1 and
        // +1 stay inside it for every chunk column.
        int n = w + dz * ChunkWindow.SIZE + dx;
        if (s.wet[n]) wetCap = Math.min(wetCap, s.solidTop[n] - WET_ROOF);
      }
    int dryCap = solid - DRY_ROOF;
    for (int p = 0; p < s.passageCount[i]; p++) {
      int j = i * PASSAGES + p;
      // Columns kept by findPassages' one-block margin shape the density but do not raise the cap.
      if (s.passageDistance[j] > s.passageRadius[j]) continue;
      // A passage reaching the surface opens through it unless fluid is next to the column.
      boolean breaksOut = s.passageCentre[j] + s.passageRadius[j] >= solid - 1;
      // wetCap still at MAX_VALUE means no water or lava in the 3x3 neighbourhood. Only then may
      // the passage open MOUTH_LIFT above the surface.
      dryCap = Math.max(dryCap, breaksOut && wetCap == Integer.MAX_VALUE
          ? solid + MOUTH_LIFT : solid - PASSAGE_ROOF);
    }
    // Fluid always wins. A passage can raise dryCap but never lifts the cap past wetCap.
    return Math.min(wetCap, dryCap);
  }

  private static void carveColumn(int i,
                                  int rows, int top, Scratch s, CaveChunk out) {
    int lx = i & 15, lz = i >> 4;
    int cx = lx >> 2, cz = lz >> 2;
    // With CELL_W = 4, each column sits at a quarter step inside its lattice cell.
    float fx = (lx & 3) * 0.25f, fz = (lz & 3) * 0.25f;
    // Nodes are laid out as (lz * LATTICE + lx) * LATTICE_ROWS + k. c10 is the next node in x and
    // c01 the next node in z.
    int c00 = (cz * LATTICE + cx) * LATTICE_ROWS;
    int c10 = c00 + LATTICE_ROWS, c01 = c00 + LATTICE_ROWS * LATTICE,
        c11 = c01 + LATTICE_ROWS;

    // Interpolate the lattice horizontally once per row, so the loop below only lerps in y.
    int firstRow = Math.floorDiv(CaveEngine.FLOOR_Y - LATTICE_Y0, CELL_H);
    for (int k = firstRow; k < rows; k++) {
      s.rowA[k] = bilinear(s.tunnelA, c00, c10, c01, c11, k, fx, fz);
      s.rowB[k] = bilinear(s.tunnelB, c00, c10, c01, c11, k, fx, fz);
      s.rowRadius[k] = bilinear(s.tunnelRadius, c00, c10, c01, c11, k, fx, fz);
      s.rowHall[k] = bilinear(s.hall, c00, c10, c01, c11, k, fx, fz);
      s.rowBelt[k] = bilinear(s.belt, c00, c10, c01, c11, k, fx, fz);
    }
    float hallRegion = smoothstep(HALL_REGION_FROM, HALL_REGION_TO,
        lerp2D(s.hallRegion, lx, lz));

    int solid = s.solidTop[ChunkWindow.index(lx, lz)];
    // top bounds the array extent, and the solid top keeps the carve within rock.
    int voidTop = Math.min(Math.min(solid, s.cap[i]), top);
    // Above this the roof starts closing.
    float roofStart = s.cap[i] - ROOF_FADE;
    int openTop = Integer.MIN_VALUE;

    int passages = s.passageCount[i];

    // Cells above the carved range are solid.
    if (out.keepDensity)
      for (int y = Math.max(CaveEngine.FLOOR_Y, voidTop + 1); y <= top; y++)
        out.density[CaveChunk.index(lx, y, lz)] = SOLID;

    for (int y = CaveEngine.FLOOR_Y; y <= voidTop; y++) {
      // y is never below FLOOR_Y, so y - LATTICE_Y0 is at least 4 and integer division floors. For
      // example, y = -57 gives k = 0 and fy = 7/8.
      int k = (y - LATTICE_Y0) / CELL_H;
      float fy = (y - LATTICE_Y0 - k * CELL_H) * (1f / CELL_H);
      float a = s.rowA[k] + (s.rowA[k + 1] - s.rowA[k]) * fy;
      float b = s.rowB[k] + (s.rowB[k + 1] - s.rowB[k]) * fy;
      float r = s.rowRadius[k] + (s.rowRadius[k + 1] - s.rowRadius[k]) * fy;
      // Tunnels follow where both fields are near zero; scale to blocks and subtract the radius.
      float d = (float) (Math.sqrt(a * a + b * b) * TUNNEL_BLOCKS) - r;

      if (hallRegion > 0 && y >= HALL_LOW && y <= HALL_HIGH) {
        float h = s.rowHall[k] + (s.rowHall[k + 1] - s.rowHall[k]) * fy;
        // The hall field opens where noise exceeds the threshold, and the gap is scaled to blocks.
        d = Math.min(d, (hallThreshold(y, hallRegion) - h) * (float) HALL_BLOCKS);
      }

      if (y <= BELT_HIGH) {
        float b2 = s.rowBelt[k] + (s.rowBelt[k + 1] - s.rowBelt[k]) * fy;
        d = Math.min(d, (beltThreshold(y) - b2) * (float) BELT_BLOCKS);
      }

      for (int g = 0; g < GALLERIES; g++) {
        float gd = s.galleryDistance[g * 256 + i];
        if (gd == gd) // skip NaN: no gallery at this column
          d = Math.min(d, gallery(gd, y, s, g * 256 + i));
      }

      // Close the roof gradually above roofStart.
      if (y > roofStart) d += (y - roofStart) * ROOF_STIFFNESS;

      for (int p = 0; p < passages; p++) {
        int j = i * PASSAGES + p;
        float dy = (y - s.passageCentre[j]) * 1.1f; // slightly oblate: reads as tunnel
        float dd = s.passageDistance[j];
        d = Math.min(d, (float) Math.sqrt(dd * dd + dy * dy) - s.passageRadius[j]);
      }

      // Leave a floor of solid rock under the void.
      if (y < CaveEngine.FLOOR_Y + 3) d += (CaveEngine.FLOOR_Y + 3 - y) * 1.5f;

      int at = CaveChunk.index(lx, y, lz);
      if (out.keepDensity) out.density[at] = d;
      // Negative density is open. From 0 up to WALL_SKIN it becomes a wall cell, and from
      // WALL_SKIN upward the cell is not written.
      if (d < 0) {
        out.cells[at] = (y <= CaveEngine.LAVA_LEVEL) ? CaveChunk.LAVA : CaveChunk.AIR;
        // The loop runs upward, so this ends as the highest open y. It stays MIN_VALUE if nothing
        // opened.
        openTop = y;
      } else if (d < WALL_SKIN) {
        out.cells[at] = CaveChunk.WALL;
      }
    }
    out.openTop[i] = openTop;
  }

  /**
   * Approximate distance to a gallery's cross-section: an ellipse above its centre and a
   * flatter floor below, scaled by the smaller half-axis.
   */
  private static float gallery(float distance, int y, Scratch s, int i) {
    float w = s.galleryHalfX[i], h = s.galleryHalfY[i];
    float x = distance / w, v = (y - s.galleryCentre[i]) / h;
    // The fourth power below the centre flattens the floor; the arch above stays round.
    float vertical = v >= 0 ? v * v : v * v * v * v;
    // Scaling by the smaller half-axis turns the unit-ellipse value into roughly blocks.
    return ((float) Math.sqrt(x * x + vertical) - 1f) * Math.min(w, h);
  }

  /**
   * How much this node should yield to nearby pieces - 0 at {@link #PIECE_REACH} or more
   * from all of them, 1 inside one.
   */
  private static double pieceProximity(int x, int y, int z, int[] pieces, int pieceCount) {
    double best = 0;
    for (int p = 0; p < pieceCount; p++) {
      // Each record is min x, y, z at o..o+2; max x, y, z at o+3..o+5; then footprint min x, min
      // z, max x, max z at o+6..o+9.
      int o = p * 10;
      // Only inside the piece's footprint, kept clear of its edge.
      if (x >= pieces[o + 6] + PIECE_START_MARGIN && z >= pieces[o + 7] + PIECE_START_MARGIN
          && x <= pieces[o + 8] - PIECE_START_MARGIN && z <= pieces[o + 9] - PIECE_START_MARGIN) {
        int dx = Math.max(0, Math.max(pieces[o] - x, x - pieces[o + 3]));
        int dy = Math.max(0, Math.max(pieces[o + 1] - y, y - pieces[o + 4]));
        int dz = Math.max(0, Math.max(pieces[o + 2] - z, z - pieces[o + 5]));
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For example, 4 blocks from the box gives 0.6, so the radius grows by 1.5. At PIECE_REACH
        // or beyond the term is zero or negative, and best stays 0.
        best = Math.max(best, 1.0 - distance / PIECE_REACH);
      }
    }
    return best;
  }

  /**
   * Galleries run along the zero crossing of a 2D path field. The distance to it is
   * estimated from the field's value and gradient at the column's four corners.
   */
  private void fillGalleries(int originX, int originZ, Scratch s) {
    for (int g = 0; g < GALLERIES; g++) {
      fillLattice2D(galleryPresence[g], originX, originZ, s.presence);
      boolean any = false;
      // The same bound applies here: with every presence node at or below FROM, presence is 0 in
      // every column and no gallery can form.
      for (float v : s.presence) any |= v > GALLERY_PRESENCE_FROM;
      int j0 = g * 256;
      if (!any) {
        Arrays.fill(s.galleryDistance, j0, j0 + 256, Float.NaN);
        continue;
      }
      fillLattice2D(galleryElevation[g], originX, originZ, s.elevation);
      fillLattice2D(gallerySize[g], originX, originZ, s.size);
      fillCorners(galleryPath[g], originX, originZ, s.corners);
      for (int i = 0; i < 256; i++) {
        int lx = i & 15, lz = i >> 4;
        float presence = smoothstep(GALLERY_PRESENCE_FROM, GALLERY_PRESENCE_TO,
            lerp2D(s.presence, lx, lz));
        float d;
        if (presence <= 0) {
          d = Float.NaN;
        } else {
          d = cornerDistance(s.corners, lx, lz);
        }
        float raw = lerp2D(s.size, lx, lz) * .5f + .5f;
        float width = (GALLERY_HALF_WIDTH_MIN + (GALLERY_HALF_WIDTH_MAX - GALLERY_HALF_WIDTH_MIN) * raw) * presence;
        // Columns up to 1.4 half-widths from the path are kept. Widths under one block are
        // dropped, so fading presence narrows a gallery and then cuts it off.
        if (d < width * 1.4f && !(width < 1)) {
          s.galleryDistance[j0 + i] = d;
          s.galleryHalfX[j0 + i] = width;
          s.galleryHalfY[j0 + i] = GALLERY_HALF_HEIGHT_MIN + (GALLERY_HALF_HEIGHT_MAX - GALLERY_HALF_HEIGHT_MIN) * raw;
          // The centre swings up to GALLERY_SWING = 12 blocks above or below the base height of
          // the level.
          s.galleryCentre[j0 + i] = GALLERY_Y[g] + lerp2D(s.elevation, lx, lz) * GALLERY_SWING;
        } else s.galleryDistance[j0 + i] = Float.NaN;
      }
    }
  }

  /** Samples a field at every block corner of the chunk, 17x17. */
  private static void fillCorners(FastNoiseLite field, int originX, int originZ, float[] out) {
    for (int cz = 0; cz <= 16; cz++)
      for (int cx = 0; cx <= 16; cx++)
        out[cz * 17 + cx] = field.sample(originX + cx, originZ + cz);
  }

  /** Distance from a column to the field's zero crossing, or NaN where the field is flat. */
  private static float cornerDistance(float[] c, int lx, int lz) {
    int at = lz * 17 + lx;
    float f00 = c[at], f10 = c[at + 1], f01 = c[at + 17], f11 = c[at + 18];
    // Both edge differences are averaged, giving the gradient per block at the cell centre.
    float gx = ((f10 - f00) + (f11 - f01)) * 0.5f;
    float gz = ((f01 - f00) + (f11 - f10)) * 0.5f;
    float gradient = (float) Math.sqrt(gx * gx + gz * gz);
    return gradient < 1e-6f ? Float.NaN : Math.abs((f00 + f10 + f01 + f11) * 0.25f) / gradient;
  }

  private @Nullable CaveMouth surveyMouth(int cx, int cz) {
    long h = SiteGrid.cellHash(seed, SALT_MOUTH, cx, cz);
    if (SiteGrid.unit(h, 0) >= MOUTH_CHANCE) return null; // not every cell gets a mouth

    int x = cx * MOUTH_CELL + 8
        + (int) (SiteGrid.unit(h, 1) * (MOUTH_CELL - 16));
    int z = cz * MOUTH_CELL + 8
        + (int) (SiteGrid.unit(h, 2) * (MOUTH_CELL - 16));

    float height = ground.dryGround(x, z);
    // The negated test also rejects a NaN height.
    if (!(height >= seaLevel + MOUTH_ABOVE_SEA)) return null; // the sea and the lowlands get none

    // On a slope the passage runs uphill, into the hillside.
    float ex = orElse(ground.dryGround(x + 8, z), height);
    float wx = orElse(ground.dryGround(x - 8, z), height);
    float nz = orElse(ground.dryGround(x, z + 8), height);
    float sz = orElse(ground.dryGround(x, z - 8), height);
    // This is a central difference over 16 blocks, in height per block. A slope of 0.12 is about 2
    // blocks of rise over 16.
    double gx = (ex - wx) / 16.0, gz = (nz - sz) / 16.0; // gradient = uphill
    double slope = Math.hypot(gx, gz);
    double outward;
    if (slope > MOUTH_HILLSIDE) {
      // This points uphill and jitters by (unit - 0.5) * 0.9 radians.
      outward = Math.atan2(gz, gx) + (SiteGrid.unit(h, 3) - 0.5) * 0.9; // into the slope
    } else {
      outward = SiteGrid.unit(h, 3) * 2.0 * Math.PI; // flat: any way
    }

    // For example, ground at 82 gives (82 - 22) / 0.4 = 150 blocks. Ground at 30 gives 20, which
    // is raised to 48.
    float length = Math.clamp((height - MOUTH_TARGET_Y) / MOUTH_SLOPE, MOUTH_MIN_LENGTH, MOUTH_MAX_LENGTH);
    float dirX = (float) Math.cos(outward);
    float dirZ = (float) Math.sin(outward);
    float radius = 2.4f + (float) SiteGrid.unit(h, 4) * 1.1f;
    float phase = (float) (SiteGrid.unit(h, 5) * 2.0 * Math.PI);
    return new CaveMouth(x, z, height, dirX, dirZ, length, radius, phase);
  }

  private static float orElse(float value, float fallback) {
    // NaN is the only value not equal to itself.
    return value == value ? value : fallback; // NaN means no value
  }

  // ===[ HALL & BELT ] ===
  float hallRegion(int x, int z) {
    return smoothstep(HALL_REGION_FROM, HALL_REGION_TO, hallRegion.sample(x, z));
  }

  /**
   * One column's hall density from {@link #HALL_LOW} to {@link #HALL_HIGH} into
   * {@code ceiling}; {@code buffer} holds the lattice rows.
   */
  void hallColumn(int x, int z, float region, float[] buffer, float[] ceiling) {
    // ylow = 2 and yhigh = 9, so buffer needs at least 8 entries. The y loop reads at most
    // buffer[7].
    int ylow = (HALL_LOW - LATTICE_Y0) / CELL_H;
    int yhigh = (HALL_HIGH - LATTICE_Y0) / CELL_H + 1;
    for (int k = ylow; k <= yhigh; k++) {
      int y = LATTICE_Y0 + k * CELL_H;
      buffer[k - ylow] = (y > HALL_LOW - CELL_H && y < HALL_HIGH + CELL_H)
          ? hall.sample(x, y * HALL_SQUASH, z) : -1f;
    }
    for (int y = HALL_LOW; y <= HALL_HIGH; y++) {
      int k = (y - LATTICE_Y0) / CELL_H, j = k - ylow;
      float fy = (y - LATTICE_Y0 - k * CELL_H) * (1f / CELL_H);
      float v = buffer[j] + (buffer[j + 1] - buffer[j]) * fy;
      // Outside a hall region the column is fully solid.
      ceiling[y - HALL_LOW] = region > 0 ? (hallThreshold(y, region) - v) * (float) HALL_BLOCKS : SOLID;
    }
  }

  static final int HALL_LOW = (int) Math.floor(HALL_MID - HALL_HALF);
  static final int HALL_HIGH = (int) Math.ceil(HALL_MID + HALL_HALF);
  private static final int BELT_HIGH = (int) Math.ceil(BELT_MID + BELT_HALF);

  private static float hallThreshold(int y, float region) {
    float rel = Math.abs(y - (float) HALL_MID) / (float) HALL_HALF;
    // Beyond 0.55 of the half-span the threshold rises, so halls taper towards the band edges. At
    // y = 3, rel = 1 and 0.72 is added. A weak region adds up to 0.6 more.
    float flat = rel > 0.55f ? (rel - 0.55f) * 1.6f : 0f;
    return (float) HALL_THRESHOLD + flat + (1f - region) * 0.6f;
  }

  private static float beltThreshold(int y) {
    float rel = Math.abs(y - (float) BELT_MID) / (float) BELT_HALF;
    // For example, at y = -39, rel = 1, so the threshold is 0.4 + 0.7 = 1.1.
    return (float) BELT_THRESHOLD + (rel > 0.5f ? (rel - 0.5f) * 1.4f : 0f);
  }

  // ===[ Rivers ] ===

  /** Whether an underground river channel passes within {@code reach} blocks of this column. */
  boolean undergroundRiverNear(int x, int z, float reach) {
    float region = smoothstep(RIVER_REGION_FROM, RIVER_REGION_TO,
        riverRegion.sample(x, z));
    if (region <= 0) return false;
    float g = riverCourse(x, z);
    float gx = riverCourse(x + 1, z) - g, gz = riverCourse(x, z + 1) - g;
    float gradient = (float) Math.sqrt(gx * gx + gz * gz);
    if (gradient < 1e-6f) return false;
    float half = (RIVER_HALF_MIN + (RIVER_HALF_MAX - RIVER_HALF_MIN)
        * (riverWidth.sample(x, z) * 0.5f + 0.5f)) * region;
    // This is the same bound carveRivers uses, widened by reach.
    return Math.abs(g) / gradient <= half + RIVER_BANK + reach;
  }

  /** The river field, domain-warped; channels run along its zero crossing. */
  private float riverCourse(double x, double z) {
    double ox = x + riverWarpX.sample(x, z) * RIVER_WARP;
    double oz = z + riverWarpZ.sample(x, z) * RIVER_WARP;
    return river.sample(ox, oz);
  }

  private void carveRivers(int originX, int originZ, Scratch s, CaveChunk out) {
    fillLattice2D(riverRegion, originX, originZ, s.riverRegion);
    boolean any = false;
    // smoothstep from RIVER_REGION_FROM = 0 stays 0 unless some node is above 0.
    for (float v : s.riverRegion) any |= v > 0;
    if (!any) return;

    fillLattice2D(riverLevel, originX, originZ, s.riverLevel);
    fillLattice2D(riverWidth, originX, originZ, s.riverWidth);
    // This must stay the same warp as riverCourse, so that undergroundRiverNear agrees with what
    // is carved here.
    for (int cz = 0; cz <= 16; cz++)
      for (int cx = 0; cx <= 16; cx++) {
        double x = originX + cx, z = originZ + cz;
        double wx = x + riverWarpX.sample(x, z) * RIVER_WARP;
        double wz = z + riverWarpZ.sample(x, z) * RIVER_WARP;
        s.corners[cz * 17 + cx] = river.sample(wx, wz);
      }

    for (int i = 0; i < 256; i++) {
      int lx = i & 15, lz = i >> 4;
      float region = smoothstep(RIVER_REGION_FROM, RIVER_REGION_TO,
          lerp2D(s.riverRegion, lx, lz));
      if (region <= 0) continue;

      int c = lz * 17 + lx;
      float f00 = s.corners[c], f10 = s.corners[c + 1], f01 = s.corners[c + 17], f11 = s.corners[c + 18];
      float gx = ((f10 - f00) + (f11 - f01)) * 0.5f;
      float gz = ((f01 - f00) + (f11 - f10)) * 0.5f;
      float gradient = (float) Math.sqrt(gx * gx + gz * gz);
      if (gradient < 1e-6f) continue;
      // This is a first-order distance to the zero crossing: the mean corner value divided by the
      // per-block gradient. For example, a mean of 0.02 with a gradient of 0.01 gives 2 blocks.
      float g = Math.abs((f00 + f10 + f01 + f11) * 0.25f) / gradient;
      float half = (RIVER_HALF_MIN + (RIVER_HALF_MAX - RIVER_HALF_MIN)
          * (lerp2D(s.riverWidth, lx, lz) * 0.5f + 0.5f)) * region;
      if (half < 1 || g > half + RIVER_BANK) continue;

      // The water level snaps to multiples of RIVER_STEP around RIVER_MID = -26. A field value of
      // 0.5 gives round(2.33) = 2, so 6 and a level of -20. A value of 1 gives -11, and -1 gives
      // -41.
      int level = RIVER_MID + RIVER_STEP * Math.round(lerp2D(s.riverLevel, lx, lz)
          * RIVER_SWING / (float) RIVER_STEP);

      // The ceiling arches from the bank up to RIVER_HEADROOM over the centre.
      float across = g / (half + RIVER_BANK + 1f);
      int ceiling = level + Math.round(RIVER_HEADROOM * (float) Math.sqrt(
          Math.max(0f, 1 - across * across)));
      int solid = s.solidTop[ChunkWindow.index(lx, lz)];
      // The channel is skipped where its ceiling would come within PASSAGE_ROOF of the cap or
      // surface, or would pass the highest carved layer.
      if (ceiling > Math.min(s.cap[i], solid) - CaveEngine.PASSAGE_ROOF
          || ceiling > out.top) continue;

      // The bed dips inside the channel; on the bank it stays at the water level.
      int floor;
      // For example, at the centre t = 0 gives a floor of level - 3, so water fills level - 2 to
      // level. At t = 0.8, round(0.72) = 1 gives a floor of level - 2.
      if (g < half) {
        float t = g / half;
        floor = level - 1 - Math.round(RIVER_DEPTH * (1 - t * t));
      } else {
        floor = level;
      }
      for (int y = Math.max(CaveEngine.FLOOR_Y, floor + 1); y <= ceiling; y++) {
        int idx = CaveChunk.index(lx, y, lz);
        out.cells[idx] = y <= level ? CaveChunk.WATER : CaveChunk.AIR;
        if (out.keepDensity) out.density[idx] = -1f;
      }
      out.openTop[i] = Math.max(out.openTop[i], ceiling);
      if (g < half) {
        // Flow along the channel, pointed towards the lower water level.
        float ux = -gz / gradient, uz = gx / gradient;
        float up = ux * latticeSlopeX(s.riverLevel, lx, lz)
            + uz * latticeSlopeZ(s.riverLevel, lx, lz);
        if (up > 0) { ux = -ux; uz = -uz; }
        out.riverTop[i] = level;
        out.riverFlow[3 * i] = ux;
        out.riverFlow[3 * i + 1] = uz;
        out.riverFlow[3 * i + 2] = RIVER_SPEED;
      }
    }

    settleWater(out);
  }

  /**
   * Drains water cells that sit over air or lava, records each column's water depth, and
   * schedules a tick for water at the chunk edge or next to air.
   */
  private static void settleWater(CaveChunk out) {
    byte[] cells = out.cells;
    for (int i = 0; i < 256; i++) {
      int top = out.riverTop[i];
      if (top == Integer.MIN_VALUE) continue;
      int lx = i & 15, lz = i >> 4;
      // The scan runs upward and starts one above FLOOR_Y, so idx - 256 stays in the array. A cell
      // drained to air makes the water cell above it drain on the next step, so a hole empties the
      // whole stack above it within the scanned 8 blocks.
      for (int y = Math.max(CaveEngine.FLOOR_Y + 1, top - 8); y <= top; y++) {
        int idx = CaveChunk.index(lx, y, lz);
        if (cells[idx] == CaveChunk.WATER
            && (cells[idx - 256] == CaveChunk.AIR || cells[idx - 256] == CaveChunk.LAVA))
          cells[idx] = CaveChunk.AIR;
      }
      // Count the water left below the surface.
      int n = 0;
      for (int y = top; y > CaveEngine.FLOOR_Y
          && cells[CaveChunk.index(lx, y, lz)] == CaveChunk.WATER; y--) n++;
      // A column whose water fully drained loses its river top and flow speed.
      if (n == 0) { out.riverTop[i] = Integer.MIN_VALUE; out.riverFlow[3 * i + 2] = 0f; }
      out.riverDepth[i] = n;
    }
    for (int i = 0; i < 256; i++) {
      int top = out.riverTop[i];
      if (top == Integer.MIN_VALUE) continue;
      int lx = i & 15, lz = i >> 4;
      boolean border = lx == 0 || lx == 15 || lz == 0 || lz == 15;
      // The depth count stops above FLOOR_Y, so the lowest y here is FLOOR_Y + 1 and idx - 256
      // stays in range.
      for (int y = top - out.riverDepth[i] + 1; y <= top; y++) {
        int idx = CaveChunk.index(lx, y, lz);
        // Border columns short-circuit before the sideways checks, so idx - 1, idx + 1, idx - 16
        // and idx + 16 are only read for inner columns, where they stay in the same row. Water at
        // the chunk edge always gets a tick because the cells beyond the edge are not known here.
        if (border || cells[idx - 256] == CaveChunk.AIR
            || cells[idx - 1] == CaveChunk.AIR || cells[idx + 1] == CaveChunk.AIR
            || cells[idx - 16] == CaveChunk.AIR || cells[idx + 16] == CaveChunk.AIR)
          out.addTick(lx, y, lz);
      }
    }
  }

  // ===[ The field ] ===

  /** Corner values in parameterization order (x, then z) of one 2D lattice. */
  private static void fillLattice2D(FastNoiseLite f, int x0, int z0, float[] out) {
    for (int z = 0; z < LATTICE; z++)
      for (int x = 0; x < LATTICE; x++)
        out[z * LATTICE + x] = f.sample(x0 + x * CELL_W, z0 + z * CELL_W);
  }

  private static float bilinear(float[] f, int c00, int c10, int c01, int c11, int k,
                                float fx, float fz) {
    float a = f[c00 + k] + (f[c10 + k] - f[c00 + k]) * fx;
    float b = f[c01 + k] + (f[c11 + k] - f[c01 + k]) * fx;
    return a + (b - a) * fz;
  }

  /** Change of a 2D lattice field along x across the column's cell, summed over both edges. */
  private static float latticeSlopeX(float[] gl, int localX, int localZ) {
    int cx = localX >> 2, cz = localZ >> 2;
    return gl[cz * LATTICE + cx + 1] - gl[cz * LATTICE + cx]
        + gl[(cz + 1) * LATTICE + cx + 1] - gl[(cz + 1) * LATTICE + cx];
  }

  /** Change of a 2D lattice field along z across the column's cell, summed over both edges. */
  private static float latticeSlopeZ(float[] gl, int localX, int localZ) {
    int cx = localX >> 2, cz = localZ >> 2;
    return gl[(cz + 1) * LATTICE + cx] - gl[cz * LATTICE + cx]
        + gl[(cz + 1) * LATTICE + cx + 1] - gl[cz * LATTICE + cx + 1];
  }

  private static float smoothstep(float edge0, float edge1, float v) {
    float t = Math.clamp((v - edge0) / (edge1 - edge0), 0f, 1f);
    return t * t * (3f - 2f * t);
  }

  /** Bilinear lookup of a 2D lattice field at a column. */
  private static float lerp2D(float[] f, int x, int z) {
    int cx = x >> 2, cz = z >> 2;
    float fx = (x & 3) * 0.25f, fz = (z & 3) * 0.25f;
    float a = f[cz * LATTICE + cx] + (f[cz * LATTICE + cx + 1] - f[cz * LATTICE + cx]) * fx;
    float b = f[(cz + 1) * LATTICE + cx] + (f[(cz + 1) * LATTICE + cx + 1] - f[(cz + 1) * LATTICE + cx]) * fx;
    return a + (b - a) * fz;
  }

  /** Per-thread work buffers. */
  private static final class Scratch {
    final int[] solidTop = new int[ChunkWindow.AREA];
    final boolean[] wet = new boolean[ChunkWindow.AREA];
    final int[] cap = new int[256];
    final float[] hallRegion = new float[LATTICE * LATTICE];
    final float[] presence = new float[LATTICE * LATTICE];
    final float[] elevation = new float[LATTICE * LATTICE];
    final float[] size = new float[LATTICE * LATTICE];
    final float[] riverRegion = new float[LATTICE * LATTICE];
    final float[] riverLevel = new float[LATTICE * LATTICE];
    final float[] riverWidth = new float[LATTICE * LATTICE];
    final float[] corners = new float[17 * 17];
    final float[] tunnelA = new float[LATTICE * LATTICE * LATTICE_ROWS];
    final float[] tunnelB = new float[LATTICE * LATTICE * LATTICE_ROWS];
    final float[] tunnelRadius = new float[LATTICE * LATTICE * LATTICE_ROWS];
    final float[] hall = new float[LATTICE * LATTICE * LATTICE_ROWS];
    final float[] belt = new float[LATTICE * LATTICE * LATTICE_ROWS];
    final float[] rowA = new float[LATTICE_ROWS];
    final float[] rowB = new float[LATTICE_ROWS];
    final float[] rowRadius = new float[LATTICE_ROWS];
    final float[] rowHall = new float[LATTICE_ROWS];
    final float[] rowBelt = new float[LATTICE_ROWS];
    final float[] galleryDistance = new float[GALLERIES * 256];
    final float[] galleryHalfX = new float[GALLERIES * 256];
    final float[] galleryHalfY = new float[GALLERIES * 256];
    final float[] galleryCentre = new float[GALLERIES * 256];
    final CaveMouth[] nearMouths = new CaveMouth[MOUTHS_PER_CHUNK];
    final int[] passageCount = new int[256];
    final float[] passageDistance = new float[256 * PASSAGES];
    final float[] passageCentre = new float[256 * PASSAGES];
    final float[] passageRadius = new float[256 * PASSAGES];
  }
}
