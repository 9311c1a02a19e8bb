/*
 * Chooses which spatial blocks of a vector model a view needs. getFrameLoadList takes the blocks
 * the index finds for the current render mode and tilt and splits them into blocks the model
 * already holds and blocks still to load. It orders the blocks to load by SortByHeading or
 * SortByDistance and returns a status code. getFrameRenderList takes the model's loaded blocks and
 * keeps those within range and visible to the view, and computeViewDepth derives a view depth from
 * render mode and tilt. The caller owns the output lists, which both list methods clear first.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Sphere;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class ViewDataManager {
   private ViewDataManager() {
   }

   /**
    * Starts from the given depth, combines it with the render mode's own depth, then combines in a
    * fixed default. That default is 50 for spherical and street-level photos, or 500 for UAV,
    * oblique, 3d and 2d when the tilt is horizontal, and skipDefaults suppresses it. A null render
    * mode is treated as 3d, and how two depths combine is left to RenderModes.combineViewDepths.
    */
   static double computeViewDepth(double viewDepth, ViewRenderManager manager, ViewProjection projection, boolean skipDefaults) {
      String renderMode;
      if ((renderMode = manager.getRenderMode()) == null) {
         renderMode = "3d";
      }

      boolean tiltHorizontal = RenderModes.isTiltHorizontal(projection.getTilt());
      viewDepth = RenderModes.combineViewDepths(viewDepth, RenderModes.getRenderModeViewDepth(renderMode));
      if ((Strings.equalsIgnoreCase(renderMode, "photo_spherical") || Strings.equalsIgnoreCase(renderMode, "photo_streetlevel")) && !skipDefaults) {
         viewDepth = RenderModes.combineViewDepths(viewDepth, 50.0D);
      }

      if ((Strings.equalsIgnoreCase(renderMode, "photo_uav") || Strings.equalsIgnoreCase(renderMode, "photo_oblique")) && tiltHorizontal && !skipDefaults) {
         viewDepth = RenderModes.combineViewDepths(viewDepth, 500.0D);
      }

      if ((Strings.equalsIgnoreCase(renderMode, "3d") || Strings.equalsIgnoreCase(renderMode, "2d")) && tiltHorizontal && !skipDefaults) {
         viewDepth = RenderModes.combineViewDepths(viewDepth, 500.0D);
      }

      return viewDepth;
   }

   /**
    * Queries the index with a sphere of the given radius around center, in the projection's CRS. A
    * found block goes to loadedList as the model's VectorBlock when the model holds data under the
    * block's name, otherwise to loadList; both lists are appended to, not cleared.
    */
   private static void collectBlocksInSphere(VectorDataModel model, SpatialIndex index, ViewProjection projection, Coord3dDouble center, double radius, ArrayList<DataSetBlock> loadList, ArrayList<VectorBlock> loadedList) throws Exception {
      ArrayList blocks = index.findBlocksInSphere(new Sphere(projection.getCRS(), OPoint3D.fromCoordinateI(center), radius));
      Iterator iterator = blocks.iterator();

      while(iterator.hasNext()) {
         DataSetBlock block = (DataSetBlock)iterator.next();
         VectorBlock blockData;
         if ((blockData = model.getBlockData(block.name)) != null) {
            loadedList.add(blockData);
         } else {
            loadList.add(block);
         }
      }

   }

   /**
    * Same split as collectBlocksInSphere, but for the blocks the index finds against a footprint
    * polygon; a null part adds nothing.
    */
   private static void collectBlocksInPart(VectorDataModel model, SpatialIndex index, ViewProjection projection, SPart part, ArrayList<DataSetBlock> loadList, ArrayList<VectorBlock> loadedList) throws Exception {
      if (part != null) {
         ArrayList blocks = index.findBlocks(projection.getCRS(), part);
         Iterator iterator = blocks.iterator();

         while(iterator.hasNext()) {
            DataSetBlock block = (DataSetBlock)iterator.next();
            VectorBlock blockData;
            if ((blockData = model.getBlockData(block.name)) != null) {
               loadedList.add(blockData);
            } else {
               loadList.add(block);
            }
         }

      }
   }

   // Intersection of the diagonals 0-2 and 1-3 of a four-cornered part
   private static OPoint3D getDiagonalIntersection(SPart part) {
      // Needs at least four coordinates. The result is the point on diagonal 0-2 where it meets
      // diagonal 1-3, which lies inside a convex four-cornered footprint, and a null part gives
      // null.
      if (part == null) {
         return null;
      } else {
         OLine3D diagonal = OLine3D.fromCoordinates(part.getCoordinate(0), part.getCoordinate(2));
         double position = diagonal.getIntersection(OLine3D.fromCoordinates(part.getCoordinate(1), part.getCoordinate(3)));
         return diagonal.getPoint(position);
      }
   }

   /**
    * Returns 1 when nothing needs loading and 2 when loadList holds blocks to load, or, for a
    * model without block data, when it has no data at all. It returns 3 when the view footprint is
    * too large or has no positive area, and 0 for an unknown mode or a tilt that matches none of
    * the handled cases. A model without block data is served as the single VectorBlock from
    * getAllData.
    */
   public static int getFrameLoadList(VectorDataModel model, SpatialIndex index, double viewDepth, double footprintDepth, ViewRenderManager manager, ViewProjection projection, ArrayList<DataSetBlock> loadList, ArrayList<VectorBlock> loadedList) throws Exception {
      loadList.clear();
      loadedList.clear();
      int result = 0;
      if (!model.hasBlockData()) {
         VectorBlock allData;
         if ((allData = model.getAllData()) != null) {
            loadedList.add(allData);
         }

         return allData == null ? 2 : 1;
      } else {
         String renderMode;
         if ((renderMode = manager.getRenderMode()) == null) {
            renderMode = "3d";
         }

         model.getDataSet().getDataBounds().getBounds().getSizeZ();
         double tilt = projection.getTilt();
         boolean tiltUp = RenderModes.isTiltUp(tilt);
         boolean tiltHorizontal = RenderModes.isTiltHorizontal(tilt);
         boolean tiltOblique = RenderModes.isTiltOblique(tilt);
         boolean tiltNadir = RenderModes.isTiltNadir(tilt);
         // photo_spherical and photo_streetlevel take the sphere query around the camera origin
         // whatever the tilt, as the final else branch shows.
         if (!Strings.equalsIgnoreCase(renderMode, "photo_spherical") && !Strings.equalsIgnoreCase(renderMode, "photo_streetlevel")) {
            if (!Strings.equalsIgnoreCase(renderMode, "photo_uav") && !Strings.equalsIgnoreCase(renderMode, "photo_oblique")) {
               if (!Strings.equalsIgnoreCase(renderMode, "3d") && !Strings.equalsIgnoreCase(renderMode, "2d")) {
                  Message.printWarning("ViewDataManager", "Invalid render mode '" + renderMode + "'");
               } else if (!tiltUp && !tiltNadir && !tiltOblique) {
                  if (tiltHorizontal) {
                     collectBlocksInSphere(model, index, projection, projection.getOrigin().getCoordinate(), viewDepth, loadList, loadedList);
                     if (loadList.size() > 0) {
                        Collections.sort(loadList, new SortByHeading(model.getDataSet().getObjectCRS(), projection));
                     }

                     if (Settings.isDebug()) {
                        Iterator iterator = loadList.iterator();

                        while(iterator.hasNext()) {
                           DataSetBlock block = (DataSetBlock)iterator.next();
                           OPoint3D center = CRSTransform.transformPoint(block.bounds.getCenterPoint3D(), model.getDataSet().getObjectCRS(), projection.getCRS());
                           double panAngle = ViewProjection.getPanAngle(center.subtract(projection.getOrigin()));
                           double panDifference = Math.abs(Angles.deg180(projection.getPan() - panAngle));
                        }
                     }

                     result = loadList.size() > 0 ? 2 : 1;
                  }
               } else {
                  SPart viewFootprint = ViewRenderManager.getViewFootprint(projection, footprintDepth);
                  double footprintArea;
                  // Footprints above 1,000,000 in the units Areas returns, or with zero or
                  // negative area, return 3 without querying the index. For instance a 2000 by 800
                  // footprint (1,600,000) is rejected, while 1000 by 800 passes.
                  if ((footprintArea = Areas.calculatePartSurfaceArea(viewFootprint)) > 1000000.0D) {
                     result = 3;
                  } else if (footprintArea <= 0.0D) {
                     result = 3;
                  } else {
                     collectBlocksInPart(model, index, projection, viewFootprint, loadList, loadedList);
                     OPoint3D footprintCenter = getDiagonalIntersection(viewFootprint);
                     if (loadList.size() > 0) {
                        // The load order uses distance from the footprint's diagonal intersection,
                        // the same point as footprintCenter, computed again here.
                        Collections.sort(loadList, new SortByDistance(model.getDataSet().getObjectCRS(), projection.getCRS(), getDiagonalIntersection(viewFootprint)));
                     }

                     if (Settings.isDebug()) {
                        Iterator iterator = loadList.iterator();

                        while(iterator.hasNext()) {
                           DataSetBlock block = (DataSetBlock)iterator.next();
                           OPoint3D center = CRSTransform.transformPoint(block.bounds.getCenterPoint3D(), model.getDataSet().getObjectCRS(), projection.getCRS());
                           double distance = center.getDistance2D(footprintCenter);
                        }
                     }

                     result = loadList.size() > 0 ? 2 : 1;
                  }
               }
            } else if (!tiltUp && !tiltNadir && !tiltOblique) {
               if (tiltHorizontal) {
                  collectBlocksInSphere(model, index, projection, projection.getOrigin().getCoordinate(), viewDepth, loadList, loadedList);
                  if (loadList.size() > 0) {
                     Collections.sort(loadList, new SortByHeading(model.getDataSet().getObjectCRS(), projection));
                  }

                  result = loadList.size() > 0 ? 2 : 1;
               }
            } else {
               // Photo modes with a non-horizontal tilt query against the footprint the manager
               // supplies, not one built from footprintDepth, and no area check is made on it.
               SPart photoFootprint = manager.getPhotoFootprint();
               collectBlocksInPart(model, index, projection, photoFootprint, loadList, loadedList);
               if (loadList.size() > 0) {
                  Collections.sort(loadList, new SortByDistance(model.getDataSet().getObjectCRS(), projection.getCRS(), getDiagonalIntersection(photoFootprint)));
               }

               result = loadList.size() > 0 ? 2 : 1;
            }
         } else {
            collectBlocksInSphere(model, index, projection, projection.getOrigin().getCoordinate(), viewDepth, loadList, loadedList);
            if (loadList.size() > 0) {
               Collections.sort(loadList, new SortByHeading(model.getDataSet().getObjectCRS(), projection));
            }

            result = loadList.size() > 0 ? 2 : 1;
         }

         return result;
      }
   }

   /**
    * Fills renderList with the model's loaded blocks that lie within maxDistance of the view
    * origin, when maxDistance is positive, and that the projection reports as visible. Blocks
    * still loading, blocks with null data and blocks with invalid bounds are skipped.
    */
   public static void getFrameRenderList(VectorDataModel model, SpatialIndex index, double maxDistance, ViewRenderManager manager, ViewDefinition definition, ArrayList<VectorBlock> renderList) {
      // When transform is null the bounds are tested in the dataset's CRS as stored.
      CRSTransform transform = CRSTransform.isNeeded(model.getDataSet().getObjectCRS(), definition.getCRS());
      boolean hasComponentZ = model.getModelDefinition().getCoordinateModel().hasComponentZ();
      double defaultZ = definition.getDefaultZ();
      renderList.clear();
      Iterator iterator = model.getBlockDataMap().values().iterator();

      // The nested loops move to the next block that is neither loading nor without data; running
      // out of blocks ends the method.
      while(true) {
         VectorBlock block;
         do {
            do {
               if (!iterator.hasNext()) {
                  return;
               }

               block = (VectorBlock)iterator.next();
            } while(block.loading);
         } while(block.data == null);

         if (block.dataSetBlock.bounds.isValid()) {
            SpatialBounds bounds = block.dataSetBlock.bounds.copy();
            if (transform != null) {
               bounds.transform(transform, false);
            }

            // For models without a Z component the bounds are set to the view's default Z, so the
            // distance and visibility tests use the height the view assumes.
            if (!hasComponentZ) {
               bounds.setMinMaxZ(defaultZ, defaultZ);
            }

            double pointDistance3D;
            // A block is kept when the filter is off (maxDistance 0 or less) or when its bounds
            // are no farther than maxDistance from the origin; with maxDistance 200, a block 250
            // away is skipped.
            if (!(maxDistance > 0.0D) || !((pointDistance3D = bounds.getPointDistance3D(definition.getProjection().getOrigin())) > maxDistance)) {
               if (definition.getProjection().isVisible(OBounds3D.fromBounds(bounds), (OPoint3D)null)) {
                  renderList.add(block);
               }
            }
         }
      }
   }
}
