package com.torvibex.orbitx.uif.selection;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Easy to manage and render list of objects from datasets. {@link ObjectList}
 * needs a valid Orbit client instance to work, which is reached via the
 * viewport component or the desktop passed when creating the list.
 * <p>
 * Use the static methods to create new lists. Note that the construction is
 * different if the list is bound to a specific viewport component or the
 * desktop. Binding to a viewport component is used if the component itself is
 * accessible. Binding to the desktop is used if the component is to be found
 * via the desktop.
 * </p>
 */
public final class ObjectList implements I_DataSetListener, I_ViewportOverlay {

    /**
     * Default object color, when no color is defined.
     */
    public static final Color DEFAULT_OBJECT_COLOR = Color.RED;
    /**
     * Default active-object color, when no color is defined.
     */
    public static final Color DEFAULT_ACTIVE_OBJECT_COLOR = Color.BLUE;

    /**
     * Mode to replace the existing objects.
     */
    public static final int REPLACE = 1;

    /**
     * Mode to merge the existing objects.
     */
    public static final int MERGE = 2;

    /**
     * Mode to remove the new objects from the existing.
     */
    public static final int REMOVE = 3;

    /**
     * Mode to use only new objects, not in the intersection.
     */
    public static final int EXCLUDE = 4;

    /**
     * Mode to use only new objects, which are in the existing.
     */
    public static final int INTERSECT = 5;

    /**
     * Name of the object list.
     */
    private String name;

    /**
     * Desktop where the component is hosted. Set to null if the list is not
     * bound to the desktop.
     */
    private UIFDesktop desktop;

    /**
     * Viewport component for the objects. Set to null if the list is not bound
     * to a specific viewport component.
     */
    private I_ViewportComponent viewportComponent;

    /**
     * Color for normal (passive) objects.
     */
    private Color objectColor;

    /**
     * Color for the active objects.
     */
    private Color activeObjectColor;

    /**
     * Line width for the objects (Default=0).
     */
    private double objectLineWidth;

    /**
     * States, if the object list is visible in View mode.
     */
    private boolean visible;

    /**
     * States, if the object list is visible in Print mode.
     */
    private boolean visibleOnPrint;

    /**
     * States, if the vertices of the objects are (additionally) visualized.
     */
    private boolean showVertices;

    /**
     * States, if the directions of the objects are (additionally) visualized.
     */
    private boolean showDirections;

    /**
     * List of objects. The list is accessible in the same order.
     */
    private ArrayList<ObjectWrapper> objects;

    /**
     * Index of the active object in the list. The index is null, if no object
     * is active.
     */
    private Integer activeIndex;

    /**
     * Coordinates to highlight together with the list.
     */
    private Coordinate[] highlightCoordinates;

    /**
     * Registered listeners to receive notifications.
     */
    private ArrayList<ObjectListListener> listeners;

    /**
     * Create an empty object list.
     *
     * @param objectColor       Color to use for plain objects or null for default
     * @param activeObjectColor Color to use for active objects or null for default
     */
    private ObjectList(final Color objectColor, final Color activeObjectColor) {
        this.objectColor = objectColor == null ? DEFAULT_OBJECT_COLOR : objectColor;
        this.activeObjectColor = activeObjectColor == null ? DEFAULT_ACTIVE_OBJECT_COLOR : activeObjectColor;
        name = null;
        desktop = null;
        viewportComponent = null;
        objectLineWidth = 0.0;

        visible = false;
        visibleOnPrint = false;
        showVertices = false;
        showDirections = false;
        highlightCoordinates = null;

        // Lists start visible in View and Print mode. Vertices, directions and highlight
        // coordinates start off.
        visible = true;
        visibleOnPrint = true;
        objects = new ArrayList();
        activeIndex = null;
        listeners = new ArrayList();
    }

    /**
     * Create a plain ObjectList.
     *
     * @param name              Name of the object list. Must not be null.
     * @param objectColor       Color to use for plain objects or null for default
     * @param activeObjectColor Color to use for active objects or null for default
     * @return The object list
     * @throws IllegalArgumentException if argument is inconsistent
     */
    public static ObjectList forPlain(final String name, final Color objectColor, final Color activeObjectColor) {
        if (name == null) {
            throw new IllegalArgumentException("ObjectList : Name is null");
        }
        // A plain list registers no dataset listener, so it is not updated when datasets close or
        // change.
        final ObjectList list = new ObjectList(objectColor, activeObjectColor);
        list.name = name;
        return list;
    }

    /**
     * Create an ObjectList bound to a viewport component.
     *
     * @param name              Name of the object list. Must not be null.
     * @param component         Viewport component it is bound to. Must not be null.
     * @param objectColor       Color to use for plain objects or null for default
     * @param activeObjectColor Color to use for active objects or null for default
     * @return The object list
     * @throws IllegalArgumentException if argument is inconsistent
     */
    public static ObjectList forView(final String name, final I_ViewportComponent component, final Color objectColor,
                                     final Color activeObjectColor) {
        if (name == null) {
            throw new IllegalArgumentException("ObjectList : Name is null");
        }
        if (component == null) {
            throw new IllegalArgumentException("ObjectList : Viewport component is null");
        }
        final ObjectList list = new ObjectList(objectColor, activeObjectColor);
        list.name = name;
        list.viewportComponent = component;
        // The component must be set before this call, because getOrbitClient reaches the client
        // through it. The registration keeps the list in step with datasets being closed or
        // changed.
        list.getOrbitClient().addDataSetListener(list);
        return list;
    }

    /**
     * Create an ObjectList bound to the desktop.
     *
     * @param name              Name of the object list. Must not be null.
     * @param desktop           Desktop it is bound to. Must not be null.
     * @param objectColor       Color to use for plain objects or null for default
     * @param activeObjectColor Color to use for active objects or null for default
     * @return The object list
     * @throws IllegalArgumentException if argument is inconsistent
     */
    public static ObjectList forDesktop(final String name, final UIFDesktop desktop, final Color objectColor,
                                        final Color activeObjectColor) {
        if (name == null) {
            throw new IllegalArgumentException("ObjectList : Name is null");
        }
        if (desktop == null) {
            throw new IllegalArgumentException("ObjectList : Desktop component is null");
        }
        final ObjectList list = new ObjectList(objectColor, activeObjectColor);
        list.name = name;
        list.desktop = desktop;
        // The same order as in forView: set the desktop first, then register with its client.
        list.getOrbitClient().addDataSetListener(list);
        return list;
    }

