package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectDataMask;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.operation.ObjectOperation;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.object.spatial.restriction.ViewLayerRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewRestriction;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.model.PointCloudAttributeParameters;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.tool.Colors;
import com.torvibex.tool.buffer.DoubleBufferCache;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.gradient.Gradient;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MByte;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.mutable.MFloat;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MShort;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Rendering component for the pointcloud datatype. Renders pointclouds in
 * mono and stereo display buffers, using different color rules.
 */
public final class PointCloudViewRenderer implements ObjectOperation {

    /**
     * When false, computePointColor skips the rutting gradient even when processObjects has read a
     * valid rutting range from the dataset properties. Because the field is public and static,
     * changing it affects every render in the process from then on.
     */
    public static boolean DISPLAY_RUTTING_COLORS = true;

    /**
     * Internal parameter structure for the render operation.
     */
    private static final class OperationParameters {
        /**
         * Execution mode (1: rendering, 2:static range calculation).
         */
        private int mode;

        /**
         * Rendering display buffer.
         */
        private DisplayBuffer buffer;

        /**
         * Rendered dataset.
         */
        private DataSet dataSet;

        /**
         * Transformation from data srs to view srs.
         */
        private CoordinateTransform transform;

        /**
         * Rendering parameters.
         */
        private PointCloudLayer.RenderParameters renderParameters;

        /**
         * Number of rendered points (output).
         */
        private LongCounter renderedCounter;

        /**
         * Number of processed points (output).
         */
        private LongCounter pointCounter;

        /**
         * Time at which the rendering operation started (millis).
         */
        private long startTime;

        /**
         * Reference to the rendering manager.
         */
        private RenderManager renderManager;
        
        /**
         * Optional target image. 
         */
        private BufferedImage image;
        
        /**
         * Depth image used with the target image.
         */
        private DepthImage depthImage;
        
        /**
         * The range of the clearance attribute.
         */
        private Range clearanceRange;
        
        /**
         * The range of the rutting attribute.
         */
        private Range ruttingRange;
    };

    /**
     * The doubleBuffer cache used during rendering operation.
     */
    private static final DoubleBufferCache bufferCache = new DoubleBufferCache(2);

    /**
     * The constructor is private, so instances come only from render, which creates a fresh one
     * for each model handed to runObjectOperation; every other use goes through the static
     * helpers.
     */
    private PointCloudViewRenderer() {
    }

    /**
     * Construct an integer from string characters. Utility to get RGB() from
     * string attribute.
     */
    private static int parseDigits(String s, int start, int end) {
        // Builds the value one decimal digit at a time from the half-open range [start, end); for
        // "128" the result goes 1, 12, 128. An empty range (start equal to end) yields 0, and no
        // sign is recognised.
        int result = 0;
        for (int i = start; i < end; ++i) {
            result = result * 10 + (s.charAt(i) - '0');
        }
        return (result);
    }

    /**
     * Fetch the RGB attribute of an object. Returns a default color if no
     * color is available.
     */
    public static int getPointColor(SpatialInformationObject p, int defaultColor) {
        // Reads the raw object at index 0 of the first attribute set and accepts three forms: a
        // mutable MInteger, a boxed Integer, or a dotted "r.g.b" string. Any other content,
        // including null, falls back to defaultColor.
        AttributeSet attributeSet;
        Object attributeObject;

        // A point with no attribute sets has no color to read, so the caller's default is returned
        // before getAttributeSetAt(0) is touched.
        if (p.getAttributeSetCount() == 0) {
            return (defaultColor);
        }
        attributeSet = p.getAttributeSetAt(0);
        if ((attributeObject = attributeSet.getRawObject(0)) instanceof MInteger) {
            return (((MInteger) attributeObject).intValue());
        }
        ;
        if (attributeObject instanceof Integer) {
            return ((Integer) attributeObject).intValue();
        }
        // Text form "R.G.B": the two dots split the string into three decimal fields; fewer than
        // two dots returns the default.
        if (attributeObject instanceof String) {
            String rgbString = (String) attributeObject;
            int firstDot, secondDot;

            String s = rgbString;

            firstDot = s.indexOf('.');
            if (firstDot < 0) {
                return (defaultColor);
            }
            secondDot = s.indexOf('.', firstDot + 1);
            if (secondDot < 0) {
                return (defaultColor);
            }

            // Each field is masked to 8 bits and shifted into place, and the alpha byte is forced
            // to 0xFF. For "255.128.0" the dots sit at 3 and 7, giving 0xFF000000 | 0xFF0000 |
            // 0x8000 | 0x00 = 0xFFFF8000; a field of 300 would wrap to 300 & 0xFF = 44.
            return (0xFF000000
                    | ((parseDigits(s, 0, firstDot) & 0xFF) << 16)
                    | ((parseDigits(s, firstDot + 1, secondDot) & 0xFF) << 8)
                    | (parseDigits(s, secondDot + 1, s.length()) & 0xFF));
        }

        return (defaultColor);
    }

    /**
     * get the GPS time of a point
     */
    public static double getPointTime(SpatialInformationObject p, int attributeIndex) {
        // Returns 0 in three cases: the point has no attribute sets, the index is negative, or the
        // stored value is neither MDouble nor Double. The render loops only call this after
        // confirming the GPS time attribute exists.
        AttributeSet attributeSet;
        Object attributeObject;
        double gpsTime;

        //assume attributes in first set
        if (p.getAttributeSetCount() == 0) {
            return (0);
        }
        attributeSet = p.getAttributeSetAt(0);
        // A negative index is what indexOf gives for a missing attribute; returning early avoids
        // asking the attribute set for index -1.
        if (attributeIndex < 0) {
            return (0);
        }
        if ((attributeObject = attributeSet.getRawObject(attributeIndex)) instanceof MDouble) {
            gpsTime = ((MDouble) attributeObject).doubleValue();
            return StandardAttributes.checkGPSTime(gpsTime);
        }
        ;
        if (attributeObject instanceof Double) {
            gpsTime = ((Double) attributeObject).doubleValue();
            return (StandardAttributes.checkGPSTime(gpsTime));
        }
        return 0;
    }

    /**
     * Precompute the gradient color table (1024 entries) for the color modes
     * that need it.
     */
    public static void prepareColorTable(PointCloudLayer.RenderParameters renderParameters) {
        boolean needTable;
        Gradient gr;
        int i;
        double f;

        // The table is reset first, so a color type that needs no gradient leaves colorTable null.
        // Only the height, distance and intensity branches of computePointColor index the table,
        // and those are exactly the three types that build it here.
        renderParameters.colorTable = null;

        needTable = false;
        if (renderParameters.colorType == PointCloudLayer.COLOR_HEIGHT) {
            needTable = true;
        }
        ;
        if (renderParameters.colorType == PointCloudLayer.COLOR_DISTANCE) {
            needTable = true;
        }
        ;
        if (renderParameters.colorType == PointCloudLayer.COLOR_INTENSITY) {
            needTable = true;
        }
        ;

        if (!needTable) {
            return;
        }

        // If gradient stops were configured they define the whole ramp; otherwise the ramp runs
        // linearly from fixedColor to color2.
        if (renderParameters.colorPositions != null) {
            gr = new Gradient("gradient", renderParameters.colorPositions);
        }
        else {
            gr = new Gradient("gradient", new Color(renderParameters.fixedColor), new Color(renderParameters.color2));
        }
        ;

        // The table always holds 1024 entries, matching the fixed bounds hard-coded in
        // toColorIndex.
        renderParameters.colorTable = new int[1024];

        // Using a step of 1/1023 puts entry 0 at gradient position 0.0 and entry 1023 exactly at
        // 1.0; entry 512, for instance, samples about 0.5005.
        f = 1. / (double) (renderParameters.colorTable.length - 1);

        for (i = 0; i < renderParameters.colorTable.length; ++i) {
            renderParameters.colorTable[i] = gr.getColor((double) (i) * f).getRGB();
        }
        ;
    }

    /**
     * Scales a normalized value by 1023, truncates it and clamps it into the table's index range.
     * For example, t = 0.5 gives 511, t = 1.2 gives 1227 which clamps to 1023, and t = -0.1 gives
     * -102 which clamps to 0. A NaN input converts to int 0 under Java rules and so selects the
     * first entry.
     */
    private static int toColorIndex(double t) {
        int i = (int) ((t * (1024. - 1)));

        if (i < 0) {
            return 0;
        }
        if (i >= 1024) {
            return 1024 - 1;
        }

        return i;
    }
    
