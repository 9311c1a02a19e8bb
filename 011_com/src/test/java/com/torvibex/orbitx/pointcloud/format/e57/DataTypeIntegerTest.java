package com.torvibex.orbitx.pointcloud.format.e57;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The integer fields of an E57 prototype take the fewest bits that hold their range.
 */
class DataTypeIntegerTest {

    @Test
    void integerWithOnlyAMinimumTakes63Bits() throws Exception {
        /* A field of the integers from 0 up (no maximum) holds 0 .. 2^63 - 1. */
        Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<rowIndex type=\"Integer\" minimum=\"0\"/>"))).getDocumentElement();
        assertEquals(63, ((DataTypeInteger) DataType.create(null, elem)).getBitSize());
    }
}
