/*
 * Configures how point clouds are drawn in a map layer and hands the drawing work to
 * PointCloudViewRenderer, one data set at a time. The layer holds a data type, its location and
 * one RenderParameters object. On each display-buffer render it copies those parameters, sets
 * visibility and direct rendering on the copy, and renders every point cloud data set of the data
 * type with it. RenderParameters bundles color mode, a gamma table, value ranges, hidden classes
 * and a time filter, while Range tracks a min/max interval used to scale values. A static method
 * turns a resource of settings into starting parameters, and a static table caches one color per
 * classification code.
 */
package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.tool.classification.ListClassifications;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.gradient.ColorPosition;
import com.torvibex.tool.image.operation.ThematicColorOperation;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Layer that can only be drawn into a display buffer; drawing to ViewGraphics is refused.
 */
public final class PointCloudLayer extends DataTypeLayer {

    /**
     * Supplies the point cloud data sets that are rendered and the parameter control panel; it is
     * also passed to the superclass.
     */
    private PointCloudDataType      dataType;
    private DataSetLocation         location;
    /**
     * Stored as given, not copied, so whoever passed it in and this layer see the same object;
     * renderDisplayBuffer changes only a copy of it, but setPointCloudVisible writes to it
     * directly.
     */
    private RenderParameters        renderParameters;
    /**
     * Handed unchanged to PointCloudViewRenderer.render for every data set; false until
     * setClipToDistance is called.
     */
    private boolean                 clipToDistance;
    /**
     * Becomes the visible flag of the parameter copy at each render, overriding
     * renderParameters.visible; starts false.
     */
    private boolean                 pointCloudVisible;

    /**
     * Color modes stored in RenderParameters.colorType; usesColor and usesIntensity compare
     * colorType against the literals 1 and 2, which equal COLOR_RGB and COLOR_INTENSITY.
     */
    public final static int         COLOR_FIXED                     = 0;
    public final static int         COLOR_RGB                       = 1;
    public final static int         COLOR_INTENSITY                 = 2;
    public final static int         COLOR_HEIGHT                    = 3;
    public final static int         COLOR_DISTANCE                  = 4;
    public final static int         COLOR_CLASSIFICATION            = 5;


    /**
     * Drawing options for one layer; its package-private fields are also read and written directly
     * by other code in this package, such as renderDisplayBuffer below.
     */
    public final static class RenderParameters {

        /**
         * Written directly by renderDisplayBuffer on its copy and by setPointCloudVisible on the
         * layer's own object.
         */
        boolean                     visible                         = true;
        private boolean             visibleWhileDragging            = true;
        boolean                     fillDepthBuffer                 = true;
        int                         colorType                       = COLOR_FIXED;
        /**
         * Colors are packed ARGB ints as returned by Color.getRGB; yellow gives 0xFFFFFF00.
         */
        int                         fixedColor                      = Color.YELLOW.getRGB();
        int                         color2                          = Color.RED.getRGB();
        int                         pixelSize                       = 1;
        /**
         * Only an exact 0.0 lets renderDisplayBuffer turn direct rendering on.
         */
        double                      transparency                    = 0.0;
        double                      distance                        = 0.0;
        private int                 distanceStep                    = 5;
        /**
         * getPointCloudRenderParameters raises negative resource values to 0, and 0 is the
         * default.
         */
        int                         thinning                        = 0;
        boolean                     directRender                    = false;
        /**
         * Palette stops, null unless set, for example from the ColorPalette resource key.
         */
        ColorPosition[]             colorPositions                  = null;
        ThematicColorOperation      colorByTheme                    = null;
        /**
         * Exponent applied to each color channel; it stays 0 only until the constructor sets 1.0.
         */
        private float               gammaCorrection;
        /**
         * Maps an 8-bit channel value to its corrected value; setGammaCorrection rewrites it in
         * place.
         */
        private int[]               gammaTable = new int[256];

        private double              fixedRange;
        private double              fixedOffset;
        boolean                     globalRange;

        private boolean             intensityModulation;
        private boolean             distanceModulation;

        /**
         * Each static range stays null until its setStatic...Range call and returns to null when
         * cleared; the matching fixed flags are separate booleans and are not changed by those
         * calls.
         */
        Range                       staticDistanceRange;
        private boolean             fixedStaticDistanceRange;
        Range                       staticHeightRange;
        boolean                     fixedStaticHeightRange;
        Range                       staticIntensityRange;
        boolean                     fixedStaticIntensityRange;

        private PointCloudSelectionParameters   selection;

