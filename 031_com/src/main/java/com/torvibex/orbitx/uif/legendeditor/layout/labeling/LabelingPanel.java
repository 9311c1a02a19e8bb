/*
 * Builds the Swing panel that edits how a data set's objects are labelled: which attributes make
 * up the label text and their separators, the visibility, collision and clipping flags, the
 * decimals used for numeric attributes and the image rendering used for image-url attributes.
 * syncLayoutSetup finds or creates the legend's text layout setup with id 101 and loads its
 * modifier set into the check boxes and the table. applyModifierSetFromUi writes the controls back
 * as Text.* modifiers, and the label text travels as an AttributeQuery built from the table rows.
 * The updating flag is raised around programmatic refreshes so that listener callbacks return
 * early instead of writing half-loaded state back. Manager notifications drive resets and reloads,
 * while buttons, check boxes, the spinner, the combo and table clicks and keys drive edits.
 */
package com.torvibex.orbitx.uif.legendeditor.layout.labeling;

import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.AttributeSelection;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.query.QFunction;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.legendeditor.components.I_LegendEditorComponent;
import com.torvibex.orbitx.uif.legendeditor.components.LegendEditorManager;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.WindowableEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.orbitx.uif.legendeditor.editors.renderer.TextRendererEditor;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.selection.AttributeSelectionBox;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

public final class LabelingPanel implements I_LegendEditorComponent, ButtonWindow.ButtonListener, AttributeSelectionBox.Listener, ToolAction.Listener, ActionListener, ItemListener, KeyListener, MouseListener, ChangeListener {
    /**
     * buildAttributeQuery wraps image-url attributes in a concat with this text when Render as
     * Image is ticked, and loadImageFlag compares the first concat argument against it to restore
     * the check box, so both sides must use the same value for the flag to survive a reload.
     */
    private String attachmentPrefix = "[ATTACHMENT]type=online_image;url=";
    private LegendEditorManager manager;
    private AttributeSelectionBox attributeSelectionBox;
    private JComboBox attributeSetCombo;
    private ToolAction editFontAction;
    private ToolAction showLabelsAction;
    private ToolAction resolveCollisionsAction;
    private ToolAction clipToViewAction;
    private JButton addButton;
    private JButton removeButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JTable table;
    private JScrollPane tableScrollPane;
    private LabelTableModel tableModel;
    private JCheckBox showLabelsCheckBox;
    private JCheckBox collisionCheckBox;
    private JCheckBox clipToViewCheckBox;
    private JSpinner decimalsSpinner;
    private JCheckBox imageCheckBox;
    private JPanel mainPanel;
    /**
     * Re-entrancy guard, set while the panel writes into its own controls (loading a modifier set,
     * refreshing the spinner and image box from the selected row, finishing a cell edit). While it
     * is set, itemStateChanged, stateChanged, actionPerformed(ToolAction) and the two table update
     * methods return at once.
     */
    private boolean updating;
    /**
     * Created lazily by getTextEditor, which the constructor calls. syncLayoutSetup calls
     * setModifierSet on it without a null check, so that construction order matters.
     */
    private TextRendererEditor textRendererEditor;
    /**
     * The text layout setup being edited. It stays null until syncLayoutSetup finds or creates
     * one, and applyModifierSetFromUi writes nothing while it is null.
     */
    private LayoutSetup layoutSetup;
    /**
     * Parameter editors built through getEditor, looked up by their first parameter name.
     * resetModel calls close on each of them, and syncLayoutSetup points each one at the live
     * modifier set.
     */
    private List<I_ModifierSetEditor> modifierSetEditors;
    /**
     * Used only for the editors built by getEditor. Its parameter prefix also forms the thumbnail
     * parameter key in the constructor.
     */
    private EditorConfiguration editorConfiguration;
    private JPanel decimalsPanel;
    private JPanel imagePanel;

