package com.torvibex.app.ext.shapecreator.manager;

import com.torvibex.app.ext.shapecreator.ShapeCreatorExtension;
import com.torvibex.app.ext.shapecreator.control.ControlPanel;
import com.torvibex.app.ext.shapecreator.model.ShapeItem;
import com.torvibex.app.ext.shapecreator.model.ShapeLocation;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager of shape locations.
 */
public final class ShapeManager {
    /** Default shape name. */
    public static final String DEFAULT_NAME = "shape";

    /** List of the shape locations. */
    private ArrayList<ShapeLocation> shapeLocations;

    /**
     * Create a new shape manager.
     *
     * @param parent Parent shape creator extension
     */
    public ShapeManager(ShapeCreatorExtension parent) {
        //Load shape locations
        loadShapeLocations();
    }

    /**
     * Load the shape locations.
     */
    private void loadShapeLocations() {
        try {
            // A new list is assigned on each load, so a list obtained from getList earlier keeps
            // the old content. If an error occurs, the new list keeps only the locations added
            // before it.
            shapeLocations = new ArrayList<ShapeLocation>();

            //Set shape locations
            File[] lsd = ShapeParameters.getListShapesDirectories();
            for (int i = 0; i < lsd.length; i++) {
                File shapesDirectory = lsd[i];
                String displayName = ShapeParameters.getDisplayName(shapesDirectory);
                boolean hasDirectionFile = ShapeParameters.getSetDirection(shapesDirectory);
                boolean hasAnchorpointfile = ShapeParameters.getSetAnchorpoint(shapesDirectory);

                Message.print("ShapeManager", "Shape Location with name '"+displayName+"' :");
                Message.print("ShapeManager", " - Has direction? "+hasDirectionFile);
                Message.print("ShapeManager", " - Has anchorpoint? "+hasAnchorpointfile);

                ShapeLocation shapeLocation = new ShapeLocation(displayName, shapesDirectory,hasDirectionFile, hasAnchorpointfile);

                Message.print("ShapeManager", "Add shape location = " + shapesDirectory.getAbsolutePath());
                shapeLocations.add(shapeLocation);
            }

            //Information
            Message.print("ShapeManager", "Number of shape locations = " + shapeLocations.size());
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while get shape locations.");
        }
    }

    /**
     * Get the list of shape locations.
     *
     * @return Shape locations
     */
    public final ArrayList<ShapeLocation> getList() {
        // Returns the field itself, so callers see and change this manager's current list until
        // the next refresh.
        return shapeLocations;
    }

    /**
     * Refresh shape locations.
     */
    public final void refreshShapeLocations() {
        loadShapeLocations();
    }

    /**
     * Get the legend associate to the legend file.
     *
     * @param olgFile Legend file
     * @param md Model definition
     * @param dsd Data set description
     * @return Read legend, or a default legend
     * @throws Exception Cannot read legend or create legend
     */
    public static Legend getLegend(File olgFile, ModelDefinition md, DataSetDescription dsd) throws Exception {
        //Read legend file, if it is possible
        if (olgFile != null) {
            // Errors while reading propagate to the caller. Only a null result falls back to the
            // default legend.
            Legend legend = LegendStore.readLegend(olgFile.getAbsolutePath());
            if (legend != null) {
                return legend;
            }
        }

        //Create default shape legend
        return LegendFactory.createDefaultModelDefinitionsLegend(dsd, new ModelDefinition[]{md});
    }

    /**
     * Create a new file in the user data directory with the given name.
     *
     * @param name Name of the new file
     * @return New file
     */
    public static File getTemporarilyFileName(String name) {
        File root = ShapeParameters.getUserDataPathDirectory();
        // Only builds the path; nothing is created on disk here.
        return new File(root, name);
    }

    /**
     * Create a new shape model.
     *
     * @return New model
     */
    public static Model createShapeModel() {
        CoordinateModel cm = CoordinateModel.CM_2D;
        // Model id 1 is the one read back with getModel(1L) throughout this class.
        ModelDefinition md = new ModelDefinition(1L, "Model", cm, 6, 2);
        return Model.create(md);
    }

    /**
     * Create a new direction model.
     *
     * @return New model
     */
    public static Model createDirectionModel() {
        CoordinateModel cm = CoordinateModel.CM_2D;
        // Model id 1, as read back by getDirectionLine and getDirectionWrapper.
        ModelDefinition md = new ModelDefinition(1L, "Model", cm, 5, 1);
        return Model.create(md);
    }

    /**
     * Create a new anchorpoint model.
     *
     * @return New model
     */
    public static Model createAnchorpointModel() {
        CoordinateModel cm = CoordinateModel.CM_2D;
        ModelDefinition md = new ModelDefinition(1L, "Model", cm, 1, 0);
        // Model id 1, as read back by getAnchorpoints and getAnchorpointWrappers.
        return Model.create(md);
    }

