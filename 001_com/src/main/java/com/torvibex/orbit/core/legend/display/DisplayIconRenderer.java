/*
 * Draws one legend icon into a ViewGraphics by building tiny throwaway models and passing them
 * through the normal rendering pipeline. render chooses a renderX method, first from the item's
 * type text and then from the model definition. Each renderX either draws one icon or, when the
 * item has a non-empty extent list, draws two side by side. Each drawX builds a main geometry in
 * units where the icon height is 1 and the width is w/h, and sorts the item's parameters into
 * modifiers through applyParameters. renderModels then adds an origin point model for centre text,
 * offsets the transform to (x, y), renders, and restores the transform. createImage wraps the
 * whole process to return a new image.
 */
package com.torvibex.orbit.core.legend.display;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Specialized class for rendering legend display item icons.
 *
 */
public final class DisplayIconRenderer
{
    /**
     * 2d coordinate model.
     */
    private final static CoordinateModel coordinateModel = CoordinateModel.CM_2D;

    /// Apply a value from the parameter list to 2 modifier sets depending on whether the parameter applies
    /// to the model or the center point rendering
    private static void applyParameters(ParameterValueList parameters,
                                        ParameterManager[] pm, ModifierSet modMain,
                                        ModifierSet modCentre)
    {
        // hide points by default
        modCentre.add(Modifier.createIntModifier(new PointRenderer().getParameterManager(),
            "Symbol.Visibility", 0));

        // A null list counts as empty, so only the hidden-point default and the optional text
        // visibility are added.
        int nbParams = parameters == null ? 0 : parameters.size();
        for (int i = 0; i < nbParams; i++)
        {
            ParameterValue value = parameters.get(i);

            String name = value.getParameterName();
            String pVal = value.getParameterValue();

            // The prefix test ignores case, and substring(8) cuts the eight-character prefix, so
            // "[Center]Text.Text" becomes "Text.Text" and is routed to the centre set.
            boolean isCenter = name.toLowerCase().startsWith("[center]");
            if (isCenter)
                name = name.substring(8);

            ModifierSet mod = (isCenter) ? modCentre : modMain;

            // The managers are searched in the order main, centre and layout text, and the first
            // one that knows the name takes the value through the break. A name that none of them
            // knows is dropped without notice. The pm array must hold at least three entries.
            for (int j = 0; j < 3; j++)
            {
                ParameterManager argPm = pm[j];
                ParameterDescription argPd = argPm.find(name);
                if (argPd == null)
                    continue;

                // The raw string is parsed by the matched description, so the value type comes
                // from whichever manager matched first.
                Modifier modifier = Modifier.createModifier(argPm, name,
                    argPd.valueFromString(pVal));
                // For descriptions of type 2 the modifier's value type and unit are cleared after
                // creation.
                if (argPd.getType() == 2)
                {
                    modifier.setValueType(null);
                    modifier.setValueUnit(null);
                }

                mod.add(modifier);
                break;
            }
        }

        // add default center display, if text rendering
        if (modCentre.find("Text.Text", null) != null)
        {
            // The centre point symbol was hidden at the start, so a "[center]Text.Text" parameter
            // makes the icon show only its label at the origin, while a bare point stays
            // invisible.
            modCentre.add(Modifier.createIntModifier(
                new TextRenderer().getParameterManager(),
                "Text.Visibility", 1));
        }
    }

