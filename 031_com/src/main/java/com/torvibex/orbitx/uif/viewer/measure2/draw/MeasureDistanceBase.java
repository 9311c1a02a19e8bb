package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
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
 * class for measuring the distances, slope and slant of two measure points
 *
 */
public class MeasureDistanceBase extends MeasureControl {
    /** main class with results and other functionality */
    private MeasureManager measureManager;
    /** in which crs are the result values? */
    private String crs;
    /** object with results */
    private MeasureObject measureObject;
    // result labels
    /** key: id, value: label for results (for example with unit) */
    private HashMap<String, String> labels;
    /** is this measurement saved in a layer (set manually) */
    private boolean saved;
    /** utility class with editing functionality */
    private EditUtil editUtil;


    /**
     * constructor
     *
     * @param measureManager main class with results and other functionality
     */
    public MeasureDistanceBase( MeasureManager measureManager ) {
        // set fields
        this.measureManager = measureManager;
        // utility class with editing functionality
        this.editUtil = new EditUtil( this.measureManager, this, false );
        // set labels
        this.labels = new HashMap<String, String>();
    }

    /**
     * get type of measurement
     *
     * @return MeasureControlType.DISTANCE
     */
    @Override
    public int getType() {
        return MeasureControlType.DISTANCE;
    }

    /**
     * get measurement type of measurement
     *
     * @return measurement type
     */
    @Override
    public int getMeasureType() {
        return 5;
    }

    /**
     * get mode
     *
     * @return mode
     */
    @Override
    public int getMode() {
        return 8;
    }

    /**
     * get description
     *
     * @return title
     */
    @Override
    public String getDescription() {
        // The description is the same language-dependent text that getTitle returns.
        return getTitle();
    }

    /**
     * get title
     *
     * @return the name of this measurement (specifies also measurement mode)
     */
    public static String getTitle() {
        return Settings.getLanguage( "ext_panorama.measure.control.panel.title.distance.base" , "Distance Base" );
    }


    /**
     * measurement of this type accepts left click
     *
     * @return true because this measurement type accepts left click
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }


    /**
     * clear the results (if we started with new measurements, or a finished measurement is thrown away)
     */
    @Override
    public void clearResults( int viewInstanceId ) {
        // The view instance id is not used; results and the saved flag are reset regardless of
        // viewer. Resetting crs makes hasResults false.
        this.crs = null;
        this.measureObject = null;
        this.labels.clear();
        this.saved = false;
    }


