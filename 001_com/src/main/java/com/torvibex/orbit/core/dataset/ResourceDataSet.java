package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.legend.dataset.LegendDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.DescriptorDataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.Classes;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.UsesRemoteResources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * Dataset that reads a resource through a ResourceDriver and layers extra data over it: an
 * optional '.prj' CRS, a '.ord' resource descriptor and an '.olg' legend file. With dynamic
 * reading, the driver serves each query and the descriptor is applied on the fly. With static
 * reading, models are buffered in memory once the dataset is opened for writing. The descriptor,
 * the file legend and the built description are each loaded lazily and cached until clearBuffers
 * or close resets them.
 */
public final class ResourceDataSet extends AbstractDataSet implements BufferedDataSet, ServerDataSet, MemoryUser, UsesRemoteResources {

    private DataSetDescription description;
    private String userName;
    private DataSetPermissions permissions;
    private String resourceName;
    private String descriptorPath;
    private String legendPath;
    private ResourceDriver driver;
    private DataSetDescription cachedDescription;
    /**
     * When non-null, this takes precedence over the built description in getDataSetDescription.
     * Neither clearBuffers nor close resets it.
     */
    private DataSetDescription overrideDescription;
    private ResourceDescriptor resourceDescriptor;
    /**
     * This is true once a lookup has been attempted, whether or not a file was found.
     */
    private boolean descriptorLoaded;
    private CRS crs;
    private Legend defaultLegend;
    private Legend fileLegend;
    private Legend userLegend;
    /**
     * This is true once a legend file lookup has been attempted, whether or not a file was found.
     */
    private boolean legendLoaded;
    /**
     * This is set only by openDataSet(true) on a statically read resource, or by setModelBuffer.
     * While non-null, openDataSet serves all data from it instead of the driver.
     */
    private Model[] modelBuffer;
    private boolean modelBufferDirty;
    private long accessTime;

    /**
     * Indicates if this dataset has been closed.
     */
    private boolean closed;

    /**
     * Creates a new resource dataset.
     * @param description Description of the newly created dataset
     * @param userName User name of the dataset
     * @param permissions Permissions of the newly created dataset
     * @param resourceName Resource that will be read and accessed using the newly created dataset
     * @param driverName Name of the driver to use opening the resource
     * (null for letting the driver be selected automatically)
     * @param descriptorPath Path of the resource descriptor (NULL if to be auto-detected)
     * @param legendPath Path of the resource legend file (NULL if to be auto-detected)
     * @throws Exception Runtime exception if the resource could not be opened
     */
    public ResourceDataSet(
            DataSetDescription description,
            String userName,
            DataSetPermissions permissions,
            String resourceName,
            String driverName,
            String descriptorPath,
            String legendPath
    ) throws Exception {

        super();

        // Checks arguments

        if (description == null) {
            throw new IllegalArgumentException("ResourceDataSet : Dataset description is null");
        }
        if (permissions == null) {
            throw new IllegalArgumentException("ResourceDataSet : Dataset permissions are null");
        }
        if (resourceName == null) {
            throw new IllegalArgumentException("ResourceDataSet : Resource name is null");
        }

        // Initializes fields

        this.description = description;
        this.userName = userName;
        this.permissions = permissions;
        this.resourceName = resourceName;
        this.descriptorPath = descriptorPath;
        this.legendPath = legendPath;

        // Creates a driver

        String driverClassName = driverName;

        // The driver lookup, openResource and the '.prj' path use only the plain resource name,
        // stripped of access properties. The legend and descriptor paths are derived from the full
        // resourceName instead.
        ExtendedResourceName name = new ExtendedResourceName(resourceName);
        String fileName = name.getResourceName();
        Properties properties = name.getAccessProperties();

        // An empty driver name is treated like null and triggers automatic selection.
        if ((driverClassName == null) || (driverClassName.length() == 0)) {

            // Looks for a proper driver

            ResourceDriverInfo[] allDriverInfos = ResourceDriverManager.getResourceDriverInfo();
            ResourceDriverInfo readInfo = ResourceDriverManager.findReadDriver(allDriverInfos, fileName);
            ResourceDriverInfo writeInfo = ResourceDriverManager.findWriteDriver(allDriverInfos, fileName);

            // Checks that a driver is available

            if ((readInfo == null) && (writeInfo == null)) {
                throw new RuntimeException(
                        "ResourceDataSet : Unable to find a resource driver for reading or writing of resource '" + fileName + "'"
                );
            }

            // Selects the read driver as the first priority, the write driver as the second priority

            ResourceDriverInfo chosenInfo = (readInfo == null) ? writeInfo : readInfo;
            driverClassName = chosenInfo.getClassName();
        }

        driverClassName = Classes.checkClassName(driverClassName);
        // Reflection needs a public no-argument constructor. A class that is not a ResourceDriver
        // fails here with a ClassCastException.
        this.driver = (ResourceDriver) Class.forName(driverClassName).newInstance();
        // The context is set before openResource, so the driver already has it while opening the
        // resource.
        this.driver.setContext(this);
        this.driver.openResource(null, fileName, properties);

        // Loads a '.prj' file if available

        if (Settings.get("orbit.dataset.prj.support", "false").equalsIgnoreCase("true")) {

            // '.prj' support is off unless the setting equals "true" in any letter case. For
            // example, resource "data/roads.shp" is looked up as "data/roads.prj".
            String prjFileName = Files.replaceExtension(fileName, "prj");

            if (FileSystem.fileExists(prjFileName)) {
                // This may leave crs null. In that case only the driver or the descriptor can
                // supply a CRS.
                this.crs = CRSFactory2.addFileCRS(prjFileName);
                if (this.crs != null) {
                    Message.print(
                            "ResourceDataSet",
                            "Using file CRS '" + prjFileName + "' code " + this.crs.getCode()
                    );
                }
            }
        }

        // Resource file opened without errors if we reached that point

        this.closed = false;
    }