    /// Actual model rendering
    private static void renderModels(Model mainModel, LegendSetup mainSetup,
                                     LegendSetup centerSetup, ModifierSet modMain, ModifierSet modCentre,
                                     ViewGraphics vg, double x, double y, double w, double h) throws Exception
    {
        // basic center point
        Coord2dDouble c = new Coord2dDouble(0.0, 0.0);
        // The centre object is a point at the origin, the middle of the icon, where any label from
        // modCentre is drawn.
        SpatialInformationObject centr_obj =
            new SpatialInformationObject(1L, SpatialPoint.create(coordinateModel, c), null);

        // The layers below refer to models by the literal ids 2 (centre) and 1 (main), and the
        // setups use the same ids. These must stay in step with the ids given to the
        // ModelDefinition constructors here and in the draw methods.
        ModelDefinition centr_def = new ModelDefinition(2L, "centermodel",
            coordinateModel, 1, 0);
        Model centr_mdl = Model.create(centr_def);
        centr_mdl.addObject(centr_obj, true);

        // legend
        Legend legend = Legend.create();

        // Each setup gets the id of the model it styles before being added to the legend, the
        // centre setup first.
        centerSetup.setModelId(centr_mdl.getId());
        legend.add(centerSetup);

        mainSetup.setModelId(mainModel.getId());
        legend.add(mainSetup);

        // layer list
        LayerList modelLayers = new LayerList();
        // Both layers use the dataset name "dataset", which the DataSetUnit below is created
        // under.
        ModelLayer centerLayer = new ModelLayer("dataset", 2L, null, modCentre, null);
        modelLayers.add(centerLayer);

        ModelLayer displayLayer = new ModelLayer("dataset", 1L, null, modMain, null);
        modelLayers.add(displayLayer);

        // dataset
        Model[] models = {mainModel, centr_mdl};
        // The main model comes first in the array and the centre model second.
        DataSetUnit dataSet = DataSetUnit.fromName("dataset", models, legend);

        // project settings
        double devScale = (w / h) * 1.0;

        // set view definition
        ViewDefinition viewDef = new ViewDefinition((int) Math.round(w), (int) Math.round(h),
            0, 2834.645669291339);

        // The width passed is (w/72·0.0254)/devScale, which reduces to h/72·0.0254. For w=40,
        // h=20: devScale=2, and 40/72·0.0254/2 equals 20/72·0.0254, about 0.00706.
        viewDef.setPointSystemArea(0.0, 0.0, (w / 72.0 * 0.0254) / devScale, 0.0);

        // set base transform
        AffineTransform oldt = vg.getTransform();
        // The caller's transform is copied and a translation by (x, y) is appended, so the icon's
        // own geometry needs no offset. The same transform goes to the view definition and to the
        // graphics.
        AffineTransform ct = new AffineTransform(oldt);
        ct.concatenate(new AffineTransform(1.0, 0.0, 0.0, 1.0, x, y));
        viewDef.setDeviceTransform(ct);

        // The finally block puts back the saved transform even when rendering throws, so later
        // drawing on vg is not shifted by (x, y).
        vg.setTransform(ct);

        try
        {
            //	render view
            RenderManager rm = RenderManager.createForView(viewDef);
            // Both layers are rendered from the one dataset in a single pass.
            rm.render(dataSet, modelLayers, vg);
        }
        finally
        {
            // restore transform
            vg.setTransform(oldt);
        }
    }

    /// Render a point
    private static void drawPoint(ParameterValueList paramList, ViewGraphics vg,
                                  double x, double y, double w, double h)
    {
        try
        {
            // point setup
            LegendSetup mainSetup = new LegendSetup(1L, new PointRenderer(), new ModifierSet());
            // The setup ids 1 and 2 match the main and centre layers and models; the main setup
            // uses PointRenderer here.
            LegendSetup centerSetup = new LegendSetup(2L, new PointRenderer(), new ModifierSet());

            // The text layout is attached to the centre setup, and its parameter manager becomes
            // the third lookup in pm.
            LayoutSetup dispSetup = new LayoutSetup(0L, new TextRenderer(), new ModifierSet());
            centerSetup.addLayoutSetup(dispSetup);

            // parameters
            ParameterManager[] pm = new ParameterManager[]{
                mainSetup.getRenderer().getParameterManager(),
                centerSetup.getRenderer().getParameterManager(),
                dispSetup.getRenderer().getParameterManager()
            };

            // Fresh sets are filled by applyParameters and handed to the layers; the setups' own
            // modifier sets stay empty.
            ModifierSet modMain = new ModifierSet();
            ModifierSet modCentre = new ModifierSet();

            applyParameters(paramList, pm, modMain, modCentre);

            // basic center point
            Coord2dDouble c = new Coord2dDouble(0.0, 0.0);
            // The point being styled sits at the origin, the same spot as the centre point.
            SpatialInformationObject main_obj =
                new SpatialInformationObject(1L, SpatialPoint.create(coordinateModel, c), null);

            // Id 1 ties this definition to the main layer built in renderModels.
            ModelDefinition main_def = new ModelDefinition(1L, "pointmodel",
                coordinateModel, 1, 0);
            Model main_mdl = Model.create(main_def);
            main_mdl.addObject(main_obj, true);

            // model rendering
            renderModels(main_mdl, mainSetup, centerSetup, modMain, modCentre, vg, x, y, w, h);
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed so the caller can continue with other icons;
            // whatever was drawn before the error stays on vg.
            Message.printError("DisplayIconRenderer", e, "Error while rendering point item");
        }
    }

