/*
 * Centres the map viewport on a photo's stored position when the user double-clicks a photo in the
 * browser's list. The constructor registers the instance as a listener on the browser's photo
 * list, and only the double-click callback does anything; every other list callback is empty. On a
 * double-click, the selected photo's name is combined with the client's current object theme and
 * selected object id to look up a longitude/latitude pair. That pair is projected into the view's
 * coordinate system and becomes the new view centre at the unchanged scale, and the viewport is
 * then re-rendered.
 */
package com.torvibex.app.ext.inventory_suite.photo;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.tool.message.Message;

/**
 * Classe qui permet de centrer la carte de géoréférencement sur les coordonnées
 * de la photo quand elle est double-cliquée.
 */
public class CustomLinkWithMap implements PhotoList.Listener<Photo> {
    private static final String CLASS_NAME = "CustomLinkWithMap";
    private InventorySuiteClient inventorySuiteClient;
    private PhotoBrowser photoBrowser;
    private DataSetEditor dataSetEditor;

    public CustomLinkWithMap(InventorySuiteClient inventorySuiteClient, PhotoBrowser photoBrowser) {
        this.inventorySuiteClient = inventorySuiteClient;
        this.photoBrowser = photoBrowser;
        // The editor is fetched once here and reused by every double-click to reach the viewport
        // that gets recentred.
        dataSetEditor = inventorySuiteClient.getClientManager().getDataSetEditor();

        // The listener is registered inside the constructor, so it is live as soon as the object
        // exists; nothing in this class removes it.
        photoBrowser.getPhotoList().addListener(this);
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> pl) {

    }

    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> pl) {
        try {
            Photo photo = photoBrowser.getSelectedPhoto();
            if (photo == null) {
                return;
            }

            String namePhoto = photo.getName();
            String theme = inventorySuiteClient.getObjectTheme();
            String selectedId = inventorySuiteClient.getSelectedObjectId();

            //fetch geometry
            Object[] geom = inventorySuiteClient.getPosition(theme, selectedId, namePhoto);

            // A null or empty position leaves the view untouched and reports no error.
            if (geom == null || geom.length == 0) {
                return;
            }

            // Index 0 is read as longitude and index 1 as latitude, both through their string
            // form. For example, entries "4.35" and "50.85" give the point (4.35, 50.85) before
            // projection. A non-numeric entry throws NumberFormatException, which the outer catch
            // logs.
            double lon = Double.parseDouble(geom[0].toString());
            double lat = Double.parseDouble(geom[1].toString());
            Coord2dDouble c0 = new Coord2dDouble(lon, lat);

            // The WGS point is projected into the CRS of the client manager's viewport, so px and
            // py are in view units.
            Coordinate new_c = InventorySuiteClient.coordWGSToView(inventorySuiteClient.getClientManager().getViewport().getViewDefinition().getCRS(), c0);
            double px = new_c.getX();
            double py = new_c.getY();

            //Center the view on the point, keeping the current scale
            try {
                // This inner try is separate so that a failure while changing the view is logged
                // on its own and the render below still runs.
                I_Viewport viewport = dataSetEditor.getUIManager().getViewportComponent().getViewport();
                ViewDefinition viewDef = viewport.getViewDefinition();
                double scale = viewDef.getScale();
                viewDef.setPointSystemArea(px, py, scale, 0);
                viewport.setViewDefinition(viewDef);
            } catch (Exception ex) {
                Message.printError(CLASS_NAME, ex, "Error while changing view definition");
            }

            // The viewport component is rendered after the view change so the new centre is drawn.
            dataSetEditor.getUIManager().getViewportComponent().render();
        } catch (Exception ex) {
            Message.printError(CLASS_NAME, ex, "Error bij het focussen naar een foto/cyclo.");
        }
    }

    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> pl) {

    }

    @Override
    public void photosCleared(PhotoList<Photo> pl) {

    }

    @Override
    public void photoAdded(PhotoList<Photo> pl, Photo photo) {

    }

    @Override
    public void photoRemoved(PhotoList<Photo> pl, Photo photo) {

    }

    @Override
    public void photoChanged(PhotoList<Photo> pl, Photo photo) {

    }
}
