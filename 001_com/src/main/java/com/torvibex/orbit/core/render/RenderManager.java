package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.AbstractLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.DynamicRangeMap;
import com.torvibex.orbit.core.render.support.GrayscaleColorFilter;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Renders layers of a dataset group into a view, and holds the state of one rendering: the
 * modifier state of each style, the layer and coordinate transform being drawn, custom
 * properties, symbol libraries and an interrupt flag.
 */
public final class RenderManager {

    private final ViewDefinition viewDefinition;
    private DataSetGroup dataSetManager;
    private LayerList layerList;
    private final TreeMap<String, Object> customProperties = new TreeMap<String, Object>();
    private final HashMap<Object, Object> renderStates = new HashMap<Object, Object>();
    private final HashMap<String, SymbolLibrary> symbolLibraries = new HashMap<String, SymbolLibrary>();
    private volatile boolean interrupted;
    private volatile ProgressMonitor monitor;
    private volatile Layer currentLayer;
    private volatile CoordinateTransform currentCoordinateTransform;
    private DynamicRangeMap dynamicRangeMap;

    private RenderManager(ViewDefinition viewDefinition) {
        this.viewDefinition = viewDefinition;
    }

    /**
     * @param viewDefinition The view to render.
     * @return A render manager for the view.
     */
    public static RenderManager createForView(ViewDefinition viewDefinition) {
        return new RenderManager(viewDefinition);
    }

    /**
     * @param dataSetManager The datasets the layers draw.
     * @param layerList The layers (may be null).
     * @param viewDefinition The view to render.
     * @param customProperties Initial custom properties (may be null).
     * @return A render manager.
     */
    public static RenderManager createForLayerList(DataSetGroup dataSetManager, LayerList layerList,
        ViewDefinition viewDefinition, TreeMap<String, Object> customProperties) {
        RenderManager manager = new RenderManager(viewDefinition);
        manager.dataSetManager = dataSetManager;
        manager.layerList = layerList;
        if (customProperties != null) {
            manager.customProperties.putAll(customProperties);
        }
        return manager;
    }

    /**
     * @param view Another view (such as one eye of a stereo view).
     * @return A render manager for the view with the same datasets, layers, properties and
     * symbol libraries, and a fresh style state.
     */
    public RenderManager copyForView(ViewDefinition view) {
        RenderManager manager = createForLayerList(dataSetManager, layerList, view, null);
        synchronized (this) {
            manager.customProperties.putAll(customProperties);
            manager.symbolLibraries.putAll(symbolLibraries);
        }
        manager.dynamicRangeMap = dynamicRangeMap;
        manager.monitor = monitor;
        return manager;
    }

    /** @return The view. */
    public ViewDefinition getViewDefinition() {
        return viewDefinition;
    }

    /** @return The datasets of the rendering (may be null). */
    public DataSetGroup getDataSetManager() {
        return dataSetManager;
    }

    /** @return The layers of the rendering (may be null). */
    public LayerList getLayerList() {
        return layerList;
    }

    // ***************************************************************************
    // Rendering

    /**
     * Renders layers, the last one first so that the first one ends on top.
     * @param group The datasets the layers draw.
     * @param layers The layers.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public void render(DataSetGroup group, LayerList layers, ViewGraphics graphics) throws Exception {
        dataSetManager = group;
        layerList = layers;
        ProgressMonitor m = monitor;
        if (m != null) {
            m.newTask("Rendering layers", 0, layers.size());
        }
        for (int i = layers.size() - 1; i >= 0 && !isInterrupted(); i--) {
            Layer layer = layers.get(i);
            if (m != null) {
                m.position(layers.size() - 1 - i);
            }
            try {
                layer.render(this, graphics);
            } catch (Exception e) {
                Message.printError("RenderManager", e, "Error while rendering layer " + layer);
            }
        }
        if (m != null) {
            m.finishTask();
        }
    }

    /**
     * Renders layers into a display buffer, the last one first.
     * @param group The datasets the layers draw.
     * @param layers The layers.
     * @param buffer The display buffer.
     * @param shared Properties shared by the layers of a display (may be null).
     * @throws Exception on error.
     */
    public void renderDisplayBuffer(DataSetGroup group, LayerList layers, DisplayBuffer buffer, TreeMap<String, Object> shared)
        throws Exception {
        dataSetManager = group;
        layerList = layers;
        if (shared != null) {
            synchronized (this) {
                customProperties.putAll(shared);
            }
        }
        ProgressMonitor m = monitor;
        if (m != null) {
            m.newTask("Rendering layers", 0, layers.size());
        }
        for (int i = layers.size() - 1; i >= 0 && !isInterrupted(); i--) {
            Layer layer = layers.get(i);
            if (m != null) {
                m.position(layers.size() - 1 - i);
            }
            try {
                layer.renderDisplayBuffer(this, buffer);
            } catch (Exception e) {
                Message.printError("RenderManager", e, "Error while rendering layer " + layer + " into display buffer");
            }
        }
        if (m != null) {
            m.finishTask();
        }
    }

