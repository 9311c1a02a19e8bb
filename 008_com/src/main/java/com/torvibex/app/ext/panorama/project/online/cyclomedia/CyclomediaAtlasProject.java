/*
 * Connects a panorama project to an online imagery service: recording locations come from a WFS
 * feature service, and panorama pictures are fetched over HTTPS with Basic authentication. The
 * constructor loads or creates the configuration and calls changedConfiguration, which derives the
 * auth token and image size and, only when both username and password are set, opens the WFS group
 * and the recording data set with a date filter, then rebuilds photoModel. The tile cache calls
 * getCacheObjects for each bounding box, which yields an empty array until that data set exists.
 * Images go through downloadTile with one retry on socket errors, and close releases the data
 * sets, the server group and the cache.
 */
package com.torvibex.app.ext.panorama.project.online.cyclomedia;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.OnlineCachedProject;
import com.torvibex.app.ext.panorama.util.ImageFetcher;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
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
import com.torvibex.plugin.wfs.orbit.FilterComparison;
import com.torvibex.plugin.wfs.orbit.WFSDataSet;
import com.torvibex.plugin.wfs.orbit.WFSDataSetGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Serves as both the project and the tile cache factory, so cache tiles are filled by querying
 * recordingDataSet for each tile's bounds.
 */
public final class CyclomediaAtlasProject extends OnlineCachedProject implements TiledObjectCache.Factory {

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Type **/

	public static final String TYPE = "cyclomedia_atlas";
	public static final String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.online.atlas.type.description", "Cyclomedia Atlas");

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Properties **/

	private final static PropertyDefinition recordingServiceUrlProperty = new PropertyDefinition(
			"RecordingServiceURL",
			Settings.getLanguage("ext_panorama.online.recording.serviceurl.label", "RecordingService URL"),
			"The URL of the 'Recording' service", 1, 70);

	/**
	 * Absent from configurationProperties, so its value comes only from configuration.ini or the
	 * defaults written by the constructor.
	 */
	private final static PropertyDefinition panoramaServiceUrlProperty = new PropertyDefinition(
			"PanoramaServiceURL",
			Settings.getLanguage("ext_panorama.online.panorama.serviceurl.label", "PanoramaService URL"),
			"The URL of the 'Panorama' service", 1, 70);

	/**
	 * Has no default; an empty value means downloadTile adds no key parameter to the URL.
	 */
	private final static PropertyDefinition panoramaDeveloperKeyProperty = new PropertyDefinition(
			"PanoramaServiceDeveloperKey",
			Settings.getLanguage("ext_panorama.online.panorama.devkey.label", "PanoramaService Developer Key"),
			"The developer key of the 'Panorama' service", 1, 70);

	private final static PropertyDefinition userNameProperty = new PropertyDefinition(
			"UserName",
			Settings.getLanguage("ext_panorama.online.username.label", "UserName"),
			"The name of the online login", 1, 16);

	private final static PropertyDefinition passwordProperty = new PropertyDefinition(
			"Password",
			Settings.getLanguage("ext_panorama.online.password.label", "Password"),
			"The password of the online login", 12, 16);

	private final static PropertyDefinition imageWidthProperty = new PropertyDefinition(
			"ImageWidth",
			Settings.getLanguage("ext_panorama.online.imagewidth.label", "Image Width"),
			"The width in pixels of the requested images", 2, 6);

	private final static PropertyDefinition imageHeightProperty = new PropertyDefinition(
			"ImageHeight",
			Settings.getLanguage("ext_panorama.online.imageheight.label", "Image Height"),
			"The height in pixels of the requested images", 2, 6);

	private static final PropertyDefinition yearMaskProperty = new PropertyDefinition(
			"YearMask",
			Settings.getLanguage("ext_panorama.online.yearmask.label", "Year Mask"),
			"The year to limit the request to (leave empty to disable)", 1, 10);

	/**
	 * Only these three entries are returned by getConfigurationProperties; the service URLs,
	 * developer key and image size are set only through the file or the defaults.
	 */
	private static PropertyDefinition[] configurationProperties = new PropertyDefinition[] {
			userNameProperty,
			passwordProperty,
			yearMaskProperty
	};

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Fields **/

	/** Time format */
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	/** Authorisation token **/
	private String authorizationToken;
	/** The size of the requested panoramas **/
	private Dimension imageSize;
	/** The size of the requested panoramas / 2 **/
	private Dimension halfImageSize;

