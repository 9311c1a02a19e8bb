package com.torvibex.app.ext.maskcreator.manager;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.maskcreator.MaskCreatorExtension;
import com.torvibex.app.ext.maskcreator.control.ControlPanel;
import com.torvibex.app.ext.maskcreator.model.MaskItem;
import com.torvibex.app.ext.maskcreator.model.MaskLocation;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the mask locations found in the mask directories. The static methods handle mask files and
 * their associated files; the associated files are always copied, renamed or deleted after the
 * main file.
 */
public final class MaskManager {

    /** List of mask locations. */
    private ArrayList<MaskLocation> maskLocations;

    /**
     * Creates a new instance of this class.
     *
     * @param caller
     *            Mask Creator Extension
     */
    public MaskManager(MaskCreatorExtension caller) {
        // Check (create if necessary) the mask directory.
        MaskParameters.checkMasksDirectories();
        // The mask directories are checked and created first, so the list read next includes them.
        loadMaskLocations();
    }

    /**
     * Finds the panoramic image viewer extension whose name is given as a
     * parameter among the list given as the first parameter
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panoramic image viewer extension for which we want the extension
     * @return panoramic image viewer if found, null otherwise
     */
    public static IPanoramaViewer findPanoramaViewer(IPanoramaExtension[] pano_extensions,
                                                     String viewerExtensionName) {
        // A null array or no match gives null. Entries without an extension name are skipped, and
        // the first match wins.
        if (pano_extensions != null) {
            for (int i = 0; i < pano_extensions.length; i++) {
                IPanoramaExtension panoramaExtension = pano_extensions[i];
                String ex_name;
                if ((ex_name = panoramaExtension.getExtensionName()) != null){
                    if (ex_name.equals(viewerExtensionName)) {
                        return panoramaExtension.getPanoramaViewer();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the project of the panoramic image viewer extension whose name is
     * given as a parameter among the list given as the first parameter
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panoramic image viewer extension for which we want the project
     * @return the project if found and local, null otherwise
     */
    public static Project findProject(IPanoramaExtension[] pano_extensions,
                                      String viewerExtensionName) {
        IPanoramaViewer pano_viewer;
        if((pano_viewer = findPanoramaViewer(pano_extensions, viewerExtensionName)) == null){
            return null;
        }
        Project project;
        if((project = pano_viewer.getProject()) == null){
            return null;
        }
        ProjectType proj_type;
        if((proj_type = project.getType()) == null){
            return null;
        }
        // Only a project whose type is a LocalProject is returned. Every other type, like a null
        // at any earlier step, yields null.
        if(proj_type instanceof LocalProject){
            return project;
        }
        return null;
    }

 /**
     * Get the image type directories of the project of the panoramic image viewer extension
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panoramic image viewer extension for which we want the image type directories
     * @return an ArrayList containing the image type directories or null
     */
    public static ArrayList<File> getImageDirectories(IPanoramaExtension[] pano_extensions,
                                                      String viewerExtensionName) {
        Project project;
        if ((project = findProject(pano_extensions, viewerExtensionName)) == null) {
            return null;
        }
        return MappingUtil.getImageTypeDirectories(project.getProjectDirectory());
    }

    /**
     * Get the first image file of the project of the panoramic image viewer extension, in the directory directory,
     * of type typeDirectory
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panoramic image viewer extension for which we want to image type directories
     * @return the first image file of the project, in the directory <i>directory</i>, of type typeDirectory
     * */
    public static File getFirstImageFile(IPanoramaExtension[] pano_extensions,
                                         String viewerExtensionName, File typeDirectory) {
        Project project;
        project = findProject(pano_extensions, viewerExtensionName);
        // findProject gives null when no local project matches, and that null is passed on
        // unchanged.
        return ImageDirManager.getFirstImageFileInOriginalDirectory(project, typeDirectory);
    }

    /**
     * Find the image file whose name is imageFileName in the project of the panoramic image viewer extension,
     * in the directory typeDirectory
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panorama image viewer extension for which we want to image type directories
     * @return the image file of the project named imageFileName, in the directory typeDirectory
     * */
    public static File findImageFile(IPanoramaExtension[] pano_extensions,
                                     String viewerExtensionName, File typeDirectory,
                                     String imageFileName) {
        Project project;
        project = findProject(pano_extensions, viewerExtensionName);
        // As in getFirstImageFile, project is null when no local project matches.
        return ImageDirManager.findImageFileInOriginalDirectory(project, typeDirectory, imageFileName);
    }

    /**
     * Get the names of the images of the project of the panoramic image viewer extension,
     * in the directory typeDirectory
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panorama image viewer extension for which we want to image type directories
     * @return the image names of the project, in the directory <i>directory</i>, of type typeDirectory
     * */
    public static ArrayList<String> getImageNames(IPanoramaExtension[] pano_extensions,
                                               String viewerExtensionName, File typeDirectory) {
        Project project;
        project = findProject(pano_extensions, viewerExtensionName);
        // As in getFirstImageFile, project is null when no local project matches.
        return ImageDirManager.getImageNamesInOriginalDirectory(project, typeDirectory);
    }


    /**
     * Get the extension of the photo files used in the panoramic image viewer extension's project
     *
     * @param pano_extensions List of panorama image viewer extension
     * @param viewerExtensionName panorama image viewer extension for which we want the photo file extension
     * @return the photo file extension of the project, or null if no project is found
     * */
    public static String getPhotoFileExtension(IPanoramaExtension[] pano_extensions,
                                               String viewerExtensionName) {
        Project project;
        project = findProject(pano_extensions, viewerExtensionName);
        // A null project means no matching local project, so there is no extension to report.
        if(project == null) {
            return null;
        }
        return project.getPhotoFileExtension();
    }

    /**
     * Gets internal lists of mask locations. Then put it in the internal list
     * of locations: {@code maskLocations}.
     */
    private void loadMaskLocations() {
        // The new list is assigned before anything can throw. After a failure, maskLocations holds
        // the entries added so far and is never null.
        try {
            // Initialization of maskLocations.
            maskLocations = new ArrayList<MaskLocation>();

            // Get the list of mask directories and add them in the internal
            // list.
            File[] list = MaskParameters.getListMasksDirectories();
            for (int i = 0; i < list.length; i++) {
                File maskLocation = list[i];
                // Get the display name.
                String displayName = MaskParameters
                        .getDisplayName(maskLocation);
                String extensionName = MaskParameters
                        .getExtensionName(maskLocation);
                Message.print("MaskManager",
                        "Mask Location with display-name '" + displayName
                                + "' and extension-name "
                                + extensionName + "'");

                // Create the corresponding mask location.
                MaskLocation ml = new MaskLocation(displayName, maskLocation,
                        extensionName);
                Message.print("MaskManager",
                        "Add mask location = "
                                + maskLocation.getAbsolutePath());
                maskLocations.add(ml);
            }
            Message.print("MaskManager",
                    "Number of mask locations = " + maskLocations.size());

        } catch (Exception e) {
            Message.printError("MaskManager", e,
                    "Error while get mask locations.");
        }
    }

    /**
     * Returns the list of found mask locations.
     *
     * @return the list of found mask locations.
     */
    public final ArrayList<MaskLocation> getList() {
        // This is the internal list itself. refreshMaskLocations assigns a new list, so a
        // reference obtained earlier keeps the old entries.
        return maskLocations;
    }

    /**
     * Reload list of mask locations.
     */
    public final void refreshMaskLocations() {
        loadMaskLocations();
    }

    /**
     * Gets legend corresponding to the given legend file in legend data
     * storage. Returns the corresponding legend. If no legend corresponds to
     * that file, a default legend is returned using the given model definition.
     *
     * @param legendFile
     *            the legend file.
     * @param definition
     *            the model definition.
     * @param dataset
     *            the mask data-set.
     * @return the corresponding legend.
     * @throws Exception
     *             while creating legend.
     */
    public static Legend getLegend(File legendFile, ModelDefinition definition,
                                   DataSetDescription dataset) throws Exception {
        Legend legend = null;
        // A null file and a file that reads back as no legend both give a default legend, built
        // from the dataset and the single definition.
        if (legendFile != null) {
            legend = LegendStore.readLegend(legendFile.getAbsolutePath());
            if (legend != null) {
                return legend;
            } else {
                return LegendFactory.createDefaultModelDefinitionsLegend(
                        dataset, new ModelDefinition[] { definition });
            }
        } else {
            return LegendFactory.createDefaultModelDefinitionsLegend(dataset,
                    new ModelDefinition[] { definition });
        }
    }

    /**
     * Creates model that represents masks.
     *
     * @return the model corresponding to masks.
     */
    public static Model createMaskModel() {
        // Model ID 1 is the ID that getFirstMaskObject and importMask read back with getModel(1L).
        // Changing it here breaks both.
        return Model.create(new ModelDefinition(1L, "Model",
                CoordinateModel.CM_2D, 6, 2));
    }

    /**
     * Gets first object in mask. return object in first model. Returns an
     * empty array if dataset contains no model or the model is empty.
     *
     * @param maskDataset
     *            dataset corresponding to mask.
     * @return first object in mask.
     */
    public static ObjectWrapper[] getFirstMaskObject(I_DataSet maskDataset) {
        // The result always has zero or one element. A null dataset, a missing model 1, an empty
        // model or an exception all give an empty array.
        ArrayList<ObjectWrapper> listOfObjectWrapper = new ArrayList<ObjectWrapper>();
        try {
            if (maskDataset == null) {
                return listOfObjectWrapper
                        .toArray(new ObjectWrapper[0]);
            }
            // Get model that represent masks.
            Model model = maskDataset.getModel(1L);
            if (model == null) {
                return listOfObjectWrapper
                        .toArray(new ObjectWrapper[0]);
            }
            // Get number of items in models.
            int sizeModel = model.getObjectCount();
            if (sizeModel == 0) {
                return listOfObjectWrapper
                        .toArray(new ObjectWrapper[0]);
            }

            // Get only the first mask.
            SpatialInformationObject sio = model.getObject(0);
            listOfObjectWrapper.add(new ObjectWrapper(maskDataset, model
                    .getDefinition(), sio));
        } catch (Exception e) {
            Message.printError("MaskManager",
                    e, "Error while get first mask object");
        }
        return listOfObjectWrapper.toArray(new ObjectWrapper[0]);
    }

    /**
     * Test if maskItemName exists in the given maskLocation
     *
     * @param maskLocation
     * @param maskItemName
     * @return true if maskItemName exists in the given maskLocation
     */
    public static boolean existingMaskItemName(MaskLocation maskLocation,
                                               String maskItemName) {
        ArrayList<MaskItem> maskItems = maskLocation.getMaskItems();
        for (int i = 0; i < maskItems.size(); i++) {
            MaskItem maskItem = maskItems.get(i);
            String MI_name = maskItem.getShortName();
            if (MI_name.equals(maskItemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the mask file senseTreeFile (and its associated files) to
     * newName
     *
     */
    public static boolean changeMaskName(File senseTreeFile, String newName) {
        if ((senseTreeFile == null) || (!senseTreeFile.exists())) {
            return false;
        }
        // The new name must not be null nor empty
        if((newName == null) || (newName.trim().length() == 0)){
            return false;
        }
        // we change the name of the file
        File parent = senseTreeFile.getParentFile();
        File new_file = MaskParameters.getMaskFile(parent, newName);
        boolean success;
        // The main file is renamed first, and the associated files only after that succeeds. A
        // failed rename therefore leaves every file under the old name.
        if(!(success = senseTreeFile.renameTo(new_file))){
            return false;
        }
        // we then rename the associated files with the new name
        MaskParameters.renameAssociatedFiles(senseTreeFile, newName);
        return true;
    }

    /**
     * Deletes the mask file maskFileToDelete and its associated files
     *
     */
    public static boolean deleteMask(File maskFileToDelete) {
        // we first check if the mask file can be deleted
        if ((maskFileToDelete == null) || (!maskFileToDelete.exists())) {
            return false;
        }
        // we delete the mask file
        Files.deleteFile(maskFileToDelete, false);
        // we delete associated files
        MaskParameters.deleteAssociatedFiles(maskFileToDelete);
        return true;
    }

    /**
     * Returns a name that is not already used in the mask location. This
     * string is obtained concatenating the potential_name string and a unique
     * and increasing number.
     *
     * If potential_name contains substring "_" (we check whether we find some
     * underscore), and the substring after the last "_" is an integer, we
     * remove this number.
     *
     * then, we transform potential_name in potential_name = potential_name +
     * "_num" where num is an increasing number such that potential_name is not
     * an existing mask item.
     *
     * For example, if potential_name equals "tree" and the mask items
     * "tree_0" and tree_1" already exists, the function returns "tree_2".
     *
     *
     * @param maskLocation
     *            the mask location
     * @param potential_name
     *            the potential name
     * @return a name that is not already used in the mask location.
     *         Returns null if mask location is null. If potential_name null
     *         (or empty) returns null.
     */
    public static String getNotExistingName(MaskLocation maskLocation,
                                            String potential_name) {
        if (maskLocation == null) {
            return null;
        }
        // The candidate name
        String tree_name;
        if ((potential_name == null) || (potential_name.trim().length() == 0)) {
            return null;
        }
        // the short names of the mask items that already exist in the
        // mask location.
        ArrayList<String> used_names = new ArrayList<String>();
        ArrayList<MaskItem> maskItems = maskLocation.getMaskItems();
        for (int i = 0; i < maskItems.size(); i++) {
            MaskItem maskItem = maskItems.get(i);
            used_names.add(maskItem.getShortName());
        }
        // test if potentialName already exists;
        // if not, we return it
        if (!used_names.contains(potential_name)) {
            return potential_name;
        }
        // if potentialName ends with a number, we remove that number from
        // the base name used for the following candidates.
        tree_name = potential_name;
        // Only a numeric suffix after the last "_" is stripped. For example, "tree_3" gives the
        // base "tree" and the first candidate "tree_3". "big_oak" gives "big_oak_0", and "tree"
        // gives "tree_0".
        if (tree_name.contains("_")) {
            String[] numbers = tree_name.split("_");
            String last_number = numbers[numbers.length - 1];
            int nb;
            // Any value below zero counts as no numeric suffix. The whole name then stays the
            // base, and "_0" is appended.
            if ((nb = Numbers.getInteger(last_number, -1)) < 0) {
                tree_name += "_0";
            } else {
                potential_name = joinNameParts(numbers);
                // Rebuilding from the parsed number normalises it, so "tree_03" gives the
                // candidate "tree_3". For "tree_3" the candidate equals the name already known to
                // be used, and the loop below moves on.
                tree_name = potential_name + "_" + nb;
            }
        } else {
            tree_name += "_0";
        }
        // we increase number until we find one such that name_number does
        // not exist
        int number = 1;
        while (used_names.contains(tree_name)) {
            // Here potential_name is the base, which may have been reassigned above with the
            // numeric suffix removed.
            tree_name = potential_name + "_" + number;
            number++;
        }
        return tree_name;
    }

    /**
     * Duplicates the mask file oldFile (and its associated files) under the
     * name newName
     *
     */
    public static boolean duplicateMask(File oldFile, String newName) {
        try {
            if ((oldFile == null) || (!oldFile.exists())) {
                return false;
            }
            // the name must not be null nor empty
            if((newName == null) || (newName.trim().length() == 0)){
                return false;
            }

            // we duplicate the file changing its name to newName
            File parent_dir = oldFile.getParentFile();
            File new_file = MaskParameters.getMaskFile(parent_dir, newName);
            // The main file is copied before the associated files. If copying those throws, false
            // is returned and the new main file stays in place.
            Files.copyFile(oldFile, new_file, null);
            // we then copy the associated files, and to change them
            MaskParameters.copyAssociatedFiles(oldFile, parent_dir, newName);
            return true;
        } catch (Exception e) {
            Message.printError("MaskManager", e,
                    "Error while duplicate mask file.");
        }
        return false;
    }

    /**
     * Joins all the parts but the last one with "_".
     */
    private static String joinNameParts(String[] numbers) {
        // Returns "" for an array with fewer than two parts. For example, {"a", "b", "3"} gives
        // "a_b".
        String res = "";
        for (int i = 0; i < numbers.length; i++) {
            if (i == (numbers.length - 1)) {
                break;
            }
            if (res.length() == 0) {
                res = numbers[i];
            } else {
                res += "_" + numbers[i];
            }
        }
        return res;
    }

    /**
     * Imports the mask from sourceFile in mask directory maskDirectory
     * with name senseTreeName, and centers the mask to (0,0). Also imports
     * the associated files if any. Returns true if success
     *
     * @param maskDirectory
     *            the directory where the mask will be copied
     * @param sourceFile
     *            the source mask file
     * @param senseTreeName
     *            the mask name
     */
    public static boolean importMask(File maskDirectory, File sourceFile, String senseTreeName) {
        try {
            if ((maskDirectory == null) || (!maskDirectory.exists())) {
                return false;
            }
            if ((sourceFile == null) || (!sourceFile.exists())) {
                return false;
            }
            // the name must not be null nor empty
            if((senseTreeName == null) || (senseTreeName.trim().length() == 0)){
                return false;
            }
            // we copy the source file into the mask directory with the given
            // name
            File target_file = MaskParameters.getMaskFile(maskDirectory,
                    senseTreeName);
            Files.copyFile(sourceFile, target_file, null);

            // we center the mask to (0,0)
            // we load the corresponding file:
            I_OrbitClient ru;
            ru = OrbitClientFactory.create();
            ru.open();
            try {

            // The copy is opened and centred, not the source, so the source file is never
            // modified.
            I_DataSet maskDataset = ru.openDataSet(target_file.getPath());
			if (maskDataset != null) {
				try {
				// Only model 1, its object 0 and a SpatialArea shape are handled. A missing model,
				// an empty model or another shape type throws, and the method returns false with
				// the copied file already in maskDirectory.
				Model model = maskDataset.getModel(1L);
				SpatialInformationObject sio = model.getObject(0);
				SpatialArea sa = (SpatialArea) sio.getSpatialObject();
				SPath SPaPath = sa.getPath();
				// we compute its bounding box
				Rectangle2D boundsSensorP = SPaPath.getBounds2D();
				if ((boundsSensorP.getCenterX() != 0) || (boundsSensorP.getCenterY() != 0)) {
					// we need to translate so that the mask is at the center
					Message.print("MaskManager", "Transform mask to center (0,0)");
					AffineTransform transform = new AffineTransform();
					// Translating by minus the centre puts the bounding box centre at (0,0).
					// Bounds x 10..30, y 20..60 have centre (20,40), and after the shift they span
					// x -10..10, y -20..20.
					transform.translate(-boundsSensorP.getCenterX(), -boundsSensorP.getCenterY());
					SPaPath.transformAffine(transform);
					// The dataset is saved only when the path was transformed; an unchanged mask
					// is just closed.
					maskDataset.save();
				}
				} finally {
				ru.closeDataSet(target_file.getPath());
				}
			}
			} finally {
			ru.close();
			}

			// we then copy the associated files
			MaskParameters.copyAssociatedFiles(sourceFile, maskDirectory, senseTreeName);
			return true;
		} catch (Exception e) {
			Message.printError("MaskManager", e, "Error while import mask file.");
		}
		return false;
	}

    /**
     * Export the mask file maskFileToExport to target_path. We also export
     * its associated files
     *
     */
    public static boolean exportMask(File maskFileToExport, String target_path) {
        try {
            // test the mask file to export
            if ((maskFileToExport == null) || (!maskFileToExport.exists())) {
                return false;
            }
            // the target path must not be null
            if (target_path == null) {
                    return false;
            }
            // test the target file
            File target_file = new File(target_path);
            // An existing target is overwritten; this message is the only notice.
            if(target_file.exists()){
                Message.print("MaskManager", "File already exists, we overwrite it!");
            }
            // we copy the mask file
            Files.copyFile(maskFileToExport, target_file, null);
            // we export the associated files
            MaskParameters.exportAssociatedFiles(maskFileToExport, target_file);
            return true;
        } catch (Exception e) {
            Message.printError("MaskManager", e,
                    "Error while export mask file.");
        }
        return false;
    }

    /**
     * Copy-to the file source_path to the masks directory of maskLocation
     * with the given name: maskName. Also copies the associated files if any.
     * Returns true if success
     *
     * @param maskLocation
     *            the mask location where we copy the mask
     * @param source_path
     *            the file to copy to the mask
     * @param maskName
     *            the mask name
     */
    public static boolean copyToMask(MaskLocation maskLocation,
                                     File source_path, String maskName) {
        // This check is outside the try, so a null location returns false without a log entry.
        if (maskLocation == null) {
            return false;
        }
        try {
            // test the source_path
            if ((source_path == null) || (!source_path.exists())) {
                return false;
            }
            // we copy the file
            File target_dir = maskLocation.getMasksDirectory();
            File target_file = MaskParameters.getMaskFile(target_dir, maskName);
            Files.copyFile(source_path, target_file, null);
            // we copy the associated files
            MaskParameters.copyAssociatedFiles(source_path, target_dir,
                    maskName);
            return true;
        } catch (Exception e) {
            Message.printError("MaskManager", e,
                    "Error while copy-to mask file.");
        }
        return false;
    }

    public static Color setBackgroundColor(ControlPanel controlPanel, Color color) {
        // A null color leaves the background unchanged and returns null. Otherwise the previous
        // background is returned, so a caller can restore it.
        if(color == null){
            return null;
        }
        // we change the background color of the viewport
        I_ViewportComponent viewportCmp;
        viewportCmp = controlPanel.getDesktop().getViewportComponent2D();
        ViewDefinition viewDef;
        //the current color
        viewDef = viewportCmp.getViewport().getViewDefinition();
        Color currentBackColor = viewDef.getBackground();
        //we modify it
        viewDef.setBackground(color);
        // The changed definition is set back before rendering, so the render uses the new
        // background.
        viewportCmp.getViewport().setViewDefinition(viewDef);
        // update viewport:
        viewportCmp.render();
        // return the old color of the background
        return currentBackColor;
    }
}
