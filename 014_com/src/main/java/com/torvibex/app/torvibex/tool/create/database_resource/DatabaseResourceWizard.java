package com.torvibex.app.torvibex.tool.create.database_resource;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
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
import com.torvibex.tool.connection.DatabaseConnection;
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
 * Three-step wizard (resource, configuration, finish) that writes a new .odb database resource. It
 * listens to the resource step so that its completion state controls whether the later steps and
 * Finish are available.
 */
public class DatabaseResourceWizard implements ResourceStep.Listener, I_Wizard {
    /**
     * Logging tag
     */
    private final String loggingTag = "DatabaseResourceWizard";
    /**
     * Internal name
     */
    private static String internalName = "DatabaseResourceWizard";
    /**
     * Extension of file in a orbit database
     */
    public static String DATABASE_EXTENSION = "odb";
    /**
     * Description of file in a orbit database
     */
    public static String DATABASE_DESCRIPTION = "Orbit Database";
    /**
     * Open client of the current Orbit database
     */
    private I_OrbitClient client;
    /**
     * Dataset list panel
     */
    private DataSetList dataSetList;
    /**
     * UIFDesktop
     */
    private UIFDesktop desktop;
    /**
     * The toolAction which launch this wizard
     */
    private ToolAction toolAction;
    /**
     * Event manager
     */
    private WizardEventManager eventManager;
    /**
     * Steps list
     */
    private WizardStepList stepList;
    /**
     * Parent Window
     */
    private Window parentComponent;
    /**
     * First step to select the resource
     */
    private ResourceStep resourceStep;
    /**
     * Second step to add description
     */
    private ConfigurationStep configurationStep;
    /**
     * Last step
     */
    private FinishStep finishStep;

    /**
     * Constructor
     * @param client Open client of the current Orbit database
     * @param dataSetList Dataset list panel
     * @param desktop UIFDesktop
     * @param toolAction The toolAction which launch this wizard
     */
    public DatabaseResourceWizard(I_OrbitClient client, DataSetList dataSetList, UIFDesktop desktop, ToolAction toolAction) {
        // The client is the one the finished dataset is opened in. dataSetList may be null, and
        // finish() checks for that before selecting the new item.
        this.client = client;
        this.dataSetList = dataSetList;
        this.desktop = desktop;
        this.toolAction = toolAction;
        // Initialise step list of this wizard
        eventManager = new WizardEventManager();
        stepList = new WizardStepList(this);
        // Add step of this wizard
        resourceStep = new ResourceStep(this, client, desktop);
        resourceStep.addListener(this);
        configurationStep = new ConfigurationStep(this,resourceStep);
        finishStep = new FinishStep(this, this, toolAction);
        // Steps are added in display order. start() jumps to index 0, so the resource step must
        // stay first.
        stepList.clear();
        stepList.add(resourceStep);
        stepList.add(configurationStep);
        stepList.add(finishStep);
    }

    /**
     * setParentComponent
     * @param modalComponent Window
     */
    public void setParentComponent(Window modalComponent) {
        this.parentComponent = modalComponent;
        // The configuration step builds its window against this parent, so this must be called
        // before the wizard is shown. The same parent is also used for the file dialog in
        // finish().
        configurationStep.createWindow(parentComponent);
    }

    //Manage can go on to finish or not in every step
    @Override
    public void dispatchCompleted(boolean fixed) {
        // One flag drives both the Finish button and access to the later steps, so an incomplete
        // resource step also locks the configuration and finish steps.
        eventManager.fireCanFinish(fixed);
        configurationStep.setAccessible(fixed);
        finishStep.setAccessible(fixed);
    }

