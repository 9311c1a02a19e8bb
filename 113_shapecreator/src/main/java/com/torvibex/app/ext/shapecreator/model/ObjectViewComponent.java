/*
 * Draws a preview of selected spatial objects, an optional direction line and optional anchor
 * points on a white Swing panel, framed to fit the objects' combined bounds. The constructor
 * stores view-space copies of the objects and builds their bounds. Each paint then builds a
 * ViewDefinition sized to the component, centred on those bounds and possibly rotated to the
 * direction's heading, and draws three layers in turn through renderWrapper, renderDirection and
 * renderWrappers. Each helper wraps its objects in a Model and DataSetUnit and renders one
 * ModelLayer through a RenderManager made for that view. Rendering exceptions are logged through
 * Message and do not reach Swing.
 */
package com.torvibex.app.ext.shapecreator.model;

import com.torvibex.app.ext.shapecreator.overlay.ShapeMap2DOverlay;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.style.SymbolStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.TransformManager;
import com.torvibex.tool.Angles;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

public class ObjectViewComponent extends JComponent {
    /**
     * Used only in paint, to read the main viewport's render resolution, so this preview uses the
     * same scale units.
     */
    private ObjectList objectList;
    private ObjectWrapper[] objects;
    /**
     * May be null; if set, its object must be a SpatialLine with at least two coordinates, since
     * paint casts it and reads coordinates 0 and 1.
     */
    private ObjectWrapper direction;
    /**
     * May be null or empty, in which case no anchor symbols are drawn.
     */
    private ObjectWrapper[] anchorPoints;
    /**
     * Union of the view-space objects' bounds only; the direction line and anchor points do not
     * widen it, so they can fall outside the frame.
     */
    private SpatialBounds bounds;

    /**
     * objectList and objects must be non-null; an exception from the transform manager leaves the
     * component unbuilt.
     */
    public ObjectViewComponent(ObjectList objectList, ObjectWrapper[] objects, ObjectWrapper direction, ObjectWrapper[] anchorPoints) throws Exception {
        this.setBackground(Color.white);
        this.setOpaque(true);
        TransformManager transformManager = objectList.getViewportComponent().getFunctionManager().getTransformManager();
        // Each new wrapper keeps the dataset and model definition but takes the transform
        // manager's view object, so the caller's array is left unchanged.
        ObjectWrapper[] newObjects = new ObjectWrapper[objects.length];

        for(int directionObjectWrapper = 0; directionObjectWrapper < objects.length; ++directionObjectWrapper) {
            SpatialInformationObject objectHighlight = transformManager.getViewObject(objects[directionObjectWrapper]);
            newObjects[directionObjectWrapper] = new ObjectWrapper(objects[directionObjectWrapper].getDataSet(), objects[directionObjectWrapper].getModelDefinition(), objectHighlight);
        }

        this.objectList = objectList;
        this.objects = newObjects;
        this.direction = direction;
        this.anchorPoints = anchorPoints;
        this.bounds = new SpatialBounds();

        for(int directionObjectWrapper = 0; directionObjectWrapper < this.objects.length; ++directionObjectWrapper) {
            this.bounds.add(this.objects[directionObjectWrapper].getObject().getSpatialObjectBounds());
        }

    }

