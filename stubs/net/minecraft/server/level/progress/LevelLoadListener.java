// Stand-in for Minecraft's LevelLoadListener: told how a level's load goes, for a loading screen or log.
package net.minecraft.server.level.progress;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public interface LevelLoadListener {

    default void start(Stage stage, int total) {
    }

    default void update(Stage stage, int done, int total) {
    }

    default void finish(Stage stage) {
    }

    default void updateFocus(ResourceKey<Level> dimension, ChunkPos center) {
    }

    enum Stage {
        LOAD_INITIAL_CHUNKS
    }
}
