/*
 * Provides a photo-browser action that moves the map view onto the selected photo's position. The
 * group asks it to refresh its enabled state and to add its action to a toolbar or popup. When the
 * action fires, the photo's location is carried from SRID 4326 into the view's coordinate system
 * and the view is re-centred there, keeping its scale and orientation. A missing photo, location,
 * viewport or view ends the call quietly, and any exception is only logged.
 */
package com.torvibex.app.gps_photography.function;

import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Function to focus the selected photo into the viewport.
 */
public class FocusPhotoFunction implements I_PhotoFunction, ToolAction.Listener {

    public static final String NAME = "FocusPhoto";
    private ToolAction action;
    private PhotoFunctionGroup group;

    /**
     * The constructor to create this function.
     */
    public FocusPhotoFunction(PhotoFunctionGroup group) {
        this.group = group;
        // Registering this object as the listener is what routes the action's events to
        // actionPerformed.
        this.action = ToolActionFactory.create("",
                "gps_photography.function.focus_photo", "Focus", "Focus to the selected photo.", this);
    }

    /**
     * The action.
     */
    public ToolAction getAction() {
        return this.action;
    }

    @Override
    public void updateEnabled() {
        // Enabling follows selection only: a selected photo without a location still enables the
        // action, and actionPerformed then returns without doing anything.
        Photo photo = group.getPhotoBrowser().getSelectedPhoto();
        action.setEnabled(photo != null);
    }

    @Override
    public void addToToolbar(OToolBar toolbar, boolean labels) {
        action.addTo(toolbar, labels, true, true);
    }

    @Override
    public void addToPopup(JPopupMenu popup) {
        action.addTo(popup);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void actionPerformed(ToolAction context) {
        if (context == this.action) {

            try {

                // pickup photo
                Photo sourcePhoto = group.getPhotoBrowser().getSelectedPhoto();
                if (sourcePhoto == null) {
                    return;
                }
                Coordinate location = sourcePhoto.getLocation();
                if (location == null) {
                    return;
                }

                // get the viewport
                I_Viewport viewport = group.getViewport();
                if (viewport == null) {
                    return;
                }
                ViewDefinition view = viewport.getViewDefinition();
                if (view == null) {
                    return;
                }

                // prepare transform into viewport srid
                String photoSRID = "4326";
                String viewSRID = view.getCRS();
                if (Transform.canTransform(photoSRID, viewSRID)) {
                    CRSTransform transform = new CRSTransform(photoSRID, viewSRID);
                    Coordinate transformed = transform.transform(location);
                    // refresh the system area in the view
                    if (view.hasSystemArea()) {
                        // Only the centre moves, because the view's current scale and orientation
                        // are passed back in.
                        view.setPointSystemArea(transformed.getX(), transformed.getY(), view.getScale(), view.getOrientation());
                    }
                    // refresh this in the viewport
                    viewport.setViewDefinition(view);
                }

            } catch (Exception e) {
                Message.printError("FocusPhotoFunction", e, "Error while focus the selected photo");
            }

        }
    }
}
