/*
 * Keeps one Model and one Legend for a fence data set, choosing the line or non-line variants from
 * Fence once at construction through the lines flag. Objects enter the model through createObject
 * or addObjectToModel, and most accessors work on the object at index 0, creating it on first use.
 * References and holders tie objects back to this model by the data set name and the model id, and
 * getObject(ObjectReference) rejects any other model id.
 */
package com.torvibex.orbitx.interactive.fence;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.SPath;

public final class FenceDataSet {
    private boolean lines;
    private Model model;
    private Legend legend;

    public FenceDataSet(boolean lines) {
        this.lines = lines;
        // The lines flag is fixed here, and createObject and removeObject later pick the same line
        // or non-line variant as the model and legend built now.
        this.model = Model.create(this.lines ? Fence.createLineModelDefinition() : Fence.createModelDefinition());
        this.legend=this.lines ? Fence.createLineLegend():Fence.createLegend();
    }

    public FenceDataSet() {
        this(false);
    }

    public final boolean hasLines() {
        return this.lines;
    }

    public final String getDataSetName() {
        return "FenceDataSet";
    }

    public final SpatialInformationObject createObject() {
        SpatialInformationObject obj = this.lines ? Fence.createLineObject() : Fence.createObject();
        this.model.addObject(obj, true);
        return obj;
    }

    public final void addObjectToModel(SpatialInformationObject obj) {
        if(obj == null) return;
        this.model.addObject(obj, true);
    }

    public final ModelDefinition getModelDefinition() {
        return this.model.getDefinition();
    }

    final DataSetUnit createDataSetUnit() {
        // The unit carries exactly one model, this one, under the same name that getDataSetName
        // returns.
        return DataSetUnit.fromName("FenceDataSet", new Model[]{this.model}, legend);
    }

    public final Model getModel() {
        return this.model;
    }

    public final SpatialInformationObject getObject(int index) {
        // When the model is empty the index is ignored and a new object is created and added, so
        // getObject(5) on an empty set returns that new object; otherwise the index goes straight
        // to the model.
        return this.model.getObjectCount() > 0 ? this.model.getObject(index) : this.createObject();
    }

    public final SPath getPath() {
        SpatialInformationObject sio = this.getObject(0);
        SPath path = sio.getSpatialObject().getPath();
        return path;
    }

    public final SPath setPath(SPath path) {
        // The spatial object must be a SpatialPath or the cast below throws ClassCastException;
        // the path passed in is returned unchanged.
        SpatialInformationObject sio = this.getObject(0);
        ((SpatialPath) sio.getSpatialObject()).setPath(path);
        return path;
    }

    public final ObjectHolder getObjectHolder(int index) {
        SpatialInformationObject sio = this.getObject(index);
        return new ObjectHolder(getDataSetName(), this.model.getId(), sio);
    }

    public final ObjectReference getReference() {
        return new ObjectReference(this.getDataSetName(), this.getModel().getId(), 1L);
    }

    public final SpatialInformationObject getObject(ObjectReference reference) {
        if(reference == null) {
            throw new RuntimeException("Can\'t get object, because the objectreference is NULL");
        } else {
            long modelid = reference.getModelId();
            long objectid = reference.getObjectId();
            // Only references to this model are accepted and any other model id throws; the found
            // object is returned just as findObject gives it.
            if(modelid == this.model.getId()) {
                SpatialInformationObject sio = this.model.findObject(objectid);
                return sio;
            } else {
                throw new RuntimeException("FenceDataSet : Model " + modelid + " is not an construction model");
            }
        }
    }

    public final void removeObject() {
        SpatialInformationObject sio = this.getObject(0);
        // The object stays in the model; only its spatial object is replaced by a new spatial path
        // of the matching variant.
        sio.setSpatialObject(this.lines ? Fence.createLineSpatialPath() : Fence.createSpatialPath());
    }

    public final boolean hasObjects() {
        // On an empty model this creates and adds an object through getObject, so the check itself
        // can make the model non-empty; it is true only when the first object's path has at least
        // one part.
        SpatialInformationObject sio = this.getObject(0);
        return sio.getSpatialObject().getPath().getPartCount() > 0;
    }
}
