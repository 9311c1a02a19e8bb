/*
 * Runs a three-step wizard that gathers a symbol library, dataset and model, then the attribute
 * links, and finally applies them through SymbolPreparation. The library step reports model
 * choices to this class, which forwards them to the parameters and save steps. The parameters step
 * requires the library step, and the save step requires both. applyOperation reads the values from
 * the first two steps, calls prepare and re-renders the editor's viewport. start registers the
 * model listener and stop removes it, so the two calls are meant to be paired.
 */
package com.torvibex.orbitx.uif.datasetproperties.create.symbol;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.JComponent;

/**
 * Dynamic symbol wizard: links the symbol name, orientation and size
 * to attributes of a dataset model.
 */
public class SymbolWizard implements ChooseLibraryStep.Listener, I_Wizard {

    private String internalName = "SymbolWizard";
    private String userName = Settings.getLanguage(
            "uif.symbolwizard.username", "Dynamic Symbols");
    private WizardEventManager eventManager;
    private WizardStepList stepList;
    private ChooseLibraryStep libraryStep;
    private ChooseParametersStep parametersStep;
    private SaveStep saveStep;

    private DataSetList dataSetList;

    // Reference copies
    private SymbolPreparation preparation;
    private ToolAction toolAction;
    private DataSetEditor editor;

    public SymbolWizard(DataSetList dataSetList, DataSetEditor dataSetEditor, ToolAction toolAction) {
        this.dataSetList = dataSetList;
        this.toolAction= toolAction;
        this.editor = dataSetEditor;

        // The steps are wired to each other before they are added, and the list order library,
        // parameters, save is the order in which they are shown.
        stepList = new WizardStepList(this);
        libraryStep = new ChooseLibraryStep(this, this.dataSetList);
        parametersStep = new ChooseParametersStep(this);
        saveStep = new SaveStep(this, this.toolAction, libraryStep, parametersStep);

        parametersStep.addRequiredStep(libraryStep);

        saveStep.addRequiredStep(libraryStep);
        saveStep.addRequiredStep(parametersStep);

        stepList.clear();
        stepList.add(libraryStep);
        stepList.add(parametersStep);
        stepList.add(saveStep);

        preparation = new SymbolPreparation(editor);
    }

    /**
     * Resets the library step and all three enabled flags on each start, then allows cancelling
     * but not finishing and shows the first step.
     */
    public void start() {
        getEventManager().fireStepConfigurationChange();
        libraryStep.clear();
        libraryStep.setEnabled(true);
        parametersStep.setEnabled(true);
        saveStep.setEnabled(true);

        libraryStep.addModelSelectionListener(this);
        getEventManager().fireCanCancel(true);
        getEventManager().fireCanFinish(false);
        stepList.setStepIndex(0);
    }

    public void stop() {
        libraryStep.removeModelSelectionListener(this);
    }

    public void cancel() {
    }

    public void finish() {
    }

    /**
     * Exceptions from prepare or rendering are logged rather than rethrown, and when prepare fails
     * the viewport is not re-rendered.
     */
    public void applyOperation() {

        try {
            Message.print("SymbolWizard", "Executing operation...");

            preparation.prepare(libraryStep.getSymbolLibrary(),
                    libraryStep.getDataSet(),
                    libraryStep.getModel(),
                    parametersStep.getAttributeSetDefinition(),

                    parametersStep.getMode(),
                    parametersStep.getChoiceAttribute(),
                    parametersStep.getOrientationAttribute(),
                    parametersStep.getSizeAttribute(),
                    parametersStep.getSizeType(),
                    parametersStep.getSizeUnit(),
                    parametersStep.getOrientationUnit());

           editor.getUIManager().getViewportComponent().render();
        } catch (Exception ex) {
            Message.printError("SymbolWizard",
                    ex, "Error");
        }
    }

    public String getInternalName() {
        return internalName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    public JComponent getComponent() {
        return WizardStyle.wizardPanel(this, false);
    }

    public JComponent getHelpComponent() {
        return null;
    }

    /**
     * Created lazily, because start and the steps may ask for it before any other code has set it.
     */
    @Override
    public WizardEventManager getEventManager() {
        if (eventManager == null) {
            eventManager = new WizardEventManager();
        }
        return eventManager;
    }

    public boolean hasTableOfContent() {
        return false;
    }

    public boolean isSingleStep() {
        return false;
    }

    /**
     * Hands the chosen dataset and model to the parameters and save steps, so their choices match
     * the selection in the library step.
     */
    @Override
    public void modelSelected(I_DataSet dataSet, ModelDefinition model) {
         parametersStep.setModel(dataSet, model);
         saveStep.setModel(dataSet, model);
    }
}
