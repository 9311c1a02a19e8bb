package com.torvibex.app.ext.oblique.project.local;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.pointcloud.LocalPointCloud;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectManager;
import com.torvibex.app.ext.oblique.project.ProjectType;
import com.torvibex.app.ext.oblique.project.local.wizard.FootprintsStep;
import com.torvibex.app.ext.oblique.project.local.wizard.GenericSetupWizard;
import com.torvibex.app.ext.oblique.project.local.wizard.ImportCameraStep;
import com.torvibex.app.ext.oblique.project.local.wizard.ImportDtmStep;
import com.torvibex.app.ext.oblique.project.local.wizard.ImportPointCloudStep;
import com.torvibex.app.ext.oblique.project.local.wizard.ImportReferenceDataStep;
import com.torvibex.app.ext.oblique.project.local.wizard.MetaDataStep;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.dataset.StandardGroup;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * An oblique viewer project is a folder with a number of standard folders and files in it.
 * The project uses a local disk access to load the environment.
 */

public class LocalProject implements ProjectType {
    public static final String TYPE = "local";

    // Description of this project type
    public static final String TYPE_DESCRIPTION = Settings.getLanguage("oblique.local.type.description", "Local");

    /**
     * Manager for projects, for this application
     */
    protected ProjectManager projectManager;

    /**
     *  Project for which this is the local type
     */
    protected Project project;

    /**
     * Project properties as read from file at local directory 
     */
    protected Properties properties;

    private Object pointCloudLock = new Object();

    /**
     * Once the planar photos have been found in the local project, this is the merged dataset.
     */
    private MergedDataSet mergedPlanarDataSet;

    /**
     * Once the planar photos have been found in the local project, this is the dataset with the photo locations.
     */
    private I_DataSet planarDataSet;

    /**
     * This flag is 'false' while photos associated to a local project have not been searched
     * in the photo sub-directories, and 'true' after that.
     * @see #getDataSet(String)
     */
    private boolean planarLoaded;

    /**
     * Maintain a cache of the more recently used planar photos
     */
    private ArrayList<ObjectWrapper> photoCache;

    /**
     * Point cloud for the project if not null. It is opened on first request,
     * guarded by the point cloud lock.
     */
    private volatile I_DataSet pointCloudDataSet;

    /**
     * Setup wizard for changing project properties
     * @see #editProjectProperties(ObliqueViewerManager)
     */
    private SetupWizard setupWizard; 
    private SetupWizard importSetupWizard; 

    /**
     * Constructor.
     * @param projectManager Manager for the particular program using projects
     * @param project Current project, for which this is the project type class
     * @throws Exception if an error occurs
     */
    public LocalProject ( ProjectManager projectManager , Project project ) throws Exception {
	this.projectManager = projectManager;
	this.project = project;
	// The properties start empty when no ini file exists, so getProperty calls never meet a null
	// table.
	properties = new Properties();
  	String fileName = project.getProjectFileName();
  	String trio[] = Files.split3(fileName);
  	// The first two parts of the split project file name are kept, the third is dropped, and
  	// "_oblique.ini" is appended.
  	String propertiesFileName = trio[0] + trio[1] + "_oblique.ini";
  	if ( FileSystem.exists(propertiesFileName) ) {
  	    properties = Resources.getProperties(propertiesFileName);
  	    Message.print("LocalProject","Read dataset project properties '" + propertiesFileName + "': " + 
  		    properties);
  	}
  	// The cache is created once and only ever cleared, never replaced, so it stays the same object
  	// to synchronise on.
  	photoCache = new ArrayList<ObjectWrapper>();
    }
    
    /**
     * Get the properties of the project
     * @return Properties of the project
     */
    public Properties getProperties() {
	return properties;
    }

    /**
     * Close this project type, releasing its resources
     */
    @Override
    public void close() {
	// Errors are logged and not rethrown, so closing never fails for the caller.
	try {
	    resetResources();
	} catch ( Exception e ) {
	    Message.printError("LocalProject",e,"Error while closing resources");
	}
    }

    /**
     * Get the name for this type of project. This name is
     * used to identify the project type in the project description file.
     * @return Project type
     */ 
    @Override
    public String getType() {
	return TYPE;
    }

    /**
     * Get the long name for this type of project.
     * @return Project type description
     */ 
    @Override
    public String getTypeDescription() {
	return TYPE_DESCRIPTION;
    }

    /**
     * Reset all previously loaded resources
     * @throws Exception If an error occurs while removing/closing existing resources
     */
    @Override
    public void resetResources() throws Exception {
	// Each close is in its own try so a failure in one does not keep the others from being
	// released; errors are only logged.
	try {
	    closePlanarDataSet();
	} catch ( Exception e ) {
	    Message.printError("LocalProject",e,"Error during close");
	}
	try {
	    project.closeDefaultEnvelopeDataSet();;
	} catch ( Exception e ) {
	    Message.printError("LocalProject",e,"Error during close");
	}
	try {
	    closePointCloudDataSet();
	} catch ( Exception e ) {
	    Message.printError("LocalProject",e,"Error during close");
	}
    }
    
