/*
 * Runs raster contour extraction from a sidebar window and saves the result as a temporary data
 * set. The user picks an image-type data set and one of its bands, a reference value, an optional
 * repeat interval, inclusive or strict comparison, and an interpolation mode. Detect fills the
 * value and interval from the band's minimum and maximum. Generate turns these into one comparison
 * expression per threshold and starts a ContoursExtractionTask in the background. tasksCompleted
 * then builds line or area objects that carry their threshold and saves them. The running flag,
 * together with the current selection, decides through updateButtons whether Generate or Cancel is
 * enabled.
 */
package com.torvibex.app.ext.imagecalculator.contour;

import com.torvibex.app.ext.imagecalculator.util.SourceImageUtil;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetSave;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.selection.DataSetSelectionBox;
import com.torvibex.orbitx.uif.util.textfield.NumericJTextField;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.task.Task;
import com.torvibex.tool.task.TaskCompletionListener;
import com.torvibex.tool.task.TaskManager;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Panel contour extraction.
 */
public class ContourExtractionPanel implements ComponentWindow.Content, DataSetSelectionBox.Filter,
        DataSetSelectionBox.Listener, ToolAction.Listener, TaskCompletionListener, ActionListener {

    /**
     * Module name.
     */
    public static final String MODULE = "ContourExtractionPanel";

    /**
     * ComponentWindow.
     */
    private ComponentWindow componentWindow;

    /**
     * Main Panel.
     */
    private JPanel windowPanel;

    /**
     * DataSetSelectionBox.
     */
    private DataSetSelectionBox dataSetBox;

    /**
     * Band JComboBox.
     */
    private JComboBox<String> bandBox;

    /**
     * Desktop of the ContourExtractionPanel.
     */
    private UIFDesktop desktop;

    /**
     * Value JTextField.
     */
    private NumericJTextField valueField;

    /**
     * Repeat JCheckBox.
     */
    private JCheckBox repeatCheck;

    /**
     * Interval JTextField.
     */
    private NumericJTextField intervalField;

    /**
     * None ToolAction.
     */
    private ToolAction noneAction;

    /**
     * Four ToolAction.
     */
    private ToolAction fourAction;

    /**
     * Eight ToolAction.
     */
    private ToolAction eightAction;

    /**
     * Detect ToolAction.
     */
    private ToolAction detectAction;

    /**
     * IncludeValue JCheckBox.
     */
    private JCheckBox valueIncludedCheck;

    /**
     * ProgressBar.
     */
    private ToolProgressBar progressBar;

    /**
     * Generate ToolAction.
     */
    private ToolAction generateAction;

    /**
     * Cancel ToolAction.
     */
    private ToolAction cancelAction;

    /**
     * Interpolation value (10 = none, 20 = four neighbours, 30 = eight neighbours).
     */
    private int interpolation;

    /**
     * Areas JCheckBox.
     */
    private JCheckBox areasCheck;

    /**
     * Flag whether is running.
     */
    private boolean running;

    /**
     * Constructor.
     *
     * @param desktop UIFDesktop.
     */
    public ContourExtractionPanel(UIFDesktop desktop) {
        // The desktop supplies the data set list that feeds the selection box, and the list that
        // tasksCompleted later uses to save and show results.
        this.desktop = desktop;
        //Create actions
        generateAction = ToolActionFactory.create("", "imagecalc.contourextraction.interpolate.action.generate",
                "Generate", "", "", this);

        cancelAction = ToolActionFactory.create("", "imagecalc.contourextraction.interpolate.action.cancel",
                "Cancel", "", "", this);

        detectAction = ToolActionFactory.create("", "imagecalc.contourextraction.interpolate.action.detect",
                "Detect Values", "", "", this);
        // Progress bar panel
        progressBar = new ToolProgressBar();
        // Create other UI Components
        areasCheck = OrbitComponents.createCheckBox("Generate areas.");
        // The three interpolation actions only record a value in actionPerformed. That value is
        // read when Generate is pressed.
        noneAction = ToolActionFactory.create("", "imagecalc.contourextraction.interpolate.none", "", "",
                "interpolate_none.png", this);
        fourAction = ToolActionFactory.create("", "imagecalc.contourextraction.interpolate.4", "", "",
                "interpolate_4.png", this);
        eightAction = ToolActionFactory.create("", "imagecalc.contourextraction.interpolate.8", "", "",
                "interpolate_8.png", this);

        bandBox = OrbitComponents.createComboBox();

        // Add an initial interpolation
        interpolation = 20;
        // Each toggle starts selected only if the initial interpolation value equals its
        // ContourExtraction constant. The group then keeps at most one toggled.
        ButtonGroup interpolateGroup = new ButtonGroup();
        JToggleButton noneButton = OrbitLookAndFeel.createSideBarPanelToggleButton(noneAction,
                interpolation == ContourExtraction.INTERPOLATE_NONE, false, true, true);

        JToggleButton fourButton = OrbitLookAndFeel.createSideBarPanelToggleButton(fourAction,
                interpolation == ContourExtraction.INTERPOLATE_CENTERS, false, true, true);

        JToggleButton eightButton = OrbitLookAndFeel.createSideBarPanelToggleButton(eightAction,
                interpolation == ContourExtraction.INTERPOLATE_CENTERS_AND_JOINTS, false, true, true);

        interpolateGroup.add(noneButton);
        interpolateGroup.add(fourButton);
        interpolateGroup.add(eightButton);
        JPanel interpolateSelection;
        (interpolateSelection = OrbitComponents.createPanel(new HorizontalLayout())).add(noneButton);
        interpolateSelection.add(fourButton);
        interpolateSelection.add(eightButton);

        // The box reports selections to dataSetSelected and shows only the data sets that
        // displayDataSet accepts.
        dataSetBox = new DataSetSelectionBox(desktop.getDataSetList(), this);
        dataSetBox.setFilter(this);

        // Defaults: reference 100.0 and interval 0.0. With a zero interval, Generate yields one
        // threshold even while Repeat is checked.
        valueField = new NumericJTextField(100.0, 6, 5);
        repeatCheck = OrbitComponents.createCheckBox("Repeat on intervals", true);
        intervalField = new NumericJTextField(0.0, 6, 5);

        valueIncludedCheck = OrbitComponents.createCheckBox("Value Included", true);
        valueIncludedCheck.setBorder(new EmptyBorder(0, 5, 0, 0));

        //value | includeValue checkbox
        JPanel valuePanel = OrbitComponents.createPanel(new HorizontalLayout(3, 0.5f));
        valuePanel.add(valueField);
        valuePanel.add(valueIncludedCheck);

        // repeat checkbox | interval field
        JPanel repeatPanel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0f));
        repeatPanel.add(repeatCheck);
        repeatPanel.add(intervalField);

        // Sidebar created and filled
        JPanel sidebarPanel;
        (sidebarPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(2, 0.0f))).add(OrbitComponents.createLabel("Image"));
        sidebarPanel.add(dataSetBox.getComponent());
        sidebarPanel.add(OrbitComponents.createLabel("Band"), VerticalLayout.place(5));
        sidebarPanel.add(bandBox);
        sidebarPanel.add(detectAction.createButton());
        sidebarPanel.add(OrbitComponents.createLabel("Reference"), VerticalLayout.place(5));
        sidebarPanel.add(valuePanel);
        sidebarPanel.add(repeatPanel, VerticalLayout.place(3));
        sidebarPanel.add(OrbitComponents.createLabel("Interpolation Type"), VerticalLayout.place(5));
        sidebarPanel.add(interpolateSelection);
        sidebarPanel.add(OrbitComponents.createLabel(""), VerticalLayout.place(10));
        sidebarPanel.add(areasCheck);

        // Add panel sidebar and Progress panel.
        JButton cancelButton;
        JButton generateButton;
        JComponent progress;
        JLabel progressLabel;
        JPanel generatePanel;
        JPanel progressPanel;
        JPanel progressControlPanel;
        JPanel progressContainerPanel;
        //controls in progress sidebar panel.
        generateButton = generateAction.createButton();
        cancelButton = cancelAction.createButton();

        //progress bar
        progress = progressBar.getComponent();

        //Panel to add
        progressLabel = OrbitLookAndFeel.createSideBarHeadingForTools("Progress");
        (generatePanel = OrbitComponents.createPanel(new FlowLayout())).add(generateButton);
        generatePanel.add(cancelButton);
        (progressPanel = OrbitLookAndFeel.createSideBarPanel(new BorderLayout())).add(generatePanel, BorderLayout.NORTH);
        progressPanel.add(progress, BorderLayout.CENTER);
        (progressControlPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f))).add(progressLabel);
        progressControlPanel.add(progressPanel, VerticalLayout.place(5, true));
        progressContainerPanel = progressControlPanel;

        windowPanel = OrbitComponents.createPanel(new VerticalLayout());
        windowPanel.add(sidebarPanel, VerticalLayout.place(0, true, true));
        windowPanel.add(progressContainerPanel, VerticalLayout.place(10, true));
        // The band box is still empty here, so its selected index is -1 and both Generate and
        // Cancel start disabled.
        updateButtons();
    }

    /**
     * Update Buttons state to disabled or enabled
     */
    private void updateButtons() {
        // Example: with a data set and band 0 selected and nothing running, Generate is on and
        // Cancel is off. While a run is in progress, the two swap.
        boolean enabled = dataSetBox.getDataSet() != null && bandBox.getSelectedIndex() != -1;
        generateAction.setEnabled(enabled && !running);
        cancelAction.setEnabled(enabled && running);
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
        // The window is kept for getComponentWindow. Resizing is turned off whether the host is a
        // Dialog or a Frame.
        componentWindow = window;
        Window w = componentWindow.getWindow();
        if (w instanceof Dialog) {
            Dialog d = (Dialog) w;
            d.setResizable(false);
        }
        if (w instanceof Frame) {
            Frame d = (Frame) w;
            d.setResizable(false);
        }
    }

    @Override
    public ComponentWindow getComponentWindow() {
        return componentWindow;
    }

    @Override
    public JComponent getWindowComponent() {
        return windowPanel;
    }

    @Override
    public Cursor getWindowCursor() {
        return null;
    }

    @Override
    public String getWindowTitle() {
        return "Raster Contour Extractor";
    }

    /**
     * Action Listener dependent of ToolAction
     *
     * @param command Command String.
     */
    @Override
    public void actionPerformed(ToolAction command) {
        // The interpolation value is copied into a local when Generate runs, so changing it during
        // a run does not affect the running task.
        if (command == noneAction) {
            interpolation = 10;
        } else if (command == fourAction) {
            interpolation = 20;
        } else if (command == eightAction) {
            interpolation = 30;
        } else if (command == detectAction) {
            detectReference();
        } else if (command == generateAction) {
            // Generate is disabled before any validation, so it cannot be pressed again while this
            // request is being handled.
            running = true;
            updateButtons();
            String fileName;

            // Variables to fill the current expression
            String comparisonType;
            String comparisonDouble;
            String[] expressions;
            Double[] values;
            double valueNumber;
            double intervalNumber;
            double[] bandMinMax;
            int bandNum = bandBox.getSelectedIndex();
            // The band's minimum and maximum bound the threshold loop below.
            bandMinMax = SourceImageUtil.getBandMinMax(dataSetBox.getDataSet().getDataSetName(), bandNum);
            // Text that cannot be parsed gives NaN for the reference value, which stops the run
            // further down. For the interval it gives 0, which means a single threshold.
            valueNumber = Numbers.getDouble(valueField.getText(), Double.NaN);
            intervalNumber = Numbers.getDouble(intervalField.getText(), 0.0);
            // An unchecked Repeat forces a single threshold, whatever the interval field holds.
            if (!repeatCheck.isSelected()) {
                intervalNumber = 0.0; // no repeat
            }
            // Checked gives "IsGreaterOrEqual", unchecked gives "IsGreater".
            comparisonType = "IsGreater" + (valueIncludedCheck.isSelected() ? "OrEqual" : "");
            comparisonDouble = comparisonType;
            // Fill interpolation
            int interpolation = this.interpolation;

            // Stop if no data set is selected or the reference value is invalid.
            if (dataSetBox.getDataSet() == null) {
                return;
            }
            // The flag is cleared and the buttons refreshed before returning, so Generate becomes
            // usable again.
            if (Double.isNaN(valueNumber)) {
                running = false;
                updateButtons();
                return;
            }

            //Create all expressions and values
            List<String> expressionList = new ArrayList<>();

            List<Double> valueList = new ArrayList<>();
            // Thresholds start at the reference value and step by the interval while they stay
            // inside the band range. Example: value 100, interval 50, range 0–255 gives 100, 150,
            // 200 and 250, and 300 ends the loop. A value outside the range gives empty lists. A
            // negative interval steps downward.
            for (double value = valueNumber; value >= bandMinMax[0] && value <= bandMinMax[1]; value += intervalNumber) {
                // Example expression: "IsGreaterOrEqual([Image0:2],150.0)". valueList is kept
                // parallel, so index i in one list matches index i in the other.
                expressionList.add(comparisonDouble
                        + "([Image0:" + bandNum + "],"
                        + (value) + ")");
                valueList.add(value);
                // A zero step would never leave the range, so the loop stops after one entry.
                if (intervalNumber == 0.0) {
                    break; // prevent infinite loop
                }
            }

            try {
                Message.printDebug(MODULE, "Opening " + dataSetBox.getDataSet().getDataSetName());
                // This FileImage goes to the task, and the finally block of tasksCompleted closes
                // it.
                FileImage fileImage = new FileImage(dataSetBox.getDataSet().getDataSetName());
                List<Task> tasks = new ArrayList<>();
                tasks.add(new ContoursExtractionTask(fileImage, bandNum, CoordinateModel.CM_2D,
                        expressionList.toArray(new String[0]),
                        valueList.toArray(new Double[0]),
                        interpolation,
                        progressBar.getMonitor()));
                // The single task runs in the background, and completion comes back to
                // tasksCompleted on this panel.
                TaskManager.runBackground("ContourExtraction", tasks, this);
            } catch (Exception exception) {
                // If the task cannot be started, the running state is reset so the user can try
                // again.
                Message.printError(MODULE, exception, "Error initiating contour " +
                        "extaction task!");
                running = false;
                updateButtons();
            }

        } else if (command == cancelAction) {
            // Cancel only signals the monitor that the task was given. The running flag is reset
            // in tasksCompleted.
            progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Action Listener dependent of DetectAction.
     *
     * @param actionEvent ActionEvent.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Any ActionEvent delivered here does the same as the Detect action.
        detectReference();
    }

    /**
     * When detectAction is Trigger, both valueField and intervalField receive their values.
     *
     */
    private void detectReference() {
        Message.printDebug(MODULE, "detectReferenceAndInterval()");
        double[] bandMinMax;
        String dataSetName;
        int selectedIndex;

        // Without a data set, the index is forced to -1, so both fields are reset to 0.0.
        dataSetName = dataSetBox.getDataSet() != null ? dataSetBox.getDataSet().getDataSetName() : null;
        selectedIndex = dataSetName != null ? bandBox.getSelectedIndex() : -1;

        if (selectedIndex != -1) {
            bandMinMax = SourceImageUtil.getBandMinMax(dataSetName, selectedIndex);
            valueField.setValue(bandMinMax[0]);
            // The difference is cast to int before dividing, so the division is integer division.
            // Example: min 0 and max 255 gives 255 / 10 = 25. Min 10.5 and max 20.2 gives (int)
            // 9.7 = 9, and 9 / 10 = 0.
            intervalField.setValue((int) (bandMinMax[1] - bandMinMax[0]) / 10);
        } else {
            valueField.setValue(0.0);
            intervalField.setValue(0.0);
        }
        updateButtons();
    }

    @Override //When selecting a dataset selected on the box, its bands names are added to the bandBox.
    public void dataSetSelected(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        // Clearing the selection leaves the current band list as it is.
        if (dataSet == null) {
            return;
        }
        if (bandBox == null) {
            return;
        }
        // The band list is rebuilt for each new data set. If the band names come back null, the
        // box stays empty and Generate stays disabled.
        bandBox.removeAllItems();
        String[] bNames;

        bNames = SourceImageUtil.getImageBands(dataSet.getDataSetName());
        if (bNames != null) {
            for (int i = 0; i < bNames.length; i++) {
                bandBox.addItem(bNames[i]);
            }
        }
        updateButtons();
    }

    @Override // Returns true only for the three supported resource data types.
    public boolean displayDataSet(DataSetSelectionBox dataSetSelector, I_DataSet dataSet) {
        // Only image, raster and DEM data sets are offered in the selection box.
        if (ResourceDataType.determineType(dataSet) == ResourceDataType.TYPE_IMAGE) {
            return true;
        } else if (ResourceDataType.determineType(dataSet) == ResourceDataType.TYPE_RASTER) {
            return true;
        } else if (ResourceDataType.determineType(dataSet) == ResourceDataType.TYPE_DEM) {
            return true;
        }
        return false;
    }

    // Task completed(not in use).
    public void taskCompleted(ContoursExtractionTask task) {
    }

    @Override //Task done, saves it.
    public void tasksCompleted(List<Task> tasks) {
        // Only the first task is read, because actionPerformed submits exactly one.
        ContoursExtractionTask task = (ContoursExtractionTask) tasks.get(0);
        FileImage fileImage = task.getFileImage();
        List<SPath> contours = task.getContours();
        try {
            // contours stays null when the extraction threw. Then nothing is saved, but the
            // finally block still closes the image and resets the state.
            if (contours != null) {
                // The last argument is 2 when areas are requested and 1 otherwise, which ties the
                // model to the chosen geometry.
                ModelDefinition modelDefinition = new ModelDefinition(1L,
                        "Model", CoordinateModel.CM_2D, 5,
                        areasCheck.isSelected() ? 2 : 1);

                AttributeSetDefinition attributeSetDefinition = new
                        AttributeSetDefinition(1L, "Attributes");
                // Each object gets one "Value" attribute, which holds its threshold as text.
                attributeSetDefinition.add(new AttributeDefinition("Value",
                        null, 8, null));
                modelDefinition.addAttributeSet(attributeSetDefinition);
                Model contourModel = Model.create(modelDefinition);
                // Determine whether to create polygonal objects
                // or simply closed or unclosed lines.
                int contourID = 1;
                // index follows the list position and also advances past null contours, so
                // getValues()[index] stays matched to the threshold at the same position.
                int index = 0;
                for (SPath contour : contours) {
                    if (contour != null) {
                        // The areas checkbox is read when the task completes, not when Generate
                        // was pressed. Toggling it during a run changes the output.
                        SpatialObject obj = (areasCheck.isSelected()) ?
                                new SpatialArea(contour) : new SpatialLine(contour);
                        AttributeSet attributeSet =
                                AttributeSet.create(attributeSetDefinition, 1L,
                                        new Object[]{task.getValues()[index] + ""}, true);
                        // IDs advance only for objects that are added, so they run 1, 2, 3 with no
                        // gaps.
                        contourModel.addObject(new SpatialInformationObject(contourID++, obj,
                                new AttributeSet[]{attributeSet}), true);
                    }
                    index++;
                }

                DataSetList datasetList = desktop.getDataSetList();
                try {
                    I_OrbitClient orbitClient = desktop.getDataSetList().getClient();
                    // The source image's data set is looked up by file name and made visible
                    // alongside the result.
                    I_DataSet dataSet = orbitClient.findDataSet(fileImage.getFileName());
                    desktop.getDataSetList().find(dataSet).setVisible(true);
                    DataSetUnit modelUnit = DataSetUnit.fromName("",
                            new Model[]{contourModel}, null);

                    // The contour model is saved as a temporary data set named "Contours". The
                    // list is updated before the lookup so the new item can be found and shown.
                    dataSet = DataSetSave.saveTemporary(
                            datasetList.getClient(), modelUnit, "Contours");
                    datasetList.update();
                    DataSetItem item = datasetList.find(dataSet.getDataSetName());
                    if (item != null) {
                        item.setVisible(true);
                    }
                } catch (Exception exception) {
                    // A save error is only logged. The finally block still runs.
                    Message.printError(MODULE, exception, "Error while saving temporary dataset!");
                }
            }
        } finally {
            // This runs after a success, after a save error, or when there were no contours. The
            // image is closed and Generate is available again.
            if (fileImage != null) {
                fileImage.close(true);
            }
            running = false;
            updateButtons();
        }
    }
}
