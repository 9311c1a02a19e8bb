package com.torvibex.app.ext.cross_sections.viewers;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.gradient.Gradient;

import java.awt.Color;
import java.util.ArrayList;

/**
 * This renderer is used in the Cross-Section tool to transform a CloudPoint
 * into a pixel color in 2D view.
 */

public final class CloudPointProfileRenderer {

    /**
     * When renderParameters is null, statistics are skipped and every public getter falls back to
     * a default: a black pixel, pixel size 2 and transparency 0.0.
     */
    private PointCloudLayer.RenderParameters renderParameters;
    private ViewProjection viewProjection;

    // ranges of colorable informations (global min/max)
    private Range distanceRange;
    private Range heightRange;
    private Range intensityRange;

    /**
     * The palette is built only for color types 2, 3 and 4, the only branches of getPixelColor
     * that index it; for other types it stays null.
     */
    private int palette[]; // Storage for the gradient


    /**
     * Defined a min/max range on a double.
     */
    final static class Range {
        /**
         * The range stays empty until the first include, which sets both min and max, so the 0.0
         * defaults never widen it.
         */
        private boolean empty = true;
        private double min = 0.0,max = 0.0;

        // Create a new empty range
        private Range() {}

        // Include this value in the range
        final void include(double value) {
            if (empty) {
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


        // Normalize this value between min and max
        final double normalize(double value) {
            // A single-valued or empty range maps every value to 0.0 instead of dividing by zero.
            // Values outside [min,max] give results outside [0,1], which paletteIndex and shade
            // clamp.
            if (max == min)
                return 0.0;
            else
                return (value-min)/(max-min);
        }

        @Override
        public final String toString() {
            return "["+min+"->"+max+"]";
        }
    }


    /**
     * Create a renderer
     */
    public CloudPointProfileRenderer(PointCloudLayer.RenderParameters renderParameters,
                                     ViewProjection viewProjection) {
        this.renderParameters = renderParameters;
        this.viewProjection = viewProjection;
        distanceRange  = new Range();
        heightRange    = new Range();
        intensityRange = new Range();


        // Without parameters no palette is built.
        if (this.renderParameters != null)
            buildPalette(this.renderParameters);
    }

    /**
     * Build an internal gradient, that represents the renderParams
     */
    private void buildPalette(PointCloudLayer.RenderParameters renderParams) {
        // Usually no palette so that the first test catches
        palette = null;

        // defines if test should be aborted
        boolean abort = true;


        // test for parameters that will use a palette color (height, distance, intensity)
        if (renderParams.getColorType() == 3)
            abort = false;
        // Color types 3, 4 and 2 are the ones normalized through heightRange, distanceRange and
        // intensityRange and looked up in the palette.
        if (renderParams.getColorType() == 4)
            abort = false;
        if (renderParams.getColorType() == 2)
            abort = false;


        if (abort)
            return;


        // build a gradient from the render parameters
        Gradient gradient;

        // Explicit color positions take precedence; otherwise the gradient runs from the fixed
        // color to color2.
        if (renderParams.getColorPositions() != null)
            gradient = new Gradient("gradient", renderParams.getColorPositions());
        else
            gradient = new Gradient("gradient", new Color(renderParams.getFixedColor()), new Color(renderParams.getColor2()));


        // extract a palette of 1024 colors
        palette = new int[1024];

        // The step is 1/1023, so the last entry samples the gradient at exactly 1.0; for example,
        // i=512 samples at 512/1023, about 0.5005.
        double scale_factor = 1.0/(palette.length-1);
        for (int i=0; i < palette.length; i++)
            palette[i] = gradient.getColor(i*scale_factor).getRGB();
    }


    /**
     * Update the various ranges used by this renderer to determine colors.
     * This is done for all points at once. This should be called prior to
     * colors being used.
     */
    public final void updateStatistics(ArrayList<CloudPoint> points) {
        // With no eye or parameters the ranges stay empty, and normalize then returns 0.0.
        if ((viewProjection == null) || (renderParameters == null))
            return;

        OPoint3D eye = viewProjection.getOrigin();
        int n = points.size();
        Coordinate coordinate;
        double     z;
        double delta_x, delta_y, delta_z;
        double dist_sq; // distance squared

        // Only indices 0, 4, 8 and so on are sampled, so the ranges can miss extremes; points
        // beyond them are clamped later.
        for (int i=0 ; i < n ; i++) {
            // skip points to achieve speed
            if (i % 4 != 0) // take 1 point in 4
                continue;

            CloudPoint p = points.get(i);
            coordinate = p.getCoordinate();


            // distance to the view origin (color by distance or distance modulation)
            if ((renderParameters.getColorType() == 4) || renderParameters.getDistanceModulation()) {
                delta_x = coordinate.getX() - eye.getX();
                delta_y = coordinate.getY() - eye.getY();
                delta_z = coordinate.getZ() - eye.getZ();
                // The range stores the square root, matching the plain distance that getPixelColor
                // and shadeByDistance normalize.
                dist_sq = delta_x*delta_x + delta_y*delta_y + delta_z*delta_z;
                // the range holds plain distances, as they are normalized that way
                distanceRange.include(Math.sqrt(dist_sq));
            }

            // height is inserted in a range too
            if (renderParameters.getColorType() == 3) {
                z = coordinate.getZ();
                heightRange.include(z);
            }

            // intensity is inserted in a range too
            if ((renderParameters.getColorType() == 2) || renderParameters.getIntensityModulation()) {
                int i1 = p.getIntensity();
                // Zero counts as "no intensity" and is kept out of the range so it cannot drag min
                // down to 0.
                if (i1 != 0) // not all point clouds have intensity
                    intensityRange.include(i1);
            }
        }
    }


    /**
     * Map t in [0,1] to an index of the palette, clamped to [0,1023]
     */
    private static int paletteIndex(double t) {
        // The index is truncated, not rounded: t=0.5 gives 511, and t=1.0 gives 1023.
        int result = (int)(t*1023);
        if (result < 0)
            return 0;
        if (result >= 1024)
            return 1023;
        return result;
    }


    /**
     * Wrap a double in a range , in a modulo 1 way.
     * Input values are Value, Range and Offset.
     * The modulo value is (Value/Range + Offset)
     * Result is guaranteed to be in [0,1[
     */
    private static double wrapFraction(double value, double range, double offset) {
        // Offset shifts the band phase. For value 12.5, range 5 and offset 0.25, x is 2.75 and t
        // is 0.75. Floor keeps negative x positive: x=-0.25 gives t=0.75.
        double x = value/range + offset;
        double t = x - Math.floor(x);

        // give the user an easy access to bugs
        if ((t < 0.0) || (t > 1.0))
            throw new RuntimeException("CloudPointProfileRenderer : Got t "+t+" for value "+value+" and range "+range);

        return t;
    }


    /**
     * Multiply a color with an alpha parameter between 0 and 2. If alpha
     * is greater than 1, then colors will get clamped when out of bounds.
     */
    private static int shade(int color, double alpha) {
        // Only RGB is scaled; the alpha byte is carried over unchanged in the return.
        int r = (color >> 16) & 255;
        int g = (color >>  8) & 255;
        int b = color & 255;

        // Truncation toward zero happens before clamping; for example, alpha 1.25 on 220 gives
        // 275, which becomes 255.
        r = (int)(alpha*r);
        g = (int)(alpha*g);
        b = (int)(alpha*b);

        // clamping
        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;

        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;

        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;

        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }


    /**
     * Convenient function for shading color by intensity on a simplified
     * way
     */
    private int shadeByIntensity(int color, CloudPoint point) {
        int i = point.getIntensity();
        // Points without intensity keep their color unmodulated.
        if (i == 0)
            return color;
        double t = intensityRange.normalize(i);
        // A point at the range minimum turns black, and one at the maximum is brightened 1.25
        // times.
        t = 1.25*t; // reformat output to [0,1.25]
        return shade(color,t);
    }


    /**
     * Convenient function for shading color by distance in a simplified
     * way (darker when far).
     */
    private int shadeByDistance(int color, double squared_dist) {
        double d = Math.sqrt(squared_dist);
        // Near points come out bright and far ones dark; the 0.125 floor keeps the farthest points
        // visible.
        double t = 1.0 - distanceRange.normalize(d);
        if (t > 1.0)
            t = 1.0;
        if (t < 0.125) // more than 8 times darker
            t = 0.125;

        t = 1.25*t; // reformat output to [0.15625,1.25]
        return shade(color,t);
    }


    /**
     * Compute a pixel color using various information
     */
    public final int getPixelColor(CloudPoint point) {
        if (renderParameters == null)
            return Color.BLACK.getRGB(); // parameters aren't set
        
        // Without a projection the distance stays 0.0.
        double dist_squared = 0.0; // distance squared, that will be used if activated
        if (viewProjection != null) {
            OPoint3D eye = viewProjection.getOrigin();
            double dx,dy,dz;
            dx = point.getX() - eye.getX();
            dy = point.getY() - eye.getY();
            dz = point.getZ() - eye.getZ();
            dist_squared = dx*dx + dy*dy + dz*dz;
        }


        if (renderParameters.getColorType() == 0) { // single color case
            int color = renderParameters.getFixedColor();

            if (renderParameters.getIntensityModulation())
                color = shadeByIntensity(color,point);

            if (renderParameters.getDistanceModulation())
                color = shadeByDistance(color,dist_squared);

            return color;

        } else if (renderParameters.getColorType() == 1) { // colors from the point cloud file

            // File colors bypass the palette and both modulations.
            return renderParameters.doGammaCorrection(point.getColor());

        } else if (renderParameters.getColorType() == 3) { // colors by height

            // computes t
            double t,h = point.getZ();
            // A non-zero fixed range makes colors repeat every getFixedRange units of height
            // instead of stretching across the observed min/max.
            if (renderParameters.getFixedRange() != 0.0) {
                t = wrapFraction(h,renderParameters.getFixedRange(),renderParameters.getFixedOffset());
            } else
                t = heightRange.normalize(h);


            // compute the color from the palette
            int color = palette[paletteIndex(t)];

            // modulation
            if (renderParameters.getIntensityModulation())
                color = shadeByIntensity(color,point);

            if (renderParameters.getDistanceModulation())
                color = shadeByDistance(color,dist_squared);

            return color;

        } else if (renderParameters.getColorType() == 4) { // colors by distance

            // computes t
            double t, d = Math.sqrt(dist_squared);
            if (renderParameters.getFixedRange() != 0.0)
                t = wrapFraction(d,renderParameters.getFixedRange(),renderParameters.getFixedOffset());
            else
                t = distanceRange.normalize(d);


            // compute the color from the palette
            int color = palette[paletteIndex(t)];

            // modulation
            if (renderParameters.getIntensityModulation())
                color = shadeByIntensity(color,point);

            // This branch applies only intensity modulation, never distance modulation.
            return color;

        } else if (renderParameters.getColorType() == 2) { // colors by intensity

            int color = renderParameters.getFixedColor();

            int i = point.getIntensity();
            // Points without intensity keep the fixed color.
            if (i != 0) {     // not all point clouds have intensity
                double t = intensityRange.normalize(i);
                color = palette[paletteIndex(t)];
            }

            if (renderParameters.getDistanceModulation())
                color = shadeByDistance(color,dist_squared);

            return color;
        }



        // if everything else fails, return fixed color
        return renderParameters.getFixedColor();
    }


    /**
     * Get the pixel size used by this viewer
     */
    public final int getPixelSize() {
        // This is the default size when no parameters are set.
        if (renderParameters == null)
            return 2;
        return renderParameters.getPixelSize();
    }


    /**
     * Get the transparency of points, between 0.0 and 1.0
     */
    public final double getPixelTransparency() {
        if (renderParameters == null)
            return 0.0;
        return renderParameters.getTransparency();
    }
}
