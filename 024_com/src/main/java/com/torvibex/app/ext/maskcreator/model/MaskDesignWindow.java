package com.torvibex.app.ext.maskcreator.model;

import com.torvibex.app.ext.maskcreator.control.ControlPanel;
import com.torvibex.app.ext.maskcreator.manager.MaskManager;
import com.torvibex.app.ext.maskcreator.overlay.MaskMap2DOverlay;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the 2D map view, which can be used to 
 * design a mask. 
 * 
 */
public class MaskDesignWindow
{
  private ControlPanel controlPanel;
  private MaskMap2DOverlay mapOverlay;


  /** View definition before to work on the mask  */
  private ViewDefinition previousViewDefinition;
  /** View definition when work on the mask  */
  private ViewDefinition maskViewDefinition;

  /** Original datasetlist item visibility */
  private ArrayList<DataSetItemVisible> itemVisibilities;


  /** Dataset containing the original image for this mask */
  private I_DataSet originalImageDataSet;
  /**
   * File names including the photo extension. Null until editMask or createNewMask runs, and while
   * null the image navigation methods return false or null.
   */
  private ArrayList<String> imageNames;
  private String photoFileExtension; // e.g. JPG

  /** Size of the original photos */
  private Dimension originalImageSize;
  
  /** Dataset containing the mask SIOs */
  private I_DataSet maskDataSet;

  /**
   * True only after createNewMask. On cancel it decides whether the mask file is deleted, and on
   * save whether the components are refreshed.
   */
  private boolean newMask;

  /**
   * Records whether the 3D map was showing when editing began, so show3DMap switches back only in
   * that case.
   */
  private boolean view3DActive;


  /**
   * Creates a new instance of MaskDesignWindow.
   */
  public MaskDesignWindow(ControlPanel p_controlPanel)
  {
    this.controlPanel = p_controlPanel;

    this.mapOverlay = new MaskMap2DOverlay(this.controlPanel);
    this.itemVisibilities = new ArrayList<DataSetItemVisible>();
  }


  /**
   * Returns the mask dataset.
   * 
   * @return            the mask dataset
   */
  public I_DataSet getMaskDataSet()
  {
    return this.maskDataSet;
  }


  /**
   * Show the mask objects on the map.
   * 
   * @param p_all                       true, to select the mask objects of the mask dataset
   * @param p_objectWrapper             the object to select otherwise
   */
  public void showMaskObjects(boolean p_all, ObjectWrapper p_objectWrapper)
  {
    if (p_all)
    {
      // Replaces the whole current selection with the mask objects.
      ObjectWrapper[] modelObjects = MaskManager.getFirstMaskObject(this.maskDataSet);
      Message.print("MaskDesignWindow", "Show mask objects : "+modelObjects.length);
      ObjectList objectList = this.controlPanel.getSelectedObjectList();
      objectList.replace(modelObjects);
    }
    else
    {
      // With p_all false and no wrapper, the selection is left unchanged.
      if (p_objectWrapper != null)
      {
        ObjectList objectList = this.controlPanel.getSelectedObjectList();
        objectList.replace(new ObjectWrapper[]{p_objectWrapper});
      }
    }	
  }


  /**
   * Derived from the currently open original image dataset, so it follows every
   * tryToOpenNewOriginalImageDataSet call.
   */
  public String getOriginalFileNameWithoutExtension()
  {
    return MaskParameters.getOriginalFileNameFromDataSet(this.originalImageDataSet);
  }