        private boolean             filledRendering;
        private double              timeFilterReference;
        private double              timeFilterSize;

        /**
         * Each starts as an empty Range, so hasValues is false until extend is first called on it.
         */
        Range                       distanceRange                   = new Range();
        Range                       heightRange                     = new Range();
        Range                       intensityRange                  = new Range();
        int[]                       classHistogram;
        /** Color lookup table of the ramp, made by PointCloudViewRenderer.prepareColorTable. */
        int[]                       colorTable                      = null;
        /** Object id to render alone; 0 renders all points. */
        long                        objectId                        = 0;

        private boolean             stateChangedDistance            = false;
        /**
         * Either null, meaning no class is hidden, or an array of 256 entries indexed by class
         * code, as setInvisibleClasses enforces.
         */
        private boolean[]           invisibleClasses                = null;


        /**
         * Resets several fields to the values their initializers already gave, then builds a fresh
         * gamma table for exponent 1.0, which maps every channel value to itself because
         * round(255*(i/255)^1) is i.
         */
        public RenderParameters() {

            color2                  = 0xFFFF0000;
            transparency            = 0.0;
            distance                = 0.0;
            distanceStep            = 5;
            thinning                = 0;
            directRender            = false;
            colorPositions          = null;
            colorByTheme            = null;
            gammaTable              = new int[256];
            this.setGammaCorrection(1.0);

            fixedStaticDistanceRange  = false;
            fixedStaticHeightRange    = false;
            fixedStaticIntensityRange = false;

            invisibleClasses = null;
        }


        /**
         * Builds a fresh default object and overwrites every field except colorTable and objectId,
         * which keep their defaults null and 0. Arrays, Range objects, the selection and the theme
         * operation are shared by reference, not duplicated, so changes made inside them through
         * either object show in both. Primitive fields such as visible or directRender can be
         * changed on the copy without touching the source.
         */
        public final RenderParameters copy() {

            RenderParameters r = new RenderParameters();
            r.visible                 = visible;
            r.visibleWhileDragging    = visibleWhileDragging;
            r.fillDepthBuffer         = fillDepthBuffer;
            r.colorType               = colorType;
            r.fixedColor              = fixedColor;
            r.color2                  = color2;
            r.pixelSize               = pixelSize;
            r.transparency            = transparency;
            r.distance                = distance;
            r.distanceStep            = distanceStep;
            r.thinning                = thinning;
            r.directRender            = directRender;
            r.colorPositions          = colorPositions;
            r.colorByTheme            = colorByTheme;
            r.gammaCorrection         = gammaCorrection;
            r.gammaTable              = gammaTable;
            r.fixedRange              = fixedRange;
            r.fixedOffset             = fixedOffset;
            r.globalRange             = globalRange;
            r.intensityModulation     = intensityModulation;
            r.distanceModulation      = distanceModulation;
            r.staticDistanceRange     = staticDistanceRange;
            r.fixedStaticDistanceRange= fixedStaticDistanceRange;
            r.staticHeightRange       = staticHeightRange;
            r.fixedStaticHeightRange  = fixedStaticHeightRange;
            r.staticIntensityRange    = staticIntensityRange;
            r.fixedStaticIntensityRange=fixedStaticIntensityRange;
            r.selection               = selection;
            r.filledRendering         = filledRendering;
            r.timeFilterReference     = timeFilterReference;
            r.timeFilterSize          = timeFilterSize;
            r.distanceRange           = distanceRange;
            r.heightRange             = heightRange;
            r.intensityRange          = intensityRange;
            r.classHistogram          = classHistogram;
            r.stateChangedDistance    = stateChangedDistance;
            r.invisibleClasses        = invisibleClasses;
            return r;
        }