    /**
     * Every control is built before the panel registers with the manager and calls resetModel,
     * because resetModel and updateEnabledState read the combo, the table, the buttons and both
     * option panels.
     */
    public LabelingPanel(LegendEditorManager manager) {
        this.manager = manager;
                    
        // Each action calls back into actionPerformed(ToolAction). The three flag actions also
        // back the check boxes created below.
        editFontAction = ToolActionFactory.create("edit_font",
                "datasetproperties.legend.labeling.editfont", "Edit",
                "Edit the font of the labels", this);
        showLabelsAction = ToolActionFactory.create("show_labels",
                "datasetproperties.legend.labeling.show",
                "Display Labels on Map",
                "Control the visibility of object labels on the map",
                this);
        // The collision and clipping actions have no id and no tooltip. actionPerformed tells them
        // apart only by object identity.
        resolveCollisionsAction = ToolActionFactory.create("",
                "datasetproperties.legend.labeling.resolvecollisions",
                "Resolve Collisions?", "", this);
        clipToViewAction = ToolActionFactory.create("",
                "datasetproperties.legend.labeling.cliptoview",
                "Dynamic positioning", "", this);
        // The check boxes start unticked. loadModifierSet later sets their real state from the
        // Text.Visibility, Text.CollisionDetection and Text.ClipObjectsToView modifiers.
        showLabelsCheckBox = showLabelsAction.createCheckBox(false);
        collisionCheckBox = resolveCollisionsAction.createCheckBox(false);
        clipToViewCheckBox = clipToViewAction.createCheckBox(false);
        editorConfiguration = new EditorConfiguration(new TextRenderer(), "",
                new HashMap(), this.manager.getParentComponent());
        modifierSetEditors = new ArrayList<I_ModifierSetEditor>();
        // The spinner range is 0 to 100 with a default of 9. The same 9 is the fallback in
        // refreshFromSelectedLabel and loadDecimals, so a row with no decimals expression shows 9.
        decimalsSpinner = new JSpinner(new SpinnerNumberModel(9, 0, 100, 1));
        decimalsSpinner.setValue(9);
        // Changes go to stateChanged, which rewrites the whole modifier set unless updating is
        // set.
        decimalsSpinner.addChangeListener(this);
        Components.setPreferredWidth(decimalsSpinner, 40);
        // Created ticked. refreshFromSelectedLabel unticks it when no row is selected, and
        // otherwise changes it only when the row's expression is a two-argument concat.
        imageCheckBox = OrbitComponents.createCheckBox("", true);
        imageCheckBox.addActionListener(this);
        // The panel implements this box's listener, but attributeSelected is empty. The box serves
        // only as the source of filtered attribute sets and attributes and for name lookups, with
        // meta attributes included.
        attributeSelectionBox = new AttributeSelectionBox(this);
        attributeSelectionBox.setIncludeMetaAttributes(true);
        attributeSetCombo = OrbitComponents.createComboBox();
        // Selecting another attribute set reaches itemStateChanged, which empties the table.
        attributeSetCombo.addItemListener(this);
        addButton = OrbitComponents.createButton(Resources
                .getImageIcon("rows_add.gif"));
        addButton.setPreferredSize(new Dimension(30, 22));
        addButton
                .setToolTipText(Settings
                        .getLanguage("datasetproperties.legend.labeling.add.tooltip",
                                "Add an attribute to the list"));
        addButton.addActionListener(this);
        removeButton = OrbitComponents.createButton(Resources
                .getImageIcon("rows_remove.gif"));
        removeButton.setPreferredSize(new Dimension(30, 22));
        removeButton
                .setToolTipText(Settings
                        .getLanguage("datasetproperties.legend.labeling.remove.tooltip",
                                "Remove an attribute from the list"));
        removeButton.addActionListener(this);
        moveUpButton = OrbitComponents.createButton(Resources
                .getImageIcon("rows_move_up.gif"));
        moveUpButton.setPreferredSize(new Dimension(30, 22));
        moveUpButton
                .setToolTipText(Settings
                        .getLanguage("datasetproperties.legend.labeling.up.tooltip",
                                "Move an attribute up in the list"));
        moveUpButton.addActionListener(this);
        moveDownButton = OrbitComponents.createButton(Resources
                .getImageIcon("rows_move_down.gif"));
        moveDownButton.setPreferredSize(new Dimension(30, 22));
        moveDownButton
                .setToolTipText(Settings
                        .getLanguage("datasetproperties.legend.labeling.down.tooltip",
                                "Move an attribute down in the list"));
        moveDownButton.addActionListener(this);

        // Rows are LabelData records: attribute name, user name, separator and, for rows loaded
        // from a query, the parsed expression.
        tableModel = new LabelTableModel();
        table = OrbitComponents.createTable();
        table.setModel(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        // Single selection keeps getCurrentLabelData, the move buttons and the decimals and image
        // refresh tied to exactly one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(Object.class, new LabelCellRenderer());

        // The editor receives this panel as a back-reference. Editing starts only on a double
        // click, so a single click just selects a row and triggers the mouseReleased refresh.
        LabelEditor labelEditor = new LabelEditor(this);
        labelEditor.setClickCountToStart(2);
        table.setDefaultEditor(Object.class, labelEditor);
        // Mouse and key releases on the table refresh the spinner, the image box and the enabled
        // states for the newly selected row.
        table.addMouseListener(this);
        table.addKeyListener(this);
        tableModel.setWidthTable(table);
        tableScrollPane = OrbitComponents.createScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredHeight(tableScrollPane, 70);

        // This standard JTable client property makes the table end an active cell edit when it
        // loses focus, so an edit is not left open when the user moves to another control.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                
        // Add button panel
        JPanel buttonRow = OrbitComponents
                .createPanel(new HorizontalLayout(0, 0.5f));
        buttonRow.add(attributeSetCombo, HorizontalLayout.place(0));
        buttonRow.add(addButton, HorizontalLayout.place(10));
        buttonRow.add(removeButton, HorizontalLayout.place(2));
        buttonRow.add(moveUpButton, HorizontalLayout.place(2));
        buttonRow.add(moveDownButton, HorizontalLayout.place(2));
        
        // Add Labeling Panel
        
        JPanel checkRow = OrbitComponents
                .createPanel(new HorizontalLayout(0, 0.5f));
        checkRow.add(showLabelsCheckBox, HorizontalLayout.place(0));
        checkRow.add(collisionCheckBox, HorizontalLayout.place(10));
        checkRow.add(clipToViewCheckBox, HorizontalLayout.place(10));
        
        // The Label Setup box stacks the flag check boxes, then the attribute-set combo with the
        // row buttons, then the table.
        JPanel topPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        topPanel.setBorder(OrbitBorders.createTitledBorder(Settings
                .getLanguage("datasetproperties.legend.labeling.top.title",
                        "Label Setup")));
        topPanel.add(checkRow, VerticalLayout.place(0));
        topPanel.add(buttonRow, VerticalLayout.place(2));
        topPanel.add(tableScrollPane, VerticalLayout.place(0, true));

        // Text Appearance Panel
        decimalsPanel = OrbitComponents.createPanel(new TableLayout(2));
        decimalsPanel.setBorder(OrbitBorders.createTitledBorder("Decimal values"));
        decimalsPanel.add(
                OrbitComponents.createLabel(Settings.getLanguage(
                        "datasetproperties.legend.labeling.decimals.label",
                        "Decimals") + " : "));
        decimalsPanel.add(decimalsSpinner);
        
        // updateEnabledState enables this panel only for image-url attributes. It holds the Render
        // as Image box and a parameter editor for the thumbnail size.
        imagePanel = OrbitComponents.createPanel(new TableLayout(2));
        imagePanel.setBorder(OrbitBorders
                .createTitledBorder("Image URL"));
        imagePanel.add(OrbitComponents.createLabel("Render as Image"));
        imagePanel.add(imageCheckBox);
        imagePanel.add(OrbitComponents.createLabel("Thumbnail size"));
        String thumbnailKey = editorConfiguration.getParameterPrefix()
                + "Text.ImageThumbnailScale";
        // getEditor stores this editor in modifierSetEditors, so syncLayoutSetup later points it
        // at the layout's modifier set and applyModifierSetFromUi flushes it.
        I_ModifierSetEditor thumbnailEditor = getEditor(thumbnailKey);
        imagePanel.add(thumbnailEditor.getEditorComponent());
        
        JPanel contentPanel = OrbitComponents.createPanel(new VerticalLayout(0,
                0.5f));
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPanel.add(decimalsPanel, VerticalLayout.place(0, true));
        contentPanel.add(imagePanel, VerticalLayout.place(0, true));
                        
        // getTextEditor creates the text renderer editor here. layoutSetup is still null at this
        // point, so the editor starts on an empty ModifierSet until syncLayoutSetup hands it the
        // real one.
        JTabbedPane tabbedPane = getTextEditor().getTabbedPane();
        ImageIcon contentImage = new ImageIcon(
                Resources.getImage("an_object_note.gif"));
        // The Content tab with the decimals and image panels is appended to the text editor's own
        // tabs, so all of them appear in the Text Appearance box.
        tabbedPane.addTab(
                Settings.getLanguage(
                        "datasetproperties.legend.labeling.panel.content.title",
                        "Content"), contentImage, contentPanel);
        
        // Build Font Panel
        JPanel fontPanel = OrbitComponents
                .createPanel(new BorderLayout());
        fontPanel
                .setBorder(OrbitBorders
                        .createTitledBorder(Settings
                                .getLanguage("datasetproperties.legend.labeling.fontpanel.title",
                                        "Text Appearance")));
        fontPanel.add(tabbedPane);

        JPanel centerPanel = OrbitComponents
                .createPanel(new BorderLayout());
        centerPanel.add(topPanel, BorderLayout.NORTH);
        centerPanel.add(fontPanel, BorderLayout.CENTER);

        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.setBorder(new EmptyBorder(0, 3, 0, 0));
        // Registers with the manager, then resetModel fills the attribute-set combo and sets the
        // first enabled states.
        this.manager.addEditorComponent(this);
        resetModel();
    }

    /**
     * Combo items are ItemHolder wrappers around AttributeSetDefinition. Returns null when nothing
     * is selected, for example when the combo is empty.
     */
    private AttributeSetDefinition getSelectedAttributeSet() {
        ItemHolder holder = (ItemHolder) attributeSetCombo.getSelectedItem();
        if (holder == null) {
            return null;
        }
        return (AttributeSetDefinition) holder.getObject();
    }

    /**
     * Callers treat a null result as "no row selected". In that case getSelectedRow gives -1.
     */
    private LabelData getCurrentLabelData() {
        int row = table.getSelectedRow();
        return tableModel.getRecord(row);
    }

    /**
     * Looks a record up by an explicit row index. The cell-edit callbacks use it, passing the
     * edited row as key.
     */
    protected final LabelData getSelectedLabelData(int row) {
        return tableModel.getRecord(row);
    }

    /**
     * Copies the selection box's filtered attribute sets into a new combo model, in the box's
     * order.
     */
    private DefaultComboBoxModel createAttributeSetModel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        ArrayList attrSets = attributeSelectionBox.getFilteredAttributeSets();
        for (int i = 0; i < attrSets.size(); i++) {
            model.addElement(attrSets.get(i));
        }

        return model;
    }

