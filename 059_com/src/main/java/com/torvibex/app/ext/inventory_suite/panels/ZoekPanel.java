package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Het zoekpaneel: kies een thema en de inventaris-objecten van dat thema worden in de
 * {@link InventarisatieZoekPanel} getoond, waar ze verder beperkt en op de kaart getoond worden.
 */
public class ZoekPanel implements ActionListener {

	private final InventorySuiteClient client;
	private final JPanel mainPanel;
	private final DefaultComboBoxModel<String> themeModel = new DefaultComboBoxModel<String>();
	private final JComboBox<String> themeComboBox;
	private final InventarisatieZoekPanel inventarisatieZoekPanel;
	/* Set while the combo box is filled, so no search is started. */
	private boolean filling;

	/**
	 * Creates the panel with the themes of the suite.
	 * @param client the inventory suite
	 */
	public ZoekPanel(InventorySuiteClient client) {
		this.client = client;
		mainPanel = OrbitComponents.createPanel(new BorderLayout());

		/* Theme choice. */
		JPanel themePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
		themePanel.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.tab.find.theme.label", "Theme") + " : "));
		themeComboBox = new JComboBox<String>(themeModel);
		themeComboBox.addActionListener(this);
		themePanel.add(themeComboBox);
		mainPanel.add(themePanel, BorderLayout.NORTH);

		/* Table of the inventory-objects. */
		inventarisatieZoekPanel = new InventarisatieZoekPanel(this, client, mainPanel);
		mainPanel.add(inventarisatieZoekPanel.getComponent(), BorderLayout.CENTER);

		fillThemes();
	}

	/* Fills the combo box with the choose entry and the descriptions of the themes. */
	private void fillThemes() {
		filling = true;
		try {
			themeModel.removeAllElements();
			themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
			for (String description : client.getDescriptions())
				themeModel.addElement(description);
			themeModel.setSelectedItem(InventorySuiteClient.CHOOSE_THEME);
		} finally {
			filling = false;
		}
	}

	/**
	 * @return the theme chosen, or null while none is chosen
	 */
	public String getSelectedThema() {
		Object selected = themeModel.getSelectedItem();
		if (selected == null || InventorySuiteClient.CHOOSE_THEME.equals(selected))
			return null;
		return client.getThemeByDescription(selected.toString());
	}

	/**
	 * Reloads the themes (after a theme was added or removed) and chooses none.
	 */
	public void setDefaultTheme() {
		fillThemes();
		inventarisatieZoekPanel.setModel(null);
	}

	/**
	 * Chooses no theme and empties the table.
	 */
	public void setFirstItem() {
		if (themeModel.getSize() > 0)
			themeComboBox.setSelectedIndex(0);
	}

	/**
	 * Searches the inventory-objects of the chosen theme again (after objects were added, changed
	 * or removed).
	 */
	public void refreshZoekPanel() {
		String theme = getSelectedThema();
		inventarisatieZoekPanel.setModel(theme);
		if (theme == null)
			return;
		CursorManager.setBusyCursor();
		try {
			/* All objects of the theme, in the columns of its model. */
			InventarisatieModel model = inventarisatieZoekPanel.getModel(theme);
			Object[][] data = client.getAlleObjectenUitTabel(theme, model.getKolomNamen());
			Message.print("ZoekPanel", "Number of inventory-objects of theme '" + theme + "' : "
					+ (data == null ? 0 : data.length));
			inventarisatieZoekPanel.loadInventarisaties(theme, data);
		} catch (Exception ex) {
			Message.printError("ZoekPanel", ex, "Error while searching the inventory-objects of " + theme);
		} finally {
			CursorManager.clearBusyCursor();
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == themeComboBox && !filling)
			refreshZoekPanel();
	}

	/** @return the table of the inventory-objects */
	public InventarisatieZoekPanel getInventarisatieZoekPanel() {
		return inventarisatieZoekPanel;
	}

	/** @return the component */
	public JComponent getComponent() {
		return mainPanel;
	}
}
