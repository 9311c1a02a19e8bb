package com.torvibex.orbit.system.repository;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/** A data publication that belongs to a com.torvibex.orbit.system.repository.DataRepository

*/


public abstract class DataPublication
{

  //***********************************************************
  //Fields
  //***********************************************************

  protected String id;
  protected String name;
  protected List<String> crsList;

  //************************************************************
  // Constructor
  //************************************************************

  public DataPublication(String _id,String _name)
  {
    this.id=_id;
    this.name=_name;
  }

  //************************************************************
  // Getters
  //************************************************************

  /** get the id of the publication */

  public String getId()
  {
    return id;
  }

  /** get the name of the publication */

  public String getName()
  {
    return name;
  }

  /** get the list of CRS in one publication */

  public abstract List<String> getCRSList();

  //***********************************************************
  //Abstract methods
  //***********************************************************

  /** get the names of layers that belong to the publication */

  public abstract ArrayList<String> getLayerNames(String crs) throws Exception;

  /** find a layer in the publication with a given name */

  public abstract DataLayer findLayerByName(String name) throws Exception;

  //***********************************************************
  //Virtual methods
  //***********************************************************

  /** get the layers of the publication that belong to a given
      coordinate system */

  public ArrayList<DataLayer> getLayers(String crs) throws Exception
  {
    ArrayList<DataLayer> result=new ArrayList<DataLayer>();
    //get the layer names
    ArrayList<String> layerNames=getLayerNames(crs);
    // A null list from getLayerNames throws here. Names that findLayerByName cannot resolve are
    // dropped without error, so the result can be shorter than the name list but keeps its order.
    for(String layerName : layerNames)
    {
      Message.print("DataPublication","Find layer: "+layerName);
      DataLayer layer;
      if((layer=findLayerByName(layerName))!=null)
        result.add(layer);
    }
    return result;
  }

  /** get the available data-sets of the given layers */

  public static ArrayList<DataSet> getLayerDataSets(ArrayList<DataLayer> layers) throws Exception
  {
    ArrayList<DataSet> result=new ArrayList<DataSet>();
    // Layers with no dataset yet are skipped, so the result can be empty even for a non-empty
    // layer list.
    for(DataLayer layer : layers)
    {
      DataSet dataSet;
      if((dataSet=layer.peekDataSet())!=null)
        result.add(dataSet);
    }
    return result;
  }

  /** check if some of the given layers is loading */

  public static boolean isLoading(List<DataLayer> layers)
  {
    // Stops at the first loading layer; an empty list counts as not loading.
    for(DataLayer layer : layers)
      if(layer.isLoading())
        return true;
    return false;
  }

  /** wait while loading a layer with an certain time limit */

  public static boolean waitWhileLoading(List<DataLayer> layers,double timeLimit)
  {
    // timeLimit is in the units of Times.currentTime(). Returns true once no layer is loading, or
    // at once for an empty list, and false if the limit passes first or the thread is interrupted.
    double timeMax=Times.currentTime()+timeLimit;
    while(isLoading(layers))
    {
      // The deadline is checked before each 50 ms sleep, so the overshoot is at most one sleep
      // plus one isLoading pass.
      if(Times.currentTime()>timeMax)
        return false;
      try
      {
        Thread.sleep(50);
      }
      catch(InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  //***********************************************************

}
