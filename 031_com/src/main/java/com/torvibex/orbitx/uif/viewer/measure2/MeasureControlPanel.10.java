package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

/**
 * Control panel for the measure functions.
 */
public final class MeasureControlPanel implements DataSetList.Listener, MeasurePanelListener, Hover3DPreferences.ChangeListener, Hover3DPreferences.ChangeListener2, ToolAction.Listener, ActionListener, ItemListener,
        KeyListener, MouseListener, MouseMotionListener, WindowListener, ChangeListener {

    private JPanel recentFunctionsPanel;
    private JPanel descriptionPanel;
    private UIFDesktop desktop;
    private MeasureManager measureManager;
    /**
     * When true, the fallback branch in actionPerformed(ToolAction) ignores measure-function
     * actions. The named actions are still handled.
     */
    private boolean busy;
    /**
     * Set to true by the activate action and to false by the clear action, each time just before
     * the panels are arranged again.
     */
    private boolean busy2;
    private JLabel infoLabel;
    private JTextArea infoText;
    private JButton clipDownButton;
    private JButton clipUpButton;
    /**
     * Holds the magnitude of the clip-box value. The up or down button that is pressed supplies
     * the sign.
     */
    private ONumericTextField clipBoxField;
    private JButton cancelButton;
    private JButton stopButton;
    private ToolProgressBar progressBar;
    /**
     * May be null. It is checked before being cleared in the area branch.
     */
    private EditFeature editFeature;
    private ToolAction activateAction;
    private ToolAction clearAction;
    private ToolAction restartAction;
    private ToolAction areaAction;
    private ToolAction clearAction2;
    /**
     * The command string of each action from here on is what the recent-functions list stores and
     * what setInfoPanel matches against to rebuild buttons.
     */
    private ToolAction pointAction;
    private ToolAction pointGroundAction;
    private ToolAction pointHeightAction;
    private ToolAction pointOffsetAction;
    private ToolAction pointFreeAction;
    private ToolAction distanceReflineAction;
    private ToolAction distanceLineAction;
    private ToolAction distanceBaseAction;
    private ToolAction distanceTriAction;
    private ToolAction distanceFreeAction;
    private ToolAction freeLineAction;
    private ToolAction area3PointsHorizontalAction;
    private ToolAction area3PointsVerticalAction;
    private ToolAction area2PointsVerticalAction;
    private ToolAction areaFreeAction;
    private ToolAction boxAction;
    private ToolAction boxWithGroundAction;
    private ToolAction curve3PointsAction;
    private ToolAction curve4PointsAction;
    private ToolAction curve1PointAction;
    private ToolAction curve2PointsAction;
    private ToolAction distanceHorizontalAction;
    private ToolAction distanceVerticalAction;
    private ToolAction distanceSlopeAction;
    private ToolAction distanceVerticalGroundAction;
    private ToolAction areaFreeHorizontalGroundAction;
    private ToolAction area4PointsHorizontalGroundAction;
    private ToolAction area3PointsVerticalGroundAction;
    private ToolAction catenaryAction;
    private ToolAction catenary2PointsAction;
    private ToolAction catenary3PointsAction;
    private ToolAction catenaryFreeAction;
    private ToolAction lineHorizontalAction;
    private ToolAction lineVerticalAction;
    private ToolAction circle2PointsHorizontalAction;
    private ToolAction circle3PointsHorizontalAction;
    private ToolAction arc3PointsAction;
    private ToolAction fence1PointAction;
    private ToolAction fence2PointsAction;
    private ToolAction breaklineFreeAction;
    private ToolAction circle1PointAction;
    private ToolAction breakline1PointAction;
    private ToolAction breakline2PointsAction;
    private ToolAction circle2PointsVerticalAction;
    private ToolAction circle3PointsVerticalAction;
    private ToolAction linearReference1PointAction;
    private ToolAction circle3PointsFreePlaneAction;
    private ToolAction circle2PointsFreePlaneAction;
    private ToolAction circleFreePlaneAction;
    private ToolAction circle3PointsFreePlaneCenterAction;
    private ToolAction crosswalk1PointAction;
    private ToolAction crosswalk2PointsAction;
    private ToolAction guardrail1PointAction;
    private ToolAction area3PointsFreeAction;
    private ToolAction area4PointsFreeAction;
    private ToolAction areaHorizontalAction;
    private ToolAction curveHorizontalAction;
    private ToolAction curveFreeVaryingAction;
    private ToolAction curveFreeFixedAction;
    private ToolAction curveGroundAction;
    private ToolAction pole1PointAction;
    private ToolAction pole2PointsAction;
    private ToolAction tree1PointAction;
    private ToolAction lightCone1PointAction;
    private ToolAction lightCone2PointsAction;
    private ToolAction angle2LinesAction;
    private ToolAction angle3PointsAction;
    private ToolAction box1PointTool;
    private ToolAction box1PointGroundTool;
    private ToolAction box2PointsTool;
    private ToolAction box3PointsTool;
    private ToolAction box4PointsTool;
    private ToolAction box1PointZRangeTool;
    private ToolAction box3PointsZRangeTool;
    private ToolAction antenna1PointAction;
    private ToolAction antenna2PointsAction;
    private ToolAction volumeAction;
    private ToolAction volumeGroundAction;
    private ToolAction clearanceAction;
    private ToolAction clearanceGroundAction;


    /**
     * Rebuilds the three info areas from the manager's current state: the description text, the
     * row of recently used function buttons, and the description panel. Each area is cleared
     * before it is refilled, so calling this repeatedly never piles up components.
     */
    @Override
    public final void setInfoPanel() {
        // The text is cleared first, so any measure type not listed below leaves the text area
        // empty rather than showing the previous function's description.
        infoText.setText("");
        // Every branch of the lookup below assigns this, including the null fallback, so it never
        // carries a button over from the previous item.
        JButton b;

        int measureType = measureManager.getType();

        if(measureType == MeasureControlType.POINT) {
            infoText.setText(measureManager.getDescription());
        } else if(measureType == MeasureControlType.DISTANCE) {
            infoText.setText(measureManager.getDescription());
        }else if(measureType == MeasureControlType.LINE) {
            infoText.setText(measureManager.getDescription());
        }else if(measureType == MeasureControlType.CATENARY) {
            infoText.setText(measureManager.getDescription());
        }else if(measureType == MeasureControlType.AREA) {
            infoText.setText(measureManager.getDescription());
        }else if(measureType == MeasureControlType.CIRCLE) {
            infoText.setText(measureManager.getDescription());
        }else if(measureType == MeasureControlType.BOX) {
            infoText.setText(measureManager.getDescription());
        }


        // Removing all children here is what keeps the row from growing each time a function is
        // activated.
        recentFunctionsPanel.removeAll();
        {
            // The array must not be null, since its length is read right away.
            final String[] array = measureManager.getRecentMeasureFunctions();
            // With no recent functions, a blank label of preferred height 25 is added so the row
            // keeps its height instead of collapsing to zero.
            if (array.length == 0) {
                final JLabel l = OrbitComponents.createLabel(" ");
                Components.setPreferredHeight(l, 25);
                recentFunctionsPanel.add(l);
            } else {
                // one button per recently used measure function
                for (final String item : array) {
                    // Each recent entry is matched against the command strings of the known
                    // actions. The first match in this chain wins, so if two actions ever shared a
                    // command, the one tested earlier would get the button. Every action field
                    // here must be initialised before this runs.
                    if (pointAction.getCommand().equals(item)) {
                        b = pointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (pointGroundAction.getCommand().equals(item)) {
                        b = pointGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (pointHeightAction.getCommand().equals(item)) {
                        b = pointHeightAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (pointOffsetAction.getCommand().equals(item)) {
                        b = pointOffsetAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (pointFreeAction.getCommand().equals(item)) {
                        b = pointFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceReflineAction.getCommand().equals(item)) {
                        b = distanceReflineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceTriAction.getCommand().equals(item)) {
                        b = distanceTriAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceBaseAction.getCommand().equals(item)) {
                        b = distanceBaseAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceLineAction.getCommand().equals(item)) {
                        b = distanceLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceFreeAction.getCommand().equals(item)) {
                        b = distanceFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (freeLineAction.getCommand().equals(item)) {
                        b = freeLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (area2PointsVerticalAction.getCommand().equals(item)) {
                        b = area2PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (area3PointsHorizontalAction.getCommand().equals(item)) {
                        b = area3PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (area3PointsVerticalAction.getCommand().equals(item)) {
                        b = area3PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (areaFreeAction.getCommand().equals(item)) {
                        b = areaFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (boxAction.getCommand().equals(item)) {
                        b = boxAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curve3PointsAction.getCommand().equals(item)) {
                        b = curve3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curve4PointsAction.getCommand().equals(item)) {
                        b = curve4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curve1PointAction.getCommand().equals(item)) {
                        b = curve1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curve2PointsAction.getCommand().equals(item)) {
                        b = curve2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceHorizontalAction.getCommand().equals(item)) {
                        b = distanceHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceVerticalAction.getCommand().equals(item)) {
                        b = distanceVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceSlopeAction.getCommand().equals(item)) {
                        b = distanceSlopeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (distanceVerticalGroundAction.getCommand().equals(item)) {
                        b = distanceVerticalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (area4PointsHorizontalGroundAction.getCommand().equals(item)) {
                        b = area4PointsHorizontalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (area3PointsVerticalGroundAction.getCommand().equals(item)) {
                        b = area3PointsVerticalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (areaFreeHorizontalGroundAction.getCommand().equals(item)) {
                        b = areaFreeHorizontalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (boxWithGroundAction.getCommand().equals(item)) {
                        b = boxWithGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (catenaryAction.getCommand().equals(item)) {
                        b = catenaryAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (catenary2PointsAction.getCommand().equals(item)) {
                        b = catenary2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (catenary3PointsAction.getCommand().equals(item)) {
                        b = catenary3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (catenaryFreeAction.getCommand().equals(item)) {
                        b = catenaryFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (lineHorizontalAction.getCommand().equals(item)) {
                        b = lineHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (lineVerticalAction.getCommand().equals(item)) {
                        b = lineVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle2PointsHorizontalAction.getCommand().equals(item)) {
                        b = circle2PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle3PointsHorizontalAction.getCommand().equals(item)) {
                        b = circle3PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (arc3PointsAction.getCommand().equals(item)) {
                        b = arc3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (fence1PointAction.getCommand().equals(item)) {
                        b = fence1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (fence2PointsAction.getCommand().equals(item)) {
                        b = fence2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (breakline1PointAction.getCommand().equals(item)) {
                        b = breakline1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (breakline2PointsAction.getCommand().equals(item)) {
                        b = breakline2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (breaklineFreeAction.getCommand().equals(item)) {
                        b = breaklineFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle1PointAction.getCommand().equals(item)) {
                        b = circle1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle2PointsVerticalAction.getCommand().equals(item)) {
                        b = circle2PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle3PointsVerticalAction.getCommand().equals(item)) {
                        b = circle3PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (linearReference1PointAction.getCommand().equals(item)) {
                        b = linearReference1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle3PointsFreePlaneAction.getCommand().equals(item)) {
                        b = circle3PointsFreePlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle2PointsFreePlaneAction.getCommand().equals(item)) {
                        b = circle2PointsFreePlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circleFreePlaneAction.getCommand().equals(item)) {
                        b = circleFreePlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (circle3PointsFreePlaneCenterAction.getCommand().equals(item)) {
                        b = circle3PointsFreePlaneCenterAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (crosswalk1PointAction.getCommand().equals(item)) {
                        b = crosswalk1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (crosswalk2PointsAction.getCommand().equals(item)) {
                        b = crosswalk2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (guardrail1PointAction.getCommand().equals(item)) {
                        b = guardrail1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (area3PointsFreeAction.getCommand().equals(item)) {
                        b = area3PointsFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (area4PointsFreeAction.getCommand().equals(item)) {
                        b = area4PointsFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (areaHorizontalAction.getCommand().equals(item)) {
                        b = areaHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curveHorizontalAction.getCommand().equals(item)) {
                        b = curveHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curveFreeVaryingAction.getCommand().equals(item)) {
                        b = curveFreeVaryingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curveFreeFixedAction.getCommand().equals(item)) {
                        b = curveFreeFixedAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curveGroundAction.getCommand().equals(item)) {
                        b = curveGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (pole1PointAction.getCommand().equals(item)) {
                        b = pole1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (pole2PointsAction.getCommand().equals(item)) {
                        b = pole2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (tree1PointAction.getCommand().equals(item)) {
                        b = tree1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (lightCone1PointAction.getCommand().equals(item)) {
                        b = lightCone1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (lightCone2PointsAction.getCommand().equals(item)) {
                        b = lightCone2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (angle2LinesAction.getCommand().equals(item)) {
                        b = angle2LinesAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (angle3PointsAction.getCommand().equals(item)) {
                        b = angle3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box1PointTool.getCommand().equals(item)) {
                        b = box1PointTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box1PointGroundTool.getCommand().equals(item)) {
                        b = box1PointGroundTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box2PointsTool.getCommand().equals(item)) {
                        b = box2PointsTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box3PointsTool.getCommand().equals(item)) {
                        b = box3PointsTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box4PointsTool.getCommand().equals(item)) {
                        b = box4PointsTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box1PointZRangeTool.getCommand().equals(item)) {
                        b = box1PointZRangeTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box3PointsZRangeTool.getCommand().equals(item)) {
                        b = box3PointsZRangeTool.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (antenna1PointAction.getCommand().equals(item)) {
                        b = antenna1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (antenna2PointsAction.getCommand().equals(item)) {
                        b = antenna2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (volumeAction.getCommand().equals(item)) {
                        b = volumeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (volumeGroundAction.getCommand().equals(item)) {
                        b = volumeGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (clearanceAction.getCommand().equals(item)) {
                        b = clearanceAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (clearanceGroundAction.getCommand().equals(item)) {
                        b = clearanceGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else {
                        b = null;
                    }
                    if (b != null) {
                       // Buttons that the action creates hidden are left out of the row entirely,
                       // not added invisibly.
                       if (b.isVisible()) {
                            // The current mode is turned into a string and compared with the
                            // command, so the highlight only appears when the command text equals
                            // the mode's string form. For example, a numeric mode of 7 matches
                            // only the command "7".
                            final boolean sel = item.equals("" + measureManager.getMode());
                            // The highlighted border marks the function that is active now.
                            // Leaving the pointer over the button clears it again in mouseExited.
                            MeasureComponents.setBorderColor(b, sel);
                            recentFunctionsPanel.add(b);
                        }

                    }
                }
            }
            // Swing does not lay out again on its own after children are removed or added, so
            // revalidate and repaint are needed for the new buttons to appear.
            recentFunctionsPanel.revalidate();
            recentFunctionsPanel.repaint();
        }
        {
            descriptionPanel.removeAll();
            JPanel infoPanel;

            // The type is read again here, so the description panel follows the manager's type at
            // this point, not the value read at the top of the method.
            measureType = measureManager.getType();

            if (measureType == MeasureControlType.POINT) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            } else if(measureType == MeasureControlType.DISTANCE) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            } else if(measureType == MeasureControlType.LINE) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            }else if(measureType == MeasureControlType.CATENARY) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            }else if(measureType == MeasureControlType.AREA) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            }else if(measureType == MeasureControlType.CIRCLE) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            }else if(measureType == MeasureControlType.BOX) {
                infoPanel = MeasureComponents.getInfoPanel(measureManager.getInfoProperties(), this);
                descriptionPanel.add(infoPanel);
            }
            else {
                infoPanel = MeasureComponents.getDefaultInfoPanel();
                descriptionPanel.add(infoPanel);
            }
            // Revalidate and repaint are needed here for the same reason as for the
            // recent-functions row.
            descriptionPanel.revalidate();
            descriptionPanel.repaint();
        }
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Buttons are told apart by identity with the event source. An event from any other
        // component does nothing.
        if (cancelButton == e.getSource()) {
            progressBar.getMonitor().requestCancel();
        } else if (stopButton == e.getSource()) {
            progressBar.getMonitor().requestStop();
        } else if (clipDownButton == e.getSource()) {
            // The field holds only the distance. The button chooses the sign, so a value of 2.5
            // gives -2.5 here and 2.5 from the up button.
            measureManager.setClipBox(-clipBoxField.getDouble());
        } else if (clipUpButton == e.getSource()) {
            measureManager.setClipBox(clipBoxField.getDouble());
        }
    }

    /**
     * Clears busy2 before arranging the panels. This mirrors the activate branch, which sets the
     * flag to true before the same call.
     */
    private void deactivateMeasure() {
        busy2 = false;
        arrangePanels();
    }

    /**
     * Dispatches toolbar and menu actions. The named actions are checked first, and any other
     * action is treated as choosing a measure function by its command string.
     */
    public final void actionPerformed(final ToolAction action) {
        // The branches below that check isEnabled return early, so a disabled action that still
        // fires has no effect. The activate and clear branches have no such check.
        if (clearAction2 == action) {
            if (!clearAction2.isEnabled()) {
                return;
            }
            measureManager.copyToClipboard();
        } else if (restartAction == action) {
            if (!restartAction.isEnabled()) {
                return;
            }
            measureManager.restartMeasuring();
        } else if (areaAction == action) {
            if (!areaAction.isEnabled()) {
                return;
            }
            // The edit feature may be null and is only cleared when present. This happens before
            // the manager is stopped.
            if (editFeature != null) {
                editFeature.clear();
            }
            measureManager.stop();
            setMeasureFunctionActivated(false);
        } else if (activateAction == action) {
            busy2 = true;
            arrangePanels();
        } else if (clearAction == action) {
            deactivateMeasure();
        } else if (!busy) {
            if (action.isEnabled()) {
                final String act = action.getCommand();
                // The function is activated first and then recorded as recent. setInfoPanel runs
                // last, so the new function already appears in the recent row and its button is
                // highlighted as the current mode.
                measureManager.activatedMeasureControl(act, true, true);
                measureManager.addRecentMeasureFunction(act);
                setInfoPanel();
            }
        }
    }

    /**
     * These two handlers are empty but must exist, because the class implements MouseListener.
     */
    @Override
    public final void mouseClicked(final MouseEvent e) {

    }

    @Override
    public final void mouseEntered(final MouseEvent e) {

    }

    /**
     * Only JButton sources react. Any button the pointer leaves has its text cleared and its
     * border reset to unselected, whether or not it was the highlighted recent function.
     */
    @Override
    public final void mouseExited(final MouseEvent e) {
        final Object source = e.getSource();
        if (source instanceof JButton) {
            JButton button = (JButton) source;
            setButtonText(null);
            MeasureComponents.setBorderColor(button, false);

        }
    }

}
