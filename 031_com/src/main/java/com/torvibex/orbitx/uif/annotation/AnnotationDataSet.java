/*
 * Keeps a set of annotations as five models (points, lines, areas, scaled texts, unscaled texts)
 * plus a legend, bound to a non-null storage, and tracks unsaved edits in one shared hasChanged
 * flag. Objects are routed to a model by their compact type through the Points, Lines, Areas,
 * ScaledTexts and UnscaledTexts hasType checks, in that fixed order, or by model id when an
 * ObjectReference is given. load pulls models from storage and passes them through assignModels,
 * which checks that the required models are present and drops objects of the wrong type; save
 * writes getModels back and clears the flag. Methods that add, remove or clear objects set the
 * flag, while createNew and setModels leave it as it is.
 */
package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;

/**
 * Models:
 * Annotation Points
 * Annotation Lines
 * Annotation Areas
 * Annotation Scaled Texts
 * Annotation Unscaled Texts
 * 
 * Description: An annotation dataset is a set of related models and objects
 * that store presentation data. Once saved, the models are handed to the
 * annotation storage.
 */

public final class AnnotationDataSet {

    /**
     * External file storing annotations
     */
    private AnnotationStorage storage;

    /**
     * Indicates annotation changes that have not been saved
     */
    private boolean hasChanged;

    /**
     * Points
     */
    private Model pointModel;

    /**
     * Line
     */
    private Model lineModel;

    /**
     * Area
     */
    private Model areaModel;

    /**
     * Texts
     */
    private Model scaledTextModel;

    /**
     * Unscaled texts live in their own model, apart from scaled texts; createNew and assignModels
     * both make sure it is never null.
     */
    private Model unscaledTextModel;

    /**
     * Annotations legend
     */
    private Legend legend;

    /**
     * @param storage An annotation storage
     */
    public AnnotationDataSet(AnnotationStorage storage) {
        // setStorage runs first so a null storage throws before any model is built; createNew then
        // gives every field a model, which the routing methods below need because they dereference
        // all five models without null checks.
        setStorage(storage);
        createNew();
        legend = Annotations.createLegend();
    }

    /**
     * The storage reference is shared with the source, while the models and legend come from their
     * copy() methods; the flag is carried over so a copy of an unsaved dataset still reports
     * unsaved changes.
     */
    public AnnotationDataSet(AnnotationDataSet l) {
        storage = l.storage;
        hasChanged = l.hasChanged;

        pointModel = l.pointModel.copy();
        lineModel = l.lineModel.copy();
        areaModel = l.areaModel.copy();
        scaledTextModel = l.scaledTextModel.copy();
        unscaledTextModel = l.unscaledTextModel.copy();
        legend = l.legend.copy();
    }

    /**
     * Creates a dataset from models in the legacy format
     * 
     * @param in Legacy models
     * @param refs View definition
     * @return The new dataset
     */
    public static AnnotationDataSet create(Model[] in, ViewDefinition refs) {
        // The constructor first builds empty models, which assignModels then replaces with the
        // legacy ones and resets hasChanged to false; the legacy input must contain point, line
        // and area models or assignModels throws.
        AnnotationDataSet annotation = new AnnotationDataSet(AnnotationStorage.linkToFile(null));
        annotation.assignModels(LegacyReader.readModels(in, refs));
        return annotation;
    }

    public final AnnotationStorage getStorage() {
        return storage;
    }

    public final void setStorage(AnnotationStorage storage) {
        // Rejecting null here matters because isLabelEditable, isReadOnly, load and save all call
        // storage without checking it.
        if (storage == null) {
            throw new IllegalArgumentException("AnnotationDataSet : Cannot set a null storage");
        }
        this.storage = storage;
    }

    public final boolean isLabelEditable() {
        return storage.isLabelEditable();
    }

    public final boolean isReadOnly() {
        return storage.isReadOnly();
    }

    public final boolean getHasChanged() {
        return hasChanged;
    }

    public final void setHasChanged(boolean changed) {
        hasChanged = changed;
    }

    /**
     * Creates the models of this dataset
     */
    public final void createNew() {
        // Each call replaces the current models with fresh empty ones, keeping no objects; it
        // neither rebuilds the legend nor touches hasChanged.
        pointModel = Model.create(Points.createDefinition());
        lineModel = Model.create(Lines.createDefinition());
        areaModel = Model.create(Areas.createDefinition());
        scaledTextModel = Model.create(ScaledTexts.createDefinition());
        unscaledTextModel = Model.create(UnscaledTexts.createDefinition());
    }

