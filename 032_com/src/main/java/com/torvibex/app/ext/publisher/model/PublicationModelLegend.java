/*
 * Holds the legend styling of one model (line, fill, point symbol and text settings) as nullable
 * public fields, and exposes them as named data-object properties. The static extract method fills
 * an instance from a Legend: it finds the model's LegendSetup, reads each renderer parameter's
 * default (a matching modifier's default wins over the parameter's own), and stores null where the
 * renderer has no such parameter. getPropertyValue and setPropertyValue then move those fields to
 * and from a property setter or getter, turning each Color into a string and back. Dispatch in
 * both is by identity against the static definitions, so only those exact objects are recognised.
 */
package com.torvibex.app.ext.publisher.model;

import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.tool.Colors;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

import java.awt.Color;

public final class PublicationModelLegend implements I_DataObject
{
    /**
     * Model identity: which data set and model the legend belongs to, plus the model's spatial
     * object type (-1 when built by the no-argument constructor). These three are primitives or
     * always written, unlike the nullable style fields below.
     */
    public String dataSetName;
    public long   modelId;
    public int    spatialObjectType;

    /**
     * Outline styling, filled by extract only for PathRenderer setups; each stays null when the
     * renderer lacks the matching Outline.* parameter, and null values are skipped when properties
     * are read out.
     */
    public Color  lineColor;
    public Double lineWidth;
    public Double lineTransparency;
    public Boolean lineVisibility;

    /**
     * Area fill styling, filled alongside the outline fields for PathRenderer setups and left null
     * otherwise.
     */
    public Color  fillColor;
    public Double fillTransparency;
    public Boolean fillVisibility;

    /**
     * Point symbol styling, filled only for PointRenderer setups; symbolSize may later be replaced
     * by the pixel size of an image symbol.
     */
    public String symbolLibrary;
    public String symbolName;
    public Color  symbolOutline;
    public Color  symbolFill;
    public String symbolURL;
    public Double symbolSize;
    public Double symbolTransparency;
    public Boolean symbolVisibility;

    /**
     * Text label styling, taken from the setup's TextRenderer layout if one exists; textText and
     * textStyle are built by hand in extract rather than through the default helpers.
     */
    public Boolean textVisibility;
    public Double textTransparency;
    public String textText;
    public Double textFontSize;
    public Integer textStyle;
    public Color textBoxFillColor;
    public Color textBoxLineColor;
    public Boolean textBoxRounded;
    public String textHotspot;
    public Double textHotspotMargin;
    public Color textColor;

    
    /**
     * Static property definitions; get and set compare against these instances with ==, so each
     * must be the single shared object and its first argument is the name the property is known
     * by.
     */
    private static final DataPropertyDefinition dataSetNameProperty
        = new DataPropertyDefinition("DataSetName", "d",   "9", false);
    private static final DataPropertyDefinition modelIdProperty
        = new DataPropertyDefinition("ModelId",     "mid", "5", false);
    private static final DataPropertyDefinition spatialObjectTypeProperty
        = new DataPropertyDefinition("SpatialObjectType", "sot", "4", false);

    private static final DataPropertyDefinition lineColorProperty
        = new DataPropertyDefinition("LineColor",        "lc", "9", false);
    private static final DataPropertyDefinition lineWidthProperty
        = new DataPropertyDefinition("LineWidth",        "lw", "7", false);
    private static final DataPropertyDefinition lineTransparencyProperty
        = new DataPropertyDefinition("LineTransparency", "lt", "7", false);
    private static final DataPropertyDefinition lineVisibilityProperty
        = new DataPropertyDefinition("LineVisibility", "lv", "1", false);

    private static final DataPropertyDefinition fillColorProperty
        = new DataPropertyDefinition("FillColor",        "fc",  "9", false);
    private static final DataPropertyDefinition fillTransparencyProperty
        = new DataPropertyDefinition("FillTransparency", "ft",  "7", false);
    private static final DataPropertyDefinition fillVisibilityProperty
        = new DataPropertyDefinition("FillVisibility", "fv",  "1", false);

