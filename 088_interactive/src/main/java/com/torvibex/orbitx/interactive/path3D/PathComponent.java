/*
 * Builds and drives a Swing panel through which a user produces a path dataset by drawing it,
 * selecting objects, importing a file or picking trajectory segments on a 2D or 3D map view. The
 * constructor sets up the button texts, buttons, choice panels and tool objects, all bound to one
 * ControlManager, then registers for workspace and object-list events. Each button press reaches
 * actionPerformed, which first stops whatever tool or path-controller mode is running, then starts
 * the chosen one, updates the button text and often informs the single path listener. The
 * drawOnlyLines flag picks one of two button families, and rebuildToolbar, updateButtonsEnabled
 * and updateChoicePanel each branch on it, on the active view and on whether a range-of-interest
 * component is present. Most buttons stay disabled until setPathDirectory gives an existing
 * directory.
 */
package com.torvibex.orbitx.interactive.path3D;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.model.PathPart;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn2DMap;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn2DMapOnlyLines;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn2DMapTrajectory;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn2DMapTrajectoryFast;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn3DMapTrajectory;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn3DMapTrajectoryFast;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.path.SelectPathOn2DMap;
import com.torvibex.orbitx.interactive.path3D.path.SelectPathOn2DMapOnlyLines;
import com.torvibex.orbitx.interactive.path3D.path.SelectPathOn3DMap;
import com.torvibex.orbitx.interactive.path3D.path.SelectPathOn3DMapOnlyLines;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Panel management for path
 */
public final class PathComponent implements ObjectListListener, WorkspaceElementListener, ActionListener {
    /**
     * Central collaborator, built in the constructor with this component as an argument; it
     * supplies the path controller, the 2D/3D view state, the viewport function managers, the
     * selected objects and the dataset list that almost every method here relies on.
     */
    private ControlManager controlManager;
    /**
     * Optional range-of-interest component. When it is null, the *Visible flags alone decide the
     * toolbar. When it is set, the draw and trajectory buttons also depend on its reference
     * option, the select, import and add-selection toggles are left out, and an add button is
     * chosen from the reference option instead.
     */
    private RangeOfInterestComponent rangeOfInterest;
    /**
     * Root panel handed out by getComponent; it holds buttonPanel above choicePanel, and both are
     * refilled in place rather than replaced, so the panel a caller embeds stays valid.
     */
    private JPanel mainPanel;
    /**
     * Client created and opened by this component, separate from the one controlManager offers. It
     * opens and closes the trajectory and point-cloud datasets, and getOrbitClient returns it when
     * the path dataset is not meant to appear in the dataset list. If create or open throws, the
     * error is only printed and construction goes on.
     */
    private I_OrbitClient orbitClient;
    /**
     * The visibility flags below are read only by rebuildToolbar: they decide which buttons are
     * placed on the toolbar, not whether those buttons are enabled, which updateButtonsEnabled
     * decides separately.
     */
    private boolean draw2DVisible;
    private boolean draw3DVisible;
    private boolean select2DVisible;
    private boolean select3DVisible;
    private boolean importVisible;
    /**
     * Despite the 2D in their names, trajectory2DVisible and trajectoryFast2DVisible also decide
     * whether the 3D trajectory buttons are placed while the 3D view is active.
     */
    private boolean trajectory2DVisible;
    private boolean trajectoryFast2DVisible;
    private boolean lengthProfileVisible;
    private boolean perpendicularVisible;
    private boolean addSelectionVisible;
    /**
     * Every constructor sets this to false; only refreshPanel and refreshComponent can turn on the
     * add-dataset button for the case without a range of interest.
     */
    private boolean addDatasetVisible;
    private boolean clearVisible;
    /**
     * Title passed to the warning and error dialogs raised by the add-selection and add-dataset
     * buttons.
     */
    private String dialogTitle;
    /**
     * Each toggle below has this object as its action listener; selecting one starts a drawing,
     * selecting or trajectory mode, and its text then switches from the start text to the stop
     * text held in the text fields.
     */
    private JToggleButton toggleDrawOn2DMap;
    private JToggleButton toggleDrawOn3DMap;
    private JToggleButton toggleSelectOn2DMap;
    private JToggleButton toggleSelectOn3DMap;
    private JToggleButton toggleImport;
    private JToggleButton toggleDrawTrajectory2DMap;
    private JToggleButton toggleDrawTrajectory2DMapFast;
    private JToggleButton toggleDrawTrajectory3DMap;
    private JToggleButton toggleDrawTrajectory3DMapFast;
    private JToggleButton toggleDrawLengthProfile;
    private JToggleButton toggleDrawPerpendicular;
    private JToggleButton toggleAddSelection;
    /**
     * The OnlyLines toggles replace the plain draw, select and import toggles on the toolbar
     * whenever drawOnlyLines is true.
     */
    private JToggleButton toggleDrawOn2DMapOnlyLines;
    private JToggleButton toggleDrawOn3DMapOnlyLines;
    private JToggleButton toggleSelectOn2DMapOnlyLines;
    private JToggleButton toggleSelectOn3DMapOnlyLines;
    private JToggleButton toggleImportLines;
    /**
     * Plain buttons that stand in for the trajectory toggles when useButtons is true; pressing one
     * calls doClick on the matching toggle, so the toggle logic in actionPerformed still runs
     * while the toggle itself is not shown.
     */
    private JButton buttonDrawTrajectory2DMap;
    private JButton buttonDrawTrajectory2DMapFast;
    private JButton buttonDrawTrajectory3DMap;
    private JButton buttonDrawTrajectory3DMapFast;
    /**
     * Chooses the plain trajectory buttons over the toggles in rebuildToolbar; changed through
     * setUsingButton, which rebuilds the toolbar at once.
     */
    private boolean useButtons;
    /**
     * The add-selection and add-dataset buttons act once per press and keep no selected state,
     * unlike toggleAddSelection.
     */
    private JButton buttonAddSelection;
    private JButton buttonAddDataset;
    /**
     * Clears the collected path; updateButtonsEnabled enables it only when the path file inside
     * pathDirectory exists.
     */
    private JButton buttonClear;
    /**
     * Choice panels, each created empty with a left inset of 5; updateChoicePanel puts at most one
     * of them into choicePanel, the one belonging to the first selected toggle it finds.
     */
    private JPanel panelDrawOn2DMap;
    private JPanel panelDrawOn3DMap;
    private JPanel panelSelectOn2DMap;
    private JPanel panelSelectOn3DMap;
    private JPanel panelImport;
    private JPanel panelDrawTrajectory2DMap;
    private JPanel panelDrawTrajectory2DMapFast;
    private JPanel panelDrawLengthProfile;
    private JPanel panelDrawPerpendicular;
    private JPanel panelAddSelection;
    /**
     * Toolbar row, emptied and refilled by rebuildToolbar each time the view, the flags or the
     * reference option change.
     */
    private JPanel buttonPanel;
    /**
     * Area under the toolbar that updateChoicePanel empties and refills after toggle states
     * change.
     */
    private JPanel choicePanel;
    /**
     * Hide flags set together by setNoChoicePanel; when one is true, the matching choice panel is
     * kept out of choicePanel even while its toggle is selected. The 3D trajectory toggles reuse
     * the two 2D trajectory hide flags.
     */
    private boolean hidePanelDrawOn2DMap;
    private boolean hidePanelDrawOn3DMap;
    private boolean hidePanelSelectOn2DMap;
    private boolean hidePanelSelectOn3DMap;
    private boolean hidePanelImport;
    private boolean hidePanelDrawTrajectory2DMap;
    private boolean hidePanelDrawTrajectory2DMapFast;
    private boolean hidePanelDrawLengthProfile;
    private boolean hidePanelDrawPerpendicular;
    private boolean hidePanelAddSelection;

    /**
     * Map tools, all created in the constructor from controlManager. deactivateTools polls each
     * for isActivated. If one constructor throws, the error is printed and that tool and those
     * created after it stay null.
     */
    private DrawPathOn2DMapTrajectory drawTrajectory2DTool;
    private DrawPathOn2DMapTrajectoryFast drawTrajectoryFast2DTool;
    private DrawPathOn2DMapOnlyLines drawOnlyLines2DTool;
    private DrawPathOn2DMap drawOn2DMapTool;
    private SelectPathOn2DMapOnlyLines selectOnlyLines2DTool;
    private SelectPathOn2DMap selectOn2DMapTool;
    private DrawPathOn3DMapTrajectory drawTrajectory3DTool;
    private DrawPathOn3DMapTrajectoryFast drawTrajectoryFast3DTool;
    private SelectPathOn3DMapOnlyLines selectOnlyLines3DTool;
    private SelectPathOn3DMap selectOn3DMapTool;

    // Path
    private File pathDirectory;

    // Path change listener
    private IPathListener pathListener;

    // Draw options
    private boolean drawOnlyLines;
    /**
     * Stored and returned through setGPSTimes and hasGPSTimes; nothing else in this class reads
     * it.
     */
    private boolean gpsTimes;
    /**
     * The point-cloud file and its dataset change together in setPointCloudFile; the dataset comes
     * first when getReferenceCRS picks a CRS.
     */
    private File pointCloudFile;
    private DataSet pointCloudDataSet;
    /**
     * Stored and returned through setExtraZValue and getExtraZValue only; it is never applied to
     * the path here.
     */
    private double extraZValue;
    /**
     * The trajectory file and its dataset change together in setTrajectoryFile; its CRS is used
     * only when no point-cloud dataset is open.
     */
    private File trajectoryFile;
    private DataSet trajectoryDataSet;
    /**
     * Plain value holder for callers; this class neither builds nor checks the suffix.
     */
    private String suffixName;
    /**
     * Set to true at the end of construction and otherwise changed only by setDrawThickness;
     * informPathListener takes its thickness flag from the caller, not from this field.
     */
    private boolean drawThickness;
    /**
     * Defaults to 0.0 until setThickness is called.
     */
    private double thickness;

    // Name of toggle buttons
    private String textDrawOn2DMap;
    /**
     * Start and stop texts: while a toggle is selected its stop text is shown, otherwise its start
     * text. The setTextToggleButton* methods replace them, and the set*Button* helpers apply them.
     */
    private String textStopDrawOn2DMap;
    private String textDrawOn2DMapOnlyLines;
    private String textStopDrawOn2DMapOnlyLines;
    private String textDrawOn3DMap;
    private String textStopDrawOn3DMap;
    private String textDrawOn3DMapOnlyLines;
    private String textStopDrawOn3DMapOnlyLines;
    private String textSelectOn2DMap;
    private String textStopSelectOn2DMap;
    private String textSelectOn2DMapOnlyLines;
    private String textStopSelectOn2DMapOnlyLines;
    private String textSelectOn3DMap;
    private String textStopSelectOn3DMap;
    private String textSelectOn3DMapOnlyLines;
    private String textStopSelectOn3DMapOnlyLines;
    private String textImport;
    /**
     * Shared by the 2D and 3D trajectory toggles and by their plain buttons, so renaming it
     * through either the 2D or the 3D setter relabels all four on their next refresh.
     */
    private String textDrawTrajectory;
    private String textStopDrawTrajectory;
    /**
     * Shared in the same way by the fast 2D and fast 3D trajectory toggles and buttons.
     */
    private String textDrawTrajectoryFast;
    private String textStopDrawTrajectoryFast;
    private String textDrawLengthProfile;
    private String textStopDrawLengthProfile;
    private String textDrawPerpendicular;
    private String textStopDrawPerpendicular;
    /**
     * Add-selection has only a start text, because its toggle is deselected again as soon as its
     * action has run.
     */
    private String textAddSelection;

    // Path-Trajectory listener
    private ITrajectoryListener trajectoryListener;

    // Enabled
    private boolean enabled;

    // Working variables
    private boolean showPathDataSetInDataSetList;

