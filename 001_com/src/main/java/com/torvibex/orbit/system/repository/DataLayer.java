package com.torvibex.orbit.system.repository;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.Properties;

/** A layer in a DataRepository.

  A layer is an element of data in a com.torvibex.orbit.system.repository.DataRepository associated
  to a network data publication.

  A layer can be a DataSet if it has been loaded by the data-manager, or not,
  in which case the method DataLayer.isLoading() must be called to see if it's
  available.

*/


public abstract class DataLayer
{

  //***********************************************************
  //Data layer types
  //***********************************************************

  public static final String TYPE_POINT="point";
  public static final String TYPE_LINE="line";
  public static final String TYPE_AREA="area";
  public static final String TYPE_VOLUME="volume";
  public static final String TYPE_IMAGE="image";
  public static final String TYPE_RASTER="raster";
  public static final String TYPE_POINTCLOUD="pointcloud";
  public static final String TYPE_MESH="mesh";

  //***********************************************************
  //Fields
  //***********************************************************

  public String id;
  public String name;
  public String dataType;
  public String crs;
  public SpatialBounds spatialExtent,lonLatExtent;
  public String rootFile;
  public long dataSize;
  public String copyright;
  public String acquisitionDateStart,acquisitionDateEnd;
  public Properties properties;

  //************************************************************
  // Constructor
  //************************************************************

  public DataLayer(String _id,String _name,String _dataType)
  {
    // Optional metadata starts out null, dataSize at 0, so callers must check these fields before
    // use.
    this.id=_id;
    this.name=_name;
    this.dataType=_dataType;
    crs=null;
    spatialExtent=null;
    lonLatExtent=null;
    rootFile=null;
    dataSize=0;
    copyright=null;
    acquisitionDateStart=null;
    acquisitionDateEnd=null;
    // Every layer gets its own empty Properties, so this field is never null after construction.
    properties=new Properties();
  }

  //***********************************************************
  //Public methods
  //***********************************************************

  /** check if the layer is loading */

  public boolean isLoading()
  {
    // The base layer reports none of loading, ready or failed; subclasses that load data override
    // these checks.
    return false;
  }

  /** check if the layer is ready */

  public boolean isReady()
  {
    return false;
  }

  /** check if the layer is failed */

  public boolean isFailed()
  {
    return false;
  }

  /** gets the layer's dataset if it is available */

  public DataSet peekDataSet()
  {
    // The base layer never has a dataset, so callers must handle null.
    return null;
  }

  //***********************************************************


}
