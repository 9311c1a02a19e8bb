/*
 * Connects a panorama project to a remote WFS service that lists panorama capture points, and to a
 * panorama service that serves the images over HTTP with Basic authentication. The constructor
 * loads the project's properties file and then calls changedConfiguration, which builds the
 * authorization string, reconnects the WFS dataset group and looks up the mapping feature type.
 * getCacheObjects queries that feature type by bounding box for the tiled cache, lifts each
 * point's height from an attribute, and wraps the results as dataset objects. getPhotoAttribute
 * and getPhotoAttributeName translate generic photo parameters into this service's attribute names
 * or fixed values. getPhotoImage downloads one panorama with a retry on socket errors, and close
 * releases every dataset.
 */
package com.torvibex.app.ext.panorama.project.online.agiv;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.OnlineCachedProject;
import com.torvibex.app.ext.panorama.util.ImageFetcher;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.plugin.wfs.orbit.FilterBBox;
import com.torvibex.plugin.wfs.orbit.WFSDataSet;
import com.torvibex.plugin.wfs.orbit.WFSDataSetGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.http.HTTPRequest;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;

import java.awt.image.BufferedImage;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A project that fetches data from the AGIV online 'mobile mappings' website
 */
public final class AGIVOnlineProject extends OnlineCachedProject implements TiledObjectCache.Factory {
	
	/** Project type */
	public static final String TYPE = "agiv_online";
	
	/** Project type description */
	public static final String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.online.agiv.type.description", "Agiv-Vito Service");
	
	/** URL of the wfs service */
	private static final PropertyDefinition wfsServiceUrlDefinition = new PropertyDefinition("WFSServiceURL", Settings.getLanguage("ext_panorama.online.recording.serviceurl.label", "RecordingService URL"), "The URL of the 'Recording' service", 1 , 70);
	
	/** URL of the panorama service */
	private static final PropertyDefinition panoramaServiceUrlDefinition = new PropertyDefinition("PanoramaServiceURL", Settings.getLanguage("ext_panorama.online.panorama.serviceurl.label", "PanoramaService URL"), "The URL of the 'Panorama' service", 1 , 70);

	/** Name of the online login */
	private static final PropertyDefinition userNameDefinition = new PropertyDefinition("UserName", Settings.getLanguage("ext_panorama.online.username.label", "UserName"), "The name of the online login", 1 , 16);

	/** Password of the online login */
	private static final PropertyDefinition passwordDefinition = new PropertyDefinition("Password", Settings.getLanguage("ext_panorama.online.password.label", "Password"), "The password of the online login", 12, 16);
	
	/** Definition of the credential properties */
	private static final PropertyDefinition[] credentialDefinitions;
	
	// ------ //
	// FIELDS //
	// ------ //
	
	/** Basic authorization string */
	private String basicAuthorization;
	
	/** WFS dataset group */
	private WFSDataSetGroup dataSetGroup;
	
	/** Mapping dataset */
	private WFSDataSet mappingDataSet;
	
	/** URL downloader */
	private URLDownloader downloader;
	
	// -------------- //
	// INITialisation //
	// -------------- //
	
	static {
		PropertyDefinition[] credentialDefinitionsAll = {wfsServiceUrlDefinition, panoramaServiceUrlDefinition, userNameDefinition, passwordDefinition };
		// Only the user name and password go into the settings dialog; the two service URLs must
		// already be present in the project's properties file.
		credentialDefinitions = new PropertyDefinition[]{userNameDefinition, passwordDefinition};
	}
	
