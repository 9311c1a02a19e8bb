package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.client.ThemesManagerWizard;
import com.torvibex.app.ext.inventory_suite.model.ThemeRow;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.app.ext.mapping.license_restrictions.StandardDataLicenseTypeRestrictions;
import com.torvibex.detection.util.point_cloud.ConvertPointCloudToObject;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.AttributeValueListProvider;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeStatistics;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.operation.GetAttributeStatisticsOperation;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * @see I_WizardStep2
 */
public final class ThemesManagerStep implements I_DataSetListener, SortedTableModel.SortListener, I_WizardStep2, ActionListener, ItemListener, KeyListener, MouseListener {
	/**
	 * The wizard this is a step of.
	 */
	private ThemesManagerWizard wizard;

	/**
	 * The main panel for this step.
	 */
	private JPanel stepPanel;

	/**
	 * The panel with the user interface for this step.
	 */
	private JPanel contentPanel;

	/**
	 * Search text field.
	 */
	private JTextField searchField;

	/**
	 * The table model for the table.
	 */
	private ThemesManagerTableModel tableModel;

	/**
	 * The sorted table model for the table.
	 */
	private SortedTableModel sortedModel;

	/**
	 * The cell renderer for the table.
	 */
	private ThemesManagerCellRenderer cellRenderer;

	/**
	 * The table.
	 */
	private JTable table;

	/**
	 * Menu item to add the dataset to the workspace.
	 */
	private JMenuItem addMenuItem;

	/**
	 * Menu item to remove the dataset from the workspace.
	 */
	private JMenuItem removeMenuItem;

	/**
	 * Menu item to edit the structure of the dataset.
	 */
	private JMenuItem editMenuItem;

	/**
	 * Menu item to export the theme.
	 */
	private JMenuItem exportMenuItem;

	/**
	 * Menu item to duplicate the structure of the dataset to create a new dataset.
	 */
	private JMenuItem duplicateMenuItem;

	/**
	 * Menu item to delete the selected dataset.
	 */
	private JMenuItem deleteMenuItem;

	/**
	 * Menu item to archive the selected themes.
	 */
	private JMenuItem archiveMenuItem;

	/**
	 * Menu item to unarchive the selected themes.
	 */
	private JMenuItem unarchiveMenuItem;

	/**
	 * Menu item to convert point cloud to objects
	 */
	private JMenuItem convertMenuItem;

	/**
	 * The popup menu.
	 */
	private JPopupMenu popupMenu;

	/**
	 * Checkbox to show the archived themes or not.
	 */
	private JCheckBox archivedCheckBox;

	/**
	 * Button to refresh this step.
	 */
	private JButton refreshButton;

	/**
	 * Combo box with the directory names.
	 */
	private JComboBox locationComboBox;

	/**
	 * List of the all themes.
	 */
	private ArrayList<ThemeRow> themeRows;

	/**
	 * This is <code>false</code> if changes in the dataset list should be ignored.
	 */
	private boolean ignoreChanges;

	/**
	 * Creates a new step.
	 *
	 * @param wizard The wizard.
	 */
	public ThemesManagerStep(ThemesManagerWizard wizard) {
		this.wizard = wizard;

		// Build layout.
		buildLayout();

		// Listeners
		this.wizard.getInventorySuiteClient().getOrbitClient().addDataSetListener(this);
	}

