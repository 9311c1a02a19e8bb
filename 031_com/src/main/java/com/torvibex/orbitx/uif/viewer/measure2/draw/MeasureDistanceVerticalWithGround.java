/*
 * Implements a measurement control for a vertical distance: a line from a picked point to a second
 * point, shown in 3D viewers and on the 2D map. drawMeasurement and drawOnMap2D work as a small
 * state machine. With one picked point they draw a preview and record the picked coordinates in
 * crsCoordinates. Once a second point is available they build measureObject in the internal CRS,
 * set crs, focus the views, fill the labels and refresh, and from then on hasResults is true and
 * every drawing, info and attribute call reads measureObject. canReplaceMeasureHandle and
 * replaceMeasureHandle share the measureHandle index to drag a line end, and the static draw and
 * cursor methods render or hit-test a saved line's tag, icon and hyperlink label through the
 * shared getTagSpatialBounds pixel box.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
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
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.Settings;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Vertical distance with ground measurement
 */
public class MeasureDistanceVerticalWithGround extends MeasureControl {

    /**
     * Shared manager for unit formatting, tag images, view focusing, info rows and repaint; the
     * static helpers take a manager as a parameter instead of reading this field.
     */
    private MeasureManager manager;

    /**
     * Current crs.
     */
    private String crs;
    /**
     * The finished measurement line, kept in crs; null until two points are resolved or
     * setNewSpatialObject receives a SpatialLine, and reset to null by clearResults.
     */
    private MeasureObject measureObject;
    /**
     * Preview points from the one-point stage, each tagged with the viewer CRS it was picked in so
     * later frames can transform it into another view's CRS; it holds one point, or two when a
     * point above the pick was found under the mouse.
     */
    private ArrayList<CRSCoordinate> crsCoordinates;
    /**
     * Formatted result strings keyed by name; setLabels writes only the key distanceZ, which
     * getInfoProperties and the line label read back.
     */
    private HashMap<String, String> labels;
    /**
     * Set by setSaved, cleared by clearSaved, clearResults and every handle drag in
     * replaceMeasureHandle.
     */
    private boolean saved;
    /**
     * Index of the handle hit by the last canReplaceMeasureHandle call, -1 when none;
     * replaceMeasureHandle treats 0 as the end that moves in X and Y and any other value as the
     * end that changes only in Z.
     */
    private int measureHandle;

    /**
     * Starts with no result: crs and measureObject stay null, so hasResults is false until a
     * measurement completes or a line is supplied through setNewSpatialObject.
     */
    public MeasureDistanceVerticalWithGround(MeasureManager manager) {
        this.manager = manager;
        this.crsCoordinates = new ArrayList<>();
        this.labels = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.DISTANCE;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 23;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the title can be read without an instance; the English text is passed as the
     * second argument to the language lookup for this key.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.vertical.with.ground", "Vertical Distance with Ground");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Resets the result, the preview points, the labels and the saved flag, so hasResults turns
     * false and the next draw starts again at the picking stage; measureHandle and the id argument
     * are not touched.
     */
    @Override
    public void clearResults(int id) {
        crs = null;
        measureObject = null;
        crsCoordinates.clear();
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXY, boolean decimals) {
        if(!hasResults()){
            ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));
            // The boolean argument is true in the empty layout and false once a result exists,
            // matching the empty and filled distance row.
            manager.addLinearReferenceInfoProperty(infos, true);
            manager.addCenterZRangeInfoProperty(infos, true);
            // decimals false shows the error row and decimals true puts a placeholder in its
            // place, so the row count is the same either way.
            if(!decimals){
                infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }
            else{
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads only: a list already at MAX_LABELS_RESULT or longer is returned as is. For
            // example, with four rows built and a maximum of six, two defaults are appended.
            int count = infos.size();
            while(count < MeasureManager.MAX_LABELS_RESULT){
                count++;
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            return infos;
        }
        // Reads the string setLabels stored; if setLabels has not run since the last clear, this
        // is null.
        String distance = labels.get("distanceZ");
        ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
        // The unit suffix is taken from the manager's current display unit each time the panel is
        // built.
        infos.add(new InfoProperty("distanceZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"), distance, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        manager.addLinearReferenceInfoProperty(infos, false);
        manager.addCenterZRangeInfoProperty(infos, false);
        if(!decimals){
            // errorXY comes straight from the caller and is formatted with precision argument 3
            // and an empty unit.
            infos.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(errorXY, 3), ""));
        }
        else{
            infos.add(InfoProperty.getDefaultInfoProperty());
        }
        int count = infos.size();
        while(count < MeasureManager.MAX_LABELS_RESULT){
            count++;
            infos.add(InfoProperty.getDefaultInfoProperty());
        }
        return infos;
    }

