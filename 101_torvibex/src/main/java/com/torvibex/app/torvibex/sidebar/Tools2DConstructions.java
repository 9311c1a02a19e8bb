/*
 * Builds the sidebar panel for the 2D construction and fence tools, and keeps its input widgets in
 * step with two function groups. The construction and fence groups are looked up by name from the
 * desktop's 2D viewport function manager, and their actions become the panel's buttons. Edits flow
 * from the widgets into the groups through key, change and action listeners. Group state flows
 * back into the widgets through state listeners that set updatingFromListener, so those writes are
 * not sent back to the groups. The file-options menu shows the current data set's file name, and
 * updateEnabledState disables the tools while the desktop is in 3D view.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.orbitx.interactive.construction.ConstructionDataSet;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OAdvancedSlider;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the change listener for the transparency slider and the action listener for the
 * construction visibility button; all other widgets use anonymous listeners created in the
 * constructor.
 */
class Tools2DConstructions implements ActionListener, ChangeListener {

    /**
     * Read only by updateEnabledState, which asks it whether the 3D view is active.
     */
    private UIFDesktop viewportDesktop;

    private JPanel mainPanel;

    private FileOptionsMenuSideBar fileOptionsMenu;

    /**
     * Non-editable field taken from the file-options menu; the constructionsChanged listener sets
     * its text to the data set's file name, or to the empty string when there is none.
     */
    private JTextField fileNameField;

    /**
     * The point and line fields both edit the single construction distance of the group, and the
     * group's distance listener writes every new value into both, so they always show the same
     * number.
     */
    private ONumericTextField pointDistanceField, lineDistanceField, fenceBufferField;

    private JToggleButton fenceVisibilityButton, fenceOutsideHiddenButton, constructionVisibilityButton;

    /**
     * Works in the range 0 to 1 and mirrors the fence group's outside transparency.
     */
    private OAdvancedSlider fenceTransparencySlider;

    /**
     * Resolved in the constructor by the name "ConstructionFunctionGroup" and cast; if the manager
     * returns another type under that name, construction fails with a ClassCastException.
     */
    private ConstructionFunctionGroup constructionFunctionGroup;

    private FenceFunctionGroup fenceFunctionGroup;

    /**
     * True only while a group state listener is writing a value into a widget; each widget
     * listener returns early when it is set, which stops a value pushed in from the group being
     * written straight back to it.
     */
    private boolean updatingFromListener;

    /**
     * Everything is built and wired here, so each of the two groups must already be registered in
     * the 2D function manager when the panel is created.
     */
    public Tools2DConstructions(UIFDesktop viewportDesktop) {
        this.viewportDesktop = viewportDesktop;

        ViewportFunctionManager functionManager2D = viewportDesktop.getViewportFunctionManager2D();
        functionManager2D.findFunctionGroup("EditFunctionGroup");
        // Lookups are by fixed name strings, so renaming a group's registration breaks this panel
        // at construction time.
        constructionFunctionGroup = (ConstructionFunctionGroup) functionManager2D.findFunctionGroup("ConstructionFunctionGroup");
        fenceFunctionGroup = (FenceFunctionGroup) functionManager2D.findFunctionGroup("FenceFunctionGroup");
        functionManager2D.findFunctionGroup("StandardFunctionGroup");

        // ======PREPARING THE COMPONENTS

        pointDistanceField = OrbitComponents.createNumericTextField(1, 6, 4);
        // Starts at 1.0 rather than reading the group's distance; the field only catches up when
        // the group reports a distance change.
        pointDistanceField.setValue(1.0);
        // Reacts on key release, after the typed character is already in the field's text, so
        // getDouble sees the updated number.
        pointDistanceField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent keyEvent) {
            }

            @Override
            public void keyPressed(KeyEvent keyEvent) {
            }

