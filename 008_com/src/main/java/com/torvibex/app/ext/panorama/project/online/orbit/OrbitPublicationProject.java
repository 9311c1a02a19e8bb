/*
 * Connects a panorama project to an online publication service and serves its photo positions and
 * panorama images. The project's configuration.ini supplies the service URL, credentials,
 * publication and category. connect() negotiates a protocol version, turns the publication and
 * category into a comma-separated project list, and opens a WFS group whose PhotoPosition dataset
 * feeds the tiled cache through getCacheObjects. getPhotoImage downloads each photo's raw
 * panorama, caches it in a PhotoViewerPublication entry, decodes it through a temporary file and
 * can overlay a point-cloud image. The property panel drives setup: Connect fills the publication
 * combo, and choosing a publication fills the category combo.
 */
package com.torvibex.app.ext.panorama.project.online.orbit;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.OnlineCachedProject;
import com.torvibex.app.ext.panorama.publics.IConnectPublicationListener;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.ImageFetcher;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.plugin.ogc.request.OGCRequest;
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
import com.torvibex.tool.identifier.SeatIdentifier;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Connection to the orbit publication database.
 */
public final class OrbitPublicationProject extends OnlineCachedProject implements TiledObjectCache.Factory, PropertyPanel.ChangeListener {
    
    public static final String TYPE = "orbit_publication";
    
    public static final String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.publication.orbit.type.description", "Orbit Publication");

    private static final PropertyDefinition serviceUrlDefinition = new PropertyDefinition("ServiceURL",
            Settings.getLanguage("ext_panorama.publication.serviceurl.label", "Service URL"), "The URL of the service",
            1, 16);

    private static final PropertyDefinition userNameDefinition = new PropertyDefinition("UserName",
            Settings.getLanguage("ext_panorama.publication.username.label", "UserName"), "The name of the online login",
            1, 16);

    /**
     * For the special user name tested by isAgivUsername, this one property holds several
     * "seat:password" pairs separated by ';' rather than a single password; getPassword and
     * setAccessToken read and rewrite that list.
     */
    private static final PropertyDefinition passwordDefinition = new PropertyDefinition("Password",
            Settings.getLanguage("ext_panorama.publication.password.label", "Password"),
            "The password of the online login", 12, 16);

    private static final PropertyDefinition connectDefinition = new PropertyDefinition("Connect",
            Settings.getLanguage("ext_panorama.publication.connect.label", "Connect"), "The connection",
            7);

    private static final PropertyDefinition publicationDefinition = new PropertyDefinition("Publication",
            Settings.getLanguage("ext_panorama.publication.publication.label", "Publication"), "The publication",
            6);

    private static final PropertyDefinition categoryDefinition = new PropertyDefinition("Category",
            Settings.getLanguage("ext_panorama.publication.category.label", "Category"), "The category",
            6);

    /**
     * The order matters: getPropertyPanel takes editor components 4 and 5 as the publication and
     * category combos, which match the fifth and sixth entries here.
     */
    private static final PropertyDefinition[] propertyDefinitions = new PropertyDefinition[] {serviceUrlDefinition,
            userNameDefinition, passwordDefinition, connectDefinition, publicationDefinition,
            categoryDefinition };
    
    /**
     * Orbit connection
     */
    private WFSDataSetGroup wfsGroup;

    /**
     * Rebuilt on each successful connect with Service, PublicationName and the comma-separated
     * Project list returned by fetchProjectNames.
     */
    private Properties wfsParameters;
    
    /**
     * Null until connect reaches the WFS group, and again after close; getCacheObjects and
     * getPhotoCount return empty results while it is null.
     */
    private WFSDataSet photoPositionDataSet;
    
    /**
     * One downloader serves every service request of this project; the constructor creates it with
     * logging switched on.
     */
    private URLDownloader downloader;

    /**
     * Sent as the SeatID parameter on the version negotiation and, through buildServiceUrl, on
     * every later request.
     */
    private String seatId;

    /**
     * Null until fetchProtocolVersion gets an answer; while it is null, buildServiceUrl returns ""
     * and every request built on it returns early.
     */
    private String protocolVersion;
    
    /**
     * Is the point cloud enabled in this publication?
     */
    private boolean pointCloudEnabled;

    /**
     * The current photo has a point cloud
     */
    private boolean pointCloudAvailable;

    /**
     * Created lazily by getPropertyPanel; setAccessToken refreshes it only when it already exists
     * and is visible.
     */
    private PropertyPanel propertyPanel;

    private JComboBox publicationCombo;

    private JComboBox categoryCombo;

    /**
     * The photo viewers defined for this project
     */
    private ArrayList<IPhotoViewer> photoViewers;
    
    /**
     * The photo viewer publications of this project
     */
    private ArrayList<PhotoViewerPublication> photoViewerPublications;

    /**
     * Called by fillPublicationCombo(true) when the publication list cannot be fetched after
     * Connect; close clears it.
     */
    private IConnectPublicationListener connectListener;

    /**
     * Holds the result of the last connect(); close and the Connect button reset it to false.
     */
    private boolean connected;