    private static void removeObjectsNotOfTypes(Model model, int[] types) {
        boolean acceptedType;
        // The loop runs backwards so removing index i never shifts an index still to be visited;
        // with three objects, removing index 1 leaves index 0 in place. An empty types array
        // removes every object.
        for (int i = model.getObjectCount() - 1; i >= 0; i--) {
            acceptedType = false;
            int objectType = Annotations.getType(model.getObject(i));
            for (int k = 0; k < types.length; k++) {
                if (types[k] == objectType) {
                    acceptedType = true;
                    break;
                }
            }
            if (!acceptedType) {
                model.removeObjectAt(i);
            }
        }
    }

    private void assignModels(Model[] models) {

        // Find models
        Model pointModel = null;
        // These locals shadow the fields so that, if a required model is missing and an exception
        // is thrown, the dataset keeps its previous models untouched.
        Model lineModel = null;
        Model areaModel = null;
        Model scaledTextModel = null;
        Model unscaledTextModel = null;
        long modKey;
        Model m;
        for (int i = 0; i < models.length; i++) {
            m = models[i];
            modKey = m.getId();
            // Models are matched on fixed ids; if two inputs carry the same id the later one wins,
            // and any other id is only warned about and dropped.
            if (modKey == 102L) {
                pointModel = m;
            } else if (modKey == 202L) {
                lineModel = m;
            } else if (modKey == 302L) {
                areaModel = m;
            } else if (modKey == 402L) {
                scaledTextModel = m;
            } else if (modKey == 502L) {
                unscaledTextModel = m;
            } else {
                Message.printWarning("AnnotationDataSet", "Unsupported annotation model " + (modKey));
            }
        }

        // Point, line and area models are required, but missing text models are replaced by empty
        // ones below, so input without texts still loads.
        if (pointModel == null) {
            throw new RuntimeException("AnnotationDataSet : Annotation dataset is missing point model");
        }
        if (lineModel == null) {
            throw new RuntimeException("AnnotationDataSet : Annotation dataset is missing line model");
        }
        if (areaModel == null) {
            throw new RuntimeException("AnnotationDataSet : Annotation dataset is missing area model");
        }
        if (scaledTextModel == null) {
            scaledTextModel = Model.create(ScaledTexts.createDefinition());
        }
        if (unscaledTextModel == null) {
            unscaledTextModel = Model.create(UnscaledTexts.createDefinition());
        }

        this.pointModel = pointModel;
        this.lineModel = lineModel;
        this.areaModel = areaModel;
        this.scaledTextModel = scaledTextModel;
        this.unscaledTextModel = unscaledTextModel;

        // Filter model by compactType
        removeObjectsNotOfTypes(this.pointModel, Points.types);
        // Filtering runs after the fields are set, so each model keeps only objects whose type is
        // in its family's types list; removed objects do not mark the dataset changed.
        removeObjectsNotOfTypes(this.lineModel, Lines.types);
        removeObjectsNotOfTypes(this.areaModel, Areas.types);
        removeObjectsNotOfTypes(this.scaledTextModel, ScaledTexts.types);
        removeObjectsNotOfTypes(this.unscaledTextModel, UnscaledTexts.types);

        // A freshly assigned set counts as saved, even when filtering just dropped objects.
        hasChanged = false;
    }

    /**
     * Loads annotations from the storage
     */
    public final void load(AnnotationFunctionGroup extensions) throws Exception {
        Model[] models;
        models = storage.getModels(extensions);

        // A null result empties the current models in place, keeping their ids and the legend;
        // because clear sets the flag when anything was removed, this path can leave hasChanged
        // true, unlike assignModels.
        if (models == null) {
            clear();
        } else {
            assignModels(models);
        }

    }

    /**
     * Saves changes to the storage
     */
    public final void save() throws Exception {
        // Store annotations
        storage.setModels(getModels());

        // Reached only if setModels returned normally; if storage throws, the flag stays set and
        // the changes remain marked unsaved.
        hasChanged = false;
    }

    public final Model getPointModel() {
        return pointModel;
    }

    public final Model getLineModel() {
        return lineModel;
    }

    public final Model getAreaModel() {
        return areaModel;
    }

    public final Model getScaledTextModel() {
        return scaledTextModel;
    }

    public final Model getUnscaledTextModel() {
        return unscaledTextModel;
    }

