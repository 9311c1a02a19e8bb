package com.torvibex.orbit.core.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Component;
import javax.swing.JPopupMenu;

/**
 * A kind of data opened as a whole (a point cloud, a photo set, a mapping project), that
 * provides its own layers and their tools. See {@link DataTypeRegistry} for opening one.
 */
public interface DataType {
    /** @return the identifier of the kind of data */
    String getDataTypeIdentifier();

    /** @return the location of the data */
    DataSetLocation getLocation();

    /** @return the code of the coordinate reference system of the data */
    String getCRS() throws Exception;

    /** @return the bounds of the data */
    SpatialBounds getSpatialBounds() throws Exception;

    /** @return the data types held by this one */
    DataType[] getEmbeddedDataTypes();

    /**
     * @param parent the component or object asking for the layers
     * @return the layers showing the data
     */
    Layer[] createLayers(Object parent);

    /** @return true when the layer was created by this data type */
    boolean hasCreatedLayer(Layer layer);

    /** Lets the user edit the parameters of a layer of this data type. */
    void editLayerParameters(Layer layer, Component parent, LayerUseContext context);

    /** @return the mouse gestures of a layer */
    MouseGesture[] getLayerMouseGestures(Layer layer);

    /** @return the overlays drawn over a layer */
    ViewOverlay[] getLayerOverlays(Layer layer);

    /** Adds the actions of a layer to its menu. */
    void addLayerActions(Layer layer, JPopupMenu menu);

    /** Closes the data and frees its resources. */
    void closeGroup() throws Exception;
}
