// Stand-in for Genesis: Core's GenesisLoading: the registry of mods' loading stages, and the text the
// world-loading screen would show for the first registered set that is running.
package com.brarora.core.client.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GenesisLoading {
    private static final List<LoadingStages> REGISTERED = new CopyOnWriteArrayList<>();

    private GenesisLoading() {
    }

    public static void stages(LoadingStages stages) {
        REGISTERED.add(stages);
    }

    /**
     * The loading screen's lines: headline, subtitle, then per stage its label and count, the
     * working stage marked with "> ". Empty while no registered set is running.
     */
    public static List<String> lines() {
        for (LoadingStages stages : REGISTERED) {
            if (!stages.running()) continue;
            List<String> lines = new ArrayList<>();
            int current = stages.current();
            lines.add(stages.headline(current).getString());
            lines.add(stages.subtitle().getString());
            for (int stage = 0; stage < stages.count(); stage++) {
                lines.add((stage == current ? "> " : "  ") + stages.label(stage).getString()
                        + " " + stages.done(stage) + "/" + stages.area());
            }
            return lines;
        }
        return List.of();
    }
}
