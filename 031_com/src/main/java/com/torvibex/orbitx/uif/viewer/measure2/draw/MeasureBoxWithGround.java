/*
 * Runs an interactive box measurement with one face at the height of the first picked point, the
 * ground, and the opposite face at the height of a second, intersection point. The host calls
 * drawMeasurement on each repaint with the points picked so far. It draws a growing preview, and
 * once three points resolve to world positions it builds a SpatialBoxObject from eight corners.
 * Intermediate corners are cached in intersectionPoint and planePoint, and the last preview is
 * kept in pointCoordinates. That lets a repaint without a cursor, and drawOnMap2D, redraw it, and
 * lets the final build reuse the same corners. Once boxObject is set, hasResults is true and the
 * label, query, display-box and drawing methods work from it. clearResults wipes every piece of
 * this state so a new measurement can start.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.Measure2DActions;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Measurement of a box with ground surface
 */
public class MeasureBoxWithGround extends MeasureControl {
  /**
   * Shared manager: supplies display units, label helpers, view focus and refresh. It is also
   * passed to BoxSelectionCreator and to the DrawUtil intersection helpers.
   */
  private MeasureManager measureManager;
  /**
   * Started on each new box. While busy() reports true, acceptsMeasureClick refuses clicks.
   * clearResults stops it.
   */
  private BoxSelectionCreator selectionCreator;
  /**
   * The finished box. Non-null means hasResults is true, and drawMeasurement then only draws this
   * object instead of building a new one.
   */
  private SpatialBoxObject boxObject;
  /**
   * Corner found in the first single-viewer phase, stored in the CRS of that repaint. Later
   * repaints and the three-point build reuse it, transformed back with transformTo, instead of
   * recomputing it from viewerMeasurements[1].
   */
  private CRSCoordinate intersectionPoint;
  /**
   * Corner diagonal to the intersection point, cached in the second phase. The three-point build
   * reuses it instead of calling getPlanePointWithViewerMeasurement2.
   */
  private CRSCoordinate planePoint;
  /**
   * Preview of the last live repaint with 1, 2 or 8 entries, read when there is no cursor and by
   * drawOnMap2D. Eight entries are stored in the order pp1, wp1, wp5, wp7, wp6, wp3, wp2, wp4.
   */
  private ArrayList<CRSCoordinate> pointCoordinates;
  /**
   * Formatted results keyed volume, baseline1, baseline2 and height. setLabels fills it;
   * getInfoProperties and the 3D box drawing read it.
   */
  private HashMap<String, String> labelValues;
  /**
   * Changed only by setSaved, clearSaved and clearResults.
   */
  private boolean saved;

  /**
   * The list and map are created here and afterwards only cleared, so the other methods never see
   * them null.
   */
  public MeasureBoxWithGround(MeasureManager measureManager) {
    this.measureManager = measureManager;
    selectionCreator = new BoxSelectionCreator(this.measureManager);
    pointCoordinates = new ArrayList<>();
    labelValues = new HashMap<>();
  }

  @Override
  public int getType() {
    return MeasureControlType.BOX;
  }

  @Override
  public int getMeasureType() {
    return 7;
  }

  @Override
  public int getMode() {
    return 25;
  }

  @Override
  public String getDescription() {
    return getTitle();
  }

  /**
   * Localized title looked up in Settings with an English default. getDescription returns the same
   * text.
   */
  public static String getTitle() {
    return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.with.ground", "Squared box with Ground");
  }

  /**
   * Clicks are refused while the selection creator is still working on the current box.
   */
  @Override
  public boolean acceptsMeasureClick() {
    if (selectionCreator.busy()) {
      return false;
    }
    return true;
  }

  /**
   * The type argument is not read. Every clear stops the selection creator and drops the box, both
   * cached corners, the preview points and the labels, so the next repaint starts again from the
   * first phase.
   */
  @Override
  public void clearResults(int type) {
    selectionCreator.stop();
    boxObject = null;
    intersectionPoint = null;
    planePoint = null;
    pointCoordinates.clear();
    labelValues.clear();
    saved = false;
  }

