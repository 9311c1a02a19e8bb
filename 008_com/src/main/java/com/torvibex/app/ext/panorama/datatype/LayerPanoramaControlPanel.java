package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog with the parameters of the panorama layer: the gamma correction of the images
 * (0.35 to 1.60) and whether the close button is shown. Each change is reported as a change of
 * the layer.
 */
public final class LayerPanoramaControlPanel implements ChangeListener, ActionListener {
    /** Slider positions are hundredths of the gamma. */
    private static final int GAMMA_MINIMUM = 35;
    private static final int GAMMA_MAXIMUM = 160;

    private final LayerPanorama.RenderParameters renderParameters;
    private final JSlider gammaSlider;
    private final JLabel gammaLabel;
    private final JCheckBox closeButtonCheckBox;
    private final JDialog dialog;
    private Layer layer;
    private LayerUseContext useContext;

    /**
     * Create the panel.
     * @param frame owner of the dialog
     * @param renderParameters the render parameters of the panorama layer
     */
    public LayerPanoramaControlPanel(JFrame frame, LayerPanorama.RenderParameters renderParameters) {
        this.renderParameters = renderParameters;
        gammaSlider = new JSlider(GAMMA_MINIMUM, GAMMA_MAXIMUM, toSlider(renderParameters.getGammaCorrection()));
        gammaSlider.addChangeListener(this);
        gammaLabel = new JLabel();
        closeButtonCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.layer.panorama.close_button", "Show close button"), renderParameters.getShowCloseButton());
        closeButtonCheckBox.addActionListener(this);
        JPanel gamma = OrbitComponents.createPanel(new BorderLayout(6, 0));
        gamma.add(new JLabel(Settings.getLanguage("ext_panorama.layer.panorama.gamma", "Gamma")), BorderLayout.WEST);
        gamma.add(gammaSlider, BorderLayout.CENTER);
        gamma.add(gammaLabel, BorderLayout.EAST);
        JPanel content = OrbitComponents.createPanel(new BorderLayout(0, 4));
        content.setBorder(new EmptyBorder(5, 15, 5, 15));
        content.add(gamma, BorderLayout.NORTH);
        content.add(closeButtonCheckBox, BorderLayout.SOUTH);
        updateLabel();
        dialog = OrbitComponents.createDialog(frame);
        dialog.setTitle(Settings.getLanguage("ext_panorama.layer.panorama.title", "Panorama Image"));
        dialog.getContentPane().add(content);
        dialog.pack();
    }

    private static int toSlider(float gamma) {
        return Math.max(GAMMA_MINIMUM, Math.min(GAMMA_MAXIMUM, Math.round(gamma * 100.0f)));
    }

    private void updateLabel() {
        gammaLabel.setText(String.format(java.util.Locale.ROOT, "%.2f", gammaSlider.getValue() / 100.0));
    }

    /**
     * Set the layer reported as changed and its context.
     * @param layer the layer
     * @param useContext its use context
     */
    public final void setLayer(Layer layer, LayerUseContext useContext) {
        this.layer = layer;
        this.useContext = useContext;
    }

    /**
     * Show or hide the dialog, showing the current parameters.
     * @param visible true to show
     */
    public final void setDialogVisible(boolean visible) {
        if (visible) {
            gammaSlider.setValue(toSlider(renderParameters.getGammaCorrection()));
            closeButtonCheckBox.setSelected(renderParameters.getShowCloseButton());
        }
        dialog.setVisible(visible);
    }

    private void notifyLayerChanged() {
        if (useContext != null) {
            useContext.changedLayer(layer);
        }
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        renderParameters.setGammaCorrection(gammaSlider.getValue() / 100.0f);
        updateLabel();
        if (!gammaSlider.getValueIsAdjusting()) {
            notifyLayerChanged();
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        renderParameters.setShowCloseButton(closeButtonCheckBox.isSelected());
        notifyLayerChanged();
    }
}
