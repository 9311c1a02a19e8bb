package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

/**
 * Panel that contains the components used to measure geometries.
 */
public final class MeasureControlPanel implements DataSetList.Listener,
											MeasurePanelListener,Hover3DPreferences.ChangeListener,
                                            Hover3DPreferences.ChangeListener2,ToolAction.Listener,
                                            ActionListener,ItemListener,KeyListener,
                                            MouseListener,MouseMotionListener,WindowListener,
                                            ChangeListener {
    private UIFDesktop desktop;
    private MeasureManager measureManager;
    private I_OrbitClient orbitClient;

    private ToolAction activateAction;
    private ToolAction clearAction;
    private ToolAction restartAction;
    private ToolAction areaAction;
    private ToolAction clearAction2;
    private ToolAction areaAction2;
    private ToolAction clearAction3;

    private boolean copyToClipboardSingle;
    private boolean settingEnabled;
    private boolean otherSettingEnabled;

    private EditFeature editFeature;

    //mode states
    private boolean pointActive;
    private boolean distanceActive;
    private boolean lineActive;
    private boolean catenaryActive;
    private boolean areaActive;
    private boolean circleActive;
    private boolean boxActive;

    //Labels
    private JLabel firstToggleLabel;
    private JLabel distanceArrowLabel;
    private JLabel lineArrowLabel;
    private JLabel catenaryArrowLabel;
    private JLabel areaArrowLabel;
    private JLabel circleArrowLabel;
    private JLabel boxArrowLabel;

    //panels
    private JPanel distanceToolsPanel;
    private JPanel distancePanel;
    private JPanel catenaryToolsPanel;
    private JPanel areaToolsPanel;
    private JPanel areaPanel;
    private JPanel boxToolsPanel;
    private JPanel boxPanel;

    //Text Area
    private JTextArea descriptionArea;
    private JTextArea commentArea;
    private JTextArea catenaryDescriptionArea;
    private JTextArea areaDescriptionArea;
    private JTextArea areaTextArea;
    private JTextArea boxDescriptionArea;
    private JTextArea boxTextArea;

    private JPanel measurePanel;
    private JPanel buttonsPanel;

    private boolean busy;
    private boolean outsideMeasureContext;

    /**
     * Rebuilds both containers from scratch, so earlier toolbar and edit buttons never pile up;
     * nothing is added to buttonsPanel when editFeature is null.
     */
    private void refreshPanels() {
        measurePanel.removeAll();
        buttonsPanel.removeAll();

        ToolAction[] primary = getPrimaryActions();
        ToolAction[] firstToolbar = getFirstPanelActions();
        ToolAction[] secondToolbar = getSecondPanelActions();

        JPanel configPanel = createToolbarPanel(primary, firstToolbar, secondToolbar);
        measurePanel.add(configPanel, VerticalLayout.place(0));

        if (editFeature != null) {
            buttonsPanel.add(editFeature.getButtons(), VerticalLayout.place(0));
        }

        // Swing does not re-lay out or redraw a shown container after removeAll/add, so both
        // panels are revalidated and repainted here.
        measurePanel.revalidate();
        measurePanel.repaint();
        buttonsPanel.revalidate();
        buttonsPanel.repaint();
    }

    @Override
    public final void enabledButtons() {
        //Manage the enabled state of restartAction, areaAction and clearAction2 depending on whether there are results to export (in that case these buttons are enable)

        if(!measureManager.hasResults()){
            restartAction.setEnabled(false);
            areaAction.setEnabled(false);
            clearAction2.setEnabled(false);
        } else{
            restartAction.setEnabled(true);
            areaAction.setEnabled(true);
            clearAction2.setEnabled(true);
        }
        // Export actions are refreshed by the manager before this panel's own button states, and
        // the edit feature's buttons come last and only when it exists.
        measureManager.enabledExportActions();
        updateButtonStates();
        if (editFeature != null) {
            editFeature.enabledButtons();
        }
    }


    //***********************************************
    // Detect the activation or deactivation of the measuring tool
    //***********************************************

    private void updateArrowIcons() {
        // Points: down arrow if active, right arrow if inactive
        if (pointActive) {
            firstToggleLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            firstToggleLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }

        // Distance: down arrow if active, right arrow if inactive
        if (distanceActive) {
            distanceArrowLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            distanceArrowLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }

        // Line: down arrow if active, right arrow if inactive
        if (lineActive) {
            lineArrowLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            lineArrowLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }

        // Catenary: down arrow if active, right arrow if inactive
        if (catenaryActive) {
            catenaryArrowLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            catenaryArrowLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }

        // Area: down arrow if active, right arrow if inactive
        if (areaActive) {
            areaArrowLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            areaArrowLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }

        // Circle: down arrow if active, right arrow if inactive
        if (circleActive) {
            circleArrowLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            circleArrowLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }

        // Box: down arrow if active, right arrow if inactive
        if (boxActive) {
            boxArrowLabel.setIcon(Resources.getImageIcon("arrow_down.png"));
        } else {
            boxArrowLabel.setIcon(Resources.getImageIcon("arrow_right.png"));
        }
    }

    /**
     * Callers clear every mode here and then set at most one back to true, so showModePanels and
     * setButtonText never see two active modes.
     */
    private void resetModeFlags() {
        pointActive = false;
        distanceActive = false;
        lineActive = false;
        catenaryActive = false;
        areaActive = false;
        circleActive = false;
        boxActive = false;
    }

    /**
     * Must run before showModePanels, which only ever makes panels visible and never hides the
     * panel of a previous mode.
     */
    private void hideModePanels() {
        distanceToolsPanel.setVisible(false);
        distancePanel.setVisible(false);
        catenaryToolsPanel.setVisible(false);
        areaToolsPanel.setVisible(false);
        areaPanel.setVisible(false);
        boxToolsPanel.setVisible(false);
        boxPanel.setVisible(false);
    }

    /**
     * Each flag makes exactly one panel visible, in field order: pointActive shows
     * distanceToolsPanel, distanceActive shows distancePanel, and so on down to boxActive showing
     * boxPanel. Arrow icons are refreshed first so they agree with the flags.
     */
    private void showModePanels() {
        updateArrowIcons();

        // Only show panels for the active mode
        if (pointActive) {
            distanceToolsPanel.setVisible(true);
        }
        if (distanceActive) {
            distancePanel.setVisible(true);
        }
        if (lineActive) {
            catenaryToolsPanel.setVisible(true);
        }
        if (catenaryActive) {
            areaToolsPanel.setVisible(true);
        }
        if (areaActive) {
            areaPanel.setVisible(true);
        }
        if (circleActive) {
            boxToolsPanel.setVisible(true);
        }
        if (boxActive) {
            boxPanel.setVisible(true);
        }
    }

    @Override
    public final void setOneMeasureFunctionActivated(boolean value) {
        Message.printDebug("MeasureControlPanel", "setOneMeasureFunctionActivated");
        // busy always takes the incoming value, but modes and panels are rebuilt only when it is
        // true; on false the previous mode flags and visible panels stay as they are.
        busy = value;
        if (busy) {
            resetModeFlags();
            hideModePanels();

            // Activate the mode of the current measure type
            if(measureManager.getType() == MeasureControlType.POINT) {
                pointActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.DISTANCE){
                distanceActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.LINE){
                lineActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.CATENARY){
                catenaryActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.AREA){
                areaActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.CIRCLE){
                circleActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.BOX){
                boxActive = true;
                showModePanels();
            }
        }
        // Info panel and button states are refreshed whether the function was switched on or off.
        setInfoPanel();
        updateButtonStates();
    }

    @Override
    public final void setMeasureFunctionActivated(boolean isActive) {
        Message.printDebug("MeasureControlPanel", "setMeasureFunctionActivated");
        // busy is cleared whatever isActive is, unlike setOneMeasureFunctionActivated, which
        // copies its argument.
        busy = false;
        // With isActive false the mode flags and panels are left untouched; only the info panel
        // and button states are refreshed.
        if (isActive) {
            resetModeFlags();
            hideModePanels();

            // Activate the mode of the current measure type
            if(measureManager.getType() == MeasureControlType.POINT) {
                pointActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.DISTANCE){
                distanceActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.LINE){
                lineActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.CATENARY){
                catenaryActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.AREA){
                areaActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.CIRCLE){
                circleActive = true;
                showModePanels();
            }else if(measureManager.getType() == MeasureControlType.BOX){
                boxActive = true;
                showModePanels();
            }
        }
        setInfoPanel();
        updateButtonStates();
    }

    @Override
    public final void setOutsideMeasureContext(boolean flag) {
        Message.printDebug("MeasureControlPanel", "setOutsideMeasureContext="+flag);
        this.outsideMeasureContext = flag;
    }

    private void setButtonText(JButton button) {
        // All seven text areas are emptied first so that only the active mode's area keeps text; a
        // null button leaves all of them empty.
        descriptionArea.setText("");
        commentArea.setText("");
        catenaryDescriptionArea.setText("");
        areaDescriptionArea.setText("");
        areaTextArea.setText("");
        boxDescriptionArea.setText("");
        boxTextArea.setText("");
        if (button != null) {
            // The else-if chain means the first true flag wins. The areas follow the same order as
            // the panels: pointActive writes descriptionArea, distanceActive commentArea, through
            // boxActive writing boxTextArea. The text shown is the button's action command, not
            // its label.
            if (pointActive) {
                MeasureComponents.setForegroundTextArea(descriptionArea, button);
                descriptionArea.setText(button.getActionCommand());
            } else if (distanceActive) {
                MeasureComponents.setForegroundTextArea(commentArea, button);
                commentArea.setText(button.getActionCommand());
            } else if (lineActive) {
                MeasureComponents.setForegroundTextArea(catenaryDescriptionArea, button);
                catenaryDescriptionArea.setText(button.getActionCommand());
            } else if (catenaryActive) {
                MeasureComponents.setForegroundTextArea(areaDescriptionArea, button);
                areaDescriptionArea.setText(button.getActionCommand());
            } else if (areaActive) {
                MeasureComponents.setForegroundTextArea(areaTextArea, button);
                areaTextArea.setText(button.getActionCommand());
            } else if (circleActive) {
                MeasureComponents.setForegroundTextArea(boxDescriptionArea, button);
                boxDescriptionArea.setText(button.getActionCommand());
            } else if (boxActive) {
                MeasureComponents.setForegroundTextArea(boxTextArea, button);
                boxTextArea.setText(button.getActionCommand());
            }
        }
    }
}
