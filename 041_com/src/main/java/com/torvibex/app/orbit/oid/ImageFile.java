package com.torvibex.app.orbit.oid;

import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;

/** Class that contains an image file, its bounds, and can write the
    corresponding entries in an OID file */

final class ImageFile
{
    /** Path to the file */

    private String path;

    /** Image info of the file */

    private ImageInfo[] infos;

    /** Transform of the image */

    private AffineTransform transform;



    /** Constructor */

    private ImageFile(String path, ImageInfo[] infos, AffineTransform transform)
    {
        // Only read creates instances, and it rejects files with no images, so infos always has at
        // least one entry.
        this.path = path;

        this.infos = infos;

        this.transform = transform;
    }



    // Accessors

    /** Returns whether this image has a transform */

    final boolean hasTransform()
    {
        if (transform != null)
        {
            return true;
        }

        return false;
    }



    /** Method that sets up a default transform */

    final void initTransform()
    {
        // This is a unit pixel grid with Y flipped. Row 0 maps to y = height of the first image,
        // so that image spans y from 0 to its height.
        transform = new AffineTransform(
            1.0,
            0.0,
            0.0,
            -1.0,
            0.0,
            infos[0].getHeight());
    }



    /** Returns the number of images in this file */

    final int getImageCount()
    {
        return infos.length;
    }



    /** Writes the keys for the given image of the file. Index 0 uses the
        transform of the file, other indexes use the transform of that image */

    final void addKeys(String basePath, DataKey root, int index)
    {
        final AffineTransform aTransform;

        // Index 0 uses the file-level transform from read or initTransform, and other indexes use
        // their own image transform. The index must be below getImageCount.
        if (index == 0)
        {
            aTransform = transform;
        }

        else
        {
            aTransform = infos[index].getTransform();
        }



        // The FILE value is the path relative to basePath.
        final String filePath = Files.makeRelative(path, basePath);

        final double dx = Numbers.clean(aTransform.getScaleX());

        final double dxy = Numbers.clean(aTransform.getShearX());

        final double x = Numbers.clean(aTransform.getTranslateX());

        final double dy = Numbers.clean(aTransform.getScaleY());

        final double dyx = Numbers.clean(aTransform.getShearY());

        final double y = Numbers.clean(aTransform.getTranslateY());

        final int width = infos[index].getWidth();

        final int height = infos[index].getHeight();

        // Write the keys



        // Get the file tag

        final DataKey fileTag = root.addChild(new DataKey("FILE", filePath));



        // Insert image index if any

        if (index != 0)
        {
            // IMAGEINDEX is written only for images after the first.
            fileTag.addChild(new DataKey("IMAGEINDEX", "" + index));
        }



        // Write transform keys

        fileTag.addChild(new DataKey("X", "" + x));

        fileTag.addChild(new DataKey("Y", "" + y));

        fileTag.addChild(new DataKey("DX", "" + dx));

        // Shear keys are written only when a shear remains non-zero after cleaning, that is, for
        // rotated or skewed images.
        if (dxy != 0 || dyx != 0)
        {
            fileTag.addChild(new DataKey("DXY", "" + dxy));

            fileTag.addChild(new DataKey("DYX", "" + dyx));
        }

        fileTag.addChild(new DataKey("DY", "" + dy));



        // Write keys for the image size

        fileTag.addChild(new DataKey("WIDTH", "" + width));

        fileTag.addChild(new DataKey("HEIGHT", "" + height));
    }



    /** Returns an image file using the path, or null if no reader found,
        the file cannot be opened or it has no images */

    static ImageFile read(String path)
    throws Exception
    {
        if (path == null)
        {
            return null;
        }



        // Get the image reader

        final I_ImageReader reader = ImageReadManager.read(path);

        if (reader == null)
        {
            return null;
        }



        // Create an image info of this file

        try
        {
            // A failure to open is logged and gives null instead of an exception.
            reader.open(path);
        }

        catch (Exception e)
        {
            Message.printError("ImageFile", e, "Error while opening image file '" + path + "'");

            return null;
        }

        try
        {
        final int imageCount = reader.getImageCount();

        if (imageCount == 0)
        {
            Message.print("ImageFile", "Skipping file '" + path + "' with " + reader.getImageCount() + " images");

            return null;
        }

        else if (imageCount > 1)
        {
            Message.print("ImageFile", "File '" + path + "' has " + imageCount + " images");
        }



        final ImageInfo[] images = new ImageInfo[imageCount];

        for (int i = 0; i < imageCount; ++i)
        {
            images[i] = reader.getImageInfo(i);
        }

        // Get a transform from the geofile

        AffineTransform transform;

        // A georeference file beside the image takes priority over a transform embedded in the
        // first image.
        if ((transform = GeoreferenceFile.read(path)) == null)
        {

            // Try to obtain the image transform

            transform = images[0].getTransform();
        }

        // A file without a transform is still returned; callers can check hasTransform and call
        // initTransform.
        if (transform == null)
        {
            Message.print("ImageFile", "Image file '" + path + "' is not geo referenced");
        }

        else
        {

            // Clone the transform in order to avoid side effects

            transform = new AffineTransform(transform);
        }



        // Create a new image file

        return new ImageFile(path, images, transform);
        }

        finally
        {
            // Close the image file

            reader.close();
        }
    }
}
