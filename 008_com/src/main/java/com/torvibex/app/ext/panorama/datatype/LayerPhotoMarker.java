package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

/**
 * Draws a marker at the position of each photo near the panorama shown in a photo viewer, as an
 * overlay over the view; clicking a marker opens that photo ("open image via photo position").
 * Panorama and planar photos each have their own visibility.
 */
public final class LayerPhotoMarker extends DataTypeLayer implements ViewOverlay, DisplayHotspotHandler {
    /** Fill of a panorama photo marker. */
    private static final Color PANORAMA_COLOR = new Color(0, 180, 80, 200);

    private final Viewer viewer;
    private final MoMaDataType momaDataType;
    private final DataSetLocation dataSetLocation;
    private final RenderParameters renderParameters;
    private final LayerPanorama.RenderParameters panoramaRenderParameters;
    private final Cursor cursor;
    private LayerPhotoMarkerControlPanel controlPanel;

    /**
     * Create the layer.
     * @param viewer the viewer showing the layer
     * @param momaDataType the data type of the project
     * @param dataSetLocation location of the data type
     * @param renderParameters render parameters of the markers
     * @param panoramaRenderParameters render parameters of the panorama layer (markers hide with it)
     */
    public LayerPhotoMarker(Viewer viewer, MoMaDataType momaDataType, DataSetLocation dataSetLocation,
                            RenderParameters renderParameters, LayerPanorama.RenderParameters panoramaRenderParameters) {
        super(momaDataType);
        this.viewer = viewer;
        this.momaDataType = momaDataType;
        this.dataSetLocation = dataSetLocation;
        this.renderParameters = renderParameters;
        this.panoramaRenderParameters = panoramaRenderParameters;
        this.cursor = new Cursor(Cursor.HAND_CURSOR);
    }

    /**
     * The panel is built once; the frame of later calls is ignored.
     * @param frame owner of the dialog
     * @return the control panel
     */
    public final LayerPhotoMarkerControlPanel getParameterControlPanel(JFrame frame) {
        if (controlPanel == null) {
            controlPanel = new LayerPhotoMarkerControlPanel(frame, renderParameters);
        }
        return controlPanel;
    }

    @Override
    public final String getLabel() {
        return "Photo Markers";
    }

    @Override
    public final boolean isDataTypeLayer() {
        return true;
    }

    @Override
    public final DataSetLocation getDataTypeLocation() {
        return dataSetLocation;
    }

    @Override
    public final DataType getDataType() {
        return momaDataType;
    }

    @Override
    public final boolean isViewFilling() {
        return false;
    }

    /**
     * The markers are drawn by the overlay of the layer, over the rendered view; the layer itself
     * adds nothing to the view.
     */
    @Override
    public final Layer render(RenderManager renderManager, ViewGraphics dest) throws Exception {
        return this;
    }

