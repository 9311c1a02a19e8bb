package com.torvibex.orbitx.interactive.path3D.lines;

import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button bar for managing lines of interest, plus static checks of the line files a range of
 * interest reads.
 */
public class LinesOfInterest implements ActionListener {

    private UIFDesktop desktop;
    private RangeOfInterestComponent rangeComponent;
    private ILinesOfInterest linesOfInterest;
    private String title;
    private boolean importEnabled;
    private boolean enabled;
    private JPanel panel;
    private JButton addSelectionButton;
    private JButton addDatasetButton;
    private JButton importButton;
    private JButton clearButton;

    /**
     * Create the button bar; the buttons start disabled until enabledComponents(true).
     * @param desktop desktop with the selection and the dataset list
     * @param rangeComponent range of interest that chooses the add button (may be null)
     * @param linesOfInterest keeps the lines
     * @param title title of the messages
     * @param importEnabled true to show the import button
     */
    public LinesOfInterest(UIFDesktop desktop, RangeOfInterestComponent rangeComponent,
                            ILinesOfInterest linesOfInterest, String title, boolean importEnabled) {
        this.desktop = desktop;
        this.rangeComponent = rangeComponent;
        this.linesOfInterest = linesOfInterest;
        this.title = title;
        this.importEnabled = importEnabled;
        this.enabled = false;

        addSelectionButton = OrbitComponents.createButton(rangeComponent == null
                ? OrbitNaming.getTextAddSelection() : OrbitNaming.getTextAdd());
        addSelectionButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_selection.line.tooltip", "Add selected objects from line dataset"));
        addSelectionButton.addActionListener(this);
        addDatasetButton = OrbitComponents.createButton(OrbitNaming.getTextAdd());
        addDatasetButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_dataset.line.tooltip", "Add all objects from selected line dataset in Dataset List"));
        addDatasetButton.addActionListener(this);
        importButton = OrbitComponents.createButton(OrbitNaming.getTextImport());
        importButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.import.line.tooltip", "Import lines from file on disk"));
        importButton.addActionListener(this);
        clearButton = OrbitComponents.createButton(OrbitNaming.getTextClear());
        clearButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.clear.line.tooltip", "Clear the list with lines"));
        clearButton.addActionListener(this);

        panel = OrbitComponents.createPanel(new HorizontalLayout());
        updateComponent();
        enabledComponents(false);
    }

    /** Get the button bar. */
    public JPanel getComponent() {
        return panel;
    }

    /**
     * Rebuild the button bar; with a range of interest only the add button of its reference
     * option is shown.
     */
    public void updateComponent() {
        panel.removeAll();
        if (rangeComponent == null) {
            panel.add(addSelectionButton, HorizontalLayout.place(0));
            panel.add(addDatasetButton, HorizontalLayout.place(5));
        } else if (RangeOfInterest.isReferenceOptionAddSelection(rangeComponent.getReferenceOption())) {
            panel.add(addSelectionButton, HorizontalLayout.place(0));
        } else if (RangeOfInterest.isReferenceOptionAddActive(rangeComponent.getReferenceOption())) {
            panel.add(addDatasetButton, HorizontalLayout.place(5));
        }
        if (importEnabled) {
            panel.add(importButton, HorizontalLayout.place(5));
        }
        panel.add(clearButton, HorizontalLayout.place(5));
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Enable or disable the buttons; Clear is enabled only while there are lines.
     */
    public void enabledComponents(boolean enabled) {
        this.enabled = enabled;
        addSelectionButton.setEnabled(enabled);
        addDatasetButton.setEnabled(enabled);
        importButton.setEnabled(enabled);
        clearButton.setEnabled(enabled && linesOfInterest.hasListLinesOfInterest());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!linesOfInterest.hasDataTypeWhenLinesOfInterestUsed()) {
            return;
        }
        String error = null;
        if (e.getSource() == addSelectionButton) {
            ObjectList objectList = desktop.getSelectedObjectList();
            if (objectList == null || objectList.size() == 0) {
                warn(Settings.getLanguage("interactive.path3d.message.add_selection.line", "First select objects in one line dataset!"));
                return;
            }
            error = linesOfInterest.addLinesOfInterest(objectList);
        } else if (e.getSource() == addDatasetButton) {
            DataSetListItem item = desktop.getDataSetList().getSelected();
            if (item == null) {
                warn(Settings.getLanguage("interactive.path3d.message.add_dataset.line", "First select one line dataset in Dataset List!"));
                return;
            }
            error = linesOfInterest.addLinesOfInterest(new File(item.getDataSetName()));
        } else if (e.getSource() == importButton) {
            String fileName = FileSelection.selectReadFile(title, null, null,
                    new String[] {"ovf"}, new String[] {"Orbit Vector File"});
            if (fileName == null) {
                return;
            }
            error = linesOfInterest.addLinesOfInterest(new File(fileName));
        } else if (e.getSource() == clearButton) {
            linesOfInterest.removeLinesOfInterest();
        } else {
            return;
        }
        if (error != null) {
            Message.printError("LinesOfInterest", error);
            MessageDialog.showErrorDialog(null, error, title);
        }
        // Refreshed also after an error, so lines added before the failure show.
        linesOfInterest.refreshLinesOfInterest();
        enabledComponents(enabled);
    }

    private void warn(String message) {
        Message.printWarning("LinesOfInterest", message);
        MessageDialog.showWarningDialog(null, message, title);
    }

    /** Get the line directory of a project directory. */
    public static File getLineDirectory(File rootDirectory) {
        return new File(rootDirectory, "line");
    }

    /** Get the lines-of-interest file of a line directory. */
    public static File getLinesOfInterestFile(File lineDirectory) {
        return new File(lineDirectory, "lines_of_interest.ovf");
    }

    /** Return true (else log an error) when the line directory exists. */
    public static boolean hasLineDirectory(File lineDirectory) {
        if (lineDirectory == null || !lineDirectory.exists()) {
            Message.printError("LinesOfInterest", "Can't find the 'line' directory.");
            return false;
        }
        return true;
    }

    /** Return true (else log an error) when the line file exists. */
    public static boolean hasLineFile(File lineFile) {
        if (lineFile == null || !lineFile.exists()) {
            Message.printError("LinesOfInterest", "Can't find the 'line' file.");
            return false;
        }
        return true;
    }

    /**
     * Return true (else log an error) when the dataset is open, has a CRS and holds vectors.
     */
    public static boolean canOpenLineDataSet(I_DataSet dataSet) throws Exception {
        if (dataSet == null) {
            Message.printError("LinesOfInterest", "Can't open the 'line' dataset.");
            return false;
        }
        if (dataSet.getDataSetDescription().getCRS() == null) {
            Message.printError("LinesOfInterest", "No CRS for 'line' dataset.");
            return false;
        }
        if (!ResourceUtils.isVectorDataSet(dataSet)) {
            Message.printError("LinesOfInterest", "No vector line dataset available.");
            return false;
        }
        return true;
    }

    /** Return true (else log an error) when a line was read. */
    public static boolean hasLine(SPath path) {
        if (path == null) {
            Message.printError("LinesOfInterest", "Can't get the 'line'.");
            return false;
        }
        return true;
    }
}
