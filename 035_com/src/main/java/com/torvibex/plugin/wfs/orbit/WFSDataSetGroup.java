package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.plugin.gml.model.GMLGeometryPropertyType;
import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wfs.model.WFSCapabilities;
import com.torvibex.plugin.wfs.model.WFSFeatureType;
import com.torvibex.plugin.wfs.model.WFSFeatureTypeList;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.request.WFSGetCapabilities;
import com.torvibex.plugin.wfs.request.WFSOperationContext;
import com.torvibex.plugin.wsc.model.WSCConstraint;
import com.torvibex.plugin.wsc.model.WSCExtendedCapabilities;
import com.torvibex.plugin.wsc.model.WSCOperation;
import com.torvibex.plugin.wsc.model.WSCOperationsMetadata;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.login.AccessTokenLogin;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Manager for one #WFS connection and its associated capabilities
 * document and list of WFSDataSets (i.e. typeNames/featureTypes).
 *
 * Only the feature types listed in the capabilities document
 * are turned into datasets.
 * 
 * Basic WFS file structure: 
 *
 * <WFS_Capabilities version="1.1.0" Xmlns="http://www.opengis.net/wfs/1.1.0">
 *   <ows:ServiceIdentification>
 *   <ows:ServiceProvider>
 *   <ows:OperationsMetadata>
 *   <FeatureTypeList>
 *     <Operations>
 *       <Query>
 *       <Insert>      Only for transactional services
 *       <Update>
 *       <Delete>
 *     </Operations>
 *     <FeatureType>   Name,Title,Abstract,Keywords,DefaultSRS,MetadataURL,OutputFormats,WGS84BoundingBox
 *     <FeatureType>
 *   </FeatureTypeList>
 *   <ogc:Filter_Capabilities>
 * </WFS_Capabilities>
 */
public final class WFSDataSetGroup implements DataSetGroup {

    /**
     * Oldest accepted version; connect() rejects any capabilities version before this one.
     */
    public static final WSCVersion V110 = new WSCVersion(1, 1, 0);

    /**
     * Shared by all instances; the first generated name is "WFS#1".
     */
    private static int serverNameCounter = 1;

    private DataSetLocation location;

    /**
     * Set to true after the initial connection to the server,
     * i.e. after calling connect().
     */
    private boolean connected = false;

    /**
     * Additional URL request parameters, added to WFS GET 
     * requests.
     */
    private Properties requestParameters;

    /**
     * Additional properties ('Is3D', ...) that control how to read 
     * the data.
     */
    private Properties properties;

    /**
     * When the name of a single dataset is given, only that dataset
     * is relevant. If it is not found, the capabilities are printed.
     */
    private String singleDataSetName;
    
    /**
     * Login from the connection properties.
     */
    private String userName;

    /**
     * URL for the OGC WFS server, without the request arguments. 
     */
    private String serverUrl;

    /**
     * OAuth login providing a bearer access token.
     */
    private com.torvibex.tool.login.AccessTokenLogin login;

    /**
     * Basic authentication credentials string, the Base64 of the 
     * "user:password" string. Set using the setCredentials(user,password)
     * method.
     */ 
    private String basicCredentials;

    /**
     * Coordinate reference system preferences.
     */
    private CRSPreferences crsPreferences;

    /**
     * Downloader for all WFS requests, with preset headers.
     */
    private HTTPDownloader downloader;

    private WFSCapabilities capabilities;
    private WFSDataSet[] dataSets;
    private ArrayList<String> openDataSetNames;


