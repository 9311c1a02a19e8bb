/*
 * Drives the editing of an existing inventory item as a six-step wizard whose first step selects
 * the object and whose other steps each require that selection. start() builds every step anew,
 * fills the step list, puts the client into item-editing mode, resets the selected object and
 * jumps to step 0. cancel() and finish() fire their event to the steps and then call
 * closeEditing(), which reverses each setting start() made. The next-object action leaves the
 * wizard running and sends the user back to the selection step with an empty selection. start()
 * must run before cancel(), finish(), getComponent() or the action, since those use the steps and
 * keystroke helper that only start() creates.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.EditDocumentStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPhotoStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPointCloudStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPropertiesStep;
import com.torvibex.app.ext.inventory_suite.stappen.GeometryStep;
import com.torvibex.app.ext.inventory_suite.stappen.SelectThemeStep;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard to edit a inventory item.
 * Offer a step for geometry and properties and a step for
 * selecting the theme of the item.
 */
public class InventoryItemEditWizard implements I_InventoryItemWizard, ToolAction.Listener {
    private InventorySuiteClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;
    private MeasureObject measuredObject;
    private ToolAction nextObjectAction;

    /**
     * Null until start() runs; each call to start() replaces them with new instances, so
     * references held from an earlier run point at steps no longer in the list.
     */
    private EditPhotoStep photoStep;
    private SelectThemeStep themeStep;
    private GeometryStep geometryStep;
    private EditPropertiesStep propertiesStep;
    private EditPointCloudStep pointCloudStep;
    private NavigationKeystrokeWizard keystrokeWizard;

    public InventoryItemEditWizard(InventorySuiteClient client) {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();

        // Created once per wizard with this wizard as its listener; actionPerformed() recognises
        // it by reference, so the same instance must be the one handed out by
        // getNextObjectAction().
        nextObjectAction = ToolActionFactory.create("", "inventarisatie_suite.procedure.edit.step.nextobject", "Next Object", "", this);
    }

    /**
     * Get the action to activate the
     * editing of the next object.
     * @return
     */
    @Override
    public ToolAction getNextObjectAction() {
        return nextObjectAction;
    }

    private void resetObjectId() {
        client.setObjectId(null, true);
    }

    @Override
    public void start() {
        client.setEditItemInventory(true);
        // Wizard
        photoStep    = new EditPhotoStep(client, this, Settings.getLanguage("inventarisatie_suite.procedure.edit.step.photo.name", "Foto's"), Settings.getLanguage("inventarisatie_suite.procedure.edit.step.photo.tooltip", "Toevoegen of verwijderen van de foto's,panorama's of annotaties"));
        // The properties step is built before the geometry and theme steps, but the order in the
        // step list below decides what the user sees, not the order of construction.
        propertiesStep        = new EditPropertiesStep(client, this, Settings.getLanguage("inventarisatie_suite.procedure.edit.step.data.name", "Invullen"),   Settings.getLanguage("inventarisatie_suite.procedure.edit.step.data.tooltip", "Invullen van de object gegevens") );
        // Kept local because, unlike the other steps, nothing outside start() needs it; after
        // start() it is reachable only through the step list.
        EditDocumentStep documentStep = new EditDocumentStep(client, this, Settings.getLanguage("inventarisatie_suite.procedure.edit.step.doc.name", "Documenten"),   Settings.getLanguage("inventarisatie_suite.procedure.edit.step.doc.tooltip", "Toevoegen of verwijderen van de documenten"));
        pointCloudStep = new EditPointCloudStep(client, this,
                Settings.getLanguage("inventarisatie_suite.procedure.edit.step.point_cloud.name", "Point Cloud"),
                Settings.getLanguage("inventarisatie_suite.procedure.edit.step.point_cloud.tooltip", "Add and remove Point Clouds"));

        PanoramaExtensionUtils.mappingTabToFront(client.getApplication());

        geometryStep = new GeometryStep(client, this, Settings.getLanguage("inventarisatie_suite.procedure.edit.step.position.name", "Editeer"),   Settings.getLanguage("inventarisatie_suite.procedure.edit.step.position.tooltip", "Editeer positie/area/lijn van het object"), true );
        themeStep = new SelectThemeStep(client, this, Settings.getLanguage("inventarisatie_suite.procedure.edit.step.select.name", "Selecteer"),   Settings.getLanguage("inventarisatie_suite.procedure.edit.step.select.tooltip", "Selecteren van een object op kaart"), true );

        // Clearing first keeps a repeated start() from leaving the previous run's steps in the
        // list next to the new ones.
        stepList.clear();
        // The theme step goes in at index 0, the index that start() selects below and that
        // actionPerformed() returns to.
        stepList.add(themeStep);
        stepList.add(geometryStep);
        stepList.add(propertiesStep);
        stepList.add(photoStep);
        stepList.add(documentStep);
        stepList.add(pointCloudStep);

        themeStep.setFinishOnCompletion(true);
        // Every step after the selection step depends on it, so none of them can be completed
        // until a theme and object have been chosen.
        geometryStep.addRequiredStep(themeStep);
        propertiesStep.addRequiredStep(themeStep);
        photoStep.addRequiredStep(themeStep);
        documentStep.addRequiredStep(themeStep);
        pointCloudStep.addRequiredStep(themeStep);

        keystrokeWizard = new NavigationKeystrokeWizard(client.getKeyboardManager(), this);

        // New step, make necessary updates.
        getEventManager().fireStepConfigurationChange();

        // The object id is cleared before the theme and geometry steps are reset, so the reset
        // steps start with no selected object.
        resetObjectId();
        themeStep.reset();
        geometryStep.reset();

        // These four settings are paired with their reverse in closeEditing(): listening to
        // selection off and on, memorize toolbar on and off, feature editing off and on,
        // item-editing mode on and off.
        client.getDetailPanel().setListenToSelection(false);
        client.getDetailPanel().setMemorizeToolbarVisible(true);
        geometryStep.setPossibilityToEditingFeatures(false);
        client.getMeasureManager().refresh(false);
        getEventManager().fireCanCancel(true);
        // Finish starts disabled; cancel is allowed from the first step.
        getEventManager().fireCanFinish(false);
        getStepList().setStepIndex(0);

        keystrokeWizard.addKeystrokes();
    }