    /**
     * The Foreground and Background definitions are stored in the symbolOutline and symbolFill
     * fields respectively, so the property names differ from the field names.
     */
    private static final DataPropertyDefinition symbolForegroundProperty
        = new DataPropertyDefinition("SymbolForeground", "sf", "9", false);
    private static final DataPropertyDefinition symbolBackgroundProperty
        = new DataPropertyDefinition("SymbolBackground", "sb", "9", false);
    private static final DataPropertyDefinition symbolTransparencyProperty
        = new DataPropertyDefinition("SymbolTransparency", "st", "7", false);
    private static final DataPropertyDefinition symbolVisibilityProperty
        = new DataPropertyDefinition("SymbolVisibility", "sv", "1", false);
    private static final DataPropertyDefinition symbolLibraryProperty
        = new DataPropertyDefinition("SymbolLibrary",    "sl", "9", false);
    private static final DataPropertyDefinition symbolNameProperty
        = new DataPropertyDefinition("SymbolName",       "sn", "9", false);
    private static final DataPropertyDefinition symbolSizeProperty
        = new DataPropertyDefinition("SymbolSize",       "ss", "7", false);
    private static final DataPropertyDefinition symbolURLProperty
        = new DataPropertyDefinition("SymbolURL",        "su", "9", false);

    private static final DataPropertyDefinition textVisibilityProperty
        = new DataPropertyDefinition("TextVisibility", "tv",  "1", false);
    private static final DataPropertyDefinition textTransparencyProperty
        = new DataPropertyDefinition("TextTransparency", "tt",  "7", false);
    private static final DataPropertyDefinition textTextProperty
        = new DataPropertyDefinition("TextText", "tte",  "9", false);
    private static final DataPropertyDefinition textFontSizeProperty
        = new DataPropertyDefinition("TextFontSize", "tfs",  "7", false);
    private static final DataPropertyDefinition textStyleProperty
        = new DataPropertyDefinition("TextStyle", "ts",  "4", false);
    private static final DataPropertyDefinition textBoxLineColorProperty
        = new DataPropertyDefinition("TextBoxLineColor", "tbl",  "9", false);
    private static final DataPropertyDefinition textBoxFillColorProperty
        = new DataPropertyDefinition("TextBoxFillColor", "tbf",  "9", false);
    private static final DataPropertyDefinition textBoxRoundedProperty
        = new DataPropertyDefinition("TextBoxRounded", "tbr",  "1", false);
    private static final DataPropertyDefinition textHotspotProperty
        = new DataPropertyDefinition("TextHotspot", "th",  "9", false);
    private static final DataPropertyDefinition textHotspotMarginProperty
        = new DataPropertyDefinition("TextHotspotMargin", "thm",  "7", false);
    private static final DataPropertyDefinition textColorProperty
        = new DataPropertyDefinition("TextColor", "tc",  "9", false);



    /**
     * Order of this array is the order of properties reported by getPropertyDefinitions; symbolURL
     * sits before symbolLibrary here even though it is declared after it. Any new property needs
     * an entry here as well as branches in both get and set.
     */
    private static final DataPropertyDefinition[] propertyDefinitions =
        { dataSetNameProperty, modelIdProperty, spatialObjectTypeProperty,
          lineColorProperty, lineWidthProperty, lineTransparencyProperty, lineVisibilityProperty,
          fillColorProperty, fillTransparencyProperty, fillVisibilityProperty,
          symbolForegroundProperty, symbolBackgroundProperty, symbolTransparencyProperty, symbolVisibilityProperty, symbolURLProperty, 
          symbolLibraryProperty, symbolNameProperty, symbolSizeProperty,
          textVisibilityProperty, textTransparencyProperty, textTextProperty, textFontSizeProperty, textStyleProperty,
          textBoxLineColorProperty, textBoxFillColorProperty, textBoxRoundedProperty, textHotspotProperty, textHotspotMarginProperty, textColorProperty
        };


    /**
     * Starts spatialObjectType at -1; the reference fields start as null, meaning not taken from
     * any legend.
     */
    public PublicationModelLegend()
    {
        spatialObjectType = -1;
    }

