/*
 * Builds a NeoForge config spec with one integer setting, the pregeneration radius, inside a
 * world_loading section; the static block fills both fields once when the class initializes.
 */
package com.brarora.atlas;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Genesis: Atlas — common config.
 */
public final class AtlasConfig {

    public static final ModConfigSpec SPEC;

    /** Radius, in chunks, generated on every core while a new world loads. 0 disables it. */
    public static final ModConfigSpec.IntValue PREGENERATION_RADIUS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("How a Genesis: Atlas world is prepared before you play in it.")
                .push("world_loading");

        // The default is 32, and the spec keeps the value within 0 to 64 inclusive.
        PREGENERATION_RADIUS = builder
                .comment(
                        "When a Genesis: Atlas world is created, the land around its spawn is generated",
                        "on every CPU core while the loading screen is up, so the whole view is ready",
                        "the moment you step in and nothing stutters in as you look around.",
                        "The radius, in chunks: 32 matches a 32-chunk render distance. Each chunk of",
                        "radius adds loading time; 0 turns pregeneration off. Done once per world.")
                .defineInRange("pregeneration_radius", 32, 0, 64);

        // Closes the world_loading section opened by push, so the setting defined between them is
        // filed under it.
        builder.pop();

        // Built after pop, so the finished spec includes the completed section.
        SPEC = builder.build();
    }

    private AtlasConfig() {}
}
