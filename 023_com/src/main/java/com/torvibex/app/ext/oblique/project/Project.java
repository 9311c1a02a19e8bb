/*
 * Wraps one oblique photo project on disk. It reads the orbit_oblique.oop properties beside the
 * declared project file and hands dataset access to a LocalProject built in the constructor. On
 * top of that it offers photo lookups, photo positions and angles, and oblique image projections
 * built from photo attributes. Static helpers merge resource datasets, format timestamps and
 * search photo datasets by bounds or id. The envelope and reference datasets are opened on first
 * use and cached in fields. The private build methods gather folder, dataset and image-file
 * statistics, which saveInfoConfiguration and saveImageConfiguration write into the project's
 * metadata configuration list.
 */
package com.torvibex.app.ext.oblique.project;

import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.metadata.CloudObject;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.metadata.PlanarConfiguration;
import com.torvibex.app.ext.mapping.metadata.RelevantObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.local.LocalProject;
import com.torvibex.app.ext.oblique.util.CloudUploadObliqueProjectUtils;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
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
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.Properties;

/**
 * Oblique project wrapper
 *
 */

public final class Project {

  public static final String SUBTYPE_VISIONMAP = "visionmap";

  /**
   * Fallbacks for the property getters and DemUtils lookups below; the getters return them as
   * strings, so DEFAULT_REFERENCE_Z comes back as "0.0".
   */
  public static final double DEFAULT_REFERENCE_Z = 0.0;

  public static final double DEFAULT_REFERENCE_PAN = 0.0;

  public static final double DEFAULT_MISSING_SAMPLEVALUE = 0.0;

  public static final double DEFAULT_NEAR_MARGIN = 10.0;

  public static final double DEFAULT_SCALE_FOCUS_TO = 2500.0;

  public static final double DEFAULT_SEARCH_OVERLAP = 20.0;

  public static final double DEFAULT_LOCAL_HEIGHT_OFFSET = 0.0;

  public static final String USERNAME_DATASET = "Obliques";

  /**
   * TYPE_PHOTO_PLANAR, TYPE_ENVELOPE and TYPE_POINT_CLOUD are the dataset names passed to the
   * project type's getDataSet, and getDataType tests a dataset against these three in that order.
   */
  public static final String TYPE_PHOTO_PLANAR = "Planar";

  public static final String TYPE_ENVELOPE = "Envelope";

  public static final String TYPE_FOOTPRINTS = "Footprints";

  public static final String FOOTPRINTS_ATTRIBUTE_PHOTO_ID = "OG_PHOTO_ID";

  public static final String FOOTPRINTS_ATTRIBUTE_DIRECTION = "OG_DIRECTION";

  public static final String FOOTPRINTS_ATTRIBUTE_CAMERA_NAME = "OG_CAMERA_NAME";

  public static final String TYPE_POINT_CLOUD = "PointCloud";

  /**
   * Output pattern for formatTimeStamp; this one instance is shared by every call.
   */
  public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Returns the properties path only when the file exists and has a length above zero, so an empty
   * .oop file is treated like a missing one and gives null.
   */
  public static String getProjectPropertiesFile(String projectDirectoryName) {
    String path = projectDirectoryName + "/orbit_oblique.oop";

    if (FileSystem.fileExists(path) && (FileSystem.getFileLength(path) > 0)) {
      return path;
    } else {
      return null;
    }
  }

  /**
   * File form of the lookup above: passes the directory path through and wraps a non-null result,
   * keeping null for a missing or empty file.
   */
  public static File getProjectPropertiesFile(File projectDirectory) {
    String path = getProjectPropertiesFile(projectDirectory.getPath());
    return path == null ? null : new File(path);
  }

  /**
   * Never returns null: a missing or empty properties file, or a read error (which is logged),
   * gives an empty Properties, so every instance getter then falls back to its default.
   */
  public static Properties getProjectProperties(String projectDirectoryName) {
    String propertiesFile = getProjectPropertiesFile(projectDirectoryName);

    Properties properties;

    try {
      // A null name takes the empty-properties branch without reading anything.
      if (propertiesFile != null && FileSystem.fileExists(propertiesFile)) {
        properties = Resources.getProperties(propertiesFile);
      } else {
        properties = new Properties();
      }
    } catch (Exception e) {
      properties = new Properties();
      Message.printError("Project", e, "Error while reading properties '" + propertiesFile + "'");
    }

    return properties;
  }

  /**
   * Constructor
   *
   * @param manager Manager
   * @param declaration Declaration
   * @throws Exception On error
   */
  public Project(ProjectManager manager, ProjectDeclaration declaration) throws Exception {
    this.manager = manager;
    this.declaration = declaration;

    // get project and directory

    this.projectFileName = Settings.replaceMetaMappings(declaration.getProjectFile());
    // The parent of the resolved project file is the project directory, from which the .oop
    // properties are read in the next step; it must be set before that call.
    this.projectDirectoryName = FileSystem.getParentFile(projectFileName);

    Message.print("Project", "Project file is '" + projectFileName + "'");

    // Start to get the properties

    this.projectProperties = getProjectProperties(this.getProjectDirectoryName());

    // These log lines read projectProperties, so they must stay after it is loaded;
    // getCameraHeight parses photo.camera.height with 0.0 as fallback.
    Message.print("Project", "Project properties are '" + this.projectProperties + "'");
    Message.print("Project", "Project camera height is " + this.getCameraHeight());
    Message.print("Project", "Project type is '" + this.getPropertyProjectType() + "'");

    // Create the type

    this.type = new LocalProject(manager, this); // Always a LocalProject...
    // type is a LocalProject in every case, and it receives this Project after its file names and
    // properties are already set; all dataset calls in this class go through it.
    Message.print("Project", "Created project [" + this.type.getClass().getName() + "]");
  }

  /**
   * An absent project.type gives an empty string rather than null.
   */
  public final String getPropertyProjectType() {
    return this.projectProperties.getProperty("project.type", "");
  }

  public final String getPropertyProjectSubType() {
    return this.projectProperties.getProperty("project.subtype", "");
  }

  /**
   * Static form that reads the given properties file directly; unlike getProjectProperties it lets
   * a read error reach the caller.
   */
  public static String getPropertyProjectType(String propertiesFile) throws Exception {
    Properties properties = Resources.getProperties(propertiesFile);
    return properties.getProperty("project.type", "");
  }

  public final String getPropertyProjectFile() {
    return this.projectProperties.getProperty("project.file", "");
  }

  public static String getPropertyProjectFile(String propertiesFile) throws Exception {
    Properties properties = Resources.getProperties(propertiesFile);
    return properties.getProperty("project.file", "");
  }

  public static String getContentType(Properties properties) {
    return CloudUploadManager.getContentType(properties);
  }

  /**
   * Original photo extension, including its leading dot, with ".jpg" when the key is absent;
   * buildInfoObject and buildImageObject count and match original files with it.
   */
  public final String getPropertyPhotoFileExtension() {
    return this.projectProperties.getProperty("photo.file.extension", ".jpg");
  }

  /**
   * Gives ".omi", the extension of processed photo files, built from getProcessedPhotoFileExt so
   * the two forms stay in step.
   */
  public static String getProcessedPhotoFileExtension() {
    return "." + getProcessedPhotoFileExt();
  }

  public static String getProcessedPhotoFileExt() {
    return "omi";
  }

  /**
   * Empty string when unset; buildInfoObject treats a trimmed empty value as no CRS.
   */
  public final String getPropertyFixedLocalCrs() {
    return this.projectProperties.getProperty("fixed.local.crs", "");
  }

  public final String getPropertyReferencePan() {
    return this.projectProperties.getProperty("reference.pan", "" + DEFAULT_REFERENCE_PAN);
  }

  public final String getPropertyNearMargin() {
    return this.projectProperties.getProperty("near.margin", "" + DEFAULT_NEAR_MARGIN);
  }

  public final String getPropertyReferenceZ() {
    return this.projectProperties.getProperty("reference.z", "" + DEFAULT_REFERENCE_Z);
  }

  /**
   * Unlike getPropertyReferenceZ, returns null when reference.z is absent, so callers can tell an
   * unset value from an explicit 0.0.
   */
  public final String hasPropertyReferenceZ() {
    return this.projectProperties.getProperty("reference.z", null);
  }

  /**
   * Returns null when scale.focus.to is unset, so callers supply their own fallback.
   */
  public final String getPropertyScaleFocusTo() {
    return this.projectProperties.getProperty("scale.focus.to", null);
  }

  public final String getPropertySearchOverlap() {
    return this.projectProperties.getProperty("search.overlap", "" + DEFAULT_SEARCH_OVERLAP);
  }

  public final String getPropertyPhotoCameraHeight() {
    return this.projectProperties.getProperty("photo.camera.height", "0.0");
  }

  public static boolean isServerSideProject(ProjectDeclaration projectDeclaration) throws Exception {
    String projectFile = Settings.replaceMetaMappings(projectDeclaration.getProjectFile());
    String projectDirectoryName = FileSystem.getParentFile(projectFile);

    Properties projectProperties = Project.getProjectProperties(projectDirectoryName);

    projectProperties.getProperty("project.type", "");

    return true;
  }

  /**
   * Closes the project type, logging rather than throwing on failure, then drops the manager and
   * type references; methods that go through type or manager must not be called afterwards. The
   * cached envelope dataset is left to closeDefaultEnvelopeDataSet.
   */
  public final void close() {
    if (this.type != null) {
      try {
        this.type.close();
      } catch (Exception e) {
        Message.printError("Project", e, "Error while closing project");
      }
    }
    this.manager = null;
    this.type = null;
  }

  public final ProjectManager getManager() {
    return this.manager;
  }

  public final ProjectDeclaration getDeclaration() {
    return this.declaration;
  }

  public final String getProjectFileName() {
    return this.projectFileName;
  }

  public final File getProjectFile() {
    return new File(this.projectFileName);
  }

  public final String getProjectDirectoryName() {
    return this.projectDirectoryName;
  }