    /**
     * Convenience constructor for creating a resource dataset with minimal input information.
     * @param resourceName Resource name to use (a file name in most cases)
     * @throws Exception Runtime exception if the dataset could not be created
     */
    public ResourceDataSet(String resourceName) throws Exception {
        // This uses full editing permissions, automatic driver selection and auto-detected
        // descriptor and legend paths, with the description named after the resource.
        this(
                new DataSetDescription(resourceName),
                (String) null,
                DataSetPermissions.FULL_EDITING,
                resourceName,
                (String) null,
                (String) null,
                (String) null
        );
    }

    /**
     * Indicates if the resource accessed by this dataset is read dynamically by its driver.
     * @return true if the data is read dynamically, false if it is read statically
     */
    private boolean isDynamicReading() {
        return driver.hasDynamicReading();
    }

    /**
     * Passes a legend to the dataset read by the resource driver.
     * @param legend Legend to set (can be null)
     */
    private void pokeLegend(Legend legend) {
        try {
            // This opens without buffering. Failures are only logged, so the caller goes on as if
            // the legend had been set.
            DataSet dataSet = openDataSet(false);
            Message.print("ResourceDataSet", "Poking legend to resource driver of '" + getDataSetName() + "'");
            dataSet.setLegend(legend);
        } catch (Exception exception) {
            Message.printWarning(
                    "ResourceDataSet",
                    "Failed to set the resource driver legend of '" + getDataSetName() + "'"
            );
        }
    }

    /**
     * Loads the legend associated with this resource.
     * Loads the legend only once, then returns it from an internal cache.
     * @param description Description of the dataset
     * @param definitions Model definitions of the dataset
     * @return Legend associated with this resource (null if no legend file found)
     */
    private Legend loadLegend(DataSetDescription description, ModelDefinition[] definitions) {

        // Checks if the legend has already been loaded

        if (this.legendLoaded) {
            return this.fileLegend;
        } else {
            // The flag is set before any work so that the pokeLegend call below, which reopens the
            // dataset and resolves the legend again, gets the cached value here instead of
            // recursing. A failed or missing file is not retried until clearBuffers or close
            // resets the flag.
            this.legendLoaded = true;
        }

        // Detects the legend file name

        ExtendedResourceName name = new ExtendedResourceName(this.resourceName);
        String fileName = name.getResourceName();
        Properties properties = name.getAccessProperties();

        String legendFileName = this.legendPath;

        if ((legendFileName == null) || (legendFileName.length() == 0)) {
            // When no path is given, the legend sits beside the resource. For example,
            // "data/roads.shp" gives "data/roads.olg". Meta mappings are applied to explicit and
            // derived paths alike.
            legendFileName = Files.replaceExtension(this.resourceName, "olg");
        }

        legendFileName = Settings.replaceMetaMappings(legendFileName);

        // Loads and adjusts legend

        this.fileLegend = null;

        // A missing file returns null without touching the driver. A read error instead leaves
        // fileLegend null and still pokes that null to the driver.
        if (FileSystem.fileExists(legendFileName)) {
            try {
                this.fileLegend = LegendStore.readLegend(legendFileName);
                if ((this.fileLegend != null) && (definitions != null)) {
                    this.fileLegend.adjustToModelDefinitions(description, definitions);
                }
            } catch (Exception exception) {
                Message.printError("ResourceDataSet", exception, "Error while reading legend");
            }
        } else {
            return null;
        }

        // Assigns the legend to the driver

        pokeLegend(this.fileLegend);

        return this.fileLegend;
    }

    /**
     * Resolves the legend associated with this resource using the following priority list :
     * 1 - The user legend if it exists
     * 2 - The legend file associated with the resource if it exists
     * 3 - The default generated legend
     * @param description Description of the dataset
     * @param definitions Model definitions of the dataset
     * @return Resolved legend (null if not legend is available)
     */
    private Legend resolveLegend(DataSetDescription description, ModelDefinition[] definitions) {

        // User has priority

        Legend legend;

        // The user legend wins over both the file legend and the default legend. The default
        // legend exists only once openDataSet or setModelBuffer has set it.
        if ((legend = this.userLegend) != null) {
            return legend;
        }

        // Then comes the file legend, if present

        if ((legend = loadLegend(description, definitions)) != null) {
            return legend;
        }

        // Returns the default legend if no other is available

        if ((legend = this.defaultLegend) != null) {
            return legend;
        }

        return null;
    }

    /**
     * Resolves the legend associated with this resource using the following priority list :
     * 1 - The user legend if it exists
     * 2 - The legend file associated with the resource if it exists
     * 3 - The default generated legend
     * @param description Description of the dataset
     * @param models Models of the dataset
     * @return Resolved legend (null if not legend is available)
     */
    private Legend resolveModelLegend(DataSetDescription description, Model[] models) {
        return resolveLegend(description, Model.getDefinitions(models));
    }

