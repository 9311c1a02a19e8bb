package com.torvibex.app.torvibex.tool.create.database_connection;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.orbitx.uif.annotation.Points;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.orbitx.uif.symbolpicker.SimpleSymbolPicker;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Components;
import com.torvibex.tool.SQLUtil;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Step of creation orbit resource from an existing database table.
 * On this step we define the database, table, spatial type, coordinate model, crs .. etc.
 *
 */
public class ResourceStep implements
        I_ModifierSetEditorListener,
        SimpleSymbolPicker.Listener,
        I_WizardStep,
        ActionListener, ItemListener, KeyListener {

    /**
     * The user name of this resource step (short step description)
     */
    private String userName;
    /**
     * The title of this resource step
     */
    private String title;
    /**
     * The detailed description of this resource step
     */
    private String description;

    /**
     * Default symbol name shown to the symbol text field.
     */
    private static String defaultSymbolName = "cross";

    /**
     * Default outline color with alpha shown to the outline color button.
     */
    private static Color defaultOutlineColor = new Color(204, 204, 0, 255);

    /**
     * Default fill color with alpha shown to the fill color button.
     */
    private static Color defaultFillColor = new Color(204, 204, 0, 255);

    /**
     * The message shown to the table combo-box when it it open and no table yet been selected
     */
    private static String placeholderTableItem = "- Choose existing table -";

    /**
     * Is this step enabled
     */
    private boolean enabled = true;

    /**
     * Check if this step is completed
     */
    private boolean completed = false;

    /**
     * This database connection wizard
     */
    private I_Wizard wizard;

    /**
     * Orbit client
     */
    private I_OrbitClient client;

    /**
     * To get the current view
     */
    private UIFDesktop desktop;

    /**
     * Content component of this step
     */
    private JPanel panel;

    /**
     * The label to display the text associated with the database ComboBox
     */
    private JLabel databaseLabel;
    /**
     * The databaseCombo to select existing database
     */
    private JComboBox<String> databaseCombo;
    /**
     * Test button to verify if the database connection works
     */
    private JButton testButton;
    /**
     * Test connection status
     */
    private JLabel testStatusLabel;


    /**
     * The label to display the text associated with the table ComboBox
     */
    private JLabel tableLabel;
    /**
     * Combo-box to select an existing table.
     */
    private JComboBox<String> tableCombo;


    /**
     * The label to display the text associated with the spatial types radio buttons
     */
    private JLabel spatialTypeLabel;
    /**
     * Group of spatial types radio buttons
     */
    private ButtonGroup spatialTypeGroup;
    /**
     * Point radio button (default)
     */
    private JRadioButton pointsRadio;
    /**
     * Area radio button
     */
    private JRadioButton areasRadio;
    /**
     * Line radio button
     */
    private JRadioButton linesRadio;

    /**
     * The label to display the text associated with the coordinate radio buttons
     */
    private JLabel coordinatesLabel;
    /**
     * Group of 2D or 3D radio buttons
     */
    private ButtonGroup coordinateGroup;
    /**
     * 2D radio button
     */
    private JRadioButton radio2D;
    /**
     * 3D radio button (default)
     */
    private JRadioButton radio3D;


    /**
     * The label to display the text associated with the crs chooser
     */
    private JLabel crsLabel;
    /**
     * Button to select new CRS
     */
    private JButton crsButton;
    /**
     * The text field to modify the crs
     */
    private JTextField crsField;


    /**
     * The label to display the text associated with the legend chooser
     */
    private JLabel legendLabel;
    /**
     * Panel with symbol chooser and color editors components.
     * Components depends on the type of spatial objects.
     */
    private JPanel legendPanel;
    /**
     * Symbol chooser. Text field and button.
     */
    private JTextField symbolField;
    private JButton symbolButton;
    /**
     * Combo-box to display symbol libraries (for {@link SimpleSymbolPicker})
     */
    private JComboBox<String> libraryCombo;
    /**
     * Symbol picker to display the panel with symbols choose from libraries
     */
    private SimpleSymbolPicker symbolPicker;
    /**
     * Model for the libraries combo-box.
     */
    private DefaultComboBoxModel<String> libraryModel;
    /**
     * Name of the selected library
     */
    private String libraryName;
    /**
     * Outline color chooser
     */
    private I_ModifierSetEditor outlineEditor;
    /**
     * Fill color chooser
     */
    private I_ModifierSetEditor fillEditor;
    private EditorContext editorContext;
    private EditorConfiguration editorConfiguration;
    private ModifierSet modifierSet;
    /**
     * Returned as text by getOutlineColor. It starts as defaultOutlineColor in getComponent and is
     * updated only by modifierChanged.
     */
    private Color outlineColor;
    /**
     * Returned as text by getFillColor. It starts as defaultFillColor in getComponent and is
     * updated only by modifierChanged.
     */
    private Color fillColor;

    /**
     * The dialog window with symbol picker
     */
    private JDialog symbolDialog;
    private JButton symbolOkButton;

    /**
     * Error message (if wizard fields are incorrect)
     */
    private JLabel errorLabel;

    /**
     * Panel with all wizard components
     */
    private JPanel contentPanel;
    /**
     * Panel with database combo-box. It is in the {@link #contentPanel}.
     */
    private JPanel databasePanel;
    /**
     * Panel with table combo-box. It is in the {@link #contentPanel}.
     */
    private JPanel tablePanel;
    /**
     * Panel with button group for spatial type. It is in the {@link #contentPanel}.
     */
    private JPanel spatialTypePanel;
    /**
     * Panel with button group for coordinate model. It is in the {@link #contentPanel}.
     */
    private JPanel coordinatePanel;
    /**
     * Panel with text field and button to select CRS. It is in the {@link #contentPanel}.
     */
    private JPanel crsPanel;

    /**
     * Listeners of this wizard step
     */
    private ArrayList<Listener> listeners;



    /**
     * Listener for the state of this step
     */
    public interface Listener {
        /**
         * Called after every updateState with the new completed value, including when it has not
         * changed.
         */
        public void dispatchCompleted(boolean completed);
    }



    /**
     * Constructor
     * @param wizard On complete event source
     * @param client The client to work with Orbit
     * @param desktop Currently opened view
     */
    public ResourceStep(I_Wizard wizard, I_OrbitClient client, UIFDesktop desktop){

        this.userName = Settings.getLanguage("uif.databaseconnection.wizard.resource.username", "Resource");
        this.title = Settings.getLanguage("uif.databaseconnection.wizard.resource.title", "Orbit Resource Properties");
        this.description = Settings.getLanguage("uif.databaseconnection.wizard.resource.description", "Select an Orbit resource database table");

        this.wizard = wizard;
        this.client = client;
        this.desktop = desktop;
    }


    /**
     * Set the tooltip to all buttons directly contained in the component.
     * @param jComponent
     * @param tooltip
     */
    private static void setButtonsToolTip(JComponent jComponent, String tooltip){
        // Only direct children are visited, so buttons nested in inner panels keep their own
        // tooltip.
        for(int i=0; i<jComponent.getComponentCount(); i++) {
            Component component = jComponent.getComponent(i);
            if(component instanceof JButton) {
                JButton jButton = (JButton) component;
                jButton.setToolTipText(tooltip);
            }
        }
    }


    /**
     * Resets everything in this step to defaults.
     */
    public void clearStep() {
        // A DefaultComboBoxModel selects its first added element, so the first database becomes
        // selected. The table list below is then built for that database. This needs getComponent
        // to have built the components first.
        databaseCombo.setModel(createDatabaseListModel());
        tableCombo.setModel(createTableListModel(getDatabaseName()));
        testStatusLabel.setIcon(null);
        // These defaults last only until autoDetectSpatialType runs at the end of this method.
        // That method clears both groups again, and the final selection follows the table's
        // columns.
        pointsRadio.setSelected(true);
        radio3D.setSelected(true);
        // The CRS field starts from the CRS of the current view.
        this.updateCRSField(desktop.getViewportComponent().getViewDefinition().getCRS());
        // Any failure while reading the first symbol is only logged, and the previous field text
        // is kept.
        try {
            Symbol symbol = symbolPicker.getFirstSymbol();
            if(symbol == null) {
                symbolField.setText(defaultSymbolName);
            } else {
                String name = symbol.getName();
                // Only the part after the last "/" is shown. For example, "lib/markers/cross"
                // becomes "cross" and a name without "/" stays as it is. Trailing empty parts are
                // dropped by split, so "a/b/" gives "b".
                String[] split = name.split("/");
                String nameSymbol;
                if(split.length == 1) {
                    nameSymbol = split[0];
                } else {
                    nameSymbol = split[split.length - 1];
                }
                Message.print("ResourceStep", "Name Symbol : " + nameSymbol);
                symbolField.setText(nameSymbol);
            }
        } catch (Exception e) {
            Message.printError("ResourceStep", e, "Error while set textfield symbol name");
        }
        autoDetectSpatialType();
    }



    /**
     * Get a textual representation of the specified CRS and display
     * it in the text field for the CRS.
     * @param code CRS code to display or null to reset the text field
     */
    private void updateCRSField(String code) {
        // The field is cleared first, so an unknown code (findCRS returns null) leaves it empty
        // rather than showing the previous CRS.
        crsField.setText(null);
        if(code == null) {
            return;
        }
        CRS crs = CRSFactory.findCRS(code);
        if(crs != null) {
            // A compound CRS is shown in its encoded string form. A dynamic CRS is shown as the
            // fixed code 3395 rather than its own code. Any other CRS is shown with the code
            // passed in.
            if(crs.isCompound()) {
                crsField.setText(CRS.encodeCRSCode(crs.getStringCode()));
            } else {
                if(CRSFactory.isDynamicCRS(crs.getCode())) {
                    // display a friendly default.
                    crsField.setText("3395");
                } else {
                    crsField.setText(code);
                }
            }
        }
    }


    /**
     * Create a combo-box model with database list.
     */
    private static DefaultComboBoxModel<String> createDatabaseListModel(){
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        try {
            // If listing connections fails, the model is returned empty and no database is
            // selected.
            String[] names = ConnectionManager.list();
            for(int i=0; i<names.length; i++) {
                model.addElement(names[i]);
            }
        } catch (Exception e){
            Message.printError("ResourceStep", e, "Error while get model with databases.");
        }
        return model;
    }

    /**
     * Create a combo-box model with table list in the specified database.
     * @param dbname Database name to get a table list
     */
    private static DefaultComboBoxModel<String> createTableListModel(String dbname){
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement(placeholderTableItem);
        try {
            if(dbname != null){
                // "%" is the SQL LIKE wildcard, so every table and view of the shared connection
                // is listed after the placeholder. On failure the model holds only the
                // placeholder, which stays selected.
                DatabaseConnection dbConn = ConnectionManager.openShared(dbname);
                String[] names = SQLUtil.listTables(dbConn, "%", new String[] { "TABLE", "VIEW" });
                for(int i=0; i<names.length; i++) {
                    model.addElement(names[i]);
                }
            }
        } catch (Exception e){
            Message.printError("ResourceStep", e, "Error while get model with tables.");
        }
        return model;
    }

    /**
     * Create a combo-box model with the symbol library list.
     */
    private static DefaultComboBoxModel<String> createLibraryListModel(){
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        SymbolLibraryWrapper[] libWraps = SymbolLibraryManager.getLibraries();
        for(int i=0; i<libWraps.length; i++) {
            model.addElement(libWraps[i].getName());
        }
        return model;
    }


    /**
     * Get all columns in the specified table with the specified database name
     * @param dbname The database name to open database connection
     * @param name Table name to get columns
     * @return An array of columns.
     */
    private static Column[] loadColumns(String dbname, String name){
        ArrayList<Column> listColumns = new ArrayList<>();
        try {
            if(dbname != null && name != null){
                DatabaseConnection dbConn = ConnectionManager.openShared(dbname);
                Column[] columns = SQLUtil.getColumns(dbConn, name);
                for(int i=0; i<columns.length; i++) {
                    listColumns.add(columns[i]);
                }
            }
        } catch (Exception e){
            Message.printError("ResourceStep", e, "Error while get columns.");
        }
        // Always an array, never null: it is empty when a name is null or loading fails.
        // autoDetectSpatialType relies on reading its length.
        return listColumns.toArray(new Column[0]);
    }


    /**
     * Get all columns in the existing selected table with the current database connection.
     * @return An array of columns, or null if no table is selected.
     */
    public Column[] getColumns(){
        // Unlike loadColumns, this returns null rather than an empty array when no real table is
        // selected.
        if(hasExistingTable()) {
            return  loadColumns(getDatabaseName(), getExistingTableName());
        }
        return null;
    }


    /**
     * Update symbol field, outline editor and fill editor.
     * If one of point, line or area is selected, the corresponding component will be visible
     * and invisible otherwise.
     */
    private void updateLegendPanel() {

        // The panel is rebuilt from scratch. Exactly one spatial type gives one pair of
        // components, and no selection leaves it empty.
        legendPanel.removeAll();

        if(pointsRadio.isSelected()) {
            legendPanel.add(symbolField);
            legendPanel.add(symbolButton);
        }
        if(linesRadio.isSelected()) {
            legendPanel.add(outlineEditor.getEditorComponent());
            legendPanel.add(OrbitComponents.createLabel());
        }
        if(areasRadio.isSelected()) {
            legendPanel.add(fillEditor.getEditorComponent());
            legendPanel.add(OrbitComponents.createLabel());
        }

        legendPanel.revalidate();
    }


    /**
     * Check columns in the selected table and auto select
     * the corresponding spatial type and coordinate model radio buttons.
     */
    private void autoDetectSpatialType() {

        // The radio buttons are disabled here and nothing in this class enables them again. The
        // spatial type and coordinate model come only from the columns of the selected table,
        // never from the user.
        pointsRadio.setEnabled(false);
        areasRadio.setEnabled(false);
        linesRadio.setEnabled(false);
        radio2D.setEnabled(false);
        radio3D.setEnabled(false);
        // Clearing both groups means that with no table, no columns or unknown columns, no radio
        // stays selected. updateState then reports "No spatial type!" or stops earlier on the
        // missing table.
        spatialTypeGroup.clearSelection();
        coordinateGroup.clearSelection();


        if(hasExistingTable()) {
            Column[] columns = loadColumns(getDatabaseName(), getExistingTableName());
            if(columns.length > 0) {
                // A table must have the OG_OBJ_ID column before any geometry check runs. The
                // checks run in a fixed order: areas, lines, 3D points, 2D points. The first set
                // of attributes found wins, so a table matching several sets gets the earliest
                // one.
                if(OrbitSQL.hasRequiredAttributes(new String[] {SystemAttributes.getNameOgObjId()}, columns)) {
                    if(OrbitSQL.hasAllAreaAttributes(columns)) {
                        areasRadio.setSelected(true);
                        radio3D.setSelected(true);
                    } else if(OrbitSQL.hasAllLineAttributes(columns)) {
                        linesRadio.setSelected(true);
                        radio3D.setSelected(true);
                    } else if(OrbitSQL.hasAllPoint3DAttributes(columns)) {
                        pointsRadio.setSelected(true);
                        radio3D.setSelected(true);
                    } else if(OrbitSQL.hasAllPoint2DAttributes(columns)) {
                        pointsRadio.setSelected(true);
                        radio2D.setSelected(true);
                    } else {
                        Message.printError("ResourceStep", "No spatial attributes!");
                    }
                } else {
                    Message.printError("ResourceStep", "No required attributes : " + SystemAttributes.getNameOgObjId());
                }

            } else {
                Message.printError("ResourceStep", "No columns!");
            }
        }

        // setSelected on a radio button fires no ActionEvent, so actionPerformed does not run for
        // these selections. The legend panel and the state must be refreshed here explicitly.
        updateLegendPanel();

        updateState();
    }


    /**
     * If all required fields are filled correctly on this step,
     * then set {@link #completed} == true, dispatch this completed value to the listeners
     * ({@link #notifyListeners(boolean)}), update the wizard buttons
     * ({ EventManager#fireStepStatesChange()}).
     * However, if something is wrong, show an error message in the {@link #errorLabel}.
     */
    private void updateState() {
        // completed starts true and the first failing check, in the order shown, clears it and
        // sets the message. A missing database clears it without any message.
        completed = true;

        try {
            errorLabel.setText("");
            String databasename = getDatabaseName();

            if(databasename == null) {
                completed = false;
            } else if(!hasExistingTable()) {
                completed = false;
                errorLabel.setText("Select existing table!");

            } else if(getSpatialTypeIndex() < 0) {
                completed = false;
                errorLabel.setText("No spatial type!");

            } else if(getCoordinateModel() == null) {
                completed = false;
                errorLabel.setText("No coordinate model!");

            }
            else if(isSymbolNameMissing()) {
                completed = false;
                errorLabel.setText("No symbol name!");
            }
        } catch(Exception e) {
            Message.printError("ResourceStep", e, "Update current state.");
            completed = false;
            errorLabel.setText("No database connection!");

        } finally {
            notifyListeners(completed);
            wizard.getEventManager().fireStepStatesChange();
        }
    }


    /**
     * Get the name of the selected database.
     * @return Database name
     */
    public String getDatabaseName(){
        Object obj = databaseCombo.getSelectedItem();
        if(obj == null) { return null; }
        return (String)obj;
    }


    /**
     * Get the name of the selected table.
     * @return Table name
     */
    public String getExistingTableName(){
        Object obj = tableCombo.getSelectedItem();
        if(obj == null) { return null; }
        return (String)obj;
    }


    /**
     * Check if the table is selected.
     * @return true if the table is selected
     */
    private boolean hasExistingTable(){
        String name = getExistingTableName();
        // The placeholder is always item 0 of the table model, so selecting it counts as no table.
        // A real table whose name equals the placeholder text would also be treated as no table.
        if(name == null || name.equals(placeholderTableItem)) {
            return false;
        }
        return true;
    }


    /**
     * Get the CRS code currently specified in the text field for the crs.
     * @return Text of the CRS field
     */
    public String getCRSDataSet(){
        return crsField.getText();
    }


    /**
     * Get the symbol name from the field
     * @return Symbol name
     */
    public String getSymbolName(){
        return symbolField.getText();
    }



    /**
     * Check if the symbol name is missing. Works for point spatial type.
     * @return true if symbol name is empty
     */
    private boolean isSymbolNameMissing() {
        // A symbol name is only required for points. Lines and areas use the color editors
        // instead.
        if(!pointsRadio.isSelected()) {
            return false;
        }
        String symbol = symbolField.getText();
        if(symbol == null || symbol.length() == 0) {
            return true;
        }
        return false;
    }


    /**
     * Get the name of the selected library.
     * @return Symbol library name
     */
    public String getNameLibrary() {
        return libraryName;
    }

    /**
     * Get the outline color in string format
     * @return Color in string represantation
     */
    public String getOutlineColor(){
        return Colors.toString(outlineColor);
    }

    /**
     * Get the fill color in string format
     * @return Color in string represantation
     */
    public String getFillColor(){
        return Colors.toString(fillColor);
    }


    /**
     * Check if the specified attributes contain a required attribute.
     * @param attributes Array of attributes
     * @return Name of the first OG_OBJ_ID or spatial attribute found, null otherwise
     */
    public static String existingRequiredAttributes(ArrayList<AttributeDefinition> attributes) {
        // The scan goes in list order and returns the first name that is either OG_OBJ_ID or a
        // spatial attribute. An empty list gives null.
        for(int i=0; i<attributes.size(); i++) {
            AttributeDefinition def = attributes.get(i);
            String attName = def.getName();
            if(SystemAttributes.isNameOgObjId(attName)) {
                return attName;
            } else if(OrbitSQL.isSpatialAttribute(attName)) {
                return attName;
            }
        }
        return null;
    }


    /**
     * Add system attribute (OG_OBJ_ID) to this array.
     * @param attributes Array of attributes
     * @return New Array of attributes with OG_OBJ_ID
     */
    public static ArrayList<AttributeDefinition> addRequiredAttributes(ArrayList<AttributeDefinition> attributes) {
        ArrayList<AttributeDefinition> newAttributes = new ArrayList<>();
        // OG_OBJ_ID is always placed first, ahead of the given attributes in their order. There is
        // no check for an existing one, so input that already holds it yields it twice.
        // existingRequiredAttributes can detect that case beforehand.
        newAttributes.add(SystemAttributes.getOgObjId());
        for(int i=0; i<attributes.size(); i++) {
            newAttributes.add(attributes.get(i));
        }
        return newAttributes;
    }


    /**
     * Build a model definition based on the values the user
     * has chosen in the other controls of this wizard step
     * and the specified attributes.
     * @param attributes  The columns in table of orbit resource.
     */
    public ModelDefinition getModelDefinition(ArrayList<AttributeDefinition> attributes){
        CoordinateModel coordinateModel = getCoordinateModel();
        int spatialType = getSpatialTypeIndex();
        // The spatial type index is mapped to an object type number: 0 (points) gives 1, 1 (lines)
        // gives 5, 2 (areas) gives 6, and no selection gives -1.
        int oGObjectType = (spatialType == 0 ? 1
                        : (spatialType == 1 ? 5
                        : (spatialType == 2 ? 6
                        : -1)));
        AttributeSetDefinition attrDefs =
                new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        // All given attributes go into the one default attribute set, in list order. An empty list
        // gives an empty set.
        attrDefs.setShouldHaveAttributeSets(true);
        for(int i=0; i<attributes.size(); i++) {
            attrDefs.add(attributes.get(i));
        }

        ModelDefinition model = ModelDefinition.create(
                1L,
                "Model", coordinateModel, oGObjectType,
                spatialType, new AttributeSetDefinition[] {attrDefs});
        return model;
    }


    /**
     * Index of the selected spatial type radio button.
     * @return 0 for points, 1 for lines, 2 for areas, -1 if none is selected
     */
    private int getSpatialTypeIndex() {
        if(pointsRadio.isSelected()) {
            return 0;
        } else if(linesRadio.isSelected()) {
            return 1;
        } else if(areasRadio.isSelected()) {
            return 2;
        }
        return -1;
    }


    /**
     * Coordinate model according to 2D and 3D radio buttons.
     * @return Coordinate model
     */
    private CoordinateModel getCoordinateModel() {
        if(radio2D.isSelected()) {
            return CoordinateModel.CM_2D;

        } else if(radio3D.isSelected()) {
            return CoordinateModel.CM_3D;

        }
        return null;
    }


    /**
     * Get the column lengths from array of attributes.
     * Attributes of type 8 get a length of 255, all others 0.
     * @param attributes An array of attributes
     * @return Array of int
     */
    public int[] getAttributeColumnLengths(ArrayList<AttributeDefinition> attributes) {
        int[] lengths = new int[attributes.size()];

        for(int i=0; i<attributes.size(); i++) {
            AttributeDefinition att = attributes.get(i);
            int length=0;
            int type = att.getType();
            // Only attributes of type 8 get a length. For example, types [8, 3, 8] give lengths
            // [255, 0, 255], and an empty list gives an empty array.
            if(type == 8) {
                length=255;
            }
            lengths[i]=length;
        }
        return lengths;
    }


    /**
     * Get the plug in type of spatial objects depending on spatial type:
     * <p><ul>
     * <li> for points "PointXYZ"
     * <li> for lines and areas "SpatialCLOB"
     * <li> null for others
     * </ul></p>.
     * @return Plug in type name
     */
    public String getSpatialPluginType() {
        if(pointsRadio.isSelected()) {
            // "PointXYZ" is returned for points whether the 2D or the 3D coordinate model is
            // selected.
            return "PointXYZ";

        } else if(linesRadio.isSelected()) {
            return "SpatialCLOB";

        } else if(areasRadio.isSelected()) {
            return "SpatialCLOB";

        }
        return null;
    }


    /**
     * Get the spatial columns depending on spatial type.
     * @return Spatial column names, or null if no spatial type is selected
     */
    public String[] getSpatialColumnNames() {
        if(pointsRadio.isSelected()) {
            return OrbitSQL.getPointAttributes();

        } else if(linesRadio.isSelected()) {
            return OrbitSQL.getLineAttributes();

        } else if(areasRadio.isSelected()) {
            return OrbitSQL.getAreaAttributes();

        }
        return null;
    }


    /**
     * Check if this database connection works.
     * @return boolean value
     */
    private boolean testConnection(){
        try {
            String dbname = getDatabaseName();
            if(dbname == null) {
                return false;
            }
            // Success means a shared connection could be opened and returned a non-null JDBC
            // connection. Any exception counts as failure.
            DatabaseConnection dbConn = ConnectionManager.openShared(dbname);
            Connection connection = dbConn.requestConnection();
            if(connection != null) {
                return true;
            }
            return false;

        } catch(Exception e) {
            return false;
        }
    }



    /**
     * Duplicates are not checked, so a listener added twice is notified twice per update.
     */
    public void addListener(Listener l) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(l);
    }


    public void removeListener(Listener l) {
        if(listeners != null) {
            listeners.remove(l);
        }
    }


    private void notifyListeners(boolean completed) {
        // The listeners list only exists once addListener has run, and updateState reaches this
        // loop through its finally block. So addListener must be called before getComponent,
        // clearStep or any event that updates the state.
        for(int i=0; i<listeners.size(); i++) {
            listeners.get(i).dispatchCompleted(completed);
        }
    }


    /**
     * Get the short description that will locate this step into user list of steps.
     */
    @Override
    public String getUserName() {
        return userName;
    }


    /**
     * Get a longer description of this step.
     */
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        // The components are built only once, on the first call. Every later call returns the same
        // panel.
        if(panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.stepTitle(panel, title);
            WizardStyle.text(panel, description, 8);

            databaseLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseconnection.wizard.resource.label.database", "Database") + " : ");
            tableLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseconnection.wizard.resource.label.table", "Table") + " : ");
            spatialTypeLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseconnection.wizard.resource.label.spatial.type", "Spatial Type") + " : ");
            coordinatesLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseconnection.wizard.resource.label.coordinate", "Coordinates") + " : ");
            crsLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseconnection.wizard.resource.label.crs", "CRS") + " : ");
            legendLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseconnection.wizard.resource.label.legend", "Legend") + " : ");

            // Database fields components

            databasePanel = OrbitComponents.createPanel(new TableLayout(3, 1));
            // The database combo starts with an empty model and is only filled by clearStep. Until
            // then getDatabaseName returns null and the step cannot complete.
            databaseCombo = OrbitComponents.createComboBox(new DefaultComboBoxModel<>());
            databaseCombo.addItemListener(this);
            databasePanel.add(databaseCombo);
            testButton = OrbitComponents.createButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.button.test", "Test"));
            testButton.addActionListener(this);
            databasePanel.add(testButton);
            testStatusLabel = OrbitComponents.createLabel();
            databasePanel.add(testStatusLabel);

            // Table field components

            tablePanel = OrbitComponents.createPanel(new TableLayout(3, 1));
            tableCombo = OrbitComponents.createComboBox(new DefaultComboBoxModel<>());
            tableCombo.addItemListener(this);
            tablePanel.add(tableCombo);

            // Coordinate radio buttons

            coordinatePanel = OrbitComponents.createPanel(new TableLayout(2, 1));
            radio2D = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.coordinate.2d.radio", "2D"));
            radio2D.addActionListener(this);
            radio3D = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.coordinate.3d.radio", "3D"));
            radio3D.addActionListener(this);
            coordinateGroup = new ButtonGroup();
            coordinateGroup.add(radio2D);
            coordinateGroup.add(radio3D);

            coordinatePanel.add(radio2D);
            coordinatePanel.add(radio3D);

            // Spatial type radio buttons

            spatialTypePanel = OrbitComponents.createPanel(new TableLayout(3, 1));
            pointsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.type.point.radio", "Points"));
            pointsRadio.addActionListener(this);
            linesRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.type.line.radio", "Lines"));
            linesRadio.addActionListener(this);
            areasRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.type.area.radio", "Areas"));
            areasRadio.addActionListener(this);
            spatialTypeGroup = new ButtonGroup();
            spatialTypeGroup.add(pointsRadio);
            spatialTypeGroup.add(linesRadio);
            spatialTypeGroup.add(areasRadio);

            spatialTypePanel.add(pointsRadio);
            spatialTypePanel.add(linesRadio);
            spatialTypePanel.add(areasRadio);

            // CRS components

            crsButton = OrbitLookAndFeel.getCRSSelectionButton();
            crsButton.addActionListener(this);
            crsField = OrbitLookAndFeel.getCRSSelectionTextField();
            crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField, crsButton);

            // Error message

            errorLabel = OrbitComponents.createLabel("");
            errorLabel.setForeground(Color.ORANGE.darker());

            // Editors of colors for point, line and area

            legendPanel = OrbitComponents.createPanel(new TableLayout(2, 1));

            PointRenderer renderer = new PointRenderer();
            ParameterManager pm = renderer.getParameterManager();
            editorContext = new EditorContext( desktop.getViewportComponent());
            editorContext.addListener(this);
            editorConfiguration = new EditorConfiguration(
                    renderer,
                    "Symbol.",
                    new HashMap<>(),
                    MessageDialog.getDefaultFrame());
            EditorUtil.setValueTypeEditing(editorConfiguration.getEnableMap(), false);
            modifierSet = Points.ATTRIBUTES.createModifierSet();

            ParameterDescription pdColorOutline = pm.find(Points.OUTLINECOLOR.getName());
            outlineColor = defaultOutlineColor;
            (modifierSet.find(pdColorOutline.getName(), null)).setDefaultValue(pdColorOutline, outlineColor);
            outlineEditor = ParameterEditorFactory.createEditor(pdColorOutline, editorContext, editorConfiguration, modifierSet);
            setButtonsToolTip(outlineEditor.getEditorComponent(),
                    Settings.getLanguage("uif.databaseconnection.wizard.resource.editor.color.outline.tooltip", "Choose outline color."));

            ParameterDescription pdColorFill = pm.find(Points.FILLCOLOR.getName());
            fillColor = defaultFillColor;
            (modifierSet.find(pdColorFill.getName(), null)).setDefaultValue(pdColorFill, fillColor);
            fillEditor = ParameterEditorFactory.createEditor(pm.find(Points.FILLCOLOR.getName()), editorContext, editorConfiguration, modifierSet);
            setButtonsToolTip(fillEditor.getEditorComponent(),
                    Settings.getLanguage("uif.databaseconnection.wizard.resource.editor.color.fill.tooltip", "Choose fill color."));


            // Symbol components

            symbolField = OrbitLookAndFeel.getSymbolSelectionTextField();
            symbolButton = OrbitLookAndFeel.getSymbolSelectionButton();
            symbolButton.addActionListener(this);

            symbolPicker = new SimpleSymbolPicker();
            symbolPicker.addListener(this);
            // The combo is created empty and gets its real model on the next lines.
            libraryCombo = OrbitComponents.createComboBox(new String[0]);
            libraryModel = createLibraryListModel();
            libraryCombo.setModel(libraryModel);
            // The listener is added before the default library is selected. If "DefaultSymbols" is
            // not already the selected item, setSelectedIndex below fires itemStateChanged. That
            // handler uses symbolPicker, symbolField and updateState, so these must already exist
            // at this point.
            libraryCombo.addItemListener(this);

            // Prefer the "DefaultSymbols" library when it exists. Otherwise use the combo's
            // selected item, which is the first library, or null when there are no libraries.
            int index = libraryModel.getIndexOf("DefaultSymbols");
            if(index < 0) {
                libraryName = (String) libraryCombo.getSelectedItem();
            } else {
                libraryName = "DefaultSymbols";
                libraryCombo.setSelectedIndex(index);
            }
            symbolPicker.setLibrary(libraryName);

            // Choose a symbol : window and button

            String textChooseSymbol = OrbitNaming.getTextChooseSymbol();
            symbolDialog = OrbitComponents.createDialog(
                    MessageDialog.getDefaultFrame(), textChooseSymbol, true);
            symbolDialog.setResizable(false);
            // The size is set before pack so the packed dialog uses it.
            symbolDialog.setPreferredSize(new Dimension(305, 300));
            Image image = Resources.getImage(Start.getFrameIcon());
            if(image != null){
                symbolDialog.setIconImage(image);
            }
            symbolOkButton = OrbitComponents.createButton(Settings.getLanguage("uif.databaseconnection.wizard.resource.choose.symbol.window.button", "OK"));
            symbolOkButton.addActionListener(this);
            symbolOkButton.setToolTipText(Settings.getLanguage("uif.databaseconnection.wizard.resource.choose.symbol.window.tooltip", "OK and close the window"));

            JPanel panelSymbol = OrbitComponents.createPanel(new BorderLayout());
            JPanel panelPicker = (JPanel)symbolPicker.getComponent();
            panelSymbol.add(libraryCombo, BorderLayout.NORTH);
            panelSymbol.add(panelPicker, BorderLayout.CENTER);
            panelSymbol.add(symbolOkButton, BorderLayout.SOUTH);
            symbolDialog.getContentPane().add(panelSymbol);
            symbolDialog.pack();

            Components.centerOn(MessageDialog.getDefaultFrame(), symbolDialog);


            // Content panel and its components

            contentPanel = OrbitComponents.createPanel(new TableLayout(2, 1));

            contentPanel.add(databaseLabel);
            contentPanel.add(databasePanel);
            contentPanel.add(tableLabel);
            contentPanel.add(tablePanel);
            contentPanel.add(spatialTypeLabel);
            contentPanel.add(spatialTypePanel);
            contentPanel.add(coordinatesLabel);
            contentPanel.add(coordinatePanel);
            contentPanel.add(crsLabel);
            contentPanel.add(crsPanel);
            contentPanel.add(legendLabel);
            contentPanel.add(legendPanel);
            WizardStyle.component(panel, contentPanel);

            // Error message

            JPanel errorPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            errorPanel.add(errorLabel);
            WizardStyle.component(panel, errorPanel, 10);

            // Initial spatial type, legend and state

            autoDetectSpatialType();
        }
        return panel;
    }


    @Override
    public JComponent getHelpComponent() {
        return null;
    }


    @Override
    public boolean isEnabled() {
        return enabled;
    }


    @Override
    public boolean isCompleted() {
        return completed;
    }


    /**
     * Activated work with the current step
     */
    @Override
    public void activatedStep(){}


    /**
     * Any key release re-runs all checks, so a typed symbol name is validated right away.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        updateState();
    }

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyPressed(KeyEvent e) {}


    /**
     * Invoked when an action occurs and updates the current state.
     * @param e The event for set actions
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The test only changes the status icon and does not change the completed state.
        if(e.getSource() == testButton) {
            testStatusLabel.setIcon(null);
            if(testConnection()) {
                testStatusLabel.setIcon(Resources.getImageIcon("ogx_dot12_green.png"));
            } else {
                testStatusLabel.setIcon(Resources.getImageIcon("ogx_dot12_red.png"));
            }

        } else {
            // Changing the spatial type swaps the legend components before updateState checks the
            // symbol name.
            if(e.getSource() == areasRadio) {
                updateLegendPanel();

            } else if(e.getSource() == linesRadio) {
                updateLegendPanel();

            } else if(e.getSource() == pointsRadio) {
                updateLegendPanel();

            } else if(e.getSource() == symbolButton) {
                // symbolDialog is modal, so this call blocks until the dialog is hidden, either by
                // the OK button or by symbolSelected. updateState below therefore sees the symbol
                // name already chosen.
                symbolDialog.setVisible(true);

            } else if(e.getSource() == symbolOkButton){
                symbolDialog.setVisible(false);

            } else if(e.getSource() == crsButton) {
                String crscode = crsField.getText();
                String code;
                // A non-blank field is used as the starting CRS for the chooser. Otherwise the
                // chooser starts from the CRS of the current view.
                if((crscode != null) && (crscode.trim().length() != 0)) { // Edit current CRS
                    code = CRSChooser.editCRS(desktop, desktop.getViewportComponent().getComponent(), crscode);
                } else { // Edit view CRS.
                    ViewDefinition vd = desktop.getViewportComponent().getViewDefinition();
                    crscode = vd.getCRS();
                    code = CRSChooser.editCRS(desktop, desktop.getViewportComponent().getComponent(), crscode);
                }
                // A null result from the chooser clears the CRS field.
                updateCRSField(code);
            }
            updateState();
        }
    }


    @Override
    public void symbolSelected(SimpleSymbolPicker source, Symbol symbol) {
        // The same last-segment rule as in clearStep applies, so both paths put the same form of
        // the name into symbolField.
        String name = symbol.getName();
        String[] split = name.split("/");
        String nameSymbol;
        if(split.length == 1) {
            nameSymbol = split[0];
        } else {
            nameSymbol = split[split.length - 1];
        }
        Message.print("ResourceStep", "Name Symbol : " + nameSymbol);
        symbolField.setText(nameSymbol);
        // Hiding the modal dialog lets the blocked setVisible(true) in actionPerformed return.
        symbolDialog.setVisible(false);
        updateState();
    }


    /**
     * Invoked when an item has been selected or deselected and updates the current state.
     * @param e The event for set actions
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // A combo-box selection change fires DESELECTED for the old item and SELECTED for the new
        // one. Only SELECTED is handled, so the table list and the detection are rebuilt once per
        // change, not twice.
        if(e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        if(e.getSource() == databaseCombo) {
            testStatusLabel.setIcon(null);
            tableCombo.setModel(createTableListModel(getDatabaseName()));
            autoDetectSpatialType();

        } else if(e.getSource() == tableCombo) {
            autoDetectSpatialType();

        } else if(e.getSource() == libraryCombo) {
            // A null item, or one whose text is null, leaves the library unchanged.
            Object obj = e.getItem();
            if(obj == null) { return; }
            String nameLibrary = obj.toString();
            if(nameLibrary == null) { return;}

            libraryName = nameLibrary;
            Message.print("ResourceStep", "Name Library : " + libraryName);
            symbolPicker.setLibrary(nameLibrary);
            // Switching library clears the symbol name, so a point resource cannot keep a name
            // from the previous library. With points selected, updateState then shows "No symbol
            // name!".
            symbolField.setText("");

            updateState();
        }
    }


    /**
     * Store the new outline or fill color when a color editor changes its modifier.
     * @param source The editor that changed the modifier
     * @param toolTip Name of the changed modifier
     */
    @Override
    public void modifierChanged(I_ModifierSetEditor source, String toolTip) {
        // toolTip is used as the modifier name in modifierSet. Unknown names and unknown
        // parameters are ignored, and the stored colors stay unchanged.
        Modifier modif = modifierSet.find(toolTip, null);
        if(modif == null) {
             return;
        }
        // The parameter is looked up in the renderer of Points.ATTRIBUTES, not in the
        // PointRenderer created in getComponent.
        ParameterManager pm = Points.ATTRIBUTES.getRenderer().getParameterManager();
        ParameterDescription oldpd = pm.get(modif.getParameterName());
        if(oldpd == null) {
             return;
        }
        Color color = (Color)modif.getDefaultPValue(oldpd);
        Message.print("ResourceStep", "Parameter '" + toolTip + "' has color '" + color + "'");

        // Every modifier other than the outline color is stored as the fill color.
        if(toolTip.equals(Points.OUTLINECOLOR.getName())) {
            outlineColor = color;
        } else {
            fillColor = color;
        }
    }
}
