/*
 * Stores located photos as point objects in an orbit dataset and finds them again by matching a
 * value computed from each photo against one identifying attribute of the objects. setDataSet must
 * accept a dataset before any edit. It picks the model and keeps the dataset, model and
 * attribute-set definition that every other method shares. Each edit asks the optional edit hook
 * first and applies one DataSetChangeList through change. It then runs edited, which saves local
 * datasets, calls afterEdit and notifies change listeners. The class also registers on the
 * desktop's selected object list and forwards active-object changes to the selection listeners.
 */
package com.torvibex.app.ext.photolocator.dataset;

import com.torvibex.app.ext.photolocator.I_PhotoLocatorSettings;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbit.system.dataset.operation.change.UpdateObject;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a photo locator on an orbit dataset: each located photo is a point object of the first
 * model that the photo mapping accepts, found back through the mapping's identifying attribute.
 * Selections on the map of the desktop are passed on to the selection listeners.
 */
public class DataSetMapInterface implements I_MapInterface<I_DataSet, ObjectWrapper>, ObjectListListener {

    private static final String MODULE = "DataSetMapInterface";

    private final UIFDesktop desktop;
    private final I_PhotoMapping mapping;
    private final I_PhotoLocatorSettings settings;

    /**
     * Null until setDataSet accepts a dataset. isReady and checkReady rely on it, and
     * modelDefinition and attributeSetDefinition are always set or cleared together with it.
     */
    private I_DataSet dataSet;
    private ModelDefinition modelDefinition;
    private AttributeSetDefinition attributeSetDefinition;
    /**
     * Optional. When set, beforeEdit can veto an add, update or photo removal, and afterEdit runs
     * after edits tied to a photo.
     */
    private I_EditHook editHook;
    /**
     * The desktop selection list this object is registered on. It is kept so that a different list
     * can replace it without leaving a second registration.
     */
    private ObjectList listenedList;

    /**
     * Both listener lists are guarded by locking on the list itself. Notifications iterate a copy
     * taken under the lock, so a listener added or removed during a callback does not disturb the
     * loop.
     */
    private final List<SelectionListener<ObjectWrapper>> selectionListeners = new ArrayList<SelectionListener<ObjectWrapper>>();
    private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /**
     * @param desktop  The desktop whose selection and view show the objects (may be null without map).
     * @param mapping  How photos are stored as objects.
     * @param settings The settings the mapping reads.
     */
    public DataSetMapInterface(UIFDesktop desktop, I_PhotoMapping mapping, I_PhotoLocatorSettings settings) {
        this.desktop = desktop;
        this.mapping = mapping;
        this.settings = settings;
        // The same settings are passed again to every getUniquePhotoValue call below.
        this.mapping.setSettings(settings);
    }

    /**
     * @return The photo mapping.
     */
    public I_PhotoMapping getMapping() {
        return this.mapping;
    }

    /**
     * @return The dataset of the photos, or null.
     */
    public I_DataSet getDataSet() {
        return this.dataSet;
    }

    /**
     * @return The model holding the photo objects, or null.
     */
    public ModelDefinition getModelDefinition() {
        return this.modelDefinition;
    }

    @Override
    public void setEditHook(I_EditHook hook) {
        this.editHook = hook;
    }

    @Override
    public boolean isReady() {
        return this.dataSet != null;
    }

    @Override
    public boolean isEditable() {
        // Requires both a dataset and the dataset's own content-editable flag.
        return isReady() && this.dataSet.isContentEditable();
    }

    @Override
    public CoordinateModel getCoordinateModel() {
        return (this.modelDefinition == null) ? null : this.modelDefinition.getCoordinateModel();
    }

    @Override
    public boolean isValid(I_DataSet dataset) {
        // Only tests whether the dataset has a usable model. Nothing is stored, so it can be
        // called for any dataset.
        return findPhotoModel(dataset) != null;
    }

    /* The first model of a dataset whose first attribute set the mapping accepts. */
    private ModelDefinition findPhotoModel(I_DataSet dataset) {
        // A null dataset has no photo model, so isValid(null) is false.
        if (dataset == null) {
            return null;
        }
        // Errors while reading models are logged and treated as no match, so isValid returns false
        // instead of throwing.
        try {
            for (ModelDefinition definition : dataset.getModelDefinitions()) {
                // Models without attribute sets are skipped, and only attribute set 0 is offered
                // to the mapping. When several models qualify, the order of getModelDefinitions
                // decides which one is used.
                if (definition.getAttributeSetCount() > 0 && this.mapping.isValid(dataset, definition, definition.getAttributeSet(0))) {
                    return definition;
                }
            }
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while reading the models of dataset " + dataset.getDataSetName());
        }
        return null;
    }