    /**
     * The name of a single dataset may be null, meaning every listed feature type becomes a
     * dataset.
     */
    public WFSDataSetGroup(DataSetLocation location, Properties requestParameters,
            Properties properties, String singleDataSetName)  throws Exception{
        
        this.location = location;
        this.requestParameters = requestParameters;
        this.properties = properties;
        this.singleDataSetName = singleDataSetName;

        // A caller-supplied "Service" value is kept; only a missing one defaults to WFS.
        if (this.requestParameters.getProperty("Service")==null) {
            this.requestParameters.setProperty("Service","WFS");
        }

        this.userName = location.getUserName();
        // The user name is required because it becomes the prefix of every dataset name, e.g.
        // "osm.roads".
        if (!Strings.hasText(this.userName)) {
            throw new RuntimeException("WFSDataSetGroup : Missing 'UserName' in WFS location "+location);
        }

        this.serverUrl = location.getLocation();
        this.crsPreferences = new CRSPreferences(this.properties);

        Message.print("WFSDataSetGroup", "Connecting to WFS server '" + this.userName + "' to '" +
            this.serverUrl + "'");

        Message.print("WFSDataSetGroup","Is 3D? "+is3D());
        Message.print("WFSDataSetGroup","Ignore DCP? "+getFlagIgnoreDCP());

        // The User-Agent header is set once here; the Authorization header is set again before
        // every request by getConfiguredDownloader().
        this.downloader = new HTTPDownloader();
        this.downloader.getDefaultRequestHeaders().setProperty(
            "User-Agent", "TorviBex/"+Versions.CURRENT_VERSION);
        this.capabilities = null;
        this.dataSets = null;
        this.openDataSetNames = new ArrayList<String>();
    }


    /**
     * Set the login credentials. This is difficult to do
     * from the Factory, so we use a separate method.
     * Credentials are only set when the password is not empty.
     */
    public final void setCredentials(String username, String password) {
        // The OAuth login is cleared first because applyAuthorization() prefers it over Basic
        // credentials. With an empty password, basicCredentials is not touched.
        this.login = null;
        if (username!=null && Strings.getLength(password)>0) {
            Message.print("WFSDataSetGroup", "Setting credentials for user '"+username+"'");

            // The UTF-8 bytes of "user:password" are Base64-encoded; for example "a:b" becomes
            // "YTpi".
            String usernameAndPassword = username+":"+password;
            byte[] data = Strings.stringToBytes(usernameAndPassword,"UTF-8");
            String encodedString = Numbers.encodeBase64( data );
            this.basicCredentials = encodedString;
        }
    }

    /**
     * Set the OAuth login used for bearer authorization.
     */
    public final void setLogin(com.torvibex.tool.login.AccessTokenLogin login) {
        Message.print("WFSDataSetGroup", "Setting login.");
        this.login = login;
    }

    
    /**
     * Prepare for an HTTP request using basic credentials
     * or an OAuth login.
     * 
     * The OAuth login is preferred when available; otherwise
     * the Basic credentials set using setCredentials() are used.
     * Without either, the 'Authorization' header is removed.
     */
    private final void applyAuthorization() {
        String authorization = null;
        // A login wins over Basic credentials when both are set, and its token is read again for
        // each prepared request.
        if (login!=null) {
            String token = login.getAccessToken();
            authorization = "Bearer "+token;
        }
        else if (this.basicCredentials!=null) {
            authorization = "Basic "+this.basicCredentials;
        }
        if (authorization!=null) {
            downloader.getDefaultRequestHeaders().setProperty("Authorization", authorization);
        }
        else {
            // The downloader is shared by all requests, so the header is removed explicitly rather
            // than left over from an earlier request.
            downloader.getDefaultRequestHeaders().remove("Authorization");
        }
    }



    public final static String generateUniqueServerName() {
        // Post-increment: returns the current counter value, then advances it, giving WFS#1,
        // WFS#2, ...
        return "WFS#"+(serverNameCounter++);
    }