  public boolean hasOriginalImageFile(String p_originalFileNameWithoutExtension)
  {
    // False while no image list or extension is loaded; otherwise the match is exact on name plus
    // extension.
    if ( (this.imageNames == null) || (this.photoFileExtension == null) )
      return false;
    
    String originalFileName = p_originalFileNameWithoutExtension+this.photoFileExtension;
    return this.imageNames.contains(originalFileName);
  }

  
  /**
   * Returns the next original image name for the next/previous original image.
   * 
   * @param p_direction             +1 is next image;  -1 is previous image
   * @return                        new image name without extension 
   */
  public String getNewOriginalImageNameWithoutExtension(
    int p_direction)
  {
    if ( (this.imageNames == null) || (this.photoFileExtension == null) )
      return null;
    
    String originalFileName = this.getOriginalFileNameWithoutExtension() + this.photoFileExtension;
    // The index wraps around at both ends. With 3 names, index 2 plus 1 gives 0, and index 0 minus
    // 1 gives 2. If the current name is not in the list, indexOf gives -1, so +1 selects the first
    // image and -1 (giving -2) selects the last.
    int index = this.imageNames.indexOf(originalFileName);
    index += p_direction;
    if (index < 0)
      index = (this.imageNames.size()-1);
    else if (index >= this.imageNames.size())
      index = 0;
    
    originalFileName = this.imageNames.get(index);
    if (originalFileName == null)
      return null;
    
    // replace removes every occurrence of the extension text in the name, not only the trailing
    // one.
    return originalFileName.replace(this.photoFileExtension, "");
  }


  public boolean newMaskCreated()
  {
    return this.newMask;
  }

  /**
   * Sets the 2D map as active on the workspace.
   */
  private void show2DMap()
  {
    this.controlPanel.getWorkspace().setElementVisible("torvibex_map2D");
  }

  /**
   * Sets the 3D map as active on the workspace.
   */
  private void show3DMap()
  {
    if (!this.view3DActive)
      return;

    this.controlPanel.getWorkspace().setElementVisible("torvibex_map3D");
  }


  /**
   * Returns the size of the original image in pixels.
   * 
   * @return					size 
   */
  public Dimension getOriginalImageSize()
  {
    return this.originalImageSize;
  }


  /**
   * Close the original image dataset and the mask dataset.
   */
  private void closeDataSets()
  {
    try
    {
      // Only datasets still known to the control panel are closed, so an already closed dataset is
      // skipped. Any exception is logged, and the mask dataset is then not closed.
      I_DataSet dataSet = this.controlPanel.findOrbitDataSet(this.originalImageDataSet.getDataSetName());
      if (dataSet != null)
        this.controlPanel.closeOrbitDataSet(this.originalImageDataSet.getDataSetName());

      dataSet = this.controlPanel.findOrbitDataSet(this.maskDataSet.getDataSetName());
      if (dataSet != null)
        this.controlPanel.closeOrbitDataSet(this.maskDataSet.getDataSetName());
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while close resources");
    }
  }


  /**
   * Hides all datasets in datasetlist and saves their visibility,
   * or restores the saved visibility again.
   * 
   * @param p_restore                     true, to save the visibility and hide all datasets;
   *                                      false, to restore the saved visibility
   */
  private void setDataSetListVisibility(boolean p_restore)
  {
    try
    {
      if (p_restore) // save visibility and hide each dataset
      {
        // Clear item visibility list
        this.itemVisibilities.clear();

        // Visibility save
        DataSetList dsl = this.controlPanel.getDataSetList();
        // With no list or no items, nothing is hidden and the snapshot stays empty.
        if (dsl == null)
          return;
        List<?> itemList = dsl.getItems();
        if ( (itemList == null) || (itemList.size() == 0) )
          return;

        DataSetItem dataSetItem;
        DataSetItemVisible itemVisible;
        for (int i=0; i<itemList.size(); i++)
        {
          dataSetItem = (DataSetItem)itemList.get(i);
          if (dataSetItem == null)
            continue;

          // Visibility save
          itemVisible = new DataSetItemVisible(dataSetItem.getDataSetName(), dataSetItem.isVisible());
          this.itemVisibilities.add(itemVisible);

          // Visibility inactive
          dataSetItem.setVisible(false);
        }
        dsl.refreshDisplay();
      }
      else
      {
        DataSetList dsl = this.controlPanel.getDataSetList();
        if (dsl == null)
          return;
        List<?> dsi = dsl.getItems();
        if ( (dsi == null) || (dsi.size() == 0) )
          return;

        DataSetItemVisible itemVisible;
        boolean visible;
        DataSetItem dsitem;
        for (int i=0; i<dsi.size(); i++)
        {
          dsitem = (DataSetItem)dsi.get(i);
          if (dsitem == null)
            continue;
          
          // Set visibility
          String dataSetName = dsitem.getDataSetName();
          // Items missing from the snapshot, such as datasets opened during editing, stay hidden.
          // For duplicate names the first saved entry wins.
          visible = false;
          for (int j=0; j<this.itemVisibilities.size(); j++)
          {
            itemVisible = this.itemVisibilities.get(j);
            if (!itemVisible.getDataSetName().equals(dataSetName))
              continue;

            visible = itemVisible.isVisible();
            break;
          }
          // Visibility set
          dsitem.setVisible(visible);
        }
        dsl.refreshDisplay();
      }
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while (de)activate datasets in datasetlist");
    }
  }


