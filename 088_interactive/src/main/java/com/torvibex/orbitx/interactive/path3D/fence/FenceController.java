/*
 * Turns a terrain fence (profile outline) into a one-object vector dataset stored in a fence file,
 * and keeps that dataset open, visible and in view. A drawn path arrives through changedFence, and
 * addFence writes it. An existing area arrives through addObjectFromObjectList or
 * addObjectFromActiveDataSet, which go through addFenceFromSpatialObject into
 * setFenceWithSpatialObject. Each write follows the same order: set the legend, close and reopen
 * the file, replace its models, save, write the descriptor, then close and reopen again. The
 * static readers (getFence, showMeasurementsInViewer, getSystemPoints) expect the fence in model
 * id 1, which is the id createModelDefinition gives.
 */
package com.torvibex.orbitx.interactive.path3D.fence;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.interactive.fence.FenceDataSet;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * The main class of profile management
 */
public class FenceController implements FenceFunctionGroup.FenceListener 
{
   public static final String FUNCTION_NAME = "Draw Fence";

   /**
    * Gives access to the fence component, viewport, dataset list and view definitions; the fence
    * directory and file name are always read through it, never cached here.
    */
   private ControlManager controlManager;
   /**
    * Handle opened from the fence file. It is null until setDataSet, addFence or
    * setFenceWithSpatialObject opens one, and setDataSet sets it back to null when it finds no
    * fence file.
    */
   private I_DataSet fenceDataSet;
   /**
    * Visibility pushed to the fence dataset's entry in the dataset list each time the fence is
    * (re)opened; it starts as true.
    */
   private boolean dataSetVisible;
   /**
    * Read only by setDataSet and addFence, and even there the 2D map zooms only when the viewer is
    * not in 3D mode.
    */
   private boolean zoomToDataSet;
   /**
    * The last drawn fence path copied in changedFence, or null when the drawn path has no parts;
    * addFence does nothing while it is null.
    */
   private SPath fencePath;
   /**
    * True when the last call of setFenceWithSpatialObject saved and reopened the fence dataset.
    */
   private boolean fenceWithSpatialObjectSet;

   /**
    * Creates the controller and registers it as fence listener.
    * @param controlManager 
    */
   public FenceController(ControlManager controlManager)
   {
      // The manager must already provide its fence function group, because the constructor
      // registers with it right away.
      this.controlManager = controlManager;
      this.dataSetVisible = true;
      this.zoomToDataSet = true;

      // Once registered, changedFence can run on any fence change, even before setDataSet has been
      // called.
      this.controlManager.getFenceFunctionGroup().addFenceListener(this);
   }

   /**
    * Returns the current fence (terrain profile) dataset.
    * @return 
    */
   public I_DataSet getFenceDataSet()
   {
      return this.fenceDataSet;
   }

   /**
    * Returns the view definition used in the main viewer.
    * @return 
    */
   public ViewDefinition getViewDefinition()
   {
      return this.controlManager.getViewDefinition();
   }

   /**
    * Returns the suffix used in the user name of the fence dataset.
    * @return 
    */
   public String getSuffixName()
   {
      return this.controlManager.getSuffixName();
   }

   /**
    * Returns the file that contains the fence (profile) data.
    * @param fenceDirectory
    * @param fenceFileName
    * @return 
    */
   public static File getFenceFile(File fenceDirectory, String fenceFileName)
   {
      // A null or missing directory gives null, so one null check in callers covers both cases. A
      // null name falls back to the default file, e.g. directory p/fence with no name gives
      // p/fence/fence.ovf.
      if (fenceDirectory != null && fenceDirectory.exists())
      {
         if (fenceFileName == null)
            return new File(fenceDirectory, "fence.ovf");
         else
            return new File(fenceDirectory, fenceFileName);
      }
      else
         return null;
   }

   /**
    * Returns the fence (profile) directory.
    * @param projectDirectory
    * @return 
    */
   public static File getFenceDirectory(File projectDirectory)
   {
      // Only builds the path "fence" under the project directory; nothing is created or checked on
      // disk.
      return new File(projectDirectory, "fence");
   }