    /**
     * Create a path component with range of interest component
     * @param application
     * @param rangeOfInterest
     * @param title
     * @param draw2DVisible
     * @param draw3DVisible
     * @param select2DVisible
     * @param select3DVisible
     * @param importVisible
     * @param trajectory2DVisible
     * @param trajectoryFast2DVisible
     * @param lengthProfileVisible
     * @param perpendicularVisible
     * @param addSelectionVisible
     * @param clearVisible
     */
    public PathComponent(Application application,
                         RangeOfInterestComponent rangeOfInterest,
                         String title,
                         boolean draw2DVisible,
                         boolean draw3DVisible,
                         boolean select2DVisible,
                         boolean select3DVisible,
                         boolean importVisible,
                         boolean trajectory2DVisible,
                         boolean trajectoryFast2DVisible,
                         boolean lengthProfileVisible,
                         boolean perpendicularVisible,
                         boolean addSelectionVisible,
                         boolean clearVisible) {
        // From here on, the fields are filled in the order later steps need: flags first, then the
        // client and controlManager, then the texts, because the buttons read their labels when
        // they are created.
        this.rangeOfInterest = rangeOfInterest;
        this.dialogTitle = title;
        this.draw2DVisible = draw2DVisible;
        this.draw3DVisible = draw3DVisible;
        this.select2DVisible = select2DVisible;
        this.select3DVisible = select3DVisible;
        this.importVisible = importVisible;
        this.trajectory2DVisible = trajectory2DVisible;
        this.trajectoryFast2DVisible = trajectoryFast2DVisible;
        this.lengthProfileVisible = lengthProfileVisible;
        this.perpendicularVisible = perpendicularVisible;
        this.addSelectionVisible = addSelectionVisible;
        // Only refreshPanel or refreshComponent can show the add-dataset button in the case
        // without a range of interest.
        this.addDatasetVisible = false;
        this.clearVisible = clearVisible;

        // Private OrbitClient for trajectory and point cloud datasets
        try {
            // The client is created and opened inside one try block, so a failure in either step
            // is only logged and construction continues with whatever state the field has.
            this.orbitClient = OrbitClientFactory.create();
            this.orbitClient.open();
        } catch (Exception ex) {
            Message.printError("PathComponent", ex, "Error while open orbit client");
        }

        // Control manager
        controlManager = new ControlManager(application, this, null);

        // Texts of buttons
        RangeOfInterestComponent use = this.rangeOfInterest;
        // Each label is read from the language settings by key, with the English default used when
        // the key has no entry.
        textSelectOn2DMap = Settings.getLanguage("interactive.path3d.togglebutton.select.2d.object", "Objects (2D)");
        textStopSelectOn2DMap = Settings.getLanguage("interactive.path3d.togglebutton.stop.select.2d.object", "Stop (2D)");
        textSelectOn2DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.select.2d.segment", "Segments (2D)");
        textStopSelectOn2DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.stop.select.2d.segment", "Stop (2D)");
        textSelectOn3DMap = Settings.getLanguage("interactive.path3d.togglebutton.select.3d.object", "Objects (3D)");
        textStopSelectOn3DMap = Settings.getLanguage("interactive.path3d.togglebutton.stop.select.3d.object", "Stop (3D)");
        textSelectOn3DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.select.3d.segment", "Segments (3D)");
        textStopSelectOn3DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.stop.select.3d.segment", "Stop (3D)");
        textImport = Settings.getLanguage("interactive.path3d.togglebutton.import", "Import");
        // With a range-of-interest component, the trajectory toggles take the generic select text
        // and the draw toggles further down take the generic start text, instead of their specific
        // labels.
        if (use == null)
            textDrawTrajectory = Settings.getLanguage("interactive.path3d.togglebutton.trajectory", "Trajectory");
        else
            textDrawTrajectory = OrbitNaming.getSelectText();
        textStopDrawTrajectory = Settings.getLanguage("interactive.path3d.togglebutton.stop.trajectory", "Stop");
        if (use == null)
            textDrawTrajectoryFast = Settings.getLanguage("interactive.path3d.togglebutton.trajectory_fast", "Trajectory");
        else
            textDrawTrajectoryFast = OrbitNaming.getSelectText();
        textStopDrawTrajectoryFast = Settings.getLanguage("interactive.path3d.togglebutton.stop.trajectory_fast", "Stop");
        textDrawLengthProfile = Settings.getLanguage("interactive.path3d.togglebutton.length_profile", "Draw");
        textStopDrawLengthProfile = Settings.getLanguage("interactive.path3d.togglebutton.stop.length_profile", "Stop");
        textDrawPerpendicular = Settings.getLanguage("interactive.path3d.togglebutton.perpendicular", "Draw");
        textStopDrawPerpendicular = Settings.getLanguage("interactive.path3d.togglebutton.stop.perpendicular", "Stop");
        textAddSelection = Settings.getLanguage("interactive.path3d.togglebutton.add", "Add");
        if (use == null)
            textDrawOn2DMap = Settings.getLanguage("interactive.path3d.togglebutton.draw.2d.map", "Map 2D");
        else
            textDrawOn2DMap = OrbitNaming.getStartText();
        textStopDrawOn2DMap = Settings.getLanguage("interactive.path3d.togglebutton.stop.draw.2d.map", "Stop");
        if (use == null)
            textDrawOn2DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.draw.2d.map", "Map 2D");
        else
            textDrawOn2DMapOnlyLines = OrbitNaming.getStartText();
        textStopDrawOn2DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.stop.draw.2d.map", "Stop");
        if (use == null)
            textDrawOn3DMap = Settings.getLanguage("interactive.path3d.togglebutton.draw.3d.map", "Map 3D");
        else
            textDrawOn3DMap = OrbitNaming.getStartText();
        textStopDrawOn3DMap = Settings.getLanguage("interactive.path3d.togglebutton.stop.draw.3d.map", "Stop");
        if (use == null)
            textDrawOn3DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.draw.3d.map", "Map 3D");
        else
            textDrawOn3DMapOnlyLines = OrbitNaming.getStartText();
        textStopDrawOn3DMapOnlyLines = Settings.getLanguage("interactive.path3d.togglebutton.stop.draw.3d.map", "Stop");
        // Every toggle and button is built from the texts above and wired to this object, so all
        // their clicks end up in actionPerformed, which tells them apart by event source.
        toggleSelectOn2DMap = OrbitComponents.createToggleButton(textSelectOn2DMap);
        toggleSelectOn2DMap.addActionListener(this);
        toggleSelectOn3DMap = OrbitComponents.createToggleButton(textSelectOn3DMap);
        toggleSelectOn3DMap.addActionListener(this);
        toggleImport = OrbitComponents.createToggleButton(textImport);
        toggleImport.addActionListener(this);
        toggleDrawTrajectory2DMap = OrbitComponents.createToggleButton(textDrawTrajectory);
        toggleDrawTrajectory2DMap.addActionListener(this);
        toggleDrawTrajectory2DMapFast = OrbitComponents.createToggleButton(textDrawTrajectoryFast);
        toggleDrawTrajectory2DMapFast.addActionListener(this);
        // The plain trajectory buttons start with the same labels as their toggles; the
        // setToggleButtonDrawTrajectory* helpers keep both labels in step afterwards.
        buttonDrawTrajectory2DMap = OrbitComponents.createButton(textDrawTrajectory);
        buttonDrawTrajectory2DMap.addActionListener(this);
        buttonDrawTrajectory2DMapFast = OrbitComponents.createButton(textDrawTrajectoryFast);
        buttonDrawTrajectory2DMapFast.addActionListener(this);
        toggleDrawTrajectory3DMap = OrbitComponents.createToggleButton(textDrawTrajectory);
        toggleDrawTrajectory3DMap.addActionListener(this);
        toggleDrawTrajectory3DMapFast = OrbitComponents.createToggleButton(textDrawTrajectoryFast);
        toggleDrawTrajectory3DMapFast.addActionListener(this);
        buttonDrawTrajectory3DMap = OrbitComponents.createButton(textDrawTrajectory);
        buttonDrawTrajectory3DMap.addActionListener(this);
        buttonDrawTrajectory3DMapFast = OrbitComponents.createButton(textDrawTrajectoryFast);
        buttonDrawTrajectory3DMapFast.addActionListener(this);
        toggleDrawLengthProfile = OrbitComponents.createToggleButton(textDrawLengthProfile);
        toggleDrawLengthProfile.addActionListener(this);
        toggleDrawPerpendicular = OrbitComponents.createToggleButton(textDrawPerpendicular);
        toggleDrawPerpendicular.addActionListener(this);
        toggleAddSelection = OrbitComponents.createToggleButton(textAddSelection);
        toggleAddSelection.addActionListener(this);
        toggleDrawOn2DMap = OrbitComponents.createToggleButton(textDrawOn2DMap);
        toggleDrawOn2DMap.addActionListener(this);
        toggleDrawOn3DMap = OrbitComponents.createToggleButton(textDrawOn3DMap);
        toggleDrawOn3DMap.addActionListener(this);
        toggleDrawOn2DMapOnlyLines = OrbitComponents.createToggleButton(textDrawOn2DMapOnlyLines);
        toggleDrawOn2DMapOnlyLines.addActionListener(this);
        toggleDrawOn3DMapOnlyLines = OrbitComponents.createToggleButton(textDrawOn3DMapOnlyLines);
        toggleDrawOn3DMapOnlyLines.addActionListener(this);
        toggleSelectOn2DMapOnlyLines = OrbitComponents.createToggleButton(textSelectOn2DMapOnlyLines);
        toggleSelectOn2DMapOnlyLines.addActionListener(this);
        toggleSelectOn3DMapOnlyLines = OrbitComponents.createToggleButton(textSelectOn3DMapOnlyLines);
        toggleSelectOn3DMapOnlyLines.addActionListener(this);
        // The import toggle for the only-lines family reuses the same import label as the ordinary
        // import toggle.
        toggleImportLines = OrbitComponents.createToggleButton(textImport);
        toggleImportLines.addActionListener(this);
        // Both add buttons carry the same generic add label and are told apart by tooltip: one
        // takes the selected objects, the other every object of the dataset active in the dataset
        // list.
        buttonAddSelection = OrbitComponents.createButton(OrbitNaming.getTextAdd());
        buttonAddSelection.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_selection.line.tooltip", "Add selected objects from line or point dataset"));
        buttonAddSelection.addActionListener(this);
        buttonAddDataset = OrbitComponents.createButton(OrbitNaming.getTextAdd());
        buttonAddDataset.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_dataset.line.tooltip", "Add all objects from selected line or point dataset in Dataset List"));
        buttonAddDataset.addActionListener(this);
        buttonClear = OrbitComponents.createButton(OrbitNaming.getTextClear());
        buttonClear.setToolTipText(Settings.getLanguage("interactive.path3d.button.clear.tooltip", "Clear the collected data"));
        buttonClear.addActionListener(this);

        // Each choice panel gets a 5-pixel left inset so that its content sits indented under the
        // toolbar when updateChoicePanel shows it.
        panelDrawOn2DMap = OrbitComponents.createPanel(new VerticalLayout());
        panelDrawOn2DMap.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelDrawOn3DMap = OrbitComponents.createPanel(new VerticalLayout());
        panelDrawOn3DMap.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelSelectOn2DMap = OrbitComponents.createPanel(new VerticalLayout());
        panelSelectOn2DMap.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelSelectOn3DMap = OrbitComponents.createPanel(new VerticalLayout());
        panelSelectOn3DMap.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelImport = OrbitComponents.createPanel(new VerticalLayout());
        panelImport.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelDrawTrajectory2DMap = OrbitComponents.createPanel(new VerticalLayout());
        panelDrawTrajectory2DMap.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelDrawTrajectory2DMapFast = OrbitComponents.createPanel(new VerticalLayout());
        panelDrawTrajectory2DMapFast.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelDrawLengthProfile = OrbitComponents.createPanel(new VerticalLayout());
        panelDrawLengthProfile.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelDrawPerpendicular = OrbitComponents.createPanel(new VerticalLayout());
        panelDrawPerpendicular.setBorder(new EmptyBorder(0, 5, 0, 0));
        panelAddSelection = OrbitComponents.createPanel(new VerticalLayout());
        panelAddSelection.setBorder(new EmptyBorder(0, 5, 0, 0));

        buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        choicePanel = OrbitComponents.createPanel(new VerticalLayout());
        // buttonPanel is added before choicePanel, so the toolbar sits above the choice area
        // inside mainPanel.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        mainPanel.add(buttonPanel, VerticalLayout.place(0, true));
        mainPanel.add(choicePanel, VerticalLayout.place(0, true));
        // No toggle is selected yet, so this call leaves choicePanel empty; it runs before the
        // tools exist, which is possible because it reads only toggle states.
        updateChoicePanel();

        // Prepare tools
        try {
            // Every tool takes the same controlManager, so they all act on the same path
            // controller and viewports as this panel.
            drawTrajectory2DTool = new DrawPathOn2DMapTrajectory(controlManager);
            drawTrajectoryFast2DTool = new DrawPathOn2DMapTrajectoryFast(controlManager);
            drawOn2DMapTool = new DrawPathOn2DMap(controlManager);
            drawOnlyLines2DTool = new DrawPathOn2DMapOnlyLines(controlManager);
            selectOnlyLines2DTool = new SelectPathOn2DMapOnlyLines(controlManager);
            selectOn2DMapTool = new SelectPathOn2DMap(controlManager);
            drawTrajectory3DTool = new DrawPathOn3DMapTrajectory(controlManager);
            drawTrajectoryFast3DTool = new DrawPathOn3DMapTrajectoryFast(controlManager);
            selectOnlyLines3DTool = new SelectPathOn3DMapOnlyLines(controlManager);
            selectOn3DMapTool = new SelectPathOn3DMap(controlManager);
        } catch (Exception ex) {
            // A failure here is only printed; later calls into deactivateTools or getSelectedPath
            // would then reach tools that stay null.
            Message.printError("PathComponent", ex, "Error while create prepare-components");
        }

        // Prepare buttons panel
        rebuildToolbar();

        // Add workspace listener
        controlManager.getWorkspace().addElementListener(this);

        // Add listener on the application objectlist
        controlManager.getObjectList().addListener(this);

        // Working variables
        showPathDataSetInDataSetList = true;
        // drawThickness and enabled get their starting values only after the toolbar is built and
        // listeners are registered; enabled takes effect at the next updateButtonsEnabled call,
        // which the constructor does not make.
        drawThickness = true;
        enabled = true;
    }

    /**
     * Create a path component without range of interest component
     * @param application
     * @param title
     * @param draw2DVisible
     * @param draw3DVisible
     * @param select2DVisible
     * @param select3DVisible
     * @param importVisible
     * @param trajectory2DVisible
     * @param trajectoryFast2DVisible
     * @param lengthProfileVisible
     * @param perpendicularVisible
     * @param addSelectionVisible
     * @param clearVisible
     */
    public PathComponent(Application application,
            String title,
            boolean draw2DVisible,
            boolean draw3DVisible,
            boolean select2DVisible,
            boolean select3DVisible,
            boolean importVisible,
            boolean trajectory2DVisible,
            boolean trajectoryFast2DVisible,
            boolean lengthProfileVisible,
            boolean perpendicularVisible,
            boolean addSelectionVisible,
            boolean clearVisible) {
        // Delegates with a null range-of-interest component, so every button governed by the
        // visibility flags is placed freely.
        this(application,
                null,
                title,
                draw2DVisible,
                draw3DVisible,
                select2DVisible,
                select3DVisible,
                importVisible,
                trajectory2DVisible,
                trajectoryFast2DVisible,
                lengthProfileVisible,
                perpendicularVisible,
                addSelectionVisible,
                clearVisible);
    }

