/*
 * Implements a measurement control that turns three picked points into a rectangle lying in a
 * plane and reports its area. While fewer than three points are available, drawMeasurement and
 * drawOnMap2D draw a live preview from the picked points and the cursor position. Once three world
 * positions exist, either draw method builds the rectangle, stores it in
 * MeasureManager.INTERN_CRS, fills the label map, focuses all views and asks the manager to
 * refresh. The crs field acts as the results flag, so hasResults, the info properties, both draw
 * methods and the attribute queries switch on whether it is set. clearResults and
 * setNewSpatialObject are the other places that change it, handle editing goes through an EditUtil
 * instance, and many optional MeasureControl hooks answer with null, false or nothing.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPlane3D;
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
 * Area control for the three-point rectangle; an instance holds at most one finished rectangle at
 * a time, kept in measureObject together with its formatted labels.
 */
public class MeasureArea3PointsFree extends MeasureControl {

    /**
     * Manager used for unit formatting, bounds, view focusing, refresh and the linear reference
     * and center Z range values; assigned once in the constructor.
     */
    private MeasureManager measureManager;
    /**
     * CRS in which measureObject is held; this class only ever sets it to
     * MeasureManager.INTERN_CRS, and a non-null value is what hasResults checks, so it is set
     * together with measureObject.
     */
    private String crs;
    /**
     * Finished rectangle, or null before a result exists; drawing, labels and attribute queries
     * read it only after hasResults is true.
     */
    private MeasureObject measureObject;
    /**
     * Formatted area strings under the keys "areaXYZ" and "areaXY"; rebuilt by setLabels and
     * emptied by clearResults.
     */
    private HashMap<String, String> labels;
    /**
     * Saved flag toggled by setSaved and clearSaved and reset to false by clearResults.
     */
    private boolean saved;
    /**
     * Helper that performs handle moving, handle removal, hit testing and point insertion for this
     * control.
     */
    private EditUtil editUtil;


    /**
     * Konstruktor
     */
    public MeasureArea3PointsFree(MeasureManager measureManager) {
	this.measureManager = measureManager;
	// The manager field is assigned first so EditUtil receives the same manager reference this
	// control uses.
	this.editUtil = new EditUtil(this.measureManager, this, false);
	// The map is created once and reused; clearResults and setLabels empty it instead of replacing
	// it.
	this.labels = new HashMap<String, String>();
    }

    /**
     * Innerhalb der Klasse MeasureControl muss die Unterscheidung des Types nach Measure Types innerhalb einer Gruppe von
     * Measure Types erfolgen.
     */
    @Override
    public int getType() {
	// Places this control in the AREA group of MeasureControlType; getMeasureType then tells it
	// apart inside that group.
	return MeasureControlType.AREA;
    }

    /**
     * Fuer jeden Measure Type wird eine Ganzzahl definiert, um ihn eindeutig identifizieren zu koennen.
     */
    @Override
    public int getMeasureType() {
	return 6;
    }

    /**
     * Mode der Vermessung wenn die Klasse gerade verwendet wird.
     */
    @Override
    public int getMode() {
	return 54;
    }

    /**
     * Brieve Beschreibung der Klasse.
     */
    @Override
    public String getDescription() {
	// The description is the same localized text getTitle returns, so the selection list and the
	// description show identical wording.
	return getTitle();
    }

