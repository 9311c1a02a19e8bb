/*
 * Exposes the render options of a point cloud as typed getters and setters over one ModifierSet
 * passed to the constructor. Each option has a ParameterDescription constant that supplies the
 * name used to look it up and a default. A getter calls find with that name and falls back to the
 * description's default when nothing is stored, while a setter wraps the value in a Modifier and
 * adds it to the set. Booleans are stored as integer modifiers, where any nonzero value means
 * true. The only state of its own is a float array of classification colors and visibility, built
 * lazily from two stored maps and cleared only when either map is set through this class.
 */
package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

import java.awt.Color;

public final class PointCloudLegend {
    /**
     * Six-stop ramp used as the default of PARAM_COLOR_MAP and as the fallback of setColorMap;
     * Color(int) takes the low 24 bits as RGB and makes the color opaque, so the leading ff bytes
     * have no effect.
     */
    public final static Color[] COLOR_MAP_0 = new Color[]{new Color(0xff0000ff),
        new Color(0xff00ffff), new Color(0xff00ff00), new Color(0xffffff00),
        new Color(0xffff0000), new Color(0xffff00ff)};
    /**
     * Ramp styles are plain ints, unlike the boxed constants below; setRampStyle accepts exactly
     * these three values and throws for any other.
     */
    public final static int RAMP_STYLE_VIEW = 0;
    public final static int RAMP_STYLE_GLOBAL = 1;
    public final static int RAMP_STYLE_RANGE = 2;
    /**
     * Color modes are boxed Integers, but setColor and getIntensityModulation compare them with
     * int values, so the Integer is unboxed and == compares numbers, not references.
     */
    public final static Integer COLOR_FIXED = Integer.valueOf(0);
    public final static Integer COLOR_RGB = Integer.valueOf(1);
    public final static Integer COLOR_INTENSITY = Integer.valueOf(2);
    public final static Integer COLOR_HEIGHT = Integer.valueOf(3);
    public final static Integer COLOR_DISTANCE = Integer.valueOf(4);
    public final static Integer COLOR_LEVEL = Integer.valueOf(5);
    public final static Integer COLOR_CLASSIFICATION = Integer.valueOf(6);
    /**
     * Threshold modes offered by the above and below value lists; the setters for those modes
     * store any int without checking it against these.
     */
    public final static Integer TRESHOLD_MODE_HIDE = Integer.valueOf(0);
    public final static Integer TRESHOLD_MODE_SHOW = Integer.valueOf(1);
    public final static Integer TRESHOLD_MODE_COLOR = Integer.valueOf(2);
    /**
     * Each description supplies the name used as the lookup key in the modifier set and the
     * default a getter returns when no modifier of that name is found; the color mode defaults to
     * COLOR_RGB.
     */
    public static final ParameterDescription PARAM_COLOR = ParameterDescription.create("color", null, 1, ParameterContentType.INTEGER, COLOR_RGB);
    public static final ParameterDescription PARAM_COLOR_MAP = ParameterDescription.createMulti("colormap", null, 4, ParameterContentType.COLOR, true, COLOR_MAP_0);
    /**
     * The two classification maps have no default, so their getters return null when unset, and
     * getClassificationColorsAndVisibilityArray then yields null.
     */
    public static final ParameterDescription PARAM_CLASSIFICATION_VISIBILITY_MAP = ParameterDescription.createMulti("classificationVisibilityMap", null, 1, ParameterContentType.BOOLEAN, true, null);
    public static final ParameterDescription PARAM_CLASSIFICATION_COLOR_MAP = ParameterDescription.createMulti("classificationColorMap", null, 4, ParameterContentType.COLOR, true, null);
    public static final ParameterDescription PARAM_INTENSITY_MODULATION = ParameterDescription.createBoolean("intensityModulation", null, ParameterContentType.BOOLEAN, false);
    public static final ParameterDescription PARAM_DISTANCE_MODULATION = ParameterDescription.createBoolean("distanceModulation", null, ParameterContentType.BOOLEAN, false);
    public static final ParameterDescription PARAM_HIDE_POINTS = ParameterDescription.createBoolean("hidePoints", null, ParameterContentType.BOOLEAN, false);
    public static final ParameterDescription PARAM_CLIP_DISTANCE = ParameterDescription.create("clipDistance", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_SIZE_MODIFIER = ParameterDescription.create("sizeModifier", null, 1, ParameterContentType.INTEGER, 0);
    public static final ParameterDescription PARAM_RGB_ABOVE_INTENSITY = ParameterDescription.create("rgbAboveIntensity", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_BRIGHTNESS = ParameterDescription.create("brightness", null, 2, ParameterContentType.DOUBLE, 1.0);
    public static final ParameterDescription PARAM_TRANSPARENCY = ParameterDescription.create("transparency", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_RAMP_STYLE = ParameterDescription.create("rampStyle", null, 1, ParameterContentType.INTEGER, RAMP_STYLE_VIEW);
    public static final ParameterDescription PARAM_RAMP_RANGE_OFFSET = ParameterDescription.create("rampRangeOffset", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_RAMP_RANGE_SIZE = ParameterDescription.create("rampRangeSize", null, 2, ParameterContentType.DOUBLE, 1.0);
    public static final ParameterDescription PARAM_GLOBAL_MIN = ParameterDescription.create("globalMin", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_GLOBAL_MAX = ParameterDescription.create("globalMax", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_EDL = ParameterDescription.createBoolean("eyeDomeLighting", null, ParameterContentType.BOOLEAN, false);
    public static final ParameterDescription PARAM_TIME_MIN = ParameterDescription.create("timeMin", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_TIME_MAX = ParameterDescription.create("timeMax", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_TRESHOLD = ParameterDescription.createBoolean("treshold", null, ParameterContentType.BOOLEAN, false);
    public static final ParameterDescription PARAM_TRESHOLD_Z = ParameterDescription.create("tresholdZ", null, 2, ParameterContentType.DOUBLE, 0.0);
    public static final ParameterDescription PARAM_TRESHOLD_COLOR = ParameterDescription.create("tresholdColor", null, 4, ParameterContentType.COLOR, Color.BLUE);
    /**
     * Both threshold modes default to TRESHOLD_MODE_SHOW, which is also listed first among the
     * three choices.
     */
    public static final ParameterDescription PARAM_TRESHOLD_ABOVE_MODE = ParameterDescription.createValueList("tresholdAboveMode", null, 1, ParameterContentType.INTEGER_CHOICE, TRESHOLD_MODE_SHOW, new Integer[]{TRESHOLD_MODE_SHOW, TRESHOLD_MODE_HIDE, TRESHOLD_MODE_COLOR});
    public static final ParameterDescription PARAM_TRESHOLD_BELOW_MODE = ParameterDescription.createValueList("tresholdBelowMode", null, 1, ParameterContentType.INTEGER_CHOICE, TRESHOLD_MODE_SHOW, new Integer[]{TRESHOLD_MODE_SHOW, TRESHOLD_MODE_HIDE, TRESHOLD_MODE_COLOR});
    /**
     * Lists each of the 25 descriptions declared above, in an order that differs slightly from the
     * declarations; a new PARAM_ field is not part of this list unless it is added here.
     */
    public static final ParameterDescription[] PARAMETERS = new ParameterDescription[]{PARAM_COLOR, PARAM_COLOR_MAP, PARAM_CLASSIFICATION_COLOR_MAP, PARAM_CLASSIFICATION_VISIBILITY_MAP, PARAM_INTENSITY_MODULATION, PARAM_DISTANCE_MODULATION, PARAM_HIDE_POINTS, PARAM_CLIP_DISTANCE, PARAM_SIZE_MODIFIER, PARAM_RGB_ABOVE_INTENSITY, PARAM_BRIGHTNESS, PARAM_TRANSPARENCY, PARAM_RAMP_STYLE, PARAM_RAMP_RANGE_OFFSET, PARAM_RAMP_RANGE_SIZE, PARAM_GLOBAL_MIN, PARAM_GLOBAL_MAX, PARAM_EDL, PARAM_TIME_MIN, PARAM_TIME_MAX, PARAM_TRESHOLD, PARAM_TRESHOLD_Z, PARAM_TRESHOLD_COLOR, PARAM_TRESHOLD_ABOVE_MODE, PARAM_TRESHOLD_BELOW_MODE};
    /**
     * Backing store for every option, held by reference, so any code holding the same set sees
     * changes made through this legend and the reverse.
     */
    private ModifierSet modifiers;
    /**
     * Cache of RGBA floats, four per classification; null means it must be rebuilt. Only the two
     * classification setters clear it, so a change made directly on the modifier set is not seen
     * here until one of those setters runs.
     */
    private float[] classificationColorsAndVisibility;

    /**
     * No null check is made; every accessor dereferences the set, so a null set fails on the first
     * getter or setter call.
     */
    public PointCloudLegend(ModifierSet modifiers) {
        this.modifiers = modifiers;
        this.classificationColorsAndVisibility = null;
    }

    /**
     * Returns the live set itself; changes made through it act on this legend directly but do not
     * clear the classification cache.
     */
    public final ModifierSet getParameters() {
        return modifiers;
    }

    /**
     * Returns the stored mode, or COLOR_RGB (1) when no color modifier exists; a stored value is
     * not range-checked on read.
     */
    public final int getColor() {
        Modifier modifier = modifiers.find(PARAM_COLOR.getName(), null);
        if (modifier == null) {
            return PARAM_COLOR.getDefaultInt2().intValue();
        } else {
            return modifier.unwrapInteger().intValue();
        }
    }

    /**
     * Stores the mode only when it matches one of the seven COLOR_ constants; e.g. setColor(3)
     * stores COLOR_HEIGHT, while setColor(9) adds nothing, so getColor is unaffected.
     */
    public final void setColor(int i) {
        if (i == COLOR_FIXED) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_FIXED));
        }
        if (i == COLOR_RGB) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_RGB));
        }
        if (i == COLOR_INTENSITY) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_INTENSITY));
        }
        if (i == COLOR_HEIGHT) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_HEIGHT));
        }
        if (i == COLOR_DISTANCE) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_DISTANCE));
        }
        if (i == COLOR_LEVEL) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_LEVEL));
        }
        if (i == COLOR_CLASSIFICATION) {
            modifiers.add(Modifier.wrapInteger(PARAM_COLOR, COLOR_CLASSIFICATION));
        }
    }

    /**
     * Booleans are read through the integer view: a stored or default value other than 0 means
     * enabled, and the other boolean getters use the same test.
     */
    public final boolean getTresholdEnabled() {
        Modifier modifier = modifiers.find(PARAM_TRESHOLD.getName(), null);
        Integer val;
        if (modifier == null) {
            val = PARAM_TRESHOLD.getDefaultInt2();
        } else {
            val = modifier.unwrapInteger();
        }
        if (val.intValue() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the flag as the ParameterDescription integer constants, which the boolean getters
     * read back by testing for nonzero.
     */
    public final void setTresholdEnabled(boolean booleanValue) {
        Integer val;
        if (booleanValue) {
            val = ParameterDescription.BOOLEAN_TRUE;
        } else {
            val = ParameterDescription.BOOLEAN_FALSE;
        }
        modifiers.add(Modifier.wrapInteger(PARAM_TRESHOLD, val));
    }

    /**
     * Double options follow the same pattern: the stored value if found, else the description
     * default, here 0.0.
     */
    public final double getTresholdZ() {
        Modifier modifier = modifiers.find(PARAM_TRESHOLD_Z.getName(), null);
        Double val = null;
        if (modifier == null) {
            val = PARAM_TRESHOLD_Z.getDefaultDouble2();
        } else {
            val = modifier.unwrapDouble();
        }
        return val.doubleValue();
    }

    public final void setTresholdZ(double d) {
        modifiers.add(Modifier.wrapDouble(PARAM_TRESHOLD_Z, d));
    }

    /**
     * Falls back to the description default, Color.BLUE, when unset.
     */
    public final Color getTresholdColor() {
        Modifier modifier = modifiers.find(PARAM_TRESHOLD_COLOR.getName(), null);
        if (modifier == null) {
            return PARAM_TRESHOLD_COLOR.getDefaultColor();
        } else {
            return modifier.unwrapColor();
        }
    }

    public final void setTresholdColor(Color color) {
        modifiers.add(Modifier.wrapColor(PARAM_TRESHOLD_COLOR, color));
    }

    /**
     * Returns TRESHOLD_MODE_SHOW (1) when unset; a stored value is returned even if it is not one
     * of the three modes.
     */
    public final int getTresholdAboveMode() {
        Modifier modifier = modifiers.find(PARAM_TRESHOLD_ABOVE_MODE.getName(), null);
        if (modifier == null) {
            return PARAM_TRESHOLD_ABOVE_MODE.getDefaultInt2().intValue();
        } else {
            return modifier.unwrapInteger().intValue();
        }
    }

    public final void setTresholdAboveMode(int i) {
        modifiers.add(Modifier.wrapInteger(PARAM_TRESHOLD_ABOVE_MODE, i));
    }

    public final int getTresholdBelowMode() {
        Modifier modifier = modifiers.find(PARAM_TRESHOLD_BELOW_MODE.getName(), null);
        if (modifier == null) {
            return PARAM_TRESHOLD_BELOW_MODE.getDefaultInt2().intValue();
        } else {
            return modifier.unwrapInteger().intValue();
        }
    }

    public final void setTresholdBelowMode(int i) {
        modifiers.add(Modifier.wrapInteger(PARAM_TRESHOLD_BELOW_MODE, i));
    }

    /**
     * When points are already colored by intensity, this reports false whatever flag is stored;
     * for any other mode it reads the stored flag or the default.
     */
    public final boolean getIntensityModulation() {
        int color = getColor();
        if (color == COLOR_INTENSITY) {
            return false;
        }
        Modifier modifier = modifiers.find(PARAM_INTENSITY_MODULATION.getName(), null);
        Integer val;
        if (modifier == null) {
            val = PARAM_INTENSITY_MODULATION.getDefaultInt2();
        } else {
            val = modifier.unwrapInteger();
        }
        if (val.intValue() != 0) {
            return true;
        }
        return false;
    }

    /**
     * The stored flag survives a switch to intensity coloring; getIntensityModulation only masks
     * it while the color mode is COLOR_INTENSITY.
     */
    public final void setIntensityModulation(boolean booleanValue) {
        Integer val;
        if (booleanValue) {
            val = ParameterDescription.BOOLEAN_TRUE;
        } else {
            val = ParameterDescription.BOOLEAN_FALSE;
        }
        modifiers.add(Modifier.wrapInteger(PARAM_INTENSITY_MODULATION, val));
    }

    public final boolean getDistanceModulation() {
        Modifier modifier = modifiers.find(PARAM_DISTANCE_MODULATION.getName(), null);
        Integer val;
        if (modifier == null) {
            val = PARAM_DISTANCE_MODULATION.getDefaultInt2();
        } else {
            val = modifier.unwrapInteger();
        }
        if (val.intValue() != 0) {
            return true;
        }
        return false;
    }

    public final void setDistanceModulation(boolean booleanValue) {
        Integer val;
        if (booleanValue) {
            val = ParameterDescription.BOOLEAN_TRUE;
        } else {
            val = ParameterDescription.BOOLEAN_FALSE;
        }
        modifiers.add(Modifier.wrapInteger(PARAM_DISTANCE_MODULATION, val));
    }

    /**
     * Reads the hide flag with the same nonzero test as getTresholdEnabled.
     */
    public final boolean getHidePoints() {
        Modifier modifier = modifiers.find(PARAM_HIDE_POINTS.getName(), null);
        Integer val;
        if (modifier == null) {
            val = PARAM_HIDE_POINTS.getDefaultInt2();
        } else {
            val = modifier.unwrapInteger();
        }
        if (val.intValue() != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setHidePoints(boolean booleanValue) {
        Integer val;
        if (booleanValue) {
            val = ParameterDescription.BOOLEAN_TRUE;
        } else {
            val = ParameterDescription.BOOLEAN_FALSE;
        }
        modifiers.add(Modifier.wrapInteger(PARAM_HIDE_POINTS, val));
    }

    /**
     * Returns the static array itself, not a copy, so writing into it alters COLOR_MAP_0 for every
     * caller.
     */
    public static Color[] getDefaultColorMap() {
        return COLOR_MAP_0;
    }

    /**
     * Falls back to the description's default colors, which were built from COLOR_MAP_0.
     */
    public final Color[] getColorMap() {
        Modifier modifier = modifiers.find(PARAM_COLOR_MAP.getName(), null);
        if (modifier == null) {
            return PARAM_COLOR_MAP.getDefaultColors();
        }
        return modifier.unwrapColors();
    }

    /**
     * Arrays that are null or have fewer than two colors are replaced by the six-color default
     * before storing; e.g. a one-element array stores the default ramp instead.
     */
    public final void setColorMap(Color[] colors) {
        if (colors == null || colors.length < 2) {
            colors = getDefaultColorMap();
        }
        modifiers.add(Modifier.wrapColors(PARAM_COLOR_MAP, colors));
    }

    /**
     * Returns null, not an empty array, when no map was stored.
     */
    public final Color[] getClassificationColorMap() {
        Modifier modifier = modifiers.find(PARAM_CLASSIFICATION_COLOR_MAP.getName(), null);
        if (modifier == null) {
            return null;
        }
        return modifier.unwrapColors();
    }

    /**
     * Clears the cached float array first so the next call to
     * getClassificationColorsAndVisibilityArray rebuilds it from the new colors; no null or length
     * check is made on colors.
     */
    public final void setClassificationColorMap(Color[] colors) {
        classificationColorsAndVisibility = null;
        modifiers.add(Modifier.wrapColors(PARAM_CLASSIFICATION_COLOR_MAP, colors));
    }

    /**
     * Visibility is one Integer per classification, where 0 hides it; returns null when unset.
     */
    public final Integer[] getClassificationVisibilityMap() {
        Modifier modifier = modifiers.find(PARAM_CLASSIFICATION_VISIBILITY_MAP.getName(), null);
        if (modifier == null) {
            return null;
        }
        return modifier.unwrapIntegers();
    }

    /**
     * Clears the cache for the same reason as setClassificationColorMap, so new visibility takes
     * effect on the next array request.
     */
    public final void setClassificationVisibilityMap(Integer[] ints) {
        classificationColorsAndVisibility = null;
        modifiers.add(Modifier.wrapIntegers(PARAM_CLASSIFICATION_VISIBILITY_MAP, ints));
    }

    /**
     * True if either classification map was stored, even when the color mode is something else.
     */
    public final boolean usesClassifications() {
        Modifier modifier = modifiers.find(PARAM_CLASSIFICATION_COLOR_MAP.getName(), null);
        if (modifier != null) {
            return true;
        }
        modifier = modifiers.find(PARAM_CLASSIFICATION_VISIBILITY_MAP.getName(), null);
        if (modifier != null) {
            return true;
        }
        // The third test asks the set for its default value of the color parameter rather than
        // calling getColor, and compares by equals, so it matches only an Integer equal to
        // COLOR_CLASSIFICATION.
        Object colorValue = modifiers.getDefaultValue(PARAM_COLOR);
        if (COLOR_CLASSIFICATION.equals(colorValue)) {
            return true;
        }
        return false;
    }

    /**
     * Flattens the classification colors into RGBA floats for index i at i*4..i*4+3. E.g. count 3,
     * colors {green, blue}, visibility {1, 0}: entry 0 is 0,1,0,1; entry 1 is 0,0,1,0 because
     * visibility 0 forces alpha to 0; entry 2 has no color and becomes 1,0,0,1; the array holds 12
     * floats.
     */
    public final float[] getClassificationColorsAndVisibilityArray(int classificationCount) {
        // The count is used only when building; once cached, later calls return the same array
        // whatever count they pass, until a classification setter clears it.
        if (classificationColorsAndVisibility == null) {
            Color[] colors = getClassificationColorMap();
            // Without colors nothing is cached, so each call repeats the lookup and returns null;
            // a visibility map alone is not enough.
            if (colors == null) {
                return null;
            }
            Integer[] alphas = getClassificationVisibilityMap();
            // Four floats per classification; a count of 0 caches an empty array, and a negative
            // count throws NegativeArraySizeException here.
            classificationColorsAndVisibility = new float[classificationCount << 2];
            for (int i = 0; i < classificationCount; ++i) {
                Color color;
                // Classifications past the end of the color map fall back to opaque red.
                if (i < colors.length) {
                    color = colors[i];
                } else {
                    color = Color.RED;
                }
                int r = color.getRed();
                int g = color.getGreen();
                int b = color.getBlue();
                int a = color.getAlpha();
                // Visibility can only force alpha to 0; a nonzero or missing entry keeps the
                // color's own alpha, so a translucent color stays translucent.
                if (alphas != null && i < alphas.length && alphas[i].intValue() == 0) {
                    a = 0;
                }
                // Components are scaled from 0..255 to 0..1; e.g. a red of 128 becomes about
                // 0.502.
                classificationColorsAndVisibility[(i << 2)] = r / 255.0f;
                classificationColorsAndVisibility[(i << 2) + 1] = g / 255.0f;
                classificationColorsAndVisibility[(i << 2) + 2] = b / 255.0f;
                classificationColorsAndVisibility[(i << 2) + 3] = a / 255.0f;
            }
        }
        return classificationColorsAndVisibility;
    }

    public final double getClipDistance() {
        Modifier modifier = modifiers.find(PARAM_CLIP_DISTANCE.getName(), null);
        if (modifier == null) {
            return PARAM_CLIP_DISTANCE.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    public final void setClipDistance(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_CLIP_DISTANCE, val));
    }

    /**
     * Defaults to 0; the setter stores any int unchecked.
     */
    public final int getSizeModifier() {
        Modifier modifier = modifiers.find(PARAM_SIZE_MODIFIER.getName(), null);
        if (modifier == null) {
            return PARAM_SIZE_MODIFIER.getDefaultInt2().intValue();
        } else {
            return modifier.unwrapInteger().intValue();
        }
    }

    public final void setSizeModifier(int val) {
        modifiers.add(Modifier.wrapInteger(PARAM_SIZE_MODIFIER, val));
    }

    public final double getRgbAboveIntensity() {
        Modifier modifier = modifiers.find(PARAM_RGB_ABOVE_INTENSITY.getName(), null);
        if (modifier == null) {
            return PARAM_RGB_ABOVE_INTENSITY.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    public final void setRgbAboveIntensity(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_RGB_ABOVE_INTENSITY, val));
    }

    /**
     * Defaults to 1.0, unlike most double options here, which default to 0.0.
     */
    public final double getBrightness() {
        Modifier modifier = modifiers.find(PARAM_BRIGHTNESS.getName(), null);
        if (modifier == null) {
            return PARAM_BRIGHTNESS.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    public final void setBrightness(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_BRIGHTNESS, val));
    }

    public final double getTransparency() {
        Modifier modifier = modifiers.find(PARAM_TRANSPARENCY.getName(), null);
        if (modifier == null) {
            return PARAM_TRANSPARENCY.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    /**
     * No range check is made, so any double, including a negative one, is stored.
     */
    public final void setTransparency(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_TRANSPARENCY, val));
    }

    public final int getRampStyle() {
        Modifier modifier = modifiers.find(PARAM_RAMP_STYLE.getName(), null);
        if (modifier == null) {
            return PARAM_RAMP_STYLE.getDefaultInt2().intValue();
        } else {
            return modifier.unwrapInteger().intValue();
        }
    }

    /**
     * Rejects anything but the three RAMP_STYLE_ values before storing, unlike setColor, which
     * ignores unknown values without throwing.
     */
    public final void setRampStyle(int val) {
        if (val != RAMP_STYLE_VIEW && val != RAMP_STYLE_GLOBAL && val != RAMP_STYLE_RANGE) {
            throw new IllegalArgumentException("PointCloudLegend : Invalid ramp style " + val);
        }
        modifiers.add(Modifier.wrapInteger(PARAM_RAMP_STYLE, val));
    }

    public final double getRampRangeOffset() {
        Modifier modifier = modifiers.find(PARAM_RAMP_RANGE_OFFSET.getName(), null);
        if (modifier == null) {
            return PARAM_RAMP_RANGE_OFFSET.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    /**
     * Accepts offsets in 0..1 inclusive; e.g. 1.0 is stored, 1.01 throws.
     */
    public final void setRampRangeOffset(double val) {
        // written as a negated range check so that NaN is rejected too
        if (!(val >= 0.0 && val <= 1.0)) {
            throw new IllegalArgumentException("PointCloudLegend : Invalid ramp range offset " + val);
        }
        modifiers.add(Modifier.wrapDouble(PARAM_RAMP_RANGE_OFFSET, val));
    }

    /**
     * Defaults to 1.0 when unset; setRampRangeSize only stores positive values, but a value placed
     * in the set by other code is returned as is.
     */
    public final double getRampRangeSize() {
        Modifier modifier = modifiers.find(PARAM_RAMP_RANGE_SIZE.getName(), null);
        if (modifier == null) {
            return PARAM_RAMP_RANGE_SIZE.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    /**
     * The negated test rejects 0, negatives and NaN; there is no upper bound, so a size of 5.0 is
     * stored.
     */
    public final void setRampRangeSize(double val) {
        if (!(val > 0.0)) {
            throw new IllegalArgumentException("PointCloudLegend : Invalid ramp range size " + val);
        }
        modifiers.add(Modifier.wrapDouble(PARAM_RAMP_RANGE_SIZE, val));
    }

    public final double getGlobalMin() {
        Modifier modifier = modifiers.find(PARAM_GLOBAL_MIN.getName(), null);
        if (modifier == null) {
            return PARAM_GLOBAL_MIN.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    /**
     * Not checked against the max; hasGlobalMinMax is where the pair is tested.
     */
    public final void setGlobalMin(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_GLOBAL_MIN, val));
    }

    public final double getGlobalMax() {
        Modifier modifier = modifiers.find(PARAM_GLOBAL_MAX.getName(), null);
        if (modifier == null) {
            return PARAM_GLOBAL_MAX.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    public final void setGlobalMax(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_GLOBAL_MAX, val));
    }

    /**
     * True only when both bounds were stored explicitly and max is strictly greater; the defaults
     * are never consulted, and e.g. min 2.0 with max 2.0 gives false.
     */
    public final boolean hasGlobalMinMax() {
        Modifier minModifier = modifiers.find(PARAM_GLOBAL_MIN.getName(), null);
        if (minModifier == null) {
            return false;
        }
        Modifier maxModifier = modifiers.find(PARAM_GLOBAL_MAX.getName(), null);
        if (maxModifier == null) {
            return false;
        }
        if (maxModifier.unwrapDouble().doubleValue() > minModifier.unwrapDouble().doubleValue()) {
            return true;
        }
        return false;
    }

    /**
     * Removes each bound independently, so a set holding only one of them is handled; afterwards
     * the getters return the defaults again and hasGlobalMinMax is false.
     */
    public final void clearGlobalMinMax() {
        Modifier minModifier = modifiers.find(PARAM_GLOBAL_MIN.getName(), null);
        if (minModifier != null) {
            modifiers.remove(minModifier);
        }
        Modifier maxModifier = modifiers.find(PARAM_GLOBAL_MAX.getName(), null);
        if (maxModifier != null) {
            modifiers.remove(maxModifier);
        }
    }

    /**
     * Eye-dome lighting flag, read with the same nonzero test as the other booleans.
     */
    public final boolean getEDL() {
        Modifier modifier = modifiers.find(PARAM_EDL.getName(), null);
        Integer val;
        if (modifier == null) {
            val = PARAM_EDL.getDefaultInt2();
        } else {
            val = modifier.unwrapInteger();
        }
        if (val.intValue() != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setEDL(boolean booleanValue) {
        Integer val;
        if (booleanValue) {
            val = ParameterDescription.BOOLEAN_TRUE;
        } else {
            val = ParameterDescription.BOOLEAN_FALSE;
        }
        modifiers.add(Modifier.wrapInteger(PARAM_EDL, val));
    }

    public final double getTimeMin() {
        Modifier modifier = modifiers.find(PARAM_TIME_MIN.getName(), null);
        if (modifier == null) {
            return PARAM_TIME_MIN.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    /**
     * Like the global bounds, the time bounds are stored without checking one against the other.
     */
    public final void setTimeMin(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_TIME_MIN, val));
    }

    public final double getTimeMax() {
        Modifier modifier = modifiers.find(PARAM_TIME_MAX.getName(), null);
        if (modifier == null) {
            return PARAM_TIME_MAX.getDefaultDouble2().doubleValue();
        } else {
            return modifier.unwrapDouble().doubleValue();
        }
    }

    public final void setTimeMax(double val) {
        modifiers.add(Modifier.wrapDouble(PARAM_TIME_MAX, val));
    }

    /**
     * Same rule as hasGlobalMinMax, applied to the time bounds; e.g. min 10 with max 5 gives
     * false.
     */
    public final boolean hasTimeMinMax() {
        Modifier minModifier = modifiers.find(PARAM_TIME_MIN.getName(), null);
        if (minModifier == null) {
            return false;
        }
        Modifier maxModifier = modifiers.find(PARAM_TIME_MAX.getName(), null);
        if (maxModifier == null) {
            return false;
        }
        if (maxModifier.unwrapDouble().doubleValue() > minModifier.unwrapDouble().doubleValue()) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors clearGlobalMinMax for the time bounds, removing whichever of the two is present.
     */
    public final void clearTimeMinMax() {
        Modifier minModifier = modifiers.find(PARAM_TIME_MIN.getName(), null);
        if (minModifier != null) {
            modifiers.remove(minModifier);
        }
        Modifier maxModifier = modifiers.find(PARAM_TIME_MAX.getName(), null);
        if (maxModifier != null) {
            modifiers.remove(maxModifier);
        }
    }
}
