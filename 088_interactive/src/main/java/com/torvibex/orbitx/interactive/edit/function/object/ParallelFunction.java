package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes parallels of the selected lines and areas in the model chosen for new objects. The user
 * clicks a point: the parallel of the part of each object nearest to it passes through it
 * (mode 0), or lies at the object distance on the clicked side (mode 1). More parallels follow at multiples of the distance, and
 * mirrored ones on the other side when asked.
 */
public final class ParallelFunction extends InteractiveEditFunction {

    private final int mode;
    private final int count;
    private final boolean bothSides;

    /**
     * @param context   the context of the function
     * @param mode      0 through the clicked point, 1 at the object distance
     * @param count     the number of parallels on a side
     * @param bothSides true to make them on both sides
     */
    public ParallelFunction(EditFunctionContext context, int mode, int count, boolean bothSides) {
        super(context, mode == 0 ? "ParallelPoint" : "ParallelDistance", mode == 0 ? "parallel.point" : "parallel.distance",
                mode == 0 ? "Parallel through point" : "Parallel at distance",
                mode == 0 ? "Make parallels of the selected objects through a point"
                        : "Make parallels of the selected objects at the object distance", false, null);
        this.mode = mode;
        this.count = count;
        this.bothSides = bothSides;
    }

    /** @return the parallels of the part of a selected object nearest to a clicked position (view coordinates) */
    private List<Part> parallelsOf(ObjectWrapper wrapper, Point2D.Double point) {
        List<Part> result = new ArrayList<Part>();
        SpatialObject geometry = viewGeometry(wrapper);
        int kind = wrapper.getModelDefinition().getSpatialGeometry();
        if (geometry == null || kind == ModelDefinition.POINT) {
            return result;
        }
        List<Part> parts = EditGeometry.partsOf(geometry);
        double[] side = EditGeometry.sideOf(parts, kind == ModelDefinition.AREA, point.x, point.y);
        if (side == null) {
            return result;
        }
        double distance = (mode == 0 ? side[1] : context.getDistanceObject()) * side[2];
        if (distance == 0) {
            return result;
        }
        result.addAll(EditGeometry.parallels(parts.get((int) side[0]), distance, count, bothSides));
        return result;
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        Object[] target = recordable();
        if (target == null) {
            return;
        }
        I_DataSet dataSet = (I_DataSet) target[0];
        ModelDefinition model = (ModelDefinition) target[1];
        List<ObjectWrapper> made = new ArrayList<ObjectWrapper>();
        for (ObjectWrapper wrapper : selection()) {
            for (Part parallel : parallelsOf(wrapper, point)) {
                List<Part> parts = new ArrayList<Part>();
                parts.add(parallel);
                ObjectWrapper object = newObjectFromView(dataSet, model, parts, wrapper.getObject(), wrapper.getModelDefinition());
                if (object != null) {
                    made.add(object);
                }
            }
        }
        addObjects(getStartAction().getLabel(), made);
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (mouse == null) {
            return;
        }
        for (ObjectWrapper wrapper : selection()) {
            for (Part parallel : parallelsOf(wrapper, mouse)) {
                Path2D.Double path = new Path2D.Double();
                for (int i = 0; i < parallel.coordinates.size(); i++) {
                    double x = parallel.coordinates.get(i).getX(), y = parallel.coordinates.get(i).getY();
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                if (parallel.closed) {
                    path.closePath();
                }
                g.draw(toRender.createTransformedShape(path));
            }
        }
    }
}