  public final File getProjectDirectory() {
    return new File(this.projectDirectoryName);
  }

  public final Properties getProjectProperties() {
    return this.projectProperties;
  }

  public final ProjectType getType() {
    return this.type;
  }

  /**
   * The name is kept in the declaration, so setName changes it there and not in the properties
   * file.
   */
  public final String getName() {
    return this.getDeclaration().getName();
  }

  public final void setName(String name) {
    this.getDeclaration().setName(name);
  }

  /**
   * A missing key gives "0.0", and Numbers.getDouble is given 0.0 as the fallback for text it
   * cannot parse.
   */
  public final double getCameraHeight() {
    String value = this.getPropertyPhotoCameraHeight();
    return Numbers.getDouble(value, 0.0);
  }

  /**
   * Changes only the in-memory properties; unlike setReferenceZ nothing is written to disk.
   */
  public final void setCameraHeight(double height) {
    this.projectProperties.setProperty("photo.camera.height", "" + height);
  }

  /**
   * Updates reference.z in memory first, then rewrites the whole .oop file with every current
   * property, so an unsaved setCameraHeight change is written along with it.
   */
  public final void setReferenceZ(double z) throws Exception {
    // Hold it
    this.projectProperties.setProperty("reference.z", "" + z);

    // Save to file
    String filename = getProjectPropertiesFile(this.getProjectDirectoryName());
    // When no non-empty .oop file exists, the new value stays in memory only.
    if (filename == null) {
      return;
    }
    Resources.setProperties(filename, this.projectProperties, "Orbit Oblique Project");
  }

  /**
   * Delegates to the project type; the names used within this class are the TYPE_ constants.
   */
  public final I_DataSet getDataSet(String datasetName) throws Exception {
    return this.type.getDataSet(datasetName);
  }

  public final void closeDataSet(String datasetName) throws Exception {
    this.type.closeDataSet(datasetName);
  }

  /**
   * Logs lookup errors instead of throwing, so getDataType can test each known dataset in turn.
   */
  private I_DataSet getDataSetQuietly(String datasetName) {
    try {
      return this.type.getDataSet(datasetName);
    } catch (Exception e) {
      Message.printError("Project", e, "Error while getting dataset '" + datasetName + "'");
    }
    return null;
  }

  /**
   * Identifies a dataset by reference equality with the object the project type returns for each
   * name, checked as planar, then envelope, then point cloud; a different object for the same
   * resource would not match. A dataset matching none gets a warning and null.
   */
  public final String getDataType(I_DataSet dataSet) {
    if (dataSet == null) {
      return null;
    }

    if (dataSet == this.getDataSetQuietly(TYPE_PHOTO_PLANAR)) {
      return TYPE_PHOTO_PLANAR;
    } else if (dataSet == this.getDataSetQuietly(TYPE_ENVELOPE)) {
      return TYPE_ENVELOPE;
    } else if (dataSet == this.getDataSetQuietly(TYPE_POINT_CLOUD)) {
      return TYPE_POINT_CLOUD;
    } else {
      Message.printWarning("Project", "Unknown dataset '" + dataSet + "' in project '" + this.projectFileName + "'");
    }
    return null;
  }

  /**
   * A null wrapper gives null; otherwise the wrapper's dataset is classified.
   */
  public final String getDataType(ObjectWrapper object) {
    if (object == null) {
      return null;
    }
    return this.getDataType(object.getDataSet());
  }

  public final I_DataSet getPhotoDataSet(String datasetName) throws Exception {
    return this.getDataSet(datasetName);
  }

  /**
   * Same as getDataType, so a photo's type is one of the dataset name constants or null.
   */
  public final String getPhotoType(ObjectWrapper photo) {
    return this.getDataType(photo);
  }

  /**
   * writeEnvelope writes to this path and getDefaultEnvelopeDataSet opens it.
   */
  public static String getFileNameEnvelope(String projectFileName) {
    return Resources.combine(Resources.getBase(projectFileName), "envelope/envelope.ovf");
  }

  public static String getFileNameFootprints(String projectFileName) {
    return Resources.combine(Resources.getBase(projectFileName), "footprints/footprints.ovt");
  }

  /**
   * Relative to the project directory; buildInfoObject prefixes the directory path.
   */
  public static String getFileNameOrtho() {
    return ("ortho/ortho.omi");
  }

  /**
   * DemUtils keeps this value per project directory, which is the parent of the project file.
   */
  public final void setMissingSampleValue(double missingSampleValue) {
    String directoryName = this.getProjectFile().getParent();
    DemUtils.setMissingSampleValue(directoryName, missingSampleValue);
  }

  /**
   * DEFAULT_MISSING_SAMPLEVALUE is passed to DemUtils as the default.
   */
  public final double getMissingSampleValue() {
    String directoryName = this.getProjectFile().getParent();
    return DemUtils.getMissingSampleValue(directoryName, Project.DEFAULT_MISSING_SAMPLEVALUE);
  }

  public final void setLocalHeightOffsetValue(double value) {
    String directoryName = this.getProjectFile().getParent();
    DemUtils.setLocalHeightOffsetValue(directoryName, value);
  }

  public final double getLocalHeightOffsetValue() {
    String directoryName = this.getProjectFile().getParent();
    return DemUtils.getLocalHeightOffsetValue(directoryName, Project.DEFAULT_LOCAL_HEIGHT_OFFSET);
  }

  /**
   * Relative form of the footprints path, without the project base.
   */
  public static String getFileNameFootprints() {
    return ("footprints/footprints.ovt");
  }

  /**
   * Joins the project file's parent with a forward slash; a project file name with no parent
   * directory yields "null/properties.ini".
   */
  public static String getFileNameProperties(String projectFileName) {
    return new File(projectFileName).getParent() + "/properties.ini";
  }

  public static String getFolderReferenceData(String projectFileName) {
    return Resources.combine(Resources.getBase(projectFileName), "reference_data");
  }

  /**
   * True only when the reference_data folder exists and lists at least one entry; a null listing
   * counts as empty.
   */
  public static boolean hasReferenceData(String projectFileName) {
    String path = Project.getFolderReferenceData(projectFileName);
    if (!FileSystem.exists(path)) {
      return false;
    }
    String[] files = FileSystem.listFiles(path);
    if (files == null || files.length == 0) {
      return false;
    }
    return true;
  }

  /**
   * Collects the direct subdirectories that isImagePlanarDirectory accepts; any exception while
   * listing is logged and the directories gathered so far are returned.
   */
  public static ArrayList<File> getImageTypeDirectories(File projectDirectory) {
    ArrayList<File> directories = new ArrayList<File>();
    try {
      File[] subdirectories = projectDirectory.listFiles();
      for (int i = 0; i < subdirectories.length; i++) {
        File subdirectory = subdirectories[i];
        if (isImagePlanarDirectory(subdirectory)) {
          directories.add(subdirectory);
        }
      }
    } catch (Exception e) {
      Message.printError("Project", e, "Error while get directories of the image-type");
    }
    return directories;
  }

  /**
   * Case-sensitive prefix test, so a folder "planar_a" qualifies while "Planar_a" or a plain file
   * named "planar" does not.
   */
  public static boolean isImagePlanarDirectory(File directory) {
    if (directory == null) {
      return false;
    }

    if (!directory.isDirectory()) {
      return false;
    }

    String name = directory.getName();
    if (name.startsWith("planar")) {
      return true;
    }
    return false;
  }

  /**
   * Only builds the path; the directory may not exist.
   */
  public static File getPointCloudDirectory(File projectDirectory) {
    return new File(projectDirectory, "pointcloud");
  }

  /**
   * A null geometry is ignored. The geometry is transformed to "4326" before writing, whatever CRS
   * it started in.
   */
  public final void writeNewEnvelope(CRSSpatialObject geometry) throws Exception {
    if (geometry == null) {
      return;
    }

    // 4326 = WGS84

    CRSSpatialObject wgs84 = geometry.transformTo("4326");

    // The cast requires the transformed object to be a SpatialArea; any other object type raises
    // ClassCastException here.
    SpatialArea spatialAreaWgs84 = (SpatialArea) wgs84.getObject();
    String crsWgs84 = wgs84.getCRS();  // 4326

    // writeEnvelope records the CRS the transformed object reports, not the literal "4326".
    writeEnvelope(crsWgs84, spatialAreaWgs84);
  }

  /**
   * Writes a one-object 2D model to the envelope file and then tags the file with crsWgs84, which
   * is whatever CRS the caller passes; getDefaultEnvelopeDataSet passes the footprints CRS.
   */
  private void writeEnvelope(String crsWgs84, SpatialArea spatialAreaWgs84)
      throws Exception
  {
    if (spatialAreaWgs84 == null) {
      throw new RuntimeException("Project : Cannot write a null envelope");
    }

    // The area is switched to 2D to match the CM_2D model definition it is added to.
    spatialAreaWgs84.changeCoordinateModel(CoordinateModel.CM_2D);

    Model model = Model.create(new ModelDefinition(1L, "Model", CoordinateModel.CM_2D, 6, 2));
    // Object id 1 in model 1; the envelope file holds this single object.
    model.addObject(new SpatialInformationObject(1L, spatialAreaWgs84, null), true);

    String fileName = getFileNameEnvelope(this.projectFileName);

    File file = new File(fileName);
    File parentFile = file.getParentFile();

    // Creates envelope/ and any missing parents before the dataset is opened at that path.
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }

    // A separate client is opened for this write and closed in the outer finally, after the
    // dataset is closed in the inner one.
    I_OrbitClient orbitClient = OrbitClientFactory.create();
    orbitClient.open();

    try {
      I_DataSet dataSet = orbitClient.openDataSet(fileName);
      try {
        dataSet.setModels(new Model[]{model}, true);
      } finally {
        dataSet.close();
      }
    } finally {
      orbitClient.close();
    }

    // The CRS is set only after the dataset and client are closed, so it applies to the finished
    // resource.
    DataSetCRS.setResourceCRS(fileName, crsWgs84);