  /**
   * Zoom to dataset in mapviewer.
   * 
   * @param p_dataSet                   dataset to zoom to
   */
  private void zoomToDataSet(I_DataSet p_dataSet)
    throws Exception
  {
    // Set map.dataCRS
    String originalCRS = p_dataSet.getDataSetDescription().getCRS();
    
    // The zoom is skipped without notice when the CRS is missing or the bounds are absent or
    // invalid. previousViewDefinition then keeps its earlier value.
    CRSSpatialBounds dataCRSSpatialBounds = null;
    SpatialBounds spatialBounds;
    
    if (originalCRS == null)
      dataCRSSpatialBounds = null;
    else
    {
      spatialBounds = p_dataSet.getBounds();
      if (spatialBounds == null)
        dataCRSSpatialBounds = null;
      else
      {
        if (!spatialBounds.isValid())
          dataCRSSpatialBounds = null;
        else
          dataCRSSpatialBounds = new CRSSpatialBounds(originalCRS, spatialBounds);
      }
    }

    if ( (dataCRSSpatialBounds == null) || ! dataCRSSpatialBounds.getBounds().isValid() )
      return; // bounds are not valid
    
    // Zoom square
    I_ViewportComponent mapViewportComponent2D = this.controlPanel.getViewportComponent2D();
    ViewDefinition previousDefinition = mapViewportComponent2D.getViewport().getViewDefinition();
    // Stored before the viewport changes, so restorePreviousView can return to it. This is the
    // same object that receives the data CRS below when it had none.
    this.previousViewDefinition = previousDefinition;
    ViewDefinition definition = previousDefinition.copy();
    definition.setCRS("3395");
    if (previousDefinition.getCRS() == null)
      previousDefinition.setCRS(dataCRSSpatialBounds.getCRS());
    // Bounds are transformed to the CRS set on the copy above.
    CRSSpatialBounds transformedCRSSpatialBounds = dataCRSSpatialBounds.transformTo(definition.getCRS());
    spatialBounds = transformedCRSSpatialBounds.getBounds();
    
    definition.setOrigin(0.0, 0.0);
    // One unit of margin on each side: bounds 0..4000 x 0..3000 give a box of -1..4001 x -1..3001.
    definition.setBoxSystemArea(spatialBounds.getMinX()-1,spatialBounds.getMinY()-1,
      spatialBounds.getMaxX()+1,spatialBounds.getMaxY()+1,0.0);
    
    mapViewportComponent2D.getViewport().setViewDefinition(definition);
    mapViewportComponent2D.render(true);
    mapViewportComponent2D.getComponent().repaint();
  }


