// Stand-in for Minecraft's BuiltInRegistries: the live registries of this process, listed in a
// registry of registries. Here the biome registry lives with them, holding the vanilla overworld
// biomes, and NeoForge's attachment types too.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BuiltInRegistries {

    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = add(Registries.CHUNK_GENERATOR);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = add(Registries.BIOME_SOURCE);
    public static final Registry<PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = add(Registries.PLACEMENT_MODIFIER_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = add(Registries.TICKET_TYPE);
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = add(NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
    public static final Registry<Biome> BIOME = add(Registries.BIOME);

    /** All of the above by key, e.g. for {@code RegistryOps.create(JsonOps.INSTANCE, ACCESS)}. */
    public static final RegistryAccess.Frozen ACCESS = RegistryAccess.fromRegistryOfRegistries(REGISTRY);

    static {
        for (String name : List.of(
                "badlands", "bamboo_jungle", "beach", "birch_forest", "cherry_grove", "cold_ocean", "dark_forest",
                "deep_cold_ocean", "deep_dark", "deep_frozen_ocean", "deep_lukewarm_ocean", "deep_ocean", "desert",
                "dripstone_caves", "eroded_badlands", "flower_forest", "forest", "frozen_ocean", "frozen_peaks",
                "frozen_river", "grove", "ice_spikes", "jagged_peaks", "jungle", "lukewarm_ocean", "lush_caves",
                "mangrove_swamp", "meadow", "mushroom_fields", "ocean", "old_growth_birch_forest",
                "old_growth_pine_taiga", "old_growth_spruce_taiga", "pale_garden", "plains", "river", "savanna",
                "savanna_plateau", "snowy_beach", "snowy_plains", "snowy_slopes", "snowy_taiga", "sparse_jungle",
                "stony_peaks", "stony_shore", "sunflower_plains", "swamp", "taiga", "warm_ocean", "windswept_forest",
                "windswept_gravelly_hills", "windswept_hills", "windswept_savanna", "wooded_badlands")) {
            // Each biome is a bare new Biome(), where the game decodes each one from data-pack
            // JSON together with its climate and generation settings.
            BIOME.register(Identifier.withDefaultNamespace(name), new Biome());
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        REGISTRY.register(key.location(), registry);
        return registry;
    }
}
