/*
 * Adapts the static AtlasLoadProgress counters to Core's LoadingStages contract, so the loading
 * screen can show one stage per AtlasLoadProgress.Stage. Stage indices passed in by the screen are
 * ordinals into the cached STAGES array. Labels and headlines are translation keys built from the
 * lower-cased stage name.
 */
package com.brarora.atlas.client;

import com.brarora.atlas.world.AtlasLoadProgress;
import com.brarora.core.client.loading.LoadingStages;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The worldgen loading stages, one per {@link AtlasLoadProgress.Stage}, reported to
 * Core's loading screen.
 */
final class AtlasLoadingStages implements LoadingStages {

    private static final String KEY = "gui.genesis_atlas.loading.";

    /**
     * values() returns a new array on each call, so it is cached once; index i here is stage
     * ordinal i.
     */
    private static final AtlasLoadProgress.Stage[] STAGES = AtlasLoadProgress.Stage.values();

    @Override
    public boolean running() {
        return AtlasLoadProgress.running();
    }

    @Override
    public int count() {
        return STAGES.length;
    }

    @Override
    public int area() {
        return AtlasLoadProgress.total();
    }

    @Override
    public int done(int stage) {
        return AtlasLoadProgress.done(STAGES[stage]);
    }

    @Override
    public int current() {
        final AtlasLoadProgress.Stage working = AtlasLoadProgress.current();
        // Returns -1 when no stage is working, which headline turns into the finishing key.
        return working == null ? -1 : working.ordinal();
    }

    @Override
    public Component label(int stage) {
        return Component.translatable(KEY + "stage." + name(stage));
    }

    @Override
    public Component headline(int stage) {
        // A negative stage selects "finishing"; otherwise the key is "stage.", then the
        // lower-cased stage name, then ".active".
        return Component.translatable(KEY + (stage < 0 ? "finishing" : "stage." + name(stage) + ".active"));
    }

    @Override
    public Component subtitle() {
        return Component.translatable(KEY + "subtitle");
    }

    private static String name(int stage) {
        // Locale.ROOT keeps lower-casing stable under locales such as Turkish, where 'I'
        // lower-cases to a different letter.
        return STAGES[stage].name().toLowerCase(Locale.ROOT);
    }
}
