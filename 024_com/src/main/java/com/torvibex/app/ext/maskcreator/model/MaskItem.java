/*
 * Holds the details of one loaded mask: its short name, mask file, model definition, spatial
 * objects, CRS, legend file and dimension. The constructor stores each value unchanged, with no
 * null checks. Each getter returns the stored reference directly, so the spatial object array is
 * shared with the caller. Two methods derive values: getResolution formats the dimension as text,
 * and inProgramDirectory defers to MaskParameters.
 */
package com.torvibex.app.ext.maskcreator.model;

import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.awt.Dimension;
import java.io.File;

/**
 * Container class that combines mask file, mask name, model def and SIOs.
 * 
 */
public class MaskItem 
{
  private String shortName;
  private File maskFile;
  private ModelDefinition modelDefinition;
  private SpatialInformationObject[] spatialObjects;
  private String crs;
  private File olgFile;
  private Dimension maskDimension;


  public MaskItem(String p_shortName, File p_maskFile, ModelDefinition p_modelDefinition,
    SpatialInformationObject[] p_spatialObjects, String p_crs, File p_olgFile, Dimension p_maskDimension)
  {
    this.shortName = p_shortName;
    this.maskFile = p_maskFile;
    this.modelDefinition = p_modelDefinition;
    this.spatialObjects = p_spatialObjects;
    this.crs = p_crs;
    this.olgFile = p_olgFile;
    this.maskDimension = p_maskDimension;
  }


  public String getShortName()
  {
    return this.shortName;
  }


  /**
   * Returns the same short name as getShortName.
   */
  public String getLabel()
  {
    return this.shortName;
  }

  
  public File getMaskFile()
  {
    return this.maskFile;
  }


  public ModelDefinition getModelDef()
  {
    return this.modelDefinition;
  }


  public SpatialInformationObject[] getSIOs()
  {
    return this.spatialObjects;
  }


  public String getCRS()
  {
    return this.crs;
  }


  public File getOlgFile()
  {
    return this.olgFile;
  }


  public Dimension getMaskDimension()
  {
    return this.maskDimension;
  }
  
  
  public String getResolution()
  {
    // A missing dimension shows as "-". Otherwise a width of 1920 and a height of 1080 give "1920
    // x 1080".
    if (this.maskDimension == null)
      return "-";
    
    return this.maskDimension.width+" x "+this.maskDimension.height;
  }
  
  
  public boolean inProgramDirectory(String p_maskPath)
  {
    // Only the mask file's name is passed on, not its full path. A null mask file throws a
    // NullPointerException here.
    return MaskParameters.isMaskInProgramDirectory(p_maskPath, this.maskFile.getName());
  }

}