    /**
     * Wraps a value into a repeating band of width range by keeping only the fractional part of
     * value/range + offset. With range 10 and offset 0.25, the value 25 gives dv = 2.75 and f =
     * 0.75. A negative value also lands in [0, 1): -3 gives dv = -0.3, whose floor is -1, so f =
     * 0.7.
     */
    private static double normalizeRangeValue (double value, double range, double offset) {
        double dv = value / range + offset;
        double f  = dv - Math.floor (dv);
        
        if ((f < 0.) || (f > 1.)) {
            throw new RuntimeException ("PointCloudViewRenderer : Got t "+f+" for value "+value+" and range "+range);
        };
        
        return f;
    }

    /**
     * Multiplies each RGB channel by factor, truncates toward zero and clamps to 0..255, leaving
     * the alpha byte untouched. For 0xFF804020 with factor 1.25, red 128 becomes 160, green 64
     * becomes 80 and blue 32 becomes 40, giving 0xFFA05028; a red of 200 with factor 2 would clamp
     * to 255.
     */
    private static int scaleColor(int rgb, double factor) {
        int r, g, b;

        r = (rgb >> 16) & 255;
        g = (rgb >> 8) & 255;
        b = (rgb) & 255;

        r = (int) (factor * r);
        g = (int) (factor * g);
        b = (int) (factor * b);

        if (r < 0) {
            r = 0;
        }
        else if (r > 255) {
            r = 255;
        }
        ;
        if (g < 0) {
            g = 0;
        }
        else if (g > 255) {
            g = 255;
        }
        ;
        if (b < 0) {
            b = 0;
        }
        else if (b > 255) {
            b = 255;
        }
        ;

        // Keeps only the original alpha byte before the scaled channels are OR-ed back in, so
        // transparency passes through unchanged.
        rgb &= 0xff000000;
        rgb |= (r << 16) | (g << 8) | b;

        return rgb;
    }
    
    /**
     * Brightness follows intensity: the factor is 1.25 times the intensity normalized against
     * intensityRange. A normalized 0.4 halves the channels, 0.8 leaves them unchanged, and 1.0
     * brightens by a quarter before scaleColor clamps.
     */
    private static int applyIntensityModulation (int rgb, PointCloudLayer.RenderParameters renderParameters, SpatialInformationObject p) {
        double f, t;
        int i;
        
        i = getPointIntensity (p, 0);
        
        // An intensity of 0 means the attribute is absent (0 is the default passed in), so the
        // color is returned unmodified rather than darkened to black.
        if (i == 0) {
            return rgb;
        };
        
        t = renderParameters.intensityRange.normalize (i);
        
        f = t;
        
        f *= 1.25;
        
        return scaleColor (rgb, f);
    }

    /**
     * dist2 is a squared distance. Its square root is normalized against distanceRange, which
     * holds plain distances because stopObjectProcessing takes square roots of the squared values
     * the statistics pass collects.
     */
    private static int applyDistanceModulation(int rgb, PointCloudLayer.RenderParameters renderParameters, double dist2) {
        double f, t;

        // A squared distance of exactly 0 leaves the color untouched. renderStereo passes 0
        // whenever the color type is not COLOR_DISTANCE, so in stereo this modulation never
        // changes a color.
        if (dist2 == 0) {
            return rgb;
        }

        dist2 = Math.sqrt(dist2);
        t = renderParameters.distanceRange.normalize(dist2);

        // Near points get a factor close to 1 and far ones close to 0. It is kept between 1/8 and
        // 1 and then multiplied by 1.25, so the final factor spans 0.15625 to 1.25. For example, t
        // = 0.2 gives 0.8 and then 1.0, leaving the color unchanged, while t = 1 drops to the
        // 0.125 floor and then 0.15625.
        f = 1. - t;

        if (f > 1.) {
            f = 1.;
        }
        if (f < (1. / 8.)) {
            f = (1. / 8.);
        }

        f *= 1.25;

        return scaleColor(rgb, f);
    }