    /**
     * Define an orbit project instance
     */
    public OrbitPublicationProject(ProjectManager projectManager, Project project) {
        // The same code is used as the default CRS of the photo-position dataset and, with an
        // "EPSG:" prefix, in the bounding-box filters of getCacheObjects.
        super(projectManager, project, "4326");

        // All setup runs in one try block: a failure, such as the missing configuration.ini that
        // loadConfiguration throws on, is only logged, and the fields assigned after the failing
        // step keep their defaults.
        try {
            seatId = SeatIdentifier.get();
            pointCloudEnabled = false;
            photoViewerPublications = new ArrayList<>();
            downloader = new URLDownloader();
            downloader.setLog(true);

            // Gives photoModel a 3D model from the start; connect replaces it with the model
            // definition of the PhotoPosition dataset once the WFS group is open.
            ModelDefinition modelDef = new ModelDefinition(1L, "Model", CoordinateModel.CM_3D, 1, 0);

            photoModel = Model.create(modelDef);

            // init=true reads the file even when it is not writable, so the first load always
            // fills the configuration if the file exists.
            loadConfiguration(true);
            
            // Must follow loadConfiguration, because connect reads the URL, credentials,
            // publication and category from the configuration.
            connected = connect();
            Message.print("OrbitPublicationProject", "Has connection? " + connected);
            photoDataSet = createPhotoDataSet2();
        } catch (Exception exd) {
            Message.printError("OrbitPublicationProject", exd, "Error while initialize project 'orbit-publication'");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAgivUsername() {
        String username = getUserName();
        // This is an exact, case-sensitive comparison that includes the trailing slash; a match
        // makes getPassword look up a per-seat entry instead of reading the property as a whole.
        return username.equals("AGIVGeosecure/");
    }

    public void setConnectListener(IConnectPublicationListener l) {
        connectListener = l;
    }

    /**
     * The access token was created and the username and password are changed.
     *
     * @param token The access token of the user
     */
    public void setAccessToken(String token) {
        try {
            // The key of a password entry is the operating-system login name, not seatId.
            String seat = System.getProperty("user.name");

            String passwords;
            //search for the password of the current user
            String currentPass = getPassword();
            // A blank result means this seat has no entry, or the plain property is empty, so the
            // new pair is appended with a leading separator: an empty property and seat "alice"
            // with token T gives ";alice:T".
            if(currentPass.trim().length() == 0){
                Message.print("OrbitPublicationProject", "-Save password for orbit-user '"+seat+"'");
                passwords = configuration.getProperty(passwordDefinition.getName(), "");
                passwords += ";"+seat+":"+token;
                configuration.setProperty(passwordDefinition.getName(), passwords);
            } else {
                passwords = configuration.getProperty(passwordDefinition.getName(), "");
                String[] items = Strings.split(passwords, ";");
                ArrayList<String> orbitUsers = new ArrayList<String>();
                boolean update = false;                
                for(int i=0;i<items.length;i++){
                    String pass = items[i];
                    String[] split = Strings.split(pass, ":");
                    if(split.length == 2){
                        String user = split[0];
                        if(user.equals(seat)){
                            orbitUsers.add(seat+":"+token);
                            update = true;
                        } else {
                            orbitUsers.add(pass);                            
                        }
                    }
                }
                if(!update){
                    orbitUsers.add(seat+":"+token);
                }
                // One entry is written without a separator, e.g. "alice:T"; several are each
                // followed by ';', e.g. "alice:T;bob:U;". getPassword only accepts items that
                // split into two parts, so the format round-trips.
                passwords = "";
                if(orbitUsers.size() == 1){
                    passwords = orbitUsers.get(0);
                } else {
                    for(int i=0;i<orbitUsers.size();i++){
                        passwords += orbitUsers.get(i) +";";
                    }
                }
                Message.print("OrbitPublicationProject", "-Save password for orbit-users ("+seat+")");
                configuration.setProperty(passwordDefinition.getName(), passwords);
            }
          
            // Only a visible panel is refreshed. It copies the new configuration into the editors,
            // clears the categories and re-negotiates the version, so that fillPublicationCombo
            // queries the service with the new token.
            if(propertyPanel != null){
                boolean isShowing = propertyPanel.getPanel().isVisible();
                Message.print("OrbitPublicationProject", "Property panel visible? "+isShowing);

                if(isShowing){
                    getPropertyPanel().copyToPanel(configuration);
                    categoryCombo.setModel(new DefaultComboBoxModel());
                    categoryCombo.setEnabled(false);
                    protocolVersion = fetchProtocolVersion();
                    fillPublicationCombo(false);
                }
            }
            
            // Saves the configuration, then rereads it with init=false. The reread only happens
            // when the file is writable and not locked; otherwise the configuration in memory is
            // kept.
            saveConfiguration();
            loadConfiguration(false);
         
            // Reconnects with the new password, then asks the MoMa data type, if there is one, to
            // refresh its datasets so they use the new WFS group.
            connected = connect();
            Message.print("OrbitPublicationProject", "Has connection? " + connected);
            MoMaDataType momaType = projectManager.getContext().getMoMaDataType();
            if(momaType != null){
                momaType.refreshDataSets();
            }
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while set the access token of the user.");
        }
    }

    public void setPhotoViewers(ArrayList<IPhotoViewer> photoViewers){
        this.photoViewers = photoViewers;
        updatePhotoViewerPublications();
    }
  
    /**
     * Update the registered photo viewer publication if -the photo viewer instances has changed
     * -the loaded photo has changed
     */
    private void updatePhotoViewerPublications() {
        // Rebuilds the list in viewer order. An entry whose photo id matches the PhotoId attribute
        // of a viewer's map object is reused, keeping its cached panorama bytes, and takes that
        // viewer's id. Entries whose photo no viewer shows are dropped together with their cached
        // content.
        ArrayList<PhotoViewerPublication> viewerPublications = new ArrayList<>();
        if (photoViewers != null) {
            for (int i = 0; i < photoViewers.size(); i++) {
                IPhotoViewer photoViewer = photoViewers.get(i);
                ObjectWrapper ow = photoViewer.getMapObject();
                String photoId = (String) ow.getObject().getAttribute(ow.getModelDefinition(), "Attributes", "PhotoId");
                PhotoViewerPublication viewerPub = null;
                for (int j = 0; j < photoViewerPublications.size(); j++) {
                    PhotoViewerPublication previousPub = photoViewerPublications.get(j);
                    if (previousPub.getPhotoId().equals(photoId)) {
                        //--> photo unchanged
                        previousPub.setViewerId(photoViewer.getViewerId());
                        viewerPublications.add(previousPub);
                        viewerPub = previousPub;
                        break;
                    }
                }
                // A viewer whose photo has no entry gets a new one, keyed by the viewer's own
                // getPhotoId and without cached content, so the next getPhotoImage for it
                // downloads again.
                if (viewerPub == null) {
                    //New photo --> create new photo-publication instance 
                    viewerPublications.add(new PhotoViewerPublication(photoViewer.getViewerId(), photoViewer.getPhotoId()));
                }

            }
        }
        // The whole list is replaced; getPhotoImage may later append entries with viewer id 0 for
        // photos that no viewer shows.
        photoViewerPublications = viewerPublications;
    }

    /**
     * Test if the point cloud image is on
     */
    private boolean isPointCloudOn(int viewerId) {
        // The first viewer with a matching id decides. With no viewers or no match the result is
        // false, so an entry with viewer id 0 only gets an overlay if a viewer with id 0 exists.
        if (photoViewers != null) {
            for (int i = 0; i < photoViewers.size(); i++) {
                IPhotoViewer photoViewer = photoViewers.get(i);
                if (photoViewer.getViewerId() == viewerId) {
                    return photoViewer.isPointCloudImageOn();
                }
            }
        }
        return false;
    }

    private String buildServiceUrl() throws Exception {
        // The empty string is the "unavailable" signal; every caller tests the result with
        // trim().length() == 0.
        if(protocolVersion == null){
            Message.print("OrbitPublicationProject", "Version is 'null'");
            return "";            
        }
        String serviceUrl = getServiceURL();
        // Appends Version and SeatID to the configured URL; the callers then add Service, Request
        // and their own parameters.
        serviceUrl = OGCRequest.addParameter(serviceUrl, "Version", protocolVersion);
        serviceUrl = OGCRequest.addParameter(serviceUrl, "SeatID", seatId);
        return serviceUrl;
    }

    private String[] getCredentials(){
        String username = getUserName();
        String password = getPassword();
        return new String[]{username, password};
    }
    
    private boolean hasCredentials() {
        // Both values must be non-blank after trimming. For the special user name the password is
        // this seat's entry, so a seat without an entry counts as having no credentials.
        String[] credentials = getCredentials();
        String username = credentials[0];
        if(username.trim().length() == 0){
            return false;
        }
        String password = credentials[1];
        if(password.trim().length() == 0){
            return false;
        }
        return true;
    }

    
    private String getUserName() {
        return Strings.getProperty(configuration, userNameDefinition.getName(), "");
    }
    
    public String getServiceURL() {
        return Strings.getProperty(configuration, serviceUrlDefinition.getName(), "");
    }

    private String getPassword() {
        String password;
        if(!isAgivUsername()){
            password = Strings.getProperty(configuration, passwordDefinition.getName(), "");
        } else {
            //search for the password of the current user
            String seat = System.getProperty("user.name");
            String passwords = Strings.getProperty(configuration, passwordDefinition.getName(), "");
            String[] items = Strings.split(passwords, ";");
            password = "";
            for(int i=0;i<items.length;i++){
                String pass = items[i];
                String[] split = Strings.split(pass, ":");
                if(split.length == 2){
                    String user = split[0];
                    if(user.equals(seat)){
                        password = split[1];
                        break;
                    }
                }
            }
        }
        return password;
    }

    private String getPublicationName() {
        return Strings.getProperty(configuration, publicationDefinition.getName(), "");
    }

    private String getCategoryName() {
        return Strings.getProperty(configuration, categoryDefinition.getName(), "");
    }

    private String getBasicAuthToken() {
        String[] credentials = getCredentials();
        // Builds the Basic authorization value from "user:password", encoded with Base64 from the
        // platform default character set of getBytes.
        String authToken = credentials[0] + ":" + credentials[1];
        return Base64.toBase64(authToken.getBytes()).toString();
    }

    /**
     * Get the version from the 'NegotiateProtocolVersion' request
     *
     * @return The version as a string or null
     */
    private String fetchProtocolVersion() throws Exception {

        // Uses the raw service URL instead of buildServiceUrl, because that one needs
        // protocolVersion, which this request provides. Missing credentials or a blank URL give
        // null without any request.
        if (!hasCredentials()) {
            return null;
        }
        String baseRequest = getServiceURL();
        if (baseRequest.trim().length() == 0) {
            return null;
        }
        baseRequest = OGCRequest.addParameter(baseRequest, "SeatID", seatId);
        baseRequest = OGCRequest.addParameter(baseRequest, "Service", "PublicationService");
        baseRequest = OGCRequest.addParameter(baseRequest, "Request", "NegotiateProtocolVersion");
        // The client offers version 11.1.0. The answer is the ProtocolVersion child of the
        // response, and null when it is absent, which then blocks all requests built by
        // buildServiceUrl.
        baseRequest = OGCRequest.addParameter(baseRequest, "Version", "11.1.0");
        String[] authorizationProperty = new String[]{"Authorization"};
        String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
        BufferOutputStream out = new BufferOutputStream(1024);
        
        downloader.download(baseRequest, authorizationProperty, authorisationValue, out, null);
        
        ByteArrayInputStream temp = new ByteArrayInputStream(out.getBuffer(), 0, out.getSize());
        Document doc = XMLDocuments.readDocument(temp);
        String version = XMLDocuments.getChildValue(doc, "ProtocolVersion", null);
        if(version == null){
            Message.printError("OrbitPublicationProject", "Version is not available");
        } else {
            Message.print("OrbitPublicationProject", "ProtocolVersion is '" + version + "'");
        }
        return version;
    }
    
    /**
     * Check if user and login is valid.
     *
     * @return -false if the user-data and/or login is invalid and the connection
     * can not established -true if the connection was established or -if
     * something went wrong while connecting to WFS. Then the correctness of the
     * user/login is unknown.
     */
    private boolean connect() {
        try {
            // Each connect re-negotiates the version first, so a changed URL or new credentials
            // take effect. The checks below return false for missing credentials, URL, publication
            // or category, or when no project matches.
            protocolVersion = fetchProtocolVersion();
            if (!hasCredentials()) {
                return false;
            }
            String[] credentials = getCredentials();
            String username = credentials[0];
            String baseRequest = buildServiceUrl();
            if (baseRequest.trim().length() == 0) {
                return false;
            }
            String publication = getPublicationName();
            if (publication.trim().length() == 0) {
                return false;
            }
            String category = getCategoryName();
            if (category.trim().length() == 0) {
                return false;
            }
            // Besides the project list, this call also sets pointCloudEnabled from the
            // publication.
            String projects = fetchProjectNames(publication, category);
            if (projects.trim().length() == 0) {
                return false;
            }
            String password = credentials[1];

            String serverName = "PanoramaServer";
            // The group is registered under this server name, so the dataset is looked up below as
            // "PanoramaServer.PhotoPosition".
            DataSetLocation loc = new DataSetLocation("WFS", baseRequest, serverName);
            wfsParameters = new Properties();
            wfsParameters.setProperty("Service", "PhotoPosition");
            wfsParameters.setProperty("PublicationName", publication);
            wfsParameters.setProperty("Project", projects);

            Properties connPar = new Properties();
            connPar.setProperty("RemoveNamespaces", "true");
            connPar.setProperty("IgnoreDCP", "true");
            connPar.setProperty("Is3D", "true");
                
            // The old dataset reference is cleared before its group closes, so code that tests
            // photoPositionDataSet for null does not reach a dataset of the closed group.
            if (wfsGroup != null) {
                photoPositionDataSet = null;
                wfsGroup.closeGroup();
            }
            wfsGroup = new WFSDataSetGroup(loc, wfsParameters, connPar, null);
            wfsGroup.setCredentials(username, password);
            wfsGroup.connect();
            
            photoPositionDataSet = (WFSDataSet) wfsGroup.getDataSet(serverName + "." + "PhotoPosition");
            photoPositionDataSet.setDefaultCRS("4326");
            // photoModel takes the dataset's model definition with id 1 and the dataset bounds, so
            // the objects built in getCacheObjects follow the server's attribute layout.
            photoModel = Model.create(photoPositionDataSet.getModelDefinition(1L));
            photoModel.setBounds(photoPositionDataSet.getBounds());
         
            // Zooms only when a desktop exists and the manager is in mode 1; getDataSetBounds may
            // hand zoomToBounds a null bounds.
            if(projectManager.getDesktop() != null){
                int mode = projectManager.getMode();
                if(mode == 1){
                    ZoomBoundsAction.zoomToBounds(projectManager.getDesktop(), getDataSetBounds(photoPositionDataSet));
                }
            }
            // Drops the photo cache so tiles of an earlier connection are not reused with the new
            // dataset.
            photoCache2 = null;
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while connect to photo position service.");
        }
        return true;
    }

    private static CRSSpatialBounds getDataSetBounds(WFSDataSet wfsDataSet) {
        // Returns null when the dataset has no CRS, when the bounds are missing or invalid, or on
        // any exception; otherwise it pairs the dataset's CRS with its bounds.
        try {
            String crs = wfsDataSet.getDataSetDescription().getCRS();

            if (crs == null) {
                return null;
            }
            SpatialBounds bounds = wfsDataSet.getBounds();

            if (bounds == null) {
                return null;
            }
            if (!bounds.isValid()) {
                return null;
            }
            CRSSpatialBounds dataSetBounds = new CRSSpatialBounds(crs, bounds);
            return dataSetBounds;
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while get dataset bounds");
        }

        return null;
    }

    /**
     * Perform the request to get all publications
     */
    private String[] fetchPublicationList() {
        /* GET https://url?Service=PublicationService&Request=GetPublicationList&SeatID={guid} */
        ArrayList<String> publications = new ArrayList<String>();
        // Null, not an empty array, reports failure: no credentials, no version or an exception.
        // fillPublicationCombo relies on this to disable the combo. A server that lists no
        // publications yields an empty array.
        try {
            if (!hasCredentials()) {
                return null;
            }
            String request = buildServiceUrl();
            if (request.trim().length() == 0) {
                return null;
            }
            request = OGCRequest.addParameter(request, "Service", "PublicationService");
            request = OGCRequest.addParameter(request, "Request", "GetPublicationList");

            String[] authorizationProperty = new String[]{"Authorization"};
            String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};

            BufferOutputStream out = new BufferOutputStream(1024*1024);
            downloader.download(request, authorizationProperty, authorisationValue, out, null);
            ByteArrayInputStream temp = new ByteArrayInputStream(out.getBuffer(), 0, out.getSize());
        
            Document doc = XMLDocuments.readDocument(temp);
            // Expects a PublicationList element whose Publication children each hold one
            // publication name as text.
            Node root = XMLDocuments.getChild(doc, "PublicationList");
            Node[] projectsNodes = XMLDocuments.getChildren(root, "Publication");
            for (int i = 0; i < projectsNodes.length; i++) {
                Node projectNode = projectsNodes[i];
                String publication = projectNode.getTextContent();
                publications.add(publication);
            }
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while get publication list.");
            return null;
        }
        return publications.toArray(new String[0]);
    }

    /**
     * Returns the categories of an publication
     */
    private String[] fetchCategories(String publicationName) {
        /* GET https://url?Service=PublicationService&Request=GetPublication&SeatID={guid}&PublicationName=Basic */
        ArrayList<String> categories = new ArrayList<String>();
        // The categories are the distinct Label texts of the Project elements under
        // MoMaPublication/Projects, in server order. Duplicates are dropped, so labels A, B, A
        // give [A, B]. Any failure, including a missing element, yields null.
        try {
            if (!hasCredentials()) {
                return null;
            }
            String request = buildServiceUrl();
            if (request.trim().length() == 0) {
                return null;
            }
            request = OGCRequest.addParameter(request, "Service", "PublicationService");
            request = OGCRequest.addParameter(request, "Request", "GetPublication");
            request = OGCRequest.addParameter(request, "PublicationName", publicationName);
            
            String[] authorizationProperty = new String[]{"Authorization"};
            String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
            BufferOutputStream out = new BufferOutputStream(1024*1024);
            downloader.download(request, authorizationProperty, authorisationValue, out, null);
            ByteArrayInputStream temp = new ByteArrayInputStream(out.getBuffer(), 0, out.getSize());
            Document doc = XMLDocuments.readDocument(temp);
            Node root = XMLDocuments.getChild(doc, "MoMaPublication");
            Node projectsNode = XMLDocuments.getChild(root, "Projects");
            Node[] projectNodes = XMLDocuments.getChildren(projectsNode, "Project");
            for (int i = 0; i < projectNodes.length; i++) {
                Node projectNode = projectNodes[i];
                Node labelNode = XMLDocuments.getChild(projectNode, "Label");
                String cat = labelNode.getTextContent();
                if (!categories.contains(cat)) {
                    categories.add(cat);
                }
            }
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while get categories.");
            return null;
        }
        return categories.toArray(new String[0]);
    }

    /**
     * Returns the projectnames of a publication and a category. The names are
     * separated by commas.
     */
    private String fetchProjectNames(String publicationName, String category) {
        /* GET https://url?Service=PublicationService&Request=GetPublication&SeatID={guid}&PublicationName=Basic */
        String projects = "";
        // Reads the same GetPublication response as fetchCategories, but keeps the ProjectName of
        // every Project whose Label equals the category. Two matching projects P1 and P2 give
        // "P1,P2"; no match, or any failure, gives "".
        try {
            if (!hasCredentials()) {
                return projects;
            }
            String request = buildServiceUrl();
            if (request.trim().length() == 0) {
                return projects;
            }
            request = OGCRequest.addParameter(request, "Service", "PublicationService");
            request = OGCRequest.addParameter(request, "Request", "GetPublication");
            request = OGCRequest.addParameter(request, "PublicationName", publicationName);
            
            String[] authorizationProperty = new String[]{"Authorization"};
            String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
            BufferOutputStream out = new BufferOutputStream(1024*1024);
            downloader.download(request, authorizationProperty, authorisationValue, out, null);
            ByteArrayInputStream temp = new ByteArrayInputStream(out.getBuffer(), 0, out.getSize());
            Document doc = XMLDocuments.readDocument(temp);
            Node root = XMLDocuments.getChild(doc, "MoMaPublication");
            Node projectsNode = XMLDocuments.getChild(root, "Projects");
            Node[] projectNodes = XMLDocuments.getChildren(projectsNode, "Project");
            for (int i = 0; i < projectNodes.length; i++) {
                Node projectNode = projectNodes[i];
                Node labelNode = XMLDocuments.getChild(projectNode, "Label");
                String cat = labelNode.getTextContent();
                if (category.equals(cat)) {
                    Node projectNameNode = XMLDocuments.getChild(projectNode, "ProjectName");
                    String project = projectNameNode.getTextContent();
                    if (projects.trim().length() == 0) {
                        projects = project;
                    } else {
                        projects += "," + project;
                    }
                }
            }
            
            // pointCloudEnabled is reset and re-read only when parsing gets this far. The value
            // comes from EnablePointcloud through Numbers.getBoolean with default false; early
            // returns and exceptions leave the previous value.
            pointCloudEnabled = false;
            Node pointCloudNode = XMLDocuments.getChild(root, "EnablePointcloud");
            if(pointCloudNode != null){
                boolean enabled = Numbers.getBoolean(pointCloudNode.getTextContent(), false);
                pointCloudEnabled = enabled;
            }
            Message.print("OrbitPublicationProject", "Enable point cloud? "+pointCloudEnabled);   
            return projects;
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while get projects of publication '" + publicationName + "' and category '" + category + "'");
            return "";
        }
    }
    
    /**
     * Test whether the file is locked
     */
    private static boolean isFileLocked(File file) {
        // Opens the file for appending, which does not truncate it, and closes it at once. Success
        // means it is not locked. An open that fails (FileNotFoundException) or a close that fails
        // counts as locked.
        try {
            BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(file, true));
            try {
                bo.close();
				return false;
            } catch (IOException e) {
                Message.printError("OrbitPublicationProject", "IOException");
            }
            return true;
        } catch (FileNotFoundException e) {
            Message.printError("OrbitPublicationProject", "FileNotFoundException");
        }
        return true;
    }