   /**
    * Returns "true" if the given fence directory exists.
    * @param projectDirectory
    * @return 
    */
   public static boolean hasFenceDirectory(File projectDirectory)
   {
      // Tests the argument itself, not a "fence" subdirectory under it, so the caller passes the
      // fence directory; a missing one is logged and gives false.
      if (! projectDirectory.exists())
      {
         Message.printError("FenceController", "Can't find the 'fence' directory.");
         return false;
      }

      return true;
   }

   /**
    * Returns "true" if the given fence file exists.
    * @param fenceFile
    * @return 
    */
   public static boolean hasFenceFile(File fenceFile)
   {
      // Null-safe: a null file (for example from getFenceFile with a missing directory) counts as
      // missing and is logged.
      if (fenceFile == null || ! fenceFile.exists())
      {
         Message.printError("FenceController", "Can't find the 'fence' file.");
         return false;
      }

      return true;
   }

   public static boolean canOpenFenceDataSet(I_DataSet fenceDataSet)
   {
      // Like the other has/can checks, it only logs and returns a flag; no state of the controller
      // changes.
      if (fenceDataSet == null)
      {
         Message.printError("FenceController", "Can't open the 'fence' dataset.");
         return false;
      }

      return true;
   }

   public static boolean hasFence(SPath fence)
   {
      // A null fence path is logged as an error and gives false; any non-null path passes.
      if (fence == null)
      {
         Message.printError("FenceController", "Can't get the 'fence'.");
         return false;
      }

      return true;
   }

   /**
    * Reads the current 'fence' dataset (terrain profile) if it exists.
    */
   public void setDataSet()
   {
      // Any failure below is logged and swallowed, so the field may be left null or holding a
      // dataset without the visibility or zoom steps applied.
      try
      {
         Message.print("FenceController", "Set fence dataset");
         
         try
         {
            // The current dataset is closed by its dataset name used as a file path, which is the
            // same key closeFenceDataSet looks it up with.
            if (this.fenceDataSet != null)
               closeFenceDataSet(new File(this.fenceDataSet.getDataSetName()));
            
            // Cleared before the new file is looked up, so when no fence file exists the
            // controller ends with no dataset; the render then redraws without the closed one.
            this.fenceDataSet = null;
            
            this.controlManager.getViewportComponent().render();
         }
         catch (Exception e)
         {
            Message.printError("FenceController", e,  "Error while closing the fence datasets");
         }

         // The fence component's directory is passed directly to getFenceFile as the folder
         // holding the fence file.
         File projectDirectory = this.controlManager.getFenceComponent().getFenceDirectory();
         if (projectDirectory == null)
            return;

         File fenceFile = getFenceFile(projectDirectory, this.controlManager.getFenceComponent().getFenceFileName());
         // A missing file is not an error here: the field simply stays null and the visibility and
         // zoom steps are skipped.
         if (fenceFile != null && fenceFile.exists())
            this.fenceDataSet = openFenceDataSet(fenceFile);

         if (this.fenceDataSet != null)
         {
            Message.print("FenceController", "Fence dataset : " + this.fenceDataSet.getDataSetName());

            applyDataSetVisibility(this.fenceDataSet);
            // Zooming happens only in 2D and only when zoomToDataSet is on; this call passes false
            // where addFence passes true.
            if (this.zoomToDataSet && ! this.controlManager.isView3D())
               ControlManager.zoomToDataSetOn2DMap(this.controlManager.getViewportComponent(), this.fenceDataSet, false);
         }
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while set fence dataset");
      }
   }

   /**
    * Closes the current (terrain profile) dataset.
    * @param fenceFile 
    */
   private void closeFenceDataSet(File fenceFile)
   {
      try
      {
         // Looks the dataset up by path first, so a file that is not open is skipped without a
         // close call. Errors are logged and not rethrown, so callers go on with their steps.
         I_DataSet fenceDataSet = this.controlManager.getFenceComponent().getOrbitClient().findDataSet(fenceFile.getPath());
         if (fenceDataSet != null)
         {
            Message.print("FenceController", "Closing fence dataset '" + fenceFile.getPath() + "'");
            this.controlManager.getFenceComponent().getOrbitClient().closeDataSet(fenceFile.getPath());
         }
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while close fence dataset");
      }
   }

