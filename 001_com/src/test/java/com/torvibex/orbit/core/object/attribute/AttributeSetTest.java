/*
 * Checks attribute sets against one three-attribute definition: text Name, integer Count, and
 * double Height with the user name H. The tests cover default creation, checked versus unchecked
 * creation, reads by name with type conversion and fallbacks, type-checked writes, copies and
 * comparison, reads through a spatial object and its model definition, and conversion into another
 * definition. Values are addressed by index in definition order: 0 is Name, 1 is Count, 2 is
 * Height.
 */
package com.torvibex.orbit.core.object.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Attribute sets: defaults, checked creation, typed reads, writes and copies. */
class AttributeSetTest {

    /**
     * Types 8, 4 and 7 give String, Integer and Double values, as the defaults test shows.
     * setUserName returns the definition, which lets it be chained inside the list.
     */
    private static AttributeSetDefinition definition() {
        return AttributeSetDefinition.create(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", "",
                Arrays.asList(new AttributeDefinition("Name", "", 8, null),
                        new AttributeDefinition("Count", "", 4, null),
                        new AttributeDefinition("Height", "", 7, null).setUserName("H")));
    }

    @Test
    void defaultSetHoldsTheDefaultOfEachType() {
        // The second argument becomes the set id, 5, while the definition id comes from the
        // definition.
        AttributeSet set = AttributeSet.createDefault(definition(), 5);
        assertEquals(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, set.getSetDefinitionId());
        assertEquals(5, set.getSetId());
        assertEquals(3, set.size());
        // Each attribute holds its type's default: "" for text, 0 for the integer, 0.0 for the
        // double.
        assertEquals("", set.getRawObject(0));
        assertEquals(Integer.valueOf(0), set.getRawObject(1));
        assertEquals(Double.valueOf(0), set.getRawObject(2));
    }

    @Test
    void checkedCreationRejectsWrongSizeAndType() {
        AttributeSetDefinition d = definition();
        // Two values for three attributes: a checked create fails on the size.
        assertThrows(IllegalArgumentException.class,
                () -> AttributeSet.create(d, 1, new Object[] {"a", Integer.valueOf(1)}, true));
        // Text in the integer slot; only RuntimeException is asserted, so any runtime exception
        // type passes.
        assertThrows(RuntimeException.class,
                () -> AttributeSet.create(d, 1, new Object[] {"a", "not a number", Double.valueOf(2)}, true));
        // Unchecked creation keeps whatever it is given.
        AttributeSet loose = AttributeSet.create(d, 1, new Object[] {"a", "not a number", Double.valueOf(2)}, false);
        assertEquals("not a number", loose.getRawObject(1));
    }

    @Test
    void readsByNameConvertAndFallBackToDefault() {
        AttributeSetDefinition d = definition();
        AttributeSet set = AttributeSet.create(d, 1, new Object[] {"Tower", Integer.valueOf(12), Double.valueOf(31.5)}, true);
        // The first argument is null, and a plain attribute is expected to read without an object.
        assertEquals("Tower", set.getString(null, d, "Name", null));
        assertEquals(12, set.getInt4(null, d, "count", -1), "names are matched ignoring case");
        assertEquals(31.5, set.getFloat8(null, d, "H", -1), 0.0, "the user name finds the attribute");
        assertEquals("12", set.getString(null, d, "Count", null), "an integer reads as text");
        // An unknown name returns the fallback passed in, here -1 and then "none".
        assertEquals(-1, set.getInt4(null, d, "Missing", -1));
        assertEquals("none", set.getObject(null, d, "Missing", "none"));
    }

    @Test
    void writesAreTypeChecked() {
        AttributeSetDefinition d = definition();
        AttributeSet set = AttributeSet.createDefault(d, 1);
        // Index 1 is Count, so an Integer is accepted.
        set.setObject(d, 1, Integer.valueOf(7));
        assertEquals(7, set.getInt4(null, d, "Count", 0));
        // The rejected text write leaves the earlier value 7 in place.
        assertThrows(IllegalArgumentException.class, () -> set.setObject(d, 1, "seven"));
        assertEquals(Integer.valueOf(7), set.getRawObject(1));
    }

    @Test
    void copiesAreEqualButIndependent() {
        AttributeSetDefinition d = definition();
        AttributeSet set = AttributeSet.create(d, 3, new Object[] {"A", Integer.valueOf(1), Double.valueOf(2)}, true);
        AttributeSet copy = set.copy();
        assertNotSame(set, copy);
        // same compares contents, not identity; the next lines show that a change to the copy
        // makes them differ and leaves the original "A".
        assertTrue(set.same(copy));
        copy.setObject(d, 0, "B");
        assertFalse(set.same(copy));
        assertEquals("A", set.getRawObject(0));
        // sameLists compares sets pairwise; a null list does not match a one-element list.
        assertTrue(AttributeSet.sameLists(new AttributeSet[] {set}, new AttributeSet[] {set.copy()}));
        assertFalse(AttributeSet.sameLists(new AttributeSet[] {set}, null));
    }

    @Test
    void objectAttributesAreReadThroughTheModelDefinition() {
        AttributeSetDefinition d = definition();
        ModelDefinition model = ModelDefinition.create(1, "Points", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] {d});
        AttributeSet set = AttributeSet.create(d, 9, new Object[] {"Well", Integer.valueOf(4), Double.valueOf(1.25)}, true);
        // 42 becomes the object id, which the meta set reports below.
        SpatialInformationObject object = SpatialInformationObject.create(42,
                SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(1, 2)), set);
        // The set is found by its name in the model definition, then the attribute by name within
        // it.
        assertEquals("Well", object.getAttribute(model, "Attributes", "Name"));
        assertEquals(Integer.valueOf(4), object.getAttribute(model, "Attributes", "Count"));
        // An unknown set name or attribute name reads as null, not as an error.
        assertNull(object.getAttribute(model, "Other", "Name"));
        assertNull(object.getAttribute(model, "Attributes", "Missing"));
        // Only the numeric value is checked, so any Number type the meta attribute returns is
        // accepted.
        assertEquals(42L, ((Number)object.getAttribute(model, ModelDefinition.META_ATTRIBUTESET_NAME, "{ObjectId}")).longValue());
    }

    @Test
    void convertCopiesValuesByNameAndConvertsTypes() {
        // Both source attributes are text; Count holds "15", and Other has no match in the target.
        AttributeSetDefinition source = AttributeSetDefinition.create(2, "Source", null,
                Arrays.asList(new AttributeDefinition("Count", "", 8, null), new AttributeDefinition("Other", "", 8, null)));
        AttributeSet sourceSet = AttributeSet.create(source, 1, new Object[] {"15", "x"}, true);
        AttributeSetDefinition target = definition();
        // Values are matched by name: source Count "15" becomes Integer 15 in target index 1, Name
        // has no source and keeps its default "", and the source set id 1 carries over.
        AttributeSet converted = AttributeSet.convertToNew(target, null, source, sourceSet, true, false);
        assertEquals(Integer.valueOf(15), converted.getRawObject(1));
        assertEquals("", converted.getRawObject(0), "an attribute without a match keeps its default");
        assertEquals(1, converted.getSetId());
    }
}
