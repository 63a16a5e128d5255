// Stand-in for the companion library (Genesis: Core): its calendar, which CoreClimate reads the
// seasonal swing from.
package com.brarora.core.calendar;

import com.brarora.core.season.Season;

import java.util.List;

/** A year of {@code seasons} in order, each {@code daysPerSeason} days long. */
public record GenesisCalendar(int daysPerSeason, List<Season> seasons) {

    public static final GenesisCalendar DEFAULT = new GenesisCalendar(28, List.of(Season.values()));

    public int daysPerYear() {
        return daysPerSeason * seasons.size();
    }

    /** The day of the year at the middle of {@code season}. */
    public float midDay(Season season) {
        return (seasons.indexOf(season) + 0.5F) * daysPerSeason;
    }
}