    /**
     * Passes a description to the dataset read by the resource driver.
     * @param description Description to set
     */
    private void pokeDescription(DataSetDescription description) {
        try {
            // This opens without buffering. Failures are only logged, so a driver that rejects the
            // description does not stop the caller.
            DataSet dataSet = openDataSet(false);
            Message.print("ResourceDataSet", "Poking dataset description to resource driver of '" + getDataSetName() + "'");
            dataSet.setDataSetDescription(description);
        } catch (Exception exception) {
            Message.printWarning(
                    "ResourceDataSet",
                    "Failed to set the resource driver dataset descriptor of '" + getDataSetName() + "'"
            );
        }
    }

    /**
     * Loads the resource descriptor of the dataset.
     * @return Loading resource descriptor (null if no descriptor file found)
     */
    private ResourceDescriptor loadResourceDescriptor() {

        // Checks if the descriptor has already been loaded

        if (this.descriptorLoaded) {
            return this.resourceDescriptor;
        } else {
            // The flag is set even when no descriptor file exists, so a missing or unreadable file
            // is probed only once until clearBuffers, close or setDataSetDescription resets it.
            this.descriptorLoaded = true;
        }

        // Reset cached description (may need updating when a new descriptor is loaded)

        this.cachedDescription = null;

        // Detects the descriptor file name

        ExtendedResourceName name = new ExtendedResourceName(this.resourceName);
        String fileName = name.getResourceName();
        Properties properties = name.getAccessProperties();

        String descriptorFileName = this.descriptorPath;

        if ((descriptorFileName == null) || (descriptorFileName.length() == 0)) {
            // When no path is given, the descriptor sits beside the resource. For example,
            // "data/roads.shp" gives "data/roads.ord".
            descriptorFileName = Files.replaceExtension(this.resourceName, "ord");
        }

        descriptorFileName = Settings.replaceMetaMappings(descriptorFileName);

        // Loads the descriptor

        this.resourceDescriptor = null;

        // A read error is only logged, and the descriptor then counts as absent until the loaded
        // flag is reset.
        if (FileSystem.fileExists(descriptorFileName)) {
            try {
                this.resourceDescriptor = ResourceDescriptor.read(descriptorFileName);
            } catch (Exception exception) {
                Message.printError("ResourceDataSet", exception, "Error while reading resource descriptor");
            }
        }

        if (this.resourceDescriptor != null) {
            Message.print("ResourceDataSet", "Read resource descriptor file '" + descriptorFileName + "'");
        }

        return this.resourceDescriptor;
    }

    /**
     * Builds the description for this dataset, starting from the default description
     * generated when building the dataset, and the data found in the descriptor
     * associated with this dataset, if it exists.
     * @return Description for this dataset
     */
    private DataSetDescription buildDescription() {

        // Checks if the description is already cached (avoids to rebuild it each time)

        DataSetDescription description;

        if ((description = this.cachedDescription) != null) {
            return description;
        }

        // Adds the CRS defined in the '.prj' file if any exists
        // Allows the resource descriptor to override it afterwards

        description = this.description.copy();
        // The .prj CRS is set before the descriptor runs, so a CRS given in the descriptor
        // overrides it.
        if (this.crs != null) {
            description.setCRS("" + this.crs.getCode());
        }

        // Adjusts the description using the resource descriptor if any exists

        ResourceDescriptor resourceDescriptor;

        if ((resourceDescriptor = loadResourceDescriptor()) != null) {
            try {
                // An empty definition array is passed, so only description-level settings apply
                // here. Model definitions are handled in applyResourceDescriptor.
                resourceDescriptor.run(description, new ModelDefinition[0]);
            } catch (Exception exception) {
                Message.printError("ResourceDataSet", exception, "Error while applying resource descriptor");
            }
        }

        // Adjusts the user name to match the one given in the constructor

        if (this.userName != null) {
            // The constructor's user name overrides any name set by the descriptor.
            description.setUserName(this.userName);
        }

        // Stores the new description in the cache
        this.cachedDescription = description;
        pokeDescription(this.cachedDescription);

        return description;
    }

    /**
     * Applies the model definitions described in the descriptor file on the given models.
     * Also resolves the legend for the models.
     * @param description Description of the dataset
     * @param models Models
     * @return Updated models, with their definition set
     * @throws Exception Runtime exception if the adjustements could not be done
     */
    private Model[] applyResourceDescriptor(DataSetDescription description, Model[] models) throws Exception {

        // Adjusts model definitions using the resource descriptor if any exists

        ResourceDescriptor resourceDescriptor;

        if ((resourceDescriptor = loadResourceDescriptor()) != null) {
            try {
                resourceDescriptor.processModelDefinitions(Model.getDefinitions(models), false);
            } catch (Exception exception) {
                Message.printError("ResourceDataSet", exception, "Error while applying resource descriptor");
            }
        }

        // The returned legend is discarded. The call still loads and adjusts the file legend on
        // first use, against the definitions the descriptor has adjusted, and passes it to the
        // driver.
        resolveModelLegend(description, models);

        return models;
    }

