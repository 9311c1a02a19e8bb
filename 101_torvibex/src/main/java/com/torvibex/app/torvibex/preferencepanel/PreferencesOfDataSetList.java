/*
 * Builds the dataset list page from fourteen check boxes in four titled panels, and maps each box
 * one-to-one onto a boolean preference of a UIFPreferenceManager. copyPreferencesToPanel sets
 * every box from its getter, and copyPanelToPreferences writes every box back through the matching
 * setter, so the two methods must list the same boxes. Each box is made by checkBox, which
 * registers this page as its action listener. actionPerformed turns each event into one
 * panelChanged call on the context, unless the boxes are being filled from the preferences.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dataset list preferences page: the indicators shown beside the datasets, how the views of the
 * list are chosen, how isolated and dimmed datasets are drawn, and what can be selected.
 */
public class PreferencesOfDataSetList implements ActionListener {

    private final I_PreferencesContext context;
    private final PreferencesPanel preferencesPanel;
    /**
     * The first seven boxes go to the Indicators panel, in the order of the array in the
     * constructor. Each one maps to a ShowDSLViews...Indicator getter and setter pair.
     */
    private final JCheckBox dataTypeBox;
    private final JCheckBox dimBox;
    private final JCheckBox isolatorBox;
    private final JCheckBox selectabilityBox;
    private final JCheckBox resourceBox;
    private final JCheckBox storageBox;
    private final JCheckBox extensionsBox;
    /**
     * Sole box of the Views panel, mapped to the ShowDSLViewsWithTabsOrCombo preference. Going by
     * its label, selecting it means the views are chosen from a drop-down list.
     */
    private final JCheckBox tabsOrComboBox;
    /**
     * The three isolate boxes and the two dim boxes share the Isolate and Dim panel. Each is
     * stored as its own flag, so any combination of them can be saved.
     */
    private final JCheckBox isolateGreyscaleBox;
    private final JCheckBox isolateTransparencyBox;
    private final JCheckBox isolateWireframeBox;
    private final JCheckBox dimGreyscaleBox;
    private final JCheckBox dimTransparencyBox;
    /**
     * Sole box of the Selection panel. It is read with isLimitToSelectables and stored with
     * setLimitToSelectables.
     */
    private final JCheckBox limitToSelectablesBox;
    /** True while the controls are filled from the preferences. */
    private boolean updating;

    /**
     * @param context told of the changes made by the user
     */
    public PreferencesOfDataSetList(I_PreferencesContext context) {
        this.context = context;

        // Every box is created through checkBox, so each shares this page as its one listener and
        // reports changes the same way.
        dataTypeBox = checkBox("torvibex.preferences.datasetlist.datatype", "Data type");
        dimBox = checkBox("torvibex.preferences.datasetlist.dim", "Dimmed");
        isolatorBox = checkBox("torvibex.preferences.datasetlist.isolator", "Isolated");
        selectabilityBox = checkBox("torvibex.preferences.datasetlist.selectability", "Selectable");
        resourceBox = checkBox("torvibex.preferences.datasetlist.resource", "Resource");
        storageBox = checkBox("torvibex.preferences.datasetlist.storage", "Storage");
        extensionsBox = checkBox("torvibex.preferences.datasetlist.extensions", "Dataset extensions");
        JPanel indicatorPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.datasetlist.indicators.title", "Indicators"), true);
        // The arrays only fix the order in which the boxes are added to their panel; they are not
        // kept.
        for (JCheckBox box : new JCheckBox[] { dataTypeBox, dimBox, isolatorBox, selectabilityBox, resourceBox,
                storageBox, extensionsBox }) {
            indicatorPanel.add(box);
        }

        tabsOrComboBox = checkBox("torvibex.preferences.datasetlist.tabs_combo", "Choose the views of the list in a drop-down list");
        JPanel viewsPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.datasetlist.views.title", "Views"), true);
        viewsPanel.add(tabsOrComboBox);

        isolateGreyscaleBox = checkBox("torvibex.preferences.datasetlist.isolate.greyscale", "Draw the other datasets in grey when isolating");
        isolateTransparencyBox = checkBox("torvibex.preferences.datasetlist.isolate.transparency", "Draw the other datasets transparent when isolating");
        isolateWireframeBox = checkBox("torvibex.preferences.datasetlist.isolate.wireframe", "Draw the other datasets as wireframe when isolating");
        dimGreyscaleBox = checkBox("torvibex.preferences.datasetlist.dim.greyscale", "Draw dimmed datasets in grey");
        dimTransparencyBox = checkBox("torvibex.preferences.datasetlist.dim.transparency", "Draw dimmed datasets transparent");
        JPanel drawPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.datasetlist.draw.title", "Isolate and Dim"), true);
        for (JCheckBox box : new JCheckBox[] { isolateGreyscaleBox, isolateTransparencyBox, isolateWireframeBox,
                dimGreyscaleBox, dimTransparencyBox }) {
            drawPanel.add(box);
        }

        limitToSelectablesBox = checkBox("torvibex.preferences.datasetlist.limit_selectables", "Select only in selectable datasets");
        JPanel selectPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.datasetlist.selection.title", "Selection"), true);
        selectPanel.add(limitToSelectablesBox);

        // The four titled panels are added to one PreferencesPanel in this order, and getComponent
        // returns that panel's component.
        preferencesPanel = new PreferencesPanel();
        preferencesPanel.add(indicatorPanel);
        preferencesPanel.add(viewsPanel);
        preferencesPanel.add(drawPanel);
        preferencesPanel.add(selectPanel);
    }

