/*
 * Builds and drives one photo or point-cloud view inside the panorama viewer. The constructor
 * wires a Viewer, its overlays, toolbar buttons, popup menu items and mouse functions, then starts
 * loading the first photo or start position through a FuturePanorama. Most per-view state lives in
 * Viewer properties (PanoramaPhotoData, ImageDirection, NavigationPlaying, NavigationExit), and
 * propertyChanged watches them to refresh button images, the toolbar layout and the sidebar. Every
 * button and menu click arrives in actionPerformed, which dispatches to navigation (stepImage,
 * stepIntoPanorama, toPointCloud), playback, point cloud toggling and view-mode switches. The same
 * instance also answers measurement, overlay-restriction, hover-preference and render callbacks,
 * while updateToolBar, updateModeButtons and refreshPointCloudLayers recompute button and layer
 * state after each change.
 */
package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.client.action.PanoramaPlayAction;
import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.app.ext.panorama.client.overlay.NavigationPlanarOptionsOverlay;
import com.torvibex.app.ext.panorama.client.overlay.ParameterDynamicOverlay;
import com.torvibex.app.ext.panorama.client.overlay.ParameterOverlay;
import com.torvibex.app.ext.panorama.client.util.FuturePanorama;
import com.torvibex.app.ext.panorama.client.util.FuturePanoramaFast;
import com.torvibex.app.ext.panorama.client.util.PanoramaGenerator;
import com.torvibex.app.ext.panorama.client.util.PanoramaGeneratorFast;
import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectoryControlPanel;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.overlay.PixelDetectionOverlay;
import com.torvibex.app.ext.panorama.util.detection.publics.ImagePixelListener;
import com.torvibex.app.ext.panorama.util.viewing.ViewingMappingManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewPositionListener;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerPropertyChangeListener;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.action.SnapshotAction;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.display.DefaultViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureProvider;
import com.torvibex.orbitx.uif.viewer.measure2.UseExtraMeasureOptions;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayContext;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.Hover3DManager;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Implements nine listener and provider interfaces so that one instance can serve several roles
 * for its viewer: view-position, viewport, property, measure and overlay partner, pixel-detection
 * and hover-preference listener. It is also the action listener of every button and menu item it
 * creates. Because one listener serves all of those items, actionPerformed compares the event
 * source against each field to decide what to do.
 */
final class PhotoViewer implements IPhotoViewer, ImagePixelListener, ViewportListener, ViewPositionListener, ViewerPropertyChangeListener, MeasureProvider, ObjectOverlayContext, Hover3DPreferences.ChangeListener, ActionListener {

	/**
	 * The spatial view this object wraps. Photo data, play flags, image direction and the active
	 * function are read back from this viewer rather than kept in fields here, so most getters
	 * below go through it.
	 */
	private Viewer viewer;
  	private ImageViewer imageViewer;
	/**
	 * Full layer set created once by the project data type. refreshPointCloudLayers re-adds these
	 * to the viewport after clearing it, so this array decides which layers exist while the
	 * viewport list only reflects their current order.
	 */
	private Layer[] layers;
	private ActionToolBar.Button closeButton;
    private ActionToolBar.Button snapshotButton;
    private ActionToolBar.Button playButton;
	private ActionToolBar.Button overlayButton;
    private ActionToolBar.Button pointCloudButton;
    private ActionToolBar.Button pointCloudLegendButton;
    private ActionToolBar.Button trajectoryButton;
    private ActionToolBar.Button settingsButton;
    private ActionToolBar.Button measureButton;
	private ActionToolBar.Button toPanoramaButton;
    private ActionToolBar.Button toPointCloudButton;
	private ActionToolBar.Button toMonoButton;
	private ActionToolBar.Button toStereoButton;
	private ActionToolBar.Button toIsometricButton;
	private ActionToolBar.Button toImageViewerButton;
	private ActionToolBar.Button frogButton;
	private ActionToolBar.Button birdButton;
	private ActionToolBar.Button topButton;
	private ActionToolBar.Button lockZButton;
	private ActionToolBar.Button unlockZButton;
	/**
	 * Drop-down mode selectors. The panorama variant offers the panorama, mono and image-viewer
	 * buttons; the point cloud variant offers only panorama and mono. updateToolBar shows one or
	 * the other depending on whether the loaded photo has a panorama image.
	 */
	private ActionToolBar.ModeButton panoramaModeButton;
	private ActionToolBar.ModeButton pointCloudModeButton;
	private ActionToolBar.Button previousByDistanceButton;
	private ActionToolBar.Button nextByDistanceButton;
	private ActionToolBar.Button previousPairButton;
	private ActionToolBar.Button nextPairButton;
    private ActionToolBar.Button playBackwardButton;
    private ActionToolBar.Button playForwardButton;
    private ActionToolBar.Button maximizeButton;
    private ActionToolBar.Button restoreButton;
	private ActionToolBar toolBar;
	private JPanel viewContainer;
	private PanoramaViewer panoramaViewer;
	private JMenuItem nextImageMenuItem;
	private JMenuItem nextImageForAllMenuItem;
	private JMenuItem previousImageMenuItem;
	private JMenuItem deleteAtConsolidationMenuItem;
	private JMenuItem doNotDeleteAtConsolidationMenuItem;
    /**
     * When true, updateToolBar reduces the toolbar to the close and image-viewer buttons and
     * updateModeButtons leaves all button images untouched; it is changed only through
     * setCloseFunction.
     */
    private boolean closeFunction;
    private boolean hasPointCloud;
	/**
	 * Navigation through nearby images ordered by distance. A null value keeps the previous and
	 * next by-distance buttons off the toolbar. An instance with an empty list keeps those buttons
	 * on the toolbar.
	 */
	private NavigationAlternativeImages alternativeImages;

	/**
	 * Constructor
	 */
	PhotoViewer(final PanoramaViewer panoramaViewer, final int viewerId, final ObjectWrapper photoKey, final CRSCoordinate focusCoordinate, final CRSCoordinate nearbyPanoramaKey, final CRSCoordinate altFocusCoordinate, final ObjectWrapper[] altPhotoKeys, final String imageDirection) throws Exception {
    	// check argument
    	if ((photoKey == null) && (focusCoordinate == null)) {
    		// Only the case where both are null is rejected; either one alone is enough, since
    		// both the photo key and the focus coordinate are handed on to the generator and
    		// FuturePanorama below.
    		throw new IllegalArgumentException("PhotoViewer : Both photo and start-position are null");
    	}

    	this.panoramaViewer = panoramaViewer;
    	Message.print("PhotoViewer", "Creating photo viewer");
	    // Registering this object as view-position and viewport listener right after creation
	    // makes changedViewPosition and viewportPreRender fire for every later move and render of
	    // this viewer.
	    this.viewer = new Viewer(this.panoramaViewer, this.panoramaViewer);
	    this.viewer.setName(this.panoramaViewer.getMappingDescription() + " " + viewerId);
	    this.viewer.setOrbitClient(this.panoramaViewer.getProjectDataType().getOrbitClient());
	    this.viewer.setViewComponent(new DefaultViewComponent(this.viewer));
	    this.viewer.addViewPositionListener(this);
	    this.viewer.getViewComponent().getViewport().addListener(this);

        final MeasureProvider measureProvider = this;
        // Registering this instance as MeasureProvider for the viewer routes measurement requests
        // from the 3D measure function to createDEMMeasurement, createPointCloudMeasurement and
        // the other provider methods further down.
        MeasureFunction3D.setMeasureProvider(this.viewer, measureProvider);

        final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this.viewer);
        // The id is stored as a string, and getViewerId parses it back with Integer.parseInt, so
        // it round-trips; for example 3 is stored as "3" and read back as 3.
        this.viewer.setViewerId("" + viewerId);

		this.imageViewer = new ImageViewer(this.panoramaViewer, this.viewer);
        this.nextImageMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.next.photo", "Next Image"));
        this.nextImageMenuItem.addActionListener(this);
        this.nextImageForAllMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.next_group.photo", "Next Image for all"));
        // Starts disabled. updatePopupMenu enables it only once more than one viewer is open,
        // because stepping all viewers makes no sense with a single one.
        this.nextImageForAllMenuItem.setEnabled(false);
        this.nextImageForAllMenuItem.addActionListener(this);
        this.previousImageMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.previous.photo", "Previous Image"));
        this.previousImageMenuItem.addActionListener(this);

		// The consolidation menu items exist only when the panorama viewer has a consolidation
		// manager. Otherwise both fields stay null and are passed on to the panorama layer as
		// null.
		if(this.panoramaViewer.getManageImagesAtConsolidation() != null) {
			this.deleteAtConsolidationMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.delete_image_at_consolidation", "Delete Image at Consolidation"));
			this.deleteAtConsolidationMenuItem.addActionListener(this);
			this.doNotDeleteAtConsolidationMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.do_not_delete_image_at_consolidation", "Do not delete Image at Consolidation"));
			this.doNotDeleteAtConsolidationMenuItem.addActionListener(this);
		}

	    // Both flags are stored before anything reads them. isPlaying and isExiting cast the
	    // property to Boolean and call booleanValue, which would throw a NullPointerException on a
	    // property that was never set.
	    setNavigationPlaying(false);
	    setNavigationExit(false);	    
	   
		// Tilt limits come from the configuration keys TILT.RANGE.MIN and TILT.RANGE.MAX, with
		// -45.0 and 45.0 as fallbacks. For example, with neither key configured the view tilt is
		// limited to the range -45.0 to 45.0.
		final double minTilt = Numbers.getDouble(this.panoramaViewer.getConfiguration().getProperty("TILT.RANGE.MIN", null), -45.0);
		final double maxTilt = Numbers.getDouble(this.panoramaViewer.getConfiguration().getProperty("TILT.RANGE.MAX", null), 45.0);
		this.viewer.setViewTiltRange(minTilt, maxTilt);

		this.viewer.addPropertyListener(this);

 		// Photo loading is set up before the layers exist. The generator is primed with the start
 		// photo (null when only a focus coordinate was given), then wrapped into a FuturePanorama
 		// with the focus, nearby panorama and alternative coordinates. That FuturePanorama is
 		// attached to the spatial viewer and loaded.
 		PanoramaGenerator futureGenerator = new PanoramaGenerator();
		futureGenerator.showPhoto(this.panoramaViewer.getContext().getProjectDataType(), this.panoramaViewer.getProject(), photoKey, spatialViewer);
		final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();
		final FuturePanorama fp = new FuturePanorama(this.viewer, futureGenerator, null, focusCoordinate, null, nearbyPanoramaKey, altFocusCoordinate, openPanoramaForRotatePlanar);
		spatialViewer.setFuturePanorama(fp);
		fp.load();

		// create all viewer layers regarding to the current UI
		this.layers = this.panoramaViewer.getContext().getProjectDataType().createLayers(this.viewer);
	    // Fills the viewport from the layers just created. The point cloud lookup inside works on
	    // the viewport list as it is before this call, which is why the UAS branch near the end of
	    // the constructor calls this method a second time.
	    refreshPointCloudLayers();

	    // Object overlay
		final ObjectOverlay objectOverlay = new ObjectOverlay(this.viewer, this.panoramaViewer.getDesktop(), this.panoramaViewer.getObjectOverlayParameters(), this);
		this.viewer.getViewComponent().addStaticViewOverlay(objectOverlay);

		// Parameter overlay
		final ParameterOverlay parameterOverlay = new ParameterOverlay(this.panoramaViewer, spatialViewer, this.panoramaViewer.getParameterOverlayParameters());
		this.viewer.getViewComponent().addStaticViewOverlay(parameterOverlay);

		// The planar options overlay is added only in UAS mapping. The object, parameter and pixel
		// detection overlays are added for every viewer.
		if (this.panoramaViewer.isUASMapping() == true) {
		    final NavigationPlanarOptionsOverlay imageNavigatorOverlay = new NavigationPlanarOptionsOverlay(this.panoramaViewer, spatialViewer);
		    this.viewer.getViewComponent().addStaticViewOverlay(imageNavigatorOverlay);
		}

        final PixelDetectionOverlay pixelDetectionOverlay = new PixelDetectionOverlay(this.panoramaViewer, spatialViewer);
        this.viewer.getViewComponent().addStaticViewOverlay(pixelDetectionOverlay);

		// load graphical resources
	    final PhotoViewer pv = this;
	    // Each button gets an array of images and later selects one by index with setImage. For
	    // the play button, index 0 is shown while idle, 1 while playing and 2 while exiting, as
	    // propertyChanged sets them.
	    final BufferedImage[] playImages = new BufferedImage[] { loadImage("mmpano_video_play.png"), loadImage("mmpano_video_stop.png"), loadImage("mmpano_video_exit.png") };
	    final String playTip = Settings.getLanguage("ext_panorama.viewer.toolbar.play_stop.tooltip", "Auto play through images.");
        this.playButton = new ActionToolBar.Button(playImages, pv, playTip);

	    final BufferedImage[] playBackwardImages = new BufferedImage[] { loadImage("mmpano_video_backward.png"), loadImage("mmpano_video_fast_backward.png") };
	    final String playBackwardTip = Settings.getLanguage("ext_panorama.viewer.toolbar.play_backward.tooltip", "Auto play backward through images.");
        this.playBackwardButton = new ActionToolBar.Button(playBackwardImages, pv, playBackwardTip);

	    final BufferedImage[] playForwardImages = new BufferedImage[] { loadImage("mmpano_video_forward.png"), loadImage("mmpano_video_fast_forward.png") };
	    final String playForwardTip = Settings.getLanguage("ext_panorama.viewer.toolbar.play_forward.tooltip", "Auto play forward through images.");
        this.playForwardButton = new ActionToolBar.Button(playForwardImages, pv, playForwardTip);

        // The point cloud button has three images. isPointCloudImageOn treats only index 2 as on,
        // showPointCloud switches between 1 and 2, and index 0 is used whenever no point cloud is
        // available.
        final BufferedImage[] pointCloudImages = new BufferedImage[] { loadImage("mmpano_pointcloud_dim.png"), loadImage("mmpano_pointcloud_off.png"), loadImage("mmpano_pointcloud_on.png") };
	    final String pointCloudTip = Settings.getLanguage("ext_panorama.viewer.toolbar.show_pointcloud.tooltip", "Display / Hide point cloud.");
        this.pointCloudButton = new ActionToolBar.Button(pointCloudImages, pv, pointCloudTip);

        final BufferedImage[] pointCloudLegendImages = new BufferedImage[] { loadImage("mmpano_pointcloud_legend_dim.png"), loadImage("mmpano_pointcloud_legend.png") };
	    final String pointCloudLegendTip = Settings.getLanguage("ext_panorama.viewer.toolbar.show_pointcloud_legend.tooltip", "Change presentation of point cloud.");
        this.pointCloudLegendButton = new ActionToolBar.Button(pointCloudLegendImages, pv, pointCloudLegendTip);

	    final BufferedImage[] toPointCloudImages = new BufferedImage[] { loadImage("mmpano_viewer_pointcloud_dim.png"), loadImage("mmpano_viewer_pointcloud.png") };
	    final String toPointCloudTip = Settings.getLanguage("ext_panorama.viewer.toolbar.to_pointcloud.tooltip", "Open 3D view at current position.");
        this.toPointCloudButton = new ActionToolBar.Button(toPointCloudImages, pv, toPointCloudTip);