    /**
     * computes the point color base on model def and return the value.
     */
    private static int computePointColor (OperationParameters oparam, PointCloudLayer.RenderParameters renderParameters, ModelDefinition md, SpatialInformationObject p, double point_height, double dist2) {
        // The first rule that produces a color wins, in this order: clearance gradient, rutting
        // gradient, color-by theme, and then the branch for renderParameters.colorType. Any branch
        // that applies selection and modulation does selection first, then intensity, then
        // distance, so a selection color is also darkened or brightened.
        PointCloudSelectionParameters selParameters;
        Object attributeValue;
        double value;
        AttributeSet attributeSet;
        int index, rgb;
        boolean isSelected = false;

        // The selected flag comes from raw index 3 of the first attribute set. It is read only
        // when selection parameters exist and stays false for points without attribute sets.
        selParameters = renderParameters.getSelection();
        if (selParameters != null) {
            if (p.getAttributeSetCount() > 0) {
                attributeSet = p.getAttributeSetAt(0);
                if ((attributeValue = attributeSet.getRawObject(3)) instanceof MBoolean) {
                    isSelected = ((MBoolean) attributeValue).get();
                }
                else if (attributeValue instanceof Boolean) {
                    isSelected = ((Boolean) attributeValue).booleanValue();
                };
            };
        };

        //check clearance color : no need for a color theme
        if (oparam != null) {
            if (oparam.clearanceRange.isValid()) {
                AttributeSetDefinition asd = md.getAttributeSet(0);
                // The position of the clearance attribute is looked up by name in the model's
                // first attribute set definition; a negative result means the model lacks it and
                // this rule is skipped.
                index = asd.indexOf(StandardAttributes.CLEARANCE.getName());
                if (index >= 0) {
                    AttributeSet as = p.getAttributeSetAt(0);
                    // The raw value is cast to MFloat without a type check.
                    MFloat c = (MFloat) as.getRawObject(index);
                    // A clearance of exactly 0 is treated as no value, and the point falls through
                    // to the rules below.
                    if (c.get() != 0.0f) {
                        float min = (float) oparam.clearanceRange.getMin();
                        float max = (float) oparam.clearanceRange.getMax();
                        double t;
                        // Maps the clearance linearly onto [0, 1] between the dataset's minimum
                        // and maximum and clamps the result. With min 0 and max 4, a value of 1
                        // gives t = 0.25 and a value of 6 gives 1.5, clamped to 1; t then picks a
                        // color between entries of the 16-entry clearanceColors list.
                        t = (c.get()-min) / (max-min);
                        if (t < 0) t = 0;
                        else if (t > 1) t = 1;
                        return Colors.interpolateIList(clearanceColors, t);
                    }						
                }
            }
        }
              
        if (oparam != null) {
            // The same steps as clearance, using the rutting range and the two-entry ruttingColors
            // list, and also gated by DISPLAY_RUTTING_COLORS.
            if (oparam.ruttingRange.isValid() && DISPLAY_RUTTING_COLORS) {
                AttributeSetDefinition asd = md.getAttributeSet(0);
                index = asd.indexOf(StandardAttributes.RUTTING.getName());
                if (index >= 0) {
                    AttributeSet as = p.getAttributeSetAt(0);
                    MFloat c = (MFloat) as.getRawObject(index);
                    if (c.get() != 0.0f) {
                        float min = (float) oparam.ruttingRange.getMin();
                        float max = (float) oparam.ruttingRange.getMax();
                        double t;
                        t = (c.get()-min) / (max-min);
                        if (t < 0) t = 0;
                        else if (t > 1) t = 1;
                        return Colors.interpolateIList(ruttingColors, t);
                    }						
                }
            }
        }            
     
        //apply color theme (if exists)
        if (renderParameters.colorByTheme != null) {
            
            // The theme's band name chooses the attribute; without one the standard COLOR_BY
            // attribute is used, matching the name that render adds to the fetch mask.
            String attrName = renderParameters.colorByTheme.getBandName();
            if (attrName == null) {
                attrName = StandardAttributes.COLOR_BY.getName();
            }
            
            AttributeSetDefinition asd = md.getAttributeSet(0);
            index = asd.indexOf(attrName);
            if (index >= 0) {
                AttributeSet as = p.getAttributeSetAt(0);
                Object v = as.getRawObject(index);

                // Only the five mutable numeric wrappers are read. Any other raw type leaves
                // value2 at 0, which is handled the same as a stored 0: no theme color is taken
                // and the color-type rules apply.
                double value2=0;
                if (v instanceof MDouble)   value2 = ((MDouble)   v).get();
                if (v instanceof MFloat)    value2 = ((MFloat)    v).get();
                if (v instanceof MInteger)  value2 = ((MInteger)  v).get();
                if (v instanceof MShort)    value2 = ((MShort)    v).get();
                if (v instanceof MByte)     value2 = ((MByte)     v).get();
                
                if (value2 != 0) {
                    rgb = renderParameters.colorByTheme.getSampleColor(value2);

                    // A sample color of 0 from the theme also counts as no match, so the point
                    // falls through to the color-type branches.
                    if (rgb != 0) {
                        return rgb;
                    }
                }           
            }               
        }

        //solid color
        if (renderParameters.colorType == PointCloudLayer.COLOR_FIXED) {
            // The solid color path: fixedColor, then selection, then optional intensity and
            // distance modulation.
            rgb = renderParameters.fixedColor;

            if (selParameters != null) {
                rgb = selParameters.getColorRGB(isSelected, rgb);
            };

            if (renderParameters.getIntensityModulation ()) {
                rgb = applyIntensityModulation (rgb, renderParameters, p);
            };
            
            if (renderParameters.getDistanceModulation()) {
                rgb = applyDistanceModulation(rgb, renderParameters, dist2);
            }
            
            return rgb;
        }

        //point RGB
        if (renderParameters.colorType == PointCloudLayer.COLOR_RGB) {
            // Stored point colors are gamma corrected and may be replaced by the selection color,
            // but neither intensity nor distance modulation is applied. A point with no color
            // keeps fixedColor, which is also gamma corrected.
            rgb = renderParameters.doGammaCorrection(getPointColor (p, renderParameters.fixedColor));

            if (selParameters != null) {
                rgb = selParameters.getColorRGB(isSelected, rgb);
            }

            return rgb;
        }

        //height
        if (renderParameters.colorType == PointCloudLayer.COLOR_HEIGHT) {
            // point_height is the point's z after transformation into the view's CRS.
            value = point_height;

            // A nonzero fixed range repeats the gradient every fixedRange units via
            // normalizeRangeValue. With range 10 and offset 0, heights 3 and 13 share a color.
            // Otherwise the height is normalized against heightRange, which the statistics pass or
            // a static range has filled.
            if (renderParameters.getFixedRange() != 0.) {
                value = normalizeRangeValue(value, renderParameters.getFixedRange(), renderParameters.getFixedOffset());
            }
            else {
                value = renderParameters.heightRange.normalize(value);
            };

            rgb = renderParameters.colorTable[toColorIndex(value)];

            if (selParameters != null) {
                rgb = selParameters.getColorRGB(isSelected, rgb);
            };

            if (renderParameters.getIntensityModulation ()) {
                rgb = applyIntensityModulation (rgb, renderParameters, p);
            };
            
            if (renderParameters.getDistanceModulation()) {
                rgb = applyDistanceModulation(rgb, renderParameters, dist2);
            }

            return rgb;
        }

        //distance
        if (renderParameters.colorType == PointCloudLayer.COLOR_DISTANCE) {
            // Converts the squared distance to a plain distance so it matches distanceRange or the
            // fixed band width. This branch applies intensity modulation only, never distance
            // modulation.
            value = Math.sqrt(dist2);

            if (renderParameters.getFixedRange() != 0.) {
                value = normalizeRangeValue(value, renderParameters.getFixedRange(), renderParameters.getFixedOffset());
            }
            else {
                value = renderParameters.distanceRange.normalize(value);
            };

            rgb = renderParameters.colorTable[toColorIndex(value)];

            if (selParameters != null) {
                rgb = selParameters.getColorRGB(isSelected, rgb);
            };

            if (renderParameters.getIntensityModulation ()) {
                rgb = applyIntensityModulation (rgb, renderParameters, p);
            };
            
            return rgb;
        }

        //intensity
        if (renderParameters.colorType == PointCloudLayer.COLOR_INTENSITY) {
            // fixedColor remains when the point has intensity 0 (absent). Any other intensity is
            // normalized against intensityRange and looked up in the gradient table; only distance
            // modulation is applied afterwards.
            rgb = renderParameters.fixedColor;

            index = getPointIntensity (p, 0);
            
            if (index != 0) {
                value = renderParameters.intensityRange.normalize(index);

                rgb = renderParameters.colorTable[toColorIndex(value)];
            };

            if (selParameters != null) {
                rgb = selParameters.getColorRGB(isSelected, rgb);
            };

            if (renderParameters.getDistanceModulation()) {
                rgb = applyDistanceModulation(rgb, renderParameters, dist2);
            }

            return rgb;
        }

        //classification
        if (renderParameters.colorType == PointCloudLayer.COLOR_CLASSIFICATION) {
            // A missing classification reads as 0. The value's low 8 bits are then taken modulo
            // the palette length, so with a 16-color palette the classification 258 becomes 2 and
            // selects entry 2. If no palette is returned, fixedColor is kept.
            rgb = renderParameters.fixedColor;

            index = getPointClassification(p, 0);

            int[] classificationColors = PointCloudLayer.getClassificationColors(false);
            if (classificationColors != null) {
                index = (index & 255) % classificationColors.length;
                rgb = classificationColors[index];
            }

            // Gamma correction is applied here, before selection and modulation, whether or not a
            // palette was found.
            rgb = renderParameters.doGammaCorrection(rgb);

            if (selParameters != null) {
                rgb = selParameters.getColorRGB(isSelected, rgb);
            }

            if (renderParameters.getIntensityModulation ()) {
                rgb = applyIntensityModulation (rgb, renderParameters, p);
            };
            
            if (renderParameters.getDistanceModulation()) {
                rgb = applyDistanceModulation(rgb, renderParameters, dist2);
            }

            return rgb;
        }

        //error
        rgb = renderParameters.fixedColor;

        if (selParameters != null) {
            rgb = selParameters.getColorRGB(isSelected, rgb);
        }

        return rgb;
    }

    /**
     * computes a pointcloud color according to the correct color scheme
     */
    public static int getRenderColor(PointCloudLayer.RenderParameters renderParameters, ModelDefinition md, SpatialInformationObject p, double point_height, double dist2) {
        // This goes through the same rules as rendering, but without the clearance and rutting
        // gradients because no OperationParameters is passed. For height, distance and intensity
        // types, the caller must first run prepareColorTable on the same parameters, because those
        // branches index colorTable.
        return computePointColor(null, renderParameters, md, p, point_height, dist2);
    }

    /**
     * Fetch the intensity attribute of an object. Returns a default value if no
     * intensity is available.
     */
    public static int getPointIntensity (SpatialInformationObject p, int defaultIntensity) {
        // Intensity is read from raw index 1 of the first attribute set, as MInteger or Integer;
        // anything else gives the supplied default.
        AttributeSet attributeSet;
        Object attributeObject;

        if (p.getAttributeSetCount() == 0) {
            return (defaultIntensity);
        }
        attributeSet = p.getAttributeSetAt(0);
        if ((attributeObject = attributeSet.getRawObject(1)) instanceof MInteger) {
            return (((MInteger) attributeObject).intValue());
        }
        if (attributeObject instanceof Integer) {
            return ((Integer) attributeObject).intValue();
        }

        return defaultIntensity;
    }

    /**
     * Fetch the classification attribute of an object. Returns a default value if no
     * classification is available.
     */
    public static int getPointClassification(SpatialInformationObject p, int defaultClassification) {
        // Classification is read from raw index 6 of the first attribute set. renderMono and
        // renderStereo pass -1 as the default, so points without attribute sets are tested against
        // the invisible classes as class -1.
        AttributeSet attributeSet;
        Object attributeObject;

        if (p.getAttributeSetCount() == 0) {
            return (defaultClassification);
        }
        attributeSet = p.getAttributeSetAt(0);
        if ((attributeObject = attributeSet.getRawObject(6)) instanceof MInteger) {
            return (((MInteger) attributeObject).intValue());
        }
        if (attributeObject instanceof Integer) {
            return ((Integer) attributeObject).intValue();
        }

        return defaultClassification;
    }
    
    /**
     * Returns the square of the distance between two coordinates
     */
    private static double squaredDistance (Coordinate c0, OPoint3D c1) {
        // The squared distance is returned without a square root because callers use it for depth
        // ordering or compare it against squared thresholds.
        double dx,dy,dz;
        dx=c0.getX()-c1.getX ();
        dy=c0.getY()-c1.getY ();
        dz=c0.getZ()-c1.getZ ();
        return dx*dx+dy*dy+dz*dz;
    }