    /**
     * Load the orbit ini-file of the project directory to get url, user, passwd etc.
     *
     * If no file exists an exception is thrown and the connection to the orbit
     * server is not possible
     */
    private void loadConfiguration(boolean init) throws Exception {
        // The file must exist; a missing file throws a RuntimeException, which the constructor and
        // setAccessToken catch and log.
        String projectDir = project.getProjectDirectoryName();

        File file = new File(projectDir, "configuration.ini");

        if (!file.exists()) {
            throw new RuntimeException("OrbitPublicationProject : Orbit online project configuration file '" + file + "' not found");
        } else {
            // Not writable: only the first load reads the file, and later calls keep the
            // configuration in memory. Writable: the first load always reads it, and later loads
            // read it only when isFileLocked reports it free.
            if (!file.canWrite()) {
                Message.print("OrbitPublicationProject", "Cannot reread the configuration file ("+init+")");
                if (init) {
                    configuration = Resources.getProperties(file.getPath());
                }
            } else {
                if (init) {
                    Message.print("OrbitPublicationProject", "Get properties (init)");
                    configuration = Resources.getProperties(file.getPath());
                } else if(!isFileLocked(file)){
                    Message.print("OrbitPublicationProject", "Get properties (after access token)");
                    configuration = Resources.getProperties(file.getPath());
                }
            }
            
            // the stored passwords are not written to the log
            Properties loggedConfiguration = configuration;
            if (configuration != null) {
                loggedConfiguration = new Properties();
                loggedConfiguration.putAll(configuration);
                loggedConfiguration.remove(passwordDefinition.getName());
            }
            Message.print("OrbitPublicationProject", "The online properties are " + loggedConfiguration);
        }
    }

