/*
 * Builds a Swing preferences page for workspace options and moves values between its controls and
 * a UIFPreferenceManager. The constructor assembles titled groups into one PreferencesPanel. It
 * adds the save-layout and maximize-frames groups only when the torvibex_preference_settings
 * element is visible. copyPreferencesToPanel fills the controls with the updating flag raised, so
 * callbacks fired by its own setters don't report a change, and copyPanelToPreferences writes the
 * controls back. The class listens to its own controls: most edits notify the context through
 * panelChanged, while the storage-unit radio buttons and the username field write straight to
 * Start, outside both copy methods.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.plaf.PlaceholderTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Panel for preferences of workspace
 *
 */
public class PreferencesOfWorkspace implements ToolAction.Listener, ActionListener, KeyListener {
	
    /**
     * Holds the column of titled groups; getComponent hands its component to whoever embeds this
     * page.
     */
    private PreferencesPanel preferencesPanel;
    /**
     * Action that creates savePlacementsCheckBox, so toggles of that box arrive in
     * actionPerformed(ToolAction).
     */
    private ToolAction savePositionsAction;
    private JCheckBox savePlacementsCheckBox;
    /**
     * Parent option: the three hide checkboxes are enabled only while this one is selected.
     */
    private JCheckBox maximizeFramesCheckBox;
    private JCheckBox hideTopToolbarCheckBox;
    private JCheckBox hideDatasetListCheckBox;
    private JCheckBox hideSidebarCheckBox;
    
    /**
     * Parent option for decimalsField, decimalsLabel and stripTrailingZerosCheckBox, which are
     * enabled only while it is selected.
     */
    private JCheckBox roundDisplayCheckBox;
    private ONumericTextField decimalsField;
    private JLabel decimalsLabel;
    private JCheckBox stripTrailingZerosCheckBox;
    
    private JLabel readDgnLabel;
    /**
     * Items hold Double values 0.0 and 1.0, and both copy methods cast the held object to Double,
     * so the item type must stay Double.
     */
    private JComboBox readDgnComboBox;
    
    private JLabel openFileWindowLabel;
    /**
     * Items hold Integer values 0 and 1, read back with an Integer cast.
     */
    private JComboBox openFileWindowComboBox;
    
    private JLabel usernameLabel;
    /**
     * Its text reaches Start only when Enter is released, never through copyPanelToPreferences.
     */
    private PlaceholderTextField usernameField;
    
    private JLabel storageUnitLabel;
    private JRadioButton metricRadioButton;
    private JRadioButton binaryRadioButton;
    /**
     * Kept as a field so setStorageUnitPanelVisible can hide the label and both radio buttons
     * together.
     */
    private JPanel storageUnitPanel;
    
    /**
     * Told through panelChanged whenever a user edit should mark the preferences as modified.
     */
    private I_PreferencesContext context;
    // Set while the panel is filled from the preferences, to suppress change notifications
    private boolean updating = false;