    /**
     * Reads the content of the resource associated with this dataset and builds a
     * dataset giving access to its data.
     * @param forWriting True if the models are to be buffered in memory when the resource is read statically
     * @return Dataset giving access to the data
     * @throws Exception Runtime exception if the data could not be read
     */
    private DataSet openDataSet(boolean forWriting) throws Exception {

        // If we alread have a valid model buffer, open it

        Model[] modelBuffer;

        if ((modelBuffer = this.modelBuffer) != null) {
            return new DataSetUnit(this.description, modelBuffer, resolveModelLegend(this.description, modelBuffer));
        }

        // Opens the resource to extract its content

        DataSet dataSet;

        try {
            dataSet = this.driver.readResource(forWriting);
        } catch (FileNotFoundException exception) {
            Message.printError("ResourceDataSet", "Could not find a resource of dataset '" + getDataSetName() + "', missing file is: " + exception.getMessage());
            // A missing file gives an empty dataset named after this one, so callers see no models
            // instead of an exception. Any other exception thrown by readResource still
            // propagates.
            dataSet = DataSetUnit.fromName(getDataSetName(), new Model[0], null);
        }

        // Adds some additional information to the resource description

        DataSetDescription descriptionA = dataSet.getDataSetDescription();
        // buildDescription returns the cached instance, so every setter below changes the
        // description that later getDataSetDescription calls return. Driver values only fill gaps:
        // a descriptor or .prj value is never replaced, except a null or default user name. The
        // remote resources flag is only ever switched on, never off.
        DataSetDescription descriptionB = buildDescription();

        if ((dataSet instanceof UsesRemoteResources) && (((UsesRemoteResources) dataSet).hasRemoteResources())) {
            descriptionB.setUsesRemoteResources(true); // Sets the remote resources flag if the dataset uses any
        }

        if (descriptionA != null) {

            String userName;
            String format;
            String dataType;
            long resourceSize;
            String crs;
            String[] additionalCRSs;

            if (((userName = descriptionA.getUserName()) != null) && ((descriptionB.getUserName() == null) || descriptionB.hasDefaultUserName())) {
                descriptionB.setUserName(userName);
            }

            if (((format = descriptionA.getStorageFormat()) != null) && (descriptionB.getStorageFormat() == null)) {
                descriptionB.setStorageFormat(format);
            }

            if (((dataType = descriptionA.getDataType()) != null) && (descriptionB.getDataType() == null)) {
                descriptionB.setDataType(dataType);
            }

            if (((resourceSize = descriptionA.getResourceSize()) != 0) && (descriptionB.getResourceSize() == 0)) {
                descriptionB.setResourceSize(resourceSize);
            }

            if (((crs = descriptionA.getCRS()) != null) && (descriptionB.getCRS() == null)) {
                descriptionB.setCRS(crs);
            }

            if (((additionalCRSs = descriptionA.getAdditionalCRSs()) != null) && (descriptionB.getAdditionalCRSs() == null)) {
                descriptionB.setAdditionalCRSs(additionalCRSs);
            }

            if (descriptionA.getUsesRemoteResources()) {
                descriptionB.setUsesRemoteResources(true);
            }
        }

        // Sets the default legend if necessary

        if (this.defaultLegend == null) {

            Legend legend;

            // Tries to get the legend provided by the resource driver

            if ((legend = dataSet.getLegend()) != null) {
                Message.print("ResourceDataSet", "Using resource driver legend for '" + getDataSetName() + "'");
                this.defaultLegend = legend;
            } else { // Generates a new default legend

                this.defaultLegend = LegendFactory.createDefaultDataSetLegend(dataSet);
            }
        }

        // Buffers the models with the resource descriptor applied if requested
        // and the resource is not read dynamically

        if (forWriting && !isDynamicReading()) {

            Model[] models = applyResourceDescriptor(this.description, ModelMerger.createModels(dataSet));
            this.modelBuffer = models;
            this.modelBufferDirty = false; // Flags the buffer as up to date

            return new DataSetUnit(this.description, models, resolveModelLegend(this.description, models));

        } else { // Otherwise applies the descriptor on-the-fly

            ResourceDescriptor resourceDescriptor;

            // Without a buffer, readResource runs on every call and the result is wrapped each
            // time. The descriptor wrapper goes first so that the legend is resolved against the
            // definitions it exposes. The legend wrapper is the outermost layer.
            if ((resourceDescriptor = loadResourceDescriptor()) != null) {
                dataSet = new DescriptorDataSet(resourceDescriptor, this.userName, dataSet);
            }

            Legend legend;
            if ((legend = resolveLegend(this.description, dataSet.getModelDefinitions())) != null) {
                dataSet = new LegendDataSet(dataSet, legend);
            }

            return dataSet;
        }
    }

    /**
     * Gets the name of this dataset.
     * @return Name of the dataset
     */
    @Override
    public final String getDataSetName() {
        return this.description.getDataSetName();
    }

    /**
     * Gets the description of this dataset.
     * @return Description of the dataset
     * @throws Exception Runtime exception if the resource could not be loaded
     */
    @Override
    public final DataSetDescription getDataSetDescription() throws Exception {
        checkClosed();
        // The dataset is opened first so that driver-derived fields are merged into the cached
        // description before it is returned.
        openDataSet(false); // Forces reading the data
        DataSetDescription overrideDescription;
        if ((overrideDescription = this.overrideDescription) != null) {
            return overrideDescription;
        } else {
            return buildDescription();
        }
    }

    /**
     * Sets the dataset description, overriding any other value.
     * @param description The new dataset description (must have the same name as the original description)
     * @throws Exception Runtime exception if the dataset could not be saved
     */
    @Override
    public final void setDataSetDescription(DataSetDescription description) throws Exception {
        checkClosed();
        // The name must match exactly, and a null description fails here with a
        // NullPointerException.
        if (!description.getDataSetName().equals(getDataSetName())) {
            throw new RuntimeException(
                    "ResourceDataSet : The dataset name of new description '" + description.getDataSetName() + "' does not match " +
                    "the current name '" + getDataSetName() + "'"
            );
        } else {
            this.overrideDescription = description;
            // The next loadResourceDescriptor call rereads the descriptor and drops the cached
            // description.
            this.descriptorLoaded = false; // Forces descriptor reloading at next call
            pokeDescription(this.overrideDescription);
        }
    }

