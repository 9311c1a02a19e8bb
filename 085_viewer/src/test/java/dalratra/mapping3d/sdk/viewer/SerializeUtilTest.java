/*
 * Checks SerializeUtil by sending values through serialize and back through deserialize and
 * comparing fields. The values covered are map objects, bounds, lists, maps and scalars. Booleans
 * must come back as Boolean values both inside a map text and inside a list. Empty, unreadable or
 * unsupported input must give null or throw a RuntimeException, as each case requires.
 */
package dalratra.mapping3d.sdk.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The text format that carries viewer objects across the bridge.
 */
class SerializeUtilTest {

    @Test
    void mapObjectSurvivesARoundTrip() {
        MapObject object = new MapObject();
        // Punctuation, spaces and the non-ASCII label must come back character for character.
        object.objectId = "fov;1 {a}~";
        object.label = "Straße";
        // fromRGB gives alpha 255 after the round trip, while fromRGBA keeps its 128.
        object.color = Color.fromRGB(255, 0, 0);
        object.fillColor = Color.fromRGBA(0, 0, 255, 128);
        object.spatialLine = new CoordinatePath();
        // The first point is 3D with z 12.5 and the second is 2D. After the round trip the is3D
        // flag differs per point, and the y value of 0 is read back as 0.0 rather than lost.
        object.spatialLine.parts.add(CoordinatePart.createLine(Coordinate.fromXYZ("4326", 4.3, 50.8, 12.5), Coordinate.fromXY("4326", 4.4, 0)));
        object.lineWidth = 2.5;

        MapObject back = (MapObject)SerializeUtil.deserialize(SerializeUtil.serialize(object));

        assertEquals("fov;1 {a}~", back.objectId);
        assertEquals("Straße", back.label);
        assertEquals(255, back.color.alpha);
        assertEquals(128, back.fillColor.alpha);
        assertEquals(2.5, back.lineWidth);
        Coordinate first = back.spatialLine.parts.get(0).points.get(0);
        assertTrue(first.is3D);
        assertEquals(12.5, first.z);
        Coordinate second = back.spatialLine.parts.get(0).points.get(1);
        assertFalse(second.is3D);
        assertEquals(0.0, second.y);
    }

    @Test
    void flagsNestedInMapsComeBackAsBooleans() {
        /* Inside a map text, booleans are read back as booleans. */
        Bounds back = (Bounds)SerializeUtil.deserialize(SerializeUtil.serialize(Bounds.fromXYZ("4326", 1, 2, 3, 4, 5, 6)));
        assertTrue(back.valid);
        assertTrue(back.is3D);
        assertEquals(6.0, back.maxZ);
    }

    @Test
    void listsAndMapsKeepTheirTypeAndOnlyTheirEntries() {
        // The list mixes a map, a null and an Integer. A size of 3 after the round trip shows the
        // null entry is kept, and the inner map keeps its "_s" type and only its one key.
        AMap<String> map = new AMap<String>("_s");
        map.set("pan", "12");
        AList<Object> list = new AList<Object>("_o");
        list.add(map);
        list.add(null);
        list.add(5);

        AList<?> back = (AList<?>)SerializeUtil.deserialize(SerializeUtil.serialize(list));

        assertEquals(3, back.size());
        AMap<?> backMap = (AMap<?>)back.get(0);
        assertEquals("_s", backMap.getGenericType());
        assertEquals("[pan]", backMap.listKeys().toString());
        assertNull(back.get(1));
        assertEquals(5, back.get(2));
    }

    @Test
    void booleansInAListComeBackAsBooleans() {
        AList<Object> list = new AList<Object>("_o");
        list.add(true);
        list.add(false);

        AList<?> back = (AList<?>)SerializeUtil.deserialize(SerializeUtil.serialize(list));

        assertEquals(Boolean.TRUE, back.get(0));
        assertEquals(Boolean.FALSE, back.get(1));
    }

    @Test
    void scalarsAndBadInput() {
        assertEquals(-3, SerializeUtil.deserialize(SerializeUtil.serialize(-3)));
        // Hand-written texts test reading on its own; an empty text reads as null.
        assertEquals(Boolean.FALSE, SerializeUtil.deserialize("bF"));
        assertNull(SerializeUtil.deserialize(""));
        // Each of these inputs throws a RuntimeException: an unreadable text, an object of a type
        // the format does not handle, and a map key containing a colon.
        assertThrows(RuntimeException.class, () -> SerializeUtil.deserialize("{_c:sZZ}"));
        assertThrows(RuntimeException.class, () -> SerializeUtil.serialize(new Object()));
        AMap<Object> badKey = new AMap<Object>("_o");
        badKey.set("a:b", 1);
        assertThrows(RuntimeException.class, () -> SerializeUtil.serialize(badKey));
    }
}
