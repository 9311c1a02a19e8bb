package com.torvibex.orbitx.interactive.support.part.add;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.edit.function.object.NewObjectBehaviourFunction;
import com.torvibex.orbitx.interactive.support.render.RenderManager;
import com.torvibex.orbitx.uif.dataseteditor.util.InputCursorEvent;
import com.torvibex.orbitx.uif.util.AddPopupMenuItemStop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Collects the points of a new object drawn on the 2D map, in the CRS of the view, part by part:
 * each left press adds a point (on the construction line when one is set), and the object is
 * finished with a last position, a centre (a square area around it) or a radius (a circle).
 */
public final class AddPart {

    /** Number of points of a circle made from a radius. */
    private static final int CIRCLE_POINTS = 36;

    private final AddPopupMenuItemStop.I_PopupMenuActions actions;
    private final RenderManager renderManager;
    /** True to draw a guide line from the last point to the cursor. */
    private final boolean drawGuide;
    /** Finished parts and the part being drawn (the last list). */
    private final List<List<Coordinate>> parts;
    private final ToolAction stopAction;
    private ModelDefinition modelDefinition;
    private OLine2D constructionLine;
    private Coordinate cursor;

    /**
     * @param behaviour the function that chose the drawing behaviour
     * @param actions the drawing function (told to finish by the stop action)
     * @param renderManager draws the lines
     * @param drawGuide true to draw a guide line from the last point to the cursor
     */
    public AddPart(NewObjectBehaviourFunction behaviour, AddPopupMenuItemStop.I_PopupMenuActions actions,
                   RenderManager renderManager, Boolean drawGuide) {
        this.actions = actions;
        this.renderManager = renderManager;
        this.drawGuide = Boolean.TRUE.equals(drawGuide);
        this.parts = new ArrayList<List<Coordinate>>();
        this.parts.add(new ArrayList<Coordinate>());
        this.stopAction = ToolAction.create("addpart.stop", "addpart.stop",
                Settings.getLanguage("interactive.edit.item.stop", "Stop"),
                Settings.getLanguage("interactive.edit.item.stop.tooltip", "End the object at the last point"),
                new ToolAction.Listener() {
                    @Override
                    public void actionPerformed(ToolAction action) {
                        stop();
                    }
                });
    }

    /** End the object at its last point. */
    private void stop() {
        if (!actions.isBusyToCreateObject()) {
            return;
        }
        List<Coordinate> current = getPointList();
        if (current.isEmpty()) {
            return;
        }
        Coordinate last = current.remove(current.size() - 1);
        actions.finish(last.getX(), last.getY(), last.getZ(), false, false);
    }

    /** Set the model the object is made for. */
    public void setModelDefinition(ModelDefinition modelDefinition) {
        this.modelDefinition = modelDefinition;
    }

    /** Get the model the object is made for. */
    public ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /** Get the points of the part being drawn (the list itself, also used to snap to). */
    public List<Coordinate> getPointList() {
        return parts.get(parts.size() - 1);
    }

    /** Start a new part; an empty current part is reused. */
    public void createNewPointList() {
        if (!getPointList().isEmpty()) {
            parts.add(new ArrayList<Coordinate>());
        }
    }

    /** Get the action that ends the object at its last point. */
    public ToolAction getStopAction() {
        return stopAction;
    }

    /**
     * Set the construction line the points are put on from now on (null for none).
     */
    public void setConstructionLine(OLine2D constructionLine) {
        this.constructionLine = constructionLine;
    }

    /** Put a position on the construction line, when there is one. */
    private Coordinate place(OPoint3D location) {
        if (constructionLine == null) {
            return new Coord3dDouble(location.getX(), location.getY(), location.getZ());
        }
        OPoint2D projected = constructionLine.getProjectionPoint(new OPoint2D(location.getX(), location.getY(), false));
        return new Coord3dDouble(projected.getX(), projected.getY(), location.getZ());
    }

    /**
     * A mouse button was pressed: the left button adds a point.
     * @return 1 when a point was added, 0 otherwise
     */
    public int mousePressed(InputCursorEvent event) {
        MouseEvent mouseEvent = event.getMouseEvent();
        if (mouseEvent != null && !SwingUtilities.isLeftMouseButton(mouseEvent)) {
            return 0;
        }
        getPointList().add(place(event.getCursorLocation()));
        renderManager.repaint();
        return 1;
    }

    /** The mouse moved: the guide line follows it. */
    public void mouseMoved(InputCursorEvent event) {
        cursor = place(event.getCursorLocation());
        if (drawGuide && !getPointList().isEmpty()) {
            renderManager.repaint();
        }
    }

    /** Draw the parts and the guide line. */
    public void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<?, ?> objects) {
        boolean area = modelDefinition != null && modelDefinition.getSpatialGeometry() == ModelDefinition.AREA;
        for (int i = 0; i < parts.size(); i++) {
            List<Coordinate> part = new ArrayList<Coordinate>(parts.get(i));
            boolean current = i == parts.size() - 1;
            if (current && drawGuide && cursor != null && !part.isEmpty()) {
                part.add(cursor);
            }
            renderManager.renderLines(g, part.toArray(new Coordinate[0]), area && !current);
        }
    }

    /**
     * End the drawing with a last position and get the points of the current part.
     * @param mapX x of the position
     * @param mapY y of the position
     * @param mapZ z of the position
     * @param isCenterOfTheArea the position is the centre of a square area whose half side is
     *                          the distance to the last point
     * @param isRadius the position gives the radius of a circle around the last point
     * @return points of the part (the drawing starts again empty)
     */
    public Coordinate[] finishDraw(double mapX, double mapY, double mapZ, boolean isCenterOfTheArea, boolean isRadius) {
        List<Coordinate> part = getPointList();
        Coordinate position = place(new OPoint3D(mapX, mapY, mapZ, false));
        Coordinate[] result;
        if ((isCenterOfTheArea || isRadius) && !part.isEmpty()) {
            Coordinate other = part.get(part.size() - 1);
            Coordinate centre = isCenterOfTheArea ? position : other;
            Coordinate edge = isCenterOfTheArea ? other : position;
            double radius = Math.hypot(edge.getX() - centre.getX(), edge.getY() - centre.getY());
            int count = isCenterOfTheArea ? 4 : CIRCLE_POINTS;
            double start = isCenterOfTheArea ? Math.PI / 4 : 0;
            double size = isCenterOfTheArea ? radius * Math.sqrt(2) : radius;
            result = new Coordinate[count];
            for (int i = 0; i < count; i++) {
                double angle = start + 2 * Math.PI * i / count;
                result[i] = new Coord3dDouble(centre.getX() + size * Math.cos(angle),
                        centre.getY() + size * Math.sin(angle), centre.getZ());
            }
        } else {
            part.add(position);
            result = part.toArray(new Coordinate[0]);
        }
        parts.clear();
        parts.add(new ArrayList<Coordinate>());
        cursor = null;
        return result;
    }

    /**
     * Put the points into the path of a new line or area (an area is closed).
     * @param spatialObject a new line or area
     * @param coordinates the points, in the CRS of its dataset
     */
    public void finishSpatialObject(SpatialObject spatialObject, Coordinate[] coordinates) {
        SPath path = new SPath(spatialObject.getCoordinateModel());
        boolean area = modelDefinition != null && modelDefinition.getSpatialGeometry() == ModelDefinition.AREA;
        SPart part = SPart.fromCoordinates(coordinates, area);
        part.changeCoordinateModel(spatialObject.getCoordinateModel());
        path.addPart(part);
        ((SpatialPath) spatialObject).setPath(path);
    }
}
