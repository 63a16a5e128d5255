// Stand-in for Genesis: Core's GenesisConfigRegistry: what each mod registers for the shared config
// page (accent colour, config specs with a category per value path, units per value path).
package com.brarora.core.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

public final class GenesisConfigRegistry {
    /** One spec; category maps a dotted value path to the section it is listed in. */
    public record Spec(ModConfig.Type type, ModConfigSpec spec, Function<String, GenesisConfigCategory> category) {
    }

    public record Entry(String modId, int accent, List<Spec> specs, Map<String, GenesisConfigUnit> units) {
    }

    private static final Map<String, Entry> MODS = new ConcurrentHashMap<>();

    private GenesisConfigRegistry() {
    }

    public static Builder mod(String modId) {
        return new Builder(modId);
    }

    /** What a mod registered, or null; a later registration replaces an earlier one. */
    public static @Nullable Entry get(String modId) {
        return MODS.get(modId);
    }

    public static final class Builder {
        private final String modId;
        private int accent = 0xFFFFFFFF;
        private final List<Spec> specs = new ArrayList<>();
        private final Map<String, GenesisConfigUnit> units = new HashMap<>();

        private Builder(String modId) {
            this.modId = modId;
        }

        public Builder accent(int accent) {
            this.accent = accent;
            return this;
        }

        public Builder spec(ModConfig.Type type, ModConfigSpec spec, Function<String, GenesisConfigCategory> category) {
            specs.add(new Spec(type, spec, category));
            return this;
        }

        public Builder unit(String path, GenesisConfigUnit unit) {
            units.put(path, unit);
            return this;
        }

        public void register() {
            MODS.put(modId, new Entry(modId, accent, List.copyOf(specs), Map.copyOf(units)));
        }
    }
}
