package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.panorama.client.util.FuturePanorama;
import com.torvibex.app.ext.panorama.client.util.FuturePanoramaFast;
import com.torvibex.app.ext.panorama.client.util.PanoramaGenerator;
import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * The SpatialViewer class wrapper for panorama photo navigation.
 */
public final class PhotoSpatialViewer implements ImageUpdateListener
{
	// Panorama photo attributes
	public static final String PHOTO_COUNT       = "PhotoCount";
	public static final String RELOAD_PHOTO      = "ReloadPhoto";
	public static final String PANORAMA_PHOTO_DATA = "PanoramaPhotoData"; // PanoramaPhotoData

	// Future Panorama
	public static final String FUTURE_PANORAMA  = "FuturePanorama"; // FuturePanorama
	public static final String FUTURE_PANORAMA_FAST  = "FuturePanoramaFast"; // FuturePanoramaFast
	public static final String CLEAR_ALTERNATIVE_PHOTOS = "ClearAlternativePhotos"; // Boolean
	public static final String UPDATE_ALTERNATIVE_PHOTOS = "UpdateAlternativePhotos"; // Object[2]: CRSCoordinate position, ObjectWrapper[] alternativePhotos
	public static final String FILL_DEPTH_BUFFER_DEFAULT = "FillDepthBufferDefault"; // Boolean

	public static final String NAVIGATION_PLAYING = "NavigationPlaying"; // Boolean: is photo navigation playing or not
	public static final String NAVIGATION_EXIT = "NavigationExit"; // Boolean: should navigation exit at next image

	public static final String IMAGE_DIRECTION = "ImageDirection"; // Boolean

	// =========================================================================

	private Viewer viewer;

	public PhotoSpatialViewer(Viewer viewer)
	{
		this.viewer = viewer;
	}

	/**
	 * Get the spatial viewer.
	 */
	public final Viewer getSpatialViewer()
	{
		return this.viewer;
	}

	/**
	 * Get the spatial viewer identifier.
	 */
	public final int getViewerId()
	{
		// The viewer id is stored as text. A non-numeric id throws NumberFormatException.
		return Integer.parseInt(this.viewer.getViewerId());
	}

	/**
	 * Get the photo data associated with the viewer.
	 */
	public final PanoramaPhotoData getPhotoData()
	{
		// This is null while the property is unset.
		return (PanoramaPhotoData) this.viewer.getProperty(PANORAMA_PHOTO_DATA);
	}

	/**
	 * Set the photo data associated with the viewer.
	 */
	public final void setPhotoData(PanoramaPhotoData newPhotoData)
	{
		this.viewer.setProperty(PANORAMA_PHOTO_DATA, newPhotoData);
	}

	/**
	 * Clear any alternative photos.
	 */
	public final void clearAlternativePhotos()
	{
		this.viewer.setProperty(CLEAR_ALTERNATIVE_PHOTOS, Boolean.TRUE);
	}

	/**
	 * Update the alternative photos shown at the given position.
	 */
	public final void updateAlternativePhotos(CRSCoordinate crsPosition, ObjectWrapper[] alternativePhotos)
	{
		// The array layout is position first, photos second, as documented for
		// UPDATE_ALTERNATIVE_PHOTOS.
		Object[] data = new Object[] { crsPosition, alternativePhotos };

		this.viewer.setProperty(UPDATE_ALTERNATIVE_PHOTOS, data);
	}

