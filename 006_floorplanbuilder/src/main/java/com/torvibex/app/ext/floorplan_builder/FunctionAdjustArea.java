package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.tool.message.Message;

import java.util.Collections;
import java.util.List;

/**
 * Extends the selected area of the floor plan to the points placed in the 3D view: each point
 * becomes a corner of the outline of the area, put into the side of the outline it lengthens
 * least, so that the outline runs through it. A corner placed outside the area widens it (a room
 * drawn too small reaches the wall), one inside cuts a notch. Each point is one change that can
 * be undone.
 */
final class FunctionAdjustArea {

    /** Placing mode of the side bar for this function. */
    static final int PLACE_MODE = 22;

    private final UIFDesktop desktop;
    private final FloorplanBuilderSideBar sideBar;

    /**
     * @param desktop The UIF desktop, whose selection holds the area.
     * @param sideBar The side bar placing the points.
     */
    FunctionAdjustArea(UIFDesktop desktop, FloorplanBuilderSideBar sideBar) {
        this.desktop = desktop;
        this.sideBar = sideBar;
    }

    /** Starts placing the new corners of the selected area. */
    void startFunction() {
        if (sideBar.getViewer3D() == null) {
            Message.printWarning("FunctionAdjustArea", "Not in 3D mode");
            return;
        }
        if (selectedArea() == null) {
            return;
        }
        PlacePointFunction3D function = sideBar.startPlacement(PLACE_MODE, true);
        function.setMode(PlacePointFunction3D.MODE_MULTIPLE);
        function.setDrawPoints(false);
        function.setDrawMoveLines(false);
        function.doStart();
        Message.print("FunctionAdjustArea", "Place the new corners of the area");
    }

    /**
     * Puts the point placed last into the outline of the selected area.
     *
     * @param function The placing function.
     */
    void handlePointPlaced(PlacePointFunction3D function) {
        if (function.getPointCount() == 0) {
            return;
        }
        ObjectWrapper area = selectedArea();
        if (area == null) {
            return;
        }
        OPoint3D placed = function.getPoint(function.getPointCount() - 1);
        DataSetEditor editor = sideBar.getDataSetEditor();
        try {
            Coordinate corner = FunctionCreateNewArea2.toDataSet(editor, area.getDataSet(), area.getModelDefinition(),
                    Collections.singletonList(placed))[0];
            Transaction transaction = new Transaction(editor, "Adjusted Area", new ObjectWrapper[] {area});
            UpdateObject update = transaction.getUpdateList().get(0);
            SpatialObject geometry = update.getReadOnlyObject().getSpatialObject();
            List<Part> parts = EditGeometry.partsOf(geometry);
            if (parts.isEmpty()) {
                transaction.cancel();
                Message.printWarning("FunctionAdjustArea", "The selected area has no outline");
                return;
            }
            insertCorner(parts.get(0), corner);
            update.getUpdateableObject().setSpatialObject(EditGeometry.build(geometry, geometry.getCoordinateModel(), parts));
            update.setUpdated();
            transaction.commit();
            /* The selection keeps the area as it is stored now, for the next corner. */
            SpatialInformationObject stored = area.getDataSet().readObject(area.getModelId(), area.getObject().getObjectId());
            editor.getSelectedObjects().replace(new ObjectWrapper[] {
                new ObjectWrapper(area.getDataSet(), area.getModelDefinition(), stored)});
        } catch (Exception e) {
            Message.printError("FunctionAdjustArea", e, "Error while adjusting the area");
        }
    }

    /**
     * @return The one selected area, or null, with a warning, when the selection is not one area.
     */
    private ObjectWrapper selectedArea() {
        ObjectList selection = desktop.getSelectedObjectList();
        if (selection.size() != 1) {
            Message.printWarning("FunctionAdjustArea", "Select one area to adjust, " + selection.size() + " objects are selected");
            return null;
        }
        ObjectWrapper selected = selection.get(0);
        if (selected.getModelDefinition().getSpatialObjectType() != FunctionCreateNewArea2.AREA_TYPE) {
            Message.printWarning("FunctionAdjustArea", "The selected object is no area");
            return null;
        }
        return selected;
    }

    /**
     * Inserts a corner into a ring, into the side whose two corners are the shortest way round
     * through it: the side a to b for which |a p| + |p b| - |a b| is least.
     *
     * @param ring The ring (its start not repeated at the end).
     * @param corner The new corner.
     */
    private static void insertCorner(Part ring, Coordinate corner) {
        int sides = ring.getSegmentCount();
        int best = 0;
        double least = Double.MAX_VALUE;
        for (int i = 0; i < sides; i++) {
            Coordinate a = ring.segmentStart(i);
            Coordinate b = ring.segmentEnd(i);
            double detour = distance(a, corner) + distance(corner, b) - distance(a, b);
            if (detour < least) {
                least = detour;
                best = i;
            }
        }
        ring.coordinates.add(best + 1, corner);
    }

    private static double distance(Coordinate a, Coordinate b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

}