    //When the Finish button on wizard dialog is clicked
    public void finish() {
        try {
            Message.print(loggingTag, "Start creating database resource");
            // Symbols and GPX datasets are skipped
            if(!resourceStep.isGPXDataSetSelected() && !resourceStep.isSymbolsDataSetSelected()){
                // Ask the user to define the output odb file
                // Proposing a name if it is possible
                String name = resourceStep.getName();
                Message.print(loggingTag, "New name of the database resource is '"+name+"'");
                String filename;
                String lastLocation = FileSelection.getLastLocation();
                // Proposed path for the dialog. With last location "/data" and name "roads" it is
                // "/data/roads.odb". With no last location it is just "roads.odb", relative to the
                // working directory.
                if(lastLocation !=null){
                    filename = lastLocation+"/"+name+"."+DATABASE_EXTENSION;
                }else{
                    filename = name+"."+DATABASE_EXTENSION;
                }
                File file =new File(filename);
                // Select the odb file
                String title = Settings.getLanguage("uif.databaseresource.wizard.title",
                        "Create new database resource");
                String [] extensions = {DATABASE_EXTENSION};
                String [] descriptions = {DATABASE_DESCRIPTION};
                String wFilePathName = FileSelection.selectWriteFile(title, parentComponent, file.getPath(), extensions, descriptions);
                // Null means the user dismissed the file dialog. Nothing is written, but the
                // open-properties check below still runs.
                if(wFilePathName!=null) {
                    Message.print(loggingTag, "Create odb file = " + wFilePathName);
                    // Remembers the chosen folder so the next proposal starts there.
                    FileSelection.setLastLocation(new File(wFilePathName).getParentFile());
                    // Cleared in the finally block, so the cursor is reset on success, on error
                    // and on the skipped paths.
                    CursorManager.setBusyCursor();
                    // Open the database odb
                    String dbSpecification = resourceStep.getDatabaseName();
                    Message.print(loggingTag, "Database name = " + dbSpecification);
                    DatabaseConnection dbCon = ConnectionManager.openShared(dbSpecification);
                    Message.print(loggingTag, "Connection = " + dbCon);
                    String tableName = ResourceStep.getTableName(name);
                    Message.print(loggingTag, "Table name = " + tableName);
                    Message.print(loggingTag, "Table exists = " + ConnectionManager.tableExists(dbCon, tableName));
                    // Attributes
                    ArrayList attributeList = configurationStep.getAttributeList();
                    Message.print(loggingTag, "Number of attribute definitions = " + attributeList.size());
                    // Check to add required attributes
                    ArrayList fullAttributeList = ResourceStep.addRequiredAttributes(attributeList);
                    Message.print(loggingTag, "Full list = " + fullAttributeList.size());
                    for(int i=0; i<fullAttributeList.size(); i++) {
                        Message.print("DatabaseResourceWizard", "Attribute definition =" + fullAttributeList.get(i));
                    }
                    // Define model definition
                    ModelDefinition modelDefinition = resourceStep.getModelDefinition(fullAttributeList);
                    Message.print(loggingTag, "Model definition = " + modelDefinition);
                    // Get the attribute column lengths
                    int [] lengths = resourceStep.getAttributeColumnLengths(fullAttributeList);
                    Message.print(loggingTag, "Attribute column lengths = " + lengths.length);
                    String objidColumn = SystemAttributes.getNameOgObjId(); //predefined value
                    Message.print(loggingTag, "Object ID column name = " + objidColumn);
                    // Null requests no primary key. The object ID column is passed separately.
                    String primaryKey = null; // no primary key
                    Message.print(loggingTag, "Primary key = "+primaryKey);
                    String spType = resourceStep.getSpatialPluginType();
                    Message.print(loggingTag, "Spatial plugin type = " + spType);
                    // Get the spatial column names - can be multiple spatial columns
                    String[] pscNames = resourceStep.getSpatialColumnNames();
                    Message.print(loggingTag, "Number of spatial column names = " + pscNames.length);
                    for(int n=0; n<pscNames.length; n++){
                        Message.print(loggingTag, "Spatial column name = "+pscNames[n]);
                    }
                    // Full control
                    String updateMode = "FULL_CONTROL";
                    Message.print(loggingTag, "Update mode = "+updateMode);
                    // Open the database
                    Message.print(loggingTag, "Open database");
                    SpatialDatabase database = SpatialDatabase.openDatabase(dbSpecification);
                    try {
                    Message.print(loggingTag, "Spatial database = " + database);
                    // Create a new spatial table in the database
                    Message.print(loggingTag, "Spatial table = " + SpatialTable.createTable(database, true, modelDefinition, lengths,
                            tableName, objidColumn,
                            primaryKey, spType, pscNames,
                            updateMode));
                    // Write the database definition
                    Message.print(loggingTag, "Save database configuration");
                    // The configuration is written to the chosen .odb path, which is the file the
                    // temporary client opens as a dataset below.
                    SpatialDatabase.saveDatabaseConfiguration(database, wFilePathName);
                    } finally {
                    // Everything is done we can close the database
                    Message.print(loggingTag, "Close database");
                    // The database is closed before the .odb is reopened through a client.
                    SpatialDatabase.closeDatabase(database);
                    }
                    //Open a new client
                    Message.print(loggingTag, "Create and open new temp client");
                    // A separate client is used to attach the legend and read the dataset
                    // description. It is closed only after the real client has opened the dataset
                    // by name.
                    I_OrbitClient tempClient = OrbitClientFactory.create();
                    tempClient.open();
                    I_DataSet dataset;
                    try {
                    Message.print(loggingTag, "Open new dataset");
                    I_DataSet tempDataset = tempClient.openDataSet(wFilePathName);
                    //Create legend file
                    String nameSymbol = resourceStep.getSymbolName();
                    Message.print(loggingTag, "Name symbol = "+nameSymbol);
                    String nameLibrary = resourceStep.getNameLibrary();
                    Message.print(loggingTag, "Name library = "+nameLibrary);
                    String color = resourceStep.getOutlineColor();
                    Message.print(loggingTag, "Outline color = "+color);
                    String fillColor = resourceStep.getFillColor();
                    Message.print(loggingTag, "Fill color = "+fillColor);
                    Message.print(loggingTag, "Creating legend file");
                    // Returns null when no default legend fits. In that case a legend is built
                    // from the dataset description and model, and saved next to the .odb with the
                    // extension "olg".
                    Legend legend = DefaultLegends.copyDefaultLegend(modelDefinition,
                            null, wFilePathName, nameSymbol, nameLibrary, fillColor, color);
                    if (legend != null) {
                        // We have a default legend, let's use it
                        tempDataset.setLegend(legend);
                    } else {
                        // Couldn't find default legend, create default legend on the fly
                        String lgdFilePathName = Files.replaceExtension(wFilePathName, "olg");
                        // Starts with no setups; the single model legend is added next.
                        legend = new Legend("Default Legend", false, new LegendSetup[0]);
                        legend.add(LegendFactory.createDefaultModelLegend(
                                tempDataset.getDataSetDescription(),
                                modelDefinition)
                        );
                        tempDataset.setLegend(legend);
                        Message.print(loggingTag, "Saving legend file '" + lgdFilePathName + "'");
                        LegendStore.writeLegend(lgdFilePathName, "Orbit Legend file", legend, false);
                    }
                    // Write the resource descriptor file
                    String crsDataset = resourceStep.getCRSDataSet();
                    Message.print(loggingTag, "Dataset CRS is = "+crsDataset);
                    if(crsDataset != null) {
                        // Check that the CRS can be found
                        CRS crs = CRSFactory.findCRS(crsDataset);
                        if (crs == null) {
                            throw new RuntimeException("DatabaseResourceWizard : Can't find the crs");
                        }
                        // Write the resource descriptor
                        String ordFileName = Files.replaceExtension(wFilePathName, "ord");
                        Message.print(loggingTag, "Saving resource descriptor '" + ordFileName + "'");
                        DataSetDescription dataSetDescription = tempDataset.getDataSetDescription();
                        dataSetDescription.setCRS(crsDataset);
                        // The display name must not be null, or trim() throws and the error dialog
                        // is shown. A blank name keeps the description's existing user name.
                        String userName = resourceStep.getDisplayName();
                        // Using the stored text as the user name
                        if (userName.trim().length() != 0) {
                            dataSetDescription.setUserName(userName);
                        }
                        String dataType= resourceStep.getDataType();
                        // A null data type leaves the description's data type unchanged.
                        if (dataType != null) {
                            dataSetDescription.setDataType(dataType);
                        }
                        // Now write the resource descriptor
                        ResourceDescriptor.writeFile(ordFileName, dataSetDescription, new ModelDefinition[]{modelDefinition});
                    }else{
                        // Write the resource descriptor file without CRS info
                        String ordFileName = Files.replaceExtension(wFilePathName, "ord");
                        // Same descriptor as the CRS branch, written without setting a CRS.
                        Message.print(loggingTag, "Saving resource descriptor '" + ordFileName + "'");
                        DataSetDescription dataSetDescription = tempDataset.getDataSetDescription();
                        String userName = resourceStep.getDisplayName();
                        // Using the stored text as the user name
                        if (userName.trim().length() != 0) {
                            dataSetDescription.setUserName(userName);
                        }
                        String dataType = resourceStep.getDataType();
                        if (dataType!=null) {
                            dataSetDescription.setDataType(dataType);
                        }
                        // Now write the resource descriptor
                        ResourceDescriptor.writeFile(ordFileName, dataSetDescription, new ModelDefinition[]{modelDefinition});
                    }
                    // Open the new dataset in the real client
                    Message.print(loggingTag, "Open dataset in orbit client");
                    // Opened by the name the temporary client assigned, while that client is still
                    // open.
                    dataset = client.openDataSet(tempDataset.getDataSetName());
                    } finally {
                    Message.print(loggingTag, "Close the temp client");
                    tempClient.close();
                    }
                    // Fire change event
                    Message.print(loggingTag, "Fire change event");
                    // The change event is fired before the dataset list is searched for the new
                    // item.
                    dataset.fireChangeEvent();
                    // Show in tree
                    Message.print(loggingTag, "Show dataset in datasetlist");
                    I_DataSet ds = dataset;
                    DataSetList dsl = this.dataSetList;
                    // Selection is skipped when there is no list, no dataset or no name. An item
                    // that is not found is not selected either.
                    if (dsl != null && ds != null) {
                        String name_ds = ds.getDataSetName();
                        if (name_ds != null) {
                            DataSetItem it = dsl.find(name_ds);
                            if (it != null) {
                                Message.print(loggingTag, "DataSetItem '" + it.getDataSetName() + "' has found!");
                                dsl.setSelected(it);
                                it.setVisible(true);
                                dsl.refreshDisplay();
                            }
                        }
                    }
                    // Close the wizard
                    cancel();
                }
            }
            Message.print(loggingTag, "Creating database resource is done");
            // Open properties?
            if (finishStep.isOpenPropertiesChecked()) {
                finishStep.getOpenPropertiesAction().doAction();
            }
        }catch (Exception exc){
            // Any failure is logged and shown as a single generic dialog. Files already written
            // are not removed.
            Message.printError(loggingTag, exc,"Error while saving database resource.");
            MessageDialog.showErrorDialog("Error saving database resource.");
        }finally {
            CursorManager.clearBusyCursor();
        }
    }

