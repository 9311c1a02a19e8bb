package com.torvibex.app.ext.trajectory.adjustment.manager;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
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
 * This makes it possible to manage the list of open Trajectory-DataTypes.
 */
public class OpenListManager implements ActionListener {
	
	/**
	 * Used to find the open Trajectory-DataType and the run's project file, and to open segments.
	 */
	private ControlCenterAdjustment controlCenter;
	
	/**
	 * Map to link the menu item with the ommta-File.
	 */
	private Map<JMenuItem, File> menuItemFiles;
	
	/**
	 * List of the open Trajectory-DataTypes.
	 */
	private List<File> openFiles;
	
	/**
	 * List of the popup menu's managed by this OpenListManager.
	 */
	private List<JPopupMenu> managedPopups;
	
	/**
	 * This class make it possible to manage the list of open Trajectory-DataTypes.
	 */
	public OpenListManager(ControlCenterAdjustment controlCenter) {
		this.controlCenter = controlCenter;
		openFiles = new ArrayList<File>();
		menuItemFiles = new HashMap<JMenuItem, File>();
	}
	
	/**
	 * Add a popup to be managed. If the given popup is already managed, the
	 * request is ignored.
	 *
	 * @param popup
	 *            The popup menu to be managed.
	 */
	public void addManagedPopup(JPopupMenu popup) {
		if (popup == null) {
			return;
		}
		// Created on the first add, so createList has nothing to rebuild until a popup is
		// registered.
		if (managedPopups == null) {
			managedPopups = new ArrayList<JPopupMenu>();
		}
		// Duplicates are ignored so each popup is rebuilt only once per createList.
		if (!managedPopups.contains(popup)) {
			managedPopups.add(popup);
		}
	}

	/**
	 * Remove a popup from being managed. If the given popup is not managed, the
	 * request is ignored.
	 *
	 * @param popup
	 *            The popup menu to be removed.
	 */
	public void removeManagedPopup(JPopupMenu popup) {
		if (popup == null) {
			return;
		}
		if (managedPopups != null && managedPopups.contains(popup)) {
			managedPopups.remove(popup);
		}
	}
	
	/**
	 * This method allows to update the popup.
	 */
	public void updatePopup(JPopupMenu menu) {
		try {
			// Detach this listener from the old menu items before removing them.
			for (Component component : menu.getComponents()) {
				if (component instanceof JMenuItem) {
					((JMenuItem) component).removeActionListener(this);
					// We updating the map 'menuItemFiles' for this popup only.
					menuItemFiles.remove(component);
				}
			}
			// Listeners were detached above, so removed items no longer call actionPerformed.
			menu.removeAll();
			
			for (int i = 0; i < openFiles.size(); i++) {
				File fileOmmta = openFiles.get(i);
				// Files missing on disk get no menu item but stay in openFiles, so size() can be
				// larger than the item count.
				if (fileOmmta.exists()) {
					
					// The folder two levels above the ommta-file is used as
					// the base of the relative path in the tooltip.
					File projectFolder = fileOmmta.getParentFile().getParentFile();
					
					// The label is the name of the folder that holds the ommta-file, not the file
					// name.
					File parentFile = fileOmmta.getParentFile();
					String name = parentFile.getName();
					JMenuItem menuItem = OrbitComponents.createMenuItem(name);
					Font font = menuItem.getFont();
					Font newFont = font.deriveFont(Font.BOLD);
					boolean open = false;
					TrajectoryDataType trajectoryDataType = controlCenter.getTrajectoryDataType();
					if (trajectoryDataType != null) {
						// check whether this ommta-file is the one opened in
						// the current Trajectory-DataType.
						open = trajectoryDataType.isOmmtaFileOpen(fileOmmta);
					}
					// The open segment is shown in bold.
					if (open) {
						menuItem.setFont(newFont);
					} else {
						menuItem.setFont(font);
					}
						
					// Here we must create a relative pathname without the pathname from the run-folder.
					String pathProjectFolder = fileOmmta.getPath();
					// replace strips every occurrence of the project folder path. For example,
					// /runs/r1/seg7/a.ommta with project folder /runs/r1 gives the tooltip
					// /seg7/a.ommta, keeping the leading separator.
					String pathOmmtaFile = pathProjectFolder.replace(projectFolder.getPath(),  "");
					
					menuItem.setToolTipText(pathOmmtaFile);
					// actionPerformed finds the file through this map. A popup's old items are
					// removed on every rebuild, so only its latest items resolve.
					menuItemFiles.put(menuItem, fileOmmta);
					menuItem.addActionListener(this);
					
					menu.add(menuItem);
				}				
			}			
		} catch (Exception e) {
			// A failure here leaves the menu holding only the items added before it.
			Message.printError("OpenListManager",
					e,
					"Error while update popup");
		}
	}
	
	/**
	 * Get the size.
	 */
	public int size() {
		// Counts every listed file, including those no longer on disk.
		return openFiles.size();
	}
	
	/**
	 * Updates the list of open files relative to the run-folder and updates the
	 * managed pop-ups.
	 */
	public void createList() {
		// The list is replaced as a whole, then every managed popup is rebuilt from it.
		openFiles = TrajectoryDataType.getOmmtaFilesOfTheOpenedRun(controlCenter.getMomaProjectFile());	
		if (managedPopups == null) {
			return;
		}
		for (JPopupMenu popup : managedPopups) {
			updatePopup(popup);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// This is the selected menu item.
			JMenuItem menuItem = (JMenuItem) e.getSource();
			
			// Keyed by the item instance, so it only finds items created by the latest
			// updatePopup of each popup.
			File fileOmmta = menuItemFiles.get(menuItem);
			
            // Here we check whether the Trajectory-DataType of the ommta-file is open.
			boolean open = controlCenter.sameOmmtaFile(fileOmmta);
			// A segment that is already open is not reopened; the user gets an info dialog
			// instead.
			if (open) {
	            Message.print("OpenListManager",
	                          "Segment already open");
	            String message = Settings.getLanguage(
	                    "trajectory.recent.dialog.message",
	                    "Segment already open!");
	            MessageDialog.showInfoDialog
	                    (controlCenter.getComponent(),
	                     message,
	                     ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
	            return;
			}

			// A new TrajectoryDataType must be created with the open file.
			controlCenter.openTrajectoryDataType(fileOmmta);		
		} catch (Exception ex) {
			Message.printError("OpenListManager",
					ex,
					"Error while open trajectory datatype with ommta-file");
		}
	}
}
