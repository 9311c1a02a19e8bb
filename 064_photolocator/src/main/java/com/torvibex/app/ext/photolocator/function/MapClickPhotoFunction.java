package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.interactive.MapPointFunction;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;

/**
 * A photo function that asks the user to click on the map and then changes the selected photo with
 * the point clicked.
 */
public abstract class MapClickPhotoFunction extends AbstractPhotoFunction implements MapPointFunction.Listener {

    private Photo photo;

    /**
     * @see AbstractPhotoFunction#AbstractPhotoFunction(PhotoFunctionGroup, String, String, String, String)
     */
    protected MapClickPhotoFunction(PhotoFunctionGroup group, String name, String id, String label, String toolTip) {
        super(group, name, id, label, toolTip);
    }

    @Override
    protected void run(Photo selected) {
        if (selected == null) {
            return;
        }
        ViewportFunctionManager manager = this.group.getPhotoLocator().getViewportFunctionManager();
        if (manager == null) {
            Message.printWarning(getName(), "There is no map to click on.");
            return;
        }
        /* The photo chosen now is the one changed, whatever is selected at the click. */
        this.photo = selected;
        new MapPointFunction(manager, getName(), this).start();
    }

    @Override
    public void pointClicked(MapPointFunction function, Coordinate point) {
        Photo target = this.photo;
        this.photo = null;
        if (target == null) {
            return;
        }
        try {
            clicked(target, point);
        } catch (Exception e) {
            Message.printError(getName(), e, "Error while changing photo " + target.getName());
            MessageDialog.showErrorDialog(this.group.getPhotoBrowser().getComponent(), e.getMessage(), getAction().getLabel());
        }
        this.group.updateEnabled();
    }

    /**
     * Changes a photo with the point clicked.
     *
     * @param photo The photo chosen when the function started.
     * @param point The point clicked, in map coordinates.
     */
    protected abstract void clicked(Photo photo, Coordinate point) throws Exception;
}
