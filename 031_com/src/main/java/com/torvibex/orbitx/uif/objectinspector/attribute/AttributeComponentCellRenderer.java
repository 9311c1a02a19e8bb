package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.annotation.AttributeLink;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * renders the cells of the attribute table
 */

final class AttributeComponentCellRenderer extends DefaultTableCellRenderer {

	/**
	 * One text field renders every text cell. Its text, alignment, font and colors must be set
	 * again on every call.
	 */
	private JTextField textField;

	
	protected static final Color ANNOTATIONS_COLOR = new Color(174,255,174);

	
	protected static final Color MAPPING_IMAGE_BG = new Color(120,120,255);

	/**
	 * key or target colors
	 */
	protected static final Color JOINED_BG = new Color(249,255,168);

	
	protected static final Color EXPRESSION_BG = new Color(235,235,235);

	/**
	 * hyperlink attribute color
	 */
	protected static final Color HYPERLINK_BG = new Color(235,235,255);
	
	protected final static Color SYSTEM_ATTRIBUTE_BG = new Color(204, 204, 204);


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
	 * annotation attribute icon
	 */
	private ImageIcon annotationIcon;
	
	private boolean underlined;
	
	private ObjectDirectUse directUse;

	/**
	 * creates new renderer
	 */
	public AttributeComponentCellRenderer(AttributeComponent attributeComponent,SortedTableModel sortedTableModel, ObjectDirectUse directUse) {
		this.attributeComponent = attributeComponent;
		this.model = attributeComponent.getAttrComponentModel();
		this.sortedTableModel = sortedTableModel;
		this.directUse = directUse;
		// init textfield for table cell
		this.textField = OrbitComponents.createTextField();
		textField.setBorder(new EmptyBorder(0, 0, 0, 0));
	}


	/**
	 * sets the colors of the cell component, either the passed background
	 * color or the table's selection or default colors
	 * 
	 * @param comp
	 * @param isSelected
	 */
	private static void applyCellColors(JTable table, JComponent comp,
			Color bg, boolean isSelected) {
		// set the backgroundcolor for cell, if one is set
		if (bg != null) {
			// With an explicit background the foreground is the table's foreground, and selection is
			// ignored.
			comp.setOpaque(true);
			comp.setBackground(bg);
			comp.setForeground(table.getForeground());
			// set backgroundcolor of selected components
		} else if (isSelected) {
			comp.setOpaque(true);
			comp.setBackground(table.getSelectionBackground());
			comp.setForeground(table.getSelectionForeground());
			// set backgroundcolor of unselected components
		} else {
			// Unselected cells without a background become non-opaque, so the table shows through.
			// The background is not reset.
			comp.setOpaque(false);
			comp.setForeground(table.getForeground());
		}

	}

	/**
	 * returns the cell component for a specific row and column in the table
	 * 
	 * @param table
	 * @param value
	 *            the attribute value
	 * @param isSelected
	 * @param hasFocus
	 *            unused
	 * @param row
	 *            the row index in the table
	 * @param column
	 *            the column index
	 */
	@Override
	public final Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// return simple textfield component outside of mode 10
		int mode = model.getMode();
		// Outside mode 10 every cell is plain text with a leading space, and null renders as
		// empty.
		if (mode != AttributeComponentModel.MODE_ATTRIBUTES) {
			applyCellColors(table, textField, null, isSelected);
			Map<TextAttribute, Object> plainAttributes = new HashMap<TextAttribute, Object>(textField.getFont().getAttributes());
			plainAttributes.remove(TextAttribute.UNDERLINE);
			textField.setFont(new Font(plainAttributes));
			textField.setHorizontalAlignment(JTextField.LEFT);
			if (value == null)
				textField.setText("");
			else
				textField.setText(" " + value);
			return textField;

		}
		
