// Stand-in for NeoForge's LevelEvent: events about a level, posted on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LevelEvent extends Event {

    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The level is being unloaded. */
    public static class Unload extends LevelEvent {

        public Unload(Level level) {
            super(level);
        }
    }

    /**
     * A new world picks its spawn. A listener that sets the spawn in the settings cancels the
     * event, so the game does not pick one of its own.
     */
    public static class CreateSpawnPosition extends LevelEvent implements ICancellableEvent {

        private final ServerLevelData settings;

        public CreateSpawnPosition(ServerLevel level, ServerLevelData settings) {
            super(level);
            this.settings = settings;
        }

        public ServerLevelData getSettings() {
            return settings;
        }
    }
}
