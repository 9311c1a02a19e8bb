/*
 * Drives MovePointFunction and RemovePointFunction with raw mouse events on a map holding one
 * line, object 7 of model 1, with vertices (20, 20), (50, 50) and (100, 20). Before each test that
 * line is made the editor's only selected object. Every check reads the object again from the
 * dataset, so only edits stored there count.
 */
package com.torvibex.orbitx.interactive.edit.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.MapFixture;
import com.torvibex.orbitx.interactive.edit.function.point.MovePointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.RemovePointFunction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Point editing driven by mouse events on a 2D viewport component, as the map viewer drives it:
 * the edit reaches the dataset through a transaction and can be undone. World (x, y) is pixel
 * (x, 100 - y).
 */
class EditFunctionTest {

    private MapFixture map;
    /**
     * Each test registers its point function with this group before it starts the function.
     */
    private EmbeddedEditFunctions group;

    @TempDir
    Path dir;

    @BeforeEach
    void openMap() throws Exception {
        // A 2D line model with id 1; its one object gets id 7, the pair that readObject(1, 7)
        // fetches again.
        Model lines = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {xy(20, 20), xy(50, 50), xy(100, 20)}, false));
        lines.addObject(new SpatialInformationObject(7, new SpatialLine(path), new AttributeSet[0]), true);
        map = new MapFixture(dir, lines);
        group = new EmbeddedEditFunctions(map.manager, "Edit", map.editor);
        // The wrapper carries the dataset, the model definition and the object as read from the
        // dataset.
        map.editor.getSelectedObjects().replace(new ObjectWrapper[] {
            new ObjectWrapper(map.dataSet, lines.getDefinition(), map.dataSet.readObject(1, 7))});
    }

    @AfterEach
    void close() throws Exception {
        map.close();
    }

    private static Coordinate xy(double x, double y) {
        return CoordinateModel.CM_2D.createXY(x, y);
    }

    /** Send a mouse event of the left button at a pixel of the component. */
    private void mouse(int id, int x, int y) {
        // The click count is always 1; the fixture sends drags with no button and releases without
        // the button-down mask.
        map.mouse(id, x, y, 1);
    }

    private Coordinate[] stored() throws Exception {
        // A fresh read each time, so the result shows what the dataset holds after the edit or
        // undo.
        return map.dataSet.readObject(1, 7).getSpatialObject().listCoordinates();
    }

    @Test
    void movesAVertexDraggedOnTheMapAndUndoesIt() throws Exception {
        MovePointFunction move = new MovePointFunction(group, 0, null);
        group.addFunction(move);
        move.getStartAction().doAction();
        // Starting the action makes the move function the active function of the editor's function
        // manager.
        assertSame(move, map.editor.getFunctionManager().getActiveFunction());

        /* Press on the middle vertex (50, 50), drag it to (60, 70). */
        mouse(MouseEvent.MOUSE_PRESSED, 50, 50);
        // The drags pass world (55, 60), and the release at pixel (60, 30) is world (60, 100 - 30)
        // = (60, 70).
        mouse(MouseEvent.MOUSE_DRAGGED, 55, 40);
        mouse(MouseEvent.MOUSE_DRAGGED, 60, 30);
        mouse(MouseEvent.MOUSE_RELEASED, 60, 30);

        Coordinate[] moved = stored();
        assertEquals(3, moved.length);
        // Only vertex 1 changes: the count stays 3 and both end vertices keep their x.
        assertEquals(60, moved[1].getX(), 1e-9);
        assertEquals(70, moved[1].getY(), 1e-9);
        assertEquals(20, moved[0].getX(), 1e-9);
        assertEquals(100, moved[2].getX(), 1e-9);

        // The undo goes through the editor's undo manager and puts vertex 1 back at y 50.
        map.editor.getUndoManager().undo();
        assertEquals(50, stored()[1].getY(), 1e-9);

        /* A press beside every vertex moves nothing. */
        mouse(MouseEvent.MOUSE_PRESSED, 150, 90);
        // The press at pixel (150, 90) is world (150, 10), away from all three vertices.
        mouse(MouseEvent.MOUSE_DRAGGED, 160, 80);
        mouse(MouseEvent.MOUSE_RELEASED, 160, 80);
        assertEquals(50, stored()[1].getY(), 1e-9);
    }

    @Test
    void removesTheClickedVertexButKeepsAValidLine() throws Exception {
        RemovePointFunction remove = new RemovePointFunction(group);
        group.addFunction(remove);
        remove.getStartAction().doAction();

        /* Click the last vertex (100, 20): pixel (100, 80). */
        mouse(MouseEvent.MOUSE_PRESSED, 100, 80);
        // After this release the stored line is (20, 20), (50, 50), so index 1 has x 50.
        mouse(MouseEvent.MOUSE_RELEASED, 100, 80);
        Coordinate[] left = stored();
        assertEquals(2, left.length);
        assertEquals(50, left[1].getX(), 1e-9);

        /* A line of two vertices refuses to lose one: the dataset keeps it. */
        mouse(MouseEvent.MOUSE_PRESSED, 20, 80);
        // This press and release hit world (20, 20), the first vertex of the two left.
        mouse(MouseEvent.MOUSE_RELEASED, 20, 80);
        assertEquals(2, stored().length);
    }
}