    @Override
    protected void changedConfiguration() throws Exception {
        // Any configuration change made through the base class leads to a full reconnect.
        connected = connect();
        Message.print("OrbitPublicationProject", "Has connection? " + connected);
    }

    @Override
    public DataSetObject[] getCacheObjects(TiledObjectCache cache, String id, SpatialBounds bounds) throws Exception {
        // Returns no objects until connect has opened the PhotoPosition dataset.
        if (photoPositionDataSet == null) {
            return new DataSetObject[0];
        }
        ArrayList filters = new ArrayList();
        FilterBBox filter = new FilterBBox(null, "EPSG:4326", bounds.copy());
        filters.add(filter);
        
        // Fetches the features inside the tile bounds, both given in EPSG:4326.
        SpatialInformationObject[] soList = photoPositionDataSet.getFeatures("EPSG:4326", filters);

        for (SpatialInformationObject so : soList) {
            // Each fetched feature gets the next id from the shared counter, so features from
            // different tiles or repeated fetches get distinct ids.
            so.setObjectId(objectIdCounter.next());
        }

        // The wrapped objects refer to the project's Panorama dataset and to photoModel's
        // definition, not to the WFS dataset itself.
        I_DataSet dataSet = getDataSet("Panorama");

        DataSetObject[] objects = new DataSetObject[soList.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new DataSetObject(dataSet, photoModel.getDefinition(), soList[i]);
        }

        return objects;
    }

