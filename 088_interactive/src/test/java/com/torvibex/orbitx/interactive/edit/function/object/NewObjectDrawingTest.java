package com.torvibex.orbitx.interactive.edit.function.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbitx.interactive.MapFixture;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.edit.function.EmbeddedEditFunctions;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.layout.ItemHolder;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * New objects drawn with the mouse on a map view through the new object function: each press
 * places a (snapped) point, a double click ends the object, which is stored in the chosen model.
 * World (x, y) is pixel (x, 100 - y).
 */
class NewObjectDrawingTest {

    private static final ModelDefinition LINES = new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE);
    private static final ModelDefinition AREAS = new ModelDefinition(2, "Areas", CoordinateModel.CM_2D, 5, ModelDefinition.AREA);

    @TempDir
    Path dir;

    private MapFixture map;
    private EmbeddedEditFunctions group;
    private NewObjectBehaviourFunction newObject;

    @BeforeEach
    void openMap() throws Exception {
        map = new MapFixture(dir, Model.create(LINES), Model.create(AREAS));
        group = new EmbeddedEditFunctions(map.manager, "Edit", map.editor);
        newObject = new NewObjectBehaviourFunction(group);
        group.addFunction(newObject);
    }

    @AfterEach
    void close() throws Exception {
        map.close();
    }

    private void drawInto(ModelDefinition model) {
        group.setSelectedNewObjectProps(new ItemHolder(new Object[] {map.dataSet, model}, model.getName()));
        if (!newObject.isActive()) {
            newObject.getStartAction().doAction();
        }
    }

    /** @return the stored coordinates of the object drawn last (the selection) */
    private Coordinate[] drawn() throws Exception {
        ObjectWrapper[] selected = map.editor.getSelectedObjects().list();
        assertEquals(1, selected.length);
        return stored(selected[0]).getSpatialObject().listCoordinates();
    }

    private SpatialInformationObject stored(ObjectWrapper wrapper) throws Exception {
        return map.dataSet.readObject(wrapper.getModelId(), wrapper.getObject().getObjectId());
    }

    private static void assertXY(double x, double y, Coordinate c) {
        assertEquals(x, c.getX(), 1e-9);
        assertEquals(y, c.getY(), 1e-9);
    }

    @Test
    void aLineAndAPolygonDrawnOnTheMapBecomeObjectsWithTheClickedPoints() throws Exception {
        drawInto(LINES);
        map.click(20, 80);
        map.click(60, 40);
        map.doubleClick(100, 80);
        Coordinate[] line = drawn();
        assertEquals(3, line.length);
        assertXY(20, 20, line[0]);
        assertXY(60, 60, line[1]);
        assertXY(100, 20, line[2]);

        drawInto(AREAS);
        map.click(120, 90);
        map.click(180, 90);
        map.click(180, 40);
        map.doubleClick(120, 40);
        ObjectWrapper polygon = map.editor.getSelectedObjects().list()[0];
        assertTrue(stored(polygon).getSpatialObject() instanceof SpatialArea);
        Coordinate[] ring = drawn();
        assertXY(120, 10, ring[0]);
        assertXY(180, 10, ring[1]);
        assertXY(180, 60, ring[2]);
        assertXY(120, 60, ring[3]);

        /* Undo takes the polygon away again; the line stays. */
        map.editor.getUndoManager().undo();
        assertEquals(0, map.dataSet.getModel(AREAS.getId()).getObjectCount());
        assertEquals(1, map.dataSet.getModel(LINES.getId()).getObjectCount());
    }

    @Test
    void drawingSnapsToConstructionsAndKeepsToTheSelectedConstructionLine() throws Exception {
        ConstructionFunctionGroup constructions = map.addConstructionGroup();
        constructions.getNewPoint().getStartAction().doAction();
        map.click(150, 50);

        /* A press 3 pixels beside the construction point lands on it; one beside the first
           point of the line being drawn closes onto that point. */
        drawInto(LINES);
        map.click(20, 80);
        map.click(147, 52);
        map.doubleClick(22, 79);
        Coordinate[] line = drawn();
        assertEquals(3, line.length);
        assertXY(150, 50, line[1]);
        assertXY(20, 20, line[2]);

        /* With the horizontal construction line y = 30 selected (shown across the view, where it
           is clicked), every point drawn lies on it, for each object drawn while the function
           stays on. */
        constructions.getNewLineHorizontal().getStartAction().doAction();
        map.click(100, 70);
        map.paint();
        constructions.getSelectConstructionFunction().getStartAction().doAction();
        map.click(40, 70);
        assertNotNull(constructions.getSelectedLine());
        drawInto(LINES);
        for (int i = 0; i < 2; i++) {
            map.click(30, 60 + i);
            map.doubleClick(90, 85 - i);
            line = drawn();
            assertXY(30, 30, line[0]);
            assertXY(90, 30, line[1]);
        }
    }
}
