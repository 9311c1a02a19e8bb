package com.torvibex.orbit.core.coordinate.system.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MetaDataTypesTest {

    /** A day beyond the month's length is no date, while a leap day is. */
    @Test
    void dateBeyondTheMonthIsRejected() {
        assertTrue(MetaDataTypes.isDateCorrect("2024-02-29"));
        assertFalse(MetaDataTypes.isDateCorrect("2023-02-30"));
    }
}
