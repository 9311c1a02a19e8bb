/*
 * Builds a preferences page of check boxes, combo boxes and spinners for the map CRS, the status
 * bar, the scale bar, the zoom factors and the outside map links, laid out as four titled sections
 * in a PreferencesPanel. copyPreferencesToPanel fills the controls from a UIFPreferenceManager,
 * and copyPanelToPreferences writes them back; the combo boxes map between stored strings and
 * ItemHolder items through select and selected. A user edit to any control reaches actionPerformed
 * or stateChanged, which calls panelChanged on the context. The updating flag mutes those
 * callbacks while the code sets the controls itself, so loading preferences is not reported as a
 * user change.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewStateWidget;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Map canvas preferences page: the CRS of the map, the status bar and what it shows, the scale
 * bar, the zoom factors and the outside mapping programs offered on the map.
 */
public class PreferencesOfView implements ActionListener, ChangeListener {

    private final UIFDesktop desktop;
    /**
     * Receives panelChanged for each user edit; it is not called while updating is true.
     */
    private final I_PreferencesContext context;
    private final PreferencesPanel preferencesPanel;

    private final JCheckBox useDefaultCRSBox;
    /**
     * Not editable, so its text changes only through the chooser button in actionPerformed or when
     * preferences are loaded; copyPanelToPreferences stores the text as it stands.
     */
    private final JTextField defaultCRSField;
    private final JButton defaultCRSButton;
    /**
     * Each item holds a String constant, because selected casts the held object to String when the
     * page is saved.
     */
    private final JComboBox<ItemHolder> crsBehaviorCombo;
    private final JCheckBox statusBarBox;
    private final JCheckBox coordinatesBox;
    private final JComboBox<ItemHolder> coordinatesInCombo;
    private final JCheckBox pixelColorBox;
    private final JComboBox<ItemHolder> pixelColorValueCombo;
    private final JCheckBox scalebarBox;
    private final JSpinner smartZoomSpinner;
    private final JSpinner magnifierSpinner;
    private final JCheckBox googleMapsBox;
    private final JCheckBox googleEarthBox;
    private final JCheckBox googleEarthProBox;
    private final JCheckBox openStreetMapBox;
    /** True while the controls are filled from the preferences. */
    private boolean updating;