	/**
	 * Creates a new AGIVOnlineProject
	 * @param pm The project manager
	 * @param project The project
	 */
	public AGIVOnlineProject(ProjectManager pm, Project project) throws Exception {
		// The same coordinate system code is later set as the mapping dataset's default CRS in
		// changedConfiguration.
		super(pm,project, "31370");
		// The configuration must be loaded before changedConfiguration runs, because it reads
		// every value from this properties object; a missing file throws instead of connecting
		// with empty values.
		this.configuration = Resources.getProperties(this.project.getProjectFileName());
		Message.print("AGIVOnlineProject", "Read AGIV configuration '"+this.configuration+"'");
		if(this.configuration==null)
			throw new RuntimeException("AGIVOnlineProject : Unable to find AGIV configuration '"+this.project.getProjectFileName()+"'");
		this.changedConfiguration();
		// The downloader is created after connecting, so changedConfiguration may not use it,
		// while getPhotoImage depends on it being set.
		this.downloader = new URLDownloader();
		this.photoDataSet = this.createPhotoDataSet2();
	}
	
	// ------------------------------ //
	// ESTABLISHING CONNECTION TO AGIV//
	// ------------------------------ //

	/**
	 * Implemented here to connect to the WFS server
	 */
	protected final void changedConfiguration() throws Exception {
		// Get username and password
		String user = Strings.getProperty(this.configuration, userNameDefinition.getName() , "");
		String pass = Strings.getProperty(this.configuration, passwordDefinition.getName(), "");
		// Built before the empty checks, so an incomplete login still yields a string: user "a"
		// and password "b" become "a:b", encoded as "YTpi". String.getBytes uses the platform's
		// default charset.
		this.basicAuthorization = Base64.toBase64((user+":"+pass).getBytes()).toString();
		// An early return here leaves mappingDataSet and dataSetGroup as they were (null on the
		// first call), so getCacheObjects returns no features and setPanoramaUser does nothing.
		if(user.length()==0) {
			Message.print("AGIVOnlineProject", "AGIV username is empty ("+this.project.getProjectFileName()+"), aborting");
			return;
		}
		if(pass.length()==0) {
			Message.print("AGIVOnlineProject", "AGIV password is empty ("+this.project.getProjectFileName()+"), aborting");
			return;
		}
		// Connect to the WFS server
		String wfsServerName = "AGIVServer";
		String wfsServiceUrl = Strings.getProperty(this.configuration, wfsServiceUrlDefinition.getName() , "");
		DataSetLocation dbs = new DataSetLocation("WFS", wfsServiceUrl, wfsServerName);
		Properties props = new Properties();
		// On a repeated call the old dataset and group are closed before the new group is built,
		// so a configuration change does not leave a second connection open.
		if(this.mappingDataSet!=null) this.mappingDataSet.close();
		this.mappingDataSet = null;
		if(this.dataSetGroup!=null) this.dataSetGroup.closeGroup();
		this.dataSetGroup = new WFSDataSetGroup(dbs, props, null, null);
		this.dataSetGroup.setCredentials(user, pass);
		this.dataSetGroup.connect();
		// Get the mapping object
		String mappingFTName = "Agiv:MobileMapping";
		// Datasets in the group are keyed by server name and feature type joined by a dot, giving
		// "AGIVServer.Agiv:MobileMapping".
		this.mappingDataSet = (WFSDataSet)this.dataSetGroup.getDataSet(wfsServerName+"."+mappingFTName);
		if(this.mappingDataSet==null)
			throw new RuntimeException("AGIVOnlineProject : The '"+mappingFTName+"' feature type was not found in the WFS server");
		Message.print("AGIVOnlineProject", "The '"+mappingFTName+"' feature type was found in the WFS server");
		this.mappingDataSet.setDefaultCRS("31370");
		// Get a photo model
		this.photoModel = Model.create(this.mappingDataSet.getModelDefinition(1));
	}
	
	// -------------------- //
	// OVERRIDDEN FUNCTIONS //
	// -------------------- //
	