    public final Model[] getModels() {
        // Returns a new array each call, holding the live models in the fixed order point, line,
        // area, scaled text, unscaled text.
        return new Model[] { pointModel, lineModel, areaModel, scaledTextModel, unscaledTextModel };
    }

    public final void setModels(Model[] models) {
        long modelId;
        // Each incoming model replaces the current model with the same id; the checks follow the
        // field order, so the first matching id wins. No type filtering is done and hasChanged is
        // not touched.
        for (int i = 0; i < models.length; i++) {
            Model m = models[i];

            modelId = m.getId();
            if (modelId == pointModel.getId()) {
                pointModel = m;
            } else if (modelId == lineModel.getId()) {
                lineModel = m;
            } else if (modelId == areaModel.getId()) {
                areaModel = m;
            } else if (modelId == scaledTextModel.getId()) {
                scaledTextModel = m;
            } else if (modelId == unscaledTextModel.getId()) {
                unscaledTextModel = m;
            } else {
                Message.printWarning("AnnotationDataSet", "Annotation model " + modelId + " not supported");
            }
        }
    }

    public static String getDataSetName() {
        return "AnnotationDataSet";
    }

    public final DataSetUnit getDataSet() {
        // Bundles the fixed name, the five current models and the legend into a dataset unit.
        return DataSetUnit.fromName(getDataSetName(), getModels(), legend);
    }

    public final Legend getLegend() {
        return legend;
    }

    public final Model getModel(int compactType) {
        // The families are tested in a fixed order and the first that claims the type wins; an
        // unknown type throws instead of returning null, and findDescription relies on that.
        if (Points.hasType(compactType)) {
            return pointModel;
        }
        if (Lines.hasType(compactType)) {
            return lineModel;
        }
        if (Areas.hasType(compactType)) {
            return areaModel;
        }
        if (ScaledTexts.hasType(compactType)) {
            return scaledTextModel;
        }
        if (UnscaledTexts.hasType(compactType)) {
            return unscaledTextModel;
        }
        throw new RuntimeException("AnnotationDataSet : Unknown annotation type " + compactType);
    }

    public final Model getModel(SpatialInformationObject object) {
        return getModel(Annotations.getType(object));
    }

    public final LegendSetup getLegendSetup(SpatialInformationObject object) {
        int compactType = Annotations.getType(object);
        if (Points.hasType(compactType)) {
            // The legend is looked up by the model id of the family chosen with the same order of
            // checks as getModel.
            return legend.getForModel(pointModel.getId());
        }
        if (Lines.hasType(compactType)) {
            return legend.getForModel(lineModel.getId());
        }
        if (Areas.hasType(compactType)) {
            return legend.getForModel(areaModel.getId());
        }
        if (ScaledTexts.hasType(compactType)) {
            return legend.getForModel(scaledTextModel.getId());
        }
        if (UnscaledTexts.hasType(compactType)) {
            return legend.getForModel(unscaledTextModel.getId());
        }
        throw new RuntimeException("AnnotationDataSet : Unknown annotation type " + compactType);
    }

    public final ModelDefinition getModelDefinition(SpatialInformationObject object) {
        return getModel(object).getDefinition();
    }

    public final long getNextObjectId() {
        // - Find the maximal key in use
        long maxModelId;

        // The maximum is taken over all five models, so the result is unused across the whole
        // dataset; with a largest point id of 7 and a largest area id of 12 it returns 13.
        maxModelId = pointModel.getMaxObjectId();
        maxModelId = Math.max(maxModelId, lineModel.getMaxObjectId());
        maxModelId = Math.max(maxModelId, areaModel.getMaxObjectId());
        maxModelId = Math.max(maxModelId, scaledTextModel.getMaxObjectId());
        maxModelId = Math.max(maxModelId, unscaledTextModel.getMaxObjectId());

        // - Make sure next object id will be different
        return maxModelId + 1;
    }

    public final SpatialInformationObject createObject(int compactType, SpatialObject spatialObject, ViewDefinition views) {
        // Delegates with no description and no offset.
        return createObject(compactType, spatialObject, null, null, views);
    }