    /**
     * Gets the permissions of this dataset.
     * @return Permissions of the dataset
     * @throws Exception Runtime exception if the resource could not be loaded
     */
    @Override
    public final DataSetPermissions getDataSetPermissions() throws Exception {
        checkClosed();
        return this.permissions;
    }

    /**
     * Lists the model definitions of this data set.
     * @return Model definitions
     * @throws Exception Runtime exception if the model definitions could not be obtained
     */
    @Override
    public final ModelDefinition[] getModelDefinitions() throws Exception {
        checkClosed();
        // Definitions are read without buffering. The count, bounds and query methods below open
        // with buffering, so on a static resource their first call loads all models into memory.
        return openDataSet(false).getModelDefinitions();
    }

    /**
     * Gets the model definition of the model having the given ID.
     * @param modelId Model id
     * @return Model definition
     * @throws Exception Runtime exception if the model definition could not be returned
     */
    @Override
    public final ModelDefinition getModelDefinition(long modelId) throws Exception {
        checkClosed();
        return openDataSet(false).getModelDefinition(modelId);
    }

    /**
     * Gets the total number of objects contained in this dataset.
     * @return Number of objects contained in the dataset
     * @throws Exception Runtime exception if the object count could not be found
     */
    @Override
    public final long getObjectCount() throws Exception {
        checkClosed();
        return openDataSet(true).getObjectCount();
    }

    /**
     * Gets the number of objects contained in the given model of the dataset.
     * @param modelId Model id
     * @return Number of objects contained in the given model
     * @throws Exception Runtime exception if the object count could not be found
     */
    @Override
    public final long getModelObjectCount(long modelId) throws Exception {
        checkClosed();
        return openDataSet(true).getModelObjectCount(modelId);
    }

    /**
     * Gets the bounding rectangle of the objects contained in this dataset.
     * @return Bounding rectangle of the objects contained in the dataset
     * @throws Exception Runtime exception if the bounding rectangle could not be computed
     */
    @Override
    public final SpatialBounds getBounds() throws Exception {
        checkClosed();
        return openDataSet(true).getBounds();
    }

    /**
     * Gets the bounding rectangle of the given model of the dataset.
     * @param modelId Model id
     * @return Bounding rectangle of the given model
     * @throws Exception Runtime exception if the bounding rectangle could not be computed
     */
    @Override
    public final SpatialBounds getModelBounds(long modelId) throws Exception {
        checkClosed();
        return openDataSet(true).getModelBounds(modelId);
    }

    /**
     * Gets the objects contained in the given model of the dataset that match the given view definition.
     * If dynamic reading is enabled, a 2D view without clip is clipped to the bounds of its work set.
     * @param modelId Model id
     * @param view View definition
     * @param preview Indicates that the model is to be loaded for preview reasons only
     * @param set Indicates if the object set is to be returned together with the model
     * @param attributeNames Names of the attributes to load into each object
     * @return Model iterator that iterates on the selected objects of the model
     * @throws Exception Runtime exception if the data could not be retrieved
     */
    @Override
    public final ModelIterator getModel(
            long modelId,
            ViewDefinition view,
            boolean preview,
            boolean set,
            AttributeNameList attributeNames
    ) throws Exception {

        checkClosed();

        ViewDefinition outgoingView = view;

        // With dynamic reading, a 2D view that has no clip is clipped to its work set bounds. Null
        // views, 3D views and views that already have a clip pass through unchanged.
        if (isDynamicReading()) {

            if (view == null) {

                outgoingView = null;

            } else if (outgoingView.is3D()) { // Lets 3D views pass through

            } else if (outgoingView.getClip() != null) { // Keeps the given clip

            } else { // Clips to the work set bounds, extended by a margin

                // The margin is 20 times the render-to-system scale. For example, a scale of 0.5
                // gives a margin of 10 system units.
                double chunk = outgoingView.getWorkSet().getRenderToSystemScale();
                SpatialBounds bounds = outgoingView.getWorkSet().getSpatialBounds();
                bounds.extendMargin(chunk * 20.0d, false);

                // The view is copied before the clip is set, so the caller's view is not changed.
                // The dataset restriction check below runs on the clipped view.
                outgoingView = outgoingView.copy();
                outgoingView.setClip(bounds);
            }
        }

        // Verifies against restrictions set on the dataset

        outgoingView = SpatialRestriction.checkQueryViewRestriction(outgoingView, getDataSetDescription());

        return openDataSet(true).getModel(modelId, outgoingView, preview, set, attributeNames);
    }