	/**
	 * Build the layout of this step.
	 */
	private void buildLayout() {
		// init step panel
		stepPanel = WizardStyle.getPanel();
		WizardStyle.stepTitle(stepPanel, Settings.getLanguage("inventory_suite.themes.manager.wizard.step.steptitle", "Configuration"));
		WizardStyle.text(stepPanel, Settings.getLanguage("inventory_suite.themes.manager.wizard.step.text", "Change the configuration of the workspace. You can add or remove themes from the current workspace."), 10);

		// Combo box section
		locationComboBox = OrbitComponents.createComboBox();
		
		// When this is true, the location combo box is shown and the popup menu below is reduced
		// to add, remove, delete, archive and unarchive.
		if(AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
			locationComboBox.addItemListener(this);

			// Each entry is a String array. Element 0 becomes the holder's object, which
			// itemStateChanged reads back as the location, and element 1 is passed as the holder's
			// first argument.
			final ArrayList pathThemesFileLocations = wizard.getInventorySuiteClient().getPathThemesFileLocations();


			final DefaultComboBoxModel model = new DefaultComboBoxModel();

			for (int i = 0; i < pathThemesFileLocations.size(); i++) {
				final String[] ss = (String[]) pathThemesFileLocations.get(i);

				model.addElement(new ItemHolder(ss[1], ss[0]));
			}

			locationComboBox.setModel(model);

			// Combo box with the themes file locations
			WizardStyle.components(stepPanel, new JComponent[]{locationComboBox}, 10);
		}

		// Content panel.
		contentPanel = OrbitComponents.createPanel(new BorderLayout());
		contentPanel.setOpaque(false);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

		// Archived themes
		archivedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.checkbox.archived", "Archived Themes"));
		// Toggling the checkbox only refilters the already loaded rows; it does not reload them.
		archivedCheckBox.addActionListener(this);

		// Button refresh
		refreshButton = OrbitLookAndFeel.createButtonRefresh(this, Settings.getLanguage("inventory_suite.themes.manager.wizard.step.button.refresh.tooltip", "Refresh the Themes"));

        // Search text field.
        searchField = OrbitComponents.createSearchTextFieldBig();
        searchField.addKeyListener(this);
        Components.setPreferredWidth(searchField, 200);

        final JPanel searchPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)); // Search text field panel.
        searchPanel.add(searchField);
        
        // Northern panel.
		final JPanel northPanel = OrbitComponents.createPanel(new HorizontalLayout());
		northPanel.add(archivedCheckBox, HorizontalLayout.place(0));

		northPanel.add(refreshButton, HorizontalLayout.place(10));

		final JPanel panel = OrbitComponents.createPanel(new BorderLayout());
		
		panel.add(searchPanel, BorderLayout.CENTER);
		panel.add(northPanel, BorderLayout.EAST);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		
		// Table model.
		tableModel = new ThemesManagerTableModel();
		sortedModel = new SortedTableModel(tableModel);

		// Create table.
		table = OrbitComponents.createTable();
		table.setModel(sortedModel);
		// The sorted model is given the table so that it can handle sorting on header clicks. Its
		// sort events clear the selection in afterSort.
		sortedModel.setTable(table);
		sortedModel.addSortListener(this);
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoCreateRowSorter(false);
		table.setRowHeight(18);
		table.addMouseListener(this);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);

		// Cell renderer.
		cellRenderer = new ThemesManagerCellRenderer(sortedModel);
		// The renderer is built on the sorted model, so it sees rows in view order.
		table.setDefaultRenderer(Object.class, cellRenderer);

		// Menu items.
		addMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.add_to", "Add to Workspace"));
		addMenuItem.addActionListener(this);
		removeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.remove_from", "Remove from Workspace"));
		removeMenuItem.addActionListener(this);
		editMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.edit_theme", "Edit Theme"));
		editMenuItem.addActionListener(this);
		exportMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.export_theme", "Export Theme"));
		exportMenuItem.addActionListener(this);
		duplicateMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.create_theme", "Duplicate structure to Create New Theme"));
		duplicateMenuItem.addActionListener(this);
		deleteMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.delete_theme", "Delete Theme"));
		deleteMenuItem.addActionListener(this);
		archiveMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.archive_theme", "Archive Theme"));
		archiveMenuItem.addActionListener(this);
		unarchiveMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.unarchive_theme", "Unarchive Theme"));
		unarchiveMenuItem.addActionListener(this);
		convertMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventory_suite.themes.manager.wizard.step.convert_to_objects", "Convert Point Cloud to Objects"));
		convertMenuItem.addActionListener(this);

		// Popup menu.
		popupMenu = OrbitComponents.createPopupMenu();
		if(AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
			popupMenu.add(addMenuItem);
			popupMenu.add(removeMenuItem);

			popupMenu.add(deleteMenuItem);
			popupMenu.add(archiveMenuItem);
			popupMenu.add(unarchiveMenuItem);
		} else {
			popupMenu.add(addMenuItem);
			popupMenu.add(removeMenuItem);

			popupMenu.add(editMenuItem);

			popupMenu.add(exportMenuItem);

			popupMenu.add(duplicateMenuItem);

			popupMenu.add(deleteMenuItem);
			popupMenu.add(archiveMenuItem);
			popupMenu.add(unarchiveMenuItem);
			// The convert item is added only when point cloud conversion has listeners, and never
			// in the reduced menu.
			if (ConvertPointCloudToObject.hasListeners()) {
				popupMenu.add(convertMenuItem);
			}
		}

		// Fill content panel.
		contentPanel.add(panel, BorderLayout.NORTH);
		contentPanel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);

	}

	/**
	 * Get the name for the navigation panel. This name is used to select
	 * this step.
	 *
	 * @return the name of the step
	 */
	@Override
	public final String getUserName() {
		return Settings.getLanguage("inventory_suite.themes.manager.wizard.step.username", "Configure");
	}

	/**
	 * Get the description for the description panel for this step.
	 * It should describe and explain the step clearly, but with the
	 * shortest possible text.
	 *
	 * @return the description for this step
	 */
	@Override
	public final String getDescription() {
		return Settings.getLanguage("inventory_suite.themes.manager.wizard.step.description", "Change the configuration of the workspace");
	}

	/**
	 * Get the component for the user interface in this step.
	 *
	 * @return the user interface for this step
	 */
	@Override
	public final JComponent getComponent() {
		return stepPanel;
	}

	/**
	 * Get the help component to display in the extended help.
	 * This can be the same component as returned by get Component(),
	 * but you may also choose to use a simplified or reduces form
	 * of the user interface here.
	 *
	 * @return the extended help component, or null for no help
	 */
	@Override
	public final JComponent getHelpComponent() {
		return null;
	}

	/**
	 * Get the status of this step.
	 *
	 * @return true if this step can be selected by the user, false if not
	 */
	@Override
	public final boolean isEnabled() {
		return true;
	}

	/**
	 * Check if this step is completed and the data collected from this step
	 * can be processed. This will be tested after a user clicks the finish
	 * button to check if all steps were completed.
	 *
	 * @return true if this step was completed and the wizard can be finished
	 */
	@Override
	public final boolean isCompleted() {
		return true;
	}

	/**
	 * Get the number of objects in the dataset or 0 if it is unknown.
	 *
	 * @return The number of dataset objects.
	 */
	private static long getObjectCount(I_DataSet dataSet) {
		// Returns 0 for a missing dataset or a failed count, which looks the same as an empty
		// dataset.
		if (dataSet == null) {
			return 0;
		}

		try {
			final long objectCount;

			objectCount = dataSet.getObjectCount();

			return objectCount;
		} catch (Exception err) {
			return 0;
		}
	}

	/**
	 * Get the crs for the dataset.
	 *
	 * @return The CRS..
	 */
	private static String getCrs(I_DataSet dataSet) {
		if (dataSet == null) {
			return "";
		}

		try {
			final DataSetDescription description = dataSet.getDataSetDescription();

			if (description == null) {
				return "";
			}

			return description.getCRS();
		} catch (Exception err) {
			return "";
		}
	}

	/**
	 * Get the tags for the dataset.
	 *
	 * @return The tags.
	 */
	private static String getTags(I_DataSet dataSet) {
		if (dataSet == null) {
			return "";
		}

		try {
			final DataSetDescription description = dataSet.getDataSetDescription();

			if (description == null) {
				return "";
			}

			final String tags = description.getTags();

			return tags != null ? tags : "";
		} catch (Exception err) {
			return "";
		}
	}

	/**
	 * Get string describing the spatial type for the dataset
	 * If it is unknown return empty string.
	 *
	 * @return The spatial type.
	 */
	private static String getSpatialType(I_DataSet dataSet) {
		if (dataSet == null) {
			return "";
		}

		try {
			final ModelDefinition modelDefinition = dataSet.getModelDefinition(InventorySuiteClient.MODEL_ID);

			if (modelDefinition == null) {
				return "";
			}

			return SpatialObjectUtil.describeType(modelDefinition.getSpatialObjectType());
		} catch (Exception err) {
			return "";
		}
	}

	/**
	 * Get the last modified date time for the AIM Last Mod Date Time field
	 * for the theme. If it is unknown return empty string.
	 *
	 * @return The last modified date time.
	 */
	private static String getLastModifiedDate(I_DataSet dataSet) {
		// The dataset is not null-checked. A null argument or any failure along the chain returns
		// "".
		try {
			final Model model = dataSet.getModel(InventorySuiteClient.MODEL_ID);
			final ModelDefinition modelDefinition = dataSet.getModelDefinition(model.getId());
			final String attributeSetId = InventorySuiteClient.getAttributeSetDefinitionName(modelDefinition);
			final GetAttributeStatisticsOperation operation = new GetAttributeStatisticsOperation(dataSet.getDataSetName(), model.getId(), attributeSetId, RequiredAttributes.AIM_LAST_MOD_DATE_TIME);
			// The maximum of the last-modified attribute across the model is used as the theme's
			// last change.
			final AttributeStatistics statistics = operation.run(dataSet, modelDefinition, new SingleModelIterator(model));
			final Object maximum = statistics.getMaximum();

			if (maximum == null) {
				return "";
			}

			return maximum.toString();
		} catch (Exception err) {
			return "";
		}
	}

	/**
	 * Open the dataset with the given name, or return null if it cannot be opened.
	 *
	 * @param orbitClient The orbit client.
	 * @param name The name of the dataset.
	 *
	 * @return The dataset or null.
	 */
	private static I_DataSet openSafely(I_OrbitClient orbitClient, String name) {
		try {
			return orbitClient.openDataSet(name);
		} catch (Exception err) {
			return null;
		}
	}

	/**
	 * Fill the table.
	 */
	private void fillTable() {

		try {
			// Selection is cleared before the rows are replaced, because the old selected indices
			// would point at different themes.
			this.table.clearSelection();
			this.tableModel.clearTable();
			this.tableModel.fireTableDataChanged();
			this.sortedModel.fireTableDataChanged();
			this.table.setEnabled(false);

			for (int i = 0; i < themeRows.size(); i++) {
				final ThemeRow current = (ThemeRow) themeRows.get(i);

				final boolean isArchivedTheme = wizard.getInventorySuiteClient().getOVFManager().isArchivedTheme(current.getDataSetName());
				// This is equivalent to archived == checkbox state. With the box ticked only
				// archived themes are listed, and with it cleared only non-archived themes are
				// listed.
				if ((archivedCheckBox.isSelected() || !isArchivedTheme) && (!archivedCheckBox.isSelected() || isArchivedTheme)) {
					// The search text is applied only when the table is refilled, which happens on
					// Enter, the checkbox, or a reload.
					if (current.search(searchField.getText())) {
						this.tableModel.addThemeRow(current);
					} else {
						continue;
					}
				} else {
					continue;
				}
			}

			this.tableModel.fireTableDataChanged();
			this.sortedModel.fireTableDataChanged();
			this.table.repaint();
		} catch (Exception err) {
			Message.printError("ThemesManagerStep", err, "Error while fill table");
		} finally {
			// Re-enabled in finally so that a failure during filling does not leave the table
			// disabled.
			this.table.setEnabled(true);
		}
	}

	/**
	 * Load the themes.
	 */
	private void loadThemes() {
		try {
			// A separate client is used to read each theme's metadata, so opening and closing
			// datasets here does not change the workspace or fire its dataset events.
			final I_OrbitClient orbitClient = OrbitClientFactory.create();

			orbitClient.open();

			final DataObject dataObject = this.wizard.getInventorySuiteClient().getOVFManager().getAllThemes();
			final ArrayList dataObjectMapList = new ArrayList();

			for (int i = 0; i < dataObject.size(); i++) {
				dataObjectMapList.add(dataObject.getDataObjectMap(i));
			}

			// The list is replaced before the loop, so an exception part way through leaves only
			// the rows read up to that point.
			themeRows = new ArrayList<>();

			final ArrayList sortedNames = new ArrayList();

			for (int i = 0; i < dataObjectMapList.size(); i++) {
				final DataObjectMap current = (DataObjectMap) dataObjectMapList.get(i);
				final String name = this.wizard.getInventorySuiteClient().getParameterDataSet(current);

				if (name != null) {
					final File file = new File(name);

					// Names whose file does not exist on disk are dropped without a message.
					if (file.exists()) {
						sortedNames.add(name);
					}
				}
			}

			final String[] names = (String[]) sortedNames.toArray(new String[0]);

			// Natural String order is used, so the sort is case-sensitive and uppercase names come
			// before lowercase ones.
			Arrays.sort(names);

			for (int i = 0; i < names.length; i++) {
				final String current = names[i];
				// A dataset that cannot be opened is skipped and gets no row.
				final I_DataSet dataSet = openSafely(orbitClient, current);

				if (dataSet != null) {
					final String theme = this.wizard.getInventorySuiteClient().getTheme(current);
					// "1" means the workspace client already has this dataset open and "0" means
					// it does not. The value is used as a string throughout the table and menus.
					final String available = (this.wizard.getInventorySuiteClient().getOrbitClient().findDataSet(current)) == null ? "0" : "1";
					final String text = (dataSet == null) ? theme : dataSet.getUserName();

					final String spatialType;

					// Box datasets are shown as "BOX" instead of a described spatial type.
					if (ResourceUtils.isBoxDataSet(dataSet)) {
						spatialType = "BOX";
					} else {
						spatialType = getSpatialType(dataSet);
					}

					final long objectCount = getObjectCount(dataSet);
					final String lastModifiedDate = getLastModifiedDate(dataSet);
					final String crs = getCrs(dataSet);
					final String tags = getTags(dataSet);
					final ThemeRow row = new ThemeRow(current, available, text, spatialType, objectCount, lastModifiedDate, crs, tags);

					this.themeRows.add(row);
					// Each dataset is closed right after its row is built, so at most one is held
					// open by the separate client at a time.
					orbitClient.closeDataSet(current);
				}
			}

			orbitClient.close();
		} catch (Exception err) {
			Message.printError("ThemesManagerStep", err, "Error while get themes");
		}

		// Runs even after an error, so the table shows whatever rows were gathered.
		this.fillTable();
	}

	/**
	 * Call this when you wanna ignore the changed dataset list in this class.
	 * For example when the changed dataset list event is comming from this class
	 * you could ignore it.
	 *
	 * @param b False if you want to ignore the changes.
	 */
	public final void setIgnore(boolean b) {
		// Passing false makes openedDataSet and closedDataSet return without reloading; passing
		// true lets them reload the themes.
		this.ignoreChanges = b;
	}

	/**
	 * Get the dataset name at given row index.
	 *
	 * @param rowIndex The row index.
	 */
	private String getDataSetNameAt(int rowIndex) {
		// Expects an unsorted model index, not a view row.
		return tableModel.getDataSetName(rowIndex);
	}

	/**
	 * Get the toggled available string.
	 *
	 * @param rowIndex The row index.
	 */
	private String getToggledAvailable(int rowIndex) {
		final String oldAvailable = this.tableModel.getAvailable(rowIndex);

		// Only "0" maps to "1". Any other value, including "1", maps to "0".
		if (oldAvailable.equals("0")) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Set the dataset on row index open or not.
	 *
	 * @param newAvailable The new available.
	 * @param name The name.
	 */
	private boolean setDataSetOpen(String newAvailable, String name) {
		try {
			if (newAvailable.equals("1")) {
				Message.print("ThemesManagerStep", "Add dataset with name " + name);

				// A name refused by the license check returns false without opening anything.
				if (StandardDataLicenseTypeRestrictions.checkFileName(name)) {
					final I_DataSet dataSet = wizard.getInventorySuiteClient().openDataSet(name);

					if (dataSet != null) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				// Any value other than "1" closes the dataset in the workspace client and then
				// returns true.
				Message.print("ThemesManagerStep", "Remove dataset with name " + name);
				wizard.getInventorySuiteClient().getOrbitClient().closeDataSet(name);
			}

			return true;
		} catch (Exception err) {
			Message.printError("ThemesManagerStep", err, "Error while save workspace");
			return false;
		}
		
	}

	/**
	 * Notification that this step has been activated. This can be used to reset any dialog steps
	 * on the current wizard page with new information or change the layout for the content
	 * component.
	 */
	@Override
	public final void activatedStep() {
		// Also the help on page is part of the interface.
		//
		wizard.setExtendedHelp(contentPanel);

		// Load themes.
		this.loadThemes();
	}

	/**
	 * Check if the wizard is allowed to proceed from this step to the next.
	 * This method must check if the current step is completed before allowing
	 * the wizard to go to the next step.
	 * <p/>
	 * If false is returned, the wizard assumes that the step could not be completed or
	 * the user adjusted some data on the wrong place and therefore removed all newly collected
	 * data again.
	 *
	 * @return true if the wizard should proceed to the next step, false
	 * to keep the wizard on the current step.
	 */
	@Override
	public final boolean canProceed() {
		return true;
	}

	/**
	 * Receive an event processing by the WizardHolder.processEvent().
	 * Will be called when an event was send to the WizardHolder which
	 * was not trapped by the wizard allocator.
	 * <p/>
	 * In most cases the event will be a command event started by activating
	 * a button in the wizard step.
	 *
	 * @param command  The command string for this event.
	 * @param argument The optional extra argument for this event.
	 */
	@Override
	public final void processEvent(String command, Object argument) {
	}

	/**************************************************************************
	 * MouseListener                                                          *
	 **************************************************************************/
	@Override
	public final void mouseClicked(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			// Right button is handled on pressed, released and clicked alike, so the popup appears
			// whichever event the platform treats as the trigger.
			showPopup(e.getComponent(), e.getX(), e.getY());
		} else if (SwingUtilities.isLeftMouseButton(e) && table == e.getSource()) {

			// Available change
			int column = table.columnAtPoint(e.getPoint());
			if (column == 0) {
				int row = table.rowAtPoint(e.getPoint());
				// The clicked row is a view index in sorted order. The table model is addressed by
				// unsorted index, so every lookup below uses the converted value.
				int unsortedRow = sortedModel.getUnsortedRowIndex(row);

				final String newAvailable = getToggledAvailable(unsortedRow);
				final int finalRowIndex = unsortedRow;
				final String dataSetName = getDataSetNameAt(finalRowIndex);
				final String finalNewAvailable = newAvailable;
				final ThemesManagerStep finalStep = this;

				// Both flags are switched off only around this step's own open or close, so the
				// resulting workspace events do not trigger a reload. Afterwards ignoreChanges is
				// set to true rather than restored to its earlier value.
				this.wizard.getInventorySuiteClient().setIgnoreDataSetList(true);
				this.ignoreChanges = false;
				boolean res = finalStep.setDataSetOpen(finalNewAvailable, dataSetName);
				// The cell changes only when the open or close succeeded. A refused license check
				// or a null dataset leaves the old value shown.
				if (res) {
					finalStep.tableModel.setValueAt(finalNewAvailable, finalRowIndex, 0);
					finalStep.tableModel.setAvailable(finalRowIndex, finalNewAvailable);
					finalStep.table.repaint();
				}
				this.wizard.getInventorySuiteClient().setIgnoreDataSetList(false);
				this.ignoreChanges = true;
			}
		}
	}

	/**
	 * mouseEntered
	 */
	@Override
	public final void mouseEntered(MouseEvent e) {
	}

	/**
	 * mouseExited
	 */
	@Override
	public final void mouseExited(MouseEvent e) {
	}

	/**
	 * Capture mouse events and on right button show the pop up.
	 *
	 * @param e The mouse event.
	 */
	@Override
	public final void mousePressed(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			showPopup(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Capture mouse events and on right button show the pop up.
	 *
	 * @param e The mouse event.
	 */
	@Override
	public final void mouseReleased(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			showPopup(e.getComponent(), e.getX(), e.getY());
		}
	}
	/**************************************************************************/


	/**************************************************************************
	 * I_DataSetListener                                                      *
	 **************************************************************************/
	/**
	 * Changed dataset default implementation.
	 *
	 * @param dataSet The dataset.
	 */
	public final void changedDataSet(I_DataSet dataSet) {
	}

	/**
	 * Closed dataset default implementation.
	 *
	 * @param name Name of the dataset.
	 */
	public final void closedDataSet(String name) {
		// Reloads only while ignoreChanges is true, even though the field's own comment describes
		// the opposite sense. The field starts false, so workspace events are dropped until a
		// click in the available column sets it to true.
		if (!this.ignoreChanges) {
			return;
		}

		loadThemes();
	}

	/**
	 * Closing dataset default implementation.
	 *
	 * @param dataSet The dataset.
	 */
	public final void closingDataSet(I_DataSet dataSet) {
	}

	/**
	 * Copied dataset default implementation.
	 *
	 * @param dataSet, oldDataSet The dataset.
	 */
	public final void copiedDataSet(I_DataSet dataSet, I_DataSet oldDataSet) {
	}

	/**
	 * Opened dataset default implementation.
	 *
	 * @param dataSet
	 */
	public final void openedDataSet(I_DataSet dataSet) {
		// Same rule as closedDataSet: a dataset opened in the workspace client triggers a full
		// reload only while ignoreChanges is true.
		if (!this.ignoreChanges) {
			return;
		}

		loadThemes();
	}
	/**************************************************************************/


	/**************************************************************************
	 * Popup                                                                  *
	 **************************************************************************/
	private void updateMenuState() {
		// With no selection every item is disabled, including delete, archive and unarchive.
		if (table.getSelectedRowCount() == 0) {
			addMenuItem.setEnabled(false);
			removeMenuItem.setEnabled(false);
			editMenuItem.setEnabled(false);
			exportMenuItem.setEnabled(false);
			duplicateMenuItem.setEnabled(false);
			deleteMenuItem.setEnabled(false);
			archiveMenuItem.setEnabled(false);
			unarchiveMenuItem.setEnabled(false);
			convertMenuItem.setEnabled(false);
		} else {

			boolean addEnabled = false;
			boolean removeEnabled = false;
			boolean editEnabled = false;
			boolean exportEnabled = false;
			boolean duplicateEnabled = false;
			boolean convertEnabled = false;

			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {

				// This reads through the table in view order, matching the selected view rows, so
				// no unsorted conversion is needed here.
				final String available = (String) table.getValueAt(rows[i], 0);
				// Any unopened row enables add, and any opened row enables remove, edit and
				// export. For example, selecting one "0" row and one "1" row enables both add and
				// remove.
				if (available.equals("0")) {
					addEnabled = true;
				} else {
					removeEnabled = true;
					editEnabled = true;
					exportEnabled = true;
				}
			}

			// Edit and export need exactly one selected row, which must be open. Duplicate and
			// convert need exactly one row in any state.
			if (rows.length != 1) {
				editEnabled = false;
				exportEnabled = false;
			}

			if (rows.length == 1) {
				duplicateEnabled = true;
				convertEnabled = true;
			}

			addMenuItem.setEnabled(addEnabled);
			removeMenuItem.setEnabled(removeEnabled);
			editMenuItem.setEnabled(editEnabled);
			exportMenuItem.setEnabled(exportEnabled);
			duplicateMenuItem.setEnabled(duplicateEnabled);
			deleteMenuItem.setEnabled(true);
			archiveMenuItem.setEnabled(true);
			unarchiveMenuItem.setEnabled(true);

			// Only the action that fits the current filter is visible: unarchive while archived
			// themes are listed, archive otherwise.
			if (archivedCheckBox.isSelected()) {
				archiveMenuItem.setVisible(false);
				unarchiveMenuItem.setVisible(true);
			} else {
				archiveMenuItem.setVisible(true);
				unarchiveMenuItem.setVisible(false);
			}

			convertMenuItem.setEnabled(convertEnabled);
		}
	}

	/**
	 * Show the pop up menu.
	 *
	 * @param invoker The invoker of the pop up menu.
	 * @param x The x axes.
	 * @param y The y axes.
	 */
	private void showPopup(Component invoker, int x, int y) {
		updateMenuState();
		popupMenu.show(invoker, x, y);
	}

	/**
	 * Archive (or unarchive) the selected themes.
	 * @param archiveSelected True to archive, false to unarchive.
	 */
	private void archiveSelected(boolean archiveSelected) {
		try {
			// We are going to change some existing themes.
			//
			InventorySuiteClient inventorySuiteClient = wizard.getInventorySuiteClient();
			inventorySuiteClient.setInventarisatie(null, null, false);

			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {

				final int selectedRow = rows[i];
				// Each selected view row is converted to its model index before the name is looked
				// up.
				final int unsortedRow = sortedModel.getUnsortedRowIndex(selectedRow);

				final String dataSetName = getDataSetNameAt(unsortedRow);
				Message.print("ThemesManagerStep", "Name dataset : " + dataSetName);

				inventorySuiteClient.getOVFManager().archiveTheme(dataSetName, archiveSelected);
			}

			// After the archive flags change, the default search theme, the theme list, the query
			// list and the map are refreshed before the table is reloaded.
			inventorySuiteClient.getInventarisatiePanel().getZoekPanel().setDefaultTheme();

			inventorySuiteClient.setThemes();
			inventorySuiteClient.getDesktop().getQueryObjectList().clear();
			inventorySuiteClient.repaintMap();

			// Refresh
			loadThemes();
		} catch (Exception err) {
			Message.printError("ThemesManagerStep",err,"Error while archive themes");
		}
	}

	/**************************************************************************/


	/**************************************************************************
	 * ActionListener                                                         *
	 **************************************************************************/
	/**
	 * Get the required attributes.
	 *
	 * @param dataSet The dataset.
	 *
	 * @return The required attributes.
	 */
	private static ThemaAttribuut[] getRequiredAttributes(I_DataSet dataSet) {
		// Returns null when there is no dataset, no model definition, no attribute set, or on
		// error. Returns an empty array when the set has no required attributes.
		if (dataSet == null) {
			return null;
		}

		try {
			final ModelDefinition aimModelDefinition = dataSet.getModelDefinition(InventorySuiteClient.MODEL_ID);

			if (aimModelDefinition == null) {
				return null;
			}

			final AttributeSetDefinition aimAttributeSetDefinition = aimModelDefinition.findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);

			if (aimAttributeSetDefinition == null) {
				return null;
			}

			final ArrayList list = new ArrayList();

			for (int i = 0; i < aimAttributeSetDefinition.size(); i++) {
				final AttributeDefinition attr = aimAttributeSetDefinition.get(i);
				final String name = attr.getName();

				if (!InventorySuiteClient.isRequiredAttribute(name)) {
					continue;
				}

				final String alias = attr.getUserName();
				final String type = attr.getTypeDescription();
				String expression = attr.getExpression();

				// Remove the ()
				if (expression != null) {
					// Every "()" is removed, so "now()" becomes "now".
					expression = expression.replace("()", "");
				}

				final AttributeValueList valueList = attr.getAllowedValues();
				final AttributeValueListProvider provider = attr.getAllowedValuesProvider();
				// Every copied attribute is built with the flag set to true and the value "add".
				final ThemaAttribuut attribuut = new ThemaAttribuut(name, alias, type, true, expression, valueList, provider, "add");

				list.add(attribuut);
			}

			return (ThemaAttribuut[]) list.toArray(new ThemaAttribuut[0]);
		} catch (Exception err) {
			Message.printError("ThemesManagerStep", err, "Error get list attributes");
		}

		return null;
	}

	/**
	 * Dispatches on the identity of the event source. Each menu item, the refresh button and the
	 * checkbox has its own branch.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (refreshButton == e.getSource()) {
			loadThemes();
		} else if (addMenuItem == e.getSource()) {
			final ThemesManagerStep finalStep = this;
			int[] rows = table.getSelectedRows();

			for (int i = 0; i < rows.length; i++) {
				final int selectedRow = rows[i];
				final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
				final String newAvailable = finalStep.getToggledAvailable(unsortedRow);
				final int finalRowIndex = unsortedRow;

				// Only rows currently "0" are opened. The return value is ignored, and the reload
				// below shows the real state.
				if (!newAvailable.equals("0")) {
					final String dataSetName = finalStep.getDataSetNameAt(finalRowIndex);
					finalStep.setDataSetOpen(newAvailable, dataSetName);
				}
			}

			finalStep.loadThemes();
		} else if (removeMenuItem == e.getSource()) {
			final ThemesManagerStep finalStep = this;
			int[] rows = table.getSelectedRows();

			for (int i = 0; i < rows.length; i++) {
				final int selectedRow = rows[i];
				final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
				final String newAvailable = finalStep.getToggledAvailable(unsortedRow);
				final int finalRowIndex = unsortedRow;

				// Only rows currently open are closed. The reload afterwards rebuilds every row
				// from the workspace.
				if (!newAvailable.equals("1")) {
					final String dataSetName = finalStep.getDataSetNameAt(finalRowIndex);
					finalStep.setDataSetOpen(newAvailable, dataSetName);
				}
			}

			finalStep.loadThemes();
		} else if (editMenuItem == e.getSource()) {
			try {
				final ThemesManagerStep finalStep = this;
				final int selectedRow = finalStep.table.getSelectedRow();

				// getSelectedRow returns -1 when nothing is selected.
				if (selectedRow < 0) {
					return;
				}

				final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
				final String dataSetName = finalStep.getDataSetNameAt(unsortedRow);
				final InventorySuiteClient inventorySuiteClient = wizard.getInventorySuiteClient();
				final DataSetList dataSetList = inventorySuiteClient.getDesktop().getDataSetList();
				final DataSetItem item = dataSetList.find(dataSetName);

				if (item == null) {
					return;
				}

				dataSetList.setSelected(item);
				item.setVisible(true);
				dataSetList.refreshDisplay();
				inventorySuiteClient.getApplication().doAction("showDataSetStructureWindow", new Object[0]);
			} catch (Exception err) {
				Message.printError("ThemesManagerStep", err, "Error while edit theme");
			}
		} else if (exportMenuItem == e.getSource()) {
			final ThemesManagerStep finalStep = this;
			// The selected row is read before the wizard is finished and is then used to find the
			// dataset to export.
			final int selectedRow = finalStep.table.getSelectedRow();

			if (selectedRow < 0) {
				return;
			}

			// Finish wizard.
			finalStep.wizard.finish();

			final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
			final String dataSetName = finalStep.getDataSetNameAt(unsortedRow);

			// Set the active dataset.
			finalStep.wizard.getInventorySuiteClient().getClientManager().setActiveDataSetName(dataSetName);

			// We export the documents,point clouds and snapshots.
			finalStep.wizard.getInventorySuiteClient().getExportWizard().setExportSnapshotsAndDocumentsAndPointclouds(true);

			// The order matters here: the active dataset and the export flag are set before the
			// export wizard is activated.
			finalStep.wizard.getInventorySuiteClient().activateWizard(InventorySuiteClient.WIZARD_EXPORT_THEME);
		} else if (duplicateMenuItem == e.getSource()) {
			try {
				final ThemesManagerStep finalStep = this;
				final int selectedRow = finalStep.table.getSelectedRow();

				if (selectedRow < 0) {
					return;
				}

				// Finish wizard.
				finalStep.wizard.finish();

				final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
				final int finalRow = unsortedRow;
				final String userName = finalStep.tableModel.getDataSetUserName(finalRow);
				// The new theme takes the source's user name plus " New", so "Roads" becomes
				// "Roads New". Spatial type and CRS come from the table row.
				final String name = userName + " New";
				final int finalRow1 = unsortedRow;
				final String spatialType = finalStep.tableModel.getSpatialType(finalRow1);
				final int finalRow2 = unsortedRow;
				final String crs = finalStep.tableModel.getCRS(finalRow2);

				// A separate client opens the source dataset only to read its attribute
				// definitions. It is closed before makeTheme is called.
				final I_OrbitClient orbitClient = OrbitClientFactory.create();

				orbitClient.open();

				final String dataSetName = finalStep.getDataSetNameAt(unsortedRow);
				final ThemaAttribuut[] requiredAttributes;

				try {
					final I_DataSet dataSet = orbitClient.openDataSet(dataSetName);
					requiredAttributes = getRequiredAttributes(dataSet);

					orbitClient.closeDataSet(dataSetName);
				} finally {
					orbitClient.close();
				}

				// requiredAttributes can be null when the source definitions could not be read,
				// and it is passed on unchanged.
				finalStep.wizard.getInventorySuiteClient().makeTheme(name, spatialType, crs, requiredAttributes);
			} catch (Exception err) {
				Message.printError("ThemesManagerStep", err, "Error while create new theme");
			}
		} else if (deleteMenuItem == e.getSource()) {
			final String title = Settings.getLanguage("inventory_suite.themes.manager.wizard.step.confirm.title", "Delete Themes");
			final String message = Settings.getLanguage("inventory_suite.themes.manager.wizard.step.confirm.message", "You are about to delete the selected Themes.");
			final int val = MessageDialog.showQuestionDialog(null, message, title, 2);

			// Only Yes (1) proceeds with deletion; No, Cancel and closing abort.
			if (val != 1) {
				return;
			}

			try {
				final ThemesManagerStep finalStep = this;
				final InventorySuiteClient inventorySuiteClient = wizard.getInventorySuiteClient();

				// We are going to change some existing themes.
				//
				inventorySuiteClient.setInventarisatie(null, null, false);
				final I_OrbitClient orbitClient = OrbitClientFactory.create();

				orbitClient.open();

				int[] rows = finalStep.table.getSelectedRows();

				for (int i = 0; i < rows.length; i++) {
					final int selectedRow = rows[i];
					final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
					final String dataSetName = finalStep.getDataSetNameAt(unsortedRow);

					Message.print("ThemesManagerStep", "Name dataset : " + dataSetName);
					// The dataset is closed in the workspace first, then opened in the separate
					// client to look up its theme.
					finalStep.setDataSetOpen("0", dataSetName);

					final I_DataSet dataSet = orbitClient.openDataSet(dataSetName);

					if (dataSet != null) {
						final String theme = inventorySuiteClient.getTheme(dataSetName);

						Message.print("ThemesManagerStep", "Name theme : " + theme);

						// A dataset without a theme ends the whole action at once. Later selected
						// rows are not processed and the list is not reloaded.
						if (theme == null) {
							orbitClient.close();
							return;
						}

						final String ovfThemeName = theme;

						// The theme's data is removed before the theme itself. The dataset and its
						// folder are removed only if removeTheme reports success.
						inventorySuiteClient.removeAllDataTheme(theme, dataSetName);

						final boolean removed = inventorySuiteClient.removeTheme(theme, dataSetName, ovfThemeName);

						Message.print("ThemesManagerStep", "Theme is removed ? " + removed);

						if (removed) {
							inventorySuiteClient.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
							inventorySuiteClient.removeDataSet(dataSetName);
							inventorySuiteClient.setThemes();
							inventorySuiteClient.removeDataFolder(theme);
							inventorySuiteClient.getDesktop().getQueryObjectList().clear();
							inventorySuiteClient.repaintMap();
						}
					}
				}

				orbitClient.close();

				// Refresh
				finalStep.loadThemes();
			} catch (Exception err) {
				Message.printError("ThemesManagerStep", err, "Error while delete themes");
			}
		} else if (this.archiveMenuItem == e.getSource()) {
			archiveSelected(true);
		} else if (this.unarchiveMenuItem == e.getSource()) {
			archiveSelected(false);
		} else if (this.convertMenuItem == e.getSource()) {
			final ThemesManagerStep finalStep = this;
			final int selectedRow = finalStep.table.getSelectedRow();

			// Conversion needs a selected row and a theme for that dataset. Otherwise nothing
			// happens and no message is shown.
			if (selectedRow >= 0) {
				final int unsortedRow = finalStep.sortedModel.getUnsortedRowIndex(selectedRow);
				final String dataSetName = finalStep.getDataSetNameAt(unsortedRow);

				Message.print("ThemesManagerStep", "Dataset name : " + dataSetName);

				final InventorySuiteClient inventorySuiteClient = wizard.getInventorySuiteClient();
				final String finalName = inventorySuiteClient.getTheme(dataSetName);

				Message.print("ThemesManagerStep", "Name theme : " + finalName);

				if (finalName != null) {
					final String directory = inventorySuiteClient.getPathFile(finalName);

					Message.print("ThemesManagerStep", "Directory theme : " + directory);

					// Convert point cloud.
					ConvertPointCloudToObject.setPointCloudDirectory(dataSetName, directory);
				}
			}
		} else if (this.archivedCheckBox == e.getSource()) {
			fillTable();
		}
	}
	/**************************************************************************/


	/**************************************************************************
	 * KeyListener                                                            *
	 **************************************************************************/

	@Override
	public final void keyPressed(KeyEvent e) {
		// The filter is applied only when Enter is pressed, not while typing.
		if (e.getSource() == searchField && e.getKeyChar() == '\n') {
			fillTable();
		}
	}

	@Override
	public final void keyReleased(KeyEvent e) {
	}

	@Override
	public final void keyTyped(KeyEvent e) {
	}
	/**************************************************************************/


	/**************************************************************************
	 * SortedTableModel.SortListener                                          *
	 **************************************************************************/
	@Override
	public final void afterSort(int column) {
		// Sorting reorders view rows, so any selection would point at different themes and is
		// dropped.
		table.clearSelection();
		table.revalidate();
		table.repaint();
	}

	@Override
	public final void beforeSort(int column) {

	}

	@Override
	public final void afterOneClickOnHeaderColumn(int column) {
		table.clearSelection();
		table.revalidate();
		table.repaint();
	}

	/**************************************************************************
	 * ItemListener                                                           *
	 **************************************************************************/
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// A change of selection fires DESELECTED for the old item and SELECTED for the new one.
		// Only SELECTED is handled, so the themes load once per change.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}

		if (e.getSource() == locationComboBox) {
			final Object item = locationComboBox.getSelectedItem();

			if (item == null) {
				return;
			}

			final ItemHolder holder = (ItemHolder) item;
			// The holder's object is the location from element 0 of the themes file location
			// entry.
			final String location = (String) holder.getObject();

			wizard.getInventorySuiteClient().setPathThemesFileLocation(location);

			// Refresh
			loadThemes();
		}
	}
}
