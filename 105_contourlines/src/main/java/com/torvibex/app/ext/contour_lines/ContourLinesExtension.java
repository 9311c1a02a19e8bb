/*
 * Adds a contour-line panel to the host application's sidebar and provides a static routine that
 * turns 3D points into a contour model. createExtension stores the given identifiers, builds a
 * ControlPanel around this object, wraps its component in a PluginPanel labelled from the menu
 * action, and registers the panel and this listener with the workspace sidebar. closeExtension
 * undoes that registration and needs createExtension to have run first. The getters walk from the
 * stored application to its desktop, orbit client, workspace or view definition. createContours
 * triangulates, generates contours for one level and lets ControlPanel build the model, returning
 * null on any failure.
 */
package com.torvibex.app.ext.contour_lines;

import com.torvibex.app.ext.contour_lines.contour.ContourGenerator;
import com.torvibex.app.ext.contour_lines.control.ControlPanel;
import com.torvibex.app.ext.contour_lines.model.Triangulator;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Contour lines extension.
 */
public final class ContourLinesExtension extends AbstractExtension implements SideBarAreaListener {
    /**
     * Application.
     */
    private Application application;

    /**
     * Extension name.
     */
    private String extensionName;

    /**
     * Extension path.
     */
    private String extensionPath;

    /**
     * Extension type.
     */
    private String extensionType;

    /**
     * Side bar area.
     */
    private SideBarArea sideBarArea;

    /**
     * Menu action.
     */
    private ToolAction action = ToolActionFactory.create("", "contour_lines.menu", "Contour Lines", null, null);

    /**
     * Control panel.
     */
    private ControlPanel controlPanel;

    /**
     * Plugin panel.
     */
    private PluginPanel pluginPanel;

    /**
     * Holds the tag passed to createExtension; it is null until that call.
     */
    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Saving and loading are empty, so no extension state is written to or read from the workspace
     * folder.
     */
    @Override
    public void saveToWorkspace(String metaNode, DataKey workspaceFolder) {
    }

    @Override
    public void loadFromWorkspace(String metaNode, DataKey workspaceFolder) {
    }

    @Override
    public Object getComponent(String tag) {
        return null;
    }

    @Override
    public void activateWizard(String wizard) {
    }

    /**
     * No commands are handled; every call returns null.
     */
    @Override
    public Object doAction(String command, Object... objects) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application app, I_Service service, String tag, String path, String type,
                                int id, DataKey workspaceFolder, Properties properties) throws Exception {
        this.application = app;
        extensionName = tag;
        extensionPath = path;
        extensionType = type;
        // The control panel must exist before the plugin panel, since its component is passed into
        // the plugin panel's constructor.
        controlPanel = new ControlPanel(this);
        pluginPanel = new PluginPanel(this, controlPanel.getComponent())
                .copyFromAction(action)
                .setShortLabel(ControlPanel.CONTOUR_LINES_NAME);
        // Requires the application's workspace to be available at creation; the same sidebar
        // reference is used again in closeExtension.
        sideBarArea = application.getWorkspace().getSidebarArea();
        sideBarArea.addPanel(pluginPanel);
        sideBarArea.addListener(this);
    }

    @Override
    public void openExtension() throws Exception {
    }

    @Override
    public void closeExtension() throws Exception {
        sideBarArea.removeListener(this);
        sideBarArea.removePanel(pluginPanel);
        sideBarArea.removeAll(this);
    }

    /**
     * Gets olg file.
     *
     * @return File.
     */
    public File getOlgFile() {
        // java.io.File resolves the child against extensionPath, so a path of /opt/ext gives
        // /opt/ext/resource/contour_lines.olg.
        return new File(extensionPath, "/resource/contour_lines.olg");
    }

    /**
     * Gets application.
     *
     * @return Application.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Gets desktop.
     *
     * @return Desktop.
     */
    public UIFDesktop getDesktop() {
        // Each getter in this chain dereferences the previous result, so all of them need
        // createExtension to have stored the application.
        return getApplication().getDesktop();
    }

    /**
     * Gets orbit client.
     *
     * @return Orbit client.
     */
    public I_OrbitClient getOrbitClient() {
        return getDesktop().getOrbitClient();
    }

    /**
     * Gets workspace.
     *
     * @return Workspace.
     */
    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    /**
     * Gets view definition.
     *
     * @return Definition.
     */
    public ViewDefinition getViewDefinition() {
        return getDesktop().getViewportComponent().getViewDefinition();
    }

    /**
     * Triangulates the points and builds a contour model for the given level.
     *
     * @return Contour model, or null if there are no points or generation fails.
     */
    public static Model createContours(ArrayList<OPoint3D> inputPoints, double distance) {
        try {
            // Null or empty input returns null before anything is logged or triangulated.
            if (inputPoints == null || inputPoints.size() == 0) {
                return null;
            }
            Message.print("ContourLinesExtension", "Contours generation started with "
                    + inputPoints.size() + " points");
            HashMap lines = new HashMap<>();
            // A one-element level array, so contours are computed and collected for the single
            // value distance; for example, distance 2.0 yields a map with one key, 2.0.
            Double[] interpolations = new Double[] { distance };
            Message.print("ContourLinesExtension", "Triangulate started");
            Triangulator.Result triangulation = Triangulator.get(null).triangulate(inputPoints,
                    false, null);
            // A null triangulation ends the run with null instead of reaching the generator.
            if (triangulation == null) {
                return null;
            }
            Message.print("ContourLinesExtension", "Triangulate has result");
            ContourGenerator tIN2Contours = new ContourGenerator(triangulation);
            Message.print("ContourLinesExtension", "Contours generator created");
            // calculateContours reports success as true; it is negated so error is true when
            // generation failed.
            boolean error = !tIN2Contours.calculateContours(interpolations, null);
            Message.print("ContourLinesExtension", "Contours generator started");
            if (error) {
                return null;
            }
            for (Double level : interpolations) {
                // Paths are requested in 3D coordinates and stored under their level, so the model
                // builder receives level-to-paths entries.
                lines.put(level, tIN2Contours.getPathsFor(level, CoordinateModel.CM_3D));
            }
            Model model = ControlPanel.generateContourModel(lines);
            Message.print("ContourLinesExtension", "Contours generator finished");
            return model;
        } catch (Exception e) {
            // Every exception is logged and swallowed, so callers see the same null as for empty
            // input or a failed step.
            Message.printError("ContourLinesExtension", e, "Error while create contours");
            return null;
        }
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean state) {
        // Only visibility changes with state false are acted on; true returns at once.
        if (state) {
            return;
        }
        // The reference comparison makes the control panel react only to its own plugin panel, not
        // to other panels in the shared sidebar.
        if (this.pluginPanel == pluginPanel) {
            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