    @Override
    public boolean setDataSet(I_DataSet dataset) throws Exception {
        // Clearing resets the mapping and all three definitions, notifies change listeners with a
        // null photo and always reports success.
        if (dataset == null) {
            this.dataSet = null;
            this.modelDefinition = null;
            this.attributeSetDefinition = null;
            this.mapping.setDataSet(null);
            fireChanged(null);
            return true;
        }
        /* The mapping is told the name first, since some attributes depend on the format. */
        this.mapping.setDataSet(dataset.getDataSetName());
        ModelDefinition definition = findPhotoModel(dataset);
        // On rejection, the previously set dataset and definitions stay in place and false is
        // returned. The mapping has already been given the new name at this point.
        if (definition == null) {
            Message.printWarning(MODULE, "Dataset " + dataset.getDataSetName() + " has no model for photos.");
            return false;
        }
        this.dataSet = dataset;
        this.modelDefinition = definition;
        this.attributeSetDefinition = definition.getAttributeSet(0);
        // Registration is retried here because the desktop selection list may not have existed at
        // construction or at an earlier call.
        listenToSelection();
        fireChanged(null);
        return true;
    }

    @Override
    public void setMemo(TextMemo memo) {
        this.mapping.setMemo(memo);
    }

    @Override
    public ObjectWrapper addPhoto(Photo photo) throws Exception {
        // Throws IllegalStateException when no dataset is set.
        checkReady();
        SpatialObject spatialObject = this.mapping.getSpatialObject(this.dataSet, this.modelDefinition, photo);
        // When the mapping gives no geometry for the photo, nothing is written and null is
        // returned.
        if (spatialObject == null) {
            return null;
        }
        // A veto from the hook returns null with the dataset unchanged.
        if (this.editHook != null && !this.editHook.beforeEdit(photo)) {
            return null;
        }
        Object[] values = this.mapping.getValues(this.dataSet, this.modelDefinition, this.attributeSetDefinition, photo);
        // The object is built with id 0 and a single attribute set with set id 1. The real object
        // id is taken from the undo list below.
        SpatialInformationObject object = new SpatialInformationObject(0, spatialObject,
                new AttributeSet[] {AttributeSet.create(this.attributeSetDefinition, 1, values, false)});

        /* The undo of an added object removes it, and so names the id it got. */
        DataSetChangeList undo = this.dataSet.change(new DataSetChangeList(new AddObject(this.modelDefinition.getId(), object)), true);
        // Falls back to the built object's own id when the undo list does not start with a
        // RemoveObject.
        long objectId = object.getObjectId();
        if (undo != null && undo.size() > 0 && undo.get(0) instanceof RemoveObject) {
            objectId = ((RemoveObject) undo.get(0)).getObjectId();
        }
        // The object is read back so the wrapper holds what the dataset stored. If the read
        // returns null, the locally built object is wrapped instead.
        SpatialInformationObject stored = this.dataSet.readObject(this.modelDefinition.getId(), objectId);
        ObjectWrapper wrapper = new ObjectWrapper(this.dataSet, this.modelDefinition, (stored != null) ? stored : object);
        // The photo gets its id before postSetupObject and edited run, so the hook and listeners
        // see the final state.
        photo.setObjectId(objectId);
        this.mapping.postSetupObject(wrapper, this.attributeSetDefinition, photo);
        edited(photo);
        return wrapper;
    }

