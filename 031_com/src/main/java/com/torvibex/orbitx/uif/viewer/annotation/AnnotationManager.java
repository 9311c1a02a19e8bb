package com.torvibex.orbitx.uif.viewer.annotation;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationCircleArea;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationFreeArea;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationFreeLine;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationIcon;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationImage;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationLine;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationObject;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationPolyline;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationTag;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationText;
import com.torvibex.orbitx.uif.viewer.annotation.functions.AnnotationSelectFunction2D;
import com.torvibex.orbitx.uif.viewer.annotation.functions.AnnotationSelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.MeasureGraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.measure2.select.MeasureSelectContext2D;
import com.torvibex.orbitx.uif.viewer.measure2.select.MeasureSelectContext3D;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyToJSON;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The annotations of the viewers: icons, lines, areas, circles, polylines, free lines, tags,
 * objects, texts and images, each with its own appearance.
 * <p>
 * The geometry of an annotation is drawn with the measure function of its kind (see the
 * MEASURE_MODE of the draw classes): while an annotation tool is active, every result of the
 * measure manager becomes, or changes, the current annotation, and a cleared result ends it. The
 * appearance panels edit the graphic attributes of the measure manager, which the current
 * annotation shares. Annotations are drawn over the 3D viewers and the 2D map; those under the
 * mouse can be selected to be changed again. The annotations are kept in the internal CRS and
 * saved in the o3a format (JSON, geometry as WKT in 4326).
 * <p>
 * Annotation modes: 1 icon, 2 line, 3 area, 4 circle, 5 polyline, 6 free line, 7 tag, 8 object,
 * 9 text, 10 image; 0 is no tool.
 */
