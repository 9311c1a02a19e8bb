/*
 * Lets the user pick which table columns hold X, Y and Z (and, for boxes, the opposite corner X, Y
 * and Z) as one step of the geocode import wizard, with extra options for merging points or
 * splitting polygons. The constructor builds every combo box and panel once. activatedStep refills
 * the column lists from the wizard's current table and then shows only the panels that fit the
 * wizard's import kind. Every listener callback ends in checkCompleted, which marks the step
 * complete once the selections needed for the current import type are set. The getters turn combo
 * box positions into table column indices and an import type code for the rest of the wizard.
 */
package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Wizard step that selects the X, Y and Z attributes
 */
public class SelectXYStep extends AbstractWizardStep implements ActionListener, KeyListener {

    /**
     * TAG to identify the tool
     */
    private String tag = "SelectXYStep";
    /**
     * The wizard
     */
    private GeocodeWizard wizard;
    /**
     * Panel to pack all components
     */
    private JPanel outerPanel;
    /**
     * Attributes of the table
     */
    private TableColumnComboBoxModel xModel;
    /**
     * Each coordinate combo box has its own TableColumnComboBoxModel, and all of them are filled
     * from the same table schema; combo positions become table column indices through that model,
     * and the three opposite combos are shown and required only for box imports.
     */
    private JComboBox xComboBox;
    private TableColumnComboBoxModel yModel;
    private JComboBox yComboBox;
    private TableColumnComboBoxModel zModel;
    private JComboBox zComboBox;
    private TableColumnComboBoxModel oppositeXModel;
    private JComboBox oppositeXComboBox;
    private TableColumnComboBoxModel oppositeYModel;
    private JComboBox oppositeYComboBox;
    private TableColumnComboBoxModel oppositeZModel;
    private JComboBox oppositeZComboBox;
    /**
     * Elements relative to the geometry
     */
    private JCheckBox mergeCheckBox;
    /**
     * Its enabled and selected state is set by updateNoHeaderCheckBox as well as by the user, and
     * other code reads its value through noHeaderFound.
     */
    private JCheckBox noHeaderCheckBox;
    private JRadioButton equalsRadioButton;
    private JRadioButton changesRadioButton;
    /**
     * Used only for polygon imports; together with the two radio buttons it chooses between the
     * equals-value and value-changes modes that getImportType reports.
     */
    private TableColumnComboBoxModel polygonModel;
    private JComboBox polygonComboBox;
    private JTextField polygonValueField;
    /**
     * Labels and panels
     */
    private JLabel oppositeLabel;
    /**
     * The four panels are built once in the constructor, and activatedStep only rearranges them
     * inside contentPanel.
     */
    private JPanel pointsPanel;
    private JPanel boxesPanel;
    private JPanel mergePanel;
    private JPanel polygonPanel;
    /**
     * Panel containing all the panels
     */
    private JPanel contentPanel;


    // INTERFACE
    public interface Listener {
        public void attributesSelected(ColumnDefinition xColumn, ColumnDefinition yColumn, ColumnDefinition zColumn);
    }

