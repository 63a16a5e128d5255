// Stand-in for the companion library (Genesis: Core): the source of seasonal temperature offsets
// that CoreClimate reads its seasonal swing from.
package com.brarora.core.climate;

import com.brarora.core.season.Season;
import com.brarora.core.time.GenesisTime;

public interface ClimateProvider {

    /**
     * The temperature offset of {@code season}, on the vanilla temperature scale, for a place
     * whose vanilla temperature is {@code vanilla}, on the calendar of {@code time}.
     */
    float temperatureOffset(GenesisTime time, Season season, float vanilla);
}
