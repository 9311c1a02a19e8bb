/*
 * A wizard step that lets the user pick a theme for an inventory item, either from a combo box or,
 * in map mode, by selecting one inventory object on the map. On each activation the combo box is
 * refilled from the client's descriptions, filtered by the geometry type of the wizard's measure
 * object when there is one. The chosen description is mapped back to a theme and written to the
 * client, and the object id is either cleared or set. The ignoreEvents flag mutes the combo
 * listener while code changes the selection itself. processEvent adds and removes the
 * map-selection listener as the step is entered and left, and changedObjects re-evaluates the step
 * on every selection change.
 */
package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemEditWizard;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class SelectThemeStep extends AbstractWizardStep implements ObjectListListener, I_WizardStep2, ActionListener {

    private InventorySuiteClient client;
    private I_InventoryItemWizard wizard;
    /**
     * Description list built in the constructor and rebuilt in applySelectedTheme; outside map
     * mode invisible entries are filtered out before it is handed to setDataSetList.
     */
    private ArrayList<String> descriptions;
    private DefaultComboBoxModel themeModel;	//model themecombobox
    private JComboBox themeComboBox;
    /**
     * Dataset names in the order findSelectedWrapper searches them; the first dataset that holds a
     * selected wrapper wins.
     */
    private ArrayList<String> datasetNames;

    /**
     * Holds a theme, not a description: the applied theme, the CHOOSE_THEME placeholder, or null
     * after the placeholder or an unknown entry is picked. activatedStep ends incomplete whenever
     * it is null or the placeholder.
     */
    private String selectedTheme;

    /**
     * In map mode the theme and object come from the map selection and invisible descriptions stay
     * in the lists; otherwise the combo box choice alone completes the step.
     */
    private boolean mapMode;
    /**
     * Set while code changes the combo selection, so actionPerformed returns at once and does not
     * clear the client's object theme and id.
     */
    private boolean ignoreEvents;

    private int count = 0;

    /**
     * StepSelectTheme has a combobox to select the theme, filled with the
     * list of allowed themes.
     */
    public SelectThemeStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String name,
                           String description, boolean mapMode) {
        super(wizard, name, description);

        this.mapMode = mapMode;
        this.client = client;
        this.wizard = wizard;

        // Outside map mode invisible descriptions are dropped here.
        if (!mapMode) {
            descriptions = this.client.removeInvisibleDescriptions(this.client.getListDescriptions());
        } else {
            descriptions = this.client.getListDescriptions();
        }

        // The model stays empty until activatedStep fills it.
        themeModel = new DefaultComboBoxModel();
        themeComboBox = OrbitComponents.createComboBox();
        themeComboBox.setModel(themeModel);
        themeComboBox.addActionListener(this);
        // Starts on the placeholder, so activating without a choice leaves the step incomplete.
        selectedTheme = InventorySuiteClient.CHOOSE_THEME;

        JPanel component = WizardStyle.stepPanel();

        // add text info
        WizardStyle.text(component, Settings.getLanguage("inventarisatie_suite.step.select.object.text",
                "Selecteer een thema uit de lijst met thema's en ga naar de volgende stap om het object op kaart te tekenen."), 5);

        // add components
        WizardStyle.components(component, new JComponent[]{themeComboBox}, 5);

        // add text info
        if (this.mapMode) {
            WizardStyle.text(component, Settings.getLanguage("inventarisatie_suite.step.select.object.text2",
                    "Selecteer een uniek object op de kaart."), 8);
        }

        // set component
        JPanel basicComponent = super.generateBasicComponent();
        WizardStyle.component(basicComponent, component);
        super.setComponent(basicComponent);

        datasetNames = this.client.getNamesDatasets();
    }

    /**
     * Update the completed state using the provided value.
     */
    private void updateCompletion(boolean completed) {
        // For the edit wizard, cancel is offered only while the step is incomplete, and listeners
        // are told of the new step state.
        setCompleted(completed);
        if (wizard instanceof InventoryItemEditWizard) {
            wizard.getEventManager().fireCanCancel(!completed);
            wizard.getEventManager().fireStepStatesChange();
        }
    }

    public final void reset() {
        updateCompletion(false);
    }

    @Override
    public final void activatedStep() {
        // Rebuilding the model can fire combo action events; without this guard they would reach
        // applySelectedTheme and reset the object theme and id.
        ignoreEvents = true;

        // Four branches, each starting with the placeholder. With a measure object, only
        // descriptions matching its spatial object's type are listed; map mode also keeps
        // invisible ones.
        if (wizard.getMeasureObject() != null) {
            MeasureObject m = wizard.getMeasureObject();
            SpatialObject so = m.getSpatialObject();
            if (!mapMode) {
                int soType = so.getType();
                themeModel.removeAllElements();
                themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
                List<String> objectDescriptions = client.getDescriptionsOfType(soType);
                for (String obDes : objectDescriptions) {
                    themeModel.addElement(obDes);
                }
            } else {
                int soType = so.getType();
                themeModel.removeAllElements();
                themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
                List<String> objectDescriptions = client.getDescriptionsOfTypeWithInvisibleDescriptions(soType);
                for (String obDes : objectDescriptions) {
                    themeModel.addElement(obDes);
                }
            }
        } else {
            if (!mapMode) {
                themeModel.removeAllElements();
                themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
                List<String> objectDescriptions = client.getDescriptions();
                for (String obDes : objectDescriptions) {
                    themeModel.addElement(obDes);
                }
            } else {
                themeModel.removeAllElements();
                themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
                List<String> objectDescriptions = client.getDescriptionsWithInvisibleDescriptions();
                for (String obDes : objectDescriptions) {
                    themeModel.addElement(obDes);
                }
            }
        }

        // Events are re-enabled before a preset theme is selected, so that choice runs through
        // actionPerformed just like a user pick.
        ignoreEvents = false;
        // A theme preset by the wizard is used once and then cleared; if refreshState completes
        // the step, the wizard moves straight to the next step.
        if (wizard.getTheme() != null) {
            String theme = wizard.getTheme();
            String des = client.getDescriptionByTheme(theme);
            themeComboBox.setSelectedItem(des);
            wizard.clearTheme();
            refreshState();

            if (isCompleted()) {
                wizard.getStepList().nextStep();
            }
        } else {
            // Without a preset, the client's current object theme is restored, but only if its
            // description is still in the filtered list. Events stay muted so restoring does not
            // wipe the object id.
            if (client.getObjectTheme() != null) {
                ignoreEvents = true;
                String theme = client.getObjectTheme();
                String description = client.getDescriptionByTheme(theme);
                //check if there is a combobox item which matches the object theme
                boolean themeFound = false;
                for (int i = 0; i < themeModel.getSize(); i++) {
                    // The model only ever holds strings: the placeholder plus client descriptions.
                    String s = (String) themeModel.getElementAt(i);
                    if (s.equals(description)) {
                        themeFound = true;
                        break;
                    }
                }

                //select that item in the combobox
                if (themeFound) {
                    selectedTheme = theme;
                    themeModel.setSelectedItem(description);
                } else {
                    // Example: a measure object's type filters out the object theme's description,
                    // so the combo falls back to the placeholder and the final check below marks
                    // the step incomplete.
                    selectedTheme = null;
                    themeModel.setSelectedItem(InventorySuiteClient.CHOOSE_THEME);
                }
                ignoreEvents = false;
            }
            refreshState();
        }

        // Map mode still needs an object, so the map select function is enabled for the user.
        if (mapMode && !isCompleted()) {
            //activate select function
            client.activatedSelectFunction();
        }
        // Reset completion state if no items are selected because at this point
        // the new
        // object type cannot be accepted
        if (selectedTheme == null || selectedTheme.equals(InventorySuiteClient.CHOOSE_THEME)) {
            updateCompletion(false);
        }
    }

    /**
     * Refreshes the state, e.g. when an object on the map is added/removed
     * from the selection.
     */
    private void refreshState() {
        // In map mode the step is derived from the map selection only while no object id is set.
        // Once an object is chosen, this only re-enables selection if the step is still
        // incomplete.
        if (mapMode) {
            //if no object is chosen yet and only 1 object is selected on the map,
            //the wizard will automatically move to the next step
            if (client.getObjId() == null) {
                // 1. Check if an object has been selected on the map.
                ObjectWrapper selectedObject = findSelectedWrapper();
                if (selectedObject != null) {
                    // 2. Apply theme and object of the selected object.
                    applyWrapperTheme(selectedObject);
                    applyWrapperObject(selectedObject);
                    if (isCompleted()) {
                        wizard.getStepList().nextStep();
                    }
                } else {
                    // 3. Object is not selected on the map. Check if activated
                    // layer is an inventory dataset.
                    applyActiveDataSet();
                }
            }
            if (!isCompleted()) {
                //activate select function
                client.activatedSelectFunction();
            }
        } else {
            // Outside map mode an existing object theme is enough to complete the step; otherwise
            // the active dataset may supply one, and completion is decided there.
            if (client.getObjectTheme() == null) {
                applyActiveDataSet();
                return;
            }
            updateCompletion(true);
        }
    }

    /**
     * Returns a wrapper only when exactly one inventory object of the client's dataset is
     * selected. Any failure along the chain, or any exception, is logged and gives null, so the
     * caller falls back to the active dataset.
     */
    private ObjectWrapper findSelectedWrapper() {
        try {
            ObjectList selectedObjects;
            selectedObjects = client.getClientManager().getSelectedObjectList();
            if (selectedObjects == null || selectedObjects.size() == 0) {
                return null;
            }
            // Check if there is a dataset with inventory-objects on the map.
            String dataSetName = client.getDataSetName();
            if (dataSetName == null) {
                Message.print("SelectThemeStep", "No dataset found!");
                return null;
            }
            // Read list of selected objects, dataset and model definition from
            // client.
            I_DataSet dataSet = client.getOrbitClient().findDataSet(dataSetName);
            if (dataSet == null) {
                Message.print("SelectThemeStep", "No dataset with inventory-objects found!");
                return null;
            }
            ModelDefinition modelDefinition = InventorySuiteClient.getModelDefinition(dataSet);
            if (modelDefinition == null) {
                Message.print("SelectThemeStep", "No model-definition found!");
                return null;
            }
            // Check if selected objects contain one inventory-object.
            SpatialInformationObject[] selection = selectedObjects.getObjects(dataSet, modelDefinition);
            if (selection == null || selection.length == 0) {
                Message.print("SelectThemeStep", "No inventory-objects found!");
                return null;
            }
            // Several inventory objects selected: the user is warned and nothing is picked. The
            // later change of selection calls refreshState again through changedObjects.
            if (selection.length != 1) {
                String msgTitle = Settings.getLanguage("inventarisatie_suite.step.select.object.warning.title", "Warning");
                String message = Settings.getLanguage("inventarisatie_suite.step.select.object.warning.message", "Selecteer 1 inventarisatie op kaart.");
                MessageDialog.showWarningDialog(this.getComponent(), message, msgTitle);
                return null;
            }
            // Dataset names are read again here so newly known datasets are searched as well.
            datasetNames = client.getNamesDatasets();

            // return the first selected object of the first dataset that has one
            for (int i = 0; i < datasetNames.size(); i++) {
                ObjectWrapper[] wrappers = selectedObjects.listDataSet(datasetNames.get(i));
                if (wrappers != null && wrappers.length > 0) {
                    return wrappers[0];
                }
            }

            return null;

        } catch (Exception e) {
            Message.printError("SelectThemeStep", e, "Error bij het selecteren van een object op kaart.");
            return null;
        }
    }

    /**
     * Selects the wrapper's dataset description in the combo box and sets the matching theme on
     * the client. Completion here applies only outside map mode; in map mode applyWrapperObject
     * completes the step.
     */
    private void applyWrapperTheme(ObjectWrapper objectWrapper) {
        // Select theme from datasetname
        String datasetName = objectWrapper.getDataSetName();
        // Null when the dataset maps to no description; then nothing changes.
        String descr = client.getDescriptionByDataSetName(datasetName);
        if (descr != null) {
            try {
                ignoreEvents = true;
                themeComboBox.setSelectedItem(descr);
            } finally {
                ignoreEvents = false;
            }
            String theme = client.getThemeByDescription(descr);
            client.setObjectTheme(theme);

            if (!mapMode) {
                updateCompletion(true);
            }
        }
    }

    /**
     * Apply the active dataset to the client.
     */
    private void applyActiveDataSet() {
        String datasetName = client.getClientManager().getActiveDataSetName();
        String des = client.getDescriptionByDataSetName(datasetName);
        // No usable active dataset leaves theme, id and completion as they are.
        if (datasetName == null || des == null) {
            // No object selected on the map and no inventory-dataset active.
            return;
        }
        try {
            ignoreEvents = true;

            // The description is selected silently and then applied directly, which sets the
            // theme, clears the object id and rebuilds the client's dataset list.
            themeComboBox.setSelectedItem(des);
            applySelectedTheme();

        } finally {
            ignoreEvents = false;
        }
        if (!mapMode) {
            // Object is ready for processing.
            updateCompletion(true);
        }
    }

    /**
     * Does the theme work of applyWrapperTheme, then also records selectedTheme and sets the
     * client's object id, read from the wrapper through the dataset's model definition.
     */
    private void applyWrapperObject(ObjectWrapper objectWrapper) {
        // Select theme from datasetname

        String datasetName = objectWrapper.getDataSetName();
        String descr = client.getDescriptionByDataSetName(datasetName);
        if (descr != null) {
            try {
                ignoreEvents = true;
                themeComboBox.setSelectedItem(descr);
            } finally {
                ignoreEvents = false;
            }
            String theme = client.getThemeByDescription(descr);
            client.setObjectTheme(theme);
            selectedTheme = theme;
            // set the id of the selected inventory object
            I_DataSet dataSet = client.getOrbitClient().findDataSet(datasetName);
            ModelDefinition modelDefinition = InventorySuiteClient.getModelDefinition(dataSet);
            client.setObjectId(InventorySuiteClient.getOG_OBJ_ID(modelDefinition, objectWrapper), true);
            // Map mode counts as done once both theme and object id are known.
            if (mapMode) {
                // Object is ready for processing.
                updateCompletion(true);
            }
        }
    }

    /**
     * Apply the selected theme to the client.
     *
     */
    private void applySelectedTheme() {
        // The selection is assumed non-null; callers reach this only after a description has been
        // selected.
        String description = (String) themeComboBox.getSelectedItem();
        // The placeholder clears both the object theme and the id, leaving no partial choice on
        // the client.
        if (description.equals(InventorySuiteClient.CHOOSE_THEME)) {
            selectedTheme = InventorySuiteClient.CHOOSE_THEME;
            client.setObjectTheme(null);
            client.setObjectId(null, true);
        } else {
            String theme = client.getThemeByDescription(description);
            selectedTheme = theme;

            client.setObjectTheme(theme);
            //Important: you must reset the obId when the theme is reset!
            client.setObjectId(null, true);

            //now set the dataset list using the theme folder
            if (!mapMode) {
                // Outside map mode the list is filtered with removeInvisibleThemes before the
                // dataset list is set for the theme.
                descriptions = client.removeInvisibleThemes(client.getListDescriptions());
            }
            else {
                descriptions = client.getListDescriptions();
            }
            client.setDataSetList(selectedTheme, descriptions);
        }
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        // Only combo box events are handled; muted ones are skipped.
        if (source == themeComboBox) {
            if (ignoreEvents) {
                return;
            }

            Object objSelectedItem = themeComboBox.getSelectedItem();
            if (objSelectedItem == null) {
                return;
            }

            String descSelectedItem = objSelectedItem.toString();

            String themeSelectedItem = client.getThemeByDescription(descSelectedItem);

            // The placeholder or a description that maps to no theme marks the step incomplete and
            // forgets the theme.
            if (themeSelectedItem == null || themeSelectedItem.equals(InventorySuiteClient.CHOOSE_THEME)) {
                // Set the step as not completed.
                updateCompletion(false);
                selectedTheme = null;
                return;
            }

            // Picking the theme already applied changes nothing, so the chosen object id is kept.
            if (selectedTheme != null && selectedTheme.equals(themeSelectedItem)) {
                selectedTheme = themeSelectedItem;
                return;
            }
            // A new theme clears the object id and resets completion, then refreshState decides
            // again. Example outside map mode: choosing description X maps to theme T, the client
            // now has T and no id, and refreshState sees a non-null object theme and completes the
            // step. The wizard is told of the change at the end.
            applySelectedTheme();
            updateCompletion(false);
            refreshState();
            wizard.completedFalse();
        }
    }

    @Override
    public final void processEvent(String event, Object data) {
        // Event names are compared by value, so a null event fails here. Entering the step removes
        // the geometry step's panorama step, listens to the map selection in map mode and updates
        // the panorama state.
        if (event.equals("activatedStep")) {
            if (wizard.getGeometryStep() != null) {
                wizard.getGeometryStep().removePanoramaStep();
            }
            if (mapMode) {
                ObjectList objSel = client.getClientManager().getSelectedObjectList();
                objSel.addListener(this);
            }
            client.getPanoramaIntegration().updateState();
        }
        // Leaving, cancelling or stopping the wizard removes the listener, so selection changes no
        // longer reach a step that is not shown.
        if (event.equals("deactivatedStep")) {
            if (mapMode) {
                ObjectList objSel = client.getClientManager().getSelectedObjectList();
                objSel.removeListener(this);
            }
        }

        if (event.equals("cancelledWizard")) {
            if (mapMode) {
                ObjectList objSel = client.getClientManager().getSelectedObjectList();
                objSel.removeListener(this);
            }
        }

        if (event.equals("stoppedWizard")) {
            if (mapMode) {
                ObjectList objSel = client.getClientManager().getSelectedObjectList();
                objSel.removeListener(this);
            }
        }
    }

    /**
     * Changes of the active object are ignored; only selection changes matter.
     */
    @Override
    public final void changedActiveObject(ObjectList list) {
    }

    /**
     * Always true, whether or not the step is completed.
     */
    @Override
    public final boolean canProceed() {
        return true;
    }

    @Override
    public final void changedObjects(ObjectList list) {
        // In map mode any selection change drops the chosen object and completion, so refreshState
        // works out both again from the new selection.
        if (mapMode) {
            client.setObjectId(null, true);
            updateCompletion(false);
        }
        refreshState();
    }
}
