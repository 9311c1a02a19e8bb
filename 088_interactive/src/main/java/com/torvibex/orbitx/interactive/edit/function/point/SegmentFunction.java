package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the functions making new lines from a clicked segment of a selected object. The lines
 * go to the model chosen for new objects when that is a line model, else to the model of the
 * object when that is one.
 */
abstract class SegmentFunction extends InteractiveEditFunction {

    SegmentFunction(EditFunctionContext context, String name, String id, String label, String toolTip) {
        super(context, name, id, label, toolTip, false, null);
    }

    /** @return {dataset, model} the lines from a segment of an object go to, or null */
    private Object[] lineTarget(ObjectWrapper source) {
        Object[] chosen = recordable();
        if (chosen != null && ((ModelDefinition) chosen[1]).getSpatialGeometry() == ModelDefinition.LINE) {
            return chosen;
        }
        if (source.getModelDefinition().getSpatialGeometry() == ModelDefinition.LINE) {
            return new Object[] {source.getDataSet(), source.getModelDefinition()};
        }
        return null;
    }

    /**
     * Add lines made from a segment of an object, with its attributes, and select them.
     *
     * @param description the description of the change
     * @param source      the object of the segment
     * @param lines       the lines, in the coordinates of the view
     * @throws Exception on error
     */
    protected final void addLines(String description, ObjectWrapper source, List<Part> lines) throws Exception {
        Object[] target = lineTarget(source);
        if (target == null) {
            Message.printWarning(getName(), "Choose a line model for the new lines");
            return;
        }
        List<ObjectWrapper> made = new ArrayList<ObjectWrapper>();
        for (Part line : lines) {
            List<Part> parts = new ArrayList<Part>();
            parts.add(line);
            ObjectWrapper object = newObjectFromView((I_DataSet) target[0], (ModelDefinition) target[1], parts,
                    source.getObject(), source.getModelDefinition());
            if (object != null) {
                made.add(object);
            }
        }
        addObjects(description, made);
    }

    /** @return the segment of a hit as a line part */
    protected static Part segmentOf(Hit hit) {
        Part part = hit.parts.get(hit.part);
        Part segment = new Part(false);
        segment.coordinates.add(part.segmentStart(hit.index));
        segment.coordinates.add(part.segmentEnd(hit.index));
        return segment;
    }
}
