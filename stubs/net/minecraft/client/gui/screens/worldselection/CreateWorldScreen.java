// Stand-in for Minecraft's CreateWorldScreen: the screen a new world is set up on; only the state it
// holds for the world is kept (no tabs or widgets of its own).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationContext settings) {
        super(Component.translatable("selectWorld.create"));
        uiState = new WorldCreationUiState(settings);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }
}
