/*
 * start reads the target dataset and model once, then in a single runEdit pass turns each selected
 * object's view geometry into parts, makes a new object in the target from them and hands all made
 * copies to addObjects together.
 */
package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the selected objects into the model chosen for new objects (attributes taken by set
 * name). Objects whose geometry does not fit that model are skipped. The copies become the
 * selection.
 */
public final class DuplicateFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public DuplicateFunction(EditFunctionContext context) {
        super(context, "Duplicate", "duplicate", "Duplicate", "Copy the selected objects into the chosen model", false);
    }

    @Override
    protected void start() {
        // The first element is the dataset and the second the model, as cast below; with no target
        // the function does nothing.
        Object[] target = recordable();
        if (target == null) {
            return;
        }
        I_DataSet dataSet = (I_DataSet) target[0];
        ModelDefinition model = (ModelDefinition) target[1];
        runEdit(() -> {
            List<ObjectWrapper> copies = new ArrayList<ObjectWrapper>();
            for (ObjectWrapper wrapper : selection()) {
                SpatialObject geometry = viewGeometry(wrapper);
                if (geometry == null) {
                    continue;
                }
                // Only the kind of geometry is compared, so a line cannot go into an area model; a
                // misfit is reported and skipped while the rest are still copied.
                if (wrapper.getModelDefinition().getSpatialGeometry() != model.getSpatialGeometry()) {
                    Message.printWarning(getName(), "Object " + wrapper.getReference() + " does not fit model " + model.getName());
                    continue;
                }
                // The source object and its model go along so the copy can take its attributes
                // from them.
                ObjectWrapper copy = newObjectFromView(dataSet, model, EditGeometry.partsOf(geometry), wrapper.getObject(),
                        wrapper.getModelDefinition());
                // A null result is dropped, so addObjects gets only copies that were made.
                if (copy != null) {
                    copies.add(copy);
                }
            }
            // Called once after the loop, with an empty list when every object was skipped.
            addObjects("Duplicate", copies);
        });
    }
}