    /** Asks the rendering to stop as soon as possible. */
    public void interrupt() {
        interrupted = true;
    }

    /** @return True if the rendering was asked to stop, here or through the monitor. */
    public boolean isInterrupted() {
        ProgressMonitor m = monitor;
        return interrupted || (m != null && (m.shouldCancel() || m.shouldStop()));
    }

    /**
     * Sets the monitor that follows the rendering, layer by layer, and through which it may be
     * cancelled or stopped.
     * @param monitor The monitor (may be null).
     */
    public void setMonitor(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /** @return The monitor of the rendering (may be null). */
    public ProgressMonitor getMonitor() {
        return monitor;
    }

    // ***************************************************************************
    // State of the rendering

    /** @return The layer being rendered (may be null). */
    public Layer getCurrentLayer() {
        return currentLayer;
    }

    /** @param layer The layer being rendered (null when done). */
    public void setCurrentLayer(Layer layer) {
        currentLayer = layer;
    }

    /** @return The transform from the dataset being rendered to the view (null for none). */
    public CoordinateTransform getCurrentCoordinateTransform() {
        return currentCoordinateTransform;
    }

    /** @param transform The transform from the dataset being rendered to the view (null for none). */
    public void setCurrentCoordinateTransform(CoordinateTransform transform) {
        currentCoordinateTransform = transform;
    }

    /**
     * Returns the rendering state of a style.
     * @param style The style (or other owner of the state).
     * @return The state, or null if none was set.
     */
    public synchronized Object getRenderState(Object style) {
        return renderStates.get(style);
    }

    /**
     * Sets the rendering state of a style.
     * @param style The style (or other owner of the state).
     * @param state The state.
     */
    public synchronized void setRenderState(Object style, Object state) {
        renderStates.put(style, state);
    }

    /**
     * Passes a color through the color filter of the layer being rendered.
     * @param color The color (may be null).
     * @return The filtered color.
     */
    public Color filterColor(Color color) {
        Layer layer = currentLayer;
        if (color == null || !(layer instanceof AbstractLayer)) {
            return color;
        }
        GrayscaleColorFilter filter = ((AbstractLayer) layer).getColorFilter();
        return filter == null ? color : filter.filterColor(color);
    }

    /**
     * @param name The property name.
     * @return The value (null if not set).
     */
    public synchronized Object getCustomProperty(String name) {
        return customProperties.get(name);
    }

    /**
     * @param name The property name.
     * @param value The value (null removes it).
     */
    public synchronized void setCustomProperty(String name, Object value) {
        if (value == null) {
            customProperties.remove(name);
        } else {
            customProperties.put(name, value);
        }
    }

    /** @return The dynamic value ranges of the legend setup being rendered (may be null). */
    public DynamicRangeMap getDynamicRangeMap() {
        return dynamicRangeMap;
    }

    /** @param dynamicRangeMap The dynamic value ranges (may be null). */
    public void setDynamicRangeMap(DynamicRangeMap dynamicRangeMap) {
        this.dynamicRangeMap = dynamicRangeMap;
    }

    /**
     * Registers a symbol library for this rendering.
     * @param name The name styles refer to the library by.
     * @param library The library.
     */
    public synchronized void setSymbolLibrary(String name, SymbolLibrary library) {
        symbolLibraries.put(name, library);
    }

    /**
     * @param name The library name.
     * @return The library registered for this rendering, or null.
     */
    public synchronized SymbolLibrary getSymbolLibrary(String name) {
        return symbolLibraries.get(name);
    }
}
