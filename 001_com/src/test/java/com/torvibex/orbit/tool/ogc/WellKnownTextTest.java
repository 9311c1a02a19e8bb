package com.torvibex.orbit.tool.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Well-known text written for objects and read back.
 */
class WellKnownTextTest {

    /** A missing geometry is written as the keyword, a space and EMPTY, and reads back as none. */
    @Test
    void missingGeometriesAreWrittenAsEmpty() {
        assertEquals("POINT EMPTY", WellKnownText.writeObject(1, null, false, false));
        assertEquals("LINESTRING Z EMPTY", WellKnownText.writeObject(5, null, true, false));
        assertEquals("POLYGON EMPTY", WellKnownText.writeObject(6, null, false, false));
        assertNull(WellKnownText.readObject(WellKnownText.writeObject(1, null, false, false)));
    }
}