public final class AnnotationManager implements MeasureListener, MeasureSelectContext3D, MeasureSelectContext2D,
        I_ViewportOverlay {

    /* CRS of the geometry in annotation files. */
    private static final String FILE_CRS = "4326";

    /* Mouse distance, in pixels, at which a point or line annotation is found. */
    private static final double PICK_DISTANCE = 8.0;

    /** An annotation: its kind, its geometry in the internal CRS and its appearance. */
    private static final class Item {
        private final int mode;
        private CRSSpatialObject object;
        private GraphicAttributes attributes;

        Item(int mode, CRSSpatialObject object, GraphicAttributes attributes) {
            this.mode = mode;
            this.object = object;
            this.attributes = attributes;
        }

        /* The geometry in another CRS. */
        SpatialObject getObject(String crs) {
            return object.transformTo(crs).getObject();
        }
    }

    private final ViewerGroup viewerGroup;
    private final AnnotationPanelListener panelListener;
    private final MeasureManager measureManager;
    private final AnnotationSelectFunction3D selectFunction3D;
    private final AnnotationSelectFunction2D selectFunction2D;

    private final ArrayList<Item> items;
    /* The annotation tool, 0 for none. */
    private int mode;
    /* The annotation drawn or changed now, shared with the measure manager; null for none. */
    private Item currentItem;
    /* Index of the selected annotation, -1 for none. */
    private int selectedIndex;
    /* Index of the annotation under the mouse, -1 for none. */
    private int hoverIndex;
    /* Maximal distance from the camera of the annotations drawn in 3D; 0 for no limit. */
    private double viewDepth;
    /* True while this manager itself changes the measure manager, whose events are then ignored. */
    private boolean updating;
    /* Counter of the ids of the model placements of object annotations. */
    private int placementCount;
    /* Transform and CRS of the last drawing of the 2D map, used to find annotations on it. */
    private AffineTransform map2DTransform;
    private String map2DCRS;

    /**
     * @param viewerGroup    The 3D viewers
     * @param functionGroup  The function group of the viewer functions
     * @param panelListener  The panel that shows the state of the manager
     * @param desktop        The desktop (the viewers and functions are reached through the
     *                       measure manager)
     * @param measureManager The measure manager that draws the geometry of the annotations
     */
    public AnnotationManager(ViewerGroup viewerGroup, ViewportFunctionGroup functionGroup,
                             AnnotationPanelListener panelListener, UIFDesktop desktop, MeasureManager measureManager) {
        this.viewerGroup = viewerGroup;
        this.panelListener = panelListener;
        this.measureManager = measureManager;
        this.items = new ArrayList<Item>();
        this.selectedIndex = -1;
        this.hoverIndex = -1;

        this.selectFunction3D = new AnnotationSelectFunction3D(viewerGroup, functionGroup, this);
        I_ViewportComponent map2D = measureManager.getViewportComponent2D();
        if (map2D != null) {
            this.selectFunction2D = new AnnotationSelectFunction2D(measureManager.getStandardFunctionGroup(), map2D, this);
        } else {
            this.selectFunction2D = null;
        }

        measureManager.addMeasureListener(this);
        measureManager.setMeasureSelectContext3D(this);
        measureManager.setMeasureSelectContext2D(this);
        addOverlays();
    }

    /** @return the measure manager that draws the geometry of the annotations */
    public MeasureManager getMeasureManager() {
        return measureManager;
    }

    /** @return the 3D viewers */
    public MapViewer[] getViewers() {
        return viewerGroup.getViewers();
    }

    /** @return the annotation tool, 0 for none */
    public int getMode() {
        return mode;
    }

    /**
     * @return the kind of the annotation being drawn or changed: the selected annotation, else the
     * tool; 0 for none
     */
    public int getActiveAnnotationMode() {
        if (currentItem != null) {
            return currentItem.mode;
        }
        if (selectedIndex >= 0) {
            return items.get(selectedIndex).mode;
        }
        return mode;
    }

    /** @return the description of the active tool, or how to start */
    public String getDescription() {
        int activeMode = getActiveAnnotationMode();
        if (activeMode > 0) {
            return getDescription(activeMode);
        }
        return Settings.getLanguage("core_uif.annotation.description.none",
                "Choose an annotation tool, or select an annotation to change it.");
    }

    /** @return the number of annotations */
    public int getSize() {
        return items.size();
    }

    /**
     * @param annotationMode A kind of annotation
     * @return the number of annotations of that kind
     */
    public int getSizeMode(int annotationMode) {
        int count = 0;
        for (Item item : items) {
            if (item.mode == annotationMode) {
                count++;
            }
        }
        return count;
    }

    /** @return the position (from 1) of the selected annotation, 0 when none is selected */
    public int getIndexMoveSelect() {
        return selectedIndex + 1;
    }

    public boolean hasAnnotationItems() {
        return !items.isEmpty();
    }

    public boolean hasSelectedAnnotationItem() {
        return selectedIndex >= 0;
    }

    /** @return true while a tool is active or an annotation is selected */
    public boolean hasAnnotationControl() {
        return mode > 0 || selectedIndex >= 0;
    }

    /**
     * Start a tool, or stop it when it is the active one.
     *
     * @param annotationMode The kind of annotation to draw
     */
    public void actionTools(int annotationMode) {
        if (annotationMode == mode) {
            actionStop(true);
            return;
        }
        int measureMode = getMeasureMode(annotationMode);
        if (measureMode <= 0) {
            Message.printWarning("AnnotationManager", "Unknown annotation mode " + annotationMode);
            return;
        }
        finishCurrentItem();
        selectedIndex = -1;
        mode = annotationMode;
        MeasureGraphicAttributes graphicAttributes = measureManager.getMeasureGraphicAttributes();
        graphicAttributes.setAnnotationMode(annotationMode);
        graphicAttributes.setUseGroundHeightAsDefault(true);
        addOverlays();
        updating = true;
        try {
            measureManager.startFromAnnotation(measureMode);
        } finally {
            updating = false;
        }
        panelListener.refresh();
    }

    /**
     * Select annotations with the mouse in the viewers and on the 2D map.
     *
     * @param render true to draw the viewers again
     */
    public void actionSelect(boolean render) {
        finishCurrentItem();
        mode = 0;
        measureManager.getMeasureGraphicAttributes().setAnnotationMode(0);
        updating = true;
        try {
            measureManager.stopFromAnnotation();
        } finally {
            updating = false;
        }
        for (MapViewer viewer : viewerGroup.getViewers()) {
            if (viewer.getViewComponent().getComponent().isShowing()) {
                viewer.getViewFunctionManager().setActiveFunction(selectFunction3D);
            }
        }
        ViewportFunctionManager manager2D = measureManager.getViewportFunctionManager2D();
        if (manager2D != null && selectFunction2D != null) {
            manager2D.setActiveFunction(selectFunction2D);
        }
        panelListener.refresh();
        if (render) {
            renderAllViewers();
        }
    }

    /**
     * Stop the tool and deselect the annotation.
     *
     * @param resetFunctions true to give the viewers their default function back; false when
     *                       another function was activated already
     */
    public void actionStop(boolean resetFunctions) {
        finishCurrentItem();
        mode = 0;
        selectedIndex = -1;
        hoverIndex = -1;
        MeasureGraphicAttributes graphicAttributes = measureManager.getMeasureGraphicAttributes();
        graphicAttributes.setAnnotationMode(0);
        graphicAttributes.setUseGroundHeightAsDefault(false);
        updating = true;
        try {
            if (resetFunctions) {
                measureManager.stop();
            } else {
                measureManager.stopFromAnnotation();
            }
        } finally {
            updating = false;
        }
        panelListener.refresh();
        renderAllViewers();
    }

    /**
     * Delete the selected annotation.
     */
    public void actionDelete() {
        if (selectedIndex < 0) {
            return;
        }
        Item item = items.get(selectedIndex);
        if (item == currentItem) {
            finishCurrentItem();
            clearMeasure();
        }
        removePlacement(item);
        items.remove(item);
        selectedIndex = -1;
        hoverIndex = -1;
        panelListener.refresh();
        renderAllViewers();
    }

    /**
     * Delete all annotations.
     */
    public void actionDeleteAll() {
        if (currentItem != null) {
            finishCurrentItem();
            clearMeasure();
        }
        for (Item item : items) {
            removePlacement(item);
        }
        items.clear();
        selectedIndex = -1;
        hoverIndex = -1;
        panelListener.refresh();
        renderAllViewers();
    }

    /**
     * Replace the annotations by those of a file.
     *
     * @param fileName An o3a file
     */
    public void actionOpenWithFileName(String fileName) {
        ArrayList<Item> read = readFile(fileName);
        if (read == null) {
            return;
        }
        actionDeleteAll();
        addItems(read);
    }

    /**
     * Add the annotations of a file.
     *
     * @param fileName An o3a file
     */
    public void actionAddWithFileName(String fileName) {
        ArrayList<Item> read = readFile(fileName);
        if (read == null) {
            return;
        }
        addItems(read);
    }

    /**
     * Save all annotations to a file.
     *
     * @param fileName The o3a file to write
     */
    public void actionDownload(String fileName) {
        // The current annotation takes the attributes it shares first, so the file has them.
        finishCurrentItem();
        DataKey root = new DataKey("root", "");
        root.addChild(new DataKey("crs", FILE_CRS));
        for (Item item : items) {
            DataKey key = writeItem(item);
            if (key != null) {
                root.addChild(key);
            }
        }
        try {
            DataKeyToJSON.dataKeyToJSON(root, fileName);
            Message.print("AnnotationManager", "Saved " + items.size() + " annotations to " + fileName);
        } catch (Exception e) {
            Message.printError("AnnotationManager", e, "Error while saving annotations to " + fileName);
        }
    }

    /**
     * Focus the viewers on the center of all annotations.
     */
    public void actionZoomToExtent() {
        SpatialBounds bounds = new SpatialBounds();
        for (Item item : items) {
            bounds.add(item.object.getBoundingBox());
        }
        focusOn(bounds);
    }

    /**
     * Select the next annotation and focus the viewers on it.
     */
    public void nextAnnotationItem() {
        if (items.isEmpty()) {
            return;
        }
        selectItem((selectedIndex + 1) % items.size());
        focusOn(items.get(selectedIndex).object.getBoundingBox());
    }

    /**
     * Select the previous annotation and focus the viewers on it.
     */
    public void previousAnnotationItem() {
        if (items.isEmpty()) {
            return;
        }
        int index = selectedIndex <= 0 ? items.size() - 1 : selectedIndex - 1;
        selectItem(index);
        focusOn(items.get(selectedIndex).object.getBoundingBox());
    }

    /**
     * Apply a transparency of the global panel to all annotations.
     *
     * @param type     "icon", "line", "fill" or "label"
     * @param newValue The transparency in percent
     */
    public void changedGlobalGraphicAttribute(String type, int newValue) {
        ArrayList<GraphicAttributes> all = new ArrayList<GraphicAttributes>();
        for (Item item : items) {
            all.add(item.attributes);
        }
        all.add(measureManager.getMeasureGraphicAttributes().getGraphicAttributes());
        for (GraphicAttributes attributes : all) {
            if ("icon".equals(type)) {
                attributes.setIconTransparency(newValue);
            } else if ("line".equals(type)) {
                attributes.setLineTransparency(newValue);
            } else if ("fill".equals(type)) {
                attributes.setFillTransparency(newValue);
            } else if ("label".equals(type)) {
                attributes.setLabelTransparency(newValue);
            }
        }
        renderAllViewers();
    }

    /**
     * Open the hyperlinks of all annotations directly, or not.
     */
    public void changedGlobalGraphicAttributeDirectLink(boolean check) {
        for (Item item : items) {
            item.attributes.setHyperlinkDirectLink(check);
        }
        measureManager.getMeasureGraphicAttributes().getGraphicAttributes().setHyperlinkDirectLink(check);
    }

    /**
     * The annotation panel was shown or hidden; hiding it ends the tool and the selection.
     */
    public void changeVisibleSidebarPanel(boolean visible) {
        if (!visible && hasAnnotationControl()) {
            actionStop(true);
        }
    }

    /**
     * @param viewDepth Maximal distance from the camera of the annotations drawn in the 3D
     *                  viewers, in meters; 0 for no limit
     */
    public void setViewDepth(double viewDepth) {
        this.viewDepth = viewDepth;
    }

    /** Draw the viewers and the 2D map again. */
    public void renderAllViewers() {
        measureManager.repaintAllViewers(false, false);
        I_ViewportComponent map2D = measureManager.getViewportComponent2D();
        if (map2D != null) {
            map2D.getComponent().repaint();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Current annotation
    // ---------------------------------------------------------------------------------------

    /* The result of the measure manager changed: it starts, changes or ends the current annotation. */
    private void measureChanged() {
        if (updating || (mode == 0 && currentItem == null)) {
            return;
        }
        String crs = measureManager.getCRS();
        MeasureObject measureObject = crs == null ? null : measureManager.getSpatialObject(crs);
        if (measureObject == null) {
            if (currentItem != null) {
                finishCurrentItem();
                panelListener.setComponents(false);
            }
            return;
        }
        CRSSpatialObject object = measureObject.getCRSSpatialObject();
        if (currentItem != null) {
            if (accepts(currentItem.mode, object.getObject())) {
                currentItem.object = object;
            }
            return;
        }
        if (mode > 0 && accepts(mode, object.getObject())) {
            GraphicAttributes attributes = measureManager.getMeasureGraphicAttributes().getGraphicAttributes();
            if (mode == 8) {
                // The measure function places the model of the box under this id.
                attributes.setSymbolPlacementId(nextPlacementId());
            }
            currentItem = new Item(mode, object, attributes);
            items.add(currentItem);
            selectedIndex = items.size() - 1;
            panelListener.setComponents(false);
        }
    }

    /*
     * End the current annotation: it keeps the attributes it shared, and the measure manager goes
     * on with a copy of them, so that the next annotation looks alike.
     */
    private void finishCurrentItem() {
        if (currentItem == null) {
            return;
        }
        GraphicAttributes next = currentItem.attributes.copy();
        next.setSymbolPlacementId(null);
        measureManager.getMeasureGraphicAttributes().setGraphicAttributes(next);
        currentItem = null;
    }

    /*
     * Select an annotation and load it into the measure manager, which then draws and changes it
     * with its own attributes.
     */
    private void selectItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        finishCurrentItem();
        Item item = items.get(index);
        selectedIndex = index;
        hoverIndex = -1;
        measureManager.getMeasureGraphicAttributes().setGraphicAttributes(item.attributes);
        measureManager.getMeasureGraphicAttributes().setAnnotationMode(item.mode);
        updating = true;
        try {
            measureManager.startFromAnnotation(getMeasureMode(item.mode));
            measureManager.setNewSpatialObject(item.object.getCRS(), item.object.getObject());
            measureManager.refresh(false);
        } finally {
            updating = false;
        }
        currentItem = item;
        panelListener.refresh();
        renderAllViewers();
    }

    /* Clear the result of the measure manager without ending the tool. */
    private void clearMeasure() {
        updating = true;
        try {
            measureManager.reset(false, -1);
        } finally {
            updating = false;
        }
    }

    private void addItems(ArrayList<Item> read) {
        for (Item item : read) {
            items.add(item);
            if (item.mode == 8 && item.attributes.hasModelResourceId()) {
                String placementId = nextPlacementId();
                item.attributes.setSymbolPlacementId(placementId);
                measureManager.addSymbolPlacement(item.object, item.attributes.getModelResourceId(), placementId);
            }
        }
        Message.print("AnnotationManager", "Number of annotations : " + items.size());
        addOverlays();
        panelListener.refresh();
        renderAllViewers();
    }

    private void removePlacement(Item item) {
        if (item.attributes.hasSymbolPlacementId()) {
            measureManager.deleteSymbolPlacement(item.attributes.getSymbolPlacementId());
        }
    }

    private String nextPlacementId() {
        placementCount++;
        return "annotation_" + placementCount;
    }

    /* Focus the viewers on the center of bounds in the internal CRS. */
    private void focusOn(SpatialBounds bounds) {
        if (bounds == null || !bounds.isValid()) {
            return;
        }
        Coordinate center = new Coord3dDouble((bounds.getMinX() + bounds.getMaxX()) / 2.0,
                (bounds.getMinY() + bounds.getMaxY()) / 2.0, (bounds.getMinZ() + bounds.getMaxZ()) / 2.0);
        measureManager.focusAllViews(new CRSCoordinate(MeasureManager.INTERN_CRS, center));
    }

    /* True when the result of a measure function fits a kind of annotation. */
    private static boolean accepts(int annotationMode, SpatialObject object) {
        switch (annotationMode) {
            case 1:
            case 7:
            case 9:
                return object instanceof SpatialPoint && ((SpatialPoint) object).getCoordinateCount() == 1;
            case 2:
            case 5:
            case 6:
                return object instanceof SpatialLine;
            case 3:
            case 4:
                return object instanceof SpatialArea;
            case 8:
                return object instanceof SpatialPoint && ((SpatialPoint) object).getCoordinateCount() > 1;
            case 10:
                return true;
            default:
                return false;
        }
    }

    /* The measure function that draws a kind of annotation, 0 for an unknown kind. */
    private static int getMeasureMode(int annotationMode) {
        switch (annotationMode) {
            case 1: return AnnotationIcon.MEASURE_MODE;
            case 2: return AnnotationLine.MEASURE_MODE;
            case 3: return AnnotationFreeArea.MEASURE_MODE;
            case 4: return AnnotationCircleArea.MEASURE_MODE;
            case 5: return AnnotationPolyline.MEASURE_MODE;
            case 6: return AnnotationFreeLine.MEASURE_MODE;
            case 7: return AnnotationTag.MEASURE_MODE;
            case 8: return AnnotationObject.MEASURE_MODE;
            case 9: return AnnotationText.MEASURE_MODE;
            case 10: return AnnotationImage.MEASURE_MODE;
            default: return 0;
        }
    }

    private static String getDescription(int annotationMode) {
        switch (annotationMode) {
            case 1: return AnnotationIcon.getDescription();
            case 2: return AnnotationLine.getDescription();
            case 3: return AnnotationFreeArea.getDescription();
            case 4: return AnnotationCircleArea.getDescription();
            case 5: return AnnotationPolyline.getDescription();
            case 6: return AnnotationFreeLine.getDescription();
            case 7: return AnnotationTag.getDescription();
            case 8: return AnnotationObject.getDescription();
            case 9: return AnnotationText.getDescription();
            case 10: return AnnotationImage.getDescription();
            default: return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------------------------

    /* Add this overlay to the viewers and the 2D map that do not have it yet. */
    private void addOverlays() {
        for (MapViewer viewer : viewerGroup.getViewers()) {
            ViewerComponent component = viewer.getViewComponent();
            boolean present = false;
            for (I_ViewportOverlay overlay : component.getDynamicViewOverlays()) {
                if (overlay == this) {
                    present = true;
                }
            }
            if (!present) {
                component.addDynamicViewOverlay(this);
            }
        }
        I_ViewportComponent map2D = measureManager.getViewportComponent2D();
        if (map2D != null) {
            boolean present = false;
            for (I_ViewportOverlay overlay : map2D.getOverlays()) {
                if (overlay == this) {
                    present = true;
                }
            }
            if (!present) {
                map2D.addOverlay(this);
            }
        }
    }

    /**
     * Draw the annotations over a 3D viewer (given by the "VIEWER" hint) or over the 2D map. The
     * current annotation is drawn by the measure manager.
     */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> hints) {
        if (items.isEmpty() || !viewDefinition.hasSystemArea()) {
            return;
        }
        Object viewer = hints == null ? null : hints.get("VIEWER");
        try {
            if (viewer instanceof ViewerComponent) {
                render3D(graphics, ((ViewerComponent) viewer).getDisplayViewProjection());
            } else {
                renderMap2D(graphics, viewDefinition);
            }
        } catch (Exception e) {
            Message.printError("AnnotationManager", e, "Error while drawing the annotations");
        }
    }

    private void render3D(Graphics2D graphics, ViewProjection projection) {
        String crs = projection.getCRS();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item == currentItem) {
                continue;
            }
            SpatialObject object = item.getObject(crs);
            if (!isInViewDepth(object, projection)) {
                continue;
            }
            GraphicAttributes attributes = item.attributes;
            switch (item.mode) {
                case 1: AnnotationIcon.draw(graphics, projection, object, attributes, getIconImage(attributes)); break;
                case 2: AnnotationLine.draw(graphics, projection, object, attributes); break;
                case 3: AnnotationFreeArea.draw(graphics, projection, object, attributes); break;
                case 4: AnnotationCircleArea.draw(graphics, projection, object, attributes); break;
                case 5: AnnotationPolyline.draw(graphics, projection, object, attributes); break;
                case 6: AnnotationFreeLine.draw(graphics, projection, object, attributes); break;
                case 7: AnnotationTag.draw(graphics, projection, object, attributes, getTagImage(attributes)); break;
                case 8: AnnotationObject.draw(graphics, projection, object, attributes); break;
                case 9: AnnotationText.draw(graphics, projection, object, attributes); break;
                case 10: AnnotationImage.draw(graphics, projection, object, attributes); break;
                default: break;
            }
            if (i == hoverIndex) {
                SpatialObject pixels = ObjectProjection.projectSpatialObject(object, null, projection);
                if (pixels != null) {
                    drawHover(graphics, pixels.listCoordinates());
                }
            }
        }
    }

    private void renderMap2D(Graphics2D graphics, ViewDefinition viewDefinition) {
        AffineTransform deviceTransform = graphics.getTransform();
        AffineTransform viewDeviceTransform = viewDefinition.getDeviceTransform();
        try {
            // The annotations are drawn in device pixels, through the system to device transform;
            // the view of the map gets its own device transform back, as the map renders with it.
            viewDefinition.setDeviceTransform(deviceTransform);
            AffineTransform transform = viewDefinition.getWorkSet().getSystemToDeviceTransform();
            String crs = viewDefinition.getCRS();
            map2DTransform = new AffineTransform(transform);
            map2DCRS = crs;
            graphics.setTransform(new AffineTransform());
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item == currentItem) {
                    continue;
                }
                SpatialObject object = item.getObject(crs);
                GraphicAttributes attributes = item.attributes;
                switch (item.mode) {
                    case 1: AnnotationIcon.drawOnMap2D(graphics, transform, object, attributes, getIconImage(attributes)); break;
                    case 2: AnnotationLine.drawOnMap2D(graphics, transform, object, attributes); break;
                    case 3: AnnotationFreeArea.drawOnMap2D(graphics, transform, object, attributes); break;
                    case 4: AnnotationCircleArea.drawOnMap2D(graphics, transform, object, attributes); break;
                    case 5: AnnotationPolyline.drawOnMap2D(graphics, transform, object, attributes); break;
                    case 6: AnnotationFreeLine.drawOnMap2D(graphics, transform, object, attributes); break;
                    case 7: AnnotationTag.drawOnMap2D(graphics, transform, object, attributes, getTagImage(attributes)); break;
                    case 8: AnnotationObject.drawOnMap2D(graphics, transform, object, crs, attributes); break;
                    case 9: AnnotationText.drawOnMap2D(graphics, transform, object, attributes); break;
                    case 10: AnnotationImage.drawOnMap2D(graphics, transform, object, attributes); break;
                    default: break;
                }
                if (i == hoverIndex) {
                    drawHover(graphics, toScreen(object.listCoordinates(), transform));
                }
            }
        } finally {
            graphics.setTransform(deviceTransform);
            viewDefinition.setDeviceTransform(viewDeviceTransform);
        }
    }

    /* Outline the screen bounds of an annotation under the mouse. */
    private static void drawHover(Graphics2D graphics, Coordinate[] pixels) {
        if (pixels == null || pixels.length == 0) {
            return;
        }
        SpatialBounds bounds = SpatialBounds.fromCoordinateList(pixels);
        bounds.extendMargin(4.0, false);
        DrawGraphicsUtil.drawHoverBounds(graphics, bounds);
    }

    private Image getIconImage(GraphicAttributes attributes) {
        return attributes.hasImageIconUrl() ? measureManager.getUrlImage(attributes.getImageIconUrl()) : null;
    }

    private Image getTagImage(GraphicAttributes attributes) {
        return attributes.hasImageTagUrl() ? measureManager.getUrlImage(attributes.getImageTagUrl()) : null;
    }

    /* True when the view depth is unlimited or a point of the object is within it. */
    private boolean isInViewDepth(SpatialObject object, ViewProjection projection) {
        if (viewDepth <= 0.0) {
            return true;
        }
        OPoint3D camera = projection.getOrigin();
        for (Coordinate coordinate : object.listCoordinates()) {
            if (OPoint3D.fromCoordinate(coordinate, true).getDistance(camera) <= viewDepth) {
                return true;
            }
        }
        return false;
    }

    private static Coordinate[] toScreen(Coordinate[] coordinates, AffineTransform transform) {
        Coordinate[] pixels = new Coordinate[coordinates.length];
        Point2D.Double point = new Point2D.Double();
        for (int i = 0; i < coordinates.length; i++) {
            point.setLocation(coordinates[i].getX(), coordinates[i].getY());
            transform.transform(point, point);
            pixels[i] = new Coord3dDouble(point.getX(), point.getY(), 0.0);
        }
        return pixels;
    }

    // ---------------------------------------------------------------------------------------
    // Selection with the mouse
    // ---------------------------------------------------------------------------------------

    /* Annotations are found under the mouse only while the annotation panel is in use. */
    private boolean isSelecting() {
        return hasAnnotationControl() || selectFunction3D.isActive()
                || (selectFunction2D != null && selectFunction2D.isActive());
    }

    @Override
    public void tryToMeasureSelect(MapViewer viewer, Point point) {
        hoverIndex = -1;
        if (!isSelecting()) {
            return;
        }
        ViewProjection projection = viewer.getViewComponent().getDisplayViewProjection();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item == currentItem) {
                continue;
            }
            SpatialObject object = item.getObject(projection.getCRS());
            if (!isInViewDepth(object, projection)) {
                continue;
            }
            SpatialObject pixels = ObjectProjection.projectSpatialObject(object, null, projection);
            if (pixels != null && isHit(item.mode, pixels.listCoordinates(), point)) {
                hoverIndex = i;
                return;
            }
        }
    }

    @Override
    public void clearMeasureSelection() {
        hoverIndex = -1;
    }

    @Override
    public boolean hasMeasureSelection() {
        return hoverIndex >= 0;
    }

    @Override
    public void doMeasureSelect() {
        if (hoverIndex >= 0) {
            selectItem(hoverIndex);
        }
    }

    @Override
    public void tryToMeasureSelectOnMap2D(Point point) {
        hoverIndex = -1;
        if (!isSelecting() || map2DTransform == null) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item == currentItem) {
                continue;
            }
            Coordinate[] pixels = toScreen(item.getObject(map2DCRS).listCoordinates(), map2DTransform);
            if (isHit(item.mode, pixels, point)) {
                hoverIndex = i;
                return;
            }
        }
    }

    @Override
    public void clearMeasureSelectionOnMap2D() {
        hoverIndex = -1;
    }

    @Override
    public boolean hasMeasureSelectionOnMap2D() {
        return hoverIndex >= 0;
    }

    @Override
    public void doMeasureSelectOnMap2D() {
        doMeasureSelect();
    }

    /*
     * True when the mouse is on an annotation, given its screen coordinates: near a point, near a
     * segment of a line, inside an area, or inside the screen bounds of an object box.
     */
    private static boolean isHit(int annotationMode, Coordinate[] pixels, Point point) {
        if (pixels == null || pixels.length == 0) {
            return false;
        }
        switch (annotationMode) {
            case 1:
            case 7:
            case 9:
            case 10:
                for (Coordinate pixel : pixels) {
                    if (Point2D.distance(pixel.getX(), pixel.getY(), point.x, point.y) <= PICK_DISTANCE) {
                        return true;
                    }
                }
                return false;
            case 8: {
                SpatialBounds bounds = SpatialBounds.fromCoordinateList(pixels);
                bounds.extendMargin(PICK_DISTANCE, false);
                return point.x >= bounds.getMinX() && point.x <= bounds.getMaxX()
                        && point.y >= bounds.getMinY() && point.y <= bounds.getMaxY();
            }
            case 3:
            case 4: {
                Path2D.Double area = new Path2D.Double();
                area.moveTo(pixels[0].getX(), pixels[0].getY());
                for (int i = 1; i < pixels.length; i++) {
                    area.lineTo(pixels[i].getX(), pixels[i].getY());
                }
                area.closePath();
                if (area.contains(point.x, point.y)) {
                    return true;
                }
                return isNearSegment(pixels, point);
            }
            default:
                return isNearSegment(pixels, point);
        }
    }

    private static boolean isNearSegment(Coordinate[] pixels, Point point) {
        for (int i = 1; i < pixels.length; i++) {
            if (Line2D.ptSegDist(pixels[i - 1].getX(), pixels[i - 1].getY(), pixels[i].getX(), pixels[i].getY(),
                    point.x, point.y) <= PICK_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Measure events
    // ---------------------------------------------------------------------------------------

    @Override
    public void measuredPoint(MeasureManager manager, ViewerMeasurement viewerMeasurement) {
        // The result follows with measuredPositions or measuredObject.
    }

    @Override
    public void measuredPositions(MeasureManager manager) {
        measureChanged();
    }

    @Override
    public void measuredObject(MeasureManager manager) {
        measureChanged();
    }

    @Override
    public void startedMeasure(MeasureManager manager) {
    }

    @Override
    public void stoppedMeasure(MeasureManager manager) {
    }

    @Override
    public void deactivatingMeasureFunction(MeasureManager manager) {
    }

    @Override
    public void replaceMeasure(MeasureManager manager) {
        measureChanged();
    }

    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // o3a files
    // ---------------------------------------------------------------------------------------

    /* The annotations of a file, null when it cannot be read. */
    private ArrayList<Item> readFile(String fileName) {
        DataKey root;
        try {
            root = DataKeyToJSON.dataKeyFromJSON(fileName);
        } catch (Exception e) {
            Message.printError("AnnotationManager", e, "Error while reading annotations from " + fileName);
            return null;
        }
        if (root == null) {
            Message.printWarning("AnnotationManager", "Wrong annotation file : " + fileName);
            return null;
        }
        String crs = root.getChildValue("crs", FILE_CRS);
        ArrayList<Item> read = new ArrayList<Item>();
        DataKey[] children = root.getChildren("annotation");
        if (children == null) {
            return read;
        }
        for (DataKey child : children) {
            Item item = readItem(child, crs);
            if (item != null) {
                read.add(item);
            }
        }
        return read;
    }

    /* An annotation of a file, null when its kind or geometry is missing or unreadable. */
    private Item readItem(DataKey key, String crs) {
        int annotationMode = key.getChildIntValue("mode", 0);
        String wkt = key.getChildValue("wkt", null);
        if (getMeasureMode(annotationMode) <= 0 || wkt == null) {
            return null;
        }
        SpatialObject object = WellKnownText.readObject(wkt);
        if (object == null || !accepts(annotationMode, object)) {
            return null;
        }
        CRSSpatialObject crsObject = new CRSSpatialObject(crs, object).transformTo(MeasureManager.INTERN_CRS);
        GraphicAttributes a = new GraphicAttributes();
        a.setLineColor(key.getChildColorValue("line_color", a.getLineColor()));
        a.setLineWidth(key.getChildIntValue("line_width", a.getLineWidth()));
        a.setLineTransparency(key.getChildIntValue("line_transparency", a.getLineTransparency()));
        a.setOutlineAreaColor(key.getChildColorValue("outline_area_color", a.getOutlineAreaColor()));
        a.setOutlineAreaWidth(key.getChildIntValue("outline_area_width", a.getOutlineAreaWidth()));
        a.setFillAreaColor(key.getChildColorValue("fill_area_color", a.getFillAreaColor()));
        a.setFillTransparency(key.getChildIntValue("fill_transparency", a.getFillTransparency()));
        a.setIconTransparency(key.getChildIntValue("icon_transparency", a.getIconTransparency()));
        a.setLabelTransparency(key.getChildIntValue("label_transparency", a.getLabelTransparency()));
        a.setImageIconUrl(readString(key, "icon_url"));
        a.setImageIconSize(key.getChildValue("icon_size", ""));
        a.setImageIconPin(key.getChildBooleanValue("icon_pin", a.getImageIconPin()));
        a.setTextTag(readString(key, "tag_text"));
        a.setImageTagUrl(readString(key, "tag_url"));
        a.setTextSizeTag(key.getChildIntValue("tag_size", a.getTextSizeTag()));
        a.setFillColorTag(key.getChildColorValue("tag_fill_color", a.getFillColorTag()));
        a.setOutlineColorTag(key.getChildColorValue("tag_outline_color", a.getOutlineColorTag()));
        a.setTextText(readString(key, "text"));
        a.setTextSizeText(key.getChildIntValue("text_size", a.getTextSizeText()));
        a.setTextColorText(key.getChildColorValue("text_color", a.getTextColorText()));
        a.setHyperlinkLabel(readString(key, "label"));
        a.setHyperlinkDescription(readString(key, "description"));
        a.setHyperlinkUrl(readString(key, "url"));
        a.setHyperlinkTooltip(readString(key, "tooltip"));
        String modelResourceId = readString(key, "model");
        if (modelResourceId != null) {
            a.setModelResourceId(modelResourceId, measureManager.getMeasureModelManager());
        }
        a.setImagePhotoOverlay(readString(key, "photo_overlay"));
        a.setImagePhotoId(readString(key, "photo_id"));
        a.setImagePhotoPixel1(readString(key, "photo_pixel1"));
        a.setImagePhotoPixel2(readString(key, "photo_pixel2"));
        a.setImagePhotoPixel3(readString(key, "photo_pixel3"));
        return new Item(annotationMode, crsObject, a);
    }

    /* The text of a child, null when it is missing or empty. */
    private static String readString(DataKey key, String name) {
        String value = key.getChildValue(name, null);
        return (value == null || value.length() == 0) ? null : value;
    }

    /* An annotation as a key of the file, null when its geometry cannot be written. */
    private static DataKey writeItem(Item item) {
        SpatialObject object = item.getObject(FILE_CRS);
        int wktType;
        if (object instanceof SpatialPoint) {
            wktType = 1;
        } else if (object instanceof SpatialLine) {
            wktType = 5;
        } else if (object instanceof SpatialArea) {
            wktType = 6;
        } else {
            return null;
        }
        GraphicAttributes a = item.attributes;
        DataKey key = new DataKey("annotation", "");
        key.addChild(new DataKey("mode", "" + item.mode));
        key.addChild(new DataKey("wkt", WellKnownText.writeObject(wktType, object, true, false)));
        addColor(key, "line_color", a.getLineColor());
        key.addChild(new DataKey("line_width", "" + a.getLineWidth()));
        key.addChild(new DataKey("line_transparency", "" + a.getLineTransparency()));
        addColor(key, "outline_area_color", a.getOutlineAreaColor());
        key.addChild(new DataKey("outline_area_width", "" + a.getOutlineAreaWidth()));
        addColor(key, "fill_area_color", a.getFillAreaColor());
        key.addChild(new DataKey("fill_transparency", "" + a.getFillTransparency()));
        key.addChild(new DataKey("icon_transparency", "" + a.getIconTransparency()));
        key.addChild(new DataKey("label_transparency", "" + a.getLabelTransparency()));
        addString(key, "icon_url", a.getImageIconUrl());
        key.addChild(new DataKey("icon_size", "" + a.getImageIconSize()));
        key.addChild(new DataKey("icon_pin", "" + a.getImageIconPin()));
        addString(key, "tag_text", a.getTextTag());
        addString(key, "tag_url", a.getImageTagUrl());
        key.addChild(new DataKey("tag_size", "" + a.getTextSizeTag()));
        addColor(key, "tag_fill_color", a.getFillColorTag());
        addColor(key, "tag_outline_color", a.getOutlineColorTag());
        addString(key, "text", a.getTextText());
        key.addChild(new DataKey("text_size", "" + a.getTextSizeText()));
        addColor(key, "text_color", a.getTextColorText());
        addString(key, "label", a.getHyperlinkLabel());
        addString(key, "description", a.getHyperlinkDescription());
        addString(key, "url", a.getHyperlinkUrl());
        addString(key, "tooltip", a.getHyperlinkTooltip());
        addString(key, "model", a.getModelResourceId());
        addString(key, "photo_overlay", a.getImagePhotoOverlay());
        addString(key, "photo_id", a.getImagePhotoId());
        addString(key, "photo_pixel1", a.getImagePhotoPixel1());
        addString(key, "photo_pixel2", a.getImagePhotoPixel2());
        addString(key, "photo_pixel3", a.getImagePhotoPixel3());
        return key;
    }

    private static void addString(DataKey key, String name, String value) {
        key.addChild(new DataKey(name, value == null ? "" : value));
    }

    private static void addColor(DataKey key, String name, java.awt.Color color) {
        DataKey child = new DataKey(name, "");
        child.setColorValue(color);
        key.addChild(child);
    }
}
