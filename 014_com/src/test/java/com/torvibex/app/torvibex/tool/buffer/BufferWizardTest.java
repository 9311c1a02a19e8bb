/*
 * Drives the buffer wizard through its four steps on a map opened by TestMaps, and calls Creator
 * and BufferTask directly to check the buffer rules. Each wizard test selects objects, picks
 * "Selected objects" in step 0, sets a distance in step 1 and clicks "Make buffer" in step 2. It
 * then polls step 3 until its Output button is enabled, because the buffers are made in the
 * background, and reads the result back from the client as the dataset "Buffer 1.ovf". The two
 * other tests call runTask on a BufferTask and then read getSuccess, getResult and getError.
 */
package com.torvibex.app.torvibex.tool.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FenceTool;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The buffer tool: the wizard buffers the selected objects at the chosen distance and writes the
 * buffers to a new dataset; the rules of the buffers (distance per ring, round joins, shrinking
 * areas, distance from an attribute, dissolving) as the wizard's tasks apply them.
 */
class BufferWizardTest {

    /**
     * JUnit gives each test a fresh temporary directory, and every dataset file the tests write
     * goes there.
     */
    @TempDir
    Path dir;

    /* Poles with a radius attribute. */
    private static Model poles() {
        // Builds a point model with one Radius attribute: pole 1 at (50, 50) with radius 5 and
        // pole 2 at (150, 50) with radius 0. distanceFromAnAttribute uses these radii, while the
        // wizard tests set a fixed distance.
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Radius", null, 7, null));
        ModelDefinition definition = new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        // The poles lie 100 apart, so buffers of 10 or 20 around them never touch and each stays
        // its own area.
        model.addObject(TestMaps.point(1, 50, 50, new AttributeSet(1, 1, new Object[] {Double.valueOf(5)})), true);
        model.addObject(TestMaps.point(2, 150, 50, new AttributeSet(1, 1, new Object[] {Double.valueOf(0)})), true);
        return model;
    }

    @Test
    void wizardBuffersTheSelectionIntoANewDataset() throws Exception {
        // TestMaps is used in try-with-resources, so its close runs even when an assertion fails.
        try (TestMaps map = new TestMaps()) {
            // The model is written to a file and reopened through the client, so the selection
            // wraps objects of an open dataset.
            I_DataSet dataSet = map.client.openDataSet(TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), null, poles()));
            Model model = dataSet.getModel(1L);
            // Replacing the editor's selection decides what the wizard buffers once "Selected
            // objects" is chosen in step 0.
            map.editor.getSelectedObjects().replace(new ObjectWrapper[] {
                new ObjectWrapper(dataSet, model.getDefinition(), model.findObject(1)),
                new ObjectWrapper(dataSet, model.getDefinition(), model.findObject(2))});

            BufferWizard wizard = new BufferWizard(null, true, null, map.dataSetList, map.editor.getSelectedObjects(), map.editor,
                    null, "Buffer");
            // The steps are read only after start, and each one is visited by setting its index,
            // in order from 0 to 3.
            wizard.start();
            TestMaps.button(wizard.getStepList().get(0).getComponent(), "Selected objects").doClick();

            /* A fixed distance of 10. */
            wizard.getStepList().setStepIndex(1);
            // The test takes the first numeric field of step 1 as the distance; 10 gives discs of
            // area pi x 10^2, about 314.16.
            TestMaps.find(wizard.getStepList().get(1).getComponent(), ONumericTextField.class).get(0).setValue(10);
            wizard.getStepList().setStepIndex(2);
            TestMaps.button(wizard.getStepList().get(2).getComponent(), "Make buffer").doClick();

            /* The buffers are made in the background; the output step is ready once they are. */
            wizard.getStepList().setStepIndex(3);
            // The loop waits at most 200 x 20 ms, about 4 s, and flushes the Swing queue each time
            // so the background result can enable the button; if it never does, the assertion
            // below fails rather than the test hanging.
            AbstractButton output = TestMaps.button(wizard.getStepList().get(3).getComponent(), "Output");
            for (int i = 0; i < 200 && !output.isEnabled(); i++) {
                Thread.sleep(20);
                TestMaps.flushSwing();
            }
            assertTrue(output.isEnabled());
            output.doClick();

