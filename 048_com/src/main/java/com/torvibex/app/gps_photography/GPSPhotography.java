/*
 * Sets up the GPS photography module for an application. It resolves the user data folder through
 * Settings and creates the media/pictures folder tree beneath it. It then builds the tag, import,
 * import history and attribute managers, the three map editing functions, the control center, the
 * mouse manager and the map overlay, each given this module or one of the folders. After
 * construction the object serves as a hub: getters hand out the folders and parts, and the photo
 * list, selected photo, control panel and selected tag are read through the control center. Any
 * exception during setup is logged, and the fields not yet assigned stay null.
 */
package com.torvibex.app.gps_photography;

import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.SideBarContent;
import com.torvibex.app.gps_photography.function.EditHeadingFunction;
import com.torvibex.app.gps_photography.function.EditPositionFunction;
import com.torvibex.app.gps_photography.function.PlacePositionFunction;
import com.torvibex.app.gps_photography.manager.AttributeManager;
import com.torvibex.app.gps_photography.manager.ImportHistoryManager;
import com.torvibex.app.gps_photography.manager.ImportManager;
import com.torvibex.app.gps_photography.manager.MouseManager;
import com.torvibex.app.gps_photography.manager.TagManager;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.overlay.MapcanvasOverlay;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.app.gps_photography.publics.I_GPSPhotography;
import com.torvibex.app.gps_photography.sidebar.ControlCenter;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** 
 * Instantiation of the "GPS Photography" module.
 */
public class GPSPhotography implements I_GPSPhotography {
  /**
   * Parses and formats timestamps written with colons between year, month and day plus a 24-hour
   * time; one static instance is shared by every caller.
   */
  public static final SimpleDateFormat FORMAT_DATE_SANSELAN = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
  /**
   * Day-month-year separated by dashes, with no time part.
   */
  public static final SimpleDateFormat FORMAT_DATE_ORBIT = new SimpleDateFormat("dd-MM-yyyy");

  // Path
  public static final String DEFAULT_CRS = "4326";
  /**
   * Meta mapping placeholder; every path below is built from it and only becomes a real folder
   * when the constructor passes it through Settings.replaceMetaMappings.
   */
  public static final String PATH = "<USERDATAPATH>";
  public static final String PATH_MEDIA = PATH + "/media";
  public static final String PATH_MEDIA_PICTURES = PATH_MEDIA + "/pictures";
  public static final String PATH_MEDIA_PICTURES_SETTINGS = PATH_MEDIA_PICTURES + "/settings";
  public static final String PATH_MEDIA_PICTURES_IMPORT = PATH_MEDIA_PICTURES + "/import";
  public static final String PATH_MEDIA_PICTURES_IMPORT_HISTORY = PATH_MEDIA_PICTURES_IMPORT + "/history";
  public static final String PATH_MEDIA_PICTURES_DATA = PATH_MEDIA_PICTURES + "/data";
  public static final String PATH_MEDIA_PICTURES_DATA_IMAGES = PATH_MEDIA_PICTURES_DATA + "/images";
  public static final String PATH_MEDIA_PICTURES_PROJECT = PATH_MEDIA_PICTURES + "/project";
  public static final String PATH_MEDIA_PICTURES_PROJECT_IMAGES = PATH_MEDIA_PICTURES_PROJECT + "/images";

  // Files
  public static final String FILE_TAGS = "tags.xml";
  public static final String FILE_IMPORT = "import.xml";

  // Application
  private Application application;

  // Paths
  private File picturesPath;
  /**
   * These are set only when the user data folder exists; otherwise they stay null and their
   * getters return null.
   */
  private File settingsPath;
  private File importPath;
  private File importHistoryPath;
  private File dataPath;
  private File dataImagesPath;
  private File projectImagesPath;

  // Managers
  private ControlCenter controlCenter;
  private TagManager tagManager;
  private ImportManager importManager;
  private ImportHistoryManager importHistoryManager;
  private AttributeManager attributeManager;
  private MouseManager mouseManager;