   private I_DataSet openFenceDataSet(File fenceFile)
   {
      try
      {
         // An already open dataset for the same path is reused rather than opened a second time;
         // any failure yields null.
         I_DataSet fenceDataSet = findFenceDataSet(fenceFile);
         
         if (fenceDataSet != null)
            return fenceDataSet;

         return this.controlManager.getFenceComponent().getOrbitClient().openDataSet(fenceFile.getPath());
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while open fence dataset");
         return null;
      }
   }

   private I_DataSet findFenceDataSet(File fenceFile)
   {
      try
      {
         return this.controlManager.getFenceComponent().getOrbitClient().findDataSet(fenceFile.getPath());
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while find fence dataset");
         return null;
      }
   }

   private static void setFenceLegend(File fenceFile) throws Exception
   {
      // Sets the default fence legend for the file; both writers call this before they close and
      // reopen the dataset.
      DefaultLegends.setLegend(fenceFile, DefaultLegends.getFenceLegend(), false);
   }

   private static void writeDescriptorFile(File fenceFile, ModelDefinition modelDefinition, String cRS, ViewDefinition viewDefinition, String suffixName) throws Exception
   {
      // The descriptor sits beside the fence file with extension ord, e.g. p/fence/fence.ovf gives
      // p/fence/fence.ord; an old one is deleted so it is rebuilt from scratch.
      String fenceDescriptorFileName = Files.replaceExtension(fenceFile.getPath(), "ord");
      File fenceDescriptorFile = new File(fenceDescriptorFileName);
      if (fenceDescriptorFile.exists())
         fenceDescriptorFile.delete();

      Message.print("FenceController", "Creating descriptor file");

      DataSetDescription dataSetDescription = new DataSetDescription(fenceFile.getPath());
      // The user name is "Fence", or "Fence " plus the suffix, e.g. suffix "A" gives "Fence A".
      if (suffixName == null)
         dataSetDescription.setUserName("Fence");
      else
         dataSetDescription.setUserName("Fence " + suffixName);

      // The CRS is chosen in order: the explicit argument, then the view definition's CRS, then
      // none at all when both are null.
      if (cRS == null)
      {
         String currentCRS = viewDefinition.getCRS();
         if (currentCRS != null)
            dataSetDescription.setCRS(currentCRS);
      }
      else
         dataSetDescription.setCRS(cRS);

      // The descriptor lists exactly one model definition, the same one the dataset was saved
      // with.
      ResourceDescriptor.writeFile(fenceDescriptorFileName, dataSetDescription, new ModelDefinition[] {modelDefinition});
   }

   private static ModelDefinition createModelDefinition()
   {
      // Model id 1 matches the getModel(1) lookups in getFence, showMeasurementsInViewer and
      // getSystemPoints; the coordinate model is 3D.
      return new ModelDefinition(1, "Model", CoordinateModel.CM_3D, 6, 2);
   }

   private static AttributeSetDefinition createAttributeSetDefinition()
   {
      // One attribute set with the default id, holding a single NAME attribute shown to users as
      // "Name".
      AttributeSetDefinition result = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

      AttributeDefinition attributeNameDefinition = new AttributeDefinition("NAME", null, 8, null);
      attributeNameDefinition.setUserName("Name");
      result.add(attributeNameDefinition);

      return result;
   }

