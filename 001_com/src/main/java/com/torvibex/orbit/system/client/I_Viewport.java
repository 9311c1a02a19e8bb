package com.torvibex.orbit.system.client;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.render.RenderController;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.selection.ViewSelectionRectangle;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A view of the datasets of an {@link I_OrbitClient}: a view definition and the layers rendered in
 * it. Listeners are told before and after each rendering, and a selection zone collects the objects
 * found in it while rendering.
 */
public interface I_Viewport {

    /**
     * @return The client whose datasets are rendered
     */
    I_OrbitClient getOrbitClient();

    /**
     * @return Name of the viewport, or null for an unnamed viewport
     */
    String getViewName();

    /**
     * @return The view rendered
     */
    ViewDefinition getViewDefinition();

    /**
     * Sets the view rendered; the viewport becomes invalid.
     * @param viewDefinition The view
     */
    void setViewDefinition(ViewDefinition viewDefinition);

    /**
     * @return The layers rendered
     */
    LayerList getLayerList();

    /**
     * Sets the layers rendered; the viewport becomes invalid.
     * @param layerList The layers
     */
    void setLayerList(LayerList layerList);

    /**
     * @return Controller told when rendering starts and stops
     */
    RenderController getRenderController();

    /**
     * @param listener Listener told before and after each rendering
     */
    void addListener(ViewportListener listener);

    /**
     * @param listener Listener to remove
     */
    void removeListener(ViewportListener listener);

    /**
     * Marks the viewport as needing a new rendering.
     */
    void invalidate();

    /**
     * @return True if the viewport needs a new rendering
     */
    boolean isInvalid();

    /**
     * Renders layers into graphics; the viewport becomes valid.
     * @param graphics Graphics to draw on
     * @param viewDefinition View to render (null for the view of the viewport)
     * @param layerList Layers to render (null for the layers of the viewport)
     * @throws Exception If rendering fails
     */
    void render(ViewGraphics graphics, ViewDefinition viewDefinition, LayerList layerList) throws Exception;

    /**
     * Renders layers into a display buffer.
     * @param displayBuffer Buffer to render into
     * @param viewDefinition View to render (null for the view of the viewport)
     * @param layerList Layers to render (null for the layers of the viewport)
     * @param notifyListeners True to tell the listeners before and after rendering
     * @param validate True to mark the viewport as valid afterwards
     * @param shared Objects shared by the renderers, by name
     * @throws Exception If rendering fails
     */
    void render(DisplayBuffer displayBuffer, ViewDefinition viewDefinition, LayerList layerList,
                boolean notifyListeners, boolean validate, TreeMap<String, Object> shared) throws Exception;

    /**
     * Finds the objects of the layers at a pixel of the view.
     * @param x Pixel column
     * @param y Pixel row
     * @param filter Filter the objects must pass (may be null)
     * @return The objects found
     * @throws Exception If the objects cannot be read
     */
    ObjectHolder[] findObjects(int x, int y, ObjectFilter filter) throws Exception;

    /**
     * Finds the objects of the layers inside an area.
     * @param area Area, in render space (pixels of the view)
     * @param filter Filter the objects must pass (may be null)
     * @return The objects found
     * @throws Exception If the objects cannot be read
     */
    ObjectHolder[] findObjects(SPath area, ObjectFilter filter) throws Exception;

    /**
     * Sets a zone in which the next renderings collect the objects found.
     * @param zone Zone, in pixels of the view
     * @param modelDefinitions Models whose objects are collected (empty for all models)
     */
    void setSelectionZone(ViewSelectionRectangle zone, ArrayList<ModelDefinition> modelDefinitions);

    /**
     * @return The selection zone, or null
     */
    ViewSelectionRectangle getSelectionZone();

    /**
     * Removes the selection zone and the objects collected.
     */
    void clearSelectionZone();

    /**
     * @return Objects collected in the selection zone by the last rendering
     */
    ArrayList<ObjectHolder> getSelectionObjectList();

    /**
     * Closes the viewport.
     * @throws Exception If closing fails
     */
    void close() throws Exception;

    /**
     * @return True once the viewport is closed
     */
    boolean isClosed();
}
