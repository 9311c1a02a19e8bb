package com.torvibex.app.gps_photography.thumb;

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
 * Thumbnail generation task.
 */
public class ThumbnailLoaderTask implements Task {

	/** User that requested the thumbnail generation, can be null */
	private I_ThumbnailUser user;

	/** File on which to generate a thumbnail */
	private File file;

	/** The generated thumbnail. If value is null, thumbnail generation failed. */
	private Image thumb;

	/** If <code>true</code>, thumbnail generation failed */
	private boolean failed;

	/** If <code>true</code>, thumbnail generation is running. */
	private boolean running;
	/** width of the thumbnail */
	private int width = 0;
	/** height of the thumbnail */
	private int height = 0;
	/** maximum width of the thumbnail */
	private int maxWidth;
	/** maximum height of the thumbnail */
	private int maxHeight;
	/** metadata of the file */
	private Metadata metadata;
	/** The completion listener. */
	private CompletionListener listener;

	/**
	 * Create a thumbnail generation task.
	 * 
	 * @param file      file to open
	 * @param user      user to be notified about task progress and completion
	 * @param maxWidth  maximum thumbnail width
	 * @param maxHeight maximum thumbnail height
	 */
	public ThumbnailLoaderTask(File file, I_ThumbnailUser user, int maxWidth, int maxHeight) {
		this.file = file;
		this.user = user;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Set a completion listener. This listener will be notified when the task is
	 * complete, on the EDT.
	 * 
	 * @param listener the completion listener.
	 */
	public void setCompletionListener(CompletionListener listener) {
		this.listener = listener;
	}

	/**
	 * Get the user associated with this task.
	 * 
	 * @return thumbnail user
	 */
	public I_ThumbnailUser getUser() {
		return user;
	}

	/**
	 * Get the file for which to generate the thumbnail.
	 * 
	 * @return file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Return the generated thumbnail.
	 * 
	 * @return generated thumbnail
	 */
	public Image getThumb() {
		return thumb;
	}

	/**
	 * Gets the width of the image.
	 * 
	 * @return width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Gets the height of the image.
	 * 
	 * @return height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Get the file metadata.
	 * 
	 * @return file metadata.
	 */
	public Metadata getMetadata() {
		return metadata;
	}

	@Override
	public String getName() {
		return "Load Thumbnail";
	}

	@Override
	public boolean isFailed() {
		return failed;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void requestStop() {
		// not cancellable
	}

	@Override
	public void runTask() {
		try {
			// The embedded EXIF thumbnail is tried first. The full image is decoded only when that
			// yields nothing.
			running = true;
			// Try to read metadata
			try {
				metadata = ImageMetadataReader.readMetadata(file);
				if (metadata != null) {
					ExifThumbnailDirectory exifDir = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
					byte[] thumbData = null;
					if (exifDir != null)
						thumbData = exifDir.getByteArray(MetadataExtractorThumbnailLoader.TAG_THUMBNAIL_DATA);
					if (thumbData != null) {
						Image thumbImage = Toolkit.getDefaultToolkit().createImage(thumbData);
						Tracker.trackImage(thumbImage);
						// getWidth(null) returns -1 while an AWT image's size is unknown, so only
						// an image with known, positive dimensions is kept.
						if (thumbImage != null && thumbImage.getWidth(null) > 0 && thumbImage.getHeight(null) > 0) {
							thumb = thumbImage;
						}
					}
					// EXIF image width (0xA002) and height (0xA003) tags, kept in the sub-IFD
					ExifSubIFDDirectory subIfdDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
					if (subIfdDir != null && subIfdDir.containsTag(40962)
							&& subIfdDir.containsTag(40963)) {
						// Width and height stay 0 when these tags are missing, so an EXIF
						// thumbnail can be reported as 0x0.
						width = subIfdDir.getInt(40962);
						height = subIfdDir.getInt(40963);
					}
				}
			} catch (Exception e) {
				// Any error here discards the thumbnail, so the full decode below runs instead.
				thumb = null;
				Message.printError("ThumbnailLoaderTask", "Error while reading thumbnail data : " + e.getMessage());
			}
			if (thumb != null) {
				Message.print("ThumbnailLoaderTask", "Loaded thumbnail (" + width + "x" + height + ")");
			} else {
				// Try to use the image loader
				if (thumb == null) {
					I_ImageReader in = null;
					StandardImage img = null;
					ImageSampleRaster raster = null;
					try {
						// Create the reader
						in = ImageReadManager.read(file.getPath());
						in.open(file.getPath());

						// Get image info
						com.torvibex.tool.image.ImageInfo info = in.getImageInfo(0);
						// Overwrites any size read from EXIF, so width and height describe the
						// full image.
						width = info.getWidth();
						this.height = info.getHeight();

						// Zoom is the smaller of the two fit ratios. For a 4000x3000 image and
						// 350x350, min(0.0875, 0.1167) gives 0.0875.
						MDouble zoom = new MDouble(Math.min( (double) maxWidth / (double) this.width, (double) maxHeight/ (double) this.height ));
						img = in.getImage(0, 0, 0, this.width, this.height, zoom);
						raster = img.grab(0,0,img.getWidth(),img.getHeight());
						thumb = BufferedImages.create(raster, true);
						raster.close();
					} catch (Exception e) {
						Message.printError("ThumbnailLoaderTask", e, "Error loading image. Image corrupt?");
					} finally {
						// Cleanup errors are ignored so they cannot replace the outcome of the
						// load.
						try {
							if(img!=null && raster !=null){
								raster.close();
							}
							if(img!= null){
								img.close(true);
							}
							if (in != null)
								in.close();
						} catch (Exception e) {
						}
					}
				}
				Message.print("ThumbnailLoaderTask", "Generated thumbnail (" + width + "x" + height + ")");
			}
			// Success depends on thumb alone, so a thumbnail whose size is 0x0 still counts as
			// loaded.
			failed = (thumb == null);
		} finally {
			running = false;
			// Runs in finally, so the listener is called on the EDT even when the task failed or
			// threw.
			if (listener != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						listener.taskCompleted(ThumbnailLoaderTask.this);
					}
				});
			}
		}
	}

	/**
	 * Completion listener for the thumbnail loading task.
	 */
	public static interface CompletionListener {

		/**
		 * Called on the EDT when the thumbnail loading task is complete.
		 * 
		 * @param task the completed task
		 */
		public void taskCompleted(ThumbnailLoaderTask task);

	}

}