    // Renders the given wrappers as anchor point symbols
    private static void renderWrappers(Graphics2D g2d, ViewDefinition view, ObjectWrapper[] wrappers) throws Exception {
        // A null or empty array draws nothing; otherwise the dataset name, legend and model
        // definition of wrappers[0] are used for all wrappers.
        if(wrappers != null && wrappers.length != 0) {
            ObjectWrapper sampleWrapper = wrappers[0];
            I_DataSet newDataSet = sampleWrapper.getDataSet();
            String name = newDataSet.getDataSetName();
            Legend legend = newDataSet.getLegend();
            PointRenderer pr = new PointRenderer();
            ParameterManager dataSet = pr.getParameterManager();
            ModifierSet dataSetUnit = new ModifierSet();
            dataSetUnit.add(Modifier.createStringModifier(dataSet, "Symbol.Library", SymbolStyle._LIBRARY.getDefaultString()));
            dataSetUnit.add(Modifier.createIntModifier(dataSet, "Symbol.Visibility", 1));
            dataSetUnit.add(Modifier.createStringModifier(dataSet, "Symbol.Name", "circle_full"));
            dataSetUnit.add(Modifier.createColorModifier(dataSet, "Symbol.OutlineColor", ShapeMap2DOverlay.COLOR_ANCHORPOINT));
            dataSetUnit.add(Modifier.createColorModifier(dataSet, "Symbol.FillColor", ShapeMap2DOverlay.COLOR_ANCHORPOINT));
            // Unscaled point size keeps the filled circle at 7 points at any zoom, with outline
            // and fill both in the anchor-point colour.
            dataSetUnit.add(Modifier.createDoubleModifier(dataSet, "Symbol.Size", "UNSCALED", "POINT", 7.0D));
            ModelDefinition modelDefinition = sampleWrapper.getModelDefinition();
            Model model = Model.create(modelDefinition);

            for(int renderManager = 0; renderManager < wrappers.length; ++renderManager) {
                ObjectWrapper workSpace = wrappers[renderManager];
                SpatialInformationObject objectToRender = workSpace.getObject();
                // All anchor points go into one model, so they are drawn in a single render pass.
                model.addObject(objectToRender, true);
            }

            DataSetUnit unit = DataSetUnit.fromName(name, new Model[]{model}, legend);
            LayerList layers = new LayerList();
            layers.add(new ModelLayer(name, modelDefinition.getId(), null, dataSetUnit, null));
            RenderManager manager = RenderManager.createForView(view);
            manager.render(unit, layers, new ViewGraphics(g2d));
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        // Painting works on the area inside the border insets; if that area has no width or
        // height, nothing is painted, not even the background.
        Insets insets = this.getInsets();
        int width = this.getWidth() - insets.left - insets.right;
        int height = this.getHeight() - insets.top - insets.bottom;
        if(width > 0 && height > 0) {
            if(this.isOpaque()) {
                g.setColor(this.getBackground());
                g.fillRect(insets.left, insets.top, width, height);
            }

            // With invalid bounds only the background is painted.
            if(!this.bounds.isValid()) {
                return;
            }

            // The view is centred on the midpoint of the bounds, e.g. x from 10 to 20 gives a
            // centre x of 15.
            double workSpace = 0.5D * (this.bounds.getMinX() + this.bounds.getMaxX());
            double rm = 0.5D * (this.bounds.getMinY() + this.bounds.getMaxY());
            double g2 = this.objectList.getViewportComponent().getViewport().getViewDefinition().getRenderResolution();
            ViewDefinition g2d = new ViewDefinition(width, height, 0, g2);
            boolean drawAnchorPoints = false;
            double i;
            // A single point has no extent, so the visible area is derived from pixels instead:
            // for 300x200 pixels the smaller side 200 is divided by the render resolution and then
            // by 1.5; drawAnchorPoints makes renderWrapper draw that point as a scaled symbol.
            if(this.bounds.getSizeX() == 0.0D && this.bounds.getSizeY() == 0.0D) {
                i = (double)Math.min(width, height) / g2d.getRenderResolution();
                g2d.setPointSystemArea(workSpace, rm, i / 1.5D, 0.0D);
                drawAnchorPoints = true;
            } else {
                // The half-extents are 0.75 of the size, so the box spans 1.5 times the bounds;
                // e.g. sizes 40 by 20 give half-extents 30 and 15 around the centre.
                i = 0.75D * this.bounds.getSizeX();
                double transform = 0.75D * this.bounds.getSizeY();
                // A zero extent on one axis, such as a vertical line, gets 10% of the other
                // half-extent so the box never collapses: sizeY 20 gives 15, so the x half-extent
                // becomes 1.5.
                if(i == 0.0D) {
                    i = 0.1D * transform;
                }

                if(transform == 0.0D) {
                    transform = 0.1D * i;
                }

                g2d.setBoxSystemArea(workSpace - i, rm - transform, workSpace + i, rm + transform, 0.0D);
            }

            Graphics2D graphics2d = (Graphics2D)g;
            AffineTransform deviceTransform = graphics2d.getTransform();
            // Shifts the origin to the top-left of the inner area; the same combined transform
            // goes to the view definition so the renderer maps to the right device pixels.
            AffineTransform previousTransform = new AffineTransform(1.0D, 0.0D, 0.0D, 1.0D, (double)insets.left, (double)insets.top);
            deviceTransform.concatenate(previousTransform);
            // Saved so it can be restored after rendering and later painting of borders or
            // children is not shifted.
            AffineTransform previousA3D = graphics2d.getTransform();
            graphics2d.setTransform(deviceTransform);
            g2d.setDeviceTransform(deviceTransform);
            if(this.direction != null) {
                // Orient the view along the direction line
                SpatialLine i1 = (SpatialLine)this.direction.getObject().getSpatialObject();
                // The heading comes from the first two path coordinates only; getPanAngle gives
                // degrees, converted to radians for the view orientation.
                OLine3D line3d = OLine3D.fromPoints(OPoint3D.fromCoordinate(i1.getPath().getCoordinate(0), true), OPoint3D.fromCoordinate(i1.getPath().getCoordinate(1), true));
                double heading = ViewProjection.getPanAngle(line3d.getDirection());
                g2d.setOrientation(Angles.degToRad(heading));
            }

            int i2;
            ObjectWrapper wrapper;
            try {
                // Order sets stacking: objects first, then the direction arrow, then anchor points
                // on top.
                for(i2 = 0; i2 < this.objects.length; ++i2) {
                    wrapper = this.objects[i2];
                    this.renderWrapper(graphics2d, g2d, wrapper, drawAnchorPoints);
                }

                renderDirection(graphics2d, g2d, this.direction);
                renderWrappers(graphics2d, g2d, this.anchorPoints);
            } catch (Exception e) {
                Message.printError("ObjectViewComponent", e, "Error while rendering spatial information object");
            }

            graphics2d.setTransform(previousA3D);
            // Reached after every full paint, errors included, but not on the early returns for
            // empty area or invalid bounds.
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * A null wrapper is skipped; modifiers stay null unless drawAnchorPoints, so normally the
     * layer falls back to the dataset's own styling.
     */
    private void renderWrapper(Graphics2D g2d, ViewDefinition view, ObjectWrapper wrapper, boolean drawAnchorPoints) throws Exception {
        if(wrapper != null) {
            I_DataSet newDataSet = wrapper.getDataSet();
            String name = newDataSet.getDataSetName();
            SpatialInformationObject spatialObject = wrapper.getObject();
            Legend legend = newDataSet.getLegend();
            ModifierSet modifiers = null;
            if(drawAnchorPoints) {
                PointRenderer pr = new PointRenderer();
                ParameterManager workSpace = pr.getParameterManager();
                modifiers = new ModifierSet();
                // In the single-point case the symbol is 1 system unit, scaled with the view, so
                // it stays visible at the point-centred frame.
                modifiers.add(Modifier.createDoubleModifier(workSpace, "Symbol.Size", "SCALED", "SYSTEM", 1.0D));
                modifiers.add(Modifier.createIntModifier(workSpace, "Symbol.PixelResolution", 0));
            }

            ModelDefinition modelDefinition1 = wrapper.getModelDefinition();
            Model model = Model.create(modelDefinition1);
            model.addObject(spatialObject, true);
            DataSetUnit dataSetUnit = DataSetUnit.fromName(name, new Model[]{model}, legend);
            LayerList layers = new LayerList();
            layers.add(new ModelLayer(name, modelDefinition1.getId(), null, modifiers, null));
            RenderManager renderManager = RenderManager.createForView(view);
            renderManager.render(dataSetUnit, layers, new ViewGraphics(g2d));
        }
    }

    // Renders the direction line with an arrow symbol
    private static void renderDirection(Graphics2D g2d, ViewDefinition view, ObjectWrapper wrapper) throws Exception {
        // A null direction draws nothing; otherwise the line and its arrow use the direction
        // colour for outline and symbol.
        if(wrapper != null) {
            I_DataSet newDataSet = wrapper.getDataSet();
            String name = newDataSet.getDataSetName();
            SpatialInformationObject spatialObject = wrapper.getObject();
            Legend legend = newDataSet.getLegend();
            PathRenderer pathRenderer = new PathRenderer();
            ParameterManager parameterManager = pathRenderer.getParameterManager();
            ModifierSet modifiers = new ModifierSet();
            modifiers.add(Modifier.createColorModifier(parameterManager, "Outline.Color", ShapeMap2DOverlay.COLOR_DIRECTION));
            // Direction is drawn as a 0.5 mm line with a 14-point arrow symbol in the direction
            // colour.
            modifiers.add(Modifier.createDoubleModifier(parameterManager, "Outline.Width", "UNSCALED", "MM", 0.5D));
            modifiers.add(Modifier.createStringModifier(parameterManager, "Symbol.Library", SymbolStyle._LIBRARY.getDefaultString()));
            modifiers.add(Modifier.createIntModifier(parameterManager, "Symbol.Visibility", 1));
            modifiers.add(Modifier.createStringModifier(parameterManager, "Symbol.Name", "arrow_in_full"));
            modifiers.add(Modifier.createColorModifier(parameterManager, "Symbol.OutlineColor", ShapeMap2DOverlay.COLOR_DIRECTION));
            modifiers.add(Modifier.createColorModifier(parameterManager, "Symbol.FillColor", ShapeMap2DOverlay.COLOR_DIRECTION));
            modifiers.add(Modifier.createDoubleModifier(parameterManager, "Symbol.Size", "UNSCALED", "POINT", 14.0D));

            // Like renderWrapper, the direction object gets its own one-object model and layer and
            // is rendered with a renderer made for the same view.
            ModelDefinition modelDefinition = wrapper.getModelDefinition();
            Model model = Model.create(modelDefinition);
            model.addObject(spatialObject, true);
            DataSetUnit dataSetUnit = DataSetUnit.fromName(name, new Model[]{model}, legend);
            LayerList layers = new LayerList();
            layers.add(new ModelLayer(name, modelDefinition.getId(), null, modifiers, null));
            RenderManager renderManager = RenderManager.createForView(view);
            renderManager.render(dataSetUnit, layers, new ViewGraphics(g2d));
        }
    }
}
