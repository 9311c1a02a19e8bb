/*
 * Creates a database resource connection file through three steps: resource, configuration and
 * finish. Once the steps are done, finish asks where to save the file. It then defines a table in
 * the spatial database and saves the database configuration into that file. Next, a temporary
 * client opens the file, attaches a legend and writes a resource descriptor. After that, the main
 * client opens the dataset and selects it in the dataset list. When the resource step reports
 * whether it is completed, that single flag decides whether Finish is allowed and whether the
 * configuration and finish steps are open.
 */
package com.torvibex.app.torvibex.tool.create.database_connection;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.driver.spatialsql.SpatialDatabase;
import com.torvibex.orbitx.driver.spatialsql.SpatialTable;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Generic connection wizard for database resources.
 */
public class DatabaseConnectionWizard implements ResourceStep.Listener, I_Wizard {


    /**
     * Tag used on every log message from this wizard.
     */
    private final String logName = "DatabaseConnectionWizard";
    // internal name is independent from locale
    private static String internalName = "DatabaseConnectionWizard";
    // file extension to create
    public static String DATABASE_EXTENSION = "odb";        // Orbit dataBase
    /**
     * Text shown for the odb filter in the save dialog.
     */
    public static String DATABASE_DESCRIPTION = "Orbit Database";        // Orbit dataBase
    // orbit client
    private I_OrbitClient orbitClient;
    // data set list
    private DataSetList dataSetList;
    // desktop
    private UIFDesktop desktop;
    // tool action
    private ToolAction toolAction;
    // wizard event manager
    private WizardEventManager eventManager;
    // wizard step list
    private WizardStepList stepList;
    /**
     * Parent window for the save dialog; it stays null until setParentComponent is called.
     */
    private Window parentWindow;
    // wizard step 1
    private ResourceStep resourceStep;
    // wizard step 2
    private ConfigurationStep configurationStep;
    // wizard step 3
    private FinishStep finishStep;

    /**
     * Constructor.
     *
     * @param orbitClient
     * @param dataSetList
     * @param desktop
     * @param toolAction
     */
    public DatabaseConnectionWizard(I_OrbitClient orbitClient, DataSetList dataSetList, UIFDesktop desktop, ToolAction toolAction) {

        this.orbitClient = orbitClient;
        this.dataSetList = dataSetList;
        this.desktop = desktop;
        this.toolAction = toolAction;

        eventManager = new WizardEventManager();
        stepList = new WizardStepList(this);

        // The resource step reports completion back to this wizard through dispatchCompleted.
        resourceStep = new ResourceStep(this, orbitClient, desktop);
        resourceStep.addListener(this);
        // The configuration step reads its columns from the resource step, so the resource step
        // must be created first.
        configurationStep = new ConfigurationStep(this, resourceStep);
        finishStep = new FinishStep(this, this, toolAction);

        // The step order must stay resource, configuration, finish, because ConfigurationStep
        // reloads its columns only when it is entered from index 0.
        stepList.clear();
        stepList.add(resourceStep);
        stepList.add(configurationStep);
        stepList.add(finishStep);
    }

    public void setParentComponent(Window parent) {
        parentWindow = parent;
        // This needs the configuration step's editor, which exists only after that step's
        // getComponent has run.
        configurationStep.createWindow(parentWindow);
    }

    //----------------
    // ResourceStep.Listener methods
    //----------------
    @Override
    public void dispatchCompleted(boolean completed) {
        // A single flag controls all three: false disables Finish and leaves both later steps
        // disabled and not completed.
        eventManager.fireCanFinish(completed);
        configurationStep.setAccessible(completed);
        finishStep.setAccessible(completed);
    }

    //----------------
    // I_Wizard methods
    //----------------
    public void start() {
        // All steps are cleared, so a restarted wizard begins empty. The configuration step's
        // editor must already be built for its clearStep to work.
        resourceStep.clearStep();
        configurationStep.clearStep();
        finishStep.clearStep();
        getEventManager().fireStepConfigurationChange();
        eventManager.fireCanCancel(true);
        stepList.setStepIndex(0);
    }

    public void cancel() {
    }

    /**
     * Check existing required attributes.
     *
     * @return true if there is an existing required attribute.
     */
    public boolean checkExistingRequiredAttributes() {

        // Uses the filtered list, without the object-ID and spatial attributes, so only user
        // columns are checked.
        ArrayList<AttributeDefinition> attrDefs = configurationStep.getAttributeList();

        Message.print(logName, "Number of attribute definitions = " + attrDefs.size());

        String requiredAttribute = ResourceStep.existingRequiredAttributes(attrDefs);

        Message.print(logName, "Existing required attribute? " + requiredAttribute);

        // A non-null name means a required attribute already exists among the columns; it is
        // logged and the method returns true.
        if (requiredAttribute != null) {

            Message.printError(logName, "There is an existing required attribute = " + requiredAttribute);
            return true;
        }

        return false;
    }

