/*
 * Manages geotagged photos for the application in one of two storage modes, fixed once in
 * createExtension: a module server reached with numbered DataObject requests (slot 0 holds the
 * request code), or a file-format mode where an OVFManager does the same work locally.
 * createExtension must run first because it sets the mode, the lists and the panel; openExtension
 * then loads themes, builds the popup item, registers this object as a selection module and
 * dataset listener, and adds the wizard and tab only when a license was obtained. loadThemes fills
 * the theme lists from a configured comma list or a theme provider and splits the default folder's
 * photos into numbered groups of 100. addToPopup and actionPerformed work together to open the
 * selected photo's file.
 */
package com.torvibex.app.ext.gps_fotografie;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.gps_fotografie.client.GPSFotografiePanel;
import com.torvibex.app.ext.gps_fotografie.client.Procedures;
import com.torvibex.app.ext.gps_fotografie.file_formats.FileFormatsParameters;
import com.torvibex.app.ext.gps_fotografie.file_formats.OVFManager;
import com.torvibex.app.ext.gps_fotografie.publics.I_GPSPhotography;
import com.torvibex.app.ext.gps_fotografie.publics.I_ThemeProvider;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.ext.orbit.publics.SelectionModule;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GPSFotografieClient extends AbstractExtension implements I_GPSPhotography ,  SelectionModule ,  AppExtension ,  I_DataSetListener ,  ActionListener {

   /**
    * Wizard key that openExtension registers for operators and that activateWizard matches to
    * start the photo import.
    */
   public static String WIZARD_IMPORT_PHOTOS = "import_photos";

   /**
    * Key for the default photo folder name; getDefaultMap falls back to "Alles" when it is absent.
    */
   public static final String DEFAULT_PHOTO_FOLDER = "DEFAULT.PHOTO.FOLDER";
   /**
    * Key for the photo dataset; getPhotolocatorDataSetName applies a different default in each
    * storage mode.
    */
   public static final String PHOTOLOCATOR_DATASETNAME = "PHOTOLOCATOR.DATASETNAME";
   /**
    * Key for a comma-separated theme list; when set it takes precedence over the theme provider in
    * loadThemes.
    */
   public static final String LIST_THEMES = "LIST.THEMES";
   public static final String PATH_MAP_PHOTOS = "PATH.MAP.PHOTOS";
   public static final CoordinateModel CMODEL = CoordinateModel.CM_2D;
   public static long MODEL_ID = 1;
   public static String[] KEY_ATTRIBUTES_GPS_PHOTOS = new String[]{"ID"};
   public static final String[] ATTRIBUTES_GPS_PHOTOS = new String[]{"Name", "Image", "Orientation", "Oriented", "Theme", "Created"};
   private Application application;
   private String extensionName;
   private String extensionType;
   private UserLevel userLevel;
   private ModuleServer moduleServer;
   private DataObjectMap dataObjectMap;
   private LicenseRequest licenseRequest;
   private I_ClientManager clientManager;
   private GPSFotografiePanel panel;
   private JMenuItem showPhotoMenuItem;
   private Procedures procedures;
   /**
    * Themes offered for browsing: the sorted configured or provider themes, followed by either the
    * default folder or its numbered groups.
    */
   private List<String> themes;
   /**
    * Themes a photo can be moved to: the same sorted themes plus the default folder name, but
    * never the numbered groups.
    */
   private List<String> changeThemes;
   /**
    * True only when loadDefaultMaps produced groups, that is when the default folder held at least
    * 100 photos.
    */
   private boolean defaults;
   /**
    * Maps each generated group name, for example "Alles 01", to up to 100 photo files; stays null
    * until loadThemes runs.
    */
   private HashMap<String, ArrayList<String>> defaultMapPhotos;
   private OVFManager ovfManager;
   /**
    * Chooses between the module server (false) and the OVF manager (true) in nearly every data
    * method below.
    */
   private boolean fileFormatsEnabled;

   /**
    * Wraps the raw service, security level and key into the types the main overload expects and
    * forwards the remaining arguments.
    */
   public void createExtension(Application a, I_Service s, String n, String l, String t, int sl, DataKey k, Properties p)
           throws Exception {
       createExtension(n, a, new ModuleServer(s), t, new UserLevel(sl), new DataObjectMap(k), p);
   }

   public void createExtension(String n, Application a, ModuleServer s, String t, UserLevel l, DataObjectMap d, Properties p)
           throws Exception {
       this.application = a;
       this.extensionName = n;
       this.extensionType = t;
       this.userLevel = l;
       this.moduleServer = s;
       this.dataObjectMap = d;
       // A failed license lookup leaves licenseRequest null, which later makes openExtension skip
       // both the import wizard and the tab.
       try {
           this.licenseRequest = new LicenseRequest("220", "GPS Photography", null);
       }
       catch (Exception e) {
           Message.printWarning("GPSFotografieClient", "Failed to load the license of the 'gps photography' extension");
           this.licenseRequest = null;
       }
       // The lists are created here so that loadThemes can clear and refill them on every later
       // call.
       this.themes = new ArrayList<String>();
       this.changeThemes = new ArrayList<String>();

       Settings.addLanguage(p);

       // The storage mode is decided once from the configuration and is not re-read afterwards.
       this.fileFormatsEnabled = FileFormatsParameters.tablesOrFileFormats(this.dataObjectMap);

       Message.print("GPSFotografieClient", "Use file-formats :  " + this.fileFormatsEnabled);

       if (this.fileFormatsEnabled == true) {

           Message.print("GPSFotografieClient", "Create OVF-manager");
           // The OVF manager exists only in file-format mode; each use of it below is guarded by
           // fileFormatsEnabled.
           this.ovfManager = new OVFManager(this, this.dataObjectMap);
       }


       // The panel is built last so that, when it is constructed, the client already holds its
       // configuration, mode and lists.
       this.panel = new GPSFotografiePanel(this);
   }

   public void setComboBoxThemas() {
      this.panel.setComboboxThemas();
   }

   /**
    * In table mode this returns the configured dataset name after meta-mapping replacement; in
    * file mode it resolves the configured .ovf path to a canonical path. Any exception is logged
    * and null is returned, which callers such as getDatabaseConnectionName treat as not found.
    */
   public String getPhotolocatorDataSetName() {
      String name = null;
      try {
          if (this.fileFormatsEnabled == false) name = Settings.replaceMetaMappings(this.dataObjectMap.getString(PHOTOLOCATOR_DATASETNAME, "gps_photos"));
          else {
             String path = Settings.replaceMetaMappings(this.dataObjectMap.getString(PHOTOLOCATOR_DATASETNAME, "<SYSTEMPATH>/../data/gps_photos/gps_photos.ovf"));

             File file = new File(path);
             name = file.getCanonicalPath();
          }
      }
      catch (Exception e) {
         Message.printError("GPSFotografieClient", e, "Error while get datasetname.");
      }

      return name;
   }

   /**
    * Delegates to getPathMapPhotos and swallows its exceptions, so callers receive null instead of
    * an error when the path cannot be obtained.
    */
   public String getPhotoURLPrefix() {
      String path = null;
      try {

         path = getPathMapPhotos();
       }
      catch (Exception e) {
         Message.printError("GPSFotografieClient", e, "Error while get path with photos");
      }

      Message.print("GPSFotografieClient", "Path photos : " + path);

      return path;
   }

   public String getDefaultMap() {
      return this.dataObjectMap.getString(DEFAULT_PHOTO_FOLDER, "Alles");
   }

   /**
    * Builds a transform from the given CRS code to EPSG 4326 (WGS 84) for each call and applies it
    * to one coordinate.
    */
   public Coordinate coordToWGS(String coord, Coordinate c) {
      CRSTransform crs = new CRSTransform(coord, "4326");
      return crs.transform(c);
   }

   public String getExtensionName() {
      return this.extensionName;
   }

   public String getExtensionType() {
      return this.extensionType;
   }

   public void saveToWorkspace(String location, DataKey key) {
   }

   public void loadFromWorkspace(String location, DataKey key) {
   }

   public Object getComponent(String k) {
      return null;
   }

   /**
    * procedures is only set in openExtension, so this relies on the extension having been opened;
    * names other than the import key are ignored.
    */
   public void activateWizard(String wizardName) {
      if (wizardName != null) {
         if (wizardName.equals(WIZARD_IMPORT_PHOTOS)) {
            this.procedures.importFotos();
         }

      }
   }

   public void openExtension() throws Exception {
      try {
          // In file-format mode the photo dataset is added through the OVF manager before the
          // themes and panel are set up.
          if (this.fileFormatsEnabled) this.ovfManager.addDataSetGPSPhotos();

          this.loadThemes();
          this.panel.initialiseren();

          this.showPhotoMenuItem = OrbitComponents.createMenuItem(
                  Settings.getLanguage("gps_fotografie.show.photo.popup", "Show photo"));
          this.showPhotoMenuItem.addActionListener(this);

          // Registration lets the client manager call addToPopup for map selections and lets the
          // orbit client report dataset events.
          this.getOrbitModuleClient().getClientManager().addSelectionModule(this);
          this.getOrbitClient().addDataSetListener(this);
      }
      catch (Exception e) {
         Message.printError("GPSFotografieClient", e, "Error bij openen photolocator.");
      }

      this.procedures = new Procedures(this);
      if (this.licenseRequest != null) {
         UserLevel l = this.userLevel;
         WizardGroup wizardGroup = this.getWorkspace().getDefaultWizardGroup();
         Object level = l;
         GPSFotografieClient controler = this;
         // The import wizard is offered only to users at operator level or above, while the tab is
         // added for every licensed user.
         if (((UserLevel) level).atLeast(UserLevel.OPERATOR)) {
            wizardGroup.addProcedure(
                    new WizardDeclaration(controler.extensionName, wizardGroup, WIZARD_IMPORT_PHOTOS, Settings.getLanguage("gps_fotografie.wizard.import.photos", "Import photos")));
         }

         PluginPanel plugin = (new PluginPanel(this, this.panel.getComponent()))
                 .setLabel(Settings.getLanguage("gps_fotografie.tab.name", "GPS Fotografie"));
         this.getWorkspace().getTabArea().addPanel(plugin);
      }
   }

   public void closeExtension() throws Exception {
      // Removes every tab panel this extension added in openExtension.
      this.getWorkspace().getTabArea().removeAll(this);
   }

   /**
    * The manager is cached after the first successful lookup; a null result is not cached, so
    * later calls retry the lookup.
    */
   public I_ClientManager getClientManager() {
      if (this.clientManager == null) {
         this.clientManager = this.getOrbitModuleClient().getClientManager();
         if (this.clientManager == null) {
            Message.printWarning("GPSFotografieClient", "Client Manager is null");
            return null;
         }
      }

      return this.clientManager;
   }

   /**
    * Table mode finds the dataset through the client manager's holders, file mode asks the orbit
    * client directly by name. A missing dataset raises an exception that is caught and logged
    * here, so callers only ever see null.
    */
   public I_DataSet getDataSet(String dataSetName) {
       I_DataSet dataSet = null;

       try {

           if (this.fileFormatsEnabled == false) {

               I_DataSetHolder dataSetHolder = this.getClientManager().findDataSet(dataSetName);
               if (dataSetHolder == null) {
                   throw new RuntimeException("Failed to find object dataset: '" + dataSetName + "'");
               }

               dataSet = dataSetHolder.getDataSet();
           } else {

               I_DataSet ds = this.getOrbitClient().findDataSet(dataSetName);
               if (ds == null) throw new RuntimeException("Failed to find object dataset: '" + dataSetName + "'");

               dataSet = ds;
           }
       } catch (Exception e) {
           Message.printError("GPSFotografieClient", e, "Error while get dataset.");
       }

      return dataSet;
   }

   public Application getApplication() {
      return this.application;
   }

   public Workspace getWorkspace() {
      return this.getApplication().getWorkspace();
   }

   public I_OrbitClient getOrbitClient() {
      return this.getApplication().getOrbitClient();
   }

   public Procedures getProcedures() {
       return this.procedures;
   }

   public DataObjectMap getProperties() {
      return this.dataObjectMap;
   }

   public I_OrbitModuleClient getOrbitModuleClient() {
      // The "orbit" extension is assumed present and of this type; the cast fails otherwise.
      return (I_OrbitModuleClient)this.getApplication().getExtension("orbit");
   }

   /**
    * loadThemes treats a null result as meaning no theme provider is available.
    */
   private I_ThemeProvider getThemeProvider() {
      return (I_ThemeProvider)this.getApplication().findExtension("inventory_suite");
   }

   /**
    * Copies the original file into the theme's photo folder under the new name and returns the
    * stored image path, or null when the backend returns none. Table mode sends request code 0
    * with the bytes, theme and new name; file mode hands the same data to the OVF manager.
    */
   public String importPhotoInMap(String themaName, String oorspronkelijk, String nieuw) throws Exception {
      DataObject q = new DataObject(4);
      q.setInt(0, 0);

       // Reading happens before the mode branch because both backends need the raw bytes.
       byte[] bytes = FileSystem.readFile(oorspronkelijk);

       if (bytes == null)
           throw new RuntimeException("Fout bij het omzetten van de file naar bytes.");

       q.setArray(1, bytes);
       q.setString(2, themaName);
       q.setString(3, nieuw);

       String image = null;

      if (this.fileFormatsEnabled == false) {

         DataObject r = this.moduleServer.process(this.getGemeenteNIS(), q);

         image = r.getString(0);
      }
      else {

         image = this.ovfManager.importPhotoInFolder(bytes, themaName, nieuw);
      }

      if (image == null)
         return null;

      // Forward slashes become backslashes, so "/a/b.jpg" is returned as "\a\b.jpg";
      // importPhotoInTabel converts them back before storing.
      image = MetaMappings.replace(image, "/", "\\");

      Message.print("GPSFotografieClient", "Nieuw 'image' van de foto : " + image);

      return image;
   }

   /**
    * Records one photo row. Table mode resolves the connection and table from the photo dataset
    * and sends request code 5 with eleven slots, the orientation flag as 1 or 0, and X and Y of
    * the location. File mode passes the same values to the OVF manager with the flag as the string
    * "1" or "0".
    */
   public void importPhotoInTabel(String name, String image, double orientatie, boolean georiented, String theme, String created, Coordinate loc) throws Exception {
       if (this.fileFormatsEnabled == false) {
           String databaseConnectionName = this.getDatabaseConnectionName();
           if (databaseConnectionName == null)
               throw new RuntimeException("Failed to find database connection name");

           String tableName = this.getTableName();
           if (tableName == null)
               throw new RuntimeException("Failed to find table name");

           int iGeOrien = 0;
           if (georiented) iGeOrien = 1;
           // Reverses the backslash form produced by importPhotoInMap so the stored path uses
           // forward slashes.
           image = Strings.replaceChar(image, '\\', "/");

           DataObject q = new DataObject(11);
           q.setInt(0, 5);
           q.setString(1, databaseConnectionName);
           q.setString(2, tableName);
           q.setString(3, name);
           q.setString(4, image);
           q.setDouble(5, orientatie);
           q.setInt(6, iGeOrien);
           q.setString(7, theme);
           q.setString(8, created);
           q.setDouble(9, loc.getX());
           q.setDouble(10, loc.getY());
           this.moduleServer.process(this.getGemeenteNIS(), q);
       } else {
           int iGeOrien = 0;
           if (georiented) iGeOrien = 1;
           image = Strings.replaceChar(image, '\\', "/");

           this.ovfManager.importGPSPhoto(name, image, orientatie, iGeOrien+"", theme, created, loc.getX(), loc.getY());
       }
   }

   /**
    * Builds the relative image path "/<created>/<name>" from the date format of attribute content
    * types, with every dot removed from the formatted date so it forms a single folder segment; a
    * null formatted date gives the folder "noCreated".
    */
   public String getImagePhoto(Photo photo) {
      String name = photo.getName();
       String created = AttributeContentTypes.getDateFormat().format(photo.getCreated());
       if (created == null) created = "noCreated";
       created = MetaMappings.replace(created, ".", "");
       return "/" + created + "/" + name;
   }

   /**
    * Table mode sends request code 1 and reads the path from slot 0 of the reply; file mode asks
    * the OVF manager.
    */
   public String getPathMapPhotos() throws Exception {
       String path = null;

       DataObject q = new DataObject(1);
       q.setInt(0, 1);

       if (this.fileFormatsEnabled == false) {
           DataObject r = this.moduleServer.process(this.getGemeenteNIS(), q);
           path = r.getString(0);
       }
       else {

           path = this.ovfManager.getPathMapPhotos();
       }

       return path;
   }

   /**
    * Resolves the dataset again on each call and reads "DatabaseConnectionName" from its resource
    * info; any missing step returns null, which the table-mode callers turn into an exception.
    */
   private String getDatabaseConnectionName() throws Exception {
      String photolocatorDataSetName = this.getPhotolocatorDataSetName();
      if (photolocatorDataSetName == null) return null;

      I_DataSet theGPSDataSet = this.getDataSet(photolocatorDataSetName);
      if (theGPSDataSet == null) return null;

      Properties resourceInfo = theGPSDataSet.getResourceInfo();
      if (resourceInfo == null) return null;

      String databaseConnectionName = resourceInfo.getProperty("DatabaseConnectionName");
      if (databaseConnectionName == null) return null;

      Message.print("GPSFotografieClient", "Name Database connection : " + databaseConnectionName);

      return databaseConnectionName;
   }

   /**
    * Same lookup chain as getDatabaseConnectionName but reads "TableName.1"; each call repeats the
    * dataset search.
    */
   private String getTableName() throws Exception {
      String photolocatorDataSetName = this.getPhotolocatorDataSetName();
      if (photolocatorDataSetName == null) return null;

      I_DataSet theGPSDataSet = this.getDataSet(photolocatorDataSetName);
      if (theGPSDataSet == null) return null;

      Properties resourceInfo = theGPSDataSet.getResourceInfo();
      if (resourceInfo == null) return null;

      String tableName = resourceInfo.getProperty("TableName.1");
      if (tableName == null) return null;

      Message.print("GPSFotografieClient", "Name Table : " + tableName);

      return tableName;
   }

   /**
    * Table mode sends request code 2 with the theme, connection and table and returns the image
    * names from slot 0 of the reply; file mode lists them through the OVF manager.
    */
   public String[] getFilesPhotos(String themaName) throws Exception {

       if (this.fileFormatsEnabled == false) {

           String databaseConnectionName = this.getDatabaseConnectionName();
           if (databaseConnectionName == null)
               throw new RuntimeException("Failed to find database connection name");

           String tableName = this.getTableName();
           if (tableName == null)
               throw new RuntimeException("Failed to find table name");

           DataObject q = new DataObject(4);
           q.setInt(0, 2);
           q.setString(1, themaName);
           q.setString(2, databaseConnectionName);
           q.setString(3, tableName);

           DataObject r = this.moduleServer.process(this.getGemeenteNIS(), q);
           String[] images = (String[]) r.getArray(0);

           Message.print("GPSFotografieClient", "Number of Photo-files : " + images.length);

           return images;
       } else {

           return this.ovfManager.getFilesGPSPhotos(themaName);
       }
   }

   /**
    * Removes the photo from the panel only; the stored row and file are handled by the
    * four-argument overload.
    */
   @Override
   public void removePhoto(Photo foto) {
      this.panel.removePhoto(foto);
   }

   /**
    * Table mode sends request code 3 identifying the photo by theme, image, name and creation text
    * and returns the server's boolean result; file mode returns the OVF manager's result.
    */
   public boolean removePhoto(String themeName, String image, String name, String created) throws Exception {
       if (this.fileFormatsEnabled == false) {

           String databaseConnectionName = this.getDatabaseConnectionName();
           if (databaseConnectionName == null)
               throw new RuntimeException("Failed to find database connection name");

           String tableName = this.getTableName();
           if (tableName == null)
               throw new RuntimeException("Failed to find table name");

           DataObject q = new DataObject(7);
           q.setInt(0, 3);
           q.setString(1, themeName);
           q.setString(2, image);
           q.setString(3, name);
           q.setString(4, created);
           q.setString(5, databaseConnectionName);
           q.setString(6, tableName);

           DataObject r = this.moduleServer.process(this.getGemeenteNIS(), q);
           return r.getBoolean(0);
       } else {

           return this.ovfManager.removeGPSPhoto(themeName, image, name, created);
       }
   }

   /**
    * Moves a photo from themeName to changeTheme; table mode uses request code 4 with the same
    * slot layout as removal, but slot 4 holds the target theme.
    */
   public boolean changeThemePhoto(String themeName, String image, String name, String changeTheme) throws Exception {
       if (this.fileFormatsEnabled == false) {
           String databaseConnectionName = this.getDatabaseConnectionName();
           if (databaseConnectionName == null)
               throw new RuntimeException("Failed to find database connection name");

           String tableName = this.getTableName();
           if (tableName == null)
               throw new RuntimeException("Failed to find table name");

           DataObject q = new DataObject(7);
           q.setInt(0, 4);
           q.setString(1, themeName);
           q.setString(2, image);
           q.setString(3, name);
           q.setString(4, changeTheme);
           q.setString(5, databaseConnectionName);
           q.setString(6, tableName);

           DataObject r = this.moduleServer.process(this.getGemeenteNIS(), q);
           return r.getBoolean(0);
       } else {

           return this.ovfManager.changeThemeGPSPhoto(themeName, image, name, changeTheme);
       }
   }

   /**
    * Always uses the module server with request code 6, even in file-format mode.
    */
   public String getTemplateFolder() throws Exception {
      DataObject q = new DataObject(1);
      q.setInt(0, 6);

      DataObject r = this.moduleServer.process(this.getGemeenteNIS(), q);

      return r.getString(0);
   }

   @Override
   public void setAsSelected() {
      // Brings this extension's tab to the front of the workspace.
      this.getApplication().getWorkspace().setSelectedTab(this.panel.getComponent());
   }

   public List<String> getThemes() {
      return this.themes;
   }

   public List<String> getChangeThemes() {
      return this.changeThemes;
   }

   public boolean hasDefaults() {
      return this.defaults;
   }

   public boolean useFileFormats() { return this.fileFormatsEnabled; }

   public GPSFotografiePanel getGPSFotografiePanel() {
      return this.panel;
   }

   /**
    * Returns the files of one numbered group, or null when the name is not a current group.
    */
   public String[] getPhotoList(String name) {
      ArrayList list = (ArrayList)this.defaultMapPhotos.get(name);
      if (list == null) return null; else
      return (String[])list.toArray(new String[0]);
   }

   /**
    * Searches the groups in order of their generated names and returns the first group holding the
    * photo, or null. This works only because loadDefaultMaps keys the groups with
    * getNameDefaultMap(0) up to size minus 1; loadThemes must have run so the map exists.
    */
   public String getNameDefaultMap(String photoName) {
      for(int m =0; m < this.defaultMapPhotos.size(); ++m) {
         String name = this.getNameDefaultMap(m);
         ArrayList list = (ArrayList)this.defaultMapPhotos.get(name);

         for(int f =0; f < list.size(); ++f) {
            if (photoName.equals((String)list.get(f))) {
               return name;
            }
         }
      }

      return null;
   }

   // Splits the photos of the default map into groups of 100; false when there are fewer than 100.
   private boolean loadDefaultMaps() {
      // Each call replaces the map, so groups from an earlier load never remain.
      this.defaultMapPhotos = new HashMap();

      try {
         String[] images = this.getFilesPhotos(this.getDefaultMap());
         // A null result or fewer than 100 files leaves the map empty, and loadThemes then lists
         // the default folder as a single theme.
         if (images == null || images.length < 100) return false;

         int teller = 0;
         int m = 0;
         ArrayList list = null;

         // With 250 files this yields "Alles 01" and "Alles 02" with 100 each and "Alles 03" with
         // 50, assuming the default folder name "Alles".
         for(int f = 0; f < images.length; ++f) {
            if (teller == 0) {
               String name = this.getNameDefaultMap(m);
               ++m;
               list = new ArrayList();
               this.defaultMapPhotos.put(name, list);
            }

            list.add(images[f]);
            ++teller;
            // Resetting the counter makes the next file open a new group under the next number.
            if (teller == 100) teller = 0;
         }
      }
      catch (Exception e) {
         Message.printError("GPSFotografieClient", e, "Get list with default-maps.");
         // Clearing drops any partly filled groups so that a failure leaves no groups behind.
         this.defaultMapPhotos.clear();
         return false;
      }

      return true;
   }

   /**
    * Numbers are 1-based and padded to two digits below ten: nr 0 gives "<default> 01", nr 11
    * gives "<default> 12".
    */
   public String getNameDefaultMap(int nr) {
      int n = nr + 1;
      String nStr = null;
      if (n <= 9) nStr = "0" + n; else nStr = n + "";
      return this.getDefaultMap() + " " + nStr;
   }

   /**
    * Rebuilds both theme lists from scratch and reloads the default-folder groups, so it can be
    * called again to refresh them.
    */
   public void loadThemes() {
      this.themes.clear();
      this.changeThemes.clear();
      String lijst = Strings.trim(this.dataObjectMap.getString(LIST_THEMES));
      String[] namen;
      List list;
      // The configured list wins; the theme provider is consulted only when that list is empty or
      // missing, and with neither the lists start empty.
      if (lijst != null && lijst.length() > 0) {
          namen = Strings.split(lijst, ",");
          // Arrays.asList gives a fixed-size list backed by the array, which is enough here
          // because it is only sorted and copied.
          list = Arrays.asList(namen);
          Collections.sort(list);
          this.themes.addAll(list);
          this.changeThemes.addAll(list);
      } else if (this.getThemeProvider() != null) {
          List themes = this.getThemeProvider().getAvailableThemes();
          list = new ArrayList();

          for(int m =0; m < themes.size(); ++m)
              list.add(this.getThemeProvider().getThemeDescription((String) themes.get(m)));

          Collections.sort(list);
          this.themes.addAll(list);
          this.changeThemes.addAll(list);
      }

      // Browsing shows either the whole default folder or its numbered groups, never both.
      this.defaults = this.loadDefaultMaps();
      if (!this.defaults) {
          this.themes.add(this.getDefaultMap());
      } else {
          Message.print("GPSFotografieClient", "Number of default-maps : " + this.defaultMapPhotos.size());
          for(int n =0; n < this.defaultMapPhotos.size(); ++n) {
              String name = this.getNameDefaultMap(n);
              String[] images = this.getPhotoList(name);
              Message.print("GPSFotografieClient", "- Default-map : " + name + " (" + (images == null ? 0 : images.length) + " photos)");

              this.themes.add(name);
          }
      }

      // Moving photos always targets the whole default folder, since the numbered groups are never
      // added to this list.
      this.changeThemes.add(this.getDefaultMap());
   }

   /**
    * Passed as the first argument of every module-server request in this class and always 0.
    */
   public int getGemeenteNIS() {
      return 0;
   }

   /**
    * The viewport is invalidated before the component repaint is requested so that the map is
    * redrawn.
    */
   public void repaintMap() {
      this.getClientManager().getViewportComponent().getViewport().invalidate();
      this.getClientManager().getViewportComponent().getComponent().repaint();
   }

   /**
    * Offers the show-photo item only when exactly one object is selected and it belongs to the
    * photo dataset; a missing photo dataset aborts the popup with an exception.
    */
   public void addToPopup(JPopupMenu popup, ObjectList list) {
      if (list.getActiveObject() == null) return;

      String dataSetName = this.getPhotolocatorDataSetName();

      I_DataSet dataSet;
      if ((dataSet = this.getDataSet(dataSetName)) == null) throw new RuntimeException("Geen dataset gevonden.");

      if (dataSetName.equals(list.getActiveObject().getDataSetName()) && list.size() == 1)
         popup.add(this.showPhotoMenuItem);
   }

   /**
    * Opens the photo chosen in the panel's browser with the system's document handling; the busy
    * cursor is cleared on both the normal and the error path.
    */
   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         if (event.getSource() == null) {
            return;
         }

         CursorManager.setBusyCursor();
         if (event.getSource() == this.showPhotoMenuItem) {
            GPSFotografieClient controler = this;
            Photo photo;
            // The photo comes from the panel's browser selection, not from the object list that
            // addToPopup inspected.
            if ((photo = controler.panel.getPhotolocator().getBrowser().getSelectedPhoto()) == null) {
               MessageDialog.showErrorDialog(null, "Images can not be show.", "Error");
            } else {
               String name = photo.getDisplayName();
               // A photo without a display name is silently skipped.
               if (name != null) {
                  String path = photo.getFile().getPath();

                  File file = new File(path);
                  String canonical = file.getCanonicalPath();
                  Document.openDocument(canonical);
               }
            }
         }

         CursorManager.clearBusyCursor();
      }
      catch (Exception e) {
         Message.printError("GPSFotografieClient", e, "Error bij het uitvoeren van een actie.");
         CursorManager.clearBusyCursor();
      }

   }

   /**
    * These three methods return the panel's own tag, photo list and control panel without change.
    */
   @Override
   public String getSelectedTag() {
      return this.panel.getSelectedTag();
   }

   @Override
   public PhotoList<Photo> getPhotoList() {
      return this.panel.getPhotolocator().getBrowser().getPhotoList();
   }

   @Override
   public JPanel getControlPanel() {
      return this.panel.getControlPanel();
   }

   /**
    * The listener is registered in openExtension, but none of these dataset events triggers any
    * work.
    */
   public void changedDataSet(I_DataSet set) {
   }

   public void closedDataSet(String oObjectCatalogName) {
   }

   public void closingDataSet(I_DataSet set) {
   }

   public void copiedDataSet(I_DataSet from, I_DataSet to) {
   }

   public void openedDataSet(I_DataSet set) {
   }
}
