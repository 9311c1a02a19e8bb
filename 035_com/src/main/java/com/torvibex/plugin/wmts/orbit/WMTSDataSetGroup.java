package com.torvibex.plugin.wmts.orbit;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbit.tool.image.database.ImageObject;
import com.torvibex.orbit.tool.image.database.ImageSpace;
import com.torvibex.orbit.tool.image.database.SingleImageDatabase;
import com.torvibex.orbitx.driver.geoimage.GeoImageDataSet;
import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wmts.model.WMTSCapabilities;
import com.torvibex.plugin.wmts.model.WMTSLayer;
import com.torvibex.plugin.wmts.model.WMTSVersion;
import com.torvibex.plugin.wms.orbit.BackgroundRequest;
import com.torvibex.plugin.wmts.request.WMTSGetCapabilities;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.tool.Versions;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.otm.FormatGeneric;
import com.torvibex.toolx.image.ext.otm.OTMReader;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;

/**
 * A WMTS server connection.
 */
public final class WMTSDataSetGroup implements DataSetGroup {

    /**
     * Location of group
     */
    private DataSetLocation location;

    /**
     * User name
     */
    private String userName;

    /**
     * Extra (non-standard) parameters
     */
    private Properties extraParameters;

    /**
     * Properties
     */
    private Properties properties;

    /**
     * CRS preferences
     */
    private CRSPreferences crsPreferences;

    /**
     * WMTS location (URL)
     */
    private String locationUrl;

    /**
     * URL downloader
     */
    private URLDownloader downloader;

    /**
     * Capabilities
     */
    private WMTSCapabilities capabilities;

    /**
     * Array of datasets
     */
    private WMTSDataSet[] dataSets;

    /**
     * List of open dataset names
     */
    private ArrayList<String> openDataSetNames;

    /**
     * List of background requests
     */
    private ArrayList<BackgroundRequest> backgroundRequests;