    /**
     * Connect to the WFS server and read the capabilities.
     * You must call this method only once on each instance.
     */
    public final WFSDataSetGroup connect() throws Exception {

        // The flag is set before any network access, so a connect() that fails cannot be retried
        // on the same instance.
        if (connected) {
            throw new RuntimeException("WFSDataSetGroup: connect() cannot be called twice. ");
        }
        connected = true;

        // request WFS version 2.0.0 or 1.1.0
        WSCVersion[] baseversions = new WSCVersion[] { WFSVersion.V200, WFSVersion.V110 };
        Message.print("WFSDataSetGroup", "Requesting WFS version "+Arrays.toString(baseversions));
        WFSGetCapabilities getcapabilities = new WFSGetCapabilities(baseversions);

        WFSOperationContext context = new WFSOperationContext();
        // No operations metadata exists before the capabilities are read, so a placeholder
        // operation stands in for GetCapabilities.
        WSCOperation getcapabilitiesOperation = WSCOperation.createFake("GetCapabilities");
        context.metadata = getcapabilitiesOperation;

        // The GetCapabilities URL carries the extra request parameters, including the default
        // Service=WFS.
        String getcapabilitiesUrl = this.addRequestParameters(this.serverUrl);
        context.url = getcapabilitiesUrl;

        // Authorization headers are applied before the capabilities request as well.
        HTTPDownloader downloader = getConfiguredDownloader();
        WFSCapabilities capabilities = WFSGetCapabilities.run(downloader, context, getcapabilities);
        if (capabilities==null) {
            throw new RuntimeException("WFSDataSetGroup : Unable to get the WFS capabilities document from '"+
                this.serverUrl+"'");
        }
        WSCVersion version = capabilities.getVersion();
        if (version==null) {
            throw new RuntimeException("WFSDataSetGroup : Unable to determine WFS version in capabilities document: "+
                capabilities);
        }
        Message.print("WFSDataSetGroup", "Received WFS version "+version);
        // Versions 1.1.0 and 2.0.0 pass this check; anything older stops the connection.
        if (version.before(V110)) {
            throw new RuntimeException("WFSDataSetGroup : WFS version too old: "+version);
        }

        /*
         * Add the version parameter in the main url, so that further requests
         * will use the right version, i.e. we add "version=1.1.0" to 
         * the initial URL of this DataSetGroup.
         */
        this.serverUrl = OGCRequest.addParameter(this.serverUrl, "version", version.getString());

        this.capabilities = capabilities;

        /*
         * Check if the service axis are inverted (lat,lon) 
         * instead of the usual (lon,lat).
         */
        boolean serviceAxisIsSwapped = false;
        WSCOperationsMetadata operationsMetadata = this.capabilities.getOperationsMetadata();
        // Each level may be absent, and any missing level leaves the axis order unswapped.
        WSCExtendedCapabilities extendedCapabilities = (operationsMetadata!=null ? operationsMetadata.getExtendedCapabilities() : null);
        WSCConstraint serviceAxisOrderForSwappableSRS = (extendedCapabilities!=null ? extendedCapabilities.findConstraint("serviceAxisOrderForSwappableSRS") : null);
        String axis = (serviceAxisOrderForSwappableSRS!=null ? serviceAxisOrderForSwappableSRS.getValue() : null);
        if (axis!=null) {
            // service axis alignment
            serviceAxisIsSwapped = Strings.equalsIgnoreCase(axis,"latitude,longitude");
        }
        if (serviceAxisIsSwapped) {
            String[] propertyNames = this.properties.stringPropertyNames().toArray(new String[0]);
            boolean hasYX = Strings.listContains(propertyNames, "swap_axis");
            if (hasYX) {
                String list = this.properties.getProperty("swap_axis");
                // An existing list is extended, e.g. "3857" becomes "3857,4326". An entry already
                // present is appended again.
                list = list+",4326";
                this.properties.setProperty("swap_axis", list);
            }
            else {
                this.properties.setProperty("swap_axis", "4326");
            }
            String msg = "Adding '4326' to swap_axis list due to serviceAxisOrderForSwappableSRS";
            Message.print("WFSDataSetGroup", msg);
        }

        // Rebuilt because the one made in the constructor does not see the swap_axis change made
        // above.
        this.crsPreferences = new CRSPreferences(this.properties);

        // Runs after capabilities and CRS preferences are final, so getCapabilities() and
        // getCRSPreferences() return the updated values during dataset creation.
        this.dataSets = createDataSets(this.userName, this, this.capabilities, this.singleDataSetName);

        // A single dataset that is not found is only reported. connect() still returns, with an
        // empty dataset list.
        if (this.singleDataSetName!=null && this.dataSets.length==0) {
            String msg = "Single dataset '"+this.singleDataSetName+"' not found. The capabilities are:";
            Message.print("WFSDataSetGroup",msg);
            XMLDocuments.printNode(this.capabilities.getElement());
        }        

        return this;
    }


