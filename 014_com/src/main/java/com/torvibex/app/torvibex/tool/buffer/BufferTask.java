package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.task.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one ring of buffers around source objects. Ring i (from 0) lies at i + 1 times the
 * distance, which is fixed or read per object from an attribute (a value of zero counts as one).
 * The result holds one path per source object, in source order (null where an object gives no
 * buffer), or a single path when the buffers are merged.
 */
public class BufferTask implements Task {

    private final CoordinateModel coordinateModel;
    private final List<SpatialInformationObject> sourceObjects;
    private final boolean merge;
    private final int ring;
    private final ProgressMonitor progressMonitor;

    /* Fixed distance, used when no attribute is given. */
    private final double distance;

    /* Distance attribute (null for a fixed distance). */
    private final ModelDefinition modelDefinition;
    private final String attributeSetName;
    private final String attributeName;

    private final List<SPath> result = new ArrayList<SPath>();
    private volatile boolean running = false;
    private volatile boolean success = false;
    private volatile Throwable error = null;

    /**
     * Buffer at a fixed distance.
     * @param coordinateModel the coordinate model of the buffers
     * @param sourceObjects the objects to buffer
     * @param merge true to merge the buffers into one area
     * @param distance the distance of the first ring
     * @param ring the ring, from 0
     * @param progressMonitor the monitor for messages and cancel requests (may be null)
     */
    public BufferTask(CoordinateModel coordinateModel, List<SpatialInformationObject> sourceObjects, boolean merge,
            double distance, int ring, ProgressMonitor progressMonitor) {
        this(coordinateModel, sourceObjects, merge, distance, null, null, null, ring, progressMonitor);
    }

    /**
     * Buffer at a distance read from an attribute of each object.
     * @param coordinateModel the coordinate model of the buffers
     * @param modelDefinition the model of the objects
     * @param attributeSetName the attribute set holding the distance
     * @param attributeName the attribute holding the distance
     * @param sourceObjects the objects to buffer
     * @param merge true to merge the buffers into one area
     * @param ring the ring, from 0
     * @param progressMonitor the monitor for messages and cancel requests (may be null)
     */
    public BufferTask(CoordinateModel coordinateModel, ModelDefinition modelDefinition, String attributeSetName,
            String attributeName, List<SpatialInformationObject> sourceObjects, boolean merge, int ring,
            ProgressMonitor progressMonitor) {
        this(coordinateModel, sourceObjects, merge, 0.0, modelDefinition, attributeSetName, attributeName, ring,
                progressMonitor);
    }

    private BufferTask(CoordinateModel coordinateModel, List<SpatialInformationObject> sourceObjects, boolean merge,
            double distance, ModelDefinition modelDefinition, String attributeSetName, String attributeName, int ring,
            ProgressMonitor progressMonitor) {
        this.coordinateModel = coordinateModel;
        this.sourceObjects = sourceObjects;
        this.merge = merge;
        this.distance = distance;
        this.modelDefinition = modelDefinition;
        this.attributeSetName = attributeSetName;
        this.attributeName = attributeName;
        this.ring = ring;
        this.progressMonitor = progressMonitor;
    }

    @Override
    public void runTask() {
        running = true;
        result.clear();
        try {
            List<SPath> paths = new ArrayList<SPath>(sourceObjects.size());
            for (int i = 0; i < sourceObjects.size(); i++) {
                if (progressMonitor != null && progressMonitor.shouldCancel()) {
                    throw new InterruptedException("Buffer cancelled");
                }
                if (progressMonitor != null) {
                    progressMonitor.setMessage("Buffering ring " + (ring + 1) + " (source:" + (i + 1) + "/" + sourceObjects.size() + ")");
                }
                SpatialInformationObject object = sourceObjects.get(i);
                double ringDistance = getDistance(object) * (ring + 1);
                SPath path = Creator.create(coordinateModel, object.getSpatialObject(), ringDistance);
                if (path == null) {
                    Message.printWarning("BufferTask", "Failed to create buffer for object " + object.getObjectId());
                }
                paths.add(path);
            }

            /* Merge into one area, or keep one per object. */
            if (merge) {
                List<SPath> parts = new ArrayList<SPath>();
                for (SPath path : paths) {
                    if (path != null) {
                        parts.add(path);
                    }
                }
                if (!parts.isEmpty()) {
                    result.add(Areas.join(parts.toArray(new SPath[0])));
                }
            }
            else {
                result.addAll(paths);
            }
            success = true;
        }
        catch (Throwable t) {
            error = t;
            success = false;
            result.clear();
        }
        finally {
            running = false;
        }
    }

    /** The base distance for an object. */
    private double getDistance(SpatialInformationObject object) {
        if (attributeName == null) {
            return distance;
        }
        Object value = object.getAttribute(modelDefinition, attributeSetName, attributeName);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Object " + object.getObjectId() + " has no numeric value for '"
                    + attributeName + "' (" + value + ")");
        }
        double single = ((Number) value).doubleValue();
        return single == 0d ? 1.0 : single;
    }

    /**
     * @return true when the ring was built
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * @return the buffer paths of the ring (see the class description)
     */
    public List<SPath> getResult() {
        return result;
    }

    /**
     * @return the error that stopped the task, or null
     */
    public Throwable getError() {
        return error;
    }

    @Override
    public boolean isFailed() {
        return !running && !success;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
