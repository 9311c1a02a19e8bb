/*
 * Shows the attributes of one inventory object as field/value rows in two JTables that share one
 * table model, and writes edited values back to the object's table row through the client.
 * toonInventaris must run first, because it sets the theme, object id, table name, data set and
 * attribute set definition that every later write and lookup uses. Each write also stores the
 * last-modified date and user. After a write, the object inspector selection, the panorama viewers
 * and the data set's change listeners are refreshed in that order. updateFunctionColumns
 * recomputes expression-based columns and writes only the values that changed, while the mouse and
 * key handlers give url cells a hand cursor and hyperlink activation and move keyboard focus
 * between the table and the map.
 */
package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.detection.detector.function.DetectorAttributeFunction;
import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.objectinspector.function.MemorizeAttributeFunction;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunctionLibrary;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfo;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Serves as the listener for its own focus action, for the second table's keys and for mouse
 * events on both tables, and it passes itself to the table models, renderers and editors it
 * creates.
 */
public final class UpdatePanel
  implements ToolAction.Listener, KeyListener, MouseListener, MouseMotionListener
{
  /**
   * Resolved from the theme's data set in toonInventaris; every write goes to this table, keyed by
   * theme and objectId.
   */
  private String tableName;
  /**
   * Names of the required attributes in attribute-set order; position i here is also position i in
   * attributeValues, so the two arrays must stay aligned.
   */
  private String[] columnNames;
  /**
   * Header-only model with no attribute set definition, shown while no object is loaded or while a
   * new one is being built.
   */
  private UpdateTableModel emptyModel;
  /**
   * Filled model for the current object, installed in both tables so they always show the same
   * rows; it stays null until the first complete load, and setFocusFirsRow checks for that.
   */
  private UpdateTableModel model;
  private JTable firstTable;
  private JTable secondTable;
  private JPanel firstPanel;
  private JPanel secondPanel;
  private InventorySuiteClient client;
  /**
   * Values fetched for the current object; element i belongs to columnNames[i].
   */
  private Object[] attributeValues;
  private String theme;
  private String objectId;
  private I_DataSet dataSet;
  private ModelDefinition modelDefinition;
  private AttributeSetDefinition attributeSetDefinition;
  /**
   * Editors are created on the first load and set back to null only when the panel is cleared with
   * a null theme, so the next load then builds them for the current data set.
   */
  private AttributeEditor firstEditor;
  private AttributeEditor secondEditor;
  /**
   * Registered with the client's keyboard manager; when it fires, actionPerformed moves focus to
   * the first value cell.
   */
  private ToolAction focusAction;

  /**
   * Builds both tables with the same settings: selection mode 0 (single selection), cell
   * selection, row height 18, a shared renderer type and this panel as mouse listener. Only the
   * second table also gets key handling and the memorize toolbar.
   */
  public UpdatePanel(InventorySuiteClient inventorySuiteClient)
  {
    this.client = inventorySuiteClient;
    this.focusAction = ToolActionFactory.create("", "inventarisatie_suite.tab.data.combobox.action", "Start editing", "", this);
    this.client.addActionToKeyboardManager(this.focusAction);

    // Localized labels for the field and value columns, with Dutch fallback texts.
    String[] headers = { Settings.getLanguage("inventarisatie_suite.tab.data.field", "Veld"), Settings.getLanguage("inventarisatie_suite.tab.data.value", "Waarde") };

    this.emptyModel = new UpdateTableModel(this, headers, null);

    this.firstTable = OrbitComponents.createTable(this.emptyModel);
    this.firstTable.setRowHeight(18);
    this.firstTable.setSelectionMode(0);
    this.firstTable.setCellSelectionEnabled(true);
    this.firstTable.addMouseMotionListener(this);
    this.firstTable.addMouseListener(this);
    this.firstTable.setDefaultRenderer(Object.class, new UpdateCellRenderer(this));
    this.firstPanel = OrbitComponents.createPanel(new BorderLayout());

    this.firstPanel.add(OrbitComponents.createScrollPane(this.firstTable), "Center");
    headers = new String[] { Settings.getLanguage("inventarisatie_suite.tab.data.field", "Veld"), Settings.getLanguage("inventarisatie_suite.tab.data.value", "Waarde") };

    this.emptyModel = new UpdateTableModel(this, headers, null);

    this.secondTable = OrbitComponents.createTable(this.emptyModel);
    this.secondTable.addKeyListener(this);
    this.secondTable.setRowHeight(18);
    this.secondTable.setSelectionMode(0);
    this.secondTable.setCellSelectionEnabled(true);
    this.secondTable.addMouseMotionListener(this);
    this.secondTable.addMouseListener(this);
    this.secondTable.setDefaultRenderer(Object.class, new UpdateCellRenderer(this));
    this.secondPanel = OrbitComponents.createPanel(new BorderLayout());

    this.secondPanel.add(OrbitComponents.createScrollPane(this.secondTable), "Center");

    // The toolbar exists only when the edit function group is installed; otherwise the second
    // panel holds just the table.
    OToolBar memorizeToolBar = getMemorizeToolbar();
    if (memorizeToolBar != null)
      this.secondPanel.add(memorizeToolBar, "North");
  }

  /**
   * Looks up the edit function group by name and, if it is present, marks the required attributes
   * as not editable for memorizing before returning that function's toolbar; returns null when the
   * group is absent.
   */
  public OToolBar getMemorizeToolbar()
  {
    OToolBar toolBar = null;

    ViewportFunctionGroup functionGroup = this.client.getDesktop().getViewportFunctionManager().findFunctionGroup("EditACFunctionGroup");
    if (functionGroup != null)
    {
      EditACFunctionGroup editGroup = (EditACFunctionGroup)functionGroup;

      MemorizeAttributeFunction memorizeFunction = editGroup.getMemorizeAttributeFunction();
      memorizeFunction.setListNotEditableAttributes(RequiredAttributes.REQUIRED_ATTRIBUTES);

      toolBar = memorizeFunction.getMemorizeToolbar();
    }
    return toolBar;
  }

  public JComponent getComponent()
  {
    return this.firstPanel;
  }

  public JComponent getPanel2()
  {
    return this.secondPanel;
  }

  public InventorySuiteClient getInventarisatieSuiteClient()
  {
    return this.client;
  }

  /**
   * Clearing the object id and then setting it again makes the client reload the same object,
   * after which the map is repainted.
   */
  public void refreshView(boolean flag)
  {
    this.client.setObjectId(null, flag);
    this.client.setObjectId(this.objectId, flag);
    this.client.repaintMap();
  }

  /**
   * Case-insensitive linear search, so 'status' matches a column named 'STATUS'; when nothing
   * matches, it logs the miss and returns -1.
   */
  public int indexOf(String columnName)
    throws Exception
  {
    for (int i = 0; i < this.columnNames.length; i++)
    {
      if (this.columnNames[i].equalsIgnoreCase(columnName))
      {
        return i;
      }
    }
    Message.print("UpdatePanel", "Column '" + columnName + "' not found in table.");
    return -1;
  }

  /**
   * Counts the required columns from the last load, so it depends on toonInventaris having set
   * columnNames.
   */
  public int getAantalwaarden()
  {
    return this.columnNames.length;
  }

  public String[] getKolomNamen()
  {
    return this.columnNames;
  }

  /**
   * Loads one object into both tables: it resolves the data set and table from the theme, keeps
   * only the required attributes, fetches their values and labels each row with the attribute's
   * user name. A null theme clears the panel. Every early return leaves both tables on the empty
   * model, and exceptions are logged, not thrown.
   */
  public void toonInventaris(String themeName, String id, boolean requestFocus)
  {
    try {
      Message.print("UpdatePanel", "Show inventory-object with theme '" + themeName + "' and id '" + id + "'");

      if (themeName == null) {
        this.firstEditor = null;
        this.secondEditor = null;
        this.firstTable.setModel(this.emptyModel);
        this.secondTable.setModel(this.emptyModel);
        this.firstTable.repaint();
        this.secondTable.repaint();
        return;
      }

      // Both tables show the empty model until the new one is complete, so an aborted load does
      // not leave the previous object's rows visible.
      this.firstTable.setModel(this.emptyModel);
      this.secondTable.setModel(this.emptyModel);
      this.theme = themeName;
      this.objectId = id;

      String dataSetName = this.client.getDataSetNameByTheme(this.theme);
      this.tableName = this.client.getTableNameByDataSetName(dataSetName);
      this.dataSet = this.client.getDesktop().getOrbitClient().findDataSet(dataSetName);
      if (this.dataSet == null) {
        return;
      }

      Message.print("UpdatePanel", "Dataset = " + this.dataSet.getDataSetName());

      // Only the first attribute set of the model definition is used, and its attribute order
      // decides the row order.
      this.modelDefinition = this.dataSet.getModelDefinition(InventorySuiteClient.ATTRIBUTESET_ID);
      this.attributeSetDefinition = this.modelDefinition.getAttributeSet(0);

      AttributeDefinition[] definitions = new AttributeDefinition[this.attributeSetDefinition.size()];
      for (int i = 0; i < this.attributeSetDefinition.size(); i++) {
        definitions[i] = this.attributeSetDefinition.get(i);
      }

      Message.print("UpdatePanel", "Number of attribute definitions : " + definitions.length);

      // Keeps only the attributes the client reports as required; for definitions [A, B, C] with B
      // and C required, columnNames becomes [B, C].
      ArrayList requiredNames = new ArrayList();
      for (int i = 0; i < definitions.length; i++) {
        AttributeDefinition definition = definitions[i];
        String name = definition.getName();
        if (InventorySuiteClient.isRequiredAttribute(name)) {
          requiredNames.add(name);
        }
      }

      this.columnNames = ((String[])requiredNames.toArray(new String[0]));

      Message.print("UpdatePanel", "Number of columnnames :  " + this.columnNames.length);

      if (this.columnNames.length == 0)
      {
        return;
      }

      Message.print("UpdatePanel", "Get attribute-rows for tabel " + this.tableName);
      // Fetches the values for all of columnNames in one call; a null result ends the load with
      // the tables left empty.
      this.attributeValues = this.client.getAttributenRij(this.tableName, this.theme, this.objectId, this.columnNames);

      if (this.attributeValues == null) {
        return;
      }
      Message.print("UpdatePanel", "Number of objects for attribute-rows : " + this.attributeValues.length);

      String[] headers = new String[] { Settings.getLanguage("inventarisatie_suite.tab.data.field", "Veld"), Settings.getLanguage("inventarisatie_suite.tab.data.value", "Waarde") };

      this.model = new UpdateTableModel(this, headers, this.attributeSetDefinition);

      // Each definition that matches a column adds a row whose value is the fetched value turned
      // into text by string concatenation. For example, columnNames [B, C] with values [5, null]
      // give the rows (user name of B, "5") and (user name of C, "null").
      Object cellValue = "";
      for (int j = 0; j < definitions.length; j++) {
        AttributeDefinition definition = definitions[j];
        for (int k = 0; k < this.columnNames.length; k++) {
          String columnName = this.columnNames[k];
          if (columnName.equalsIgnoreCase(definition.getName())) {
            int valueIndex = 0;
            // columnName was taken from columnNames, so the lookup finds it; the negative branch
            // only covers a miss.
            valueIndex = indexOf(columnName);
            if (valueIndex < 0)
              cellValue = "";
            else {
              cellValue = "" + this.attributeValues[valueIndex];
            }

            String userName = definition.getUserName();
            this.model.addRow(new Object[] { userName, cellValue });
          }
        }

      }

      this.firstTable.setModel(this.model);
      this.secondTable.setModel(this.model);

      // Existing editors are kept across loads, so they keep the data set name they were built
      // with until the panel is cleared with a null theme.
      if (this.firstEditor == null) {
        this.firstEditor = new AttributeEditor(this, this.client, dataSetName);

        this.firstTable.setDefaultEditor(Object.class, this.firstEditor);
      }

      if (this.secondEditor == null) {
        this.secondEditor = new AttributeEditor(this, this.client, dataSetName);
        this.secondTable.setDefaultEditor(Object.class, this.secondEditor);
      }

      this.firstTable.repaint();
      this.secondTable.repaint();

      // Focus is requested on the first table and then on the second, so the second table is the
      // last to ask for it.
      if (requestFocus) {
        this.firstTable.requestFocusInWindow();
        this.secondTable.requestFocusInWindow();
      }
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Fout bij opvullen van de tabel : " + this.tableName);
    }
  }

  /**
   * Swaps the re-read object into the current selection at the place of the entry with the same id
   * and keeps the other entries in order, so the object inspector shows the saved values. The
   * fresh wrapper is made active only when it was part of the selection. Each null lookup ends the
   * method quietly.
   */
  private void updateObjectInspector()
  {
    try
    {
      Message.print("UpdatePanel", "Update in Object Inspector");
      String dataSetName = this.client.getDataSetName();
      if (dataSetName == null) {
        return;
      }
      String objId = this.client.getObjId();
      if (objId == null) {
        return;
      }
      ObjectWrapper updatedWrapper = this.client.findObject(dataSetName, objId);
      if (updatedWrapper == null) {
        return;
      }

      ObjectList selectedObjects = this.client.getClientManager().getSelectedObjectList();
      if (selectedObjects == null) {
        return;
      }
      ArrayList wrappers = new ArrayList();
      boolean activate = false;
      // Null entries are dropped from the rebuilt selection.
      for (int i = 0; i < selectedObjects.size(); i++) {
        ObjectWrapper currentWrapper = selectedObjects.get(i);
        if (currentWrapper == null)
          continue;
        if (currentWrapper.getObjectId() == updatedWrapper.getObjectId()) {
          activate = true;
          wrappers.add(updatedWrapper);
        } else {
          wrappers.add(currentWrapper);
        }
      }
      // The selection is cleared and refilled with one add call instead of being edited in place.
      selectedObjects.clear();
      selectedObjects.add((ObjectWrapper[])wrappers.toArray(new ObjectWrapper[0]));

      if (activate)
        selectedObjects.setActiveObject(updatedWrapper);

      this.client.repaintMap();
    }
    catch (Exception exception)
    {
      Message.printError("UpdatePanel", exception, "Error while update object in objectinspector");
    }
  }

  /**
   * Tells the viewers in the measure manager's viewer group that the current data set changed, so
   * their object overlays can redraw.
   */
  private void updatePanoramaViewers() {
    try {
      Message.print("UpdatePanel", "Update in panorama viewers");
      String dataSetName = this.client.getDataSetName();
      if (dataSetName == null) {
        return;
      }
      I_DataSet datamodel = this.client.getDesktop().getOrbitClient().findDataSet(dataSetName);
      if (datamodel == null) {
        return;
      }
      ObjectOverlay.changedDataSet(this.client.getMeasureManager().getViewerGroup(), datamodel);
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Error while update object in viewer panorama");
    }
  }

  /**
   * Fires the data set's change event so that its other listeners see the write; the update
   * methods call it last, after the inspector and the viewers.
   */
  private void fireDataSetChange()
  {
    try {
      Message.print("UpdatePanel", "Fire change event");
      String dataSetName = this.client.getDataSetName();
      if (dataSetName == null) {
        return;
      }
      I_DataSet datamodel = this.client.getDesktop().getOrbitClient().findDataSet(dataSetName);
      if (datamodel == null) {
        return;
      }

      datamodel.fireChangeEvent();
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Error while fire change event");
    }
  }

  /**
   * Takes a row's user label and the new value, maps the label to the attribute name, converts the
   * value by the attribute's type code, writes it with the last-modified stamps and returns the
   * stored value as text for the cell. Type 4 becomes an integer (default 0), type 7 a double
   * (default 0.0) and type 1 a boolean (default false); other types keep the text, so 'abc' for
   * type 4 is stored as 0.
   */
  public String updateWaarde(String columnName, Object value)
  {
    Object newValue = null;
    try
    {
      Message.print("UpdatePanel", "Update value '" + value.toString() + "' in usercolumn '" + columnName + "'");
      for (int i = 0; i < this.attributeSetDefinition.size(); i++) {
        AttributeDefinition definition = this.attributeSetDefinition.get(i);
        String userName = definition.getUserName();
        int type = definition.getType();
        // The match is case-sensitive, and the loop keeps going after a hit, comparing later user
        // names with the attribute name it has just substituted.
        if (columnName.equals(userName)) {
          columnName = definition.getName();
          Message.print("UpdatePanel", "Attribute type : " + type);
          if (type == 4) {
            newValue = Numbers.getInteger(value.toString(), 0);
          }
          else if (type == 7) {
            newValue = Numbers.getDouble(value.toString(), 0.0D);
          }
          else if (type == 1) {
            newValue = Numbers.getBoolean(value.toString(), false); } else newValue = value.toString();
        }
      }
      Date now = new Date();
      String modifiedDate = InventorySuiteClient.TIMESTAMP_FORMAAT.format(now);
      String userName = Start.getUsername();

      Message.print("UpdatePanel", "Last Modified date : " + modifiedDate);
      Message.print("UpdatePanel", "Last Modified user : " + userName);

      Message.print("UpdatePanel", "New value '" + newValue + "' in tablecolumn '" + columnName + "'");
      // The data column is written together with the two last-modified columns in one call, so
      // every edit records who changed the row and when.
      String[] columns = { columnName, RequiredAttributes.AIM_LAST_MOD_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_USER };

      Object[] values = { newValue, modifiedDate, userName };

      this.client.updateAttributenRij(this.tableName, this.theme, this.objectId, columns, values);
      // After the write the views are refreshed in a fixed order: object inspector, panorama
      // viewers, then the data set change event.
      updateObjectInspector();
      updatePanoramaViewers();
      fireDataSetChange();
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Fout bij updaten van de tabel");
    }

    return newValue.toString();
  }

  /**
   * Does the same write and refresh as updateWaarde, but the caller passes the table column name
   * and a value already of the right type; nothing is converted or returned.
   */
  public void updateValueWithColumn(String columnName, Object value)
  {
    try {
      Date now = new Date();
      String modifiedDate = InventorySuiteClient.TIMESTAMP_FORMAAT.format(now);
      String userName = Start.getUsername();

      Message.print("UpdatePanel", "Last Modified date : " + modifiedDate);
      Message.print("UpdatePanel", "Last Modified user : " + userName);

      Message.print("UpdatePanel", "New value '" + value + "' in tablecolumn '" + columnName + "'");
      String[] columns = { columnName, RequiredAttributes.AIM_LAST_MOD_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_USER };

      Object[] values = { value, modifiedDate, userName };

      this.client.updateAttributenRij(this.tableName, this.theme, this.objectId, columns, values);
      updateObjectInspector();
      updatePanoramaViewers();
      fireDataSetChange();
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Fout bij updaten van de tabel");
    }
  }

  /**
   * Writes several columns in one update. The lists must be parallel and are extended in place
   * with the last-modified date and user. For example, [LENGTH] with [12.5] becomes the date and
   * user columns added after LENGTH and the date and user values added after 12.5.
   */
  private void updateAttributeValues(ArrayList<String> columnNames, ArrayList<Object> values) {
    try {
      Date now = new Date();
      String modifiedDate = InventorySuiteClient.TIMESTAMP_FORMAAT.format(now);
      String userName = Start.getUsername();

      Message.print("UpdatePanel", "Last Modified date : " + modifiedDate);
      Message.print("UpdatePanel", "Last Modified user : " + userName);
      for (int i = 0; i < columnNames.size(); i++) {
        Message.print("UpdatePanel", "New value '" + values.get(i) + "' in tablecolumn '" + columnNames.get(i) + "'");
      }
      columnNames.add(RequiredAttributes.AIM_LAST_MOD_DATE_TIME);
      values.add(modifiedDate);
      columnNames.add(RequiredAttributes.AIM_LAST_MOD_USER);
      values.add(userName);

      String[] columnArray = columnNames.toArray(new String[0]);
      Object[] valueArray = values.toArray(new Object[0]);

      this.client.updateAttributenRij(this.tableName, this.theme, this.objectId, columnArray, valueArray);
      updateObjectInspector();
      updatePanoramaViewers();
      fireDataSetChange();
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Fout bij updaten van de tabel");
    }
  }

  /**
   * Recomputes every row whose attribute has a parsed expression without arguments and writes only
   * the values that differ from the ones shown. The function name is tried first as a measure
   * function, then as a detector function fed by detectorValues, and otherwise the expression is
   * evaluated against the client's current object. The method does nothing until an object has
   * been loaded.
   */
  public void updateFunctionColumns(LinkedHashMap<String, String> detectorValues) {
    try { if (this.dataSet == null) {
        return;
      }
      if (this.attributeSetDefinition == null) {
        return;
      }
      ArrayList changedColumns = new ArrayList();
      ArrayList changedValues = new ArrayList();

      Message.print("UpdatePanel", "Checking for updates of measure-function values and detector-function value");
      MeasureAttributeFunctionLibrary measureLibrary = new MeasureAttributeFunctionLibrary();
      DetectorAttributeFunctionLibrary detectorLibrary = new DetectorAttributeFunctionLibrary();
      // The first table's model is the shared model, and its column 1 holds the value currently
      // shown for each row.
      TableModel tableModel = this.firstTable.getModel();
      for (int i = 0; i < tableModel.getRowCount(); i++) {
        Object currentValue = tableModel.getValueAt(i, 1);
        AttributeDefinition definition = findAttributeDefinition(tableModel, i);
        if (definition == null) {
          continue;
        }
        Expression expression = definition.getParsedExpression();
        // Rows without an expression, or with an expression that takes arguments, are skipped.
        if ((expression == null) || (expression.getArguments().length > 0))
          continue;
        String functionName = expression.getFunction().getName();

        MeasureAttributeFunction measureFunction = (MeasureAttributeFunction)measureLibrary.createFunction(functionName);
        if (measureFunction != null) {
          // The measure value depends on the function's type, the attribute definition and the
          // data set's coordinate reference system.
          Object functionValue = MeasureAttributeFunctionLibrary.getColumnValue(measureFunction.getType(), definition, this.dataSet.getDataSetDescription().getCRS());

          Message.print("UpdatePanel", "Found measure function '" + functionName + "' :");
          Message.print("UpdatePanel", "Function value " + functionValue + " (" + functionValue.getClass().getName() + ")");

          if (currentValue != null) {
            Message.print("UpdatePanel", "Attribute value " + currentValue + " (" + currentValue.getClass().getName() + ")");
          }
          if (AttributeValue.compare(functionValue, currentValue)==0) {
            Message.print("UpdatePanel", "Same value");
          }
          else {
            Message.print("UpdatePanel", "Different value");
            changedColumns.add(definition.getName());
            changedValues.add(functionValue);
          }

        }
        else
        {
          DetectorAttributeFunction detectorFunction = (DetectorAttributeFunction)detectorLibrary.createFunction(functionName);
          if (detectorFunction != null) {
            Object functionValue = DetectorAttributeFunctionLibrary.getColumnValue(definition, detectorValues);

            Message.print("UpdatePanel", "Found detector function '" + functionName + "' :");
            Message.print("UpdatePanel", "Function value " + functionValue + " (" + functionValue.getClass().getName() + ")");

            if (currentValue != null) {
              Message.print("UpdatePanel", "Attribute value " + currentValue + " (" + currentValue.getClass().getName() + ")");
            }
            if (AttributeValue.compare(functionValue, currentValue)==0) {
              Message.print("UpdatePanel", "Same value");
            }
            else {
              Message.print("UpdatePanel", "Different value");
              changedColumns.add(definition.getName());
              changedValues.add(functionValue);
            }

          }
          else
          {
            // A generic expression needs the live object, so the row is skipped when the client
            // has none.
            ObjectWrapper objectWrapper = this.client.getObjectWrapper();
            if (objectWrapper == null)
              continue;
            SpatialInformationObject object = objectWrapper.getObject();
            AttributeSet attributeSet = object.getAttributeSetAt(0);
            // The attribute's position in the set is passed along so the expression is evaluated
            // for this attribute's own slot.
            int attributeIndex = this.attributeSetDefinition.indexOf(definition.getName());
            Object[] results = expression.evaluateAttribute(this.modelDefinition, object, this.attributeSetDefinition, attributeSet, definition, attributeIndex);

            Object functionValue = null;
            // Only the first result is used; a null or empty result array gives null, which is
            // still compared with the current value.
            if ((results != null) && (results.length != 0)) {
              functionValue = results[0];
            }

            Message.print("UpdatePanel", "Found generic function '" + functionName + "' :");
            Message.print("UpdatePanel", "Function value " + functionValue + " (" + (functionValue == null ? null : functionValue.getClass().getName()) + ")");

            if (currentValue != null) {
              Message.print("UpdatePanel", "Attribute value " + currentValue + " (" + currentValue.getClass().getName() + ")");
            }
            // A result that does not fit the attribute's type is converted to that type before it
            // is compared and stored.
            if ((functionValue != null) && !definition.isTypeCompatible(functionValue)) {
              functionValue = AttributeValue.convert(functionValue, definition.getType(), null);
            }

            if (AttributeValue.compare(functionValue, currentValue)==0) {
              Message.print("UpdatePanel", "Same value");
            }
            else {
              Message.print("UpdatePanel", "Different value");
              changedColumns.add(definition.getName());
              changedValues.add(functionValue);
            }
          }
        }
      }
      Message.print("UpdatePanel", "Updating " + changedColumns.size() + " attribute values");

      // When nothing changed, no write and no refresh happen.
      if (changedColumns.size() == 0) {
        return;
      }
      updateAttributeValues(changedColumns, changedValues);
    } catch (Exception exception) {
      Message.printError("UpdatePanel", exception, "Fout bij updaten van de tabel");
    }
  }

  /**
   * Copies the second table's rows into the view info as attribute-name/value pairs after a header
   * pair, then marks it as updated. It leaves viewInfo untouched when no attribute set is loaded
   * or the table has no rows.
   */
  public void checkViewInfo(ViewInfo viewInfo) {
    if (this.secondTable == null)
      return;
    if (this.attributeSetDefinition == null)
      return;
    TableModel tableModel = this.secondTable.getModel();
    int rowCount = tableModel.getRowCount();
    if (rowCount == 0) {
      return;
    }
    viewInfo.addProperty(" Attribute", "Value ");

    for (int j = 0; j < rowCount; j++) {
      AttributeDefinition definition = findAttributeDefinition(tableModel, j);
      if (definition == null) {
        continue;
      }
      Object value = tableModel.getValueAt(j, 1);
      // A null value is written as an empty string.
      if (value == null) {
        value = "";
      }
      viewInfo.addProperty(definition.getName(), value.toString());
    }

    viewInfo.setUpdated(true);
  }

  // Returns the last attribute definition whose user name matches the row's label.
  private AttributeDefinition findAttributeDefinition(TableModel tableModel, int row) {
    // Before the first load there is no definition set to search.
    if (this.attributeSetDefinition == null) {
      return null;
    }
    // Column 0 holds the user-name label, so the lookup goes by that label and not by row
    // position.
    String userName = (String)tableModel.getValueAt(row, 0);
    AttributeDefinition found = null;
    for (int i = 0; i < this.attributeSetDefinition.size(); i++) {
      AttributeDefinition candidate = this.attributeSetDefinition.get(i);
      if (userName.equals(candidate.getUserName()))
        found = candidate;
    }
    return found;
  }

  /**
   * Returns -1 for a null table or a row without a matching definition; otherwise it returns the
   * definition's type code.
   */
  public int getAttributeDefinitionType(JTable table, int row)
  {
    if (table == null) {
      return -1;
    }
    AttributeDefinition definition = findAttributeDefinition(table.getModel(), row);
    if (definition == null) {
      return -1;
    }
    return definition.getType();
  }

  /**
   * Formats a value of an attribute that has allowed values. It gives 'label (value)' when the
   * value is in the list and has a non-blank label, the definition's own formatting when the label
   * is null or blank, plain toString when the value is not in the list, and null when the table,
   * definition, list or value is missing. For example, a listed value 3 labeled 'Good' shows as
   * 'Good (3)'.
   */
  public String getDisplayAttributeValueList(JTable table, int row, Object value)
  {
    if (table == null)
      return null;
    AttributeDefinition definition = findAttributeDefinition(table.getModel(), row);
    if (definition == null)
      return null;
    AttributeValueList allowedValues = definition.getAllowedValues();
    if (allowedValues == null)
      return null;
    Object displayValue = value;
    AttributeValueList valueList = allowedValues;
    AttributeDefinition valueDefinition = definition;
    if (displayValue == null)
      return null;
    int index = valueList.indexOf(displayValue);
    if (index < 0)
      return displayValue.toString();
    String label = valueList.getLabel(index);
    if (label == null)
      return valueDefinition.valueToString(displayValue);
    if ((label == null) || (label.trim().length() == 0)) {
      return valueDefinition.valueToString(displayValue);
    }
    return label + " (" + displayValue + ")";
  }

  public void mouseDragged(MouseEvent event){
  }

  /**
   * Over a value cell of a url attribute it shows predefined cursor 12 (the hand cursor), and over
   * other value cells cursor 0 (the default cursor); over column 0 the cursor is left unchanged.
   */
  public void mouseMoved(MouseEvent event) {
    if (this.firstTable == event.getSource()) {
      int row = this.firstTable.rowAtPoint(event.getPoint());
      int column = this.firstTable.columnAtPoint(event.getPoint());
      if (column == 0) {
        return;
      }
      AttributeDefinition definition = findAttributeDefinition(this.firstTable.getModel(), row);
      if (definition == null) {
        return;
      }
      boolean isUrl = AttributeContentTypes.hasProperty(definition, "url");
      if (isUrl) {
        this.firstTable.setCursor(Cursor.getPredefinedCursor(12));
      }
      else {
        this.firstTable.setCursor(Cursor.getPredefinedCursor(0));
      }
    }

    if (this.secondTable == event.getSource()) {
      int row = this.secondTable.rowAtPoint(event.getPoint());
      int column = this.secondTable.columnAtPoint(event.getPoint());
      if (column == 0) {
        return;
      }
      AttributeDefinition definition = findAttributeDefinition(this.secondTable.getModel(), row);
      if (definition == null) {
        return;
      }
      boolean isUrl = AttributeContentTypes.hasProperty(definition, "url");
      if (isUrl) {
        this.secondTable.setCursor(Cursor.getPredefinedCursor(12));
      }
      else
        this.secondTable.setCursor(Cursor.getPredefinedCursor(0));
    }
  }

  /**
   * Acts only when the modifiers equal 16, the left-button mask with no other keys held; a click
   * on a url value cell then activates the edit group's hyperlink function, if that group is
   * installed.
   */
  public void mouseClicked(MouseEvent event) {
    if (event.getModifiers() != 16) {
      return;
    }

    if (this.firstTable == event.getSource()) {
      int row = this.firstTable.rowAtPoint(event.getPoint());
      int column = this.firstTable.columnAtPoint(event.getPoint());
      if (column == 0) {
        return;
      }

      AttributeDefinition definition = findAttributeDefinition(this.firstTable.getModel(), row);
      if (definition == null) {
        return;
      }

      boolean isUrl = AttributeContentTypes.hasProperty(definition, "url");
      if (isUrl) {
        ViewportFunctionManager functionManager = this.client.getDesktop().getViewportFunctionManager();
        EditACFunctionGroup editGroup = (EditACFunctionGroup)functionManager.findFunctionGroup("EditACFunctionGroup");
        if (editGroup != null)
          editGroup.getActivateHyperlinkFunction().activate();
      }

    }

    if (this.secondTable == event.getSource()) {
      int row = this.secondTable.rowAtPoint(event.getPoint());
      int column = this.secondTable.columnAtPoint(event.getPoint());
      if (column == 0) {
        return;
      }

      AttributeDefinition definition = findAttributeDefinition(this.secondTable.getModel(), row);
      if (definition == null) {
        return;
      }

      boolean isUrl = AttributeContentTypes.hasProperty(definition, "url");
      if (isUrl) {
        ViewportFunctionManager functionManager = this.client.getDesktop().getViewportFunctionManager();
        EditACFunctionGroup editGroup = (EditACFunctionGroup)functionManager.findFunctionGroup("EditACFunctionGroup");
        if (editGroup != null)
          editGroup.getActivateHyperlinkFunction().activate();
      }
    }
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

  /**
   * Any action other than focusAction is ignored.
   */
  public void actionPerformed(ToolAction action) {
    if (this.focusAction == action)
      setFocusFirsRow();
  }

  /**
   * Selects the value cell of the first row in the second table and gives it focus; nothing
   * happens before a model is loaded or when the model has no rows.
   */
  public void setFocusFirsRow()
  {
    if (this.model == null) {
      return;
    }
    int rowCount = this.model.getRowCount();
    if (rowCount > 0) {
      Message.print("UpdatePanel", "Set focus on the first row");
      this.secondTable.getSelectionModel().setSelectionInterval(0, 0);
      this.secondTable.setColumnSelectionInterval(1, 1);
      this.secondTable.requestFocusInWindow();
    }
  }

  public void keyPressed(KeyEvent event){
  }

  /**
   * Runs on key release, after the table has handled the key press. Key 9 (tab) clears the
   * selection and hands focus to the viewport component; key 10 (enter) reselects the value column
   * of the selected row.
   */
  public void keyReleased(KeyEvent event) {
    if (this.secondTable == event.getSource()) {
      if (9 == event.getKeyCode()) {
        Message.print("UpdatePanel", "After TAB, set the focus to the mapcanvas");
        this.secondTable.getSelectionModel().clearSelection();
        this.client.getDesktop().getViewportComponent().getComponent().requestFocus();
      }

      if (10 == event.getKeyCode()) {
        Message.print("UpdatePanel", "After ENTER, select column with value");

        int row = this.secondTable.getSelectedRow();
        if (row >= 0) {
          // A selected index past the last row wraps to row 0.
          if (row >= this.secondTable.getRowCount()) {
            row = 0;
          }

          this.secondTable.setRowSelectionInterval(row, row);
          this.secondTable.setColumnSelectionInterval(1, 1);
        }
      }
    }
  }

  public void keyTyped(KeyEvent event){
  }
}