    /**
     * Flag controlling whether the namespace prefixes are stripped
     * from the feature type names.
     * Read from the property "RemoveNamespaces".
     * Default is false.
     */
    public final boolean getFlagRemoveNamespaces() {
        if (this.properties==null) {
            return false;
        }
        String v = this.properties.getProperty("RemoveNamespaces", null);
        return Numbers.getBoolean(v, false);
    }


    /**
     * Ignore the DCP sections of the Operations in capabilities?
     * Read from the property "IgnoreDCP".
     * Default is false.
     */
    public final boolean getFlagIgnoreDCP() {
        if (this.properties==null) {
            return false;
        }
        String v = this.properties.getProperty("IgnoreDCP", null);
        return Numbers.getBoolean(v, false);    
    }


    /**
     * Flag controlling whether the GML geometries in the features are
     * 2D or 3D. Read from the property "Is3D".
     * Default is false.
     */
    public final boolean is3D() {
        if (this.properties==null) {
            return false;
        }
        String v = this.properties.getProperty("Is3D", null);
        return Numbers.getBoolean(v, false);
    }

    /**
     * When the geometry type is not declared, use this as a 
     * fallback. Read from the property "FallbackGeometryPropertyType".
     * Default is "PointPropertyType".
     */
    public final String getFallbackGeometryType() {
        if (this.properties==null) {
            return "PointPropertyType";
        }
        String type = this.properties.getProperty("FallbackGeometryPropertyType", null);
        // A missing or unaccepted type falls back to PointPropertyType.
        return GMLGeometryPropertyType.sanitize(type, "PointPropertyType");
    }

    public final String getServerURL() {
        return this.serverUrl;
    }


    public final String getFullServerURL() {
        String url = this.getServerURL();
        url = this.addRequestParameters(url);
        return url;
    }

    
    /**
     * Extends a WFS URL adding all additional request arguments.
     * If you already have a URL with "?arguments" use OGCRequest.addParameter()
     * to add additional arguments.
     */
    public final String addRequestParameters(String url) {
        if (this.requestParameters==null) {
            return url;
        }
        // Each parameter is appended through OGCRequest.addParameter. stringPropertyNames() also
        // includes names from the Properties defaults.
        String[] names = this.requestParameters.stringPropertyNames().toArray(new String[0]);
        for (String name : names) {
            String value = this.requestParameters.getProperty(name,"");
            url = OGCRequest.addParameter(url,name,value);
        }
        return url;
    }   


    final WFSCapabilities getCapabilities()  {
        return this.capabilities;
    }


    /* package */ final WSCOperation findOperation2(String operationNameAndType) {
        // Call only after connect() has set the capabilities.
        WSCOperationsMetadata opmetadata = capabilities.getOperationsMetadata();
        return opmetadata.findOperation(operationNameAndType);
    }


    /**
     * Prepare the HTTP downloader for a new request, setting
     * the appropriate headers for authorization if needed.
     */
    /* package */ final HTTPDownloader getConfiguredDownloader() {
        // The same downloader instance is returned every time; only its Authorization header
        // changes.
        applyAuthorization();
        return downloader;
    }