    /**
     * Build a WMTS database, as a set of WMTS datasets
     *
     * @param groupLocation  group location
     * @param groupUserName  user name
     * @param groupPassword  password
     * @param extraParameters extra parameters
     * @param properties properties
     * @param dataSetFilter if non null, only the dataset of this name is processed
     */
    public WMTSDataSetGroup(DataSetLocation groupLocation, String groupUserName, String groupPassword, Properties extraParameters, Properties properties, String dataSetFilter) throws Exception {

        // Save group location
        this.location = groupLocation;

        // Save non-standard parameters
        this.extraParameters = extraParameters;
        // This writes into the caller's Properties object. Because appendParameters adds every
        // entry to request URLs, Service=WMTS is sent with the capabilities request.
        this.extraParameters.setProperty("Service", "WMTS");

        // Save properties
        this.properties = properties;

        // Copy CRS preferences
        this.crsPreferences = new CRSPreferences(properties);

        // Determine user name, which must exist
        this.userName = groupLocation.getUserName();
        // The user name is required because it prefixes every dataset name as
        // "userName.layerIdentifier".
        if ((this.userName == null) || (this.userName.length() == 0)) {
            throw new RuntimeException("WMTSDataSetGroup : Missing 'UserName' in WMTS location " + groupLocation);
        }

        // Verbose
        Message.print("WMTSDataSetGroup", "Connecting WMTS server '" + this.userName + "' to '" + groupLocation.getLocation() + "'");
        Message.print("WMTSDataSetGroup", "As user '" + groupUserName + "'");

        // Save WMTS location (URL)
        this.locationUrl = groupLocation.getLocation();

        // Setup the URL downloader, using basic authentication if needed, and identifying TorviBex as user agent
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        // The Authorization header is sent only when a user name is given. Its value is "Basic "
        // followed by the Base64 of "user:password".
        if ((groupUserName != null) && (groupUserName.length() > 0)) {
            String userPasswordString = groupUserName + ":" + groupPassword;
            String authenticationString = Base64.toBase64(userPasswordString.getBytes()).toString();
            names.add("Authorization"); values.add("Basic " + authenticationString);
        }
        names.add("User-Agent"); values.add("TorviBex/" + Versions.CURRENT_VERSION);
        // Names and values are parallel arrays, so entry i of one pairs with entry i of the other.
        // Adding to one list without the other would misalign every later header.
        this.downloader = new URLDownloader(names.toArray(new String[0]), values.toArray(new String[0]));
        // Download logging is turned off for this group.
        this.downloader.setLog(false);

        // WMTS version to use in requests
        WSCVersion requestVersion = WMTSVersion.V100;

        // Verbose
        Message.print("WMTSDataSetGroup", "Requesting WMTS version " + requestVersion);

        // Get the WMTS capabilities document
        Document document;
        // The capabilities request goes to the base URL with the extra parameters appended. A null
        // document ends construction.
        if ((document = (new WMTSGetCapabilities(appendParameters(this.locationUrl), this.downloader)).sendRequest(requestVersion)) == null) {
            throw new RuntimeException("WMTSDataSetGroup : Unable to get the WMTS capabilities document from '" + appendParameters(this.locationUrl) + "'");
        }

        // Determine WMTS version in capabilities document
        WSCVersion responseVersion;
        if ((responseVersion = WMTSGetCapabilities.getVersion(document)) == null) {
            throw new RuntimeException("WMTSDataSetGroup : Unable to determine WMTS version in capabilities document: " + document);
        }

        // Verbose
        Message.print("WMTSDataSetGroup", "Received WMTS version " + responseVersion);

        // Check WMTS version received
        if (!responseVersion.same(requestVersion)) {
            // Only a response version that is the same as the requested one is accepted. Any other
            // version aborts construction, so no datasets are built.
            throw new RuntimeException("WMTSDataSetGroup : WMTS version not supported : " + responseVersion);
        }

        // Save the WMTS capabilities
        this.capabilities = new WMTSCapabilities(document.getDocumentElement(), responseVersion);

        // Determine preferred CRS for this group
        // The default value "" is explictly overriden to mean 'no preferred CRS'
        String preferredCRS = this.properties.getProperty("PreferredCRS", "").trim();
        // A blank or whitespace-only PreferredCRS becomes null, which is passed on as 'no
        // preferred CRS'.
        if (preferredCRS.length() == 0) {
            preferredCRS = null;
        }

        // Verbose
        Message.print("WMTSDataSetGroup", "Preferred CRS is '" + preferredCRS + "'");

        // Create the datasets of this group
        ArrayList<WMTSDataSet> addedDataSets = new ArrayList<WMTSDataSet>();
        Message.print("WMTSDataSetGroup", "Adding WMTS layers of '" + this.userName + "' as datasets");
        // A fresh empty list is passed so duplicate detection covers only this server's layers.
        // Identifiers are compared in lower case.
        addLayerDatasets(this.userName, this, addedDataSets, new ArrayList<String>(), this.capabilities, preferredCRS, this.crsPreferences, dataSetFilter);
        Message.print("WMTSDataSetGroup", "Added " + addedDataSets.size() + " layers");
        // The dataset array is fixed after construction. The listAll* methods return entries in
        // this same order.
        this.dataSets = addedDataSets.toArray(new WMTSDataSet[0]);

        // Initialize the list of open datasets
        this.openDataSetNames = new ArrayList<String>();

        // Initialize the list of background requests
        this.backgroundRequests = new ArrayList<BackgroundRequest>();
    }

    /**
     * Append the extra parameters to a request
     *
     * @param parameters the string containing all the arguments of the request (even null)
     * @return  the final parameter
     */
    private String appendParameters(String parameters) throws Exception{
        // With no extra parameters, the URL is returned unchanged.
        if(extraParameters==null){
            return parameters;
        }
        // Every extra parameter is added to the URL. The order comes from the property name set
        // and is not defined by Properties. A missing value is sent as an empty string.
        for (String parameter : extraParameters.stringPropertyNames()) {
            parameters = OGCRequest.addParameter(parameters, parameter, extraParameters.getProperty(parameter,""));
        }
        return parameters;
    }

