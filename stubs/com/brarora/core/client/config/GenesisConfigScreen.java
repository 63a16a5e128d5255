// Stand-in for Genesis: Core's GenesisConfigScreen: the shared config page of one registered mod,
// listing its values by category with their current value and unit; Done returns to the parent.
package com.brarora.core.client.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

public class GenesisConfigScreen extends Screen {
    private final @Nullable Screen parent;
    private final String modId;

    public GenesisConfigScreen(@Nullable Screen parent, String modId) {
        super(Component.literal(modId));
        this.parent = parent;
        this.modId = modId;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** The page's lines under the title: a category header, then "path: value unit" per value. */
    private List<String> entries() {
        GenesisConfigRegistry.Entry entry = GenesisConfigRegistry.get(modId);
        List<String> lines = new ArrayList<>();
        if (entry == null) return lines;
        for (GenesisConfigCategory category : GenesisConfigCategory.values()) {
            boolean header = false;
            for (GenesisConfigRegistry.Spec spec : entry.specs()) {
                for (ModConfigSpec.IntValue value : spec.spec().getValues()) {
                    String path = String.join(".", value.getPath());
                    if (spec.category().apply(path) != category) continue;
                    if (!header) lines.add(category.title());
                    header = true;
                    GenesisConfigUnit unit = entry.units().get(path);
                    lines.add("  " + path + ": " + value.get() + (unit == null ? "" : " " + unit.suffix())
                            + " (" + value.getMin() + " to " + value.getMax() + ")");
                }
            }
        }
        return lines;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GenesisConfigRegistry.Entry entry = GenesisConfigRegistry.get(modId);
        graphics.fill(0, 0, width, height, 0xFF101418);
        graphics.fill(0, 0, width, 2, entry == null ? 0xFFFFFFFF : entry.accent());
        graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        int y = 30;
        for (String line : entries()) {
            graphics.text(font, Component.literal(line), 12, y, 0xFFE6EDF3);
            y += font.lineHeight + 3;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
