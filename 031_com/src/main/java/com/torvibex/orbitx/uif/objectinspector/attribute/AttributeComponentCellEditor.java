package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.annotation.AnnotationDataSet;
import com.torvibex.orbitx.uif.annotation.AnnotationStorage;
import com.torvibex.orbitx.uif.annotation.AttributeLink;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.textfield.NumericJTextField;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Dates;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.combobox.SearchableComboBoxInTable;
import com.torvibex.tool.ui.combobox.SearchableComboBoxInTableListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

public class AttributeComponentCellEditor extends DefaultCellEditor implements SearchableComboBoxInTableListener,ActionListener, TableCellEditor {

	/**
	 * the parent table
	 */
	private AttributeComponent attributeComponent;

	/**
	 * the table model
	 */
	private AttributeComponentModel model;

	/**
	 * the sorted table model
	 */
	private SortedTableModel sortedTableModel;

	/**
	 * the row that is currently edited
	 */
	private int editedRow;

	/**
	 * the column that is currently edited
	 */
	private int editedColumn;

	private ObjectDirectUse directUse;


	/**
	 * creates a new cell editor for attribute tables
	 */
	public AttributeComponentCellEditor(AttributeComponent attributeComponent,AttributeComponentModel model,
			SortedTableModel sortedTableModel, ObjectDirectUse directUse) {
		super(OrbitComponents.createTextField());
		this.directUse = directUse;
		this.attributeComponent = attributeComponent;
		this.model = model;
		this.sortedTableModel = sortedTableModel;
		// A single click starts editing, so a checkbox toggles and a combobox opens on the first
		// click.
		this.setClickCountToStart(1);
	}

	/**
	 * returns the column that is currently edited
	 */
	public int getEditedColumn() {
		return this.editedColumn;
	}

	/**
	 * returns the row that is currently edited
	 */
	public int getEditedRow() {
		return this.editedRow;
	}