    /**
     * Add the layers of the capabilities as datasets
     *
     * @param groupName  group name
     * @param group  in which group
     * @param dataSets  where to save datasets
     * @param addedLayerIds ArrayList of already added layer ids (unique)
     * @param capabilities  capabilities to use
     * @param preferredCRS  preferred CRS
     * @param crsPreferences CRS preferences
     * @param dataSetFilter if non null, only the dataset of this name is processed
     */
    private static ArrayList<WMTSDataSet> addLayerDatasets(String groupName, WMTSDataSetGroup group, ArrayList<WMTSDataSet> dataSets, ArrayList<String> addedLayerIds, WMTSCapabilities capabilities, String preferredCRS, CRSPreferences crsPreferences, String dataSetFilter) throws Exception {

        /**
         * Layers list (from the capabilities)
         */
        WMTSLayer[] layers = capabilities.getContents().getLayers();

        // Debug
        Message.print("WMTSDataSetGroup", "Found " + layers.length + " layers:");
        for (int i = 0; i < layers.length; i++) {
            Message.print("WMTSDataSetGroup", "Layer '" + layers[i].getIdentifier() + "'");
        }

        // The filter is matched case-insensitively against the full name "group.layer", not
        // against the bare layer identifier.
        if (dataSetFilter == null) {
            Message.print("WMTSDataSetGroup", "Adding all layers as datasets");
        } else {
            Message.print("WMTSDataSetGroup", "Only adding layer for dataset '" + dataSetFilter + "'");
        }

        // Add each layer as a dataset
        for (int i = 0; i < layers.length; i++) {

            /**
             * Identifier for current layer, and for current dataset
             */
            String layerIdentifier;

            /**
             * User name for current layer, and for current dataset
             */
            String layerUserName;

            // Get the current layer
            WMTSLayer cLayer = layers[i];

            // Get the identifier for this layer
            layerIdentifier = cLayer.getIdentifier();

            // Get the user name
            layerUserName = cLayer.getTitle();

            // Verbose
            Message.print("WMTSDataSetGroup", "Checking layer '" + layerIdentifier + "'");

            // Do not add twice the same layer
            if (addedLayerIds.contains(layerIdentifier.toLowerCase())) {

                // Verbose
                Message.print("WMTSDataSetGroup", "Skipping layer '" + layerIdentifier + "' : Duplicate name.");

            } else {

                // Take it into account for next duplicate name controls
                addedLayerIds.add(layerIdentifier.toLowerCase());

                // Create dataset name
                String dataSetName = groupName + "." + layerIdentifier;

                // If only one dataset is selected, ignore the others
                if ((dataSetFilter == null) || (dataSetFilter.equalsIgnoreCase(dataSetName))) {

                    // Verbose
                    Message.print("WMTSDataSetGroup", "Adding layer as dataset '" + dataSetName + "'");

                    // Derive the dataset size and extent from the FormatWMTS class
                    Point size = new Point(0, 0);
                    // size and extent are filled in by FormatWMTS.create. They are only read once
                    // a non-null format proves the layer can be queried.
                    OBounds2D extent = new OBounds2D();
                    // A null format means the server cannot be queried for this layer, and the
                    // layer is skipped silently apart from the log lines.
                    FormatGeneric format = FormatWMTS.create(capabilities, cLayer, preferredCRS, crsPreferences, size, extent);

                    // Create a dataset if we have a format (else we cannot query the server)
                    if (format != null) {

                        // Set the local cache name for FormatGeneric
                        format.setDiskCacheName(dataSetName);

                        // Get image size
                        int width = size.x;
                        // Width is the divisor of geoScale below, and the same scale is used on
                        // both axes. For example, an extent 360 units wide over 1024 px gives
                        // 0.3515625 units per pixel.
                        int height = size.y;

                        // Create a default geo-transform
                        AffineTransform geoTransform = ImageObject.createDefaultGeoTransform(width, height);

                        // Apply the extent to the geo transform
                        double geoScale = extent.getWidth() / width;
                        AffineTransform tmsLocationTransform = new AffineTransform();
                        // Translating by maxY minus height lands on minY, so the lower-left corner
                        // of the extent is the origin. With translate before scale, points are
                        // scaled first and then shifted. For example, an extent from (-180,-90)
                        // with width 360 and 1024 px maps default coordinates (x,y) to (-180 +
                        // 0.3515625x, -90 + 0.3515625y).
                        tmsLocationTransform.translate(extent.getMinX(), extent.getMaxY() - extent.getHeight());
                        tmsLocationTransform.scale(geoScale, geoScale);
                        // preConcatenate applies the extent transform after the default
                        // geo-transform, so pixel coordinates go through the default transform
                        // first and are then placed in the extent.
                        geoTransform.preConcatenate(tmsLocationTransform);

                        // Save the geo-transform in the format
                        format.setGeoReference(geoTransform);

                        // Create the image I/O driver to access the remote image
                        OTMReader reader = new OTMReader();
                        // The reader must be open on the format before its image info is read.
                        // Image index 0 is the only image in the single-image database built
                        // below.
                        reader.open(format);

                        // Get the image info
                        ImageInfo info = reader.getImageInfo(0);

                        // Build the image object, as usual
                        ImageObject image = new ImageObject(0, "dummy", width, height, info.getTransform(), reader);

                        // Build a dummy image space with the just built image
                        ImageSpace images = new ImageSpace(0, new ImageObject[]{image});

                        // Build a dummy image database with the just built image space
                        SingleImageDatabase database = new SingleImageDatabase("dummy.otm", new ImageSpace[]{images});

                        // Build the dataset... finally !
                        GeoImageDataSet dataSet = new GeoImageDataSet(dataSetName, database);

                        // Setup dataset description
                        DataSetDescription dataSetDescription = new DataSetDescription(dataSetName);
                        // The layer title becomes the user name, which lookupDataSet matches in
                        // its second pass.
                        dataSetDescription.setUserName(layerUserName);
                        dataSetDescription.setCRS(format.getCRS());
                        // The dataset is flagged as using remote resources, since every pixel
                        // comes from the WMTS server.
                        dataSetDescription.setUsesRemoteResources(true);

                        // Save dataset description
                        dataSet.setDataSetDescription(dataSetDescription);

                        // Save the dataset in the list
                        dataSets.add(new WMTSDataSet(group, dataSet));

                        // Verbose
                        Message.print("WMTSDataSetGroup", "Added dataset '" + dataSetName + "', '" + layerUserName + "' (CRS:" + dataSetDescription.getCRS() + ")");
                    }
                } else {

                    // Verbose
                    Message.print("WMTSDataSetGroup", "Skipping dataset '" + dataSetName + "'");
                }
            }
        }

        // Done : return the list of added datasets
        return dataSets;
    }