    /**
     * Get the description of a layer on the client. The client is in charge of containing
     * and managing all the layers for the Oblique viewer. Different types of information
     * is contained by the viewer. Photo geometries is one type of information that is contained in a layer.
     * Photo geometries can be stored locally in the client or on a server, and thus they
     * can be local of online. This type of data must be described in the project file, which
     * is done in all implementations of this class.
     * Type values handled here are 'Planar', 'Envelope' and 'PointCloud'.
     * @param type Type requested
     * @return Photo dataset, when the photos are on a local file
     * @throws Exception If an error occurs while getting the dataset for this type, for example if the dataset could not be opened
     */
    @Override
    public I_DataSet getDataSet( String type ) throws Exception {
	if ( type.equalsIgnoreCase("Planar") ) {
	    if ( !planarLoaded ) {
		// The flag is set before the search, so when no photo directory exists or the search
		// throws, later calls return null without searching again, until closePlanarDataSet clears
		// the flag.
		planarLoaded = true;
		String groupName = "Obliques";
		// Element 0 is the merged dataset and element 1 is the client dataset; these casts rely on
		// the order used in createPhotoLocationsDataSet.
		Pair pair = createPhotoLocationsDataSet("Planar",groupName);
		if ( pair != null ) {
		    mergedPlanarDataSet = (MergedDataSet) pair.getElement0();
		    planarDataSet = (I_DataSet) pair.getElement1();
		}
	    }
	    return planarDataSet;
	}
	if ( type.equalsIgnoreCase("Envelope") ) {
	    return project.getDefaultEnvelopeDataSet();
	}
	if ( type.equalsIgnoreCase("PointCloud") ) {
	    return getPointCloudDataSet();
	}
	return null;
    }

    /**
     * Find the photo location files in the photo sub-directories of the project, merge them
     * into one dataset and add it to the client.
     * @param type Type of photo, used as prefix of the photo sub-directories
     * @param userName Name given to the dataset on the client
     * @return Pair of the merged dataset and the client dataset, or null if no photo directory is found
     * @throws Exception If an error occurs
     */
    private Pair createPhotoLocationsDataSet ( String type , String userName ) throws Exception {
	Message.print("LocalProject","Getting photo positions files of type '" + type + "'");
	String prefix = type.toLowerCase();
	ArrayList<String> fileNames = new ArrayList<String>();
	// This probes planar1 to planar19, and a missing folder is skipped rather than ending the
	// loop. Within each folder, .ovt is preferred over .ovf, then .csv, and only the first file
	// found is added.
	for ( int i = 1; i < 20; i++ ) {
	    String dirName = project.getProjectDirectoryName() + "/" + prefix + i;
	    String fileName = dirName + "/locations.ovt";
	    boolean fileExists = FileSystem.fileExists(fileName);
	    if ( !fileExists ) {
		fileName = dirName + "/locations.ovf";
		fileExists = FileSystem.fileExists(fileName);
	    }
	    if ( !fileExists ) {
		fileName = dirName + "/locations.csv";
		fileExists = FileSystem.fileExists(fileName);
	    }
	    if ( fileExists ) {
		Message.print("LocalProject","Adding photo positions file '" + fileName + "'");
		fileNames.add(fileName);
	    }
	}
	if ( fileNames.size() == 0 ) {
	    Message.print("LocalProject","The first photo directory '" + prefix + "1' was not found");
	    return null;
	}
	// The merged file is written in the project folder, for example "planar_locations.dataset" for
	// type "Planar".
	String mergedFileName = project.getProjectDirectory() + "/" + prefix + "_locations.dataset";
	MergedDataSet mergedDataSet = Project.createMergedDataSet(mergedFileName,fileNames.toArray(new String[0]));
	I_OrbitClient orbitClient = projectManager.getContext().getOrbitClient();
	// The merged dataset is added to the client in a standard group, and its user name becomes the
	// group name passed in, "Obliques" for planar photos.
	I_DataSet dataSet = orbitClient.addDataSet(StandardGroup.create(mergedDataSet),mergedDataSet);
	DataSetDescription description = dataSet.getDataSetDescription();
	if ( description != null ) {
	    description.setUserName(userName);
	}
	return new Pair(mergedDataSet,dataSet);
    }

    /**
     * Get the list of reference dataset (GIS layers supposed to be loaded when the viewer is started) 
     * that are associated to the specified project.
     * These dataset can be local or online, possibly with a specific crs.
     * 
     * @return Reference dataset for the project
     * @throws Exception If an error occurs
     */
    @Override
    public ArrayList<I_DataSet> getReferenceDataSets () throws Exception {
	return project.getReferenceDataSets();
    }

    /**
     * Indicate to the project that a dataset for the specified type is no more used, therefore 
     * it can be closed, relaesing some resources (especially memory or file open). 
     * 
     * @param type Type requested
     * @throws Exception If an error occurs while getting the dataset for this type, for example if the dataset could not be opened
     */
    @Override
    public void closeDataSet ( String type ) throws Exception {
	if ( type.equalsIgnoreCase("Planar") ) {
	    closePlanarDataSet();
	    return;
	}
	if ( type.equalsIgnoreCase("Envelope") ) {
	    project.closeDefaultEnvelopeDataSet();
	    return;
	}
	if ( type.equalsIgnoreCase("PointCloud") ) {
	    closePointCloudDataSet();
	    return;
	}
    }

