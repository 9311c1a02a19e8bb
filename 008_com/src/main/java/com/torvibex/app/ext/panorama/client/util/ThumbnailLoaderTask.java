/*
 * Loads one thumbnail for a file and, when the viewers hold an alternative photo or forward
 * intersection couple with a focus coordinate, re-renders it through that photo's projection so
 * the view turns toward the focus. runTask picks the source: paths ending in ".omi" come from the
 * shared ThumbnailCache, and other files are decoded and downscaled by an image reader. Both paths
 * then run the same chain of checks on the project, the panorama viewer and the photo viewer
 * reached through the AlternativeThumbnailProvider, and return the plain thumbnail at the first
 * missing piece. The result is kept in the task, and the completion listener is told later on the
 * Swing event thread.
 */
package com.torvibex.app.ext.panorama.client.util;

import com.drew.metadata.Metadata;
import com.torvibex.app.ext.panorama.client.MappingSidebar;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailUser;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.cache.ThumbnailCache;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.task.Task;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Class designed to handle the loading/wiring of a given thumbnail.<br>
 * The class should be used to load the thumbnail in a dedicated thread.
 */
public class ThumbnailLoaderTask implements Task {

    /**
     * Interface for reporting the completion of a task.
     */
    public interface CompletionListener {

        /**
         * Called on the Swing event dispatch thread after runTask has ended, whether the load
         * succeeded or not; by then getThumb and isFailed hold the outcome.
         */
        public void taskCompleted(ThumbnailLoaderTask task);
    }

    private File file;
    private String uniqueValue;
    private I_ThumbnailUser user;
    private int requestedWidth;
    private int requestedHeight;
    /**
     * Set to true when runTask starts and back to false in its finally block, so it reads true
     * only while a load is in progress.
     */
    private boolean running;
    /**
     * Only assigned after a loader has returned, so it mirrors whether thumb ended up null.
     */
    private boolean failed;
    /**
     * Stays null until runTask finishes, and also stays null when loading or projecting failed.
     */
    private Image thumb;
    /**
     * May be null, in which case runTask notifies nobody.
     */
    private CompletionListener listener;
    /**
     * Supplies the mapping sidebar and photo list that are consulted after the image is loaded to
     * find an alternative photo or couple.
     */
    private AlternativeThumbnailProvider provider;