    /**
     * @param desktop the desktop (for the CRS chooser)
     * @param context told of the changes made by the user
     */
    public PreferencesOfView(UIFDesktop desktop, I_PreferencesContext context) {
        this.desktop = desktop;
        this.context = context;

        /* CRS of the map. */
        useDefaultCRSBox = checkBox("torvibex.preferences.view.use_default_crs", "Use a default CRS for the map");
        // Ten columns only sets the preferred width; a longer CRS text still fits, because the
        // field does not limit its length.
        defaultCRSField = OrbitComponents.createTextFieldNotEditable(10);
        defaultCRSButton = OrbitComponents.createButton("...");
        // The button shares the page's single action listener; actionPerformed tells it apart from
        // the other controls by comparing the event source.
        defaultCRSButton.addActionListener(this);
        crsBehaviorCombo = OrbitComponents.createComboBox();
        // The order of addItem only sets the display order; select matches items by value, not by
        // index, so reordering the items does not change which stored behaviour is shown.
        crsBehaviorCombo.addItem(new ItemHolder(PreferenceManager.MapCRSBehavior_FirstVisibleDataSet,
                Settings.getLanguage("torvibex.preferences.view.crs.first", "CRS of the first visible dataset")));
        crsBehaviorCombo.addItem(new ItemHolder(PreferenceManager.MapCRSBehavior_ProtectDefaultCRS,
                Settings.getLanguage("torvibex.preferences.view.crs.protect", "Keep the default CRS when possible")));
        crsBehaviorCombo.addItem(new ItemHolder(PreferenceManager.MapCRSBehavior_LockDefaultCRS,
                Settings.getLanguage("torvibex.preferences.view.crs.lock", "Always the default CRS")));
        crsBehaviorCombo.addItem(new ItemHolder(PreferenceManager.MapCRSBehavior_PointCloudCRS,
                Settings.getLanguage("torvibex.preferences.view.crs.pointcloud", "CRS of the point cloud")));
        // JComboBox fires an action event when code sets the selection as well as when the user
        // does, which is why actionPerformed checks updating.
        crsBehaviorCombo.addActionListener(this);
        JPanel crsRow = OrbitComponents.createPanel(new TableLayout(3));
        crsRow.add(new JLabel(Settings.getLanguage("torvibex.preferences.view.default_crs", "Default CRS : ")));
        crsRow.add(defaultCRSField);
        crsRow.add(defaultCRSButton);
        JPanel crsPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.view.crs.title", "Map CRS"), true);
        crsPanel.add(useDefaultCRSBox);
        crsPanel.add(crsRow);
        crsPanel.add(crsBehaviorCombo);

        /* Status bar. */
        statusBarBox = checkBox("torvibex.preferences.view.status_bar", "Show the status bar");
        coordinatesBox = checkBox("torvibex.preferences.view.coordinates", "Show the coordinates");
        coordinatesInCombo = OrbitComponents.createComboBox();
        coordinatesInCombo.addItem(new ItemHolder(ViewStateWidget.DISPLAY_COORDINATES_IN_MAPCANVAS_CRS,
                Settings.getLanguage("torvibex.preferences.view.coordinates.map", "In the map CRS")));
        coordinatesInCombo.addItem(new ItemHolder(ViewStateWidget.DISPLAY_COORDINATES_IN_WGS_84,
                Settings.getLanguage("torvibex.preferences.view.coordinates.wgs84", "In WGS84")));
        coordinatesInCombo.addItem(new ItemHolder(ViewStateWidget.DISPLAY_COORDINATES_IN_LAT_LONG,
                Settings.getLanguage("torvibex.preferences.view.coordinates.latlong", "As latitude and longitude")));
        coordinatesInCombo.addActionListener(this);
        pixelColorBox = checkBox("torvibex.preferences.view.pixel_color", "Show the pixel color");
        pixelColorValueCombo = OrbitComponents.createComboBox();
        pixelColorValueCombo.addItem(new ItemHolder(ViewStateWidget.PIXEL_COLOR_VALUE_RGB, "RGB"));
        pixelColorValueCombo.addItem(new ItemHolder(ViewStateWidget.PIXEL_COLOR_VALUE_HEX,
                Settings.getLanguage("torvibex.preferences.view.pixel_color.hex", "Hexadecimal")));
        pixelColorValueCombo.addActionListener(this);
        JPanel statusPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.view.status.title", "Status Bar"), true);
        statusPanel.add(statusBarBox);
        statusPanel.add(coordinatesBox);
        statusPanel.add(coordinatesInCombo);
        statusPanel.add(pixelColorBox);
        statusPanel.add(pixelColorValueCombo);

        /* Map. */
        scalebarBox = checkBox("torvibex.preferences.view.scalebar", "Show the scale bar");
        // Double model: starts at 1.05, ranges from 1.01 to 2.0, and steps by 0.01; its values are
        // Doubles, which copyPanelToPreferences reads back through Number.
        smartZoomSpinner = new JSpinner(new SpinnerNumberModel(1.05, 1.01, 2.0, 0.01));
        // Spinners report through ChangeEvent rather than ActionEvent, so the page also implements
        // ChangeListener to catch them.
        smartZoomSpinner.addChangeListener(this);
        // Integer model: starts at 5, ranges from 2 to 20, and steps by 1.
        magnifierSpinner = new JSpinner(new SpinnerNumberModel(5, 2, 20, 1));
        magnifierSpinner.addChangeListener(this);
        JPanel zoomRows = OrbitComponents.createPanel(new TableLayout(2));
        zoomRows.add(new JLabel(Settings.getLanguage("torvibex.preferences.view.smart_zoom", "Smart zoom factor : ")));
        zoomRows.add(smartZoomSpinner);
        zoomRows.add(new JLabel(Settings.getLanguage("torvibex.preferences.view.magnifier", "Magnifier zoom : ")));
        zoomRows.add(magnifierSpinner);
        JPanel mapPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.view.map.title", "Map"), true);
        mapPanel.add(scalebarBox);
        mapPanel.add(zoomRows);

        /* Outside mapping programs. */
        googleMapsBox = checkBox("torvibex.preferences.view.open.google_maps", "Open in Google Maps");
        googleEarthBox = checkBox("torvibex.preferences.view.open.google_earth", "Open in Google Earth");
        googleEarthProBox = checkBox("torvibex.preferences.view.open.google_earth_pro", "Open in Google Earth Pro");
        openStreetMapBox = checkBox("torvibex.preferences.view.open.osm", "Open in OpenStreetMap");
        JPanel openPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.view.open.title", "Map Context Menu"), true);
        openPanel.add(googleMapsBox);
        openPanel.add(googleEarthBox);
        openPanel.add(googleEarthProBox);
        openPanel.add(openStreetMapBox);

        // The sections appear top to bottom in the order they are added here.
        preferencesPanel = new PreferencesPanel();
        preferencesPanel.add(crsPanel);
        preferencesPanel.add(statusPanel);
        preferencesPanel.add(mapPanel);
        preferencesPanel.add(openPanel);
    }