    /**
     * get information to gui info panel
     *
     * @param error error from systematic measurement error
     * @param isSaved is current measurement saved already
     * @return labels
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties( double error, boolean isSaved ) {
        // Without results the same rows are built but left empty, so the panel keeps its layout.
        // The rows are the four values at indices 0 to 3, then the manager's linear reference and
        // center Z range rows, then the error row, then padding.
        if ( ! hasResults() ) {
            ArrayList<InfoProperty> infoList = new ArrayList<InfoProperty>();
            infoList.add( InfoProperty.createEmpty( Settings.getLanguage( "ext_panorama.measure.control.panel.label.distance.xy" , "Distance XY" ) ) ); // 0
            infoList.add( InfoProperty.createEmpty( Settings.getLanguage( "ext_panorama.measure.control.panel.label.distance.z" , "Distance Z" ) ) ); // 1
            infoList.add( InfoProperty.createEmpty( Settings.getLanguage( "ext_panorama.measure.control.panel.label.slope" , "Slope" ) ) ); // 2
            infoList.add( InfoProperty.createEmpty( Settings.getLanguage( "ext_panorama.measure.control.panel.label.slant" , "Slant" ) ) ); // 3
            // linear reference
            measureManager.addLinearReferenceInfoProperty( infoList, true );
            // displayed point cloud height
            this.measureManager.addCenterZRangeInfoProperty( infoList, true );
            // When saved, the error row is replaced by a default placeholder instead of being
            // dropped. This way the list length before padding does not depend on the saved state.
            if ( ! isSaved ) {
                infoList.add( InfoProperty.createEmpty( Settings.getLanguage( "ext_panorama.measure.control.panel.label.error" , "Error" ) ) );
            } else {
                infoList.add( InfoProperty.getDefaultInfoProperty() );
            }
            // fill with default property
            for ( int i = infoList.size() ; i < MeasureManager.MAX_LABELS_RESULT ; i++ ) {
                // Pads up to MeasureManager.MAX_LABELS_RESULT entries. If the list is already that
                // long or longer, nothing is added and nothing is removed.
                infoList.add( InfoProperty.getDefaultInfoProperty() );
            }
            return infoList;
        }
        // get labels
        String distanceXYString   = this.labels.get( "distanceXY" );
        // These keys must match the ones written in setLabels. HashMap.get gives null for a
        // missing key, and that null would be passed on as the value text.
        String distanceZString    = this.labels.get( "distanceZ" );
        String slopeString        = this.labels.get( "slope" );
        String slantString        = this.labels.get( "slant" );

        ArrayList<InfoProperty> infoList = new ArrayList<InfoProperty>();
        // The rows mirror the no-results branch index for index (0 to 3). Both distances take the
        // suffix of the manager's display unit, slope is shown in percent and slant in degrees.
        infoList.add( new InfoProperty( "distanceXY", Settings.getLanguage( "ext_panorama.measure.control.panel.label.distance.xy" , "Distance XY" ), distanceXYString, UnitManager.getSuffixUnit( measureManager.getDisplayUnit() ) ) ); // 0
        infoList.add( new InfoProperty( "distanceZ", Settings.getLanguage( "ext_panorama.measure.control.panel.label.distance.z" , "Distance Z" ), distanceZString, UnitManager.getSuffixUnit( measureManager.getDisplayUnit() ) ) ); // 1
        infoList.add( new InfoProperty( "slope", Settings.getLanguage( "ext_panorama.measure.control.panel.label.slope" , "Slope" ), slopeString, "%" ) ); // 2
        infoList.add( new InfoProperty( "slant", Settings.getLanguage( "ext_panorama.measure.control.panel.label.slant" , "Slant" ), slantString, "deg" ) ); // 3
        // linear reference
        measureManager.addLinearReferenceInfoProperty( infoList, false );
        // displayed point cloud height
        this.measureManager.addCenterZRangeInfoProperty( infoList, false );
        if ( ! isSaved ) {
            // The error is formatted with 3 decimals and an empty unit suffix, unlike the
            // distances.
            infoList.add( new InfoProperty( "errorXYZ", Settings.getLanguage( "ext_panorama.measure.control.panel.label.error" , "Error" ), Numbers.doubleToString( error, 3 ), "" ) );
        } else {
            infoList.add( InfoProperty.getDefaultInfoProperty() );
        }
        // fill with default property
        for ( int i = infoList.size() ; i < MeasureManager.MAX_LABELS_RESULT ; i++ ) {
            infoList.add( InfoProperty.getDefaultInfoProperty() );
        }
        return infoList;
    }


    /**
     * set labels
     */
    @Override
    public void setLabels() {
        // Clearing first drops labels from an earlier measurement. This method dereferences
        // measureObject in its last step, so it may only run after measureObject has been
        // assigned, as both callers here do.
        this.labels.clear();
        // XY
        double distanceXY       = MeasureObjectUtil.getDistanceXY( this.measureObject );
        // Distances are formatted by the manager with 3 decimals. The unit suffix is added
        // separately in getInfoProperties.
        String distanceXYString = this.measureManager.getUnitValue1( distanceXY, 3, false );
        this.labels.put( "distanceXY", distanceXYString );
        // Z
        double distanceZ       = MeasureObjectUtil.getDistanceZ( this.measureObject );
        String distanceZString = this.measureManager.getUnitValue1( distanceZ, 3, false );
        this.labels.put( "distanceZ", distanceZString );
        // Slope
        double dSlope = MeasureObjectUtil.getSlope( this.measureObject );
        String valueSlope = "/";
        // Slopes above 1000 are shown as "/" instead of a number. For example, 1000.0 is formatted
        // and 1000.001 gives "/". Because the test is <=, NaN and positive infinity also show "/".
        // Negative slopes of any size are still formatted.
        if ( dSlope <= 1000.0 ) {
            valueSlope = Numbers.doubleToString( dSlope, 3 );
        }
        this.labels.put( "slope", valueSlope );
        // Slant
        double dSlant = MeasureObjectUtil.getSlant( this.measureObject );
        // Slant has no range check; every value, including NaN, is formatted with 3 decimals.
        String valueSlant = Numbers.doubleToString( dSlant, 3 );
        this.labels.put( "slant", valueSlant );
        // bounds coordinate
        this.measureManager.setBoundsCoordinate( this.measureObject.getCRSCoordinateFromBounds() );

    }