        /**
         * Moves the same fields as copy, in the other direction: colorTable and objectId of this
         * object keep their current values, and reference fields end up shared with p.
         */
        public final void setParameters(RenderParameters p) {

            visible                    = p.visible;
            visibleWhileDragging       = p.visibleWhileDragging;
            fillDepthBuffer            = p.fillDepthBuffer;
            colorType                  = p.colorType;
            fixedColor                 = p.fixedColor;
            color2                     = p.color2;
            pixelSize                  = p.pixelSize;
            transparency               = p.transparency;
            distance                   = p.distance;
            distanceStep               = p.distanceStep;
            thinning                   = p.thinning;
            directRender               = p.directRender;
            colorPositions             = p.colorPositions;
            colorByTheme               = p.colorByTheme;
            gammaCorrection            = p.gammaCorrection;
            gammaTable                 = p.gammaTable;
            fixedRange                 = p.fixedRange;
            fixedOffset                = p.fixedOffset;
            globalRange                = p.globalRange;
            intensityModulation        = p.intensityModulation;
            distanceModulation         = p.distanceModulation;
            staticDistanceRange        = p.staticDistanceRange;
            fixedStaticDistanceRange   = p.fixedStaticDistanceRange;
            staticHeightRange          = p.staticHeightRange;
            fixedStaticHeightRange     = p.fixedStaticHeightRange;
            staticIntensityRange       = p.staticIntensityRange;
            fixedStaticIntensityRange  = p.fixedStaticIntensityRange;
            selection                  = p.selection;
            filledRendering            = p.filledRendering;
            timeFilterReference        = p.timeFilterReference;
            timeFilterSize             = p.timeFilterSize;
            distanceRange              = p.distanceRange;
            heightRange                = p.heightRange;
            intensityRange             = p.intensityRange;
            classHistogram             = p.classHistogram;
            stateChangedDistance       = p.stateChangedDistance;
            invisibleClasses           = p.invisibleClasses;
        }


        public final boolean isVisible() {
            return visible;
        }
        public final void setVisible(boolean visible) {
            this.visible = visible;
        }
        /**
         * Any nonzero int means visible, for callers that store flags as numbers; 2 and -1 both
         * give true.
         */
        public final void setVisible(int n) {
            setVisible(n!=0);
        }

        public final boolean isVisibleWhileDragging() {
            return visibleWhileDragging;
        }
        public final void setVisibleWhileDragging(boolean b) {
            visibleWhileDragging = b;
        }

        public final int getColorType() {
            return colorType;
        }
        public final void setColorType(int n) {
            colorType = n;
        }

        public final int getFixedColor() {
            return fixedColor;
        }
        public final void setFixedColor(int color) {
            fixedColor = color;
        }
        public final void setFixedColor(Color color) {
            // Takes the full ARGB value, so the Color's alpha lands in the top byte.
            fixedColor = color.getRGB();
        }

        public final int getColor2() {
            return color2;
        }
        public final void setColor2(int color) {
            color2 = color;
        }
        public final void setColor2(Color color) {
            color2 = color.getRGB();
        }

        public final ColorPosition[] getColorPositions() {
            return colorPositions;
        }
        public final void setColorPositions(ColorPosition[] positions) {
            colorPositions = positions;
        }

        public final ThematicColorOperation getColorByTheme() {
            return colorByTheme;
        }
        public final void setColorByTheme(ThematicColorOperation op) {
            colorByTheme = op;
        }

        public final int getPixelSize() {
            return pixelSize;
        }
        public final void setPixelSize(int size) {
            pixelSize = size;
        }

        public final double getTransparency() {
            return transparency;
        }
        public final void setTransparency(double opacity) {
            transparency = opacity;
        }

        public final double getDistance() {
            return distance;
        }
        public final void setDistance(double distance) {
            this.distance = distance;
        }

        public final int getDistanceStep() {
            return distanceStep;
        }
        public final void setDistanceStep(int s) {
            distanceStep = s;
        }

        public final int getThinning() {
            return thinning;
        }
        public final void setThinning(int thinning) {
            this.thinning = thinning;
        }

        /**
         * True only for COLOR_RGB; every other mode, including COLOR_CLASSIFICATION, gives false.
         */
        public final boolean usesColor() {
            if (this.colorType==1)
                return true;
            else
                return false;
        }

        /**
         * True for COLOR_INTENSITY or whenever intensity modulation is on, so a COLOR_HEIGHT layer
         * with modulation still reports that it uses intensity.
         */
        public final boolean usesIntensity() {
            if (this.colorType==2)
                return true;
            if (this.intensityModulation)
                return true;
            return false;
        }

        /**
         * Reports the distanceModulation flag alone; colorType is not consulted.
         */
        public final boolean usesDistance() {
            if (this.distanceModulation)
                return true;
            return false;
        }

        public final boolean getFillDepthBuffer() {
            return fillDepthBuffer;
        }
        public final void setFillDepthBuffer(boolean buffer) {
            fillDepthBuffer = buffer;
        }

        public final boolean isDirectRender() {
            return directRender;
        }
        public final void setDirectRender(boolean directRender) {
            this.directRender = directRender;
        }

