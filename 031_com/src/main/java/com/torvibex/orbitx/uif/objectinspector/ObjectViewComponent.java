package com.torvibex.orbitx.uif.objectinspector;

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

final class ObjectViewComponent extends JComponent
{
    private ObjectList list;
    private ObjectWrapper[] wrappers;
    private SpatialBounds bounds;

    /* **********************************************************************************************************************
     *	Constructor
     *
     * **********************************************************************************************************************/

    /**
     * create a new instance of the objet view component
     *
     * @param list the object list providing the viewport
     * @param wrappers the list of wrappers
     * @throws Exception if the view objects cannot be created
     */
    ObjectViewComponent(ObjectList list, ObjectWrapper[] wrappers) throws Exception
    {
        // property
        setBackground(Color.white);

        // opaque
        setOpaque(true);

        // convert the objects to view objects
        ObjectWrapper[] viewWrappers = new ObjectWrapper[wrappers.length];
        // The objects are converted into the viewport's view objects. Their bounds, not those of
        // the originals, define the painted area.
        TransformManager transform = list.getViewportComponent().getFunctionManager().getTransformManager();

        for (int i = 0; i < wrappers.length; i++)
        {
            SpatialInformationObject obj = transform.getViewObject(wrappers[i]);

            viewWrappers[i] = new ObjectWrapper(wrappers[i].getDataSet(), wrappers[i].getModelDefinition(), obj);
        }

        // store the state and compute the bounds
        this.list = list;
        this.wrappers = viewWrappers;
        this.bounds = new SpatialBounds();

        // The bounds are the union of all view object bounds and are computed once. Later changes
        // to the objects are not reflected.
        for (int i = 0; i < this.wrappers.length; i++)
        {
            bounds.add(this.wrappers[i].getObject().getSpatialObjectBounds());
        }
    }

    /* **********************************************************************************************************************
     *	Method to paint the component
     *
     * **********************************************************************************************************************/

    /**
     * paints the component
     *
     * @param _g2 the graphics to use to paint the component
     */
    @Override
    public final void paintComponent(Graphics _g2)
    {
        // get the insets
        Insets insets = getInsets();

        // get component size
        int taskWidth = getWidth() - insets.left - insets.right;
        int taskHeight = getHeight() - insets.top - insets.bottom;

        // if no drawing area exist then quit
        if ((taskWidth <= 0) || (taskHeight <= 0))
        {
            return;
        }

        // if opaque the fill the task rectangle using the background color
        if (isOpaque())
        {
            // get the background
            Color background = list.getViewportComponent().getViewport().getViewDefinition().getBackground();

            // if background null then use the drawing component background
            if (background == null)

            {
                background = getBackground();
            }

            // set the background
            _g2.setColor(background);

            // fill the background
            _g2.fillRect(insets.left, insets.top, taskWidth, taskHeight);
        }

        // quit if not valid
        if (!bounds.isValid())
        {
            return;
        }

        // compute the center
        double centerX = 0.5 * (bounds.getMinX() + bounds.getMaxX());
        double centerY = 0.5 * (bounds.getMinY() + bounds.getMaxY());


        // create the view definition
        double renderResolution = list.getViewportComponent().getViewport().getViewDefinition().getRenderResolution();
        ViewDefinition view = new ViewDefinition(taskWidth, taskHeight, 0, renderResolution);

        // determine if rendering points or not
        int factor = 0;
        double margin;

        // All objects fall on one point, so the view is sized from the component instead. For
        // example, 300x200 pixels at render resolution 2 gives margin 100 and passes 100 / 1.5 ≈
        // 66.7. factor then turns on the fixed point symbol modifiers.
        if ((bounds.getSizeX() == 0.0) && (bounds.getSizeY() == 0.0))
        {
            margin = Math.min(taskWidth, taskHeight) / view.getRenderResolution();

            view.setPointSystemArea(centerX, centerY, margin / 1.5, 0.0);
            factor = 1;
        }
        else
        {
            // determine "margin"
            double marginX = bounds.getSizeX() * 0.75;
            double marginY = bounds.getSizeY() * 0.75;

            if (marginX == 0.0)
            {
                marginX = 0.1 * marginY;
            }

            if (marginY == 0.0)
            {
                marginY = 0.1 * marginX;
            }

            // set system area
            view.setBoxSystemArea(centerX - marginX, centerY - marginY, centerX + marginX, centerY + marginY, 0.0);
        }

        // get graphic
        Graphics2D _g2D = (Graphics2D)_g2;

        // get the transform
        AffineTransform oldxform = _g2D.getTransform();

        // create new transform
        AffineTransform xform = _g2D.getTransform();

        // Moves the origin into the inset area. The original transform is restored after the loop
        // because the Graphics is shared with the rest of Swing's painting.
        xform.concatenate(new AffineTransform(1.0, 0.0, 0.0, 1.0, insets.left, insets.top));

        // apply the transform
        _g2D.setTransform(xform);

        // set view definition transform
        view.setDeviceTransform(xform);

        for (int i = 0; i < wrappers.length; i++)
        {
            // Each object is rendered with its own model, unit, layer list and render manager. A
            // failure is logged, and the remaining objects are still drawn.
            try
            {
                // gets the objet wrapper
                ObjectWrapper wrapper = wrappers[i];
                I_DataSet dataSet = wrapper.getDataSet();
                String dataSetKey = dataSet.getDataSetName();
                Legend legend = dataSet.getLegend();
                ModifierSet modifierSet = null;

                if (factor != 0)
                {
                    ParameterManager parameterManager = new PointRenderer().getParameterManager();

                    modifierSet = new ModifierSet();

                    modifierSet.add(Modifier.createDoubleModifier(parameterManager, "Symbol.Size", "SCALED", "SYSTEM", 1.0));
                    modifierSet.add(Modifier.createIntModifier(parameterManager, "Symbol.PixelResolution", 0));
                }

                // get the model definition
                ModelDefinition definition = wrapper.getModelDefinition();
                Model model = Model.create(definition);

                // add the object to the model
                model.addObject(wrapper.getObject(), true);

                // declare a DataSetUnit to hold the created Model
                DataSetUnit unit = DataSetUnit.fromName(dataSetKey, new Model[] {model}, legend);

                // add the local objects layer to the layer list
                LayerList layerList = new LayerList();

                layerList.add(new ModelLayer(dataSetKey, definition.getId(), null, modifierSet, null));

                // create render manager
                RenderManager renderManager = RenderManager.createForView(view);

                // render the object
                renderManager.render(unit, layerList, new ViewGraphics(_g2D));
            }

            // error while rendering the object
            catch (Exception e)
            {
                Message.printError(getClass().getSimpleName(), e, "Error while rendering spatial information object");
            }
        }

        // restore the transform
        _g2D.setTransform(oldxform);

        // Reached only when the bounds are valid and the area is non-empty.
        CursorManager.clearBusyCursor();
    }
}
