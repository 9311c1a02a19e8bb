/*
 * Adds a "Focus" entry to the photo popup menu that centres the map on the selected photo's stored
 * position. The constructor builds one ToolAction with this object as its listener. updateEnabled
 * keeps the action enabled only while the browser has a selected photo, and addToPopup places it
 * in a popup, while the toolbar hook adds nothing. When the action fires, the photo name plus the
 * client's current object theme and selected object id look up a longitude/latitude pair. That
 * pair is projected into the view's coordinate system and made the new view centre at the current
 * scale before the viewport is re-rendered.
 */
package com.torvibex.app.ext.inventory_suite.photo;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Classe qui permet de centrer la carte de géoréférencement sur les coordonnées
 * de la photo sélectionnée.
 */
public class FocusPhotoFunction implements I_PhotoFunction, ToolAction.Listener {

    /**
     * The name of the Function, {@value #NAME}.
     */
    public static final String NAME = "Focus";
    private static final String CLASS_NAME = "FocusPhotoFunction";
    private ToolAction action;
    private PhotoFunctionGroup photoFunctionGroup;
    private InventorySuiteClient inventorySuiteClient;
    private DataSetEditor dataSetEditor;

    public FocusPhotoFunction(PhotoFunctionGroup photoFunctionGroup, InventorySuiteClient inventorySuiteClient) {
        this.photoFunctionGroup = photoFunctionGroup;
        this.inventorySuiteClient = inventorySuiteClient;
        // The editor is fetched once and reused on every action to reach the viewport that is
        // recentred.
        dataSetEditor = inventorySuiteClient.getClientManager().getDataSetEditor();

        // The action is created once, and this object is passed as its listener, so
        // actionPerformed receives its events.
        action = ToolActionFactory.create("",
                "inventarisatie_suite.function.focus",
                "Focus",
                "Focus the photo",
                this);
    }

    @Override
    public void updateEnabled() {
        Photo photo;
        photo = photoFunctionGroup.getPhotoBrowser().getSelectedPhoto();
        // With no selected photo the action is disabled, which matches the null check at the start
        // of actionPerformed.
        action.setEnabled(photo != null);
    }

    @Override
    public void addToToolbar(OToolBar toolBar, boolean mini) {
        //intentionally empty
    }

    @Override
    public void addToPopup(JPopupMenu popup) {
        action.addTo(popup);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public ToolAction getAction() {
        return action;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void actionPerformed(ToolAction action) {
        // Only the action built in the constructor is handled; any other action passed to this
        // listener is ignored.
        if (action == this.action) {
            try {
                Photo photo = photoFunctionGroup.getPhotoBrowser().getSelectedPhoto();
                if (photo == null) {
                    return;
                }

                String namePhoto = photo.getName();
                String theme = inventorySuiteClient.getObjectTheme();
                String selectedId = inventorySuiteClient.getSelectedObjectId();

                //fetch geometry
                Object[] geom = inventorySuiteClient.getPosition(theme, selectedId, namePhoto);

                // A null or empty position leaves the view unchanged and shows no error.
                if (geom == null || geom.length == 0) {
                    return;
                }

                // Entries are parsed from their string form, with index 0 as longitude and index 1
                // as latitude. A value such as "4.35" parses to 4.35, while a non-numeric entry
                // throws and is logged by the outer catch.
                double lon = Double.parseDouble(geom[0].toString());
                double lat = Double.parseDouble(geom[1].toString());
                Coord2dDouble c0 = new Coord2dDouble(lon, lat);

                // The target CRS comes from the client manager's viewport, and the resulting px,
                // py is the new centre in view units.
                Coordinate new_c = InventorySuiteClient.coordWGSToView(inventorySuiteClient.getClientManager().getViewport().getViewDefinition().getCRS(), c0);
                double px = new_c.getX();
                double py = new_c.getY();

                //Center the view on the point, keeping the current scale
                try {
                    // The view change is kept in its own try, so a failure here is logged and the
                    // render below still happens.
                    I_Viewport viewport = dataSetEditor.getUIManager().getViewportComponent().getViewport();
                    ViewDefinition viewDef = viewport.getViewDefinition();
                    double scale = viewDef.getScale();
                    viewDef.setPointSystemArea(px, py, scale, 0);
                    viewport.setViewDefinition(viewDef);
                } catch (Exception ex) {
                    Message.printError(CLASS_NAME, ex, "Error while changing view definition");
                }

                // The viewport component is redrawn so the new centre appears.
                dataSetEditor.getUIManager().getViewportComponent().render();
            } catch (Exception ex) {
                Message.printError(CLASS_NAME, ex, "Error bij het focussen naar een foto/cyclo.");
            }
        }
    }
}
