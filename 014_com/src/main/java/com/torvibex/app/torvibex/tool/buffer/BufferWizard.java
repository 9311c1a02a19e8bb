package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.util.FenceTool;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BufferWizard implements I_Wizard{

    private final String internalName = "BufferWizard";
    private Application application;
    private String name;
    private WizardEventManager eventManager;
    private WizardStepList stepList;
    private JComponent component;
    private final String logTag = "BufferWizard";
    private final String userName = Settings.getLanguage("wizard.buffercreation.username", "Create a buffer around a selection.");


    // Define the steps
    private SelectSourceStep selectSourceStep;
    private SelectDistanceStep selectDistanceStep;
    private MakeBufferStep makeBufferStep;
    private SelectOutputStep selectOutputStep;
    private MakeSelectionStep makeSelectionStep;
    private ToolAction toolAction;
    private DataSetList dataSetList;
    private ObjectList objectList;
    private DataSetEditor dataSetEditor;
    private BufferWizardLogic logic;
    private ChildWindow childWindow;

    /**
     * BufferWizard constructor
     *
     * @param childWindow
     *              The tool window that hold this wizard. Null is no such window (if it is embedded in another
     *              window for example).
     * @param toolAction
     *              An interface to communicate with the tool manager
     * @param dataSetList
     *              An interface to communicate with the list of datasets (ToC)
     * @param dataSetEditor
     *              An interface to communicate with the dataSet editor
     * @throws Exception
     *              If the steps cannot be prepared
     */
    public BufferWizard(ChildWindow childWindow, boolean compactSize, ToolAction toolAction, DataSetList dataSetList, ObjectList objectList, DataSetEditor dataSetEditor,
            Application application, String name) throws Exception {
        this.childWindow = childWindow;
        this.toolAction = toolAction;
        this.objectList = objectList;
        this.dataSetList = dataSetList;
        this.dataSetEditor = dataSetEditor;
        this.application = application;
        this.name = name;
        this.eventManager = new WizardEventManager();
        // The step list must exist before prepareSteps, which clears and fills it. The panel is
        // built only after the steps are in place.
        stepList = new WizardStepList(this);
        prepareSteps();

        this.component = WizardStyle.wizardPanel(this, compactSize);
    }

    
    /**
     * Set the enable property of a JPanel and all its children recursively
     * @param p  The root panel
     * @param enabled The new state
     */
    public static void setPanelEnabled(JPanel p, boolean enabled){
        // Only leaf components change state: nested JPanels are recursed into but never enabled or
        // disabled themselves. Non-JPanel containers are switched as a whole, and their children
        // are left untouched.
        Component[] components = p.getComponents();
        for(int i=0; i<components.length; i++){
            Component c;
            if(components[i] instanceof JPanel){
                setPanelEnabled((JPanel)components[i], enabled);
            } else {
                c = components[i];
                c.setEnabled(enabled);
            }
        }
    }

    public void start(){
        // Start the first step
        selectSourceStep.start();
        // The first step is started and the configuration change announced before the list moves
        // to index 0.
        getEventManager().fireStepConfigurationChange();

        eventManager.fireCanCancel(true);
        
    
        // Say the stepManager to load the first panel
        stepList.setStepIndex(0);
    }

    /**
     * Add all step in the stepList and initiate them
     */
    public void prepareSteps() throws Exception {
        FenceTool fTool;
        

        // Open the fence tool on the dataset editor
        fTool = FenceTool.getInstance();
        // The fence tool is opened on the editor before the source step is built. The source step
        // receives it and is registered as its listener.
        fTool.open(dataSetEditor);

        // Select source step
        this.selectSourceStep = new SelectSourceStep(this, toolAction, dataSetList, objectList, fTool, dataSetEditor, application, name);        
        fTool.addListener(selectSourceStep);

        // Select distance step
        this.selectDistanceStep = new SelectDistanceStep(this);

        // Make buffer step
        this.makeBufferStep = new MakeBufferStep(this);

        // Select output step
        this.selectOutputStep = new SelectOutputStep(this);

        // Make selection step
        this.makeSelectionStep = new MakeSelectionStep(this, dataSetList);

        // Logic
        logic = new BufferWizardLogic(this, selectSourceStep, selectDistanceStep, makeBufferStep, selectOutputStep, makeSelectionStep, dataSetEditor, objectList, dataSetList);

        // Add steps
        this.stepList.clear();
        // Insertion order is the wizard's step order, so index 0 is the source selection that
        // start() opens.
        this.stepList.add(selectSourceStep);
        this.stepList.add(selectDistanceStep);
        this.stepList.add(makeBufferStep);
        this.stepList.add(selectOutputStep);
        this.stepList.add(makeSelectionStep);
    }

    public void clear() {
        // Guarded because logic stays null until prepareSteps has run.
        if(logic != null){
            logic.clear();
        }        
    }

    public void cancel() {
        Message.print(logTag, "Cancelling..");
        // Clear the logic and the source step
        logic.clear();
        selectSourceStep.clear();

        // Close window if exists
        if(childWindow != null){
            this.childWindow.setVisible(false);
        }
    }

    public void finish() {
        // Close window if exists
        cancel();
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * Get the User name
     * @return  The use name
     */
    public String getUserName() {
        return userName;
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    /**
     * Get the component of the wizard ( all components to display)
     * @return  The component 
     */
    public JComponent getComponent() {
        return component;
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