    /**
     * Retrieve a dataset, given its system or user name
     *
     * @param dataSetSystemName dataset name (system or user)
     * @return  the dataset, or null if not found
     */
    private WMTSDataSet lookupDataSet(String dataSetSystemName) throws Exception {

        // Search for a dataset with this name
        for (int i = 0; i < this.dataSets.length; i++) {

            // Get the current dataset
            WMTSDataSet cDataSet = this.dataSets[i];

            // Try to match the external name
            String externalName;
            // Every dataset is checked by external and system name before any user name is tried.
            // A system name therefore wins over an earlier dataset whose title happens to match.
            // Within each pass, the first match in array order is returned.
            if (((externalName = cDataSet.getExternalName()) != null) && (externalName.equalsIgnoreCase(dataSetSystemName))) {
                return cDataSet;
            }

            // Try to match the dataset system name
            if (cDataSet.getDataSetName().equalsIgnoreCase(dataSetSystemName)) {
                return cDataSet;
            }
        }

        // Or, search for a dataset with this user name
        for (int i = 0; i < this.dataSets.length; i++) {

            // Get the current dataset
            WMTSDataSet cDataSet = this.dataSets[i];

            // Check its user name
            DataSetDescription cDataSetDescription = cDataSet.getDataSetDescription();
            // Titles may repeat across layers, in which case the first dataset in array order
            // wins.
            if ((cDataSetDescription.getUserName() != null) && (cDataSetDescription.getUserName().equalsIgnoreCase(dataSetSystemName))) {
                return cDataSet;
            }
        }

        // Return null if not found
        Message.print("WMTSDataSetGroup", "Dataset '" + dataSetSystemName + "' not found in the WMTS dataset list");
        return null;
    }

    /**
     * Default dataset permissions
     *
     * @return  default dataset permissions
     */
    static DataSetPermissions defaultPermissions() {

        // All three permission flags are false.
        return new DataSetPermissions(false, false, false);
    }

    /**
     * Data set group location
     *
     * @return  location
     */
    public final DataSetLocation getLocation() {

        return this.location;
    }

    /**
     * List open data sets
     *
     * @return list of open data sets
     */
    public final DataSet[] listDataSets() throws Exception {

        // Get an array for data sets
        ArrayList<WMTSDataSet> dataSets;

        synchronized (this.openDataSetNames) {
            dataSets = new ArrayList<WMTSDataSet>(this.openDataSetNames.size());

            // Search for each open data set
            Iterator<String> iterator = this.openDataSetNames.iterator();
            while (iterator.hasNext()) {
                String cName = iterator.next();
                dataSets.add(lookupDataSet(cName));
            }
        }

        // Return the open data sets
        return dataSets.toArray(new DataSet[0]);
    }

    /**
     * Find a dataset, given its system or user name
     *
     * @param dataSetSystemName dataset name (system or user)
     * @return  the dataset server object, or null
     */
    @Override
    public final DataSet findDataSet(String dataSetSystemName) throws Exception {

        return lookupDataSet(dataSetSystemName);
    }

