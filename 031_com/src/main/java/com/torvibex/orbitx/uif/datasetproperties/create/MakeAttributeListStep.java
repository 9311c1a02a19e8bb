package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The step of the create wizard where the attributes of the new data set are listed. It opens
 * with the attributes the chosen preset needs (symbol, measure and detection attributes); the
 * user may add, change and remove attributes.
 */
public final class MakeAttributeListStep implements I_WizardStep {

    private final I_Wizard wizard;
    private final DataSetStep dataSetStep;
    private final AttributeEditor2 attributeEditor;
    private final String userName;
    private final String description;
    private JPanel panel;
    private boolean accessible;
    /** The preset the list was last filled for */
    private String filledPreset;

    /**
     * @param wizard the wizard
     * @param dataSetStep the step choosing the preset of the data set
     */
    public MakeAttributeListStep(I_Wizard wizard, DataSetStep dataSetStep) {
        this.wizard = wizard;
        this.dataSetStep = dataSetStep;
        this.userName = Settings.getLanguage("uif.createwizard.makeattributelist.username", "Attributes");
        this.description = Settings.getLanguage("uif.createwizard.makeattributelist.description",
                "List the attributes of the objects of the new dataset.");
        // Spaces are not allowed in attribute names.
        this.attributeEditor = new AttributeEditor2(true);
    }

    /** Create the windows of the attribute editor, owned by a window. */
    public void createWindow(Window owner) {
        attributeEditor.createWindow(owner);
    }

    /** Get the attributes listed (AttributeDefinition elements). */
    public ArrayList<AttributeDefinition> getAttributeList() {
        return new ArrayList<AttributeDefinition>(attributeEditor.getAttributeList());
    }

    /** Reset the list to the attributes of the chosen preset. */
    public void clearStep() {
        fillFromPreset();
    }

    /** Make the step reachable or not (it needs a completed data set step). */
    public void setAccessible(boolean accessible) {
        if (this.accessible != accessible) {
            this.accessible = accessible;
            wizard.getEventManager().fireStepStatesChange();
        }
    }

    private void fillFromPreset() {
        attributeEditor.setEditor(dataSetStep.isSymbolsDataSetSelected(), dataSetStep.isStandardDataSetSelected(),
                dataSetStep.getSelectedFeatureDetector(), dataSetStep.getSpatialType());
        filledPreset = currentPreset();
    }

    /** A text telling the preset chosen in the data set step apart from others. */
    private String currentPreset() {
        return dataSetStep.isSymbolsDataSetSelected() + "/" + dataSetStep.isStandardDataSetSelected() + "/"
                + dataSetStep.getSelectedFeatureDetector() + "/" + dataSetStep.getSpatialType();
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, userName);
            WizardStyle.text(panel, description, 8);
            WizardStyle.component(panel, attributeEditor.getComponent());
        }
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return accessible;
    }

    @Override
    public boolean isCompleted() {
        return accessible;
    }

    /**
     * When another preset was chosen in the data set step, the list follows it; otherwise the
     * user's changes are kept.
     */
    @Override
    public void activatedStep() {
        if (!currentPreset().equals(filledPreset)) {
            fillFromPreset();
        }
        wizard.getEventManager().fireCanFinish(false);
    }

}
