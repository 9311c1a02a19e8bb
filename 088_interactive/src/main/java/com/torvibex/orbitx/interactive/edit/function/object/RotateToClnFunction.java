package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * Turns the symbols of the selected objects to the direction of the selected construction line,
 * by writing the direction into the attribute their symbol orientation is linked to.
 */
public final class RotateToClnFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public RotateToClnFunction(EditFunctionContext context) {
        super(context, "RotateToCLn", "rotate.construction", "Rotate to construction line",
                "Turn the symbols of the selected objects to the construction line", false);
    }

    /**
     * @param objects the objects
     * @return true if every object is drawn with a symbol whose orientation comes straight from
     *         an attribute
     */
    public boolean hasDirectLinkRotateModifiers(ObjectList objects) {
        if (objects == null || objects.size() == 0) {
            return false;
        }
        for (ObjectWrapper wrapper : objects.list()) {
            if (orientation(wrapper) == null) {
                return false;
            }
        }
        return true;
    }

    /** @return the orientation modifier linked to an attribute, or null */
    private static Modifier orientation(ObjectWrapper wrapper) {
        Modifier m = findSymbolModifier(wrapper.getDataSet(), wrapper.getModelDefinition(), "Orientation");
        return m != null && m.isDirectLink() && m.getFirstQueryAttributeName() != null ? m : null;
    }

    @Override
    protected void start() {
        OLine2D line = constructionLine();
        if (line == null) {
            return;
        }
        runEdit(() -> {
            ObjectWrapper[] wrappers = selection();
            Transaction transaction = new Transaction(editor(), "Rotate to construction line", wrappers);
            try {
                for (int i = 0; i < wrappers.length; i++) {
                    Modifier modifier = orientation(wrappers[i]);
                    if (modifier == null) {
                        continue;
                    }
                    AttributeQuery query = modifier.getAttributeQuery();
                    double value = Modifier.fromStandardUnit(line.getAngle(), modifier.getValueUnit());
                    UpdateObject updateObject = transaction.getUpdateList().get(i);
                    if (setAttribute(wrappers[i].getModelDefinition(), updateObject.getUpdateableObject(),
                            query.getAttributeSetName(), modifier.getFirstQueryAttributeName(), value)) {
                        updateObject.setUpdated();
                    }
                }
            } catch (Exception e) {
                transaction.cancel();
                throw e;
            }
            commit(transaction);
        });
    }
}
