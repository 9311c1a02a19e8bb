package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a part to the selected object (mode {@value #ADD}): the user clicks its vertices and ends
 * with a double click (a point object gets a point per click); an area part inside the area
 * makes a hole. Or removes the part of a selected object the user clicks in or on (mode
 * {@value #REMOVE}); the last part of an object stays.
 */
public final class AddRemovePartFunction extends InteractiveEditFunction {

    /** Mode adding a part. */
    public static final int ADD = 10;
    /** Mode removing a part. */
    public static final int REMOVE = 13;

    private final int mode;
    private final List<Point2D.Double> vertices = new ArrayList<Point2D.Double>();

    /**
     * @param context the context of the function
     * @param mode    {@link #ADD} or {@link #REMOVE}
     */
    public AddRemovePartFunction(EditFunctionContext context, int mode) {
        super(context, mode == ADD ? "AddPart" : "RemovePart", mode == ADD ? "part.add" : "part.remove",
                mode == ADD ? "Add part" : "Remove part",
                mode == ADD ? "Add a part to the selected object" : "Remove a part of the selected object", false, null);
        this.mode = mode;
    }

    /** @return the object parts are added to: the active object, else the first selected one */
    private ObjectWrapper target() {
        ObjectWrapper active = editor().getSelectedObjects().getActiveObject();
        ObjectWrapper[] selection = selection();
        return active != null ? active : selection.length > 0 ? selection[0] : null;
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        if (mode == REMOVE) {
            removePart(point);
            return;
        }
        ObjectWrapper target = target();
        if (target == null) {
            return;
        }
        int geometry = target.getModelDefinition().getSpatialGeometry();
        if (e.getClickCount() < 2 || geometry == ModelDefinition.POINT) {
            vertices.add(point);
            context.setListToSnap(toCoordinates(vertices));
        }
        if (geometry == ModelDefinition.POINT || (e.getClickCount() >= 2 && vertices.size() >= (geometry == ModelDefinition.AREA ? 3 : 2))) {
            List<Point2D.Double> part = new ArrayList<Point2D.Double>(vertices);
            vertices.clear();
            context.setListToSnap(new ArrayList<Coordinate>());
            addPart(target, part, geometry == ModelDefinition.AREA);
        }
    }

    private static List<Coordinate> toCoordinates(List<Point2D.Double> points) {
        List<Coordinate> result = new ArrayList<Coordinate>();
        for (Point2D.Double p : points) {
            result.add(CoordinateModel.CM_2D.createXY(p.x, p.y));
        }
        return result;
    }

    /** Add a part of positions of the view to an object. */
    private void addPart(ObjectWrapper target, List<Point2D.Double> points, boolean ring) throws Exception {
        editObject("Add part", target, (wrapper, parts) -> {
            Coordinate like = parts.isEmpty() || parts.get(0).coordinates.isEmpty()
                    ? wrapper.getModelDefinition().getCoordinateModel().createXY(0, 0) : parts.get(0).coordinates.get(0);
            Part part = new Part(ring);
            for (Point2D.Double p : points) {
                part.coordinates.add(toDataSet(wrapper.getDataSet(), p.x, p.y, like));
            }
            parts.add(part);
            return parts;
        });
    }

    /** Remove the part of a selected object under a position. */
    private void removePart(Point2D.Double point) throws Exception {
        ObjectWrapper found = null;
        int index = -1;
        for (ObjectWrapper wrapper : selection()) {
            List<Part> parts = EditGeometry.partsOf(viewGeometry(wrapper));
            boolean area = wrapper.getModelDefinition().getSpatialGeometry() == ModelDefinition.AREA;
            double[] side = EditGeometry.sideOf(parts, area, point.x, point.y);
            for (int i = 0; i < parts.size() && index < 0; i++) {
                boolean inside = parts.get(i).closed && EditGeometry.contains(parts.get(i), point.x, point.y);
                boolean near = side != null && side[0] == i && side[1] <= tolerance();
                boolean onPoint = parts.get(i).coordinates.size() == 1
                        && point.distance(parts.get(i).coordinates.get(0).getX(), parts.get(i).coordinates.get(0).getY()) <= tolerance();
                if (inside || near || onPoint) {
                    found = wrapper;
                    index = i;
                }
            }
            if (found != null) {
                break;
            }
        }
        if (found == null) {
            return;
        }
        final int removed = index;
        editObject("Remove part", found, (wrapper, parts) -> {
            if (parts.size() < 2) {
                Message.printWarning(getName(), "The last part of an object cannot be removed");
                return null;
            }
            parts.remove(removed);
            return parts;
        });
    }

    @Override
    protected void reset() {
        super.reset();
        vertices.clear();
        context.setListToSnap(new ArrayList<Coordinate>());
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        Point2D last = null;
        for (Point2D.Double p : vertices) {
            Point2D r = toRender.transform(p, null);
            if (last != null) {
                g.draw(new Line2D.Double(last, r));
            }
            drawMark(g, toRender, p.x, p.y);
            last = r;
        }
        if (last != null && mouse != null) {
            g.draw(new Line2D.Double(last, toRender.transform(mouse, null)));
        }
    }
}