    /**
     * Clean up all memory. The {@link ObjectList} must not be used any longer
     * after closing. The method does nothing, if already closed.
     */
    public final void close() {
        // A null name marks a closed list. The factories never create a list with a null name.
        if (name == null) {
            return;
        }
        // clear() runs while the listeners are still registered, so they receive a final
        // CHANGED_EVENT.
        clear();
        listeners.clear();
        // Unregistering must happen before desktop and viewportComponent are set to null, because
        // getOrbitClient needs them. A plain list has neither and never registered.
        if (desktop != null || viewportComponent != null) {
            getOrbitClient().removeDataSetListener(this);
        }

        name = null;
        desktop = null;
        viewportComponent = null;
        objectColor = null;
        activeObjectColor = null;
        objectLineWidth = 0.0;
        visible = false;

        // From here on, every method touching objects or listeners throws NullPointerException.
        objects = null;
        activeIndex = null;
        listeners = null;
    }

    /**
     * Return the name of the object list.
     *
     * @return the name of the object list
     */
    public final String getName() {
        return name;
    }

    /**
     * Return the viewport component for the objects. If the list is bound to the
     * desktop, the viewport component of the desktop is returned.
     *
     * @return The viewport component or null
     */
    public final I_ViewportComponent getViewportComponent() {
        // The desktop takes precedence, so a desktop-bound list follows whichever viewport
        // component the desktop currently returns.
        if (desktop != null) {
            return desktop.getViewportComponent();
        }
        return viewportComponent;
    }

    /**
     * Return the viewer component for the objects, if the list is bound to the
     * desktop.
     *
     * @return The GL or 3D viewer component or null
     */
    public final ViewerComponent getViewerComponent() {
        if (desktop == null) {
            return null;
        }
        // The GL viewer is returned when the desktop is in GL view mode, otherwise the 3D viewer.
        if (desktop.isViewGL()) {
            return desktop.getViewerComponentGL();
        } else {
            return desktop.getViewerComponent3D();
        }
    }

    /**
     * Return the Orbit client, which hosts the components for the objects.
     *
     * @return The Orbit client
     */
    public final I_OrbitClient getOrbitClient() {
        // Requires a binding to a desktop or a viewport component; a plain list has neither.
        return getViewportComponent().getViewport().getOrbitClient();
    }

    /**
     * States, if the object list is visible in View mode.
     *
     * @return true if visible
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Set, if the object list is visible in View mode.
     *
     * @param visible true if visible
     */
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * States, if the object list is visible in Print mode.
     *
     * @return true if visible
     */
    public final boolean isVisibleOnPrint() {
        return visibleOnPrint;
    }

    /**
     * Set, if the object list is visible in Print mode.
     *
     * @param visibleOnPrint true if visible
     */
    public final void setVisibleOnPrint(final boolean visibleOnPrint) {
        this.visibleOnPrint = visibleOnPrint;
    }

    /**
     * Return the color for normal (passive) objects.
     *
     * @return objectColor
     */
    public final Color getObjectColor() {
        return objectColor;
    }

    /**
     * Set the color for normal (passive) objects.
     *
     * @param color objectColor to set. Must not be null.
     */
    public final void setObjectColor(final Color color) {
        if (color == null) {
            throw new IllegalArgumentException("ObjectList : The color is null");
        }
        objectColor = color;
    }

    /**
     * Return the color for the active objects.
     *
     * @return activeObjectColor
     */
    public final Color getActiveObjectColor() {
        return activeObjectColor;
    }

    /**
     * Set the color for the active objects.
     *
     * @param color activeObjectColor to set. Must not be null.
     */
    public final void setActiveObjectColor(final Color color) {
        if (color == null) {
            throw new IllegalArgumentException("ObjectList : The color is null");
        }
        activeObjectColor = color;
    }

    /**
     * Return the line width for the objects.
     *
     * @return objectLineWidth (Default=0)
     */
    public final double getObjectLineWidth() {
        return objectLineWidth;
    }

    /**
     * Set the line width for the objects.
     *
     * @param objectLineWidth objectLineWidth to set (Default=0)
     */
    public final void setObjectLineWidth(final double objectLineWidth) {
        this.objectLineWidth = objectLineWidth;
    }

    /**
     * State, if the vertices of the objects are (additionally) visualized.
     *
     * @return showVertices to get
     */
    public final boolean isShowVertices() {
        return showVertices;
    }

    /**
     * Set, if the vertices of the objects are (additionally) visualized.
     *
     * @param showVertices to set
     */
    public final void setShowVertices(final boolean showVertices) {
        this.showVertices = showVertices;
    }

    /**
     * State, if the directions of the objects are (additionally) visualized.
     *
     * @return showDirections to get
     */
    public final boolean isShowDirections() {
        return showDirections;
    }

    /**
     * Set, if the directions of the objects are (additionally) visualized.
     *
     * @param showDirections to set
     */
    public final void setShowDirections(final boolean showDirections) {
        this.showDirections = showDirections;
    }

    /**
     * Return the coordinates to highlight together with the list.
     *
     * @return the coordinates
     */
    public final Coordinate[] getHighlightCoordinates() {
        return highlightCoordinates;
    }

    /**
     * Define the coordinates to highlight together with the list.
     *
     * @param coords the coordinates to set or null
     */
    public final void setHighlightCoordinates(final Coordinate[] coords) {
        highlightCoordinates = coords;
    }

    /**
     * Return the number of objects in the list.
     *
     * @return the number of objects
     */
    public final int size() {
        return objects.size();
    }

    /**
     * Return an object in the list.
     *
     * @param index Index of the object to return
     * @return the object
     */
    public final ObjectWrapper get(final int index) {
        return objects.get(index);
    }

