/*
 * Builds a Swing editor in which the user assembles an ordered list of attribute definitions, each
 * with a name, a display name and either a plain type, a value list or a formula, shown live in a
 * single-selection table. The attributes list is the source of truth: every add, update, remove or
 * move edits it and then rebuilds all table rows from it in order, so table row i always shows
 * list index i. Clicking or keying in the table copies the selected definition back into the
 * editor fields, and update() re-derives which buttons are enabled after each change. A read-only
 * instance hides the editing controls and is filled only through setEditor(Column[]).
 */
package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.tool.Components;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.combobox.SearchableComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * AttributeEditor IFace component.
 */
public final class AttributeEditor2 implements ActionListener, ItemListener, KeyListener, MouseListener {

    // static variables

    private static String noRuleCommand = "no_rule";
    /**
     * These three strings are both the radio buttons' action commands and the only values
     * currentRule takes; actionPerformed and updateRulePanel compare against them, so changing one
     * string changes both sides at once.
     */
    private static String formulaCommand = "formula";
    private static String valueListCommand = "valuelist";
    /**
     * Entries are added to the type combobox in this order, and the first entry becomes the
     * default type both at construction and after clearEditor resets the combobox to index 0.
     */
    private static int[] typeCodes = {8, 1, 2, 3, 4, 5, 6, 7};

    /**
     * When true, addOrUpdateAttribute refuses any name containing a space character before any
     * other name check runs.
     */
    private boolean noSpaces = false;
    /**
     * Fixed at construction: a read-only editor never adds the top editing panels, never fills the
     * editor from a selection, and keeps every control disabled in update().
     */
    private boolean readOnly;

    // main panel
    private JPanel mainPanel;

    // buttons
    private JButton
            addButton, removeButton, updateButton, moveUpButton, moveDownButton;

    // edit or select attribute properties
    private JTextField attributeNameField;
    private JTextField userNameField;

    // attribute data type
    private JComboBox<ItemHolder> typeComboBox;

    /**
     * Only shown in the rule panel while the formula rule is active; its selected item becomes the
     * expression of a formula attribute.
     */
    private SearchableComboBox formulaComboBox;

    // the selected type
    private Integer selectedType;

    private JRadioButton noRuleRadio;
    private JRadioButton valueListRadio;
    private JRadioButton formulaRadio;


    // value list panel
    private JPanel rulePanel;

    // current rule
    private String currentRule;

    // definitions
    private ValueList valueListEditor;
    private JButton createListButton;
    /**
     * Created lazily on the first "Create list" click and then reused for every later list; it
     * stays null until then.
     */
    private JDialog valueListDialog;
    /**
     * Value list being edited for the current attribute; it is filled from a copy in fillEditor,
     * replaced in updateAttribute, and reset to null after each add or update, on editor refill,
     * and when the dialog window closes.
     */
    private AttributeValueList allowedValues;

    // attribute table panel
    private JTable attributeTable;

    // attribute table model
    private AttributeTableModel tableModel;

    // list of attributes
    private ArrayList<AttributeDefinition> attributes;

