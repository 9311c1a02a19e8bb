package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.task.Task;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One block of the planigraph intersection search: finds the intersections of the lines in
 * [beginI, endI) with all later lines and adds them, once each, to a shared list.
 */
final class FindIntersectionTask implements Task {

    private final ArrayList<SpatialPath> objects;
    private final double dxy;
    private final int beginI;
    private final int endI;
    private final AtomicInteger idx;
    private final ProgressMonitor pm;
    private final ArrayList<Coordinate> coords;
    private volatile boolean running;
    private volatile boolean failed;

    /**
     * @param objects the lines
     * @param dxy     the tolerance at open line ends
     * @param beginI  the first line of the block
     * @param endI    the line after the last line of the block
     * @param idx     the count of lines done by all tasks
     * @param pm      the progress monitor (may be null)
     * @param coords  the shared list of intersections
     */
    FindIntersectionTask(ArrayList<SpatialPath> objects, double dxy, int beginI, int endI, AtomicInteger idx,
            ProgressMonitor pm, ArrayList<Coordinate> coords) {
        this.objects = objects;
        this.dxy = dxy;
        this.beginI = beginI;
        this.endI = endI;
        this.idx = idx;
        this.pm = pm;
        this.coords = coords;
    }

    /** Search the block, then report the lines done. */
    @Override
    public void runTask() {
        running = true;
        try {
            Planigraph.collectIntersectionsInRange(objects, beginI, endI, dxy, coords);
            int done = idx.addAndGet(endI - beginI);
            if (pm != null) {
                synchronized (pm) {
                    pm.position(done);
                }
            }
        } catch (Exception e) {
            failed = true;
            Message.printError("FindIntersectionTask", e, "Error while finding intersections of lines " + beginI + " to " + endI);
        } finally {
            running = false;
        }
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
