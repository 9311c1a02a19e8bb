package com.torvibex.app.ext.maskcreator.model;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.TransformManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * <code>ObjectViewComponent</code> is used for render a simple spatial information object. Object presents by wrapper.
 * ObjectWrapper contains spatial information model and spatial information object self.
 * Render scale and offset of object calculated automatically for center position.
 */
public class ObjectViewComponent extends JComponent {
    private ObjectList objectList;
    private ObjectWrapper[] objectWrappers;                                                 // Object for rendering
    private Dimension maskSize;
    private SpatialBounds bounds;

    /**
     * Construct and initialize a <code>ObjectViewComponent</code>
     * @param objectList
     * @param objectWrappers Object for rendering
     * @param backgroundColor Color contrasting with the background; white selects a black background, else white
     * @param maskSize Mask size to outline, or null
     * @throws Exception If an error was occur when was creating ObjectViewComponent
     */
    public ObjectViewComponent(ObjectList objectList, ObjectWrapper[] objectWrappers, Color backgroundColor, Dimension maskSize) throws Exception {
        // Background is chosen to contrast with the given color, and only exact white gives black.
        // A null color throws here.
        if (backgroundColor.equals(Color.WHITE)) {
            this.setBackground(Color.BLACK);
        } else {
            this.setBackground(Color.WHITE);
        }
        this.setOpaque(true);

        TransformManager transformManager = objectList.getViewportComponent().getFunctionManager().getTransformManager();
        // Stored wrappers hold the results of the transform manager's getViewObject, not the
        // passed objects. The data set and model definition are carried over unchanged.
        ObjectWrapper[] viewInformationObjects = new ObjectWrapper[objectWrappers.length];
        for (int i = 0; i < objectWrappers.length; i++) {
            // Create transformed information object
            SpatialInformationObject viewInformationObject = transformManager.getViewObject(objectWrappers[i]);

            viewInformationObjects[i] = new ObjectWrapper(objectWrappers[i].getDataSet(), objectWrappers[i].getModelDefinition(), viewInformationObject);
        }

        this.objectList = objectList;
        this.objectWrappers = viewInformationObjects;
        this.maskSize = maskSize;

        // Calculate full spatial bounds
        bounds = new SpatialBounds();
        // The bounds are the union of every object's bounds, so centering and scale in
        // paintComponent cover all objects together.
        for (int i = 0; i < this.objectWrappers.length; i++) {
            bounds.add(this.objectWrappers[i].getObject().getSpatialObjectBounds());
        }

        // The mask rectangle from (0,0) to its width and height joins the bounds, so the view
        // always fits the outline drawn in paintComponent as well as the objects.
        if (this.maskSize != null) {
            SpatialBounds maskBounds = new SpatialBounds();
            maskBounds.addXY(0, 0);
            maskBounds.addXY(maskSize.getWidth(), maskSize.getHeight());
            bounds.add(maskBounds);
        }
    }