  /**
   * Returns the list of info properties from the measurement. When there is no result, the default values are in the list.
   *
   * @param errorXYZ variable pour l'erreur
   * @param errorComputed indique si l'erreur a été calculé ou non
   * @return the list of info properties
   */
  @Override
  public ArrayList<InfoProperty> getInfoProperties(double errorXYZ, boolean errorComputed) {
    // Without a box, the same row layout is returned with empty values so the panel keeps its
    // slots. The two manager helpers get true here and false in the result path below.
    if (!hasResults()) {
      ArrayList<InfoProperty> infoProperties = new ArrayList<>();
      infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
      infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
      infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
      infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));

      measureManager.addLinearReferenceInfoProperty(infoProperties, true);
      measureManager.addCenterZRangeInfoProperty(infoProperties, true);
      if (!errorComputed) {
        infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
      } else {
        infoProperties.add(InfoProperty.getDefaultInfoProperty());
      }
      // Pads the list up to MeasureManager.MAX_LABELS_RESULT entries; if the list already has that
      // many, the loop adds nothing.
      for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
        infoProperties.add(InfoProperty.getDefaultInfoProperty());
      }
      return infoProperties;
    }

    String[] measureValues;
    // Values come from labelValues as set by setLabels. A key that was never put gives a null
    // value for that row.
    measureValues = new String[]{labelValues.get("volume"), labelValues.get("baseline1"),
      labelValues.get("baseline2"), labelValues.get("height")};

    ArrayList<InfoProperty> infoProperties = new ArrayList<>();
    // Volume takes its suffix from getSuffixUnit3, while the three lengths use getSuffixUnit; both
    // use the manager's current display unit.
    infoProperties.add(new InfoProperty("volume", Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"),
      measureValues[0], UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
    infoProperties.add(new InfoProperty("baseline1", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"),
      measureValues[1], UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    infoProperties.add(new InfoProperty("baseline2", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"),
      measureValues[2], UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    infoProperties.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
      measureValues[3], UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

    measureManager.addLinearReferenceInfoProperty(infoProperties, false);
    measureManager.addCenterZRangeInfoProperty(infoProperties, false);
    if (!errorComputed) {
      infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
        Numbers.doubleToString(errorXYZ, 3), ""));
    } else {
      infoProperties.add(InfoProperty.getDefaultInfoProperty());
    }

    for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
      infoProperties.add(InfoProperty.getDefaultInfoProperty());
    }
    return infoProperties;
  }

  @Override
  public void setLabels() {
    labelValues.clear();
    labelValues.put("volume", boxObject.getVolume(measureManager));
    labelValues.put("baseline1", boxObject.getBaseline1(measureManager));
    labelValues.put("baseline2", boxObject.getBaseline2(measureManager));
    labelValues.put("height", boxObject.getHeight(measureManager));
    // Set bounds coordinate for detected features
    measureManager.setBoundsCoordinate(boxObject.getBoundsCenter());
  }

  @Override
  public boolean hasResults() {
    if (boxObject != null) {
      return true;
    }
    return false;
  }

  /**
   * Called on each viewer repaint. With a result it only draws the box. With exactly three picked
   * points that resolve to three world positions, it builds the box. Otherwise it previews
   * according to the point count and whether the measure spans one viewer or several.
   */
  @Override
  public void drawMeasurement( Graphics2D g, ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection projection, String crs,
                              OPoint3D handlePoint, Point currentPoint, Rectangle bounds,
                              GraphicAttributes graphicAttributes, boolean mousePressed, boolean mouseDragged, boolean mouseReleased) {
    // Free hand mesure est realisee
    if (hasResults()) {
      // Draw spatial features when mesure has ended
      boxObject.drawBoxObjectOn3DView(measureManager, g, viewer, projection, crs, graphicAttributes, labelValues);
      // Returning here keeps the build and preview steps from running again once the box exists.
      return;
    }

    // Free hand mesure est en cours
    ArrayList<OPoint3D> worldPoints;
    // The assignment in the condition runs only when three points were picked. The box is built
    // only if all three convert to world positions in crs.
    if (pointMeasurements.length == 3 && (worldPoints = DrawUtil.getWorldPositions(pointMeasurements, crs)).size() == 3) {
      OPoint3D pp1 = worldPoints.get(0);
      OPoint3D pp2 = worldPoints.get(1);
      OPoint3D pp3 = worldPoints.get(2);

      OPoint3D wp1;
      // The corner cached in the first phase wins over a recomputation from the second viewer
      // measurement, so the built box matches the last preview.
      if (intersectionPoint == null) {
        wp1 = DrawUtil.getIntersectionPointWithViewerMeasurement2(measureManager, projection, pp1, viewerMeasurements[1], pp2);
      } else {
        wp1 = OPoint3D.fromCoordinate(intersectionPoint.transformTo(crs).getCoordinate(), true);
      }

      OPoint3D wp2;
      // Likewise, the plane point cached in the second phase is preferred over computing it from
      // the third viewer measurement.
      if (planePoint == null) {
        wp2 = DrawUtil.getPlanePointWithViewerMeasurement2(wp1, projection, viewerMeasurements[2], pp3);
      } else {
        wp2 = OPoint3D.fromCoordinate(planePoint.transformTo(crs).getCoordinate(), true);
      }

      // wp1 and wp2 are diagonal corners of one face; wp3 and wp4 complete it by swapping their X
      // and Y, at wp1's height. Example: wp1 = (0, 0, 13) and wp2 = (4, 3, 13) give wp3 = (0, 3,
      // 13) and wp4 = (4, 0, 13).
      OPoint3D wp3 = new OPoint3D(wp1.getX(), wp2.getY(), wp1.getZ(), true);
      OPoint3D wp4 = new OPoint3D(wp2.getX(), wp1.getY(), wp1.getZ(), true);

      // The opposite face reuses those X/Y pairs at pp1's height. With pp1 at Z 10, the example
      // gives wp5 = (0, 3, 10), wp6 = (4, 0, 10) and wp7 = (4, 3, 10), and pp1 is the fourth
      // corner of that face.
      OPoint3D wp5 = new OPoint3D(wp1.getX(), wp2.getY(), pp1.getZ(), true);
      OPoint3D wp6 = new OPoint3D(wp2.getX(), wp1.getY(), pp1.getZ(), true);
      OPoint3D wp7 = new OPoint3D(wp2.getX(), wp2.getY(), pp1.getZ(), true);

      // Corners go in as the face at pp1's height (pp1, wp5, wp7, wp6), then the face at wp1's
      // height (wp1, wp3, wp2, wp4), with wp5/wp3, wp7/wp2 and wp6/wp4 sharing X and Y. setLabels
      // below depends on this assignment. From the next repaint on, hasResults ends this method
      // early.
      boxObject = DrawBoxUtil.fromPoints(crs, pp1, wp5, wp7, wp6, wp1, wp3, wp2, wp4);
      // Focus all views on the box center
      measureManager.focusAllViews(boxObject.getBoundsCenter());
      // Set operator and result labels
      setLabels();
      // Rafraichir les vues
      measureManager.refresh(true);
      // Set model to selection creator
      selectionCreator.start(boxObject);
    } else {
      // Several viewers: only the lines between viewer measurements and their handles are drawn.
      // pointCoordinates is left as it was, so drawOnMap2D keeps showing its last content.
      if (!measureManager.isMeasureIn1Viewer()) {
        // Multiple viewer measurement
        if (viewerMeasurements.length == 1) {
          // With a single viewer measurement, the whole array and the cursor position are passed
          // to drawLinesWhenMeasureIn2Viewers together with 2.
          DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, projection, g, currentPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 2);
        } else if (viewerMeasurements.length >= 2) {
          // Draw the line between the first two intersection points
          DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], projection, g, graphicAttributes.getLineColor(),
            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
          // Starts at 1 because the segment from index 0 to 1 is drawn just above, and stops
          // before the last index because each step also reads i + 1. With four measurements it
          // adds segments 1–2 and 2–3.
          for (int i = 1; i < viewerMeasurements.length - 1; i++) {
            DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[i], viewerMeasurements[i + 1], projection, g, graphicAttributes.getLineColor(),
              graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
          }
          // The segment to the cursor needs a cursor position; without one, only the fixed
          // segments appear.
          if (currentPoint != null) {
            // Draw line from the last intersection point to the current point
            DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurements[viewerMeasurements.length - 1], projection, g, currentPoint,
              graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
          }
        }
        // Draw the handle images
        DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, projection, g, bounds, graphicAttributes.getHandler(),
          graphicAttributes.getHandlerComposite());
      } else {
        //Mesure effectuée dans une vue
        worldPoints = DrawUtil.getWorldPositions(pointMeasurements, crs);

        if (worldPoints.size() == 1 && currentPoint != null) {
          // Cliquer to house (premiere phase)
          OPoint3D pp1 = worldPoints.get(0);
          // The cursor is resolved to a second point using the first point as anchor. A null or
          // identical result takes the branch below.
          OPoint3D pp2 = DrawUtil.getIntersectionPoint(measureManager, projection, pp1, currentPoint);
          // When no distinct height point is found, only the first point is drawn and cached.
          // Any earlier intersectionPoint is cleared.
          if (pp2 == null || pp2.isEqual(pp1)) {
            intersectionPoint = null;
            DrawGraphicsUtil.drawSpatialPoint(pp1, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            // Clearing before adding leaves exactly one entry, which drawOnMap2D and cursorless
            // repaints draw as a single handle.
            pointCoordinates.clear();
            pointCoordinates.add(new CRSCoordinate(crs, pp1.getCoordinate()));
            return;
          }
          // Caching here lets the second phase and the three-point build reuse this exact corner.
          intersectionPoint = new CRSCoordinate(crs, pp2.getCoordinate());
          SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pp1, pp2);
          DrawGraphicsUtil.drawSpatialLine(spatialLine, projection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
          DrawGraphicsUtil.drawSpatialPoints(spatialLine, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
          // The list then holds the first point and the intersection point, so a repaint without a
          // cursor, or drawOnMap2D, can redraw this line.
          pointCoordinates.clear();
          pointCoordinates.add(new CRSCoordinate(crs, pp1.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, pp2.getCoordinate()));
        } else if (worldPoints.size() == 2 && currentPoint != null) {
          // Cliquer to house (deuxieme phase) -- Free-hand mesure
          OPoint3D pp1 = worldPoints.get(0);
          // Second phase: two picked points and a cursor. wp1 is the intersection corner and the
          // cursor is turned into the diagonal corner wp2 relative to wp1.
          OPoint3D pp2 = worldPoints.get(1);

          OPoint3D wp1;
          if (intersectionPoint == null) {
            wp1 = DrawUtil.getIntersectionPointWithViewerMeasurement2(measureManager,
              projection, pp1, viewerMeasurements[1], pp2);
          } else {
            wp1 = OPoint3D.fromCoordinate(intersectionPoint.transformTo(crs).getCoordinate(), true);
          }

          OPoint3D wp2 = DrawUtil.getPlanePoint(wp1, projection, currentPoint);
          // A cursor giving no point distinct from wp1 yields a face with no extent. Only the edge
          // pp1–wp1 is drawn and two points are cached, and planePoint keeps its earlier value.
          if (wp2.isEqual(wp1)) {
            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pp1, wp1);
            DrawGraphicsUtil.drawSpatialLine(spatialLine, projection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            DrawGraphicsUtil.drawSpatialPoints(spatialLine, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            pointCoordinates.clear();
            pointCoordinates.add(new CRSCoordinate(crs, pp1.getCoordinate()));
            pointCoordinates.add(new CRSCoordinate(crs, wp1.getCoordinate()));
            return;
          }
          // Cached so the three-point build reuses the corner shown in this preview.
          planePoint = new CRSCoordinate(crs, wp2.getCoordinate());
          OPoint3D wp3 = new OPoint3D(wp1.getX(), wp2.getY(), wp1.getZ(), true);
          OPoint3D wp4 = new OPoint3D(wp2.getX(), wp1.getY(), wp1.getZ(), true);
          // Draw hexahedron
          OPoint3D wp5 = new OPoint3D(wp1.getX(), wp2.getY(), pp1.getZ(), true);
          OPoint3D wp6 = new OPoint3D(wp2.getX(), wp1.getY(), pp1.getZ(), true);
          OPoint3D wp7 = new OPoint3D(wp2.getX(), wp2.getY(), pp1.getZ(), true);
          // The four side faces are filled first, then the face at pp1's height and the face at
          // wp1's height. Only those last two also get handles.
          SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(pp1, wp5, wp3, wp1);
          SpatialArea spatialArea2 = DrawUtil.createSpatialAreaFromPointTriplet(wp6, wp7, wp2, wp4);
          SpatialArea spatialArea3 = DrawUtil.createSpatialAreaFromPointTriplet(wp7, wp5, wp3, wp2);
          SpatialArea spatialArea4 = DrawUtil.createSpatialAreaFromPointTriplet(wp6, pp1, wp1, wp4);
          DrawGraphicsUtil.drawSpatialArea(spatialArea, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
          DrawGraphicsUtil.drawSpatialArea(spatialArea2, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
          DrawGraphicsUtil.drawSpatialArea(spatialArea3, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
          DrawGraphicsUtil.drawSpatialArea(spatialArea4, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
          SpatialArea spatialArea5 = DrawUtil.createSpatialAreaFromPointTriplet(pp1, wp5, wp7, wp6);
          DrawGraphicsUtil.drawSpatialArea(spatialArea5, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
          DrawGraphicsUtil.drawSpatialPoints(spatialArea5, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
          SpatialArea spatialArea6 = DrawUtil.createSpatialAreaFromPointTriplet(wp1, wp3, wp2, wp4);
          DrawGraphicsUtil.drawSpatialArea(spatialArea6, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
          DrawGraphicsUtil.drawSpatialPoints(spatialArea6, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
          // Order matters: the cursorless redraw and drawOnMap2D read these eight entries by
          // index.
          pointCoordinates.clear();
          pointCoordinates.add(new CRSCoordinate(crs, pp1.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp1.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp5.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp7.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp6.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp3.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp2.getCoordinate()));
          pointCoordinates.add(new CRSCoordinate(crs, wp4.getCoordinate()));
        } else {
          // Cliquer to house (troisieme phase) -- Free-hand mesure
          if (pointCoordinates.size() == 1) {
            OPoint3D pp1 = OPoint3D.fromCoordinate(pointCoordinates.get(0).transformTo(projection.getCRS()).getCoordinate(), true);
            DrawGraphicsUtil.drawSpatialPoint(pp1, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
          } else if (pointCoordinates.size() == 2) {
            OPoint3D pp1 = OPoint3D.fromCoordinate(pointCoordinates.get(0).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D pp2 = OPoint3D.fromCoordinate(pointCoordinates.get(1).transformTo(projection.getCRS()).getCoordinate(), true);
            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pp1, pp2);
            DrawGraphicsUtil.drawSpatialLine(spatialLine, projection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            DrawGraphicsUtil.drawSpatialPoints(spatialLine, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
          } else if (pointCoordinates.size() == 8) {
            // Local names differ from the stored ones: pp2 is the stored wp1, and wp1 to wp6 here
            // are the stored wp5, wp7, wp6, wp3, wp2 and wp4. With that mapping, the six faces
            // below are the same ones drawn in the second phase.
            OPoint3D pp1 = OPoint3D.fromCoordinate(pointCoordinates.get(0).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D pp2 = OPoint3D.fromCoordinate(pointCoordinates.get(1).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D wp1 = OPoint3D.fromCoordinate(pointCoordinates.get(2).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D wp2 = OPoint3D.fromCoordinate(pointCoordinates.get(3).transformTo(projection.getCRS()).getCoordinate(), true);
            // Draw hexahedron
            OPoint3D wp3 = OPoint3D.fromCoordinate(pointCoordinates.get(4).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D wp4 = OPoint3D.fromCoordinate(pointCoordinates.get(5).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D wp5 = OPoint3D.fromCoordinate(pointCoordinates.get(6).transformTo(projection.getCRS()).getCoordinate(), true);
            OPoint3D wp6 = OPoint3D.fromCoordinate(pointCoordinates.get(7).transformTo(projection.getCRS()).getCoordinate(), true);
            SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(pp1, wp1, wp4, pp2);
            SpatialArea spatialArea2 = DrawUtil.createSpatialAreaFromPointTriplet(wp3, wp2, wp5, wp6);
            SpatialArea spatialArea3 = DrawUtil.createSpatialAreaFromPointTriplet(wp2, wp1, wp4, wp5);
            SpatialArea spatialArea4 = DrawUtil.createSpatialAreaFromPointTriplet(wp3, pp1, pp2, wp6);
            DrawGraphicsUtil.drawSpatialArea(spatialArea, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
              graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialArea(spatialArea2, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
              graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialArea(spatialArea3, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
              graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialArea(spatialArea4, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
              graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            // This is the face at pp1's height, and the next one is the face at the intersection
            // point's height; as in the live preview, only these two get handles.
            SpatialArea spatialArea5 = DrawUtil.createSpatialAreaFromPointTriplet(pp1, wp1, wp2, wp3);
            DrawGraphicsUtil.drawSpatialArea(spatialArea5, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
              graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialPoints(spatialArea5, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            SpatialArea spatialArea6 = DrawUtil.createSpatialAreaFromPointTriplet(pp2, wp4, wp5, wp6);
            DrawGraphicsUtil.drawSpatialArea(spatialArea6, projection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
              graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialPoints(spatialArea6, projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
          }
        }
      }
    }
  }

  /**
   * Null until a box exists; afterwards the box's own CRS.
   */
  @Override
  public String getCRS() {
    if (boxObject == null) {
      return null;
    }
    return boxObject.getCRS();
  }

  @Override
  public boolean canStopMeasurement() {
    return false;
  }

  @Override
  public boolean isMeasureOnMap2DPossible() {
    return false;
  }

  @Override
  public void getMeasureMap2Actions(Measure2DActions g2DActions) {

  }

  /**
   * Map view: the finished box draws itself; otherwise the cached preview is transformed into the
   * map's CRS. For eight entries only indices 0, 2, 3 and 4 are read, that is pp1, wp5, wp7 and
   * wp6. Those form the face at pp1's height, drawn as one area with a handle on each corner.
   */
  @Override
  public void drawOnMap2D(Graphics2D g2D, PointMeasurement[] pointMeasurements, ViewDefinition transformDef, AffineTransform transform,
                          OPoint3D currentPoint, GraphicAttributes graphicAttributes) {
    if (hasResults()) {
      boxObject.drawBoxObjectOnMap2D(g2D, transformDef, transform, graphicAttributes);
      return;
    }
    // An empty list draws nothing, as after clearResults or before any single-viewer preview.
    if (pointCoordinates.size() == 1) {
      Coordinate c1 = pointCoordinates.get(0).transformTo(transformDef.getCRS()).getCoordinate();
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
    } else if (pointCoordinates.size() == 2) {
      Coordinate c1 = pointCoordinates.get(0).transformTo(transformDef.getCRS()).getCoordinate();
      Coordinate c2 = pointCoordinates.get(1).transformTo(transformDef.getCRS()).getCoordinate();
      SpatialLine spatialLine = DrawUtil.createSpatialLineFromCoordinatePair(c1, c2);
      DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, transform, g2D, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c2, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
    } else if (pointCoordinates.size() == 8) {
      Coordinate c1 = pointCoordinates.get(0).transformTo(transformDef.getCRS()).getCoordinate();
      Coordinate c2 = pointCoordinates.get(2).transformTo(transformDef.getCRS()).getCoordinate();
      Coordinate c3 = pointCoordinates.get(3).transformTo(transformDef.getCRS()).getCoordinate();
      Coordinate c4 = pointCoordinates.get(4).transformTo(transformDef.getCRS()).getCoordinate();
      SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTripletCoordinates(c1, c2, c3, c4);
      DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea, transform, g2D, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
        graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c2, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c3, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
      DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c4, transform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
    }
  }

  @Override
  public MeasureObject[] getMeasureObjects() {
    return null;
  }

  /**
   * Box-derived objects are built by MeasureObjectUtil from boxObject in the requested CRS.
   * Without a box this and the two following lookups return null.
   */
  @Override
  public MeasureObject getSpatialObject(String crs) {
    if (!hasResults()) {
      return null;
    }
    return MeasureObjectUtil.getSpatialObject(boxObject, crs);
  }

  @Override
  public MeasureObject getSpatialObject2(int type, String crs) {
    if (!hasResults()) {
      return null;
    }
    return MeasureObjectUtil.getSpatialObjectWithSpatialType(boxObject, type, crs);
  }

  /**
   * Returns null, not an empty list, when no box exists, so callers must check for null.
   */
  @Override
  public ArrayList<MeasureObject> getSpatialObjects(int type, String crs) {
    if (!hasResults()) {
      return null;
    }
    return MeasureObjectUtil.getSpatialObjects(boxObject, type, crs);
  }

  @Override
  public ArrayList<MeasureObject> getDetectedFeatures() {
    return null;
  }

  /**
   * The multi-viewer measure counts as complete once three viewer measurements exist, which
   * matches the three points the build in drawMeasurement needs.
   */
  @Override
  public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
    if (viewerMeasurements.size() >= 3) {
      return true;
    }
    return false;
  }

  @Override
  public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    return false;
  }

  @Override
  public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {

  }

  @Override
  public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
    return false;
  }

  @Override
  public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {

  }

  @Override
  public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
    return false;
  }

  @Override
  public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    return false;
  }

  @Override
  public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    return false;
  }

  /**
   * saved is read only through isSaved; setting it has no effect on drawing or results here.
   */
  @Override
  public void setSaved() {
    saved = true;
  }

  @Override
  public void clearSaved() {
    saved = false;
  }

  @Override
  public boolean isSaved() {
    return saved;
  }

  /**
   * Replaces the box with one converted from an external spatial object in the given CRS. The
   * selection creator is started before checking whether the conversion gave a box, and labels are
   * set only if it did.
   */
  @Override
  public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
    boxObject = SpatialBoxObject.getSpatialBoxObject(crs, spatialObject);
    selectionCreator.start(boxObject);
    if (hasResults()) {
      setLabels();
    }
  }

  @Override
  public void changedMeasureOptions() {
    // Do nothing
  }

  @Override
  public SpatialBox getDisplayBox(String crs) {
    if (!hasResults()) {
      return null;
    }
    return boxObject.getTransformedSpatialBox(crs);
  }

  /**
   * A constructor never returns null, so hasResults is true after this assignment and the labels
   * are always recomputed. Unlike setNewSpatialObject, the selection creator is not restarted
   * here.
   */
  @Override
  public void setDisplayBox(SpatialBox spatialBox) {
    boxObject = new SpatialBoxObject(spatialBox);
    if (hasResults()) {
      setLabels();
    }
  }

  /**
   * Starts the selection on whatever boxObject holds at call time.
   */
  @Override
  public void createPointCloudSelection() {
    selectionCreator.start(boxObject);
  }

  @Override
  public DisplayHotspotList getDisplayHandles(String crs) {
    if (!hasResults()) {
      return null;
    }
    return boxObject.getDisplayHandles(crs);
  }

  @Override
  public ArrayList<OPoint3D> getPixelPoints() {
    return null;
  }

  /**
   * Delegates to the box with the manager, type, CRS and viewer; null without a result.
   */
  @Override
  public Double getAttributeFormula(int type, String crs, MapViewer viewer) {
    if (!hasResults()) {
      return null;
    }
    return boxObject.getAttributeFormula(measureManager, type, crs, viewer);
  }

  /**
   * Every path returns null, the ATTACHMENTS type included, so this control yields no integer
   * attribute.
   */
  @Override
  public Integer getAttributeFormulaInt(int type) {
    if (!hasResults()) {
      return null;
    }

    if (type == MeasureAttributeFunction.ATTACHMENTS) {
      return null;
    }
    return null;
  }

  /**
   * No measure type of this control defines a point cloud attribute function.
   *
   * @return always null
   */
  public static ArrayList<Integer> getMeasureAttributeFunctions() {
    return null;
  }
}
