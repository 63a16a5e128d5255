package com.brarora.atlas.worldgen.river;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Carves river channels, valleys and ponds into the {@linkplain LayeredTerrainNoise terrain} surface, based on
 * the segments and ponds a {@link WatershedEngine} reports near each column.
 * <p>
 * Each column walks its nearby segments twice: the first walk weighs the bend and the shore level around the
 * column, the second carves the bed, banks, floodplain and valley walls from them. Cut-off meander bends are laid
 * as {@linkplain Oxbow oxbow} lakes on dry ground.
 * <p>
 * Per-thread scratch is the only mutable per-column state; the oxbow cache is concurrent and keyed by survey cell.
 */
public final class RiverCarver {
	/** Farthest reach of the meander warp, in blocks. */
	public static final double MEANDER_REACH = MeanderWarp.AMPLITUDE * Math.sqrt(2.0);

	/** How far around a column the segment search reaches, in watershed cells. */
	private static final int SEARCH_CELLS = 5;

	/** The extra search margin, in watershed cells, an area carve adds around its centre. */
	private static final int CHUNK_MARGIN_CELLS = 3;

	/** The largest side length {@link #carveArea} accepts. */
	public static final int MAX_AREA = 32;

	static final double RANGE_WALLS_FROM = 0.02;
	static final double RANGE_WALLS_TO = 0.15;
	static final double RANGE_WALL_SLOPE = 1.2;
	private static final double BANK = 2.0;
	private static final double MIN_CARVED_HALF = 1.25;
	private static final double VALLEY_SLOPE = 0.4;
	static final double BANK_RISE = 0.0;
	static final double MAX_WALL_SLOPE = 0.8;
	private static final double VALLEY_CURVE = 0.012;
	private static final double VALLEY_WIDENING = 24.0;
	private static final double FLOODPLAIN_SHARE = 1.2;
	private static final double FLOODPLAIN_FROM = 6.0;
	static final double MAX_FLOODPLAIN = 34.0;
	private static final double FLOODPLAIN_RISE = 0.03;
	static final float CALM_SPEED = 0.2F;
	static final float BROOK_SPEED = 0.5F;
	static final float MAX_SPEED = 1.0F;
	static final float WIDE_SPEED = 0.6F;
	static final double BROAD_FROM = 8.0;
	static final double BROAD_TO = 24.0;
	static final float MIN_SPEED = 0.2F;
	private static final double SPEED_PER_SLOPE = 14.0;
	private static final double NEIGHBOUR_REACH = 2.5;
	private static final double VALLEY_BLEND = 4.0;
	private static final double MIN_VALLEY_BLEND = 0.5;
	private static final double VALLEY_BLEND_PER_RISE = 0.4;
	private static final double OUT_OF_REACH = 400.0;
	static final double BROOK_DEPTH = 1.0;
	static final double RIVER_DEPTH = 2.0;
	private static final double MAX_DEPTH = 6.0;
	static final double BEND_RADIUS = 48.0;
	static final double THALWEG_LEAN = 0.8;
	static final double POINT_BAR = 3.0;
	static final double CUT_MARGIN = 0.5;
	static final double CUT_PLAIN = 0.5;
	private static final double BEND_BLEND = 4.0;
	private static final double BEND_REACH = 24.0;
	private static final double STRAIGHT_WEIGHT = Math.exp(-6.0);

	/** The hydrology settings the carve reads: channel widths and the brook and river thresholds. */
	private final WatershedSettings settings;

	/** The network the carve evaluates. */
	private final WatershedEngine engine;

	/** The world seed the oxbow and boulder hashes descend from. */
	private final long seed;

	/** Sea level: water near it is drawn down onto it. */
	private final float seaLevel;

	/** The world's bend field: the warped space rivers run in. */
	private final MeanderWarp meander;

	/** The terrain the carve undercuts; range walls read its mountain mask. */
	private final LayeredTerrainNoise terrain;

	private final FastNoiseLite riffles;

	private final FastNoiseLite shores;

	private final FastNoiseLite islands;

	/**
	 * Pond values start at −2, so this marker never collides with them.
	 */
	public static final float STILL_WATER = -1.0F;
	private static final double POND_LOBE_REACH = 0.6;
	private static final double MARSH_ISLET_SCALE = 5.0;
	private static final double MARSH_ISLETS = 0.25;
	static final int OXBOW_GRID = 192;
	private static final double OXBOW_CHANCE = 0.6;
	static final double OXBOW_RIVER_WIDTH = 12.0;
	private static final double OXBOW_NEAREST = 5.0;
	private static final double OXBOW_FARTHEST = 50.0;
	private static final double OXBOW_FLAT = 3.0;
	private static final double OXBOW_WANDER = 0.12;
	private static final int SALT_OXBOW = 570294320;