    @Override
    protected void setPanoramaUser(MappingUser user) {
    }
    
    @Override
    public void close() {
        // Releases, in order, the photo dataset, the photo-position dataset, the WFS group and the
        // photo cache; each failure is logged and does not stop the later steps.
        if (photoDataSet != null) {
            try {
                photoDataSet.close();
            } catch (Exception e) {
                Message.printError("OrbitPublicationProject", e, "Error while closing photo dataset");
            }
        }
        photoDataSet = null;
        if (photoPositionDataSet != null) {
            try {
                photoPositionDataSet.close();
            } catch (Exception e) {
                Message.printError("OrbitPublicationProject", e, "Error while closing photo positions");
            }
        }
        photoPositionDataSet = null;
        connected = false;

        if (wfsGroup != null) {
            try {
                wfsGroup.closeGroup();
            } catch (Exception e) {
                Message.printError("OrbitPublicationProject", e, "Error while closing wfs server");
            }
        }
        wfsGroup = null;

        if (photoCache2 != null) {
            photoCache2.close();
        }
       
        connectListener = null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeDescription() {
        return TYPE_DESCRIPTION;
    }

    @Override
    public int getPhotoCount(String type) throws Exception {
        
        if(photoPositionDataSet == null){
            return 0;
        }
        
        // Only the type "Panorama", in any letter case, has photos; the dataset's object count is
        // narrowed to int.
        if (type.equalsIgnoreCase("Panorama")) {
            return (int) photoPositionDataSet.getObjectCount();
        }
        return 0;
    }

    @Override
    public String[] getPhotoAttributeName(ObjectWrapper photo, String fieldKey) throws Exception {
        // Maps a generic key to its attribute path in the feature model: GroundLevelOffset reads
        // CameraHeight, and the three North keys read Pan, Tilt and Roll. VehiclePan and unknown
        // keys get null.
        if (fieldKey.equalsIgnoreCase("PhotoId")) {
            return new String[]{"Attributes", "PhotoId"};
        } else if (fieldKey.equalsIgnoreCase("Timestamp")) {
            return new String[]{"Attributes", "Timestamp"};
        } else if (fieldKey.equalsIgnoreCase("GroundLevelOffset")) {
            return new String[]{"Attributes", "CameraHeight"};
        } else if (fieldKey.equalsIgnoreCase("NorthPan")) {
            return new String[]{"Attributes", "Pan"};
        } else if (fieldKey.equalsIgnoreCase("NorthTilt")) {
            return new String[]{"Attributes", "Tilt"};
        } else if (fieldKey.equalsIgnoreCase("NorthRoll")) {
            return new String[]{"Attributes", "Roll"};
        } else if (fieldKey.equalsIgnoreCase("VehiclePan")) {
            return null;
        }

        return null;
    }

    @Override
    public Object getPhotoAttribute(ObjectWrapper photo, String fieldKey, MBoolean exists) throws Exception {
        // Known keys set exists to true; unknown keys return null and leave exists untouched.
        if (fieldKey.equalsIgnoreCase("PhotoId")) {
            exists.set(true);
            return (String) photo.getObject().getAttribute(photo.getModelDefinition(),
                    "Attributes", "PhotoId");
        } else if (fieldKey.equalsIgnoreCase("Timestamp")) {
            exists.set(true);
            return (String) photo.getObject().getAttribute(photo.getModelDefinition(),
                    "Attributes", "Timestamp");
        } else if (fieldKey.equalsIgnoreCase("GroundLevelOffset")) {
            exists.set(true);
            // The attribute is turned into a string before parsing, so a missing value becomes
            // "null" and parses to the 0.0 default.
            String offset = ""+photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "CameraHeight");
            double groundOffset = Numbers.getDouble(offset, 0.0);
            return groundOffset;
        } else if (fieldKey.equalsIgnoreCase("NorthPan")) {
            // The four angle keys report that they exist but always return 0.0, whatever the
            // feature holds.
            exists.set(true);
            return 0.0;
        } else if (fieldKey.equalsIgnoreCase("NorthTilt")) {
            exists.set(true);
            return 0.0;
        } else if (fieldKey.equalsIgnoreCase("NorthRoll")) {
            exists.set(true);
            return 0.0;
        } else if (fieldKey.equalsIgnoreCase("VehiclePan")) {
            exists.set(true);
            return 0.0;
        }
        return null;
    }

