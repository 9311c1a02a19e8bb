/*
 * Measures the angle at a vertex between two rays that are defined by three picked points. Until a
 * result exists, the drawing methods draw a preview: a line from the first point toward the second
 * point, and a line toward the mouse pick. On the first repaint where three points resolve to
 * world positions, the drawing method itself works out the result and stores it in the manager's
 * internal CRS: the vertex, two short lines and the angle. It then focuses the views, builds the
 * label and asks the manager to refresh. Later repaints, the info bar and the attribute queries
 * read that stored state and transform it into each view's CRS until clearResults resets it.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.geom.OPoint3D;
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
 * A control holds at most one finished result. Its fields are filled together by drawMeasurement
 * or drawOnMap2D and emptied together by clearResults.
 */
public class MeasureAngle3Points extends MeasureControl{
	/**
	 * Supplies unit formatting, Z conversion, view focusing, linear reference and Z range rows,
	 * and the refresh call; every result path goes through it.
	 */
	private MeasureManager manager;
	
	//CRS d'origine des résultats
	private String crs;
	//Objet spatial
	private MeasureObject measureObject;
	//Segments
	private SpatialLine firstLine;
	/**
	 * Together with firstLine, holds an arm that starts at the vertex, kept in
	 * MeasureManager.INTERN_CRS. getExtentLine builds both arms with the argument 4, while the
	 * previews use 1000.
	 */
	private SpatialLine secondLine;
	//Valeurs
	private Double angle;
	/**
	 * After setLabels it holds only the "angle" key; before that, labels.get("angle") returns
	 * null.
	 */
	private HashMap<String, String> labels;
	//Sauvegardes
	private boolean saved;
	
	/**
	 * The label map is created here so that clearResults and setLabels can call clear on it
	 * without a null check.
	 */
	public MeasureAngle3Points(MeasureManager ma){
		this.manager = ma;
		labels = new HashMap<>();
	}
	
	/**
	 * Reports the POINT control type to the measure framework.
	 */
	public int getType(){
		return MeasureControlType.POINT;
	}
	
	public int getMeasureType(){
		return 1;
	}
	
	public int getMode(){
		return 67;
	}
	
	/**
	 * Retourne la description du contrôle de mesure
	 * @return
	 */
	public String getDescription(){
		// The description and the title are the same translated string.
		return getTitle();
	}
	
	/**
	 * Retourne le titre du contrôle de mesure
	 * @return
	 */
	public static String getTitle(){
		// Looks up the translated title, falling back to the English text when the key is missing.
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.angle_3points", "Angle with 3 points");
	}
	
	/**
	 * Clicks are accepted so that the manager can collect the three points.
	 */
	public boolean acceptsMeasureClick(){
		return true;
	}
	
	/**
	 * The measureType argument is ignored. Setting crs back to null makes hasResults false, so the
	 * next three points produce a fresh result.
	 */
	public void clearResults(int measureType){
		this.crs = null;
		this.measureObject = null;
		this.firstLine = null;
		this.secondLine = null;
		this.angle = null;
		this.labels.clear();
		this.saved = false;
	}
	