    /**
     * Get the object wrapper of the given shape.
     *
     * @param dataSet Data set
     * @return Object wrapper of the given shape
     */
    public static ObjectWrapper[] getShapeObject(I_DataSet dataSet) {
        ArrayList<ObjectWrapper> objectWrappers = new ArrayList<ObjectWrapper>();

        try {
            //Get the model
            if (dataSet == null) {
                // Never returns null: a null data set, a missing model, an empty model or an error
                // all give an empty array.
                return objectWrappers.toArray(new ObjectWrapper[0]);
            }
            Model model = dataSet.getModel(1L); //Shape model is model 1
            if (model == null) {
                return objectWrappers.toArray(new ObjectWrapper[0]);
            }

            //Get the object
            int c = model.getObjectCount();
            if (c == 0) {
                return objectWrappers.toArray(new ObjectWrapper[0]);
            }
            SpatialInformationObject sio = model.getObject(0);  //Shape object is object 0

            // At most one wrapper is returned, for object 0 only.
            objectWrappers.add(new ObjectWrapper(dataSet, model.getDefinition(), sio));
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while get shape object");
        }

        return objectWrappers.toArray(new ObjectWrapper[0]);
    }

    /**
     * Check if the name exists in the shape location.
     *
     * @param shapeLocation Shape location
     * @param name Name to check
     * @return Name exist or not
     */
    public static boolean existingShapeItemName(ShapeLocation shapeLocation, String name) {
        //Check name
        ArrayList<ShapeItem> si = shapeLocation.getShapeItems();
        for (int i = 0; i < si.size(); i++) {
            ShapeItem shapeItem = si.get(i);
            String shortName = shapeItem.getShortName();
            // Exact, case-sensitive comparison of short names.
            if (shortName.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get a file *.shp -> *.olg or null
     *
     * @param file Shape file *.shp
     * @return olgFile Legend file *.olg
     */
    public static File getOlgFile(File file) {
        // The same path with its extension replaced by olg. Null when that file does not exist, so
        // callers skip the legend.
        File olgFile = new File(Files.replaceExtension(file.getAbsolutePath(), "olg"));
        if (olgFile.exists()) {
            return olgFile;
        }

        return null;
    }

    /**
     * Change the name of the given shapeItem.
     *
     * @param shapeFile shape file
     * @param newName New name
     * @return If changes are done or not
     */
    public static boolean changeShapeName(File shapeFile, String newName) {
        if (shapeFile == null || !shapeFile.exists()) {
            return false;
        }

        if (newName == null || newName.trim().length() == 0) {
            return false;
        }

        //Get direction file
        File previousDirectionFile = ShapeParameters.getExistingDirectionFile(shapeFile);

        //Get anchorpoint file
        File previousAnchorpointFile = ShapeParameters.getExistingAnchorpointFile(shapeFile);

        //Rename shape
        File newFile = ShapeParameters.getShapeFile(shapeFile.getParentFile(), newName);
        // Only this rename decides the result. If it fails, every file stays as it was. Once it
        // succeeds, the method returns true whatever happens to the legend and option files below.
        // The option files were looked up above, while shapeFile still named the existing file.
        boolean renamed = shapeFile.renameTo(newFile);
        if (!renamed) {
            return false;
        }

        //Rename shape legend
        File shapeLegend = getOlgFile(shapeFile);
        // getOlgFile still works on the old path here because only the shape file has moved. Its
        // legend still sits beside it under the old name.
        if (shapeLegend != null) {
            File newPfile = new File(shapeLegend.getParentFile(), newName + ".olg"); //Add default .olg extension
            shapeLegend.renameTo(newPfile);
        }

        //Rename direction file
        if (previousDirectionFile != null) {
            File newDirectionFile = ShapeParameters.getDirectionLocation(newFile.getParentFile(), newName);
            // When this rename succeeds, the old file no longer exists. deleteOptionFile then
            // takes its already-gone branch and only removes the old legend, and the old folder if
            // it became empty.
            previousDirectionFile.renameTo(newDirectionFile);
            deleteOptionFile(previousDirectionFile);
        }

        //Rename anchorpoint file
        if (previousAnchorpointFile != null) {
            File newAnchorpointFile = ShapeParameters.getAnchorpointLocation(newFile.getParentFile(), newName);
            // Same as for the direction file: after a successful rename, only the old legend and
            // the emptied folder are removed.
            previousAnchorpointFile.renameTo(newAnchorpointFile);
            deleteOptionFile(previousAnchorpointFile);
        }

        return true;
    }

    /**
     * Delete the given shape.
     *
     * @param shape Shape to delete
     * @return If the shape is removed or not
     */
    public static boolean deleteShape(File shape) {
        if (shape == null || !shape.exists()) {
            return false;
        }

        //Get direction file
        File previousDirectionFile = ShapeParameters.getExistingDirectionFile(shape);

        //Get anchorpoint file
        File previousAnchorpointFile = ShapeParameters.getExistingAnchorpointFile(shape);

        //Delete shape file
        Files.deleteFile(shape, false);

        //Delete shape legend
        File shapeLegend = getOlgFile(shape);
        // The legend path is derived from the shape's name, not from its existence, so it is still
        // found after the shape file is deleted.
        if (shapeLegend != null) {
            Files.deleteFile(shapeLegend, false);
        }

        //Delete direction file
        if (previousDirectionFile != null) {
            deleteOptionFile(previousDirectionFile);
        }

        //Delete anchorpoint file
        if (previousAnchorpointFile != null) {
            deleteOptionFile(previousAnchorpointFile);
        }

        // Returns true whenever the shape existed on entry. The results of the individual deletes
        // are not checked.
        return true;
    }

    /**
     * Delete the given direction or anchorpoint file.
     *
     * @param optionFile Option file
     * @return If the file is removed or not
     */
    public static boolean deleteOptionFile(File optionFile) {
        if (optionFile == null) {
            return false;
        }

        //File already gone: only clean up its legend and folder
        if (!optionFile.exists()) {
            // This branch handles an option file that has already been moved away, as
            // changeShapeName does. Only the legend beside its old path and its folder are cleaned
            // up.
            File optionLegend = getOlgFile(optionFile);
            if (optionLegend != null) {
                Files.deleteFile(optionLegend, false);
            }
            //Delete folder if empty
            File folder = optionFile.getParentFile();
            // The folder is removed only when nothing is left in it, so a folder still holding
            // other files stays.
            if (folder.exists() && folder.listFiles().length == 0) {
                Files.deleteFile(folder, false);
            }
            return true;
        }

        //Delete shape file
        Files.deleteFile(optionFile, false);

        //Delete shape legend
        File shapeLegend = getOlgFile(optionFile);
        if (shapeLegend != null) {
            Files.deleteFile(shapeLegend, false);
        }

        //Delete folder if empty
        File folder = optionFile.getParentFile();
        if (folder.exists() && folder.listFiles().length == 0) {
            Files.deleteFile(folder, false);
        }

        // Both branches return true, so any non-null file counts as handled.
        return true;
    }

    /**
     * Join all the parts except the last one with "_".
     * [Name1, Name2] -> Name1
     * [Name1]        -> (empty)
     *
     * @param words Words
     * @return String
     */
    private static String joinNameParts(String[] words) {
        String place = "";
        // Example: ["a", "b", "3"] gives "a_b". A single part or an empty array gives "".
        for (int i = 0; i < words.length; i++) {
            //Stop copy just before the last part
            if (i == words.length - 1) {
                break;
            }

            //Add name
            if (place.length() == 0) {
                place = words[i];
            } else {
                place += "_" + words[i];
            }
        }

        return place;
    }

    /**
     * Get the name "name" or the first in the sequence "name_number" .
     *
     * Example:
     *     //shapeLocation has 2 existing files : name and name_0
     *     ShapeManager.getNotExistingName(shapeLocation, "name") = "name_1"
     *
     * @param location Shape location
     * @param name Name, with or without the sequence
     * @return Not used name
     */
    public static String getNotExistingName(ShapeLocation location, String name) {
        if (location == null) {
            return null;
        }

        if (name == null || name.trim().length() == 0) {
            return null;
        }

        //Add existing shape names
        ArrayList<String> existingNames = new ArrayList<String>();
        ArrayList<ShapeItem> si = location.getShapeItems();
        for (int i = 0; i < si.size(); i++) {
            String shortName = si.get(i).getShortName();
            existingNames.add(shortName);
        }

        //If the name is not in list, we can return this name
        if (!existingNames.contains(name)) {
            // An unused name is returned unchanged, even when it ends in "_number".
            return name;
        }

        //Create name
        String newName;
        if (name.contains("_")) {
            //Get end of the name
            String[] words = name.split("_");
            // The last "_" part is read as the sequence number, with -1 when it does not read as
            // an integer. "a_b" gives -1, so the first candidate is "a_b_0" and later ones are
            // "a_b_1", "a_b_2".
            int number = Numbers.getInteger(words[words.length - 1], -1);

            if (number < 0) {
                //There is no number, we can use the name_i syntax
                newName = name + "_0";
            } else {
                // The numeric last part is dropped and the base rebuilt, so "tree_2" gives base
                // "tree" and the search below restarts at "tree_1". The returned number can
                // therefore be lower than the one passed in.
                name = joinNameParts(words);

                //Get the name "name_a" with existing "name_a" ;-)
                newName = name + "_" + number;
            }
        } else {
            //There is no number, we can use the name_i syntax
            newName = name + "_0";
        }

        //Find the first not used name in sequence name_i
        int i = 1;
        // Worked example: existing names "name" and "name_0", input "name". The first candidate
        // "name_0" is taken, so i=1 gives "name_1". The loop ends because existingNames is finite.
        while (existingNames.contains(newName)) {
            newName = name + "_" + i;
            i++;
        }

        return newName;
    }

    /**
     * Duplicate the given shape to the given location.
     *
     * @param shapeFile Shape to duplicate
     * @param newName New name of the shape
     * @return If the shape is duplicated or not
     */
    public static boolean duplicateShape(File shapeFile, String newName) {
        try {
            if (shapeFile == null || !shapeFile.exists()) {
                return false;
            }

            if (newName == null || newName.trim().length() == 0) {
                return false;
            }

            //Add the duplicate shape to the shape file
            File newShapeFile = ShapeParameters.getShapeFile(shapeFile.getParentFile(), newName);
            // The copy goes in the original's folder. The legend and option files below follow the
            // new name, so getOlgFile and the ShapeParameters lookups find them for the copy.
            Files.copyFile(shapeFile, newShapeFile, null);

            //Add the legend file to the deplicate shape
            File shapeLegend = getOlgFile(shapeFile);
            if (shapeLegend != null) {
                File newLegend = new File(shapeLegend.getParentFile(), newName + ".olg"); //Default .olg extension
                Files.copyFile(shapeLegend, newLegend, null);
            }

            //Add the direction file to the duplicate shape (if exists)
            File directionFile = ShapeParameters.getExistingDirectionFile(shapeFile);
            if (directionFile != null) {
                File newDirectionFile = ShapeParameters.getDirectionLocation(newShapeFile.getParentFile(), newName);
                Files.copyFile(directionFile, newDirectionFile, null);
            }

            //Add the anchorpoint file to the duplicate shape (if exists)
            File anchorpointFile = ShapeParameters.getExistingAnchorpointFile(shapeFile);
            if (anchorpointFile != null) {
                File newAnchorpointFile = ShapeParameters.getAnchorpointLocation(newShapeFile.getParentFile(), newName);
                Files.copyFile(anchorpointFile, newAnchorpointFile, null);
            }

            // Any copy failure throws and gives false, but files already copied stay in place.
            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while duplicate shape file.");
        }

        return false;
    }

    /**
     * Import a shape into a shape location.
     *
     * @param shapeLocationFolder Shape location
     * @param shapeFile Exiting shape file
     * @param name New name of the shape
     * @return Import shape is done or not
     */
    public static boolean importShape(File shapeLocationFolder, File shapeFile, String name) {
        try {
            if (shapeLocationFolder == null || !shapeLocationFolder.exists()) {
                return false;
            }

            if (shapeFile == null || !shapeFile.exists()) {
                return false;
            }

            if (name == null || name.trim().length() == 0) {
                return false;
            }

            //Copy existing shape file to the shape folder
            File newShapeFile = ShapeParameters.getShapeFile(shapeLocationFolder, name);
            // The copy is the file opened and moved below; the source file is only read.
            Files.copyFile(shapeFile, newShapeFile, null);

            //Transform geometry
            //openShapeFile
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
            I_DataSet dataSet = client.openDataSet(newShapeFile.getPath());
            // When openDataSet returns null, the copy is kept unmoved and the import continues.
            if (dataSet != null) {
                // Get the shape model
                Model model = dataSet.getModel(1L);
                // Get the shape object (bounds)
                SpatialInformationObject bounds = model.getObject(0);
                // A model 1 object 0 that is not an area fails this cast. The call then returns
                // false with the copied file already in place.
                SpatialArea spatialArea = (SpatialArea) bounds.getSpatialObject();
                SPath sPath = spatialArea.getPath();

                //Force shape to be in the center (0,0)
                Rectangle2D shapeBounds = sPath.getBounds2D();
                if(shapeBounds.getCenterX() != 0 || shapeBounds.getCenterY() != 0) {
                    Message.print("ShapeManager", "Transform shape to center (0,0)");
                    AffineTransform affineTransform = new AffineTransform();
                    // Example: bounds from (10,20) to (30,60) have centre (20,40). Translating by
                    // (-20,-40) gives bounds from (-10,-20) to (10,20).
                    affineTransform.translate(-shapeBounds.getCenterX(), -shapeBounds.getCenterY());
                    sPath.transformAffine(affineTransform);
                    dataSet.save();
                }

                //Close dataSet
                client.closeDataSet(newShapeFile.getPath());
            }
            } finally {
            // Closing the client also closes the data-set left open by an exception.
            client.close();
            }


            //Add the legend file to the file
            File shapeLegend = getOlgFile(shapeFile);
            // The legend and option files are taken from the source shape, not from the copy.
            if (shapeLegend != null) {
                File newLegend = new File(shapeLocationFolder, name + ".olg"); //Default .olg extension
                Files.copyFile(shapeLegend, newLegend, null);
            }

            //Add the direction file to the file (if exists)
            File directionFile = ShapeParameters.getExistingDirectionFile(shapeFile);
            if (directionFile != null) {
                File newDirectionFile = ShapeParameters.getDirectionLocation(shapeLocationFolder, name);
                Files.copyFile(directionFile, newDirectionFile, null);
            }

            //Add the anchorpoint file to the file (if exists)
            File anchorpointFile = ShapeParameters.getExistingAnchorpointFile(shapeFile);
            if (anchorpointFile != null) {
                File newAnchorpointFile = ShapeParameters.getAnchorpointLocation(shapeLocationFolder, name);
                Files.copyFile(anchorpointFile, newAnchorpointFile, null);
            }

            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while import shape file.");
        }

        return false;
    }

    /**
     * Export the given shape to a file.
     *
     * @param shapeFile Shape to export
     * @param exportFilePath File path to write the exported shape
     * @return If the shape is exported or not
     */
    public static boolean exportShape(File shapeFile, String exportFilePath) {
        try {
            if (shapeFile == null || !shapeFile.exists()) {
                return false;
            }

            if (exportFilePath == null) {
                return false;
            }

            File exportFile = new File(exportFilePath);
            if (exportFile.exists()) {
                Message.print("ShapeManager", "File already exists, we overwrite it!");
            }

            //Add the shape file
            Files.copyFile(shapeFile, exportFile, null);

            //Add the legend file to the file
            File shapeLegend = getOlgFile(shapeFile);
            if (shapeLegend != null) {
                // The legend takes the export file's path with its extension replaced, so it pairs
                // with the exported file whatever name was chosen.
                File newLegend = new File(Files.replaceExtension(exportFile.getAbsolutePath(), "olg"));
                Files.copyFile(shapeLegend, newLegend, null);
            }

            //Add the direction file to the file (if exists)
            File directionFile = ShapeParameters.getExistingDirectionFile(shapeFile);
            if (directionFile != null) {
                // Option files are named from the export file's short name and placed in its
                // folder.
                String shortName = ShapeParameters.getShortName(exportFile);
                File newDirectionFile = ShapeParameters.getDirectionLocation(exportFile.getParentFile(), shortName);
                Files.copyFile(directionFile, newDirectionFile, null);
            }

            //Add the anchorpoint file to the file (if exists)
            File anchorpointFile = ShapeParameters.getExistingAnchorpointFile(shapeFile);
            if (anchorpointFile != null) {
                String shortName = ShapeParameters.getShortName(exportFile);
                File newAnchorpointFile = ShapeParameters.getAnchorpointLocation(exportFile.getParentFile(), shortName);
                Files.copyFile(anchorpointFile, newAnchorpointFile, null);
            }

            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while export shape file.");
        }

        return false;
    }

    /**
     * Copy the given file to the shape location with the name.
     *
     * @param shapeLocation Desitnation shape location
     * @param shapeFile Shape file
     * @param name Name of the shape
     * @return Copy-to is done or not
     */
    public static boolean copyToShape(ShapeLocation shapeLocation, File shapeFile, String name) {
        if (shapeLocation == null) {
            return false;
        }

        try {
            if (shapeFile == null || !shapeFile.exists()) {
                return false;
            }

            //Add the file to the shape location
            File shapeLocationFolder = shapeLocation.getShapesDirectory();
            // Same set of files as duplicateShape, but into this location's folder.
            File newShapeFile = ShapeParameters.getShapeFile(shapeLocationFolder, name);
            Files.copyFile(shapeFile, newShapeFile, null);

            //Add the legend file to the file
            File shapeLegend = getOlgFile(shapeFile);
            if (shapeLegend != null) {
                File newLegend = new File(shapeLocationFolder, name + ".olg"); //Default .olg extension
                Files.copyFile(shapeLegend, newLegend, null);
            }

            //Add the direction file to the file (if exists)
            File directionFile = ShapeParameters.getExistingDirectionFile(shapeFile);
            if (directionFile != null) {
                File newDirectionFile = ShapeParameters.getDirectionLocation(shapeLocationFolder, name);
                Files.copyFile(directionFile, newDirectionFile, null);
            }

            //Add the anchorpoint file to the file (if exists)
            File anchorpointFile = ShapeParameters.getExistingAnchorpointFile(shapeFile);
            if (anchorpointFile != null) {
                File newAnchorpointFile = ShapeParameters.getAnchorpointLocation(shapeLocationFolder, name);
                Files.copyFile(anchorpointFile, newAnchorpointFile, null);
            }

            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while copy-to shape file.");
        }

        return false;
    }

    /**
     * Add the given SPath to the model of the given shape file.
     *
     * @param shapeFile Shape file
     * @param dataSet Data set
     * @param projectionPlane Projection plane
     * @param path Path
     */
    private static void addShapeToDataSet(File shapeFile, I_DataSet dataSet, OPlane3D projectionPlane, SPath path) {
        try {
            //Create the model
            Model model = createShapeModel();
            CoordinateIterator ci = path.getCoordinateIterator();
            ModelDefinition md = model.getDefinition();
            SPath pathDest = new SPath(md.getCoordinateModel());
            while (ci.hasNext()) {
                    Coordinate c = ci.next();

                //Get projection
                OPoint3D point3D = OPoint3D.fromCoordinate(c, false);
                OPoint3D projectionPoint = OPoint3D.create();
                // Each vertex is projected onto the plane and then reduced to 2D, so the stored
                // outline is flat in the plane's own coordinates.
                projectionPlane.getProjectionTo(point3D, projectionPoint);
                c = projectionPoint.getCoordinate2D(); //Transform projection point to coordinate

                //Build path
                if (pathDest.isEmpty()) {
                    // The first projected vertex starts the path and every later one extends it.
                    // close() below joins the last vertex back to the first.
                    pathDest.moveTo(c);
                } else {
                    pathDest.lineTo(c);
                }
            }
            pathDest.close();

            //Force object to be in the center (0,0)
            AffineTransform affineTransform = new AffineTransform();
            Rectangle2D shapeBounds = pathDest.getBounds2D();
            // Worked example: projected vertices (2,1), (6,1), (6,3) give a bounding box centred
            // on (4,2). Translating by (-4,-2) stores (-2,-1), (2,-1), (2,1).
            affineTransform.translate(-shapeBounds.getCenterX(), -shapeBounds.getCenterY());
            pathDest.transformAffine(affineTransform);

            // Object id 1 in model id 1 (from createShapeModel) is what getShapeObject and
            // importShape read back as model 1, object 0.
            model.addNewObject(SpatialInformationObject.create(1L, new SpatialArea(pathDest), null), true);
            // setModels replaces whatever models the data set held with this single one.
            dataSet.setModels(new Model[]{model});

            //Write legend
            DataSetDescription dsd = new DataSetDescription(shapeFile.getPath());
            Legend l = LegendFactory.createDefaultModelDefinitionsLegend(dsd, new ModelDefinition[]{md});
            // The legend is written beside the shape file with the same base name, which is where
            // getOlgFile looks for it.
            String olgFile = Files.replaceExtension(shapeFile.getPath(), "olg");
            LegendStore.writeLegend(olgFile, "Orbit Shape Creator Legend", l, false);

            //Save
            dataSet.save();
        } catch (Exception e) {
            // Errors are only logged here. The addShape methods cannot see them and still return
            // true.
            Message.printError("ShapeManager", e, "Error while add shape to model.");
        }
    }

    /**
     * Compute the projection plane of the surface.
     *
     * @param spatialObject Geometry
     * @return OPlane3D Plane of projection
     */
    private static OPlane3D computeProjectionPlane(SpatialArea spatialObject) {
        //Find the plane to project the object in 2D
        List<OPoint3D> pts = new ArrayList<OPoint3D>();
        CoordinateIterator ci = spatialObject.getCoordinateIterator();
        while (ci.hasNext()) {
            pts.add(OPoint3D.fromCoordinate(ci.next(), false));
        }
        // The plane is fitted to every vertex of the area.
        OPlane3D projectionPlane = PlaneFinder.getPlane(pts);
        projectionPlane = projectionPlane.makeOrthoNormal();

        return projectionPlane;
    }

    /**
     * Add the given geometry to the shape file with the given name.
     * @param shapeLocation Shape location
     * @param geometry Geometry object
     * @param name Name of the shape
     * @param viewer Viewer
     * @return if shape file is added or not
     */
    public static boolean addShape(ShapeLocation shapeLocation, CRSSpatialObject geometry, String name, Viewer viewer) {
        if (shapeLocation == null) {
            return false;
        }

        if (geometry == null) {
            return false;
        }

        try {
            if (name == null || name.trim().length() == 0) {
                return false;
            }

            //Check the Viewer
            if (viewer == null) {
                Message.printError("ShapeManager", "No slice viewer!");
                return false;
            }

            //Transform geometry according to the viewer projection
            ViewProjection viewProjection = viewer.getRenderViewProjection();
            // The geometry is moved into the viewer's CRS first, so the fitted plane and the view
            // direction share one coordinate system. A geometry that is not an area fails this
            // cast, and the call returns false.
            SpatialArea spatialObject = (SpatialArea) geometry.transformTo(viewProjection.getCRS()).getObject();

            //Compute projection plane
            OPlane3D projectionPlane = computeProjectionPlane(spatialObject);
            // The view direction is reversed so the plane normal points back toward the viewer.
            OPoint3D viewDirectionPoint = viewProjection.getViewDirection().scale(-1d);
            //use the viewer direction to re-adapt the normal of the plane
            projectionPlane = OPlane3D.create(projectionPlane.getPoint0(), viewDirectionPoint);

            //Add the shape to the shape file
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            File shapeLocationFolder = shapeLocation.getShapesDirectory();
            File bounds = ShapeParameters.getShapeFile(shapeLocationFolder, name);
            I_DataSet dataSet = client.openDataSet(bounds.getPath());
            if (dataSet != null) {
                addShapeToDataSet(bounds, dataSet, projectionPlane, spatialObject.getPath());
                client.closeDataSet(bounds.getPath());
            }
            client.close();

            // Also true when openDataSet returns null, in which case nothing is written.
            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while add shape file.");
        }

        return false;
    }

    /**
     * Add the given geometry to the shape with the given name only for a 3D Viewer
     * @param shapeLocation Shape location
     * @param geometry Geometry Object
     * @param name Name of the shape
     * @param viewerComponent ViewerComponent
     * @return if shape file is added or not
     */
    public static boolean addShapeWith3DViewer(ShapeLocation shapeLocation, CRSSpatialObject geometry, String name, ViewerComponent viewerComponent) {
        if (shapeLocation == null) {
            return false;
        }

        if (geometry == null) {
            return false;
        }

        try {
            if (name == null || name.trim().length() == 0) {
                return false;
            }

            //Check the Viewer
            if (viewerComponent == null) {
                Message.printError("ShapeManager", "No 3D viewer!");
                return false;
            }

            //Get Viewer
            Viewer viewer = viewerComponent.getViewer();

            //Transform geometry according to the viewer projection
            ViewProjection viewProjection = viewer.getRenderViewProjection();
            SpatialArea spatialObject = (SpatialArea) geometry.transformTo(viewProjection.getCRS()).getObject();

            //Compute projection plane
            OPlane3D projectionPlane = computeProjectionPlane(spatialObject);
            // Same projection as addShape, using the viewer held by the component.
            OPoint3D viewDirectionPoint = viewProjection.getViewDirection().scale(-1d);
            //use the viewer direction to re-adapt the normal of the plane
            projectionPlane = OPlane3D.create(projectionPlane.getPoint0(), viewDirectionPoint);

            //Add the shape to the shape file
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            File shapeLocationFolder = shapeLocation.getShapesDirectory();
            File bounds = ShapeParameters.getShapeFile(shapeLocationFolder, name);
            I_DataSet dataSet = client.openDataSet(bounds.getPath());
            if (dataSet != null) {
                addShapeToDataSet(bounds, dataSet, projectionPlane, spatialObject.getPath());
                client.closeDataSet(bounds.getPath());
            }
            client.close();

            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while add shape file.");
        }

        return false;
    }

    /**
     * Add the given geometry to the shape with the given name only for a 2D Viewer.
     *
     * @param shapeLocation Shape location
     * @param geometry Geometry object
     * @param name Name of the shape
     * @return if shape file is added or not
     */
    public static boolean addShapeWith2DViewer(ShapeLocation shapeLocation, CRSSpatialObject geometry, String name) {
        // All checks run before the local CRS is created, so these early returns leave nothing to
        // drop.
        if (shapeLocation == null) {
            return false;
        }

        if (geometry == null) {
            return false;
        }

        if (name == null || name.trim().length() == 0) {
            return false;
        }

        //Transform global shape in local CRS
        String localCRSCode = LocalGeoGraphicPlane.createMetricCRS(geometry.getCRS(),geometry.getObject().getCentroid());

        try {
            // The local metric CRS built around the centroid exists only for this call. The
            // finally block drops it on every exit from this try, including the error return. A
            // failure inside createMetricCRS itself is outside the try and propagates.
            SpatialArea spatialObject = (SpatialArea) geometry.transformTo(localCRSCode).getObject();

            //Compute projection plane
            OPlane3D projectionPlane = computeProjectionPlane(spatialObject);

            //Check the normal to have a positive value according to Z axis
            OPoint3D normal = projectionPlane.getNormal();
            // After this, the normal never points toward negative Z. A normal with Z exactly 0 is
            // left as it is.
            if(normal.getZ() < 0){
                OPoint3D normalZ = normal.scale(-1d);
                projectionPlane = OPlane3D.create(projectionPlane.getPoint0(), normalZ);
            }

            //Add the shape to the shape file
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            File shapeLocationFolder = shapeLocation.getShapesDirectory();
            File bounds = ShapeParameters.getShapeFile(shapeLocationFolder, name);
            I_DataSet dataSet = client.openDataSet(bounds.getPath());
            if (dataSet != null) {
                addShapeToDataSet(bounds, dataSet, projectionPlane, spatialObject.getPath());
                client.closeDataSet(bounds.getPath());
            }
            client.close();
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while add shape file.");
            return false;
        } finally {
            //Remove local CRS
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRSCode), true);
        }

        // Also reached when openDataSet returned null and nothing was written.
        return true;
    }
    