    /**
     * Create a path component without range of interest component
     * @param application
     * @param title
     * @param draw2DVisible
     * @param draw3DVisible
     * @param select2DVisible
     * @param select3DVisible
     * @param importVisible
     * @param trajectory2DVisible
     * @param trajectoryFast2DVisible
     * @param lengthProfileVisible
     * @param perpendicularVisible
     * @param addSelectionVisible
     */
    public PathComponent(Application application,
            String title,
            boolean draw2DVisible,
            boolean draw3DVisible,
            boolean select2DVisible,
            boolean select3DVisible,
            boolean importVisible,
            boolean trajectory2DVisible,
            boolean trajectoryFast2DVisible,
            boolean lengthProfileVisible,
            boolean perpendicularVisible,
            boolean addSelectionVisible) {
        // Same as the constructor above but with the clear button hidden, since clearVisible is
        // passed as false.
        this(application,
                null,
                title,
                draw2DVisible,
                draw3DVisible,
                select2DVisible,
                select3DVisible,
                importVisible,
                trajectory2DVisible,
                trajectoryFast2DVisible,
                lengthProfileVisible,
                perpendicularVisible,
                addSelectionVisible,
                false);
    }

    /**
     * Create a path component with range of interest component
     * @param application
     * @param rangeOfInterest
     * @param title
     */
    public PathComponent(Application application,
            RangeOfInterestComponent rangeOfInterest,
            String title) {
        // Preset for the range-of-interest case: draw on 2D and 3D, fast trajectory and clear are
        // on, while select, import, plain trajectory, length profile, perpendicular and add
        // selection are off.
        this(application,
                rangeOfInterest,
                title,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                true);
    }

    /**
     * Update component
     */
    public final void updateComponent() {
        // Runs refreshAll: deselects toggles and stops tools, recomputes enabled states, then
        // rebuilds the toolbar for the current view.
        refreshAll();
    }

    /**
     * Get JComponent
     *
     * @return JComponent
     */
    public final JComponent getComponent() {
        // The same panel instance for the life of this component; its children change, but the
        // panel itself is never replaced.
        return mainPanel;
    }

    /**
     * Get ViewDefinition
     *
     * @return
     */
    public final ViewDefinition getViewDefinition() {
        // Read from controlManager on each call rather than cached here.
        return controlManager.getViewDefinition();
    }

    /**
     * Get DataSet with DataSetPathLine
     *
     * @return
     */
    public final I_DataSet getPathDataSet() {
        // The dataset is held by the path controller; this method only forwards the request.
        return controlManager.getPathController().getPathDataSet();
    }

    /**
     * Get DataSetPathLines
     *
     * @return
     */
    public final ArrayList<DataSetPathLine> getListDataSetPathLines() {
        // Forwards to the path controller and returns its list as given.
        return controlManager.getPathController().getListDataSetPathLines();
    }

    /**
     * Get selected path
     *
     * @return
     */
    public final ArrayList<DataSetPathLine> getSelectedPath() {
        // Turns the segments chosen with the trajectory tool into DataSetPathLine values in the
        // CRS of the path dataset. The tool is picked by the active view, and each part that
        // qualifies yields one straight line from its first to its last coordinate. Any exception,
        // a failed cast included, is printed and produces null.
        try {
            // Selected path list
            ArrayList<PathPart> pathParts;
            // Only the plain trajectory tools are read; selections made with the fast trajectory
            // tools are not collected here.
            if (controlManager.isView3D()) {
                pathParts = drawTrajectory3DTool.getSelectedListPathPart();
            } else {
                pathParts = drawTrajectory2DTool.getSelectedListPathPart();
            }
            // No selection and an empty selection both give null rather than an empty list, so
            // callers must check for null.
            if (pathParts == null) {
                return null;
            } else if (pathParts.size() == 0) {
                return null;
            }

            // Current DataSet
            I_DataSet dataSet = getPathDataSet();
            if (dataSet == null) {
                return null;
            }

            // Current Model
            Model model = dataSet.getModel(1L);
            if (model == null) {
                return null;
            }

            // Path part crs
            String toCRS = dataSet.getDataSetDescription().getCRS();

            // Create new selected DataSetPathLine list
            ArrayList<DataSetPathLine> dataSetPathLines = new ArrayList<DataSetPathLine>();
            ModelDefinition modelDefinition = model.getDefinition();
            for (int i = 0; i < pathParts.size(); i++) {
                PathPart pathPart = pathParts.get(i);
                SpatialInformationObject spatialInformationObject = pathPart.getSpatialInformationObject();
                // Both attributes are read from the "Attributes" group; a part is skipped unless
                // both values are Strings, and they are passed on unchanged as the two time texts
                // of the line.
                Object gpsTime1 = spatialInformationObject.getAttribute(modelDefinition, "Attributes", "GPS_TIME_1");
                Object gpsTime2 = spatialInformationObject.getAttribute(modelDefinition, "Attributes", "GPS_TIME_2");
                if (gpsTime1 instanceof String && gpsTime2 instanceof String) {
                    SpatialObject spatialObject = spatialInformationObject.getSpatialObject();
                    // Only line geometries are used; any other spatial object is skipped without a
                    // message.
                    if (spatialObject instanceof SpatialLine) {
                        SpatialLine spatialLine = (SpatialLine) spatialObject;
                        SPath path = spatialLine.getPath();
                        // contourTo returns the path in toCRS; for example a part stored in one
                        // projected CRS is converted into the dataset CRS here before its end
                        // points are read.
                        SPath toPath = ControlManager.contourTo(path, pathPart.getCRS(), toCRS);
                        // Only part 0 of the reprojected path is used, and only its start and end
                        // coordinates, so inner vertices do not appear in the resulting line.
                        SPart part = toPath.getPart(0);
                        // The coordinates are cast to Coord3dDouble; if they are of another type,
                        // the cast throws and the outer catch makes the whole method return null.
                        Coord3dDouble start = (Coord3dDouble) part.getStartCoordinate();
                        Coord3dDouble end = (Coord3dDouble) part.getEndCoordinate();
                        OPoint3D p1 = new OPoint3D(start.getX(), start.getY(), start.getZ(), false);
                        OPoint3D p2 = new OPoint3D(end.getX(), end.getY(), end.getZ(), false);
                        // The two points and the line are built with the boolean flags shown,
                        // whose meaning is defined by OPoint3D and OLine3D.
                        OLine3D line = new OLine3D(p1, p2, true);
                        DataSetPathLine dataSetPathLine = new DataSetPathLine(line, toCRS, gpsTime1.toString(), gpsTime2.toString());
                        dataSetPathLines.add(dataSetPathLine);
                    }
                }
            }
            // The list can be empty when parts were selected but none carried both time attributes
            // on a line geometry.
            return dataSetPathLines;
        } catch (Exception ex) {
            Message.printError("PathComponent", ex, "Error while get selected path");
        }
        return null;
    }

    /**
     * To no display choice panel of buttons
     *
     * @param noDrawOn2DMap
     * @param noDrawOn3DMap
     * @param noSelectOn2DMap
     * @param noSelectOn3DMap
     * @param noImport
     * @param noDrawTrajectory2DMap
     * @param noDrawTrajectory2DMapFast
     * @param noDrawLengthProfile
     * @param noDrawPerpendicular
     * @param noAddSelection
     */
    public final void setNoChoicePanel(boolean noDrawOn2DMap,
            boolean noDrawOn3DMap,
            boolean noSelectOn2DMap,
            boolean noSelectOn3DMap,
            boolean noImport,
            boolean noDrawTrajectory2DMap,
            boolean noDrawTrajectory2DMapFast,
            boolean noDrawLengthProfile,
            boolean noDrawPerpendicular,
            boolean noAddSelection) {
        // Only stores the flags; the choice area changes at the next updateChoicePanel call, which
        // clearAllToggleButtons and clearPanel make.
        hidePanelDrawOn2DMap = noDrawOn2DMap;
        hidePanelDrawOn3DMap = noDrawOn3DMap;
        hidePanelSelectOn2DMap = noSelectOn2DMap;
        hidePanelSelectOn3DMap = noSelectOn3DMap;
        hidePanelImport = noImport;
        hidePanelDrawTrajectory2DMap = noDrawTrajectory2DMap;
        hidePanelDrawTrajectory2DMapFast = noDrawTrajectory2DMapFast;
        hidePanelDrawLengthProfile = noDrawLengthProfile;
        hidePanelDrawPerpendicular = noDrawPerpendicular;
        hidePanelAddSelection = noAddSelection;
    }

    /**
     * Set path with trajectory lines
     *
     * @param trajectoryLines
     * @return
     */
    public final boolean setPathWithTrajectoryLines(ArrayList<TrajectoryLine> trajectoryLines) {
        // Forwards to the path controller, which reports with its boolean result whether the path
        // was set.
        return controlManager.getPathController().setPathWithTrajectoryLines(trajectoryLines);
    }

    /**
     * Set new path with trajectory lines
     *
     * @param pathComponent
     * @param pathDirectory
     * @param trajectoryLines
     * @return
     */
    public static boolean setNewPathWithTrajectoryLines(PathComponent pathComponent, File pathDirectory, ArrayList<TrajectoryLine> trajectoryLines) {
        // Static entry point that forwards to PathController with the given component and
        // directory, so callers need no controller of their own.
        return PathController.setNewPathWithTrajectoryLines(pathComponent, pathDirectory, trajectoryLines);
    }

    /**
     * Create new path with saved DataSetPathLines
     */
    public final void createPathDataSetWithSavedDataSetPathLines() {
        // Forwards to the path controller, which rebuilds the path dataset from the lines it has
        // saved.
        controlManager.getPathController().createPathDataSetWithSavedDataSetPathLines();
    }

    /**
     * Set text of ToggleButton for Clear
     *
     * @param text
     */
    public final void setTextButtonClear(String text) {
        // A null text restores the generic clear label instead of leaving the current text.
        if (text != null) {
            buttonClear.setText(text);
        } else {
            buttonClear.setText(OrbitNaming.getTextClear());
        }
    }

    /**
     * Set text of both ToggleButtons for DrawOn2DMap and DrawOn3DMap
     */
    public final void setTextToggleButtonsDrawOnMap() {
        // Both draw toggles get the generic draw and stop texts from the language settings; the
        // setters below apply them at once according to each toggle's selection.
        String textStop = Settings.getLanguage("interactive.path3d.label.stop", "Stop");
        String textStart = Settings.getLanguage("interactive.path3d.label.draw", "Draw");
        setTextToggleButtonDrawOn2DMap(textStart, textStop);
        setTextToggleButtonDrawOn3DMap(textStart, textStop);
    }

    /**
     * Set text of both ToggleButtons for DrawOn2DMapOnlyLines and DrawOn3DMapOnlyLines
     */
    public final void setTextToggleButtonsDrawOnMapOnlyLines() {
        String textStop = Settings.getLanguage("interactive.path3d.label.stop", "Stop");
        String textStart = Settings.getLanguage("interactive.path3d.label.draw", "Draw");

        // Repeats the setter pattern inline for the two only-lines draw toggles: a null text keeps
        // the old one, and the label is then refreshed from the toggle's selection state.
        String use = textStop;
        if (use != null) {
            textStopDrawOn2DMapOnlyLines = use;
        }
        use = textStart;
        if (use != null) {
            textDrawOn2DMapOnlyLines = use;
        }
        setToggleButtonDrawOn2DMapOnlyLines();

        use = textStop;
        if (use != null) {
            textStopDrawOn3DMapOnlyLines = use;
        }
        use = textStart;
        if (use != null) {
            textDrawOn3DMapOnlyLines = use;
        }
        setToggleButtonDrawOn3DMapOnlyLines();
    }

    /**
     * Set text of ToggleButton for DrawOn2DMap
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawOn2DMap(String textStart, String textStop) {
        // A null argument keeps the current text, so a caller can change just the start text or
        // just the stop text; the label is then refreshed according to whether the toggle is
        // selected.
        String use = textStop;
        if (use != null) {
            textStopDrawOn2DMap = use;
        }
        use = textStart;
        if (use != null) {
            textDrawOn2DMap = use;
        }
        setToggleButtonDrawOn2DMap();
    }

    /**
     * Set text of ToggleButton for DrawOn3DMap
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawOn3DMap(String textStart, String textStop) {
        // Same rule as the 2D setter: null keeps the existing text, and the label is refreshed
        // from the toggle's selection.
        String use = textStop;
        if (use != null) {
            textStopDrawOn3DMap = use;
        }
        use = textStart;
        if (use != null) {
            textDrawOn3DMap = use;
        }
        setToggleButtonDrawOn3DMap();
    }

    /**
     * Set when use buttons as trajectory buttons (instead of ToggleButtons)
     *
     * @param useButtons
     */
    public final void setUsingButton(boolean useButtons) {
        // Switches between toggles and plain buttons for the four trajectory actions and rebuilds
        // the toolbar so the switch is visible at once.
        this.useButtons = useButtons;
        rebuildToolbar();
    }

    /**
     * Refresh panel
     *
     * @param draw2DVisible
     * @param draw3DVisible
     * @param select2DVisible
     * @param select3DVisible
     * @param importVisible
     * @param trajectory2DVisible
     * @param trajectoryFast2DVisible
     * @param lengthProfileVisible
     * @param perpendicularVisible
     * @param addSelectionVisible
     * @param addDatasetVisible
     */
    public final void refreshPanel(boolean draw2DVisible,
            boolean draw3DVisible,
            boolean select2DVisible,
            boolean select3DVisible,
            boolean importVisible,
            boolean trajectory2DVisible,
            boolean trajectoryFast2DVisible,
            boolean lengthProfileVisible,
            boolean perpendicularVisible,
            boolean addSelectionVisible,
            boolean addDatasetVisible) {
        // Replaces all eleven visibility flags and rebuilds the toolbar; clearVisible is left as
        // it was, and selected toggles and running tools are not touched.
        this.draw2DVisible = draw2DVisible;
        this.draw3DVisible = draw3DVisible;
        this.select2DVisible = select2DVisible;
        this.select3DVisible = select3DVisible;
        this.importVisible = importVisible;
        this.trajectory2DVisible = trajectory2DVisible;
        this.trajectoryFast2DVisible = trajectoryFast2DVisible;
        this.lengthProfileVisible = lengthProfileVisible;
        this.perpendicularVisible = perpendicularVisible;
        this.addSelectionVisible = addSelectionVisible;
        this.addDatasetVisible = addDatasetVisible;

        rebuildToolbar();
    }