	//Bar d'informations
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean errorVisible){
    	// Both branches build rows in the same order: X, Y, Z, Angle, the manager's linear
    	// reference and centre Z range rows, an error slot, then padding. This keeps the bar
    	// layout the same whether or not a result exists.
    	String verticalCRS;
    	String horizontalCRS;
    	// Without a result, only placeholders with translated labels are produced, and the manager
    	// helpers are called with true.
    	if(!hasResults()){
    		ArrayList<InfoProperty> properties = new ArrayList<>();
    		properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X")));
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y")));
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z")));
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.angle","Angle")));
			manager.addLinearReferenceInfoProperty(properties, true);
			manager.addCenterZRangeInfoProperty(properties, true);
			// When errorVisible is false the Error row is added; otherwise a default property
			// fills that slot, so the row count does not change.
			if(!errorVisible){
				properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
			}
			else{
				properties.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads up to MeasureManager.MAX_LABELS_RESULT. For example, with 7 rows and a limit of
			// 10, three defaults are appended; if the list already holds the limit or more,
			// nothing is added.
			for(int i=properties.size();i<MeasureManager.MAX_LABELS_RESULT;i++){
				InfoProperty info = InfoProperty.getDefaultInfoProperty();
				properties.add(info);
			}
			return properties;
    	}
    	// The horizontal and vertical CRS may differ, so the vertex is transformed twice. X and Y
    	// come from the horizontal transform; Z comes from the vertical one after
    	// manager.getZValue.
    	horizontalCRS = DrawUtil.getHorizontalCRS(manager);
		verticalCRS = DrawUtil.getVerticalCRS(manager);
		OPoint3D horizontalPoint = measureObject.transformToPoint(horizontalCRS);
		OPoint3D verticalPoint = measureObject.transformToPoint(verticalCRS);
		double altitude = manager.getZValue(verticalPoint.getZ());
		
		// The info bar reuses the text built by setLabels, so it shows the same formatted angle as
		// the drawing.
		String sAngle = labels.get("angle");
		
    	ArrayList<InfoProperty> properties = new ArrayList<>();
		// The number of X/Y decimals follows the horizontal CRS, while Z is always formatted with
		// 3 decimals.
		properties.add(new InfoProperty("x",Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X"),manager.formatOrdinate(horizontalPoint.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)),""));
		properties.add(new InfoProperty("y",Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y"),manager.formatOrdinate(horizontalPoint.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)),""));
		properties.add(new InfoProperty("z",Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z"),manager.formatOrdinate(altitude, 3),""));
		// The angle row carries the unit text "deg".
		properties.add(new InfoProperty("angle",Settings.getLanguage("ext_panorama.measure.control.panel.label.angle","Angle"),sAngle,"deg"));
		manager.addLinearReferenceInfoProperty(properties, false);
		manager.addCenterZRangeInfoProperty(properties, false);
		if(!errorVisible){
			// The error value is formatted with 3 decimals.
			properties.add(new InfoProperty("errorXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"), Numbers.doubleToString(error, 3),""));
		}
		else{
			properties.add(InfoProperty.getDefaultInfoProperty());
		}
		for(int i=properties.size();i<MeasureManager.MAX_LABELS_RESULT;i++){
			InfoProperty info = InfoProperty.getDefaultInfoProperty();
			properties.add(info);
		}
		return properties;
    }
    
    /**
	 * Définir les libellés du résultat
	 */
	public void setLabels(){
		//Libellé
		labels.clear();
		// Needs angle and measureObject to be set; if measureObject is null, getCRSCoordinate
		// throws NullPointerException. It is therefore called only after the draw methods have
		// filled the result fields.
		String sAngle = manager.getUnitValue1(angle,1,false);
		labels.put("angle", sAngle);
		manager.setBoundsCoordinate(measureObject.getCRSCoordinate());
	}
	
	/**
	 * Focaliser toutes les vues sur la géométrie du résultat
	 */
	private void focusViews(){
		// Centres every view on the vertex coordinate; it has the same precondition as setLabels.
		manager.focusAllViews(measureObject.getCRSCoordinate());
	}

	@Override
	public boolean hasResults() {
		// crs is the only flag for a result. The draw methods set it in the same block as the
		// vertex, lines and angle.
		if(crs!=null) return true;
		return false;
	}

	/**
	 * Works in three cases: draw the stored result, finalise the result once three points resolve,
	 * or draw a preview for one viewer or for two viewers.
	 */
	public void drawMeasurement(Graphics2D g2d, ViewerComponent panel, PointMeasurement[] pms, ViewerMeasurement[] pcms, ViewProjection proj, String CRS, OPoint3D pick, Point p, Rectangle bounds, GraphicAttributes graphicAttributes, boolean targetDetecte, boolean targetDetecteAuDessusDeLaLigne, boolean drawBar) {
		if(hasResults()){
			//Coordonnés de la géométrie dans le CRS demandé
			OPoint3D point = measureObject.transformToPoint(CRS);
			//Segments
			SpatialObject line1 = firstLine.transformCRS(crs, CRS);
			// The stored lines are transformed into the requested CRS on every repaint, so the
			// stored result stays in INTERN_CRS whatever view draws it.
			SpatialObject line2 = secondLine.transformCRS(crs, CRS);
			//Dessiner l'angle entre deux droites
			DrawGraphicsUtil.drawSpatialLine(line1, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
			DrawGraphicsUtil.drawSpatialLine(line2, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
			// The vertex and one position taken from each transformed line give the three points
			// of the arc, which is labelled with the stored angle text.
			DrawGraphicsUtil.drawAngleWith3PlanePoints(point, DrawUtil.getPosition(line1, false), DrawUtil.getPosition(line2, false), labels.get("angle"), proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2, graphicAttributes.getTextColorLabels(),  graphicAttributes.getFontLabels(),  graphicAttributes.getFillColorLabels(),  graphicAttributes.getFillCompositeLabels(),  graphicAttributes.getOutlineColorLabels(),  graphicAttributes.getOutlineCompositeLabels(),  graphicAttributes.getOutlineStrokeLabels());
		} 
		else{
			// getWorldPositions can return fewer entries than pms holds, so the size is checked
			// again. If fewer than three resolve, control falls through to the preview code.
			if(pms.length==3){
				ArrayList<OPoint3D> l = DrawUtil.getWorldPositions(pms, CRS);
				if(l.size()==3){
					//Deux segments
					OPoint3D point1 = l.get(0);
					OPoint3D point2 = l.get(1);
					OPoint3D point3 = l.get(2);
					SpatialLine line1;
					SpatialLine line2;
					// Both arms start at the first pick. For picks A, B and C the arms are A→B and
					// A→C, and the angle is measured at A.
					line1 = DrawUtil.getExtentLine(point1, point2, 4);
					line2 = DrawUtil.getExtentLine(point1, point3, 4);
					//Définition des champs
					crs = MeasureManager.INTERN_CRS;
					// The vertex is converted from the viewer's CRS into the internal CRS.
					measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(point1, CRS, crs);
					firstLine = line1.transformCRS(CRS, crs);
					secondLine = line2.transformCRS(CRS, crs);
					// The angle is computed from the untransformed points in the viewer's CRS.
					angle = DrawUtil.getAngleWith3PlanePoints(point1, point2, point3);
					//Focus des vues
					focusViews();
					//Libellés
					setLabels();
					//Rafraichir les résultats
					manager.refresh(true);
					return;
				}
			} 
			// With two viewers, progress is tracked through pcms and not through the world
			// positions.
			if(!manager.isMeasureIn1Viewer()){
				// With one viewer measurement, a line runs from it to the mouse position p.
				if(pcms.length==1) DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(pcms[0], proj, g2d, p, graphicAttributes.getPerpendicularColor(), 1, 2);
				else if(pcms.length==2) DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(pcms[0], pcms[1], proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
				else if(pcms.length==3){
					// With three viewer measurements, the line between the first two is drawn, and
					// the line from the first one to the mouse is also drawn.
					DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(pcms[0], pcms[1], proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
					DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(pcms[0], proj, g2d, p, graphicAttributes.getPerpendicularColor(), 1, 2);
				}
				// Handle images are drawn for every viewer measurement, whatever their count.
				DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(pcms, proj, g2d, bounds, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
			else{
				// In a single viewer, the pick acts as the live third point, or as the second
				// point when only one is placed.
				ArrayList<OPoint3D> l = DrawUtil.getWorldPositions(pms, CRS);
				// One point placed: only the first arm, running toward the pick, is drawn.
				if(pick!=null&&l.size()==1){
					SpatialLine line1;
					line1 = DrawUtil.getExtentLine(l.get(0), pick.copy(true), 1000);
					DrawGraphicsUtil.drawSpatialLine(line1, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
				}else if(pick==null&&l.size()==2){
					SpatialLine line1;
					line1 = DrawUtil.getExtentLine(l.get(0), l.get(1), 1000);
					DrawGraphicsUtil.drawSpatialLine(line1, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
				}else if(pick!=null&&l.size()==2){
					OPoint3D point1 = l.get(0);
					OPoint3D point2 = l.get(1);
					SpatialLine line1;
					line1 = DrawUtil.getExtentLine(point1, point2, 1000);
					DrawGraphicsUtil.drawSpatialLine(line1, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
					line1 = DrawUtil.getExtentLine(point1, pick, 1000);
					DrawGraphicsUtil.drawSpatialLine(line1, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
					// The arc is skipped when the pick equals the second point, because the two
					// arms would then coincide.
					if(!point2.isEqual(pick)) DrawGraphicsUtil.drawAngleWith3PlanePoints(point1, point2, pick, null, proj, g2d, graphicAttributes.getPerpendicularColor(), 1, 2, graphicAttributes.getTextColorLabels(),  graphicAttributes.getFontLabels(),  graphicAttributes.getFillColorLabels(),  graphicAttributes.getFillCompositeLabels(),  graphicAttributes.getOutlineColorLabels(),  graphicAttributes.getOutlineCompositeLabels(),  graphicAttributes.getOutlineStrokeLabels());
				}
			}
		}
	}

	@Override
	public String getCRS() {
		// Returns the internal CRS once a result exists, and null before that.
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		// Returning false means the measurement ends only by reaching three points.
		return false;
	}
	
	/**
	 * Allows this measurement to be drawn on and picked from the 2D map.
	 */
	public boolean isMeasureOnMap2DPossible(){
		return true;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions actions) {
	}

	/**
	 * Mirrors drawMeasurement but draws through the affine transform, using the CRS of the view
	 * definition. It has no two-viewer branch.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pms, ViewDefinition viewDefinition, AffineTransform at, OPoint3D pick, GraphicAttributes graphicAttributes) {
		if(hasResults()){
			//Coordonnés de la géométrie dans le CRS demandé
			OPoint3D point = measureObject.transformToPoint(viewDefinition.getCRS());
			//Segments
			SpatialObject line1 = firstLine.transformCRS(crs, viewDefinition.getCRS());
			// As in the viewer path, the stored arms stay in INTERN_CRS and are transformed into
			// the map CRS for each draw.
			SpatialObject line2 = secondLine.transformCRS(crs, viewDefinition.getCRS());
			//Dessiner l'angle entre deux droites
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line2, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
			// The arc and label are placed with the same vertex and line positions as in the
			// viewer drawing.
			DrawGraphicsUtil.drawAngleWith3PlanePointsOnMap2D(point, DrawUtil.getPosition(line1, false), DrawUtil.getPosition(line2, false), labels.get("angle"), at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2, graphicAttributes.getTextColorLabels(),  graphicAttributes.getFontLabels(),  graphicAttributes.getFillColorLabels(),  graphicAttributes.getFillCompositeLabels(),  graphicAttributes.getOutlineColorLabels(),  graphicAttributes.getOutlineCompositeLabels(),  graphicAttributes.getOutlineStrokeLabels());
		} else{
			// The result is finalised in the same way as in drawMeasurement. Whichever draw method
			// first sees three resolvable points computes and stores the result.
			if(pms.length==3){
				String CRS = viewDefinition.getCRS();
				ArrayList<OPoint3D> l = DrawUtil.getWorldPositions(pms, CRS);
				if(l.size()==3){
					//Deux segments
					OPoint3D point1 = l.get(0);
					OPoint3D point2 = l.get(1);
					OPoint3D point3 = l.get(2);
					SpatialLine line1;
					SpatialLine line2;
					line1 = DrawUtil.getExtentLine(point1, point2, 4);
					line2 = DrawUtil.getExtentLine(point1, point3, 4);
					//Définition des champs
					crs = MeasureManager.INTERN_CRS;
					measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(point1, CRS, crs);
					firstLine = line1.transformCRS(CRS, crs);
					secondLine = line2.transformCRS(CRS, crs);
					angle = DrawUtil.getAngleWith3PlanePoints(point1, point2, point3);
					//Focus des vues
					focusViews();
					//Libellés
					setLabels();
					//Rafraichir les résultats
					manager.refresh(true);
					// Returns without drawing; the stored result appears through the hasResults
					// branch on a later call.
					return;
				}
			}
			//Des points sont sur le map2D
			ArrayList<OPoint3D> l = DrawUtil.getWorldPositions(pms, viewDefinition.getCRS());
			if(pick!=null&&l.size()==1){
				SpatialLine line1;
				line1 = DrawUtil.getExtentLine(l.get(0), pick.copy(true), 1000);
				DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
			}else if(pick==null&&l.size()==2){
				SpatialLine line1;
				line1 = DrawUtil.getExtentLine(l.get(0), l.get(1), 1000);
				DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
			}else if(pick!=null&&l.size()==2){
				OPoint3D point1 = l.get(0);
				OPoint3D point2 = l.get(1);
				SpatialLine line1;
				line1 = DrawUtil.getExtentLine(point1, point2, 1000);
				DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
				line1 = DrawUtil.getExtentLine(point1, pick, 1000);
				DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2);
				// The arc is skipped when the pick equals the second point, as in the viewer
				// preview.
				if(!point2.isEqual(pick)) DrawGraphicsUtil.drawAngleWith3PlanePointsOnMap2D(point1, point2, pick, null, at, g2d, graphicAttributes.getPerpendicularColor(), 1, 2, graphicAttributes.getTextColorLabels(),  graphicAttributes.getFontLabels(),  graphicAttributes.getFillColorLabels(),  graphicAttributes.getFillCompositeLabels(),  graphicAttributes.getOutlineColorLabels(),  graphicAttributes.getOutlineCompositeLabels(),  graphicAttributes.getOutlineStrokeLabels());
			}
		}
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		// No list of measure objects is exposed; callers receive null.
		return null;
	}

	@Override
	public MeasureObject getSpatialObject(String CRS) {
		// Returns the vertex as a point object in the requested CRS, or null when no result
		// exists.
		if(hasResults()) return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, CRS);
		return null;
	}

	@Override
	public MeasureObject getSpatialObject2(int p, String shift) {
		// Returns null for every argument.
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int p, String CRS) {
		// Returns the vertex as a list of point objects, or null when no result exists.
		if(hasResults()) return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, CRS);
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> pcms) {
		// In two-viewer mode the measurement is ready once at least three viewer measurements
		// exist.
		if(pcms.size()>=3) return true;
		return false;
	}
	
	@Override
	/**
	 * Détecter si la mesure peut être remplacée par une autre
	 * @param viewer
	 * @param pcms
	 * @param e
	 * @return
	 */
	public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] pcms, MouseEvent e){
		// Returns false, so placed handles cannot be replaced for this measurement.
		return false;
	}
	
	/**
	 * Gérer le lancement de la mesure de remplacement
	 * @param viewer
	 * @param edit la mesure à replacer
	 * @param e
	 */
	public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] edit, MouseEvent e){
		
	}
	
	@Override
	/**
	 * Détecter si un des points de mesures peut être supprimé
	 * @param viewer
	 * @param e
	 * @return
	 */
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e){
		// Returns false, so placed points cannot be removed.
		return false;
	}
	
	@Override
	/**
	 * Gérer la suppression du point
	 * @param viewer
	 * @param e
	 */
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e){
		
	}
	
	@Override
	/** 
	 * Détecter si la mesure peut s'arrêter après un double-clique
	 * @param pcms
	 * @return
	 */
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pcms){
		// Returns false, so a double-click does not end the measurement.
		return false;
	}
	
	@Override
	/**
	 * Détecter si le point est au dessus d'un segment de ligne
	 * @param viewer
	 * @param pcms
	 * @param e
	 * @return
	 */
	public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] pcms, MouseEvent e){
		// Returns false, so points are never treated as lying on a segment.
		return false;
	}
	
	@Override
	/**
	 * Gérer l'ajout du point
	 * @param viewer
	 * @param edit
	 * @param e
	 * @return
	 */
	public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] edit, MouseEvent e){
		// Returns false, so no point is inserted into a segment.
		return false;
	}

	@Override
	public void setSaved() {
		// The saved flag is also reset by clearResults.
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
	public void setNewSpatialObject(String CRSMeasureControl, SpatialObject object) {
		
	}

	@Override
	public void changedMeasureOptions() {
	}

	@Override
	public SpatialBox getDisplayBox(String crsView) {
		// No display box is provided; callers receive null.
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox box) {
		
	}
	
	@Override
	public void createPointCloudSelection(){
		
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String crsView) {
		// No display handles are provided; callers receive null.
		return null;
	}
	
	@Override
	public ArrayList<OPoint3D> getPixelPoints(){
		// No pixel points are provided; callers receive null.
		return null;
	}

	@Override
	public Double getAttributeFormula(int mode, String crs, MapViewer mapViewer) {
		// Only point 1 X/Y/Z, point 1 ground height, ANGLE, and the manager's linear reference and
		// centre Z values give a value; every other mode returns null. All modes return null when
		// no result exists.
		if(!hasResults()) return null;
		//Seuls quelques attributs ont une valeur pour cette mesure
		if(mode==MeasureAttributeFunction.POINT1_X){
			// The coordinates come from the stored vertex, converted into the requested crs.
			return new Double(MeasureObjectUtil.getPointX(measureObject, crs));
		} else if(mode==MeasureAttributeFunction.POINT1_Y){
			return new Double(MeasureObjectUtil.getPointY(measureObject, crs));
		} else if(mode==MeasureAttributeFunction.POINT1_Z){
			return new Double(MeasureObjectUtil.getPointZ(measureObject, crs));
		} else if(mode==MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
			// The ground height is derived from the map viewer and the vertex Z in the requested
			// crs.
			return DrawUtil.getGroundHeight(mapViewer,MeasureObjectUtil.getPointZ(measureObject, crs));
		}else if(mode==MeasureAttributeFunction.POINT2_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT2_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT2_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
			return null;
		}else if(mode==MeasureAttributeFunction.DISTANCE_XYZ){
			return null;
		}else if(mode==MeasureAttributeFunction.DISTANCE_XY){
			return null;
		}else if(mode==MeasureAttributeFunction.DISTANCE_X){
			return null;
		}else if(mode==MeasureAttributeFunction.DISTANCE_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.DISTANCE_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.LENGTH_XYZ){
			return null;
		}else if(mode==MeasureAttributeFunction.LENGTH_XY){
			return null;
		}else if(mode==MeasureAttributeFunction.LENGTH_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.AREA_XYZ){
			return null;
		}else if(mode==MeasureAttributeFunction.AREA_XY){
			return null;
		}else if(mode==MeasureAttributeFunction.SLOPE){
			return null;
		}else if(mode==MeasureAttributeFunction.SLANT){
			return null;
		}else if(mode==MeasureAttributeFunction.DISTANCE_OVER_CURVE){
			return null;
		}else if(mode==MeasureAttributeFunction.CLEARANCE){
			return null;
		}else if(mode==MeasureAttributeFunction.SPAN){
			return null;
		}else if(mode==MeasureAttributeFunction.LREF_LENGTH){
			// This value comes from the manager, not from this measurement's own fields.
			return manager.getLinearReferenceAttributeFormulaLength();
		}else if(mode==MeasureAttributeFunction.WIDTH_RAIL){
			return null;
		}else if(mode==MeasureAttributeFunction.LENGTH_XYZ_2){
			return null;
		}else if(mode==MeasureAttributeFunction.LENGTH_XY_2){
			return null;
		}else if(mode==MeasureAttributeFunction.LENGTH_Z_2){
			return null;
		}else if(mode==MeasureAttributeFunction.RADIUS_CIRCLE){
			return null;
		}else if(mode==MeasureAttributeFunction.CENTER_POINT_X){
			return null;
		}else if(mode==MeasureAttributeFunction.CENTER_POINT_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.CENTER_POINT_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.LREF_DISTANCE_XYZ){
			return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}else if(mode==MeasureAttributeFunction.LREF_DISTANCE_XY){
			return manager.getLinearReferenceAttributeFormulaDistanceXY();
		}else if(mode==MeasureAttributeFunction.LREF_DISTANCE_Z){
			return manager.getLinearReferenceAttributeFormulaDistanceZ();
		}else if(mode==MeasureAttributeFunction.LREF_TIMESTAMP){
			return manager.getLinearReferenceAttributeFormulaTimestamp();
		}else if(mode==MeasureAttributeFunction.CENTER_Z_RANGE){
			return manager.getCenterZRangeAttributeFormula();
		}else if(mode==MeasureAttributeFunction.CENTER_Z_MIN){
			return manager.getCenterZMinAttributeFormula();
		}else if(mode==MeasureAttributeFunction.CENTER_Z_MAX){
			return manager.getCenterZMaxAttributeFormula();
		}else if(mode==MeasureAttributeFunction.POINT3_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT4_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT5_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT6_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT7_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT8_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT9_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT10_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT11_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT12_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT13_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT14_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT15_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT16_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT17_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT18_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT19_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT20_X){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT3_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT4_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT5_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT6_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT7_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT8_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT9_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT10_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT11_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT12_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT13_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT14_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT15_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT16_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT17_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT18_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT19_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT20_Y){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT3_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT4_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT5_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT6_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT7_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT8_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT9_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT10_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT11_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT12_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT13_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT14_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT15_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT16_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT17_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT18_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT19_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.POINT20_Z){
			return null;
		}else if(mode==MeasureAttributeFunction.ANGLE){
			// Returns the raw stored angle, not the formatted label.
			return angle;
		}
		// Any mode not listed also yields null.
		return null;
	}

	@Override
	public Integer getAttributeFormulaInt(int mode) {
		// Both paths return null; no integer attribute is provided.
		if(!hasResults()) return null;
		if(mode == MeasureAttributeFunction.ATTACHMENTS){
			return null;
		}
		return null;
	}
	
	public static ArrayList<Integer> getMeasureAttributeFunctions(){
		// Returns null; callers must handle the missing list.
		return null;
	}
}