	    final BufferedImage[] trajectoryImages = new BufferedImage[] { loadImage("mmpano_trajectory_dim.png"), loadImage("mmpano_trajectory.png") };
	    final String trajectoryTip = Settings.getLanguage("ext_panorama.viewer.toolbar.show_trajectory_legend.tooltip", "Change presentation of trajectory.");
        this.trajectoryButton = new ActionToolBar.Button(trajectoryImages, pv, trajectoryTip);

        // For the distance and pair navigation buttons, index 0 is the active image and 1 the
        // dimmed one. updateModeButtons picks 0 only when a previous or next target exists.
        final BufferedImage[] previousByDistanceImages = new BufferedImage[] { loadImage("mmpano_selectedimages_prev.png"), loadImage("mmpano_selectedimages_prev_dimmed.png") };
	    final String previousByDistanceTip = Settings.getLanguage("ext_panorama.viewer.toolbar.previous.tooltip", "Previous image by distance");
        this.previousByDistanceButton = new ActionToolBar.Button(previousByDistanceImages, pv, previousByDistanceTip);

        final BufferedImage[] nextByDistanceImages = new BufferedImage[] { loadImage("mmpano_selectedimages_next.png"), loadImage("mmpano_selectedimages_next_dimmed.png") };
        final String nextByDistanceTip = Settings.getLanguage("ext_panorama.viewer.toolbar.next.tooltip", "Next image by distance");
        this.nextByDistanceButton = new ActionToolBar.Button(nextByDistanceImages, pv, nextByDistanceTip);

        final BufferedImage[] previousPairImages = new BufferedImage[] { loadImage("mmpano_selectedimages_prev.png"), loadImage("mmpano_selectedimages_prev_dimmed.png") };
	    final String previousPairTip = Settings.getLanguage("ext_panorama.viewer.toolbar.previous_pair.tooltip", "Previous pair for forward intersection");
        this.previousPairButton = new ActionToolBar.Button(previousPairImages, pv, previousPairTip);

        final BufferedImage[] nextPairImages = new BufferedImage[] { loadImage("mmpano_selectedimages_next.png"), loadImage("mmpano_selectedimages_next_dimmed.png") };
	    final String nextPairTip = Settings.getLanguage("ext_panorama.viewer.toolbar.next_pair.tooltip", "Next pair for forward intersection");
        this.nextPairButton = new ActionToolBar.Button(nextPairImages, pv, nextPairTip);

		this.toolBar = new ActionToolBar(this.viewer);
        this.closeButton = new ActionToolBar.CloseButton(pv);

        final String snapshotText = Settings.getLanguage("ext_panorama.viewer.toolbar.snapshot.tooltip", "Copy view to clipboard.");
        this.snapshotButton  = new ActionToolBar.Button(loadImage("mmpano_snapshot.png"), pv, snapshotText);

        final String overlayText = Settings.getLanguage("ext_panorama.viewer.toolbar.dataset_overlay.tooltip", "Change presentation of vector overlays.");
        this.overlayButton = new ActionToolBar.Button(loadImage("mmpano_vector.png"), pv, overlayText);

        // Set pointcloud button state
        final Project project = this.panoramaViewer.getProject();
        // getPhoto reads the PanoramaPhotoData viewer property, so it reflects whatever the load
        // above has stored; it is null when the view started from a coordinate without a photo.
        final ObjectWrapper photoInfo = this.getPhoto();
        final OrbitPublicationProject[] viewPublications = PanoramaViewer.getOrbitPublications(project, photoInfo);
        boolean hasPointCloud = false;
        // With a publication project, only the first publication decides. Without a point cloud
        // the button is disabled on image 0; with one it is enabled on image 1. The legend button
        // is disabled in both cases.
        if (viewPublications != null && viewPublications.length > 0) {
            final OrbitPublicationProject viewPublication = viewPublications[0];
            hasPointCloud = (viewPublication.hasPointCloud());
            if (hasPointCloud == false) {
                this.pointCloudButton.setEnabled(false);
                this.pointCloudButton.setImage(0);
            }
            else {
                this.pointCloudButton.setEnabled(true);
                this.pointCloudButton.setImage(1);
            }
            this.pointCloudLegendButton.setImage(0);
            this.pointCloudLegendButton.setEnabled(false);
        }
        else {
            // Without a publication, the point cloud layer in the viewport decides. hasPointCloud
            // stays false when there is no such layer, which disables both point cloud buttons.
            if (this.getPointCloudLayer() != null) {
                hasPointCloud = this.getPointCloudLayer().hasPointCloud();
            }
            Message.print("PhotoViewer", "Have pointcloud layer? " + (this.getPointCloudLayer() != null));
            Message.print("PhotoViewer", "Have pointcloud data? " + hasPointCloud);

            // In UAS mapping an available point cloud is made visible at once, while the button
            // shows image 1, which isPointCloudImageOn reports as off. In other mappings the
            // button mirrors the layer: image 1 when hidden, 2 when visible.
            if (this.panoramaViewer.isUASMapping() == true) {
                if (hasPointCloud == true) {
                    this.getPointCloudLayer().setPointCloudVisible(true);
                    this.pointCloudButton.setImage(1);
                }
                else {
                    this.pointCloudButton.setImage(0);
                }
                this.pointCloudButton.setEnabled(hasPointCloud);
            }
            else {
                if (!hasPointCloud) {
                    this.pointCloudButton.setImage(0);
                }
                else {
                    if (!this.getPointCloudLayer().isPointCloudVisible()) {
                        this.pointCloudButton.setImage(1);
                    }
                    else {
                        this.pointCloudButton.setImage(2);
                    }
                }
                this.pointCloudButton.setEnabled(hasPointCloud);
            }
            if (hasPointCloud == true) {
                this.pointCloudLegendButton.setImage(1);
            }
            else {
                this.pointCloudLegendButton.setImage(0);
            }
            this.pointCloudLegendButton.setEnabled(hasPointCloud);
        }

        // Set trajectory button state
        final boolean hasTrajectories = this.getTrajectoryLayer().hasTrajectories();
        // The trajectory button is enabled, with image 1, only when the trajectory layer reports
        // trajectories; otherwise it is disabled on image 0.
        if (hasTrajectories == true) {
            this.trajectoryButton.setImage(1);
        }
        else {
            this.trajectoryButton.setImage(0);
        }
		this.trajectoryButton.setEnabled(hasTrajectories);

		// to PointCloud button
		if (this.getPointCloudLayer() != null) {
		    this.toPointCloudButton.setImage(1);
		} else {
		    this.toPointCloudButton.setImage( 0 );
		}
		this.toPointCloudButton.setEnabled(this.getPointCloudLayer() != null);

        final String settingsText = this.panoramaViewer.getMappingLanguage("viewer.toolbar.show_settings.tooltip", "Open Mobile Mapping preferences window.");
        this.settingsButton  =  new ActionToolBar.Button(loadImage("mmpano_settings.png"), pv, settingsText);

        // The measure button is not created here; it is taken from the panorama viewer's shared
        // toolbar actions under the key measure.
        this.measureButton = this.panoramaViewer.getToolBarAction("measure");

        final String toPanoramaTip = Settings.getLanguage("ext_panorama.viewer.toolbar.to_panorama.tooltip", "Open the nearest image view.");
		this.toPanoramaButton = new ActionToolBar.Button(loadImage("mmpano_viewer_pano.png"), pv, toPanoramaTip);
		final String toMonoText = Settings.getLanguage("ext_panorama.viewer.toolbar.to_mono.tooltip", "Open the nearest image view.");
		this.toMonoButton = new ActionToolBar.Button(loadImage("mmpano_viewer_pointcloud.png"), pv, toMonoText);
		final String toStereoText = Settings.getLanguage("ext_panorama.viewer.toolbar.to_stereo.tooltip", "Display point cloud in anaglyph stereo mode.");
		this.toStereoButton = new ActionToolBar.Button(loadImage("mmpano_viewer_pointcloudstereo.png"), pv, toStereoText);
		final String toIsometricText = Settings.getLanguage("ext_panorama.viewer.toolbar.to_isometric.tooltip", "Display point cloud in isometric mode.");
		this.toIsometricButton = new ActionToolBar.Button(loadImage("3D_view_isometric.png"), pv, toIsometricText);
		final String toImageViewerText = Settings.getLanguage("ext_panorama.viewer.toolbar.to_image_viewer.tooltip", "Open image viewer.");
		this.toImageViewerButton = new ActionToolBar.Button(loadImage("mmpano_viewer_image.png"), pv, toImageViewerText);
		final String frogText = Settings.getLanguage("ext_panorama.viewer.toolbar.frog.tooltip", "Get streetview, use <ctrl> to lock view point.");
		this.frogButton = new ActionToolBar.Button(loadImage("mmpano_view_fromstreet.png"), pv, frogText);
		final String birdText = Settings.getLanguage("ext_panorama.viewer.toolbar.bird.tooltip", "Get oblique view, use <ctrl> to lock view point.");
		this.birdButton = new ActionToolBar.Button(loadImage("mmpano_view_frombird.png"), pv, birdText);
		final String topText = Settings.getLanguage("ext_panorama.viewer.toolbar.top.tooltip", "Get topview, use <ctrl> to lock view point.");
		this.topButton = new ActionToolBar.Button(loadImage("mmpano_view_fromsky.png"), pv, topText);
		final String lockZText = Settings.getLanguage("ext_panorama.viewer.toolbar.locked_z.tooltip", "Unlock the Z level of this view.");
		this.lockZButton = new ActionToolBar.Button(loadImage("mmpano_view_locked_z.png"), pv, lockZText);
		final String unlockZText = Settings.getLanguage("ext_panorama.viewer.toolbar.unlocked_z.tooltip", "Lock the Z level of this view.");
		this.unlockZButton = new ActionToolBar.Button(loadImage("mmpano_view_unlocked_z.png"), pv, unlockZText);

        final String maximizeText = this.panoramaViewer.getMappingLanguage("viewer.toolbar.maximize_view.tooltip", "Maximize this View.");
        this.maximizeButton = new ActionToolBar.Button(loadImage("action_fullscreen.png"), pv, maximizeText);
        final String restoreText = this.panoramaViewer.getMappingLanguage("viewer.toolbar.restore_view.tooltip", "Restore this View.");
        this.restoreButton = new ActionToolBar.Button(loadImage("action_fitscreen.png"), pv, restoreText);

		// toPanoramaButton and toMonoButton appear in both lists, toImageViewerButton only in the
		// panorama list. The stereo, isometric and point cloud buttons are in neither list.
		final List<ActionToolBar.Button> panoramaModeButtons = Arrays.asList(this.toPanoramaButton, this.toMonoButton, this.toImageViewerButton);
		this.panoramaModeButton = new ActionToolBar.ModeButton(panoramaModeButtons);
		final List<ActionToolBar.Button> pointCloudModeButtons = Arrays.asList(this.toPanoramaButton, this.toMonoButton);
		this.pointCloudModeButton = new ActionToolBar.ModeButton(pointCloudModeButtons);

        // For publication projects both mode selectors are disabled, so the user cannot switch the
        // view mode there.
        if ((viewPublications != null) && (viewPublications.length > 0)) {
            /* Deactivate mode buttons at web map publications */
            this.panoramaModeButton.setEnabled(false);
            this.pointCloudModeButton.setEnabled(false);
        }

		this.panoramaModeButton.setToolTipText(Settings.getLanguage("ext_panorama.viewer.toolbar.viewer_mode.tooltip", "Viewer mode..."));
		this.pointCloudModeButton.setToolTipText(Settings.getLanguage("ext_panorama.viewer.toolbar.viewer_mode.tooltip", "Viewer mode..."));

		// initialize toolbar
	    updateToolBar();
	    updateModeButtons();
	    this.toolBar.doLayout();

		// update panel layout
		this.viewContainer = OrbitComponents.createPanel(new BorderLayout());
		// Puts the spatial viewer's component into the center of the container that getContainer
		// hands out.
		switchToSpatialViewer();

		// tool overlays
		this.viewer.getViewComponent().addDynamicViewOverlay(this.toolBar);
		final ParameterDynamicOverlay parameterDynamicOverlay = new ParameterDynamicOverlay( this.panoramaViewer, spatialViewer, this.panoramaViewer.getParameterOverlayParameters());
		this.viewer.getViewComponent().addDynamicViewOverlay(parameterDynamicOverlay);

		// allow image navigation keys
		if (altPhotoKeys != null && this.panoramaViewer.openForForwardIntersection() == false) {
		    this.alternativeImages = new NavigationAlternativeImages(pv, nearbyPanoramaKey, altPhotoKeys);
		}

		if (imageDirection != null) {
		    setImageDirection(imageDirection);
		}
		
        // basic initialization
        final ViewportFunctionManager functionManager = new ViewportFunctionManager(this.viewer.getViewComponent());
        final BasicFunctionGroup viewerFunctions = new BasicFunctionGroup(functionManager, "ViewerFunctions");

        // register pan function (Left Mouse Drag Action)
        functionManager.add(viewerFunctions);
        final PanFunction3D panFunction = new PanFunction3D(this.viewer, viewerFunctions);
        panFunction.setDefaultCursor(CursorFactory.create("function.pan.cursor"));
        viewerFunctions.addFunction(panFunction);

        // register select function (Left Mouse Click Action)
		final SelectFunction3D selectFunction = new SelectFunction3D(this.panoramaViewer.getContext().getApplication(),  this.viewer, viewerFunctions, false);
		selectFunction.addListener(this.panoramaViewer.getDesktop().getSelectionManager());
		viewerFunctions.addFunction(selectFunction);

        // register measurement tool function 
		final MeasureFunction3D measureFunction3D = this.panoramaViewer.getMeasureManager().getMeasureFunction3D();
		viewerFunctions.addFunction(measureFunction3D);
		// set default viewport function manager for the viewer
		this.viewer.getViewFunctionManager().setDefaultFunction(panFunction);
		this.viewer.setActiveFunction(panFunction);
        panFunction.activate();  // set active function in view ;
	  
        this.viewer.setMainMapComponent(this.panoramaViewer.getContext().getMainViewportComponent(this.panoramaViewer));
        // Hides the point cloud while the view is being dragged, by changing the render parameters
        // held by the project data type.
        this.panoramaViewer.getProjectDataType().getPointCloudRenderParameters().setVisibleWhileDragging(false);
		PhotoSpatialViewer.setFillDepthBufferDefault(this.viewer, this.panoramaViewer.getFillDepthBufferDefault());

        // The legend panel exists only when a point cloud layer is in the viewport. Here its
        // settings are applied once and it is given the name of the point cloud data set when one
        // exists.
        final PointCloudLayerControlPanel pointCloudLegendPanel = this.getPointCloudLegendPanel();
        if (pointCloudLegendPanel != null) {
            pointCloudLegendPanel.applySettings();
            final I_DataSet dataSet = this.panoramaViewer.getProjectDataType().getPointCloudDataSet();
            if (dataSet != null) {
                pointCloudLegendPanel.setDataSetName(dataSet.getDataSetName());
            }
        }
		
        // With no photo loaded, whether because the view started from a coordinate or because
        // loading produced no photo data, the view switches straight to point cloud mode.
        if (this.getPhoto() == null) {
            this.toPointCloud();
        }

        this.updateModeButtons();

        // Clipping the point cloud to a distance is enabled for every photo viewer that has a
        // point cloud layer; getPointCloudFetchDepth reads that distance back from the legend
        // panel.
        if (spatialViewer.getPointCloudLayer() != null) {
            spatialViewer.getPointCloudLayer().setClipToDistance(true);
        }

