package com.torvibex.app.ext.photolocator.thumb;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.util.MetadataExtractorThumbnailLoader;
import com.torvibex.tool.image.util.Tracker;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.task.Task;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * This task loads a thumbnail image for the given geospatial image, and will attempt to work
 * as fast as possible while maintaining a decent image thumbnail quality.  <p> The task may
 * optionally contain a completion listener to which it will call taskCompleted when the
 * task finishes running. </p>
 */
public class ThumbnailLoaderTask implements Task {

    /**
     * The user to callback.
     */
    private I_ThumbnailUser user;

    /**
     * The geospatial file for whom to return the thumbnail.
     */
    private File file;

    /**
     * The unique value to link to the file.
     */
    private String uniqueValue;

    /**
     * The generated image thumbnail that will be passed to the user as a thumbnail.
     */
    private Image thumb;

    /**
     * The image width of the complete file.
     */
    private int width = 0;

    /**
     * The image height of the complete file.
     */
    private int height = 0;

    /**
     * The maximum pixel width of the thumbnails.
     */
    private int maxWidth;

    /**
     * The maximum pixel height of the thumbnails.
     */
    private int maxHeight;

    /**
     * Indicates that the task was unsuccessful.
     */
    private boolean failed;

    /**
     * Indicates whether the task is running at this point.
     */
    private boolean running;

    /**
     * The metadata associated to the image.
     */
    private Metadata metadata;

    /**
     * The instance of callback listener
     */
    private CompletionListener listener;

    /**
     * Creates the new loader task.
     *
     * @param file        The file to generate the thumbnail for.
     * @param uniqueValue The unique value to link to the file.
     * @param user        The thumbnail user to whom the thumbnail will be passed in the
     *                    main thread using their 'thumbnailfound' method.
     * @param width       The maximum thumbnail width to generate (in pixels).
     * @param height      The maximum thumbnail height to generate (in pixels).
     */
    public ThumbnailLoaderTask(File file, String uniqueValue, I_ThumbnailUser user, int width, int height) {
        // No work is done here; everything happens in runTask, which may run in any thread.
        this.file = file;
        this.uniqueValue = uniqueValue;
        this.user = user;
        this.maxWidth = width;
        this.maxHeight = height;
        return;
    }


    /**
     * Sets the completion listener that will be called when this task finishes running.
     *
     * @param list The listener which may be null.
     */
    public void setCompletionListener(CompletionListener list) {
        // Must be set before runTask, which reads the listener in its finally block.
        listener = list;
        return;
    }


    /**
     * @return The user to who to direct the thumbnail when done.
     */
    public I_ThumbnailUser getUser() {
        return user;
    }


    /**
     * @return The file for whom the thumbnail was requested.
     */
    public File getFile() {
        return file;
    }


    /**
     * @return The unique link to the file.
     */
    public String getUniqueValue() {
        return uniqueValue;
    }


    /**
     * @return The generated thumbnail after this task has been run.
     */
    public Image getThumb() {
        return thumb;
    }


    /**
     * @return The width of the image we are working with (Not the thumbnail).
     */
    public int getWidth() {
        return width;
    }


    /**
     * @return The height of the image we are working with (Not the thumbnail).
     */
    public int getHeight() {
        return height;
    }


    /**
     * @return The metadata associated to the image (if it exists).
     */
    public Metadata getMetadata() {
        return metadata;
    }


    /**
     * Task name
     *
     * @return The task name.
     */
    public String getName() {
        return "Load Thumbnail";
    }


    /**
     * Indicates whether the thumbnail generation task failed, in which case no thumbnail
     * is available.
     *
     * @return True if the thumbnail load failed.
     */
    public boolean isFailed() {
        return failed;
    }


    /**
     * Indicates whether this task is still running and an image thumbnail is not yet
     * available.
     *
     * @return True if the task is still running.
     */
    public boolean isRunning() {
        return running;
    }


    /**
     * Requests the task to stop. This task cannot be stopped, so this does nothing.
     */
    public void requestStop() {
        return;
    }