    /**
     * Create the datasets associated with the feature types
     * listed in the capabilities document.
     */
    private static final WFSDataSet[] createDataSets(
            String userName, WFSDataSetGroup dsgroup, WFSCapabilities capabilities, String singleDataSetName) throws Exception {
        
        WFSFeatureTypeList l = capabilities.getFeatureTypeList();
        WFSFeatureType[] featureTypes = l.getFeatureTypes();

        ArrayList<WFSDataSet> dataSets = new ArrayList<WFSDataSet>();

        Message.print("WFSDataSetGroup", "Adding "+featureTypes.length+" WFS feature types");
        Message.print("WFSDataSetGroup", "Single dataset is '"+singleDataSetName+"'");

        /*
         * When the single dataset name has the form "AAA.[Index]",
         * parse the corresponding index (all indices are counted from zero).
         */
        int singleDataSetIndex = -1;
        if (singleDataSetName!=null) {
            // For "osm.[2]" the text after the first '.' is "[2]", giving index 2. A non-numeric
            // value inside the brackets makes parseInt throw.
            int k = Strings.indexOf(singleDataSetName, ".")+1;
            String suffix = Strings.substringFrom(singleDataSetName, k);
            if (Strings.startsWith(suffix, "[") && Strings.endsWith(suffix, "]")) {
                singleDataSetIndex = Integer.parseInt(Strings.trim(Strings.substring(suffix, 1, Strings.getLength(suffix) - 1)));
            }
            Message.print("WFSDataSetGroup", "Single dataset index is "+singleDataSetIndex);
        }

        /*
         * For debugging: print the list of feature names and titles
         * found in the capabilities file.
         */
        Message.print("WFSDataSetGroup", "WFS features:");
        for (int i=0; i<featureTypes.length; i++) {
            WFSFeatureType featureType = featureTypes[i];
            String featureName = featureType.getName();
            // The flag is read again for every feature type, here and in the loop below.
            if (dsgroup.getFlagRemoveNamespaces()) {
                featureName = XMLUtil.stripPrefix(featureName);
            }
            String featureTitle = featureType.getTitle();
            String msg = "WFS feature "+i+": '"+featureName+"', title '"+featureTitle+"'";
            Message.print("WFSDataSetGroup", msg);
        }        

        WSCVersion version = capabilities.getVersion();
        // Per the WFS standard, 1.1.0 names the CRS elements DefaultSRS/OtherSRS and 2.0.0 names
        // them DefaultCRS/OtherCRS.
        boolean usingWFS200 = version.sameOrAfter(WFSVersion.V200);
        String[] additionalCRS = null;

        for (int i=0; i<featureTypes.length; i++) {
            
            WFSFeatureType featureType = featureTypes[i];
            String featureName = featureType.getName();
            if (dsgroup.getFlagRemoveNamespaces()) {
                featureName = XMLUtil.stripPrefix(featureName);
            }

            String featureTitle = featureType.getTitle();

            String prefix = userName;
            // With user "osm" and feature "ns:roads" this gives "osm.ns:roads". With
            // RemoveNamespaces it gives "osm.roads".
            String orbitName = prefix + "." + featureName; 
            DataSetDescription description = new DataSetDescription(orbitName);
            description.setUserName(featureTitle);

            description.setUsesRemoteResources(true);
            String defaultCRS;

            // get default CRS
            if (!usingWFS200) {
                defaultCRS = featureType.getDefaultSRS();
                description.setCRS(CRSUtil.parseOrbitCRS(defaultCRS));
            }
            else { // usingWFS200
                defaultCRS = featureType.getDefaultCRS();
                description.setCRS(CRSUtil.parseOrbitCRS(defaultCRS));
            }
            // get additionalCRS
            if (!usingWFS200) {
                additionalCRS = featureType.getOtherSRS();
            }
            else { // usingWFS200
                additionalCRS = featureType.getOtherCRS();
            }

            // Parse the additional CRS list and store in description meta-info 
            // (description.setAdditionalCRSs)
            String[] additionalORBITCRS = CRSUtil.getOrbitCRSNames(additionalCRS);
            description.setAdditionalCRSs(additionalORBITCRS);
            
            boolean accepted = true;

            /*
             * Check if a single dataset was requested,
             * and refuse the other datasets if that is the case. We do this
             * by comparing names and indices.
             */
            if (accepted && singleDataSetName!=null) {
                // The index is the zero-based position in the full feature type list, counted
                // before any filtering; the text before the dot is not compared.
                if (singleDataSetIndex>=0) {
                    accepted = (i==singleDataSetIndex);
                }
                else {
                    // A name matches the full prefixed dataset name or the feature title, ignoring
                    // case. The bare feature name alone does not match.
                    String target = singleDataSetName;
                    accepted = false;
                    String name = description.getDataSetName();
                    if (!accepted && name.equalsIgnoreCase(target)) {
                        accepted = true;
                    }
                    String username = description.getUserName();
                    if (!accepted && username!=null && username.equalsIgnoreCase(target)) {
                        accepted = true;
                    }
                }
            }

            if (!accepted) {
                continue;
            }

            Message.print("WFSDataSetGroup", "Adding WFS feature "+i+": '"+featureName+
                "', title '"+featureTitle+"'");

            Message.print("WFSDataSetGroup", "Feature dataset name is '"+orbitName+"'");
            Message.print("WFSDataSetGroup", "WFS has CRS '"+description.getCRS()+"' ("+additionalCRS.length+" others)");
            Message.print("WFSDataSetGroup", "WFS has "+description.getAdditionalCRSs().length+" additional CRSs ("+
                    Strings.join(description.getAdditionalCRSs(),",")+")");
           
            WFSDataSet ds = new WFSDataSet(dsgroup, featureType, description);
            // Blocks connect() until each dataset reports it is ready, one after another.
            dataSets.add(ds.getReadyPromise().waitFor());
        }
        
        Message.print("WFSDataSetGroup", "Added "+dataSets.size()+" feature types");

        return dataSets.toArray(new WFSDataSet[0]);
    }