    /**
     * Create attribute editor 2
     */
    public AttributeEditor2(boolean spaces, boolean read) {

        // The flags are stored first because the readOnly test further down decides whether the
        // editing panels are added to mainPanel at all.
        noSpaces = spaces;
        readOnly = read;


        // main panel
        mainPanel = OrbitComponents.createPanel(new VerticalLayout());

        // rule label
        JLabel ruleLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.makeattributelist.editor.label.rule","Rule : "));

        // radio buttons
        noRuleRadio = OrbitComponents.createRadioButton(
                Settings.getLanguage("uif.createwizard.makeattributelist.editor.radiobutton.no.rule","No Rule"));
        noRuleRadio.setActionCommand(noRuleCommand);
        noRuleRadio.addActionListener(this);
        valueListRadio = OrbitComponents.createRadioButton(
                Settings.getLanguage("uif.createwizard.makeattributelist.editor.radiobutton.valuelist","Valuelist"));
        valueListRadio.setActionCommand(valueListCommand);
        valueListRadio.addActionListener(this);
        formulaRadio = OrbitComponents.createRadioButton(
                Settings.getLanguage("uif.createwizard.makeattributelist.editor.radiobutton.formula","Formula"));
        formulaRadio.setActionCommand(formulaCommand);
        formulaRadio.addActionListener(this);
        // Grouping makes the three rule choices mutually exclusive, so exactly one of the
        // isSelected checks in addOrUpdateAttribute matches once a rule has been chosen.
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(noRuleRadio);
        radioGroup.add(formulaRadio);
        radioGroup.add(valueListRadio);
        JPanel radioPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
        radioPanel.add(noRuleRadio, HorizontalLayout.place(0));
        radioPanel.add(valueListRadio, HorizontalLayout.place(10));
        radioPanel.add(formulaRadio, HorizontalLayout.place(10));

        // formula combobox
        formulaComboBox = new SearchableComboBox(null, false, 220);
        formulaComboBox.setToolTipText(Settings.getLanguage("uif.createwizard.makeattributelist.editor.combobox.formula.tooltip","Select the formula for the attribute"));
        formulaComboBox.setSearchText( Settings.getLanguage("uif.createwizard.makeattributelist.editor.combobox.formula.text", " - Search formulas - "));
        // The formula choices are loaded once here; functions registered later do not appear in
        // the combobox.
        java.util.List<ItemHolder> list = AttributeFunctionManager.getSortedList(true, true, true);
        formulaComboBox.setHolders(list);


        // value list button
        createListButton = OrbitComponents.createButton(
                Settings.getLanguage("uif.createwizard.makeattributelist.editor.button.create.list", "Create list"));
        Components.setPreferredHeight(createListButton, 24);
        createListButton.setToolTipText(
                Settings.getLanguage("uif.createwizard.makeattributelist.editor.button.create.valuelist.tooltip", "Create a valuelist for an attribute"));
        createListButton.addActionListener(this);

        // *** sub objects

        // value list editor
        valueListEditor = new ValueList(this);

        // attribute field
        attributeNameField = OrbitComponents.createTextField(18);
        attributeNameField.addKeyListener(this);
        attributeNameField.setToolTipText(Settings.getLanguage("uif.createwizard.makeattributelist.editor.textfield.attribute","Fill in the name of an attribute"));

        JLabel attributeLabel = OrbitComponents.createLabel
                (Settings.getLanguage("uif.createwizard.makeattributelist.editor.label.attribute","Attribute : "));

        // user name field
        userNameField = OrbitComponents.createTextField(18);
        userNameField.setToolTipText(Settings.getLanguage("uif.createwizard.makeattributelist.editor.textfield.username","Fill in the username of the attribute"));
        JLabel userNameLabel = OrbitComponents.createLabel
                (Settings.getLanguage("uif.createwizard.makeattributelist.editor.label.username", "Display : "));

        // combo box for selecting the data type
        typeComboBox = OrbitComponents.createComboBox();
        fillTypeComboBox();
        typeComboBox.setToolTipText(Settings.getLanguage("uif.createwizard.makeattributelist.editor.combobox.type.tooltip","Select the attribute type"));
        // The item listener is registered only after the combobox is filled, so no selection event
        // reports the first item; selectedType is therefore seeded by hand from item 0 to stay in
        // step with the visible selection.
        selectedType = (Integer) typeComboBox.getItemAt(0).getObject();
        typeComboBox.addItemListener(this);
        typeComboBox.setEditable(false);

        // rulepanel
        rulePanel = OrbitComponents.createPanel();

        // add button
        addButton = OrbitComponents.createButton(Resources.getImageIcon("rows_add.gif"));
        addButton.setPreferredSize(new Dimension(30, 22));
        addButton.setToolTipText(Settings.getLanguage("datasetproperties.legend.classification.add.tooltip","Add a record to the list"));
        addButton.addActionListener(this);

        // remove button
        removeButton = OrbitComponents.createButton(Resources.getImageIcon("rows_remove.gif"));
        removeButton.setPreferredSize(new Dimension(30, 22));
        removeButton.setToolTipText(Settings.getLanguage("datasetproperties.legend.classification.remove.tooltip","Remove a record from the list"));
        removeButton.addActionListener(this);

        // update button
        updateButton = OrbitComponents.createButton(Resources.getImageIcon("models_close_one.gif"));
        updateButton.setPreferredSize(new Dimension(30, 22));
        updateButton.setToolTipText(Settings.getLanguage("datasetproperties.legend.classification.set.tooltip","Update a record from the list"));
        updateButton.addActionListener(this);

        // move up button
        moveUpButton = OrbitComponents.createButton(Resources.getImageIcon("rows_move_up.gif"));
        moveUpButton.setPreferredSize(new Dimension(30, 22));
        moveUpButton.setToolTipText(Settings.getLanguage("datasetproperties.legend.classification.up.tooltip","Move a record up in the list"));
        moveUpButton.addActionListener(this);

        // move down button
        moveDownButton = OrbitComponents.createButton(Resources.getImageIcon("rows_move_down.gif"));
        moveDownButton.setPreferredSize(new Dimension(30, 22));
        moveDownButton.setToolTipText(Settings.getLanguage("datasetproperties.legend.classification.down.tooltip","Move a record down in the list"));
        moveDownButton.addActionListener(this);

        // In read-only mode none of the fields, radio buttons or buttons are placed in the panel,
        // so only the table remains visible even though all controls are still created and wired.
        if (!readOnly) {
            // put them together
            // 1] Attribute, DisplayName
            JPanel topPanel = OrbitComponents.createPanel(new TableLayout(2));
            topPanel.add(attributeLabel);
            topPanel.add(attributeNameField);
            topPanel.add(userNameLabel);
            topPanel.add(userNameField);
            topPanel.add(ruleLabel);
            topPanel.add(radioPanel);
            mainPanel.add(topPanel, VerticalLayout.place(0));

            // 2] buttons, rulePanel
            JPanel xPanel = OrbitComponents.createPanel(new HorizontalLayout());
            xPanel.add(addButton, HorizontalLayout.place(0));
            xPanel.add(removeButton, HorizontalLayout.place(2));
            xPanel.add(updateButton, HorizontalLayout.place(2));
            xPanel.add(moveUpButton, HorizontalLayout.place(2));
            xPanel.add(moveDownButton, HorizontalLayout.place(2));
            xPanel.add(rulePanel, HorizontalLayout.place(2));
            mainPanel.add(xPanel, VerticalLayout.place(5));
        }

        // attribute table
        attributeTable = OrbitComponents.createTable();
        attributeTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        attributeTable.getTableHeader().setReorderingAllowed(false);
        // Registered for Object, so every cell in the table goes through the tooltip renderer
        // below.
        attributeTable.setDefaultRenderer(Object.class, new AttributeCellRenderer());

        tableModel = new AttributeTableModel();
        // Single selection matters because getSelected asks the model for exactly one row and
        // returns null when more than one attribute comes back.
        attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attributeTable.setModel(tableModel);
        // Mouse clicks and key releases on the table both end in fillEditor and update, so
        // keyboard navigation refreshes the editor the same way a click does.
        attributeTable.addMouseListener(this);
        attributeTable.addKeyListener(this);

        // scrollpane
        JScrollPane scrollPane = OrbitComponents.createScrollPane(attributeTable);
        scrollPane.setPreferredSize(new Dimension(405, 190));
        // After the table exists, the attribute list is initialised empty (which also runs update
        // through the table refresh), and only then are the buttons updated and the no-rule panel
        // shown; update reads the table selection, so the table must be built first.
        mainPanel.add(scrollPane, VerticalLayout.place(5));

        // declare list
        updateAttributeList((AttributeDefinition) null);

        // UPDATE
        update();

        // check the no rule radiobutton
        noRuleRadio.setSelected(true);
        // currentRule is set together with the radio button because setSelected does not fire the
        // action event that would otherwise set it.
        currentRule = noRuleCommand;
        updateRulePanel();
    }

