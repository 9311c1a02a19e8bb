/*
 * Builds the toolbar shown above the map viewport and rearranges it whenever the viewport mode
 * changes. The constructor creates the navigation, selection and edit menu buttons, one View menu
 * for each available 3D or GL viewer, the viewport mode toggles, the data set list toggle, and the
 * backdrop color and maximize buttons. It then calls adjustTools with the workspace's current
 * viewport mode. adjustTools empties the toolbar and refills its left, center and right sections
 * based on the mode string and on the explorer and import-upload flags captured at construction.
 * Because it listens for menu openings, it selects the projection radio item in the 3D or GL View
 * menu that matches the viewer's state each time that menu opens.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.app.torvibex.application.TorviBexWorkspace;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ZoomFocusFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.ui.plaf.OFixedWidthButtonUI;
import com.torvibex.tool.ui.plaf.OGradientButtonUI;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

//////////////////////////////////////////
/// Class : Map Tool Bar
/// Positioned above (under the toolbar) the map pane.
//////////////////////////////////////////

public final class MapToolBar implements OMenuButton.MenuButtonListener {

    /////////////////////////////
    // Variable Fields
    /////////////////////////////
    private Application application;

    /**
     * Taken from the main module once; it supplies almost every action, the main Edit menu and the
     * 3D and GL viewers used here.
     */
    private ActionCenter actionCenter;
    /**
     * The component handed out by getComponent and getToolBar; adjustTools clears it and adds
     * everything again on each call.
     */
    private OToolBar toolBar;
    /**
     * Nested toolbar placed in the right section of toolBar, with a forced fixed-width button UI
     * so its buttons share a width.
     */
    private OToolBar rightToolBar;

    /**
     * Holds only the viewport mode toggles whose viewports the workspace element reports as
     * visible; it is hidden when it holds one toggle or none.
     */
    private JPanel viewModePanel;
    /**
     * Collects components passed to addCenter; adjustTools shows it only in 2D mode outside
     * import-upload mode.
     */
    private JPanel centerPanel;
    private OMenuButton navigationMenu;
    private OMenuButton selectionMenu;
    private OMenuButton editMenu;
    /**
     * Stays null when the action center has no 3D viewer at construction time; viewGLMenu follows
     * the same rule for the GL viewer.
     */
    private OMenuButton view3DMenu;
    private OMenuButton viewGLMenu;
    private JToggleButton dataSetListToggle;
    /**
     * Set to true only at the end of the constructor, after the first adjustTools call; this class
     * only stores the flag and exposes it.
     */
    private boolean canSetVisibleMainToolbar;

    private JToggleButton viewportMap2DToggle;
    private JToggleButton viewportMap3DToggle;
    private JToggleButton viewportMapGLToggle;
    private JToggleButton maximizeMapToggle;
    /**
     * Makes the three viewport mode toggles mutually exclusive;
     * clearSelectionViewportToggleButtons can leave all three unselected.
     */
    private ButtonGroup viewportModeGroup;
    private JButton backdropColorButton;

    /**
     * These six radio items exist only if their viewer existed at construction; openMenu selects
     * one of them to mirror the viewer's projection.
     */
    private JRadioButtonMenuItem perspectiveModeItem3D;
    private JRadioButtonMenuItem parallelModeItem3D;
    private JRadioButtonMenuItem stereoViewItem3D;
    private JRadioButtonMenuItem perspectiveModeItemGL;
    private JRadioButtonMenuItem parallelModeItemGL;
    private JRadioButtonMenuItem stereoViewItemGL;

    /**
     * Both mode flags are read once in the constructor, so adjustTools keeps using those values if
     * the main module changes later.
     */
    private boolean explorerMode;
    private boolean importUploadMode;

    /////////////////////////////
    // Constructor
    /////////////////////////////
    public MapToolBar(TorviBexApplication application) {
        // Every component adjustTools touches must exist before the adjustTools call at the end of
        // this constructor.
        this.application = application;
        this.actionCenter = application.getMainModule().getActionCenter();
        this.explorerMode = application.getMainModule().isExplorer();
        this.importUploadMode = application.getMainModule().isImportUpload();
        this.toolBar = OrbitComponents.createToolBar(0, 1.0f);
        rightToolBar = OrbitComponents.createToolBar(0, 1.0f);
        // Forcing the button style gives the backdrop and maximize buttons the same fixed-width
        // look.
        rightToolBar.setForceButtonStyle(true, new OFixedWidthButtonUI());
        // The standard function group supplies the zoom, rotate, zoom-history and selection
        // actions for the two menus below.
        StandardFunctionGroup navigation = this.application.getDesktop().getStandardFunctionGroup();
        this.navigationMenu = new OMenuButton(Settings.getLanguage("torvibex.maptoolbar.navigation.name", "Navigation"));
        this.navigationMenu.setMenuItemDefaults(true, true, false);
        this.navigationMenu.add(actionCenter.getActivatePan());
        this.navigationMenu.add(navigation.getZoomInFunction().getAction());
        this.navigationMenu.add(navigation.getZoomOutFunction().getAction());
        this.navigationMenu.add(navigation.getZoomSmartFunction().getAction());
        this.navigationMenu.addSeparator();
        this.navigationMenu.add(navigation.getRotateViewFunction().getAction());
        this.navigationMenu.add(navigation.getRotateViewFunction().getClearAction());
        this.navigationMenu.addSeparator();
        this.navigationMenu.add(navigation.getZoomDataSetsFunction().getAction());
        ZoomFocusFunction zoomFocusFunction;
        // ZoomFocus is looked up by group and function name and is optional; its action goes into
        // the menu only when the lookup returns a function.
        if ((zoomFocusFunction = (ZoomFocusFunction)this.application.getDesktop().getViewportFunctionManager().findFunction("StandardFunctionGroup", "ZoomFocus")) != null) this.navigationMenu.add(zoomFocusFunction.getAction());
        this.navigationMenu.add(navigation.getZoomHistoryFunction().getPreviousAction());
        this.navigationMenu.add(navigation.getZoomHistoryFunction().getNextAction());
        this.navigationMenu.add(actionCenter.getEnterOrigin());
        this.selectionMenu = new OMenuButton(Settings.getLanguage("torvibex.maptoolbar.selection.name", "Selection"));
        this.selectionMenu.setMenuItemDefaults(true, true, false);
        ToolAction clearAction;
        (clearAction = navigation.getSelectFunction().getClearAction()).addTo(this.selectionMenu.getPopupMenu(), true, false, true).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_MASK));
        this.selectionMenu.addSeparator();
        this.selectionMenu.add(actionCenter.getShowObjectFinder());
        // The object query entry is left out in explorer mode; the object finder stays.
        if (!this.explorerMode) this.selectionMenu.add(actionCenter.getShowObjectQuery());
        this.selectionMenu.addSeparator();
        this.selectionMenu.add(navigation.getSelectFunction().getAction());
        this.selectionMenu.add(navigation.getSelectFunction().getRectangleAction());
        this.selectionMenu.add(navigation.getSelectFunction().getLineAction());
        this.selectionMenu.add(navigation.getSelectFunction().getCircleAction());
        this.selectionMenu.add(navigation.getSelectFunction().getAreaAction());
        // The Edit menu button copies the main menu's Edit menu: it takes its title text and the
        // components present in that popup at this moment.
        this.editMenu = new OMenuButton(this.actionCenter.getMainMenu().getEditMenu().getText());
        this.editMenu.addItems(Arrays.asList(this.actionCenter.getMainMenu().getEditMenu().getPopupMenu().getComponents()));
        // The segment position client properties join navigation and selection into one segmented
        // pair; the edit button gets no position.
        this.navigationMenu.getComponent().putClientProperty("JButton.segmentPosition", "first");
        this.selectionMenu.getComponent().putClientProperty("JButton.segmentPosition", "last");

        Viewer viewerMap3D;
        // The View menu is built only when a 3D viewer exists, and this object registers as its
        // listener so openMenu can refresh the radio items.
        if ((viewerMap3D = this.actionCenter.getViewerMap3D()) != null) {
            this.view3DMenu = new OMenuButton(Settings.getLanguage("torvibex.maptoolbar.view.name", "View"));
            this.view3DMenu.addListener(this);
            this.view3DMenu.setMenuItemDefaults(true, true, false);
            this.perspectiveModeItem3D = NavigationActions.createPerspectiveModeRadioButton(viewerMap3D);
            this.view3DMenu.add(this.perspectiveModeItem3D);
            this.parallelModeItem3D = NavigationActions.createParallelModeRadioButton(viewerMap3D);
            this.view3DMenu.add(this.parallelModeItem3D);
            this.stereoViewItem3D = NavigationActions.createStereoViewRadioButton(viewerMap3D);
            this.view3DMenu.add(this.stereoViewItem3D);
            // The group lets only one of perspective, parallel or stereo be selected in this menu.
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(this.perspectiveModeItem3D);
            buttonGroup.add(this.parallelModeItem3D);
            buttonGroup.add(this.stereoViewItem3D);
        }
        Viewer viewerMapGL;
        // The GL View menu repeats the 3D setup against the GL viewer and uses the same "View"
        // label key.
        if ((viewerMapGL = this.actionCenter.getViewerMapGL()) != null) {
            this.viewGLMenu = new OMenuButton(Settings.getLanguage("torvibex.maptoolbar.view.name", "View"));
            this.viewGLMenu.addListener(this);
            this.viewGLMenu.setMenuItemDefaults(true, true, false);
            this.perspectiveModeItemGL = NavigationActions.createPerspectiveModeRadioButton(viewerMapGL);
            this.viewGLMenu.add(this.perspectiveModeItemGL);
            this.parallelModeItemGL = NavigationActions.createParallelModeRadioButton(viewerMapGL);
            this.viewGLMenu.add(this.parallelModeItemGL);
            this.stereoViewItemGL = NavigationActions.createStereoViewRadioButton(viewerMapGL);
            this.viewGLMenu.add(this.stereoViewItemGL);
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(this.perspectiveModeItemGL);
            buttonGroup.add(this.parallelModeItemGL);
            buttonGroup.add(this.stereoViewItemGL);
        }

        this.viewportModeGroup = new ButtonGroup();
        // All three mode toggles join viewportModeGroup, so selecting one deselects the others.
        this.viewportMap2DToggle = this.actionCenter.getViewportModeMap2D().createToggleButton(OrbitComponents.ButtonStyle.Tab, viewportModeGroup, true, true, false, true);
        this.viewportMap3DToggle = this.actionCenter.getViewportModeMap3D().createToggleButton(OrbitComponents.ButtonStyle.Tab, viewportModeGroup, false, true, false, true);
        this.viewportMapGLToggle = this.actionCenter.getViewportModeMapGL().createToggleButton(OrbitComponents.ButtonStyle.Tab, viewportModeGroup, false, true, false, true);
        // The first, middle and last segment positions render the three mode toggles as a single
        // segmented control.
        this.viewportMap2DToggle.putClientProperty("JButton.segmentPosition", "first");
        this.viewportMap3DToggle.putClientProperty("JButton.segmentPosition", "middle");
        this.viewportMapGLToggle.putClientProperty("JButton.segmentPosition", "last");

        // The data set toggle shows the "show" icon while unselected and the "hide" icon while
        // selected.
        this.dataSetListToggle = this.actionCenter.getToggleDataSetList().createToggleButton(false, false, true, true);
        this.dataSetListToggle.setIcon(this.actionCenter.getDataSetListShow().getIcon());
        this.dataSetListToggle.setSelectedIcon(this.actionCenter.getDataSetListHide().getIcon());

        viewModePanel = OrbitComponents.createPanel(new HorizontalLayout(1, 1.0f));
        if (UIFWorkspaceElement.isMap2DVisible()) viewModePanel.add(viewportMap2DToggle);
        if (UIFWorkspaceElement.isMap3DVisible()) viewModePanel.add(viewportMap3DToggle);
        if (UIFWorkspaceElement.isMapGLVisible()) viewModePanel.add(viewportMapGLToggle);
        // Example: if only the 2D viewport is visible, the panel holds one toggle, the count is 1,
        // and the panel is hidden because there is nothing to switch between.
        if (viewModePanel.getComponentCount()  <= 1) viewModePanel.setVisible(false);
        this.backdropColorButton = this.actionCenter.getBackgroundColor().createButton(false, true, true);
        // The maximize toggle starts selected only when the workspace panel mode equals 2; its
        // selected icon differs from its normal one.
        this.maximizeMapToggle = this.actionCenter.getMaximizeMap().createToggleButton(((TorviBexWorkspace)application.getWorkspace()).getPanelMode() == 2, false, true, true);
        this.maximizeMapToggle.setSelectedIcon(Resources.getImageIcon("action_fitscreen.png"));

        // Add center
        this.centerPanel = OrbitComponents.createPanel(new HorizontalLayout(1, 1.0f));

        // Lays out the toolbar for the workspace's current viewport mode.
        adjustTools(((TorviBexWorkspace)application.getWorkspace()).getViewportMode());
        canSetVisibleMainToolbar = true;
    }

    ////////////////////
    // Public
    ////////////////////
    public JComponent getComponent() {
        // Returns the same object as getToolBar.
        return toolBar;
    }

    public OToolBar getToolBar() {
        return toolBar;
    }

    /**
     * JButtons are restyled as flat gradient buttons with no border or content fill; other
     * components are added unchanged. Components accumulate, because nothing here removes them.
     */
    public void addCenter(Component component) {
        if (component instanceof JButton) {
            AbstractButton button;
            (button = (AbstractButton)component).setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setUI(new OGradientButtonUI());
        }
        this.centerPanel.add(component);
    }

    public boolean isMaximizeMapToggleSelected() {
        return maximizeMapToggle.isSelected();
    }

    /**
     * The tooltip is reset on every call, so it always describes the action the next click
     * performs.
     */
    public void setMaximizeMapToggleSelected(boolean selected) {
        if (maximizeMapToggle.isSelected() != selected)
            maximizeMapToggle.setSelected(selected);
        if (selected)
            maximizeMapToggle.setToolTipText(Settings.getLanguage("torvibex.action.norammap.tooltip", "Normalize the map frame"));
        else
            maximizeMapToggle.setToolTipText(Settings.getLanguage("torvibex.action.maximizemap.tooltip", "Maximize / resize the map frame"));
    }

    /**
     * Only the visibility changes; adjustTools still adds the toggle to the right toolbar unless
     * the app is in simplified import-upload mode.
     */
    public void setMaximizeMapToggleAvailable(boolean available) {
        this.maximizeMapToggle.setVisible(available);
    }

    public void setShowDataSetSelected(boolean selected) {
        this.dataSetListToggle.setSelected(selected);
    }

    public boolean getShowDataSetSelected() {
        return this.dataSetListToggle.isSelected();
    }

    public void setCanSetVisibleMainToolbar(boolean flag) {
        this.canSetVisibleMainToolbar = flag;
    }

    public boolean getCanSetVisibleMainToolbar() {
        return this.canSetVisibleMainToolbar;
    }

    /**
     * Only the three mode toggles and the selection menu follow the flag; the navigation and edit
     * menus, the View menus and the right-hand buttons are unaffected.
     */
    public void enabledComponents(boolean flag) {
        this.viewportMap2DToggle.setEnabled(flag);
        this.viewportMap3DToggle.setEnabled(flag);
        this.viewportMapGLToggle.setEnabled(flag);
        this.selectionMenu.getComponent().setEnabled(flag);
    }

    /**
     * Recognized modes are "viewportMap2d", "viewportMap3d" and "viewportMapGL"; any other string
     * takes the last branch, and a null argument throws NullPointerException at the first equals
     * call.
     */
    public final void adjustTools(String viewportMode) {
        // Clearing first keeps repeated calls from adding the same components twice.
        toolBar.removeAll();
        // Left
        boolean simplifiedImportUpload = importUploadMode && Start.isSimplifiedApplication();
        if (viewportMode.equals("viewportMap2d")) {
            // The backdrop icon changes with the mode; the 3D and GL branches share the 3D icon.
            this.backdropColorButton.setIcon(Resources.getImageIcon("action_backdropcolor2D.png"));
            // Data set list
            if (!simplifiedImportUpload) toolBar.addLeft(dataSetListToggle); // Hide the data set list button when the application is simplified
            toolBar.addSeparatorLeft();
            // Viewport modes
            toolBar.addLeft(viewModePanel);
            toolBar.addSeparatorLeft();
            // Edit menus
            if (!importUploadMode) {
                toolBar.addLeft(navigationMenu.getComponent());
                toolBar.addLeft(selectionMenu.getComponent());
                if (!explorerMode) toolBar.addLeft(editMenu.getComponent()); // Remove Edit menu on Explorer version
                // Add center
                toolBar.addCenter(centerPanel);
            }
            // Right
            rightToolBar.removeAll();
            rightToolBar.addRight(backdropColorButton);
            if (!simplifiedImportUpload) rightToolBar.addRight(maximizeMapToggle); // Hide the maximize map button when the application is simplified
            rightToolBar.revalidate();
            rightToolBar.repaint();
            toolBar.addRight(rightToolBar);
        } else if (viewportMode.equals("viewportMap3d")) {
            this.backdropColorButton.setIcon(Resources.getImageIcon("action_backdropcolor3D.png"));
            // Data set list
            if (!simplifiedImportUpload) toolBar.addLeft(dataSetListToggle); // Hide the data set list button when the application is simplified
            toolBar.addSeparatorLeft();
            // Viewport modes
            toolBar.addLeft(viewModePanel);
            toolBar.addSeparatorLeft();
            // 3D navigation menu
            if (!importUploadMode) toolBar.addLeft(view3DMenu.getComponent());
            // Right
            rightToolBar.removeAll();
            rightToolBar.addRight(backdropColorButton);
            if (!simplifiedImportUpload) rightToolBar.addRight(maximizeMapToggle); // Hide the maximize map button when the application is simplified
            rightToolBar.revalidate();
            rightToolBar.repaint();
            toolBar.addRight(rightToolBar);
        } else if (viewportMode.equals("viewportMapGL")) {
            this.backdropColorButton.setIcon(Resources.getImageIcon("action_backdropcolor3D.png"));
            // Data set list
            if (!simplifiedImportUpload) toolBar.addLeft(dataSetListToggle); // Hide the data set list button when the application is simplified
            toolBar.addSeparatorLeft();
            // Viewport modes
            toolBar.addLeft(viewModePanel);
            toolBar.addSeparatorLeft();
            // GL navigation menu
            if (!importUploadMode)  toolBar.addLeft(viewGLMenu.getComponent());
            // Right
            rightToolBar.removeAll();
            rightToolBar.addRight(backdropColorButton);
            if (!simplifiedImportUpload) rightToolBar.addRight(maximizeMapToggle); // Hide the maximize map button when the application is simplified
            rightToolBar.revalidate();
            rightToolBar.repaint();
            toolBar.addRight(rightToolBar);
        } else { // Hide all tool buttons
            // Data set list
            if (!simplifiedImportUpload) toolBar.addLeft(dataSetListToggle); // Hide the data set list button when the application is simplified
            toolBar.addSeparatorLeft();
            // Viewport modes
            toolBar.addLeft(viewModePanel);
            toolBar.addSeparatorLeft();
            // Right
            rightToolBar.removeAll();
            if (!simplifiedImportUpload) rightToolBar.addRight(maximizeMapToggle); // Hide the maximize map button when the application is simplified
            rightToolBar.revalidate();
            rightToolBar.repaint();
            toolBar.addRight(rightToolBar);
        }
        // Refresh
        toolBar.revalidate();
        toolBar.repaint();
    }

    public JToggleButton getButtonModeMap2D() {
        return this.viewportMap2DToggle;
    }

    public JToggleButton getButtonModeMap3D() {
        return this.viewportMap3DToggle;
    }

    public JToggleButton getButtonModeMapGL() {
        return this.viewportMapGLToggle;
    }

    /**
     * Unlike setting a toggle to false, clearing the group can leave no mode toggle selected at
     * all.
     */
    public void clearSelectionViewportToggleButtons() {
        this.viewportModeGroup.clearSelection();
    }

    /**
     * Called when a menu button this object listens to opens; that covers only the two View menus.
     * Stereo is checked first, then parallel, then perspective, so a stereo viewer with a parallel
     * projection selects the stereo item. If none of the checks is true, the current selection is
     * left unchanged.
     */
    @Override
    public void openMenu(OMenuButton menuButton) {
        if (menuButton == this.view3DMenu) {
            Viewer viewer;
            if ((viewer = this.actionCenter.getViewerMap3D()).isStereo())
                this.stereoViewItem3D.setSelected(true);
            else if (viewer.isParallelProjection())
                this.parallelModeItem3D.setSelected(true);
            else if (viewer.isPerspectiveProjection())
                this.perspectiveModeItem3D.setSelected(true);
        } else if (menuButton == this.viewGLMenu) {
            Viewer viewer;
            if ((viewer = this.actionCenter.getViewerMapGL()).isStereo())
                this.stereoViewItemGL.setSelected(true);
            else if (viewer.isParallelProjection())
                this.parallelModeItemGL.setSelected(true);
            else if (viewer.isPerspectiveProjection())
                this.perspectiveModeItemGL.setSelected(true);
        }
    }
}
