/*
 * Merges a directory of .omi DEM tiles into one raster. Each tile is loaded, then the tiles are
 * grouped into rows by equal top-left world y and ordered by x. The rows are padded with null
 * tiles so they form a regular grid, and the grid's samples are joined row by row, with nodata
 * where a tile is missing. merge can then fill gaps, writes the image with a world file and CRS,
 * and can also build and save a TIN from the same values. Every stage checks the shared progress
 * monitor and returns early on stop or cancel, and the helpers must run in the order grouping,
 * alignment, collection, flattening.
 */
package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MergeDEM {

    /**
     * Tag passed with every message this class prints; it is the same value DEMCreator uses.
     */
    private static String module = DEMCreator.MODULE;


    // | -------------------------------------------------------------------------------------------- |
    // | -------------------------------------------- OLD -------------------------------------------- |
    // | -------------------------------------------------------------------------------------------- |

    protected static void mergeDELETE ( String dirPath, String crs, double nodata, boolean interpolate, String outputPath, ProgressMonitor pm) {

        // Runs the same steps as merge but writes no TIN, and a failure while writing the image or
        // setting its CRS is only printed, after which the progress task is still finished.
        Message.print(module, "Merging DEM files from directory: " + dirPath);

        if (pm != null) {
            pm.newIndeterminateTask("Merging files");
        }

        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list();

            List<String> fileList = new ArrayList<>();
            // Names from dir.list() are filtered by extension, so any other file in the directory
            // is ignored.
            for (String file : files) if (Utils.fileExtensionEquals(file, ".omi")) fileList.add(file);
            Message.print(module, "Number of DEM files to merge: " + fileList.size());

            List<DEM> DEMList = new ArrayList<>();
            DEM dem;
            for (String file : fileList) {
                if (isAborted(pm)) {
                    return;
                }

                // A tile for which getDEM gives null is left out, so its grid position can only
                // come back as a padded null cell.
                dem = DEM.getDEM(module, dirPath + File.separator + file);
                if (dem != null) {
                    dem.setFilename(file);
                    DEMList.add(dem);
                }
            }

            if (isAborted(pm)) {
                return;
            }

            List<List<DEM>> rows = groupIntoRows(DEMList, pm);

            if (isAborted(pm)) {
                return;
            }

            alignRows(rows, pm);

            if (isAborted(pm)) {
                return;
            }

            // A null result means the monitor asked to stop during collection.
            List<List<Double>> globalValues = collectValues(rows, nodata, pm);
            if (globalValues == null || isAborted(pm)) {
                return;
            }
            double[] values = flatten(globalValues);
            // Width is the length of the first pixel row, which holds for all rows because
            // alignRows pads every tile row to one length.
            int width = globalValues.get(0).size();
            int height = globalValues.size();

            if (isAborted(pm)) {
                return;
            }

            /////// if gaps ... fill gaps
            if (interpolate) TIN.fillGaps(5, values, width, height, nodata);

            /////// Write raster image
            RasterImage image = RasterImage.createImage(values, width, height, nodata, rows.get(0).get(0).pixelsToWorld);

            try {
                RasterImage.writeImage(image, outputPath);
                // The image format keeps no georeference, so it goes to a world file beside the image.
                GeoreferenceFile.write(outputPath, image.getGeoTransform());
                DataSetCRS.setResourceCRS(outputPath, crs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pm != null) {
                pm.finishTask();
            }

        } else {
            Message.print(module, "Error: file path does not exist or is not a directory.");
        }

    }


    // | -------------------------------------------------------------------------------------------- |
    // | ----------------------------------------- MAIN METHOD --------------------------------------- |
    // | -------------------------------------------------------------------------------------------- |


    protected static void merge ( String dirPath, String crs, double nodata, boolean fillGaps, String outputPath, String tinPath, ProgressMonitor pm) {

        // Writes the merged raster to outputPath and, when tinPath is non-null, a TIN data set. A
        // missing directory only prints an error, while write and save failures are rethrown as
        // RuntimeException.
        Message.print(module, "Merging DEM files from directory: " + dirPath);

        if (pm != null) {
            pm.newIndeterminateTask("Merging files");
        }

        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list();

            List<String> fileList = new ArrayList<>();
            // Only .omi files are merged. The path is built with the file separator below.
            for (String file : files) if (Utils.fileExtensionEquals(file, ".omi")) fileList.add(file);
            Message.print(module, "Number of DEM files to merge: " + fileList.size());

            List<DEM> DEMList = new ArrayList<>();
            DEM dem;
            for (String file : fileList) {
                if (isAborted(pm)) {
                    return;
                }

                // The stored filename is the bare name, while the load uses the full path joined
                // with the platform separator.
                dem = DEM.getDEM(module, dirPath + File.separator + file);
                if (dem != null) {
                    dem.setFilename(file);
                    DEMList.add(dem);
                }
            }

            if (isAborted(pm)) {
                return;
            }

            // Rows come back ordered by descending top-left y, and the tiles in each row by
            // ascending x.
            List<List<DEM>> rows = groupIntoRows(DEMList, pm);

            if (isAborted(pm)) {
                return;
            }

            alignRows(rows, pm);

            if (isAborted(pm)) {
                return;
            }

            List<List<Double>> globalValues = collectValues(rows, nodata, pm);
            if (globalValues == null || isAborted(pm)) {
                return;
            }
            // An empty list arises when no tile was loaded, because grouping then yields no rows;
            // flatten and the width lookup would fail on it.
            if (globalValues.isEmpty()) {
                Message.print(module, "Error: no DEM files could be loaded from the directory.");
                return;
            }
            // Samples end up row-major over the whole mosaic: index = y * width + x, in pixels.
            double[] values = flatten(globalValues);
            int width = globalValues.get(0).size();
            int height = globalValues.size();

            if (isAborted(pm)) {
                return;
            }

            /////// if gaps ... fill gaps
            if (fillGaps) TIN.fillGaps(5, values, width, height, nodata);

            /////// Write raster image
            RasterImage image = RasterImage.createImage(values, width, height, nodata, rows.get(0).get(0).pixelsToWorld);

            try {
                RasterImage.writeImage(image, outputPath);
                // The image format keeps no georeference, so it goes to a world file beside the image.
                GeoreferenceFile.write(outputPath, image.getGeoTransform());
                DataSetCRS.setResourceCRS(outputPath, crs);
            } catch (Exception e) {
                // A failure to write or to set the CRS ends the merge and is passed to the caller.
                throw new RuntimeException(e);
            }

            // The progress task ends here, so TIN generation below runs outside it and is not
            // checked for abort.
            if (pm != null) {
                pm.finishTask();
            }


            /* GENERATE TIN */

            if (tinPath != null) {

                ImageSampleModel sampleModel = new ImageSampleModel(1, 1, 109, 5, false);
                ImageColorModel colorModel = new ImageColorModel(new String[] {"Gray"}, null, nodata, nodata, false);
                // The raster wraps the same flattened values, width and height as the image, so
                // the TIN covers the same merged grid.
                DoubleRaster raster = new DoubleRaster(sampleModel, colorModel, width, height, values);

                Message.print(module, "Saving TIN to '" + tinPath + "'");

                Model model = Model.create(TIN.createModelDefinition());

                // Triangles are placed with the same pixel-to-world transform as the image, so
                // raster and TIN share one georeference.
                TIN.addTrianglesFromRaster(model, raster.getDoubleBuffer(), width, height, nodata, rows.get(0).get(0).pixelsToWorld);

                // The data set holds this one model; CRS and data type are set on its description
                // before it is saved.
                MemoryDataSet tin = new MemoryDataSet(new DataSetDescription(tinPath), DataSetPermissions.FULL_EDITING, new Model[]{model}, null);
                tin.getDataSetDescription().setCRS(crs);
                tin.getDataSetDescription().setDataType("TIN3D");

                try {
                    // Save errors are passed to the caller.
                    tin.saveFile(tinPath, true, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

        } else {
            Message.print(module, "Error: file path does not exist or is not a directory.");
        }

    }



    /**
     * A null monitor never aborts; otherwise either a stop or a cancel request counts.
     */
    private static boolean isAborted ( ProgressMonitor pm ) {
        return pm != null && (pm.shouldStop() || pm.shouldCancel());
    }




    // | --------------------------------------------------------------------------- |
    // | ----------------------------- SORT DEMS ----------------------------------- |
    // | --------------------------------------------------------------------------- |

    private static List<List<DEM>> groupIntoRows ( List<DEM> dems, ProgressMonitor pm ) {

        // Each tile joins the row whose first tile has exactly the same top-left y, or else starts
        // a new row. Because the test is exact equality, tops at 100.0 and 100.0000001 form two
        // separate rows.
        List<List<DEM>> rows = new ArrayList<>();
        Point2D.Double tlW, tlW2;
        DEM dem2;
        for (DEM demTmp : dems) {
            if (isAborted(pm)) {
                // On abort the rows built so far are returned, and the caller checks the monitor
                // again before using them.
                break;
            }

            boolean done = false;
            int rowIdx = -1;
            tlW = demTmp.getTopLeftWorld();
            for (int i = 0; i < rows.size(); i++){
                dem2 = rows.get(i).get(0);
                tlW2 = dem2.getTopLeftWorld();
                if (tlW2.y == tlW.y) {
                    rowIdx = i;
                    break;
                }
            }
            if (rowIdx != -1){
                /////// add dem to this row
                int insertIdx = -1;

                for (int j = 0 ; j < rows.get(rowIdx).size() ; j++ ){
                    dem2 = rows.get(rowIdx).get(j);
                    tlW2 = dem2.getTopLeftWorld();
                    // The comparison is strict, so a tile with the same x as an existing one goes
                    // after it.
                    if (tlW.x < tlW2.x) {
                        insertIdx = j;
                        break;
                    }
                }

                if (insertIdx != -1) {
                    rows.get(rowIdx).add(insertIdx, demTmp);
                } else rows.get(rowIdx).add(demTmp);
                done = true;

            }
            if (!done) {

                /////// sort rows according to y
                int insertIdx = -1;
                for (int i = 0 ; i < rows.size() ; i++ ){
                    dem2 = rows.get(i).get(0);
                    tlW2 = dem2.getTopLeftWorld();
                    // New rows go before the first row with a smaller y, giving descending y. For
                    // example, tops at 100 and then 200 leave the 200 row first.
                    if (tlW.y > tlW2.y) {
                        insertIdx = i;
                        break;
                    }
                }
                List<DEM> dList = new ArrayList<>();
                dList.add(demTmp);

                if (insertIdx != -1) {
                    rows.add(insertIdx, dList);
                } else rows.add(dList);

            }
        }

        return rows;

    }




    // | --------------------------------------------------------------------------- |
    // | ---------------------------- UTILS ---------------------------------------- |
    // | --------------------------------------------------------------------------- |


    // Pads the rows with nulls (and empty rows) so the DEM tiles form a regular grid
    private static void alignRows (List<List<DEM>> rows, ProgressMonitor pm) {
        List<DEM> row;
        // First pass: inside each row, the gap between neighbouring tiles is measured in the left
        // tile's pixel space and filled with nulls.
        for (int i = 0 ; i < rows.size() ; i++ ){
            if (isAborted(pm)) {
                return;
            }
            row = rows.get(i);
            for (int j = 0 ; j < row.size()-1 ; ){
                DEM demt, demtm1;
                demt = row.get(j);
                demtm1 = row.get(j+1);
                Point2D.Double tl_m1_dem = demtm1.getTopLeftWorld();
                Point2D.Double tl_m1_pix = new Point2D.Double();
                demt.worldToPixels.transform(tl_m1_dem, tl_m1_pix);
                // The cast binds before the division, so whole tiles are counted. For width 100, a
                // neighbour at pixel x 100 gives (101-100)/100 = 0 nulls, and one at x 300 gives
                // (301-100)/100 = 2.
                int addNulls = Math.abs((int) ((tl_m1_pix.x + 1) - demt.rasterWidth) / demt.rasterWidth);
                if (addNulls == 0) {
                    j++;
                    continue;
                }

                for (int cell = 0 ; cell < addNulls ; cell++) row.add(j + 1, null);
                // Skips over the inserted nulls so that j lands on the next real tile.
                j += addNulls + 1;
            }
            Message.print(module, "Row " + i + " size: " + row.size());
        }

        // Second pass: vertical gaps between consecutive rows become empty rows, measured from
        // each row's first tile in pixel y.
        for (int i = 0 ; i < rows.size()-1 ; ){
            if (isAborted(pm)) {
                return;
            }
            DEM demt, demt2;
            demt = rows.get(i).get(0);
            demt2 = rows.get(i+1).get(0);
            Point2D.Double tl_t2_dem = demt2.getTopLeftWorld();
            Point2D.Double tl_t2_pix = new Point2D.Double();
            demt.worldToPixels.transform(tl_t2_dem, tl_t2_pix);
            // For height 100, a next row at pixel y 100 adds 0 rows, and one at y 300 adds
            // (300-100)/100 = 2 empty rows.
            int addRows = (int) ((tl_t2_pix.y - demt.rasterHeight)/demt.rasterHeight);
            if (addRows <= 0) {
                i++;
                continue;
            }

            for (int c = 0 ; c < addRows ; c++) {
                List<DEM> nullList = new ArrayList<>();
                rows.add(i + 1, nullList);
            }
            Message.print(module, "Number of null rows added in position " + i + ": " + addRows);
            // Steps past the inserted empty rows, so get(0) is only ever called on rows that came
            // from tiles.
            i += addRows + 1;
        }
        DEM demt;
        Point2D.Double tl_dem, tl_pix;
        // startX becomes the smallest left edge among the first tiles of the non-empty rows, which
        // is the mosaic's west edge.
        double startX = Double.MAX_VALUE;
        for (int i = 0 ; i < rows.size() ; i++ ){
            if (isAborted(pm)) {
                return;
            }
            if (rows.get(i).isEmpty()) continue;
            demt = rows.get(i).get(0);
            tl_dem = demt.getTopLeftWorld();
            if (tl_dem.x < startX) {
                startX = tl_dem.x;
            }
        }
        for (int i = 0 ; i < rows.size() ; i++ ){
            if (isAborted(pm)) {
                return;
            }
            if (rows.get(i).isEmpty()) continue;
            demt = rows.get(i).get(0);
            tl_dem = demt.getTopLeftWorld();
            if (tl_dem.x != startX) {
                // Maps the west edge at this row's y into the first tile's pixel space, giving a
                // negative x equal to the missing width in pixels.
                tl_pix = new Point2D.Double(startX, tl_dem.y);
                demt.worldToPixels.transform(tl_pix, tl_pix);
                // Leading nulls are counted as whole tiles from the pixel x of the left edge in
                // this row's first tile.
                int addNulls = Math.abs((int) ((tl_pix.x) - 1) / demt.rasterWidth);
                // For width 100 and an edge two tiles to the left, x is -200, so (int)(-201)/100 =
                // -2 and abs gives 2 leading nulls.
                if (addNulls == 0) continue;
                for (int cell = 0 ; cell < addNulls ; cell++) rows.get(i).add(0, null);
            }
        }
        // The longest row sets the grid width in tiles.
        int maxRowLength = 0;
        for (int i = 0 ; i < rows.size() ; i++ ){
            if (isAborted(pm)) {
                return;
            }
            if (rows.get(i).size() > maxRowLength) maxRowLength = rows.get(i).size();
        }
        int nullsNeeded;
        for (int i = 0 ; i < rows.size() ; i++ ){
            if (isAborted(pm)) {
                return;
            }
            // Short rows get trailing nulls, and the empty rows from the second pass become
            // all-null rows of full length.
            nullsNeeded = maxRowLength - rows.get(i).size();
            if (nullsNeeded > 0){
                for (int j = 0 ; j < nullsNeeded ; j++) rows.get(i).add(null);
            }
        }
    }


    // Builds the merged grid of values row by row; missing tiles are filled with nodata
    private static List<List<Double>> collectValues (List<List<DEM>> rows, double nodata, ProgressMonitor pm) {

        List<List<Double>> globalValues, allValues = new ArrayList<>();
        List<Double> globalRowValues;
        double[][] rowValues;
        // Tile size comes from the last non-null tile found. Null cells are filled with blocks of
        // that size, so the grid stays rectangular only when all tiles share one size.
        int rasterW = 0, rasterH = 0;
        DEM dem;

        for (List<DEM> row : rows) {
            for (DEM demd : row) {
                dem = demd;
                if (dem != null) {
                    rasterW = dem.rasterWidth;
                    rasterH = dem.rasterHeight;
                }
            }
        }

        // Each grid row of tiles becomes rasterH pixel rows, joined left to right, and is then
        // appended below the earlier ones.
        for (int i = 0 ; i < rows.size() ; i++ ){
            if (isAborted(pm)) {
                return null;
            }
            globalValues = null;
            for (int j = 0 ; j < rows.get(i).size() ; j++ ){
                dem = rows.get(i).get(j);
                // A loaded tile's linear samples are split into pixel rows; a null cell gets a
                // rasterH by rasterW block of nodata.
                if (dem != null) rowValues = toRows(dem.rasterSamples, dem.rasterWidth, dem.rasterHeight);
                else {
                    rowValues = new double[rasterH][rasterW];
                    for (int k = 0 ; k < rasterH ; k++){
                        rowValues[k] = new double[rasterW];
                        for (int l = 0 ; l < rasterW ; l++) rowValues[k][l] = nodata;
                    }
                }

                // The first tile in a row creates one list per pixel row. Each later tile appends
                // its pixel row gi to list gi, so all tiles in a row must have the same height.
                if (globalValues == null){
                    globalValues = new ArrayList<>();
                    for (double[] rowValue : rowValues) {
                        globalRowValues = new ArrayList<>();
                        for (double value : rowValue) globalRowValues.add(value);
                        globalValues.add(globalRowValues);
                    }
                } else {
                    for ( int gi = 0 ; gi < rowValues.length ; gi++){
                        globalRowValues = globalValues.get(gi);
                        for (double rowValue : rowValues[gi]) globalRowValues.add(rowValue);
                    }
                }
            }
            for (List<Double> globalValue : globalValues) {
                allValues.add(globalValue);
            }
        }

        return allValues;
    }


    /**
     * Fills the array row-major from the linear samples. With width 3, sample index 4 lands at row
     * 1, column 1. The input must hold no more than width * height values.
     */
    private static double[][] toRows ( double[] linearRaster, int width, int height ) {
        double[][] vals = new double[height][width];
        int row = 0;
        int col = 0;
        for (double val : linearRaster) {
            vals[row][col] = val;
            col++;
            if (col == width) {
                col = 0;
                row++;
            }
        }
        return vals;
    }


    /**
     * The array size is the row count times the first row's length. With 2 rows of 3 values,
     * values[4] is row 1, column 1.
     */
    private static double[] flatten ( List<List<Double>> rowValues ) {
        double[] values = new double[rowValues.size() * rowValues.get(0).size()];
        int i = 0;
        for (List<Double> rowValue : rowValues) {
            for (double v : rowValue) {
                values[i] = v;
                i++;
            }
        }
        return values;
    }


    /**
     * Runs merge on a fixed directory with CRS "32632", nodata -999.0 and gap filling, without a
     * TIN or progress monitor, and prints the elapsed time in seconds.
     */
    public static void main( String[] args ) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            long timeStart = System.currentTimeMillis();

            merge( "D:\\DEV\\4 dem\\7.0\\fr_annot\\total_result", "32632", -999.0, true, "D:\\DEV\\4 dem\\7.0\\fr_annot\\total_result3.omi", null, null);

            System.out.println(" **** PROCESSING TIME = " + ( System.currentTimeMillis() - timeStart )/1000.);

            Start.exit(0);
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

}