    /**
     * Create attribute editor 2
     */
    public AttributeEditor2(boolean spaces) {
        // Defaults to an editable instance.
        this(spaces, false);
    }

    /**
     * Get panel
     */
    public final JPanel getComponent() {
        // The same panel instance is returned on every call, and the warning dialogs use it as
        // their parent.
        return mainPanel;
    }

    /**
     * Create the necessary windows
     */
    public final void createWindow(Window owner) {

        // The owner window is passed only to the formula combobox; nothing else in this editor
        // keeps a reference to it.
        formulaComboBox.createWindow(owner);

    }

    /**
     * Attribute list
     */
    public final ArrayList<AttributeDefinition> getAttributeList() {
        // Returns the live field itself, not a copy; clearEditor and updateAttributeList(null)
        // swap in a new list, so a reference taken earlier stops seeing later edits.
        return attributes;
    }

    /**
     * Fill type combo box
     */
    private void fillTypeComboBox() {
        // Builds one ItemHolder per code, pairing the code as its object with the text
        // AttributeTypes gives for it, so selection handlers can read the code back with
        // getObject.
        int i = 0;
        while (i < typeCodes.length) {
            typeComboBox.addItem(new ItemHolder(new Integer(typeCodes[i]), AttributeTypes.getTypeDescription(typeCodes[i])));
            i++;
        }
    }

    /**
     * Update rule panel
     */
    private void updateRulePanel() {

        // clear panel
        rulePanel.removeAll();

        // The no-rule and value-list rules both show the type combobox, because their attribute
        // type comes from it; the formula rule shows only the formula combobox, because
        // addOrUpdateAttribute derives that type from the chosen function instead.
        if (currentRule.equals(noRuleCommand)) {

            rulePanel.add(typeComboBox, HorizontalLayout.place(0));

        } else if (currentRule.equals(valueListCommand)) {

            rulePanel.add(typeComboBox, HorizontalLayout.place(0));
            rulePanel.add(createListButton, HorizontalLayout.place(2));

        } else if (currentRule.equals(formulaCommand)) {

            rulePanel.add(formulaComboBox.getComponent(), HorizontalLayout.place(0));
        }

        // repaint
        rulePanel.revalidate();
        // revalidate relays out the swapped children, and repaint clears what the removed
        // components had drawn.
        rulePanel.repaint();
    }

