package com.torvibex.app.ext.panorama.project;

import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesManager;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPointCloud2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportTrajectoryStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportTrajectoryStep2;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImagery;
import com.torvibex.app.ext.panorama.project.online.agiv.AGIVOnlineProject;
import com.torvibex.app.ext.panorama.project.online.cyclomedia.CyclomediaAtlasProject;
import com.torvibex.app.ext.panorama.project.online.earthmine.EarthMineProject;
import com.torvibex.app.ext.panorama.project.online.google.StreetViewProject;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitOnlineProject;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.ResourceMapper;
import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.app.ext.panorama.util.orientation.PanTiltFromPositions;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.detection.detector.annotations.AnnotationUtil;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.timezone.TimeZoneDb;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * A project opened from a declaration. Its behaviour comes from a ProjectType chosen by the
 * project properties, and it lazily opens default datasets that callers must close through the
 * matching close method.
 */
public final class Project {
  public static final String TYPE_PHOTO_PANORAMA = "Panorama";
  public static final String TYPE_PHOTO_PLANAR = "Planar";

  public static final String TYPE_POINT_CLOUD = "PointCloud";
  public static final String TYPE_POINT_CLOUD_ORTHO_RGB = "PointCloudOrthoRGB";
  public static final String TYPE_POINT_CLOUD_ORTHO_INTENSITY = "PointCloudOrthoIntensity";
  public static final String TYPE_POINT_CLOUD_ORTHO_HEIGHT = "PointCloudOrthoHeight";
  public static final String TYPE_POINT_CLOUD_ORTHO_FIXED = "PointCloudOrthoFixed";
  public static final String TYPE_PANORAMAS_ORTHO = "PanoramasOrtho";

  public static final String TYPE_ENVELOPE = "Envelope";

  public static final String TYPE_TRAJECTORY_SIMPLIFIED = "TrajectorySimplified";

  public static final String TYPE_TRAJECTORY = "Trajectory";

  public static final String TYPE_MESH = "Mesh";

  public static final String TYPE_ORTHO = "Ortho";

  public static final String TYPE_DTM = "Dtm";

  public static final String TYPE_ANNOTATION = "Annotation";

  /**
   * SimpleDateFormat is not thread-safe. These shared instances must not be used by several
   * threads at once. They format in the JVM default time zone.
   */
  public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final SimpleDateFormat TIMESTAMP_FORMAT2 = new SimpleDateFormat("HH:mm:ss");

  public static final double DEFAULT_REFERENCE_Z = 0.0;

  public static final double DEFAULT_REFERENCE_PAN = 0.0;

  public static final double DEFAULT_NEAR_MARGIN = 10.0;
  public static final double DEFAULT_MISSING_SAMPLEVALUE = 0.0;

  private ProjectManager manager;

  private ProjectDeclaration declaration;

  private ResourceMapper resourceMapper;

  private String projectFileName;

  private String projectDirectoryName;

  private Properties projectProperties;

  private ProjectType type;

  private int version;

  /**
   * Guards every default dataset field below.
   */
  private Object lock = new Object();
  private volatile I_DataSet envelopeDataSet;
  private volatile I_DataSet pointCloudOrthoRGBDataSet;
  private volatile I_DataSet pointCloudOrthoIntensityDataSet;
  private volatile I_DataSet pointCloudOrthoHeightDataSet;
  private volatile I_DataSet pointCloudOrthoFixedDataSet;
  private volatile I_DataSet panoramasOrthoDataSet;
  private volatile I_DataSet simplifiedTrajectoryDataSet;
  private volatile I_DataSet trajectoryDataSet;
  private volatile I_DataSet meshDataSet;
  private volatile I_DataSet orthoDataSet;
  private volatile I_DataSet dtmDataSet;
  private volatile I_DataSet annotationsDataSet;

  public Project(ProjectManager manager, ProjectDeclaration declaration,
      ResourceMapper resourceMapper) throws Exception {
    this.manager = manager;
    this.declaration = declaration;
    this.resourceMapper = resourceMapper;

    projectFileName = Settings.replaceMetaMappings(declaration.getProjectFile());
    projectDirectoryName = FileSystem.getParentFile(projectFileName);

    Message.print("Project", "Project file is '" + projectFileName + "'");

    if(projectFileName.endsWith(".omr")) {
      projectProperties = Resources.getProperties(projectFileName);
    } else {
      projectProperties = MoMaNames.getProjectProperties(getProjectDirectory());
    }

    Message.print("Project", "Zone prefix is '" + getZonePrefix() + "'");
    Message.print("Project", "Project properties are '" + projectProperties + "'");
    // The loaders may return null, so an empty set is put in place here. Every later getter,
    // starting with getCameraHeight below, reads projectProperties without a null check. The zone
    // prefix on the line above does not use the properties, so it is safe to log it before this
    // check.
    if(projectProperties == null) {
      Message.print("Project", "Create empty properties");
      projectProperties = new Properties();
    }

    Message.print("Project", "Project camera height is " + getCameraHeight());

    ProjectType newType;
    ServerLogin serverLogin = manager.getContext().getServerLogin();

    // With a server login, a project file that is missing locally but declared as existing
    // is opened in client/server mode
    if(serverLogin != null && !FileSystem.exists(declaration.getProjectFile()) &&
        declaration.getProjectFileExists()) {
      Message.print("Project", "Opening the project in client/server mode");

      // Each project type receives this Project before the type and version fields are assigned.
      // While those constructors run, getType() returns null and getVersion() returns 0.
      newType = new OrbitOnlineProject(manager, this);
    }
    else {
      String projectType = MoMaNames.getProjectType(projectProperties);
      Message.print("Project", "Project type is '" + projectType + "'");

      if(projectType.equalsIgnoreCase("agiv_online")) {
        newType = new AGIVOnlineProject(manager, this);
      } else if(projectType.equalsIgnoreCase("cyclomedia_atlas")) {
        newType = new CyclomediaAtlasProject(manager, this);
      } else if(projectType.equalsIgnoreCase("earthmine")) {
        newType = new EarthMineProject(manager, this);
      } else if(projectType.equalsIgnoreCase("streetview")) {
        newType = new StreetViewProject(manager, this);
      } else if(projectType.equalsIgnoreCase("orbit_online")) {
        newType = new OrbitOnlineProject(manager, this);
      } else if(projectType.equalsIgnoreCase("orbit_publication")) {
        newType = new OrbitPublicationProject(manager, this);
      } else if(projectType.equalsIgnoreCase("group")) {
        newType = new GroupProject(manager, this);
      } else {
        // Any project type not listed above, including an empty one, falls back to a local
        // project. projectType must not be null, because equalsIgnoreCase is called on it.
        newType = new LocalProject(manager, this);
      }
    }

    type = newType;
    Message.print("Project", "Created project [" + type.getClass().getName() + "]");

    version = getVersion(projectDirectoryName);
    Message.print("Project", "Version file structure : " + version);
  }

  /**
   * Both the zone_ start and the .omr end are required; otherwise the prefix is empty. For
   * /p/zone_a.omr, the prefix is zone_a_ when trimPath keeps the file name and trimExtension drops
   * .omr. The envelope file is then envelope/zone_a_envelope.ovf.
   */
  public static String getZonePrefix(String projectFileName) {
    String tmp = Files.trimPath(projectFileName);
    if(!tmp.startsWith("zone_")) {
      return "";
    }
    if(!tmp.endsWith(".omr")) {
      return "";
    }
    return Files.trimExtension(tmp) + "_";
  }

  public final String getZonePrefix() {
    return getZonePrefix(projectFileName);
  }

