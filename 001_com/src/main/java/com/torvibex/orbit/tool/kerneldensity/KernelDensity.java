package com.torvibex.orbit.tool.kerneldensity;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.spatial.SpatialImage;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Kernel density estimation of points: the density at a location is the sum over the points
 * within the bandwidth h of w * 3 / (pi * h^2) * (1 - (d / h)^2)^2, the quartic kernel, with d the
 * distance to the point and w the weight of a point. Points are added, then the estimate is
 * computed for the pixels of a raster.
 */
public final class KernelDensity {

    private final ArrayList<double[]> points = new ArrayList<double[]>();
    private double bandwidth;
    private double weight;
    private boolean finished;

    /**
     * Adds the centroids of the objects of a model.
     * @param dataSet Dataset holding the model
     * @param modelId Model whose objects are added
     * @throws Exception If the model cannot be read
     */
    public final void addPoints(DataSet dataSet, long modelId) throws Exception {
        if (finished) throw new IllegalStateException("KernelDensity : Points are added after finishedAddingPoints");
        ModelIterator iterator = dataSet.getModel(modelId, (ViewDefinition) null, false, true, (AttributeNameList) null);
        if (iterator == null) throw new IllegalArgumentException("KernelDensity : Model " + modelId + " not found in dataset '" + dataSet.getDataSetName() + "'");
        try {
            Model block;
            while ((block = iterator.nextBlock()) != null) {
                for (int i = 0; i < block.getObjectCount(); i++) {
                    SpatialObject spatialObject = block.getObject(i).getSpatialObject();
                    if (spatialObject == null) continue;
                    Coord2dDouble centroid = spatialObject.getCentroid();
                    if (centroid != null) points.add(new double[] {centroid.getX(), centroid.getY()});
                }
            }
        } finally {
            iterator.close();
        }
    }

    /**
     * Ends the adding of points and sets the kernel.
     * @param bandwidth Radius of the kernel, in world units
     * @param weight Weight of each point
     */
    public final void finishedAddingPoints(double bandwidth, double weight) {
        if (!(bandwidth > 0.0)) throw new IllegalArgumentException("KernelDensity : Invalid bandwidth " + bandwidth);
        this.bandwidth = bandwidth;
        this.weight = weight;
        this.finished = true;
    }

