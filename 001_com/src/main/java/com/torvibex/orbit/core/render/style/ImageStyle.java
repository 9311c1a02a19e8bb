/*
 * Draws the raster of a SpatialImage into 2D views, applying a gamma adjustment, a transparent
 * color and an optional thematic coloring of the samples. render first builds an ARGB picture. If
 * the ThematicColor modifier has value ranges, the samples are colored through
 * createThematicColoring; otherwise the image is copied. adjustColors then rewrites every pixel,
 * and the picture is drawn through the view-to-device transform combined with the image's own
 * transform. The PARAMETERS list is what addParameterDescriptions and prepareForModifierSet pass
 * to StyleSupport, and render reads the values back through StyleSupport.
 */
package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.object.spatial.SpatialImage;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.operation.ThematicColorOperation;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Draws images (image geometry) placed in the view, with gamma, a transparent color and an
 * optional thematic coloring of the samples.
 */
public final class ImageStyle implements RenderStyle {
    /** Whether the image is drawn. */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the image (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the image. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the image (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The color of samples: with value ranges on the sample value, a thematic coloring. */
    public static final ParameterDescription _THEMATIC_COLOR = ParameterDescription.create("ThematicColor",
        "The color of the image samples", 4, ParameterContentType.COLOR, Color.WHITE);
    /** The sample value of missing samples (none by default). */
    public static final ParameterDescription _MISSING_SAMPLE_VALUE = ParameterDescription.create("MissingSampleValue",
        "The sample value of missing samples", 2, ParameterContentType.DOUBLE, null);
    /** Whether pixels of the transparent color are left out. */
    public static final ParameterDescription _USE_TRANSPARENT_COLOR = ParameterDescription.createBoolean("UseTransparentColor",
        "Are pixels of the transparent color left out (0=false,1=true)", ParameterContentType.BOOLEAN, false);
    /** The color left out. */
    public static final ParameterDescription _TRANSPARENT_COLOR = ParameterDescription.create("TransparentColor",
        "The color left out of the image", 4, ParameterContentType.COLOR, Color.WHITE);
    /** How far (per component) a pixel may differ from the transparent color to be left out. */
    public static final ParameterDescription _TRANSPARENT_COLOR_MARGIN = ParameterDescription.create("TransparentColorMargin",
        "The margin of the transparent color per component", 1, ParameterContentType.INTEGER, 0);
    /** The gamma adjustment of the image colors. */
    public static final ParameterDescription _GAMMA_ADJUSTMENT = ParameterDescription.createTypedMinMax("GammaAdjustment",
        "The gamma adjustment of the image colors", 2, ParameterContentType.FACTOR, 1.0, "ABSOLUTE", null, 0.1, 5.0);

    /**
     * Visibility must stay at index 0, because addParameterDescriptions2 starts its style loop at
     * index 1 to keep it out.
     */
    private static final ParameterDescription[] PARAMETERS = { _VISIBILITY, _TRANSPARENCY, _THEMATIC_COLOR, _MISSING_SAMPLE_VALUE, _USE_TRANSPARENT_COLOR, _TRANSPARENT_COLOR, _TRANSPARENT_COLOR_MARGIN, _GAMMA_ADJUSTMENT };

    @Override
    public String getStyleName() {
        return "ImageStyle";
    }

    @Override
    public void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
        StyleSupport.addParameterDescriptions(parameterManager, prefix, PARAMETERS);
    }

    @Override
    public void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children) {
        if (visibility) {
            parameterManager.add(_VISIBILITY.addPrefix(prefix));
        }
        if (style) {
            // Starting at 1 skips _VISIBILITY, which is added only when visibility is requested;
            // the children flag is ignored because this style has no child styles.
            for (int i = 1; i < PARAMETERS.length; i++) {
                parameterManager.add(PARAMETERS[i].addPrefix(prefix));
            }
        }
    }

