package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The panel of the inventory suite in the workspace: tabs to search inventory-objects, and for
 * the object shown its data, photos, documents and point clouds.
 */
public class InventarisatiePanel {

	private final JPanel mainPanel;
	private final JTabbedPane tabs;
	private final ZoekPanel zoekPanel;
	private final DetailPanel detailPanel;
	private final FotoPanel fotoPanel;
	private final DocumentenPanel documentenPanel;
	private final PointCloudPanel pointCloudPanel;

	/**
	 * Creates the panels.
	 * @param client the inventory suite
	 */
	public InventarisatiePanel(InventorySuiteClient client) {
		zoekPanel = new ZoekPanel(client);
		detailPanel = new DetailPanel(client);
		fotoPanel = new FotoPanel(client);
		documentenPanel = new DocumentenPanel(client);
		pointCloudPanel = new PointCloudPanel(client);

		/* One tab per panel. */
		tabs = new JTabbedPane();
		tabs.addTab(Settings.getLanguage("inventarisatie_suite.tab.find", "Search"), zoekPanel.getComponent());
		tabs.addTab(Settings.getLanguage("inventarisatie_suite.tab.data", "Data"), detailPanel.getComponent());
		tabs.addTab(Settings.getLanguage("inventarisatie_suite.tab.photos", "Photos"), fotoPanel.getComponent());
		tabs.addTab(Settings.getLanguage("inventarisatie_suite.tab.documents", "Documents"), documentenPanel.getComponent());
		tabs.addTab(Settings.getLanguage("inventarisatie_suite.tab.pointclouds", "Point clouds"), pointCloudPanel.getComponent());

		mainPanel = OrbitComponents.createPanel(new BorderLayout());
		mainPanel.add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Shows the tab of a panel.
	 * @param component the component of one of the panels
	 */
	public void setSelectedTab(Component component) {
		int index = tabs.indexOfComponent(component);
		if (index >= 0)
			tabs.setSelectedIndex(index);
	}

	/** @return the search panel */
	public ZoekPanel getZoekPanel() { return zoekPanel; }

	/** @return the panel with the data of the object */
	public DetailPanel getDetailPanel() { return detailPanel; }

	/** @return the panel with the photos and cyclos of the object */
	public FotoPanel getFotoPanel() { return fotoPanel; }

	/** @return the panel with the documents of the object */
	public DocumentenPanel getDocumentenPanel() { return documentenPanel; }

	/** @return the panel with the point clouds of the object */
	public PointCloudPanel getPointCloudPanel() { return pointCloudPanel; }

	/** @return the component */
	public JComponent getComponent() { return mainPanel; }
}
