// Stand-in for Genesis: Core's LoadingStages: what a mod tells the world-loading screen about its
// own stages while they run.
package com.brarora.core.client.loading;

import net.minecraft.network.chat.Component;

public interface LoadingStages {
    /** Whether the work is under way, so the loading screen shows these stages. */
    boolean running();

    int count();

    /** How many units each stage has to pass. */
    int area();

    /** How many units a stage has passed. */
    int done(int stage);

    /** The stage working now, or -1 when none is. */
    int current();

    Component label(int stage);

    /** The line over the stages: the given stage's, or the finishing text for a negative stage. */
    Component headline(int stage);

    Component subtitle();
}
