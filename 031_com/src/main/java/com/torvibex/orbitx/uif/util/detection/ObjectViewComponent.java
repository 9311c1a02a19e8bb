package com.torvibex.orbitx.uif.util.detection;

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

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

/**
 * Component to render one or several spatial information objects defined in a transformed
 * model.
 */
public class ObjectViewComponent extends JComponent {

    /** Object list currently transformed */
    private ObjectList objectList = null;
    /** Object wrappers (objects and model definitions transformed to the model view) */
    private ObjectWrapper[] objectWrappers = null;
    /** Global bounds of the view */
    private SpatialBounds bounds;

    /**
     * Create view component for a list of object.
     */
    public ObjectViewComponent(ObjectList objectList, ObjectWrapper[] objectWrappers) throws Exception {
        setBackground(Color.white);
        setOpaque(true);

        // Transform the objects to the view-model using the transform manager from
        // the current view, and store the transformed objects and new model definition
        TransformManager transformManager = objectList.getViewportComponent()
                .getFunctionManager().getTransformManager();
        // Transformed copies go into a new array, so the caller's wrappers are left unchanged;
        // each copy keeps the original data set and model definition.
        ObjectWrapper[] transformedWrappers = new ObjectWrapper[objectWrappers.length];
        for (int i = 0; i < objectWrappers.length; i++) {
            SpatialInformationObject transformedObject
                    = transformManager.getViewObject(objectWrappers[i]);
            transformedWrappers[i] = new ObjectWrapper(
                    objectWrappers[i].getDataSet(),
                    objectWrappers[i].getModelDefinition(),
                    transformedObject);
        }
        // The fields are assigned only after every transform succeeded, so a failing transform
        // aborts construction.
        this.objectList = objectList;
        this.objectWrappers = transformedWrappers;

        // Compute global bounds for all objects in the transformed model
        bounds = new SpatialBounds();
        for (int i = 0; i < this.objectWrappers.length; i++)
            bounds.add(this.objectWrappers[i].getObject().getSpatialObjectBounds());
    }

    /** Paint component to a graphics device */
    @Override
    public void paintComponent(Graphics g) {
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        // If the insets take up all the space, nothing is painted, not even the background.
        if (!(width > 0 && height > 0))
            return;

        // Fill background
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(insets.left, insets.top, width, height);
        }

        // Control bounds
        if (!bounds.isValid())
            return;
        double centerX = 0.5 * (bounds.getMinX() + bounds.getMaxX());
        double centerY = 0.5 * (bounds.getMinY() + bounds.getMaxY());

        // Determine view model resolution using the render resolution from the current view
        double renderResolution = objectList.getViewportComponent()
                .getViewport().getViewDefinition().getRenderResolution();

        // Create empty view definition
        boolean isPoint = false;
        ViewDefinition viewDefinition = new ViewDefinition(width, height, 0, renderResolution);

        // Control if the bounds collapse to a single point
        if (bounds.getSizeX() == 0 && bounds.getSizeY() == 0) {
            // Set size of point area in system units
            double systemSize = Math.min(width, height) / viewDefinition.getRenderResolution();
            // For a single point, the area is scaled to the smaller side of the component; for
            // example 300x200 pixels at resolution 2 gives 100 system units, passed as 66.7.
            viewDefinition.setPointSystemArea(centerX, centerY, systemSize / 1.5, 0.0);
            isPoint = true;
        }
        else {
            // Using 0.75 of the full size as the half-extent makes the box 1.5 times the bounds;
            // for example, 100 units wide shows 150, with a 25 unit margin on each side.
            double sizeX = 0.75 * bounds.getSizeX();
            double sizeY = 0.75 * bounds.getSizeY();
            // A line-shaped extent gets 10% of the other side so the box never has zero height or
            // width; for example, a 100-unit horizontal line gives a half-height of 7.5.
            if (sizeX == 0)
                sizeX = 0.1 * sizeY;
            if (sizeY == 0)
                sizeY = 0.1 * sizeX;
            viewDefinition.setBoxSystemArea(centerX - sizeX, centerY - sizeY,
                    centerX + sizeX, centerY + sizeY, 0);
        }

        // Transform graphics context to paint component with insets
        Graphics2D g2 = (Graphics2D) g;
        // Graphics2D.getTransform returns a copy, so concatenating the inset offset here leaves
        // baseTransform untouched for the restore below.
        AffineTransform transform = g2.getTransform();
        transform.concatenate(new AffineTransform(1,0,0,1, insets.left, insets.top));
        AffineTransform baseTransform = g2.getTransform();
        g2.setTransform(transform);
        // The view definition gets the same offset transform, so rendered output lands inside the
        // insets.
        viewDefinition.setDeviceTransform(transform);

        // Render each object
        for (int i = 0; i < objectWrappers.length; i++) {
            // Each object is rendered in its own try, so one failing object is reported and the
            // rest are still drawn.
            try {
                ObjectWrapper objectWrapper = objectWrappers[i];

                // Detect dataset name and create unit with one model
                I_DataSet dataSet = objectWrapper.getDataSet();
                String dataSetName = dataSet.getDataSetName();
                SpatialInformationObject spatialObject = objectWrapper.getObject();
                Legend legend = dataSet.getLegend();

                // Modifiers for point symbols
                ModifierSet modifierSet = null;
                // Point views use a symbol size in system units and a pixel resolution of 0
                // instead of the legend's defaults.
                if (isPoint) {
                    PointRenderer renderer = new PointRenderer();
                    ParameterManager parameterManager = renderer.getParameterManager();
                    modifierSet = new ModifierSet();
                    modifierSet.add(Modifier.createDoubleModifier(parameterManager,
                            "Symbol.Size", "SCALED", "SYSTEM", 1.0));
                    modifierSet.add(Modifier.createIntModifier(parameterManager,
                            "Symbol.PixelResolution", 0));
                }

                // Create model with spatial object and model unit
                ModelDefinition modelDefinition = objectWrapper.getModelDefinition();
                // A one-object model, unit and layer list are rebuilt on every paint for each
                // object.
                Model model = Model.create(modelDefinition);
                model.addObject(spatialObject, true);
                DataSetUnit unit = DataSetUnit.fromName(
                        dataSetName, new Model[]{model}, legend);

                // Create layer list with one layer
                LayerList layerList = new LayerList();
                layerList.add(new ModelLayer(dataSetName, modelDefinition.getId(), null, modifierSet, null));

                // Render objects of the model in the view illustration
                RenderManager renderManager = RenderManager.createForView(viewDefinition);
                renderManager.render(unit, layerList, new ViewGraphics(g2));
            } catch (Exception e) {
                // Report the error and continue with the next object
                Message.printError("ObjectViewComponent", e, "Error while rendering spatial information object");
            }
        }
        // The original transform is restored so that later painting on this Graphics is not
        // shifted by the insets.
        g2.setTransform(baseTransform);
        CursorManager.clearBusyCursor();
    }
}
