package com.torvibex.app.ext.consolidation.publics;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;

/**
 * The consolidation extension as other extensions (the catalogs) find it in the application:
 * the Mapping Resource it consolidates, the adjustments of that resource, and its side bar panel.
 */
public interface IConsolidationExtension {

    /**
     * @return The application the extension runs in.
     */
    Application getApplication();

    /**
     * @return The desktop of the application.
     */
    UIFDesktop getDesktop();

    /**
     * @return The workspace of the application.
     */
    Workspace getWorkspace();

    /**
     * @return The task manager running the consolidations.
     */
    TaskManager getTaskManager();

    /**
     * @return The default panorama viewer, or null when no mobile mapping extension is loaded.
     */
    IPanoramaViewer getPanoramaViewer();

    /**
     * @return The Mapping Resource open in the panorama viewer when it can be consolidated (a
     *         local version 3 resource), otherwise null.
     */
    Project getMoMaRun();

    /**
     * @return Null when {@link #getMoMaRun()} gives a resource, otherwise why not.
     */
    String checkMoMaRun();

    /**
     * Gets a Mapping Resource of the panorama viewer.
     *
     * @param projectKey The key (project file) of the resource.
     * @return The resource, or null without a panorama viewer.
     * @throws Exception When the resource cannot be read.
     */
    Project getMoMaRun(String projectKey) throws Exception;

    /**
     * Opens a Mapping Resource in the panorama viewer.
     *
     * @param pd The declaration of the resource.
     * @return The resource opened, or null without a panorama viewer.
     * @throws Exception When the resource cannot be opened.
     */
    Project openMoMaRun(ProjectDeclaration pd) throws Exception;

    /**
     * @return The trajectory extension holding the adjustments, or null.
     */
    ITrajectoryExtension getTrajectoryExtension();

    /**
     * Gets the trajectory adjustments made on a Mapping Resource.
     *
     * @param pd The declaration of the resource.
     * @return The adjustments, or null when there are none or no trajectory extension.
     */
    TAdjustments getAdjustments(ProjectDeclaration pd);

    /**
     * @return True when the consolidation panel is the one shown in the side bar.
     */
    boolean isPluginPanelVisible();

    /**
     * Opens a Mapping Resource (when it is not the open one) and shows the consolidation panel.
     *
     * @param pd The declaration of the resource.
     */
    void sidebarToFront(ProjectDeclaration pd);
}