  /**
   * Restore the previous view after mask editing.
   */
  private void restorePreviousView()
  {
    if (this.previousViewDefinition == null)
      return;

    I_ViewportComponent mapViewportComponent2D = this.controlPanel.getViewportComponent2D();
    mapViewportComponent2D.getViewport().setViewDefinition(this.previousViewDefinition);
    mapViewportComponent2D.render(true);
    mapViewportComponent2D.getComponent().repaint();
  }
  

  /**
   * Restore the mask view.
   */
  private void restoreMaskView()
  {
    if (this.maskViewDefinition == null)
      return;

    I_ViewportComponent mapViewportComponent2D = this.controlPanel.getViewportComponent2D();
    mapViewportComponent2D.getViewport().setViewDefinition(this.maskViewDefinition);
    mapViewportComponent2D.render(true);
    mapViewportComponent2D.getComponent().repaint();
  }
  
  
  /**
   * Returns null after a warning when no image directory or no first image is found. Returns null
   * without a warning if the file does not exist on disk.
   */
  private I_DataSet openFirstImageDataSet()
  {
    File selectedImageDirectory = this.controlPanel.getSelectedImageDirectory();
    if (selectedImageDirectory == null)
    {
      MessageDialog.showWarningDialog(null, Settings.getLanguage(
        "mask_creator.dialog.no_camera", 
        "Open first a Mapping Resource with cameras."), 
        ControlPanel.MASK_CREATOR_DIALOG_TITLE);
      return null;
    }

    File firstImageFile = this.controlPanel.getFirstImageFile(selectedImageDirectory);
    if (firstImageFile == null)
    {
      MessageDialog.showWarningDialog(null, Settings.getLanguage(
        "mask_creator.dialog.no_original_file", 
        "No original image file found!"), 
        ControlPanel.MASK_CREATOR_DIALOG_TITLE);
      return null;
    }


    if (firstImageFile.exists())
      return this.controlPanel.openOrbitDataSet(firstImageFile.getAbsolutePath());
    else
      return null;
  }


  /**
   * Select the mask in datasetlist and make it editable.
   */
  private void selectMaskItem()
  {
    DataSetList dataSetList = this.controlPanel.getDataSetList();
    // Model id 1 is the model MaskLocation reads as the mask model. Recording is enabled on it so
    // that edits go into the mask.
    DataSetItem item = dataSetList.find(this.maskDataSet);
    // Update the visibility of the dataset
    item.setVisible(true);
    // Make the mask editable
    dataSetList.setRecordable(item.findModelItem(1L));
    // Select the mask dataset
    dataSetList.setSelected(item);
  }


  /**
   * Show the original image dataset in the mapviewer.
   */
  private void showOriginalImageItem()
  {
    DataSetList dataSetList = this.controlPanel.getDataSetList();
    DataSetItem item = dataSetList.find(this.originalImageDataSet);
    // Update the visibility of the dataset
    item.setVisible(true);
  }


