/*
 * A desktop is built over a map fixture, with a selection manager and the fixture's component as
 * 2D viewport. A selector in two-lines mode is then given a callback that records the CRS it
 * receives. One line and one area built on the same three-point path are selected, and the button
 * is pressed. Only the line callback writes to the one-slot array, so a null slot afterwards shows
 * that it was never reached.
 */
package com.torvibex.orbitx.interactive.path3D.selected;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.MapFixture;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;

import java.awt.event.ActionEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "get selected objects" button of the cross sections, in its two lines mode, fed by the
 * desktop selection.
 */
class GetSelectedObjectsTest {

    private static final ModelDefinition LINES = new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE);
    private static final ModelDefinition AREAS = new ModelDefinition(2, "Areas", CoordinateModel.CM_2D, 6, ModelDefinition.AREA);

    @TempDir
    Path dir;

    /** A line and an area of one dataset selected: no match, and pressing the button passes nothing on. */
    @Test
    void aLineAndAnAreaAreNoTwoLines() throws Exception {
        // Try-with-resources closes the fixture even when the assertion fails.
        try (MapFixture map = new MapFixture(dir, Model.create(LINES), Model.create(AREAS))) {
            map.dataSet.getDataSetDescription().setCRS("28992");
            UIFDesktop desktop = new UIFDesktop();
            // The viewport and selection manager are set on the desktop before anything is
            // selected.
            desktop.setViewportComponent2D(map.component);
            desktop.setSelectionManager(new SelectionManager(desktop));
            // One-slot array so the anonymous callback can write to it; it stays null unless the
            // line callback runs.
            String[] passed = new String[1];
            GetSelectedObjects selector = new GetSelectedObjects(desktop, GetSelectedObjectsUtils.MODE_2_LINES, new IGetSelectedObjects() {
                // New objects are always accepted, so a refusal here cannot be why nothing is
                // passed on.
                public boolean canSelectNewObjects(GetSelectedObjects caller) { return true; }
                public void setNewLineObjectsGetSelectedObjects(GetSelectedObjects caller, String crs, SpatialLine line, SpatialLine stop) {
                    passed[0] = crs;
                }
                public void setNewAreaObjectGetSelectedObjects(GetSelectedObjects caller, String crs, SpatialArea area) {}
                public void updateStateGetSelectedObjects(GetSelectedObjects caller) {}
            });
            // The same open path (0,0), (10,0), (10,10) backs both objects, so only the model and
            // spatial type differ.
            SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {new Coord2dDouble(0, 0), new Coord2dDouble(10, 0),
                    new Coord2dDouble(10, 10)}, false));
            desktop.getSelectedObjectList().add(new ObjectWrapper[] {wrap(map, LINES, new SpatialLine(path)),
                    wrap(map, AREAS, new SpatialArea(path))});
            // Presses the button by calling the action listener directly, with the selector's own
            // button as event source.
            selector.actionPerformed(new ActionEvent(selector.getButton(), ActionEvent.ACTION_PERFORMED, ""));
            assertNull(passed[0]);
        }
    }

    /**
     * Wraps an object with id 1 in the given model of the fixture's dataset; both selected objects
     * share this id and differ only by model.
     */
    private static ObjectWrapper wrap(MapFixture map, ModelDefinition model, SpatialObject object) {
        return new ObjectWrapper(map.dataSet, model, new SpatialInformationObject(1, object, new AttributeSet[0]));
    }
}
