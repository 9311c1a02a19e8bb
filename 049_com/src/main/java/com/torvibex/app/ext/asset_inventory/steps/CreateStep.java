/*
 * A wizard step that shows a short prompt, a Create button and a status label. Pressing the button
 * asks the owning wizard to create the asset resource. On success it disables cancel and enables
 * finish; on failure it does the reverse. Either way the label shows the outcome, and activating
 * the step clears the label again.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetResourceWizard;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Create step.
 */

public final class CreateStep extends AbstractWizardStep implements I_WizardStep, ActionListener{

    /**
     * Kept with its concrete wizard type so that createAssetResource can be called, even though
     * the superclass also receives the same wizard.
     */
    private CreateAssetResourceWizard wizard;
    private JButton createButton;
    private JLabel statusLabel;

    /**
     * Create step.
     * @param wizard
     * @param name
     * @param description
     */
    public CreateStep(CreateAssetResourceWizard wizard, String name, String description){
        super(wizard, name, description);
        this.wizard = wizard;
        JPanel panelNorth = WizardStyle.stepPanel();
        String text = Settings.getLanguage("asset_inventory.procedure.new.step.create.text1", "Press the button below to create a new Asset resource.");
        WizardStyle.text(panelNorth, text, 15);
        text = Settings.getLanguage("asset_inventory.procedure.new.step.create.button.create", "Create");
        createButton = OrbitComponents.createButton(text);
        createButton.addActionListener(this);
        WizardStyle.button(panelNorth, createButton, 5);
        // Starts empty, so nothing shows until an outcome is reported or showStatus clears it.
        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(panelNorth, new JComponent[]{statusLabel}, 10);
        JPanel component = super.generateBasicComponent();
        WizardStyle.component(component, panelNorth, VerticalLayout.place(5, true, true));
        super.setComponent(component);
    } // CreateStep //

    /**
     * Show status: 0 success, 1 not successful, otherwise cleared.
     * @param type
     */
    private void showStatus(int type){
        String text = null;
        switch (type){
            case 0:
                text = Settings.getLanguage("asset_inventory.step.success.label", "Successful operation");
                statusLabel.setText(text);
                break;
            case 1:
                text = Settings.getLanguage("asset_inventory.step.not.success.label", "Operation not successful");
                statusLabel.setText(text);
                break;
            default:
                statusLabel.setText("");
                break;
        }
    } // showStatus //

    /**
     * On activated step method.
     */
    public final void activatedStep(){
        // Passing 2 reaches the default case and blanks the label, so a result from an earlier
        // visit to this step is not shown again.
        showStatus(2);
    } // activatedStep //

    /**
     *  Action Performed.
     * @param ev
     */
    @Override
    public final void actionPerformed(ActionEvent ev){
        // The listener is registered only on the create button, but the source check keeps other
        // events from starting a creation.
        if (ev.getSource() == this.createButton){
            boolean ok = wizard.createAssetResource();
            if (ok){
                // Once the resource exists, the wizard can be left only by finishing, not by
                // cancelling.
                wizard.getEventManager().fireCanCancel(false);
                wizard.getEventManager().fireCanFinish(true);
                showStatus(0);
                return;
            }
            // After a failure, finish stays disabled while cancel is allowed, and the button can
            // be pressed again to retry.
            wizard.getEventManager().fireCanCancel(true);
            wizard.getEventManager().fireCanFinish(false);
            showStatus(1);
        }
    } // actionPerformed //

} // CreateStep //
