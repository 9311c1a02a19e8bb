/*
 * Builds the construction page from three titled panels: two colour buttons, an intersection
 * drop-down, and a read-only folder field with a browse button. The chosen colours are kept in
 * fields, because the buttons only show them as backgrounds. copyPreferencesToPanel fills the
 * controls from a ConstructionPreferenceManager with the updating flag set, and
 * copyPanelToPreferences writes the colour fields, the selected intersection method and the folder
 * text back. The page listens to all four active controls. actionPerformed runs the dialogs for
 * the colour and folder buttons and reports each accepted user change to the context.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferenceManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Construction preferences page: the colours of the constructions, the objects they are
 * intersected with, and the folder of the construction files.
 */
public class PreferencesOfConstruction implements ActionListener {

    private final I_PreferencesContext context;
    private final PreferencesPanel preferencesPanel;
    private final JButton constructionColorButton;
    private final JButton highlightColorButton;
    private final JComboBox<ItemHolder> intersectionCombo;
    private final JTextField pathField;
    private final JButton pathButton;
    /**
     * Colours read by copyPanelToPreferences. They change only in copyPreferencesToPanel or when a
     * colour is accepted in the dialog, and they stay null until one of these runs.
     */
    private Color constructionColor;
    private Color highlightColor;
    /** True while the controls are filled from the preferences. */
    private boolean updating;

    /**
     * @param context told of the changes made by the user
     */
    public PreferencesOfConstruction(I_PreferencesContext context) {
        this.context = context;

        constructionColorButton = createColorButton();
        highlightColorButton = createColorButton();
        JPanel colorPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.construction.colors.title", "Colors"), true);
        colorPanel.setLayout(new TableLayout(2));
        colorPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.construction.color", "Construction Color : ")));
        colorPanel.add(constructionColorButton);
        colorPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.construction.highlight", "Highlight Color : ")));
        colorPanel.add(highlightColorButton);

        intersectionCombo = OrbitComponents.createComboBox();
        // Each item pairs an Integer intersection constant with its label. Both copy methods cast
        // the held object to Integer, so any item added here must hold an Integer.
        intersectionCombo.addItem(new ItemHolder(ConstructionPreferenceManager.INTERSECTION_SELECTION,
                Settings.getLanguage("torvibex.preferences.construction.intersection.selection", "Selected objects")));
        intersectionCombo.addItem(new ItemHolder(ConstructionPreferenceManager.INTERSECTION_SELECTED_DATASET,
                Settings.getLanguage("torvibex.preferences.construction.intersection.dataset", "Objects of the selected dataset")));
        intersectionCombo.addItem(new ItemHolder(ConstructionPreferenceManager.INTERSECTION_VISIBLE_DATASETS,
                Settings.getLanguage("torvibex.preferences.construction.intersection.visible", "Objects of the visible datasets")));
        // Registered after the items are added, so filling the combo never reaches
        // actionPerformed. A later user selection matches neither button branch there and goes
        // straight to panelChanged.
        intersectionCombo.addActionListener(this);
        JPanel intersectionPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.construction.intersection.title", "Intersect With"), true);
        intersectionPanel.add(intersectionCombo);

        // The field is not editable, so the folder changes only through the directory dialog of
        // pathButton or through copyPreferencesToPanel.
        pathField = OrbitComponents.createTextFieldNotEditable(20);
        pathButton = OrbitComponents.createButton("...");
        pathButton.addActionListener(this);
        JPanel pathPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.construction.path.title", "Construction Files"), true);
        JPanel pathRow = OrbitComponents.createPanel(new TableLayout(2));
        pathRow.add(pathField);
        pathRow.add(pathButton);
        pathPanel.add(pathRow);

        preferencesPanel = new PreferencesPanel();
        preferencesPanel.add(colorPanel);
        preferencesPanel.add(intersectionPanel);
        preferencesPanel.add(pathPanel);
    }

    /**
     * Both colour buttons come from here: a blank button whose background shows its colour, with
     * this page as listener so actionPerformed can tell the two apart by event source.
     */
    private JButton createColorButton() {
        JButton button = OrbitComponents.createButton(" ");
        button.setPreferredSize(new Dimension(60, 20));
        button.setToolTipText(Settings.getLanguage("torvibex.preferences.color.tooltip", "Click to edit color"));
        button.addActionListener(this);
        return button;
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        return preferencesPanel.getComponent();
    }

    /** Show the construction preferences. */
    public void copyPreferencesToPanel(ConstructionPreferenceManager preferences) {
        // setSelectedIndex below fires an action event on the combo. The flag makes
        // actionPerformed drop it, so loading the preferences is not reported as a user change.
        updating = true;
        constructionColor = preferences.getConstructionColor();
        constructionColorButton.setBackground(constructionColor);
        highlightColor = preferences.getHighlightColor();
        highlightColorButton.setBackground(highlightColor);
        // Selects the item whose Integer equals the stored method. If no item matches, the combo
        // keeps whatever it had selected before.
        for (int i = 0; i < intersectionCombo.getItemCount(); i++) {
            if (((Integer) intersectionCombo.getItemAt(i).getObject()).intValue() == preferences.getIntersectionMethod()) {
                intersectionCombo.setSelectedIndex(i);
            }
        }
        pathField.setText(preferences.getConstructionPath(false));
        updating = false;
    }

    /** Store the construction preferences of the page. */
    public void copyPanelToPreferences(ConstructionPreferenceManager preferences) {
        preferences.setConstructionColor(constructionColor);
        preferences.setHighlightColor(highlightColor);
        // The cast is safe only while every item is an ItemHolder. A null selection leaves the
        // stored intersection method as it was.
        ItemHolder selected = (ItemHolder) intersectionCombo.getSelectedItem();
        if (selected != null) {
            preferences.setIntersectionMethod(((Integer) selected.getObject()).intValue());
        }
        preferences.setConstructionPath(pathField.getText());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events fired while copyPreferencesToPanel fills the controls are not user changes, so
        // they are dropped here.
        if (updating) {
            return;
        }
        if (e.getSource() == constructionColorButton || e.getSource() == highlightColorButton) {
            // One dialog serves both buttons. It opens on the colour of the button pressed, and
            // the result goes to the matching field and that button's background.
            boolean construction = e.getSource() == constructionColorButton;
            Color color = JColorChooser.showDialog(preferencesPanel.getComponent(),
                    Settings.getLanguage("torvibex.preferences.construction.choose_color", "Choose Color"),
                    construction ? constructionColor : highlightColor);
            // Cancelling the colour dialog returns null, so nothing changes and the context is not
            // told.
            if (color == null) {
                return;
            }
            if (construction) {
                constructionColor = color;
            } else {
                highlightColor = color;
            }
            ((JButton) e.getSource()).setBackground(color);
        } else if (e.getSource() == pathButton) {
            // The directory dialog opens on the folder now shown in the field. A null result
            // leaves the field alone and skips panelChanged.
            String folder = FileSelection.selectDirectory(
                    Settings.getLanguage("torvibex.preferences.construction.path.title", "Construction Files"),
                    null, pathField.getText());
            if (folder == null) {
                return;
            }
            pathField.setText(folder);
        }
        // Reached after an accepted colour or folder, and for the only other source registered
        // here, the intersection combo.
        context.panelChanged();
    }
}
