package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table of rows the user restricts by column values and then accepts. A restriction is typed
 * for one column at a time (chosen in a combo box); the listener applies the restrictions to
 * fill the table, clears them, or accepts the selected rows.
 * <p>
 * The texts come from the labels: "RL" before the column, "RV" before the value, "APRBL" apply,
 * "CRBL" clear, "ACRBL" accept (a button is only made when its text is given), "AL" before the
 * number of rows (shown when given), and "MS" "true" for multiple selection.
 */
public class SelectionTable implements ActionListener, ListSelectionListener, TableModelListener {

	/**
	 * Told about the buttons of the table.
	 */
	public interface Listener {

		/**
		 * Fill the table from the restrictions.
		 *
		 * @param table the selection table
		 */
		void applyRestrictionsPerformed(SelectionTable table);

		/**
		 * The selected rows are accepted.
		 *
		 * @param table the selection table
		 * @param doAccept true when the user accepted, false when a single row was selected
		 */
		void acceptRowsPerformed(SelectionTable table, boolean doAccept);

		/**
		 * The restrictions were cleared.
		 *
		 * @param table the selection table
		 */
		void clearRestrictionsPerformed(SelectionTable table);
	}

	private final TableModel tableModel;
	private final JTable table;
	private final JPanel panel;
	private final Component parent;
	private final String[] restrictions;
	private final JComboBox columnBox;
	private final JTextField restrictionField;
	private final JButton applyButton;
	private final JButton clearButton;
	private final JButton acceptButton;
	private final JLabel amountLabel;
	private final String amountText;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private JPopupMenu singleSelectionMenu = null;
	private JPopupMenu multipleSelectionMenu = null;
	private boolean acceptWithSingleRow = false;
	/** True while the restriction field is filled from the column box. */
	private boolean updating = false;

	/**
	 * Create the table.
	 *
	 * @param labels the texts (see the class comment)
	 * @param tableModel the rows
	 * @param visibleColumns the model columns shown, in order
	 * @param restrictableColumns the model columns a restriction can be typed for
	 */
	public SelectionTable(Properties labels, TableModel tableModel, int[] visibleColumns, int[] restrictableColumns) {
		this(labels, tableModel, visibleColumns, restrictableColumns, null, null, false);
	}