    /// Render a point
    public static void renderPoint(LegendDisplayItem item, ViewGraphics vg,
                                   double x, double y, double w, double h)
    {
        // The item supplies the main list and an optional extent list.
        ParameterValueList paramList = item.getParameterValueList();
        ParameterValueList extentList = item.getExtentParameterValueList();
        if (extentList != null && extentList.size() > 0)
        {
            // With extents, each half gets 45% of the width and the second starts at 55%, leaving
            // a 10% gap. With w=100, icons cover x..x+45 and x+55..x+100.
            drawPoint(paramList, vg, x, y, w * 0.45, h);
            drawPoint(extentList, vg, x + w * 0.55, y, w * 0.45, h);
        }
        else
        {
            // This "slice" test is case-sensitive on the original type text, unlike the
            // lower-cased checks in render. A "slice" type draws the wedge shape through drawArea.
            boolean slice = ((item.getType() != null && item.getType().indexOf("slice") >= 0));
            // The slice flag is printed on every point icon rendered without extents.
            Message.print("DisplayIconRenderer", "Slice? " + slice);

            if (slice)
                drawArea(item, paramList, vg, x, y, w, h);
            else
                drawPoint(paramList, vg, x, y, w, h);
        }
    }

    /// Render a line
    private static void drawLine(ParameterValueList paramList, ViewGraphics vg,
                                 double x, double y, double w, double h)
    {
        try
        {
            // model setup
            LegendSetup mainSetup = new LegendSetup(1L, new PathRenderer(), new ModifierSet());
            // Lines use PathRenderer for the main setup and keep the same centre point and text
            // setup as points.
            LegendSetup centerSetup = new LegendSetup(2L, new PointRenderer(), new ModifierSet());

            LayoutSetup dispSetup = new LayoutSetup(0L, new TextRenderer(), new ModifierSet());
            centerSetup.addLayoutSetup(dispSetup);

            // parameters
            ParameterManager[] pm = new ParameterManager[]{
                mainSetup.getRenderer().getParameterManager(),
                centerSetup.getRenderer().getParameterManager(),
                dispSetup.getRenderer().getParameterManager()
            };

            ModifierSet modMain = new ModifierSet();
            ModifierSet modCentre = new ModifierSet();

            // User parameters are applied before the width default below, so an explicit
            // Outline.Width always wins.
            applyParameters(paramList, pm, modMain, modCentre);

            // project settings
            double devScale = (w / h) * 1.0;

            // adjust line width
            String name = "Outline.Width";
            // With no Outline.Width parameter, a SCALED width of 1/h is added; one model unit
            // equals the icon height, so this is one h-th of it.
            if (modMain.find(name, null) == null)
            {
                Modifier mWidth = Modifier.createDoubleModifier(mainSetup.getRenderer().getParameterManager(),
                    name, "SCALED", null, 1.0 / h);
                modMain.add(mWidth);
            }
            ((Double) modMain.find(name, null).getDefaultPValue(
                mainSetup.getRenderer().getParameterManager().get(name))).doubleValue();

            // basic path
            SPath path = new SPath(coordinateModel);

            // The four vertices sit at x = -3, -1, 1, 3 steps with y alternating -xStep and
            // +xStep, forming a zigzag across the full width devScale. With w=60, h=20:
            // devScale=3, xStep=0.5, giving points (-1.5,-0.5), (-0.5,0.5), (0.5,-0.5), (1.5,0.5).
            double xStep = (devScale) / 6.0;
            path.moveTo(new Coord2dDouble(-3.0 * xStep, -xStep));
            path.lineTo(new Coord2dDouble(-xStep, xStep));
            path.lineTo(new Coord2dDouble(xStep, -xStep));
            path.lineTo(new Coord2dDouble(3.0 * xStep, xStep));

            // main object
            SpatialInformationObject main_obj =
                new SpatialInformationObject(1L, new SpatialLine(path), null);

            // The main line model again uses id 1 to match the main layer.
            ModelDefinition main_def = new ModelDefinition(1L, "linemodel",
                coordinateModel, 5, 1);
            Model main_mdl = Model.create(main_def);
            main_mdl.addObject(main_obj, true);

            //	model rendering
            renderModels(main_mdl, mainSetup, centerSetup, modMain, modCentre, vg, x, y, w, h);
        }
        catch (Exception e)
        {
            // Errors are logged, and the line icon is abandoned without being rethrown.
            Message.printError("DisplayIconRenderer", e, "Error while rendering line item");
        }
    }

