package com.brarora.atlas.client;

import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.TestLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;

/**
 * Does the client loader's and the game's part for the tests, once per JVM: the mod's client
 * entry point on the booted mod, the preset-editor registration, a client level, and the mouse.
 */
public final class TestClient {

    private static RegisterPresetEditorsEvent editors;

    private TestClient() {
    }

    public static synchronized ModContainer boot() {
        ModContainer mod = TestLoader.boot();
        if (editors == null) {
            new GenesisAtlasClient(mod.getEventBus(), mod);
            RegisterPresetEditorsEvent event = new RegisterPresetEditorsEvent();
            mod.getEventBus().post(event);
            editors = event;
        }
        return mod;
    }

    /** The editor the mod registered for its world preset. */
    public static PresetEditor atlasEditor() {
        boot();
        return editors.editors().get(ResourceKey.create(Registries.WORLD_PRESET,
                Identifier.fromNamespaceAndPath(GenesisAtlas.MOD_ID, "atlas")));
    }

    /** The overworld generator of the shipped preset, decoded as the game decodes it. */
    public static ChunkGenerator presetGenerator() {
        boot();
        try (Reader reader = new InputStreamReader(TestClient.class.getResourceAsStream(
                "/data/genesis_atlas/worldgen/world_preset/atlas.json"), StandardCharsets.UTF_8)) {
            JsonElement generator = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("dimensions")
                    .getAsJsonObject("minecraft:overworld").get("generator");
            return ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, BuiltInRegistries.ACCESS), generator)
                    .getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh client overworld (-64 to 319, sea 63), joined by the client. */
    public static ClientLevel joinLevel() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, -64, 384, 63);
        Minecraft.getInstance().level = level;
        return level;
    }

    public static AbstractWidget widget(Screen screen, String message) {
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(message)).findFirst()
                .orElseThrow(() -> new AssertionError("No widget " + message + " in "
                        + screen.children().stream().map(w -> w.getMessage().getString()).toList()));
    }

    /** A left click (press and release) at a point of the open screen. */
    public static void click(double x, double y) {
        Screen screen = Minecraft.getInstance().screen;
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    /** Clicks the widget of the open screen showing this message, at x offset {@code along} of its width. */
    public static void click(String message, double along) {
        AbstractWidget widget = widget(Minecraft.getInstance().screen, message);
        click(widget.getX() + along * widget.getWidth(), widget.getY() + widget.getHeight() / 2.0);
    }

    public static void click(String message) {
        click(message, 0.5);
    }

    /** Draws frames of the open screen until one passes, for up to a minute. */
    public static GuiGraphicsExtractor frameWhere(int mouseX, int mouseY, Predicate<GuiGraphicsExtractor> done) {
        long until = System.nanoTime() + 60_000_000_000L;
        while (true) {
            GuiGraphicsExtractor frame = Minecraft.getInstance().extractFrame(mouseX, mouseY);
            if (done.test(frame)) return frame;
            if (System.nanoTime() > until) throw new AssertionError("Frame never passed: " + frame.lines());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