    /**
     * Get a dataset
     *
     * @param dataSetSystemName dataset name (system or user)
     * @return  dataset
     */
    public final DataSet getDataSet(String dataSetSystemName) throws Exception {

        // Get it
        DataSet dataSet;
        if ((dataSet = findDataSet(dataSetSystemName)) == null) {
            throw new RuntimeException("WMTSDataSetGroup : Dataset '" + dataSetSystemName + "' not found");
        }

        // Return it
        return dataSet;
    }

    /**
     * Open data set with default permissions
     *
     * @param dataSetSystemName dataset name (system or user)
     */
    public final DataSet openDataSet(String dataSetSystemName) throws Exception {

        // Names are stored exactly as passed and compared case-sensitively, while lookupDataSet
        // ignores case. Opening the same name twice keeps a single entry, so one close removes it.
        WMTSDataSet dataSet = lookupDataSet(dataSetSystemName);

        synchronized (this.openDataSetNames) {
            if ((dataSet != null) && !this.openDataSetNames.contains(dataSetSystemName)) {
                this.openDataSetNames.add(dataSetSystemName);
            }
        }

        return dataSet;
    }

    /**
     * Open data set using the specified permissions
     *
     * @param dataSetSystemName dataset name (system or user)
     * @param permissions       to use
     */
    public final DataSet openDataSetWithPermissions(String dataSetSystemName, DataSetPermissions permissions) throws Exception {
        // The permissions argument is not used. The result is the same as openDataSet.
        return openDataSet(dataSetSystemName);
    }

    /**
     * Close data set
     *
     * @param dataSetSystemName dataset name (system or user)
     */
    public final void closeDataSet(String dataSetSystemName) throws Exception {
        synchronized (this.openDataSetNames) {
            // Only an exactly equal name is removed. An unknown name leaves the list unchanged.
            this.openDataSetNames.remove(dataSetSystemName);
        }
    }

    /**
     * Execute a dataset operation
     *
     * @param operation to run
     * @return operation result
     */
    public final DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        // The operation receives this group and decides what to do with it.
        return operation.runOperation(this);
    }

    /**
     * Render a view
     *
     * @param requestId  request Id
     * @param viewDef    view definition to use
     * @param layerList list of layers to render
     * @param viewGr     graphics where the view will be rendered
     */
    public final void render(String requestId, ViewDefinition viewDef, LayerList layerList, ViewGraphics viewGr) throws Exception {

        // Use a render manager to render the view
        RenderManager renderManager = RenderManager.createForView(viewDef);
        // A new render manager is built from the view definition for every call. requestId is not
        // used.
        renderManager.render(this, layerList, viewGr);
    }

    /**
     * Render a dataset into a display buffer
     *
     * @param requestId   request Id
     * @param renderManager to render datasets
     * @param viewDef      view definition to use
     * @param layerList    layers to render in the datasets
     * @param displayBuffer to render into
     * @param parameters   shared view render parameters
     */
    public final void renderDisplayBuffer(String requestId, RenderManager renderManager, ViewDefinition viewDef, LayerList layerList, DisplayBuffer displayBuffer, TreeMap<String, Object> parameters) throws Exception {
        // The caller's render manager is used. viewDef and requestId are not passed on.
        renderManager.renderDisplayBuffer(this, layerList, displayBuffer, parameters);
    }

    /**
     * List all layers description
     *
     * @return all layers description
     */
    @Override
    public final DataSetDescription[] listAllDescriptions() throws Exception {

        // Get datasets descriptions
        DataSetDescription[] dataSetDescriptions = new DataSetDescription[this.dataSets.length];

        // Collect them
        for (int i = 0; i < this.dataSets.length; i++) {
            dataSetDescriptions[i] = this.dataSets[i].getDataSetDescription();
        }

        // Return them
        return dataSetDescriptions;
    }

    /**
     * List all layers permissions
     *
     * @return all layers permissions
     */
    public final DataSetPermissions[] listAllPermissions() throws Exception {

        // Get datasets permissions
        DataSetPermissions[] dataSetPermissions = new DataSetPermissions[this.dataSets.length];

        // Collect them
        for (int i = 0; i < this.dataSets.length; i++) {
            dataSetPermissions[i] = this.dataSets[i].getDataSetPermissions();
        }

        // Return them
        return dataSetPermissions;
    }

    /**
     * Close group
     */
    @Override
    public final void closeGroup() throws Exception {

        this.location = null;
        this.locationUrl = null;
        this.capabilities = null;
        this.dataSets = null;
        // The list is cleared rather than nulled because open and close synchronize on it. The
        // lookup methods dereference dataSets, which is null from here on, so the group cannot be
        // used after closing.
        this.openDataSetNames.clear();
    }
}