        public final float getGammaCorrection() {
            return gammaCorrection;
        }
        /**
         * Rebuilds all 256 table entries from the new exponent. With 2.0, entry 128 is
         * round(255*(128/255)^2) = round(64.25) = 64, while entries 0 and 255 stay 0 and 255. The
         * & 255 keeps each entry inside one byte.
         */
        public final void setGammaCorrection(float f) {
            gammaCorrection = f;
            for (int i=0; i<256; i++)
                gammaTable[i] = ((int) Math.round(255*Math.pow((double)i/255, gammaCorrection))) & 255;
        }
        /**
         * Narrows to float first, so the stored exponent has only float precision.
         */
        public final void setGammaCorrection(double d) {
            setGammaCorrection((float)d);
        }
        /**
         * Looks up red, green and blue separately and always sets alpha to 0xFF, discarding the
         * input alpha. With exponent 2.0, 0x80808080 becomes 0xFF404040.
         */
        public final int doGammaCorrection(int color) {
            return 0xff000000 |
                    (gammaTable[(color>>16)&255]<<16) |
                    (gammaTable[(color>>8)&255]<<8)   |
                     gammaTable[ color    &255];
        }


        public final double getFixedRange() {
            return fixedRange;
        }
        public final void setFixedRange(double d) {
            fixedRange = d;
        }

        public final double getFixedOffset() {
            return fixedOffset;
        }
        public final void setFixedOffset(double d) {
            fixedOffset = d;
        }

        public final boolean isGlobalRange() {
            return globalRange;
        }
        public final void setGlobalRange(boolean b) {
            globalRange = b;
        }
        public final void setGlobalRange(int n) {
            globalRange = (n!=0);
        }

        public final boolean getIntensityModulation() {
            return intensityModulation;
        }
        public final void setIntensityModulation(boolean b) {
            intensityModulation = b;
        }
        public final void setIntensityModulation(int n) {
            setIntensityModulation(n!=0);
        }

        public final boolean getDistanceModulation() {
            return distanceModulation;
        }
        public final void setDistanceModulation(boolean b) {
            distanceModulation = b;
        }
        public final void setDistanceModulation(int n) {
            setDistanceModulation(n!=0);
        }

        /**
         * Builds a new Range by extending it with both values, so argument order does not matter:
         * (100, 0) gives min 0 and max 100. Because a new object replaces the old one, a Range
         * still shared with a copy is left unchanged.
         */
        public final void setStaticDistanceRange(double min, double max) {

            staticDistanceRange = new Range();
            staticDistanceRange.extend(min);
            staticDistanceRange.extend(max);
        }
        public final void clearStaticDistanceRange() {
            staticDistanceRange = null;
        }

        public final boolean hasFixedStaticHeightRange() {
            return fixedStaticHeightRange;
        }
        public final void setFixedStaticHeightRange(boolean b) {
            fixedStaticHeightRange = b;
        }
        public final void setFixedStaticHeightRange(int n) {
            fixedStaticHeightRange = (n!=0);
        }

        /**
         * Same construction as the distance range: order-free bounds in a newly made object.
         */
        public final void setStaticHeightRange(double min, double max) {

            staticHeightRange = new Range();
            staticHeightRange.extend(min);
            staticHeightRange.extend(max);
        }

        /**
         * May return null when no static height range is set or it was cleared.
         */
        public final Range getStaticHeightRange() {
            return staticHeightRange;
        }

        public final void clearStaticHeightRange() {
            staticHeightRange = null;
        }

        /**
         * Returns the live Range object, so a caller that extends it changes what this object, and
         * any copy sharing it, hold.
         */
        public final Range getHeightRange() {
            return heightRange;
        }

        public final boolean hasFixedStaticIntensityRange() {
            return fixedStaticIntensityRange;
        }
        public final void setFixedStaticIntensityRange(boolean b) {
            fixedStaticIntensityRange = b;
        }
        public final void setFixedStaticIntensityRange(int n) {
            fixedStaticIntensityRange = (n!=0);
        }

        public final void setStaticIntensityRange(double min, double max) {

            staticIntensityRange = new Range();
            staticIntensityRange.extend(min);
            staticIntensityRange.extend(max);
        }

        public final Range getStaticIntensityRange() {
            return staticIntensityRange;
        }

        public final void clearStaticIntensityRange() {
            staticIntensityRange = null;
        }

        public final Range getIntensityRange() {
            return intensityRange;
        }

        public final boolean isStateChangedDistance() {
            return stateChangedDistance;
        }
        public final void setStateChangedDistance(boolean b) {
            stateChangedDistance = b;
        }