    /**
     * Create a new loading task. (Nothing will be done until the task is
     * run asynchronously)
     *
     * @param provider - the provider of the sidebar and photo list.
     * @param file - the file to get the thumbnail from
     * @param uniqueValue - the value used to look up the alternative couple.
     * @param user - the interface to call when the thumbnail is loaded.
     * @param requestedWidth - the max width the thumbnail is required to have.
     * @param requestedHeight - the max height the thumbnail is required to have.
     */
    public ThumbnailLoaderTask(AlternativeThumbnailProvider provider, File file, String uniqueValue, I_ThumbnailUser user, int requestedWidth, int requestedHeight) {
        // Only stores the arguments; no file access happens until runTask is called.
        this.provider = provider;
        this.file = file;
        this.uniqueValue = uniqueValue;
        this.user = user;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    /**
     * Associate a completion listener to this task.
     *
     * @param listener
     */
    public void setCompletionListener(CompletionListener listener) {
        // The listener is read when runTask finishes, so it has to be set before the task runs to
        // receive the notification.
        this.listener = listener;
    }

    /**
     * Return the file associated to this task.
     *
     * @return
     */
    public File getFile() {
        return file;
    }
    
    /**
     * Returns the unique value used to look up the alternative
     * forward intersection couple.
     * 
     * @return 
     */
    public String getUniqueValue() {
        return this.uniqueValue;
    }

    /**
     * Return the user associated to this task.
     *
     * @return
     */
    public I_ThumbnailUser getUser() {
        return user;
    }

    /**
     * Return the loaded thumbnail.
     *
     * @return
     */
    public Image getThumb() {
        return thumb;
    }

    /**
     * Return the width of the loaded thumbnail (always 0).
     *
     * @return
     */
    public int getWidth() {
        // Constant regardless of the loaded image; callers needing the size must read it from
        // getThumb.
        return 0;
    }

    /**
     * Return the height of the loaded thumbnail (always 0).
     *
     * @return
     */
    public int getHeight() {
        // Constant regardless of the loaded image, like getWidth.
        return 0;
    }

    /**
     * Return the metadata associated to this task (always null).
     *
     * @return
     */
    public Metadata getMetadata() {
        return null;
    }

    /**
     * Return if the task has failed.
     *
     * @return
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Return if this task is running.
     *
     * @return
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Fills thumb and failed, then schedules the listener callback; the loading itself runs on the
     * calling thread.
     */
    @Override
    public void runTask() {
        try {
            running = true;
            // The suffix test is case-sensitive, so a path ending in ".OMI" goes through
            // readThumbnail instead of the cache.
            if (file.getAbsolutePath().endsWith(".omi")) {
                //using cache for .omi files
                 this.thumb = getCachedThumbnail(provider, file, uniqueValue);
            }
            else {
                //reading the image file otherwise
               this.thumb = readThumbnail(provider, file, uniqueValue, requestedWidth, requestedHeight);
            }
            // Both loaders catch their own exceptions and return null, so an error in either of
            // them ends up here as failed == true.
            failed = this.thumb == null;
        } finally {
            // Done in finally so the running flag is cleared and the listener is scheduled even if
            // an unchecked exception leaves the try block.
            running = false;
            if (listener != null) {
                // invokeLater defers the callback to the event dispatch thread, so the listener
                // runs after runTask has returned and can touch Swing components.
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
     * Renders the thumbnail through the photo projection of the given photo,
     * oriented towards the given focus coordinate.
     * @param pano
     * @param localProject
     * @param photoSource
     * @param thumbnail
     * @param reorder
     * @param focusCoord
     */
    private static BufferedImage renderProjectedThumbnail(IPanoramaViewer pano, LocalProject localProject, ObjectWrapper photoSource,
            BufferedImage thumbnail, boolean reorder, CRSCoordinate focusCoord) {
        // Every step sits in this try, so any exception, including the unrecognised camera type
        // below, is logged and gives null; the caller then returns null rather than the
        // unprojected thumbnail.
        try {
            int thumbnailWidth = thumbnail.getWidth();
            int thumbnailHeight = thumbnail.getHeight();

            //Plane CRS
            PhotoProjection photoProjection = localProject.getPhotoProjection(null, photoSource, null, false, reorder);
            // Builds a CRS from the photo's position CRS and position; the resized projection is
            // transformed into it further down.
            String metricCRS = LocalGeoGraphicPlane.createMetricCRS(photoProjection.getPositionCRS(), photoProjection.getPosition().getCoordinate());

            //Resizing photo camera
            PhotoCamera photoCamera = photoProjection.getCamera();
            PhotoCamera newPhotoCamera;
            // The camera is resized through the result of copy() rather than through the camera
            // held by the project's projection.
            if (photoCamera instanceof PlanarCamera) {
                PlanarCamera planarCamera = (PlanarCamera) photoCamera;
                PlanarCamera newPlanarCamera = planarCamera.copy();
                //scaling the pixel size to the new width
                double scale = newPlanarCamera.getWidth() / thumbnailWidth;
                newPlanarCamera.setPixelSize(newPlanarCamera.getPixelSize() * scale);
                newPlanarCamera.setWidth(thumbnailWidth);
                newPlanarCamera.setHeight(thumbnailHeight);
                newPhotoCamera = newPlanarCamera;
            } else if (photoCamera instanceof PanoramaCamera) {
                PanoramaCamera panoramaCamera = (PanoramaCamera) photoCamera;
                PanoramaCamera newPanoramaCamera = panoramaCamera.copy();
                // A panorama camera only gets the new dimensions; no pixel size is adjusted.
                newPanoramaCamera.setWidth(thumbnailWidth);
                newPanoramaCamera.setHeight(thumbnailHeight);
                newPhotoCamera = newPanoramaCamera;
            } else {
                // Any camera type other than planar or panorama ends here and is turned into a
                // null result by the catch below.
                throw new RuntimeException("ThumbnailLoaderTask: Failed to resize photo camera: unrecognized type.");
            }

            // Rebuilds the projection around the resized camera with the same position CRS and
            // vehicle and mount frames, then moves it into the CRS built above.
            photoProjection = new PhotoProjection(newPhotoCamera, photoProjection.getPositionCRS(),
                    photoProjection.getVehicleFrame(), photoProjection.getCameraMountFrame()).transformToCRS(metricCRS);

            ViewProjection viewProjection = null;

            // Panorama case: a perspective view is cut out of the panorama instead of showing the
            // whole image.
            if (photoProjection.getCamera() instanceof PanoramaCamera) {
                // Same helper the planar branch calls with the camera's FOV; here the second
                // argument is the fixed value 90.
                double pixelSize = MapViewer.getPixelSize(thumbnailWidth, 90);
                // The principal point is the thumbnail centre, e.g. (100, 50) for a 200 by 100
                // thumbnail.
                final ViewRasterPerspective perspective = new ViewRasterPerspective(1.0, thumbnailWidth, thumbnailHeight,
                        0.5 * thumbnailWidth, 0.5 * thumbnailHeight, pixelSize);

                //Create the projection
                viewProjection = new ViewProjection(
                        photoProjection.getPosition(),
                        photoProjection.getPositionCRS(),
                        photoProjection.getPan(),
                        photoProjection.getTilt(),
                        photoProjection.getRoll(),
                        perspective);

                // Without a z component the focus only sets the pan toward it while tilt and roll
                // are kept; with z present focusTo aims at the full 3D point. Both callers check
                // focusCoord for null before calling.
                if (focusCoord.getCoordinate().getComponent("z") == null) {
                    CRSCoordinate coordA1S = focusCoord.transformTo(viewProjection.getCRS());
                    OPoint3D focus = OPoint3D.fromCoordinate(coordA1S.getCoordinate(), true);
                    viewProjection = viewProjection.changeAngles(
                            ViewProjection.getPanAngle(focus.subtract(viewProjection.getOrigin())),
                            viewProjection.getTilt(),
                            viewProjection.getRoll());
                } else {
                    viewProjection = viewProjection.focusTo(
                            OPoint3D.fromCoordinate(focusCoord.transformTo(viewProjection.getCRS()).getCoordinate(), false));
                }

            }

            // Planar case: the view keeps the photo's own position, pan and tilt, and is then
            // shifted so the focus point sits at the centre.
            if (photoProjection.getCamera() instanceof PlanarCamera) {
                double roll = 0;
                MoMaDataType type = pano.getProjectDataType();
                boolean fitToNorth = false;
                if (type != null) {
                    fitToNorth = type.canRotatePlanarImageNorthUp();
                }
                // When the project data type allows it, the roll takes the photo's pan angle;
                // otherwise roll stays 0.
                if (fitToNorth) {
                    roll = photoProjection.getPan();
                }
                // With a focal of 1.0 the pixel size from the camera FOV alone sets how view-plane
                // coordinates map to pixels.
                double scaleFactor = 1.0;
                double focal = scaleFactor;
                ViewRasterPerspective raster = new ViewRasterPerspective(focal, thumbnailWidth, thumbnailHeight, 
                        0.5 * thumbnailWidth, 0.5 * thumbnailHeight, MapViewer.getPixelSize(thumbnailWidth, photoProjection.getCamera().getFOV()));
                //Create the projection
                viewProjection = new ViewProjection(
                        photoProjection.getPosition(),
                        photoProjection.getPositionCRS(),
                        photoProjection.getPan(),
                        photoProjection.getTilt(),
                        roll,
                        raster
                );

                // Always true for both callers, since they return the plain thumbnail before this
                // method when no focus coordinate exists.
                if (focusCoord != null) {
                    OPoint3D focus = OPoint3D.fromCoordinate(
                            focusCoord.transformTo(viewProjection.getCRS()).getCoordinate(), true);

                    // The view-space result is written back into the same point.
                    viewProjection.worldToView(focus, focus);
                    // A focus at or behind the camera (z <= 0) leaves the raster centred.
                    if (focus.getZ() > 0) {
                        double focalLength = raster.getFocal();
                        // Perspective divide onto the focal plane; the pixel conversion below
                        // negates y so that up in view space becomes up in the image.
                        focus._scale(focalLength / focus.getZ());
                        double pixelSize = raster.getPixelSize();
                        double xView = focus.getX() / pixelSize;
                        double yView = -focus.getY() / pixelSize;
                        int iXView = (int) Math.round(xView);
                        int iYView = (int) Math.round(yView);
                        //Adjust the origin
                        raster = new ViewRasterPerspective(focal, thumbnailWidth, thumbnailHeight,
                                0.5 * thumbnailWidth - iXView, 0.5 * thumbnailHeight - iYView, pixelSize);
                        viewProjection.setRaster(raster);
                    }
                }
            }

            ColorBuffer colorBuffer;
            // The thumbnail's pixels become the single source band of the photo image buffer
            // rendered through the resized projection.
            IntBufferImage buffer = new IntBufferImage(thumbnail);
            int[] thumbBuffer = buffer.getIntBuffer();
            PhotoImageBuffer photoImageBuffer = new PhotoImageBuffer(
                    new int[][]{thumbBuffer},
                    photoProjection);

            //Render image
            photoImageBuffer.setPixelInterpolationMethod(1);
            // The output buffer has the thumbnail's own size, so the rendered image keeps the
            // input dimensions.
            colorBuffer = new ColorBuffer(new int[thumbnailWidth * thumbnailHeight], thumbnailWidth, thumbnailHeight, 0, 0);
            photoImageBuffer.render(viewProjection, colorBuffer);
            return colorBuffer.getImageARGB();
        } catch (Exception ex) {
            Message.printError("ThumbnailLoaderTask", "Error while reading thumbnail data : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads a scaled thumbnail from the image file and, when an alternative
     * photo or couple is available, renders it through its projection.
     * uniqueValue can be null.
     * @param provider
     * @param file
     * @param uniqueValue
     * @param requestedWidth
     * @param requestedHeight
     * @return 
     */
    private static BufferedImage readThumbnail(AlternativeThumbnailProvider provider, File file, String uniqueValue,
            int requestedWidth,  int requestedHeight) {
        // Started as null so the finally block closes only what was actually opened.
        I_ImageReader reader = null;
        StandardImage image = null;
        ImageSampleRaster data = null;
        try {

            reader = ImageReadManager.read(file.getPath());
            reader.open(file.getPath());

            //Compute the required scale.
            ImageInfo imageInfo = reader.getImageInfo(0);
            int originalWidth = imageInfo.getWidth();
            int originalHeight = imageInfo.getHeight();
            // Taking the larger ratio makes the result cover both requested sizes: a 4000 by 3000
            // image with 200 by 200 requested gives max(0.05, 0.0667), about 267 by 200.
            double scale = Math.max((double) requestedWidth / originalWidth, (double) requestedHeight / originalHeight);

            //Loading the image
            image = reader.getImage(0, 0, 0, originalWidth, originalHeight, new MDouble(scale));

            // Grabs the whole downscaled image as one raster and turns it into a BufferedImage.
            data = image.grab(0, 0, image.getWidth(), image.getHeight());
            BufferedImage thumbnail = BufferedImages.create(data, true);
            data.close();
            
            // From here on the plain thumbnail is the fallback returned at each missing piece: no
            // project, a non-local project, no couple, no photo viewer, no focus or no alternative
            // photo.
            IPanoramaViewer pano = provider.getMappingSidebar().getPanoramaViewer();
            Project project = MappingSidebar.getProject(pano);
            if (project == null){
                return thumbnail;
            }
            if (!(project.getType() instanceof LocalProject)){
                return thumbnail;
            }
            LocalProject localProject = (LocalProject) project.getType();
            // With alternative couples the first photo of the couple and the panorama viewer's
            // focus are used; otherwise the photo viewer supplies the focus and the alternative
            // photo for this file.
            if (pano.hasAlternativeCouples()) {
                ForwardIntersectionCouple couple = MappingSidebar.getAlternativeCouple(pano, uniqueValue);
                if (couple == null){
                    return thumbnail;
                }
                CRSCoordinate focusCoord = pano.getFocusCoordinateAlternativeCouple();
                if (focusCoord == null){
                    return thumbnail;
                }
                // reorder is false for thumbnails decoded from the file itself and true for cached
                // ones in getCachedThumbnail.
                return renderProjectedThumbnail(pano, localProject, couple.getPhoto1(), thumbnail, false, focusCoord);
            }
            else {
                PhotoList photoList = provider.getPhotoList();
                IPhotoViewer pv = provider.getMappingSidebar().getPhotoViewer(photoList);
                if (pv == null) {
                    return thumbnail;
                }
                CRSCoordinate alternativeCoord = pv.getAlternativeFocusCoordinate();
                if (alternativeCoord == null){
                    return thumbnail;
                }
                ObjectWrapper photo = MappingSidebar.getAlternativePhoto(project, pv, file);
                if (photo == null){
                    return thumbnail;
                }
                else {
                    return renderProjectedThumbnail(pano, localProject, photo, thumbnail, false, alternativeCoord);
                }               
            }
           
        } catch (Exception e) {
            // Any failure while reading or looking up the alternative gives null, which runTask
            // records as failed.
            Message.printError("ThumbnailLoaderTask", e, "Error loading image. Image corrupt?");
            return null;
        } finally {
                // Closing errors are swallowed so they cannot replace the value already being
                // returned.
                try {
                    if (image != null && data != null){
                        data.close();
                    }
                    if (image != null) {
                        image.close(true);
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {                                           
                }                
            }
        }
    

    /**
     * Return, if any, the cached thumbnail of the provided file, rendered
     * through the alternative projection when available.
     *
     * @param provider
     * @param file
     * @param uniqueValue
     * @return
     */
    private static BufferedImage getCachedThumbnail(AlternativeThumbnailProvider provider, File file, String uniqueValue) {
        // A null file gives null without touching the cache, so runTask marks the task failed.
        if (file == null) {
            return null;
        }
        try {
            String absolutePath = file.getAbsolutePath();
            // The cache is keyed by the absolute path, the same string runTask tested for the
            // ".omi" suffix.
            BufferedImage thumbnail = ThumbnailCache.INSTANCE.getThumbnail(absolutePath);

            IPanoramaViewer pano = provider.getMappingSidebar().getPanoramaViewer();
            Project project =  MappingSidebar.getProject(pano);
            if (project == null){
                return thumbnail;
            }
            if (!(project.getType() instanceof LocalProject)){
                return thumbnail;
            }
            LocalProject localProject = (LocalProject) project.getType();
            // Same decision chain as readThumbnail; the difference is that the projection is built
            // with reorder set to true.
            if (pano.hasAlternativeCouples()) {
                ForwardIntersectionCouple couple = MappingSidebar.getAlternativeCouple(pano, uniqueValue);
                if (couple == null){
                    return thumbnail;
                }
                CRSCoordinate focusCoord = pano.getFocusCoordinateAlternativeCouple();
                if (focusCoord == null){
                    return thumbnail;
                }
                return renderProjectedThumbnail(pano, localProject, couple.getPhoto1(), thumbnail, true, focusCoord);
            }
            else {
                PhotoList photoList = provider.getPhotoList();
                IPhotoViewer pv =  provider.getMappingSidebar().getPhotoViewer(photoList);
                if (pv == null) {
                    return thumbnail;
                }
                CRSCoordinate alternativeFocusCoordinate = pv.getAlternativeFocusCoordinate();
                if (alternativeFocusCoordinate == null){
                    return thumbnail;
                }
                ObjectWrapper alternativePhoto = MappingSidebar.getAlternativePhoto(project, pv, file);
                if (alternativePhoto == null){
                    return thumbnail;
                }
                else {
                    return  renderProjectedThumbnail(pano, localProject, alternativePhoto, thumbnail, true, alternativeFocusCoordinate);
                }
            }
            
        } catch (Exception ex) {
            // Errors from the cache or from the viewer lookups are logged and give null, which
            // runTask records as failed.
            Message.printError("ThumbnailLoaderTask", "Error while reading thumbnail data : " + ex.getMessage());
            return null;
        }
    }

}