    /**
     * Panel for preferences about workspace
     * @param context The context notified when the panel changes
     */
    public PreferencesOfWorkspace(I_PreferencesContext context) {
        this.context = context;
		this.savePositionsAction = ToolActionFactory.create("",
				"torvibex.preferences.workspace.savedesktoppositions", "Save Desktop Layout with workspace", "", this);

        preferencesPanel = new PreferencesPanel(5);
        // The same check runs again in copyPanelToPreferences; when false, the workspace and
        // maximize groups are built but never added, and their values are not written back.
        boolean orbit = UIFWorkspaceElement.isVisible2("torvibex_preference_settings");
        
        JPanel workspacePanel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        workspacePanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("torvibex.preferences.workspace.title","Workspace")));
        // Made by the ToolAction rather than OrbitComponents, so clicks reach
        // actionPerformed(ToolAction) and not actionPerformed(ActionEvent).
        savePlacementsCheckBox = savePositionsAction.createCheckBox(false);
        workspacePanel.add(savePlacementsCheckBox);
		if (orbit) {
			preferencesPanel.add(workspacePanel);
		}

        maximizeFramesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.window.ui.mapcanvas.enable.mazimize_frames","Enable Maximize Frames"));
        // Besides flagging a change, a click here enables or disables the three hide options in
        // actionPerformed.
        maximizeFramesCheckBox.addActionListener(this);
        hideTopToolbarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.window.ui.mapcanvas.hide.top.toolbar","Hide Top Toolbar"));
        hideTopToolbarCheckBox.addActionListener(this);
        hideDatasetListCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.window.ui.mapcanvas.hide.dataset.list","Hide Dataset List"));
        hideDatasetListCheckBox.addActionListener(this);
        hideSidebarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.window.ui.mapcanvas.hide.sidebar","Hide Sidebar"));
        hideSidebarCheckBox.addActionListener(this);
        
        JPanel maximizedPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.window.ui.mapcanvas.allow.maximizing",
				"Maximize Frames"), true);
        maximizedPanel.add(maximizeFramesCheckBox);
        maximizedPanel.add(hideTopToolbarCheckBox);
        maximizedPanel.add(hideDatasetListCheckBox);
        maximizedPanel.add(hideSidebarCheckBox);

		if (orbit) {
			preferencesPanel.add(maximizedPanel);
		}

        JPanel decimalsPanel;
		roundDisplayCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.workspace.round_display","Round display attribute values"));
        // Clicks here also switch the enabled state of the decimals field, its label and the
        // strip-zeros box.
        roundDisplayCheckBox.addActionListener(this);
  
        decimalsField = OrbitComponents.createNumericTextField(2.0,3,3);
        decimalsField.addActionListener(this);
        decimalsLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.workspace.decimals","decimals"));
        decimalsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // A 10-pixel left inset indents this row under the round-display checkbox; the strip-zeros
        // row uses the same inset.
        decimalsPanel.setBorder(new EmptyBorder(0,10,0,0));
        decimalsPanel.add(decimalsField, HorizontalLayout.place(0));
        decimalsPanel.add(decimalsLabel, HorizontalLayout.place(2));
        
        JPanel stripTrailingZerosPanel;
        stripTrailingZerosCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.workspace.strip.trailing.zeros","Strip trailing zeros"));
        stripTrailingZerosCheckBox.addActionListener(this);
        stripTrailingZerosPanel = OrbitComponents.createPanel(new HorizontalLayout());
        stripTrailingZerosPanel.setBorder(new EmptyBorder(0,10,0,0));
        stripTrailingZerosPanel.add(stripTrailingZerosCheckBox, HorizontalLayout.place(0));
  
        
        JPanel decimalsPanel2 = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.workspace.decimal_values","Decimal Values"), true);
        decimalsPanel2.add(roundDisplayCheckBox);
        decimalsPanel2.add(decimalsPanel);
        decimalsPanel2.add(stripTrailingZerosPanel);
        preferencesPanel.add(decimalsPanel2);
        
        //Start DGN preference panel

        readDgnLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.workspace.read_dgn","Read DGN") + " : ");
        DefaultComboBoxModel componentModel2 = new DefaultComboBoxModel();
        // Explicit Double values are needed because the copy methods cast the held object to
        // Double; an autoboxed int would fail that cast.
        componentModel2.addElement(new ItemHolder(Double.valueOf(0), Settings.getLanguage("torvibex.preferences.workspace.read_dgn.fme", "Via FME")));
        componentModel2.addElement(new ItemHolder(Double.valueOf(1.0D), Settings.getLanguage("torvibex.preferences.workspace.read_dgn.sdk", "Via PowerPlatformSDK")));
        readDgnComboBox = OrbitComponents.createComboBox(componentModel2);
        readDgnComboBox.addActionListener(this);
        JPanel readDgnPanel = OrbitComponents.createPanel(new HorizontalLayout());
        readDgnPanel.add(readDgnLabel, HorizontalLayout.place(0));
        readDgnPanel.add(readDgnComboBox, HorizontalLayout.place(5));
        JPanel readDgnPanel2 = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.workspace.resource_drivers","Resource Drivers"), true);
        readDgnPanel2.add(readDgnPanel);
        preferencesPanel.add(readDgnPanel2);
        
        //Stop DGN preference panel
        
        //Start openFileWindow preference panel

        openFileWindowLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.workspace.open_file_window","Open File/Directory Window") + " : ");
        DefaultComboBoxModel componentModel = new DefaultComboBoxModel();
        // Here the int literals autobox to Integer, which matches the Integer casts in the copy
        // methods.
        componentModel.addElement(new ItemHolder(0, Settings.getLanguage("torvibex.preferences.workspace.open_file_window.java", "Java Component")));
        componentModel.addElement(new ItemHolder(1, Settings.getLanguage("torvibex.preferences.workspace.open_file_window.orbit", "Basic Orbit Component")));
        openFileWindowComboBox = OrbitComponents.createComboBox(componentModel);
        openFileWindowComboBox.addActionListener(this);
        JPanel openFilePanel = OrbitComponents.createPanel(new HorizontalLayout());
        openFilePanel.add(openFileWindowLabel, HorizontalLayout.place(0));
        openFilePanel.add(openFileWindowComboBox, HorizontalLayout.place(5));
        JPanel openFilePanel2 = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.workspace.components","Components"), true);
        openFilePanel2.add(openFilePanel);
        preferencesPanel.add(openFilePanel2);
        
        //Stop openFileWindow preference panel
        
        //Start "system" preference panel
        usernameLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.startup.label.username","Username")+" : ");
        usernameField = new PlaceholderTextField(15);
        usernameField.setPlaceholder(Settings.getMetaMapping("<USERNAME>"));
        usernameField.setToolTipText(Settings.getLanguage("torvibex.preferences.startup.textfield.username","Type an username and press enter to confirm"));
        // A key listener rather than an action listener: keyReleased commits the name when Enter
        // is released.
        usernameField.addKeyListener(this);
        JPanel usernamePanel = OrbitComponents.createPanel(new HorizontalLayout());
        usernamePanel.add(usernameLabel, HorizontalLayout.place(0));
        usernamePanel.add(usernameField, HorizontalLayout.place(0));
        
        storageUnitLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.startup.label.storage_unit","Storage Unit")+" : ");
        metricRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.startup.radiobutton.storage_unit.metric","Metric (1000)"));
        metricRadioButton.addActionListener(this);
        binaryRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.startup.radiobutton.storage_unit.binary","Binary (1024)"));
        binaryRadioButton.addActionListener(this);
        // The group keeps metric and binary mutually exclusive.
        ButtonGroup storageUnitButtonGroup = new ButtonGroup();
        storageUnitButtonGroup.add(metricRadioButton);
        storageUnitButtonGroup.add(binaryRadioButton);
        storageUnitPanel = OrbitComponents.createPanel(new HorizontalLayout());
        storageUnitPanel.add(storageUnitLabel, HorizontalLayout.place(0));
        storageUnitPanel.add(metricRadioButton, HorizontalLayout.place(0));
        storageUnitPanel.add(binaryRadioButton, HorizontalLayout.place(10));
        
        JPanel systemPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.startup.system.title","System"), true);
        systemPanel.add(usernamePanel, VerticalLayout.place(0));
        systemPanel.add(storageUnitPanel, VerticalLayout.place(10));
        preferencesPanel.add(systemPanel);
        //Stop "system" preference panel

        setHideOptionsEnabled(false);
        setDecimalOptionsEnabled(false);
    }

    public JComponent getComponent() {
        return preferencesPanel.getComponent();
    }

    /**
     * Reads every control except username and storage unit, because the listeners already push
     * those two to Start.
     */
    public void copyPanelToPreferences(UIFPreferenceManager preferences) {
        boolean orbit = UIFWorkspaceElement.isVisible2("torvibex_preference_settings");
		if (orbit) {
			preferences.setSavePlacementsWithProject(savePlacementsCheckBox.isSelected());
			preferences.setWindowUiAllowMaximizingMapcanvas(maximizeFramesCheckBox.isSelected());
			preferences.setWindowUiAllowMaximizingMapcanvasHideTopToolbar(hideTopToolbarCheckBox.isSelected());
			preferences.setWindowUiAllowMaximizingMapcanvasHideDataSetList(hideDatasetListCheckBox.isSelected());
			preferences.setWindowUiAllowMaximizingMapcanvasHideSideBar(hideSidebarCheckBox.isSelected());
		}
		
		preferences.setRoundDisplayAttributeValues(roundDisplayCheckBox.isSelected());
		// The numeric field's value is passed as an integer decimal limit.
		preferences.setLimitDecimals(decimalsField.getInteger());
		preferences.setStripTrailingZeros(stripTrailingZerosCheckBox.isSelected());

		/*****************************************************************/
		JComboBox cb = readDgnComboBox;
		ItemHolder selectedItem = (ItemHolder) cb.getSelectedItem();
		// A ClassCastException here means an item was added whose held object is not a Double.
		Double in = ((Double) selectedItem.getObject()).doubleValue();
		preferences.setReadDGN(in.doubleValue());
		// The DGN choice is stored both on this manager instance and in the static
		// UIFPreferenceManager setting.
		UIFPreferenceManager.setSettingReadDGN(in.doubleValue());
		/*****************************************************************/
		cb = openFileWindowComboBox;
		selectedItem = (ItemHolder) cb.getSelectedItem();
		// Unboxing relies on the open-file items holding Integer objects.
		int value_col = ((Integer) selectedItem.getObject()).intValue();
		preferences.setOpenFileWindow(value_col);
        /*****************************************************************/
    }

    /**
     * Loads the preference values into the panel components
     * @param preferences The UIFPreferenceManager
     */
    public void copyPreferencesToPanel(UIFPreferenceManager preferences) {
        // Raised first and lowered last, so combo-box selections and action callbacks triggered by
        // the setters below skip panelChanged.
        updating = true;
        savePlacementsCheckBox.setSelected(preferences.getSavePlacementsWithProject());
        
        maximizeFramesCheckBox.setSelected(preferences.getWindowUiAllowMaximizingMapcanvas());
        hideTopToolbarCheckBox.setSelected(preferences.getWindowUiAllowMaximizingMapcanvasHideTopToolbar());
        hideDatasetListCheckBox.setSelected(preferences.getWindowUiAllowMaximizingMapcanvasHideDataSetList());
        hideSidebarCheckBox.setSelected(preferences.getWindowUiAllowMaximizingMapcanvasHideSideBar());
        // Enablement is applied directly here because actionPerformed returns before its
        // enablement code while updating is true.
        setHideOptionsEnabled(maximizeFramesCheckBox.isSelected());
        
        roundDisplayCheckBox.setSelected(preferences.getRoundDisplayAttributeValues());
        decimalsField.setValue(preferences.getLimitDecimals());
        stripTrailingZerosCheckBox.setSelected(preferences.getStripTrailingZeros());
        setDecimalOptionsEnabled(roundDisplayCheckBox.isSelected());

        /*****************************************************************/
        double readDgn = preferences.getReadDGN();
        JComboBox cb = readDgnComboBox;
        DefaultComboBoxModel model = (DefaultComboBoxModel)cb.getModel();
        int i = 0;
        // Linear search for the item whose value equals the stored value; i is declared outside
        // the loop so the check below can detect a miss.
        for (; i < model.getSize(); i++) {
            ItemHolder elt = (ItemHolder) model.getElementAt(i);
            Double itemValue = ((Double) elt.getObject()).doubleValue();
            // Exact double comparison; only a stored 0.0 or 1.0 matches an item.
            if (itemValue.doubleValue() == readDgn) {
                cb.setSelectedIndex(i);
                break;
            }
        }
        // A miss leaves i equal to the item count. For example, a stored 2.0 with two items ends
        // at i == 2, so index 1, the 1.0 item, is selected.
        if (i >= model.getSize()) {
            cb.setSelectedIndex(1);
        }
        /*****************************************************************/
        int fileWindow = preferences.getOpenFileWindow();
        cb = openFileWindowComboBox;
        model = (DefaultComboBoxModel)cb.getModel();
        // Reuses i; a miss again leaves it at the item count.
        for (i = 0; i < model.getSize(); i++) {
            ItemHolder elt = (ItemHolder) model.getElementAt(i);
            int itemValue = ((Integer) elt.getObject()).intValue();
            if (itemValue == fileWindow) {
                cb.setSelectedIndex(i);
                break;
            }
        }
        if (i >= model.getSize()) {
            // Unlike the DGN box, an unmatched value falls back to index 0, the item holding 0.
            cb.setSelectedIndex(0);
        }
        /*****************************************************************/
        usernameField.setText(Start.getStartupUsername());
        boolean storageUnitIsBinary = Start.hasStorageUnitBinary();
        // Swing's setSelected fires no ActionEvent on a radio button, so this doesn't call back
        // into Start.setStorageUnit*.
        metricRadioButton.setSelected(!storageUnitIsBinary);
        binaryRadioButton.setSelected(storageUnitIsBinary);
        updating = false;
    }
    
    /**
     * Enables or disables the three hide checkboxes together; their selected state is left
     * unchanged.
     */
    private void setHideOptionsEnabled(boolean enabled) {
        hideTopToolbarCheckBox.setEnabled(enabled);
        hideDatasetListCheckBox.setEnabled(enabled);
        hideSidebarCheckBox.setEnabled(enabled);
    }
    /**
     * Enables or disables the decimal sub-options together without touching their values.
     */
    private void setDecimalOptionsEnabled(boolean enabled) {
        decimalsField.setEnabled(enabled);
        decimalsLabel.setEnabled(enabled);
        stripTrailingZerosCheckBox.setEnabled(enabled);
    }
    
    /**
     * Set the storage unit panel visible or not
     * @param visible Visible if TRUE, not visible if FALSE
     */
    public void setStorageUnitPanelVisible(boolean visible) {
        // Hides or shows the label and both radio buttons as one row.
        storageUnitPanel.setVisible(visible);
    }

    /**
     * Any toggle of the save-layout action flags a change, unless the panel is being loaded.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        if(!updating) {
            context.panelChanged();
        }
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		// The radio buttons write to Start at once and return before the updating check, so
		// choosing a storage unit never calls panelChanged.
		if(e.getSource() == metricRadioButton){
            Start.setStorageUnitMetric();
            return;
        }
        if(e.getSource() == binaryRadioButton){
            Start.setStorageUnitBinary();
            return;
        }
        // Swallows the ActionEvents that combo-box and field setters fire during
        // copyPreferencesToPanel.
        if(updating){
            return;
        }
        // Runs for every remaining source, including both combo boxes and the numeric field; then
        // the two parent checkboxes refresh their sub-options.
        context.panelChanged();
        // Returns after updating the hide options, since the source can't also be
        // roundDisplayCheckBox.
        if(e.getSource() == maximizeFramesCheckBox){
            setHideOptionsEnabled(maximizeFramesCheckBox.isSelected());
            return;
        }
        if(e.getSource() == roundDisplayCheckBox){
            setDecimalOptionsEnabled(roundDisplayCheckBox.isSelected());
        }
		
	}

	/**
	 * Key presses are ignored; only releases are handled.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Compared by identity, because the same listener instance could be attached to more than
		// one component.
		if(usernameField == e.getSource()) {
            // Enter is reported with key char '\n'; releases of any other key change nothing in
            // Start.
            if(e.getKeyChar() == '\n'){
                String newUsername;
                // A null text is stored as the empty string, so Start never receives null from
                // here.
                if((newUsername=usernameField.getText()) == null){
                    newUsername = "";
                }
                // Applied immediately and independently of copyPanelToPreferences; panelChanged is
                // not called for this edit.
                Start.setStartupUsername(newUsername);
            }
        } else if(!updating){
            // Any other source flags a change, unless the panel is being loaded.
            context.panelChanged();
        }
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}
}
