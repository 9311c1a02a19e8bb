package com.torvibex.app.ext.imagecalculator.crosstab;

import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class for processing combinations of multiple value from two source images.
 * It can generate a cross-reference table that indicate the number of pixels
 * for each combination of sample values from the two images and place the
 * result on the system clipboard.
 */
public class SampleCombination {

    /** Module name. */
    public static final String MODULE = "SampleCombination";

    /**
     * Get a combination table in which dimensions are sample values from
     * <code>image1</code>, <code>image2</code> and values in the table
     * represent the number of time a combination of sample values was
     * observed.
     *
     * @param image1 Image #1.
     * @param image2 Image #2.
     * @param band1 Sample model band for image #1.
     * @param band2 Sample model band for image #2.
     * @return Combination table.
     * @throws Exception If error occurs.
     */
    public static Map<Double, Map<Double, Integer>> getCombinations(
           FileImage image1,
           FileImage image2,
           int band1,
           int band2) throws Exception {
        // reading legends
        SpecialSamples specials1 = ImageStyle.createSpecialSamples(
                LegendStore.readLegend(Files.replaceExtension(
                        image1.getFileName(), "olg")).get(0));

        // Each image uses the first legend of its same-named olg file, and getSample reads through
        // those special samples.
        SpecialSamples specials2 = ImageStyle.createSpecialSamples(
                LegendStore.readLegend(Files.replaceExtension(
                        image2.getFileName(), "olg")).get(0));

        // get image data
        ImageSampleRaster raster1 =
                image1.grab(0, 0, image1.getWidth(), image1.getHeight());
        ImageSampleRaster raster2 =
                image2.grab(0, 0, image2.getWidth(), image2.getHeight());

        // These two holders are reused for every pixel; getSample writes into them, so no value is
        // allocated per pixel.
        SampleValue sampleValue1 = SampleValue.create(0.0);
        SampleValue sampleValue2 = SampleValue.create(0.0);

        // Only the overlapping top-left region is counted. For example, 100x80 and 90x120 rasters
        // combine 90x80 pixels, with a warning.
        int width = Math.min(raster1.getWidth(), raster2.getWidth());
        int height = Math.min(raster1.getHeight(), raster2.getHeight());
        if (raster1.getWidth() != raster2.getWidth() ||
            raster1.getHeight() != raster2.getHeight()) {
            Message.printWarning(MODULE,
                            "Rasters are not of the same dimensions! " +
                            "Only combining " + width + "x" + height + " pixels.");
        }

        RasterCursor cursor1 = raster1.createCursor();
        RasterCursor cursor2 = raster2.createCursor();

        Map<Double, Map<Double, Integer>> table = new HashMap<>();

        Map<Double, Integer> row;
        Integer count;
        for (int i=0; i<width; i++) {
            for (int j=0; j< height; j++) {
                cursor1.setPosition(i, j);
                cursor2.setPosition(i, j);
                raster1.getSample(cursor1, band1, sampleValue1, specials1);
                raster2.getSample(cursor2, band2, sampleValue2, specials2);

                // Outer key is the image 1 sample, inner key the image 2 sample, and the value is
                // the pixel count. Keys compare with Double.equals, so 0.0 and -0.0 fall into
                // separate rows.
                row = table.get(sampleValue1.getValue());
                if (row == null) {
                    row = new HashMap<>();
                    table.put(sampleValue1.getValue(), row);
                }
                count = row.get(sampleValue2.getValue());
                if (count == null)
                    count = 0;
                count++;
                row.put(sampleValue2.getValue(), count);
            }
        }
        return table;
    }

