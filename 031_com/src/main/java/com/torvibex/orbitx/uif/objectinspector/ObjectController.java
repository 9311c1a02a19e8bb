package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Controller of the object inspector. It follows the object list of the inspector and holds the
 * objects of that list selected in the inspector's views (tree, table, navigation). The viewers
 * listen to it for changes of the list and of the selection.
 */
public final class ObjectController implements ObjectListListener {

    /**
     * Told when the list or the selection of the controller changes.
     */
    public interface Listener {

        /**
         * The object list has changed.
         *
         * @param controller the controller
         */
        void changedList(ObjectController controller);

        /**
         * The selected objects have changed.
         *
         * @param controller the controller
         */
        void changedSelection(ObjectController controller);
    }

    private final ObjectInspector inspector;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    /** The selected objects (never null). */
    private ObjectWrapper[] selection = new ObjectWrapper[0];

    /**
     * Creates the controller of an inspector and starts following its object list.
     *
     * @param inspector the inspector
     */
    public ObjectController(ObjectInspector inspector) {
        this.inspector = inspector;
        inspector.getObjectList().addListener(this);
    }

    /**
     * @return the inspector
     */
    public ObjectInspector getInspector() {
        return inspector;
    }

    /**
     * Adds a listener (once).
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The objects of the list changed: the selection keeps the objects still in the list, else
     * becomes the active object of the list.
     *
     * @param objectList the list
     */
    @Override
    public void changedObjects(ObjectList objectList) {
        ArrayList<ObjectWrapper> kept = new ArrayList<ObjectWrapper>();
        for (int i = 0; i < selection.length; i++) {
            if (objectList.contains(selection[i])) {
                kept.add(selection[i]);
            }
        }
        if (kept.isEmpty() && objectList.getActiveObject() != null) {
            kept.add(objectList.getActiveObject());
        }
        selection = kept.toArray(new ObjectWrapper[0]);
        fireChangedList();
    }

    /**
     * The active object of the list changed: it becomes the selection.
     *
     * @param objectList the list
     */
    @Override
    public void changedActiveObject(ObjectList objectList) {
        ObjectWrapper active = objectList.getActiveObject();
        if (active == null) {
            return;
        }
        if (selection.length == 1 && selection[0].same(active)) {
            return;
        }
        selection = new ObjectWrapper[] { active };
        fireChangedSelection();
    }

    /**
     * Selects objects of the list. A single selected object becomes the active object of the
     * list, and the views pan to the selection when auto-pan is on.
     *
     * @param wrappers the objects to select (null for none)
     */
    public void setSelection(ObjectWrapper[] wrappers) {
        selection = (wrappers == null) ? new ObjectWrapper[0] : wrappers.clone();
        ObjectList list = inspector.getObjectList();
        try {
            if (selection.length == 1 && list.contains(selection[0]) && !list.isActiveObject(selection[0])) {
                list.setActiveObject(selection[0]);
            }
        } catch (RuntimeException e) {
            Message.printError("ObjectController", e, "Error while setting the active object");
        }
        fireChangedSelection();
        checkAutoPan();
    }

    /**
     * Pans the views to the selected objects when the list viewer asks for it.
     */
    public void checkAutoPan() {
        ObjectListViewer listViewer = inspector.getObjectListViewer();
        if (listViewer == null || !listViewer.isPanToSelected() || selection.length == 0) {
            return;
        }
        try {
            inspector.getObjectList().panTo(selection);
        } catch (Exception e) {
            Message.printError("ObjectController", e, "Error while panning to the selected objects");
        }
    }

    /**
     * @return the selected objects (empty when none)
     */
    public ObjectWrapper[] getAllObjects() {
        return selection.clone();
    }

    /**
     * @return the distinct data sets of the selected objects
     */
    public I_DataSet[] getAllDataSets() {
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < selection.length; i++) {
            if (!names.contains(selection[i].getDataSetName())) {
                names.add(selection[i].getDataSetName());
                dataSets.add(selection[i].getDataSet());
            }
        }
        return dataSets.toArray(new I_DataSet[0]);
    }

    /**
     * @return the distinct models of the selected objects
     */
    public ModelDefinition[] getAllModels() {
        ArrayList<ModelDefinition> models = new ArrayList<ModelDefinition>();
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < selection.length; i++) {
            String key = selection[i].getDataSetName() + "#" + selection[i].getModelId();
            if (!keys.contains(key)) {
                keys.add(key);
                models.add(selection[i].getModelDefinition());
            }
        }
        return models.toArray(new ModelDefinition[0]);
    }

    /**
     * @return the data set of the selected objects when they share one, else null
     */
    public I_DataSet getSelectedDataSet() {
        I_DataSet[] dataSets = getAllDataSets();
        return (dataSets.length == 1) ? dataSets[0] : null;
    }

    /**
     * @return the model of the selected objects when they share one, else null
     */
    public ModelDefinition getSelectedModel() {
        ModelDefinition[] models = getAllModels();
        return (models.length == 1) ? models[0] : null;
    }

    /**
     * @return the selected object when exactly one is selected, else null
     */
    public SpatialInformationObject getSelectedObject() {
        return (selection.length == 1) ? selection[0].getObject() : null;
    }

    /* Tells the listeners that the list changed. */
    private void fireChangedList() {
        Listener[] array = listeners.toArray(new Listener[0]);
        for (int i = 0; i < array.length; i++) {
            try {
                array[i].changedList(this);
            } catch (Exception e) {
                Message.printError("ObjectController", e, "Error while firing list change");
            }
        }
    }

    /* Tells the listeners that the selection changed. */
    private void fireChangedSelection() {
        Listener[] array = listeners.toArray(new Listener[0]);
        for (int i = 0; i < array.length; i++) {
            try {
                array[i].changedSelection(this);
            } catch (Exception e) {
                Message.printError("ObjectController", e, "Error while firing selection change");
            }
        }
    }
}