    /// Render a line
    public static void renderLine(LegendDisplayItem item, ViewGraphics vg, double x, double y, double w, double h)
    {
        // The same two-icon split as renderPoint applies here: 45% width each, with the second at
        // x + 0.55·w.
        ParameterValueList paramList = item.getParameterValueList();
        ParameterValueList extentList = item.getExtentParameterValueList();
        if (extentList != null && extentList.size() > 0)
        {
            drawLine(paramList, vg, x, y, w * 0.45, h);
            drawLine(extentList, vg, x + w * 0.55, y, w * 0.45, h);
        }
        else
            drawLine(paramList, vg, x, y, w, h);
    }

    /// Render a rect
    private static void drawArea(LegendDisplayItem item, ParameterValueList paramList,
                                 ViewGraphics vg, double x, double y, double w, double h)
    {
        try
        {
            // model setup
            LegendSetup mainSetup = new LegendSetup(1L, new PathRenderer(), new ModifierSet());
            LegendSetup centerSetup = new LegendSetup(2L, new PointRenderer(), new ModifierSet());

            LayoutSetup dispSetup = new LayoutSetup(0L, new TextRenderer(), new ModifierSet());
            centerSetup.addLayoutSetup(dispSetup);

            // parameters
            ParameterManager[] pm = new ParameterManager[]{
                mainSetup.getRenderer().getParameterManager(),
                centerSetup.getRenderer().getParameterManager(),
                dispSetup.getRenderer().getParameterManager()
            };

            ModifierSet modMain = new ModifierSet();
            ModifierSet modCentre = new ModifierSet();

            applyParameters(paramList, pm, modMain, modCentre);

            // fill visibility
            if (modMain.find("Fill.Visibility", null) == null)
            {
                // Fill is turned on unless the parameters set Fill.Visibility themselves.
                Modifier mBrush = Modifier.createIntModifier(mainSetup.getRenderer().getParameterManager(),
                    "Fill.Visibility", 1);
                modMain.add(mBrush);
            }

            // project settings
            double devScale = (w / h) * 1.0;

            // adjust line width
            String name = "Outline.Width";
            if (modMain.find(name, null) == null)
            {
                // The default outline is one h-th of the icon height, as for lines.
                Modifier mWidth = Modifier.createDoubleModifier(mainSetup.getRenderer().getParameterManager(),
                    "Outline.Width", "SCALED", null, 1.0 / h);
                modMain.add(mWidth);
            }
            // The effective width is read back from whichever modifier is present, user or
            // default. It drives the inset so the outline stroke stays within the icon.
            double lineWidth = (Double) modMain.find(name, null).getDefaultPValue(
                mainSetup.getRenderer().getParameterManager().get(name));

            // This is a case-sensitive substring test on the raw type, matching the one in
            // renderPoint.
            boolean slice = item.getType() != null && item.getType().indexOf("slice") >= 0;
            // basic box
            SPath path = new SPath(coordinateModel);
            if (slice) // render slice
            {
                // The wedge starts at the left tip (-halfWidth+inset, 0), runs to (halfWidth/2,
                // 0.5-inset), arcs via the arcTo points to (halfWidth/2, -0.5+inset), and closes
                // back to the tip. Only the left, top and bottom are inset.
                final double inset = lineWidth * 0.5;

                double halfWidth = devScale * 0.5;
                path.moveTo(new Coord2dDouble(-halfWidth + inset, 0));
                path.lineTo(new Coord2dDouble(halfWidth * 0.5, 0.5 - inset));
                path.arcTo(new Coord2dDouble(halfWidth *0.8, 0.0), new Coord2dDouble(halfWidth * 0.5, -0.5 + inset));
                path.close();
            }
            else // render box
            {
                // keep the outline inside the icon by insetting half the line width
                final double inset = lineWidth * 0.5;
                double halfWidth = devScale * 0.5;

                // The corners are at ±(halfWidth-inset) and ±(0.5-inset). With w=40, h=20 and the
                // default width 0.05: halfWidth=1, inset=0.025, so x spans ±0.975 and y spans
                // ±0.475.
                path.moveTo(new Coord2dDouble(-halfWidth + inset, -0.5 + inset));
                path.lineTo(new Coord2dDouble(halfWidth - inset, -0.5 + inset));
                path.lineTo(new Coord2dDouble(halfWidth - inset, 0.5 - inset));
                path.lineTo(new Coord2dDouble(-halfWidth + inset, 0.5 - inset));
                path.close();
            }
            // object
            SpatialInformationObject main_obj =
                new SpatialInformationObject(1L, new SpatialArea(path), null);

            // The area model uses id 1 so the main layer picks it up.
            ModelDefinition main_def = new ModelDefinition(1L, "boxmodel",
                coordinateModel, 6, 2);
            Model main_mdl = Model.create(main_def);
            main_mdl.addObject(main_obj, true);

            // model rendering
            renderModels(main_mdl, mainSetup, centerSetup, modMain, modCentre, vg, x, y, w, h);
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, and that area icon is skipped.
            Message.printError("DisplayIconRenderer", e, "Error while rendering area item");
        }
    }

