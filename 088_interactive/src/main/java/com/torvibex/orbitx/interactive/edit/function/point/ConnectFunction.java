/*
 * Joins the selected lines of one dataset and model into a single line inside one transaction.
 * connect gathers the parts of every matching selected object and marks all of them except the
 * first for deletion. chain greedily links the parts end to end, and the joined line replaces the
 * first object's geometry, which is then committed. Any failure cancels the transaction and is
 * rethrown.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects the selected lines into one line: starting with the first selected line, the line
 * whose end lies nearest to the end reached is attached with a connecting segment, until all
 * are used. The first line keeps its attributes; the other lines (of its dataset and model) are
 * deleted.
 */
public final class ConnectFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public ConnectFunction(EditFunctionContext context) {
        super(context, "Connect", "point.connect", "Connect", "Connect the selected lines into one line", false);
    }

    @Override
    protected void start() {
        runEdit(this::connect);
    }

    private void connect() throws Exception {
        ObjectWrapper[] wrappers = selection();
        // An empty selection does nothing and opens no transaction.
        if (wrappers.length == 0) {
            return;
        }
        ObjectWrapper first = wrappers[0];
        // Only the first object's geometry type is checked; the other objects are filtered by
        // dataset and model below.
        if (first.getModelDefinition().getSpatialGeometry() != ModelDefinition.LINE) {
            Message.printWarning(getName(), "Connect needs lines");
            return;
        }
        // The update list is indexed in the same order as wrappers; get(i) below relies on that.
        Transaction transaction = new Transaction(editor(), "Connect", wrappers);
        try {
            List<Part> lines = new ArrayList<Part>();
            for (int i = 0; i < wrappers.length; i++) {
                // Objects from another dataset or model are skipped and left undeleted. An object
                // with no geometry is skipped as well.
                boolean same = wrappers[i].getDataSetName().equals(first.getDataSetName())
                        && wrappers[i].getModelId() == first.getModelId();
                SpatialObject geometry = wrappers[i].getObject().getSpatialObject();
                if (!same || geometry == null) {
                    continue;
                }
                lines.addAll(EditGeometry.partsOf(geometry));
                if (i > 0) {
                    transaction.getUpdateList().get(i).setDeleted();
                }
            }
            List<Part> connected = new ArrayList<Part>();
            connected.add(chain(lines));
            SpatialObject like = first.getObject().getSpatialObject();
            setGeometry(transaction.getUpdateList().get(0), EditGeometry.build(like, like.getCoordinateModel(), connected));
        } catch (Exception e) {
            transaction.cancel();
            throw e;
        }
        commit(transaction);
    }

    /** @return one line through all lines, each attached at its end nearest to the end reached */
    static Part chain(List<Part> lines) {
        List<Part> left = new ArrayList<Part>();
        for (Part line : lines) {
            if (!line.coordinates.isEmpty()) {
                left.add(line.copy());
            }
        }
        // Precondition: at least one non-empty part is needed, or remove(0) throws. The first part
        // is the start, and its closed flag is cleared so the result is an open line.
        Part result = left.remove(0);
        result.closed = false;
        while (!left.isEmpty()) {
            Coordinate end = result.coordinates.get(result.coordinates.size() - 1);
            int best = 0;
            boolean reverse = false;
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < left.size(); i++) {
                List<Coordinate> c = left.get(i).coordinates;
                double toStart = distance(end, c.get(0));
                double toEnd = distance(end, c.get(c.size() - 1));
                // The comparison is strict, so on equal distances the earlier part wins. reverse
                // is set when that part's end is strictly nearer than its start.
                if (Math.min(toStart, toEnd) < bestDistance) {
                    bestDistance = Math.min(toStart, toEnd);
                    best = i;
                    // For example, if the result ends at (5,0), part A runs (9,0)-(20,0) and part
                    // B runs (30,0)-(6,0), then B's end is 1 away and beats A's 4. B is reversed
                    // and appended as (6,0),(30,0).
                    reverse = toEnd < toStart;
                }
            }
            List<Coordinate> next = new ArrayList<Coordinate>(left.remove(best).coordinates);
            if (reverse) {
                Collections.reverse(next);
            }
            // A point shared by the two ends is kept once rather than repeated.
            if (end.isEqual2D(next.get(0))) {
                next.remove(0);
            }
            result.coordinates.addAll(next);
        }
        return result;
    }

    /**
     * Only x and y are compared, so other coordinate dimensions do not affect which part is
     * chosen.
     */
    private static double distance(Coordinate a, Coordinate b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
}