    /**
     * Close the planar photo dataset, and the merged dataset.
     */
    private void closePlanarDataSet () throws Exception {
	// Close the planar photo dataset, if it had been open.
	if ( planarDataSet != null ) {
	    try {
		planarDataSet.close();
	    } catch ( Exception e ) {
		Message.printError("LocalProject",e,"Error while closing planar photo dataset");
	    }
	}
	planarDataSet = null;
	// Close merged dataset
	if ( mergedPlanarDataSet != null ) {
	    Project.closeMergedDataSet(mergedPlanarDataSet);
	}
	mergedPlanarDataSet = null;
	planarLoaded = false;
	// Make sure all photos are freed from the cache
	synchronized ( photoCache ) {
	    photoCache.clear();
	}
    }

    /**
     * Get the point cloud dataset for the current project.
     * It is opened if this is not already done.
     * @return Dataset with the point cloud, or null if the point cloud is not found
     * @throws Exception if an error occurs during loading
     */
    private I_DataSet getPointCloudDataSet () throws Exception {
	// This fast path skips the lock once the dataset is open; the field is tested again inside the
	// lock, so callers racing on the first request open the file only once.
	I_DataSet openDataSet = pointCloudDataSet;
	if ( openDataSet != null ) {
	    return openDataSet;
	}
	synchronized ( pointCloudLock ) {
	    if ( pointCloudDataSet == null ) {
		Project project = this.project;
		File pointCloudDirectory = new File(project.getProjectDirectory(),"pointcloud");
		if ( !FileSystem.fileExists(pointCloudDirectory.getPath()) ) {
		    // Nothing is cached when the folder or file is absent, so every later request repeats
		    // these file checks.
		    return null;
		}
		File pointCloudFile = new File(pointCloudDirectory,"point_cloud.opc");
		String fileName = pointCloudFile.getPath();
		if ( !FileSystem.fileExists(fileName) ) {
		    return null;
		}
		// If the client returns null, the field stays null and the next request tries to open the
		// file again.
		pointCloudDataSet = projectManager.getContext().getOrbitClient().openDataSetWithPermissions(fileName,DataSetPermissions.DISPLAY_EDITING);
		if ( pointCloudDataSet != null ) {
		    // If a special filename was used for the point cloud, try to set the associated legend from the same filename
		    if ( !pointCloudFile.equals(fileName) ) {
			String legendName = Files.replaceExtension(fileName,"olg");
			if ( FileSystem.fileExists(legendName) ) {
			    Message.print("LocalProject","Set legend because mapped Point Cloud filename");
			    Legend legend = LegendStore.readLegend(legendName);
			    pointCloudDataSet.setLegend(legend);
			}
		    }
		}
	    }
	    return pointCloudDataSet;
	}
    }

    /**
     * Close the point cloud dataset.
     */
    private void closePointCloudDataSet () throws Exception {
	// This uses the same lock as getPointCloudDataSet, so a close cannot interleave with a first
	// open.
	synchronized ( pointCloudLock ) {
	    // Close the point cloud dataset, if it had been open.
	    if ( pointCloudDataSet != null ) {
		try {
		    pointCloudDataSet.close();
		} catch ( Exception e ) {
		    Message.printError("LocalProject",e,"Error while closing planar photo dataset");
		}
	    }
	    // The field is cleared even when close throws, so the next request reopens the point cloud
	    // instead of returning a broken dataset.
	    pointCloudDataSet = null;
	    
	}
    }

    /**
     * Indicate if the photos are in an online dataset.
     * 
     * @return True if the photos are on a server, false else.
     */
    @Override
    public boolean hasOnlinePhotos () {
	// Photos of a local project are always read from disk.
	return false;
    }

    /**
     * Get the number of photos of the requested type
     * @param type Type of photo
     * @return Number of corresponding photos
     * @throws Exception If an error occurs
     */
    @Override
    public int getPhotoCount( String type ) throws Exception {
	// The long object count is narrowed to int.
	return (int) project.getPhotoDataSet(type).getObjectCount();
    }

    /**
     * Find the photo that corresponds to a given ID
     * @param type Type of photo requested (when a project includes several photo types)
     * @param user User requesting the data
     * @param modelId ID of the model of the photo
     * @param objectId ID of the photo
     * @return Requested photo, null if not found
     * @throws Exception If an error occurs
     */
    @Override
    public ObjectWrapper findPhoto ( String type , MappingUser user , long modelId , long objectId ) throws Exception {
	if ( type == null ) {
	    return null;
	}
	// Search in the cache and return quickly right now if found
	ArrayList<ObjectWrapper> photoCache = null;
	// Only "Planar" photos have a cache; any other type returns null without searching its
	// dataset.
	if ( type.equalsIgnoreCase("Planar") ) {
	    photoCache = this.photoCache;
	}
	if ( photoCache == null ) {
	    return null;
	}
	// The lookup, the move to the front and the insertion all hold the cache lock, which
	// closePlanarDataSet also takes when clearing. The dataset search below runs under that lock
	// as well, so concurrent findPhoto calls are serialised.
	synchronized ( photoCache ) {
	    ObjectWrapper cachedPhoto = null;
	    for ( int i = 0; i < photoCache.size(); i++ ) {
		ObjectWrapper photo = photoCache.get(i);
		if ( photo.getModelId() == modelId && photo.getObjectId() == objectId ) {
		    // A hit moves to the front, so the list runs from most to least recently used, and
		    // trimming from the tail drops the oldest.
		    if ( i != 0 ) {
			photoCache.remove(i);
			photoCache.add(0,photo);
		    }
		    cachedPhoto = photo;
		    Message.print("LocalProject","Found cached photo " + photo);
		    break;
		}
	    }
	    if ( cachedPhoto != null ) {
		return cachedPhoto;
	    }
	    // Find in the usual file
	    Message.print("LocalProject","Photo " + modelId + ":" + objectId + " not found in cache");
	    ObjectWrapper photo = Project.findPhotoInDataSet(project.getPhotoDataSet(type),modelId,objectId);
	    if ( photo != null ) {
		Message.print("LocalProject","Caching photo " + photo);
		photoCache.add(0,photo);
		// The cache holds at most 20 photos; adding a 21st evicts the one found least recently.
		while ( photoCache.size() > 20 ) {
		    photoCache.remove(photoCache.size()-1);
		}
	    }
	    return photo;
	}
    }

