package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.FilterPhotoPositions;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessDepthImagesStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImagesFromPointCloudStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessPanoramaImageStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessPanoramasFromPointCloudStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessPlanarsFromPanoramaStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessPointCloudColorizeOrthoStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessPointCloudColorizeStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessPointCloudImageStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessTemplateStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessVirtualPanoramasStep;
import com.torvibex.app.ext.panorama.util.virtualpanorama.CreateVirtualPanoramas;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.container.TableOfContentStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory to create and manage the generate-data Mapping Resource wizards.
 * It creates the 'generate-data Mapping Resource' wizard (with Wizard class), use it (run or modify) and
 * manage the display or not of the needed process steps according to what is
 * in the project.
 *
 */
public final class GenerateDataMappingResourceWizard {   
    //Constant
    public static final String TITLE = Settings.getLanguage("ext_panorama.generate.data.title", "Generate Data");
    
    /**
     * Add the steps for the generate-data Mapping Resource wizard, used just at the creation of the wizard.
     * 
     * @param context
     * @param viewer
     * @return a Wizard object
     */
    public static StandardWizard createGenerateDataMappingResourceWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {
            //Create the wizard
            String name = Settings.getLanguage("ext_panorama.run.generate.data.username", "Generate Data");
            // The wizard is returned without being started;
            // initialiseGenerateDataMappingResourceWizard later trims its steps and starts it.
            final StandardWizard wiz = new StandardWizard(context, "GenerateDataMappingResource", name, true, false, null);
     
            //Create the steps list
            final List<I_WizardStep> a_steps = new ArrayList<I_WizardStep>();
            // The order of these adds fixes the indices 0 to 11 that
            // initialiseGenerateDataMappingResourceWizard uses to pick steps. Inserting, removing
            // or reordering a step shifts every later index and breaks the 12-step check there.
            a_steps.add(new TableOfContentStep(wiz));
            a_steps.add(new ProcessPanoramaImageStep(wiz, viewer));
            a_steps.add(new ProcessPointCloudImageStep(wiz, viewer));
            a_steps.add(new ProcessPointCloudColorizeStep(wiz, viewer));
            a_steps.add(new ProcessPointCloudColorizeOrthoStep(wiz, viewer));
            a_steps.add(new ProcessVirtualPanoramasStep(wiz, viewer));
            a_steps.add(new ProcessPlanarsFromPanoramaStep(wiz,viewer));
            a_steps.add(new ProcessImagesFromPointCloudStep(wiz,viewer));
            a_steps.add(new ProcessPanoramasFromPointCloudStep(wiz,viewer));
            a_steps.add(new ProcessTemplateStep(wiz,viewer));
            a_steps.add(new FilterPhotoPositions(wiz,viewer));
            // The depth image step is always created so that the wizard holds all 12 steps
            Start.isStartupBeta(viewer.isImportUpload(), "Create Depth Images");
            // Added whatever the beta check returns, so this step always sits at index 11. The
            // beta condition only takes effect when steps are kept at initialisation.
            a_steps.add(new ProcessDepthImagesStep(wiz,viewer));
            //Add steps to the wizard
            I_WizardStep[] steps_array = new I_WizardStep[0];
            // Passing a zero-length array makes toArray allocate a new array of exactly the list
            // size.
            steps_array = a_steps.toArray(steps_array);
            wiz.setSteps(steps_array);
            
            return wiz;
        }
        catch(Exception e) {
            // On any failure the caller gets null instead of a wizard and must check for it before
            // initialising.
            Message.printError("GenerateDataMappingResourceWizard", e, "Error while creating the generate-data Mapping Resource wizard");
            return null;
        }
    }
    
    /**
     * Initialise the generate-data Mapping Resource wizard, keeping the steps needed
     * according to the data contained in the project, and start it.
     * 
     * @param wiz
     * @param steps
     * @param viewer
     */
    public static void initialiseGenerateDataMappingResourceWizard(StandardWizard wiz, I_WizardStep[] steps, PanoramaViewer viewer) {
        try {
            //Steps to keep for the wizard
            ArrayList<I_WizardStep> steps_to_keep = new ArrayList<I_WizardStep>();
            
            //Check the steps number
            if(steps.length != 12) {
                // Any count other than 12 means the indices below cannot be trusted. The method
                // returns before setSteps and start, so the wizard is never shown.
                Message.printError("GenerateDataMappingResourceWizard", "No 12 steps for wizard 'GenerateDataMappingResource'");
                return;
            }
            
            //Get the datasets of the project
            Project project = viewer.getProject();
            // A null dataset counts as absent in every condition below.
            I_DataSet pointCloud_ds = project.getDataSet("PointCloud");
            I_DataSet panorama_ds = project.getDataSet("Panorama");
            I_DataSet planar_ds = project.getDataSet("Planar");
            I_DataSet ortho_ds = project.getDataSet("Ortho");
            
            //Add Table Of Content step
            steps_to_keep.add(steps[0]);
            
            //Add Panorama image step
            if (panorama_ds!=null){                
                // Kept steps are added in index order, so the displayed order always matches the
                // creation order. The table of contents is always first.
                steps_to_keep.add(steps[1]);
            }
            
            //Add Point Cloud image step
            if (pointCloud_ds!=null){
                steps_to_keep.add(steps[2]);   
            }
            
            //Add Colored Point Cloud step
            if (pointCloud_ds!=null &&
                (panorama_ds!=null)){
                // Colouring needs both a point cloud and panoramas; it is skipped if either is
                // missing.
                steps_to_keep.add(steps[3]);
            }
            
            //Add Ortho step
            if (pointCloud_ds!=null &&
                (ortho_ds!=null) ){
                steps_to_keep.add(steps[4]);
            }
            
            //Add Virtual Panoramas step
            if (CreateVirtualPanoramas.hasVirtualPanoramas(project)) {
                steps_to_keep.add(steps[5]);
            }
            
            //Add Planar step
            if (panorama_ds!=null
                    && ProcessPlanarsFromPanoramaStep.canSplitPanoramaImages(viewer)){
                // Both the panorama dataset and the viewer check are required; the check is not
                // called when there is no panorama dataset.
                steps_to_keep.add(steps[6]);
            }
            
            //Add Images from Point Cloud step
            if(ProcessImagesFromPointCloudStep.canExportEmbeddedImages(viewer)){
                steps_to_keep.add(steps[7]);
            }
            
            //Add Panoramas from Point Cloud step
            if(pointCloud_ds!=null &&
               panorama_ds!=null){
                // Same condition as the colouring step: both point cloud and panoramas.
                steps_to_keep.add(steps[8]);            
            }
            
             //Add Template step
            if(!project.isVersion1()){
                steps_to_keep.add(steps[9]);            
            }
            
            //Add Filter Photo Positions step
            if(panorama_ds!=null || planar_ds!=null){
                // Either panoramas or planars are enough for this step.
                steps_to_keep.add(steps[10]);            
            }
            
            // Add Depth image step
            if (Start.isStartupBeta(viewer.isImportUpload(), "Create Depth Images")
                    && pointCloud_ds != null
                    && (panorama_ds != null || planar_ds != null)) {
                // Needs the beta flag, a point cloud and at least one image dataset, either
                // panorama or planar.
                steps_to_keep.add(steps[11]);
            }
            
            //Set the steps to display (a subset of the total number of steps)
            I_WizardStep[] steps_array = new I_WizardStep[0];
            steps_array = steps_to_keep.toArray(steps_array);
            // Replaces the full step list with the kept subset. The table of contents is always
            // kept, so the subset is never empty.
            wiz.setSteps(steps_array);
            
            //Start the wizard
            wiz.start();
        }
        catch(Exception e) {
            // Exceptions are only logged, and the wizard is not started.
            Message.printError("GenerateDataMappingResourceWizard", e, "Error while initialise the generate-data Mapping Resource wizard");
        }
    }
    
    /** Utility class. */
    private GenerateDataMappingResourceWizard(){}
    
}
