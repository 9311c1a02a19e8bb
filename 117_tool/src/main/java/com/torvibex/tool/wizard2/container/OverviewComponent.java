package com.torvibex.tool.wizard2.container;

import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardParameters;
import com.torvibex.tool.wizard2.WizardStepList;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the steps of a wizard by name. The current step is shown in bold, disabled steps are
 * greyed out, and pressing an enabled step makes it the current step.
 */
public final class OverviewComponent implements WizardEventManager.Listener {

    /**
     * Wizard whose steps are listed <br>
     */
    private final I_Wizard wizard;

    /**
     * Panel holding one label per step <br>
     */
    private final JPanel panel;

    /**
     * Create the overview of a wizard and register it with the wizard's event manager <br>
     * @param wizard Wizard whose steps are listed
     */
    public OverviewComponent(I_Wizard wizard) {
        this.wizard = wizard;

        panel = OrbitComponents.createPanel(new VerticalLayout(WizardParameters.DEFAULT_SPACING, WizardParameters.DEFAULT_ALIGNMENTX));
        panel.setOpaque(true);
        panel.setBackground(WizardParameters.BACKGROUND_OVERVIEW);

        updateSteps();

        wizard.getEventManager().addListener(this);
    }

    /**
     * Return the component showing the overview <br>
     * @return Overview component
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Rebuild the labels from the current steps and their states <br>
     */
    private void updateSteps() {
        panel.removeAll();

        WizardStepList stepList = wizard.getStepList();
        int current = stepList.getStepIndex();
        for (int i = 0; i < stepList.size(); i++) {
            I_WizardStep step = stepList.get(i);
            final int index = i;

            JLabel label = OrbitComponents.createLabel(step.getUserName());
            label.setForeground(WizardParameters.FOREGROUND_OVERVIEW);
            label.setEnabled(step.isEnabled());
            if (i == current) {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            }
            if (step.isEnabled() && i != current) {
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        wizard.getStepList().setStepIndex(index);
                    }
                });
            }
            panel.add(label, VerticalLayout.place(WizardParameters.DEFAULT_SPACING, true));
        }

        panel.revalidate();
        panel.repaint();
    }

    @Override
    public void changedStepConfiguration() {
        updateSteps();
    }

    @Override
    public void changedStepIndex() {
        updateSteps();
    }

    @Override
    public void changedStepStates() {
        updateSteps();
    }

    @Override
    public void canCancel(boolean enabled) {
        // Cancelling is offered by the navigation component
    }

    @Override
    public void canFinish(boolean enabled) {
        // Finishing is offered by the navigation component
    }
}