	/**
	 * Create a virtual panorama photo image from a planar photo. Only used by
	 * the #activatePhoto method.
	 */
	private PhotoImage createVirtualPanoramaImage() throws Exception
	{
		// Each failed lookup below logs a warning and returns null. activatePhoto then treats the
		// photo as a plain planar photo: it keeps the camera field of view and skips the virtual
		// panorama update.
		ObjectWrapper planarPhoto = getPhoto();

		if (planarPhoto == null) {
			Message.printWarning("PhotoSpatialViewer", "Virtual panorama : No planar photo");

			return null;
		}

		// getPhoto() returns non-null only when photo data exists, so getProject() reads from that
		// same photo data here.
		PhotoProject virtualPanoramaProject = this.getProject().getType().getVirtualPanoramas(planarPhoto);

		if (virtualPanoramaProject == null) {
			Message.printWarning("PhotoSpatialViewer", "Virtual panorama : No photo project");

			return null;
		}

		String planarPhotoId = virtualPanoramaProject.getPhotoGroupId(planarPhoto.asDataSetObject());

		if (planarPhotoId == null) {
			Message.printWarning("PhotoSpatialViewer", "Virtual panorama : No group id");

			return null;
		}

		DataSetObject virtualPanoramaObject = virtualPanoramaProject.findByPhotoId(planarPhotoId);

		if (virtualPanoramaObject == null) {
			Message.printWarning("PhotoSpatialViewer", "Virtual panorama : No dataset object");

			return null;
		}

		String projectLocation = this.getProject().getProjectDirectoryName();
		// Only the first file name of the virtual panorama object is used. The file is looked up
		// under a fixed subfolder of the project directory, with the ".omi" extension.
		String panoramaFileName = projectLocation + "/panorama_planargroups/processed/" + virtualPanoramaProject.getFileNames(virtualPanoramaObject)[0] + ".omi";

		if (!FileSystem.exists(panoramaFileName)) { // If virtual panorama does not exist
            Message.printWarning("PhotoSpatialViewer", "Virtual panorama : No panorama file '" + panoramaFileName + "'");

            return null;
        }

		PhotoImage virtualPanoramaImage = PhotoProject.createPhotoImage(virtualPanoramaObject, new String[] { panoramaFileName }, null);
		// The pixel edits below are made in this buffer, and the buffer is what the method
		// returns.
		PhotoImageBuffer virtualPanoramaBuffer = virtualPanoramaImage.toBuffered();

		// Make texture grayscale
		String processMethod =  Settings.get("ext_mobile_mapping.virtual.panorama.process.method", "gamma");
		// A missing or unparsable setting gives 0.0. Both methods below treat 0 as "use 0.6", so a
		// factor of exactly 0 can never be configured.
		double processFactor =  Numbers.getDouble(Settings.get("ext_mobile_mapping.virtual.panorama.process.factor"), 0.0);

		Message.print("PhotoSpatialViewer", "Processing group panorama using method '" + processMethod + "' and factor " + processFactor);

		int[] rgbData = virtualPanoramaBuffer.getPixelBuffer(0);
		final int w = virtualPanoramaBuffer.getWidth();
		final int h = virtualPanoramaBuffer.getHeight();

		final String method =  processMethod;
		double factor = processFactor;

		// Method names are compared case-insensitively. Any name other than "gamma" or
		// "black-front" returns the panorama with its colors unchanged.
		if (method.equalsIgnoreCase("gamma")) { // Default value: 0.6
			if (factor == 0) {
				factor = 0.6;
			}

			ImageUtil.toGrayscale(rgbData, w, h, ImageUtil.gammaTable256(factor));
		}

		if (method.equalsIgnoreCase("black-front")) { // Default value: 0.6
            ImageUtil.toGrayscale(rgbData, w, h);

            if (factor == 0) {
                factor = 0.6;
            }

            double factorImage = factor;
            double factorBlack = 1 - factorImage;

            // Each pixel is one int in rgbData, so the loop covers exactly w * h entries.
            int size = w * h;

            for (int i = 0; i < size; i++) {
                // Grayscale conversion has already made the three color channels equal, so the low
                // byte alone gives the gray value.
                int valGray = rgbData[i] & 0xFF;

                int valBlack = 0;
                // This blends each gray value toward black, which is 0. With the default factor
                // 0.6, a gray value of 200 becomes (int) (0.6 * 200 + 0.4 * 0) = 120.
                int valF = (int) (factorImage * valGray + factorBlack * valBlack);

                // A factor above 1 can push the result past 255, and a negative factor can push it
                // below 0. The clamp keeps each channel within 0..255.
                if (valF < 0) {
                    valF = 0;
                } else if (valF > 255) {
                    valF = 255;
                }

                // This packs an opaque ARGB pixel with all three channels equal. For example, 120
                // becomes 0xFF787878. Using addition instead of OR gives the same result because,
                // after the clamp, the shifted fields never overlap.
                int valI = 0xFF000000 + (valF << 16) + (valF << 8) + valF;

                rgbData[i] = valI;
            }
        }

		return virtualPanoramaBuffer;
	}