            @Override
            public void keyReleased(KeyEvent keyEvent) {
                if(updatingFromListener) {
                    return;
                }
                // A lone "-" is a negative number still being typed, so it is skipped rather than
                // parsed; once the user types "-2", the value -2.0 is applied.
                String str = pointDistanceField.getText();
                if (str.equals("-"))
                    return;
                // The setter is called only when the value differs, so key releases that do not
                // change the number, such as arrow keys, do not raise a group distance event.
                Double value =pointDistanceField.getDouble();
                // A change triggers constructionDistanceChanged, which rewrites both distance
                // fields; for example, typing 2.5 here sets the line field to 2.5 as well.
                if (constructionFunctionGroup.getDistance() != value)
                    constructionFunctionGroup.setDistance(value);
            }
        });
        lineDistanceField = OrbitComponents.createNumericTextField(1, 6, 4);
        lineDistanceField.setValue(1.0);
        // Same handling as the point field; both fields write the same group distance.
        lineDistanceField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent keyEvent) {
            }

            @Override
            public void keyPressed(KeyEvent keyEvent) {
            }

            @Override
            public void keyReleased(KeyEvent keyEvent) {
                if(updatingFromListener) {
                    return;
                }
                String str = lineDistanceField.getText();
                if (str.equals("-"))
                    return;
                Double value =lineDistanceField.getDouble();
                if (constructionFunctionGroup.getDistance() != value)
                    constructionFunctionGroup.setDistance(value);
            }
        });

        // The slider is seeded from the fence group's current outside transparency, and its change
        // listener is this object, so user moves reach stateChanged.
        fenceTransparencySlider = OrbitComponents.createAdvancedSlider(OrbitComponents.createSlider());
        fenceTransparencySlider.setLimits(0, 1);
        fenceTransparencySlider.setValue(fenceFunctionGroup.getFenceOutsideTransparency());
        fenceTransparencySlider.setToolTipText(Settings.getLanguage("interactive.fenceeditor.hide.outside.transparency.tooltip", "Adjust transparency for hidden view"));
        fenceTransparencySlider.setShowBoundaryIcons(false);
        fenceTransparencySlider.setShowLabel(false);
        fenceTransparencySlider.addChangeListener(this);
        // Keeps the slider's own minimum height but widens its preferred size to 150 pixels so it
        // fits on the appearance row.
        int minimumHeight = fenceTransparencySlider.getComponent().getMinimumSize().height;
        fenceTransparencySlider.getComponent().setPreferredSize(new Dimension(150, minimumHeight));
        fenceBufferField = OrbitComponents.createNumericTextField(1, 6, 4);
        // Unlike the distance fields, this field is seeded from the group's current buffer
        // distance.
        fenceBufferField.setValue(fenceFunctionGroup.getBufferDistance());
        fenceBufferField.addKeyListener(new KeyListener() {

            public void keyTyped(KeyEvent evt) {
            }

            public void keyPressed(KeyEvent evt) {
            }

            // There is no lone "-" check here, so each key release reads the number straight from
            // getDouble and sends it on if it differs from the group's value.
            public void keyReleased(KeyEvent evt) {
                if(updatingFromListener) {
                    return;
                }
                Double value = fenceBufferField.getDouble();
                if (fenceFunctionGroup.getBufferDistance() != value) {
                    fenceFunctionGroup.setBufferDistance(value);
                }
            }
        });

        // Each toggle button starts in the state its group reports; only the construction button
        // gets this object as its action listener, the other two rely on their group actions.
        constructionVisibilityButton = OrbitLookAndFeel.createSideBarPanelToggleButton(constructionFunctionGroup.getToggleVisibilityAction(), constructionFunctionGroup.isConstructionsVisible());
        constructionVisibilityButton.addActionListener(this);
        fenceVisibilityButton = OrbitLookAndFeel.createSideBarPanelToggleButton(fenceFunctionGroup.getToggleFenceVisibilityAction(), fenceFunctionGroup.isFenceVisible());
        fenceOutsideHiddenButton = OrbitLookAndFeel.createSideBarPanelToggleButton(fenceFunctionGroup.getToggleFenceOutsideHiddenAction(), fenceFunctionGroup.isFenceOutsideHidden());

        // Pushes fence group state into the widgets; each update sets updatingFromListener in a
        // try block and clears it in finally, so an exception thrown by a widget cannot leave the
        // flag stuck on.
        fenceFunctionGroup.addListener(new FenceFunctionGroup.StateListener() {

            @Override
            public void fenceBufferDistanceChanged(FenceFunctionGroup fenceFunctionGroup, double bufferDistance) {
                try {
                    updatingFromListener = true;
                    fenceBufferField.setValue(bufferDistance);
                } finally {
                    updatingFromListener = false;
                }
            }

            // Empty, so fence visibility changes do not update fenceVisibilityButton from here.
            @Override
            public void fenceVisibilityChanged(FenceFunctionGroup fenceGroup, boolean fenceVisible) {
            }

            @Override
            public void fenceOutsideHiddenChanged(FenceFunctionGroup fenceGroup, boolean fenceOutsideHidden) {
                try {
                    updatingFromListener = true;
                    // If the toggle button fires its action on setSelected, actionPerformed
                    // returns early because the flag is set.
                    fenceOutsideHiddenButton.setSelected(fenceOutsideHidden);
                } finally {
                    updatingFromListener = false;
                }
            }

            @Override
            public void fenceOutsideTransparencyChanged(FenceFunctionGroup fenceGroup, double outsideTransparency) {
                try {
                    updatingFromListener = true;
                    // If the slider's setValue raises a change event, stateChanged sees the flag
                    // and does not write the value back to the group.
                    fenceTransparencySlider.setValue(outsideTransparency);
                } finally {
                    updatingFromListener = false;
                }
            }
        });
        // Pushes construction group state into the widgets under the same flag guard as the fence
        // listener.
        constructionFunctionGroup.addListener(new ConstructionFunctionGroup.StateListener() {

            @Override
            public void constructionVisibilityChanged(ConstructionFunctionGroup constructionFunctionGroup, boolean visible) {
                try {
                    updatingFromListener = true;
                    constructionVisibilityButton.setSelected(visible);
                    // Fence visibility follows construction visibility, so switching constructions
                    // off hides the fence too.
                    fenceFunctionGroup.setFenceVisible(visible);
                } finally {
                    updatingFromListener = false;
                }
            }

            @Override
            public void constructionDistanceChanged(ConstructionFunctionGroup constructionFunctionGroup, double distance) {
                try {
                    updatingFromListener = true;
                    // Both fields receive the same value, keeping the point and line distance
                    // entries identical.
                    pointDistanceField.setValue(distance);
                    lineDistanceField.setValue(distance);
                } finally {
                    updatingFromListener = false;
                }
            }
        });

        // Each titled section is a vertical stack of horizontal rows of tool buttons, and each
        // button is built from a function's start action.
        JPanel pointPanel = OrbitLookAndFeel.createSideBarPanel();
        pointPanel.setLayout(new VerticalLayout());

        JPanel pointPanelPartA = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        pointPanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getNewPointOnVertex().getStartAction()));
        pointPanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getPointsOfVertex().getStartAction()));
        pointPanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getXyPoint().getStartAction()));
        pointPanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getNewPoint().getStartAction()));
        pointPanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getFootPoint().getStartAction()));
        pointPanel.add(pointPanelPartA);
        JPanel pointPanelPartB = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        pointPanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getPerpendicularPoint().getStartAction()));
        pointPanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getParallelPoint().getStartAction()));
        pointPanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getFollowVertexFunction().getStartAction()));
        pointPanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getIntersectionObjPoint().getStartAction()));
        pointPanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getIntersectionCLNPoint().getStartAction()));
        pointPanel.add(pointPanelPartB);
        JPanel pointPanelPartC = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        // The distance field sits on the same row as the point delete buttons.
        pointPanelPartC.add(pointDistanceField);
        pointPanelPartC.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getDeleteConstructionPoint().getStartAction()));
        pointPanelPartC.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getDeleteAllConstructionPoints().getStartAction()));
        pointPanel.add(pointPanelPartC);

        JPanel linePanel = OrbitLookAndFeel.createSideBarPanel();
        linePanel.setLayout(new VerticalLayout());

        JPanel linePanelPartA = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        linePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getNewLine2Points().getStartAction()));
        linePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getObjectLine().getStartAction()));
        linePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getNewLineVertical().getStartAction()));
        linePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getNewLineHorizontal().getStartAction()));
        linePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getParallelVisualLine().getStartAction()));
        linePanel.add(linePanelPartA);
        JPanel linePanelPartB = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        linePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getParallelDistanceLine().getStartAction()));
        linePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getPerpendicularLine().getStartAction()));
        linePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getBisectorsLineFunction().getStartAction()));
        linePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getNewCircleFunction().getStartAction()));
        linePanel.add(linePanelPartB);
        JPanel linePanelPartC = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        // The line delete buttons are built from getAction rather than getStartAction, unlike most
        // other buttons in this panel.
        linePanelPartC.add(lineDistanceField);
        linePanelPartC.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getDeleteConstructionLine().getAction()));
        linePanelPartC.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getDeleteAllConstructionLines().getAction()));
        linePanel.add(linePanelPartC);

        JPanel fencePanel = OrbitLookAndFeel.createSideBarPanel();
        fencePanel.setLayout(new VerticalLayout());

        JPanel fencePanelPartA = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        fencePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getAddRemovePart().getStartAction()));
        fencePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton((fenceFunctionGroup.getMovePoint().getStartAction())));
        fencePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getAddPoint().getStartAction()));
        fencePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton((fenceFunctionGroup.getRemovePoint().getStartAction())));
        fencePanelPartA.add(OrbitLookAndFeel.createSideBarPanelButton((fenceFunctionGroup.getUndo().getStartAction())));
        fencePanel.add(fencePanelPartA);
        JPanel fencePanelPartB = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        fencePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getAddRemoveSelectedPart().getStartAction()));
        fencePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton((fenceFunctionGroup.getRemovePart().getStartAction())));
        fencePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getMergeParts().getStartAction()));
        fencePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton((fenceFunctionGroup.getSelectObjects().getStartAction())));
        fencePanelPartB.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getRemoveFence().getStartAction()));
        fencePanel.add(fencePanelPartB);
        JPanel fencePanelPartC = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        fencePanelPartC.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getParallelPoint().getStartAction()));
        fencePanelPartC.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getParallelDistance().getStartAction()));
        // The buffer distance field sits beside the fence parallel-point and parallel-distance
        // tools on the third row.
        fencePanelPartC.add(fenceBufferField);
        fencePanel.add(fencePanelPartC);

        JPanel appearancePanel = OrbitLookAndFeel.createSideBarPanel();
        appearancePanel.setLayout(new VerticalLayout());

        JPanel appearancePanelPart = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        // The appearance row holds the construction visibility toggle, the outside-hidden toggle
        // and the transparency slider; fenceVisibilityButton is not added to any panel.
        appearancePanelPart.add(constructionVisibilityButton);
        appearancePanelPart.add(fenceOutsideHiddenButton);
        appearancePanelPart.add(fenceTransparencySlider.getComponent(), HorizontalLayout.place(5, 0.5f));
        appearancePanel.add(appearancePanelPart);

        // The file menu is driven by the construction group's new, open, save, save-as and close
        // data set actions, with null passed as the last argument.
        fileOptionsMenu = new FileOptionsMenuSideBar(constructionFunctionGroup.getNewDataSetAction(), constructionFunctionGroup.getOpenDataSetAction(), constructionFunctionGroup.getSaveDataSetAction(), constructionFunctionGroup.getSaveDataSetAsAction(), constructionFunctionGroup.getCloseDataSetAction(), null);
        fileNameField = fileOptionsMenu.getTextFieldNotEditable();
        constructionFunctionGroup.addChangeListener(new ConstructionFunctionGroup.ChangeListener() {

            @Override
            public void constructionsChanged(ConstructionFunctionGroup constructionFunctionGroup) {
                // Either no data set or a data set without a file name clears the field rather
                // than leaving the old name in place.
                ConstructionDataSet dataSet = constructionFunctionGroup.getDataSet();
                if (dataSet == null) {
                    fileNameField.setText("");
                    return;
                }
                String path = dataSet.getFileName();
                if (path == null) {
                    fileNameField.setText("");
                    return;
                }
                // Only the last path element is shown; a data set saved as "projects/site.dat"
                // displays "site.dat".
                File file = new File(path);
                fileNameField.setText(file.getName());
            }
        });

        // The top toolbar repeats several commands from the sections below: select construction,
        // delete all points, delete all lines and remove fence.
        OToolBar toolBar = OrbitComponents.createToolBar();
        toolBar.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getSelectConstructionFunction().getStartAction()));
        toolBar.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getDeleteAllConstructionPoints().getStartAction()));
        toolBar.add(OrbitLookAndFeel.createSideBarPanelButton(constructionFunctionGroup.getDeleteAllConstructionLines().getStartAction()));
        toolBar.add(OrbitLookAndFeel.createSideBarPanelButton(fenceFunctionGroup.getRemoveFence().getStartAction()));

        // ======CREATING THE GUI

        JLabel dummy = new JLabel();
        // Fixed 15-pixel empty label used as a spacer between the Line and Fence sections.
        Components.setPreferredHeight(dummy, 15);

        // Sections are stacked top to bottom in the order they are added: toolbar, file menu,
        // Point, Line, spacer, Fence, Appearance.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0));
        mainPanel.add(toolBar, VerticalLayout.place(0, true));
        mainPanel.add(fileOptionsMenu.getComponent(), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.tools.construction.point.title", "Point"), pointPanel), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.tools.construction.line.title", "Line"), linePanel), VerticalLayout.place(2, true));
        mainPanel.add(dummy);
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.tools.construction.fence.title", "Fence"), fencePanel), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextAppearance(), appearancePanel), VerticalLayout.place(2, true));
    }

    /**
     * Returns the panel built by the constructor; the same instance is returned on every call.
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        // Slider changes made by the user are written to the fence group's outside transparency.
        if (updatingFromListener)
            return;
        fenceFunctionGroup.setFenceOutsideTransparency(fenceTransparencySlider.getValue());
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Returns early when the button's state was just set by the construction visibility
        // listener, so the group's own change is not written back to it.
        if (updatingFromListener)
            return;
        // The button's selected state becomes the construction visibility, which then triggers the
        // group listener that also updates fence visibility.
        constructionFunctionGroup.setConstructionsVisible(constructionVisibilityButton.isSelected());
    }

    /**
     * Enables both function groups and every input widget only in the 2D view; in 3D view all of
     * them, including the unplaced fenceVisibilityButton, are disabled together.
     */
    final void updateEnabledState() {
        boolean enabled = !viewportDesktop.isView3D();
        constructionFunctionGroup.setEnabled(enabled);
        fenceFunctionGroup.setEnabled(enabled);
        pointDistanceField.setEnabled(enabled);
        lineDistanceField.setEnabled(enabled);
        fenceBufferField.setEnabled(enabled);
        fenceVisibilityButton.setEnabled(enabled);
        fenceOutsideHiddenButton.setEnabled(enabled);
        constructionVisibilityButton.setEnabled(enabled);
        fenceTransparencySlider.setEnabled(enabled);
    }
}