	/** The account used **/
	private WFSDataSetGroup serverGroup;
	/** The "Recording" data set **/
	private WFSDataSet recordingDataSet;

	/** The downloader used for http connections */
	private URLDownloader downloader;

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Initialisation **/

	/**
	 * Create a CyclomediaAtlasProject
	 * @param panoramaManager a reference to panoramaManager
	 * @param project a reference to the project
	 */
	public CyclomediaAtlasProject(ProjectManager panoramaManager, Project project) throws Exception {
		// "4326" is the same reference code used for the recording data set and as "EPSG:4326" in
		// the bounding-box filters below.
		super(panoramaManager, project,"4326");
		Properties properties;

		// A null result is treated as "no configuration yet" and replaced by defaults below.
		configuration = Resources.getProperties(new File(this.project.getProjectDirectory(), "configuration.ini").getPath());
		// log the configuration without the password
		Properties loggedConfiguration = null;
		if (configuration!=null) {
			// Cloned so that removing the password for the log line leaves the live configuration
			// untouched.
			loggedConfiguration = (Properties)configuration.clone();
			loggedConfiguration.remove(passwordProperty.getName());
		}
		Message.print("CyclomediaAtlasProject", "Read atlas configuration '" + loggedConfiguration + "'");

		// if no configuration exists, create one with default values
		if (configuration==null) {

			Message.print("CyclomediaAtlasProject", "Creating configuration");

			// The defaults hold the image size and service URLs but no credentials, so on first
			// start changedConfiguration warns and returns before connecting.
			properties = new Properties();
			properties.setProperty(imageWidthProperty.getName(), "4800");
			properties.setProperty(imageHeightProperty.getName(), "2400");
			properties.setProperty(recordingServiceUrlProperty.getName(),	"https://atlas.cyclomedia.com/recordings/wfs?service=WFS");
			properties.setProperty(panoramaServiceUrlProperty.getName(),	"https://atlas.cyclomedia.com/Panorama/");
			configuration = properties;
		}
		// Must run before any download, because it sets imageSize and authorizationToken, which
		// every downloadTile call reads.
		changedConfiguration();
		// The downloader is only used by downloadTile, so creating it after changedConfiguration
		// is enough.
		downloader = new URLDownloader();

		// create PhotoDataSet
		this.photoDataSet = createPhotoDataSet2();
	}