    /**
     * Runs the task in the current thread.
     */
    public void runTask() {
        try {
            running = true;

            //Extraction of the metadata of the image
            try {
                // The embedded EXIF thumbnail is tried first because decoding it is much cheaper
                // than sampling the full image.
                metadata = ImageMetadataReader.readMetadata(file);
                if (metadata != null) {
                    ExifThumbnailDirectory thumbnailDirectory = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                    byte[] tDataArray = thumbnailDirectory != null ? thumbnailDirectory.getByteArray(MetadataExtractorThumbnailLoader.TAG_THUMBNAIL_DATA) : null;
                    if (tDataArray != null) {
                        thumb = java.awt.Toolkit.getDefaultToolkit().createImage(tDataArray);
                        Tracker.trackImage(thumb);
                        if (thumb != null) { //NOSONAR the toolkit may return a null thumb
                            // Toolkit images are decoded asynchronously and report -1 until their
                            // size is known, so a non-positive size is treated as no usable
                            // thumbnail and the full image is read instead.
                            if (thumb.getWidth(null) <= 0 || thumb.getHeight(null) <= 0) {
                                thumb = null;
                            }
                        }
                    }
                    // 40962 and 40963 are the EXIF image width and height tags.
                    ExifSubIFDDirectory subIfdDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    if (subIfdDirectory != null && subIfdDirectory.containsTag(40962) && subIfdDirectory.containsTag(40963)) {
                        // When the embedded thumbnail is used, width and height stay 0 unless both
                        // tags are present.
                        width = subIfdDirectory.getInt(40962);
                        height = subIfdDirectory.getInt(40963);
                    }
                }
            } catch (Exception ex) {
                thumb = null;
                Message.printError(ThumbnailLoaderTask.class.getSimpleName(), "Error while reading thumbnail data : " + ex.getMessage());
            }
            if (thumb != null) {
                Message.print(ThumbnailLoaderTask.class.getSimpleName(), "Loaded thumbnail (" + width + "x" + height + ")");
            } else {
                if (thumb == null) {
                    I_ImageReader reader = null;
                    StandardImage si = null;
                    ImageSampleRaster sr = null;
                    try {
                        // This fallback also runs when the EXIF read threw, so a file without
                        // usable metadata can still produce a thumbnail.
                        reader = ImageReadManager.read(file.getPath());
                        reader.open(file.getPath());

                        // Sample the whole image down to the thumbnail size.
                        com.torvibex.tool.image.ImageInfo ii = reader.getImageInfo(0);
                        width = ii.getWidth();
                        height = ii.getHeight();
                        // The smaller of the two ratios is used so that the sampled image fits
                        // the box in both directions, e.g. 3500x1750 with a 350x350 box gives
                        // min(0.1, 0.2) = 0.1, sampling to about 350x175.
                        MDouble quality = new MDouble(Math.min((double) maxWidth / (double) width, (double) maxHeight / (double) height));
                        si = reader.getImage(0, 0, 0, width, height, quality);
                        sr = si.grab(0, 0, si.getWidth(), si.getHeight());
                        // Width and height keep the full image size here, not the thumbnail size,
                        // as the getters document.
                        thumb = BufferedImages.create(sr, true);
                        sr.close();
                    } catch (Exception ex) {
                        Message.printError(ThumbnailLoaderTask.class.getSimpleName(), ex, "Error loading image. Image corrupt?");
                    } finally {
                        try {
                            if (si != null && sr != null) {
                                sr.close();
                            }
                            if (si != null) {
                                si.close(true);
                            }
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (Exception ex) {
                            // Couldnt close the file properly. We should probably do something about this one day.
                        }
                    }
                }
                Message.print(ThumbnailLoaderTask.class.getSimpleName(), "Generated thumbnail (" + width + "x" + height + ")");
            }
            // Failure means only that no thumbnail came from either path; errors are logged, not
            // rethrown.
            failed = thumb == null;

        } finally {
            running = false;
            if(listener != null){
                // The listener is always notified on the event dispatch thread, after running is
                // cleared, whether the task succeeded or failed.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        listener.taskCompleted(ThumbnailLoaderTask.this);
                    }
                });
            }
        }
    }

    // Provide an easy to understand callback system to get informed of the task completion.

    /**
     * An interface listener for the ThumbLoaderTask to indicate that the task finished its execution. The method is
     * called on the Swing event dispatch thread.
     */
    public static interface CompletionListener {

        /**
         * This method will be called whether the task was completed successfully or unsuccessfully.
         *
         * @param task The task that finished.
         */
        public void taskCompleted(ThumbnailLoaderTask task);
    }
}
