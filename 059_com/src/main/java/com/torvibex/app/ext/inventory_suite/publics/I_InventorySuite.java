package com.torvibex.app.ext.inventory_suite.publics;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatiePanel;
import com.torvibex.app.ext.inventory_suite.project.InventoryDocument;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * What the inventory suite offers to its panels, tools and integrations: the selected object, its
 * photos, panoramas, documents and point clouds, and the program parts it works with.
 */
public interface I_InventorySuite {

    /**
     * Gives the point-cloud files kept with an inventory object.
     */
    ArrayList<File> getPointCloudFiles(String objectID);

    /**
     * Gives the point-cloud files kept with an inventory object.
     */
    ArrayList<File> getPointCloudFiles(String theme, String objectId);

    /**
     * Gives the point-cloud pointers of the objects of a data set.
     */
    ArrayList<PointCloudPointer> getPointCloudPointers(String dataSetName);

    /**
     * Gives the extension settings.
     */
    DataObjectMap getConfiguratie();

    /**
     * Gives a new, unused file for a photo point cloud of an object.
     */
    File getNewPhotoPointCloudFile(String objectID);

    /**
     * Gives one point-cloud file of an object.
     */
    File getPointCloudFile(String objectID, String filename);

    /**
     * Removes one point-cloud file of an object.
     */
    File removePointCloud(String objectID, String filename);

    /**
     * Stores a cut-out of a panorama as document of an object.
     */
    File setCycloUitsnede(String theme, String id, String photoName, boolean photoSelected, double angleXY, double angleXZ, String photoRemark, Coordinate position, String sourcePath, BufferedImage bimage, boolean saveAsPointCloud) throws Exception;

    /**
     * Stores a cut-out of a photo as document of an object.
     */
    File setFotoUitsnede(String theme, String id, String photoName, boolean photoSelected, double angleXY, double angleXZ, String photoRemark, Coordinate position, String sourcePath) throws Exception;

    /**
     * Gives the client manager of the program.
     */
    I_ClientManager getClientManager();

    /**
     * Gives the data set of a theme.
     */
    I_DataSet getThemeDataSet(String theme);

    /**
     * Gives the inventory panel.
     */
    InventarisatiePanel getInventarisatiePanel();

    /**
     * Gives the documents kept with the selected object.
     */
    InventoryDocument[] getInventoryDocuments(ObjectWrapper wrapper);

    /**
     * Gives the keyboard manager of the viewports.
     */
    KeyboardManager getKeyboardManager();

    /**
     * Gives the selected object.
     */
    ObjectWrapper getObjectWrapper();

    /**
     * Gives the name of the active data set.
     */
    String getDataSetName();

    /**
     * Resolves the path of an image.
     */
    String getImagePath(String imagePath) throws IOException;

    /**
     * Gives the object id of the selected object.
     */
    String getObjId();

    /**
     * Gives the theme of the selected object.
     */
    String getObjectTheme();

    /**
     * Gives the id of the selected object.
     */
    String getSelectedObjectId();

    /**
     * Gives the theme name of an object.
     */
    String getThemeName(ObjectWrapper wrapper);

    /**
     * Removes a photo or panorama cut-out of an object.
     */
    String removeFotoCycloUitsnede(String theme, String id, String path) throws Exception;

    /**
     * Gives the viewport function manager.
     */
    ViewportFunctionManager getViewportFunctionManager();

    /**
     * Adds an action to the keyboard manager.
     */
    void addActionToKeyboardManager(ToolAction action);

    /**
     * Clears the inventory panels.
     */
    void clearPanels();

    /**
     * Brings the photo tab forward.
     */
    void openPhotosTab();

    /**
     * Removes an action from the keyboard manager.
     */
    void removeActionFromKeyboardManager(ToolAction action);

    /**
     * Removes a photo or panorama record of an object.
     */
    void removePhotoCyclo(String theme, String objectId, String path) throws Exception;

    /**
     * Copies a photo file over another.
     */
    void replacePhoto(String destinationFilePath, String originalFilePath);

    /**
     * Selects an object by id.
     */
    void setObjectId(String aimObjId,boolean focus);

    /**
     * Stores a photo or panorama record of an object.
     */
    void setPhotoCyclo(String theme, String objectId, String photoName, String localFilePath, boolean selected, double angle, double hoek, String photoRemark, Coordinate position, String photoType) throws Exception;

    /**
     * Sets the id of the selected object.
     */
    void setSelectedObjectId(String aimObjId);
}