	/**
	 * The configuration was changed, test if it is still valid. If so, initialize.
	 * This method is also called on startup.
	 * @throws Exception
	 */
	@Override
	protected final void changedConfiguration() throws Exception {

		// get the configuration
		String userName = Strings.getProperty(configuration, userNameProperty.getName(), "");
		String password = Strings.getProperty(configuration, passwordProperty.getName(), "");
		// Basic authentication token, e.g. user "a" and password "b" give the Base64 form of the
		// bytes of "a:b"; it is rebuilt before the emptiness checks, so it follows every
		// configuration change.
		authorizationToken = Base64.toBase64(( userName+":"+password).getBytes()).toString();
		// A non-numeric width or height makes parseInt throw, which propagates out of this method
		// and out of the constructor.
		int width = Integer.parseInt(Strings.getProperty(configuration, imageWidthProperty.getName(), "4800"));
		int height = Integer.parseInt(Strings.getProperty(configuration, imageHeightProperty.getName(), "2400"));
		imageSize = new Dimension(width, height);
		// Integer division: 4800x2400 gives 2400x1200, and an odd width such as 4801 also gives
		// 2400.
		halfImageSize = new Dimension(width / 2, height / 2);

		// Returning here leaves recordingDataSet as it was; at startup it is still null, so
		// getCacheObjects returns no objects.
		if (userName.length()==0) {
			Message.printWarning("CyclomediaAtlasProject", "Username is empty!");
			return;
		}
		if (password.length()==0) {
			Message.printWarning("CyclomediaAtlasProject", "Password is empty!");
			return;
		}

		String atlasId = "AtlasServer";
		String serverUrl = Strings.getProperty(configuration, recordingServiceUrlProperty.getName(), "");

		// connect to the recordings
		DataSetLocation atlasLocation = new DataSetLocation("WFS", serverUrl, atlasId);
		Properties atlasProperties = new Properties();
		// The data set is closed before the group that owns it, and both are nulled, so
		// reconfiguring replaces the old connection instead of opening a second one beside it.
		if (recordingDataSet!=null) {
			recordingDataSet.close();
			recordingDataSet = null;
		}
		if (serverGroup!=null) {
			serverGroup.closeGroup();
			serverGroup = null;
		}
		serverGroup = new WFSDataSetGroup(atlasLocation, atlasProperties, null, null);
		// Credentials must be set on the group before connect, since the connection is made with
		// them.
		serverGroup.setCredentials(userName, password);
		serverGroup.connect();
		// Data set ids are the group id joined by a dot with the feature type name, here
		// "AtlasServer.atlas:Recording"; the cast expects a WFS data set.
		recordingDataSet = (WFSDataSet)serverGroup.getDataSet(atlasId + "." + "atlas:Recording");
		recordingDataSet.setDefaultCRS("4326");

		// add yearmask filter
		String year = Strings.getProperty(configuration, yearMaskProperty.getName(), "").trim();
		// An empty mask selects only current imagery (expiredAt is null); otherwise recordedAt is
		// limited to the given year range.
		if (!year.equals("")) {
			// year filter given, either 'y' or 'y-y'
			int fromYear;
			int toYear;
			// A range such as "2015-2012" splits into 2015 and 2012 and is swapped to 2012..2015;
			// a single year such as "2018" gives 2018 for both bounds.
			if (year.contains("-")) {
				String[] split = Strings.split(year, "-");
				fromYear = Integer.parseInt(split[0]);
				toYear = Integer.parseInt(split[1]);
				// make sure that lower end is first
				if (fromYear>toYear) {
					int x = fromYear;
					fromYear = toYear;
					toYear = x;
				}
			} else {
				fromYear = Integer.parseInt(year);
				toYear = fromYear;
			}

			// get the min- and max-date
			Calendar cal = GregorianCalendar.getInstance();
			// Lower bound is one second past midnight on January 1, e.g. 2012-01-01T00:00:01,
			// followed by the local offset that the XXX pattern writes, such as +01:00.
			cal.set(fromYear, Calendar.JANUARY, 1, 0, 0, 1);
			recordingDataSet.addDefaultFilter(new FilterComparison("recordedAt", "IsGreaterThanOrEqual", TIMESTAMP_FORMAT.format(cal.getTime())));
			// The same Calendar is reused; set overwrites year through second, giving an upper
			// bound such as 2015-12-31T23:59:59.
			cal.set(toYear, Calendar.DECEMBER, 31, 23, 59, 59);
			recordingDataSet.addDefaultFilter(new FilterComparison("recordedAt", "IsLessThanOrEqual", TIMESTAMP_FORMAT.format(cal.getTime())));
			Message.printDebug("CyclomediaAtlasProject", "Added yearmask filter.");
		} else {
			// show only "current" imagery unless defined otherwise
			recordingDataSet.addDefaultFilter(new FilterComparison("expiredAt", "IsNull", null));
				Message.printDebug("CyclomediaAtlasProject", "Added expireDate=null filter.");
		}

		// re-setup the model
		photoModel = Model.create(recordingDataSet.getModelDefinition(1L));
	}

	/**
	 * Tell server to get data for the given bounds.
	 */
	@Override
	public final DataSetObject[] getCacheObjects(TiledObjectCache objectCache, String dataSetId, SpatialBounds bounds) throws Exception {
		// Returning an empty array instead of failing keeps cache tiles empty until valid
		// credentials have connected the data set.
		if (recordingDataSet==null) {
			return new DataSetObject[0];
		}

		// setup filters
		ArrayList filters = new ArrayList();
		// The bounds are copied so the filter holds its own instance, separate from the one the
		// cache passed in.
		filters.add(new FilterBBox(null, "EPSG:4326", bounds.copy()));

		// get the features (no further filters)
		SpatialInformationObject[] objects = recordingDataSet.getFeatures("EPSG:4326", filters);

		// give all objects an objectId
		for (SpatialInformationObject object : objects) {
			// Each feature gets the next value of objectIdCounter before it is wrapped, so the
			// wrapped objects carry those ids.
			object.setObjectId(objectIdCounter.next());
		}

		// create the full data objects
		I_DataSet dataSet = getDataSet("Panorama");
		DataSetObject[] dataObjects = new DataSetObject[objects.length];
		for (int i = 0; i < dataObjects.length; i++) {
			// Each feature is wrapped with the "Panorama" data set and the definition of the
			// current photoModel, which changedConfiguration rebuilds after each reconnect.
			dataObjects[i] = new DataSetObject(dataSet, photoModel.getDefinition(), objects[i]);
		}
		return dataObjects;
	}