    /**
     * List the objects in the list.
     *
     * @return the objects in a new array
     */
    public final ObjectWrapper[] list() {
        return objects.toArray(new ObjectWrapper[0]);
    }

    /**
     * List the objects as DataSetObject in the list.
     *
     * @return the objects in a new array
     */
    public final DataSetObject[] listObjects() {
        final ArrayList list = new ArrayList();
        for (ObjectWrapper obj : objects) {
            list.add(new DataSetObject(obj.getRawDataSet(), obj.getModelDefinition(), obj.getObject()));
        }
        return (DataSetObject[]) list.toArray(new DataSetObject[0]);
    }

    /**
     * Return all objects of a specific DataSet.
     *
     * @param dataSetName Name of the DataSet, whose objects shall be listed
     * @return an array with all objects of the DataSet
     */
    public final ObjectWrapper[] listDataSet(final String dataSetName) {
        final ArrayList list = new ArrayList();
        for (int i = 0; i < objects.size(); i++) {
            final ObjectWrapper obj = objects.get(i);
            if (dataSetName.equals(obj.getDataSetName())) {
                list.add(obj);
            }
        }
        return (ObjectWrapper[]) list.toArray(new ObjectWrapper[0]);
    }

    /**
     * Return all objects of a specific ModelDefinition within a specific DataSet.
     *
     * @param dataSetName Name of the DataSet, whose objects shall be listed
     * @param modelId     Id of the ModelDefinition, whose objects shall be listed
     * @return an array with all objects of the ModelDefinition
     */
    public final ObjectWrapper[] listModel(final String dataSetName, final long modelId) {
        final ArrayList list = new ArrayList();
        for (int i = 0; i < objects.size(); i++) {
            final ObjectWrapper obj = objects.get(i);
            if (dataSetName.equals(obj.getDataSetName()) && obj.getModelId() == modelId) {
                list.add(obj);
            }
        }
        return (ObjectWrapper[]) list.toArray(new ObjectWrapper[0]);
    }

