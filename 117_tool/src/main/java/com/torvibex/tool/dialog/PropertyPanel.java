package com.torvibex.tool.dialog;

import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.SpanningTableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel to edit properties.
 */
public final class PropertyPanel
implements ActionListener, FocusListener {

	/** Indicates if editor should be placed on next line. */
	public static final String EDITOR_ON_NEXT_LINE = "EditorOnNextLine";

	// -----------------------------------------------
	// Members
	// -----------------------------------------------

	/** Properties definition. */
	private PropertyDefinition[] definitions;

	/** Indicates if whole width components has to be aligned. */
	private boolean fullWidth;

	/** Properties. */
	private Properties properties;

	/** Type handlers. */
	private TypeHandler[] handlers;

	/** Labels of each property. */
	private JLabel[] labels;

	/** Editor of each property (other than table or label, could be an inner component). */
	private JComponent[] editors;

	/** Browse buttons, null if not exist. */
	private JComponent[] browseButtons;

	/** Components of each property (may contain label and editor or more, if cannot produce a field). */
	private JComponent[] editorComponents;

	// -----------------------------------------------
	// Panel
	// -----------------------------------------------

	/** Panel where we put editors. */
	private JPanel panel;

	/** List of change listener. */
	private ArrayList<ChangeListener> changeListeners;

	/** Dialog for file browsing. */
	private JFileChooser fileChooser;

	/**
	 * Inits internal components.
	 * @param definitions Properties definitions.
	 */
	public PropertyPanel(PropertyDefinition[] definitions) {
		this(definitions, null);
	}

	/**
	 * Inits internal components.
	 * @param definitions Properties definitions.
	 * @param handlers Handlers to decode and edit properties.
	 */
	public PropertyPanel(PropertyDefinition[] definitions, TypeHandler[] handlers) {
		this(definitions, handlers, true);
	}

	/**
	 * Inits internal components.
	 * @param definitions Properties definitions.
	 * @param handlers Handlers to decode and edit properties.
	 * @param fullWidth True to have fullwidth editors.
	 */
	public PropertyPanel(PropertyDefinition[] definitions, TypeHandler[] handlers, boolean fullWidth) {
		this(definitions, handlers, fullWidth, new Properties());
	}

	/**
	 * Inits internal components.
	 * @param definitions Properties definitions.
	 * @param handlers Handlers to decode and edit properties.
	 * @param fullWidth True to have fullwidth editors.
	 * @param properties Properties to show.
	 */
	public PropertyPanel(PropertyDefinition[] definitions,
			TypeHandler[] handlers,
			boolean fullWidth,
			Properties properties) {
		this.definitions = definitions;
		this.fullWidth = fullWidth;
		this.properties = properties;

		// If properties not set, build an empty one
		if (this.properties == null) {
			// An empty set lets the layout-flag lookup in createComponents run without a null
			// check.
			this.properties = new Properties();
		}

		// Build panel users will access

		createComponents(handlers);

		// The listener list is created only after the components are built. Handlers must
		// therefore not fire change events from createComponents.
		changeListeners = new ArrayList<ChangeListener>();

	}

	/**
	 * Gets the properties definition.
	 * @return Properties definition.
	 */
	public final PropertyDefinition[] getDefinitions() {
		return definitions;
	}

	/**
	 * Gets the editor at index.
	 * @param indexDefinition Index property.
	 * @return Edit component.
	 */
	public final JComponent getEditor(int indexDefinition) {
		// The index follows the order of the definitions array, from 0 to its length minus one.
		return editors[indexDefinition];
	}

	/**
	 * Gets the editor component (container of the field and its button, if any) at index.
	 * @param indexDefinition Index property.
	 * @return Edit component.
	 */
	public final JComponent getEditorComponent(int indexDefinition) {
		return editorComponents[indexDefinition];
	}

	/**
	 * Gets the editor label at index.
	 * @param indexDefinition Index property.
	 * @return Edit component.
	 */
	public final JLabel getEditorLabel(int indexDefinition) {
		return labels[indexDefinition];
	}

	/**
	 * Sets components enabled or not.
	 * @param enabled True to set components enabled.
	 */
	public final void enabledComponents(boolean enabled) {
		// Labels are null for checkbox and button rows, and editorComponents are null for the same
		// rows; hence the null checks.
		for (int i = 0; i < labels.length; i++) {
			JLabel label = labels[i];
			if (label != null) {
				label.setEnabled(enabled);
			}
		}
		for (int i = 0; i < editors.length; i++) {
			JComponent editor = editors[i];
			if (editor != null) {
				editor.setEnabled(enabled);
			}
		}
		for (int i = 0; i < editorComponents.length; i++) {
			JComponent editor = editorComponents[i];
			if (editor != null) {
				editor.setEnabled(enabled);
			}
		}
		for (int i = 0; i < browseButtons.length; i++) {
			JComponent browseButton = browseButtons[i];
			if (browseButton != null) {
				browseButton.setEnabled(enabled);
			}
		}
	}

	// -----------------------------------------------
	// Build manager
	// -----------------------------------------------

	/**
	 * Resolves the handler for given property and existing handlers.
	 * @param propertyDefinition Property definition.
	 * @param handlers Handlers to use.
	 * @return Handler.
	 */
	private static TypeHandler resolveHandler(PropertyDefinition propertyDefinition, TypeHandler[] handlers) {
		// Supplied handlers are tried first, and the first one that accepts the type wins. The
		// same supplied instance is returned for every property of that type. Built-in handlers
		// are created fresh for each property because TypeRadio and TypeDynamicListSelection keep
		// the components they built. Any type not listed here falls back to TypeString.
		int type = propertyDefinition.getType();
		if (handlers != null) {
			for (TypeHandler handler : handlers) {
				if (handler.hasPropertyType(type)) {
					return handler;
				}
			}
		}
		// Built-in handlers by property type
		if (type == 11) {
			return new TypeFileName();
		} else if (type == 10) {
			return new TypeFileName();
		} else if (type == 4) {
			return new TypeBoolean();
		} else if (type == 12) {
			return new TypePassword();
		} else if (type == 5) {
			return new TypeRadio();
		} else if (type == 6) {
			return new TypeDynamicListSelection();
		} else if (type == 7) {
			return new TypeButton();
		}
		return new TypeString();
	}

	/**
	 * Creates the components.
	 * @param handlers Handlers to use.
	 */
	protected final void createComponents(TypeHandler[] handlers) {

		// Panel users will access

		panel = OrbitComponents.createPanel(new VerticalLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// Components per property

		this.handlers = new TypeHandler[definitions.length];

		labels = new JLabel[definitions.length];
		editors = new JComponent[definitions.length];
		browseButtons = new JComponent[definitions.length];
		editorComponents = new JComponent[definitions.length];

		// Fill the panel

		SpanningTableLayout subTableLayout = new SpanningTableLayout(3, new Insets(0, 0, 0, 0), 4, 4);

		// Index i addresses the same property in definitions, handlers, labels, editors,
		// browseButtons and editorComponents. An empty definitions array yields an empty panel.
		for (int i = 0; i < definitions.length; ++i) {
			PropertyDefinition definition = definitions[i];

			// Creates the editor component

			this.handlers[i] = resolveHandler(definition, handlers);

			// Each handler returns its components by position. Index 0 is the editor passed back
			// to setEditorValue, getEditorValue and doAction. Index 1 is a browse button or null.
			// Index 2 is the container placed in the row, or null. An optional index 3 takes the
			// place of the whole label row.
			JComponent[] components = this.handlers[i].createComponents(this, definition);
			editors[i] = components[0];
			browseButtons[i] = components[1];
			editorComponents[i] = components[2];
			JComponent fillOutComponent = components.length > 3 ? components[3] : null;

			// Fills out component (button for a command)

			if (fillOutComponent != null) {
				// Command not occupying first column
				if (fillOutComponent instanceof JButton) {
					// The two blank cells push the button into the third column of the shared
					// three-column table, where editors sit in the other rows. No label is
					// created, so labels[i] stays null.
					JPanel subPanel = OrbitComponents.createPanel(subTableLayout);
					subPanel.setOpaque(false);
					subPanel.add(new JLabel(" "));
					subPanel.add(new JLabel(" "));
					subPanel.add(fillOutComponent);
					panel.add(subPanel, VerticalLayout.place(definition.getVerticalSpace(), fullWidth));
				}
				else {
					panel.add(fillOutComponent, VerticalLayout.place(definition.getVerticalSpace(), fullWidth));
				}
			}
			else {

				// Label (+ associated editor affiliation if possible)

				boolean editorOnNextLine = properties.getProperty(EDITOR_ON_NEXT_LINE + i, "false").equalsIgnoreCase("true");
				JPanel subPanel = OrbitComponents.createPanel(subTableLayout);
				subPanel.setOpaque(false);

				// The label text is the user name followed by a colon.
				labels[i] = new JLabel(definition.getUserName() + ":");
				subPanel.add(labels[i]);
				subPanel.add(new JLabel(" "));

				// Editor component (editor along label or next line)

				if (!editorOnNextLine) {
					subPanel.add(editorComponents[i]);
					panel.add(subPanel, VerticalLayout.place(definition.getVerticalSpace(), fullWidth));
					// Only rows whose editor sits beside its label are registered with the shared
					// table layout. Rows with the editor on the next line are not.
					subTableLayout.addContainer(subPanel);
				}
				else {
					// An empty third cell completes the three-column row when the editor moves to
					// the next line.
					subPanel.add(new JLabel(""));
					// The label row gets no vertical space so the label stays next to its editor
					// below. The definition's spacing is applied after the editor instead.
					panel.add(subPanel, VerticalLayout.place(0, fullWidth));
					panel.add(editorComponents[i], VerticalLayout.place(definition.getVerticalSpace(), fullWidth));
				}
			}
		}
	}

	/**
	 * Gets the panel where all components positioned.
	 * @return The panel.
	 */
	public final JPanel getPanel() {
		return panel;
	}

	/**
	 * Copies the given properties to graphical components.
	 * @param properties Properties to display.
	 */
	public final void copyToPanel(Properties properties) {
		for (int i = 0; i < definitions.length; ++i) {
			PropertyDefinition definition = definitions[i];
			// The stored value wins over the definition default, which in turn wins over an empty
			// string. Every editor therefore receives a non-null value.
			String value = definition.getDefaultValue();
			if (value == null) {
				value = "";
			}
			value = properties.getProperty(definition.getName(), value);
			handlers[i].setEditorValue(this, definition, editors[i], value);
		}
	}

	/**
	 * Copies the properties to panel.
	 * @param properties Properties to use.
	 * @param propertyDefinition Property to copy.
	 */
	public final void copyToPanel(Properties properties, PropertyDefinition propertyDefinition) {
		int indexDefinition = -1;
		for (int i = 0; i < definitions.length; ++i) {
			// Definitions are matched by identity, not equals. An equal but separate instance is
			// not found and causes the exception below.
			if (propertyDefinition == definitions[i]) {
				indexDefinition = i;
			}
		}
		if (indexDefinition < 0) {
			throw new RuntimeException("PropertyPanel : Property '" + propertyDefinition + "' not found in property panel");
		}

		String value = propertyDefinition.getDefaultValue();
		if (value == null) {
			value = "";
		}
		value = properties.getProperty(propertyDefinition.getName(), value);
		handlers[indexDefinition].setEditorValue(this, propertyDefinition, editors[indexDefinition], value);

	}

	/**
	 * Copies all components values to the given properties.
	 * @param properties Properties to get.
	 */
	public final void copyFromPanel(Properties properties) {
		for (int i = 0; i < definitions.length; ++i) {
			PropertyDefinition definition = definitions[i];
			String value = handlers[i].getEditorValue(this, definition, editors[i]);
			// A null value leaves any existing entry untouched. TypeButton always returns null, so
			// buttons never write a property. Keys are only set here, never removed.
			if (value != null) {
				properties.setProperty(definition.getName(), value);
			}
		}
	}

	/**
	 * Copies the panel to properties.
	 * @param properties Properties to use.
	 * @param propertyDefinition Property to copy.
	 */
	public final void copyFromPanel(Properties properties, PropertyDefinition propertyDefinition) {
		// A null definition changes nothing and raises no error.
		if (propertyDefinition == null) {
			return;
		}

		// Matching is by identity; if the same instance appears twice, the last index is used.
		int indexDefinition = -1;
		for (int i = 0; i < definitions.length; ++i) {
			if (propertyDefinition == definitions[i]) {
				indexDefinition = i;
			}
		}
		if (indexDefinition < 0) {
			throw new RuntimeException("PropertyPanel : Property '" + propertyDefinition + "' not found in property panel");
		}

		String value = handlers[indexDefinition].getEditorValue(this, propertyDefinition, editors[indexDefinition]);
		if (value != null) {
			properties.setProperty(propertyDefinition.getName(), value);
		}
	}

	/**
	 * Do action.
	 * @param indexDefinition Index property.
	 */
	protected final void doAction(int indexDefinition) {
		handlers[indexDefinition].doAction(this, definitions[indexDefinition], editors[indexDefinition]);
	}

	// -----------------------------------------------
	// Action
	// -----------------------------------------------

	/**
	 * @see ActionListener#actionPerformed(ActionEvent).
	 */
	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		// The source is matched against both the browse button and the editor. Pressing Enter in a
		// file-name field therefore opens the chooser just like its button. doAction runs before
		// the change event, so listeners see the chosen path.
		for (int i = 0; i < browseButtons.length; ++i) {
			if (actionEvent.getSource() == browseButtons[i] ||
					actionEvent.getSource() == editors[i] ||
					(actionEvent.getSource() instanceof JRadioButton &&
					((JRadioButton) actionEvent.getSource()).getParent() == editors[i])) {
				doAction(i);
				fireChangeEvent(definitions[i]);
			}
		}
	}

	// ----------------------------------------------
	// Focus listener
	// ----------------------------------------------

	/**
	 * @see FocusListener#focusGained(FocusEvent).
	 */
	@Override
	public final void focusGained(FocusEvent focusEvent) {
	}

	/**
	 * @see FocusListener#focusLost(FocusEvent).
	 */
	@Override
	public final void focusLost(FocusEvent focusEvent) {
		for (int i = 0; i < browseButtons.length; ++i) {
			if (focusEvent.getSource() == browseButtons[i] ||
					focusEvent.getSource() == editors[i]) {
				// Losing focus reports a change without running doAction. Only editors that
				// register a focus listener (text, password and file-name fields) reach this.
				fireChangeEvent(definitions[i]);
			}
		}
	}

	/**
	 * Gets the file chooser, creating it on first use.
	 * @return File chooser.
	 */
	final JFileChooser getFileChooser() {
		// The chooser is created on first use and shared by all file properties of this panel.
		// Each browse therefore starts where the last one left off, unless the field already holds
		// a path.
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
		}
		return fileChooser;
	}

	// -----------------------------------------------
	// Listeners
	// -----------------------------------------------

	/**
	 * Adds listener.
	 * @param listener Listener.
	 */
	public final void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	/**
	 * Removes listener.
	 * @param listener Listener.
	 */
	public final void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Fire event.
	 * @param propertyDefinition Changed property.
	 */
	public final void fireChangeEvent(PropertyDefinition propertyDefinition) {
		// Listeners are called on a copy of the list, so one may add or remove listeners during
		// dispatch.
		ChangeListener[] listeners = changeListeners.toArray(new ChangeListener[0]);
		for (ChangeListener listener : listeners) {
			listener.changedPropertyEditor(this, propertyDefinition);
		}
	}

	/**
	 * Property change listener interface.
	 */
	public interface ChangeListener {

		/**
		 * Indicates a property has changed.
		 * @param propertyPanel Property panel.
		 * @param propertyDefinition Property definition.
		 */
		void changedPropertyEditor(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition);
	}

	// -----------------------------------------------
	// Handlers
	// -----------------------------------------------

	/**
	 * Type handler interface.
	 */
	public interface TypeHandler {

		/**
		 * True if handles this property type.
		 * @param type Property definition type.
		 * @return True if handles.
		 */
		boolean hasPropertyType(int type);

		/**
		 * Creates components.
		 * @param propertyPanel Property Panel.
		 * @param propertyDefinition Property definition.
		 * @return Components created.
		 */
		JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition);

		/**
		 * Copy property to component.
		 * @param propertyPanel Property Panel.
		 * @param propertyDefinition Property definition.
		 * @param editorComponent Editor component.
		 * @param value Value to place.
		 */
		void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value);

		/**
		 * Copy property from component.
		 * @param propertyPanel Property Panel.
		 * @param propertyDefinition Property definition.
		 * @param editorComponent Editor component.
		 * @return Value copied.
		 */
		String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent);

		/**
		 * Do action.
		 * @param propertyPanel Property Panel.
		 * @param propertyDefinition Property definition.
		 * @param editorComponent Editor component.
		 */
		void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent);
	}

	/**
	 * Creates a string editor.
	 * <br> May contains a combo box if constraint.
	 */
	public static final class TypeString implements TypeHandler {

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			return type == 1;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
			JComponent[] components = null;

			// Constraint type 2 gives a combo box of the allowed values; otherwise a free text
			// field is used. The combo reports only actions, while the text field also reports
			// focus loss.
			if (propertyDefinition.getConstraint() != null &&
					propertyDefinition.getConstraint().getType() == 2) {
				JComboBox combo = new JComboBox(propertyDefinition.getConstraint().getValues());
				if (propertyDefinition.getToolTip() != null) {
					combo.setToolTipText(propertyDefinition.getToolTip());
				}
				combo.addActionListener(propertyPanel);
				components = new JComponent[] {
						combo, null, combo };
			}
			else {
				JTextField textField = new JTextField(propertyDefinition.getFieldLength());
				if (propertyDefinition.getToolTip() != null) {
					textField.setToolTipText(propertyDefinition.getToolTip());
				}
				textField.addActionListener(propertyPanel);
				textField.addFocusListener(propertyPanel);
				components = new JComponent[] {
						textField, null, textField };
			}

			return components;
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
			if (editorComponent instanceof JComboBox) {
				JComboBox combo = (JComboBox) editorComponent;
				// For a non-editable combo, a value not in the list leaves the current selection
				// as it was.
				combo.setSelectedItem(value);
			}
			else {
				JTextField textField = (JTextField) editorComponent;
				textField.setText(value);
			}
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			String value = null;

			if (editorComponent instanceof JComboBox) {
				JComboBox combo = (JComboBox) editorComponent;
				// With no selection this yields the text "null", not an empty string.
				value = "" + combo.getSelectedItem();
			}
			else {
				JTextField textField = (JTextField) editorComponent;
				value = textField.getText();
			}

			return value;
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
		}
	}

	/**
	 * Boolean type.
	 */
	public static final class TypeBoolean implements TypeHandler {

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			return type == 4;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
			JComponent[] components = null;

			JCheckBox checkBox = OrbitComponents.createCheckBox(propertyDefinition.getUserName(), false);
			if (propertyDefinition.getToolTip() != null) {
				checkBox.setToolTipText(propertyDefinition.getToolTip());
			}
			checkBox.addActionListener(propertyPanel);
			// No container is returned because the checkbox shows the user name itself. The fourth
			// element sends it down the label-less path.
			components = new JComponent[] {
					checkBox, null, null, checkBox };

			return components;
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
			JCheckBox checkBox = (JCheckBox) editorComponent;
			// Any text other than "true" in any case, including an empty string, leaves the box
			// unchecked.
			checkBox.setSelected(Boolean.parseBoolean(value));
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			String value = null;

			JCheckBox checkBox = (JCheckBox) editorComponent;
			value = checkBox.isSelected() + "";

			return value;
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
		}
	}

	/**
	 * File name and directory name.
	 */
	public static final class TypeFileName implements TypeHandler {

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			// Type 11 and type 10 share this handler; doAction picks directory or file selection
			// from the type.
			return type == 11 ||
			type == 10;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {

			JTextField textField = new JTextField(propertyDefinition.getFieldLength());
			if (propertyDefinition.getToolTip() != null) {
				textField.setToolTipText(propertyDefinition.getToolTip());
			}
			textField.addActionListener(propertyPanel);
			textField.addFocusListener(propertyPanel);

			JButton button = new JButton(new ImageIcon(Resources.getImage("file_selection.gif")));
			// A fixed 24 by 24 size with no margin keeps the icon button square beside the text
			// field.
			button.setPreferredSize(new Dimension(24, 24));
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(propertyPanel);

			JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
			panel.setOpaque(false);
			panel.add(textField, HorizontalLayout.place(0, 0.5f));
			panel.add(button, HorizontalLayout.place(4, 0.5f));

			return new JComponent[] {
					textField, button, panel };
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
			JTextField textField = (JTextField) editorComponent;
			textField.setText(value);
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			JTextField textField = (JTextField) editorComponent;
			return textField.getText();
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			JFileChooser fileChooser = propertyPanel.getFileChooser();
			JTextField textField = (JTextField) editorComponent;

			// An empty field keeps the chooser's previous selection instead of pointing it at an
			// empty path.
			if (textField.getText().length() > 0) {
				fileChooser.setSelectedFile(new File(textField.getText()));
			}

			// Type 11 selects directories, other types select files
			int fileSelectionMode = JFileChooser.FILES_ONLY;
			if (propertyDefinition.getType() == 11) {
				fileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
			}

			fileChooser.setFileSelectionMode(fileSelectionMode);
			// Cancelling or closing the dialog leaves the field text unchanged.
			int ret = fileChooser.showOpenDialog(propertyPanel.getPanel());
			if (ret == JFileChooser.APPROVE_OPTION) {
				textField.setText(fileChooser.getSelectedFile().getPath());
			}
		}
	}

	/**
	 * Password handler.
	 */
	public static final class TypePassword implements TypeHandler {

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			return type == 12;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
			JComponent[] components = null;

			JPasswordField passwordField = new JPasswordField(propertyDefinition.getFieldLength());
			if (propertyDefinition.getToolTip() != null) {
				passwordField.setToolTipText(propertyDefinition.getToolTip());
			}
			passwordField.addActionListener(propertyPanel);
			passwordField.addFocusListener(propertyPanel);
			components = new JComponent[] {
					passwordField, null, passwordField };

			return components;
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
			JPasswordField passwordField = (JPasswordField) editorComponent;
			passwordField.setText(value);
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			String value = null;

			JPasswordField passwordField = (JPasswordField) editorComponent;
			// getPassword returns a char array, so it is turned into a String for the properties.
			value = new String(passwordField.getPassword());

			return value;
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
		}
	}

	/**
	 * Radio type.
	 */
	public static final class TypeRadio implements TypeHandler {

		// Members

		/** Associated values. */
		private ItemHolder[] itemHolders;

		/** Associated radio buttons. */
		private JRadioButton[] radioButtons;

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			return type == 5;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
			// The constraint must be present and its values must be ItemHolder instances.
			// Otherwise this fails with a NullPointerException or ClassCastException.
			Object[] values = propertyDefinition.getConstraint().getValues();
			itemHolders = new ItemHolder[values.length];
			radioButtons = new JRadioButton[values.length];

			JPanel panel = OrbitComponents.createPanel(new VerticalLayout());
			panel.setOpaque(false);
			ButtonGroup buttonGroup = new ButtonGroup();

			for (int i = 0; i < values.length; ++i) {
				ItemHolder pair = (ItemHolder) values[i];
				JRadioButton radioButton = new JRadioButton(pair.getTitle());
				radioButton.setOpaque(false);
				panel.add(radioButton, VerticalLayout.place(2));
				buttonGroup.add(radioButton);

				itemHolders[i] = pair;
				radioButtons[i] = radioButton;

				radioButton.addActionListener(propertyPanel);
			}

			return new JComponent[] {
					panel, null, panel };
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
			// An unknown value only logs a warning and keeps whatever button was selected before.
			int index = ItemHolder.indexOf(itemHolders, value);
			if (index < 0) {
				Message.printWarning("PropertyPanel", "Value '" + value + "' not found");
				return;
			}
			radioButtons[index].setSelected(true);
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			for (int i = 0; i < radioButtons.length; ++i) {
				if (radioButtons[i].isSelected()) {
					// The holder's object must be a String, since the value is stored as a
					// property.
					return (String) itemHolders[i].getObject();
				}
			}
			// With no button selected the definition default is returned. If that default is null,
			// copyFromPanel writes nothing.
			return propertyDefinition.getDefaultValue();
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
		}
	}

	/**
	 * Dynamic list selection.
	 */
	public static final class TypeDynamicListSelection implements TypeHandler {

		// Members

		public static final String MODULE = "TypeListSelection";

		/** Combo box. */
		private JComboBox<Object> comboBox;

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			return type == 6;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
			PropertyConstraint constraint = propertyDefinition.getConstraint();
			Object[] values = new Object[0];
			// A null constraint gives an empty combo, to be filled later through setListValues.
			if (constraint != null) {
				values = constraint.getValues();
			}
			JComboBox combo = new JComboBox(values);
			if (propertyDefinition.getToolTip() != null) {
				combo.setToolTipText(propertyDefinition.getToolTip());
			}
			combo.addActionListener(propertyPanel);
			// Only the last combo built is kept, so setListValues must follow createComponents and
			// acts on that combo alone.
			comboBox = combo;
			return new JComponent[] {
					combo, null, combo };
		}

		/**
		 * Sets list values.
		 * @param values New values to insert.
		 */
		public final void setListValues(Object[] values) {
			comboBox.removeAllItems();
			for (Object value : values) {
				comboBox.addItem(value);
			}
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
			if (editorComponent instanceof JComboBox) {
				JComboBox combo = (JComboBox) editorComponent;
				combo.setSelectedItem(value);
			}
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			if (editorComponent instanceof JComboBox) {
				JComboBox combo = (JComboBox) editorComponent;
				Object value = combo.getSelectedItem();
				// No selection, such as an empty list, is reported as an empty string.
				if (value == null) {
					return "";
				}
				return value + "";
			}
			return "";
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
		}
	}

	/**
	 * Button type.
	 */
	public static final class TypeButton implements TypeHandler {

		/**
		 * @see TypeHandler#hasPropertyType(int).
		 */
		@Override
		public final boolean hasPropertyType(int type) {
			return type == 7;
		}

		/**
		 * @see TypeHandler#createComponents(PropertyPanel, PropertyDefinition).
		 */
		@Override
		public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
			JButton button = OrbitComponents.createButton(propertyDefinition.getUserName());
			if (propertyDefinition.getToolTip() != null) {
				button.setToolTipText(propertyDefinition.getToolTip());
			}
			button.addActionListener(propertyPanel);
			// The button is editor and fill-out component at once, with no label or container. A
			// click runs the empty doAction and then fires a change event, so listeners carry out
			// the command.
			return new JComponent[] { button, null, null, button };
		}

		/**
		 * @see TypeHandler#setEditorValue(PropertyPanel, PropertyDefinition, JComponent, String).
		 */
		@Override
		public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent, String value) {
		}

		/**
		 * @see TypeHandler#getEditorValue(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
			// Null tells copyFromPanel to store nothing for this property.
			return null;
		}

		/**
		 * @see TypeHandler#doAction(PropertyPanel, PropertyDefinition, JComponent).
		 */
		@Override
		public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent editorComponent) {
		}
	}
}
