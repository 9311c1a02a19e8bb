package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

/**
 * Click on a marker of a spherical photo.
 */
public class NearbyStreetlevelPhotoClick extends MouseClick {
    private MobileResourceView view;
    private NearbyStreetlevelPhotoLayer layer;

    /**
     * Constructor.
     */
    public NearbyStreetlevelPhotoClick(MobileResourceView view,
                                       NearbyStreetlevelPhotoLayer layer) {
        this.view = view;
        this.layer = layer;
    }

    @Override
    public boolean acceptsClick(MouseEvent e) {
        // Only single clicks of the left button are considered.
        if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
            /* Left mouse button clicked. */
            if (e.isShiftDown() == true) {
                /* Shift is hold too, so open the closest photo. */
                return true;
            }

            /* Handle the click if focus is valid, and we are in pan
             * mode or holding ctrl. */
            String functionName = view.getViewer()
                    .getActiveFunction().getName();
            boolean isFunctionPan =
                    functionName.equals("PanFunction3D");
            // Without shift, the click is accepted only with ctrl or the pan function and only
            // while a photo is focused.
            if (e.isControlDown() || isFunctionPan == true) {
                if (view.getResource().getFocusPhoto() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "NearbyStreetlevelPhotoClick";
    }

    @Override
    public boolean isActive() {
        // The click applies only when there is an active photo, the view is in spherical or planar
        // streetlevel mode, and the layer is visible.
        if (view.hasActivePhoto() == false)
            return false;

        /* Accept only in spherical or planar streetlevel render mode. */
        if (RenderModeUtil.isInSphericalRenderMode(
                view.getViewer()) == false &&
            RenderModeUtil.isInPlanarStreetlevelRenderMode(
                    view.getViewer()) == false) {
            return false;
        }

        /* Layer must be visible. */
        if (layer.isVisible() == false) {
            return false;
        }
        return true;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        doClick(layer, view, e.isShiftDown(), e.getX(), e.getY());
    }

    /**
     * Open the hovered (focused) photo, on perform function or shift click
     * open nearest photo in view from mouse cursor.
     */
    public static void doClick(NearbyStreetlevelPhotoLayer layer,
                               MobileResourceView view,
                               boolean shiftPressed,
                               int mousePositionX, int mousePositionY) {

        // Without shift, the click position is ignored and only the focused photo is opened.
        if (shiftPressed == false) {
            /* Normal click - screen click; open the hovered photo, maybe null. */
            openFocusPhoto(view);
            return;
        }

        /* The click position. */
        Coord3dDouble position = view.getViewer()
                .getViewCursor().calculateAPosition(
                        mousePositionX, mousePositionY).getCoordinate();
        // With no position under the cursor, nothing is opened.
        if (position == null) {
            return;
        }

        /* Open the closest photo nearby to the given position. */
        openClosestPhoto(view, new CRSCoordinate(
                view.getViewer().getViewCRS(), position), shiftPressed);
    }

    /**
     * Open the hovered photo (hover by mouse).
     */
    private static boolean openFocusPhoto(MobileResourceView view) {
        try {
            PhotoObject photo = view.getResource().getFocusPhoto();
            if (photo == null)
                return false;

            /* Open the photo in a photo view. */
            return view.getView().getTypescriptContext()
                    .openPhotoObject(
                            view.getViewer().getRenderMode(), photo);
        } catch (Exception ex) {
            // Errors are logged and reported as false rather than rethrown.
            Message.printError("NearbyStreetlevelPhotoClick", ex,
                    "Error opening hovered photo (spherical).");
            return false;
        }
    }

    /**
     * Open the photo closest to the given coordinate.
     */
    private static boolean openClosestPhoto(MobileResourceView view,
                                            CRSCoordinate location,
                                            boolean focusNewPhoto) {
        try {
            /* Parameters to search for closest. */
            FindClosestPhotoParameters parameters =
                    FindClosestPhotoParameters.createForView(view.getResource()
                            .getWorkspace(), view.getViewer());
            /* Search photo and result. */
            FindClosestPhotoResult result =
                    view.getProject().findClosestPhoto(
                            view.getViewer(), location, parameters, null);
            // A null result means no photo was found, and nothing is opened.
            if (result == null)
                return false;

            /* Show the photo. */
            boolean isSuccess = view.getView()
                    .getTypescriptContext()
                    .openPhotoObject(
                            view.getViewer().getRenderMode(), result.photo);

            // The view moves to the location only after the photo has opened successfully.
            if (isSuccess == true && focusNewPhoto == true) {
                /* Focus the new photo into view. */
                GestureFocusTo.focusToCoordinate(view.getViewer(), location, 0.0, true);
            }

            /* Success on show. */
            return isSuccess;
        } catch (Exception ex) {
            Message.printError("NearbyStreetlevelPhotoClick", ex,
                    "Error opening photo (spherical) closest to position.");
            return false;
        }
    }
}
