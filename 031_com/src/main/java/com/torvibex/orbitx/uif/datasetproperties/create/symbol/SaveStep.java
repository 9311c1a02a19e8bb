package com.torvibex.orbitx.uif.datasetproperties.create.symbol;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The last step of the symbol wizard: link the symbols to the attributes, and save the data set
 * and, when asked, its legend as the default legend.
 */
public final class SaveStep extends AbstractWizardStep implements ActionListener {

    private final SymbolWizard symbolWizard;
    private final ToolAction saveAction;
    private final JButton applyButton;
    private final JCheckBox defaultLegendCheckBox;
    private I_DataSet dataSet;

    /**
     * @param wizard the symbol wizard, which makes the links
     * @param saveAction the action saving the data set
     * @param libraryStep the step choosing the model and library
     * @param parametersStep the step choosing the attributes
     */
    public SaveStep(SymbolWizard wizard, ToolAction saveAction, ChooseLibraryStep libraryStep,
            ChooseParametersStep parametersStep) {
        super(wizard, Settings.getLanguage("uif.symbolwizard.save.username", "Apply"),
                Settings.getLanguage("uif.symbolwizard.save.description",
                        "Link the symbols to the attributes, then save the dataset."));
        this.symbolWizard = wizard;
        this.saveAction = saveAction;
        applyButton = OrbitComponents.createButton(Settings.getLanguage("uif.symbolwizard.save.apply", "Apply"));
        applyButton.addActionListener(this);
        defaultLegendCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "uif.symbolwizard.save.defaultlegend", "Save the legend as the default legend"), false);

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, getDescription(), 8);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(applyButton);
        if (saveAction != null) {
            buttons.add(saveAction.createButton());
        }
        WizardStyle.component(panel, buttons);
        WizardStyle.component(panel, defaultLegendCheckBox);
        setComponent(panel);
    }

    /** Follow the data set and model chosen. */
    public void setModel(I_DataSet dataSet, ModelDefinition model) {
        this.dataSet = dataSet;
        applyButton.setEnabled(dataSet != null && model != null);
        setCompleted(false);
    }

    /** Link the symbols, then store the legend as the default one when asked. */
    @Override
    public void actionPerformed(ActionEvent e) {
        symbolWizard.applyOperation();
        if (defaultLegendCheckBox.isSelected() && dataSet != null) {
            try {
                SymbolPreparation.saveLegendAsDefault(dataSet);
            } catch (Exception ex) {
                Message.printError("SaveStep", ex, "Error while saving the default legend");
            }
        }
        setCompleted(true);
    }

    @Override
    public void activatedStep() {
        wizard.getEventManager().fireCanFinish(isCompleted());
    }

}
