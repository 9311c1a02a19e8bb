/*
 * Adds a photo locator extension to the application. createExtension stores the application,
 * service, settings map and user level, and must run before openExtension. openExtension looks up
 * the configured dataset and creates a folder for the current day. It then builds two photo panels
 * in a new tab, creates a "show photo" menu item and registers the client as a selection module.
 * addToPopup offers that item for single selections from the dataset, and actionPerformed opens
 * the photo selected in the all-photos browser.
 */
package com.torvibex.app.ext.photolocator2;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.ext.orbit.publics.SelectionModule;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class PhotoLocatorClient extends AbstractExtension implements SelectionModule, AppExtension, ActionListener {

    /**
     * Names each day's folder by four-digit year, two-digit month and two-digit day, separated by
     * dots.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
    private Application application;
    private String extensionName,extensionType;
    private UserLevel userLevel;
    private I_Service service;
    private DataObjectMap dataObjectMap;
    private PhotoLocatorPanel photolocatorPanel;
    private PhotoLocatorAllPhotosPanel allPhotosPanel;
    private String folderPath,dateFolderName;
    private File folder;
    private String userLoginName;
    private String systemUserName;
    private JMenuItem showPhotoMenuItem;


    @Override
    public void createExtension(Application application, I_Service service, String extensionName,
                                String description, String name, int role, DataKey key, Properties props) throws Exception {
        // Wraps the raw role and key in UserLevel and DataObjectMap. The name argument fills the
        // description slot, so it becomes the extension type, and the description argument is not
        // passed on.
        createExtension(extensionName, application, service, name, new UserLevel(role), new DataObjectMap(key), props);
    }


    /**
     * Only stores state and registers language strings; openExtension and addToPopup read these
     * fields later.
     */
    public void createExtension(String extensionName, Application application, I_Service netServer,
                                String description, UserLevel userLevel, DataObjectMap dataObjectMap, Properties props) throws Exception {

        this.application = application;
        this.extensionName = extensionName;
        this.service = netServer;
        this.extensionType = description;
        this.dataObjectMap = dataObjectMap;
        this.userLevel = userLevel;
        Settings.addLanguage(props); // ondertitels instellen.
    }


    /*
     *  ------- PUBLIC ------
     */

    @Override
    public void openExtension() throws Exception {
        try {
            userLoginName = application.getUserLoginName();
            systemUserName = System.getProperty("user.name");
            // The dataset name comes from the PHOTOLOCATOR_DATASETNAME setting, defaulting to
            // "photolocator", after meta mappings are replaced.
            String nameDataSet = Settings.replaceMetaMappings(dataObjectMap.getString("PHOTOLOCATOR_DATASETNAME", "photolocator"));
            I_DataSetHolder base;
            // A missing dataset throws, but the catch below only logs it, so no tab, panels or
            // menu item are created.
            if ((base = getOrbitClient().getClientManager().findDataSet(nameDataSet)) == null) {
                throw new RuntimeException("Geen dataset gevonden.");
            }

            // The unreplaced path goes to the panels, while only maakMap gets the path with meta
            // mappings replaced.
            dateFolderName =  PhotoLocatorClient.DATE_FORMAT.format(new Date());
            folderPath = dataObjectMap.getString("PHOTOLOCATOR_CUSTOMLOCATION")+"/"+ dateFolderName;
            maakMap(Settings.replaceMetaMappings(folderPath));
            photolocatorPanel = new PhotoLocatorPanel(this, folderPath, userLoginName, systemUserName);
            allPhotosPanel = new PhotoLocatorAllPhotosPanel(this, folderPath, userLoginName, systemUserName);

            JTabbedPane tabbedPane;
            // Toevoegen van de tab..
            application.getWorkspace().getTabArea().addPanel(new PluginPanel(this , tabbedPane = photolocatorPanel.getComponent()).setLabel(Settings.getLanguage("photolocator.tab.name", "Photolocator")));
            tabbedPane.add(Settings.getLanguage("photolocator.subtab.name", "All photos"), allPhotosPanel.getComponent());
            allPhotosPanel.setDataSet(base);
            photolocatorPanel.setDataSet(base);

            // Created once and reused in every popup; actionPerformed recognises clicks by
            // comparing against this exact instance.
            showPhotoMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("photolocator.menu.item", "Show photo"));
            showPhotoMenuItem.addActionListener(this);

            // Registered last, after the panels and menu item it relies on have been built.
            getOrbitClient().getClientManager().addSelectionModule(this);
        }catch (Exception ex){
            Message.printError(PhotoLocatorClient.class.getSimpleName() , ex , "Error bij openen photolocator.");
        }
    }


    @Override
    public void closeExtension() throws Exception {
        // Removes every tab area panel owned by this extension.
        application.getWorkspace().getTabArea().removeAll(this);
    }


    @Override
    public String getExtensionName() {
        return extensionName;
    }


    @Override
    public String getExtensionType() {
        return extensionType;
    }


    @Override
    public void saveToWorkspace(String s, DataKey dataKey) {

    }


    @Override
    public void loadFromWorkspace(String s, DataKey dataKey) {

    }


    @Override
    public Object getComponent(String s) {
        return null;
    }


    @Override
    public void activateWizard(String s) {

    }


    public Application getEDLClient() {
        return application;
    }


    public DataObjectMap getProperties() {
        return dataObjectMap;
    }


    public I_OrbitModuleClient getOrbitClient() {
        return application.findExtension(I_OrbitModuleClient.class);
    }

    /**
     * Uses mkdir, so only the last directory level is created and its parent must already exist. A
     * failure is only logged, not thrown. The folder field is set either way.
     */
    public void maakMap(String pathName){
        folder = new File(pathName);
        boolean maapBestaat = folder.exists();
        if(!maapBestaat) {
            boolean success;
            if(success = (new File(pathName).mkdir())){
                Message.print(PhotoLocatorClient.class.getSimpleName() , "Nieuwe map met locatie: '" + pathName + "' aangemaakt.");
            }else{
                Message.print(PhotoLocatorClient.class.getSimpleName() , "Nieuwe map met locatie: '" + pathName + "' niet aangemaakt.");
            }
        }else{
            Message.print(PhotoLocatorClient.class.getSimpleName() , "Map met locatie: '" + pathName + "' bestaat.");
        }
    }

    @Override
    public void addToPopup(JPopupMenu popupMenu, ObjectList objs) {
        // Without an active object no item is added.
        if(objs.getActiveObject()== null){
            return;
        }

        String nameDataSet = Settings.replaceMetaMappings(dataObjectMap.getString("PHOTOLOCATOR_DATASETNAME", "photolocator"));
        I_DataSetHolder base;
        // Unlike openExtension, this throws straight to the popup caller when the dataset is
        // missing.
        if ((base = getOrbitClient().getClientManager().findDataSet(nameDataSet)) == null) {
            throw new RuntimeException("Geen dataset gevonden.");
        }else {
            // The item is shown only when the active object belongs to the configured dataset and
            // exactly one object is selected.
            if (nameDataSet.equals(objs.getActiveObject().getDataSetName())) {
                if (objs.size() == 1) {
                    popupMenu.add(showPhotoMenuItem);
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // An event without a source is ignored before the busy cursor is set.
            if (e.getSource() == null) {
                return;
            }

            CursorManager.setBusyCursor();

            if (e.getSource() == showPhotoMenuItem) {
                Photo photo = null;
                PhotoLocatorClient plc = this;
                // The photo opened is the one selected in the all-photos browser, not the object
                // the popup was raised on.
                if ((photo = allPhotosPanel.getPhotolocator().getBrowser().getSelectedPhoto()) == null) {
                    MessageDialog.showErrorDialog(null , "Images can not be show." , "Error");
                }else {
                    String link = photo.getDisplayName();
                    if(link != null) {
                        String path = plc.allPhotosPanel.getPhotolocator().getBrowser().getDirectory().getPath();
                        if (path != null) {
                            // For example, browser directory "/photos/day" and display name
                            // "a.jpg" give "/photos/day/a.jpg", which is then resolved to its
                            // canonical form.
                            String dpath = path + "/" + link;
                            File file = new File(dpath);
                            path = file.getCanonicalPath();
                            Document.openDocument(path);
                        }
                    }
                }
            }

            // Cleared on the normal path here and in the catch block, so the cursor is reset even
            // when opening fails.
            CursorManager.clearBusyCursor();

        } catch (Exception ex) {
            Message.printError(PhotoLocatorClient.class.getSimpleName(), ex, "Error bij het uitvoeren van een actie.");
            CursorManager.clearBusyCursor();
        }
    }
}