	/**
	 * Create the table.
	 *
	 * @param labels the texts (see the class comment)
	 * @param tableModel the rows
	 * @param visibleColumns the model columns shown, in order
	 * @param restrictableColumns the model columns a restriction can be typed for
	 * @param columnWidths the width of each shown column (may be null; 0 keeps the default)
	 * @param parent the component messages are shown over (may be null)
	 * @param sortable true to let the user sort the rows by a column
	 */
	public SelectionTable(Properties labels, TableModel tableModel, int[] visibleColumns, int[] restrictableColumns,
			int[] columnWidths, Component parent, boolean sortable) {
		this.tableModel = tableModel;
		this.parent = parent;
		this.restrictions = new String[tableModel.getColumnCount()];

		/* Table with the visible columns. */
		table = OrbitComponents.createTable(tableModel);
		table.setAutoCreateRowSorter(sortable);
		boolean multiple = "true".equalsIgnoreCase(labels.getProperty("MS"));
		table.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		if (visibleColumns != null) {
			TableColumn[] columns = new TableColumn[tableModel.getColumnCount()];
			for (int i = table.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn column = table.getColumnModel().getColumn(i);
				columns[column.getModelIndex()] = column;
				table.removeColumn(column);
			}
			for (int i = 0; i < visibleColumns.length; i++) {
				TableColumn column = columns[visibleColumns[i]];
				if (columnWidths != null && i < columnWidths.length && columnWidths[i] > 0) {
					column.setPreferredWidth(columnWidths[i]);
				}
				table.addColumn(column);
			}
		}
		table.getSelectionModel().addListSelectionListener(this);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
		tableModel.addTableModelListener(this);

		/* Restriction of a column. */
		DefaultComboBoxModel columnModel = new DefaultComboBoxModel();
		if (restrictableColumns != null) {
			for (int column : restrictableColumns) {
				columnModel.addElement(new ItemHolder(Integer.valueOf(column), tableModel.getColumnName(column)));
			}
		}
		columnBox = OrbitComponents.createComboBox(columnModel);
		columnBox.addActionListener(this);
		restrictionField = OrbitComponents.createTextField(10);
		restrictionField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				storeRestriction();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				storeRestriction();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				storeRestriction();
			}
		});
		restrictionField.addActionListener(this);
		JPanel restrictionPanel = OrbitComponents.createPanel(new HorizontalLayout());
		restrictionPanel.add(OrbitComponents.createLabel(labels.getProperty("RL", "")), HorizontalLayout.place(0));
		restrictionPanel.add(columnBox, HorizontalLayout.place(2));
		restrictionPanel.add(OrbitComponents.createLabel(labels.getProperty("RV", "")), HorizontalLayout.place(2));
		restrictionPanel.add(restrictionField, HorizontalLayout.place(2, true, true));

		/* Buttons. */
		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		applyButton = createButton(labels.getProperty("APRBL"), buttonPanel);
		clearButton = createButton(labels.getProperty("CRBL"), buttonPanel);
		acceptButton = createButton(labels.getProperty("ACRBL"), buttonPanel);
		amountText = labels.getProperty("AL");
		amountLabel = OrbitComponents.createLabel("");
		JPanel bottomPanel = OrbitComponents.createPanel(new BorderLayout());
		if (amountText != null) {
			bottomPanel.add(amountLabel, BorderLayout.WEST);
		}
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(restrictionPanel, BorderLayout.NORTH);
		panel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		updateAmount();
		showRestriction();
	}

	private JButton createButton(String text, JPanel buttonPanel) {
		if (text == null) {
			return null;
		}
		JButton button = OrbitComponents.createButton(text);
		button.addActionListener(this);
		buttonPanel.add(button);
		return button;
	}

	/**
	 * @param listener told about the buttons of the table
	 */
	public void addActionListener(Listener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	/**
	 * @return the component of the selection table
	 */
	public JComponent getComponent() {
		return panel;
	}

	/**
	 * @return the table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * @return the rows
	 */
	public TableModel getTableModel() {
		return tableModel;
	}

	/**
	 * @return the field of the restriction of the chosen column
	 */
	public JTextField getRestrictionField() {
		return restrictionField;
	}

	/**
	 * @return the apply button (null when its text was not given)
	 */
	public JButton getApplyButton() {
		return applyButton;
	}

	/**
	 * @return the clear button (null when its text was not given)
	 */
	public JButton getClearButton() {
		return clearButton;
	}

	/**
	 * @return the accept button (null when its text was not given)
	 */
	public JButton getAcceptButton() {
		return acceptButton;
	}

	/**
	 * @param column a model column
	 * @return its restriction ("" when none)
	 */
	public String getColumnRestriction(int column) {
		String restriction = restrictions[column];
		return (restriction == null) ? "" : restriction;
	}

	/**
	 * Remove the restrictions of all columns.
	 */
	public void clearAllColumnRestrictions() {
		for (int i = 0; i < restrictions.length; i++) {
			restrictions[i] = null;
		}
		showRestriction();
	}

	/**
	 * @return the selected rows, as rows of the model
	 */
	public int[] getSelectedRows() {
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.convertRowIndexToModel(rows[i]);
		}
		return rows;
	}

	/**
	 * @param column a shown column
	 * @param width its width
	 */
	public void setColumnWidth(int column, int width) {
		table.getColumnModel().getColumn(column).setPreferredWidth(width);
	}

	/**
	 * @param accept true to tell the listeners (not accepting) when a single row is selected
	 */
	public void setOptionDoAcceptWithSingleRowSelection(boolean accept) {
		this.acceptWithSingleRow = accept;
	}

	/**
	 * @param menu the popup menu of a single selected row
	 */
	public void setPopupMenuSingleSelection(JPopupMenu menu) {
		this.singleSelectionMenu = menu;
	}

	/**
	 * @param menu the popup menu of several selected rows
	 */
	public void setPopupMenuMultipleSelection(JPopupMenu menu) {
		this.multipleSelectionMenu = menu;
	}

	/** The column of the restriction field. */
	private int getRestrictedColumn() {
		Object item = columnBox.getSelectedItem();
		return (item instanceof ItemHolder) ? ((Integer) ((ItemHolder) item).getObject()).intValue() : -1;
	}

	/** Show the restriction of the chosen column. */
	private void showRestriction() {
		int column = getRestrictedColumn();
		updating = true;
		restrictionField.setText((column < 0) ? "" : getColumnRestriction(column));
		updating = false;
		restrictionField.setEnabled(column >= 0);
	}

	/** Keep the text of the field as the restriction of the chosen column. */
	private void storeRestriction() {
		int column = getRestrictedColumn();
		if (!updating && column >= 0) {
			restrictions[column] = restrictionField.getText().trim();
		}
	}

	private void updateAmount() {
		if (amountText != null) {
			amountLabel.setText(amountText + " : " + tableModel.getRowCount());
		}
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		if (row >= 0 && !table.isRowSelected(row)) {
			table.getSelectionModel().setSelectionInterval(row, row);
		}
		int count = table.getSelectedRowCount();
		JPopupMenu menu = (count == 1) ? singleSelectionMenu : (count > 1) ? multipleSelectionMenu : null;
		if (menu != null) {
			menu.show(table, e.getX(), e.getY());
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == columnBox) {
			showRestriction();
		} else if (source == applyButton || source == restrictionField) {
			for (Listener listener : listeners) {
				listener.applyRestrictionsPerformed(this);
			}
		} else if (source == clearButton) {
			for (Listener listener : listeners) {
				listener.clearRestrictionsPerformed(this);
			}
		} else if (source == acceptButton) {
			if (table.getSelectedRowCount() == 0) {
				MessageDialog.showInfoDialog((parent != null) ? parent : panel,
						Settings.getLanguage("uif.selection_table.no_selection", "Select one or more rows first."));
				return;
			}
			for (Listener listener : listeners) {
				listener.acceptRowsPerformed(this, true);
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		if (!event.getValueIsAdjusting() && acceptWithSingleRow && table.getSelectedRowCount() == 1) {
			for (Listener listener : listeners) {
				listener.acceptRowsPerformed(this, false);
			}
		}
	}

	@Override
	public void tableChanged(TableModelEvent event) {
		updateAmount();
	}
}