    /**
     * Find some photos that corresponds to a spatial bound and an optional query.
     * If the query is null, return all the photos that intersect the bounds.
     * @param type Type of photo requested (when a project includes several photo types)
     * @param user User requesting the data
     * @param query Optional query, maybe null
     * @param bounds Spatial bounds where the photos are requested
     * @param stop If true, don't return any object
     * @return Array of requested photos 
     * @throws Exception If an error occurs
     */
    @Override
    public ObjectWrapper[] findPhotos (  String type , MappingUser user , String query , SpatialBounds bounds , boolean stop ) throws Exception {
	if ( type == null ) {
	    return new ObjectWrapper[0];
	}
	// A stop request yields an empty array rather than null.
	if ( stop ) {
	    return new ObjectWrapper[0];
	}
	return Project.getPhotosFromDataSet(project.getPhotoDataSet(type),query,bounds);
    }

    /**
     * Find the nearest photo for the requested position.
     * @param type Type of the photo requested
     * @param user User requesting the data
     * @param center Requested position
     * @return Corresponding photo
     * @throws Exception If an error occurs
     */
    @Override
    public ObjectWrapper findNearestPhoto ( String type , MappingUser user , Point2D.Double center ) throws Exception {
	return null;
    }

    /**
     * Get all photos for the specified photo, and order the output by increasing distance.
     * There is no maximum number of photos in the output array.
     * @param user User requesting the data
     * @param photo Requested photo
     * @return Nearby photos, null if no photo is found
     * @throws Exception If an error occurs
     */
    @Override
    public ObjectWrapper[] findNearbyPhotos ( MappingUser user , ObjectWrapper photo ) throws Exception {
	return null;
    }

    /**
     * Get the list of attributes to extract photos
     * @param photo Photo for which the attribute name is asked
     * @param name Canonical name of the attribute for which the attribute name is asked
     * @return Names of the attributes that corresponds to the photo attribute
     * @throws Exception If an error occurs
     */
    @Override
    public String[] getPhotoAttributeName ( ObjectWrapper photo , String name ) throws Exception {
	String photoType = project.getPhotoType(photo);
	if ( photoType == null ) {
	    return null;
	}
	if ( photoType.equalsIgnoreCase("Planar") ) {
	    if ( name.equalsIgnoreCase("PhotoId") ) {
		return new String[] { "Attributes" , PhotoAttributes.FILE_NAME.getName() };
	    }
	    if ( name.equalsIgnoreCase("Timestamp") ) {
		return new String[] { "Attributes" , PhotoAttributes.TIMESTAMP.getName() };
	    }
	    if ( name.equalsIgnoreCase("NorthPan") ) {
		// No stored attribute backs the orientation and origin of a processed photo;
		// getPhotoAttribute returns fixed values for them instead.
		if ( isPhotoProcessed(photo) ) {
		    return null;
		}
		return new String[] { "Attributes" , PhotoAttributes.ORIENTATION_PAN.getName() };
	    }
	    if ( name.equalsIgnoreCase("NorthTilt") ) {
		if ( isPhotoProcessed(photo) ) {
		    return null;
		}
		return new String[] { "Attributes" , PhotoAttributes.ORIENTATION_TILT.getName() };
	    }
	    if ( name.equalsIgnoreCase("NorthRoll") ) {
		if ( isPhotoProcessed(photo) ) {
		    return null;
		}
		return new String[] { "Attributes" , PhotoAttributes.ORIENTATION_ROLL.getName() };
	    }
	    if ( name.equalsIgnoreCase("PhotoOriginX") ) {
		if ( isPhotoProcessed(photo) ) {
		    return null;
		}
		return new String[] { "Attributes" , PhotoAttributes.CAMERA_FOCAL_X.getName() };
	    }
	    if ( name.equalsIgnoreCase("PhotoOriginY") ) {
		if ( isPhotoProcessed(photo) ) {
		    return null;
		}
		return new String[] { "Attributes" , PhotoAttributes.CAMERA_FOCAL_Y.getName() };
	    }
	    return null;
	}
	// Add here the code for additional photo types
	return null;
    }

