/*
 * Builds the 2D annotation sidebar. The constructor looks up the annotation function group from
 * the desktop's 2D viewport function manager and wraps its actions in sidebar buttons. It stacks
 * them into one vertical panel: a top toolbar, the file options menu, and three titled sections. A
 * listener registered on the group keeps the overlay and scaled toggle buttons and the file name
 * field in step with the group's state. getComponent hands out the assembled panel, while
 * setFileName and updateEnabledForView let outside code push a file name or the 3D-view enable
 * state. updateEnabledForView uses the toggle buttons without a null check, so it depends on the
 * constructor having created them.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Set of sidebar annotation tools.
 */
class Tools2DAnnotations {

    /**
     * Kept only so updateEnabledForView can ask whether the desktop is in 3D view.
     */
    private UIFDesktop desktop;
    private JPanel sidebarPanel;
    private FileOptionsMenuSideBar fileOptionsMenu;
    /**
     * Non-editable field taken from the file options menu; both the group listener and setFileName
     * write to it, so the last writer wins.
     */
    private JTextField fileNameField;
    /**
     * Assigned later in the constructor than the listener is registered, which is why the listener
     * guards it against null.
     */
    private JToggleButton overlayModeButton;
    private JToggleButton scaledModeButton;
    /**
     * Source of every action shown in the sidebar; all buttons are built from this one group, so
     * one lookup feeds the whole panel.
     */
    private AnnotationFunctionGroup annotationGroup;

