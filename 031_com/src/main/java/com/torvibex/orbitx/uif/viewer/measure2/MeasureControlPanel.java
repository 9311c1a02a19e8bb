package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportTableModel;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.component.ONumericTextField;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

/**
 * Final, so no subclass can override the listener callbacks. It implements the Swing action, item,
 * key, mouse, mouse motion, window and change listeners, plus the data set list, measure panel,
 * hover preference and tool action listener interfaces, so one instance can be registered as the
 * handler for all of them. The unqualified ChangeListener in this list is the Swing one imported
 * from javax.swing.event. The two preference listeners must stay qualified with Hover3DPreferences
 * to keep the names apart.
 */
public final class MeasureControlPanel implements DataSetList.Listener , MeasurePanelListener , Hover3DPreferences.ChangeListener,
        Hover3DPreferences.ChangeListener2,
        ToolAction.Listener, ActionListener, ItemListener, KeyListener,
        MouseListener, MouseMotionListener, WindowListener, ChangeListener {

    /**
     * Every object field here starts null and stays null until it is assigned, so a callback that
     * runs before then sees null.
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

    private ToolAction activateAction;
    private ToolAction clearAction;
    private boolean busy2;

    private ToolProgressBar progressBar;
    private JButton cancelButton;
    private JButton stopButton;
    private JPanel progressPanel;
    private ToolAction restartAction;




    private ToolAction areaAction;

    private ToolAction clearAction2;

    private ToolAction areaAction2;
    private ToolAction clearAction3;
    private boolean copyToClipboardSingle;

    private boolean flagQ;
    private boolean flagR;

    private JLabel infoLabel;
    /**
     * The element type is ItemHolder, so anything added must be wrapped in one; the compiler
     * rejects other item types.
     */
    private JComboBox<ItemHolder> crsComboBox;

    private JPanel linearReferencePanel2;
    /**
     * As with the coordinate system box, entries must be ItemHolder instances.
     */
    private JComboBox<ItemHolder> dataSetComboBox;

    private boolean enabled;


    private JLabel clipLabel;
    private JSlider clipSlider;
    private JLabel clipValueLabel;
    private JButton clipDownButton;
    private JButton clipUpButton;
    private ONumericTextField clipBoxField;
    private JPanel clipControlPanel;
    private boolean adjustingClipBox;

    private EditFeature editFeature;
    private boolean flagG;

    /**
     * These mode flags default to false, so no measurement type is active until one of them is
     * set.
     */
    private boolean distanceActive;
    private boolean flagI;
    private boolean catenaryActive;
    private boolean areaActive;
    private boolean circleActive;
    private boolean boxActive;

    private JLabel firstToggleLabel;
    private JLabel distanceArrowLabel;
    private JLabel infoLabelP;
    private JLabel catenaryArrowLabel;
    private JLabel areaArrowLabel;
    private JLabel circleArrowLabel;
    private JLabel boxArrowLabel;
    private JLabel infoLabelU;
    private JLabel firstToggleLabelAlt;
    private JLabel distanceLabel;
    private JLabel infoLabelX;
    private JLabel catenaryLabel;
    private JLabel areaLabel;
    private JLabel circleLabel;
    private JLabel boxLabel;

    private ToolAction measureFunctionAc;

    private ToolAction measureFunctionAd;
    private ToolAction measureFunctionAe;
    private ToolAction measureFunctionAf;

    private ToolAction measureFunctionAg;
    private ToolAction distanceReflineAction;
    private ToolAction distanceLineAction;
    private ToolAction distanceBaseAction;
    private ToolAction distanceTriAction;

    private ToolAction measureFunctionAl;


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
    private ToolAction measureFunctionAz;




    private ToolAction distanceVerticalGroundAction;

    private ToolAction area3PointsVerticalGroundAction;

    private ToolAction area4PointsHorizontalGroundAction;

    private ToolAction areaFreeHorizontalGroundAction;



    private ToolAction measureFunctionAE;
    private ToolAction measureFunctionAF;
    private ToolAction measureFunctionAG;
    private ToolAction measureFunctionAH;
    private ToolAction measureFunctionAI;
    private ToolAction measureFunctionAJ;



    private ToolAction circle2PointsHorizontalAction;

    private ToolAction circle3PointsHorizontalAction;

    private ToolAction arc3PointsAction;

    private ToolAction fence1PointAction;

    private ToolAction fence2PointsAction;



    private ToolAction measureFunctionAP;
    private ToolAction measureFunctionAQ;

    private ToolAction breakline1PointAction;

    private ToolAction breakline2PointsAction;

    private ToolAction circle2PointsVerticalAction;

    private ToolAction circle3PointsVerticalAction;



    private ToolAction linearReference1PointAction;



    private ToolAction circle3PointsFreePlaneAction;
    private ToolAction measureFunctionAX;
    private ToolAction measureFunctionAY;

    private ToolAction circle3PointsFreePlaneCenterAction;


    private ToolAction measureFunctionBa;



    private ToolAction crosswalk2PointsAction;

    private ToolAction guardrail1PointAction;



    private ToolAction area3PointsFreeAction;


    private ToolAction measureFunctionBe;


    private ToolAction measureFunctionBf;

    private ToolAction curveHorizontalAction;

    private ToolAction curveFreeVaryingAction;

    private ToolAction curveFreeFixedAction;



    private ToolAction measureFunctionBj;
    private ToolAction measureFunctionBk;


    private ToolAction measureFunctionBl;
    private ToolAction measureFunctionBm;


    private ToolAction lightCone1PointAction;


    private ToolAction measureFunctionBo;


    private ToolAction angle2LinesAction;

    private ToolAction angle3PointsAction;


    private ToolAction box1PointTool;
    private ToolAction measureFunctionBs;

    private ToolAction box2PointsTool;

    private ToolAction box3PointsTool;

    private ToolAction box4PointsTool;

    private ToolAction box1PointZRangeTool;


    private ToolAction box3PointsZRangeTool;

    private ToolAction antenna1PointAction;

    private ToolAction measureFunctionBz;

    private ToolAction measureFunctionBA;

    private ToolAction measureFunctionBB;

    private ToolAction measureFunctionBC;
    private ToolAction measureFunctionBD;
    private JButton buttonBE;
    private JButton buttonBF;
    private JButton buttonBG;
    private JButton buttonBH;
    private JButton buttonBI;
    private JButton buttonBJ;
    private JButton buttonBK;
    private JButton buttonBL;
    private JButton buttonBM;
    private JButton buttonBN;
    private JButton buttonBO;
    private JButton area3PointsHorizontalButton;

    private JButton area3PointsVerticalButton;

    private JButton area2PointsVerticalButton;

    private JButton areaFreeButton;

    private JButton boxButton;

    private JButton boxWithGroundButton;
    private JButton buttonBV;
    private JButton buttonBW;
    private JButton buttonBX;
    private JButton buttonBY;
    private JButton buttonBZ;
    private JButton buttonCa;
    private JButton buttonCb;
    private JButton buttonCc;

    private JButton area3PointsVerticalGroundButton;

    private JButton area4PointsHorizontalGroundButton;

    private JButton areaFreeHorizontalGroundButton;
    private JButton buttonCg;
    private JButton buttonCh;
    private JButton buttonCi;
    private JButton buttonCj;
    private JButton buttonCk;
    private JButton buttonCl;
    private JButton buttonCm;
    private JButton buttonCn;

    private JButton arc3PointsButton;
    private JButton buttonCp;
    private JButton buttonCq;
    private JButton buttonCr;
    private JButton buttonCs;

    private JButton breakline1PointButton;

    private JButton breakline2PointsButton;
    private JButton buttonCv;
    private JButton buttonCw;
    private JButton buttonCx;
    private JButton buttonCy;
    private JButton buttonCz;
    private JButton buttonCA;
    private JButton buttonCB;
    private JButton buttonCC;
    private JButton buttonCD;
    private JButton buttonCE;
    private JButton area3PointsFreeButton;
    private JButton buttonCG;
    private JButton buttonCH;
    private JButton buttonCI;
    private JButton buttonCJ;
    private JButton buttonCK;
    private JButton buttonCL;
    private JButton buttonCM;
    private JButton buttonCN;
    private JButton buttonCO;
    private JButton buttonCP;
    private JButton buttonCQ;
    private JButton angle2LinesButton;

    private JButton angle3PointsButton;
    private JButton buttonCT;
    private JButton buttonCU;
    private JButton buttonCV;
    private JButton buttonCW;
    private JButton buttonCX;
    private JButton buttonCY;
    private JButton buttonCZ;

    private JButton antenna1PointButton;
    private JButton buttonDb;
    private JButton buttonDc;
    private JButton buttonDd;
    private JButton buttonDe;
    private JButton buttonDf;
    private JPanel panelDg;
    private JPanel distanceRowPanel;
    private JPanel lineRowPanel;
    private JPanel catenaryRowPanel;
    private JPanel areaRowPanel;
    private JPanel circleRowPanel;
    private JPanel boxRowPanel;
    private JPanel panelDn;
    private JPanel distanceToolsPanel;
    private JPanel distancePanel;
    private JPanel catenaryToolsPanel;
    private JPanel areaToolsPanel;
    private JPanel areaPanel;
    private JPanel boxToolsPanel;
    private JPanel boxPanel;
    private JPanel panelDv;
    private JPanel panelDw;
    private JPanel panelDx;
    private JPanel panelDy;
    private JPanel panelDz;
    private JPanel panelDA;
    private JPanel panelDB;
    private JPanel panelDC;
    private JPanel panelDD;
    private JPanel panelDE;
    private JPanel panelDF;
    private JPanel panelDG;
    private JPanel panelDH;
    private JPanel panelDI;
    private JPanel panelDJ;
    private JPanel descriptionPanel;
    private JTextArea infoText;
    private JTextArea descriptionArea;
    private JTextArea commentArea;
    private JTextArea catenaryDescriptionArea;
    private JTextArea areaDescriptionArea;
    private JTextArea areaTextArea;
    private JTextArea boxDescriptionArea;
    private JTextArea boxTextArea;
    private JTable exportTable;
    private ExportTableModel exportTableModel;
    private SortedTableModel sortedTableModel;
    private JPanel componentPanel;
    private JPanel contentPanel;
    private JPanel panelDY;
    private JPanel measurePanel;
    private JPanel exportPanel;
    private JPanel buttonsPanel;
    private JPanel objectsPanel;
    private JPanel detachPanel;
    private JPanel linearReferencePanel;
    private JPanel debugPanel;
    private JPanel actionPanel;
    private JPanel measurementsSidebarPanel;
    private JPanel floatingPanel;
    private JDialog dialog;
    private boolean flagEk;
    /**
     * Defaults to 0.0 before any assignment, so a zero here cannot be told apart from a length
     * that was never set.
     */
    private double fixedDistanceLength;
    private boolean centerZRange;
    /**
     * Also defaults to 0.0, with the same ambiguity between zero and unset; centerZRange likewise
     * starts false.
     */
    private double boxSizeCenterZRange;
    /**
     * Holds 0 until assigned.
     */
    private int indexEo;
    private boolean flagEp;
    private boolean busy;
    private boolean disableAllMeasureButtons;

    private boolean flagEs;

}
