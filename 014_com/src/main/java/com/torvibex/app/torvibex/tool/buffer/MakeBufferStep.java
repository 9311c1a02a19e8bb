package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Buffer wizard step that builds the buffers, shown as a preview on the map, or clears them. The
 * step is complete once buffers were built.
 */
public class MakeBufferStep extends AbstractWizardStep implements ActionListener {

    /**
     * Told when the user asks for buffers or for clearing them.
     */
    public interface Listener {

        /**
         * Build the buffers.
         * @param pm the monitor of the run
         */
        void makeBufferRequested(ProgressMonitor pm);

        /**
         * Clear the buffers.
         */
        void clearRequested();
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final JButton makeButton;
    private final JButton clearButton;
    private final ToolProgressBar progressBar;
    private boolean distanceChosen = false;
    private boolean idle = true;
    private boolean requested = false;

    /**
     * @param wizard the buffer wizard
     */
    public MakeBufferStep(I_Wizard wizard) {
        super(wizard, Settings.getLanguage("uif.bufferwizard.make.username", "Buffer"),
                Settings.getLanguage("uif.bufferwizard.make.title", "Make the buffer"));
        makeButton = OrbitComponents.createButton(Settings.getLanguage("uif.bufferwizard.make.button", "Make buffer"));
        clearButton = OrbitComponents.createButton(Settings.getLanguage("uif.bufferwizard.clear.button", "Clear"));
        makeButton.addActionListener(this);
        clearButton.addActionListener(this);
        progressBar = new ToolProgressBar();

        JPanel buttons = OrbitComponents.createPanel(new HorizontalLayout());
        buttons.add(makeButton, HorizontalLayout.place(0));
        buttons.add(clearButton, HorizontalLayout.place(5));
        JPanel content = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        content.add(buttons, VerticalLayout.place(0));
        content.add(progressBar.getComponent(), VerticalLayout.place(10, true));

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, Settings.getLanguage("uif.bufferwizard.make.description",
                "Make the buffer; it is shown on the map before it is saved."), 5);
        WizardStyle.component(panel, content);
        setComponent(panel);
        updateButtons();
    }

    /**
     * @param listener told when the user asks for buffers or for clearing them
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Tell the step which distance type is chosen.
     * @param distance the distance type of {@link SelectDistanceStep} (0 or less for none)
     */
    public void setAccessibleFromDistance(int distance) {
        distanceChosen = distance > 0;
        updateButtons();
    }

    /**
     * Tell the step whether buffers are being built.
     * @param idle false while the buffers are built, true once the run has finished
     */
    public void setRunning(boolean idle) {
        this.idle = idle;
        if (idle) {
            progressBar.getMonitor().finishTask();
            setCompleted(requested);
        }
        updateButtons();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == makeButton) {
            requested = true;
            progressBar.resetTask();
            ProgressMonitor monitor = progressBar.getMonitor();
            for (Listener listener : listeners) {
                listener.makeBufferRequested(monitor);
            }
        }
        else if (e.getSource() == clearButton) {
            requested = false;
            setCompleted(false);
            for (Listener listener : listeners) {
                listener.clearRequested();
            }
            updateButtons();
        }
    }

    /** Enable the buttons while no run is going on. */
    private void updateButtons() {
        makeButton.setEnabled(idle && distanceChosen);
        clearButton.setEnabled(idle && requested);
    }
}