	/**
	 * creates a new cell editor component by passed attribute definition
	 */
	public static CellEditorHolder getAttributeEditorComponent(ObjectDirectUse directUse,ModelDefinition modelDefinition,AttributeSetDefinition attributeSetDefinition,AttributeDefinition attributeDefinition,AttributeSet attributeSet, SpatialInformationObject editedObject,Object value, ActionListener actionListener, SearchableComboBoxInTableListener comboBoxListener) {
		// get attribute value list
		AttributeValueList list = attributeDefinition.getAllowedValues();
		// value list by definition
		if (attributeDefinition.getAllowedValuesProvider() != null) {
			// A provider replaces the static allowed values. A null result becomes an empty list,
			// so a combobox is still built, with no items, and not a type-specific editor.
			list = attributeDefinition.getAllowedValuesProvider().findValueList(modelDefinition, attributeSetDefinition, attributeDefinition, editedObject, attributeSet);
			// create empty list if no list is returned by provider
			if (list == null)
				list = new AttributeValueList();
		}
		// create editor component
		CellEditorHolder component;
		// create combobox for value lists
		if (list != null) {
			// Any non-null list, even an empty one, yields a combobox. The type switch below runs
			// only when there is no list at all.
			Vector<ItemHolder> valueLst = new Vector<ItemHolder>();
			String selectedKey = null;
			for (int i = 0; i < list.size(); i++) {
				// Entries for which getDisplay returns null (null values) are skipped with a
				// warning. The logged index still refers to the original list.
				Object valueObject = list.get(i);
				String itemValue;
				// check if value is valid
				if ((itemValue = AttributeComponentCellRenderer.getDisplay(attributeDefinition, list, i)) != null) {
					String itemKey = list.getLabel(i);
					valueLst.add(new ItemHolder(valueObject, itemValue, itemKey));
					// Preselection matches the current value with equals and sets the combobox
					// text to the entry's label. With duplicate values the last match wins.
					if (valueObject != null && valueObject.equals(value))
						selectedKey = itemKey;
				} else
					Message.printWarning("AttributeComponentCellEditor","Skipped value in valuelist because it is invalid (index " + i + ")");
			}
			// create combobox texteditor component
			SearchableComboBoxInTable comboBox = new SearchableComboBoxInTable(comboBoxListener,valueLst);
			// pre select value, if value is in valuelist
			if (selectedKey != null) {
				comboBox.setText(selectedKey);
			}
			comboBox.debounceTimer1();
			component = new CellEditorHolder();
			component.setPlainEditor(comboBox);
		}
		// create editor component depending on attribute type
		else {
			component = new CellEditorHolder();
			switch (attributeDefinition.getType()) {
			// Type 1 treats a value that is not Boolean.TRUE, including null, as unselected.
			case 1: {
				// create checkbox component
				JCheckBox checkbox = OrbitComponents.createCheckBox();
				if (actionListener != null)
					checkbox.addActionListener(actionListener);
				// selected checkbox when value is true
				boolean selected = Boolean.TRUE.equals(value);
				checkbox.setSelected(selected);
				checkbox.setAlignmentX(JComponent.CENTER_ALIGNMENT);
				component.setPlainEditor(checkbox);
				break;
			}
			case 2:
				NumericJTextField integerText = new NumericJTextField(0d, 1, 0);
				// Values that are not Numbers are never set, so the field keeps what its
				// constructor gave it. The same holds for every numeric case below.
				if (value instanceof Number)
					integerText.setValue(((Number) value).doubleValue());
				component.setPlainEditor(integerText);
				break;
			case 3:
				NumericJTextField shortText = new NumericJTextField(0d, 2, 0);
				if (value instanceof Number)
					shortText.setValue(((Number) value).doubleValue());
				component.setPlainEditor(shortText);
				break;
			case 4:
				NumericJTextField floatText = new NumericJTextField(0d, 3, 0);
				if (value instanceof Number)
					floatText.setValue(((Number) value).doubleValue());
				component.setPlainEditor(floatText);
				break;
			case 5:
				NumericJTextField doubleText = new NumericJTextField(0d, 4, 0);
				if (value instanceof Number)
					doubleText.setValue(((Number) value).doubleValue());
				component.setPlainEditor(doubleText);
				break;
			case 6:
				NumericJTextField longText = new NumericJTextField(0d, 5, 0);
				// Values pass through double, so longs above 2^53 round: 9007199254740993 is shown
				// as 9007199254740992.
				if (value instanceof Number)
					longText.setValue(((Number) value).doubleValue());
				component.setPlainEditor(longText);
				break;
			case 7:
				NumericJTextField decimalText = new NumericJTextField(0d, 6, 0);
				if (value instanceof Number)
					decimalText.setValue(((Number) value).doubleValue());
				component.setPlainEditor(decimalText);
				break;
			default:
				JTextField text = OrbitComponents.createTextField();
				text.setHorizontalAlignment(JTextField.LEFT);
				// A null value is shown as an empty text here.
				text.setText(value == null ? "" : "" + value);
				component.setPlainEditor(text);
				break;
			}
			// try to set text alignment for numeric fields
			if (component.getPlainEditor() instanceof JTextField)
				((JTextField) component.getPlainEditor()).setHorizontalAlignment(EditingUtils.getTextFieldAlignmentForAttributeType(attributeDefinition.getType()));
			// create a special editor
			if (directUse != null) {
				I_ModifierSetEditor dedit = directUse.getEditor(attributeDefinition);
				if (dedit != null) {
					// A direct-use editor replaces the plain editor only when its component is not
					// a text component; text-based ones keep the plain field. This is checked only
					// when there is no value list.
					if (!(dedit.getEditorComponent() instanceof JTextComponent))
						component.setDirectUseEditor(dedit);
				}
			}

		}
		// get some special cases for cell coloring
		boolean isLink = AttributeContentTypes.hasProperty(attributeDefinition,"url");
		// Annotations and mapping images also need type 8. A url property marks a link for any
		// type.
		boolean isAnnotation = attributeDefinition.getType() == 8 && AttributeContentTypes.hasProperty(attributeDefinition, "annotations");
		boolean isMappingImage = attributeDefinition.getType() == 8 && AttributeContentTypes.hasProperty(attributeDefinition, "mapping-image");
		boolean isJoinedKey = AttributeComponentModel.isFieldAKeyForJoinDef(modelDefinition, attributeSetDefinition,attributeDefinition);
		boolean isJoinedTarget = AttributeComponentModel.isFieldATargetForJoinDef(modelDefinition, attributeSetDefinition, attributeDefinition);
		// create and default settings
		component.setupComponents();
		// Defaults are set first. The branches below override only the background, and every
		// branch except annotation also makes the holder non-opaque. Annotation wins over join,
		// join over link, link over mapping image.
		component.setBackground(UIManager.getColor("Table.background"));

		component.setForeground(UIManager.getColor("Table.foreground"));
		component.setOpaque(true);
		// color the components to the right color
		if (isAnnotation) {
			component.setBackground(AttributeComponentCellRenderer.ANNOTATIONS_COLOR);
		} else if (isJoinedTarget || isJoinedKey) {
			component.setBackground(AttributeComponentCellRenderer.JOINED_BG);
			component.setOpaque(false);
		} else if (isLink) {
			component.setBackground(AttributeComponentCellRenderer.HYPERLINK_BG);
			component.setOpaque(false);
		} else if (isMappingImage) {
			component.setBackground(AttributeComponentCellRenderer.MAPPING_IMAGE_BG);
			component.setOpaque(false);
		}
		return component;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column) {
		// get row and column to edit
		this.editedRow = sortedTableModel.getUnsortedRowIndex(row);
		this.editedColumn = table.convertColumnIndexToModel(column);
		// reset model for editing an object
		model.setEditedObject();
		// get data to create a new cell editor component
		ModelDefinition modelDefinition = model.getSelectedModel();
		AttributeSetDefinition attributeSetDefinition = model.getAttributeSetDefinition();
		AttributeDefinition attributeDefinition = model.getAttributeDefinition(this.editedRow);
		SpatialInformationObject spatialObject = model.getEditedObject();
		// Columns 0 to 2 are system columns, so the attribute set index is the model column minus
		// 3; column 3 maps to set 0. Rows are attributes and columns are attribute sets.
		AttributeSet attributeSet = attributeComponent.getAttributeColumnSet(this.editedColumn - 3);
		Object valueToEdit = model.getAttribute(editedColumn - 3, editedRow);
		// create the new editor component
		this.editorComponent = AttributeComponentCellEditor.getAttributeEditorComponent(directUse,modelDefinition,attributeSetDefinition,attributeDefinition,attributeSet,spatialObject,valueToEdit,this,this);

		// Starting an edit on an annotation attribute also opens that row's annotations in the
		// viewport tool. This happens in addition to returning an editor.
		boolean isAnnotation =attributeDefinition.getType() == 8
				&& AttributeContentTypes.hasProperty(attributeDefinition,"annotations");
		if (isAnnotation) {
			try {
				// The attribute set index is passed to the link as its row. Each lookup below is
				// null-guarded. Any exception is only logged, and editing goes on with the
				// component already built.
				int row2 = editedColumn - 3;
				AttributeDefinition definition = attributeDefinition;
				AttributeComponentCellEditor editor = this;
				UIFApplication application = attributeComponent.getObjectViewer().getInspector().getApplication();
				UIFDesktop desktop = application.getDesktop();
				if (desktop != null) {
					ViewportFunctionManager functionManager = desktop.getViewportFunctionManager();
					if (functionManager != null) {
						AnnotationFunctionGroup annotations = (AnnotationFunctionGroup) functionManager.findFunctionGroup("AnnotationFunctionGroup");
						if (annotations != null) {
							I_DataSet dataSet = editor.attributeComponent.getObjectViewer().getInspector().getObjectController().getSelectedDataSet();
							// Without a selected dataset no link is built and no tool is opened.
							if(dataSet!=null){
							// fetch the variables to create the link
							ModelDefinition modelDefinition2 = editor.attributeComponent.getModelDefinition();
							AttributeSetDefinition attributeSetDefinition2 = editor.model.getAttributeSetDefinition();
							SpatialInformationObject spatialObject2 = editor.model.getEditedObject();
							AttributeLink link = new AttributeLink(dataSet.getOrbitClient(), dataSet.getDataSetName(), modelDefinition2.getId(), spatialObject2.getObjectId(), attributeSetDefinition2.getName(), definition.getName(), row2);
							Message.print("AttributeComponentCellEditor", "Editing annotation attribute '" + definition.getName() + " in row " + row2 + " of object " + spatialObject2.getObjectId());
							// create the annotation dataset for the row
							AnnotationDataSet annotationDataSet = new AnnotationDataSet(AnnotationStorage.linkToAttribute(link));
							// open the create dataset in the function group
							annotationDataSet.load(annotations);
							annotations.openDataSet(annotationDataSet);
							// open the annotation tool window
							annotations.setToolsVisible(true);
							// Validate panel and repaint
							functionManager.getViewportComponent().getViewport().invalidate();
							functionManager.getViewportComponent().getComponent().repaint();
							}
						}
					}
				}
			} catch (Exception e) {
				Message.printError("AttributeComponentCellEditor", e,"Error while editing annotations");
			}
		}
		// show border for edited cell
		if (editorComponent != null) {
			editorComponent.setBorder(BorderFactory.createLineBorder(Color.orange));
			int mode1 = model.getMode();
			// Only mode 10 hands the built component to the table; in any other mode null is
			// returned, after the border was already set.
			if (mode1 != AttributeComponentModel.MODE_ATTRIBUTES)
			editorComponent=null;
		}
		return editorComponent;
	}