  /**
   * Open image dataset for a new original image name.
   * @param p_newOriginalImageName       new image name without extension
   */
  public void tryToOpenNewOriginalImageDataSet(String p_newOriginalImageName)
  {
    try
    {
      Message.print("MaskDesignWindow", "Open new original image dataset with name : "+p_newOriginalImageName);
      if (p_newOriginalImageName == null)
        return;
      String oldOriginalImageName = this.getOriginalFileNameWithoutExtension();
      if (p_newOriginalImageName.equals(oldOriginalImageName))
      {
        Message.print("MaskDesignWindow", "Original image dataset already open!");
        return;
      }
        // Uses the extension captured when editing started. The file is looked up through the
        // control panel, not in imageNames.
        String originalFileName = p_newOriginalImageName+photoFileExtension;
        File originalImageFile = this.controlPanel.findImageFile(originalFileName);
        if (originalImageFile == null)
          return;

        // Save currently selected object
        ObjectList objectList = this.controlPanel.getSelectedObjectList();
        // The active object is captured before the dataset swap and reselected at the end through
        // showMaskObjects.
        ObjectWrapper objectWrapper = objectList.getActiveObject();

        //Close original
        try
        {
          // The old image is closed only if it is still open. A close failure is logged and the
          // new image is opened anyway.
          if (this.originalImageDataSet != null) // check if the dataset was added here
          {
            I_DataSet dataSet = this.controlPanel.findOrbitDataSet(this.originalImageDataSet.getDataSetName());
            if (dataSet != null)
              this.controlPanel.closeOrbitDataSet(this.originalImageDataSet.getDataSetName());
          }
        }
        catch (Exception e)
        {
          Message.printError("MaskDesignWindow", e, "Error while close original image dataset");
        }

        // open original image dataset
        this.originalImageDataSet = this.controlPanel.openOrbitDataSet(originalImageFile.getAbsolutePath());
        this.showOriginalImageItem();
        this.originalImageDataSet.fireChangeEvent();
        // Read again because the newly opened image may have a different size from the previous
        // one.
        this.originalImageSize = MaskParameters.getOriginalImageSizeFromDataSet(this.originalImageDataSet);

        // Put mask dataset to top of the datasetlist
        DataSetList dataSetList = this.controlPanel.getDataSetList();
        DataSetItem maskItem = dataSetList.find(this.maskDataSet);
        // Reinserted at index 0 so the mask stays at the top of the list, above the new image.
        dataSetList.add(0, dataSetList.remove(maskItem));

        // Looked up again after reinsertion before its visibility, recording and selection are
        // set.
        maskItem = dataSetList.find(this.maskDataSet);
        // Update the visibility of the dataset
        maskItem.setVisible(true);
        // Make the mask editable
        dataSetList.setRecordable(maskItem.findModelItem(1L));
        // Select the mask dataset
        dataSetList.setSelected(maskItem);

        // restore selected object mask item in object list
        this.showMaskObjects(false, objectWrapper);
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while try open new image dataset");
    }
  }




