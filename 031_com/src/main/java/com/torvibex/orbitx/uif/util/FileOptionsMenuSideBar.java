package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A side bar block showing the name of a file (a text field) with an options menu of file
 * actions (new, open, save, save as, close) and extra actions.
 */
public class FileOptionsMenuSideBar implements ActionListener {

	/**
	 * The owner of the file actions of the menu.
	 */
	public interface Context {

		/** Menu item New. */
		void newMenuAction();

		/** Menu item Open. */
		void openMenuAction();

		/** Menu item Save. */
		void saveMenuAction();

		/** Menu item Save As. */
		void saveAsMenuAction();

		/** Menu item Close. */
		void closeMenuAction();
	}

	private final JTextField textField = OrbitComponents.createTextField();
	private final OMenuButton menuButton;
	private final JPanel browserPanel;
	private final JPanel component;
	private Context context = null;
	/** The items New, Open, Save, Save As and Close (null when not shown). */
	private final JMenuItem[] fileItems = new JMenuItem[5];
	/** The items of the extra actions. */
	private JMenuItem[] extraItems = new JMenuItem[0];

	/**
	 * Create the block with a menu button the caller fills.
	 *
	 * @param button the options menu button
	 */
	public FileOptionsMenuSideBar(OMenuButton button) {
		this(null, button, null);
	}

	/**
	 * Create a titled block with a menu button the caller fills and a panel below.
	 *
	 * @param title the title of the block (null for "File")
	 * @param button the options menu button
	 * @param panel the panel shown below the file name (may be null)
	 */
	public FileOptionsMenuSideBar(String title, OMenuButton button, JPanel panel) {
		menuButton = button;
		browserPanel = OrbitLookAndFeel.createFileOptionsMenuSideBarPanel(textField, menuButton);
		if (title != null) {
			browserPanel.setBorder(OrbitBorders.createTitledBorder(title));
		}
		component = createComponent(panel);
	}

	/**
	 * Create the block with the file actions of a context.
	 *
	 * @param context the owner of the file actions
	 * @param showNew true to show New
	 * @param showOpen true to show Open
	 * @param showSave true to show Save
	 * @param showSaveAs true to show Save As
	 * @param showClose true to show Close
	 * @param extraActions actions added after the file actions (may be null)
	 */
	public FileOptionsMenuSideBar(Context context, boolean showNew, boolean showOpen, boolean showSave,
			boolean showSaveAs, boolean showClose, ToolAction[] extraActions) {
		this.context = context;
		menuButton = OrbitLookAndFeel.createOptionsMenuButton();
		boolean[] shown = { showNew, showOpen, showSave, showSaveAs, showClose };
		String[] texts = {
				Settings.getLanguage("uif.file_options.menu.new", "New"),
				Settings.getLanguage("uif.file_options.menu.open", "Open..."),
				Settings.getLanguage("uif.file_options.menu.save", "Save"),
				Settings.getLanguage("uif.file_options.menu.save_as", "Save As..."),
				Settings.getLanguage("uif.file_options.menu.close", "Close") };
		for (int i = 0; i < fileItems.length; i++) {
			if (shown[i]) {
				fileItems[i] = OrbitComponents.createMenuItem(texts[i]);
				fileItems[i].addActionListener(this);
				menuButton.add(fileItems[i]);
			}
		}
		addExtraActions(extraActions);
		browserPanel = OrbitLookAndFeel.createFileOptionsMenuSideBarPanel(textField, menuButton);
		component = createComponent(null);
	}

	/**
	 * Create the block with file actions.
	 *
	 * @param newAction action New (may be null)
	 * @param openAction action Open (may be null)
	 * @param saveAction action Save (may be null)
	 * @param saveAsAction action Save As (may be null)
	 * @param closeAction action Close (may be null)
	 * @param extraActions actions added after the file actions (may be null)
	 */
	public FileOptionsMenuSideBar(ToolAction newAction, ToolAction openAction, ToolAction saveAction,
			ToolAction saveAsAction, ToolAction closeAction, ToolAction[] extraActions) {
		menuButton = OrbitLookAndFeel.createOptionsMenuButton();
		ToolAction[] actions = { newAction, openAction, saveAction, saveAsAction, closeAction };
		for (int i = 0; i < fileItems.length; i++) {
			if (actions[i] != null) {
				fileItems[i] = menuButton.add(actions[i]);
			}
		}
		addExtraActions(extraActions);
		browserPanel = OrbitLookAndFeel.createFileOptionsMenuSideBarPanel(textField, menuButton);
		component = createComponent(null);
	}

	private void addExtraActions(ToolAction[] extraActions) {
		if (extraActions == null) {
			return;
		}
		extraItems = new JMenuItem[extraActions.length];
		for (int i = 0; i < extraActions.length; i++) {
			extraItems[i] = menuButton.add(extraActions[i]);
		}
	}

	private JPanel createComponent(JPanel panel) {
		JPanel root = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
		root.add(browserPanel, VerticalLayout.place(0, true));
		if (panel != null) {
			root.add(panel, VerticalLayout.place(2, true));
		}
		return root;
	}

	/**
	 * @return the block
	 */
	public JComponent getComponent() {
		return component;
	}

	/**
	 * @return the file name field with the menu button (without the panel below)
	 */
	public JPanel getBrowserPanel() {
		return browserPanel;
	}

	/**
	 * @return the options menu button
	 */
	public OMenuButton getMenuButton() {
		return menuButton;
	}

	/**
	 * @return the file name field
	 */
	public JTextField getTextField() {
		return textField;
	}

	/**
	 * Make the file name field read-only.
	 */
	public void setTextFieldNotEditable() {
		textField.setEditable(false);
	}

	/**
	 * @return the file name field, made read-only
	 */
	public JTextField getTextFieldNotEditable() {
		setTextFieldNotEditable();
		return textField;
	}

	/**
	 * Enable the items of the menu.
	 *
	 * @param newEnabled New
	 * @param openEnabled Open
	 * @param saveEnabled Save
	 * @param saveAsEnabled Save As
	 * @param closeEnabled Close
	 * @param extraEnabled the extra actions, in their order (may be null)
	 */
	public void enabledMenuItems(boolean newEnabled, boolean openEnabled, boolean saveEnabled,
			boolean saveAsEnabled, boolean closeEnabled, boolean[] extraEnabled) {
		boolean[] enabled = { newEnabled, openEnabled, saveEnabled, saveAsEnabled, closeEnabled };
		for (int i = 0; i < fileItems.length; i++) {
			if (fileItems[i] != null) {
				fileItems[i].setEnabled(enabled[i]);
			}
		}
		if (extraEnabled != null) {
			for (int i = 0; i < extraItems.length && i < extraEnabled.length; i++) {
				extraItems[i].setEnabled(extraEnabled[i]);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == fileItems[0]) {
			context.newMenuAction();
		} else if (source == fileItems[1]) {
			context.openMenuAction();
		} else if (source == fileItems[2]) {
			context.saveMenuAction();
		} else if (source == fileItems[3]) {
			context.saveAsMenuAction();
		} else if (source == fileItems[4]) {
			context.closeMenuAction();
		}
	}
}
