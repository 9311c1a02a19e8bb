package com.torvibex.app.torvibex.tool.dataset;

import com.torvibex.detection.util.attributes.AttributeUtils;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.interactive.support.point.cut.CutByArea;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.WriteRequest;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.util.AreaClipProvider2;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Area;
import java.io.File;
import java.util.ArrayList;

/*
 * Outil pour decouper un dataset avec des emprises selectionnees
 */
public final class SplitByArea {

  /**
   * Open a new dataset with the specified models and legend and the description of a dataset.
   * The source is used to create the destination dataset.
   */
  private static I_DataSet openConfiguredDataSet(
      I_OrbitClient targetClient, I_OrbitClient sourceClient,
      String fileName, Model[] groupModels, Legend legend,
      DataSetDescription desc) throws Exception {

    // delete the target if exists
    DataSetSplit.deleteDataSetIfAlreadyExists(targetClient, fileName);

    // With no models (the point cloud case), the file must already exist on disk, since its
    // content is what gets opened.
    if(groupModels == null) {
      if(FileSystem.exists(fileName) == false) {
        Message.printError("SplitByArea", "Dataset '" + fileName + "' not exists!");
        return null;
      }
    }

    // open the target dataset
    I_DataSet destDs = sourceClient.openDataSet(fileName);
    // A null result makes the caller log "Can't create target dataset!" and move on to the next
    // area.
    if(destDs == null) {
      return null;
    }

    // Point cloud datasets pass null here and keep the content written to their file.
    if(groupModels != null) {
      destDs.setModels(groupModels, false);
    }
    // The legend file name follows the dataset name. It is set even when no legend is given.
    destDs.setLegendFileName(Files.replaceExtension(fileName, "olg")); // same as the dataset
    if(legend != null) {
      destDs.setLegend(legend);
    }
    if(desc != null) {
      // The copy is renamed and changed, so the source description is left as it is, and the user
      // name is not carried over to the target.
      DataSetDescription d2 = desc.copy();
      d2.setDataSetName(fileName);
      d2.setUserName(null);
      destDs.setDataSetDescription(d2);
    }
    return destDs;
  }

