/*
 * Collects the masks found in one directory as a list of MaskItem. The constructor and
 * refreshMaskItems both fill the list through loadMaskItems. That method opens a fresh Orbit
 * client and opens each candidate file as a dataset. It keeps the file only if model 1 has
 * objects, spatial object type 6 and a 2D coordinate model, and closes every dataset it opened.
 * Failures are logged and not thrown, and the list keeps whatever items were added before the
 * failure.
 */
package com.torvibex.app.ext.maskcreator.model;

import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.message.Message;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

/**
 * Container class for mask locations.
 * 
 */
public class MaskLocation
{
  /** Display name for the location in the combobox. */
  private String displayName;
  /** Location directory of the masks. */
  private File masksDirectory;
  /** File extension of the masks directory. */
  private String extensionName;


  /** List of item containers of all masks in this location */
  private ArrayList<MaskItem> maskItems;


  /**
   * Creates a new instance of MaskLocation.
   */
  public MaskLocation(String p_displayName, File p_masksDirectory, String p_extensionName)
  {
    this.displayName = p_displayName;
    this.masksDirectory = p_masksDirectory;
    this.extensionName = p_extensionName;
    this.maskItems = new ArrayList<MaskItem>();

    // The list is filled before the constructor returns, so a new instance is ready to query at
    // once.
    this.loadMaskItems();
  }


  public String getDisplayName()
  {
    return this.displayName;
  }


  public File getMasksDirectory()
  {
    return this.masksDirectory;
  }


  public String getExtensionName()
  {
    return this.extensionName;
  }


  public void refreshMaskItems()
  {
    // Clearing first is required because loadMaskItems only appends; without it, each refresh
    // would duplicate every item.
    this.maskItems.clear();
    this.loadMaskItems();
  }


  private void loadMaskItems()
  {
    I_OrbitClient client = null;
    // Holds the path of the dataset that is open but not yet closed, so the catch block can close
    // it.
    String openDataSetPath = null;
    try
    {
      client = OrbitClientFactory.create();
      client.open();

      // If the directory can't be listed, listFiles returns null. The length check below then
      // throws, the catch logs it and no items are added.
      File[] maskFiles = this.masksDirectory.listFiles();
      File maskFile;
      String shortName;
      I_DataSet dataSet;
      Model model;
      ModelDefinition modelDef;
      CoordinateModel coordinateModel;
      for (int i=0; i<maskFiles.length; i++)
      {
        // Reset for each file so that a file skipped before opening is never closed in the catch
        // block.
        openDataSetPath = null;
        maskFile = maskFiles[i];
        if ( !maskFile.isFile())
          continue;

        // Files without a short name are skipped without being opened.
        shortName = MaskParameters.getShortName(maskFile);
        if (shortName == null)
          continue;

        // Get Model
        dataSet = client.openDataSet(maskFile.getAbsolutePath());
        // Set only after openDataSet returns, so a failed open leaves nothing to close.
        openDataSetPath = maskFile.getAbsolutePath();
        // Only the model with id 1 is checked; any other models are ignored.
        model = dataSet.getModel(1L);
        if ( (model == null) || (model.getObjectCount() <= 0) )
        {
          Message.printWarning("MaskLocation", "No model or no objects!");
          // Each rejected file is closed before continuing, so no dataset stays open into the next
          // iteration.
          client.closeDataSet(maskFile.getAbsolutePath());
          continue;
        }
        modelDef = model.getDefinition();
        // 6: spatial area type
        if (modelDef.getSpatialObjectType() != 6)
        {
          Message.printWarning("MaskLocation", "No spatial area type!");
          client.closeDataSet(maskFile.getAbsolutePath());
          continue;
        }
        coordinateModel = modelDef.getCoordinateModel();
        if (!coordinateModel.same(CoordinateModel.CM_2D))
        {
          Message.printWarning("MaskLocation", "No 2D coordinate model!");
          client.closeDataSet(maskFile.getAbsolutePath());
          continue;
        }

        SpatialInformationObject[] sio = model.getObjects();
        String crs = null;
        DataSetDescription dataSetDescription = dataSet.getDataSetDescription();
        // The CRS stays null when the dataset has no description.
        if (dataSetDescription != null)
          crs = dataSetDescription.getCRS();
        // get olg file path
        File olgFile = MaskParameters.getOlgFile(maskFile);
        // Get mask dimension
        Dimension maskDimension = MaskParameters.readMaskDimension(maskFile);

        // Create new entry
        MaskItem maskItem = new MaskItem(shortName, maskFile, modelDef, sio, crs, olgFile, maskDimension);
        // Items are added in the order listFiles returns the files, and that order is not
        // guaranteed.
        this.maskItems.add(maskItem);

        // Close mask file dataset
        client.closeDataSet(maskFile.getAbsolutePath());
        // Cleared once closed, so a later failure won't close this dataset a second time.
        openDataSetPath = null;
      }
      
      // This closes the client on success; the catch block closes it when an error occurs.
      client.close();
    }
    catch (Exception e)
    {
      Message.printError("MaskLocation", e, "Error while create mask items.");
      if (client != null)
      {
        try
        {
          if (openDataSetPath != null)
            client.closeDataSet(openDataSetPath);
        }
        catch (Exception ex)
        {
          Message.printError("MaskLocation", ex, "Error while closing mask data set.");
        }
        // This runs in its own try, so a failure while closing the dataset doesn't skip closing
        // the client.
        try
        {
          client.close();
        }
        catch (Exception ex)
        {
          Message.printError("MaskLocation", ex, "Error while closing client.");
        }
      }
    }
  }
  
  
  public ArrayList<MaskItem> getMaskItems()
  {
    // Returns the live list. refreshMaskItems refills this same list, so callers holding it see
    // the new contents.
    return this.maskItems;
  }


}