    /**
     * Place a cross-reference table between pixel values of the specified
     * images on the system clipboard.
     *
     * @param image1  Image #1.
     * @param image2 Image #2.
     * @param band1 Sample model band for image #1.
     * @param band2 Sample model band for image #2.
     * @param listAllValues To list all possible values from each band even if a combination
     * may not be observed for all possible values in the dataset.
     * @throws Exception If error occurs.
     */
    public static void saveToClipboard(
        FileImage image1,
        FileImage image2,
        int band1,
        int band2,
        boolean listAllValues
    ) throws Exception {

        // Both images are checked before any pixel is read, so a non-discrete image fails fast
        // when listAllValues is set.
        boolean isDiscrete1 = image1.getSampleModel().getSampleDataType() < 108;
        boolean isDiscrete2 = image2.getSampleModel().getSampleDataType() < 108;

        if (listAllValues && !isDiscrete1) {
            throw new RuntimeException("Cannot get the full value range for image 1 because the sample model is not discrete.");
        }
        if (listAllValues && !isDiscrete2) {
            throw new RuntimeException("Cannot get the full value range for image 2 because the sample model is not discrete.");
        }

        Map<Double, Map<Double, Integer>> combinations =
                getCombinations(image1, image2, band1, band2);
        StringBuilder buffer = new StringBuilder();

        buffer.append(
            "Cross-tabulation of '" + image2.getFileName() + "' (columns) against '" + image1.getFileName() + "' (rows)" + "\n\n"
        );

        if (listAllValues) {
            // Build the head as a table that contains all the possible sample values
            int sampleSize1 = image1.getSampleModel().getBitsPerSample();
            boolean isSigned1 = image1.getSampleModel().hasSignedSamples();
            // The range follows from the bit depth: 8 bits unsigned gives 0..255, and 8 bits
            // signed gives -128..127.
            int minValue1 = isSigned1 ? (int)-Math.pow(2, sampleSize1 - 1) : 0;
            int maxValue1 = isSigned1 ? (int)Math.pow(2, sampleSize1 - 1) - 1  : (int)Math.pow(2, sampleSize1) - 1;

            int sampleSize2 = image2.getSampleModel().getBitsPerSample();
            boolean isSigned2 = image2.getSampleModel().hasSignedSamples();
            int minValue2 = isSigned2 ? (int)-Math.pow(2, sampleSize2 - 1) : 0;
            int maxValue2 = isSigned2 ? (int)Math.pow(2, sampleSize2 - 1) - 1  : (int)Math.pow(2, sampleSize2) - 1;

            Message.print(MODULE, "Sample value range for source 1 : " + minValue1 + " - " + maxValue1);
            Message.print(MODULE, "Sample value range for source 2 : " + minValue2 + " - " + maxValue2);

            buffer.append("\t");

            // One column per possible value, so a 16-bit source gives 65536 columns whether or not
            // the values occur.
            for (int i= minValue2; i<= maxValue2; i++) {
                buffer.append(i + "\t");
            }

            buffer.append("Total");
            buffer.append("\n");

            Integer count, total, grandTotal;
            Map<Integer, Integer> columnsTotal = new HashMap<>();
            Map<Integer, Integer> row;
            for (int i= minValue1; i<= maxValue1; i++) {
                total = 0;
                // The cast only changes the static type. Keys stay Double, which is why the
                // lookups below pass (double) values.
                row = (Map<Integer, Integer>)(Object)combinations.get((double)i);

                buffer.append(i + "\t");

                for (int j= minValue2; j<= maxValue2; j++) {
                    count = 0;
                    if (row != null && row.containsKey((double)j))
                        count = (int)row.get((double)j);

                    buffer.append(count + "\t");
                    total += count;

                    // Zero counts are stored too, so every column in the range gets a total.
                    if (!columnsTotal.containsKey(j)) {
                        columnsTotal.put(j, count);
                    }
                    else {
                        grandTotal = columnsTotal.get(j);
                        columnsTotal.put(j, grandTotal + count);
                    }

                }
                buffer.append(total + "\n");
            }
            // last line is the value of each column
            buffer.append("Total\t");

            // HashMap key order is not defined; sorting lines the totals up with the header's
            // min..max order.
            List<Integer> columns = new ArrayList<>(columnsTotal.keySet());
            Collections.sort(columns);
            grandTotal = 0;
            for (int i : columns) {
                grandTotal += columnsTotal.get(i);
                buffer.append(columnsTotal.get(i) + "\t");
            }
            buffer.append(grandTotal);
        } else {
            // Head row
            List<Double> keys1 = new ArrayList<>();
            // Rows are the image 1 values actually seen, in ascending order.
            keys1.addAll(combinations.keySet());
            Collections.sort(keys1);

            // Columns are the union of image 2 values over all rows, so every row has the same
            // columns, even where a pair never occurs.
            Set<Double> keys2 = new HashSet<>();
            for (Double d : combinations.keySet()) {
                keys2.addAll(combinations.get(d).keySet());
            }
            List<Double> keys = new ArrayList<>();
            keys.addAll(keys2);
            Collections.sort(keys);

            buffer.append("\t");
            for (double d : keys)
                buffer.append(d + "\t");

            buffer.append("Total\t");
            buffer.append("\n");

            // Holds one running total per entry of keys, at the same index.
            List<Integer> columnTotalized = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++)
                columnTotalized.add(0);

            // Data
            for (double key1 : keys1) {
                //first column is the value of image1 band
                int total = 0;
                buffer.append(key1 + "\t");

                Map<Double, Integer> row = combinations.get(key1);

                for (int i = 0; i < keys.size(); i++) {
                    // value from image2
                    double key2 = keys.get(i);
                    int count = 0;

                    // row is never null here because keys1 comes from the table's own keys. A pair
                    // that never occurs prints 0.
                    if (row.containsKey(key2)) {
                        count = row.get(key2);
                        total += count;
                    }

                    buffer.append(count + "\t");
                    if (count != 0)
                        columnTotalized.set(i, columnTotalized.get(i) + count);
                }

                buffer.append(total);
                buffer.append("\n");
            }

            buffer.append("Total\t");

            int total = 0;
            for (int s : columnTotalized) {
                total += s;
                buffer.append(s +"\t");
            }
            buffer.append(total);
        }

        // Place on clipboard
        ClipboardUtil.setString(buffer.toString());
        Message.print(MODULE, "Data on clipboard.");
    }

    /**
     * Put the cross-tabulation of band 0 of two images (-image1:FILE -image2:FILE) on the clipboard.
     */
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            String image1fileName = arguments.getValue("image1");
            String image2fileName = arguments.getValue("image2");

            FileImage image1 = new FileImage(image1fileName);
            try {
                FileImage image2 = new FileImage(image2fileName);
                try {
                    saveToClipboard(image1, image2,0,0, true);
                } finally {
                    image2.close(true);
                }
            } finally {
                image1.close(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
