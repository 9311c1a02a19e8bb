/*
 * Builds and drives the measuring side panel: it creates one tool action and image button per
 * measure function, each keyed by a numeric status, sorts the visible buttons into seven
 * collapsible sections, and passes a clicked action's command to the measure manager. The manager
 * calls back through the panel-listener methods to report activation, progress, results and
 * visibility. The panel answers by recomputing which actions are enabled from the shared busy,
 * disable and progress state. Preference, dataset-list and widget listeners feed options, display
 * CRS and linear-reference datasets into the manager. The same subpanels move between the docked
 * scroll pane and a floating dialog.
 */
package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbit.core.coordinate.system.CRSDescription;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAngle2Lines;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAngle3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAntenna1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArc3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVerticalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea4PointsHorizontalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFreePointsHorizontalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1PointZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2PointsCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3PointsZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBoxWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlaneCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCrosswalk2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeFixedSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeVaryingSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceBase;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceRefline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceTri;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVerticalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFreeLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureGuardrail1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureLightCone1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureLinearReference1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureModelBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleCurve;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultiplePipeline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultiplePipelineSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidge;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidgeSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureParallel1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePixel3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDrop;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDropPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointHeight;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointToPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePole1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoleAttachment1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePolyline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3PointsSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRooftop1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTelcoOperationsLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTelcoOperationsPoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTrafficSign1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTree1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureWall2Points;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportTableModel;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.search.SearchOption;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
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
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class MeasureControlPanel implements DataSetList.Listener , MeasurePanelListener , Hover3DPreferences.ChangeListener,
        Hover3DPreferences.ChangeListener2,
        ToolAction.Listener, ActionListener, ItemListener, KeyListener,
        MouseListener, MouseMotionListener, WindowListener, ChangeListener {

    /**
     * The constructor reads the measure manager, keyboard manager, viewport hover manager, dataset
     * list and preference manager from the desktop, so this field is assigned before anything else
     * in it.
     */
    private UIFDesktop desktop;


    /**
     * The measure tool.
     */
    private MeasureManager measureManager;

    /**
     * The client.
     */
    private I_OrbitClient orbitClient;

    /**
     * Its button sits in actionPanel. Running it sets busy2 and calls arrangePanels, which moves
     * the subpanels into the floating dialog. It is created with an empty command, so
     * actionPerformed matches it by identity before the branch that treats any other action as a
     * measure function.
     */
    private ToolAction activateAction;
    /**
     * Despite the name, this is the Re-Attach action, whose button sits in detachPanel. Running
     * it, like closing the dialog, goes through deactivateMeasure, which clears busy2 and docks
     * the subpanels again.
     */
    private ToolAction clearAction;
    /**
     * True while the panel is detached into the floating dialog; arrangePanels reads it to decide
     * whether topPanel and the section panels go into floatingPanel or back into contentPanel.
     */
    private boolean busy2;

    /**
     * Shown inside progressPanel. Its monitor is what getCancelStopProgressMonitor hands out, and
     * the cancel and stop buttons post their requests to that same monitor.
     */
    private ToolProgressBar progressBar;
    private JButton cancelButton;
    private JButton stopButton;
    /**
     * Hidden at start; setCancelStopOption shows it in place of measurePanel. While it is visible,
     * updateButtonStates disables every measure action, so no new function can be started during a
     * running computation.
     */
    private JPanel progressPanel;
    /**
     * Offered in the results toolbar only while firstButtonPanel is set; enabledButtons keeps it
     * enabled only while the manager has results.
     */
    private ToolAction restartAction;




    /**
     * Despite the name, this is the Clear action: it clears the edit feature, stops the manager
     * and reports the function as inactive. It is registered with the keyboard manager and enabled
     * only while the manager has results.
     */
    private ToolAction areaAction;

    /**
     * Despite the name, this is the Copy to Clipboard action; it forwards to
     * measureManager.copyToClipboard and, like the other primary actions, is enabled only while
     * results exist.
     */
    private ToolAction clearAction2;

    /**
     * Set by the manager through setCopyToClipboardSingleMeasureResult; mouseReleased copies a
     * released text field's value only while this is true.
     */
    private boolean copyToClipboardSingle;


    /**
     * Shows the label ViewCursorProperties gives for the current measure technique;
     * updateMeasureLabel returns early while it is still null.
     */
    private JLabel infoLabel;
    /**
     * Its first item is a placeholder holding a null object, which clears the display CRS when
     * chosen; every other item holds a CRS code as text, both as value and as title.
     */
    private JComboBox<ItemHolder> crsComboBox;

    /**
     * Slot in the preferences block that holds the dataset combo box and the clip controls only
     * while linear referencing is on; preferencesChanged empties and refills it whenever that
     * setting toggles.
     */
    private JPanel linearReferencePanel2;
    /**
     * Filled by fillLinearReferenceComboBox only while linearReferencing is true. Each item holds
     * an I_DataSet as object, except the leading placeholder, whose object is null and clears the
     * manager's dataset when chosen.
     */
    private JComboBox<ItemHolder> dataSetComboBox;

    /**
     * True only while changedItems refills and reselects the dataset combo box. itemStateChanged
     * ignores the combo's events while it is set, so the refill does not push a passing selection
     * to the manager; changedItems settles the manager itself.
     */
    private boolean enabled;


    private JLabel clipLabel;
    /**
     * Range -5 to 5 with rest position 0. Releasing it applies its value once as a clip-box step
     * and snaps it back to 0, as handled in stateChanged.
     */
    private JSlider clipSlider;
    /**
     * Shows the slider's value followed by " m"; stateChanged updates it on every change, so it
     * follows a drag and returns to "0 m" after release.
     */
    private JLabel clipValueLabel;
    private JButton clipDownButton;
    private JButton clipUpButton;
    /**
     * Step size for the down and up buttons: actionPerformed passes its value negated for down and
     * as is for up to measureManager.setClipBox.
     */
    private ONumericTextField clipBoxField;
    /**
     * One row with label, slider, value label, down button, step field and up button; it is placed
     * in linearReferencePanel2 only while linear referencing is on.
     */
    private JPanel clipControlPanel;
    /**
     * Raised around the slider's snap back to zero in stateChanged, so the change event caused by
     * that reset does not send a second clip step.
     */
    private boolean adjustingClipBox;

    /**
     * Null until createEditFeature runs. Every use checks for null; when present, its buttons fill
     * buttonsPanel, enabledButtons refreshes its state and the Clear action clears it.
     */
    private EditFeature editFeature;

    /**
     * Section expansion flags, together with pointActive and lineActive below. At most one of the
     * seven is true, because every writer calls resetModeFlags before setting one; showModePanels,
     * updateArrowIcons and setButtonText read them.
     */
    private boolean distanceActive;
    private boolean catenaryActive;
    private boolean areaActive;
    private boolean circleActive;
    private boolean boxActive;

    /**
     * Arrow half of the point section header; it and firstToggleLabelAlt both toggle that section
     * in mousePressed.
     */
    private JLabel firstToggleLabel;
    /**
     * Header arrows. updateArrowIcons gives the expanded section a down arrow and every other
     * section a right arrow; pressing an arrow or its text label toggles the section.
     */
    private JLabel distanceArrowLabel;
    private JLabel catenaryArrowLabel;
    private JLabel areaArrowLabel;
    private JLabel circleArrowLabel;
    private JLabel boxArrowLabel;
    /**
     * Text half of the point section header, labelled "Point" through the language settings.
     */
    private JLabel firstToggleLabelAlt;
    private JLabel distanceLabel;
    private JLabel catenaryLabel;
    private JLabel areaLabel;
    private JLabel circleLabel;
    private JLabel boxLabel;



    /**
     * Each measure action is created in the constructor with a number as text for its first
     * argument. The same number is its status in setVisibleStatus and its mode in the switch of
     * updateButtonStates; this one is 6.
     */
    private ToolAction distanceReflineAction;
    private ToolAction distanceLineAction;
    private ToolAction distanceBaseAction;
    private ToolAction distanceTriAction;



    /**
     * Status 36. Its action is enabled only when the manager reports measuring in one viewer.
     */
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





    private ToolAction area3PointsVerticalGroundAction;

    private ToolAction area4PointsHorizontalGroundAction;

    private ToolAction areaFreeHorizontalGroundAction;






    private ToolAction circle2PointsHorizontalAction;

    private ToolAction circle3PointsHorizontalAction;

    private ToolAction arc3PointsAction;

    private ToolAction fence1PointAction;

    private ToolAction fence2PointsAction;




    private ToolAction breakline1PointAction;

    private ToolAction breakline2PointsAction;

    private ToolAction circle2PointsVerticalAction;

    private ToolAction circle3PointsVerticalAction;



    private ToolAction linearReference1PointAction;



    private ToolAction circle3PointsFreePlaneAction;

    private ToolAction circle3PointsFreePlaneCenterAction;





    private ToolAction crosswalk2PointsAction;

    private ToolAction guardrail1PointAction;



    private ToolAction area3PointsFreeAction;





    private ToolAction curveHorizontalAction;









    private ToolAction lightCone1PointAction;




    private ToolAction angle2LinesAction;

    private ToolAction angle3PointsAction;









    private ToolAction antenna1PointAction;




    /**
     * Image-style buttons made from the matching actions. Each carries its draw class title as
     * action command, which refreshButtonsPanels turns into the tool tip and setButtonText shows
     * as hover text.
     */
    private JButton area3PointsHorizontalButton;

    private JButton area3PointsVerticalButton;

    private JButton area2PointsVerticalButton;

    private JButton areaFreeButton;

    private JButton boxButton;

    private JButton boxWithGroundButton;

    private JButton area3PointsVerticalGroundButton;

    private JButton area4PointsHorizontalGroundButton;

    private JButton areaFreeHorizontalGroundButton;

    private JButton arc3PointsButton;

    private JButton breakline1PointButton;

    private JButton breakline2PointsButton;
    private JButton area3PointsFreeButton;
    private JButton angle2LinesButton;

    private JButton angle3PointsButton;

    private JButton antenna1PointButton;
    /**
     * Section header rows, each an arrow label and a text label. refreshButtonsPanels adds a
     * header row to the sidebar only when its section has at least one button in its rows.
     */
    private JPanel distanceRowPanel;
    private JPanel lineRowPanel;
    /**
     * The header rows are not paired by name: lineRowPanel heads catenaryToolsPanel with the line
     * buttons, and this row heads areaToolsPanel with the curve buttons. showModePanels and
     * setButtonText use the same pairing through the flags.
     */
    private JPanel catenaryRowPanel;
    private JPanel areaRowPanel;
    private JPanel circleRowPanel;
    private JPanel boxRowPanel;
    /**
     * Body of the point section, not of distances: it holds the point button rows and
     * descriptionArea, and is shown while pointActive is set.
     */
    private JPanel distanceToolsPanel;
    /**
     * Body of the distance section, shown while distanceActive is set; commentArea is its hover
     * text.
     */
    private JPanel distancePanel;
    /**
     * Body holding the line buttons, shown while lineActive is set, with catenaryDescriptionArea
     * as hover text.
     */
    private JPanel catenaryToolsPanel;
    /**
     * Body holding the curve buttons, shown while catenaryActive is set, with areaDescriptionArea
     * as hover text.
     */
    private JPanel areaToolsPanel;
    private JPanel areaPanel;
    /**
     * Body holding the circle buttons, shown while circleActive is set, with boxDescriptionArea as
     * hover text.
     */
    private JPanel boxToolsPanel;
    /**
     * Body holding the box buttons, shown while boxActive is set, with boxTextArea as hover text.
     */
    private JPanel boxPanel;
    /**
     * Holds the info panel MeasureComponents builds from the manager's info properties;
     * setInfoPanel replaces its content on every call.
     */
    private JPanel descriptionPanel;
    /**
     * Receives measureManager.getDescription() for any of the seven measure types and stays empty
     * for any other type.
     */
    private JTextArea infoText;
    /**
     * Hover text areas, one per section body. setButtonText clears all seven and writes the
     * hovered button's command into the area of the expanded section.
     */
    private JTextArea descriptionArea;
    private JTextArea commentArea;
    private JTextArea catenaryDescriptionArea;
    private JTextArea areaDescriptionArea;
    private JTextArea areaTextArea;
    private JTextArea boxDescriptionArea;
    private JTextArea boxTextArea;
    /**
     * Built in createExportSidebar; mouse and key release on it make the selected row's export
     * object the manager's selection.
     */
    private JTable exportTable;
    /**
     * Wraps the manager's export measurement list. Its row indexes are model rows;
     * sortedTableModel maps them to and from the view rows the table shows.
     */
    private ExportTableModel exportTableModel;
    private SortedTableModel sortedTableModel;
    /**
     * The component returned by getComponent: the scroll pane in the centre and, on top,
     * detachPanel, which is visible only while detached.
     */
    private JPanel componentPanel;
    /**
     * The scrolled docked content. arrangePanels rebuilds it while docked; while detached, its
     * subpanels have moved into floatingPanel.
     */
    private JPanel contentPanel;
    /**
     * The results toolbar, refilled by refreshPanels. setCancelStopOption hides it while the
     * progress panel takes its place.
     */
    private JPanel measurePanel;
    private JPanel exportPanel;
    /**
     * Holds the edit feature's buttons under the Objects heading; it stays empty while editFeature
     * is null.
     */
    private JPanel buttonsPanel;
    private JPanel objectsPanel;
    private JPanel detachPanel;
    /**
     * Despite the name, this is the Measurements section: its heading followed by
     * measurementsSidebarPanel.
     */
    private JPanel linearReferencePanel;
    /**
     * Export section with its buttons and table, shown only when the first debug setting is true.
     */
    private JPanel debugPanel;
    /**
     * Holds the detach button; it travels inside topPanel and arrangePanels hides it while
     * detached.
     */
    private JPanel actionPanel;
    /**
     * Rebuilt by refreshButtonsPanels with the recent label, infoPanel and the header row and body
     * of each section that has buttons.
     */
    private JPanel measurementsSidebarPanel;
    /**
     * Created together with the dialog by getMeasureDialog, which arrangePanels already calls
     * during construction.
     */
    private JPanel floatingPanel;
    /**
     * Floating window used while detached. Its window listener is this panel, so closing it
     * re-docks the subpanels through windowClosing.
     */
    private JDialog dialog;
    /**
     * Last fixed distance length seen. initOptions loads it from the preferences,
     * preferencesChanged notifies the manager only when it differs, and the manager reads it
     * through getFixedDistanceLength.
     */
    private double fixedDistanceLength;
    /**
     * Starts false; preferencesChanged starts or stops the center Z-range on the manager only when
     * the preference differs from it.
     */
    private boolean centerZRange;
    /**
     * Loaded and pushed to the manager by initOptions; preferencesChanged pushes it again only
     * when it differs.
     */
    private double boxSizeCenterZRange;
    /**
     * True while a measure function runs, as reported by setOneMeasureFunctionActivated. Then
     * updateButtonStates enables only the running mode's action, and actionPerformed ignores every
     * measure action.
     */
    private boolean busy;
    /**
     * Set by the manager through setDisableAllMeasureButtons; while true every measure action is
     * disabled, whatever busy says.
     */
    private boolean disableAllMeasureButtons;

    private boolean showBasicTools;
    private boolean showAdvancedTools;
    private boolean showSpecialTools;

    private ToolAction pointAction;
    private ToolAction pointHeightAction;
    private ToolAction pointDropAction;
    private ToolAction pointDropPlaneAction;
    private ToolAction pointToPlaneAction;
    private ToolAction polylineAction;
    private ToolAction perpendicularAction;
    private ToolAction distanceVerticalWithGroundAction;
    private ToolAction ridge1PointAction;
    private ToolAction ridge2PointsAction;
    private ToolAction rail3PointsAction;
    private ToolAction roadMark2PointsAction;
    private ToolAction roadMark3PointsAction;
    private ToolAction poleAttachment1PointAction;
    private ToolAction perpendicular4PointsAction;
    private ToolAction parallel1PointAction;
    private ToolAction multipleRidgeAction;
    private ToolAction multipleRidgeSnapAction;
    private ToolAction modelBoxAction;
    private ToolAction wall2PointsAction;
    private ToolAction pixel3PointsAction;
    private ToolAction curveFreeVaryingSpacingAction;
    private ToolAction curveFreeFixedSpacingAction;
    private ToolAction multipleCurveAction;
    private ToolAction telcoOperationsLineAction;
    private ToolAction telcoOperationsPointAction;
    private ToolAction tree1PointAction;
    private ToolAction rail3PointsSnapAction;
    private ToolAction box1PointAction;
    private ToolAction box2PointsCenterAction;
    private ToolAction box2PointsAction;
    private ToolAction box3PointsAction;
    private ToolAction box4PointsAction;
    private ToolAction box1PointZRangeAction;
    private ToolAction box3PointsZRangeAction;
    private ToolAction rooftop1PointAction;
    private ToolAction multiplePipelineAction;
    private ToolAction multiplePipelineSnapAction;
    private ToolAction trafficSign1PointAction;
    private ToolAction pole1PointAction;
    private JButton pointButton;
    private JButton pointHeightButton;
    private JButton pointDropButton;
    private JButton pointDropPlaneButton;
    private JButton pointToPlaneButton;
    private JButton distanceReflineButton;
    private JButton distanceLineButton;
    private JButton distanceBaseButton;
    private JButton distanceTriButton;
    private JButton polylineButton;
    private JButton freeLineButton;
    private JButton curve3PointsButton;
    private JButton curve4PointsButton;
    private JButton curve1PointButton;
    private JButton curve2PointsButton;
    private JButton distanceHorizontalButton;
    private JButton distanceVerticalButton;
    private JButton perpendicularButton;
    private JButton distanceVerticalWithGroundButton;
    private JButton ridge1PointButton;
    private JButton ridge2PointsButton;
    private JButton rail3PointsButton;
    private JButton roadMark2PointsButton;
    private JButton roadMark3PointsButton;
    private JButton poleAttachment1PointButton;
    private JButton circle2PointsHorizontalButton;
    private JButton circle3PointsHorizontalButton;
    private JButton fence1PointButton;
    private JButton fence2PointsButton;
    private JButton perpendicular4PointsButton;
    private JButton parallel1PointButton;
    private JButton circle2PointsVerticalButton;
    private JButton circle3PointsVerticalButton;
    private JButton linearReference1PointButton;
    private JButton circle3PointsFreePlaneButton;
    private JButton multipleRidgeButton;
    private JButton multipleRidgeSnapButton;
    private JButton circle3PointsFreePlaneCenterButton;
    private JButton modelBoxButton;
    private JButton crosswalk2PointsButton;
    private JButton guardrail1PointButton;
    private JButton wall2PointsButton;
    private JButton pixel3PointsButton;
    private JButton curveHorizontalButton;
    private JButton curveFreeVaryingSpacingButton;
    private JButton curveFreeFixedSpacingButton;
    private JButton multipleCurveButton;
    private JButton telcoOperationsLineButton;
    private JButton telcoOperationsPointButton;
    private JButton tree1PointButton;
    private JButton lightCone1PointButton;
    private JButton rail3PointsSnapButton;
    private JButton box1PointButton;
    private JButton box2PointsCenterButton;
    private JButton box2PointsButton;
    private JButton box3PointsButton;
    private JButton box4PointsButton;
    private JButton box1PointZRangeButton;
    private JButton box3PointsZRangeButton;
    private JButton rooftop1PointButton;
    private JButton multiplePipelineButton;
    private JButton multiplePipelineSnapButton;
    private JButton trafficSign1PointButton;
    private JButton pole1PointButton;

    private boolean registeringListeners;

    private boolean pendingRefresh;

    /**
     * Optional second-panel actions handed in through addSecondActionPanel. They stay null until
     * then, and every use checks for null first.
     */
    private ToolAction surveyHint;
    private ToolAction visibilizerResetAction;
    /**
     * Set by the manager; while true, the results toolbar gets a third row from
     * getSecondPanelActions.
     */
    private boolean secondButtonPanel;
    /**
     * While true, the results toolbar's second row holds restartAction.
     */
    private boolean firstButtonPanel;

    // One button per measure status; the number is the status it belongs to.
	private JPanel infoPanel;
	private JPanel infoTopPanel;
	private JPanel distanceToolsButtonsPanel;
	private JPanel distanceToolsExtraButtonsPanel;
	private JPanel distanceButtonsPanel;
	private JPanel distanceExtraButtonsPanel;
	private JPanel catenaryToolsButtonsPanel;
	private JPanel catenaryToolsExtraButtonsPanel;
	private JPanel areaToolsButtonsPanel;
	private JPanel areaToolsExtraButtonsPanel;
	private JPanel areaButtonsPanel;
	private JPanel areaExtraButtonsPanel;
	private JPanel boxToolsButtonsPanel;
	private JPanel boxToolsExtraButtonsPanel;
	private JPanel boxButtonsPanel;
	private JPanel boxExtraButtonsPanel;

	private JPanel pointTablePanel;
	private JPanel pointExtraTablePanel;
	private JPanel distanceTablePanel;
	private JPanel distanceExtraTablePanel;
	private JPanel lineTablePanel;
	private JPanel lineExtraTablePanel;
	private JPanel catenaryTablePanel;
	private JPanel catenaryExtraTablePanel;
	private JPanel areaTablePanel;
	private JPanel areaExtraTablePanel;
	private JPanel circleTablePanel;
	private JPanel circleExtraTablePanel;
	private JPanel boxTablePanel;
	private JPanel boxExtraTablePanel;

	private JPanel preferencesPanel;

	/**
	 * Rebuilt by setInfoPanel with one button per recent measure function; infoTopPanel holds it
	 * at its left.
	 */
	private JPanel recentPanel;
	private JLabel recentLabel;
	private JLabel lineLabel;

	private JLabel lineArrowLabel;

	/**
	 * Header row of the point section, placed in the sidebar above distanceToolsPanel.
	 */
	private JPanel pointRowPanel;

	private JPanel pointToolsPanel;


    /**
     * Holds the detach button and the preferences together; docked it heads contentPanel, detached
     * it heads floatingPanel.
     */
    private JPanel topPanel;

    //mode states
    private boolean pointActive;
    private boolean lineActive;
    private boolean outsideMeasureContext;
    /**
     * Mirrors the linear-referencing preference. It starts false, so the dataset combo box stays
     * empty and the client unused until preferencesChanged turns it on.
     */
    private boolean linearReferencing;
    /**
     * Current measure technique from the preferences. isNoIntersection classifies it, and many
     * actions in updateButtonStates are enabled only when it uses no intersection.
     */
    private int measureTechnique;

    /**
     * Constructor
     *
     * @param desktop UIF desktop
     */
    public MeasureControlPanel(final UIFDesktop desktop) {
        this.desktop = desktop;
        // The panel subscribes to the manager at once; the manager's callbacks are the
        // MeasurePanelListener methods further below.
        measureManager = this.desktop.getMeasureManager();
        measureManager.addMeasurePanelListener(this);


        // Defaults for the flags; of these, busy and disableAllMeasureButtons take part in
        // updateButtonStates.
        showBasicTools = true;
        showAdvancedTools = true;
        showSpecialTools = true;
        busy = false;
        disableAllMeasureButtons = false;
        pendingRefresh = false;

        // The three primary actions: copy to clipboard, restart and clear. Each is registered with
        // the desktop's keyboard manager and appears in the results toolbar built by
        // refreshPanels; enabledButtons enables them only while the manager has results.
        clearAction2 = ToolActionFactory.create( "copy_to_clipboard",
                "core_uif.measure.button.copy_to_clipboard", "Copy to Clipboard", null, this);
        this.desktop.getKeyboardManager().add(clearAction2);

        restartAction = ToolActionFactory.create( "restart",
                "core_uif.measure.button.restart", "Restart", null, this);
        this.desktop.getKeyboardManager().add(restartAction);

        areaAction = ToolActionFactory.create( "clear",
                "core_uif.measure.button.clear", "Clear", null, this);
        this.desktop.getKeyboardManager().add(areaAction);

        // Detach and re-attach are created with an empty command and are not registered with the
        // keyboard manager; their buttons are made in initComponents.
        activateAction = ToolActionFactory.create("",
                "tool.action.detach", "Detach Tab",
                null, this);

        clearAction = ToolActionFactory.create("",
                "tool.action.reattach", "Re-Attach",
                null, this);
        // Measure actions. The first argument is a status number as text; actionPerformed passes
        // an action's command to the manager and to the recent list, which setInfoPanel matches
        // back against these commands. Numbers follow the function, not line order: freeLineAction
        // is 36 and area2PointsVerticalAction is 12.
        pointAction = ToolActionFactory.create("1",
                "ext_panorama.measure.control.panel.button.point", "", "", this);
        pointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point.png")));
        pointHeightAction = ToolActionFactory.create("2",
                "ext_panorama.measure.control.panel.button.point.height", "", "", this);
        pointHeightAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_height.png")));
        pointDropAction = ToolActionFactory.create("3",
                "ext_panorama.measure.control.panel.button.point.drop", "", "", this);
        pointDropAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_drop_ground.png")));
        pointDropPlaneAction = ToolActionFactory.create("4",
                "ext_panorama.measure.control.panel.button.point.drop.plane", "", "", this);
        pointDropPlaneAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_drop_plane.png")));
        pointToPlaneAction = ToolActionFactory.create("5",
                "ext_panorama.measure.control.panel.button.point.to.plane", "", "", this);
        pointToPlaneAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_ref_plane.png")));
        distanceReflineAction = ToolActionFactory.create("6",
                "ext_panorama.measure.control.panel.button.distance.refline", "", "", this);
        distanceReflineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_refline.png")));
        distanceLineAction = ToolActionFactory.create("7",
                "ext_panorama.measure.control.panel.button.distance.line", "", "", this);
        distanceLineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_line.png")));
        distanceBaseAction = ToolActionFactory.create("8",
                "ext_panorama.measure.control.panel.button.distance.base", "", "", this);
        distanceBaseAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_base.png")));
        distanceTriAction = ToolActionFactory.create("9",
                "ext_panorama.measure.control.panel.button.distance.tri", "", "", this);
        distanceTriAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_tri.png")));
        polylineAction = ToolActionFactory.create("10",
                "ext_panorama.measure.control.panel.button.line", "", "", this);
        polylineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_line.png")));
        // Status 36, created here between 10 and 13 so it sits with the line tools.
        freeLineAction = ToolActionFactory.create("36",
                "ext_panorama.measure.control.panel.button.free_line", "", "", this);
        freeLineAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_1.png")));
        area3PointsHorizontalAction = ToolActionFactory.create("13",
                "ext_panorama.measure.control.panel.button.area.3points.horizontal", "", "", this);
        area3PointsHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_horizontal.png")));
        area3PointsVerticalAction = ToolActionFactory.create("14",
                "ext_panorama.measure.control.panel.button.area.3points.vertical", "", "", this);
        area3PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_vertical.png")));
        area2PointsVerticalAction = ToolActionFactory.create("12",
                "ext_panorama.measure.control.panel.button.area.2points.vertical", "", "", this);
        area2PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_2points.png")));
        areaFreeAction = ToolActionFactory.create("11",
                "ext_panorama.measure.control.panel.button.area.free", "", "", this);
        areaFreeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_free.png")));
        boxAction = ToolActionFactory.create("15",
                "ext_panorama.measure.control.panel.button.volume", "", "", this);
        boxAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_01.png")));
        boxWithGroundAction = ToolActionFactory.create("25",
                "ext_panorama.measure.control.panel.button.volume.ground", "", "", this);
        boxWithGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_02.png")));
        curve3PointsAction = ToolActionFactory.create("16",
                "ext_panorama.measure.control.panel.button.curve.3points", "", "", this);
        curve3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_catenary.png")));
        curve4PointsAction = ToolActionFactory.create("17",
                "ext_panorama.measure.control.panel.button.curve.4points", "", "", this);
        curve4PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_height.png")));
        curve1PointAction = ToolActionFactory.create("18",
                "ext_panorama.measure.control.panel.button.curve.1point", "", "", this);
        curve1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_1click.png")));
        curve2PointsAction = ToolActionFactory.create("19",
                "ext_panorama.measure.control.panel.button.curve.2points", "", "", this);
        curve2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_1click_height.png")));
        distanceHorizontalAction = ToolActionFactory.create("20",
                "ext_panorama.measure.control.panel.button.distance.horizontal", "", "", this);
        distanceHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_horizontal.png")));
        distanceVerticalAction = ToolActionFactory.create("21",
                "ext_panorama.measure.control.panel.button.distance.vertical", "", "", this);
        distanceVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_vertical.png")));
        perpendicularAction = ToolActionFactory.create("22",
                "ext_panorama.measure.control.panel.button.distance.perpendicular", "", "", this);
        perpendicularAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_perpendicular.png")));
        distanceVerticalWithGroundAction = ToolActionFactory.create("23",
                "ext_panorama.measure.control.panel.button.distance.vertical.ground", "", "", this);
        distanceVerticalWithGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_vertical.png")));
        area3PointsVerticalGroundAction = ToolActionFactory.create("24",
                "ext_panorama.measure.control.panel.button.area.3points.vertical.ground", "", "", this);
        area3PointsVerticalGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_vertical.png")));
        area4PointsHorizontalGroundAction = ToolActionFactory.create("26",
                "ext_panorama.measure.control.panel.button.area.4points.horizontal.ground", "", "", this);
        area4PointsHorizontalGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_horizontal_from_ground_rect.png")));
        areaFreeHorizontalGroundAction = ToolActionFactory.create("27",
                "ext_panorama.measure.control.panel.button.area.free.horizontal.ground", "", "", this);
        areaFreeHorizontalGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_horizontal_from_ground_free.png")));
        ridge1PointAction = ToolActionFactory.create("28",
                "ext_panorama.measure.control.panel.button.ridge.1point", "", "", this);
        ridge1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge.png")));
        ridge2PointsAction = ToolActionFactory.create("29",
                "ext_panorama.measure.control.panel.button.ridge.2points", "", "", this);
        ridge2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge.png")));
        rail3PointsAction = ToolActionFactory.create("30",
                "ext_panorama.measure.control.panel.button.rail.3points", "", "", this);
        rail3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_rails.png")));
        roadMark2PointsAction = ToolActionFactory.create("31",
                "ext_panorama.measure.control.panel.button.roadmark.2points", "", "", this);
        roadMark2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_road_full_line.png")));
        roadMark3PointsAction = ToolActionFactory.create("32",
                "ext_panorama.measure.control.panel.button.roadmark.3points", "", "", this);
        roadMark3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_road_dash_line.png")));
        poleAttachment1PointAction = ToolActionFactory.create("33",
                "ext_panorama.measure.control.panel.button.poleattachment.1point", "", "", this);
        poleAttachment1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pole_attachments.png")));
        circle2PointsHorizontalAction = ToolActionFactory.create("34",
                "ext_panorama.measure.control.panel.button.circle.2points.horizontal", "", "", this);
        circle2PointsHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_radius.png")));
        circle3PointsHorizontalAction = ToolActionFactory.create("35",
                "ext_panorama.measure.control.panel.button.circle.3points.horizontal", "", "", this);
        circle3PointsHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));
        arc3PointsAction = ToolActionFactory.create("37",
                "ext_panorama.measure.control.panel.button.arc.3points", "", "", this);
        arc3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_arc_3pts.png")));
        fence1PointAction = ToolActionFactory.create("38",
                "ext_panorama.measure.control.panel.button.fence.1point", "", "", this);
        fence1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_fence_1click.png")));
        fence2PointsAction = ToolActionFactory.create("39",
                "ext_panorama.measure.control.panel.button.fence.2points", "", "", this);
        fence2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_fence_1click.png")));
        perpendicular4PointsAction = ToolActionFactory.create("40",
                "ext_panorama.measure.control.panel.button.distance.perpendicular.4points", "", "", this);
        perpendicular4PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_perpendicular.png")));
        parallel1PointAction = ToolActionFactory.create("41",
                "ext_panorama.measure.control.panel.button.distance.parallel.1point", "", "", this);
        parallel1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_parallel_fixlength.png")));
        breakline1PointAction = ToolActionFactory.create("42",
                "ext_panorama.measure.control.panel.button.breakline.1point", "", "", this);
        breakline1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_soil_separation_1click.png")));
        breakline2PointsAction = ToolActionFactory.create("43",
                "ext_panorama.measure.control.panel.button.breakline.2points", "", "", this);
        breakline2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_soil_separation_1click.png")));
        circle2PointsVerticalAction = ToolActionFactory.create("44",
                "ext_panorama.measure.control.panel.button.circle.2points.vertical", "", "", this);
        circle2PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_radius.png")));
        circle3PointsVerticalAction = ToolActionFactory.create("45",
                "ext_panorama.measure.control.panel.button.circle.3points.vertical", "", "", this);
        circle3PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));
        linearReference1PointAction = ToolActionFactory.create("46",
                "ext_panorama.measure.control.panel.button.linear_reference.1point", "", "", this);
        linearReference1PointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_3.png")));

        circle3PointsFreePlaneAction = ToolActionFactory.create("47",
                "ext_panorama.measure.control.panel.button.circle.3points.free_plane", "", "", this);
        circle3PointsFreePlaneAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));

        multipleRidgeAction = ToolActionFactory.create("48",
                "ext_panorama.measure.control.panel.button.multiple.ridge", "", "", this);
        multipleRidgeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge_multi.png")));
        multipleRidgeSnapAction = ToolActionFactory.create("49",
                "ext_panorama.measure.control.panel.button.multiple.ridge.snap", "", "", this);
        multipleRidgeSnapAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge_multi.png")));


        circle3PointsFreePlaneCenterAction = ToolActionFactory.create("50",
                "ext_panorama.measure.control.panel.button.circle.3points.free_plane.center", "", "", this);
        circle3PointsFreePlaneCenterAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));
        modelBoxAction = ToolActionFactory.create("51",
                "ext_panorama.measure.control.panel.button.volume.box", "", "", this);
        modelBoxAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_diag.png")));
        crosswalk2PointsAction = ToolActionFactory.create("52",
                "ext_panorama.measure.control.panel.button.crosswalk.1point", "", "", this);
        crosswalk2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_cross_walk.png")));
        guardrail1PointAction = ToolActionFactory.create("53",
                "ext_panorama.measure.control.panel.button.guardrail.1point", "", "", this);
        guardrail1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_guard_rail_1click.png")));
        area3PointsFreeAction = ToolActionFactory.create("54",
                "ext_panorama.measure.control.panel.button.area.3points.free", "", "", this);
        area3PointsFreeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_horizontal.png")));

        wall2PointsAction = ToolActionFactory.create("55",
                "ext_panorama.measure.control.panel.button.wall.1point", "", "", this);
        wall2PointsAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_4.png")));
        pixel3PointsAction = ToolActionFactory.create("56",
                "ext_panorama.measure.control.panel.button.pixel.3points", "", "", this);
        pixel3PointsAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_5.png")));
        curveHorizontalAction = ToolActionFactory.create("57",
                "ext_panorama.measure.control.panel.button.curve.horizontal", "", "", this);
        curveHorizontalAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_6.png")));
        curveFreeVaryingSpacingAction = ToolActionFactory.create("58",
                "ext_panorama.measure.control.panel.button.curve.free.varying", "", "", this);
        curveFreeVaryingSpacingAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_unequal.png")));
        curveFreeFixedSpacingAction = ToolActionFactory.create("59",
                "ext_panorama.measure.control.panel.button.curve.free.fixed", "", "", this);
        curveFreeFixedSpacingAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_equal.png")));
        multipleCurveAction = ToolActionFactory.create("60",
                "ext_panorama.measure.control.panel.button.multiple.curve", "", "", this);
        multipleCurveAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_7.png")));
        telcoOperationsLineAction = ToolActionFactory.create("61",
                "ext_panorama.measure.control.panel.button.telco_operations_line", "", "", this);
        telcoOperationsLineAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_8.png")));
        telcoOperationsPointAction = ToolActionFactory.create("62",
                "ext_panorama.measure.control.panel.button.telco_operations_point", "", "", this);
        telcoOperationsPointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_9.png")));
        tree1PointAction = ToolActionFactory.create("63",
                "ext_panorama.measure.control.panel.button.tree.1point", "", "", this);
        tree1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_tree_detection.png")));
        lightCone1PointAction = ToolActionFactory.create("64",
                "ext_panorama.measure.control.panel.button.light_cone.1point", "", "", this);
        lightCone1PointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_2.png")));
        rail3PointsSnapAction = ToolActionFactory.create("65",
                "ext_panorama.measure.control.panel.button.rail.3points_snap", "", "", this);
        rail3PointsSnapAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_rails.png")));
        angle2LinesAction = ToolActionFactory.create("66",
                "ext_panorama.measure.control.panel.button.angle.2lines", "", "", this);
        angle2LinesAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_angle_4pts.png")));
        angle3PointsAction = ToolActionFactory.create("67",
                "ext_panorama.measure.control.panel.button.angle.3points", "", "", this);
        angle3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_angle_3pts.png")));
        box1PointAction = ToolActionFactory.create("68",
                "ext_panorama.measure.control.panel.button.volume.1point", "", "", this);
        box1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_06.png")));
        box2PointsCenterAction = ToolActionFactory.create("69",
                "ext_panorama.measure.control.panel.button.volume.2points_center", "", "", this);
        box2PointsCenterAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_05.png")));
        box2PointsAction = ToolActionFactory.create("70",
                "ext_panorama.measure.control.panel.button.volume.2points", "", "", this);
        box2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_05.png")));
        box3PointsAction = ToolActionFactory.create("71",
                "ext_panorama.measure.control.panel.button.volume.3points", "", "", this);
        box3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_04.png")));
        box4PointsAction = ToolActionFactory.create("72",
                "ext_panorama.measure.control.panel.button.volume.4points", "", "", this);
        box4PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_03.png")));
        box1PointZRangeAction = ToolActionFactory.create("73",
                "ext_panorama.measure.control.panel.button.volume.1point_zrange", "", "", this);
        box1PointZRangeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_08.png")));
        box3PointsZRangeAction = ToolActionFactory.create("74",
                "ext_panorama.measure.control.panel.button.volume.3points_zrange", "", "", this);
        box3PointsZRangeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_07.png")));
        antenna1PointAction = ToolActionFactory.create("75",
                "ext_panorama.measure.control.panel.button.antenna.1point", "", "", this);
        antenna1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_antenna_1pt.png")));
        rooftop1PointAction = ToolActionFactory.create("76",
                "ext_panorama.measure.control.panel.button.rooftop.1point", "", "", this);
        rooftop1PointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_8.png")));
        multiplePipelineAction = ToolActionFactory.create("77",
                "ext_panorama.measure.control.panel.button.multiple.pipeline", "", "", this);
        multiplePipelineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pipelines.png")));
        multiplePipelineSnapAction = ToolActionFactory.create("78",
                "ext_panorama.measure.control.panel.button.multiple.pipeline.snap", "", "", this);
        multiplePipelineSnapAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pipelines.png")));
        trafficSign1PointAction = ToolActionFactory.create("79",
                "ext_panorama.measure.control.panel.button.traffic_sign.1point", "", "", this);
        trafficSign1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_traffic_sign.png")));
        pole1PointAction = ToolActionFactory.create("80",
                "ext_panorama.measure.control.panel.button.pole.1point", "", "", this);
        pole1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pole.png")));


        // Each measure gets one sidebar button made from its action. The action command is set to
        // the draw class title, which later becomes the tool tip and the hover text; mouse motion
        // and exit on the button reach this panel to show or clear that text.
        pointButton = pointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointButton.setActionCommand(MeasurePoint.getTitle());
        pointButton.addMouseListener(this);
        pointButton.addMouseMotionListener(this);
        pointHeightButton = pointHeightAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointHeightButton.setActionCommand(MeasurePointHeight.getTitle());
        pointHeightButton.addMouseListener(this);
        pointHeightButton.addMouseMotionListener(this);
        pointDropButton = pointDropAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointDropButton.setActionCommand(MeasurePointDrop.getTitle());
        pointDropButton.addMouseListener(this);
        pointDropButton.addMouseMotionListener(this);
        pointDropPlaneButton = pointDropPlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointDropPlaneButton.setActionCommand(MeasurePointDropPlane.getTitle());
        pointDropPlaneButton.addMouseListener(this);
        pointDropPlaneButton.addMouseMotionListener(this);
        pointToPlaneButton = pointToPlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointToPlaneButton.setActionCommand(MeasurePointToPlane.getTitle());
        pointToPlaneButton.addMouseListener(this);
        pointToPlaneButton.addMouseMotionListener(this);
        distanceReflineButton = distanceReflineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceReflineButton.setActionCommand(MeasureDistanceRefline.getTitle());
        distanceReflineButton.addMouseListener(this);
        distanceReflineButton.addMouseMotionListener(this);
        distanceTriButton = distanceTriAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceTriButton.setActionCommand(MeasureDistanceTri.getTitle());
        distanceTriButton.addMouseListener(this);
        distanceTriButton.addMouseMotionListener(this);
        distanceBaseButton = distanceBaseAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceBaseButton.setActionCommand(MeasureDistanceBase.getTitle());
        distanceBaseButton.addMouseListener(this);
        distanceBaseButton.addMouseMotionListener(this);
        distanceLineButton = distanceLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceLineButton.setActionCommand(MeasureDistanceLine.getTitle());
        distanceLineButton.addMouseListener(this);
        distanceLineButton.addMouseMotionListener(this);
        polylineButton = polylineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        polylineButton.setActionCommand(MeasurePolyline.getTitle());
        polylineButton.addMouseListener(this);
        polylineButton.addMouseMotionListener(this);
        freeLineButton = freeLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        freeLineButton.setActionCommand(MeasureFreeLine.getTitle());
        freeLineButton.addMouseListener(this);
        freeLineButton.addMouseMotionListener(this);
        area2PointsVerticalButton = area2PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area2PointsVerticalButton.setActionCommand(MeasureArea2PointsVertical.getTitle());
        area2PointsVerticalButton.addMouseListener(this);
        area2PointsVerticalButton.addMouseMotionListener(this);
        area3PointsHorizontalButton = area3PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsHorizontalButton.setActionCommand(MeasureArea3PointsHorizontal.getTitle());
        area3PointsHorizontalButton.addMouseListener(this);
        area3PointsHorizontalButton.addMouseMotionListener(this);
        area3PointsVerticalButton = area3PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsVerticalButton.setActionCommand(MeasureArea3PointsVertical.getTitle());
        area3PointsVerticalButton.addMouseListener(this);
        area3PointsVerticalButton.addMouseMotionListener(this);
        areaFreeButton = areaFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        areaFreeButton.setActionCommand(MeasureAreaFree.getTitle());
        areaFreeButton.addMouseListener(this);
        areaFreeButton.addMouseMotionListener(this);
        boxButton = boxAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        boxButton.setActionCommand(MeasureBox.getTitle());
        boxButton.addMouseListener(this);
        boxButton.addMouseMotionListener(this);
        curve3PointsButton = curve3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve3PointsButton.setActionCommand(MeasureCurve3Points.getTitle());
        curve3PointsButton.addMouseListener(this);
        curve3PointsButton.addMouseMotionListener(this);
        curve4PointsButton = curve4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve4PointsButton.setActionCommand(MeasureCurve4Points.getTitle());
        curve4PointsButton.addMouseListener(this);
        curve4PointsButton.addMouseMotionListener(this);
        curve1PointButton = curve1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve1PointButton.setActionCommand(MeasureCurve1Point.getTitle());
        curve1PointButton.addMouseListener(this);
        curve1PointButton.addMouseMotionListener(this);
        curve2PointsButton = curve2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve2PointsButton.setActionCommand(MeasureCurve2Points.getTitle());
        curve2PointsButton.addMouseListener(this);
        curve2PointsButton.addMouseMotionListener(this);
        distanceHorizontalButton = distanceHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceHorizontalButton.setActionCommand(MeasureDistanceHorizontal.getTitle());
        distanceHorizontalButton.addMouseListener(this);
        distanceHorizontalButton.addMouseMotionListener(this);
        distanceVerticalButton = distanceVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceVerticalButton.setActionCommand(MeasureDistanceVertical.getTitle());
        distanceVerticalButton.addMouseListener(this);
        distanceVerticalButton.addMouseMotionListener(this);
        perpendicularButton = perpendicularAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        perpendicularButton.setActionCommand(MeasurePerpendicular.getTitle());
        perpendicularButton.addMouseListener(this);
        perpendicularButton.addMouseMotionListener(this);
        distanceVerticalWithGroundButton = distanceVerticalWithGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceVerticalWithGroundButton.setActionCommand(MeasureDistanceVerticalWithGround.getTitle());
        distanceVerticalWithGroundButton.addMouseListener(this);
        distanceVerticalWithGroundButton.addMouseMotionListener(this);

        // The field names say "Ground" but the commands come from the WithGround draw classes.
        // area4PointsHorizontalGround pairs with MeasureArea4PointsHorizontalWithGround, and
        // areaFreeHorizontalGroundButton pairs with MeasureAreaFreePointsHorizontalWithGround.
        area4PointsHorizontalGroundButton = area4PointsHorizontalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area4PointsHorizontalGroundButton.setActionCommand(MeasureArea4PointsHorizontalWithGround.getTitle());
        area4PointsHorizontalGroundButton.addMouseListener(this);
        area4PointsHorizontalGroundButton.addMouseMotionListener(this);


        areaFreeHorizontalGroundButton = areaFreeHorizontalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        areaFreeHorizontalGroundButton.setActionCommand(MeasureAreaFreePointsHorizontalWithGround.getTitle());
        areaFreeHorizontalGroundButton.addMouseListener(this);
        areaFreeHorizontalGroundButton.addMouseMotionListener(this);
        area3PointsVerticalGroundButton = area3PointsVerticalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsVerticalGroundButton.setActionCommand(MeasureArea3PointsVerticalWithGround.getTitle());
        area3PointsVerticalGroundButton.addMouseListener(this);
        area3PointsVerticalGroundButton.addMouseMotionListener(this);
        boxWithGroundButton = boxWithGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        boxWithGroundButton.setActionCommand(MeasureBoxWithGround.getTitle());
        boxWithGroundButton.addMouseListener(this);
        boxWithGroundButton.addMouseMotionListener(this);

        ridge1PointButton = ridge1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        ridge1PointButton.setActionCommand(MeasureRidge1Point.getTitle());
        ridge1PointButton.addMouseListener(this);
        ridge1PointButton.addMouseMotionListener(this);
        ridge2PointsButton = ridge2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        ridge2PointsButton.setActionCommand(MeasureRidge2Points.getTitle());
        ridge2PointsButton.addMouseListener(this);
        ridge2PointsButton.addMouseMotionListener(this);
        rail3PointsButton = rail3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        rail3PointsButton.setActionCommand(MeasureRail3Points.getTitle());
        rail3PointsButton.addMouseListener(this);
        rail3PointsButton.addMouseMotionListener(this);
        roadMark2PointsButton = roadMark2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        roadMark2PointsButton.setActionCommand(MeasureRoadMark2Points.getTitle());
        roadMark2PointsButton.addMouseListener(this);
        roadMark2PointsButton.addMouseMotionListener(this);
        roadMark3PointsButton = roadMark3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        roadMark3PointsButton.setActionCommand(MeasureRoadMark3Points.getTitle());
        roadMark3PointsButton.addMouseListener(this);
        roadMark3PointsButton.addMouseMotionListener(this);
        poleAttachment1PointButton = poleAttachment1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        poleAttachment1PointButton.setActionCommand(MeasurePoleAttachment1Point.getTitle());
        poleAttachment1PointButton.addMouseListener(this);
        poleAttachment1PointButton.addMouseMotionListener(this);
        circle2PointsHorizontalButton = circle2PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle2PointsHorizontalButton.setActionCommand(MeasureCircle2PointsHorizontal.getTitle());
        circle2PointsHorizontalButton.addMouseListener(this);
        circle2PointsHorizontalButton.addMouseMotionListener(this);
        circle3PointsHorizontalButton = circle3PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsHorizontalButton.setActionCommand(MeasureCircle3PointsHorizontal.getTitle());
        circle3PointsHorizontalButton.addMouseListener(this);
        circle3PointsHorizontalButton.addMouseMotionListener(this);
        arc3PointsButton = arc3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        arc3PointsButton.setActionCommand(MeasureArc3Points.getTitle());
        arc3PointsButton.addMouseListener(this);
        arc3PointsButton.addMouseMotionListener(this);
        fence1PointButton = fence1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        fence1PointButton.setActionCommand(MeasureFence1Point.getTitle());
        fence1PointButton.addMouseListener(this);
        fence1PointButton.addMouseMotionListener(this);
        fence2PointsButton = fence2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        fence2PointsButton.setActionCommand(MeasureFence2Points.getTitle());
        fence2PointsButton.addMouseListener(this);
        fence2PointsButton.addMouseMotionListener(this);
        perpendicular4PointsButton = perpendicular4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        perpendicular4PointsButton.setActionCommand(MeasurePerpendicular4Points.getTitle());
        perpendicular4PointsButton.addMouseListener(this);
        perpendicular4PointsButton.addMouseMotionListener(this);
        parallel1PointButton = parallel1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        parallel1PointButton.setActionCommand(MeasureParallel1Point.getTitle());
        parallel1PointButton.addMouseListener(this);
        parallel1PointButton.addMouseMotionListener(this);
        breakline1PointButton = breakline1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        breakline1PointButton.setActionCommand(MeasureBreakline1Point.getTitle());
        breakline1PointButton.addMouseListener(this);
        breakline1PointButton.addMouseMotionListener(this);
        breakline2PointsButton = breakline2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        breakline2PointsButton.setActionCommand(MeasureBreakline2Points.getTitle());
        breakline2PointsButton.addMouseListener(this);
        breakline2PointsButton.addMouseMotionListener(this);
        circle2PointsVerticalButton = circle2PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle2PointsVerticalButton.setActionCommand(MeasureCircle2PointsVertical.getTitle());
        circle2PointsVerticalButton.addMouseListener(this);
        circle2PointsVerticalButton.addMouseMotionListener(this);
        circle3PointsVerticalButton = circle3PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsVerticalButton.setActionCommand(MeasureCircle3PointsVertical.getTitle());
        circle3PointsVerticalButton.addMouseListener(this);
        circle3PointsVerticalButton.addMouseMotionListener(this);
        linearReference1PointButton = linearReference1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        linearReference1PointButton.setActionCommand(MeasureLinearReference1Point.getTitle());
        linearReference1PointButton.addMouseListener(this);
        linearReference1PointButton.addMouseMotionListener(this);
        circle3PointsFreePlaneButton = circle3PointsFreePlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsFreePlaneButton.setActionCommand(MeasureCircle3PointsFreePlane.getTitle());
        circle3PointsFreePlaneButton.addMouseListener(this);
        circle3PointsFreePlaneButton.addMouseMotionListener(this);
        multipleRidgeButton = multipleRidgeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multipleRidgeButton.setActionCommand(MeasureMultipleRidge.getTitle());
        multipleRidgeButton.addMouseListener(this);
        multipleRidgeButton.addMouseMotionListener(this);
        multipleRidgeSnapButton = multipleRidgeSnapAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multipleRidgeSnapButton.setActionCommand(MeasureMultipleRidgeSnap.getTitle());
        multipleRidgeSnapButton.addMouseListener(this);
        multipleRidgeSnapButton.addMouseMotionListener(this);
        circle3PointsFreePlaneCenterButton = circle3PointsFreePlaneCenterAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsFreePlaneCenterButton.setActionCommand(MeasureCircle3PointsFreePlaneCenter.getTitle());
        circle3PointsFreePlaneCenterButton.addMouseListener(this);
        circle3PointsFreePlaneCenterButton.addMouseMotionListener(this);
        modelBoxButton = modelBoxAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        modelBoxButton.setActionCommand(MeasureModelBox.getTitle());
        modelBoxButton.addMouseListener(this);
        modelBoxButton.addMouseMotionListener(this);
        crosswalk2PointsButton = crosswalk2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        crosswalk2PointsButton.setActionCommand(MeasureCrosswalk2Points.getTitle());
        crosswalk2PointsButton.addMouseListener(this);
        crosswalk2PointsButton.addMouseMotionListener(this);
        guardrail1PointButton = guardrail1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        guardrail1PointButton.setActionCommand(MeasureGuardrail1Point.getTitle());
        guardrail1PointButton.addMouseListener(this);
        guardrail1PointButton.addMouseMotionListener(this);
        area3PointsFreeButton = area3PointsFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsFreeButton.setActionCommand(MeasureArea3PointsFree.getTitle());
        area3PointsFreeButton.addMouseListener(this);
        area3PointsFreeButton.addMouseMotionListener(this);
        wall2PointsButton = wall2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        wall2PointsButton.setActionCommand(MeasureWall2Points.getTitle());
        wall2PointsButton.addMouseListener(this);
        wall2PointsButton.addMouseMotionListener(this);
        pixel3PointsButton = pixel3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pixel3PointsButton.setActionCommand(MeasurePixel3Points.getTitle());
        pixel3PointsButton.addMouseListener(this);
        pixel3PointsButton.addMouseMotionListener(this);
        curveHorizontalButton = curveHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curveHorizontalButton.setActionCommand(MeasureCurveHorizontal.getTitle());
        curveHorizontalButton.addMouseListener(this);
        curveHorizontalButton.addMouseMotionListener(this);
        curveFreeVaryingSpacingButton = curveFreeVaryingSpacingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curveFreeVaryingSpacingButton.setActionCommand(MeasureCurveFreeVaryingSpacing.getTitle());
        curveFreeVaryingSpacingButton.addMouseListener(this);
        curveFreeVaryingSpacingButton.addMouseMotionListener(this);
        curveFreeFixedSpacingButton = curveFreeFixedSpacingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curveFreeFixedSpacingButton.setActionCommand(MeasureCurveFreeFixedSpacing.getTitle());
        curveFreeFixedSpacingButton.addMouseListener(this);
        curveFreeFixedSpacingButton.addMouseMotionListener(this);
        multipleCurveButton = multipleCurveAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multipleCurveButton.setActionCommand(MeasureMultipleCurve.getTitle());
        multipleCurveButton.addMouseListener(this);
        multipleCurveButton.addMouseMotionListener(this);
        telcoOperationsLineButton = telcoOperationsLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        telcoOperationsLineButton.setActionCommand(MeasureTelcoOperationsLine.getTitle());
        telcoOperationsLineButton.addMouseListener(this);
        telcoOperationsLineButton.addMouseMotionListener(this);
        telcoOperationsPointButton = telcoOperationsPointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        telcoOperationsPointButton.setActionCommand(MeasureTelcoOperationsPoint.getTitle());
        telcoOperationsPointButton.addMouseListener(this);
        telcoOperationsPointButton.addMouseMotionListener(this);
        tree1PointButton = tree1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        tree1PointButton.setActionCommand(MeasureTree1Point.getTitle());
        tree1PointButton.addMouseListener(this);
        tree1PointButton.addMouseMotionListener(this);
        lightCone1PointButton = lightCone1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        lightCone1PointButton.setActionCommand(MeasureLightCone1Point.getTitle());
        lightCone1PointButton.addMouseListener(this);
        lightCone1PointButton.addMouseMotionListener(this);
        rail3PointsSnapButton = rail3PointsSnapAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        rail3PointsSnapButton.setActionCommand(MeasureRail3PointsSnap.getTitle());
        rail3PointsSnapButton.addMouseListener(this);
        rail3PointsSnapButton.addMouseMotionListener(this);
        angle2LinesButton = angle2LinesAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        angle2LinesButton.setActionCommand(MeasureAngle2Lines.getTitle());
        angle2LinesButton.addMouseListener(this);
        angle2LinesButton.addMouseMotionListener(this);
        angle3PointsButton = angle3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        angle3PointsButton.setActionCommand(MeasureAngle3Points.getTitle());
        angle3PointsButton.addMouseListener(this);
        angle3PointsButton.addMouseMotionListener(this);
        box1PointButton = box1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box1PointButton.setActionCommand(MeasureBox1Point.getTitle());
        box1PointButton.addMouseListener(this);
        box1PointButton.addMouseMotionListener(this);
        box2PointsCenterButton = box2PointsCenterAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box2PointsCenterButton.setActionCommand(MeasureBox2PointsCenter.getTitle());
        box2PointsCenterButton.addMouseListener(this);
        box2PointsCenterButton.addMouseMotionListener(this);
        box2PointsButton = box2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box2PointsButton.setActionCommand(MeasureBox2Points.getTitle());
        box2PointsButton.addMouseListener(this);
        box2PointsButton.addMouseMotionListener(this);
        box3PointsButton = box3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box3PointsButton.setActionCommand(MeasureBox3Points.getTitle());
        box3PointsButton.addMouseListener(this);
        box3PointsButton.addMouseMotionListener(this);
        box4PointsButton = box4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box4PointsButton.setActionCommand(MeasureBox4Points.getTitle());
        box4PointsButton.addMouseListener(this);
        box4PointsButton.addMouseMotionListener(this);
        box1PointZRangeButton = box1PointZRangeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box1PointZRangeButton.setActionCommand(MeasureBox1PointZRange.getTitle());
        box1PointZRangeButton.addMouseListener(this);
        box1PointZRangeButton.addMouseMotionListener(this);
        box3PointsZRangeButton = box3PointsZRangeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box3PointsZRangeButton.setActionCommand(MeasureBox3PointsZRange.getTitle());
        box3PointsZRangeButton.addMouseListener(this);
        box3PointsZRangeButton.addMouseMotionListener(this);
        antenna1PointButton = antenna1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        antenna1PointButton.setActionCommand(MeasureAntenna1Point.getTitle());
        antenna1PointButton.addMouseListener(this);
        antenna1PointButton.addMouseMotionListener(this);
        rooftop1PointButton = rooftop1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        rooftop1PointButton.setActionCommand(MeasureRooftop1Point.getTitle());
        rooftop1PointButton.addMouseListener(this);
        rooftop1PointButton.addMouseMotionListener(this);
        multiplePipelineButton = multiplePipelineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multiplePipelineButton.setActionCommand(MeasureMultiplePipeline.getTitle());
        multiplePipelineButton.addMouseListener(this);
        multiplePipelineButton.addMouseMotionListener(this);
        multiplePipelineSnapButton = multiplePipelineSnapAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multiplePipelineSnapButton.setActionCommand(MeasureMultiplePipelineSnap.getTitle());
        multiplePipelineSnapButton.addMouseListener(this);
        multiplePipelineSnapButton.addMouseMotionListener(this);
        trafficSign1PointButton = trafficSign1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        trafficSign1PointButton.setActionCommand(MeasureTrafficSign1Point.getTitle());
        trafficSign1PointButton.addMouseListener(this);
        trafficSign1PointButton.addMouseMotionListener(this);
        pole1PointButton = pole1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pole1PointButton.setActionCommand(MeasurePole1Point.getTitle());
        pole1PointButton.addMouseListener(this);
        pole1PointButton.addMouseMotionListener(this);

        // initComponents inside initPanels makes the buttons of clearAction and activateAction, so
        // both must exist by now.
        initPanels();

        // A failure is logged and leaves orbitClient null or not open. The client is first used
        // when linear referencing is turned on and fillLinearReferenceComboBox looks datasets up.
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception ex) {
            Message.printError(MeasureControlPanel.class.getSimpleName(),
                    ex, "Error while create orbit client.");
        }

        // Startup order: options first, so the technique label and clip controls are set; then the
        // section rows are filled from button visibility, the subpanels placed, arrows drawn and
        // all sections collapsed; finally the info panel and the enabled states are computed.
        initOptions();
        refreshButtonsPanels();
        arrangePanels();
        updateArrowIcons();
        hideModePanels();
        setInfoPanel();

        enabledButtons();

        registeringListeners = true;
        this.desktop.getViewportFunctionManager().getHover3DManager()
                .addChangeListener(this);
        this.desktop.getViewportFunctionManager().getHover3DManager()
                .addChangeListener2(this);
        registeringListeners = false;
        // Changes in the desktop's dataset list reach changedItems, which refills the
        // linear-reference combo box while linear referencing is on.
        this.desktop.getDataSetList().addListener(this);
    }


    /**
     * Creates a new edit feature and refreshes the panels.
     */
    public final void createEditFeature() {
        // Replaces any earlier edit feature; refreshPanels then puts the new one's buttons into
        // buttonsPanel.
        editFeature = new EditFeature(desktop, measureManager);
        refreshPanels();
    }

    /**
     * Get the JPanel of the component
     *
     * @return the component panel
     */
    public final JComponent getComponent() {
        return componentPanel;
    }


    /**
     * Get the MeasureFunction3D
     *
     * @return MeasureFunction3D
     */
    public final MeasureFunction3D getMeasureFunction() {
        return measureManager.getMeasureFunction3D();
    }

    public final void addViewer(Viewer currentViewer) {
        // The manager keeps the viewers; this panel only reads them back, to place and parent the
        // floating dialog.
        measureManager.addViewer(currentViewer);
    }


    public final void removeViewer(Viewer currentViewer) {
        measureManager.removeViewer(currentViewer);
    }
    /**
     * Sets the default visibility of every measure mode.
     */
    private void applyDefaultVisibility() {
        // Statuses 16 to 19, 28 to 33, 38, 39, 42, 43, 48, 49, 52, 53, 55, 57 to 60, 63 to 65 and
        // 68 to 80 start hidden; all others start visible. refreshButtonsPanels must run
        // afterwards for the section rows to follow.
        setVisibleStatus(1, true);
        setVisibleStatus(2, true);
        setVisibleStatus(3, true);
        setVisibleStatus(4, true);
        setVisibleStatus(5, true);
        setVisibleStatus(6, true);
        setVisibleStatus(7, true);
        setVisibleStatus(8, true);
        setVisibleStatus(9, true);
        setVisibleStatus(10, true);
        setVisibleStatus(36, true);
        setVisibleStatus(11, true);
        setVisibleStatus(13, true);
        setVisibleStatus(14, true);
        setVisibleStatus(12, true);
        setVisibleStatus(15, true);
        setVisibleStatus(16, false);
        setVisibleStatus(17, false);
        setVisibleStatus(18, false);
        setVisibleStatus(19, false);
        setVisibleStatus(20, true);
        setVisibleStatus(21, true);
        setVisibleStatus(22, true);
        setVisibleStatus(23, true);
        setVisibleStatus(24, true);
        setVisibleStatus(26, true);
        setVisibleStatus(27, true);
        setVisibleStatus(25, true);
        setVisibleStatus(28, false);
        setVisibleStatus(29, false);
        setVisibleStatus(30, false);
        setVisibleStatus(31, false);
        setVisibleStatus(32, false);
        setVisibleStatus(33, false);
        setVisibleStatus(34, true);
        setVisibleStatus(35, true);
        setVisibleStatus(37, true);
        setVisibleStatus(38, false);
        setVisibleStatus(39, false);
        setVisibleStatus(40, true);
        setVisibleStatus(41, true);
        setVisibleStatus(42, false);
        setVisibleStatus(43, false);
        setVisibleStatus(44, true);
        setVisibleStatus(45, true);
        setVisibleStatus(46, true);
        setVisibleStatus(47, true);
        setVisibleStatus(48, false);
        setVisibleStatus(49, false);
        setVisibleStatus(50, true);
        setVisibleStatus(51, true);
        setVisibleStatus(52, false);
        setVisibleStatus(53, false);
        setVisibleStatus(54, true);
        setVisibleStatus(55, false);
        setVisibleStatus(56, true);
        setVisibleStatus(57, false);
        setVisibleStatus(58, false);
        setVisibleStatus(59, false);
        setVisibleStatus(60, false);
        setVisibleStatus(61, true);
        setVisibleStatus(62, true);
        setVisibleStatus(63, false);
        setVisibleStatus(64, false);
        setVisibleStatus(65, false);
        setVisibleStatus(66, true);
        setVisibleStatus(67, true);
        setVisibleStatus(68, false);
        setVisibleStatus(69, false);
        setVisibleStatus(70, false);
        setVisibleStatus(71, false);
        setVisibleStatus(72, false);
        setVisibleStatus(73, false);
        setVisibleStatus(74, false);
        setVisibleStatus(75, false);
        setVisibleStatus(76, false);
        setVisibleStatus(77, false);
        setVisibleStatus(78, false);
        setVisibleStatus(79, false);
        setVisibleStatus(80, false);
    }


    /**
     * Return true if none of those picking have intersections
     *
     * @param measureTechnique Measure technique to check for intersecting
     * @return True if the technique uses none of these intersections, or false otherwise.
     */
    private static boolean isNoIntersection(int measureTechnique) {
        // Asks ViewCursorProperties about six kinds of picking for the technique. The result is
        // true only when all six answer false; a forward-intersection technique, for example,
        // gives false, and updateButtonStates then disables the functions gated on it, such as
        // ridges, fences and curve1Point.
        boolean forwardIntersection = ViewCursorProperties.
                isForwardIntersection(measureTechnique);
        boolean isFloatingMark = ViewCursorProperties.
                isFloatingMark(measureTechnique);
        boolean isDEMIntersection = ViewCursorProperties.
                isDEMIntersection(measureTechnique);
        boolean isMeshIntersection = ViewCursorProperties.
                isMeshIntersection(measureTechnique);
        boolean isGroundSurfaceIntersection = ViewCursorProperties.
                isGroundSurfaceIntersection(measureTechnique);
        boolean isReferencePlanesIntersection = ViewCursorProperties.
                isReferencePlanesIntersection(measureTechnique);

        return !(forwardIntersection || isFloatingMark || isDEMIntersection ||
                isMeshIntersection || isGroundSurfaceIntersection ||
                isReferencePlanesIntersection)
                ;
    }


    /**
     * Enable/Disable measure techniques buttons
     */
    private void updateButtonStates() {
        // Logs both disabling conditions; the progress panel's visibility, set by
        // setCancelStopOption, stands for a running computation.
        Message.print("MeasureControlPanel", "Disable measure buttons? " + disableAllMeasureButtons + " / " + progressPanel.isVisible());
        // First branch: every measure action is disabled when the manager asks for it or while a
        // computation runs.
        if (disableAllMeasureButtons || progressPanel.isVisible()) {
            pointAction.setEnabled(false);
            pointHeightAction.setEnabled(false);
            pointDropAction.setEnabled(false);
            pointDropPlaneAction.setEnabled(false);
            pointToPlaneAction.setEnabled(false);
            distanceReflineAction.setEnabled(false);
            distanceLineAction.setEnabled(false);
            distanceBaseAction.setEnabled(false);
            distanceTriAction.setEnabled(false);
            polylineAction.setEnabled(false);
            freeLineAction.setEnabled(false);
            area3PointsHorizontalAction.setEnabled(false);
            area3PointsVerticalAction.setEnabled(false);
            area2PointsVerticalAction.setEnabled(false);
            areaFreeAction.setEnabled(false);
            boxAction.setEnabled(false);
            boxWithGroundAction.setEnabled(false);
            curve3PointsAction.setEnabled(false);
            curve4PointsAction.setEnabled(false);
            curve1PointAction.setEnabled(false);
            curve2PointsAction.setEnabled(false);
            distanceHorizontalAction.setEnabled(false);
            distanceVerticalAction.setEnabled(false);
            perpendicularAction.setEnabled(false);
            distanceVerticalWithGroundAction.setEnabled(false);
            area3PointsVerticalGroundAction.setEnabled(false);
            area4PointsHorizontalGroundAction.setEnabled(false);
            areaFreeHorizontalGroundAction.setEnabled(false);
            ridge1PointAction.setEnabled(false);
            ridge2PointsAction.setEnabled(false);
            rail3PointsAction.setEnabled(false);
            roadMark2PointsAction.setEnabled(false);
            roadMark3PointsAction.setEnabled(false);
            poleAttachment1PointAction.setEnabled(false);
            circle2PointsHorizontalAction.setEnabled(false);
            circle3PointsHorizontalAction.setEnabled(false);
            arc3PointsAction.setEnabled(false);
            fence1PointAction.setEnabled(false);
            fence2PointsAction.setEnabled(false);
            perpendicular4PointsAction.setEnabled(false);
            parallel1PointAction.setEnabled(false);
            breakline1PointAction.setEnabled(false);
            breakline2PointsAction.setEnabled(false);
            circle2PointsVerticalAction.setEnabled(false);
            circle3PointsVerticalAction.setEnabled(false);
            linearReference1PointAction.setEnabled(false);
            circle3PointsFreePlaneAction.setEnabled(false);
            multipleRidgeAction.setEnabled(false);
            multipleRidgeSnapAction.setEnabled(false);
            circle3PointsFreePlaneCenterAction.setEnabled(false);
            modelBoxAction.setEnabled(false);
            crosswalk2PointsAction.setEnabled(false);
            guardrail1PointAction.setEnabled(false);
            area3PointsFreeAction.setEnabled(false);
            wall2PointsAction.setEnabled(false);
            pixel3PointsAction.setEnabled(false);
            curveHorizontalAction.setEnabled(false);
            curveFreeVaryingSpacingAction.setEnabled(false);
            curveFreeFixedSpacingAction.setEnabled(false);
            multipleCurveAction.setEnabled(false);
            telcoOperationsLineAction.setEnabled(false);
            telcoOperationsPointAction.setEnabled(false);
            tree1PointAction.setEnabled(false);
            lightCone1PointAction.setEnabled(false);
            rail3PointsSnapAction.setEnabled(false);
            angle2LinesAction.setEnabled(false);
            angle3PointsAction.setEnabled(false);
            box1PointAction.setEnabled(false);
            box2PointsCenterAction.setEnabled(false);
            box2PointsAction.setEnabled(false);
            box3PointsAction.setEnabled(false);
            box4PointsAction.setEnabled(false);
            box1PointZRangeAction.setEnabled(false);
            box3PointsZRangeAction.setEnabled(false);
            antenna1PointAction.setEnabled(false);
            rooftop1PointAction.setEnabled(false);
            multiplePipelineAction.setEnabled(false);
            multiplePipelineSnapAction.setEnabled(false);
            trafficSign1PointAction.setEnabled(false);
            pole1PointAction.setEnabled(false);
        } else {
            int measureMode;
            Message.print("MeasureControlPanel", "Enabled measure buttons : " + busy);
            // Not busy: every action is offered, subject to its own condition. noIntersection
            // gates functions that need a technique without intersection, flagRef those needing a
            // reference line, and measureIn1Viewer the reference-line distance and the free line.
            if(!busy) {
                boolean noIntersection = isNoIntersection(getMeasureTechnique());
                boolean flagRef = measureManager.hasReferenceLine();
                boolean measureIn1Viewer = measureManager.isMeasureIn1Viewer();
                pointAction.setEnabled(true);
                pointHeightAction.setEnabled(true);
                pointDropAction.setEnabled(true);
                pointDropPlaneAction.setEnabled(true);
                pointToPlaneAction.setEnabled(true);
                // For an online project the reference-line distance stays disabled; otherwise it
                // needs measuring in one viewer.
                if (measureManager.getMeasureOverlay().isOnlineProject()) {
                    distanceReflineAction.setEnabled(false);
                } else {
                    distanceReflineAction.setEnabled(measureIn1Viewer);
                }
                distanceLineAction.setEnabled(true);
                distanceBaseAction.setEnabled(true);
                distanceTriAction.setEnabled(true);
                polylineAction.setEnabled(true);
                freeLineAction.setEnabled(measureIn1Viewer);

                areaFreeAction.setEnabled(true);
                area3PointsHorizontalAction.setEnabled(true);
                area3PointsVerticalAction.setEnabled(true);
                area2PointsVerticalAction.setEnabled(true);

                boxAction.setEnabled(true);

                curve3PointsAction.setEnabled(true);
                curve4PointsAction.setEnabled(true);
                curve1PointAction.setEnabled(noIntersection);
                curve2PointsAction.setEnabled(noIntersection);

                distanceHorizontalAction.setEnabled(true);
                distanceVerticalAction.setEnabled(true);
                perpendicularAction.setEnabled(true);
                distanceVerticalWithGroundAction.setEnabled(true);
                area3PointsVerticalGroundAction.setEnabled(true);
                area4PointsHorizontalGroundAction.setEnabled(true);
                areaFreeHorizontalGroundAction.setEnabled(true);
                boxWithGroundAction.setEnabled(true);

                ridge1PointAction.setEnabled(noIntersection);
                ridge2PointsAction.setEnabled(noIntersection);
                rail3PointsAction.setEnabled(noIntersection);
                roadMark2PointsAction.setEnabled(noIntersection);
                roadMark3PointsAction.setEnabled(noIntersection);
                poleAttachment1PointAction.setEnabled(noIntersection);
                circle2PointsHorizontalAction.setEnabled(true);
                circle3PointsHorizontalAction.setEnabled(true);
                arc3PointsAction.setEnabled(true);
                fence1PointAction.setEnabled(noIntersection);
                fence2PointsAction.setEnabled(noIntersection);

                perpendicular4PointsAction.setEnabled(true);
                // Parallel and linear-reference functions need a reference line;
                // checkReferenceLine calls enabledButtons after that line changes, so these states
                // are recomputed then.
                parallel1PointAction.setEnabled(flagRef);

                breakline1PointAction.setEnabled(noIntersection);
                breakline2PointsAction.setEnabled(noIntersection);
                circle2PointsVerticalAction.setEnabled(true);
                circle3PointsVerticalAction.setEnabled(true);
                linearReference1PointAction.setEnabled(flagRef);
                circle3PointsFreePlaneAction.setEnabled(true);
                multipleRidgeAction.setEnabled(noIntersection);
                multipleRidgeSnapAction.setEnabled(noIntersection);
                circle3PointsFreePlaneCenterAction.setEnabled(true);
                modelBoxAction.setEnabled(true);
                crosswalk2PointsAction.setEnabled(noIntersection);
                // Guardrail needs both a technique without intersection and a reference line.
                guardrail1PointAction.setEnabled(noIntersection && flagRef);
                area3PointsFreeAction.setEnabled(true);
                wall2PointsAction.setEnabled(noIntersection);
                pixel3PointsAction.setEnabled(true);
                curveHorizontalAction.setEnabled(true);
                curveFreeVaryingSpacingAction.setEnabled(true);
                curveFreeFixedSpacingAction.setEnabled(true);
                multipleCurveAction.setEnabled(noIntersection);
                telcoOperationsLineAction.setEnabled(true);
                telcoOperationsPointAction.setEnabled(true);
                tree1PointAction.setEnabled(noIntersection);
                lightCone1PointAction.setEnabled(noIntersection);
                rail3PointsSnapAction.setEnabled(noIntersection);
                angle2LinesAction.setEnabled(true);
                angle3PointsAction.setEnabled(true);
                box1PointAction.setEnabled(true);
                box2PointsCenterAction.setEnabled(true);
                box2PointsAction.setEnabled(true);
                box3PointsAction.setEnabled(true);
                box4PointsAction.setEnabled(true);
                box1PointZRangeAction.setEnabled(true);
                box3PointsZRangeAction.setEnabled(noIntersection);
                antenna1PointAction.setEnabled(noIntersection);
                rooftop1PointAction.setEnabled(noIntersection);
                multiplePipelineAction.setEnabled(noIntersection);
                multiplePipelineSnapAction.setEnabled(noIntersection);
                trafficSign1PointAction.setEnabled(noIntersection);
                pole1PointAction.setEnabled(noIntersection);
            }else{
                pointAction.setEnabled(false);
                pointHeightAction.setEnabled(false);
                pointDropAction.setEnabled(false);
                pointDropPlaneAction.setEnabled(false);
                pointToPlaneAction.setEnabled(false);
                distanceReflineAction.setEnabled(false);
                distanceLineAction.setEnabled(false);
                distanceBaseAction.setEnabled(false);
                distanceTriAction.setEnabled(false);
                polylineAction.setEnabled(false);
                freeLineAction.setEnabled(false);
                area3PointsHorizontalAction.setEnabled(false);
                area3PointsVerticalAction.setEnabled(false);
                area2PointsVerticalAction.setEnabled(false);
                areaFreeAction.setEnabled(false);
                boxAction.setEnabled(false);
                boxWithGroundAction.setEnabled(false);
                curve3PointsAction.setEnabled(false);
                curve4PointsAction.setEnabled(false);
                curve1PointAction.setEnabled(false);
                curve2PointsAction.setEnabled(false);
                distanceHorizontalAction.setEnabled(false);
                distanceVerticalAction.setEnabled(false);
                perpendicularAction.setEnabled(false);
                distanceVerticalWithGroundAction.setEnabled(false);
                area3PointsVerticalGroundAction.setEnabled(false);
                area4PointsHorizontalGroundAction.setEnabled(false);
                areaFreeHorizontalGroundAction.setEnabled(false);
                ridge1PointAction.setEnabled(false);
                ridge2PointsAction.setEnabled(false);
                rail3PointsAction.setEnabled(false);
                roadMark2PointsAction.setEnabled(false);
                roadMark3PointsAction.setEnabled(false);
                poleAttachment1PointAction.setEnabled(false);
                circle2PointsHorizontalAction.setEnabled(false);
                circle3PointsHorizontalAction.setEnabled(false);
                arc3PointsAction.setEnabled(false);
                fence1PointAction.setEnabled(false);
                fence2PointsAction.setEnabled(false);
                perpendicular4PointsAction.setEnabled(false);
                parallel1PointAction.setEnabled(false);
                breakline1PointAction.setEnabled(false);
                breakline2PointsAction.setEnabled(false);
                circle2PointsVerticalAction.setEnabled(false);
                circle3PointsVerticalAction.setEnabled(false);
                linearReference1PointAction.setEnabled(false);
                circle3PointsFreePlaneAction.setEnabled(false);
                multipleRidgeAction.setEnabled(false);
                multipleRidgeSnapAction.setEnabled(false);
                circle3PointsFreePlaneCenterAction.setEnabled(false);
                modelBoxAction.setEnabled(false);
                crosswalk2PointsAction.setEnabled(false);
                guardrail1PointAction.setEnabled(false);
                area3PointsFreeAction.setEnabled(false);
                wall2PointsAction.setEnabled(false);
                pixel3PointsAction.setEnabled(false);
                curveHorizontalAction.setEnabled(false);
                curveFreeVaryingSpacingAction.setEnabled(false);
                curveFreeFixedSpacingAction.setEnabled(false);
                multipleCurveAction.setEnabled(false);
                telcoOperationsLineAction.setEnabled(false);
                telcoOperationsPointAction.setEnabled(false);
                tree1PointAction.setEnabled(false);
                lightCone1PointAction.setEnabled(false);
                rail3PointsSnapAction.setEnabled(false);
                angle2LinesAction.setEnabled(false);
                angle3PointsAction.setEnabled(false);
                box1PointAction.setEnabled(false);
                box2PointsCenterAction.setEnabled(false);
                box2PointsAction.setEnabled(false);
                box3PointsAction.setEnabled(false);
                box4PointsAction.setEnabled(false);
                box1PointZRangeAction.setEnabled(false);
                box3PointsZRangeAction.setEnabled(false);
                antenna1PointAction.setEnabled(false);
                rooftop1PointAction.setEnabled(false);
                multiplePipelineAction.setEnabled(false);
                multiplePipelineSnapAction.setEnabled(false);
                trafficSign1PointAction.setEnabled(false);
                pole1PointAction.setEnabled(false);
                boolean noIntersection = isNoIntersection(getMeasureTechnique());
                boolean flagRef = measureManager.hasReferenceLine();
                measureMode = measureManager.getMode();
                // Only the button of the active measure mode is enabled
                switch (measureMode) {
                    // Mode numbers here equal the status numbers given at creation. A mode without
                    // a case, such as 0, leaves every measure action disabled.
                    case 1:
                        pointAction.setEnabled(true);
                        break;
                    case 2:
                        pointHeightAction.setEnabled(true);
                        break;
                    case 3:
                        pointDropAction.setEnabled(true);
                        break;
                    case 4:
                        pointDropPlaneAction.setEnabled(true);
                        break;
                    case 5:
                        pointToPlaneAction.setEnabled(true);
                        break;
                    case 6:
                        if(measureManager.getMeasureOverlay().isOnlineProject()){
                        distanceReflineAction.setEnabled(false);
                        }else{
                            distanceReflineAction.setEnabled(measureManager.isMeasureIn1Viewer());
                        }
                        break;
                    case 7:
                        distanceLineAction.setEnabled(true);
                        break;
                    case 8:
                        distanceBaseAction.setEnabled(true);
                        break;
                    case 9:
                        distanceTriAction.setEnabled(true);
                        break;
                    case 10:
                        polylineAction.setEnabled(true);
                        break;
                    case 36:
                        freeLineAction.setEnabled(measureManager.isMeasureIn1Viewer());
                        break;
                    case 11:
                        areaFreeAction.setEnabled(true);
                        break;
                    case 13:
                        area3PointsHorizontalAction.setEnabled(true);
                        break;
                    case 14:
                        area3PointsVerticalAction.setEnabled(true);
                        break;
                    case 12:
                        area2PointsVerticalAction.setEnabled(true);
                        break;
                    case 15:
                        boxAction.setEnabled(true);
                        break;
                    case 16:
                        curve3PointsAction.setEnabled(true);
                        break;
                    case 17:
                        curve4PointsAction.setEnabled(true);
                        break;
                    case 18:
                        curve1PointAction.setEnabled(noIntersection);
                        break;
                    case 19:
                        curve2PointsAction.setEnabled(noIntersection);
                        break;
                    case 20:
                        distanceHorizontalAction.setEnabled(true);
                        break;
                    case 21:
                        distanceVerticalAction.setEnabled(true);
                        break;
                    case 22:
                        perpendicularAction.setEnabled(true);
                        break;
                    case 23:
                        distanceVerticalWithGroundAction.setEnabled(true);
                        break;
                    case 24:
                        area3PointsVerticalGroundAction.setEnabled(true);
                        break;
                    case 26:
                        area4PointsHorizontalGroundAction.setEnabled(true);
                        break;
                    case 27:
                        areaFreeHorizontalGroundAction.setEnabled(true);
                        break;
                    case 25:
                        boxWithGroundAction.setEnabled(true);
                        break;
                    case 28:
                        ridge1PointAction.setEnabled(noIntersection);
                        break;
                    case 29:
                        ridge2PointsAction.setEnabled(noIntersection);
                        break;
                    case 30:
                        rail3PointsAction.setEnabled(noIntersection);
                        break;
                    case 31:
                        roadMark2PointsAction.setEnabled(noIntersection);
                        break;
                    case 32:
                        roadMark3PointsAction.setEnabled(noIntersection);
                        break;
                    case 33:
                        poleAttachment1PointAction.setEnabled(noIntersection);
                        break;
                    case 34:
                        circle2PointsHorizontalAction.setEnabled(true);
                        break;
                    case 35:
                        circle3PointsHorizontalAction.setEnabled(true);
                        break;
                    case 37:
                        arc3PointsAction.setEnabled(true);
                        break;
                    case 38:
                        fence1PointAction.setEnabled(noIntersection);
                        break;
                    case 39:
                        fence2PointsAction.setEnabled(noIntersection);
                        break;
                    case 40:
                        perpendicular4PointsAction.setEnabled(true);
                        break;
                    case 41:
                        parallel1PointAction.setEnabled(flagRef);
                        break;
                    case 42:
                        breakline1PointAction.setEnabled(noIntersection);
                        break;
                    case 43:
                        breakline2PointsAction.setEnabled(noIntersection);
                        break;
                    case 44:
                        circle2PointsVerticalAction.setEnabled(true);
                        break;
                    case 45:
                        circle3PointsVerticalAction.setEnabled(true);
                        break;
                    case 46:
                        linearReference1PointAction.setEnabled(flagRef);
                        break;
                    case 47:
                        circle3PointsFreePlaneAction.setEnabled(true);
                        break;
                    case 48:
                        multipleRidgeAction.setEnabled(noIntersection);
                        break;
                    case 49:
                        multipleRidgeSnapAction.setEnabled(noIntersection);
                        break;
                    case 50:
                        circle3PointsFreePlaneCenterAction.setEnabled(true);
                        break;
                    case 51:
                        modelBoxAction.setEnabled(true);
                        break;
                    case 52:
                        crosswalk2PointsAction.setEnabled(noIntersection);
                        break;
                    case 53:
                        guardrail1PointAction.setEnabled(noIntersection && flagRef);
                        break;
                    case 54:
                        area3PointsFreeAction.setEnabled(true);
                        break;
                    case 55:
                        wall2PointsAction.setEnabled(noIntersection);
                        break;
                    case 56:
                        pixel3PointsAction.setEnabled(true);
                        break;
                    case 57:
                        curveHorizontalAction.setEnabled(true);
                        break;
                    case 58:
                        curveFreeVaryingSpacingAction.setEnabled(true);
                        break;
                    case 59:
                        curveFreeFixedSpacingAction.setEnabled(true);
                        break;
                    case 60:
                        multipleCurveAction.setEnabled(noIntersection);
                        break;
                    case 61:
                        telcoOperationsLineAction.setEnabled(true);
                        break;
                    case 62:
                        telcoOperationsPointAction.setEnabled(true);
                        break;
                    case 63:
                        tree1PointAction.setEnabled(noIntersection);
                        break;
                    case 64:
                        lightCone1PointAction.setEnabled(noIntersection);
                        break;
                    case 65:
                        rail3PointsSnapAction.setEnabled(noIntersection);
                        break;
                    case 66:
                        angle2LinesAction.setEnabled(true);
                        break;
                    case 67:
                        angle3PointsAction.setEnabled(true);
                        break;
                    case 68:
                        box1PointAction.setEnabled(true);
                        break;
                    case 69:
                        box2PointsCenterAction.setEnabled(true);
                        break;
                    case 70:
                        box2PointsAction.setEnabled(true);
                        break;
                    case 71:
                        box3PointsAction.setEnabled(true);
                        break;
                    case 72:
                        box4PointsAction.setEnabled(true);
                        break;
                    case 73:
                        box1PointZRangeAction.setEnabled(true);
                        break;
                    case 74:
                        box3PointsZRangeAction.setEnabled(noIntersection);
                        break;
                    case 75:
                        antenna1PointAction.setEnabled(noIntersection);
                        break;
                    case 76:
                        rooftop1PointAction.setEnabled(noIntersection);
                        break;
                    case 77:
                        multiplePipelineAction.setEnabled(noIntersection);
                        break;
                    case 78:
                        multiplePipelineSnapAction.setEnabled(noIntersection);
                        break;
                    case 79:
                        trafficSign1PointAction.setEnabled(noIntersection);
                        break;
                    case 80:
                        pole1PointAction.setEnabled(noIntersection);
                        break;
                }
            }
        }
    }

    @Override
    public final void setDisableAllMeasureButtons(boolean flag) {
        // Stored before the recomputation, so updateButtonStates sees the new value.
        disableAllMeasureButtons = flag;
        updateButtonStates();
    }

    public final void addSecondActionPanel(ToolAction action, ToolAction action0) {
        // The actions are kept, not placed; refreshPanels picks them up through
        // getSecondPanelActions while secondButtonPanel is set.
        surveyHint = action;
        visibilizerResetAction = action0;
        refreshPanels();
    }

    @Override
    public final void enableSecondActions(boolean flag, boolean flag0) {
        // flag drives the survey action and flag0 the reset action. The toolbar is rebuilt because
        // getSecondPanelActions chooses between the two by their enabled state.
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
        // Same priority as the toolbar: the reset action runs if enabled, otherwise the survey
        // action if enabled; with neither enabled nothing happens.
        if(visibilizerResetAction!=null && visibilizerResetAction.isEnabled()){
            visibilizerResetAction.doAction();
        }else if(surveyHint!=null && surveyHint.isEnabled()){
            surveyHint.doAction();
        }
    }

    @Override
    public final void setFirstButtonPanel(boolean flag) {
        // Toggles the row with restartAction in the results toolbar.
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
        // Copy to clipboard first, then clear; these two head the results toolbar on every
        // rebuild.
        return new ToolAction[]{clearAction2, areaAction};
    }

    private ToolAction[] getFirstPanelActions() {
        // An empty array rather than null, so createToolbarPanel loops without a check and leaves
        // an empty row.
        if (firstButtonPanel) {
            return new ToolAction[]{restartAction};
        }
        return new ToolAction[0];
    }

    // The enabled reset action takes precedence; otherwise the survey action is offered.
    private ToolAction[] getSecondPanelActions() {
        if (secondButtonPanel) {
            boolean flag = false;
            ArrayList<ToolAction> arrayList = new ArrayList<>();
            if (visibilizerResetAction != null && visibilizerResetAction.isEnabled()) {
                arrayList.add(visibilizerResetAction);
                flag = true;
            }
            if (!flag && surveyHint != null) {
                arrayList.add(surveyHint);
            }
            return arrayList.toArray(new ToolAction[0]);
        }
        return new ToolAction[0];
    }

    @Override
    public final void setCopyToClipboardSingleMeasureResult(boolean flag) {
        // Read by canCopyToClipboardSingleMeasureResult, which mouseReleased consults before
        // copying a text field.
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
            // Each status maps to one button. An unknown status, such as 81, passes every test and
            // changes nothing. Only visibility changes here; refreshButtonsPanels must run before
            // the section rows follow.
            pointButton.setVisible(visible);
        } else if (startStatus == 2) {
            pointHeightButton.setVisible(visible);
        } else if (startStatus == 3) {
            pointDropButton.setVisible(visible);
        } else if (startStatus == 4) {
            pointDropPlaneButton.setVisible(visible);
        } else if (startStatus == 5) {
            pointToPlaneButton.setVisible(visible);
        } else if (startStatus == 6) {
            distanceReflineButton.setVisible(visible);
        } else if (startStatus == 7) {
            distanceLineButton.setVisible(visible);
        } else if (startStatus == 8) {
            distanceBaseButton.setVisible(visible);
        } else if (startStatus == 9) {
            distanceTriButton.setVisible(visible);
        } else if (startStatus == 10) {
            polylineButton.setVisible(visible);
        } else if (startStatus == 36) {
            // Status 36 is tested between 10 and 11; the order does not matter, since the tests
            // exclude each other.
            freeLineButton.setVisible(visible);
        } else if (startStatus == 11) {
            areaFreeButton.setVisible(visible);
        } else if (startStatus == 13) {
            area3PointsHorizontalButton.setVisible(visible);
        } else if (startStatus == 14) {
            area3PointsVerticalButton.setVisible(visible);
        } else if (startStatus == 12) {
            area2PointsVerticalButton.setVisible(visible);
        } else if (startStatus == 15) {
            boxButton.setVisible(visible);
        } else if (startStatus == 16) {
            curve3PointsButton.setVisible(visible);
        } else if (startStatus == 17) {
            curve4PointsButton.setVisible(visible);
        } else if (startStatus == 18) {
            curve1PointButton.setVisible(visible);
        } else if (startStatus == 19) {
            curve2PointsButton.setVisible(visible);
        } else if (startStatus == 20) {
            distanceHorizontalButton.setVisible(visible);
        } else if (startStatus == 21) {
            distanceVerticalButton.setVisible(visible);
        } else if (startStatus == 22) {
            perpendicularButton.setVisible(visible);
        } else if (startStatus == 23) {
            distanceVerticalWithGroundButton.setVisible(visible);
        } else if (startStatus == 24) {
            area3PointsVerticalGroundButton.setVisible(visible);
        } else if (startStatus == 26) {
            area4PointsHorizontalGroundButton.setVisible(visible);
        } else if (startStatus == 27) {
            areaFreeHorizontalGroundButton.setVisible(visible);
        } else if (startStatus == 25) {
            boxWithGroundButton.setVisible(visible);
        } else if (startStatus == 28) {
            ridge1PointButton.setVisible(visible);
        } else if (startStatus == 29) {
            ridge2PointsButton.setVisible(visible);
        } else if (startStatus == 30) {
            rail3PointsButton.setVisible(visible);
        } else if (startStatus == 31) {
            roadMark2PointsButton.setVisible(visible);
        } else if (startStatus == 32) {
            roadMark3PointsButton.setVisible(visible);
        } else if (startStatus == 33) {
            poleAttachment1PointButton.setVisible(visible);
        } else if (startStatus == 34) {
            circle2PointsHorizontalButton.setVisible(visible);
        } else if (startStatus == 35) {
            circle3PointsHorizontalButton.setVisible(visible);
        } else if (startStatus == 37) {
            arc3PointsButton.setVisible(visible);
        } else if (startStatus == 38) {
            fence1PointButton.setVisible(visible);
        } else if (startStatus == 39) {
            fence2PointsButton.setVisible(visible);
        } else if (startStatus == 40) {
            perpendicular4PointsButton.setVisible(visible);
        } else if (startStatus == 41) {
            parallel1PointButton.setVisible(visible);
        } else if (startStatus == 42) {
            breakline1PointButton.setVisible(visible);
        } else if (startStatus == 43) {
            breakline2PointsButton.setVisible(visible);
        } else if (startStatus == 44) {
            circle2PointsVerticalButton.setVisible(visible);
        } else if (startStatus == 45) {
            circle3PointsVerticalButton.setVisible(visible);
        } else if (startStatus == 46) {
            linearReference1PointButton.setVisible(visible);
        } else if (startStatus == 47) {
            circle3PointsFreePlaneButton.setVisible(visible);
        } else if (startStatus == 48) {
            multipleRidgeButton.setVisible(visible);
        } else if (startStatus == 49) {
            multipleRidgeSnapButton.setVisible(visible);
        } else if (startStatus == 50) {
            circle3PointsFreePlaneCenterButton.setVisible(visible);
        } else if (startStatus == 51) {
            modelBoxButton.setVisible(visible);
        } else if (startStatus == 52) {
            crosswalk2PointsButton.setVisible(visible);
        } else if (startStatus == 53) {
            guardrail1PointButton.setVisible(visible);
        } else if (startStatus == 54) {
            area3PointsFreeButton.setVisible(visible);
        } else if (startStatus == 55) {
            wall2PointsButton.setVisible(visible);
        } else if (startStatus == 56) {
            pixel3PointsButton.setVisible(visible);
        } else if (startStatus == 57) {
            curveHorizontalButton.setVisible(visible);
        } else if (startStatus == 58) {
            curveFreeVaryingSpacingButton.setVisible(visible);
        } else if (startStatus == 59) {
            curveFreeFixedSpacingButton.setVisible(visible);
        } else if (startStatus == 60) {
            multipleCurveButton.setVisible(visible);
        } else if (startStatus == 61) {
            telcoOperationsLineButton.setVisible(visible);
        } else if (startStatus == 62) {
            telcoOperationsPointButton.setVisible(visible);
        } else if (startStatus == 63) {
            tree1PointButton.setVisible(visible);
        } else if (startStatus == 64) {
            lightCone1PointButton.setVisible(visible);
        } else if (startStatus == 65) {
            rail3PointsSnapButton.setVisible(visible);
        } else if (startStatus == 66) {
            angle2LinesButton.setVisible(visible);
        } else if (startStatus == 67) {
            angle3PointsButton.setVisible(visible);
        } else if (startStatus == 68) {
            box1PointButton.setVisible(visible);
        } else if (startStatus == 69) {
            box2PointsCenterButton.setVisible(visible);
        } else if (startStatus == 70) {
            box2PointsButton.setVisible(visible);
        } else if (startStatus == 71) {
            box3PointsButton.setVisible(visible);
        } else if (startStatus == 72) {
            box4PointsButton.setVisible(visible);
        } else if (startStatus == 73) {
            box1PointZRangeButton.setVisible(visible);
        } else if (startStatus == 74) {
            box3PointsZRangeButton.setVisible(visible);
        } else if (startStatus == 75) {
            antenna1PointButton.setVisible(visible);
        } else if (startStatus == 76) {
            rooftop1PointButton.setVisible(visible);
        } else if (startStatus == 77) {
            multiplePipelineButton.setVisible(visible);
        } else if (startStatus == 78) {
            multiplePipelineSnapButton.setVisible(visible);
        } else if (startStatus == 79) {
            trafficSign1PointButton.setVisible(visible);
        } else if (startStatus == 80) {
            pole1PointButton.setVisible(visible);
        }
    }
	
	/**
	 * Refresh the buttons panels with the buttons in the submenus
	 */
	@Override
	public final void refreshButtonsPanels() {
		Settings.isDebug();
		// Two debug settings, read as booleans with false as default, reveal extra buttons: some
		// need the first, some either of the two.
		boolean debug1 = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
		boolean debug2 = Numbers.getBoolean(Settings.get(Settings.DEBUG_KAREN, "false"), false);
		// Rows are emptied before refilling. A Swing component has one parent, so adding a button
		// again moves it; clearing first drops a button that has become hidden, because it is not
		// added back.
		this.distanceToolsButtonsPanel.removeAll();
		this.distanceToolsExtraButtonsPanel.removeAll();
		this.distanceButtonsPanel.removeAll();
		this.distanceExtraButtonsPanel.removeAll();
		this.catenaryToolsButtonsPanel.removeAll();
		this.catenaryToolsExtraButtonsPanel.removeAll();
		this.areaToolsButtonsPanel.removeAll();
		this.areaToolsExtraButtonsPanel.removeAll();
		this.areaButtonsPanel.removeAll();
		this.areaExtraButtonsPanel.removeAll();
		this.boxToolsButtonsPanel.removeAll();
		this.boxToolsExtraButtonsPanel.removeAll();
		this.boxButtonsPanel.removeAll();
		this.boxExtraButtonsPanel.removeAll();
		// First point row: the point functions, the circle center, both angles and, under the
		// first debug setting, pole attachment, linear reference and telco point.
		if (this.pointButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.pointButton);
		}
		if (this.pointHeightButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.pointHeightButton);
		}
		if (this.pointDropButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.pointDropButton);
		}
		if (this.pointDropPlaneButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.pointDropPlaneButton);
		}
		if (this.pointToPlaneButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.pointToPlaneButton);
		}
		if (this.circle3PointsFreePlaneCenterButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.circle3PointsFreePlaneCenterButton);
		}
		if (this.angle2LinesButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.angle2LinesButton);
		}
		if (this.angle3PointsButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.angle3PointsButton);
		}
		if (this.poleAttachment1PointButton.isVisible() && debug1) {
			this.distanceToolsButtonsPanel.add(this.poleAttachment1PointButton);
		}
		if (this.linearReference1PointButton.isVisible() && debug1) {
			this.distanceToolsButtonsPanel.add(this.linearReference1PointButton);
		}
		if (this.telcoOperationsPointButton.isVisible() && debug1) {
			this.distanceToolsButtonsPanel.add(this.telcoOperationsPointButton);
		}
		// Second point row: the one-click object functions; pixel3Points needs either debug
		// setting.
		if (this.tree1PointButton.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.tree1PointButton);
		}
		if (this.lightCone1PointButton.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.lightCone1PointButton);
		}
		if (this.trafficSign1PointButton.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.trafficSign1PointButton);
		}
		if (this.pole1PointButton.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.pole1PointButton);
		}
		if (this.pixel3PointsButton.isVisible() && (debug1 || debug2)) {
			this.distanceToolsExtraButtonsPanel.add(this.pixel3PointsButton);
		}
		// Distance row; the reference-line distance needs the first debug setting.
		if (this.distanceLineButton.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceLineButton);
		}
		if (this.distanceBaseButton.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceBaseButton);
		}
		if (this.distanceTriButton.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceTriButton);
		}
		if (this.distanceVerticalButton.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceVerticalButton);
		}
		if (this.distanceHorizontalButton.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceHorizontalButton);
		}
		if (this.perpendicularButton.isVisible()) {
			this.distanceButtonsPanel.add(this.perpendicularButton);
		}
		if (this.distanceReflineButton.isVisible() && debug1) {
			this.distanceButtonsPanel.add(this.distanceReflineButton);
		}
		if (this.distanceVerticalWithGroundButton.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceVerticalWithGroundButton);
		}
		if (this.perpendicular4PointsButton.isVisible()) {
			this.distanceButtonsPanel.add(this.perpendicular4PointsButton);
		}
		if (this.parallel1PointButton.isVisible()) {
			this.distanceButtonsPanel.add(this.parallel1PointButton);
		}
		if (this.antenna1PointButton.isVisible()) {
			this.distanceButtonsPanel.add(this.antenna1PointButton);
		}
		// Line row: polyline, free line, arc, ridges, fences, rails, road marks and breaklines,
		// with the ridge snap and breakline variants under the debug settings.
		if (this.polylineButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.polylineButton);
		}
		if (this.freeLineButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.freeLineButton);
		}
		if (this.arc3PointsButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.arc3PointsButton);
		}
		if (this.ridge1PointButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.ridge1PointButton);
		}
		if (this.ridge2PointsButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.ridge2PointsButton);
		}
		if (this.multipleRidgeButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.multipleRidgeButton);
		}
		if (this.multipleRidgeSnapButton.isVisible() && debug1) {
			this.catenaryToolsButtonsPanel.add(this.multipleRidgeSnapButton);
		}
		if (this.fence1PointButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.fence1PointButton);
		}
		if (this.rail3PointsButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.rail3PointsButton);
		}
		if (this.fence2PointsButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.fence2PointsButton);
		}
		if (this.roadMark2PointsButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.roadMark2PointsButton);
		}
		if (this.roadMark3PointsButton.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.roadMark3PointsButton);
		}
		if (this.breakline1PointButton.isVisible() && (debug1 || debug2)) {
			this.catenaryToolsButtonsPanel.add(this.breakline1PointButton);
		}
		if (this.breakline2PointsButton.isVisible() && debug1) {
			this.catenaryToolsButtonsPanel.add(this.breakline2PointsButton);
		}
		// Curve row; the horizontal curve needs the first debug setting and the multiple curve
		// either one.
		if (this.curve3PointsButton.isVisible()) {
			this.areaToolsButtonsPanel.add(this.curve3PointsButton);
		}
		if (this.curve4PointsButton.isVisible()) {
			this.areaToolsButtonsPanel.add(this.curve4PointsButton);
		}
		if (this.curve1PointButton.isVisible()) {
			this.areaToolsButtonsPanel.add(this.curve1PointButton);
		}
		if (this.curve2PointsButton.isVisible()) {
			this.areaToolsButtonsPanel.add(this.curve2PointsButton);
		}
		if (this.curveHorizontalButton.isVisible() && debug1) {
			this.areaToolsButtonsPanel.add(this.curveHorizontalButton);
		}
		if (this.curveFreeVaryingSpacingButton.isVisible()) {
			this.areaToolsButtonsPanel.add(this.curveFreeVaryingSpacingButton);
		}
		if (this.curveFreeFixedSpacingButton.isVisible()) {
			this.areaToolsButtonsPanel.add(this.curveFreeFixedSpacingButton);
		}
		if (this.multipleCurveButton.isVisible() && (debug1 || debug2)) {
			this.areaToolsButtonsPanel.add(this.multipleCurveButton);
		}
		// Area row, ending with crosswalk and, under either debug setting, rooftop.
		if (this.area3PointsFreeButton.isVisible()) {
			this.areaButtonsPanel.add(this.area3PointsFreeButton);
		}
		if (this.areaFreeButton.isVisible()) {
			this.areaButtonsPanel.add(this.areaFreeButton);
		}
		if (this.area2PointsVerticalButton.isVisible()) {
			this.areaButtonsPanel.add(this.area2PointsVerticalButton);
		}
		if (this.area3PointsVerticalButton.isVisible()) {
			this.areaButtonsPanel.add(this.area3PointsVerticalButton);
		}
		if (this.area3PointsVerticalGroundButton.isVisible()) {
			this.areaButtonsPanel.add(this.area3PointsVerticalGroundButton);
		}
		if (this.area3PointsHorizontalButton.isVisible()) {
			this.areaButtonsPanel.add(this.area3PointsHorizontalButton);
		}
		if (this.area4PointsHorizontalGroundButton.isVisible()) {
			this.areaButtonsPanel.add(this.area4PointsHorizontalGroundButton);
		}
		if (this.areaFreeHorizontalGroundButton.isVisible()) {
			this.areaButtonsPanel.add(this.areaFreeHorizontalGroundButton);
		}
		if (this.crosswalk2PointsButton.isVisible()) {
			this.areaButtonsPanel.add(this.crosswalk2PointsButton);
		}
		if (this.rooftop1PointButton.isVisible() && (debug1 || debug2)) {
			this.areaButtonsPanel.add(this.rooftop1PointButton);
		}
		// Circle row: horizontal, vertical and free-plane circles.
		if (this.circle2PointsHorizontalButton.isVisible()) {
			this.boxToolsButtonsPanel.add(this.circle2PointsHorizontalButton);
		}
		if (this.circle3PointsHorizontalButton.isVisible()) {
			this.boxToolsButtonsPanel.add(this.circle3PointsHorizontalButton);
		}
		if (this.circle2PointsVerticalButton.isVisible()) {
			this.boxToolsButtonsPanel.add(this.circle2PointsVerticalButton);
		}
		if (this.circle3PointsVerticalButton.isVisible()) {
			this.boxToolsButtonsPanel.add(this.circle3PointsVerticalButton);
		}
		if (this.circle3PointsFreePlaneButton.isVisible()) {
			this.boxToolsButtonsPanel.add(this.circle3PointsFreePlaneButton);
		}
		// Box row for the 1-, 2- and 3-point boxes; the other box functions go to
		// boxExtraButtonsPanel below.
		if (this.box1PointButton.isVisible()) {
			this.boxButtonsPanel.add(this.box1PointButton);
		}
		if (this.box2PointsButton.isVisible()) {
			this.boxButtonsPanel.add(this.box2PointsButton);
		}
		if (this.box3PointsButton.isVisible()) {
			this.boxButtonsPanel.add(this.box3PointsButton);
		}
		// Second box row: box, box with ground, 4-point box and both Z-range boxes.
		if (this.boxButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxButton);
		}
		if (this.boxWithGroundButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxWithGroundButton);
		}
		if (this.box4PointsButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.box4PointsButton);
		}
		if (this.box1PointZRangeButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.box1PointZRangeButton);
		}
		if (this.box3PointsZRangeButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.box3PointsZRangeButton);
		}

		// Each row is revalidated and repainted so its new button set is laid out again.
		this.distanceToolsButtonsPanel.revalidate();
		this.distanceToolsExtraButtonsPanel.revalidate();
		this.distanceButtonsPanel.revalidate();
		this.distanceExtraButtonsPanel.revalidate();
		this.catenaryToolsButtonsPanel.revalidate();
		this.catenaryToolsExtraButtonsPanel.revalidate();
		this.areaToolsButtonsPanel.revalidate();
		this.areaToolsExtraButtonsPanel.revalidate();
		this.areaButtonsPanel.revalidate();
		this.areaExtraButtonsPanel.revalidate();
		this.boxToolsButtonsPanel.revalidate();
		this.boxToolsExtraButtonsPanel.revalidate();
		this.boxButtonsPanel.revalidate();
		this.boxExtraButtonsPanel.revalidate();
		this.distanceToolsButtonsPanel.repaint();
		this.distanceToolsExtraButtonsPanel.repaint();
		this.distanceButtonsPanel.repaint();
		this.distanceExtraButtonsPanel.repaint();
		this.catenaryToolsButtonsPanel.repaint();
		this.catenaryToolsExtraButtonsPanel.repaint();
		this.areaToolsButtonsPanel.repaint();
		this.areaToolsExtraButtonsPanel.repaint();
		this.areaButtonsPanel.repaint();
		this.areaExtraButtonsPanel.repaint();
		this.boxToolsButtonsPanel.repaint();
		this.boxToolsExtraButtonsPanel.repaint();
		this.boxButtonsPanel.repaint();
		this.boxExtraButtonsPanel.repaint();
		// A measure button shows only its image: its title, its command, is its tool tip.
		for (JPanel row : new JPanel[] {this.distanceToolsButtonsPanel, this.distanceToolsExtraButtonsPanel, this.distanceButtonsPanel,
				this.distanceExtraButtonsPanel, this.catenaryToolsButtonsPanel, this.catenaryToolsExtraButtonsPanel, this.areaToolsButtonsPanel,
				this.areaToolsExtraButtonsPanel, this.areaButtonsPanel, this.areaExtraButtonsPanel, this.boxToolsButtonsPanel,
				this.boxToolsExtraButtonsPanel, this.boxButtonsPanel, this.boxExtraButtonsPanel}) {
			// The cast holds because this method adds only JButtons to these rows. Example: the
			// point button's tool tip becomes MeasurePoint.getTitle(), its action command.
			for (Component button : row.getComponents()) {
				((JButton) button).setToolTipText(((JButton) button).getActionCommand());
			}
		}

		// Section bodies are rebuilt: an empty button row is left out, while the hover text area
		// is always added at the bottom.
		this.infoPanel.removeAll();
		this.distanceToolsPanel.removeAll();
		this.distancePanel.removeAll();
		this.catenaryToolsPanel.removeAll();
		this.areaToolsPanel.removeAll();
		this.areaPanel.removeAll();
		this.boxToolsPanel.removeAll();
		this.boxPanel.removeAll();
		// infoPanel gets its top row with the recent functions, the description text and the info
		// properties panel.
		this.infoPanel.add(this.infoTopPanel, VerticalLayout.place(0));
		this.infoPanel.add(this.infoText, VerticalLayout.place(0));
		this.infoPanel.add(this.descriptionPanel, VerticalLayout.place(5));
		if (this.distanceToolsButtonsPanel.getComponentCount() > 0) {
			this.distanceToolsPanel.add(this.distanceToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.distanceToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.distanceToolsPanel.add(this.distanceToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.distanceToolsPanel.add(this.descriptionArea, VerticalLayout.place(0));
		if (this.distanceButtonsPanel.getComponentCount() > 0) {
			this.distancePanel.add(this.distanceButtonsPanel, VerticalLayout.place(0));
		}
		if (this.distanceExtraButtonsPanel.getComponentCount() > 0) {
			this.distancePanel.add(this.distanceExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.distancePanel.add(this.commentArea, VerticalLayout.place(0));
		if (this.catenaryToolsButtonsPanel.getComponentCount() > 0) {
			this.catenaryToolsPanel.add(this.catenaryToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.catenaryToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.catenaryToolsPanel.add(this.catenaryToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.catenaryToolsPanel.add(this.catenaryDescriptionArea, VerticalLayout.place(0));
		if (this.areaToolsButtonsPanel.getComponentCount() > 0) {
			this.areaToolsPanel.add(this.areaToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.areaToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.areaToolsPanel.add(this.areaToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.areaToolsPanel.add(this.areaDescriptionArea, VerticalLayout.place(0));
		if (this.areaButtonsPanel.getComponentCount() > 0) {
			this.areaPanel.add(this.areaButtonsPanel, VerticalLayout.place(0));
		}
		if (this.areaExtraButtonsPanel.getComponentCount() > 0) {
			this.areaPanel.add(this.areaExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.areaPanel.add(this.areaTextArea, VerticalLayout.place(0));
		if (this.boxToolsButtonsPanel.getComponentCount() > 0) {
			this.boxToolsPanel.add(this.boxToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.boxToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.boxToolsPanel.add(this.boxToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.boxToolsPanel.add(this.boxDescriptionArea, VerticalLayout.place(0));
		if (this.boxButtonsPanel.getComponentCount() > 0) {
			this.boxPanel.add(this.boxButtonsPanel, VerticalLayout.place(0));
		}
		if (this.boxExtraButtonsPanel.getComponentCount() > 0) {
			this.boxPanel.add(this.boxExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.boxPanel.add(this.boxTextArea, VerticalLayout.place(0));
		this.infoPanel.revalidate();
		this.distanceToolsPanel.revalidate();
		this.distancePanel.revalidate();
		this.catenaryToolsPanel.revalidate();
		this.areaToolsPanel.revalidate();
		this.areaPanel.revalidate();
		this.boxToolsPanel.revalidate();
		this.boxPanel.revalidate();
		this.infoPanel.repaint();
		this.distanceToolsPanel.repaint();
		this.distancePanel.repaint();
		this.catenaryToolsPanel.repaint();
		this.areaToolsPanel.repaint();
		this.areaPanel.repaint();
		this.boxToolsPanel.repaint();
		this.boxPanel.repaint();

		// A section's header row and body enter the sidebar only when one of its two button rows
		// has a button, so hiding all buttons of a section also hides its header. Whether the body
		// shows is then up to the mode flags.
		this.measurementsSidebarPanel.removeAll();
		this.measurementsSidebarPanel.add(this.recentLabel, VerticalLayout.place(0, true));
		this.measurementsSidebarPanel.add(this.infoPanel, VerticalLayout.place(2, true));
		// The point header pairs with distanceToolsPanel, which holds the point rows.
		if (this.distanceToolsButtonsPanel.getComponentCount() > 0 || this.distanceToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.pointRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.distanceToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.distanceButtonsPanel.getComponentCount() > 0 || this.distanceExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.distanceRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.distancePanel, VerticalLayout.place(0, true));
		}
		if (this.catenaryToolsButtonsPanel.getComponentCount() > 0 || this.catenaryToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.lineRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.catenaryToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.areaToolsButtonsPanel.getComponentCount() > 0 || this.areaToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.catenaryRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.areaToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.areaButtonsPanel.getComponentCount() > 0 || this.areaExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.areaRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.areaPanel, VerticalLayout.place(0, true));
		}
		if (this.boxToolsButtonsPanel.getComponentCount() > 0 || this.boxToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.circleRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.boxToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.boxButtonsPanel.getComponentCount() > 0 || this.boxExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.boxRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.boxPanel, VerticalLayout.place(0, true));
		}
		this.measurementsSidebarPanel.revalidate();
		this.measurementsSidebarPanel.repaint();
	}
	
	/**
	 * Get the measure panel of the preferences pane
	 * @return measure preferences panel
	 */
	public static JPanel getPanelMeasurePreferences(UIFDesktop ui) {
		// Builds a preferences panel from the desktop's hover-preference setting with a localized
		// title.
		return ManageProjectUtils.getPanelPreferences(ui.getShowPreferencesHover(), Settings.getLanguage("core_uif.measure.preferences", "Measure Preferences"));
	}
	
	/**
	 * Create the block panel to add it in the preferences panel
	 * @return block panel
	 */
	public static JPanel getBlockPanelMeasurePreferences(UIFDesktop ui) {
		// Wraps the measure preferences in a titled side-bar block, for use outside this panel.
		JPanel panelMeasure = MeasureControlPanel.getPanelMeasurePreferences(ui);
		final JPanel panel = OrbitLookAndFeel.createSideBarPanel();
		panel.add(panelMeasure, VerticalLayout.place(0));
		JPanel blockPanelMeasure = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("core_uif.measure.options", "Measure Options"), new JComponent[]{panel});
		return blockPanelMeasure;
	}

	/**
	 * Builds the widget tree through initComponents, then the panels that initComponents leaves
	 * open: the fourteen button rows that refreshButtonsPanels fills, the info panel with its row
	 * of recent functions on top, and the top panel that arrangePanels moves between the docked
	 * content and the floating dialog.
	 */
	private void initPanels() {
		initComponents();

		// Fourteen centred flow rows, filled by refreshButtonsPanels.
		distanceToolsButtonsPanel = createButtonsRowPanel();
		distanceToolsExtraButtonsPanel = createButtonsRowPanel();
		distanceButtonsPanel = createButtonsRowPanel();
		distanceExtraButtonsPanel = createButtonsRowPanel();
		catenaryToolsButtonsPanel = createButtonsRowPanel();
		catenaryToolsExtraButtonsPanel = createButtonsRowPanel();
		areaToolsButtonsPanel = createButtonsRowPanel();
		areaToolsExtraButtonsPanel = createButtonsRowPanel();
		areaButtonsPanel = createButtonsRowPanel();
		areaExtraButtonsPanel = createButtonsRowPanel();
		boxToolsButtonsPanel = createButtonsRowPanel();
		boxToolsExtraButtonsPanel = createButtonsRowPanel();
		boxButtonsPanel = createButtonsRowPanel();
		boxExtraButtonsPanel = createButtonsRowPanel();

		// setInfoPanel refills the recent panel; the top row only holds it in place.
		infoTopPanel = OrbitComponents.createPanel(new BorderLayout());
		infoTopPanel.add(recentPanel, BorderLayout.WEST);
		// refreshButtonsPanels adds the top row, the info text and the description panel.
		infoPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));

		// The detach button and the preferences move together: docked they head the content
		// panel, detached they head the floating dialog.
		topPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		topPanel.add(actionPanel, VerticalLayout.place(0, true));
		// Adding preferencesPanel here takes it out of contentPanel, where initComponents put it,
		// because a component has one parent; arrangePanels later rebuilds contentPanel around
		// topPanel.
		topPanel.add(preferencesPanel, VerticalLayout.place(0, true));

		// The detached placeholder stays in the docked component, above the emptied content, and
		// is shown by arrangePanels only while the panel is detached.
		detachPanel.setVisible(false);
		componentPanel.add(detachPanel, BorderLayout.NORTH);
	}

	private static JPanel createButtonsRowPanel() {
		// Centre-aligned flow with a 2-pixel horizontal gap and no vertical gap.
		return OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
	}

	/**
	 * Starts the options from the stored preferences, so the panel has usable values also when no
	 * preferences are pushed when the listeners are registered: the fixed distance length, the box
	 * size of the center Z-range and the measure technique. The clip controls follow whether a
	 * reference line exists.
	 */
	private void initOptions() {
		PreferenceManager preferenceManager = desktop.getPreferenceManager();
		fixedDistanceLength = Hover3DPreferences.getFixedDistanceLength(preferenceManager);
		boxSizeCenterZRange = Hover3DPreferences.getBoxSizeCenterZRange(preferenceManager);
		// Pushed to the manager at once; preferencesChanged later pushes it only when it differs.
		measureManager.setBoxSizeCenterZRange(boxSizeCenterZRange);
		// Stored before setCursorPositionCalculator runs, so getMeasureTechnique already returns
		// the stored technique at that point.
		measureTechnique = Hover3DPreferences.getMeasureTechnique(preferenceManager);
		measureManager.setCursorPositionCalculator();
		updateMeasureLabel(measureTechnique);
		setClipControlsEnabled();
	}

	/**
	 * Builds the whole widget tree. desktop, measureManager, orbitClient, linearReferencing,
	 * clearAction and activateAction must already be set, because they are read here to fill the
	 * combo boxes and create the buttons.
	 */
	private void initComponents() {
		// Progress controls: stop and cancel buttons above the bar, all inside progressPanel,
		// which stays hidden until setCancelStopOption shows it.
		progressBar = new ToolProgressBar();
		cancelButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.button.cancel", "CANCEL"));
		cancelButton.addActionListener(this);
		stopButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.button.stop", "STOP"));
		stopButton.addActionListener(this);

		JPanel p1 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		p1.add(stopButton);
		p1.add(cancelButton);
		JPanel p0 = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		p0.add(p1, VerticalLayout.place(0, true));
		p0.add(progressBar.getComponent(), VerticalLayout.place(0));
		progressPanel = OrbitLookAndFeel.createSideBarPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		progressPanel.add(p0);
		progressPanel.setVisible(false);

		// Header arrows and text labels get this panel as mouse listener; mousePressed maps each
		// pair to its section flag.
		firstToggleLabel = OrbitComponents.createLabel();
		firstToggleLabel.addMouseListener(this);
		distanceArrowLabel = OrbitComponents.createLabel();
		distanceArrowLabel.addMouseListener(this);
		lineArrowLabel = OrbitComponents.createLabel();
		lineArrowLabel.addMouseListener(this);
		catenaryArrowLabel = OrbitComponents.createLabel();
		catenaryArrowLabel.addMouseListener(this);
		areaArrowLabel = OrbitComponents.createLabel();
		areaArrowLabel.addMouseListener(this);
		circleArrowLabel = OrbitComponents.createLabel();
		circleArrowLabel.addMouseListener(this);
		boxArrowLabel = OrbitComponents.createLabel();
		boxArrowLabel.addMouseListener(this);

		recentLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.recent", "Recent functions and results") + " : ");
		firstToggleLabelAlt = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.point", "Point"));
		firstToggleLabelAlt.addMouseListener(this);
		distanceLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.distance", "Distance"));
		distanceLabel.addMouseListener(this);
		lineLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.line", "Line"));
		lineLabel.addMouseListener(this);
		catenaryLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.catenary", "Catenary"));
		catenaryLabel.addMouseListener(this);
		areaLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.area", "Area"));
		areaLabel.addMouseListener(this);
		circleLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.circle", "Circle"));
		circleLabel.addMouseListener(this);
		boxLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.box", "Box"));
		boxLabel.addMouseListener(this);

		// Header rows: arrow first, then the text label 5 pixels after it.
		pointRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		pointRowPanel.add(firstToggleLabel, HorizontalLayout.place(0));
		pointRowPanel.add(firstToggleLabelAlt, HorizontalLayout.place(5));
		distanceRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		distanceRowPanel.add(distanceArrowLabel, HorizontalLayout.place(0));
		distanceRowPanel.add(distanceLabel, HorizontalLayout.place(5));
		lineRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		lineRowPanel.add(lineArrowLabel, HorizontalLayout.place(0));
		lineRowPanel.add(lineLabel, HorizontalLayout.place(5));
		catenaryRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		catenaryRowPanel.add(catenaryArrowLabel, HorizontalLayout.place(0));
		catenaryRowPanel.add(catenaryLabel, HorizontalLayout.place(5));
		areaRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		areaRowPanel.add(areaArrowLabel, HorizontalLayout.place(0));
		areaRowPanel.add(areaLabel, HorizontalLayout.place(5));
		circleRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		circleRowPanel.add(circleArrowLabel, HorizontalLayout.place(0));
		circleRowPanel.add(circleLabel, HorizontalLayout.place(5));
		boxRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		boxRowPanel.add(boxArrowLabel, HorizontalLayout.place(0));
		boxRowPanel.add(boxLabel, HorizontalLayout.place(5));

		pointToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		// Section bodies use a vertical layout without gaps; refreshButtonsPanels fills them with
		// rows and a hover text area.
		distanceToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		distancePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		catenaryToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		areaToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		areaPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		boxToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		boxPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));

		// The recent panel's TableLayout is sized by the manager's maximum number of recent
		// functions.
		recentPanel = OrbitComponents.createPanel(new TableLayout(MeasureManager.MAX_RECENT_MEASURE_FUNCTIONS, new Insets(2, 2, 2, 2), 2, 2));
		pointTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		pointExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		distanceTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		distanceExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		lineTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		lineExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		catenaryTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		catenaryExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		areaTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		areaExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		circleTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		circleExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		boxTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		boxExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));

		descriptionPanel = OrbitComponents.createPanel(new BorderLayout());
		// Each section has its own description area from MeasureComponents, so hover text appears
		// inside the expanded section.
		infoText = MeasureComponents.getDescriptionArea();
		descriptionArea = MeasureComponents.getDescriptionArea();
		commentArea = MeasureComponents.getDescriptionArea();
		catenaryDescriptionArea = MeasureComponents.getDescriptionArea();
		areaDescriptionArea = MeasureComponents.getDescriptionArea();
		areaTextArea = MeasureComponents.getDescriptionArea();
		boxDescriptionArea = MeasureComponents.getDescriptionArea();
		boxTextArea = MeasureComponents.getDescriptionArea();

		infoLabel = OrbitComponents.createLabel("");

		// The listener is added after filling, so the item event that adding the first item fires
		// does not reach itemStateChanged during construction.
		crsComboBox = OrbitComponents.createComboBox();
		fillCrsComboBox();
		crsComboBox.addItemListener(this);
		JPanel crsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		crsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.display_crs", "Display CRS") + " : "), HorizontalLayout.place(0));
		crsPanel.add(crsComboBox, HorizontalLayout.place(0));

		// Same order for the dataset combo; with linearReferencing still false it stays empty
		// here.
		dataSetComboBox = OrbitComponents.createComboBox();
		fillLinearReferenceComboBox();
		dataSetComboBox.addItemListener(this);

		clipLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.clip", "Clip Box"));

		// Range -5 to 5, starting at 0; stateChanged applies the value on release and resets it.
		clipSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, -5, 5);
		clipSlider.setValue(0);
		clipSlider.addChangeListener(this);
		Components.setPreferredWidth(clipSlider, 90);

		clipValueLabel = OrbitComponents.createLabel("0 m");

		// Previous and next icons: down and up steps by the step field's value.
		clipDownButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, ToolActionFactory.loadIcon("wiz_previous.png"), null);
		clipDownButton.addActionListener(this);
		clipUpButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, ToolActionFactory.loadIcon("wiz_next.png"), null);
		clipUpButton.addActionListener(this);
		clipBoxField = OrbitComponents.createNumericTextField(1.0, 6, 2);

		clipControlPanel = OrbitComponents.createPanel(new HorizontalLayout());
		clipControlPanel.add(clipLabel, HorizontalLayout.place(0));
		clipControlPanel.add(clipSlider, HorizontalLayout.place(0));
		clipControlPanel.add(clipValueLabel, HorizontalLayout.place(2));
		clipControlPanel.add(clipDownButton, HorizontalLayout.place(2));
		clipControlPanel.add(clipBoxField, HorizontalLayout.place(0));
		clipControlPanel.add(clipUpButton, HorizontalLayout.place(0));

		// Starts empty; preferencesChanged adds the dataset combo and the clip controls when
		// linear referencing turns on.
		linearReferencePanel2 = OrbitComponents.createPanel(new VerticalLayout());

		// Preferences block: the hover preferences, the technique label, the display CRS row, a
		// note on 2D map measuring and the linear-reference slot.
		JPanel panel = getPanelMeasurePreferences(desktop);
		JPanel panel2 = OrbitLookAndFeel.createSideBarPanel();
		panel2.add(panel, VerticalLayout.place(0));
		panel2.add(infoLabel, VerticalLayout.place(2));
		panel2.add(crsPanel, VerticalLayout.place(2));
		panel2.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.label.measure_2D", "Ground Surface intersection on Map 2D")), VerticalLayout.place(2));
		panel2.add(linearReferencePanel2, VerticalLayout.place(2));

		preferencesPanel = OrbitComponents.createPanel(new VerticalLayout());
		preferencesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.preferences", "Preferences")), VerticalLayout.place(0, true));
		preferencesPanel.add(panel2, VerticalLayout.place(2, true));

		// Detached placeholder: a message and the re-attach button, centred in detachPanel.
		JPanel p = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		p.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.detached", "This panel is detached.")));
		p.add(clearAction.createButton(true, true, false));
		detachPanel = OrbitComponents.createPanel(new BorderLayout());
		detachPanel.add(Components.assembleContainer(p, 0.5f, true, 0.5f, true), BorderLayout.CENTER);

		// measurePanel holds the results toolbar; exportPanel stacks its heading, the progress
		// panel and measurePanel.
		measurePanel = OrbitLookAndFeel.createSideBarPanel();
		measurePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

		exportPanel = OrbitComponents.createPanel(new VerticalLayout());
		exportPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.results", "Results")), VerticalLayout.place(0, true));
		exportPanel.add(progressPanel, VerticalLayout.place(2, true));
		exportPanel.add(measurePanel, VerticalLayout.place(2, true));

		buttonsPanel = OrbitLookAndFeel.createSideBarPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

		objectsPanel = OrbitComponents.createPanel(new VerticalLayout());
		objectsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.objects", "Objects")), VerticalLayout.place(0, true));
		objectsPanel.add(buttonsPanel, VerticalLayout.place(2, true));

		measurementsSidebarPanel = OrbitLookAndFeel.createSideBarPanel();
		linearReferencePanel = OrbitComponents.createPanel(new VerticalLayout());
		linearReferencePanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.measurements", "Measurements")), VerticalLayout.place(0, true));
		linearReferencePanel.add(measurementsSidebarPanel, VerticalLayout.place(2, true));

		// The export table and its models are built here whether or not the debug section is
		// shown, so refreshExportTable and the table listeners find them.
		debugPanel = OrbitComponents.createPanel(new VerticalLayout());
		debugPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.export", "Export Measurements")), VerticalLayout.place(0, true));
		debugPanel.add(createExportSidebar(measureManager.getFirstExportActions(), measureManager.getSecondExportActions()), VerticalLayout.place(5, true));

		actionPanel = OrbitComponents.createPanel(new VerticalLayout(0, 1.0f));
		actionPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
		actionPanel.add(activateAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false));

		// Initial docked layout; arrangePanels rebuilds it at the end of construction with
		// topPanel on top.
		contentPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		contentPanel.add(preferencesPanel, VerticalLayout.place(0, true));
		contentPanel.add(linearReferencePanel, VerticalLayout.place(5, true));
		contentPanel.add(exportPanel, VerticalLayout.place(5, true));
		contentPanel.add(objectsPanel, VerticalLayout.place(5, true));

		// The export section is only shown when the debug setting is enabled
		boolean b = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
		if (b) {
			contentPanel.add(debugPanel, VerticalLayout.place(5, true));
		}

		// The horizontal scroll bar is off, so the content is laid out within the visible width.
		JScrollPane scrollPane = OrbitComponents.createScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(contentPanel);
		componentPanel = OrbitComponents.createPanel(new BorderLayout());
		componentPanel.add(scrollPane, BorderLayout.CENTER);
	}

	private void fillCrsComboBox() {
		try {
			// The placeholder's null object becomes setDisplayCRS(null) in itemStateChanged.
			crsComboBox.addItem(new ItemHolder(null, "- Choose -"));
			List<ItemHolder> list = new ArrayList<ItemHolder>();
			ArrayList l = CRSFactory.getAllDescriptions();
			for (int i = 0; i < l.size(); i++) {
				CRSDescription d = (CRSDescription) l.get(i);
				// Value and title are both the code as text.
				String s = d.getCode() + "";
				ItemHolder vt = new ItemHolder(s, s);
				list.add(vt);
			}
			// Sorted as strings, not numbers: "28992" comes before "3857", which comes before
			// "4326", because characters compare left to right.
			Collections.sort(list, new Comparator<ItemHolder>() {

				@Override
				public int compare(ItemHolder vt1, ItemHolder vt2) {
					return vt1.getTitle().compareTo(vt2.getTitle());
				}
			});
			for (int i = 0; i < list.size(); i++) {
				crsComboBox.addItem(list.get(i));
			}
		} catch (Exception e) {
			// An error is only logged; items added before it stay in the list.
			Message.printError("MeasureControlPanel", e, "Error while set combobox with display CRS.");
		}
	}

	private void fillLinearReferenceComboBox() {
		try {
			// Cleared first, so with linearReferencing off the combo box ends up empty.
			dataSetComboBox.removeAllItems();
			if (linearReferencing) {
				// Placeholder with a null object; refreshLinearReferencing treats it as no
				// dataset.
				ItemHolder vt = new ItemHolder(null, Settings.getLanguage("core_uif.measure.linear_reference.select", "Select linear reference dataset"));
				dataSetComboBox.addItem(vt);
				ArrayList<String> l = new ArrayList<String>();
				// First source: linear-reference files from the search options. A dataset the
				// client already knows is reused, otherwise it is opened.
				ArrayList files = SearchOption.getLinearReferenceFiles();
				for (int i = 0; i < files.size(); i++) {
					String s = (String) files.get(i);
					I_DataSet dst = orbitClient.findDataSet(s);
					if (dst == null) {
						dst = orbitClient.openDataSet(s);
					}
					// Only datasets that pass MeasureLinearReference.checkDataSet are listed; the
					// title prefers the user name and falls back to the dataset name.
					boolean b = MeasureLinearReference.checkDataSet(dst);
					if (b) {
						String ttl = dst.getUserName();
						if (ttl == null) {
							ttl = dst.getDataSetName();
						}
						vt = new ItemHolder(dst, ttl);
						dataSetComboBox.addItem(vt);
						// The canonical path is remembered to recognise the same file in the
						// second source.
						l.add(new File(dst.getDataSetName()).getCanonicalPath());
					}
				}
				// Second source: datasets loaded in the desktop's list, filtered by the manager.
				ArrayList<I_DataSet> dsts = new ArrayList<I_DataSet>();
				DataSetList dsl = desktop.getDataSetList();
				for (int i = 0; i < dsl.size(); i++) {
					dsts.add(dsl.get(i).getDataSet());
				}
				ArrayList lds = measureManager.getLinearReferenceDataSets(dsts);
				for (int i = 0; i < lds.size(); i++) {
					I_DataSet dst = (I_DataSet) lds.get(i);
					// Matching by canonical path: a desktop dataset whose file was already listed
					// from the search options only logs a warning, so each file appears once.
					int idx = l.indexOf(new File(dst.getDataSetName()).getCanonicalPath());
					if (idx != -1) {
						Message.printWarning("MeasureControlPanel", "Dataset " + dst.getDataSetName() + " already in the list with linear reference datasets!");
					} else {
						String ttl = dst.getUserName();
						if (ttl == null) {
							ttl = dst.getDataSetName();
						}
						vt = new ItemHolder(dst, ttl);
						dataSetComboBox.addItem(vt);
					}
				}

			}
		} catch (Exception e) {
			// Any exception stops the filling and is logged; items added so far remain.
			Message.printError("MeasureControlPanel", e, "Error while set combobox with linear referencing datasets.");
		}
	}

	private void setClipControlsEnabled() {
		// The six clip controls are switched together on the manager's reference line, so the clip
		// box can be stepped only while a line exists.
		if (measureManager.hasReferenceLine()) {			
			clipLabel.setEnabled(true);
			clipSlider.setEnabled(true);
			clipValueLabel.setEnabled(true);
			clipBoxField.setEnabled(true);
			clipDownButton.setEnabled(true);
			clipUpButton.setEnabled(true);
		} else {			
			clipLabel.setEnabled(false);
			clipSlider.setEnabled(false);
			clipValueLabel.setEnabled(false);
			clipBoxField.setEnabled(false);
			clipDownButton.setEnabled(false);
			clipUpButton.setEnabled(false);
		}
	}	

	private void checkReferenceLine() {
		// When the reference line is gone while a linear-reference function is active, the
		// function is reset and cleared and the info panel redrawn.
		if (!measureManager.hasReferenceLine() && 
				measureManager.isLinearReferenceMeasureFunction()) {			
			measureManager.reset(false, -1);
			measureManager.clearMeasureControl();
			setInfoPanel();
		}
		// Recomputed unconditionally, because parallel, linear-reference and guardrail actions
		// depend on the reference line.
		enabledButtons();
	}

    // Places the sub panels either in the floating dialog or in the docked content panel.
   private void arrangePanels() {
        // Detached branch: the placeholder shows in the docked component and the detach button is
        // hidden.
        if (busy2) {
            detachPanel.setVisible(true);
            actionPanel.setVisible(false);
            JDialog dialog = getMeasureDialog();
            // Fixed preferred size of 205 by 800 pixels, used by pack below.
            dialog.setPreferredSize(new Dimension(205, 800));
            {
                Point location = dialog.getLocation();
                // The dialog is placed only while at the origin, so a dialog the user moved keeps
                // its place on later detaches. Example: a first viewer at screen (400, 150) puts
                // the dialog at (430, 250).
                if (location == null || (location.x == 0 && location.y == 0)) {
                    MapViewer[] viewers = measureManager.getViewers();
                    if (viewers.length > 0) {

                        Component viewCC = viewers[0].getViewComponent().getComponent();
                        // getLocationOnScreen needs the component to be showing; otherwise the
                        // dialog keeps its location.
                        if (viewCC.isShowing()) {
                            Point p = viewCC.getLocationOnScreen();
                            dialog.setLocation(p.x + 30, p.y + 100);
                        }
                    }
                }
            }
            // The same component instances move out of contentPanel into floatingPanel, which is
            // why contentPanel is revalidated below as well.
            floatingPanel.removeAll();
            floatingPanel.add(topPanel, VerticalLayout.place(0, true));
            floatingPanel.add(linearReferencePanel, VerticalLayout.place(10, true));
            floatingPanel.add(exportPanel, VerticalLayout.place(10, true));
            floatingPanel.add(objectsPanel, VerticalLayout.place(10, true));
            // The debug section joins only when the first debug setting reads "true", case
            // ignored.
            if (Settings.get(Settings.DEBUG_MAARTEN2, "false").equalsIgnoreCase("true")) {
                floatingPanel.add(debugPanel, VerticalLayout.place(10, true));
            }
            floatingPanel.revalidate();
            floatingPanel.repaint();

            contentPanel.revalidate();
            contentPanel.repaint();

            // pack uses the preferred size set above before the dialog is shown.
            dialog.pack();
            dialog.setVisible(true);
        } else {
            // Docked branch: the placeholder is hidden, the detach button shown and contentPanel
            // rebuilt with the panels moved back.
            detachPanel.setVisible(false);
            actionPanel.setVisible(true);
            contentPanel.removeAll();
            contentPanel.add(topPanel, VerticalLayout.place(0, true));
            contentPanel.add(linearReferencePanel, VerticalLayout.place(5, true));
            contentPanel.add(exportPanel, VerticalLayout.place(5, true));
            contentPanel.add(objectsPanel, VerticalLayout.place(5, true));
            if (Settings.get(Settings.DEBUG_MAARTEN2, "false").equalsIgnoreCase("true")) {
                contentPanel.add(debugPanel, VerticalLayout.place(5, true));
            }
            contentPanel.revalidate();
            contentPanel.repaint();

            // getMeasureDialog creates the dialog if it does not exist yet, so this also builds it
            // hidden during construction.
            if (getMeasureDialog() != null) {
                getMeasureDialog().setVisible(false);
            }
        }
    }

    public final void switchedViewportMode() {
        {
            // The technique label and the enabled states are refreshed, since noIntersection
            // depends on the technique.
            updateMeasureLabel(getMeasureTechnique());
        }

        enabledButtons();
    }

    private void updateMeasureLabel(int index) {
        if (infoLabel == null) {
            return;
        }
        infoLabel.setText(ViewCursorProperties.getMeasureLabel(index));
    }

    private JDialog getMeasureDialog() {
        // Created once. Its parent frame comes from the first viewer's component, or the default
        // frame when there is no viewer.
        if (dialog == null) {
            floatingPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5F));
            floatingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

            Component parent;
            MapViewer[] viewers = measureManager.getViewers();
            if (viewers.length > 0) {
                parent = viewers[0].getViewComponent().getComponent();
            } else {
                parent = MessageDialog.getDefaultFrame();
            }
            dialog = OrbitComponents.createDialog(Components.getParentFrame(parent));

            dialog.getContentPane().add(floatingPanel);
            // Closing the window reaches windowClosing, which re-docks the panel.
            dialog.addWindowListener(this);
        }
        // The title is set on every call, not only on creation.
        dialog.setTitle(Settings.getLanguage("core_uif.measure.window.title", "Measure"));
        return dialog;
    }



    /**
     * Three centred rows built from the three arrays and stacked; an empty array leaves an empty
     * row. Each call makes new buttons, so refreshPanels replaces the whole toolbar.
     */
    private static JPanel createToolbarPanel(ToolAction[] actions, ToolAction[] actions2, ToolAction[] actions3) {
        final int GAP2 = 2;
        JPanel panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions.length; i++) {
            panel.add(actions[i].createButton());
        }
        JPanel panel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions2.length; i++) {
            panel2.add(actions2[i].createButton());
        }
        JPanel panel3 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions3.length; i++) {
            panel3.add(actions3[i].createButton());
        }

        JPanel parentPanel = OrbitComponents.createPanel(new VerticalLayout());
        parentPanel.add(panel, VerticalLayout.place(0, true));
        parentPanel.add(panel2, VerticalLayout.place(0, true));
        parentPanel.add(panel3, VerticalLayout.place(0, true));
        return parentPanel;
    }

    /**
     * Two rows of export buttons from the manager, then the export table in a 150 by 120 pixel
     * scroll pane.
     */
    private JPanel createExportSidebar(ToolAction[] actions, ToolAction[] actions2) {
        JPanel panel;
        final int GAP2 = 2;

        panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions.length; i++) {
            panel.add(actions[i].createButton());
        }
        JPanel panel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions2.length; i++) {
            panel2.add(actions2[i].createButton());
        }
        // The base model wraps the manager's export measurement; the sorted model on top is what
        // the table shows, so view rows must be mapped back.
        exportTableModel = new ExportTableModel(measureManager.getExportMeasurement());
        sortedTableModel = new SortedTableModel(exportTableModel);
        exportTable = OrbitComponents.createTable(sortedTableModel);

        sortedTableModel.setTable(exportTable);

        // Mouse and key release on the table send the selected row to the manager.
        exportTable.addMouseListener(this);
        exportTable.addKeyListener(this);
        // Single selection: the manager tracks one selected export object.
        exportTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        exportTableModel.setWidthTable(exportTable);

        JScrollPane scrollPane2 = OrbitComponents.createScrollPane(exportTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredHeight(scrollPane2, 120);
        Components.setPreferredWidth(scrollPane2, 150);

        JPanel sidebarPanel = OrbitLookAndFeel.createSideBarPanel();
        sidebarPanel.add(panel, VerticalLayout.place(0, true));
        sidebarPanel.add(panel2, VerticalLayout.place(0, true));
        sidebarPanel.add(scrollPane2, VerticalLayout.place(0, true));
        return sidebarPanel;
    }

    private void refreshTableModels() {
        // Both models fire, the base first and then the sorted one, so the view reflects the
        // manager's current list.
        exportTableModel.fireTableDataChanged();
        sortedTableModel.fireTableDataChanged();
    }

    @Override
    public final void refreshExportTable() {
        refreshTableModels();
        ExportObject eo;
        // After the refresh, the manager's selected export object, if any, is selected in the
        // table again.
        eo = measureManager.getSelectedExportObject();

        if (eo != null) {
            ArrayList<ExportObject> exportObjectList = exportTableModel.getData();
            for (int i = 0; i < exportObjectList.size(); i++) {

                ExportObject line;
                line = exportObjectList.get(i);
                // Export objects are matched by id. Example: the selected object at base row 3
                // that the sort shows in row 0 gives i = 3 and i2 = 0, so view row 0 is selected
                // and scrolled into view.
                if (line.getId() == eo.getId()) {
                    int i2 = sortedTableModel.getSortedRowIndex(i);

                    exportTable.setRowSelectionInterval(i2, i2);
                    exportTable.revalidate();
                    exportTable.repaint();
                    exportTable.scrollRectToVisible(new Rectangle(exportTable.getCellRect(i2, 0, true)));
                    // Stops at the first match.
                    return;

                }
            }
        }
        // No selected object or no match: the table is only redrawn.
        exportTable.revalidate();
        exportTable.repaint();

    }

    @Override
    public final void refreshLinearReferencing() {
        ItemHolder selectedItem;
        // A null selection, as in an empty box, and the placeholder both clear the dataset;
        // otherwise the item's object is passed on.
        selectedItem = (ItemHolder) dataSetComboBox.getSelectedItem();
        if (selectedItem == null) {
            measureManager.setLinearReferenceDataSet(null, null);
        } else {
            Object o = selectedItem.getObject();
            if (o == null) {
                measureManager.setLinearReferenceDataSet(null, null);
            } else {
                measureManager.setLinearReferenceDataSet((DataSet) o, null);
            }
        }


        // Clip controls and the active function follow the new reference line.
        setClipControlsEnabled();
        checkReferenceLine();
    }

    
    /**
     * Returns the panel containing all the measure buttons.
     *
     * @param j the measure mode (1, 5, 6 or 7); any other value gives an empty panel
     * @return The panel containing all the buttons
     */
    @Override
    public final JPanel getPanelWithMeasureButtons(int j, ActionListener al, KeyboardManager kbdManager,
                                                   ToolAction mt) {
        JPanel mp;
        JPanel jBp;
        JPanel hp2;
        JButton jbTemp;
        JPanel buttonPanelWC;
        // Point group: the first row holds the point functions and the circle center, the second
        // the one-click object functions, with mt's button at the end when given.
        if (j == 1) {
            mp = OrbitComponents.createPanel(new HorizontalLayout());
            jBp = OrbitComponents.createPanel(new HorizontalLayout());

            // getMeasureButton builds a new button wired to al and kbdManager, separate from the
            // sidebar buttons but made from the same actions.
            jbTemp = MeasureComponents.getMeasureButton(pointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePoint.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(0));
            
            // the other buttons
            jbTemp = MeasureComponents.getMeasureButton(pointHeightAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointHeight.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(pointDropAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointDrop.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(pointToPlaneAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointToPlane.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(pointDropPlaneAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointDropPlane.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp =  MeasureComponents.getMeasureButton(circle3PointsFreePlaneCenterAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsFreePlaneCenter.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));    
 
            jbTemp = MeasureComponents.getMeasureButton(poleAttachment1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePoleAttachment1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(0));
            
            jbTemp = MeasureComponents.getMeasureButton(pole1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePole1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
                        
            jbTemp = MeasureComponents.getMeasureButton(trafficSign1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureTrafficSign1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
                        
            jbTemp = MeasureComponents.getMeasureButton(tree1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureTree1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            // mt is optional; its button is sized like the measure buttons.
            if (mt != null ) {
                //MeasureToolPanel
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);

                jBp.add(jbTemp, HorizontalLayout.place(5));
            }


            //First buttons panel
            hp2 = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            hp2.add(mp);

            //Second buttons panel
            buttonPanelWC = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelWC.add(jBp);

            //main panel combining both buttons panel
            JPanel mainButtonsPanel = OrbitComponents.createPanel(new BorderLayout());
            // The first row goes NORTH and the second CENTER of a BorderLayout.
            mainButtonsPanel.add(hp2, BorderLayout.NORTH);
            mainButtonsPanel.add(buttonPanelWC, BorderLayout.CENTER);
            return mainButtonsPanel;

        } else if(j == 5){
            // Distance group in three rows: distance functions; lines, ridges, rails, road marks,
            // arc, fence and breakline; then curves, with mt's button last.
            mp = OrbitComponents.createPanel(new HorizontalLayout());
            jBp = OrbitComponents.createPanel(new HorizontalLayout());
            JPanel jCp = OrbitComponents.createPanel(new HorizontalLayout());

            jbTemp = MeasureComponents.getMeasureButton(distanceLineAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceLine.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(0));
            
            jbTemp = MeasureComponents.getMeasureButton(distanceBaseAction, al,kbdManager);
            jbTemp.setToolTipText(MeasureDistanceBase.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(distanceTriAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceTri.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(distanceVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceVertical.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));   
            
            jbTemp = MeasureComponents.getMeasureButton(distanceHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceHorizontal.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(perpendicularAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePerpendicular.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(distanceReflineAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceRefline.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));            
            
            jbTemp = MeasureComponents.getMeasureButton(polylineAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePolyline.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(0));
            
            jbTemp = MeasureComponents.getMeasureButton(ridge1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRidge1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));             
            
            jbTemp = MeasureComponents.getMeasureButton(multipleRidgeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureMultipleRidge.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));                       
            
            jbTemp = MeasureComponents.getMeasureButton(rail3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRail3Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));                           

            jbTemp = MeasureComponents.getMeasureButton(roadMark2PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRoadMark2Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));   
            
            jbTemp = MeasureComponents.getMeasureButton(roadMark3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRoadMark3Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(arc3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArc3Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
                     

            jbTemp = MeasureComponents.getMeasureButton(fence1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureFence1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(breakline1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBreakline1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curve3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve3Points.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(curve4PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve4Points.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curve1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve1Point.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curve2PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve2Points.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curveFreeVaryingSpacingAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurveFreeVaryingSpacing.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
           
            jbTemp = MeasureComponents.getMeasureButton(curveFreeFixedSpacingAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurveFreeFixedSpacing.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            if (mt != null ) {
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);
                jCp.add(jbTemp, HorizontalLayout.place(5));
            }
            
            //First buttons panel
            hp2 = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            hp2.add(mp);

            //Second buttons panel
            buttonPanelWC = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelWC.add(jBp);

            //Third buttons panel
            JPanel buttonPanelContours = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelContours.add(jCp);
            
            //main panel combining all three buttons panels
            JPanel mainButtonsPanel = OrbitComponents.createPanel(new BorderLayout());
            // Three rows: NORTH, CENTER and SOUTH.
            mainButtonsPanel.add(hp2, BorderLayout.NORTH);
            mainButtonsPanel.add(buttonPanelWC, BorderLayout.CENTER);
            mainButtonsPanel.add(buttonPanelContours, BorderLayout.SOUTH);
            return mainButtonsPanel;
        } else if (j == 6){
            // Area group: area functions in the first row, circle functions in the second.
            mp = OrbitComponents.createPanel(new HorizontalLayout());
            jBp = OrbitComponents.createPanel(new HorizontalLayout());

            jbTemp = MeasureComponents.getMeasureButton(areaFreeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureAreaFree.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(area3PointsFreeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea3PointsFree.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(area2PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea2PointsVertical.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(area3PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea3PointsVertical.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(area3PointsHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea3PointsHorizontal.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(circle3PointsFreePlaneAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsFreePlane.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(circle2PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle2PointsVertical.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(circle3PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsVertical.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(circle2PointsHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle2PointsHorizontal.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(circle3PointsHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsHorizontal.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            //Add the toolpanel when exists
            if (mt != null ) {
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);

                jBp.add(jbTemp, HorizontalLayout.place(5));
            }
            
            //First buttons panel
            hp2 = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            hp2.add(mp);

            //Second buttons panel
            buttonPanelWC = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelWC.add(jBp);

            //main panel combining both buttons panel
            JPanel mainButtonsPanel = OrbitComponents.createPanel(new BorderLayout());
            mainButtonsPanel.add(hp2, BorderLayout.NORTH);
            mainButtonsPanel.add(buttonPanelWC, BorderLayout.CENTER);            
            return mainButtonsPanel;
        
        } else if (j == 7) {
            // Box group in a single row, with mt's button last.
            JPanel bp = OrbitComponents.createPanel(new HorizontalLayout());
            jbTemp = MeasureComponents.getMeasureButton(box4PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox4Points.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(box3PointsZRangeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox3PointsZRange.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(box3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox3Points.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(boxAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(boxWithGroundAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBoxWithGround.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(box2PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox2Points.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(box1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox1Point.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(box1PointZRangeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox1PointZRange.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));    
            
            if (mt != null ) {
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);
                bp.add(jbTemp, HorizontalLayout.place(5));
               
            }
            return bp;
        } else {
            // Any other j gives a new empty panel rather than null.
            return OrbitComponents.createPanel(new HorizontalLayout());
        }
    }

    private void refreshPanels() {
        // Both panels are emptied and rebuilt from the current action arrays, so changes to
        // firstButtonPanel, secondButtonPanel or the second-panel actions show up.
        measurePanel.removeAll();
        buttonsPanel.removeAll();

        ToolAction[] primary = getPrimaryActions();
        ToolAction[] firstToolbar = getFirstPanelActions();
        ToolAction[] secondToolbar = getSecondPanelActions();

        JPanel configPanel = createToolbarPanel(primary, firstToolbar, secondToolbar);
        measurePanel.add(configPanel, VerticalLayout.place(0));

        // No edit feature, no object buttons.
        if (editFeature != null) {
            buttonsPanel.add(editFeature.getButtons(), VerticalLayout.place(0));
        }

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
        // Then the export actions, the measure actions and the edit feature buttons are refreshed
        // in turn.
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

    private void resetModeFlags() {
        // Clears all seven section flags; callers set at most one afterwards, which keeps a single
        // section expanded.
        pointActive = false;
        distanceActive = false;
        lineActive = false;
        catenaryActive = false;
        areaActive = false;
        circleActive = false;
        boxActive = false;
    }

    private void hideModePanels() {
        // Hides the seven section bodies; the header rows stay, so a section can be reopened.
        distanceToolsPanel.setVisible(false);
        distancePanel.setVisible(false);
        catenaryToolsPanel.setVisible(false);
        areaToolsPanel.setVisible(false);
        areaPanel.setVisible(false);
        boxToolsPanel.setVisible(false);
        boxPanel.setVisible(false);
    }

    private void showModePanels() {
        // Arrows are updated first; each flag shows the body that refreshButtonsPanels placed
        // under its header.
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
        // busy follows value; while true, updateButtonStates keeps only the running function's
        // action enabled and actionPerformed ignores measure actions.
        busy = value;
        if (busy) {
            // The section of the manager's current type is expanded and all others collapsed; an
            // unknown type leaves all collapsed. When value is false the sections stay as they
            // are.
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
        // Info and enabled states are refreshed in both cases.
        setInfoPanel();
        updateButtonStates();
    }

    @Override
    public final void setMeasureFunctionActivated(boolean isActive) {
        Message.printDebug("MeasureControlPanel", "setMeasureFunctionActivated");
        // Unlike setOneMeasureFunctionActivated, busy is cleared whatever isActive says, so all
        // measure actions become available again, subject to their conditions.
        busy = false;
        if (isActive) {
            // Only an active function expands its section; false leaves the sections unchanged.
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
        // All seven areas are cleared first, so leaving a button or switching sections leaves no
        // stale text.
        descriptionArea.setText("");
        commentArea.setText("");
        catenaryDescriptionArea.setText("");
        areaDescriptionArea.setText("");
        areaTextArea.setText("");
        boxDescriptionArea.setText("");
        boxTextArea.setText("");
        // Only the first expanded flag found is used; with no section expanded nothing is written.
        // The text is the button's action command, its draw class title, coloured after the
        // button.
        if (button != null) {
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


    @Override
    public final void setInfoPanel() {
        // Cleared first; a type outside the seven known ones leaves it empty.
        infoText.setText("");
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


        recentPanel.removeAll();
        {
            // Recent functions are command strings, the same ones given to the actions at
            // creation.
            final String[] array = measureManager.getRecentMeasureFunctions();
            // An empty list gets a 25-pixel blank label, so the row keeps its height.
            if (array.length == 0) {
                final JLabel l = OrbitComponents.createLabel(" ");
                Components.setPreferredHeight(l, 25);
                recentPanel.add(l);
            } else {
                // one button per recently used measure function
                for (final String item : array) {
                    // Each recent command is matched against the actions' commands and a new
                    // button is made from the matching action; commands without a branch here,
                    // such as the polyline or ridge ones, give no button.
                    if (pointAction.getCommand().equals(item)) {
                        b = pointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (pointHeightAction.getCommand().equals(item)) {
                        b = pointHeightAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    } else if (distanceReflineAction.getCommand().equals(item)) {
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
                    else if (distanceVerticalWithGroundAction.getCommand().equals(item)) {
                        b = distanceVerticalWithGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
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
                    else if (circle3PointsFreePlaneCenterAction.getCommand().equals(item)) {
                        b = circle3PointsFreePlaneCenterAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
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
                    else if (curveHorizontalAction.getCommand().equals(item)) {
                        b = curveHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curveFreeVaryingSpacingAction.getCommand().equals(item)) {
                        b = curveFreeVaryingSpacingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (curveFreeFixedSpacingAction.getCommand().equals(item)) {
                        b = curveFreeFixedSpacingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (pole1PointAction.getCommand().equals(item)) {
                        b = pole1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (tree1PointAction.getCommand().equals(item)) {
                        b = tree1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (lightCone1PointAction.getCommand().equals(item)) {
                        b = lightCone1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (angle2LinesAction.getCommand().equals(item)) {
                        b = angle2LinesAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (angle3PointsAction.getCommand().equals(item)) {
                        b = angle3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box1PointAction.getCommand().equals(item)) {
                        b = box1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box2PointsAction.getCommand().equals(item)) {
                        b = box2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box3PointsAction.getCommand().equals(item)) {
                        b = box3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box4PointsAction.getCommand().equals(item)) {
                        b = box4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box1PointZRangeAction.getCommand().equals(item)) {
                        b = box1PointZRangeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (box3PointsZRangeAction.getCommand().equals(item)) {
                        b = box3PointsZRangeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else if (antenna1PointAction.getCommand().equals(item)) {
                        b = antenna1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
                    }
                    else {
                        b = null;
                    }
                    if (b != null) {
                       // Hidden buttons are skipped. The current mode gets a highlighted border:
                       // with mode 7 and recent commands "7" and "1", only the distance-line
                       // button is marked.
                       if (b.isVisible()) {
                            final boolean sel = item.equals("" + measureManager.getMode());
                            MeasureComponents.setBorderColor(b, sel);
                            recentPanel.add(b);
                        }

                    }
                }
            }
            recentPanel.revalidate();
            recentPanel.repaint();
        }
        {
            // The description panel gets the manager's info properties for any of the seven types,
            // with this panel passed in, and a default panel otherwise.
            descriptionPanel.removeAll();
            JPanel infoPanel;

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
            descriptionPanel.revalidate();
            descriptionPanel.repaint();
        }
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (cancelButton == e.getSource()) {
            // Cancel and stop only post requests to the monitor handed out by
            // getCancelStopProgressMonitor.
            progressBar.getMonitor().requestCancel();
        } else if (stopButton == e.getSource()) {
            progressBar.getMonitor().requestStop();
        } else if (clipDownButton == e.getSource()) {
            // Down negates the field value: with 1.5 in the field, down sends -1.5 and up sends
            // 1.5 to setClipBox.
            measureManager.setClipBox(-clipBoxField.getDouble());
        } else if (clipUpButton == e.getSource()) {
            measureManager.setClipBox(clipBoxField.getDouble());
        }
    }

    private void deactivateMeasure() {
        // Despite the name, this only re-docks: busy2 false makes arrangePanels move the subpanels
        // back into contentPanel and hide the dialog.
        busy2 = false;
        arrangePanels();
    }

    public final void actionPerformed(final ToolAction action) {
        // The three primary actions check their own enabled state first, so a call for a disabled
        // one does nothing.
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
            // Clear: the edit feature is cleared, the manager stopped, and the panel told the
            // function is inactive, which clears busy.
            if (editFeature != null) {
                editFeature.clear();
            }
            measureManager.stop();
            setMeasureFunctionActivated(false);
        } else if (activateAction == action) {
            // Detach sets busy2 before arranging, so arrangePanels takes the floating branch.
            busy2 = true;
            arrangePanels();
        } else if (clearAction == action) {
            deactivateMeasure();
        } else if (!busy) {
            if (action.isEnabled()) {
                final String act = action.getCommand();
                measureManager.activatedMeasureControl(act, true, true);
                measureManager.addRecentMeasureFunction(act);
                setInfoPanel();
            }
        }
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {

    }

    @Override
    public final void mouseEntered(final MouseEvent e) {

    }

    @Override
    public final void mouseExited(final MouseEvent e) {
        // Leaving any JButton that reports here clears the hover text and its border highlight.
        final Object source = e.getSource();
        if (source instanceof JButton) {
            JButton button = (JButton) source;
            setButtonText(null);
            MeasureComponents.setBorderColor(button, false);

        }
    }

    @Override
    public final void mousePressed(final MouseEvent event) {
        final Object source;
        // Each header is two labels, arrow and text, and both toggle the same section.
        if ((source = event.getSource()) == this.firstToggleLabel || source == this.firstToggleLabelAlt) {
            // Pressing the expanded section's header collapses all; any other header collapses all
            // and then expands its own. Example: with distance open, pressing Area hides
            // distancePanel and shows areaPanel.
            if (this.pointActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.pointActive = true;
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
        else if (source == this.lineArrowLabel || source == this.lineLabel) {
            if (this.lineActive) {
                this.resetModeFlags();
                this.hideModePanels();
                this.updateArrowIcons();
            }
            else {
                this.resetModeFlags();
                this.hideModePanels();
                this.lineActive = true;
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
        // The viewers are repainted after every press that reaches this listener, including
        // presses on measure buttons, which match no branch.
        this.measureManager.repaintAllViewers(false, false);
    }

    @Override
    public final void mouseReleased(final MouseEvent event) {
        // Release on the export table maps the selected view row to a model row and makes that
        // export object the manager's selection; export actions follow it.
        if (event.getSource() == this.exportTable) {
            final ExportObject exportObject = this.exportTableModel.getExportObject(this.getSelectedModelRow());
            this.measureManager.setSelectedExportObject(exportObject);
            this.measureManager.enabledExportActions();
        }
        else {
            // Elsewhere, a released text field is selected and its text copied, but only while
            // single-result copying is allowed.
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
        // Hovering shows the button's command in the expanded section's text area and highlights
        // its border; mouseExited undoes both.
        if ((source = event.getSource()) instanceof JButton) {
            final JButton button = (JButton)source;
            this.setButtonText(button);
            MeasureComponents.setBorderColor(button, true);
        }
    }

    @Override
    public final void preferencesChanged(final boolean showHover, final int minSize, final int maxSize, final double clusterGapSize, final int minPointCount, final double minCursorDistance, final double transparency, final boolean showUsedPoints, final boolean showSearchRadius, final boolean showPlaneInclination, final boolean showPointDeviation, final int measureTechnique, final boolean measureSnapToRidgeOrCorner) {
        // This overload only uses the measure technique, for the label; the hover settings are
        // ignored here.
        this.updateMeasureLabel(measureTechnique);
    }

    @Override
    public final void preferencesChanged(final boolean linearReferencing, final double fixedDistanceLength, final boolean centerZRange, final double boxSizeCenterZRange, final boolean catenaryStraightLine, final boolean automaticallyCopyToFeature, final boolean copyMultipleParts, final boolean limitToPointCloudSelection, final boolean focusToFurthestEnd, final int measureTechnique) {
        // Each option is compared with the stored or the manager's value and applied only when it
        // differs, so a repeated notification with the same values does nothing.
        if (linearReferencing != this.linearReferencing) {
            this.linearReferencing = linearReferencing;
            Message.print("MeasureControlPanel", "Change parameter 'measure linear referencing' : " + this.linearReferencing);
            // Refilling may fire selection events that reach refreshLinearReferencing; the
            // explicit reset below leaves the dataset null in either case.
            this.fillLinearReferenceComboBox();
            this.measureManager.setLinearReferenceDataSet(null, null);
            final MeasureControlPanel measureControlPanel = this;
            measureControlPanel.linearReferencePanel2.removeAll();
            // The dataset combo and the clip controls are shown only while linear referencing is
            // on.
            if (measureControlPanel.linearReferencing) {
                measureControlPanel.linearReferencePanel2.add(measureControlPanel.dataSetComboBox, VerticalLayout.place(0));
                measureControlPanel.linearReferencePanel2.add(measureControlPanel.clipControlPanel, VerticalLayout.place(2));
            }
            measureControlPanel.linearReferencePanel2.revalidate();
            measureControlPanel.linearReferencePanel2.repaint();
            // Clip controls and the active function follow the cleared reference line.
            this.setClipControlsEnabled();
            this.checkReferenceLine();
        }
        // The manager is told the options changed; it reads the length back through
        // getFixedDistanceLength.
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
        // These five options are compared with the manager's own getters, not with fields of this
        // panel.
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
        // Stored first, so getMeasureTechnique returns the new technique while the cursor position
        // calculator is recomputed and the measuring reset.
        if (measureTechnique != this.measureTechnique) {
            this.measureTechnique = measureTechnique;
            Message.print("MeasureControlPanel", "Change parameter 'measure technique' : " + this.measureTechnique);
            this.measureManager.setCursorPositionCalculator();
            this.setInfoPanel();
            final MeasureControlPanel measureControlPanel2 = this;
            measureControlPanel2.measureManager.reset(false, -1);
            // A semi-automated function is also cleared when the new technique uses an
            // intersection, matching updateButtonStates, which gates many functions on the
            // technique using none.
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
        // The bar goes through ManageProjectUtils.finishedAnalyzing; then b shows the progress
        // panel in place of the results toolbar, b2 shows the bar itself, and with the panel
        // visible updateButtonStates disables every measure action.
        ManageProjectUtils.finishedAnalyzing(this.progressBar);
        this.progressPanel.setVisible(b);
        this.measurePanel.setVisible(!b);
        this.progressBar.getComponent().setVisible(b2);
        this.updateButtonStates();
    }

    @Override
    public final void showWarningLimitToPointCloudSelection() {
        // Two localized lines joined by a newline, shown with no parent component.
        final String language = Settings.getLanguage("core_uif.measure.function.measurement.title", "Measure");
        MessageDialog.showWarningDialog(null, Settings.getLanguage("core_uif.measure.function.measurement.message1", "Unable to create a viewer measurement.") + "\n" + Settings.getLanguage("core_uif.measure.function.measurement.message4", "Limit to point cloud selection is enabled."), language);
    }

    @Override
    public final int getMeasureTechnique() {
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
        // Closing the floating dialog re-docks the panel, so the controls return to the docked
        // content.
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
        // 2 is ItemEvent.DESELECTED. A selection change fires a deselect for the old item and a
        // select for the new one; only the select is handled.
        if (itemEvent.getStateChange() == 2) {
            return;
        }
        if (itemEvent.getSource() == this.crsComboBox) {
            final ItemHolder itemHolder;
            final String s;
            // The placeholder's null object clears the display CRS and a code string sets it; the
            // info panel is then redrawn.
            if ((s = (String)(itemHolder = (ItemHolder)this.crsComboBox.getSelectedItem()).getObject()) == null) {
                this.measureManager.setDisplayCRS(null);
            }
            else {
                this.measureManager.setDisplayCRS(s);
            }
            this.setInfoPanel();
        }
        else if (itemEvent.getSource() == this.dataSetComboBox) {
            // Skipped while changedItems refills and reselects, since that method settles the
            // manager itself.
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
        // Keyboard moves in the export table update the manager's selection just as a mouse
        // release does.
        if (keyEvent.getSource() == this.exportTable) {
            final ExportObject exportObject = this.exportTableModel.getExportObject(this.getSelectedModelRow());
            this.measureManager.setSelectedExportObject(exportObject);
            this.measureManager.enabledExportActions();
            // With no row selected the models fire again and the table is redrawn.
            if (exportObject == null) {
                this.refreshTableModels();
                this.exportTable.revalidate();
                this.exportTable.repaint();
            }
        }
    }

    /**
     * Maps the selected view row of the export table to its row in the base model.
     */
    private int getSelectedModelRow() {
        // -1, with no row selected, is returned unchanged.
        return this.sortedTableModel.getUnsortedRowIndex(this.exportTable.getSelectedRow());
    }

    @Override
    public final void keyTyped(final KeyEvent keyEvent) {
    }

    @Override
    public final void changedItem(final DataSetList list, final int n, final DataSetListItem dataSetListItem) {
    }

    @Override
    public final void changedItems(final DataSetList list) {
        // Only acts while linear referencing is on.
        I_DataSet dataSet = null;
        if (this.linearReferencing) {
            // enabled blocks itemStateChanged during the refill and reselection below.
            this.enabled = true;
            final ItemHolder itemHolder;
            // The current dataset is remembered; it is null when the placeholder or nothing is
            // selected.
            if ((itemHolder = (ItemHolder)this.dataSetComboBox.getSelectedItem()) != null) {
                dataSet = (I_DataSet)itemHolder.getObject();
            }
            this.fillLinearReferenceComboBox();
            int i = 0;
            int n = 0;
            // The old dataset is searched by identity among the new items. Example: with A
            // selected and A now at index 2, index 2 is reselected and the manager keeps A; with
            // the placeholder selected, its null object matches index 0.
            while (i < this.dataSetComboBox.getItemCount()) {
                final ItemHolder itemHolder2 = this.dataSetComboBox.getItemAt(i);
                if ((I_DataSet)itemHolder2.getObject() == dataSet) {
                    this.dataSetComboBox.setSelectedIndex(i);
                    n = 1;
                    break;
                }
                ++i;
            }
            // The old dataset is gone: the manager's dataset is cleared and the reference-line
            // checks run again.
            if (n == 0) {
                this.measureManager.setLinearReferenceDataSet(null, null);
                this.setClipControlsEnabled();
                this.checkReferenceLine();
            }
            // Item events reach refreshLinearReferencing again from here on.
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
            // The step is applied once, when the drag ends; during the drag getValueIsAdjusting is
            // true and only the label changes.
            if (!measureControlPanel.adjustingClipBox && !measureControlPanel.clipSlider.getValueIsAdjusting()) {
                measureControlPanel.measureManager.setClipBox(measureControlPanel.clipSlider.getValue());
                measureControlPanel.adjustingClipBox = true;
                // Snapping back to 0 fires another change event; adjustingClipBox makes that
                // nested call skip setClipBox. Example: releasing at 3 sends setClipBox(3), then
                // the slider returns to 0.
                measureControlPanel.clipSlider.setValue(0);
                measureControlPanel.adjustingClipBox = false;
            }
            // Runs for every change, so the label reads "3 m" during a drag to 3 and "0 m" after
            // release.
            this.clipValueLabel.setText(this.clipSlider.getValue() + " m");
        }
    }
}