    @Override
    public void setLabels() {
        labels.clear();
        double distanceZ = MeasureObjectUtil.getDistanceZ(measureObject);
        // The manager formats the raw Z distance with precision argument 3; the info panel and the
        // drawn line label show this string, not the number.
        String labelDistance = manager.getUnitValue1(distanceZ, 3, false);
        labels.put("distanceZ", labelDistance);
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Asks the measure object for a focus coordinate and lets the manager point all views at it;
     * it runs only when a measurement completes, before setLabels.
     */
    private void focusViews() {
        CRSCoordinate focus = measureObject.getCRSCoordinateForFocusViews(manager);
        manager.focusAllViews(focus);
    }

    @Override
    public boolean hasResults() {
        if(crs != null){
            return true;
        }
        return false;
    }

    /**
     * Measures the tag string with the tag font and caches the bounds in attributes, so a later
     * getTextTagBounds call without graphics, as in the cursor hit tests, can reuse it. The
     * FontRenderContext has no transform, no antialiasing and no fractional metrics.
     */
    private static void updateTagBounds(Graphics2D graphics, String stringTag, GraphicAttributes attributes) {
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds = Fonts.getStringBounds(stringTag, attributes.getTagFont(), frc, graphics);
        attributes.setTagBounds(bounds);
    }

    /**
     * With a graphics context the bounds are measured fresh and cached. With null, the bounds
     * cached by the last draw are used, and they are measured from the font alone only when
     * nothing is cached yet.
     */
    private static Rectangle2D getTextTagBounds(Graphics2D graphics, GraphicAttributes attributes) {
        String stringTag = attributes.getTextTag();
        Font font = attributes.getTagFont();
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds = null;
        if(graphics == null){
            bounds = attributes.getTagBounds();
            if(bounds == null){
                bounds = font.getStringBounds(stringTag, frc);
            }
        }
        else{
            bounds = Fonts.getStringBounds(stringTag, font, frc, graphics);
            attributes.setTagBounds(bounds);
        }
        return bounds;
    }

    /**
     * Get spatial bounds of text tag and/or image tag with world position x, y in pixel.
     * @param cursor If "true" the bounds reach down to y.
     */
    private static SpatialBounds getTagSpatialBounds(MeasureManager manager, Graphics2D graphics, double x, double y, GraphicAttributes attributes, boolean cursor) {
        // Combined text and image tag: the box height is the larger of the text height and the
        // image height, and its width is the text width plus the image width, centered on x.
        if(attributes.hasTextTag() && attributes.hasImageTagUrl()){
            Rectangle2D stringBounds = getTextTagBounds(graphics, attributes);
            double widthTag = stringBounds.getHeight();
            double widthText = stringBounds.getWidth();
            double widthImage = 0;
            double widthImg = 0;
            Image image = manager.getUrlImage(attributes.getImageTagUrl());
            // When the image cannot be obtained, both image sizes stay 0 and the box is sized by
            // the text alone.
            if(image != null){
                widthImage = image.getHeight(null);
                widthImg = image.getWidth(null);
            }
            double width = Math.max(widthTag, widthImage);
            double textsize = widthText + widthImg;
            double margin = width/4;
            double textsizemargin = textsize/2;
            // Integer division, so a text size of 22 gives 5. The non-cursor box is lifted by this
            // amount.
            int widthFontRotation = (attributes.getTextSizeTag()/4);
            // Worked case: text 40 by 12, image 16 by 16 and text size 20 give width 16, textsize
            // 56, margin 4 and widthFontRotation 5. The box spans x-28 to x+28, and y-20 to y with
            // cursor or y-17 to y-5 without.
            if(cursor){
                return SpatialBounds.fromXY(x - textsizemargin, y - width - margin, x + textsizemargin, y);
            }
            return SpatialBounds.fromXY(x - textsizemargin, y - width + margin - widthFontRotation, x + textsizemargin, y - widthFontRotation);
        }
        // Text-only tag: for text 40 wide and 12 high, margin is 3 and the half width is 20. The
        // box is x-20 to x+20 by y-15 to y-3, or y-15 to y with cursor.
        if(attributes.hasTextTag()){
            Rectangle2D stringBounds = getTextTagBounds(graphics, attributes);
            double widthTag = stringBounds.getHeight();
            double widthText = stringBounds.getWidth();
            double margin = widthTag/4;
            double textsizemargin = widthText/2;
            if(cursor){
                return SpatialBounds.fromXY(x - textsizemargin, y - widthTag - margin, x + textsizemargin, y);
            }
            return SpatialBounds.fromXY(x - textsizemargin, y - widthTag - margin, x + textsizemargin, y - margin);
        }
        // Image-only tag: a 16 by 16 image gives margin 4 and half width 8, so the box is x-8 to
        // x+8 by y-14 to y for either cursor value.
        if(attributes.hasImageTagUrl()){
            Image image = manager.getUrlImage(attributes.getImageTagUrl());
            if(image != null){
                double widthImage = image.getHeight(null);
                double widthImg = image.getWidth(null);
                double margin = widthImage/4;
                double textsizemargin = widthImg/2;
                return SpatialBounds.fromXY(x - textsizemargin, y - widthImage + margin  - 2, x + textsizemargin, y);
            }
        }
        // Fallback when there is no tag or the image cannot be obtained: the default point box
        // from DrawUtil around x and y.
        return DrawUtil.getExtendSpatialBoundsPoint(x, y);
    }

    /**
     * Hit-tests a saved line in a 3D view. Only the line's end read with getPosition(line, false)
     * is projected to pixels, and the cursor must lie inside the tag box or the default point box
     * around it. The result is false for anything but a SpatialLine, when canHovering rejects the
     * position, or when the point does not project.
     */
    public static boolean cursorSpatialObject(MeasureManager manager, ViewProjection viewProjection, OPoint3D position, SpatialObject object, Point cursorPosition, GraphicAttributes attributes) {
        if(object instanceof SpatialLine){
            if(!DrawUtil.canHovering(position, object)){
                return false;
            }
            SpatialLine line = (SpatialLine) object;
            OPoint3D positionNormal = DrawUtil.getPosition(line, false);
            OPoint3D inPixel = DrawUtil.getPixel(viewProjection, positionNormal);
            if(inPixel != null){
                if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                    // graphics is null here, so the tag box uses the bounds cached while the line
                    // was last drawn.
                    SpatialBounds bounds = getTagSpatialBounds(manager, null, inPixel.getX(), inPixel.getY(), attributes, false);
                    return bounds.containsXY(cursorPosition.getX(), cursorPosition.getY());
                }
                else{
                    SpatialBounds bounds = DrawUtil.getExtendSpatialBoundsPoint(inPixel.getX(), inPixel.getY());
                    return bounds.containsXY(cursorPosition.getX(), cursorPosition.getY());
                }
            }
        }
        return false;
    }

