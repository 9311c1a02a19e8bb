/*
 * Runs a four-step wizard for building a kernel density: source, setting, show and create. It
 * lives inside a child window. The constructor must create the event manager and step list before
 * prepareSteps, which builds the steps and a logic object that links them. The wizard panel is
 * built last, from the completed step list. start() returns to the first step. cancel and finish
 * both clear the create step's kernel flag and only hide the window, so the caller can show the
 * same instance again. The help panel is built once on first request.
 */
package com.torvibex.app.ext.kerneldensity;

import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class KernelDensityWizard implements I_Wizard {

    private final String internalName = "KernelDensityWizard";
    private final String wizardName = "KernelDensityWizard";
    /**
     * Resolved once, when the wizard is constructed, from the language settings, with English text
     * as the fallback.
     */
    private final String userName = Settings.getLanguage("kerneldensity.wizard.username", "Create a kernel density.");
    private WizardEventManager eventManager;
    private WizardStepList stepList;
    private JComponent component;
    private JPanel helpComponent;
    private SourceStep sourceStep;
    private SettingStep settingStep;
    private CreateStep createStep;
    private ShowStep showStep;
    private DataSetList dataSetList;
    private KernelDensityWizardLogic logic;
    private ChildWindow window;
    private Application application;

    /**
     * Constructor
     *
     * @param parentWindow
     * @param showBorder
     */
    public KernelDensityWizard(ChildWindow parentWindow, boolean showBorder, DataSetList dataSetList, Application application) throws Exception {
        this.application = application;
        this.window = parentWindow;
        this.dataSetList = dataSetList;
        eventManager = new WizardEventManager();
        stepList = new WizardStepList(this);
        // Steps are prepared before the panel is built, so the wizard handed to
        // WizardStyle.wizardPanel already holds its four steps.
        prepareSteps();
        component = WizardStyle.wizardPanel(this, showBorder);
    }

    /**
     * Makes a panel completely enabled/disabled.
     *
     * @param panel on which enabled/disabled state should be cascaded
     * @param state the state to set the enabled/disabled state
     */
    public static void setPanelEnabled(JPanel panel, boolean state) {
        // Recurses into nested JPanels without calling setEnabled on the panels themselves. Any
        // other container, such as a scroll pane, is toggled only on itself, not on its children.
        Component[] components = panel.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JPanel) {
                setPanelEnabled((JPanel) components[i], state);
            } else {
                components[i].setEnabled(state);
            }
        }
    }

    public void start() {
        // Announces the configuration change, allows cancelling, and then moves to step index 0,
        // the source step.
        getEventManager().fireStepConfigurationChange();
        eventManager.fireCanCancel(true);
        stepList.setStepIndex(0);
    }

    /**
     * Preparing the different steps of the wizard and adding them to the
     * StepList.
     */
    public void prepareSteps() throws Exception {
        sourceStep = new SourceStep(this, dataSetList, application);
        settingStep = new SettingStep(this);
        showStep = new ShowStep(this);
        // The create step takes the source step, so it must be built after it.
        createStep = new CreateStep(this, sourceStep);
        // The logic object receives all four steps and the application before the steps are put
        // into the list.
        logic = new KernelDensityWizardLogic(this, sourceStep, settingStep, showStep, createStep, application);
        // Clearing first lets prepareSteps run again without adding the steps twice.
        stepList.clear();
        // The order of the add calls, not the order of construction, sets the step order: source,
        // setting, show, create.
        stepList.add(sourceStep);
        stepList.add(settingStep);
        stepList.add(showStep);
        stepList.add(createStep);
    }

    @Override
    public void cancel() {
        Message.print("KernelDensityWizard", "Cancelling...");
        // Resets the kernel flag so that the next run starts as if no kernel had been made.
        createStep.setKernelMade(false);
        // The window is hidden, not disposed, so ExtensionManager can show it again and restart
        // this wizard.
        window.setVisible(false);
    }

    @Override
    public void finish() {
        // Finishing behaves exactly like cancelling: the flag is reset and the window is hidden.
        cancel();
    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    /**
     * Returns a fixed help component that should be supplied with the wizard.
     *
     * @return
     */
    @Override
    public JComponent getHelpComponent() {
        // Built on the first call and cached, so later calls return the same panel.
        if (helpComponent == null) {
            helpComponent = WizardStyle.getBorderPanel(0, 0);
            WizardStyle.setOuterBorder(helpComponent);
            helpComponent.add(WizardStyle.getStepTitle(Settings.getLanguage("kerneldensity.help", "Help")), BorderLayout.NORTH);
            JPanel helpPanel = WizardStyle.getPanel(0, 0.0F);
            WizardStyle.space(helpPanel, 5);
            WizardStyle.subTitle(helpPanel, Settings.getLanguage("kerneldensity.help.step1.title", "Source"));
            WizardStyle.helpText(helpPanel, Settings.getLanguage("kerneldensity.help.step1.text", "Select a type of source material you want to use to create a kernel density with."));
            WizardStyle.space(helpPanel, 5);
            WizardStyle.subTitle(helpPanel, Settings.getLanguage("kerneldensity.help.step2.title", "Setting"));
            WizardStyle.helpText(helpPanel, Settings.getLanguage("kerneldensity.help.step2.text", "Settings of the kernel density."));
            WizardStyle.space(helpPanel, 5);
            WizardStyle.subTitle(helpPanel, Settings.getLanguage("kerneldensity.help.step3.title", "Show"));
            WizardStyle.helpText(helpPanel, Settings.getLanguage("kerneldensity.help.step3.text", "Show the kernel density."));
            WizardStyle.space(helpPanel, 5);
            WizardStyle.subTitle(helpPanel, Settings.getLanguage("kerneldensity.help.step4.title", "Create"));
            WizardStyle.helpText(helpPanel, Settings.getLanguage("kerneldensity.help.step4.text", "Calculating the kernel density."));
            helpComponent.add(WizardStyle.getScrollPanel(helpPanel), BorderLayout.CENTER);
        }
        return helpComponent;
    }

    /**
     * Returns the event manager for this wizard.
     *
     * @return
     */
    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Indicates if the content of the definition of the project (Table of
     * Content) should be indicated or not.
     *
     * @return
     */
    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }
}