  // Overlay on mapcanvas
  private MapcanvasOverlay mapcanvasOverlay;

  // Functions
  private PlacePositionFunction placePositionFunction;
  private EditPositionFunction editPositionFunction;
  private EditHeadingFunction editHeadingFunction;

  /**
   * Creates the GPS Photography module: the folders, managers, functions, control center and map overlay.
   * 
   * @param application The application, must not be <code>null</code>
   */
  public GPSPhotography(Application application) {
    // Stored first because getViewportComponent, called further down in this constructor, reads
    // the desktop through it.
    this.application = application;
    try {
      String pathPrefix = PATH;
      File path = new File(Settings.replaceMetaMappings(pathPrefix));

      // Nothing is created when the resolved user data folder is missing; all path fields then
      // stay null and the managers below receive null folders.
      if (path.exists()) {
        File pathMedia = new File(Settings.replaceMetaMappings(PATH_MEDIA));
        // File.mkdir creates one level only and its result is ignored, so each parent must be made
        // before its children: media, pictures, then settings, import, import history, data and
        // project, with the two images folders last. Reordering these blocks would leave child
        // folders uncreated on a first run.
        if (!pathMedia.exists()) {
          pathMedia.mkdir();
        }

        File pathPictures = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES));
        if (!pathPictures.exists()) {
          pathPictures.mkdir();
        }

        File pathPicturesMaps = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_SETTINGS));
        if (!pathPicturesMaps.exists()) {
          pathPicturesMaps.mkdir();
        }

        File pathPicturesImport = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_IMPORT));
        if (!pathPicturesImport.exists()) {
          pathPicturesImport.mkdir();
        }

        File pathPicturesImportHistory = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_IMPORT_HISTORY));
        if (!pathPicturesImportHistory.exists()) {
          pathPicturesImportHistory.mkdir();
        }

        File pathPicturesData = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_DATA));
        if (!pathPicturesData.exists()) {
          pathPicturesData.mkdir();
        }

        File pathPicturesProject = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_PROJECT));
        if (!pathPicturesProject.exists()) {
          pathPicturesProject.mkdir();
        }

        File pathPicturesDataImages = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_DATA_IMAGES));
        if (!pathPicturesDataImages.exists()) {
          pathPicturesDataImages.mkdir();
        }

        File pathPicturesProjectImages = new File(Settings.replaceMetaMappings(PATH_MEDIA_PICTURES_PROJECT_IMAGES));
        if (!pathPicturesProjectImages.exists()) {
          pathPicturesProjectImages.mkdir();
        }

        // Fields are assigned only after every folder was tried; settingsPath takes the settings
        // folder held in the local variable named pathPicturesMaps.
        this.picturesPath = pathPictures;
        this.settingsPath = pathPicturesMaps;
        this.importPath = pathPicturesImport;
        this.importHistoryPath = pathPicturesImportHistory;
        this.dataPath = pathPicturesData;
        this.dataImagesPath = pathPicturesDataImages;
        this.projectImagesPath = pathPicturesProjectImages;
      }
      // picturesPath is non-null exactly when the block above ran, so this reports whether the
      // folder tree was set up.
      if (picturesPath != null) {
        Message.print("GPSPhotography", "Path to the folder with 'pictures' is '" + picturesPath + "'");
      } else {
        Message.printError("GPSPhotography", "No path to the folder with 'pictures' created!");
      }

      // Managers are built before the functions and the control center, each taking its folder as
      // resolved above, possibly null.
      tagManager = new TagManager(dataPath);
      importManager = new ImportManager(importPath);
      importHistoryManager = new ImportHistoryManager(importHistoryPath);
      attributeManager = new AttributeManager();

      // One function group from the desktop is shared by the three editing functions, each also
      // given the map viewport component.
      StandardFunctionGroup functionGroup = this.application.getDesktop().getStandardFunctionGroup();
      placePositionFunction = new PlacePositionFunction(this, functionGroup, getViewportComponent());
      editPositionFunction = new EditPositionFunction(this, functionGroup, getViewportComponent());
      editHeadingFunction = new EditHeadingFunction(this, functionGroup, getViewportComponent());

      // Built after the managers and functions, so getters such as getTagManager already return
      // them by the time the control center receives this module.
      controlCenter = new ControlCenter(this);

      mouseManager = new MouseManager(this);

      mapcanvasOverlay = new MapcanvasOverlay(this);
      Message.print("GPSPhotography", "Overlay on mapcanvas is created");

    } catch (Exception e) {
      // Catches any failure during setup, logs it and lets construction finish; every field
      // assigned after the failing step remains null.
      Message.printError("GPSPhotography", e, "Error while creating a GPS Photography sidebar component");
    }
  }

  /**
   * @return The component of the control center.
   */
  public JComponent getComponent() {
    // Delegates to the control center, so it throws NullPointerException if setup failed before
    // the control center was created.
    return controlCenter.getComponent();
  }

  /**
   * Returns the map as a viewport component. Useful for such functions as
   * selecting an object.
   * 
   * @return The map viewport component.
   */
  public I_ViewportComponent getViewportComponent() {
    // Read from the desktop on every call rather than cached in a field.
    return application.getDesktop().getViewportComponent();
  }

  /**
   * @return The application
   */
  public Application getApplication() {
    return application;
  }


  /**
   * Repaints the map viewport.
   */
  public void repaintMap() {
    // Invalidates the viewport first, then asks Swing to repaint the component that shows it.
    I_ViewportComponent viewportComponent = application.getDesktop().getViewportComponent();
    viewportComponent.getViewport().invalidate();
    viewportComponent.getComponent().repaint();
  }

  public File getPicturesPath() {
    return picturesPath;
  }

  public File getSettingsPath() {
    return settingsPath;
  }

  public File getImportPath() {
    return importPath;
  }

  public File getImportHistoryPath() {
    return importHistoryPath;
  }

  public File getDataPath() {
    return dataPath;
  }

  public File getDataImagesPath() {
    return dataImagesPath;
  }

  public File getProjectImagesPath() {
    return projectImagesPath;
  }

  public ControlCenter getControlCenter() {
    return controlCenter;
  }

  public TagManager getTagManager() {
    return tagManager;
  }

  public ImportManager getImportManager() {
    return importManager;
  }

  public ImportHistoryManager getImportHistoryManager() {
    return importHistoryManager;
  }

  public AttributeManager getAttributeManager() {
    return attributeManager;
  }

  public MouseManager getMouseManager() {
    return mouseManager;
  }

  public MapcanvasOverlay getMapcanvasOverlay() {
    return mapcanvasOverlay;
  }

  public PlacePositionFunction getPlacePositionFunction() {
    return placePositionFunction;
  }

  public EditPositionFunction getEditPositionFunction() {
    return editPositionFunction;
  }

  public EditHeadingFunction getEditHeadingFunction() {
    return editHeadingFunction;
  }

  @Override
  public PhotoList<Photo> getPhotoList() {
    // The photo list and selection come from the control center's photo browser; this module holds
    // no copy of them.
    return controlCenter.getPhotoBrowser().getPhotoList();
  }

  @Override
  public Photo getSelectedPhoto() {
    return controlCenter.getPhotoBrowser().getSelectedPhoto();
  }

  @Override
  public JPanel getControlPanel() {
    return controlCenter.getControlPanel();
  }

  @Override
  public void setAsSelected() {
    try {
      // Asks the application to show the photos media library item; a failure is only printed as a
      // stack trace, so callers are not told.
      application.doAction("showLibraryItem",
          new Object[] {"LIBRARY_MEDIA", SideBarContent.MEDIA_TYPE_PHOTOS});
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public String getSelectedTag() {
    return controlCenter.getSelectedTag();
  }
}