  /**
   * Get the version of a project directory: 1, 2 or 3.
   */
  public static int getVersion(String projectDirectoryName) {
    // Only a directory with an omr file can be version 3. Without one, the result is 2 or 1. This
    // static method therefore returns only 1, 2 or 3.
    String omrFile = MoMaNames.getOmrFilePath(projectDirectoryName);
    if(FileSystem.fileExists(omrFile)){
      Properties projectProperties = MoMaNames.getProjectProperties(projectDirectoryName);
      // When an omr file exists, the default is 2 and any version other than 3 is reported as 2.
      int version = Numbers.getInteger(projectProperties.getProperty("version"), 2);
      Message.print("Project", "Project version is '" + version + "'");
      
      if(version == 3)
        return 3;
      
      return 2;
    }
    
    // A panorama1 or planar1 directory marks a version 2 project
    Message.print("Project", "Checking version of project directory '" + projectDirectoryName + "'");
    if(FileSystem.exists(projectDirectoryName + "/panorama1")) {
      return 2;
    }
    if(FileSystem.exists(projectDirectoryName + "/planar1")) {
      return 2;
    }

    Properties projectProperties = MoMaNames.getProjectProperties(projectDirectoryName);
    // Without an omr file or photo folders, the default is 1. Only an explicit version 2 upgrades
    // it.
    int version = Numbers.getInteger(projectProperties == null ? null
        : projectProperties.getProperty("version"), 1);
    Message.print("Project", "Project version is '" + version + "'");
    if(version == 2) {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Get the version of a project directory: 1, 2 or 3.
   */
  public static int getVersion(File file) {
    return getVersion(file.getPath());
  }

  public static boolean isVersion3(int version) {

    if(version == 3) {
      return true;
    }
    return false;
  }

  public static boolean isVersion2(int version) {

    if(version == 2) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this is an old project version.
   */
  public final boolean isVersion1() {
    if(version == 1) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this is a version 2 project.
   */
  public final boolean isVersion2() {
    if(version == 2) {
      return true;
    }
    return false;
  }
  
  public final boolean isVersion3() {
    if(version == 3) {
      return true;
    }
    return false;
  } 

  /**
   * Returns the version of this project's file structure: 1, 2 or 3, or 0 if unknown.
   */
  public final int getVersion() {
    // The constructor sets version from getVersion(String), which returns only 1, 2 or 3. The 0
    // result is reached only while the constructor is still running.
    if(isVersion3()) {
      return 3;
    } else if(isVersion2()) {
      return 2;
    } else if(isVersion1()) {
      return 1;
    } else {
      return 0;
    }
  }

  public final ResourceMapper getResourceMapper() {
    return resourceMapper;
  }

  public static boolean isServerSideProject(ProjectDeclaration declaration) throws Exception {
    String projectFile = Settings.replaceMetaMappings(declaration.getProjectFile());
    String projectDirectoryName = FileSystem.getParentFile(projectFile);
    Properties projectProperties = MoMaNames.getProjectProperties(projectDirectoryName);
    String projectType = MoMaNames.getProjectType(projectProperties);
    String OLD_ORBIT_ONLINE = "orbit_online";
    // Every type except orbit_online and streetview counts as server side, local projects
    // included.
    if(projectType.equalsIgnoreCase(OLD_ORBIT_ONLINE)) {
      return false;
    }
    String STREETVIEW = "streetview";
    if(projectType.equalsIgnoreCase(STREETVIEW)) {
      return false;
    }    
    return true;
  }

  public final void close() {
    if(type != null) {
      try {
        // A failing type close is only logged. After close, manager and type are null, so methods
        // that use them must not be called again.
        type.close();
      } catch (Exception ee) {
        Message.printError("Project", ee, "Error while closing project");
      }
    }
    manager = null;
    type = null;
  }

  public final ProjectManager getManager() {
    return manager;
  }

  public final ProjectDeclaration getDeclaration() {
    return declaration;
  }

  public final String getProjectFileName() {
    return projectFileName;
  }

  public final File getProjectFile() {
    return new File(projectFileName);
  }

  public final String getProjectDirectoryName() {
    return projectDirectoryName;
  }

  public final File getProjectDirectory() {
    return new File(projectDirectoryName);
  }

  public final Properties getProjectProperties() {
    return projectProperties;
  }

  public final ProjectType getType() {
    return type;
  }

  public final String getName() {
    return getDeclaration().getName();
  }

  public final void setName(String name) {
    getDeclaration().setName(name);
  }

  public static String getContentType(Properties properties) {
    return CloudUploadManager.getContentType(properties);
  }

  public final Dimension getOriginalImageSize() {
    // A missing width or height, or one that is zero or negative, gives null rather than a partial
    // size.
    int width = Numbers.getInteger(projectProperties.getProperty("original.image.width"),
        0);
    if(width <= 0) {
      return null;
    }
    int height = Numbers.getInteger(projectProperties.getProperty("original.image.height"),
        0);
    if(height <= 0) {
      return null;
    }
    return new Dimension(width, height);
  }

  public final double getCameraHeight() {
    return Numbers.getDouble(projectProperties.getProperty("photo.camera.height"),
        0.0);
  }

  public final void setCameraHeight(double cameraHeight) {
    // This changes only the in-memory properties. Unlike setReferenceZ, nothing is written to disk
    // here.
    projectProperties.setProperty("photo.camera.height", "" + cameraHeight);
  }

  public static String getTemplateE57Import(Properties projectProperties) {
    return projectProperties.getProperty("template.e57.import", "");
  }

  public static String getTemplateExifImport(Properties projectProperties) {
    return projectProperties.getProperty("template.exif.import", "");
  }

  public static String getTemplatePanTiltCalculate(Properties projectProperties) {
    return projectProperties.getProperty("template.pan_tilt.calculate", "");
  }

  public final void setMissingSampleValue(double missingSampleValue) {
    // The missing sample value is stored per project folder, not in the project properties.
    String folder = getProjectFile().getParent();
    DemUtils.setMissingSampleValue(folder, missingSampleValue);
  }

  public final double getMissingSampleValue() {
    String folder = getProjectFile().getParent();
    return DemUtils.getMissingSampleValue(folder, DEFAULT_MISSING_SAMPLEVALUE);
  }

  public static double getHeightAdjustment(Properties projectProperties, double defaultValue) {
    if(projectProperties == null) {
      return defaultValue;
    }

    // trajectory.camera.height takes precedence. Once it is present, photo.camera.height is not
    // consulted, even if its value does not parse.
    String str = projectProperties.getProperty("trajectory.camera.height", null);
    if(str != null) {
      return Numbers.getDouble(str, defaultValue);
    }

    str = projectProperties.getProperty("photo.camera.height", null);
    if(str != null) {
      return Numbers.getDouble(str, defaultValue);
    }

    return defaultValue;
  }

  public final void setSimplifiedTrajectoryPartSeparation(double distance) {
    projectProperties.setProperty("simplified.trajectory.part.separation", "" + distance);
  }

  public final void setSimplifiedTrajectoryPointSeparation(double distance) {
    projectProperties.setProperty("simplified.trajectory.point.separation", "" + distance);
  }

  public final double getTrajectoryOverlaySizePixels() {
    return Numbers.getDouble(projectProperties.getProperty("trajectory.overlay.size.pixels"),
        10);
  }

  public final String getPhotoFileExtension() {
    return getPhotoFileExtension(projectProperties);
  }

  public static String getPhotoFileExtension(Properties projectProperties) {
    if(projectProperties == null) {
      return ".jpg";
    }
    // Extension of photos in their original format
    return projectProperties.getProperty("photo.file.extension", ".jpg");
  }

  /**
   * Return the Omi file extension with the dot prefix.
   * @return Omi file extension with the dot prefix.
   */
  public static String getProcessedPhotoFileExtension() {
    return "." + getProcessedPhotoFileExt();
  }

  /**
   * Return the Omi file extension.
   * @return Omi file extension.
   */
  public static String getProcessedPhotoFileExt() {
    return "omi";
  }

  public final String getPropertyReferenceZ() {
	return projectProperties.getProperty("reference.z", "0.0");
  }

  public final String hasPropertyReferenceZ() {
	// Returns null when reference.z is unset, so it can serve as a presence test, unlike
	// getPropertyReferenceZ.
	return projectProperties.getProperty("reference.z", null);
  }

  public final void setReferenceZ(double referenceZ) throws Exception {
    // The in-memory value is always updated. It reaches disk only when a properties file is found,
    // and then the whole property set is written, not just reference.z.
    projectProperties.setProperty("reference.z", "" + referenceZ);

    // Write it into the omr file
    String omr = MoMaNames.getProjectPropertiesFile(getProjectDirectoryName());
    if(omr == null) {
      return;
    }
    Resources.setProperties(omr, projectProperties, "Orbit Mapping Resource");
  }

  public final double getReferenceZ() {
	return Numbers.getDouble(projectProperties.getProperty("reference.z", "0.0"),
		DEFAULT_REFERENCE_Z);
  }

  public final double getReferencePan() {
    return Numbers.getDouble(projectProperties.getProperty("reference.pan", "0.0"),
        DEFAULT_REFERENCE_PAN);
  }

  public final double getNearMargin() {
    // The string default already matches DEFAULT_NEAR_MARGIN. The numeric default applies only
    // when a stored value does not parse.
    return Numbers.getDouble(projectProperties.getProperty("near.margin", "10.0"),
        DEFAULT_NEAR_MARGIN);
  }

  public final String getPhotoSequenceKey() {
    Properties projectProperties = getProjectProperties();
    return projectProperties.getProperty("photo.sequence.key",
        PhotoAttributes.PHOTO_ID.getName());
  }

  public final String getPhotoSequenceId(ObjectWrapper photoObject,
      String photoSequenceKey) throws Exception {
    // Check if there is a key
    if(photoSequenceKey == null) {
      return getPhotoId(photoObject);
    }

    // The key names are matched case-insensitively. Composite IDs join their parts with ":", and a
    // missing timestamp becomes the text "null".
    if(photoSequenceKey.equalsIgnoreCase("OrbitTimeStamp")) {
      return "" + getRawTimestamp(photoObject);
    }

    if(photoSequenceKey.equalsIgnoreCase("OrbitTimeStamp+ObjectId")) {
      return getRawTimestamp(photoObject) + ":" + photoObject.getObject().getObjectId();
    }

    if(photoSequenceKey.equalsIgnoreCase("OrbitTimeStamp+OrbitPhotoId")) {
      return getRawTimestamp(photoObject) + ":" + getPhotoId(photoObject);
    }

    return getPhotoId(photoObject);
  }

  /**
   * Sort the photos by their photo sequence ID.
   *
   * @param photos
   *          Photographic images to sort.
   */
  public final void sortByPhotoSequenceId(ArrayList<ObjectWrapper> photos) {
    final String sequenceKey = getPhotoSequenceKey();
    Message.print("Project", "Sorting " + photos.size() + " photos by photo sequence '"
        + sequenceKey + "'");
    Collections.sort(photos, new Comparator<ObjectWrapper>() {
      @Override
      public int compare(ObjectWrapper o1, ObjectWrapper o2) {
        try {
          String id1 = getPhotoSequenceId(o1, sequenceKey);
          String id2 = getPhotoSequenceId(o2, sequenceKey);
          // IDs are compared as text, so "10" sorts before "9". A null ID throws inside compare;
          // that is logged and the pair counts as equal.
          int result = id1.compareTo(id2);
          return result;
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while comparing photos");
        }
        return 0;
      }
    });
  }

  /**
   * Get the photo type.
   *
   * @param project
   *          Current project
   * @param photoObject
   *          Photographic image object
   * @return Photo type
   */
  public static String getPhotoType(Project project, ObjectWrapper photoObject) {
    try {
      String photoType = null;

      I_DataSet photoDataSet = photoObject.getDataSet();

      I_DataSet panoramaDataSet = project.getDataSet(TYPE_PHOTO_PANORAMA);
      // Matching is by dataset instance, not by name. The panorama dataset is checked first.
      if(panoramaDataSet != null && panoramaDataSet == photoDataSet) {
        photoType = TYPE_PHOTO_PANORAMA;
      } else {
        I_DataSet planarDataSet = project.getDataSet(TYPE_PHOTO_PLANAR);
        if(planarDataSet != null) {
          if(planarDataSet == photoDataSet) {
            photoType = TYPE_PHOTO_PLANAR;
          }
        }
      }
      if(photoType != null) {
        return photoType;
      }
      Message.printWarning("Project", "Error while get photo type.");
      return null;
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while get photo type.");
      return null;
    }
  }

  /**
   * Open a dataset in this project.
   *
   * @param dataSetName
   *          Name of the dataset to open
   * @return Dataset
   */
  public final I_DataSet getDataSet(String dataSetName) throws Exception {
    return type.getDataSet(dataSetName);
  }

  /**
   * Close a dataset in this project.
   *
   * @param dataSetName
   *          Name of the dataset to close
   */
  public final void closeDataSet(String dataSetName) throws Exception {
    type.closeDataSet(dataSetName);
  }

  private I_DataSet getDataSetQuietly(String dataSetName) {
    try {
      return type.getDataSet(dataSetName);
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while getting dataset '" + dataSetName + "'");
    }
    return null;
  }

  public final String getDataType(I_DataSet dataSet) {
    if(dataSet == null) {
      return null;
    }
    // Each test compares instances in the order listed, so the first type whose dataset is this
    // instance wins. A null dataset returns null without any lookups.
    if(dataSet == getDataSetQuietly(TYPE_PHOTO_PANORAMA)) {
      return TYPE_PHOTO_PANORAMA;
    }
    if(dataSet == getDataSetQuietly(TYPE_PHOTO_PLANAR)) {
      return TYPE_PHOTO_PLANAR;
    }
    if(dataSet == getDataSetQuietly(TYPE_POINT_CLOUD)) {
      return TYPE_POINT_CLOUD;
    }
    if(dataSet == getDataSetQuietly(TYPE_POINT_CLOUD_ORTHO_RGB)) {
      return TYPE_POINT_CLOUD_ORTHO_RGB;
    }
    if(dataSet == getDataSetQuietly(TYPE_POINT_CLOUD_ORTHO_INTENSITY)) {
      return TYPE_POINT_CLOUD_ORTHO_INTENSITY;
    }
    if(dataSet == getDataSetQuietly(TYPE_POINT_CLOUD_ORTHO_HEIGHT)) {
      return TYPE_POINT_CLOUD_ORTHO_HEIGHT;
    }
    if(dataSet == getDataSetQuietly(TYPE_POINT_CLOUD_ORTHO_FIXED)) {
      return TYPE_POINT_CLOUD_ORTHO_FIXED;
    }
    if(dataSet == getDataSetQuietly(TYPE_PANORAMAS_ORTHO)) {
      return TYPE_PANORAMAS_ORTHO;
    }
    if(dataSet == getDataSetQuietly(TYPE_ENVELOPE)) {
      return TYPE_ENVELOPE;
    }
    if(dataSet == getDataSetQuietly(TYPE_TRAJECTORY_SIMPLIFIED)) {
      return TYPE_TRAJECTORY_SIMPLIFIED;
    }
    if(dataSet == getDataSetQuietly(TYPE_TRAJECTORY)) {
	  return TYPE_TRAJECTORY;
	}
    if(dataSet == getDataSetQuietly(TYPE_MESH)) {
	  return TYPE_MESH;
	}
    if(dataSet == getDataSetQuietly(TYPE_ORTHO)) {
      return TYPE_ORTHO;
    }
    if(dataSet == getDataSetQuietly(TYPE_DTM)) {
      return TYPE_DTM;
    }
    if(dataSet == getDataSetQuietly(TYPE_ANNOTATION)) {
      return TYPE_ANNOTATION;
    }
    Message.printWarning("Project", "Unknown dataset '" + dataSet + "' in project '" +
        projectFileName + "'");
    return null;
  }

  public final String getDataType(ObjectWrapper objectWrapper) {
    if(objectWrapper == null) {
      return null;
    }
    return getDataType(objectWrapper.getDataSet());
  }

  /**
   * Open a dataset in this project.
   *
   * @param photoDataSetName
   *          Name of the photo dataset to open
   * @return Dataset
   */
  public final I_DataSet getPhotoDataSet(String photoDataSetName) throws Exception {
    return getDataSet(photoDataSetName);
  }

  /**
   * Close a photo dataset in this project.
   *
   * @param photoDataSetName
   *          Name of the photo dataset to close
   */
  public final void closePhotoDataSet(String photoDataSetName) throws Exception {
    closeDataSet(photoDataSetName);
  }

  /**
   * Get the type of a photo that has been opened in this project.
   *
   * @param photoObject
   *          Photograph object whose type is to be determined
   * @return Photo type
   */
  public final String getPhotoType(ObjectWrapper photoObject) {
    return getDataType(photoObject);
  }

  /**
   * Get all the photosphere objects from a dataset.
   *
   * @param photoDataSet
   *          Photo dataset
   *
   * @param cameraPositionCrs
   *          Coordinate reference system of the runpoints
   *
   * @param cameraPositionBounds
   *          Spatial bounds of projected runpoints
   */
  public static ObjectWrapper[] getPhotosFromDataSet(I_DataSet photoDataSet,
      String cameraPositionCrs, SpatialBounds cameraPositionBounds) throws Exception {
    SpatialBounds  cameraPositionBounds2 = null;
    ViewDefinition viewDefinition = null;
    // Without bounds, every object of every model is returned. With invalid bounds, nothing is
    // returned.
    if(cameraPositionBounds != null) {
      Message.print("Project", "Getting photo positions (crs " + cameraPositionCrs + ",area " +
          cameraPositionBounds + ")");
      if(!cameraPositionBounds.isValid()) {
        return new ObjectWrapper[0];
      }
      String crs = photoDataSet.getDataSetDescription().getCRS();
      // A null CRS means the bounds are already in the dataset's CRS.
      if(cameraPositionCrs == null) {
        cameraPositionCrs = crs;
      }
      cameraPositionBounds2 = cameraPositionBounds.copy();
      cameraPositionBounds2.transformCRS(cameraPositionCrs, crs);
      viewDefinition = ViewDefinition.createForBounds(cameraPositionBounds2.copy(), crs);
    }

    ArrayList<ObjectWrapper> result = new ArrayList<ObjectWrapper>();
    ModelDefinition[] models = photoDataSet.getModelDefinitions();
    for(ModelDefinition modelDefinition : models) {
      long modelId = modelDefinition.getId();

      ModelIterator iterator = photoDataSet.getModel(modelId, viewDefinition, true, true, null);
      try {
      Model model;
      while((model = iterator.nextBlock()) != null) {
        for(int ii = 0; ii < model.getObjectCount(); ii++) {
          SpatialInformationObject sio = model.getObject(ii);

          if(cameraPositionBounds != null) {
            SpatialBounds ooBounds = sio.getSpatialObjectBounds();
            // The view definition may return whole blocks outside the area. This per-object test
            // keeps only objects whose bounds overlap in 2D; height is ignored.
            if(!ooBounds.hasOverlap2D(cameraPositionBounds2)) {
              continue;
            }
          }

          ObjectWrapper oo = new ObjectWrapper(photoDataSet, modelDefinition, sio);
          result.add(oo);
        }
      }
      } finally {
        // The iterator is closed after each model, before the next one is opened.
        iterator.close();
      }
    }
    ObjectWrapper[] ooList = result.toArray(new ObjectWrapper[0]);
    return ooList;
  }

  /**
   * Find a photosphere in a particular dataset.
   *
   * @param photoDataSet
   *          Photo dataset
   * @param modelId
   *          Model that includes the photosphere
   * @param objectId
   *          Identifier of the photosphere to be found
   * @return Photo object
   */
  public static ObjectWrapper findPhotoInDataSet(I_DataSet photoDataSet, long modelId,
      long objectId) throws Exception {
    // Check that there is a photo dataset (may be null if none opened yet)
    if(photoDataSet == null) {
      Message.print("Project", "No photo dataset to find photo " + modelId + ":" + objectId);
      return null;
    }

    // Check that the model is included in the photo dataset
    ModelDefinition md = photoDataSet.getModelDefinition(modelId);
    if(md == null) {
      Message.print("Project", "Model " + modelId + " not found in photo dataset " + photoDataSet);
      return null;
    }

    // Check that a matching photo is in this dataset
    SpatialInformationObject[] sios = photoDataSet.getObjects(modelId, new long[] {
      objectId
    }, null);
    if(sios == null || sios.length == 0) {
      Message.print("Project", "Photo " + objectId + " not found in model " + modelId +
          " photo dataset " + photoDataSet);
      return null;
    }

    // Return the matching photo object
    ObjectWrapper photoObject = new ObjectWrapper(photoDataSet, md, sios[0]);
    return photoObject;
  }

  /**
   * Find a photosphere in a particular photo cache.
   *
   * @param photoCache
   *          Photo cache
   * @param modelId
   *          Model that includes the photosphere
   * @param objectId
   *          Identifier of the photosphere to be found
   * @return Photo object
   */
  public static ObjectWrapper findPhotoInCache(TiledObjectCache photoCache, long modelId,
      long objectId) throws Exception {
    // Check that there is a cache (may be null if none opened yet)
    if(photoCache == null) {
      Message.print("Project", "No photo cache to find photo " + modelId + ":" + objectId);
      return null;
    }

    // Check that a matching photo is in this cache and update access time
    TiledObjectCache.TileData[] tileDatas = photoCache.listAllTiles();
    for(TiledObjectCache.TileData tileData : tileDatas) {
      DataSetObject[] objects = tileData.getObjects();
      for(DataSetObject object : objects) {
        if(object.getModelId() == modelId && object.getObjectId() == objectId) {
          // A hit refreshes the tile's access time, so a tile that is found stays among the
          // recently used ones. The scan covers every tile and stops at the first match.
          tileData.updateAccessTime();
          DataSet dataSet = object.getDataSet();
          ModelDefinition modelDefinition = object.getModel();
          SpatialInformationObject sio = object.getObject();
          return new ObjectWrapper((I_DataSet) dataSet, modelDefinition, sio);
        }
      }
    }

    Message.print("Project", "Photo " + modelId + ":" + objectId + " not found photo cache " + photoCache);
    return null;
  }

  /**
   * Find a photosphere in a particular dataset by searching on some attribute value.
   *
   * @param photoDataSet
   *          Photo dataset
   * @param searchValue
   *          Photo ID or file name of the photograph
   * @return Photo object
   */
  public static ObjectWrapper findPhotoInDataSet(I_DataSet photoDataSet, String searchValue)
      throws Exception {
    // Check that there is a photo dataset (may be null if none opened yet)
    if(photoDataSet == null) {
      Message.printWarning("Project", "No photo dataset to find photo with search value " +
          searchValue);
      return null;
    }

    // Check that there is a search value
    if(searchValue == null) {
      Message.printWarning("Project", "No search value to find photo");
      return null;
    }

    ModelDefinition[] models = photoDataSet.getModelDefinitions();
    for(ModelDefinition modelDefinition : models) {
      long modelId = modelDefinition.getId();

      ModelIterator iterator = photoDataSet.getModel(modelId, null, true, true, null);
      Model model;
      while((model = iterator.nextBlock()) != null) {
        for(int ii = 0; ii < model.getObjectCount(); ii++) {
          SpatialInformationObject sio = model.getObject(ii);

          Object value = sio.getAttribute(model.getDefinition(),
              "Attributes", PhotoAttributes.PHOTO_ID.getName());
          // Within each object, the photo ID is tested before the file name. The first object in
          // model order that matches either one wins. Matching is exact and case-sensitive on the
          // attribute's string form.
          if(value != null && searchValue.equals(value.toString())) {
            // The iterator is closed before the early return so the model stays balanced with the
            // normal path below.
            iterator.close();
            return new ObjectWrapper(photoDataSet, modelDefinition, sio);
          }

          Object value2 = sio.getAttribute(model.getDefinition(),
              "Attributes", PhotoAttributes.FILE_NAME.getName());
          if(value2 != null && searchValue.equals(value2.toString())) {
            iterator.close();
            return new ObjectWrapper(photoDataSet, modelDefinition, sio);
          }
        }
      }
      iterator.close();
    }

    Message.print("Project", "Search value " + searchValue +
        " not found in photo dataset " + photoDataSet);
    return null;
  }

  public static SpatialBounds addMetricBounds(String crs, Coordinate position, double metricRadius) {
    return CoordinateUtils.addMetricBounds(crs, position, metricRadius);
  }

  /**
   * Find 2D planar photos located near a 2D panoramic photo in the same group of photos (optionally).
   *
   * @param panoramicPhoto
   *          Panoramic photo
   * @return Array of wrapped near planar photos
   */
  public final ObjectWrapper[] findNearbyPlanarPhotos(ObjectWrapper panoramicPhoto) throws Exception {
    // Panoramic photo
    if(panoramicPhoto == null) {
      return new ObjectWrapper[0];
    }

    // Check 3D panoramic photo DataSet
    I_DataSet panoramaDataSet = getDataSet(TYPE_PHOTO_PANORAMA);
    if(panoramaDataSet == null) {
      return new ObjectWrapper[0];
    }

    // Check 2D planar photo DataSet
    I_DataSet planarDataSet = getDataSet(TYPE_PHOTO_PLANAR);
    if(planarDataSet == null) {
      return new ObjectWrapper[0];
    }

    // Check that the panoramas come from DataSet 3D
    if(panoramicPhoto.getDataSet() != panoramaDataSet) {
      return new ObjectWrapper[0];
    }

    // 3D position of the panoramic image
    CRSCoordinate panoCrsPosition = getPhotoPosition2(panoramicPhoto);

    // Adding 1.5 meter in bounds around the panoramic image, to find 2D planar images nearby on the DataSet planar.
    SpatialBounds panoPlanarConstructionBounds = addMetricBounds(panoCrsPosition.getCRS(),
        panoCrsPosition.getCoordinate(), 1.5);

    // Find the 2D planar images nearby on the DataSet planarDataSet.
    ObjectWrapper[] planarPhotosNear = Project.getPhotosFromDataSet(planarDataSet,
        panoCrsPosition.getCRS(), panoPlanarConstructionBounds);

    Message.print("Project", "Found " + planarPhotosNear.length + " planar photos near panorama " +
        panoramicPhoto);

    Object panoramaGroupId = panoramicPhoto.getObject().getAttribute(
        panoramicPhoto.getModelDefinition(), "Attributes",
        PhotoAttributes.PHOTO_GROUP_ID.getName());

    // Without a group ID on the panorama, every planar photo within the radius is returned.
    if(panoramaGroupId != null) {
      Message.print("Project", "Group ID of the panorama is '" + panoramaGroupId + "'");
      ArrayList<ObjectWrapper> planarPhotosNearGood = new ArrayList<>();
      for(ObjectWrapper planarPhotoObject : planarPhotosNear) {
        Object planarGroupId = planarPhotoObject.getObject().getAttribute(
            planarPhotoObject.getModelDefinition(), "Attributes",
            PhotoAttributes.PHOTO_GROUP_ID.getName());
        // Group IDs are compared as strings, so a planar photo with no group ID becomes "null" and
        // matches only a panorama whose ID reads "null".
        if(("" + planarGroupId).equals("" + panoramaGroupId)) {
          planarPhotosNearGood.add(planarPhotoObject);
        }
      }
      Message.print("Project", "Found " + planarPhotosNearGood.size() +
          " planar photos with group ID " + panoramaGroupId);

      planarPhotosNear = planarPhotosNearGood.toArray(new ObjectWrapper[0]);
    }
    return planarPhotosNear;
  }

  /**
   * Find 3D panoramic photo with same group Id from a planar photo
   *
   * @param planarPhoto
   *          Planar photo
   * @return ObjectWrapper to panoramic photo
   */
  public final ObjectWrapper findPanoramaPhotoWithSameGroupId(ObjectWrapper planarPhoto)
      throws Exception {
    // Planar photo
    if(planarPhoto == null) {
      return null;
    }

    // Check 2D planar photo DataSet
    I_DataSet planarDataSet = getDataSet(TYPE_PHOTO_PLANAR);
    if(planarDataSet == null) {
      return null;
    }

    // Check that the planar photo comes from the planar DataSet
    if(planarPhoto.getDataSet() != planarDataSet) {
      return null;
    }

    // Check 3D panoramic photo DataSet
    I_DataSet panoramaDataSet = getDataSet(TYPE_PHOTO_PANORAMA);
    if(panoramaDataSet == null) {
      return null;
    }

    Object planarGroupId = planarPhoto.getObject().getAttribute(planarPhoto.getModelDefinition(),
        "Attributes", PhotoAttributes.PHOTO_GROUP_ID.getName());

    if(planarGroupId == null) {
      return null;
    }

    // Only the first panorama returned for the group ID is used. Any others with the same ID are
    // ignored.
    AttributeRestriction restriction = new AttributeRestriction(1L);
    restriction.add(new AttributeRestrictionItem("Attributes",
        PhotoAttributes.PHOTO_GROUP_ID.getName(), new Object[] {
          planarGroupId
        }, false));

    ObjectHolder[] panoramaPhotos = panoramaDataSet.findObjects(restriction);
    if(panoramaPhotos == null || panoramaPhotos.length == 0) {
      return null;
    }

    ObjectWrapper panoramaPhoto = ObjectWrapper.fromHolder(panoramaDataSet, panoramaPhotos[0]);
    return panoramaPhoto;
  }

  /**
   * Format a time stamp.
   *
   * @param rawTimeStamp
   *          Raw time stamp
   * @param timeZoneName
   *          Name of the time zone
   * @return Formatted timestamp
   */
  public static String formatTimeStamp(String rawTimeStamp, String timeZoneName) {
    if(rawTimeStamp == null) {
      return rawTimeStamp;
    }
    if(rawTimeStamp.length() == 0) {
      return rawTimeStamp;
    }

    Message.print("Project", "Timestamp is '" + rawTimeStamp + "'");
    Message.print("Project", "Timezone is '" + timeZoneName + "'");
    // A stamp in the form yyyy-MM-ddTHH:mm:ss is exactly 19 characters long, with the T at index
    // 10. Replacing that T with a space gives the TIMESTAMP_FORMAT pattern.
    if(rawTimeStamp.length() == 19 && rawTimeStamp.charAt(10) == 'T') {
      if(timeZoneName == null) {

        // Convert the raw time stamp into a readable timestamp
        StringBuilder sb = new StringBuilder(rawTimeStamp);
        sb.setCharAt(10, ' ');
        String formatted = sb.toString();
        Message.print("Project", "Formatted time: " + formatted);
        return formatted;
      }
      // With a time zone, the stamp is re-read and shifted by the zone's total offset. If it does
      // not parse, the space-separated form is returned as it is.
      StringBuilder sb = new StringBuilder(rawTimeStamp);
      sb.setCharAt(10, ' ');
      String formatted = sb.toString();

      Date rawDate = null;
      try {
        rawDate = TIMESTAMP_FORMAT.parse(formatted);
      } catch (ParseException e1) {
        e1.printStackTrace();
      }
      if(rawDate != null) {
        long absoluteGpsMillis = rawDate.getTime();
        int timeZoneOffset = (int) (TimeZoneDb.getTimeZoneTotalOffset(timeZoneName,
            absoluteGpsMillis));

        long absoluteGpsMillisCorrected = absoluteGpsMillis + timeZoneOffset;
        Date dateGPSTime = new Date(absoluteGpsMillisCorrected);
        formatted = TIMESTAMP_FORMAT.format(dateGPSTime.getTime());
      }
      Message.print("Project", "Formatted time: " + formatted);
      return formatted;
    }

    // If time is raw GPS seconds
    double rawGpsSeconds = Numbers.getDouble(rawTimeStamp, 0);
    // Absolute GPS seconds are recognised by the range 600,000,000 to 3,000,000,000. This test
    // runs before the week test, whose range ends at 604,800, so a value can never match both. A
    // stamp that is not numeric, or is 0, parses to 0, fails both tests and is returned unchanged.
    if(rawGpsSeconds > 600000000 && rawGpsSeconds < 3000000000.0) {

      if(timeZoneName == null) {
        // Convert into a date and time
        int gpsSeconds = (int) rawGpsSeconds;
        GregorianCalendar greg = new GregorianCalendar(1980, 0, 6, 0, 0, 0);

        greg.add(Calendar.SECOND, gpsSeconds);
        String formatted = TIMESTAMP_FORMAT.format(greg.getTime());
        Message.print("Project", "GPS absolute time: " + formatted);
        return formatted;
      }

      // 315,964,800 is the number of seconds from the Unix epoch to the GPS epoch. The sum is
      // therefore Unix seconds. The cast to long drops the fraction before scaling, so
      // 1,000,000,000.7 becomes 1,315,964,800 s, which is 1,315,964,800,000 ms.
      double r = rawGpsSeconds + 315964800.0;
      long milliseconds = (long) r * 1000;
      int timeZoneOffset = (int) (TimeZoneDb
          .getTimeZoneTotalOffset(timeZoneName, milliseconds));
      long absoluteGpsMillisCorrected = milliseconds + timeZoneOffset;
      Date dateGPSTime = new Date(absoluteGpsMillisCorrected);
      String formatted = TIMESTAMP_FORMAT.format(dateGPSTime.getTime());
      Message.print("Project", "GPS absolute time: " + formatted);
      return formatted;

    }

    // If time is in seconds of the week
    if(rawGpsSeconds > 0.0 && rawGpsSeconds <= 60.0 * 60.0 * 24.0 * 7.0) {
      if(timeZoneName == null) {
        int gpsSeconds = (int) rawGpsSeconds;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 0);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, gpsSeconds);
        String formatted = TIMESTAMP_FORMAT2.format(c.getTime());
        String formatted2 = "d" + c.get(Calendar.DAY_OF_MONTH) + " " + formatted;
        Message.print("Project", "GPS week time: " + formatted2);
        return formatted2;
      }
      // This value is in milliseconds, not seconds. For example, 3,600.5 s becomes 3,600,500 ms,
      // which is then used as an offset from the Unix epoch.
      int gpsSeconds = (int) (rawGpsSeconds * 1000.0);
      int timeZoneOffset = (int) (TimeZoneDb.getTimeZoneTotalOffset(timeZoneName, gpsSeconds));
      Date dateGPSTime = new Date(gpsSeconds + timeZoneOffset);
      String formatted2 = "d" + dateGPSTime.getDay() + " " +
          TIMESTAMP_FORMAT2.format(dateGPSTime.getTime());
      Message.print("Project", "GPS week time: " + formatted2);
      return formatted2;

    }
    return rawTimeStamp;
  }

  /**
   * Get the value of an attribute of a photo.
   *
   * @param photoObject
   *          Photographic image
   * @param attributeName
   *          Name of the attribute
   * @param defaultValue
   *          Default value if the attribute does not exist.
   * @return String The value of attribute
   */
  public final String getPhotoAttributeValue(ObjectWrapper photoObject, String attributeName,
      String defaultValue) throws Exception {
    MBoolean exists = new MBoolean(false);
    Object value = getType().getPhotoAttribute(photoObject, attributeName, exists);

    // If the attribute does not exist
    if(!exists.get()) {
      return defaultValue;
    }
    // Could be null, which is not "does not exist"
    if(value == null) {
      return defaultValue;
    }
    return value.toString();
  }

  /**
   * Get the value of an attribute of a photo.
   *
   * @param photoObject
   *          Photographic image
   * @param attributeName
   *          Name of the attribute
   * @param defaultValue
   *          Default value if the attribute does not exist.
   * @return double The value of attribute
   */
  public final double getPhotoAttributeValueDouble(ObjectWrapper photoObject, String attributeName,
      double defaultValue) throws Exception {
    MBoolean exists = new MBoolean(false);
    Object value = getType().getPhotoAttribute(photoObject, attributeName, exists);

    // If the attribute does not exist
    if(!exists.get()) {
      return defaultValue;
    }
    // Could be null, which is not "does not exist"
    if(value == null) {
      return defaultValue;
    }
    // The stored value must be a Double; any other type throws ClassCastException.
    return (Double) value;
  }

  public final String getPhotoId(ObjectWrapper photoObject) throws Exception {
    String photoId = getPhotoAttributeValue(photoObject, "PhotoId", null);
    // Could be null, which means not defined
    return photoId;
  }

  public final String getPhotoName(ObjectWrapper photoObject) throws Exception {
    String photoName = getPhotoAttributeValue(photoObject, "PhotoName",
        null);
    // Could be null, which means not defined
    return photoName;
  }
  
  public final String getRawTimestamp(ObjectWrapper photoObject) throws Exception {
    String timestamp = getPhotoAttributeValue(photoObject, "Timestamp",
        null);
    // Could be null, which means not defined
    return timestamp;
  }

  /**
   * Get the name of the time zone associated with a project.
   */
  private static String getTimeZoneName(String projectFile) {
    try {
      // Read the configuration defined at the same level than project file
      if(projectFile == null) {
        return null;
      }
      // Each call reads the metadata configuration file next to the project again. Any missing
      // piece, or a blank value, gives null. formatTimeStamp then formats without a time zone.
      File metaDataConfigurationFile = MappingUtil.getMetaDataConfigurationFile(projectFile);
      if(metaDataConfigurationFile == null) {
        return null;
      }
      MetaDataConfigurationList metaDataConfigurationList = MappingUtil
          .getMetaDataConfigurationList(metaDataConfigurationFile);
      if(metaDataConfigurationList == null) {
        return null;
      }
      // Read the collection time zone metadata type.
      MetaDataConfiguration timeZoneConfiguration = metaDataConfigurationList
          .findMetaDataConfiguration("metadata_type_collection_timezone");
      if(timeZoneConfiguration == null) {
        return null;
      }
      String timeZonePrefixName = timeZoneConfiguration.getValue();
      if(timeZonePrefixName == null) {
        return null;
      }
      if(timeZonePrefixName.trim().length() == 0) {
        return null;
      }
      return timeZonePrefixName;
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while get timezone name.");
    }
    return null;
  }

  /**
   * Get the time stamp of a photograph.
   *
   * @param photoObject
   *          Photographic image
   * @return Time stamp
   */
  public final String getTimestamp(ObjectWrapper photoObject) throws Exception {
    String timeZoneName = getTimeZoneName(projectFileName);
    String rawTimestamp = getRawTimestamp(photoObject);
    String timestamp = formatTimeStamp(rawTimestamp, timeZoneName);
    return timestamp;
  }

  public final double getNorthPanAngle(ObjectWrapper photoObject) throws Exception {
    double pan = getPhotoAttributeValueDouble(photoObject, "NorthPan", 0);
    return pan;
  }

  public final double getNorthTiltAngle(ObjectWrapper photoObject) throws Exception {
    double tilt = getPhotoAttributeValueDouble(photoObject, "NorthTilt",
        0);
    return tilt;
  }

  public final double getNorthRollAngle(ObjectWrapper photoObject) throws Exception {
    double roll = getPhotoAttributeValueDouble(photoObject, "NorthRoll",
        0);
    return roll;
  }

  public final double getVehiclePanAngle(ObjectWrapper photoObject) throws Exception {
    double vehiclePan = getPhotoAttributeValueDouble(photoObject,
        "VehiclePan", 0);
    return vehiclePan;
  }

  /**
   * Get the 3D location of a photo.
   *
   * @param photoObject
   *          Photograph
   * @return 3D coordinate of the photo
   */
  public final Coord3dDouble getPhotoPosition(ObjectWrapper photoObject) {
    if(photoObject == null) {
      return null;
    }
    // By default use the location from the 3D object
    Coordinate pointCoord = photoObject.getObject().getSpatialObject().listCoordinates()[0];
    Coord3dDouble point = Coord3dDouble.fromCoordinate(pointCoord);

    // Check if the user has provided an alternate position of the photo
    try {
      MBoolean exists = new MBoolean(false);
      // The spatial object's first coordinate is the default. PhotoCenterX, PhotoCenterY and
      // PhotoCenterZ each override one axis independently. A stored value must be a Double.
      Object value = getType().getPhotoAttribute(photoObject, "PhotoCenterX",
          exists);
      if(exists.get()) {
        double x = (Double) value;
        point.setX(x);
      }
      // exists is cleared before each lookup so a true left by the previous attribute cannot carry
      // over.
      exists.set(false);
      value = getType().getPhotoAttribute(photoObject, "PhotoCenterY", exists);
      if(exists.get()) {
        double y = (Double) value;
        point.setY(y);
      }
      exists.set(false);
      value = getType().getPhotoAttribute(photoObject, "PhotoCenterZ", exists);
      if(exists.get()) {
        double z = (Double) value;
        point.setZ(z);
      }
    } catch (Exception ee) {
      // Failures become unchecked, so this method and its callers need not declare exceptions.
      throw new RuntimeException("Project : Error while getting photo position", ee);
    }
    return point;
  }

  /**
   * Get the 3D location of a photo in its CRS.
   *
   * @param photoObject
   *          Photograph
   * @return 3D coordinate of the photo in its CRS
   */
  public final CRSCoordinate getPhotoPosition2(ObjectWrapper photoObject) {
    Coord3dDouble point = getPhotoPosition(photoObject);
    if(point == null) {
      return null;
    }
    try {
      String crs = photoObject.getDataSet().getDataSetDescription().getCRS();
      return new CRSCoordinate(crs, point);
    } catch (Exception ee) {
      throw new RuntimeException("Project : Error while getting photo position", ee);
    }
  }

  /**
   * Get the location of a photo in a specified target CRS.
   *
   * @param photoObject
   *          Photograph
   * @param targetCRS
   *          Target CRS for the return coordinate
   * @return 3D position of the photo in targetCRS.
   */
  public final OPoint3D getPhotoPosition3(ObjectWrapper photoObject, String targetCRS) {
    CRSCoordinate crsPosition = getPhotoPosition2(photoObject);
    if(crsPosition == null) {
      return null;
    }
    CRSCoordinate crsCoord2 = crsPosition.transformTo(targetCRS);
    return OPoint3D.fromCoordinate(crsCoord2.getCoordinate(), true);
  }

  /**
   * Get the angles of the photo camera
   *
   * @param o
   *          Photograph
   * @return Pan, tilt and roll of the photo in degrees. A missing angle is returned as 0.
   */
  public final OPoint3D getPhotoAngles(ObjectWrapper o) throws Exception {
    // Missing angles default to 0
    String pan = getPhotoAttributeValue(o, "NorthPan", null);
    // Missing angles become 0. A stored value that is not numeric throws NumberFormatException.
    if(pan == null) {
      pan = "0.0";
    }
    String tilt = getPhotoAttributeValue(o, "NorthTilt", null);
    if(tilt == null) {
      tilt = "0.0";
    }
    String roll = getPhotoAttributeValue(o, "NorthRoll", null);
    if(roll == null) {
      roll = "0.0";
    }
    return new OPoint3D(Double.parseDouble(pan), Double.parseDouble(tilt), Double.parseDouble(roll),
        false);
  }

  /**
   * Get the origin X of a photo (ratio where the optical center of the camera is placed).
   *
   * @param o
   *          Photograph
   * @return Origin X of the photograph
   */
  public final double getPhotoOriginX(ObjectWrapper o) throws Exception {
    // 0.5 puts the optical centre at the middle of the image width.
    double originX = getPhotoAttributeValueDouble(o, "PhotoOriginX", 0.5);
    return originX;
  }

  /**
   * Get the origin Y of a photo (ratio where the optical center of the camera is placed).
   *
   * @param o
   *          Photograph
   * @return Origin Y of the photograph
   */
  public final double getPhotoOriginY(ObjectWrapper o) throws Exception {
    double originY = getPhotoAttributeValueDouble(o, "PhotoOriginY", 0.5);
    return originY;
  }

  /**
   * Get the existing name of a file referenced by a resource.
   *
   * @param fileName
   *          Name of the file
   * @return File name, resolved against the project directory if it is relative
   */
  public final String getFileName(String fileName) {
    // Only ./ and .\ prefixes are resolved. The separator is kept, so "./img/a.jpg" in /p becomes
    // "/p/img/a.jpg". fileName must not be null.
    if(fileName.startsWith("./") || fileName.startsWith(".\\")) {

      if(projectDirectoryName != null) {
        fileName = projectDirectoryName + fileName.substring(1);
      }
    }
    return fileName;
  }

  /**
   * Get the likely name of the camera directory for a panoramic photo.
   *
   * @param photoObject
   *          Photo
   * @return Name of the camera directory
   */
  public final String getCameraDir(ObjectWrapper photoObject) throws Exception {
    if(photoObject == null || this.type == null) {
      // No photo, so cannot tell the camera directory
      return null;
    }

    if(this.type instanceof LocalProject) {
      LocalProject project1 = (LocalProject) this.type;
      return project1.getCameraDir(photoObject);
    }

    // Cannot get camera directory name
    return null;
  }

  /**
   * Determine if a photosphere has been processed.
   *
   * @param photosphere
   *          Photosphere to be determined
   * @return True if the photosphere has no rotation and its camera origin is at the center, as
   *         produced by the photo processing.
   */
  public static boolean isProcessedPanoramaImage(PhotoImage photosphere) {
    // The photo processing does not change the sphere rotation
    if(photosphere.getProjection().getPan() != 0.0) {
      return false;
    }
    if(photosphere.getProjection().getTilt() != 0.0) {
      return false;
    }
    if(photosphere.getProjection().getRoll() != 0.0) {
      return false;
    }

    // The photo processing generates a spherical projection
    PanoramaCamera camera0 = (PanoramaCamera) photosphere.getProjection().getCamera();
    if(camera0.getOriginX() != 0.5) {
      return false;
    }
    if(camera0.getOriginY() != 0.5) {
      return false;
    }
    return true;
  }

  /**
   * Create a photo projection for loading a photo that has been pre-processed.
   *
   * @param originalProjection
   *          Original photo projection
   * @return Photo projection
   */
  public static PhotoProjection createProcessedPanoramaProjection(
      PhotoProjection originalProjection) {
    if(originalProjection == null) {
      return null;
    }
    PanoramaCamera originalCamera = (PanoramaCamera) originalProjection.getCamera();
    int newWidth = originalCamera.getWidth();
    int newHeight = originalCamera.getHeight();
    // Camera types 1 and 2 are widened to a 2:1 image four times the original width. For example,
    // a width of 1,000 becomes 4,000 × 2,000. Other types keep their size. The new camera is
    // centred (0.5, 0.5) and unrotated, which is the shape isProcessedPanoramaImage tests for.
    if(originalCamera.getType() == 1 ||
        originalCamera.getType() == 2) {
      // Camera types 1 and 2 become a 2:1 image four times as wide
      newWidth = originalCamera.getWidth() << 2;
      newHeight = newWidth / 2;
    }
    PanoramaCamera newCamera = new PanoramaCamera(originalCamera.getName(),
        0, newWidth, newHeight, 0.5, 0.5);
    PhotoProjection newProjection = new PhotoProjection(newCamera, originalProjection
        .getPositionCRS(), originalProjection.getPosition(), 0, 0, 0);
    return newProjection;
  }

  /**
   * Create a panorama image projection.
   *
   * @param photo
   *          Photo
   * @param cameraType
   *          Image camera type
   * @param imageWidth
   *          Width of the image
   * @param imageHeight
   *          Height of the image
   * @param destinationCrs
   *          Absolute destination CRS, or null for photo local CRS
   * @return Panoramic image projection
   */
  public final PhotoProjection createPanoramaImageProjection(ObjectWrapper photo, int cameraType,
      int imageWidth, int imageHeight, String destinationCrs) throws Exception {
    // Get the position of the photo
    CRSCoordinate photoPosition = getPhotoPosition2(photo);

    // Project the photo in the photo local CRS (except if a destination crs is specified)
    if(destinationCrs != null) {
      // Apply transform to the target CRS from the photo CRS
      photoPosition = photoPosition.transformTo(destinationCrs);
      Message.print("Project", "Opening panorama in target CRS '" + destinationCrs + "'");

    } else {
      // Apply transform to the local CRS from the photo CRS (target not provided)
      String renderCrs = getType().getPhotoLocalCRS(photo);
      if(renderCrs != null) {
        photoPosition = photoPosition.transformTo(renderCrs);
        Message.print("Project", "Opening panorama in local CRS '" + renderCrs + "'");
      } else {
        Message.print("Project", "Opening panorama in photo CRS '" + photoPosition.getCRS() + "'");
      }
    }

    OPoint3D photoAngles = getPhotoAngles(photo);
    if(photoAngles == null) {
      photoAngles = OPoint3D.create();
    }
    double pan = photoAngles.getX();
    double tilt = photoAngles.getY();
    double roll = photoAngles.getZ();
    double originX = getPhotoOriginX(photo);
    double originY = getPhotoOriginY(photo);

    // Get the projection of a photo
    PanoramaCamera camera = new PanoramaCamera("camera", cameraType, imageWidth, imageHeight,
        originX, originY);
    PhotoProjection projection = new PhotoProjection(camera, photoPosition.getCRS(),
        OPoint3D.fromCoordinate(photoPosition.getCoordinate(), false), pan, tilt, roll);
    return projection;
  }

  /**
   * Create a panorama image from files.
   *
   * @param photo
   *          Photo
   * @param cameraType
   *          Image camera type
   * @param imageWidth
   *          Width of the image
   * @param imageHeight
   *          Height of the image
   * @param fileNames
   *          Name of the files to load
   * @param destinationCrs
   *          Absolute destination CRS, or null for photo local CRS
   * @return Panoramic image
   */
  public final PhotoImage createPanoramaImage(ObjectWrapper photo, int cameraType, int imageWidth,
      int imageHeight, String[] fileNames, String destinationCrs) throws Exception {
    PhotoProjection projection = createPanoramaImageProjection(photo, cameraType, imageWidth,
        imageHeight, destinationCrs);
    PhotoImage panorama = new PhotoImageFile(fileNames, projection);
    panorama = adjustPhotoImage(panorama);
    return panorama;
  }

  /**
   * Create a panorama image from a buffer.
   *
   * @param photo
   *          Photo
   * @param cameraType
   *          Image camera type
   * @param imageWidth
   *          Width of the image
   * @param imageHeight
   *          Height of the image
   * @param pixelBuffers
   *          Pixel buffers of the image
   * @param destinationCrs
   *          Absolute destination CRS, or null for photo local CRS
   * @return Panoramic image
   */
  public final PhotoImage createPanoramaImage(ObjectWrapper photo, int cameraType, int imageWidth,
      int imageHeight, int[][] pixelBuffers, String destinationCrs) throws Exception {
    PhotoProjection projection = createPanoramaImageProjection(photo, cameraType, imageWidth,
        imageHeight, destinationCrs);
    PhotoImage panorama = new PhotoImageBuffer(pixelBuffers, projection);
    panorama = adjustPhotoImage(panorama);
    return panorama;
  }

  /**
   * Create an equirectangular image from an buffered image (from a photosphere).
   *
   * @param photo
   *          Photo
   * @param spherePanoramaImage
   *          Buffered image of the photosphere to adapt
   * @param destinationCrs
   *          Absolute destination CRS, or null for photo local CRS
   * @return Equirectangular image projected from the photosphere
   */
  public final PhotoImage createSphericPanoramaImage(ObjectWrapper photo,
      IntBufferImage spherePanoramaImage, String destinationCrs) throws Exception {
    return createPanoramaImage(photo, 0,
        spherePanoramaImage.getWidth(), spherePanoramaImage.getHeight(), new int[][] {
    spherePanoramaImage.getIntBuffer()
    }, destinationCrs);
  }

  /**
   * Adjust the parametres of a PhotoImage, according to the project or the defaults parametres.
   *
   * @param photoImage
   *          PhotoImage to edit
   * @return PhotoImage adjusted
   */
  public final PhotoImage adjustPhotoImage(PhotoImage photoImage) {
    // Interpolation
    String projectInterpolationType = projectProperties.getProperty("pixel.interpolation",
        "bicubic");

    // Adjust the pixel interpolation method
    if(projectInterpolationType.equalsIgnoreCase("bicubic")) {
      photoImage.setPixelInterpolationMethod(1);
    }

    return photoImage;
  }

  public final ObjectWrapper[] getNearbyPhotos(String photoSequenceKey, I_DataSet photoDataSet,
      String photoCRS, OPoint3D position, double distance, ObjectWrapper photoObject) throws Exception {
    CRSCoordinate crsPosition = new CRSCoordinate(photoCRS, position.getCoordinate());
    ObjectWrapper[] nearObjects = PanoramaViewer.findNearPhotos(this, photoSequenceKey,
        photoDataSet, crsPosition, null, null, false, -1, distance);

    // Remove the object if it is in the list
    ArrayList<ObjectWrapper> goodObjects = new ArrayList<ObjectWrapper>(nearObjects.length);
    for(ObjectWrapper nearObject : nearObjects) {
      // The reference photo is removed by same(); a null reference keeps every photo found.
      if(photoObject == null || !nearObject.same(photoObject)) {
        goodObjects.add(nearObject);
      }
    }
    Message.print("Project", "Found " + goodObjects.size() + " nearby photos");
    // Return array
    ObjectWrapper[] result = (goodObjects.toArray(new ObjectWrapper[0]));
    return result;
  }

  public final ObjectWrapper[] getNearbyPhotos(String photoSequenceKey, ObjectWrapper photoObject,
      double distance) {
    try {
      // A null key returns no photos without searching.
      if(photoSequenceKey == null) {
        return new ObjectWrapper[0];
      }

      // Attempt to get photos nearby from low level routine
      ObjectWrapper[] nearObjects = getType().findNearbyPhotos(null, photoObject);
      // The type's own search wins. Only null means it has none; an empty array is returned as it
      // is, without the default search.
      if(nearObjects != null) {
        return nearObjects;
      }

      // If the project does not have a method to get photos nearby, use a default method
      I_DataSet photoDataSet = photoObject.getDataSet();
      String photoCrs = getType().getPhotoLocalCRS(photoObject);
      OPoint3D position = getPhotoPosition3(photoObject, photoCrs);
      ObjectWrapper[] result = getNearbyPhotos(photoSequenceKey, photoDataSet, photoCrs, position,
          distance, photoObject);
      return result;
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while get nearby photos.");
    }
    return new ObjectWrapper[0];
  }

  /**
   * Sort the photos by their photo ID.
   *
   * @param photos
   *          Photographic images to sort
   */
  public final void sortByPhotoId(ArrayList<ObjectWrapper> photos) {
    Collections.sort(photos, new Comparator<ObjectWrapper>() {
      @Override
      public int compare(ObjectWrapper o1, ObjectWrapper o2) {
        try {
          String id1 = getPhotoId(o1);
          // A photo without an ID compares equal to every other photo. Order is lexicographic, so
          // "10" comes before "9".
          if(id1 == null) {
            return 0;
          }
          String id2 = getPhotoId(o2);
          if(id2 == null) {
            return 0;
          }
          int result = id1.compareTo(id2);
          return result;
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while comparing photos");
        }
        return 0;
      }
    });
  }

  /**
   * Sort the photos by their photo ID.
   *
   * @param photos
   *          Photographic images to sort
   */
  public final void sortByPhotoId(ObjectWrapper[] photos) {
    Arrays.sort(photos, new Comparator<ObjectWrapper>() {
      @Override
      public int compare(ObjectWrapper o1, ObjectWrapper o2) {
        try {
          String id1 = getPhotoId(o1);
          if(id1 == null) {
            return 0;
          }
          String id2 = getPhotoId(o2);
          if(id2 == null) {
            return 0;
          }
          int result = id1.compareTo(id2);
          return result;
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while comparing photos");
        }
        return 0;
      }
    });
  }

  /**
   * Get a photo object in a sequence of photo objects.
   *
   * @param photo
   *          Photo object
   * @param sequenceObjects
   *          Array of photo objects in the sequence
   * @param direction
   *          Direction of the movement
   * @return Photo found in the sequence
   */
  public final ObjectWrapper getSequencePhoto(ObjectWrapper photo,
      ObjectWrapper[] sequenceObjects, int direction) {
    long modelId = photo.getModelId();
    ArrayList<ObjectWrapper> allPhotos = new ArrayList<ObjectWrapper>();
    // Only photos from the same model as the starting photo take part.
    for(ObjectWrapper photo2 : sequenceObjects) {
      if(modelId == photo2.getModelId()) {
        allPhotos.add(photo2);
      }
    }
    // Check that the starting photo is there
    if(!allPhotos.contains(photo)) {
      allPhotos.add(photo);
    }

    // Sort the array of photos in increasing photo ID
    sortByPhotoId(allPhotos);

    // Find the current photo in the sorted array
    int photoIndex = allPhotos.indexOf(photo);

    // Compute the index in the sequence
    int newPhotoIndex = photoIndex + direction;
    // With sorted photos [a, b, c] and photo b, direction 1 gives c, direction -1 gives a, and
    // direction 2 gives null.
    if(newPhotoIndex < 0) {
      return null;
    }
    if(newPhotoIndex >= allPhotos.size()) {
      return null;
    }

    // Return the next photo in the sequence
    ObjectWrapper newPhoto = allPhotos.get(newPhotoIndex);
    return newPhoto;
  }

  /**
   * Get next photo object in a sequence of photo objects in a forward movement.
   *
   * @param photo
   *          Photo object
   * @param sequenceObjects
   *          Array of photo objects in the sequence
   * @return Photo found in the sequence
   */
  public final ObjectWrapper getSequencePhoto(ObjectWrapper photo,
      ObjectWrapper[] sequenceObjects) {
    return getSequencePhoto(photo, sequenceObjects, 1);
  }

  /**
   * Get a photo object in a sequence of photo objects.
   *
   * @param photo
   *          Photo object
   * @param sequenceObjects
   *          Array of photo objects in the sequence
   * @param direction
   *          Direction of the movement (number > 0 -> result forward, number < 0 -> result backward)
   * @return List of photos found in the sequence by offset from the current
   */
  public final ArrayList<ObjectWrapper> getListSequencePhotos(ObjectWrapper photo,
      ObjectWrapper[] sequenceObjects, int direction) {
    ArrayList<ObjectWrapper> allPhotos = new ArrayList<>();
    // Unlike getSequencePhoto, photos from every model take part.
    for(ObjectWrapper photo2 : sequenceObjects) {
      allPhotos.add(photo2);
    }

    if(!allPhotos.contains(photo)) {
      allPhotos.add(photo);
    }

    // Sort the array of photos in increasing photo ID
    sortByPhotoId(allPhotos);

    // Find the current photo in the sorted array
    int photoIndex = allPhotos.indexOf(photo);

    // Get a list of the next or the previous photo in the sequence 
    ArrayList<ObjectWrapper> listSequencePhotos = new ArrayList<>();
    int newDirection = Math.abs(direction);
    for(int i = 1; i <= newDirection; i++){
      int newPhotoIndex = 0;
      if(direction < 0) {
        // In case of the previous photo
        newPhotoIndex = photoIndex - i;
      } 
      else {
        // In case of the next photo
        newPhotoIndex = photoIndex + i;
      }
      
      // Indices outside the list are skipped, so near either end the list is shorter.
      if(newPhotoIndex >= 0 && newPhotoIndex < allPhotos.size()) {
        ObjectWrapper newSequencePhoto = allPhotos.get(newPhotoIndex);
        listSequencePhotos.add(newSequencePhoto);
      }
    }
    
    return listSequencePhotos;
  }

  public static double getAngle(Project photoInterface, ObjectWrapper photo1, ObjectWrapper photo2)
      throws Exception {
    Coordinate coord1 = photoInterface.getPhotoPosition(photo1);
    Coordinate coord2 = photoInterface.getPhotoPosition(photo2);
    // atan2 measures counter-clockwise from the +X axis, and 90 minus that angle turns it into a
    // clockwise bearing from +Y. A second photo due north gives 90° → 0; one due east gives 0° →
    // 90. Results range from -90 up to, but not including, 270.
    double directionRad = Math.atan2(coord2.getY() - coord1.getY(), coord2.getX() - coord1.getX());
    double directionDeg = 90.0 - (directionRad / Math.PI * 180.0);
    return directionDeg;
  }

  /**
   * Write the display envelope to the OVF file.
   *
   * @param envelope
   *          Envelope to write
   */
  public final void writeDisplayEnvelope(CRSSpatialObject envelope) throws Exception {
    // If no envelope provided
    if(envelope == null) {
      return;
    }

    // Convert envelope into 4326
    CRSSpatialObject envelope4326 = envelope.transformTo("4326");
    String crs4326 = envelope4326.getCRS();
    SpatialArea area4326 = (SpatialArea) envelope4326.getObject();

    // Ensure the envelope is in 2D
    area4326.changeCoordinateModel(CoordinateModel.CM_2D);

    // Create the model definition and model
    ModelDefinition md = new ModelDefinition(1L, "Model", CoordinateModel.CM_2D,
        6, 2);
    Model m = Model.create(md);
    m.addObject(new SpatialInformationObject(1L, area4326, null), true);

    String fileName = getDisplayEnvelopeFileName();
    fileName = Resources.combine(Resources.getBase(projectFileName), fileName);

    File displayEnvelopeFile = new File(fileName);
    File envelopeParent = displayEnvelopeFile.getParentFile();
    if(!envelopeParent.exists()) {
      envelopeParent.mkdirs();
    }

    // Open the envelope DataSet
    I_OrbitClient orbitClient = OrbitClientFactory.create();
    orbitClient.open();
    try {
      I_DataSet envelopeDataSet = orbitClient.openDataSet(fileName);
      try {
        envelopeDataSet.setModels(new Model[] {m}, true);
      } finally {
        envelopeDataSet.close();
      }
    } finally {
      orbitClient.close();
    }

    DataSetCRS.setResourceCRS(fileName, crs4326);
    Message.print("Project", "Written project display envelope to '" + fileName + "'");
  }

  /**
   * Write the envelope to the OVF file starting from existing files in the project.
   */
  public final void checkEnvelope(boolean force) {
    try {
      // Do not create the project envelope for group project
      if(getType() instanceof GroupProject) {
        return;
      }

      // If not forced and an envelope file exists, then all is OK
      if(!force) {
        // Check if an envelope file exists
        String envelopeFile = getEnvelopeFile(projectFileName, getZonePrefix());
        if(envelopeFile != null) {
          return;
        }
      }
      Message.print("Project", "Create new envelope.");
      CRSSpatialBounds sceneEnvelope = null;
      String[] movingResourceNames = new String[] {
          TYPE_PHOTO_PANORAMA, TYPE_PHOTO_PLANAR, TYPE_POINT_CLOUD, TYPE_TRAJECTORY,
          TYPE_ORTHO, TYPE_MESH
      };
      for(String movingResourceName : movingResourceNames) {

        // Add bounding boxes, taking account of coordinate transform
        if(movingResourceName.equals(TYPE_MESH)) {
          // if the resource is a mesh
          I_DataSet meshDataSet = getType().getDataSet(movingResourceName);
          if(meshDataSet != null) {
            String crs = meshDataSet.getDataSetDescription().getCRS();
            CRSSpatialBounds b = MeshUtils.getBounds(meshDataSet);
            if(b != null) {
              SpatialBounds bounds;
              CRSTransform ct4 = CRSTransform.createIfNeeded(crs, b.getCRS());
              if(ct4 != null) {
                b = b.transformTo(crs);
                bounds = b.getBounds();
              } else {
                bounds = b.getBounds();
              }

              if(bounds != null && bounds.isValid()) {
                Message.print("Project", "Add bounds '" + movingResourceName +
                    "' to bounds of the envelope.");
                // The envelope takes the CRS of the first resource that has valid bounds. Each
                // later resource is transformed into that CRS before its bounds are added.
                // Changing the order of movingResourceNames can therefore change the envelope's
                // CRS.
                if(sceneEnvelope == null) {
                  sceneEnvelope = new CRSSpatialBounds(crs, bounds);
                } else {
                  CRSTransform ct = CRSTransform.createIfNeeded(crs, sceneEnvelope.getCRS());
                  if(ct != null) {
                    CRSSpatialBounds b2 = new CRSSpatialBounds(crs, bounds);
                    b2 = b2.transformTo(sceneEnvelope.getCRS());
                    sceneEnvelope.getBounds().add(b2.getBounds());
                  } else {
                    sceneEnvelope.getBounds().add(bounds);
                  }
                }
              }
            }
          }
        } else {
          // if the resource is not a mesh
          I_DataSet dataSet = getType().getDataSet(movingResourceName);
          if(dataSet != null) {
            String crs = dataSet.getDataSetDescription().getCRS();
            SpatialBounds resourceBounds = dataSet.getBounds();
            if(resourceBounds.isValid()) {
              Message.print("Project", "Add bounds '" + movingResourceName +
                  "' to bounds of the envelope.");
              if(sceneEnvelope == null) {
                sceneEnvelope = new CRSSpatialBounds(crs, resourceBounds);
              } else {
                CRSTransform ct = CRSTransform.createIfNeeded(crs, sceneEnvelope.getCRS());
                if(ct != null) {
                  CRSSpatialBounds b2 = new CRSSpatialBounds(crs, resourceBounds);
                  b2 = b2.transformTo(sceneEnvelope.getCRS());
                  sceneEnvelope.getBounds().add(b2.getBounds());
                } else {
                  sceneEnvelope.getBounds().add(resourceBounds);
                }
              }
            }
          }
        }
      }
      if(sceneEnvelope != null) {

        SpatialBounds envelopeBounds = sceneEnvelope.getBounds();
        if(envelopeBounds.isValid()) {
          String envelopeCrs = sceneEnvelope.getCRS();
          // A geocentric 4978 envelope is rewritten in 4326, so the 2D path written below holds
          // longitude and latitude rather than earth-centred X and Y.
          if(envelopeCrs.equals("4978")) {
            Message.print("Project", "Transform envelope bounds from '4978' to '4326'!");
            envelopeCrs = "4326";
            CRSSpatialBounds sceneEnvelope2 = sceneEnvelope.transformTo(envelopeCrs);
            envelopeBounds = sceneEnvelope2.getBounds();
          }

          // Convert envelope into a path in the CRS
          SpatialArea envelopeObject = new SpatialArea(envelopeBounds.getPath2D());
          envelopeObject.changeCoordinateModel(CoordinateModel.CM_2D);

          // Create the model definition and model
          ModelDefinition md = new ModelDefinition(1L, "Model", CoordinateModel.CM_2D,
              6, 2);
          Model m = Model.create(md);
          m.addObject(new SpatialInformationObject(1L, envelopeObject, null), true);

          String envelopeFileName = getEnvelopeFileName(getZonePrefix());
          String fileName = Resources.combine(Resources.getBase(projectFileName), envelopeFileName);

          File pointCloudFile = new File(fileName);
          File pointCloudParent = pointCloudFile.getParentFile();
          if(!pointCloudParent.exists()) {
            pointCloudParent.mkdirs();
          }

          // Open the envelope DataSet
          I_OrbitClient orbitClient = OrbitClientFactory.create();
          orbitClient.open();
          I_DataSet envelopeDataSet = orbitClient.openDataSet(fileName);
          envelopeDataSet.setModels(new Model[] {
            m
          }, true);
          envelopeDataSet.close();
          orbitClient.close();

          DataSetCRS.setResourceCRS(fileName, envelopeCrs);
          Message.print("Project", "Written project envelope to '" + fileName + "'");
        }
      }
    } catch (Exception ee) {
      // Every failure here is only logged. Callers such as getDefaultEnvelopeDataSet carry on and
      // find either no file or the previous one.
      Message.printError("Project", ee, "Error while checking envelope");
    }
  }

  /**
   * Copy a display envelope file into another file.
   *
   * @param sourceFile
   *          Source display envelope file
   * @param destinationFile
   *          Destination display envelope file
   */
  public static void copyDisplayEnvelope(File sourceFile, File destinationFile) {
    // If there is no source file, cannot copy to destination
    if(sourceFile == null) {
      return;
    }
    if(destinationFile == null) {
      return;
    }

    // Copy the DataSet file
    try {
      Files.copyFile(sourceFile, destinationFile, null);

      // Check if there is a description (ord) file
      File ordSourceFile = new File(Files.replaceExtension(sourceFile.getAbsolutePath(),
          "ord"));
      // The ord description is not copied. A new one is written for the destination, keeping the
      // source's CRS and model definitions. The olg file, by contrast, is copied byte for byte.
      if(ordSourceFile.exists()) {
        // Get the CRS of the envelope
        I_OrbitClient orbitClient = OrbitClientFactory.create();
        orbitClient.open();
        // The source CRS and models are read, and the client closed, before the destination ord is
        // written.
        I_DataSet copySourceDataSet = orbitClient.openDataSet(sourceFile.getAbsolutePath());
        ModelDefinition[] modelDefinitions = copySourceDataSet.getModelDefinitions();
        String sourceFileCRS = copySourceDataSet.getDataSetDescription().getCRS();
        copySourceDataSet.close();
        orbitClient.close();

        // Write an ord file for the copy destination
        DataSetDescription desc = new DataSetDescription(destinationFile.getAbsolutePath());
        desc.setUserName("Display Envelope");
        desc.setCRS(sourceFileCRS);
        File ordFile = new File(Files.replaceExtension(destinationFile.getAbsolutePath(),
            "ord"));
        ResourceDescriptor.writeFile(ordFile.getAbsolutePath(), desc, modelDefinitions);
      }

      File olgSourceFile = new File(Files.replaceExtension(sourceFile.getAbsolutePath(),
          "olg"));
      if(olgSourceFile.exists()) {
        File olgDestinationFile = new File(Files.replaceExtension(destinationFile
            .getAbsolutePath(), "olg"));
        Files.copyFile(olgSourceFile, olgDestinationFile, null);
      }
    } catch (Exception ee) {
      // A failure after the first copy leaves the destination without its sidecar files. The error
      // is only logged.
      Message.printError("Project", ee, "Error while copying display envelope");
    }
  }

  /**
   * Check if a display_envelope.ovf exist; If it does not exist then create the file.
   *
   * @param projectFileName
   *          project file name
   */
  public static void checkAndCopyDisplayEnvelope(String projectFileName) {
    // In case of the project file name is null, do nothing
    if(projectFileName == null) {
      return;
    }

    // Check if a display_envelope.ovf file exist; if yes, do nothing
    String displayEnvelopeFile = getExistingDisplayEnvelopeFile(projectFileName);
    // An existing display envelope is never overwritten. It is only created, by copying the
    // envelope, when missing.
    if(displayEnvelopeFile != null) {
      return;
    }

    // Get a envelope.ovf file; if it doesn't exists, do nothing   
    String file = getEnvelopeFile(projectFileName, getZonePrefix(projectFileName));
    if(file == null) {
      return;
    }

    // Copy the envelope as a file for the display envelope
    File sourceFile = new File(file);
    File destinationFile = new File(getDisplayEnvelopeFile(projectFileName));
    copyDisplayEnvelope(sourceFile, destinationFile);
  }

  /**
   * Check if a display_envelope.ovf exist; If it does not exist then copy the envelope file.
   */
  public final void checkDisplayEnvelope() {
    try {
      // Do not create the group project display envelope
      if(getType() instanceof GroupProject) {
        return;
      }

      checkAndCopyDisplayEnvelope(projectFileName);
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while checking display envelope");
    }
  }

  /**
   * Get the bounds of the project envelope dataset.
   *
   * @return Bounds of the envelope, or empty bounds in 4326 if there is no envelope
   */
  public final CRSSpatialBounds getEnvelopeBounds() throws Exception {
    // If no available envelope, return default
    I_DataSet envelopeDataSet = getType().getDataSet(TYPE_ENVELOPE);
    if(envelopeDataSet == null) {
      // Without an envelope dataset or CRS, the result is empty bounds in 4326 rather than null.
      return new CRSSpatialBounds("4326", new SpatialBounds());
    }
    String crs = envelopeDataSet.getDataSetDescription().getCRS();
    if(crs == null) {
      return new CRSSpatialBounds("4326", new SpatialBounds());
    }
    SpatialBounds bounds = envelopeDataSet.getBounds();
    return new CRSSpatialBounds(crs, bounds);
  }

  public static String getEnvelopeFileName(String zonePrefix) {
    String fileName = "envelope/" + zonePrefix + "envelope.ovf";
    return fileName;
  }

  /**
   * Get the envelope file in this project (may be null if file does not exist).
   */
  public final File getEnvelopeFile() {
    String fileName = getEnvelopeFile(projectFileName, getZonePrefix());
    if(fileName == null) {
      return null;
    }
    return new File(fileName);
  }

  /**
   * Get the existing envelope file in this project.
   *
   * @param projectFileName
   *          Name of the project file
   * @return Name of the existing envelope file in this project (may be null if the file does not
   *         exist)
   */
  public static String getEnvelopeFile(String projectFileName, String zonePrefix) {
    String fileName = FileSystem.getParentFile(projectFileName) + "/" +
        getEnvelopeFileName(zonePrefix);
    if(!FileSystem.fileExists(fileName)) {
      return null;
    }
    return fileName;
  }

  public static String getDisplayEnvelopeFileName() {
    // Unlike the envelope name, this name takes no zone prefix. All zones in one directory share a
    // single display envelope.
    String fileName = "envelope/display_envelope.ovf";
    return fileName;
  }

  /**
   * Get the display envelope file in this project.
   *
   * @param projectFileName
   *          Name of the project file
   * @return Name of the display envelope file in this project
   */
  public static String getDisplayEnvelopeFile(String projectFileName) {
    String fileName = FileSystem.getParentFile(projectFileName) + "/" +
        getDisplayEnvelopeFileName();
    return fileName;
  }

  /**
   * Get the existing display envelope file in this project.
   *
   * @param projectFileName
   *          Name of the project file
   * @return Name of the existing display envelope file in this project (may be null if the file does
   *         not exist)
   */
  public static String getExistingDisplayEnvelopeFile(String projectFileName) {
    // Get display_envelope.ovf
    String fileName = getDisplayEnvelopeFile(projectFileName);
    // If the file does not exist
    if(!FileSystem.fileExists(fileName)) {
      return null;
    }
    return fileName;
  }

  /**
   * Get the current bounds of the simplified trajectory.
   *
   * @return Bounding box of the current simplified trajectory line
   */
  public final CRSSpatialBounds getSimplifiedTrajectoryBounds() {
    try {
      I_DataSet trajectoryDataSet = getType().getDataSet(TYPE_TRAJECTORY_SIMPLIFIED);
      if(trajectoryDataSet == null) {
        return null;
      }
      String crs = trajectoryDataSet.getDataSetDescription().getCRS();
      if(crs == null) {
        return null;
      }
      SpatialBounds bounds = trajectoryDataSet.getBounds();
      return new CRSSpatialBounds(crs, bounds);
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while get simplified trajectory bounds.");
    }
    return null;
  }

  public static String getSimplifiedTrajectoryFileName() {
    String fileName = "trajectory_simplified/trajectory_simplified.ovt";
    return fileName;
  }

  public static String getSimplifiedTrajectoryFileName(String zonePrefix) {
    // With an empty prefix this equals getSimplifiedTrajectoryFileName().
    String fileName = "trajectory_simplified/" + zonePrefix + "trajectory_simplified.ovt";
    return fileName;
  }

  // PointCloud
  public static String getPointCloudOrthoRgbFileName() {
    String fileName = "pointcloud_ortho/point_cloud_rgb.omi";
    return fileName;
  }

  public static String getPointCloudOrthoIntensityFileName() {
    String fileName = "pointcloud_ortho/point_cloud_intensity.omi";
    return fileName;
  }

  public static String getPointCloudOrthoHeightFileName() {
    String fileName = "pointcloud_ortho/point_cloud_height.omi";
    return fileName;
  }

  public static String getPointCloudOrthoFixedFileName() {
    String fileName = "pointcloud_ortho/point_cloud_fixed.omi";
    return fileName;
  }

  public static String getPanoramasOrthoFileName() {
    String fileName = "panorama1_ortho/ortho.omi";
    return fileName;
  }

  /**
   * Get the default envelope dataset. This dataset must be closed using closeDefaultEnvelopeDataSet
   * later on.
   */
  public final I_DataSet getDefaultEnvelopeDataSet() throws Exception {
    // If the DataSet exists then use it
    if(envelopeDataSet != null) {
      return envelopeDataSet;
    }

    // Every default dataset shares this one lock. Opening or closing any of them waits for the
    // others. The unlocked check above is only a fast path; the null test is repeated under the
    // lock before anything is opened.
    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(envelopeDataSet == null) {
        // Create the envelope file for this project - if not already done
        checkEnvelope(false);

        // Create a display envelope file for this project - if not already done
        checkDisplayEnvelope();

        // Check if an envelope file exists
        String envelopeName = getEnvelopeFile(projectFileName, getZonePrefix());
        if(envelopeName == null) {
          // A missing file is not cached. Every later call repeats the file checks until the file
          // appears.
          return null;
        }

        // Create an envelope DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        // A dataset the client already has open for this file is reused. Otherwise it is opened
        // with legend editing, which is why callers must close it through
        // closeDefaultEnvelopeDataSet.
        envelopeDataSet = orbitClient.findDataSet(envelopeName);
        if(envelopeDataSet == null) {
          envelopeDataSet = orbitClient.openDataSetWithPermissions(envelopeName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return envelopeDataSet;
    }
  }

  /**
   * Close the default envelope dataset - legend edition will be available until this file is
   * closed.
   */
  public final void closeDefaultEnvelopeDataSet() throws Exception {
    synchronized (lock) {
      if(envelopeDataSet != null) {
        try {
          envelopeDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing envelope dataset");
        }
      }
      // The field is cleared even when close fails, so the next get opens the dataset again rather
      // than returning a failed one.
      envelopeDataSet = null;
    }
  }

  /**
   * Get the default mesh dataset. This dataset must be closed using closeDefaultMeshDataSet
   * later on.
   */
  public final I_DataSet getDefaultMeshDataSet() throws Exception {
    // If the DataSet exists then use it
    if(meshDataSet != null) {
      return meshDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(meshDataSet == null) {

        File meshFile = MeshMappingUtils.canOpenMeshDataSet(getProjectDirectory());
        // No mesh can be opened for this project
        if(meshFile == null) {
          return null;
        }
        String meshName = meshFile.getAbsolutePath();
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        // The mesh is opened as a placeholder dataset without looking for an already open one,
        // unlike the other defaults.
        meshDataSet = GLUtils.openPlaceholderDataSet(orbitClient, meshName);
      }
      return meshDataSet;
    }
  }

  /**
   * Close the default mesh dataset.
   */
  public final void closeDefaultMeshDataSet() throws Exception {
    synchronized (lock) {
      if(meshDataSet != null) {
        try {
          meshDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing mesh dataset");
        }
      }
      meshDataSet = null;
    }
  }

  /**
   * Get the default ortho dataset. This dataset must be closed using closeDefaultOrthoDataSet later
   * on.
   */
  public final I_DataSet getDefaultOrthoDataSet() throws Exception {
    // If the DataSet exists then use it
    if(orthoDataSet != null) {
      return orthoDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(orthoDataSet == null) {
        File orthoFile = OrthoUtils.getOrthoFileWithProjectDirectory(getProjectDirectory());
        // getOrthoFileWithProjectDirectory must return a non-null File, because exists() is called
        // on it directly.
        if(!orthoFile.exists()) {
          return null;
        }
        String orthoName = orthoFile.getAbsolutePath();
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        orthoDataSet = orbitClient.findDataSet(orthoName);
        if(orthoDataSet == null) {
          orthoDataSet = orbitClient.openDataSetWithPermissions(orthoName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return orthoDataSet;
    }
  }

  /**
   * Close the default ortho dataset. Legend edition will be available after this DataSet is closed.
   */
  public final void closeDefaultOrthoDataSet() throws Exception {
    synchronized (lock) {
      if(orthoDataSet != null) {
        try {
          orthoDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing ortho dataset");
        }
      }
      orthoDataSet = null;
    }
  }

  /**
   * Get the default dtm dataset. This dataset must be closed using closeDefaultDtmDataSet later
   * on.
   */
  public final I_DataSet getDefaultDtmDataSet() throws Exception {
    // If the DataSet exists then use it
    if(dtmDataSet != null) {
      return dtmDataSet;
    }
    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(dtmDataSet == null) {
        // Check if a DTM file exists
        String dtmName = Resources.combine(Resources.getBase(projectFileName),
            DemUtils.getFileNameDtmOMI());
        if(!FileSystem.exists(dtmName)) {
          return null;
        }
        // Create a dtm DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        dtmDataSet = orbitClient.findDataSet(dtmName);
        if(dtmDataSet == null) {
          dtmDataSet = orbitClient.openDataSetWithPermissions(dtmName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return dtmDataSet;
    }
  }

  /**
   * Close the default dtm dataset. Legend edition will be available after this DataSet is closed.
   */
  public final void closeDefaultDtmDataSet() throws Exception {
    synchronized (lock) {
      if(dtmDataSet != null) {
        try {
          dtmDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing dtm dataset");
        }
      }
      dtmDataSet = null;
    }
  }

  /**
   * Get the default simplified trajectory dataset. This dataset must be closed using
   * closeDefaultSimplifiedTrajectoryDataSet later on.
   */
  public final I_DataSet getDefaultSimplifiedTrajectoryDataSet() throws Exception {
    // If the DataSet exists then use it
    if(simplifiedTrajectoryDataSet != null) {
      return simplifiedTrajectoryDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(simplifiedTrajectoryDataSet == null) {
        // Check if a simplified trajectory file exists
        String trajectoryName = Resources.combine(Resources.getBase(projectFileName),
            getSimplifiedTrajectoryFileName(getZonePrefix()));
        if(!FileSystem.exists(trajectoryName)) {
          return null;
        }
        // Create a simplified trajectory DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        simplifiedTrajectoryDataSet = orbitClient.findDataSet(trajectoryName);
        if(simplifiedTrajectoryDataSet == null) {
          simplifiedTrajectoryDataSet = orbitClient.openDataSetWithPermissions(trajectoryName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return simplifiedTrajectoryDataSet;
    }
  }

  /**
   * Close the default simplified trajectory dataset. Legend edition will be available after this
   * DataSet is closed.
   */
  public final void closeDefaultSimplifiedTrajectoryDataSet() throws Exception {
    synchronized (lock) {
      if(simplifiedTrajectoryDataSet != null) {
        try {
          simplifiedTrajectoryDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing simplified trajectory dataset");
        }
      }
      simplifiedTrajectoryDataSet = null;
    }
  }

  /**
   * Get the default Trajectory dataset. This dataset must be closed using closeDefaultTrajectoryDataSet
   * later on.
   */
  public final I_DataSet getDefaultTrajectoryDataSet() throws Exception {
    // If the DataSet exists then use it
    if(trajectoryDataSet != null) {
      return trajectoryDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(trajectoryDataSet == null) {
		// Check if a trajectory file exists
		String base = Resources.getBase(projectFileName);
		File projectDirectory = getProjectDirectory();
		File trajectoryDirectory = new File(projectDirectory, "trajectory");
		File trajectoryDirectory2 = new File(trajectoryDirectory, "processed");
		String trajectoryFileName = "trajectory/trajectory.ovf";
		// When a processed folder exists, only trajectory1.ovf inside it is tried. If that file is
		// missing, the result is null even when trajectory/trajectory.ovf exists. This matches
		// getTrajectoryFileInDirectory.
		if(trajectoryDirectory2.exists()) {
		  trajectoryFileName = "trajectory/processed/trajectory1.ovf";
		}
		String trajectoryName2 = Resources.combine(base, trajectoryFileName);
        if(!FileSystem.exists(trajectoryName2)) {
          return null;
        }
        // Create an trajectory DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        trajectoryDataSet = orbitClient.findDataSet(trajectoryName2);
        if(trajectoryDataSet == null) {
          trajectoryDataSet = orbitClient.openDataSetWithPermissions(trajectoryName2, DataSetPermissions.LEGEND_EDITING);
        }
      }
      return trajectoryDataSet;
    }
  }

  /**
   * Close the default trajectory dataset. Legend edition will be available after this dataset is
   * closed using this call.
   */
  public final void closeDefaultTrajectoryDataSet() throws Exception {
    synchronized (lock) {
      if(trajectoryDataSet != null) {
        try {
          trajectoryDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing trajectory dataset");
        }
      }
      trajectoryDataSet = null;
    }
  }

  /**
   * Get the default annotations dataset. This dataset must be closed using closeDefaultAnnotationsDataSet
   * later on.
   */
  public final I_DataSet getDefaultAnnotationsDataSet() throws Exception {
    // If the DataSet exists then use it
    if(annotationsDataSet != null) {
      return annotationsDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(annotationsDataSet == null) {
        // Check if an annotations file exists
        String annotationsName = Resources.combine(Resources.getBase(projectFileName),
            AnnotationUtil.getAnnotationsFileName());
        if(!FileSystem.exists(annotationsName)) {
          return null;
        }
        // Create an annotations DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        annotationsDataSet = orbitClient.findDataSet(annotationsName);
        if(annotationsDataSet == null) {
          annotationsDataSet = orbitClient.openDataSetWithPermissions(annotationsName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return annotationsDataSet;
    }
  }

  /**
   * Close the default annotations dataset. Legend edition will be available after this dataset is
   * closed using this call.
   */
  public final void closeDefaultAnnotationsDataSet() throws Exception {
    synchronized (lock) {
      if(annotationsDataSet != null) {
        try {
          annotationsDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing annotations dataset");
        }
      }
      annotationsDataSet = null;
    }
  }

  /**
   * Get the default point cloud ortho dataset. This dataset must be closed using
   * closeDefaultPointCloudOrthoRGBDataSet later on.
   */
  public final I_DataSet getDefaultPointCloudOrthoRGBDataSet() throws Exception {
    // If the DataSet exists then use it
    if(pointCloudOrthoRGBDataSet != null) {
      return pointCloudOrthoRGBDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(pointCloudOrthoRGBDataSet == null) {
        // Check if a point cloud ortho file exists
        String ortoName = Resources.combine(Resources.getBase(projectFileName),
            getPointCloudOrthoRgbFileName());
        if(!FileSystem.exists(ortoName)) {
          return null;
        }
        // Create a point cloud ortho DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        pointCloudOrthoRGBDataSet = orbitClient.findDataSet(ortoName);
        if(pointCloudOrthoRGBDataSet == null) {
          pointCloudOrthoRGBDataSet = orbitClient.openDataSetWithPermissions(ortoName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return pointCloudOrthoRGBDataSet;
    }
  }

  /**
   * Close the default point cloud ortho dataset. Legend edition will be available after the dataset
   * is closed with this call.
   */
  public final void closeDefaultPointCloudOrthoRGBDataSet() throws Exception {
    synchronized (lock) {
      if(pointCloudOrthoRGBDataSet != null) {
        try {
          pointCloudOrthoRGBDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing pointcloud ortho dataset");
        }
      }
      pointCloudOrthoRGBDataSet = null;
    }
  }

  /**
   * Get the default point cloud ortho dataset. This dataset must be closed using
   * closeDefaultPointCloudOrthoIntensityDataSet later on.
   */
  public final I_DataSet getDefaultPointCloudOrthoIntensityDataSet() throws Exception {
    // If the DataSet exists then use it
    if(pointCloudOrthoIntensityDataSet != null) {
      return pointCloudOrthoIntensityDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(pointCloudOrthoIntensityDataSet == null) {
        // Check if a point cloud ortho file exists
        String ortoName = Resources.combine(Resources.getBase(projectFileName),
            getPointCloudOrthoIntensityFileName());
        if(!FileSystem.exists(ortoName)) {
          return null;
        }
        // Create a point cloud ortho DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        pointCloudOrthoIntensityDataSet = orbitClient.findDataSet(ortoName);
        if(pointCloudOrthoIntensityDataSet == null) {
          pointCloudOrthoIntensityDataSet = orbitClient.openDataSetWithPermissions(ortoName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return pointCloudOrthoIntensityDataSet;
    }
  }

  /**
   * Close the default point cloud ortho dataset. Legend edition will be available after the dataset
   * is closed with this call.
   */
  public final void closeDefaultPointCloudOrthoIntensityDataSet() throws Exception {
    synchronized (lock) {
      if(pointCloudOrthoIntensityDataSet != null) {
        try {
          pointCloudOrthoIntensityDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing pointcloud ortho dataset");
        }
      }
      pointCloudOrthoIntensityDataSet = null;
    }
  }

  /**
   * Get the default point cloud ortho dataset. This dataset must be closed using
   * closeDefaultPointCloudOrthoHeightDataSet later on.
   */
  public final I_DataSet getDefaultPointCloudOrthoHeightDataSet() throws Exception {
    // If the DataSet exists then use it
    if(pointCloudOrthoHeightDataSet != null) {
      return pointCloudOrthoHeightDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(pointCloudOrthoHeightDataSet == null) {
        // Check if a point cloud ortho file exists
        String ortoName = Resources.combine(Resources.getBase(projectFileName),
            getPointCloudOrthoHeightFileName());
        if(!FileSystem.exists(ortoName)) {
          return null;
        }
        // Create a point cloud ortho DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        pointCloudOrthoHeightDataSet = orbitClient.findDataSet(ortoName);
        if(pointCloudOrthoHeightDataSet == null) {
          pointCloudOrthoHeightDataSet = orbitClient.openDataSetWithPermissions(ortoName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return pointCloudOrthoHeightDataSet;
    }
  }

  /**
   * Close the default point cloud ortho dataset. Legend edition will be available after the dataset
   * is closed with this call.
   */
  public final void closeDefaultPointCloudOrthoHeightDataSet() throws Exception {
    synchronized (lock) {
      if(pointCloudOrthoHeightDataSet != null) {
        try {
          pointCloudOrthoHeightDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing pointcloud ortho dataset");
        }
      }
      pointCloudOrthoHeightDataSet = null;
    }
  }

  /**
   * Get the default point cloud ortho dataset. This dataset must be closed using
   * closeDefaultPointCloudOrthoFixedDataSet later on.
   */
  public final I_DataSet getDefaultPointCloudOrthoFixedDataSet() throws Exception {
    // If the DataSet exists then use it
    if(pointCloudOrthoFixedDataSet != null) {
      return pointCloudOrthoFixedDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(pointCloudOrthoFixedDataSet == null) {
        // Check if a point cloud ortho file exists
        String ortoName = Resources.combine(Resources.getBase(projectFileName),
            getPointCloudOrthoFixedFileName());
        if(!FileSystem.exists(ortoName)) {
          return null;
        }
        // Create a point cloud ortho DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        pointCloudOrthoFixedDataSet = orbitClient.findDataSet(ortoName);
        if(pointCloudOrthoFixedDataSet == null) {
          pointCloudOrthoFixedDataSet = orbitClient.openDataSetWithPermissions(ortoName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return pointCloudOrthoFixedDataSet;
    }
  }

  /**
   * Close the default point cloud ortho dataset. Legend edition will be available after the dataset
   * is closed with this call.
   */
  public final void closeDefaultPointCloudOrthoFixedDataSet() throws Exception {
    synchronized (lock) {
      if(pointCloudOrthoFixedDataSet != null) {
        try {
          pointCloudOrthoFixedDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing pointcloud ortho dataset");
        }
      }
      pointCloudOrthoFixedDataSet = null;
    }
  }

  /**
   * Get the default panoramas ortho dataset. This dataset must be closed using
   * closeDefaultPanoramasOrthoDataSet later on.
   */
  public final I_DataSet getDefaultPanoramasOrthoDataSet() throws Exception {
    // If the DataSet exists then use it
    if(panoramasOrthoDataSet != null) {
      return panoramasOrthoDataSet;
    }

    synchronized (lock) {
      // Double check in case another thread opened the DataSet
      if(panoramasOrthoDataSet == null) {
        // Check if a panoramas ortho file exists
        String ortoName = Resources.combine(Resources.getBase(projectFileName),
            getPanoramasOrthoFileName());
        if(!FileSystem.exists(ortoName)) {
          return null;
        }
        // Create a panoramas ortho DataSet
        I_OrbitClient orbitClient = manager.getContext().getOrbitClient();
        panoramasOrthoDataSet = orbitClient.findDataSet(ortoName);
        if(panoramasOrthoDataSet == null) {
          panoramasOrthoDataSet = orbitClient.openDataSetWithPermissions(ortoName,
              DataSetPermissions.LEGEND_EDITING);
        }
      }
      return panoramasOrthoDataSet;
    }
  }

  /**
   * Close the default panoramas ortho dataset. Legend edition will be available after the dataset is
   * closed with this call.
   */
  public final void closeDefaultPanoramasOrthoDataSet() throws Exception {
    synchronized (lock) {
      if(panoramasOrthoDataSet != null) {
        try {
          panoramasOrthoDataSet.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing panoramas ortho dataset");
        }
      }
      panoramasOrthoDataSet = null;
    }
  }

  /**
   * Get the point cloud output file directory in this project. This directory is different in old
   * and new zone structures.
   *
   * @return Point cloud output file directory in this project
   */
  public final File getPointCloudFileDirectory() {
    return getPointCloudFileDirectory(version, getProjectDirectory());
  }

  public static File getPointCloudFileDirectory(int version, File projectDirectory) {
    File pointCloudDirectory = null;
    // Version 2 keeps point clouds in pointcloud/processed. Versions 1 and 3 both use pointcloud
    // directly.
    if(isVersion2(version)) {
      pointCloudDirectory = new File(projectDirectory, "pointcloud/processed");
    } else {
      pointCloudDirectory = getPointCloudDirectory(projectDirectory);
    }
    return pointCloudDirectory;
  }

  /**
   * Find the OPC file in a point cloud directory, preferring point_cloud.opc.
   */
  public static String getRunOpcFile(File pointCloudDirectory) {
    try {
      if(pointCloudDirectory == null || !pointCloudDirectory.exists()) {
        return null;
      }
      Message.print("Project", "Point cloud directory : " + pointCloudDirectory.getPath());

      // Find an OPC file amongst the files
      String foundFile = null;
      String foundFile2 = null;
      File[] files = pointCloudDirectory.listFiles();
      // A file ending in point_cloud.opc wins and stops the scan. Otherwise the last other .opc
      // file in listing order is used. If the path is a file rather than a directory, listFiles
      // returns null, the exception is caught, and the result is null.
      for(int ii = 0; ii < files.length; ii++) {
        File file = files[ii];
        String fileName = file.getPath();
        if(fileName.endsWith("point_cloud.opc")) {
          foundFile2 = fileName;
          Message.print("Project", "Point cloud file : " + fileName);
          break;
        }
        // In case the default point_cloud.opc does not exist, then use any OPC file.
        if(fileName.endsWith(".opc")) {
          foundFile = fileName;
          Message.print("Project", "Point cloud file : " + fileName);
        }
      }
      if(foundFile2 != null) {
        return foundFile2;
      }
      return foundFile;
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while get point cloud file");
    }
    return null;
  }

  /**
   * Check whether the point cloud of the project containing this file has an opd file next to it.
   */
  public static boolean hasPointCloudDeletingFile(File cloudFile) {
    File projectDirectory = cloudFile.getParentFile();
    // The version is worked out from the cloud file's parent folder, which is taken to be the
    // project directory.
    int version = getVersion(projectDirectory);
    File pointCloudDirectory = getPointCloudFileDirectory(version, projectDirectory);
    String cloudFileName = getRunOpcFile(pointCloudDirectory);
    if(cloudFileName == null) {
      return false;
    }
    String file = Files.replaceExtension(cloudFileName, "opd");
    File deletingFile = new File(file);
    return deletingFile.exists();
  }

  /**
   * Get the name of the point cloud file in this project.
   */
  public final String getPointCloudFile() {
    File pointCloudDirectory = getPointCloudFileDirectory();
    return getRunOpcFile(pointCloudDirectory);
  }

  /**
   * Get the existing point cloud file in this project.
   *
   * @return Name of the existing point cloud file in this project (may be null if the file does not
   *         exist)
   */
  public final File getExistingPointCloudFile() {
    String name = getPointCloudFile(projectDirectoryName);
    if(!FileSystem.fileExists(name)) {
      return null;
    }
    return new File(name);
  }

  public static String getPointCloudFile(String projectDirectoryName) {
    int version = getVersion(projectDirectoryName);
    if(isVersion3(version)) {
      return projectDirectoryName + "/pointcloud/point_cloud.opc";
    } else if(isVersion2(version)) {
      return projectDirectoryName + "/pointcloud/point_cloud.ocp";
    } else {
      return projectDirectoryName + "/point_cloud.ocp";
    }
  }

  /**
   * Is a dataset of photographic images opened by this project?
   *
   * @param dataSetName
   *          Photo dataset name
   * @return True if the photo dataset of the provided name is opened in this project
   */
  public final boolean hasOpenedDataSet(String dataSetName) {
    // Check the panorama dataset
    I_DataSet photoDataSet = null;
    try {
      photoDataSet = type.getDataSet(TYPE_PHOTO_PANORAMA);
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while getting dataset");
    }
    if(photoDataSet != null) {
      String dataSetName2 = photoDataSet.getDataSetName();
      // Names are compared case-insensitively. Lookup errors are logged and count as "not open".
      // Group projects also search each run recursively.
      if(dataSetName2.equalsIgnoreCase(dataSetName)) {
        return true;
      }
    }

    // Check the planar dataset
    photoDataSet = null;
    try {
      photoDataSet = type.getDataSet(TYPE_PHOTO_PLANAR);
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while getting dataset");
    }
    if(photoDataSet != null) {
      String dataSetName2 = photoDataSet.getDataSetName();
      if(dataSetName2.equalsIgnoreCase(dataSetName)) {
        return true;
      }
    }

    // If this is a group project, then try other projects
    if(type instanceof GroupProject) {
      GroupProject groupProject = (GroupProject) type;
      Project[] projects = groupProject.getRuns();
      for(Project project : projects) {
        // Try this project recursively
        if(project.hasOpenedDataSet(dataSetName)) {
          return true;
        }
      }
    }
    return false;
  }

  public final void addMemoryUse(MemoryUse photosUse) {
    // Types that do not track memory ignore the call.
    if(type instanceof MemoryUser) {
      ((MemoryUser) type).addMemoryUse(photosUse);
    }
  }

  /**
   * Create a composite DataSet from datasets that share the CRS of the first one.
   */
  public static MergedDataSet createMergedDataSet(String resourceName,
      ArrayList<DataSet> resourceDataSets) throws Exception {
    Message.print("Project", "Creating composite dataset '" + resourceName + "'");

    // Determine the CRS (use the CRS of the first dataset)
    String crs = null;
    // The first dataset's CRS is the reference. If it is null, the equality test below fails for
    // every dataset and the merge holds nothing.
    if(resourceDataSets.size() > 0) {
      DataSet firstDataSet = resourceDataSets.get(0);
      crs = firstDataSet.getDataSetDescription().getCRS();
    }

    // Check that all resources have the same crs
    ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
    for(DataSet ds : resourceDataSets) {
      // Datasets with another CRS, or none, are left out and only logged. They are not closed
      // here.
      if(ds.getDataSetDescription().getCRS() != null &&
          ds.getDataSetDescription().getCRS().equals(crs)) {
        dataSets.add(ds);
      } else {
        Message.print("Project", "Dataset '" + ds.getDataSetName() + "' CRS '" +
            ds.getDataSetDescription().getCRS() + "' differs from first CRS '" + crs + "'");
      }
    }

    // Create the DataSet data description, optionally including an ORD file
    DataSetDescription dataSetDescription = new DataSetDescription(resourceName);

    String ordFileName = Files.replaceExtension(resourceName, "ord");
    if(FileSystem.fileExists(ordFileName)) {
      ResourceDescriptor resourceDescriptor = ResourceDescriptor.read(ordFileName);
      // The ord settings are applied first, so the CRS and data type set below override whatever
      // the ord file gives.
      resourceDescriptor.processDataSetDescription(dataSetDescription, false);
    }

    if(crs != null) {
      dataSetDescription.setCRS(crs);
    }
    if(resourceDataSets.size() > 0) {
      // The data type comes from the first dataset even when that dataset was left out of the
      // merge.
      DataSet firstDataSet = resourceDataSets.get(0);
      dataSetDescription.setDataType(firstDataSet.getDataSetDescription().getDataType());
    }
    Message.print("Project", "Merging " + dataSets.size() + " datasets (crs " +
        dataSetDescription.getCRS() + ")");
    DataSet[] dataSetList = dataSets.toArray(new DataSet[0]);
    MergedDataSet allDataSet = new MergedDataSet(dataSetDescription, DataSetPermissions.NO_EDITING,
        dataSetList);
    return allDataSet;
  }

  /**
   * Create a composite resource for all resources in directory
   *
   * @param resourceName
   *          Name of the resource
   * @param resourceFileNames
   *          Array of OVF file names of the resources to be merged into one
   * @param resourceMapper
   *          Resource mapper
   * @return Merged dataset
   */
  public static MergedDataSet createMergedDataSet(String resourceName, String[] resourceFileNames,
      ResourceMapper resourceMapper) throws Exception {
    Message.print("Project", "Creating composite dataset '" + resourceName + "'");

    // Collate all file names into a list of DataSets to merge
    ArrayList<DataSet> resourceDataSets = new ArrayList<DataSet>();
    for(String resourceFileName : resourceFileNames) {
      // Existence is checked on the unmapped name, but the mapped name is the one that is opened.
      // A file that fails to open is logged and skipped.
      if(!FileSystem.fileExists(resourceFileName)) {
        Message.printWarning("Project", "Resource file '" + resourceFileName +
            "' not found for composite dataset '" + resourceName + "'");
        continue;
      }
      try {
        if(resourceMapper != null) {
          resourceFileName = resourceMapper.getMappedFileName(resourceFileName);
        }
        Message.print("Project", "Adding resource file '" + resourceFileName + "'");
        ResourceDataSet resourceDataSet = new ResourceDataSet(resourceFileName);
        resourceDataSets.add(resourceDataSet);
      } catch (Exception ee) {
        Message.printError("Project", ee, "Error while adding resource '" + resourceFileName + "'");
      }
    }

    // Create the merged DataSet from all DataSets
    MergedDataSet allDataSet = createMergedDataSet(resourceName, resourceDataSets);
    return allDataSet;
  }

  /**
   * Close a MergedDataSet and the underlying DataSet.
   */
  public static void closeMergedDataSet(MergedDataSet dataSet) {
    MergedModel[] models = dataSet.getMergedModels();
    for(MergedModel m : models) {
      DataSet[] subDataSets = m.getSourceDataSets();
      // Each close is guarded separately, so one failing source does not stop the rest or the
      // merged dataset from being closed.
      for(DataSet d : subDataSets) {
        try {
          d.close();
        } catch (Exception ee) {
          Message.printError("Project", ee, "Error while closing dataset");
        }
      }
    }
    try {
      dataSet.close();
    } catch (Exception ee) {
      Message.printError("Project", ee, "Error while closing dataset");
    }
  }

  public static File getLocationsFile(File projectDirectory) {
    File locations = new File(projectDirectory,
        "locations.ovt");
    return locations;
  }

  public static File getPointCloudDirectory(File projectDirectory) {
    File pointCloudDirectory = new File(projectDirectory,
        "pointcloud");
    return pointCloudDirectory;
  }

  private static File getTrajectoryFileInDirectory(File trajectoryDirectory) {
    File trajectoryDirectory2 = new File(trajectoryDirectory, "processed");
    if(trajectoryDirectory2.exists()) {
    	return new File(trajectoryDirectory2, "trajectory1.ovf");
    }
    File trajectoryFile = new File(trajectoryDirectory, "trajectory.ovf");
    return trajectoryFile;
  }
  
  public static boolean isNewVersionTrajectoryFile(File projectDirectory) {
	  File trajectoryDirectory = getTrajectoryDirectory(projectDirectory);
	  
	  File trajectoryDirectory2 = new File(trajectoryDirectory, "processed");
	  // A processed folder marks the older layout. Only its absence makes readTrajectory use
	  // ImportTrajectoryStep2.
	  if(trajectoryDirectory2.exists())
		  return false;
	  
	  return true;
  }
  
  public static Trajectory readTrajectory(ProjectDeclaration projectDeclaration) throws Exception {
    File projectDirectory = new File(projectDeclaration.getProjectFile());
    if(Project.isNewVersionTrajectoryFile(projectDirectory.getParentFile()))
    	return ImportTrajectoryStep2.readTrajectory(projectDeclaration);
    return ImportTrajectoryStep.readTrajectory(projectDeclaration);
  }

  public static File getTrajectoryDirectory(File projectDirectory) {
    File trajectoryDirectory = new File(projectDirectory,
        "trajectory");
    return trajectoryDirectory;
  }

  public static String getImportTrajectoryCSVFileName() {
    String importFile = "trajectory/import/import_trajectory.csv";
    return importFile;
  }

  public final File getUsedTrajectoryFile() {
    File trajectoryDirectory = getTrajectoryDirectory(getProjectDirectory());
    File trajectoryFile = getTrajectoryFileInDirectory(trajectoryDirectory);
    return getResourceMapper().getMappedFileName(trajectoryFile);
  }

  public static File getTrajectoryFile(File projectDirectory) {
    File trajectoryDirectory = getTrajectoryDirectory(projectDirectory);
    File trajectoryFile = getTrajectoryFileInDirectory(trajectoryDirectory);
    return trajectoryFile;
  }  

  public static File getTrajectoryFile2(File trajectoryDirectory) {
	File trajectoryFile = getTrajectoryFileInDirectory(trajectoryDirectory);
	return trajectoryFile;
  }

  /**
   * Get the simplified trajectory file.
   *
   * @return Simplified trajectory file
   */
  public final File getSimplifiedTrajectoryFile() throws Exception {
    File projectDirectory = getProjectDirectory();
    File trajectoryFile = new File(projectDirectory, getSimplifiedTrajectoryFileName(getZonePrefix()));
    return trajectoryFile;
  }

  /**
   * Do one of the project-specific actions.
   *
   * @param actionName
   *          Name of the action
   * @param actionParameters
   *          Name of the action parameters
   * @return Result of the action
   */
  public final String doAction(String actionName, String actionParameters) throws Exception {
    Message.print("Project", "Doing action '" + actionName + "'");
    Message.print("Project", "The action parameters are '" + actionParameters + "'");

    // Returns "No errors" if the action was done OK, or a message otherwise

    if(actionName.equals("importPhotoPositions") && actionParameters.length() > 0) {
      Properties processingParameters = new Properties();
      StatusList errorMessages = new StatusList();
      String[] fileNameList = Strings.split(actionParameters, ",");
      for(String fileName : fileNameList) {
        ImportPhotoPositions2.importPhotos(fileName, this, processingParameters, errorMessages,
                null);
      }
      // Errors are gathered across all files and joined with no separator.
      if(errorMessages.size() == 0) {
        return "No errors";
      }
      StringBuilder messages = new StringBuilder();
      Status[] list = errorMessages.list();
      for(Status status : list) {
        messages.append(status.toString());
      }
      return "Error: " + messages;
    }

    if(actionName.equals("createEnvelope")) {
      checkEnvelope(false);
      return "No errors";
    }

    if(actionName.equals("createSimplifiedTrajectoryFromPhotoPositions")) {
      SimplifiedTrajectory.createFromPhotoPositions(this, null);
      return "No errors";
    }

    if(actionName.equals("calculatePanFromPhotoPositions")) {
      PanTiltFromPositions.calculate(this, true, false);
      return "No errors";
    }

    if(actionName.equals("calculateTiltFromPhotoPositions")) {
      PanTiltFromPositions.calculate(this, false, true);
      return "No errors";
    }

    if(actionName.equals("calculatePanAndTiltFromPhotoPositions")) {
      PanTiltFromPositions.calculate(this, true, true);
      return "No errors";
    }

    if(actionName.equals("processImagery")) {
      // Parameters are given as key=value pairs separated by ";". Any blurring value other than
      // "true", in any case, turns blurring off.
      Properties processingParameters = Arguments.getProperties(actionParameters, ";", "=");
      Message.print("Project", "Processing images with options '" + processingParameters + "'");

      boolean applyBlurring = processingParameters.getProperty("applyBlurring",
          "true").equalsIgnoreCase("true");
      Message.print("Project", "applyBlurring? " + applyBlurring);

      boolean applySegmentation = processingParameters.getProperty("applySegmentation",
          "false").equalsIgnoreCase("true");
      Message.print("Project", "applySegmentation? " + applySegmentation);

      Color segmentationColor = Colors.parseColor(processingParameters.getProperty(
          "segmentationColor", null),
          ImagePixelPreferencesManager.DEFAULT_SEGMENTATION_COLOR);
      Message.print("Project", "segmentationColor? " + segmentationColor);

      double segmentationTransparency = Numbers.getDouble(processingParameters.getProperty(
          "segmentationTransparency", null), 0.2);
      Message.print("Project", "segmentationTransparency? " + segmentationTransparency);

      String applyMask = processingParameters.getProperty("applyMask", null);
      Message.print("Project", "applyMask? '" + applyMask + "'");

      String maskUser = processingParameters.getProperty("user", "");
      Message.print("Project", "user? '" + maskUser + "'");

      File targetDirectory = null;
      String targetDirName = processingParameters.getProperty("targetDir", "");
      Message.print("Project", "targetDir? '" + targetDirName + "'");
      if(targetDirName.length() > 0) {
        targetDirectory = new File(targetDirName);
      }

      int jpegQuality = Numbers.getInteger(processingParameters.getProperty("jpegQuality"), 0);
      Message.print("Project", "jpegQuality? " + jpegQuality);

      int scaleFactor = Numbers.getInteger(processingParameters.getProperty("scaleFactor"), 1);
      Message.print("Project", "scaleFactor? " + scaleFactor);

      String[] photoIdMasks = null;
      String photoIdMask = processingParameters.getProperty("photoIdMask", "");
      Message.print("Project", "photoIdMask? " + photoIdMask);
      if(photoIdMask.length() > 0) {
        photoIdMasks = Strings.split(photoIdMask, ",");
      }

      ProcessImagery.processAll(this, null, new StatusList(), new StatusList(), null,
          applyBlurring, applySegmentation,
          segmentationColor, segmentationTransparency, applyMask, maskUser,
          targetDirectory, jpegQuality, scaleFactor, photoIdMasks,
          processingParameters);
      return "No errors";
    }

    if(actionName.equals("importTrajectory")) {
      String trajectoryFileName = actionParameters;
      trajectoryFileName = Settings.replaceMetaMappings(trajectoryFileName);
      ImportTrajectoryStep2.importTrajectory(this, trajectoryFileName, null);
      return "No errors";
    }

    if(actionName.equals("importPointCloud")) {
      String fileName = actionParameters;
      // Import the point cloud into the pointcloud directory of the project
      String projectDirectory = getProjectDirectoryName();
      // The point cloud always goes into pointcloud directly, whatever the project version.
      String pointCloudDirectory = projectDirectory + "/pointcloud";
      ImportPointCloud2 action;
      action = new ImportPointCloud2(new String[] {
          fileName
      }, pointCloudDirectory, false, null);
      action.processFiles();
      return "No errors";
    }

    if(actionName.equals("createMetaDataFile")) {
      // Save the info configuration of the project
      String infoConfiguration = ProjectChecks.saveInfoConfiguration(this, null);

      // Write the configuration value into the source file
      ProjectChecks.saveValueToSourceFile(actionParameters, this.getName(), infoConfiguration);

      return "No errors";
    }

    if(actionName.equals("checkCloudUpload")) {
      // Save the image configuration needed for cloud upload
      ProjectChecks.saveImageConfiguration(this, null);

      return "No errors";
    }

    if(actionName.equals("deletePhotoPositions")) {
      File projectDirectory = getProjectDirectory();
      MappingUtil.deletePhotoPositions(projectDirectory, actionParameters);

      return "No errors";
    }

    if(actionName.equals("deleteImageFilesOnDisk")) {
    	File projectDirectory = getProjectDirectory();
      String photoFileExt = getPhotoFileExtension();
      String processedPhotoFileExt = getProcessedPhotoFileExtension();
      MappingUtil.deleteImageFilesOnDisk(projectDirectory, actionParameters, photoFileExt, processedPhotoFileExt);

      return "No errors";
    }
    // An unknown action is reported in the return value rather than thrown.
    return "Invalid action '" + actionName + "' for Mapping project";
  }
}
