package com.torvibex.app.util.imageconvertor;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.image.WarpedImage;
import com.torvibex.orbit.tool.image.database.DatabaseAsImage;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.Properties;

/**
 * Converts images to all image formats that are supported.
 * 
 */

public class ImageConvertor {
    /** Writes a specified image to a target file */
    private static WriteStatus writeImage(
            StandardImage image,
            AffineTransform transform,
            String targetPath,
            Properties writeProps,
            ProgressMonitor monitor)
            throws Exception {
        //-------------------------------
        // Write target image file
        //-------------------------------

        // Adjust geo transform
        if (transform != null) {
            Message.print(
                    "ImageConvertor",
                    "Source image has georeference info : " + transform);
            // The transform is stored in writeProps itself, so the caller's properties object
            // carries it after this call.
            ImageWriteManager.setTransform(writeProps, transform);
        }

        // Write target image file
        WriteStatus status = null;
        Message.print(
                "ImageConvertor",
                "Writing target image '" + targetPath + "'");
        // The status is handed back unchanged and never turned into an exception. Callers decide
        // what a status means.
        status = ImageWriteManager.write(targetPath,
                image,
                writeProps,
                monitor);

        // Return status
        return status;
    }

    /**
     * Convert image file
     * sourceFile : source image file path (only one image will be read)
     * targetFile : target image file path
     * writeProps : write properties
     * monitor : progress monitor
    */
    public static WriteStatus convertImage(
            String sourceFile,
            String targetFile,
            Properties writeProps,
            ProgressMonitor monitor)
            throws Exception {

        //---------------------------------------------------------------------
        // If source file is an oid file : read it as a database image
        // and write the target file, without using explicit reprojection
        //---------------------------------------------------------------------

        // Get sourcefile extension
        if (sourceFile.toLowerCase().endsWith(".oid")) {
            // Make image from oid file
            DatabaseAsImage databaseImage =
                    new DatabaseAsImage(sourceFile, writeProps);
            Message.print(
                    "ImageConvertor",
                    "Opened source OID image '" +
                            sourceFile +
                            "' (" +
                            databaseImage.getWidth() +
                            "," +
                            databaseImage.getHeight() +
                            ")");

            // Write target image
            AffineTransform transform = databaseImage.getGeoTransform();
            // The database image stays open until the write has finished and is closed only after
            // it.
            WriteStatus status;
            try {
                status = writeImage(
                        databaseImage,
                        transform,
                        targetFile,
                        writeProps,
                        monitor);
            } finally {
                // Close source image
                databaseImage.close(true);
            }

            // Set world file in target file
            if (transform != null) {
                // The world file is written beside the target after the image exists, with the
                // same transform given to the writer.
                GeoreferenceFile.write(targetFile, transform);
            }

            // If writeProperty 'TargetCRS' is found : set target CRS
            String crs = writeProps.getProperty("TargetCRS");
            // On the oid path TargetCRS only labels the output. No reprojection is done, even if
            // the source uses another CRS.
            if (crs != null) {
                Message.print("ImageConvertor", "Set resource CRS = " + crs);
                DataSetCRS.setResourceCRS(targetFile, crs);
            }

            // Return result
            return status;
        }

        //---------------------------------------------------------------------
        // Otherwise read and write source file in one operation
        //---------------------------------------------------------------------

        // Open source image file
        // (Use FileImage to read only first image of file)
        StandardImage sourceImage = new FileImage(sourceFile);
        Message.print(
                "ImageConvertor",
                "Opened source image '" +
                        sourceFile +
                        "' (" +
                        sourceImage.getWidth() +
                        "," +
                        sourceImage.getHeight() +
                        ")");
        Message.print(
                "ImageConvertor",
                "The source sample model is " + sourceImage.getSampleModel());
        Message.print(
                "ImageConvertor",
                "The source color model is " + sourceImage.getColorModel());

        // Get geo transform via write properties if available,
        // otherwise from the georeference file or the image itself
        AffineTransform transform = ImageWriteManager.getTransform(writeProps);
        // Order of precedence: a transform given in writeProps wins, then a world file beside the
        // source, then the image's own georeference. Reordering changes which one is written out.
        if (transform == null) {
            transform = GeoreferenceFile.read(sourceFile);
        }
        if (transform == null) {
            transform = sourceImage.getGeoTransform();
        }
        Message.print(
                "ImageConvertor",
                "The source geo transform is " + transform);

        // Check if crs transformation is requested
        // If so : make a WarpedImage with required transform
        String sourceCRS = writeProps.getProperty("SourceCRS");
        String targetCRS = writeProps.getProperty("TargetCRS");
        // A warp needs a known transform, a SourceCRS and a TargetCRS that differs from it. Without
        // a SourceCRS, or if the two are equal, the image is copied unwarped.
        if (transform != null &&
                targetCRS != null &&
                sourceCRS != null &&
                !sourceCRS.equals(targetCRS)) {
            Message.print("ImageConvertor", "Making CRS transform");
            Message.print(
                    "ImageConvertor",
                    "The source CRS is '" + sourceCRS + "'");
            Message.print(
                    "ImageConvertor",
                    "The target CRS is '" + targetCRS + "'");
            sourceImage = new WarpedImage(
                    sourceImage,
                    transform,
                    new CRSTransform(sourceCRS, targetCRS),
                    null,
                    5);
            // After warping, the transform is taken from the warped image, so the writer and the
            // world file use target CRS coordinates.
            transform = sourceImage.getGeoTransform();
        }

        // Add a band caching layer unless the image is very wide
        if (sourceImage.getWidth() < 50000) {
            sourceImage = new BandCachedImage(sourceImage, 200, 2);
        }

        // Write target image file
        WriteStatus status;
        try {
            status = writeImage(
                    sourceImage,
                    transform,
                    targetFile,
                    writeProps,
                    monitor);
        } finally {
            // Close source image
            sourceImage.close(true);
        }

        // Set world file in target file
        if (transform != null) {
            // The source is already closed here. Only the transform object is needed.
            GeoreferenceFile.write(targetFile, transform);
        }

        // If writeProperty 'TargetCRS' is found : set target CRS
        if (targetCRS != null) {
            Message.print(
                    "ImageConvertor",
                    "Set resource CRS = " + targetCRS);
            // TargetCRS is recorded even when no warp happened, for example when no transform was
            // found.
            DataSetCRS.setResourceCRS(targetFile, targetCRS);
        }


        // Return result
        return status;
    }