    /**
     * Writes the location and values of a photo to its objects (adds an object when it has none).
     *
     * @param photo The photo.
     * @return The object of the photo, or null when the photo has no location.
     */
    public ObjectWrapper updatePhoto(Photo photo) throws Exception {
        checkReady();
        // A photo with no matching object is added instead, so this call works for both new and
        // existing photos.
        ObjectWrapper[] objects = findPhoto(photo);
        if (objects.length == 0) {
            return addPhoto(photo);
        }
        SpatialObject spatialObject = this.mapping.getSpatialObject(this.dataSet, this.modelDefinition, photo);
        if (spatialObject == null) {
            return null;
        }
        if (this.editHook != null && !this.editHook.beforeEdit(photo)) {
            return null;
        }
        Object[] values = this.mapping.getValues(this.dataSet, this.modelDefinition, this.attributeSetDefinition, photo);
        List<DataSetChange> changes = new ArrayList<DataSetChange>();
        // Every object matching the photo's unique value gets the same geometry and values. The
        // values array is cloned for each object so no two attribute sets share one array.
        for (ObjectWrapper wrapper : objects) {
            SpatialInformationObject object = new SpatialInformationObject(wrapper.getObjectId(), spatialObject,
                    new AttributeSet[] {AttributeSet.create(this.attributeSetDefinition, 1, values.clone(), false)});
            changes.add(new UpdateObject(this.modelDefinition.getId(), object));
        }
        // All updates go into one change list, and the returned undo list is not used here.
        this.dataSet.change(new DataSetChangeList(changes.toArray(new DataSetChange[0])), true);
        edited(photo);
        // The search is repeated after the change and the first match is returned. With
        // duplicates, which one comes back depends on the order of findObjects.
        ObjectWrapper[] updated = findPhoto(photo);
        return (updated.length > 0) ? updated[0] : null;
    }

    @Override
    public boolean removePhoto(Photo photo) throws Exception {
        checkReady();
        // Returns false when no object matches or when the hook vetoes, leaving the photo's id
        // flag as it was.
        ObjectWrapper[] objects = findPhoto(photo);
        if (objects.length == 0) {
            return false;
        }
        if (this.editHook != null && !this.editHook.beforeEdit(photo)) {
            return false;
        }
        removeObjects(objects);
        photo.setHasObjectId(false);
        edited(photo);
        return true;
    }

    @Override
    public boolean removeObject(ObjectWrapper object) throws Exception {
        checkReady();
        // Only objects of the current dataset, compared by name, are removed. edited is called
        // with null, so afterEdit does not run.
        if (object == null || !object.getDataSetName().equals(this.dataSet.getDataSetName())) {
            return false;
        }
        removeObjects(new ObjectWrapper[] {object});
        edited(null);
        return true;
    }

    /* Removes objects in one change. */
    private void removeObjects(ObjectWrapper[] objects) throws Exception {
        // All objects are removed in one change, each using the model id from its own wrapper.
        DataSetChange[] changes = new DataSetChange[objects.length];
        for (int i = 0; i < objects.length; i++) {
            changes[i] = new RemoveObject(objects[i].getModelId(), objects[i].getObjectId());
        }
        this.dataSet.change(new DataSetChangeList(changes), true);
    }

    @Override
    public boolean hasPhoto(Photo photo) {
        return findPhoto(photo).length > 0;
    }

    @Override
    public ObjectWrapper[] findPhoto(Photo photo) {
        if (!isReady()) {
            return new ObjectWrapper[0];
        }
        try {
            // A photo without a unique value cannot be matched, so no objects are returned.
            String value = this.mapping.getUniquePhotoValue(this.dataSet, this.settings, photo);
            if (value == null) {
                return new ObjectWrapper[0];
            }
            // One restriction item on the photo model: the identifying attribute in the named set
            // must equal the value. For a value v, only objects whose attribute holds exactly v
            // are found.
            AttributeRestriction restriction = new AttributeRestriction(this.modelDefinition.getId());
            restriction.add(new AttributeRestrictionItem(uniqueAttributeSetName(), this.mapping.getUniqueObjectAttribute(), new Object[] {value}));
            ObjectHolder[] holders = this.dataSet.findObjects(restriction);
            ObjectWrapper[] wrappers = new ObjectWrapper[(holders == null) ? 0 : holders.length];
            for (int i = 0; i < wrappers.length; i++) {
                wrappers[i] = ObjectWrapper.fromHolder(this.dataSet, holders[i]);
            }
            return wrappers;
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while looking for the object of photo " + photo.getName());
            return new ObjectWrapper[0];
        }
    }

    /* The name of the attribute set holding the identifying attribute. */
    private String uniqueAttributeSetName() {
        // An index outside the model's sets falls back to set 0. For example, with two attribute
        // sets, an index of -1 or 2 gives the name of set 0.
        int index = this.mapping.getUniqueObjectAttributeSet((short) 0);
        if (index < 0 || index >= this.modelDefinition.getAttributeSetCount()) {
            index = 0;
        }
        return this.modelDefinition.getAttributeSet(index).getName();
    }

