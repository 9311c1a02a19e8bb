/*
 * Builds the editing page from one check box backed by SnapPreferences, and from two check boxes
 * and a proximity spinner backed by ConstructionPreferenceManager. Because the controls come from
 * two preference objects, loading and storing are each overloaded. Both copyPreferencesToPanel
 * versions, and both copyPanelToPreferences versions, must be called to cover the whole page.
 * Check boxes report through actionPerformed and the spinner through stateChanged. Both forward to
 * the context unless the updating flag is set.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferenceManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewport.SnapPreferences;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editing preferences page: how editing snaps (highlighting the snap candidates, snapping to
 * construction points and lines, and the snap proximity).
 */
public class PreferencesOfEditing implements ActionListener, ChangeListener {

    private final I_PreferencesContext context;
    private final PreferencesPanel preferencesPanel;
    private final JCheckBox highlightCandidatesBox;
    private final JCheckBox snapToPointsBox;
    private final JCheckBox snapToLinesBox;
    private final JSpinner proximitySpinner;
    /** True while the controls are filled from the preferences. */
    private boolean updating;

    /**
     * @param context told of the changes made by the user
     */
    public PreferencesOfEditing(I_PreferencesContext context) {
        this.context = context;

        highlightCandidatesBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "torvibex.preferences.editing.highlight_snap", "Highlight snap candidates"));
        highlightCandidatesBox.addActionListener(this);
        JPanel snapPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.editing.snap.title", "Snapping"), true);
        snapPanel.add(highlightCandidatesBox);

        snapToPointsBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "torvibex.preferences.editing.snap_points", "Snap to construction points"));
        snapToPointsBox.addActionListener(this);
        snapToLinesBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "torvibex.preferences.editing.snap_lines", "Snap to construction lines"));
        snapToLinesBox.addActionListener(this);
        // The user steps the spinner by 1 between MIN_SNAP_PROXIMITY and MAX_SNAP_PROXIMITY. It
        // shows DEFAULT_SNAP_PROXIMITY until copyPreferencesToPanel sets the stored value.
        proximitySpinner = new JSpinner(new SpinnerNumberModel(ConstructionPreferenceManager.DEFAULT_SNAP_PROXIMITY,
                ConstructionPreferenceManager.MIN_SNAP_PROXIMITY, ConstructionPreferenceManager.MAX_SNAP_PROXIMITY, 1));
        // A spinner fires change events rather than action events, which is why the page also
        // implements ChangeListener.
        proximitySpinner.addChangeListener(this);
        JPanel proximityPanel = OrbitComponents.createPanel(new TableLayout(2));
        proximityPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.editing.snap_proximity",
                "Snap proximity (pixels) : ")));
        proximityPanel.add(proximitySpinner);
        JPanel constructionPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.editing.construction.title", "Construction Snapping"), true);
        constructionPanel.add(snapToPointsBox);
        constructionPanel.add(snapToLinesBox);
        constructionPanel.add(proximityPanel);

        preferencesPanel = new PreferencesPanel();
        preferencesPanel.add(snapPanel);
        preferencesPanel.add(constructionPanel);
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        return preferencesPanel.getComponent();
    }

    /** Show the snap preferences. */
    public void copyPreferencesToPanel(SnapPreferences preferences) {
        // Each overload sets and clears the flag itself, so the two can be called in either order
        // without leaving the page muted.
        updating = true;
        highlightCandidatesBox.setSelected(preferences.getHighlightSnapCandidates());
        updating = false;
    }

    /** Show the construction snap preferences. */
    public void copyPreferencesToPanel(ConstructionPreferenceManager preferences) {
        updating = true;
        snapToPointsBox.setSelected(preferences.mustSnapToCPT());
        snapToLinesBox.setSelected(preferences.mustSnapToCLN());
        // setValue fires a ChangeEvent when the value differs from the current one. With updating
        // set, stateChanged drops it instead of reporting a user change.
        proximitySpinner.setValue(preferences.getSnapProximity());
        updating = false;
    }

    /** Store the snap preferences of the page. */
    public void copyPanelToPreferences(SnapPreferences preferences) {
        // Touches only the highlight box; the construction snap controls are stored by the other
        // overload.
        preferences.setHighlightSnapCandidates(highlightCandidatesBox.isSelected());
    }

    /** Store the construction snap preferences of the page. */
    public void copyPanelToPreferences(ConstructionPreferenceManager preferences) {
        preferences.setSnapToCPT(snapToPointsBox.isSelected());
        preferences.setSnapToCLN(snapToLinesBox.isSelected());
        // The model value is read as a Number and converted with intValue, whatever numeric type
        // the spinner holds.
        preferences.setSnapProximity(((Number) proximitySpinner.getValue()).intValue());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!updating) {
            context.panelChanged();
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Same guard as actionPerformed, applied to the proximity spinner.
        if (!updating) {
            context.panelChanged();
        }
    }
}
