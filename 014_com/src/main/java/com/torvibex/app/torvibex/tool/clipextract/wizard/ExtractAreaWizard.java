/*
 * Runs a two-step wizard, a configuration panel followed by an extractor panel, and passes what
 * the user chooses on to an AreaExtractor. The constructor sets everything up in order: the event
 * manager, the step list, and both panels. The wizard listens to each panel, and each panel also
 * joins the optional shared listener list. The navigation, overview and wizard panel are built
 * last. When the configuration panel reports a change, its cut flag goes to the extractor. When
 * the extractor panel asks to extract, the call goes straight to the extractor. Cancel and finish
 * do the same thing: they only hide the parent window.
 */
package com.torvibex.app.torvibex.tool.clipextract.wizard;

import com.torvibex.app.torvibex.tool.clipextract.AreaExtractor;
import com.torvibex.app.torvibex.tool.clipextract.panel.ConfigurationPanel;
import com.torvibex.app.torvibex.tool.clipextract.panel.ExtractorPanel;
import com.torvibex.app.torvibex.tool.clipextract.panel.ext.I_ListenerList;
import com.torvibex.orbitx.uif.dataseteditor.UIManager;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.tool.wizard2.container.NavigationComponent;
import com.torvibex.tool.wizard2.container.OverviewComponent;

import javax.swing.JComponent;

/**
 * Serves as the wizard and as the listener of both of its own step panels.
 */
public class ExtractAreaWizard implements ConfigurationPanel.Listener, ExtractorPanel.Listener, I_Wizard {

    private String logName = "ExtractAreaWizard";

    // internal name is independent from locale
    private static String internalName = "ExtractAreaWizard";
    // user name is language dependent

    private String userName = Settings.getLanguage("extract.area.username", "Extract Objects within an area.");
    // parent window

    private ChildWindow window;

    // ui manager
    private UIManager uiManager;

    // parent dataset name
    private String datasetName;

    // area extractor
    private AreaExtractor areaExtractor;

    // listener list
    private I_ListenerList listenerList;

    // wizard event manager
    private WizardEventManager eventManager;

    // wizard step list
    private WizardStepList stepList;

    // wizard step 1
    private ConfigurationPanel configurationPanel;

    // wizard step 2
    private ExtractorPanel extractorPanel;

    // component
    private JComponent component, helpComponent;

    // overview component
    private OverviewComponent overview;
    private NavigationComponent navigation;

    /**
     * constructor
     * @param window ChildWindow
     * @param uiManager UIManager
     * @param datasetName String
     * @param areaExtractor AreaExtractor
     */
    public ExtractAreaWizard(ChildWindow window, boolean showCancel, UIManager uiManager, String datasetName, AreaExtractor areaExtractor, I_ListenerList listenerList) {
        // The window may be null; cancel and finish then do nothing.
        this.window = window;
        this.uiManager = uiManager;
        this.datasetName = datasetName;
        this.areaExtractor = areaExtractor;
        this.listenerList = listenerList;

        eventManager = new WizardEventManager();
        stepList = new WizardStepList(this);

        // Each panel gets this wizard as its owner and adds the wizard as a listener, so panel
        // events come back to changedConfigurationPanel and doExtract below.
        configurationPanel = new ConfigurationPanel(this, uiManager, datasetName);
        configurationPanel.addListener(this);
        // The listener list is optional; when it is null, the panels only talk to this wizard.
        if (listenerList!=null)
            listenerList.addListener(configurationPanel);
        extractorPanel = new ExtractorPanel(this);
        extractorPanel.addListener(this);
        if (listenerList!=null)
            listenerList.addListener(extractorPanel);

        // The list is cleared before adding, so it holds exactly two steps in order: index 0 is
        // configuration and index 1 is the extractor.
        stepList.clear();
        stepList.add(configurationPanel);
        stepList.add(extractorPanel);

        navigation = new NavigationComponent(this);
        overview = new OverviewComponent(this);
        // The wizard panel is built once here and handed out unchanged by getComponent; showCancel
        // controls whether it offers a cancel control.
        component = WizardStyle.wizardPanel(this, showCancel);
    }

    //----------------
    // I_Wizard methods
    //----------------

    public void start() {
        // Step listeners are told the configuration changed and cancel is enabled before the first
        // step is selected.
        getEventManager().fireStepConfigurationChange();
        eventManager.fireCanCancel(true);
        stepList.setStepIndex(0);
    }

    public void cancel() {
        // With no parent window there is nothing to hide.
        if (window != null) {
            window.setVisible(false);
        }
    }

    public void finish() {
        // Finishing runs no extraction; that happens only through doExtract, which the extractor
        // panel triggers.
        cancel();
    }

    public String getInternalName() {
        return internalName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    public JComponent getComponent() {
        return component;
    }

    public JComponent getHelpComponent() {
        // The help panel is empty, created on first request and reused afterwards.
        if (helpComponent == null) {
            helpComponent = OrbitComponents.createPanel();
        }
        return helpComponent;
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
    //----------------
    // ConfigurationPanel.Listener methods
    //----------------

    /**
     * Does the selection are cut to the given extracted objects
     * @param param Object[] this param list is compose as [boolean]
     */
    @Override
    public void changedConfigurationPanel(Object[] param) {
        // An empty array is ignored. Only the first element is read, and it must be a Boolean,
        // otherwise the cast fails.
        if (param.length <= 0)
            return;
        
        boolean cutObjects = ((Boolean)param[0]).booleanValue();

        areaExtractor.setCutObjects(cutObjects);
    }

    /**
     * Call the extract method on the areaExtractor
     */
    @Override
    public void doExtract() {
        areaExtractor.doExtract();
    }
}
