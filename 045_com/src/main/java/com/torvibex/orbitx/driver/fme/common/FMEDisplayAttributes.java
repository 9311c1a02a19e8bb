package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;

import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.tool.Angles;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;

/**
 * Helper class for the 'FME'-Driver classes.
 */
public final class FMEDisplayAttributes {

    /**
     * Built on first use by the matching create*AttributeSet method and then shared by every
     * attribute set of that kind.
     */
    private static AttributeSetDefinition pointDefinition = null;
    private static AttributeSetDefinition lineDefinition = null;
    private static AttributeSetDefinition areaDefinition = null;
    private static AttributeSetDefinition textDefinition = null;

    /**
     * Returns the 'AttributeSetDefinition' for the default 'point' definition.
     *
     * @return AttributeSetDefinition
     */
    public static AttributeSetDefinition createPointDefinition() {
        // All four definitions use the same id and the name "GraphicAttributes". The legend
        // modifiers query that name, so both must stay in step with the AttributeQuery calls
        // below.
        AttributeSetDefinition def = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_GRAPHIC_ATTRIBUTESET_ID,
                "GraphicAttributes");
        // the elements
        def.add(new AttributeDefinition("Color", "The color of the symbol", 4, null));
        // The order of these elements must match the elements array in createPointAttributeSet:
        // color, visibility, library name, symbol name.
        def.add(new AttributeDefinition("SymbolVisibility", "The visibility of the symbol", 1, null));
        def.add(new AttributeDefinition("SymbolLibraryName", "The library name of the symbol", 8, null));
        def.add(new AttributeDefinition("SymbolName", "The name of the symbol", 8, null));
        // ready
        return def;
    }

    /**
     * Returns the 'AttributeSetDefinition' for the default 'line' definition.
     *
     * @return AttributeSetDefinition
     */
    public static AttributeSetDefinition createLineDefinition() {
        AttributeSetDefinition def = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_GRAPHIC_ATTRIBUTESET_ID,
                "GraphicAttributes");
        // the elements
        def.add(new AttributeDefinition("Color", "The color of the line", 4, null));
        // The order must match createLineAttributeSet: color, visibility, width.
        def.add(new AttributeDefinition("LineVisibility", "The visibility of the line", 1, null));
        def.add(new AttributeDefinition("LineWidth", "The width of the line", 7, null));
        // ready
        return def;
    }

    /**
     * Returns the 'AttributeSetDefinition' for the default 'area' definition.
     *
     * @return The AttributeSetDefinition
     */
    public static AttributeSetDefinition createAreaDefinition() {
        AttributeSetDefinition def = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_GRAPHIC_ATTRIBUTESET_ID,
                "GraphicAttributes");
        // the elements
        def.add(new AttributeDefinition("Color", "The color of the line", 4, null));
        // The order must match createAreaAttributeSet: color, outline visibility, width, fill
        // visibility.
        def.add(new AttributeDefinition("LineVisibility", "The visibility of the outline", 1, null));
        def.add(new AttributeDefinition("LineWidth", "The width of the outline", 7, null));
        def.add(new AttributeDefinition("FillVisibility", "The visibility of the fill", 1, null));
        // ready
        return def;
    }

    /**
     * Returns the 'AttributeSetDefinition' for the default 'text' definition.
     *
     * @return AttributeSetDefinition
     */
    public static AttributeSetDefinition createTextDefinition() {
        AttributeSetDefinition def = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_GRAPHIC_ATTRIBUTESET_ID,
                "GraphicAttributes");
        // the elements
        def.add(new AttributeDefinition("Color", "The color of the text", 4, null));
        // The order must match createTextAttributeSet: color, visibility, text, font height,
        // rotation.
        def.add(new AttributeDefinition("TextVisibility", "The visibility of the text", 1, null));
        def.add(new AttributeDefinition("Text", "The text", 8, null));
        def.add(new AttributeDefinition("FontHeight", "The font-height of the text", 7, null));
        def.add(new AttributeDefinition("Rotation", "The rotation of the text", 7, null));
        // ready
        return def;
    }

    /**
     * Returns TRUE if the 'fme.driver.legend' setting is '3dmviewer'
     *
     * @return boolean
     */
    private static boolean isThreeDMViewerLegend() {
        // The setting is read on every call and compared case-insensitively. When it is unset the
        // value is "original", which is not the 3dmviewer mode.
        return (Settings.get("fme.driver.legend", "original").equalsIgnoreCase("3dmviewer"));
    }

    /**
     * Returns a new 'point' legend accordingly to the definition in 'createPointDefinition'.
     *
     * @param legendId The legend identifier
     * @return PointLegend
     */
    public static LegendSetup getPointLegend(long legendId) {
        PointRenderer renderer = new PointRenderer();
        ParameterManager pm = renderer.getParameterManager();
        // create the modifier set
        ModifierSet set = new ModifierSet();
        // add the modifiers to the set.
        Modifier modifier;
        // Outline and fill both query the same "Color" attribute, so a point symbol is drawn in a
        // single color.
        modifier = Modifier.createColorModifier(pm, "Symbol.OutlineColor", Color.black);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Color"));
        set.add(modifier);
        modifier = Modifier.createColorModifier(pm, "Symbol.FillColor", Color.black);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Color"));
        set.add(modifier);
        modifier = Modifier.createIntModifier(pm, "Symbol.Visibility", 1);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "SymbolVisibility"));
        set.add(modifier);
        modifier = Modifier.createStringModifier(pm, "Symbol.Library", null);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "SymbolLibraryName"));
        set.add(modifier);
        modifier = Modifier.createStringModifier(pm, "Symbol.Name", "square_filled");
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "SymbolName"));
        set.add(modifier);
        // This modifier has no attribute query, so every point symbol gets the fixed unscaled size
        // of 1.0 MM.
        set.add(Modifier.createDoubleModifier(pm, "Symbol.Size", "UNSCALED", "MM", 1.0));
        // create the LegendSetup
        return new LegendSetup(legendId, renderer, set);
    }

    /**
     * Returns a new 'line' legend accordingly to the definition in 'createLineDefinition'.
     *
     * @param legendId The legend identifier
     * @return PathLegend
     */
    public static LegendSetup getLineLegend(long legendId) {
        PathRenderer renderer = new PathRenderer();
        ParameterManager pm = renderer.getParameterManager();
        // create the modifier set
        ModifierSet set = new ModifierSet();
        // add the modifiers to the set.
        Modifier modifier;
        modifier = Modifier.createColorModifier(pm, "Outline.Color", Color.black);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Color"));
        set.add(modifier);
        modifier = Modifier.createIntModifier(pm, "Outline.Visibility", 1);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "LineVisibility"));
        set.add(modifier);
        // In 3dmviewer mode the width is a fixed 1 POINT and the "LineWidth" attribute is not
        // queried.
        if (isThreeDMViewerLegend()) {
            set.add(Modifier.createDoubleModifier(pm, "Outline.Width", "UNSCALED", "POINT", 1d));
        } else {
            // Widths are stored already multiplied by 0.0001 (see createLineAttributeSet). So a
            // width of 1.0 gives 0.0001 SYSTEM units, the same as this default.
            modifier = Modifier.createDoubleModifier(pm, "Outline.Width", "UNSCALED", "SYSTEM", 0.0001d);
            modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "LineWidth"));
            set.add(modifier);
        }
        // create the LegendSetup
        return new LegendSetup(legendId, renderer, set);
    }

    /**
     * Returns the 'area' legend accordingly to the definition in 'createAreaDefinition'.
     *
     * @param legendId The legend identifier
     * @return PathLegend
     */
    public static LegendSetup getAreaLegend(long legendId) {
        PathRenderer renderer = new PathRenderer();
        ParameterManager pm = renderer.getParameterManager();
        // create the modifier set
        ModifierSet set = new ModifierSet();
        // add the modifiers to the set.
        Modifier modifier;
        modifier = Modifier.createColorModifier(pm, "Outline.Color", Color.black);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Color"));
        set.add(modifier);
        modifier = Modifier.createIntModifier(pm, "Outline.Visibility", 1);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "LineVisibility"));
        set.add(modifier);
        // Same width handling as the line legend, including the SYSTEM unit outside 3dmviewer
        // mode.
        if (isThreeDMViewerLegend()) {
            set.add(Modifier.createDoubleModifier(pm, "Outline.Width", "UNSCALED", "POINT", 1d));
        } else {
            modifier = Modifier.createDoubleModifier(pm, "Outline.Width", "UNSCALED", "SYSTEM", 0.0001d);
            modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "LineWidth"));
            set.add(modifier);
        }
        // Fill is hidden unless "FillVisibility" says otherwise. The fill takes its color from the
        // same "Color" attribute as the outline.
        modifier = Modifier.createIntModifier(pm, "Fill.Visibility", 0);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "FillVisibility"));
        set.add(modifier);
        modifier = Modifier.createColorModifier(pm, "Fill.Color", Color.white);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Color"));
        set.add(modifier);
        // create the LegendSetup
        return new LegendSetup(legendId, renderer, set);
    }

    /**
     * Returns the default 'text' legend accordingly to the definition in 'createTextDefinition'.
     *
     * @param legendId The legend identifier
     * @return The TextLegend with rotation, font-height and color
     */
    public static LegendSetup getTextLegend(long legendId) {
        // A text legend is a point legend with the symbol hidden. The text itself is drawn by the
        // TextRenderer layout setup added below.
        PointRenderer renderer = new PointRenderer();
        ParameterManager pm = renderer.getParameterManager();
        // create the modifier set
        ModifierSet set = new ModifierSet();
        // add the modifiers to the set.
        set.add(Modifier.createIntModifier(pm, "Symbol.Visibility", 0));
        // create the LegendSetup
        LegendSetup legend = new LegendSetup(legendId, renderer, set);
        // create the text renderer and set
        TextRenderer textRenderer = new TextRenderer();
        pm = textRenderer.getParameterManager();
        set = new ModifierSet();
        // add the modifiers to the set.
        Modifier modifier;
        modifier = Modifier.createColorModifier(pm, "Text.Color", Color.black);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Color"));
        set.add(modifier);
        modifier = Modifier.createIntModifier(pm, "Text.Visibility", 1);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "TextVisibility"));
        set.add(modifier);
        modifier = Modifier.createStringModifier(pm, "Text.Text", null);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Text"));
        set.add(modifier);
        // The font size is scaled, in SYSTEM units. addDefaultAttributes has already multiplied
        // the FME text size by its scale factor.
        modifier = Modifier.createDoubleModifier(pm, "Text.FontSize", "SCALED", "SYSTEM", 1.0d);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "FontHeight"));
        set.add(modifier);
        // The rotation is absolute and in radians; callers convert from degrees before storing it.
        modifier = Modifier.createDoubleModifier(pm, "Text.Orientation", "ABSOLUTE", "RAD", 0.0d);
        modifier.setAttributeQuery(AttributeQuery.create("GraphicAttributes", "Rotation"));
        set.add(modifier);
        // This has no attribute query, so every text is anchored at its bottom-left corner.
        set.add(Modifier.createStringModifier(pm, "Text.Hotspot", "Bottom-Left"));
        // add the legend layout setup
        legend.addLayoutSetup(new LayoutSetup(1L, textRenderer, set));
        // ready
        return legend;
    }

    /**
     * Creates an attribute-set for the 'point'.
     *
     * @param color         The color of the symbol
     * @param visible       A flag indicating if the symbol is visible
     * @param symbolLibrary The name of the symbol library (NULL if unknown or default library)
     * @param symbolName    The name of the symbol
     * @return AttributeSet
     */
    public static AttributeSet createPointAttributeSet(Color color, boolean visible,
                                                       String symbolLibrary, String symbolName) {
        // the elements
        Object[] elements = new Object[]{
                new Integer(color.getRGB()),
                visible ? Boolean.TRUE : Boolean.FALSE,
                symbolLibrary,
                symbolName};
        // the definition
        if (pointDefinition == null) {
            pointDefinition = createPointDefinition();
        }
        // The elements are positional and must follow createPointDefinition. The ARGB int comes
        // from color.getRGB(), so color must not be null.
        return AttributeSet.create(pointDefinition, 0, elements, true);
    }

    /**
     * Creates an attribute-set for the 'line'.
     *
     * @param color   The color of the line
     * @param visible A flag indicating if the line is visible
     * @param width   The width of the line
     * @return AttributeSet
     */
    public static AttributeSet createLineAttributeSet(Color color, boolean visible, double width) {
        // the elements
        double w = width * 0.0001d;
        // Example: width 1.0 is stored as 0.0001. In 3dmviewer mode it is stored as given, and the
        // legend then ignores it.
        if (isThreeDMViewerLegend()) {
            w = width;
        }
        Object[] elements = new Object[]{
                new Integer(color.getRGB()),
                visible ? Boolean.TRUE : Boolean.FALSE,
                w};
        // the definition
        if (lineDefinition == null) {
            lineDefinition = createLineDefinition();
        }
        return AttributeSet.create(lineDefinition, 0, elements, true);
    }

    /**
     * Creates an attribute-set for the 'area'.
     *
     * @param color     The color of the outline or fill
     * @param visible   A flag indicating if the outline is visible
     * @param width     The width of the outline
     * @param fillVisible A flag indicating if the fill is visible
     * @return The AttributeSet containing the given parameters
     */
    public static AttributeSet createAreaAttributeSet(Color color, boolean visible,
                                                      double width, boolean fillVisible) {
        // the elements
        double w = width * 0.0001d;
        // Same scaling as createLineAttributeSet: width 2.0 is stored as 0.0002 outside 3dmviewer
        // mode.
        if (isThreeDMViewerLegend()) {
            w = width;
        }
        Object[] elements = new Object[]{
                new Integer(color.getRGB()),
                visible ? Boolean.TRUE : Boolean.FALSE,
                w,
                fillVisible ? Boolean.TRUE : Boolean.FALSE};
        // the definition
        if (areaDefinition == null) {
            areaDefinition = createAreaDefinition();
        }
        return AttributeSet.create(areaDefinition, 0, elements, true);
    }


    /**
     * Creates an attribute-set for the 'text'.
     *
     * @param color      The color of the text
     * @param visible    A flag indicating if the text is visible
     * @param text       The text
     * @param fontHeight The font-height
     * @param rotation   The rotation in radians
     * @return The AttributeSet containing the default text parameters with some given values
     */
    public static AttributeSet createTextAttributeSet(Color color, boolean visible,
                                                      String text, double fontHeight, double rotation) {
        // the elements
        Object[] elements = new Object[]{
                new Integer(color.getRGB()),
                visible ? Boolean.TRUE : Boolean.FALSE,
                text,
                fontHeight,
                rotation};
        // the definition
        if (textDefinition == null) {
            // The text and both doubles are stored as given. fontHeight is expected already scaled
            // and rotation already in radians.
            textDefinition = createTextDefinition();
        }
        return AttributeSet.create(textDefinition, 0, elements, true);
    }


    /**
     * An interface, called while adding a default symbol to the model, to remove formatting from a string.
     */
    public interface FormattingRemover {
        /**
         * Receives the raw FME text string and returns the string that is stored as the "Text"
         * attribute.
         */
        String removeFormatting(String string);
    }

    /**
     * Adds default attributes to the model.
     *
     * @param objectType The object type of the model (1 = point, 2 = line, 3 = area, 4 = text)
     * @param object     The 'SpatialInformationObject'
     * @param feature    The 'IFMEFeature'
     * @param visible    The default visibility of the object
     * @param color      The default color of the object
     * @param scale      The default scale ... this is used to modify the text-size
     * @param remover    A remover interface, or null if not available
     * @throws Exception If an error occurred while accessing the feature
     */
    public static void addDefaultAttributes(int objectType, SpatialInformationObject object, IFMEFeature feature, boolean visible, Color color, double scale, FormattingRemover remover) throws Exception {
        // Any objectType other than 1 to 4 adds no attribute set and raises no error.
        switch (objectType) {
            // POINTS
            case FMEObjectTypes.POINT:
                // The symbol library is null and the symbol is "square_filled", matching the point
                // legend's own default symbol.
                object.addAttributeSet(createPointAttributeSet(
                        color,
                        visible,
                        null,
                        "square_filled"));
                break;
            // LINES
            case FMEObjectTypes.LINE:
                // Width 1.0 is stored as 0.0001, which equals the line legend default in SYSTEM
                // units.
                object.addAttributeSet(createLineAttributeSet(
                        color,
                        visible,
                        1.0d));
                break;
            // AREAS
            case FMEObjectTypes.AREA:
                // The outline uses width 1.0 and the fill starts hidden.
                object.addAttributeSet(createAreaAttributeSet(
                        color,
                        visible,
                        1.0d,
                        false));
                break;
            // TEXTS
            case FMEObjectTypes.TEXT:
                // The stored font height is scale times "fme_text_size". Example: scale 2.0 and
                // size 3.5 give 7.0.
                String text = feature.getStringAttribute("fme_text_string");
                // Formatting is removed before the text is stored; without a remover the raw
                // string is kept.
                if (remover != null) {
                    text = remover.removeFormatting(text);
                }
                // rotation : rad <--- deg
                double rot = Angles.degToRad(feature.getDoubleAttribute("fme_rotation"));
                // create set
                object.addAttributeSet(createTextAttributeSet(
                        color,
                        visible,
                        text,
                        scale * feature.getDoubleAttribute("fme_text_size"),
                        rot));
                break;
        }
    }

    /**
     * Gets the color from the feature or the default.
     *
     * @param feature The 'IFMEFeature'
     * @return A color, defaults to BLACK if no color is available
     * @throws Exception If an error occurred while accessing the attribute
     */
    public static Color getColor(IFMEFeature feature) throws Exception {
        // This never returns null. A missing attribute, a null value, fewer than two commas or a
        // parse error all give black.
        try {
            // No color provided
            if (!feature.attributeExists("fme_color")) {
                return Color.black;
            }
            // the color-string
            String cstr;
            // The value is expected as "r,g,b" floats in 0..1. Example: "1,0.5,0" gives RGB
            // 255,128,0.
            if ((cstr = feature.getStringAttribute("fme_color")) == null) {
                return Color.black;
            }
            // get the separator
            int i1, i2;
            if ((i1 = cstr.indexOf(',')) < 0) {
                return Color.black;
            }
            if ((i2 = cstr.indexOf(',', i1 + 1)) < 0) {
                return Color.black;
            }
            float r = Float.parseFloat(cstr.substring(0, i1));
            float g = Float.parseFloat(cstr.substring(i1 + 1, i2));
            // Everything after the second comma is parsed, so "1,0,0,1" fails here and gives
            // black. Values outside 0..1 make the Color constructor throw, which also gives black.
            float b = Float.parseFloat(cstr.substring(i2 + 1));
            return new Color(r, g, b, 1f);
        } catch (Exception err) {
            // The error is only logged, so callers always get a usable color and this method never
            // actually throws.
            Message.printError("FMEDisplayAttributes", err, "Error while getting color");
        }
        // ready
        return Color.black;
    }


    /**
     * Adds a legend entry for every model holder of the given object type to the legend.
     *
     * @param informer   The model holders
     * @param objectType The object type
     * @param legend     The legend
     */
    private static void addLegendEntries(FMEModelHolder[] informer, int objectType, Legend legend) {
        // Iterating from the end lists the entries of one type in reverse array order.
        for (int i = informer.length - 1; i >= 0; i--) {
            FMEModelHolder holder = informer[i];
            if (holder.getObjectType() != objectType) {
                continue;
            }
            Model model = holder.getModel();
            if (objectType == FMEObjectTypes.POINT) {
                // The legend id is the model id narrowed to short, so ids above 32767 wrap; for
                // example 70000 becomes 4464.
                legend.add(getPointLegend((short) model.getId()));
            } else if (objectType == FMEObjectTypes.LINE) {
                legend.add(getLineLegend((short) model.getId()));
            } else if (objectType == FMEObjectTypes.AREA) {
                legend.add(getAreaLegend((short) model.getId()));
            } else if (objectType == FMEObjectTypes.TEXT) {
                legend.add(getTextLegend((short) model.getId()));
            }
        }
    }


    /**
     * Creates the 'Legend' object for the given model holders.
     *
     * @param informer The model holders
     * @return The Legend containing the area, line, point and text legends
     */
    public static Legend createLegend(FMEModelHolder informer[]) {
        // create a legend
        Legend legend = new Legend("Driver Legend", false, new LegendSetup[0]);
        // add area, line, point and text legends
        addLegendEntries(informer, 3, legend);
        // The order of these calls fixes the legend order: areas, lines, points, then texts.
        addLegendEntries(informer, 2, legend);
        addLegendEntries(informer, 1, legend);
        addLegendEntries(informer, 4, legend);
        // ready
        return legend;
    }


    /**
     * No public usage!
     */
    private FMEDisplayAttributes() {
    }
}
