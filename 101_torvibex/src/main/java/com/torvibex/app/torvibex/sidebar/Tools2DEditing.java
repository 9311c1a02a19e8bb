/*
 * Builds the sidebar panel for 2D editing and keeps its controls in sync with editing state and
 * preferences in both directions. The constructor fetches the edit and standard function groups
 * from the desktop's 2D function manager. It lays out their start actions as buttons and adds two
 * numeric fields for the group's object and point distances. It also adds three check boxes bound
 * to the main and snap preferences. User edits flow from key and action handlers into the group or
 * preferences. Changes made elsewhere flow back through the group's state listener and the
 * preference change callbacks. A shared updating flag stops those programmatic writes from being
 * echoed back as user edits.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.SnapPreferences;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This tool collects the 2D editing functions and presents them in a panel.
 *
 */
class Tools2DEditing implements UIFPreferenceManager.ChangeListener,
        SnapPreferences.ChangeListener, ToolAction.Listener, ActionListener {

    private TorviBexApplication application;
    private UIFDesktop desktop;
    private EditFunctionGroup editFunctionGroup;
    /**
     * Both actions report to actionPerformed(ToolAction), but only preferencesAction takes a
     * branch there.
     */
    private ToolAction preferencesAction;
    private ToolAction highlightPointsAction;

    /**
     * Each field mirrors one distance of the edit group: key releases push typed values into the
     * group, and group state events write values back into the field.
     */
    private ONumericTextField objectDistanceField;
    private ONumericTextField pointDistanceField;

    private JPanel mainPanel;
    /**
     * The first two boxes mirror show-vertices and show-directions in the main preferences; the
     * third mirrors highlight-snap-candidates in the snap preferences.
     */
    private JCheckBox showVerticesBox;
    private JCheckBox showDirectionsBox;
    private JCheckBox highlightSnapBox;

    private UIFPreferenceManager mainPreferences;
    private SnapPreferences snapPreferences;

    /**
     * Set true while code writes to the boxes or distance fields; the check box handler and both
     * key handlers return early while it is set, so a programmatic update is not pushed back as if
     * the user made it.
     */
    private boolean updating;

    /**
     * Creates a new instance of the 2D editing tools
     *
     * @param application to use for the tools
     */
    public Tools2DEditing(TorviBexApplication application) {
        this.application = application;
        this.desktop = this.application.getDesktop();

        mainPreferences = this.application.getMainModule().getPreferences();
        snapPreferences = this.application.getViewManager().getSnapManager().getPreferences();
        // Registered so that preference changes made anywhere re-read all three boxes through
        // updateCheckBoxes.
        mainPreferences.addChangeListener(this);
        snapPreferences.addChangeListener(this);

        preferencesAction = ToolActionFactory.create("", "torvibex.menu.preferences", "Preferences", "", this);
        highlightPointsAction = ToolActionFactory.create("", "uif.snap.view.highlight.points", "Highlight all snappable object points", "", this);

        showVerticesBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.show.vertices", "Show Vertices of selections"));
        showVerticesBox.addActionListener(this);
        showDirectionsBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.show.directions", "Show Directions of selections"));
        showDirectionsBox.addActionListener(this);
        // Adding this object as action listener routes clicks on this box into
        // actionPerformed(ActionEvent), the same path as the two plain boxes above.
        highlightSnapBox = highlightPointsAction.createCheckBox(true);
        highlightSnapBox.addActionListener(this);

        ViewportFunctionManager functionManager = desktop.getViewportFunctionManager2D();
        // The casts rely on the 2D function manager holding groups under exactly these names with
        // these types; the edit group supplies almost every button below and both distance values.
        editFunctionGroup = (EditFunctionGroup) functionManager.findFunctionGroup("EditFunctionGroup");
        StandardFunctionGroup standardGroup = (StandardFunctionGroup) functionManager.findFunctionGroup("StandardFunctionGroup");

        objectDistanceField = OrbitComponents.createNumericTextField(1.0, 6, 4);
        // Seeded from the group so the field shows the current distance before any state event
        // arrives.
        objectDistanceField.setValue(editFunctionGroup.getDistanceObject());
        pointDistanceField = OrbitComponents.createNumericTextField(1.0, 6, 4);
        pointDistanceField.setValue(editFunctionGroup.getDistancePoint());

        JPanel topPanel = OrbitLookAndFeel.createSideBarPanel(new HorizontalLayout());
        Components.setPreferredHeight(topPanel, 50);
        topPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getNewObject().getStartAction(), true, true, true));
        topPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getAddSymbolObject().getStartAction(), true, true, true));

        // Object editing buttons
        JPanel buttonPanel = OrbitLookAndFeel.createSideBarPanel();
        buttonPanel.setLayout(new VerticalLayout());

        JPanel objectPanel1 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        objectPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getMoveResizeObject().getStartAction()));
        objectPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getMerge().getStartAction()));
        objectPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getMergeAndDissolve().getStartAction()));
        objectPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getExplode().getStartAction()));
        objectPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getErase().getStartAction()));
        buttonPanel.add(objectPanel1);

        JPanel objectPanel2 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        objectPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getSquare().getStartAction()));
        objectPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getSquareCLN().getStartAction()));
        objectPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRotate().getStartAction()));
        objectPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRotateObjectToCLnFunction().getStartAction()));
        buttonPanel.add(objectPanel2);

        JPanel objectPanel3 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        objectPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getDuplicate().getStartAction()));
        objectPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getParallelPoint().getStartAction()));
        objectPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getParallelDistance().getStartAction()));
        // The object distance field sits in the same row as the parallel-distance button; its
        // value is the group's object distance.
        objectPanel3.add(objectDistanceField);
        buttonPanel.add(objectPanel3);

        JPanel objectPanel4 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        objectPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRotateClockwise().getStartAction()));
        objectPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRotateCounterClockwise().getStartAction()));
        objectPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getConstructionLineFlip().getStartAction()));
        objectPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRescale().getStartAction()));
        objectPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getFitInFunction().getStartAction()));
        buttonPanel.add(objectPanel4);

        JPanel pointPanel = OrbitLookAndFeel.createSideBarPanel();
        pointPanel.setLayout(new VerticalLayout());

        JPanel pointPanel1 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        pointPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getMovePoint().getStartAction()));
        pointPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getAddPoint().getStartAction()));
        pointPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRemovePoint().getStartAction()));
        pointPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getAreaFromPoint().getStartAction()));
        pointPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRemoveSegment().getStartAction()));
        pointPanel.add(pointPanel1);

        JPanel pointPanel2 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        pointPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getAddRemovePart().getStartAction()));
        pointPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRemovePart().getStartAction()));
        pointPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getAddRemoveSelectedPart().getStartAction()));
        pointPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getCut().getStartAction()));
        pointPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getPlanigraph().getStartAction()));
        pointPanel.add(pointPanel2);

        JPanel pointPanel3 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        pointPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getDuplicateSegment().getStartAction()));
        pointPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getParallelSegmentPoint().getStartAction()));
        pointPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getParallelSegmentDistance().getStartAction()));
        // The point distance field sits beside the segment parallel-distance button and mirrors
        // the group's point distance.
        pointPanel3.add(pointDistanceField);
        pointPanel.add(pointPanel3);

        JPanel pointPanel4 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        pointPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getMergeParts().getStartAction()));
        pointPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getConnect().getStartAction()));
        pointPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getReversePoints().getStartAction()));
        pointPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getOptimizePoints().getStartAction()));
        pointPanel4.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getExplodeLine().getStartAction()));
        pointPanel.add(pointPanel4);

        JPanel snapLabel = OrbitComponents.createPanel(new HorizontalLayout());
        // The button fires preferencesAction, which opens the editing preference page through
        // actionPerformed(ToolAction).
        snapLabel.add(OrbitLookAndFeel.createSideBarPanelButton(preferencesAction), HorizontalLayout.place(0));
        snapLabel.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.snap", "Snap Preferences")), HorizontalLayout.place(2));
        JPanel snapPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        snapPanel.add(showVerticesBox);
        snapPanel.add(showDirectionsBox);
        snapPanel.add(highlightSnapBox);

        JPanel canvas = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
        canvas.add(snapLabel, VerticalLayout.place(0));
        canvas.add(snapPanel, VerticalLayout.place(5));

        OToolBar mainToolBar = OrbitComponents.createToolBar();
        // The button comes from the main toolbar's activate-select action, so clicking it behaves
        // like that toolbar button; only its icon is replaced with the select function's icon.
        JButton activateSelect = application.getMainModule().getActionCenter().getMainToolBar().getActivateSelect().createButton();
        activateSelect = OrbitLookAndFeel.createSideBarPanelButton(activateSelect);
        activateSelect.setIcon(standardGroup.getSelectFunction().getAction().getIcon());
        mainToolBar.add(activateSelect);
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(standardGroup.getSelectFunction().getClearAction().createButton()));
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getDelete().getStartAction().createButton()));
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getUndo().getAction().createButton()));
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRedo().getAction().createButton()));

        // Stacks the toolbar, the new-object row and three titled sections for object editing,
        // vertex editing and the appearance settings.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        mainPanel.add(mainToolBar, VerticalLayout.place(0, true));
        mainPanel.add(topPanel, VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.tools.edit.object.title", "Edit Object"), new JComponent[]{buttonPanel}), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.tools.edit.vertex.title", "Edit Vertex"), new JComponent[]{pointPanel}), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextAppearance(), new JComponent[]{canvas}), VerticalLayout.place(2, true));

        objectDistanceField.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Skips while the field is being set from a group event, so that value is not
                // written back to the group.
                if (updating) {
                    return;
                }
                Double newValue = objectDistanceField.getDouble();
                // The group's setter is called only when the typed value differs from the current
                // distance.
                if (editFunctionGroup.getDistanceObject() != newValue) {
                    editFunctionGroup.setDistanceObject(newValue);
                }
            }
        });

        pointDistanceField.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Same guard as the object field: no write-back while a group event is updating
                // the field.
                if (updating) {
                    return;
                }
                Double newValue = pointDistanceField.getDouble();
                if (editFunctionGroup.getDistancePoint() != newValue) {
                    editFunctionGroup.setDistancePoint(newValue);
                }
            }
        });


        editFunctionGroup.addListener(new EditFunctionGroup.StateListener() {

            @Override
            public void editDistancePointChanged(EditFunctionGroup editFunctionGroup, double distance) {
                updating = true;
                pointDistanceField.setValue(distance);
                updating = false;
            }

            @Override
            public void editDistanceObjectChanged(EditFunctionGroup editFunctionGroup, double distance) {
                updating = true;
                objectDistanceField.setValue(distance);
                updating = false;
            }
        });

        // Initial sync of the three boxes from the current preferences.
        updateCheckBoxes();
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Updates the check boxes
     */
    private void updateCheckBoxes() {
        // Raised so that actionPerformed(ActionEvent) ignores any event the writes below might
        // cause. Otherwise it could copy a mix of old and new box states back into both preference
        // sets and save them.
        updating = true;
        showVerticesBox.setSelected(mainPreferences.getShowVertices());
        showDirectionsBox.setSelected(mainPreferences.getShowDirections());
        highlightSnapBox.setSelected(snapPreferences.getHighlightSnapCandidates());
        updating = false;
    }

    protected void switchedMapCanvas() {
        // isMap is false exactly when the desktop shows the 3D view. In that case both distance
        // fields and the whole edit group are disabled, and switching back to 2D enables them
        // again.
        boolean isMap = !desktop.isView3D();
        objectDistanceField.setEnabled(isMap);
        pointDistanceField.setEnabled(isMap);
        editFunctionGroup.setEnabled(isMap);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (updating) {
            return;
        }
        // All three box states are written and both preference sets saved, whichever box was
        // clicked. One click therefore persists the full state of both sets.
        mainPreferences.setShowVertices(showVerticesBox.isSelected());
        mainPreferences.setShowDirections(showDirectionsBox.isSelected());
        snapPreferences.setHighlightSnapCandidates(highlightSnapBox.isSelected());

        mainPreferences.savePreferences();
        snapPreferences.savePreferences();
    }

    @Override
    public void preferencesChanged(UIFPreferenceManager preferenceManager) {
        // A change in the main preferences re-reads all three boxes, including the snap one.
        updateCheckBoxes();
    }

    @Override
    public void preferencesChanged(SnapPreferences preferences) {
        // A change in the snap preferences likewise re-reads all three boxes.
        updateCheckBoxes();
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // Events from highlightPointsAction match no branch here; its box's state reaches the
        // preferences through actionPerformed(ActionEvent) instead.
        if (preferencesAction == toolAction) {
            application.openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT, "editing"); //NOI18N
        }
    }
}
