package com.torvibex.app.ext.imagecalculator.util;

import com.torvibex.app.ext.imagecalculator.algebra.Formula;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.ExpressionParser;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the raster tools need to know of their source images: the bands of an image file, the range
 * of a band, and whether an expression and the images it names can be computed.
 */
public final class SourceImageUtil {

    /** The image references of an expression: [name] or [name:band]. */
    private static final Pattern REFERENCE = Pattern.compile("\\[(.*?)\\]");

    /** The rows read at a time when a band is scanned. */
    private static final int STRIP_ROWS = 256;

    private SourceImageUtil() {
    }

    /**
     * Get the band names of an image file.
     *
     * @param imageFile the image file (may be null)
     * @return the band names in band order, or null when there is no file or it can't be read as an image
     */
    public static String[] getImageBands(String imageFile) {
        if (imageFile == null) {
            return null;
        }
        FileImage image = null;
        try {
            image = new FileImage(imageFile);
            return image.getColorModel().getBandNames().clone();
        } catch (Exception e) {
            Message.printError("SourceImageUtil", e, "Can't read the bands of '" + imageFile + "'");
            return null;
        } finally {
            if (image != null) {
                image.close(false);
            }
        }
    }

    /**
     * Get the smallest and largest normal sample of a band: missing-data and background samples of
     * the image are left out.
     *
     * @param imageFile the image file
     * @param band      the band index
     * @return {min, max}; {NaN, NaN} when the band holds no normal sample or can't be read
     */
    public static double[] getBandMinMax(String imageFile, int band) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        FileImage image = null;
        try {
            image = new FileImage(imageFile);
            SpecialSamples specials = image.getColorModel().getSpecialSamples();
            SampleValue value = SampleValue.create(0.0);
            /* Strip by strip, so a large image is never read whole. */
            for (int y0 = 0; y0 < image.getHeight(); y0 += STRIP_ROWS) {
                int rows = Math.min(STRIP_ROWS, image.getHeight() - y0);
                ImageSampleRaster raster = image.grab(0, y0, image.getWidth(), rows);
                RasterCursor cursor = raster.createCursor();
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < raster.getWidth(); x++) {
                        cursor.setPosition(x, y);
                        raster.getSample(cursor, band, value, specials);
                        if (value.isNormal() && !Double.isNaN(value.getValue())) {
                            min = Math.min(min, value.getValue());
                            max = Math.max(max, value.getValue());
                        }
                    }
                }
                raster.close();
            }
        } catch (Exception e) {
            Message.printError("SourceImageUtil", e, "Can't read band " + band + " of '" + imageFile + "'");
        } finally {
            if (image != null) {
                image.close(false);
            }
        }
        if (min > max) {
            return new double[] {Double.NaN, Double.NaN};
        }
        return new double[] {min, max};
    }

    /**
     * Check the syntax of a raster expression as the user writes it: numbers, operators,
     * parentheses, the functions of the pads and image references [name] or [name:band].
     *
     * @param expression the expression
     * @return true when the expression can be computed, once its images are known
     */
    public static boolean validateExpressionSyntax(String expression) {
        if (expression == null || expression.trim().length() == 0) {
            return false;
        }
        /* The references are checked with the images; here any reference stands for one sample. */
        try {
            ExpressionParser.parse(REFERENCE.matcher(expression).replaceAll("[Image0]"));
            return true;
        } catch (IllegalArgumentException e) {
            Message.printDebug("SourceImageUtil", e.getMessage());
            return false;
        }
    }

    /**
     * Check the images of a formula: each must be mapped to an image file that can be read (an
     * unmapped name is mapped to the open dataset of that name, if any), and each band given as
     * [name:band] must be one of the image's bands.
     *
     * @param formula the formula; unmapped images found among the client's datasets are mapped
     * @param client  the client whose datasets the images may name (may be null)
     * @return the names of the invalid images, or null when all are valid
     */
    public static String[] validateImages(Formula formula, I_OrbitClient client) {
        List<String> invalid = new ArrayList<String>();
        for (String name : formula.getImageNames()) {
            /* An image inserted by hand: the dataset of that name. */
            if (formula.getImageFile(name) == null && client != null) {
                for (I_DataSet dataSet : client.listDataSets()) {
                    if (name.equals(dataSet.getUserName())) {
                        formula.mapImage(name, dataSet.getDataSetName());
                        break;
                    }
                }
            }
            String[] bands = getImageBands(formula.getImageFile(name));
            if (bands == null || !hasBands(formula.getExpression(), name, bands)) {
                invalid.add(name);
            }
        }
        return invalid.isEmpty() ? null : invalid.toArray(new String[0]);
    }

    /* Whether every band an expression gives for an image is one of its bands. */
    private static boolean hasBands(String expression, String name, String[] bands) {
        Matcher matcher = REFERENCE.matcher(expression);
        while (matcher.find()) {
            String reference = matcher.group(1);
            String band = Formula.getBand(reference);
            if (band != null && Formula.stripBand(reference).equals(name) && !contains(bands, band)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