        /**
         * Returns false when no hidden-class array is set or when the code lies outside 0..255, so
         * such codes are always reported visible.
         */
        public final boolean isInvisibleClass(int classification) {

            if (invisibleClasses == null)
                return false;
            if ((classification<0) || (classification>255))
                return false;
            return invisibleClasses[classification];
        }
        /**
         * Accepts only an array of exactly 256 entries and stores it without copying; null or any
         * other length clears the hidden classes, and hasInvisibleClasses then returns false.
         */
        public final void setInvisibleClasses(boolean[] classification) {

            if ((classification==null) || (classification.length!=256))
                invisibleClasses = null;
            else
                invisibleClasses = classification;
        }
        public final boolean hasInvisibleClasses() {

            if (invisibleClasses != null)
                return true;
            else
                return false;
        }

        public final PointCloudSelectionParameters getSelection() {
            return selection;
        }
        public final void setSelection(PointCloudSelectionParameters selection) {
            this.selection = selection;
        }

        public final boolean isFilledRendering() {
            return filledRendering;
        }
        public final void setFilledRendering(boolean b) {
            filledRendering = b;
        }
        public final void setFilledRendering(int n) {
            setFilledRendering(n!=0);
        }

        public final double getTimeFilterReference() {
            return timeFilterReference;
        }
        public final void setTimeFilterReference(double d) {
            timeFilterReference = d;
        }

        public final double getTimeFilterSize() {
            return timeFilterSize;
        }
        public final void setTimeFilterSize(double d) {
            timeFilterSize = d;
        }
        /**
         * Stores the midpoint and the half-width. Example: (10, 20) gives reference 15 and size 5,
         * and (20, 10) gives the same because the size is taken as an absolute value. Equal bounds
         * give size 0, which hasTimeFilter treats as no filter.
         */
        public final void setTimeFilterRange(double min, double max) {
            timeFilterReference = (min + max) / 2;
            timeFilterSize = Math.abs(max - timeFilterReference);
        }
        /**
         * Keeps the reference value; setting the size to 0 is what turns the filter off.
         */
        public final void clearTimeFilter() {
            timeFilterSize = 0;
        }
        /**
         * A negative size, possible through setTimeFilterSize, also counts as no filter.
         */
        public final boolean hasTimeFilter() {
            if (timeFilterSize > 0)
                return true;
            else
                return false;
        }
        /**
         * Gives the same answer as hasTimeFilter.
         */
        public final boolean usesTime() {

            if (hasTimeFilter())
                return true;
            else
                return false;
        }

        /**
         * Logs every option under the PointCloudLayer tag. PointCloudLayerControlPanel turns the
         * color type and palette into labels, and invisibleClasses prints as the array's default
         * object string, not its contents.
         */
        public final void print() {

            Message.print("PointCloudLayer", "Pointcloud render parameters:");
            Message.print("PointCloudLayer", " visible = "                 + visible);
            Message.print("PointCloudLayer", " visibleWhileDragging = "    + visibleWhileDragging);
            Message.print("PointCloudLayer", " fillDepthBuffer = "         + fillDepthBuffer);
            Message.print("PointCloudLayer", " colorType = "               + PointCloudLayerControlPanel.getLabelColorType(colorType));
            Message.print("PointCloudLayer", " paletteName = "             + PointCloudLayerControlPanel.getPaletteName(colorPositions));
            Message.print("PointCloudLayer", " fixedColor = "              + Integer.toHexString(fixedColor));
            Message.print("PointCloudLayer", " color2 = "                  + Integer.toHexString(color2));
            Message.print("PointCloudLayer", " pixelSize = "               + pixelSize);
            Message.print("PointCloudLayer", " transparency = "            + transparency);
            Message.print("PointCloudLayer", " distance = "                + distance);
            Message.print("PointCloudLayer", " distance step = "           + distanceStep);
            Message.print("PointCloudLayer", " thinning = "                + thinning);
            Message.print("PointCloudLayer", " directRender = "            + directRender);
            Message.print("PointCloudLayer", " gammaFactor = "             + gammaCorrection);
            Message.print("PointCloudLayer", " fixedRange = "              + fixedRange);
            Message.print("PointCloudLayer", " fixedOffset = "             + fixedOffset);
            Message.print("PointCloudLayer", " intensityModulation = "     + intensityModulation);
            Message.print("PointCloudLayer", " distanceModulation = "      + distanceModulation);
            Message.print("PointCloudLayer", " filledRendering = "         + filledRendering);
            Message.print("PointCloudLayer", " timeFilterSize = "          + timeFilterSize + " (" + timeFilterReference + ")");
            Message.print("PointCloudLayer", " fixedStaticDistanceRange = "+ fixedStaticDistanceRange);
            Message.print("PointCloudLayer", " fixedStaticHeightRange = "  + fixedStaticHeightRange);
            Message.print("PointCloudLayer", " fixedStaticIntensityRange = "+ fixedStaticIntensityRange);
            Message.print("PointCloudLayer", " colorByTheme = "            + colorByTheme);
            Message.print("PointCloudLayer", " invisibleClasses = "        + invisibleClasses);
        }
    }



