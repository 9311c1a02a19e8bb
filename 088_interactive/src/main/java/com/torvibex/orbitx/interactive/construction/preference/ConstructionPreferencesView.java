/*
 * Builds a seven-row Swing form for the construction preferences and copies values between its
 * controls and a ConstructionPreferenceManager in both directions. The constructor creates each
 * control with a language-lookup label and places it with addRow. The controls hold no stored
 * values until copyPreferencesToPanel runs, and copyPanelToPreferences writes them back to the
 * manager. Each colour is kept only in its button's background, which the chooser dialog changes.
 * The combo box index maps to an intersection method through METHODS, so the two lists must stay
 * in the same order.
 */
package com.torvibex.orbitx.interactive.construction.preference;

import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The panel of the construction preferences window: its controls show the preferences after
 * {@link #copyPreferencesToPanel()} and are written back by {@link #copyPanelToPreferences()}.
 */
public final class ConstructionPreferencesView {

    /* The intersection methods in the order of the combo box. */
    private static final int[] METHODS = {
        ConstructionPreferenceManager.INTERSECTION_SELECTION,
        ConstructionPreferenceManager.INTERSECTION_SELECTED_DATASET,
        ConstructionPreferenceManager.INTERSECTION_VISIBLE_DATASETS};

    private final ConstructionPreferenceManager preferences;
    private final JPanel panel;
    /**
     * The chosen colour lives only in this button's background, which copyPanelToPreferences reads
     * back.
     */
    private final JButton constructionColor;
    private final JButton highlightColor;
    private final JCheckBox snapToCPT;
    private final JCheckBox snapToCLN;
    private final JSpinner snapProximity;
    /**
     * The item order must match METHODS, because selected index i stands for METHODS[i].
     */
    private final JComboBox<String> intersectionMethod;
    private final JTextField constructionPath;

    /**
     * @param preferences the preferences shown
     */
    ConstructionPreferencesView(ConstructionPreferenceManager preferences) {
        this.preferences = preferences;
        panel = new JPanel(new GridBagLayout());
        constructionColor = createColorButton("interactive.constructioneditor.prefs.color", "Construction colour");
        highlightColor = createColorButton("interactive.constructioneditor.prefs.highlight", "Highlight colour");
        snapToCPT = new JCheckBox(Settings.getLanguage("interactive.constructioneditor.prefs.snapcpt", "Snap to construction points"));
        snapToCLN = new JCheckBox(Settings.getLanguage("interactive.constructioneditor.prefs.snapcln", "Snap to construction lines"));
        // The spinner starts at the default and is bounded by the manager's minimum and maximum,
        // stepping by 1; copyPreferencesToPanel later replaces the start value with the stored
        // one.
        snapProximity = new JSpinner(new SpinnerNumberModel(ConstructionPreferenceManager.DEFAULT_SNAP_PROXIMITY,
                ConstructionPreferenceManager.MIN_SNAP_PROXIMITY, ConstructionPreferenceManager.MAX_SNAP_PROXIMITY, 1));
        intersectionMethod = new JComboBox<String>(new String[] {
            Settings.getLanguage("interactive.constructioneditor.prefs.intersect.selection", "Selected objects"),
            Settings.getLanguage("interactive.constructioneditor.prefs.intersect.dataset", "Objects of the selected dataset"),
            Settings.getLanguage("interactive.constructioneditor.prefs.intersect.visible", "Objects of the visible datasets")});
        constructionPath = new JTextField(24);

        // Each row index is taken before it is incremented, so rows run from 0 to 6. The two
        // checkboxes pass a null label, which leaves column 0 of their rows empty.
        int row = 0;
        addRow(row++, "interactive.constructioneditor.prefs.color", "Construction colour", constructionColor);
        addRow(row++, "interactive.constructioneditor.prefs.highlight", "Highlight colour", highlightColor);
        addRow(row++, null, null, snapToCPT);
        addRow(row++, null, null, snapToCLN);
        addRow(row++, "interactive.constructioneditor.prefs.proximity", "Snap proximity (pixels)", snapProximity);
        addRow(row++, "interactive.constructioneditor.prefs.intersect", "Intersect with", intersectionMethod);
        addRow(row, "interactive.constructioneditor.prefs.path", "Construction folder", constructionPath);
    }

    /** A button showing a colour that opens a colour chooser. */
    private JButton createColorButton(final String id, final String title) {
        // Four blank spaces give the button some width so its background shows as a colour swatch;
        // setOpaque asks for that background to be painted.
        final JButton button = new JButton("    ");
        button.setOpaque(true);
        button.addActionListener(e -> {
            // The dialog opens on the current colour, and a null result (the dialog was cancelled)
            // leaves the button unchanged.
            Color chosen = JColorChooser.showDialog(panel, Settings.getLanguage(id, title), button.getBackground());
            if (chosen != null) {
                button.setBackground(chosen);
            }
        });
        return button;
    }

    private void addRow(int row, String id, String label, JComponent component) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        // The label goes in column 0 only when one is given. The component always goes in column 1
        // with horizontal fill and weight 1, so it takes any extra width of the panel.
        if (label != null) {
            c.gridx = 0;
            panel.add(new JLabel(Settings.getLanguage(id, label)), c);
        }
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(component, c);
    }

    /** @return the panel */
    public JPanel getPanel() {
        return panel;
    }

    /** Show the values of the preferences in the controls. */
    public void copyPreferencesToPanel() {
        constructionColor.setBackground(preferences.getConstructionColor());
        highlightColor.setBackground(preferences.getHighlightColor());
        snapToCPT.setSelected(preferences.mustSnapToCPT());
        snapToCLN.setSelected(preferences.mustSnapToCLN());
        snapProximity.setValue(preferences.getSnapProximity());
        // If the stored method matches no entry of METHODS, the combo box keeps its previous
        // selection.
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i] == preferences.getIntersectionMethod()) {
                intersectionMethod.setSelectedIndex(i);
            }
        }
        String path = preferences.getConstructionPath(false);
        // A null path is shown as an empty field.
        constructionPath.setText(path == null ? "" : path);
    }

    /** Write the values of the controls into the preferences (without saving them). */
    public void copyPanelToPreferences() {
        preferences.setConstructionColor(constructionColor.getBackground());
        preferences.setHighlightColor(highlightColor.getBackground());
        preferences.setSnapToCPT(snapToCPT.isSelected());
        preferences.setSnapToCLN(snapToCLN.isSelected());
        // The spinner value comes back as a Number, so it is narrowed with intValue. For example,
        // a value of 8 is stored as 8.
        preferences.setSnapProximity(((Number) snapProximity.getValue()).intValue());
        // getSelectedIndex returns -1 when nothing is selected. Math.max turns that into 0, so the
        // first method is written instead of indexing outside METHODS.
        preferences.setIntersectionMethod(METHODS[Math.max(0, intersectionMethod.getSelectedIndex())]);
        preferences.setConstructionPath(constructionPath.getText());
    }
}