	/**
	 * Set the panoramaUser that owns this project.
	 */
	@Override
	protected final void setPanoramaUser(MappingUser user) {
		// ignore
	}

	/**
	 * Close the project. Cleanup dataset.
	 */
	@Override
	public final void close() {

		// close photo dataset
		if (photoDataSet!=null) {
			// Each resource is closed in its own try, so a failure is logged and the remaining
			// resources are still closed; every field is nulled even when closing failed.
			try {
				photoDataSet.close();
			} 
			catch (Exception e) {
				Message.printError("CyclomediaAtlasProject", e, "Error while closing photo dataset");
			}
		}
		photoDataSet = null;

		// close recording dataset
		if (recordingDataSet!=null) {
			try {
				recordingDataSet.close();
			} catch (Exception e) {
				Message.printError("CyclomediaAtlasProject", e, "Error while closing atlas recordings");
			}
		}
		recordingDataSet = null;

		// close server group
		if (serverGroup!=null) {
			try {
				serverGroup.closeGroup();
			} catch (Exception e) {
				Message.printError("CyclomediaAtlasProject", e, "Error while closing atlas server");
			}
		}
		serverGroup = null;


		// The photo cache is closed last and outside a try, so an exception there propagates out
		// of close.
		if (photoCache2!=null)
			photoCache2.close();
	}

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Properties **/

	/**
	 * Return the type identifier of this project.
	 */
	@Override
	public final String getType() {
		return TYPE;
	}

	/**
	 * Return the "Cyclomedia Atlas" type description.
	 */
	@Override
	public final String getTypeDescription() {
		return TYPE_DESCRIPTION;
	}

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Photo properties and Images **/

	/**
	 *  Map the PhotoDataSet properties to the Recording Model attributes
	 *  If a property is not available, the return value is NULL
	 */
	@Override
	public final String[] getPhotoAttributeName(ObjectWrapper picSelection,
			String propertyName) throws Exception {
		// Returns a {group, attribute} path into the recording model; the north angles and unknown
		// names return null, although getPhotoAttribute still reports a value for the north
		// angles.
		if (propertyName.equalsIgnoreCase("PhotoId")) {
			return new String[] {"Attributes", "imageId"};
		} else if (propertyName.equalsIgnoreCase("NorthPan")) {
			return null;	// not available
		} else if (propertyName.equalsIgnoreCase("NorthTilt")) {
			return null;	// not available
		} else if (propertyName.equalsIgnoreCase("NorthRoll")) {
			return null;	// not available
		} else if (propertyName.equalsIgnoreCase("VehiclePan")) {
			return new String[] {"Attributes", "recorderDirection"};
		} else if (propertyName.equalsIgnoreCase("Timestamp")) {
			return new String[] {"Attributes", "recordedAt"};
		} else if (propertyName.equalsIgnoreCase("GroundLevelOffset")) {
			return new String[] {"Attributes", "groundLevelOffset"};
		}
		return null;
	}

	/**
	 * Get the specified photo attribute.
	 */
	@Override
	public final Object getPhotoAttribute(ObjectWrapper selection,
			String propertyName, MBoolean wasFound) throws Exception {
		// Each known name sets wasFound to true; an unknown name returns null and leaves wasFound
		// unchanged, so callers can tell the two cases apart.
		if (propertyName.equalsIgnoreCase("PhotoId")) {
			wasFound.set(true);
			return (String)selection.getObject().getAttribute(selection.getModelDefinition(), "Attributes", "imageId");
		} else if (propertyName.equalsIgnoreCase("NorthPan")) {
			// The north angles have no attribute in the recording model and are reported as found
			// with the value 0.0.
			wasFound.set(true);
			return 0.0;
		} else if (propertyName.equalsIgnoreCase("NorthTilt")) {
			wasFound.set(true);
			return 0.0;
		} else if (propertyName.equalsIgnoreCase("NorthRoll")) {
			wasFound.set(true);
			return 0.0;
		} else if (propertyName.equalsIgnoreCase("VehiclePan")) {
			wasFound.set(true);
			// Concatenating with "" yields a string even for a null attribute ("null"), which is
			// then parsed with 0.0 as the default.
			return Numbers.getDouble(""+selection.getObject().getAttribute(selection.getModelDefinition(), "Attributes", "recorderDirection"), 0.0);
		} else if (propertyName.equalsIgnoreCase("Timestamp")) {
			wasFound.set(true);
			return (String)selection.getObject().getAttribute(selection.getModelDefinition(), "Attributes", "recordedAt");
		} else if (propertyName.equalsIgnoreCase("GroundLevelOffset")) {
			wasFound.set(true);
			return Numbers.getDouble(""+selection.getObject().getAttribute(selection.getModelDefinition(), "Attributes", "groundLevelOffset"), 0.0);
		}
		return null;
	}

