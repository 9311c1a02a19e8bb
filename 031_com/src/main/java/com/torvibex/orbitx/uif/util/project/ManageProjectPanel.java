package com.torvibex.orbitx.uif.util.project;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener2;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.JScrollMenu;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.RecentItemsManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class creates a combo box panel with the active datasets and a project
 * menu.
 * 
 */
public class ManageProjectPanel implements I_DataSetListener2,
		DataSetList.Listener, RecentItemsManager.Listener, ActionListener,
		ItemListener, KeyListener {
	// Manage Project Manager
	private IManageProject projectManager;
	// desktop
	private UIFDesktop desktop;
	// project folder
	private String projectFolder;
	// dataset spatial type filter
	private ArrayList<String> spatialTypeFilter;
	// used to select dataset when no dataset is found
	private String selectLabel;
	// main panel
	private JPanel mainPanel;
	// combobox with datasets
	private JComboBox dataSetComboBox;
	// menuitems and panels
	private FileOptionsMenuSideBar fileOptionsSideBar;
	// the name of the file
	private JTextField projectNameField;
	// new, close, delete and open location menuitems
	private JMenuItem newMenuItem, closeMenuItem, deleteMenuItem,
			openLocationMenuItem;
	// open project menu (more complicated)
	private JScrollMenu openMenu;
	// project label textfield
	private JTextField labelField;
	// open lists (projects, layouts) manager
	private OpenListManager openListManager;
	// open recent menu
	private JScrollMenu openRecentMenu;
	// recent item manager
	private RecentItemsManager recentItemsManager;

	// syncronize combobox listener with code execution (prevents recursive
	// calls)
	private boolean updating = false;

	public ManageProjectPanel(final UIFDesktop desktop,
			IManageProject projectManager, String projectFolder,
			ArrayList<String> spatialTypeFilter, String selectLabel) {
		this(desktop, projectManager, projectFolder, spatialTypeFilter,
				selectLabel, false, null);
	}

	/**
	 * Creates a combo box panel with the active datasets. When isSideBar is
	 * true, the file browser panel and the label field are left out.
	 */
	public ManageProjectPanel(final UIFDesktop desktop,
			IManageProject projectManager, String projectFolder,
			ArrayList<String> spatialTypeFilter, String selectLabel,
			boolean isSideBar, String title) {
		this.desktop = desktop;
		this.projectManager = projectManager;
		this.projectFolder = projectFolder;

		// A null filter is replaced with a one-entry default list, so isProjectDataSet always
		// receives a non-null filter from this panel.
		if (spatialTypeFilter == null) {
			this.spatialTypeFilter = new ArrayList<String>();
			this.spatialTypeFilter.add("70");
		} else {
			this.spatialTypeFilter = spatialTypeFilter;
		}

		if (selectLabel == null) {
			this.selectLabel = Settings
					.getLanguage("uif.manage.project.panel.label.select",
							"Select Point Cloud dataset");
		} else {
			this.selectLabel = selectLabel;
		}

		String panelTitle = title;
		final ManageProjectPanel panel = this;

		// components of the combo box panel
		dataSetComboBox = OrbitComponents
				.createComboBox(new DefaultComboBoxModel());
		dataSetComboBox.addItemListener(panel);

		OMenuButton newProjectMenu = OrbitLookAndFeel
				.createOptionsMenuButton();

		fileOptionsSideBar = new FileOptionsMenuSideBar(newProjectMenu);

		projectNameField = fileOptionsSideBar.getTextFieldNotEditable();

		// new menuitem
		newMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage(
				"uif.manage.project.panel.menu.item.new",
				"New Project"));
		newMenuItem.addActionListener(panel);
		newProjectMenu.add(newMenuItem);

		// open project menu
		openMenu = new JScrollMenu(
				Settings.getLanguage("uif.manage.project.panel.menu.item.open",
						"Open Project"));
		openListManager = new OpenListManager(panel);
		openListManager.addManagedPopup(openMenu.getPopupMenu());
		newProjectMenu.add(openMenu);

		// open recent menu
		recentItemsManager = new RecentItemsManager(projectFolder, 10, false);
		openRecentMenu = new JScrollMenu(Settings.getLanguage(
				"uif.manage.project.panel.menu.item.open.recent",
				"Open Recent"));
		newProjectMenu.add(openRecentMenu);
		recentItemsManager.addManagedPopup(openRecentMenu.getPopupMenu());
		recentItemsManager.addListener(panel);

		// close menuitem
		closeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage(
				"uif.manage.project.panel.menu.item.close",
				"Close Project"));
		closeMenuItem.addActionListener(panel);
		newProjectMenu.add(closeMenuItem);

		// delete menuitem
		deleteMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage(
				"uif.manage.project.panel.menu.item.delete",
				"Delete Project"));
		deleteMenuItem.addActionListener(panel);
		newProjectMenu.add(deleteMenuItem);

		// open location menuitem (only shown in debug mode)
		openLocationMenuItem = OrbitComponents.createMenuItem(Settings
				.getLanguage(
						"uif.manage.project.panel.menu.item.open_location",
						"Open Location"));
		openLocationMenuItem.addActionListener(panel);
		// The Open Location item is added only when either of the two debug settings parses as
		// true. It still exists and takes part in enabling when it is not shown.
		boolean isFirstDebugEnabled = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN, "false"), false);
		boolean isSecondDebugEnabled = Numbers.getBoolean(Settings.get(Settings.DEBUG_KAREN, "false"), false);
		if (isFirstDebugEnabled || isSecondDebugEnabled) {
			newProjectMenu.add(openLocationMenuItem);
		}

		// project label textfield
		labelField = OrbitComponents.createTextField();
		OrbitLookAndFeel.setFixedWideWidth(labelField);
		labelField
				.setToolTipText(Settings
						.getLanguage("uif.manage.project.panel.textfield.label.tooltip",
								"Enter a label of the project"));
		labelField.addKeyListener(panel);


		JPanel projectPanel = OrbitLookAndFeel.createSideBarPanel();
		projectPanel.setLayout(new VerticalLayout(0, 0.5f));

		projectPanel.add(dataSetComboBox,
				VerticalLayout.place(0, true, true));

		// add menu items
		if (!isSideBar) {
			projectPanel.add(
					fileOptionsSideBar.getBrowserPanel(), VerticalLayout
							.place(5));
		}

		if (!isSideBar) {
			projectPanel.add(
					labelField, VerticalLayout
							.place(5));
		}

		this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));

		if (panelTitle == null) {
			panelTitle = OrbitNaming.getTextProject();
		}
		JComponent titledProjectPanel = OrbitLookAndFeel
				.createSideBarTitledPanel(panelTitle,
						new JComponent[] { projectPanel });

		this.mainPanel.add(titledProjectPanel,
				VerticalLayout.place(0, true));

		// fill the combo box panel
		fillComboBox();
		enabledMenuItems(false);
		desktop.getDataSetList().addListener(panel);
	}

	/**
	 * Returns the combo box panel.
	 */
	public JComponent getComponent() {
		return this.mainPanel;
	}

	/**
	 * Returns the dataset list from the desktop.
	 */
	private DataSetList getDataSetList() {
		DataSetList res = desktop.getDataSetList();

		return res;
	}

	/**
	 * Updates the open list manager
	 */
	public void updateOpenListManager() {
		this.openListManager.createList();
	}

	/**
	 * Adds project to the recent manager.
	 * 
	 * @param projectFile
	 */
	public void addProjectToRecentManager(String projectFile) {
		this.recentItemsManager.touchItem(projectFile);
	}

	/**
	 * Removes project from the recent manager
	 * 
	 * @param projectFile
	 */
	public void removeProjectFromRecentManager(String projectFile) {
		this.recentItemsManager.removeItem(projectFile);
	}

	/**
	 * Updates the project name
	 */
	public void setTextFieldNameProject(String projectFile) {
		// name textfield
		if (projectFile == null) {
			projectNameField.setText("");
		} else {
			projectNameField.setText(projectFile);
		}
		// label textfield
		ManageProjectPanel panel = this;
		String userText = panel.getLabelProject();

		if (userText == null) {
			// The label field is refilled from the project manager on every name update, and a
			// null label shows as empty text.
			panel.labelField.setText("");
		} else {
			panel.labelField.setText(userText);
		}
	}

	/**
	 * Determines when to enable jcombobox and menuitems (as soon there is an
	 * active dataset) and when to disable.
	 */
	public void enabledMenuItems(boolean isBusy) {
		// true disables everything while an operation runs. false recomputes each item from the
		// current state: New needs a selected dataset, Open needs project files for it, Open
		// Recent needs recent entries, and the rest need an open project.
		if (isBusy) {
			dataSetComboBox.setEnabled(false);
			projectNameField.setEnabled(false);
			newMenuItem.setEnabled(false);
			openMenu.setEnabled(false);
			closeMenuItem.setEnabled(false);
			openRecentMenu.setEnabled(false);
			deleteMenuItem.setEnabled(false);
			openLocationMenuItem.setEnabled(false);
			labelField.setEnabled(false);
		} else {
			dataSetComboBox.setEnabled(true);
			if (getSelectedDataSetFileName() != null) {
				newMenuItem.setEnabled(true);
			} else {
				newMenuItem.setEnabled(false);
			}
			ArrayList<OpenProject> projectFiles = getProjectFiles();
			if (projectFiles.size() > 0) {
				openMenu.setEnabled(true);
			} else {
				openMenu.setEnabled(false);
			}
			if (recentItemsManager.getRecentItems().length == 0) {
				openRecentMenu.setEnabled(false);
			} else {
				openRecentMenu.setEnabled(true);
			}
			if (!hasProject()) {
				projectNameField.setEnabled(false);
				closeMenuItem.setEnabled(false);
				deleteMenuItem.setEnabled(false);
				openLocationMenuItem.setEnabled(false);
				labelField.setEnabled(false);
			} else {
				projectNameField.setEnabled(true);
				closeMenuItem.setEnabled(true);
				deleteMenuItem.setEnabled(true);
				openLocationMenuItem.setEnabled(true);
				labelField.setEnabled(true);
			}
		}
	}

	/**
	 * Does two things:
	 * 
	 * 1. make sure that combo box contains all available datasets that have a
	 * certain spatial feature (types)
	 * 
	 * 2. make sure that if datasetname is known, the correct dataset (based on
	 * name) is selected from the combobox. One of the later actions will cause
	 * a recursive method call. This is prevented by the internal 'updating'
	 * variable
	 */
	private void fillComboBox() {
		try {
			// While updating is true, itemStateChanged returns at once, so the item events fired
			// by clearing, refilling and reselecting the model never reach openProjectWithDataSet.
			// Both the normal path and the catch block reset it, so an error does not leave the
			// listener muted.
			updating = true;
			// The selected dataset name has to be read before the model is cleared, because
			// removeAllElements drops the selection and it could not be recovered afterwards.
			String datasetName = getSelectedDataSetFileName();

			if (datasetName != null) {
				Message.print("ManageProjectPanel",
						"Selected datasetname : " + datasetName);
			}

			// reset the combo box
			DefaultComboBoxModel model = ((DefaultComboBoxModel) dataSetComboBox
					.getModel());
			// first remove all elements
			model.removeAllElements();

			// get list
			DataSetList list = getDataSetList();

			// add selectLabel
			model.addElement(new ItemHolder(null, selectLabel));

			List<DataSetItem> dataSets = list.getItems();

			// iterate over all datasets
			for (int i = 0; i < dataSets.size(); i++) {
				I_DataSet ds = dataSets.get(i).getDataSet();

				if (ManageProjectPanel.isProjectDataSet(spatialTypeFilter,
						projectManager.getBlackListDataSets(), ds)) {
					String datasetTitle = ds.getDataSetName();
					String label = datasetTitle;
					DataSetDescription dd = ds.getDataSetDescription();
					if (dd == null) {
						File f = new File(datasetTitle);
						label = f.getName();
					} else {
						String userName = dd.getUserName();
						// The label shown is the description's user name when present, otherwise
						// the file part of the dataset path. For example, "/data/scan.las" shows
						// as "scan.las".
						if (userName == null) {
							File f = new File(datasetTitle);
							label = f.getName();
						} else {
							label = userName;
						}
					}
					model.addElement(new ItemHolder(ds, label));
				}
			}

			// when the name of the previously selected dataset is known,
			// select it again; if it is no longer in the combo box, the
			// project is cleared
			if (datasetName != null) {
				// After the refill, the model selects the first element added, which is the
				// select-label row. A previously chosen dataset is selected again here by absolute
				// path. If it is gone, the project is cleared directly, since the muted listener
				// would not do it.
				selectDataSetByPath(datasetName);
			}
			updating = false;
		} catch (Exception e) {
			Message.printError("ManageProjectPanel", e, "Error while fill combobox with datasets.");
			updating = false;
		}
	}

	/**
	 * Returns true if and only if (1) and (2) are true:
	 * 
	 * (1) if the dataset is not on the black list.
	 * 
	 * (2) if the dataset adheres to the given list of spatial types
	 */
	public static boolean isProjectDataSet(
			ArrayList<String> spatialTypeFilter, ArrayList<String> blackList,
			I_DataSet ds) {

		if (ds == null) {
			return false;
		}

		// Closed datasets are left out even when their type matches, so the combo box only lists
		// usable datasets.
		if (ds.isClosed()) {
			return false;
		}

		if (blackList != null) {
			// Blacklist entries are matched on File.getPath, which only normalizes separators. For
			// example, "C:/d/x.las" equals "C:\d\x.las" on Windows, but a relative entry never
			// matches an absolute dataset name.
			File f1 = new File(ds.getDataSetName());
			for (int i = 0; i < blackList.size(); i++) {
				File f2 = new File(blackList.get(i));
				if (f1.getPath().equals(f2.getPath())) {
					return false;
				}
			}
		}

		// The spatial type is turned into a string because the filter holds strings.
		// spatialTypeFilter must be non-null here, since contains is called on it without a check.
		String cat = "" + DataSetDescription.getSpatialType(ds);

		if (spatialTypeFilter.contains(cat)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the currently selected {@link I_DataSet} from the combo box panel
	 * if present, null otherwise.
	 * 
	 * @return the {@link I_DataSet}
	 */
	public I_DataSet getSelectedDataSet() {
		Object item = dataSetComboBox.getSelectedItem();

		if (item != null) {
			ItemHolder itemholder = (ItemHolder) item;
			Object obj = itemholder.getObject();
			if (obj != null) {
				I_DataSet ds = (I_DataSet) obj;
				return ds;
			}
		}

		return null;
	}

	/**
	 * Returns the file name of the selected dataset
	 */
	private String getSelectedDataSetFileName() {
		I_DataSet ds = getSelectedDataSet();

		if (ds != null) {
			return ds.getDataSetName();
		} else {
			return null;
		}
	}

	/**
	 * Selects dataset in combobox based on parsed filename; clears the project
	 * when no matching dataset is found
	 * 
	 * filepath : absolute path dataset on disk
	 */
	private void selectDataSetByPath(String datasetName) {
		// Both sides are compared as absolute paths, so a relative dataset name resolves against
		// the working directory before matching. For example, "data/a.las" matches
		// "/home/u/data/a.las" when the working directory is "/home/u".
		String lookFor = new File(datasetName).getAbsolutePath();

		boolean isFound = false;

		int nr = dataSetComboBox.getItemCount();
		for (int i = 0; i < nr; i++) {
			ItemHolder ih = (ItemHolder) dataSetComboBox.getItemAt(i);
			if (ih.getObject() != null) {
				I_DataSet ds = (I_DataSet) ih.getObject();
				String datasetTitle = ds.getDataSetName();
				File f = new File(datasetTitle);
				String p = f.getAbsolutePath();
				if (p.equals(lookFor)) {
					isFound = true;
					// select index
					dataSetComboBox.setSelectedIndex(i);
					break;
				}
			}
		}
		if (isFound == false) {
			openProjectWithDataSet(null);
		}
	}

	/**
	 * Selects active dataset in combo box
	 */
	public void selectDataSetInComboBox() {
		String datasetName = getSelectedDataSetName();
		if (datasetName != null) {
			selectDataSetByPath(datasetName);
		}
	}

	/**
	 * Deselects any dataset from the combobox
	 */
	public void deselectDataSetInComboBox() {
		// Index 0 always holds the select label with a null object. Choosing it makes
		// itemStateChanged call openProjectWithDataSet(null), unless it is already selected or
		// updating is set.
		dataSetComboBox.setSelectedIndex(0);
	}

	/**
	 * Selects the only dataset when nothing is selected and the combo box
	 * holds exactly one dataset
	 */
	public void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
		// An item count of 2 means the label row plus exactly one dataset, for example [label,
		// scan.las]. With more datasets the choice is left to the user.
		if (dataSetComboBox.getSelectedIndex() == 0
				&& dataSetComboBox.getItemCount() == 2) {
			Message.print("ManageProjectPanel", "Select first dataset via project-based combobox");
			dataSetComboBox.setSelectedIndex(1);
		}
	}

	/**
	 * Overridden from ActionListener Called when menuitem is clicked
	 * 
	 * @param ae
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		ManageProjectPanel panel = this;

		// new item is clicked
		if (ae.getSource() == panel.newMenuItem) {
			// call method
			projectManager.newMenuAction();
		}
		// close item is clicked
		else if (ae.getSource() == panel.closeMenuItem) {
			// call method
			projectManager.closeMenuAction();
		}
		// delete item is clicked
		else if (ae.getSource() == panel.deleteMenuItem) {
			// call method
			projectManager.deleteMenuAction();
		}
		// open location is clicked
		else if (ae.getSource() == panel.openLocationMenuItem) {
			File projectFile = projectManager.getProjectFile();
			if (projectFile == null) {
				return;
			}
			// Nothing happens when there is no project file or it no longer exists on disk.
			// Otherwise its parent folder is opened in the system file browser.
			if (!projectFile.exists()) {
				return;
			}

			// Desktop support varies by platform, and getDesktop or open can throw. Any failure is
			// only logged.
			try {
				Desktop d = java.awt.Desktop.getDesktop();
				d.open(projectFile.getParentFile());
			} catch (Exception e) {
				Message.printError("ManageProjectPanel", e, "Error while open file location");
				return;
			}

		}
	}

	/**
	 * overridden method from {@link DataSetList.Listener}
	 * 
	 * @param list
	 * @param index
	 * @param item
	 */
	@Override
	public void changedItem(DataSetList list, int index, DataSetListItem item) {
	}

	@Override
	public void changedItems(DataSetList list) {
		// Any change to the dataset list rebuilds the combo box while keeping the current
		// selection where possible. The other list events do not affect the panel.
		fillComboBox();
	}

	@Override
	public void changedRecordableItem(DataSetList list, DataSetListItem item) {
	}

	@Override
	public void changedPrimaryItem(DataSetList list, DataSetListItem item) {
	}

	@Override
	public void changedSelectedItem(DataSetList list, DataSetListItem item) {
	}

	@Override
	public void moved(DataSetList list, DataSetListItem item) {
	}

	@Override
	public void save(DataSetList list, DataSetListItem item) {
	}

	@Override
	public void showContextMenu(DataSetList list, DataSetListItem item,
			Component activator, int x, int y) {
	}

	/**
	 * Overridden from {@link RecentItemsManager.Listener} Method invoked when
	 * recent item is selected
	 */
	@Override
	public void recentItemSelected(RecentItemsManager manager, String recentItem) {
		// project is selected in recent manager
		if (manager == recentItemsManager) {

			try {
				// use the path to load the project
				// first check if project exists in the first place
				File projectFile = checkProjectFile(recentItem);
				// A recent entry whose project file cannot be found is removed from the list. The
				// menus are then recomputed so Open Recent is disabled once the list becomes
				// empty.
				if (projectFile == null) {
					Message.print("ManageProjectPanel", "Can't open this recent project");
					// remove the project from this manager
					removeProjectFromRecentManager(recentItem);
					enabledMenuItems(false);
					Message.print("ManageProjectPanel", "Can't open this recent project!");
					String dialogMessage = Settings
							.getLanguage(
									"uif.manage.project.panel.recent.dialog.message",
									"Can't open this recent project!");
					String dialogTitle = Settings
							.getLanguage(
									"uif.manage.project.panel.open.list.dialog.title",
									"Open project");
					MessageDialog.showInfoDialog(this.getComponent(),
							dialogMessage, dialogTitle);
					return;
				}

				// second check if project is open
				boolean isOpen = isProjectFileOpen(projectFile);
				if (isOpen) {
					Message.print("ManageProjectPanel", "Project already open!");
					String dialogMessage = Settings
							.getLanguage(
									"uif.manage.project.panel.open.list.dialog.message",
									"Project already open!");
					String dialogTitle = Settings
							.getLanguage(
									"uif.manage.project.panel.open.list.dialog.title",
									"Open project");
					MessageDialog.showInfoDialog(this.getComponent(),
							dialogMessage, dialogTitle);
					return;
				}

				// third, if both conditions are fine, open the project
				openProject(projectFile);
				// select default dataset in combo box
				selectDataSetInComboBox();
				// update open list manager
				updateOpenListManager();
				// enable/disable menuitems
				enabledMenuItems(false);
			} catch (Exception e) {
				Message.printError("ManageProjectPanel", e, "Error while open recent item");
				return;
			}

		}
	}

	/**
	 * Overridden from {@link RecentItemsManager.Listener} Method invoked when
	 * recent items have changed
	 */
	@Override
	public void recentItemsChanged(RecentItemsManager manager) {
		// does nothing here
	}

	/**
	 * Overridden from ItemListener Method (callback) invoked when selection of
	 * combo box changes (from another dataset to another dataset)
	 */
	@Override
	public void itemStateChanged(ItemEvent ie) {
		if (updating == true) {
			return;
		}

		// A selection change fires DESELECTED for the old item and SELECTED for the new one.
		// Acting only on SELECTED keeps the project from being opened twice per change.
		if (ie.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}

		if (ie.getSource() == dataSetComboBox) {
			Object item = dataSetComboBox.getSelectedItem();

			if (item == null) {
				return;
			}

			ItemHolder ih = ((ItemHolder) item);
			Object obj = ih.getObject();
			// A null object marks the select-label row, so picking it clears the project instead
			// of opening one.
			if (obj == null) {
				Message.print("ManageProjectPanel", "Clear project");
				openProjectWithDataSet(null);
				return;
			} else {
				I_DataSet newDs = (I_DataSet) obj;
				Message.print("ManageProjectPanel", "Set project : " + newDs.getDataSetName());
				openProjectWithDataSet(newDs);
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent ke) {
	}

	@Override
	public void keyReleased(KeyEvent ke) {
		if (labelField == ke.getSource()) {
			String text = labelField.getText();
			// The label is written on every key release, so each keystroke reaches the project
			// manager and there is no separate commit step.
			writeLabelProject(text);
		}
	}

	@Override
	public void keyTyped(KeyEvent ke) {
	}

	@Override
	public void closingDataSet(I_DataSet ds) {
	}

	/**
	 * Set group name for dataset (based on current project) when a dataset is
	 * open
	 */
	@Override
	public void openedDataSet(I_DataSet ds) {
		if (ds == null) {
			return;
		}

		if (hasProject() == false) {
			return;
		}

		// The result holds the group name at index 0 and the project file at index 1. The group
		// name is applied only when that project file is open.
		Object[] result = ManageProjectUtils.findProjectFile(ds.getDataSetName());
		if (result == null) {
			return;
		}

		File projectFile = (File) result[1];

		// TEST IF PROJECT FOR DATASET IS OPEN!!!
		if (isProjectFileOpen(projectFile)) {
			DataSetList dsl = desktop.getDataSetList();
			DataSetItem dsi = dsl.find(ds);
			if (dsi != null) {
				String group = (String) result[0];
				Message.print("ManageProjectPanel",
						"Set group name '" + group + "' to the dataset '"
								+ ds.getDataSetName() + "'");
				dsi.setGroupName(group);
			}
		}
	}

	public boolean hasProject() {
		return this.projectManager.hasProject();
	}

	public boolean isProjectFileOpen(File projectFile) {
		return this.projectManager.isProjectFileOpen(projectFile);
	}

	public ArrayList<OpenProject> getProjectFiles() {
		return projectManager.getProjectFiles(getSelectedDataSetFileName());
	}

	public File checkProjectFile(String recentItem) {
		return this.projectManager.checkProjectFile(recentItem);
	}

	public void openProject(File projectFile) {
		this.projectManager.openProject(projectFile);
	}

	public void openProjectWithDataSet(I_DataSet ds) {
		this.projectManager.openProjectWithDataSet(ds);
	}

	public String getSelectedDataSetName() {
		return this.projectManager.getSelectedDataSetName();
	}

	public String getLabelProject() {
		return this.projectManager.getLabelProject();
	}

	public void writeLabelProject(String text) {
		this.projectManager.writeLabelProject(text);
	}

}