    /**
     * Gives each box a localized label, with the text as fallback, and registers this page as its
     * listener, so every box reports user clicks to the context.
     */
    private JCheckBox checkBox(String key, String text) {
        JCheckBox box = OrbitComponents.createCheckBox(Settings.getLanguage(key, text));
        box.addActionListener(this);
        return box;
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        // Returns the same scroll pane on every call, so callers can add it once and keep it.
        return preferencesPanel.getComponent();
    }

    /** Select the point cloud behaviour for the CRS of the map. */
    public void setSelectedMapCRSBehaviorPointCloud() {
        // Runs outside the updating guard, so the action event fired by the combo box reaches
        // actionPerformed and the context is told of a change.
        select(crsBehaviorCombo, PreferenceManager.MapCRSBehavior_PointCloudCRS);
    }

    /**
     * Check or clear the status bar box (without telling the context).
     *
     * @param selected true to check it
     */
    public void setSelectedStatusBar(boolean selected) {
        // Raises the guard so that any listener call caused by the change returns before
        // panelChanged.
        updating = true;
        statusBarBox.setSelected(selected);
        updating = false;
    }

    /** Show the map preferences. */
    public void copyPreferencesToPanel(UIFPreferenceManager preferences) {
        // Held for the whole load: select and the spinner setValue calls fire events, and without
        // the flag each one would report a change to the context.
        updating = true;
        useDefaultCRSBox.setSelected(preferences.getUseDefaultCRS());
        defaultCRSField.setText(preferences.getDefaultCRS());
        // If the stored value matches no item, select leaves the previous selection in place.
        select(crsBehaviorCombo, preferences.getDefaultMapCRSBehavior());
        statusBarBox.setSelected(preferences.getMapShowStatusBar());
        coordinatesBox.setSelected(preferences.getShowCoordinates());
        select(coordinatesInCombo, preferences.getMapDisplayCoordIn());
        pixelColorBox.setSelected(preferences.getMapShowPixelColor());
        select(pixelColorValueCombo, preferences.getMapPixelColorValue());
        scalebarBox.setSelected(preferences.getShowScalebar());
        // Clamped to the model's range, because SpinnerNumberModel.setValue does no bounds check;
        // for example, a stored 3.0 gives min(2.0, 3.0) = 2.0, and a stored 1.0 gives max(1.01,
        // 1.0) = 1.01.
        smartZoomSpinner.setValue(Math.max(1.01, Math.min(2.0, preferences.getSmartZoomFactor())));
        // Same clamp for the magnifier: 25 becomes 20 and 0 becomes 2.
        magnifierSpinner.setValue(Math.max(2, Math.min(20, preferences.getMagnifierZoomFactor())));
        googleMapsBox.setSelected(preferences.getEnableOpenGoogleMaps());
        googleEarthBox.setSelected(preferences.getEnableOpenGoogleEarth());
        googleEarthProBox.setSelected(preferences.getEnableOpenGoogleEarthPro());
        openStreetMapBox.setSelected(preferences.getEnableOpenOpenStreetMap());
        updating = false;
    }