    /**
     * Convert image file (no progressmonitor)
     * sourceFile : source image file path (only the first image will be read)
     * targetFile : target image file path
     * writeProps : write properties
     */
    public static WriteStatus convertImage(
            String sourceFile,
            String targetFile,
            Properties writeProps)
            throws Exception {
        // Convert without progress monitor
        return convertImage(sourceFile, targetFile, writeProps, null);
    }

    /**
     * Convert all image files in a directory
     * The properties object will be copied for all image files
     * dirpath : source directory path
     * extension : target extension
     * writeProps : write properties
     * skipExisting : skip conversion if target file already exists
     */
    public static void convertImages(
            String dirpath,
            String extension,
            Properties writeProps,
            boolean skipExisting)
            throws Exception {
        // Delegates with no progress monitor.
        convertImages(dirpath, extension, writeProps, skipExisting, null);
    }

    /**
     * Convert all image files in a directory
     * dirpath : source directory path
     * extension : target extension
     * writeProps : write properties
     * skipExisting : skip conversion if target file already exists
     * monitor : progress monitor
     */
    public static void convertImages(
            String dirpath,
            String extension,
            Properties writeProps,
            boolean skipExisting,
            ProgressMonitor monitor)
            throws Exception {
        // List source files
        String[] sourcePaths = Files.listFiles(dirpath, true);
        Message.print(
                "ImageConvertor",
                "Converting " +
                        sourcePaths.length +
                        " files in '" +
                        dirpath +
                        "'");
        String sourcePath;
        String targetPath;
        for (int i = 0; i < sourcePaths.length; i++) {
            // Convert one file
            Message.print(
                    "ImageConvertor",
                    "Converting file " + (i + 1) + " of " + sourcePaths.length);
            sourcePath = sourcePaths[i];
            // The output lands beside each source file, with the same name and the new extension.
            targetPath = Files.replaceExtension(sourcePath, extension);
            // With skipExisting, a file is skipped if its target exists in any form, including
            // output left by an earlier failed run.
            if (skipExisting && (new File(targetPath)).exists()) {
                Message.print(
                        "ImageConvertor",
                        "Keeping existing file '" + targetPath + "'");
                continue;
            }
            // A failing file is reported and the loop goes on with the next one.
            try {
                // Write image (keep each property object for the current file)
                convertImage(
                        sourcePath,
                        targetPath,
                        new Properties(writeProps),
                        monitor);
            } catch (Exception e) {
                // Print error
                Message.printError(
                        "ImageConvertor",
                        e,
                        "Error while converting image");
            }
        }
    }

    /**
     * Convert all image files in a directory tree.
     * The property object will be copied for all images
     * dirpath : source directory path
     * extension : target extension
     * writeProps : write properties
     * skipExisting : skip conversion if target file already exists
     */
    public static void convertAllImages(
            String dirpath,
            String extension,
            Properties writeProps,
            boolean skipExisting)
            throws Exception {
        convertAllImages(dirpath, extension, writeProps, skipExisting, null);
    }

