/*
 * Connects the inventory suite to the GPS photography tool with two buttons in the tool's control
 * panel: one starts the new-item wizard from the selected photo, the other adds a snapshot to the
 * current object. The tool is looked up lazily and cached; open registers for photo-list events
 * and adds the buttons, close removes both. Which button shows depends on whether the client has
 * an object id, and enabled state follows the selection, fast-inventory mode and the detail
 * panel's listen flag. setFotoInInventarisatieSuite writes one photo's details into an existing
 * inventory object.
 */
package com.torvibex.app.ext.inventory_suite.integration;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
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
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Integration-component for the 'GPS Photography Tool'.
 */
public class GPSPhotographyIntegrationTool implements 
        PhotoList.Listener<Photo>, ToolAction.Listener {
	
    /**
     * Source of themes, object id, wizard and the tool itself; shared by all handlers below.
     */
    private InventorySuiteClient client;
    
    /**
     * Both actions are matched by identity in actionPerformed, so they must stay the instances the
     * buttons were made from.
     */
    private ToolAction addToInventoryAction;
    private ToolAction snapshotAction;
    
    
    private JButton addToInventoryButton;
    private JButton snapshotButton;

    /**
     * Stays null until getGPSPhotography gets a non-null tool; most methods treat null as
     * integration not opened.
     */
    private GPSPhotography gpsPhotography;

    /**
     * Constructor.
     */
    public GPSPhotographyIntegrationTool(InventorySuiteClient client) {
        this.client = client;
        
        addToInventoryAction = ToolActionFactory.create("",
        		"inventarisatie_suite.photography.button.inventariseren",
        		"Add to Inventory",
        		"", this);
        
        snapshotAction = ToolActionFactory.create("",
        		"inventarisatie_suite.photography.button.snapshot",
        		"Add Snapshot",
        		"", this);
        
        // Buttons come from their actions, so clicks arrive in actionPerformed with the action as
        // source.
        addToInventoryButton = addToInventoryAction.createButton(true, false, true);
        snapshotButton = snapshotAction.createButton(true, false, true);
        
    }
    
    /**
     * Get access to the GPS Photography Tool
     * @return GPSPhotography
     */
    public GPSPhotography getGPSPhotography() {
        // Returns the cached tool if present; otherwise asks the client, and a null or failed
        // lookup is retried on the next call.
        if (gpsPhotography != null) {
            return gpsPhotography;
        }
        try {
            gpsPhotography = client.getGPSPhotography();
        } catch (Exception e) {
            // Failure is logged and reported to the caller as null rather than thrown.
            Message.printError("GPSPhotographyIntegrationTool", e, "Error while get GPS Photography Tool");
        }
        return gpsPhotography;
    }
    
    /**
     * Open the integration.
     */
    public void open() {
        if (getGPSPhotography() == null) {
            Message.printWarning("GPSPhotographyIntegrationTool", "GPS Photography Tool not found : No integration.");
        } else {
            Message.print("GPSPhotographyIntegrationTool", "We can open GPS Photography Tool integration");
            // Listening to the photo list lets selection changes re-run updateButtons; the direct
            // call afterwards sets the state for the current selection.
            gpsPhotography.getPhotoList().addListener(this);
            gpsPhotography.getControlPanel().add(snapshotButton);
            gpsPhotography.getControlPanel().add(addToInventoryButton);
            updateButtons();
        }
    }
    
    /**
     * Close the integration.
     */
    public void close() {
        // The tool field is set only by getGPSPhotography, so without it nothing was registered.
        if (gpsPhotography == null) {
            return;
        }
        gpsPhotography.getPhotoList().removeListener(this);
        gpsPhotography.getControlPanel().remove(snapshotButton);
        gpsPhotography.getControlPanel().remove(addToInventoryButton);
    }

    @Override
    public void actionPerformed(ToolAction source) {
        if (source == addToInventoryAction) {
            // Clicks are ignored until the tool has been obtained.
            if (gpsPhotography != null) {
                // The selected tag is the theme description validated below against the client's
                // description lists.
                Photo foto = gpsPhotography.getSelectedPhoto();

                Coordinate coordinate3D = foto.getLocation(CoordinateModel.CM_3D);
                String description = gpsPhotography.getSelectedTag();
                
                Message.print("GPSPhotographyIntegrationTool", "Description : " + description);
                // Each failed check logs, shows a dialog and returns, leaving the wizard
                // untouched: the description must be known, appear in the type 1 list (reported as
                // a point theme), and resolve to a theme.
                if (!client.getDescriptions().contains(description)) {
                    Message.printError("GPSPhotographyIntegrationTool", "Theme '" + description + "'"
                            + " is not an inventory theme.");
                    MessageDialog.showErrorDialog("Theme '" + description
                            + "' is not an inventory theme.");
                    return;
                }
                
                if (!client.getDescriptionsOfType(1).contains(description)) {
                    Message.printError("GPSPhotographyIntegrationTool", "Cannot add to inventory theme '"
                            + description + "' because that theme doesn't contain points.");
                    MessageDialog.showErrorDialog("Cannot add to inventory theme '"
                            + description + "' because that theme doesn't contain points.");
                    return;
                }

                String themakaart = client.getThemeByDescription(description);
                if (themakaart == null) {
                    Message.printError("GPSPhotographyIntegrationTool", "Cannot find theme '"
                            + description + "'!");
                    MessageDialog.showErrorDialog("Cannot find theme '" + description + "'!");
                    return;
                }

                // Inventory type, theme, a point at the photo's 3D location and the snapshot flag
                // are all set before the wizard is activated.
                client.setTypeInventory(InventorySuiteClient.GPS_PHOTO);
                client.getNewItemWizard().setTheme(themakaart);
                client.getNewItemWizard().setMeasureObject(new MeasureObject(
                        "4326",
                        SpatialPoint.create(CoordinateModel.CM_3D, coordinate3D)));
                client.getNewItemWizard().setAddPhotoSnapshot(true);
                client.activateWizard(InventorySuiteClient.WIZARD_NEW_INVENTORY_ITEM);
            }
        } else if (source == snapshotAction) {
            // Adds a snapshot to the current object, then switches to the photos tab.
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
        
        // Example: no object id, a photo selected, listen true, fast inventory off gives a
        // visible, enabled add button and a hidden snapshot button; with an object id the add
        // button hides and the snapshot button is enabled whenever a photo is selected.
        Photo foto = gpsPhotography.getSelectedPhoto();
        boolean listen = true;
        // listen defaults to true when there is no detail panel.
        if (client.getDetailPanel()!= null) {
            listen = client.getDetailPanel().getListenToSelection();
        }
        addToInventoryButton.setVisible(client.getObjId() == null);
        snapshotButton.setVisible(client.getObjId() != null);
        // Fast inventory mode disables both buttons regardless of selection.
        if (client.getFastInventory()) {
            addToInventoryButton.setEnabled(false);
            snapshotButton.setEnabled(false);
        } else {
            addToInventoryButton.setEnabled(foto != null && listen);
            snapshotButton.setEnabled(foto != null);
        }
        // Revalidates the containing panel so visibility changes are laid out; skipped while the
        // button has no parent.
        if (addToInventoryButton.getParent()!=null) {
            ((JPanel)addToInventoryButton.getParent()).revalidate();
        }
    }

    /**
     * Entry point for callers that change the client's current object, whose id drives button
     * visibility.
     */
    public void setObjectChanged() {
        updateButtons();
    }

    /**
     * Of the list events only photoSelectionChanged does anything; the rest are empty.
     */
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
            // Returns without effect until the tool is fetched or when the theme maps to no
            // dataset name.
            if (gpsPhotography == null) {
                return;
            }
            String dataSet = client.getDataSetNameByTheme(theme);
            if (dataSet == null) {
                return;
            }

            // Runs in order: display the object, set labels, create the file through
            // setFotoUitsnede, set it as the photo panel's directory, then find the object and
            // update its position and photo list.
            client.getDetailPanel().getUpdatePanel().toonInventaris(theme, objId, true);

            client.setLabels(theme, objId);

            String bestandsnaam = photo.getName();
            boolean hasDirection = photo.hasDirection();
            double richting = photo.getDirection();
            // hoek is a fixed 90 sent alongside the photo's direction.
            double hoek = 90;
            Date gemaaktDate = photo.getCreatedDate();
            // The creation date is formatted with the attribute date format before it is passed to
            // the client.
            String gemaakt = AttributeContentTypes.getDateFormat().format(gemaaktDate);
            File uitsnede = client.setFotoUitsnede(theme, objId, bestandsnaam, hasDirection,
                    richting, hoek, gemaakt, photo.getLocation(), photo.getFile().getPath());
            client.getPhotoPanel().setDirectory(uitsnede);
            
            ObjectWrapper wrapper = client.findObject(dataSet, objId);
            client.setPositieInventarisatie(wrapper.getObject());
            client.setLijstMetFotosCyclos(theme, objId, wrapper.getObject());
        } catch (Exception ex) {
            Message.printError("GPSPhotographyIntegrationTool", ex, 
                    "Error while add photo to an inventory-object");
        }
    }
}