    /// Render a rect
    public static void renderArea(LegendDisplayItem item, ViewGraphics vg, double x, double y,
                                  double w, double h)
    {
        // The extent split matches the other renderX methods; both halves receive the item so the
        // slice check still applies.
        ParameterValueList paramList = item.getParameterValueList();
        ParameterValueList extentList = item.getExtentParameterValueList();
        if (extentList != null && extentList.size() > 0)
        {
            drawArea(item, paramList, vg, x, y, w * 0.45, h);
            drawArea(item, extentList, vg, x + w * 0.55, y, w * 0.45, h);
        }
        else
            drawArea(item, paramList, vg, x, y, w, h);
    }

    /// Render an image
    private static void drawImage(ParameterValueList paramList, ViewGraphics vg, double x, double y, double w, double h)
    {
        try
        {
            // model setup
            LegendSetup mainSetup = new LegendSetup(1L, new PathRenderer(), new ModifierSet());
            LegendSetup centerSetup = new LegendSetup(2L, new PointRenderer(), new ModifierSet());

            LayoutSetup dispSetup = new LayoutSetup(0L, new TextRenderer(), new ModifierSet());
            centerSetup.addLayoutSetup(dispSetup);

            // parameters
            ParameterManager[] pm = new ParameterManager[]{
                mainSetup.getRenderer().getParameterManager(),
                centerSetup.getRenderer().getParameterManager(),
                dispSetup.getRenderer().getParameterManager()
            };

            ModifierSet modMain = new ModifierSet();
            ModifierSet modCentre = new ModifierSet();

            applyParameters(paramList, pm, modMain, modCentre);

            // The fill defaults to white and is replaced only when the list holds an
            // Image.ThematicColor value, parsed by the image style's thematic colour description.
            Color color = Color.white;
            ParameterValue mVal = paramList.find("Image.ThematicColor");
            if (mVal != null)
            {
                color = (Color) ImageStyle._THEMATIC_COLOR.valueFromString(mVal.getParameterValue());
            }

            ParameterManager pm1 = mainSetup.getRenderer().getParameterManager();
            // Clearing throws away every main modifier set by applyParameters, so the swatch gets
            // only the fixed fill, colour and outline below. Centre modifiers such as labels are
            // kept.
            modMain.clear();
            modMain.add(Modifier.createIntModifier(pm1, "Fill.Visibility", 1));
            modMain.add(Modifier.createColorModifier(pm1, "Fill.Color", color));

            // project settings
            double devScale = (w / h) * 1.0;

            // adjust line width
            modMain.add(Modifier.createDoubleModifier(pm1, "Outline.Width", "SCALED", null,
                1.0 / h));
            // The outline is always black with width 1/h, whatever the parameters say.
            modMain.add(Modifier.createColorModifier(pm1, "Outline.Color", Color.black));
            String name = "Outline.Width";
            // This reads the 1/h width just added, used for the same half-width inset as drawArea.
            double lineWidth = (Double) modMain.find(name, null).getDefaultPValue(
                mainSetup.getRenderer().getParameterManager().get(name));

            // basic box
            SPath path = new SPath(coordinateModel);

            // keep the outline inside the icon by insetting half the line width
            final double inset = lineWidth * 0.5;
            double halfWidth = devScale * 0.5;

            // The rectangle is the same as drawArea's box: a unit-high swatch of width devScale,
            // shrunk by half the stroke on each side.
            path.moveTo(new Coord2dDouble(-halfWidth + inset, -0.5 + inset));
            path.lineTo(new Coord2dDouble(halfWidth - inset, -0.5 + inset));
            path.lineTo(new Coord2dDouble(halfWidth - inset, 0.5 - inset));
            path.lineTo(new Coord2dDouble(-halfWidth + inset, 0.5 - inset));
            path.close();

            // object
            SpatialInformationObject main_obj =
                new SpatialInformationObject(1L, new SpatialArea(path), null);

            // The swatch is rendered as an area model under id 1.
            ModelDefinition main_def = new ModelDefinition(1L, "boxmodel",
                coordinateModel, 6, 2);
            Model main_mdl = Model.create(main_def);
            main_mdl.addObject(main_obj, true);

            // model rendering
            renderModels(main_mdl, mainSetup, centerSetup, modMain, modCentre, vg, x, y, w, h);
        }
        catch (Exception e)
        {
            // Failures are logged, and the image icon is skipped.
            Message.printError("DisplayIconRenderer", e, "Error while rendering image item");
        }
    }