    /**
     * Refresh component
     *
     * @param draw2D
     * @param addSelection
     * @param addDataset
     * @param showFastTracks
     */
    public final void refreshComponent(boolean draw2D, boolean addSelection, boolean addDataset, boolean showFastTracks) {
        // One flag drives both draw buttons, and select, import, plain trajectory, length profile
        // and perpendicular are hidden; showFastTracks alone decides the fast trajectory buttons
        // in both views.
        draw2DVisible = draw2D;
        draw3DVisible = draw2D;

        select2DVisible = false;
        select3DVisible = false;
        importVisible = false;
        trajectory2DVisible = false;
        trajectoryFast2DVisible = showFastTracks;
        lengthProfileVisible = false;
        perpendicularVisible = false;

        addSelectionVisible = addSelection;
        addDatasetVisible = addDataset;

        // Unlike refreshPanel, this goes through refreshAll, so toggles are deselected, tools
        // stopped and enabled states recomputed as well.
        refreshAll();
    }

    /**
     * Get OrbitClient
     *
     * @return
     */
    public final I_OrbitClient getOrbitClient() {
        // When the path dataset is shown in the dataset list, the application's shared client from
        // controlManager is returned; otherwise the private client this component opened.
        if (showPathDataSetInDataSetList) {
            return controlManager.getOrbitClient();
        } else {
            return orbitClient;
        }
    }

    /**
     * Set trajectory file
     *
     * @param trajectoryFile
     */
    public final void setTrajectoryFile(File trajectoryFile) {
        // Any open trajectory dataset is closed first through the stored file path; a null
        // argument therefore only closes. If opening the new file throws, the file is recorded but
        // the dataset stays null, so the next call will not try to close it.
        try {
            if (trajectoryDataSet != null) {
                orbitClient.closeDataSet(this.trajectoryFile.getPath());
                this.trajectoryFile = null;
                trajectoryDataSet = null;
            }
            if (trajectoryFile != null) {
                this.trajectoryFile = trajectoryFile;
                trajectoryDataSet = orbitClient.openDataSet(this.trajectoryFile.getPath());
            }
        } catch (Exception ex) {
            Message.printError("PathComponent", ex, "Error while set trajectory file");
        }
    }

    /**
     * Set point cloud file
     *
     * @param pointCloudFile
     */
    public final void setPointCloudFile(File pointCloudFile) {
        // Same close-then-open sequence as setTrajectoryFile, using the private client for the
        // point-cloud dataset.
        try {
            if (pointCloudDataSet != null) {
                orbitClient.closeDataSet(this.pointCloudFile.getPath());
                this.pointCloudFile = null;
                pointCloudDataSet = null;
            }
            if (pointCloudFile != null) {
                this.pointCloudFile = pointCloudFile;
                pointCloudDataSet = orbitClient.openDataSet(this.pointCloudFile.getPath());
            }
        } catch (Exception ex) {
            Message.printError("PathComponent", ex, "Error while set point cloud file");
        }
    }

    /**
     * Get point cloud dataset
     *
     * @return
     */
    public final DataSet getPointCloudDataSet() {
        // May be null when no point-cloud file is set or when opening it failed.
        return pointCloudDataSet;
    }

    /**
     * Get path reference CRS : pointCloudFile, else trajectoryFile
     *
     * @return
     */
    public final String getReferenceCRS() {
        // Order of preference: the point-cloud dataset's CRS, then the trajectory dataset's CRS,
        // then null. Datasets without a description are passed over, and any exception comes back
        // out as a RuntimeException with a fixed message.
        try {
            if (pointCloudDataSet != null && pointCloudDataSet.getDataSetDescription() != null) {
                return pointCloudDataSet.getDataSetDescription().getCRS();
            }
            if (trajectoryDataSet != null && trajectoryDataSet.getDataSetDescription() != null) {
                return trajectoryDataSet.getDataSetDescription().getCRS();
            }
        } catch (Exception ex) {
            throw new RuntimeException("PathComponent : Unable to get reference CRS");
        }
        return null;
    }

    /**
     * Set extra Z value
     *
     * @param extraZValue
     */
    public final void setExtraZValue(double extraZValue) {
        // Stored only; the path controller's setNewZ is the call that changes path heights.
        this.extraZValue = extraZValue;
    }

    /**
     * Get extra Z value
     *
     * @return
     */
    public final double getExtraZValue() {
        return extraZValue;
    }

    /**
     * Set path suffix name
     *
     * @param suffixName
     */
    public final void setSuffixName(String suffixName) {
        this.suffixName = suffixName;
    }

    /**
     * Get path suffix name
     *
     * @return
     */
    public final String getSuffixName() {
        return suffixName;
    }

    /**
     * State of draw on 2D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawOn2DMapSelected() {
        // Reports the plain 2D draw toggle alone, whereas the 3D and select queries below follow
        // drawOnlyLines.
        return toggleDrawOn2DMap.isSelected();
    }

    /**
     * State of draw on 3D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawOn3DMapSelected() {
        if (!drawOnlyLines) {
            return toggleDrawOn3DMap.isSelected();
        } else {
            return toggleDrawOn3DMapOnlyLines.isSelected();
        }
    }

    /**
     * State of draw only lines on 2D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawOn2DMapOnlyLinesSelected() {
        // Reads the only-lines toggle directly, whatever drawOnlyLines currently is.
        return toggleDrawOn2DMapOnlyLines.isSelected();
    }

    /**
     * State of draw only lines on 3D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawOn3DMapOnlyLinesSelected() {
        return toggleDrawOn3DMapOnlyLines.isSelected();
    }

    /**
     * Set select on 2D Map toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonSelectOn2DMap(String textStart, String textStop) {
        // Null keeps the current text; the label is then refreshed from the toggle's selection
        // state.
        String use = textStop;
        if (use != null) {
            textStopSelectOn2DMap = use;
        }
        use = textStart;
        if (use != null) {
            textSelectOn2DMap = use;
        }
        setToggleButtonSelectOn2DMap();
    }

    /**
     * Set select on 2D Map only lines toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonSelectOn2DMapOnlyLines(String textStart, String textStop) {
        String use = textStop;
        if (use != null) {
            textStopSelectOn2DMapOnlyLines = use;
        }
        use = textStart;
        if (use != null) {
            textSelectOn2DMapOnlyLines = use;
        }
        setToggleButtonSelectOn2DMapOnlyLines();
    }

    /**
     * State of select on 2D map button
     *
     * @return
     */
    public final boolean isToggleButtonSelectOn2DMapSelected() {
        // Follows drawOnlyLines, like the 3D draw query: the only-lines select toggle answers in
        // only-lines mode.
        if (!drawOnlyLines) {
            return toggleSelectOn2DMap.isSelected();
        } else {
            return toggleSelectOn2DMapOnlyLines.isSelected();
        }
    }

    /**
     * Set select on 3D Map toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonSelectOn3DMap(String textStart, String textStop) {
        String use = textStop;
        if (use != null) {
            textStopSelectOn3DMap = use;
        }
        use = textStart;
        if (use != null) {
            textSelectOn3DMap = use;
        }
        setToggleButtonSelectOn3DMap();
    }

    /**
     * Set select on 3D Map only lines toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonSelectOn3DMapOnlyLines(String textStart, String textStop) {
        String use = textStop;
        if (use != null) {
            textStopSelectOn3DMapOnlyLines = use;
        }
        use = textStart;
        if (use != null) {
            textSelectOn3DMapOnlyLines = use;
        }
        setToggleButtonSelectOn3DMapOnlyLines();
    }

    /**
     * State of select on 3D map button
     *
     * @return
     */
    public final boolean isToggleButtonSelectOn3DMapSelected() {
        // Same drawOnlyLines switch as the 2D select query.
        if (!drawOnlyLines) {
            return toggleSelectOn3DMap.isSelected();
        } else {
            return toggleSelectOn3DMapOnlyLines.isSelected();
        }
    }

    /**
     * Set draw trajectory on 2D map toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawTrajectory2DMap(String textStart, String textStop) {
        // Changes the texts shared with the 3D trajectory buttons too, but only the 2D toggle and
        // button are relabelled now; the 3D ones pick up the text on their next refresh.
        String use = textStop;
        if (use != null) {
            textStopDrawTrajectory = use;
        }
        use = textStart;
        if (use != null) {
            textDrawTrajectory = use;
        }
        setToggleButtonDrawTrajectory2DMap();
    }

    /**
     * Set draw fast trajectory on 2D map toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawTrajectory2DMapFast(String textStart, String textStop) {
        // Changes the shared fast texts; only the fast 2D toggle and button are relabelled at
        // once.
        String use = textStop;
        if (use != null) {
            textStopDrawTrajectoryFast = use;
        }
        use = textStart;
        if (use != null) {
            textDrawTrajectoryFast = use;
        }
        setToggleButtonDrawTrajectory2DMapFast();
    }

    /**
     * Set draw trajectory on 3D map toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawTrajectory3DMap(String textStart, String textStop) {
        // Writes the same shared trajectory texts as the 2D setter, then relabels only the 3D
        // toggle and button.
        String use = textStop;
        if (use != null) {
            textStopDrawTrajectory = use;
        }
        use = textStart;
        if (use != null) {
            textDrawTrajectory = use;
        }
        setToggleButtonDrawTrajectory3DMap();
    }

    /**
     * Set draw fast trajectory on 3D map toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawTrajectory3DMapFast(String textStart, String textStop) {
        // Writes the shared fast texts and relabels only the fast 3D toggle and button.
        String use = textStop;
        if (use != null) {
            textStopDrawTrajectoryFast = use;
        }
        use = textStart;
        if (use != null) {
            textDrawTrajectoryFast = use;
        }
        setToggleButtonDrawTrajectory3DMapFast();
    }

    /**
     * State of trajectory on 2D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawTrajectory2DMapSelected() {
        // The toggle holds the state even when plain buttons are shown, because the buttons work
        // through doClick on it.
        return toggleDrawTrajectory2DMap.isSelected();
    }

    /**
     * State of fast trajectory on 2D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawTrajectory2DMapFastSelected() {
        return toggleDrawTrajectory2DMapFast.isSelected();
    }

    /**
     * Get trajectory on 2D map button
     *
     * @return
     */
    public final JToggleButton getToggleButtonDrawTrajectory2DMap() {
        // Returns the live toggle, so a caller can add listeners or change its state directly.
        return toggleDrawTrajectory2DMap;
    }

    /**
     * Get trajectory on 2D map fast button
     *
     * @return
     */
    public final JToggleButton getToggleButtonDrawTrajectory2DMapFast() {
        return toggleDrawTrajectory2DMapFast;
    }

    /**
     * State of trajectory on 3D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawTrajectory3DMapSelected() {
        return toggleDrawTrajectory3DMap.isSelected();
    }

    /**
     * State of fast trajectory on 3D map button
     *
     * @return
     */
    public final boolean isToggleButtonDrawTrajectory3DMapFastSelected() {
        return toggleDrawTrajectory3DMapFast.isSelected();
    }

    /**
     * Get trajectory on 3D map button
     *
     * @return
     */
    public final JToggleButton getToggleButtonDrawTrajectory3DMap() {
        return toggleDrawTrajectory3DMap;
    }

    /**
     * Get trajectory on 3D map fast button
     *
     * @return
     */
    public final JToggleButton getToggleButtonDrawTrajectory3DMapFast() {
        return toggleDrawTrajectory3DMapFast;
    }

    /**
     * Set length profile toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawLengthProfile(String textStart, String textStop) {
        // Null keeps the current text, and the label is then refreshed from the toggle's own
        // selection.
        String use = textStop;
        if (use != null) {
            textStopDrawLengthProfile = use;
        }
        use = textStart;
        if (use != null) {
            textDrawLengthProfile = use;
        }
        setToggleButtonDrawLengthProfile();
    }

    /**
     * State of length profile button
     *
     * @return
     */
    public final boolean isToggleButtonDrawLengthProfileSelected() {
        // Reads the button only; the controller's own length-profile state is what
        // setToggleButton_DrawOn3DLengthProfile uses.
        return toggleDrawLengthProfile.isSelected();
    }

    /**
     * Get length profile button
     *
     * @return
     */
    public final JToggleButton getToggleButtonDrawLengthProfile() {
        return toggleDrawLengthProfile;
    }

    /**
     * Set perpendicular toggle button
     *
     * @param textStart
     * @param textStop
     */
    public final void setTextToggleButtonDrawPerpendicular(String textStart, String textStop) {
        // Null keeps the current text, and the label is then refreshed from the toggle's
        // selection.
        String use = textStop;
        if (use != null) {
            textStopDrawPerpendicular = use;
        }
        use = textStart;
        if (use != null) {
            textDrawPerpendicular = use;
        }
        setToggleButtonDrawPerpendicular();
    }

    /**
     * State of perpendicular button
     *
     * @return
     */
    public final boolean isToggleButtonDrawPerpendicularSelected() {
        return toggleDrawPerpendicular.isSelected();
    }

    /**
     * Get perpendicular button
     *
     * @return
     */
    public final JToggleButton getToggleButtonDrawPerpendicular() {
        return toggleDrawPerpendicular;
    }

    /**
     * Set add selection toggle button
     *
     * @param textStart
     */
    public final void setTextToggleButtonAddSelection(String textStart) {
        // Only a start text exists; null keeps the current one, and the label is set directly
        // without looking at selection.
        String use = textStart;
        if (use != null) {
            textAddSelection = use;
        }
        toggleAddSelection.setText(textAddSelection);
    }

    /**
     * State of add selection button
     *
     * @return
     */
    public final boolean isToggleButtonAddSelectionSelected() {
        // Normally false outside actionPerformed, which deselects this toggle as soon as its
        // action has run.
        return toggleAddSelection.isSelected();
    }

