/*
 * Picks the dataset objects whose projected shapes touch a screen rectangle. selectObjects walks
 * each model of each given dataset and moves each object into the view's CRS. It can drop an
 * object by its 3D distance from the view origin, then projects the rest into pixel space.
 * objectIntersects tests each projected shape and falls back on pathIntersects for edge crossings.
 * Each hit is wrapped in a DataSetObject and kept once, in the order found, and the class holds no
 * state between calls.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.NestedArea;
import com.torvibex.orbit.core.spath.area.PointInArea;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.message.Message;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VectorSelection {
   /**
    * Returns true as soon as one segment of the path is judged to touch the bounds; a null path or
    * a path with no segments gives false. For a sloped segment the test uses the infinite line
    * through it: it finds where that line meets each of the four edge lines and accepts a point
    * strictly between that edge's ends.
    */
   private static boolean pathIntersects(SPath path, SpatialBounds bounds) {
      if (path == null) {
         return false;
      } else {
         LineSegmentIterator iterator = LineSegmentIterator.fromPath(path, 0.0D);
         while(iterator.hasNext()) {
            LineSegment segment = iterator.next();
            Coordinate point0 = segment.getPoint0();
            Coordinate point1 = segment.getPoint1();
            double x0 = point0.getX();
            double y0 = point0.getY();
            double x1 = point1.getX();
            double y1 = point1.getY();
            double minX = bounds.getMinX();
            double minY = bounds.getMinY();
            double maxX = bounds.getMaxX();
            double maxY = bounds.getMaxY();
            // Skip segments lying entirely on one outer side of the bounds
            if (!(x0 <= minX && x1 <= minX) && !(y0 <= minY && y1 <= minY) && !(x0 >= maxX && x1 >= maxX) && !(y0 >= maxY && y1 >= maxY)) {
               double slope;
               double leftY;
               double rightY;
               double bottomX;
               // A vertical or horizontal segment that passes the side test counts as a hit with
               // no further checks; handling it here also keeps the slope divisions below away
               // from zero and infinite slopes.
               if (x1 != x0) {
                  if (y1 == y0) {
                     return true;
                  }

                  // Example: segment (0,0)-(10,10) against bounds x 2..4, y 3..8 gives slope 1;
                  // leftY = 2 lies outside 3..8, but rightY = 4 lies inside, so the method returns
                  // true.
                  slope = (y1 - y0) / (x1 - x0);
                  leftY = slope * (minX - x0) + y0;
                  if (leftY > minY && leftY < maxY) {
                     return true;
                  }

                  rightY = slope * (maxX - x0) + y0;
                  if (rightY > minY && rightY < maxY) {
                     return true;
                  }

                  // bottomX and topX invert the line equation, x = (y - y0) / slope + x0, to find
                  // where the line reaches the lower and upper edges.
                  bottomX = (minY - y0) / slope + x0;
                  if (bottomX > minX && bottomX < maxX) {
                     return true;
                  }

                  double topX = (maxY - y0) / slope + x0;
                  if (topX > minX && topX < maxX) {
                     return true;
                  }
               } else {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Decides whether a shape already in the bounds' space touches them, with the cheap tests
    * first: a vertex inside the bounds, then bounding-box overlap, then edge crossings, then the
    * box lying inside an area. Points, and object types that are neither lines nor areas, can
    * match only through a vertex.
    */
   private static boolean objectIntersects(SpatialObject object, SpatialBounds bounds) {
      SpatialBounds objectBounds = new SpatialBounds();
      boolean found = false;
      CoordinateIterator coordinates = object.getCoordinateIterator();

      while(coordinates.hasNext()) {
         Coordinate coordinate = coordinates.next();
         if (bounds.containsXY(coordinate.getX(), coordinate.getY())) {
            found = true;
            break;
         }

         // objectBounds is read only when no vertex matched, and by then it spans every coordinate
         // the iterator returned.
         objectBounds.addXY(coordinate.getX(), coordinate.getY());
      }

      if (found) {
         return true;
      } else {
         // Areas whose parts all have exactly three coordinates are tested with a point-in-part check
         boolean triangleParts = object instanceof SpatialArea && object.getPath() != null && object.getPath().getPartCount() > 0;
         SPath path;
         if (triangleParts) {
            path = object.getPath();

            // One part with a coordinate count other than three turns the flag off for the whole
            // area; the loop does not stop early.
            for(int partIndex = 0; partIndex < path.getPartCount(); ++partIndex) {
               if (path.getPart(partIndex).getCoordinateCount() != 3) {
                  triangleParts = false;
               }
            }
         }

         // A point whose vertex missed the bounds cannot touch them, so points stop here.
         if (object instanceof SpatialPoint) {
            return false;
         } else if (!objectBounds.hasOverlap2D(bounds)) {
            return false;
         } else {
            if (object instanceof SpatialLine) {
               path = object.getPath();
               if (path == null) {
                  return false;
               }

               if (pathIntersects(path, bounds)) {
                  return true;
               }
            } else if (object instanceof SpatialArea) {
               path = object.getPath();
               if (path == null) {
                  return false;
               }

               if (triangleParts) {
                  for(int partIndex = 0; partIndex < path.getPartCount(); ++partIndex) {
                     // The min corner of the bounds is the probe point. A triangle that contains
                     // the whole selection box contains that corner. Edge crossings are tested
                     // after this loop.
                     if (PointInArea.isPointInsidePart(path.getPart(partIndex), bounds.getMinX(), bounds.getMinY())) {
                        return true;
                     }
                  }

                  // Triangle areas return here and never reach the NestedArea test below.
                  return pathIntersects(path, bounds);
               }

               if (pathIntersects(path, bounds)) {
                  return true;
               }

               NestedArea area;
               // With no edge crossing found, the box counts as inside the area when its min
               // corner is; a null NestedArea ends the test with false.
               if ((area = NestedArea.create(path)) == null) {
                  return false;
               }

               if (area.containsPoint(bounds.getMinX(), bounds.getMinY())) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * zMode 2 puts every object on the view's default Z, and zMode 3 puts it on that Z plus
    * zOffset; any other value leaves zModel null for the distance check and the projection. A
    * maxDistance of zero or less turns the distance filter off. Exceptions from CRS transforms or
    * projection reach the caller.
    */
   public static ArrayList<DataSetObject> selectObjects(ArrayList<MemoryDataSet> dataSets, RenderManager renderManager, ViewDefinition definition, Rectangle pixelArea, int zMode, double zOffset, double maxDistance) throws Exception {
      ArrayList<DataSetObject> selected = new ArrayList<>();
      Message.print("VectorSelection", "Finding objects in pixel area " + pixelArea + " (crs " + definition.getCRS() + ")");
      SpatialBounds pixelBounds;
      (pixelBounds = new SpatialBounds()).addXY((double)pixelArea.x, (double)pixelArea.y);
      pixelBounds.addXY((double)(pixelArea.x + pixelArea.width), (double)(pixelArea.y + pixelArea.height));
      ZModel zModel = null;
      if (zMode == 2) {
         zModel = new ZModelHorizontal(definition.getDefaultZ());
      } else if (zMode == 3) {
         zModel = new ZModelHorizontal(definition.getDefaultZ() + zOffset);
      }

      MemoryDataSet dataSet;
      String crs;
      for(Iterator dataSetIterator = dataSets.iterator(); dataSetIterator.hasNext(); ) {
         dataSet = (MemoryDataSet)dataSetIterator.next();
         crs = dataSet.getDataSetDescription().getCRS();
         Message.print("VectorSelection", "Checking dataset '" + dataSet.getDataSetName() + "' (crs " + crs + ")");
         Model[] models = dataSet.getModels();
         int modelCount = models.length;

         for(int modelIndex = 0; modelIndex < modelCount; ++modelIndex) {
            Model model = models[modelIndex];
            Message.print("VectorSelection", "Checking model " + model.getDefinition().getId());
            LegendSetup legend;
            // Models without a legend entry for their id are logged and skipped, so none of their
            // objects can be selected.
            if ((legend = dataSet.getLegend().getForModel(model.getId())) == null) {
               Message.print("VectorSelection", "Model legend not found");
            } else {
               Message.print("VectorSelection", "Checking " + model.getObjectCount() + " objects");
               List objects = model.listObjects();

               for(int objectIndex = 0; objectIndex < objects.size(); ++objectIndex) {
                  SpatialInformationObject infoObject = (SpatialInformationObject)objects.get(objectIndex);
                  SpatialObject spatialObject = infoObject.getSpatialObject();

                  if (spatialObject != null) {
                     // The object is moved into the view's CRS before the distance test and
                     // projection, which both work against the view definition.
                     if (!crs.equals(definition.getCRS())) {
                        spatialObject = spatialObject.transformCRS(crs, definition.getCRS());
                     }

                     boolean inRange = true;
                     if (maxDistance > 0.0D) {
                        SpatialBounds objectBounds;
                        // With the filter on, an object whose bounds are not valid is excluded
                        // rather than kept.
                        if (!(objectBounds = spatialObject.getBounds()).isValid()) {
                           inRange = false;
                        } else {
                           // Distance is measured from the center of the object's bounds, with its
                           // Z taken from the Z model when one is set. Example: maxDistance 100
                           // and a center 120 units from the view origin drops the object.
                           Coord3dDouble center = objectBounds.getCenter3D();
                           if (zModel != null) {
                              center.setZ(zModel.getCoordinateZ(center));
                           }

                           if (CoordinateUtils.distance3D(center, definition.getOrigin3D()) > maxDistance) {
                              inRange = false;
                           }
                        }
                     }

                     if (inRange) {
                        SpatialObject projected = ObjectProjection.projectSpatialObject(spatialObject, zModel, definition.getProjection());
                        // A null projection result leaves the object unselected.
                        if (projected != null && objectIntersects(projected, pixelBounds)) {
                           DataSetObject dataSetObject = new DataSetObject(dataSet, model.getDefinition(), infoObject);
                           // Duplicates are found by a linear scan with same() over the results so
                           // far, so objects that same() reports as equal appear once, the first
                           // one found kept; the scan grows with the number already selected.
                           boolean duplicate = false;
                           Iterator<DataSetObject> selectedIterator = selected.iterator();

                           DataSetObject existing;
                           while(selectedIterator.hasNext()) {
                              if ((existing = selectedIterator.next()).same(dataSetObject)) {
                                 duplicate = true;
                                 break;
                              }
                           }

                           if (!duplicate) {
                              selected.add(dataSetObject);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      Message.print("VectorSelection", "Found " + selected.size() + " objects");
      return selected;
   }
}