	public RiverCarver(WatershedEngine engine) {
		this.engine = Objects.requireNonNull(engine, "engine");
		settings = engine.settings();
		seed = engine.terrain().worldSeed();
		LayeredTerrainNoise terrain = engine.terrain();
		this.terrain = terrain;
		seaLevel = terrain.profile().seaLevel();
		meander = engine.meander();
		long worldSeed = engine.terrain().worldSeed();
		riffles = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_RIFFLE), 1.0));
		shores = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_SHORE), 1.0));
		islands = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_ISLAND), 1.0));
		// area carves search this many cells around their centre, so the engine's windows must cover it
		if (SEARCH_CELLS + CHUNK_MARGIN_CELLS > engine.maxSearchCells()) {
			throw new IllegalArgumentException("watershed windows are too small for the carver's search radius");
		}
		// The reach is three watershed cells.
		reach = 3 * engine.settings().cellSize();
	}

	public WatershedEngine engine() {
		return engine;
	}

	public void carveColumn(double x, double z, float terrainHeight, CarvedColumn out) {
		carveColumn(x, z, terrainHeight, Float.NaN, out);
	}

	/**
	 * A non-NaN hold sets a floor: dry ground and islands are not carved below it, and it stands
	 * in for lower held water beside a channel.
	 */
	public void carveColumn(double x, double z, float terrainHeight, float hold, CarvedColumn out) {
		CarveState state = states.get();
		carve(state, x, z, terrainHeight, hold);
		out.surface = state.surface;
		out.waterLevel = state.waterLevel;
		out.still = state.still;
		out.bend = (float) state.outer;
		out.riffle = state.hasFlow() ? (float) state.riffle : 0.0F;
		if (state.hasFlow()) {
			flowOnGround(state, x, z);
			out.flowX = (float) state.groundFlow[0];
			out.flowZ = (float) state.groundFlow[1];
			out.speed = state.speed();
		} else {
			out.flowX = 0.0F;
			out.flowZ = 0.0F;
			out.speed = 0.0F;
		}
	}

	/** The carved floor at a column with the terrain taken as unbounded above. */
	public float valleyFloor(double x, double z) {
		CarveState state = states.get();
		carve(state, x, z, Float.POSITIVE_INFINITY, Float.NaN);
		return state.surface;
	}

	public void carveChunk(int chunkX, int chunkZ, float[] heights, float[] waterLevels) {
		// A chunk is 16 columns square, so chunk coordinates shift by 4.
		carveArea(chunkX << 4, chunkZ << 4, 16, heights, waterLevels, null);
	}

	public void carveArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
						  float @Nullable [] edges) {
		carveArea(originX, originZ, size, heights, waterLevels, edges, null);
	}

	public void carveArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
						  float @Nullable [] edges, float @Nullable [] flows) {
		carveArea(originX, originZ, size, heights, waterLevels, edges, flows, null);
	}

	public void carveArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
						  float @Nullable [] edges, float @Nullable [] flows, float @Nullable [] holds) {
		carveArea(originX, originZ, size, heights, waterLevels, edges, flows, holds, null);
	}

	public void carveArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
						  float @Nullable [] edges, float @Nullable [] flows, float @Nullable [] holds,
						  float @Nullable [] channels) {
		carveArea(originX, originZ, size, heights, waterLevels, edges, flows, holds, channels, null);
	}

	public void carveArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
						  float @Nullable [] edges, float @Nullable [] flows, float @Nullable [] holds,
						  float @Nullable [] channels, float @Nullable [] bends) {
		carveArea(originX, originZ, size, heights, waterLevels, edges, flows, holds, channels, bends, null);
	}

	/**
	 * Carves a square of columns in place: {@code heights} holds the terrain on entry and the carved surface on
	 * return. {@code flows} takes three values per column: the ground flow direction and the speed.
	 */
	public void carveArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
						  float @Nullable [] edges, float @Nullable [] flows, float @Nullable [] holds,
						  float @Nullable [] channels, float @Nullable [] bends, float @Nullable [] shores) {
		if (size < 1 || size > MAX_AREA) {
			throw new IllegalArgumentException("size must be within 1..32: " + size);
		}
		int area = size * size;
		Objects.checkFromIndexSize(0, area, heights.length);
		Objects.checkFromIndexSize(0, area, waterLevels.length);
		if (edges != null) {
			Objects.checkFromIndexSize(0, area, edges.length);
		}
		if (flows != null) {
			Objects.checkFromIndexSize(0, 3 * area, flows.length);
		}
		if (channels != null) {
			Objects.checkFromIndexSize(0, area, channels.length);
		}
		if (bends != null) {
			Objects.checkFromIndexSize(0, area, bends.length);
		}
		if (shores != null) {
			Objects.checkFromIndexSize(0, area, shores.length);
		}
		CarveState state = states.get();
		SegmentBuffer segments = state.segments;
		segments.clear();
		// one gather for the whole area, replayed per column
		engine.visitSegments(originX + size * 0.5, originZ + size * 0.5, SEARCH_CELLS + CHUNK_MARGIN_CELLS,
			segments);
		for (int i = 0; i < area; i++) {
			double x = originX + i % size;
			double z = originZ + i / size;
			double wx = warpX(x, z);
			double wz = warpZ(x, z);
			state.begin(x, z, wx, wz, heights[i]);
			// The first replay only weighs. settle then fixes the bend sign, shore level and
			// gorge, which the second replay's carve reads, so both replays must visit the same
			// sections.
			segments.replay(state, wx, wz, reach);
			state.settle();
			segments.replay(state, wx, wz, reach);
			// The mountain mask is only fetched when a valley floor was found, since range walls
			// need one.
			state.ranges = state.valley == Float.POSITIVE_INFINITY ? 0.0F : terrain.mountainMask(x, z);
			finish(state, heights[i], holds == null ? Float.NaN : holds[i]);
			heights[i] = state.surface;
			waterLevels[i] = state.waterLevel;
			if (edges != null) {
				edges[i] = state.edge;
			}
			if (channels != null) {
				// NaN marks a dry column and pond values mark a pond. STILL_WATER marks a still
				// lake without a pond kind; otherwise the value is the running water's discharge.
				channels[i] = Float.isNaN(state.waterLevel) ? Float.NaN
					: state.pondKind != 0 ? pondWater(RiverSource.of(state.pondKind))
					: state.still ? STILL_WATER : state.discharge;
			}
			if (bends != null) {
				bends[i] = (float) state.outer;
			}
			if (shores != null) {
				shores[i] = state.shore();
			}
			if (flows != null) {
				if (state.hasFlow()) {
					flowOnGround(state, x, z);
					flows[3 * i] = (float) state.groundFlow[0];
					flows[3 * i + 1] = (float) state.groundFlow[1];
					flows[3 * i + 2] = state.speed();
				} else {
					flows[3 * i] = 0.0F;
					flows[3 * i + 1] = 0.0F;
					flows[3 * i + 2] = 0.0F;
				}
			}
		}
	}

	/** Maps the state's flow direction from warped space back onto the ground. */
	private void flowOnGround(CarveState state, double x, double z) {
		meander.unwarpDirection(x, z, state.flowX, state.flowZ, state.groundFlow);
	}

	public double warpX(double x, double z) {
		return meander.x(x, z);
	}

	public double warpZ(double x, double z) {
		return meander.z(x, z);
	}

	/** The channel value that marks a pond of the given source: -2 and below. */
	public static float pondWater(RiverSource source) {
		// Ordinal 0 maps to −2 and ordinal 1 to −3. This leaves −1 for STILL_WATER and
		// non-negative values for discharges.
		return -2.0F - source.ordinal();
	}

	public static @Nullable RiverSource pondOf(float channel) {
		int ordinal = (int) (-2.0F - channel);
		// NaN, or anything above −2, yields null. The cast truncates, so −2.5 still reads as
		// ordinal 0.
		return channel <= -2.0F && ordinal < RiverSource.values().length ? RiverSource.of(ordinal) : null;
	}

	public static boolean isStill(float channel) {
		// This covers still lakes at −1 and every pond value.
		return channel <= STILL_WATER;
	}

	/** Segments gathered once and replayed per column, each replay skipping what lies out of reach. */
	private static final class SegmentBuffer implements SegmentVisitor {
		private double[] coords = new double[64 * 8];
		private float[] levels = new float[64 * 6];
		private int count;
		private double[] ponds = new double[8 * 5];
		private float[] pondLevels = new float[8];
		private int pondCount;

		void clear() {
			count = 0;
			pondCount = 0;
		}

		@Override
		public void pond(double x, double z, float level, double radius, int kind, double discharge) {
			if (pondCount == pondLevels.length) {
				ponds = Arrays.copyOf(ponds, ponds.length * 2);
				pondLevels = Arrays.copyOf(pondLevels, pondLevels.length * 2);
			}
			int c = pondCount * 5;
			ponds[c] = x;
			ponds[c + 1] = z;
			ponds[c + 2] = radius;
			ponds[c + 3] = discharge;
			ponds[c + 4] = kind;
			pondLevels[pondCount++] = level;
		}

		@Override
		public void segment(double ax, double az, double bx, double bz,
							float levelA, float levelB, double discharge, double width,
							float bendA, float bendB, float springA, float springB) {
			// Each section takes 8 doubles (ends, discharge, width, box corner) and 6 floats
			// (levels, bends, springs). Both arrays double together when full.
			if (count * 8 == coords.length) {
				coords = Arrays.copyOf(coords, coords.length * 2);
				levels = Arrays.copyOf(levels, levels.length * 2);
			}
			int c = count * 8;
			coords[c] = ax;
			coords[c + 1] = az;
			coords[c + 2] = bx;
			coords[c + 3] = bz;
			coords[c + 4] = discharge;
			coords[c + 5] = width;
			// The bounding box's lower corner, precomputed for the replay's reach test.
			coords[c + 6] = Math.min(ax, bx);
			coords[c + 7] = Math.min(az, bz);
			int l = count * 6;
			levels[l] = levelA;
			levels[l + 1] = levelB;
			levels[l + 2] = bendA;
			levels[l + 3] = bendB;
			levels[l + 4] = springA;
			levels[l + 5] = springB;
			count++;
		}

		void replay(SegmentVisitor visitor, double x, double z, double reach) {
			for (int k = 0; k < count; k++) {
				int c = k * 8;
				// A section out of the reach box is skipped without a call.
				double maxX = Math.max(coords[c], coords[c + 2]);
				double maxZ = Math.max(coords[c + 1], coords[c + 3]);
				// The box grown by reach holds every point within reach of the section, so a
				// skipped section is one that segment would return from anyway.
				if (x < coords[c + 6] - reach || x > maxX + reach
					|| z < coords[c + 7] - reach || z > maxZ + reach) {
					continue;
				}
				int l = k * 6;
				visitor.segment(coords[c], coords[c + 1], coords[c + 2], coords[c + 3],
					levels[l], levels[l + 1], coords[c + 4], coords[c + 5],
					levels[l + 2], levels[l + 3], levels[l + 4], levels[l + 5]);
			}
			for (int k = 0; k < pondCount; k++) {
				int c = k * 5;
				// Ponds are tested on their centre's square, grown by reach plus radius.
				if (Math.abs(x - ponds[c]) > reach + ponds[c + 2]
					|| Math.abs(z - ponds[c + 1]) > reach + ponds[c + 2]) continue;
				visitor.pond(ponds[c], ponds[c + 1], pondLevels[k], ponds[c + 2], (int) ponds[c + 4], ponds[c + 3]);
			}
		}
	}

	/** Per-column scratch state; one instance per thread, reused for every column. */
	private final class CarveState implements SegmentVisitor {
		/** The gathered sections, replayed for each column. */
		final SegmentBuffer segments = new SegmentBuffer();

		/** The query position in warped space. */
		private double x;

		/** {@link #x}'s counterpart. */
		private double z;

		/** The column's position on the ground; oxbow, boulder and Hessian lookups use it. */
		private double groundX;

		private double groundZ;

		/** The warp's Hessian at the column, fetched lazily once per column. */
		final double[] hessian = new double[6];

		boolean hessianSet;

		/**
		 * Whether the walk only accumulates: the first walk weighs the bend and the shore level, the settle
		 * finalises them, and a second walk applies them.
		 */
		boolean weighing;

		/** The weighted bend sum the column's bend sign is read from. */
		private double outerSum;

		private double outerWeight;

		/** The column's bend sign: positive on the outside of a bend, negative on the inside. */
		double outer;

		/** The column's terrain height. */
		private float terrain;

		/** The distance-weighted sum of nearby water levels, accumulated over the first walk. */
		private double levelSum;

		private double levelWeight;

		/** How far the terrain stands above the nearby water, scaled to the gorge band in [0, 1]. */
		double gorge;

		/** The weighted nearby water level, or NaN when nothing is near. */
		double nearLevel;

		/** The channel and bank floor. */
		float near;

		/** The valley floor from the nearest sections and ponds. */
		float valley;

		/** The mountain mask at the column, which raises the valley floor toward range walls. */
		float ranges;

		/** The lowest water surface the column stands in. */
		float water;

		/** The lowest water level within a bank's reach of the column. */
		float nearbyWater;

		/** The highest nearby water level just outside the channel, with the fall's share added. */
		float held;

		/** The highest water level whose bank the column lies on. */
		float bankWater;

		/** The highest water level whose shore band the column lies in. */
		float shoreWater;

		/** The distance to the nearest section's or pond's edge. */
		float edge;

		float surface;

		float waterLevel;

		boolean flowSet;

		double flowX;

		double flowZ;

		/** The fall along the carrying channel, per block. */
		double fall;

		/** The carrying channel's or pond's discharge. */
		float discharge;

		/** The carrying segment's width, or the pond's diameter. */
		double channelWidth;

		/** The carrying channel's riffle phase, in [-1, 1]: above zero over a shoal, below over a pool. */
		double riffle;

		/** Whether the column is an island in the water it stands in. */
		boolean island;

		/** Whether the column lies in the island's inner half, which stands a block higher. */
		boolean islandHeart;

		/** Whether the water here is a pond rather than running water. */
		boolean still;

		/** The carrying pond's kind, 0 over running water. */
		int pondKind;

		/** Set while surveying oxbows, so the survey's own carves lay none. */
		boolean skipOxbows;

		/** Per-thread memo of oxbow lookups by survey cell. */
		final long[] oxbowCells = new long[OXBOW_MEMO];

		final Oxbow[] oxbowSites = new Oxbow[OXBOW_MEMO];

		/** Output buffer for unwarping ground flow. */
		final double[] groundFlow = new double[2];

		boolean hasFlow() {
			return flowSet && !Float.isNaN(waterLevel);
		}

		/**
		 * The flow speed for the column: the calm or brook base speed, raised by the fall and by riffles on
		 * narrow channels, capped lower on broad rivers.
		 */
		float speed() {
			boolean brook = settings.isBrook(discharge);
			double slowest = brook ? BROOK_SPEED : CALM_SPEED;
			double fastest = brook ? MAX_SPEED
				: MAX_SPEED + (WIDE_SPEED - MAX_SPEED) * smoothstep(BROAD_FROM, BROAD_TO, channelWidth);
			// Riffles only speed up channels narrower than 10 blocks, with the full effect below
			// 4.
			double over = RIFFLE_SPEED * Math.max(riffle, 0.0) * (1.0 - smoothstep(RIFFLE_CALM_FROM,
				RIFFLE_CALM_TO, channelWidth));
			// The fastest speed is 1.0 for brooks; for rivers it falls from 1.0 to 0.6 between
			// widths 8 and 24. For example, a 6-wide river with a fall of 0.02 and riffle 0.5 runs
			// at 0.2 + 0.28 + 0.11 ≈ 0.59.
			return (float) Math.clamp(slowest + fall * SPEED_PER_SLOPE + over, slowest, fastest);
		}

		void begin(double columnX, double columnZ, double warpedX, double warpedZ, float terrainHeight) {
			terrain = terrainHeight;
			levelSum = 0;
			levelWeight = 0;
			gorge = 0;
			nearLevel = Double.NaN;
			groundX = columnX;
			groundZ = columnZ;
			hessianSet = false;
			x = warpedX;
			z = warpedZ;
			near = Float.POSITIVE_INFINITY;
			valley = Float.POSITIVE_INFINITY;
			water = Float.POSITIVE_INFINITY;
			nearbyWater = Float.POSITIVE_INFINITY;
			held = Float.NEGATIVE_INFINITY;
			bankWater = Float.NEGATIVE_INFINITY;
			shoreWater = Float.NEGATIVE_INFINITY;
			edge = Float.POSITIVE_INFINITY;
			flowSet = false;
			riffle = 0;
			island = false;
			islandHeart = false;
			pondKind = 0;
			// The first walk only accumulates, so nothing compares a partial sum.
			weighing = true;
			outerSum = 0;
			outerWeight = 0;
			outer = 0;
		}

		/** The weighted water level around the column, or NaN when nothing is near. */
		float shore() {
			return levelWeight > 0 ? (float) (levelSum / levelWeight) : Float.NaN;
		}

		/**
		 * Ends the weighing walk: finalises the bend sign, blended toward straight by a small constant weight,
		 * the column's nearby water level and the gorge fraction.
		 */
		void settle() {
			weighing = false;
			// The extra weight, e^−6 ≈ 0.0025, keeps the division defined when nothing was
			// weighed, giving a sign of 0. It also pulls thinly weighted columns toward straight.
			outer = Math.clamp(outerSum / (outerWeight + STRAIGHT_WEIGHT), -1, 1);
			nearLevel = levelWeight > 0 ? levelSum / levelWeight : Double.NaN;
			if (Float.isFinite(terrain) && levelWeight > 0) {
				double relief = terrain - levelSum / levelWeight;
				// Relief of 16 blocks or less gives 0, and 40 or more gives 1. Unbounded terrain,
				// as valleyFloor passes, leaves gorge at 0.
				gorge = smoothstep(GORGE_FROM, GORGE_TO, relief);
			}
		}

		@Override
		public void segment(double ax, double az, double bx, double bz, float levelA, float levelB,
							double discharge, double width, float bendA, float bendB,
							float springA, float springB) {
			double sx = bx - ax;
			double sz = bz - az;
			double t = Math.clamp(((x - ax) * sx + (z - az) * sz) / (sx * sx + sz * sz), 0, 1);
			double dx = x - (ax + t * sx);
			double dz = z - (az + t * sz);
			double distance = Math.sqrt(dx * dx + dz * dz);
			if (distance >= reach) {
				return;
			}
			double half = Math.max(width * 0.5, MIN_CARVED_HALF);
			double cx = ax + t * sx;
			double cz = az + t * sz;
			if (distance < half + WOBBLE_FADE_TO) {
				// the water's edge wobbles with the shore noise, faded out away from the channel
				double fade = 1 - smoothstep(half + WOBBLE_FADE_FROM, half + WOBBLE_FADE_TO, distance);
				half = Math.max(MIN_CARVED_HALF, half + wobble(cx, cz) * fade);
			}
			// near a spring the channel tapers down to a narrow tip
			double spring = springA >= SPRING_TAPER
				&& springB >= SPRING_TAPER
				? Double.POSITIVE_INFINITY : springA + t * (springB - springA);
			double grown = spring < SPRING_TAPER ? smoothstep(0, SPRING_TAPER, spring) : 1;
			if (grown < 1) {
				// The tip half-width is 0.9 at the spring and 1.25 (MIN_CARVED_HALF) from 6 blocks
				// on. So with grown = 1, the next line gives back the untapered half.
				double tip = SPRING_HALF + 0.35 * Math.min(1, spring / SPRING_TIP);
				half = tip + (half - MIN_CARVED_HALF) * grown;
			}
			double fromEdge = distance - half;
			if (weighing) {
				// sections lying across from the column weigh most, fading with distance from their edge
				double length = Math.sqrt(sx * sx + sz * sz);
				double lateral = (sx * dz - sz * dx) / length;
				// lateral² / distance² is 1 when the nearest point lies square across from the
				// column, and shrinks once the column is past a section's end. End-on sections
				// therefore hardly steer the bend.
				double facing = distance > 1e-6 ? (lateral * lateral) / (distance * distance) : 1;
				// The weight drops to e^−1 ≈ 0.37 four blocks past the edge.
				double weight = facing * Math.exp(-Math.max(fromEdge, 0) / BEND_BLEND);
				outerSum += weight * outer(this, sx, sz, dx, dz, half,
					bendA + t * (bendB - bendA));
				outerWeight += weight;
				double near = Math.exp(-Math.max(fromEdge, 0) / BEND_BLEND);
				levelSum += near * nearSea(levelA + t * (levelB - levelA));
				levelWeight += near;
				return;
			}
			double level = nearSea(levelA + t * (levelB - levelA));
			edge = (float) Math.min(edge, fromEdge);
			// the bank narrows on the outside of a bend and widens over the point bar inside it
			double cut = Math.max(outer, 0);
			double bar = Math.max(-outer, 0);
			double bank = BANK * (1 + 2.0 * bar - CUT_MARGIN * cut);
			// This band uses the fixed BANK rather than the bend-adjusted bank, so it reaches 4.5
			// blocks past the edge on every bend.
			if (fromEdge <= BANK + NEIGHBOUR_REACH) {
				nearbyWater = (float) Math.min(nearbyWater, level);
				if (fromEdge > 0 && fromEdge <= SHORE_REACH) {
					// The fall per block takes level A as upstream, and a rising section counts as
					// no fall. The 2.5-block share lifts the level: a fall of 0.2 per block adds
					// 0.5.
					double drop = Math.max(0, levelA - levelB) / Math.sqrt(sx * sx + sz * sz);
					shoreWater = (float) Math.max(shoreWater, level + drop * SHORE_REACH);
				}
				if (fromEdge > 0) {
					double drop = Math.max(0, levelA - levelB) / Math.sqrt(sx * sx + sz * sz);
					held = (float) Math.max(held, level + drop * SHORE_REACH);
				}
			}
			if (fromEdge <= 0) {
				double length = Math.sqrt(sx * sx + sz * sz);
				// steep sections carve deeper
				double depth = depth(discharge, settings.width(discharge))
					+ POOL_DEPTH * smoothstep(POOL_FALL_FROM, POOL_FALL_TO, Math.max(0, levelA - levelB) / length);
				// shoals shallow the bed, pools deepen it
				double phase = riffle(cx, cz, width);
				// At a full shoal, the depth beyond one block keeps 40%, so 3 becomes 1.8. At a
				// full pool the depth grows by 40%, so 3 becomes 4.2.
				depth = phase > 0 ? 1 + (depth - 1) * (1 - RIFFLE_SHALLOW * phase)
					: depth * (1 - POOL_DEEPEN * phase);
				if (settings.isBrook(discharge)) depth = Math.min(depth, 2.0);
				// At the spring itself the taper leaves a bed one block deep.
				if (grown < 1) depth = 1 + (depth - 1) * grown;
				double across = distance / half;
				// a parabolic cross-section, deeper toward the outside of a bend
				this.near = (float) Math.min(this.near,
					level - 1 - (depth - 1) * (1 - across * across) * (1 + THALWEG_LEAN * outer));
				// the lowest water the column stands in carries the flow
				if (level < water) {
					water = (float) level;
					pondKind = 0;
					flowSet = true;
					flowX = sx / length;
					flowZ = sz / length;
					fall = Math.max(0, levelA - levelB) / length;
					this.discharge = (float) discharge;
					channelWidth = width;
					riffle = phase;
					// An island covers at most 35% of the half-width; its inner half is the heart.
					double reachOut = half * island(cx, cz, width, level);
					island = distance < reachOut;
					islandHeart = distance < reachOut * 0.5;
				}
			} else if (fromEdge <= bank) {
				bankWater = (float) Math.max(bankWater, level);
			} else {
				// past the bank: a gently rising floodplain, then the valley wall
				double plain = Math.clamp((settings.width(discharge) - FLOODPLAIN_FROM)
					* FLOODPLAIN_SHARE, 0, MAX_FLOODPLAIN)
					* (1 - CUT_PLAIN * cut) * (1 - gorge);
				double beyond = fromEdge - bank;
				double foot = Double.isNaN(nearLevel) ? level : nearLevel;
				double ground;
				if (beyond <= plain) {
					ground = foot + BANK_RISE + FLOODPLAIN_RISE * beyond;
				} else {
					// wider rivers get wider, gentler valleys
					double v = (beyond - plain) / (1 + width / VALLEY_WIDENING);
					// large rivers get a terrace bench in their valley wall
					double own = settings.width(discharge);
					// Terraces fade in between widths 10 and 16. At width 20 the bench stands 6.4
					// blocks up and is 18 blocks wide.
					double terrace = smoothstep(TERRACE_RIVER_FROM, TERRACE_RIVER_TO, own);
					ground = foot + BANK_RISE + FLOODPLAIN_RISE * plain
						+ (terrace > 0
						? terracedWall(v, Math.min(TERRACE_MAX_RISE, TERRACE_RISE + TERRACE_RISE_PER_WIDTH * own),
						terrace * Math.min(TERRACE_MAX_WIDTH, TERRACE_WIDTH + TERRACE_WIDTH_PER_WIDTH * own))
						: wall(v));
				}
				ground = fadeOut(this, ground, distance);
				valley = (float) Math.min(valley, ground);
			}
		}

		@Override
		public void pond(double px, double pz, float pondLevel, double radius, int kind, double pondDischarge) {
			double dx = x - px;
			double dz = z - pz;
			double distance = Math.sqrt(dx * dx + dz * dz);
			if (distance >= reach) {
				return;
			}
			RiverSource source = RiverSource.of(kind);
			// the shore noise lobes the pond's outline, as strongly as its source allows
			double angle = Math.atan2(dz, dx);
			// Sampling the noise on a small circle around the pond's scaled centre makes the
			// outline a smooth, closed function of angle, with no seam at ±π.
			double lobe = shores.sample(px / SHORE_SCALE + Math.cos(angle) * POND_LOBE_REACH,
				pz / SHORE_SCALE + Math.sin(angle) * POND_LOBE_REACH);
			double half = radius * (1 + source.lobes * lobe);
			double fromEdge = distance - half;
			double level = nearSea(pondLevel);
			if (weighing) {
				double near = Math.exp(-Math.max(fromEdge, 0) / BEND_BLEND);
				levelSum += near * level;
				levelWeight += near;
				return;
			}
			edge = (float) Math.min(edge, fromEdge);
			if (fromEdge <= BANK + NEIGHBOUR_REACH) {
				nearbyWater = (float) Math.min(nearbyWater, level);
				if (fromEdge > 0 && fromEdge <= SHORE_REACH) shoreWater = (float) Math.max(shoreWater, level);
				if (fromEdge > 0) held = (float) Math.max(held, level);
			}
			if (fromEdge <= 0) {
				double across = Math.min(1, distance / half);
				this.near = (float) Math.min(this.near, level - 1 - (source.depth - 1) * (1 - across * across));
				if (level < water) {
					water = (float) level;
					flowSet = false;
					this.discharge = (float) pondDischarge;
					channelWidth = 2.0 * half;
					riffle = 0;
					pondKind = kind;
					// marshes are broken up by small islets
					island = source == RiverSource.MARSH
						&& islands.sample(x / MARSH_ISLET_SCALE, z / MARSH_ISLET_SCALE) > MARSH_ISLETS;
					islandHeart = false;
				}
			} else if (fromEdge <= BANK) {
				bankWater = (float) Math.max(bankWater, level);
			} else {
				double foot = Double.isNaN(nearLevel) ? level : nearLevel;
				// Ponds get a plain wall from the bank, with no floodplain or terrace.
				double ground = foot + BANK_RISE + wall(fromEdge - BANK);
				valley = (float) Math.min(valley, fadeOut(this, ground, distance));
			}
		}
	}

	/**
	 * Fades a valley floor out over the last {@link #FADE} blocks before the reach: toward the column's terrain
	 * where that stands above the floor, or upward when the terrain is unbounded.
	 */
	private double fadeOut(CarveState state, double ground, double distance) {
		// Easing the floor to the terrain over the last 48 blocks ends a section's valley without
		// a step where the section drops out of reach.
		double fade = smoothstep(reach - FADE, reach, distance);
		if (fade <= 0) {
			return ground;
		}
		float land = state.terrain;
		if (Float.isFinite(land)) {
			return ground < land ? ground + (land - ground) * fade : ground;
		}
		// With unbounded terrain, fading floors rise by up to OUT_OF_REACH blocks instead, so they
		// drop out of the minimum.
		return ground + OUT_OF_REACH * fade;
	}

	/** How far from a column sections are considered, in blocks. */
	private final double reach;

	/** Per-thread scratch: the columns of a chunk carve one after another, sharing one allocation. */
	private final ThreadLocal<CarveState> states = ThreadLocal.withInitial(CarveState::new);

	/** Scratch for oxbow surveys, which run inside carves and cannot reuse the carving scratch. */
	private final ThreadLocal<CarveState> surveys = ThreadLocal.withInitial(CarveState::new);

	/** Surveyed oxbow sites by survey cell; {@link #NO_OXBOW} caches an empty cell. {@link #oxbowAt} clears it
	 *  past a cap. */
	private final Map<Long, Oxbow> oxbows = new ConcurrentHashMap<>();

	/**
	 * An oxbow lake: a cut-off meander bend stranded beside a river.
	 *
	 * @param centreX the bend's centre x, on the ground.
	 * @param centreZ the bend's centre z, on the ground.
	 * @param radius the lake's centreline radius.
	 * @param halfWidth half the lake's width.
	 * @param facing the direction of the arc's middle, in radians.
	 * @param span the arc's half-extent around {@code facing}, in radians.
	 * @param level the lake's water surface.
	 */
	record Oxbow(double centreX, double centreZ, double radius, double halfWidth, double facing,
				 double span, double level) {
		/** The farthest distance from the centre any lake column can lie. */
		double reach() {
			// With a shore noise value of 1, layOxbow reaches out to 1.12 × radius + 1.25 ×
			// halfWidth + BANK. These factors leave room above that, so the early distance return
			// cuts off neither lake nor rim.
			return radius * 1.15 + halfWidth * 1.3 + 3;
		}
	}

	/** Cached for survey cells that hold no oxbow. */
	private static final Oxbow NO_OXBOW = new Oxbow(0, 0, 0, 0, 0, 0, Double.NaN);

	/** Slots in each thread's oxbow memo; a power of two. */
	private static final int OXBOW_MEMO = 64;

	/** How many sites a survey cell tries before it settles on holding no oxbow. */
	private static final int OXBOW_TRIES = 4;

	private static final double SHORE_REACH = 2.5;

	/** The band before the reach over which valley floors fade out. */
	private static final double FADE = 48.0;

	/** Relief above the nearby water over which a valley turns into a gorge. */
	static final double GORGE_FROM = 16.0;

	static final double GORGE_TO = 40.0;

	/** The gorge fraction above which boulders stand in the channel. */
	static final double BOULDER_GORGE = 0.5;

	/** The boulder grid's cell size: at most one boulder per cell. */
	private static final int BOULDER_CELL = 6;

	/** The share of cells that hold a boulder. */
	private static final double BOULDER_CHANCE = 0.35;

	static final double POOL_FALL_FROM = 0.03;
	static final double POOL_FALL_TO = 0.08;
	static final double POOL_DEPTH = 2.0;
	static final double RIFFLE_SPACING = 6.0;
	static final double RIFFLE_MIN_SPACING = 14.0;
	static final double RIFFLE_SHALLOW = 0.6;
	static final double POOL_DEEPEN = 0.4;
	static final double RIFFLE_SPEED = 0.3;
	static final double RIFFLE_CALM_FROM = 4.0;
	static final double RIFFLE_CALM_TO = 10.0;
	static final double SHORE_WOBBLE = 0.9;
	static final double SHORE_SCALE = 7.0;
	private static final double WOBBLE_FADE_FROM = 4.0;
	private static final double WOBBLE_FADE_TO = 8.0;
	private static final int SALT_RIFFLE = 570294304;
	private static final int SALT_SHORE = 570294305;
	private static final int SALT_ISLAND = 570294306;
	static final double SPRING_HALF = 0.9;
	static final double SPRING_TIP = 6.0;
	static final double SPRING_TAPER = 24.0;
	static final double ISLAND_WIDTH = 20.0;
	static final double ISLAND_FULL_WIDTH = 30.0;
	static final double ISLAND_SHARE = 0.35;
	static final double ISLAND_SCALE = 90.0;
	static final double ISLAND_FROM = 0.05;
	static final double ISLAND_TO = 0.75;
	static final double DELTA_ISLANDS = 0.35;
	static final double DELTA_ISLANDS_ABOVE = 3.0;
	static final float BASE_ENERGY = 0.35F;
	static final float ENERGY_SPEED_SPAN = 0.35F;
	static final float BROOK_ENERGY = 0.75F;
	static final float BEND_ENERGY = 0.35F;
	static final double TERRACE_RIVER_FROM = 10.0;
	static final double TERRACE_RIVER_TO = 16.0;
	static final double TERRACE_RISE = 4.0;
	static final double TERRACE_RISE_PER_WIDTH = 0.12;
	static final double TERRACE_MAX_RISE = 9.0;
	static final double TERRACE_WIDTH = 8.0;
	static final double TERRACE_WIDTH_PER_WIDTH = 0.5;
	static final double TERRACE_MAX_WIDTH = 24.0;

	/** The oxbow whose survey cell holds the position, or null; memoised per thread and cached per world. */
	@Nullable Oxbow oxbowAt(double x, double z) {
		int cellX = Math.floorDiv((int) Math.floor(x), OXBOW_GRID);
		int cellZ = Math.floorDiv((int) Math.floor(z), OXBOW_GRID);
		// The & binds tighter than ^, so this is (cellX << 32) ^ (cellZ & 0xffffffff). The mask
		// keeps a negative cellZ from sign-extending over cellX's half.
		long key = (long) cellX << 32 ^ cellZ & 0xffffffffL;
		CarveState memo = states.get();
		int slot = (int) (mix(key) & (OXBOW_MEMO - 1));
		// Slots start as key 0 with no site, which would otherwise match cell (0, 0). The null
		// check makes an untouched slot a miss.
		if (memo.oxbowCells[slot] == key && memo.oxbowSites[slot] != null) {
			Oxbow known = memo.oxbowSites[slot];
			return known == NO_OXBOW ? null : known;
		}
		Oxbow oxbow = oxbows.get(key);
		memo.oxbowCells[slot] = key;
		if (oxbow != null) {
			memo.oxbowSites[slot] = oxbow;
		} else {
			oxbow = surveyOxbow(cellX, cellZ);
			// Past 65536 cells the cache is emptied whole rather than evicted, and cells are
			// surveyed again on demand.
			if (oxbows.size() > 65536) {
				oxbows.clear();
			}
			// If two threads survey the same cell, the first stored result stays, while this
			// thread's memo keeps its own result.
			oxbows.putIfAbsent(key, oxbow);
			memo.oxbowSites[slot] = oxbow;
		}
		return oxbow == NO_OXBOW ? null : oxbow;
	}

	private Oxbow surveyOxbow(int cellX, int cellZ) {
		long h = seed ^ SALT_OXBOW ^ cellX * -7046029254386353131L ^ cellZ * -4417276706812531889L;
		h = mix(h);
		if (unit(h, 0) >= OXBOW_CHANCE) {
			return NO_OXBOW;
		}
		for (int attempt = 0; attempt < OXBOW_TRIES; attempt++) {
			Oxbow oxbow = oxbowIn(cellX, cellZ, mix(h + 7146057691288625177L * (attempt + 1)));
			if (oxbow != NO_OXBOW) {
				return oxbow;
			}
		}
		return NO_OXBOW;
	}

	/**
	 * Tries one site in a survey cell: it needs a wide river at a moderate distance, no landform overlap, and a
	 * dry, flat ring of ground around the bend well above the sea.
	 */
	private Oxbow oxbowIn(int cellX, int cellZ, long h) {
		// Sites fall in the middle 0.3–0.7 of the cell, at least 57.6 blocks from every cell edge.
		// The largest lake reaches 36 × 1.15 + 8 × 1.3 + 3 ≈ 54.8 blocks, so a lake never leaves
		// its own cell and oxbowAt only has to look at one cell.
		double cx = (cellX + 0.3 + 0.4 * unit(h, 1)) * OXBOW_GRID;
		double cz = (cellZ + 0.3 + 0.4 * unit(h, 2)) * OXBOW_GRID;
		RiverSample river = new RiverSample();
		if (!engine.sampleRiver(warpX(cx, cz), warpZ(cx, cz), river) || river.width < OXBOW_RIVER_WIDTH) {
			return NO_OXBOW;
		}
		// The radius is 0.8–1.3 river widths, kept within 14–36 blocks. The half-width is 0.2–0.3
		// widths, kept within 3–8. The span is 1.6–2.3 radians either side of facing.
		double radius = Math.clamp(river.width * (0.8 + 0.5 * unit(h, 3)), 14.0, 36.0);
		double halfWidth = Math.clamp(river.width * 0.25 * (0.8 + 0.4 * unit(h, 4)), 3.0, 8.0);
		double facing = unit(h, 5) * 2.0 * Math.PI;
		double span = 1.6 + 0.7 * unit(h, 6);
		double outer = radius + halfWidth;
		double bank = river.bankDistance();
		// The river's bank must lie between 5 and 50 blocks beyond the lake's outer edge.
		if (bank < outer + OXBOW_NEAREST || bank > outer + OXBOW_FARTHEST) {
			return NO_OXBOW;
		}
		if (engine.terrain().landforms()
			.touches(cx - outer - 8.0, cz - outer - 8.0, cx + outer + 8.0, cz + outer + 8.0)) {
			return NO_OXBOW;
		}
		// Surveys run inside a carve that is already using the thread's carving scratch. Carving
		// with that scratch here would overwrite the column in progress.
		CarveState survey = surveys.get();
		double lowest = Double.POSITIVE_INFINITY;
		double highest = Double.NEGATIVE_INFINITY;
		// probe three rings of 24 points: inside, along and outside the lake
		for (int k = 0; k < 24; k++) {
			double angle = k * Math.PI / 12.0;
			for (int ring = 0; ring < 3; ring++) {
				// The ring radii are radius − (halfWidth + 2), radius, and radius + (halfWidth +
				// 2). With 24 angles 15° apart, each try makes 72 probe carves.
				double r = radius + (ring - 1) * (halfWidth + 2.0);
				double px = cx + Math.cos(angle) * r;
				double pz = cz + Math.sin(angle) * r;
				// With skipOxbows set, a probe carve lays no oxbow, so a survey never starts
				// another survey.
				survey.skipOxbows = true;
				carve(survey, px, pz, engine.terrain().sampleHeight(px, pz), Float.NaN);
				survey.skipOxbows = false;
				// A single wet probe, or one within halfWidth + 3 blocks of a water edge, rejects
				// the site.
				if (!Float.isNaN(survey.waterLevel) || survey.edge < halfWidth + 3.0) {
					return NO_OXBOW;
				}
				lowest = Math.min(lowest, survey.surface);
				highest = Math.max(highest, survey.surface);
			}
		}
		if (highest - lowest > OXBOW_FLAT || lowest < seaLevel + 1.5) {
			return NO_OXBOW;
		}
		// The surface sits 0.1 below the lowest probed ground, so the lake never stands above its
		// banks.
		return new Oxbow(cx, cz, radius, halfWidth, facing, span, lowest - 0.1);
	}

	/** Lays an oxbow lake into a dry column, or a rim around it. */
	private void layOxbow(CarveState state, float terrainHeight) {
		Oxbow oxbow = oxbowAt(state.groundX, state.groundZ);
		if (oxbow == null) {
			return;
		}
		double dx = state.groundX + 0.5 - oxbow.centreX();
		double dz = state.groundZ + 0.5 - oxbow.centreZ();
		double distance = Math.sqrt(dx * dx + dz * dz);
		if (distance > oxbow.reach()) {
			return;
		}
		double angle = Math.atan2(dz, dx);
		// IEEEremainder folds the angle difference into [−π, π]. As a result, off runs from 0 at
		// the arc's middle to 1 at its ends, whatever the wrap-around.
		double off = Math.abs(Math.IEEEremainder(angle - oxbow.facing(), 2.0 * Math.PI)) / oxbow.span();
		if (off >= 1.0) {
			return;
		}
		// the lake narrows toward its ends and wanders with the shore noise
		double wander = shores.sample(oxbow.centreX() / SHORE_SCALE + Math.cos(angle) * 0.5,
			oxbow.centreZ() / SHORE_SCALE + Math.sin(angle) * 0.5);
		// The width falls off with off⁴: 94% at off = 0.5, 34% at off = 0.9, and none at the ends.
		double half = oxbow.halfWidth() * (1.0 - off * off * off * off) * (1.0 + 0.25 * wander);
		double across = Math.abs(distance - oxbow.radius() * (1.0 + OXBOW_WANDER * wander));
		float level = (float) oxbow.level();
		// Only terrain standing above the lake level takes water. Lower columns fall through to
		// the rim branch.
		if (across < half && level < terrainHeight) {
			// The bed runs from level − 1 at the lake's edge down to level − 2.5 under its
			// centreline.
			double bed = level - 1.0 - 1.5 * (1.0 - across / half * (across / half));
			state.surface = (float) Math.min(state.surface, bed);
			state.waterLevel = level;
			state.still = true;
		} else if (across < half + BANK) {
			// Rim columns rise to the whole block at or above the lake level, never above the
			// terrain.
			state.surface = Math.max(state.surface, Math.min(terrainHeight, (float) Math.ceil(level)));
		}
	}

	private static long mix(long h) {
		h = (h ^ h >>> 31) * -4658895280553007687L;
		h = (h ^ h >>> 29) * -7723592293110705685L;
		return h ^ h >>> 32;
	}

	/** The {@code n}-th uniform value in [0, 1) derived from a hash. */
	private static double unit(long h, int n) {
		// The top 53 bits scaled by 2⁻⁵³ give a value in [0, 1). Each n offsets the input before
		// mixing, so one hash yields several different values.
		return (mix(h + -7046029254386353131L * (n + 1)) >>> 11) * 0x1.0p-53;
	}

	private void carve(CarveState state, double x, double z, float terrainHeight, float hold) {
		double wx = warpX(x, z);
		double wz = warpZ(x, z);
		state.begin(x, z, wx, wz, terrainHeight);
		SegmentBuffer segments = state.segments;
		segments.clear();
		engine.visitSegments(wx, wz, SEARCH_CELLS, segments);
		segments.replay(state, wx, wz, reach);
		state.settle();
		segments.replay(state, wx, wz, reach);
		state.ranges = state.valley == Float.POSITIVE_INFINITY ? 0.0F : terrain.mountainMask(x, z);
		finish(state, terrainHeight, hold);
	}

	/** Combines the walked floors into the column's surface and water level. */
	private void finish(CarveState state, float terrainHeight, float hold) {
		float near = state.near;
		if (state.bankWater != Float.NEGATIVE_INFINITY) {
			// A bank column is capped at the whole block at or above its water.
			near = Math.min(near, (float) Math.ceil(state.bankWater) + (float) BANK_RISE);
		}
		if (state.water != Float.POSITIVE_INFINITY) {
			// The water surface takes the lowest level within 4.5 blocks, so neighbouring channels
			// meet at one level. The bed stays at least a block under it.
			state.water = Math.min(state.water, state.nearbyWater);
			near = Math.min(near, state.water - 1.0F);
		}
		// A NaN hold never compares greater, so it leaves the walked held level in place.
		float held = hold > state.held ? hold : state.held;
		// the valley blends into the terrain more softly the higher the terrain stands above the water
		double relief = Double.isNaN(state.nearLevel) ? Double.POSITIVE_INFINITY : terrainHeight - state.nearLevel;
		// The blend runs from 0.5 to 4 at 0.4 per block of relief, so 5 blocks of relief give 2.
		// With no water near, the blend is 4.
		double blend = Math.clamp(relief * VALLEY_BLEND_PER_RISE, MIN_VALLEY_BLEND, VALLEY_BLEND);
		// in mountain ranges the valley floor is raised toward a steep wall off the water
		if (state.ranges > RANGE_WALLS_FROM && state.valley != Float.POSITIVE_INFINITY && state.valley < terrainHeight
			&& !Double.isNaN(state.nearLevel)) {
			// The wall climbs 1.2 per block from 6 blocks off the water's edge, so 16 blocks off
			// it stands 13 above the nearby water. A mask of 0.02 leaves the valley as it is and
			// 0.15 lifts it fully; this step only ever raises the floor.
			double own = state.nearLevel + 1.0 + RANGE_WALL_SLOPE * Math.max(0.0, state.edge - 6.0);
			double range = smoothstep(RANGE_WALLS_FROM, RANGE_WALLS_TO, state.ranges);
			state.valley = (float) (state.valley + (Math.max(state.valley, own) - state.valley) * range);
		}
		// held is −∞ when no water lies beside the column, and then this max has no effect.
		// Otherwise ground beside water is not carved below it.
		float valley = (float) Math.max(smoothMin(terrainHeight, state.valley, blend), Math.min(terrainHeight, held));
		float surface = Math.min(near, valley);
		surface = Math.min(surface, terrainHeight);
		if (state.water == Float.POSITIVE_INFINITY && !Float.isNaN(hold)) {
			surface = Math.max(surface, Math.min(terrainHeight, hold));
		}
		if (state.water == Float.POSITIVE_INFINITY && state.shoreWater != Float.NEGATIVE_INFINITY) {
			surface = Math.max(surface, Math.min(terrainHeight, (float) Math.ceil(state.shoreWater)));
		}
		if (state.water != Float.POSITIVE_INFINITY && state.island) {
			surface = Math.max(surface,
				Math.min(terrainHeight, (float) Math.ceil(state.water) + (state.islandHeart ? 1.0F : 0.0F)));
			if (!Float.isNaN(hold)) {
				surface = Math.max(surface, Math.min(terrainHeight, hold));
			}
			// An island becomes dry land: its water is dropped, and it stands on the whole block
			// above the water, one block higher at its heart.
			state.water = Float.POSITIVE_INFINITY;
		}
		if (state.water != Float.POSITIVE_INFINITY && state.gorge > BOULDER_GORGE
			&& boulder(state.groundX, state.groundZ)) {
			// A boulder lifts the bed to one block under the water, never above the terrain.
			surface = Math.min(Math.max(surface, state.water - 1.0F), terrainHeight);
		}
		if (state.water != Float.POSITIVE_INFINITY
			&& (!WatershedTile.underSea(terrainHeight, seaLevel) || state.water > seaLevel)) {
			state.waterLevel = state.water;
		} else {
			state.waterLevel = Float.NaN;
		}
		state.surface = surface;
		state.still = state.pondKind != 0 && !Float.isNaN(state.waterLevel);
		// Oxbows go only onto dry columns above the sea, and never during a survey.
		if (Float.isNaN(state.waterLevel) && !state.skipOxbows && surface > seaLevel) {
			layOxbow(state, terrainHeight);
		}
	}

	/** A polynomial smooth minimum with blend radius {@code k}. */
	private static double smoothMin(double a, double b, double k) {
		// a = b is taken apart, so two infinities blend to infinity rather than NaN.
		double h = a == b ? 1.0 : Math.max(k - Math.abs(a - b), 0.0) / k;
		// Where |a − b| ≥ k this is the plain minimum. At a = b it lies k/4 lower, for example 1
		// block with k = 4. k must be positive, and the caller's blend is at least 0.5.
		return Math.min(a, b) - h * h * k * 0.25;
	}

	/**
	 * The bend sign a section gives a column: which side of the channel the column lies on, times the combined
	 * network and warp curvature, positive on the outside of a bend.
	 */
	private double outer(CarveState state, double sx, double sz, double dx, double dz, double half, double networkBend) {
		double length = Math.sqrt(sx * sx + sz * sz);
		double tx = sx / length;
		double tz = sz / length;
		// This is the signed distance across the channel, as a share of the half-width. A column
		// on the centreline takes no side, and the Hessian is then never fetched.
		double side = Math.clamp((tx * dz - tz * dx) / half, -1.0, 1.0);
		if (side == 0.0) {
			return 0.0;
		}
		if (!state.hessianSet) {
			meander.hessian(state.groundX, state.groundZ, state.hessian);
			state.hessianSet = true;
		}
		double bend = networkBend + MeanderWarp.bend(state.hessian, tx, tz);
		// Curvature is scaled by BEND_RADIUS (48) and clamped, so a curvature of 1/48 or more
		// counts as a full bend.
		return -Math.clamp(bend * BEND_RADIUS, -1.0, 1.0) * side;
	}

	/** The share of a channel's half-width an island covers: broad rivers only, more often near the sea. */
	double island(double px, double pz, double width, double level) {
		double broad = smoothstep(ISLAND_WIDTH, ISLAND_FULL_WIDTH, width);
		if (broad <= 0.0) {
			return 0.0;
		}
		// Water within 0.5 of the sea lowers the noise threshold by 0.35, down to −0.30.
		double delta = 1.0 - smoothstep(seaLevel + 0.5, seaLevel + DELTA_ISLANDS_ABOVE, level);
		double from = ISLAND_FROM - DELTA_ISLANDS * delta;
		return ISLAND_SHARE * broad * smoothstep(from, ISLAND_TO, islands.sample(px / ISLAND_SCALE, pz / ISLAND_SCALE));
	}

	/** The riffle phase at a point, in [-1, 1], spaced by the channel's width. */
	double riffle(double px, double pz, double width) {
		// Spacing is six widths, but at least 14 blocks: a 4-wide brook gets 24.
		double spacing = Math.max(RIFFLE_MIN_SPACING, RIFFLE_SPACING * width);
		return Math.clamp(riffles.sample(px / spacing, pz / spacing) * 1.6, -1.0, 1.0);
	}

	double wobble(double px, double pz) {
		return SHORE_WOBBLE * shores.sample(px / SHORE_SCALE, pz / SHORE_SCALE);
	}

	/** How strongly the water works its bed, in [0, 1]: from the speed, with a floor for brooks and a bend bonus. */
	public static float bedEnergy(float speed, boolean brook, float bend) {
		// A speed of 0.2 gives 0.35 and 0.55 gives 1. Brooks never drop below 0.75, and a negative
		// bend takes energy off.
		float energy = BASE_ENERGY + (speed - MIN_SPEED) / ENERGY_SPEED_SPAN * 0.65F;
		if (brook) {
			energy = Math.max(energy, BROOK_ENERGY);
		}
		return Math.clamp(energy + BEND_ENERGY * bend, 0.0F, 1.0F);
	}

	/** The channel depth: brooks deepen with discharge toward the river threshold, rivers with width. */
	double depth(double discharge, double width) {
		if (settings.isBrook(discharge)) {
			double span = settings.riverThreshold() - settings.brookThreshold();
			// Brooks deepen from 1 at the brook threshold to 2 at the river threshold; a span of
			// zero or less gives 2.
			double t = span <= 0.0 ? 1.0 : Math.clamp((discharge - settings.brookThreshold()) / span, 0.0, 1.0);
			return BROOK_DEPTH + (RIVER_DEPTH - BROOK_DEPTH) * t;
		}
		// Rivers deepen from 1.5 by 0.1 per block of width, kept within 2 to 6. Width 20 gives
		// 3.5, and width 45 or more gives 6.
		return Math.clamp(1.5 + 0.1 * width, RIVER_DEPTH, MAX_DEPTH);
	}

	/** Draws water levels just above the sea down onto it. */
	private double nearSea(double level) {
		double above = level - seaLevel;
		if (above <= 1.0) {
			return seaLevel;
		}
		// Between one and two blocks above the sea, the level ramps from the sea up to itself. For
		// example, sea + 1.5 maps to sea + 1 and sea + 2 to itself, so the mapping is continuous
		// at both ends.
		return above >= 2.0 ? level : seaLevel + 2.0 * (above - 1.0);
	}

	/** Whether a boulder stands at the column: at most one round boulder per grid cell. */
	private boolean boulder(double x, double z) {
		int cellX = Math.floorDiv((int) Math.floor(x), BOULDER_CELL);
		int cellZ = Math.floorDiv((int) Math.floor(z), BOULDER_CELL);
		// This is the same mixing as mix, written inline, over a hash salted apart from the oxbow
		// hash.
		long h = seed ^ cellX * -7046029254386353131L ^ cellZ * -4417276706812531889L ^ 0x5b00d1eL;
		h = (h ^ h >>> 31) * -4658895280553007687L;
		h = (h ^ h >>> 29) * -7723592293110705685L;
		h ^= h >>> 32;
		// The low 16 bits decide the cell: values below 0.35 × 65536 ≈ 22938 hold a boulder, about
		// 35% of cells. The next three bytes give a radius of 1–2 blocks and a centre in the
		// middle half of the cell.
		if ((h & 0xffffL) >= BOULDER_CHANCE * 0x10000) {
			return false;
		}
		double radius = 1.0 + (h >>> 16 & 0xffL) / 255.0;
		double cx = (cellX + 0.25 + 0.5 * (h >>> 24 & 0xffL) / 255.0) * BOULDER_CELL;
		double cz = (cellZ + 0.25 + 0.5 * (h >>> 32 & 0xffL) / 255.0) * BOULDER_CELL;
		double dx = Math.floor(x) + 0.5 - cx;
		double dz = Math.floor(z) + 0.5 - cz;
		return dx * dx + dz * dz <= radius * radius;
	}

	/** The valley wall with a flat bench of {@code benchWidth} blocks at height {@code bench}. */
	static double terracedWall(double v, double bench, double benchWidth) {
		double foot = wallDistance(bench);
		if (v <= foot) {
			return wall(v);
		}
		// Past the bench the wall resumes, shifted out by the bench's width, so the height is
		// continuous at both ends of the bench.
		return v <= foot + benchWidth ? bench : wall(v - benchWidth);
	}

	/** The inverse of {@link #wall}: the distance at which the wall reaches {@code rise}. */
	static double wallDistance(double rise) {
		// The breakpoint is where the curve's slope, 0.4 + 2 × 0.012 × v, reaches MAX_WALL_SLOPE.
		// That is (0.8 − 0.4) / 0.024 ≈ 16.67 blocks, where the rise is exactly 10. It must move
		// with VALLEY_SLOPE, VALLEY_CURVE and MAX_WALL_SLOPE, and must match the value in wall.
		double steepest = 16.666666666666668;
		double atSteepest = VALLEY_SLOPE * steepest + VALLEY_CURVE * steepest * steepest;
		if (rise <= atSteepest) {
			// This is the positive root of VALLEY_CURVE·v² + VALLEY_SLOPE·v − rise = 0.
			return (-VALLEY_SLOPE + Math.sqrt(VALLEY_SLOPE * VALLEY_SLOPE + 4 * VALLEY_CURVE * rise))
				/ (2 * VALLEY_CURVE);
		}
		return steepest + (rise - atSteepest) / MAX_WALL_SLOPE;
	}

	/** The valley wall's rise at distance {@code v}: a steepening curve up to the maximum slope, then straight. */
	static double wall(double v) {
		// This is the same breakpoint as in wallDistance. Past it the wall climbs a straight 0.8
		// per block, so at v = 20 the rise is 10 + 0.8 × 3.33 ≈ 12.7.
		double steepest = 16.666666666666668;
		if (v <= steepest) {
			return VALLEY_SLOPE * v + VALLEY_CURVE * v * v;
		}
		return VALLEY_SLOPE * steepest + VALLEY_CURVE * steepest * steepest + MAX_WALL_SLOPE * (v - steepest);
	}

	private static double smoothstep(double edge0, double edge1, double value) {
		double t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}
}