    /**
     * Is the point cloud ('Enable point cloud') enabled in the publication?
     */
    public boolean isPointCloudEnable() {
        return pointCloudEnabled;
    }

    /**
     * Returns the result of the last hasPointCloud(user, photo) call; it is false before the first
     * call.
     */
    public boolean hasPointCloud() {
        return pointCloudAvailable;
    }
    
    /**
     * Returns null for a blank publication, missing credentials or no version. Otherwise it asks
     * for a point-cloud panorama of the photo at iconSize, with the clip covering the same size
     * from the origin, and returns the raw response bytes for the caller to decode.
     */
    private BufferOutputStream downloadPointCloudPanorama(String publication, PhotoViewerPublication viewerPublication, Dimension iconSize) throws Exception {
        if (publication.trim().length() == 0) {
            return null;
        }

        if (!hasCredentials()) {
            return null;
        }
        String request = buildServiceUrl();
        if (request.trim().length() == 0) {
            return null;
        }
        request = OGCRequest.addParameter(request, "Service", "Panorama");
                request = OGCRequest.addParameter(request, "Request", "GetPointCloudPanorama");
                request = OGCRequest.addParameter(request, "PublicationName", publication);
                request = OGCRequest.addParameter(request, "ImageName", viewerPublication.getPhotoId());
                request = OGCRequest.addParameter(request, "TargetWidth", ""+iconSize.width);
                request = OGCRequest.addParameter(request, "TargetHeight", ""+iconSize.height);
                request = OGCRequest.addParameter(request, "ClipWidth", ""+iconSize.width);
                request = OGCRequest.addParameter(request, "ClipHeight", ""+iconSize.height);
                request = OGCRequest.addParameter(request, "ClipX", ""+0);
                request = OGCRequest.addParameter(request, "ClipY", ""+0);
                request = OGCRequest.addParameter(request, "FirstRequest", "false");
                
                String[] authorizationProperty = new String[]{"Authorization"};
                String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
                BufferOutputStream out = new BufferOutputStream(1024*1024);
                Message.print("OrbitPublicationProject", "Call point cloud panorama service");
                downloader.download(request, authorizationProperty, authorisationValue, out, null);
                return out;
    }
    
    @Override
    public PhotoProjection getPhotoProjection(MappingUser mappingUser, ObjectWrapper photo, String fieldPrefix, boolean firstRequest, boolean lighting)
            throws Exception {
        return project.createPanoramaImageProjection(photo, 0, 2000, 1000, fieldPrefix);
    }

    @Override
    public PhotoProjection getPhotoProjection(MappingUser mappingUser, ObjectWrapper photo, String fieldPrefix, boolean raw, boolean iconMode, boolean firstRequest)
            throws Exception {
        return getPhotoProjection(mappingUser, photo, fieldPrefix, raw, iconMode);
    }

    /**
     * From the byte array of the image decode the image.
     * 
     * The bytes are written to a temporary OMI-file which is read and deleted afterwards.
     */
    private static BufferedImage decodeImage(byte[] buffer) {
        // The bytes go to a temporary ".omi" file, and ImageReadManager picks a reader for that
        // file, which returns its first image. The nested finally blocks close the reader before
        // the file is deleted. Any failure is logged and yields null.
        try {
            String tempFileName = File.createTempFile("orbit.image.", ".omi").getPath();
            FileSystem.writeFile(tempFileName, buffer);
            
            try {
                I_ImageReader imageReader = ImageReadManager.read(tempFileName);

                try {
                    imageReader.open(tempFileName);
                    BufferedImage viewImage = imageReader.getImage(0).asBufferedImage();
                    return viewImage;
                } finally {
                    imageReader.close();
                }
            } finally {
                FileSystem.deleteFile(tempFileName);
            }
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while get image-object");
        }

        return null;
    }

    @Override
    public PhotoImage getPhotoImage(MappingUser mappingUser, ObjectWrapper photo, String type, Properties properties, ImageUpdateListener cache, BufferedImage imageToReuse) throws Exception {
        Message.print("OrbitPublicationProject", "GET PHOTO IMAGE");
        // Refreshes the viewer-to-photo bindings first, so the cache lookup below sees the viewers
        // as they are now.
        updatePhotoViewerPublications();
        
        String photoName = (String) photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "PhotoId");
       
        PhotoViewerPublication viewerPublication = null;
        for(int i=0;i<photoViewerPublications.size();i++){
            PhotoViewerPublication pvp = photoViewerPublications.get(i);
            if(pvp.getPhotoId().equals(photoName)){
                viewerPublication = pvp;
                break;
            }
        }
        // A photo that no registered viewer shows gets an entry with viewer id 0. It keeps its
        // cached bytes until the next updatePhotoViewerPublications drops it.
        if(viewerPublication == null){
            viewerPublication = new PhotoViewerPublication( 0, photoName);
            photoViewerPublications.add(viewerPublication);
        }
       
