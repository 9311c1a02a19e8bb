package com.torvibex.app.torvibex.ui;

import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.app.torvibex.application.TorviBexWorkspace;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.WizardParameters;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A simple class to handle the layout of the zone located below the dataSetList.
 */
public final class DetailPanel
    {

    //TorviBexApplication
    private TorviBexApplication application;

    //outerPanel, container for all others.
    private JPanel outerPanel;

    //Wizard panel.
    private JPanel wizardPanel;

    //HelpPanel panel.
    private JPanel helpPanel;

    //the tabArea.
    private DefaultTabArea tabArea;

    //the workspace.
    private TorviBexWorkspace workspace;

    //wizard
    private JComponent wizardComponent;

    //tree component
    private JComponent treeComponent;
    
    //assistant
    private JComponent assistantComponent;

    //Maximize Tabs Button.
    private JToggleButton maximizeTabsButton;


    /**
     * Default constructor.
     *
     * @param application is the TorviBexApplication.
     * @param workspace is the TorviBexWorkspace
     */
    public DetailPanel(final TorviBexApplication application, final TorviBexWorkspace workspace)
        {
        this.application = application;
        this.workspace = workspace;

        // The button starts selected only when the workspace panel mode is 1.
        this.maximizeTabsButton = this.application.getMainModule().getActionCenter().getMaximizeTabs().createToggleButton(workspace.getPanelMode() == 1, false, true, true);

        //create a new and better icon for this button.
        this.maximizeTabsButton.setSelectedIcon(Resources.getImageIcon("action_fitscreen.png"));
        boolean hasCloseTab = true;
        
        if (this.application.getMainModule().isImportUpload() && Start.isSimplifiedApplication())
            {
            //simplified applications in import/upload mode get no closable tabs.
            hasCloseTab = false;
            }
        
        this.tabArea = new DefaultTabArea(hasCloseTab);
        this.tabArea.addRightToolbar(this.maximizeTabsButton);

        this.wizardPanel = OrbitComponents.createPanel(new BorderLayout());
        // The wizard panel stays hidden until setWizardComponent receives a non-null component.
        this.wizardPanel.setVisible(false);

        this.helpPanel = OrbitComponents.createPanel(new BorderLayout());
        this.helpPanel.setPreferredSize(WizardParameters.SIZE_STANDARD);

        JPanel horizontalPanel = OrbitComponents.createPanel(new HorizontalLayout());
        horizontalPanel.add(this.wizardPanel, HorizontalLayout.place(0, true, false));
        horizontalPanel.add(this.helpPanel, HorizontalLayout.place(5, true, true));

        this.outerPanel = OrbitComponents.createPanel(new BorderLayout());
        this.outerPanel.add(horizontalPanel, BorderLayout.CENTER);

        // These calls apply the empty-state defaults: a standard preferred size and the tab area
        // inside the help panel. They must run after outerPanel and tabArea are created, because
        // both methods use them.
        this.setWizardComponent(null);
        this.setHelpComponent(null);
        }


    /**
     * Get the bottom level TabArea.
     * @return tabArea
     */
    public final TabArea getTabArea()
        {
        return this.tabArea;
        }



    /**
     * Simple getter/setter for this boolean value to reflect icon state.
     *
     * @param value the selected value.
     */
    public final void setMaximimizeTabsSelected(final boolean value)
        {
        //only fire event when changed.
        if (this.maximizeTabsButton.isSelected() != value)
            {
            this.maximizeTabsButton.setSelected(value);
            }

        //update the tooltipText.
        if (value)
            {
            this.maximizeTabsButton.setToolTipText(Settings.getLanguage("torvibex.action.noramtabs.tooltip", "Normalize the tabs frame"));
            }
        else
            {
            this.maximizeTabsButton.setToolTipText(Settings.getLanguage("torvibex.action.maximizetabs.tooltip", "Maximize / resize the tabs frame"));
            }
        }

    /**
     * Simple set whether the maximizedTabs functionality is available.
     *
     * @param value true or false
     */
    public final void setMaximimizeTabsAvailable(final boolean value)
        {
        this.maximizeTabsButton.setVisible(value);
        }

    /**
     * Lock the minimum height at the current value.
     */
    public final void lockMinimumHeight()
        {
        // Width is left at 0 so only the height is held. For example, a preferred height of 300
        // makes 300 the minimum height.
        this.outerPanel.setMinimumSize(new Dimension(0, (int)this.outerPanel.getPreferredSize().getHeight()));
        }

    /**
     * Unlock the minimum height so that we can shrink freely again.
     */
    public final void unlockMinimumHeight()
        {
        // Unlocking drops the minimum height to the compact wizard height, not to zero.
        this.outerPanel.setMinimumSize(new Dimension(0, (int)WizardParameters.SIZE_COMPACT.getHeight()));
        }



    /**
     * Set the tree component.
     * 
     * @param treeComponent is the treeComponent to set.
     */
    public final void setTreeComponent(final JComponent treeComponent)
        {
        this.treeComponent = treeComponent;
        }

    public final boolean setWizardComponent(final JComponent wizardComponent)
        {
        if (wizardComponent != null)
            {
            this.wizardComponent = wizardComponent;
            this.wizardPanel.setVisible(true);

            // Clearing first keeps at most one wizard in the panel.
            this.wizardPanel.removeAll();
            this.wizardPanel.add(wizardComponent);

            this.wizardPanel.setPreferredSize(wizardComponent.getPreferredSize());

            JPanel panel = this.outerPanel;
            // The outer panel takes its own preferred layout size, so the wizard, the help panel
            // and the assistant are all covered.
            Dimension dim = panel.getLayout().preferredLayoutSize(panel);
            dim.setSize(dim.getWidth(), dim.getHeight());

            this.outerPanel.setPreferredSize(dim);

            //fix layout.
            this.outerPanel.revalidate();
            this.outerPanel.repaint();

            // Opening a wizard while the panel mode is 1 writes layout mode 0 to the preferences
            // and saves them right away.
            if (this.workspace.getPanelMode() == 1)
                {
                //reset the window layout mode.
                this.application.getMainModule().getPreferences().setWindowUiLayoutMode(0);
                this.application.getMainModule().getPreferences().savePreferences();
                }

            // Returns true when a wizard was installed and false when the panel was cleared.
            return true;
            }
        else
            {
            this.wizardComponent = null;
            this.wizardPanel.removeAll();
            this.wizardPanel.setVisible(false);

            //restore defaults
            this.wizardPanel.setPreferredSize(new Dimension(0, 0));
            // Both the preferred size and the actual size are zeroed so the hidden panel takes no
            // room.
            this.wizardPanel.setSize(new Dimension(0, 0));

            this.outerPanel.setPreferredSize(WizardParameters.SIZE_STANDARD);

            //fix layout.
            this.outerPanel.revalidate();
            this.outerPanel.repaint();

            return false;
            }
        }

    public final void setHelpComponent(final JComponent helpComponent)
        {
        // CENTER holds one component, so the old one is removed first. Passing null moves the tab
        // area back into the help panel.
        this.helpPanel.removeAll();

        if (helpComponent != null)
            {
            this.helpPanel.add(helpComponent, BorderLayout.CENTER);
            }
        else
            {
            this.helpPanel.add(this.tabArea.getComponent(), BorderLayout.CENTER);
            }

        this.helpPanel.revalidate();
        this.helpPanel.repaint();
        }

    /**
     * Set the assistant component, shown on the east side.
     * 
     * @param component is the assistant component.
     */
    public final void setAssistantComponent(final JComponent component)
        {
        //remove the old assistant (if present)
        if (this.assistantComponent != null)
            {
            // Adding a new component at EAST does not take the old one out of the container, so it
            // is removed explicitly.
            this.outerPanel.remove(this.assistantComponent);
            }

        //set the new assistant.
        this.assistantComponent = component;

        //install the new assistant (if present)
        if (this.assistantComponent != null)
            {
            this.outerPanel.add(this.assistantComponent, BorderLayout.EAST);
            }

        //fix layout.
        this.outerPanel.revalidate();
        this.outerPanel.repaint();
        }

    /**
     * Get the assistant component.
     * 
     * @return component (maybe null)
     */
    public final JComponent getAssistantComponent()
        {
        return this.assistantComponent;
        }


    /**
     * Add a level 2 tab. Not supported.
     *
     * @param tabName the tabName used to find the component later.
     * @param tabTitle the title displayed on the tab.
     * @param component is the component to add.
     */
    public final void addTabLevel2(final String tabName, final String tabTitle, final JComponent component)
        {
        // This method always throws, whatever the arguments.
        throw new RuntimeException("addTabLevel2 not supported yet :(");
        }

    /**
     * Return the outer component.
     */
    public final JComponent getComponent()
        {
        return this.outerPanel;
        }

    /**
     * Determine if a wizard component is current on the panel.
     * 
     * @return true or false
     */
    public final boolean hasWizardComponent()
        {
        // True exactly while a wizard set by setWizardComponent is installed.
        boolean returnValue = false;
        if (this.wizardComponent != null)
            {
            returnValue = true;
            }
        
        return returnValue;
        }
    
    /**
     * Get the current wizard component (can be null).
     * 
     * @return wizardComponent
     */
    public final JComponent getWizardComponent()
        {
        return this.wizardComponent;
        }
    
    }