	/**
	 * Activates the photo for panorama viewing.
	 *
	 * @throws Exception Thrown when image cannot be loaded.
	 */
	public final void activatePhoto(boolean planarNorthUp, boolean reloadPhoto) throws Exception
	{
        // Set the photo view position
        CRSCoordinate startViewPosition = this.getPhotoData().getStartViewPosition();
        // The X, Y and Z of these angles are used as pan, tilt and field of view. When the photo
        // data gives none, the viewer's current values are kept.
        OPoint3D startViewAngles = this.getPhotoData().getStartViewAngles();
        String cameraCRS = null;
        OPoint3D cameraPosition = null;

        if (startViewAngles == null) {
            startViewAngles = new OPoint3D(this.viewer.getViewPan(),
            						    this.viewer.getViewTilt(),
            						    this.viewer.getViewFOV(), false);
        }

        // The virtual panorama, in case of a planar photo
		PhotoImage panoramaImage = null;
        double viewRoll = this.viewer.getViewRoll();
        ObjectWrapper photo = this.getPhoto();

        // Get the photo projection
        if (photo != null) {
        	String photoType = this.getProject().getPhotoType(photo);

        	this.viewer.setStereo(false);
        	// When a photo is selected, the stored start view position is discarded and the camera
        	// position comes from the photo. That is why the override below applies only when no
        	// photo is selected.
        	startViewPosition = null;

            // Open the photo
            PhotoImage panoImage = this.getPanoImage();

            // With no image on disk, the position and angles come from the photo projection
            // computed from the photo's metadata.
            if (panoImage == null) {
                Message.print("PhotoSpatialViewer", "No photo image on disk!");

                // The viewer's CRS takes precedence. The photo's local CRS is used only when the
                // viewer has none.
                String defaultLocalCRS = this.viewer.getViewCRS();

                if (defaultLocalCRS == null) {
                    defaultLocalCRS = this.getProject().getType().getPhotoLocalCRS(photo);
                }

                cameraCRS = defaultLocalCRS;

                // Get the photo projection
                PhotoProjection photoProj = this.getProject().getType().getPhotoProjection(null, photo, defaultLocalCRS, false, false, false);

                // Without a projection only the position is known, so the start angles keep their
                // photo-data or viewer values.
                if (photoProj == null) {
                    // Get the photos position and point spatial viewer towards it
                    cameraPosition = this.getProject().getPhotoPosition3(photo, defaultLocalCRS);
                }
                else {
                	if (photoType.equalsIgnoreCase("Planar")) {
                		PhotoProject virtualPanoramaProject = this.getProject().getType().getVirtualPanoramas(photo);

                		if (virtualPanoramaProject == null) {
	                		double pixelSize = Viewer.getPixelSize(500, photoProj.getCamera().getFOV());

	    	                Message.print("PhotoSpatialViewer", "Activating planar photo '" + this.getPhotoId() + "' with projection " + photoProj);

	    	                this.viewer.setFixedProjection(pixelSize, null);
	    				}
	                	else {
	                		Message.print("PhotoSpatialViewer", "Activating planar photo '" + this.getPhotoId() + "' (virtual panorama) with projection " + photoProj);

	    	               	// With a virtual panorama, the planar photo is shown inside a
	    	               	// generated panorama. The viewer therefore gets a fixed position
	    	               	// instead of a fixed projection.
	    	               	this.viewer.setFixedPosition();

	    	               	panoramaImage = this.createVirtualPanoramaImage();
	                	}
	                }
                	else {
                		Message.print("PhotoSpatialViewer", "Activating photo '" + this.getPhotoId() + "'");

                		this.viewer.setFixedPosition();
                		// Non-planar photos are always viewed with zero roll.
                		viewRoll = 0;
                	}

                	if (photoType.equalsIgnoreCase("Planar")) {
                		// The camera's field of view is used unless a virtual panorama was
                		// created, in which case the viewer's current field of view is kept.
                		startViewAngles = new OPoint3D(photoProj.getPan(),
                				photoProj.getTilt(),
                				panoramaImage == null ? photoProj.getCamera().getFOV() : this.viewer.getViewFOV(),
                				false);

                		Message.print("PhotoSpatialViewer", "FORCE NORTH UP : " + planarNorthUp);

                		if (planarNorthUp) {
                			// North up rolls the view by the photo pan. Otherwise roll is zero.
                			viewRoll = photoProj.getPan();
                		} else {
                			viewRoll = 0;
                		}

                		Message.print("PhotoSpatialViewer", "VIEW ROLL = " + viewRoll);

            			Message.print("PhotoSpatialViewer", "Looking at planar photo '" + this.getPhotoId() + "'");
            			Message.print("PhotoSpatialViewer", "Photo pan is " + photoProj.getPan());
            			Message.print("PhotoSpatialViewer", "Photo tilt is " + photoProj.getTilt());
            			Message.print("PhotoSpatialViewer", "Photo roll is " + photoProj.getRoll());

                        cameraPosition = photoProj.getPosition();
                	}
                    else {
                		cameraPosition = photoProj.getPosition();
                	}
                }
            } else {
            	if (photoType.equalsIgnoreCase("Planar")) {
            		PhotoProject virtualPanoramaProject = this.getProject().getType().getVirtualPanoramas(photo);

            		if (virtualPanoramaProject == null) {
                		double pixelSize = Viewer.getPixelSize(500, panoImage.getProjection().getCamera().getFOV());

    	                Message.print("PhotoSpatialViewer", "Activating planar photo '" + this.getPhotoId() + "' with projection " + panoImage.getProjection());

    	                this.viewer.setFixedProjection(pixelSize, null);
    				}
                	else {
                		Message.print("PhotoSpatialViewer", "Activating planar photo '" + this.getPhotoId() + "' (virtual panorama) with projection " + panoImage.getProjection());

    	               	this.viewer.setFixedPosition();

    	               	panoramaImage = this.createVirtualPanoramaImage();
                	}
            	}
            	else {
            		Message.print("PhotoSpatialViewer", "Activating photo '" + this.getPhotoId() + "'");

            		this.viewer.setFixedPosition();
            		viewRoll = 0;
            	}

            	if (photoType.equalsIgnoreCase("Planar")) {
            		PhotoProjection photoProj = panoImage.getProjection();

            		// For planar photos the pan and tilt angles are used
            		startViewAngles = new OPoint3D(photoProj.getPan(),
            				photoProj.getTilt(),
            				panoramaImage == null ? photoProj.getCamera().getFOV() : this.viewer.getViewFOV(),
            				false);

        			Message.print("PhotoSpatialViewer", "FORCE NORTH UP : " + planarNorthUp);

            		if (planarNorthUp) {
            			viewRoll = photoProj.getPan();
            		} else {
            			viewRoll = 0;
            		}

            		Message.print("PhotoSpatialViewer", "VIEW ROLL = " + viewRoll);

        			Message.print("PhotoSpatialViewer", "Looking at planar photo '" + this.getPhotoId() + "'");
        			Message.print("PhotoSpatialViewer", "Photo pan is " + photoProj.getPan());
        			Message.print("PhotoSpatialViewer", "Photo tilt is " + photoProj.getTilt());
        			Message.print("PhotoSpatialViewer", "Photo roll is " + photoProj.getRoll());
            	}

            	PhotoProjection photoProj = panoImage.getProjection();
                cameraCRS = photoProj.getPositionCRS();
                cameraPosition = photoProj.getPosition();
            }
        }

        // This can be non-null only when no photo is selected, because the photo branch above
        // clears it.
        if (startViewPosition != null) {
            cameraCRS = startViewPosition.getCRS();
            cameraPosition = OPoint3D.fromCoordinate(startViewPosition.getCoordinate(), false);
        }

        // Set the photo view position
        this.viewer.setViewPosition(cameraCRS, cameraPosition,
                startViewAngles.getX(), startViewAngles.getY(), viewRoll, startViewAngles.getZ(), false);

        // Zoom to the interesting part of the photo for planar photos
        if (photo != null) {
        	if (this.getProject().getPhotoType(photo).equalsIgnoreCase("Planar")) {
	            // A raster pixel size from the photo data replaces the fixed projection set
	            // earlier in this method.
	            Double pixSize = this.getPhotoData().getViewRasterPixelSize();

	            if (pixSize != null) {
	            	this.viewer.setFixedProjection(pixSize, null);
	            }

	            CRSCoordinate focusPosition = this.getPhotoData().getFocusPosition();

	            if (focusPosition != null) {
	                GestureFocusTo.focusToXYZ(this.viewer, focusPosition.getCRS(), OPoint3D.fromCoordinate(focusPosition.getCoordinate(), false), 0, true);
	            }
        	}
        	else {
        		CRSCoordinate hardFocusPosition = this.getPhotoData().getHardFocusPosition();

        		if (hardFocusPosition != null) {
	                GestureFocusTo.focusToXYZ(this.viewer, hardFocusPosition, 0, true);
	            }
        	}

            double cameraHeight = this.getProject().getCameraHeight();

            // A camera height of 0 means the ground height is left unchanged. Otherwise the ground
            // lies that far below the camera: for example, Z 12.5 with height 2.5 gives 10.
            if (cameraHeight != 0) {
            	this.viewer.setGroundHeight(cameraPosition.getZ() - cameraHeight);
            }
        }

        // Update variables
		if (reloadPhoto) {
			// A reload records the viewer id and does not count as a new photo. PHOTO_COUNT counts
			// only newly activated photos.
			this.viewer.setProperty(RELOAD_PHOTO, this.viewer.getViewerId());
		} else {
			Integer photoCount = (Integer) this.viewer.getProperty(PHOTO_COUNT);

			// The count starts at zero while the property is unset.
			if (photoCount == null) {
				photoCount = 0;
			}

			photoCount += 1;

			this.viewer.setProperty(PHOTO_COUNT, photoCount);
		}

		// Do update the virtual panorama
		if (panoramaImage != null) {
			// The position is copied onto the generated panorama only here, once cameraPosition
			// and cameraCRS hold their final values, including any start view position override.
			panoramaImage.getProjection().setPosition(cameraPosition);
			panoramaImage.getProjection().setPositionCRS(cameraCRS);

    		this.getPhotoData().setVirtualPanorama(panoramaImage);
			this.getPhotoData().setNearbyVirtualPlanarPhotos();
    	}

		this.viewer.getViewComponent().render(true);
		this.viewer.setProperty("Viewing", Boolean.TRUE);
	}