    /**
     * Coordinate reference system preferences mapper.
     */
    public final CRSPreferences getCRSPreferences() {
        return this.crsPreferences;
    }


    public final WFSDataSet[] getAvailableDataSets() {
        return this.dataSets;
    }

    /**
     * Returns the location of this WFS dataset group.
     */
    public final DataSetLocation getLocation() {
        return this.location;
    }

    /**
     * List all the datasets that are currently open.
     */
    public final DataSet[] listDataSets() throws Exception {
        String[] openDataSetNamesArray = null;
        // Names are copied under the lock, and lookup happens outside it. getDataSet() throws for
        // a name that no longer resolves.
        synchronized (this.openDataSetNames) {
            openDataSetNamesArray = this.openDataSetNames.toArray(new String[0]);
        }
        DataSet[] datasets = new DataSet[openDataSetNamesArray.length];
        for (int i=0; i<datasets.length; i++) {
            String name = openDataSetNamesArray[i];
            datasets[i] = getDataSet(name);
        }
        return datasets;
    }

    /**
     * Finds the specified WFSDataSet by external name, dataset name
     * or user name. If not found, the known names are printed and
     * null is returned.
     */
    @Override
    public final DataSet findDataSet(String dsname) throws Exception {
        // All external and dataset names are tried before any title, so a name match on one
        // dataset beats a title match on an earlier one. All comparisons ignore case. Valid only
        // while dataSets is set, i.e. between connect() and closeGroup().
        for (int i=0; i<dataSets.length; i++) {
            WFSDataSet ds = dataSets[i];
            String externalName = ds.getExternalName();
            if (externalName!=null && externalName.equalsIgnoreCase(dsname)) {
                return ds;
            }
            String sdsname = ds.getDataSetName();
            if (sdsname.equalsIgnoreCase(dsname)) {
                return ds;
            }
        }
        for (int i=0; i<dataSets.length; i++) {
            WFSDataSet ds = dataSets[i];
            DataSetDescription desc = ds.getSourceDescription();
            String username = desc.getUserName();
            if (username!=null && username.equalsIgnoreCase(dsname)) {
                return ds;
            }
        }

        {
            // Lists every known name kind to help diagnose the failed lookup.
            Message.print("WFSDataSetGroup", "Dataset '"+dsname+"' not found in the WFS dataset list:");
            for (int i=0; i<dataSets.length; i++) {
                WFSDataSet ds = dataSets[i];
                String sdsname = ds.getDataSetName();
                Message.print("WFSDataSetGroup","Dataset "+i+": name '"+sdsname+"'");
            }
            for (int i=0; i<dataSets.length; i++) {
                WFSDataSet ds = dataSets[i];
                String externalName = ds.getExternalName();
                Message.print("WFSDataSetGroup","Dataset "+i+": external name '"+externalName+"'");
            }
            for (int i=0; i<dataSets.length; i++) {
                WFSDataSet ds = dataSets[i];
                String username = ds.getSourceDescription().getUserName();
                Message.print("WFSDataSetGroup","Dataset "+i+": username '"+username+"'");
            }
        }
        return null;
    }

