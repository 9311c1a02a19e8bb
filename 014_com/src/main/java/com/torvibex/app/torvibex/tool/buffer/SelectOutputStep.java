package com.torvibex.app.torvibex.tool.buffer;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Buffer wizard step choosing what is made of the buffers: the fence (output 1), area
 * annotations (output 2), a new dataset (output 3) or nothing (output 4), and writing it.
 */
public class SelectOutputStep extends AbstractWizardStep implements ActionListener {

    /** The buffer becomes the fence. */
    public static final int OUTPUT_FENCE = 1;
    /** The buffers become area annotations. */
    public static final int OUTPUT_ANNOTATIONS = 2;
    /** The buffers go to a new dataset. */
    public static final int OUTPUT_DATASET = 3;
    /** Nothing is written. */
    public static final int OUTPUT_NONE = 4;

    /**
     * Told about the chosen output and when it must be written.
     */
    public interface Listener {

        /**
         * @param output the chosen output (OUTPUT_FENCE to OUTPUT_NONE)
         */
        void outputSet(int output);

        /**
         * Write the output.
         */
        void doOutput();
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final JRadioButton fenceRadio;
    private final JRadioButton annotationRadio;
    private final JRadioButton dataSetRadio;
    private final JRadioButton noneRadio;
    private final JCheckBox clearAnnotationsCheckBox;
    private final JCheckBox copyAttributesCheckBox;
    private final JButton outputButton;
    private boolean hasModel = false;
    private boolean merge = false;
    private boolean ready = false;

    /**
     * @param wizard the buffer wizard
     */
    public SelectOutputStep(I_Wizard wizard) {
        super(wizard, Settings.getLanguage("uif.bufferwizard.output.username", "Output"),
                Settings.getLanguage("uif.bufferwizard.output.title", "Select the output"));
        fenceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.output.fence", "Fence"));
        annotationRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.output.annotations", "Annotations"));
        dataSetRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.output.dataset", "New dataset"));
        noneRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.output.none", "No output"));
        ButtonGroup group = new ButtonGroup();
        group.add(fenceRadio);
        group.add(annotationRadio);
        group.add(dataSetRadio);
        group.add(noneRadio);
        dataSetRadio.setSelected(true);
        clearAnnotationsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.bufferwizard.output.clear",
                "Clear prior annotations"));
        copyAttributesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.bufferwizard.output.copy",
                "Copy attributes"));
        outputButton = OrbitComponents.createButton(Settings.getLanguage("uif.bufferwizard.output.button", "Output"));
        for (JRadioButton radio : new JRadioButton[]{fenceRadio, annotationRadio, dataSetRadio, noneRadio}) {
            radio.addActionListener(this);
        }
        outputButton.addActionListener(this);

        JPanel choices = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        choices.add(fenceRadio, VerticalLayout.place(0));
        choices.add(annotationRadio, VerticalLayout.place(5));
        choices.add(clearAnnotationsCheckBox, VerticalLayout.place(2));
        choices.add(dataSetRadio, VerticalLayout.place(5));
        choices.add(copyAttributesCheckBox, VerticalLayout.place(2));
        choices.add(noneRadio, VerticalLayout.place(5));
        choices.add(outputButton, VerticalLayout.place(10));

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, Settings.getLanguage("uif.bufferwizard.output.description",
                "Choose what to make of the buffer."), 5);
        WizardStyle.component(panel, choices);
        setComponent(panel);
        updateEnabled();
    }

    /**
     * @param listener told about the chosen output and when it must be written
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Tell the step which objects are buffered.
     * @param source the source of the buffer wizard
     * @param hasModel true when the source objects share a known model, so their attributes can
     *            be copied
     */
    public void setSource(int source, boolean hasModel) {
        this.hasModel = hasModel;
        updateEnabled();
    }

    /**
     * Tell the step whether the buffers are merged: merged buffers take no attributes.
     * @param merge true when the buffers are merged
     */
    public void setMerge(boolean merge) {
        this.merge = merge;
        updateEnabled();
    }

    /**
     * Tell the step whether several rings are made: the fence then follows the outer ring.
     * @param multi true when several rings are made
     */
    public void multipleRingsSet(boolean multi) {
        fenceRadio.setText(multi ? Settings.getLanguage("uif.bufferwizard.output.fence.outer", "Fence (outer ring)")
                : Settings.getLanguage("uif.bufferwizard.output.fence", "Fence"));
    }

    /**
     * Tell the step whether buffers are ready to be written.
     * @param ready true when buffers were built
     */
    public void bufferReady(boolean ready) {
        this.ready = ready;
        updateEnabled();
    }

    /**
     * @return true when the annotations made before are cleared first
     */
    public boolean getClearPriorAnnotations() {
        return clearAnnotationsCheckBox.isSelected();
    }

    /**
     * @return true when the attributes of the source objects are copied to the new dataset
     */
    public boolean getCopyAttributes() {
        return copyAttributesCheckBox.isSelected() && copyAttributesCheckBox.isEnabled();
    }

    /**
     * @return the chosen output (OUTPUT_FENCE to OUTPUT_NONE)
     */
    public int getOutput() {
        if (fenceRadio.isSelected()) {
            return OUTPUT_FENCE;
        }
        if (annotationRadio.isSelected()) {
            return OUTPUT_ANNOTATIONS;
        }
        if (dataSetRadio.isSelected()) {
            return OUTPUT_DATASET;
        }
        return OUTPUT_NONE;
    }

    @Override
    public void activatedStep() {
        super.activatedStep();
        fireOutput();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == outputButton) {
            fireOutput();
            for (Listener listener : listeners) {
                listener.doOutput();
            }
            setCompleted(true);
            return;
        }
        fireOutput();
        updateEnabled();
    }

    /** Announce the chosen output. */
    private void fireOutput() {
        int output = getOutput();
        for (Listener listener : listeners) {
            listener.outputSet(output);
        }
    }

    /** Enable the options of the chosen output. */
    private void updateEnabled() {
        clearAnnotationsCheckBox.setEnabled(annotationRadio.isSelected());
        copyAttributesCheckBox.setEnabled(dataSetRadio.isSelected() && hasModel && !merge);
        outputButton.setEnabled(ready && !noneRadio.isSelected());
        if (!ready) {
            setCompleted(false);
        }
    }
}