    /**
     * Get add selection button
     *
     * @return
     */
    public final JToggleButton getToggleButtonAddSelection() {
        return toggleAddSelection;
    }

    /**
     * Add path listener
     *
     * @param listener
     */
    public final void addPathListener(IPathListener listener) {
        // Keeps a single listener: a second call replaces the first, and passing null turns
        // notification off.
        pathListener = listener;
    }

    /**
     * Inform listener on path change
     *
     * @param drawThickness
     * @param thickness
     */
    public final void informPathListener(boolean drawThickness, double thickness) {
        // The listener gets the current path dataset with the thickness values. Button enabled
        // states are recomputed in every case, even with no listener, because the path file may
        // have been created or removed.
        if (pathListener != null) {
            pathListener.changedDataSet(this, getPathDataSet(), drawThickness, thickness);
        }
        updateButtonsEnabled();
    }

    /**
     * Inform listener on path change
     *
     * @param drawThickness
     */
    public final void informPathListener(boolean drawThickness) {
        // Delegates with a thickness of 0.0.
        informPathListener(drawThickness, 0.0);
    }

    /**
     * Check timestamp
     *
     * @param startTimestamp
     * @param endTimestamp
     * @return
     */
    public final boolean checkTimestamp(double startTimestamp, double endTimestamp) {
        // Without a listener, every timestamp range is reported as not accepted.
        if (pathListener != null) {
            return pathListener.checkTimestamp(this, startTimestamp, endTimestamp);
        }
        return false;
    }

    /**
     * Select trajectory on map
     *
     * @param selected
     */
    public final void selectTrajectory(boolean selected) {
        // Does nothing without a listener; this class keeps no selection state for trajectories of
        // its own.
        if (pathListener != null) {
            pathListener.selectTrajectory(this, selected);
        }
    }

    /**
     * Enabled buttons
     *
     * @param enabled
     */
    public final void enabledComponents(boolean enabled) {
        // Stores the caller's master switch and reapplies it: every enable decision in
        // updateButtonsEnabled is combined with this value.
        this.enabled = enabled;
        updateButtonsEnabled();
    }

    /**
     * Update enabled buttons
     */
    private void updateButtonsEnabled() {
        // Works out every button's enabled state from drawOnlyLines, the path directory, the
        // active view, the trajectory listener, the selected objects and the enabled field.
        // Example: directory exists, 2D view, enabled true, no trajectory listener: draw, select
        // and import in 2D are enabled, every trajectory control is disabled, and clear depends on
        // the path file.
        if (!drawOnlyLines) {
            // A missing or non-existent directory disables every control of the current family,
            // whatever enabled says.
            if (pathDirectory == null || !pathDirectory.exists()) {
                toggleDrawOn2DMap.setEnabled(false);
                toggleDrawOn3DMap.setEnabled(false);
                toggleSelectOn2DMap.setEnabled(false);
                toggleSelectOn3DMap.setEnabled(false);
                toggleImport.setEnabled(false);
                toggleDrawTrajectory2DMap.setEnabled(false);
                toggleDrawTrajectory2DMapFast.setEnabled(false);
                toggleDrawTrajectory3DMap.setEnabled(false);
                toggleDrawTrajectory3DMapFast.setEnabled(false);
                buttonDrawTrajectory2DMap.setEnabled(false);
                buttonDrawTrajectory2DMapFast.setEnabled(false);
                buttonDrawTrajectory3DMap.setEnabled(false);
                buttonDrawTrajectory3DMapFast.setEnabled(false);
                toggleAddSelection.setEnabled(false);
                buttonAddSelection.setEnabled(false);
                buttonAddDataset.setEnabled(false);
                buttonClear.setEnabled(false);
            } else {
                // In the 3D view the 2D-only controls are disabled and the 3D ones follow enabled;
                // import works in both views in this family.
                if (controlManager.isView3D()) {
                    toggleDrawOn2DMap.setEnabled(false);
                    toggleDrawOn3DMap.setEnabled(enabled);
                    toggleSelectOn2DMap.setEnabled(false);
                    toggleSelectOn3DMap.setEnabled(enabled);
                    toggleImport.setEnabled(enabled);
                    toggleDrawTrajectory2DMap.setEnabled(false);
                    toggleDrawTrajectory2DMapFast.setEnabled(false);
                    buttonDrawTrajectory2DMap.setEnabled(false);
                    buttonDrawTrajectory2DMapFast.setEnabled(false);
                    // Trajectory controls also need the trajectory listener to report data: plain
                    // ones need trajectories, fast ones need area trajectory objects.
                    if (hasTrajectories()) {
                        toggleDrawTrajectory3DMap.setEnabled(enabled);
                        buttonDrawTrajectory3DMap.setEnabled(enabled);
                    } else {
                        toggleDrawTrajectory3DMap.setEnabled(false);
                        buttonDrawTrajectory3DMap.setEnabled(false);
                    }
                    if (hasAreaTrajectoryObjects()) {
                        toggleDrawTrajectory3DMapFast.setEnabled(enabled);
                        buttonDrawTrajectory3DMapFast.setEnabled(enabled);
                    } else {
                        toggleDrawTrajectory3DMapFast.setEnabled(false);
                        buttonDrawTrajectory3DMapFast.setEnabled(false);
                    }
                    // Adding a selection needs objects already selected; changedActiveObject calls
                    // this method again when the selection changes.
                    if (controlManager.hasSelectedObjects()) {
                        toggleAddSelection.setEnabled(enabled);
                    } else {
                        toggleAddSelection.setEnabled(false);
                    }
                } else {
                    toggleDrawOn2DMap.setEnabled(enabled);
                    toggleDrawOn3DMap.setEnabled(false);
                    toggleSelectOn2DMap.setEnabled(enabled);
                    toggleSelectOn3DMap.setEnabled(false);
                    toggleImport.setEnabled(enabled);
                    if (hasTrajectories()) {
                        toggleDrawTrajectory2DMap.setEnabled(enabled);
                        buttonDrawTrajectory2DMap.setEnabled(enabled);
                    } else {
                        toggleDrawTrajectory2DMap.setEnabled(false);
                        buttonDrawTrajectory2DMap.setEnabled(false);
                    }
                    if (hasAreaTrajectoryObjects()) {
                        toggleDrawTrajectory2DMapFast.setEnabled(enabled);
                        buttonDrawTrajectory2DMapFast.setEnabled(enabled);
                    } else {
                        toggleDrawTrajectory2DMapFast.setEnabled(false);
                        buttonDrawTrajectory2DMapFast.setEnabled(false);
                    }
                    toggleDrawTrajectory3DMap.setEnabled(false);
                    toggleDrawTrajectory3DMapFast.setEnabled(false);
                    buttonDrawTrajectory3DMap.setEnabled(false);
                    buttonDrawTrajectory3DMapFast.setEnabled(false);
                    if (controlManager.hasSelectedObjects()) {
                        toggleAddSelection.setEnabled(enabled);
                    } else {
                        toggleAddSelection.setEnabled(false);
                    }
                }
                // The two add buttons follow only the enabled field, whatever the view.
                buttonAddSelection.setEnabled(enabled);
                buttonAddDataset.setEnabled(enabled);
                // Clear is enabled only when the path file inside the directory exists, so there
                // is something to delete.
                File pathFile = PathController.getPathFile(pathDirectory);
                if (pathFile != null) {
                    if (pathFile.exists()) {
                        buttonClear.setEnabled(enabled);
                    } else {
                        buttonClear.setEnabled(false);
                    }
                } else {
                    buttonClear.setEnabled(false);
                }
            }
        } else {
            // The only-lines family has no trajectory or add-selection toggle, so those controls
            // are not touched in this branch.
            if (pathDirectory == null || !pathDirectory.exists()) {
                toggleDrawOn2DMapOnlyLines.setEnabled(false);
                toggleDrawOn3DMapOnlyLines.setEnabled(false);
                toggleSelectOn2DMapOnlyLines.setEnabled(false);
                toggleSelectOn3DMapOnlyLines.setEnabled(false);
                toggleImportLines.setEnabled(false);
                toggleDrawLengthProfile.setEnabled(false);
                toggleDrawPerpendicular.setEnabled(false);
                buttonAddSelection.setEnabled(false);
                buttonAddDataset.setEnabled(false);
                buttonClear.setEnabled(false);
            } else {
                if (controlManager.isView3D()) {
                    toggleDrawOn2DMapOnlyLines.setEnabled(false);
                    toggleDrawOn3DMapOnlyLines.setEnabled(enabled);
                    toggleSelectOn2DMapOnlyLines.setEnabled(false);
                    toggleSelectOn3DMapOnlyLines.setEnabled(enabled);
                    // Importing lines is offered in the 2D view only, and length profile in the 3D
                    // view only; perpendicular drawing follows enabled in both.
                    toggleImportLines.setEnabled(false);
                    toggleDrawLengthProfile.setEnabled(enabled);
                    toggleDrawPerpendicular.setEnabled(enabled);
                } else {
                    toggleDrawOn2DMapOnlyLines.setEnabled(enabled);
                    toggleDrawOn3DMapOnlyLines.setEnabled(false);
                    toggleSelectOn2DMapOnlyLines.setEnabled(enabled);
                    toggleSelectOn3DMapOnlyLines.setEnabled(false);
                    toggleImportLines.setEnabled(enabled);
                    toggleDrawLengthProfile.setEnabled(false);
                    toggleDrawPerpendicular.setEnabled(enabled);
                }
                buttonAddSelection.setEnabled(enabled);
                buttonAddDataset.setEnabled(enabled);
                // Same path-file test as above decides the clear button.
                File pathFile = PathController.getPathFile(pathDirectory);
                if (pathFile != null) {
                    if (pathFile.exists()) {
                        buttonClear.setEnabled(enabled);
                    } else {
                        buttonClear.setEnabled(false);
                    }
                } else {
                    buttonClear.setEnabled(false);
                }
            }
        }
    }