	/**
	 * Download a tile from the atlas.
	 */
	private BufferOutputStream downloadTile(String serviceUrl, String authorizationToken, String imageId, int totalImageWidth, Rectangle requestedImagePart, int quality, String developerKey) throws Exception {
		// The URL is serviceUrl followed directly by imageId and the query, so serviceUrl has to
		// end with a separator such as "/", as the default does; e.g. image "X" with a part of
		// 0,0,4800,2400 gives
		// "X?totalImageWidth=4800&x=0&y=0&tileWidth=4800&tileHeight=2400&quality=90".
		StringBuilder url = new StringBuilder();
		url.append(serviceUrl);
		url.append(imageId);
		url.append("?totalImageWidth=");
		url.append(totalImageWidth);
		url.append("&x=");
		url.append(requestedImagePart.x);
		url.append("&y=");
		url.append(requestedImagePart.y);
		url.append("&tileWidth=");
		url.append(requestedImagePart.width);
		url.append("&tileHeight=");
		url.append(requestedImagePart.height);
		url.append("&quality=");
		// The quality value written is always the constant 90.
		url.append(90);
		// The key parameter is added only when a key is configured; both callers turn an empty key
		// into null.
		if (developerKey!=null) {
			url.append("&key=");
			url.append(developerKey);
		}

		String[] headerName = { "Authorization" };
		// Standard HTTP Basic scheme using the token built in changedConfiguration.
		String[] headerValue = { "Basic " + authorizationToken };
		// Starts the response buffer with an initial size argument of 1048576 bytes (1 MiB).
		BufferOutputStream out = new BufferOutputStream(1048576);
		// The response body is written into out; failures come back as exceptions, and callers
		// retry only on SocketException.
		downloader.download(url.toString(), headerName, headerValue, out, null);
		return out;
	}

	/**
	 * Download a photo from the online service.
	 */
	final BufferOutputStream downloadPhotoStream(String imageId, boolean canCancel) throws Exception {
		// Requests the whole panorama at the configured size as a single tile and returns the
		// still-encoded bytes without decoding them.
		MLong downloadTime = new MLong(0L), readTime = new MLong(0L), grabTime = new MLong(0L);
		Rectangle requestedImagePart = new Rectangle(0, 0, imageSize.width, imageSize.height);
		int quality=90;

		/** get URL and developer key **/
		String formatUrl = Strings.getProperty(configuration, panoramaServiceUrlProperty.getName(), "");
		
		String developerKey = Strings.getProperty(configuration, panoramaDeveloperKeyProperty.getName(), "");
		if (developerKey.length() == 0) {
			developerKey = null;
		}

		BufferOutputStream out = null;

		// download the image
		long startTime = System.currentTimeMillis();

		int trycount=0;
		// Up to two attempts: a SocketException is logged, waits 2000 ms and retries, success
		// breaks out, and any other exception propagates immediately.
		while (trycount<2) {
			try {
				out = downloadTile(formatUrl, authorizationToken, imageId, imageSize.width, requestedImagePart,  quality, developerKey);
			} catch (SocketException e) {
				/** retry a second time **/
				Message.printError("CyclomediaAtlasProject", "Socket exception while getting photo '" +
						imageId + "' : " + e.getMessage());
				Thread.sleep(2000);
				trycount++;
				continue;
			}
			break;
		}
		// Reached only when both attempts hit a SocketException, leaving out null.
		if (out==null) {
			throw new RuntimeException("CyclomediaAtlasProject : Failed to load online image '"+imageId+"'");
		}

		downloadTime.set(System.currentTimeMillis() - startTime);
		Message.print("CyclomediaAtlasProject", "Download image in "+downloadTime.get()+" ms");
		return out;
	}