    /**
     * Render this component
     * @param g Graphics
     */
    @Override
    public void paintComponent(Graphics g) {
        Insets insets = getInsets();
        int w = getWidth() - insets.left - insets.right;
        int h = getHeight() - insets.top - insets.bottom;

        // With no room inside the insets nothing is painted, not even the background.
        if ((w > 0) && (h > 0)) {
            if (isOpaque()) {   // Fill background color
                g.setColor(getBackground());
                g.fillRect(insets.left, insets.top, w, h);
            }

            // Without valid bounds only the background is painted. The return comes before the
            // transform change and the busy cursor reset below.
            if (!bounds.isValid()) {
                return;
            }

            // Set offset to center by X and Y
            double x = 0.5 * (bounds.getMinX() + bounds.getMaxX());
            double y = 0.5 * (bounds.getMinY() + bounds.getMaxY());

            // Set simple render resolution and calculate a render scale for object bounds
            double renderResolution = objectList.getViewportComponent().getViewport().getViewDefinition().getRenderResolution();
            ViewDefinition viewDefinition = new ViewDefinition(w, h, 0, renderResolution);

            boolean pointSymbol = false;

            // All geometry at a single location has no box to fit, so a point system area is used.
            // Example: w=300, h=200, resolution 2 gives scale 100, which is passed as 83.3.
            if ((bounds.getSizeX() == 0.0) && (bounds.getSizeY() == 0.0)) { // Point symbol
                double scale = Math.min(w, h) / viewDefinition.getRenderResolution();
                viewDefinition.setPointSystemArea(x, y, scale / 1.2, 0);

                pointSymbol = true;
            } else {    // No point symbol geometry
                // These are half extents around the center, so the box is 1.2 times the bounds, a
                // 10% margin on each side. For example, sizeX 100 gives a box 120 wide.
                double renderWidth = 0.6 * bounds.getSizeX(); // 0.6 - use a percent of bounding box for border element
                double renderHeight = 0.6 * bounds.getSizeY();

                // A flat extent on one axis is widened to a tenth of the other so the box never
                // has zero width or height. Both being zero is handled by the point branch.
                if (renderWidth == 0.0) renderWidth = 0.1 * renderHeight;
                if (renderHeight == 0.0) renderHeight = 0.1 * renderWidth;

                viewDefinition.setBoxSystemArea(x - renderWidth, y - renderHeight, x + renderWidth, y + renderHeight, 0);
            }

            // Set device transform for 0,0 position with border for viewport panel
            Graphics2D g2d = (Graphics2D) g;
            AffineTransform savedState = g2d.getTransform();
            AffineTransform newState = new AffineTransform(savedState);
            // Translating by the insets moves the origin inside the border. The same transform
            // goes to the view definition so the renderer and the mask outline agree.
            newState.concatenate(new AffineTransform(1, 0, 0, 1, insets.left, insets.top));
            g2d.setTransform(newState);
            viewDefinition.setDeviceTransform(newState);

            // Render simple information objects
            try {
                // One exception ends the whole loop, so objects after the failing one are not
                // drawn. The mask outline is still drawn.
                for (int i = 0; i < objectWrappers.length; i++) {

                    // Get spatial information object
                    ObjectWrapper wrapper = objectWrappers[i];

                    // Get model and information object
                    I_DataSet dataSet = wrapper.getDataSet();
                    String dataSetName = dataSet.getDataSetName();
                    SpatialInformationObject informationObject = wrapper.getObject();

                    // Get the legend of the data set
                    Legend legend = dataSet.getLegend();

                    // Modifier definition
                    ModifierSet set = null;
                    // A modifier set overriding symbol size and pixel resolution is passed only
                    // for point geometry. Otherwise the null set leaves the legend's styling in
                    // effect.
                    if (pointSymbol) {
                        PointRenderer pointRenderer = new PointRenderer();
                        ParameterManager renderParameterManager = pointRenderer.getParameterManager();
                        set = new ModifierSet();
                        set.add(Modifier.createDoubleModifier(renderParameterManager, "Symbol.Size", "SCALED", "SYSTEM", 1.0));
                        set.add(Modifier.createIntModifier(renderParameterManager, "Symbol.PixelResolution", 0));
                    }

                    // Create the model structure, for the transient model
                    ModelDefinition modelDefinition = wrapper.getModelDefinition();
                    // Each object gets its own transient one-object model and its own render
                    // manager, all built on the shared view definition.
                    Model model = Model.create(modelDefinition);
                    model.addObject(informationObject, true);
                    DataSetUnit dataSetUnit = DataSetUnit.fromName(dataSetName, new Model[]{model}, legend);

                    // Model list for data set
                    LayerList modelList = new LayerList();
                    modelList.add(new ModelLayer(dataSetName, modelDefinition.getId(), null, set, null));

                    // Create instance of render manager and render information object
                    RenderManager renderManager = RenderManager.createForView(viewDefinition);
                    renderManager.render(dataSetUnit, modelList, new ViewGraphics(g2d));
                }
            } catch (Exception e) {
                Message.printError("ObjectViewComponent", e, "Error while rendering spatial information object");
            }

            // Draw mask size
            if (maskSize != null) {
                try {
                    // The outline color contrasts with the background, matching the choice made in
                    // the constructor.
                    if (getBackground().equals(Color.WHITE)) {
                        g2d.setColor(Color.BLACK);
                    } else {
                        g2d.setColor(Color.WHITE);
                    }
                    g2d.setStroke(new BasicStroke(1.0f));

                    // Calculate rectangle for render
                    double scale = viewDefinition.getWorkSet().getSystemToRenderScale();
                    Point2D.Double zero = new Point2D.Double(0.0, 0.0);
                    AffineTransform transform = viewDefinition.getWorkSet().getSystemToRenderTransform();
                    Point2D.Double zeroPoint = new Point2D.Double();
                    // The system origin is mapped to render coordinates, and the mask outline
                    // starts from that point.
                    transform.transform(zero, zeroPoint);

                    // Calculate size
                    double width = scale * maskSize.getWidth();
                    double height = scale * maskSize.getHeight();

                    // Render rectangle
                    int startX = (int) zeroPoint.x, endX = (int) (zeroPoint.x + width);
                    // Height is subtracted, so the rectangle is drawn upward on screen from the
                    // origin point. Corners are truncated to whole pixels.
                    int startY = (int) zeroPoint.y, endY = (int) (zeroPoint.y - height);
                    g2d.drawLine(startX, startY, startX, endY);
                    g2d.drawLine(startX, endY, endX, endY);
                    g2d.drawLine(endX, endY, endX, startY);
                    g2d.drawLine(endX, startY, startX, startY);
                } catch (Exception e) {
                    Message.printError("ObjectViewComponent", e, "Error while draw mask dimension");
                }
            }

            // Restore original transform
            g2d.setTransform(savedState);
            CursorManager.clearBusyCursor();
            return;
        }
    }
}
