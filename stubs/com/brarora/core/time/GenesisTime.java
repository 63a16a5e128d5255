// Stand-in for the companion library (Genesis: Core): a point in time on a calendar, as
// CoreClimate passes it to the climate provider.
package com.brarora.core.time;

import com.brarora.core.calendar.GenesisCalendar;

/** {@code day} days after the start of {@code calendar}'s first year. */
public record GenesisTime(GenesisCalendar calendar, long day) {

    /** Time zero of {@code calendar}. */
    public static GenesisTime epoch(GenesisCalendar calendar) {
        return new GenesisTime(calendar, 0L);
    }
}
