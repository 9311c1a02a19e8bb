/*
 * Assembles a two-step wizard in a dialog on the application frame. The steps run in a fixed
 * order: attribute-set selection first, then filtering and creation of the new dataset. The wizard
 * owns the event manager that both steps use to signal state changes and the ability to finish.
 * show() resets the wizard through start() and then displays the dialog. Cancel and finish only
 * hide the dialog, so the same instance can be shown again. It also supplies a static help panel
 * describing each stage.
 */
package com.torvibex.app.ext.attributefilter.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.cursor.DefaultCursorSetter;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public final class FilterAttributesWizard implements I_Wizard {

    /**
     * Initial dialog size in pixels, applied once in the constructor.
     */
    private int width = 400;
    private int height = 300;
    private Application application;
    private WizardEventManager eventManager;
    private WizardStepList stepList;
    private SelectFilterAttributeSet selectStep;
    private FilterAttributes filterStep;
    private JDialog dialog;


    /**
     * Construct the wizard.
     *
     * @param application Application.
     */
    public FilterAttributesWizard(Application application) {

        // Store application references
        this.application = application;

        // Create wizard steps
        selectStep = new SelectFilterAttributeSet(this, new I_WizardStep[]{},
                this.application);
        // The selection step is built first because the filter step takes it as a constructor
        // argument and reads its inputs from it; the selection step gets an empty array, so it has
        // no prerequisites.
        filterStep = new FilterAttributes(this, selectStep, this.application);

        // Add steps in the list
        stepList = new WizardStepList(this);
        // The order of add calls sets the step order, so index 0, used by start(), is the
        // selection step.
        stepList.add(selectStep);
        stepList.add(filterStep);

        // Create the eventManager
        eventManager = new WizardEventManager();

        // Create the panel
        JPanel wizardPanel = WizardStyle.wizardPanel(this, true);

        // Create the dialog
        dialog = MessageDialog.createDialog(this.application.getFrame(),
                getUserName(), false, wizardPanel);
        // Fixes the dialog size from the width and height fields after the wizard panel is placed
        // in it.
        dialog.setSize(new Dimension(width, height));

        // Add a cursor setter
        CursorManager.addCursorSetter(new DefaultCursorSetter(dialog));
    }

    @Override
    public void start() {
        // Enables cancelling and returns to the first step each time the wizard starts, so a
        // reshown dialog begins at the selection step again.
        eventManager.fireCanCancel(true);
        stepList.setStepIndex(0);
    }

    @Override
    public void cancel() {
        // Only hides the dialog; steps, event manager and dialog are kept, so a later show() can
        // reuse them.
        dialog.setVisible(false);
    }

    @Override
    public void finish() {
        // Like cancel, this only hides the dialog; the new dataset was already created when
        // Execute ran.
        dialog.setVisible(false);
    }

    @Override
    public String getInternalName() {
        return "FilterAttributesWizard";
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("wizard.filterattributes.query.name",
                "Process Query");
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    @Override
    public JComponent getComponent() {
        return null;
    }

    /**
     * Builds a new panel on every call, with a title and three sections for Process, Select and
     * Execute. Each text comes from Settings.getLanguage with an English fallback, and the
     * sections are wrapped in a scroll panel.
     */
    @Override
    public JComponent getHelpComponent() {

        // Create panels and components
        JPanel helpPanel = WizardStyle.getBorderPanel(0, 0);
        WizardStyle.setOuterBorder(helpPanel);

        // Add the help title
        helpPanel.add(WizardStyle.getStepTitle(Settings.getLanguage(
                "ext.processquery.help.title", "Help")), BorderLayout.NORTH);

        // Create main help panel
        JPanel mainHelpPanel = WizardStyle.getPanel(0, 0.0f);
        WizardStyle.space(mainHelpPanel, 5);


        // ----- Process Step ------

        WizardStyle.subTitle(mainHelpPanel, Settings.getLanguage(
                "ext.processquery.process.username",
                "Process Query"));

        WizardStyle.helpText(mainHelpPanel, Settings.getLanguage(
                "ext.processquery.process.help1",
                "The Processing will apply a Query "
                + "on a chosen Attribute Set. The effect"
                + " is the reduction of attribute rows by"
                + " eliminating records that do not comply"
                + " with the Query."));

        WizardStyle.space(mainHelpPanel, 5);


        // ----- Select Step ------

        WizardStyle.subTitle(mainHelpPanel, Settings.getLanguage(
                "ext.processquery.select.username",
                "Select"));

        WizardStyle.helpText(mainHelpPanel, Settings.getLanguage(
                "ext.processquery.select.help1",
                "Specify a Query on a dataset using "
                + "the Query Window. Then select the "
                + "Attribute Set to be processed."));

        WizardStyle.space(mainHelpPanel, 5);


        // ----- Create Step -----

        WizardStyle.subTitle(mainHelpPanel, Settings.getLanguage(
                "ext.processquery.create.username",
                "Execute"));

        WizardStyle.helpText(mainHelpPanel, Settings.getLanguage(
                "ext.processquery.create.help",
                "Creates a new dataset with processed "
                + "attribute rows. You can choose to "
                + "save this dataset."));

        // Add the main help panel to the scroll
        helpPanel.add(WizardStyle.getScrollPanel(mainHelpPanel), BorderLayout.CENTER);

        return helpPanel;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }

    /**
     * start() runs before the dialog becomes visible, so it opens on the first step with
     * cancelling allowed.
     */
    public void show() {
        start();
        dialog.setVisible(true);
    }
}