    @Override
    public Photo findPhoto(ObjectWrapper object, List<Photo> photos) throws Exception {
        // Reverse lookup by a linear scan over the given photos, comparing unique values. The
        // first photo whose value matches the object's attribute is returned.
        if (!isReady() || object == null || !object.getDataSetName().equals(this.dataSet.getDataSetName())) {
            return null;
        }
        String value = getAttribute(object, this.mapping.getUniqueObjectAttribute());
        if (value == null) {
            return null;
        }
        for (Photo photo : photos) {
            if (value.equals(this.mapping.getUniquePhotoValue(this.dataSet, this.settings, photo))) {
                return photo;
            }
        }
        return null;
    }

    @Override
    public void restorePhoto(Photo photo) {
        // A photo with no object loses its id flag. When several objects match, only the first one
        // is read.
        ObjectWrapper[] objects = findPhoto(photo);
        if (objects.length == 0) {
            photo.setHasObjectId(false);
            return;
        }
        restoreFrom(photo, objects[0].getObject());
    }

    @Override
    public void restorePhotos(List<Photo> photos) {
        for (Photo photo : photos) {
            restorePhoto(photo);
        }
    }

    @Override
    public boolean restoreObject(Photo photo, ObjectHolder holder) throws Exception {
        // The holder must belong to the current dataset, compared by name, and to the photo model,
        // compared by id. Otherwise false is returned without touching the photo.
        if (!isReady() || holder == null || !holder.getDataSetName().equals(this.dataSet.getDataSetName())
                || holder.getModelId() != this.modelDefinition.getId()) {
            return false;
        }
        ObjectWrapper wrapper = ObjectWrapper.fromHolder(this.dataSet, holder);
        String value = getAttribute(wrapper, this.mapping.getUniqueObjectAttribute());
        if (value == null || !value.equals(this.mapping.getUniquePhotoValue(this.dataSet, this.settings, photo))) {
            return false;
        }
        restoreFrom(photo, holder.getObject());
        return true;
    }

    @Override
    public boolean restoreObject(List<Photo> photos, ObjectHolder holder) throws Exception {
        for (Photo photo : photos) {
            if (restoreObject(photo, holder)) {
                return true;
            }
        }
        return false;
    }

    /* Reads location and values of a photo from its object. */
    private void restoreFrom(Photo photo, SpatialInformationObject object) {
        // Geometry is written to the photo before the attribute values.
        this.mapping.setSpatialObject(this.dataSet, this.modelDefinition, object.getSpatialObject(), photo);
        this.mapping.setValues(this.dataSet, this.modelDefinition, object, this.attributeSetDefinition, photo);
    }

    @Override
    public String getAttribute(ObjectWrapper object, String attribute) throws Exception {
        // Searches all attribute sets of the object's own model, and the first set that defines
        // the attribute wins. Returns null when no set defines it or the value is null, and
        // otherwise the value's toString.
        ModelDefinition definition = object.getModelDefinition();
        for (int s = 0; s < definition.getAttributeSetCount(); s++) {
            AttributeSetDefinition set = definition.getAttributeSet(s);
            if (set.find(attribute) != null) {
                Object value = object.getObject().getAttribute(definition, set.getName(), attribute);
                return (value == null) ? null : value.toString();
            }
        }
        return null;
    }

    @Override
    public boolean setAttribute(ObjectWrapper object, String attribute, String value) throws Exception {
        checkReady();
        // Only attributes of the photo attribute-set definition can be written. An unknown name,
        // or an object from another dataset, returns false.
        int index = this.attributeSetDefinition.indexOf(attribute);
        if (index < 0 || !object.getDataSetName().equals(this.dataSet.getDataSetName())) {
            return false;
        }
        // Works on a copy so the wrapper's object is left untouched. The copy ends up with exactly
        // one attribute set, which keeps the set id of its first set, or of a default set when it
        // had none.
        SpatialInformationObject copy = object.getObject().copy(true);
        AttributeSet set = (copy.getAttributeSetCount() > 0) ? copy.getAttributeSetAt(0)
                : AttributeSet.createDefault(this.attributeSetDefinition, 1);
        Object[] values = set.getRawObjects().clone();
        // The string is converted by the attribute's own definition, while null is written as
        // null.
        values[index] = (value == null) ? null : this.attributeSetDefinition.get(index).valueFromString(value);
        copy.setAttributeSets(new AttributeSet[] {AttributeSet.create(this.attributeSetDefinition, set.getSetId(), values, false)});
        this.dataSet.change(new DataSetChangeList(new UpdateObject(object.getModelId(), copy)), true);
        edited(null);
        return true;
    }