    /**
     * Computes the density at the center of each pixel of a raster.
     * @param width Width of the raster in pixels
     * @param height Height of the raster in pixels
     * @param pixelToWorld Transform from raster pixels to world coordinates
     * @param monitor Progress, one step per point (may be null); a cancel stops early
     * @return Raster of the densities, 0 where no point is near, georeferenced by pixelToWorld
     * @throws NoninvertibleTransformException If the transform cannot be inverted
     */
    public final RasterImage calculateAsRaster(int width, int height, AffineTransform pixelToWorld, ProgressMonitor monitor)
            throws NoninvertibleTransformException {
        if (!finished) throw new IllegalStateException("KernelDensity : finishedAddingPoints was not called");
        double[] samples = new double[width * height];
        AffineTransform worldToPixel = pixelToWorld.createInverse();
        double h2 = bandwidth * bandwidth;
        double scale = weight * 3.0 / (Math.PI * h2);
        Point2D.Double point = new Point2D.Double();
        if (monitor != null) monitor.newTask("Kernel density", 0, points.size());
        for (int p = 0; p < points.size(); p++) {
            double[] xy = points.get(p);
            // Pixels whose center may lie within the bandwidth: the pixel box of the point's square
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
            for (int c = 0; c < 4; c++) {
                point.setLocation(xy[0] + (((c & 1) == 0) ? -bandwidth : bandwidth), xy[1] + (((c & 2) == 0) ? -bandwidth : bandwidth));
                worldToPixel.transform(point, point);
                x0 = Math.min(x0, (int) Math.floor(point.x));
                y0 = Math.min(y0, (int) Math.floor(point.y));
                x1 = Math.max(x1, (int) Math.ceil(point.x));
                y1 = Math.max(y1, (int) Math.ceil(point.y));
            }
            x0 = Math.max(0, x0);
            y0 = Math.max(0, y0);
            x1 = Math.min(width - 1, x1);
            y1 = Math.min(height - 1, y1);
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    point.setLocation(x + 0.5, y + 0.5);
                    pixelToWorld.transform(point, point);
                    double dx = point.x - xy[0], dy = point.y - xy[1];
                    double u2 = (dx * dx + dy * dy) / h2;
                    if (u2 < 1.0) samples[y * width + x] += scale * (1.0 - u2) * (1.0 - u2);
                }
            }
            if ((monitor != null) && monitor.position(p + 1)) break;
        }
        if (monitor != null) monitor.finishTask();
        return RasterImage.createImage(samples, width, height, WriteOptions.MISSING_VALUE_D, pixelToWorld);
    }

    /**
     * Scales the samples of a density raster so that the largest becomes a given value.
     * Nothing changes when all samples are 0 or less.
     * @param raster Raster made by calculateAsRaster
     * @param maximum Value of the largest sample afterwards
     */
    public static void normalize(RasterImage raster, double maximum) {
        double[] samples = ((DoubleRaster) raster.getRaster()).getDoubleBuffer();
        double largest = 0.0;
        for (double sample : samples) {
            if ((sample != WriteOptions.MISSING_VALUE_D) && (sample > largest)) largest = sample;
        }
        if (largest <= 0.0) return;
        double factor = maximum / largest;
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] != WriteOptions.MISSING_VALUE_D) samples[i] *= factor;
        }
    }

    /**
     * Creates the legend coloring a density raster: its positive samples, from the smallest to the
     * largest, are split into classes of equal width, colored along the given colors.
     * @param modelId Model of the legend setup
     * @param classCount Number of classes
     * @param colors Colors from the smallest to the largest densities
     * @param gradient True to blend the colors across each class, false for one color per class
     * @param raster Density raster
     * @return The legend
     */
    public static Legend createLegend(long modelId, int classCount, Color[] colors, boolean gradient, RasterImage raster) {
        double[] samples = ((DoubleRaster) raster.getRaster()).getDoubleBuffer();
        double minimum = Double.MAX_VALUE, maximum = 0.0;
        for (double sample : samples) {
            if ((sample == WriteOptions.MISSING_VALUE_D) || (sample <= 0.0)) continue;
            minimum = Math.min(minimum, sample);
            maximum = Math.max(maximum, sample);
        }
        if (maximum <= 0.0) {
            minimum = 0.0;
            maximum = 1.0;
        }
        ImageRenderer renderer = new ImageRenderer();
        ModifierSet modifierSet = new ModifierSet();
        Modifier modifier = Modifier.createColorModifier(renderer.getParameterManager(), "Image.ThematicColor", colors[colors.length - 1]);
        modifier.setAttributeQuery(AttributeQuery.create("{MetaAttributes}", SpatialImage.META_SAMPLEVALUE.getName()));
        for (int c = 0; c < classCount; c++) {
            double low = minimum + (maximum - minimum) * c / classCount;
            double high = minimum + (maximum - minimum) * (c + 1) / classCount;
            Color lowColor = colorAt(colors, c / (double) classCount);
            Color highColor = gradient ? colorAt(colors, (c + 1) / (double) classCount) : lowColor;
            modifier.addValueRange(new ValueRange(0, SpatialImage.META_SAMPLEVALUE, Double.valueOf(low), Double.valueOf(high),
                    ImageStyle._THEMATIC_COLOR, lowColor, highColor, null));
        }
        modifierSet.add(modifier);
        return new Legend("Kernel density", false, new LegendSetup[] {new LegendSetup(modelId, renderer, modifierSet)});
    }

    /** Color at a fraction (0 to 1) of a list of colors, blending its two neighbours. */
    private static Color colorAt(Color[] colors, double fraction) {
        if (colors.length == 1) return colors[0];
        double position = Math.max(0.0, Math.min(1.0, fraction)) * (colors.length - 1);
        int index = Math.min((int) Math.floor(position), colors.length - 2);
        double t = position - index;
        Color a = colors[index], b = colors[index + 1];
        return new Color((int) Math.round(a.getRed() + t * (b.getRed() - a.getRed())),
                (int) Math.round(a.getGreen() + t * (b.getGreen() - a.getGreen())),
                (int) Math.round(a.getBlue() + t * (b.getBlue() - a.getBlue())));
    }
}