    /** Store the map preferences of the page. */
    public void copyPanelToPreferences(UIFPreferenceManager preferences) {
        // Only reads the controls, so no updating guard is needed; the CRS text is stored even
        // when the default-CRS box is cleared.
        preferences.setUseDefaultCRS(useDefaultCRSBox.isSelected());
        preferences.setDefaultCRS(defaultCRSField.getText());
        // The result would be null only if the combo box had no selection, and that null would go
        // to the setter unchanged.
        preferences.setDefaultMapCRSBehavior(selected(crsBehaviorCombo));
        preferences.setMapShowStatusBar(statusBarBox.isSelected());
        preferences.setShowCoordinates(coordinatesBox.isSelected());
        preferences.setMapDisplayCoordIn(selected(coordinatesInCombo));
        preferences.setMapShowPixelColor(pixelColorBox.isSelected());
        preferences.setMapPixelColorValue(selected(pixelColorValueCombo));
        preferences.setShowScalebar(scalebarBox.isSelected());
        // Spinner values are read as Number and converted: a double for the smart zoom and an int
        // for the magnifier.
        preferences.setSmartZoomFactor(((Number) smartZoomSpinner.getValue()).doubleValue());
        preferences.setMagnifierZoomFactor(((Number) magnifierSpinner.getValue()).intValue());
        preferences.setEnableOpenGoogleMaps(googleMapsBox.isSelected());
        preferences.setEnableOpenGoogleEarth(googleEarthBox.isSelected());
        preferences.setEnableOpenGoogleEarthPro(googleEarthProBox.isSelected());
        preferences.setEnableOpenOpenStreetMap(openStreetMapBox.isSelected());
    }

    /** Select the item of a combo box holding a value (nothing when none holds it). */
    private static void select(JComboBox<ItemHolder> combo, String value) {
        // There is no early exit, so if several items held equal values the last match would stay
        // selected; for example, MapCRSBehavior_LockDefaultCRS selects index 2 of
        // crsBehaviorCombo.
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).getObject().equals(value)) {
                combo.setSelectedIndex(i);
            }
        }
    }

    /** The value held by the selected item of a combo box (null when none is selected). */
    private static String selected(JComboBox<ItemHolder> combo) {
        // getSelectedItem returns Object, so the cast recovers the ItemHolder that was added.
        ItemHolder item = (ItemHolder) combo.getSelectedItem();
        return (item == null) ? null : (String) item.getObject();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Drops events caused by the code's own changes to the controls, including the chooser
        // branch below.
        if (updating) {
            return;
        }
        if (e.getSource() == defaultCRSButton) {
            // Opens the CRS chooser on the current field text, with the page as parent; a null
            // result is treated as no choice, and the method returns without reporting a change.
            String crs = CRSChooser.editCRS(desktop, preferencesPanel.getComponent(), defaultCRSField.getText());
            if (crs == null) {
                return;
            }
            defaultCRSField.setText(crs);
        }
        // Reached by every control other than the button, and by the button after a CRS is chosen.
        context.panelChanged();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Spinner edits are reported like other edits, except while the page is filling its own
        // controls.
        if (!updating) {
            context.panelChanged();
        }
    }
}