        BufferOutputStream out = null;
        // At most two attempts. Only a SocketException causes a retry, after a two-second pause;
        // other exceptions reach the caller. A null result from a blank publication, missing
        // credentials or no version also gets a second attempt, without a pause.
        for(int i=0;i<2;i++){
            try {

                String publication = getPublicationName();
                BufferOutputStream content;
                if (publication.trim().length() == 0) {
                    content =  null;
                }
                else if (!hasCredentials()) {
                    content =  null;
                } else {
                    String request = buildServiceUrl();
                    if (request.trim().length() == 0) {
                        content =  null;
                    } else {
                        request = OGCRequest.addParameter(request, "Service", "Panorama");
                        request = OGCRequest.addParameter(request, "Request", "GetRawProcessedPanorama");
                        request = OGCRequest.addParameter(request, "PublicationName", publication);
                        request = OGCRequest.addParameter(request, "ImageName", viewerPublication.getPhotoId());
                        request = OGCRequest.addParameter(request, "FirstRequest", "true");

                        // Bytes already cached for this photo are reused without a request. A
                        // fresh download is stored in the entry before use, so later calls for the
                        // same photo skip the network.
                        if(viewerPublication.getContentPanorama() != null){
                            content = viewerPublication.getContentPanorama();
                        } else {
                            String[] authorizationProperty = new String[]{"Authorization"};
                            String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
                            BufferOutputStream download = new BufferOutputStream(1024*1024);
                            downloader.download(request, authorizationProperty, authorisationValue, download, null);
                            viewerPublication.setContentPanorama(download);
                            content = download;
                        }           
                    }
                }
                out = content;
                if (out != null) {
                    break;
                }
            } catch (SocketException se) {
                Message.printError("OrbitPublicationProject", "Socket exception while getting photo '"+viewerPublication.getPhotoId()+"' : "+se.getMessage());
                Thread.sleep(2000);
            }
        }
        if (out != null) {
            byte[] cloneBuffer = out.cloneBuffer();
            
            BufferedImage viewImage = decodeImage(cloneBuffer);
            if (viewImage == null) {
                Message.printError("OrbitPublicationProject", "Error while get image-object");
                return null;
            }
            
            IntBufferImage newImage = new IntBufferImage(viewImage);
            
            // The overlay is drawn only when the viewer bound to this entry has its point-cloud
            // image switched on.
            boolean show = isPointCloudOn(viewerPublication.getViewerId());
            Message.print("OrbitPublicationProject", "-Show point cloud? " + show);
            if (show) {
                // The cloud image is requested at half size, and each panorama pixel (i, j) reads
                // cloud pixel (i/2, j/2) rounded down. For a 4000x2000 panorama the request is
                // 2000x1000, and pixel (3001, 1501) reads (1500, 750).
                int w = (viewImage.getWidth() / 2);
                int h = (viewImage.getHeight() / 2);
                //load cloud point image
                Dimension iconSize = new Dimension(w, h);
                BufferOutputStream bos = downloadPointCloudPanorama(getPublicationName(), viewerPublication, iconSize);
                if (bos != null) {
                    Message.print("OrbitPublicationProject", "-Download point cloud image");
                    MLong imageWidth = new MLong(0L);
                    MLong imageHeight = new MLong(0L);
                    IntBufferImage tempImage = ImageFetcher.readToolkit(bos.getBuffer(), 0, bos.getSize(), imageWidth, imageHeight);
                    BufferedImage cloudImage = tempImage.asBufferedImage();
                    //use only the colored pixels from the cloud-image
                    for (int i = 0; i < newImage.getWidth(); i++) {
                        for (int j = 0; j < newImage.getHeight(); j++) {
                            double factor = 0.5;
                            int pointRgb = cloudImage.getRGB((int)(i*factor), (int)(j*factor));
                            // Pure black counts as "no point", so the panorama pixel stays; any
                            // other colour replaces it.
                            if (pointRgb != Color.BLACK.getRGB()) {
                                //only set the point if its a colored pixel
                                newImage.setPixelXY(i, j, pointRgb);
                            }
                        }
                    }
                } else {
                    Message.printError("OrbitPublicationProject", "-Can't download the point cloud image");
                }
            }

            // The project wraps the merged pixels into a spherical panorama image of the requested
            // type.
            PhotoImage image = project.createSphericPanoramaImage(photo, newImage, type);

            return image;
        }
        // Reached only when both attempts produced no content.
        throw new RuntimeException("OrbitPublicationProject : Failed to load online image '"+viewerPublication.getPhotoId()+"'");
    }

    @Override
    public PhotoImage getPhotoPanoramaImage(ObjectWrapper photo) throws Exception {
        return null;
    }

    @Override
    public boolean hasPointCloud(MappingUser mappingUser, ObjectWrapper photo) {
        try {
            // Reset first, so any early return or failure leaves hasPointCloud() reporting false.
            pointCloudAvailable = false;
            Message.print("OrbitPublicationProject", "Check request 'HasPointCloud'");
            if(photo == null){
                return false;
            }
            String photoId = (String) photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "PhotoId");
            if(photoId == null){
                return false;
            }
            String publicationName = getPublicationName();
            if (publicationName.trim().length() == 0) {
                return false;
            }
            // Unlike the other requests, there is no hasCredentials check here; a blank URL or a
            // missing version returns false.
            String request = buildServiceUrl();
            if (request.trim().length() == 0) {
                return false;
            }
                request = OGCRequest.addParameter(request, "Service", "PointCloudService");
                request = OGCRequest.addParameter(request, "Request", "HasPointCloud");
                request = OGCRequest.addParameter(request, "PublicationName", publicationName);
                request = OGCRequest.addParameter(request, "ImageName", photoId);

                String[] authorizationProperty = new String[]{"Authorization"};
                String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
                BufferOutputStream out = new BufferOutputStream(1024);
                downloader.download(request, authorizationProperty, authorisationValue, out, null);
                
                ByteArrayInputStream temp = new ByteArrayInputStream(out.getBuffer(), 0, out.getSize());
        
                Document doc = XMLDocuments.readDocument(temp);
                Element root = doc.getDocumentElement();
                // Reads the Available child of the document root, defaulting to "false", and
                // compares it case-insensitively with "true".
                String hasPointCloud = XMLDocuments.getChildValue(root, "Available", "false");
                pointCloudAvailable = hasPointCloud.equalsIgnoreCase("true");
                Message.print("OrbitPublicationProject", "Does publication '"+publicationName+"' have a point cloud? "+pointCloudAvailable);
                
        } catch (Exception ex) {
            Message.printError("OrbitPublicationProject", ex, "Error while check request 'HasPointCloud'");
            return false;
        }
        return pointCloudAvailable;
    }

    @Override
    public PointCloudMeasurement getPointCloudIntersection(MappingUser mappingUser, ObjectWrapper photo, double x, double y) throws Exception {

        String photoName = (String) photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "PhotoId");
        // There is no try block and no PublicationName parameter. Download or parse errors reach
        // the caller, and a blank URL gives null.
        String request = buildServiceUrl();
        if (request.trim().length() == 0) {
            return null;
        }
        //Service GetIntersection
        //- ImageName:<XXX>
        //- Pan:<XXX>
        //- Tilt:<XXX>

        request = OGCRequest.addParameter(request, "Service", "PointCloudService");
        request = OGCRequest.addParameter(request, "Request", "GetIntersection");

        request = OGCRequest.addParameter(request, "ImageName", photoName);

        // Pan and Tilt are the viewer coordinates x and y, in Java's default double formatting.
        request = OGCRequest.addParameter(request, "Pan", "" + x);
        request = OGCRequest.addParameter(request, "Tilt", "" + y);
        
        String[] authorizationProperty = new String[]{"Authorization"};
        String[] authorisationValue = new String[]{"Basic "+getBasicAuthToken()};
        BufferOutputStream out = new BufferOutputStream(1024);
        downloader.download(request, authorizationProperty, authorisationValue, out, null);
        
        ByteArrayInputStream temp = new ByteArrayInputStream(out.getBuffer(), 0, out.getSize());
        
        Document doc = XMLDocuments.readDocument(temp);
        Element root = doc.getDocumentElement();
        String found = XMLDocuments.getChildValue(root, "Found", "false");
        if (!found.equalsIgnoreCase("true")) {
            return null;
        }
        // A leading "EPSG:" is removed in any letter case, so "epsg:4326" becomes "4326", the form
        // the constructor also uses.
        String crs = XMLDocuments.getChildValue(root, "CRS", "");
        if (crs != null && crs.toUpperCase().startsWith("EPSG:")) {
            crs = crs.substring("EPSG:".length());
        }
        Element pointNode = (Element) XMLDocuments.getChild(root, "Position");
        // Missing X, Y, Z or Distance values default to 0.
        double ptX = Double.parseDouble(XMLDocuments.getChildValue(pointNode, "X", "0"));
        double ptY = Double.parseDouble(XMLDocuments.getChildValue(pointNode, "Y", "0"));
        double ptZ = Double.parseDouble(XMLDocuments.getChildValue(pointNode, "Z", "0"));

        double distance = Double.parseDouble(XMLDocuments.getChildValue(root, "Distance", "0"));
        Message.print("OrbitPublicationProject", "Found cloud point ("+ptX+","+ptY+","+ptZ+") "+"(crs "+crs+"), nearest " + distance);

        PointCloudMeasurement measurement = new PointCloudMeasurement(crs, new Coord3dDouble(ptX, ptY, ptZ), distance);
        return measurement;
    }

    @Override
    protected String getConfigurationText() {
        return Settings.getLanguage("ext_panorama.orbit.publication.setup.text", "Enter your username and password:");
    }

    @Override
    protected PropertyDefinition[] getConfigurationProperties() {
        return propertyDefinitions;
    }

    @Override
    protected PropertyPanel getPropertyPanel() {
        // Built once. The configured publication and category are restored by filling both combos,
        // which sends requests to the service, and selecting the item whose object text matches.
        if (propertyPanel == null) {
            propertyPanel = new PropertyPanel(getConfigurationProperties());
            propertyPanel.addChangeListener(this);
            publicationCombo = (JComboBox) propertyPanel.getEditorComponent(4);
            publicationCombo.setEnabled(false);
            categoryCombo = (JComboBox) propertyPanel.getEditorComponent(5);
            categoryCombo.setEnabled(false);
            String selectedPublication = getPublicationName();

            // Without a configured publication the combo stays empty and disabled until the
            // Connect button fills it.
            if(selectedPublication.trim().length() != 0){
                fillPublicationCombo(false);
                for(int i=0;i<publicationCombo.getItemCount();i++){
                    ItemHolder ih = (ItemHolder) publicationCombo.getItemAt(i);
                    
                    // The first item is the "choose" entry with a null object, which the null
                    // check skips.
                    if(ih.getObject() != null && ih.getObject().toString().equals(selectedPublication)){
                        publicationCombo.setSelectedIndex(i);
                        break;
                    }
                }
                
            }
            String selectedCategory = getCategoryName();
            
            if (selectedCategory.trim().length() != 0) {
                // fillCategoryCombo reads the publication combo's current selection, so it must
                // run after the publication selection above.
                fillCategoryCombo();
                for (int i = 0; i < categoryCombo.getItemCount(); i++) {
                    ItemHolder ih = (ItemHolder) categoryCombo.getItemAt(i);
                    if (ih.getObject() != null && ih.getObject().toString().equals(selectedCategory)) {
                        categoryCombo.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
        return propertyPanel;
    }

    @Override
    public boolean canEditProjectProperties() {
        return super.canEditProjectProperties();
    }
    
    private void fillPublicationCombo(boolean initEnable) {
        String[] publications = fetchPublicationList();
        if (publications != null) {
            // Publications are sorted in natural String order, which is case-sensitive, and placed
            // after a "choose" entry whose object is null.
            Arrays.sort(publications);
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            model.addElement(new ItemHolder(null, Settings.getLanguage("ext_panorama.orbit.publication.project.choose.publication", "- choose publication -")));
            for (int i = 0; i < publications.length; i++) {
                String p = publications[i];
                ItemHolder ih = new ItemHolder(p, p);
                model.addElement(ih);
            }
            publicationCombo.setModel(model);
            publicationCombo.setEnabled(true);
        } else {
            // On failure the combo is emptied and disabled. After Connect (initEnable) the
            // listener, if any, is asked to connect to the publication.
            publicationCombo.setModel(new DefaultComboBoxModel());
            publicationCombo.setEnabled(false);
            if(initEnable){
                if(connectListener != null){
                    connectListener.connectToPublication(OrbitPublicationProject.this);
                }
            }
        }
    }
    
    private void fillCategoryCombo(){
        // Reset first, so a failed fetch, no selection or the "choose" entry leaves the category
        // combo empty and disabled.
        categoryCombo.setModel(new DefaultComboBoxModel());
        categoryCombo.setEnabled(false);
        Object selectedItem = publicationCombo.getSelectedItem();
        if(selectedItem == null){
            return;
        }
        ItemHolder ih = (ItemHolder) selectedItem;
        Object pubC = ih.getObject();
        if(pubC == null){
            return;
        }
        String pubName = (String) pubC;
        Message.print("OrbitPublicationProject", "Get categories --> publication name : "+pubName);
        String[] categories = fetchCategories(pubName);
        if (categories != null) {
            Arrays.sort(categories);
            // No "choose" entry is added here, so DefaultComboBoxModel selects the first sorted
            // category once it is added.
            DefaultComboBoxModel cModel = new DefaultComboBoxModel();
            for (int i = 0; i < categories.length; i++) {
                String c = categories[i];
                ItemHolder i2 = new ItemHolder(c, c);
                cModel.addElement(i2);
            }
            categoryCombo.setModel(cModel);
            categoryCombo.setEnabled(true);
        }
    }

    @Override
    public void changedPropertyEditor(PropertyPanel propertyPanel, PropertyDefinition property) {
        String propName = property.getName();

        if (propName.equals(connectDefinition.getName())) {
            try {
                // Connect copies the edited values into the configuration and clears the
                // categories. It reconnects only when no version is known yet; with a known
                // version, connected stays false, and the publication list is refreshed with the
                // stored version.
                getPropertyPanel().copyFromPanel(configuration);
                categoryCombo.setModel(new DefaultComboBoxModel());
                categoryCombo.setEnabled(false);
                
                connected = false;
                if(protocolVersion == null){
                    connected = connect();
                    Message.print("OrbitPublicationProject", "Has connection? " + connected); 
                }
                fillPublicationCombo(true);
            } catch (Exception e) {
                Message.printError("OrbitPublicationProject", e, "Error while changed property editor");
            }
        } else if (propName.equals(publicationDefinition.getName())) {
            // A publication change only reloads the categories; the panel values are copied into
            // the configuration only by Connect.
            try {
                fillCategoryCombo();
            } catch (Exception e) {
                Message.printError("OrbitPublicationProject", e, "Error while changed property editor");
            }
        }
    }

    /**
     * A viewer with a defined photo
     */
    private final class PhotoViewerPublication {

        /**
         * The unique viewer id of this viewer
         */
        private int viewerId;
        
        /**
         * The id of the photo which is viewed by the viewer with the id 'viewerId'
         */
        private String photoId;
       
        /**
         * The panorama
         */
        private BufferOutputStream contentPanorama;
        
        /**
         * A new entry has no cached panorama; getPhotoImage fills it after the first download.
         */
        private PhotoViewerPublication(int viewerId, String photoId) {
            this.viewerId = viewerId;
            this.photoId = photoId;
        }

        public int getViewerId() {
            return viewerId;
        }

        public void setViewerId(int viewerId) {
            this.viewerId = viewerId;
        }
        
        public String getPhotoId() {
            return photoId;
        }

        public void setContentPanorama(BufferOutputStream content){
            // The stored bytes stay cached for as long as updatePhotoViewerPublications keeps this
            // entry.
            this.contentPanorama = content;
        }
        
        public BufferOutputStream getContentPanorama(){
            return contentPanorama;
        }
        
    }
}