		// This lookup maps the view row to the unsorted row. The definition is looked up again by
		// the unsorted row further down.
		AttributeDefinition attributeDefinition = model.getAttributeDefinition(sortedTableModel.getUnsortedRowIndex(row));
		// try a special renderer
		int attributeIndex = column - attributeComponent.getValueStartColumn();
		if (attributeIndex == 0) {
			// try direct use of special editors
			I_ModifierSetEditor dedit = directUse.getEditor(attributeDefinition);
			if (dedit != null) {
				if (!(dedit.getEditorComponent() instanceof JTextComponent)) {
					// create a new label with the value
					JLabel valueLabel = OrbitComponents.createLabel(value == null ? "" : value.toString());
					valueLabel.setHorizontalAlignment(EditingUtils.getTextFieldAlignmentForAttributeType(attributeDefinition.getType()));
					// create panel
					JPanel panel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5F));
					// Adding the editor component here moves it out of any earlier parent, so it
					// appears only in the panel built last.
					panel.add(dedit.getEditorComponent());
					panel.add(valueLabel, HorizontalLayout.place(3, 0.5F, true));
					return panel;
				}
			}
		}

		ModelDefinition modelDefinition = model.getSelectedModel();
		AttributeSetDefinition attributeSetDefinition = model.getAttributeSetDefinition();
		// get attribute by unsorted row index
		int unsortedRowIndex = sortedTableModel.getUnsortedRowIndex(row);
		attributeDefinition = model.getAttributeDefinition(unsortedRowIndex);

		boolean isAnnotation = attributeDefinition.getType() == 8 && AttributeContentTypes.hasProperty(attributeDefinition, "annotations");
		boolean isHyperlink = AttributeContentTypes.hasProperty(attributeDefinition,"url");
		boolean isMappingImage = attributeDefinition.getType() == 8 && AttributeContentTypes.hasProperty(attributeDefinition, "mapping-image");

		// set text alignment depending on the attribute type and column
		if (attributeIndex < 0) {
			// set alignment for system column (left)
			textField.setHorizontalAlignment(JTextField.LEFT);
		} else {
			// set text alignment by attribute type
			textField.setHorizontalAlignment(EditingUtils.getTextFieldAlignmentForAttributeType(attributeDefinition.getType()));
		}

		// SET TEXTFIELD VALUE
		textField.setText(" " + (value == null ? "" : value));
		// In system columns only the type column of annotation attributes changes its text.
		if (attributeIndex < 0) {
			// set the cell type to annotation
			if (isAnnotation && (attributeComponent.getTypeColumnIndex() == column)) {
				// add annotation label
				textField.setText(" " + value + ":" + "Annotation");
			}
		}
		// if rendered cell is a user attribute, set its text
		else {
			// check attribute value type
			switch (attributeDefinition.getType()) {
			// A new checkbox is built for each render. Values that are not Booleans show
			// unchecked. It is returned before any cell coloring.
			case 1:
				// set cell checkbox corresponding to its value if value is a
				// boolean
				if (value != null && value instanceof Boolean) {
					JCheckBox checkbox = OrbitComponents.createCheckBox(" ", ((Boolean) value).booleanValue());
					return checkbox;
				} else {
					JCheckBox checkbox = OrbitComponents.createCheckBox(" ", false);
					return checkbox;
				}
			// Only types 6 and 7 get rounding-checked text. Other numbers use toString.
			case 6:
			case 7:
				// render numbers with rounding check
				String string;
				if (value != null && value instanceof Number) {
					string = Numbers.doubleToStringWithRoundCheck(((Number) value).doubleValue());
					textField.setText(" " + string);
				} else {
					string = value == null ? "" : value.toString();
					textField.setText(" " + string);
				}
				break;
			// A type 8 attribute that is not an annotation falls through to the value list
			// handling.
			case 8:
				// set annotation icon and format text for annotation attrs
				if (isAnnotation && attributeIndex >= 0) {
					String labelText = AttributeLink.getLabel(value == null ? "" : value.toString());
					// set icon
					if (annotationIcon == null) {
						// get image for annotation cell
						Image annotationImage = Resources.getImage(Settings.getLanguage("objectinspector.actable.annotationicon","oi_ac_annotation_cellicon.gif"));
						// The icon is cached once loaded. If the image is missing, the load is
						// tried again on every render.
						if (annotationImage != null)
							annotationIcon = new ImageIcon(annotationImage);
					}
					JLabel label = OrbitComponents.createLabel();
					label.setOpaque(true);
					label.setText(" " + labelText);
					label.setHorizontalAlignment(JLabel.LEFT);
					applyCellColors(table, label, ANNOTATIONS_COLOR, isSelected);
					if (annotationIcon != null)
						label.setIcon(annotationIcon);
					return label;
				}
			}
			// get value list
			AttributeValueList list = attributeDefinition.getAllowedValues();
			// set value from value list
			if (list != null) {
				String display;
				if (value == null)
					display = null;
				else {
					// Values not in the list are shown as they are. A labeled entry shows as label
					// and value, e.g. "Red (2)". A null value shows "<invalid>". None of these get
					// the leading space.
					int index = list.indexOf(value);
					// values outside of the list are shown as they are
					if (index < 0)
						display = value.toString();
					else {
						String listName = list.getLabel(index);
						if (listName == null || listName.trim().length() == 0)
							display = attributeDefinition.valueToString(value);
						else
							display = listName + " (" + value + ")";
					}
				}
				if (display != null)
					textField.setText(display);
				else
					textField.setText("<invalid>");

			}

		}
		// get some infos about attribute type
		Color bg = null;
		// Later checks override earlier ones: mapping image, then hyperlink, system attribute,
		// expression, join, annotation. Hyperlinks are underlined only when editing is not
		// allowed.
		underlined = false;
		if (attributeIndex >= 0) {
			if (isAnnotation)
				bg = ANNOTATIONS_COLOR;
			if (AttributeComponentModel.isFieldAKeyForJoinDef(modelDefinition, attributeSetDefinition, attributeDefinition))
				bg = JOINED_BG;
			if (AttributeComponentModel.isFieldATargetForJoinDef(modelDefinition, attributeSetDefinition, attributeDefinition))
				bg = JOINED_BG;
			if (attributeDefinition.getExpression() != null)
				bg = EXPRESSION_BG;
			if (SystemAttributes.isNameOgObjId(attributeDefinition.getName()))
				bg = SYSTEM_ATTRIBUTE_BG;
			if (isHyperlink) {
				// edit attribute
				if (attributeComponent.isEditingAllowed())
					bg = HYPERLINK_BG;
				// default
				else
					underlined = true;
			}
			if (isMappingImage)
				bg = MAPPING_IMAGE_BG;
		}
		// underline text if editing is disabled
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(textField.getFont().getAttributes());
		if (underlined)
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		else
			attributes.remove(TextAttribute.UNDERLINE);
		// adjust the cell font
		textField.setFont(new Font(attributes));
		// set cellcolors
		applyCellColors(table, textField, bg, isSelected);
		return textField;
	}

	/**
	 * returns the display value for a specific attribute object (either string
	 * representation or list entry name with code in brackets)
	 */
	protected static String getDisplay(AttributeDefinition definition,
			AttributeValueList list, int index) {
		// Null entries return null, and the editor skips them when building its combobox.
		Object value = list.get(index);
		// get the representation string for null values
		if (value == null)
			return null;
		else {
			String listName = list.getLabel(index);
			// string representation
			if (listName == null || listName.trim().length() == 0)
				return definition.valueToString(value);
			// listname with code
			else
				return listName + " (" + value + ")";
		}
	}

}
