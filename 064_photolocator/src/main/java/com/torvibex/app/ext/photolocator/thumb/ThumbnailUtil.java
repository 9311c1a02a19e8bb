package com.torvibex.app.ext.photolocator.thumb;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Static helpers for scaling images and building cache keys.
 */
public class ThumbnailUtil{


    /**
     * Scales to the height bound maxSizeAlt first, then shrinks to the width bound maxSize if
     * needed, keeping the aspect ratio. Example: a 4000x3000 source with 350 and 350 gives width
     * ceil(466.7) = 467, which exceeds 350, so the result is 350 by ceil(262.5) = 263.
     */
    public static Image generateThumb(Image sourceImage, int maxSize, int maxSizeAlt){
        // A negative width bound returns the source unscaled.
        if(maxSize < 0) return sourceImage;

        double maxHeight = maxSizeAlt;
        double imageRatio = sourceImage.getWidth(null) / (double)sourceImage.getHeight(null);
        double tWidth = Math.ceil(maxHeight * imageRatio);
        double tHeight = maxHeight;
        if(tWidth > maxSize){
            tWidth = maxSize;
            tHeight = Math.ceil(tWidth / imageRatio);
        }
        BufferedImage tImage = new BufferedImage((int)tWidth, (int)tHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = (Graphics2D)tImage.getGraphics();

        // Use quality rendering hints.
        sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        sg.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        sg.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // Draw the image. C'est tout.
        sg.drawImage(sourceImage, 0, 0, (int)tWidth, (int)tHeight, null);
        sg.dispose();
        return tImage;
    }

    /**
     * Draws to exactly w by h with no aspect-ratio correction; a negative w returns the source
     * unchanged.
     */
    public static Image generateThumbNotExists(Image sourceImage, int w, int h){
        if(w < 0) return sourceImage;

        BufferedImage tImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = (Graphics2D)tImage.getGraphics();

        // Use quality rendering hints.
        sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        sg.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        sg.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // Draw the image. C'est tout.
        sg.drawImage(sourceImage, 0, 0, w, h, null);
        sg.dispose();
        return tImage;
    }

    /**
     * Checks the given file and photo path values and returns a single unique value for this combo.
     *
     * @param file      The file to use if the unique value is null.
     * @param uniqueValue The photo path to check if not null.
     *
     * @return The single unique value that should server as the unique parameter to identify the thumbnail in the cache.
     */
    public static String getUniqueReference(File file, String uniqueValue) {
        // A null photo path falls back to the file path, so file must not be null then; different
        // photo paths for one file are cached as separate entries.
        if (uniqueValue == null) return file.getPath();
        return uniqueValue;
    }
}