    /**
     * Closed interval grown by extend; its private constructor means only code inside
     * PointCloudLayer creates instances. min and max mean something only once empty is false, and
     * setMin and setMax write them without changing that flag.
     */
    public final static class Range {

        private boolean empty;
        private double min;
        private double max;

        private Range() {

            this.empty = true;
            this.min = 0.0;
            this.max = 0.0;
        }


        /**
         * Copies the state into an existing Range, including the empty flag, so the target becomes
         * empty if this one is.
         */
        final void copyTo(Range r) {

            r.empty = empty;
            r.min = min;
            r.max = max;
        }


        /**
         * The first value sets both ends, and later values only push an end outward. Example:
         * extending an empty range with 5, 2 and 9 gives [2->9], and a later 4 changes nothing. A
         * NaN first value sets both ends to NaN, after which no comparison can move them; a NaN
         * after the first value is ignored.
         */
        final void extend(double value) {

            if (empty == true) {
                min = value;
                max = value;
                empty = false;

            } else {
                if (value < min)
                    min = value;
                if (value > max)
                    max = value;
            }
        }

        final boolean hasValues() {

            if (empty == false)
                return true;
            else
                return false;
        }

        public final double getMin() {
            return min;
        }
        public final void setMin(double min) {
            this.min = min;
        }

        public final double getMax() {
            return max;
        }
        public final void setMax(double max) {
            this.max = max;
        }

        /**
         * Maps d linearly so that min goes to 0 and max to 1, without clamping. Example: on
         * [0->256], 64 gives 0.25 and 384 gives 1.5. A zero-width range returns 0.0 instead of
         * dividing by zero, and this includes a still-empty range, whose ends are both 0.
         */
        final double normalize(double d) {

            if (max == min)
                return 0.0;
            else
                return (d - min) / (max - min);
        }

        @Override
        public final String toString() {
            return "[" + min + "->" + max + "]";
        }
    }



    /**
     * Keeps renderParameters as given; the layer starts with clipping off and pointCloudVisible
     * false.
     */
    public PointCloudLayer(PointCloudDataType dataType, DataSetLocation location, RenderParameters renderParameters) {

        super(dataType);
        this.dataType                   = dataType;
        this.location                   = location;
        this.renderParameters           = renderParameters;

        this.clipToDistance             = false;
        this.pointCloudVisible          = false;
    }


    /**
     * Starts from default RenderParameters: fixed yellow color, one-pixel points and gamma 1.0.
     */
    public PointCloudLayer(PointCloudDataType dataType, DataSetLocation location) {
        this(dataType, location, new RenderParameters());
    }


    public final RenderParameters getParameters() {
        return renderParameters;
    }


    public final boolean getClipToDistance() {
        return clipToDistance;
    }

    public final void setClipToDistance(boolean b) {
        clipToDistance = b;
    }


    public final boolean isPointCloudVisible() {
        return pointCloudVisible;
    }
    /**
     * Setting true also switches the stored renderParameters visible on. Setting false leaves
     * renderParameters.visible as it was, and only the copy made at render time is hidden.
     */
    public final void setPointCloudVisible(boolean b) {
        pointCloudVisible = b;
        if (b == true)
            renderParameters.visible = b;
    }

    /**
     * Delegates to the data type; this layer's own parameters are not passed along.
     */
    public final PointCloudLayerControlPanel getParameterControlPanel(Component parent, boolean compact, String help) {
        return dataType.getRenderParameterControlPanel(parent, compact, help);
    }


    @Override
    public final String getLabel() {
        return "Point Cloud";
    }

    @Override
    public final boolean isDataTypeLayer() {
        return true;
    }

    @Override
    public final DataSetLocation getDataTypeLocation() {
        return location;
    }

    @Override
    public final DataType getDataType() {
        return dataType;
    }

    /**
     * Always throws, so callers must draw this layer through renderDisplayBuffer.
     */
    @Override
    public final Layer render(RenderManager rm, ViewGraphics g) throws Exception {

        throw new RuntimeException("PointCloudLayer : The point cloud cannot render to graphics, only to a display buffer");
    }

