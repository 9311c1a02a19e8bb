/*
 * Builds a sidebar with three exclusive radio buttons for the compare view mode and a 0 to 100
 * slider for overlay blending, and passes the user's choices to registered listeners. A button
 * click arrives in actionPerformed(ActionEvent), which maps the button to a CompareView mode
 * constant for notifyModeSelected. A slider move arrives in stateChanged, which turns the value
 * into a fraction for alphaUpdated. The last mode is kept in a field, so a listener added later is
 * told the current mode at once.
 */
package com.torvibex.app.ext.compare.panel;

import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options panel for the compare extension.
 */
public class CompareOptionsPanel implements
        ToolAction.Listener, ActionListener,
        ChangeListener {

    /**
     * modeSelected receives one of the CompareView MODE_ constants, and alphaUpdated receives a
     * fraction from 0 to 1 taken from the slider.
     */
    public interface Listener {
        void modeSelected(int mode);
        void alphaUpdated(float newAlpha);
    }

    private JPanel optionsPanel;

    private JRadioButton overlayButton;
    private JRadioButton adjacentButton;
    private JRadioButton sameButton;

    private ToolAction overlayAction;
    private ToolAction adjacentAction;
    private ToolAction sameAction;

    private JSlider    alphaSlider;

    /**
     * Created by the first call to addListener and null until then, so both notification paths
     * check for null.
     */
    private ArrayList<Listener> listeners;

    // Compare view mode
    private int mode=CompareView.MODE_OVERLAY;

    /**
     * Create a new compare options panel.
     */
    public CompareOptionsPanel(DataSetList dataSetList) {

        // Mode changes are handled by the ActionListener registered on the buttons below, not
        // through these actions' ToolAction callback.
        overlayAction  = ToolActionFactory.create("compare_overlay","ext.compare.mode.overlay",
                "Overlay", "", this);
        adjacentAction = ToolActionFactory.create("compare_split_ajacent","ext.compare.mode.adjacent",
                "Split and Show Adjacent", "", this);
        sameAction     = ToolActionFactory.create("compare_same","ext.compare.mode.same",
                "Split", "", this);

        // Overlay starts selected, which matches the initial value of the mode field.
        overlayButton = overlayAction.createRadioButton(true);
        adjacentButton= adjacentAction.createRadioButton(false);
        sameButton    = sameAction.createRadioButton(false);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(overlayButton);
        buttonGroup.add(adjacentButton);
        buttonGroup.add(sameButton);

        overlayButton.addActionListener(this);
        adjacentButton.addActionListener(this);
        sameButton.addActionListener(this);

        // stateChanged divides the value by this maximum, so a value of 25 gives an alpha of 0.25.
        alphaSlider = OrbitComponents.createSlider(0, 100);

        Hashtable<Integer,JLabel> labels = new Hashtable<Integer, JLabel>();
        labels.put(0, OrbitComponents.createLabel(Settings.getLanguage("ext.compare.mode.overlay.left", "Left")));
        labels.put(100, OrbitComponents.createLabel(Settings.getLanguage("ext.compare.mode.overlay.right", "Right")));
        alphaSlider.setLabelTable(labels);
        alphaSlider.setPaintLabels(true);
        alphaSlider.addChangeListener(this);

        Components.setPreferredWidth(alphaSlider, 150);

        optionsPanel = OrbitLookAndFeel.createSideBarPanel();
        optionsPanel.setLayout(new VerticalLayout());

        // The slider sits under the overlay button because CompareView sends alpha only to its
        // overlay component.
        optionsPanel.add(overlayButton,  VerticalLayout.place(0,true));
        optionsPanel.add(alphaSlider,    VerticalLayout.place(0,true,false));
        optionsPanel.add(sameButton,     VerticalLayout.place(5,true));
        optionsPanel.add(adjacentButton, VerticalLayout.place(0,true));

    }

    /**
     * Add the specified listener.
     * @param listener The listener.
     */
    public void addListener(Listener listener) {
        if ( listeners == null ) {
            listeners = new ArrayList<Listener>();
        }
        listeners.add(listener);
        // Replays the current mode to every listener, including earlier ones, so a new listener
        // starts in step with the panel.
        notifyModeSelected(mode);
    }

    /**
     * Get the option panel.
     * @return The option panel.
     */
    public JPanel getOptionsPanel() {
        return optionsPanel;
    }

    /**
     * Notify all listeners that the mode is selected.
     * @param mode
     */
    private void notifyModeSelected(int mode) {
        // The mode is stored before the null check, so the choice is kept even with no listeners
        // and addListener can replay it later.
        this.mode = mode;
        if (listeners == null) {
            return;
        }
        for (int idx=0; idx<listeners.size(); idx++) {
            listeners.get(idx).modeSelected(mode);
        }
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {

    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The event source is compared by identity with the three buttons, and any other source is
        // ignored.
        if ( actionEvent.getSource() == overlayButton ) {
            notifyModeSelected(CompareView.MODE_OVERLAY);
        } else if ( actionEvent.getSource() == adjacentButton ) {
            notifyModeSelected(CompareView.MODE_ADJACENT);
        } else if ( actionEvent.getSource() == sameButton ) {
            notifyModeSelected(CompareView.MODE_SAME);
        }
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        // Float division gives 0.0 at the left end and 1.0 at the right; a value of 60 gives 0.6.
        // Alpha is not stored, so a new listener receives it only on the next slider change.
        float alpha = ( (float)alphaSlider.getValue()/(float)alphaSlider.getMaximum());
        if ( listeners != null ) {
            for ( int idx=0; idx<listeners.size(); idx++ ) {
                listeners.get(idx).alphaUpdated(alpha);
            }
        }
    }
}
