package com.brarora.atlas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does the loader's part for the tests, once per JVM (the mod's registers and listeners are
 * static, so the mod is constructed once): a game folder whose config sets the pregeneration
 * radius, the mod's container and bus, construction, registration and common setup.
 */
public final class TestLoader {

    /** The pregeneration radius the test game's config file sets (the default is 32). */
    public static final int RADIUS = 2;

    private static ModContainer container;

    private TestLoader() {
    }

    public static synchronized ModContainer boot() {
        if (container == null) {
            try {
                Path gameDir = Files.createTempDirectory("atlas-game");
                Files.createDirectories(gameDir.resolve("config"));
                Files.writeString(gameDir.resolve("config/genesis_atlas-common.toml"),
                        "[world_loading]\npregeneration_radius = " + RADIUS + "\n");
                ModContainer mod = new ModContainer(GenesisAtlas.MOD_ID, gameDir);
                new GenesisAtlas(mod.getEventBus(), mod);
                for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                    mod.getEventBus().post(new RegisterEvent(registry));
                }
                mod.getEventBus().post(new FMLCommonSetupEvent());
                container = mod;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return container;
    }
}
