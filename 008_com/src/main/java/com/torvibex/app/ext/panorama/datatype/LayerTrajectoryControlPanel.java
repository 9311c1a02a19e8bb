package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.app.ext.panorama.publics.ITrajectoryListener;
import com.torvibex.app.ext.panorama.trajectory.LegendPanel;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ORangeSlider;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The dialog of the trajectory layers of a project: the legend of the trajectory errors, with
 * its show check box and threshold slider. Changes repaint the layers through the layer use
 * context and are told to the trajectory listeners.
 */
public final class LayerTrajectoryControlPanel implements LegendPanel.Listener {
    private final MoMaDataType dataType;
    private final LayerTrajectory.RenderParameters renderParameters;
    private final LegendPanel legendPanel;
    private final JDialog dialog;
    private final ArrayList<ITrajectoryListener> trajectoryListeners = new ArrayList<ITrajectoryListener>();
    private LayerUseContext layerUseContext;
    private Layer layer;

    /**
     * Create the control panel.
     * @param frame owner of the dialog (may be null)
     * @param dataType the data type of the project
     * @param layerUseContext context repainted on changes (may be null, see setLayerUseContext)
     * @param renderParameters the render parameters of the trajectory layers
     */
    public LayerTrajectoryControlPanel(JFrame frame, MoMaDataType dataType, LayerUseContext layerUseContext, LayerTrajectory.RenderParameters renderParameters) {
        this.dataType = dataType;
        this.layerUseContext = layerUseContext;
        this.renderParameters = renderParameters;
        this.legendPanel = new LegendPanel(renderParameters, this);
        JPanel content = OrbitComponents.createPanel(new BorderLayout());
        content.setBorder(new EmptyBorder(5, 10, 5, 10));
        content.add(legendPanel.getComponent(), BorderLayout.CENTER);
        this.dialog = (frame == null) ? OrbitComponents.createDialog() : OrbitComponents.createDialog(frame);
        this.dialog.setTitle(Settings.getLanguage("ext_panorama.trajectory.control.title", "Trajectory"));
        this.dialog.getContentPane().add(content);
        this.dialog.pack();
    }

    /**
     * Get the dialog.
     * @return the dialog
     */
    public final JDialog getDialog() {
        return dialog;
    }

    /**
     * Get the legend.
     * @return the legend panel
     */
    public final LegendPanel getLegendPanel() {
        return legendPanel;
    }

    /**
     * Set the context repainted when the parameters change.
     * @param layerUseContext the context
     */
    public final void setLayerUseContext(LayerUseContext layerUseContext) {
        this.layerUseContext = layerUseContext;
    }

    /* The layer reported as changed. */
    final void setLayer(Layer layer) {
        this.layer = layer;
    }

    /**
     * Show or hide the dialog; showing it first sets the legend to the trajectories of the
     * project.
     * @param visible true to show
     */
    public final void setVisible(boolean visible) {
        if (visible) {
            legendPanel.calculate(dataType.getTrajectories());
        }
        dialog.setVisible(visible);
    }

    /**
     * Tell if a listener was added.
     * @param listener the listener
     * @return true when added
     */
    public final boolean hasTrajectoryListener(ITrajectoryListener listener) {
        return trajectoryListeners.contains(listener);
    }

    /**
     * Add a listener told when the threshold slider changes.
     * @param listener the listener
     */
    public final void addTrajectoryListener(ITrajectoryListener listener) {
        if (listener != null && !trajectoryListeners.contains(listener)) {
            trajectoryListeners.add(listener);
        }
    }

    private void repaintLayers() {
        if (layerUseContext != null) {
            layerUseContext.changedLayer(layer);
        }
    }

    @Override
    public final void changedVisibility(boolean visible) {
        repaintLayers();
    }

    @Override
    public final void changedSlider(ORangeSlider slider) {
        repaintLayers();
        for (ITrajectoryListener listener : new ArrayList<ITrajectoryListener>(trajectoryListeners)) {
            try {
                listener.changedSlider(slider);
            } catch (Exception exception) {
                Message.printError("LayerTrajectoryControlPanel", exception, "Error while informing a trajectory listener");
            }
        }
    }
}