    /// Render an image
    public static void renderImage(LegendDisplayItem item, ViewGraphics vg, double x, double y, double w, double h)
    {
        // Each half of an extent pair gets its own fill colour from its own list.
        ParameterValueList paramList = item.getParameterValueList();
        ParameterValueList extentList = item.getExtentParameterValueList();
        if (extentList != null && extentList.size() > 0)
        {
            drawImage(paramList, vg, x, y, w * 0.45, h);
            drawImage(extentList, vg, x + w * 0.55, y, w * 0.45, h);
        }
        else
            drawImage(paramList, vg, x, y, w, h);
    }

    /// Rendering entry point
    public static void render(LegendDisplayItem item, ModelDefinition def,
                              ViewGraphics vg, double x, double y, double w, double h)
    {
        // render based on the display item's type text description
        String displayType = item.getType();
        // The type text is lower-cased and matched by substring in the order point, line, area,
        // image, so the first hit wins. "Area Point" renders as a point, and a null or unmatched
        // type falls through to the definition.
        if (displayType != null)
        {
            displayType = displayType.toLowerCase();

            if (displayType.indexOf("point") >= 0)
            {
                renderPoint(item, vg, x, y, w, h);
                return;
            }

            if (displayType.indexOf("line") >= 0)
            {
                renderLine(item, vg, x, y, w, h);
                return;
            }

            if (displayType.indexOf("area") >= 0)
            {
                renderArea(item, vg, x, y, w, h);
                return;
            }

            if (displayType.indexOf("image") >= 0)
            {
                renderImage(item, vg, x, y, w, h);
                return;
            }
        }

        // render based on model definition
        int m = def.getSpatialObjectType();
        // The fallback dispatches on the definition's spatial object type: 1 is a point and 3 is
        // an image. Types 5 and 6 are refined by geometry below, and anything else only logs an
        // error.
        if (m == 1)
        {
            renderPoint(item, vg, x, y, w, h);
        }
        else if (m == 3)
        {
            renderImage(item, vg, x, y, w, h);
        }
        else if (m == 5 || m == 6)
        {
            // m is reused for the geometry value, so the error below reports the geometry rather
            // than the object type. Geometry 2 is an area, 1 a line and 0 a point.
            m = def.getSpatialGeometry();
            if (m == 2)
            {
                renderArea(item, vg, x, y, w, h);
            }
            else if (m == 1)
            {
                renderLine(item, vg, x, y, w, h);
            }
            else if (m == 0)
            {
                renderPoint(item, vg, x, y, w, h);
            }
            else
            {
                Message.printError("DisplayIconRenderer", "Unsupported spatial geometry " + m);
            }
        }
        else
        {
            // Nothing is drawn in this case, so the icon area stays as it was.
            Message.printError("DisplayIconRenderer", "Unsupported spatial component type " + m);
        }
    }

    /// Create an icon image
    public static BufferedImage createImage(int w, int h, LegendDisplayItem item,
                                            ModelDefinition def)
    {
        // Each pixel starts as 0x00ffffff, which in ARGB int packing is zero alpha over white
        // colour bits, so the icon background is transparent.
        int[] pixels = new int[w * h];
        for (int i = 0; i < w * h; i++)
            pixels[i] = 0x00ffffff;

        BufferedImage image =
            BufferedImageFactory.createARGBInt(w, h, pixels, false);


        // The graphics draws straight into the new image, and the icon fills it from the origin at
        // full w by h.
        ViewGraphics vg = new ViewGraphics(image);

        // render the item here
        render(item, def, vg, 0, 0, w, h);

        // The graphics is closed once render returns; the draw methods have already logged any
        // rendering error by then.
        vg.close();

        // The image is returned even if rendering failed, showing only the transparent background.
        return image;
    }

    /**
     * Private constructor.
     */
    private DisplayIconRenderer()
    {
    }

}
