// Stand-in for the companion library (Genesis: Core): its seasons, in calendar order, as
// CoreClimate reads them.
package com.brarora.core.season;

public enum Season {
    SPRING, SUMMER, AUTUMN, WINTER
}