		// add hover3d manager
	    final Hover3DManager hover3DManager = this.panoramaViewer.getViewportFunctionManager().getHover3DManager();
	    // Registering for hover changes makes preferencesChanged copy the cursor preferences into
	    // this viewer. close removes the listener again.
	    hover3DManager.addChangeListener(this);
        
	    // add next and previous buttons
	    final LayerPanorama panoramaLayer = this.getPanoramaLayer();
    		// The panorama layer receives the menu items so they appear in its popup menu. The two
    		// consolidation items may be null here.
    		if (panoramaLayer != null) {
	        panoramaLayer.setMenuItemNextImage(this.nextImageMenuItem);
	        panoramaLayer.setMenuItemNextImageForAll(this.nextImageForAllMenuItem);
	        panoramaLayer.setMenuItemPreviousImage(this.previousImageMenuItem);
			panoramaLayer.setMenuItemDeleteImageAtConsolidation(this.deleteAtConsolidationMenuItem);
			panoramaLayer.setMenuItemDoNotDeleteImageAtConsolidation(this.doNotDeleteAtConsolidationMenuItem);
	    }

		// add viewer to background function
		final BackgroundColorFunction backgroundColorFunction = (BackgroundColorFunction) this.panoramaViewer.getViewportFunctionManager().findFunction(BackgroundColorFunction.class);
		backgroundColorFunction.addViewportComponent(this.viewer.getViewComponent());

		// refresh point cloud layers
		if (this.panoramaViewer.isUASMapping() == true) {
    		// Second pass for UAS mapping. The point cloud layer is now in the viewport, so
    		// getPointCloudLayer finds it and refreshPointCloudLayers moves it to the front unless
    		// the point cloud image is on.
    		refreshPointCloudLayers();
		}
		// pixel detection reload pixels
        PixelsManager.addImagePixelListener(this);