    /**
     * check if we have already results
     * ( if this is true, then the measurement is done, in an viewer with orthonormal view it should still be possible to redraw the 2D measurement )
     *
     * @return if we have already measurement results that are in a persistent state (not keypoints)
     */
    @Override
    public boolean hasResults() {
        // Results exist exactly when crs is set. crs and measureObject are assigned together in
        // drawMeasurement and setNewSpatialObject and cleared together in clearResults, so the
        // methods below check this before touching measureObject.
        if ( this.crs != null ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * draw current measurement in viewer
     *  ( if hasResults() returns true, a complete measurement should be drawn, otherwise mouse movements or an incomplete measurement should be drawn )
     *
     * @param g2d the graphics2d object that will be used to draw the measurement
     * @param viewerComponent viewer component where the measurement is drawn
     * @param markerArray markers that are used for measurement
     * @param viewerMarkerArray markers in other viewers that are used for measurement (if another viewer is currently measuring)
     * @param drawProjection projection for drawing
     * @param drawCRS crs displayed in viewers
     * @param mouseMarker position where mouse is at this moment (this is not in markerArray, it is allowed to be null, if it is null we should not draw the mouse handle and the line between the last handle and the mouse)
     * @param mouseModel mouse point in current viewer coordinates
     * @param errorView if we should simulate errors (useful for demonstration)
     * @param isAlternativeSurfaceMeasurement if we should use the point with the largest z coordinate
     * @param noPreview if we should not draw a preview of the measurement (for measurements where we only want to draw the final one, square for example)
     */
    @Override
    public void drawMeasurement( Graphics2D g2d, ViewerComponent viewerComponent, PointMeasurement[] markerArray,
                                       ViewerMeasurement[] viewerMarkerArray, ViewProjection drawProjection, String drawCRS,
                                       OPoint3D mouseMarker, Point mouseModel, Rectangle windowView, GraphicAttributes graphicAttributes,
                                       boolean errorView, boolean isAlternativeSurfaceMeasurement, boolean noPreview ) {
        // With results, the stored object is transformed into the viewer's drawCRS on every call
        // and only the result of transformTo is drawn. this.measureObject itself is not
        // reassigned, so it stays in the internal crs. The XY label goes on the lowest line and
        // the Z label on the highest line, using keys filled by setLabels. The method returns at
        // the end of this branch, so markers and the mouse position are ignored once a measurement
        // exists.
        if ( hasResults() ) {
            // has results
            // get object line
            MeasureObject measureObjectDraw = this.measureObject.transformTo( drawCRS );
            // This one object in drawCRS feeds both lines and the point handles, so they are drawn
            // from the same coordinates.
            SpatialObject labelSelectedObject = measureObjectDraw.getObject();
            // lowest spatial line
            DrawGraphicsUtil.drawLowestSpatialLine( this.measureManager, labelSelectedObject, drawProjection, g2d, DrawUtil.getLabel( this.measureManager, this.labels, "distanceXY", 1 ), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels() );
            // highest spatial line
            DrawGraphicsUtil.drawHighestSpatialLine( this.measureManager, labelSelectedObject, drawProjection, g2d, DrawUtil.getLabel( this.measureManager, this.labels, "distanceZ", 1 ), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels() );
            // draw points
            DrawGraphicsUtil.drawSpatialPoints( labelSelectedObject, drawProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite() );
            // we are done here
            return;
        }
        // we have no results yet
        // we have markers?
        if ( markerArray.length == 2 ) {
            // we have 2 markers
            // world coordinates from visualization markers
            ArrayList<OPoint3D> displayPoints = DrawUtil.getWorldPositions( markerArray, drawCRS );
            // do we have 2 markers?
            if ( displayPoints.size() == 2 ) {
                // create measurement
                ArrayList<OPoint3D> sortPoint = DrawUtil.checkList( displayPoints );
                // The measurement is completed inside the draw call once two markers give two
                // world positions. If fewer positions come back, control falls through to the
                // preview drawing below. crs is set first because it is the target crs of the next
                // line. Setting it also makes hasResults true, so the redraw requested by
                // refresh(true) takes the results branch instead of building the object again.
                this.crs = MeasureManager.INTERN_CRS;
                // Points arrive in drawCRS and are stored in the internal crs. They first pass
                // through DrawUtil.checkList, so start and end are in the order checkList returns.
                // getPosition(true) and getPosition(false) later read that order as start and end.
                this.measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints( sortPoint, drawCRS, this.crs );
                // focus all views
                this.measureManager.focusAllViews( this.measureObject.getCRSCoordinateForFocusViews( this.measureManager ) );
                // set labels
                setLabels();
                // refresh
                this.measureManager.refresh( true );
                // we are done here
                return;
            }
        }
        // we have no results yet and no markers or not enough markers
        // is the measurement not done in a single viewer?
        if ( ! this.measureManager.isMeasureIn1Viewer() ) {
            // draw connection
            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers( viewerMarkerArray, drawProjection, g2d, mouseModel, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 2 );
            // draw handles
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers( viewerMarkerArray, drawProjection, g2d, windowView, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite() );
            // we are done here
            return;
        }
        // measurement in 1 viewer and no results yet
        // world coordinates from visualization markers
        ArrayList<OPoint3D> displayPoints = DrawUtil.getWorldPositions( markerArray, drawCRS );
        // mouse is in window?
        if ( ( mouseMarker != null ) && ( displayPoints.size() == 1 ) ) {
            // mouse is in window and we have 1 point

            // copy point so we will not change the original point
            OPoint3D fixPoint = displayPoints.get(0).copy( false );
            // check list with mouse point
            OPoint3D pointMouseDraw = DrawUtil.checkListMouse( displayPoints, mouseMarker );
            // draw lowest line
            DrawGraphicsUtil.drawLowestLineWhenMeasureIn1Viewer( displayPoints, drawProjection, g2d, pointMouseDraw, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke() );
            // draw highest line
            DrawGraphicsUtil.drawHighestLineWhenMeasureIn1Viewer( displayPoints, drawProjection, g2d, pointMouseDraw, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke() );
            // draw moving handle
            DrawGraphicsUtil.drawHandleImageWithWorldPosition( fixPoint, drawProjection, g2d, windowView, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite() );
            // we are done here
            return;
        }
        // mouse is not in window or we have not exactly 1 point
        if ( displayPoints.size() == 1 ) {
            // we have a point
            // draw handle image
            DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer( displayPoints, drawProjection, g2d, windowView, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite() );
            // we are done here
            return;
        }
    }


    /**
     * get crs of the results
     *
     * @return crs of the results, null if there are no results
     */
    @Override
    public String getCRS() {
        // Null until a measurement is completed or set; afterwards always
        // MeasureManager.INTERN_CRS.
        return this.crs;
    }


    /**
     * can the measurement be stopped?
     *
     * @return false
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }


    /**
     * is it possible to view measurement on 2D map?
     *
     * @return false
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }


    /**
     * get measure map2 actions for GUI
     *
     * @param map2DActionGUI actions for GUI where it will get actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions map2DActionGUI) {

    }


    /**
     * draw object in 2D map
     *
     * @param g2d graphics 2d
     * @param shapesVic shape marker in each viewer
     * @param finalDrawProjection projection to draw
     * @param toMap2Transformation window to 2D map transformation
     * @param mapPoint mouse point in 2D map
     * @param graphicAttributes graphics style attributes
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] shapesVic, ViewDefinition finalDrawProjection,
                                      AffineTransform toMap2Transformation, OPoint3D mapPoint, GraphicAttributes graphicAttributes) {
        // Same pattern as drawMeasurement: the stored object is transformed into the crs of the 2D
        // map projection for drawing only. Without results, the marker positions are drawn
        // instead, with mapPoint as the current mouse position.
        if ( hasResults() ) {
            // we have results
            // draw on 2D map
            // measure object, features
            MeasureObject measureObjectDraw = this.measureObject.transformTo( finalDrawProjection.getCRS() );
            // get Spatial object
            SpatialObject spatialObjectDraw = measureObjectDraw.getObject();
            // draw spatial line on 2D map
            DrawGraphicsUtil.drawSpatialLineOnMap2D( spatialObjectDraw, toMap2Transformation, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke() );
            // draw spatial object on 2D map
            DrawGraphicsUtil.drawSpatialObjectOnMap2D( spatialObjectDraw, toMap2Transformation, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite() );
        } else {
            // we have no results
            // transform in finalDrawProjection
            ArrayList<OPoint3D> displayPoints = DrawUtil.getWorldPositions( shapesVic, finalDrawProjection.getCRS() );
            // draw potential measure object points on 2D map
            DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D( displayPoints, toMap2Transformation, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), mapPoint, false );
        }
    }


    /**
     * get measure objects with results
     *
     * @return measure objects (1 for distance measurement)
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Checks measureObject directly rather than hasResults. No results gives null, not an
        // empty array, so callers must test for null.
        if ( this.measureObject == null ) {
            return null;
        } else {
            return new MeasureObject[]{ this.measureObject };
        }
    }


    /**
     * get spatial object with measurement points
     *
     * @param saveCRS to which crs transform measure objects before saving (null if no transformation is necessary)
     * @return measure object or null if we have no results
     */
    @Override
    public MeasureObject getSpatialObject( String saveCRS ) {
        if ( hasResults() ) {
            // The object is converted into saveCRS through MeasureObjectUtil; per the parameter
            // contract, a null saveCRS means no transformation.
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine( this.measureObject, saveCRS );
        } else {
            return null;
        }
    }


    /**
     * get spatial object with measurement points
     *
     * @param layerType layer type (ignored)
     * @param saveCRS crs to save (ignored)
     * @return null
     */
    @Override
    public MeasureObject getSpatialObject2( int layerType, String saveCRS ) {
        // This measurement offers no second spatial object; both parameters are ignored.
        return null;
    }


    /**
     * get list of spatial object for saving in layers, several
     * @return measure object or null if we have no results
     *
     * @param layerType layer where user wants to save the measures (0: classic shapes layer, 1: measure layer)
     * @param saveCRS to which crs transform measure objects before saving (null if no transformation is necessary)
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects( int layerType, String saveCRS ) {
        if ( hasResults() ) {
            // layerType is not passed on, so the returned list does not depend on the target layer
            // type.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine( this.measureObject, saveCRS );
        } else {
            return null;
        }
    }


    /**
     * get list of spatial objects out of feature array
     *
     * @return array list with spatial objects, for manual segmentation
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }


    /**
     * see if the measures from 2 different viewers can be used for measurement in the same crs
     *
     * @param viewerMeasureList measurements in different viewers
     * @return can measurement be done
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasureList) {
        // Only the number of viewer measurements is checked. Two or more pass, and an empty or
        // single-entry list fails. Their crs and positions are not compared.
        if ( viewerMeasureList.size() >= 2 ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * can we replace measure handle (that means can the mouse position be used on an already existing measure handle)
     *
     * @param viewerComponent viewer where to replace pixel
     * @param viewerMarkerArray markers that are used for measurement
     * @param e mouse event with mouse position, etc
     * @return is replacing the handle possible
     */
    @Override
    public boolean canReplaceMeasureHandle( ViewerComponent viewerComponent, ViewerMeasurement[] viewerMarkerArray, MouseEvent e ) {
        // Handle moving is delegated to the EditUtil created in the constructor for this control.
        return this.editUtil.canReplaceMeasureHandle( viewerComponent, viewerMarkerArray, e );
    }


    /**
     * replace measure handle (but with mouse position)
     *
     * @param viewerComponent viewer where to replace pixel
     * @param viewerMarkerArray markers that are used for measurement
     * @param e  mouse event with mouse position, etc
     */
    @Override
    public void replaceMeasureHandle( ViewerComponent viewerComponent, ViewerMeasurement[] viewerMarkerArray, MouseEvent e ) {
        this.editUtil.replaceMeasureHandle( viewerComponent, viewerMarkerArray, e );
    }


    /**
     * can remove measure handle
     *
     * @param viewerComponent viewer where to remove pixel
     * @param e mouse event with mouse position, etc
     * @return is remove pixel possible
     */
    @Override
    public boolean canRemoveMeasureHandle( ViewerComponent viewerComponent, MouseEvent e ) {
        // Handles of this measurement cannot be removed, which keeps the two points the distance
        // is built from.
        return false;
    }


    /**
     * remove measure handle
     *
     * @param viewerComponent viewer where to remove pixel
     * @param e mouse event with mouse position, etc
     */
    @Override
    public void removeMeasureHandle( ViewerComponent viewerComponent, MouseEvent e ) {

    }


    /**
     * can the measurement be closed and stopped after the last picture positions were measured by a double click
     *
     * @param markerList point list with single measure points
     * @return may point on last handle be added through double click and should measure be closed afterwards
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick( List<PointMeasurement> markerList ) {
        // A double click never ends this measurement; it completes once two markers exist, as
        // drawMeasurement shows.
        return false;
    }


    /**
     * we are above an potential handle segment position?
     *
     * @param viewerComponent viewer where to closest pixel is searched
     * @param markerData markers that are used for measurement
     * @param e mouse event with mouse position, etc
     * @return is any pixel on handles segment
     */
    @Override
    public boolean aboveLineSegment( ViewerComponent viewerComponent, ViewerMeasurement[] markerData, MouseEvent e ) {
        // Points cannot be inserted into the segment, so the mouse is never reported above it.
        return false;
    }


    /**
     * can we add pixel in segment
     *
     * @param map viewer where to add pixel
     * @param markerData markers that are used for measurement
     * @param e mouse event with mouse position, etc
     * @return is added pixel in segment
     */
    @Override
    public boolean addPointWhenAboveLineSegment( MapViewer map, ViewerMeasurement[] markerData, MouseEvent e ) {
        // Inserting a point is never done here; always false.
        return false;
    }


    /**
     * after the data was saved in a layer, this method will be called
     */
    @Override
    public void setSaved() {
        // clearResults also resets this flag, so a new measurement starts unsaved.
        this.saved = true;
    }


    /**
     * clear the saved state (for example if a new measurement needs to be made)
     */
    @Override
    public void clearSaved() {
        this.saved = false;
    }


    /**
     * is this measurement saved in a layer?
     *
     * @return is saved
     */
    @Override
    public boolean isSaved() {
        return this.saved;
    }


    /**
     * set new measurement in measure control
     *
     * @param crs     crs for spatial object that was created
     * @param spatialObject spatial object that was created
     */
    @Override
    public void setNewSpatialObject( String crs, SpatialObject spatialObject ) {
        // Only SpatialLine input is taken. Any other type, including null, leaves the current
        // results and labels unchanged.
        if ( spatialObject instanceof SpatialLine ) {
            // The stored crs is always the internal one. The crs parameter is only the source crs
            // of the given line.
            this.crs = MeasureManager.INTERN_CRS;
            this.measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine( (SpatialLine)spatialObject, crs, this.crs );
            // set labels
            setLabels();
        }
    }


    /**
     * tells measure control that specific options where changed by user
     */
    @Override
    public void changedMeasureOptions() {

    }


    /**
     * get display box for selection in point cloud 3D
     *
     * @param crs display crs
     * @return display box
     */
    @Override
    public SpatialBox getDisplayBox( String crs ) {
        return null;
    }


    /**
     * set display box so it will be displayed correctly with measurement in point cloud 3d selection panel
     *
     * @param displayBox display box to set
     */
    @Override
    public void setDisplayBox( SpatialBox displayBox ) {

    }


    /**
     * create point cloud selection spatial object, selects points that are inside the measured object
     */
    @Override
    public void createPointCloudSelection() {

    }


    /**
     * get display handles for point cloud 3D
     *
     * @param crs display crs
     * @return display handles
     */
    @Override
    public DisplayHotspotList getDisplayHandles( String crs ) {
        return null;
    }


    /**
     * get pixel points (points on the lines)
     *
     * @return pixel points
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }


    /**
     * get attribute formula (to get the script for attributes)
     *
     * @param attFuncId attribute function id, for identifying which function to use
     * @param crsView display crs
     * @param viewer viewer where measure is done
     * @return value or null if there is no value
     */
    @Override
    public Double getAttributeFormula(int attFuncId, String crsView, MapViewer viewer) {
        // Without results every id returns null. With results, start point ids read position true
        // and end point ids read position false. Ids 17 and 27 pass the point's Z in crsView to
        // the ground height lookup. The length ids use INTERN_CRS, the crs measureObject is stored
        // in. The linear reference and center Z range ids are answered by the manager, not by this
        // measurement. Listed ids without a return statement, and any unlisted id, fall through to
        // the final null.
        if ( ! hasResults() ) {
            return null;
        }
        // attribute is double
        if ( attFuncId == MeasureAttributeFunction.POINT1_X ) {
            // startpoint
            // point X
            return new Double( DisplayCRSUtil.getPointX( this.crs, MeasureObjectUtil.getPosition( this.measureObject, true ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT1_Y ) {
            // startpoint
            // point Y
            return new Double( DisplayCRSUtil.getPointY( this.crs, MeasureObjectUtil.getPosition( this.measureObject, true ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT1_Z ) {
            // startpoint
            // point Z
            return new Double( DisplayCRSUtil.getPointZ( this.crs, MeasureObjectUtil.getPosition( this.measureObject, true ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT ) {
            // startpoint
            // point ground height
            return DrawUtil.getGroundHeight( viewer, DisplayCRSUtil.getPointZ( this.crs, MeasureObjectUtil.getPosition( this.measureObject, true ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT2_X ) {
            // endpoint
            // point X
            return new Double( DisplayCRSUtil.getPointX( this.crs, MeasureObjectUtil.getPosition( this.measureObject, false ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT2_Y ) {
            // endpoint
            // point Y
            return new Double( DisplayCRSUtil.getPointY( this.crs, MeasureObjectUtil.getPosition( this.measureObject, false ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT2_Z ) {
            // endpoint
            // point Z
            return new Double( DisplayCRSUtil.getPointZ( this.crs, MeasureObjectUtil.getPosition( this.measureObject, false ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT ) {
            // endpoint
            // point ground height
            return DrawUtil.getGroundHeight( viewer, DisplayCRSUtil.getPointZ( this.crs, MeasureObjectUtil.getPosition( this.measureObject, false ), crsView ) );
        } else if ( attFuncId == MeasureAttributeFunction.DISTANCE_XYZ ) {
            // object
            // distance XYZ
            return MeasureObjectUtil.getDistanceXYZ( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.DISTANCE_XY ) {
            // object
            // distance XY
            return MeasureObjectUtil.getDistanceXY( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.DISTANCE_X ) {
            // object
            // distance X
            return MeasureObjectUtil.getDistanceX( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.DISTANCE_Y ) {
            // object
            // distance Y
            return MeasureObjectUtil.getDistanceY( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.DISTANCE_Z ) {
            // object
            // distance Z
            return MeasureObjectUtil.getDistanceZ( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.LENGTH_XYZ ) {
            // object
            // length XYZ
            return MeasureObjectUtil.getLengthXYZ( this.measureObject, MeasureManager.INTERN_CRS );
        } else if ( attFuncId == MeasureAttributeFunction.LENGTH_XY ) {
            // object
            // length XY
            return MeasureObjectUtil.getLengthXY( this.measureObject, MeasureManager.INTERN_CRS );
        } else if ( attFuncId == MeasureAttributeFunction.LENGTH_Z ) {
            // object
            // length Z
            return MeasureObjectUtil.getLengthZ( this.measureObject, MeasureManager.INTERN_CRS );
        } else if ( attFuncId == MeasureAttributeFunction.AREA_XYZ ) {
            // object
            // area XY
            return null;
        } else if ( attFuncId == MeasureAttributeFunction.AREA_XY ) {
            // object
            // volume
            return null;
        } else if ( attFuncId == MeasureAttributeFunction.SLOPE ) {
            // object
            // slope
            return MeasureObjectUtil.getSlope( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.SLANT ) {
            // object
            // slant
            return MeasureObjectUtil.getSlant( this.measureObject );
        } else if ( attFuncId == MeasureAttributeFunction.DISTANCE_OVER_CURVE ) {
            // object
            // angle
            return null;
        } else if ( attFuncId == MeasureAttributeFunction.CLEARANCE ) {
            // object
            // bearing / view angle
            return null;
        } else if ( attFuncId == MeasureAttributeFunction.SPAN ) {
            // object
            // combined view angle
            return null;
        } else if ( attFuncId == MeasureAttributeFunction.LREF_LENGTH ) {
            // object
            // linear reference length
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if ( attFuncId == MeasureAttributeFunction.WIDTH_RAIL ) {
            // object
            // linear reference distance start 2D
        } else if ( attFuncId == MeasureAttributeFunction.LENGTH_XYZ_2 ) {
            // object
            // linear reference distance end 2D
        } else if ( attFuncId == MeasureAttributeFunction.LENGTH_XY_2 ) {
            // object
            // linear reference distance start 3D
        } else if ( attFuncId == MeasureAttributeFunction.LENGTH_Z_2 ) {
            // object
            // linear reference distance end 3D
        } else if ( attFuncId == MeasureAttributeFunction.RADIUS_CIRCLE ) {
            // object
            // linear reference timestamp start
        } else if ( attFuncId == MeasureAttributeFunction.CENTER_POINT_X ) {
            // object
            // linear reference timestamp end
        } else if ( attFuncId == MeasureAttributeFunction.CENTER_POINT_Y ) {
            // object
            // linear video section (start and end)
        } else if ( attFuncId == MeasureAttributeFunction.CENTER_POINT_Z ) {
            // object
            // linear meta section (start and end)
        } else if ( attFuncId == MeasureAttributeFunction.LREF_DISTANCE_XYZ ) {
            // object
            // linear reference distance XYZ
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if ( attFuncId == MeasureAttributeFunction.LREF_DISTANCE_XY ) {
            // object
            // linear reference distance XY
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if ( attFuncId == MeasureAttributeFunction.LREF_DISTANCE_Z ) {
            // object
            // linear reference distance Z
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if ( attFuncId == MeasureAttributeFunction.LREF_TIMESTAMP ) {
            // object
            // linear reference timestamp
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if ( attFuncId == MeasureAttributeFunction.CENTER_Z_RANGE ) {
            // object
            // center Z range
            return measureManager.getCenterZRangeAttributeFormula();
        } else if ( attFuncId == MeasureAttributeFunction.CENTER_Z_MIN ) {
            // object
            // center Z min
            return measureManager.getCenterZMinAttributeFormula();
        } else if ( attFuncId == MeasureAttributeFunction.CENTER_Z_MAX ) {
            // object
            // center Z max
            return measureManager.getCenterZMaxAttributeFormula();
        } else if ( attFuncId == MeasureAttributeFunction.POINT3_X ) {
            // object
            // triangle area
        } else if ( attFuncId == MeasureAttributeFunction.POINT4_X ) {
            // object
            // triangle perimeter
        } else if ( attFuncId == MeasureAttributeFunction.POINT5_X ) {
            // object
            // triangle side a
        } else if ( attFuncId == MeasureAttributeFunction.POINT6_X ) {
            // object
            // triangle side b
        } else if ( attFuncId == MeasureAttributeFunction.POINT7_X ) {
            // object
            // triangle side c
        } else if ( attFuncId == MeasureAttributeFunction.POINT8_X ) {
            // object
            // triangle inscribed radius
        } else if ( attFuncId == MeasureAttributeFunction.POINT9_X ) {
            // object
            // triangle circumscribing radius
        } else if ( attFuncId == MeasureAttributeFunction.POINT10_X ) {
            // object
            // quadrilateral area
        } else if ( attFuncId == MeasureAttributeFunction.POINT11_X ) {
            // object
            // quadrilateral perimeter
        } else if ( attFuncId == MeasureAttributeFunction.POINT12_X ) {
            // object
            // quadrilateral side a
        } else if ( attFuncId == MeasureAttributeFunction.POINT13_X ) {
            // object
            // quadrilateral side b
        } else if ( attFuncId == MeasureAttributeFunction.POINT14_X ) {
            // object
            // quadrilateral side c
        } else if ( attFuncId == MeasureAttributeFunction.POINT15_X ) {
            // object
            // quadrilateral side d
        } else if ( attFuncId == MeasureAttributeFunction.POINT16_X ) {
            // object
            // quadrilateral diagonal 1
        } else if ( attFuncId == MeasureAttributeFunction.POINT17_X ) {
            // object
            // quadrilateral diagonal 2
        } else if ( attFuncId == MeasureAttributeFunction.POINT18_X ) {
            // object
            // quadrilateral rotation rectangle OBB horizontal width
        } else if ( attFuncId == MeasureAttributeFunction.POINT19_X ) {
            // object
            // quadrilateral rotation rectangle OBB horizontal height
        } else if ( attFuncId == MeasureAttributeFunction.POINT20_X ) {
            // object
            // pipe diameter
        } else if ( attFuncId == MeasureAttributeFunction.POINT3_Y ) {
            // object
            // pipe area 2D
        } else if ( attFuncId == MeasureAttributeFunction.POINT4_Y ) {
            // object
            // pipe material thickness
        } else if ( attFuncId == MeasureAttributeFunction.POINT5_Y ) {
            // object
            // pipe volume 2D
        } else if ( attFuncId == MeasureAttributeFunction.POINT6_Y ) {
            // start
            // absolute point height 1
            // feet (ft)
        } else if ( attFuncId == MeasureAttributeFunction.POINT7_Y ) {
            // end
            // absolute point height 1
            // feet (ft)
        } else if ( attFuncId == MeasureAttributeFunction.POINT8_Y ) {
            // object
            // absolute point difference 1
            // feet (ft)
        } else if ( attFuncId == MeasureAttributeFunction.POINT9_Y ) {
            // start
            // absolute point height 2
            // yard (yd)
        } else if ( attFuncId == MeasureAttributeFunction.POINT10_Y ) {
            // end
            // absolute point height 2
            // yard (yd)
        } else if ( attFuncId == MeasureAttributeFunction.POINT11_Y ) {
            // object
            // absolute point difference 2
            // yard (yd)
        } else if ( attFuncId == MeasureAttributeFunction.POINT12_Y ) {
            // start
            // absolute point height 3
            // mile (mi)
        } else if ( attFuncId == MeasureAttributeFunction.POINT13_Y ) {
            // end
            // absolute point height 3
            // mile (mi)
        } else if ( attFuncId == MeasureAttributeFunction.POINT14_Y ) {
            // object
            // absolute point difference 3
            // mile (mi)
        } else if ( attFuncId == MeasureAttributeFunction.POINT15_Y ) {
            // start
            // absolute point height 4
            // millimeter (mm)
        } else if ( attFuncId == MeasureAttributeFunction.POINT16_Y ) {
            // end
            // absolute point height 4
            // millimeter (mm)
        } else if ( attFuncId == MeasureAttributeFunction.POINT17_Y ) {
            // object
            // absolute point difference 4
            // millimeter (mm)
        } else if ( attFuncId == MeasureAttributeFunction.POINT18_Y ) {
            // start
            // absolute point height 5
            // centimeter (cm)
        } else if ( attFuncId == MeasureAttributeFunction.POINT19_Y ) {
            // end
            // absolute point height 5
            // centimeter (cm)
        } else if ( attFuncId == MeasureAttributeFunction.POINT20_Y ) {
            // object
            // absolute point difference 5
            // centimeter (cm)
        } else if ( attFuncId == MeasureAttributeFunction.POINT3_Z ) {
            // start
            // absolute point height 6
            // inch (in)
        } else if ( attFuncId == MeasureAttributeFunction.POINT4_Z ) {
            // end
            // absolute point height 6
            // inch (in)
        } else if ( attFuncId == MeasureAttributeFunction.POINT5_Z ) {
            // object
            // absolute point difference 6
            // inch (in)
        } else if ( attFuncId == MeasureAttributeFunction.POINT6_Z ) {
            // start
            // absolute point height 7
            // scale 1 to 1.25
        } else if ( attFuncId == MeasureAttributeFunction.POINT7_Z ) {
            // end
            // absolute point height 7
            // scale 1 to 1.25
        } else if ( attFuncId == MeasureAttributeFunction.POINT8_Z ) {
            // object
            // absolute point difference 7
            // scale 1 to 1.25
        } else if ( attFuncId == MeasureAttributeFunction.POINT9_Z ) {
            // start
            // absolute point height 8
            // scale 1 to 5
        } else if ( attFuncId == MeasureAttributeFunction.POINT10_Z ) {
            // end
            // absolute point height 8
            // scale 1 to 5
        } else if ( attFuncId == MeasureAttributeFunction.POINT11_Z ) {
            // object
            // absolute point difference 8
            // scale 1 to 5
        } else if ( attFuncId == MeasureAttributeFunction.POINT12_Z ) {
            // start
            // absolute point height 9
            // scale 1 to 10
        } else if ( attFuncId == MeasureAttributeFunction.POINT13_Z ) {
            // end
            // absolute point height 9
            // scale 1 to 10
        } else if ( attFuncId == MeasureAttributeFunction.POINT14_Z ) {
            // object
            // absolute point difference 9
            // scale 1 to 10
        } else if ( attFuncId == MeasureAttributeFunction.POINT15_Z ) {
            // start
            // absolute point height 10
            // scale 1 to 50
        } else if ( attFuncId == MeasureAttributeFunction.POINT16_Z ) {
            // end
            // absolute point height 10
            // scale 1 to 50
        } else if ( attFuncId == MeasureAttributeFunction.POINT17_Z ) {
            // object
            // absolute point difference 10
            // scale 1 to 50
        } else if ( attFuncId == MeasureAttributeFunction.POINT18_Z ) {
            // start
            // absolute point height 11
            // scale 1 to 100
        } else if ( attFuncId == MeasureAttributeFunction.POINT19_Z ) {
            // end
            // absolute point height 11
            // scale 1 to 100
        } else if ( attFuncId == MeasureAttributeFunction.POINT20_Z ) {
            // object
            // absolute point difference 11
            // scale 1 to 100
        } else if ( attFuncId == MeasureAttributeFunction.ANGLE ) {
            // object
            // number of points
        }
        // Reached by every id that has no value for a distance measurement.
        return null;
    }


    /**
     * get attribute formula (to get the script for attributes)
     *
     * @param attFuncId attribute function id, for identifying which function to use
     * @return value or null if there is no value
     */
    @Override
    public Integer getAttributeFormulaInt(int attFuncId) {
        // Every path returns null, with or without results; id 137 has no segment count here.
        if ( ! hasResults() ) {
            return null;
        }
        if ( attFuncId == MeasureAttributeFunction.ATTACHMENTS ) {
            // object
            // segments count
            return null;
        }
        return null;
    }


    /**
     * get measure attribute functions
     *
     * @return measure attribute functions
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {

        // Returns null rather than a list, so callers must test for null.
        return null;
    }

}