    /**
     * Passes the key and the default text to Settings.getLanguage for the label, and makes this
     * page the box's action listener.
     */
    private JCheckBox checkBox(String key, String text) {
        JCheckBox box = OrbitComponents.createCheckBox(Settings.getLanguage(key, text));
        box.addActionListener(this);
        return box;
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        return preferencesPanel.getComponent();
    }

    /** Show the dataset list preferences. */
    public void copyPreferencesToPanel(UIFPreferenceManager preferences) {
        // Set first and cleared last, so any action event that arrives while the boxes are being
        // set is not passed on as a user change.
        updating = true;
        dataTypeBox.setSelected(preferences.getShowDSLViewsDataTypeIndicator());
        dimBox.setSelected(preferences.getShowDSLViewsDimIndicator());
        isolatorBox.setSelected(preferences.getShowDSLViewsIsolatorIndicator());
        selectabilityBox.setSelected(preferences.getShowDSLViewsSelectabilityIndicator());
        resourceBox.setSelected(preferences.getShowDSLViewsResourceIndicator());
        storageBox.setSelected(preferences.getShowDSLViewsStorageIndicator());
        extensionsBox.setSelected(preferences.getShowDSLViewsDataSetExtensionsIndicator());
        tabsOrComboBox.setSelected(preferences.getShowDSLViewsWithTabsOrCombo());
        isolateGreyscaleBox.setSelected(preferences.getIsolateGreyscale());
        isolateTransparencyBox.setSelected(preferences.getIsolateTransparency());
        isolateWireframeBox.setSelected(preferences.getIsolateWireframe());
        dimGreyscaleBox.setSelected(preferences.getDimGreyscale());
        dimTransparencyBox.setSelected(preferences.getDimTransparency());
        limitToSelectablesBox.setSelected(preferences.isLimitToSelectables());
        updating = false;
    }

    /** Store the dataset list preferences of the page. */
    public void copyPanelToPreferences(UIFPreferenceManager preferences) {
        // Writes all fourteen flags every time, in the same order copyPreferencesToPanel reads
        // them. A box added to only one of the two methods would either never be shown from the
        // preferences or never be saved.
        preferences.setShowDSLViewsDataTypeIndicator(dataTypeBox.isSelected());
        preferences.setShowDSLViewsDimIndicator(dimBox.isSelected());
        preferences.setShowDSLViewsIsolatorIndicator(isolatorBox.isSelected());
        preferences.setShowDSLViewsSelectabilityIndicator(selectabilityBox.isSelected());
        preferences.setShowDSLViewsResourceIndicator(resourceBox.isSelected());
        preferences.setShowDSLViewsStorageIndicator(storageBox.isSelected());
        preferences.setShowDSLViewsDataSetExtensionsIndicator(extensionsBox.isSelected());
        preferences.setShowDSLViewsWithTabsOrCombo(tabsOrComboBox.isSelected());
        preferences.setIsolateGreyscale(isolateGreyscaleBox.isSelected());
        preferences.setIsolateTransparency(isolateTransparencyBox.isSelected());
        preferences.setIsolateWireframe(isolateWireframeBox.isSelected());
        preferences.setDimGreyscale(dimGreyscaleBox.isSelected());
        preferences.setDimTransparency(dimTransparencyBox.isSelected());
        preferences.setLimitToSelectables(limitToSelectablesBox.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The source is not checked, because every box is reported the same way: one panelChanged
        // per event outside loading.
        if (!updating) {
            context.panelChanged();
        }
    }
}