    /**
     * Rebuild toolbar
     */
    private void rebuildToolbar() {
        // The toolbar is emptied and refilled in a fixed order, so buttons keep the same relative
        // order whichever subset is shown.
        buttonPanel.removeAll();
        boolean view3D = controlManager.isView3D();
        if (!drawOnlyLines) {
            // Draw buttons appear only in their own view. With a range-of-interest component they
            // also need its reference option to allow drawing. This first entry is placed with 0
            // instead of 5.
            if (draw2DVisible && !view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleDrawOn2DMap, HorizontalLayout.place(0));
                } else if (RangeOfInterest.isReferenceOptionDraw(rangeOfInterest.getReferenceOption())) {
                    buttonPanel.add(toggleDrawOn2DMap, HorizontalLayout.place(0));
                }
            }
            if (draw3DVisible && view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleDrawOn3DMap, HorizontalLayout.place(5));
                } else if (RangeOfInterest.isReferenceOptionDraw(rangeOfInterest.getReferenceOption())) {
                    buttonPanel.add(toggleDrawOn3DMap, HorizontalLayout.place(5));
                }
            }
            // Add-selection and add-dataset buttons are offered here only when no
            // range-of-interest component exists; otherwise the block further down chooses an add
            // button.
            if (addSelectionVisible && rangeOfInterest == null) {
                buttonPanel.add(toggleAddSelection, HorizontalLayout.place(5));
            }
            if (addDatasetVisible && rangeOfInterest == null) {
                buttonPanel.add(buttonAddDataset, HorizontalLayout.place(5));
            }
            // Select and import buttons are never placed when a range-of-interest component is
            // present.
            if (select2DVisible && !view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleSelectOn2DMap, HorizontalLayout.place(5));
                }
            }
            if (select3DVisible && view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleSelectOn3DMap, HorizontalLayout.place(5));
                }
            }
            if (importVisible) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleImport, HorizontalLayout.place(5));
                }
            }
            // For each trajectory action either the toggle or the plain button is placed, never
            // both, depending on useButtons; with a range of interest the reference option must
            // allow trajectories.
            if (!view3D) {
                if (trajectory2DVisible) {
                    if (!useButtons) {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(toggleDrawTrajectory2DMap, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(toggleDrawTrajectory2DMap, HorizontalLayout.place(5));
                        }
                    } else {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(buttonDrawTrajectory2DMap, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(buttonDrawTrajectory2DMap, HorizontalLayout.place(5));
                        }
                    }
                }
                if (trajectoryFast2DVisible) {
                    if (!useButtons) {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(toggleDrawTrajectory2DMapFast, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(toggleDrawTrajectory2DMapFast, HorizontalLayout.place(5));
                        }
                    } else {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(buttonDrawTrajectory2DMapFast, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(buttonDrawTrajectory2DMapFast, HorizontalLayout.place(5));
                        }
                    }
                }
            }
            // The 3D trajectory controls use the same two visibility flags as the 2D ones.
            if (view3D) {
                if (trajectory2DVisible) {
                    if (!useButtons) {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(toggleDrawTrajectory3DMap, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(toggleDrawTrajectory3DMap, HorizontalLayout.place(5));
                        }
                    } else {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(buttonDrawTrajectory3DMap, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(buttonDrawTrajectory3DMap, HorizontalLayout.place(5));
                        }
                    }
                }
                if (trajectoryFast2DVisible) {
                    if (!useButtons) {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(toggleDrawTrajectory3DMapFast, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(toggleDrawTrajectory3DMapFast, HorizontalLayout.place(5));
                        }
                    } else {
                        if (rangeOfInterest == null) {
                            buttonPanel.add(buttonDrawTrajectory3DMapFast, HorizontalLayout.place(5));
                        } else if (RangeOfInterest.isReferenceOptionTrajectory(rangeOfInterest.getReferenceOption())) {
                            buttonPanel.add(buttonDrawTrajectory3DMapFast, HorizontalLayout.place(5));
                        }
                    }
                }
            }
            // With a range of interest, the add-selection option wins over the add-active option;
            // when neither applies, no add button is placed.
            if (rangeOfInterest != null) {
                if (RangeOfInterest.isReferenceOptionAddSelection(rangeOfInterest.getReferenceOption())) {
                    buttonPanel.add(buttonAddSelection, HorizontalLayout.place(5));
                } else if (RangeOfInterest.isReferenceOptionAddActive(rangeOfInterest.getReferenceOption())) {
                    buttonPanel.add(buttonAddDataset, HorizontalLayout.place(5));
                }
            }
            // Clear sits last in both families whenever clearVisible is set.
            if (clearVisible) {
                buttonPanel.add(buttonClear, HorizontalLayout.place(5));
            }
        } else {
            // Only-lines toolbar: the same draw, select and import rules with the only-lines
            // toggles, and no trajectory or add buttons.
            if (draw2DVisible && !view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleDrawOn2DMapOnlyLines, HorizontalLayout.place(0));
                } else if (RangeOfInterest.isReferenceOptionDraw(rangeOfInterest.getReferenceOption())) {
                    buttonPanel.add(toggleDrawOn2DMapOnlyLines, HorizontalLayout.place(0));
                }
            }
            if (draw3DVisible && view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleDrawOn3DMapOnlyLines, HorizontalLayout.place(5));
                } else if (RangeOfInterest.isReferenceOptionDraw(rangeOfInterest.getReferenceOption())) {
                    buttonPanel.add(toggleDrawOn3DMapOnlyLines, HorizontalLayout.place(5));
                }
            }
            if (select2DVisible && !view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleSelectOn2DMapOnlyLines, HorizontalLayout.place(5));
                }
            }
            if (select3DVisible && view3D) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleSelectOn3DMapOnlyLines, HorizontalLayout.place(5));
                }
            }
            if (importVisible) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleImportLines, HorizontalLayout.place(5));
                }
            }
            // Length profile is placed only in the 3D view and only when there is no range of
            // interest.
            if (lengthProfileVisible) {
                if (view3D) {
                    if (rangeOfInterest == null) {
                        buttonPanel.add(toggleDrawLengthProfile, HorizontalLayout.place(5));
                    }
                }
            }
            if (perpendicularVisible) {
                if (rangeOfInterest == null) {
                    buttonPanel.add(toggleDrawPerpendicular, HorizontalLayout.place(5));
                }
            }
            if (clearVisible) {
                buttonPanel.add(buttonClear, HorizontalLayout.place(5));
            }
        }
        // After removeAll and add, Swing needs revalidate to lay out the new children and repaint
        // to clear what was drawn before.
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    /**
     * Clear all state of buttons (calls deactivate)
     */
    public final void clearPanel() {
        // Deselects all seventeen toggles, then stops every running tool. The stop has to be
        // explicit, because setSelected on a toggle does not fire its ActionEvent and so never
        // reaches actionPerformed.
        clearAllToggleButtons(true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true);
        deactivateTools();
    }

    /**
     * Clear all state of toggle buttons
     *
     * @param ctdm2
     * @param ctdm3
     * @param ctsm2
     * @param ctsm3
     * @param cti
     * @param ctdt2
     * @param ctdtf2
     * @param ctdt3
     * @param ctdtf3
     * @param ctdm2l
     * @param ctdm3l
     * @param ctsm2l
     * @param ctsm3l
     * @param ctil
     * @param ctdlp
     * @param ctdp
     * @param cta
     */
    public final void clearAllToggleButtons(boolean ctdm2,
            boolean ctdm3,
            boolean ctsm2,
            boolean ctsm3,
            boolean cti,
            boolean ctdt2,
            boolean ctdtf2,
            boolean ctdt3,
            boolean ctdtf3,
            boolean ctdm2l,
            boolean ctdm3l,
            boolean ctsm2l,
            boolean ctsm3l,
            boolean ctil,
            boolean ctdlp,
            boolean ctdp,
            boolean cta) {
        // Parameters follow the order: draw 2D/3D, select 2D/3D, import, trajectory 2D, fast 2D,
        // trajectory 3D, fast 3D, the five only-lines toggles, length profile, perpendicular and
        // add selection. Only selection is reset; labels keep their current text.
        if (ctdm2) {
            toggleDrawOn2DMap.setSelected(false);
        }
        if (ctdm3) {
            toggleDrawOn3DMap.setSelected(false);
        }
        if (ctsm2) {
            toggleSelectOn2DMap.setSelected(false);
        }
        if (ctsm3) {
            toggleSelectOn3DMap.setSelected(false);
        }
        if (cti) {
            toggleImport.setSelected(false);
        }
        if (ctdt2) {
            toggleDrawTrajectory2DMap.setSelected(false);
        }
        if (ctdtf2) {
            toggleDrawTrajectory2DMapFast.setSelected(false);
        }
        if (ctdt3) {
            toggleDrawTrajectory3DMap.setSelected(false);
        }
        if (ctdtf3) {
            toggleDrawTrajectory3DMapFast.setSelected(false);
        }
        if (ctdm2l) {
            toggleDrawOn2DMapOnlyLines.setSelected(false);
        }
        if (ctdm3l) {
            toggleDrawOn3DMapOnlyLines.setSelected(false);
        }
        if (ctsm2l) {
            toggleSelectOn2DMapOnlyLines.setSelected(false);
        }
        if (ctsm3l) {
            toggleSelectOn3DMapOnlyLines.setSelected(false);
        }
        if (ctil) {
            toggleImportLines.setSelected(false);
        }
        if (ctdlp) {
            toggleDrawLengthProfile.setSelected(false);
        }
        if (ctdp) {
            toggleDrawPerpendicular.setSelected(false);
        }
        if (cta) {
            toggleAddSelection.setSelected(false);
        }

        // After deselecting, the choice area is rebuilt, so it empties if no selected toggle
        // remains.
        updateChoicePanel();
    }

    /**
     * Clear path directory
     */
    public final void clearPathDirectory() {
        // Without a directory there is nothing to clear.
        if (pathDirectory == null) {
            return;
        }
        // Only the path file is deleted; the directory stays. The controller then resets its
        // dataset and drops its saved path lines so nothing from the old file is drawn again.
        File pathFile = PathController.getPathFile(pathDirectory);
        if (pathFile != null) {
            if (pathFile.exists()) {
                pathFile.delete();
                controlManager.getPathController().setDataSet();
                controlManager.getPathController().clearSaveDataSetPathLines();
            }
        }
    }

    /**
     * Set path directory
     *
     * @param pathDirectory
     */
    public final void setPathDirectory(File pathDirectory) {
        // Order matters: the controller reloads its dataset and saved lines for the new directory,
        // then clearPanel stops tools tied to the old path, and enabled states are computed last
        // from the new directory.
        this.pathDirectory = pathDirectory;
        controlManager.getPathController().setDataSet();
        // Manage saved dataset pathlines
        controlManager.getPathController().createListDataSetPathLines();
        // Clear panel
        clearPanel();
        // Set cleared state on buttons
        updateButtonsEnabled();
    }

    /**
     * Show PathDataSet in DataSetList
     *
     * @param showPathDataSetInDataSetList
     */
    public final void setShowPathDataSetInDataSetList(boolean showPathDataSetInDataSetList) {
        // Decides which client getOrbitClient hands out; it starts as true.
        this.showPathDataSetInDataSetList = showPathDataSetInDataSetList;
    }

    /**
     * Deactivate active tools
     */
    private void deactivateTools() {
        // Stops controller-run modes first (3D draw, perpendicular, length profile), then each
        // active tool, putting back the pan function of the matching view. Inactive tools are
        // skipped, so with nothing running only the queries happen.
        if (controlManager.getPathController().isDrawOn3DMap(drawOnlyLines)) {
            stopDrawOn3DMap();
        }
        if (controlManager.getPathController().isDrawPerpendicular()) {
            controlManager.getPathController().stopDrawPerpendicular();
        }
        if (controlManager.getPathController().isDrawOn3DMapLengthProfile()) {
            controlManager.getPathController().stopDrawOn3DMapLengthProfile();
            // The length-profile toggle is relabelled from the controller's now stopped state,
            // which also deselects it.
            setToggleButton_DrawOn3DLengthProfile();
        }
        if (drawTrajectory2DTool.isActivated()) {
            drawTrajectory2DTool.deactivate();
            controlManager.setPanFunction();
        }
        if (drawTrajectoryFast2DTool.isActivated()) {
            drawTrajectoryFast2DTool.deactivate();
            controlManager.setPanFunction();
        }
        if (drawTrajectory3DTool.isActivated()) {
            drawTrajectory3DTool.deactivate();
            controlManager.setPanFunction3D();
        }
        if (drawTrajectoryFast3DTool.isActivated()) {
            drawTrajectoryFast3DTool.deactivate();
            controlManager.setPanFunction3D();
        }
        if (drawOnlyLines2DTool.isActivated()) {
            drawOnlyLines2DTool.deactivate();
            controlManager.setPanFunction();
        }
        if (drawOn2DMapTool.isActivated()) {
            drawOn2DMapTool.deactivate();
            controlManager.setPanFunction();
        }
        if (selectOnlyLines2DTool.isActivated()) {
            selectOnlyLines2DTool.deactivate();
            controlManager.setPanFunction();
        }
        if (selectOn2DMapTool.isActivated()) {
            selectOn2DMapTool.deactivate();
            controlManager.setPanFunction();
        }
        if (selectOnlyLines3DTool.isActivated()) {
            selectOnlyLines3DTool.deactivate();
            controlManager.setPanFunction3D();
        }
        if (selectOn3DMapTool.isActivated()) {
            selectOn3DMapTool.deactivate();
            controlManager.setPanFunction3D();
        }
    }

    /**
     * Set new Z of path
     *
     * @param z
     */
    public final void setNewZ(double z) {
        // Forwards the height to the path controller, which applies it to the path.
        controlManager.getPathController().setNewZ(z);
    }

    /**
     * Set only lines selection (no trajectory)
     *
     * @param drawOnlyLines
     */
    public final void setDrawOnlyLines(boolean drawOnlyLines) {
        // Only the toolbar is rebuilt; enabled states, selected toggles and running tools are left
        // as they are until the next refresh.
        this.drawOnlyLines = drawOnlyLines;
        rebuildToolbar();
    }

    /**
     * Set draw thickness
     *
     * @param drawThickness
     */
    public final void setDrawThickness(boolean drawThickness) {
        this.drawThickness = drawThickness;
    }

    /**
     * Draw thickness
     *
     * @return
     */
    public final boolean drawThickness() {
        return drawThickness;
    }

    /**
     * Set thickness
     *
     * @param thickness
     */
    public final void setThickness(double thickness) {
        this.thickness = thickness;
    }

    /**
     * Get thickness
     *
     * @return
     */
    public final double getThickness() {
        return thickness;
    }

    /**
     * Set GPS times
     *
     * @param gpsTimes
     */
    public final void setGPSTimes(boolean gpsTimes) {
        this.gpsTimes = gpsTimes;
    }

    /**
     * GPS times
     *
     * @return
     */
    public final boolean hasGPSTimes() {
        return gpsTimes;
    }

    /**
     * Path directory
     *
     * @return
     */
    public final File getPathDirectory() {
        return pathDirectory;
    }

    /**
     * Has path file
     *
     * @return
     */
    public final boolean hasPathFile() {
        // True only when a directory is set and the path file that PathController derives from it
        // exists on disk.
        if (pathDirectory == null) {
            return false;
        }
        File pathFile = PathController.getPathFile(pathDirectory);
        if (pathFile != null) {
            if (pathFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get fixed string path length, for a double value
     *
     * @param pathLength
     * @return
     */
    public static String getStringPathLength(double pathLength) {
        // Formatting goes through UnitManager with a null second argument.
        return UnitManager.getFixedStringValue(pathLength, null);
    }

    /**
     * Get fixed string path length
     *
     * @return
     */
    public final String getStringPathLength() {
        // Takes the length from the path controller and formats it with the static overload.
        double pathLength = getDoublePathLength();
        return getStringPathLength(pathLength);
    }

    /**
     * Get double path length
     *
     * @return
     */
    public final double getDoublePathLength() {
        // Forwards to the path controller, which computes the length.
        return controlManager.getPathController().getPathLength();
    }

    /**
     * Get SpatialObject of path length
     *
     * @return
     */
    public final CRSSpatialObject getSpatialObjectPath() {
        // Forwards to the path controller for the spatial object measured as the path length.
        return controlManager.getPathController().getSpatialObjectLength();
    }

    /**
     * Update panel under choice buttons
     */
    private void updateChoicePanel() {
        // Checks the toggles in a fixed order and shows the panel of the first selected one,
        // unless its hide flag is set; at most one panel is shown.
        choicePanel.removeAll();
        if (!drawOnlyLines) {
            if (toggleDrawOn2DMap.isSelected()) {
                if (!hidePanelDrawOn2DMap) {
                    choicePanel.add(panelDrawOn2DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawOn3DMap.isSelected()) {
                if (!hidePanelDrawOn3DMap) {
                    choicePanel.add(panelDrawOn3DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleSelectOn2DMap.isSelected()) {
                if (!hidePanelSelectOn2DMap) {
                    choicePanel.add(panelSelectOn2DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleSelectOn3DMap.isSelected()) {
                if (!hidePanelSelectOn3DMap) {
                    choicePanel.add(panelSelectOn3DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleImport.isSelected()) {
                if (!hidePanelImport) {
                    choicePanel.add(panelImport, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawTrajectory2DMap.isSelected()) {
                if (!hidePanelDrawTrajectory2DMap) {
                    choicePanel.add(panelDrawTrajectory2DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawTrajectory2DMapFast.isSelected()) {
                if (!hidePanelDrawTrajectory2DMapFast) {
                    choicePanel.add(panelDrawTrajectory2DMapFast, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawTrajectory3DMap.isSelected()) {
                if (!hidePanelDrawTrajectory2DMap) {
                    choicePanel.add(panelDrawTrajectory2DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawTrajectory3DMapFast.isSelected()) {
                if (!hidePanelDrawTrajectory2DMapFast) {
                    choicePanel.add(panelDrawTrajectory2DMapFast, VerticalLayout.place(0, false));
                }
            } else if (toggleAddSelection.isSelected()) {
                if (!hidePanelAddSelection) {
                    choicePanel.add(panelAddSelection, VerticalLayout.place(0, false));
                }
            }
        } else {
            // The only-lines family shares the draw, select and import panels and their hide flags
            // with the plain family.
            if (toggleDrawOn2DMapOnlyLines.isSelected()) {
                if (!hidePanelDrawOn2DMap) {
                    choicePanel.add(panelDrawOn2DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawOn3DMapOnlyLines.isSelected()) {
                if (!hidePanelDrawOn3DMap) {
                    choicePanel.add(panelDrawOn3DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleSelectOn2DMapOnlyLines.isSelected()) {
                if (!hidePanelSelectOn2DMap) {
                    choicePanel.add(panelSelectOn2DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleSelectOn3DMapOnlyLines.isSelected()) {
                if (!hidePanelSelectOn3DMap) {
                    choicePanel.add(panelSelectOn3DMap, VerticalLayout.place(0, false));
                }
            } else if (toggleImportLines.isSelected()) {
                if (!hidePanelImport) {
                    choicePanel.add(panelImport, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawLengthProfile.isSelected()) {
                if (!hidePanelDrawLengthProfile) {
                    choicePanel.add(panelDrawLengthProfile, VerticalLayout.place(0, false));
                }
            } else if (toggleDrawPerpendicular.isSelected()) {
                if (!hidePanelDrawPerpendicular) {
                    choicePanel.add(panelDrawPerpendicular, VerticalLayout.place(0, false));
                }
            }
        }
        // Same Swing refresh as in rebuildToolbar after changing children.
        choicePanel.revalidate();
        choicePanel.repaint();
    }

    /**
     * Set depending toggle button on state (for DrawOn3DMapOnly lines)
     */
    public final void setToggleButton_DrawOn3DMapOnlyLines() {
        // Follows the controller's drawing state, not the button: if the controller is not
        // drawing, the toggle is also deselected so the button cannot show a stale state.
        boolean selected = controlManager.getPathController().isDrawOn3DMap(drawOnlyLines);
        if (selected) {
            toggleDrawOn3DMapOnlyLines.setText(textStopDrawOn3DMapOnlyLines);
        } else {
            toggleDrawOn3DMapOnlyLines.setSelected(false);
            toggleDrawOn3DMapOnlyLines.setText(textDrawOn3DMapOnlyLines);
        }
    }

    /**
     * Reset depending toggle button on state (for DrawOn3DMap)
     */
    private void resetDrawOn3DMapButton() {
        // Counterpart for the plain 3D draw toggle, again driven by the controller's state.
        boolean selected = controlManager.getPathController().isDrawOn3DMap(drawOnlyLines);
        if (selected) {
            toggleDrawOn3DMap.setText(textStopDrawOn3DMap);
        } else {
            toggleDrawOn3DMap.setSelected(false);
            toggleDrawOn3DMap.setText(textDrawOn3DMap);
        }
    }

    /**
     * Set depending toggle button on state (for DrawOn3DLengthProfile)
     */
    public final void setToggleButton_DrawOn3DLengthProfile() {
        // Driven by the controller's length-profile state; it deselects the toggle when no profile
        // is being drawn.
        boolean selected = controlManager.getPathController().isDrawOn3DMapLengthProfile();
        if (selected) {
            toggleDrawLengthProfile.setText(textStopDrawLengthProfile);
        } else {
            toggleDrawLengthProfile.setSelected(false);
            toggleDrawLengthProfile.setText(textDrawLengthProfile);
        }
    }

    /**
     * Set depending toggle button on state (for DrawPerpendicular)
     */
    public final void setToggleButton_DrawPerpendicular() {
        // Driven by the controller's perpendicular state in the same way.
        boolean selected = controlManager.getPathController().isDrawPerpendicular();
        if (selected) {
            toggleDrawPerpendicular.setText(textStopDrawPerpendicular);
        } else {
            toggleDrawPerpendicular.setSelected(false);
            toggleDrawPerpendicular.setText(textDrawPerpendicular);
        }
    }

    /**
     * Set draw on 2D map only lines button text
     */
    public final void setToggleButtonDrawOn2DMapOnlyLines() {
        // Unlike the underscore variants, these helpers take the toggle's own selection as the
        // truth and only change its label.
        if (toggleDrawOn2DMapOnlyLines.isSelected()) {
            toggleDrawOn2DMapOnlyLines.setText(textStopDrawOn2DMapOnlyLines);
        } else {
            toggleDrawOn2DMapOnlyLines.setText(textDrawOn2DMapOnlyLines);
        }
    }

    /**
     * Set draw on 2D map button text
     */
    public final void setToggleButtonDrawOn2DMap() {
        if (toggleDrawOn2DMap.isSelected()) {
            toggleDrawOn2DMap.setText(textStopDrawOn2DMap);
        } else {
            toggleDrawOn2DMap.setText(textDrawOn2DMap);
        }
    }

    /**
     * Set draw on 3D map button text
     */
    public final void setToggleButtonDrawOn3DMap() {
        if (toggleDrawOn3DMap.isSelected()) {
            toggleDrawOn3DMap.setText(textStopDrawOn3DMap);
        } else {
            toggleDrawOn3DMap.setText(textDrawOn3DMap);
        }
    }

    /**
     * Set draw on 3D map button text (only lines)
     */
    public final void setToggleButtonDrawOn3DMapOnlyLines() {
        if (toggleDrawOn3DMapOnlyLines.isSelected()) {
            toggleDrawOn3DMapOnlyLines.setText(textStopDrawOn3DMapOnlyLines);
        } else {
            toggleDrawOn3DMapOnlyLines.setText(textDrawOn3DMapOnlyLines);
        }
    }

    /**
     * Set select on 2D map only lines button text
     */
    public final void setToggleButtonSelectOn2DMapOnlyLines() {
        if (toggleSelectOn2DMapOnlyLines.isSelected()) {
            toggleSelectOn2DMapOnlyLines.setText(textStopSelectOn2DMapOnlyLines);
        } else {
            toggleSelectOn2DMapOnlyLines.setText(textSelectOn2DMapOnlyLines);
        }
    }

    /**
     * Set select on 2D map button text
     */
    public final void setToggleButtonSelectOn2DMap() {
        if (toggleSelectOn2DMap.isSelected()) {
            toggleSelectOn2DMap.setText(textStopSelectOn2DMap);
        } else {
            toggleSelectOn2DMap.setText(textSelectOn2DMap);
        }
    }

    /**
     * Set select on 3D map button text (only lines)
     */
    public final void setToggleButtonSelectOn3DMapOnlyLines() {
        if (toggleSelectOn3DMapOnlyLines.isSelected()) {
            toggleSelectOn3DMapOnlyLines.setText(textStopSelectOn3DMapOnlyLines);
        } else {
            toggleSelectOn3DMapOnlyLines.setText(textSelectOn3DMapOnlyLines);
        }
    }

    /**
     * Set select on 3D map button text
     */
    public final void setToggleButtonSelectOn3DMap() {
        if (toggleSelectOn3DMap.isSelected()) {
            toggleSelectOn3DMap.setText(textStopSelectOn3DMap);
        } else {
            toggleSelectOn3DMap.setText(textSelectOn3DMap);
        }
    }

    /**
     * Set draw trajectory 2D button text
     */
    public final void setToggleButtonDrawTrajectory2DMap() {
        // The toggle and its plain button are relabelled together, so whichever one is on the
        // toolbar shows the current state.
        if (toggleDrawTrajectory2DMap.isSelected()) {
            toggleDrawTrajectory2DMap.setText(textStopDrawTrajectory);
            buttonDrawTrajectory2DMap.setText(textStopDrawTrajectory);
        } else {
            toggleDrawTrajectory2DMap.setText(textDrawTrajectory);
            buttonDrawTrajectory2DMap.setText(textDrawTrajectory);
        }
    }

    /**
     * Set draw fast trajectory 2D button text
     */
    public final void setToggleButtonDrawTrajectory2DMapFast() {
        if (toggleDrawTrajectory2DMapFast.isSelected()) {
            toggleDrawTrajectory2DMapFast.setText(textStopDrawTrajectoryFast);
            buttonDrawTrajectory2DMapFast.setText(textStopDrawTrajectoryFast);
        } else {
            toggleDrawTrajectory2DMapFast.setText(textDrawTrajectoryFast);
            buttonDrawTrajectory2DMapFast.setText(textDrawTrajectoryFast);
        }
    }

    /**
     * Set draw trajectory 3D button text
     */
    public final void setToggleButtonDrawTrajectory3DMap() {
        if (toggleDrawTrajectory3DMap.isSelected()) {
            toggleDrawTrajectory3DMap.setText(textStopDrawTrajectory);
            buttonDrawTrajectory3DMap.setText(textStopDrawTrajectory);
        } else {
            toggleDrawTrajectory3DMap.setText(textDrawTrajectory);
            buttonDrawTrajectory3DMap.setText(textDrawTrajectory);
        }
    }

    /**
     * Set draw fast trajectory 3D button text
     */
    public final void setToggleButtonDrawTrajectory3DMapFast() {
        if (toggleDrawTrajectory3DMapFast.isSelected()) {
            toggleDrawTrajectory3DMapFast.setText(textStopDrawTrajectoryFast);
            buttonDrawTrajectory3DMapFast.setText(textStopDrawTrajectoryFast);
        } else {
            toggleDrawTrajectory3DMapFast.setText(textDrawTrajectoryFast);
            buttonDrawTrajectory3DMapFast.setText(textDrawTrajectoryFast);
        }
    }

    /**
     * Set draw length profile button text
     */
    public final void setToggleButtonDrawLengthProfile() {
        if (toggleDrawLengthProfile.isSelected()) {
            toggleDrawLengthProfile.setText(textStopDrawLengthProfile);
        } else {
            toggleDrawLengthProfile.setText(textDrawLengthProfile);
        }
    }

    /**
     * Set draw perpendicular button text
     */
    public final void setToggleButtonDrawPerpendicular() {
        if (toggleDrawPerpendicular.isSelected()) {
            toggleDrawPerpendicular.setText(textStopDrawPerpendicular);
        } else {
            toggleDrawPerpendicular.setText(textDrawPerpendicular);
        }
    }

    /**
     * Call stopDrawOn3DMap
     */
    public final void stopDrawOn3DMap() {
        // Both branches call the same controller stop with the current flag; they differ only in
        // which 3D draw toggle is then relabelled and, if needed, deselected.
        if (!drawOnlyLines) {
            controlManager.getPathController().stopDrawOn3DMap(drawOnlyLines);
            resetDrawOn3DMapButton();
        } else {
            controlManager.getPathController().stopDrawOn3DMap(drawOnlyLines);
            setToggleButton_DrawOn3DMapOnlyLines();
        }
    }

    /**
     * Action performed
     *
     * @param event
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Every branch tells the source apart by identity, and most call deactivateTools first so
        // that only one mode runs at a time.
        if (toggleDrawOn3DMap == event.getSource()) {
            deactivateTools();
            if (toggleDrawOn3DMap.isSelected()) {
                controlManager.getPathController().startDrawOn3DMap(drawOnlyLines);
            } else {
                controlManager.getPathController().stopDrawOn3DMap(drawOnlyLines);
            }
            resetDrawOn3DMapButton();
        } else if (toggleDrawOn2DMap == event.getSource()) {
            deactivateTools();
            if (toggleDrawOn2DMap.isSelected()) {
                // Draw tools for the 2D map are installed as the active viewport function, whereas
                // select tools are switched on with activate.
                controlManager.getViewportFunctionManager2D().setActiveFunction(drawOn2DMapTool);
            } else {
                controlManager.setPanFunction();
            }
            setToggleButtonDrawOn2DMap();
        } else if (toggleSelectOn2DMap == event.getSource()) {
            deactivateTools();
            if (toggleSelectOn2DMap.isSelected()) {
                selectOn2DMapTool.activate();
            } else {
                selectOn2DMapTool.deactivate();
                controlManager.setPanFunction();
            }
            setToggleButtonSelectOn2DMap();
        } else if (toggleSelectOn3DMap == event.getSource()) {
            deactivateTools();
            if (toggleSelectOn3DMap.isSelected()) {
                selectOn3DMapTool.activate();
            } else {
                selectOn3DMapTool.deactivate();
                controlManager.setPanFunction3D();
            }
            setToggleButtonSelectOn3DMap();
        } else if (toggleImport == event.getSource()) {
            deactivateTools();
            // The file dialog offers the two vector file extensions with matching descriptions at
            // the same index.
            String formatsI[] = {"ovf", "ovt"};
            String formatsD[] = {"Orbit Vector File", "Orbit Vector Tiled"};
            String path = FileSelection.selectReadFile(null, controlManager.getPathComponent().getComponent(), null, formatsI, formatsD);
            Message.print("PathComponent", "Selected file : " + path);
            if (path != null) {
                // If importing fails, setDataSet resets the controller's dataset; the toggle is
                // deselected either way, so import acts like a one-shot button.
                boolean done = controlManager.getPathController().selectPath(path, drawOnlyLines);
                if (!done) {
                    controlManager.getPathController().setDataSet();
                }
                toggleImport.setSelected(false);
                informPathListener(true);
            } else {
                Message.print("PathComponent", "Cancel");
                toggleImport.setSelected(false);
            }
        } else if (toggleAddSelection == event.getSource()) {
            deactivateTools();
            // Without selected objects a warning is printed and shown in a dialog instead of
            // calling the controller.
            if (!controlManager.hasSelectedObjects()) {
                String title = Settings.getLanguage("interactive.path3d.title.add_line_selection", "Select path");
                String message = Settings.getLanguage("interactive.path3d.message.add_selection", "First select objects in one dataset!");
                Message.printWarning("PathComponent", message);
                MessageDialog.showWarningDialog(null, message, title);
            } else {
                ObjectList objectList = controlManager.getDesktop().getSelectedObjectList();
                boolean done = controlManager.getPathController().addSelection(objectList);
                if (!done) {
                    controlManager.getPathController().setDataSet();
                }
            }
            // Deselected in both outcomes, and the listener is informed even when only the warning
            // was shown.
            toggleAddSelection.setSelected(false);
            informPathListener(true);
        } else if (toggleDrawTrajectory2DMap == event.getSource()) {
            deactivateTools();
            if (toggleDrawTrajectory2DMap.isSelected()) {
                // The controller prepares the path from trajectories before the tool is installed,
                // and the listener is told with thickness drawing off.
                controlManager.getPathController().setPathWithTrajectories();
                controlManager.getViewportFunctionManager2D().setActiveFunction(drawTrajectory2DTool);
                informPathListener(false);
            } else {
                controlManager.setPanFunction();
            }
            setToggleButtonDrawTrajectory2DMap();
        } else if (toggleDrawTrajectory2DMapFast == event.getSource()) {
            deactivateTools();
            if (toggleDrawTrajectory2DMapFast.isSelected()) {
                controlManager.getPathController().setPathWithTrajectoryAreas();
                controlManager.getViewportFunctionManager2D().setActiveFunction(drawTrajectoryFast2DTool);
                informPathListener(false);
            } else {
                controlManager.setPanFunction();
            }
            setToggleButtonDrawTrajectory2DMapFast();
        } else if (buttonDrawTrajectory2DMap == event.getSource()) {
            // doClick flips the hidden toggle and fires its ActionEvent, so this call ends up in
            // the trajectory toggle branch above.
            toggleDrawTrajectory2DMap.doClick();
        } else if (buttonDrawTrajectory2DMapFast == event.getSource()) {
            toggleDrawTrajectory2DMapFast.doClick();
        } else if (toggleDrawTrajectory3DMap == event.getSource()) {
            deactivateTools();
            if (toggleDrawTrajectory3DMap.isSelected()) {
                // Same sequence as the 2D branch, but the tool goes on the 3D viewport function
                // manager.
                controlManager.getPathController().setPathWithTrajectories();
                controlManager.getViewportFunctionManager3D().setActiveFunction(drawTrajectory3DTool);
                informPathListener(false);
            } else {
                controlManager.setPanFunction3D();
            }
            setToggleButtonDrawTrajectory3DMap();
        } else if (toggleDrawTrajectory3DMapFast == event.getSource()) {
            deactivateTools();
            if (toggleDrawTrajectory3DMapFast.isSelected()) {
                controlManager.getPathController().setPathWithTrajectoryAreas();
                controlManager.getViewportFunctionManager3D().setActiveFunction(drawTrajectoryFast3DTool);
                informPathListener(false);
            } else {
                controlManager.setPanFunction3D();
            }
            setToggleButtonDrawTrajectory3DMapFast();
        } else if (buttonDrawTrajectory3DMap == event.getSource()) {
            toggleDrawTrajectory3DMap.doClick();
        } else if (buttonDrawTrajectory3DMapFast == event.getSource()) {
            toggleDrawTrajectory3DMapFast.doClick();
        } else if (toggleDrawLengthProfile == event.getSource()) {
            deactivateTools();
            if (toggleDrawLengthProfile.isSelected()) {
                controlManager.getPathController().startDrawOn3DMapLengthProfile();
            } else {
                controlManager.getPathController().stopDrawOn3DMapLengthProfile();
            }
            setToggleButton_DrawOn3DLengthProfile();
        } else if (toggleDrawPerpendicular == event.getSource()) {
            deactivateTools();
            if (toggleDrawPerpendicular.isSelected()) {
                // The controller is told which view is active, because perpendicular drawing is
                // offered in both views.
                controlManager.getPathController().startDrawPerpendicular(controlManager.isView3D());
            } else {
                controlManager.getPathController().stopDrawPerpendicular();
            }
            setToggleButton_DrawPerpendicular();
        } else if (toggleDrawOn2DMapOnlyLines == event.getSource()) {
            deactivateTools();
            if (toggleDrawOn2DMapOnlyLines.isSelected()) {
                controlManager.getViewportFunctionManager2D().setActiveFunction(drawOnlyLines2DTool);
            } else {
                controlManager.setPanFunction();
            }
            setToggleButtonDrawOn2DMapOnlyLines();
        } else if (toggleDrawOn3DMapOnlyLines == event.getSource()) {
            deactivateTools();
            if (toggleDrawOn3DMapOnlyLines.isSelected()) {
                // Uses the same controller start and stop calls as the plain 3D toggle;
                // drawOnlyLines tells the controller which family is drawing.
                controlManager.getPathController().startDrawOn3DMap(drawOnlyLines);
            } else {
                controlManager.getPathController().stopDrawOn3DMap(drawOnlyLines);
            }
            setToggleButton_DrawOn3DMapOnlyLines();
        } else if (toggleSelectOn2DMapOnlyLines == event.getSource()) {
            deactivateTools();
            if (toggleSelectOn2DMapOnlyLines.isSelected()) {
                selectOnlyLines2DTool.activate();
            } else {
                selectOnlyLines2DTool.deactivate();
                controlManager.setPanFunction();
            }
            setToggleButtonSelectOn2DMapOnlyLines();
        } else if (toggleSelectOn3DMapOnlyLines == event.getSource()) {
            deactivateTools();
            if (toggleSelectOn3DMapOnlyLines.isSelected()) {
                selectOnlyLines3DTool.activate();
            } else {
                selectOnlyLines3DTool.deactivate();
                controlManager.setPanFunction3D();
            }
            setToggleButtonSelectOn3DMapOnlyLines();
        } else if (toggleImportLines == event.getSource()) {
            deactivateTools();
            String formatsI[] = {"ovf", "ovt"};
            String formatsD[] = {"Orbit Vector File", "Orbit Vector Tiled"};
            String path = FileSelection.selectReadFile(null, controlManager.getPathComponent().getComponent(), null, formatsI, formatsD);
            Message.print("PathComponent", "Selected file : " + path);
            if (path != null) {
                boolean done = controlManager.getPathController().selectPath(path, drawOnlyLines);
                if (!done) {
                    controlManager.getPathController().setDataSet();
                }
                toggleImportLines.setSelected(false);
                // Unlike the plain import, the listener gets the thickness held by controlManager.
                informPathListener(true, controlManager.getThickness());
            } else {
                Message.print("PathComponent", "Cancel");
                toggleImportLines.setSelected(false);
            }
        } else if (event.getSource() == buttonAddSelection) {
            // One press adds the objects currently selected; on success nothing is shown, and an
            // error message from the controller goes to a dialog. A null or empty list falls
            // through to the warning below.
            ObjectList objectList = controlManager.getDesktop().getSelectedObjectList();
            if (objectList != null) {
                if (objectList.size() != 0) {
                    String error = controlManager.getPathController().addObjectsFromObjectList(objectList);
                    if (error != null) {
                        Message.printError("PathComponent", error);
                        MessageDialog.showErrorDialog(null, error, dialogTitle);
                    }
                    return;
                }
            }
            String error = Settings.getLanguage("interactive.path3d.message.add_selection.line_point_dataset", "First select one object in line dataset or multiple objects in point dataset!");
            Message.printWarning("PathComponent", error);
            MessageDialog.showWarningDialog(null, error, dialogTitle);
        } else if (event.getSource() == buttonAddDataset) {
            // An item must be active in the dataset list and hold a dataset; both checks give the
            // same warning.
            DataSetListItem selectedItem = controlManager.getDataSetList().getSelected();
            if (selectedItem == null) {
                String error = Settings.getLanguage("interactive.path3d.message.add_dataset.line_point_dataset", "First activate line or point dataset in Dataset List!");
                Message.printWarning("PathComponent", error);
                MessageDialog.showWarningDialog(null, error, dialogTitle);
                return;
            }
            I_DataSet dataSet = selectedItem.getDataSet();
            if (dataSet == null) {
                String error = Settings.getLanguage("interactive.path3d.message.add_dataset.line_point_dataset", "First activate line or point dataset in Dataset List!");
                Message.printWarning("PathComponent", error);
                MessageDialog.showWarningDialog(null, error, dialogTitle);
                return;
            }
            // Every object of that dataset is offered to the controller; a non-null result is an
            // error text to show.
            String error = controlManager.getPathController().addObjectsFromActiveDataSet(dataSet);
            if (error != null) {
                Message.printError("PathComponent", error);
                MessageDialog.showErrorDialog(null, error, dialogTitle);
                return;
            }
        } else if (buttonClear == event.getSource()) {
            // Clear order: stop and deselect everything, delete the path file, recompute enabled
            // states (clear is then disabled because the file is gone), rebuild the toolbar, then
            // notify the listener.
            clearPanel();
            clearPathDirectory();
            updateButtonsEnabled();
            rebuildToolbar();
            informPathListener(true);
        }
    }

    /**
     * Zoom to DataSet
     *
     * @param dataSet
     * @param clearSelection
     * @throws Exception
     */
    public final void zoomToDataSet(I_DataSet dataSet, boolean clearSelection) throws Exception {
        // The zoom target is chosen by the active view; exceptions from the zoom helpers go to the
        // caller.
        if (!controlManager.isView3D()) {
            ControlManager.zoomToDataSetOn2DMap(controlManager.getViewportComponent(), dataSet, clearSelection);
        } else {
            ControlManager.zoomToDataSetOn3DMap(controlManager.getMap3DViewer(), dataSet, clearSelection);
        }
    }

    /**
     * Zoom to bounds
     *
     * @param bounds
     * @param clearSelection
     * @throws Exception
     */
    public final void zoomToBounds(CRSSpatialBounds bounds, boolean clearSelection) throws Exception {
        // Same view-based dispatch as zoomToDataSet, for a bounds object.
        if (!controlManager.isView3D()) {
            ControlManager.zoomToBoundsOn2DMap(controlManager.getViewportComponent(), bounds, clearSelection);
        } else {
            ControlManager.zoomToBoundsOn3DMap(controlManager.getMap3DViewer(), bounds, clearSelection);
        }
    }

    /**
     * Visibility of displayed dataset
     *
     * @param visible
     */
    public final void setDataSetVisible(boolean visible) {
        // Forwards the visibility flag to the path controller.
        controlManager.getPathController().setDataSetVisible(visible);
    }

    /**
     * Set zoom to DataSet
     *
     * @param zoom
     */
    public final void setZoomToDataSet(boolean zoom) {
        // Forwards the flag to the path controller, which holds the zoom setting.
        controlManager.getPathController().setZoomToDataSet(zoom);
    }

    /**
     * Refresh all
     */
    private void refreshAll() {
        // Used when the map view changes: stop everything, recompute enabled states, and rebuild
        // the toolbar for the current view.
        clearPanel();
        updateButtonsEnabled();
        rebuildToolbar();
    }

    /**
     * Workspace changed element
     */
    @Override
    public final void changedWorkspaceElement(ToolWorkspace workspace, String event, String gui) {
        // Reacts only to visibility events for the 3D map and 2D map identifiers, since showing
        // either map changes which view's buttons apply.
        if (event.equals("setElementVisible")) {
            if (gui != null) {
                if (gui.equals("torvibex_map3D")) {
                    refreshAll();
                } else if (gui.equals("torvibex_map")) {
                    refreshAll();
                }
            }
        }
    }

    /**
     * Set trajectory listener
     *
     * @param trajectoryListener
     */
    public final void setTrajectoryListener(ITrajectoryListener trajectoryListener) {
        // Source of trajectory data; without it, trajectory buttons stay disabled and the getters
        // below return empty lists.
        this.trajectoryListener = trajectoryListener;
    }

    /**
     * Has trajectories
     *
     * @return
     */
    public final boolean hasTrajectories() {
        // False without a listener, which keeps the plain trajectory controls disabled.
        if (trajectoryListener == null) {
            return false;
        }
        return trajectoryListener.hasTrajectories();
    }

    /**
     * Get DataSetPathLines
     *
     * @param selectedOnly
     * @return
     */
    public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean selectedOnly) {
        // Never returns null: a missing listener or a null answer gives a new empty list.
        if (trajectoryListener == null) {
            return new ArrayList<DataSetPathLine>();
        } else {
            ArrayList<DataSetPathLine> dataSetPathLines = trajectoryListener.getDataSetPathLines(selectedOnly);
            if (dataSetPathLines == null) {
                return new ArrayList<DataSetPathLine>();
            } else {
                return dataSetPathLines;
            }
        }
    }

    /**
     * Has AreaTrajectoryObjects
     *
     * @return
     */
    public final boolean hasAreaTrajectoryObjects() {
        // False without a listener, which keeps the fast trajectory controls disabled.
        if (trajectoryListener == null) {
            return false;
        }
        return trajectoryListener.hasAreaTrajectoryObjects();
    }

    /**
     * Get AreaTrajectoryObjects
     *
     * @return
     */
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        // Never returns null, by the same rule as getDataSetPathLines.
        if (trajectoryListener == null) {
            return new ArrayList<AreaTrajectoryObject>();
        } else {
            ArrayList<AreaTrajectoryObject> areaTrajectoryObjects = trajectoryListener.getAreaTrajectoryObjects();
            if (areaTrajectoryObjects == null) {
                return new ArrayList<AreaTrajectoryObject>();
            } else {
                return areaTrajectoryObjects;
            }
        }
    }
    
    /**
     * Changed ObjectList
     */
    @Override
    public final void changedObjects(ObjectList objectList) {
    }

    /**
     * Changed active object
     */
    @Override
    public final void changedActiveObject(ObjectList objectList) {
        // A changed active object can change whether objects are selected, which the add-selection
        // toggle depends on; with no directory the buttons are already disabled, so the update is
        // skipped.
        if (pathDirectory != null) {
            updateButtonsEnabled();
        }
    }
}
