/*
 * Holds a named view definition and layer list and hands the drawing to its client, either onto
 * view graphics or into a display buffer. Both render paths fall back to the stored view and
 * layers when given null, notify listeners before and after, wrap the client call in start and
 * stop calls on the render controller, and then refresh the objects found inside the selection
 * zone. The setters and invalidate mark the viewport invalid, and a successful render clears that
 * flag; the buffer path clears it only when asked. Once closed, rendering and object searches
 * throw, and close detaches the viewport from its client and drops its listeners.
 */
package com.torvibex.orbit.engine.client;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.render.RenderController;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.selection.ViewSelectionRectangle;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Viewport opened by a {@link DefaultClient}; the client renders its layers.
 */
final class DefaultViewport implements I_Viewport {

    private final DefaultClient client;
    private final String name;
    /**
     * Started before and stopped after each client render call, including when that call throws.
     */
    private final RenderController renderController = new RenderController();
    private final ArrayList<ViewportListener> listeners = new ArrayList<ViewportListener>();
    private ViewDefinition viewDefinition;
    private LayerList layerList = new LayerList();
    /**
     * Starts true so a new viewport reports that it needs drawing.
     */
    private boolean invalid = true;
    private boolean closed;
    private ViewSelectionRectangle selectionZone;
    /**
     * Null or empty means the objects of every model are kept.
     */
    private ArrayList<ModelDefinition> selectionModels;
    /**
     * Always replaced by a new list, never changed in place, so a list returned by the getter is
     * never altered afterwards by this class.
     */
    private ArrayList<ObjectHolder> selectionObjects = new ArrayList<ObjectHolder>();

    DefaultViewport(DefaultClient client, String name, ViewDefinition viewDefinition) {
        this.client = client;
        this.name = name;
        this.viewDefinition = viewDefinition;
    }

    @Override
    public final I_OrbitClient getOrbitClient() {
        return client;
    }

    @Override
    public final String getViewName() {
        return name;
    }

    @Override
    public final synchronized ViewDefinition getViewDefinition() {
        return viewDefinition;
    }

    @Override
    public final synchronized void setViewDefinition(ViewDefinition viewDefinition) {
        this.viewDefinition = viewDefinition;
        invalid = true;
    }

    @Override
    public final synchronized LayerList getLayerList() {
        return layerList;
    }

    @Override
    public final synchronized void setLayerList(LayerList layerList) {
        // A null argument becomes an empty list, so rendering and searches never get null layers
        // from here.
        this.layerList = (layerList == null) ? new LayerList() : layerList;
        invalid = true;
    }

    @Override
    public final RenderController getRenderController() {
        return renderController;
    }

