/*
 * Runs the second step of the extract wizard. Pressing the button clears the result line and asks
 * every registered Listener to extract. The outcome comes back through extracted(), which writes
 * the result line and lets the wizard finish. changedAreas() keeps the button usable only while at
 * least one area is selected.
 */
package com.torvibex.app.torvibex.tool.clipextract.panel;

import com.torvibex.app.torvibex.tool.clipextract.panel.ext.I_ListenerList;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Second step of the extract wizard: starts the extraction and shows its result.
 */
public class ExtractorPanel implements I_WizardStep, I_ListenerList.Listener, ActionListener {

    /**
     * Listener of the extract requests.
     */
    public interface Listener {
        /**
         * The user asked to extract the objects within the selected areas.
         */
        public void doExtract();
    }

    private final String userName = Settings.getLanguage("extract.area.extractor.username", "Extract");
    private final String description = Settings.getLanguage("extract.area.extractor.description",
            "Press Extract to copy the objects within the selected areas to a new dataset.");
    private final I_Wizard wizard;
    /**
     * Notified in order of registration and iterated over a copy, so a listener may register
     * another while being told without disturbing the loop.
     */
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final JButton extractButton;
    private final JLabel resultLabel;
    private JPanel panel;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     */
    public ExtractorPanel(I_Wizard wizard) {
        this.wizard = wizard;
        this.extractButton = OrbitComponents.createButton(Settings.getLanguage("extract.area.extractor.button", "Extract"));
        this.extractButton.addActionListener(this);
        this.resultLabel = OrbitComponents.createLabel("");
    }

    /**
     * @param listener the listener told of extract requests
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * @return the text of the last result
     */
    public String getResultText() {
        return resultLabel.getText();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the step's own button starts an extraction; any other action source is ignored.
        if (event.getSource() == extractButton) {
            // The previous result is cleared before the listeners run, so the line never shows an
            // old result next to a new request.
            resultLabel.setText("");
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.doExtract();
            }
        }
    }

    /**
     * An area count of 0 disables the button; any positive count, e.g. 2, enables it again.
     */
    @Override
    public void changedAreas(int areaCount) {
        // Extracting needs at least one area.
        extractButton.setEnabled(areaCount > 0);
    }

    @Override
    public void extracted(String resultName, int objectCount) {
        // A null name means nothing was extracted, and objectCount is then not shown. Otherwise 12
        // objects written to "roads_cut" read "12 objects extracted to roads_cut" with the default
        // texts.
        if (resultName == null) {
            resultLabel.setText(Settings.getLanguage("extract.area.extractor.none", "No objects found within the areas."));
        } else {
            resultLabel.setText(objectCount + " " + Settings.getLanguage("extract.area.extractor.done", "objects extracted to")
                    + " " + resultName);
        }
        // Finishing is allowed after either outcome, including an extraction that found nothing.
        wizard.getEventManager().fireCanFinish(true);
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        // Built once, on the first call.
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, userName);
            WizardStyle.text(panel, description, 8);
            WizardStyle.button(panel, extractButton);
            WizardStyle.component(panel, resultLabel);
        }
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Never reports itself complete; the end of the wizard is reached through fireCanFinish
     * instead.
     */
    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void activatedStep() {
        // The wizard may finish as soon as this step is shown, before any extraction. The
        // configuration step sets this to false instead.
        wizard.getEventManager().fireCanFinish(true);
    }
}