    /**
     * Create a direction line from slice viewer object selection.
     * 
     * @param directionFile Direction file
     * @param directionLineObject Direction line object
     * @return If the file can be created or not
     */
    public static boolean createDirectionFile(File directionFile, SpatialInformationObject directionLineObject) {
        if (directionFile == null) {
            return false;
        }
        
        if (directionLineObject == null) {
            return false;
        }
        
        try {
            //Write the direction line to the direction file
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet dataSet = client.openDataSet(directionFile.getPath());
            if (dataSet != null) {
                //Create model
                Model model = createDirectionModel();
                SPath sp = directionLineObject.getSpatialObject().getPath();
                // Object id 1 in model id 1 matches getDirectionLine, which reads model 1, object
                // 0 and accepts only a SpatialLine.
                model.addNewObject(SpatialInformationObject.create(1L, new SpatialLine(sp), null), true);
                // setModels replaces the file's previous content, so calling this again overwrites
                // the earlier line.
                dataSet.setModels(new Model[]{model});
                
                //Save
                dataSet.save();
                
                client.closeDataSet(directionFile.getPath());
            }
            client.close();
            
            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while create direction file.");
        }
        
        return false;
    }

    /**
     * Create an anchorpoint file from slice viewer objects selection.
     *
     * @param anchorpointFile anchorpoint file
     * @param anchorpointsObject Anchorpoint objects
     * @return If the file can be created or not
     */
    public static boolean createAnchorpointFile(File anchorpointFile, SpatialInformationObject[] anchorpointsObject) {
        if (anchorpointFile == null) {
            return false;
        }

        try {
            if (anchorpointsObject == null || anchorpointsObject.length == 0) {
                return false;
            }

            //Add the anchorpoint to the Shapefile
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
            I_DataSet dataSet = client.openDataSet(anchorpointFile.getPath());
            if (dataSet != null) {
                //Create model
                Model model = createAnchorpointModel();

                for(int i=0; i < anchorpointsObject.length ; i++){
                    SpatialInformationObject anchorpointObject = anchorpointsObject[i];
                    // Every element must hold a SpatialPoint. Any other type makes this cast throw
                    // before anything is saved, and the call returns false.
                    SpatialPoint spatialPoint = (SpatialPoint) anchorpointObject.getSpatialObject();
                    //Copy the coordinate
                    Coordinate cp = spatialPoint.getCoordinate(0);
                    // Only the first coordinate is kept, rebuilt in the anchorpoint model's
                    // coordinate model.
                    spatialPoint = SpatialPoint.create(model.getDefinition().getCoordinateModel(), cp);

                    // Object ids start at 1: the element at index 0 gets id 1.
                    model.addNewObject(SpatialInformationObject.create(i+1, spatialPoint , null), true);
                }
                dataSet.setModels(new Model[]{model});
                
                //Save
                dataSet.save();
                
                client.closeDataSet(anchorpointFile.getPath());
            }
            } finally {
            // Closing the client also closes the data-set left open by an exception.
            client.close();
            }
            
            return true;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while create anchorpoint file.");
        }
        
