/*
 * Connects a panorama project to three remote HTTP services: a WFS photo-position service that
 * lists panorama locations, a panorama service that serves raw images, and a point-cloud service
 * that answers availability and intersection queries. The constructor chooses where the endpoints
 * come from: with no project file it takes the application's server login and builds URLs from its
 * host and a configurable port; otherwise it reads URLs and credentials from an
 * online_services.ini file in the project directory. connectPhotoPositionService opens the WFS
 * group and sets photoPositionDataSet and photoModel, which the tile cache callback
 * getCacheObjects and getPhotoCount then read. Image and point-cloud requests send HTTP Basic
 * authorization built from the same credentials, and close releases the datasets, the WFS group
 * and the photo cache.
 */
package com.torvibex.app.ext.panorama.project.online.orbit;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.OnlineCachedProject;
import com.torvibex.app.ext.panorama.util.ImageFetcher;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.plugin.wfs.orbit.FilterBBox;
import com.torvibex.plugin.wfs.orbit.WFSDataSet;
import com.torvibex.plugin.wfs.orbit.WFSDataSetGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Online project using the Orbit connector to Orbit Server.
 *
 */
public final class OrbitOnlineProject extends OnlineCachedProject implements TiledObjectCache.Factory {

    /**
     * Project type key returned by getType.
     */
    public final static String TYPE = "orbit_online";
    public final static String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.online.orbit.type.description",
            "Orbit Online");

    /**
     * The names of these definitions are the keys that the URL and credential getters look up in
     * the configuration properties when no server login is used.
     */
    private final static PropertyDefinition photoPositionServiceUrlProperty = new PropertyDefinition(
            "PhotoPositionServiceURL",
            Settings.getLanguage("ext_panorama.online.photoposition.serviceurl.label", "PhotoPositionService URL"),
            "The URL of the 'PhotoPosition' service", 1, 70);
    private final static PropertyDefinition panoramaServiceUrlProperty = new PropertyDefinition(
            "PanoramaServiceURL",
            Settings.getLanguage("ext_panorama.online.panorama.serviceurl.label", "PanoramaService URL"),
            "The URL of the 'Panorama' service", 1, 70);
    private final static PropertyDefinition pointCloudServiceUrlProperty = new PropertyDefinition("PointCloudServiceURL",
            Settings.getLanguage("ext_panorama.online.pointcloud.serviceurl.label", "PointCloudService URL"),
            "The URL of the 'PointCloud' service", 1, 70);
    private final static PropertyDefinition userNameProperty = new PropertyDefinition(
            "UserName", Settings.getLanguage("ext_panorama.online.username.label", "UserName"),
            "The name of the online login", 1, 16);
    private final static PropertyDefinition passwordProperty = new PropertyDefinition(
            "Password", Settings.getLanguage("ext_panorama.online.password.label", "Password"),
            "The password of the online login", 12, 16);


    /**
     * Shared array returned as-is by getConfigurationProperties; the order here is the order of
     * the entries.
     */
    private final static PropertyDefinition[] configurationProperties = new PropertyDefinition[]{
        photoPositionServiceUrlProperty,
        panoramaServiceUrlProperty,
        pointCloudServiceUrlProperty,
        userNameProperty,
        passwordProperty};

    /**
     * Non-null only when the project file is missing; it switches every URL and credential getter
     * from configuration values to values derived from the login, and it makes
     * canEditProjectProperties return false.
     */
    private ServerLogin serverLogin;
    /**
     * Replaced on each successful connect; the previous group is closed first.
     */
    private WFSDataSetGroup wfsDataSetGroup;
    /**
     * Request parameters handed to the WFS group as its second constructor argument.
     */
    private Properties properties;
    /**
     * Stays null until a connect reaches the dataset lookup; getCacheObjects and getPhotoCount
     * return empty results while it is null.
     */
    private WFSDataSet photoPositionDataSet;
    /**
     * One downloader shared by the image, availability and intersection requests.
     */
    private URLDownloader urlDownloader;

    public OrbitOnlineProject(ProjectManager projectManager, Project project) throws Exception {
        super(projectManager, project, "4326");
        // An existing project file selects the external mode, which is driven by the ini
        // configuration; a missing file selects the internal mode, which uses the context's login.
        File file = this.project.getProjectFile();
        if (file.exists()) {
            Message.print("OrbitOnlineProject", "Connecting to an external server");
            serverLogin = null;
        } else {
            Message.print("OrbitOnlineProject", "Connecting to the internal server");
            serverLogin = projectManager.getContext().getServerLogin();
        }
        if (serverLogin != null) {
            connectPhotoPositionService();
        } else {
            // The ini file is required only in external mode; if it is missing, construction fails
            // with a RuntimeException.
            file = new File(this.project.getProjectDirectory(), "online_services.ini");
            if (!file.exists()) {
                throw new RuntimeException("OrbitOnlineProject : Orbit online project configuration file '" + file + "' not found");
            }
            // Fills the inherited configuration field that every getter reads in external mode, so
            // it has to be set before connecting.
            configuration = Resources.getProperties(file.getPath());
            Message.print("OrbitOnlineProject", "The online properties are " + configuration);
            connectPhotoPositionService();
        }
        urlDownloader = new URLDownloader();
        // Created last, after the downloader exists and the photo-position connection has been
        // attempted.
        photoDataSet = createPhotoDataSet2();
    }

    /**
     * Split a url into protocol, host, port and path.
     */
    private static String[] splitUrl(String url) {
        String protocol = "";
        int index;
        if ((index = url.indexOf("://")) >= 0) {
            protocol = url.substring(0, index);
            url = url.substring(index + 3);
        }
        String path = "";
        if ((index = url.indexOf("/")) >= 0) {
            path = url.substring(index);
            url = url.substring(0, index);
        }
        String host = url;
        String port = "";
        if ((index = url.indexOf(":")) >= 0) {
            host = url.substring(0, index);
            port = url.substring(index + 1);
        }
        return new String[]{protocol, host, port, path};
    }

    /**
     * The port of the mapping services on the server of the login: the setting
     * "ext_panorama.orbit.online.service.port" (1111 by default).
     *
     * @return The port.
     */
    static int getServicePort() {
        return Numbers.getInteger(Settings.get("ext_panorama.orbit.online.service.port"), 1111);
    }

    private String getPointCloudServiceUrl() throws Exception {
        if (serverLogin != null) {
            String[] splits = splitUrl(serverLogin.getServerLocation());
            String url = "http://" + splits[1] + ":" + getServicePort() + "/?Service=PointCloud";
            return url;
        } else {
            // Falls back to "" if the key is absent; callers append "&Request=...", so the
            // configured URL is expected to already contain a query string.
            return Strings.getProperty(configuration, pointCloudServiceUrlProperty.getName(), "");
        }
    }

    private String[] getCredentials() {
        // Internal mode sends the literal user "login" with the login id as the password; the
        // array is always {user, password}.
        if (serverLogin != null) {
            return new String[]{"login", serverLogin.getLoginId()};
        } else {
            // A missing key yields "", and connectPhotoPositionService treats a blank user as "not
            // configured".
            final String login = Strings.getProperty(configuration, userNameProperty.getName(), "");
            final String password = Strings.getProperty(configuration, passwordProperty.getName(), "");
            return new String[]{login, password};
        }
    }

    private String getBase64Credentials() {
        String[] credentials = getCredentials();
        // "user:password" encoded for the HTTP Basic Authorization header; getBytes uses the
        // platform default charset.
        String data = credentials[0] + ":" + credentials[1];
        return Base64.toBase64(data.getBytes()).toString();
    }

    private void connectPhotoPositionService() {
        try {
            String[] credentials = getCredentials();
            String user = credentials[0];
            // Returns before any teardown, so with a blank user an earlier connection and its
            // datasets stay in place.
            if ((user == null) || (user.trim().length() == 0)) {
                return;
            }
            String password = credentials[1];

            final String panoramaDataSetName = "PanoramaServer";

            String photoPositionServiceURL;
            if (serverLogin != null) {
                String[] splits = splitUrl(serverLogin.getServerLocation());
                String server = splits[1];
                // The project name is UTF-8 URL-encoded into the Project parameter, so names with
                // spaces or '&' do not break the query.
                photoPositionServiceURL = "http://" + server + ":" + getServicePort() + "/?Service=PhotoPosition&Project=" + URLEncoder.encode(this.project.getName(), "utf-8");
            } else {
                photoPositionServiceURL = Strings.getProperty(configuration, photoPositionServiceUrlProperty.getName(), "");
            }

            // "PanoramaServer" is the group name, which is why the dataset is later looked up as
            // "PanoramaServer.PhotoPosition".
            DataSetLocation dataSetLocation = new DataSetLocation("WFS", photoPositionServiceURL, panoramaDataSetName);
            properties = new Properties();
            properties.setProperty("Service", "PhotoPosition");
            properties.setProperty("Project", "");

            // This local set holds the parsing options and is passed as the third constructor
            // argument, alongside the request parameters in the field.
            Properties properties = new Properties();
            properties.setProperty("RemoveNamespaces", "true");
            properties.setProperty("IgnoreDCP", "true");

            // On a reconnect the old group is closed first; a close failure is only logged so that
            // the new connection still goes ahead.
            if (wfsDataSetGroup != null) {
                photoPositionDataSet = null;
                try {
                    wfsDataSetGroup.closeGroup();
                } catch (Exception e) {
                    Message.printError("OrbitOnlineProject", e, "Error while closing wfs server");
                }
                wfsDataSetGroup = null;
            }
            wfsDataSetGroup = new WFSDataSetGroup(dataSetLocation, this.properties, properties, null);
            // Credentials have to be set before connect so the capability request is authorized.
            wfsDataSetGroup.setCredentials(user, password);
            wfsDataSetGroup.connect();

            String dataSetName = panoramaDataSetName + "." + "PhotoPosition";
            photoPositionDataSet = (WFSDataSet) wfsDataSetGroup.getDataSet(dataSetName);

            // 4326 matches the EPSG:4326 bounding-box filters that getCacheObjects sends.
            photoPositionDataSet.setDefaultCRS("4326");
            // photoModel comes from model definition 1 of the dataset and takes the dataset's
            // bounds; getCacheObjects wraps every feature with this definition.
            photoModel = Model.create(photoPositionDataSet.getModelDefinition(1L));
            photoModel.setBounds(photoPositionDataSet.getBounds());
        } catch (Exception e) {
            Message.printError("OrbitOnlineProject", e, "Error while connect to photo position service.");
        }
    }

    @Override
    protected final void changedConfiguration() throws Exception {
        // Rebuilds the WFS connection so that edited URLs or credentials take effect.
        connectPhotoPositionService();
    }

    @Override
    public final DataSetObject[] getCacheObjects(TiledObjectCache cache, String dataSetName, SpatialBounds bounds) throws Exception {
        // An empty array keeps the cache working when no connection exists.
        if (photoPositionDataSet == null) {
            return new DataSetObject[0];
        }
        ArrayList filters = new ArrayList<>();
        // The filter receives a copy of the bounds, so it does not share the caller's bounds
        // object.
        filters.add(new FilterBBox(null, "EPSG:4326", bounds.copy()));
        SpatialInformationObject[] spatialObjects = photoPositionDataSet.getFeatures("EPSG:4326", filters);
        for (SpatialInformationObject spatialObject : spatialObjects) {
            // Each fetched feature gets a fresh id from the inherited counter, so fetching the
            // same feature again gives it a different id.
            spatialObject.setObjectId(objectIdCounter.next());
        }
        // Features are exposed as members of the "Panorama" dataset, not of the WFS dataset they
        // came from.
        I_DataSet photoDataSet = getDataSet("Panorama");
        DataSetObject[] dataSetObjects = new DataSetObject[spatialObjects.length];
        for (int i = 0; i < dataSetObjects.length; i++) {
            dataSetObjects[i] = new DataSetObject(photoDataSet, photoModel.getDefinition(), spatialObjects[i]);
        }
        return dataSetObjects;
    }

    @Override
    protected final void setPanoramaUser(MappingUser user) {
    }

    @Override
    public final void close() {
        // Each resource is closed on its own, and a failure is logged rather than thrown, so the
        // later resources are still released.
        if (photoDataSet != null) {
            try {
                photoDataSet.close();
            } catch (Exception e) {
                Message.printError("OrbitOnlineProject", e, "Error while closing photo dataset");
            }
        }
        photoDataSet = null;
        if (photoPositionDataSet != null) {
            try {
                photoPositionDataSet.close();
            } catch (Exception e) {
                Message.printError("OrbitOnlineProject", e, "Error while closing photo positions");
            }
        }
        photoPositionDataSet = null;
        if (wfsDataSetGroup != null) {
            try {
                wfsDataSetGroup.closeGroup();
            } catch (Exception e) {
                Message.printError("OrbitOnlineProject", e, "Error while closing wfs server");
            }
        }
        wfsDataSetGroup = null;
        if (photoCache2 != null) {
            photoCache2.close();
        }
    }

    @Override
    public final String getType() {
        return TYPE;
    }

    @Override
    public final String getTypeDescription() {
        return TYPE_DESCRIPTION;
    }

    @Override
    public final int getPhotoCount(String dataSetName) throws Exception {
        // Only "Panorama" (any case) has photos; the long object count is narrowed to int.
        if (dataSetName.equalsIgnoreCase("Panorama")) {
            if (photoPositionDataSet == null) {
                return 0;
            }
            return (int) photoPositionDataSet.getObjectCount();
        }
        return 0;
    }

    @Override
    public final String[] getPhotoAttributeName(ObjectWrapper photoObject, String name) throws Exception {
        // Maps generic attribute names onto fields of the "Attributes" group, e.g.
        // GroundLevelOffset to CameraHeight and NorthPan to Pan; null means no stored field backs
        // the name.
        if (name.equalsIgnoreCase("PhotoId")) {
            return new String[]{"Attributes", "PhotoId"};
        } else if (name.equalsIgnoreCase("Timestamp")) {
            return new String[]{"Attributes", "Timestamp"};
        } else if (name.equalsIgnoreCase("GroundLevelOffset")) {
            return new String[]{"Attributes", "CameraHeight"};
        } else if (name.equalsIgnoreCase("NorthPan")) {
            return new String[]{"Attributes", "Pan"};
        } else if (name.equalsIgnoreCase("NorthTilt")) {
            return new String[]{"Attributes", "Tilt"};
        } else if (name.equalsIgnoreCase("NorthRoll")) {
            return new String[]{"Attributes", "Roll"};
        } else if (name.equalsIgnoreCase("VehiclePan")) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public final Object getPhotoAttribute(ObjectWrapper photoObject, String name, MBoolean hasValue) throws Exception {
        if (name.equalsIgnoreCase("PhotoId")) {
            // For every known name hasValue is set to true; for an unknown name it is left
            // untouched and null is returned.
            hasValue.set(true);
            return (String) photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "PhotoId");
        } else if (name.equalsIgnoreCase("Timestamp")) {
            hasValue.set(true);
            return (String) photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "Timestamp");
        } else if (name.equalsIgnoreCase("GroundLevelOffset")) {
            hasValue.set(true);
            // The attribute is turned into text before parsing, so a null attribute becomes "null"
            // and falls back to 0.0, as does any value that does not parse.
            double height = Numbers.getDouble(photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "CameraHeight") + "", 0.0);
            return height;
        } else if (name.equalsIgnoreCase("NorthPan")) {
            hasValue.set(true);
            double pan = Numbers.getDouble(photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "Pan") + "", 0.0);
            return pan;
        } else if (name.equalsIgnoreCase("NorthTilt")) {
            hasValue.set(true);
            double tilt = Numbers.getDouble(photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "Tilt") + "", 0.0);
            return tilt;
        } else if (name.equalsIgnoreCase("NorthRoll")) {
            hasValue.set(true);
            double roll = Numbers.getDouble(photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "Roll") + "", 0.0);
            return roll;
        } else if (name.equalsIgnoreCase("VehiclePan")) {
            // There is no stored field for this name, so a constant 0.0 is reported as present.
            hasValue.set(true);
            return 0.0;
        } else {
            return null;
        }
    }

    @Override
    public final PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photoObject, String dataSetName, boolean selected, boolean staticImage) throws Exception {
        // The user and the selected and staticImage flags do not affect the result.
        return project.createPanoramaImageProjection(photoObject, 0, 2000, 1000, dataSetName);
    }

    @Override
    public final PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photoObject, String dataSetName, boolean selected, boolean farField, boolean staticImage) throws Exception {
        // Delegates to the overload above, whose result does not depend on any of the flags.
        return getPhotoProjection(user, photoObject, dataSetName, selected, farField);
    }

    @Override
    public final PhotoImage getPhotoImage(MappingUser user, ObjectWrapper photoObject, String dataSetName, Properties config, ImageUpdateListener listener, BufferedImage localCache) throws Exception {
        // Read and grab times are filled in by ImageFetcher; the download time is measured here.
        MLong downloadTime = new MLong(0);
        MLong readTime = new MLong(0);
        MLong grabTime = new MLong(0);
        String photoId = (String) photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "PhotoId");

        long start = System.currentTimeMillis();
        BufferOutputStream outputStream = null;
        /* Reload the URL in case of socket exception */
        for (int count = 0; count < 2; count++) {
            /* Download the image */
            try {
                // Rebuilt on every attempt; internal mode uses the login host and service port,
                // external mode the configured URL, or "" if it is unset.
                String url = serverLogin != null
                        ? "http://" + splitUrl(serverLogin.getServerLocation())[1] + ":" + getServicePort() + "/?Service=Panorama"
                        : Strings.getProperty(configuration, panoramaServiceUrlProperty.getName(), "");
                url += "&Request=GetRawPanorama";
                url += "&ImageName=" + URLEncoder.encode(photoId, "utf-8");
                String[] propertyNames = new String[]{"Authorization"};
                String[] propertyValues = new String[]{"Basic " + getBase64Credentials()};
                // Starts with a 1 MiB buffer; this fresh buffer per attempt keeps a failed partial
                // download out of the result.
                outputStream = new BufferOutputStream(1048576);
                urlDownloader.download(url, propertyNames, propertyValues, outputStream, null);
                break;
            } catch (SocketException e) {
                // Only SocketException leads to a retry, after a 2 s pause; any other exception
                // leaves the method at once. Two socket failures leave outputStream null.
                outputStream = null;
                Message.printError("OrbitOnlineProject", "Socket exception while getting photo '" + photoId + "' : " + e.getMessage());
                Thread.sleep(2000);
            }
        }
        if (outputStream == null) {
            throw new RuntimeException("OrbitOnlineProject : Failed to load online image '" + photoId + "'");
        }
        // Counted from before the first attempt, so it includes the failed attempts and the pauses
        // between them.
        downloadTime.set(System.currentTimeMillis() - start);

        // Decodes only the bytes actually written, not the whole buffer capacity.
        IntBufferImage toolkitImage = ImageFetcher.readToolkit(outputStream.getBuffer(), 0, outputStream.getSize(), readTime, grabTime);
        Message.print("OrbitOnlineProject", "Download image in " + downloadTime.get() + " ms, read in " + readTime.get()
                + " ms, grab in " + grabTime.get() + " ms");
        return project.createSphericPanoramaImage(photoObject, toolkitImage, dataSetName);
    }

    @Override
    public final PhotoImage getPhotoPanoramaImage(ObjectWrapper photoObject) throws Exception {
        return null;
    }

    @Override
    public final boolean hasPointCloud(MappingUser user, ObjectWrapper photoObject) throws Exception {
        String photoId = (String) photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "PhotoId");
        String url = getPointCloudServiceUrl();
        url += "&Request=HasPointCloud";
        url += "&ImageName=" + URLEncoder.encode(photoId, "utf-8");
        String[] propertyNames = new String[]{"Authorization"};
        String[] propertyValues = new String[]{"Basic " + getBase64Credentials()};
        // A small starting buffer, since the reply is a short XML document.
        BufferOutputStream outputStream = new BufferOutputStream(1024);
        urlDownloader.download(url, propertyNames, propertyValues, outputStream, null);
        Document document = XMLDocuments.readDocument(new ByteArrayInputStream(outputStream.getBuffer(), 0, outputStream.getSize()));
        Element rootElement = document.getDocumentElement();
        // A missing Available element counts as "false", so anything other than a case-insensitive
        // "true" means no point cloud.
        String sFound = XMLDocuments.getChildValue(rootElement, "Available", "false");
        boolean found = sFound.equalsIgnoreCase("true");
        Message.print("OrbitOnlineProject", "Does photo '" + photoId + "' have a point cloud? " + found);
        return found;
    }

    @Override
    public final PointCloudMeasurement getPointCloudIntersection(MappingUser user, ObjectWrapper photoObject, double pan, double tilt) throws Exception {
        String photoId = (String) photoObject.getObject().getAttribute(photoObject.getModelDefinition(), "Attributes", "PhotoId");
        String url = getPointCloudServiceUrl();
        url += "&Request=GetIntersection";
        url += "&ImageName=" + URLEncoder.encode(photoId, "utf-8");
        // Pan and tilt are appended in Java's default double format, e.g. 12.5 becomes "12.5".
        url += "&Pan=" + pan;
        url += "&Tilt=" + tilt;
        String[] propertyNames = new String[]{"Authorization"};
        String[] propertyValues = new String[]{"Basic " + getBase64Credentials()};
        BufferOutputStream outputStream = new BufferOutputStream(1024);
        urlDownloader.download(url, propertyNames, propertyValues, outputStream, null);
        Document document = XMLDocuments.readDocument(new ByteArrayInputStream(outputStream.getBuffer(), 0, outputStream.getSize()));
        Element rootElement = document.getDocumentElement();
        boolean found = XMLDocuments.getChildValue(rootElement, "Found", "false").equalsIgnoreCase("true");
        // A missing or non-true Found element means no intersection, and the method returns null.
        if (!found) {
            return null;
        }
        // A missing CRS becomes ""; a prefix in any case is stripped, e.g. "epsg:4326" becomes
        // "4326".
        String crs = XMLDocuments.getChildValue(rootElement, "CRS", "");
        if (crs == null) {
            crs = null;
        } else if (crs.toUpperCase().startsWith("EPSG:")) {
            crs = crs.substring(5);
        }
        Element positionElement = (Element) XMLDocuments.getChild(rootElement, "Position");
        // Missing coordinates default to 0, but a non-numeric value throws NumberFormatException.
        double x = Double.parseDouble(XMLDocuments.getChildValue(positionElement, "X", "0"));
        double y = Double.parseDouble(XMLDocuments.getChildValue(positionElement, "Y", "0"));
        double z = Double.parseDouble(XMLDocuments.getChildValue(positionElement, "Z", "0"));
        // The Distance element is read from the root, not from Position.
        double dist = Double.parseDouble(XMLDocuments.getChildValue(rootElement, "Distance", "0"));
        Message.print("OrbitOnlineProject", "Found cloud point (" + x + "," + y + "," + z + ") (crs " + crs + "), nearest " + dist);
        return new PointCloudMeasurement(crs, new Coord3dDouble(x, y, z), dist);
    }

    @Override
    protected final String getConfigurationText() {
        return Settings.getLanguage("ext_panorama.orbit.online.setup.text", "Enter your username and password:");
    }

    @Override
    protected final PropertyDefinition[] getConfigurationProperties() {
        return configurationProperties;
    }

    @Override
    protected final PropertyPanel getPropertyPanel() {
        return null;
    }

    @Override
    public final boolean canEditProjectProperties() {
        // Under a server login the endpoints come from the login, so there is nothing to edit;
        // otherwise the base class decides.
        return serverLogin != null ? false : super.canEditProjectProperties();
    }
}
