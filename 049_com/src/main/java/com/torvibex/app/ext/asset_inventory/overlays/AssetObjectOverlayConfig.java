package com.torvibex.app.ext.asset_inventory.overlays;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;

/**
 * Overlay configuration for 2D and 3D.
 * 
 */
final class AssetObjectOverlayConfig {

    // The symbol.
    private Symbol symbol;

    // The symbol size.
    private double symbolSize;

    // The outline color
    private Color outlineColor;

    // The fill color.
    private Color fillColor;

    // The direction segment color.
    private Color directionColor;

    // The darker direction segment color.
    private Color directionColorDarker;

    // The direction segment radius 1 & 2
    private double directionRadius1;

    /**
     * The inner (radius1) and outer (radius2) distance of the direction segment, in the unit given
     * by directionRadiusUnit.
     */
    private double directionRadius2;

    /** The direction radius unit. */
    private String directionRadiusUnit;

    // The alpha composite
    private AlphaComposite alphaComposite;

    // The alpha composite for the direction seg
    private AlphaComposite alphaCompositePie;

    //
    // Constructor

    /**
     * Creates an {@link AssetObjectOverlayConfig} instance.
     * 
     * @param config the configuration.
     */
    protected AssetObjectOverlayConfig(DataObjectMap config) {

        // Any exception stops reading at that point, and fields not yet set keep their defaults
        // (null or 0.0), so a getter such as getSymbol() can then return null.
        try {
            // the direction segment parameters
            directionColor = Colors.parseColor(config.getString("DIRECTION.SEGMENT.COLOR"), Color.ORANGE);
            // The outline color is derived from the parsed segment color, so the two always match.
            directionColorDarker = directionColor.darker();
            // Defaults are 8.0 and 40.0, in the unit read below.
            directionRadius1 = Numbers.getDouble(config.getString("DIRECTION.SEGMENT.RADIUS1"), 8.0);
            directionRadius2 = Numbers.getDouble(config.getString("DIRECTION.SEGMENT.RADIUS2"), 40.0);
            // Only "system" (any case) scales the radii by the view; every other value, including
            // the default "pixel", is treated as pixels.
            directionRadiusUnit = config.getString("DIRECTION.SEGMENT.RADIUS.UNIT", "pixel");

            // the default alpha composite
            alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);

            // the alpha composite for the direction seg following the transparence
            String strTransparant = config.getString("DIRECTION.SEGMENT.TRANSPARANT");
            // A missing or empty value reuses the 0.9 composite. Otherwise the text is the alpha
            // itself: a non-number throws NumberFormatException, a value outside 0.0 to 1.0 throws
            // IllegalArgumentException, and both are logged and the 0.9 composite is reused.
            if (strTransparant == null || strTransparant.equals("")) {
                alphaCompositePie = alphaComposite;
            } else {
                try {
                    alphaCompositePie = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Float
                            .parseFloat(strTransparant));
                } catch (IllegalArgumentException exc) {
                    Message.printError("AssetObjectOverlayConfig", exc, "Error while reading configuration");
                    alphaCompositePie = alphaComposite;
                }
            }

            // the symbol
            String libName = config.getString("PHOTO.LIBRARY.NAME", "DefaultSymbols");
            String symName = config.getString("PHOTO.SYMBOL.NAME", "arrow1_full");

            // An unknown library name falls back to the default library.
            SymbolLibraryWrapper lib = SymbolLibraryManager.findLibrary(libName);
            if (lib == null) {
                lib = SymbolLibraryManager.getDefaultLibrary();
            }

            // An unknown symbol name falls back to the library's default symbol.
            symbol = lib.getLibrary().findSymbol(symName);
            if (symbol == null) {
                symbol = lib.getLibrary().getDefaultSymbol();
            }

            // the outline color
            outlineColor = Colors.parseColor(config.getString("PHOTO.SYMBOL.OUTLINE.COLOR"), new Color(102, 102, 255));

            // the fill color
            fillColor = Colors.parseColor(config.getString("PHOTO.SYMBOL.FILL.COLOR"), new Color(0, 0, 102));

            // the symbol size
            symbolSize = Double.parseDouble(config.getString("PHOTO.SYMBOL.SIZE", "30.0"));
        }
        // if exception
        catch (Exception exc) {
            // The error is only logged and the instance is still created, holding whatever was
            // read before the failure.
            Message.printError("AssetObjectOverlayConfig", exc, "Error while reading configuration");
        }
    }

    //
    // Methods

    /** 
     * Returns the symbol.
     * @return the symbol.
     */
    public final Symbol getSymbol() {
        return symbol;
    }

    /**
     * Returns the symbol size.
     * @return the symbol size.
     */
    public final double getSymbolSize() {
        return symbolSize;
    }

    /**
     * Returns the outline color.
     * @return the outline color.
     */
    public final Color getOutlineColor() {
        return outlineColor;
    }

    /**
     * Returns the fill color.
     * @return the fill color.
     */
    public final Color getFillColor() {
        return fillColor;
    }

    /** 
     * Returns the direction segment color.
     * @return the direction segment color.
     */
    public final Color getDirectionColor() {
        return directionColor;
    }

    /** 
     * Returns the darker direction segment color.
     * @return the darker direction segment color.
     */
    public final Color getDirectionColorDarker() {
        return directionColorDarker;
    }

    /**
     * Returns the direction segment radius 1.
     * @return the direction segment radius 1.
     */
    public final double getDirectionRadius1() {
        return directionRadius1;
    }

    /**
     * Returns the direction segment radius 2.
     * @return the direction segment radius 2.
     */
    public final double getDirectionRadius2() {
        return directionRadius2;
    }

    /**
     * Returns the direction segment radius unit.
     * @return the direction segment radius unit.
     */
    public final String getDirectionRadiusUnit() {
        return directionRadiusUnit;
    }

    /**
     * Tests if the unit is a system unit.
     * @return true, if the unit is a system unit.
     */
    public final boolean isDirectionRadiusUnitSystem() {
        // Case-insensitive; any other value means pixels.
        return directionRadiusUnit.equalsIgnoreCase("system");
    }

    /**
     * Returns the alpha composite
     * @return the alpha composite.
     */
    public final AlphaComposite getAlphaComposite() {
        return alphaComposite;
    }

    /**
     * Returns the alpha composite for the pie segment
     * @return the alpha composite for the pie segment
     */
    public final AlphaComposite getAlphaCompositePie() {
        return alphaCompositePie;
    }
}
