/*
 * Paints pixel objects back into a segmentation image and writes the result. editImage loads the
 * source pixels. For each object that has a SpatialArea and an Integer class attribute, it sets
 * every pixel whose grid point lies inside the area's path to that class. The objects' bottom-up y
 * is turned back into a top-down row index. The edited matrix is then written as a 16-bit raster
 * with a legend file for OMI sources, or through the source's raster and colour model for PNG
 * sources.
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;

public class Editor {

    protected static void editImage(ImageSegmentationEditor segmentationEditor) {

        String sourceImageFile = segmentationEditor.params._sourceFile;

        String targetImageFile = segmentationEditor.params._targetFile;

        PixelObject[] pixelObjects = segmentationEditor.params._pixelObjects;

        Message.print(ImageSegmentationEditor.MODULE, "Editing segmentation image... ");

        SourceImage sourceImage = SourceImage.loadImage(sourceImageFile);

        int[][] pixels = sourceImage.getPixels2D();

        Message.print(ImageSegmentationEditor.MODULE, "Number of pixel objects received: " + pixelObjects.length);

        ProgressMonitor monitor = segmentationEditor.getProgressMonitor();

        // Rows are addressed as maxY - y, which reverses Detector's y = height - row. For a height
        // of 100, y = 100 maps to row 0.
        int maxY = pixels.length;

        Message.print(ImageSegmentationEditor.MODULE, "Editing pixels with " + pixelObjects.length + " objects received.");

        // the PixelObjects have their origin in the bottom-left corner, the pixel matrix
        // has it in the upper-left corner

        for (int i = 0; i < pixelObjects.length; i++) {

            Message.print(ImageSegmentationEditor.MODULE, "Processing pixel object " + (i + 1) + " of " + pixelObjects.length);

            if (monitor != null) {

                if (monitor.shouldStop() || monitor.shouldCancel())
                    break;

            }

            // A spatial object that is not a SpatialArea leaves spatialArea null, and the object
            // then changes no pixels.
            SpatialArea spatialArea = null;
            try {
                spatialArea = (SpatialArea) pixelObjects[i].getSpatialObject();
            } catch (Exception e) {
            }

            int background = ImageSegmentationEditor.BACKGROUND;

            int classZ;

            // An object whose class attribute is missing or not an Integer is skipped entirely.
            try {
                classZ = (Integer) pixelObjects[i].getAdditionalAttributes().get(Params.SEGMENTATION_CLASS_NEW);
            } catch (Exception e) {
                System.out.println(" ***** continue ");
                continue;
            }

            if (spatialArea != null) {

                SpatialBounds bounds = spatialArea.getBoundingBox();

                SPath path = spatialArea.getPath();

                // Walks the whole-number grid points of the truncated bounding box, so a minX of
                // 2.5 starts at 2. Detector places pixel centres on whole numbers, so each
                // contains test decides one pixel.
                for (int x = (int) bounds.getMinX(); x <= (int) bounds.getMaxX(); x++) {

                    // These checks only leave the x and y loops for the current object. The check
                    // at the top of the object loop stops the remaining objects.
                    if (monitor != null) {

                        if (monitor.shouldStop() || monitor.shouldCancel())
                            break;

                    }

                    for (int y = (int) bounds.getMinY(); y <= (int) bounds.getMaxY(); y++) {

                        if (monitor != null) {

                            if (monitor.shouldStop() || monitor.shouldCancel())
                                break;

                        }

                        if (path.contains(x, y)) {

                            pixels[maxY - y][x] = classZ;

                        }

                    }

                }

            }

        }

        Message.print(ImageSegmentationEditor.MODULE, "Editing pixels completed.");

        // only override source image when no output image was set

        if (targetImageFile == null) {

            // The source is now also the target, so a copy of it is saved before it is
            // overwritten.
            targetImageFile = sourceImageFile;

            Utils.saveCopyOfSourceFile(sourceImageFile);

        }

        // The OMI branch returns early, so the PNG branch never runs for it. A source that is
        // neither OMI nor PNG gets no output file.
        if (sourceImage.isOMI()) {

            int width = sourceImage.getWidth();
            int height = sourceImage.getHeight();

            ProgressMonitor progressMonitor = segmentationEditor.getProgressMonitor();

            int[][] pixels2D = pixels;

            // Flattens the matrix row by row. The length uses the first row's width, so all rows
            // are assumed to be equally wide.
            int[] pixels1d = new int[pixels2D.length * pixels2D[0].length ];

            int k = 0;

            for(int[] row : pixels2D)
                for (int x : row) {
                    pixels1d[k] = x;
                    k++;
                }

            try {

                // Write errors are passed on; the legend and the message below follow only on success.
                ImageWriteManager.writeRasterInt16(
                        targetImageFile,
                        width,
                        height,
                        pixels1d,
                        ImageSegmentationEditor.BACKGROUND,
                        null,
                        progressMonitor);

            }catch (Exception e){
                throw new RuntimeException(e);
            }

            // The legend lists the classes present after editing and sits next to the target with
            // the extension olg.
            Legend.create(
                    Utils.getClasses(pixels2D, progressMonitor),
                    new File(Files.replaceExtension(targetImageFile, "olg")));

            Message.print(ImageSegmentationEditor.MODULE, "Written result file: " + targetImageFile);

            return;

        }

        if (sourceImage.isPNG()) {

            Editor.writePng(
                    targetImageFile,
                    pixels,
                    sourceImage,
                    segmentationEditor.getProgressMonitor());

        }

    }

    /**
     * Writes the matrix into band 0 of the raster taken from sourceImage, with column j as x and
     * row i as y. It then wraps the raster with the source's colour model.
     */
    private static void writePng(String targetPng, int[][] matrix, SourceImage sourceImage, ProgressMonitor progressMonitor) {

        WritableRaster newRaster = sourceImage.getRaster();

        ColorModel colorModel = sourceImage.getColorModel();

        // The colour model's alpha-premultiplied state is passed on as the premultiplied flag of
        // the new BufferedImage.
        final boolean hasAlpha = colorModel.isAlphaPremultiplied();

        for (int i = 0; i < sourceImage.getHeight(); i++)

            for (int j = 0; j < sourceImage.getWidth(); j++) {

                if (progressMonitor != null) {

                    if (progressMonitor.shouldStop() || progressMonitor.shouldCancel())
                        break;

                }

                newRaster.setSample(j, i, 0, matrix[i][j]);

            }

        BufferedImage out = new BufferedImage(colorModel, newRaster, hasAlpha, null);

        try {

            ImageWriteManager.write(targetPng, out);

        } catch (Exception e) {

            throw new RuntimeException(e);

        }

        Message.print(ImageSegmentationEditor.MODULE, "Written result file: " + targetPng);

    }

}
