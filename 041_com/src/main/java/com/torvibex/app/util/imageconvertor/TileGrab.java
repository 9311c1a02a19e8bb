/*
 * Cuts one image into square tiles, each written as its own file named tile_row_col.ext with a
 * world file beside it. The path-taking grab creates the tile directory, opens a reader, takes the
 * reader's first image and hands it to the image-taking grab, then closes both. The image-taking
 * grab walks tile rows from startTileLine up to endTileLine and skips any tile whose image or
 * world file already exists, so a rerun continues where an earlier one stopped. main turns the
 * command-line arguments into a call of the path-taking grab.
 */
package com.torvibex.app.util.imageconvertor;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

/**
 * Grabs an image into tile images with world files.
 * 
 */


public final class TileGrab {

    // Grab an image into tiles
    public static void grab(StandardImage image,
                            int tileSize,
                            String tileDir,
                            String tileExtension,
                            Properties writeProps,
                            int startTileLine,
                            int endTileLine)
            throws Exception {
        // Get image size
        int width = image.getWidth();
        int height = image.getHeight();
        // Ceiling division: width 2500 with tileSize 1000 gives 1 + 2499/1000 = 3 columns, the
        // last one 500 pixels wide; a tileSize of 0 throws ArithmeticException here.
        int tileCols = 1 + (width - 1) / tileSize;
        int tileRows = 1 + (height - 1) / tileSize;
        // Counts the tiles of the whole image, not of the requested row range, so progress
        // messages are relative to the full image.
        int tileCount = tileCols * tileRows;

        // Check params
        if (endTileLine == 0) endTileLine = tileRows;
        // An endTileLine of 0 means up to the last row, and larger values are clamped to tileRows;
        // startTileLine is not checked, and a start at or past the end writes nothing.
        if (endTileLine > tileRows) endTileLine = tileRows;

        // Write tile images
        long startTime = System.currentTimeMillis();
        // lastTime marks the start of the current reporting interval and grabTime sums the lengths
        // of the intervals already reported.
        long lastTime = startTime;
        long grabTime = 0;
        long pixelsRead = 0;
        double minRate = 0;
        double maxRate = 0;
        int pixelsSinceReport = 0;
        int tileCount0 = 0;
        for (int y = startTileLine; y < endTileLine; y++) {
            for (int x = 0; x < tileCols; x++) {
                // Counts every tile visited, including ones skipped below, so the reported number
                // is a position in the grid rather than the number of tiles written.
                tileCount0++;

                // If file exists already
                String tilename = "tile_" + y + "_" + x + "." + tileExtension;
                File tileFile = new File(tileDir, tilename);
                if (tileFile.exists()) continue;

                // If world file exists already
                String worldFilename =
                        GeoreferenceFile.getWorldFileName(tileFile.getPath());
                if ((new File(worldFilename)).exists()) {
                    // A world file alone also counts as done, even when its tile image is missing.
                    continue;
                }

                // Grab a tile
                int xoff = x * tileSize;
                // Edge tiles are clipped to the image: with width 2500 and tileSize 1000, column 2
                // has xoff 2000 and tWidth 2500 - 2000 = 500.
                int yoff = y * tileSize;
                int tWidth = tileSize;
                if (xoff + tileSize > width) tWidth = width - xoff;
                int tHeight = tileSize;
                if (yoff + tileSize > height) tHeight = height - yoff;
                ImageSampleRaster raster =
                        image.grab(xoff, yoff, tWidth, tHeight);
                // The try starts after the grab so the raster is closed whether tile creation or
                // writing succeeds or throws.
                try {
                BufferedImage tile = BufferedImages.create(raster, false);
                pixelsSinceReport += tWidth * tHeight;

                // Try to write tile
                WriteStatus status = ImageWriteManager.write(tileFile.getPath(),
                        tile,
                        writeProps,
                        null);
                // Any non-null status counts as a failure and aborts the whole grab; tiles already
                // written stay on disk and are skipped by the next run.
                if (status != null) {
                    Message.print(
                            "TileGrab",
                            "Invalid write status: " +
                                    status.getErrorMessage());
                    Message.print(
                            "TileGrab",
                            "Tile: '" + tileFile.getPath() + "'");
                    throw new Exception("Unable to write tile '" + tileFile.getPath() + "'");
                }
                } finally {
                    raster.close();
                }

                // Write image world file
                AffineTransform worldfile =
                        new AffineTransform(1, 0, 0, -1, x * tileSize, height -
                                y * tileSize);
                // Written only after the tile succeeded, in pixel units with y pointing up from
                // the image bottom: tile row 1, column 2, tileSize 1000, height 2500 gives an
                // origin of (2000, 1500).
                GeoreferenceFile.writeWorldFile(worldFilename, worldfile);

                // Print message every 10 seconds
                if (System.currentTimeMillis() - lastTime > 1000 * 10) {
                    // Once more than 10 seconds have passed, the interval rate is megapixels over
                    // seconds: 20,000,000 pixels in 10,000 ms gives 20 / 10 = 2.0.
                    long thisTime = System.currentTimeMillis();
                    grabTime += thisTime - lastTime;
                    pixelsRead += pixelsSinceReport;
                    double rate = (pixelsSinceReport) / 1000000.0 / (.001 *
                            (thisTime - lastTime));
                    lastTime = thisTime;
                    // Both extremes start at 0, so the first reported rate seeds them.
                    if (minRate == 0) minRate = rate;
                    if (maxRate == 0) maxRate = rate;
                    if (rate < minRate) minRate = rate;
                    if (rate > maxRate) maxRate = rate;
                    Message.print(
                            "TileGrab",
                            "Done tile " +
                                    tileCount0 +
                                    " of " +
                                    tileCount +
                                    " (" +
                                    Numbers.doubleToString(rate, 2) +
                                    " " +
                                    Numbers.doubleToString(pixelsRead /
                                            1000000.0 /
                                            (.001 * grabTime), 2) +
                                    " mpix/sec)");
                    // Resetting here makes the next interval count only pixels grabbed after this
                    // report, while pixelsRead keeps the running total used for the second,
                    // cumulative rate.
                    pixelsSinceReport = 0;
                }
            }
        }
        // Uses the full image area over the total elapsed time, so a partial row range or skipped
        // tiles make this figure higher than the real throughput.
        Message.print(
                "TileGrab",
                "Average rate : " +
                        Numbers.doubleToString((double) width * height /
                                1000000.0 /
                                (.001 * (System.currentTimeMillis() - startTime)),
                                2) +
                        " mpix/sec)");
        Message.print(
                "TileGrab",
                "Min rate     : "
                        + Numbers.doubleToString(minRate, 2) + " mpix/sec)");
        Message.print(
                "TileGrab",
                "Max rate     : "
                        + Numbers.doubleToString(maxRate, 2) + " mpix/sec)");
    }

