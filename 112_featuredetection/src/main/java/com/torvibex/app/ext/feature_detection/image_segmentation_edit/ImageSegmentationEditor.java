package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 * Feature creator with two modes: without pixel objects it detects them in the source image, and
 * with them it paints them back into it.
 */
public class ImageSegmentationEditor implements FeatureCreator {

    /**
     * Tag used for Message output.
     */
    protected static String MODULE = "ImageSegmentationEditor";

    protected String TYPE = CreatorManager.TYPE_SEGMENTATION_FILE;

    protected Params params = new Params();

    protected ProgressMonitor monitor;

    /**
     * Class value passed as background when the OMI output is written.
     */
    protected static int BACKGROUND = 0;

    @Override
    public String getName() {

        return Settings.getLanguage("feature_detection.image_segmentation_edit.name", "Image Segmentation Editor");

    }

    @Override
    public String getType() {

        return TYPE;

    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertySourceList(String tableReferenceEntryType) {

        // not in the case of an image

        return null;

    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String tableReferenceEntryType) {

        return params.getDetectionPropertyList();

    }

    /**
     * Always returns null. Detection results go into detectionResult, and edits go to the image
     * file.
     */
    @Override
    public String doAction(Map<String, Object> detectionParameters, Map<String, Object> detectionResult, ProgressMonitor monitor) throws Exception {

        // Reset comes first because setDetectionParameters leaves a file field untouched when its
        // key is missing, so values from an earlier call would otherwise carry over.
        params.reset();

        params.setDetectionParameters(detectionParameters);

        this.monitor = monitor;

        // Whether pixel objects are present selects the mode.
        if (params._pixelObjects == null) {

            Detector.getPixelObjects(this, detectionResult);

        } else {

            Editor.editImage(this);

        }

        return null;

    }

    protected ProgressMonitor getProgressMonitor() {
        return monitor;
    }

    /**
     * Manual check that reads the first image of two files with the first matching ImageIO reader
     * and prints the image count and raster of each.
     */
    public static void main(String[] args) {

        try {
            Start.init(new Arguments(args));

            long startTime = System.currentTimeMillis();

            Map<String, Object> detectionParameters = new HashMap<String, Object>();

            Map<String, Object> detectionResult = new HashMap<String, Object>();

            detectionParameters.put(Params.SOURCE_IMAGE, "D:\\DEV\\66 image segmentation edit\\1.0\\nl den haag 3\\p000023_seg_0_nochange.png"
            );

            ImageSegmentationEditor imageSegmentationEditor = new ImageSegmentationEditor();

            // Spatial image

            String inputFile = "R:\\Temp\\KDU\\image_segmentation_editor" + "\\" + "p000023_seg_0_nochange_1.png";

            String inputFile2 = "R:\\Temp\\KDU\\image_segmentation_editor" + "\\" + "p000023_seg_0_nochange.png";

            FileImageInputStream fileImageInputStream = new FileImageInputStream(new File(inputFile));

            Iterator imageReaderIterator = ImageIO.getImageReaders(fileImageInputStream);
            // next() throws if no reader matches the file.
            ImageReader imageReader = (ImageReader)imageReaderIterator.next();
            imageReader.setInput(fileImageInputStream);

            BufferedImage image = imageReader.read(0, imageReader.getDefaultReadParam());
            WritableRaster raster = image.getRaster();

            // With true, getNumImages may read through the whole stream to count the images.
            System.out.println(" **** image 0 > " + imageReader.getNumImages(true));

            if (imageReaderIterator.hasNext())
                System.out.println(" **** readers has next ");
            else
                System.out.println(" **** readers does not have next ");

            System.out.println(" **** raster 0 > " + raster.toString());

            fileImageInputStream = new FileImageInputStream(new File(inputFile2));

            imageReaderIterator = ImageIO.getImageReaders(fileImageInputStream);
            imageReader = (ImageReader)imageReaderIterator.next();
            imageReader.setInput(fileImageInputStream);

            image = imageReader.read(0, imageReader.getDefaultReadParam());
            raster = image.getRaster();

            System.out.println(" **** image 1 > " + imageReader.getNumImages(true));

            if (imageReaderIterator.hasNext())
                System.out.println(" **** readers has next ");
            else
                System.out.println(" **** readers does not have next ");

            System.out.println(" **** raster 1 > " + raster.toString());

            System.out.println(" *** Execution time: " + ((System.currentTimeMillis() - startTime) / 1000.0));

            Start.exit(0);

        } catch (Exception e) {

            e.printStackTrace();

            Start.exit(1);

        }

    }

}
