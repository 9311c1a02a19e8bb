package com.torvibex.tool.wizard2;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.wizard2.container.NavigationComponent;
import com.torvibex.tool.wizard2.container.OverviewComponent;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A non-modal dialog showing the component of a wizard, or the steps of a wizard that has none <br>
 * The dialog is kept when it is hidden, so it can be shown again; closing it cancels the wizard <br>
 * @param <W> Type of the wizard shown
 */
public final class WizardDialog<W extends I_Wizard> {

    /**
     * Wizard shown in the dialog <br>
     */
    private final W wizard;

    /**
     * The dialog window <br>
     */
    private final JDialog dialog;

    /**
     * Create the dialog for a wizard; it is not shown yet <br>
     * @param owner Frame owning the dialog (may be null)
     * @param wizard Wizard to show
     */
    public WizardDialog(Frame owner, W wizard) {
        this.wizard = wizard;

        dialog = new JDialog(owner, wizard.getUserName(), false);
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(createComponent(), BorderLayout.CENTER);
        dialog.pack();

        // Closing the window is the same as cancelling the wizard
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                WizardDialog.this.wizard.cancel();
            }
        });
    }

    /**
     * Return the component shown: the wizard's own, or for a wizard made of steps only (no component
     * of its own) its steps with their overview and navigation; finish and cancel then hide the dialog <br>
     * @return Component
     */
    private JComponent createComponent() {
        JComponent component = wizard.getComponent();
        if (component != null) {
            return component;
        }
        /* The steps with their navigation. */
        NavigationComponent navigation = new NavigationComponent(wizard);
        ToolAction.Listener close = action -> hide();
        navigation.getFinishAction().addListener(close);
        navigation.getCancelAction().addListener(close);
        return WizardStyle.wizardPanel(wizard, new OverviewComponent(wizard), navigation, false);
    }

    /**
     * Return the wizard shown in the dialog <br>
     * @return Wizard
     */
    public W getWizard() {
        return wizard;
    }

    /**
     * Return the dialog window <br>
     * @return Dialog
     */
    public JDialog getWindow() {
        return dialog;
    }

    /**
     * Show the dialog <br>
     */
    public void show() {
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * Hide the dialog <br>
     */
    public void hide() {
        dialog.setVisible(false);
    }
}
