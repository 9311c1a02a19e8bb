package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The window showing the metadata of the views of a {@link ViewingManager}: a choice of the
 * views and the table of the metadata of the chosen view, as filled by the metadata listeners.
 */
public final class ViewMetadataManager implements ActionListener {

	private final ViewingManager viewingManager;
	private final JComboBox<String> viewComboBox;
	private final DefaultTableModel tableModel;
	private JDialog window;
	private ArrayList<ViewMetadata> metadataList = new ArrayList<ViewMetadata>();
	private boolean updating;

	/** Create the manager of the views of a viewing manager; the window is made when first shown. */
	public ViewMetadataManager(ViewingManager viewingManager) {
		this.viewingManager = viewingManager;
		this.viewComboBox = new JComboBox<String>();
		this.viewComboBox.addActionListener(this);
		this.tableModel = new DefaultTableModel(new Object[] {
			Settings.getLanguage("uif.viewing.metadata.name", "Name"),
			Settings.getLanguage("uif.viewing.metadata.value", "Value")}, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	/** Show the window with the metadata of the view of a component. */
	public void showWindow(Component component) {
		if (window == null) {
			Window owner = (component == null) ? null : SwingUtilities.getWindowAncestor(component);
			window = new JDialog(owner, Settings.getLanguage("uif.viewing.metadata.title", "View Metadata"));
			window.getContentPane().setLayout(new BorderLayout(5, 5));
			window.getContentPane().add(viewComboBox, BorderLayout.NORTH);
			JScrollPane scrollPane = new JScrollPane(new JTable(tableModel));
			scrollPane.setPreferredSize(new Dimension(360, 280));
			window.getContentPane().add(scrollPane, BorderLayout.CENTER);
			window.pack();
			window.setLocationRelativeTo(owner);
		}
		updateWindow(component);
		window.setVisible(true);
	}

	/** Take the views again (a view was added or removed), choosing the view of a component if it is one. */
	public void updateWindow(Component component) {
		metadataList = viewingManager.getViewMetadataList();
		updating = true;
		try {
			String selected = (String) viewComboBox.getSelectedItem();
			viewComboBox.removeAllItems();
			for (ViewMetadata metadata : metadataList) {
				viewComboBox.addItem(metadata.getName());
				if ((component != null) && (metadata.getViewComponent() == component)) selected = metadata.getName();
			}
			if (selected != null) viewComboBox.setSelectedItem(selected);
		}
		finally {
			updating = false;
		}
		updateComponents();
	}

	/** Fill the table with the metadata of the view chosen in the combo box and tell the metadata listeners about it. */
	public void updateComponents() {
		tableModel.setRowCount(0);
		int index = viewComboBox.getSelectedIndex();
		if ((index < 0) || (index >= metadataList.size())) return;
		ViewMetadata metadata = metadataList.get(index);
		viewingManager.fireViewMetadataListeners(metadata);
		ArrayList<String> values = metadata.getValues();
		for (int i = 0; i < ViewMetadata.LABELS.length; i++) {
			if (values.get(i) != null) tableModel.addRow(new Object[] {ViewMetadata.LABELS[i], values.get(i)});
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!updating && (e.getSource() == viewComboBox)) updateComponents();
	}
}