	/**
	 * Activate the panorama photo for panorama viewing.
	 */
	public final void activatePanoramaPhoto() throws Exception
	{
		Message.print("PhotoSpatialViewer", "Activating panorama photo '" + this.getPhotoId() + "'");

		// Set the photo view position
        OPoint3D startViewAngles = this.getPhotoData().getStartViewAngles();

        if (startViewAngles == null) {
            startViewAngles = new OPoint3D(this.viewer.getViewPan(),
					            			this.viewer.getViewTilt(),
					            			this.viewer.getViewFOV(), false);
        }

        // Get the photo position and projection
        PhotoProjection photoProj = this.getPanoImage().getProjection();
        // A panorama image must already be loaded here. Roll is always set to 0, and every call
        // counts as a new photo.
        String photoCRS = photoProj.getPositionCRS();
        OPoint3D photoPosition = photoProj.getPosition();

        this.viewer.setStereo(false);
		this.viewer.setFixedPosition();

        // Set the photo view position
        this.viewer.setViewPosition(photoCRS, photoPosition,
                startViewAngles.getX(), startViewAngles.getY(), 0.0, startViewAngles.getZ(), false);

		// Set the ground height
        double cameraHeight = this.getProject().getCameraHeight();

        if (cameraHeight != 0) {
        	this.viewer.setGroundHeight(photoPosition.getZ() - cameraHeight);
        }

        // Update variables
		Integer photoCount = (Integer) this.viewer.getProperty(PHOTO_COUNT);

		if (photoCount == null) {
			photoCount = 0;
		}

		photoCount += 1;

		this.viewer.setProperty(PHOTO_COUNT, photoCount);
		this.viewer.setProperty("Viewing", Boolean.TRUE);
	}

