// Stand-in for Minecraft's PresetEditor: opens the edit page of a world preset from the create-world screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