	/**
	 * Get the specified {@link PhotoProjection}.
	 */
	@Override
	public final PhotoProjection getPhotoProjection(MappingUser panoramaUser,
			ObjectWrapper selection, String photoId, boolean preCache, boolean waitForImage) throws Exception {
		// The projection is built from fixed arguments, independent of the configured imageSize
		// and of the preCache and waitForImage flags.
		return project.createPanoramaImageProjection(selection, 0, 2000, 1000, photoId);
	}

	/**
	 * Get the specified {@link com.torvibex.orbitx.photo.photo.PhotoProjection}.
	 */
	@Override
	public final PhotoProjection getPhotoProjection(MappingUser panoramaUser,
			ObjectWrapper selection, String photoId, boolean preCache, boolean waitForImage, boolean visible) throws Exception {
		// Delegates to the five-argument form, so the visible flag has no effect here.
		return getPhotoProjection(panoramaUser, selection, photoId, preCache, waitForImage);
	}

	/**
	 * Get the image for the specified PhotoId.
	 */
	@Override
	public final PhotoImage getPhotoImage(MappingUser panoramaUser,
			ObjectWrapper selection, String photoId, Properties hints , ImageUpdateListener listener, BufferedImage proxyImage) throws Exception {
		// Repeats the download of downloadPhotoStream, but takes imageId from the selected object;
		// photoId is only passed on to the resulting image.
		MLong downloadTime = new MLong(0L), readTime = new MLong(0L), grabTime = new MLong(0L);
		Rectangle requestedImagePart = new Rectangle(0, 0, imageSize.width, imageSize.height);
		int quality=90;

		/** get URL and developer key **/
		String formatUrl = Strings.getProperty(configuration, panoramaServiceUrlProperty.getName(), "");

		// get the imageId of the current object
		String imageId = (String)selection.getObject().getAttribute(selection.getModelDefinition(), "Attributes", "imageId");

		String developerKey = Strings.getProperty(configuration, panoramaDeveloperKeyProperty.getName(), "");
		if (developerKey.length() == 0) {
			developerKey = null;
		}

		BufferOutputStream out = null;

		// try twice in case of failure

		// download the image
		long startTime = System.currentTimeMillis();

		// Same retry rule as in downloadPhotoStream: two attempts, 2000 ms apart, only on
		// SocketException.
		int trycount=0;
		while (trycount<2) {
			try {
				out = downloadTile(formatUrl, authorizationToken, imageId, imageSize.width, requestedImagePart,  quality, developerKey);
			} catch (SocketException e) {
				/** retry a second time **/
				Message.printError("CyclomediaAtlasProject", "Socket exception while getting photo '" +
						imageId + "' : " + e.getMessage());
				Thread.sleep(2000);
				trycount++;
				continue;
			}
			break;
		}
		if (out==null) {
			throw new RuntimeException("CyclomediaAtlasProject : Failed to load online image '"+imageId+"'");
		}

		downloadTime.set(System.currentTimeMillis() - startTime);

		// Decodes only the first out.getSize() bytes, since the buffer can be larger than the data
		// written; readTime and grabTime are filled for the log line.
		IntBufferImage image = ImageFetcher.readToolkit(out.getBuffer(), 0, out.getSize(), readTime, grabTime);
		Message.print("CyclomediaAtlasProject", "Download image in "+downloadTime.get()+" ms, read in "+readTime.get()+" ms, grab in "+grabTime.get()+" ms");
		// The decoded picture is wrapped as a spherical panorama image for the selected object.
		return project.createSphericPanoramaImage(selection, image, photoId);
	}

	/**
	 * Return the cached panorama image of this object, if cached.
	 */
	@Override
	public final PhotoImage getPhotoPanoramaImage(ObjectWrapper selection) throws Exception {
		// no cached image
		return null;
	}

	/****************************************************************************************************************/
	/****************************************************************************************************************/
	/** Configuration **/

	/**
	 * Return the Configuration title.
	 */
	@Override
	protected final String getConfigurationText() {
		return Settings.getLanguage("ext_panorama.cyclomedia.online.setup.text", "Enter your username and password:");
	}

	/**
	 * Provide the configuration properties.
	 */
	@Override
	protected final PropertyDefinition[] getConfigurationProperties() {
		return configurationProperties;
	}

	/**
	 * Return the panel for configuring the cache properties.
	 */
	@Override
	protected final PropertyPanel getPropertyPanel() {
		// No panel for cache properties is offered for this project type.
		return null;
	}

}
