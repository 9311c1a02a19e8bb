/*
 * Draws panorama imagery for one viewer into a mono display buffer and handles the user actions
 * around it. Each render falls back in order: the viewer's panorama, then the active nearby planar
 * photo, then a backdrop image, then only photo markers. Almost every method builds a new
 * PhotoSpatialViewer over the same viewer to read the current PanoramaPhotoData, so the photo
 * state lives with the viewer and not in this layer. Entering a panorama goes through
 * PanoramaGenerator and FuturePanorama. Leaving one, or one of its additional images, is chosen by
 * the same checks that decide whether the close-button overlay is shown. populateContextMenu must
 * run before actionPerformed, because it captures the cursor coordinate that the "open view" item
 * then uses.
 */
package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.app.ext.backdrop.BackdropExtension;
import com.torvibex.app.ext.backdrop.publics.Backdrop;
import com.torvibex.app.ext.backdrop.publics.IBackdropListener;
import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.client.util.FuturePanorama;
import com.torvibex.app.ext.panorama.client.util.PanoramaGenerator;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.FocusOtherViewsHereAction;
import com.torvibex.orbitx.uif.viewer.action.MoveViewAction;
import com.torvibex.orbitx.uif.viewer.action.SetReferenceZAction;
import com.torvibex.orbitx.uif.viewer.action.ShowViewMetadataAction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Layer bound to a single viewer and data type. It also acts as the backdrop listener, as the
 * hotspot handler for photo markers drawn with this as owner, and as the action listener of its
 * own "open view" menu item.
 */
public final class LayerPanorama extends DataTypeLayer implements IBackdropListener, DisplayHotspotHandler, ActionListener {
    /**
     * May be null; getBackdropExtension and populateContextMenu then skip everything that needs
     * the desktop or extensions.
     */
    private Application application;
    private Viewer viewer;
    private MoMaDataType momaDataType;
    private DataSetLocation dataSetLocation;
    /**
     * Shared with the lazily built control panel; gamma changes made there reach the image at the
     * next render through applyTo.
     */
    private RenderParameters renderParameters;
    /**
     * Created once and returned by getViewOverlays in each case that shows a close button.
     */
    private CloseButtonOverlay closeButtonOverlay;
    /**
     * The navigation and consolidation items stay null until their setters are called;
     * populateContextMenu adds only the ones that are set.
     */
    private JMenuItem nextImageMenuItem;

    private JMenuItem nextImageForAllMenuItem;

    private JMenuItem previousImageMenuItem;

    private JMenuItem openViewMenuItem;

    /**
     * The delete and do-not-delete items are used as a pair: populateContextMenu adds neither
     * unless both are set.
     */
    private JMenuItem deleteAtConsolidationMenuItem;

    private JMenuItem doNotDeleteAtConsolidationMenuItem;

    private LayerPanoramaControlPanel controlPanel;

    /**
     * Hand cursor returned for every hotspot this layer handles.
     */
    private Cursor cursor;
    /**
     * Starts as the backdrop extension's file, is replaced by setBackdrop and cleared by
     * clearBackdrop, and is read on each render when there is no panorama to show.
     */
    private String backdropFile;

    /**
     * Captured each time the context menu is built and read when the "open view" item fires; null
     * keeps that item disabled.
     */
    private CRSCoordinate cursorCoordinate;

    /**
     * Registers with the backdrop extension only when one is found, so backdrop changes call back
     * into setBackdrop and clearBackdrop. The menu label comes from the data type's mapping
     * language, with a fixed fallback text.
     */
    public LayerPanorama(Application application, Viewer viewer, MoMaDataType momaDataType, DataSetLocation dataSetLocation, RenderParameters renderParameters) {
        super(momaDataType);
        this.application = application;
        this.viewer = viewer;
        this.momaDataType = momaDataType;
        this.dataSetLocation = dataSetLocation;
        this.renderParameters = renderParameters;
        closeButtonOverlay = new CloseButtonOverlay(this);
        cursor = new Cursor(Cursor.HAND_CURSOR);
        openViewMenuItem = OrbitComponents.createMenuItem(momaDataType.getMappingLanguage("menu_item.open.view",
                "Open Mobile Mapping View"));
        openViewMenuItem.addActionListener(this);
        BackdropExtension backdropExtension = getBackdropExtension();
        if (backdropExtension != null) {
            backdropExtension.addBackdropListener(this);
            backdropFile = backdropExtension.getBackdropFile();
        }
    }