	/**
	 * Resets the viewing angles to the original photo.
	 */
	public final void resetViewingAngles() throws Exception
	{
		ObjectWrapper photo = this.getPhoto();

		if (photo == null) {
			return;
		}

    	if (this.getProject().getPhotoType(photo).equalsIgnoreCase("Planar")) {
    		// Planar photos need a loaded panorama image here to read the camera field of view.
    		double pixSize = Viewer.getPixelSize(500, this.getPanoImage().getProjection().getCamera().getFOV());

    		// Zoom to the interesting part of the photo (for planar photos)
    		Message.print("PhotoSpatialViewer", "Resetting planar photo '" + this.getPhotoId() + "'");

	        this.viewer.setFixedProjection(pixSize, null);
    	}
    	else {
    		Message.print("PhotoSpatialViewer", "Resetting panorama photo '" + this.getPhotoId() + "'");

    		// This keeps the current pan and resets the other two view angles to 0 and 90.
    		this.viewer.setViewAngles(this.viewer.getViewPan(), 0, 90);
    	}

		this.viewer.getViewComponent().render(true);
	}

	/**
	 * Get the photo project.
	 */
	public final Project getProject()
	{
		if (this.getPhotoData() == null) {
			return null;
		}

		return this.getPhotoData().getProject();
	}

