/*
 * Runs a three-step wizard that builds a web resource, saves its definitions to a file and opens
 * that file as a dataset. The constructor puts the resource, configuration and finish steps into
 * the step list in that order. The resource step reports its completion through dispatchCompleted,
 * which unlocks the later steps and the finish action. start resets every step and returns to the
 * first one. finish writes the configuration step's definitions to a file the user picks, reads it
 * back in a temporary client to save a descriptor file, then opens the result in the main client
 * and selects it in the dataset list.
 */
package com.torvibex.app.torvibex.tool.create.web_connection;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JComponent;

public class WebConnectionWizard implements ResourceStep.Listener, I_Wizard {
    /**
     * Tag for every log message in this class, also returned by getInternalName.
     */
    private static String internalName = "WebConnectionWizard";
    /**
     * Extension without a dot, used both for the default file name and for the file chooser filter
     * in finish.
     */
    public static String WEB_EXTENSION = "otm";
    public static String WEB_DESCRIPTION = "Orbit Tile Map Service format";

    private I_OrbitClient orbitClient;
    private DataSetList dataSetList;
    private UIFDesktop desktop;
    private ToolAction toolAction;

    private WizardEventManager eventManager;
    private WizardStepList stepList;
    private Component parentComponent;

    private ResourceStep resourceStep;
    private ConfigurationStep configurationStep;
    private FinishStep finishStep;

    public WebConnectionWizard(I_OrbitClient orbitClient,DataSetList dataSetList,
                               UIFDesktop desktop,ToolAction toolAction){
        this.orbitClient = orbitClient;
        this.dataSetList = dataSetList;
        this.desktop = desktop;
        this.toolAction = toolAction;

        eventManager = new WizardEventManager();
        stepList = new WizardStepList(this);

        // Registering the wizard as listener routes the resource step's completion state into
        // dispatchCompleted.
        resourceStep = new ResourceStep(this, orbitClient, desktop);
        resourceStep.addListener(this);

        // Built after resourceStep because it is given that step to work from.
        configurationStep = new ConfigurationStep(this, resourceStep);
        finishStep = new FinishStep(this, toolAction);

        // The order of the adds sets the step indexes, so index 0, used by start, is the resource
        // step.
        stepList.clear();
        stepList.add(resourceStep);
        stepList.add(configurationStep);
        stepList.add(finishStep);       
    }

    /**
     * Owner of the file chooser in finish; it stays null if this is never called.
     */
    public void setParentComponent( Component parentComponent ) {
        this.parentComponent = parentComponent;
    }

    @Override
    public void dispatchCompleted(boolean completed) {
        // Passing false locks the later steps and the finish action again, so they follow the
        // resource step's state both ways.
        eventManager.fireCanFinish(completed);
        configurationStep.setAccessible(completed);
        finishStep.setAccessible(completed);
    }

    public void start() {
        // Steps are cleared before the configuration change is fired, so listeners see the reset
        // state.
        resourceStep.clearStep();
        configurationStep.clearStep();
        finishStep.clearStep();
        getEventManager().fireStepConfigurationChange();

        eventManager.fireCanCancel(true);
        stepList.setStepIndex(0);
    }

    /**
     * finish calls this after a successful run, where it has no effect.
     */
    public void cancel() {
        // Nothing to unload
    }