    // Grab an image into tiles
    public static void grab(String imagePath,
                            int tileSize,
                            String tileDir,
                            String tileExtension,
                            Properties writeProps,
                            int startTileLine,
                            int endTileLine)
            throws Exception {
        // Make tile directories
        if (!(new File(tileDir)).exists()) {
            (new File(tileDir)).mkdirs();
        }

        // Open image reader
        I_ImageReader reader;
        // A null reader means no reader handles this path; the method then returns without writing
        // tiles.
        if ((reader = ImageReadManager.read(imagePath)) == null) {
            Message.print(
                    "TileGrab",
                    "Unable to open a reader for image '" + imagePath + "'");
            return;
        }
        Message.print("TileGrab", "Opening image '" + imagePath + "'");
        // The reader must be opened before getImage is called; only image 0 is tiled.
        reader.open(imagePath);

        // Get image
        StandardImage image = reader.getImage(0);
        Message.print(
                "TileGrab",
                "Image size is (" + image.getWidth() + "," + image.getHeight() + ")");

        // Grab image
        grab(
                image,
                tileSize,
                tileDir,
                tileExtension,
                writeProps,
                startTileLine,
                endTileLine);

        // Close image
        image.close(true);

        // Close image reader
        reader.close();
        Message.print("TileGrab", "Done");
    }

    // Program start point
    public static void main(String[] args) {
        try {
            // Start application
            Arguments argums = new Arguments(args);
            Start.init(argums);

            // Assert application is inhouse
            LicenseManager.assertInhouse();

            // Get arguments
            String image = argums.getValue("image");
            // 1000 is both the default text and the fallback handed to Numbers.getInteger.
            int tilesize = Numbers.getInteger(
                    argums.getValue("tilesize", "1000"),
                    1000);
            String tiledir = argums.getValue("tiledir", ".");
            String tileextension = argums.getValue("tileformat", "jpg");
            // The write options become one Properties object that is shared by every tile write.
            Properties writeProps = Arguments.getProperties(
                    argums.getValue("writeoptions", ""));
            // startrow and endrow are tile rows, not pixel rows; an endrow of 0 runs to the last
            // tile row.
            int startline = Numbers.getInteger(
                    argums.getValue("startrow", "0"),
                    0);
            int endline = Numbers.getInteger(
                    argums.getValue("endrow", "0"),
                    0);

            // Grab to tile
            if (image == null || image.length() == 0) {
                // Only the syntax is printed, and the program still ends with exit code 0.
                Message.print(
                        "TileGrab",
                        "Syntax: \"-image:filename\" -tilesize:1000 \"-tiledir:D:/tiles\" -tileformat:jpg \"-writeoptions:quality=75\" -startRow:0");
            } else {
                Message.print("TileGrab", "Grabbing image '" + image + "'");
                Message.print("TileGrab", "Tilesize   : " + tilesize);
                Message.print("TileGrab", "TileDir    : " + tiledir);
                Message.print("TileGrab", "TileFormat : " + tileextension);
                Message.print("TileGrab", "StartRow   : " + startline);
                Message.print("TileGrab", "EndRow     : " + endline);
                grab(
                        image,
                        tilesize,
                        tiledir,
                        tileextension,
                        writeProps,
                        startline,
                        endline);
            }

            // End application
            Start.exit(0);
        }
        catch (Exception e) {
            Message.printError(
                    "TileGrab",
                    e,
                    "Error while grabbing tiles");
            // Code 1 marks any exception, from argument parsing through tile writing.
            Start.exit(1);
        }
    }
}
