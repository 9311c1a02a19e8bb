package com.torvibex.app.ext.orbit.publics;

import com.torvibex.app.edl.util.DataObject;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PieChartRenderer;
import com.torvibex.orbit.core.render.style.PieChartProperties;
import com.torvibex.orbit.core.render.style.PieChartSlice;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.tool.message.Message;

import java.awt.Color;

public final class Util {


    public static DataObject pathToDataObject(SPath p) {
        // The fully qualified name is needed because the simple name Util refers to this class.
        return com.torvibex.app.edl.util.dataobject.Util.pathToDataObject(p);

    }

    public static SPath dataObjectToPath(DataObject o){
        return com.torvibex.app.edl.util.dataobject.Util.dataObjectToPath(o);
    }



    /**
     * Adds a dataset. Sets the models and the legend and adds it to the ClientManager.
     * @param cm The ClientManager.
     * @param dataSet The dataset to be added.
     * @param groupName The name of the group that the dataset belongs in (used in the documents list).
     * @param models An array with the models of the datasets.
     * @param legend The legend of the dataset.
     */
    public static I_DataSet addDataSet(I_ClientManager cm, String dataSet, String groupName,
            Model[] models, Legend legend) throws Exception {

        Message.print("Util", "Adding dataset '" + dataSet + "' (" + groupName + ")");

        //Open the DataSet
        I_OrbitClient client = cm.getOrbitClient();
        // An open dataset with this name is reused, so settings below change the instance other
        // users already hold.
        I_DataSet rDataSet = client.findDataSet(dataSet);
        if (rDataSet == null) {
            rDataSet = client.openDataSet(dataSet);
        }

        //Set models (if there are any availiable)
        if (models != null) {
            // A null models array or legend leaves the dataset's current ones unchanged.
            rDataSet.setModels(models, false);
        }

        //Set legend (if there is one available)
        if (legend != null) {
            rDataSet.setLegend(legend);
        }

        // Registration with the client manager happens after models and legend are set, and the
        // holder is then made visible if it is hidden.
        I_DataSetHolder dsHolder = cm.addDataSet(dataSet, groupName, true);
        dsHolder.setDataSet(rDataSet);

        //Set visible
        if ((dsHolder != null) && !dsHolder.isVisible()) {
            dsHolder.setVisible(true);
        }

        return rDataSet;
    }

    /**
     * Independent version of AddDataset, for making some changes to the
     * dataset and closing it afterwards without adding it to the panel.
     * @param cm The ClientManager.
     * @param dataSet The dataset to be added.
     * @param groupName The name of the group that the dataset belongs in (used in the documents list).
     * @param models An array with the models of the datasets.
     * @param legend The legend of the dataset.
     */
    public static I_DataSet createDataSet(I_ClientManager cm, String dataSet, String groupName,
            Model[] models, Legend legend) throws Exception {

        Message.print("Util", "Adding dataset '" + dataSet + "' (" + groupName + ")");

        //Open the DataSet
        I_OrbitClient client = cm.getOrbitClient();
        I_DataSet rDataSet = client.findDataSet(dataSet);
        if (rDataSet == null) {
            rDataSet = client.openDataSet(dataSet);
        }

        //Set models (if there are any availiable)
        if (models != null) {
            rDataSet.setModels(models, false);
        }

        //Set legend (if there is one available)
        if (legend != null) {
            rDataSet.setLegend(legend);
        }
        // The dataset is closed by name even when it was already open before this call, and the
        // returned object refers to a closed dataset.
        if (rDataSet != null) {
            client.closeDataSet(rDataSet.getDataSetName());
        }


        return rDataSet;
    }

    /**
     * Adds a point dataset to the DataSetManager of the ClientManager.
     * @param cm The ClientManager.
     * @param dataSet From this dataset the Layer is generated.
     * @param groupName The name of the group that the dataset belongs in (used in the documents list).
     * @param pointModel The point model that will be used in the layer.
     * @param legend That leged of the datasets.
     */
    public static I_DataSet addPointDataSet(I_ClientManager cm, String dataSet, String groupName,
            Model pointModel, Legend legend) throws Exception {
        // The model must be of spatial object type 1; any other type throws
        // IllegalArgumentException before anything is opened or added.
        int type = pointModel.getDefinition().getSpatialObjectType();
        if (type != 1) {
            throw new IllegalArgumentException("Util : Een model met punten werd verwacht");
        }
        return addDataSet(cm, dataSet, groupName, new Model[]{pointModel}, legend);
    }

