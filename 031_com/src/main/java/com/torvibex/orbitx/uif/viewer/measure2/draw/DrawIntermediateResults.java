package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

/**
 * Shows the intermediate results of a running feature detection: a timer asks the detector for
 * its current points, lines and areas and repaints the viewers, which draw them with
 * {@link #draw(Graphics2D, ViewProjection)}.
 */
public class DrawIntermediateResults implements ActionListener {

    /** Time between two updates, in milliseconds. */
    private static final int DELAY = 500;
    private static final Color COLOR = new Color(255, 140, 0);

    private final MapViewer[] viewers;
    private final FeatureDetector detector;
    private final Timer timer;

    /* Snapshot of the last intermediate results, replaced as a whole by the timer. */
    private volatile Results results;

    private static final class Results {
        private final ArrayList<SpatialPoint> points = new ArrayList<SpatialPoint>();
        private final ArrayList<SpatialLine> lines = new ArrayList<SpatialLine>();
        private final ArrayList<SpatialArea> areas = new ArrayList<SpatialArea>();
        private String text;
    }

    /**
     * Start showing the intermediate results of a detector.
     *
     * @param viewers  The viewers to repaint
     * @param detector The running detector
     */
    public DrawIntermediateResults(MapViewer[] viewers, FeatureDetector detector) {
        this.viewers = viewers;
        this.detector = detector;
        this.timer = new Timer(DELAY, this);
        this.timer.start();
    }

    /**
     * Stop the updates and repaint the viewers without the intermediate results.
     */
    public void stopTimer() {
        timer.stop();
        results = null;
        repaintViewers();
    }

    /**
     * Fetch the current intermediate results and repaint (timer event).
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Results r = new Results();
        try {
            r.text = detector.getIntermediateResults(new ArrayList<DetectedFeature>(),
                    new ArrayList<SpatialInformationObject>(), r.points, r.lines, r.areas);
        } catch (Exception e) {
            Message.printError("DrawIntermediateResults", e, "Error while reading intermediate results");
            return;
        }
        results = r;
        repaintViewers();
    }

    /**
     * Draw the last intermediate results in a viewer.
     *
     * @param g              Graphics of the viewer
     * @param viewProjection Projection of the viewer
     */
    public void draw(Graphics2D g, ViewProjection viewProjection) {
        Results r = results;
        if (r == null) {
            return;
        }
        for (SpatialArea area : r.areas) {
            DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g, COLOR, 0.3f, COLOR, 1.0f, 2.0f);
        }
        for (SpatialLine line : r.lines) {
            DrawGraphicsUtil.drawSpatialLine(line, viewProjection, g, COLOR, 1.0f, 2.0f);
        }
        Rectangle window = new Rectangle(0, 0, viewProjection.getWidth(), viewProjection.getHeight());
        for (SpatialPoint point : r.points) {
            for (int i = 0; i < point.getCoordinateCount(); i++) {
                OPoint3D p = OPoint3D.fromCoordinate(point.getCoordinate(i), true);
                DrawGraphicsUtil.drawSmallRectangle(p, viewProjection, g, window, COLOR, 1.0f, 2.0f);
            }
        }
        if (r.text != null && r.text.length() > 0) {
            DrawGraphicsUtil.drawText(g, 10, 20, r.text, COLOR);
        }
    }

    private void repaintViewers() {
        for (MapViewer viewer : viewers) {
            viewer.getViewComponent().render(true);
        }
    }
}
