/*
 * Builds the wizard's first step, where the user picks which attribute set of the current query's
 * dataset is processed. When the step is activated, it looks up the application's "QueryBuilder"
 * component. It fills and enables the attribute-set combo only if that builder has a dataset, a
 * model definition and a query. The step counts as complete once a set is chosen, which is what
 * enables the FilterAttributes step. Changes in activation and selection are pushed to the wizard
 * via fireStepStatesChange. The dataset, model and query getters go back to the builder on each
 * call instead of storing values.
 */
package com.torvibex.app.ext.attributefilter.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilder;
import com.torvibex.orbitx.uif.util.selection.AttributeSetSelectionBox;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Choose the attribute set to be processed.
 */
public final class SelectFilterAttributeSet
        implements AttributeSetSelectionBox.Listener, I_WizardStep {

    private I_Wizard wizard;
    /**
     * Steps that must be complete before this one is enabled; a null or empty array, as passed by
     * the wizard, leaves it always enabled.
     */
    private I_WizardStep[] steps;
    private Application application;
    private AttributeSetSelectionBox attributeSetBox;
    private JPanel panel;

    /**
     * Construction of this step.
     *
     * @param wizard Reference to the wizard.
     * @param steps Reference to the previous steps.
     * @param application Reference to the application.
     */
    public SelectFilterAttributeSet(I_Wizard wizard, I_WizardStep[] steps,
            Application application) {

        this.wizard = wizard;
        this.steps = steps;
        this.application = application;

        // Create the panel
        panel = WizardStyle.getPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        WizardStyle.stepTitle(panel, getUserName());

        // Main window components
        WizardStyle.label(panel, OrbitComponents.createLabel(getDescription()), 15);
        WizardStyle.label(panel, OrbitComponents.createLabel(Settings
                .getLanguage("wizard.selectsource.filter.attributeset",
                        "Select the Attribute Set to be processed:")), 15);

        // Add the attribute set choice box
        attributeSetBox = new AttributeSetSelectionBox(this);
        // The combo starts disabled and is enabled only by activatedStep, once a usable query is
        // found.
        attributeSetBox.getComboBox().setEnabled(false);
        WizardStyle.component(panel, attributeSetBox.getComponent(), 5, 0.5f);

        // Spacer
        WizardStyle.label(panel, OrbitComponents.createLabel(" "), 10);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("wizard.selectsource.select_process",
                "Select Process");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage(
                "wizard.selectsource.select_process.description",
                "Process data based on the current Query.");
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
     * Returns false at the first incomplete prerequisite step; otherwise true.
     */
    @Override
    public boolean isEnabled() {
        // Check previous step
        if (steps != null) {
            for (int i = 0; i < steps.length; i++) {
                if (!steps[i].isCompleted()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean isCompleted() {
        // Completion depends only on whether the box currently holds a selected attribute set
        // definition.
        if (attributeSetBox.getAttributeSetDefinition() != null) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void activatedStep() {

        // Stays true unless every lookup below succeeds; any missing builder, dataset, model or
        // query leads to the clearing branch.
        boolean empty = true;
        QueryBuilder queryBuilder;

        // Get query builder
        queryBuilder = (QueryBuilder) application.getComponent("QueryBuilder");
        if (queryBuilder == null) {
            empty = true;
        } else {
            I_DataSet dataSet = queryBuilder.getDataSet();

            if (dataSet == null) {
                empty = true;
            } else {
                ModelDefinition modelDefinition = queryBuilder
                        .getModelDefinition();

                if (modelDefinition == null) {
                    empty = true;
                } else {
                    // Test query
                    AttributeSetCombinationFilter query = queryBuilder
                            .getQuery();

                    if (query == null) {
                        empty = true;
                    } else {
                        // The box is given the builder's dataset and model before the combo is
                        // enabled, so the user chooses only among that model's attribute sets.
                        attributeSetBox.setModel(dataSet, modelDefinition);
                        attributeSetBox.getComboBox().setEnabled(true);
                        empty = false;
                    }
                }
            }

        }

        // Clears any earlier selection when no usable query exists, so isCompleted turns false and
        // the next step is disabled again.
        if (empty) {
            attributeSetBox.clearModel();
            attributeSetBox.getComboBox().setEnabled(false);
        }

        // Fired on every activation so the wizard re-reads the enabled and completed states of the
        // steps after the box has changed.
        wizard.getEventManager().fireStepStatesChange();
    }

    @Override
    public void attributeSetSelected(AttributeSetSelectionBox source,
            I_DataSet dataSet, ModelDefinition model,
            AttributeSetDefinition attributeSet) {

        // A new selection can change isCompleted here and, through it, FilterAttributes.isEnabled,
        // so the state change is announced.
        wizard.getEventManager().fireStepStatesChange();
    }

    /**
     * Get the dataset of the current query.
     *
     * @return Dataset to be process.
     */
    public I_DataSet getDataSet() {

        // Get dataset
        QueryBuilder builder = (QueryBuilder) application.getComponent(
                "QueryBuilder");
        // The builder is looked up on each call, so the result reflects the builder's dataset when
        // the caller runs, not when the step was activated.
        if (builder == null) {
            return null;
        }

        return builder.getDataSet();
    }

    /**
     * Get the model definition of the current query.
     *
     * @return Model.
     */
    public ModelDefinition getModel() {

        // Get model
        QueryBuilder builder = (QueryBuilder) application.getComponent("QueryBuilder");
        // Same live lookup as getDataSet: null when no QueryBuilder component is registered.
        if (builder == null) {
            return null;
        }

        return builder.getModelDefinition();
    }

    /**
     * Get the current query.
     *
     * @return Query.
     */
    public AttributeSetCombinationFilter getQuery() {

        // Get query
        QueryBuilder builder = (QueryBuilder) application.getComponent("QueryBuilder");
        // Returns null both when no builder exists and when the builder holds no query;
        // FilterAttributes then skips row removal.
        if (builder == null) {
            return null;
        }

        return builder.getQuery();
    }

    /**
     * Get the attribute set to be process.
     *
     * @return AttributeSet.
     */
    public AttributeSetDefinition getAttributeSet() {
        // Null until the user selects a set, and again after activatedStep clears the box.
        AttributeSetDefinition attributeSet = attributeSetBox
                .getAttributeSetDefinition();

        return attributeSet;
    }

}
