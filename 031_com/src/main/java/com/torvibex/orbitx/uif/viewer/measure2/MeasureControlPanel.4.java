package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.action.ToolAction;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.event.ChangeListener;

/**
 * One object receives events from the data set list, the measure panel, the hover preferences,
 * tool actions and Swing components, and keeps the measure buttons and action panels in step with
 * them.
 */
public final class MeasureControlPanel implements
        DataSetList.Listener, MeasurePanelListener, Hover3DPreferences.ChangeListener, Hover3DPreferences.ChangeListener2,
        ToolAction.Listener, ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener, WindowListener, ChangeListener {

    private MeasureManager measureManager;
    private I_OrbitClient orbitClient;
    private ToolAction visibilizerOnAction;
    private ToolAction visibilizerOffAction;
    private JButton visibilizer2Button;
    private ToolAction visibilizerModeAction;
    private ToolAction measureModeAction;
    private ToolAction measureAction;
    private ToolAction surveyHint;
    private ToolAction visibilizerResetAction;
    /**
     * Like the panel flags below, this starts false, so single-result copying is off until a
     * caller turns it on.
     */
    private boolean copyToClipboardSingle;
    /**
     * Both panel flags start false, so neither optional action panel is shown until a caller
     * enables it.
     */
    private boolean secondButtonPanel;
    private boolean firstButtonPanel;

    // One button per measure status; the number is the status it belongs to.
    private JButton statusButton1;
    private JButton statusButton2;
    private JButton statusButton3;
    private JButton statusButton4;
    private JButton statusButton5;
    private JButton statusButton6;
    private JButton statusButton7;
    private JButton statusButton8;
    private JButton statusButton9;
    private JButton statusButton10;
    private JButton statusButton36;
    private JButton statusButton13;
    private JButton statusButton14;
    private JButton statusButton12;
    private JButton statusButton11;
    private JButton statusButton15;
    private JButton statusButton25;
    private JButton statusButton16;
    private JButton statusButton17;
    private JButton statusButton18;
    private JButton statusButton19;
    private JButton statusButton20;
    private JButton statusButton21;
    private JButton statusButton22;
    private JButton statusButton23;
    private JButton statusButton24;
    private JButton statusButton26;
    private JButton statusButton27;
    private JButton statusButton28;
    private JButton statusButton29;
    private JButton statusButton30;
    private JButton statusButton31;
    private JButton statusButton32;
    private JButton statusButton33;
    private JButton statusButton34;
    private JButton statusButton35;
    private JButton statusButton37;
    private JButton statusButton38;
    private JButton statusButton39;
    private JButton statusButton40;
    private JButton statusButton41;
    private JButton statusButton42;
    private JButton statusButton43;
    private JButton statusButton44;
    private JButton statusButton45;
    private JButton statusButton46;
    private JButton statusButton47;
    private JButton statusButton48;
    private JButton statusButton49;
    private JButton statusButton50;
    private JButton statusButton51;
    private JButton statusButton52;
    private JButton statusButton53;
    private JButton statusButton54;
    private JButton statusButton55;
    private JButton statusButton56;
    private JButton statusButton57;
    private JButton statusButton58;
    private JButton statusButton59;
    private JButton statusButton60;
    private JButton statusButton61;
    private JButton statusButton62;
    private JButton statusButton63;
    private JButton statusButton64;
    private JButton statusButton65;
    private JButton statusButton66;
    private JButton statusButton67;
    private JButton statusButton68;
    private JButton statusButton69;
    private JButton statusButton70;
    private JButton statusButton71;
    private JButton statusButton72;
    private JButton statusButton73;
    private JButton statusButton74;
    private JButton statusButton75;
    private JButton statusButton76;
    private JButton statusButton77;
    private JButton statusButton78;
    private JButton statusButton79;
    private JButton statusButton80;

    /**
     * Starts false, so measure buttons are not blanket-disabled until the flag is set.
     */
    private boolean disableAllMeasureButtons;

    @Override
    public final void setDisableAllMeasureButtons(boolean flag) {
        // The flag is stored before the update so that updateButtonStates reads the new value.
        disableAllMeasureButtons = flag;
        updateButtonStates();
    }

    /**
     * Either action may be null. Every later use checks for null, so a panel can be set up with
     * only one of them.
     */
    public final void addSecondActionPanel(ToolAction action, ToolAction action0) {
        surveyHint = action;
        visibilizerResetAction = action0;
        refreshPanels();
    }

    @Override
    public final void enableSecondActions(boolean flag, boolean flag0) {
        if (surveyHint != null) {
            surveyHint.setEnabled(flag);
        }
        if (visibilizerResetAction != null) {
            visibilizerResetAction.setEnabled(flag0);
        }
        refreshPanels();
    }

    @Override
    public final void tryCopyToFeature() {
        // The reset action wins over the survey action, the same precedence as the second panel.
        // Here, unlike the panel, the survey action also has to be enabled to run. If neither
        // applies, the call does nothing.
        if(visibilizerResetAction!=null && visibilizerResetAction.isEnabled()){
            visibilizerResetAction.doAction();
        }else if(surveyHint!=null && surveyHint.isEnabled()){
            surveyHint.doAction();
        }
    }

    @Override
    public final void setFirstButtonPanel(boolean flag) {
        firstButtonPanel = flag;
        refreshPanels();
    }

    @Override
    public final void setSecondButtonPanel(boolean flag) {
        secondButtonPanel = flag;
        refreshPanels();
    }

    @Override
    public final void refreshActionPanels() {
        refreshPanels();
    }

    private ToolAction[] getPrimaryActions() {
        return new ToolAction[]{visibilizerModeAction, measureModeAction};
    }

    private ToolAction[] getFirstPanelActions() {
        // When the panel is off, an empty array is returned rather than null, so callers can
        // iterate without a check.
        if (firstButtonPanel) {
            return new ToolAction[]{measureAction};
        }
        return new ToolAction[0];
    }

    // The enabled reset action takes precedence; otherwise the survey action is offered.
    private ToolAction[] getSecondPanelActions() {
        if (secondButtonPanel) {
            boolean flag = false;
            ArrayList<ToolAction> arrayList = new ArrayList<>();
            // A disabled reset action is treated as absent. This lets the survey action take its
            // place.
            if (visibilizerResetAction != null && visibilizerResetAction.isEnabled()) {
                arrayList.add(visibilizerResetAction);
                flag = true;
            }
            // The survey action is added without checking whether it is enabled. The result
            // therefore holds at most one action, and may hold a disabled survey action.
            if (!flag && surveyHint != null) {
                arrayList.add(surveyHint);
            }
            // This is empty when neither action is set, or when only a disabled reset action
            // exists.
            return arrayList.toArray(new ToolAction[0]);
        }
        return new ToolAction[0];
    }

    @Override
    public final void setCopyToClipboardSingleMeasureResult(boolean flag) {
        copyToClipboardSingle = flag;
    }

    @Override
    public final boolean canCopyToClipboardSingleMeasureResult() {
        return copyToClipboardSingle;
    }


    @Override
    public final void setVisibleStatus(int startStatus, boolean visible) {
        // Status 0 has no button.
        if (startStatus == 0) {
            return;
        } else if (startStatus == 1) {
            statusButton1.setVisible(visible);
        } else if (startStatus == 2) {
            statusButton2.setVisible(visible);
        } else if (startStatus == 3) {
            statusButton3.setVisible(visible);
        } else if (startStatus == 4) {
            statusButton4.setVisible(visible);
        } else if (startStatus == 5) {
            statusButton5.setVisible(visible);
        } else if (startStatus == 6) {
            statusButton6.setVisible(visible);
        } else if (startStatus == 7) {
            statusButton7.setVisible(visible);
        } else if (startStatus == 8) {
            statusButton8.setVisible(visible);
        } else if (startStatus == 9) {
            statusButton9.setVisible(visible);
        } else if (startStatus == 10) {
            statusButton10.setVisible(visible);
        } else if (startStatus == 36) {
            statusButton36.setVisible(visible);
        } else if (startStatus == 11) {
            statusButton11.setVisible(visible);
        } else if (startStatus == 13) {
            statusButton13.setVisible(visible);
        } else if (startStatus == 14) {
            statusButton14.setVisible(visible);
        } else if (startStatus == 12) {
            statusButton12.setVisible(visible);
        } else if (startStatus == 15) {
            statusButton15.setVisible(visible);
        } else if (startStatus == 16) {
            statusButton16.setVisible(visible);
        } else if (startStatus == 17) {
            statusButton17.setVisible(visible);
        } else if (startStatus == 18) {
            statusButton18.setVisible(visible);
        } else if (startStatus == 19) {
            statusButton19.setVisible(visible);
        } else if (startStatus == 20) {
            statusButton20.setVisible(visible);
        } else if (startStatus == 21) {
            statusButton21.setVisible(visible);
        } else if (startStatus == 22) {
            statusButton22.setVisible(visible);
        } else if (startStatus == 23) {
            statusButton23.setVisible(visible);
        } else if (startStatus == 24) {
            statusButton24.setVisible(visible);
        } else if (startStatus == 26) {
            statusButton26.setVisible(visible);
        } else if (startStatus == 27) {
            statusButton27.setVisible(visible);
        } else if (startStatus == 25) {
            statusButton25.setVisible(visible);
        } else if (startStatus == 28) {
            statusButton28.setVisible(visible);
        } else if (startStatus == 29) {
            statusButton29.setVisible(visible);
        } else if (startStatus == 30) {
            statusButton30.setVisible(visible);
        } else if (startStatus == 31) {
            statusButton31.setVisible(visible);
        } else if (startStatus == 32) {
            statusButton32.setVisible(visible);
        } else if (startStatus == 33) {
            statusButton33.setVisible(visible);
        } else if (startStatus == 34) {
            statusButton34.setVisible(visible);
        } else if (startStatus == 35) {
            statusButton35.setVisible(visible);
        } else if (startStatus == 37) {
            statusButton37.setVisible(visible);
        } else if (startStatus == 38) {
            statusButton38.setVisible(visible);
        } else if (startStatus == 39) {
            statusButton39.setVisible(visible);
        } else if (startStatus == 40) {
            statusButton40.setVisible(visible);
        } else if (startStatus == 41) {
            statusButton41.setVisible(visible);
        } else if (startStatus == 42) {
            statusButton42.setVisible(visible);
        } else if (startStatus == 43) {
            statusButton43.setVisible(visible);
        } else if (startStatus == 44) {
            statusButton44.setVisible(visible);
        } else if (startStatus == 45) {
            statusButton45.setVisible(visible);
        } else if (startStatus == 46) {
            statusButton46.setVisible(visible);
        } else if (startStatus == 47) {
            statusButton47.setVisible(visible);
        } else if (startStatus == 48) {
            statusButton48.setVisible(visible);
        } else if (startStatus == 49) {
            statusButton49.setVisible(visible);
        } else if (startStatus == 50) {
            statusButton50.setVisible(visible);
        } else if (startStatus == 51) {
            statusButton51.setVisible(visible);
        } else if (startStatus == 52) {
            statusButton52.setVisible(visible);
        } else if (startStatus == 53) {
            statusButton53.setVisible(visible);
        } else if (startStatus == 54) {
            statusButton54.setVisible(visible);
        } else if (startStatus == 55) {
            statusButton55.setVisible(visible);
        } else if (startStatus == 56) {
            statusButton56.setVisible(visible);
        } else if (startStatus == 57) {
            statusButton57.setVisible(visible);
        } else if (startStatus == 58) {
            statusButton58.setVisible(visible);
        } else if (startStatus == 59) {
            statusButton59.setVisible(visible);
        } else if (startStatus == 60) {
            statusButton60.setVisible(visible);
        } else if (startStatus == 61) {
            statusButton61.setVisible(visible);
        } else if (startStatus == 62) {
            statusButton62.setVisible(visible);
        } else if (startStatus == 63) {
            statusButton63.setVisible(visible);
        } else if (startStatus == 64) {
            statusButton64.setVisible(visible);
        } else if (startStatus == 65) {
            statusButton65.setVisible(visible);
        } else if (startStatus == 66) {
            statusButton66.setVisible(visible);
        } else if (startStatus == 67) {
            statusButton67.setVisible(visible);
        } else if (startStatus == 68) {
            statusButton68.setVisible(visible);
        } else if (startStatus == 69) {
            statusButton69.setVisible(visible);
        } else if (startStatus == 70) {
            statusButton70.setVisible(visible);
        } else if (startStatus == 71) {
            statusButton71.setVisible(visible);
        } else if (startStatus == 72) {
            statusButton72.setVisible(visible);
        } else if (startStatus == 73) {
            statusButton73.setVisible(visible);
        } else if (startStatus == 74) {
            statusButton74.setVisible(visible);
        } else if (startStatus == 75) {
            statusButton75.setVisible(visible);
        } else if (startStatus == 76) {
            statusButton76.setVisible(visible);
        } else if (startStatus == 77) {
            statusButton77.setVisible(visible);
        } else if (startStatus == 78) {
            statusButton78.setVisible(visible);
        } else if (startStatus == 79) {
            statusButton79.setVisible(visible);
        } else if (startStatus == 80) {
            // Negative statuses and statuses above 80 match no branch and change nothing. A new
            // status needs both a field and a branch here.
            statusButton80.setVisible(visible);
        }
    }
}
