/*
 * Builds and maintains lists of image annotation items for a project's photo images, and rewrites
 * the project's annotations file. getImageAnnotationItems picks the Panorama or Planar dataset and
 * hands it to collectImageAnnotationItems. That method walks every object of every model
 * definition, resolves the object's image files, and records its photo data, pixel-annotation
 * state and segmentation files for each file that exists. refreshImageAnnotationItems later
 * updates the pixel and segmentation state of already built items in place. refreshAnnotationsFile
 * gathers pixel and segmentation annotated objects and writes them out.
 */
package com.torvibex.app.ext.panorama.util.annotation;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.detector.annotations.AnnotationUtil;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

public final class AnnotationManager {

    /**
     * Rechecks each item against the file system and overwrites its state in place. The pixel flag
     * selects the pixel-config and pixel-XML checks, and segment selects the segmentation lookup;
     * with both false, only progress is reported. The list is neither reordered nor resized.
     */
    public static void refreshImageAnnotationItems(boolean pixel, boolean segment,
                                                   ArrayList<ImageAnnotationItem> imageAnnotationItems, ProgressMonitor pm){

        // A null list is a no-op, and no progress task is started.
        if(imageAnnotationItems == null){
            return;
        }
        int imageCount = imageAnnotationItems.size();

        if(pm != null){
            pm.newTask("Check annotation files", 0, imageCount);
        }

        for(int i=0; i<imageCount; i++) {

            if(pm != null){
                // Positions run from 1 to imageCount, so the bar reaches its end on the last item;
                // with 3 items it goes 1, 2, 3.
                pm.position(i + 1);
            }

            ImageAnnotationItem imageAnnotationItem = imageAnnotationItems.get(i);
            String imagePath = imageAnnotationItem.getImagePath();

            // Pixel annotations
            if(pixel) {
                // The pixel config is looked up in the image's parent directory, so all images in
                // one folder get the same answer, while the pixel XML file is derived per image.
                boolean pixelConfig = PixelsManager.hasImagePixelConfig(FileSystem.getParentFile(imagePath));
                imageAnnotationItem.setImagePixelConfig(pixelConfig);
                boolean objects = FileSystem.exists(ImagePixelUtils.getImageXmlFile(imagePath));
                imageAnnotationItem.setPixelObjects(objects);
            }

            // Segmentation annotations
            if(segment) {
                // Only the segmentation file list is replaced here; no second list is passed to
                // the lookup.
                ArrayList<File> segFiles = SegmentationManager.getSegmentationFilesNextImageFile(imagePath, null);
                imageAnnotationItem.setSegmentationFiles(segFiles);
            }

        }
    }


    /**
     * Appends one item per existing image file of each dataset object, numbering items
     * consecutively from startId and returning the next unused id. For example, startId 1 and one
     * object with two existing image files gives ids 1 and 2 and returns 3. Returns 1 without
     * adding anything when the dataset is null or the project type is not a LocalProject.
     */
    private static int collectImageAnnotationItems(Project project, String imageTypeName, I_DataSet dataSet,
                                             ArrayList<ImageAnnotationItem> imageAnnotationItems, int startId, ProgressMonitor pm) throws Exception{

        if(dataSet == null){
            return 1;
        }
        ProjectType projectType = project.getType();
        // Only local projects are handled
        if(!(projectType instanceof LocalProject)){
            return 1;
        }

        // The dataset CRS is read once and used to express every photo coordinate.
        String dataSetCRS = dataSet.getDataSetDescription().getCRS();
        long itemCount = 0;

        // Get item count
        long count = dataSet.getObjectCount();

        if(pm != null){
            // The task range is the dataset's object count, and the position advances once per
            // model object, not per image file.
            pm.newTask("Get image annotations", 0, count);
        }

        ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();


        for (ModelDefinition modelDefinition : modelDefinitions) {

            // Each model definition's objects are read block by block through this iterator, which
            // is closed once its blocks are exhausted.
            ModelIterator iter = dataSet.getModel(modelDefinition.getId(), null, true, true, null);

            Model model;
            while ((model = iter.nextBlock()) != null) {

                for (int j = 0; j < model.getObjectCount(); j++) {

                    if(pm != null){
                        // The position is reported before the increment, so the first object shows
                        // 0; itemCount only advances while a monitor is present.
                        pm.position(itemCount);
                        itemCount++;
                    }

                    SpatialInformationObject object = model.getObject(j);
                    ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, modelDefinition, object);
                    String imageFileName;
                    String[] imageFiles = projectType.getPhotoImageFileNames(objectWrapper, imageTypeName);
                    // Objects with no image names for this image type produce no items and use no
                    // id.
                    if (imageFiles == null) {
                        continue;
                    }

                    for (int k = 0; k < imageFiles.length; k++) {
                        imageFileName = imageFiles[k];
                        // Listed names whose file is missing on disk are skipped without using an
                        // id.
                        if (!FileSystem.exists(imageFileName)) {
                            continue;
                        }

                        String photoName = project.getPhotoName(objectWrapper);
                        // The photo name depends only on the object but is checked per file, so a
                        // null name skips every file of that object.
                        if(photoName==null){
                            continue;
                        }
	                    String cameraName = PhotoProject.getCameraName(objectWrapper.asDataSetObject());
	                    String imageNameWithoutPath = FileSystem.getName(imageFileName, true);
	                    CRSCoordinate coordinate = AnnotatedDataSet.getPhotoCoord(dataSetCRS, objectWrapper.getObject());
                        String imagePixelXmlFilePath = ImagePixelUtils.getImageXmlFile(imageFileName);
                        boolean hasPixelConfig = PixelsManager.hasImagePixelConfig(FileSystem.getParentFile(imageFileName));
                        boolean hasSavedPixelFile = FileSystem.exists(imagePixelXmlFilePath);
                        // A fresh list is handed to the segmentation lookup and then stored on the
                        // item, so whatever the lookup puts into it stays with that item.
                        ArrayList<String> tempListAll = new ArrayList<String>();
	                    ArrayList<File> segmentationFiles = SegmentationManager.getSegmentationFilesNextImageFile(imageFileName, tempListAll);
                        ImageAnnotationItem imageAnnotationItem = new ImageAnnotationItem(startId,
                                                                                          imageTypeName,
                                                                                          photoName,
                                                                                          cameraName,
                                                                                          imageNameWithoutPath,
                                                                                          imageFileName,
                                                                                          coordinate,
                                                                                          hasPixelConfig,
                                                                                          hasSavedPixelFile,
                                                                                          tempListAll,
                                                                                          segmentationFiles);
                        // The id advances only after an item is built, which keeps ids gapless
                        // across all model definitions.
                        startId ++;
                        imageAnnotationItems.add(imageAnnotationItem);
                    }
                }
            }

            iter.close();
        }

