package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * Tells whether an object, or the selection, is a symbol: a point object of a model drawn with a
 * symbol from a library.
 */
public final class SelectedSymbol {

    private final DataSetEditor dataSetEditor;
    private final ObjectWrapper object;

    /**
     * @param dataSetEditor the editor
     * @param object        the object to test, or null to test the selection of the editor
     */
    public SelectedSymbol(DataSetEditor dataSetEditor, ObjectWrapper object) {
        this.dataSetEditor = dataSetEditor;
        this.object = object;
    }

    /** @return true if the object (or the selection) is exactly one symbol */
    public boolean isSingleSymbol() {
        ObjectWrapper tested = object;
        if (tested == null) {
            ObjectList selection = dataSetEditor.getSelectedObjects();
            if (selection == null || selection.size() != 1) {
                return false;
            }
            tested = selection.get(0);
        }
        ModelDefinition model = tested.getModelDefinition();
        return model.getSpatialGeometry() == ModelDefinition.POINT
                && AbstractEditFunction.findSymbolModifier(tested.getDataSet(), model, "Library") != null;
    }
}