    @Override
    public void select(ObjectWrapper object) {
        // Without a desktop selection this does nothing. A null object clears the selection
        // instead of selecting.
        ObjectList list = selectionList();
        if (list == null) {
            return;
        }
        if (object == null) {
            list.clear();
        } else {
            list.replace(new ObjectWrapper[] {object});
            list.setActiveObject(object);
        }
    }

    @Override
    public void focus(ObjectWrapper object) {
        ObjectList list = selectionList();
        if (list != null && object != null) {
            list.panTo(new ObjectWrapper[] {object});
        }
    }

    @Override
    public void addSelectionListener(SelectionListener<ObjectWrapper> list) {
        synchronized (this.selectionListeners) {
            if (!this.selectionListeners.contains(list)) {
                this.selectionListeners.add(list);
            }
        }
        // Adding a selection listener also retries registration on the desktop list, in case the
        // list exists now.
        listenToSelection();
    }

    @Override
    public void removeSelectionListener(SelectionListener<ObjectWrapper> list) {
        synchronized (this.selectionListeners) {
            this.selectionListeners.remove(list);
        }
    }

    @Override
    public void addChangeListener(ChangeListener list) {
        synchronized (this.changeListeners) {
            if (!this.changeListeners.contains(list)) {
                this.changeListeners.add(list);
            }
        }
    }

    @Override
    public void removeChangeListener(ChangeListener list) {
        synchronized (this.changeListeners) {
            this.changeListeners.remove(list);
        }
    }

    /**
     * Left empty on purpose: only changes of the active object are passed on.
     */
    @Override
    public void changedObjects(ObjectList objectList) {
        /* The active object tells which photo is chosen. */
    }

    @Override
    public void changedActiveObject(ObjectList objectList) {
        ObjectWrapper active = objectList.getActiveObject();
        // An active object from another dataset, or any non-null object while no dataset is set,
        // is ignored. A null active object is forwarded so listeners can clear their choice.
        if (active != null && (!isReady() || !active.getDataSetName().equals(this.dataSet.getDataSetName()))) {
            return;
        }
        List<SelectionListener<ObjectWrapper>> copy;
        synchronized (this.selectionListeners) {
            copy = new ArrayList<SelectionListener<ObjectWrapper>>(this.selectionListeners);
        }
        for (SelectionListener<ObjectWrapper> listener : copy) {
            listener.photoSelected(active);
        }
    }

    /* The selection of the desktop, or null without one. */
    private ObjectList selectionList() {
        // Returns null when there is no desktop or it has no selection manager yet.
        if (this.desktop == null || this.desktop.getSelectionManager() == null) {
            return null;
        }
        return this.desktop.getSelectedObjectList();
    }

    /* Listens to the selection of the desktop once it exists. */
    private void listenToSelection() {
        ObjectList list = selectionList();
        // Registers at most once per list. Switching to a new list first unregisters from the old
        // one.
        if (list != null && list != this.listenedList) {
            if (this.listenedList != null) {
                this.listenedList.removeListener(this);
            }
            list.addListener(this);
            this.listenedList = list;
        }
    }

    /* An object changed: keeps local datasets saved and tells the hook and the listeners. */
    private void edited(Photo photo) {
        // Local datasets are saved after each edit. A failed save is only logged, so the hook and
        // listeners are still notified.
        if (this.dataSet.isLocal()) {
            try {
                this.dataSet.save();
            } catch (Exception e) {
                Message.printError(MODULE, e, "Error while saving dataset " + this.dataSet.getDataSetName());
            }
        }
        if (photo != null && this.editHook != null) {
            this.editHook.afterEdit(photo);
        }
        fireChanged(photo);
    }

    /* Tells the change listeners. */
    private void fireChanged(Photo photo) {
        List<ChangeListener> copy;
        synchronized (this.changeListeners) {
            copy = new ArrayList<ChangeListener>(this.changeListeners);
        }
        for (ChangeListener listener : copy) {
            listener.mapChanged(photo);
        }
    }

    /* Edits need a dataset. */
    private void checkReady() {
        // Raised by addPhoto, updatePhoto, removePhoto, removeObject and setAttribute when no
        // dataset is set.
        if (!isReady()) {
            throw new IllegalStateException("DataSetMapInterface : No photo dataset is set");
        }
    }
}
