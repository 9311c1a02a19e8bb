/*
 * Pairs an integer option with a path and the CRS that path is expressed in; the path can be
 * returned as stored or converted into another CRS on demand.
 */
package com.torvibex.app.torvibex.tool.center_areas;

import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Object containing an option together with a path and its CRS.
 */
public class NextItem {

    private int option;
    private String crs;
    private SPath sPath;

   public NextItem(int option, String crs, SPath sPath){
       this.option = option;
       this.crs = crs;
       this.sPath = sPath;
   }

   public int getOption(){
       return this.option;
   }

   public String getCRS(){ return crs; }

   public SPath getSPath(){ return sPath; }

   /**
    * Converts through a SpatialLine from the stored CRS to newCRS and returns a copy of the
    * result; the stored path is left as is.
    */
   public SPath getTransformedSPath(String newCRS){
       SpatialLine line = new SpatialLine(sPath);
       SpatialObject transformed = line.transformCRS(crs, newCRS);
       return transformed.getPath().copy(true);
   }

}
