// Stand-in for the companion library (Genesis: Core): the registry of the active climate
// provider, read by CoreClimate for the calendar's seasonal swing.
package com.brarora.core.climate;

import com.brarora.core.calendar.GenesisCalendar;
import com.brarora.core.season.Season;

public final class GenesisClimate {

    /** Vanilla-scale offset at the warmest and coldest point of the year, before sensitivity. */
    private static final float AMPLITUDE = 0.4F;

    /**
     * The default provider: a cosine over the calendar's year, warmest at the middle of summer and
     * coldest half a year later, read at the middle of the season and scaled by the season
     * sensitivity of the given temperature.
     */
    private static final ClimateProvider PROVIDER = (time, season, vanilla) -> {
        GenesisCalendar calendar = time.calendar();
        double phase = 2.0 * Math.PI * (calendar.midDay(season) - calendar.midDay(Season.SUMMER))
                / calendar.daysPerYear();
        return (float) (AMPLITUDE * Math.cos(phase)) * GenesisTemperature.seasonSensitivity(vanilla);
    };

    private GenesisClimate() {
    }

    public static ClimateProvider getProvider() {
        return PROVIDER;
    }
}
