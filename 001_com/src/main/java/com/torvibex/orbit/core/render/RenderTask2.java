package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.task.Task;

/**
 * Renders a window of the objects of a model, as one of several tasks sharing the graphics.
 * Drawing into the shared graphics is done one window at a time.
 */
public final class RenderTask2 implements Task {

    private final RenderManager renderManager;
    private final DataSet dataSet;
    private final Model model;
    private final int firstIndex, length;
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
     * @param model The model.
     * @param firstIndex The index of the first object of the window.
     * @param length The number of objects of the window.
     * @param legendSetup The legend setup.
     * @param renderObjects True to render the objects.
     * @param renderLayouts True to render the layouts.
     * @param transform The transform from the dataset to the view (may be null).
     * @param zModel The Z model (may be null).
     * @param graphics The shared graphics.
     * @param renderedObjectCount The shared count of rendered objects.
     */
    public RenderTask2(RenderManager renderManager, DataSet dataSet, Model model, int firstIndex, int length,
        LegendSetup legendSetup, boolean renderObjects, boolean renderLayouts, CoordinateTransform transform, ZModel zModel,
        ViewGraphics graphics, MInteger renderedObjectCount) {
        this.renderManager = renderManager;
        this.dataSet = dataSet;
        this.model = model;
        this.firstIndex = firstIndex;
        this.length = length;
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
            int n;
            synchronized (graphics) {
                n = ObjectRenderer.renderModelPart(renderManager, dataSet, model, firstIndex, length, legendSetup,
                    renderObjects, renderLayouts, transform, zModel, graphics);
            }
            synchronized (renderedObjectCount) {
                renderedObjectCount.add(n);
            }
        } catch (Exception e) {
            failed = true;
            Message.printError("RenderTask2", e, "Error while rendering objects " + firstIndex + " to "
                + (firstIndex + length - 1) + " of model " + model.getId());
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
