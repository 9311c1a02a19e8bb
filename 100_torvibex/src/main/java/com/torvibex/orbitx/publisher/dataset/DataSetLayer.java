package com.torvibex.orbitx.publisher.dataset;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialAreaLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialLineLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialPointLayer;
import com.torvibex.orbit.core.rendergl.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.symbol.SymbolMapper;
import com.torvibex.orbit.core.rendergl.vector.VectorDataModel;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.core.rendergl.vector.VectorLayer;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The dataset layer exposes a collection of layers for symbolized
 * resources.
 * <p>
 *
 */
public final class DataSetLayer {
    /**
     * Always true, so only configUseVectorDataSet chooses between vector layers and spatial
     * layers.
     */
    public final static boolean USE_VECTOR_LAYERS = true;

    /**
     * Adds model layers for a dataset
     *
     * @param resourcePath Resource path
     * @param dataSet      Dataset
     * @param library      Symbol library
     * @param mapper       Symbol mapper
     * @param layers       List receiving the created layers
     * @param modifiers    Modifier set
     * @param config       Configuration
     * @throws Exception
     */
    private static void addLayersForDataSet(
        String resourcePath, DataSet dataSet, SymbolLibrary library, SymbolMapper mapper,
        ArrayList<ViewLayer> layers, ModifierSet modifiers, TreeMap<String, Object> config) throws Exception {

        //get vector dataset from configuration
        VectorDataSet vectorDataSet = (VectorDataSet) config.get("configVectorDataSet");

        //retrieve some parameters
        Boolean useVectorDataSet = (Boolean) config.get("configUseVectorDataSet");
        // Defaults to vector mode. Callers that don't set the flag must supply
        // configVectorDataSet, or the first model throws.
        if (useVectorDataSet == null)
            useVectorDataSet = Boolean.TRUE;

        Message.print("DataSetLayer", "Use vector layers? " + useVectorDataSet);

        // Null leaves each layer's own depth rendering default untouched.
        Boolean useDepthRendering = (Boolean) config.get("configUseDepthRendering");

        //count objects
        Message.print("DataSetLayer", "Creating layers for dataset '" + dataSet.getDataSetName() + "'");

        //process each model
        ModelDefinition[] definitions = dataSet.getModelDefinitions();
        // The missing-dataset check sits inside the loop, so a dataset with no model definitions
        // never throws and yields no layers.
        for (ModelDefinition definition : definitions) {
            //get associated vector model
            if (useVectorDataSet && vectorDataSet == null)
                throw new RuntimeException("DataSetLayer : Missing vector dataset for layers of dataset '" + dataSet.getDataSetName() + "'");

            // The model is null when vector mode is off. The spatial layer branches don't use it.
            VectorDataModel model = vectorDataSet != null ? vectorDataSet.getModel(definition.getId()) : null;
            if (useVectorDataSet && model == null)
                throw new RuntimeException("DataSetLayer : Missing vector model for layer of dataset '" + dataSet.getDataSetName() + "'");

            //create appropriate layer
            if (definition.getSpatialObjectType() == 6) {
                Message.print("DataSetLayer", "Creating an area layer for model " + definition.getId());

                //add layer depending on object type
                if (USE_VECTOR_LAYERS && useVectorDataSet) {
                    // Looks the model up again by id. This is the same lookup as model above, so
                    // it is never null here in vector mode.
                    VectorLayer layer = new VectorLayer(vectorDataSet.getModel(definition.getId()),
                        null, config);

                    if (useDepthRendering != null)
                        layer.setUseDepthRendering(useDepthRendering);

                    layers.add(layer);
                } else {
                    SpatialAreaLayer layer = new SpatialAreaLayer(resourcePath, dataSet, definition.getId(), modifiers);
                    layers.add(layer);
                }
            } else if (definition.getSpatialObjectType() == 5) {
                Message.print("DataSetLayer", "Creating a line layer for model " + definition.getId());

                //add layer depending on object type
                if (USE_VECTOR_LAYERS && useVectorDataSet) {
                    VectorLayer layer = new VectorLayer(vectorDataSet.getModel(definition.getId()),
                        null, config);

                    if (useDepthRendering != null)
                        layer.setUseDepthRendering(useDepthRendering);

                    layers.add(layer);
                } else {
                    SpatialLineLayer layer = new SpatialLineLayer(resourcePath, dataSet, definition.getId(), modifiers);
                    layers.add(layer);
                }
            } else if (definition.getSpatialObjectType() == 1) {
                Message.print("DataSetLayer", "Creating a point layer for model " + definition.getId());

                //add layer depending on object type
                if (USE_VECTOR_LAYERS && useVectorDataSet) {
                    VectorLayer layer = new VectorLayer(model, null, config);

                    if (useDepthRendering != null)
                        layer.setUseDepthRendering(useDepthRendering);

                    layers.add(layer);
                } else {
                    SpatialPointLayer layer = new SpatialPointLayer(resourcePath, dataSet, definition.getId(), library, mapper, modifiers);
                    layers.add(layer);
                }
            } else {
                Message.print("DataSetLayer", "Model " + definition.getId() + " does not have vector data");
            }
        }

        Message.print("DataSetLayer", "Created layers for dataset '" + dataSet.getDataSetName() + "'");
    }

    /**
     * Creates a set of layers for a resource
     *
     * @param loginData     Login data
     * @param loginResource Login resource
     * @param path          Resource path
     * @param library       Symbol library
     * @param mapper        Symbol mapper
     * @param modifiers     Modifier set
     * @param config        Configuration
     * @return Array of layers
     * @throws Exception
     */
    public static ArrayList<ViewLayer> createResourceLayers(Login loginData, Object loginResource,
                                                            String path, SymbolLibrary library, SymbolMapper mapper,
                                                            ModifierSet modifiers, TreeMap<String, Object> config) throws Exception {

        //skip null params
        if (config == null)
            config = new TreeMap<>();

        //build layer list
        ArrayList<ViewLayer> layers = new ArrayList<>();

        //use the preloaded dataset or open it
        DataSet dataSet = null;
        // Always true here, because config was replaced by an empty map when null.
        if (config != null)
            dataSet = (DataSet) config.get("configDataSet");

        if (dataSet == null) {
            dataSet = DataSetFactory.openDataSet(loginData, loginResource, path, false);
            if (dataSet == null) {
                Message.print("DataSetLayer", "Unable to open dataset for resource '" + path + "'");
                return layers;
            }
            // A dataset opened here has no vector dataset, so vector mode is forced off and
            // spatial layers are built. This writes into the caller's config map.
            config.put("configUseVectorDataSet", Boolean.FALSE);
        }

        //create layers for dataset
        addLayersForDataSet(path, dataSet, library, mapper, layers, modifiers, config);

        //return layers
        return layers;
    }
}