	/**
	 * Implemented here to return all visible photo points within the specified bounds
	 */
	public final DataSetObject[] getCacheObjects(TiledObjectCache cache,  String crs, SpatialBounds bounds) throws Exception {
		// Get mapping features
		Message.printError("AGIVOnlineProject", "Getting 'MobileMappings' features for area "+bounds+" (crs "+crs+")");
		// Also covers a configuration without credentials, where changedConfiguration returned
		// before connecting.
		if(this.mappingDataSet==null) {
			Message.printError("AGIVOnlineProject", "No 'MobileMappings' features available");
			return new DataSetObject[0];
		}
		ArrayList filters = new ArrayList();
		// The filter and the requested output both use the cache's CRS with an "EPSG:" prefix, so
		// the bounds and the returned geometry share one coordinate system.
		filters.add(new FilterBBox(null, "EPSG:"+crs, bounds.copy()));
		SpatialInformationObject[] objs = this.mappingDataSet.getFeatures("EPSG:"+crs, filters);
		// A null result from the dataset is treated as an empty area, so the loops and the
		// returned array work unchanged.
		if(objs==null) objs = new SpatialInformationObject[0];
		Message.printError("AGIVOnlineProject", "Fetched "+objs.length+" 'MobileMappings' features");
		// Give unique id to all mapping objects
		for(SpatialInformationObject obj:objs) obj.setObjectId(this.objectIdCounter.next());
		// Extract and set the 'z' value, which is encoded in the mapping objects as attribute
		ModelDefinition mappingModelDef = this.mappingDataSet.getModelDefinitions()[0];
		for(int i=0;i<objs.length;i++) {
			SpatialInformationObject obj = objs[i];
			// A missing attribute is concatenated to the text "null", which does not parse, so the
			// default argument 0 becomes the height; the cast below expects every feature to be a
			// single point.
			double z = Numbers.getDouble(obj.getAttribute(mappingModelDef, "Attributes", "z")+"", 0);
			SpatialPoint pt = (SpatialPoint)obj.getSpatialObject();
			Message.print("AGIVOnlineProject", "Setting 'z' of mapping object "+obj.getObjectId()+" to "+z);
			pt.getCoordinate(0).setZ(z);
		}
		// Convert all objects to dataset objects
		I_DataSet photoDs = this.getDataSet("Panorama");
		DataSetObject[] dsobjs = new DataSetObject[objs.length];
		// Each object is tied to the "Panorama" dataset but keeps the mapping feature type's model
		// definition, so attribute lookups such as "Attributes"/"id" still resolve later.
		for(int i=0;i<objs.length;i++) dsobjs[i] = new DataSetObject(photoDs, mappingModelDef, objs[i]);
		// Return the dataset objects
		return dsobjs;
	}
	
	
	/**
	 * Implemented here to switch mappings after user login
	 */
	protected final void setPanoramaUser(MappingUser user) {
		// A null user, or a project whose configuration never connected, leaves the current
		// credentials in place.
		if(user==null || this.dataSetGroup==null) return;
		Message.print("AGIVOnlineProject",  "Switching mappings to AGIV user '"+user.getUserName()+"'");
		// Only the WFS group gets the new login; image downloads pick up the user separately
		// through the mappingUser argument of getPhotoImage.
		this.dataSetGroup.setCredentials(user.getUserName(), user.getUserPassword());
	}
	
	/**
	 * Implemented here to close open data sets and open resources
	 */
	public final void close() {
		// Each resource is closed in its own try block, so a failure on one is logged and the rest
		// are still closed and cleared.
		if(this.photoDataSet!=null)
			try {this.photoDataSet.close();} catch(Exception e) {Message.printError("AGIVOnlineProject", e, "Error while closing photo dataset");}
		this.photoDataSet = null;
		if(this.mappingDataSet!=null)
			try {this.mappingDataSet.close();} catch(Exception e) {Message.printError("AGIVOnlineProject", e, "Error while closing mapping object");}
		this.mappingDataSet = null;
		if(this.dataSetGroup!=null)
			try {this.dataSetGroup.closeGroup();} catch(Exception e) {Message.printError("AGIVOnlineProject", e, "Error while closing agiv wfs server");}
		this.dataSetGroup = null;
		if(this.photoCache2!=null) this.photoCache2.close();
	}
	
