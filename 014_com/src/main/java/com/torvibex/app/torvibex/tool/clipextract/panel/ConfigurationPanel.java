package com.torvibex.app.torvibex.tool.clipextract.panel;

import com.torvibex.app.torvibex.tool.clipextract.AreaExtractor;
import com.torvibex.app.torvibex.tool.clipextract.panel.ext.I_ListenerList;
import com.torvibex.orbitx.uif.dataseteditor.UIManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * First step of the extract wizard: the dataset the objects are taken from, the number of areas
 * selected on the map, and whether the objects are cut at the outline of the areas.
 */
public class ConfigurationPanel implements I_WizardStep, I_ListenerList.Listener, ItemListener {

    /**
     * Listener of the configuration.
     */
    public interface Listener {
        /**
         * The configuration changed.
         *
         * @param param the configuration: [Boolean cut objects]
         */
        public void changedConfigurationPanel(Object[] param);
    }

    private final String userName = Settings.getLanguage("extract.area.configuration.username", "Configuration");
    private final String description = Settings.getLanguage("extract.area.configuration.description",
            "Select one or more areas on the map; the objects of the dataset within them are extracted.");
    private final I_Wizard wizard;
    private final String datasetName;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final JCheckBox cutCheckBox;
    private final JLabel areaLabel;
    private JPanel panel;
    private int areaCount;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     * @param uiManager the user interface of the dataset editor, for the selected areas (may be null)
     * @param datasetName the dataset the objects are taken from
     */
    public ConfigurationPanel(I_Wizard wizard, UIManager uiManager, String datasetName) {
        this.wizard = wizard;
        this.datasetName = datasetName;
        this.cutCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("extract.area.configuration.cut",
                "Cut the objects at the outline of the areas"), false);
        this.cutCheckBox.addItemListener(this);
        this.areaLabel = OrbitComponents.createLabel("");
        /* Count the areas selected already. */
        if (uiManager != null && uiManager.getSelectionManager() != null) {
            areaCount = AreaExtractor.listAreas(uiManager.getSelectionManager().getSelectedObjects()).size();
        }
        updateAreaLabel();
    }

    /**
     * @param listener the listener told of configuration changes
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * @return true if the objects are cut at the outline of the areas
     */
    public boolean isCutObjects() {
        return cutCheckBox.isSelected();
    }

    /**
     * @param cut true to cut the objects at the outline of the areas
     */
    public void setCutObjects(boolean cut) {
        cutCheckBox.setSelected(cut);
    }

    /* Tell the listeners of the configuration. */
    private void fireChanged() {
        Object[] param = new Object[] {Boolean.valueOf(cutCheckBox.isSelected())};
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.changedConfigurationPanel(param);
        }
    }

    private void updateAreaLabel() {
        areaLabel.setText(Settings.getLanguage("extract.area.configuration.areas", "Selected areas") + " : " + areaCount);
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        fireChanged();
    }

    @Override
    public void changedAreas(int areaCount) {
        this.areaCount = areaCount;
        updateAreaLabel();
        wizard.getEventManager().fireStepStatesChange();
    }

    @Override
    public void extracted(String resultName, int objectCount) {
        // The configuration is kept for a next extraction.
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
        // Built once, on the first call.
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, userName);
            WizardStyle.text(panel, description, 8);
            WizardStyle.component(panel, OrbitComponents.createLabel(
                    Settings.getLanguage("extract.area.configuration.dataset", "Dataset") + " : " + datasetName));
            WizardStyle.component(panel, areaLabel);
            WizardStyle.component(panel, cutCheckBox);
        }
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * The step is complete once an area is selected.
     */
    @Override
    public boolean isCompleted() {
        return areaCount > 0;
    }

    @Override
    public void activatedStep() {
        wizard.getEventManager().fireCanFinish(false);
    }
}