    public void finish() {

        try {
            Message.print(logName, "Start creating database resource connection");

            // The table name is used twice: for the default file name and as the name of the table
            // defined later.
            String dbName = resourceStep.getExistingTableName();
            Message.print(logName, "Table name of the database resource connection is '" + dbName + "'");

            String filename;

            String cd = FileSelection.getLastLocation();

            // For example, with last location "/data" and table "roads" the default is
            // "/data/roads.odb". With no last location it is just "roads.odb".
            if (cd != null) {
                filename = cd + "/" + dbName + "." + DATABASE_EXTENSION;
            } else {
                filename = dbName + "." + DATABASE_EXTENSION;
            }

            // 1. selects the odb file destination

            File f = new File(filename);
            String caption = Settings.getLanguage("uif.database.connection.wizard.title", "Create new database resource connection");
            String[] fileExtensions = {DATABASE_EXTENSION};
            String[] descriptions = {DATABASE_DESCRIPTION};
            // A null result means the user cancelled, and nothing below is created. The done
            // message and the properties check after this block still run.
            String fileToWrite = FileSelection.selectWriteFile(caption, parentWindow, f.getPath(), fileExtensions, descriptions);

            if (fileToWrite != null) {
                Message.print(logName, "Create odb file = " + fileToWrite);

                File selectedFile = new File(fileToWrite);
                // The chosen folder is remembered as the default for the next save dialog.
                FileSelection.setLastLocation(selectedFile.getParentFile());

                // 2. loads the spatial database
                CursorManager.setBusyCursor();
                // This one database name is used both for the shared connection and for opening
                // the spatial database below.
                String databaseName = resourceStep.getDatabaseName();
                Message.print(logName, "Database name = " + databaseName);

                // open the database.
                Message.print(logName, "Connection = " + ConnectionManager.openShared(databaseName));

                ArrayList<AttributeDefinition> attrDefs = configurationStep.getAttributeList();
                Message.print(logName, "Number of attribute definitions = " + attrDefs.size());

                // if there are no ID and Geometry columns, these ones are added
                attrDefs = ResourceStep.addRequiredAttributes(attrDefs);
                // From here on the list includes any required attributes that were added, so the
                // model definition and column lengths below are built from the same full list.
                Message.print(logName, "Full list = " + attrDefs.size());

                for (int i = 0; i < attrDefs.size(); i++) {
                    Message.print(logName, "Attribute definition =" + attrDefs.get(i));
                }

                ModelDefinition modelDef = resourceStep.getModelDefinition(attrDefs);
                Message.print(logName, "Model definition = " + modelDef);

                int[] attributeColumnLengths = resourceStep.getAttributeColumnLengths(attrDefs);
                Message.print(logName, "Attribute column lengths = " + attributeColumnLengths.length);

                String objectIdName = SystemAttributes.getNameOgObjId();
                Message.print(logName, "Object ID column name = " + objectIdName);

                // The primary key is passed to createTable as null.
                String primaryKey = null;
                Message.print(logName, "Primary key = " + primaryKey);
                String spatialPluginType = resourceStep.getSpatialPluginType();
                Message.print(logName, "Spatial plugin type = " + spatialPluginType);
                String[] spatialColumnNames = resourceStep.getSpatialColumnNames();
                Message.print(logName, "Number of spatial column names = " + spatialColumnNames.length);

                for (int i = 0; i < spatialColumnNames.length; i++) {
                    Message.print(logName, "Spatial column name = " + spatialColumnNames[i]);
                }

                String updateMode = "FULL_CONTROL";
                Message.print(logName, "Update mode = " + updateMode);

                Message.print(logName, "Open database");
                // The database is opened here and closed in the finally block even if creating the
                // table or saving fails; the exception still reaches the outer catch.
                SpatialDatabase spatialDatabase = SpatialDatabase.openDatabase(databaseName);
                Message.print(logName, "Spatial database = " + spatialDatabase);
                try {
                    Message.print(logName, "Spatial table = " + SpatialTable.createTable(spatialDatabase, false, modelDef, attributeColumnLengths, dbName, objectIdName, primaryKey, spatialPluginType, spatialColumnNames, updateMode));

                    Message.print(logName, "Save database configuration");
                    // The configuration is written into the chosen odb file, which the temporary
                    // client opens next.
                    SpatialDatabase.saveDatabaseConfiguration(spatialDatabase, fileToWrite);
                } finally {
                    Message.print(logName, "Close database");
                    SpatialDatabase.closeDatabase(spatialDatabase);
                }

                // effectively creates the file, and set the symbol, library
                // and color
                Message.print(logName, "Create and open new temp client");
                // A separate client opens the new file so the legend and descriptor can be
                // attached. It is always closed in the inner finally.
                I_OrbitClient client = OrbitClientFactory.create();
                client.open();
                // This is assigned only as the last step of the try block. If anything earlier
                // throws, control goes to the outer catch and skips the uses below.
                I_DataSet orbitdataSet;
                try {

                Message.print(logName, "Open new dataset");
                I_DataSet dataSet = client.openDataSet(fileToWrite);

                String symbolName = resourceStep.getSymbolName();
                Message.print(logName, "Name symbol = " + symbolName);

                String libraryName = resourceStep.getNameLibrary();
                Message.print(logName, "Name library = " + libraryName);

                String outlineColor = resourceStep.getOutlineColor();
                Message.print(logName, "Outline color = " + outlineColor);

                String fillColor = resourceStep.getFillColor();
                Message.print(logName, "Fill color = " + fillColor);

                Legend legend;
                Message.print(logName, "Creating legend file");

                // The default legend is copied using the chosen symbol, library and colours. When
                // that yields null, the fallback below builds one from the model and writes it to
                // an olg file next to the odb file.
                legend = DefaultLegends.copyDefaultLegend(modelDef, null, fileToWrite, symbolName, libraryName, fillColor, outlineColor);

                if (legend != null) {
                    dataSet.setLegend(legend);
                } else {
                    String oLegFile = Files.replaceExtension(fileToWrite, "olg");
                    legend = new Legend("Default Legend", false, new LegendSetup[0]);
                    legend.add(LegendFactory.createDefaultModelLegend(dataSet.getDataSetDescription(), modelDef));
                    dataSet.setLegend(legend);
                    Message.print(logName, "Saving legend file '" + oLegFile + "'");
                    boolean useCurrentCRS = false;
                    LegendStore.writeLegend(oLegFile, "Orbit Legend file", legend, useCurrentCRS);
                }

                // SAVE CRS
                String crsDataset = resourceStep.getCRSDataSet();
                // With a CRS name the descriptor records that CRS. A name that cannot be resolved
                // throws, which the outer catch reports as an error. With no CRS name the
                // descriptor is written from the description unchanged.
                Message.print(logName, "Dataset CRS is = " + crsDataset);
                if (crsDataset != null) {
                    CRS crs = CRSFactory.findCRS(crsDataset);
                    if (crs != null) {
                        String ordFile = Files.replaceExtension(fileToWrite, "ord");
                        Message.print(logName, "Saving resource descriptor '" + ordFile + "'");

                        DataSetDescription dsd = dataSet.getDataSetDescription();
                        dsd.setCRS(crsDataset);

                        ResourceDescriptor.writeFile(ordFile, dsd, new ModelDefinition[]{modelDef});
                    } else {
                        throw new RuntimeException("DatabaseConnectionWizard : Can't find the crs");
                    }
                } else {
                    String ordFile = Files.replaceExtension(fileToWrite, "ord");
                    Message.print(logName, "Saving resource descriptor '" + ordFile + "'");
                    ResourceDescriptor.writeFile(ordFile, dataSet.getDataSetDescription(), new ModelDefinition[]{modelDef});

                }

                Message.print(logName, "Open dataset in orbit client");
                // The dataset is reopened by name in the main client, so it shows up there rather
                // than only in the temporary client.
                orbitdataSet = orbitClient.openDataSet(dataSet.getDataSetName());

                } finally {
                Message.print(logName, "Close the temp client");
                client.close();
                }

                Message.print(logName, "Fire change event");
                // The change event lets listeners of the new dataset refresh.
                orbitdataSet.fireChangeEvent();

                // Shows e.dataSet on DataSetList widget.
                Message.print(logName, "Show dataset in datasetlist");
                I_DataSet e_dataSet = orbitdataSet;
                // The dataset is selected and shown in the list only if the list exists and
                // already holds an item with this dataset's name; otherwise this step is skipped
                // without error.
                if (dataSetList != null && e_dataSet != null) {
                    String dataSetName = e_dataSet.getDataSetName();
                    if (dataSetName != null) {
                        DataSetItem dataSetItem = dataSetList.find(dataSetName);
                        if (dataSetItem != null) {
                            Message.print(logName, "DataSetItem '" + dataSetItem.getDataSetName() + "' has found!");
                            dataSetList.setSelected(dataSetItem);
                            dataSetItem.setVisible(true);
                            dataSetList.refreshDisplay();
                        }
                    }
                }
                cancel();
            }
            Message.print(logName, "Creating database resource connection is done");

            // Opens properties dialog.
            if (finishStep.isOpenPropertiesChecked()) {
                finishStep.getOpenPropertiesAction().doAction();
            }
        } catch (Exception ex) {
            // Any failure in the steps above ends up here: it is logged, and the user sees one
            // generic error dialog.
            Message.printError(logName, ex, "Error while saving database resource connection.");
            MessageDialog.showErrorDialog("Error saving database resource connection.");
        } finally {
            // The cursor is cleared in every case, including when the save dialog was cancelled
            // and the busy cursor was never set.
            CursorManager.clearBusyCursor();
        }
    }

    public String getInternalName() {
        return internalName;
    }

    public String getUserName() {

        // The name is looked up again in the language settings on every call.
        return Settings.getLanguage("wizard.connect_generic_resource.vector_database.username", "Connect Generic Resource - Vector Database");
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    public JComponent getComponent() {
        // A new wizard panel is built on every call, whereas ExtractAreaWizard builds its panel
        // once and reuses it.
        return WizardStyle.wizardPanel(this, false);
    }

    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    public boolean hasTableOfContent() {
        return false;
    }

    public boolean isSingleStep() {
        return false;
    }
}