    /**
     * Get the attribute for a given photo
     * Known standard attributes are :<ul>
     * <li>PhotoId
     * <li>Timestamp
     * <li>NorthPan, NorthTilt, NorthRoll
     * <li>PhotoOriginX, PhotoOriginY
     * </ul>
     * @param photo Requested photo
     * @param name Attribute name
     * @param found Informed whether the attribute was found
     * @return Attribute value
     * @throws Exception If an error occurs
     */
    @Override
    public Object getPhotoAttribute ( ObjectWrapper photo , String name , MBoolean found ) throws Exception {
	String photoType = project.getPhotoType(photo);
	if ( photoType == null ) {
	    found.set(false);
	    return null;
	}
	if ( photoType.equalsIgnoreCase("Planar") ) {
	    if ( name.equalsIgnoreCase("PhotoId") ) {
		found.set(true);
		return (String) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.PHOTO_ID.getName());
	    }
	    if ( name.equalsIgnoreCase("Timestamp") ) {
		found.set(true);
		return (String) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.TIMESTAMP.getName());
	    }
	    if ( name.equalsIgnoreCase("NorthPan") ) {
		found.set(true);
		// If this is a processed photo, the orientation is exactly the local north
		if ( isPhotoProcessed(photo) ) {
		    return 0.0;
		}
		return (Double) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.ORIENTATION_PAN.getName());
	    }
	    if ( name.equalsIgnoreCase("NorthTilt") ) {
		found.set(true);
		// If this is a processed photo, the orientation is exactly the local north
		if ( isPhotoProcessed(photo) ) {
		    return 0.0;
		}
		return (Double) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.ORIENTATION_TILT.getName());
	    }
	    if ( name.equalsIgnoreCase("NorthRoll") ) {
		found.set(true);
		// If this is a processed photo, the orientation is exactly the local north
		if ( isPhotoProcessed(photo) ) {
		    return 0.0;
		}
		return (Double) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.ORIENTATION_ROLL.getName());
	    }
	    if ( name.equalsIgnoreCase("PhotoOriginX") ) {
		found.set(true);
		// If this is a processed photo, the photo origin is the middle
		if ( isPhotoProcessed(photo) ) {
		    return 0.5;
		}
		return (Double) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.CAMERA_FOCAL_X.getName());
	    }
	    if ( name.equalsIgnoreCase("PhotoOriginY") ) {
		found.set(true);
		// If this is a processed photo, the photo origin is the middle
		if ( isPhotoProcessed(photo) ) {
		    return 0.5;
		}
		return (Double) photo.getObject().getNamedAttributeValue(photo.getDataSet(),photo.getModelDefinition(),"Attributes",PhotoAttributes.CAMERA_FOCAL_Y.getName());
	    }
	    found.set(false);
	    return null;
	}
	// Add here the code for additional photo types
	return null;
    }

    /**
     * Get the file names for a specified photo
     * @param photo Photo requested
     * @return File names for the photo
     * @throws Exception If an error occurs, or if the photo is not at local disk
     */
    @Override
    public String[] getPhotoImageFileNames ( ObjectWrapper photo ) throws Exception {
	// Defaults: processed files are included when present and not forced, and the processed flag
	// is discarded.
	return getPhotoImageFileNames(photo,true,false,new MBoolean(false));
    }

    /**
     * Get the file names for a specified photo, possibly forcing taking processed files only
     * @param photo Photo requested
     * @param withProcessed Indicate if processed files should also be included in the list if present
     * @param forceProcessed Indicate to select processed photo files only
     * @param isProcessed Returns flag indicating whether the photos are processed
     * @return File names for the photo
     * @throws Exception If an error occurs, or if the photo is not at local disk
     */
    @Override
    public String[] getPhotoImageFileNames ( ObjectWrapper photo , boolean withProcessed , boolean forceProcessed , MBoolean isProcessed ) 
	    throws Exception {
	String photoType = project.getPhotoType(photo);
	if ( photoType == null ) {
	    return null;
	}
	if ( photoType.equalsIgnoreCase("Planar") ) {
	    // Find the image file names as they are described in the photo
	    MergedDataSet mergedPlanarDataSet = this.mergedPlanarDataSet;
	    MergedModel mergedModel = mergedPlanarDataSet.getMergedModel(photo.getModelId());
	    ResourceDataSet sourceDataSet0 = (ResourceDataSet) mergedModel.getSourceDataSets()[0];
	    // The photo folder is the parent of the first source file of the photo's merged model. For
	    // example, ".../planar2/locations.ovt" gives ".../planar2", so the original and processed
	    // folders are looked for beside the locations file.
	    String photoFileName = sourceDataSet0.getResourceName(); 
	    photoFileName = FileSystem.getParentFile(photoFileName);
	    String photoNames[] = PhotoProject.getFileNames(new DataSetObject(photo.getDataSet(),photo.getModelDefinition(),photo.getObject()));
	    if ( photoNames.length == 0 ) {
		return null;
	    }
	    // When the first name already resolves to an existing file, the names are used as stored.
	    // If a file with the processed extension sits beside the first one, every name switches to
	    // that extension. Otherwise the names are treated as bare names looked up in the original
	    // or processed folders.
	    if ( FileSystem.fileExists(photoNames[0]) ) {
		if ( FileSystem.fileExists(Files.replaceExtension(photoNames[0],Project.getProcessedPhotoFileExt())) ) {
		    for ( int i = 0; i < photoNames.length; i++ ) {
			photoNames[i] = Files.replaceExtension(photoNames[i],Project.getProcessedPhotoFileExt());
		    }
		}
		return photoNames;
	    }
	    // Get the local file names from there
	    String technicalDirName = photoFileName + "/original";
	    technicalDirName = MappingUtil.checkLinkDirectory(technicalDirName,false);
	    String technicalExt = project.getPropertyPhotoFileExtension();
	    if ( withProcessed ) {
		String processedDirName = photoFileName + "/processed"; 
		processedDirName = MappingUtil.checkLinkDirectory(processedDirName,false);
		String processedExt = Project.getProcessedPhotoFileExtension();
		// A photo counts as processed when forced or when a processed file exists for the first
		// name only. In that case a single file name, built from the first name, is returned
		// instead of one per original name.
		isProcessed.set(forceProcessed || FileSystem.fileExists(processedDirName+"/"+photoNames[0]+processedExt));
		if ( isProcessed.get() ) {
		    technicalDirName = processedDirName; 
		    technicalExt = processedExt; 
		    photoNames = new String[] {photoNames[0]};
		}
	    }
	    // Each bare name N becomes directory D + "/" + N + extension E, with E appended directly,
	    // so E must carry any separating dot. For example, D ".../original", N "P1" and E ".jpg"
	    // give ".../original/P1.jpg".
	    for ( int i = 0; i < photoNames.length; i++ ) {
		photoNames[i] = technicalDirName+"/"+photoNames[i]+technicalExt;
	    }
	    return photoNames;
	}
	// Add here the code for additional photo types
	return null;
    }

    /**
     * Check if a photo is provided directly in processed format.
     * If the photo is not processed, return 'false'.
     * If the photo is processed, return 'true'.
     * If the photo has no file names, return 'false'.
     * @param photo Photo requested
     * @return Indicate whether the photo is processed
     */
    private boolean isPhotoProcessed( ObjectWrapper photo  ) throws Exception {
	// Names that resolve directly as existing files return before isProcessed is set, so such
	// photos count as raw here even when their processed-extension file is used.
	MBoolean isProcessed = new MBoolean(false);
	// Photo with no files is considered raw
	String[] photoNames = getPhotoImageFileNames(photo,true,false , isProcessed);
	// A photo with no file names is treated as raw.
	if ( photoNames == null ) {
	    return false;
	}
	// The file must be found and processed
	return isProcessed.get();
    }
    
    /**
     * Get the projection of a specified photo, for the specified local coordinate system
     * @param user User requesting the data
     * @param photo Photo requested
     * @param localCoordinateSystem Local coordinate system code, for which the projection will be made
     * @param withImage Compute the picture for it size to be correcltly defined; if not requested, the size of the projection is undefined (null) until set elsewhere
     * @return Photo projection
     * @throws Exception If an error occurs, or if the photo is not at local disk
     */
    @Override
    public PhotoProjection getPhotoProjection ( MappingUser user , ObjectWrapper photo , String localCoordinateSystem , boolean withImage ) throws Exception {
	String photoType = project.getPhotoType(photo);
	if ( photoType == null ) {
	    return null;
	}
	if ( photoType.equalsIgnoreCase("Planar") ) {
	    String photoCRS = photo.getDataSet().getDataSetDescription().getCRS();
	    PhotoProject photoProject = new PhotoProject("dummy",photoCRS, Model.create(photo.getModelDefinition()));
	    // If the local plane is not given, deduce it from the photo
	    if ( localCoordinateSystem == null ) {
		localCoordinateSystem = getPhotoLocalCRS(photo);
	    }
	    if ( withImage ) {
		// File names are passed only when an image is wanted; without them the projection size
		// stays undefined (null).
		String fileNames[] = getPhotoImageFileNames(photo);
		return PhotoProject.createPhotoProjection(
			new DataSetObject(photo.getDataSet(),photo.getModelDefinition(),photo.getObject()),
			fileNames , localCoordinateSystem);
	    }
	    return PhotoProject.createPhotoProjection(
		    new DataSetObject(photo.getDataSet(),photo.getModelDefinition(),photo.getObject()),(Dimension)null , localCoordinateSystem);
	}
	// Add here the code for additional photo types
	return null;
    }

    /**
     * Get the photo image for a requested photo
     * @param user User requesting the data
     * @param photo Photo requested 
     * @param localCoordinateSystem Local coordinate system code, for which the projection will be made : null means that a photo specific local crs must be created
     * @return Photo image
     * @throws Exception If an error occurs, or if the photo is not at local disk
     */
    @Override
    public PhotoImage getPhotoImage ( MappingUser user , ObjectWrapper photo , String localCoordinateSystem ) throws Exception {
	String photoType = project.getPhotoType(photo);
	if ( photoType == null ) {
	    return null;
	}
	if ( photoType.equalsIgnoreCase("Planar") ) {
	    String fileNames[] = getPhotoImageFileNames(photo);
	    PhotoProjection photoProjection = getPhotoProjection(user,photo,localCoordinateSystem,true);
	    return new PhotoImageFile(fileNames , photoProjection);
	}
	// Add here the code for additional photo types
	return null;
    }

    /**
     * Get a local plane that relates the photo to plane coordinates on a GIS viewer.
     * This plane is a local geographic plane created on WGS84, with its origin at the
     * position of the photo.
     * 
     * @param crs_id Prefix of the CRS name, such as the project type
     * @param photo_id Photo identifier in the dataset
     * @param photo Object containing the photo, for example the position
     * @return Local plane coordinate system defined as a 2D dynamic additional SRID value
     */
    public static String getPhotoLocalCRS ( String crs_id , String photo_id , ObjectWrapper photo ) {
	try {
	    // For this class the id is "local:" plus the photo id. The dynamic CRS is looked up by
	    // that name, so each photo's plane is created once and reused with the same code
	    // afterwards.
	    String id = crs_id + ":" + photo_id;
	    // If it has already been made, return it
	    CRS dynamicCrs = CRSFactory.findDynamicCRSByName(id);
	    if ( dynamicCrs != null ) {
		return "" + dynamicCrs.getCode();
	    }
	    String photoCRS = photo.getDataSet().getDataSetDescription().getCRS();
	    // Create the transform between this CRS and WGS84
	    CRSTransform crsTransform = new CRSTransform(photoCRS,"4326");
	    // Else create it from the position
	    Coordinate coordinate = photo.getObject().getSpatialObject().listCoordinates()[0];
	    Coordinate position = crsTransform.transform(coordinate);
	    double lon = position.getX();
	    double lat = position.getY();
	    // Degrees are converted to radians here; for example, lon 4.5 becomes about 0.0785.
	    CRS localCRS = LocalGeoGraphicPlane.createLocalCRS(id,CRSFactory.getCRS("4326"),
	            lon * (Math.PI / 180.0) , lat * (Math.PI / 180.0), true);
	    Message.print("LocalProject","Created photo local CRS (" + localCRS.getCode() + ") at (" + lon + "," + lat + ")");
	    return "" + localCRS.getCode();
	} catch ( Exception e ) {
	    // All failures are wrapped unchecked, because this method declares no exceptions.
	    throw new RuntimeException("LocalProject : Error while making local photo crs",e);
	}
    }

    /**
     * Get a local plane that relates the photo to plane coordinates on a GIS viewer.
     * If the coordinate system is already defined in the project properties, simply return it.
     * Else return a local coordinate system created on WGS84 at the photo position.
     * @param photo Object containing the photo, for example the position
     * @return Local plane coordinate system defined as an additional SRID value
     */
    @Override
    public String getPhotoLocalCRS ( ObjectWrapper photo ) {
	try {
	    // If a local CRS is present in properties, then deal with it
	    String localCRS = properties.getProperty("LOCAL.CRS","").trim();
	    if ( localCRS.length() == 0 ) {
		localCRS = project.getPropertyFixedLocalCrs();
		localCRS = localCRS.trim();
	    }
	    if ( localCRS.length() > 0 ) {
		Message.print("LocalProject","Using fixed local CRS '" + localCRS + "'");
		return localCRS;
	    }

	    Message.print("LocalProject","No fixed local CRS, using WGS84 local CRS");
	    // Else make it from the photo itself
	    MBoolean found = new MBoolean(false);
	    // found starts false and only planar photos set it for PhotoId, so other types end in the
	    // exception below.
	    String photoId = "" + getPhotoAttribute( photo , "PhotoId" , found );
	    if ( !found.get() ) {
		throw new RuntimeException("LocalProject : Unable to get the photo identifier");
	    }
	    return getPhotoLocalCRS(getType(),photoId,photo);
	} catch ( Exception e ) {
	    throw new RuntimeException("LocalProject : Error while getting local photo crs",e);
	}
    }

    /**
     * Indicate if the properties of the project can be edited.
     * @return True if the project properties can be edited.
     * @see #editProjectProperties(ObliqueViewerManager)
     */
    @Override
    public boolean canEditProjectProperties() {
	return true;
    }

    /**
     * Edit the project properties. This will open a Setup Wizard, to change data and properties.
     * It is then essentilly a graphical tool.
     */
    @Override
    public void editProjectProperties( ObliqueViewerManager manager ) {
	try {
	    boolean isImport = manager.isShowingWizardImportProject();
	    Message.print("LocalProject","Is showing wizard 'Import Project' ? " + isImport);
	    
	    // Import and edit modes each keep their own wizard. The static method builds steps only
	    // when passed null, so each wizard is built once and then reused.
	    if ( isImport ) {
		importSetupWizard = editProjectProperties(importSetupWizard, manager, isImport);
	    } else {
		setupWizard = editProjectProperties(setupWizard, manager, isImport);
	    }
	} catch ( Exception e ) {
	    Message.printError("LocalProject",e,"Error during setup");
	}
    }

    
    /**
     * <div style="background-color:rgba(255,255,255,0.8);border:5px solid black">
     * Tool for editing project properties.
     * The content of the new setup wizard is dependent on the selected mode, or import or edition.
     * If the wizard is not yet created, create it with a step for each data folder found in the project.
     * Then initialise it and show it.
     * </div>
     * 
     * @param setupWizard Setup wizard already existing
     * @param manager Viewer manager
     * @param isImport Indicate if the setup wizard is for import mode
     * @return Setup wizard that is shown
     */
    public static SetupWizard editProjectProperties(SetupWizard setupWizard, 
	    ObliqueViewerManager manager, boolean isImport) 
    {
	// Steps are chosen from the folders present at first build; folders added later do not appear
	// in an already built wizard.
	if ( setupWizard == null ) {
	    setupWizard = GenericSetupWizard.createSetupWizard(manager.getWizardContext(), isImport);
	    
	    ArrayList<I_WizardStep> steps = new ArrayList<I_WizardStep>();
	    
	    Project project = manager.getProject();
	    String subType = project.getPropertyProjectSubType();
	    subType = subType.trim();
	    Message.print("LocalProject","Subtype is '" + subType + "'");
	    
	    // If a DTM directory is found, add a step for it
	    File pictDirectory = project.getProjectDirectory();
	    File demDirectory = DemUtils.getDtmDirectory(pictDirectory);
	    if (demDirectory.exists() && demDirectory.isDirectory() ){
		I_WizardStep nextStep = new ImportDtmStep(setupWizard, manager, subType, isImport);
		steps.add(nextStep);
	    }
	    
	    // If one or several photo directories is found, add a step for each of them
	    File pictDirs[] = pictDirectory.listFiles();
	    if ( pictDirs != null ) {
		for ( int i = 0; i < pictDirs.length; i++ ) {
		    File pictDir = pictDirs[i];
		    if ( !pictDir.isDirectory() ) {
			continue;
		    }
		    String folderName = pictDir.getName();
		    // The prefix test is case-sensitive: "planar1" and "planar_x" match, "Planar1" does
		    // not. Unlike the photo search, it has no 1 to 19 limit.
		    if ( !folderName.startsWith("planar") ) {
			continue;
		    }
		    I_WizardStep nextStep = new ImportCameraStep(setupWizard, manager, subType, folderName, pictDir);
		    steps.add(nextStep);
		}
	    }

	    // Add 'reference_data' folder management step if present
	    File referenceDir = new File(pictDirectory,"reference_data");
	    if ( referenceDir.exists() && referenceDir.isDirectory() ) {
		I_WizardStep nextStep = new ImportReferenceDataStep(setupWizard, manager, isImport);
		steps.add(nextStep);
	    }
	    
	    // Add 'footprint' folder management step if present
	    File footprintDir = new File(pictDirectory,"footprints");
	    if ( footprintDir.exists() && footprintDir.isDirectory() ) {
		I_WizardStep nextStep = new FootprintsStep(setupWizard, manager);
		steps.add(nextStep);
	    }

	    // Add 'point cloud' files management step if present
	    File pointCloudDir = new File(pictDirectory,"pointcloud");
	    if ( pointCloudDir.exists() && pointCloudDir.isDirectory() ) {
		I_WizardStep nextStep = new ImportPointCloudStep(setupWizard, manager);
		steps.add(nextStep);
	    }

	    // Add 'meta-data' (dataset) step if present
	    File metaDataDir = MappingUtil.getMetaDataDirectory(pictDirectory);
	    if ( metaDataDir.exists() && metaDataDir.isDirectory() ) {
		I_WizardStep nextStep = new MetaDataStep(project);
		steps.add(nextStep);
	    }
	    
	    // Steps run in this order: DTM, one camera step per planar folder, reference data,
	    // footprints, point cloud, metadata.
	    setupWizard.setSteps(steps.toArray(new I_WizardStep[0]));
	}
	// Initialisation and display happen on every call, including when a wizard is reused.
	GenericSetupWizard.initialiseSetupWizard(setupWizard);

	manager.getWizardContext().showWizard(setupWizard, setupWizard.getComponent());
	return setupWizard;
    }

    /**
     * Get the point cloud intersection for the specified photo (raw or processed) and the specified distance
     * Take the standard projection for the photo, and return the points that exists inside the rectangle of the photo whose
     * vertical height above the surface is between minHeight and maxHeight, this height being computed above the projected
     * position of the center of the photo on the surface.
     * If no point cloud is present, return null 
     * @param user User requesting the data
     * @param photo Photo requested
     * @param minHeight Minimum height above surface of requested points
     * @param maxHeight Maximum height above surface of requested points
     * @return Intersection points with attributes, to be displayed for example with a PointCloudRenderer
     * @throws Exception if an error occurs
     */
    @Override
    public PointCloudMeasurement getPointCloudIntersection ( MappingUser user , ObjectWrapper photo , double minHeight , double maxHeight ) throws Exception {
	// Without a point cloud, no measurement is returned.
	I_DataSet pointsDataSet = getPointCloudDataSet();
	if ( pointsDataSet == null ) {
	    return null;
	}
	// Get the position of the photo in the local crs
 	String photoCRS = photo.getDataSet().getDataSetDescription().getCRS();
	Coordinate coordinate = photo.getObject().getSpatialObject().listCoordinates()[0];
	// This is the same local CRS used for the photo projection, so the intersection is computed in
	// the plane the photo is shown in.
	String localCRS = getPhotoLocalCRS(photo);
	// Transform the photo position in the local CRS
 	CRSTransform transform = new CRSTransform(photoCRS,localCRS);
 	// The transformed position must be a Coord3dDouble, otherwise this cast throws.
 	Coord3dDouble position3D = transform.transform(coordinate);
	LocalPointCloud dataSet = new LocalPointCloud(pointsDataSet);
	return dataSet.getIntersection(localCRS,position3D,minHeight,maxHeight);
    }
}