    /**
     * Update the editor fields with selected attribute in table
     */
    private void fillEditor() {

        // Read-only tables only display attributes, so the hidden fields are never written.
        if (readOnly) {
            // no filling
            return;
        }

        // get selected artribute
        AttributeDefinition selectedAttribute = getSelectedAttribute();

        // A null selection means no row is selected or the selected row's name matched no
        // definition; the text fields are then cleared while the rule and type controls keep their
        // last state.
        if (selectedAttribute != null) {

            // fill editor
            attributeNameField.setText(selectedAttribute.getName());
            userNameField.setText(selectedAttribute.getUserName());

            // get the type of the selected
            int type = selectedAttribute.getType();

            // These three prints are diagnostics only and have no effect on the editor state.
            Message.print("AttributeEditor2", "Type = " + type);

            // get the expression of the selected
            String expression = selectedAttribute.getExpression();

            Message.print("AttributeEditor2", "Expression = " + expression);

            // get the valuelist of the selected
            AttributeValueList vlist = selectedAttribute.getAllowedValues();

            Message.print("AttributeEditor2", "Value list = " + vlist);

            // reset value list
            allowedValues = null;

            // check if has formula
            if (expression != null) {

                // select formula radiobutton
                formulaRadio.setSelected(true);
                // The formula branch is tested first, so a definition that has both an expression
                // and a value list opens with the formula rule; the type combobox is not changed
                // here.
                currentRule = formulaCommand;

                // select function in the formula combobox
                formulaComboBox.setSelectedItem(expression);


            } else if (vlist != null) {

                // select valuelist radiobutton
                valueListRadio.setSelected(true);
                // The value list is copied before being held in allowedValues, so editing it in
                // the dialog does not alter the definition still stored in attributes until the
                // user adds or updates.
                currentRule = valueListCommand;

                Integer value;
                // Selecting the index whose code equals the definition's type fires
                // itemStateChanged, which updates selectedType; if no entry matches, both the
                // combobox and selectedType keep their previous value.
                for (int i = 0; i < typeComboBox.getItemCount(); i++) {
                    ItemHolder holder = typeComboBox.getItemAt(i);
                    value = (Integer) holder.getObject();

                    if (value.intValue() == type) {
                        typeComboBox.setSelectedIndex(i);
                    }
                }

                // copy value list
                allowedValues = vlist.copy();

            } else {

                // select noRule radiobutton
                noRuleRadio.setSelected(true);
                // A definition with neither expression nor value list falls back to the plain-type
                // rule, again with the type combobox synchronised through the loop below.
                currentRule = noRuleCommand;

                Integer value;
                for (int i = 0; i < typeComboBox.getItemCount(); i++) {
                    ItemHolder holder = typeComboBox.getItemAt(i);
                    value = (Integer) holder.getObject();
                    if (value.intValue() == type) {
                        typeComboBox.setSelectedIndex(i);
                    }
                }
            }

            // update rule panel
            updateRulePanel();

        } else {
            // clear editor
            attributeNameField.setText("");
            // Both branches leave the rule panel untouched only when nothing is selected; a
            // successful fill always rebuilds it to match the newly chosen radio button.
            userNameField.setText("");
        }
    }

    /**
     * Update the buttons on the AttributeEditor2
     */
    private void update() {

        // Read-only mode disables every control, and returns early so the selection-based enabling
        // below never turns them back on.
        if (readOnly) {
            // no editing allowed
            attributeNameField.setEnabled(false);
            userNameField.setEnabled(false);
            noRuleRadio.setEnabled(false);
            formulaRadio.setEnabled(false);
            valueListRadio.setEnabled(false);
            typeComboBox.setEnabled(false);
            addButton.setEnabled(false);
            removeButton.setEnabled(false);
            updateButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);

            return;
        }


        // enabled fields
        attributeNameField.setEnabled(true);
        userNameField.setEnabled(true);
        noRuleRadio.setEnabled(true);
        formulaRadio.setEnabled(true);
        valueListRadio.setEnabled(true);
        typeComboBox.setEnabled(true);

        // add button
        String name = attributeNameField.getText();

        // Trimming means a name made only of spaces keeps Add disabled; for example, "  " has
        // trimmed length 0.
        if (name != null && name.trim().length() != 0) {
            // enable add button
            addButton.setEnabled(true);
        } else {
            // disable add button
            addButton.setEnabled(false);
        }

        // check selected item, for remove, update, move buttons
        int selected = attributeTable.getSelectedRow();