        return false;
    }

    /**
     * Get the direction line from the direction ShapeFile.
     * @param directionFile File
     * @return Direction SpatialInformationObject
     */
    public static SpatialInformationObject getDirectionLine(File directionFile) {
        try {
            if (directionFile == null || !directionFile.exists()) {
                return null;
            }

            //OpenDirection file
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            SpatialInformationObject directionObject = null;
            I_DataSet dataSet = client.openDataSet(directionFile.getPath());
            if (dataSet != null) {
                //Get model
                Model model = dataSet.getModel(1L);

                //Get spatial object
                if (model != null && model.getObjectCount() > 0) {
                    SpatialInformationObject sio = model.getObject(0);
                    // Only object 0 is considered, and only when it is a SpatialLine; anything
                    // else gives null.
                    if (sio.getSpatialObject() instanceof SpatialLine) {
                        // The copy is taken before the data set and client are closed below.
                        directionObject = sio.copy(true);
                    }
                }

                client.closeDataSet(directionFile.getPath());
            }
            client.close();

            return directionObject;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while get direction line.");
        }
        return null;
    }

    /**
     * Get the ObjectWrapper of the direction ShapeFile only if the Object is a SpatialLine.
     * @param client Client
     * @param directionFile File
     * @return Object Wrapper
     */
    public static ObjectWrapper getDirectionWrapper(I_OrbitClient client, File directionFile) {
        try {
            if (directionFile == null || !directionFile.exists()) {
                return null;
            }

            //OpenDirection file
            I_DataSet dataSet = client.openDataSet(directionFile.getPath());
            if (dataSet != null) {
                //Get model
                Model model = dataSet.getModel(1L);

                //Get spatial object
                if (model != null && model.getObjectCount() > 0) {
                    SpatialInformationObject sio = model.getObject(0);
                    if (sio.getSpatialObject() instanceof SpatialLine) {
                        // The wrapper refers to dataSet, which is opened on the caller's client
                        // and left open here.
                        ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, model.getDefinition(), sio.copy(true));
                        return objectWrapper;
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while get direction wrapper.");
        }

        return null;
    }

    /**
     * Get the list of all the SpatialPoint in the anchorpointFile.
     * @param anchorpointFile Anchorpoint file
     * @return Array of SpatialInformationObject
     */
    public static SpatialInformationObject[] getAnchorpoints(File anchorpointFile) {
        try {
            if (anchorpointFile == null || !anchorpointFile.exists()) {
                return null;
            }

            //Open anchorpoint file
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();

            ArrayList<SpatialInformationObject> siObject = new ArrayList<SpatialInformationObject>();
            I_DataSet dataSet = client.openDataSet(anchorpointFile.getPath());
            if (dataSet != null) {
                //Get model
                Model model = dataSet.getModel(1L);

                //Get spatial object
                if (model != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        SpatialInformationObject sio = model.getObject(i);
                        // Objects of any other spatial type are skipped.
                        if (sio.getSpatialObject() instanceof SpatialPoint) {
                            siObject.add(sio.copy(true));
                        }
                    }
                }

                client.closeDataSet(anchorpointFile.getPath());
            }
            client.close();

            // No points gives null rather than an empty array, the same as a missing file or an
            // error, so callers must check for null.
            if(siObject.size() == 0){
                return null;
            }

            SpatialInformationObject[] objectArray = siObject.toArray(new SpatialInformationObject[0]);
            return objectArray;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while get anchorpoints.");
        }

        return null;
    }

    /**
     * Get the list of all the SpatialPoint in the anchorpointFile.
     * @param client Client
     * @param directionFile File
     * @return Object Wrapper
     */
    public static ObjectWrapper[] getAnchorpointWrappers(I_OrbitClient client, File directionFile) {
        try {
            if (directionFile == null || !directionFile.exists()) {
                return null;
            }

            ArrayList<ObjectWrapper> objectWrapper = new ArrayList<ObjectWrapper>();

            //Open anchorpoint file
            I_DataSet dataSet = client.openDataSet(directionFile.getPath());
            if (dataSet != null) {
                //Get model
                Model model = dataSet.getModel(1L);

                //Get spatial object
                if (model != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        SpatialInformationObject sio = model.getObject(i);
                        if (sio.getSpatialObject() instanceof SpatialPoint) {
                            // The data set stays open on the caller's client because each wrapper
                            // refers to it.
                            objectWrapper.add(new ObjectWrapper(dataSet, model.getDefinition(), sio.copy(true)));
                        }
                    }
                }
            }

            // No points gives null rather than an empty array.
            if(objectWrapper.size() == 0){
                return null;
            }
            ObjectWrapper[] objectWrapperArray = objectWrapper.toArray(new ObjectWrapper[0]);
            return objectWrapperArray;
        } catch (Exception e) {
            Message.printError("ShapeManager", e, "Error while get anchorpoint wrappers.");
        }

        return null;
    }

    /**
     * Set the Background color of the SliceViewer.
     *
     * @return A copy of the previous color
     */
    public static Color setBackgroundColor(ControlPanel controlPanel,Color color) {
        // A null color changes nothing and returns null.
        if(color == null){
            return null;
        }

        //Get the 2D viewport component and its view definition
        I_ViewportComponent viewportComponent2D = controlPanel.getDesktop().getViewportComponent2D();
        ViewDefinition viewDefinition = viewportComponent2D.getViewport().getViewDefinition();
        Color previousColor = viewDefinition.getBackground();

        //Update background
        viewDefinition.setBackground(color);
        // The updated definition is set back on the viewport and rendered so the change shows at
        // once.
        viewportComponent2D.getViewport().setViewDefinition(viewDefinition);
        viewportComponent2D.render();

        return previousColor;
    }
}
