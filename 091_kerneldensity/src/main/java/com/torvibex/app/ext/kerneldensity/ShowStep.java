/*
 * Wizard step that chooses the colours for the density result: a gradient or a palette, optional
 * per-colour edits of the gradient, and transparency for zero values. The widgets are built lazily
 * in getComponent, which ends by loading the selected gradient. Every getter that reads a widget
 * therefore needs getComponent to have run first. Completion comes only from setSetting or
 * activatedStep through updateState, which derives the state, tells the listeners and fires a
 * step-state change. The gradient held here is a copy of the combo selection, and clicking a
 * colour swatch edits that copy.
 */
package com.torvibex.app.ext.kerneldensity;

import com.torvibex.tool.Components;
import com.torvibex.tool.gradient.Gradient;
import com.torvibex.tool.gradient.GradientCellRenderer;
import com.torvibex.tool.gradient.GradientManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.palette.Palette;
import com.torvibex.tool.palette.PaletteCellRenderer;
import com.torvibex.tool.palette.PaletteManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Show the result of the kernel density. The display color comes from the
 * Gradient or the Palette choice. We can also choose to set the result to
 * transparency for 0 density values. Eventually, we can set a customization for
 * the gradient.
 */
public class ShowStep implements I_WizardStep, ActionListener, MouseListener {

    private String internalName = "ShowStep";
    /**
     * Changed only by setSetting; it is the only input that updateState uses to derive showState.
     */
    private boolean enabled = false;
    private boolean completed = false;
    /**
     * Holds one of the two constants below, SHOW_NOTSET or SHOW_SELECT, and starts as not set.
     */
    private int showState = SHOW_NOTSET;
    public final static int SHOW_NOTSET = 1;
    public final static int SHOW_SELECT = 2;

    /*
     * Strings to be configurable to languages and computer environment
     */
    private String userName = Settings.getLanguage("kerneldensity.wizard.step3.username",
            "Show");
    private String description = Settings.getLanguage("kerneldensity.wizard.step3.description",
            "Show kernel density");
    private JPanel component;

    /*
     * Components of the interface graphic
     */
    private JPanel colorPanel;
    private JRadioButton gradientRadio;
    private JRadioButton paletteRadio;
    private ButtonGroup radioGroup;
    private JComboBox gradientCombo;
    private JComboBox paletteCombo;
    /**
     * Package-visible, unlike the other widgets; loadGradient unticks it each time a gradient is
     * loaded.
     */
    JCheckBox customizeCheck;
    private JCheckBox sequenceCheck;
    private JCheckBox interpolateCheck;
    private JCheckBox transparentZeroCheck;
    private JLabel fillLabel;
    private I_Wizard wizard;

    /*
     * Listeners for this class.
     */
    private ArrayList<Listener> listeners;

    /*
     * Gradient settled for the legend tools.
     */
    private Gradient gradient;

    public ShowStep(I_Wizard wizard) {
        this.wizard = wizard;
    }

    /**
     * Add a Listener.
     *
     * @param listener
     */
    public void addListener(Listener listener) {
        // The list is created on the first addListener call.
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        listeners.add(listener);
    }

    /**
     * Remve one Listener.
     *
     * @param listener
     */
    public void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Controlling if the zero values will be transparent.
     *
     * @return
     */
    public boolean getTransparentZero() {
        // Reads the checkbox live, so it needs getComponent to have built the widgets.
        return transparentZeroCheck.isSelected();
    }

    /**
     * Send an event of a change.
     */
    private void updateState() {
        // Expects at least one addListener call beforehand, since the list is only created there.
        if (!enabled) {
            showState = SHOW_NOTSET;
        } else {
            showState = SHOW_SELECT;
        }

        for (int i = 0; i < listeners.size(); i++) {
            // Each listener receives the new state in the order it was added.
            listeners.get(i).showSet(showState);
        }
        // Completed is true exactly when the step is enabled, because enabled is the only input to
        // showState.
        completed = (showState != SHOW_NOTSET);
        wizard.getEventManager().fireStepStatesChange();
    }

    /**
     * Ask if the show of density is on or no.
     *
     * @param show
     */
    public void setSetting(int show) {
        // Any value other than SHOW_NOTSET enables the step. For example, setSetting(2) makes
        // enabled true, showState SHOW_SELECT and completed true.
        enabled = (show != SHOW_NOTSET);
        updateState();
    }

