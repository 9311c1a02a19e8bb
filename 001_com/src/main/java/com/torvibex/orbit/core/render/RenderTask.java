package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.task.Task;

/**
 * Renders model blocks taken from an iterator shared with other tasks, until it has no more.
 * Drawing into the shared graphics is done one block at a time.
 */
public final class RenderTask implements Task {

    private final RenderManager renderManager;
    private final DataSet dataSet;
    private final ModelIterator iterator;
    private final LegendSetup legendSetup;
    private final boolean renderObjects, renderLayouts;
    private final CoordinateTransform transform;
    private final ZModel zModel;
    private final ViewGraphics graphics;
    private final MInteger renderedObjectCount;
    private volatile boolean running, failed;

    /**
     * @param renderManager The render manager.
     * @param dataSet The dataset.
     * @param iterator The shared model iterator.
     * @param legendSetup The legend setup.
     * @param renderObjects True to render the objects.
     * @param renderLayouts True to render the layouts.
     * @param transform The transform from the dataset to the view (may be null).
     * @param zModel The Z model (may be null).
     * @param graphics The shared graphics.
     * @param renderedObjectCount The shared count of rendered objects.
     */
    public RenderTask(RenderManager renderManager, DataSet dataSet, ModelIterator iterator, LegendSetup legendSetup,
        boolean renderObjects, boolean renderLayouts, CoordinateTransform transform, ZModel zModel, ViewGraphics graphics,
        MInteger renderedObjectCount) {
        this.renderManager = renderManager;
        this.dataSet = dataSet;
        this.iterator = iterator;
        this.legendSetup = legendSetup;
        this.renderObjects = renderObjects;
        this.renderLayouts = renderLayouts;
        this.transform = transform;
        this.zModel = zModel;
        this.graphics = graphics;
        this.renderedObjectCount = renderedObjectCount;
    }

    @Override
    public void runTask() {
        running = true;
        try {
            while (!renderManager.isInterrupted()) {
                Model model;
                synchronized (iterator) {
                    model = iterator.nextBlock();
                }
                if (model == null) {
                    break;
                }
                int n;
                synchronized (graphics) {
                    n = ObjectRenderer.renderModel(renderManager, dataSet, model, legendSetup, renderObjects, renderLayouts,
                        transform, zModel, graphics);
                }
                synchronized (renderedObjectCount) {
                    renderedObjectCount.add(n);
                }
            }
        } catch (Exception e) {
            failed = true;
            Message.printError("RenderTask", e, "Error while rendering model blocks of " + dataSet.getDataSetName());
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