    public final SpatialInformationObject createObject(int compactType, SpatialObject spatialObject, String description, Point2D offset,
            ViewDefinition views) {
        long objectId;
        // The id is computed before creation; nothing is stored until the object is known to be
        // valid.
        objectId = getNextObjectId();

        SpatialInformationObject object;
        try {
            object = Annotations.createObject(objectId, compactType, spatialObject, description, offset, views);
            // A null result or an exception (which is logged) returns null with no model changed
            // and the flag untouched.
            if (object == null) {
                return null;
            }
        } catch (Exception e) {
            Message.printError("AnnotationDataSet", e, "Error while creating object");
            return null;
        }

        if (Points.hasType(compactType)) {
            pointModel.addObject(object, true);
        } else if (Lines.hasType(compactType)) {
            lineModel.addObject(object, true);
        } else if (Areas.hasType(compactType)) {
            areaModel.addObject(object, true);
        } else if (ScaledTexts.hasType(compactType)) {
            scaledTextModel.addObject(object, true);
        } else if (UnscaledTexts.hasType(compactType)) {
            unscaledTextModel.addObject(object, true);
        } else {
            // A type no family claims leaves the created object unstored and the flag unchanged,
            // and the caller gets null.
            return null;
        }

        hasChanged = true;

        return object;
    }

    /**
     * Removes from the given model all the objects referenced in the input parameter
     * 
     * @param model
     *            Model from which objects are removed
     * @param references
     *            References that must be removed from their requested model
     */
    private void removeReferencedObjects(Model model, ObjectReference[] references) {
        int objIndex;
        ObjectReference objRef;
        for (int i = 0; i < references.length; i++) {
            objRef = references[i];
            // References to other models are skipped, which lets removeObjects hand the full array
            // to each of the five models in turn.
            if (objRef.getModelId() != model.getId()) {
                continue;
            }

            objIndex = model.findObjectIndex(objRef.getObjectId());
            // References to objects the model lacks are ignored, and the flag is set only when an
            // object is really removed.
            if (objIndex >= 0) {
                model.removeObjectAt(objIndex);
                hasChanged = true;
            }
        }
    }

    public final void removeObjects(ObjectReference[] references) {
        removeReferencedObjects(pointModel, references);
        removeReferencedObjects(lineModel, references);
        removeReferencedObjects(areaModel, references);
        removeReferencedObjects(scaledTextModel, references);
        removeReferencedObjects(unscaledTextModel, references);
    }

    public final void removeObject(SpatialInformationObject object) {
        if (object == null) {
            return;
        }

        // The flag below is set even when no family claims the type and nothing was removed.
        int compactType = Annotations.getType(object);

        if (Points.hasType(compactType)) {
            pointModel.removeObject(object);
        } else if (Lines.hasType(compactType)) {
            lineModel.removeObject(object);
        } else if (Areas.hasType(compactType)) {
            areaModel.removeObject(object);
        } else if (ScaledTexts.hasType(compactType)) {
            scaledTextModel.removeObject(object);
        } else if (UnscaledTexts.hasType(compactType)) {
            unscaledTextModel.removeObject(object);
        }

        hasChanged = true;
    }

    public final void addObject(SpatialInformationObject object) {
        if (object == null) {
            return;
        }

        // As with removeObject, an object whose type no family claims is not stored, yet the
        // dataset is still marked changed.
        int compactType = Annotations.getType(object);

        if (Points.hasType(compactType)) {
            pointModel.addObject(object, true);
        } else if (Lines.hasType(compactType)) {
            lineModel.addObject(object, true);
        } else if (Areas.hasType(compactType)) {
            areaModel.addObject(object, true);
        } else if (ScaledTexts.hasType(compactType)) {
            scaledTextModel.addObject(object, true);
        } else if (UnscaledTexts.hasType(compactType)) {
            unscaledTextModel.addObject(object, true);
        }

        hasChanged = true;
    }

    public final SpatialInformationObject getObject(ObjectReference r) {
        long modelId = r.getModelId();
        long objectId = r.getObjectId();

        // Dispatch is by model id, not by type; an unknown model id throws, while an object id the
        // model lacks is left to findObject.
        if (modelId == pointModel.getId()) {
            return pointModel.findObject(objectId);
        }
        if (modelId == lineModel.getId()) {
            return lineModel.findObject(objectId);
        }
        if (modelId == areaModel.getId()) {
            return areaModel.findObject(objectId);
        }
        if (modelId == scaledTextModel.getId()) {
            return scaledTextModel.findObject(objectId);
        }
        if (modelId == unscaledTextModel.getId()) {
            return unscaledTextModel.findObject(objectId);
        }
        throw new RuntimeException("AnnotationDataSet : Model " + modelId + " is not an annotation model");
    }

