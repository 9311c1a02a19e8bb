package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.selection.DataSetModelSelectionBox;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Buffer wizard step selecting the objects inside (selection type 10) or outside (selection type
 * 20) the buffer, or one of its rings, in every visible dataset (dataset type 10), the dataset
 * selected in the list (dataset type 20) or a chosen dataset (dataset type 30).
 */
public class MakeSelectionStep extends AbstractWizardStep implements ActionListener, DataSetModelSelectionBox.Listener {

    /** Search every visible dataset. */
    public static final int DATASETS_VISIBLE = 10;
    /** Search the dataset selected in the list. */
    public static final int DATASETS_SELECTED = 20;
    /** Search a chosen dataset. */
    public static final int DATASETS_CHOSEN = 30;
    /** Select the objects inside the buffer. */
    public static final int SELECT_INSIDE = 10;
    /** Select the objects outside the buffer. */
    public static final int SELECT_OUTSIDE = 20;

    /**
     * Told when the user asks for the selection.
     */
    public interface Listener {

        /**
         * Select the objects as chosen in the step.
         */
        void selectObjectsWithinBuffer();
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final JRadioButton visibleRadio;
    private final JRadioButton selectedRadio;
    private final JRadioButton chosenRadio;
    private final DataSetModelSelectionBox dataSetBox;
    private final JRadioButton insideRadio;
    private final JRadioButton outsideRadio;
    private final DefaultComboBoxModel ringModel = new DefaultComboBoxModel();
    private final JComboBox ringBox;
    private final JButton selectButton;
    private boolean ready = false;

    /**
     * @param wizard the buffer wizard
     * @param dataSetList the list of datasets to search
     */
    public MakeSelectionStep(I_Wizard wizard, DataSetList dataSetList) {
        super(wizard, Settings.getLanguage("uif.bufferwizard.selection.username", "Selection"),
                Settings.getLanguage("uif.bufferwizard.selection.title", "Select objects with the buffer"));
        visibleRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.selection.visible",
                "All visible datasets"));
        selectedRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.selection.selected",
                "The selected dataset"));
        chosenRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.selection.chosen",
                "This dataset"));
        ButtonGroup datasets = new ButtonGroup();
        datasets.add(visibleRadio);
        datasets.add(selectedRadio);
        datasets.add(chosenRadio);
        visibleRadio.setSelected(true);
        dataSetBox = new DataSetModelSelectionBox(dataSetList, this, false);

        insideRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.selection.inside", "Inside the buffer"));
        outsideRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.selection.outside", "Outside the buffer"));
        ButtonGroup sides = new ButtonGroup();
        sides.add(insideRadio);
        sides.add(outsideRadio);
        insideRadio.setSelected(true);
        ringBox = OrbitComponents.createComboBox(ringModel);
        selectButton = OrbitComponents.createButton(Settings.getLanguage("uif.bufferwizard.selection.button", "Select"));

        for (JRadioButton radio : new JRadioButton[]{visibleRadio, selectedRadio, chosenRadio}) {
            radio.addActionListener(this);
        }
        selectButton.addActionListener(this);

        JPanel choices = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        choices.add(visibleRadio, VerticalLayout.place(0));
        choices.add(selectedRadio, VerticalLayout.place(5));
        choices.add(chosenRadio, VerticalLayout.place(5));
        choices.add(dataSetBox.getComboBox(), VerticalLayout.place(2));
        choices.add(insideRadio, VerticalLayout.place(10));
        choices.add(outsideRadio, VerticalLayout.place(5));
        choices.add(ringBox, VerticalLayout.place(10));
        choices.add(selectButton, VerticalLayout.place(10));

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, Settings.getLanguage("uif.bufferwizard.selection.description",
                "Select the objects inside or outside the buffer."), 5);
        WizardStyle.component(panel, choices);
        setComponent(panel);
        setRings(-1);
    }

    /**
     * @param listener told when the user asks for the selection
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Tell the step whether buffers are ready to select with.
     * @param ready true when buffers were built
     */
    public void bufferReady(boolean ready) {
        this.ready = ready;
        updateEnabled();
    }

    /**
     * Tell the step how many rings the buffer has.
     * @param rings the number of rings, -1 when there is no buffer
     */
    public void setRings(int rings) {
        ringModel.removeAllElements();
        for (int i = 1; i <= rings; i++) {
            ringModel.addElement(Settings.getLanguage("uif.bufferwizard.selection.ring", "Ring") + " " + i);
        }
        if (rings > 0) {
            ringBox.setSelectedIndex(rings - 1);
        }
        updateEnabled();
    }

    /**
     * @return the datasets searched (DATASETS_VISIBLE, DATASETS_SELECTED or DATASETS_CHOSEN)
     */
    public int getDatasetType() {
        if (selectedRadio.isSelected()) {
            return DATASETS_SELECTED;
        }
        if (chosenRadio.isSelected()) {
            return DATASETS_CHOSEN;
        }
        return DATASETS_VISIBLE;
    }

    /**
     * @return the chosen dataset, or null
     */
    public I_DataSet getChosenDataset() {
        return dataSetBox.getDataSet();
    }

    /**
     * @return the ring to select with, from 0 (the outer ring when none is chosen)
     */
    public int getRing() {
        int index = ringBox.getSelectedIndex();
        return index < 0 ? ringModel.getSize() - 1 : index;
    }

    /**
     * @return SELECT_INSIDE or SELECT_OUTSIDE
     */
    public int getSelectionType() {
        return insideRadio.isSelected() ? SELECT_INSIDE : SELECT_OUTSIDE;
    }

    @Override
    public void modelSelected(DataSetModelSelectionBox modelBox, I_DataSet dataSet, ModelDefinition model) {
        updateEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == selectButton) {
            for (Listener listener : listeners) {
                listener.selectObjectsWithinBuffer();
            }
            setCompleted(true);
            return;
        }
        updateEnabled();
    }

    /** Enable the inputs that apply. */
    private void updateEnabled() {
        dataSetBox.getComboBox().setEnabled(chosenRadio.isSelected());
        ringBox.setEnabled(ringModel.getSize() > 1);
        selectButton.setEnabled(ready && (!chosenRadio.isSelected() || getChosenDataset() != null));
        if (!ready) {
            setCompleted(false);
        }
    }
}
