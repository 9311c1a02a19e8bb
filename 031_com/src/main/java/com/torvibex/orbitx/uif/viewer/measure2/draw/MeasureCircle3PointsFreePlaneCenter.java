/*
 * Computes the centre of the circle through three picked points and draws it, along with the
 * filled circle, in 3D viewers and on the 2D map. While fewer than three points are resolved,
 * drawMeasurement and drawOnMap2D draw a preview. With one point they show a line to the mouse;
 * with two they show a live circle that uses the mouse as the third point. As soon as three world
 * positions resolve, the draw call itself commits the result. It stores the centre, circle and
 * radius line in MeasureManager.INTERN_CRS, sets crs, focuses the views, fills the labels and
 * refreshes. Info rows, spatial objects and attribute formulas read that stored state until
 * clearResults wipes it.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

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
 * Holds one committed circle at a time. The fields measureObject, circleArea, radiusLine and
 * labels are meaningful only while crs is non-null.
 */
public class MeasureCircle3PointsFreePlaneCenter extends MeasureControl {
  private MeasureManager measureManager;
  /**
   * CRS of the stored geometry. It is set to MeasureManager.INTERN_CRS when a result is committed
   * and reset to null by clearResults. hasResults tests only this field, so it must be assigned
   * together with the geometry fields.
   */
  private String crs;
  /**
   * Circle centre as a point measure object expressed in the internal CRS. Callers transform it to
   * whatever CRS they need.
   */
  private MeasureObject measureObject;
  /**
   * Stored in the internal CRS; its distance is the radius read by setLabels and by the radius
   * attribute cases.
   */
  private SpatialLine radiusLine;     ///< radius line of calculated circle
  /**
   * Circle polygon in the internal CRS. Its first area and length values feed the areaXYZ and
   * lengthXYZ labels and attributes.
   */
  private SpatialArea circleArea;
  /**
   * Formatted result strings under the keys areaXYZ, lengthXYZ and radius, written by setLabels
   * and read back by getInfoProperties.
   */
  private HashMap<String, String> labels;
  /**
   * Toggled by setSaved and clearSaved, and reset to false by clearResults.
   */
  private boolean saved = false;

  public MeasureCircle3PointsFreePlaneCenter(MeasureManager measureManager) {
    // The labels map is created once here and afterwards only cleared, never replaced, so it is
    // non-null for the life of the control.
    this.measureManager = measureManager;
    labels = new HashMap<String, String>();
  }

  @Override
  public int getType() {
    return MeasureControlType.POINT;
  }

  @Override
  public int getMeasureType() {
    return 1;
  }

  @Override
  public int getMode() {
    return 50;
  }

  @Override
  public String getDescription() {
    // The description is the same localized title text returned by getTitle.
    return getTitle();
  }

  /**
   * Get the description of the wanted action designed by the measure mode.
   * @return The description of the action.
   */
  public static String getTitle() {
    return Settings.getLanguage("ext_panorama.measure.control.panel.title.circle.3points.free_plane.center", "Center of circle by 3 points on circumference");
  }

  @Override
  public boolean acceptsMeasureClick() {
    return true;
  }

  @Override
  public void clearResults(int startIndex) {
    // Resetting crs to null is what makes hasResults false. The next draw call then recomputes
    // from the current point measurements.
    crs = null;
    measureObject = null;
    radiusLine = null;
    circleArea = null;
    labels.clear();
    saved = false;
  }