    /**
     * Create a set of annotation tools.
     */
    public Tools2DAnnotations(UIFDesktop desktop) {       
        
        // Stored first because updateEnabledForView reads it later; the constructor itself only
        // uses the parameter for the group lookup.
        this.desktop = desktop;

        // find annotation function group
        annotationGroup = (AnnotationFunctionGroup)
            desktop.getViewportFunctionManager2D().
                    findFunctionGroup("AnnotationFunctionGroup");

                // create file options menu
                fileOptionsMenu = new FileOptionsMenuSideBar(
                        annotationGroup.getNewDataSetAction(),
                        annotationGroup.getOpenDataSetAction(),
                        annotationGroup.getSaveDataSetAction(),
                        annotationGroup.getSaveDataSetAsAction(),
                        annotationGroup.getCloseDataSetAction(),
                        null);
                // Taken from the menu before the listener exists, so name-change events can update
                // it from the first notification on.
                fileNameField = fileOptionsMenu.getTextFieldNotEditable();

                // watch for state of annotation group changing, so we can update
                // states of mode toggle buttons and the file name
                annotationGroup.addListener(new AnnotationFunctionGroup.StateListener() {
                    // New-object-type changes are ignored; the sidebar mirrors only overlay mode,
                    // scaled mode and the data set name.
                    @Override public void annotationNewObjectTypeChanged(
                            AnnotationFunctionGroup group, int newObjectType,
                            boolean created) {}
                    @Override public void annotationOverlayModeChanged(
                            AnnotationFunctionGroup group, boolean overlayMode) {
                        // The listener is added before the toggle buttons are created further
                        // down, so an event fired in that gap finds null here and is skipped; the
                        // buttons then take their initial selection from isOverlayMode and
                        // isScaledMode when they are created.
                        if (overlayModeButton != null) {
                            overlayModeButton.setSelected(overlayMode);
                        }
                    }
                    @Override public void annotationSelectionScaledChanged(
                            AnnotationFunctionGroup group, boolean selectionScaled) {
                        // Same guard as for the overlay button, for events arriving before
                        // scaledModeButton is assigned.
                        if (scaledModeButton != null) {
                            scaledModeButton.setSelected(selectionScaled);
                        }
                    }
                    @Override public void annotationNameChanged(
                            AnnotationFunctionGroup group, String name) {
                        // Keeps the shown name in step with the group, e.g. after a save-as
                        // changes the name.
                        if (fileNameField != null) {
                            fileNameField.setText(name);
                        }
                    }
                });

                // create "new annotation" panel

                JPanel newObjectsPanel = OrbitLookAndFeel.createSideBarPanel();
                // Three horizontal rows follow, holding four, five and five creation buttons
                // respectively.
                newObjectsPanel.setLayout(new VerticalLayout());

                JPanel newObjectsPanel1 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                newObjectsPanel.add(newObjectsPanel1);
                newObjectsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewRectangleAction()));
                newObjectsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewCircleAction()));
                newObjectsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewAreaAction()));
                newObjectsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewPointAction()));

                JPanel newObjectsPanel2 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                newObjectsPanel.add(newObjectsPanel2);
                newObjectsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewLineAction()));
                newObjectsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewFreehandAction()));
                newObjectsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewArrowAction()));
                newObjectsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewDimensionAction()));
                newObjectsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewNoteAction()));

                JPanel newObjectsPanel3 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                newObjectsPanel.add(newObjectsPanel3);
                newObjectsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewTextAction()));
                newObjectsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewTextboxAction()));
                newObjectsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewTextcalloutAction()));
                newObjectsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewTextboxRndAction()));
                newObjectsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNewTextcalloutRndAction()));

                // create "edit annotation" panel
                
                JPanel panelEdit = OrbitLookAndFeel.createSideBarPanel();
                panelEdit.setLayout(new VerticalLayout());

                JPanel editAnnotationButtonsPanel1 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                panelEdit.add(editAnnotationButtonsPanel1);
                // The select start action is also added to the top toolbar below, so two buttons
                // drive the same action.
                editAnnotationButtonsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getSelectFunction().getStartAction()));
                editAnnotationButtonsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getCopyFunction().getStartAction()));
                editAnnotationButtonsPanel1.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getPasteFormatFunction().getStartAction()));

                JPanel editAnnotationButtonsPanel2 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                panelEdit.add(editAnnotationButtonsPanel2);
                editAnnotationButtonsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getMoveVertexFunction().getStartAction()));
                editAnnotationButtonsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getRotateFunction().getStartAction()));
                // The rotate function contributes four buttons in this row: start, clear, rotate
                // left and rotate right.
                editAnnotationButtonsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getRotateFunction().getClearAction()));
                editAnnotationButtonsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getRotateFunction().getRotateLeftAction()));
                editAnnotationButtonsPanel2.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getRotateFunction().getRotateRightAction()));

                JPanel editAnnotationButtonsPanel3 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                panelEdit.add(editAnnotationButtonsPanel3);
                // Nudge actions are taken straight from the nudge function, not through a
                // getStartAction call as the rows above do.
                editAnnotationButtonsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNudgeFunction().getNudgeLeft()));
                editAnnotationButtonsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNudgeFunction().getNudgeRight()));
                editAnnotationButtonsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNudgeFunction().getNudgeUp()));
                editAnnotationButtonsPanel3.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getNudgeFunction().getNudgeDown()));   
                
                        
                JPanel editAnnotationButtonsPanel4 = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                panelEdit.add(editAnnotationButtonsPanel4);               
                
                // create appearance panel

                overlayModeButton = OrbitLookAndFeel.createSideBarPanelToggleButton(
                        annotationGroup.getToggleOverlayModeAction(),
                        annotationGroup.isOverlayMode());
                scaledModeButton = OrbitLookAndFeel.createSideBarPanelToggleButton(
                        annotationGroup.getScaledOrUnscaledAction(),
                        annotationGroup.isScaledMode());

                JPanel panelAppearance = OrbitLookAndFeel.createSideBarPanel();
                panelAppearance.setLayout(new VerticalLayout());

                JPanel panelAppearanceButtons = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
                panelAppearance.add(panelAppearanceButtons);
                panelAppearanceButtons.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getZoomToExtentAction()));
                // The row reads left to right as zoom to extent, overlay toggle, reset all sizes,
                // scaled toggle.
                panelAppearanceButtons.add(overlayModeButton);
                panelAppearanceButtons.add(OrbitLookAndFeel.createSideBarPanelButton(
                        annotationGroup.getResetSizeFunction().getResetAllAction()));

                panelAppearanceButtons.add(scaledModeButton);


                // put together side bar panel

                OToolBar top1=OrbitComponents.createToolBar();
                top1.add(OrbitLookAndFeel.createSideBarPanelButton(annotationGroup.getSelectFunction().getStartAction()));
                top1.add(OrbitLookAndFeel.createSideBarPanelButton(annotationGroup.getDeleteFunction().getStartAction()));

                // Built with the plain constructor and with content-area filling turned off,
                // unlike top1, which comes from the factory.
                OToolBar top2=new OToolBar();
                top2.setContentAreaFilled(false);
                top2.addLeft(OrbitLookAndFeel.createSideBarPanelButton(annotationGroup.getShowPropertiesFunction().getStartAction(),true,true,true));
                top2.addLeft(OrbitLookAndFeel.createSideBarPanelButton(annotationGroup.getEditTextAction(),true,true,true));

                // Wraps top2 so the properties and edit-text buttons can be passed as the second
                // component of the Edit Annotation section.
                JPanel panelProperties=OrbitComponents.createPanel(new HorizontalLayout());
                panelProperties.add(top2);
                // Sections are added in the order toolbar, file options menu, New, Edit,
                // appearance; the toolbar gets place 0 and the rest place 2.
                sidebarPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0));
                sidebarPanel.add(top1, VerticalLayout.place(0, true));
                sidebarPanel.add(fileOptionsMenu.getComponent(), VerticalLayout.place(
                        2, true));
                // Section titles are looked up by key, with the English text used as the fallback.
                sidebarPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
                        Settings.getLanguage("torvibex.tools.annotation.new.title", "New Annotation"),
                        new JComponent[] { newObjectsPanel }),
                        VerticalLayout.place(2, true));
                sidebarPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
                        Settings.getLanguage("torvibex.tools.annotation.edit.title", "Edit Annotation"),
                        new JComponent[] { panelEdit, panelProperties }),VerticalLayout.place(2, true));
                sidebarPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
                        OrbitNaming.getTextAppearance(),
                        new JComponent[] { panelAppearance }),
                        VerticalLayout.place(2, true));
    }

    /**
     * Get the actual swing component for this panel.
     * @return swing component
     */
    public JComponent getComponent() {
        // Returns the same panel built once in the constructor; a new panel is never created here.
        return sidebarPanel;
    }
    
    /**
     * Set the displayed file name.
     *
     * @param fileName the filename to set
     */
    public void setFileName(String fileName) {
        // Guards against a null field, which the menu could return; in that case the name is
        // silently dropped.
        if (fileNameField!=null) {
            fileNameField.setText(fileName);
        }
    }

    /**
     * Enables the components only when the desktop is not in 3D view.
     */
    final void updateEnabledForView() {
        // Example: when the desktop is in 3D view, isView3D is true, so enabled is false and both
        // toggles and the group are disabled; returning to 2D re-enables all three.
        boolean enabled = !desktop.isView3D();
        overlayModeButton.setEnabled(enabled);
        scaledModeButton.setEnabled(enabled);
        annotationGroup.setEnabled(enabled);
    }
}