   private static AttributeSet createAttributeSet(AttributeSetDefinition attributeSetDefinition, String name)
   {
      // The value array is sized from the definition (one slot here), and NAME is placed by
      // indexOf, so its position is not hardcoded.
      AttributeSet result = new AttributeSet(attributeSetDefinition.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, new Object[attributeSetDefinition.size()]);
      result.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("NAME"), name);
      return result;
   }

   /**
    * Sets the fence from a spatial area.
    */
   public void setFenceWithSpatialObject(SpatialObject spatialObject, String cRS)
   {
      // Reset first, so every early return or caught exception leaves it false;
      // addFenceFromSpatialObject reads it as the success result of this void method.
      this.fenceWithSpatialObjectSet = false;
      try
      {
         File projectDirectory = this.controlManager.getFenceComponent().getFenceDirectory();
         if (projectDirectory == null)
            return;

         File fenceFile = getFenceFile(projectDirectory, this.controlManager.getFenceComponent().getFenceFileName());
         if (fenceFile == null)
            return;

         // Any geometry other than an area returns quietly with the flag still false.
         if (! (spatialObject instanceof SpatialArea))
            return;

         SpatialArea spatialArea = (SpatialArea) spatialObject;

         // The legend is written before the close and reopen, so the handle used below is obtained
         // after the legend change; openFenceDataSet alone would return the handle that was
         // already open.
         setFenceLegend(fenceFile);

         closeFenceDataSet(fenceFile);
         I_DataSet fenceDataSet = openFenceDataSet(fenceFile);
         if (fenceDataSet == null)
            return;

         ModelDefinition modelDefinition = createModelDefinition();
         AttributeSetDefinition attributeDefinition = createAttributeSetDefinition();
         modelDefinition.addAttributeSet(attributeDefinition);

         Model model = Model.create(modelDefinition);
         // setModels replaces whatever models the file held, so the saved file holds only this
         // single fence object.
         fenceDataSet.setModels(new Model[] {model});

         // The coordinate check below works on this copy, not on the caller's area path.
         SPath path = spatialArea.getPath().copy(true);

         ControlManager.checkCoordinateModel(modelDefinition, path);

         SpatialArea fenceArea = new SpatialArea(path);
         // The fence object always gets id 1 and the NAME value "0", the same values addFence
         // uses.
         SpatialInformationObject object = new SpatialInformationObject(1, fenceArea, null);
         object.addAttributeSet(createAttributeSet(attributeDefinition, "0"));

         model.addObject(object, true);

         // Saved before the descriptor is written and before the second close, so the file on disk
         // holds the new model when it is reopened.
         fenceDataSet.save();

         writeDescriptorFile(fenceFile, modelDefinition, cRS, getViewDefinition(), getSuffixName());

         // Closed and reopened after the descriptor exists; this new handle replaces the field,
         // gets the visibility setting, and notifies listeners through fireChangeEvent.
         closeFenceDataSet(fenceFile);
         this.fenceDataSet = openFenceDataSet(fenceFile);
         applyDataSetVisibility(this.fenceDataSet);
         this.fenceDataSet.fireChangeEvent();
         // Set only after every step above has finished without an exception.
         this.fenceWithSpatialObjectSet = true;
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while set fence dataset with spatial object");
      }
   }

   /**
    * Set the visibility of the dataset.
    * @param dataSetVisible 
    */
   public void setDataSetVisible(boolean dataSetVisible)
   {
      // Stored even when no dataset is open, so the next open picks it up through
      // applyDataSetVisibility.
      this.dataSetVisible = dataSetVisible;

      if (this.fenceDataSet != null)
         applyDataSetVisibility(this.fenceDataSet);
   }

   /**
    * Indicates if we must zoom to the current dataset when changed.
    * @param zoomToDataSet 
    */
   public void setZoomToDataSet(boolean zoomToDataSet)
   {
      // Takes effect the next time setDataSet or addFence runs; the current view is not zoomed
      // here.
      this.zoomToDataSet = zoomToDataSet;
   }

   /**
    * Applies the setting of attribute dataSetVisible.
    */
   private void applyDataSetVisibility(I_DataSet fenceDataSet)
   {
      try
      {
         DataSetList dataSetList = this.controlManager.getDataSetList();
         // Matches list entries by dataset name and stops at the first match; if the fence is not
         // listed, nothing changes.
         for (int i = 0; i < dataSetList.size(); i++)
         {
            DataSetItem dataSetItem = dataSetList.get(i);
            String dataSetName = dataSetItem.getDataSetName();
            if (dataSetName.equals(fenceDataSet.getDataSetName()))
            {
               dataSetItem.setVisible(this.dataSetVisible);
               break;
            }
         }
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Set visibility of the fence dataset");
      }
   }

   /**
    * Returns the fence path from a dataset.
    * @param fenceDataSet
    * @return 
    */
   public static SPath getFence(I_DataSet fenceDataSet)
   {
      // Gives null unless model 1 holds exactly one object and that object is an area; the area's
      // own path is returned, not a copy.
      if (fenceDataSet == null)
         return null;

      try
      {
         Model model = fenceDataSet.getModel(1);
         if (model == null)
            return null;

         int count = model.getObjectCount();
         if (count != 1)
            return null;

         SpatialInformationObject object = model.getObject(0);
         SpatialObject spatialObject = object.getSpatialObject();
         if (! (spatialObject instanceof SpatialArea))
            return null;

         SpatialArea spatialArea = (SpatialArea) spatialObject;
         return spatialArea.getPath();
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while get the fence");
         return null;
      }
   }

   /**
    * Show the fence measurement in the viewer.
    * @param measureManager
    * @param dataSet 
    */
   public static void showMeasurementsInViewer(MeasureManager measureManager, I_DataSet dataSet)
   {
      if (dataSet == null)
         return;

      try
      {
         // Each missing part (dataset, model 1, CRS, a single object, an area geometry) ends the
         // method without an error; only an object count other than one logs a warning.
         Model model = dataSet.getModel(1);
         if (model == null)
            return;

         DataSetDescription dataSetDescription = dataSet.getDataSetDescription();
         String cRS = dataSetDescription.getCRS();
         if (cRS == null)
            return;

         int count = model.getObjectCount();
         if (count != 1)
         {
            Message.printWarning("FenceController", "More than one object in fence dataset");
            return;
         }

         SpatialInformationObject object = model.getObject(0);
         SpatialObject spatialObject = object.getSpatialObject();
         if (! (spatialObject instanceof SpatialArea))
            return;

         Message.print("FenceController", "Show measurements in the 3D-viewer.");
         // The CRS comes from the dataset description, so the measure manager gets the geometry
         // together with the CRS it is stored in.
         measureManager.setNewSpatialObject(cRS, spatialObject);
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while show measurements in the viewer");
      }
   }

   /**
    * Returns the distinct coordinates of the fence, transformed to the target CRS.
    * @param dataSet
    * @param targetCRS
    * @return 
    */
   public static ArrayList<Coord3dDouble> getSystemPoints(I_DataSet dataSet, String targetCRS)
   {
      // A list is always returned: empty on any early exit, and holding the points added so far if
      // a transform throws partway.
      ArrayList<Coord3dDouble> result = new ArrayList<Coord3dDouble>();

      if (dataSet == null)
         return result;

      try
      {
         Model model = dataSet.getModel(1);
         if (model == null)
            return result;

         DataSetDescription dataSetDescription = dataSet.getDataSetDescription();
         String fenceCRS = dataSetDescription.getCRS();
         if (fenceCRS == null)
            return result;

         ArrayList<Coordinate> localCoordinates = new ArrayList<Coordinate>();

         // Unlike getFence, every area object in model 1 is scanned. Points are kept in first-seen
         // order, and a point that existingCoordinate reports as already present, such as a ring
         // closing on its start (A, B, C, A giving A, B, C), is kept once.
         int count = model.getObjectCount();
         for (int i = 0; i < count; i++)
         {
            SpatialInformationObject object = model.getObject(i);
            SpatialObject spatialObject = object.getSpatialObject();
            if (spatialObject instanceof SpatialArea)
            {
               SpatialArea spatialArea = (SpatialArea) spatialObject;
               CoordinateIterator iter = spatialArea.getCoordinateIterator();
               while (iter.hasNext())
               {
                  Coordinate coord = iter.next();
                  if (! ControlManager.existingCoordinate(localCoordinates, coord))
                     localCoordinates.add(coord);
               }
            }
         }

         Message.print("FenceController", "We have '" + localCoordinates.size() + "' coordinates.");

         for (int i = 0; i < localCoordinates.size(); i++)
         {
            // Each kept point is transformed from the fence dataset's CRS to the target CRS and
            // copied into a plain x, y, z value.
            Coordinate coordOut = ControlManager.transformCoordinateTo(localCoordinates.get(i), fenceCRS, targetCRS);
            Coord3dDouble coord3dDouble = new Coord3dDouble(coordOut.getX(), coordOut.getY(), coordOut.getZ());
            result.add(coord3dDouble);
         }

         Message.print("FenceController", "We have '" + result.size() + "' system points.");
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while get system points from fence dataset");
      }

      return result;
   }

   /**
    * Returns the current path of the created fence.
    * @return 
    */
   public SPath getFencePath()
   {
      return this.fencePath;
   }

    /**
     * Keeps a copy of the drawn fence path and updates the add button.
     * @param fenceFunctionGroup
     * @param fenceDataSet
     */
    @Override
    public void changedFence(FenceFunctionGroup fenceFunctionGroup, FenceDataSet fenceDataSet)
    {
        // The drawn path is copied, so later edits to the fence function group's path do not
        // change what addFence writes.
        SPath path = fenceDataSet.getPath();
        int count = path.getPartCount();
        if (count == 0)
            this.fencePath = null;
        else
            this.fencePath = path.copy(true);
        // The add button update runs in both cases, including when the path was cleared; it is
        // skipped only if the manager has no fence component.
        FenceComponent fenceComponent = this.controlManager.getFenceComponent();
        if (fenceComponent != null)
            fenceComponent.enabledAddFenceButton();
    }

   /**
    * Adds the fence to the fence file.
    */
   public void addFence()
   {
      try
      {
         // Nothing happens until changedFence has stored a path with at least one part.
         if (this.fencePath == null)
            return;

         File projectDirectory = this.controlManager.getFenceComponent().getFenceDirectory();
         if (projectDirectory == null)
            return;

         File fenceFile = getFenceFile(projectDirectory, this.controlManager.getFenceComponent().getFenceFileName());
         if (fenceFile == null)
            return;

         // The 2D view's CRS is used both for the 3D coordinate check and as the CRS written to
         // the descriptor.
         String cRS = this.controlManager.getViewDefinition2D().getCRS();
         Message.print("FenceController", "Add fence to dataset with CRS = " + cRS);

         setFenceLegend(fenceFile);

         closeFenceDataSet(fenceFile);
         I_DataSet fenceDataSet = openFenceDataSet(fenceFile);
         if (fenceDataSet == null)
            return;

         ModelDefinition modelDefinition = createModelDefinition();
         AttributeSetDefinition attributeDefinition = createAttributeSetDefinition();
         modelDefinition.addAttributeSet(attributeDefinition);

         Model model = Model.create(modelDefinition);
         fenceDataSet.setModels(new Model[] {model});

         SPath path = this.fencePath.copy(true);

         // The copied path is checked against the fence component's point cloud dataset and extra
         // Z value in the 2D CRS before it becomes the fence geometry.
         ControlManager.check3DCoordinates(this.controlManager.getFenceComponent().getPointCloudDataSet(), this.controlManager.getFenceComponent().getExtraZValue(), path, cRS);

         SpatialArea fenceArea = new SpatialArea(path);
         SpatialInformationObject object = new SpatialInformationObject(1, fenceArea, null);
         object.addAttributeSet(createAttributeSet(attributeDefinition, "0"));

         model.addObject(object, true);

         // Same save, descriptor, close and reopen order as setFenceWithSpatialObject, so the
         // field ends up holding the handle opened after the descriptor was written.
         fenceDataSet.save();

         writeDescriptorFile(fenceFile, modelDefinition, cRS, getViewDefinition(), getSuffixName());

         closeFenceDataSet(fenceFile);
         this.fenceDataSet = openFenceDataSet(fenceFile);
         applyDataSetVisibility(this.fenceDataSet);
         this.fenceDataSet.fireChangeEvent();

         // Zoom passes true here, unlike setDataSet, and again only in 2D with zoomToDataSet on.
         if (this.zoomToDataSet && ! this.controlManager.isView3D())
            ControlManager.zoomToDataSetOn2DMap(this.controlManager.getViewportComponent(), this.fenceDataSet, true);
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while add fence");
      }
   }

   /**
    * Adds a fence (profile) from a spatial object.
    * @param cRS
    * @param spatialObject
    * @return 
    */
   private String addFenceFromSpatialObject(String cRS, SpatialObject spatialObject)
   {
      if (spatialObject instanceof SpatialArea)
      {
         SPath path = null;
         SPath refPath = null;
         SpatialArea spatialArea = (SpatialArea) spatialObject;
         SPath currentPath = spatialArea.getPath();

         // With a reference CRS set, the contour is transformed into it and that CRS is passed on,
         // e.g. an area stored in CRS X with reference CRS Y is written as a fence in Y with Y in
         // its descriptor. Otherwise a copy is stored in the source CRS.
         String refCRS = this.controlManager.getFenceComponent().getReferenceCRS();
         if (refCRS != null)
         {
            refPath = ControlManager.contourTo(currentPath, cRS, refCRS);
            path = refPath;
            cRS = refCRS;
         }
         else
            path = currentPath.copy(true);
         
         // setFenceWithSpatialObject returns nothing and logs its own errors, so success is read
         // from the flag it sets.
         setFenceWithSpatialObject(new SpatialArea(path), cRS);
         if (! this.fenceWithSpatialObjectSet)
            return "Can't add the fence";
         // Only after a successful write are the fence listeners informed, the panel cleared and
         // the viewport repainted.
         this.controlManager.getFenceComponent().informFenceListener(true);
         this.controlManager.getFenceComponent().clearPanel();
         this.controlManager.getDesktop().getViewportComponent().getComponent().repaint();

         // Null means success; any non-null string is a message meant for the user.
         return null;
      }
      else
         return "No spatial area selected";
   }

   /**
    * Adds the fence with the object selected in the Object List.
    * @param objectList
    * @return 
    */
   public String addObjectFromObjectList(ObjectList objectList)
   {
      try
      {
         // Exactly one selected object is required; an empty, null or multi-object selection gives
         // the same message.
         if (objectList == null || objectList.size() != 1)
            return "Select one object";

         ObjectWrapper objectWrapper = objectList.get(0);
         I_DataSet dataSet = objectWrapper.getDataSet();
         // The object's dataset must be a vector dataset with a CRS, because that CRS is passed on
         // as the source for the optional transform into the reference CRS.
         if (! ResourceUtils.isVectorDataSet(dataSet))
            return "Select a vector dataset in Dataset List!";

         DataSetDescription dataSetDescription = dataSet.getDataSetDescription();
         String cRS = dataSetDescription.getCRS();
         if (cRS == null)
            return "No dataset CRS available";

         SpatialInformationObject spatialInformationObject = objectWrapper.getObject();
         return addFenceFromSpatialObject(cRS, spatialInformationObject.getSpatialObject());
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while add object from objectlist");
         return "Error";
      }
   }

   /**
    * Adds a fence with the geometry in the active dataset.
    * @param activeDataSet
    * @return 
    */
   public String addObjectFromActiveDataSet(I_DataSet activeDataSet)
   {
      try
      {
         if (! ResourceUtils.isVectorDataSet(activeDataSet))
            return "Select a vector dataset in Dataset List!";

         DataSetDescription dataSetDescription = activeDataSet.getDataSetDescription();
         String cRS = dataSetDescription.getCRS();
         if (cRS == null)
            return "No dataset CRS available";

         // Only the first object of the first model is used; other models and objects are ignored,
         // and a non-area object is refused in addFenceFromSpatialObject.
         Model[] models = activeDataSet.getModels();
         if (models == null || models.length == 0)
            return "No dataset model available";

         Model model = models[0];
         if (model.getObjectCount() == 0)
            return "No objects found";

         SpatialInformationObject object;
         object = model.getObject(0);

         return addFenceFromSpatialObject(cRS, object.getSpatialObject());
      }
      catch (Exception e)
      {
         Message.printError("FenceController", e,  "Error while add object from active dataset");
         return "Error";
      }
   }
}
