package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * Draws the trajectories of a project in a 2D map view as a band of the overlay size of the
 * project, each piece in the color of its error. The outline of what was drawn (in screen
 * pixels) is kept, so a click can be tested against the trajectory.
 */
public final class TrajectoryOverlay {
    private final Project project;
    private final LayerTrajectory.RenderParameters renderParameters;
    /** Outline of the band drawn last, in pixels (null before the first draw). */
    private SPath path;

    /**
     * Create the overlay.
     * @param project the project
     * @param renderParameters the render parameters of the trajectory
     */
    public TrajectoryOverlay(Project project, LayerTrajectory.RenderParameters renderParameters) {
        this.project = project;
        this.renderParameters = renderParameters;
    }

    /**
     * Tell if the trajectory of a project can be shown in the views of a panorama viewer: oblique
     * mapping has no trajectory, and the project must have a trajectory of at least two points.
     * @param viewer the panorama viewer
     * @param project the project (may be null)
     * @return true when it can be shown
     */
    public static boolean canShowTrajectoryOverlay(PanoramaViewer viewer, Project project) {
        if (project == null || project.getType() == null || viewer.isObliqueMapping()) {
            return false;
        }
        try {
            Trajectory[] trajectories = project.getType().getTrajectories();
            if (trajectories == null) {
                return false;
            }
            for (Trajectory trajectory : trajectories) {
                if (trajectory != null && trajectory.getPointList().size() > 1) {
                    return true;
                }
            }
        } catch (Exception exception) {
            Message.printError("TrajectoryOverlay", exception, "Error while getting trajectories");
        }
        return false;
    }

    /**
     * Get the outline of the band drawn last.
     * @return the outline in pixels, or null when nothing was drawn
     */
    public final SPath getSPath() {
        return path;
    }

    /**
     * Draw the trajectories in a 2D view.
     * @param graphics the graphics of the view
     * @param viewDefinition the view
     * @param config view configuration (unused keys are ignored)
     */
    public final void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap config) {
        path = null;
        if (!renderParameters.isVisible() || viewDefinition.getCRS() == null) {
            return;
        }
        Trajectory[] trajectories;
        try {
            trajectories = project.getType().getTrajectories();
        } catch (Exception exception) {
            Message.printError("TrajectoryOverlay", exception, "Error while getting trajectories");
            return;
        }
        if (trajectories == null) {
            return;
        }
        float width = (float) Math.max(1.0, project.getTrajectoryOverlaySizePixels());
        Stroke band = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke oldStroke = graphics.getStroke();
        Composite oldComposite = graphics.getComposite();
        graphics.setStroke(band);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        SPath outline = new SPath(CoordinateModel.CM_2D);
        AffineTransform toScreen = viewDefinition.getWorkSet().getSystemToRenderTransform();
        for (Trajectory trajectory : trajectories) {
            if (trajectory == null || trajectory.getPointList().size() < 2) {
                continue;
            }
            try {
                CRSTransform transform = null;
                if (trajectory.getCRS() != null && !trajectory.getCRS().equalsIgnoreCase(viewDefinition.getCRS())) {
                    transform = new CRSTransform(trajectory.getCRS(), viewDefinition.getCRS());
                }
                /* One segment about every band width. */
                double step = Math.max(1.0, trajectory.getIndexStepForView(viewDefinition, width));
                Coord3dDouble world = new Coord3dDouble(0, 0, 0);
                Point2D.Double last = null;
                int lastIndex = 0;
                for (double position = 0.0; ; position += step) {
                    int index = Math.min((int) Math.round(position), trajectory.getPointList().size() - 1);
                    trajectory.getPoint(index, world, transform);
                    Point2D.Double screen = new Point2D.Double(world.getX(), world.getY());
                    toScreen.transform(screen, screen);
                    if (last != null) {
                        Shape segment = new Line2D.Double(last, screen);
                        graphics.setColor(renderParameters.getErrorColor(trajectory.getPointList().get(lastIndex).e));
                        graphics.draw(segment);
                        outline.addParts(new SPath(CoordinateModel.CM_2D, band.createStrokedShape(segment)));
                    }
                    last = screen;
                    lastIndex = index;
                    if (index == trajectory.getPointList().size() - 1) {
                        break;
                    }
                }
            } catch (Exception exception) {
                Message.printError("TrajectoryOverlay", exception, "Error while drawing a trajectory");
            }
        }
        graphics.setStroke(oldStroke);
        graphics.setComposite(oldComposite);
        path = outline;
    }
}