    /**
     * Works on a copy, so setting visible and directRender for this pass leaves the stored
     * parameters unchanged.
     */
    @Override
    public final Layer renderDisplayBuffer(RenderManager rm, DisplayBuffer buffer) throws Exception {

        RenderParameters parameters = renderParameters.copy();
        // The layer's pointCloudVisible flag, not renderParameters.visible, decides visibility for
        // this pass.
        parameters.visible = pointCloudVisible;

        parameters.getThinning();

        rm.getCustomProperty("FastRender");
        Boolean fastRender = Boolean.TRUE;

        // direct render
        if (parameters.getTransparency() != 0.0)
            parameters.setDirectRender(false);
        else
            parameters.setDirectRender(true);

        // Before this loop, direct rendering is turned on exactly when transparency is 0.0, so any
        // nonzero value, even 0.01, turns it off. Every data set is then rendered with the same
        // parameter copy and clip flag, in the order getPointCloudDataSets returns them.
        for (DataSet dataSet : dataType.getPointCloudDataSets()) {
            PointCloudViewRenderer.render(rm, rm.getViewDefinition(), buffer, dataSet, parameters, clipToDistance);
        }

        return this;
    }


    /**
     * Returns true as soon as one data set reports a positive object count. Null entries are
     * skipped, and a data set whose count throws is logged and treated as having 0 objects, so the
     * loop still checks later data sets. Each empty data set, and the final negative outcome, is
     * logged.
     */
    public final boolean hasPointCloud() {

        DataSet[] dataSets = dataType.getPointCloudDataSets();
        if ((dataSets == null) || (dataSets.length == 0)) {
            Message.print("PointCloudLayer", "No pointcloud datasets");
            return false;
        }

        for (int i = 0; i < dataSets.length; i++) {

            DataSet dataSet = dataSets[i];
            if (dataSet == null) {
                Message.print("PointCloudLayer", "Pointcloud dataset " + i + " is null");
                continue;
            }

            long objectCount = 0;
            try {
                objectCount = dataSet.getObjectCount();
            } catch (Exception ex) {
                Message.printError("PointCloudLayer", ex, "Error while getting object count");
            }

            if (objectCount > 0)
                return true;

            Message.print("PointCloudLayer", "Pointcloud " + dataSet.getDataSetName() + " has " + objectCount + " objects");
        }

        Message.print("PointCloudLayer", "No points in " + dataSets.length + " pointcloud datasets");
        return false;
    }