	public final String getType() {
		return TYPE;
	}
	
	public final String getTypeDescription() {
		return TYPE_DESCRIPTION;
	}
	
	public final String[] getPhotoAttributeName(ObjectWrapper object, String parameter) throws Exception {
		// Code ids of parameters
		if(parameter.equalsIgnoreCase("PhotoId")) return new String[]{"Attributes","id"};
		if(parameter.equalsIgnoreCase("NorthPan")) return null;
		if(parameter.equalsIgnoreCase("NorthTilt")) return null;
		if(parameter.equalsIgnoreCase("NorthRoll")) return null;
		// Additional information
		if(parameter.equalsIgnoreCase("VehiclePan")) return new String[]{"Attributes","heading"};
		if(parameter.equalsIgnoreCase("Timestamp")) return new String[]{"Attributes","adate"};
		if(parameter.equalsIgnoreCase("GroundLevelOffset")) return null; // Compute offset when getting the parameter
		// Unknown or not yet implemented parameter
		return null;
	}
	
	public final Object getPhotoAttribute(ObjectWrapper object, String parameter, MBoolean processed) throws Exception {	
		// Code ids of parameters
		if(parameter.equalsIgnoreCase("PhotoId")) {
			processed.set(true);
			return object.getObject().getAttribute(object.getModelDefinition(), "Attributes", "id")+"";
		}	
		if(parameter.equalsIgnoreCase("NorthPan")) {
			processed.set(true);
			// The three north angles are reported as zero, so no orientation correction is
			// applied.
			return 0d;
		}	
		if(parameter.equalsIgnoreCase("NorthTilt")) {
			processed.set(true);
			return 0d;
		}
		if(parameter.equalsIgnoreCase("NorthRoll")) {
			processed.set(true);
			return 0d;
		}
		// Additional information
		if(parameter.equalsIgnoreCase("VehiclePan")) {
			processed.set(true);
			String headAtt = object.getObject().getAttribute(object.getModelDefinition(), "Attributes", "heading")+"";
			// A missing or non-numeric heading falls back to 0.
			return Numbers.getDouble(headAtt,0);
		}		
		if(parameter.equalsIgnoreCase("Timestamp")) {
			processed.set(true);
			String timestmpAtt = (String)object.getObject().getAttribute(object.getModelDefinition(), "Attributes", "adate");
			return timestmpAtt;
		}
		if(parameter.equalsIgnoreCase("GroundLevelOffset")) {
			processed.set(true);
			// A fixed ground offset, returned for every photo regardless of the feature.
			return 2.2d;
		}
		// Unknown or not yet implemented parameter
		return null;
	}

	/**
	 * Implemented here to compute the spherical image projection
	 */
	public final PhotoProjection getPhotoProjection(MappingUser mappingUser, ObjectWrapper object, String crs, boolean setNorth, boolean setTilt) throws Exception {
		// The user and both flags are ignored; every projection is built from the object, the CRS
		// and fixed numeric arguments.
		return this.project.createPanoramaImageProjection(object, 0, 2000, 1000, crs);
	}

	/**
	 * Implemented here to compute the spherical image projection
	 */
	public final PhotoProjection getPhotoProjection(MappingUser mappingUser, ObjectWrapper object, String crs, boolean onlyAltitude, boolean usePhotoId, boolean setNorth) throws Exception {
		// The last flag is dropped, and the second and third flags are passed as the setNorth and
		// setTilt of the overload above, which ignores them anyway.
		return this.getPhotoProjection(mappingUser, object, crs, onlyAltitude, usePhotoId);
	}
	
