package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.point_cloud.FocusPointCloudFunction;
import com.torvibex.app.ext.inventory_suite.point_cloud.RemovePointCloudFunction;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * Het puntenwolkpaneel toont de puntenwolken van een inventaris-object: per puntenwolk de foto
 * (snapshot) ernaast, in de PhotoBrowser. Functies: de kaart focussen op de puntenwolk en de
 * puntenwolk verwijderen.
 */
public class PointCloudPanel {

	private final InventorySuiteClient client;
	private final JPanel mainPanel;
	private final JLabel infoLabel;
	private final PhotoBrowser photoBrowser;

	private FocusPointCloudFunction focusFunction;
	private RemovePointCloudFunction removeFunction;
	private JPopupMenu popupMenu;

	/**
	 * Creates the panel.
	 * @param client the inventory suite
	 */
	public PointCloudPanel(InventorySuiteClient client) {
		this.client = client;
		photoBrowser = new PhotoBrowser(client.getDesktop());

		/* Title. */
		JPanel infoPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		infoPanel.add(OrbitComponents.createLabel(
				Settings.getLanguage("inventarisatie_suite.panel.pointcloud.label", "Inventory item") + " : "));
		infoLabel = OrbitComponents.createLabel("");
		infoPanel.add(infoLabel);
		infoPanel.setBorder(new EmptyBorder(5, 0, 5, 0));

		mainPanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
		mainPanel.add(infoPanel, BorderLayout.NORTH);
		mainPanel.add(photoBrowser.getComponent(), BorderLayout.CENTER);

		/* Popup with the point cloud functions; remove only after setPopupMenu(true). */
		popupMenu = OrbitComponents.createPopupMenu();
		photoBrowser.getPhotoList().setPopup(popupMenu);
		PhotoFunctionGroup functions = photoBrowser.getPhotoFunctionGroup();
		focusFunction = new FocusPointCloudFunction(functions, this);
		removeFunction = new RemovePointCloudFunction(functions, this);
		focusFunction.addToPopup(popupMenu);
	}

	/**
	 * Sets the label: the theme description and the object.
	 * @param s1 description, or null for none
	 * @param s2 object label
	 */
	public void setLabelPanel(String s1, String s2) {
		infoLabel.setText(s1 == null ? "-" : s1 + " " + s2);
		infoLabel.repaint();
	}

	/**
	 * Rebuilds the popup menu.
	 * @param bClosable true to offer the remove function too
	 */
	public void setPopupMenu(boolean bClosable) {
		popupMenu.removeAll();
		List<I_PhotoFunction> functies = new ArrayList<I_PhotoFunction>();
		functies.add(focusFunction);
		if (bClosable)
			functies.add(removeFunction);
		for (I_PhotoFunction function : functies)
			function.addToPopup(popupMenu);
		popupMenu.revalidate();
		popupMenu.repaint();
	}

	/**
	 * Shows the point clouds of a directory.
	 * @param file the point cloud directory of the object, or null for none
	 */
	public void setDirectory(File file) {
		Message.print("PointCloudPanel", "Directory with point clouds : " + file);
		photoBrowser.setDirectory(file);
	}

	/** @return the directory shown, or null */
	public File getDirectory() {
		return photoBrowser.getDirectory();
	}

	/**
	 * Closes the point cloud of a snapshot when it is open in the map, so its file can be removed.
	 * @param objectId	the inventory-object
	 * @param photoName	the file name of the snapshot
	 */
	public void closePointCloudFile(String objectId, String photoName) {
		File pointCloudFile = client.getPointCloudFile(objectId, photoName);
		if (pointCloudFile != null)
			closeOpenDataSets(pointCloudFile);
	}

	/**
	 * Closes every point cloud of an inventory-object that is open in the map.
	 * @param objectId the inventory-object
	 */
	public void closePointCloudFiles(String objectId) {
		for (File file : client.getPointCloudFiles(objectId))
			closeOpenDataSets(file);
	}

	/* Closes the data sets of the map that read the given file. */
	private void closeOpenDataSets(File file) {
		I_OrbitClient orbitClient = client.getOrbitClient();
		if (orbitClient == null)
			return;
		I_DataSet[] dataSets = orbitClient.listDataSets();
		for (int i = 0; dataSets != null && i < dataSets.length; i++) {
			DataSetLocation location = dataSets[i].getDataSetLocation();
			if (location == null || location.getLocation() == null)
				continue;
			if (new File(location.getLocation()).getAbsoluteFile().equals(file.getAbsoluteFile()) == false)
				continue;
			try {
				Message.print("PointCloudPanel", "Close point cloud : " + file);
				orbitClient.closeDataSet(dataSets[i].getDataSetName());
			} catch (Exception ex) {
				Message.printError("PointCloudPanel", ex, "Error while closing point cloud " + file);
			}
		}
	}

	/** @return the photo browser with the snapshots */
	public PhotoBrowser getPhotoBrowser() {
		return photoBrowser;
	}

	/** @return the component */
	public JComponent getComponent() {
		return mainPanel;
	}

	/** @return the inventory suite */
	public InventorySuiteClient getClient() {
		return client;
	}
}