    	Message.print("PhotoViewer", "Created photo viewer");
	}
	
    /**
     * Close this viewer
     */
	final void close() {
	    // update hover 3d manager
	    final Hover3DManager hover3DManager = this.panoramaViewer.getViewportFunctionManager().getHover3DManager();
	    // Teardown order: hover listener, photo data, spatial and image viewers, pixel listener,
	    // and finally a repaint of the panorama viewport.
	    hover3DManager.removeChangeListener(this);

	    final PanoramaPhotoData photoData = this.getPhotoData();
	    if (photoData != null) {
			Message.print("PhotoViewer", "Closing viewer '" + photoData.getPhotoId() + "'");
			photoData.close();  // close data object 	
			// Nulling the property after closing the data marks the close as complete. It also
			// makes getPhotoData, getPhoto and getProject return null from then on.
			this.viewer.setProperty("PanoramaPhotoData", null);   // null viewer property to indicate the close completed
		}
	    this.viewer.close();
	    this.imageViewer.close();

        PixelsManager.removeImagePixelListener(this);

		this.panoramaViewer.repaintViewport();
	}

	/**
	 * Rebuilds the viewport layer list from layers. In UAS mapping the point cloud layer goes
	 * first when its image is not on; for example layers A, PC, B become PC, A, B in that case,
	 * and stay A, PC, B otherwise. Data set layers from the object overlay parameters are appended
	 * last.
	 */
	final void refreshPointCloudLayers() {
		// Must run before the clear. The lookup scans the current viewport layers and would find
		// nothing afterwards.
		final PointCloudLayer pointCloudLayer = getPointCloudLayer();

		this.viewer.getViewportLayers().clear();

		// In UAS mapping the point cloud layer is added first, unless the
		// point cloud image is switched on
		boolean addPointCloudLayer = false;
		if (pointCloudLayer != null && panoramaViewer.isUASMapping() == true) {
		    addPointCloudLayer = !isPointCloudImageOn();
		}

		if (addPointCloudLayer == true && pointCloudLayer != null) {
			this.viewer.addViewportLayer(pointCloudLayer);
		}

		for (final Layer layer : this.layers) {
			// Skips the point cloud layer only when it was already added at the front, so no layer
			// is added twice.
			if ((addPointCloudLayer == false) || (layer != pointCloudLayer)) {
				this.viewer.addViewportLayer(layer);
			}
		}

		this.panoramaViewer.getObjectOverlayParameters().addDataSetLayers(this.viewer);
	}

	/**
	 * Clear alternative images.
	 */
	private final void clearAlternativePhotos() {
	    // Keeps the navigation object but empties its list, unlike clearNavigationImages, which
	    // drops it. The by-distance buttons therefore stay on the toolbar, with images that
	    // updateModeButtons derives from the empty list.
	    if (this.alternativeImages != null) {
	        Message.print("PhotoViewer", "Clear alternative images");
	        this.alternativeImages.setPhotoList(new ObjectWrapper[] { });
	    }

	    // Each navigation change ends with the same three refreshes: toolbar layout, button
	    // images, and a repaint of the spatial view.
	    updateToolBar();
	    updateModeButtons();
	    this.viewer.getViewComponent().getComponent().repaint();
	}

	/**
	 * Update the navigation with alternative images.
	 */
	public final void updateNavigationImages() {
	    // In forward intersection mode distance navigation is not installed. The same guard
	    // appears in setAlternativePhotos and refreshNavigationImages.
	    if (this.panoramaViewer.openForForwardIntersection() == true) {
	        return;
	    }

	    // A fresh instance with no focus coordinate and an empty list replaces any earlier
	    // navigation state, so the by-distance buttons appear on the toolbar.
	    this.alternativeImages = new NavigationAlternativeImages(this, null, new ObjectWrapper[] { });

	    updateToolBar();
	    updateModeButtons();
	    this.viewer.getViewComponent().getComponent().repaint();
	}

	/**
	 * Set the navigation with alternative images.
	 */
	private final void setAlternativePhotos(final CRSCoordinate altFocusPosition, final ObjectWrapper[] altPhotoKeys) {
	    if (this.panoramaViewer.openForForwardIntersection() == true) {
	        return;
	    }

	    // Replaces any earlier navigation with one built from the given focus position and keys;
	    // the by-distance buttons are then shown and their images recomputed.
	    this.alternativeImages = new NavigationAlternativeImages(this, altFocusPosition, altPhotoKeys);

	    updateToolBar();
	    updateModeButtons();
	    this.viewer.getViewComponent().getComponent().repaint();
	}

	/**
	 * Get alternative images.
	 */
	@Override
	public final ObjectWrapper[] getAlternativePhotos() {
	    // Null both when navigation was never set up and after clearNavigationImages. After
	    // clearAlternativePhotos the result is an empty array instead.
	    if (this.alternativeImages == null) {
	        return null;
	    }
	    return this.alternativeImages.getPhotoList();
	}

	/**
	 * Get alternative focus coordinate.
	 */
	@Override
	public final CRSCoordinate getAlternativeFocusCoordinate() {
	    if (this.alternativeImages == null) {
	        return null;
	    }
	    return this.alternativeImages.getFocusCoordinate();
	}

	@Override
    public final void selectPhotoFromSidebar(final ObjectWrapper selectedPhotoFromSidebar) {
        if (this.alternativeImages == null) { }
        else {
            this.alternativeImages.selectPhotoFromSidebar(selectedPhotoFromSidebar);
        }
	}

	/**
	 * Clear navigation images.
	 */
	public final void clearNavigationImages() {
	    // Dropping the object rather than emptying it removes the by-distance buttons from the
	    // toolbar on the following updateToolBar.
	    this.alternativeImages = null;

	    updateToolBar();
	    updateModeButtons();
	    this.viewer.getViewComponent().getComponent().repaint();
	}

	/**
	 * Enable the "Next Image for all" menu item only when more than one viewer is open.
	 */	
	public final void updatePopupMenu() {
		// For example, with one open viewer the item stays disabled, and with two or more it is
		// enabled.
		final int viewers = this.panoramaViewer.getViewers().length;
		if (viewers <= 1){
			this.nextImageForAllMenuItem.setEnabled(false);
		} else {
			this.nextImageForAllMenuItem.setEnabled(true);
		}
	}

	/**
	 * Get point cloud layer
	 * @return PointCloudLayer
	 */	
	private final PointCloudLayer getPointCloudLayer() {
		// Returns the first point cloud layer in viewport order, or null. The result depends on
		// the viewport list, so it changes whenever refreshPointCloudLayers clears and rebuilds
		// that list.
		for (final Object layer : this.viewer.getViewportLayers()) {
			if (layer instanceof PointCloudLayer) {
				return (PointCloudLayer)layer;
			}
		}
		return null;
	}
	
	/**
	 * Gets the trajectory layer
	 * @return LayerTrajectory
	 */
	private final LayerTrajectory getTrajectoryLayer() {
		// Same lookup for the trajectory layer. The constructor calls hasTrajectories on the
		// result directly.
		for (final Object layer : this.viewer.getViewportLayers()) {
			if (layer instanceof LayerTrajectory) {
				return (LayerTrajectory)layer;
			}
		}
		return null;
	}

    /**
     * Gets the panorama layer
     * @return LayerPanorama
     */
    private final LayerPanorama getPanoramaLayer() {
        // Same lookup for the panorama layer. The constructor hands the menu items to it only when
        // it is found.
        for (final Object layer : this.viewer.getViewportLayers()) {
            if (layer instanceof LayerPanorama) {
                return (LayerPanorama) layer;
            }
        }
        return null;
    }

    /**
     * Load image utility
     * @param name
     * @return BufferedImage
     */
    private static final BufferedImage loadImage(final String name) {
    	// A missing image fails fast with a RuntimeException naming the resource. As all icons are
    	// loaded in the constructor, a missing icon aborts the creation of the viewer.
    	final BufferedImage out = ImageUtil.toBufferedImage(Resources.getImage(name));
    	if (out == null) {
    		throw new RuntimeException("PhotoViewer : Image '" + name + "' not found");
    	}
    	return out;
    }
    
    /**
     * get content pane
     */
    final JComponent getContainer() {
        // The returned panel switches its center between the spatial view and the image viewer, so
        // callers that embed it see each switch without re-adding anything.
        return this.viewContainer;
    }
    
    /**
     * Update mode buttons
     */
    final void updateModeButtons() {
		// Returns while the toolbar is null, which is the state during construction until the
		// toolbar has been created.
		if (this.toolBar == null) {
			return;			
		}

        // In close-function mode the mode and navigation button images are left as they were.
        if (!this.closeFunction) {
            // Having photo data means panorama mode. Otherwise the active mode follows the
            // projection, with parallel checked before stereo, so a view that is both parallel and
            // stereo is reported as isometric.
            final boolean isPanorama = (this.getPhotoData() != null);
            final boolean stereo = this.viewer.isStereo();
            final boolean parallel = this.viewer.isParallelProjection();
            if (isPanorama == true) {
                this.panoramaModeButton.setActiveMode(this.toPanoramaButton);
                this.pointCloudModeButton.setActiveMode(this.toPanoramaButton);
            } else {
                this.panoramaModeButton.setActiveMode(this.toPointCloudButton);
                this.pointCloudModeButton.setActiveMode(this.toPointCloudButton);

                if (parallel == true) {
                    this.panoramaModeButton.setActiveMode(this.toIsometricButton);
                    this.pointCloudModeButton.setActiveMode(this.toIsometricButton);
                }
                else if (stereo == true) {
                    this.panoramaModeButton.setActiveMode(this.toStereoButton);
                    this.pointCloudModeButton.setActiveMode(this.toStereoButton);
                }
                else {
                    this.panoramaModeButton.setActiveMode(this.toMonoButton);
                    this.pointCloudModeButton.setActiveMode(this.toMonoButton);
                }
            }

            // Image 0 marks a reachable previous or next image and 1 the dimmed state. Without
            // distance navigation both buttons are dimmed.
            if (this.alternativeImages != null) {
                this.previousByDistanceButton.setImage(this.alternativeImages.canBePreviousPhoto() == true ? 0 : 1);
                this.nextByDistanceButton.setImage(this.alternativeImages.canBeNextPhoto() == true ? 0 : 1);
            } else {
                this.previousByDistanceButton.setImage(1);
                this.nextByDistanceButton.setImage(1);
            }

            // The pair buttons follow the panorama viewer's alternative couples in the same way: 0
            // when a previous or next couple exists, 1 otherwise.
            if (this.panoramaViewer.hasAlternativeCouples() == true) {
                this.previousPairButton.setImage(this.panoramaViewer.canBePreviousCouple() == true ? 0 : 1);
                this.nextPairButton.setImage(this.panoramaViewer.canBeNextCouple() == true ? 0 : 1);
            } else {
                this.previousPairButton.setImage(1);
                this.nextPairButton.setImage(1);
            }
        }
	}

    /**
     * Update Toolbar
     */
    final void updateToolBar() {
		// Rebuilds the toolbar from scratch each time: clearButtons first, then primary, secondary
		// and extra buttons in a fixed order, ending with doLayout. The first check keeps it from
		// running before the constructor has created the toolbar.
		if (this.toolBar == null) {
			return;			
		}
		// update toolbar layout
        if (this.closeFunction == true) {
            // In close-function mode only the close and image-viewer buttons remain, in both the
            // primary and the secondary row.
            this.toolBar.clearButtons();  // clear original toolbar layout
            this.toolBar.addPrimaryButton(this.closeButton);
            this.toolBar.addPrimaryButton(this.toImageViewerButton);
            this.toolBar.addSecondaryButton(this.closeButton);
            this.toolBar.addSecondaryButton(this.toImageViewerButton);
        }
        else {
            final boolean isPanorama = (this.getPhotoData() != null);
            this.toolBar.clearButtons();  // clear original toolbar layout

            // The import/upload variant omits the snapshot, measure, overlay, trajectory, settings
            // and playback buttons; the mode, point cloud and navigation logic is the same as in
            // the full variant.
            if (this.panoramaViewer.isImportUpload() == true) {
                /*
                 * Use simpler toolbar for the import/upload task.
                 */

                this.toolBar.addPrimaryButton(this.closeButton);

                this.toolBar.addPrimaryButton(this.pointCloudLegendButton);
                this.toolBar.addPrimaryButton(this.pointCloudButton);

                // Photo data without a panorama image selects the point cloud mode selector, which
                // lacks the image-viewer option. Every other case, including no photo data at all,
                // uses the panorama selector.
                if ((isPanorama == true) && (this.getPhotoData().getPanoImage() == null)) {
                    this.toolBar.addPrimaryButton(this.pointCloudModeButton);
                }
                else {
                    this.toolBar.addPrimaryButton(this.panoramaModeButton);
                }

                // Exactly one of restore and maximize is shown, according to whether the views are
                // currently maximized, and only when the panorama viewer allows rearranging views.
                if (this.panoramaViewer.canRearrangeViews() == true) {
                    if (this.panoramaViewer.isRearrangeViewsMaximized()) {
                        this.toolBar.addPrimaryButton(this.restoreButton);
                    }
                    else {
                        this.toolBar.addPrimaryButton(this.maximizeButton);
                    }
                }

                // secondary toolbar button
                this.toolBar.addSecondaryButton(this.closeButton);

                this.toolBar.addSecondaryButton(this.pointCloudButton);

                if ((isPanorama == true) && (this.getPhotoData().getPanoImage() == null)) {
                    this.toolBar.addSecondaryButton(this.pointCloudModeButton);
                }
                else {
                    this.toolBar.addSecondaryButton(this.panoramaModeButton);
                }

                if (this.panoramaViewer.canRearrangeViews() == true) {
                    if (this.panoramaViewer.isRearrangeViewsMaximized()) {
                        this.toolBar.addSecondaryButton(this.restoreButton);
                    }
                    else {
                        this.toolBar.addSecondaryButton(this.maximizeButton);
                    }
                }


                // additional toolbar button
                if (isPanorama == false) {
                    this.toolBar.addExtraButton(this.frogButton);
                    this.toolBar.addExtraButton(this.birdButton);
                    this.toolBar.addExtraButton(this.topButton);
                    if (ViewingManager.isLockZLevelActive(this.viewer) == true) {
                        this.toolBar.addExtraButton(this.lockZButton);
                    }
                    else {
                        this.toolBar.addExtraButton(this.unlockZButton);
                    }

                }
                else {
                    if (this.alternativeImages != null) {
                        this.toolBar.addExtraButton(this.previousByDistanceButton);
                        this.toolBar.addExtraButton(this.nextByDistanceButton);
                    }

                    if (this.panoramaViewer.canAddButtonsAlternativeCouples(this) == true) {
                        this.toolBar.addExtraButton(this.previousPairButton);
                        this.toolBar.addExtraButton(this.nextPairButton);
                    }
                }
            } else {
                this.toolBar.addPrimaryButton(this.closeButton);
                this.toolBar.addPrimaryButton(this.snapshotButton);
                this.toolBar.addPrimaryButton(this.measureButton);
                this.toolBar.addPrimaryButton(this.overlayButton);

                this.toolBar.addPrimaryButton(this.pointCloudLegendButton);
                this.toolBar.addPrimaryButton(this.pointCloudButton);

                if ((isPanorama == true) && (this.getPhotoData().getPanoImage() == null)) {
                    this.toolBar.addPrimaryButton(this.pointCloudModeButton);
                }
                else {
                    this.toolBar.addPrimaryButton(this.panoramaModeButton);
                }

                this.toolBar.addPrimaryButton(this.trajectoryButton);
                this.toolBar.addPrimaryButton(this.settingsButton);

                if (this.panoramaViewer.canRearrangeViews() == true) {
                    if (this.panoramaViewer.isRearrangeViewsMaximized()) {
                        this.toolBar.addPrimaryButton(this.restoreButton);
                    }
                    else {
                        this.toolBar.addPrimaryButton(this.maximizeButton);
                    }
                }

                // secondary toolbar button
                this.toolBar.addSecondaryButton(this.closeButton);
                this.toolBar.addSecondaryButton(this.snapshotButton);

                this.toolBar.addSecondaryButton(this.pointCloudButton);

                if ((isPanorama == true) && (this.getPhotoData().getPanoImage() == null)) {
                    this.toolBar.addSecondaryButton(this.pointCloudModeButton);
                }
                else {
                    this.toolBar.addSecondaryButton(this.panoramaModeButton);
                }

                if (this.panoramaViewer.canRearrangeViews() == true) {
                    if (this.panoramaViewer.isRearrangeViewsMaximized()) {
                        this.toolBar.addSecondaryButton(this.restoreButton);
                    }
                    else {
                        this.toolBar.addSecondaryButton(this.maximizeButton);
                    }
                }

                // additional toolbar button
                if (isPanorama == false) {
                    this.toolBar.addExtraButton(this.frogButton);
                    this.toolBar.addExtraButton(this.birdButton);
                    this.toolBar.addExtraButton(this.topButton);
                    if (ViewingManager.isLockZLevelActive(this.viewer) == true) {
                        this.toolBar.addExtraButton(this.lockZButton);
                    }
                    else {
                        this.toolBar.addExtraButton(this.unlockZButton);
                    }

                } else {
                    // The backward and forward play buttons flank the play button only while
                    // playing or exiting. Starting or stopping playback must therefore be followed
                    // by updateToolBar, as actionPerformed does.
                    if (this.isPlaying() || this.isExiting()) {
                        this.toolBar.addExtraButton(this.playBackwardButton);
                    }

                    this.toolBar.addExtraButton(this.playButton);

                    if (this.isPlaying() || this.isExiting()) {
                        this.toolBar.addExtraButton(this.playForwardButton);
                    }

                    if (this.alternativeImages != null) {
                        this.toolBar.addExtraButton(this.previousByDistanceButton);
                        this.toolBar.addExtraButton(this.nextByDistanceButton);
                    }

                    if (this.panoramaViewer.canAddButtonsAlternativeCouples(this) == true) {
                        this.toolBar.addExtraButton(this.previousPairButton);
                        this.toolBar.addExtraButton(this.nextPairButton);
                    }
                }
            }
        }
		this.toolBar.doLayout();
    }
    
    /**
     * Refresh toolbar, mode buttons and popup menu
     */
    final void refreshAll() {
    	// Refreshes the toolbar layout, the button images and the popup menu together, for changes
    	// that can affect all three.
    	updateToolBar();
        updateModeButtons();
        updatePopupMenu();
    }

    /**
     * Get photo data
     * @return PanoramaPhotoData
     */
    private final PanoramaPhotoData getPhotoData() {
        // An unset property yields null, which every caller treats as no photo loaded. Only a
        // property holding some other type would make the cast fail.
        return (PanoramaPhotoData) this.viewer.getProperty("PanoramaPhotoData");
    }

    /**
     * Get image direction, stored as a viewer property.
     * @return direction
     */
    @Override
    public final String getImageDirection() {
    	final String direction = (String)this.viewer.getProperty("ImageDirection");
    	return direction;
    }
    
    /**
     * Set image direction
     * @param imageDirection
     */
    @Override
    public final void setImageDirection(final String imageDirection) {
    	Message.print("PhotoViewer", "Image direction is '" + imageDirection + "' for viewer " + this.getViewerId());
    	// Stored as the ImageDirection viewer property, which getImageDirection reads back. The
    	// value is not checked here, and null is stored as given.
    	this.viewer.setProperty("ImageDirection", imageDirection);
    }
    
    /**
     * Returns true when currently auto-playing through the data
     */
    private final boolean isPlaying() {
        // Relies on the constructor having stored the property; an unset value would throw when
        // unboxed.
        return ((Boolean)this.viewer.getProperty("NavigationPlaying")).booleanValue();
    }
    
    /**
     * Set navigation playing
     * @param playing
     */
    private final void setNavigationPlaying(final boolean playing) {
        // Stored as a viewer property, so propertyChanged receives the change under the name
        // NavigationPlaying and updates the play button.
        this.viewer.setProperty("NavigationPlaying", playing);
    }
    
    /**
     * True when we're almost finished playing through, show a red button
     */
    private final boolean isExiting() {
        return ((Boolean)this.viewer.getProperty("NavigationExit")).booleanValue();
    }
    
    /**
     * Set navigation exit
     * @param exit
     */
    private final void setNavigationExit(final boolean exit) {
        this.viewer.setProperty("NavigationExit",  Boolean.FALSE);    	        
    }

    /**
     * Update play interval buttons
     */
    private final void updatePlayIntervalButtons() {
        // The play action's next image interval doubles as the image index of the backward and
        // forward buttons, each of which was built with two images.
        final int nextImageInterval = this.panoramaViewer.getPlayAction().getNextImageInterval();
        this.playBackwardButton.setImage(nextImageInterval);
        this.playForwardButton.setImage(nextImageInterval);
    }

    /**
     * @param sender the event source
     * @param property the name of the changed property
     * @param propertyValue the old value of the changed property
     * @param newValue the new value of the changed property
     */
    public final void propertyChanged(final MapViewer sender, final String property, final Object propertyValue, final Object newValue) {
        // The property name decides the refresh. Play state changes only touch the play button.
        // Photo count and reload changes reset the projection and refresh everything. Photo data
        // changes update the point cloud state and the sidebar. Alternative photo events rebuild
        // distance navigation.
        if (property.equals("NavigationPlaying")) {
            this.playButton.setImage(this.isPlaying() ? 1 : 0);
            updatePlayIntervalButtons();
            this.viewer.getViewComponent().getComponent().repaint();
        } else if (property.equals("NavigationExit")) {
            // Entering the exit state switches the play button to image 2. Leaving it changes
            // nothing here, so the image is reset only by the next NavigationPlaying change.
            if (this.isExiting()) {
                this.playButton.setImage(2);
                this.viewer.getViewComponent().getComponent().repaint();
            }
        } else if (property.equals("PhotoCount")) {
			// PhotoCount also informs the panorama viewer's listeners, which ReloadPhoto does not.
			// Both reset to perspective projection and reload the flat image in the image viewer.
			this.viewer.setPerspectiveProjection();
			this.panoramaViewer.informViewerListeners();
			this.panoramaViewer.setComponents();
			refreshAll();
			updateModeButtons();
			this.imageViewer.reloadImage();
        } else if (property.equals("ReloadPhoto")) {
			this.viewer.setPerspectiveProjection();
			this.panoramaViewer.setComponents();
			refreshAll();
			updateModeButtons();
			this.imageViewer.reloadImage();
		} else if (property.equals("PanoramaPhotoData")) {
		    // hasPointCloud is true when no photo is loaded, since only the point cloud is shown
		    // then; otherwise the project type decides for the photo. Any error is only logged.
		    try {
		        final ObjectWrapper photo = getPhoto();
                if (photo == null) {
                    /* no photo, show point cloud only */
                    this.hasPointCloud = true;
                }
                else {
                    this.hasPointCloud = this.getProject().getType().hasPointCloud(null, photo);
                }
            }
		    catch (final Exception exception) {
		        Message.printError("PhotoViewer", exception, "Error while set the parameter 'HasPointCloud'");
            }

            try {
                final OrbitPublicationProject[] viewPublications = PanoramaViewer.getOrbitPublications(this.panoramaViewer.getProject(), this.getPhoto());
                // Acts only for publication projects and only when both old and new photo data are
                // present. Without a point cloud the button is disabled on image 0. With one it is
                // enabled, and it is switched to image 1 only when the photo id changed, so
                // setting the same photo again keeps an on state.
                if ((viewPublications != null) && (viewPublications.length > 0)) {
                    if (propertyValue != null && newValue != null) {
                        final OrbitPublicationProject viewPublication = viewPublications[0];
                        if (viewPublication.hasPointCloud() == false) {
                            this.pointCloudButton.setEnabled(false);
                            this.pointCloudButton.setImage(0);
                        }
                        else {
                            this.pointCloudButton.setEnabled(true);
                            final PanoramaPhotoData oldData = (PanoramaPhotoData)propertyValue;
                            final PanoramaPhotoData newData = (PanoramaPhotoData)newValue;
                            final String oldPhotoId = oldData.getPhotoId();
                            final String newPhotoId = newData.getPhotoId();
                            if (!oldPhotoId.equals(newPhotoId)) {
                                this.pointCloudButton.setImage(1);
                            }
                        }
                    }
                }
            }
            catch (final Exception exception) {
                Message.printError("PhotoViewer", exception, "Error while set the image of the point cloud");
            }

			// The sidebar is told about this viewer on every photo data change, including a change
			// to null.
			this.panoramaViewer.getContext().getMappingSidebar().selectPhoto(this);
        } else if (property.equals("ClearAlternativePhotos")) {
            clearAlternativePhotos();
            // update the list of images if a list exists
            this.panoramaViewer.getContext().getMappingSidebar().refreshSidebar();
        } else if (property.equals("UpdateAlternativePhotos")) {
            // The new value must be a two-element array, with the focus CRSCoordinate at index 0
            // and the ObjectWrapper array at index 1. Any other shape throws a ClassCastException
            // or ArrayIndexOutOfBoundsException.
            final Object[] coordinateAndPhotos = (Object[]) newValue;
            final CRSCoordinate altFocusPosition = (CRSCoordinate) coordinateAndPhotos[0];
            final ObjectWrapper[] altPhotoKeys = (ObjectWrapper[]) coordinateAndPhotos[1];
            setAlternativePhotos(altFocusPosition, altPhotoKeys);
            // update the list of images if a list exists
            this.panoramaViewer.getContext().getMappingSidebar().refreshSidebar();
        }
	}  

    /**
     * get project
     * @return Project
     */
    private final Project getProject() {
        // Null when no photo data is loaded, the same convention getPhoto follows.
        if (this.getPhotoData() == null) {
            return null;
        }
        return this.getPhotoData().getProject();
    }
  
	/**
	 * Get photo
	 * @return ObjectWrapper
	 */
    final ObjectWrapper getPhoto() {
        if (this.getPhotoData() == null) {
            return null;
        }
	    return this.getPhotoData().getPhoto();
	}
	
    /**
     * Get nearby photos.
     */
    private final ObjectWrapper[] getNearbyPhotos() {
        // Returns an empty array instead of null, so callers can pass the result straight to
        // getSequencePhoto or iterate it.
        if (this.getPhotoData() == null) {
            return new ObjectWrapper[0];
        }

		return this.getPhotoData().getNearbyPhotos(); 
    }
    
    /**
     * Switch to pan
     */
    final void switchToPanFunction() {
        // Looks the function up by class in the viewer, activates it, and notifies the panorama
        // viewer's mode listeners, which can read the new state through getViewerMode.
        this.viewer.setActiveFunction(this.viewer.findFunction(PanFunction3D.class));
        this.panoramaViewer.informViewerModeListeners(this);
    }
    
    /**
     * Switch to select function
     */
    final void switchToSelectFunction() {
		this.viewer.setActiveFunction(this.viewer.findFunction(SelectFunction3D.class));
		this.panoramaViewer.informViewerModeListeners(this);
    }

    /**
     * Snapshot
     * @param modifiersEx
     */
	public final void snapshot(final int modifiersEx) {
		// The busy cursor is cleared after the try/catch, so a failure while creating or copying
		// the image is logged and the cursor is still reset. A null image leaves the clipboard
		// unchanged.
		CursorManager.setBusyCursor();
		try {
			Message.print("PhotoViewer", "Exporting the view as an image to the clipboard");
			final BufferedImage image = SnapshotAction.createImage(this.viewer, modifiersEx);
			if (image != null) {
				ClipboardUtil.setImage(image);
			}
		} catch (final Exception e) {
			Message.printError("PhotoViewer", e, "Error while copying image to clipboard");
		}
		CursorManager.clearBusyCursor();	
	}

    /**
     * Get point cloud legend panel
     * @return PointCloudLayerControlPanel
     */
    @Override
	public final PointCloudLayerControlPanel getPointCloudLegendPanel() {
    	// Null when no point cloud layer is in the viewport. Otherwise the panel comes from the
    	// layer, and its use context is set on every call with the current photo state.
    	final PointCloudLayer pointCloudLayer = this.getPointCloudLayer();
    	if (pointCloudLayer == null) {
    		return null;
    	}

        // hasPhotos needs both photo data and a photo inside it.
        final boolean hasPhotos = (this.getPhotoData() != null) && (this.getPhotoData().getPhoto() != null);
    	final String fileName = this.panoramaViewer.getUserPointCloudLegendFileName();
    	final PointCloudLayerControlPanel controlPanel = pointCloudLayer.getParameterControlPanel(this.panoramaViewer.getViewerPanel(), hasPhotos, fileName);
    	controlPanel.setLayerUseContext(pointCloudLayer, this.panoramaViewer, hasPhotos);
    	return controlPanel;
    }
	
    /**
     * Get point cloud fetch depth
     *
     * @return double
     */
    public final double getPointCloudFetchDepth() {
        // Returns 0.0 when no legend panel is available, that is when there is no point cloud
        // layer.
        final PointCloudLayerControlPanel controlPanel = this.getPointCloudLegendPanel();
        if (controlPanel == null) {
            return 0.0;
        }

        return controlPanel.getDistance();
    }

    /**
     * Show single photo
     */
    public final void showPanorama() {
        // Delegates to stepIntoPanorama, which opens the first image found near the current view
        // position.
        this.stepIntoPanorama();
    }
    
    /**
     * Show Point Cloud
     */
    public final void showPointCloud() {
        // A disabled button means no point cloud is available, so the call does nothing.
        if (this.pointCloudButton.isEnabled() == false) {
            return;
        }

        final OrbitPublicationProject[] viewPublications = PanoramaViewer.getOrbitPublications(this.panoramaViewer.getProject(), this.getPhoto());
        // For publication projects the button image flips between 1 and 2 and the photo is
        // reloaded. The layer is not touched in this case.
        if ((viewPublications != null) && (viewPublications.length > 0)) {
            /* web map publication */
            if (this.isPointCloudImageOn() == true) {
                this.pointCloudButton.setImage(1);
            }
            else {
                this.pointCloudButton.setImage(2);
            }
            this.reloadPhoto();
        }
    	else if (this.getPointCloudLayer() == null) {
    		this.pointCloudButton.setImage(0);
    		this.viewer.getViewComponent().getComponent().repaint();
    		return;
    	}
        else if (this.isPointCloudImageOn() == true) {
            this.pointCloudButton.setImage(1);

            if ((this.panoramaViewer.isUASMapping() == false) || (this.getPhotoData() == null)) {
                this.getPointCloudLayer().setPointCloudVisible(false);
            }

            final boolean hasPhotos = (this.getPhotoData() != null);
            final boolean fillDepthBuffer = PhotoSpatialViewer.getFillDepthBufferDefault(this.viewer);
            this.getPointCloudLayer().getParameters().setFillDepthBuffer(hasPhotos && fillDepthBuffer);
        }
        else {
            // Turning on requires a legend panel; without one the button stays as it was and
            // nothing else happens.
            final PointCloudLayerControlPanel controlPanel = this.getPointCloudLegendPanel();
        	if (controlPanel == null) {
        	    return;
            }

        	this.pointCloudButton.setImage(2);
            this.getPointCloudLayer().setPointCloudVisible(true);
        }

        // In UAS mapping the layer order depends on the button image, so the viewport is rebuilt
        // after the change.
        if (this.panoramaViewer.isUASMapping() == true) {
            this.refreshPointCloudLayers();
        }
    	
    	this.panoramaViewer.repaintAllViewers(true);
    }
    
    /**
     * Set Auto Play Through Photo
     */
    @Override
    public final void setAutoPlayThroughPhoto() {
        // Applies a changed speed. While playing, playback is exited and restarted with the new
        // speed. While exiting, only the timer restarts. When idle, or without photo data, nothing
        // happens.
        if (this.getPhotoData() == null) {
            return;
        }

        if ( (!this.isExiting()) && this.isPlaying()) {
            this.panoramaViewer.getPlayAction().stopTimer();
            PanoramaPlayAction.doExit(new PhotoSpatialViewer(this.viewer), this.panoramaViewer.getPlayAction().getInterval());
            this.panoramaViewer.getPlayAction().startTimer(this.panoramaViewer.getAutoPlayThroughSpeed());
            PanoramaPlayAction.doPlay(new PhotoSpatialViewer(this.viewer), this.panoramaViewer.getPlayAction().getInterval());
        }
        else if (this.isExiting()) {
            this.panoramaViewer.getPlayAction().startTimer(this.panoramaViewer.getAutoPlayThroughSpeed());
        }
    }
    
    /**
     * step into panorama
     */
    private void stepIntoPanorama() {
    	try {
    	    // Switches to perspective projection, then searches the Panorama data set around the
    	    // view position within the maximum search distance. The Planar data set is searched
    	    // only when no panorama was found. With nothing found the method returns, and the
    	    // projection stays changed.
    	    this.viewer.setPerspectiveProjection();

    		final MoMaDataType dataType = this.panoramaViewer.getContext().getProjectDataType();
    		
    		final double maximumSearchDistanceOpenImage = this.panoramaViewer.getMaximumSearchDistanceOpenImage();
    		
    		ObjectWrapper[] nearbyPanoramaKeys = new ObjectWrapper[0];
    		{
    			final I_DataSet panoramaDataSet = dataType.getProject().getType().getDataSet("Panorama");
    			if (panoramaDataSet != null) {
    				nearbyPanoramaKeys = dataType.getProject().getNearbyPhotos(
    						"Panorama", 
    						panoramaDataSet, 
    						this.viewer.getViewCRS(),
    						this.viewer.getViewPosition(), 
    						maximumSearchDistanceOpenImage,
    						null);
    			}
    		}
    		{
    			final I_DataSet photoDataSet = dataType.getProject().getType().getDataSet("Planar");
    			if (photoDataSet != null &&
    					nearbyPanoramaKeys.length == 0) {
    				nearbyPanoramaKeys = dataType.getProject().getNearbyPhotos(
    						"Planar", 
    						photoDataSet, 
    						this.viewer.getViewCRS(),
    						this.viewer.getViewPosition(), 
    						maximumSearchDistanceOpenImage,
    						null);
    			}
    		}
    		if (nearbyPanoramaKeys.length == 0) {
    		    return;
    		}
    		
    		// The first returned key is opened.
    		final ObjectWrapper panoramaKey = nearbyPanoramaKeys[0];
			// The new view keeps the current pan and field of view, with tilt set to 0.
			final OPoint3D viewAngles = new OPoint3D(this.viewer.getViewPan(), 0, this.viewer.getViewFOV(), false);
			
			final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();
    		LayerPanorama.stepIntoPanorama(
    		        this.viewer, 
    		        dataType, 
    		        dataType.getProject(), 
    		        panoramaKey, 
    		        viewAngles, 
    		        null,
    		        openPanoramaForRotatePlanar);
    		
    		// Depth buffer filling is reset to the viewer's default when a point cloud layer
    		// exists.
    		if (this.getPointCloudLayer() != null) {
		    	final boolean fillDepthBuffer = PhotoSpatialViewer.getFillDepthBufferDefault(this.viewer);
		    	this.getPointCloudLayer().getParameters().setFillDepthBuffer(fillDepthBuffer);
    		}

    		// In UAS mapping the point cloud is made visible and the layers are reordered. The
    		// point cloud button image is not changed here.
    		if (this.panoramaViewer.isUASMapping() == true) {
        		if (this.getPointCloudLayer() != null) {
        		    this.getPointCloudLayer().setPointCloudVisible(true);
            		refreshPointCloudLayers();
        		}
    		}

		    this.toolBar.doLayout();
    	} catch (final Exception e) {
    		// Any failure, including one from the nearby photo search, is only logged.
    		Message.printError("PhotoViewer", e, "Error while stepping into a panorama view");
    	}
    }

    /**
     * Same search and step as stepIntoPanorama, but returns the opened key and skips the UAS
     * visibility handling. It returns null when nothing was found or an exception was logged.
     */
    private ObjectWrapper stepIntoPanoramaAndGetPhoto() {
    	ObjectWrapper nearbyPanoramaKey = null;
        try {
            this.viewer.setPerspectiveProjection();

            final MoMaDataType dataType = this.panoramaViewer.getContext().getProjectDataType();

            final double maximumSearchDistanceOpenImage = this.panoramaViewer.getMaximumSearchDistanceOpenImage();

            ObjectWrapper[] nearbyPanoramaKeys = new ObjectWrapper[0];
            {
                final I_DataSet panoramaDataSet = dataType.getProject().getType().getDataSet("Panorama");
                if (panoramaDataSet != null) {
                    nearbyPanoramaKeys = dataType.getProject().getNearbyPhotos(
                            "Panorama",
                            panoramaDataSet,
                            this.viewer.getViewCRS(),
                            this.viewer.getViewPosition(),
                            maximumSearchDistanceOpenImage,
                            null);
                }
            }
            {
                final I_DataSet photoDataSet = dataType.getProject().getType().getDataSet("Planar");
                if (photoDataSet != null &&
                        nearbyPanoramaKeys.length == 0) {
                    nearbyPanoramaKeys = dataType.getProject().getNearbyPhotos(
                            "Planar",
                            photoDataSet,
                            this.viewer.getViewCRS(),
                            this.viewer.getViewPosition(),
                            maximumSearchDistanceOpenImage,
                            null);
                }
            }
            if (nearbyPanoramaKeys.length == 0) {
                return null;
            }

            nearbyPanoramaKey = nearbyPanoramaKeys[0];
            final OPoint3D viewAngles = new OPoint3D(this.viewer.getViewPan(), 0, this.viewer.getViewFOV(), false);

            final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();
            LayerPanorama.stepIntoPanorama(
                    this.viewer,
                    dataType,
                    dataType.getProject(),
                    nearbyPanoramaKey,
                    viewAngles,
                    null,
                    openPanoramaForRotatePlanar);

            if (this.getPointCloudLayer() != null) {
                final boolean fillDepthBuffer = PhotoSpatialViewer.getFillDepthBufferDefault(this.viewer);
                this.getPointCloudLayer().getParameters().setFillDepthBuffer(fillDepthBuffer);
            }

            this.toolBar.doLayout();
        } catch (final Exception e) {
            Message.printError("PhotoViewer", e, "Error while stepping into a panorama");
            return null;
        }

        return nearbyPanoramaKey;
    }

    /**
     * Show object point cloud
     */
    public final void toPointCloud() {	
    	// when a point cloud layer exists, switch the point cloud on and step out of the panorama
		if (this.getPointCloudLayer() != null) {
		    // The point cloud is switched on only if it is available (button enabled) and
		    // currently off. Stepping out of the panorama happens whenever a point cloud layer
		    // exists.
		    if (this.pointCloudButton.isEnabled() == true && this.isPointCloudImageOn() == false) {
			    this.pointCloudButton.setImage(2);
			    this.getPointCloudLayer().setPointCloudVisible(true);
		    }

		    this.getPanoramaLayer().stepOutOfPanorama();
		}

    	// update toolbar
		this.panoramaViewer.informViewerListeners();
		this.panoramaViewer.setComponents();
		refreshAll();
    }

    /**
     * Show the image
     */
    private void showImage(final ObjectWrapper imageKey) {
        // The image viewer receives the key as given; it may be null when no image was found.
        this.imageViewer.showImage(imageKey);
    }

    /**
     * Show the image viewer
     */
    private void showImageViewer() {
        // The image viewer replaces the spatial view in the container; switchToSpatialViewer
        // reverses this. setShowing lets updateImage know which view is visible.
        this.imageViewer.setShowing(true);
  		// add change to UI presentation
  		this.viewContainer.removeAll();
  		this.viewContainer.add(this.imageViewer.getViewComponent(), BorderLayout.CENTER);
  		this.viewContainer.revalidate();
  		this.viewContainer.repaint();
  		Message.printDebug("PhotoViewer", "Image viewer set.");
  	}

    /**
     * Switch to spatial viewer
     */
    public final void switchToSpatialViewer() {
        // Restores the spatial view's component in the container center and tells the image viewer
        // it is hidden, so updateImage no longer reloads it.
        this.imageViewer.setShowing(false);
  		// add change to UI presentation
  		this.viewContainer.removeAll();
  		final Component spatialViewerComponent = this.viewer.getViewComponent().getComponent();
  		this.viewContainer.add(spatialViewerComponent, BorderLayout.CENTER);
  		this.viewContainer.revalidate();
  		this.viewContainer.repaint();
  		Message.printDebug("PhotoViewer", "Spatial viewer set.");
  	}

    /**
     * previous alternative photo
     */
    private void previousAlternativePhoto() {                      
        // Both stepping methods do nothing when navigation is not set up or when the end of the
        // list has been reached.
        if (this.alternativeImages != null &&
                this.alternativeImages.canBePreviousPhoto() == true) {
            this.alternativeImages.previousPhoto();
        }
    }
    
    /**
     * next alternative photo
     */
    private void nextAlternativePhoto() {        
        if (this.alternativeImages != null &&
                this.alternativeImages.canBeNextPhoto() == true) {
            this.alternativeImages.nextPhoto();
        }
    }

    /**
     * Set Lock Z Level
     */
	private void setLockZLevel(final boolean visible) {
		// Stores the lock state through the viewing manager, then rebuilds the toolbar, which
		// shows lockZButton or unlockZButton according to the new state.
		ViewingManager.setLockZLevel(this.viewer, visible);

		updateToolBar();
        this.viewer.getViewComponent().getComponent().repaint();
  	}
	
	/**
     * @param e the event to be processed
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
    	// determine if the ctrl key is pressed
    	final boolean lockPoint = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;

        // The source checks are independent ifs, so each event is compared against every field.
        // The Ctrl state read above is used by the frog, bird and top buttons to lock the view
        // point.
        if (e.getSource() == this.closeButton) {
            this.panoramaViewer.closeViewer(this.viewer);
        }
        if (e.getSource() == this.snapshotButton) {
		    // With Ctrl held the snapshot receives 4, otherwise 1, as its modifier argument.
		    int modifiers = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK ? 4 : 1;
		    this.snapshot(modifiers);
        }
        if (e.getSource() == this.overlayButton) {
			// Toggles the overlay dialog. When it opens, it is placed 30 pixels right of and below
			// the spatial view's top-left corner on screen.
			final ObjectOverlayControlPanel controlPanel = this.panoramaViewer.getObjectOverlayControlPanel();
			final boolean visible = controlPanel.getDialog().isVisible();
			if (visible == false) {
				final Point location = this.getSpatialViewer().getViewComponent().getComponent().getLocationOnScreen();
				controlPanel.getDialog().setLocation(location.x+30, location.y+30);
				controlPanel.setVisible(true);
			}
			else {
				controlPanel.setVisible(false);
			}
			
        }
        if (e.getSource() == this.pointCloudButton) {
			showPointCloud();
        }
        if (e.getSource() == this.pointCloudLegendButton) {
		    // get a control panel
	        final PointCloudLayerControlPanel controlPanel = this.getPointCloudLegendPanel();
		    if (controlPanel != null) {
	            final boolean visible = controlPanel.getDialog().isVisible();
		        if (visible == true) {
    		        controlPanel.setVisible(false);
		        }
		        else {
		            controlPanel.setVisible(true);
		        }
		    }
        }
        if (e.getSource() == this.trajectoryButton) {
			if (this.getTrajectoryLayer() != null) {
		        final LayerTrajectoryControlPanel controlPanel = this.getTrajectoryLayer().getParameterControlPanel(this.viewContainer);
		        controlPanel.setLayerUseContext(this.panoramaViewer);
		        final boolean visible = controlPanel.getDialog().isVisible();
		        if (visible == true) {
			        controlPanel.setVisible(false);
		        }
		        else {
		            controlPanel.setVisible(true);
		        }
			}
        }
        if (e.getSource() == this.settingsButton) {
            this.panoramaViewer.getContext().showPanoramaPreferencesPanel();
		}
        // play button  
        if (e.getSource() == this.playButton) {
			// The play button cycles three states. Playing and not exiting stops at the current
			// location. Idle starts playing if a photo is loaded. Exiting stops the timer, exits,
			// and resets the start values.
			if ((!this.isExiting()) && this.isPlaying()) {
				// stop playing at the current location
                PanoramaPlayAction.doStop(new PhotoSpatialViewer(this.viewer), this.panoramaViewer.getPlayAction().getInterval());
                this.updateToolBar();

				// With segmentations shown, the photo is reloaded after stopping.
				if (this.panoramaViewer.showSegmentations()) {
					this.reloadPhoto();
				}
				
			} else if (!this.isExiting()) {
				// start playing
				final PanoramaPhotoData photo = this.getPhotoData();
				if (photo == null) { 
					// show nothing, we have no photo
		 		} else {
					this.panoramaViewer.getPlayAction().startTimer(this.panoramaViewer.getAutoPlayThroughSpeed());
                    PanoramaPlayAction.doPlay(new PhotoSpatialViewer(this.viewer), this.panoramaViewer.getPlayAction().getInterval());
					this.updateToolBar();
				}
			} else {
				// end playing
				this.panoramaViewer.getPlayAction().stopTimer();
                PanoramaPlayAction.doExit(new PhotoSpatialViewer(this.viewer), this.panoramaViewer.getPlayAction().getInterval());
				this.panoramaViewer.getPlayAction().resetStartValues();
				this.updateToolBar();
			}
		} 
	
        // play backward button
        if (e.getSource() == this.playBackwardButton) {
			// Clicking while already going backward advances the play interval; otherwise only the
			// direction flips. For example, during forward play the first click reverses direction
			// and a second click changes the interval. In both cases the play flag is set and the
			// toolbar refreshed.
			final boolean backward = this.panoramaViewer.getPlayAction().isBackward();
            this.panoramaViewer.getPlayAction().setBackward();
            if (backward == true) {
                this.panoramaViewer.getPlayAction().setNextImageInterval();
            }
            this.updatePlayIntervalButtons();
            this.setNavigationPlaying(true);
            this.setNavigationExit(false);
            this.updateToolBar();
        }
        
        // play forward button
        if (e.getSource() == this.playForwardButton) {
			// Mirror of the backward button. A click while already going forward advances the
			// interval; otherwise it turns playback forward.
			final boolean forward = this.panoramaViewer.getPlayAction().isForward();
            this.panoramaViewer.getPlayAction().setForward();
            if (forward == true) {
                this.panoramaViewer.getPlayAction().setNextImageInterval();
            }
            this.updatePlayIntervalButtons();
            this.setNavigationPlaying(true);
            this.setNavigationExit(false);
            this.updateToolBar();
        }
        
        // go to panorama button
        if (e.getSource() == this.toPanoramaButton) {
    		stepIntoPanorama();
		}
        
    	// show PointCloud button
        if (e.getSource() == this.toPointCloudButton) {
			toPointCloud();
		}

        // show monoscopic view button
        if (e.getSource() == this.toMonoButton) {
		    // Mono mode first leaves any loaded photo by switching to point cloud. Stereo does
		    // this only when stereo is not already on, and isometric always does it.
		    Message.print("PhotoViewer", "Photo data : " + this.getPhotoData());
		    if (this.getPhotoData() != null) {
		        this.toPointCloud();  // target to point cloud layers
		    }

		    this.viewer.setPerspectiveProjection();
		    this.viewer.setStereo(false);
		    this.viewer.getViewComponent().render(true);
		    this.refreshAll();
	    }

        // show anaglyph stereo mode button
        if (e.getSource() == this.toStereoButton) {
			final boolean stereo = this.viewer.isStereo();
			if (stereo == false) {
			    this.toPointCloud();  // target to point cloud layers
			}

			this.viewer.setPerspectiveProjection();
			this.viewer.setStereo(true);
			this.viewer.getViewComponent().render(true);
			this.refreshAll();
		}

        // show isometric view button
        if (e.getSource() == this.toIsometricButton) {
		    this.toPointCloud();  // target to point cloud layers
			this.viewer.setParallelProjection();

			// derive the raster pixel size from the distance to the last cursor position
			final OPoint3D lastPositionPoint = this.viewer.getViewCursor().getLastPositionPoint();

			// The isometric pixel size is the raster's pixel size at the distance between the last
			// cursor point and the projection origin. Without a cursor point, 0.5 is used.
			double rasterPixelSize = 0.5d;
			if (lastPositionPoint != null) {
				final ViewProjection vp = this.viewer.getViewComponent().getDisplayViewProjection();
				final double dist = lastPositionPoint.getDistance(vp.getOrigin());
				rasterPixelSize = vp.getRaster().getPixelSizeAtDistance(dist);
			}
			// reset the raster size
			this.viewer.setViewRasterPixelSize(rasterPixelSize);
			
			this.viewer.setStereo(false);
			this.viewer.getViewComponent().render(true);
			// update toolbar in order to have correct visualization mode button colors
			this.refreshAll();
		}

        // go to image button
        if (e.getSource() == this.toImageViewerButton) {
			// With no current photo, the nearest image is stepped into first. The image viewer
			// then shows that key, or null when nothing was found.
			final ObjectWrapper photoKey = this.getPhoto();
		    ObjectWrapper photo = null;
			if (photoKey != null) {
				photo = photoKey;
			}
			else {
				// step into the nearest panorama and use its photo
			    photo = this.stepIntoPanoramaAndGetPhoto();
			}

		    this.showImage(photo);
			this.showImageViewer();  // show as an independent view component (not in the spatial view);
		}

        // get ground view button
        if (e.getSource() == this.frogButton) {
			NavigationActions.doFrog(this.viewer, lockPoint);
        }

        // get bird view button
        if (e.getSource() == this.birdButton) {
			NavigationActions.doBird(this.viewer, lockPoint);
        }

        // get top view button
        if (e.getSource() == this.topButton) {
			NavigationActions.doTop(this.viewer, lockPoint);
        }
		if (e.getSource() == this.lockZButton) {
			setLockZLevel(false);
		}
		if (e.getSource() == this.unlockZButton) {
			setLockZLevel(true);
		}
		if (e.getSource() == this.nextImageMenuItem) {
	        goNextImage();
		}
		if (e.getSource() == this.nextImageForAllMenuItem) {
            // The Ctrl state comes from the keyboard manager rather than the event. It applies the
            // jump size to every open viewer, each stepped on its own through stepImage.
            final boolean lockPoint2 = this.panoramaViewer.getKeyboardManager().getCtrlStatus();
			final Viewer[] viewerArray = this.panoramaViewer.getViewers();
			// loop all opened viewer to step into the next photo
            for (int i = 0; i < viewerArray.length; i++){
				final Viewer temp = viewerArray[i];
                if (lockPoint2) {
                    stepImage(temp, this.panoramaViewer.getOpenViewersWithJump(), this.panoramaViewer.canRotatePlanarImageNorthUp(), null);
                } else {
                    stepImage(temp, 1, this.panoramaViewer.canRotatePlanarImageNorthUp(), null);
                }
			}
		}
		if (e.getSource() == this.previousImageMenuItem) {
	        goPreviousImage();
		}

		// The consolidation actions act on this viewer's current image, and only if a
		// consolidation manager exists at the time of the click.
		if (e.getSource() == this.deleteAtConsolidationMenuItem) {
			final ManageImagesAtConsolidation manageImagesAtConsolidation = this.panoramaViewer.getManageImagesAtConsolidation();
			if(manageImagesAtConsolidation != null) {
				manageImagesAtConsolidation.deleteImage(this.viewer);
			}
		}
		if (e.getSource() == this.doNotDeleteAtConsolidationMenuItem) {
			final ManageImagesAtConsolidation manageImagesAtConsolidation = this.panoramaViewer.getManageImagesAtConsolidation();
			if(manageImagesAtConsolidation != null) {
				manageImagesAtConsolidation.doNotDeleteImage(this.viewer);
			}
		}

		if (e.getSource() == this.previousByDistanceButton) {
		    previousAlternativePhoto();
		}

		if (e.getSource() == this.nextByDistanceButton) {
		    nextAlternativePhoto();
		}

		if (e.getSource() == this.previousPairButton) {
			this.panoramaViewer.previousAlternativeCouple();
		}

		if (e.getSource() == this.nextPairButton) {
			this.panoramaViewer.nextAlternativeCouple();
		}

		if (e.getSource() == this.maximizeButton) {
		    // Maximize passes this view's component; restore passes null.
		    this.panoramaViewer.setMaximizeOrRestoreView(this.viewer.getViewComponent().getComponent());
		}

		if (e.getSource() == this.restoreButton) {
		    this.panoramaViewer.setMaximizeOrRestoreView(null);
		}
    }

    /**
     * Go to image with offset
     * @param offset
     */
    public final void goImageWithOffset(final int offset, final DefaultProgressMonitor progressMonitor){
    	// Steps this viewer by any offset and lets the caller report progress through the monitor.
    	// The rotate-planar option comes from the panorama viewer.
    	stepImage(this.viewer, offset, this.panoramaViewer.canRotatePlanarImageNorthUp(), progressMonitor);
    }

    /**
     * Go to panorama image with offset
     * 
     * @param offset the photo offset change
     */
    public final void goPanoramaImageWithOffset(final int offset) {
        final Viewer viewer = this.viewer;
        final int i = offset;

        final Viewer view = viewer;
        // Uses the fast generator and FuturePanoramaFast instead of the regular pair. When the
        // project has no photo at that offset, nothing is loaded.
        final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(view);
        final PanoramaPhotoData data = spatialViewer.getPhotoData();

        final Project project = spatialViewer.getProject();
        final ObjectWrapper currentKey = spatialViewer.getPhoto();
        final ObjectWrapper nextKey = project.getSequencePhoto(currentKey, spatialViewer.getNearbyPhotos(), i);
        if (nextKey != null) {
            // The view angles are computed from the current key to the next key and handed to
            // FuturePanoramaFast.
            final OPoint3D angles = spatialViewer.calculateViewAngles(currentKey, nextKey);
            final PanoramaGeneratorFast generator = new PanoramaGeneratorFast();
            generator.showPhoto(data.getDataType(), project, nextKey);

            final FuturePanoramaFast fp = new FuturePanoramaFast(view, generator, angles);
            spatialViewer.setFuturePanoramaFast(fp);
            fp.startLoading();
        }
    }
    
    /**
     * Go to next image.
     */
    public final void goNextImage() {
        // With Ctrl held, the step is the panorama viewer's jump size instead of 1.
        final boolean lockPoint = this.panoramaViewer.getKeyboardManager().getCtrlStatus();
        if (lockPoint) {
            stepImage(this.viewer, this.panoramaViewer.getOpenViewersWithJump(), this.panoramaViewer.canRotatePlanarImageNorthUp(), null);
        } else {
            stepImage(this.viewer, 1, this.panoramaViewer.canRotatePlanarImageNorthUp(), null);
        }
    }
	public final void goPreviousImage() {
        // Mirrors goNextImage with negated offsets; for example, a jump size of 5 becomes -5.
        final boolean lockPoint = this.panoramaViewer.getKeyboardManager().getCtrlStatus();
        if (lockPoint) {
            stepImage(this.viewer, -this.panoramaViewer.getOpenViewersWithJump(), this.panoramaViewer.canRotatePlanarImageNorthUp(), null);
        } else {
            stepImage(this.viewer, -1, this.panoramaViewer.canRotatePlanarImageNorthUp(), null);
        }
	}

	/**
	 * Turns the current pan by a quarter turn and wraps the result into [0, 360). Java's remainder
	 * keeps the sign of the dividend, hence the loop: 300 + 90 gives 390 % 360 = 30, and 45 - 90
	 * gives -45, which the loop turns into 315.
	 */
	private static double computeRotatedPan(final Viewer viewer, final boolean positive) {
        double pan = viewer.getViewPan();
        // rotate by a quarter turn
        pan = positive ? pan + 90 : pan - 90;

        // normalize to [0, 360)
        pan = pan % 360;
        while (pan < 0) {
            pan += 360;
        }
	    return pan;
	}

    public final void doRotateView(final boolean positive) {
        final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this.viewer);
        final PanoramaPhotoData data = spatialViewer.getPhotoData();
        String type;
        // Planar photos are never rotated. With other photo data rotation always applies; without
        // photo data, only in free-moving mode. Both rotating paths render the main viewport
        // component.
        if (data != null &&
                (type = data.getPhotoType()).equals("Planar") == true) {
            /* no rotation for planar photos */
            return;
        }

        if (data != null) {
            final double pan = computeRotatedPan(this.viewer, positive);
            this.viewer.setViewPan(pan);
            this.panoramaViewer.getViewportComponent().render(true);
        }
        else if (this.viewer.isFreeMoving() == false) {
            return;
        }
        else {
            final double pan = computeRotatedPan(this.viewer, positive);
            this.viewer.setViewPan(pan);
            this.panoramaViewer.getViewportComponent().render(true);
        }
    }
    
    /**
     * Go to other image with alternative couples.
     */  
    public final void doOpenAlternativeImage(final boolean next_ctrl) {
        // Does nothing without distance navigation. true steps to the next image, false to the
        // previous one.
        if (this.alternativeImages == null) {
            return;   
        }

        if (next_ctrl) {
            nextAlternativePhoto();
        }
        else {
            previousAlternativePhoto();
        }
    }

    /**
     * Get focus coordinate from current viewer, and next photo from the next nearby photo list,
     * then open a new panorama view for the next photo
     * @param viewer
     * @param offset
     */	
	private static void stepImage(final Viewer viewer, final int offset, final boolean openPanoramaForRotatePlanar, final DefaultProgressMonitor progressMonitor) {
		// Three cases. Without photo data, a free-moving view shifts its position. With an active
		// nearby planar photo, the sequence is taken around that planar photo. Otherwise it is
		// taken around the current photo. A found photo is started with startLoading.
		final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(viewer);

		final PanoramaPhotoData data = spatialViewer.getPhotoData();  // get data object of current view ;
		ObjectWrapper nextKey = null;
		OPoint3D angles = null;
		
		// Currently NOT in panoramic mode, move like in a standard ViewportLayer
		if (data == null) {
		    // Without photo data only free-moving views move; other views ignore the step.
		    if (viewer.isFreeMoving() == false) {
		        return;
		    }

		    // calculate new view position
		    final ViewProjection vp = viewer.getDisplayViewProjection();
		    // Both view projections below are read from the viewer, and a missing projection
		    // cancels the move.
		    if (vp == null) {
		        return;
		    }
		    
		    // move the current view location
		    final OPoint3D newViewPosition = vp.moveOriginPointInPlane(
		            OPlane3D.create(OPoint3D.ZERO, vp.getUpVector()), 1.0 * offset, 0, 0);
		    
		    // this only repositions the view, it does not rotate
		    
		    // update the view position
		    viewer.setViewPosition(viewer.getViewCRS(), newViewPosition);

		    return;
		}

        /* get project of current photo */
        final Project project = spatialViewer.getProject();

        /* check for active planar image */
        final ObjectWrapper additionalPlanarKey = data.getActiveNearbyPlanarPhoto();
        // The planar path proceeds only while the additional image is still shown. It searches
        // nearby photos of that planar photo's type within the maximum search distance and
        // computes no view angles.
        if (additionalPlanarKey != null) {
            Message.print("PhotoViewer", "We have an active additional planar image : " + additionalPlanarKey);
            if (LayerPanorama.showingAdditionalImage(viewer, data) == false) {
                return;
            }

            final ObjectWrapper[] allPhotos = project.getNearbyPhotos(Project.getPhotoType(project, additionalPlanarKey),
                                                                      additionalPlanarKey,
                                                                      data.getDataType().getMaximumSearchDistanceOpenImage());
            nextKey = project.getSequencePhoto(additionalPlanarKey, allPhotos, offset);
        }
        else {
            // A panorama view whose origin no longer equals the photo position has been moved away
            // from the photo, and stepping is then refused.
            if (data.getPanoImage() != null) {
                final ViewProjection vp = viewer.getViewComponent().getDisplayViewProjection();
                if (data.getPanoImage().getProjection().getPosition().isEqual(vp.getOrigin()) == false) {
                    return;
                }
            }

            final ObjectWrapper currentKey = spatialViewer.getPhoto();
            nextKey = project.getSequencePhoto(currentKey, spatialViewer.getNearbyPhotos(), offset);
            angles = spatialViewer.calculateViewAngles(currentKey, nextKey);
        }
		
        // No photo at that offset means nothing changes.
        if (nextKey == null) {
            return;
        }

		final PanoramaGenerator generator = new PanoramaGenerator();
		generator.showPhoto(data.getDataType(), project, nextKey, spatialViewer);

		// The current raster pixel size is carried into the new FuturePanorama along with the
		// computed angles.
		final Double rasterPixelSize = viewer.getViewRasterPixelSize();

        final FuturePanorama fp = new FuturePanorama(viewer, generator, null, null, angles, null, null, rasterPixelSize, openPanoramaForRotatePlanar, false, true, null, false, progressMonitor);
		spatialViewer.setFuturePanorama(fp);
		fp.startLoading();
	}

	/**
	 * Move to a desired position.
	 * 
	 * @param photoKey the photo to show
	 */
    @Override
    public final void move(final ObjectWrapper photoKey, 
            final CRSCoordinate point, final CRSCoordinate point2, 
            final ObjectWrapper[] keys, final boolean allPhotos) {
        final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this.viewer);
        final PanoramaPhotoData data = spatialViewer.getPhotoData();
        // Does nothing without photo data. It also does nothing when a panorama view has left its
        // photo position, unless a nearby planar photo is active.
        if (data == null) {
            return;
        }

        if (data.getPanoImage() != null) {
            final ViewProjection vp = this.viewer.getViewComponent().getDisplayViewProjection();
            if (data.getActiveNearbyPlanarPhoto() == null &&
                    data.getPanoImage().getProjection().getPosition().isEqual(vp.getOrigin()) == false) {
                return;
            }
        }
        /* create future panorama */
		final PanoramaGenerator generator = new PanoramaGenerator();
        generator.showPhoto(data.getDataType(), spatialViewer.getProject(), photoKey, spatialViewer);

        final Double rasterPixelSize = this.viewer.getViewRasterPixelSize();
        final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();
        ObjectWrapper[] altPhotoKeys = null;
        // Nearby keys are converted to alternative photos. A null result is logged, and
        // FuturePanorama then receives null.
        if (keys != null) {
            Message.print("PhotoViewer", "Set alternative photos via a list of nearby photos : " + keys.length);
            altPhotoKeys = this.panoramaViewer.getAlternativePhotosFromNearbyPhotos(keys);

            if (altPhotoKeys == null) {
                Message.print("PhotoViewer", "Alternative photos can't be set!");
            }
        }

		final FuturePanorama fp = new FuturePanorama(this.viewer, generator, null, null, null, point, point2, rasterPixelSize, 
		        openPanoramaForRotatePlanar, false, true, altPhotoKeys, allPhotos);
		spatialViewer.setFuturePanorama(fp);
		fp.startLoading();
	}

	/**
	 * Refresh the navigation images.
	 * @param coordinate 
	 */
    @Override
    public final void refreshNavigationImages(final CRSCoordinate coordinate, final ObjectWrapper[] objectWrappers) {
        if (this.panoramaViewer.openForForwardIntersection() == true) {
            return;
        }

        ObjectWrapper[] altPhotoKeys = null;
        if (objectWrappers != null) {
            Message.print("PhotoViewer", "Set alternative photos via a list of nearby photos : " + objectWrappers.length);
            altPhotoKeys = this.panoramaViewer.getAlternativePhotosFromNearbyPhotos(objectWrappers);

            if (altPhotoKeys == null) {
                Message.print("PhotoViewer", "Alternative photos can't be set!");
            }
        }

        // A null or unconvertible list clears the navigation list. Otherwise the list is replaced
        // with the converted keys and the given coordinate. The sidebar is refreshed in both
        // cases.
        if (altPhotoKeys == null) {
            this.clearAlternativePhotos();
        }
        else {
            this.setAlternativePhotos(coordinate, altPhotoKeys);
        }

        // update the list of images if a list exists
        this.panoramaViewer.getContext().getMappingSidebar().refreshSidebar();
    }

    /**
     * Move to a desired position.
	 * 
	 * @param photoKey the photo to show
     * @param point 
     */
    public final void navigateTo(final ObjectWrapper photoKey, final CRSCoordinate point) throws Exception {
        final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this.viewer);
        final PanoramaPhotoData data = spatialViewer.getPhotoData();
        // Same preconditions as stepImage: photo data must exist, and a panorama view must still
        // sit at its photo position.
        if (data == null) {
            return;
        }

        if (data.getPanoImage() != null) {
            final ViewProjection vp = this.viewer.getViewComponent().getDisplayViewProjection();
            if (data.getPanoImage().getProjection().getPosition().isEqual(vp.getOrigin()) == false) {
                return;
            }
        }

        /* create future panorama */
		final PanoramaGenerator generator = new PanoramaGenerator();
        generator.showPhoto(data.getDataType(), spatialViewer.getProject(), photoKey, spatialViewer);

        CRSCoordinate planarPoint = null;
        CRSCoordinate panoramaPoint = null;
        OPoint3D angles = null;
        Double rasterPixelSize = null;
        // Planar photos receive the point as planar target, together with the current raster pixel
        // size. For other photos, a point without z becomes a view direction from the photo
        // position, while a point with z is passed as panorama target.
        if (ViewingMappingManager.isPlanarPhoto(photoKey) == true) {
            planarPoint = point;
            rasterPixelSize = this.viewer.getViewRasterPixelSize();
        }
        else if (point != null) {
            if (point.getCoordinate().getComponent("z") == null) {
                final String crs = this.viewer.getViewCRS();
                final OPoint3D photoPosition = spatialViewer.getProject().getPhotoPosition3(photoKey, crs);
                final CRSCoordinate np = point.transformTo(crs);
                final OPoint3D newViewPos = OPoint3D.fromCoordinate(np.getCoordinate(), true);

                // The pan is taken from the vector between the photo position and the point, both
                // in the view CRS. Tilt is set to 0 and the field of view kept.
                final double viewPan = ViewProjection.getPanAngle(newViewPos.subtract(photoPosition));
                angles = new OPoint3D(viewPan, 0, this.viewer.getViewFOV(), false);
            }
            else {
                panoramaPoint = point;
            }
        }

        final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();
        final FuturePanorama fp = new FuturePanorama(this.viewer, generator, null, null, angles, planarPoint, panoramaPoint, rasterPixelSize, openPanoramaForRotatePlanar, false, false, null, false);
		spatialViewer.setFuturePanorama(fp);
		// Unlike the stepping methods this calls load rather than startLoading, and it then
		// renders the main viewport.
		fp.load();

        this.panoramaViewer.getViewportComponent().render(true);
	}


	/**
	 * @param offset
	 */
	public final void goToNextImageGroupJump(final int offset) {
		// Each open viewer steps on its own. Exceptions are caught per viewer, so one failure does
		// not stop the others.
		final Viewer[] viewerArray = this.panoramaViewer.getViewers();
		for (int i = 0; i < viewerArray.length; i++){
			final Viewer temp = viewerArray[i];
			final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();

            try {
                final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(temp);

                final PanoramaPhotoData data = spatialViewer.getPhotoData();
                if (data != null) {
                    if (data.getPanoImage() != null) {
                        final ViewProjection vp = temp.getViewComponent().getDisplayViewProjection();
                        if (data.getPanoImage().getProjection().getPosition().isEqual(vp.getOrigin()) == false) {
                            // Viewers that moved away from their panorama position are skipped.
                            continue;
                        }
                    }

                    final Project project = spatialViewer.getProject();

                    /* get data type informations */
                    final ObjectWrapper currentKey = spatialViewer.getPhoto();
                    // The type is found by identity of the photo's data set with the project's
                    // Panorama or Planar set. If neither matches, the viewer is skipped with an
                    // error.
                    final I_DataSet set = currentKey.getDataSet();
                    String type = null;

                    I_DataSet ds = project.getDataSet("Panorama");
                    if (ds != null &&
                            set == ds) {
                        type = "Panorama";
                    }
                    ds = project.getDataSet("Planar");
                    if (ds != null &&
                            set == ds) {
                        type = "Planar";
                    }
                    if (type == null) {
                        Message.printError("PhotoViewer", "No photo type found when jump");
                        continue;
                    }

            		/* filter all photos from a group */
            		ObjectWrapper[] allPhotos = project.getType().findPhotos(type, null, null, null, false);
            		if (allPhotos == null) {
            			allPhotos = spatialViewer.getNearbyPhotos();
            		}

            		/* get the next image relative to next determined panorama view */
            		ObjectWrapper nextKey = null;
            		OPoint3D angles = null;
            		nextKey = project.getSequencePhoto(currentKey, allPhotos, offset);		

            		if (nextKey != null) {
            			angles = spatialViewer.calculateViewAngles(currentKey, nextKey);
            			final PanoramaGenerator generator = new PanoramaGenerator();
            			generator.showPhoto(data.getDataType(), project, nextKey, spatialViewer);

            			// update viewer location and heading to nextPanoramaKey
            			final Double rasterPixelSize = temp.getViewRasterPixelSize();

            			final FuturePanorama fp = new FuturePanorama(temp, generator, null, null, angles, null, null, rasterPixelSize, 
            			        openPanoramaForRotatePlanar, false, true, null, false);
            			spatialViewer.setFuturePanorama(fp);
            			fp.startLoading();
            		}
                }
            }
            catch (final Exception exception) {
                Message.printError("PhotoViewer", exception, "Error while do sequence action jump");
            }
		}
	}

    /**
     * Go to next and previous image, and then get the nearby photo list from the two photos.
     * We do panoramaViewer's add image twice, one for distance = 1, one for distance = -1.
     */
    public final void goToNextAndPreviousImage() {
        // For the photos at offsets +1 and -1, each position is transformed from its data set CRS
        // into the view CRS and handed to the panorama viewer's addPhotos with the current pan.
        // Nothing is added without a current photo.
        try {
            CursorManager.setBusyCursor();
    
            final ObjectWrapper currentKey = this.getPhoto();
            if (currentKey != null) {
                ObjectWrapper nextKey = null;
                nextKey = this.getProject().getSequencePhoto(currentKey, this.getNearbyPhotos(), 1);
                if (nextKey != null) {
                    final String nextKeyCRS = nextKey.getDataSet().getDataSetDescription().getCRS();
                    final Coord3dDouble nextKeyPosition = this.getProject().getPhotoPosition(nextKey);
                    // transform the CRS to viewer's CRS
                    final CRSCoordinate newPoint = new CRSCoordinate(nextKeyCRS, nextKeyPosition).transformTo(this.viewer.getViewCRS());
                    final Double viewPan = this.viewer.getViewPan();
                    this.panoramaViewer.addPhotos(newPoint, viewPan);
                }
                nextKey = this.getProject().getSequencePhoto(currentKey, this.getNearbyPhotos(), -1);
                if (nextKey != null) {
                    final String nextKeyCRS = nextKey.getDataSet().getDataSetDescription().getCRS();
                    final Coord3dDouble nextKeyPosition = this.getProject().getPhotoPosition(nextKey);
                    // transform the CRS to viewer's CRS
                    final CRSCoordinate newPoint = new CRSCoordinate(nextKeyCRS, nextKeyPosition).transformTo(this.viewer.getViewCRS());
                    final Double viewPan = this.viewer.getViewPan();
                    this.panoramaViewer.addPhotos(newPoint, viewPan);
                }
            }
            // The busy cursor is cleared on both the normal and the exception path.
            CursorManager.clearBusyCursor();
        }
        catch (final Exception exception) {
            Message.printError("PhotoViewer", exception, "Error while go to next and previous image");
            CursorManager.clearBusyCursor();
        }
    }

    @Override
    public final boolean isPointCloudImageOn() {
        // The on state is read from the button image, not from the layer, so only index 2, as set
        // by showPointCloud, toPointCloud or the constructor, counts as on.
        if (this.pointCloudButton.getImage() == 2) {
            return true;
        }

        return false;
    }

    @Override
    public final void setCloseFunction(final boolean closeFunction) {
        this.closeFunction = closeFunction;
        // Refreshes the toolbar, buttons and popup menu so the new mode shows at once.
        this.refreshAll();
        this.updateModeButtons();
    }

    @Override
    public final int getViewerId() {
        // Parses the string set in the constructor; a non-numeric viewer id would throw
        // NumberFormatException.
        return Integer.parseInt(this.viewer.getViewerId());
    }

    @Override
    public final int getViewerMode() {
        // Mode numbers by active function: measure 3, select 4, pan 1, anything else 0. Measure is
        // checked first.
        if (this.viewer.getActiveFunction() == this.viewer.findFunction(MeasureFunction3D.class)) {
            return 3;
        }
        else if (this.viewer.getActiveFunction() == this.viewer.findFunction(SelectFunction3D.class)) {
            return 4;
        }
        else if (this.viewer.getActiveFunction() == this.viewer.findFunction(PanFunction3D.class)) {
            return 1;
        }

        return 0;
    }

    @Override
    public final String getPhotoId() {
        final PanoramaPhotoData data = this.getPhotoData();
        if (data == null) {
            return null;
        }

        return data.getPhotoId();
    }

    @Override
    public final String getPhotoName() {
        final PanoramaPhotoData data = this.getPhotoData();
        if (data == null) {
            return null;
        }

        return data.getPhotoName();
    }

    @Override
    public final String getCameraName() {
        final ObjectWrapper photoKey = this.getMapObject();
        if (photoKey == null) {
            return null;
        }

        // Builds a DataSetObject from the wrapper's data set, model definition and object, so the
        // photo project can read the camera name. The result is null without a photo.
        final DataSetObject photo = new DataSetObject(photoKey.getDataSet(),
                                                      photoKey.getModelDefinition(),
                                                      photoKey.getObject());

        return PhotoProject.getCameraName(photo);
    }

    @Override
    public final ObjectWrapper getMapObject() {
        return this.getPhoto();
    }

    @Override
    public final ObjectWrapper getActiveNearbyPlanarPhoto() {
        final PanoramaPhotoData data = this.getPhotoData();
        if (data == null) {
            return null;
        }

        return data.getActiveNearbyPlanarPhoto();
    }

    @Override
    public final ObjectWrapper[] getNearbyMapObjects() {
        return this.getNearbyPhotos();
    }

    @Override
    public final Viewer getSpatialViewer() {
        return this.viewer;
    }

    @Override
    public final ImageViewer getImageViewer() {
        return this.imageViewer;
    }

    @Override
    public final double getPan() {
        return this.viewer.getViewPan();
    }

    @Override
    public final double getTilt() {
        return this.viewer.getViewTilt();
    }

    @Override
    public final double getFOV() {
        return this.viewer.getViewFOV();
    }

    /*
     * #mappingViewer
     */

    @Override
    public final Container getControlPanel() {
        // Always throws; callers must not rely on a control panel from this viewer.
        throw new RuntimeException("PhotoViewer : The viewer does not have a toolbar anymore");
    }

    @Override
    public final BufferedImage getSnapshot() {
        return SnapshotAction.getSnapshot(this.viewer);
    }

    @Override
    public final BufferedImage getFixedAspectSnapshot(final float aspectRatio) {
        return SnapshotAction.getFixedAspectSnapshot(this.viewer, aspectRatio);
    }

    @Override
    public final BufferedImage getFixedSnapshot(final boolean useAspectRatio, final boolean useMagnification) {
        return SnapshotAction.getFixedSnapshot(this.viewer, useAspectRatio, useMagnification);
    }

    @Override
    public final BufferedImage getDimensionSnapshot(final int widthPixels, final int heightPixels,
            final boolean useAspectRatio, final boolean useMagnification) {
        return SnapshotAction.getDimensionSnapshot(this.viewer, widthPixels, heightPixels, useAspectRatio, useMagnification);
    }

    @Override
    public final double getSnapshotPan(final boolean useAbsolutePanAngle) throws Exception {
        // The vehicle pan of the current photo is passed, together with the flag, to the snapshot
        // action. This needs loaded photo data.
        final double panAngle = this.panoramaViewer.getVehiclePanAngle(this.getPhotoData().getPhoto());
        return SnapshotAction.getSnapshotPan(this.viewer, useAbsolutePanAngle, panAngle);
    }

    /**
     * Update the image shown flat with the current render parameters (gamma); the spatial view
     * takes them on its next render.
     */
    final void updateImage() {
        // Reloads only while the image viewer is visible; the spatial view uses the new parameters
        // on its next render.
        if (this.imageViewer.isShowing()) {
            this.imageViewer.reloadImage();
        }
    }

    /**
     * Reload this photo
     */
    @Override
    public final void reloadPhoto() {
        try {
            final ObjectWrapper photo = this.getPhoto();
            if (photo == null) {
                return;
            }

            // The reload keeps the center position from the viewing manager, the raster pixel size
            // and the rotate-planar option. Without a photo it does nothing, and errors are
            // logged.
            final PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this.viewer);

            final Component component = this.viewer.getViewComponent().getComponent();
            final Double rasterPixelSize = this.viewer.getViewRasterPixelSize();
            final boolean openPanoramaForRotatePlanar = this.panoramaViewer.canRotatePlanarImageNorthUp();
            spatialViewer.reloadPhoto(this.panoramaViewer.getDesktop().getViewingManager().getCenterPosition(component), rasterPixelSize, openPanoramaForRotatePlanar, false);
        }
        catch (final Exception exception) {
            Message.printError("PhotoViewer", exception, "Error while reload photo.");
        }
    }

    /*
     * #viewPositionListener
     */

    /**
     * Viewer's view position has changed
     */
    public final void changedViewPosition(final MapViewer viewer) {
        // Any view position change of this viewer repaints the panorama viewport.
        this.panoramaViewer.repaintViewport();
    }

    /*
     * #measureProvider
     */

    /**
     * Get whether a measurement can be created at the current center position, i.e. we've got
     * enough information to create a measurement
     */
    public final boolean canCreateMeasurement(final MapViewer viewer) {
        // Always reports true, whatever the viewer state.
        return true;
    }

    /**
     * Get the current foto Id
     */
    public final String getPhotoId(final MapViewer viewer) {
        return this.getPhotoId();
    }

    /**
     * Get the current field of view
     */
    public final Double getFieldOfView(final MapViewer viewer) {
        // Free-moving views report a fixed 90 instead of their own field of view.
        if (viewer.isFreeMoving()) {
            return 90.0;
        }
        else {
            return viewer.getViewFOV();
        }
    }

    /**
     * Get the current heading
     */
    public final Double getViewHeading(final MapViewer viewer) {
        return viewer.getViewPan();
    }

    /**
     * Get the current tilt
     */
    public final Double getViewTilt(final MapViewer viewer) {
        return viewer.getViewTilt();
    }

    /**
     * Get the name of the mapping resource
     *
     * @return String 'name_of_the_mapping_resource'
     */
    public final String getMappingResourceName(final MapViewer viewer) {
        // Uses the panorama viewer's project declaration name, not the project of this viewer's
        // photo data.
        return this.panoramaViewer.getProject().getDeclaration().getName();
    }

    /**
     * Try snapping within the vector data contained in the list of data-sets
     */
    public final SnapPoint trySnapToVectorOverlays(final DataSetList dataSets, final ViewerComponent component, final Point screenLocation, final int screenSnapRadius, final boolean multi) {
        // Delegates with false fixed as the fifth argument, whatever the caller passes.
        return UseExtraMeasureOptions.trySnapToVectorOverlays(dataSets, component, screenLocation, screenSnapRadius, false, multi);
    }

    /**
     * Create a measurement from the viewport intersection with the DEM
     *
     * @param viewer The viewer
     * @param x      The x position in the viewer window
     * @param y      The y position in the viewer window
     *
     * @return Measurement The measurement or null if no measurement could be created
     */
    public final ViewerMeasurement createDEMMeasurement(final MapViewer viewer, final int x, final int y) {
        final MoMaDataType dataType = this.panoramaViewer.getProjectDataType();
        if (dataType == null) {
            return null;
        }
        else {
            // Intersects the view ray at x, y with the DTM of the project data type. The result is
            // null when there is no data type or no intersection.
            final ViewerMeasurement out_0 = DemUtils.getDemIntersection(dataType.getDtmDataType(), (Viewer)viewer, x, y);
            if (out_0 != null) {
                Message.print("PhotoViewer", "*MEASURE : Found DEM intersection");
                return out_0;
            }
        }

        Message.print("PhotoViewer", "*MEASURE : No DEM measurement created");
        return null;
    }

    public final ViewerMeasurement createReferencePlanesMeasurement(final MapViewer viewer, final int x, final int y, final String snapMeasurementLocation, final boolean singleClick) {
        final MoMaDataType dataType = this.panoramaViewer.getProjectDataType();
        if (dataType == null) {
            return null;
        }
        else {
            // Intersects the ray at x, y with the reference planes from the panorama viewer's data
            // set list, passing the snap location and single-click flag through. The result is
            // null when nothing is hit.
            final ViewerMeasurement out_0 = UseExtraMeasureOptions.useReferencePlanesIntersection(this.panoramaViewer.getDataSetList(), (Viewer)viewer, x, y, snapMeasurementLocation, singleClick);
            if (out_0 != null) {
                Message.print("PhotoViewer", "*MEASURE : Found Reference Planes intersection");
                return out_0;
            }
        }

        Message.print("PhotoViewer", "*MEASURE : No Reference Planes measurement created");
        return null;
    }

    /**
     * Create a measurement from the viewport intersection with the point cloud
     *
     * @param viewer The viewer
     * @param x      The x position in the viewer window
     * @param y      The y position in the viewer window
     *
     * @return Measurement The measurement or null if no measurement could be created
     */
    public final ViewerMeasurement createPointCloudMeasurement(final MapViewer viewer, final int x, final int y) {
        try {
            final MoMaDataType dataType = this.panoramaViewer.getProjectDataType();
            if (dataType == null) {
                return null;
            }
            else {
                /* get project and the point-cloud intersection at the mouse position */
                final Project project = dataType.getProject();
                final ProjectType projectType = project.getType();
                // Local projects never yield point cloud measurements, and no intersection is
                // tried without a photo. Exceptions are logged and give null.
                if (projectType instanceof LocalProject) {
                    return null;
                }

                final ObjectWrapper photo = this.getPhoto();
                if (photo != null) {
                    final ViewerMeasurement out_0 = this.getPointCloudIntersection(project, projectType, photo, (Viewer)viewer, x, y);
                    if (out_0 != null) {
                        Message.print("PhotoViewer", "*MEASURE : Found Point Cloud intersection");
                        return out_0;
                    }
                }
            }
        }
        catch (final Exception exception) {
            Message.printError("PhotoViewer", exception, "Error while checking Point Cloud intersection");
            return null;
        }

        Message.print("PhotoViewer", "*MEASURE : No Point Cloud measurement created");
        return null;
    }

    /**
     * Get the Point Cloud intersection at the mouse position
     */
    private ViewerMeasurement getPointCloudIntersection(final Project project,
                                                        final ProjectType projectType,
                                                        final ObjectWrapper photo,
                                                        final Viewer view,
                                                        final int mouseX,
                                                        final int mouseY) throws Exception {
        Message.print("PhotoViewer", "Checking PointCloud intersection at (" + mouseX + "," + mouseY + ")");
        /* calculate view ray */
        final ViewProjection vp = view.getViewComponent().getDisplayViewProjection();
        // The mouse position is turned into pan and tilt of the displayed projection. The project
        // type intersects that ray for the photo, and the result is transformed into the
        // projection's CRS. The measurement pairs the screen point (x, y, 0) with the found point.
        final double pan = vp.getPanAt(mouseX, mouseY);
        final double tilt = vp.getTiltAt(mouseX, mouseY);

        Message.print("PhotoViewer", "Pan: " + pan);
        Message.print("PhotoViewer", "Tilt: " + tilt);

        final PointCloudMeasurement pcm = projectType.getPointCloudIntersection(null, photo, pan, tilt);
        if (pcm == null) {
            Message.printWarning("PhotoViewer", "No PointCloud intersection found");
            return null;
        }

        /* transform the measurement to the view coordinate system */
        pcm.transformTo(vp.getCRS());
        final OPoint3D o2 = OPoint3D.fromCoordinate(pcm.getPosition(), false);
        Message.print("PhotoViewer", "Found PointCloud intersection " + o2 + " (crs " + vp.getCRS() + ")");

        return new ViewerMeasurement(view, vp, new OPoint3D(mouseX, mouseY, 0, false), o2);
    }

    /*
     * #viewportListener
     */

    public final void viewportPreRender(final I_Viewport viewport) {
        /* adjust rendering parameters */
        if (this.getPointCloudLayer() != null &&
                this.getPointCloudLayer().isPointCloudVisible()) {
        	// Before each render with visible points and an active time filter, the filter
        	// reference is set to the current photo's raw timestamp, read as a double with 0.0 as
        	// default. Errors are logged and rendering continues.
        	final PointCloudLayer.RenderParameters parameters = this.panoramaViewer.getProjectDataType().getPointCloudRenderParameters();
        	if (parameters.hasTimeFilter()) {
                final ObjectWrapper photo = this.getPhoto();
        		if (photo != null) {
					try {
						final double timeFilterReference = Numbers.getDouble(this.getProject().getRawTimestamp(photo), 0.0d);
						parameters.setTimeFilterReference(timeFilterReference);
						
						Message.print("PhotoViewer", "Using reference time " + timeFilterReference + " for time filter");
					} catch (final Exception e) {
						Message.printError("PhotoViewer", e, "Error while getting timestamp");
					}
        		}
        	}
        }
    }

    public final void viewportPostRender(final I_Viewport viewport) {
    }

    /**
     * Preferences have been changed
     */
    public final void preferencesChanged(final boolean visible, final int minimumSize, final int maximumSize, final double clusterGapSize,
            final int minimumPointCount, final double cursorSize, final double transparency, final boolean showPoints, final boolean showSearchArea,
            final boolean showPlaneInclination, final boolean showPointDeviation, final int measureTechnique, final boolean snapToRidgeOrCorner) {
        // Returns silently until the viewer, its view component and its cursor all exist.
        if (this.viewer == null || this.viewer.getViewComponent() == null || this.viewer.getViewCursor() == null) {
            return;
        }

        final ViewCursorProperties properties = this.viewer.getViewCursor().getProperties();
        if (properties != null) {
            properties.setVisible(visible);
            properties.setMinimumSize(minimumSize);
            properties.setMaximumSize(maximumSize);
            properties.setClusterGapSize(clusterGapSize);
            properties.setMinimumPointCount(minimumPointCount);
            properties.setMinimumCursorDistance(cursorSize);
            properties.setTransparency(transparency);
            properties.setShowPoints(showPoints);
            properties.setShowSearchArea(showSearchArea);
            properties.setShowPlaneInclination(showPlaneInclination);
            properties.setShowPointDeviation(showPointDeviation);
            // Snap and cursor geometry are both derived from the measure technique, which is also
            // stored itself.
            properties.setSnap(ViewCursorProperties.isClosestPoint(measureTechnique));
            properties.setCursorGeometry(ViewCursorProperties.isRidgesAndCornersIntersection(measureTechnique));
            properties.setMeasureTechnique(measureTechnique);
            properties.setSnapToRidgeOrCorner(snapToRidgeOrCorner);

            // Moving the cursor to its current position and rendering applies the new properties
            // right away.
            this.viewer.getViewCursor().moveToCurrentPosition();
            this.viewer.getViewComponent().render(false);
        }
    }

    /**
     * Restrict an object based on a layer using attribute-values read in a object of a data-set given the set index
     *
     * @param objectDefinition the object-definition describing the data-set
     * @param location         the location at which the data-set can be attained
     * @param objectInfo       please provide data-set information about the object at fetch depth
     *
     * @return true - if the object should be restricted
     */
    public final boolean restrictByAttributeValue(final ModelDefinition objectDefinition, final String location, final SpatialInformationObject objectInfo) {
        // Returns true, meaning restrict, when no photo is loaded.
        final PanoramaPhotoData data = this.getPhotoData();
        if (data == null) {
            return true;
        }

        /*
         * check image file names in the layer annotations object folder and the loaded photo.
         */
        Object annotationFileName;
        String photoFileName;
        // Checks run in a fixed order: file name attribute, photo id attribute, then the
        // attributes named FileName and ID. The first attribute present with a photo value
        // decides. For example, an annotation file name a.jpg with photo name b.jpg gives true,
        // and the same name gives false.
        if ((annotationFileName = objectInfo.getAttribute(objectDefinition, location, PhotoAttributes.FILE_NAME.getName())) != null &&
                (photoFileName = data.getPhotoName()) != null) {
            return (photoFileName.equals(annotationFileName.toString()) == false);
        }

        /*
         * check photo IDs in the layer annotations object folder and the loaded photo.
         */
        Object annotationPhotoId;
        String photoId;
        if ((annotationPhotoId = objectInfo.getAttribute(objectDefinition, location, PhotoAttributes.PHOTO_ID.getName())) != null &&
                (photoId = data.getPhotoId()) != null) {
            return (photoId.equals(annotationPhotoId.toString()) == false);
        }

        /*
         * check old image file names in the layer annotations object folder and the loaded photo.
         */
        if ((annotationFileName = objectInfo.getAttribute(objectDefinition, location, "FileName")) != null &&
                (photoFileName = data.getPhotoName()) != null) {
            return (photoFileName.equals(annotationFileName.toString()) == false);
        }

        /*
         * check old photo IDs in the layer annotations object folder and the loaded photo.
         */
        if ((annotationPhotoId = objectInfo.getAttribute(objectDefinition, location, "ID")) != null &&
                (photoId = data.getPhotoId()) != null) {
            return (photoId.equals(annotationPhotoId.toString()) == false);
        }

        // Objects carrying none of these attributes are restricted.
        return true;
    }

    @Override
    public final void setExtensionAfterDeletingOrImportingFiles(final Project project, final ProgressMonitor monitor) {
        final Project currentProject = this.panoramaViewer.getProject();
        if (currentProject == null) {
            return;
        }

        // Acts only when the changed project has the same project file name as the viewer's
        // project. The photo's image file is then added to the pixel reload objects and the view
        // re-rendered.
        if (currentProject.getProjectFileName().equals(project.getProjectFileName()) == false) {
            return;
        }

        final PanoramaPhotoData photoData = this.getPhotoData();
        if (photoData == null) {
            return;
        }

        ImagePixelUtils.addReloadPixelObjects(photoData.getPhotoImageFileName());
        this.viewer.getViewComponent().render(true);
    }
}
