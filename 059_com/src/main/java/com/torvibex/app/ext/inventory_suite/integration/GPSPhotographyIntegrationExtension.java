/*
 * Connects the inventory suite to the GPS photography interface by adding three buttons to its
 * control panel and reacting to clicks and photo selection. open fetches the interface through
 * getGPSPhotography, subscribes to its photo list and adds the buttons; close undoes both, and
 * only after a successful fetch. Adding turns the selected photo and tag into a configured
 * new-item wizard, while add-and-remove also deletes the photo once an object id exists.
 * updateButtons recomputes button visibility from the client's object id, and enabled state from
 * the selection, fast-inventory mode and the detail panel. setFotoInInventarisatieSuite pushes one
 * photo's metadata into an existing inventory object.
 */
package com.torvibex.app.ext.inventory_suite.integration;

import com.torvibex.app.ext.gps_fotografie.publics.I_GPSPhotography;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Integration-component for the 'GPS Photography Extension'.
 */
public class GPSPhotographyIntegrationExtension implements 
        PhotoList.Listener<Photo>, ToolAction.Listener {
	
    /**
     * Client shared by every handler here: it supplies the photography interface, the theme lists,
     * the current object id and the new-item wizard.
     */
    private InventorySuiteClient client;
    
    /**
     * The actions are compared by identity in actionPerformed to pick a handler, so each must
     * remain the instance its button was created from.
     */
    private ToolAction addToInventoryAction;
    private ToolAction snapshotAction;
    private ToolAction addAndRemoveAction; 

    /**
     * Buttons built once in the constructor; open adds them to the control panel, close removes
     * them, and updateButtons toggles their visibility and enabled state.
     */
    private JButton addToInventoryButton;
    private JButton snapshotButton;
    private JButton addAndRemoveButton;

    /**
     * Null until getGPSPhotography succeeds; close, updateButtons and setFotoInInventarisatieSuite
     * all return early while it is null.
     */
    private I_GPSPhotography gpsPhotography;

    /**
     * Constructor.
     */
    public GPSPhotographyIntegrationExtension(InventorySuiteClient client) {
        this.client = client;
        
        addToInventoryAction = ToolActionFactory.create("",
        		"inventarisatie_suite.photography.button.inventariseren",
        		"Add to Inventory",
        		"", this);
        
        snapshotAction = ToolActionFactory.create("",
        		"inventarisatie_suite.photography.button.snapshot",
        		"Add Snapshot",
        		"", this);
        
        addAndRemoveAction = ToolActionFactory.create("",
        		"inventarisatie_suite.photography.button.add.and.remove",
        		"Add and Remove Photo", "", this);
        
        // Each button is created from its action, so a click reaches actionPerformed with that
        // action as source.
        addToInventoryButton = addToInventoryAction.createButton(true, false, true);
        snapshotButton = snapshotAction.createButton(true, false, true);
        addAndRemoveButton = addAndRemoveAction.createButton(true, false, true);
        
    }
    
    /**
     * Get access to the GPS Photography Extension
     * @return I_GPSPhotography
     */
    public I_GPSPhotography getGPSPhotography() {
        // A non-null result is cached; a null result or a failed lookup leaves the field null, so
        // the next call asks the client again.
        if (gpsPhotography != null) {
            return gpsPhotography;
        }
        try {
            gpsPhotography = client.getIGPSPhotography();
        } catch (Exception e) {
            // The exception is logged and swallowed; the caller gets null, which open treats as no
            // integration.
            Message.printError("GPSPhotographyIntegrationExtension", e, "Error while get GPS Photography Extension");
        }
        return gpsPhotography;
    }
    
    /**
     * Open the integration.
     */
    public void open() {
        if (getGPSPhotography() == null) {
            Message.printWarning("GPSPhotographyIntegrationExtension", "GPS Photography Extension not found : No integration.");
        } else {
            Message.print("GPSPhotographyIntegrationExtension", "We can open GPS Photography Extension integration");
            // Subscribing to the photo list keeps the buttons in step with later selection
            // changes, and updateButtons below sets their initial state.
            gpsPhotography.getPhotoList().addListener(this);
            gpsPhotography.getControlPanel().add(snapshotButton);
            gpsPhotography.getControlPanel().add(addToInventoryButton);
            gpsPhotography.getControlPanel().add(addAndRemoveButton);
            updateButtons();
        }
    }
    
    /**
     * Close the integration.
     */
    public void close() {
        // Nothing was added if the interface was never obtained, so there is nothing to undo.
        if (gpsPhotography == null) {
            return;
        }
        gpsPhotography.getPhotoList().removeListener(this);
        gpsPhotography.getControlPanel().remove(snapshotButton);
        gpsPhotography.getControlPanel().remove(addToInventoryButton);
        gpsPhotography.getControlPanel().remove(addAndRemoveButton);
    }
    
    /**
     * Add the selected photo to the inventory-suite
     */
    private void addPhotoToInventory() {
        // The selected tag serves as the theme description that the three checks below look up.
        Photo foto = gpsPhotography.getPhotoList().getSelectedPhoto();

        Coordinate coordinate3D = foto.getLocation(CoordinateModel.CM_3D);
        String description = gpsPhotography.getSelectedTag();
        
        Message.print("GPSPhotographyIntegrationExtension", "Description : " + description);
        // Checks run from broad to narrow: a known description, then membership in the type 1 list
        // (reported as a theme with points), then a resolvable theme; each failure logs, shows a
        // dialog and returns before the wizard is touched.
        if (!client.getDescriptions().contains(description)) {
            Message.printError("GPSPhotographyIntegrationExtension", "Theme '" + description + "'"
                    + " is not an inventarisation theme.");
            MessageDialog.showErrorDialog("Theme '" + description
                    + "' is not an inventarisation theme.");
            return;
        }
        
        if (!client.getDescriptionsOfType(1).contains(description)) {
            Message.printError("GPSPhotographyIntegrationExtension", "Cannot add to inventarisation theme '"
                    + description + "' because that theme doesn't contain points.");
            MessageDialog.showErrorDialog("Cannot add to inventarisation theme '"
                    + description + "' because that theme doesn't contain points.");
            return;
        }

        String themakaart = client.getThemeByDescription(description);
        if (themakaart == null) {
            Message.printError("GPSPhotographyIntegrationExtension", "Cannot find theme '"
                    + description + "'!");
            MessageDialog.showErrorDialog("Cannot find theme '" + description + "'!");
            return;
        }

        // The wizard is fully configured (inventory type, theme, point at the photo's 3D location,
        // snapshot flag) before it is activated.
        client.setTypeInventory(InventorySuiteClient.GPS_PHOTO);
        client.getNewItemWizard().setTheme(themakaart);
        client.getNewItemWizard().setMeasureObject(new MeasureObject(
                "4326",
                SpatialPoint.create(CoordinateModel.CM_3D, coordinate3D)));
        client.getNewItemWizard().setAddPhotoSnapshot(true);
        client.activateWizard(InventorySuiteClient.WIZARD_NEW_INVENTORY_ITEM);
    }
    
    @Override
    public void actionPerformed(ToolAction source) {
        if (source == addToInventoryAction) {
            addPhotoToInventory();
        } else if (source == addAndRemoveAction) {
            // The selection is captured before addPhotoToInventory runs, so the photo removed is
            // the one used for the add.
            Photo foto = gpsPhotography.getPhotoList().getSelectedPhoto();
            addPhotoToInventory();
            // The photo is removed only when a photo was selected and the client reports an object
            // id after the add step; otherwise it stays in the list.
            if (client.getObjId() != null && foto != null) {
                Message.print("GPSPhotographyIntegrationExtension", 
                        "Removed photo with name : " + foto.getName());
                gpsPhotography.removePhoto(foto);
            }
        } else if (source == snapshotAction) {
            client.addPhotoSnapshot();
            client.openPhotosTab();
        }
    }

    /**
     * Wanneer de selectie in de Fotos tab veranderd wordt de knop
     * 'Inventariseren' geactiveerd of gedeactiveerd.
     */
    private void updateButtons() {
        if (gpsPhotography == null) {
            return;
        }
        
        // Example: objId null, a photo selected, listen true and fast inventory off makes both add
        // buttons visible and enabled and hides the snapshot button; with an objId set only the
        // snapshot button shows, enabled whenever a photo is selected, whatever listen is.
        Photo foto = gpsPhotography.getPhotoList().getSelectedPhoto();
        boolean listen = true;
        // Without a detail panel listen stays true, so only the selection gates the add buttons.
        if (client.getDetailPanel()!= null) {
            listen = client.getDetailPanel().getListenToSelection();
        }
        addToInventoryButton.setVisible(client.getObjId() == null);
        snapshotButton.setVisible(client.getObjId() != null);
        addAndRemoveButton.setVisible(client.getObjId() == null);
        // Fast inventory mode disables all three buttons whatever the selection.
        if (client.getFastInventory()) {
            addToInventoryButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            addAndRemoveButton.setEnabled(false);
        } else {
            addToInventoryButton.setEnabled(foto != null && listen);
            snapshotButton.setEnabled(foto != null);
            addAndRemoveButton.setEnabled(foto != null && listen);
        }
        // Revalidating makes the panel lay out again after visibility changes; a button not yet
        // added to a panel has no parent and this is skipped.
        if (addToInventoryButton.getParent()!=null) {
            ((JPanel)addToInventoryButton.getParent()).revalidate();
        }
    }
    
    /**
     * Only selection changes affect the buttons; the other list events are received and ignored.
     */
    @Override
    public void photoHovered(PhotoList<Photo> list) {
    }

    /**
     * For callers that change the client's current object, since button visibility depends on the
     * object id.
     */
    public void setObjectChanged() {
        updateButtons();
    }

    @Override
    public void photoAdded(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photoChanged(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photoRemoved(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photosCleared(PhotoList<Photo> list) {
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> list) {
        updateButtons();
    }

    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> list) {
    }

    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> list) {
    }

    /**
     * Add fotos to an inventarisatie object.
     */
    public void setFotoInInventarisatieSuite(String theme, String objId, Photo photo) {
        try {
            // Returns silently when the interface was never fetched or the theme has no dataset
            // name.
            if (gpsPhotography == null) {
                return;
            }
            String dataSet = client.getDataSetNameByTheme(theme);
            if (dataSet == null) {
                return;
            }

            // Order: show the object in the update panel, set labels, build the file through
            // setFotoUitsnede, point the photo panel at it, then look up the object and update its
            // position and photo list.
            client.getDetailPanel().getUpdatePanel().toonInventaris(theme, objId, true);

            client.setLabels(theme, objId);

            String bestandsnaam = photo.getName();
            boolean hasDirection = photo.hasDirection();
            double richting = photo.getDirection();
            // hoek is a fixed 90 passed along with the photo's direction; the creation time is
            // formatted with the attribute date format first.
            double hoek = 90;
            String gemaakt = AttributeContentTypes.getDateFormat().format(photo.getCreated());
            File uitsnede = client.setFotoUitsnede(theme, objId, bestandsnaam, hasDirection,
                    richting, hoek, gemaakt, photo.getLocation(), photo.getFile().getPath());
            client.getPhotoPanel().setDirectory(uitsnede);
            
            ObjectWrapper wrapper = client.findObject(dataSet, objId);
            client.setPositieInventarisatie(wrapper.getObject());
            client.setLijstMetFotosCyclos(theme, objId, wrapper.getObject());

        } catch (Exception ex) {
            Message.printError("GPSPhotographyIntegrationExtension", ex, 
                    "Error while add photo to an inventory-object");
        }
    }
}
