// Stand-in for FML's ModConfig: one registered config of a mod, its spec and its file name.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {

    public enum Type {
        COMMON;

        /** {@code <modid>-common.toml}. */
        public String fileName(String modId) {
            return modId + "-" + name().toLowerCase(Locale.ROOT) + ".toml";
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /** Relative to the game folder's {@code config} folder. */
    public String getFileName() {
        return type.fileName(modId);
    }
}