  @Override
  public ArrayList<InfoProperty> getInfoProperties(double error, boolean valueNotAvailable) {
    // Without a result the rows are placeholders that carry the same labels, in the same order, as
    // the filled list below. Both branches therefore produce the same row layout.
    if (!hasResults()) {
      ArrayList<InfoProperty> listInfo = new ArrayList<InfoProperty>();

      listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
      listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
      listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius")));
      listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X")));
      listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y")));
      listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z")));

      // Add linear reference properties.
      measureManager.addLinearReferenceInfoProperty(listInfo, true);
      // Add center Z range.
      measureManager.addCenterZRangeInfoProperty(listInfo, true);

      // The error row appears only when valueNotAvailable is false; otherwise a default row takes
      // its slot, so the count before padding stays the same.
      if (valueNotAvailable == false) {
        listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
      } else {
        listInfo.add(InfoProperty.getDefaultInfoProperty());
      }

      // ADD MISSING PROPERTIES.
      for (int i = listInfo.size(); i < MeasureManager.MAX_LABELS_RESULT; ++i) {
        // If the list holds n rows, MAX_LABELS_RESULT minus n default rows are appended. Nothing
        // is added once n reaches the maximum.
        listInfo.add(InfoProperty.getDefaultInfoProperty());
      }
      return listInfo;
    }
    // The horizontal and vertical CRS come from separate helpers, so the centre is transformed
    // twice. X and Y are taken from one result and Z from the other.
    String sourceCRS = DrawUtil.getHorizontalCRS(measureManager);
    String sourceCRSZ = DrawUtil.getVerticalCRS(measureManager);
    OPoint3D centerPointXY = measureObject.transformToPoint(sourceCRS);
    OPoint3D centerPointZ = measureObject.transformToPoint(sourceCRSZ);
    // These strings were formatted by setLabels when the result was committed. They are not
    // recomputed here, so they reflect the display unit in force at that time.
    String areaXyz = labels.get("areaXYZ");
    String lengthXyz = labels.get("lengthXYZ");
    String radius = labels.get("radius");
    // The Z shown is the vertically transformed centre Z after measureManager.getZValue has
    // adjusted it. It is not the raw stored Z.
    double modifiedZPointZ = measureManager.getZValue(centerPointZ.getZ());
    ArrayList<InfoProperty> ret_list = new ArrayList<InfoProperty>();

    // Area takes its unit suffix from getSuffixUnit2, the same numbered variant as the
    // getUnitValue2 call setLabels uses for the area. Lengths use getSuffixUnit.
    ret_list.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), areaXyz, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
    ret_list.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXyz, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    ret_list.add(new InfoProperty("radius", Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius"), radius, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    // X and Y get the decimal count that UnitManager derives from the horizontal CRS. Z below is
    // always formatted with 3 decimals.
    ret_list.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X"), measureManager.formatOrdinate(centerPointXY.getX(), UnitManager.getDecimalsWithCRS(sourceCRS)), ""));
    ret_list.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y"), measureManager.formatOrdinate(centerPointXY.getY(), UnitManager.getDecimalsWithCRS(sourceCRS)), ""));
    ret_list.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z"), measureManager.formatOrdinate(modifiedZPointZ, 3), ""));

    // Add linear reference properties.
    measureManager.addLinearReferenceInfoProperty(ret_list, false);
    // Add center Z range.
    measureManager.addCenterZRangeInfoProperty(ret_list, false);

    if (valueNotAvailable == false) {
      // The error value is formatted with three decimals and no unit suffix.
      ret_list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
    } else {
      ret_list.add(InfoProperty.getDefaultInfoProperty());
    }

    // ADD MISSING PROPERTIES.
    for (int i = ret_list.size(); i < MeasureManager.MAX_LABELS_RESULT; ++i) {
      // Same padding as the placeholder branch, so both lists end at MAX_LABELS_RESULT entries
      // whenever the rows before padding stay under that limit.
      ret_list.add(InfoProperty.getDefaultInfoProperty());
    }

    return ret_list;
  }

  @Override
  public void setLabels() {
    // Expects crs, circleArea, radiusLine and measureObject to be set already. Both draw methods
    // call it only after assigning all four, and with null geometry the calculations below have
    // nothing to work on.
    labels.clear();
    // Only the first element of the returned area array is used, both here and in
    // getAttributeFormula. The length array below is handled the same way.
    double[] area = DrawUtil.calculateAreas(crs, circleArea, MeasureManager.INTERN_CRS);
    String src = measureManager.getUnitValue2(area[0], 5, false);
    labels.put("areaXYZ", src);
    double[] length = DrawUtil.calculateLengths(crs, circleArea, MeasureManager.INTERN_CRS);
    String le = measureManager.getUnitValue1(length[0], 3, false);
    labels.put("lengthXYZ", le);
    // The radius is measured along radiusLine in the stored CRS rather than derived from the area,
    // so it matches the RADIUS_CIRCLE attribute exactly.
    double radius = DrawUtil.calculateDistance(crs, radiusLine);
    String srcradius = measureManager.getUnitValue1(radius, 3, false);
    labels.put("radius", srcradius);
    // Passes the centre coordinate to the manager's bounds after the labels are filled.
    measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());
  }