    @Override
    public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility) {
        if (visibility) {
            modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + _VISIBILITY.getName(), 1));
        }
        // Only visibility and transparency are set for highlighting, so the color argument has no
        // effect on images. Transparency is always given as an absolute value.
        modifierSet.add(Modifier.createDoubleModifier(parameterManager, prefix + _TRANSPARENCY.getName(), "ABSOLUTE", null, transparency));
    }

    @Override
    public void resetModifiers(RenderManager renderManager) {
        StyleSupport.reset(renderManager, this);
    }

    @Override
    public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
        StyleSupport.prepare(renderManager, this, prefix, modifierSet, PARAMETERS);
    }

    @Override
    public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
        // An image stays inside its footprint
    }

    /**
     * Creates the coloring of samples that a thematic color modifier describes: a theme per value
     * range of the modifier, from its sample values to its colors.
     * @param modifier The thematic color modifier (may be null).
     * @return The coloring, or null if the modifier has no value ranges.
     */
    public static ThematicColorOperation createThematicColoring(Modifier modifier) {
        // A null result makes render fall back to copying the image's own colors.
        if (modifier == null || modifier.getValueRangeCount() == 0) {
            return null;
        }
        ThematicColorOperation.Theme[] themes = new ThematicColorOperation.Theme[modifier.getValueRangeCount()];
        for (int i = 0; i < themes.length; i++) {
            ValueRange range = modifier.getValueRange(i);
            // Double.parseDouble throws NumberFormatException if the raw minimum attribute is not
            // numeric, and this method does not catch it.
            double s0 = Double.parseDouble(range.getRawMinAttribute());
            // A range without a maximum collapses to one value; a range "3" becomes the theme
            // 3..3.
            double s1 = range.hasMaxAttribute() ? Double.parseDouble(range.getRawMaxAttribute()) : s0;
            Color c0 = (Color) range.getMinParameter(_THEMATIC_COLOR);
            Color c1 = (Color) range.getMaxParameter(_THEMATIC_COLOR);
            // A missing minimum color becomes ARGB 0, which is fully transparent black. A missing
            // maximum color reuses the minimum, so the theme starts and ends in the same color.
            int argb0 = c0 == null ? 0 : c0.getRGB();
            themes[i] = new ThematicColorOperation.Theme(s0, s1, argb0, c1 == null ? argb0 : c1.getRGB());
        }
        Color defaultColor = (Color) modifier.getDefaultPValue(_THEMATIC_COLOR);
        // The modifier's default color is passed with the themes, or ARGB 0 when the modifier has
        // none.
        ThematicColorOperation operation = new ThematicColorOperation(0, defaultColor == null ? 0 : defaultColor.getRGB(), themes);
        operation.setBandName(modifier.getFirstQueryAttributeName());
        return operation;
    }

    /**
     * Returns the special samples that the legend setup of an image gives.
     * @param setup The legend setup.
     * @return The special samples (the missing sample value when the setup has one).
     */
    public static SpecialSamples createSpecialSamples(LegendSetup setup) {
        // The lookup uses the fixed prefix "Image.", so it finds a missing sample value only when
        // the style's parameters were added under that prefix.
        Modifier m = setup.getModifierSet().find("Image." + _MISSING_SAMPLE_VALUE.getName(), null);
        Double missing = m == null ? null : (Double) m.getDefaultPValue(_MISSING_SAMPLE_VALUE);
        return new SpecialSamples(missing, null);
    }

    /**
     * Draws an image object.
     * @param ro The object.
     * @param r The renderer.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public void render(RenderObject ro, Renderer r, ViewGraphics graphics) throws Exception {
        if (!StyleSupport.isVisible(ro, r, this, _VISIBILITY)) {
            return;
        }
        SpatialObject so = ro.getObject().getSpatialObject();
        // Objects that are not images, or images without a raster, are skipped without a message.
        if (!(so instanceof SpatialImage) || ((SpatialImage) so).getImage() == null) {
            return;
        }
        RenderManager rm = ro.getRenderManager();
        ViewDefinition vd = rm.getViewDefinition();
        // In a 3D view nothing is drawn, and a warning is printed instead.
        if (vd.is3D()) {
            Message.printWarning("ImageStyle", "Images are drawn in 2D views only");
            return;
        }
        SpatialImage spatialImage = (SpatialImage) so;
        StandardImage image = spatialImage.getImage();
        BufferedImage picture;
        ThematicColorOperation coloring = createThematicColoring(StyleSupport.find(rm, this, _THEMATIC_COLOR));
        if (coloring != null) {
            Modifier missing = StyleSupport.find(rm, this, _MISSING_SAMPLE_VALUE);
            Double missingValue = missing == null ? null : (Double) missing.getDefaultPValue(_MISSING_SAMPLE_VALUE);
            // The whole image is grabbed as one raster and colored in a single process call. Only
            // the first raster of the returned array is used.
            ImageSampleRaster raster = image.grab(0, 0, image.getWidth(), image.getHeight());
            ImageSampleRaster colored = coloring.process(0, 0, image.getWidth(), image.getHeight(), new ImageSampleRaster[] { raster },
                new SpecialSamples(missingValue, null), null)[0];
            picture = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // The colored buffer is read as packed int ARGB, one row of image-width values per
            // scanline, filling width × height pixels.
            picture.setRGB(0, 0, image.getWidth(), image.getHeight(), (int[]) colored.getBuffer(), 0, image.getWidth());
        } else {
            // The new TYPE_INT_ARGB copy gives adjustColors an alpha channel for the pixels it
            // clears. It also means adjustColors writes to the copy rather than to the image's own
            // BufferedImage.
            picture = copyARGB(image.asBufferedImage());
        }
        // The transparent color is passed only when UseTransparentColor is nonzero; null turns the
        // removal off.
        adjustColors(picture, rm, StyleSupport.getDouble(ro, r, this, _GAMMA_ADJUSTMENT),
            StyleSupport.getInt(ro, r, this, _USE_TRANSPARENT_COLOR) != 0 ? StyleSupport.getColor(ro, r, this, _TRANSPARENT_COLOR) : null,
            StyleSupport.getInt(ro, r, this, _TRANSPARENT_COLOR_MARGIN));
        AffineTransform imageToDevice = StyleSupport.getViewToDevice(vd);
        CoordinateTransform ct = rm.getCurrentCoordinateTransform();
        // With a coordinate transform, a copy is transformed into the view CRS, so the object's
        // own image keeps its coordinates.
        if (ct != null) {
            // The image is placed by the transform of its copy in the view CRS
            SpatialImage viewImage = spatialImage.copy();
            viewImage.transform(ct, false);
            spatialImage = viewImage;
        }
        // Concatenating applies the image transform first. Image pixel coordinates go to view
        // coordinates and then to device coordinates.
        imageToDevice.concatenate(spatialImage.getImageTransform());
        // setComposite returns the previous composite, which the finally block puts back.
        Composite composite = r.getBasicStyle().setComposite(ro, r, graphics, StyleSupport.getDouble(ro, r, this, _TRANSPARENCY));
        AffineTransform transform = graphics.getTransform();
        try {
            // An identity transform is needed because imageToDevice already maps all the way to
            // device space.
            graphics.setTransform(new AffineTransform());
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(ro, imageToDevice, 0.0, picture);
        } finally {
            // The transform and composite are restored even if drawing throws, so later styles
            // start from the original graphics state.
            graphics.setTransform(transform);
            graphics.setComposite(composite);
        }
    }

    /**
     * Drawing the source onto a new TYPE_INT_ARGB image converts any source image type to packed
     * ARGB.
     */
    private static BufferedImage copyARGB(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** Applies gamma, the color filter of the layer and the transparent color to the pixels. */
    private static void adjustColors(BufferedImage picture, RenderManager rm, double gamma, Color transparent, int margin) {
        // The table maps each 0–255 component to round(255 × (i/255)^(1/gamma)). With gamma 2,
        // component 64 gives round(255 × 0.501) = 128, so gamma above 1 brightens. A gamma of 0 or
        // less is treated as 1, which leaves colors unchanged.
        int[] table = new int[256];
        double g = gamma <= 0.0 ? 1.0 : 1.0 / gamma;
        for (int i = 0; i < 256; i++) {
            table[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, g));
        }
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int argb = picture.getRGB(x, y);
                int a = argb >>> 24, red = (argb >> 16) & 0xFF, green = (argb >> 8) & 0xFF, blue = argb & 0xFF;
                // Removal compares the original RGB, before gamma, and ignores alpha. For example,
                // with white and margin 10, the pixel (250,250,250) is cleared to 0, which is
                // fully transparent; with margin 0, only an exact match is cleared.
                if (transparent != null && Math.abs(red - transparent.getRed()) <= margin
                    && Math.abs(green - transparent.getGreen()) <= margin && Math.abs(blue - transparent.getBlue()) <= margin) {
                    picture.setRGB(x, y, 0);
                    continue;
                }
                // Gamma changes only the RGB components, and the pixel's alpha is kept. The render
                // manager's color filter is then applied to the result.
                Color c = rm.filterColor(new Color(table[red], table[green], table[blue], a));
                picture.setRGB(x, y, c.getRGB());
            }
        }
    }

    @Override
    public int getChildStyleCount() {
        return 0;
    }

    @Override
    public String getChildStyleParameterNamePrefix(int index) {
        // There are no child styles, so this throws for any index.
        throw new RuntimeException("ImageStyle : This style has no child styles");
    }

    @Override
    public RenderStyle getChildStyle(int index) {
        throw new RuntimeException("ImageStyle : This style has no child styles");
    }

    @Override
    public RenderStyleProperties getProperties() {
        return null;
    }

    @Override
    public void setProperties(RenderStyleProperties properties) {
        // Only null is accepted, because this style has no properties.
        if (properties != null) {
            throw new RuntimeException("ImageStyle : This style has no properties");
        }
    }
}