    /**
     * Lists the filtered attributes of the set selected in the combo. Returns an empty model when
     * no set is selected.
     */
    protected final DefaultComboBoxModel getModelAttributes() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        AttributeSetDefinition attrSet = getSelectedAttributeSet();
        if (attrSet != null) {
            ArrayList attrs = attributeSelectionBox.getFilteredAttributes(attrSet
                    .getName());
            for (int i = 0; i < attrs.size(); i++) {
                model.addElement(attrs.get(i));
            }
        }
        return model;
    }

    /**
     * Searches the cached editors by the first of their parameter names. On a miss, the factory
     * builds an editor over an empty ModifierSet and the editor is cached. A later request for the
     * same name returns that same instance when its first parameter name matches.
     */
    protected final I_ModifierSetEditor getEditor(String parameterName) {
        for (int i = 0; i < modifierSetEditors.size(); i++) {
            I_ModifierSetEditor editor = modifierSetEditors.get(i);
            String[] names = editor.getParameterNames(true);
            if (names[0].equals(parameterName)) {
                return editor;
            }
        }
        I_ModifierSetEditor editor = ParameterEditorFactory
                .createEditor(parameterName,
                        manager.getModifierSetEditorContext(),
                        editorConfiguration, new ModifierSet());
                modifierSetEditors.add(editor);
        return editor;
    }

    /**
     * Enabled states come from three inputs: whether the selection box has a model; whether the
     * manager has a data set and model definition and that data set's display is editable; and the
     * attribute of the selected row.
     */
    private void updateEnabledState() {
        AttributeDefinition attrDef;

        // Check if there is data set to show
        boolean hasDataSet = attributeSelectionBox.getModel() != null;
        
        // The edit-font and show-labels actions are set again further down under the stricter
        // editable-and-enabled rule, and that second setting is the one that sticks.
        editFontAction.setEnabled(hasDataSet);
        showLabelsAction.setEnabled(hasDataSet);
        resolveCollisionsAction.setEnabled(hasDataSet);
        clipToViewAction.setEnabled(hasDataSet);
        attributeSetCombo.setEnabled(hasDataSet);

        AttributeSetDefinition attrSet = getSelectedAttributeSet();
        attrDef = null;
        if (attrSet != null) {
            LabelData labelData = getCurrentLabelData();
            if (labelData != null) {
                attrDef = attributeSelectionBox.findAttribute(attrSet.getName(),
                        labelData.getAttributeName());
            }
        }

        boolean hasDataSetOnly = manager.getDataSet() != null;
        boolean enabled = hasDataSetOnly && manager.getModelDefinition() != null;
        // Without a data set, editable is false without calling isDisplayEditable.
        boolean editable = hasDataSetOnly ? manager.getDataSet().isDisplayEditable() : false;

        editFontAction.setEnabled(editable && enabled);
        showLabelsAction.setEnabled(editable && enabled);
        Components.setEnabled(decimalsPanel, editable && enabled && isNumericAttribute(attrDef));
        Components.setEnabled(imagePanel, editable && enabled && isImageUrlAttribute(attrDef));
        
        // Adding needs a selected set with at least one attribute.
        addButton.setEnabled(attrSet != null && attrSet.size() > 0);
        // The row buttons key off attrDef, so a selected row whose attribute no longer resolves in
        // the current set also disables remove and move.
        if (attrDef == null) {
            removeButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        } else {
            removeButton.setEnabled(true);
            // Example: with 3 rows and row 0 selected, up is disabled and down enabled. With row 2
            // selected, up is enabled and down disabled. With a single row both stay off.
            if (tableModel.getRowCount() > 1) {
                int i = table.getSelectedRow();
                moveUpButton.setEnabled(i != 0);
                moveDownButton.setEnabled(i != tableModel.getRowCount() - 1);
            } else {
                moveUpButton.setEnabled(false);
                moveDownButton.setEnabled(false);
            }
        }
    }

    /**
     * An attribute counts as numeric when its type code is 6 or 7. A null definition is not
     * numeric.
     */
    private static boolean isNumericAttribute(AttributeDefinition def) {
        if (def == null) {
            return false;
        }        
        if (def.getType() == 6) {
            return true;
        }
        if (def.getType() == 6) {
            return true;
        }
        if (def.getType() == 7) {
            return true;
        }
        return false;
    }
    
    /**
     * Image-url means the attribute's content type has the image-url property. buildAttributeQuery
     * tests numeric first, so an attribute that is both gets the decimals form.
     */
    private static boolean isImageUrlAttribute(AttributeDefinition def) {
        if (def == null) {
            return false;
        }
        return AttributeContentTypes.hasProperty(def, "image-url");
    }

    /**
     * Handles an attribute change in row key: renames the record, writes the modifier set, ends
     * the active cell edit and refreshes the row-dependent controls. Nothing happens while
     * updating is set or when the row has no record.
     */
    protected final void updateAttributeInTable(int key,
            AttributeDefinition attr) {
        if (updating) {
            return;
        }
        LabelData record = getSelectedLabelData(key);
        if (record == null) {
            return;
        }
        // Raised before stopCellEditing, so any event that ending the edit sends back into this
        // panel is ignored.
        updating = true;
                
        record.setAttributeName(attr.getName());
        record.setAttributeUsername(attr.getUserName());
        // The new attribute goes into the Text.Text query before the cell editor closes.
        applyModifierSetFromUi();
        TableCellEditor tableCellEditor = table.getCellEditor();
        if (tableCellEditor != null) {
            tableCellEditor.stopCellEditing();
        }
        refreshFromSelectedLabel();
        updateEnabledState();
        updating = false;
    }

    /**
     * Same flow as updateAttributeInTable, but only the separator changes. The decimals and image
     * controls need no refresh and the enabled states stay as they were.
     */
    protected final void updateSeparatorInTable(int key, String separator) {
        if (updating) {
            return;
        }
        LabelData record = getSelectedLabelData(key);
        if (record == null) {
            return;
        }
        updating = true;
        record.setAttributeSeparator(separator);
        applyModifierSetFromUi();
        TableCellEditor tableCellEditor = table.getCellEditor();
        if (tableCellEditor != null) {
            tableCellEditor.stopCellEditing();
        }
        updating = false;
    }

    /**
     * Loads the decimals and image flag from the selected row's stored expression, with updating
     * set so that the spinner's change event does not write back. When a row's expression matches
     * neither form, the controls keep their previous values.
     */
    private void refreshFromSelectedLabel() {
        updating = true;
        LabelData record = getCurrentLabelData();
        if (record != null) {
            QFunction expr = record.getExpression();
            loadDecimals(expr);
            loadImageFlag(expr);
        } else {
            // With no row selected, the controls go back to 9 decimals and an unticked image box.
            decimalsSpinner.setValue(9);
            imageCheckBox.setSelected(false);
        }
        updating = false;
    }

    public final JComponent getComponent() {
        return mainPanel;
    }

    public final LegendEditorManager getManager() {
        return manager;
    }

    /**
     * Calls close on each cached editor but leaves it in the list, so getEditor and
     * syncLayoutSetup still reach it. The selection box's model is cleared before the combo is
     * rebuilt from it.
     */
    private void resetModel() {
        for (I_ModifierSetEditor editor : modifierSetEditors) {
            editor.close();
        }
        attributeSelectionBox.clearModel();
        attributeSetCombo.setModel(createAttributeSetModel());
        updateEnabledState();
    }

    /**
     * Reads expressions of the form decimals(attribute,"n") that buildAttributeQuery writes. The
     * digit count is the second argument's function name, parsed by Numbers.getInteger with 9 as
     * the default.
     */
    private void loadDecimals(QFunction expr) {
        if (expr == null) {
            return;
        }
        if (expr.getFunctionName().equalsIgnoreCase("decimals")) {
            QFunction[] args = expr.getFunctionArguments();
            // Only one argument means there is no digit count, and the spinner keeps its value.
            if (args.length > 1) {
                int decimals = Numbers
                        .getInteger(args[1].getFunctionName(), 9);
                decimalsSpinner.setValue(decimals);
            }
        }
    }

    /**
     * Ticks the image box only when a two-argument concat starts with attachmentPrefix. Any other
     * two-argument concat unticks it, and all other expressions leave it unchanged.
     */
    private void loadImageFlag(QFunction expr) {
        if (expr == null) {
            return;
        }
        if (expr.getFunctionName().equalsIgnoreCase("concat")) {
            QFunction[] args = expr.getFunctionArguments();
            if (args.length == 2) {
                String str = args[0].getFunctionName();
                imageCheckBox.setSelected(str.equals(attachmentPrefix));
            }
        }
    }

    /**
     * Mirrors a modifier set into the controls. Each flag is on when its modifier's integer
     * default for the layout's renderer is non-zero, and a missing modifier counts as off. The
     * table is then emptied and refilled from the Text.Text query. Reads layoutSetup, so it runs
     * only after syncLayoutSetup has set it.
     */
    private void loadModifierSet(ModifierSet modifierSet) {
        Modifier modText = modifierSet.find("Text.Text", null);
        boolean show = false;
        Modifier showModifier = modifierSet.find("Text.Visibility", null);
        if (showModifier != null) {
            show = showModifier.getIntDefaultValue(null, layoutSetup
                    .getRenderer()) != 0;
        }
        showLabelsCheckBox.setSelected(show);
        Modifier resolveCollisions = modifierSet.find(
                "Text.CollisionDetection", null);
        boolean collision = false;
        if (resolveCollisions != null) {
            collision = resolveCollisions.getIntDefaultValue(null, layoutSetup
                    .getRenderer()) != 0;
        }
        collisionCheckBox.setSelected(collision);
        Modifier clipToView = modifierSet.find(
                "Text.ClipObjectsToView", null);
        boolean clip = false;
        if (clipToView != null) {
            clip = clipToView.getIntDefaultValue(null, layoutSetup
                    .getRenderer()) != 0;
        }
        clipToViewCheckBox.setSelected(clip);

        // The table is disabled while it is rebuilt and re-enabled in finally, so a failure while
        // parsing still leaves it usable. The error is logged, not thrown.
        try {
            table.clearSelection();
            tableModel.clearTable();
            tableModel.fireTableDataChanged();
            table.setEnabled(false);

            if (modText != null) {
                AttributeQuery query = modText.getAttributeQuery();
                if (query != null) {
                    String attributeSetName = query.getAttributeSetName();
                    if (attributeSetName != null) {
                        // Selects the combo entry whose set name matches the query's. Because this
                        // runs under the caller's updating flag, itemStateChanged does not empty
                        // the table that is being loaded.
                        DefaultComboBoxModel casesModel = (DefaultComboBoxModel) attributeSetCombo
                                .getModel();
                        for (int i = 0; i < casesModel.getSize(); i++) {
                            ItemHolder itemHolder = (ItemHolder) casesModel
                                    .getElementAt(i);
                            AttributeSetDefinition attrSet = (AttributeSetDefinition) itemHolder
                                    .getObject();
                            if (attrSet != null
                                    && attributeSetName.equals(attrSet
                                            .getName())) {
                                attributeSetCombo.setSelectedIndex(i);
                                break;
                            }
                        }
                    }
                    // Each selection name is parsed back to an attribute name: for decimals(a,n)
                    // it is the first argument, for concat(prefix,a) the second, and for a plain
                    // name the function name itself. The parsed expression is kept on the row so
                    // the spinner and the image box can be restored from it.
                    for (int i = 0; i < query.getSelectionCount(); i++) {
                        AttributeSelection as = query.getSelection(i);
                        String name = as.getName();

                        QFunction twc = QFunction
                                .fromString(name);
                        QFunction expr = twc;
                        if (twc != null) {
                            String funcName = twc.getFunctionName();
                            if (funcName.equalsIgnoreCase("decimals")) {
                                QFunction[] args = twc
                                        .getFunctionArguments();
                                // A decimals call without its count, or a concat without exactly
                                // two arguments, yields a null name, which the lookup below cannot
                                // resolve.
                                if (args.length > 1) {
                                    name = args[0].getFunctionName();
                                } else {
                                    name = null;
                                }
                            } else if (funcName.equalsIgnoreCase("concat")) {
                                QFunction[] args = twc
                                        .getFunctionArguments();
                                if (args.length == 2) {
                                    name = args[1].getFunctionName();
                                } else {
                                    name = null;
                                }
                            } else {
                                name = funcName;
                            }
                        } else {
                            name = null;
                        }

                        // Names that do not resolve in the set are logged and skipped. They
                        // disappear from the table, and because buildAttributeQuery rebuilds from
                        // the table, the next write drops them from the query too.
                        AttributeDefinition attr = attributeSelectionBox
                                .findAttribute(attributeSetName, name);
                        if (attr == null) {
                            Message.printWarning("LabelingPanel",
                                    "No attribute '" + name
                                            + "' found for attribute set '"
                                            + attributeSetName + "'!");
                        } else {
                            Message.print("LabelingPanel",
                                    "Attribute '" + name
                                            + "' found for attribute set '"
                                            + attributeSetName + "'");
                            LabelData labelData = new LabelData(
                                    attr.getName(), 
                                    attr.getUserName(), 
                                    as.getSeparator());
                            labelData.setExpression(expr);
                            tableModel.addLabelData(labelData);
                        }
                    }
                }
            }
            // The second fireTableDataChanged tells the JTable about the rows added in the loop.
            tableModel.fireTableDataChanged();
        } catch (Exception e) {
            Message.printError("LabelingPanel", e, "Error while set table with labels");
        } finally {
            table.setEnabled(true);
        }
    }

    /**
     * Looks in the manager's legend for the layout with id 101. Failing that, it claims the first
     * layout whose renderer is a TextRenderer by giving it that id. Failing that too, it adds a
     * new text layout with an empty modifier set. With no legend setup, layoutSetup stays null and
     * only the enabled states are updated.
     */
    private void syncLayoutSetup() {
        layoutSetup = null;
        LegendSetup legendSetup = manager.getLegendSetup();
        if (legendSetup != null) {
            layoutSetup = legendSetup.findLayoutSetup(101L);
            if (layoutSetup == null) {
                for (int i = 0; i < legendSetup.getLayoutSetupCount(); i++) {
                    if (legendSetup.getLayoutSetup(i).getRenderer() instanceof TextRenderer) {
                        layoutSetup = legendSetup.getLayoutSetup(i);
                        layoutSetup.setId(101L);
                        break;
                    }
                }
                if (layoutSetup == null) {
                    layoutSetup = new LayoutSetup(101L, new TextRenderer(),
                            new ModifierSet());
                    legendSetup.addLayoutSetup(layoutSetup);
                }
            }
        }
        if (layoutSetup != null) {
            ModifierSet modifierSet = layoutSetup.getModifierSet();

            // The text renderer editor and every cached parameter editor are pointed at the same
            // modifier set that applyModifierSetFromUi later writes into.
            textRendererEditor.setModifierSet(modifierSet);
            for (I_ModifierSetEditor editor : modifierSetEditors) {
                editor.setModifierSet(modifierSet);
            }
            // Loading sets check boxes, the combo and the table, and updating keeps their
            // listeners from writing that half-loaded state back.
            updating = true;
            loadModifierSet(modifierSet);
            updating = false;
        }
        updateEnabledState();
    }

    /**
     * A data set change is handled exactly like a model change.
     */
    public final void dataSetChanged() {
        modelChanged();
    }

    /**
     * Resets first, so a missing data set or model definition leaves the panel as resetModel left
     * it. Otherwise it feeds the selection box and rebuilds the combo. The layout is not reloaded
     * here, only through legendChanged or the modifier callbacks.
     */
    public final void modelChanged() {
        resetModel();
        if (manager.getDataSet() == null) {
            return;
        }
        if (manager.getModelDefinition() == null) {
            return;
        }
        attributeSelectionBox.setModel(manager.getDataSet(),
                manager.getModelDefinition());
        attributeSetCombo.setModel(createAttributeSetModel());
        updateEnabledState();
    }

    /**
     * All three notifications re-resolve the layout setup and reload the controls from its
     * modifier set.
     */
    public final void legendChanged() {
        syncLayoutSetup();
    }

    public final void modifierSetChanged() {
        syncLayoutSetup();
    }

    /**
     * The modifier name is not used. Any single modifier change reloads everything.
     */
    public final void modifierChanged(String s) {
        syncLayoutSetup();
    }

    /**
     * Nothing to do on apply, because each edit already writes the modifier set as it happens.
     */
    public final void applyRequested() {
    }

    /**
     * Turns the table rows into one query on the selected set. Numeric attributes become
     * decimals(name,"n") using the spinner value, image-url attributes become a concat with the
     * prefix when Render as Image is ticked, and all others stay the plain name. Each keeps its
     * row separator. Returns null with no rows or no set, and skips rows that no longer resolve.
     * Example: rows NAME and AREA (numeric) with the spinner at 2 give NAME and
     * decimals(AREA,"2").
     */
    private AttributeQuery buildAttributeQuery() {
        if (tableModel.getRowCount() == 0) {
            return null;
        }
        AttributeSetDefinition attrSet = getSelectedAttributeSet();
        if (attrSet == null) {
            return null;
        }

        String attrSetName = attrSet.getName();

        AttributeQuery query = new AttributeQuery(attrSetName);

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            LabelData record = tableModel.getRecord(i);
            String attrName = record.getAttributeName();

            AttributeDefinition attr = attributeSelectionBox.findAttribute(
                    attrSetName, attrName);
            if (attr == null) {
                continue;
            }
                        
            // There is one spinner value and one image flag, and each applies to every row of its
            // kind, not per row.
            if (isNumericAttribute(attr)) {
                int decimals = ((Integer) decimalsSpinner.getValue())
                        .intValue();
                String expr = "decimals(" + attr.getName() + ",\"" + decimals
                        + "\")";

                query.addSelection(new AttributeSelection(expr, record
                                .getAttributeSeparator()));
            } else if (isImageUrlAttribute(attr)) {
                String pre = "concat(\"" + attachmentPrefix + "\",";
                String post = ")";
                
                if (imageCheckBox.isSelected()) {
                    String expr = pre + attr.getName() + post;
                    query.addSelection(new AttributeSelection(expr, record.getAttributeSeparator()));
                } else {
                    query.addSelection(new AttributeSelection(attr.getName(), record.getAttributeSeparator()));
                }
            }
            else {
                query.addSelection(new AttributeSelection(attr.getName(),record.getAttributeSeparator()));

            }
        }
        return query;
    }

    /**
     * Flushes the cached parameter editors, then adds Visibility, CollisionDetection and
     * ClipObjectsToView modifiers with 1 or 0 from the check boxes, plus a Text.Text modifier
     * carrying the rebuilt query, to the layout's modifier set. Parameters come from the parameter
     * manager of a newly created TextRenderer.
     */
    private void applyModifierSetFromUi() {
        if (layoutSetup == null) {
            return;
        }
        for (I_ModifierSetEditor editor : modifierSetEditors) {
            editor.updateModifierSet();
        }
        ModifierSet modifierSet = layoutSetup.getModifierSet();

        int show = showLabelsCheckBox.isSelected() ? 1 : 0;
        int collision = collisionCheckBox.isSelected() ? 1 : 0;
        int clipToView = clipToViewCheckBox.isSelected() ? 1 : 0;

        TextRenderer textRenderer = new TextRenderer();
        ParameterManager parameterManager = textRenderer.getParameterManager();
        Modifier m;
        m = Modifier
                .create(parameterManager.find("Text.Visibility"), show);
        modifierSet.add(m);

        m = Modifier.create(
                parameterManager.find("Text.CollisionDetection"),
                collision);
        modifierSet.add(m);

        m = Modifier
                .create(parameterManager
                        .find("Text.ClipObjectsToView"),
                        clipToView);
        modifierSet.add(m);

        AttributeQuery query = buildAttributeQuery();

        // Text.Text is added even when the query is null, for example after the last row is
        // removed or the set is switched.
        m = Modifier.create(parameterManager.find("Text.Text"), null);
        m.setAttributeQuery(query);
        modifierSet.add(m);
    }

    /**
     * Selection box events are ignored. The panel queries the box directly when it needs
     * attributes.
     */
    public final void attributeSelected(AttributeSelectionBox box, I_DataSet dataSet,
            ModelDefinition modelDefinition, AttributeSetDefinition attrSetDefinition, AttributeDefinition attrDefinition) {
    }

    /**
     * Creates the text renderer editor once, with the Text. prefix and only the _DEFAULT_ group
     * switched on. It works on the layout's modifier set when one is known, or on an empty one
     * otherwise. Later calls return the same instance, and the renderer built on each call is used
     * only the first time.
     */
    private TextRendererEditor getTextEditor() {
        TextRenderer textRenderer = new TextRenderer();
        String parameterPrefix = "Text.";
        String defaultGroup = "_DEFAULT_";
        if (textRendererEditor == null) {
            ModifierSet modifierSet = new ModifierSet();
            if (layoutSetup != null) {
                modifierSet = layoutSetup.getModifierSet();
            }
            HashMap groups = new HashMap();
            groups.put(defaultGroup, Boolean.TRUE);

            EditorContext context = manager.getModifierSetEditorContext();
            EditorConfiguration editorConfig = new EditorConfiguration(
                    textRenderer, textRenderer.getParameterManager(),
                    parameterPrefix, groups, getComponent());
            textRendererEditor = new TextRendererEditor(context, editorConfig,
                    modifierSet);
        }
        return textRendererEditor;
    }

    /**
     * Ignored while updating is set or while no data set or model definition is loaded. Any
     * exception is logged rather than passed to the action framework.
     */
    public final void actionPerformed(ToolAction toolAction) {
        if (updating) {
            return;
        }
        if (manager.getDataSet() == null) {
            return;
        }
        if (manager.getModelDefinition() == null) {
            return;
        }
        try {
            if (toolAction == editFontAction) {
                String title = Settings.getLanguage(
                        "datasetproperties.legend.editfont.dialog.title", "Font");
                // The shared text editor is shown inside a ButtonWindow. buttonPressed receives
                // the window's presses.
                WindowableEditor editor = new WindowableEditor(getTextEditor(), title);
                int button = ButtonWindow.show(getComponent(), title, editor,
                        new int[] { 0 }, this);
                // Font changes are applied unless show returns 1.
                if (button != 1) {
                    applyFontChanges();
                }
                // The shared editor is closed after the window returns, whichever button ended it.
                getTextEditor().close();
            } else if (toolAction == showLabelsAction) {
                applyModifierSetFromUi();
            }
            else if (toolAction==resolveCollisionsAction)
            {
                applyModifierSetFromUi();
            }
            else if (toolAction==clipToViewAction)
            {
                applyModifierSetFromUi();
            }
        } catch (Exception e) {
            Message.printError("LabelingPanel", e, "Error while processing action");
        }
    }

    /**
     * Handles the image box and the four row buttons. The image box only rewrites the modifier
     * set, so the new flag reaches every image-url row through buildAttributeQuery.
     */
    public final void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == imageCheckBox) {
            applyModifierSetFromUi();
        } else if (actionEvent.getSource() == addButton) {
            AttributeDefinition attr = null;
            AttributeSetDefinition attrSet = getSelectedAttributeSet();
            if (attrSet == null) {
                return;
            }
            attr = attributeSelectionBox.getFirstFilteredAttribute(attrSet
                    .getName());
            if (attr == null) {
                return;
            }
            // A new row takes the first filtered attribute of the set and no separator.
            LabelData labelData = new LabelData(attr.getName(), attr.getUserName(), null);
            tableModel.addLabelData(labelData);
            applyModifierSetFromUi();
            // The reload rebuilds the table from the query just written, so the index below is
            // taken from the rebuilt table and selects its last row.
            syncLayoutSetup();
            int index = tableModel.getRowCount() - 1;
            table.setRowSelectionInterval(index, index);
            table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0,
                    true)));
            refreshFromSelectedLabel();
            updateEnabledState();
        } else if (actionEvent.getSource() == removeButton) {
            LabelData record = getCurrentLabelData();

            if (record != null) {
                // removeLabelData returns the removed row's index. After the write and the reload,
                // getNewIndexToUse maps it to a row to reselect. A negative result skips both the
                // reselection and the refresh.
                int index = tableModel.removeLabelData(record);
                applyModifierSetFromUi();
                syncLayoutSetup();
                int rememberIndex = tableModel.getNewIndexToUse(index);
                if (rememberIndex >= 0) {
                    table.setRowSelectionInterval(rememberIndex, rememberIndex);
                    refreshFromSelectedLabel();
                    updateEnabledState();
                }
            }
        } else if (actionEvent.getSource() == moveUpButton) {
            LabelData record = getCurrentLabelData();
            if (record != null) {
                // moveLabelData returns the record's new index, so the selection follows the moved
                // row. The row order changes the query order, so the modifier set is written again
                // without a reload.
                int index = tableModel.moveLabelData(record, true);
                table.setRowSelectionInterval(index, index);
                table.scrollRectToVisible(new Rectangle(table.getCellRect(index,
                        0, true)));

                applyModifierSetFromUi();
                updateEnabledState();
            }
        } else if (actionEvent.getSource() == moveDownButton) {
            LabelData record = getCurrentLabelData();
            if (record != null) {
                int index = tableModel.moveLabelData(record, false);
                table.setRowSelectionInterval(index, index);
                table.scrollRectToVisible(new Rectangle(table.getCellRect(index,
                        0, true)));

                applyModifierSetFromUi();
                updateEnabledState();
            }
        }
    }

    public final void keyPressed(KeyEvent keyEvent) {
    }

    /**
     * Keyboard changes to the selection in the table are picked up once the key is released.
     */
    public final void keyReleased(KeyEvent keyEvent) {
        if (table == keyEvent.getSource()) {
            refreshFromSelectedLabel();
            updateEnabledState();
        }
    }

    public final void keyTyped(KeyEvent keyEvent) {
    }

    public final void mouseClicked(MouseEvent mouseEvent) {
    }

    public final void mouseEntered(MouseEvent mouseEvent) {
    }

    public final void mouseExited(MouseEvent mouseEvent) {
    }

    public final void mousePressed(MouseEvent mouseEvent) {
    }

    /**
     * A click's new selection is picked up on release, after the table has updated it.
     */
    public final void mouseReleased(MouseEvent mouseEvent) {
        if (table == mouseEvent.getSource()) {
            refreshFromSelectedLabel();
            updateEnabledState();
        }
    }

    /**
     * Only the SELECTED half of a combo change is handled, because Swing reports DESELECTED for
     * the old item as well. Choosing another set empties the table, writes a null Text.Text query
     * and reloads the layout.
     */
    public final void itemStateChanged(ItemEvent itemEvent) {
        if (updating) {
            return;
        }
        if (itemEvent.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        if (attributeSetCombo == itemEvent.getSource()) {
            tableModel.clearTable();
            applyModifierSetFromUi();
            syncLayoutSetup();
            refreshFromSelectedLabel();
            updateEnabledState();
        }
    }

    /**
     * Flushes the text editor into its modifier set, writes the panel's own modifiers, then asks
     * the manager to apply the legend with false.
     */
    private void applyFontChanges() {
        if (textRendererEditor == null) {
            return;
        }
        textRendererEditor.updateModifierSet();
        applyModifierSetFromUi();
        manager.applyLegend(false);
    }

    /**
     * Applies the font changes when button 4 is pressed, and returns true for every press.
     */
    public final boolean buttonPressed(ButtonWindow buttonWindow, int i) {
        if (i == 4) {
            applyFontChanges();
        }
        return true;
    }

    /**
     * A spinner change outside a programmatic refresh rewrites the modifier set, including the
     * decimals of every numeric row.
     */
    public final void stateChanged(ChangeEvent changeEvent) {
        // Ignored during refreshFromSelectedLabel and layout loads, which set the spinner
        // themselves.
        if (updating) {
            return;
        }
        applyModifierSetFromUi();
    }

}