    /**
     * Get a dataset by name, or throw a RuntimeException if the 
     * dataset is not part of the wrapped WFS service.
     */
    @Override
    public final DataSet getDataSet(String name) throws Exception {
        DataSet ds = findDataSet(name);
        if (ds==null) {
            throw new RuntimeException("WFSDataSetGroup : Dataset '"+name+"' not found");
        }
        return ds;
    }


    /**
     * Open a dataset.
     * The dataset becomes visible through listDataSets() until it 
     * is closed.
     */
    @Override
    public final DataSet openDataSet(String name) throws Exception {
        DataSet ds = findDataSet(name);
        synchronized (this.openDataSetNames) {
            // Names are compared exactly here, while findDataSet() ignores case, so "Roads" and
            // "roads" are kept as two entries. A name is never added twice, so one close removes
            // it.
            if (ds!=null && !this.openDataSetNames.contains(name)) {
                this.openDataSetNames.add(name);
            }
        }
        return ds;
    }

    @Override
    public final DataSet openDataSetWithPermissions(String name, DataSetPermissions perms) throws Exception {
        // The permissions are not used; this behaves like openDataSet().
        return openDataSet(name);
    }

    /**
     * Close the specified dataset.
     */    
    @Override
    public final void closeDataSet(String name) throws Exception {
        synchronized (this.openDataSetNames) {
            this.openDataSetNames.remove(name);
        }
    }


    /*********************************************************************
     * DATA OPERATIONS
     *********************************************************************/

