package com.torvibex.orbitx.pointcloud.model;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stored form of point attribute values, as the OPC writer streams them, and the GPS time rules.
 */
class AttributeValueTest {

    @Test
    void valuesRoundTripThroughTheirStoredForm() throws Exception {
        PointAttribute[] attributes = {
            new PointAttribute("b", "", 1, null), StandardAttributes.CLASSIFICATION, StandardAttributes.INTENSITY,
            new PointAttribute("i4", "", 4, null), new PointAttribute("i8", "", 5, null),
            new PointAttribute("f4", "", 6, null), StandardAttributes.GPS_TIME, StandardAttributes.COLOR };
        AttributeValue[] values = new AttributeValue[8];
        for (int i = 0; i < 8; i++) values[i] = new AttributeValue();
        values[0].setBoolean(true);
        values[1].setInt1(200);
        values[2].setInt2(65000);
        values[3].setInt4(-123456);
        values[4].setInt8(1L << 40);
        values[5].setFloat4(1.5f);
        values[6].setFloat8(1.0e9 + 0.25);
        values[7].setColor(0x336699);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) AttributeValue.writeToStream(out, attributes[i], values[i]);
        // A missing value writes the attribute default (color black here).
        AttributeValue.writeToStream(out, StandardAttributes.COLOR, null);
        assertEquals(1 + 1 + 2 + 4 + 8 + 4 + 8 + 4 + 4, out.size());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        for (int i = 0; i < 8; i++) {
            AttributeValue read = AttributeValue.readFromStream(in, attributes[i].getType());
            assertTrue(read.same(values[i]), attributes[i] + " read as " + read);
        }
        assertEquals(0, AttributeValue.readFromStream(in, 8).getColor());
        // Unsigned small integers, and a short stream fails.
        assertEquals(200, values[1].asInt());
        assertThrows(EOFException.class, () -> AttributeValue.readFromStream(in, 7));
    }

    @Test
    void gpsTimesAreNormalizedAndFormatted() {
        // Week seconds pass, adjusted standard time gets 1e9 back, standard time passes.
        assertEquals(3600.0, StandardAttributes.checkGPSTime(3600.0));
        assertEquals(1.25e9, StandardAttributes.checkGPSTime(2.5e8));
        assertEquals(1.25e9, StandardAttributes.checkGPSTime(1.25e9));
        // 1e9 s after 1980-01-06 is 2011-09-14 01:46:40 UTC (leap seconds not counted).
        assertEquals("2011-09-14", StandardAttributes.getDateFormat("1000000000", "yyyy-MM-dd"));
        assertEquals("2011-09-14 01:46:40.000", StandardAttributes.formatGPSTime(1.0e9));
        // Milliseconds since 1970 are taken as they are; week times and text give no date.
        assertEquals("2011-09-14", StandardAttributes.getDateFormat("1315964800000", "yyyy-MM-dd"));
        assertNull(StandardAttributes.getDateFormat("3600", "yyyy-MM-dd"));
        assertNull(StandardAttributes.getDateFormat("noon", "yyyy-MM-dd"));
    }
}
