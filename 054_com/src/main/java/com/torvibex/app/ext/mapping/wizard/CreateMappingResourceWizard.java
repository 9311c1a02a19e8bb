/*
 * Drives a one-step wizard that creates a single mapping resource. The constructor wires up the
 * step list, event manager, one creation step and a keystroke helper. start() resets the list to
 * that step, announces the configuration, allows cancel, blocks finish, selects step 0 and
 * registers keystrokes. Both cancel() and finish() fire their event first and then call
 * stop(true), which clears the steps, removes the workspace's wizard and unregisters keystrokes.
 */
package com.torvibex.app.ext.mapping.wizard;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard to create a mapping resource.
 */
public class CreateMappingResourceWizard implements I_Wizard {

    private MappingExtension mappingExtension;
    
    private WizardStepList stepList;
    
    private WizardEventManager eventManager;
    
    private CreateMappingResourceStep step;
    
    private NavigationKeystrokeWizard keystrokeWizard;
    
    public CreateMappingResourceWizard(MappingExtension mappingExtension) {
        
        this.mappingExtension = mappingExtension;
        
        stepList = new WizardStepList(this);
        
        eventManager = new WizardEventManager();
        
        // Created once here and reused on each start(); it receives this wizard along with the
        // extension.
        step = new CreateMappingResourceStep(this.mappingExtension, this);
        
        keystrokeWizard = new NavigationKeystrokeWizard(this.mappingExtension.getKeyboardManager(), this);
    }
    
    public void start() {
        
        // Without this clear, calling start() again would add the same step a second time.
        stepList.clear();
        
        stepList.add(step);
        
        getEventManager().fireStepConfigurationChange();
        
        getEventManager().fireCanCancel(true);
        
        getEventManager().fireCanFinish(false);
        
        // Selection comes last, after the step is added and the listeners have been notified.
        stepList.setStepIndex(0);
        
        keystrokeWizard.addKeystrokes();
    }

    public void stop(boolean clearWizard) {
        
        stepList.clear();
        
        // Passing false keeps the workspace's wizard set, but the keystrokes are still removed
        // below.
        if(clearWizard){
            mappingExtension.getWorkspace().setWizard(null);
        }
        
        keystrokeWizard.removeKeystrokes();
    }

    public void cancel() {
        
        // The event is fired while the step list still holds the step, because stop() empties it.
        getStepList().fireEvent("cancelledWizard", null);
        
        stop(true);
    }

    public void finish() {
        
        getStepList().fireEvent("stoppedWizard", null);
        
        stop(true);
    }

    public String getInternalName() {
        return MappingExtension.WIZARD_CREATE_MAPPING_RESOURCE;
    }

    public String getUserName() {
        return Settings.getLanguage("mapping.wizard.create.username", "Create Mapping Resource");
    }

    public WizardStepList getStepList() {
        return stepList;
    }

    public JComponent getComponent() {
        return keystrokeWizard.getWizardComponent();
    }

    public JComponent getHelpComponent() {
        // No help panel is offered for this wizard.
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
        return true;
    }
}