    /**
     * Returns null without an application; otherwise it returns what findExtension yields, which
     * the constructor also treats as possibly null.
     */
    public final BackdropExtension getBackdropExtension() {
        if (application == null) {
            return null;
        }
        return application.findExtension(BackdropExtension.class);
    }

    final Viewer getViewer() {
        return viewer;
    }

    final MoMaDataType getMoMaDataType() {
        return momaDataType;
    }

    public final RenderParameters getRenderParameters() {
        return renderParameters;
    }

    /**
     * Built on the first call with that call's window; later calls ignore topWindow and return the
     * same panel.
     */
    public final LayerPanoramaControlPanel getParameterControlPanel(JFrame topWindow) {
        if (controlPanel == null) {
            controlPanel = new LayerPanoramaControlPanel(topWindow, renderParameters);
        }
        return controlPanel;
    }

    public final String getLabel() {
        return "Panorama Image";
    }

    @Override
    public final boolean isDataTypeLayer() {
        return true;
    }

    @Override
    public final DataSetLocation getDataTypeLocation() {
        return dataSetLocation;
    }

    public final DataType getDataType() {
        return momaDataType;
    }

    /**
     * True only for a mono view whose image has a PanoramaCamera. The image is the viewer's
     * panorama, or, when there is none, the backdrop. An active nearby planar photo always gives
     * false, so a planar photo shown in place of a panorama does not count as filling the view.
     */
    public final boolean isViewFilling() {
        if (viewer.isStereo()) {
            return false;
        }
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
        PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
        PhotoImage panoImage = photoSpatialViewer.getPanoImage();
        ObjectWrapper nearbyPlanarPhoto = null;
        if (photoData != null) {
            nearbyPlanarPhoto = photoData.getActiveNearbyPlanarPhoto();
        }
        if (nearbyPlanarPhoto != null) {
            return false;
        }
        if (panoImage == null && nearbyPlanarPhoto == null) {
            // Unlike renderDisplayBuffer, this lookup uses the fixed CRS string "4326" and a point
            // from OPoint3D.create() rather than the view projection's CRS and origin.
            panoImage = Backdrop.getBackdrop(backdropFile, "4326", OPoint3D.create());
            if (panoImage == null) {
                return false;
            }
        }
        if (panoImage == null) {
            return false;
        }
        if (!(panoImage.getCamera() instanceof PanoramaCamera)) {
            return false;
        }
        return true;
    }

    /**
     * Always throws: this layer can only draw through renderDisplayBuffer.
     */
    public final Layer render(RenderManager renderManager, ViewGraphics viewGraphics) throws Exception {
        throw new RuntimeException("LayerPanorama : Cannot render to graphics, only to a display buffer");
    }

