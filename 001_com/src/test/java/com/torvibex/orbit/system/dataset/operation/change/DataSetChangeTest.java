/*
 * Tests changes applied to the models of a DataSetUnit. applyChanges returns a change list that
 * undoes what it did. Applying that list restores the earlier state. Objects added with id 0 get
 * new ids after the highest one in the model, removed objects come back with their ids, and a
 * change naming a missing object or model throws DataSetChangeException without altering the
 * model.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import org.junit.jupiter.api.Test;

/**
 * Dataset changes applied to the models of a dataset unit, and the changes they return to undo
 * them.
 */
class DataSetChangeTest {

    /**
     * Point object with no attribute sets; id 0 is used below for objects whose id the change
     * assigns.
     */
    private static SpatialInformationObject point(long id, double x, double y) {
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(x, y)),
                new AttributeSet[0]);
    }

    /**
     * One model, id 1, holding objects 1 at (0, 0) and 2 at (10, 10).
     */
    private static DataSetUnit unitWithPoints() {
        Model model = Model.create(new ModelDefinition(1, "Points", CoordinateModel.CM_2D, 1, 0));
        model.addObject(point(1, 0, 0), true);
        model.addObject(point(2, 10, 10), true);
        return new DataSetUnit("points", new Model[] {model}, null);
    }

    @Test
    void addedObjectsGetNewIdsAndTheUndoRemovesThem() throws Exception {
        DataSetUnit unit = unitWithPoints();
        // Three objects with id 0 get ids 3, 4 and 5 after the existing maximum 2, in the order
        // the changes run.
        DataSetChangeList undo = unit.applyChanges(DataSetChangeList.fromArray(new DataSetChange[] {
            new AddObject(1, point(0, 5, 5)), new AddObjects(1, new SpatialInformationObject[] {point(0, 6, 6), point(0, 7, 7)})}), false, null);

        Model model = unit.findModel(1);
        assertEquals(5, model.getObjectCount());
        assertTrue(model.findObjectIndex(3) >= 0);
        assertEquals(5, model.getMaxObjectId());
        // The undo list has one entry per change, in the same order, so entry 1 removes the
        // objects that AddObjects gave ids 4 and 5.
        assertEquals(2, undo.size());
        assertTrue(undo.isContentChange());
        long[] added = ((RemoveObjects) undo.get(1)).getObjectIds();
        assertEquals(4, added[0]);
        assertEquals(5, added[1]);

        // Applying the undo removes ids 3, 4 and 5, which leaves the two original points.
        unit.applyChanges(undo, false, null);
        assertEquals(2, unit.findModel(1).getObjectCount());
    }

    @Test
    void removedObjectsComeBackWithTheirIds() throws Exception {
        DataSetUnit unit = unitWithPoints();
        // Ids can be given in any order; removing both leaves the model empty.
        DataSetChangeList undo = unit.applyChanges(DataSetChangeList.fromChange(new RemoveObjects(1, new long[] {2, 1})), false, null);
        assertEquals(0, unit.findModel(1).getObjectCount());

        unit.applyChanges(undo, false, null);
        Model model = unit.findModel(1);
        assertEquals(2, model.getObjectCount());
        // Object 2 comes back at x 10 under its old id.
        assertEquals(10.0, model.findObject(2).getSpatialObject().getBounds().getMinX());

        // A missing object or model fails the change and leaves the model as it was
        assertThrows(DataSetChangeException.class,
            () -> unit.applyChanges(DataSetChangeList.fromChange(new RemoveObjects(1, new long[] {1, 9})), false, null));
        // Id 9 does not exist, so object 1 was not removed either and the count stays 2.
        assertEquals(2, unit.findModel(1).getObjectCount());
        // Model 7 does not exist in the unit, so the add fails.
        assertThrows(DataSetChangeException.class,
            () -> unit.applyChanges(DataSetChangeList.fromChange(new AddObject(7, point(0, 1, 1))), false, null));
    }
}
