/*
 * Connects the panorama framework to the Google StreetView online service, turning panoramas
 * fetched by URL into spatial objects, photo projections and spherical images. The constructor
 * reads the service URL from the project's property file and sets up a downloader, a one-set
 * attribute model and a details cache keyed by panorama name. It then creates the photo dataset.
 * Lookups go through PanoramaDetails and PhotoLocator, and each result becomes a
 * SpatialInformationObject wrapped in an ObjectWrapper over the Panorama dataset. Images load a
 * first level at once and further zoom levels on a background thread that signals the viewer
 * listener. As a viewer listener, the project rebuilds its model from the objects the viewers
 * show.
 */
package com.torvibex.app.ext.panorama.project.online.google;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.OnlineProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cache.Cache;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Supports the Google StreetView online service.
 */
public final class StreetViewProject extends OnlineProject
	implements IViewerListener, Cache.Factory<String, PanoramaDetails>
{ /** Identifier for this type of project */
    /**
     * Returned unchanged by getType for every instance of this project.
     */
    public static final String TYPE = "streetview";
    
    /** Description of the type of project */
    public static final String TYPE_DESCRIPTION = Settings.getLanguage
	("ext_panorama.streetview.type.description", "Google StreetView");
    
    /** Panorama service URL property */
    private static final PropertyDefinition serviceUrlProperty = new PropertyDefinition
	("ServiceURL", Settings.getLanguage
	("ext_panorama.streetview.serviceurl.label", "Service URL"), 
	"The URL of the 'Streetview' service (up to the '?' character)", 
	1, 70);
    
    /** Streetview service URL */
    private String serviceUrl;
    /** URL download */
    private URLDownloader downloader;
    /** Object ID counter */
    private int objectCounter;
    /** Cache of panorama details */
    private Cache<String, PanoramaDetails> detailsCache;

    static {
	// Property list (not kept)
	(new PropertyDefinition[1])[0] = serviceUrlProperty;
    }

    /**
     * Loads an existing project
     * @param manager The project manager
     * @param project The project to load
     * @throws Exception
     */
    public StreetViewProject(ProjectManager manager, Project project)
	    throws Exception
    {
	// this.project and configuration are inherited fields; project is read right below, so the
	// parent constructor must already have set it.
	super(manager, project, "4326");

	// Load the configuration
	configuration = Resources.getProperties(this.project.
	    getProjectFile().getPath());

	// Read parameters
	String url = Strings.getProperty(configuration, serviceUrlProperty.
		getName(),  null);
	// Null when the property file has no ServiceURL entry; that null then reaches every download
	// call, as nothing here checks it.
	this.serviceUrl = url;
	
	// Create other variables
	downloader = new URLDownloader();
	// Logging is switched off on this one downloader, which serves both the detail lookups and the
	// image level reads.
	downloader.setLog(false);

	// Create the model
	List<AttributeDefinition> adList = new ArrayList<AttributeDefinition>();
	// These two attribute names must match the ones written in createSpatialObject and read in
	// findNearbyPhotos and getPhotoImage; renaming one here breaks those lookups.
	adList.add(new AttributeDefinition("PanoramaLocation", "",
	    8, null));
	adList.add(new AttributeDefinition("Deviation", "", 7, 
	    null));

	// Created under the default attribute-set id but named "Attributes", the name that
	// createSpatialObject searches for and that getAttribute reads from.
	AttributeSetDefinition asd = AttributeSetDefinition.create(
	    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", "",
	    adList);
	ArrayList<AttributeSetDefinition> asdList = 
	    new ArrayList<AttributeSetDefinition>();
	asdList.add(asd);

	photoModel = Model.create(ModelDefinition.create2(1L, "Model",
	    CoordinateModel.CM_3D, 1, 0, asdList));

	// Built with this project as its factory, so createValue and closeItem serve it;
	// findNearbyPhotos and getPhotoImage both read from it, so it must exist before either runs.
	detailsCache = new Cache<String, PanoramaDetails>(this, 100);
	// Create the dataset
	photoDataSet = createPhotoDataSet2();
    }

    /** Create a spatial object with a PanoramaDetail instance */
    private SpatialInformationObject createSpatialObject(PanoramaDetails pd)
	    throws Exception
    {
	CoordinateModel cm = photoModel.getDefinition().getCoordinateModel();
	// The point's x comes from pd.f() and its y from pd.e(), in the model's 3D coordinate model.
	SpatialPoint sp = SpatialPoint.create(
	    photoModel.getDefinition().getCoordinateModel(),
	    cm.createXY(pd.f(), pd.e()));

	AttributeSetDefinition asd = photoModel.getDefinition().
	    findAttributeSet("Attributes");
	AttributeSet as = AttributeSet.createDefault(asd, 0L);
	// Storing the panorama name here is what later lets findNearbyPhotos and getPhotoImage get
	// from a wrapper back to the cached details.
	as.setObject(asd, asd.indexOf("PanoramaLocation"), pd.a());
	as.setObject(asd, asd.indexOf("Deviation"), pd.g());

	// Pre-increment gives ids 1, 2, 3 and so on per project instance; the counter is never reset,
	// so a panorama found twice gets two different ids.
	int id = ++objectCounter;
	SpatialInformationObject sio = new SpatialInformationObject(id, sp,
	    new AttributeSet[]{as});
	return sio;
    }

    @Override
    protected final String getConfigurationText() {
	// Not used
	return null;
    }

    /**
     * Null here, and canEditProjectProperties returns false, so no property editing is offered
     * after creation.
     */
    @Override
    protected final PropertyDefinition[] getConfigurationProperties() {
	// Not used
	return null;
    }

    @Override
    protected final void changedConfiguration() throws Exception {
	// Not used
    }

    @Override
    public final void close() {
	if(photoDataSet != null) {
	    try {
		photoDataSet.close();
	    }
	    catch (Exception ex) {
		Message.printError("StreetViewProject", ex,
		    "Error while closing photo dataset");
	    }
	}
	// Cleared even when close threw, so a second call skips the close entirely.
	photoDataSet = null;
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
    public final boolean canEditProjectProperties() {
	// This project type can not be configured after its creation
	return false;
    }
 
    @Override
    public final ObjectWrapper findPhoto(String dataSetName, MappingUser user,
	long id, long creationTime) throws Exception
    {
	throw new RuntimeException("StreetViewProject : Not yet implemented");
    }

    /** Not implemented, does nothing */
    @Override
    public final ObjectWrapper[] findPhotos(String dataSetName, MappingUser user,
	String radius, SpatialBounds extent, boolean overlap) throws Exception
    {
	return new ObjectWrapper[0];
    }

    /** Search for a photo near a location on the ground */
    @Override
    public final ObjectWrapper findNearestPhoto(String dataSetName, MappingUser user,
	Point2D.Double location) throws Exception
    {
	// Read the correct dataSet
	I_DataSet ds = getDataSet("Panorama");
	if(ds == null)
	    ds = createPhotoDataSet2();

	// Search nearest panorama
	double x = location.getX();
	double y = location.getY();
	// Asks for the panorama at the raw location coordinates; a null result is only logged and
	// becomes a null return, not an exception.
	PanoramaDetails pd = PanoramaDetails.a(downloader, serviceUrl, x, y);
	SpatialInformationObject sio = null;
	if(pd == null) Message.print("StreetViewProject",
	    "No nearest streetview image found (" + x + "," + y + ")");
	else sio = createSpatialObject(pd);

	if(sio == null) return null;
	else {
	    // Create the object wrapper
	    ModelDefinition md = photoModel.getDefinition();
	    return new ObjectWrapper(ds, md, sio);
	}
    }

    /** Search for nearby objects of a media object on the same place */
    @Override
    public final ObjectWrapper[] findNearbyPhotos(MappingUser user,
	    ObjectWrapper photo) throws Exception
    {
	// Read the panorama name
	String panoramaName = (String) photo.getObject().getAttribute(
	    photo.getModelDefinition(), "Attributes", "PanoramaLocation");
	// The name comes from the PanoramaLocation attribute set in createSpatialObject; on a cache
	// miss the details come through createValue.
	PanoramaDetails pd = detailsCache.get(panoramaName);

	// Search nearby panoramas
	int direction = 4;
	PanoramaDetails[] pds = PhotoLocator.a(detailsCache, pd, direction);

	// Create the array of ObjectWrappers
	ObjectWrapper[] returned = new ObjectWrapper[pds.length];
	I_DataSet ds = getDataSet("Panorama");
	ModelDefinition md = photoModel.getDefinition();
	// Each neighbour gets a fresh object id from createSpatialObject, and all of them share the
	// Panorama dataset and the model definition read once above.
	for(int i = 0; i < pds.length; i++) {
	    SpatialInformationObject sio = createSpatialObject(pds[i]);
	    returned[i] = new ObjectWrapper(ds, md, sio);
	}

	return returned;
    }

    /** not implemented */
    @Override
    public final String[] getPhotoAttributeName(ObjectWrapper ow, 
	    String locale) throws Exception
    {
	return null;
    }
    
    /** not implemented */
    @Override
    public final Object getPhotoAttribute(ObjectWrapper ow, String attributeId, 
	    MBoolean isToEncode) throws Exception
    {
	return null;
    }

    /** Reads the photo projection */
    @Override
    public final PhotoProjection getPhotoProjection(MappingUser user,
	ObjectWrapper photo, String action, boolean forceReading, boolean high)
	    throws Exception
    {
	// Every call asks for the same fixed values 0, 2000 and 1000, whatever user, forceReading or
	// high hold.
	return project.createPanoramaImageProjection(photo, 0, 2000, 1000, action);
    }

    /** Reads the photo projection */
    @Override
    public final PhotoProjection getPhotoProjection(MappingUser user,
	ObjectWrapper photo, String action, boolean forceReading,
	boolean recursive, boolean high) throws Exception
    {
	// Delegates to the five-argument overload, passing recursive in its last position and dropping
	// high.
	return getPhotoProjection(user, photo, action, forceReading, recursive);
    }

    @Override
    public final PhotoImage getPhotoImage(MappingUser user, ObjectWrapper photo,
	String action, Properties parameters,
	ImageUpdateListener listener, BufferedImage originalZoneInReducedImage)
	    throws Exception
    {
	String panoramaName = (String) photo.getObject().getAttribute(
	    photo.getModelDefinition(), "Attributes", "PanoramaLocation");
	PanoramaDetails pd = detailsCache.get(panoramaName);
	// Unlike findNearestPhoto, a missing panorama here is an error rather than a null result.
	if(pd == null) throw new RuntimeException("StreetViewProject : " +
	    "Unable to load photo '" + panoramaName + "'");

	// Create the data
	int zoom = pd.d();
	PanoramaZoomImage image = new PanoramaZoomImage(pd, zoom);
	// Read preview image
	long readStart = System.currentTimeMillis();
	// This first read of level 1 blocks the caller whatever pd.d() is; its duration is logged
	// below.
	image.a(downloader, serviceUrl, 1, null);
	long readEnd = System.currentTimeMillis();
	IntBufferImage data = image.a();
	long time = readEnd - readStart;
	Message.print("StreetViewProject", "Download preview image in " +
	    time + " ms");
	// More levels are fetched only when pd.d() is above 1. With 3, a background thread is started;
	// with 1, the preview is all there is. The thread starts before the return, so it may still be
	// running when the image is built and shown.
	if(zoom > 1) {
	    // Download the higher zoom levels in the background
	    ViewerUpdater updater = new ViewerUpdater(listener, data);
	    Thread thread = new Thread(image.new Downloader(downloader,
		serviceUrl, zoom, updater));
	    thread.start();
	}

	// Returned as soon as the preview is read; any later progress reaches the viewer only through
	// the updater's listener calls.
	return project.createSphericPanoramaImage(photo, data, action);
    }

    /**
     * Bridges the zoom image's progress callbacks to the viewer: each updatedImageData call
     * becomes one updatedImage call on the listener.
     */
    private static class ViewerUpdater implements PanoramaZoomImage.Listener {
	/** Viewer */
	private ImageUpdateListener listener;
	/** Image */
	private IntBufferImage image;

	private ViewerUpdater(ImageUpdateListener listener, IntBufferImage data)
	{
	    if(listener == null) throw new IllegalArgumentException(
		"StreetViewProject : Viewer is null");
	    this.listener = listener;
	    this.image = data;
	}

	@Override
	public void updatedImageData(PanoramaZoomImage image) {
	    listener.updatedImage();
	}
    }

    @Override
    public final PhotoImage getPhotoPanoramaImage(ObjectWrapper photo)
	throws Exception
    {
	return null;
    }

    @Override
    protected final PropertyPanel getPropertyPanel() {
        return null;
    }

    /** Create a panorama */
    @Override
    public final PanoramaDetails createValue(String key) throws Exception {
	Message.print("StreetViewProject", "Loading panorama details '" +
		key + "'");
	// Loads details by panorama name through the same downloader and service URL; whatever it
	// returns, null included, is handed back to the cache.
	PanoramaDetails returned = PanoramaDetails.a(downloader, serviceUrl, key);
	return returned;
    }

    /** Remove a panorama */
    @Override
    public final void closeItem(String key, PanoramaDetails value) {
	// Nothing to release
    }

    /** Update the model */
    @Override
    public final void changedViewers(IPanoramaViewer viewer) {
	// Take only the panorama in this project into account
	if(viewer.getProject().getType() == this) {
	    // Only matching viewers are handled; for any other viewer the else branch unsubscribes
	    // this project, so later changes from it are no longer received.
	    try {
		// Read the dataSet
		DataSet ds = getDataSet("Panorama");
		// With no Panorama dataset nothing is changed, not even the model.
		if(ds != null) {

		    // Add objects to the model (current panorama and nearby)
		    photoModel.clearObjects();

		    // The model was just emptied, so after this loop it holds only the current and nearby
		    // objects of each photo viewer of this viewer.
		    for(int i = 0; i < viewer.getPhotoViewerCount(); i++) {
			IPhotoViewer viewer2 = viewer.getPhotoViewer(i);
			// Add the current photo
			ObjectWrapper current = 
			    viewer2.getMapObject();
			if(current != null)
			    photoModel.addObject(current.getObject(), true);

			// Add each nearby panorama
			ObjectWrapper[] nearby = viewer2.getNearbyMapObjects();
			for(ObjectWrapper ow : nearby) {
			    photoModel.addObject(ow.getObject(), true);
			}
		    }

		    // Changes the dataset
		    StatusList status = new StatusList();
		    // One SetModels change puts the rebuilt model into the dataset and problems are
		    // collected in status; any exception is logged by the catch below instead of reaching
		    // the viewer.
		    ds.applyChanges(DataSetChangeList.fromChange(
			new SetModels(new Model[]{photoModel})), false, status);
		}
	    }
	    catch (Exception ex) {
		Message.printError("StreetViewProject", ex,
		    "Error while populating the photo dataset");
	    }
	}
	else viewer.removeViewerListener(this);
    }
    
    @Override
    public final void changedViewerMode(IPanoramaViewer viewer,
	    IPhotoViewer newMode)
    {
	// Not used
    }
}