  private void focusOnMeasure() {
    // Every view is focused on the circle centre, using the same coordinate that setLabels hands
    // to setBoundsCoordinate.
    measureManager.focusAllViews(measureObject.getCRSCoordinate());
  }

  @Override
  public boolean hasResults() {
    // A non-null crs is the single marker of a committed result.
    if (crs != null) {
      return true;
    }
    return false;
  }

  @Override
  public void drawMeasurement(Graphics2D graphics, ViewerComponent component, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crs, OPoint3D mouseWorldCoordInCRS, Point mousePosition, Rectangle clientBounds, GraphicAttributes graphicsAttributes, boolean isDrawing, boolean displayLastParts, boolean render3D) {
    if (hasResults()) {
      // The committed centre and circle are transformed from the internal CRS into this viewer's
      // CRS on every draw, so each viewer sees them in its own projection.
      OPoint3D ctr = measureObject.transformToPoint(crs);
      DrawGraphicsUtil.drawHandleImageWithWorldPosition(ctr, viewProjection, graphics, clientBounds, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
      SpatialObject circleTrans = circleArea.transformCRS(this.crs, crs);
      DrawGraphicsUtil.drawSpatialArea(circleTrans, viewProjection, graphics, graphicsAttributes.getFillAreaColor(), graphicsAttributes.getFillComposite(), graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
    } else {
      ArrayList<OPoint3D> coordPoints;
      // getWorldPositions runs only when exactly three measurements exist, because &&
      // short-circuits. If one of them fails to resolve, the size check fails and the code falls
      // through to the preview branches instead of committing.
      if (pointMeasurements.length == 3 && (coordPoints = DrawUtil.getWorldPositions(pointMeasurements, crs)).size() == 3) {
        OPoint3D point1 = coordPoints.get(0);
        OPoint3D point2 = coordPoints.get(1);
        OPoint3D point3 = coordPoints.get(2);
        // The centre is computed from all three points in full XYZ.
        OPoint3D center = DrawUtil.getCircleCenterXYZ(point1, point2, point3);
        // Setting this.crs here flips hasResults to true. Later draw calls then take the first
        // branch and stop recomputing from the point measurements.
        this.crs = MeasureManager.INTERN_CRS;
        // The centre is converted from the viewer CRS named by the parameter crs into the internal
        // CRS held in this.crs.
        measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(center, crs, this.crs);
        // The circle is built in the viewer CRS from the centre and the first two points, then
        // transformed.
        SpatialArea circleArea1 = DrawUtil.createCircleArea(center, point1, point2);
        circleArea = circleArea1.transformCRS(crs, this.crs);
        // The radius line is taken from the untransformed circle and then converted separately, so
        // both stored shapes come from the same viewer-CRS circle.
        radiusLine = DrawUtil.getRadiusLine(circleArea1).transformCRS(crs, this.crs);
        // These three steps run only after all geometry fields are assigned, because setLabels
        // reads them. Nothing is drawn in this pass; the refresh leads to a later draw that takes
        // the result branch.
        focusOnMeasure();
        setLabels();
        measureManager.refresh(true);
      } else if (measureManager.isMeasureIn1Viewer() == false) {
        DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, graphics, clientBounds, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
      } else {
        // Positions are resolved again because the three-point test above may have failed on
        // length or on resolution. Zero positions, or three positions that failed the test above,
        // draw nothing.
        ArrayList<OPoint3D> ptMeasures = DrawUtil.getWorldPositions(pointMeasurements, crs);
        if (ptMeasures.size() == 1) {
          OPoint3D mainPointWorld = ptMeasures.get(0);
          // With one point and no mouse position in the world, only the point handle is drawn.
          if (mouseWorldCoordInCRS != null) {
            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(mainPointWorld, mouseWorldCoordInCRS);
            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, graphics, graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
          }
          DrawGraphicsUtil.drawSpatialPoint(mainPointWorld, viewProjection, graphics, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
        } else if (ptMeasures.size() == 2) {
          OPoint3D point1 = ptMeasures.get(0);
          OPoint3D point2 = ptMeasures.get(1);
          // When the mouse sits exactly on the second point, using it as a third point would
          // repeat a point. So only the segment and its two end handles are drawn.
          if (mouseWorldCoordInCRS == null || point2.isEqual(mouseWorldCoordInCRS)) {
            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(point1, point2);
            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, graphics, graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewProjection, graphics, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
          } else {
            // Otherwise the mouse acts as a provisional third point. The centre and circle are
            // computed in the viewer CRS and drawn without being stored.
            OPoint3D center = DrawUtil.getCircleCenterXYZ(point1, point2, mouseWorldCoordInCRS);
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(center, viewProjection, graphics, clientBounds, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
            SpatialArea circleArea1 = DrawUtil.createCircleArea(center, point1, point2);
            DrawGraphicsUtil.drawSpatialArea(circleArea1, viewProjection, graphics, graphicsAttributes.getFillAreaColor(), graphicsAttributes.getFillComposite(), graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
          }
        }
      }
    }
  }

  @Override
  public String getCRS() {
    // Returns null until a result exists, otherwise the internal CRS.
    return crs;
  }

  @Override
  public boolean canStopMeasurement() {
    // The result is committed as soon as three points resolve, so this control always answers
    // false here.
    return false;
  }

  @Override
  public boolean isMeasureOnMap2DPossible() {
    // drawOnMap2D below supports both the preview and the committed result.
    return true;
  }

  @Override
  public void getMeasureMap2Actions(Measure2DActions measureMap2Actions) {
  }

  @Override
  public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements, ViewDefinition view2D, AffineTransform worldToPixel, OPoint3D mouseWorldCoordinateCRS, GraphicAttributes graphicsAttributes) {
    if (hasResults()) {
      // As in the 3D case, the stored internal-CRS centre and circle are transformed to the map
      // CRS on each draw.
      OPoint3D ctr = measureObject.transformToPoint(view2D.getCRS());
      DrawGraphicsUtil.drawSpatialPointOnMap2D(ctr, worldToPixel, g2, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
      SpatialObject circleTrans = circleArea.transformCRS(crs, view2D.getCRS());
      DrawGraphicsUtil.drawSpatialAreaOnMap2D(circleTrans, worldToPixel, g2, graphicsAttributes.getFillAreaColor(), graphicsAttributes.getFillComposite(), graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
    } else {
      // Unlike drawMeasurement, this method has no separate branch for measurements placed in two
      // viewers. Unresolved points simply fall through to the preview below.
      if (pointMeasurements.length == 3) {
        String currView = view2D.getCRS();
        ArrayList<OPoint3D> coordPoints = DrawUtil.getWorldPositions(pointMeasurements, currView);
        if (coordPoints.size() == 3) {
          OPoint3D point1 = coordPoints.get(0);
          OPoint3D point2 = coordPoints.get(1);
          OPoint3D point3 = coordPoints.get(2);
          OPoint3D center = DrawUtil.getCircleCenterXYZ(point1, point2, point3);
          crs = MeasureManager.INTERN_CRS;
          // Same conversion as in the 3D path, from the map's CRS into the internal CRS that crs
          // was just set to.
          measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(center, currView, crs);
          SpatialArea circleArea1 = DrawUtil.createCircleArea(center, point1, point2);
          circleArea = circleArea1.transformCRS(currView, crs);
          radiusLine = DrawUtil.getRadiusLine(circleArea1).transformCRS(currView, crs);
          focusOnMeasure();
          // setLabels is called after every geometry field is set, as it requires.
          setLabels();
          measureManager.refresh(true);
          // Returning right after committing means nothing is drawn in this pass. The refreshed
          // repaint draws the stored circle.
          return;
        }
      }
      // Recomputed in the map CRS. This covers fewer than three measurements and also three
      // measurements of which some did not resolve.
      ArrayList<OPoint3D> ptMeasures = DrawUtil.getWorldPositions(pointMeasurements, view2D.getCRS());
      if (ptMeasures.size() == 1) {
        OPoint3D mainPointWorld = ptMeasures.get(0);
        if (mouseWorldCoordinateCRS != null) {
          SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(mainPointWorld, mouseWorldCoordinateCRS);
          DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, worldToPixel, g2, graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
        }
        DrawGraphicsUtil.drawSpatialPointOnMap2D(mainPointWorld, worldToPixel, g2, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
      } else if (ptMeasures.size() == 2) {
        OPoint3D point1 = ptMeasures.get(0);
        OPoint3D point2 = ptMeasures.get(1);
        // The same degenerate-point guard as the 3D preview applies when the mouse equals the
        // second point.
        if (mouseWorldCoordinateCRS == null || point2.isEqual(mouseWorldCoordinateCRS)) {
          SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(point1, point2);
          DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, worldToPixel, g2, graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
          // drawSpatialObjectOnMap2D draws the handles for both end points of the segment.
          DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialLine, worldToPixel, g2, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
        } else {
          OPoint3D center = DrawUtil.getCircleCenterXYZ(point1, point2, mouseWorldCoordinateCRS);
          DrawGraphicsUtil.drawSpatialPointOnMap2D(center, worldToPixel, g2, graphicsAttributes.getHandler(), graphicsAttributes.getHandlerComposite());
          SpatialArea circleArea1 = DrawUtil.createCircleArea(center, point1, point2);
          DrawGraphicsUtil.drawSpatialAreaOnMap2D(circleArea1, worldToPixel, g2, graphicsAttributes.getFillAreaColor(), graphicsAttributes.getFillComposite(), graphicsAttributes.getOutlineAreaColor(), graphicsAttributes.getLineComposite(), graphicsAttributes.getOutlineAreaStroke());
        }
      }
    }
  }

  @Override
  public MeasureObject[] getMeasureObjects() {
    // Returns null in every state.
    return null;
  }

  @Override
  public MeasureObject getSpatialObject(String crs) {
    if (hasResults()) {
      // Without a result this returns null; otherwise it returns the stored centre converted to
      // the requested CRS.
      return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, crs);
    }
    return null;
  }

  @Override
  public MeasureObject getSpatialObject2(int viewerMeasureIndex, String crs) {
    return null;
  }

  /**
   * Get the measured spatial objects.
   * @param viewerMeasureIndex The considered index of viewer measurements in the case of the current measurement that could be associated with a sequence
   * of viewer measurements.
   * @param crs The wanted crs.
   * @return The spatial objects, else null.
   */
  @Override
  public ArrayList<MeasureObject> getSpatialObjects(int viewerMeasureIndex, String crs) {
    if (hasResults()) {
      // The list variant wraps the same stored centre point, converted to the requested CRS.
      return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, crs);
    }
    return null;
  }

  /**
   * Get the eventual detected objects in the map.
   */
  @Override
  public ArrayList<MeasureObject> getDetectedFeatures() {
    return null;
  }

  @Override
  public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> availableViewerMeasurements) {
    // For example, two available viewer measurements give false, while three or more give true.
    if (availableViewerMeasurements.size() >= 3) {
      return true;
    }
    return false;
  }

  @Override
  public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    return false;
  }

  @Override
  public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
  }

  @Override
  public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent e) {
    return false;
  }

  @Override
  public void removeMeasureHandle(ViewerComponent component, MouseEvent e) {
  }

  @Override
  public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurementList) {
    return false;
  }