  /**
   * Edit mask opens the selected mask and the
   * original image file dataset in the 2D map.
   */
  public void editMask()
  {
    try
    {
      Message.print("MaskDesignWindow", "- Edit mask -");
      this.originalImageDataSet = this.openFirstImageDataSet();
      if (this.originalImageDataSet == null)
        return;

      MaskItem selectedMaskItem = this.controlPanel.getMaskItem();
      if (selectedMaskItem == null)
      {
        this.controlPanel.closeOrbitDataSet(this.originalImageDataSet.getDataSetName());
        return;
      }

      // Opens the existing mask file with its stored content; no new model is created here.
      this.maskDataSet = this.controlPanel.openOrbitDataSet(selectedMaskItem.getMaskFile().getAbsolutePath());
      if (this.maskDataSet == null)
        return;

      this.imageNames = this.controlPanel.getImageNames();
      this.photoFileExtension = this.controlPanel.getPhotoFileExtension();

      // set legend
      File legendFile = new File(Files.replaceExtension(selectedMaskItem.getMaskFile().getPath(), "olg"));
      // A legend file next to the mask (same path, olg extension) is kept. The default colour is
      // applied only when no such file exists; the 0.5 transparency is applied in both cases.
      if (!legendFile.exists())
      {
        // default legend
        Color maskColor = this.controlPanel.getMaskPanel().getMaskColor();
        MaskParameters.setLegend(this.maskDataSet, maskColor);
      }
      MaskParameters.setLegendTransparency(maskDataSet.getLegend(), 0.5);


      this.newMask = false;
      this.controlPanel.reattachWindows();
      // Switch from 3D to 2D map
      this.view3DActive = false;
      // The 3D state is remembered before switching to 2D so that save and cancel can return to
      // 3D.
      if (this.controlPanel.isView3D())
      {
        this.view3DActive = true;
        this.show2DMap();
      }
      // Captured after the switch to 2D and with orientation 0. restoreMaskView applies it again
      // after save or cancel.
      this.maskViewDefinition = this.controlPanel.getViewDefinition2D();
      this.maskViewDefinition.setOrientation(0.0);
      // Deactivate all datasets
      this.setDataSetListVisibility(true);
      // Show original image dataset
      this.showOriginalImageItem();
      this.originalImageDataSet.fireChangeEvent();

      this.selectMaskItem();
      this.maskDataSet.fireChangeEvent();
      // Drawing on the map canvas is enabled only while editing. saveMask and cancelMask turn it
      // off.
      this.mapOverlay.setDrawOnMapcanvas(true);

      // Get height and width of the picture
      this.originalImageSize = MaskParameters.getOriginalImageSizeFromDataSet(this.originalImageDataSet);
      // 2D as active view, hidden map2d
      ViewportPropertiesUtil.setOverlayPropertyHiddenMap2D(this.controlPanel.getViewportComponent2D());
      // Zoom to image dataset
      this.zoomToDataSet(this.originalImageDataSet);

      // Activate the mask panel
      this.controlPanel.getMaskPanel().activated(selectedMaskItem.getShortName());

      // Change the button text from add to finish
      this.controlPanel.changeSideBarMask(true);
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while edit mask");
      return;
    }
  }


  
  /**
   * Opens the mask file and fills it with a new
   * mask model.
   * 
   * @param p_maskFile            the mask file to let open
   * @param p_maskName            name of the mask
   */
  public void createNewMask(File p_maskFile, String p_maskName)
  {
    try
    {
      Message.print("MaskDesignWindow", "- Create new mask -");
      this.originalImageDataSet = this.openFirstImageDataSet();
      if (this.originalImageDataSet == null)
        return;

      this.maskDataSet = this.controlPanel.openOrbitDataSet(p_maskFile.getPath());
      if (this.maskDataSet == null)
        return;

      this.imageNames = this.controlPanel.getImageNames();
      this.photoFileExtension = this.controlPanel.getPhotoFileExtension();

      // New mask file --> create new model and add a new object to it
      this.newMask = true;
      // A new mask gets a single fresh model and a legend, and is saved to disk immediately. This
      // is why cancelMask has to delete the file.
      Model model = MaskManager.createMaskModel();
      Model[] models = new Model[]{model};
      this.maskDataSet.setModels(models);
      // set legend
      Color maskColor = this.controlPanel.getMaskPanel().getMaskColor();
      MaskParameters.setLegend(this.maskDataSet, maskColor);
      this.maskDataSet.save();
      MaskParameters.setLegendTransparency(this.maskDataSet.getLegend(), 0.5);

      this.controlPanel.reattachWindows();
      // Switch from 3D to 2D map
      this.view3DActive = false;
      if (this.controlPanel.isView3D())
      {
        this.view3DActive = true;
        this.show2DMap();
      }
      this.maskViewDefinition = this.controlPanel.getViewDefinition2D();
      this.maskViewDefinition.setOrientation(0.0);
      // Deactivate all datasets
      this.setDataSetListVisibility(true);
      // Show original image dataset
      this.showOriginalImageItem();
      this.originalImageDataSet.fireChangeEvent();

      // Select the mask dataset
      this.selectMaskItem();
      this.maskDataSet.fireChangeEvent();
      this.mapOverlay.setDrawOnMapcanvas(true);
      // Get height and width of the picture
      this.originalImageSize = MaskParameters.getOriginalImageSizeFromDataSet(this.originalImageDataSet);
      // 2D as active view, hidden map2d
      ViewportPropertiesUtil.setOverlayPropertyHiddenMap2D(this.controlPanel.getViewportComponent2D());
      // Zoom to image dataset
      this.zoomToDataSet(this.originalImageDataSet);

      // Activate the mask panel
      this.controlPanel.getMaskPanel().activated(p_maskName);

      // Change the button text from add to finish
      this.controlPanel.changeSideBarMask(true);
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while create new mask");
      return;
    }
  }


