package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the functions merging the selected objects into one object with all their parts. The
 * active object (else the first selected one) keeps its attributes; the other objects of its
 * dataset and model are deleted. Objects of other datasets or models are left as they are.
 */
abstract class AbstractMergeFunction extends AbstractEditFunction {

    AbstractMergeFunction(EditFunctionContext context, String name, String id, String label, String toolTip) {
        super(context, name, id, label, toolTip, false);
    }

    /**
     * Merge the selected objects into the target object.
     *
     * @param description the description of the change
     * @param dissolve    true to dissolve the borders between the merged parts
     * @throws Exception on error
     */
    final void merge(String description, boolean dissolve) throws Exception {
        ObjectWrapper[] wrappers = selection();
        int target = targetIndex(wrappers);
        if (target < 0) {
            return;
        }
        ObjectWrapper targetObject = wrappers[target];
        Transaction transaction = new Transaction(editor(), description, wrappers);
        try {
            List<Part> parts = new ArrayList<Part>();
            List<List<Part>> objects = new ArrayList<List<Part>>();
            int merged = 0;
            for (int i = 0; i < wrappers.length; i++) {
                boolean same = wrappers[i].getDataSetName().equals(targetObject.getDataSetName())
                        && wrappers[i].getModelId() == targetObject.getModelId();
                SpatialObject geometry = wrappers[i].getObject().getSpatialObject();
                if (!same || geometry == null) {
                    continue;
                }
                List<Part> own = EditGeometry.partsOf(geometry);
                parts.addAll(own);
                objects.add(own);
                merged++;
                if (i != target) {
                    transaction.getUpdateList().get(i).setDeleted();
                }
            }
            if (merged < 2) {
                Message.printWarning(getName(), "Select two or more objects of the same dataset and model");
                transaction.cancel();
                return;
            }
            SpatialObject like = targetObject.getObject().getSpatialObject();
            if (dissolve) {
                parts = MergeAndDissolveFunction.dissolve(like, objects, context.getDistancePoint());
            }
            setGeometry(transaction.getUpdateList().get(target), EditGeometry.build(like, like.getCoordinateModel(), parts));
        } catch (Exception e) {
            transaction.cancel();
            throw e;
        }
        commit(transaction);
    }

    /** @return the index of the active object in the selection, else 0 (-1 when nothing is selected) */
    private int targetIndex(ObjectWrapper[] wrappers) {
        ObjectWrapper active = editor().getSelectedObjects().getActiveObject();
        for (int i = 0; active != null && i < wrappers.length; i++) {
            if (wrappers[i].same(active)) {
                return i;
            }
        }
        return wrappers.length > 0 ? 0 : -1;
    }
}
