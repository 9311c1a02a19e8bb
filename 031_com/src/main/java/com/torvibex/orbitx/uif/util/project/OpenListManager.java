package com.torvibex.orbitx.uif.util.project;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Fills the open menus of a {@link ManageProjectPanel} with the projects of the selected data set
 * and opens the project chosen.
 */
public class OpenListManager implements ActionListener {

	private final ManageProjectPanel panel;
	private List<OpenProject> projects = new ArrayList<OpenProject>();
	private final List<JPopupMenu> managedPopups = new ArrayList<JPopupMenu>();
	/** The project file of each menu item (refilled on every rebuild). */
	private final Map<JMenuItem, File> fileByItem = new HashMap<JMenuItem, File>();

	/**
	 * @param panel the panel whose projects are listed
	 */
	public OpenListManager(ManageProjectPanel panel) {
		this.panel = panel;
	}

	/**
	 * @param menu a popup menu to fill with the projects (registered once)
	 */
	public void addManagedPopup(JPopupMenu menu) {
		if (menu != null && !managedPopups.contains(menu)) {
			managedPopups.add(menu);
		}
	}

	/**
	 * Read the projects of the selected data set again and rebuild the menus.
	 */
	public void createList() {
		projects = panel.getProjectFiles();
		for (JPopupMenu menu : managedPopups) {
			updatePopup(menu);
		}
	}

	/**
	 * Rebuild a menu: one item per project, the open one in bold.
	 */
	private void updatePopup(JPopupMenu menu) {
		try {
			for (Component component : menu.getComponents()) {
				if (component instanceof JMenuItem) {
					((JMenuItem) component).removeActionListener(this);
				}
			}
			menu.removeAll();
			fileByItem.clear();

			for (OpenProject project : projects) {
				File projectFile = project.getProjectFile();
				String name = ManageProjectUtils.getNameProject(projectFile);
				String label = ManageProjectUtils.getLabelProject(projectFile);
				if (label != null && label.trim().length() > 0) {
					name = name + " (" + label + ")";
				}
				JMenuItem item = OrbitComponents.createMenuItem(name);
				if (panel.isProjectFileOpen(projectFile)) {
					item.setFont(item.getFont().deriveFont(Font.BOLD));
				}
				fileByItem.put(item, projectFile);
				item.addActionListener(this);
				menu.add(item);
			}
		} catch (Exception e) {
			Message.printError("OpenListManager", e, "Error while update popup");
		}
	}

	/**
	 * Open the project of the item chosen, unless it is open already.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			File projectFile = fileByItem.get(e.getSource());
			if (projectFile == null) {
				return;
			}
			if (panel.isProjectFileOpen(projectFile)) {
				Message.print("OpenListManager", "Project already open!");
				MessageDialog.showInfoDialog(panel.getComponent(),
						Settings.getLanguage("uif.manage.project.panel.open.list.dialog.message", "Project already open!"),
						Settings.getLanguage("uif.manage.project.panel.open.list.dialog.title", "Open project"));
				return;
			}
			panel.openProject(projectFile);
			panel.selectDataSetInComboBox();
			createList();
			panel.enabledMenuItems(false);
		} catch (Exception ex) {
			Message.printError("OpenListManager", ex, "Error while open project");
		}
	}
}
