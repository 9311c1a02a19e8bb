package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The most recently used items (file or directory paths) of a tool, most recent first, kept in a
 * file of the user data directory and shown in popup menus ("Open Recent").
 */
public class RecentItemsManager implements ActionListener {

	/**
	 * Told when a recent item is chosen or the items change.
	 */
	public interface Listener {

		/**
		 * @param manager the manager
		 * @param item the item chosen in a menu
		 */
		void recentItemSelected(RecentItemsManager manager, String item);

		/**
		 * @param manager the manager whose items changed
		 */
		void recentItemsChanged(RecentItemsManager manager);
	}

	private final File storeFile;
	private final int maxItems;
	/** True to show the whole path of an item, false only its name. */
	private final boolean fullPath;
	private final ArrayList<String> items = new ArrayList<String>();
	private final List<JPopupMenu> managedPopups = new ArrayList<JPopupMenu>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * Create a manager showing the whole items.
	 *
	 * @param key the name under which the items are kept
	 * @param maxItems the number of items kept
	 */
	public RecentItemsManager(String key, int maxItems) {
		this(key, maxItems, true);
	}

	/**
	 * Create a manager.
	 *
	 * @param key the name under which the items are kept
	 * @param maxItems the number of items kept
	 * @param fullPath true to show the whole path of an item, false only its name
	 */
	public RecentItemsManager(String key, int maxItems, boolean fullPath) {
		this.maxItems = Math.max(1, maxItems);
		this.fullPath = fullPath;
		String name = (key == null) ? "recent" : key.replaceAll("[^A-Za-z0-9_.-]", "_");
		this.storeFile = new File(Settings.replaceMetaMappings("<USERDATAPATH>/recent_items/" + name + ".txt"));
		load();
	}

	/**
	 * @return a manager of files shown by name
	 */
	public static RecentItemsManager createFilesNameManager(String key, int maxItems) {
		return new RecentItemsManager(key, maxItems, false);
	}

	/**
	 * @return a manager of directories shown by path
	 */
	public static RecentItemsManager createDirectoryManager(String key, int maxItems) {
		return new RecentItemsManager(key, maxItems, true);
	}

	/**
	 * @return a manager of directories shown by name
	 */
	public static RecentItemsManager createDirectoryNameManager(String key, int maxItems) {
		return new RecentItemsManager(key, maxItems, false);
	}

	/**
	 * @param listener told when an item is chosen or the items change
	 */
	public void addListener(Listener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * @param menu a popup menu to fill with the items (registered once)
	 */
	public void addManagedPopup(JPopupMenu menu) {
		if (menu != null && !managedPopups.contains(menu)) {
			managedPopups.add(menu);
			updatePopup(menu);
		}
	}

	/**
	 * @return the items, most recent first
	 */
	public synchronized String[] getRecentItems() {
		return items.toArray(new String[0]);
	}

	/**
	 * Put an item first (adding it if new); the oldest items beyond the maximum are dropped.
	 *
	 * @param item the item used
	 */
	public void touchItem(String item) {
		if (item == null) {
			return;
		}
		synchronized (this) {
			items.remove(item);
			items.add(0, item);
			while (items.size() > maxItems) {
				items.remove(items.size() - 1);
			}
		}
		changed();
	}

	/**
	 * @param item the item to forget
	 */
	public void removeItem(String item) {
		boolean removed;
		synchronized (this) {
			removed = items.remove(item);
		}
		if (removed) {
			changed();
		}
	}

	/** Save, rebuild the menus and tell the listeners. */
	private void changed() {
		save();
		for (JPopupMenu menu : managedPopups) {
			updatePopup(menu);
		}
		for (Listener listener : listeners) {
			listener.recentItemsChanged(this);
		}
	}

	/** Rebuild a menu: one item per recent item. */
	private void updatePopup(JPopupMenu menu) {
		menu.removeAll();
		for (String item : getRecentItems()) {
			String text = fullPath ? item : new File(item).getName();
			JMenuItem menuItem = OrbitComponents.createMenuItem(text);
			menuItem.setToolTipText(item);
			menuItem.setActionCommand(item);
			menuItem.addActionListener(this);
			menu.add(menuItem);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String item = event.getActionCommand();
		for (Listener listener : listeners) {
			listener.recentItemSelected(this, item);
		}
	}

	/** Read the kept items. */
	private synchronized void load() {
		try {
			if (!storeFile.exists()) {
				return;
			}
			for (String line : Files.readText(storeFile).split("\\r?\\n")) {
				if (line.length() > 0 && !items.contains(line) && items.size() < maxItems) {
					items.add(line);
				}
			}
		} catch (Exception e) {
			Message.printError("RecentItemsManager", e, "Error while reading the recent items of " + storeFile);
		}
	}

	/** Keep the items. */
	private synchronized void save() {
		try {
			File directory = storeFile.getParentFile();
			if (!directory.exists()) {
				directory.mkdirs();
			}
			StringBuilder text = new StringBuilder();
			for (String item : items) {
				text.append(item).append('\n');
			}
			Files.writeText(storeFile, text.toString());
		} catch (Exception e) {
			Message.printError("RecentItemsManager", e, "Error while writing the recent items of " + storeFile);
		}
	}
}