  /**
   * Create the dataset file name for a specified group id.
   */
  private static String buildTargetPath(File sourceFile, File targetDir,
      ModelDefinition groupModelDefinition, SpatialInformationObject groupObject) {

    // The name is the source base name, an underscore, the area suffix and the source extension.
    // For example, roads.shp with an id value of A7 gives roads_A7.shp in targetDir.
    String baseName = Files.trimExtension(sourceFile.getName());
    String ext = Files.getExtension(sourceFile.getName());

    AttributeDefinition idAttributeDef = AttributeUtils.getIdAttributeDefinition(
        groupModelDefinition);
    String suffix;
    // With no id attribute in the area model, the object id becomes the suffix.
    if(idAttributeDef == null) {
      suffix = "" + groupObject.getObjectId();
    }
    else {
      // find the set for this attribute
      String setName = "Attributes";
      // The id value is read from the default attribute set, or from "Attributes" when the model
      // has none.
      AttributeSetDefinition setDef = groupModelDefinition.findAttributeSetId(
          AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
      if(setDef != null) {
        setName = setDef.getName();
      }

      Object obj = groupObject.getAttribute(groupModelDefinition, setName, idAttributeDef.getName());
      // A missing id value also falls back to the object id, so obj.toString() is never called on
      // null.
      if(obj == null) {
        suffix = "" + groupObject.getObjectId();
      }
      else {
        suffix = obj.toString();
      }
    }

    // Suffixes are not checked for uniqueness, so two areas with the same suffix map to the same
    // target path.
    String targetFileName = baseName + "_" + suffix + "." + ext;
    return new File(targetDir, targetFileName).getPath();
  }

  /**
   * Split one dataset by a group of areas.
   * One result dataset will be created by group area.
   *
   * @param resultDataSets Dataset list that will contain the split dataset
   * @param existingTargetPaths Target paths that were already existing in the target
   * @param targetClient Used to open the result datasets
   * @param sourceDataSet Source dataset
   * @param sourceFile Source file, its name is used to build the target names
   * @param targetDir Target directory
   * @param groupAreas Geometry where to split the data
   * @param sourceClient Used to check and delete already existing target datasets
   * @param monitor Monitor for the task
   *
   * @return <code>true</code> if the process was made with success (can be canceled)
   *
   * @throws Exception
   */
  public static boolean splitDataSetByAreas(
      // out:
      ArrayList<I_DataSet> resultDataSets,
      ArrayList<String> existingTargetPaths,
      // in:
      I_OrbitClient targetClient,
      I_DataSet sourceDataSet,
      File sourceFile,
      File targetDir, // target directory
      ArrayList<ObjectWrapper> groupAreas,
      I_OrbitClient sourceClient,
      ProgressMonitor monitor) throws Exception {

    Message.print("SplitByArea", "Split by areas");

    // OPC point cloud files are split by writing clipped files instead of building in-memory
    // models.
    if(PointCloudUtils.isOPCFile(sourceFile.getAbsolutePath())) {
      return splitPointCloudDataSetByAreas(
          resultDataSets,
          existingTargetPaths,
          targetClient,
          sourceDataSet,
          sourceFile,
          targetDir,
          groupAreas,
          sourceClient,
          monitor);
    }

    Legend legend = null;
    if(sourceDataSet.getLegend() != null) {
      // One legend copy is made here and handed to every result dataset.
      legend = sourceDataSet.getLegend().copy();
    }
    DataSetDescription desc = sourceDataSet.getDataSetDescription();

    // build CRS transformation information
    String bindCRS = null;
    if(desc != null) {
      // The source CRS is the target for all area geometries. Without a description, no
      // transformation is attempted.
      bindCRS = desc.getCRS();
    }

    int modelCount = groupAreas.size();
    Message.print("SplitByArea", "Processing " + modelCount + " group areas");

    if(monitor != null) {
      monitor.newTask("Split areas", 0.0, modelCount);
    }

    for(int modelIndex = 0; modelIndex < modelCount; modelIndex++) {

      // If not running anymore, stop all works
      if(monitor != null && monitor.shouldCancel()) {
        // A cancel returns true and keeps the datasets already added to resultDataSets.
        return true; // treat the cancel as success
      }
      Message.print("SplitByArea", "Process group area " + (modelIndex + 1));
      if(monitor != null) {
        monitor.positionWithMessage(modelIndex + 1, "Split areas");
      }
      ObjectWrapper groupAreaObject = groupAreas.get(modelIndex);
      SpatialInformationObject groupObject = groupAreaObject.getObject();

      // group dataset
      String targetPath = buildTargetPath(sourceFile, targetDir,
          groupAreaObject.getModelDefinition(), groupObject);

      // check if file exists in the target system
      if(DataSetSplit.resultDataSetAlreadyExists(sourceClient, targetPath)) {
        Message.print("SplitByArea", "Target dataset " + targetPath + " already exists");
        // Existing targets are never overwritten. They are reported to the caller and the area is
        // skipped.
        existingTargetPaths.add(targetPath);
        continue;
      }

      // retrieve the path area
      SPath groupPathObject = groupObject.getSpatialObject().getPath();
      // Only closed paths define an area. Open lines and objects without a path are skipped.
      if(groupPathObject == null || groupPathObject.isClosed() == false) {
        Message.printWarning("SplitByArea", "No group area");
        continue;
      }

      // check if we have CRS transformation
      CRSTransform transform = null;
      // A transformation is looked up only when both CRS are known, and a null result leaves
      // coordinates unchanged.
      if(bindCRS != null && groupAreaObject.getDataSet() != null) {
        String groupCRS = DataSetCRS.getResourceCRS(
            groupAreaObject.getDataSet().getDataSetName());
        transform = CRSTransform.isNeeded(groupCRS, bindCRS);
      }

      if(transform != null) {
        Message.print("SplitByArea", "We have CRS transformation : " + transform.toString());
      }

      // all the groupPathObject will be transformed in values in the CRS of the source dataset
      groupPathObject = groupPathObject.copy(true);
      if(transform != null) {
        groupPathObject.transform(transform, false);
      }

      // for visualization and first filtering, we need the bounds
      OBounds2D areaBounds = new OBounds2D();
      groupPathObject.addBounds2D(areaBounds);
      // Bounds that are not valid cannot drive the view or the overlap tests, so the area is
      // skipped.
      if(areaBounds.isValid() == false) {
        Message.printWarning("SplitByArea", "Group area is invalid");
        continue;
      }

      SpatialBounds areaSpatialBounds = areaBounds.toSpatialBounds();

      // the groupPathObject is the area itself not the bounds !
      // It conserves the original area shape.
      Area clipArea = new Area(groupPathObject);

      // view restricted to the area bounds
      ViewDefinition viewDef = new ViewDefinition(1, 1, 0, 1.0);
      // The view only limits the query to the area bounds. The exact shape test is done per object
      // below.
      viewDef.setBoxSystemArea(areaBounds.getMinX(), areaBounds.getMinY(),
          areaBounds.getMaxX(), areaBounds.getMaxY(), 0.0);
      viewDef.setClip(areaSpatialBounds);

      // create the models
      ModelDefinition[] modelDefs = sourceDataSet.getModelDefinitions();
      Model[] groupModels = new Model[modelDefs.length];

      // This counts kept objects across all models. When it is zero, no target dataset is opened.
      int groupModelObjectCount = 0; // global object count for this group
      for(int modelIdx = 0; modelIdx < groupModels.length; modelIdx++) {
        Model groupModel = Model.create(modelDefs[modelIdx]);
        groupModels[modelIdx] = groupModel;

        // iterate and creates the new model
        long currentModelId = groupModel.getId();
        // Each model gets its own iterator, which is closed once all its blocks are read.
        ModelIterator sourceIter = sourceDataSet.getModel(currentModelId, viewDef, true, true, null);

        try {
        Model sourceModel;
        while((sourceModel = sourceIter.nextBlock()) != null) {

          ModelDefinition sourceModelDef = sourceModel.getDefinition();
          int spatialGeomIndex = sourceModelDef.getSpatialGeometry();

          //for each element fitting into the bounding box specified by the clipping bounds
          for(int objectIdx = 0; objectIdx < sourceModel.getObjectCount(); objectIdx++) {
            SpatialInformationObject fitObject = sourceModel.getObject(objectIdx);
            // The cut below changes this copy, not the object held by the source model.
            SpatialInformationObject copy = fitObject.copy(true);

            // check for 2D overlap
            if(copy.getSpatialObjectBounds().hasOverlap2D(areaSpatialBounds) == false) {
              Message.printWarning("SplitByArea", "No 2D overlap between source dataset and area!");
            }
            else {
              // check for detail overlap
              if(Areas.hasOverlap(groupPathObject, clipArea, spatialGeomIndex, copy.getSpatialObject())) {

                // cut the geometry
                CutByArea cutGeometry = new CutByArea(groupPathObject);
                // The geometry is clipped to the area shape before it is added, so nothing outside
                // the area is kept.
                cutGeometry.cut(spatialGeomIndex, copy);

                // we add this transformed object
                groupModel.addObject(copy, true);
                groupModelObjectCount++;
              }
              else {
                Message.printWarning("SplitByArea", "No detail overlap between source dataset and area!");
              }
            }
          }
        }

        }
        finally {
          sourceIter.close();
        }
      }

      if(groupModelObjectCount == 0) {
        Message.printWarning("SplitByArea", "No overlapping data found");
      }
      else {
        // Datasets are only opened for areas that kept at least one object.
        I_DataSet groupDataSet = openConfiguredDataSet(
            sourceClient, targetClient, targetPath, groupModels, legend, desc);

        if(groupDataSet != null) {
          Message.print("SplitByArea", "Add target dataset : " + groupDataSet.getDataSetName());
          resultDataSets.add(groupDataSet);

          // Count object in all model
          int objectCount = 0;
          // This is recounted from the models for the log message.
          for(int modelIdx = 0; modelIdx < groupModels.length; modelIdx++) {
            objectCount += groupModels[modelIdx].getObjectCount();
          }
          Message.print("SplitByArea", "Saved group '"+ targetPath +"', " + objectCount + " objects");
        }
        else {
          Message.printError("SplitByArea", "Can't create target dataset!");
        }
      }
    }
    return true;
  }

  /**
   * Split one point cloud dataset by a group of areas.
   * One result dataset will be created by group area.
   *
   * @param resultDataSets Dataset list that will contain the split dataset
   * @param existingTargetPaths Target paths that were already existing in the target
   * @param targetClient Used to open the result datasets
   * @param sourceDataSet Source dataset (point cloud)
   * @param sourceFile Source file (point cloud)
   * @param targetDir Target directory
   * @param groupAreas Geometry where to split the data
   * @param sourceClient Used to check and delete already existing target datasets
   * @param monitor Monitor for the task
   *
   * @return <code>true</code> if the process was made with success (can be canceled)
   *
   * @throws Exception
   */
  private static boolean splitPointCloudDataSetByAreas(
      // out:
      ArrayList<I_DataSet> resultDataSets,
      ArrayList<String> existingTargetPaths,
      // in:
      I_OrbitClient targetClient,
      I_DataSet sourceDataSet,
      File sourceFile,
      File targetDir, // target directory
      ArrayList<ObjectWrapper> groupAreas,
      I_OrbitClient sourceClient,
      ProgressMonitor monitor) throws Exception {

    Message.print("SplitByArea", "Split point cloud dataset by areas");

    Legend legend = null;
    if(sourceDataSet.getLegend() != null) {
      legend = sourceDataSet.getLegend().copy();
    }
    DataSetDescription desc = sourceDataSet.getDataSetDescription();

    // build CRS transformation information
    String bindCRS = null;
    if(desc != null) {
      bindCRS = desc.getCRS();
    }

    // One reader serves all areas and is closed after the loop, including after a cancel.
    PointCloudReader pointCloudReader = StandardReaders.findReader(sourceDataSet.getDataSetName());

    /*
     * If a cancel request is catched, we will delete all last split files.
     */
    int areaCount = groupAreas.size();
    Message.print("SplitByArea", "Processing " + areaCount + " grid areas");

    if(monitor != null) {
      monitor.newTask("Split areas", 0.0, areaCount);
    }

    try {
    for(int areaIndex = 0; areaIndex < areaCount; areaIndex++) {

      // If not running anymore, stop all works
      if(monitor != null && monitor.shouldCancel()) {

        /*
         * Delete all the previously files we created to keep a clean output.
         */
        for(int id = 0; id < resultDataSets.size(); id++) {
          // On cancel, the file of every dataset in resultDataSets is deleted, including any the
          // caller added before this call. The list is then cleared, while existingTargetPaths
          // stays filled.
          String file = resultDataSets.get(id).getDataSetName();
          if(FileSystem.exists(file)) {
            FileSystem.deleteFile(file);
          }
        }
        resultDataSets.clear();
        // The loop stops but the method still returns true.
        break;
      }

      if(monitor != null) {
        monitor.positionWithMessage(areaIndex + 1, "Split " + (areaIndex + 1) + "/" + areaCount + " areas");
      }

      ObjectWrapper groupAreaObject = groupAreas.get(areaIndex);
      SpatialInformationObject groupObject = groupAreaObject.getObject();

      // group dataset
      String targetPath = buildTargetPath(sourceFile, targetDir,
          groupAreaObject.getModelDefinition(), groupObject);

      // check if file exists in the target system
      if(DataSetSplit.resultDataSetAlreadyExists(sourceClient, targetPath)) {
        Message.print("SplitByArea", "Target dataset " + targetPath + " already exists");
        existingTargetPaths.add(targetPath);
        // Existing targets are never overwritten. They are reported to the caller and the area is
        // skipped.
        continue;
      }

      // retrieve the path area
      SPath groupPath = groupObject.getSpatialObject().getPath();
      // Only closed paths define an area. Open lines and objects without a path are skipped.
      if(groupPath == null || groupPath.isClosed() == false) {
        Message.printWarning("SplitByArea", "No grid area");
        continue;
      }

      // check if we have CRS transformation
      CRSTransform transform = null;
      // A transformation is looked up only when both CRS are known, and a null result leaves
      // coordinates unchanged.
      if(bindCRS != null && groupAreaObject.getDataSet() != null) {
        String groupCRS = DataSetCRS.getResourceCRS(
            groupAreaObject.getDataSet().getDataSetName());
        transform = CRSTransform.isNeeded(groupCRS, bindCRS);
      }

      if(transform != null) {
        Message.print("SplitByArea", "We have CRS transformation : " + transform.toString());
      }

      // all the groupPath will be transformed in values in the CRS of the source dataset
      groupPath = groupPath.copy(true);
      if(transform != null) {
        groupPath.transform(transform, false);
      }

      // for first filtering, we need the bounds
      OBounds2D areaBounds = new OBounds2D();
      groupPath.addBounds2D(areaBounds);
      // Bounds that are not valid cannot be used for the overlap test, so the area is skipped.
      if(areaBounds.isValid() == false) {
        Message.printWarning("SplitByArea", "Group area is invalid");
        continue;
      }

      SpatialBounds areaSpatialBounds = areaBounds.toSpatialBounds();
      // Only clip when the point cloud bounds overlap the area bounds
      if(pointCloudReader.getPointBounds().hasOverlap2D(areaSpatialBounds)) {

        // Points are clipped against the exact area shape, not only its bounds.
        Area groupArea = new Area(groupPath);
        AreaClipProvider2 provider = new AreaClipProvider2(
            bindCRS, pointCloudReader, bindCRS, groupArea);

        WriteRequest request = new WriteRequest(
            provider, bindCRS, null, null);

        // The file must be written before opening, because opening without models requires an
        // existing file.
        try {
          OPCFile.writeFile(targetPath, 0, request, null);
        }
        finally {
          // The provider is closed once the write has finished.
          provider.close();
        }

        I_DataSet groupDataSet = openConfiguredDataSet(
            sourceClient, targetClient, targetPath, null, legend, desc);

        if(groupDataSet != null) {
          Message.print("SplitByArea", "Add target dataset : " + groupDataSet.getDataSetName());
          resultDataSets.add(groupDataSet);
        }
        else {
          Message.printError("SplitByArea", "Can't create target dataset!");
        }
      }
      else {
        Message.printWarning("SplitByArea", "No overlap between source point cloud and area!");
      }
    }
    }
    finally {
      pointCloudReader.close();
    }
    return true;
  }
}