    public final SpatialInformationObject[] getObjects(ObjectReference[] references) {
        // The result has one slot per reference, in the same order; a reference to a
        // non-annotation model throws and aborts the whole call.
        SpatialInformationObject[] objects = new SpatialInformationObject[references.length];
        for (int i = 0; i < references.length; i++) {
            objects[i] = getObject(references[i]);
        }
        return objects;
    }

    public final boolean hasObjects() {
        return pointModel.getObjectCount() > 0 || lineModel.getObjectCount() > 0 || areaModel.getObjectCount() > 0
                || scaledTextModel.getObjectCount() > 0 || unscaledTextModel.getObjectCount() > 0;
    }

    public final void clearPoints() {
        // The count is read before clearing so that clearing an already empty model does not mark
        // the dataset changed.
        if (pointModel.getObjectCount() > 0) {
            hasChanged = true;
        }
        pointModel.clearObjects();
    }

    public final void clearLines() {
        if (lineModel.getObjectCount() > 0) {
            hasChanged = true;
        }
        lineModel.clearObjects();
    }

    public final void clearAreas() {
        if (areaModel.getObjectCount() > 0) {
            hasChanged = true;
        }
        areaModel.clearObjects();
    }

    public final void clearScaledTexts() {
        if (scaledTextModel.getObjectCount() > 0) {
            hasChanged = true;
        }
        scaledTextModel.clearObjects();
    }

    public final void clearUnscaledTexts() {
        if (unscaledTextModel.getObjectCount() > 0) {
            hasChanged = true;
        }
        unscaledTextModel.clearObjects();
    }

    public final void clear() {
        // Each per-model clear sets the flag only for its own non-empty model, so clearing an
        // empty dataset leaves hasChanged false.
        clearPoints();
        clearLines();
        clearAreas();
        clearScaledTexts();
        clearUnscaledTexts();
    }

    /**
     * Adds another annotation dataset to this one
     * 
     * @param other Dataset from which objects must be added
     */
    public final void add(AnnotationDataSet other) {
        // Add objects
        Model[] otherModels = other.getModels();
        Model currentModel;
        Model otherModel;
        long modelId;
        SpatialInformationObject otherObject;
        SpatialInformationObject newObject;
        for (int i = 0; i < otherModels.length; i++) {
            otherModel = otherModels[i];

            modelId = otherModel.getId();
            // The other dataset's models are matched against this dataset's model ids; a model
            // with no match is skipped without a warning.
            if (modelId == pointModel.getId()) {
                currentModel = pointModel;
            } else if (modelId == lineModel.getId()) {
                currentModel = lineModel;
            } else if (modelId == areaModel.getId()) {
                currentModel = areaModel;
            } else if (modelId == scaledTextModel.getId()) {
                currentModel = scaledTextModel;
            } else if (modelId == unscaledTextModel.getId()) {
                currentModel = unscaledTextModel;
            } else {
                currentModel = null;
            }

            // Add everything
            if (currentModel != null) {
                int objectCount = otherModel.getObjectCount();
                for (int k = 0; k < objectCount; k++) {
                    otherObject = otherModel.getObject(k);
                    // Each object is copied and given this model's current maximum id plus one,
                    // recomputed after every add; with a maximum of 4, copies get 5, 6 and so on.
                    // This id is unique only within currentModel, whereas getNextObjectId looks
                    // across all five models.
                    newObject = otherObject.copy(true);
                    newObject.setObjectId(currentModel.getMaxObjectId() + 1);
                    currentModel.addObject(newObject, true);
                    hasChanged = true;
                }
            }
        }
    }

    /**
     * Finds an object of the given type with the given description or returns null
     * 
     * @param compactType Type of the object
     * @param description Description of the object, compared ignoring case
     * @return The matching object, or null
     */
    public final SpatialInformationObject findDescription(int compactType, String description) {
        // getModel throws for an unknown type; the type is checked again in the loop because one
        // model holds several types. The first match in model order is returned, and a null
        // description matches nothing since equalsIgnoreCase returns false for null.
        Model model = getModel(compactType);
        SpatialInformationObject object;
        for (int i = 0; i < model.getObjectCount(); i++) {
            object = model.getObject(i);
            if (Annotations.getType(object) == compactType && Annotations.getDescription(object).equalsIgnoreCase(description)) {
                return object;
            }
        }
        return null;
    }
}