    /**
     * Return the index of the object in the list.
     *
     * @param wrapper Object instance to search for
     * @return The index or -1
     */
    public final int indexOf(final ObjectWrapper wrapper) {
        // Iterates over the copy returned by list(). Matching uses same(), and the first match
        // wins.
        final ObjectWrapper[] glist = list();
        for (int i = 0; i < glist.length; i++) {
            if (glist[i].same(wrapper)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the index of the object in the list.
     *
     * @param ref Reference for the object to search for
     * @return The index or -1
     */
    public final int indexOfReference(final ObjectReference ref) {
        final ObjectWrapper[] glist = list();
        for (int i = 0; i < glist.length; i++) {
            if (glist[i].sameReference(ref)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does the list contain a certain instance of an object.
     *
     * @param wrapper Object instance to search for
     * @return true if containing
     */
    public final boolean contains(final ObjectWrapper wrapper) {
        final int index = indexOf(wrapper);
        if (index >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Does the list contain any of the objects referenced by a certain reference.
     *
     * @param ref Reference for objects to search for
     * @return true if containing
     */
    public final boolean containsReference(final ObjectReference ref) {
        final int index = indexOfReference(ref);
        if (index >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Remove all objects from the list.
     */
    public final void clear() {
        objects.clear();
        activeIndex = null;
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Validate the arguments of an add method.
     *
     * @param wrappers Objects to add
     * @throws IllegalArgumentException if the arguments are null
     */
    private static void validateWrappers(final ObjectWrapper[] wrappers) throws IllegalArgumentException {
        if (wrappers == null) {
            throw new IllegalArgumentException("ObjectList : The new objects are null");
        }
        for (int i = 0; i < wrappers.length; i++) {
            if (wrappers[i] == null) {
                throw new IllegalArgumentException("ObjectList : One of the new objects is null");
            }
        }
    }

    /**
     * Check and update the index of the active object after changing the content
     * of the list.
     *
     * @param oldActive Active object before changing the list
     */
    private void updateActiveIndex(final ObjectWrapper oldActive) {
        // Does the old active object still exist
        Integer newIndex;
        if (oldActive == null) {
            // With no active object before the change, the first object becomes active whenever
            // the list is not empty. Adding objects after clearActiveObject therefore activates
            // index 0 again.
            newIndex = objects.size() > 0 ? 0 : null;
        } else {
            // Get old index, but it must have a valid value
            newIndex = activeIndex;
            if (newIndex != null) {
                // The old index is kept while it is still in range, otherwise it falls back to 0,
                // or to null for an empty list. If the old active object itself was removed,
                // whatever now sits at that index becomes active: removing the active B at index 1
                // of {A,B,C} makes C active.
                if (newIndex < 0 || newIndex >= objects.size()) {
                    newIndex = objects.size() > 0 ? 0 : null;
                }
            }
            // Prefer the current position of the old active object
            final int index = indexOfReference(oldActive.getReference());
            if (index >= 0) {
                newIndex = index;
            }
        }
        // No CHANGED_ACTIVE_EVENT is fired here, and the callers fire only CHANGED_EVENT.
        // Listeners must re-read the active object on that event too.
        activeIndex = newIndex;
    }

    /**
     * Add objects to the list.
     *
     * @param wrappers Objects to add
     */
    public final void add(final ObjectWrapper[] wrappers) {
        validateWrappers(wrappers);
        final ObjectWrapper oldActive = getActiveObject();
        for (int i = 0; i < wrappers.length; i++) {
            final ObjectWrapper wrapper = wrappers[i];
            // No duplicate check is made here; merge skips objects already in the list.
            objects.add(wrapper);
        }
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Merge objects in to the list. Objects, which are already known, will not be
     * replaced.
     *
     * @param wrappers Objects to merge
     */
    public final void merge(final ObjectWrapper[] wrappers) {
        validateWrappers(wrappers);
        final ObjectWrapper oldActive = getActiveObject();
        for (int i = 0; i < wrappers.length; i++) {
            final ObjectWrapper wrapper = wrappers[i];
            // contains also sees objects added earlier in this loop, so a wrapper given twice is
            // added only once.
            if (!contains(wrapper)) {
                objects.add(wrapper);
            }
        }
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Replace the objects in the list. All previous objects will get removed
     * first.
     *
     * @param wrappers The new list of objects
     */
    public final void replace(final ObjectWrapper[] wrappers) {
        validateWrappers(wrappers);
        final ObjectWrapper oldActive = getActiveObject();
        // The old active object was captured before clearing, so it stays active if the new array
        // holds an object with the same reference.
        objects.clear();
        for (int i = 0; i < wrappers.length; i++) {
            final ObjectWrapper wrapper = wrappers[i];
            objects.add(wrapper);
        }
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Remove objects from the list.
     *
     * @param wrappers Objects to remove
     */
    public final void remove(final ObjectWrapper[] wrappers) {
        validateWrappers(wrappers);
        final ObjectWrapper oldActive = getActiveObject();
        for (int i = 0; i < wrappers.length; i++) {
            final ObjectWrapper wrapper = wrappers[i];
            // ArrayList.remove drops the first element equal to the wrapper, so each given wrapper
            // removes one occurrence.
            if (contains(wrapper)) {
                objects.remove(wrapper);
            }
        }
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Remove all objects of a DataSet from the list.
     *
     * @param dataSetName Name of the DataSet, whose objects shall be removed
     */
    public final void removeDataSet(final String dataSetName) {
        final ObjectWrapper oldActive = getActiveObject();
        // dataSetName must not be null. The remaining objects keep their order.
        final ArrayList newObjects = new ArrayList();
        for (int i = 0; i < objects.size(); i++) {
            final ObjectWrapper wrapper = objects.get(i);
            if (!dataSetName.equals(wrapper.getDataSetName())) {
                newObjects.add(wrapper);
            }
        }
        objects.clear();
        objects.addAll(newObjects);
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Use only new objects, not in the intersection.
     *
     * @param wrappers New objects to get the new list from
     */
    public final void exclude(final ObjectWrapper[] wrappers) {
        validateWrappers(wrappers);
        final ObjectWrapper oldActive = getActiveObject();
        for (int i = 0; i < wrappers.length; i++) {
            final ObjectWrapper wrapper = wrappers[i];
            // This forms the symmetric difference: {A,B} with {B,C} gives {A,C}. A wrapper given
            // twice is added and then removed again.
            if (contains(wrapper)) {
                objects.remove(wrapper);
            } else {
                objects.add(wrapper);
            }
        }
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Use only new objects, which are in the existing.
     *
     * @param wrappers New objects to get the new list from
     */
    public final void intersect(final ObjectWrapper[] wrappers) {
        validateWrappers(wrappers);
        final ObjectWrapper oldActive = getActiveObject();
        final ArrayList newList = new ArrayList();
        // The result follows the order of the given array and holds the given wrappers, not the
        // existing ones. E.g. {A,B,C} with {C,A,D} gives {C,A}.
        for (int i = 0; i < wrappers.length; i++) {
            final ObjectWrapper wrapper = wrappers[i];
            if (contains(wrapper)) {
                newList.add(wrapper);
            }
        }
        // The new list replaces the field itself, not only its content.
        objects = newList;
        updateActiveIndex(oldActive);
        fireListeners(CHANGED_EVENT);
    }

    /**
     * Adds objects to the list.
     *
     * @param mode     Mode to merge existing and new objects
     * @param wrappers Objects to use in conjunction
     * @throws IllegalArgumentException if argument is inconsistent
     */
    public final void addObjects(final int mode, final ObjectWrapper[] wrappers) {
        // An unknown mode throws before the list changes.
        if (mode == REPLACE) {
            replace(wrappers);
        } else if (mode == MERGE) {
            merge(wrappers);
        } else if (mode == REMOVE) {
            remove(wrappers);
        } else if (mode == EXCLUDE) {
            exclude(wrappers);
        } else if (mode == INTERSECT) {
            intersect(wrappers);
        } else {
            throw new IllegalArgumentException("ObjectList : Invalid add-mode " + mode);
        }
    }

    /**
     * List all used DataSet names.
     *
     * @return Used names
     */
    public final String[] getDataSetNames() {
        final ArrayList list = new ArrayList();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            String name;
            name = objects[i].getDataSetName();
            // Names come in order of first appearance. The lookups are linear, so the cost grows
            // quadratically with the list size.
            if (!list.contains(name)) {
                list.add(name);
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * List all used ModelDefinition ids for a certain DataSet.
     *
     * @param dataSetName Name of the DataSet
     * @return Used ModelDefinition ids
     */
    public final long[] getModelIds(final String dataSetName) {
        final ArrayList list = new ArrayList();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            final String name = objects[i].getDataSetName();
            // Each object's dataset name must not be null here. A null dataSetName matches
            // nothing.
            if (name.equals(dataSetName)) {
                final Long id = new Long(objects[i].getModelId());
                if (!list.contains(id)) {
                    list.add(id);
                }
            }
        }
        final long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Long) list.get(i)).longValue();
        }
        return ids;
    }

    /**
     * List all used ObjectIds for a certain DataSet and ModelDefinition.
     *
     * @param dataSetName Name of the DataSet
     * @param modelId     Id of the ModelDefinition
     * @return Used ObjectIds
     */
    public final long[] getObjectIds(final String dataSetName, long modelId) {
        final ArrayList list = new ArrayList();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            final String name = objects[i].getDataSetName();
            if (name.equals(dataSetName)) {
                final long id = objects[i].getModelId();
                if (id == modelId) {
                    final Long oid = new Long(objects[i].getObject().getObjectId());
                    if (!list.contains(oid)) {
                        list.add(oid);
                    }
                }
            }
        }
        final long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Long) list.get(i)).longValue();
        }
        return ids;
    }

    /**
     * List all used DataSets.
     *
     * @return Used DataSets
     */
    public final DataSet[] getRawDataSets() {
        final ArrayList list = new ArrayList();
        // The TreeSet only tracks names already seen. The result keeps the order of first
        // appearance, with the first DataSet instance for each name.
        final TreeSet set = new TreeSet();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            final DataSet ds = objects[i].getRawDataSet();
            final String n = ds.getDataSetName();
            if (!set.contains(n)) {
                set.add(n);
                list.add(ds);
            }
        }
        return (DataSet[]) list.toArray(new DataSet[0]);
    }

    /**
     * List all used DataSets.
     *
     * @return Used DataSets
     */
    public final I_DataSet[] getDataSets() {
        final ArrayList list = new ArrayList();
        final TreeSet set = new TreeSet();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            final I_DataSet ds;
            // Wrappers without an I_DataSet are skipped, so this can return fewer entries than
            // getRawDataSets.
            if ((ds = objects[i].getDataSet()) != null) {
                final String n = ds.getDataSetName();
                if (!set.contains(n)) {
                    set.add(n);
                    list.add(ds);
                }
            }
        }
        return (I_DataSet[]) list.toArray(new I_DataSet[0]);
    }

    /**
     * List all used ModelDefinitions for a certain DataSet.
     *
     * @param dataSet DataSet to search in
     * @return Used ModelDefinitions
     */
    public final ModelDefinition[] getModelDefinitions(final DataSet dataSet) {
        final ArrayList list = new ArrayList();
        final String dataSetName = dataSet.getDataSetName();
        final TreeSet set = new TreeSet();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            final String name = objects[i].getDataSetName();
            if (name.equals(dataSetName)) {
                final ModelDefinition md = objects[i].getModelDefinition();
                final Long id = new Long(md.getId());
                // Definitions are deduplicated by model id; the first ModelDefinition instance for
                // an id is kept.
                if (!set.contains(id)) {
                    set.add(id);
                    list.add(md);
                }
            }
        }
        return (ModelDefinition[]) list.toArray(new ModelDefinition[0]);
    }

    /**
     * List the objects used by the list for a certain ModelDefinition within a
     * DataSet.
     *
     * @param dataSet         DataSet, which holds the ModelDefinition used by the new
     *                        objects
     * @param modelDefinition ModelDefinition to search for
     * @return Used objects (no {@link ObjectWrapper})
     */
    public final SpatialInformationObject[] getObjects(final DataSet dataSet, final ModelDefinition modelDefinition) {
        final ArrayList list = new ArrayList();
        final String dataSetName = dataSet.getDataSetName();
        final long id = modelDefinition.getId();
        final ObjectWrapper[] objects = list();
        for (int i = 0; i < objects.length; i++) {
            final String name = objects[i].getDataSetName();
            if (name.equals(dataSetName)) {
                final long myid = objects[i].getModelId();
                if (myid == id) {
                    // An object held more than once in the list also appears more than once here.
                    list.add(objects[i].getObject());
                }
            }
        }
        return (SpatialInformationObject[]) list.toArray(new SpatialInformationObject[0]);
    }

    /**
     * List the holder objects of all objects in the list.
     *
     * @return the object holders in a new array
     */

    public final ObjectHolder[] listHolders() {
        // Same order as the list, so index i matches get(i).
        final ObjectHolder[] refs = new ObjectHolder[size()];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = get(i).getHolder();
        }
        return refs;
    }

    /**
     * List the references of all objects in the list.
     *
     * @return the references in a new array
     */

    public final ObjectReference[] listReferences() {
        final ObjectReference[] refs = new ObjectReference[size()];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = get(i).getReference();
        }
        return refs;
    }

    /**
     * List all references of a specific DataSet.
     *
     * @param dataSetName Name of the DataSet, whose objects shall be listed
     * @return an array with all object references of the DataSet
     */

    public final ObjectReference[] listDataSetReferences(final String dataSetName) {
        final ArrayList list = new ArrayList();
        for (int i = 0; i < size(); i++) {
            if (dataSetName.equals(get(i).getDataSetName())) {
                list.add(get(i).getReference());
            }
        }
        return (ObjectReference[]) list.toArray(new ObjectReference[0]);
    }

    /**
     * List all references of a specific ModelDefinition within a specific DataSet.
     *
     * @param dataSet         DataSet to search in
     * @param modelDefinition the ModelDefinition to search for
     * @return an array with all objects of the ModelDefinition
     */

    public final ObjectReference[] listModelReferences(final DataSet dataSet, final ModelDefinition modelDefinition) {
        final String dataSetName = dataSet.getDataSetName();
        final long modelId = modelDefinition.getId();
        // The references are built from distinct object ids, so duplicate objects yield one
        // reference, in order of first appearance.
        final long[] ids = getObjectIds(dataSetName, modelId);
        final ObjectReference[] refs = new ObjectReference[ids.length];
        for (int i = 0; i < ids.length; i++) {
            refs[i] = new ObjectReference(dataSetName, modelId, ids[i]);
        }
        return refs;
    }

    /**
     * Return the active object. The active object might be null. Objects, which
     * are no longer in the list, will no longer be active.
     *
     * @return the active object or null
     */
    public final ObjectWrapper getActiveObject() {
        // No active object
        if (activeIndex == null) {
            return null;
        }
        // Get pointer
        final int index = activeIndex.intValue();
        // Pointer is valid
        if (index >= 0 && index < size()) {
            return get(index);
        }
        // Pointer is wrong, fix it
        activeIndex = null;
        return null;
    }

    /**
     * Set the active object. The new object must be an element of the list. The
     * new object can be null.
     *
     * @param active Active object to set or null if no active object
     * @throws IllegalArgumentException if the new object is not null and not an
     *                                  element of the list.
     */
    public final void setActiveObject(final ObjectWrapper active) {
        // Reset active object
        if (active == null) {
            clearActiveObject();
            return;
        }
        // Find active object
        final int ido = indexOf(active);
        // The object is matched by same(). The event fires even if the object was already active.
        if (ido >= 0) {
            activeIndex = new Integer(ido);
            fireListeners(CHANGED_ACTIVE_EVENT);
            return;
        }
        // Fail
        throw new IllegalArgumentException("ObjectList : The new active object " + active
                + " is not in the list of objects");
    }

    /**
     * Remove the active object.
     */
    public final void clearActiveObject() {
        // Fires even if no object was active.
        activeIndex = null;
        fireListeners(CHANGED_ACTIVE_EVENT);
    }

    /**
     * Is this feature the active object. The active object might be null.
     *
     * @param wrapper Object instance to check
     * @return true if active object
     */
    public final boolean isActiveObject(final ObjectWrapper wrapper) {
        final ObjectWrapper active = getActiveObject();
        if (active == null) {
            return false;
        } else {
            return active.same(wrapper);
        }
    }

    /**
     * Render the {@link ObjectList} as overlay. The object list itself will
     * decide based on the properties, if something shall be rendered.
     */
    @Override
    public final void renderViewportOverlay(final Graphics2D g, final ViewDefinition vdef,
                                            final TreeMap<String, Object> renderHints) {
        try {

            // Decide, if we are in print mode
            Boolean forPrint = (Boolean) renderHints.get("ForPrint");
            // A missing ForPrint hint means View mode. A value that is not a Boolean fails the
            // cast and ends in the catch below.
            if (forPrint == null) {
                forPrint = Boolean.FALSE;
            }

            // Quit if not visible
            if (forPrint) {
                if (!visibleOnPrint) {
                    return;
                }
            } else {
                if (!visible) {
                    return;
                }
            }
            // Nothing is drawn until the view definition has a system area.
            if (!vdef.hasSystemArea()) {
                return;
            }

            // ZModel
            ZModelHorizontal zmodel = null;
            final double defaultZ = vdef.getDefaultZ();
            // A horizontal Z model is passed only for a non-zero default Z. For 0.0 the renderer
            // gets null.
            if (defaultZ != 0.0) {
                zmodel = new ZModelHorizontal(defaultZ);
            }

            // Render list
            ObjectListRenderer.render(this, g, vdef, zmodel);
        } catch (final Exception ex) {
            // Rendering errors are logged and never propagate to the caller.
            Message.printError("ObjectList", ex, "Error while rendering object list");
        }
    }

    /**
     * Compute the bounds of the objects in a certain CRS.
     *
     * @param objects objects to get the bounds
     * @param viewCRS View CRS to compute bounds in
     * @return computed bounds in CRS ViewCRS, an empty bounds instance if the CRS
     * is null
     */
    private static SpatialBounds computeBounds(final ObjectWrapper[] objects, final String viewCRS) {
        // Result
        final SpatialBounds bounds = new SpatialBounds();
        // Without a view CRS nothing can be transformed, so the empty bounds are returned and the
        // callers rely on their isValid check.
        if (viewCRS == null) {
            return bounds;
        }

        // Objects
        for (int i = 0; i < objects.length; i++) {
            // Each object's bounds are transformed from its own dataset's CRS. An object whose
            // bounds, dataset or transform fail is logged and skipped, so the remaining objects
            // still contribute.
            try {
                // Get bounds
                final SpatialBounds objectBounds = objects[i].getObject().getSpatialObjectBounds();

                // Transform bounds to view CRS
                if (!objectBounds.isInvalid()) {
                    final String crs = objects[i].getDataSet().getDataSetDescription().getCRS();
                    final ViewTransform trans = ViewTransform.create(crs, viewCRS);
                    bounds.add(ViewTransform.dataSetToViewSpatialBounds(objectBounds, trans));
                }
            } catch (final Exception ex) {
                Message.printError("ObjectList", ex, "Error while adding object bounds");
            }
        }
        return bounds;
    }

    /**
     * Pan to the focus of a set of objects. The pan applies to the view CRS of the
     * currently active view or of the viewer.
     *
     * @param objects Objects to use for panning
     */
    public final void panTo(final ObjectWrapper[] objects) {
        // As in zoomTo, desktop-bound lists in 3D mode pan the viewer and other lists pan the 2D
        // viewport. In either branch, only desktop-bound lists also move all other views to the
        // center of the bounds.
        if (desktop != null && desktop.isView3D()) {
            // Viewer
            final ViewerComponent viewerComp = getViewerComponent();
            if (viewerComp == null) {
                return;
            }

            // Compute object bounds
            final String viewCRS = viewerComp.getViewer().getViewCRS();
            final SpatialBounds bounds = computeBounds(objects, viewCRS);
            if (!bounds.isValid()) {
                return;
            }
            final CRSSpatialBounds viewBounds = new CRSSpatialBounds(viewCRS, bounds);

            // Center bounds
            ZoomBoundsAction.centerToBounds(desktop, null, viewerComp, viewBounds);

            // Pan all views
            if (desktop != null) {
                final ViewingManager vm = desktop.getViewingManager();
                final CRSCoordinate focuspt = new CRSCoordinate(viewCRS, viewBounds.getCenterCoordinate());
                vm.focusAllViews(focuspt, null, false, false);
            }
        } else {
            // Get active viewport
            final ViewDefinition vdef = getViewportComponent().getViewport().getViewDefinition();

            // Compute object bounds
            final String viewCRS = vdef.getCRS();
            final SpatialBounds bounds = computeBounds(objects, viewCRS);
            if (!bounds.isValid()) {
                return;
            }
            final CRSSpatialBounds viewBounds = new CRSSpatialBounds(viewCRS, bounds);

            // Center bounds
            ZoomBoundsAction.centerToBounds(null, getViewportComponent(), null, viewBounds);

            // Pan all views
            if (desktop != null) {
                final ViewingManager vm = desktop.getViewingManager();
                final CRSCoordinate focuspt = new CRSCoordinate(viewCRS, viewBounds.getCenterCoordinate());
                vm.focusAllViews(focuspt, null, false, false);
            }
        }
    }

    /**
     * Pan to the focus of all objects in the list.
     */
    public final void panTo() {
        final ObjectWrapper[] objects = list();
        panTo(objects);
    }

    /**
     * Pan to the focus of the active object.
     */
    public final void panToActive() {
        final ObjectWrapper active = getActiveObject();
        if (active != null) {
            panTo(new ObjectWrapper[]{active});
        }
    }

    /**
     * Zoom to the bounds of all objects in the list, increasing the bounds by a
     * factor of 0.5 without a scale limit. The zoom applies to the view CRS of
     * the currently active view.
     */
    public final void zoomTo() {
        // A factor of 0.5 extends each side by half the extent, so width and height double.
        zoomTo(+0.5, null);
    }

    /**
     * Zoom to the bounds of the active object, increasing the bounds by a factor
     * of 0.5 without a scale limit. The zoom applies to the view CRS of the
     * currently active view.
     */
    public final void zoomToActive() {
        zoomToActive(+0.5, null);
    }

    /**
     * Zoom to the bounds of the objects, increasing the bounds by a factor of 0.5
     * without a scale limit. The zoom applies to the view CRS of the currently
     * active view.
     *
     * @param objects Objects to use for zooming
     */
    public final void zoomTo(final ObjectWrapper[] objects) {
        zoomTo(objects, +0.5, null);
    }

    /**
     * Zoom to the bounds of all objects in the list. Increase the bounds by a
     * certain factor and limit by an upper-bound scale. The zoom applies to the
     * view CRS of the currently active view.
     *
     * @param factor  By how much to increase the bounds
     * @param maxZoom Largest scale or null for no limit
     */
    public final void zoomTo(final double factor, final Double maxZoom) {
        final ObjectWrapper[] objects = list();
        zoomTo(objects, factor, maxZoom);
    }

    /**
     * Zoom to the bounds of the active object. Increase the bounds by a certain
     * factor and limit by an upper-bound scale. The zoom applies to the view CRS
     * of the currently active view.
     *
     * @param factor  By how much to increase the bounds
     * @param maxZoom Largest scale or null for no limit
     */
    public final void zoomToActive(final double factor, final Double maxZoom) {
        final ObjectWrapper activeObj = getActiveObject();
        if (activeObj != null) {
            zoomTo(new ObjectWrapper[]{activeObj}, factor, maxZoom);
        }
    }

    /**
     * Zoom to the bounds of a set of objects. Increase the bounds by a certain
     * factor and limit by an upper-bound scale. The zoom applies to the view CRS
     * of the currently active view or of the viewer.
     *
     * @param objects Objects to use for zooming
     * @param factor  By how much to increase the bounds
     * @param maxZoom Largest scale or null for no limit; for point-like bounds
     *                the scale to use, null for the current scale
     */
    public final void zoomTo(final ObjectWrapper[] objects, final double factor, final Double maxZoom) {
        // Desktop-bound lists in 3D mode work on the viewer and its view CRS. All other lists use
        // the 2D viewport returned by getViewportComponent.
        if (desktop != null && desktop.isView3D()) {
            // Viewer
            final ViewerComponent viewerComp = getViewerComponent();
            if (viewerComp == null) {
                return;
            }

            // Compute object bounds
            final String viewCRS = viewerComp.getViewer().getViewCRS();
            final SpatialBounds bounds = computeBounds(objects, viewCRS);
            if (!bounds.isValid()) {
                return;
            }

            // Zoom to bounds
            final CRSSpatialBounds viewBounds = new CRSSpatialBounds(viewCRS, bounds);
            // This branch uses neither factor nor maxZoom.
            ZoomBoundsAction.zoomToBounds(desktop, viewBounds);
        } else {
            // Get active viewport definition
            final ViewDefinition vdef = getViewportComponent().getViewport().getViewDefinition();

            // Compute object bounds
            final String viewCRS = vdef.getCRS();
            final SpatialBounds bounds = computeBounds(objects, viewCRS);
            if (!bounds.isValid()) {
                return;
            }

            // Zoom to a point
            final Coord2dDouble min = bounds.getMin2D();
            final Coord2dDouble max = bounds.getMax2D();
            // Zero width or zero height counts as point-like, even for a line with a non-zero
            // length. The view is placed on the minimum corner, at maxZoom if given, otherwise at
            // the current scale.
            if (bounds.getSizeX() == 0.0 || bounds.getSizeY() == 0.0) {
                // BoundsScale : Default
                double scale = maxZoom == null ? vdef.getScale() : maxZoom.doubleValue();
                if (scale <= 0.0) {
                    // A non-positive scale is replaced by 1/1000, so the point area always gets a
                    // positive scale.
                    scale = 1.0 / 1000.0;
                }
                vdef.setPointSystemArea(min.getX(), min.getY(), scale, 0.0);
            } else {
                // Increase size
                final double deltaX = (max.getX() - min.getX()) * factor;
                final double deltaY = (max.getY() - min.getY()) * factor;
                final double minX = min.getX() - deltaX;
                final double minY = min.getY() - deltaY;
                final double maxX = max.getX() + deltaX;
                final double maxY = max.getY() + deltaY;
                vdef.setBoxSystemArea(minX, minY, maxX, maxY, 0.0);
                if (maxZoom != null) {
                    // The box decides the scale first. Only if that scale exceeds maxZoom is the
                    // view set again, on the center of the bounds, at exactly maxZoom.
                    if (vdef.getScale() > maxZoom) {
                        final double centerX = (min.getX() + max.getX()) * 0.5;
                        final double centerY = (min.getY() + max.getY()) * 0.5;
                        vdef.setPointSystemArea(centerX, centerY, maxZoom.doubleValue(), 0.0);
                    }
                }
            }
            // The view definition was changed in place and only takes effect once written back to
            // the viewport; the repaint then shows it.
            getViewportComponent().getViewport().setViewDefinition(vdef);
            getViewportComponent().getComponent().repaint();
        }
    }

    /**
     * A dataset has been opened.
     */
    public final void openedDataSet(I_DataSet dataSet) {
    }

    /**
     * A dataset will be closed.
     */
    public final void closingDataSet(I_DataSet dataSet) {
    }

    /**
     * A dataset has been closed.
     */
    public final void closedDataSet(final String dataSetName) {
        try {
            // Get old objects
            final ObjectWrapper[] ownobjects = listDataSet(dataSetName);
            // If no object belongs to the dataset, nothing changes and no event fires.
            if (ownobjects.length == 0) {
                return;
            }

            // Get old active objects
            final ObjectWrapper oldActive = getActiveObject();

            // Remove old objects
            for (int i = 0; i < ownobjects.length; i++) {
                // Removal goes through ArrayList.remove, one occurrence per wrapper.
                objects.remove(ownobjects[i]);
            }

            // Check and update the active index
            updateActiveIndex(oldActive);

            fireListeners(CHANGED_EVENT);
        } catch (final Exception ex) {
            Message.printError("ObjectList", ex, "Error while processing dataset close '" + dataSetName + "'");
        }
    }

    /**
     * A dataset has been copied.
     */
    public final void copiedDataSet(I_DataSet source, I_DataSet target) {
    }

    /**
     * A dataset has changed.
     */
    public final void changedDataSet(I_DataSet dataSet) {
        try {
            // Get old objects
            final ObjectWrapper[] ownobjects = listDataSet(dataSet.getDataSetName());
            // If no object belongs to the dataset, nothing is refreshed and no event fires.
            if (ownobjects.length == 0) {
                return;
            }

            // Get reference for old objects
            final ObjectReference[] refs = new ObjectReference[ownobjects.length];
            for (int i = 0; i < ownobjects.length; i++) {
                refs[i] = ownobjects[i].getReference();
            }

            // Get old active objects
            final ObjectWrapper oldActive = getActiveObject();

            // Refresh objects
            final ObjectWrapper[] newObjects = ObjectWrapper.create(dataSet.getOrbitClient(), dataSet.getObjects(refs, true));
            // Objects are re-read by reference. Objects no longer found are dropped, and this
            // warning reports the difference in count.
            if (newObjects.length != refs.length) {
                Message.printWarning("ObjectList", "Refresh of " + refs.length + " objects of '"
                        + dataSet.getDataSetName() + "' found " + newObjects.length + " objects");
            }

            // Remove old objects
            for (int i = 0; i < ownobjects.length; i++) {
                // The old wrappers are removed and the refreshed ones appended at the end, so the
                // objects of this dataset change position. E.g. {A1,B1,A2} with dataset A changed
                // becomes {B1,A1',A2'}.
                objects.remove(ownobjects[i]);
            }

            // Add new objects
            for (int i = 0; i < newObjects.length; i++) {
                objects.add(newObjects[i]);
            }

            // Check and update the active index
            updateActiveIndex(oldActive);
            // The active state survives the refresh only if the active object's reference is found
            // again, since updateActiveIndex matches by reference.
            if (oldActive != null) {
                if (getActiveObject() == null) {
                    Message.printWarning("ObjectList", "Refresh of active object " + oldActive.getReference()
                            + " of '" + dataSet.getDataSetName() + "' failed");
                }
            }

            fireListeners(CHANGED_EVENT);
        } catch (final Exception ex) {
            Message.printError("ObjectList", ex,
                    "Error while processing dataset change of '" + dataSet.getDataSetName() + "'");
        }
    }

    /**
     * Can we edit the objects in all used DataSets.
     *
     * @return true if we can
     */
    public final boolean isContentEditable() throws Exception {
        final I_DataSet[] dataSets = getDataSets();
        for (int i = 0; i < dataSets.length; i++) {
            // An empty list has no datasets and counts as editable.
            if (!dataSets[i].isContentEditable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert the list into a DataSetUnit. Used ModelDefinitions and objects
     * will get included.
     *
     * @param dataSetName Name of the new DataSet
     */
    public final DataSetUnit toDataSetUnit(final String dataSetName) {
        return toDataSetUnit(dataSetName, null);
    }

    /**
     * Convert the list into a DataSetUnit. Used ModelDefinitions and objects
     * will get included.
     *
     * @param dataSetName Name of the new DataSet
     * @param crs         CRS of the new DataSet, null for default CRS
     */
    public final DataSetUnit toDataSetUnit(final String dataSetName, final String crs) {
        final ArrayList list = new ArrayList();
        // Only objects with an I_DataSet are exported. Each pair of dataset and model definition
        // becomes its own Model, even if two datasets share a definition id.
        final I_DataSet[] dataSets = getDataSets();
        for (int i = 0; i < dataSets.length; i++) {
            final I_DataSet dataSet = dataSets[i];
            final ModelDefinition[] modelDefs = getModelDefinitions(dataSet);
            for (int j = 0; j < modelDefs.length; j++) {
                final ModelDefinition modelDef = modelDefs[j];
                final SpatialInformationObject[] objs = getObjects(dataSet, modelDef);
                final Model model = Model.create(modelDef);
                for (final SpatialInformationObject obj : objs) {
                    model.addObject(obj, true);
                }
                list.add(model);
            }
        }
        final Model[] models = (Model[]) list.toArray(new Model[0]);
        final DataSetDescription description = new DataSetDescription(dataSetName);
        // Without a CRS the description keeps its default.
        if (crs != null) {
            description.setCRS(crs);
        }
        return new DataSetUnit(description, models, null);
    }

    /**
     * Event fired when the objects of the list have changed.
     */
    private static final int CHANGED_EVENT = 0;

    /**
     * Event fired when the active object has changed.
     */
    private static final int CHANGED_ACTIVE_EVENT = 1;

    /**
     * Add a listener to receive notifications.
     *
     * @param listener Listener to add
     */
    public final void addListener(final ObjectListListener listener) {
        // Null is ignored. A listener added twice is notified twice.
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Remove a listener to no longer receive notifications.
     *
     * @param listener Listener to remove
     */
    public final void removeListener(final ObjectListListener listener) {
        if (listener == null) {
            return;
        }
        // Only one occurrence of the listener is removed.
        listeners.remove(listener);
    }

    /**
     * Remove all listener to receive no longer notifications.
     */

    public final void removeAllListeners() {
        listeners.clear();

    }

    /**
     * Fire a certain event to all listeners.
     *
     * @param event Event to fire
     */
    private void fireListeners(final int event) {
        // A snapshot of the listeners is notified, so a listener may add or remove listeners
        // during its callback. An exception in one listener is logged, and the remaining listeners
        // are still called.
        ObjectListListener[] listenerArr = listeners.toArray(new ObjectListListener[0]);
        for (int i = 0; i < listenerArr.length; i++) {
            try {
                if (event == CHANGED_EVENT) {
                    listenerArr[i].changedObjects(this);
                } else if (event == CHANGED_ACTIVE_EVENT) {
                    listenerArr[i].changedActiveObject(this);
                }
            } catch (final Exception ex) {
                Message.printError("ObjectList", ex, "Error while firing event");
            }
        }
    }
}
