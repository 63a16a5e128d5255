// Stand-in for NeoForge's RegisterPresetEditorsEvent: the mod-bus event where mods give world presets
// an edit screen; the host reads the editors back by preset key.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPresetEditorsEvent extends Event implements IModBusEvent {
    private final Map<ResourceKey<WorldPreset>, PresetEditor> editors = new HashMap<>();

    public void register(ResourceKey<WorldPreset> preset, PresetEditor editor) {
        if (editors.putIfAbsent(preset, editor) != null) {
            throw new IllegalStateException("Preset editor already registered for " + preset);
        }
    }

    public Map<ResourceKey<WorldPreset>, PresetEditor> editors() {
        return Map.copyOf(editors);
    }
}