    /**
     * Convert all image files in a directory tree
     * dirpath : source directory path
     * extension : target extension
     * writeProps : write properties
     * skipExisting : skip conversion if target file already exists
     * monitor : progress monitor
     */
    public static void convertAllImages(
            String dirpath,
            String extension,
            Properties writeProps,
            boolean skipExisting,
            ProgressMonitor monitor)
            throws Exception {
        // Try parsing path as single file with possible wildcard matching
        int i0 = dirpath.indexOf("*");

        // If path is a single filename without wildcard : convert it and return
        if (i0 < 0) {
            // Convert single file
            convertImage(
                    dirpath,
                    Files.replaceExtension(dirpath, extension),
                    writeProps,
                    monitor);
            return;
        }

        // Check if filename parts contain '/' or '\'s
        String prefix = dirpath.substring(0, i0);
        String suffix = dirpath.substring(i0 + 1);
        if (suffix.indexOf("\\") >= 0 || suffix.indexOf("/") >= 0) {
            throw new IllegalArgumentException(
                    "ImageConvertor : Illegal wildcard filename '" +
                            dirpath +
                            "'");
        }

        // Split filename into dir and filename prefix
        int i1 = Math.max(prefix.lastIndexOf("\\"), prefix.lastIndexOf("/"));
        String dir = (i1 < 0 ? "" : prefix.substring(0, i1));
        String pre = (i1 < 0 ? prefix : prefix.substring(i1 + 1));
        // A pattern with no directory part searches the current directory.
        if (dir.length() == 0) dir = ".";

        // If directory does not exist : return
        File directory;
        // A missing directory ends this branch quietly, without an error.
        if (!(directory = new File(dir)).isDirectory()) {
            return;
        }

        // Convert all matching images in this directory
        convertImages(
                dir + File.separator + pre + "*" + suffix,
                extension,
                writeProps,
                skipExisting,
                monitor);

        // Convert subdirectories
        File[] children = directory.listFiles();
        File child;
        for (i0 = 0; i0 < children.length; i0++) {
            if ((child = children[i0]).isDirectory()) {
                // Each subdirectory is searched depth-first with the same name prefix and suffix.
                convertAllImages(
                        child.getPath() + File.separator + pre + "*" + suffix,
                        extension,
                        writeProps,
                        skipExisting,
                        monitor);
            }
        }
    }

    // Program start point
    public static void main(String[] args) {
        try {
            // Start normal application
            Arguments argums = new Arguments(args);
            Start.init(argums);

            // Assert application is inhouse
            LicenseManager.assertInhouse();

            // Check no of arguments
            if (!argums.has("source") || !argums.has("target")) {
                System.out.println("Wrong number of arguments : " + args.length);
                System.out.println(
                        "Syntax (single file)    : -source:<FILE> -target:<FILE> -options:<OPTIONS>");
                System.out.println(
                        "Syntax (multiple files) : -source:<FILEPATTERN> -target:<NEWEXTENSION> -options:<OPTIONS> [-s]");
                System.out.println();
                System.out.println(
                        "The syntax of <OPTIONS> is \"key=value;key=value;...\"");
                System.out.println(
                        "Possible option combinations are :");
                ImageWriteManager.printAllWritePropertyInfo();
                System.out.println();
                System.out.println(
                        "Example : -source:D:\\images\\test.tif -target:D:\\images\\test.jpg \"-options:type=jpg;pixelsize=24\"");
                System.out.println();
                System.out.println(
                        "Note : multiple files can be converted : ");
                System.out.println(
                        "Example : \"-source:D:\\images\\*.tif\" -target:jpg \"-options:type=jpg;pixelsize=24\"");
                System.out.println(
                        "Put the source images between double quotes !");
                System.out.println();
                System.out.println(
                        "Add -s to process files in all subdirectories");
                System.exit(2);
            }

            // Use the current directory as system path if none is set
            if (Settings.getMetaMapping("<SYSTEMPATH>") == null) {
                // Without a configured system path, the current directory is used.
                Settings.setMetaMapping("<SYSTEMPATH>", ".");
            }

            // Get arguments
            String source = argums.getValue("source");
            String target = argums.getValue("target");
            String options = argums.getValue("options", "");
            boolean subdirs = argums.has("s");
            boolean keepExisting = argums.has("e");

            // Print arguments
            Message.print("ImageConvertor", "Source     : '" + source + "'");
            Message.print("ImageConvertor", "Target     : '" + target + "'");
            Message.print("ImageConvertor", "Options    : '" + options + "'");
            Message.print("ImageConvertor", "Subfolders : " + subdirs);
            Message.print("ImageConvertor", "Existing   : " + keepExisting);

            // Get properties
            Properties writeProps = ImageWriteManager.getWriteProperties(
                    options);

            //Convert one image or multiple images
            if (source.indexOf("*.") < 0) {
                // In single-file mode, -e leaves an existing target untouched.
                if (keepExisting && (new File(target)).exists()) {
                    Message.print(
                            "ImageConvertor",
                            "Keeping existing file '" + target + "'");
                } else {
                    convertImage(source, target, writeProps);
                }
            } else {
                if (subdirs) {
                    convertAllImages(source, target, writeProps, keepExisting);
                }
                else {
                    convertImages(source, target, writeProps, keepExisting);
                }
            }

            // End normal application
            Start.exit(0);
        } catch (Exception e) {
            // Print error
            Message.printError(
                    "ImageConvertor",
                    e,
                    "Error while converting image");

            // End abnormal application
            Start.exit(1);
        }
    }
}