    Message.print("Project", "Written project envelope to '" + fileName + "'");
  }

  /**
   * Bounds of the open envelope dataset in its own CRS. With no envelope dataset, or one that
   * reports no CRS, an empty SpatialBounds in "4326" is returned instead of null.
   */
  public final CRSSpatialBounds getEnvelopeBounds() throws Exception {

    I_DataSet dataSet = this.getType().getDataSet(TYPE_ENVELOPE);
    if (dataSet == null) {
      return new CRSSpatialBounds("4326", new SpatialBounds());
    }

    String crs = dataSet.getDataSetDescription().getCRS();
    if (crs == null) {
      return new CRSSpatialBounds("4326", new SpatialBounds());
    }

    return new CRSSpatialBounds(crs, dataSet.getBounds());
  }

  /**
   * Collects wrappers for every object of every model in the dataset, or, when resultBounds is
   * given, only for those whose bounds overlap it in 2D. A null resultCRS means the bounds are
   * already in the dataset's CRS.
   */
  public static ObjectWrapper[] getPhotosFromDataSet(I_DataSet dataSet, String resultCRS,
                                                     SpatialBounds resultBounds) throws Exception {

    String dataCRS;

    ViewDefinition viewDefinition = null;

    SpatialBounds dataBounds = null;

    if (resultBounds != null) {

      Message.print("Project", "Getting photo positions (crs " + resultCRS + ",area " + resultBounds + ")");

      // Invalid bounds give an empty array before the dataset is read.
      if (!resultBounds.isValid()) {
        return new ObjectWrapper[0];
      }

      dataCRS = dataSet.getDataSetDescription().getCRS();

      if (resultCRS == null) {
        resultCRS = dataCRS;
      }

      // Transform the bounds to the data CRS

      dataBounds = resultBounds.copy();
      // The bounds are moved from the caller's CRS into the dataset CRS, so both the view and the
      // overlap test below work in data coordinates.
      dataBounds.transformCRS(resultCRS, dataCRS);

      // The view is passed to getModel; each returned object is still tested for 2D overlap below
      // before it is added.
      viewDefinition = ViewDefinition.createForBounds(dataBounds.copy(), dataCRS);
    }

    ArrayList<ObjectWrapper> objects = new ArrayList<ObjectWrapper>();

    ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();

    for (ModelDefinition modelDefinition : modelDefinitions) {

      long modelId = modelDefinition.getId();
      ModelIterator iterator = dataSet.getModel(modelId, viewDefinition, true, true, null);
      try {
        Model model;
        while ((model = iterator.nextBlock()) != null) {
          for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject photoSpatialInformationObject = model.getObject(i);
            // With no bounds every object is kept; dataBounds is set exactly when resultBounds is
            // non-null, so the overlap test never receives null.
            if (resultBounds == null || photoSpatialInformationObject.getSpatialObjectBounds().hasOverlap2D(dataBounds)) {
              objects.add(new ObjectWrapper(dataSet, modelDefinition, photoSpatialInformationObject));
            }
          }
        }
      } finally {
        // Each model's iterator is closed after its last block, also when an exception is thrown
        // inside the loop.
        iterator.close();
      }
    }

    return objects.toArray(new ObjectWrapper[0]);
  }

  /**
   * Find a photo in a dataset
   *
   * @param dataSet Dataset
   * @param modelId Model id
   * @param photoId Photo id
   * @return Objectwrapper or null if the photo is not found
   */
  public static ObjectWrapper findPhotoInDataSet(I_DataSet dataSet, long modelId, long photoId) throws Exception {
    if (dataSet == null) {
      Message.print("Project", "No photo dataset to find photo " + modelId + ":" + photoId);
      return null;
    }

    // Each failure logs and returns null rather than throwing: no dataset, an unknown model id, or
    // no object for the id.
    ModelDefinition modelDefinition = dataSet.getModelDefinition(modelId);
    if (modelDefinition == null) {
      Message.print("Project", "Model " + modelId + " not found in photo dataset " + dataSet);
      return null;
    }

    // Asks for exactly one id; only the first returned object is wrapped.
    SpatialInformationObject[] photoSpatialInformationObjects = dataSet.getObjects(modelId, new long[]{photoId}, null);
    if (photoSpatialInformationObjects == null || photoSpatialInformationObjects.length == 0) {
      Message.print("Project", "Photo " + photoId + " not found in model " + modelId + " photo dataset " + dataSet);
      return null;
    }

    return new ObjectWrapper(dataSet, modelDefinition, photoSpatialInformationObjects[0]);
  }

  /**
   * Scans every object in every model and compares the string form of its photo id attribute with
   * photoId; the first match wins. photoId must not be null, since equals is called on it.
   */
  public static ObjectWrapper findPhotoInDataSet(I_DataSet dataSet, String photoId) throws Exception {
    if (dataSet == null) {
      Message.print("Project", "No photo dataset to find photo id " + photoId);
      return null;
    }

    ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();

    for (ModelDefinition modelDefinition : modelDefinitions) {
      long modelId = modelDefinition.getId();
      ModelIterator iterator = dataSet.getModel(modelId, null, true, true, null);
      Model model;
      while ((model = iterator.nextBlock()) != null) {
        for (int i = 0; i < model.getObjectCount(); i++) {
          SpatialInformationObject photoSpatialInformationObject = model.getObject(i);
          Object attributeValue = photoSpatialInformationObject.getAttribute(model.getDefinition(), "Attributes",
              com.torvibex.orbitx.photo.project.PhotoAttributes.PHOTO_ID.getName());
          if (attributeValue != null) {
            String photoIdValue = attributeValue.toString();
            if (photoId.equals(photoIdValue)) {
              // The iterator is closed before returning a match; otherwise it is closed after its
              // model's last block.
              iterator.close();
              return new ObjectWrapper(dataSet, modelDefinition, photoSpatialInformationObject);
            }
          }
        }
      }
      iterator.close();
    }

    Message.print("Project", "Photo id " + photoId + " not found in photo dataset " + dataSet);
    return null;
  }

  /**
   * Returns a square of half-width radius around the coordinate. For a geographic CRS the square
   * is built in a LocalGeoGraphicPlane centred on the coordinate and its min and max 2D corners
   * are mapped back, so radius is in the plane's metric coordinates rather than degrees. For any
   * other CRS, radius is applied directly in that CRS's units.
   */
  public static SpatialBounds addMetricBounds(String crs, Coordinate coordinate, double radius) {

    CRS crsObject = CRS.getCRS(crs);

    if (crsObject.isGeoGraphic()) {

      double refX = coordinate.getX();
      double refY = coordinate.getY();

      LocalGeoGraphicPlane plane = new LocalGeoGraphicPlane(crs, refX, refY);

      Coord3dDouble localCoordinate = plane.toMetric(coordinate);

      SpatialBounds localBounds = SpatialBounds.fromCoordinate(localCoordinate, radius, radius, radius);

      return SpatialBounds.fromCoordinates(plane.fromMetric(localBounds.getMin2D()), plane.fromMetric(localBounds.getMax2D()));

    } else {

      return SpatialBounds.fromCoordinate(coordinate, radius, radius, radius);

    }
  }

  /**
   * Searches the planar dataset for photos within 1.5 of the oblique photo's position, built by
   * addMetricBounds; an absent planar dataset gives an empty array.
   */
  public final ObjectWrapper[] findNearbyPlanarPhotos(ObjectWrapper obliquePhoto) throws Exception {
    I_DataSet planarDataSet = this.getDataSet(TYPE_PHOTO_PLANAR);
    if (planarDataSet == null) {
      return new ObjectWrapper[0];
    }

    // The position is in the oblique photo's dataset CRS, which is passed as resultCRS so
    // getPhotosFromDataSet moves the box into the planar CRS.
    CRSCoordinate refCRSCoordinate = this.getPhotoPosition2(obliquePhoto);

    SpatialBounds resultBounds = addMetricBounds(refCRSCoordinate.getCRS(), refCRSCoordinate.getCoordinate(), 1.5);

    ObjectWrapper[] photos = Project.getPhotosFromDataSet(planarDataSet, refCRSCoordinate.getCRS(), resultBounds);

    Message.print("Project", "Found " + photos.length + " planar photos near oblique " + obliquePhoto);
    return photos;
  }

  /**
   * Turns a raw count of seconds into "yyyy-MM-dd HH:mm:ss". Null, empty, zero and anything
   * outside the open range between 900000000 and 2000000000 come back unchanged, so "12345"
   * returns "12345". Text for which Numbers.getLong yields its 0 fallback is also returned as is.
   */
  public static String formatTimeStamp(String rawTimestamp) {
    // Handle null, zero and empty values

    String value = rawTimestamp;

    if (value == null) {
      return value;
    }

    if (value.length() == 0) {
      return value;
    }

    long gregorian = Numbers.getLong(value, 0);

    if (gregorian == 0) {
      return value;
    } else if (gregorian <= 900000000 || gregorian >= 2000000000) {
      return value;
    }

    // Seconds counted from 1980-01-06

    GregorianCalendar gregorianCalendar = new GregorianCalendar(1980, 0, 6, 0, 0, 0);
    // Within the accepted range the value fits in an int, as 2000000000 is below Integer.MAX_VALUE
    // of 2147483647, so the cast keeps it unchanged; the calendar starts at midnight in the JVM's
    // default time zone.
    gregorianCalendar.add(GregorianCalendar.SECOND, (int) gregorian);

    return TIMESTAMP_FORMAT.format(gregorianCalendar.getTime());
  }

  /**
   * Three outcomes: an absent attribute gives nullValue, a present null value also gives
   * nullValue, and anything else gives its toString. hasAttribute is read after getPhotoAttribute
   * to tell an absent attribute from a present one.
   */
  public final String getPhotoAttributeValue(ObjectWrapper photo, String attributeName, String nullValue) throws Exception {
    MBoolean hasAttribute = new MBoolean(false);
    Object attributeValue = this.getType().getPhotoAttribute(photo, attributeName, hasAttribute);
    if (!hasAttribute.get()) {
      return nullValue;
    } else {
      if (attributeValue != null) {
        return attributeValue.toString();
      } else {
        return nullValue;
      }
    }
  }

  /**
   * Same lookup as getPhotoAttributeValue, but a present non-null value is cast to Double, so the
   * attribute must hold a Double; any other type raises ClassCastException.
   */
  public final double getPhotoAttributeValueDouble(ObjectWrapper photo, String attributeName, double nullValue) throws Exception {
    MBoolean hasAttribute = new MBoolean(false);
    Object attributeValue = this.getType().getPhotoAttribute(photo, attributeName, hasAttribute);
    if (!hasAttribute.get()) {
      return nullValue;
    } else {
      if (attributeValue != null) {
        return (Double) attributeValue;
      } else {
        return nullValue;
      }
    }
  }

  /**
   * Reads the PhotoId attribute, which getSequencePhoto sorts by; null when absent.
   */
  public final String getPhotoId(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValue(photo, "PhotoId", null);
  }

  public final String getRawTimestamp(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValue(photo, "Timestamp", null);
  }

  /**
   * Formats the raw Timestamp attribute; null stays null, which getPhotoTimestamp uses to detect
   * photos without a timestamp.
   */
  public final String getTimestamp(ObjectWrapper photo) throws Exception {
    return formatTimeStamp(getRawTimestamp(photo));
  }

  /**
   * A missing or null NorthPan, NorthTilt, NorthRoll or VehiclePan gives 0.0 from these getters.
   */
  public final double getNorthPanAngle(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValueDouble(photo, "NorthPan", 0.0);
  }

  public final double getNorthTiltAngle(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValueDouble(photo, "NorthTilt", 0.0);
  }

  public final double getNorthRollAngle(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValueDouble(photo, "NorthRoll", 0.0);
  }

  public final double getVehiclePanAngle(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValueDouble(photo, "VehiclePan", 0.0);
  }

  /**
   * Starts from the first coordinate of the photo's geometry and replaces each axis on its own
   * with PhotoCenterX, PhotoCenterY or PhotoCenterZ when present. With only PhotoCenterZ = 12.5, x
   * and y come from the geometry and z becomes 12.5. Lookup errors are rethrown unchecked.
   */
  public final Coord3dDouble getPhotoPosition(ObjectWrapper photo) {
    if (photo == null) {
      return null;
    }

    Coordinate coordinate = photo.getObject().getSpatialObject().listCoordinates()[0];

    Coord3dDouble result = Coord3dDouble.fromCoordinate(coordinate);

    try {
      MBoolean hasAttribute = new MBoolean(false);

      // Replace the x, y and z value when the PhotoCenterX, PhotoCenterY or PhotoCenterZ attribute
      // exist.
      Object x = this.getType().getPhotoAttribute(photo, "PhotoCenterX", hasAttribute);
      if (hasAttribute.get()) {
        result.setX((Double) x);
      }

      // The flag is cleared before each lookup so a true left over from the previous attribute is
      // not taken for this one.
      hasAttribute.set(false);
      Object y = this.getType().getPhotoAttribute(photo, "PhotoCenterY", hasAttribute);
      if (hasAttribute.get()) {
        result.setY((Double) y);
      }

      hasAttribute.set(false);
      Object z = this.getType().getPhotoAttribute(photo, "PhotoCenterZ", hasAttribute);
      if (hasAttribute.get()) {
        result.setZ((Double) z);
      }
    } catch (Exception e) {
      throw new RuntimeException("Project : Error while getting photo position", e);
    }

    return result;
  }

  /**
   * Pairs the position with the CRS of the photo's dataset; a null photo gives null.
   */
  public final CRSCoordinate getPhotoPosition2(ObjectWrapper photo) {
    Coord3dDouble coordinate = this.getPhotoPosition(photo);
    if (coordinate == null) {
      return null;
    }
    try {
      String crs = photo.getDataSet().getDataSetDescription().getCRS();
      return new CRSCoordinate(crs, coordinate);
    } catch (Exception e) {
      throw new RuntimeException("Project : Error while getting photo position", e);
    }
  }

  /**
   * Transforms the photo position into resultCrs; a null photo gives null.
   */
  public final OPoint3D getPhotoPosition3(ObjectWrapper photo, String resultCrs) {
    // Make sure in the same CRS
    CRSCoordinate photoCoordinate = this.getPhotoPosition2(photo);

    if (photoCoordinate == null) {
      return null;
    }

    photoCoordinate = photoCoordinate.transformTo(resultCrs);

    return OPoint3D.fromCoordinate(photoCoordinate.getCoordinate(), true);
  }

  /**
   * Unlike getNorthPanAngle, reads the angles through toString and parses them, so any attribute
   * whose text is a number works; absent or null values become "0.0", and other text makes
   * parseDouble throw. Pan, tilt and roll are packed into x, y and z.
   */
  public final OPoint3D getPhotoAngles(ObjectWrapper photo) throws Exception {
    String pan = this.getPhotoAttributeValue(photo, "NorthPan", null);
    if (pan == null) {
      pan = "0.0";
    }
    String tilt = this.getPhotoAttributeValue(photo, "NorthTilt", null);
    if (tilt == null) {
      tilt = "0.0";
    }
    String roll = this.getPhotoAttributeValue(photo, "NorthRoll", null);
    if (roll == null) {
      roll = "0.0";
    }
    return new OPoint3D(Double.parseDouble(pan), Double.parseDouble(tilt), Double.parseDouble(roll), false);
  }

  /**
   * The 0.5 default for a missing origin is the same value isProcessedObliqueImage expects on both
   * axes.
   */
  public final double getPhotoOriginX(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValueDouble(photo, "PhotoOriginX", 0.5);
  }

  public final double getPhotoOriginY(ObjectWrapper photo) throws Exception {
    return getPhotoAttributeValueDouble(photo, "PhotoOriginY", 0.5);
  }

  /**
   * Resolves a name starting with "./" or ".\" against the project file's directory by dropping
   * only the dot: with project file "/data/p/project", "./img/a.jpg" becomes "/data/p/img/a.jpg".
   * Other names, and any name when the project file has no parent, are returned unchanged.
   */
  public final String getFileName(String fileName) {
    if (fileName.startsWith("./") || fileName.startsWith(".\\")) {
      String path = FileSystem.getParentFile(this.projectFileName);
      if (path != null) {
        fileName = path + fileName.substring(1);
      }
    }

    return fileName;
  }

  /**
   * True only when pan, tilt and roll are all zero and the camera origin is exactly 0.5 on both
   * axes, which is the projection createProcessedObliqueProjection builds. The camera must be a
   * PanoramaCamera or the cast throws.
   */
  public static boolean isProcessedObliqueImage(PhotoImage photoImage) {

    if (photoImage.getProjection().getPan() != 0) {
      return false;
    }

    if (photoImage.getProjection().getTilt() != 0) {
      return false;
    }

    if (photoImage.getProjection().getRoll() != 0) {
      return false;
    }

    PanoramaCamera camera = (PanoramaCamera) photoImage.getProjection().getCamera();

    if (camera.getOriginX() != 0.5) {
      return false;
    }

    if (camera.getOriginY() != 0.5) {
      return false;
    }

    return true;
  }

  /**
   * Keeps the raw camera's name, type and size and the raw position with its CRS, but sets the
   * origin to 0.5, 0.5 and all three angles to 0.0, so the result passes isProcessedObliqueImage.
   */
  public static PhotoProjection createProcessedObliqueProjection(PhotoProjection rawObliqueProjection) {

    PanoramaCamera rawCamera = (PanoramaCamera) rawObliqueProjection.getCamera();

    PanoramaCamera processedCamera = new PanoramaCamera(
        rawCamera.getName(),
        rawCamera.getType(),
        rawCamera.getWidth(),
        rawCamera.getHeight(),
        0.5,
        0.5);

    PhotoProjection processedObliqueProjection = new PhotoProjection(
        processedCamera,
        rawObliqueProjection.getPositionCRS(),
        rawObliqueProjection.getPosition(),
        0.0,
        0.0,
        0.0);

    return processedObliqueProjection;
  }

  /**
   * Picks the projection CRS in this order: resultCRS when given, else the photo's local CRS from
   * the project type, else the photo dataset's own CRS, and moves the photo position into it.
   * Angles come from getPhotoAngles and the camera origin from PhotoOriginX and PhotoOriginY;
   * type, width and height come from the caller.
   */
  public final PhotoProjection createObliqueImageProjection(
      ObjectWrapper photo, int type, int width, int height, String resultCRS) throws Exception {
    // photo must not be null: getPhotoPosition2 returns null for it and the calls on photoPosition
    // below would fail.
    CRSCoordinate photoPosition = this.getPhotoPosition2(photo);

    String projStringWgs84 = resultCRS;

    if (projStringWgs84 != null) {
      photoPosition = photoPosition.transformTo(projStringWgs84);
      Message.print("Project", "Opening oblique in target CRS '" + projStringWgs84 + "'");
    } else {
      // Get the local crs of the photo, if any
      projStringWgs84 = this.type.getPhotoLocalCRS(photo);

      if (projStringWgs84 != null) {
        // Transform the photo to this projection
        photoPosition = photoPosition.transformTo(projStringWgs84);
        Message.print("Project", "Opening oblique in local CRS '" + projStringWgs84 + "'");
      } else {
        Message.print("Project", "Opening oblique in photo CRS '" + photoPosition.getCRS() + "'");
      }
    }

    OPoint3D angles = this.getPhotoAngles(photo);
    if (angles == null) {
      angles = OPoint3D.create();
    }

    double pan = angles.getX();
    double tilt = angles.getY();
    double roll = angles.getZ();

    double originX = this.getPhotoOriginX(photo);
    double originY = this.getPhotoOriginY(photo);

    PanoramaCamera camera = new PanoramaCamera("camera", type, width, height, originX, originY);

    return new PhotoProjection(
        camera,
        photoPosition.getCRS(),
        OPoint3D.fromCoordinate(photoPosition.getCoordinate(), false),
        pan, tilt, roll);
  }

  /**
   * File-backed image; imageFiles are passed on together with the projection.
   */
  public final PhotoImage createObliqueImage(
      ObjectWrapper photo, int type, int width, int height, String[] imageFiles, String resultCRS) throws Exception {
    PhotoProjection photoProjection = createObliqueImageProjection(photo, type, width, height, resultCRS);

    // Create the image

    return new PhotoImageFile(imageFiles, photoProjection);
  }

  /**
   * Buffer-backed form; the int buffers go to PhotoImageBuffer with the same projection.
   */
  public final PhotoImage createObliqueImage(
      ObjectWrapper photo, int type, int width, int height, int[][] imageBuffer, String resultCRS) throws Exception {
    PhotoProjection photoProjection = createObliqueImageProjection(photo, type, width, height, resultCRS);

    // Create the image

    return new PhotoImageBuffer(imageBuffer, photoProjection);
  }

  /**
   * Wraps one IntBufferImage as a single-element buffer array and uses camera type 0 with the
   * image's own width and height.
   */
  public final PhotoImage createSphericObliqueImage(
      ObjectWrapper photo, IntBufferImage image, String resultCRS) throws Exception {
    return this.createObliqueImage(
        photo, 0, image.getWidth(), image.getHeight(), new int[][]{image.getIntBuffer()}, resultCRS);
  }

  /**
   * Finds the photo positionCorrection steps away from refPhoto after sorting all photos by photo
   * id; refPhoto is added when absent so it has a place in the order. With ids A, B, C, refPhoto B
   * and correction +1 the result is C; correction -2 gives index -1 and so null.
   */
  public final ObjectWrapper getSequencePhoto(ObjectWrapper refPhoto, ObjectWrapper[] allPhotos, int positionCorrection) {
    ArrayList<ObjectWrapper> photos = new ArrayList<ObjectWrapper>();
    for (ObjectWrapper photo : allPhotos) {
      photos.add(photo);
    }
    if (!photos.contains(refPhoto)) {
      photos.add(refPhoto);
    }
    // Ids compare as strings, so "10" sorts before "9". A comparison that throws, including one on
    // a null id, is logged and treated as equal.
    Collections.sort(photos, new Comparator<ObjectWrapper>() {
      @Override
      public int compare(ObjectWrapper o1, ObjectWrapper o2) {
        try {
          String p1 = getPhotoId(o1);
          String p2 = getPhotoId(o2);
          return p1.compareTo(p2);
        } catch (Exception e) {
          Message.printError("Project", e, "Error while comparing photos");
          return 0;
        }
      }
    });
    // indexOf uses equals, so the first element equal to refPhoto fixes the position.
    int i = photos.indexOf(refPhoto);
    int index = i + positionCorrection;
    if (index < 0) {
      return null;
    }
    if (index >= photos.size()) {
      return null;
    }
    return photos.get(index);
  }

  /**
   * Returns the direction of photo as seen from refPhoto, in degrees clockwise from the +y axis:
   * 90 minus the atan2 angle. A photo straight along +y gives 0, along +x gives 90, along -y gives
   * 180 and along -x gives -90, so results lie from -90 up to but not including 270.
   */
  public static double getAngle(Project project, ObjectWrapper refPhoto, ObjectWrapper photo) throws Exception {
    Coordinate p1 = project.getPhotoPosition(refPhoto);
    Coordinate p2 = project.getPhotoPosition(photo);
    double angle = 90.0 - Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()) / Math.PI * 180.0;
    return angle;
  }

  /**
   * Opens the envelope dataset read-only on first use and caches it. When envelope.ovf is missing
   * it first tries to write one from the footprints dataset bounds, logging rather than throwing
   * on failure. If the file still does not exist, null is returned and nothing is cached, so the
   * next call tries again.
   */
  public final I_DataSet getDefaultEnvelopeDataSet() throws Exception {
    if (this.defaultEnvelopeDataSet == null) {

      // Build the envelope dataset from the footprints bounds when it is missing

      try {
        String envelopeFileName = getFileNameEnvelope(this.projectFileName);  // ".ovf"
        if (!FileSystem.exists(envelopeFileName)) {
          Message.print("Project", "Try to update the envelope dataset with bounds of the footprints");
          ObliqueDataType dataType = this.manager.getObliqueDataType();
          if (dataType != null) {
            I_DataSet footprintsDataSet = dataType.getFootprintsDataSet();
            if (footprintsDataSet != null) {
              // Try to build the envelope
              SpatialBounds spatialBoundsWgs84 = footprintsDataSet.getBounds(); // In footprints CRS

              // Only valid footprint bounds are written; their 2D outline becomes the envelope
              // area, stored with the footprints dataset's CRS without converting it.
              if (spatialBoundsWgs84.isValid()) {

                SpatialArea envelopeWgs84 = new SpatialArea(spatialBoundsWgs84.getPath2D());

                // The crs is stored inside the dataset resource
                this.writeEnvelope(footprintsDataSet.getDataSetDescription().getCRS(), envelopeWgs84);
              }
            }
          }
        }
      } catch (Exception e) {
        Message.printError("Project", e, "Error while checking envelope");
      }

      String path = getFileNameEnvelope(this.projectFileName);  // ".ovf"
      if (!FileSystem.exists(path)) {
        return null;
      }

      // Open the envelope dataset readonly

      I_OrbitClient orbitClient = this.manager.getContext().getOrbitClient();

      // NO_EDITING opens the file through the manager's shared client; the dataset stays cached
      // until closeDefaultEnvelopeDataSet.
      this.defaultEnvelopeDataSet = orbitClient.openDataSetWithPermissions(
          path, DataSetPermissions.NO_EDITING);
    }
    return this.defaultEnvelopeDataSet;
  }

  /**
   * Close errors are logged, and the field is cleared either way so the next
   * getDefaultEnvelopeDataSet call reopens the file.
   */
  public final void closeDefaultEnvelopeDataSet() throws Exception {
    if (this.defaultEnvelopeDataSet != null) {
      try {
        this.defaultEnvelopeDataSet.close();
      } catch (Exception e) {
        Message.printError("Project", e, "Error while closing envelope dataset");
      }
    }
    this.defaultEnvelopeDataSet = null;
  }


  /**
   * On first use, opens read-only every file in reference_data whose extension matches a format
   * pattern of a registered resource driver, and caches the list. A missing folder gives null
   * without caching; once built, the list is returned as is, even if empty, and this method does
   * not rebuild it.
   */
  public final ArrayList<I_DataSet> getReferenceDataSets() throws Exception {
    if (this.referenceDataSets == null) {
      String directoryName = getFolderReferenceData(this.projectFileName);
      if (!FileSystem.exists(directoryName)) {
        return null;
      }

      // Open the reference datasets readonly

      I_OrbitClient orbitClient = this.manager.getContext().getOrbitClient();

      this.referenceDataSets = new ArrayList<I_DataSet>();

      String[] fileNames = FileSystem.listFiles(directoryName);

      for (int i = 0; i < fileNames.length; i++) {
        String fileName = fileNames[i];
        String extension = Files.getExtension(fileName);
        // Patterns are compared ignoring case in the form "*.ext", so a file "roads.SHP" gives
        // "*.SHP" and matches a "*.shp" pattern.
        String pattern = "*." + extension;

        // Find if the extension is supported by one of the REGISTERED drivers
        ResourceDriverInfo[] resourceDriverInfos = ResourceDriverManager.getResourceDriverInfo();
        for (int j = 0; j < resourceDriverInfos.length; j++) {
          ResourceDriverInfo resourceDriverInfo = resourceDriverInfos[j];
          ResourceFormat[] resourceFormats = resourceDriverInfo.getFormats();
          for (ResourceFormat format : resourceFormats) {
            String filePattern = format.getResourceNamePattern();
            // The file is opened and added once for each matching format, across all drivers.
            if (filePattern.equalsIgnoreCase(pattern)) {
              // OK to use the dataset
              I_DataSet referenceDataSet = orbitClient.openDataSetWithPermissions(
                  fileName, DataSetPermissions.NO_EDITING);
              this.referenceDataSets.add(referenceDataSet);
            }
          }
        }

      }

    }
    return this.referenceDataSets;
  }

  /**
   * Only the planar dataset is checked: true when it exists and its name equals name ignoring
   * case; any other dataset name gives false.
   */
  public final boolean hasOpenedDataSet(String name) {
    I_DataSet planarDS = null;
    try {
      planarDS = this.type.getDataSet(TYPE_PHOTO_PLANAR);
    } catch (Exception e) {
      Message.printError("Project", e, "Error while getting planar dataset");
    }

    if (planarDS != null && planarDS.getDataSetName().equalsIgnoreCase(name)) {
      return true;
    }

    return false;
  }

  /**
   * Forwarded only when the project type implements MemoryUser; otherwise the use is dropped.
   */
  public final void addMemoryUse(MemoryUse use) {
    if (this.type instanceof MemoryUser) {
      MemoryUser user = (MemoryUser) this.type;
      user.addMemoryUse(use);
    }
  }

  /**
   * Builds a read-only merged dataset from those datasets whose CRS equals the first one's; null
   * CRSs match each other through Objects.equals. With CRSs 28992, 28992 and 4326, the first two
   * are merged and the third is logged and left out. The description comes from an .ord file
   * beside logName when present, then gets the first CRS and the first dataset's data type.
   */
  public static MergedDataSet createMergedDataSet(String logName, ArrayList<DataSet> dataSets) throws Exception {
    Message.print("Project", "Creating composite dataset '" + logName + "'");

    // Lookup the crs of the first dataset. The other datasets must have the same crs.

    String crs = null;
    if (dataSets.size() > 0) {
      DataSet dataSet = dataSets.get(0);
      crs = dataSet.getDataSetDescription().getCRS();
    }

    // Test the crs's and only get the datasets with the correct crs. The other datasets will be ignored.

    ArrayList<DataSet> correctDataSets = new ArrayList<DataSet>();
    for (DataSet dataSet : dataSets) {
      if (Objects.equals(dataSet.getDataSetDescription().getCRS(), crs)) {
        correctDataSets.add(dataSet);
      } else {
        Message.print("Project", "Dataset '" + dataSet.getDataSetName()
            + "' CRS '" + dataSet.getDataSetDescription().getCRS() + "' differs from first CRS '" + crs + "'");
      }
    }

    // Create the dataset description from a ord file

    DataSetDescription dataSetDescription = null;
    // The descriptor is looked up under logName with its extension replaced by ord, so
    // "obliques.x" would use "obliques.ord".
    String ordFileName = Files.replaceExtension(logName, "ord");
    if (FileSystem.fileExists(ordFileName)) {
      ResourceDescriptor descriptor = ResourceDescriptor.read(ordFileName);
      dataSetDescription = new DataSetDescription(logName);
      descriptor.processDataSetDescription(dataSetDescription, false);
    } else {
      dataSetDescription = new DataSetDescription(logName);
    }

    // Apply the crs found in the correctly selected dataset

    if (crs != null) {
      // The first dataset always passes the CRS test, so for a non-empty list crs is the CRS of a
      // merged dataset; an empty list leaves the description's CRS unset.
      dataSetDescription.setCRS(crs);
    }

    // Apply the data type of the first dataset.

    if (dataSets.size() > 0) {
      dataSetDescription.setDataType(dataSets.get(0).getDataSetDescription().getDataType());
    }

    // Open the merged dataset for reading

    Message.print("Project", "Merging " + correctDataSets.size() + " datasets (crs " + dataSetDescription.getCRS() + ")");
    MergedDataSet mergedDataSet = new MergedDataSet(dataSetDescription, DataSetPermissions.NO_EDITING, correctDataSets.toArray(new DataSet[0]));
    return mergedDataSet;
  }

  /**
   * Opens each existing file as a ResourceDataSet, skipping missing files with a warning and
   * logging open failures, then merges them. Datasets left out because their CRS differs from the
   * first are closed here; the merged ones stay open for closeMergedDataSet.
   */
  public static MergedDataSet createMergedDataSet(String logName, String[] fileNames) throws Exception {
    Message.print("Project", "Creating composite dataset '" + logName + "'");

    // Open datasets, ignore errors while opening

    ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
    for (String fileName : fileNames) {
      if (!FileSystem.fileExists(fileName)) {
        Message.printWarning("Project",
            "Resource file '" + fileName + "' not found for composite dataset '" + logName + "'");
        continue;
      }
      try {
        Message.print("Project", "Adding resource file '" + fileName + "'");
        DataSet dataSet = new ResourceDataSet(fileName);
        dataSets.add(dataSet);
      } catch (Exception e) {
        Message.printError("Project", e, "Error while adding resource '" + fileName + "'");
      }
    }

    MergedDataSet mergedDataSet = createMergedDataSet(logName, dataSets);
    // Datasets left out of the merge were opened here, so they are closed here.
    for (DataSet dataSet : dataSets) {
      // Uses the same first-CRS test as the other overload, so exactly the excluded datasets are
      // closed; an empty list skips the loop and never reads element 0.
      if (!Objects.equals(dataSet.getDataSetDescription().getCRS(), dataSets.get(0).getDataSetDescription().getCRS())) {
        try {
          dataSet.close();
        } catch (Exception e) {
          Message.printError("Project", e, "Error while closing dataset");
        }
      }
    }
    return mergedDataSet;
  }

  /**
   * Closes the source datasets of every merged model before the merged dataset itself, logging
   * each failure and carrying on, so one failing close does not stop the rest.
   */
  public static void closeMergedDataSet(MergedDataSet dataSet) {
    for (MergedModel mergedModel : dataSet.getMergedModels()) {
      DataSet[] subDataSets = mergedModel.getSourceDataSets();
      for (DataSet subDataSet : subDataSets) {
        try {
          subDataSet.close();
        } catch (Exception e) {
          Message.printError("Project", e, "Error while closing dataset");
        }
      }
    }
    try {
      dataSet.close();
    } catch (Exception e) {
      Message.printError("Project", e, "Error while closing dataset");
    }
  }

  /**
   * Checks only the first photo of the first block in each model: false as soon as one of them has
   * no Timestamp attribute, or on any error. A dataset with no models, or only empty ones, gives
   * true.
   */
  public static boolean getPhotoTimestamp(Project project, I_DataSet photoDataSet) {

    if (photoDataSet == null) {
      return false;
    }

    boolean result = true;

    try {
      ModelDefinition[] modelDefinitions = photoDataSet.getModelDefinitions();

      for (ModelDefinition modelDefinition : modelDefinitions) {

        long modelId = modelDefinition.getId();
        ModelIterator iterator = photoDataSet.getModel(modelId, null, true, true, null);

        Model model = iterator.nextBlock();

        if (model != null && model.getObjectCount() > 0) {

          ObjectWrapper photo = new ObjectWrapper(photoDataSet, modelDefinition, model.getObject(0));

          // Check the first photo of the model for a timestamp

          String timestamp = project.getTimestamp(photo);

          if (timestamp == null) {
            result = false;
            iterator.close();
            break;
          }
        }

        iterator.close();
      }
    } catch (Exception e) {
      result = false;
      Message.printError("Project", e, "Error while check photo timestamp");
    }
    return result;
  }

  /**
   * Scans every photo of every model and returns the smallest and largest raw Timestamp as decimal
   * strings; raw values "300", "100", "200" give {"100.0", "300.0"}. Photos without a timestamp
   * are skipped, and text that Numbers.getDouble cannot parse counts as its 0.0 fallback. No
   * timestamps, a null dataset or an error give two empty strings.
   */
  public static String[] getPhotoTimestampMinMax(Project project, I_DataSet photoDataSet) {
    try {
      Double tsMin = null;
      Double tsMax = null;
      if (photoDataSet != null) {
        ModelDefinition[] modelDefinitions = photoDataSet.getModelDefinitions();

        for (ModelDefinition modelDefinition : modelDefinitions) {
          long modelId = modelDefinition.getId();
          ModelIterator iterator = photoDataSet.getModel(modelId, null, true, true, null);

          Model model;

          while ((model = iterator.nextBlock()) != null) {
            for (int i = 0; i < model.getObjectCount(); i++) {
              SpatialInformationObject object = model.getObject(i);
              ObjectWrapper photo = new ObjectWrapper(photoDataSet, modelDefinition, object);
              String timestamp = project.getRawTimestamp(photo);
              if (timestamp != null) {
                double value = Numbers.getDouble(timestamp, 0.0);
                if (tsMin == null) {
                  tsMin = value;
                } else {
                  if (value < tsMin) {
                    tsMin = value;
                  }
                }
                if (tsMax == null) {
                  tsMax = value;
                } else {
                  if (value > tsMax) {
                    tsMax = value;
                  }
                }
              }
            }
          }
          iterator.close();
        }
      }

      String min = "";
      if (tsMin != null) {
        min = "" + tsMin.doubleValue();
      }

      String max = "";
      if (tsMax != null) {
        max = "" + tsMax.doubleValue();
      }

      return new String[]{min, max};
    } catch (Exception e) {
      Message.printError("Project", e, "Error while get min/max photo timestamps");
      return new String[]{"", ""};
    }
  }

  /**
   * Fills an InfoObject with total folder size, envelope bounds in 4326, planar image and
   * timestamp statistics per planar folder, point cloud details, footprints, and DTM and ortho
   * availability with their CRSs. Any exception is logged and the object is returned with whatever
   * was filled before it.
   */
  private InfoObject buildInfoObject() {
    InfoObject infoObject = new InfoObject();

    try {
      Message.print("Project", "Get project info");

      File directory = this.getProjectDirectory();
      infoObject.setTotalSize("" + CalculatedInfo.getFolderSize(directory));

      // lcCrs comes from the first source that supplies one: LOCAL.CRS of the LocalProject, then
      // fixed.local.crs, then the planar dataset CRS, then the point cloud CRS.
      String lcCrs = null;

      if (this.type instanceof LocalProject) {

        LocalProject localProject = (LocalProject) this.type;

        Properties properties = localProject.getProperties();

        String localCrs = properties.getProperty("LOCAL.CRS", "").trim();

        if (localCrs.length() != 0) {
          lcCrs = localCrs;
        }
      }

      if (lcCrs == null) {
        String crs = this.projectProperties.getProperty("fixed.local.crs", "").trim();

        if (crs.length() != 0) {
          lcCrs = crs;
        }
      }

      I_DataSet envelopeDataset = this.type.getDataSet(TYPE_ENVELOPE);
      if (envelopeDataset != null) {
        CRSSpatialBounds envelopeBounds = this.getEnvelopeBounds();
        // Bounds are reported in 4326 whatever CRS the envelope file uses.
        SpatialBounds spatialBounds = envelopeBounds.transformTo("4326").getBounds(); // 4326 = WGS84

        infoObject.setWgsBoundsMinx("" + spatialBounds.getMinX());
        infoObject.setWgsBoundsMiny("" + spatialBounds.getMinY());
        infoObject.setWgsBoundsMinz("" + spatialBounds.getMinZ());
        infoObject.setWgsBoundsMaxx("" + spatialBounds.getMaxX());
        infoObject.setWgsBoundsMaxy("" + spatialBounds.getMaxY());
        infoObject.setWgsBoundsMaxz("" + spatialBounds.getMaxZ());
      }

      I_DataSet planarPhotoDataSet = this.type.getDataSet(TYPE_PHOTO_PLANAR);
      if (planarPhotoDataSet != null) {
        if (lcCrs == null) {
          lcCrs = planarPhotoDataSet.getDataSetDescription().getCRS();
        }

        // Get the planar image statistics from the planar dataset

        Message.print("Project", "Check planar dataset : " + planarPhotoDataSet);

        infoObject.setPlanarImagesCount(CalculatedInfo.getLabelImages(planarPhotoDataSet));
        infoObject.setPlanarImagesCrs(CalculatedInfo.getCRS(planarPhotoDataSet));

        // Min and max are computed only when the first photo of each model has a timestamp;
        // otherwise both are set empty.
        boolean hasPhotoTimestamp = getPhotoTimestamp(this, planarPhotoDataSet);
        infoObject.setPlanarImagesTimestamp("" + hasPhotoTimestamp);
        if (hasPhotoTimestamp) {
          String[] timestampMinMax = getPhotoTimestampMinMax(this, planarPhotoDataSet);
          infoObject.setPlanarImagesTimestampMin(timestampMinMax[0]);
          infoObject.setPlanarImagesTimestampMax(timestampMinMax[1]);
        } else {
          infoObject.setPlanarImagesTimestampMin("");
          infoObject.setPlanarImagesTimestampMax("");
        }

        infoObject.clearPlanars();

        // Each planar folder gets its own configuration, counted with the shared planar dataset
        // and the folder's own locations.ovt file.
        File[] planarDirectories = directory.listFiles();
        for (int i = 0; i < planarDirectories.length; i++) {
          File planarDirectory = planarDirectories[i];

          if (!isImagePlanarDirectory(planarDirectory)) {
            continue;
          }

          // Planar directory found

          PlanarConfiguration planarConfiguration = new PlanarConfiguration();

          planarConfiguration.setPlanarName(planarDirectory.getName());

          planarConfiguration.setPhotoPositions(CalculatedInfo.getPhotoPositionsInPlanarDataSet(planarPhotoDataSet, new File(planarDirectory, "locations.ovt")));

          File originalImageDirectory = MappingUtil.checkLinkDirectory(planarDirectory, "original", false);
          // Original images are counted with the extension from the properties, processed ones
          // with the fixed .omi extension.
          planarConfiguration.setOriginalCount(CalculatedInfo.getNumberOfFiles(originalImageDirectory, this.getPropertyPhotoFileExtension()));
          planarConfiguration.setOriginalVolume("" + CalculatedInfo.getFolderSize(originalImageDirectory));
          planarConfiguration.setOriginalFiletype(this.getPropertyPhotoFileExtension());

          File processedImageDirectory = MappingUtil.checkLinkDirectory(planarDirectory, "processed", false);
          planarConfiguration.setProcessedCount(CalculatedInfo.getNumberOfFiles(processedImageDirectory, Project.getProcessedPhotoFileExtension()));
          planarConfiguration.setProcessedVolume("" + CalculatedInfo.getFolderSize(processedImageDirectory));
          planarConfiguration.setProcessedFiletype(Project.getProcessedPhotoFileExtension());

          infoObject.setPlanar(planarConfiguration);
        }
      }

      I_DataSet pointCloudPhotoDataSet = this.type.getDataSet(TYPE_POINT_CLOUD);
      if (pointCloudPhotoDataSet != null) {
        // The dataset name serves as the point cloud file path for every file-based statistic
        // below.
        File pointCloudFile = new File(pointCloudPhotoDataSet.getDataSetName());
        infoObject.setPointcloudCrs((CalculatedInfo.getCRS(pointCloudPhotoDataSet)));
        if (lcCrs == null) {
          lcCrs = pointCloudPhotoDataSet.getDataSetDescription().getCRS();
        }
        Message.print("Project", "Check pointcloud : " + pointCloudFile.getPath());
        infoObject.setPointcloudCount("" + CalculatedInfo.getPointcloudPoints(pointCloudFile));
        boolean hasTimestamp = CalculatedInfo.getPointCloudTimestamp(pointCloudFile.getPath());
        infoObject.setPointcloudTimestamp("" + hasTimestamp);
        if (hasTimestamp) {
          String[] timestampMinMax = StandardAttributes.getPointCloudTimeRange(pointCloudFile.getPath());
          infoObject.setPointcloudTimestampMin(timestampMinMax[0]);
          infoObject.setPointcloudTimestampMax(timestampMinMax[1]);
        } else {
          infoObject.setPointcloudTimestampMin("");
          infoObject.setPointcloudTimestampMax("");
        }
        infoObject.setPointcloudRgb("" + CalculatedInfo.getPointCloudRgb(pointCloudFile.getPath()));
        infoObject.setPointcloudIntensity("" + CalculatedInfo.getPointCloudIntensity(pointCloudFile.getPath()));
        infoObject.setPointcloudVolume("" + pointCloudFile.length());
        infoObject.setPointcloudFiletype("." + Files.getExtension(pointCloudFile.getPath()));
        infoObject.setPointcloudVersion("" + CalculatedInfo.getPointcloudVersion(pointCloudFile));
      }

      if (lcCrs != null) {
        infoObject.setCRS(lcCrs);
      }

      // Footprints

      String footprintsFileName = getFileNameFootprints(this.projectFileName);
      if (FileSystem.exists(footprintsFileName)) {
        infoObject.setFootprintsAvailable("true");
        Message.print("Project", "Try to open footprints dataset : " + footprintsFileName);
        // The footprints file is read with a separate client, closed afterwards, apart from the
        // project type's datasets.
        I_OrbitClient orbitClient = OrbitClientFactory.create();
        orbitClient.open();
        try {
          I_DataSet footprintsDataset = orbitClient.openDataSet(footprintsFileName);
          if (footprintsDataset != null) {
            try {
              Message.print("Project", "Check footprints dataset");

              String footprints = CalculatedInfo.getLabelFootprints(footprintsDataset);
              Message.print("Project", "Count footprints : " + footprints);

              infoObject.setFootprintsCount(footprints);
              String crs = CalculatedInfo.getCRS(footprintsDataset);
              Message.print("Project", "CRS footprints : " + crs);

              infoObject.setFootprintsCrs(crs);
            } finally {
              footprintsDataset.close();
            }
          }
        } finally {
          orbitClient.close();
        }
      }

      // DTM

      File dtmDirectory = DemUtils.getDtmDirectory(directory);
      // DtmAvailable is "false" when the dtm folder exists but holds no DEM file, "true" when one
      // is found, and unset when the folder is missing; the ortho block follows the same pattern
      // with ortho/ortho.omi.
      if (dtmDirectory.exists()) {
        infoObject.setDtmAvailable("false");
        String dtmFileName = DemUtils.getFileDtmDEM(directory.getPath());
        Message.print("Project", "Check dtm : " + dtmFileName);

        if (dtmFileName != null) {
          infoObject.setDtmAvailable("true");
          // The CRS is read from the .ord descriptor beside the DEM file, only when that
          // descriptor exists.
          File dtmDescriptor = new File(Files.replaceExtension(dtmFileName, "ord"));
          if (dtmDescriptor.exists()) {
            String dtmCrs = DataSetCRS.getResourceCRS(dtmDescriptor.getPath());
            Message.print("Project", "CRS dtm : " + dtmCrs);

            if (dtmCrs != null) {
              infoObject.setDtmCrs(dtmCrs);
            }
          }
        }
      }

      // Ortho

      File orthoDirectory = new File(directory, "ortho");
      if (orthoDirectory.exists()) {
        infoObject.setOrthoAvailable("false");
        String orthoFileName = null;
        String path = directory.getPath() + "/" + getFileNameOrtho();
        if (FileSystem.exists(path)) {
          orthoFileName = path;
        }

        Message.print("Project", "Check ortho : " + orthoFileName);

        if (orthoFileName != null) {
          infoObject.setOrthoAvailable("true");
          File orthoDescriptor = new File(Files.replaceExtension(orthoFileName, "ord"));
          if (orthoDescriptor.exists()) {
            String orthoCrs = DataSetCRS.getResourceCRS(orthoDescriptor.getPath());
            Message.print("Project", "CRS ortho : " + orthoCrs);

            if (orthoCrs != null) {
              infoObject.setOrthoCrs(orthoCrs);
            }
          }
        }
      }

      Message.print("Project", "Done getting project info");
    } catch (Exception e) {
      Message.printError("Project", e, "Error while get project info");
    }
    return infoObject;
  }

  /**
   * Decides whether the project may be uploaded. If isCloudResourceFile returns a non-null result
   * for the project file, upload is refused with that result as reason. Otherwise a missing share
   * above 1 for processed image files or photo positions refuses the upload, while any other
   * non-zero share only sets a data-control note: 0.5 keeps upload allowed with a note, 3 refuses
   * it.
   */
  private CloudObject buildCloudObject(ImageObject imageObject) {
    CloudObject cloudObject = new CloudObject();
    try {
      Message.print("Project", "Get cloud object");

      cloudObject.setCheckDate(CloudObject.getDateNow());

      String cloudFile = CloudUploadObliqueProjectUtils.isCloudResourceFile(this.declaration.getProjectFile());
      if (cloudFile == null) {
        cloudObject.setCanBeUpload("true");
        cloudObject.setCheckReason("");
        cloudObject.setDataControl("");

        // Check constraints required for upload to Cloud

        if (imageObject != null) {
          // Check missing image files

          double missingImageFiles = CalculatedInfo.getMissingOptimizedPlanarsImageFilesPercentage(imageObject);
          if (missingImageFiles != 0) {
            if (missingImageFiles > 1) {
              cloudObject.setCanBeUpload("false");
              String reason = CloudObject.getProcessedMissingImageFilesMessage(imageObject.getPlanarImagesProcessedPhotoPositionsFoundOnDisk(), imageObject.getPlanarImagesPhotoPositions(), missingImageFiles);
              cloudObject.setCheckReason(reason);
              cloudObject.setDataControl("");
            } else {
              cloudObject.setDataControl(CloudObject.getProcessedMissingImageFilesMessage(imageObject.getPlanarImagesProcessedPhotoPositionsFoundOnDisk(), imageObject.getPlanarImagesPhotoPositions(), missingImageFiles));
            }
          }

          // Check missing photo positions

          double missingPhotoPositions = CalculatedInfo.getMissingOptimizedPlanarsPhotoPositionsPercentage(imageObject);
          // This check runs after the image-file check and overwrites its reason or note when it
          // also triggers; an earlier refusal stays, since nothing sets canBeUpload back to true.
          if (missingPhotoPositions != 0) {
            if (missingPhotoPositions > 1) {
              cloudObject.setCanBeUpload("false");
              String reason = CloudObject.getProcessedMissingPhotoPositionsMessage(imageObject.getPlanarImagesProcessedImageFilesNoPhotoPosition(), imageObject.getPlanarImagesProcessedFilesOnDisk(), missingPhotoPositions);
              cloudObject.setCheckReason(reason);
              cloudObject.setDataControl("");
            } else {
              cloudObject.setDataControl(CloudObject.getProcessedMissingPhotoPositionsMessage(imageObject.getPlanarImagesProcessedImageFilesNoPhotoPosition(), imageObject.getPlanarImagesProcessedFilesOnDisk(), missingPhotoPositions));
            }
          }

        }

      } else {
        cloudObject.setCanBeUpload("false");
        cloudObject.setCheckReason(cloudFile);
        cloudObject.setDataControl("");
      }

      Message.print("Project", "Done getting cloud object");
    } catch (Exception e) {
      Message.printError("Project", e, "Error while get cloud object");
    }
    return cloudObject;
  }

  /**
   * Compares image files on disk with photo positions in the planar dataset. File names from
   * original and processed in every planar folder are pooled, then each photo id is looked for as
   * id plus extension. Results are counts on the ImageObject and four text files of missing names
   * in the metadata directory. Without a planar dataset the object stays empty.
   */
  private ImageObject buildImageObject() {
    ImageObject imageObject = new ImageObject();

    try {
      Message.print("Project", "Get image object");

      File directory = this.getProjectDirectory();

      String originalExtension = this.getPropertyPhotoFileExtension();
      String processedExtension = Project.getProcessedPhotoFileExtension();

      I_DataSet photosDataSet = this.type.getDataSet(TYPE_PHOTO_PLANAR);
      if (photosDataSet != null) {
        ArrayList<String> originalImageFiles = new ArrayList<String>();
        ArrayList<String> processedImageFiles = new ArrayList<String>();
        File[] planarDirectories = directory.listFiles();
        for (int i = 0; i < planarDirectories.length; i++) {
          File planarDirectory = planarDirectories[i];
          if (!isImagePlanarDirectory(planarDirectory)) {
            continue;
          }
          File originalImageDirectory = MappingUtil.checkLinkDirectory(new File(planarDirectory, "original"), false);
          File processedImageDirectory = MappingUtil.checkLinkDirectory(new File(planarDirectory, "processed"), false);
          ArrayList<String> list1 = CalculatedInfo.getFileNames(originalImageDirectory, originalExtension);
          ArrayList<String> list2 = CalculatedInfo.getFileNames(processedImageDirectory, processedExtension);
          originalImageFiles.addAll(list1);
          processedImageFiles.addAll(list2);
        }
        imageObject.setPlanarImagesOriginalFilesOnDisk("" + originalImageFiles.size());
        imageObject.setPlanarImagesProcessedFilesOnDisk("" + processedImageFiles.size());

        // Generate lists of the photo positions without image file.

        ArrayList<String> photoIds = MappingUtil.getListWithPhotoFileNames(photosDataSet, null, null);
        long numberOfPhotoPositions = photoIds.size();
        long originalPhotoPositionsFound = 0;
        ArrayList<String> originalMissingPhotoPositions = new ArrayList<String>();
        long processedPhotoPositionsFound = 0;
        ArrayList<String> processedMissingPhotoPositions = new ArrayList<String>();
        for (int i = 0; i < photoIds.size(); i++) {
          String photoId = photoIds.get(i);

          if (originalImageFiles.contains(photoId + originalExtension)) {
            originalPhotoPositionsFound++;
          } else {
            // A photo id is listed as missing only when some files of that kind exist, so a
            // project with no processed files at all does not list every photo.
            if (originalImageFiles.size() != 0) {
              originalMissingPhotoPositions.add(photoId);
            }
          }
          if (processedImageFiles.contains(photoId + processedExtension)) {
            processedPhotoPositionsFound++;
          } else {
            if (processedImageFiles.size() != 0) {
              processedMissingPhotoPositions.add(photoId);
            }
          }
        }

        imageObject.setPlanarImagesPhotoPositions("" + numberOfPhotoPositions);
        imageObject.setPlanarImagesOriginalPhotoPositionsFoundOnDisk("" + originalPhotoPositionsFound);
        imageObject.setPlanarImagesProcessedPhotoPositionsFoundOnDisk("" + processedPhotoPositionsFound);

        MappingUtil.writeMissingFilesInMetadataDirectory(directory, "missing_original_planar_image_files.txt", originalMissingPhotoPositions.toArray(new String[0]));
        MappingUtil.writeMissingFilesInMetadataDirectory(directory, "missing_processed_planar_image_files.txt", processedMissingPhotoPositions.toArray(new String[0]));

        // Generate lists of the files without photo position.
        // Generate the list without extension.

        ArrayList<String> stripOriginals = new ArrayList<String>();
        for (int i = 0; i < originalImageFiles.size(); i++) {
          String file = originalImageFiles.get(i);
          // replace removes every occurrence of the extension, not only a trailing one, before the
          // name is matched against the photo ids.
          String name = file.replace(originalExtension, "");
          if (!photoIds.contains(name)) {
            stripOriginals.add(name);
          }
        }

        ArrayList<String> stripProcessed = new ArrayList<String>();
        for (int i = 0; i < processedImageFiles.size(); i++) {
          String file = processedImageFiles.get(i);
          String name = file.replace(processedExtension, "");
          if (!photoIds.contains(name)) {
            stripProcessed.add(name);
          }
        }

        imageObject.setPlanarImagesOriginalImageFilesNoPhotoPosition("" + stripOriginals.size());
        imageObject.setPlanarImagesProcessedImageFilesNoPhotoPosition("" + stripProcessed.size());

        MappingUtil.writeMissingFilesInMetadataDirectory(directory, "missing_original_planar_photo_positions.txt", stripOriginals.toArray(new String[0]));
        MappingUtil.writeMissingFilesInMetadataDirectory(directory, "missing_processed_planar_photo_positions.txt", stripProcessed.toArray(new String[0]));
      }
    } catch (Exception e) {
      Message.printError("Project", e, "Error while get image object");
    }

    return imageObject;
  }

  /**
   * Counts the files that the resource filter for the project file selects in the project
   * directory, and records their total size in bytes and as readable text.
   */
  private RelevantObject buildRelevantObject() {
    RelevantObject relevantObject = new RelevantObject();

    try {
      Message.print("Project", "Get relevant object");
      String projectFileName = this.getProjectFileName();
      File file = new File(projectFileName);
      String directory = file.getParent();
      FileFilter fileFilter = ResourceFilter.createResourceFilter(projectFileName);
      ArrayList<String> filteredFileNames = fileFilter.filterFiles(directory);

      relevantObject.setFiles("" + filteredFileNames.size());

      long size = FileFilter.getFileSize(directory, filteredFileNames);
      relevantObject.setVolumeSize("" + size);
      relevantObject.setVolume(CloudUploadManager.getFileSizeRepresentation(size));
    } catch (Exception e) {
      Message.printError("Project", e, "Error while get relevant object");
    }

    return relevantObject;
  }

  /**
   * Loads the metadata configuration list, replaces its info and relevant objects and saves it
   * back; without an existing list nothing is written. Errors are logged, not thrown.
   */
  public final void saveInfoConfiguration() {
    try {
      MetaDataConfigurationList configurations = MappingUtil.loadMetaDataConfigurationList(this.projectFileName);
      if (configurations == null) {
        Message.printWarning("Project", "No metadata configuration list found'");
        return;
      }
      Message.print("Project", "* Save info configuration (obliques)");
      InfoObject infoObject = buildInfoObject();
      configurations.setInfoObject(infoObject);

      RelevantObject relevantObject = buildRelevantObject();
      configurations.setRelevantObject(relevantObject);

      MappingUtil.saveMetaDataConfiguration(this.projectFileName, configurations);
    } catch (Exception e) {
      Message.printError("Project", e, "Error while save info configuration (obliques)");
    }
  }

  /**
   * Same load and save cycle for image and cloud data; the image object is built first because the
   * cloud check reads its counts.
   */
  public final void saveImageConfiguration() {
    try {
      MetaDataConfigurationList configurations = MappingUtil.loadMetaDataConfigurationList(this.projectFileName);

      if (configurations == null) {
        Message.printWarning("Project", "No metadata configuration list found'");
        return;
      }
      Message.print("Project", "* Save image configuration (obliques)");
      ImageObject imageObject = buildImageObject();
      configurations.setImageObject(imageObject);

      CloudObject cloudObject = buildCloudObject(imageObject);
      configurations.setCloudObject(cloudObject);

      MappingUtil.saveMetaDataConfiguration(this.projectFileName, configurations);
    } catch (Exception e) {
      Message.printError("Project", e, "Error while save image configuration (obliques)");
    }
  }

  // Private members

  private ProjectManager manager;
  /**
   * Holds the name and the unresolved project file path.
   */
  private ProjectDeclaration declaration;
  /**
   * Project file path after Settings meta mappings are replaced; relative "./" names in
   * getFileName resolve against its parent.
   */
  private String projectFileName;
  private String projectDirectoryName;
  /**
   * Loaded once in the constructor; setters change this object, and only setReferenceZ writes it
   * back to disk.
   */
  private Properties projectProperties;

  /**
   * Set in the constructor and null after close.
   */
  private ProjectType type;

  /**
   * Cached by getDefaultEnvelopeDataSet; null until opened or after closeDefaultEnvelopeDataSet.
   */
  private I_DataSet defaultEnvelopeDataSet;

  /**
   * Cached by getReferenceDataSets; null until the reference_data folder has been found.
   */
  private ArrayList<I_DataSet> referenceDataSets;

}