    /**
     * Titel um eine Auswahl der Measure Tools darzustellen.
     */
    public static String getTitle() {
	// Passes the language key together with an English default text to Settings.getLanguage.
	return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.3points.free",
		"Free rectangular area measurement with 3 points");
    }

    /**
     * Derzeit wird bestimmt ob die Vermessung in einem Viewer oder in mehreren Viewern stattfindet nach dem Mouse Event.
     * Aber hier wird immer dieselbe Vermessung gemacht, obwohl darf man weiter differenzieren, ob das erste Click von
     * mehreren Clicks in einem oder in mehreren Viewers passiert und die weitere Vermessung nur in diesem Viewer (oder
     * mehreren) stattfindet.
     */
    @Override
    public boolean acceptsMeasureClick() {
	// Returns true unconditionally, so this control rejects no click, whether one or several
	// viewers take part.
	return true;
    }

    /**
     * Vorbereitung fuer eine neue Vermessung. Alle dieser Klasse angehoerige private Variables die eine Vermessung
     * sichern werden zurueckgesetzt.
     */
    @Override
    public void clearResults(int crsNumber) {
	// Setting crs to null makes hasResults false, which sends both draw methods back to the
	// preview branch and the info properties back to empty placeholders.
	this.crs = null;
	// The rectangle and the labels are dropped together with crs so no stale area can be drawn or
	// shown.
	this.measureObject = null;
	this.labels.clear();
	// A new measurement starts as not saved.
	this.saved = false;
    }

    /**
     * Info Properties als Vorbereitung fuer eine Forme dynamisch diese anzuzeigen.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean setInfoPropertiesnone) {
	// Without results the list holds labelled empty entries in the same order as the result
	// branch: area XYZ, area XY, the manager's linear reference and center Z range rows, then the
	// error row, so the panel layout does not shift when a result appears.
	if (this.hasResults() == false) {
	    ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
	    list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz",
		    "Area XYZ")));
	    list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xy",
		    "Area XY")));
	    // The flag is true here and false in the result branch below; it is the only difference
	    // between the two pairs of manager calls.
	    this.measureManager.addLinearReferenceInfoProperty(list, true);
	    this.measureManager.addCenterZRangeInfoProperty(list, true);
	    // When setInfoPropertiesnone is true the error row is replaced by a default entry, so the
	    // number of rows stays the same.
	    if (setInfoPropertiesnone == false) {
		list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
			"Error")));
	    } else {
		list.add(InfoProperty.getDefaultInfoProperty());
	    }
	    // Pads with default entries up to MeasureManager.MAX_LABELS_RESULT; if the list already
	    // has that many or more, the loop adds nothing and nothing is removed. For example, with
	    // five rows built and a limit of eight, three defaults are appended.
	    for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
		list.add(InfoProperty.getDefaultInfoProperty());
	    }
	    return list;
	}
	// Both values come from the label map filled by setLabels and are already formatted strings
	// from getUnitValue2, not raw numbers.
	String areaXYZ = this.labels.get("areaXYZ");
	String areaXY = this.labels.get("areaXY");

	ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
	// The first argument is the row key, the same key used in the label map; the unit suffix comes
	// from the manager's current display unit through getSuffixUnit2.
	list.add(new InfoProperty("areaXYZ",
		Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), areaXYZ,
		UnitManager.getSuffixUnit2(this.measureManager.getDisplayUnit())));
	list.add(new InfoProperty("areaXY",
		Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xy", "Area XY"), areaXY,
		UnitManager.getSuffixUnit2(this.measureManager.getDisplayUnit())));
	this.measureManager.addLinearReferenceInfoProperty(list, false);
	this.measureManager.addCenterZRangeInfoProperty(list, false);
	if (setInfoPropertiesnone == false) {
	    // The error value is turned into text with a precision argument of 3 and gets an empty
	    // unit suffix.
	    list.add(new InfoProperty("errorXYZ",
		    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers
			    .doubleToString(error, 3), ""));
	} else {
	    list.add(InfoProperty.getDefaultInfoProperty());
	}
	// Same padding as in the empty branch, so both branches return lists of at least
	// MAX_LABELS_RESULT entries.
	for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
	    list.add(InfoProperty.getDefaultInfoProperty());
	}
	return list;
    }

    /**
     * Die HashMap mit den Labels wird aufgebaut.
     */
    @Override
    public void setLabels() {
	// Clearing first means the map holds exactly the two keys written below after each call.
	this.labels.clear();
	// Areas are computed from the stored rectangle in the internal CRS; index 0 becomes the XYZ
	// label and index 1 the XY label. measureObject must be set before this runs, which both draw
	// methods and setNewSpatialObject do immediately beforehand.
	double[] areas1 = MeasureObjectUtil.calculateAreas(this.measureObject, MeasureManager.INTERN_CRS);
	// Both areas go through the same getUnitValue2 call with the arguments 5 and false, so they
	// are formatted alike.
	String areaXYZ = this.measureManager.getUnitValue2(areas1[0], 5, false);
	this.labels.put("areaXYZ", areaXYZ);
	String areaXY = this.measureManager.getUnitValue2(areas1[1], 5, false);
	this.labels.put("areaXY", areaXY);
	// Each label rebuild also pushes the rectangle's bounds coordinate to the manager.
	this.measureManager.setBoundsCoordinate(this.measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Alle Views werden auf den Bounds des neuen Objekts fokussiert.
     */
    private void focusViews() {
	// Focuses every view on the coordinate the stored rectangle computes for the manager; the draw
	// methods call this right after a new rectangle is stored and before the labels are set.
	this.measureManager.focusAllViews(this.measureObject.getCRSCoordinateForFocusViews(this.measureManager));
    }

    /**
     * Sind Results vorhanden?
     */
    @Override
    public boolean hasResults() {
	// Results exist exactly when crs is set; measureObject itself is not checked here.
	if (this.crs != null) {
	    return true;
	}
	return false;
    }

    /**
     * Zeichne die Vermessung. Transformiere das zu zeichnende Objekt nach dem angefragten Ausgabe Crs.
     */
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent component, PointMeasurement[] positions,
	    ViewerMeasurement[] measurements, ViewProjection projection, String crs, OPoint3D lastPoint3D,
	    Point locationOnScreen, Rectangle clipRect, GraphicAttributes attributes, boolean isDefaultClick,
	    boolean isProposalOfClick, boolean isProposalOfNotDefaultClick) {
	// With a stored rectangle the result is drawn: the internal-CRS object is transformed into the
	// CRS this viewer asks for, then filled and outlined, its corner handles drawn, and the area
	// label placed when labels are enabled.
	if (this.hasResults() == true) {
	    SpatialObject area = this.measureObject.transformTo(crs).getObject();
	    DrawGraphicsUtil.drawSpatialArea(area, projection, graphics, attributes.getFillAreaColor(),
		    attributes.getFillComposite(), attributes.getOutlineAreaColor(), attributes.getLineComposite(),
		    attributes.getOutlineAreaStroke());
	    DrawGraphicsUtil.drawSpatialPoints(area, projection, graphics, attributes.getHandler(),
		    attributes.getHandlerComposite());
	    if (attributes.showLabels() == true) {
		// Only the "areaXYZ" entry is drawn on the shape; the XY area appears only among the info
		// properties.
		DrawGraphicsUtil.drawAreaLabel(this.measureManager, area, projection, graphics, 0.0, DrawUtil
			.getLabel(this.measureManager, this.labels, "areaXYZ", 2), attributes
			.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(),
			attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes
				.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
	    }
	} else {
	    // Three positions complete the measurement, so the rectangle is built here, inside the
	    // paint call, and stored as the result.
	    if (positions.length == 3) {
		// Positions are converted to world points in the viewer's CRS; if fewer than three
		// convert, the code falls through to the preview below instead of building a rectangle.
		ArrayList<OPoint3D> measureposition = DrawUtil.getWorldPositions(positions, crs);
		if (measureposition.size() == 3) {
		    OPoint3D p1 = measureposition.get(0);
		    OPoint3D p2 = measureposition.get(1);
		    OPoint3D p3 = measureposition.get(2);
		    // The second point is levelled to the first point's height so the base edge p1-p2 is
		    // horizontal; with p1 at z 5 and p2 at z 8, p2 is moved to z 5 before the plane and
		    // corners are computed.
		    p2.setZ(p1.getZ());
		    // The plane passes through both base points and the third point, so the rectangle can
		    // tilt around its horizontal base edge.
		    OPlane3D plane = new OPlane3D(p1, p2, p3);
		    // The two remaining corners are derived by DrawUtil from the base edge and the third
		    // point, once from each end of the edge, then projected onto the plane so all four
		    // corners lie in it.
		    OPoint3D pp1 = DrawUtil.getRectanglePosition(p1, p2, p3);
		    OPoint3D pp2 = DrawUtil.getRectanglePosition(p2, p1, p3);
		    pp1 = plane.getProjection(pp1);
		    pp2 = plane.getProjection(pp2);
		    // The result is kept in the internal CRS; the triplet helper receives both the viewer
		    // CRS the points are in and this target CRS.
		    this.crs = MeasureManager.INTERN_CRS;
		    this.measureObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(p1, p2, pp1, pp2, crs,
			    this.crs);
		    // Order matters: focusViews and setLabels read measureObject, so it is assigned first,
		    // and refresh(true) comes last.
		    this.focusViews();
		    this.setLabels();
		    this.measureManager.refresh(true);
		    // Nothing is drawn in this pass; the stored rectangle is drawn once a later call sees
		    // hasResults true.
		    return;
		}
	    }
	    // When the measurement spans several viewers the preview only draws lines and handle
	    // images from the per-viewer measurements; no rectangle preview is built in that case.
	    if (this.measureManager.isMeasureIn1Viewer() == false) {
		// Linie(n) zeichen
		DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(measurements, projection, graphics, locationOnScreen,
			attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(),
			3);
		// Handles zeichen
		DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measurements, projection, graphics,
			clipRect, attributes.getHandler(), attributes.getHandlerComposite());
	    } else {
		// In a single viewer the preview depends on how many picked points convert to world
		// coordinates; with zero or more than two converted points nothing is drawn here.
		ArrayList<OPoint3D> measureposition = DrawUtil.getWorldPositions(positions, crs);
		if (measureposition.size() == 1) { // Linie
		    OPoint3D p1 = measureposition.get(0);
		    // Without a cursor position only the handle of the first point is drawn.
		    if (lastPoint3D == null) {
			DrawGraphicsUtil.drawSpatialPoint(p1, projection, graphics, attributes.getHandler(),
				attributes.getHandlerComposite()); // Handle
		    } else {
			// The point returned by lastPoint3D.copy(true), not lastPoint3D itself, gets its
			// height levelled to p1, so the rubber-band edge is horizontal like the final base
			// edge.
			OPoint3D p2 = lastPoint3D.copy(true);
			p2.setZ(p1.getZ());
			SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
			DrawGraphicsUtil.drawSpatialLine(line, projection, graphics,
				attributes.getOutlineAreaColor(), attributes.getLineComposite(),
				attributes.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialPoints(line, projection, graphics, attributes.getHandler(),
				attributes.getHandlerComposite()); // Handle
		    }
		} else if (measureposition.size() == 2) {
		    OPoint3D p1 = measureposition.get(0);
		    OPoint3D p2 = measureposition.get(1);
		    // Levelling p2 here matches the final construction, so the preview rectangle has the
		    // shape a third point at the cursor position would produce.
		    p2.setZ(p1.getZ());
		    // A rectangle is previewed only when a cursor point exists and differs from both base
		    // points; if it coincided with one, the three points would not span a plane.
		    if (lastPoint3D != null && p1.isEqual(lastPoint3D) == false && p2.isEqual(lastPoint3D) == false) {
			// Rechteck
			OPlane3D plane = new OPlane3D(p1, p2, lastPoint3D);
			OPoint3D pp1 = DrawUtil.getRectanglePosition(p1, p2, lastPoint3D);
			OPoint3D pp2 = DrawUtil.getRectanglePosition(p2, p1, lastPoint3D);
			pp1 = plane.getProjection(pp1);
			pp2 = plane.getProjection(pp2);
			// The preview area uses the same four corners as the final rectangle but is only
			// drawn, never stored.
			SpatialArea area = DrawUtil.createSpatialAreaFromPointTriplet(p1, p2, pp1, pp2);
			DrawGraphicsUtil.drawSpatialArea(area, projection, graphics,
				attributes.getFillAreaColor(), attributes.getFillComposite(), attributes
					.getOutlineAreaColor(), attributes.getLineComposite(), attributes
					.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialPoints(area, projection, graphics, attributes.getHandler(),
				attributes.getHandlerComposite()); // Handle
		    } else {
			// With two points and no cursor position, or a cursor on a base point, only the base edge is drawn.
			SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
			DrawGraphicsUtil.drawSpatialLine(line, projection, graphics,
				attributes.getOutlineAreaColor(), attributes.getLineComposite(),
				attributes.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialPoints(line, projection, graphics, attributes.getHandler(),
				attributes.getHandlerComposite()); // Handle
		    }
		}
	    }
	}
    }

    /**
     * String intren im crs
     */
    @Override
    public String getCRS() {
	// Returns null while no result exists and MeasureManager.INTERN_CRS afterwards.
	return this.crs;
    }

    /**
     * Darf die laufende Vermessung mit OK gestoppt werden?
     */
    @Override
    public boolean canStopMeasurement() {
	// Neither OK nor a double click ends this measurement; it completes only when three points are
	// present during drawing.
	return false;
    }

    /**
     * Darf die Vermessung im Bereich der Vermessung auf Map 2D grundsaetzlich durchgefuehrt werden.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
	return true;
    }

    /**
     * Falls man dies grundsaetzlich erlaubt muss man die noetigen Actions bekannt machen.
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
	// Enables every 2D map action for this control.
	actions.setAll();
    }

    /**
     * Vermessung auf Map 2D zeichnen.
     */
    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] positions, ViewDefinition currentView,
	    AffineTransform transform, OPoint3D lastPointADD, GraphicAttributes attributes) {
	// Same structure as drawMeasurement, but the result and the positions use the map view's CRS
	// and are drawn through the affine transform; there is no separate branch for measurements
	// spanning several viewers.
	if (this.hasResults() == true) {
	    SpatialObject area = this.measureObject.transformTo(currentView.getCRS()).getObject();
	    DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, graphics, attributes.getFillAreaColor(),
		    attributes.getFillComposite(), attributes.getOutlineAreaColor(), attributes.getLineComposite(),
		    attributes.getOutlineAreaStroke());
	    DrawGraphicsUtil.drawSpatialObjectOnMap2D(area, transform, graphics, attributes.getHandler(),
		    attributes.getHandlerComposite());
	    if (attributes.showLabels() == true) {
		DrawGraphicsUtil.drawAreaLabelOnMap2D(area, transform, graphics, 0.0, DrawUtil.getLabel(
			this.measureManager, this.labels, "areaXYZ", 2), attributes.getTextColorLabels(),
			attributes.getFontLabels(), attributes.getFillColorLabels(),
			attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes
				.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
	    }
	} else {
	    if (positions.length == 3) {
		// This local crs shadows the field, so the triplet call below converts from the map view's
		// CRS into the internal CRS held by the field.
		String crs = currentView.getCRS();
		ArrayList<OPoint3D> measureposition = DrawUtil.getWorldPositions(positions, crs);
		if (measureposition.size() == 3) {
		    OPoint3D p1 = measureposition.get(0);
		    OPoint3D p2 = measureposition.get(1);
		    OPoint3D p3 = measureposition.get(2);
		    // Same levelling and corner construction as in drawMeasurement, so a rectangle
		    // finished on the 2D map matches one finished in a viewer.
		    p2.setZ(p1.getZ());
		    OPlane3D plane = new OPlane3D(p1, p2, p3);
		    OPoint3D pp1 = DrawUtil.getRectanglePosition(p1, p2, p3);
		    OPoint3D pp2 = DrawUtil.getRectanglePosition(p2, p1, p3);
		    pp1 = plane.getProjection(pp1);
		    pp2 = plane.getProjection(pp2);
		    this.crs = MeasureManager.INTERN_CRS;
		    this.measureObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(p1, p2, pp1, pp2, crs,
			    this.crs);
		    // Same order as in drawMeasurement: store, focus, label, refresh, then return without
		    // drawing.
		    this.focusViews();
		    this.setLabels();
		    this.measureManager.refresh(true);
		    return;
		}
	    }
	    // Reached when there are not three positions or not all of them converted; the preview is
	    // then drawn from whatever converted.
	    ArrayList<OPoint3D> measureposition = DrawUtil.getWorldPositions(positions, currentView.getCRS());
	    if (measureposition.size() == 1) { // Linie
		OPoint3D p1 = measureposition.get(0);
		if (lastPointADD == null) {
		    DrawGraphicsUtil.drawSpatialPointOnMap2D(p1, transform, graphics, attributes.getHandler(),
			    attributes.getHandlerComposite()); // Handle
		} else {
		    // As in the viewer preview, the height is changed on the result of copy(true) and
		    // levelled to p1 so the preview edge stays horizontal.
		    OPoint3D p2 = lastPointADD.copy(true);
		    p2.setZ(p1.getZ());
		    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
		    DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, graphics,
			    attributes.getOutlineAreaColor(), attributes.getLineComposite(), attributes
				    .getOutlineAreaStroke());
		    DrawGraphicsUtil.drawSpatialObjectOnMap2D(line, transform, graphics, attributes.getHandler(),
			    attributes.getHandlerComposite()); // Handle
		}
	    } else if (measureposition.size() == 2) {
		OPoint3D p1 = measureposition.get(0);
		OPoint3D p2 = measureposition.get(1);
		p2.setZ(p1.getZ());
		// The cursor cases are nested here: no cursor, or a cursor on either base point, draws
		// only the base edge; any other cursor position draws the rectangle preview.
		if (lastPointADD != null) {
		    if (p1.isEqual(lastPointADD) == true || p2.isEqual(lastPointADD) == true) {
			SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, graphics, attributes
				.getOutlineAreaColor(), attributes.getLineComposite(), attributes
				.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(line, transform, graphics, attributes.getHandler(),
				attributes.getHandlerComposite()); // Handle
		    } else {
			// Rechteck
			OPlane3D plane = new OPlane3D(p1, p2, lastPointADD);
			OPoint3D pp1 = DrawUtil.getRectanglePosition(p1, p2, lastPointADD);
			OPoint3D pp2 = DrawUtil.getRectanglePosition(p2, p1, lastPointADD);
			pp1 = plane.getProjection(pp1);
			pp2 = plane.getProjection(pp2);
			SpatialArea area = DrawUtil.createSpatialAreaFromPointTriplet(p1, p2, pp1, pp2);
			DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, graphics, attributes
				.getFillAreaColor(), attributes.getFillComposite(), attributes
				.getOutlineAreaColor(), attributes.getLineComposite(), attributes
				.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(area, transform, graphics, attributes
				.getHandler(), attributes.getHandlerComposite()); // Handle
		    }
		} else {
		    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
		    DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, graphics, attributes
			    .getOutlineAreaColor(), attributes.getLineComposite(), attributes
			    .getOutlineAreaStroke());
		    DrawGraphicsUtil.drawSpatialObjectOnMap2D(line, transform, graphics, attributes.getHandler(),
			    attributes.getHandlerComposite()); // Handle
		}
	    }
	}
    }

    /**
     * Liefert die berechneten geometrischen Objekte im internen CRS.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
	// Returns the stored internal-CRS rectangle as a one-element array, or null rather than an
	// empty array before a result exists.
	if (this.measureObject == null) {
	    return null;
	}
	return new MeasureObject[] { this.measureObject };
    }

    /**
     * Gefundene Objekte im angegebenen CRS, null wenn nicht vorhanden
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
	if (this.hasResults() == true) {
	    // Builds the result expressed in the requested CRS from the stored rectangle; null is
	    // returned before a result.
	    return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(this.measureObject, crs);
	}
	return null;
    }

    /**
     * Nicht in dieser Klasse.
     */
    @Override
    public MeasureObject getSpatialObject2(int number4CrsReference, String crs) {
	return null;
    }

    /**
     * Gefundene Objekte im angegebenen CRS, null wenn nicht vorhanden
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int number4CrsReference, String crs) {
	if (this.hasResults() == true) {
	    // Returns the list the helper builds from the stored rectangle for the requested CRS, or
	    // null before a result.
	    return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(this.measureObject, crs);
	}
	return null;
    }

    /**
     * Nicht in dieser Klasse.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
	return null;
    }

    /**
     * Die Vermessung findet in 2 oder mehreren Viewers statt.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> list) {
	// Three or more viewer measurements count as a measurement across viewers; two entries give
	// false, three give true.
	if (list.size() >= 3) {
	    return true;
	}
	return false;
    }

    /**
     * Darf der Handle, auf dem geklickt wurde, verschoben werden?
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] measurements, MouseEvent evt) {
	// Moving a handle is decided and carried out entirely by EditUtil.
	return this.editUtil.canReplaceMeasureHandle(component, measurements, evt);
    }

    /**
     * Den Handle, auf dem geklickt wurde, an die angegebene Position setzen.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] measurements, MouseEvent evt) {
	this.editUtil.replaceMeasureHandle(component, measurements, evt);
    }

    /**
     * Darf der Handle, auf dem gedoppelklickt wurde, geloescht werden?
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent evt) {
	return this.editUtil.canRemoveMeasureHandle(component, evt, 3); // 3 Handles
    }

    /**
     * Den Handle, auf dem gedoppelklickt wurde, loeschen.
     */
    @Override
    public void removeMeasureHandle(ViewerComponent component, MouseEvent evt) {
	this.editUtil.removeMeasureHandle(component, evt);
    }

    /**
     * Darf die laufende Vermessung innerhalb eines Viewers mit einem Doppelklick gestoppt werden?
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> positions) {
	return false;
    }

    /**
     * Irgendwo ueber einem Drawing?
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] measurements, MouseEvent evt) {
	// Hit testing over the drawing and inserting a point are both delegated to EditUtil with the
	// same measurements and event.
	return this.editUtil.aboveLineSegment(component, measurements, evt);
    }

    /**
     * Irgendwo ueber einem Drawing einen Punkt hinzufuegen?
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] measurements, MouseEvent evt) {
	return this.editUtil.addPointWhenAboveLineSegment(viewer, measurements, evt);
    }

    /**
     * Drawing als gespeichert markieren.
     */
    @Override
    public void setSaved() {
	this.saved = true;
    }

    /**
     * Drawing als nicht gespeichert markieren.
     */
    @Override
    public void clearSaved() {
	this.saved = false;
    }

    /**
     * Ist das Drawing gespeichert?
     */
    @Override
    public boolean isSaved() {
	return this.saved;
    }

    /**
     * Es wurde ein Objekt eingelesen. Pruefe das Objekt und setze es im interne crs als neues Objekt.
     */
    @Override
    public void setNewSpatialObject(String crsShape, SpatialObject spatialObj) {
	// Only SpatialArea objects are accepted; any other object, or null, leaves the current result
	// as it was.
	if (spatialObj instanceof SpatialArea) {
	    // crs is set so hasResults turns true; checkSpatialArea receives the source CRS and the
	    // internal target CRS, and its return value becomes the stored rectangle.
	    this.crs = MeasureManager.INTERN_CRS;
	    this.measureObject = MeasureObjectUtil.checkSpatialArea(spatialObj, crsShape, this.crs);
	    // Labels are rebuilt at once; unlike the draw path, no view focusing and no refresh is
	    // requested here.
	    this.setLabels();
	}
    }

    /**
     * Wird nicht in dieser Klasse verwendet.
     */
    @Override
    public void changedMeasureOptions() {

    }

    /**
     * Wird nicht in dieser Klasse verwendet.
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
	return null;
    }

    /**
     * Wird nicht in dieser Klasse verwendet.
     */
    @Override
    public void setDisplayBox(SpatialBox box) {

    }

    /**
     * Wird nicht in dieser Klasse verwendet.
     */
    @Override
    public void createPointCloudSelection() {

    }

    /**
     * Wird nicht in dieser Klasse verwendet.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
	return null;
    }

    /**
     * Wird nicht in dieser Klasse verwendet.
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
	return null;
    }

    /**
     * Double-Wert der Measure Function mit Abfrage in crs Koordinaten
     */
    @Override
    public Double getAttributeFormula(int id, String crs, MapViewer viewer) {
	// Every id is answered from the stored rectangle, with point coordinates converted from the
	// internal CRS to the requested one; without a result any id yields null.
	if (this.hasResults() == false) {
	    return null;
	}
	// POINTn ids read position n-1 of the rectangle, so POINT1 reads index 0 and POINT2 index 1.
	if (id == MeasureAttributeFunction.POINT1_X) {
	    return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 0), crs));
	} else if (id == MeasureAttributeFunction.POINT1_Y) {
	    return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 0), crs));
	} else if (id == MeasureAttributeFunction.POINT1_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 0), crs));
	} else if (id == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
	    // The ground height is looked up in the given viewer from the first point's Z in the
	    // requested CRS.
	    return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 0), crs));
	} else if (id == MeasureAttributeFunction.POINT2_X) {
	    return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 1), crs));
	} else if (id == MeasureAttributeFunction.POINT2_Y) {
	    return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 1), crs));
	} else if (id == MeasureAttributeFunction.POINT2_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 1), crs));
	} else if (id == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
	    return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 1), crs));
	} else if (id == MeasureAttributeFunction.DISTANCE_XYZ) {
	    // Distance ids return null for this control.
	    return null;
	} else if (id == MeasureAttributeFunction.DISTANCE_XY) {
	    return null;
	} else if (id == MeasureAttributeFunction.DISTANCE_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.DISTANCE_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.DISTANCE_Z) {
	    return null;
	} else if (id == MeasureAttributeFunction.LENGTH_XYZ) {
	    // Lengths are recomputed on each call: LENGTH_XYZ reads index 0, LENGTH_XY index 1 and
	    // LENGTH_Z index 2 of the same result array.
	    return new Double(MeasureObjectUtil.calculateLengths(this.measureObject, MeasureManager.INTERN_CRS)[0]);
	} else if (id == MeasureAttributeFunction.LENGTH_XY) {
	    return new Double(MeasureObjectUtil.calculateLengths(this.measureObject, MeasureManager.INTERN_CRS)[1]);
	} else if (id == MeasureAttributeFunction.LENGTH_Z) {
	    return new Double(MeasureObjectUtil.calculateLengths(this.measureObject, MeasureManager.INTERN_CRS)[2]);
	} else if (id == MeasureAttributeFunction.AREA_XYZ) {
	    // Areas are recomputed with the same helper and indices setLabels uses, so they are the
	    // unformatted values behind the labels.
	    return new Double(MeasureObjectUtil.calculateAreas(this.measureObject, MeasureManager.INTERN_CRS)[0]);
	} else if (id == MeasureAttributeFunction.AREA_XY) {
	    return new Double(MeasureObjectUtil.calculateAreas(this.measureObject, MeasureManager.INTERN_CRS)[1]);
	} else if (id == MeasureAttributeFunction.SLOPE) {
	    return null;
	} else if (id == MeasureAttributeFunction.SLANT) {
	    return null;
	} else if (id == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
	    return null;
	} else if (id == MeasureAttributeFunction.CLEARANCE) {
	    return null;
	} else if (id == MeasureAttributeFunction.SPAN) {
	    return null;
	} else if (id == MeasureAttributeFunction.LREF_LENGTH) {
	    // Linear reference values come from the manager, not from the rectangle.
	    return this.measureManager.getLinearReferenceAttributeFormulaLength();
	} else if (id == MeasureAttributeFunction.WIDTH_RAIL) {
	    return null;
	} else if (id == MeasureAttributeFunction.LENGTH_XYZ_2) {
	    return null;
	} else if (id == MeasureAttributeFunction.LENGTH_XY_2) {
	    return null;
	} else if (id == MeasureAttributeFunction.LENGTH_Z_2) {
	    return null;
	} else if (id == MeasureAttributeFunction.RADIUS_CIRCLE) {
	    return null;
	} else if (id == MeasureAttributeFunction.CENTER_POINT_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.CENTER_POINT_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.CENTER_POINT_Z) {
	    return null;
	} else if (id == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
	    return this.measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
	} else if (id == MeasureAttributeFunction.LREF_DISTANCE_XY) {
	    return this.measureManager.getLinearReferenceAttributeFormulaDistanceXY();
	} else if (id == MeasureAttributeFunction.LREF_DISTANCE_Z) {
	    return this.measureManager.getLinearReferenceAttributeFormulaDistanceZ();
	} else if (id == MeasureAttributeFunction.LREF_TIMESTAMP) {
	    return this.measureManager.getLinearReferenceAttributeFormulaTimestamp();
	} else if (id == MeasureAttributeFunction.CENTER_Z_RANGE) {
	    // Center Z range, minimum and maximum are also taken from the manager.
	    return this.measureManager.getCenterZRangeAttributeFormula();
	} else if (id == MeasureAttributeFunction.CENTER_Z_MIN) {
	    return this.measureManager.getCenterZMinAttributeFormula();
	} else if (id == MeasureAttributeFunction.CENTER_Z_MAX) {
	    return this.measureManager.getCenterZMaxAttributeFormula();
	} else if (id == MeasureAttributeFunction.POINT3_X) {
	    // For points after the second only Z ids are answered; their X and Y ids return null.
	    return null;
	} else if (id == MeasureAttributeFunction.POINT4_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT5_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT6_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT7_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT8_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT9_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT10_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT11_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT12_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT13_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT14_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT15_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT16_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT17_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT18_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT19_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT20_X) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT3_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT4_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT5_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT6_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT7_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT8_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT9_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT10_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT11_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT12_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT13_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT14_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT15_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT16_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT17_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT18_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT19_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT20_Y) {
	    return null;
	} else if (id == MeasureAttributeFunction.POINT3_Z) {
	    // POINT3_Z reads index 2 and so on up to POINT20_Z at index 19; for example POINT7_Z reads
	    // index 6.
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 2), crs));
	} else if (id == MeasureAttributeFunction.POINT4_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 3), crs));
	} else if (id == MeasureAttributeFunction.POINT5_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 4), crs));
	} else if (id == MeasureAttributeFunction.POINT6_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 5), crs));
	} else if (id == MeasureAttributeFunction.POINT7_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 6), crs));
	} else if (id == MeasureAttributeFunction.POINT8_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 7), crs));
	} else if (id == MeasureAttributeFunction.POINT9_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 8), crs));
	} else if (id == MeasureAttributeFunction.POINT10_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 9), crs));
	} else if (id == MeasureAttributeFunction.POINT11_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 10), crs));
	} else if (id == MeasureAttributeFunction.POINT12_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 11), crs));
	} else if (id == MeasureAttributeFunction.POINT13_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 12), crs));
	} else if (id == MeasureAttributeFunction.POINT14_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 13), crs));
	} else if (id == MeasureAttributeFunction.POINT15_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 14), crs));
	} else if (id == MeasureAttributeFunction.POINT16_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 15), crs));
	} else if (id == MeasureAttributeFunction.POINT17_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 16), crs));
	} else if (id == MeasureAttributeFunction.POINT18_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 17), crs));
	} else if (id == MeasureAttributeFunction.POINT19_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 18), crs));
	} else if (id == MeasureAttributeFunction.POINT20_Z) {
	    return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil
		    .getPositionIndex(this.measureObject, 19), crs));
	} else if (id == MeasureAttributeFunction.ANGLE) {
	    return null;
	}
	// Any id not matched above also yields null.
	return null;
    }

    /**
     * Integer-Wert der Measure Function.
     */
    @Override
    public Integer getAttributeFormulaInt(int id) {
	// Returns null for every id, with or without a result.
	if (this.hasResults() == false) {
	    return null;
	}
	if (id == MeasureAttributeFunction.ATTACHMENTS) {
	    return null;
	}
	return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
	// Returns null instead of a list of supported functions.
	return null;
    }

}