            // The output is looked up by the name "Buffer 1.ovf" in the same client that opened
            // the source.
            I_DataSet result = map.client.findDataSet("Buffer 1.ovf");
            Model buffers = result.getModels()[0];
            assertEquals(2, buffers.getObjectCount());
            for (SpatialInformationObject buffer : buffers.listObjects()) {
                assertTrue(buffer.getSpatialObject() instanceof SpatialArea);
                SPath path = buffer.getSpatialObject().getPath();
                // A disc of radius 10 has area pi x 100, about 314.16; any area within 1 of that
                // passes.
                assertEquals(Math.PI * 100, Areas.calculateSurfaceArea(path), 1.0);
                double x = buffer.getSpatialObject().getCentroid().getX();
                // Each buffer is centred on its own pole, at x 50 or x 150; the order of the two
                // buffers is not checked.
                assertTrue(Math.abs(x - 50) < 0.01 || Math.abs(x - 150) < 0.01);
            }
            wizard.cancel();
        }
    }

    @Test
    void eachOfMoreThan32768BuffersHasItsOwnId() throws Exception {
        // 32769 poles is two more than 32767, the largest signed 16-bit value. A short counter
        // would wrap from 32767 to -32768, so the ids must go past that range.
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        for (int i = 1; i <= 32769; i++) {
            // The points are 0.005 apart along y 50, so buffers of 1 overlap heavily, yet without
            // dissolving each one must still become its own object.
            poles.addObject(TestMaps.point(i, i * 0.005, 50), true);
        }
        try (TestMaps map = new TestMaps()) {
            I_DataSet dataSet = map.client.openDataSet(TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), null, poles));
            Model model = dataSet.getModel(1L);
            ObjectWrapper[] selection = new ObjectWrapper[model.getObjectCount()];
            // Every object is wrapped by index, so the whole model is selected.
            for (int i = 0; i < selection.length; i++) {
                selection[i] = new ObjectWrapper(dataSet, model.getDefinition(), model.getObject(i));
            }
            map.editor.getSelectedObjects().replace(selection);

            BufferWizard wizard = new BufferWizard(null, true, null, map.dataSetList, map.editor.getSelectedObjects(), map.editor,
                    null, "Buffer");
            wizard.start();
            TestMaps.button(wizard.getStepList().get(0).getComponent(), "Selected objects").doClick();
            wizard.getStepList().setStepIndex(1);
            TestMaps.find(wizard.getStepList().get(1).getComponent(), ONumericTextField.class).get(0).setValue(1);
            wizard.getStepList().setStepIndex(2);
            TestMaps.button(wizard.getStepList().get(2).getComponent(), "Make buffer").doClick();
            wizard.getStepList().setStepIndex(3);
            AbstractButton output = TestMaps.button(wizard.getStepList().get(3).getComponent(), "Output");
            // The loop allows up to 3000 x 20 ms, about 60 s, for the many buffers; the rest of
            // the flow is the same as in the first wizard test.
            for (int i = 0; i < 3000 && !output.isEnabled(); i++) {
                Thread.sleep(20);
                TestMaps.flushSwing();
            }
            assertTrue(output.isEnabled());
            output.doClick();

            /* The last buffer is number 32769, not a negative short. */
            Model buffers = map.client.findDataSet("Buffer 1.ovf").getModels()[0];
            assertEquals(32769, buffers.getObjectCount());
            // findObject(32769) succeeds only if id 32769 was given to the last buffer and not a
            // wrapped negative id.
            assertNotNull(buffers.findObject(32769));
            wizard.cancel();
        }
    }

    @Test
    void theFenceOfTheLastRingHoldsTheOuterRingOfEveryObject() throws Exception {
        try (TestMaps map = new TestMaps()) {
            I_DataSet dataSet = map.client.openDataSet(TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), null, poles()));
            Model model = dataSet.getModel(1L);
            map.editor.getSelectedObjects().replace(new ObjectWrapper[] {
                new ObjectWrapper(dataSet, model.getDefinition(), model.findObject(1)),
                new ObjectWrapper(dataSet, model.getDefinition(), model.findObject(2))});

            BufferWizard wizard = new BufferWizard(null, true, null, map.dataSetList, map.editor.getSelectedObjects(), map.editor,
                    null, "Buffer");
            wizard.start();
            TestMaps.button(wizard.getStepList().get(0).getComponent(), "Selected objects").doClick();

            /* Two rings of 10: the last ring lies 20 around each pole. */
            wizard.getStepList().setStepIndex(1);
            TestMaps.find(wizard.getStepList().get(1).getComponent(), ONumericTextField.class).get(0).setValue(10);
            // "Multiple rings" is clicked after the distance is set; with 10 per ring, the second
            // ring reaches 20 from each pole.
            TestMaps.button(wizard.getStepList().get(1).getComponent(), "Multiple rings").doClick();
            wizard.getStepList().setStepIndex(2);
            TestMaps.button(wizard.getStepList().get(2).getComponent(), "Make buffer").doClick();

            wizard.getStepList().setStepIndex(3);
            AbstractButton output = TestMaps.button(wizard.getStepList().get(3).getComponent(), "Output");
            for (int i = 0; i < 200 && !output.isEnabled(); i++) {
                Thread.sleep(20);
                TestMaps.flushSwing();
            }
            assertTrue(output.isEnabled());
            // The fence option is chosen before Output is clicked, because the fence is read from
            // FenceTool right after the output.
            TestMaps.button(wizard.getStepList().get(3).getComponent(), "Fence (outer ring)").doClick();
            output.doClick();

            /* 15 from either pole lies inside the outer ring; ring 0 of the second pole is no part of it. */
            SPath fence = FenceTool.getInstance().getObject().getSpatialObject().getPath();
            // (65, 50) is 15 from pole 1 and (165, 50) is 15 from pole 2. Both lie outside the
            // first ring of 10 and inside the outer ring of 20, so only the outer rings can hold
            // them.
            assertTrue(fence.contains(65, 50));
            assertTrue(fence.contains(165, 50));
            wizard.cancel();
        }
    }

    @Test
    void ringsJoinsShrinkingAndDissolving() throws Exception {
        /* A line of 100 buffered by 10: a band with round ends, 2 x 100 x 10 + pi x 10^2. */
        SpatialInformationObject line = TestMaps.line(1, new double[] {0, 0, 100, 0});
        // Creator.create returns the buffer path of one spatial object at the given distance, in
        // the given coordinate model.
        SPath band = Creator.create(CoordinateModel.CM_2D, line.getSpatialObject(), 10);
        // The straight band gives 2 x 100 x 10 = 2000, and the two half discs at the ends give pi
        // x 100, about 314.16; the tolerance is 2.
        assertEquals(2000 + Math.PI * 100, Areas.calculateSurfaceArea(band), 2.0);
        /* A right-angled corner is rounded: the outer corner point lies 10 from the vertex, not 10 * sqrt(2). */
        SpatialInformationObject corner = TestMaps.line(2, new double[] {0, 0, 100, 0, 100, 100});
        SPath rounded = Creator.create(CoordinateModel.CM_2D, corner.getSpatialObject(), 10);
        // (106, -6) is sqrt(72), about 8.49, from the vertex (100, 0), so it lies inside a round
        // join. (108, -8) is sqrt(128), about 11.31, away, so it lies outside the round join,
        // though still inside the square corner at (110, -10).
        assertTrue(rounded.contains(106, -6));
        assertFalse(rounded.contains(108, -8));

        /* An area grows by the distance and shrinks by a negative one; lines and points cannot shrink. */
        SpatialInformationObject square = TestMaps.area(3, new double[] {0, 0, 40, 0, 40, 40, 0, 40});
        // Shrinking the 40 x 40 square by 10 on every side leaves 20 x 20 = 400.
        assertEquals(20 * 20, Areas.calculateSurfaceArea(Creator.create(CoordinateModel.CM_2D, square.getSpatialObject(), -10)), 1.0);
        // Shrinking by 25 would take 50 off a width of 40, so nothing is left and the result is
        // null.
        assertNull(Creator.create(CoordinateModel.CM_2D, square.getSpatialObject(), -25));
        // A line has no inside, so a negative or zero distance gives null as well.
        assertNull(Creator.create(CoordinateModel.CM_2D, line.getSpatialObject(), -5));
        assertNull(Creator.create(CoordinateModel.CM_2D, line.getSpatialObject(), 0));

        /* Ring 2 of a fixed distance lies at twice the distance. */
        List<SpatialInformationObject> points = Arrays.asList(TestMaps.point(1, 0, 0), TestMaps.point(2, 15, 0));
        // The arguments are the two points, no dissolve, distance 5 and ring index 1; the second
        // ring lies at 2 x 5 = 10, so each disc has area pi x 100.
        BufferTask ring = new BufferTask(CoordinateModel.CM_2D, points, false, 5, 1, null);
        ring.runTask();
        assertTrue(ring.getSuccess());
        // There is one result per point, because without dissolve the overlapping discs (radius
        // 10, centres 15 apart) stay separate.
        assertEquals(2, ring.getResult().size());
        assertEquals(Math.PI * 100, Areas.calculateSurfaceArea(ring.getResult().get(0)), 1.0);

        /* Dissolved, the two discs 15 apart make one area: their sum less the lens they share (45.3). */
        BufferTask merged = new BufferTask(CoordinateModel.CM_2D, points, true, 10, 0, null);
        // With dissolve on, distance 10 and ring index 0, the two discs of radius 10 merge into a
        // single area.
        merged.runTask();
        assertEquals(1, merged.getResult().size());
        double union = Areas.calculateSurfaceArea(merged.getResult().get(0));
        // The lens is 2 x 10^2 x acos(0.75) - 7.5 x sqrt(400 - 225), about 144.5 - 99.2 = 45.3, so
        // the union is about 628.3 - 45.3 = 583.0.
        assertEquals(2 * Math.PI * 100 - 45.3, union, 2.0);
    }

    @Test
    void distanceFromAnAttribute() throws Exception {
        Model model = poles();
        ModelDefinition definition = model.getDefinition();
        // This constructor takes each object's distance from the Radius attribute in the
        // Attributes set instead of using a fixed value.
        BufferTask task = new BufferTask(CoordinateModel.CM_2D, definition, "Attributes", "Radius", model.listObjects(), false, 0,
                null);
        task.runTask();
        assertTrue(task.getSuccess());
        // Pole 1 has radius 5, so its buffer area is pi x 25, about 78.5.
        assertEquals(Math.PI * 25, Areas.calculateSurfaceArea(task.getResult().get(0)), 0.5);
        /* A radius of 0 buffers by 1. */
        assertEquals(Math.PI, Areas.calculateSurfaceArea(task.getResult().get(1)), 0.1);

        /* An object without a number for the attribute stops the ring with its error. */
        model.findObject(2).setAttributeSet(0, new AttributeSet(1, 1, new Object[] {null}));
        // After pole 2's radius is set to null, a new task runs over the same objects from the
        // start.
        BufferTask failing = new BufferTask(CoordinateModel.CM_2D, definition, "Attributes", "Radius", model.listObjects(), false, 0,
                null);
        failing.runTask();
        // A failure shows as getSuccess false and isFailed true, and the error names the
        // attribute. No partial result is kept, even though pole 1 alone could have been buffered.
        assertFalse(failing.getSuccess());
        assertTrue(failing.isFailed());
        assertTrue(failing.getError().getMessage().contains("Radius"));
        assertTrue(failing.getResult().isEmpty());
    }
}
