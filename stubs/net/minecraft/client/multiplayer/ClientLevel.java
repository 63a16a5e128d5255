// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension: the chunks received, which
// columns have light, the section ranges marked for re-meshing and the particles added.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    /** Sections from (minX, minY, minZ) to (maxX, maxY, maxZ), inclusive, to be drawn again. */
    public record SectionRange(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public record Particle(ParticleOptions type, boolean alwaysShow, double x, double y, double z,
                           double xSpeed, double ySpeed, double zSpeed) {
    }

    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final List<SectionRange> dirty = new CopyOnWriteArrayList<>();
    private final List<Particle> particles = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, int seaLevel) {
        super(dimension, true, minY, height, seaLevel);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirty.add(new SectionRange(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** Every range marked so far, oldest first. */
    public List<SectionRange> dirtySections() {
        return List.copyOf(dirty);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions type, boolean alwaysShow, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(type, alwaysShow, x, y, z, xSpeed, ySpeed, zSpeed));
    }

    /** Every particle added so far, oldest first. */
    public List<Particle> particles() {
        return List.copyOf(particles);
    }
}