    /**
     * Load the color table of the gradient selected in the combo.
     */
    private void loadGradient() {
        // Copies the selected gradient, so swatch edits change this copy and not the entry in the
        // combo.
        gradient = new Gradient((Gradient) gradientCombo.getSelectedItem());
        // Choosing an entry in the gradient combo also switches the radio choice to gradient.
        gradientRadio.setSelected(true);
        // This enabled state does not last: updateCustomize at the end sets the panel from the
        // customize box, which is unticked just before.
        Components.setEnabled(colorPanel, (getGradient() != null));
        clearColorPanel();
        for (int i = 0; i < getGradient().getColorCount(); i++) {
            int value = i;
            Color color = getGradient().getColorAt(i).getColor();
            // One swatch per gradient colour, 18 by 14 pixels, each clickable through
            // mouseClicked.
            JPanel colorSample = new JPanel() {
            };
            colorSample.setBounds(0, 0, 0, 0);
            // The "COLOR_" prefix is six characters long, and mouseClicked relies on that; for
            // example "COLOR_3" gives index 3.
            colorSample.setName("COLOR_" + value);
            colorSample.setBackground(color);
            colorSample.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            Components.setPreferredWidth(colorSample, 18);
            Components.setPreferredHeight(colorSample, 14);
            colorSample.addMouseListener(this);
            colorPanel.add(colorSample, HorizontalLayout.place(2));
            colorPanel.invalidate();
            colorPanel.updateUI();
        }
        // Unticking customize on every load leaves the new swatches disabled until the user ticks
        // it again.
        customizeCheck.setSelected(false);
        updateCustomize();
    }

    /**
     * Change the status of the color panel according to the Customize check box
     */
    private void updateCustomize() {
        Components.setEnabled(colorPanel, customizeCheck.isSelected());
    }

    /**
     * Clear the panel of colors
     */
    private void clearColorPanel() {
        colorPanel.removeAll();
        // removeAll drops the old swatches, and a fresh layout replaces any state the old one
        // kept.
        colorPanel.setLayout(new HorizontalLayout());
    }

    /*
     * Changing the source of the color components gradient or palette
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The transparent-zero box also reports here but matches no branch; its value is read on
        // demand by getTransparentZero.
        if (e.getSource() == gradientCombo) {
            loadGradient();
        }
        if (e.getSource() == paletteCombo) {
            // Choosing a palette switches the radio choice to palette. The palette itself is read
            // from the combo when it is needed.
            paletteRadio.setSelected(true);
        }
        if (e.getSource() == customizeCheck) {
            // Ticking customize enables the swatches for editing, and unticking it disables them
            // again.
            updateCustomize();
        }
    }

    /**
     * Get the gradient for the color components.
     *
     * @return
     */
    public Gradient getGradient() {
        return gradient;
    }

    /**
     * Get the Palette for the color components calculation.
     *
     * @return
     */
    public Palette getPalette() {
        // Returns the live combo selection, unlike getGradient, which returns the stored copy.
        return (Palette) paletteCombo.getSelectedItem();
    }