  /**
   * Mask saved: update the mask name in mask panel.
   */
  public void saveMask()
  {
    try
    {
      Message.print("MaskDesignWindow", "- Save mask -");
      this.controlPanel.getMaskPanel().deactivated();

      boolean delete = false;
      // An object count of zero means the mask is empty. The file is then deleted after saving
      // instead of being kept.
      long maxObjectID = this.maskDataSet.getObjectCount();
      if (maxObjectID == 0)
        delete = true;

      // Store the mask dataset
      this.maskDataSet.save();
      // The dataset name is used as the mask file path; the parameter file is written for that
      // path.
      File parameterFile = new File(this.maskDataSet.getDataSetName());
      // Save the original image size as parameter.
      MaskParameters.saveParameterFile(parameterFile, this.originalImageSize,
        this.originalImageDataSet.getDataSetName());

      // The datasets are closed before the visibility is restored. They are then no longer in the
      // list and stay out of the restore.
      this.closeDataSets();
      // Activate all datasets of the dataset (did deactivate before)
      this.setDataSetListVisibility(false);
      this.mapOverlay.setDrawOnMapcanvas(false);

      // Restore previous view
      this.restorePreviousView();
      Message.print("MaskDesignWindow", "Delete mask? "+delete);

      if (delete)// Delete the mask
      {
        this.controlPanel.deleteMask(parameterFile);
      }
      else
      {
        // Refresh components for a newly created mask
        if (this.newMask)
        {
          String name = MaskParameters.getShortName(parameterFile);
          this.controlPanel.refreshComponents(name);
        }

        // Check if mask name was changed
        String maskName = this.controlPanel.getMaskPanel().getName();
        // A blank name in the mask panel leaves the mask name unchanged. The rename runs after any
        // refresh for a new mask.
        if (maskName.trim().length() != 0)
          this.controlPanel.renameMask(maskName);
      }

      // Change the button text from finish to add
      this.controlPanel.changeSideBarMask(false);

      NavigationActions.activatePanFunction(this.controlPanel.getDesktop());
          
      ViewportPropertiesUtil.removeOverlayPropertyHiddenMap2D(this.controlPanel.getViewportComponent2D());
      // Runs after restorePreviousView, so the 2D view captured at edit start is what remains in
      // the viewport.
      this.restoreMaskView();
      this.show3DMap();
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while save mask");
      return;
    }
  }


  /**
   * Mask edit canceled.
   * The mask is only deleted, if a new one was created.
   */
  public void cancelMask()
  {
    try
    {
      Message.print("MaskDesignWindow", "- Cancel mask -");
      this.controlPanel.getMaskPanel().deactivated();

      // Close the original image and the mask dataset without storing
      this.closeDataSets();
      // Activate all datasets of the dataset (did deactivate before)
      this.setDataSetListVisibility(false);
      this.mapOverlay.setDrawOnMapcanvas(false);

      // Restore previous view
      this.restorePreviousView();

      // Only a newly created mask is deleted. An existing mask is closed without saving, so its
      // edits are dropped.
      if (this.newMask)
      {
        File file = new File(this.maskDataSet.getDataSetName());
        if (file.exists())
          this.controlPanel.deleteMask(file);
      }

      // Change the button text from finish to add
      this.controlPanel.changeSideBarMask(false);

      NavigationActions.activatePanFunction(this.controlPanel.getDesktop());
          
      ViewportPropertiesUtil.removeOverlayPropertyHiddenMap2D(this.controlPanel.getViewportComponent2D());
      this.restoreMaskView();
      this.show3DMap();
    }
    catch (Exception e)
    {
      Message.printError("MaskDesignWindow", e, "Error while cancel mask");
      return;
    }
  }

}