	@Override
	public Object getCellEditorValue() {
		// editorComponent is the CellEditorHolder assigned in getTableCellEditorComponent.
		CellEditorHolder cc = (CellEditorHolder) editorComponent;
		JComponent component = cc.getPlainEditor();
		// system attribute columns return the plain text
		if (editedColumn <= 2) {
			// System columns are read as plain text and must hold a JTextField here.
			return ((JTextField) component).getText();
		}
		// if editor is a combobox get the selected or typed value or null
		else if (component instanceof SearchableComboBoxInTable) {
			SearchableComboBoxInTable combo = (SearchableComboBoxInTable) component;
			String itemKey = combo.getText();
			String itemValue = combo.checkInput(itemKey);
			return itemValue;
		}
		// if editor is a text field convert the typed value
		else if (component instanceof JTextField) {
			JTextField textField = (JTextField) component;
			String value = textField.getText();
			AttributeDefinition attributeDefinition = model.getAttributeDefinition(editedRow);
			int type = attributeDefinition.getType();
			// check if edited cell is a date
			String contentType = attributeDefinition.getContentType();
			// Only a content type of "date", compared ignoring case, gets date handling.
			boolean DATE = contentType == null ? false : contentType.equalsIgnoreCase("date");
			// check if value is a date and bring it to the common date format
			if (DATE) {
				// nothing to do
				if (value.trim().length() == 0) {
					Message.printWarning("AttributeComponentCellEditor", "Empty date");
					// An empty date returns "" instead of null, and is never passed to
					// valueFromString.
					return "";
				} else {
					Date d = Dates.parseDate(value, null);
					if (d == null) {
						// checking date failed
						Message.printWarning("AttributeComponentCellEditor", "Invalid date '" + value + "'");
						// An unparseable date yields null. A parsed date is rewritten in
						// DATE_FORMAT before conversion.
						return null;
					} else {
						// check succeeded, parsed date was returned
						value = AttributeContentTypes.DATE_FORMAT.format(d);
					}
				}
			}
			// "" are not allowed except for attribute links, return null
			if ((type != 8)
					&& (value == null || value.length() == 0))
				return null;
			// convert to defined type
			return attributeDefinition.valueFromString(value);
		}
		// if editor is a checkbox return its state
		else if (component instanceof JCheckBox) {
			JCheckBox checkbox = (JCheckBox) component;
			// return boolean
			return new Boolean(checkbox.isSelected());
		}
		// no known editor
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only checkbox actions end editing, so a click commits the new state at once.
		if (e.getSource() instanceof JCheckBox)
			this.stopCellEditing();
	}

	@Override
	public void selectItemFromSearchableComboBox(
			SearchableComboBoxInTable comboBoxEditable) {
		// Choosing an item in the combobox commits it at once.
		this.stopCellEditing();
	}

}