    //When the cancel button of the wizard is clicked
    public void cancel() {

    }

    //Cleaning view, fix can cancel and re initialise list of steps
    public void start() {
        // Resets every step, re-enables Cancel and returns to the first step, so a reused wizard
        // starts clean.
        resourceStep.clearStep();
        configurationStep.clearStep();
        finishStep.clearStep();
        getEventManager().fireStepConfigurationChange();
        eventManager.fireCanCancel(true);
        stepList.setStepIndex(0);
    }

    // Check first if the required attributes exist in the attribute list
    public boolean checkExistingRequiredAttributes(){
        // Returns true when the user's attribute list already holds one of the required
        // attributes, i.e. when existingRequiredAttributes returns a name rather than null.
        ArrayList attributeList = configurationStep.getAttributeList();
        Message.print(loggingTag, "Number of attribute definitions = " + attributeList.size());
        String requiredAttribute = ResourceStep.existingRequiredAttributes(attributeList);
        Message.print(loggingTag, "Existing required attribute? " + requiredAttribute);
        if(requiredAttribute !=  null) {
            Message.printError(loggingTag, "There is an existing required attribute = "+requiredAttribute);
            return true;
        }else{
            return false;
        }
    }

    //Name of the wizard
    public String getInternalName() {
        // Static value shared by all instances.
        return internalName;
    }

    //User name of the wizard
    public String getUserName() {
        return Settings.getLanguage("wizard.create_generic_resource.vector_database.username",
                "Create Generic Resource - Vector Database");
    }

    //return the steplist of this wizard
    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    public boolean hasTableOfContent() {
        return false;
    }

    //When JDialog with this wizard is opened
    public JComponent getComponent() {
        return WizardStyle.wizardPanel(this, false);
    }

    //No help component
    public JComponent getHelpComponent() {
        return null;
    }

    //Return the event manager for this wizard
    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    //Is a wizard with single step
    public boolean isSingleStep() {
        return false;
    }

}
