package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Factory to create and manage the open Mapping Resource wizards.
 * It creates the 'open Mapping Resource' wizard (with Wizard class) and starts it.
 *
 */
public final class OpenRunWizard {      
    
    
    /**
     * Add the steps for the open Mapping Resource wizard, used just at the creation of the wizard.
     * 
     * @param context
     * @param viewer
     * @return a Wizard object
     */
    public static StandardWizard createOpenRunWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {
            //Create the wizard
            String name = Settings.getLanguage("ext_panorama.run.open.username", "Select Mapping Resource");
            // The wizard holds a single ChooseRunStep, which setFocusOnComponent and
            // getChooseRunStep read back at index 0.
            final StandardWizard wiz = new StandardWizard(context, "OpenMappingResource", name, false, true, null);
            
            //Create the step
            ChooseRunStep  step_import = new ChooseRunStep(wiz, viewer, 1);
            
            //Add it to the wizard
            wiz.setSteps(new I_WizardStep[]{step_import});
            
            return wiz;
        }
        catch(Exception e) {
            Message.printError("OpenRunWizard", e, "Error while"
                    + " creating the open Mapping Resource wizard");
            // Callers get null on any failure and must check for it before initialising.
            return null;
        }
    }
    
    /**
     * Initialise the open Mapping Resource wizard and start it.
     * 
     * @param wiz
     */
    public static void initialiseOpenRunWizard(final StandardWizard wiz) {       
        //Set the event button available
        wiz.getEventManager().fireCanCancel(true);
        // Cancel is enabled and Finish disabled before start, so the wizard opens with Finish
        // unavailable.
        wiz.getEventManager().fireCanFinish(false);
        wiz.start();
    }
    
    /**
     * Set the focus on the step contained in the wizard.
     * 
     * @param wiz
     */
    public static void setFocusOnComponent(StandardWizard wiz) {
        //Get the single step associated to the wizard
        ChooseRunStep step_choose = (ChooseRunStep) wiz.getSteps()[0];
                        
        // The cast above relies on createOpenRunWizard having set one ChooseRunStep at index 0.
        // Any other first step throws ClassCastException.
        step_choose.setFocus();
    }
    
    /**
     * Get the open Mapping Resource step associated to the wizard.
     * 
     * @param wiz
     * @return a ChooseRunStep object
     */
    public static ChooseRunStep getChooseRunStep(StandardWizard wiz){
        // Same index 0 and cast rule as setFocusOnComponent. An empty step array throws
        // ArrayIndexOutOfBoundsException.
        return (ChooseRunStep) wiz.getSteps()[0];
    }
    
    
    /** Utility class. */
    private OpenRunWizard(){}    
}