    /**
     * Builds default parameters, then applies the keys found in the resource properties named by
     * key. A null key or a missing resource gives an empty Properties object, so every default is
     * used. dataSet is read only when ColorType is Height and both Height.Min and Height.Max are 0
     * or missing.
     */
    public static RenderParameters getPointCloudRenderParameters(String key, DataSet dataSet) throws Exception {

        Properties prop = null;
        if (key != null)
            prop = Resources.getProperties(key);
        if (prop == null)
            prop = new Properties();
        RenderParameters parameters = new RenderParameters();

        double mappingDistance = Numbers.getDouble(prop.getProperty("Distance"), 0.0);
        if (mappingDistance > 0)
            parameters.setDistance(mappingDistance);

        // Only the time filter size is set; the reference stays at its default 0.0, so the window
        // is centred on time 0 until setTimeFilterReference or setTimeFilterRange is called.
        double mappingTime = Numbers.getDouble(prop.getProperty("Time"), 0.0);
        if (mappingTime > 0)
            parameters.setTimeFilterSize(mappingTime);

        // Only the text true, in any letter case, turns a modulation on; any other value or a
        // missing key leaves it off.
        boolean intensityModulation = prop.getProperty("IntensityModulation", "false").equalsIgnoreCase("true");
        boolean distanceModulation = prop.getProperty("DistanceModulation", "false").equalsIgnoreCase("true");
        parameters.setIntensityModulation(intensityModulation);
        parameters.setDistanceModulation(distanceModulation);

        String colorString = prop.getProperty("ColorType", "");
        // Starts from COLOR_FIXED. Each branch below tests a different ColorType value, so at most
        // one overrides it, and an unknown or empty value keeps the fixed color.
        parameters.setColorType(COLOR_FIXED);
        if (colorString.equalsIgnoreCase("RGB"))
            parameters.setColorType(PointCloudLayer.COLOR_RGB);
        // The intensity range is also set when only intensity modulation is on, leaving colorType
        // as chosen above, for example RGB with modulation. If both bounds are 0 or missing, the
        // range becomes 0..256.
        if ((colorString.equalsIgnoreCase("Intensity")) || (intensityModulation)) {
            if (colorString.equalsIgnoreCase("Intensity"))
                parameters.setColorType(PointCloudLayer.COLOR_INTENSITY);
            double min = Numbers.getDouble(prop.getProperty("Intensity.Min"), 0.0);
            double max = Numbers.getDouble(prop.getProperty("Intensity.Max"), 0.0);
            if ((min == 0.0) && (max == 0.0))
                max = 256.0;
            parameters.setStaticIntensityRange(min, max);
        }
        if (colorString.equalsIgnoreCase("Height")) {
            parameters.setColorType(PointCloudLayer.COLOR_HEIGHT);
            double min = Numbers.getDouble(prop.getProperty("Height.Min"), 0.0);
            double max = Numbers.getDouble(prop.getProperty("Height.Max"), 0.0);
            // Both bounds 0 or missing means the range comes from the data set's Z extent, so
            // dataSet must be non-null here; a single nonzero bound is kept, with the other at
            // 0.0.
            if ((min == 0.0) && (max == 0.0)) {
                SpatialBounds bounds = dataSet.getBounds();
                min = bounds.getMinZ();
                max = bounds.getMaxZ();
            }
            parameters.setStaticHeightRange(min, max);
        }
        if ((colorString.equalsIgnoreCase("Distance")) || (distanceModulation)) {
            if (colorString.equalsIgnoreCase("Distance"))
                parameters.setColorType(PointCloudLayer.COLOR_DISTANCE);
            // The range 0..Distance is set only when a positive Distance key was read above;
            // otherwise no static distance range exists, even in distance mode.
            if (parameters.getDistance() > 0)
                parameters.setStaticDistanceRange(0.0, parameters.getDistance());
        }
        if (colorString.equalsIgnoreCase("Classification"))
            parameters.setColorType(PointCloudLayer.COLOR_CLASSIFICATION);

        int pixelSize = Numbers.getInteger(prop.getProperty("PixelSize"), 0);
        if (pixelSize <= 0)
            pixelSize = 1;
        parameters.setPixelSize(pixelSize);

        // Color.YELLOW and Color.RED are passed as the fallbacks, matching the colors
        // RenderParameters starts with.
        Color color1 = Colors.parseColor(prop.getProperty("Color1"), Color.YELLOW);
        Color color2 = Colors.parseColor(prop.getProperty("Color2"), Color.RED);
        parameters.setFixedColor(color1.getRGB());
        parameters.setColor2(color2.getRGB());

        String paletteName = prop.getProperty("ColorPalette", "").trim();
        // A palette is stored only when the control panel resolves the trimmed name; otherwise
        // colorPositions stays null.
        ColorPosition[] colorPositions = PointCloudLayerControlPanel.getPalette(paletteName, null);
        if (colorPositions != null)
            parameters.setColorPositions(colorPositions);

        int thinning = Numbers.getInteger(prop.getProperty("Thinning"), 0);
        if (thinning < 0)
            thinning = 0;
        parameters.setThinning(thinning);

        boolean filledRendering = Numbers.getBoolean(prop.getProperty("FilledRendering"), false);
        parameters.setFilledRendering(filledRendering);

        return parameters;
    }


    /**
     * Cache shared by all layers, filled on the first getClassificationColors call or when a
     * rebuild is forced; being public, callers can also replace it.
     */
    public static int[] CLASSIFICATION_COLORS = null;


    /**
     * Rebuilds the table of 256 entries when forced or not yet built; otherwise it returns the
     * cached array itself, not a copy. Every entry starts as 0x505050, whose alpha byte is 0, and
     * is replaced by the color map's value for that class code when one exists; map keys outside
     * 0..255 are never read. Example: a map holding only key 2 gives entry 2 its mapped color and
     * gray everywhere else.
     */
    public static int[] getClassificationColors(boolean force) {

        // Reads the static field once, so the array tested is the same one that is returned.
        int[] colors = CLASSIFICATION_COLORS;
        if (force || (colors == null)) {
            colors = new int[256];
            for (int k = 0; k < 256; k++)
                colors[k] = 0x505050;
            // get the list of classification
            TreeMap<Integer, Integer> list = ListClassifications.getColorMap();
            if (list != null) {
                for (int k = 0; k < 256; k++) {
                    Integer col = list.get(k);
                    if (col != null)
                        colors[k] = col;
                }
            }


            // store values for further use
            CLASSIFICATION_COLORS = colors;
        }
        return colors;
    }
}