	/**
	 * Implemented here to download photos remotely
	 */
	public final PhotoImage getPhotoImage(MappingUser mappingUser, ObjectWrapper objectId, String photoId, Properties projection, ImageUpdateListener listener, BufferedImage reuseTarget) throws Exception {
		// Configure attempts to load image
		MLong tDownload = new MLong(0), tRead = new MLong(0), tGrab = new MLong(0);
		String imageDownloadUrl = Strings.getProperty(this.configuration, panoramaServiceUrlDefinition.getName(), "");
		String fileIdLocation = (String)objectId.getObject().getAttribute(objectId.getModelDefinition(), "Attributes", "filelocation");
		// The URL is a plain concatenation, so the configured base must end where the attribute
		// begins: base ".../pano/" with location "x.jpg" gives ".../pano/x.jpg".
		imageDownloadUrl = imageDownloadUrl+fileIdLocation;
		// Try to download the image
		long t = System.currentTimeMillis();
		int attempts = 2;
		BufferOutputStream imgBuffer = null;
		// Only SocketException is retried: two attempts with a 2000 ms sleep after each failure,
		// including the last; any other exception leaves the method at once.
		End: for(int i=0;i<attempts;i++) {
			try {
				String basicAuth = this.basicAuthorization;
				// A logged-in user's own credentials replace the project-wide authorization built
				// in changedConfiguration.
				if(mappingUser!=null) basicAuth = HTTPRequest.getBasicAuthorization(mappingUser.getUserName(), mappingUser.getUserPassword());
				if(mappingUser!=null) Message.print("AGIVOnlineProject", "Getting panorama for AGIV user '"+mappingUser.getUserName()+"'");
				String[] reqProperties = {"Authorization"};
				String[] reqValues = {"Basic " + basicAuth};
				BufferOutputStream _buffer = new BufferOutputStream(1024*1024);
				this.downloader.download(imageDownloadUrl,reqProperties, reqValues,_buffer,null);
				// imgBuffer is assigned only after a complete download, so it stays null when both
				// attempts fail and the check below throws.
				imgBuffer = _buffer;
				break End;
			}
			catch(SocketException e) {
				Message.printError("AGIVOnlineProject", "Socket exception while getting photo '"+fileIdLocation+"' : "+e.getMessage());
				Thread.sleep(2000);
			}
		}
		// Test if image was loaded
		if(imgBuffer==null)
			throw new RuntimeException("AGIVOnlineProject : Failed to load online image '"+fileIdLocation+"'");	
		// Get the buffer'd image
		tDownload.set(System.currentTimeMillis()-t);
		// Only the first getSize bytes of the 1 MB initial buffer hold image data; the read and
		// grab times are filled into tRead and tGrab.
		IntBufferImage img = ImageFetcher.readToolkit(imgBuffer.getBuffer(), 0, imgBuffer.getSize(), tRead, tGrab);
		Message.print("AGIVOnlineProject", "Download image in "+tDownload.get()+" ms, read in "+tRead.get()+" ms, grab in "+tGrab.get()+" ms");
		// Return the final image
		return this.project.createSphericPanoramaImage(objectId, img, photoId);
	}
	

	/**
	 * Not needed in remote mode
	 */
	public final PhotoImage getPhotoPanoramaImage(ObjectWrapper objectId) throws Exception {
		// Images always come from getPhotoImage, so callers of this method receive null.
		return null;
	}

	/**
	 * Returns the text shown in the GUI to configure the AGIV service
	 */
	protected final String getConfigurationText() {
		return Settings.getLanguage("ext_panorama.agiv.setup.text", "Enter your username and password:");
	}
	
	/**
	 * Returns the definition of the username and password properties
	 */
	protected final PropertyDefinition[] getConfigurationProperties() {
		// The same array is returned on every call, holding only the user name and password
		// definitions.
		return credentialDefinitions;
	}
	
	/**
	 * Returns null to remove the advanced configuration
	 */
	protected final PropertyPanel getPropertyPanel() {
		// With no panel, only the credential fields above are offered for editing.
		return null;
	}
	
}
