package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.util.List;

/**
 * Draws a new area of the floor plan: the corners are placed in the 3D view (on the clip level
 * in a height-clipped top view), and when placing is finished (double click or "Stop Object")
 * they become one new area object in the recordable model. The new area is the selection
 * afterwards and the change can be undone.
 */
final class FunctionCreateNewArea2 {

    /** Placing mode of the side bar for this function. */
    static final int PLACE_MODE = 23;

    /** Spatial object type of the models of areas. */
    static final int AREA_TYPE = 6;

    /** Colour of the preview. */
    private static final Color PREVIEW_COLOR = new Color(255, 160, 0);

    private final UIFDesktop desktop;
    private final FloorplanBuilderSideBar sideBar;

    /**
     * @param desktop The UIF desktop, whose recordable model gets the areas.
     * @param sideBar The side bar placing the points.
     */
    FunctionCreateNewArea2(UIFDesktop desktop, FloorplanBuilderSideBar sideBar) {
        this.desktop = desktop;
        this.sideBar = sideBar;
    }

    /** Starts placing the corners of a new area. */
    void startFunction() {
        if (sideBar.getViewer3D() == null) {
            Message.printWarning("FunctionCreateNewArea2", "Not in 3D mode");
            return;
        }
        if (recordableAreaModel() == null) {
            return;
        }
        PlacePointFunction3D function = sideBar.startPlacement(PLACE_MODE, true);
        function.setMode(PlacePointFunction3D.MODE_MULTIPLE);
        function.setDrawPoints(true);
        function.setDrawMoveLines(true);
        function.doStart();
        Message.print("FunctionCreateNewArea2", "Place the corners of the new area");
    }

    /**
     * Makes the new area from the placed corners, then clears them for the next area.
     *
     * @param function The placing function.
     */
    void handlePlacementFinished(PlacePointFunction3D function) {
        List<OPoint3D> corners = function.getPointList();
        try {
            if (corners.size() < 3) {
                Message.printWarning("FunctionCreateNewArea2", "An area needs at least 3 corners, " + corners.size() + " placed");
                return;
            }
            ModelItem recordable = recordableAreaModel();
            if (recordable == null) {
                return;
            }
            I_DataSet dataSet = recordable.getDataSet();
            ModelDefinition model = recordable.getModel();
            Part ring = new Part(true);
            for (Coordinate c : toDataSet(sideBar.getDataSetEditor(), dataSet, model, corners)) {
                ring.coordinates.add(c);
            }
            SpatialObject area = EditGeometry.build(new SpatialArea(new SPath(model.getCoordinateModel())),
                    model.getCoordinateModel(), List.of(ring));
            if (area == null) {
                Message.printWarning("FunctionCreateNewArea2", "The corners make no area");
                return;
            }
            ObjectWrapper wrapper = new ObjectWrapper(dataSet, model, new SpatialInformationObject(0L, area, null));
            sideBar.getDataSetEditor().getObjectChangeManager().addObject(wrapper);
            Message.print("FunctionCreateNewArea2", "Created an area of " + ring.coordinates.size() + " corners");
        } catch (Exception e) {
            Message.printError("FunctionCreateNewArea2", e, "Error while creating the area");
        } finally {
            function.clearPoints();
        }
    }

    /**
     * @return The recordable model item when its model holds areas; else null, with a warning.
     */
    private ModelItem recordableAreaModel() {
        ModelItem recordable = desktop.getDataSetList().getRecordable();
        if (recordable == null) {
            Message.printWarning("FunctionCreateNewArea2", "No recordable dataset");
            return null;
        }
        if (recordable.getModel().getSpatialObjectType() != AREA_TYPE) {
            Message.printWarning("FunctionCreateNewArea2", "The recordable model '" + recordable.getModel().getName() + "' holds no areas");
            return null;
        }
        return recordable;
    }

    /**
     * Converts points placed in the view to coordinates of a model of a dataset.
     *
     * @param editor The dataset editor, whose transforms lead from the view to the dataset.
     * @param dataSet The dataset.
     * @param model The model, giving the coordinate model.
     * @param points The points, in the coordinates of the view.
     * @return The coordinates in the dataset.
     * @throws IllegalStateException When a point cannot be placed in the coordinate system of the dataset.
     */
    static Coordinate[] toDataSet(DataSetEditor editor, I_DataSet dataSet, ModelDefinition model, List<OPoint3D> points) {
        Coordinate[] view = new Coordinate[points.size()];
        for (int i = 0; i < view.length; i++) {
            OPoint3D p = points.get(i);
            view[i] = model.getCoordinateModel().createXYZ(p.getX(), p.getY(), p.getZ());
        }
        Coordinate[] result = editor.getTransformManager().getDataSetCoordinates(dataSet, view);
        for (Coordinate c : result) {
            if (c == null) {
                throw new IllegalStateException("A point cannot be placed in the coordinate system of " + dataSet.getDataSetName());
            }
        }
        return result;
    }

    /**
     * Draws the area being placed: the placed corners and the mouse position, closed back to the
     * first corner, over the view.
     *
     * @param g2 The graphics of the view overlay.
     * @param view The view drawn.
     * @param function The placing function.
     * @param cursorPosition The mouse position in the view, or null when the mouse is outside.
     */
    static void renderPreview(Graphics2D g2, ViewDefinition view, PlacePointFunction3D function, Point cursorPosition) {
        if (function == null || function.getPointCount() == 0) {
            return;
        }
        ViewProjection projection = view.getProjection();
        Polygon polygon = new Polygon();
        OPoint3D pixel = OPoint3D.create();
        for (OPoint3D corner : function.getPointList()) {
            if (projection.worldToPixel(corner, pixel)) {
                polygon.addPoint((int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()));
            }
        }
        if (cursorPosition != null) {
            polygon.addPoint(cursorPosition.x, cursorPosition.y);
        }
        if (polygon.npoints < 2) {
            return;
        }
        Graphics2D g = (Graphics2D) g2.create();
        try {
            g.setColor(PREVIEW_COLOR);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            g.fillPolygon(polygon);
            g.setComposite(AlphaComposite.SrcOver);
            g.setStroke(new BasicStroke(2.0f));
            g.drawPolygon(polygon);
        } finally {
            g.dispose();
        }
    }

}
