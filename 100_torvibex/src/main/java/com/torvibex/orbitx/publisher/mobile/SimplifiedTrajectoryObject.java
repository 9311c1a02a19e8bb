/*
 * Bundles one photo object with its data set, model and spatial object, plus the run and group
 * projects it belongs to; all fields are public and start null. setGroup keeps the group only when
 * its resource id is non-null and returns this for chaining.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;

/**
 * Simplified trajectory object.
 * 
 */

public final class SimplifiedTrajectoryObject
  {
  
  public MobileProject run = null;
  public MobileProject group = null;
  
  public DataSet photoDataSet = null;
  public ModelDefinition photoModel = null;
  public SpatialInformationObject photoObject = null;
  
  public CRSSpatialObject spatialObject = null;
  
  public SimplifiedTrajectoryObject()
    {}
  
  public final SimplifiedTrajectoryObject setGroup( MobileProject group )
    {
    if( group.getResource().id != null ) this.group = group;
    return this;
    }

  }