    /**
     * The markers are drawn by the overlay of the layer (see render).
     */
    @Override
    public final Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer dest) throws Exception {
        return this;
    }

    /* The photos that get a marker: the nearby photos of the shown panorama, by visible type. */
    private ObjectWrapper[] listMarkedPhotos(Project project) {
        ArrayList<ObjectWrapper> photos = new ArrayList<ObjectWrapper>();
        PanoramaPhotoData photoData = new PhotoSpatialViewer(viewer).getPhotoData();
        if (photoData == null) {
            return new ObjectWrapper[0];
        }
        if (renderParameters.isPanoramaVisible() && photoData.getNearbyPhotos() != null) {
            for (ObjectWrapper photo : photoData.getNearbyPhotos()) {
                if (photo != null && !"Planar".equalsIgnoreCase(Project.getPhotoType(project, photo))) {
                    photos.add(photo);
                }
            }
        }
        /* Planar photos of the panorama are marked by the panorama layer when it shows markers. */
        if (renderParameters.isPlanarVisible() && !renderParameters.showMarkers && photoData.getNearbyPlanarPhotos() != null) {
            for (ObjectWrapper photo : photoData.getNearbyPlanarPhotos()) {
                if (photo != null) {
                    photos.add(photo);
                }
            }
        }
        return photos.toArray(new ObjectWrapper[0]);
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g2D, ViewDefinition viewDefinition, TreeMap<String, Object> overlayParams) {
        renderOverlay(new ViewGraphics(g2D), viewDefinition, overlayParams);
    }

    @Override
    public final void renderOverlay(ViewGraphics g, ViewDefinition viewDefinition, Map<String, Object> overlayParams) {
        if (!renderParameters.isVisible() || !panoramaRenderParameters.isVisible()) {
            return;
        }
        Project project = momaDataType.getProject();
        if (project == null) {
            return;
        }
        DisplayHotspotList hotspotList = (overlayParams == null) ? null : (DisplayHotspotList) overlayParams.get("HotspotList");
        PhotoMarkerPlanar.drawMarkers(this, project, viewDefinition.getProjection(), g, hotspotList,
                listMarkedPhotos(project), PANORAMA_COLOR, momaDataType.getDisplayHotspot());
    }

    /**
     * Leave a planar photo: the fixed projection of the photo becomes the free perspective view
     * again, level, and the view is rendered.
     * @param viewer the viewer
     */
    public static void stepOutOfPlanarPhoto(Viewer viewer) {
        if (viewer.hasFixedProjection()) {
            viewer.setPerspectiveProjection();
        }
        viewer.setViewRoll(0.0);
        viewer.setViewTilt(0.0);
        viewer.getViewComponent().render(true);
    }

    /**
     * The layer has no mouse gestures.
     * @return an empty array
     */
    static MouseGesture[] getMouseGestures() {
        return new MouseGesture[0];
    }

    @Override
    public final boolean hasCursor(DisplayHotspot info) {
        return true;
    }

    @Override
    public final Cursor getCursor(DisplayHotspot info) {
        return cursor;
    }

    @Override
    public final void mouseEntered(DisplayHotspot info, MouseEvent e) {
    }

    @Override
    public final void mouseExited(DisplayHotspot info, MouseEvent e) {
    }

    @Override
    public final void mouseMoved(DisplayHotspot info, MouseEvent e) {
    }

    @Override
    public final boolean acceptsClick(DisplayHotspot info, MouseEvent e) {
        return true;
    }

    /**
     * A click on a marker opens its photo in the viewer.
     */
    @Override
    public final void doClick(DisplayHotspot info, MouseEvent e) {
        if (info.getIdentifier() instanceof ObjectWrapper) {
            ObjectWrapper photo = (ObjectWrapper) info.getIdentifier();
            Message.print("LayerPhotoMarker", "Open photo " + photo);
            LayerPanorama.stepIntoPanorama(viewer, momaDataType, momaDataType.getProject(), photo, null, null, false);
        }
    }

    /**
     * Render parameters of the photo markers.
     */
    public static final class RenderParameters {
        private boolean visible = true;
        private boolean panoramaVisible = true;
        private boolean planarVisible = true;
        /** True when the panorama layer draws the markers of the nearby planar photos. */
        public boolean showMarkers = true;

        public final boolean isVisible() {
            return visible;
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final boolean isPanoramaVisible() {
            return panoramaVisible;
        }

        public final void setPanoramaVisible(boolean panoramaVisible) {
            this.panoramaVisible = panoramaVisible;
        }

        public final boolean isPlanarVisible() {
            return planarVisible;
        }

        public final void setPlanarVisible(boolean planarVisible) {
            this.planarVisible = planarVisible;
        }

        /**
         * Take the marker settings of a panorama viewer: the panorama shows the markers of its
         * nearby planar photos when the viewer navigates to nearby planar photos.
         * @param viewer the panorama viewer
         */
        public final void setConfiguration(PanoramaViewer viewer) {
            this.showMarkers = viewer.canNavigateNearbyPlanarOptions();
        }
    }
}