    @Override
    public final void addListener(ViewportListener listener) {
        synchronized (listeners) {
            // A listener added twice is kept once and is told once per event.
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(ViewportListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Tells the listeners; a failing listener is logged and the others are still told. */
    private void fireRender(boolean pre) {
        ViewportListener[] list;
        synchronized (listeners) {
            // The listeners are copied under the lock and called outside it, so a listener may add
            // or remove listeners while being told without breaking the loop.
            list = listeners.toArray(new ViewportListener[0]);
        }
        for (ViewportListener listener : list) {
            try {
                if (pre) listener.viewportPreRender(this);
                else listener.viewportPostRender(this);
            } catch (Exception e) {
                // The error is logged and swallowed, so a failing listener never stops the render.
                Message.printError("DefaultViewport", e, "Error in viewport listener");
            }
        }
    }

    @Override
    public final synchronized void invalidate() {
        invalid = true;
    }

    @Override
    public final synchronized boolean isInvalid() {
        return invalid;
    }

    /** Throws once the viewport is closed. */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("DefaultViewport : Viewport '" + name + "' is closed");
    }

    @Override
    public final void render(ViewGraphics graphics, ViewDefinition view, LayerList layers) throws Exception {
        checkOpen();
        // Read through the synchronized getters so the stored values are read under the lock.
        ViewDefinition renderView = (view == null) ? getViewDefinition() : view;
        LayerList renderLayers = (layers == null) ? getLayerList() : layers;
        fireRender(true);
        renderController.startRendering();
        try {
            // The selection is collected only if the client render returns normally.
            client.render(name, renderView, renderLayers, graphics);
            collectSelection(renderView, renderLayers);
        } finally {
            renderController.stopRendering();
        }
        // Reached only when the render succeeded, so a failed render leaves the viewport invalid
        // and sends no post-render event.
        synchronized (this) {
            invalid = false;
        }
        fireRender(false);
    }

    @Override
    public final void render(DisplayBuffer displayBuffer, ViewDefinition view, LayerList layers,
                             boolean notifyListeners, boolean validate, TreeMap<String, Object> shared) throws Exception {
        checkOpen();
        ViewDefinition renderView = (view == null) ? getViewDefinition() : view;
        LayerList renderLayers = (layers == null) ? getLayerList() : layers;
        // With notifyListeners false, neither the pre-render nor the post-render event is sent.
        if (notifyListeners) fireRender(true);
        renderController.startRendering();
        try {
            // A new render manager is built for the view on each call, and a null shared map
            // becomes an empty one.
            client.renderDisplayBuffer(name, RenderManager.createForView(renderView), renderView, renderLayers, displayBuffer,
                    (shared == null) ? new TreeMap<String, Object>() : shared);
            collectSelection(renderView, renderLayers);
        } finally {
            renderController.stopRendering();
        }
        // With validate false, the invalid flag is left as it was.
        if (validate) {
            synchronized (this) {
                invalid = false;
            }
        }
        if (notifyListeners) fireRender(false);
    }

    /**
     * Collects the objects overlapping the selection zone, if one is set, keeping those of the
     * selection models when some are given.
     */
    private void collectSelection(ViewDefinition view, LayerList layers) throws Exception {
        ViewSelectionRectangle zone;
        ArrayList<ModelDefinition> models;
        // The zone and its models are read together under the lock so they match; the search then
        // runs without the lock.
        synchronized (this) {
            if ((zone = selectionZone) == null) return;
            models = selectionModels;
        }
        // The zone's own view wins; otherwise the view just rendered is used.
        ViewDefinition zoneView = (zone.getView() == null) ? view : zone.getView();
        SPath area = new SPath(CoordinateModel.CM_2D, zone.getRectangle());
        ArrayList<ObjectHolder> found = new ArrayList<ObjectHolder>();
        // No filter is passed to the search; the model check below does the filtering.
        for (ObjectHolder holder : findObjects(zoneView, layers, area, null)) {
            boolean wanted = (models == null) || models.isEmpty();
            // With models of ids 3 and 7 and a holder of model 7, index 0 fails, index 1 matches
            // and the loop stops; a holder of model 5 fails both and is dropped.
            for (int i = 0; !wanted && (i < models.size()); i++) {
                wanted = models.get(i).getId() == holder.getModelId();
            }
            if (wanted) found.add(holder);
        }
        synchronized (this) {
            // If the zone was replaced or cleared during the search, this stale result is dropped.
            if (selectionZone == zone) selectionObjects = found;
        }
    }

    private ObjectHolder[] findObjects(ViewDefinition view, LayerList layers, SPath area, ObjectFilter filter) throws Exception {
        return LayerList.findAreaObjects(client, view, layers, area, true, filter);
    }

    @Override
    public final ObjectHolder[] findObjects(int x, int y, ObjectFilter filter) throws Exception {
        checkOpen();
        // Uses the stored view and layers, not those passed to the last render.
        return LayerList.findLocationObjects(client, getViewDefinition(), getLayerList(), x, y, filter);
    }

    @Override
    public final ObjectHolder[] findObjects(SPath area, ObjectFilter filter) throws Exception {
        checkOpen();
        return findObjects(getViewDefinition(), getLayerList(), area, filter);
    }

    @Override
    public final synchronized void setSelectionZone(ViewSelectionRectangle zone, ArrayList<ModelDefinition> modelDefinitions) {
        selectionZone = zone;
        selectionModels = modelDefinitions;
        // The new list stays empty until the next render collects objects for the zone.
        selectionObjects = new ArrayList<ObjectHolder>();
    }

    @Override
    public final synchronized ViewSelectionRectangle getSelectionZone() {
        return selectionZone;
    }

    @Override
    public final synchronized void clearSelectionZone() {
        selectionZone = null;
        selectionModels = null;
        selectionObjects = new ArrayList<ObjectHolder>();
    }

    @Override
    public final synchronized ArrayList<ObjectHolder> getSelectionObjectList() {
        return selectionObjects;
    }

    /**
     * Closes the viewport and removes it from its client; a second call does nothing.
     */
    @Override
    public final void close() {
        synchronized (this) {
            // Checked and set under the lock so only the first call goes on to detach the
            // viewport.
            if (closed) return;
            closed = true;
        }
        client.removeViewport(this);
        synchronized (listeners) {
            listeners.clear();
        }
    }

    @Override
    public final synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public final String toString() {
        return "[Viewport:name='" + name + "']";
    }
}
