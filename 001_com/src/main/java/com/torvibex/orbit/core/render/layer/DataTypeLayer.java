package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.util.Map;
import java.util.TreeMap;

/**
 * A layer drawing a data type (point clouds, photos, ...) rather than the objects of a dataset.
 * It can also be drawn as an overlay of a view: into the view buffer given in the overlay hints
 * ("ViewBuffer") when there is one, else into the overlay graphics.
 */
public abstract class DataTypeLayer extends AbstractLayer implements ViewOverlay {

    private final DataType dataType;

    /**
     * @param dataType The data type drawn.
     */
    protected DataTypeLayer(DataType dataType) {
        this.dataType = dataType;
    }

    /** @return A label for the layer. */
    public abstract String getLabel();

    @Override
    public boolean isDataTypeLayer() {
        return true;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean isCosmetic() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getDataSetName() {
        return null;
    }

    @Override
    public boolean isVisibleDataSet(RenderManager manager, DataSet dataSet) {
        return false;
    }

    @Override
    public void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) {
        // A data type layer draws no dataset objects, so it uses no attributes
    }

    @Override
    public Layer copy() {
        throw new RuntimeException("DataTypeLayer : Cannot copy data type layer " + getLabel());
    }

    @Override
    public Layer changeDataSetName(String newDataSetName) {
        throw new RuntimeException("DataTypeLayer : Data type layer " + getLabel() + " does not draw a dataset");
    }

    @Override
    public void renderViewportOverlay(Graphics2D g2D, ViewDefinition viewDefinition, TreeMap<String, Object> overlayParams) {
        renderOverlay(new ViewGraphics(g2D), viewDefinition, overlayParams);
    }

    @Override
    public void renderOverlay(ViewGraphics g, ViewDefinition viewDefinition, Map<String, Object> overlayParams) {
        try {
            RenderManager manager = RenderManager.createForView(viewDefinition);
            ViewBuffer buffer = g.getViewBuffer();
            if (buffer == null && overlayParams != null) {
                buffer = (ViewBuffer) overlayParams.get("ViewBuffer");
            }
            if (buffer != null) {
                renderDisplayBuffer(manager, new DisplayBufferMono(buffer));
            } else {
                render(manager, g);
            }
        } catch (Exception e) {
            Message.printError("DataTypeLayer", e, "Error while drawing layer " + getLabel() + " as overlay");
        }
    }
}
