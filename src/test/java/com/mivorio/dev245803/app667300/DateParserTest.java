/*
 * Checks that DateParser reads the same instant from an RSS-style date and from an ISO date,
 * applies a numeric zone offset, and returns null when the month and day are out of range.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {
    private static final long MAY_6_2024_07_08_09_UTC = 1714979289000L;

    @Test
    public void readsRssAndIsoDatesWithAnyZoneAndRefusesOutOfRangeFields() {
        assertEquals(MAY_6_2024_07_08_09_UTC, DateParser.parse("Mon, 06 May 2024 07:08:09 +0000").getTime());
        assertEquals(MAY_6_2024_07_08_09_UTC, DateParser.parse("2024-05-06T07:08:09Z").getTime());
        // +01:00 is one hour ahead of UTC, so the same wall time is 3,600,000 ms earlier.
        assertEquals(MAY_6_2024_07_08_09_UTC - 3600000L, DateParser.parse("2024-05-06T07:08:09+01:00").getTime());
        assertNull(DateParser.parse("2024-13-45"));
    }
}