    /**
     * Draws a saved line as a dashed outline, then its tag at the line's end, and then, depending
     * on the arguments, a hover box when swing is true, a hotspot entry when list is given, a
     * tooltip at inMouse and a hyperlink label. The tag is drawn first, so the bounds cached by
     * updateTagBounds are fresh when the hover and hotspot boxes are computed.
     */
    public static void drawSpatialObject(MeasureManager manager, Graphics2D graphics, ViewProjection viewProjection, SpatialObject object, Rectangle bounds, GraphicAttributes attributes, boolean swing, DisplayHotspotHandler displayHotspotHandler, String hyperlinkUrl, DisplayHotspotList list, Point inMouse) {
        if(object instanceof SpatialLine){
            SpatialLine line = (SpatialLine) object;
            DrawGraphicsUtil.drawSpatialLineDashed(line, viewProjection, graphics, attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag());
            String stringTag = "";
            Image image = null;
            if(attributes.hasTextTag()){
                String textTag = attributes.getTextTag();
                if(textTag != null){
                    // The tag text is used only if it is non-blank after trimming; a
                    // whitespace-only tag leaves stringTag empty, and the tag is then drawn only
                    // when an image is available.
                    if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                        stringTag = textTag.toString();
                    }
                }
            }
            if(attributes.hasImageTagUrl()){
                image = manager.getUrlImage(attributes.getImageTagUrl());
            }
            // Nothing is drawn for the tag when there is neither usable text nor an image.
            if(Strings.getLength(stringTag) > 0 || image != null){
                if(attributes.hasTextTag()){
                    updateTagBounds(graphics, stringTag, attributes);
                }
                // Anchored at the same end position that the hit tests project, so the drawn tag,
                // the hover box and the hotspot line up.
                DrawGraphicsUtil.drawTextTag(graphics, viewProjection, DrawUtil.getPosition(line, false), stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
            }
            OPoint3D position = null;
            // position is assigned inside the condition; the hover box is drawn only when swing is
            // true and the point projects to a pixel.
            if(swing && (position = DrawUtil.getPixel(viewProjection, DrawUtil.getPosition(line, false))) != null){
                if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                    SpatialBounds spatialBounds = getTagSpatialBounds(manager, graphics, position.getX(), position.getY(), attributes, false);
                    DrawGraphicsUtil.drawHoverBounds(graphics, spatialBounds);
                }
                else{
                    SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(), position.getY());
                    DrawGraphicsUtil.drawHoverBounds(graphics, spatialBounds);
                }
            }
            if(list != null){
                // Projected again here, because position stays null when swing is false.
                position = DrawUtil.getPixel(viewProjection, DrawUtil.getPosition(line, false));
                // A hotspot is added only for a point inside the view rectangle, using the same
                // box as the hover outline.
                if(DrawUtil.inside(bounds, position)){
                    SpatialBounds spatialBounds = null;
                    if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                        spatialBounds = getTagSpatialBounds(manager, graphics, position.getX(), position.getY(), attributes, false);
                    }
                    else{
                        spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(), position.getY());
                    }
                    list.add(DrawUtil.getDisplayHotspotWithBounds(displayHotspotHandler, hyperlinkUrl, spatialBounds));
                }
            }
            if(inMouse != null){
                DrawGraphicsUtil.drawTooltipWithPoint(graphics, inMouse, attributes);
            }
            // The hyperlink label uses the cursor variant of the tag box, which reaches down to
            // the anchor point.
            if(attributes.hasHyperlinkLabel()){
                position = DrawUtil.getPixel(viewProjection, DrawUtil.getPosition(line, false));
                if(DrawUtil.inside(bounds, position)){
                    SpatialBounds spatialBounds = null;
                    if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                        spatialBounds = getTagSpatialBounds(manager, graphics, position.getX(), position.getY(), attributes, true);
                    }
                    else{
                        spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(), position.getY());
                    }
                    DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                }
            }
        }
    }

    /**
     * Called on each repaint. With a result it draws the saved line and returns. Otherwise the
     * counts of viewer points and viewer measures select the stage: two of each complete the
     * measurement, one of each draws a live preview toward the mouse, and one point with stored
     * crsCoordinates redraws the stored preview. The two-viewer lines at the end are drawn only in
     * the stages without a result.
     */
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent viewer, PointMeasurement[] viewerPoints, ViewerMeasurement[] viewerMeasures, ViewProjection viewProjection, String viewCrs, OPoint3D position, Point inMouse, Rectangle bounds, GraphicAttributes attributes, boolean distanceXY, boolean control, boolean swing) {
        if(hasResults()){
            // measureObject is kept in the internal CRS and transformed into the view CRS on every
            // draw.
            SpatialObject object = measureObject.transformTo(viewCrs).getObject();
            // showNormalLine selects a solid line in line colors. Otherwise a dashed line in tag
            // outline colors is drawn, together with the tag, icon and hyperlink label.
            if(attributes.showNormalLine()){
                DrawGraphicsUtil.drawSpatialLine(object, viewProjection, graphics, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            }
            else{
                DrawGraphicsUtil.drawSpatialLineDashed(object, viewProjection, graphics, attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag());
                String stringTag = "";
                Image image = null;
                if(attributes.hasTextTag()){
                    String textTag = attributes.getTextTag();
                    if(textTag != null){
                        if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                            stringTag = textTag.toString();
                        }
                    }
                }
                if(attributes.hasImageTagUrl()){
                    image = manager.getUrlImage(attributes.getImageTagUrl());
                }
                if(Strings.getLength(stringTag) > 0 || image != null){
                    if(attributes.hasTextTag()){
                        updateTagBounds(graphics, stringTag, attributes);
                    }
                    DrawGraphicsUtil.drawTextTag(graphics, viewProjection, DrawUtil.getPosition(object, false), stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
                }
                if(attributes.hasHyperlinkLabel()){
                    OPoint3D pixel = DrawUtil.getPixel(viewProjection, DrawUtil.getPosition(object, false));
                    if(pixel != null){
                        SpatialBounds spatialBounds = null;
                        if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                            spatialBounds = getTagSpatialBounds(manager, graphics, pixel.getX(), pixel.getY(), attributes, true);
                        }
                        else{
                            spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(pixel.getX(), pixel.getY());
                        }
                        DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                    }
                }
            }
            // Handle images are drawn on the line points in both styles, after the line so they
            // sit on top of it.
            DrawGraphicsUtil.drawSpatialPoints(object, viewProjection, graphics, attributes.getHandler(), attributes.getHandlerComposite());
            if(attributes.showLabels()){
                // Uses the distanceZ key that setLabels writes.
                DrawGraphicsUtil.drawLineLabel(manager, object, viewProjection, graphics, DrawUtil.getLabel(manager, labels, "distanceZ", 1), attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
            }
            return;
        }
        // Completion stage: the first point comes from this viewer's pick and the second from
        // intersecting it with the second viewer's measurement. The result is created inside this
        // draw call.
        if(viewerPoints.length == 2 && viewerMeasures.length == 2){
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(viewerPoints, viewCrs);
            if(worldPositions.size() == 2){
                OPoint3D worldPosition0 = worldPositions.get(0);
                OPoint3D worldPosition1 = worldPositions.get(1);
                OPoint3D inPixel1 = DrawUtil.getIntersectionPointWithViewerMeasurement(manager, viewProjection, worldPosition0, viewerMeasures[1]);
                // crs is set before the object is built because it is the target CRS; from here on
                // hasResults is true.
                crs = MeasureManager.INTERN_CRS;
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(worldPosition0, inPixel1, viewCrs, crs);
                // Order matters: the views are focused, then the labels and the bounds coordinate
                // are taken from the new object, then the manager repaints with the finished
                // result.
                focusViews();
                setLabels();
                manager.refresh(true);
                return;
            }
        }
        else if(viewerPoints.length == 1 && viewerMeasures.length == 1){
            // Preview stage with one point in one viewer.
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(viewerPoints, viewCrs);
            if(worldPositions.size() == 1){
                OPoint3D worldPosition0 = worldPositions.get(0);
                if(inMouse != null){
                    // The preview's second point is found by intersecting from the picked point
                    // toward the mouse pixel.
                    OPoint3D inPixel = DrawUtil.getIntersectionPoint(manager, viewProjection, worldPosition0, inMouse);
                    // The preview line is drawn only when the found point lies above the pick.
                    // With a pick at Z 10, an intersection at Z 12 draws the line, while one at Z
                    // 8 leaves only the handle and one stored point.
                    if(inPixel != null && worldPosition0.getZ() < inPixel.getZ()){
                        SpatialLine line = DrawUtil.createSpatialLineFromPointPair(worldPosition0, inPixel);
                        if(attributes.showNormalLine()){
                            DrawGraphicsUtil.drawHighestSpatialLine(manager, line, viewProjection, graphics, null, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(), attributes.getShowLabels(), attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
                        }
                        else{
                            DrawGraphicsUtil.drawHighestSpatialLineDashed(manager, line, viewProjection, graphics, null, attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), attributes.getShowLabels(), attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
                            String stringTag = "";
                            Image image = null;
                            if(attributes.hasTextTag()){
                                String textTag = attributes.getTextTag();
                                if(textTag != null){
                                    if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                                        stringTag = textTag.toString();
                                    }
                                }
                            }
                            if(attributes.hasImageTagUrl()){
                                image = manager.getUrlImage(attributes.getImageTagUrl());
                            }
                            if(Strings.getLength(stringTag) > 0 || image != null){
                                // The preview tag is anchored at the upper point and its bounds
                                // are not cached.
                                DrawGraphicsUtil.drawTextTag(graphics, viewProjection, inPixel, stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
                            }
                        }
                        // Remember the picked points for redrawing
                        crsCoordinates.clear();
                        crsCoordinates.add(new CRSCoordinate(viewCrs, worldPosition0.getCoordinate()));
                        crsCoordinates.add(new CRSCoordinate(viewCrs, inPixel.getCoordinate()));
                    }
                    else{
                        // Remember the picked point for redrawing
                        crsCoordinates.clear();
                        crsCoordinates.add(new CRSCoordinate(viewCrs, worldPosition0.getCoordinate()));
                    }
                }
                else{
                    // Remember the picked point for redrawing
                    crsCoordinates.clear();
                    crsCoordinates.add(new CRSCoordinate(viewCrs, worldPosition0.getCoordinate()));
                }
                // The handle at the picked point is drawn in every preview case, with or without a
                // line.
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(worldPosition0, viewProjection, graphics, bounds, attributes.getHandler(), attributes.getHandlerComposite());
            }
        }
        else if(viewerPoints.length == 1 && crsCoordinates.size() > 0){
            // Redraw stage: this viewer has one point but no matching viewer measure, so the
            // stored coordinates are transformed from the CRS they were picked in into this view's
            // CRS.
            OPoint3D point1 = OPoint3D.fromCoordinate(crsCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            // A line is drawn only if two coordinates were stored, that is, the last live preview
            // found a point above the pick.
            if(crsCoordinates.size() > 1){
                OPoint3D point2 = OPoint3D.fromCoordinate(crsCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                SpatialLine line = DrawUtil.createSpatialLineFromPointPair(point1, point2);
                if(attributes.showNormalLine()){
                    DrawGraphicsUtil.drawHighestSpatialLine(manager, line, viewProjection, graphics, null, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(), attributes.getShowLabels(), attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
                }
                else{
                    DrawGraphicsUtil.drawHighestSpatialLineDashed(manager, line, viewProjection, graphics, null, attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), attributes.getShowLabels(), attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
                    String stringTag = "";
                    Image image = null;
                    if(attributes.hasTextTag()){
                        String textTag = attributes.getTextTag();
                        if(textTag != null){
                            if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                                stringTag = textTag.toString();
                            }
                        }
                    }
                    if(attributes.hasImageTagUrl()){
                        image = manager.getUrlImage(attributes.getImageTagUrl());
                    }
                    if(Strings.getLength(stringTag) > 0 || image != null){
                        DrawGraphicsUtil.drawTextTag(graphics, viewProjection, point2, stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
                    }
                }
            }
            // The handle at the first stored point is drawn whether or not a line was drawn.
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(point1, viewProjection, graphics, bounds, attributes.getHandler(), attributes.getHandlerComposite());
        }
        // In two-viewer mode the lines and handles of the viewer measures are added on top; after
        // a result this branch is not reached because of the early return.
        if(!manager.isMeasureIn1Viewer()){
            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasures, viewProjection, graphics, inMouse, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(), 2);
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasures, viewProjection, graphics, bounds, attributes.getHandler(), attributes.getHandlerComposite());
        }
    }

    @Override
    public String getCRS() {
        // Null until a result exists, the same condition that hasResults checks.
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return true;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
        // Only the replace capability is flagged for the 2D map.
        actions.setCanReplace();
    }

    /**
     * 2D-map counterpart of cursorSpatialObject: the line's end is mapped to pixels with the
     * affine transform instead of a view projection, and canHoveringPoint tests against that point
     * rather than the whole object.
     */
    public static boolean cursorSpatialObjectOnMap2D(MeasureManager manager, AffineTransform affine, OPoint3D position, SpatialObject object, Point cursorPosition, GraphicAttributes attributes) {
        if(object instanceof SpatialLine){
            SpatialLine line = (SpatialLine) object;
            OPoint3D positionNormal = DrawUtil.getPosition(line, false);
            if(!DrawUtil.canHoveringPoint(position, positionNormal)){
                return false;
            }
            Point2D.Double p2d = DrawUtil.transformPosition(positionNormal, affine);
            if(p2d != null){
                if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                    SpatialBounds bounds = getTagSpatialBounds(manager, null, p2d.getX(), p2d.getY(), attributes, false);
                    return bounds.containsXY(cursorPosition.getX(), cursorPosition.getY());
                }
                else{
                    SpatialBounds bounds = DrawUtil.getExtendSpatialBoundsPoint(p2d.getX(), p2d.getY());
                    return bounds.containsXY(cursorPosition.getX(), cursorPosition.getY());
                }
            }
        }
        return false;
    }

    /**
     * Draws a saved line on the 2D map as a marker at the end read with getPosition(line, false),
     * not as a line. The marker is a small rectangle in the normal-line style, otherwise the tag,
     * or the drawRedRectangleWithWorldPositionOnMap2D marker when there is no tag. Hover, hotspot,
     * tooltip and hyperlink handling follow drawSpatialObject.
     */
    public static void drawSpatialObjectOnMap2D(MeasureManager manager, Graphics2D graphics, AffineTransform affine, String viewCrs, SpatialObject object, SpatialBounds viewBounds, GraphicAttributes attributes, boolean swing, String hyperlinkUrl, DisplayHotspotList list, Point inMouse) {
        if(object instanceof SpatialLine){
            SpatialLine line = (SpatialLine) object;
            OPoint3D positionNormal = DrawUtil.getPosition(line, false);
            if(!attributes.showNormalLine()){
                String stringTag = "";
                Image image = null;
                if(attributes.hasTextTag()){
                    String textTag = attributes.getTextTag();
                    if(textTag != null){
                        if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                            stringTag = textTag.toString();
                        }
                    }
                }
                if(attributes.hasImageTagUrl()){
                    image = manager.getUrlImage(attributes.getImageTagUrl());
                }
                if(Strings.getLength(stringTag) > 0 || image != null){
                    if(attributes.hasTextTag()){
                        updateTagBounds(graphics, stringTag, attributes);
                    }
                    DrawGraphicsUtil.drawTextTagOnMap2D(graphics, affine, positionNormal, stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
                }
                else{
                    DrawGraphicsUtil.drawRedRectangleWithWorldPositionOnMap2D(positionNormal, affine, graphics, attributes.getIconComposite());
                }
            }
            else{
                DrawGraphicsUtil.drawSmallRectangleOnMap2D(graphics, affine, positionNormal, attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag());
            }
            OPoint3D position = null;
            Point2D.Double inPixel = null;
            // position and inPixel are both assigned inside the condition; when swing is false
            // neither is set.
            if(swing && (inPixel = DrawUtil.transformPosition(position = DrawUtil.getPosition(line, false), affine)) != null){
                if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                    SpatialBounds spatialBounds = getTagSpatialBounds(manager, graphics, inPixel.getX(), inPixel.getY(), attributes, false);
                    DrawGraphicsUtil.drawHoverBounds(graphics, spatialBounds);
                }
                else{
                    SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(inPixel.getX(), inPixel.getY());
                    DrawGraphicsUtil.drawHoverBounds(graphics, spatialBounds);
                }
            }
            if(list != null){
                position = DrawUtil.getPosition(line, false);
                // The world position is checked against viewBounds before transforming, so the
                // transform runs only for visible points.
                if((DrawUtil.insideBounds(viewBounds, position)) && (inPixel = DrawUtil.transformPosition(position, affine)) != null){
                    SpatialBounds spatialBounds = null;
                    if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                        spatialBounds = getTagSpatialBounds(manager, graphics, inPixel.getX(), inPixel.getY(), attributes, false);
                    }
                    else{
                        spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(inPixel.getX(), inPixel.getY());
                    }
                    // The map hotspot is added without a hotspot handler.
                    list.add(DrawUtil.getDisplayHotspotWithBounds(null, hyperlinkUrl, spatialBounds));
                }
            }
            if(inMouse != null){
                DrawGraphicsUtil.drawTooltipWithPoint(graphics, inMouse, attributes);
            }
            if(attributes.hasHyperlinkLabel()){
                position = DrawUtil.getPosition(line, false);
                if(DrawUtil.insideBounds(viewBounds, position) && (inPixel = DrawUtil.transformPosition(position, affine)) != null){
                    SpatialBounds spatialBounds = null;
                    if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                        spatialBounds = getTagSpatialBounds(manager, graphics, inPixel.getX(), inPixel.getY(), attributes, true);
                    }
                    else{
                        spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(inPixel.getX(), inPixel.getY());
                    }
                    DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                }
            }
        }
    }

    /**
     * 2D-map drawing of this control. With a result it draws the tag and a handle and returns.
     * With two picked points it completes the measurement; with exactly one resolved point it
     * draws the pick marker and tag; otherwise it redraws the first stored coordinate from
     * crsCoordinates.
     */
    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] viewerPoints, ViewDefinition viewDefinition, AffineTransform affine, OPoint3D position, GraphicAttributes attributes) {
        if(hasResults()){
            SpatialObject object = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            if(!attributes.showNormalLine()){
                String stringTag = "";
                Image image = null;
                if(attributes.hasTextTag()){
                    String textTag = attributes.getTextTag();
                    if(textTag != null){
                        if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                            stringTag = textTag.toString();
                        }
                    }
                }
                if(attributes.hasImageTagUrl()){
                    image = manager.getUrlImage(attributes.getImageTagUrl());
                }
                if(Strings.getLength(stringTag) > 0 || image != null){
                    // Unlike the 3D path, the tag bounds are cached here even for an image-only
                    // tag, measured on an empty string.
                    updateTagBounds(graphics, stringTag, attributes);
                    DrawGraphicsUtil.drawTextTagOnMap2D(graphics, affine, DrawUtil.getPosition(object, false), stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
                }
                if(attributes.hasHyperlinkLabel()){
                    OPoint3D pixel = DrawUtil.getPosition(object, false);
                    Point2D.Double inPixel = null;
                    if((inPixel = DrawUtil.transformPosition(pixel, affine)) != null){
                        SpatialBounds spatialBounds = null;
                        if(attributes.hasTextTag() || attributes.hasImageTagUrl()){
                            spatialBounds = getTagSpatialBounds(manager, graphics, inPixel.getX(), inPixel.getY(), attributes, true);
                        }
                        else{
                            spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(inPixel.getX(), inPixel.getY());
                        }
                        DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                    }
                }
            }
            // In both line styles the handle is drawn at a single coordinate of the object.
            Coordinate coordinate = DrawUtil.getCoordinate(object, true);
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate, affine, graphics, attributes.getHandler(), attributes.getHandlerComposite());
            return;
        }
        // Map completion: the second line end is not taken from a pick but placed one unit above
        // the first with the same X and Y.
        if(viewerPoints.length == 2){
            String viewCrs = viewDefinition.getCRS();
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(viewerPoints, viewCrs);
            if(worldPositions.size() == 2){
                OPoint3D worldPosition0 = worldPositions.get(0);
                OPoint3D worldPosition1 = worldPositions.get(1);
                // For example, a pick at (100, 200, 5) gives a second end at (100, 200, 6), so the
                // Z distance is 1 in view units.
                OPoint3D inPixel1 = new OPoint3D(worldPosition0.getX(), worldPosition0.getY(), worldPosition0.getZ()+1, true);
                crs = MeasureManager.INTERN_CRS;
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(worldPosition0, inPixel1, viewCrs, crs);
                focusViews();
                setLabels();
                manager.refresh(true);
                return;
            }
        }
        // Reached for any point count when no result was built; only exactly one resolved position
        // draws the pick marker.
        ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(viewerPoints, viewDefinition.getCRS());
        if(worldPositions.size() == 1){
            OPoint3D worldPosition0 = worldPositions.get(0);
            // The pick marker is a handle image plus a small rectangle in the current line style,
            // followed by the tag when there is text or an image.
            DrawGraphicsUtil.drawImageOnMap2D(graphics, affine, worldPosition0, attributes.getHandler(), attributes.getHandlerComposite());
            if(attributes.showNormalLine()){
                DrawGraphicsUtil.drawSmallRectangleOnMap2D(graphics, affine, worldPosition0, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            }
            else{
                DrawGraphicsUtil.drawSmallRectangleOnMap2D(graphics, affine, worldPosition0, attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag());
            }
            String stringTag = "";
            Image image = null;
            if(attributes.hasTextTag()){
                String textTag = attributes.getTextTag();
                if(textTag != null){
                    if(Strings.getLength(Strings.trim(Strings.toString(textTag))) > 0){
                        stringTag = textTag.toString();
                    }
                }
            }
            if(attributes.hasImageTagUrl()){
                image = manager.getUrlImage(attributes.getImageTagUrl());
            }
            if(Strings.getLength(stringTag) > 0 || image != null){
                DrawGraphicsUtil.drawTextTagOnMap2D(graphics, affine, worldPosition0, stringTag, attributes.getTextSizeTag(), attributes.getLabelComposite(), attributes.getFillColorTag(), attributes.getFillComposite(), attributes.getOutlineColorTag(), attributes.getLineComposite(), attributes.getOutlineStrokeTag(), image, attributes.getIconComposite());
            }
            return;
        }
        // Fallback when no single point resolves: the first stored preview coordinate is
        // transformed into the map CRS and drawn as a handle.
        if(crsCoordinates.size() > 0){
            Coordinate coordinate1 = crsCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate1, affine, graphics, attributes.getHandler(), attributes.getHandlerComposite());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * Returns a line converted from measureObject to targetCRS, or null without a result.
     */
    @Override
    public MeasureObject getSpatialObject(String targetCRS) {
        if(hasResults()){
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, targetCRS);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int indexObject, String targetCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int typeObject, String targetCRS) {
        if(hasResults()){
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, targetCRS);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Two-viewer measuring is accepted once at least two viewer measures exist; a single measure
     * returns false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasures) {
        if(viewerMeasures.size() >= 2){
            return true;
        }
        return false;
    }

    /**
     * Resets measureHandle to -1 first, so a failed test never leaves an older index for
     * replaceMeasureHandle. It then tests the mouse event against the handles of the line in the
     * viewer's CRS.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
        measureHandle = -1;
        if(!hasResults()){
            return false;
        }
        String viewCrs = viewer.getMapViewer().getViewCRS();
        SpatialObject object = measureObject.transformTo(viewCrs).getObject();
        measureHandle = DrawUtil.hasMeasureHandle(object, viewer, event);
        if(measureHandle == -1){
            return false;
        }
        return true;
    }

    /**
     * Moves the handle chosen by the last canReplaceMeasureHandle call to the cursor. The line is
     * rebuilt in the internal CRS, then saved is cleared and the labels and bounds coordinate are
     * recomputed.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
        if(!hasResults()){
            return;
        }
        // Nothing changes when the cursor does not hit a position.
        OPoint3D position = DrawUtil.getCurrentCursorPosition(viewer, event.getX(), event.getY());
        if(position == null){
            return;
        }
        String viewCrs = viewer.getMapViewer().getViewCRS();
        SpatialObject object = measureObject.transformTo(viewCrs).getObject();
        // positionZ is the end read with true and positionNormal the end read with false; both are
        // edited in the view CRS and transformed back before the rebuild.
        OPoint3D positionZ = DrawUtil.getPosition(object, true);
        OPoint3D positionNormal = DrawUtil.getPosition(object, false);
        // Handle 0 moves the first end to the cursor and carries the other end's X and Y along
        // while it keeps its Z. For example, ends (0,0,5) and (0,0,9) with the cursor at (3,4,6)
        // become (3,4,6) and (3,4,9).
        if(measureHandle == 0){
            position.copyTo(positionZ);
            positionNormal.setX(position.getX());
            positionNormal.setY(position.getY());
        }
        else{
            // Any other handle keeps X and Y and takes only the Z of the point found by
            // intersecting from the first end toward the mouse; if none is found, that end stays
            // as it was.
            ViewProjection viewProjection = viewer.getDisplayViewProjection();
            OPoint3D inPixel = DrawUtil.getIntersectionPoint(manager, viewProjection, positionZ, event.getPoint());
            if(inPixel != null){
                positionNormal.setZ(inPixel.getZ());
            }
        }
        // Both ends go from the view CRS back to crs, and the line is built with crs as the source
        // and null as the target argument.
        measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(CRSTransform.transformPoint(positionZ, viewCrs, crs), CRSTransform.transformPoint(positionNormal, viewCrs, crs), crs, null);
        saved = false;
        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent event) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent event) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> viewerPoints) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
        return false;
    }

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
     * Adopts a line supplied from outside and converts it from the given CRS to the internal CRS;
     * the parameter crs shadows the field, so this.crs is the field. Objects that are not a
     * SpatialLine leave all state unchanged.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject object) {
        if(object instanceof SpatialLine){
            this.crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) object, crs, this.crs);
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String displayCrs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String viewCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Answers attribute formula requests: X, Y, Z and ground height of both line ends in
     * displayCRS, the Z distance, and the manager's linear reference and center Z values. Every
     * other known code and any unknown code returns null, as does any request before a result
     * exists.
     */
    @Override
    public Double getAttributeFormula(int typeAttribute, String displayCRS, MapViewer mapViewer) {
        if(!hasResults()){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT1_X){
            // Point 1 is the end that MeasureObjectUtil.getPosition returns for true and point 2
            // the end it returns for false; each is converted from crs into displayCRS.
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        }
        if(typeAttribute == MeasureAttributeFunction.POINT1_Y){
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        }
        if(typeAttribute == MeasureAttributeFunction.POINT1_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        }
        if(typeAttribute == MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
            // Ground height is derived from the end's elevation in displayCRS together with the
            // map viewer.
            double elevation = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS);
            return DrawUtil.getGroundHeight(mapViewer, elevation);
        }
        if(typeAttribute == MeasureAttributeFunction.POINT2_X){
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        }
        if(typeAttribute == MeasureAttributeFunction.POINT2_Y){
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        }
        if(typeAttribute == MeasureAttributeFunction.POINT2_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        }
        if(typeAttribute == MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
            double elevation = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS);
            return DrawUtil.getGroundHeight(mapViewer, elevation);
        }
        if(typeAttribute == MeasureAttributeFunction.DISTANCE_XYZ){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.DISTANCE_XY){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.DISTANCE_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.DISTANCE_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.DISTANCE_Z){
            // Returned as the raw number, not as the formatted label string.
            return MeasureObjectUtil.getDistanceZ(measureObject);
        }
        if(typeAttribute == MeasureAttributeFunction.LENGTH_XYZ){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LENGTH_XY){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LENGTH_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.AREA_XYZ){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.AREA_XY){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.SLOPE){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.SLANT){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.DISTANCE_OVER_CURVE){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.CLEARANCE){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.SPAN){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LREF_LENGTH){
            // The linear reference and center Z values come from the manager and do not read
            // measureObject, but they are still gated by hasResults above.
            return manager.getLinearReferenceAttributeFormulaLength();
        }
        if(typeAttribute == MeasureAttributeFunction.WIDTH_RAIL){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LENGTH_XYZ_2){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LENGTH_XY_2){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LENGTH_Z_2){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.RADIUS_CIRCLE){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.CENTER_POINT_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.CENTER_POINT_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.CENTER_POINT_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.LREF_DISTANCE_XYZ){
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        if(typeAttribute == MeasureAttributeFunction.LREF_DISTANCE_XY){
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        if(typeAttribute == MeasureAttributeFunction.LREF_DISTANCE_Z){
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        if(typeAttribute == MeasureAttributeFunction.LREF_TIMESTAMP){
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        }
        if(typeAttribute == MeasureAttributeFunction.CENTER_Z_RANGE){
            return manager.getCenterZRangeAttributeFormula();
        }
        if(typeAttribute == MeasureAttributeFunction.CENTER_Z_MIN){
            return manager.getCenterZMinAttributeFormula();
        }
        if(typeAttribute == MeasureAttributeFunction.CENTER_Z_MAX){
            return manager.getCenterZMaxAttributeFormula();
        }
        if(typeAttribute == MeasureAttributeFunction.POINT3_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT4_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT5_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT6_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT7_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT8_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT9_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT10_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT11_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT12_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT13_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT14_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT15_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT16_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT17_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT18_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT19_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT20_X){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT3_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT4_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT5_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT6_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT7_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT8_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT9_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT10_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT11_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT12_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT13_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT14_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT15_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT16_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT17_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT18_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT19_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT20_Y){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT3_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT4_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT5_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT6_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT7_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT8_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT9_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT10_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT11_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT12_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT13_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT14_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT15_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT16_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT17_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT18_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT19_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.POINT20_Z){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.ANGLE){
            return null;
        }
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int typeAttribute) {
        if(!hasResults()){
            return null;
        }
        if(typeAttribute == MeasureAttributeFunction.ATTACHMENTS){
            return null;
        }
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