	/**
	 * Get the selected photo.
	 */
	public final ObjectWrapper getPhoto()
	{
		if (this.getPhotoData() == null) {
			return null;
		}

		return this.getPhotoData().getPhoto();
	}

	/**
	 * Get the selected photos identifier.
	 */
	public final String getPhotoId()
	{
		if (this.getPhotoData() == null) {
			return null;
		}

		return this.getPhotoData().getPhotoId();
	}

	/**
	 * Get the nearby photos.
	 */
	public final ObjectWrapper[] getNearbyPhotos()
	{
		if (this.getPhotoData() == null) {
			// An empty array is returned instead of null when there is no photo data.
			// moveWhenPlaying relies on this for its length check.
			return new ObjectWrapper[0];
		}

		return this.getPhotoData().getNearbyPhotos();
	}

	/**
	 * Get the photo image for the selected photo.
	 */
	public final PhotoImage getPanoImage()
	{
		if (this.getPhotoData() == null) {
			return null;
		}

		return this.getPhotoData().getPanoImage();
	}

	/**
	 * Get the point cloud layer for the spatial viewer.
	 */
	public final PointCloudLayer getPointCloudLayer()
	{
		// The cast through the raw type reads the viewport layers as Layer. The first matching
		// layer is returned.
		for (Layer layer : (ArrayList<Layer>) (ArrayList) this.viewer.getViewportLayers()) {
			if (layer instanceof PointCloudLayer) {
				return (PointCloudLayer) layer;
			}
		}

		return null;
	}

	/**
	 * Get the trajectory layer for the spatial viewer.
	 */
	public final LayerTrajectory getTrajectoryLayer()
	{
		for (Layer layer : (ArrayList<Layer>) (ArrayList) this.viewer.getViewportLayers()) {
			if (layer instanceof LayerTrajectory) {
				return (LayerTrajectory) layer;
			}
		}

		return null;
	}

	/**
	 * Get the panorama layer for the spatial viewer.
	 */
	public final LayerPanorama getPanoramaLayer()
	{
		for (Layer layer : (ArrayList<Layer>) (ArrayList) this.viewer.getViewportLayers()) {
			if (layer instanceof LayerPanorama) {
				return (LayerPanorama) layer;
			}
		}

		return null;
	}