    /**
     * Get the colors from the Gradient or the Palette (arrengement of linked
     * colors)
     *
     * @return the array of colors
     */
    public Color[] getColors() {
        // The radio choice picks the source. For example, with the gradient radio on and a
        // five-colour gradient, the result is an array of five colours from the edited copy.
        if (gradientRadio.isSelected()) {
            Color[] colors = new Color[getGradient().getColorCount()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = getGradient().getColor(i);
            }
            return colors;
        } else {
            // Otherwise, colours come from the palette currently selected in the combo.
            Color[] colors = new Color[getPalette().getColorCount()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = getPalette().getColorAt(i);
            }
            return colors;
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /*
     * Method implemented of the Interface
     */
    @Override
    public JComponent getComponent() {
        if (component == null) {
            component = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(component);
            WizardStyle.stepTitle(component, description);
            //Labels
            fillLabel = OrbitComponents.createLabel(Settings.getLanguage("kerneldensity.wizard.step3.label", "Fill Color : "));
            transparentZeroCheck = OrbitComponents.createCheckBox(Settings.getLanguage("kerneldensity.wizard.step3.color", "Set zero values transparant"));
            transparentZeroCheck.addActionListener(this);

            //Check Box and buttons for colors
            colorPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            gradientRadio = OrbitComponents.createRadioButton("Gradient");
            paletteRadio = OrbitComponents.createRadioButton("Palette");
            customizeCheck = OrbitComponents.createCheckBox(Settings.getLanguage("kerneldensity.wizard.step3.customize", "Customize"));
            customizeCheck.addActionListener(this);
            // Both combos list every gradient or palette the managers hold when the step is first
            // built.
            gradientCombo = OrbitComponents.createComboBox(new DefaultComboBoxModel<>(GradientManager.getAllGradients().getGradients()));
            gradientCombo.setRenderer(new GradientCellRenderer());
            gradientCombo.addActionListener(this);
            paletteCombo = OrbitComponents.createComboBox(new DefaultComboBoxModel<>(PaletteManager.getAllPalettes().getPalettes()));
            paletteCombo.setRenderer(new PaletteCellRenderer());
            paletteCombo.addActionListener(this);
            sequenceCheck = OrbitComponents.createCheckBox(
                    Settings.getLanguage("kerneldensity.wizard.step3.sequence", "In Sequence"), true);
            sequenceCheck.setSelected(true);
            // Sequence and interpolate are shown ticked and cannot be changed by the user.
            sequenceCheck.setEnabled(false);
            interpolateCheck = OrbitComponents.createCheckBox(
                    Settings.getLanguage("kerneldensity.wizard.step3.interpolate", "Interpolate"), true);
            interpolateCheck.setSelected(true);
            interpolateCheck.setEnabled(false);
            // The group keeps the gradient and palette radios mutually exclusive.
            radioGroup = new ButtonGroup();
            radioGroup.add(gradientRadio);
            radioGroup.add(paletteRadio);

            //Infrastructure to put components together
            JPanel customizePanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
            customizePanel.add(customizeCheck, HorizontalLayout.place(5));
            customizePanel.add(colorPanel, HorizontalLayout.place(2));
            // Gives the colour panel its layout before loadGradient fills it.
            clearColorPanel();

            JPanel sequencePanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
            sequencePanel.add(sequenceCheck, HorizontalLayout.place(5));
            sequencePanel.add(interpolateCheck, HorizontalLayout.place(5));

            JPanel gradientPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
            gradientPanel.add(gradientCombo);
            gradientPanel.add(customizePanel, VerticalLayout.place(1));

            JPanel checkGradientPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            checkGradientPanel.add(gradientRadio);
            checkGradientPanel.add(gradientPanel, HorizontalLayout.place(3));

            JPanel palettePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
            palettePanel.add(paletteCombo);
            palettePanel.add(sequencePanel);

            JPanel checkPalettePanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            checkPalettePanel.add(paletteRadio);
            checkPalettePanel.add(palettePanel, HorizontalLayout.place(3));

            WizardStyle.component(component, fillLabel);

            WizardStyle.addIndentation(checkGradientPanel, 1);
            WizardStyle.component(component, checkGradientPanel);
            WizardStyle.addIndentation(checkPalettePanel, 1);
            WizardStyle.component(component, checkPalettePanel);
            WizardStyle.component(component, transparentZeroCheck);
            // Loading the gradient last selects the gradient radio and sets the gradient field, so
            // getColors has a valid source from the start.
            loadGradient();

        }
        return component;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void activatedStep() {
        // Each time the step becomes active, its state is derived again and listeners are notified
        // again.
        updateState();
    }

    /**
     * When there is a click on the mouse, we can change the color for
     * an individual part of the gradient.
     *
     * @param me
     */
    @Override
    public void mouseClicked(MouseEvent me) {
        JPanel panel = (JPanel) me.getSource();
        // Swatches are enabled only while customize is ticked, so clicks at any other time are
        // ignored.
        if (panel.isEnabled()) {
            String check = panel.getName();
            // The index comes from the suffix of the swatch name set in loadGradient.
            int value = Integer.parseInt(check.substring(6));
            Color oldColor = getGradient().getColorAt(value).getColor();
            Color newColor = JColorChooser.showDialog(panel,
                    OrbitNaming.getTextChooseColor(), oldColor);
            // A null result means the chooser was cancelled, so the colour stays as it was.
            if (newColor != null) {
                getGradient().setColorAt(value, newColor);
                panel.setBackground(newColor);
            }
            // The combo is repainted after every enabled click, whether or not the colour changed.
            gradientCombo.invalidate();
            gradientCombo.repaint();
        }
    }

    @Override
    public void mousePressed(MouseEvent me) {
    }

    @Override
    public void mouseReleased(MouseEvent me) {
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    /**
     * The listener for every object implementing this interface.
     */
    public interface Listener {

        /**
         * Transmit the state of the show of the density map
         *
         * @param showState
         */
        void showSet(int showState);
    }
}
