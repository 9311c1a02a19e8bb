/*
 * Only selected objects of line geometry that have a spatial object go to
 * Planigraph.makePlanigraph. Fewer than two such lines gives a warning. A returned wrapper sharing
 * its object instance with an input line marks that line as uncut; any other returned wrapper is a
 * piece, and its id is set to 0. Then one transaction deletes each cut line and adds the pieces as
 * new objects. After the commit, the new objects are added to the selection.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Makes a planigraph of the selected lines: every line is cut where it crosses another (or
 * ends within the point distance of it). A cut line is replaced by its pieces, which keep its
 * attributes.
 */
public final class PlanigraphFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public PlanigraphFunction(EditFunctionContext context) {
        super(context, "Planigraph", "planigraph", "Planigraph", "Cut the selected lines where they cross", false);
    }

    @Override
    protected void start() {
        runEdit(this::planigraph);
    }

    private void planigraph() throws Exception {
        ObjectWrapper[] wrappers = selection();
        List<ObjectWrapper> lines = new ArrayList<ObjectWrapper>();
        for (ObjectWrapper wrapper : wrappers) {
            // Other selected objects are left out here. They are never deleted, because the
            // deletion loop also checks membership in lines.
            if (wrapper.getModelDefinition().getSpatialGeometry() == ModelDefinition.LINE && wrapper.getObject().hasSpatialObject()) {
                lines.add(wrapper);
            }
        }
        if (lines.size() < 2) {
            Message.printWarning(getName(), "Select two or more lines");
            return;
        }
        ObjectWrapper[] result = Planigraph.makePlanigraph(lines.toArray(new ObjectWrapper[0]), context.getDistancePoint(), null);

        /* Objects passed through unchanged keep their instance; the others are pieces. */
        IdentityHashMap<Object, Boolean> kept = new IdentityHashMap<Object, Boolean>();
        List<ObjectWrapper> pieces = new ArrayList<ObjectWrapper>();
        for (ObjectWrapper wrapper : result) {
            // The comparison is by object identity, so an uncut line is recognised only if
            // makePlanigraph passes its object instance through.
            if (lines.stream().anyMatch(w -> w.getObject() == wrapper.getObject())) {
                kept.put(wrapper.getObject(), Boolean.TRUE);
            } else {
                wrapper.getObject().setObjectId(0L);
                pieces.add(wrapper);
            }
        }
        // No pieces means no line was cut, so nothing is committed.
        if (pieces.isEmpty()) {
            Message.print(getName(), "The selected lines do not cross");
            return;
        }
        // The transaction covers every selected wrapper. The loop below reads update i for wrapper
        // i, so it relies on the update list following the order of wrappers.
        Transaction transaction = new Transaction(editor(), "Planigraph", wrappers);
        try {
            for (int i = 0; i < wrappers.length; i++) {
                // A selected line whose object was not passed through was cut, and its pieces
                // replace it.
                if (lines.contains(wrappers[i]) && !kept.containsKey(wrappers[i].getObject())) {
                    transaction.getUpdateList().get(i).setDeleted();
                }
            }
            for (ObjectWrapper piece : pieces) {
                transaction.getNewList().add(new NewObject(piece));
            }
        } catch (Exception e) {
            // The transaction is cancelled before the exception is rethrown, so a half-built
            // change is not committed.
            transaction.cancel();
            throw e;
        }
        CommitResult commit = commit(transaction);
        // When the commit returns no new objects, the selection is left as it was.
        if (commit.getNewObjects() != null) {
            editor().getSelectedObjects().add(commit.getNewObjects());
        }
    }
}
