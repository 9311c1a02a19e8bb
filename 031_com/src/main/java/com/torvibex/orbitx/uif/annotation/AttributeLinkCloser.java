package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.tool.message.Message;

/**
 * Closes the annotations of an object attribute when the object leaves the selection: the changes
 * are saved to the attribute and the annotation dataset is closed. It watches the selection from
 * its creation until the dataset is closed, by it or by anyone else.
 */
public final class AttributeLinkCloser implements ObjectListListener {

    private final ObjectList objectList;
    private final AnnotationFunctionGroup group;
    private final AnnotationDataSet dataSet;

    /**
     * @param objectList The selection that holds the object of the attribute
     * @param group      The annotation group the dataset is open in
     * @param dataSet    The annotation dataset of the attribute
     */
    public AttributeLinkCloser(ObjectList objectList, AnnotationFunctionGroup group, AnnotationDataSet dataSet) {
        this.objectList = objectList;
        this.group = group;
        this.dataSet = dataSet;
        objectList.addListener(this);
    }

    @Override
    public void changedObjects(ObjectList list) {
        check();
    }

    @Override
    public void changedActiveObject(ObjectList list) {
        check();
    }

    /* Close the dataset once its object is no longer selected; stop watching once it is closed. */
    private void check() {
        if (!isOpen()) {
            objectList.removeListener(this);
            return;
        }
        ObjectReference reference = dataSet.getStorage().getStorageObject();
        if (reference != null && objectList.containsReference(reference)) {
            return;
        }
        objectList.removeListener(this);
        try {
            if (dataSet.getHasChanged() && !dataSet.isReadOnly()) {
                dataSet.save();
            }
        } catch (Exception e) {
            Message.printError("AttributeLinkCloser", e, "Error while saving the annotations of the attribute");
        }
        group.closeDataSet(dataSet);
    }

    private boolean isOpen() {
        for (AnnotationDataSet open : group.getAllDataSets()) {
            if (open == dataSet) {
                return true;
            }
        }
        return false;
    }
}
