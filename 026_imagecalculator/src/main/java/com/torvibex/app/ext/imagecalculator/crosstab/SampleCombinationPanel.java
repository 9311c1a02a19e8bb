/*
 * Window content that lets the user pick two image data sets and a band for each, then copies
 * their cross-tabulation to the clipboard through SampleCombination.saveToClipboard. Picking a
 * data set refills that image's band combo and re-evaluates whether the copy button is enabled.
 * The copy action opens both images, passes the combo indices as bands and the checkbox as
 * listAllValues, reports the outcome in a dialog and closes the files. ComponentWindow reads the
 * panel, title and stored window through the Content methods.
 */
package com.torvibex.app.ext.imagecalculator.crosstab;

import com.torvibex.app.ext.imagecalculator.util.SourceImageUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.selection.DataSetSelectionBox;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Cursor;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * User interface for raster XRef table generation.
 *
 */
public class SampleCombinationPanel implements ComponentWindow.Content,
        DataSetSelectionBox.Filter, DataSetSelectionBox.Listener,
        ToolAction.Listener {
    /** Module name. */
    public static final String MODULE = " SampleCombinationPanel";

    /** Main component window. */
    private ComponentWindow window;
    /** The user interface panel. */
    private JPanel contentPanel;
    /** Data set selection box for the first source image. */
    private DataSetSelectionBox image1Box;
    /** Data set selection box for the second source image. */
    private DataSetSelectionBox image2Box;
    /** Band selection combo for the first source image. */
    private JComboBox bandCombo1;
    /** Band selection combo for the second source image. */
    private JComboBox bandCombo2;
    /** To indicate the need for listing all band values from both images. **/
    private JCheckBox listAllValues;
    /** User interface desktop. */
    private UIFDesktop desktop;
    /** Copy to clipboard action. */
    private ToolAction copyAction;

    /**
     * Construct user interface component.
     *
     * @param desktop User interface desktop.
     */
    public SampleCombinationPanel(UIFDesktop desktop) {
        this.desktop = desktop;

        // This panel is the listener, so button clicks arrive in actionPerformed.
        copyAction = ToolActionFactory.create("", "imagecalc.action_copy_to_clipboard",
                "Copy to Clipboard", "", "", this);

        // This panel is passed to both boxes, and it implements both Filter and Listener;
        // dataSetSelected tells the boxes apart by identity.
        this.image1Box = new DataSetSelectionBox(this.desktop.getDataSetList(),
                this);
        this.image2Box = new DataSetSelectionBox(this.desktop.getDataSetList(),
                this);
        // The band combos start empty and are filled only in dataSetSelected.
        this.bandCombo1 = OrbitComponents.createComboBox();
        this.bandCombo2 = OrbitComponents.createComboBox();
        this.listAllValues = OrbitComponents.createCheckBox("List All Values");
        this.listAllValues.setBorder(new EmptyBorder(0, 5, 0, 0));

        JPanel image1Panel = OrbitComponents.createPanel(new VerticalLayout(
                0, 0.0f));
        image1Panel.add(image1Box.getComponent());
        image1Panel.add(bandCombo1);

        JPanel image2Panel = OrbitComponents.createPanel(new VerticalLayout(
                0, 0.0f));
        image2Panel.add(image2Box.getComponent());
        image2Panel.add(bandCombo2);

        JPanel formPanel = OrbitComponents.createPanel(new VerticalLayout(
                2, 0.0f));
        formPanel.add(OrbitComponents.createLabel("Image 1 : "));
        formPanel.add(image1Panel);
        formPanel.add(OrbitComponents.createLabel("Image 2 : "), VerticalLayout.place(10));
        formPanel.add(image2Panel);
        formPanel.add(OrbitComponents.createLabel(""), VerticalLayout.place(10));
        formPanel.add(this.listAllValues);

        JPanel setupPane = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(
                0, 0f));
        setupPane.add(formPanel);

        JPanel controlPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(
                0, 0.5f));
        JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout(
                3, 0.5f));
        controlPanel.add(buttonPanel);
        buttonPanel.add(this.copyAction.createButton());

        contentPanel = OrbitComponents.createPanel(new VerticalLayout());
        contentPanel.add(setupPane, VerticalLayout.place(0, true));
        contentPanel.add(OrbitLookAndFeel.createSideBarTitledPanel("Progress", new JComponent[]{controlPanel}),
                VerticalLayout.place(10, true));

        // Sets the initial button state; it must run after copyAction and both boxes exist,
        // because updateActionState reads them.
        updateActionState();
    }

    /**
     * Updates the enabled state of all tool actions managed by this panel.
     */
    private void updateActionState() {
        // Enabled only when both boxes hold a data set; the band combos are not checked.
        copyAction.setEnabled(
        		image1Box.getDataSet() != null && 
        		image2Box.getDataSet() != null);
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
        // Stored so getComponentWindow can return it; the field stays null until the panel is
        // added to a window.
        this.window = window;
    }

    @Override
    public ComponentWindow getComponentWindow() {
        return window;
    }

    @Override
    public JComponent getWindowComponent() {
        return contentPanel;
    }

    @Override
    public Cursor getWindowCursor() {
        return null;
    }

    @Override
    public String getWindowTitle() {
        return "Raster XRef Table Generator";
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == copyAction) {
            // Repeats the enabling condition; if either selection is missing, nothing happens and
            // no message is shown.
            if (image1Box.getDataSet() != null &&
                image2Box.getDataSet() != null) {
                FileImage image1 = null;
                FileImage image2 = null;

                // Both files are opened before any work starts, so if the second open fails, the
                // first file is closed and the method returns without tabulating.
                try {
                    image1 = new FileImage(image1Box.getDataSet().getDataSetName());
                    image2 = new FileImage(image2Box.getDataSet().getDataSetName());
                } catch (Exception e) {
                    Message.printError(MODULE,
                            e,
                            "Error while generating sample combinations.");
                    // image2 is still null when its own constructor threw.
                    if (image1 != null)
                        image1.close(true);
                    if (image2 != null)
                        image2.close(true);
                    return;
                }

                try {
                    // The band arguments are combo positions, so they depend on the combo order
                    // matching the array from SourceImageUtil.getImageBands; an empty combo gives
                    // -1.
                    SampleCombination.saveToClipboard(
                            image1, image2,
                            bandCombo1.getSelectedIndex(),
                            bandCombo2.getSelectedIndex(),
                            listAllValues.isSelected());
                    MessageDialog.showInfoDialog(contentPanel,
                            "A cross-Reference Table has been placed on the clipboard.");

                } catch (Exception e) {
                    // The hint appears only in list-all mode, because saveToClipboard throws there
                    // for images whose sample model is not discrete.
                    String addon = listAllValues.isSelected() ?
                            "\nAre sample values for the specified images discrete? " : "";

                    Message.printError(MODULE,
                                       e,
                                       "Error while executing.");
                    MessageDialog.showErrorDialog(contentPanel,
                            "Failed to get the result." + addon);

                } finally {
                    // Both files are open when this runs, because a failed open already returned.
                    // They are closed whether tabulation succeeded or failed.
                    if (image1 != null)
                        image1.close(true);
                    if (image2 != null)
                        image2.close(true);
                }
            }
        }
    }

    @Override
    public void dataSetSelected(DataSetSelectionBox r_box, I_DataSet r_dataSet) {

        // Any box other than image1Box maps to bandCombo2.
        JComboBox bandCombo;
        if (r_box == image1Box)
            bandCombo = bandCombo1;
        else
            bandCombo = bandCombo2;

        // Both branches clear the combo first, so bands from an earlier selection never remain;
        // clearing the selection leaves the combo empty.
        if (r_dataSet == null) {
            bandCombo.removeAllItems();

        } else {
            bandCombo.removeAllItems();
            String[] bands = SourceImageUtil.getImageBands(r_dataSet.getDataSetName());
            // A null band array leaves the combo empty, so its selected index becomes -1.
            if(bands!=null) {
                for(int i=0;i<bands.length;i++)
                    bandCombo.addItem(bands[i]);
            }
        }
        // Re-run after every selection change so the copy button follows both boxes.
        updateActionState();
    }

    @Override
    public boolean displayDataSet(DataSetSelectionBox r_sourceBox,
                                  I_DataSet r_dataSet) {
        // Used as the box filter: only data sets of type TYPE_IMAGE are offered in either
        // selection box.
        if (ResourceDataType.determineType(r_dataSet) == ResourceDataType.TYPE_IMAGE) {
            return true;
        } else {
            return false;
        }
    }
}