    @Override
    public final DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        // The operation does all the work, with this group as its target.
        return operation.runOperation(this);
    }


    /*********************************************************************
     * RENDERING METHODS
     *********************************************************************/

    /**
     * Render the given layers.
     *
     * The 'logTag' argument is not used.
     */
    @Override
    public final void render(String logTag, ViewDefinition vd, LayerList layers, ViewGraphics viewGraphics) throws Exception {

        // Layers in the layer list are numbered from front to back.
        // Higher numbers are behind lower numbers.
        // We render from back to front, so that what comes after
        // (above) covers whatever has been printed before (below).
        for (int i=0; i<layers.size(); i++) {
            // For 3 layers this visits indices 2, 1, 0, so index 0 (front) is drawn last.
            Layer layer = layers.get(layers.size()-1-i);
            renderSingleLayer(logTag, vd, layer, viewGraphics);
        }

    }

    private final void renderSingleLayer(String logTag, ViewDefinition vd, Layer layer, ViewGraphics viewGraphics) throws Exception {
        try {
            // A dataset attached to the layer takes precedence; the name lookup is only a
            // fallback.
            Object found = layer.getDataSet();
            if (found==null) {
                found = findDataSet(layer.getDataSetName());
            }
            if (found==null) {
                String msg = "Failed to find layer WFS dataset '"+layer.getDataSetName()+"'";
                Message.printError("WFSDataSetGroup",null,msg);
                return;
            }
            DataSet dataSet = (DataSet) found;

            // Layers outside their scale limits for this view are skipped silently.
            if (!dataSet.getDataSetDescription().getScaleLimits().isVisible(vd)) {
                return;
            }

            DataSetDescription dsdesc = dataSet.getDataSetDescription();

            // The dataset's description is changed in place to the view's CRS and keeps that CRS
            // after rendering.
            dsdesc.setCRS(vd.getCRS());
            dataSet.setDataSetDescription(dsdesc);

            LayerList singleLayer = new LayerList();
            singleLayer.add(layer);

            // A new render manager is created for each layer, from the view definition.
            RenderManager renderManager = RenderManager.createForView(vd);

            renderManager.render(this, singleLayer, viewGraphics);

        } catch (Exception err) {
            String msg = "Error while rendering layer";
            Message.printError("WFSDataSetGroup",err,msg);
        }
    }


    @Override
    public final void renderDisplayBuffer(String logTag, RenderManager renderManager, ViewDefinition vd, LayerList layers, DisplayBuffer displayBuffer, TreeMap<String,Object> options) throws Exception {

        // Layers in the layer list are numbered from front to back.
        // Higher numbers are behind lower numbers.
        // We render from back to front, so that what comes after
        // (above) covers whatever has been printed before (below).
        for (int i=0; i<layers.size(); i++) {
            // For 3 layers this visits indices 2, 1, 0, so index 0 (front) is drawn last.
            Layer layer = layers.get(layers.size()-1-i);
            renderSingleLayer(logTag, renderManager, vd, layer, displayBuffer, options);
        }
    }


    private final void renderSingleLayer(String logTag, RenderManager renderManager, ViewDefinition vd, Layer layer, DisplayBuffer displayBuffer, TreeMap<String,Object> options) throws Exception {
        try {
            Object found = layer.getDataSet();
            if (found==null) {
                found = findDataSet(layer.getDataSetName());
            }
            if (found==null) {
                String msg = "Failed to find layer WFS dataset '"+layer.getDataSetName()+"'";
                Message.printError("WFSDataSetGroup",null,msg);
                return;
            }
            DataSet dataSet = (DataSet) found;

            if (!dataSet.getDataSetDescription().getScaleLimits().isVisible(vd)) {
                return;
            }

            DataSetDescription dsdesc = dataSet.getDataSetDescription();
            // The description is changed in place to the view's CRS, as in the other render path.
            dsdesc.setCRS(vd.getCRS());
            dataSet.setDataSetDescription(dsdesc);

            LayerList singleLayer = new LayerList();
            singleLayer.add(layer);

            // Uses the caller's render manager rather than creating one per layer.
            renderManager.renderDisplayBuffer(this, singleLayer, displayBuffer, options);

        } catch (Exception err) {
            String msg = "Error while rendering layer";
            Message.printError("WFSDataSetGroup",err,msg);
        }
    }


    /*********************************************************************
     * MISCELLANEOUS USEFUL METHODS
     *********************************************************************/

    /**
     * Get the descriptions of all the available datasets at once.
     * @return The array of DataSetDescription, in the same order as 
     * getAvailableDataSets().
     */
    @Override
    public final DataSetDescription[] listAllDescriptions() throws Exception {
        // The order matches getAvailableDataSets(). Requires dataSets to be set.
        DataSetDescription[] desc = new DataSetDescription[this.dataSets.length];
        for (int i=0; i<this.dataSets.length; i++) {
            desc[i] = this.dataSets[i].getDataSetDescription();
        }
        return desc;
    }

    /**
     * Get the permissions for all the available datasets at once.
     * @return The array of DataSetPermissions, in the same order as 
     * getAvailableDataSets().
     */
    @Override
    public final DataSetPermissions[] listAllPermissions() throws Exception {
        // The order matches getAvailableDataSets(). Requires dataSets to be set.
        DataSetPermissions[] perms = new DataSetPermissions[this.dataSets.length];
        for (int i=0; i<this.dataSets.length; i++) {
            perms[i] = this.dataSets[i].getDataSetPermissions();
        }
        return perms;
    }


    /**
     * Method called when closing. Releases the location, capabilities
     * and datasets, and forgets the open dataset names.
     */
    @Override
    public final void closeGroup() throws Exception {
        // The connected flag stays true, so connect() cannot be called on this instance again.
        this.location = null;
        this.serverUrl = null;
        this.capabilities = null;
        this.dataSets = null;
        this.openDataSetNames.clear();
    }

}