    @Override
    public void cancel() {
        // Steps get the cancel event before closeEditing() clears the object id and theme, so they
        // still see the current item while handling it.
        getStepList().fireEvent("cancelledWizard", null);
        closeEditing();
    }

    @Override
    public void finish() {
        // As in cancel(), the event reaches the steps before the shared editing state is torn
        // down.
        getStepList().fireEvent("stoppedWizard", null);
        closeEditing();
    }

    /**
     * Shared by cancel() and finish(); it undoes what start() set, empties the selected-object
     * list, detaches this wizard from the workspace and repaints the map. It dereferences
     * geometryStep and keystrokeWizard, so it throws NullPointerException if start() has never
     * run.
     */
    private void closeEditing() {
        client.setEditItemInventory(false);
        geometryStep.setPossibilityToEditingFeatures(true);

        // The search panel is refreshed before the object id and theme are cleared.
        client.getInventarisatiePanel().getZoekPanel().refreshZoekPanel();
        // Delete the selected feature.
        resetObjectId();
        client.setObjectTheme(null);

        client.getDetailPanel().setListenToSelection(true);
        client.getDetailPanel().setMemorizeToolbarVisible(false);
        client.getDetailPanel().clearAnnotationDataSet();
        client.getMeasureManager().stop();
        client.getClientManager().getSelectedObjectList().clear();
        client.getWorkspace().setWizard(null);
        // Repaint map.
        client.repaintMap();

        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_EDIT_INVENTORY_ITEM;
    }

    @Override
    public MeasureObject getMeasureObject() {
        return null;
    }

    @Override
    public void clearMeasuredObject() {
        measuredObject = null;
    }

    @Override
    public IPanoramaViewer getAddPanoramaSnapshots() {
        return null;
    }

    @Override
    public void clearAddPanoramaSnapshots() {
    }


    @Override
    public String getTheme() {
        return null;
    }

    @Override
    public void clearTheme() {

    }

    @Override
    public String getUserName() {
        // The visible name comes from the language settings, with a Dutch default when the key is
        // missing.
        return  Settings.getLanguage("inventarisatie_suite.procedure.edit.user.name", "Bewerk inventaris");
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    @Override
    public JComponent getComponent() {
        return keystrokeWizard.getWizardComponent();
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return this.eventManager;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }

    @Override
    public boolean getAddPhotoSnapshot() {
        return false;
    }

    @Override
    public void clearAddPhotoSnapshot() {
    }

    @Override
    public GeometryStep getGeometryStep() {
        return geometryStep;
    }

    @Override
    public EditPropertiesStep getEditPropertiesStep() {
        return propertiesStep;
    }

    @Override
    public void previousStep() {
        // Steps back one index only when the current index is above 1, so from index 2 it goes to
        // 1 while index 1 and index 0 stay put; this method never returns to the selection step at
        // index 0.
        if( getStepList().getStepIndex()>1 )
            getStepList().setStepIndex(getStepList().getStepIndex()-1);
    }

    @Override
    public void completedFalse() {

    }

    @Override
    public void actionPerformed(ToolAction tool) {
        // Only the next-object action is handled; any other action passed to this listener is
        // ignored.
        if( tool==nextObjectAction ) {
            // This clears the desktop's selected-object list, whereas closeEditing() clears the
            // one held by the client manager.
            client.getDesktop().getSelectedObjectList().clear();
            resetObjectId();
            themeStep.reset();
            // The selection step's index is looked up in the list rather than assumed, so the jump
            // still lands on it if the step order changes.
            getStepList().setStepIndex( stepList.find(themeStep) );
        }
    }
}