    /**
     * Chains to the no-argument constructor before overwriting the identity fields, so the style
     * fields remain null until extract or a setter fills them.
     */
    public PublicationModelLegend(String dataSetName, long modelId, int spatialObjectType)
    {
        this();
        this.dataSetName = dataSetName;
        this.modelId = modelId;
        this.spatialObjectType = spatialObjectType;
    }

    /**
     * Lets the initializer push property values in through setPropertyValue; this constructor does
     * not chain to this(), so spatialObjectType starts at 0 rather than -1 unless the initializer
     * sets it.
     */
    public PublicationModelLegend(I_DataObjectInitializer initializer)
        throws Exception
    {
        initializer.setPropertyValues(this);
    }

    /**
     * Builds a new list around the shared static array on every call.
     */
    @Override
    public DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    /**
     * Hands the value of one property to the setter. Identity fields are always written; each
     * optional field is written only when non-null, so an absent style leaves the setter untouched
     * rather than receiving a null.
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition property,
                                 I_PropertyValueSetter setter)
        throws PropertyNotFoundException
    {
        // Branches compare references, not names, so a different DataPropertyDefinition object
        // with the same name falls through to the exception at the end.
        if (property == dataSetNameProperty) {
            setter.setString(dataSetName);
        } else if (property == modelIdProperty) {
            setter.setLong(modelId);
        } else if (property == spatialObjectTypeProperty) {
            setter.setInt(spatialObjectType);
        } else if (property == lineColorProperty) {
            // Colors travel as strings: Colors.toString here is undone by Colors.parseColor in
            // setPropertyValue.
            if (lineColor != null) {
                setter.setString(Colors.toString(lineColor));
            }
        } else if (property == lineWidthProperty) {
            if (lineWidth != null) {
                setter.setDouble(lineWidth);
            }
        } else if (property == lineTransparencyProperty) {
            if (lineTransparency != null) {
                setter.setDouble(lineTransparency);
            }
        } else if (property == lineVisibilityProperty) {
            if (lineVisibility != null) {
                setter.setBoolean(lineVisibility);
            }
        } else if (property == fillColorProperty) {
            if (fillColor != null) {
                setter.setString(Colors.toString(fillColor));
            }
        } else if (property == fillTransparencyProperty) {
            if (fillTransparency != null) {
                setter.setDouble(fillTransparency);
            }
        } else if (property == fillVisibilityProperty) {
            if (fillVisibility != null) {
                setter.setBoolean(fillVisibility);
            }
        } else if (property == symbolForegroundProperty) {
            // The Foreground property reads symbolOutline.
            if (symbolOutline != null) {
                setter.setString(Colors.toString(symbolOutline));
            }
        } else if (property == symbolBackgroundProperty) {
            // The Background property reads symbolFill.
            if (symbolFill != null) {
                setter.setString(Colors.toString(symbolFill));
            }
        } else if (property == symbolTransparencyProperty) {
            if (symbolTransparency != null) {
                setter.setDouble(symbolTransparency);
            }
        } else if (property == symbolVisibilityProperty) {
            if (symbolVisibility != null) {
                setter.setBoolean(symbolVisibility);
            }
        } else if (property == symbolLibraryProperty) {
            if (symbolLibrary != null) {
                setter.setString(symbolLibrary);
            }
        } else if (property == symbolNameProperty) {
            if (symbolName != null) {
                setter.setString(symbolName);
            }
        } else if (property == symbolSizeProperty) {
            if (symbolSize != null) {
                setter.setDouble(symbolSize);
            }
        } else if (property == symbolURLProperty) {
            if (symbolURL != null) {
                setter.setString(symbolURL);
            }
        } else if (property == textVisibilityProperty) {
            if (textVisibility != null) {
                setter.setBoolean(textVisibility);
            }
        } else if (property == textTransparencyProperty) {
            if (textTransparency != null) {
                setter.setDouble(textTransparency);
            }
        } else if (property == textTextProperty) {
            if (textText != null) {
                setter.setString(textText);
            }
        } else if (property == textFontSizeProperty) {
            if (textFontSize != null) {
                setter.setDouble(textFontSize);
            }
        } else if (property == textStyleProperty) {
            if (textStyle != null) {
                setter.setInt(textStyle);
            }
        } else if (property == textBoxLineColorProperty) {
            if (textBoxLineColor != null) {
                setter.setString(Colors.toString(textBoxLineColor));
            }
        } else if (property == textBoxFillColorProperty) {
            if (textBoxFillColor != null) {
                setter.setString(Colors.toString(textBoxFillColor));
            }
        } else if (property == textBoxRoundedProperty) {
            if (textBoxRounded != null) {
                setter.setBoolean(textBoxRounded);
            }
        } else if (property == textHotspotProperty) {
            if (textHotspot != null) {
                setter.setString(textHotspot);
            }
        } else if (property == textHotspotMarginProperty) {
            if (textHotspotMargin != null) {
                setter.setDouble(textHotspotMargin);
            }
        } else if (property == textColorProperty) {
            if (textColor != null) {
                setter.setString(Colors.toString(textColor));
            }
        } else {
            // Reached for any definition not identical to one of the static instances.
            throw new PropertyNotFoundException(property);
        }
    }

    /**
     * Stores one property from the getter into its field, the inverse of getPropertyValue; boxed
     * fields take whatever the getter returns, and colors are parsed back from their string form.
     */
    @Override
    public void setPropertyValue(DataPropertyDefinition property,
                                 I_PropertyValueGetter getter)
        throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (property == dataSetNameProperty) {
            dataSetName = getter.getString();
        } else if (property == modelIdProperty) {
            modelId = getter.getLong();
        } else if (property == spatialObjectTypeProperty) {
            spatialObjectType = getter.getInt();
        } else if (property == lineColorProperty) {
            lineColor = Colors.parseColor(getter.getString(), null);
        } else if (property == lineWidthProperty) {
            lineWidth = getter.getDouble();
        } else if (property == lineTransparencyProperty) {
            lineTransparency = getter.getDouble();
        } else if (property == lineVisibilityProperty) {
            lineVisibility = getter.getBoolean();
        } else if (property == fillColorProperty) {
            fillColor = Colors.parseColor(getter.getString(), null);
        } else if (property == fillTransparencyProperty) {
            fillTransparency = getter.getDouble();
        } else if (property == fillVisibilityProperty) {
            fillVisibility = getter.getBoolean();
        } else if (property == symbolForegroundProperty) {
            // Foreground and Background feed symbolOutline and symbolFill, mirroring
            // getPropertyValue.
            symbolOutline = Colors.parseColor(getter.getString(), null);
        } else if (property == symbolBackgroundProperty) {
            symbolFill = Colors.parseColor(getter.getString(), null);
        } else if (property == symbolTransparencyProperty) {
            symbolTransparency = getter.getDouble();
        } else if (property == symbolVisibilityProperty) {
            symbolVisibility = getter.getBoolean();
        } else if (property == symbolLibraryProperty) {
            symbolLibrary = getter.getString();
        } else if (property == symbolNameProperty) {
            symbolName = getter.getString();
        } else if (property == symbolSizeProperty) {
            symbolSize = getter.getDouble();
        } else if (property == symbolURLProperty) {
            symbolURL = getter.getString();
        } else if (property == textVisibilityProperty) {
            textVisibility = getter.getBoolean();
        } else if (property == textTransparencyProperty) {
            textTransparency = getter.getDouble();
        } else if (property == textTextProperty) {
            textText = getter.getString();
        } else if (property == textFontSizeProperty) {
            textFontSize = getter.getDouble();
        } else if (property == textStyleProperty) {
            textStyle = getter.getInt();
        } else if (property == textBoxLineColorProperty) {
            textBoxLineColor = Colors.parseColor(getter.getString(), null);
        } else if (property == textBoxFillColorProperty) {
            textBoxFillColor = Colors.parseColor(getter.getString(), null);
        } else if (property == textBoxRoundedProperty) {
            textBoxRounded = getter.getBoolean();
        } else if (property == textHotspotProperty) {
            textHotspot = getter.getString();
        } else if (property == textHotspotMarginProperty) {
            textHotspotMargin = getter.getDouble();
        } else if (property == textColorProperty) {
            textColor = Colors.parseColor(getter.getString(), null);
        } else {
            // Same identity rule as in getPropertyValue: unknown definitions are rejected rather
            // than ignored.
            throw new PropertyNotFoundException(property);
        }
    }



    /**
     * Resolves a color default for a renderer parameter: null if the renderer has no parameter of
     * that name, otherwise the modifier's default when the modifier set holds one for the name,
     * else the parameter's own default color.
     */
    private static Color colorDefault(Renderer renderer,
                                      ModifierSet modifierSet,
                                      String name, Color defaultValue)
    {
        ParameterDescription parameter;

        if ((parameter = renderer.getParameterManager().find(name)) != null) {
            Modifier m;

            // A modifier for the same name takes precedence over the renderer's built-in default.
            if ((m = modifierSet.find(name, null)) != null) {
                return m.getColorDefaultValue(null, renderer);
            } else {
                return parameter.getDefaultColor();
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves a boolean default the same way as colorDefault, but from integer defaults: only the
     * value 1 yields true, so 0 gives false and so does 2. Returns null when the renderer has no
     * parameter of that name, which callers must allow for.
     */
    private static Boolean booleanDefault(Renderer renderer,
                                          ModifierSet modifierSet,
                                          String name, Boolean defaultValue)
    {
        ParameterDescription parameter;

        if ((parameter = renderer.getParameterManager().find(name)) != null) {
            Modifier m;

            if ((m = modifierSet.find(name, null)) != null) {
                // Modifier override read as an int and compared with 1.
                return m.getIntDefaultValue(null, renderer) == 1;
            } else {
                return parameter.getDefaultInt() == 1;
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves a double default, but uses the modifier only when its value type is "ABSOLUTE"; a
     * modifier of any other value type is passed over and the parameter's own default is returned
     * instead. Null when the renderer lacks the parameter.
     */
    private static Double doubleDefault(Renderer renderer,
                                        ModifierSet modifierSet,
                                        String name, Double defaultValue)
    {
        ParameterDescription parameter;

        if ((parameter = renderer.getParameterManager().find(name)) != null) {
            Modifier m;

            // Both conditions are needed: a non-ABSOLUTE modifier's default is not used, so the
            // parameter's default applies.
            if (((m = modifierSet.find(name, null)) != null)
                && (m.getValueType().equals("ABSOLUTE")))
            {
                return m.getDoubleDefaultValue(null, renderer);
            } else {
                return parameter.getDefaultDouble();
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves a size-like default only when the parameter is unscaled and a modifier exists whose
     * value unit is "POINT"; the modifier's default is then passed through
     * Modifier.fromStandardUnit with "POINT". Every other case returns null, including a parameter
     * with no modifier, so its built-in default is never used here.
     */
    private static Double scaledPointDefault(Renderer renderer,
                                             ModifierSet modifierSet,
                                             String name, Double defaultValue)
    {
        ParameterDescription parameter;

        // A scaled parameter, or a missing one, yields null straight away.
        if (((parameter = renderer.getParameterManager().find(name)) != null)
            && parameter.isUnscaled())
        {
            Modifier m;

            if ((m = modifierSet.find(name, null)) != null) {
               // getValueUnit is checked for null before equals so a modifier with no unit gives
               // null instead of throwing.
               if ((m.getValueUnit() != null)
                   && m.getValueUnit().equals("POINT"))
               {
                   return Modifier.fromStandardUnit
                       (m.getDoubleDefaultValue(null, renderer),
                        "POINT");
               } else {
                   return null;
               }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves a string default with the same precedence as colorDefault: modifier default first,
     * else the parameter's default string, or null when the renderer lacks the parameter.
     */
    private static String stringDefault(Renderer renderer,
                                        ModifierSet modifierSet,
                                        String name, String defaultValue)
    {
        ParameterDescription parameter;

        if ((parameter = renderer.getParameterManager().find(name)) != null) {
            Modifier m;

            if ((m = modifierSet.find(name, null)) != null) {
                return m.getStringDefaultValue(null, renderer);
            } else {
                return parameter.getDefaultString();
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a legend snapshot for one model, or returns null when the legend has no setup for the
     * model's id. Outline and fill values come only from a PathRenderer, symbol values only from a
     * PointRenderer, and text values only from a TextRenderer layout setup; every field whose
     * source is absent stays null.
     */
    public static PublicationModelLegend extract(String dataSetName,
                                                 ModelDefinition definition,
                                                 Legend legend)
    {
        LegendSetup setup;
        PublicationModelLegend pl;

        // The model id is looked up once here and passed again to the constructor together with
        // the model's spatial object type.
        if ((setup = legend.getForModel(definition.getId())) != null) {
            pl = new PublicationModelLegend
                (dataSetName, definition.getId(), definition.getSpatialObjectType());

            ModifierSet modifierSet = setup.getModifierSet();
            Renderer renderer;

            // The two instanceof tests are independent rather than if/else, so a renderer that is
            // both a PathRenderer and a PointRenderer would fill both groups.
            if ((renderer = setup.getRenderer()) instanceof PathRenderer) {
                pl.lineColor = colorDefault(renderer, modifierSet,
                                            "Outline.Color", null);
                // Width goes through scaledPointDefault, so it is null unless the parameter is
                // unscaled and a POINT-unit modifier exists.
                pl.lineWidth = scaledPointDefault(renderer, modifierSet,
                                                  "Outline.Width", null);
                pl.lineTransparency = doubleDefault(renderer, modifierSet,
                                                    "Outline.Transparency",
                                                    null);
                pl.lineVisibility = booleanDefault(renderer, modifierSet,
                                                   "Outline.Visibility",
                                                   null);

                pl.fillColor = colorDefault(renderer, modifierSet,
                                            "Fill.Color", null);
                pl.fillTransparency = doubleDefault(renderer, modifierSet,
                                                    "Fill.Transparency",
                                                    null);
                pl.fillVisibility = booleanDefault(renderer, modifierSet,
                                                   "Fill.Visibility",
                                                   null);
            }

            // Symbol values come from the setup's own renderer and modifier set; the text block
            // below switches to those of the layout setup.
            if (renderer instanceof PointRenderer) {
                pl.symbolOutline = colorDefault(renderer, modifierSet,
                                                "Symbol.OutlineColor",
                                                null);
                pl.symbolFill = colorDefault(renderer, modifierSet,
                                             "Symbol.FillColor", null);
                pl.symbolTransparency = doubleDefault
                    (renderer, modifierSet, "Symbol.Transparency", null);
                pl.symbolVisibility = booleanDefault(renderer, modifierSet,
                                                     "Symbol.Visibility",
                                                     null);
                // This size may be replaced below by the image's pixel dimensions.
                pl.symbolSize = scaledPointDefault
                    (renderer, modifierSet, "Symbol.Size", null);
                pl.symbolLibrary = stringDefault(renderer, modifierSet,
                                                 "Symbol.Library", null);
                pl.symbolName = stringDefault(renderer, modifierSet,
                                              "Symbol.Name", null);

                // booleanDefault returns null when the renderer lacks the parameter;
                // Boolean.TRUE.equals turns that null into false instead of throwing on unboxing.
                boolean pixelRes = Boolean.TRUE.equals(booleanDefault(renderer, modifierSet,
                                                  "Symbol.PixelResolution",
                                                  null));

                // The image lookup runs only when pixel resolution is on and both the library and
                // the symbol name were resolved.
                if (pixelRes
                    && (pl.symbolLibrary != null) && (pl.symbolName != null))
                {
                    // Any exception in the lookup, the cast or the number parsing, including a
                    // dereference of a null library or symbol, is caught below, so extract still
                    // returns a legend.
                    try {
                         SymbolLibraryWrapper lw =
                            SymbolLibraryManager.findLibrary(pl.symbolLibrary);
                        Symbol symbol = lw.getLibrary().findSymbol(pl.symbolName);

                        // Only image symbols are resized; for other symbol types symbolSize keeps
                        // the value from scaledPointDefault.
                        if (symbol.getType().equals("IMAGE")) {                     
                            ImageSymbol i = (ImageSymbol)symbol;

                            // Takes the larger image dimension as the size, e.g. image_width "24"
                            // and image_height "16" give 24.0. Both strings are parsed before the
                            // assignment, so a parse failure leaves the earlier symbolSize in
                            // place.
                            pl.symbolSize = Math.max
                                (Double.parseDouble(i.getProperty("image_width")),
                                 Double.parseDouble(i.getProperty("image_height")));
                        }
                    } catch (Exception e) {
                        // The failure is only logged, naming the symbol as library:name; the other
                        // symbol fields keep their resolved values.
                        Message.printError("PublicationModelLegend",
                                           "Failed to load symbol '"
                                           + pl.symbolLibrary
                                           + ":" + pl.symbolName + "'");
                    }
                }
            }

            // Text settings live in a separate layout setup keyed by the TextRenderer class;
            // without one every text field stays null.
            LayoutSetup lsetup = setup.findLayoutSetup(TextRenderer.class);

            if (lsetup != null) {
                // Renderer and modifier set are reassigned, so every text lookup below queries the
                // text layout, not the model's main renderer.
                renderer = lsetup.getRenderer();
                modifierSet = lsetup.getModifierSet();
                
                pl.textVisibility = booleanDefault(renderer, modifierSet,
                                                   "Text.Visibility",
                                                   null);
                pl.textTransparency = doubleDefault(renderer, modifierSet,
                                                    "Text.Transparency",
                                                    null);
                // textText is not a parameter default; it is built from the modifier's attribute
                // query below, and stays null when there is none.
                pl.textText = null;

                String name = "Text.Text";
                ParameterDescription parameter;
                Modifier m;

                // Requires the Text.Text parameter, a modifier for it, an attribute query and at
                // least one selection; find is called only while earlier tests pass, because the
                // && chain stops early.
                if (((parameter = renderer.getParameterManager().find(name)) != null)
                    && ((m = modifierSet.find(name, null)) != null)
                    && (m.getAttributeQuery() != null)
                    && (m.getAttributeQuery().getSelectionCount() != 0))
                {
                    // Joins the attribute set name and the first selection's name with a colon,
                    // e.g. set "Roads" with first selection "NAME" gives "Roads:NAME"; any further
                    // selections are ignored.
                    pl.textText = m.getAttributeQuery().getAttributeSetName()
                        + ":" + m.getAttributeQuery().getSelection(0).getName();
                }

                pl.textColor = colorDefault(renderer, modifierSet,
                                            "Text.Color", null);
                // Font size, like line width and symbol size, stays null unless the parameter is
                // unscaled and has a POINT-unit modifier.
                pl.textFontSize = scaledPointDefault(renderer, modifierSet,
                                                     "Text.FontSize",
                                                     null);

                // Text style is resolved inline because it is kept as a raw integer, not reduced
                // to a boolean as booleanDefault would do.
                pl.textStyle = null;

                name = "Text.Style";

                // Modifier default first, else the parameter's int default; when the renderer has
                // no Text.Style parameter, textStyle stays null.
                if ((parameter = renderer.getParameterManager().find(name)) != null) {
                    if ((m = modifierSet.find(name, null)) != null) {
                       pl.textStyle = m.getIntDefaultValue(null, renderer);
                    } else {
                        pl.textStyle = parameter.getDefaultInt();
                    }
                }

                pl.textBoxFillColor = colorDefault(renderer, modifierSet,
                                                   "Text.BoxFillColor",
                                                   null);
                pl.textBoxLineColor = colorDefault(renderer, modifierSet,
                                                   "Text.BoxLineColor",
                                                   null);
                pl.textBoxRounded = booleanDefault(renderer, modifierSet,
                                                   "Text.BoxRounded",
                                                   null);
                pl.textHotspot = stringDefault(renderer, modifierSet,
                                               "Text.Hotspot", null);
                // Hotspot margin follows the same unscaled POINT rule as the other scaled sizes.
                pl.textHotspotMargin = scaledPointDefault(renderer, modifierSet,
                                                          "Text.HotspotMargin",
                                                          null);
            }

            // Returned even when neither renderer branch nor the text layout matched, in which
            // case only the identity fields are set.
            return pl;
        } else {
            // No setup for this model id in the legend.
            return null;
        }
    }
}
