/*
 * Checks the one-time attribute functions that write the current date and the running user's name
 * into text attributes whose expression calls them. A @BeforeAll hook registers the function
 * library once, so the lookup through AttributeFunctionManager can find the functions. Two paths
 * are tested: calling checkOneTimeFunctions directly on an object, and adding a new object to a
 * Model. After either one, each text attribute with such an expression should hold today's date or
 * the user name. Today's date is read before and after the call, and either value is accepted, so
 * a run that crosses midnight still passes.
 */
package com.torvibex.orbit.core.functions.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.start.Start;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The standard one-time attribute functions: modify date and modify user. */
class StandardAttributeFunctionsTest {

    /**
     * Indexes into the values of a set built by mainSet, in the order its attribute definitions
     * are listed; they must be changed if that list is reordered.
     */
    private static final int NAME = 0, MODIFIED = 1, EDITOR = 2, BAD_DATE = 3;

    @BeforeAll
    static void register() throws Exception {
        // Runs once before all tests; the test that calls AttributeFunctionManager.createFunction
        // expects this registration to have happened.
        new StandardAttributeFunctions().register();
    }

    /**
     * Builds an attribute with an empty second argument and no default, whose value comes from the
     * given expression text; the type number is passed through unchanged.
     */
    private static AttributeDefinition expression(String name, int type, String expression) {
        AttributeDefinition d = new AttributeDefinition(name, "", type, null);
        d.setExpression(expression);
        return d;
    }

    /**
     * The assertions show type 8 holds text (default "") and type 4 holds an integer (default 0).
     * BadDate calls ModifyDate but has the integer type, so it checks that the function leaves an
     * attribute alone when that attribute cannot take its text. The expression names differ in
     * case, and the tests expect them to match anyway.
     */
    private static AttributeSetDefinition mainSet() {
        return AttributeSetDefinition.create(1, "Attributes", null, Arrays.asList(
                new AttributeDefinition("Name", "", 8, null),
                expression("Modified", 8, "ModifyDate()"),
                expression("Editor", 8, "modifyuser()"),
                expression("BadDate", 4, "ModifyDate()")));
    }

    /**
     * Places each point at (id, id), so its location is derived from the object id.
     */
    private static SpatialInformationObject point(long id, AttributeSet... sets) {
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(id, id)), sets);
    }

    /**
     * Formats today with the same date format the attributes use, so it can be compared directly
     * with the stored text.
     */
    private static String today() {
        return AttributeContentTypes.getDateFormat().format(new Date());
    }

    @Test
    void libraryKnowsItsFunctionsIgnoringCase() {
        assertTrue(StandardAttributeFunctions.isFunctionName("modifydate"));
        assertInstanceOf(ModifyUserFunction.class, StandardAttributeFunctions.create("MODIFYUSER"));
        assertNull(StandardAttributeFunctions.create("NoSuchFunction"));
        assertInstanceOf(ModifyDateFunction.class, AttributeFunctionManager.createFunction("ModifyDate"));
        // The library is expected to define seven functions in all, more than the two checked
        // here.
        assertEquals(7, new StandardAttributeFunctions().getFunctionDefinitions().length);
    }

    @Test
    void modifyDateAndUserAreWrittenToEverySetOfTheDefinition() throws Exception {
        AttributeSetDefinition main = mainSet();
        AttributeSetDefinition other = AttributeSetDefinition.create(2, "History", null,
                Arrays.asList(new AttributeDefinition("Modified", "", 8, null)));
        ModelDefinition model = ModelDefinition.create(1, "Points", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] {main, other});
        AttributeSet first = AttributeSet.createDefault(main, 1);
        AttributeSet second = AttributeSet.createDefault(main, 2);
        // A checked set of the second definition, whose only attribute is a plain Modified with no
        // expression; its value "old" must survive.
        AttributeSet history = AttributeSet.create(other, 1, new Object[] {"old"}, true);
        SpatialInformationObject object = point(10, first, second, history);

        String before = today();
        // The first and third arguments are null; the direct call is expected to work without them
        // for this object.
        new StandardAttributeFunctions().checkOneTimeFunctions(null, model, null, object);
        String after = today();

        for (AttributeSet set : new AttributeSet[] {first, second}) {
            Object date = set.getRawObject(MODIFIED);
            assertTrue(before.equals(date) || after.equals(date), "date " + date);
            assertEquals(Start.getUsername(), set.getRawObject(EDITOR));
            // BadDate keeps the integer default 0 because ModifyDate yields text.
            assertEquals(Integer.valueOf(0), set.getRawObject(BAD_DATE), "a non-text attribute is left alone");
            assertEquals("", set.getRawObject(NAME));
        }
        assertEquals("old", history.getRawObject(0), "a plain attribute of another set is not touched");
        // Reading the attribute evaluates the function, which gives the stored value.
        assertEquals(Start.getUsername(), first.getString(object, main, "Editor", null));
    }

    @Test
    void modifyFunctionsOverwriteAndRunForNewModelObjects() {
        AttributeSetDefinition main = mainSet();
        ModelDefinition definition = ModelDefinition.create(1, "Points", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] {main});
        // The set starts with stale values "1999-01-01" and "nobody", so the assertions below show
        // that both are overwritten, while Name "P" and BadDate 3 are kept.
        AttributeSet set = AttributeSet.create(main, 1, new Object[] {"P", "1999-01-01", "nobody", Integer.valueOf(3)}, true);
        Model model = Model.create(definition);
        String before = today();
        // Adding with the flag true is what this test expects to trigger the one-time functions on
        // the new object's sets.
        model.addNewObject(point(1, set), true);
        String after = today();
        Object date = set.getRawObject(MODIFIED);
        assertTrue(before.equals(date) || after.equals(date), "date " + date);
        assertEquals(Start.getUsername(), set.getRawObject(EDITOR));
        assertEquals(Integer.valueOf(3), set.getRawObject(BAD_DATE));
        assertEquals("P", set.getRawObject(NAME));
        assertEquals(1, model.getObjectCount());
    }
}
