// Stand-in for Minecraft's WorldCreationUiState: the create-world screen's current settings.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private WorldCreationContext settings;

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    /**
     * Unlike Minecraft's, no change listeners are notified.
     */
    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = settings.withDimensions(updater);
    }
}