    /**
     * Adds a line dataset to the DataSetManager of the ClientManager
     * @param cm The ClientManager.
     * @param dataSet From this dataset the line layer is generated.
     * @param groupName The name of the group that the dataset belongs in (used in the documents list).
     * @param lineModel The model that will be used in the line layer.
     * @param l The legend of the dataset.
     */
    public static I_DataSet addLineDataSet(I_ClientManager cm, String dataSet, String groupName, final Model lineModel, final Legend l) throws Exception {
        // Only spatial object type 5 is accepted; anything else throws before the dataset is
        // touched.
        int type = lineModel.getDefinition().getSpatialObjectType();
        if (type != 5) {
            throw new IllegalArgumentException("Util : Een model met lijnen werd verwacht");
        }
        return addDataSet(cm, dataSet, groupName, new Model[]{lineModel}, l);
    }

    /**
     * Adds a polygon dataset to the DataSetManager of the ClientManager
     * @param cm The ClientManager.
     * @param dataSet From this dataset the PolygonLayer is generated.
     * @param groupName The name of the group that the dataset belongs in (used in the documents list).
     * @param polygonModel The model that will be used in the polygonLayer
     * @param l The legend of the dataset
     */
    public static I_DataSet addPolygonDataSet(I_ClientManager cm, String dataSet, String groupName, Model polygonModel, Legend l) throws Exception {
        // Only spatial object type 6 is accepted; anything else throws before the dataset is
        // touched.
        int type = polygonModel.getDefinition().getSpatialObjectType();
        if (type != 6) {
            //Fout
            throw new IllegalArgumentException("Util : Een model met polygonen werd verwacht");
        }
        return addDataSet(cm, dataSet, groupName, new Model[]{polygonModel}, l);
    }

    
    /**
     * Removes the dataset with the given name, both from the DataSetManager of the ClientManager and the OrbitClient.
     * @param cm The ClientManager.
     * @param dataSetName The name of the dataset to be removed.
     */
    public static void removeDataSet(I_ClientManager cm, String dataSetName) throws Exception {

        //Remove the dataset from the DataSetManager
        cm.removeDataSet(dataSetName);

        //Close the dataset
        I_OrbitClient client =  cm.getOrbitClient();
        // The client is closed only if it still has the dataset open; the manager entry is removed
        // first in either case.
        if (client.findDataSet(dataSetName)!=null){
            client.closeDataSet(dataSetName);
        }
       
    }


    /**
     * Adds a pie chart layout for one model of the legend, with one slice per value of the
     * attribute; a null valueNames throws NullPointerException. Does nothing if the legend has no
     * setup for the model, and each call adds another layout setup.
     */
    public static void addPieChart(Legend l, short modelId, String attributeName, String[] valueNames){
        LegendSetup legendSetup = l.getForModel(modelId);
        if (legendSetup == null) {
            return;
        }
        // now we define the rendering strategy for the model
        int layoutNumber = 1;
        String columnName = attributeName;
        String[] metatableTypes = valueNames;

        PieChartProperties pieChartProperties = new PieChartProperties();
        for (int k = 0; k < metatableTypes.length; k++) {
            // Every slice is yellow, and its caption is the same text as the value it matches.
            pieChartProperties.addSlice(new PieChartSlice(
                    columnName, // read datatype from column
                    metatableTypes[k], // match this value
                    Color.yellow, // in this color
                    metatableTypes[k] // give it this caption
                    ));
        }
        pieChartProperties.setShowAttributeValue(false);
        pieChartProperties.setShowPercentage(true);
        pieChartProperties.setShowAttributeName(true);

        PieChartRenderer renderer = new PieChartRenderer();
        renderer.getPieChartStyle().setProperties(pieChartProperties);

        ParameterManager pm = renderer.getParameterManager();
        ModifierSet ms = new ModifierSet();
        ms.add(Modifier.createIntModifier(pm, "PieChart.Visibility", 1));
        // Radius 20 mm and outline 1 mm, both unscaled, so their size stays fixed at any map
        // scale.
        ms.add(Modifier.createDoubleModifier(pm, "PieChart.Radius", "UNSCALED", "MM", 20.0));
        ms.add(Modifier.createDoubleModifier(pm, "PieChart.LineWidth", "UNSCALED", "MM", 1.0));
        ms.add(Modifier.createColorModifier(pm, "PieChart.LineColor", Color.blue));
        legendSetup.addLayoutSetup(new LayoutSetup(layoutNumber, renderer, ms));
    }


