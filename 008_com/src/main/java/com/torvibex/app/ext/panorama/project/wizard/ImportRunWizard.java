package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Factory to create and manage the import Mapping Resource wizards.
 * It creates the 'import Mapping Resource' wizard (with Wizard class) and starts it.
 *
 */
public final class ImportRunWizard {        
    
    
    /**
     * Add the steps for the import Mapping Resource wizard, used just at the creation of the wizard.
     * 
     * @param context
     * @param viewer
     * @return a Wizard object
     */
    public static StandardWizard createImportRunWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {
            //Create the wizard
            String name = Settings.getLanguage("ext_panorama.run.import.username", "Import Mapping Resource");
            // The wizard holds a single CreateRunStep, which getCreateRunStep later reads back at
            // index 0.
            final StandardWizard wiz = new StandardWizard(context, "ImportMappingResource", name, false, true, null);
            
            //Create the step
            CreateRunStep step_import = new CreateRunStep(wiz, viewer);
            
            //Add it to the wizard
            wiz.setSteps(new I_WizardStep[]{step_import});
            
            // Returned unstarted; initialiseImportRunWizard enables the buttons and starts it.
            return wiz;
        }
        catch(Exception e) {
            Message.printError("ImportRunWizard", e, "Error while"
                    + " creating the import Mapping Resource wizard");
            // Callers get null on any failure and must check for it.
            return null;
        }
    }
    
    /**
     * Initialise the import Mapping Resource wizard and start it.
     * 
     * @param wiz
     */
    public static void initialiseImportRunWizard(final StandardWizard wiz) {       
        //Set the event button available
        wiz.getEventManager().fireCanCancel(true);
        // Cancel is enabled and Finish disabled before start, so the wizard opens with Finish
        // unavailable.
        wiz.getEventManager().fireCanFinish(false);
        wiz.start();
    }

    /**
     * Get the ImportMapping Resource step associated to the wizard.
     * 
     * @param wiz
     * @return a CreateRunStep object
     */
    public static CreateRunStep getCreateRunStep(StandardWizard wiz){
        // The cast relies on createImportRunWizard having set one CreateRunStep at index 0. A
        // wizard with another first step throws ClassCastException.
        return (CreateRunStep) wiz.getSteps()[0];
    }
    
    /** Utility class. */
    private ImportRunWizard(){}
    
}