        // Move up and move down are enabled for every selected row, including the first and last;
        // changeLocation ignores moves past either end.
        if (selected == -1) {
            // disable buttons
            removeButton.setEnabled(false);
            updateButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        } else {
            // enable buttons
            removeButton.setEnabled(true);
            updateButton.setEnabled(true);
            moveUpButton.setEnabled(true);
            moveDownButton.setEnabled(true);
        }

    }

    /**
     * Clear out editor
     */
    public final void clearEditor() {

        // attribute list
        ArrayList<TableAttribute> alist = new ArrayList<TableAttribute>();

        // refresh attributes on table
        tableModel.setTableAttributeList(alist);
        // The table model is emptied before the attributes field is replaced, so both stay in step
        // at zero rows.
        attributeTable.repaint();

        // clear
        attributes = new ArrayList<AttributeDefinition>();

        // attribute
        attributeNameField.setText("");

        // user-name
        userNameField.setText("");

        // rule
        noRuleRadio.setSelected(true);
        // The rule, type, formula and value-list editor are all reset so a following add starts
        // from the same state as a fresh editor.
        currentRule = noRuleCommand;
        updateRulePanel();

        // type combobox
        typeComboBox.setSelectedIndex(0);

        // formula
        formulaComboBox.setSelectedItem(null);

        // value list
        valueListEditor.updateTable(null);

        // update (make empty if no editable)
        update();

    }

    /**
     * Set attributes for editor
     */
    public final void setEditor(
            boolean symbols, boolean measures, FeatureDetector detector,
            int level) {

        // clear editor, default attributes
        clearEditor();

        // symbol function attributes
        if (symbols) {
            // Every setEditor call starts from clearEditor, so the lists below replace rather than
            // extend the earlier contents; definitions are appended in the order symbols,
            // measures, then detector-based ones.
            AttributeDefinition[] definitions = SymbolPreparation.getAttributeDefinitions();

            for (int i = 0; i < definitions.length; i++) {
                // add attributes
                updateAttributeList(definitions[i]);
            }
        }

        // measure function attributes
        if (measures) {
            // Each appended definition rebuilds every table row, and no uniqueness check is made
            // on these preset names, unlike names typed by the user.
            AttributeDefinition[] definitions =
                    PresetConfiguration.getMeasureFunctionAttributes(15);

            for (int i = 0; i < definitions.length; i++) {
                // add attribute
                updateAttributeList(definitions[i]);
            }
        }

        // preset measure and symbol function attributes
        if (detector != null) {
            // Detector attributes depend on both the detector and the level, and are followed by
            // that detector's measure-function attributes.
            AttributeDefinition[] definitions =
                    PresetConfiguration.getFeatureDetectionAttributes(detector, level);

            for (int i = 0; i < definitions.length; i++) {
                // add attributes
                updateAttributeList(definitions[i]);
            }

            // The array variable is reused for the second preset list; each list is appended in
            // full before the next begins.
            definitions = PresetConfiguration.getMeasureFunctionAttributes(detector, level);
            for (int i = 0; i < definitions.length; i++) {
                // add attributes
                updateAttributeList(definitions[i]);
            }

        }

    }

    /**
     * Add SQL columns to AttributeEditor2
     */
    public final void setEditor(Column[] columns) {
        // clear editor
        clearEditor();

        // update only if columns != null and readonly
        if (columns != null && readOnly) {
            // Columns are only loaded into a read-only editor; for an editable one, or for a null
            // array, the call just leaves the editor cleared.
            for (int i = 0; i < columns.length; i++) {

                // get column
                Column column = columns[i];
                // Each column becomes a plain definition with the column name and the type
                // OrbitSQL maps from the column, with no display name, rule or formula.
                AttributeDefinition adef = new AttributeDefinition(column.getName(), null, OrbitSQL.getOrbitType(column), null);

                // update list
                updateAttributeList(adef);
            }
        }
    }

    /**
     * Update table
     */
    private void updateAttributeList(List<TableAttribute> attributes) {

        // Replaces the whole table content with the given rows and then recomputes the buttons,
        // since the old selection may no longer point at a row.
        Message.print("AttributeEditor2", "Selected table-attributes : " + attributes.size());

        // update table
        tableModel.setTableAttributeList(attributes);
        attributeTable.repaint();

        // update
        update();

    }

    /**
     * Create a tableattribute from an attribute definition
     */
    private static TableAttribute createTableAttribute(AttributeDefinition definition) {

        // create attribute model
        AttributeModel columnModel = new AttributeModel();

        // name, user-name, type
        Object[] data = {
                definition.getName(),
                definition.getUserName(),
                definition.getTypeDescription(),
                ""
        };

        // check value list
        AttributeValueList list = definition.getAllowedValues();
        // The fourth column summarises the rule: a value list with 3 entries reads "valuelist
        // (3)", an expression "abc" reads "formula (abc)", and the value list wins when both are
        // set; with neither it stays empty.
        String fex = definition.getExpression();

        String desc = "";
        if (list != null) {
            desc = "valuelist (" + list.size() + ")";
        } else if (fex != null) {
            desc = "formula (" + fex + ")";
        }
        // input rule description
        data[3] = desc;

        // create table attribute
        TableAttribute tAttribute = new TableAttribute(columnModel, data);

        return tAttribute;
    }

    /**
     * Update table
     */
    private void updateAttributeList() {
        // Rebuilds one row per definition in list order, which is what keeps table row indexes
        // equal to attributes indexes.
        List<TableAttribute> list = new ArrayList<TableAttribute>();

        for (int i = 0; i < attributes.size(); i++) {
            AttributeDefinition definition = attributes.get(i);
            list.add(createTableAttribute(definition));
        }

        // update
        updateAttributeList(list);
    }

    /**
     * Update attribute list of Attribute Editor
     */
    private void updateAttributeList(AttributeDefinition definition) {

        // A null definition means reset: the list becomes a new empty one and the table is
        // emptied, rather than null being appended.
        if (definition == null) {
            // clear all attributes
            attributes = new ArrayList<AttributeDefinition>();

            // update list
            updateAttributeList(new ArrayList<TableAttribute>());

            return;
        }

        // add attribute
        attributes.add(definition);
        // A single append still rebuilds every row from the full list.
        updateAttributeList();
    }

    /**
     * Get the attribute definition shown in a table row
     */
    private AttributeDefinition getSelected(int row) {

        // Negative rows, such as the -1 JTable reports with no selection, return null without
        // touching the model.
        if (row < 0) {
            return null;
        }

        // create selected array
        int[] selected = new int[1];
        selected[0] = row;

        // The model is asked for exactly one row; an empty or multi-entry result is treated as no
        // usable selection.
        TableAttribute[] tAttributes = tableModel.getSelectedTableAttributes(selected);

        if (tAttributes == null || tAttributes.length == 0) {
            return null;
        }

        if (tAttributes.length > 1) {
            // multiple attributes selected, cannot edit
            return null;
        }

        // get table attribute
        TableAttribute tAttribute = tAttributes[0];

        // get selected name
        String selectedName = (String) tAttribute.getField(AttributeModel.NAME[0]);

        // find attribute with this name
        AttributeDefinition selectedDefinition;

        // The row is mapped back to a definition by name, so the first definition with a matching
        // name is returned; a row whose name is in no definition gives null.
        for (int i = 0; i < attributes.size(); i++) {
            selectedDefinition = attributes.get(i);
            String attributeName = selectedDefinition.getName();

            if (attributeName.equals(selectedName)) {
                return selectedDefinition;
            }
        }

        return null;
    }

    /**
     * Get the single selected AttributeDefinition
     */
    private AttributeDefinition getSelectedAttribute() {
        // Reads the current table selection, so the result is null whenever no row is selected.
        int selected = attributeTable.getSelectedRow();
        return getSelected(selected);
    }

    /**
     * Update attribute in list
     */
    private void updateList(AttributeDefinition attribute) {

        // is in list?
        AttributeDefinition selectedDefinition = getSelectedAttribute();

        // The new definition replaces the selected one at the same index, so updating keeps the
        // attribute's position; without a selection or with an unknown definition nothing changes.
        if (selectedDefinition == null) {
            return;
        }

        // indexOf uses the definitions' equals, and the object came from the same list, so it is
        // found unless the list changed in between.
        int location = attributes.indexOf(selectedDefinition);

        if (location < 0) {
            return;
        }

        Message.print("AttributeEditor2", "Update attribute on location : " + location);

        // update
        attributes.set(location, attribute);

        // update list
        updateAttributeList();

    }

    /**
     * Change location of attribute in AttributeEditor2 (up/down)
     */
    private void changeLocation(AttributeDefinition attribute, boolean up) {

        // is in list?
        int location = attributes.indexOf(attribute);

        // A definition not in the list is ignored.
        if (location == -1) {
            return;
        }

        // up or down
        if (location == 0 && up) {
            // no change, top of list
            return;
        }

        // For a list of 4, moving index 0 up or index 3 down returns here with no change.
        if (location == attributes.size() - 1 && !up) {
            // no change, bottom of list
            return;
        }

        // new location
        int location2 = location;

        // For example, moving index 2 up gives location2 = 1, and Collections.swap then exchanges
        // entries 2 and 1.
        if (up) {
            // up
            location2 = location - 1;
        } else {
            location2 = location + 1;
        }

        Message.print("AttributeEditor2", "Move attribute to location : " + location + " --> " + location2);

        // change of location
        Collections.swap(attributes, location, location2);

        // update
        List<TableAttribute> alist = new ArrayList<TableAttribute>();

        // The rows are rebuilt directly here rather than through updateAttributeList, so the
        // selection can be set on the moved row before update() reads it.
        for (int i = 0; i < attributes.size(); i++) {
            AttributeDefinition def = attributes.get(i);
            alist.add(createTableAttribute(def));
        }

        // refresh table
        tableModel.setTableAttributeList(alist);

        // Selecting location2 keeps the moved attribute highlighted, so repeated clicks keep
        // moving the same attribute.
        attributeTable.repaint();

        // select location 2
        attributeTable.setRowSelectionInterval(location2, location2);

        // update
        update();
    }

    /**
     * Update AttributeEditor2
     */
    public final void updateAttribute(AttributeDefinition definition) {

        // Takes over the definition's value list for the next add or update, then hides the
        // value-list dialog; the attributes list itself is not changed here.
        allowedValues = definition.getAllowedValues();

        Message.print("AttributeEditor2", "Update attribute with " + allowedValues.size() + " values");

        // hide dialog
        valueListDialog.setVisible(false);
    }

    /**
     * Frame closed
     */
    protected final void frameClosed() {

        // clear allowed values
        allowedValues = null;

    }

    /**
     * Add / Update action
     */
    private void addOrUpdateAttribute(Object source) {

        // first control name
        String attribName = attributeNameField.getText();

        // Checks run in a fixed order and the first failure shows one warning and returns: empty
        // name, spaces when noSpaces is set, duplicate name, unsupported characters, unusable
        // name, then a formula rule with no formula chosen.
        if (attribName == null || attribName.length() == 0) {
            // no name given
            return;
        }

        // noSpaces
        if (noSpaces && attribName.indexOf(" ") >= 0) {
            // this string is not allowed
            String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
            String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message0", "Don't use a space in attribute name!");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return;

        } else if (source == addButton) {
            // no doubles allowed
            if (!NameControls.isUniqueAttribute(attributes, attribName)) {
                // this string is not allowed, already exists
                String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
                String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message1", "The attribute already exists!");
                MessageDialog.showWarningDialog(getComponent(), message, title);
                return;
            }
            // update
        } else {
            // When updating, the selected definition is passed along so the uniqueness test does
            // not reject an attribute for keeping its own name.
            AttributeDefinition updateItem = getSelectedAttribute();
            if (!NameControls.isUniqueAttribute(attributes, updateItem, attribName)) {
                // this string is not allowed, already exists
                String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
                String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message1", "The attribute already exists!");
                MessageDialog.showWarningDialog(getComponent(), message, title);
                return;
            }
        }

        // wrong characters
        String wrongCharacters = NameControls.wrongCharacters2(attribName);

        // wrongCharacters2 returns the offending characters, which are quoted in the warning; null
        // means the name passed.
        if (wrongCharacters != null) {
            // attribute name has wrong characters
            String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
            String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message2", "The attribute name has an unsupported character") + " '" + wrongCharacters + "'.";
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return;
        }

        // check for names that cannot be used
        if (!NameControls.isNotUsedName(attribName)) {
            // this string is not allowed
            String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
            String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message3", "The attribute with that name cannot be used!");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return;
        }

        // check formula selected
        String formula = formulaComboBox.getSelectedItem();

        // Only the formula rule needs a selected formula; the other rules ignore the formula
        // combobox.
        if (formulaRadio.isSelected() && formula == null) {
            // formula, but no formula selected
            String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
            String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message4", "No formula selected!");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return;
        }

        // user name
        String attribUserName = userNameField.getText();

        // An empty display name falls back to the attribute name, so every definition built here
        // has a non-empty display name.
        if (attribUserName == null || attribUserName.length() == 0) {
            // a user-name is not necessary
            attribUserName = attribName;
        }

        // attribute definition
        AttributeDefinition attDef = null;

        // check if noRule is selected
        if (noRuleRadio.isSelected()) {
            // A plain definition uses the type from the combobox, tracked in selectedType by
            // itemStateChanged.
            Message.print("AttributeEditor2", "No rule is selected!");
            // no rule
            attDef = new AttributeDefinition(attribName, null, selectedType, null);
            attDef.setUserName(attribUserName);
        }

        // check if valuelist rule is selected
        if (valueListRadio.isSelected()) {
            // The value-list definition carries whatever allowedValues holds at this moment, which
            // can be null when no list was created or loaded.
            Message.print("AttributeEditor2", "ValueList is selected!");
            // value list
            attDef = new AttributeDefinition(attribName, null, selectedType, null);
            // set user name
            attDef.setUserName(attribUserName);
            attDef.setAllowedValues(allowedValues);
        }

        // check if formula rule is selected
        if (formulaRadio.isSelected()) {
            Message.print("AttributeEditor2", "Formula is selected!");
            // type of attribute function
            int functionType = AttributeFunctionManager.getAttributeTypeOfFunction(formula, true, true, true, 8);
            attDef = new AttributeDefinition(attribName, null, functionType, null);
            // set user name
            attDef.setUserName(attribUserName);
            // formula attribute
            attDef.setExpression(formula);

        }

        // Add appends at the end; any other source replaces the selected definition in place
        // through updateList.
        if (source == addButton) {
            // update list
            updateAttributeList(attDef);
        } else {
            // update item
            updateList(attDef);
        }

        // clear definition panel
        attributeNameField.setText("");
        // Clearing the fields and allowedValues ensures the next attribute does not inherit this
        // one's name or value list; the rule radio and type combobox keep their state.
        userNameField.setText("");
        allowedValues = null;

        // formula
        formulaComboBox.setSelectedItem(null);

        // Recomputes button state, which disables Add now that the name field is empty.
        update();

        // focus
        attributeNameField.requestFocus();
    }

    /**
     * Action performed
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {

        // Radio buttons are recognised by their action command and all other buttons by comparing
        // the event source, so the three rule commands are checked first.
        if (evt.getActionCommand().equals(noRuleCommand)) {
            // noRule
            currentRule = noRuleCommand;
            // update
            updateRulePanel();

        } else if (evt.getActionCommand().equals(valueListCommand)) {
            // valueLIst
            currentRule = valueListCommand;
            // update
            updateRulePanel();

        } else if (evt.getActionCommand().equals(formulaCommand)) {
            // formula
            currentRule = formulaCommand;
            // update
            updateRulePanel();

        } else if (evt.getSource() == addButton || evt.getSource() == updateButton) {

            // add or update
            addOrUpdateAttribute(evt.getSource());

        } else if (evt.getSource() == removeButton) {

            // The row index is read before the list is rebuilt, so it can be used below to choose
            // the row to select next.
            int row = attributeTable.getSelectedRow();

            // selected attribute
            AttributeDefinition selected = getSelected(row);

            if (selected == null) {
                return;
            }

            // remove attribute
            attributes.remove(selected);

            // update list
            updateAttributeList();

            // selected
            int l2 = attributes.size();

            // After a removal the same row index is reselected, clamped to the new last row:
            // removing row 2 of 3 leaves 2 attributes, so row becomes 1; an emptied list selects
            // nothing.
            if (l2 > 0) {

                if (row >= l2) {
                    row = l2 - 1;
                }

                attributeTable.setRowSelectionInterval(row, row);
            }

            // fill editor with selected
            fillEditor();

            // update buttons
            update();

            // focus
            attributeNameField.requestFocus();

        } else if (evt.getSource() == moveUpButton) {

            // selected
            AttributeDefinition selected = getSelectedAttribute();

            // Without a selected definition the move does nothing.
            if (selected == null) {
                return;
            }

            // update list
            changeLocation(selected, true);

        } else if (evt.getSource() == moveDownButton) {

            // selected
            AttributeDefinition selected = getSelectedAttribute();

            if (selected == null) {
                return;
            }

            // update list
            changeLocation(selected, false);

        } else if (evt.getSource() == createListButton) {

            // A value list can only be started for a named attribute; the empty-name check warns
            // instead of silently ignoring the click.
            String attribName = attributeNameField.getText();

            if (attribName == null || attribName.length() == 0) {
                // no name given
                String title = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning");
                String message = Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.warning.message5", "Enter the name of an attribute.");
                MessageDialog.showWarningDialog(getComponent(), message, title);
                return;
            }

            // create attrib
            AttributeDefinition attDef = null;
            // A temporary definition carries the current name, type and any existing allowedValues
            // into the value-list editor; it is not added to the attributes list.
            attDef = new AttributeDefinition(attribName, null, selectedType, null);
            attDef.setAllowedValues(allowedValues);
            valueListEditor.updateTable(attDef);

            // The dialog is built once and reused, so the value-list editor component is added to
            // its content pane only a single time.
            if (valueListDialog == null) {
                JPanel panel = OrbitComponents.createPanel(new BorderLayout());
                panel.add("Center", valueListEditor.getComponent());

                // show panel
                valueListDialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(), Settings.getLanguage("uif.createwizard.makeattributelist.editor.dialog.create.valuelist.title", "Create ValueList"), true);
                valueListDialog.getContentPane().add(panel);
                valueListDialog.setSize(new Dimension(220, 220));

                valueListDialog.setLocationRelativeTo(MessageDialog.getDefaultFrame());
                // add window listener
                valueListDialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosed(WindowEvent evt) {
                        // Closing the dialog window discards any value list pending in
                        // allowedValues.
                        frameClosed();
                    }
                });

            }

            // visible
            valueListDialog.setVisible(true);
        }
    }

    /**
     * State changed
     */
    @Override
    public final void itemStateChanged(ItemEvent evt) {
        // A combobox change fires a DESELECTED event for the old item and a SELECTED event for the
        // new one; only the SELECTED event is used.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        if (evt.getSource() == typeComboBox) {
            // Keeps selectedType equal to the code of the visible combobox item, including changes
            // made by fillEditor and clearEditor.
            selectedType = (Integer) ((ItemHolder) typeComboBox.getSelectedItem()).getObject();
        }
    }

    /**
     * Key pressed
     */
    @Override
    public final void keyPressed(KeyEvent evt) {

    }

    /**
     * Key released
     */
    @Override
    public final void keyReleased(KeyEvent evt) {
        // Key release is used so that the name field's text already includes the typed character
        // when update() checks it.
        if (attributeNameField == evt.getSource()) {
            // Enter adds a new attribute when no table row is selected and otherwise updates the
            // selected one, matching the buttons the user would otherwise click.
            if (evt.getKeyChar() == KeyEvent.VK_ENTER) {

                // check if add or update
                AttributeDefinition attrib = getSelectedAttribute();

                if (attrib == null) {
                    addOrUpdateAttribute(addButton);
                } else {
                    addOrUpdateAttribute(updateButton);
                }

            } else {
                // update buttons
                update();
            }

        } else if (attributeTable == evt.getSource()) {
            // fill editor
            fillEditor();

            // update buttons
            update();
        }
    }

    /**
     * Key typed
     */
    @Override
    public final void keyTyped(KeyEvent evt) {
    }

    /**
     * Mouse clicked
     */
    @Override
    public final void mouseClicked(MouseEvent evt) {
        // Every click in the table, including on an already selected row, reloads the editor from
        // the selection.
        if (attributeTable == evt.getSource()) {
            // fill editor
            fillEditor();

            // update buttons
            update();
        }
    }

    /**
     * Mouse entered
     */
    @Override
    public final void mouseEntered(MouseEvent evt) {
    }

    /**
     * Mouse exited
     */
    @Override
    public final void mouseExited(MouseEvent evt) {
    }

    /**
     * Mouse pressed
     */
    @Override
    public final void mousePressed(MouseEvent evt) {
    }

    /**
     * Mouse released
     */
    @Override
    public final void mouseReleased(MouseEvent evt) {
    }

    /**
     * Render tips for long text
     */
    class AttributeCellRenderer extends DefaultTableCellRenderer {

        /**
         * Adds the full cell text as a tooltip only when it does not fit the column, and removes
         * it otherwise, since the renderer label is reused for every cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean isFocused, int row, int column) {

            // create label
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, obj, isSelected, isFocused, row, column);

            // get text width
            String text = label.getText();
            // The text width is measured with an identity transform and without antialiasing or
            // fractional metrics, so it approximates the pixel width the label needs.
            FontRenderContext context = new FontRenderContext(null, false, false);
            Rectangle2D bounds = label.getFont().getStringBounds(text, context);

            // The 10 pixels leave room for cell padding: in a column 120 wide, text measuring 115
            // exceeds 110 and gets a tooltip, while text measuring 105 does not.
            if ((int) bounds.getWidth() > table.getColumnModel().getColumn(column).getWidth() - 10) {

                // set tooltip
                label.setToolTipText(text);

            } else {
                // no tooltip
                label.setToolTipText(null);
            }

            return label;
        }
    }

}