    /**
     * Draws nothing for stereo viewers or buffers other than DisplayBufferMono. When a virtual
     * panorama exists it is drawn first and the marker list becomes the virtual planar photos.
     * After that one of three cases applies: no panorama and no active planar photo (backdrop or
     * markers only), a panorama, or the active nearby planar photo.
     */
    public final Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer viewDisplayBuffer) throws Exception {
        if (viewer.isStereo()) {
            return this;
        }
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
        PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
        PhotoImage panoImage = photoSpatialViewer.getPanoImage();
        if (!(viewDisplayBuffer instanceof DisplayBufferMono)) {
            return this;
        }
        DisplayBufferMono displayBufferMono = (DisplayBufferMono) viewDisplayBuffer;
        // An empty array rather than null, so the marker code gets a list even when there is no
        // photo data.
        ObjectWrapper[] nearbyPlanarPhotos = new ObjectWrapper[0];
        if (photoData != null) {
            nearbyPlanarPhotos = photoData.getNearbyPlanarPhotos();
        }
        ObjectWrapper nearbyPlanarPhoto = null;
        if (photoData != null) {
            nearbyPlanarPhoto = photoData.getActiveNearbyPlanarPhoto();
        }
        PhotoImage virtualPanorama = null;
        if (photoData != null) {
            virtualPanorama = photoData.getVirtualPanorama();
        }
        if (virtualPanorama != null) {
            // no stereo
            virtualPanorama.render(displayBufferMono.getViewProjection(), displayBufferMono.getViewBuffer().getColorBuffer());
            // Only reached when photoData is non-null, since virtualPanorama is only read from it.
            nearbyPlanarPhotos = photoData.getNearbyVirtualPlanarPhotos();
        }
        // Neither a panorama nor an active planar photo exists, so the backdrop is looked up at
        // the view's CRS and origin. If none is found, only markers can be drawn and the method
        // returns before the panorama branch.
        if (panoImage == null && nearbyPlanarPhoto == null) {
            panoImage = Backdrop.getBackdrop(backdropFile, displayBufferMono.getViewProjection().getCRS(),
                    displayBufferMono.getViewProjection().getOrigin());
            if (panoImage == null) {
                LayerPhotoMarker.RenderParameters plrp = momaDataType.getPhotoMarkerRenderParameters();
                // Markers are drawn only when the marker render parameters enable them. Each
                // marker's hotspot is handled by this layer through doClick.
                if (plrp.showMarkers) {
                    boolean noVirtualPanorama = (virtualPanorama == null);
                    DisplayHotspotList displayHotspotList = displayBufferMono.getViewBuffer().getHotspotList();
                    ObjectWrapper activePhoto = momaDataType.getDisplayHotspot();
                    PhotoMarkerPlanar.renderMarkers(
                            this, displayBufferMono.getViewBuffer(), displayHotspotList,
                            nearbyPlanarPhotos, noVirtualPanorama, activePhoto);
                }
                return this;
            }
        }
        // When the backdrop was found it takes the panorama's place in this branch.
        if (nearbyPlanarPhoto == null) {
            // check that we are at the panorama center
            if (!displayBufferMono.getViewProjection().getOrigin().isEqual(panoImage.getProjection().getPosition())) {
                return this;
            }
            // Gamma is set again on every render, so a changed gamma value shows at the next frame
            // without reloading the image.
            renderParameters.applyTo(panoImage);
            panoImage.render(displayBufferMono.getViewProjection(),
                    displayBufferMono.getViewBuffer().getColorBuffer());
            // Markers go after the panorama so that they are drawn over it.
            LayerPhotoMarker.RenderParameters plrp = momaDataType.getPhotoMarkerRenderParameters();
            if (plrp.showMarkers) {
                boolean noVirtualPanorama = (virtualPanorama == null);
                DisplayHotspotList displayHotspotList = displayBufferMono.getViewBuffer().getHotspotList();
                ObjectWrapper activePhoto = momaDataType.getDisplayHotspot();
                PhotoMarkerPlanar.renderMarkers(
                        this, displayBufferMono.getViewBuffer(), displayHotspotList,
                        nearbyPlanarPhotos, noVirtualPanorama, activePhoto);
            }
        } else {
            // The active nearby planar photo is drawn only when its projection position matches
            // the view origin; otherwise the frame skips it, just as the panorama branch does.
            if (photoData != null) {
                PhotoImage nearbyPlanarPhotoImage = photoData.getActiveNearbyPlanarPhotoImage();
                if (!displayBufferMono.getViewProjection().getOrigin().isEqual(nearbyPlanarPhotoImage.getProjection().getPosition())) {
                    // image is not yet at the view projection
                } else {
                    nearbyPlanarPhotoImage.render(displayBufferMono.getViewProjection(),
                            displayBufferMono.getViewBuffer().getColorBuffer());
                }
            }
        }
        return this;
    }

    /**
     * False for stereo viewers, free-moving viewers, missing photo data or a missing panorama
     * image. Otherwise the panorama position is compared with the given projection's origin, so a
     * viewer that has been moved away from the center no longer counts as being at the panorama.
     */
    private static boolean isViewAtPanorama(Viewer viewer, ViewProjection viewProjection) {
        if (viewer.isStereo()) {
            return false;
        }
        if (viewer.isFreeMoving()) {
            return false;
        }
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
        PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
        if (photoData == null) {
            return false;
        }
        PhotoImage panoImage = photoData.getPanoImage();
        if (panoImage == null) {
            return false;
        }
        // check same position
        if (!panoImage.getProjection().getPosition().isEqual(viewProjection.getOrigin())) {
            return false;
        }
        return true;
    }

    /**
     * For a given viewDisplayBuffer, check if it is a panorama.
     * @param viewDisplayBuffer Display buffer
     * @return true if panorama.
     */
    final boolean isDisplayBufferAtPanorama(DisplayBuffer viewDisplayBuffer) {
        if (!(viewDisplayBuffer instanceof DisplayBufferMono)) {
            return false;
        }
        DisplayBufferMono displayBufferMono = (DisplayBufferMono) viewDisplayBuffer;
        // Uses the buffer's own projection, which may differ from the one the view component
        // currently displays.
        return isViewAtPanorama(viewer, displayBufferMono.getViewProjection());
    }

    /**
     * Same test as isViewAtPanorama, but against the projection currently displayed by the view
     * component.
     */
    private static boolean isViewAtDisplayedPanorama(Viewer viewer) {
        return isViewAtPanorama(viewer, viewer.getViewComponent().getDisplayViewProjection());
    }

    /**
     * True when a nearby planar photo is active and its image position equals the displayed view
     * origin. Stereo and free-moving state are not checked here; the private wrapper below checks
     * them.
     */
    public static boolean showingAdditionalImage(Viewer viewer, PanoramaPhotoData photoData) {
        if (photoData == null) {
            return false;
        }
        ObjectWrapper nearbyPlanarPhoto = photoData.getActiveNearbyPlanarPhoto();
        if (nearbyPlanarPhoto == null) {
            return false;
        }
        ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
        PhotoImage activeNearbyPhotoImage = photoData.getActiveNearbyPlanarPhotoImage();
        if (!activeNearbyPhotoImage.getProjection().getPosition().isEqual(viewProjection.getOrigin())) {
            return false;
        }
        return true;
    }

    private static boolean isShowingAdditionalImage(Viewer viewer) {
        if (viewer.isStereo()) {
            return false;
        }
        if (viewer.isFreeMoving()) {
            return false;
        }
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
        PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
        return showingAdditionalImage(viewer, photoData);
    }

    /**
     * True when the photo data links a panorama with the same group id, whatever the viewer's
     * position.
     */
    private static boolean hasSameGroupPanorama(Viewer viewer) {
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
        PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
        if (photoData == null) {
            return false;
        }
        if (photoData.getPanoramaPhotoWithSameGroupId() != null) {
            return true;
        }
        return false;
    }

    /**
     * The checks run in the same order as in stepOutOfCurrentImage. The showCloseButton setting
     * only gates the last case, so an additional image or a same-group panorama always gets the
     * close button.
     */
    final ViewOverlay[] getViewOverlays() {
        if (isShowingAdditionalImage(viewer)) {
            return new ViewOverlay[] {closeButtonOverlay};
        }
        if (hasSameGroupPanorama(viewer)) {
            return new ViewOverlay[] {closeButtonOverlay};
        }
        if (renderParameters.showCloseButton) {
            if (isViewAtDisplayedPanorama(viewer)) {
                return new ViewOverlay[] {closeButtonOverlay};
            }
        }
        return new ViewOverlay[0];
    }

    /**
     * The layer adds no mouse gestures of its own.
     */
    static MouseGesture[] getMouseGestures() {
        return new MouseGesture[0];
    }

    /**
     * Render parameters of the panorama layer.
     */
    public static final class RenderParameters {
        /**
         * Defaults: visible, gamma 1.0, close button shown.
         */
        private boolean visible = true;
        private float gammaCorrection = 1.0f;
        private boolean showCloseButton = true;

        public final boolean isVisible() {
            return visible;
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final float getGammaCorrection() {
            return gammaCorrection;
        }

        /**
         * Stored as given; no range is enforced here, and the value only reaches images through
         * applyTo.
         */
        public final void setGammaCorrection(float gammaCorrection) {
            this.gammaCorrection = gammaCorrection;
        }

        /**
         * Apply render parameters to an image.
         * @param photoImage Image
         */
        public final void applyTo(PhotoImage photoImage) {
            photoImage.setGammaCorrection(gammaCorrection);
        }

        public final boolean getShowCloseButton() {
            return showCloseButton;
        }

        public final void setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
        }
    }

    /**
     * Step into the panorama. Set the viewer to be at panorama center with initial
     * panning direction.
     * @param viewer Viewer
     * @param momaDataType Mobile mapping dataType
     * @param project Project
     * @param photo Photo
     * @param position Position
     * @param initialPan Rotation (horizontal), can be null.
     * @param focusToPhoto Focus to the photo location
     */
    public static void stepIntoPanorama(final Viewer viewer, final MoMaDataType momaDataType, final Project project, final ObjectWrapper photo, OPoint3D position, Double initialPan, boolean focusToPhoto) {
        // Passes no position CRS, and, like the other overload, asks startPanorama for a fixed
        // position.
        startPanorama(viewer, momaDataType, project, photo, position, null, initialPan, focusToPhoto, true);
    }

    /**
     * Step into the panorama. Set the viewer to be at panorama center with initial
     * panning direction.
     * @param viewer Viewer
     * @param momaDataType Mobile mapping dataType
     * @param project Project
     * @param photo Photo
     * @param position Position
     * @param positionCRS Get Crs coordinate to move view to
     * @param initialPan Rotation (horizontal), can be null.
     * @param focusToPhoto Focus to the photo location
     */
    public static void stepIntoPanorama(final Viewer viewer, final MoMaDataType momaDataType, final Project project, final ObjectWrapper photo, OPoint3D position, CRSCoordinate positionCRS, Double initialPan, boolean focusToPhoto) {
        startPanorama(viewer, momaDataType, project, photo, position, positionCRS, initialPan, focusToPhoto, true);
    }

    /**
     * Hides the point cloud while dragging and sets the depth-buffer fill default before queuing
     * the photo in a new PanoramaGenerator. The FuturePanorama is registered with the spatial
     * viewer before loading starts, and the busy cursor is set just before loading. Any exception
     * is logged and not rethrown, so callers get no failure signal.
     */
    private static void startPanorama(final Viewer viewer, final MoMaDataType momaDataType, final Project project, final ObjectWrapper photo,
                                      OPoint3D position, CRSCoordinate positionCRS, Double initialPan, boolean focusToPhoto, boolean setFixedPosition) {
        try {
            PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
            PointCloudLayer.RenderParameters renderParameters = momaDataType.getPointCloudRenderParameters();
            renderParameters.setVisibleWhileDragging(false);
            renderParameters.setFillDepthBuffer(PhotoSpatialViewer.getFillDepthBufferDefault(viewer));
            Message.print("LayerPanorama", "Switching to photo " + photo);
            PanoramaGenerator panoramaGenerator = new PanoramaGenerator();
            panoramaGenerator.showPhoto(momaDataType, project, photo, photoSpatialViewer);
            FuturePanorama futurePanorama;
            // Without an initial pan, the short FuturePanorama constructor is used and positionCRS
            // is not passed on; only the long form carries positionCRS and initialPan.
            if (initialPan == null) {
                futurePanorama = new FuturePanorama(viewer, panoramaGenerator, null, position, focusToPhoto);
            } else {
                futurePanorama = new FuturePanorama(viewer, panoramaGenerator, null, null,
                        position, positionCRS, null, initialPan, focusToPhoto, false,
                        true, null, false);
            }
            photoSpatialViewer.setFuturePanorama(futurePanorama);
            CursorManager.setBusyCursor();
            futurePanorama.startLoading();
        } catch (Exception exception) {
            Message.printError("LayerPanorama", exception, "Error while stepping into panorama photo");
        }
    }

    /**
     * These setters only store the item; populateContextMenu decides when to show it.
     */
    public final void setMenuItemNextImage(JMenuItem nextImageMenuItem) {
        this.nextImageMenuItem = nextImageMenuItem;
    }

    public final void setMenuItemNextImageForAll(JMenuItem nextImageForAllMenuItem) {
        this.nextImageForAllMenuItem = nextImageForAllMenuItem;
    }

    public final void setMenuItemPreviousImage(JMenuItem previousImageMenuItem) {
        this.previousImageMenuItem = previousImageMenuItem;
    }

    public final void setMenuItemDeleteImageAtConsolidation(JMenuItem deleteAtConsolidationMenuItem) {
        this.deleteAtConsolidationMenuItem = deleteAtConsolidationMenuItem;
    }

    public final void setMenuItemDoNotDeleteImageAtConsolidation(JMenuItem doNotDeleteAtConsolidationMenuItem) {
        this.doNotDeleteAtConsolidationMenuItem = doNotDeleteAtConsolidationMenuItem;
    }

    /**
     * Add to the context menu.
     * @param jPopupMenu Popup menu
     */
    final void populateContextMenu(JPopupMenu jPopupMenu) {
        // The "open view" item is always added, but it is enabled only when the cursor position
        // could be resolved in the viewer's CRS.
        jPopupMenu.add(openViewMenuItem);
        // Reset first, so a coordinate from an earlier menu is never used when there is no
        // application.
        cursorCoordinate = null;
        if (application != null) {
            Component component = viewer.getViewComponent().getComponent();
            cursorCoordinate = application.getDesktop().getViewingManager().getCursorPosition(component, viewer.getViewCRS());
        }
        openViewMenuItem.setEnabled(cursorCoordinate != null);
        // Next and previous image items are offered only at the displayed panorama center and only
        // when a photo id is known; a missing id logs a warning and adds none of them.
        if (isViewAtDisplayedPanorama(viewer)) {
            PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
            String photoId = photoSpatialViewer.getPhotoId();
            if (photoId != null) {
                if (nextImageMenuItem != null) {
                    jPopupMenu.add(nextImageMenuItem);
                }
                if (nextImageForAllMenuItem != null) {
                    jPopupMenu.add(nextImageForAllMenuItem);
                }
                if (previousImageMenuItem != null) {
                    jPopupMenu.add(previousImageMenuItem);
                }
            } else {
                Message.printWarning("LayerPanorama", "No photo ID when add layer actions");
            }
        }
        if (deleteAtConsolidationMenuItem != null && doNotDeleteAtConsolidationMenuItem != null) {
            PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
            PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
            if (photoData != null) {
                // The panorama's type and id are taken first, so if the nearby-photo lookup
                // throws, the check below still uses the panorama's values.
                String photoType = photoData.getPhotoType();
                String photoId = photoData.getPhotoId();
                try {
                    ObjectWrapper activeNearbyPlanarPhoto = photoData.getActiveNearbyPlanarPhoto();
                    if (activeNearbyPlanarPhoto != null) {
                        Project project = momaDataType.getProject();
                        photoType = Project.getPhotoType(project, activeNearbyPlanarPhoto);
                        photoId = project.getPhotoId(activeNearbyPlanarPhoto);
                    }
                } catch (Exception exception) {
                    Message.printError("LayerPanorama", exception, "Error while get photo id");
                }
                // Exactly one item of the pair is added, reflecting the current consolidation flag
                // for that type and id.
                boolean imageDeletedAtConsolidation = momaDataType.isImageDeletedAtConsolidation(photoType, photoId);
                if (!imageDeletedAtConsolidation) {
                    jPopupMenu.add(deleteAtConsolidationMenuItem);
                }
                if (imageDeletedAtConsolidation) {
                    jPopupMenu.add(doNotDeleteAtConsolidationMenuItem);
                }
            }
        }
        // The standard view actions need the desktop's ViewingManager, so they are added only when
        // an application is present.
        if (application != null) {
            ViewingManager viewingManager = application.getDesktop().getViewingManager();
            jPopupMenu.add(new ShowViewMetadataAction(viewingManager, viewer).getMenuItem());
            jPopupMenu.add(new FocusOtherViewsHereAction(viewingManager, viewer).getMenuItem());
            jPopupMenu.add(new MoveViewAction(viewingManager, viewer).getMenuItem());
            jPopupMenu.add(new SetReferenceZAction(viewingManager, viewer).getMenuItem());
        }
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // Only the "open view" item is handled. It relies on cursorCoordinate from the last
        // populateContextMenu and passes the viewer's field of view, the string "true" for
        // "getTilt", and the viewer id as focus properties.
        if (actionEvent.getSource() == openViewMenuItem) {
            LayerPanorama layerPanorama = this;
            if (cursorCoordinate == null) {
                return;
            }
            Map<String, Object> properties = new HashMap<>();
            properties.put("fov", layerPanorama.viewer.getViewFOV());
            properties.put("getTilt", "true");
            properties.put("viewerId", layerPanorama.viewer.getViewerId());
            layerPanorama.momaDataType.focusToPosition(cursorCoordinate, properties);
        }
    }

    /**
     * Restores point-cloud dragging and sets the time filter reference to 0.0. The photo type is
     * read before the photo data is cleared. The view is then reset to a 90 field of view and set
     * free-moving; for UAS mapping, roll and pan are also set to 0.0.
     */
    public final void stepOutOfPanorama() {
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
        PointCloudLayer.RenderParameters renderParameters =
                momaDataType.getPointCloudRenderParameters();
        renderParameters.setVisibleWhileDragging(true);
        renderParameters.setTimeFilterReference(0.0);
        String photoType = null;
        Project project = photoSpatialViewer.getProject();
        if (project != null) {
            photoType = project.getPhotoType(photoSpatialViewer.getPhoto());
        }
        photoSpatialViewer.setPhotoData(null);
        photoSpatialViewer.clearAlternativePhotos();
        if (momaDataType.isUASMapping()) {
            viewer.setViewRoll(0.0);
            viewer.setViewPan(0.0);
        }
        viewer.setViewFOV(90);
        viewer.setFreeMoving();
        // The comparison ignores case, and a null type, such as when there is no project, falls
        // through to a plain re-render.
        if (photoType != null && photoType.equalsIgnoreCase("Planar")) {
            LayerPhotoMarker.stepOutOfPlanarPhoto(viewer);
        } else {
            viewer.getViewComponent().render(true);
        }
        // Sets the viewer's "Viewing" property to true once the panorama has been left.
        viewer.setProperty("Viewing", Boolean.valueOf(true));
    }

    /**
     * Handles the three cases in priority order. An additional image is closed first, returning
     * the view to its panorama. Next comes a switch to the same-group panorama. Only if neither
     * applies and the view is at the displayed panorama does it step fully out.
     */
    final void stepOutOfCurrentImage() {
        if (isShowingAdditionalImage(viewer)) {
            LayerPanorama layerPanorama = this;
            try {
                PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(layerPanorama.viewer);
                PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
                if (photoData == null) {
                    return;
                }
                // Turns off stereo, fixes the position and clears the active planar photo. After
                // that, renderDisplayBuffer takes the panorama branch again.
                layerPanorama.viewer.setStereo(false);
                layerPanorama.viewer.setFixedPosition();
                photoData.setActiveNearbyPlanarPhoto(null, null, null);
                PhotoImage panoImage = photoData.getPanoImage();
                // If the panorama image is not loaded, the position is computed from the project
                // type's photo projection in the view CRS instead.
                if (panoImage == null) {
                    Project project = layerPanorama.momaDataType.getProject();
                    ObjectWrapper photo = photoData.getPhoto();
                    String viewCRS = layerPanorama.viewer.getViewCRS();
                    PhotoProjection photoProjection = project.getType().getPhotoProjection(null, photo, viewCRS, false, false, false);
                    layerPanorama.viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
                    return;
                }
                PhotoProjection projection = panoImage.getProjection();
                layerPanorama.viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
            } catch (Exception exception) {
                Message.printError("LayerPanorama", exception, "Error while step out additional image.");
            }
            return;
        }
        if (hasSameGroupPanorama(viewer)) {
            LayerPanorama layerPanorama = this;
            PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(layerPanorama.viewer);
            PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
            if (photoData == null) {
                return;
            }
            ObjectWrapper panoramaPhotoWithSameGroupId = photoData.getPanoramaPhotoWithSameGroupId();
            if (panoramaPhotoWithSameGroupId != null) {
                // keep the current pan direction
                OPoint3D preferredPhotoLocation = new OPoint3D(layerPanorama.viewer.getViewPan(), 0,
                        90.0, false);
                LayerPanorama.stepIntoPanorama(layerPanorama.viewer, layerPanorama.momaDataType,
                        layerPanorama.momaDataType.getProject(), panoramaPhotoWithSameGroupId,
                        preferredPhotoLocation, null, false);
            }
            return;
        }
        // Leaves the panorama only when the displayed view is still at its center; a free-moving
        // or moved view is left unchanged.
        if (isViewAtDisplayedPanorama(viewer)) {
            stepOutOfPanorama();
        }
    }

    /**
     * Every hotspot this layer owns gets the hand cursor and accepts clicks; hover events have no
     * effect.
     */
    @Override
    public final boolean hasCursor(DisplayHotspot displayHotspot) {
        return true;
    }

    @Override
    public final Cursor getCursor(DisplayHotspot displayHotspot) {
        return cursor;
    }

    public final void mouseEntered(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
    }

    public final void mouseExited(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
    }

    @Override
    public final void mouseMoved(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
    }

    @Override
    public final boolean acceptsClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
        return true;
    }

    /**
     * Clicks matter only when the hotspot identifier is an ObjectWrapper. With a virtual panorama
     * showing, the clicked photo is loaded as a new panorama. Otherwise it is shown as a nearby
     * planar photo: the view gets a fixed projection at the photo's position, pan and tilt, and
     * the photo becomes the active nearby photo.
     */
    @Override
    public final void doClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
        if (displayHotspot.getIdentifier() instanceof ObjectWrapper) {
            PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(viewer);
            PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
            if (photoData == null) {
                return;
            }
            try {
                PhotoImage virtualPanorama = photoData.getVirtualPanorama();
                if (virtualPanorama != null) {
                    ObjectWrapper photo = (ObjectWrapper) displayHotspot.getIdentifier();
                    PhotoSpatialViewer photoSpatialViewer1 = new PhotoSpatialViewer(viewer);
                    PanoramaGenerator panoramaGenerator = new PanoramaGenerator();
                    panoramaGenerator.showPhoto(photoSpatialViewer1.getPhotoData().getDataType(), photoSpatialViewer1.getProject(), photo, photoSpatialViewer1);
                    FuturePanorama futurePanorama = new FuturePanorama(viewer, panoramaGenerator, null, null, momaDataType.canRotatePlanarImageNorthUp());
                    photoSpatialViewer1.setFuturePanorama(futurePanorama);
                    // Uses load() instead of startLoading(), and no busy cursor is set on this
                    // path.
                    futurePanorama.load();
                    return;
                }
                // render now the photo
                ObjectWrapper nearbyPlanarPhoto = (ObjectWrapper) displayHotspot.getIdentifier();
                String viewCRS = viewer.getViewCRS();
                PhotoImage photoImage = photoData.getProject().getType().getPhotoImage(null, nearbyPlanarPhoto, viewCRS, null, null, null);
                if (photoImage != null) {
                    Project project = photoData.getProject();
                    Viewer viewer = this.viewer;
                    PhotoImage image = photoImage;
                    ObjectWrapper wrapper = nearbyPlanarPhoto;
                    Viewer clickedViewer = viewer;
                    Project clickedProject = project;
                    try {
                        Message.print("LayerPanorama", "Clicked nearby planar photo " + wrapper);
                        PhotoSpatialViewer clickedSpatialViewer = new PhotoSpatialViewer(clickedViewer);
                        PanoramaPhotoData clickedPhotoData = clickedSpatialViewer.getPhotoData();
                        if (clickedPhotoData == null) {
                            return;
                        }
                        clickedViewer.setStereo(false);
                        // The pixel size is derived from the constant 500 and the photo camera's
                        // field of view, so a narrower camera field of view gives a different
                        // fixed scale.
                        clickedViewer.setFixedProjection(Viewer.getPixelSize(500,
                                image.getProjection().getCamera().getFOV()), null);
                        PhotoProjection projection = image.getProjection();
                        clickedViewer.setViewPosition(projection.getPositionCRS(), projection.getPosition(),
                                projection.getPan(), projection.getTilt(), 90.0, false);
                        // Set after the view has been moved to the photo position, so the
                        // following render finds the view origin equal to the image position and
                        // draws the photo.
                        clickedPhotoData.setActiveNearbyPlanarPhoto(clickedProject.getPhotoId(wrapper), wrapper, image);
                        clickedViewer.getViewComponent().render(true);
                    } catch (Exception exception) {
                        Message.printError("LayerPanorama", exception, "Error while clicking additional photo");
                    }
                } else {
                    Message.printWarning("LayerPanorama", "No photo image found!");
                }
            } catch (Exception exception) {
                Message.printError("LayerPanorama", exception, "Error while loading nearby planar photo");
            }
        }
    }

    /**
     * With the file cleared, later renders look up the backdrop with a null file. A repaint is
     * requested only when the viewer has a view component.
     */
    public final void clearBackdrop() {
        backdropFile = null;
        ViewerComponent viewComponent = viewer.getViewComponent();
        if (viewComponent != null) {
            viewComponent.render(true);
        }
    }

    /**
     * Stores the new backdrop file and repaints, so the next renderDisplayBuffer can show it when
     * no panorama is present.
     */
    public final void setBackdrop(String fileUrl) {
        backdropFile = fileUrl;
        ViewerComponent viewComponent = viewer.getViewComponent();
        if (viewComponent != null) {
            viewComponent.render(true);
        }
    }


}
