package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.client.GetThemeParameter;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.XMLManager;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatiePanel;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.orbit.objects.AreaOperations;
import com.torvibex.app.ext.orbit.objects.LineOperations;
import com.torvibex.app.ext.orbit.objects.PointOperations;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Inventory client that keeps dataset objects, their photos and their point clouds in step. Every
 * photo change goes to the module server, or to the XML manager when localMode is set. Per-object
 * files live in the directory that buildPath returns for the object id.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory, AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener, IThemeInventoryDownListener, ViewInfoListener, ActionListener {
    
    /**
     * Model id passed to every Point/Area/LineOperations removal in this class.
     */
    public static long MODEL_ID = 1;
    
    private static String[] aimAttributeNames = new String[]{ RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_USER, 
        RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID };
    
    /**
     * Key attribute used to find the record to delete in the Point/Area/LineOperations removals.
     */
    private static String[] objectIdAttributeNames = new String[] { RequiredAttributes.OG_OBJ_ID };
    
    /**
     * Name of the subdirectory inside an object directory that holds point cloud files.
     */
    public static String DIR_POINT_CLOUDS = "pointclouds";
    /**
     * Photo types stored with each record by setPhotoCyclo: GPS_PHOTO for setFotoUitsnede, and
     * PANORAMA or POINTCLOUD for setCycloUitsnede.
     */
    public static String GPS_PHOTO = "gps_foto";
    public static String PANORAMA = "panorama";
    public static String POINTCLOUD = "pointcloud";
    
    
    private String extensionName;
    private ModuleServer moduleServer;
    private DataObjectMap dataObjectMap;
    private String dataSetName;
    private String activeDataSetName;
    private String objectTheme;
    private InventarisatiePanel inventarisatiePanel;
    private String baseDirectory;
    private FotoPanel fotoPanel;
    private PointCloudPanel pointCloudPanel;
    private XMLManager xmlManager;
    private boolean localMode;
    private String applicationName;

    
    /**
     * Removes an object, its photo records, its documents and its file directory. Returns false
     * without changing anything when an argument is null or no theme, dataset or model definition
     * is found. Spatial types other than 1, 5 and 6 throw, after the panel directories have
     * already been cleared.
     */
    @Override
    public boolean removeInventoryObject(String dataSetName, String objectId) throws Exception
    {
        Message.print("InventorySuiteClient", "Remove inventory-object with datasetname "+dataSetName+" and obj_id "+objectId);
        if(dataSetName==null)
            return false;
        if(objectId==null)
            return false;
        
        //Get the theme:
        String theme = getThemeByDataSetName(dataSetName);
        if(theme==null)
        {
            Message.print("InventorySuiteClient", "No theme found.");
            return false;
        }
        
        
        //Points and pointclouds:
        this.fotoPanel.setDirectory(null);
        // Both panels are pointed away from any directory before the object's files are deleted
        // below.
        this.pointCloudPanel.setDirectory(null);
        
        I_DataSet dataSet = getOrbitClient().findDataSet(dataSetName);
        if(dataSet==null)
        {
            Message.print("InventorySuiteClient", "No dataset found.");
            return false;
        }
        
        ModelDefinition def = getModelDefinition(dataSet);
        if(def==null)
        {
            Message.print("InventorySuiteClient", "No model definition found.");
            return false;
        }
        
        Message.print("InventorySuiteClient", "Name dataset : " + dataSetName);
        int typeObject = getSpatialObjectTypeByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "Spatial Type : " + typeObject);
        
        
        
        // Type 1 is removed through PointOperations, 6 through AreaOperations and 5 through
        // LineOperations. The file cleanup is the same in all three branches.
        if (typeObject == 1) {
            String imdsPath = buildPath(objectId);
            File dsdir = new File(imdsPath);
            if (dsdir.exists()) {
                final File[] listFiles = dsdir.listFiles();
                for (int y = 0; y < listFiles.length; y++) {
                    // Backslashes become slashes so the split also works on Windows paths. Only
                    // the last segment, the file name, identifies the photo record.
                    final String absolutePath = listFiles[y].getPath().replace("\\", "/");
                    final String[] split = absolutePath.split("/");
                    final String path = split[split.length - 1];
                    this.removePhotoCyclo(theme, objectId, path);
                }
                removeDocuments(theme, objectId);
                setDocumentList(null, null);
                
                // Point cloud files of the object are closed before the whole directory is deleted
                // recursively.
                this.pointCloudPanel.closePointCloudFiles(objectId);
                Files.deleteFile(dsdir, true);
            }
            
            // The dataset record is removed even when the object had no directory. It is skipped
            // only when the object cannot be found.
            ObjectWrapper wrapper = findObject(dataSetName, objectId);
            if (wrapper != null) {
                Object[] attributes = getObject(def, wrapper.getObject());
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                PointOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if(typeObject == 6)
        {
            String imdsPath = buildPath(objectId);
            File dsdir = new File(imdsPath);
            if (dsdir.exists()) {
                final File[] listFiles = dsdir.listFiles();
                for (int y = 0; y < listFiles.length; y++) {
                    final String absolutePath = listFiles[y].getPath().replace("\\", "/");
                    final String[] split = absolutePath.split("/");
                    final String path = split[split.length - 1];
                    this.removePhotoCyclo(theme, objectId, path);
                }
                removeDocuments(theme, objectId);
                setDocumentList(null, null);
                
                this.pointCloudPanel.closePointCloudFiles(objectId);
                Files.deleteFile(dsdir, true);
            }
            
            ObjectWrapper wrapper = findObject(dataSetName, objectId);
            if (wrapper != null) {
                Object[] attributes = getObject(def, wrapper.getObject());
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                AreaOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if (typeObject == 5) 
        {
            String imdsPath = buildPath(objectId);
            File dsdir = new File(imdsPath);
            if (dsdir.exists()) {
                final File[] listFiles = dsdir.listFiles();
                for (int y = 0; y < listFiles.length; y++) {
                    final String absolutePath = listFiles[y].getPath().replace("\\", "/");
                    final String[] split = absolutePath.split("/");
                    final String path = split[split.length - 1];
                    this.removePhotoCyclo(theme, objectId, path);
                }
                removeDocuments(theme, objectId);
                setDocumentList(null, null);
                
                this.pointCloudPanel.closePointCloudFiles(objectId);
                Files.deleteFile(dsdir, true);
            }
            
            ObjectWrapper wrapper = findObject(dataSetName, objectId);
            if (wrapper != null) {
                    Object[] attributes = getObject(def, wrapper.getObject());
                    String attributeSetDefName = getAttributeSetDefinitionName(def);
                    LineOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }        
        } 
        else {
            throw new IllegalArgumentException("Spatial type is not LINE, AREA or POINT! : Type is " + typeObject);
        }
        
        inventarisatiePanel.getZoekPanel().refreshZoekPanel();
        
        // Listeners are notified once, after files and record are both gone.
        dataSet.fireChangeEvent();
        
        return true;
    }
    

    
    /**
     * Batch removal. The spatial type is looked up from the dataSetName field and the photo
     * records use the objectTheme field. The dataSet argument is used only for the removal calls
     * and the change event. An empty array still clears the panels, refreshes and fires the change
     * event.
     */
    @Override
    public boolean removeObjecten(I_DataSet dataSet, ModelDefinition def, SpatialInformationObject[] objecten) throws Exception {
        //Points and pointclouds:
        this.fotoPanel.setDirectory(null);
        this.pointCloudPanel.setDirectory(null);
        
        Message.print("InventorySuiteClient", "Name dataset : " + dataSetName);
        int typeObject = getSpatialObjectTypeByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "Spatial Type : " + typeObject);
        if (typeObject == 1) {
            for (int i = 0; i < objecten.length; i++) {
                // The id is turned into text by concatenation, so a numeric id 42 becomes "42" for
                // buildPath and the photo records.
                String id = "" + getOG_OBJ_ID(def, objecten[i]);
                String imdsPath = buildPath(id);
                File dsdir = new File(imdsPath);
                if (dsdir.exists()) {
                    File[] listFiles = dsdir.listFiles();
                    for (int y = 0; y < listFiles.length; y++) {
                        String absolutePath = listFiles[y].getPath().replace("\\", "/");
                        String[] split = absolutePath.split("/");
                        String path = split[split.length - 1];
                        this.removePhotoCyclo(objectTheme, id, path);
                    }
                    this.removeDocuments(objectTheme, id);
                    setDocumentList(null, null);
                    
                    pointCloudPanel.closePointCloudFiles(id);
                    Files.deleteFile(dsdir, true);
                }
                Object[] attributes = getObject(def, objecten[i]);
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                PointOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if(typeObject == 6){
            for (int i = 0; i < objecten.length; i++) {
                String id = "" + getOG_OBJ_ID(def, objecten[i]);
                String imdsPath = buildPath(id);
                File dsdir = new File(imdsPath);
                if (dsdir.exists()) {
                    File[] listFiles = dsdir.listFiles();
                    for (int y = 0; y < listFiles.length; y++) {
                        String absolutePath = listFiles[y].getPath().replace("\\", "/");
                        String[] split = absolutePath.split("/");
                        String path = split[split.length - 1];
                        this.removePhotoCyclo(objectTheme, id, path);
                    }
                    this.removeDocuments(objectTheme, id);
                    setDocumentList(null, null);
                    
                    pointCloudPanel.closePointCloudFiles(id);
                    Files.deleteFile(dsdir, true);
                }
                Object[] attributes = getObject(def, objecten[i]);
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                AreaOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if (typeObject == 5) {
            for (int i = 0; i < objecten.length; i++) {
                String id = "" + getOG_OBJ_ID(def, objecten[i]);
                String imdsPath = buildPath(id);
                File dsdir = new File(imdsPath);
                if (dsdir.exists()) {
                    File[] listFiles = dsdir.listFiles();
                    for (int y = 0; y < listFiles.length; y++) {
                        String absolutePath = listFiles[y].getPath().replace("\\", "/");
                        String[] split = absolutePath.split("/");
                        String path = split[split.length - 1];
                        this.removePhotoCyclo(objectTheme, id, path);
                    }
                    this.removeDocuments(objectTheme, id);
                    setDocumentList(null, null);
                    
                    pointCloudPanel.closePointCloudFiles(id);
                    Files.deleteFile(dsdir, true);
                }
                Object[] attributes = getObject(def, objecten[i]);
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                LineOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        } 
        else {
            throw new IllegalArgumentException("Spatial type is not LINE, AREA or POINT! : Type is " + typeObject);
        }
        // Annotations and the search panel are refreshed only after every object is removed.
        getAnnotatieFuncties().newDataSet();
        inventarisatiePanel.getZoekPanel().refreshZoekPanel();
        dataSet.fireChangeEvent();

        return true;
    }
    
    
    /**
     * Removes one photo record, identified by theme, object id and file name. It does not delete
     * the file itself.
     */
    @Override
    public void removePhotoCyclo(String theme, String objectId, String path) throws Exception 
    {
        DataObject data = new DataObject(6);
        // Slot 0 carries the request code for this call, 2. Slots 1 to 5 hold login id, dataset
        // name, theme, object id and file name, in the order the server reads them.
        data.setInt(0, 2);
        data.setString(1, getServerLogin().getLoginId());
        String datsetName = getDataSetNameByTheme(theme);
        data.setString(2, datsetName);
        data.setString(3, theme);
        data.setString(4, objectId);
        data.setString(5, path);
        
        CursorManager.setBusyCursor();
        if (!localMode) 
            moduleServer.process(getGemeenteNIS(), data);
        else 
            xmlManager.removePhotoCycloUitsnede(getTheme(theme), objectId, path);
        
        // The object's last-modified stamp is updated in both modes.
        updateLastModifiedStamp(datsetName, theme, objectId);
        CursorManager.clearBusyCursor();
    }

    @Override
    public void setPhotoCyclo(String theme, String objectId, String photoName, String localFilePath, 
            boolean selected, double angle, double hoek, String photoRemark, Coordinate position, String photoType) throws Exception 
    {
        DataObject dataObject = new DataObject(14);
        // Request code 0 with 14 slots. The slot order must match the server side.
        dataObject.setInt(0, 0);
        
        dataObject.setString(1, getServerLogin().getLoginId());
        String datsetName = getDataSetNameByTheme(theme);
        dataObject.setString(2, datsetName);
        dataObject.setString(3, theme);
        dataObject.setString(4, objectId);
        dataObject.setString(5, photoName);
        dataObject.setString(6, localFilePath);
        dataObject.setBoolean(7, selected);
        dataObject.setDouble(8, angle);
        dataObject.setDouble(9, hoek);
        dataObject.setString(10, photoRemark);
        // Coordinates travel as text made by string concatenation, for example 152000.5 becomes
        // "152000.5". The position must not be null.
        dataObject.setString(11, ""+position.getX());
        dataObject.setString(12, ""+position.getY());
        dataObject.setString(13, photoType);
        
        CursorManager.setBusyCursor();
        if (!localMode) 
            moduleServer.process(getGemeenteNIS(), dataObject);
        else 
            xmlManager.setPhotoCycloUitsnede(getTheme(theme), objectId, photoName, localFilePath, selected, angle, hoek, photoRemark, 
                    ""+position.getX(), ""+position.getY(), photoType);
        
        updateLastModifiedStamp(datsetName, theme, objectId);
        CursorManager.clearBusyCursor();
    }
    

    /**
     * Exceptions are only logged, so callers go on as if the move succeeded.
     */
    @Override
    public void replacePhoto(String destinationFilePath, String originalFilePath) {
        try 
        {
            Message.print("InventorySuiteClient", "Copy " + destinationFilePath + " to " + originalFilePath);
            DataObject dataObject = new DataObject(3);
            // Request code 13. Slot 1 holds the second argument and slot 2 the first.
            dataObject.setInt(0, 13);
            dataObject.setString(1, originalFilePath);
            dataObject.setString(2, destinationFilePath);
        
            if (!localMode) 
                moduleServer.process(getGemeenteNIS(), dataObject);
            else 
                xmlManager.replacePhoto(destinationFilePath, originalFilePath);
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error bij het veplaatsen van een foto.");
        }
    }

    @Override
    public void openPhotosTab() {
        // The photo tab is selected inside the inventory panel first, then the panel itself is
        // brought forward in the workspace.
        getInventarisatiePanel().setSelectedTab(fotoPanel.getComponent());
        getWorkspace().setSelectedTab(getInventarisatiePanel().getComponent());
    }
    
    public void openPointCloudsTab() {
        getInventarisatiePanel().setSelectedTab(pointCloudPanel.getComponent());
        getWorkspace().setSelectedTab(getInventarisatiePanel().getComponent());
    }

    /**
     * Returns the part of the canonical image path after the canonical base directory, or null
     * when the image is not under it. For example, base /data/inv and image /data/inv/12/a.jpg
     * give "/12/a.jpg", with the leading separator.
     */
    @Override
    public String getImagePath(String imagePath) throws IOException {
        String relativePath = null;
        File file1 = new File(imagePath);
        String absPath1 = file1.getCanonicalPath();
        File base = new File(baseDirectory);
        String absPathDir = base.getCanonicalPath();
        if (absPath1.startsWith(absPathDir)) {
            relativePath = absPath1.substring(absPathDir.length(), absPath1.length());
        }
        return relativePath;
    }
    

    /**
     * Stores an edited panorama or point cloud snapshot for an object. A null image deletes the
     * file at sourcePath and stores no new record. Any existing record for the name has already
     * been removed by then.
     */
    @Override
    public File setCycloUitsnede(String theme, String id, String photoName, boolean photoSelected, double angleXY, double angleXZ, 
            String photoRemark, Coordinate position, String sourcePath, BufferedImage bimage, boolean saveAsPointCloud) throws Exception 
    {
        String directoryPath = buildPath(id);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) {
            // mkdir creates only the last level, so the parent from buildPath must already exist.
            dsdir.mkdir();
        }
        File origFile = new File(directoryPath, photoName);
        
        // The cached thumbnail for this name is dropped because the image under the same name is
        // about to change.
        fotoPanel.getPhotoBrowser().getPhotoList().getThumbnailCache().clear(origFile);
        fotoPanel.getPhotoBrowser().repaint();
        
        boolean mustDeletePhoto = getFotosCyclosUitsnedes(theme, id, photoName);
        String path = origFile.getPath();
        // An existing record for this photo name is removed first, so setPhotoCyclo below adds a
        // single fresh one.
        if (mustDeletePhoto) {
            removePhotoCyclo(theme, id, photoName);
        }
        if (bimage != null) 
        {
            Properties prop = new Properties();
            
            //Get the quality-settings [0 - 100]
            int quality = -1;
            
            //First try if there is a MappingExtension with a snapshot-quality:
            MappingExtension mapExt=null;
            // Snapshot quality from a MappingExtension takes precedence. Otherwise
            // SNAPSHOT_QUALITY from the data object map is used, with 75 as the fallback given to
            // Numbers.getInteger.
            if((mapExt=InventorySuiteClient.findMappingExtension(getApplication()))!=null)
            {
                quality=mapExt.getSnapshotQuality();
            }
            else
            {
                //Default mode.
                String qualityStr = this.dataObjectMap.getString("SNAPSHOT_QUALITY");
                quality = Numbers.getInteger(qualityStr, 75);
            }
            Message.print("InventorySuiteClient", "Write quality snapshot : " + quality);
            prop.setProperty("quality", ""+quality);
            
            // The image is written to sourcePath, while the record stores the path of the file
            // inside the object directory, relative to the base directory.
            ImageWriteManager.write(sourcePath, bimage, prop, null);
            String photoPath = getImagePath(path);
            if(saveAsPointCloud)
                setPhotoCyclo(theme, id, photoName, photoPath, photoSelected, angleXY, angleXZ, photoRemark, position, POINTCLOUD);
            else
                setPhotoCyclo(theme, id, photoName, photoPath, photoSelected, angleXY, angleXZ, photoRemark, position, PANORAMA);            
        } 
        else {
            File file = new File(sourcePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return dsdir;
    }

    /**
     * Same as setCycloUitsnede, but the file at sourcePath is moved into the object directory and
     * stored as GPS_PHOTO.
     */
    @Override
    public File setFotoUitsnede(String theme, String id, String photoName, boolean photoSelected, double angleXY, double angleXZ, 
            String photoRemark, Coordinate position, String sourcePath) throws Exception 
    {
        String directoryPath = buildPath(id);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) {
            dsdir.mkdir();
        }
        File origFile = new File(directoryPath, photoName);
        
        fotoPanel.getPhotoBrowser().getPhotoList().getThumbnailCache().clear(origFile);
        fotoPanel.getPhotoBrowser().repaint();
        
        boolean mustDeletePhoto = getFotosCyclosUitsnedes(theme, id, photoName);
        String path = origFile.getPath();
        if (mustDeletePhoto) {
            removePhotoCyclo(theme, id, photoName);
        }
        replacePhoto(sourcePath, path);
        String photoPath = getImagePath(path);
        setPhotoCyclo(theme, id, photoName, photoPath, photoSelected, angleXY, angleXZ, photoRemark, position, GPS_PHOTO);
        return dsdir;
    }

    /**
     * Returns null when the object has no directory. The record is removed only when the file
     * existed. The directory path is returned either way.
     */
    @Override
    public String removeFotoCycloUitsnede(String theme, String id, String path) throws Exception {
        String directoryPath = buildPath(id);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) {
            return null;
        }
        File origFile = new File(directoryPath, path);
        if (origFile.exists()) {
            origFile.delete();
            removePhotoCyclo(theme, id, path);
        }
        return directoryPath;
    }
    


    
    
    // ------------------------------------------------------------------
    // -----------------------POINTCLOUDS--------------------------------
    // ------------------------------------------------------------------
    /** 
     * Returns the point cloud subdirectory of the given object directory, or null if it does not exist.
     */
    private static File getPointCloudDirectory(File objectDirectory)
    {
        // Every missing piece gives null. Callers treat null as "no point clouds".
        if(objectDirectory==null)
            return null;
        
        //Check if the imds-directory exists:
        if(!objectDirectory.exists())
            return null;
        
        //Search for the pointclouds subdirectory:
        File pcDir = new File(objectDirectory, DIR_POINT_CLOUDS);
        if(!pcDir.exists())
            return null;
        
        //We might have found a subdirectory.. but is it a directory?
        if(!pcDir.isDirectory())
            return null;
        
        return pcDir;
    }
    
    
    
    /**
     * Deletes the named file together with its .opc, .ord and .olg siblings. For example, pc_3.jpg
     * also removes pc_3.opc, pc_3.ord and pc_3.olg. Nothing is deleted unless the named file
     * exists. The point cloud directory is returned even when nothing was deleted.
     */
    @Override
    public File removePointCloud(String objectID, String filename)
    {
        if(objectID==null)
            return null;
        
        if(filename==null)
            return null;
        
        String directoryPath = buildPath(objectID);
        
        
        File objectDirectory = new File(directoryPath);
        File pointCloudDirectory = getPointCloudDirectory(objectDirectory);
        if (pointCloudDirectory == null) 
            return null;
        
        File orig = new File(pointCloudDirectory, filename);
        if(orig.exists())
        {
            orig.delete();
            
            File orig2 = new File(Files.replaceExtension(orig.getAbsolutePath(), "opc"));
            if(orig2.exists())
                orig2.delete();
            
            orig2 = new File(Files.replaceExtension(orig.getAbsolutePath(), "ord"));
            if(orig2.exists())
                orig2.delete();
            
            orig2 = new File(Files.replaceExtension(orig.getAbsolutePath(), "olg"));
            if(orig2.exists())
                orig2.delete();
        }
        
        return pointCloudDirectory;
    }
    
    @Override
    public File getNewPhotoPointCloudFile(String objectID)
    {
        if(objectID==null)
            return null;
        
        String directoryPath = buildPath(objectID);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) 
            dsdir.mkdir();
        
        File pcdir = new File(dsdir, DIR_POINT_CLOUDS);
        if(!pcdir.exists())
            pcdir.mkdir();
        
        
        File nextFile = null;
        nextFile = AssetUtils.getNextImageFile(pcdir, AssetInventoryNames.getPointCloudPrefixName(objectID));
        
        return nextFile;
    }
    
    /**
     * The file name given is the image. The result is its .opc sibling, and only when both files
     * exist.
     */
    @Override
    public File getPointCloudFile(String objectID, String filename)
    {
        //We need an ID an a filename:
        if(objectID==null)
            return null;
        
        if(filename==null)
            return null;
        
        String directoryPath = buildPath(objectID);
        
        File objectDirectory = new File(directoryPath);
        File pointCloudDirectory = getPointCloudDirectory(objectDirectory);
        if( pointCloudDirectory==null)
            return null;
        
        File pcFile = new File(pointCloudDirectory, filename);
        if(!pcFile.exists())
            return null;
        
        //We got the filename, but now we need the .opc file:
        String pointCloudFilename = Files.replaceExtension(pcFile.getAbsolutePath(), "opc");

        File pointCloudFile = new File(pointCloudFilename);
        if(!pointCloudFile.exists())
            return null;
        
        return pointCloudFile;
    }
    
    /**
     * Never returns null. The list is empty when there is no id or no point cloud directory. Only
     * files whose path ends in ".opc", case-sensitive, are collected.
     */
    @Override
    public ArrayList<File> getPointCloudFiles(String objectID)
    {
        ArrayList<File> pointCloudFiles = new ArrayList<File>();
        //We need an ID:
        if(objectID==null)
            return pointCloudFiles;
        
        String directoryPath = buildPath(objectID);
        
        File objectDirectory = new File(directoryPath);
        File pointCloudDirectory = getPointCloudDirectory(objectDirectory);
        if( pointCloudDirectory==null)
            return pointCloudFiles;
        
        //We filter the files. We want the .opc-files:
        File[] files = pointCloudDirectory.listFiles();
        for(int i=0; i<files.length; i++)
        {
            File file = files[i];
            if(file.isDirectory())
                continue;
            

            if(file.getAbsolutePath().endsWith(".opc"))
                pointCloudFiles.add(file);
        }
        
        return pointCloudFiles;
    }
    
    /**
     * Unlike the single-argument version, the object directory here is the theme's file path plus
     * "/" plus objectId, not buildPath.
     */
    @Override
    public ArrayList<File> getPointCloudFiles(String theme, String objectId)
    {
        ArrayList<File> pointCloudFiles = new ArrayList<File>();
        //We need a theme and an objectId:
        if(theme==null)
            return pointCloudFiles;
        
        if(objectId==null)
            return pointCloudFiles;
        
        //Current theme:
        String themeCode = getTheme(theme);
        
        //Get the themeName:
        String tn = GetThemeParameter.getNameTheme(dataObjectMap, applicationName, themeCode);
        
        // bepaal pad theme
        String path = getPathFile(tn);
        
        
        //Create the path to the pointclouds:
        String pointCloudPath = path+"/"+objectId;
    
        File objectPointCloudDirectory = new File(pointCloudPath);
        
        File pointCloudDirectory = getPointCloudDirectory(objectPointCloudDirectory);
        if( pointCloudDirectory==null)
            return pointCloudFiles;
        
        //We filter the files. We want the .opc-files:
        File[] files = pointCloudDirectory.listFiles();
        for(int i=0; i<files.length; i++)
        {
            File file = files[i];
            if(file.isDirectory())
                continue;
            
            if(file.getAbsolutePath().endsWith(".opc"))
                pointCloudFiles.add(file);
        }
        
        return pointCloudFiles;
    }
}