        return startId;
    }

    /**
     * Collects from the Panorama dataset when isPanorama is set and from the Planar dataset
     * otherwise, using the same name as the image type; numbering starts at 1 on every call.
     */
    public static ArrayList<ImageAnnotationItem> getImageAnnotationItems(Project project, boolean isPanorama, ProgressMonitor pm){

        try {

            ArrayList<ImageAnnotationItem> imageAnnotationItems = new ArrayList<ImageAnnotationItem>();
            // A null project yields an empty list before the busy cursor is set.
            if (project == null) {
                return imageAnnotationItems;
            }
            CursorManager.setBusyCursor();

            int startId = 1;
            if (isPanorama) {
                I_DataSet dataSet = project.getDataSet("Panorama");
                collectImageAnnotationItems(project, "Panorama", dataSet, imageAnnotationItems, startId, pm);
            } else {
                I_DataSet dataSet = project.getDataSet("Planar");
                collectImageAnnotationItems(project, "Planar", dataSet, imageAnnotationItems, startId, pm);
            }

            CursorManager.clearBusyCursor();

            return imageAnnotationItems;

        } catch (Exception e){
            // Any failure discards the partly filled list and returns a new empty one, after
            // clearing the busy cursor set above.
            Message.printError(AnnotationManager.class.getSimpleName(), e, "Error while get image annotation items.");
            CursorManager.clearBusyCursor();
            return new ArrayList<ImageAnnotationItem>();
        }
    } 
    
    /**
     * Gathers pixel and then segmentation annotated objects, skipping either source when it
     * returns null, and writes them for selectedDirectory. Returns how many objects were passed to
     * the write, which is 0 when both sources give nothing.
     */
    public static int refreshAnnotationsFile(File selectedDirectory, Project currentProject, ProgressMonitor pm){

        ArrayList<Object>allAnnotatedObjects = new ArrayList<Object>() ;

        // Pixel annotations
        ArrayList<AnnotatedDataSetObject> pixels = PixelsManager.getAnnotatedDataSetObjectsWhenRefreshOverviewDataSet(currentProject, pm);
        if(pixels != null){
            Message.print(AnnotationManager.class.getSimpleName(), "Number of annotated dataset objects (pixels) = " + pixels.size());
            allAnnotatedObjects.addAll(pixels);
        }
        // Segmentation annotations
        ArrayList<AnnotatedDataSetObject> segmentations = SegmentationManager.getAnnotatedDataSetObjectsWhenRefreshOverviewDataSet(currentProject, pm);
        if(segmentations != null){
            Message.print(AnnotationManager.class.getSimpleName(), "Number of annotated dataset objects (segmentations) = " + segmentations.size());
            allAnnotatedObjects.addAll(segmentations);
        }
        // Write the annotations file
        AnnotationUtil.writeAnnotationsFile(currentProject.getProjectDirectory(),  false,null,selectedDirectory, pm);
        AnnotationUtil.writeAnnotationsFile(currentProject.getProjectDirectory(),  true,allAnnotatedObjects,selectedDirectory, pm);

        return allAnnotatedObjects.size();
    }
}