    /**
     * precompute the various min-max values for each attributes.
     * this method fetches the pointcloud and accumulate the extrema for each attributes.
     * Only every fourth point is sampled.
     */
    private static void accumulateRanges (ObjectList pointList, CoordinateTransform transform, ViewProjection projection, PointCloudLayer.RenderParameters renderParameters) throws Exception {

        // The statistics pass only widens ranges that the rendering pass will read. Distance is
        // recorded for distance coloring or distance modulation, height for height coloring unless
        // a fixed static height range is set, and intensity for intensity coloring or modulation
        // unless a fixed static intensity range is set.
        int width = projection.getWidth();
        int height = projection.getHeight();
        OPoint3D origin = projection.getOrigin ();
        // Scratch points and the coordinate are allocated once and overwritten for every sampled
        // point, so none of them may be kept past an iteration.
        OPoint3D pworld = OPoint3D.create ();
        OPoint3D pxy = OPoint3D.create ();
        Coordinate ctmp = new Coord3dDouble (0.,0.,0.);

        int i;
        int index;
        double dx, dy, dz;

        // iterate over all pointcloud objects : this is the slow part !
        for (i = 0; i < pointList.getObjectCount(); ++i) {
            // Only positions 0, 4, 8, ... within each batch are sampled. Counting restarts with
            // every ObjectList, so a batch of 3 points contributes only its first point.
            if ((i % 4) != 0) {
                continue; //speed up!
            };

            SpatialInformationObject p = pointList.getObject(i);
            Coordinate c = ((SpatialPoint) p.getSpatialObject()).getCoordinate(0);

            //transform point coordinates
            if (transform != null) {
                // The transformed coordinate is written into the shared ctmp; c then refers to
                // ctmp until the next sampled point replaces it.
                transform.transformTo (c,ctmp);
                c = ctmp;
            }

            // worldToPixel takes an OPoint3D, so the possibly transformed coordinate is copied
            // into pworld first.
            pworld.setX(c.getX());
            pworld.setY(c.getY());
            pworld.setZ(c.getZ());

            boolean inView = projection.worldToPixel (pworld,pxy);
            int x=0, y=0;

            if (inView) {
                x = (int)pxy.getX();
                y = (int)pxy.getY();

                // Pixel positions are truncated toward zero before the bounds test, so a projected
                // x of -0.5 becomes 0 and is still counted as inside.
                if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
                    inView = false;
                }
            }
               

            if (inView) { 
                if ((renderParameters.colorType == PointCloudLayer.COLOR_DISTANCE) || renderParameters.getDistanceModulation ()) {
                    //distance  
                    dx=c.getX()-origin.getX ();
                    dy=c.getY()-origin.getY ();
                    dz=c.getZ()-origin.getZ ();
                    // The squared distance is stored here; stopObjectProcessing converts the range
                    // to plain distance with square roots at the end of the pass.
                    renderParameters.distanceRange.extend(dx*dx+dy*dy+dz*dz);
                };

                if (!(renderParameters.fixedStaticHeightRange) && (renderParameters.colorType == PointCloudLayer.COLOR_HEIGHT)) {
                    //height
                    renderParameters.heightRange.extend (pworld.getZ ());
                };

                if (!(renderParameters.fixedStaticIntensityRange) && ((renderParameters.colorType == PointCloudLayer.COLOR_INTENSITY) || renderParameters.getIntensityModulation ())) {
                    //intensity
                    index = getPointIntensity (p, 0);
                    // Intensity 0 is treated as absent and left out, so it does not drag the range
                    // minimum down to zero.
                    if (index != 0) {
                        renderParameters.intensityRange.extend(index);
                    };
                };
            };
        };

    }

    /**
     * Tells if we render directly in the view
     */
    private static boolean isDirectRendering (PointCloudLayer.RenderParameters renderParameters) {
       // In direct mode points are drawn straight into the view buffer. This requires no
       // transparency and no filled rendering. Skipping the layer buffer also means
       // startObjectProcessing does not clear it and stopObjectProcessing neither post-processes
       // nor composites it.
       if (renderParameters.directRender
           && (renderParameters.transparency == 0)
           && !renderParameters.isFilledRendering ()) return true;

        return false;           
    }

    /**
     * Computes view depth of a point for clipping
     */
    private static double viewDepth(ViewProjection projection, Coordinate c, OPoint3D tmp) {
        // Returns a squared depth to compare with the squared culling distance. With a perspective
        // raster it is the squared distance from the projection origin; with a parallel raster it
        // is the squared view-space z. Any other raster returns 0, so distance culling never
        // removes a point.
        Object rs;

        rs = projection.getRaster ();
        if (rs instanceof ViewRasterPerspective) {
            return projection.getOrigin().getSquaredCoordinateDistance(c);
        }
        ;
        if (rs instanceof ViewRasterParallel) {
            projection.worldCoordinateToView(c, tmp);
            return tmp.getZ()*tmp.getZ ();
        }
        ;

        return 0;
    }
    
    /**
     * renders a "splat" of varying size to an image
     */
    private static void drawSplat (BufferedImage image, DepthImage depthImage, int x, int y, int pointSize, int color, double z) {
        // Fills a square of pointSize by pointSize pixels around (x, y), clipped to the image.
        // Size 4 at x = 10 covers columns 8 to 11, and size 3 covers 9 to 11. The x and y
        // parameters are reused as loop counters.
        int startX, startY, endX, endY;
        
        if (pointSize > 1) {
            startX = x-pointSize/2;
            startY = y-pointSize/2;
            
            endX   = startX+pointSize;
            if (endX > image.getWidth()) endX = image.getWidth();
            endY   = startY+pointSize;
            if (endY > image.getHeight()) endY = image.getHeight();
            
            if (startX < 0) startX = 0;
            if (startY < 0) startY = 0;
            
            for (y=startY; y<endY; y++) {
                for (x=startX; x<endX; x++) {
                    depthImage.setRGB (image, x, y, color, z);
                }
            }
        }
        else {
            // Sizes of 1 or less draw a single pixel at the given position without the clipping
            // the larger splat applies.
            depthImage.setRGB (image, x, y, color, z);
        }
    }
    
    /**
     * Renders pointcloud view in a mono display buffer.
     */
    private static int renderMono (OperationParameters oparam,
                                    RenderManager renderManager, DataSet dataSet, ModelDefinition md,
                                    ObjectList pointList, CoordinateTransform transform,
                                    DisplayBufferMono displayBuffer,
                                    BufferedImage image, DepthImage depthImage,
                                    PointCloudLayer.RenderParameters renderParameters
                                    ) throws Exception {
        // Each point goes through these steps in order: invisible-class filter, CRS transform, GPS
        // time window, projection and pixel bounds, distance culling, color, view clip, and
        // finally either drawing or depth only. The returned count includes points that only wrote
        // depth but excludes every point skipped before the view clip accepted it.
        ViewDefinition viewDef;
        ViewProjection projection;
        DepthBuffer depthBuffer;
        ViewGraphics viewGraphics;
        RenderObject robj;
        OPoint3D origin;
        OPoint3D pxy;
        OPoint3D pworld;
        SpatialInformationObject p;
        Coordinate c;

        int i, width, height, x, y, rgb, rendered;
        double dx, dy, dz, dist2;
        MInteger maskReply;
        boolean inView;
        double ptime;
        int timeAttrIndex = -1;
        double timeReference = 0, timeTolerance = 0;
        Coordinate ctmp;

        rendered = 0;

        viewDef = displayBuffer.getViewDefinition();
        projection = displayBuffer.getViewProjection();
        origin = projection.getOrigin();
        width = projection.getWidth();
        height = projection.getHeight();
        depthBuffer = displayBuffer.getViewBuffer().getDepthBuffer();
        
        ViewBuffer vb;
        
        // Direct rendering writes into the view buffer itself; otherwise points go to the layer
        // buffer, which stopObjectProcessing post-processes and composites with the layer's
        // transparency.
        if (isDirectRendering (renderParameters)) {
            vb = displayBuffer.getViewBuffer ();
        }
        else {
            vb = displayBuffer.getViewBuffer ().getLayerViewBuffer ();
        };

        viewGraphics = null;
        
        // ViewGraphics is created only when there is no target image. The image path draws through
        // drawSplat into the DepthImage that startObjectProcessing allocated for this pass.
        if (image == null) {
            viewGraphics = new ViewGraphics (vb);
        };

        pworld = OPoint3D.create();
        pxy = OPoint3D.create();
        ctmp = new Coord3dDouble(0., 0., 0.);

        maskReply = new MInteger(0);

        // A single RenderObject is reused for every point; setObject is called before each draw so
        // that drawPixel sees the current point.
        robj = RenderObject.create(renderManager, dataSet, md, null, null);

        //is there time attributes with correct interval?
        timeTolerance = renderParameters.getTimeFilterSize ();
        timeReference = renderParameters.getTimeFilterReference ();
        if (timeTolerance != 0) {
            if (timeReference == 0.) timeTolerance = 0.;
        };
        if (timeTolerance != 0) {
            AttributeSetDefinition asd = md.getAttributeSet(0);
            timeAttrIndex = asd.indexOf(StandardAttributes.GPS_TIME.getName());
            if (timeAttrIndex < 0) timeTolerance = 0.;
        };
        
        // iterate over all pointcloud objects
        for (i = 0; i < pointList.getObjectCount(); ++i) {
            p = pointList.getObject(i);

            //check for classification
            if (renderParameters.isInvisibleClass(getPointClassification(p, -1))) {
                continue; //next
            }
            ;

            c = ((SpatialPoint) p.getSpatialObject()).getCoordinate(0);

            //transform point coordinates
            if (transform != null) {
                transform.transformTo(c,ctmp);
                c=ctmp;
            }

            //need to know if the attribute is in range ?
            if (timeTolerance > 0) {
                ptime = getPointTime(p, timeAttrIndex);
                // Keeps points within the tolerance of the reference time, inclusive at the edge.
                // With reference 1000 and tolerance 5, a time of 994 is skipped (|−6| > 5) while
                // 996 and 1005 are kept.
                if (Math.abs (ptime - timeReference) > timeTolerance) {
                    continue; //next
                }
            };

            //in view ?
            inView = projection.worldCoordinateToPixel(c, pworld);
            x = 0;
            y = 0;

            if (inView) {
                //rasterize view
                x = (int) pworld.getX();
                y = (int) pworld.getY();

                if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
                    inView = false;
                }
            };

            if (!inView) continue;

            // The squared distance to the projection origin drives distance coloring, distance
            // modulation and the depth given to drawPixel and addDepth.
            dx=c.getX()-origin.getX ();
            dy=c.getY()-origin.getY ();
            dz=c.getZ()-origin.getZ ();
            dist2=dx*dx+dy*dy+dz*dz;

            //check for screen space error
            if (renderParameters.distance > 0) {
                if (viewDepth(projection, c, pxy) > (renderParameters.distance * renderParameters.distance)) {
                    continue; //next
                }
                ;
            }

            //point color
            rgb = computePointColor(oparam, renderParameters, md, p, c.getZ(), dist2);

            //the view clip may hide the point or change its color
            if (viewDef.getViewClip() != null) {
                maskReply.set(rgb);
                if (!viewDef.getViewClip().isVisible(c, maskReply)) {
                    continue; //next
                }
                else {
                    rgb = maskReply.get();
                }
            }

            //mark point as rendered
            ++rendered;

            //drawing: select the correct brush
            if (renderParameters.visible) {
                //attach point so we may query attribute (color rules, re-calc, highlighting, ...)
                robj.setObject (p);
                robj.setOriginalObject (p);
                robj.setAddedToSelection (false);

                if (image != null) {
                    //draw in image
                    drawSplat (image, depthImage, x, y, renderParameters.pixelSize, rgb, -dz);
                }
                else {
                    viewGraphics.drawPixel(robj, x, y, dist2, renderParameters.pixelSize, rgb);
                };
            }
            else {
                //depth only
                depthBuffer.addDepth (x, y, dist2);
            }

        }
        ;

        return (rendered);
    }

    /**
     * Renders pointcloud in a stereo display buffer.
     */
    private static int renderStereo(OperationParameters oparam, RenderManager renderManager, DataSet dataSet, ModelDefinition md,
            ObjectList pointList, CoordinateTransform transform, DisplayBufferStereo displayBuffer,
            PointCloudLayer.RenderParameters renderParameters) throws Exception {

        // The center projection decides on-screen tests, distance culling and the view clip. Each
        // point that passes is then projected separately through the left and right projections,
        // with a squared distance measured from each eye's own origin. There is no target image
        // path in stereo.
        ViewDefinition viewDef;
        ViewProjection centerProjection, leftProjection, rightProjection;
        DepthBuffer leftDepthBuffer, rightDepthBuffer;
		ViewGraphics leftViewGraphics, rightViewGraphics;
        RenderObject robj;
        OPoint3D origin, leftOrigin, rightOrigin;
        OPoint3D pxy;
        OPoint3D pworld;
        SpatialInformationObject p;
        Coordinate c;
    
        int i, rgb, rendered, width, height, x=0, y=0;
        double dist2, d0, d1;
        MInteger maskReply;
        Coordinate ctmp;
    
        double ptime;
        int timeAttrIndex = -1;
        double timeReference = 0, timeTolerance = 0;
      
		
        rendered = 0;
    
        viewDef = displayBuffer.getCenterViewDefinition ();
        centerProjection = displayBuffer.getCenterViewProjection ();
        origin = centerProjection.getOrigin();
        width = centerProjection.getWidth();
        height = centerProjection.getHeight();
    
        leftProjection = displayBuffer.getLeftViewBuffer ().getProjection ();
        leftOrigin = leftProjection.getOrigin();
        leftDepthBuffer = displayBuffer.getLeftViewBuffer ().getDepthBuffer();
		
		ViewBuffer vb;
		
		// Direct rendering is decided once but applied to each eye separately, drawing into its
		// view buffer or its layer buffer.
		if (isDirectRendering (renderParameters)) {
			vb = displayBuffer.getLeftViewBuffer ();
		}
		else {
			vb = displayBuffer.getLeftViewBuffer ().getLayerViewBuffer ();
		};
		
        leftViewGraphics = new ViewGraphics (vb);
    
        rightProjection = displayBuffer.getRightViewBuffer ().getProjection ();
        rightOrigin = rightProjection.getOrigin();
        rightDepthBuffer = displayBuffer.getRightViewBuffer ().getDepthBuffer();
		
		if (isDirectRendering (renderParameters)) {
			vb = displayBuffer.getRightViewBuffer ();
		}
		else {
			vb = displayBuffer.getRightViewBuffer ().getLayerViewBuffer ();
		};		
		
        rightViewGraphics = new ViewGraphics (vb);
    
        pworld = OPoint3D.create();
        pxy = OPoint3D.create();
        
        maskReply = new MInteger(0);    
        ctmp = new Coord3dDouble (0.,0.,0.);
    
        //is there time attributes with correct interval?
        timeTolerance = renderParameters.getTimeFilterSize ();
        timeReference = renderParameters.getTimeFilterReference ();
        if (timeTolerance != 0) {
            if (timeReference == 0.) timeTolerance = 0.;
        };
        if (timeTolerance != 0) {
            AttributeSetDefinition asd = md.getAttributeSet(0);
            timeAttrIndex = asd.indexOf(StandardAttributes.GPS_TIME.getName());
            if (timeAttrIndex < 0) timeTolerance = 0.;
        };
    
        robj = RenderObject.create (renderManager, dataSet, md, null, null);
    
        // iterate over all pointcloud objects : this is the slow part !
        for (i = 0; i < pointList.getObjectCount(); ++i) {
            p = pointList.getObject(i);
    
            //check for classification
            if (renderParameters.isInvisibleClass(getPointClassification (p, -1))) {
                continue; //next
            }
            ;
    
            c = ((SpatialPoint) p.getSpatialObject()).getCoordinate(0);
    
            //transform point coordinates
            if (transform != null) {
                transform.transformTo (c,ctmp);
                c = ctmp;
            }
            ;
    
            //need to know if the attribute is in range ?
            if (timeTolerance > 0) {
                ptime = getPointTime (p,timeAttrIndex);
                if (Math.abs (ptime-timeReference) > timeTolerance) continue; //next
            };
    
            // Unlike renderMono, failed points are skipped at once, with x and y holding the
            // center-view pixel that the depth-only branch reuses.
            if (!centerProjection.worldCoordinateToPixel(c, pworld)) {
                continue; //not on screen
            }
    
            x = (int) pworld.getX();
            y = (int) pworld.getY();
    
            if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
                continue; //not on screen
            }
    
            //check for screen space error
            if (renderParameters.distance > 0) {
                if (viewDepth(centerProjection, c, pxy) > (renderParameters.distance * renderParameters.distance)) continue; //next
            };
    
            // The squared distance is computed only for distance coloring; every other type gets
            // 0, which also turns applyDistanceModulation into a no-op in stereo.
            dist2=0;
            if (renderParameters.colorType == PointCloudLayer.COLOR_DISTANCE) {
                dist2 = squaredDistance (c,origin);
            };
    
            //point color
            rgb = computePointColor (oparam, renderParameters, md, p, c.getZ (), dist2);
    
            //the view clip may hide the point or change its color
            if (viewDef.getViewClip() != null) {
                maskReply.set(rgb);
                if (!viewDef.getViewClip().isVisible(c, maskReply)) {
                    continue; //next
                }
                else {
                    rgb = maskReply.get();
                }
            }
    
            //mark point as rendered
            ++rendered;
    
            //drawing: select the correct brush
            if (renderParameters.visible) {
                robj.setObject (p);
                robj.setOriginalObject (p);
                robj.setAddedToSelection (false);
    
                // Each eye reprojects the point into the shared pworld, overwriting the center
                // result; the point is drawn only in the eyes where projection succeeds.
                if (leftProjection.worldCoordinateToPixel(c, pworld)) {
                    d0 = squaredDistance (c,leftOrigin);
                    leftViewGraphics.drawPixel(robj, (int) pworld.getX(), (int) pworld.getY(), d0, renderParameters.pixelSize, rgb);
                };
    
                if (rightProjection.worldCoordinateToPixel(c, pworld)) {
                    d1 = squaredDistance (c,rightOrigin);
                    rightViewGraphics.drawPixel(robj, (int) pworld.getX(), (int) pworld.getY(), d1, renderParameters.pixelSize, rgb);
                };
            }
            else {
                //depth only
                d0=squaredDistance (c,leftOrigin);
                d1=squaredDistance (c,rightOrigin);
    
                leftDepthBuffer.addDepth (x, y, d0);
                rightDepthBuffer.addDepth (x, y, d1);
            }
    
        }
        ;
    
        return (rendered);
    }

    @Override
    public final Object startObjectProcessing(DataSet dataSet, ModelDefinition modelDefinition, Object[] args) throws Exception {
        // args[0] must be the OperationParameters built by render. The counters and start time are
        // reset here, so each pass reports its own statistics.
        OperationParameters oparam;

        oparam = (OperationParameters) args[0];

        oparam.renderedCounter = new LongCounter(0L, 1L);
        oparam.pointCounter = new LongCounter(0L, 1L);

        oparam.startTime = System.currentTimeMillis();
        
        //clear layer buffer
        if (oparam.mode == 1) {
			// In rendering mode without direct drawing, the layer color and depth buffers are
			// zeroed before any batch arrives, so the compositing step in stopObjectProcessing
			// sees only this layer's points. Any buffer that is not mono is handled as stereo.
			if (!isDirectRendering (oparam.renderParameters)) {
				if (oparam.buffer instanceof DisplayBufferMono) {
					DisplayBufferMono mb = (DisplayBufferMono) oparam.buffer;
					
					mb.getViewBuffer().getLayerColorBuffer().fill(0);
					mb.getViewBuffer().getLayerDepthBuffer().fill(0.0);
				} else {
					DisplayBufferStereo mb = (DisplayBufferStereo) oparam.buffer;

					mb.getLeftViewBuffer().getLayerColorBuffer().fill(0);
					mb.getLeftViewBuffer().getLayerDepthBuffer().fill(0.0);
					mb.getRightViewBuffer().getLayerColorBuffer().fill(0);
					mb.getRightViewBuffer().getLayerDepthBuffer().fill(0.0);
				}
			}
			
            // With a target image, a depth buffer of width times height doubles is taken from the
            // shared two-slot cache; stopObjectProcessing returns it to the cache.
            if (oparam.image != null) {
                double [] buffer = bufferCache.request(oparam.image.getWidth() * oparam.image.getHeight());
                oparam.depthImage = new DepthImage(oparam.image.getWidth(), oparam.image.getHeight(), buffer, oparam.renderParameters.transparency);
            }
        }

        // The null result is what the other two callbacks later receive as userData.
        return null;
    }

    @Override
    public final boolean processObjects(DataSet dataSet, ModelDefinition modelDefinition, ObjectList objectList, Object[] args, Object userData) throws Exception {
        OperationParameters oparam;
        int rendered;

        oparam = (OperationParameters) args[0];

        // In the statistics pass each batch only widens the ranges, using the mono projection or
        // the stereo center projection. The clearance and rutting lookups below still run, but no
        // drawing happens.
        if (oparam.mode == 2) {
            //do we have information for ranges?
            if (oparam.buffer instanceof DisplayBufferMono) {
                accumulateRanges(objectList, oparam.transform, ((DisplayBufferMono) oparam.buffer).getViewProjection(), oparam.renderParameters);
            }
            ;
            if (oparam.buffer instanceof DisplayBufferStereo) {
                accumulateRanges(objectList, oparam.transform, ((DisplayBufferStereo) oparam.buffer).getCenterViewProjection(), oparam.renderParameters);
            }
            ;
        }
        
        //get clearance range
        if (oparam.clearanceRange == null)
        {
        	Properties prop = dataSet.getResourceInfo();
        	String cmin = prop.getProperty("Attribute.Clearance.Min");
        	if (cmin == null) 
        		cmin = prop.getProperty("Attribute.clearance.Min");
            String cmax = prop.getProperty("Attribute.Clearance.Max");
            if (cmax == null) 
            	cmax = prop.getProperty("Attribute.clearance.Max");
            oparam.clearanceRange = new Range();
            if (cmin != null && cmax != null)
            {
            	// Both limits are added to the Range; text that is not a number makes
            	// Double.parseDouble throw NumberFormatException, which ends the operation.
            	oparam.clearanceRange.add(Double.parseDouble(cmin));
            	oparam.clearanceRange.add(Double.parseDouble(cmax));
            	Message.print("PointCloudViewRenderer", "The clearance range is: " + oparam.clearanceRange);
            }
        }

        //get rutting range
        if (oparam.ruttingRange == null)
        {
        	Properties prop = dataSet.getResourceInfo();
        	// The rutting keys are built from the standard attribute name, with a lowercase
        	// "rutting" spelling tried when the first key is absent.
        	String cmin = prop.getProperty("Attribute." + StandardAttributes.RUTTING.getName() + ".Min" );
        	if (cmin == null) 
        		cmin = prop.getProperty("Attribute.rutting.Min");
            String cmax = prop.getProperty("Attribute." + StandardAttributes.RUTTING.getName() + ".Max");
            if (cmax == null) 
            	cmax = prop.getProperty("Attribute.rutting.Max");
            oparam.ruttingRange = new Range();
            if (cmin != null && cmax != null)
            {
            	oparam.ruttingRange.add(Double.parseDouble(cmin));
            	oparam.ruttingRange.add(Double.parseDouble(cmax));
            	Message.print("PointCloudViewRenderer", "The rutting range is: " + oparam.ruttingRange);
            }
        }        

        // A buffer that is not mono is cast to DisplayBufferStereo, so only these two display
        // buffer kinds are supported.
        if (oparam.mode == 1) {
            if (oparam.buffer instanceof DisplayBufferMono) {
                rendered = renderMono(oparam, 
                		oparam.renderManager, 
                		oparam.dataSet, modelDefinition, 
                		objectList, oparam.transform, 
                		(DisplayBufferMono) oparam.buffer, 
                		oparam.image, 
                		oparam.depthImage, 
                		oparam.renderParameters);
            }
            else {
                rendered = renderStereo(oparam,
                		oparam.renderManager,
                		oparam.dataSet,
                		modelDefinition, 
                		objectList, 
                		oparam.transform, 
                		(DisplayBufferStereo) oparam.buffer, 
                		oparam.renderParameters);
            }

            oparam.renderedCounter.add(rendered);
        }

        // Every point in the batch is counted here, including those filtered out, so the log shows
        // rendered points against all points fetched.
        oparam.pointCounter.add(objectList.getObjectCount());

        return false;
    }

    @Override
    public final Object stopObjectProcessing(DataSet dataSet, ModelDefinition modelDefinition, Object[] args, Object userData) throws Exception {
        OperationParameters oparam;
        long dt;

        oparam = (OperationParameters) args[0];

        // The statistics pass collected squared distances, so both limits are replaced with their
        // square roots. For example, squared limits 4 and 100 become 2 and 10, which is what
        // applyDistanceModulation and the distance branch normalize against.
        if (oparam.mode == 2) {
            if (oparam.renderParameters.distanceRange.hasValues ()) {
                //the distance range was accumulated on squared distances
                oparam.renderParameters.distanceRange.setMin(Math.sqrt(oparam.renderParameters.distanceRange.getMin()));
                oparam.renderParameters.distanceRange.setMax(Math.sqrt(oparam.renderParameters.distanceRange.getMax()));
            }
            ;
        }

        if (oparam.mode == 1) {
			// Only the layer-buffer path needs finishing: PostRender is applied to the layer,
			// which is then added onto the view buffer using the layer's transparency, once for
			// mono or once per eye for stereo. The image path skips this because it never drew
			// into the layer.
			if (!isDirectRendering (oparam.renderParameters) && (oparam.image == null)) {
				if (oparam.buffer instanceof DisplayBufferMono) {
					DisplayBufferMono mb = (DisplayBufferMono) oparam.buffer;

					PostRender.apply (mb.getViewBuffer ().getLayerViewBuffer (), oparam.renderParameters);
					mb.getViewBuffer ().add (mb.getViewBuffer ().getLayerViewBuffer (),oparam.renderParameters.transparency);
				}
				else {
					DisplayBufferStereo mb = (DisplayBufferStereo) oparam.buffer;

					PostRender.apply (mb.getLeftViewBuffer ().getLayerViewBuffer (), oparam.renderParameters);
					mb.getLeftViewBuffer ().add (mb.getLeftViewBuffer ().getLayerViewBuffer (), oparam.renderParameters.transparency);
					PostRender.apply (mb.getRightViewBuffer ().getLayerViewBuffer (), oparam.renderParameters);
					mb.getRightViewBuffer ().add (mb.getRightViewBuffer ().getLayerViewBuffer (), oparam.renderParameters.transparency);
				};
			};		
			
            // The depth array goes back to the shared cache and the reference is cleared, so the
            // buffer cannot be reused after another render has taken it.
            if (oparam.depthImage != null) {
                double [] buffer = oparam.depthImage.getBuffer();
                
                oparam.depthImage = null;
                if (buffer != null) {
                    bufferCache.release(buffer);
                }
            }
        }

        dt = System.currentTimeMillis() - oparam.startTime;

        if (oparam.mode == 2) {
            Message.print("PointCloudViewRenderer", "Statistics on " + oparam.pointCounter.get() + " cloudpoints in " + dt + " ms");

            // Ranges are logged only when at least one point was fetched during the statistics
            // pass.
            if (oparam.pointCounter.get() > 0) {
                //print results
                Message.print("PointCloudViewRenderer", "Distance range: " + oparam.renderParameters.distanceRange);
                Message.print("PointCloudViewRenderer", "Height range: " + oparam.renderParameters.heightRange);
                Message.print("PointCloudViewRenderer", "Intensity range: " + oparam.renderParameters.intensityRange);
            }
        }
        
        if (oparam.mode == 1) {
            Message.print("PointCloudViewRenderer", "Rendered " + oparam.renderedCounter.get() + "/" + oparam.pointCounter.get() + " cloudpoints in " + dt + " ms");
        };

        return null;
    }

    /**
     * Renders a pointcloud in a display buffer.
     */
    public static void render(RenderManager renderManager,
                              ViewDefinition viewDef,
                              DisplayBuffer displayBuffer,
                              DataSet dataSet,
                              PointCloudLayer.RenderParameters renderParameters,
                              boolean fetchRadius
                                        ) throws Exception {

        // The plain view restriction is replaced by a layer restriction that carries selection
        // modifiers with the "PointCloud." prefix when a selection is set. No target image is
        // passed, so drawing goes into the display buffer.
        ViewRestriction viewRestriction = new ViewRestriction(viewDef);

        //selection highlighting needs a layer restriction with modifiers
        if (renderParameters.getSelection() != null) {
            ModifierSet modifiers = new ModifierSet();
            PointCloudStyle.addSelectionModifiers(renderParameters.getSelection(), modifiers, "PointCloud.");
            viewRestriction = new ViewLayerRestriction(viewDef, null, null, null, modifiers);
        }

    	render(renderManager, viewDef, displayBuffer,null ,dataSet,renderParameters,fetchRadius, viewRestriction);
    }
    
    public static void render(RenderManager renderManager,
            ViewDefinition viewDef,
            DisplayBuffer displayBuffer,
            BufferedImage image,
            DataSet dataSet,
            PointCloudLayer.RenderParameters renderParameters,
            boolean fetchRadius,
            ViewRestriction viewRestriction
) throws Exception {
    // The view definition is copied and adjusted, the coordinate transform and restrictions are
    // built, and the color table is prepared once. Each pass then runs every model of the dataset
    // with a new OperationParameters that is shared across those models.
    CoordinateTransform transform;
    ArrayList restrictions;
    OperationParameters oparam;
    ModelDefinition mdf;

    int[] passes;
    int i, pass, needPass;
    Boolean v;

    // nothing to draw
    if (!(renderParameters.visible) && !(renderParameters.fillDepthBuffer)) {
        return;
    };

    boolean isMultiResolution = PointCloudDataSet.isMultiResolution (dataSet);

    //remove clipping and adjust point rendering to clipped view
    ViewDefinition vdrender = viewDef.copy();
    // For multi-resolution data without a requested fetch radius, both the fetch radius and the
    // distance culling are disabled. The assignment to renderParameters.distance stays in the
    // caller's parameters after the call.
    if (!fetchRadius && isMultiResolution) {
        //multi-resolution: no fetch radius
        vdrender.setFetchRadius(0);
        renderParameters.distance = 0;
    }
    else {
        vdrender.setFetchRadius(renderParameters.distance);
    }
    // Working on a copy keeps the caller's ViewDefinition unchanged; the restriction is pointed at
    // the copy so that fetching uses the adjusted radius.
    viewRestriction.setView(vdrender);
    viewDef = vdrender;

    //get transform for view
    String serverCrs = viewDef.getCRS();
    String renderCrs = dataSet.getDataSetDescription().getCRS ();
    // Converts from the dataset's CRS to the view's CRS; the render loops and accumulateRanges
    // skip transforming whenever this is null.
    transform = ViewTransform.create(renderCrs,serverCrs);

    //restrictions
    restrictions = new ArrayList();
    restrictions.add(viewRestriction);
    
    v = (Boolean) renderManager.getCustomProperty("FastRender");
    // The check compares against the Boolean.TRUE instance itself, so only that instance, as
    // produced by autoboxing or Boolean.valueOf, turns fast rendering on; a depth-only layer then
    // returns without drawing.
    if (v == Boolean.TRUE) {
        //fast rendering: skip unless points are drawn
        if (!(renderParameters.visible)) {
            return;
        }
    }
    ;
    
    // A positive objectId adds a restriction so that only that object's points are fetched.
    if (renderParameters.objectId > 0) {
        //include only object id
        restrictions.add(new ObjectIdRestriction(renderParameters.objectId));
    }
    
    //rendering info
    Message.print("PointCloudViewRenderer", "Rendering pointcloud (crs:" + renderCrs + ") (mr?" + isMultiResolution + ") (d:" + renderParameters.distance + ",crs:" + serverCrs + ") in view (" + viewDef.getViewWidth() + "x" + viewDef.getViewHeight() + ")");
    Message.print("PointCloudViewRenderer", "View fetch radius is " + viewDef.getFetchRadius());
    Message.print("PointCloudViewRenderer", "View fetch origin is " + viewDef.getFetchOrigin());

    //prepare the color table (valid for both stereo and mono rendering)
    prepareColorTable (renderParameters);

    //two passes over data: 1-rendering, 2-static palette calc.
    passes = new int[]{PCLOUD_RENDER_STATIC, 
            PCLOUD_RENDER_RENDERING
    };

    for (i = 0; i < passes.length; ++i) {
        pass = passes[i];

        //prepare the two different passes
        if (pass == PCLOUD_RENDER_STATIC) {
            //calculate ranges for static color table
            if (!renderParameters.fixedStaticHeightRange) {
                renderParameters.clearStaticHeightRange();
            };
            if (!renderParameters.fixedStaticIntensityRange) {
                renderParameters.clearStaticIntensityRange();
            };
            if (renderParameters.globalRange) {
                //do we have information for heights? depends on dataset.
                if (renderParameters.colorType == PointCloudLayer.COLOR_HEIGHT) {
                    if (!(renderParameters.fixedStaticHeightRange)) {
                        SpatialBounds bounds = dataSet.getBounds();
                        // The static height range is set only when the bounds are valid; otherwise
                        // it stays cleared and the per-point statistics decide whether another
                        // pass is needed.
                        if (bounds.isValid()) {
                            renderParameters.setStaticHeightRange(bounds.getMinZ(), bounds.getMaxZ());
                        }

                        Message.print("PointCloudViewRenderer", "Calculated global height range: " + renderParameters.getStaticHeightRange());
                    }
                    else {
                        if (renderParameters.staticHeightRange == null) throw new RuntimeException ("PointCloudViewRenderer : No fixed static height range found");
                        Message.print("PointCloudViewRenderer", "Using fixed global height range: " + renderParameters.getStaticHeightRange());
                    }
                }
                ;

                //do we have information for intensity?
                if (renderParameters.colorType == PointCloudLayer.COLOR_INTENSITY) {
                    if (!renderParameters.fixedStaticIntensityRange) {
                        Properties prop = dataSet.getResourceInfo();
                        String cmin = prop.getProperty("Attribute.Intensity.Min");
                        String cmax = prop.getProperty("Attribute.Intensity.Max");
                        if (cmin != null && cmax != null) {
                            renderParameters.setStaticIntensityRange(Double.parseDouble(cmin), Double.parseDouble(cmax));
                        }

                        Message.print("PointCloudViewRenderer", "Calculated global intensity range: " + renderParameters.getStaticIntensityRange());
                    }
                    else {
                        if (renderParameters.staticIntensityRange == null) throw new RuntimeException ("PointCloudViewRenderer : No fixed static intensity range found");
                        Message.print("PointCloudViewRenderer", "Using fixed global intensity range: " + renderParameters.getStaticIntensityRange());
                    }
                }
                ;
            }

            //when to include static table in operations?
            if (renderParameters.staticIntensityRange != null) renderParameters.staticIntensityRange.copyTo (renderParameters.intensityRange);
            if (renderParameters.staticDistanceRange != null) renderParameters.staticDistanceRange.copyTo (renderParameters.distanceRange);
            if (renderParameters.staticHeightRange != null) renderParameters.staticHeightRange.copyTo (renderParameters.heightRange);
            
            //do we need the statistics pass?
            needPass = 0;
            if (renderParameters.colorType == PointCloudLayer.COLOR_FIXED) {
                if (renderParameters.getIntensityModulation () && (renderParameters.staticIntensityRange == null)) {
                    needPass = 1;
                };
                if (renderParameters.getDistanceModulation () && (renderParameters.staticDistanceRange == null)) {
                    needPass = 1;
                };
            }
            if (renderParameters.colorType == PointCloudLayer.COLOR_DISTANCE) {
                if (renderParameters.getIntensityModulation () && (renderParameters.staticIntensityRange == null)) {
                    needPass = 1;
                };
                if ((renderParameters.getFixedRange() == 0) && (renderParameters.staticDistanceRange == null)) {
                    needPass = 1;
                };
            }
            if (renderParameters.colorType == PointCloudLayer.COLOR_HEIGHT) {
                if (renderParameters.getIntensityModulation () && (renderParameters.staticIntensityRange == null)) {
                    needPass = 1;
                };
                if (renderParameters.getDistanceModulation () && (renderParameters.staticDistanceRange == null)) {
                    needPass = 1;
                };
                if ((renderParameters.getFixedRange() == 0) && (renderParameters.staticHeightRange == null)) {
                    needPass = 1;
                };
            }
            if (renderParameters.colorType == PointCloudLayer.COLOR_INTENSITY) {
                if (renderParameters.getDistanceModulation () && (renderParameters.staticDistanceRange == null)) {
                    needPass = 1;
                };
                if (renderParameters.staticIntensityRange == null) {
                    needPass = 1;
                };
            }
            // Skipping here goes straight to the rendering pass, which then uses the static ranges
            // already copied in.
            if (needPass == 0) continue;             
        };
            
        // A new OperationParameters for each pass resets the counters and forces clearance and
        // rutting ranges to be read again from the dataset properties.
        oparam = new OperationParameters();
            
        oparam.mode = pass;
        oparam.buffer = displayBuffer;
        oparam.dataSet = dataSet;
        oparam.transform = transform;
        oparam.renderParameters = renderParameters;
        oparam.renderManager = renderManager;
        oparam.image = image;
            
        //run the operation on each model of the dataset
        for (ModelDefinition modelDefinition: dataSet.getModelDefinitions ()) {
            mdf = modelDefinition;

            //calculate mask values
            AttributeNameList attributeNames = new AttributeNameList ();

            // The fetch mask is built for each model from its first attribute set definition,
            // which computePointColor also uses to find attributes by name.
            AttributeSetDefinition asd = mdf.getAttributeSet(0);

            // Color is fetched under the standard name, with "RGB" as a fallback; if neither
            // exists only an error is logged and getPointColor returns fixedColor.
            if (renderParameters.usesColor()) {
                if (asd.indexOf(StandardAttributes.COLOR.getName()) >= 0) {
                    attributeNames.add(asd.getName(), StandardAttributes.COLOR.getName());
                }
                else if (asd.indexOf("RGB") >= 0) {
                    attributeNames.add(asd.getName(), "RGB");
                }
                else {
                    Message.printError("PointCloudViewRenderer", "Color attribute not found in pointcloud dataset");
                }
            }

            // Intensity likewise tries the standard name and then "I"; if both are missing points
            // read intensity 0, which the coloring code treats as absent.
            if (renderParameters.usesIntensity()) {
                if (asd.indexOf(StandardAttributes.INTENSITY.getName()) >= 0) {
                    attributeNames.add(asd.getName(), StandardAttributes.INTENSITY.getName());
                }
                else if (asd.indexOf("I") >= 0) {
                    attributeNames.add(asd.getName(), "I");
                }
                else {
                    Message.printError("PointCloudViewRenderer", "Intensity attribute not found in pointcloud dataset");
                }
            }

            if (renderParameters.usesTime()) {
                if (asd.indexOf(StandardAttributes.GPS_TIME.getName()) >= 0) {
                    attributeNames.add(asd.getName(), StandardAttributes.GPS_TIME.getName());
                }
                else {
                    Message.printError("PointCloudViewRenderer", "Time attribute not found in pointcloud dataset");
                }
            }
                
            // Clearance, rutting and color-by attributes are fetched only when the layer
            // restriction's style yields parameters for them, so plain view restrictions never
            // request them.
            if (viewRestriction instanceof ViewLayerRestriction) {
                PointCloudAttributeParameters pap = PointCloudStyle.createClearanceParameters((ViewLayerRestriction)viewRestriction);
                if (pap != null) {
                    attributeNames.add(asd.getName(), StandardAttributes.CLEARANCE.getName());
                }
                
                pap = PointCloudStyle.createRuttingParameters((ViewLayerRestriction)viewRestriction);
                if (pap != null) {
                    attributeNames.add(asd.getName(), StandardAttributes.RUTTING.getName());
                }
                
                pap = PointCloudStyle.createColorByParameters((ViewLayerRestriction)viewRestriction);
                if (pap != null) {
                    attributeNames.add(asd.getName(), StandardAttributes.COLOR_BY.getName());
                }
            }
            
            if (renderParameters.colorType == PointCloudLayer.COLOR_CLASSIFICATION) {
                if (asd.indexOf(StandardAttributes.CLASSIFICATION.getName()) >= 0) {
                    attributeNames.add(asd.getName(), StandardAttributes.CLASSIFICATION.getName());
                }
                else {
                    Message.printError("PointCloudViewRenderer", "Classification attribute not found in pointcloud dataset");
                }
            }
            // Hiding classes needs the classification even when coloring by something else; the
            // contains check avoids adding it twice when the classification color type has already
            // requested it.
            if (renderParameters.hasInvisibleClasses()) {
                //make sure to have a classification
                if (!attributeNames.contains(asd.getName(),StandardAttributes.CLASSIFICATION.getName())) attributeNames.add(asd.getName(),StandardAttributes.CLASSIFICATION.getName());
            };
            
            if (renderParameters.colorByTheme != null) {

                String attrName = renderParameters.colorByTheme.getBandName();
                if (attrName == null) {
                    attrName = StandardAttributes.COLOR_BY.getName();
                }
                
                if (asd.indexOf(attrName) >= 0) {
                    attributeNames.add(asd.getName(), attrName);
                }
                else {
                    Message.printError("PointCloudViewRenderer", "The ColorBy attribute '"+attrName+"' was not found in pointcloud dataset");
                }
            }
            
            //prepare mask
            ObjectDataMask mask = new ObjectDataMask(true, attributeNames.size() > 0, attributeNames);

            //run the operation on the dataset
            dataSet.runObjectOperation(mdf.getId(), restrictions, mask, new PointCloudViewRenderer(), new Object[]{oparam});

        }
        ;
    };
    
}

    /**
     * These values are the OperationParameters.mode values tested by the three callbacks: 1 draws
     * points, 2 only accumulates ranges.
     */
    private static final int PCLOUD_RENDER_RENDERING = 1;
    private static final int PCLOUD_RENDER_STATIC = 2;
    
/**
 * A 16-entry list that computePointColor interpolates with the clamped clearance ratio, from the
 * first entry at t = 0 to the last at t = 1.
 */
private static final int[] clearanceColors = new int[]{
	    0xC826EC,
	    0xF4209F,
	    0xE93A3D,
	    0xFF732D,
	    0xFFBE35,
	    0xFDFF37,
	    0xAFFF33,
	    0x60E53B,
	    0x17E8F0,
	    0x25B3FF,
	    0x2978FF,
	    0x0049F0,
	    0x6F47FF,
	    0xD1CAE8,
	    0xE1DEE4,
	    0xF2D7FF
	  };

/**
 * A two-entry list; rutting values map linearly between its first entry at the range minimum and
 * its second at the maximum.
 */
private static final int[] ruttingColors = new int[]{
	    0xFFFF00,
	    0xFF0000,
	  };

}