    /**
     * Gets the objects contained in the given model of the dataset that match the given query.
     * @param modelId Model id
     * @param objectIdRestriction Restriction on the object IDs
     * @param spatialRestriction Spatial restriction
     * @param attributeRestriction Attribute restriction
     * @param preview Indicates that the model is to be loaded for preview reasons only
     * @param set Indicates if the object set is to be returned together with the model
     * @param attributeNames Names of the attributes to load into each object
     * @return Model iterator that iterates on the selected objects of the model
     * @throws Exception Runtime exception if the data could not be retrieved
     */
    @Override
    public final ModelIterator getModel(
            long modelId,
            ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction,
            boolean preview,
            boolean set,
            AttributeNameList attributeNames
    ) throws Exception {
        checkClosed();
        spatialRestriction = SpatialRestriction.checkQuerySpatialRestriction(spatialRestriction, getDataSetDescription());
        return openDataSet(true).getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, preview, set, attributeNames);
    }

    /**
     * Gets the given objects from the given model of the dataset that match the given view definition.
     * @param modelId Model id
     * @param objectIds Object ids
     * @param view View definition
     * @return Spatial objects
     * @throws Exception Runtime exception if the spatial objects could not be retrieved
     */
    @Override
    public final SpatialInformationObject[] getObjects(
            long modelId,
            long[] objectIds,
            ViewDefinition view
    ) throws Exception {
        checkClosed();
        view = SpatialRestriction.checkQueryViewRestriction(view, getDataSetDescription());
        return openDataSet(true).getObjects(modelId, objectIds, view);
    }

    /**
     * Gets the given objects from the given model of the dataset that match the given attribute restriction
     * and the view definition.
     * @param modelId Model id
     * @param attributeRestriction Attribute restriction
     * @param view View definition
     * @return Spatial objects
     * @throws Exception Runtime exception if the spatial objects could not be retrieved
     */
    @Override
    public final SpatialInformationObject[] getObjects(
            long modelId,
            AttributeRestriction attributeRestriction,
            ViewDefinition view
    ) throws Exception {
        checkClosed();
        view = SpatialRestriction.checkQueryViewRestriction(view, getDataSetDescription());
        return openDataSet(true).getObjects(modelId, attributeRestriction, view);
    }

    /**
     * Gets the spatial objects in the given model that match the given query restrictions.
     * @param modelId Model id
     * @param objectIdRestriction Restriction on the object IDs
     * @param spatialRestriction Spatial restriction
     * @param attributeRestriction Attribute restriction
     * @return Spatial objects that match the query
     * @throws Exception Runtime exception if the model could not be retrieved
     */
    @Override
    public final SpatialInformationObject[] getObjects(
            long modelId,
            ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction
    ) throws Exception {
        checkClosed();
        spatialRestriction = SpatialRestriction.checkQuerySpatialRestriction(spatialRestriction, getDataSetDescription());
        return openDataSet(true).getObjects(modelId, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    /**
     * Indicates if the dataset supports changes in the dataset content.
     * @return True if the dataset supports changes
     * @throws Exception Runtime exception if the resource, carrying the data could not be opened
     */
    @Override
    public final boolean canApplyChanges() throws Exception {
        checkClosed();
        if (!this.permissions.isContentEditable()) {
            return false;
        }
        // With static reading, changes can always be applied, because they go to the buffered
        // models. With dynamic reading, the driver's dataset decides.
        if (isDynamicReading()) {
            return openDataSet(false).canApplyChanges();
        } else {
            return true;
        }
    }

    /**
     * Applies the given dataset changes.
     * The 'content editable' permission must be set to true.
     * @param changes Changes to apply
     * @param cancellable Flag passed on to the dataset applying the changes
     * @param statusList List of status nodes used to transmit warnings and errors
     * @return Result of the changes
     * @throws Exception Runtime error if the changes could not be applied
     */
    @Override
    public final DataSetChangeList applyChanges(DataSetChangeList changes, boolean cancellable, StatusList statusList) throws Exception {
        checkClosed();
        if (!this.permissions.isContentEditable()) {
            throw new RuntimeException(
                    "ResourceDataSet : The content of dataset '" + getDataSetName() + "' is not editable"
            );
        }
        // With dynamic reading, changes go straight to the driver's dataset. With static reading,
        // the dataset is opened with buffering and the changes go to the buffered models.
        if (isDynamicReading()) {
            return openDataSet(false).applyChanges(changes, cancellable, statusList);
        } else {
            return openDataSet(true).applyChanges(changes, cancellable, statusList);
        }
    }

    /**
     * Indicates if the dataset content can be replaced by external data.
     * @return True if the dataset structure is editable and the driver can write the resource
     * @throws Exception Runtime exception if the resource, carrying the data could not be opened
     */
    @Override
    public final boolean canSetContent() throws Exception {
        checkClosed();
        if (!this.permissions.isStructureEditable()) {
            return false;
        } else {
            return this.driver.canWriteResource();
        }
    }

    /**
     * Requests the dataset to store the data contained in a dataset.
     * The 'structure editable' permission must be set to true.
     * @param dataSet Data set that contains the new data to set
     * @param cancellable Flag passed on to the resource driver
     * @param statusList List of status nodes used to transmit warnings and errors
     * @throws Exception Runtime error if the content could not be written
     */
    @Override
    public final void setContent(DataSet dataSet, boolean cancellable, StatusList statusList) throws Exception {

        checkClosed();

        if (!this.permissions.isStructureEditable()) {
            throw new RuntimeException(
                    "ResourceDataSet : The structure of dataset '" + getDataSetName() + "' is not editable"
            );
        }

        // Sends the data to the driver for saving to disk

        this.driver.writeResource(dataSet, cancellable, statusList);

        // Clears the cached model buffer unless the flag is set

        if (!cancellable) {
            // The buffer is dropped only for a non-cancellable write. After a cancellable write,
            // the previous buffer stays in place.
            this.modelBuffer = null;
            this.modelBufferDirty = false;
        }
    }

    /**
     * Gets the legend assigned to this dataset.
     * Returns the default legend if no legend has been explicitly assigned.
     * @return Legend assigned to this dataset (null if not legend can be retrieved)
     * @throws Exception Runtime exception if the legend could not be retrieved
     */
    @Override
    public final Legend getLegend() throws Exception {
        checkClosed();
        // Opening with buffering makes sure the default legend and, for static resources, the
        // buffer exist before resolution.
        openDataSet(true); // Forces the legend to be retrieved from the driver, if any
        return resolveLegend(this.description, getModelDefinitions());
    }

    /**
     * Sets the legend to use for the dataset models.
     * The 'display editable' permission must be set to true.
     * @param legend Legend to use with the dataset models
     * @throws Exception Runtime exception if the legend could not be applied
     */
    @Override
    public final void setLegend(Legend legend) throws Exception {
        checkClosed();
        if (legend == null) {
            throw new IllegalArgumentException("ResourceDataSet : Cannot set a null legend on dataset '" + getDataSetName() + "'");
        }
        if (!this.permissions.isDisplayEditable()) {
            throw new RuntimeException("ResourceDataSet : The legend of dataset '" + getDataSetName() + "' is not editable");
        }
        // The user legend takes top priority in resolveLegend. It survives clearBuffers and is
        // dropped only by close.
        this.userLegend = legend;
        Model[] modelBuffer;
        if ((modelBuffer = this.modelBuffer) != null) {
            this.userLegend.adjustToModels(this.description, modelBuffer);
        }
        pokeLegend(legend);
    }

    /**
     * Gets the name of the resource that holds the actual data.
     * @return Name of the resource
     */
    @Override
    public final String getResourceName() {
        checkClosed();
        return this.resourceName;
    }

    /**
     * Gets specific information about the source resource.
     * @return Resource information
     * @throws Exception Runtime exception if the resource information could not be retrieved
     */
    @Override
    public final Properties getResourceInfo() throws Exception {
        checkClosed();
        Properties sourceInfo = openDataSet(false).getResourceInfo();
        Properties mergedInfo;
        if (sourceInfo == null) {
            mergedInfo = new Properties();
        } else {
            // The driver's properties become defaults, so getProperty still sees them while
            // setProperty leaves the driver's object unchanged.
            mergedInfo = new Properties(sourceInfo);
        }
        // SupportsAutoRead is added only when the driver does not report it. The value is "true"
        // or "false".
        if (mergedInfo.getProperty("SupportsAutoRead") == null) {
            mergedInfo.setProperty("SupportsAutoRead", "" + isDynamicReading());
        }
        return mergedInfo;
    }

    /**
     * Gets the resource descriptor associated with this dataset
     * @return Dataset descriptor (null if none defined)
     * @throws Exception Runtime exception if the resource descriptor could not be obtained
     */
    @Override
    public final ResourceDescriptor getResourceDescriptor() throws Exception {
        checkClosed();
        return loadResourceDescriptor();
    }

    /**
     * Gets the attribute table manager for that dataset.
     * @return Attribute table manager for this dataset
     * @throws Exception Runtime exception if the manager could not be retrieved
     */
    @Override
    public final AttributeTableManager getAttributeTableManager() throws Exception {
        checkClosed();
        return LocalAttributeTableManager.getInstance();
    }

    /**
     * Closes the resource and removes the data from local buffers.
     */
    @Override
    public final void close() {
        // The dataset is marked closed first. A driver failure while closing is only logged, and
        // every cache is reset either way. Calling close again skips the driver because it is
        // null. The description, permissions and override description are kept.
        this.closed = true;
        if (this.driver != null) {
            try {
                this.driver.closeResource();
            } catch (Exception exception) {
                Message.printError("ResourceDataSet", exception, "Error while closing resource");
            }
        }
        this.driver = null;
        this.cachedDescription = null;
        this.resourceDescriptor = null;
        this.descriptorLoaded = false;
        this.defaultLegend = null;
        this.fileLegend = null;
        this.userLegend = null;
        this.legendLoaded = false;
        this.modelBuffer = null;
        this.modelBufferDirty = false;
    }

    /**
     * Indicates if this dataset has been closed.
     * @return True if the dataset has been closed
     */
    @Override
    public final boolean isClosed() {
        return this.closed;
    }

    /**
     * Indicates if the buffering of models in memory is enabled for this dataset.
     * The buffering is enabled when the resource is not read dynamically.
     * @return True if the buffering of models in memory is enabled for this dataset, false otherwise
     */
    @Override
    public final boolean isModelBufferEnabled() {
        checkClosed();
        // Buffering is tied only to the driver reading statically. Permissions play no part.
        if (!isDynamicReading()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicates if the models are currently loaded in memory.
     * @return True if the models are loaded in memory, false otherwise
     */
    @Override
    public final boolean isModelBufferLoaded() {
        checkClosed();
        if (!isModelBufferEnabled()) {
            return false;
        } else {
            Model[] modelBuffer;
            if ((modelBuffer = this.modelBuffer) != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Gets the models that are currently in the dataset's buffer.
     * @return Buffered models (null if buffering is not enabled)
     * @throws Exception Runtime exception if the buffered models could not be read
     */
    @Override
    public final Model[] getModelBuffer() throws Exception {
        checkClosed();
        if (!isModelBufferEnabled()) {
            return null;
        } else {
            openDataSet(true); // Loads the buffer if necessary
            Model[] modelBuffer;
            return (modelBuffer = this.modelBuffer);
        }
    }

    /**
     * Sets the models to store into the dataset's buffer.
     * The 'structure editable' permission must be set to true.
     * @param models Models to load into the dataset
     * @param update Indicates if the buffered data is to be immdiately flushed to disk
     */
    @Override
    public final void setModelBuffer(Model[] models, boolean update) throws Exception {

        checkClosed();

        if (models == null) {
            throw new IllegalArgumentException("ResourceDataSet : The models are null");
        }
        if (!this.permissions.isStructureEditable()) {
            throw new RuntimeException(
                    "ResourceDataSet : Dataset '" + getDataSetName() + "' is not editable"
            );
        } else {
            // Clearing first resets the driver and every cache, so the descriptor and legend files
            // are reread for the new models. The user legend and override description survive.
            clearBuffers();
            this.defaultLegend = LegendFactory.createDefaultModelsLegend(this.description, models);
            models = applyResourceDescriptor(this.description, models);
            this.modelBuffer = models;
            // The buffer now differs from the resource until saveBuffers writes it or update is
            // true.
            this.modelBufferDirty = true;
            if (update) {
                saveBuffers();
            }
        }
    }

    /**
     * Saves the data contained in the dataset buffer.
     * @throws Exception Runtime exception if the the buffers could not be saved
     */
    @Override
    public final void saveBuffers() throws Exception {
        checkClosed();
        Model[] modelBuffer;
        // With no buffer, only a warning is printed and nothing is written.
        if ((modelBuffer = this.modelBuffer) == null) {
            Message.printWarning(
                    "ResourceDataSet",
                    "Dataset '" + getDataSetName() + " has no new data in memory to save to disk"
            );
        } else {
            DataSet dataSet = new DataSetUnit(this.description, modelBuffer, resolveModelLegend(this.description, modelBuffer));
            // The write is non-cancellable and uses a fresh status list, so warnings reported by
            // the driver are not returned to the caller. The dirty flag is left unchanged.
            this.driver.writeResource(dataSet, false, new StatusList());
        }
    }

    /**
     * Clears the data contained in the dataset buffer.
     */
    @Override
    public final void clearBuffers() {
        checkClosed();
        try {
            // A failed driver reset is only logged, and the caches are cleared anyway.
            this.driver.resetResource();
        } catch (Exception exception) {
            Message.printError("ResourceDataSet", exception, "Error while resetting resource driver");
        }
        this.cachedDescription = null;
        this.resourceDescriptor = null;
        this.descriptorLoaded = false;
        this.defaultLegend = null;
        this.fileLegend = null;
        this.legendLoaded = false;
        this.modelBuffer = null;
        this.modelBufferDirty = false;
    }

    /**
     * Gets the memory (in bytes) used by the buffered models.
     * If no models are buffered, 0 is returned.
     * @return Buffer memory allocated (bytes)
     */
    @Override
    public final long getBufferMemorySize() {

        checkClosed();

        Model[] modelBuffer;

        if ((modelBuffer = this.modelBuffer) == null) {
            return 0;
        }

        // Sums the size of each model

        long totalSize = 0;

        for (int n = 0; n < modelBuffer.length; n++) {
            // This is the sum of each buffered model's byte size, and it is 0 when no buffer is
            // loaded.
            totalSize += modelBuffer[n].getByteSize();
        }

        return totalSize;
    }

    /**
     * Gets the time at which the dataset was last accessed.
     * @return Access time
     */
    @Override
    public final long getAccessTime() {
        return this.accessTime;
    }

    /**
     * Sets the access time for this dataset.
     * @param accessTime Access time
     */
    @Override
    public final void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    /**
     * Updates the access time of this dataset to now.
     */
    @Override
    public final void updateAccessTime() {
        // Milliseconds since the epoch. setAccessTime accepts any value.
        this.accessTime = System.currentTimeMillis();
    }

    /**
     * Indicates if this dataset uses remote resources.
     * @return True if the dataset uses remote resources
     */
    @Override
    public final boolean hasRemoteResources() {
        DataSet dataSet;
        try {
            // Exceptions from opening are wrapped in a RuntimeException because this method
            // declares none.
            if (!((dataSet = openDataSet(false)) instanceof UsesRemoteResources)) {
                return false;
            } else {
                return ((UsesRemoteResources) dataSet).hasRemoteResources();
            }
        } catch (Exception exception) {
            throw new RuntimeException("ResourceDataSet : Error while checking remote resources", exception);
        }
    }

    /**
     * Gets the server dataset group of the dataset read by the resource driver.
     * @return The dataset group (null if the read dataset is not a server dataset)
     * @throws Exception Runtime error if the group could not be obtained
     */
    @Override
    public final DataSetGroup getServerDataSetGroup() throws Exception {
        DataSet dataSet;
        // Null means the driver's dataset is not a ServerDataSet.
        if (!((dataSet = openDataSet(false)) instanceof ServerDataSet)) {
            return null;
        }
        ServerDataSet serverDataSet;
        return (serverDataSet = (ServerDataSet) dataSet).getServerDataSetGroup();
    }

    /**
     * Adds the memory associated with this dataset to the given memory usage node.
     * @param use Memory usage node
     */
    @Override
    public final void addMemoryUse(MemoryUse use) {
        MemoryUse subNode;
        // The driver's usage is reported under "ResourceDriver" only if it is a MemoryUser, which
        // also skips it once close has cleared the driver. Each buffered model is reported as
        // "Model <id>" with its byte size.
        if (this.driver instanceof MemoryUser) {
            ((MemoryUser) this.driver).addMemoryUse(use.add("ResourceDriver"));
        }
        Model[] modelBuffer;
        if ((modelBuffer = this.modelBuffer) != null) {
            subNode = use.add("BufferedModels");
            for (Model model : modelBuffer) {
                subNode.add("Model " + model.getId(), model.getByteSize());
            }
        }
    }
}
