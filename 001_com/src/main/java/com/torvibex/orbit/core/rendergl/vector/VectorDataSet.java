/*
 * Opens a vector resource as a dataset with its resource descriptor, legend and symbol library,
 * and wraps each of its model definitions in a VectorDataModel. openResource takes each of these
 * parts from the caller's config map when present, and otherwise gets it from the dataset factory,
 * from files beside the resource or from defaults. It then builds the instance and reads in full,
 * right away, the models that have no blocks or that belong to a small .ovt file. The constructor
 * calls updateBounds, which derives the resource CRS, a metric object CRS centred on the data, and
 * the data origin. transformModel relies on those two CRS fields to reproject models, and later
 * calls to updateBounds invalidate the data of every model.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.factory.ADataSetFactory;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryReader;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

public final class VectorDataSet {

    /**
     * Checks the name for one of six fixed suffixes, and the match is case-sensitive. A null name
     * throws NullPointerException from endsWith.
     */
    public static boolean isVectorResource(String name) {
        if (name.endsWith(".ovf")) {
            return true;
        }
        if (name.endsWith(".ovt")) {
            return true;
        }
        if (name.endsWith(".owfs")) {
            return true;
        }
        if (name.endsWith(".kml")) {
            return true;
        }
        if (name.endsWith(".geojson")) {
            return true;
        }
        if (name.endsWith(".odb")) {
            return true;
        }
        return false;
    }

    /**
     * Each of the dataset, resource descriptor, legend and symbol library is first looked up in
     * config under its "config..." key, so a caller can pass in objects it has already loaded;
     * config may be null. Only a dataset opened by this call belongs to it and is closed when a
     * later step throws. A dataset taken from config is left open.
     */
    public static VectorDataSet openResource(String resourceName, Object resourceUser, Object resourcePassword, boolean readOnly, ADataSetFactory dataSetFactory, TreeMap<String, Object> config)
            throws Exception {

        Message.print("VectorDataSet", "Opening dataset '" + resourceName + "'");

        DataSet dataSet = null;
        // Records ownership so that the catch block closes only a dataset this method opened
        // itself.
        boolean openedDataSet = false;

        if (config != null) {
            dataSet = (DataSet) config.get("configDataSet");
        }

        if (dataSet == null) {
            dataSet = dataSetFactory.openADataSet(resourceUser, resourcePassword, null, resourceName, readOnly, new Properties());
            openedDataSet = true;
        }

        try {

        if (dataSet != null) {
            Message.print("VectorDataSet", "Opened dataset");
        }

        Message.print("VectorDataSet", "Reading resource descriptor");

        ResourceDescriptor resourceDescriptor = null;

        if (config != null) {
            resourceDescriptor = (ResourceDescriptor) config.get("configResourceDescriptor");
        }

        if (resourceDescriptor == null) {
            resourceDescriptor = ResourceDescriptor.read(resourceName);
        }

        if (resourceDescriptor != null) {
            Message.print("VectorDataSet", "Read resource descriptor");
        }

        Message.print("VectorDataSet", "Reading legend");

        Legend legend = null;

        if (config != null) {
            legend = (Legend) config.get("configLegend");
        }

        // The legend comes from the first source that yields one: config, then the .olg path built
        // by FileSystem.replaceExtension from the resource name, then a default legend built from
        // the dataset description and model definitions.
        if (legend == null) {
            if (FileSystem.fileExists(FileSystem.replaceExtension(resourceName, ".olg"))) {
                Message.print("VectorDataSet", "Reading legend from filesystem");
                legend = LegendStore.readLegend(FileSystem.replaceExtension(resourceName, ".olg"));
                if (legend != null) {
                    Message.print("VectorDataSet", "Read legend");
                }
            }
        }

        if (legend == null) {
            legend = LegendFactory.createDefaultModelDefinitionsLegend(dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
            Message.print("VectorDataSet", "Created a default legend.");
        }

        Message.print("VectorDataSet", "Reading symbol library");

        SymbolLibrary symbolLibrary = null;

        ArrayList<String> libraryNames = new ArrayList<String>();

        if (legend != null) {
            // The active library names come from the legend. Only the first name is used to look
            // for a library that is already loaded.
            libraryNames = PointRenderer.getActiveSymbolLibraryNames(legend);
        }

        if (config != null) {
            symbolLibrary = (SymbolLibrary) config.get("configSymbolLibrary");
        }

        if (symbolLibrary == null) {
            if (libraryNames.size() > 0) {
                SymbolLibraryWrapper wrapper = SymbolLibraryManager.findLibrary(libraryNames.get(0));
                if (wrapper != null) {
                    symbolLibrary = wrapper.getLibrary();
                    Message.print("VectorDataSet", "Using already loaded library '" + wrapper.getName() + "'");
                }
            }
        }

        // The .osl file beside the resource is read only when the legend names at least one active
        // library and neither config nor the loaded libraries supplied one. Otherwise
        // symbolLibrary stays null.
        if (symbolLibrary == null) {

            if (libraryNames.size() > 0) {
                if (FileSystem.fileExists(FileSystem.replaceExtension(resourceName, ".osl"))) {
                    symbolLibrary = SymbolLibraryReader.read(FileSystem.replaceExtension(resourceName, ".osl"), dataSetFactory);
                    if (symbolLibrary != null) {
                        Message.print("VectorDataSet", "Read " + symbolLibrary.getSymbols().length + " symbols");
                    }
                }
            }
        }

        // These bounds are still in the dataset's own CRS. They are used to prepare the CRS
        // factory for this area before the constructor builds the metric object CRS.
        CRSSpatialBounds bounds = new CRSSpatialBounds(dataSet.getDataSetDescription().getCRS(), dataSet.getBounds());

        CRSFactory2.prepareForArea(bounds.getCRS(), bounds.getBounds().getRectangle(), resourceName);

        Message.print("VectorDataSet", "Creating vector dataset");

        VectorDataSet vectorDataSet = new VectorDataSet(resourceName, dataSetFactory, dataSet, bounds, resourceDescriptor, legend, symbolLibrary, config);

        // The threshold is the "ovt.smallfile.treshold" setting in megabytes, with a default of 5.
        // Shifting left by 10 twice multiplies it by 1048576, so 5 becomes 5242880 bytes.
        int tresholdMB = Numbers.getInteger(Settings.get("ovt.smallfile.treshold", null), 5);

        long size = FileSystem.getFileLength(resourceName);

        // Only .ovt resources strictly below the threshold count as small. With the default, a 3
        // MB .ovt file is small, while a .kml file of any size never is.
        boolean smallFile = Strings.endsWith(resourceName, ".ovt") && (Numbers.compareLongInt(size, tresholdMB << 10 << 10) < 0);

        Message.print("VectorDataSet", "Small vector file? " + smallFile + ", size " + size + ", treshold " + tresholdMB + "Mb");

        for (VectorDataModel vectorModel : vectorDataSet.models) {

            // A model with no blocks in the dataset is read in full right away. A small file
            // forces the full read for every model, whether or not it has blocks.
            boolean downloadAll = !dataSet.hasModelBlocks(vectorModel.getModelId());

            if (smallFile) {
                downloadAll = true;
            }

            Message.print("VectorDataSet", "Creating vector data model " + vectorModel.getModelId() + ", download? " + downloadAll);

            if (downloadAll) {
                vectorModel.readAllData();
            }
        }

        return vectorDataSet;
        } catch (Exception e) {
            if (openedDataSet && dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
    }
    private String resourceName;
    private ADataSetFactory dataSetFactory;
    private DataSet dataSet;
    /**
     * This is the CRS of the dataset description. updateBounds sets it only when the dataset
     * bounds are valid.
     */
    private String resourceCRS;
    /**
     * This metric CRS is created once, around the centre of the bounds. Later calls to
     * updateBounds keep it.
     */
    private String objectCRS;
    /**
     * Holds the bounds in objectCRS after updateBounds, or empty bounds tagged "4326" when the
     * dataset bounds are invalid.
     */
    private CRSSpatialBounds dataBounds;
    /**
     * Holds the centre of dataBounds, expressed in objectCRS.
     */
    private OPoint3D dataOrigin;
    private ResourceDescriptor resourceDescriptor;
    private Legend legend;
    private SymbolLibrary symbolLibrary;
    private TreeMap<String, Object> configuration;
    private ArrayList<VectorDataModel> models;
    private Properties metaData;

    /**
     * The dataBounds argument is stored but is replaced at once by updateBounds. A null config
     * becomes a new empty map, so getConfiguration never returns null.
     */
    public VectorDataSet(String name, ADataSetFactory dataSetFactory, DataSet dataSet, CRSSpatialBounds dataBounds,
                         ResourceDescriptor resourceDescriptor, Legend legend, SymbolLibrary symbolLibrary, TreeMap<String, Object> config) throws Exception {

        Message.print("VectorDataSet", "Creating vector layer for resource '" + name + "'");

        if (config == null) {
            config = new TreeMap<String, Object>();
        }

        this.resourceName = name;
        this.dataSetFactory = dataSetFactory;
        this.dataSet = dataSet;
        this.dataBounds = dataBounds;
        this.resourceDescriptor = resourceDescriptor;
        this.legend = legend;
        this.symbolLibrary = symbolLibrary;
        this.configuration = config;

        this.metaData = null;

        // updateBounds runs before models is built, so the invalidateAllData call inside it
        // returns early here.
        updateBounds();

        DataSetDescription dataSetDescription = dataSet.getDataSetDescription();
        ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();

        if (resourceDescriptor != null) {
            // The descriptor runs against the description and the model definitions before any
            // VectorDataModel is built from them.
            resourceDescriptor.run(dataSetDescription, modelDefinitions);
        }

        this.models = new ArrayList<VectorDataModel>();

        for (ModelDefinition modelDefinition : modelDefinitions) {
            models.add(new VectorDataModel(this, modelDefinition));
        }

        Message.print("VectorDataSet", "Created " + this.models.size() + " vector models of '" + name + "'");
    }

    public final Properties getMetaData() {
        return metaData;
    }

    public final void setMetaData(Properties metaData) {
        this.metaData = metaData;
    }

    public final TreeMap<String, Object> getConfiguration() {
        return configuration;
    }

    public final String getResourceName() {
        return resourceName;
    }

    public final ADataSetFactory getDataSetFactory() {
        return dataSetFactory;
    }

    public final DataSet getDataSet() {
        return dataSet;
    }

    public final String getResourceCRS() {
        return resourceCRS;
    }

    public final String getObjectCRS() {
        return objectCRS;
    }

    public final CRSSpatialBounds getDataBounds() {
        return dataBounds;
    }

    public final OPoint3D getDataOrigin() {
        return dataOrigin;
    }

    public final ResourceDescriptor getResourceDescriptor() {
        return resourceDescriptor;
    }

    public final Legend getLegend() {
        return legend;
    }

    public final SymbolLibrary getSymbolLibrary() {
        return symbolLibrary;
    }

    public final ArrayList<VectorDataModel> getModels() {
        return models;
    }

    /**
     * Searches the list in order and returns the first model whose definition id equals modelId,
     * or null when none matches.
     */
    public final VectorDataModel findModel(long modelId) {
        for (VectorDataModel model : models) {
            if (Numbers.equalsLong(model.getModelDefinition().getId(), modelId)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Does the same lookup as findModel, but throws RuntimeException naming the id and the
     * resource instead of returning null.
     */
    public final VectorDataModel getModel(long modelId) {
        VectorDataModel model = findModel(modelId);
        if (model == null) {
            throw new RuntimeException("VectorDataSet : Unable to get model " + modelId + " of dataset '" + resourceName + "'");
        }
        return model;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public final VectorDataSet readAllData() throws Exception {

        for (VectorDataModel model : models) {
            model.readAllData();
        }

        return this;
    }

    /**
     * Reprojects a model from resourceCRS to objectCRS. When the two CRS strings are equal, the
     * same model is returned. Otherwise the copySpatial result of each object is transformed and
     * added, in the original order, to a new model that has the same definition and is sized to
     * the object count.
     */
    final Model transformModel(Model model) {

        if (model == null) {
            return null;
        }

        if (objectCRS.equals(resourceCRS)) {
            return model;
        }

        CRSTransform transform = new CRSTransform(resourceCRS, objectCRS);

        Model newModel = new Model(model.getDefinition(), InsertOrderObjectList.create(model.getObjectCount()), null);

        for (int i = 0; i < model.getObjectCount(); i++) {

            SpatialInformationObject transformedObject = model.getObject(i).copySpatial();

            transformedObject.transform(transform, false);

            newModel.addNewObject(transformedObject, false);
        }

        return newModel;
    }

    /**
     * Rebuilds the bounds from the dataset. Invalid dataset bounds set dataBounds to empty bounds
     * tagged "4326" and return without touching resourceCRS, objectCRS or dataOrigin and without
     * invalidating the models. Valid bounds are reprojected into objectCRS, the origin becomes
     * their centre, and the data of every model is invalidated.
     */
    public final void updateBounds() throws Exception {

        SpatialBounds bounds = dataSet.getBounds();

        if (!bounds.isValid()) {
            dataBounds = new CRSSpatialBounds("4326", new SpatialBounds());
            return;
        }

        dataBounds = new CRSSpatialBounds(dataSet.getDataSetDescription().getCRS(), dataSet.getBounds());
        resourceCRS = dataBounds.getCRS();

        if (objectCRS == null) {
            // objectCRS is set only on the first call that finds valid bounds, so later updates
            // reuse the same metric plane.
            objectCRS = LocalGeoGraphicPlane.createMetricCRS(dataBounds.getCRS(), dataBounds.getBounds().getCenter3D());
        }

        Message.print("VectorDataSet", "The resource CRS is '" + resourceCRS + "'");
        Message.print("VectorDataSet", "The object CRS is '" + objectCRS + "'");

        dataBounds = dataBounds.transformTo(objectCRS);

        dataOrigin = OPoint3D.fromCoordinate(dataBounds.getBounds().getCenter3D(), false);

        invalidateAllData();
    }

    /**
     * The null check covers the call that comes from the constructor before the models list
     * exists.
     */
    public final void invalidateAllData() {

        if (models == null) {
            return;
        }

        for (VectorDataModel model : models) {
            model.invalidateAllData();
        }
    }
}
