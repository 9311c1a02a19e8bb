/*
 * Maintains the OVF dataset that stores GPS photos as point objects in model 1, together with
 * their image files on disk. On construction the dataset file is created when missing, along with
 * an ord descriptor and, if a matching template is found, an olg legend; addDataSetGPSPhotos later
 * opens that file in the orbit client. Imported photos are copied into a date-named subfolder of
 * the PATH.MAP.PHOTOS folder. Their objects are added, looked up, re-themed or removed by the
 * combination of Name, Theme and Created. The dataset for these object operations is found through
 * the client's photolocator name and cached in photolocatorDataSet.
 */
package com.torvibex.app.ext.gps_fotografie.file_formats;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.app.ext.gps_fotografie.mapping.AttributeMapping;
import com.torvibex.app.ext.orbit.objects.PointOperations;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class OVFManager {

    private GPSFotografieClient gpsClient;
    private DataObjectMap settingsMap;

    /**
     * Filled on the first lookup that finds a name and never reassigned afterwards, so later calls
     * keep using that same dataset.
     */
    private I_DataSet photolocatorDataSet;

    public OVFManager(GPSFotografieClient gpsClient,
            DataObjectMap settingsMap) {
        this.gpsClient = gpsClient;
        this.settingsMap = settingsMap;

        // The dataset file is prepared during construction; checkDataSet logs failures instead of
        // throwing, so the object is built even when creation fails.
        checkDataSet();
    }

    /**
     * Open the photolocator-dataset, if it is not open and exists.
     */
    public void addDataSetGPSPhotos() {
        try {
            // Uses the same setting key and default path as checkDataSet, so the file opened here
            // is the one created there.
            String fileDataSet = Settings.replaceMetaMappings(settingsMap.getString(
                    "PHOTOLOCATOR.DATASETNAME",
                    "<SYSTEMPATH>/../data/gps_photos/gps_photos.ovf"));
            File f = new File(fileDataSet);
            if (f.exists()) {
                File file = new File(fileDataSet);
                // The canonical path is both the lookup key and the opened name, so a dataset
                // already open under that path is not opened a second time.
                String canonicalPath = file.getCanonicalPath();

                I_DataSet ds = gpsClient.getOrbitClient().findDataSet(canonicalPath);
                if (ds == null) {
                    Message.print("OVFManager", "Add dataset to the datasetlist");
                    gpsClient.getOrbitClient().openDataSet(canonicalPath);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and a missing file leaves the dataset list unchanged without
            // any message.
            Message.printError("OVFManager", e, "Error while add dataset to the datasetlist");
        }

    }

    /**
     * Check if the datasets of the plugin exist. If not the dataset will be
     * created.
     */
    private void checkDataSet() {
        try {
            String fileDataSet = Settings.replaceMetaMappings(settingsMap.getString(
                    "PHOTOLOCATOR.DATASETNAME",
                    "<SYSTEMPATH>/../data/gps_photos/gps_photos.ovf"));
            File f = new File(fileDataSet);
            // An existing file is left untouched, including its descriptor and legend.
            if (f.exists() == false) {
                AttributeMapping a = new AttributeMapping(gpsClient);

                // Attribute definitions come from AttributeMapping and are added in list order to
                // the default attribute set.
                List listAttributes = a.getListAttributes();
                Message.print("OVFManager", "Number of attribute-definitions : " + listAttributes.size());

                String key = "GPS photos";
                CoordinateModel m = CoordinateModel.CM_3D;
                // Model id 1 is the id that later calls use through getModel(1L) and the 1L passed
                // to PointOperations.
                ModelDefinition modelDef = new ModelDefinition(1L, "Model", m, 1, 0);
                AttributeSetDefinition setDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

                for (int i = 0; i < listAttributes.size(); i++) {
                    setDef.add((AttributeDefinition) listAttributes.get(i));
                }
                modelDef.addAttributeSet(setDef);

                File canonicalFolder = new File(fileDataSet);
                String dataSetName = canonicalFolder.getCanonicalPath();

                Message.print("OVFManager", "Adding OVF-file '" + dataSetName + "'");

                /* --- Create file --------------------------------------- */

                Message.print("OVFManager", "Write OVF-dataSet");

                Model model = Model.create(modelDef);

                // Writes a dataset holding the single, still empty model built from modelDef.
                OVFFile.writeFile(new File(dataSetName).getPath(), 3, false, false, false, false, new Model[]{model});

                /* --- Add descriptor file -------------------------------------------------- */
                
                Message.print("OVFManager", "Creating descriptor file");
                
                DataSetDescription desc = new DataSetDescription(dataSetName);
                
                // The descriptor records coordinate reference system code 4326 and 'GPS photos' as
                // the user name.
                desc.setCRS("4326");
                
                desc.setUserName(key);
                
                // The descriptor goes beside the dataset at the ord-extension path from
                // Files.replaceExtension, with the same model definition.
                ResourceDescriptor.writeFile(
                        Files.replaceExtension(dataSetName, "ord"),
                        desc,
                        new ModelDefinition[]{modelDef}
                );
                
                
                /* --- Add legend file ----------------------------------------------------- */
                Message.print("OVFManager", "Creating legend file");
                
                String template_folder = gpsClient.getTemplateFolder();
                // A legend is copied only when a template folder is set and holds a file named
                // like the olg legend path; otherwise no legend file is written.
                if (template_folder != null)
                {
                    String legend_file = Files.replaceExtension(dataSetName, "olg");
                    String file_name   = new File(legend_file).getName();

                    Message.print("OVFManager", "Name legend file : " + file_name);

                    if (new File(template_folder, file_name).exists())
                    {
                        Message.print("OVFManager", "Copy legend file");
                        Files.copyFile(
                                new File(template_folder, file_name),
                                new File(legend_file),
                                null);
                    }
                }
                
                
                /* --- Debug --------------------------------------------------- */
                
                Message.print("OVFManager", "Added dataset");
            }

        } catch (Exception e) {
            // Any failure during creation is logged and swallowed, leaving whatever files were
            // already written.
            Message.printError("OVFManager", e, "Error while check dataset");
        }

    }

    /**
     * Get the dataset with the photo's.
     * @return the photolocator-dataset, or null if no name is known
     * @throws Exception
     */
    private I_DataSet getPhotolocatorDataSet() throws Exception {
        // A null name returns null without caching, so a later call tries the lookup again.
        if (photolocatorDataSet == null) {
            String dsName = gpsClient.getPhotolocatorDataSetName();
            if (dsName == null) {
                return null;
            }

            photolocatorDataSet = gpsClient.getDataSet(dsName);
        }
        return photolocatorDataSet;
    }

    /**
     * Get the folder for the photo's, it is created if it does not exist.
     * @return path of the folder
     */
    public String makeFolderWithPhotos() {
        File file = null;
        // The path comes from the PATH.MAP.PHOTOS setting after meta mapping; without a path a
        // RuntimeException is thrown, which getPathMapPhotos and importPhotoInFolder pass on.
        String folderPath = Settings.replaceMetaMappings(settingsMap.getString("PATH.MAP.PHOTOS"));
        if (folderPath != null) {
            Message.print("OVFManager", "Path naar map foto's : " + folderPath);
            file = new File(folderPath);
            if (file.exists() == false) {
                // File.mkdir creates only the last folder level, its result is ignored, and the
                // path is returned either way.
                file.mkdir();
            }
            return file.getPath();
        }
        throw new RuntimeException("OVFManager : Geen path naar map gevonden!!!");
    }

    /**
     * Import the photo. The photo will be copied to a sub-folder named after the date.
     *
     * @param file
     * @param fileName
     * @param date
     * @return the relative name of the photo, or null if it already exists
     */
    public String importPhotoInFolder(byte[] file, String fileName, String date) throws Exception {
        // A photo without a date goes into the 'noCreated' subfolder.
        if (date == null) {
            date = "noCreated";
        }
        // Dots are removed from the date to name the subfolder, so date 'x.y' with file 'p.jpg'
        // gives '/xy/p.jpg', which is also the value returned on success.
        String relatieveName = "/" + MetaMappings.replace(date, ".", "") + "/" + fileName;
        String fileFolder = makeFolderWithPhotos();
        File baseFolder = new File(fileFolder + "/.").getCanonicalFile();
        // The joined path is canonicalized and must lie below the photo folder; a file name such
        // as '../p.jpg' is rejected before any folder or file is created.
        if (!isInside(baseFolder, new File(fileFolder + relatieveName).getCanonicalFile())) {
            throw new RuntimeException("OVFManager : Invalid photo name '" + relatieveName + "'");
        }
        String folderDate = fileFolder + "/" + MetaMappings.replace(date, ".", "");
        File dir = new File(folderDate);
        if (dir.exists() == false) {
            dir.mkdir();
        }

        fileName = fileFolder + relatieveName;

        /* --- Write file ------------------------------------------- */
        File f = new File(fileName);
        boolean fileExist = false;
        if (f.exists()) {
            fileExist = true;
        }

        // An existing file is never overwritten, and null tells the caller the photo was already
        // there.
        if (fileExist == true) {
            relatieveName = null;
        } else {
            // written becomes true only after write and flush succeed; otherwise the half-written
            // file is deleted after closing and the exception propagates.
            OutputStream os = new FileOutputStream(f);
            boolean written = false;
            try {
                os.write(file);
                os.flush();
                written = true;
            } finally {
                try {
                    os.close();
                } finally {
                    if (!written) {
                        f.delete();
                    }
                }
            }
        }
        return relatieveName;
    }

    /**
     * Check whether the target lies within the base folder.
     */
    private static boolean isInside(File base, File target) {
        // Walks up the target's parents, so the base itself does not count as inside; both
        // arguments are canonical files here.
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get path to the map where the photo's are stored.
     * @return path of the folder
     * @throws Exception
     */
    public String getPathMapPhotos() throws Exception {
        // Behaves exactly like makeFolderWithPhotos, including creating the folder.
        return makeFolderWithPhotos();
    }

    /**
     * Scans every object of model 1 in turn and reports whether one has exactly this Name, Theme
     * and Created. Calling equals on a null argument throws, and that exception is logged and
     * turned into false.
     */
    private static boolean hasGpsPhoto(I_DataSet ds,
            String fileName,
            String theme,
            String created) {
        try {
            boolean hasPhoto = false;
            Model m1 = ds.getModel(1L);
            for (int i = 0; i < m1.getObjectCount(); i++) {
                SpatialInformationObject so = m1.getObject(i);
                String numberFileName = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Name");
                String numberTheme = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Theme");
                String numberCreated = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Created");

                if (fileName.equals(numberFileName) && theme.equals(numberTheme) && created.equals(numberCreated)) {
                    hasPhoto = true;
                    break;
                }
            }
            return hasPhoto;
        } catch (Exception e) {
            Message.printError("OVFManager", e, "Get GPS-photo.");
        }
        return false;
    }

    /**
     * Add the gps-photo.
     * @param name
     * @param image
     * @param orientation
     * @param oriented
     * @param theme
     * @param created
     * @param x
     * @param y
     */
    public void importGPSPhoto(String name,
            String image,
            double orientation,
            String oriented,
            String theme,
            String created,
            double x,
            double y) throws Exception {
        // Without a known dataset name nothing is imported and no error is reported.
        I_DataSet ds = getPhotolocatorDataSet();
        if (ds == null) {
            return;
        }
        
        // The Name, Theme and Created triple acts as the key, so a photo already present with that
        // triple is not added again.
        boolean hasPhoto = hasGpsPhoto(ds, name, theme, created);
        Message.print("OVFManager", "Has GPS-photo : " + hasPhoto);
        if (hasPhoto == true) {
            return;
        }

        /* --- Create the new foto-object ---------------------------- */

        Coord2dDouble c = new Coord2dDouble(x, y);

        /* --- Create and write the new foto-object ----------------------------- */

        Coordinate[] coord = {c};
        // Values must stay in the same order as the field names passed below; orientation is boxed
        // to a Double.
        Object[] objectsToWrite = {name, image, orientation, oriented, theme, created};
        Object[][] valuesToWrite = {objectsToWrite};

        // Adds one point at (x, y) to model 1 with these six attribute values.
        PointOperations.addObjects(
                ds,
                1L,
                new String[]{"Name", "Image", "Orientation", "Oriented", "Theme", "Created"},
                null,
                new String[]{"Image"},
                coord,
                valuesToWrite);
    }

    /**
     * Get the image files of the gps-photos with the given theme.
     * @return the image files
     */
    public String[] getFilesGPSPhotos(String classType) throws Exception {
        // Collects the Image attribute of each object whose Theme equals classType, in model
        // order; no match or no dataset gives an empty array.
        ArrayList listFiles = new ArrayList();

        I_DataSet ds = getPhotolocatorDataSet();
        if (ds == null) {
            return (String[]) listFiles.toArray(new String[0]);
        }

        Model m1 = ds.getModel(1L);
        for (int i = 0; i < m1.getObjectCount(); i++) {
            SpatialInformationObject so = m1.getObject(i);

            String numberClasstype = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Theme");

            if (classType.equals(numberClasstype)) {
                String imagePath = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Image");

                listFiles.add(imagePath);
            }
        }
        Message.print("OVFManager", listFiles.size()+" files found");

        return (String[]) listFiles.toArray(new String[0]);
    }

    /**
     * Remove the gps-foto of the photolocator dataset and delete its image file.
     * @param name
     * @param imagePath
     * @param theme
     * @param created
     * @return true if the image file was deleted
     */
    public boolean removeGPSPhoto(String name, String imagePath, String theme, String created) throws Exception {
        I_DataSet ds = getPhotolocatorDataSet();
        if (ds == null) {
            return false;
        }
        
        // Removal needs the exact triple; an unknown photo returns false and leaves the image file
        // alone.
        boolean hasPhoto = hasGpsPhoto(ds, name, theme, created);
        Message.print("OVFManager", "Has GPS-photo : " + hasPhoto);
        if (hasPhoto == false) {
            return false;
        }

        Object[] criterionValues = {name, theme, created};
        // The same three attributes select the object to remove, and the change event lets dataset
        // listeners refresh.
        PointOperations.removeObject(ds, 1L, new String[]{"Name", "Theme", "Created"}, criterionValues);

        ds.fireChangeEvent();

        /* --- Remove the image ---------------------------*/

        boolean fileDeleted = false;
        // The result reflects only the file, so it is false when the object was removed but the
        // image was missing or could not be deleted.
        File photoFile = new File(imagePath);
        if (photoFile.exists()) {
            fileDeleted = photoFile.delete();
        }

        return fileDeleted;
    }

    /**
     * Change the theme of the gps-photo.
     * @return true if the theme was changed
     * @throws Exception
     */
    public boolean changeThemeGPSPhoto(String fileName,
            String theme,
            String created,
            String newTheme) throws Exception {
        I_DataSet ds = getPhotolocatorDataSet();
        if (ds == null) {
            return false;
        }
        
        // This check repeats the scan below; with no matching object the method returns false
        // before touching the model.
        boolean hasPhoto = hasGpsPhoto(ds, fileName, theme, created);
        Message.print("OVFManager", "Has GPS-photo : " + hasPhoto);
        if (hasPhoto == false) {
            return false;
        }
        
        Model m1 = ds.getModel(1L);
        boolean photoFound = false;
        for (int i = 0; i < m1.getObjectCount(); i++) {
            SpatialInformationObject so = m1.getObject(i);
            String numberFileName = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Name");
            String numberTheme = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Theme");
            String numberCreated = (String) so.getAttribute(m1.getDefinition(), "Attributes", "Created");

            /* --- Change the theme of the photo-object ---------------------------*/

            if (fileName.equals(numberFileName) && theme.equals(numberTheme) && created.equals(numberCreated)) {
                photoFound = true;
                // Only the first matching object changes; the Theme index comes from the default
                // attribute set definition and is written into the object's first attribute set.
                AttributeSet set = so.getAttributeSetAt(0);
                AttributeSetDefinition attributeSetDef = m1.getDefinition().findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                int indexTheme = attributeSetDef.indexOf("Theme");
                set.setObject(attributeSetDef, indexTheme, newTheme);
                break;
            }
        }

        if (photoFound == true) {
            ds.fireChangeEvent();

            // The new theme is saved to disk only here, after listeners have been notified.
            ds.save();
            return true;
        }

        // Reached only when the loop finds no match.
        return false;
    }
}
