/*
 * Builds the final wizard step, whose Execute button copies the dataset behind the current query
 * into a new, unused "Processed Dataset" name. It then applies an unjoin change and, when a query
 * exists, a row-removal change for the chosen attribute set. All inputs are read from the
 * SelectFilterAttributeSet step when the button is pressed. That step must be complete before this
 * one is enabled. A successful run tells the wizard's event manager that the wizard can finish; a
 * failure only prints an error.
 */
package com.torvibex.app.ext.attributefilter.wizard;

import com.torvibex.app.ext.attributefilter.RemoveAttributeSetsOperation;
import com.torvibex.app.ext.attributefilter.UnjoinOperation;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.operation.CopyDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Filter the attribute records of the original dataset into a new dataset.
 */
public final class FilterAttributes implements ToolAction.Listener, I_WizardStep {

    /**
     * Used only to reach the event manager and signal that finishing is allowed after a successful
     * run.
     */
    private I_Wizard wizard;
    /**
     * Source of every input at execution time: dataset, model, attribute set and optional query.
     */
    private SelectFilterAttributeSet selectFilterAttributeSet;
    private Application application;
    private ToolAction action;
    private JPanel panel;


    /**
     * Construct the step.
     *
     * @param wizard Wizard.
     * @param selectFilterAttributeSet Step of selection of the attribute set.
     * @param application Application.
     */
    public FilterAttributes(I_Wizard wizard,
            SelectFilterAttributeSet selectFilterAttributeSet,
            Application application) {

        this.wizard = wizard;
        this.selectFilterAttributeSet = selectFilterAttributeSet;
        this.application = application;

        // Create the panel
        panel = WizardStyle.getPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        WizardStyle.stepTitle(panel, getUserName());

        // Main window components
        WizardStyle.label(panel, OrbitComponents.createLabel(Settings
                .getLanguage("wizard.filterattributes.makedataset",
                        "Reduce attribute records by Query")), 10);
        WizardStyle.label(panel, OrbitComponents.createLabel(Settings
                .getLanguage("wizard.filterattributes.makedataset2",
                        "and create a new dataset.")), 10);

        // This step is registered as the action's listener; actionPerformed compares the incoming
        // action by identity with this field before doing any work.
        action = ToolActionFactory.create("", "wizard.makedataset.make",
                "Execute",
                "Filter attribute records and make a new dataset", this);
        WizardStyle.component(panel, action.createButton(), 10, 0.5f);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("wizard.filterattributes.name", "Execute");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("wizard.filterattributes.description",
                "Reduce attribute records by Query");
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    /**
     * The step becomes available only once the selection step reports an attribute set as chosen.
     */
    @Override
    public boolean isEnabled() {
        // Is step 1 completed ?
        if (!selectFilterAttributeSet.isCompleted()) {
            return false;
        }

        return true;
    }

    /**
     * Always false, so the wizard is not told this step is done through the step state; finishing
     * is enabled instead by fireCanFinish at the end of a successful execution.
     */
    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void activatedStep() {
    }

    /**
     * Runs the whole copy-and-filter sequence synchronously on the caller's thread, with the busy
     * cursor shown while the dataset work runs.
     */
    @Override
    public void actionPerformed(ToolAction actionValue) {

        // ----- Make the filtered dataset -----
        if (actionValue == action) {
            try {
                I_OrbitClient client = application.getOrbitClient();
                I_DataSet originalDataSet;
                I_DataSet destDataSet;
                ModelDefinition model;
                AttributeSetDefinition attSet;

                // Get the original dataset
                originalDataSet = selectFilterAttributeSet.getDataSet();
                // A missing dataset, model or attribute set ends the method silently; these
                // returns happen before the busy cursor is set, so nothing needs clearing.
                if (originalDataSet == null) {
                    return;
                }

                // Get the model
                model = selectFilterAttributeSet.getModel();
                if (model == null) {
                    return;
                }

                // Get attribute set
                attSet = selectFilterAttributeSet.getAttributeSet();
                if (attSet == null) {
                    return;
                }


                CursorManager.setBusyCursor();
                String dataSetName;

                // Get the unused dataset name
                String filterName = "Processed Dataset";
                // Picks the first free name, treating a null lookup as free; for example, if
                // "Processed Dataset.ovf" and "Processed Dataset 2.ovf" both exist, the loop stops
                // at 3 and the name becomes "Processed Dataset 3".
                if (client.findDataSet(filterName + ".ovf") == null) {
                    dataSetName = filterName;
                } else {
                    int value = 2;
                    while (client.findDataSet(filterName + " " + value + ".ovf")
                            != null) {
                        value++;
                    }
                    dataSetName = filterName + " " + value;
                }

                // Create the new dataset
                destDataSet = client.openDataSet(dataSetName + ".ovf");

                // Copy the original dataset
                CursorManager.setBusyCursor();
                // The copy must run first so that the later changes act on the copied records in
                // the new dataset, leaving the original dataset untouched.
                destDataSet.runOperation(new CopyDataSetOperation(originalDataSet.getDataSetName(),
                        destDataSet.getDataSetName()));

                // Unjoin tables
                UnjoinOperation unjoinOperation = new UnjoinOperation(
                        model.getId(), attSet.getName());
                // The unjoin change for the model and attribute set name is applied before any row
                // removal, keeping this order.
                destDataSet.change(DataSetChangeList.fromArray(
                        new DataSetChange[]{unjoinOperation}), false);

                // Remove attribute set rows (if a filter query exist).
                AttributeSetCombinationFilter filter = selectFilterAttributeSet
                        .getQuery();
                // Without a query, the new dataset gets only the copy and the unjoin; no rows are
                // removed.
                if (filter != null) {
                    RemoveAttributeSetsOperation removeOperation =
                            new RemoveAttributeSetsOperation(
                            model.getId(), attSet.getName(),
                            filter.getAttributeSetFilter());
                    destDataSet.change(DataSetChangeList.fromArray(
                            new DataSetChange[]{removeOperation}), false);
                }

                // Reached only when every step above succeeded, so finishing is never enabled
                // after an exception.
                wizard.getEventManager().fireCanFinish(true);

            } catch (Exception ex) {
                // Any exception from lookup, copy or the changes is reported here and the method
                // continues to clear the cursor.
                Message.printError(this.getClass().getSimpleName(), ex,
                        "Error while making dataset");
            }

            // Runs after both success and a caught exception, but not after the early returns
            // above.
            CursorManager.clearBusyCursor();
        }
    }
}