	/**
	 * Tells whether the spatial viewer has a point cloud layer (true) or not (false).
	 */
	public final boolean hasPointCloud()
	{
		for (Layer layer : (ArrayList<Layer>) (ArrayList) this.viewer.getViewportLayers()) {
			if (layer instanceof PointCloudLayer) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the photo panorama loader associated with the spatial viewer.
	 */
	public final FuturePanorama getFuturePanorama()
	{
		return (FuturePanorama) this.viewer.getProperty(FUTURE_PANORAMA);
	}

	/**
	 * Set the photo panorama loader associated with the spatial viewer.
	 */
	public final void setFuturePanorama(FuturePanorama newFuturePanorama)
	{
		this.viewer.setProperty(FUTURE_PANORAMA, newFuturePanorama);
	}

	/**
	 * Get the fast panorama loader associated with the spatial viewer.
	 */
	public final FuturePanoramaFast getFuturePanoramaFast()
	{
		return (FuturePanoramaFast) this.viewer.getProperty(FUTURE_PANORAMA_FAST);
	}

	/**
	 * Set the fast panorama loader associated with the spatial viewer.
	 */
	public final void setFuturePanoramaFast(FuturePanoramaFast newFuturePanorama)
	{
		this.viewer.setProperty(FUTURE_PANORAMA_FAST, newFuturePanorama);
	}

	/**
	 * Is navigation playing?
	 */
	public final boolean isNavigationPlaying()
	{
		// Unboxing throws NullPointerException if the property was never set.
		return ((Boolean) this.viewer.getProperty(NAVIGATION_PLAYING)).booleanValue();
	}

	/**
	 * Set if navigation is playing or not.
	 */
	public final void setNavigationPlaying(boolean value)
	{
		this.viewer.setProperty(NAVIGATION_PLAYING, value);
	}

	/**
	 * Set if navigation should exit at the next image.
	 */
	public final void setNavigationExit(boolean value)
	{
		this.viewer.setProperty(NAVIGATION_EXIT, value);
	}

	/**
     * The image has been updated.
     */
	@Override
	public final void updatedImage()
	{
		// The view component can be null, in which case nothing is rendered.
		if (this.viewer.getViewComponent() != null) {
			this.viewer.getViewComponent().render(true);
		}
	}

	/**
	 * Calculate the view angles for the new photo. This only makes any sense if
	 * the new photo is located at the same position as the old photo.
	 */
	public final OPoint3D calculateViewAngles(ObjectWrapper oldPhoto, ObjectWrapper newPhoto)
	{
		// A null is returned when either photo is missing. The caller passes it on to startLoading
		// as the view angles.
		if (oldPhoto == null || newPhoto == null) {
			return null;
		}

		DataSetObject oldObject = new DataSetObject(oldPhoto.getDataSet(), oldPhoto.getModelDefinition(), oldPhoto.getObject());
		DataSetObject newObject = new DataSetObject(newPhoto.getDataSet(), newPhoto.getModelDefinition(), newPhoto.getObject());

		double oldAbsPan = PhotoProject.getAbsolutePan(oldObject);
		double newAbsPan = PhotoProject.getAbsolutePan(newObject);

		// The pan shifts by the difference in absolute pan between the two photos. For example, an
		// old pan of 30, a new pan of 50 and a view pan of 10 give 30. The result is not wrapped
		// into a range, so 350 - 10 + 30 gives 370.
		double pan = newAbsPan - oldAbsPan + this.viewer.getViewPan();

		// Create new view angles
		OPoint3D viewAngles = new OPoint3D(pan,
										this.viewer.getViewTilt(),
										this.viewer.getViewFOV(), false);

		return viewAngles;
	}

	/**
	 * Start loading the given photo.
	 */
	public final boolean startLoading(Project project, PanoramaPhotoData photoData, ObjectWrapper newPhoto,
				Boolean firstPhoto, OPoint3D viewAngles, boolean loadCountWise)
	{
		// Set the cursor to be busy while loading the photo
		CursorManager.setBusyCursor();

		// Prepare the photo parameters
		PanoramaGenerator generator = new PanoramaGenerator();

		generator.showPhoto(photoData.getDataType(), project, newPhoto, this);

		// Prepare the new photo to be activated when ready
		FuturePanorama nextPhoto = new FuturePanorama(this.viewer, generator,
				firstPhoto, viewAngles, loadCountWise);

		// The loader is stored in the viewer before loading starts and replaces any previous
		// loader. The busy cursor set above is not reset in this method, and the result is always
		// true.
		this.setFuturePanorama(nextPhoto);

		// Start loading the photo
		nextPhoto.startLoading();

		return true;
	}

    /**
     * Move the viewer the count photo spaces forward or backwards. Count
     * should be non-negative. Return false if reaching the end.
     *
     * @throws Exception When an error occurred.
     */
    public final boolean moveWhenPlaying(boolean backward, int count) throws Exception
    {
    	Project project = this.getProject();

    	// No project
    	if (project == null) {
    		return false;
    	}

    	PanoramaPhotoData photoData = this.getPhotoData();

    	// No navigation data
    	if (photoData == null) {
    		return false;
    	}

    	ObjectWrapper currentPhoto = this.getPhoto();

    	// No photo selected
    	if (currentPhoto == null) {
    		return false;
    	}

    	ObjectWrapper[] nearbyPhotos = this.getNearbyPhotos();

    	// No nearby photos
    	if (nearbyPhotos.length == 0) {
    		return false;
    	}

    	ObjectWrapper nextPhoto;

    	// Backward moves pass the count negated. Each earlier check returns false without starting
    	// a load.
    	if (backward) {
    		nextPhoto = project.getSequencePhoto(currentPhoto, nearbyPhotos, -count);
    	} else {
    		nextPhoto = project.getSequencePhoto(currentPhoto, nearbyPhotos, count);
    	}

    	// No more photos
    	if (nextPhoto == null) {
    		return false;
    	}

    	// Calculate new view angles
    	OPoint3D viewAngles = this.calculateViewAngles(currentPhoto, nextPhoto);

    	return this.startLoading(project, photoData, nextPhoto, false, viewAngles, false);
    }

	/**
	 * Reload the current photo, while zooming to the given position.
	 */
	public final void reloadPhoto(CRSCoordinate coord, Double viewZoom, boolean keepZoom,
			boolean isMove) throws Exception
	{
		if (this.getPhoto() == null) {
			return;
		}

		// Prepare the photo parameters
		PanoramaGenerator generator = new PanoramaGenerator();

		generator.showPhoto(this.getPhotoData().getDataType(), this.getProject(), this.getPhoto(), this);

		// Prepare the new photo to be activated when ready
		FuturePanorama newPhoto = new FuturePanorama(this.viewer, generator,
				null, null, null, coord, null, viewZoom, keepZoom, true, isMove, null, false);

		this.setFuturePanorama(newPhoto);

		// Start loading the photo
		newPhoto.startLoading();
	}

	/**
	 * Show the new marker position (converted to the view's CRS) in the TorviBex
	 * view. Makes a pan to the new position if moved outside current view.
	 */
	public static boolean showPhotoMarkerInTorviBex(I_ViewportComponent viewComp,
			String markerCRS, Coordinate marker)
	{
		// True is returned only when the view was actually panned. A missing component, no system
		// area, a 3D view, invalid bounds, a marker already in view, or any exception all give
		// false.
		if (viewComp == null) {
			return false;
		}

		try
		{
			ViewDefinition viewDef = viewComp.getViewport().getViewDefinition();

			// Is there system area data in the viewed data set?
			if (!viewDef.hasSystemArea()) {
				return false;
			}

			// Do we have a two-dimensional data set?
			if (viewDef.is3D()) {
				return false;
			}

			SpatialBounds viewBounds = viewDef.getWorkSet().getSpatialBounds();

			if (!viewBounds.isValid()) {
				return false;
			}

			// Transform the geometry to be shown to view coordinates
			Coordinate coordView = ViewTransform.dataSetToViewCoordinate(marker,
					ViewTransform.create(markerCRS, viewDef.getCRS()));

			// Already in view? Then do not perform a pan
			if (viewBounds.containsXY(coordView.getX(), coordView.getY())) { // Contains only x & y!
				return false;
			}

			// Pan the view to the marker position
			viewDef.setPointSystemArea(coordView.getX(), coordView.getY(),
					viewDef.getScale(), viewDef.getOrientation());

			// The edited view definition is written back so the viewport uses it, and then the
			// component is repainted. The pan keeps the current scale and orientation.
			viewComp.getViewport().setViewDefinition(viewDef);
			viewComp.getComponent().repaint();

			return true;
		}
		catch (Exception e)
		{
			Message.printError("PhotoSpatialViewer", e, "Error while panning to show the new photo location");

			return false;
		}
	}

	/**
	 * Should the depth buffer be filled by default. The default is true.
	 */
	public static boolean getFillDepthBufferDefault(Viewer viewer)
	{
		Boolean fillDepthBuffer = (Boolean) viewer.getProperty(FILL_DEPTH_BUFFER_DEFAULT);

		// While the property is unset, the default is true.
		return fillDepthBuffer == null ? true : fillDepthBuffer.booleanValue();
	}

	/**
	 * Set if the depth buffer be filled by default.
	 */
	public static void setFillDepthBufferDefault(Viewer viewer, boolean fillDepthBuffer)
	{
		viewer.setProperty(FILL_DEPTH_BUFFER_DEFAULT, fillDepthBuffer ? Boolean.TRUE : Boolean.FALSE);
	}
}
