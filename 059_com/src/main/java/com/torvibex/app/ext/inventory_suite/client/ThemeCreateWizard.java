/*
 * Drives a three-step wizard that collects theme information, then attributes, then adds the
 * theme, and rolls back a recorded theme if the user cancels. start builds the steps in dependency
 * order: the attribute step receives the data step, and the add step receives both. It then loads
 * them into the step list and signals the event manager. themeName is shared state: start clears
 * it, saveTheme records it, and cancel uses it to decide whether any removal is needed. Both
 * cancel and finish detach the wizard from the workspace, repaint the map and remove the
 * navigation keystrokes.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.AddStap;
import com.torvibex.app.ext.inventory_suite.thema.AttribuutStap;
import com.torvibex.app.ext.inventory_suite.thema.DataStap;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * allows to add a theme.
 */
public class ThemeCreateWizard implements I_Wizard {

    private InventorySuiteClient inventorySuiteClient;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    // steps
    private AddStap addStap;
    private DataStap dataStap;
    private AttribuutStap attributeStap;
    /**
     * Set only through saveTheme and reset to null in start; while it is null, cancel performs no
     * removal at all.
     */
    private String themeName;
    /**
     * Binds navigation keys to this wizard through the client's keyboard manager; they are added
     * in start and removed in cancel or finish.
     */
    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * inventarisatie suite motor wizard, enables adding themes.
     *
     * @param inventorySuiteClient
     *            the implemented class for this purpose.
     */
    public ThemeCreateWizard(InventorySuiteClient inventorySuiteClient) {
        // Only wiring happens here; the steps are built in start, so every start replaces them
        // with new instances.
        this.inventorySuiteClient = inventorySuiteClient;
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();
        keystrokeWizard = new NavigationKeystrokeWizard(this.inventorySuiteClient.getKeyboardManager(), this);
    }

    /**
     * Starts the wizard.
     */
    @Override
    public void start() {
        // create the steps
        // Information 
        final String dataStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.data.name",
                "Information");
        // Each label is looked up by key, with the English text passed as the second argument.
        final String dataStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.data.tooltip",
                "Completing the theme information");
        dataStap = new DataStap(inventorySuiteClient, this, dataStapName,
                dataStapTip);
        //Attributes
        final String attStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.attributes.name",
                "Attributes");
        final String attStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.attributes.tooltip",
                "Completing the attribute information");
        // The attribute step takes the data step as an argument, so the data step must exist
        // first.
        attributeStap = new AttribuutStap(inventorySuiteClient, this, attStapName,
                attStapTip, dataStap);

        //Add
        final String addStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.name",
                "Add");
        final String addStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.tooltip",
                "Add a theme to the inventory suite");
        // The add step depends on both earlier steps, so it is created last.
        addStap = new AddStap(inventorySuiteClient, this, addStapName,
                addStapTip, dataStap, attributeStap);

        // Initialize the wizard. Add the steps.
        stepList.clear();
        // Added in walk order, index 0 to 2: data, attributes, add; the clear above keeps a
        // restart from appending a second set.
        stepList.add(dataStap);
        stepList.add(attributeStap);
        stepList.add(addStap);

        // Index 0 is selected before the configuration change fires, so the change is announced
        // with the first step current.
        stepList.setStepIndex(0);
        getEventManager().fireStepConfigurationChange();

        getEventManager().fireCanCancel(true);
        // Finish starts disabled; nothing in this class turns it on.
        getEventManager().fireCanFinish(false);
        // Cleared on each start so a cancel cannot remove a theme recorded during an earlier run.
        themeName = null;
        keystrokeWizard.addKeystrokes();
    }

    public void nextComponent() {
        // Steps forward by one, for example from index 1 (attributes) to 2 (add); range handling
        // is left to WizardStepList.
        getStepList().setStepIndex(getStepList().getStepIndex() + 1);
    }

    public void previousComponent() {
        getStepList().setStepIndex(getStepList().getStepIndex() - 1);
    }

    @Override
    public void cancel() {
        try {
            // Rollback runs only when saveTheme has recorded a name.
            if (themeName != null) {
                // Fetched up front so the same data set name serves both the data removal and the
                // later data set removal.
                String dataSet = inventorySuiteClient.getDataSetNameByTheme(themeName);
                inventorySuiteClient.removeAllDataTheme(themeName, dataSet);
                // Theme data is removed regardless of this result, but the data set, theme list
                // refresh and data folder cleanup only happen when removeTheme reports true.
                boolean b = inventorySuiteClient.removeTheme(themeName);
                Message.print(ThemeCreateWizard.class.getSimpleName(), "Remove theme :  " + b);
                if (b) {
                    inventorySuiteClient.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
                    inventorySuiteClient.removeDataSet(dataSet);
                    inventorySuiteClient.setThemes();

                    inventorySuiteClient.removeDataFolder(themeName);
                }
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so no exception from the removals escapes
            // cancel.
            Message.printError(ThemeCreateWizard.class.getSimpleName(), ex,
                    "Error while cancel Theme Create Wizard");
        } finally {
            // Teardown sits in the finally, so it runs even if a removal above throws.
            stepList.clear();
            inventorySuiteClient.getWorkspace().setWizard(null);
            inventorySuiteClient.repaintMap();
            keystrokeWizard.removeKeystrokes();
        }
    }

    @Override
    public void finish() {
        // Same teardown as cancel, but the recorded theme and its data are left in place.
        stepList.clear();
        inventorySuiteClient.getWorkspace().setWizard(null);
        inventorySuiteClient.repaintMap();
        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_NEW_THEME;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("inventarisatie_suite.procedure.theme.new.user.name",
                "Add new theme");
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
        // no help by default.
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }

    /**
     * Enable or disable the last step.
     *
     * @param state
     *            whether the last step is enabled
     */
    public void setEnabledLastStep(boolean state) {
        // Call only after start, since addStap is null until then; the configuration change lets
        // listeners pick up the new enabled state.
        addStap.setEnabled(state);
        getEventManager().fireStepConfigurationChange();
    }

    public DataStap getDataStap() {
        // Both getters return null before start and a fresh instance after each start.
        return dataStap;
    }

    public AttribuutStap getAttribuutStap() {
        return attributeStap;
    }

    public void saveTheme(String theme) {
        // Recording a name makes a later cancel remove that theme, its data, its data set and its
        // data folder.
        themeName = theme;
    }
}