    /**
     * Find the layer based on the given dataset name
     */
    public static Layer findLayer(final String dataSetName, LayerList list) {
        for (int j = 0; j < list.size(); j++) {
            Layer layer = list.get(j);
            // Cosmetic layers are skipped; the name match ignores case, and the first match in
            // list order wins.
            if (!layer.isCosmetic() && layer.getDataSetName().equalsIgnoreCase(dataSetName)) {
                return layer;
            }
        }
        return null;
    }


    /**
     * Finds a layer based on the given model (id).
     * @param dataSetName The dataset.
     * @param modelId The id of the model.
     * @param list The list of layers.
     * @return The layer if found; otherwise null.
     */
    public static Layer findLayer(final String dataSetName, final short modelId, LayerList list) {
        for (int j = 0; j < list.size(); j++) {
            Layer layer = list.get(j);
            // Only model layers can match here, on dataset name, ignoring case, and on model id.
            if (layer instanceof ModelLayer) {
                ModelLayer modelLayer = (ModelLayer) layer;
                if (modelLayer.getDataSetName().equalsIgnoreCase(dataSetName) && modelLayer.getModelId() == modelId) {
                    return layer;
                }
            }
        }
        return null;
    }


    /**
     * Finds a layer based on the given dataset name.
     *
     * @param dataSetName The dataset.
     * @param viewport The viewport.
     * @return The layer if found, otherwise null.
     */
    public static Layer findLayer(final String dataSetName, I_Viewport viewport) {
        return findLayer(dataSetName, viewport.getLayerList());
    }

    /**
     * Sets object filter for a layer which belongs to the
     * given dataset.
     *
     * @param dataSetName The dataset.
     * @param viewport The viewport.
     * @param filter The filter.
     */
    public static void setLayerFilter(final String dataSetName, I_Viewport viewport, final ObjectFilter filter) {
        LayerList list = viewport.getLayerList();

        //Find layer
        Layer layer = findLayer(dataSetName, list);
        // An unknown dataset leaves every filter unchanged; only the first matching layer gets the
        // filter.
        if (layer == null) {
            return;
        }

        //Set new filter
        Message.print("Util", "Setting filter " + filter + " for layer '" + dataSetName + "'");
        // The filter is set on the layer inside the list, and the list is then set back on the
        // viewport so it takes up the change.
        layer.setObjectFilter(filter);

        //Set new list
        viewport.setLayerList(list);

    }


    /**
     * Sets the object filter for a model layer (identified by the dataset and model id).
     * @param dataSetName The dataset name.
     * @param modelId The id of the model.
     * @param viewport The viewport.
     * @param filter The filter.
     */
    public static void setLayerFilter(final String dataSetName, final short modelId, I_Viewport viewport, final ObjectFilter filter) {
        LayerList list = viewport.getLayerList();

        //Find layer
        Layer layer = findLayer(dataSetName, modelId, list);
        // An unmatched dataset and model pair leaves the filters unchanged.
        if (layer == null) {
            return;
        }

        //Set new filter
        Message.print("Util", "Setting filter " + filter + " for layer '" + dataSetName + "' model " + modelId);
        layer.setObjectFilter(filter);

        //Set new list
        viewport.setLayerList(list);

    }





}
