package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportTableModel;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Side panel of the measure tool. It handles the mode toggles, the linear-referencing and clip
 * controls, the export table and preference changes, and passes all measuring work to
 * MeasureManager.
 */
public final class MeasureControlPanel implements DataSetList.Listener,
                                                  MeasurePanelListener,
                                                  Hover3DPreferences.ChangeListener,
                                                  Hover3DPreferences.ChangeListener2,
                                                  ToolAction.Listener,
                                                  ActionListener,
                                                  ItemListener,
                                                  KeyListener,
                                                  MouseListener,
                                                  MouseMotionListener,
                                                  WindowListener,
                                                  ChangeListener {
    /**
     * Fields below hold the last applied preference values, so preferencesChanged can tell which
     * settings really changed.
     */
    private UIFDesktop desktop;
    private MeasureManager measureManager;
    private ToolProgressBar progressBar;
    private JButton cancelButton;
    private JButton stopButton;
    private JPanel progressPanel;
    private ToolAction clearAction2;
    private ToolAction clearAction3;
    private boolean flagP;
    private boolean flagQ;
    private boolean flagR;
    private JLabel infoLabel;
    private JComboBox<ItemHolder> crsComboBox;
    private JPanel linearReferencePanel2;
    private JComboBox<ItemHolder> dataSetComboBox;
    private boolean enabled;
    private JSlider clipSlider;
    private JLabel clipValueLabel;
    private JPanel clipControlPanel;
    private boolean adjustingClipBox;
    private boolean firstToggleActive;
    private boolean distanceActive;
    private boolean thirdToggleActive;
    private boolean catenaryActive;
    private boolean areaActive;
    private boolean circleActive;
    private boolean boxActive;
    private JLabel firstToggleLabel;
    private JLabel distanceArrowLabel;
    private JLabel thirdToggleArrowLabel;
    private JLabel catenaryArrowLabel;
    private JLabel areaArrowLabel;
    private JLabel circleArrowLabel;
    private JLabel boxArrowLabel;
    private JLabel firstToggleLabelAlt;
    private JLabel distanceLabel;
    private JLabel thirdToggleLabel;
    private JLabel catenaryLabel;
    private JLabel areaLabel;
    private JLabel circleLabel;
    private JLabel boxLabel;
    private JTable exportTable;
    private ExportTableModel exportTableModel;
    private JPanel measurePanel;
    private boolean linearReferencing;
    private double fixedDistanceLength;
    private boolean centerZRange;
    private double boxSizeCenterZRange;
    private int measureTechnique;
    private boolean preferencesLocked;
    private boolean techniqueOverridden;

    @Override
    public final void mousePressed(final MouseEvent event) {
        final Object source;
        // Each mode has an arrow label and a text label that act the same. Clicking the active
        // mode collapses every mode. Clicking another mode clears all flags and activates only
        // that one, so at most one mode flag is true.
        if ((source = event.getSource()) == this.firstToggleLabel || source == this.firstToggleLabelAlt) {
            if (this.firstToggleActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.firstToggleActive = true;
                this.showModePanels();
            }
        }
        else if (source == this.distanceArrowLabel || source == this.distanceLabel) {
            if (this.distanceActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.distanceActive = true;
                this.showModePanels();
            }
        }
        else if (source == this.thirdToggleArrowLabel || source == this.thirdToggleLabel) {
            if (this.thirdToggleActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.thirdToggleActive = true;
                this.showModePanels();
            }
        }
        else if (source == this.catenaryArrowLabel || source == this.catenaryLabel) {
            if (this.catenaryActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.catenaryActive = true;
                this.showModePanels();
            }
        }
        else if (source == this.areaArrowLabel || source == this.areaLabel) {
            if (this.areaActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.areaActive = true;
                this.showModePanels();
            }
        }
        else if (source == this.circleArrowLabel || source == this.circleLabel) {
            if (this.circleActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.circleActive = true;
                this.showModePanels();
            }
        }
        else if (source == this.boxArrowLabel || source == this.boxLabel) {
            if (this.boxActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.boxActive = true;
                this.showModePanels();
            }
        }
        // Viewers are repainted on every press, even when the source is not a mode label.
        this.measureManager.repaintAllViewers(false, false);
    }

    @Override
    public final void mouseReleased(final MouseEvent event) {
        if (event.getSource() == this.exportTable) {
            // The selected row may be -1 when nothing is selected. Whatever getExportObject
            // returns is passed to the manager as the selection.
            final ExportObject exportObject = this.exportTableModel.getExportObject(this.exportTable.getSelectedRow());
            this.measureManager.setSelectedExportObject(exportObject);
            this.measureManager.enabledExportActions();
        }
        else {
            // Copying on release happens only when single-result clipboard copying is allowed. The
            // whole field text is selected so the user sees what was copied.
            if (!this.canCopyToClipboardSingleMeasureResult()) {
                return;
            }
            if (event.getSource() instanceof JTextField) {
                final JTextField source;
                (source = (JTextField)event.getSource()).selectAll();
                MeasureManager.copyValue(source.getText());
            }
        }
    }

    @Override
    public final void mouseDragged(final MouseEvent event) {
    }

    @Override
    public final void mouseMoved(final MouseEvent event) {
        final Object source;
        // Hovering a button updates its text and highlights its border.
        if ((source = event.getSource()) instanceof JButton) {
            final JButton button = (JButton)source;
            this.setButtonText(button);
            MeasureComponents.setBorderColor(button, true);
        }
    }

    @Override
    public final void preferencesChanged(final boolean measureCatenaryStraightLine, final int measureHOverlap, final int measureVOverlap, final double maximalDistanceUntilSelectedStation, final int measureCoordinateSystem, final double measureMaximumCtrlRadius, final double measureMaximumAltRadius, final boolean autoCopyToFeature, final boolean copyMultipleParts, final boolean limitToPointCloudSelection, final boolean focusToFurthestEndOfMeasurement, final int measureArea, final boolean unused) {
        // This overload only uses measureArea; all other values are ignored here.
        this.updateMeasureLabel(measureArea);
    }

    @Override
    public final void preferencesChanged(final boolean linearReferencing, final double fixedDistanceLength, final boolean centerZRange, final double boxSizeCenterZRange, final boolean catenaryStraightLine, final boolean automaticallyCopyToFeature, final boolean copyMultipleParts, final boolean limitToPointCloudSelection, final boolean focusToFurthestEnd, final int measureTechnique) {
        // While locked, every incoming preference change is dropped. The stored fields keep their
        // old values, so a later call will see these values as changes again.
        if (this.preferencesLocked) {
            return;
        }
        // Each setting is applied and logged only when it differs from the current value. Repeated
        // calls with the same values have no effect.
        if (linearReferencing != this.linearReferencing) {
            this.linearReferencing = linearReferencing;
            Message.print("MeasureControlPanel", "Change parameter 'measure linear referencing' : " + this.linearReferencing);
            this.fillLinearReferenceComboBox();
            // The reference data set is cleared whenever linear referencing is switched, on or
            // off. A new one must then be chosen from the refilled combo box.
            this.measureManager.setLinearReferenceDataSet(null, null);
            final MeasureControlPanel measureControlPanel = this;
            measureControlPanel.linearReferencePanel2.removeAll();
            if (measureControlPanel.linearReferencing) {
                // The data set combo box and the clip controls are only in the panel while linear
                // referencing is on. When it is off, the panel is left empty.
                measureControlPanel.linearReferencePanel2.add(measureControlPanel.dataSetComboBox, VerticalLayout.place(0));
                measureControlPanel.linearReferencePanel2.add(measureControlPanel.clipControlPanel, VerticalLayout.place(2));
            }
            measureControlPanel.linearReferencePanel2.revalidate();
            measureControlPanel.linearReferencePanel2.repaint();
            // Runs after the panel is rebuilt and the reference is cleared, so the enabled state
            // and the check use the cleared reference.
            this.setClipControlsEnabled();
            this.checkReferenceLine();
        }
        if (fixedDistanceLength != this.fixedDistanceLength) {
            this.fixedDistanceLength = fixedDistanceLength;
            Message.print("MeasureControlPanel", "Change parameter 'fixed distance length' : " + this.fixedDistanceLength);
            this.measureManager.changedMeasureOptions();
        }
        if (centerZRange != this.centerZRange) {
            this.centerZRange = centerZRange;
            Message.print("MeasureControlPanel", "Change parameter 'measure center Z-range' : " + this.centerZRange);
            this.measureManager.startStopCenterZRange(this.centerZRange);
        }
        if (boxSizeCenterZRange != this.boxSizeCenterZRange) {
            this.boxSizeCenterZRange = boxSizeCenterZRange;
            Message.print("MeasureControlPanel", "Change parameter 'box size center Z-range' : " + this.boxSizeCenterZRange);
            this.measureManager.setBoxSizeCenterZRange(this.boxSizeCenterZRange);
        }
        // These settings are compared with MeasureManager's current values, not local fields, so
        // the manager holds their state.
        if (catenaryStraightLine != this.measureManager.getCatenaryStraightLine()) {
            Message.print("MeasureControlPanel", "Change parameter 'measure catenary straight line' : " + catenaryStraightLine);
            this.measureManager.setCatenaryStraightLine(catenaryStraightLine);
        }
        if (automaticallyCopyToFeature != this.measureManager.getAutomaticallyCopyToFeature()) {
            Message.print("MeasureControlPanel", "Change parameter 'automatically copy to feature' : " + automaticallyCopyToFeature);
            this.measureManager.setAutomaticallyCopyToFeature(automaticallyCopyToFeature);
        }
        if (copyMultipleParts != this.measureManager.getCopyMultipleParts()) {
            Message.print("MeasureControlPanel", "Change parameter 'copy multiple parts' : " + copyMultipleParts);
            this.measureManager.setCopyMultipleParts(copyMultipleParts);
        }
        if (limitToPointCloudSelection != this.measureManager.getLimitToPointCloudSelection()) {
            Message.print("MeasureControlPanel", "Change parameter 'limit to point cloud selection' : " + limitToPointCloudSelection);
            this.measureManager.setLimitToPointCloudSelection(limitToPointCloudSelection);
        }
        if (focusToFurthestEnd != this.measureManager.getFocusToFurthestEndOfMeasurement()) {
            Message.print("MeasureControlPanel", "Change parameter 'focus to furthest end of measurement' : " + focusToFurthestEnd);
            this.measureManager.setFocusToFurthestEndOfMeasurement(focusToFurthestEnd);
        }
        if (measureTechnique != this.measureTechnique) {
            this.measureTechnique = measureTechnique;
            Message.print("MeasureControlPanel", "Change parameter 'measure technique' : " + this.measureTechnique);
            // The cursor calculator is switched before the info panel is refreshed and before the
            // measurement is reset.
            this.measureManager.setCursorPositionCalculator();
            this.setInfoPanel();
            final MeasureControlPanel measureControlPanel2 = this;
            measureControlPanel2.measureManager.reset(false, -1);
            // Uses getMeasureTechnique, so an override is taken into account. When the technique
            // is not a no-intersection one and a semi-automated function is active, the measure
            // control is cleared and the info panel refreshed again.
            if (!isNoIntersection(measureControlPanel2.getMeasureTechnique()) && measureControlPanel2.measureManager.isSemiAutomatedMeasureFunction()) {
                measureControlPanel2.measureManager.clearMeasureControl();
                measureControlPanel2.setInfoPanel();
            }
        }
    }

    @Override
    public final double getFixedDistanceLength() {
        return this.fixedDistanceLength;
    }

    @Override
    public final ProgressMonitor getCancelStopProgressMonitor() {
        return this.progressBar.getMonitor();
    }

    @Override
    public final void setCancelStopOption(final boolean b, final boolean b2) {
        // The previous progress run is finished before the panels are switched.
        ManageProjectUtils.finishedAnalyzing(this.progressBar);
        this.progressPanel.setVisible(b);
        this.measurePanel.setVisible(!b);
        this.progressBar.getComponent().setVisible(b2);
        this.updateButtonStates();
    }

    @Override
    public final void showWarningLimitToPointCloudSelection() {
        final String language = Settings.getLanguage("core_uif.measure.function.measurement.title", "Measure");
        MessageDialog.showWarningDialog(null, Settings.getLanguage("core_uif.measure.function.measurement.message1", "Unable to create a viewer measurement.") + "\n" + Settings.getLanguage("core_uif.measure.function.measurement.message4", "Limit to point cloud selection is enabled."), language);
    }

    @Override
    public final int getMeasureTechnique() {
        // While techniqueOverridden is set, the stored preference is ignored and the fixed
        // technique 9 is reported instead.
        if (this.techniqueOverridden) {
            return 9;
        }
        return this.measureTechnique;
    }

    @Override
    public final void windowActivated(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowClosed(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowClosing(final WindowEvent windowEvent) {
        // Closing the window ends measuring. The other window events are ignored.
        this.deactivateMeasure();
    }

    @Override
    public final void windowDeactivated(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowDeiconified(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowIconified(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowOpened(final WindowEvent windowEvent) {
    }

    @Override
    public final void itemStateChanged(final ItemEvent itemEvent) {
        // State 2 is ItemEvent.DESELECTED. Only selection events are handled, so one combo change
        // is not processed twice.
        if (itemEvent.getStateChange() == 2) {
            return;
        }
        if (itemEvent.getSource() == this.crsComboBox) {
            final ItemHolder itemHolder;
            final String s;
            // An item whose object is null clears the display CRS.
            if ((s = (String)(itemHolder = (ItemHolder)this.crsComboBox.getSelectedItem()).getObject()) == null) {
                this.measureManager.setDisplayCRS(null);
            }
            else {
                this.measureManager.setDisplayCRS(s);
            }
            this.setInfoPanel();
        }
        else if (itemEvent.getSource() == this.dataSetComboBox) {
            // The enabled flag is true only while changedItems refills this combo box. Item events
            // fired by that refill must not trigger refreshLinearReferencing.
            if (this.enabled) {
                return;
            }
            this.refreshLinearReferencing();
        }
    }

    @Override
    public final void keyPressed(final KeyEvent keyEvent) {
    }

    @Override
    public final void keyReleased(final KeyEvent keyEvent) {
        if (keyEvent.getSource() == this.exportTable) {
            final ExportObject exportObject = this.exportTableModel.getExportObject(this.exportTable.getSelectedRow());
            this.measureManager.setSelectedExportObject(exportObject);
            this.measureManager.enabledExportActions();
            // When no export object is selected, the table models are rebuilt and the table
            // redrawn.
            if (exportObject == null) {
                this.refreshTableModels();
                this.exportTable.revalidate();
                this.exportTable.repaint();
            }
        }
    }

    @Override
    public final void keyTyped(final KeyEvent keyEvent) {
    }

    @Override
    public final void changedItem(final DataSetList list, final int n, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void changedItems(final DataSetList list) {
        I_DataSet dataSet = null;
        if (this.linearReferencing) {
            // Set while the combo box is rebuilt so the item events it fires are ignored in
            // itemStateChanged. It must be cleared again at the end of this block.
            this.enabled = true;
            final ItemHolder itemHolder;
            if ((itemHolder = (ItemHolder)this.dataSetComboBox.getSelectedItem()) != null) {
                dataSet = (I_DataSet)itemHolder.getObject();
            }
            this.fillLinearReferenceComboBox();
            int i = 0;
            int n = 0;
            while (i < this.dataSetComboBox.getItemCount()) {
                final ItemHolder itemHolder2 = this.dataSetComboBox.getItemAt(i);
                // Compares by identity to find the previously selected data set in the refilled
                // list and select it again.
                if ((I_DataSet)itemHolder2.getObject() == dataSet) {
                    this.dataSetComboBox.setSelectedIndex(i);
                    n = 1;
                    break;
                }
                ++i;
            }
            // The previous reference data set is no longer listed, so the reference is cleared and
            // the dependent controls are updated.
            if (n == 0) {
                this.measureManager.setLinearReferenceDataSet(null, null);
                this.setClipControlsEnabled();
                this.checkReferenceLine();
            }
            this.enabled = false;
        }
    }

    @Override
    public final void changedRecordableItem(final DataSetList list, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void changedPrimaryItem(final DataSetList list, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void changedSelectedItem(final DataSetList list, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void moved(final DataSetList list, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void save(final DataSetList list, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void showContextMenu(final DataSetList list, final DataSetListItem dataSetListItem, final Component component, final int n, final int n2) {
    }

    @Override
    public final void stateChanged(final ChangeEvent changeEvent) {
        if (changeEvent.getSource() == this.clipSlider) {
            final MeasureControlPanel measureControlPanel = this;
            // Only a finished slider move is applied; intermediate drag values only update the
            // label. The slider is then set back to 0 so each move acts as a one-off amount. The
            // adjustingClipBox flag stops the stateChanged event fired by that reset from calling
            // setClipBox(0). For example, releasing at 5 calls setClipBox(5), then the slider and
            // label return to "0 m".
            if (!measureControlPanel.adjustingClipBox && !measureControlPanel.clipSlider.getValueIsAdjusting()) {
                measureControlPanel.measureManager.setClipBox(measureControlPanel.clipSlider.getValue());
                measureControlPanel.adjustingClipBox = true;
                measureControlPanel.clipSlider.setValue(0);
                measureControlPanel.adjustingClipBox = false;
            }
            // Runs for every change, including drag steps and the reset to 0.
            this.clipValueLabel.setText(this.clipSlider.getValue() + " m");
        }
    }
}
