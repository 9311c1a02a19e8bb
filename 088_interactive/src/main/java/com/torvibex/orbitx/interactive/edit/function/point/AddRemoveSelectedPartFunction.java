/*
 * Lets the user click an object of the dataset chosen in the dataset list and merge its geometry
 * into the first selected object. findSource turns the click into an object that is not already
 * selected, clicked reads both geometries in view coordinates, and combine works out the new
 * parts. Two areas are joined by a boolean operation; every other pairing simply appends the
 * parts. The result goes through editSelection, and paint marks the mouse position.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the geometry of an object of the dataset selected in the dataset list, clicked by the
 * user, into the selected object: an area inside the selected area is cut out of it, another
 * area is added to it; lines and points are added as parts.
 */
public final class AddRemoveSelectedPartFunction extends InteractiveEditFunction {

    /**
     * @param context the context of the function
     */
    public AddRemoveSelectedPartFunction(EditFunctionContext context) {
        super(context, "AddRemoveSelectedPart", "part.selected", "Add/remove object part",
                "Add an object of the selected dataset to the selected object, or cut it out", false, null);
    }

    /** @return the object of the selected dataset under a click (not a selected one), or null */
    private ObjectWrapper findSource(MouseEvent e) throws Exception {
        // With no dataset chosen in the list there is nothing to look in, so no source is found.
        DataSetListItem item = editor().getUIManager().getDataSetList().getSelected();
        if (item == null) {
            return null;
        }
        String dataSetName = item.getDataSet().getDataSetName();
        // The click arrives in component coordinates; findObjects takes viewport pixels, so the
        // point is transformed and then rounded to ints.
        Point2D p = component().getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
        I_Viewport viewport = editor().getUIManager().getViewport();
        ObjectHolder[] holders = viewport.findObjects((int) Math.round(p.getX()), (int) Math.round(p.getY()), null);
        ObjectWrapper[] found = ObjectWrapper.createLenient(viewport.getOrbitClient(), viewport.getLayerList(), holders);
        for (int i = 0; found != null && i < found.length; i++) {
            // Objects that are already selected are skipped, so the click cannot pick up the
            // target itself. The first hit of the chosen dataset wins.
            if (found[i] != null && dataSetName.equals(found[i].getDataSetName()) && !editor().getSelectedObjects().contains(found[i])) {
                return found[i];
            }
        }
        return null;
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        ObjectWrapper[] selection = selection();
        ObjectWrapper source = findSource(e);
        // Nothing happens without both a selection and a clicked source object.
        if (selection.length == 0 || source == null) {
            return;
        }
        // Only the first selected object receives the parts, even when more are selected.
        ObjectWrapper target = selection[0];
        SpatialObject sourceGeometry = viewGeometry(source);
        SpatialObject targetGeometry = viewGeometry(target);
        if (sourceGeometry == null || targetGeometry == null) {
            return;
        }
        List<Part> sourceParts = EditGeometry.partsOf(sourceGeometry);
        List<Part> targetParts = EditGeometry.partsOf(targetGeometry);
        List<Part> result = combine(target.getModelDefinition().getSpatialGeometry(),
                source.getModelDefinition().getSpatialGeometry(), targetParts, sourceParts);
        // The lambda returns the combined parts only for the wrapper that is the same as the
        // target and null for every other selected object.
        editSelection("Add/remove object part", (wrapper, parts) -> wrapper.same(target) ? result : null, true, false);
    }

    /** @return the parts of a target after taking in those of a source (view coordinates) */
    static List<Part> combine(int targetGeometry, int sourceGeometry, List<Part> target, List<Part> source) {
        // The boolean branch needs both objects to be areas and the target to have at least one
        // part; any other mix falls through to plain concatenation.
        if (targetGeometry == ModelDefinition.AREA && sourceGeometry == ModelDefinition.AREA && !target.isEmpty()) {
            Area targetArea = EditGeometry.toArea(target);
            Area sourceArea = EditGeometry.toArea(source);
            Area outside = new Area(sourceArea);
            outside.subtract(targetArea);
            // outside is empty only when the source lies wholly inside the target, and then the
            // source is cut out as a hole. For example, target square 0..10 with source 2..4 gives
            // a hole, while source 8..12 sticks out and is unioned.
            if (outside.isEmpty()) {
                targetArea.subtract(sourceArea);
            } else {
                targetArea.add(sourceArea);
            }
            // The target's first coordinate is passed to fromArea along with the resulting area.
            return EditGeometry.fromArea(targetArea, target.get(0).coordinates.get(0));
        }
        // Lines and points keep the target's parts first, followed by the source's parts.
        List<Part> result = new ArrayList<Part>(target);
        result.addAll(source);
        return result;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (mouse != null) {
            drawMark(g, toRender, mouse.x, mouse.y);
        }
    }
}