    /**
     * Replaces any existing content of the chosen file. Each definition gets the platform line
     * separator and is encoded with the default charset. A null array still creates the file,
     * left empty. Errors are logged and rethrown, so finish stops and shows its error dialog.
     */
    private static void writeLines(File omt, String[] tmpFiles) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(omt);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            if( tmpFiles != null){
                for(int i=0;i<tmpFiles.length;i++){
                    bos.write(tmpFiles[i].getBytes());
                    bos.write(System.getProperty("line.separator").getBytes());
                }
            }
            bos.flush();
            // Closing the buffered stream also closes out; the finally block covers a failure
            // before this line.
            bos.close();
        } catch (Exception e) {
            Message.printError(internalName,e,"Error while write omt file.");
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Message.printError(internalName,e,"Error while write omt file.");
                }
            }
        }
    }

    public void finish() {
        try{
            Message.print(internalName,"Start creating web resource");
            String[] definitions = configurationStep.getDefinitions();
            // A null result stops here with a localized error dialog, before any file is chosen or
            // written.
            if(definitions == null){
                Message.printError(internalName,"The web resource can't be created!");
                String title = Settings.getLanguage("uif.webresource.wizard.title", "Create new web resource");
                String message = Settings.getLanguage("uif.webresource.wizard.message", "The web resource can't be created!");
                MessageDialog.showErrorDialog(getComponent(), message, title);
                return;
            }
            String nameStep = resourceStep.getName();
            Message.print(internalName,"New name of the web resource is '" + nameStep + "'");
            File defaultOmt;
            String location = FileSelection.getLastLocation();
            // Builds the suggested path, e.g. location "/data" and name "roads" give
            // "/data/roads.otm"; with no remembered location the name alone is used.
            if (location != null)
                defaultOmt = new File(location+ "/" +nameStep+"."+WEB_EXTENSION);
            else
                defaultOmt = new File(nameStep+"."+WEB_EXTENSION);

            String title = Settings.getLanguage("uif.webresource.wizard.title", "Create new web resource");
            String[] extension = {WEB_EXTENSION};
            String[] description = {WEB_DESCRIPTION};
            String omtPath = FileSelection.selectWriteFile(title, parentComponent, defaultOmt.getPath(),
                    extension, description);
            // A null path means the chooser was cancelled, so nothing is written and finish
            // returns without an error.
            if (omtPath != null) {
                Message.print(internalName,"Create otm file = "+omtPath);
                File omt = new File(omtPath);
                // Stores the chosen folder so the next run suggests it.
                FileSelection.setLastLocation(omt.getParentFile());
                // The busy cursor is cleared in the outer finally, whether the run succeeds, fails
                // or returns early.
                CursorManager.setBusyCursor();

                Message.print(internalName,"Write otm file with '" + definitions.length + "' definitions");
                writeLines(omt,definitions);

                Message.print(internalName,"Create and open new temp client");
                // Generate the new web resource and open it
                I_OrbitClient tmpCLient = OrbitClientFactory.create();
                tmpCLient.open();
                I_DataSet realdataSet;
                try {

                Message.print(internalName,"Open new dataset");
                I_DataSet tmpDataSet = tmpCLient.openDataSet(omtPath);

                String crs = resourceStep.getCRSDataSet();
                Message.print(internalName,"CRS is '" + crs + "'");
                // Both branches write the descriptor the same way; only this one sets the CRS, and
                // an unresolved CRS name aborts with the data file already written.
                if(crs!=null){
                    CRS selected_crs = CRSFactory.findCRS(crs);
                    if(selected_crs == null) {
                        throw new RuntimeException(internalName+" : Can't find the crs");
                    }
                    // The descriptor path is derived from the chosen path and the extension "ord".
                    String newOrdPath = Files.replaceExtension(omtPath,"ord");
                    Message.print(internalName,"Saving resource descriptor '" + newOrdPath + "'");

                    // Saving resource.
                    DataSetDescription description1 = tmpDataSet.getDataSetDescription();
                    description1.setCRS(crs);
                    String userName = resourceStep.getDisplayName();
                    // Trimming makes a whitespace-only display name count as blank, in which case
                    // the description's own user name is kept.
                    if(userName.trim().length()!=0){
                        description1.setUserName(userName);
                    }
                    ResourceDescriptor.writeFile(newOrdPath, description1, tmpDataSet.getModelDefinitions());
                }else{
                    String newOrdPath = Files.replaceExtension(omtPath,"ord");
                    Message.print(internalName,"Saving resource descriptor '" + newOrdPath + "'");

                    // Saving resource.                    
                    DataSetDescription description1 = tmpDataSet.getDataSetDescription();
                    String userName = resourceStep.getDisplayName();
                    if(userName.trim().length()!=0){
                        description1.setUserName(userName);
                    }
                    ResourceDescriptor.writeFile(newOrdPath, description1, tmpDataSet.getModelDefinitions());
                }

                Message.print(internalName,"Open dataset in orbit client");
                // Open the new web resource in the orbit client
                realdataSet = orbitClient.openDataSet(tmpDataSet.getDataSetName());
                } finally {
                Message.print(internalName,"Close the temp client");
                // Close the temporary OrbitClient.
                tmpCLient.close();
                }

                Message.print(internalName,"Fire change event");
                // The change event fires only after the temporary client is closed.
                realdataSet.fireChangeEvent();

                Message.print(internalName,"Show dataset in datasetlist");
                // Show the resource in the DataSetList.
                showDataSetInList(realdataSet);

                cancel();

                Message.print(internalName,"Creating web resource is done");
                // The properties action runs only when the finish step's checkbox is set, and only
                // after the dataset has been selected in the list.
                if(finishStep.isOpenPropertiesChecked()) {
                // Open the properties
                finishStep.getOpenPropertiesAction().doAction();
                }
            }
        }catch(Exception e){
            Message.printError(internalName,e,"Error while saving web resource.");
            MessageDialog.showErrorDialog("Error saving web resource.");
        }finally {
            CursorManager.clearBusyCursor();
        }    
    }

    /**
     * Shows a DataSet item in the DataSetList.
     * @param item The DataSet whose item is sought and selected.
     */
    private void showDataSetInList(I_DataSet item){
        // A missing list, a null dataset or a null dataset name each end the method quietly.
        if (dataSetList == null) {
            return;
        }
        if (item == null) {
            return;
        }
        String name;
        if ((name = item.getDataSetName()) == null) {
            return;
        }
        DataSetItem uifItem;
        // If no item has that name, nothing changes; otherwise the item is selected, made visible
        // and the list redrawn.
        if ((uifItem = dataSetList.find(name)) != null) {
            Message.print(internalName,"DataSetItem '" + uifItem.getDataSetName() +"' has found!");
            dataSetList.setSelected(uifItem);
            uifItem.setVisible(true);
            dataSetList.refreshDisplay();
        }
    }
   
    public String getInternalName() {
        return internalName;
    }

    public String getUserName() {
        return Settings.getLanguage("wizard.connect_generic_resource.web_file.username", "Connect Generic Resource - Web File");
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    /**
     * finish also uses this panel as the parent of the error dialog when no definitions are
     * available.
     */
    public JComponent getComponent() {
        return WizardStyle.wizardPanel(this, false);
    }

    public JComponent getHelpComponent() {
        // The wizard has no help panel.
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    public boolean hasTableOfContent() {
        // Together with isSingleStep, this tells the wizard frame to show neither a table of
        // contents nor a single-step layout.
        return false;
    }

    public boolean isSingleStep() {
        return false;
    }
}