    /**
     * Constructor
     * @param wizard
     */
    public SelectXYStep(I_Wizard wizard) {
        super(wizard, Settings.getLanguage("uif.importgeocodewizard.selectxy.username", "Find XY"),
                Settings.getLanguage("uif.importgeocodewizard.selectxy.title", "Select X and Y attributes"));
        // The cast means only a GeocodeWizard can build this step; any other I_Wizard throws
        // ClassCastException here, and later code reads the table and the import kind from this
        // field.
        this.wizard = (GeocodeWizard)wizard;

        this.outerPanel = WizardStyle.getPanel();
        WizardStyle.setOuterBorder(this.outerPanel);

        // ATTRIBUTES

        // X
        this.xModel = new TableColumnComboBoxModel();
        // Every column combo box gets the same 225-pixel preferred width so the label and combo
        // columns of the table layouts line up.
        this.xComboBox = OrbitComponents.createComboBox(xModel);
        Components.setPreferredWidth(xComboBox, 225);
        // Y
        this.yModel = new TableColumnComboBoxModel();
        this.yComboBox = OrbitComponents.createComboBox(yModel);
        Components.setPreferredWidth(yComboBox, 225);
        // Z
        this.zModel = new TableColumnComboBoxModel();
        this.zComboBox = OrbitComponents.createComboBox(zModel);
        Components.setPreferredWidth(zComboBox, 225);
        // Opposite X
        this.oppositeXModel = new TableColumnComboBoxModel();
        this.oppositeXComboBox = OrbitComponents.createComboBox(oppositeXModel);
        Components.setPreferredWidth(oppositeXComboBox, 225);
        // Opposite Y
        this.oppositeYModel = new TableColumnComboBoxModel();
        this.oppositeYComboBox = OrbitComponents.createComboBox(oppositeYModel);
        Components.setPreferredWidth(oppositeYComboBox, 225);
        // Opposite Z
        this.oppositeZModel = new TableColumnComboBoxModel();
        this.oppositeZComboBox = OrbitComponents.createComboBox(oppositeZModel);
        Components.setPreferredWidth(oppositeZComboBox, 225);
        // imports the detected header as a normal record
        this.noHeaderCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.importgeocodewizard.selectxy.noheader",
                "No header record"));
        this.noHeaderCheckBox.setToolTipText("Import the detected header as a normal record?");
        // merges duplicate points
        this.mergeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.importgeocodewizard.selecttype.checkbox.merge",
                "Merge rows of coinciding points"), false);

        // GROUP ATTRIBUTE

        // select the attribute to group
        this.polygonModel = new TableColumnComboBoxModel();
        this.polygonComboBox = OrbitComponents.createComboBox(polygonModel);
        Components.setPreferredWidth(polygonComboBox, 225);
        // The 20-pixel left border indents the grouping combo under its label.
        polygonComboBox.setBorder(new EmptyBorder(0,20,0,0));
        // group when "value=X"
        this.equalsRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("uif.importgeocodewizard.selecttype.radiobutton.equals",
                "equals value"));
        // group when "value is new"
        this.changesRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("uif.importgeocodewizard.selecttype.radiobutton.changes",
                "value changes"));
        // field to insert the 'X' comparing value
        this.polygonValueField = OrbitComponents.createTextField("0");
        // The field starts with "0", so switching to equals mode already satisfies checkCompleted
        // unless the user clears the field.
        polygonValueField.setColumns(10);

        // group the radio buttons together
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(this.equalsRadioButton);
        buttonGroup1.add(this.changesRadioButton);


        // PANELS


        // PointsPanel
        this.pointsPanel = OrbitComponents.createPanel(new TableLayout(2,2));
        this.pointsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.attributex.label",
                "X attribute : ")));
        this.pointsPanel.add(this.xComboBox);
        this.pointsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.attributey.label",
                "Y attribute : ")));
        this.pointsPanel.add(this.yComboBox);
        this.pointsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.attributez.label",
                "Z attribute : ")));
        this.pointsPanel.add(this.zComboBox);
        // BoxesPanel
        this.oppositeLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.opposite.label",
                "Select opposite columns") + " : ");
        this.boxesPanel = OrbitComponents.createPanel(new TableLayout(2, 2));
        this.boxesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.attributex.label",
                "X attribute : ")));
        this.boxesPanel.add(this.oppositeXComboBox);
        this.boxesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.attributey.label",
                "Y attribute : ")));
        this.boxesPanel.add(this.oppositeYComboBox);
        this.boxesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selectxy.attributez.label",
                "Z attribute : ")));
        this.boxesPanel.add(this.oppositeZComboBox);
        // MergePanel
        this.mergePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        this.mergePanel.add(this.mergeCheckBox);
        // PolygonPanel
        JPanel equalsPanel = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
            equalsPanel.add(this.equalsRadioButton);
            equalsPanel.add(this.polygonValueField, HorizontalLayout.place(5,0.5f));
        JPanel polygonPanel1 = OrbitComponents.createPanel(new VerticalLayout(0,0.5f));
            polygonPanel1.add(OrbitComponents.createLabel(Settings.getLanguage("uif.importgeocodewizard.selecttype.label.polygon",
                    "Make new polygon when")), VerticalLayout.place(0));
            polygonPanel1.add(this.polygonComboBox, VerticalLayout.place(5));
        this.polygonPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        this.polygonPanel.add(polygonPanel1);
        this.polygonPanel.add(equalsPanel, VerticalLayout.place(10, 0.0f));
        this.polygonPanel.add(this.changesRadioButton, VerticalLayout.place(2, 0.0f));
        // Value changes is the default, so for polygon imports getImportType takes the 40 branch
        // until the user picks equals.
        this.changesRadioButton.setSelected(true);

        // LISTENERS
        this.xComboBox.addActionListener(this);
        this.yComboBox.addActionListener(this);
        this.zComboBox.addActionListener(this);
        this.oppositeXComboBox.addActionListener(this);
        this.oppositeYComboBox.addActionListener(this);
        this.oppositeZComboBox.addActionListener(this);
        this.noHeaderCheckBox.addActionListener(this);
        this.changesRadioButton.addActionListener(this);
        this.equalsRadioButton.addActionListener(this);
        this.polygonComboBox.addActionListener(this);
        // Only the value field gets a key listener, so typing there re-runs checkCompleted;
        // mergeCheckBox has no listener and is read only when getImportType is called.
        this.polygonValueField.addKeyListener(this);

        // CONTENT PANEL

        this.contentPanel = OrbitComponents.createPanel(new VerticalLayout());

        // PREPARE FIRST CALL OF THE WIZARD

        autoSelectXYColumns();
        autoSelectOppositeColumns();
        updatePolygonColumns();
        updateEnabledStates();

        // BASIC COMPONENT

        JPanel panel = generateBasicComponent();
        // The description text and contentPanel go into the standard wizard frame; contentPanel
        // stays empty until activatedStep fills it.
        WizardStyle.text(panel, Settings.getLanguage("uif.importgeocodewizard.selectxy.description", "Select X and Y attributes"),
                5);
        WizardStyle.component(panel, this.contentPanel);

        setComponent(panel);

    }//constructor

    // Listeners

    @Override
    /**
     * Enters the step
     */
    public void activatedStep() {
        // Rerunning the refresh on each entry makes the lists follow whatever table the wizard
        // holds now, and a current selection is kept when its column name still exists.
        super.activatedStep();

        autoSelectXYColumns();
        autoSelectOppositeColumns();
        updatePolygonColumns();
        updateEnabledStates();

        // HERE WE SHOW THE COMPONENTS, DEPENDING ON THE IMPORT TYPE OF THE WIZARD
        this.contentPanel.removeAll();


        // contentPanel was emptied just above and is rebuilt from the shared panels: points get
        // the merge option, polygons get the grouping panel, and boxes get the opposite columns.
        // If none of the three import kinds applies, the panel stays empty.
        if(this.wizard.importPoints()){
            this.contentPanel.add(this.pointsPanel, VerticalLayout.place(0));
            this.contentPanel.add(this.noHeaderCheckBox, VerticalLayout.place(10));
            this.contentPanel.add(this.mergePanel, VerticalLayout.place(10));
        }
        else if(this.wizard.importPolygons()){
            this.contentPanel.add(this.pointsPanel, VerticalLayout.place(0));
            this.contentPanel.add(this.noHeaderCheckBox, VerticalLayout.place(10));
            this.contentPanel.add(this.polygonPanel, VerticalLayout.place(10));
        }
        else if(this.wizard.importBoxes()){
            this.contentPanel.add(this.pointsPanel, VerticalLayout.place(0));
            this.contentPanel.add(this.oppositeLabel, VerticalLayout.place(10));
            this.contentPanel.add(this.boxesPanel, VerticalLayout.place(2));
            this.contentPanel.add(this.noHeaderCheckBox, VerticalLayout.place(10));
        }

        // The children of an already displayed panel have changed, so it needs a new layout and a
        // repaint to show the new set.
        this.contentPanel.revalidate();
        this.contentPanel.repaint();

        // This runs last so that completion reflects the refreshed selections and the import kind.
        checkCompleted();
    }//activatedStep

    private void checkCompleted() {

        // Checks run from cheapest to most specific, and a negative column index always means "not
        // selected". For example, a polygon import in equals mode with X and Y set but a blank
        // value field ends incomplete.
        boolean complete = true;

        // Must have a table
        {
            I_Table table = this.wizard.getTable();
            if (table == null) {
                complete = false;
            }
        }

        // Must have a X and a Y column.
        if (complete) {

            // The X and Y columns are required for every import type, so they are tested before
            // the type-specific rules.
            if (getXColumnIndex() < 0) {
                complete = false;
            }
            else if (getYColumnIndex() < 0) {
                complete = false;
            }

            if(complete){
                int type = getImportType();

                // Equals mode also needs the grouping column and a value that is non-empty after
                // trimming; value-changes mode needs only the column.
                if(type == ImportTask.TYPE_POLYGON_ONEQUALS){
                    if(getPolygonColumnIndex() < 0){
                        complete=false;
                    }
                    else if(getPolygonValue().equals("")){
                        complete = false;
                    }
                }
                else if(type == ImportTask.TYPE_POLYGON_ONCHANGE){
                    if(getPolygonColumnIndex() < 0){
                        complete=false;
                    }
                }
                else if(type == ImportTask.TYPE_BOX){
                    // A box needs Z and all three opposite columns, so it requires six columns in
                    // total, while the point types add no requirement beyond X and Y.
                    if(getZColumnIndex() < 0){
                        complete=false;
                    }
                    else if(getOppositeXColumnIndex() < 0){
                        complete=false;
                    }
                    else if(getOppositeYColumnIndex() < 0){
                        complete=false;
                    }
                    else if(getOppositeZColumnIndex() < 0){
                        complete=false;
                    }
                }
            }
        }
        // The result goes to the wizard step base class, which is where the wizard learns whether
        // it may move past this step.
        setCompleted(complete);
    }

    // UPDATE

    /**
     * Find the table index of the model item whose text matches the given item
     * @param model the column model
     * @param select the item to look for
     * @return the table index, or -1 if not found
     */
    private static int findItemIndex(TableColumnComboBoxModel model, Object select) {
        // Items are compared by their text, so an item saved from the model before it was refilled
        // can still be found in the new list.
        int ret = -1;

        // The scan starts at list position 1 and returns position minus one, so list position 0 is
        // never matched. For example, a match at list position 3 returns table index 2.
        for (int i = 1; i < model.getSize(); i++) {
            Object o = model.getElementAt(i);

            if (o.toString().equals(select.toString())) {
                ret = i - 1;
                break;
            }
        }

        return ret;
    }//findItemIndex

    /**
     * Look for the good attributes to set as default X, Y and Z
     */
    private void autoSelectXYColumns() {
        // Save current selected indices.
        Object xSelect = this.xComboBox.getSelectedItem();
        // The selections are read before the models are cleared because clearing drops them.
        Object ySelect = this.yComboBox.getSelectedItem();
        Object zSelect = this.zComboBox.getSelectedItem();

        I_Table table = this.wizard.getTable();

        if (table == null) {
            return;
        }

        // Any exception from reading the schema or filling the models is handled by the catch
        // below, which takes this method down a separate exit path.
        try {
            this.xModel.clear();
            this.yModel.clear();
            this.zModel.clear();

            ColumnDefinition[] schema = table.getColumnDefinitions();

            this.xModel.setColumnDefinitions(schema);
            this.yModel.setColumnDefinitions(schema);
            this.zModel.setColumnDefinitions(schema);

            //Initialise index of items
            int indexX = -1;
            int indexY = -1;
            int indexZ = -1;
            // A previous selection is restored by name first, and the name candidates are tried
            // only when nothing was selected or its name is gone.
            if(xSelect!=null){
                indexX = findItemIndex(this.xModel, xSelect);
            }
            if(ySelect!=null){
                indexY = findItemIndex(this.yModel, ySelect);
            }
            if(zSelect!=null){
                indexZ = findItemIndex(this.zModel, zSelect);
            }

            //Select the matching value X
            if (indexX < 0) {
                // The candidates are tried in order and the first non-negative index wins, so if
                // both "Longitude" and "Lon" give an index, "Longitude" is chosen because it is
                // tried earlier.
                indexX = this.xModel.getTableIndex("X");
            }
            if (indexX < 0) {
                indexX = this.xModel.getTableIndex("Longitude"); //$NON-NLS-1$
            }
            if (indexX < 0) {
                indexX = this.xModel.getTableIndex("Long"); //$NON-NLS-1$
            }
            if (indexX < 0) {
                indexX = this.xModel.getTableIndex("Lon"); //$NON-NLS-1$
            }

            //Select the matching value Y
            if (indexY < 0) {
                indexY = this.yModel.getTableIndex("Y");
            }
            if (indexY < 0) {
                indexY = this.yModel.getTableIndex("Latitude"); //$NON-NLS-1$
            }
            if (indexY < 0) {
                indexY = this.yModel.getTableIndex("Lat"); //$NON-NLS-1$
            }

            // Select the matching value Z
            if (indexZ < 0) {
                indexZ = this.zModel.getTableIndex("Z");
            }
            if(indexZ < 0){
                indexZ = this.zModel.getTableIndex("Altitude"); //$NON-NLS-1$
            }
            if(indexZ < 0){
                indexZ = this.zModel.getTableIndex("Alt"); //$NON-NLS-1$
            }
            if(indexZ < 0){
                indexZ = this.zModel.getTableIndex("Height"); //$NON-NLS-1$
            }

            // A column that matched nothing still has -1 here, and that value goes through
            // toListIndex like any other.
            this.xComboBox.setSelectedIndex(this.xModel.toListIndex(indexX));
            this.yComboBox.setSelectedIndex(this.yModel.toListIndex(indexY));
            this.zComboBox.setSelectedIndex(this.zModel.toListIndex(indexZ));
        } catch (Exception ex) {
            // On failure all three lists are emptied and the method returns before
            // updateNoHeaderCheckBox, so the header checkbox keeps its previous state.
            this.xModel.clear();
            this.yModel.clear();
            this.zModel.clear();
            Message.printError(this.tag, ex,
                    "Exception while getting column definitions from table."); //$NON-NLS-1$
            return;
        }
        // The header check runs after the selections are set because it tests the names of the
        // chosen X and Y columns.
        updateNoHeaderCheckBox();
    }//autoSelectXYColumns

    /**
     * Look for the good attributes to set as default oppositeX, oppositeY and oppositeZ
     */
    private void autoSelectOppositeColumns() {
        // Same flow as autoSelectXYColumns, with the candidate names suffixed by 2; it does not
        // update the header checkbox because that check uses only the main X and Y columns.
        Object oppositeXSelect = this.oppositeXComboBox.getSelectedItem();
        Object oppositeYSelect = this.oppositeYComboBox.getSelectedItem();
        Object oppositeZSelect = this.oppositeZComboBox.getSelectedItem();

        I_Table table = this.wizard.getTable();

        if (table == null) {
            return;
        }

        try {
            this.oppositeXModel.clear();
            this.oppositeYModel.clear();
            this.oppositeZModel.clear();

            ColumnDefinition[] schema = table.getColumnDefinitions();

            this.oppositeXModel.setColumnDefinitions(schema);
            this.oppositeYModel.setColumnDefinitions(schema);
            this.oppositeZModel.setColumnDefinitions(schema);

            //Initialise index of items
            int indexX = -1;
            int indexY = -1;
            int indexZ = -1;
            if(oppositeXSelect!=null){
                indexX = findItemIndex(this.oppositeXModel, oppositeXSelect);
            }
            if(oppositeYSelect!=null){
                indexY = findItemIndex(this.oppositeYModel, oppositeYSelect);
            }
            if(oppositeZSelect!=null){
                indexZ = findItemIndex(this.oppositeZModel, oppositeZSelect);
            }

            //Select the matching opposite value X2
            if (indexX < 0) {
                indexX = this.oppositeXModel.getTableIndex("X2");
            }
            if (indexX < 0) {
                indexX = this.oppositeXModel.getTableIndex("Longitude2"); //$NON-NLS-1$
            }
            if (indexX < 0) {
                indexX = this.oppositeXModel.getTableIndex("Long2"); //$NON-NLS-1$
            }
            if (indexX < 0) {
                indexX = this.oppositeXModel.getTableIndex("Lon2"); //$NON-NLS-1$
            }

            //Select the matching opposite value Y2
            if (indexY < 0) {
                indexY = this.oppositeYModel.getTableIndex("Y2");
            }
            if (indexY < 0) {
                indexY = this.oppositeYModel.getTableIndex("Latitude2"); //$NON-NLS-1$
            }
            if (indexY < 0) {
                indexY = this.oppositeYModel.getTableIndex("Lat2"); //$NON-NLS-1$
            }

            // Select the matching opposite value Z2
            if (indexZ < 0) {
                indexZ = this.oppositeZModel.getTableIndex("Z2");
            }
            if(indexZ < 0){
                indexZ = this.oppositeZModel.getTableIndex("Altitude2"); //$NON-NLS-1$
            }
            if(indexZ < 0){
                indexZ = this.oppositeZModel.getTableIndex("Alt2"); //$NON-NLS-1$
            }
            if(indexZ < 0){
                indexZ = this.oppositeZModel.getTableIndex("Height2"); //$NON-NLS-1$
            }

            this.oppositeXComboBox.setSelectedIndex(this.oppositeXModel.toListIndex(indexX));
            this.oppositeYComboBox.setSelectedIndex(this.oppositeYModel.toListIndex(indexY));
            this.oppositeZComboBox.setSelectedIndex(this.oppositeZModel.toListIndex(indexZ));
        } catch (Exception ex) {
            this.oppositeXModel.clear();
            this.oppositeYModel.clear();
            this.oppositeZModel.clear();
            Message.printError(this.tag, ex,
                    "Exception while getting column definitions from table."); //$NON-NLS-1$
            return;
        }
    }//autoSelectOppositeColumns


    /**
     * Succeeds when ImportTask.fetchCoordinate accepts the text without throwing; any Exception
     * counts as a failure, and the parsed value is thrown away.
     */
    private static boolean canFetchCoordinate(String v1)
    {
        boolean has_error = false;
        try {
            ImportTask.fetchCoordinate(v1);
        }
        catch(Exception re){
            has_error = true;
        }
        return !has_error;
    }

    /**
     * Check if noHeader should be disabled or not
     */
    private void updateNoHeaderCheckBox() {
        I_Table table = this.wizard.getTable();
        ColumnDefinition[] schema = null;
        try {
            // Errors reading the schema are printed and the checkbox is left untouched.
            schema = table.getColumnDefinitions();
        } catch (Exception ex) {
            Message.printError(this.tag, ex,
                    "Exception while getting column definitions from table."); //$NON-NLS-1$
            return;
        }

        int xColumnIndex = this.xModel.toTableIndex(this.xComboBox.getSelectedIndex());
        int yColumnIndex = this.yModel.toTableIndex(this.yComboBox.getSelectedIndex());

        // The checkbox is enabled first, so it stays editable whenever X or Y is unset.
        this.noHeaderCheckBox.setEnabled(true);
        boolean forceSelect = false;

        // With both columns chosen, the box becomes checked only if both column names parse as
        // coordinates. For example, names such as "X" and "Y" usually fail to parse, which leaves
        // it unchecked, while numeric names would check it because the header row then holds data.
        if(xColumnIndex >= 0 && yColumnIndex >= 0){
            // The table indices from the models are used directly as positions in the schema
            // array.
            String v1 = schema[xColumnIndex].getName();
            String v2 = schema[yColumnIndex].getName();
            if(canFetchCoordinate(v1))
                if(canFetchCoordinate(v2))
                    forceSelect = true;
            this.noHeaderCheckBox.setSelected(forceSelect);
            // Whenever X and Y are both set the user cannot change the box; its value comes only
            // from the parse test above.
            this.noHeaderCheckBox.setEnabled(false);
        }
    }//updateNoHeaderCheckBox()

    /**
     * Update the columns offered for grouping polygons
     */
    private void updatePolygonColumns() {

        I_Table table = this.wizard.getTable();
        // The current choice is saved as a table index before clearing, so it is kept by column
        // position rather than by name.
        int polygonIndex = this.polygonModel.toTableIndex(this.polygonComboBox.getSelectedIndex());
        // With nothing selected yet, the first table column becomes the default grouping column.
        if (polygonIndex < 0) {
            polygonIndex = 0;
        }

        // The model is cleared before the null check, so a missing table leaves the grouping list
        // empty.
        this.polygonModel.clear();

        if (table == null) {
            return;
        }
        ColumnDefinition[] schema = null;
        try {
            schema = table.getColumnDefinitions();
        } catch (Exception ex) {
            Message.printError(this.tag, ex,
                    "Exception while getting column definitions from table."); //$NON-NLS-1$
            return;
        }

        this.polygonModel.setColumnDefinitions(schema);

        // After a schema change, the restored selection is whatever column now sits at the old
        // position.
        this.polygonComboBox.setSelectedIndex(this.polygonModel.toListIndex(polygonIndex));
    }//updatePolygonColumns

    /**
     * Enable/Disable polygonComponents if the user wants to import points or polygons
     */
    private void updateEnabledStates() {
        // Merge is usable only for point imports and the grouping panel only for polygon imports,
        // and the value field also needs equals mode.
        Components.setEnabled(this.mergeCheckBox, this.wizard.importPoints());
        Components.setEnabled(this.polygonPanel, this.wizard.importPolygons());
        Components.setEnabled(this.polygonValueField,
                this.wizard.importPolygons() &&
                        this.equalsRadioButton.isSelected());
    }//updateEnabledStates

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Mode and grouping-column changes can change which controls are enabled; other sources,
        // such as the coordinate combos and the header checkbox, can change the X and Y names that
        // the header test reads.
        if(source == this.changesRadioButton
                || source == this.equalsRadioButton
                || source == this.polygonComboBox){
            updateEnabledStates();
            checkCompleted();
        }
        else{
            // Completion is checked before the header test here; the header test does not affect
            // completion.
            checkCompleted();
            updateNoHeaderCheckBox();
        }

    }//actionPerformed

    @Override
    public void keyPressed(KeyEvent keyEvent) {
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) {
        // The field holds the changed text by the time the key is released.
        checkCompleted();
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {
        // This check runs as the key is typed, and keyReleased runs it again, so the final state
        // always reflects the field's text.
        checkCompleted();
    }


    // GETTERS

    /**
     * Get the import type
     * @return  int the import type
     */
    public int getImportType(){
        // The import kinds are tested in the same order as in activatedStep, so the panels shown
        // and the type reported agree. Points give 20 with merging and 10 without, polygons give
        // 30 in equals mode and 40 otherwise, boxes give 50, and anything else gives 0;
        // checkCompleted compares this result with the ImportTask type constants.
        if(this.wizard.importPoints()){
            if(this.mergeCheckBox.isSelected()){
                return 20;
            }
            else{
                return 10;
            }
        }
        else if(this.wizard.importPolygons()){
            if(this.equalsRadioButton.isSelected()){
                return 30;
            }
            else{
                return 40;
            }
        }
        else if(this.wizard.importBoxes()){
            return 50;
        }
        else{
            return 0;
        }
    }//getImportType()

    /**
     * Get the X attribute selected
     *
     * @return The X attribute number
     */
    public int getXColumnIndex() {
        // Each column getter converts the combo's list position through its own model, and
        // checkCompleted treats a negative result as "no column chosen".
        return this.xModel.toTableIndex(this.xComboBox.getSelectedIndex());
    }

    /**
     * Get the  Y attribute selected
     *
     * @return The Y attribute number
     */
    public int getYColumnIndex() {
        return this.yModel.toTableIndex(this.yComboBox.getSelectedIndex());
    }

    /**
     * Get the  Z attribute selected
     *
     * @return The Z attribute number
     */
    public int getZColumnIndex() {
        return this.zModel.toTableIndex(this.zComboBox.getSelectedIndex());
    }

    /**
     * Get the Opposite X attribute selected
     *
     * @return The Opposite X attribute number
     */
    public int getOppositeXColumnIndex() {
        return this.oppositeXModel.toTableIndex(this.oppositeXComboBox.getSelectedIndex());
    }

    /**
     * Get the Opposite Y attribute selected
     *
     * @return The Opposite Y attribute number
     */
    public int getOppositeYColumnIndex() {
        return this.oppositeYModel.toTableIndex(this.oppositeYComboBox.getSelectedIndex());
    }

    /**
     * Get the Opposite z attribute selected
     *
     * @return The Opposite z attribute number
     */
    public int getOppositeZColumnIndex() {
        return this.oppositeZModel.toTableIndex(this.oppositeZComboBox.getSelectedIndex());
    }

    public boolean noHeaderFound(){
        // This reports the checkbox state as it stands, whether the user set it or
        // updateNoHeaderCheckBox forced it.
        return this.noHeaderCheckBox.isSelected();
    }

    public int getPolygonColumnIndex(){
        return this.polygonModel.toTableIndex(this.polygonComboBox.getSelectedIndex());
    }

    public String getPolygonValue(){
        // The text is trimmed, so a field holding only spaces counts as empty in checkCompleted.
        return this.polygonValueField.getText().trim();
    }

}//SelectXYStep
