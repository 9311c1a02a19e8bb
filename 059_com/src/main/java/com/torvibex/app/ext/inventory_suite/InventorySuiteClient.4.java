package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.ext.gps_fotografie.publics.I_GPSPhotography;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationExtension;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationTool;
import com.torvibex.app.ext.inventory_suite.model.TextureUtils;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatiePanel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.orbit.objects.AreaOperations;
import com.torvibex.app.ext.orbit.objects.LineOperations;
import com.torvibex.app.ext.orbit.objects.PointOperations;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Inventory extension client: it adds area, line and point objects to a dataset, stores panorama
 * and photo snapshots for the current inventory object, and implements the listener interfaces it
 * is registered for.
 */
public class InventorySuiteClient extends AbstractExtension
  implements
    I_InventorySuite,
    I_InventorySuiteAddInventory,
    AppExtension,
    I_ThemeProvider,
    DetectionInventoryListener,
    I_DataSetListener,
    DataSetList.DataSetPopupListener,
    IThemeInventoryDownListener,
    ViewInfoListener,
    ActionListener
{

  /**
   * Model id for adding objects. Several methods look up the model definition with the literal 1L,
   * so lookup and insert only match while this stays 1.
   */
  public static long MODEL_ID = 1L;

  /**
   * Namen van standaard attributen in elk inventarisatie-object
   */
  private static String[] aimAttributeNames = {
    RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
    RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER,
    RequiredAttributes.AIM_REF_ID
  };

  /**
   * Attributen-namen (om het object-id op te halen)
   */
  private static String[] objectIdAttributeNames = {RequiredAttributes.OG_OBJ_ID};

  /**
   * Vast tijdstempelformaat
   */
  public static final SimpleDateFormat TIMESTAMP_FORMAAT = AttributeContentTypes.DATETIME_FORMAT;

  /**
   * Reference to Application
   */
  private Application application;

  private String extensionName;

  private ModuleServer moduleServer;

  /**
   * Object-id van het huidige object
   */
  private String objectId;

  /**
   * Geselecteerd object
   */
  private ObjectWrapper objectWrapper;

  private String activeDataSetName;

  /**
   * Thema van het huidige object
   */
  private String objectTheme;

  /**
   * Inventarisatie panel
   */
  private InventarisatiePanel inventarisatiePanel;

  /**
   * Reference to GPSPhotographyIntegrationTool
   */
  private GPSPhotographyIntegrationTool gpsPhotographyTool;

  /**
   * Reference to GPSPhotographyIntegrationExtension
   */
  private GPSPhotographyIntegrationExtension gpsPhotographyExtension;

  /**
   * Reference to OVFManager
   */
  private OVFManager ovfManager;

  /**
   * Lokale mode
   */
  private boolean localMode;

  /**
   * Measure manager to retrieve textures.
   */
  private MeasureManager measureManager;

  /**
   * Voeg een foto-snapshot toe.
   */
  public void addPhotoSnapshot() {

    // The tool and the extension are tried one after the other, each in its own try, so a failure
    // in one still lets the other add its photo.
    GPSPhotography tool;
    if ((tool = getGPSPhotographyTool()) != null) {
      try {
        // Voeg foto toe aan inventarisatie object
        gpsPhotographyTool.setFotoInInventarisatieSuite(objectTheme, objectId,
            tool.getSelectedPhoto());
      } catch (Exception e) {
        Message.printError("InventorySuiteClient", e, "Error adding photo snapshot (Tool)");
      }
    }

    I_GPSPhotography photoExtension;
    if ((photoExtension = getGPSPhotographyExtension()) != null) {
      try {
        // Voeg foto toe aan inventarisatie object
        gpsPhotographyExtension.setFotoInInventarisatieSuite(objectTheme, objectId,
            (Photo) (Object) photoExtension.getPhotoList().getSelectedPhoto());
      } catch (Exception e) {
        Message.printError("InventorySuiteClient", e, "Error adding photo snapshot (Extension)");
      }
    }
  }

  /**
   * Removes every regular file in the directory whose name starts with the prefix. The cyclo entry
   * is removed before the file, so a failed removal leaves the file on disk. Subdirectories are
   * skipped.
   */
  private void removePhotoCycloFiles(String theme, String selectedObjectId, File directory,
                                     String prefix) throws Exception {
    File[] files = directory.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file;
      if ((file = files[i]).isFile()) {

        String name = file.getName();
        if (name.startsWith(prefix)) {
          removePhotoCyclo(theme, selectedObjectId, name);
          file.delete();
        }
      }
    }
  }

  /**
   * Generate a measure result snapshot.
   * @param application Application
   */
  public static boolean getGenerateMeasureSnapshot(Application application) {
    // Without a mapping extension, measure snapshots count as enabled.
    MappingExtension extension;
    if ((extension = findMappingExtension(application)) != null) {
      return extension.getGenerateMeasureSnapshot();
    }
    return true;
  }

  /**
   * Take a viewer snapshot.
   * @param application Application
   * @param viewer Photo viewer
   * @param overlay Show overlay
   */
  private static BufferedImage takeViewerSnapshot(Application application, IPhotoViewer viewer,
      boolean overlay) {

    // With a mapping extension the snapshot uses its configured pixel size; without one the
    // viewer's fixed snapshot size is used.
    MappingExtension extension;
    if ((extension = findMappingExtension(application)) != null) {
      int w = extension.getSnapshotWidthInPixels();
      int h = extension.getSnapshotHeightInPixels();
      Message.print("InventorySuiteClient", "Get dimension snapshot (w=" + w + ", h=" + h +
         ",o=" + overlay + ")");
      return viewer.getDimensionSnapshot(w, h, overlay, true);
    }
    else {
      Message.print("InventorySuiteClient", "Get fixed snapshot");
      return viewer.getFixedSnapshot(overlay, true);
    }
  }

  /**
   * Bewaar snapshots van de panorama viewer.
   * @param updateSelection Selection update flag
   * @param withTexture Generate texture
   * @param snapshotMode Snapshots only mode
   */
  public void addPanoramaSnapshots(IPanoramaViewer panoramaViewer, boolean updateSelection,
                                   boolean withTexture, boolean snapshotMode) {

    Message.printDebug("InventorySuiteClient", "addPanoramaSnapshots (" + updateSelection + ")");

    try {
      // Verificatie object-id en thema uitvoeren?
      String selectedObjectId = getVerifyInventory() ?
          getSelectedObjectId() : objectId;

      // Object-id gevonden?
      if (selectedObjectId == null) {
        Message.printError("InventorySuiteClient", "No object id found!");
        return;
      }

      // Controleer: bestaat inventarisatie directory?
      String dataDir = buildPath(selectedObjectId);
      File invDir;
      // mkdir creates only the last path element, so the parent directory must already exist.
      if (!(invDir = new File(dataDir)).exists()) {
        if (!invDir.mkdir()) {
          Message.printError("InventorySuiteClient",
             "Can't create directory '" + invDir.getPath() + "'" );
          return;
        }
      }

      // Naam van snapshots
      String measurePrefix = AssetInventoryNames.getMeasurePrefixName(selectedObjectId);
      String texturePrefix = AssetInventoryNames.getTexturePrefixName(selectedObjectId);

      // Verwijder alle wel bestaande measure en texture snapshots
      if (!snapshotMode) {
        removePhotoCycloFiles(objectTheme, selectedObjectId, invDir, measurePrefix);
        removePhotoCycloFiles(objectTheme, selectedObjectId, invDir, texturePrefix);
      }

      // Generate measure image?
      if (snapshotMode || getGenerateMeasureSnapshot(application)) {

        // Haal panorama viewer op
        File file = null;
        if (panoramaViewer == null) {
          panoramaViewer = PanoramaExtensionUtils.getDefaultPanoramaViewer(application);
        }

        // View succesvol opgehaald?
        if (panoramaViewer != null) {

          // Overlay mode
          Application app;
          MappingExtension extension;
          // Overlay mode 1 takes one image with overlay, 2 takes two images (with and without
          // overlay), and any other value takes one image without. It is 0 when there is no
          // mapping extension.
          int overlayMode = (extension = findMappingExtension(app = getApplication())) != null ?
              extension.getSnapshotOverlay() : 0;

          Message.print("InventorySuiteClient", "Snapshot overlay option = " + overlayMode);
          boolean overlay = (overlayMode == 1);
          boolean duplicate = (overlayMode == 2);

          Coord2dDouble coordinate;
          String crs;

          // Loop door alle foto-objecten heen
          int count = panoramaViewer.getPhotoViewerCount();
          for (int i = 0; i < count; i++) {

            IPhotoViewer photoViewer;
            if ((photoViewer = panoramaViewer.getPhotoViewer(i)) != null) {
              boolean photoLocation = false;

              String photoId = photoViewer.getPhotoId();
              Message.print("InventorySuiteClient", "Photo-id : " + photoId);
              // A viewer with no photo id has no map object, so the view position and view CRS are
              // used instead of the object's centroid and dataset CRS.
              if (photoId == null) {
                photoLocation = true;
              }

              if (photoLocation) {
                OPoint3D viewPosition = photoViewer.getSpatialViewer().getViewPosition();
                coordinate = new Coord2dDouble(viewPosition.getX(), viewPosition.getY());
                crs = photoViewer.getSpatialViewer().getViewCRS();
              }
              else {
                // Haal coordinaat en CRS van opgehaald object op
                coordinate = photoViewer.getMapObject().getObject().getSpatialObject().getCentroid();
                crs =
                    photoViewer.getMapObject().getDataSet().getDataSetDescription().getCRS();
              }
              // Coordinaat opgehaald?
              if (coordinate == null) {
                Message.print("InventorySuiteClient", "Coordinate is 'null'");
              }
              else {
                // Pan en fov
                double pan = photoViewer.getPan();
                double fov = photoViewer.getFOV();

                // One timestamp and one WGS coordinate are shared by all images taken for this
                // viewer.
                String now = AttributeContentTypes.getDateFormat().format(new Date());
                com.torvibex.orbit.core.coordinate.Coordinate coordWGS = coordToWGS(crs,
                    coordinate);

                if (snapshotMode) {
                  String snapshotPrefix = AssetInventoryNames.getSnapshotPrefixName(selectedObjectId);
                  if (!duplicate) {
                    BufferedImage image = takeViewerSnapshot(getApplication(), photoViewer, overlay);

                    File snapshotFile = AssetUtils.getNextImageFile(invDir, snapshotPrefix);
                    Message.print("InventorySuiteClient", "Location image (snapshot) : " +
                        snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    // 'file' records the image the photo panel shows at the end. Across the loop
                    // the last assignment wins.
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                  else {
                    BufferedImage image =
                        takeViewerSnapshot(getApplication(), photoViewer, true);

                    // A new file name is requested for each image, so the two copies do not
                    // overwrite each other.
                    File snapshotFile = AssetUtils.getNextImageFile(invDir, snapshotPrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (snapshot with overlay) : " + snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    // In duplicate snapshot mode the panel gets the overlay image. The image
                    // without overlay is stored but not assigned to 'file'.
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);

                    image = takeViewerSnapshot(getApplication(), photoViewer, false);

                    snapshotFile = AssetUtils.getNextImageFile(invDir, snapshotPrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (snapshot without overlay) : " + snapshotFile.getPath());
                    photoName = snapshotFile.getName();
                    setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                }
                else {
                  if (!duplicate) {

                    BufferedImage image = takeViewerSnapshot(getApplication(), photoViewer, overlay);
                    // foto snapshot toevoegen aan inventarisatie object
                    File snapshotFile = AssetUtils.getNextImageFile(invDir, measurePrefix);
                    Message.print("InventorySuiteClient", "Location image (measure) : " +
                        snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                  else {

                    BufferedImage image = takeViewerSnapshot(getApplication(), photoViewer, true);
                    // foto snapshot toevoegen aan inventarisatie object
                    File snapshotFile = AssetUtils.getNextImageFile(invDir, measurePrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (measure with overlay) : " + snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    // In duplicate measure mode the overlay image is not assigned to 'file'. The
                    // image without overlay, stored next, is the one shown.
                    setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);

                    // Create measure snapshot without overlay.
                    image = takeViewerSnapshot(getApplication(), photoViewer, false);

                    // foto snapshot toevoegen aan inventarisatie object
                    snapshotFile = AssetUtils.getNextImageFile(invDir, measurePrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (measure without overlay) : " + snapshotFile.getPath());
                    photoName = snapshotFile.getName();
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                }

                // Generate texture?
                if (withTexture) {
                  // The texture image is stored next to the measure images under its own prefix.
                  // It never becomes the image the panel shows.
                  Project project = panoramaViewer.getProject();
                  BufferedImage image = TextureUtils.getTexture(measureManager, project, photoViewer);

                  // foto snapshot toevoegen aan inventarisatie object
                  File snapshotFile = AssetUtils.getNextImageFile(invDir, texturePrefix);
                  Message.print("InventorySuiteClient", "Location image (texture) : " +
                      snapshotFile.getPath());
                  String photoName = snapshotFile.getName();
                  setCycloUitsnede(objectTheme, selectedObjectId, photoName, true,
                      pan, fov, now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                }
              }
            }
          }
        }

        // Toon laatste snapshot in het fotopanel
        getPhotoPanel().setDirectory(file);
      }
      else {
        // With measure snapshots disabled, the panel shows the directory and the method returns
        // before the detail panel, selection, labels and map are updated.
        Message.printWarning("InventorySuiteClient", "Generate measure snapshots is disabled!");
        getPhotoPanel().setDirectory(invDir);
        return;
      }

      // Haal dataSet-naam op
      String dataSetName = getDataSetNameByTheme(objectTheme);
      // Toon inventarisatie aan de hand van het thema, de inventarisatie (id) en of er een
      // snapshot is.
      getDetailPanel().getUpdatePanel().toonInventaris(objectTheme, selectedObjectId, true);

      // Verwerking selectie toegestaan?
      if (updateSelection) {
        // Without updateSelection the wrapper from an earlier selection is reused. It may belong
        // to a different object than selectedObjectId.
        objectWrapper = findObject(dataSetName, selectedObjectId);
      }
      // Object wrapper gevonden?
      if (objectWrapper != null) {
        // Positie:
        setPositieInventarisatie(objectWrapper.getObject());
        // Lijst met foto's en cyclo-uitsnedes:
        setLijstMetFotosCyclos(objectTheme, selectedObjectId, objectWrapper.getObject());
        // Doorgeven selectie aan selectie-tool
        getClientManager().getSelectedObjectList().replace(new ObjectWrapper[]{objectWrapper});
        // Genereren Query
        getClientManager().getQueryObjectList().replace(new ObjectWrapper[]{objectWrapper});
      }

      // Labels setzen...
      setLabels(objectTheme, selectedObjectId);
      // Vernieuwen kaart
      repaintMap();
    }
    catch (Exception e) {
      // Errors are only logged. Images written before the failure stay on disk and the caller
      // cannot tell that the call failed.
      Message.printError("InventorySuiteClient", e, "An error occurred while saving panorama " +
          "snapshots.");
    }
  }

  /**
   * Copy a path into the given coordinate model, keeping only the x and y of each coordinate.
   * @param model Target coordinate model
   * @param from Source path
   * @return 2D path
   */
  private static SPath toTwoDimensionalPath(CoordinateModel model, SPath from) {
    // Builds a new path with the same part count and closed flags, but drops z. Example: (10, 20,
    // 5) becomes (10, 20). The source path is left unchanged.
    SPath to = new SPath(model);
    for (int i = 0; i < from.getPartCount(); i++) {
      SPart fromPart;
      Coordinate[] fromPartCoords = (fromPart = from.getPart(i)).listCoordinates();
      Coordinate[] toCoords = new Coordinate[fromPartCoords.length];
      for (int j = 0; j < fromPartCoords.length; j++) {
        Coordinate coordinate = fromPartCoords[j];
        toCoords[j] = new Coord2dDouble(coordinate.getX(), coordinate.getY());
      }
      to.addPart(SPart.fromCoordinates(toCoords, fromPart.isClosed()));
    }
    return to;
  }

  /**
   * Voeg een vlak-object toe.
   *
   * @param paths Geometrie van het object
   */
  public void addObjectArea(String dset, SPath paths) throws Exception {
    // Adds one area with the standard attributes and makes it the current object. The dataset name
    // must exist.
    I_DataSet dataSet;
    if ((dataSet = getOrbitClient().findDataSet(dset)) == null) {
      throw new RuntimeException("Cannot find dataset '" + dset + "'");
    }

    ModelDefinition modelDef = dataSet.getModelDefinition(MODEL_ID);
    SPath[] spaths;
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      Message.print("InventorySuiteClient", "Add object area : 3D-model");
      // In a 3D model the caller's path is changed in place. In a 2D model a converted copy is
      // used and the caller's path is not touched.
      paths.changeCoordinateModel(modelDef.getCoordinateModel());
      spaths = new SPath[]{paths};
    }
    else {
      Message.print("InventorySuiteClient", "Add object area : 2D-model");
      SPath convertedSPath =
          toTwoDimensionalPath(modelDef.getCoordinateModel(), paths);
      spaths = new SPath[]{convertedSPath};
    }

    // Maak nieuw attribuut-array aan
    Date now = new Date();
    String timeStamp = TIMESTAMP_FORMAAT.format(now);
    String user = Start.getUsername();
    // The value order must match aimAttributeNames: create time, last-modified time, last-modified
    // user, create user, ref id.
    Object[] data = new Object[]{
      // Nu...
      timeStamp, timeStamp,
      // Gebruiker
      user, user,
      // Object-id
      "0"
    };
    Object[][] attributes = {data};

    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    long[] ids = AreaOperations.addObjects(dataSet, MODEL_ID, attrSetDef, aimAttributeNames,
        null, objectIdAttributeNames, spaths, attributes);

    // Get OG_OBJ_ID
    long id = ids[0];
    if (localMode) {
      // In local mode the id returned by ovfManager replaces the generated id. This must happen
      // before setObjectId so the panels get the final id.
      id = ovfManager.updateOG_OBJ_ID(dset, id);
    }
    setObjectId("" + id, true);
    inventarisatiePanel.getZoekPanel().refreshZoekPanel();

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dset);
    }
  }

  /**
   * Imports many areas with caller-supplied attribute names and rows, one row per path. Ids are
   * not read back, the current object is left unchanged, and in local mode the object id is not
   * rewritten.
   */
  public void importObjectArea(I_DataSet dataSet, String[] m_attributeName,
      Object[][] m_attributeData, SPath[] m_paths) throws Exception {

    ModelDefinition modelDef = dataSet.getModelDefinition(1L);
    SPath[] spaths = new SPath[m_paths.length];
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      // In a 3D model the caller's paths are changed in place and placed in the new array as the
      // same objects.
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = m_paths[i];
        spaths[i].changeCoordinateModel(modelDef.getCoordinateModel());
      }
    }
    else {
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = toTwoDimensionalPath(modelDef.getCoordinateModel(), m_paths[i]);
      }
    }
    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    AreaOperations.addObjects(dataSet, MODEL_ID, attrSetDef, m_attributeName, null,
        objectIdAttributeNames, spaths, m_attributeData);

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dataSet.getDataSetName());
    }
  }

  /**
   * Voeg een lijn-object toe.
   *
   * @param paths Geometrie van het object
   */
  public void addObjectLine(String dset, SPath paths) throws Exception {
    // Same steps as addObjectArea, but for a line. The model definition is looked up with 1L.
    I_DataSet dataSet;
    if ((dataSet = getOrbitClient().findDataSet(dset)) == null) {
      throw new RuntimeException("Cannot find dataset '" + dset + "'");
    }

    ModelDefinition modelDef = dataSet.getModelDefinition(1L);
    SPath[] spaths;
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      Message.print("InventorySuiteClient", "Add object line : 3D-model");
      paths.changeCoordinateModel(modelDef.getCoordinateModel());
      spaths = new SPath[]{paths};
    }
    else {
      Message.print("InventorySuiteClient", "Add object line : 2D-model");
      SPath convertedSPath =
          toTwoDimensionalPath(modelDef.getCoordinateModel(), paths);
      spaths = new SPath[]{convertedSPath};
    }

    // Maak nieuw attribuut-array aan
    Date now = new Date();
    String timeStamp = TIMESTAMP_FORMAAT.format(now);
    String user = Start.getUsername();
    Object[] data = new Object[]{
      // Nu...
      timeStamp, timeStamp,
      // Gebruiker
      user, user,
      // Object-id
      "0"
    };
    Object[][] attData = {data};

    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    long[] ids = LineOperations.addObjects(dataSet, MODEL_ID, attrSetDef, aimAttributeNames,
        null, objectIdAttributeNames, spaths, attData);

    // Get OG_OBJ_ID
    long id = ids[0];
    if (localMode) {
      id = ovfManager.updateOG_OBJ_ID(dset, id);
    }
    setObjectId("" + id, true);
    inventarisatiePanel.getZoekPanel().refreshZoekPanel();

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dset);
    }
  }

  /**
   * Line counterpart of importObjectArea, with the same rules for attributes, ids and in-place
   * changes to the paths.
   */
  public void importObjectLine(I_DataSet dataSet, String[] m_attributeName,
      Object[][] m_attributeData, SPath[] m_paths) throws Exception {

    ModelDefinition modelDef = dataSet.getModelDefinition(1L);
    SPath[] spaths = new SPath[m_paths.length];
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = m_paths[i];
        spaths[i].changeCoordinateModel(modelDef.getCoordinateModel());
      }
    }
    else {
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = toTwoDimensionalPath(modelDef.getCoordinateModel(), m_paths[i]);
      }
    }
    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    LineOperations.addObjects(dataSet, MODEL_ID, attrSetDef, m_attributeName, null,
        objectIdAttributeNames, spaths, m_attributeData);

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dataSet.getDataSetName());
    }
  }

  /**
   * Voeg een punt-object toe.
   *
   * @param coordinates Coordinaat-array
   */
  public void addObjectPoint(String dset, Coordinate[] coordinates) throws Exception {

    // Adds one point object from the given coordinates and makes it the current object.
    I_DataSet dataSet;
    if ((dataSet = getOrbitClient().findDataSet(dset)) == null) {
      throw new RuntimeException("Cannot find dataset '" + dset + "'");
    }

    Date now = new Date();
    String timeStamp = TIMESTAMP_FORMAAT.format(now);
    String user = Start.getUsername();
    Object[] data = new Object[]{
      // Nu...
      timeStamp, timeStamp,
      // Gebruiker
      user, user,
      // Object-id
      "0"
    };
    Object[][] attData = {data};

    ModelDefinition modelDef = dataSet.getModelDefinition(MODEL_ID);

    Coordinate[] coords = new Coordinate[coordinates.length];
    // In a 3D model the coordinates are copied by reference and not moved to the model's
    // coordinate model, unlike area and line paths.
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      Message.print("InventorySuiteClient", "Add object point : 3D-model");
      for (int i = 0; i < coords.length; i++) {
        coords[i] = coordinates[i];
      }
    }
    else {
      Message.print("InventorySuiteClient", "Add object point : 2D-model");
      for (int i = 0; i < coords.length; i++) {
        Coordinate coordinate = coordinates[i];
        // For a 2D model only x and y are kept. Example: (10, 20, 5) becomes (10, 20).
        coords[i] = new Coord2dDouble(coordinate.getX(), coordinate.getY());
      }
    }

    // Creeer nieuw point object
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    long[] ids = PointOperations.addObject(dataSet, MODEL_ID, attrSetDef, aimAttributeNames, null,
        objectIdAttributeNames, coords, attData);

    // Get OG_OBJ_ID
    long id = ids[0];
    if (localMode) {
      id = ovfManager.updateOG_OBJ_ID(dset, id);
    }
    setObjectId("" + id, true);
    inventarisatiePanel.getZoekPanel().refreshZoekPanel();

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dset);
    }
  }

}
