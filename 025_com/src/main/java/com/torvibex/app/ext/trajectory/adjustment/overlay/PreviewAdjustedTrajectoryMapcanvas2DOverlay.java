/*
 * Draws a translucent blue ribbon on a 2D map viewport that previews where each trajectory would
 * lie after the current adjustment is applied, with a darker opaque chevron every fifth segment.
 * The constructor registers the instance as an overlay of the control center's viewport, and each
 * repaint calls renderViewportOverlay, which reads the adjustment settings back from that control
 * center. Each trajectory is sampled at a view-dependent index step, and each sampled point gets
 * an offset looked up by its GPS time, added in a local metric frame and reprojected into the view
 * CRS. Perpendicular cross-lines at consecutive adjusted points are joined into two filled
 * triangles, and the caller's Graphics2D composite is put back after all trajectories are drawn.
 */
package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.MetricFrame;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class PreviewAdjustedTrajectoryMapcanvas2DOverlay
   implements I_ViewportOverlay {
   /**
    * Fill colour for the ribbon triangles; the chevron markers use its darker() variant at full
    * opacity.
    */
   private static final Color previewColor = new Color(51, 51, 255);
   /**
    * Source of every setting read during rendering (preview flag, data type, trajectories,
    * adjustments, overlay pixel size) and of the viewport this overlay is attached to.
    */
   private ControlCenterAdjustment controlCenter;

   /**
    * Registering here means that constructing the overlay is enough to make it draw on every
    * repaint of the control's viewport component.
    */
   public PreviewAdjustedTrajectoryMapcanvas2DOverlay(ControlCenterAdjustment control) {
      this.controlCenter = control;
      control.getViewportComponent().addOverlay(this);
   }

   /**
    * Converts the coordinate's X and Y into render (pixel) space inside the caller's scratch point
    * and tests it against the view rectangle [0, width) x [0, height). The scratch point is
    * overwritten, so the caller can reuse one instance for every call. The int cast truncates
    * toward zero, so for example a render X of -0.7 becomes 0 and is counted as inside, while
    * 799.9 in an 800-pixel-wide view becomes 799 and is also inside.
    */
   private static boolean isInsideView(Coord3dDouble coordinate, ViewDefinition viewDefinition, Point2D.Double point) {
      point.x = coordinate.getX();
      point.y = coordinate.getY();
      viewDefinition.getWorkSet().getSystemToRenderTransform().transform(point, point);
      int xi = (int)point.x;
      int yi = (int)point.y;
      return xi >= 0 && yi >= 0 && xi < viewDefinition.getViewWidth() && yi < viewDefinition.getViewHeight();
   }

   /**
    * Returns a line through the coordinate, perpendicular in the XY plane to the local direction
    * of travel, with both ends at the coordinate's Z. At least one neighbour must be non-null. It
    * returns null when a neighbour coincides in 2D with the coordinate, because no direction can
    * be derived then.
    */
   private static OLine3D createPerpendicularLine(Coord3dDouble beforeCoordinate, Coord3dDouble coordinate, Coord3dDouble afterCoordinate) {
      // A missing neighbour is mirrored through the coordinate, so before = 2 * coordinate -
      // after. For example, a coordinate of (10, 0, 5) with after at (12, 1, 5) gives before = (8,
      // -1, 5), which makes the local direction simply coordinate-to-after.
      if (beforeCoordinate == null) {
         beforeCoordinate = new Coord3dDouble(coordinate.getX() - (afterCoordinate.getX() - coordinate.getX()), coordinate.getY() - (afterCoordinate.getY() - coordinate.getY()), coordinate.getZ() - (afterCoordinate.getZ() - coordinate.getZ()));
      }

      // Same mirroring for a missing successor, so the last sampled point of a trajectory still
      // gets a cross-line.
      if (afterCoordinate == null) {
         afterCoordinate = new Coord3dDouble(coordinate.getX() - (beforeCoordinate.getX() - coordinate.getX()), coordinate.getY() - (beforeCoordinate.getY() - coordinate.getY()), coordinate.getZ() - (beforeCoordinate.getZ() - coordinate.getZ()));
      }

      // The false flag is passed the same way for every point and line built in this file.
      OPoint2D beforePoint = OPoint2D.fromCoordinate(beforeCoordinate, false);
      OPoint2D point = OPoint2D.fromCoordinate(coordinate, false);
      OPoint2D afterPoint = OPoint2D.fromCoordinate(afterCoordinate, false);
      // Equality is tested in 2D only, so two neighbours at the same XY but different heights also
      // yield null.
      if (beforePoint.isEqual(point)) {
         return null;
      } else if (afterPoint.isEqual(point)) {
         return null;
      } else {
         OLine2D l = new OLine2D(point, beforePoint, false);
         OLine2D r = new OLine2D(point, afterPoint, false);
         // Taking the point at distance 1 on each of the two lines that start at the point evens
         // out unequal neighbour spacing. The chord between these two points then follows the
         // bisected local direction rather than leaning toward the farther neighbour.
         OPoint2D beforeStep = l.getPointAtDistance(1.0D);
         OPoint2D afterStep = r.getPointAtDistance(1.0D);
         OLine2D along = new OLine2D(beforeStep, afterStep, false);
         // The perpendicular is dropped through the point itself, so the returned line is centred
         // on the trajectory sample and its ends can be taken at plus and minus a distance.
         OLine2D resultLine = along.getPerpendicular(point);
         // Both ends reuse the sample's Z, because only the 2D footprint matters for drawing.
         OPoint3D z0 = new OPoint3D(resultLine.getPoint0().getX(), resultLine.getPoint0().getY(), coordinate.getZ(), false);
         OPoint3D z1 = new OPoint3D(resultLine.getPoint1().getX(), resultLine.getPoint1().getY(), coordinate.getZ(), false);
         return new OLine3D(z0, z1, false);
      }
   }

   /**
    * Looks up the adjustment for one trajectory point by its GPS time and returns it as a
    * coordinate, which applyMetricOffset later treats as an offset in metres. It returns null for
    * a null point, a blank or missing GPS time, or a time that parses to 0.0. When
    * removeUnknownPoints is set, it also returns null whenever curAdj.hasT reports the time.
    * Callers treat any null as a reason to skip the segment.
    */
   private static Coord3dDouble getAdjustedCoordinate(TAdjustment curAdj, TPoint trajectoryPoint, boolean removeUnknownPoints) {
      if (trajectoryPoint == null) {
         return null;
      } else {
         String strGPSTime = trajectoryPoint.getGPSTime();
         // trim() makes a whitespace-only GPS time count as missing.
         if (strGPSTime != null && strGPSTime.trim().length() != 0) {
            double gpsTime = TrajectoryExtension.getGPSTime(strGPSTime);
            // A parsed time of exactly 0.0 is treated as no usable time.
            if (gpsTime == 0.0D) {
               return null;
            } else if (removeUnknownPoints && curAdj.hasT(gpsTime)) {
               return null;
            } else {
               OPoint3D position = OPoint3D.create();
               // getAdjustment writes into the supplied OPoint3D instead of returning a value, so
               // a fresh point is created for each call.
               curAdj.getAdjustment(gpsTime, position);
               return new Coord3dDouble(position.getX(), position.getY(), position.getZ());
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Adds the adjustment to the original position in metres and reprojects the result. The
    * parameter order is target CRS first and then original CRS, and the caller passes the view CRS
    * and then the trajectory CRS. For example, an offset of (0.2, -0.1, 0.05) moves the point 0.2
    * m, -0.1 m and 0.05 m along the metric axes of a frame anchored at that point, even if the
    * trajectory CRS is angular.
    */
   private static Coord3dDouble applyMetricOffset(Coord3dDouble originalCoordinate, Coord3dDouble adjustedCoordinate, String targetCRS, String originalCRS) {
      // The frame is anchored at this very coordinate, so metre conversion stays accurate locally
      // and a new frame is built for every point.
      MetricFrame bundleFrame = new MetricFrame(originalCRS, originalCoordinate);
      Coord3dDouble coordinate = new Coord3dDouble(0.0D, 0.0D, 0.0D);
      coordinate.setX(bundleFrame.fromMetricX(bundleFrame.toMetricX(originalCoordinate.getX()) + adjustedCoordinate.getX()));
      coordinate.setY(bundleFrame.fromMetricY(bundleFrame.toMetricY(originalCoordinate.getY()) + adjustedCoordinate.getY()));
      coordinate.setZ(bundleFrame.fromMetricZ(bundleFrame.toMetricZ(originalCoordinate.getZ()) + adjustedCoordinate.getZ()));
      // The position is still in the trajectory CRS up to this point and is only converted to the
      // view CRS here, so the isInsideView checks and render transforms downstream work in view
      // coordinates.
      return ControlCenterAdjustment.transformCoordinate(coordinate, originalCRS, targetCRS);
   }

   /**
    * Every precondition failure returns silently without drawing. This covers no system area, no
    * view CRS, preview switched off, no data type, no render parameters, no trajectories, or a
    * number of adjustments other than exactly one. The render parameters are fetched only as a
    * guard and are not used further.
    */
   public final void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> stringObjectTreeMap) {
      if (viewDefinition.hasSystemArea()) {
         if (viewDefinition.getCRS() != null) {
            if (this.controlCenter.isPreviewAdjustedTrajectory()) {
               TrajectoryDataType typeTrajectory = this.controlCenter.getTrajectoryDataType();
               if (typeTrajectory != null) {
                  LayerTrajectory.RenderParameters renderParameters = this.controlCenter.getTrajectoryRenderParameters();
                  if (renderParameters != null) {
                     Trajectory[] trajectories = null;

                     // A failure to load the trajectories is logged and treated like an empty
                     // list, so a broken source never aborts the viewport repaint.
                     try {
                        trajectories = this.controlCenter.getTrajectories();
                     } catch (Exception e) {
                        Message.printError("PreviewAdjustedTrajectoryMapcanvas2DOverlay", e, "Error while getting trajectories");
                     }

                     if (trajectories != null && trajectories.length != 0) {
                        String adjustmentMode = ControlCenterAdjustment.getAdjustmentMode(typeTrajectory);
                        Integer[] capModes = ControlCenterAdjustment.getCapModes(typeTrajectory);
                        String interpolationMethod = ControlCenterAdjustment.getInterpolationMethod(typeTrajectory);
                        TAdjustment[] adjustments = this.controlCenter.getAdjustments(adjustmentMode, capModes, interpolationMethod);
                        // Only a single adjustment can be previewed: a null array, an empty array
                        // or several adjustments draw nothing.
                        if (adjustments != null && adjustments.length == 1) {
                           TAdjustment curAdj = adjustments[0];
                           boolean removedUnknownPoints = typeTrajectory.isRemovedSegment();
                           // With nothing to adjust and no points being removed, the preview would
                           // add nothing, so rendering stops before the composite is touched.
                           if (!removedUnknownPoints && curAdj.size() == 0) {
                              return;
                           } else {
                              Point2D.Double tempPoint = new Point2D.Double();
                              double sizePixel = 6.0D;
                              // Converts the 6-pixel half-width into system units so the ribbon
                              // keeps a constant on-screen width at any zoom. For example, a scale
                              // of 0.5 units per pixel gives 3 units, and with ends at plus and
                              // minus that distance the ribbon is about 12 pixels wide.
                              double sizeSystem = sizePixel * viewDefinition.getWorkSet().getRenderToSystemScale();
                              Trajectory[] trajectoryArray = trajectories;
                              int trajectoryCount = trajectories.length;
                              Composite composite = g.getComposite();
                              // Rule 3 is AlphaComposite.SRC_OVER. Segments are blended at 60%
                              // opacity, and the fully opaque composite is kept for the chevron
                              // markers.
                              Composite lowerComposite = AlphaComposite.getInstance(3, 0.6F);
                              Composite fullComposite = AlphaComposite.getInstance(3, 1.0F);
                              // The original composite was saved above and is restored only after
                              // the trajectory loop.
                              g.setComposite(lowerComposite);

                              for(int i = 0; i < trajectoryCount; ++i) {
                                 Trajectory trajectory = trajectoryArray[i];
                                 ArrayList<TPoint> trajectoryPoints = trajectory.getPointList();
                                 // The step is the fractional index distance between drawn
                                 // samples, chosen by the trajectory from the view and the
                                 // configured overlay pixel size. A zero or negative step skips
                                 // that trajectory entirely.
                                 double step = trajectory.getIndexStepForView(viewDefinition, this.controlCenter.getTrajectoryOverlaySizePixels());
                                 if (step <= 0.0D) {
                                    continue;
                                 }

                                 // Clamping to 1 makes each iteration advance by at least one
                                 // point and avoids drawing duplicate segments.
                                 if (step < 1.0D) {
                                    step = 1.0D;
                                 }

                                 String trajectoryCRS = trajectory.getCRS();
                                 String viewDefinitionCRS = viewDefinition.getCRS();
                                 double sourceIndex = 0.0D;

                                 int segmentCount;
                                 // Indices are the rounded fractional positions. For example, a
                                 // step of 2.5 visits 0, 2.5 and 5.0, which round to points 0, 3
                                 // and 5. A continue inside the loop still runs sourceIndex +=
                                 // step, and segmentCount restarts at 0 for each trajectory, so
                                 // markers are counted per trajectory.
                                 for(segmentCount = 0; (int)(sourceIndex + 0.5D) < trajectoryPoints.size(); sourceIndex += step) {
                                    boolean pointCorrectlyDisplayed = false;
                                    int classifiedTrajectoryPoint0 = (int)(sourceIndex + 0.5D);
                                    if (trajectory.isValidPointIndex(classifiedTrajectoryPoint0)) {
                                       // The following sample uses the same rounding, so the
                                       // visibility test covers exactly the segment that will be
                                       // drawn.
                                       int classifiedTrajectoryPoint1 = (int)(sourceIndex + 0.5D + step);
                                       if (trajectory.isValidPointIndex(classifiedTrajectoryPoint1)) {
                                          Coord3dDouble adjustedCoordinate0 = getAdjustedCoordinate(curAdj, trajectory.getPointList().get(classifiedTrajectoryPoint0), removedUnknownPoints);
                                          if (adjustedCoordinate0 != null) {
                                             Coord3dDouble originalCoordinate0 = new Coord3dDouble(0.0D, 0.0D, 0.0D);
                                             trajectory.getPoint(classifiedTrajectoryPoint0, originalCoordinate0, null);
                                             Coord3dDouble coordinateAdjusted0 = applyMetricOffset(originalCoordinate0, adjustedCoordinate0, viewDefinitionCRS, trajectoryCRS);
                                             Coord3dDouble adjustedCoordinate1 = getAdjustedCoordinate(curAdj, trajectory.getPointList().get(classifiedTrajectoryPoint1), removedUnknownPoints);
                                             if (adjustedCoordinate1 != null) {
                                                Coord3dDouble originalCoordinate1 = new Coord3dDouble(0.0D, 0.0D, 0.0D);
                                                trajectory.getPoint(classifiedTrajectoryPoint1, originalCoordinate1, null);
                                                Coord3dDouble coordinateAdjusted1 = applyMetricOffset(originalCoordinate1, adjustedCoordinate1, viewDefinitionCRS, trajectoryCRS);
                                                // A segment is drawn only if its start or its end
                                                // falls inside the view. Both endpoints must have a
                                                // valid index and an adjusted coordinate, otherwise
                                                // the flag stays false.
                                                if (isInsideView(coordinateAdjusted0, viewDefinition, tempPoint)) {
                                                   pointCorrectlyDisplayed = true;
                                                } else if (isInsideView(coordinateAdjusted1, viewDefinition, tempPoint)) {
                                                   pointCorrectlyDisplayed = true;
                                                }
                                             }
                                          }
                                       }
                                    }

                                    if (pointCorrectlyDisplayed) {
                                       // These are four sample positions: previous, current, next
                                       // and the one after. The middle two are the segment's ends,
                                       // and the outer two only set the direction of each end's
                                       // cross-line.
                                       double[] index = new double[]{sourceIndex - step, sourceIndex, sourceIndex + step, sourceIndex + step * 2.0D};
                                       SPath[] paths = null;
                                       int trajectoryPoint0 = -1;
                                       // A negative position, which occurs for the previous sample
                                       // at sourceIndex 0, leaves the index at -1 instead of
                                       // rounding it.
                                       if (index[0] >= 0.0D) {
                                          trajectoryPoint0 = (int)(index[0] + 0.5D);
                                       }

                                       Coord3dDouble originalCoordinate0;
                                       Coord3dDouble curPoint = null;
                                       if (trajectory.isValidPointIndex(trajectoryPoint0)) {
                                          curPoint = getAdjustedCoordinate(curAdj, trajectory.getPointList().get(trajectoryPoint0), removedUnknownPoints);
                                          // A valid neighbour whose adjustment is unknown skips
                                          // the whole segment. A neighbour without a valid index
                                          // is instead left null, and createPerpendicularLine
                                          // mirrors it.
                                          if (curPoint == null) {
                                             continue;
                                          }

                                          originalCoordinate0 = new Coord3dDouble(0.0D, 0.0D, 0.0D);
                                          trajectory.getPoint(trajectoryPoint0, originalCoordinate0, null);
                                          curPoint = applyMetricOffset(originalCoordinate0, curPoint, viewDefinitionCRS, trajectoryCRS);
                                       }

                                       int trajectoryPoint1 = -1;
                                       if (index[1] >= 0.0D) {
                                          trajectoryPoint1 = (int)(index[1] + 0.5D);
                                       }

                                       Coord3dDouble adjustedCoordinate0 = null;
                                       if (trajectory.isValidPointIndex(trajectoryPoint1)) {
                                          adjustedCoordinate0 = getAdjustedCoordinate(curAdj, trajectory.getPointList().get(trajectoryPoint1), removedUnknownPoints);
                                          if (adjustedCoordinate0 == null) {
                                             continue;
                                          }

                                          originalCoordinate0 = new Coord3dDouble(0.0D, 0.0D, 0.0D);
                                          trajectory.getPoint(trajectoryPoint1, originalCoordinate0, null);
                                          adjustedCoordinate0 = applyMetricOffset(originalCoordinate0, adjustedCoordinate0, viewDefinitionCRS, trajectoryCRS);
                                       }

                                       int trajectoryPoint2 = -1;
                                       if (index[2] >= 0.0D) {
                                          trajectoryPoint2 = (int)(index[2] + 0.5D);
                                       }

                                       Coord3dDouble adjustedCoordinate1 = null;
                                       if (trajectory.isValidPointIndex(trajectoryPoint2)) {
                                          adjustedCoordinate1 = getAdjustedCoordinate(curAdj, trajectory.getPointList().get(trajectoryPoint2), removedUnknownPoints);
                                          if (adjustedCoordinate1 == null) {
                                             continue;
                                          }

                                          originalCoordinate0 = new Coord3dDouble(0.0D, 0.0D, 0.0D);
                                          trajectory.getPoint(trajectoryPoint2, originalCoordinate0, null);
                                          adjustedCoordinate1 = applyMetricOffset(originalCoordinate0, adjustedCoordinate1, viewDefinitionCRS, trajectoryCRS);
                                       }

                                       int trajectoryPoint4 = -1;
                                       if (index[3] >= 0.0D) {
                                          trajectoryPoint4 = (int)(index[3] + 0.5D);
                                       }

                                       Coord3dDouble adjustedCoordinate2 = null;
                                       if (trajectory.isValidPointIndex(trajectoryPoint4)) {
                                          adjustedCoordinate2 = getAdjustedCoordinate(curAdj, trajectory.getPointList().get(trajectoryPoint4), removedUnknownPoints);
                                          if (adjustedCoordinate2 == null) {
                                             continue;
                                          }

                                          originalCoordinate0 = new Coord3dDouble(0.0D, 0.0D, 0.0D);
                                          trajectory.getPoint(trajectoryPoint4, originalCoordinate0, null);
                                          adjustedCoordinate2 = applyMetricOffset(originalCoordinate0, adjustedCoordinate2, viewDefinitionCRS, trajectoryCRS);
                                       }

                                       // The current sample (adjustedCoordinate0) and the next one
                                       // (adjustedCoordinate1) are required, while curPoint and
                                       // adjustedCoordinate2 may stay null.
                                       if (adjustedCoordinate0 == null) {
                                          continue;
                                       }

                                       if (adjustedCoordinate1 == null) {
                                          continue;
                                       }

                                       // lA crosses the trajectory at the current sample and lB at
                                       // the next one. Both are built from their own neighbours,
                                       // so adjacent segments share the same cross-line at the
                                       // point between them and the ribbon joins without gaps.
                                       OLine3D lA = createPerpendicularLine(curPoint, adjustedCoordinate0, adjustedCoordinate1);
                                       OLine3D lB = createPerpendicularLine(adjustedCoordinate0, adjustedCoordinate1, adjustedCoordinate2);
                                       if (lA == null) {
                                          continue;
                                       }

                                       if (lB == null) {
                                          continue;
                                       }

                                       // Takes the ribbon's four corners at plus and minus the
                                       // half-width along each cross-line, still in view system
                                       // units.
                                       OPoint3D point0A = lA.getPointAtDistance(sizeSystem);
                                       OPoint3D point1A = lA.getPointAtDistance(-sizeSystem);
                                       OPoint3D point0B = lB.getPointAtDistance(sizeSystem);
                                       OPoint3D point1B = lB.getPointAtDistance(-sizeSystem);
                                       // Only X and Y go through the system-to-render transform. Z
                                       // is carried over unchanged, so everything below, including
                                       // the chevron, is measured in pixels.
                                       Point2D.Double tempPoint0 = new Point2D.Double(point0A.getX(), point0A.getY());
                                       viewDefinition.getWorkSet().getSystemToRenderTransform().transform(tempPoint0, tempPoint0);
                                       point0A = new OPoint3D(tempPoint0.x, tempPoint0.y, point0A.getZ(), false);
                                       Point2D.Double tempPoint1 = new Point2D.Double(point1A.getX(), point1A.getY());
                                       viewDefinition.getWorkSet().getSystemToRenderTransform().transform(tempPoint1, tempPoint1);
                                       point1A = new OPoint3D(tempPoint1.x, tempPoint1.y, point1A.getZ(), false);
                                       Point2D.Double tempPoint2 = new Point2D.Double(point0B.getX(), point0B.getY());
                                       viewDefinition.getWorkSet().getSystemToRenderTransform().transform(tempPoint2, tempPoint2);
                                       point0B = new OPoint3D(tempPoint2.x, tempPoint2.y, point0B.getZ(), false);
                                       Point2D.Double tempPoint3 = new Point2D.Double(point1B.getX(), point1B.getY());
                                       viewDefinition.getWorkSet().getSystemToRenderTransform().transform(tempPoint3, tempPoint3);
                                       point1B = new OPoint3D(tempPoint3.x, tempPoint3.y, point1B.getZ(), false);
                                       // Triangle 0A-1A-1B and triangle 0B-1B-0A together cover
                                       // the quadrilateral 0A-1A-1B-0B along their shared diagonal
                                       // 1B-0A.
                                       SPart partA = new SPart(CoordinateModel.CM_3D);
                                       partA.moveTo(point0A.getCoordinate());
                                       partA.lineTo(point1A.getCoordinate());
                                       partA.lineTo(point1B.getCoordinate());
                                       partA.close();
                                       SPart partB = new SPart(CoordinateModel.CM_3D);
                                       partB.moveTo(point0B.getCoordinate());
                                       partB.lineTo(point1B.getCoordinate());
                                       partB.lineTo(point0A.getCoordinate());
                                       partB.close();
                                       paths = new SPath[]{SPath.fromPart(partA), SPath.fromPart(partB)};
                                       if (paths != null) {
                                          g.setColor(previewColor);
                                          g.fill(paths[0]);
                                          g.fill(paths[1]);
                                          ++segmentCount;
                                          // every fifth segment gets an opaque direction marker
                                          if (segmentCount % 5 == 0) {
                                             // The first two coordinates of partB are the corners
                                             // 0B and 1B, the far cross-line. The next lines take
                                             // their midpoint as coord1b.
                                             SPart arpt1 = paths[1].getPart(0);
                                             Coord3dDouble coord11 = (Coord3dDouble)arpt1.getCoordinate(0);
                                             Coord3dDouble coord12 = (Coord3dDouble)arpt1.getCoordinate(1);
                                             Coord3dDouble coord1b = new Coord3dDouble(0.5D * (coord11.getX() + coord12.getX()), 0.5D * (coord11.getY() + coord12.getY()), 0.5D * (coord11.getZ() + coord12.getZ()));
                                             // Likewise the first two coordinates of partA are 0A
                                             // and 1A, the near cross-line, whose midpoint becomes
                                             // coord2b.
                                             SPart part2 = paths[0].getPart(0);
                                             Coord3dDouble coord21 = (Coord3dDouble)part2.getCoordinate(0);
                                             Coord3dDouble coord22 = (Coord3dDouble)part2.getCoordinate(1);
                                             Coord3dDouble coord2b = new Coord3dDouble(0.5D * (coord21.getX() + coord22.getX()), 0.5D * (coord21.getY() + coord22.getY()), 0.5D * (coord21.getZ() + coord22.getZ()));
                                             OLine3D line1 = OLine3D.fromCoordinates(coord21, coord11);
                                             OLine3D line1b = OLine3D.fromCoordinates(coord2b, coord1b);
                                             OLine3D line2 = OLine3D.fromCoordinates(coord22, coord12);
                                             // Sizes the chevron from the ribbon width in pixels,
                                             // w, with arms at 0.25w along the two side lines, the
                                             // tip at w along the centre line and the notch at
                                             // 0.75w. For example, a width of 12 pixels gives side
                                             // points 3 pixels along, a tip 12 pixels along and a
                                             // notch 9 pixels along, so the marker points from the
                                             // current sample toward the next one.
                                             double distance = CoordinateUtils.distance3D(coord21, coord22);
                                             double space = distance * 0.75D;
                                             distance *= 0.25D;
                                             SPath clipPath = new SPath(CoordinateModel.CM_3D);
                                             clipPath.moveTo(line1.getPoint0().getCoordinate());
                                             clipPath.lineTo(line1.getPointAtDistance(distance).getCoordinate());
                                             clipPath.lineTo(line1b.getPointAtDistance(space + distance).getCoordinate());
                                             clipPath.lineTo(line2.getPointAtDistance(distance).getCoordinate());
                                             clipPath.lineTo(line2.getPoint0().getCoordinate());
                                             clipPath.lineTo(line1b.getPointAtDistance(space).getCoordinate());
                                             clipPath.close();
                                             SpatialArea sa = new SpatialArea(clipPath);
                                             // The marker is drawn darker and fully opaque, and
                                             // the 60% composite is set back straight away so that
                                             // later segments stay translucent.
                                             g.setColor(previewColor.darker());
                                             g.setComposite(fullComposite);
                                             g.fill(sa.getPath());
                                             g.setComposite(lowerComposite);
                                          }
                                       }
                                    }
                                 }
                              }

                              // Restores the caller's composite. The colour last set by this
                              // overlay is left on the graphics context.
                              g.setComposite(composite);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