  @Override
  public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    return false;
  }

  @Override
  public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    return false;
  }

  @Override
  public void setSaved() {
    // Only the saved flag changes; no geometry or labels are touched.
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

  @Override
  public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
    // To be defined.
  }

  @Override
  public void changedMeasureOptions() {
    // To be defined.
  }

  @Override
  public SpatialBox getDisplayBox(String crs) {
    return null;
  }

  @Override
  public void setDisplayBox(SpatialBox box) {}

  @Override
  public void createPointCloudSelection() {}

  @Override
  public DisplayHotspotList getDisplayHandles(String crs) {
    return null;
  }
  
  @Override
  public ArrayList<OPoint3D> getPixelPoints() {
    return null;
  }

  @Override
  public Double getAttributeFormula(int attributeNumber, String crs, MapViewer mapViewer) {
    // Every attribute is null until a result exists, including the linear reference and centre Z
    // range values.
    if (!hasResults()) {
      return null;
    }
    switch(attributeNumber) {
      case MeasureAttributeFunction.POINT1_X:
        return null;
      case MeasureAttributeFunction.POINT1_Y:
        return null;
      case MeasureAttributeFunction.POINT1_Z:
        return null;
      case MeasureAttributeFunction.POINT1_GROUND_HEIGHT:
        return null;
      case MeasureAttributeFunction.POINT2_X:
        return null;
      case MeasureAttributeFunction.POINT2_Y:
        return null;
      case MeasureAttributeFunction.POINT2_Z:
        return null;
      case MeasureAttributeFunction.POINT2_GROUND_HEIGHT:
        return null;
      case 31:
        // The literal case 31 returns the same radius distance as RADIUS_CIRCLE further down.
        return Double.valueOf(DrawUtil.calculateDistance(this.crs, radiusLine));
      case MeasureAttributeFunction.DISTANCE_XY:
        return null;
      case MeasureAttributeFunction.DISTANCE_X:
        return null;
      case MeasureAttributeFunction.DISTANCE_Y:
        return null;
      case MeasureAttributeFunction.DISTANCE_Z:
        return null;
      case MeasureAttributeFunction.LENGTH_XYZ:
        // Length and area are recomputed from circleArea on each call, unlike getInfoProperties,
        // which reads the formatted labels.
        return Double.valueOf(DrawUtil.calculateLengths(this.crs, circleArea, MeasureManager.INTERN_CRS)[0]);
      case MeasureAttributeFunction.LENGTH_XY:
        return null;
      case MeasureAttributeFunction.LENGTH_Z:
        return null;
      case MeasureAttributeFunction.AREA_XYZ:
        return Double.valueOf(DrawUtil.calculateAreas(this.crs, circleArea, MeasureManager.INTERN_CRS)[0]);
      case MeasureAttributeFunction.AREA_XY:
        return null;
      case MeasureAttributeFunction.SLOPE:
        return null;
      case MeasureAttributeFunction.SLANT:
        return null;
      case MeasureAttributeFunction.DISTANCE_OVER_CURVE:
        return null;
      case MeasureAttributeFunction.CLEARANCE:
        return null;
      case MeasureAttributeFunction.SPAN:
        return null;
      case MeasureAttributeFunction.LREF_LENGTH:
        // Linear reference values come from the manager and do not depend on this circle's
        // geometry.
        return measureManager.getLinearReferenceAttributeFormulaLength();
      case MeasureAttributeFunction.WIDTH_RAIL:
        return null;
      case MeasureAttributeFunction.LENGTH_XYZ_2:
        return null;
      case MeasureAttributeFunction.LENGTH_XY_2:
        return null;
      case MeasureAttributeFunction.LENGTH_Z_2:
        return null;
      case MeasureAttributeFunction.RADIUS_CIRCLE:
        // The radius is measured along the stored radius line in the internal CRS.
        return Double.valueOf(DrawUtil.calculateDistance(this.crs, radiusLine));
      case MeasureAttributeFunction.CENTER_POINT_X:
        // The centre coordinates use the crs parameter, so the caller picks the CRS. The distance,
        // length and area cases use the stored this.crs.
        return Double.valueOf(MeasureObjectUtil.getPointX(measureObject, crs));
      case MeasureAttributeFunction.CENTER_POINT_Y:
        return Double.valueOf(MeasureObjectUtil.getPointY(measureObject, crs));
      case MeasureAttributeFunction.CENTER_POINT_Z:
        return Double.valueOf(MeasureObjectUtil.getPointZ(measureObject, crs));
      case MeasureAttributeFunction.LREF_DISTANCE_XYZ:
        return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
      case MeasureAttributeFunction.LREF_DISTANCE_XY:
        return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
      case MeasureAttributeFunction.LREF_DISTANCE_Z:
        return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
      case MeasureAttributeFunction.LREF_TIMESTAMP:
        return measureManager.getLinearReferenceAttributeFormulaTimestamp();
      case MeasureAttributeFunction.CENTER_Z_RANGE:
        // The centre Z range, minimum and maximum are all delegated to the manager.
        return measureManager.getCenterZRangeAttributeFormula();
      case MeasureAttributeFunction.CENTER_Z_MIN:
        return measureManager.getCenterZMinAttributeFormula();
      case MeasureAttributeFunction.CENTER_Z_MAX:
        return measureManager.getCenterZMaxAttributeFormula();
      case MeasureAttributeFunction.POINT3_X:
        return null;
      case MeasureAttributeFunction.POINT4_X:
        return null;
      case MeasureAttributeFunction.POINT5_X:
        return null;
      case MeasureAttributeFunction.POINT6_X:
        return null;
      case MeasureAttributeFunction.POINT7_X:
        return null;
      case MeasureAttributeFunction.POINT8_X:
        return null;
      case MeasureAttributeFunction.POINT9_X:
        return null;
      case MeasureAttributeFunction.POINT10_X:
        return null;
      case MeasureAttributeFunction.POINT11_X:
        return null;
      case MeasureAttributeFunction.POINT12_X:
        return null;
      case MeasureAttributeFunction.POINT13_X:
        return null;
      case MeasureAttributeFunction.POINT14_X:
        return null;
      case MeasureAttributeFunction.POINT15_X:
        return null;
      case MeasureAttributeFunction.POINT16_X:
        return null;
      case MeasureAttributeFunction.POINT17_X:
        return null;
      case MeasureAttributeFunction.POINT18_X:
        return null;
      case MeasureAttributeFunction.POINT19_X:
        return null;
      case MeasureAttributeFunction.POINT20_X:
        return null;
      case MeasureAttributeFunction.POINT3_Y:
        return null;
      case MeasureAttributeFunction.POINT4_Y:
        return null;
      case MeasureAttributeFunction.POINT5_Y:
        return null;
      case MeasureAttributeFunction.POINT6_Y:
        return null;
      case MeasureAttributeFunction.POINT7_Y:
        return null;
      case MeasureAttributeFunction.POINT8_Y:
        return null;
      case MeasureAttributeFunction.POINT9_Y:
        return null;
      case MeasureAttributeFunction.POINT10_Y:
        return null;
      case MeasureAttributeFunction.POINT11_Y:
        return null;
      case MeasureAttributeFunction.POINT12_Y:
        return null;
      case MeasureAttributeFunction.POINT13_Y:
        return null;
      case MeasureAttributeFunction.POINT14_Y:
        return null;
      case MeasureAttributeFunction.POINT15_Y:
        return null;
      case MeasureAttributeFunction.POINT16_Y:
        return null;
      case MeasureAttributeFunction.POINT17_Y:
        return null;
      case MeasureAttributeFunction.POINT18_Y:
        return null;
      case MeasureAttributeFunction.POINT19_Y:
        return null;
      case MeasureAttributeFunction.POINT20_Y:
        return null;
      case MeasureAttributeFunction.POINT3_Z:
        return null;
      case MeasureAttributeFunction.POINT4_Z:
        return null;
      case MeasureAttributeFunction.POINT5_Z:
        return null;
      case MeasureAttributeFunction.POINT6_Z:
        return null;
      case MeasureAttributeFunction.POINT7_Z:
        return null;
      case MeasureAttributeFunction.POINT8_Z:
        return null;
      case MeasureAttributeFunction.POINT9_Z:
        return null;
      case MeasureAttributeFunction.POINT10_Z:
        return null;
      case MeasureAttributeFunction.POINT11_Z:
        return null;
      case MeasureAttributeFunction.POINT12_Z:
        return null;
      case MeasureAttributeFunction.POINT13_Z:
        return null;
      case MeasureAttributeFunction.POINT14_Z:
        return null;
      case MeasureAttributeFunction.POINT15_Z:
        return null;
      case MeasureAttributeFunction.POINT16_Z:
        return null;
      case MeasureAttributeFunction.POINT17_Z:
        return null;
      case MeasureAttributeFunction.POINT18_Z:
        return null;
      case MeasureAttributeFunction.POINT19_Z:
        return null;
      case MeasureAttributeFunction.POINT20_Z:
        return null;
      case MeasureAttributeFunction.ANGLE:
        return null;
    }
    // Any attribute number not matched above also yields null.
    return null;
  }
  
  @Override
  public Integer getAttributeFormulaInt(int attributeNumber) {
    // Returns null whether or not a result exists, including for ATTACHMENTS.
    if (!hasResults()) {
      return null;
    }
    switch(attributeNumber) {
      case MeasureAttributeFunction.ATTACHMENTS: return null;
    }
    return null;
  }

  public static ArrayList<Integer> getMeasureAttributeFunctions() {
    // Returns null, so callers must handle a missing list.
    return null;
  }
}
