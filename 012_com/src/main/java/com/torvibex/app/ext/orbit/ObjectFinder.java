/*
 * Finds the map objects that match a MapObject. The constructor builds an attribute query from the
 * client's query properties for the object's type, runs it against the matching dataset, and then
 * unites the 2D bounds of the objects found. Callers read the results afterwards through
 * getWrappers and getBounds, and either may be null. The static computeCenter and computeScale
 * turn a pair of corners into a view centre and scale, and InspectorPanel2 also uses them.
 */
package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.orbit.publics.MapObject;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

final class ObjectFinder {
   private ClientManager clientManager;
   private MapObject mapObject;
   private I_DataSetHolder dataSetHolder;
   private I_DataSet dataSet;
   private ObjectWrapper[] wrappers;
   private Coord2dDouble[] bounds;

   ObjectFinder (ClientManager clientManager, MapObject mapObject) throws Exception {
      this.clientManager = clientManager;
      this.mapObject = mapObject;

Message.print("ObjectFinder", "Trying to find map object '" + mapObject.getTitle() + "' type '" + mapObject.getType() + "'");

      // wrappers stays null if any lookup step in search fails, which is logged differently from
      // an empty result; bounds are computed only when at least one object was found.
      search();

         if (wrappers == null) {
            Message.print("ObjectFinder", "Unable to find objects");
         }
         else if (wrappers.length == 0) {
            Message.print("ObjectFinder", "Found no objects");
         }
         else {
            Message.print("ObjectFinder", "Found " + wrappers.length + " objects");
			for (int i = 0; i < wrappers.length; i++) {
				Message.print("ObjectFinder", "Object " + i + " : " + wrappers[i].getObjectId());
			}
			computeBounds();
			if (bounds == null) {
				Message.print("ObjectFinder", "Unable to find the bounds of the objects");
			}
		 }
   }

   /**
    * Each lookup in the chain depends on the one before; the first null logs a message and
    * returns, leaving wrappers null and dataSetHolder or dataSet set only as far as the chain got.
    */
   private void search () throws Exception {
      Message.print("ObjectFinder", "Constructing query for map object");
      OrbitClient client = clientManager.getClient();
      DataObjectMap query;
      if ((query = client.getQueryProperties(mapObject.getType())) == null) {
         Message.print("ObjectFinder", "Unable to find query properties " + mapObject.getType());
         return;
      }

      String dataSetName;
      if ((dataSetName = client.getDataSetNameForQuery(query)) == null) {
         Message.print("ObjectFinder", "Unable to find dataset name");
         return;
      }
      if ((dataSetHolder = clientManager.findDataSet(dataSetName)) == null) {
         Message.print("ObjectFinder", "Unable to find dataset holder '" + dataSetName + "'");
         return;
      }

      AttributeRestriction restriction;
      if ((restriction = OrbitClientProperties.createAttributeRestrictionForQuery(query, mapObject)) == null) {
         Message.print("ObjectFinder", "Unable to create attribute query");
         return;
      }

      if ((dataSet = dataSetHolder.getDataSet()) == null) {
         Message.print("ObjectFinder", "Unable to open dataset");
         return;
      }
Message.print("ObjectFinder", "Sending attribute query to dataset '" + dataSetName + "'");
      ObjectHolder[] holders;
      holders = dataSet.findObjects(restriction);
      wrappers = ObjectWrapper.create(dataSet.getOrbitClient(), holders);
   }


   private void computeBounds () throws Exception {
      // Starts from null and folds in each object's min and max corners with uniteBounds2D.
      bounds = null;
      for (int i = 0; i < wrappers.length; i++) {
         try {
            SpatialObject spatialObject;
            SpatialInformationObject spatialInformationObject;
            // Objects without spatial information or geometry add nothing; an exception on one
            // object is logged and the loop goes on, so bounds stays null when no object
            // contributes.
            if ((spatialInformationObject = wrappers[i].getObject()) != null && (spatialObject = spatialInformationObject.getSpatialObject()) != null) {
               SpatialBounds bounds = spatialObject.getBounds();
               Coord2dDouble min2D = bounds.getMin2D();
               Coord2dDouble max2D = bounds.getMax2D();
               this.bounds = CoordinateUtils.uniteBounds2D(this.bounds, new Coord2dDouble[] { min2D, max2D });
            }
         }
         catch (Exception ex) {
            Message.printError("ObjectFinder", ex, "Error while getting bounds of spatial object");
         }
      }
   }


	final ObjectWrapper[] getWrappers () {
		return wrappers;
	}

	final Coord2dDouble[] getBounds () {
		return bounds;
	}


	/**
	 * Expects a two-element array of opposite corners; for example (2,4) and (6,10) give (4,7).
	 */
	static Coord2dDouble computeCenter (Coord2dDouble[] bounds2D) throws Exception {
      if (bounds2D == null) {
         return null;
      }

      return new Coord2dDouble((bounds2D[0].getX() + bounds2D[1].getX()) * 0.5, (bounds2D[0].getY() + bounds2D[1].getY()) * 0.5);
   }

   static double computeScale (Coord2dDouble[] bounds2D) {
      if (bounds2D == null) {
         // 0.001 is the fallback for null bounds and for zero width or height, which also avoids
         // dividing by a zero extent.
         return 0.001;
      }

      double xDistance = Math.abs(bounds2D[1].getX() - bounds2D[0].getX());
      double yDistance = Math.abs(bounds2D[1].getY() - bounds2D[0].getY());
      if (xDistance == 0.0 || yDistance == 0.0) {
         return 0.001;
      }
      // The smaller ratio wins, set by the longer side: for a 200 by 50 extent, 0.05/200 = 0.00025
      // is used instead of 0.05/50 = 0.001.
      double scale = Math.min(0.05 / xDistance, 0.05 / yDistance);
      return scale;
   }
}
