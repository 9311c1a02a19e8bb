/*
 * Builds the object inspector's Swing layout and places it in one of two hosts: its own main
 * panel, or a content panel handed to the tool workspace as the wizard assistant panel. The
 * constructor wires a controller, an object viewer and a list viewer around the given object list.
 * It then lays them out through updateComponents, which on every call reads the current host and
 * the options' two-panel flag. Moving between hosts goes through the setWizardAssistantPanel
 * methods, which update the workspace first and then rebuild the layout. Workspace configuration
 * comes in through setObjectInspectorViaWorkspace and goes back out as an ordered map of flags.
 */
package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.plaf.OTabButtonUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public final class ObjectInspector implements ComponentListener {
    /**
     * The list pane is 200 wide in the main panel; minimumListSize (110) is its minimum width and
     * also its preferred width when docked in the assistant panel.
     */
    private static final Dimension preferredListSize = new Dimension(200, 100);

    private static final Dimension minimumListSize = new Dimension(110, 100);
    private ObjectList objectList;
    private UIFApplication application;
    private ObjectController objectController;
    private ObjectListViewer objectListViewer;
    private ObjectViewer objectViewer;
    private ObjectInspectorOptions options;
    private ObjectInspectorWindow window;
    private JPanel mainPanel;
    private JPanel wizardAssistantPanelContent;
    private JPanel topToolbar;
    private JSplitPane splitPane;
    private JComponent listComponent;
    private JComponent viewerComponent;


    /**
     * Uses default options; application must be non-null because the delegated constructor
     * dereferences it.
     */
    public ObjectInspector(ObjectList usedList, UIFApplication application) {
        this(new ObjectInspectorOptions(), usedList, application);
    }

    /**
     * Rejects null options or a null list with IllegalArgumentException; application is not
     * checked but is dereferenced later in this constructor and in updateComponents, so it must be
     * non-null.
     */
    public ObjectInspector(ObjectInspectorOptions options,
                           ObjectList usedList, UIFApplication application) {

        if (options == null) {
            throw new IllegalArgumentException("ObjectInspector :"
                    + " Cannot accept a null options");
        }
        if (usedList == null) {
            throw new IllegalArgumentException("ObjectInspector :"
                    + " Cannot accept a null object list");
        }

        this.options = options;
        this.objectList = usedList;
        this.application = application;

        // The controller and the viewer take this inspector and are created before any layout; the
        // list viewer needs the controller, so it comes after it.
        objectController = new ObjectController(this);
        objectViewer = new ObjectViewer(this);
        objectListViewer = new ObjectListViewer(objectController);


        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        wizardAssistantPanelContent =
                OrbitComponents.createPanel(new BorderLayout());
        // The docked panel gets a fixed preferred width of 380; its height is left to the
        // surrounding layout.
        Components.setPreferredWidth(wizardAssistantPanelContent, 380);
        wizardAssistantPanelContent.setBorder(new EmptyBorder(0, 5, 0, 0));
        // A round button restyled as a tab serves as the title strip, and updateComponents adds it
        // only when docked in the assistant panel.
        final JButton label = OrbitComponents.createButton(
                OrbitComponents.ButtonStyle.Round, null,
                Settings.getLanguage("torvibex.objectinspector.tab.name",
                        "Object Inspector"));
        label.setUI(new OTabButtonUI());
        topToolbar = OrbitComponents.createPanel(new HorizontalLayout());
        topToolbar.add(label, HorizontalLayout.place(0));


        listComponent = objectListViewer.getComponent();
        listComponent.setMinimumSize(minimumListSize);
        listComponent.setPreferredSize(preferredListSize);

        viewerComponent = objectViewer.getComponent();
        // Changes to the viewer's size reach componentResized, which resizes the viewer's left top
        // toolbar.
        viewerComponent.addComponentListener(this);
        viewerComponent.setMinimumSize(new Dimension(100, 100));
        viewerComponent.setPreferredSize(new Dimension(100, 100));

        // The split pane must exist before updateComponents, which fills it when the two-panel
        // option is on.
        splitPane = OrbitComponents.createSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, true, OrbitColor.GRAY_7);

        // Runs only after the toolbar, list, viewer and split pane are built, because it adds them
        // to whichever host is current.
        updateComponents();

        // Pushes the initial list contents into the controller so the views show them from the
        // start.
        objectController.changedObjects(objectList);

        // Runs last because setContext calls setEditingAllowed, which reaches the viewer and,
        // through its inspector, the list viewer, so both must already exist. The cast requires
        // the data set editor's function group to be an EditACFunctionGroup.
        this.options.setContext(
                objectViewer, (EditACFunctionGroup) objectViewer
                .getFunctionGroup(this.application.getDesktop().getDataSetEditor()));
    }

    /**
     * Returns whichever panel currently holds the inspector, decided by the workspace's assistant
     * panel rather than by a stored flag.
     */
    public final JComponent getComponent() {
        if (isObjectInspectorLocatedInWizardAssistantPanel()) {
            return wizardAssistantPanelContent;
        }
        return mainPanel;
    }

    public final void showObjectInspector() {
        application.getToolWorkspace().showObjectInspector();
    }

    /**
     * Identity check that is true only when the workspace's assistant panel is this inspector's
     * own content panel.
     */
    public final boolean isObjectInspectorLocatedInWizardAssistantPanel() {
        if (application.getToolWorkspace()
                .getWizardAssistantPanel() == wizardAssistantPanelContent)
            return true;
        return false;

    }

    public final void updateComponents() {
        // Both hosts are emptied first because a Swing component has one parent; the list, viewer,
        // toolbar and split pane are then added to just one of them.
        mainPanel.removeAll();
        wizardAssistantPanelContent.removeAll();

        if (isObjectInspectorLocatedInWizardAssistantPanel()) {
            if (options.getShowLeftAndRightPanel()) {
                // When docked, the list takes the narrower 110 width so the viewer keeps room
                // inside the 380-wide panel.
                listComponent.setPreferredSize(minimumListSize);
                splitPane.setLeftComponent(listComponent);
                splitPane.setRightComponent(viewerComponent);
                wizardAssistantPanelContent.add(topToolbar, BorderLayout.NORTH);
                wizardAssistantPanelContent.add(splitPane, BorderLayout.CENTER);
            } else {
                wizardAssistantPanelContent.add(topToolbar, BorderLayout.NORTH);
                wizardAssistantPanelContent.add(viewerComponent, BorderLayout.CENTER);
            }
        } else {
            if (options.getShowLeftAndRightPanel()) {
                listComponent.setPreferredSize(preferredListSize);
                splitPane.setLeftComponent(listComponent);
                splitPane.setRightComponent(viewerComponent);
                mainPanel.add(splitPane, BorderLayout.CENTER);
            } else {
                mainPanel.add(viewerComponent, BorderLayout.CENTER);
            }

        }

        // Both panels are revalidated and repainted, since one has just lost its children and the
        // other has gained them.
        mainPanel.revalidate();
        mainPanel.repaint();
        wizardAssistantPanelContent.revalidate();
        wizardAssistantPanelContent.repaint();
    }

    /**
     * true hands null to the workspace, so the inspector falls back to mainPanel; false installs
     * its own content panel as the assistant panel.
     */
    public final void setWizardAssistantPanel(boolean detached) {
        if (detached) {
            application.getToolWorkspace()
                    .setWizardAssistantPanelFromObjectInspector(null);
            updateComponents();
        } else {
            application.getToolWorkspace().
                    setWizardAssistantPanelFromObjectInspector(wizardAssistantPanelContent);
            updateComponents();
        }
    }

    /**
     * Installs any component as the assistant panel and returns whether the inspector was docked
     * before the change; any component other than wizardAssistantPanelContent leaves the inspector
     * in mainPanel after the rebuild.
     */
    public final boolean setWizardAssistantPanel(JComponent assistantPanel) {
        boolean val = isObjectInspectorLocatedInWizardAssistantPanel();
        application.getToolWorkspace().
                setWizardAssistantPanelFromObjectInspector(assistantPanel);
        updateComponents();
        return val;
    }

    public final ObjectList getObjectList() {
        return objectList;
    }

    /**
     * Passing the current list returns at once, before the null check.
     */
    public final void setObjectList(ObjectList usedList) {
        if (usedList == objectList) {
            return;
        }
        if (usedList == null) {
            throw new IllegalArgumentException("ObjectInspector :"
                    + " Cannot accept a null object list");
        }

        ObjectList oldList = objectList;
        objectList = usedList;

        // The same controller is kept: its listener registration moves from the old list to the
        // new one, and then it receives the new contents.
        ObjectController oldController = objectController;
        ObjectList newList = objectList;
        oldList.removeListener(oldController);
        newList.addListener(oldController);
        oldController.changedObjects(newList);
    }

    public final UIFApplication getApplication() {
        return application;
    }

    public final ObjectController getObjectController() {
        return objectController;
    }

    public final ObjectListViewer getObjectListViewer() {
        return objectListViewer;
    }

    public final ObjectViewer getObjectViewer() {
        return objectViewer;
    }

    public final ObjectInspectorWindow getWindow() {
        return window;
    }

    final void setWindow(ObjectInspectorWindow newWindow) {
        window = newWindow;
    }

    public final ObjectInspectorOptions getOptions() {
        return options;
    }

    /**
     * The flag is stored first so the reloaded attribute component reads the new value.
     */
    public final void applyPreferences(boolean useSystemAttributes) {
        options.setDisplaySystemAttributes(useSystemAttributes);
        objectViewer.reloadAttributeComponent();
    }

    public final void setObjectInspectorViaWorkspace(boolean hideObjectListComponent, boolean enableModifyAttributes,
                                                     boolean enableModifyUserName, boolean enableModifyType,
                                                     boolean enableLockObject, boolean enableShowCurrentVector,
                                                     boolean enableHideCurrentVector, boolean enableLoadNewArtenis,
                                                     boolean enableManageSeries, boolean enableManageAttachments,
                                                     boolean enableSpecialOperation, boolean enableShowPortradit,
                                                     boolean enableLoadTermpack, boolean black) {
        // This only hides the list; false leaves it as it is and never shows it again.
        if (hideObjectListComponent == true) {
            objectViewer.hideObjectListComponent();
        }

        // The other thirteen flags are passed on unchanged and in parameter order.
        objectViewer.getAttributeComponent().setActionsActive(enableModifyAttributes,
                enableModifyUserName,
                enableModifyType,
                enableLockObject,
                enableShowCurrentVector,
                enableHideCurrentVector,
                enableLoadNewArtenis,
                enableManageSeries,
                enableManageAttachments,
                enableSpecialOperation,
                enableShowPortradit,
                enableLoadTermpack,
                black);
    }

    /**
     * A LinkedHashMap keeps insertion order, so hideObjectListComponent comes first, followed by
     * whatever entries the attribute component adds. Its value is the inverse of the two-panel
     * option, so it is false while both panels are shown.
     */
    public final LinkedHashMap<String, Boolean> getSettingsForWorkspaceConfiguration() {
        LinkedHashMap<String, Boolean> settings = new LinkedHashMap<String, Boolean>();
        settings.put("hideObjectListComponent", !this.getOptions().getShowLeftAndRightPanel());
        objectViewer.getAttributeComponent().getSettingsForWorkspaceConfiguration(settings);
        return settings;
    }

    /**
     * Only resize events are acted on; hidden, moved and shown events are ignored.
     */
    @Override
    public final void componentHidden(ComponentEvent e) {
    }

    @Override
    public final void componentMoved(ComponentEvent e) {
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        // The listener is registered only on the viewer in the constructor, and this check ignores
        // any other source.
        if (e.getSource() == viewerComponent) {
            // Leave room for the options menu button next to the toolbar
            int w = (int) (viewerComponent.getSize().getWidth() - (objectViewer.getWidthOptionsMenuButton() + 5));
            // For example, a viewer 400 wide with an options button 30 wide gives 400 - (30 + 5) =
            // 365, and the int cast drops any fraction.
            objectViewer.setPreferredWidthLeftTopToolbar(w);
        }
    }

    @Override
    public final void componentShown(ComponentEvent e) {
    }
}
