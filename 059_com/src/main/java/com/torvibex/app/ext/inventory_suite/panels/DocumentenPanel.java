package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.project.Document;
import com.torvibex.app.ext.inventory_suite.project.DocumentModel;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Het documentenpaneel toont de documenten van een inventaris-object (omschrijving, type en
 * bestand). Een document wordt geopend met een dubbelklik of het popupmenu; verwijderen kan
 * enkel wanneer de extra functies aan staan.
 */
public class DocumentenPanel implements ActionListener {

	private final InventorySuiteClient client;
	private final JPanel mainPanel;
	private final JLabel infoLabel;
	private final DocumentTableModel tableModel = new DocumentTableModel();
	private final JTable table;
	private final JPopupMenu popupMenu;
	private final JMenuItem openItem;
	private final JMenuItem removeItem;
	private String objectId;

	/**
	 * Creates the panel.
	 * @param client the inventory suite
	 */
	public DocumentenPanel(InventorySuiteClient client) {
		this.client = client;

		/* Title. */
		JPanel infoPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		infoPanel.add(OrbitComponents.createLabel(
				Settings.getLanguage("inventarisatie_suite.panel.documents.label", "Inventory item") + " : "));
		infoLabel = OrbitComponents.createLabel("");
		infoPanel.add(infoLabel);
		infoPanel.setBorder(new EmptyBorder(5, 0, 5, 0));

		/* Table of the documents. */
		table = OrbitComponents.createTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					openSelectedDocument();
			}
		});

		/* Popup: open, and remove when allowed. */
		popupMenu = OrbitComponents.createPopupMenu();
		openItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventarisatie_suite.panel.documents.open", "Open"));
		openItem.addActionListener(this);
		removeItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventarisatie_suite.panel.documents.remove", "Remove"));
		removeItem.addActionListener(this);
		popupMenu.add(openItem);
		table.setComponentPopupMenu(popupMenu);

		mainPanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
		mainPanel.add(infoPanel, BorderLayout.NORTH);
		mainPanel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);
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
	 * @param bClosable true to offer removing documents too
	 */
	public void setPopupMenu(boolean bClosable) {
		popupMenu.removeAll();
		popupMenu.add(openItem);
		if (bClosable)
			popupMenu.add(removeItem);
		popupMenu.revalidate();
		popupMenu.repaint();
	}

	/**
	 * Shows the documents of an inventory-object.
	 * @param documents	the documents, or null for none
	 * @param id		the object, or null
	 */
	public void changedDocumentList(ArrayList<Document> documents, String id) {
		this.objectId = id;
		tableModel.setDocuments(documents);
	}

	/** @return the documents shown */
	public List<Document> getDocuments() {
		return tableModel.documents;
	}

	/** @return the object whose documents are shown, or null */
	public String getObjectId() {
		return objectId;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == openItem)
			openSelectedDocument();
		else if (event.getSource() == removeItem)
			removeSelectedDocument();
	}

	/* Opens the file of the selected document with the program of the system. */
	private void openSelectedDocument() {
		Document document = getSelectedDocument();
		if (document == null)
			return;
		Object pointer = document.getField(DocumentModel.FILEPOINTER[0]);
		if (pointer == null)
			return;
		File file = new File(pointer.toString());
		try {
			Message.print("DocumentenPanel", "Open document : " + file);
			Desktop.getDesktop().open(file);
		} catch (Exception ex) {
			Message.printError("DocumentenPanel", ex, "Error while opening document " + file);
		}
	}

	/* Removes the selected document and shows the remaining ones. */
	private void removeSelectedDocument() {
		Document document = getSelectedDocument();
		if (document == null)
			return;
		try {
			client.verwijderDocument(document);
			Object theme = document.getField(DocumentModel.THEME[0]);
			client.setDocumentList(theme == null ? null : theme.toString(), objectId);
		} catch (Exception ex) {
			Message.printError("DocumentenPanel", ex, "Error while removing document");
		}
	}

	private Document getSelectedDocument() {
		int row = table.getSelectedRow();
		if (row < 0)
			return null;
		return tableModel.documents.get(table.convertRowIndexToModel(row));
	}

	/** @return the component */
	public JComponent getComponent() {
		return mainPanel;
	}

	/* Description, type and file of each document. */
	private static final class DocumentTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private static final String[][] FIELDS = {DocumentModel.DESCRIPTION, DocumentModel.FILETYPE, DocumentModel.FILEPOINTER};
		private final List<Document> documents = new ArrayList<Document>();

		void setDocuments(List<Document> list) {
			documents.clear();
			if (list != null)
				documents.addAll(list);
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return documents.size();
		}

		@Override
		public int getColumnCount() {
			return FIELDS.length;
		}

		@Override
		public String getColumnName(int column) {
			String[] keys = {"description", "type", "file"};
			String[] defaults = {"Description", "Type", "File"};
			return Settings.getLanguage("inventarisatie_suite.panel.documents.column." + keys[column], defaults[column]);
		}

		@Override
		public Object getValueAt(int row, int column) {
			Object value = documents.get(row).getField(FIELDS[column][0]);
			return value == null ? "" : value;
		}
	}
}
