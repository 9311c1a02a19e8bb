package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog with the visibility of the photo markers: panorama markers, planar markers and the
 * planar markers drawn in the panorama. Each change is reported as a change of the layer.
 */
public final class LayerPhotoMarkerControlPanel implements ActionListener {
    private final LayerPhotoMarker.RenderParameters renderParameters;
    private final JCheckBox panoramaCheckBox;
    private final JCheckBox planarCheckBox;
    private final JCheckBox panoramaMarkersCheckBox;
    private final JDialog dialog;
    private Layer layer;
    private LayerUseContext useContext;

    LayerPhotoMarkerControlPanel(JFrame frame, LayerPhotoMarker.RenderParameters renderParameters) {
        this.renderParameters = renderParameters;
        panoramaCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.photo.marker.panorama", "Panorama markers"), renderParameters.isPanoramaVisible());
        planarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.photo.marker.planar", "Planar markers"), renderParameters.isPlanarVisible());
        panoramaMarkersCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.photo.marker.in_panorama", "Planar markers in the panorama"), renderParameters.showMarkers);
        panoramaCheckBox.addActionListener(this);
        planarCheckBox.addActionListener(this);
        panoramaMarkersCheckBox.addActionListener(this);
        JPanel content = OrbitComponents.createPanel(new GridLayout(0, 1));
        content.setBorder(new EmptyBorder(5, 15, 5, 15));
        content.add(panoramaCheckBox);
        content.add(planarCheckBox);
        content.add(panoramaMarkersCheckBox);
        dialog = OrbitComponents.createDialog(frame);
        dialog.setTitle(Settings.getLanguage("ext.panorama.hud.moma.photo.marker", "Photo Markers"));
        dialog.getContentPane().add(content);
        dialog.pack();
    }

    /**
     * Set the layer reported as changed and its context; needed before the user changes a box.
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
            panoramaCheckBox.setSelected(renderParameters.isPanoramaVisible());
            planarCheckBox.setSelected(renderParameters.isPlanarVisible());
            panoramaMarkersCheckBox.setSelected(renderParameters.showMarkers);
        }
        dialog.setVisible(visible);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        renderParameters.setPanoramaVisible(panoramaCheckBox.isSelected());
        renderParameters.setPlanarVisible(planarCheckBox.isSelected());
        renderParameters.showMarkers = panoramaMarkersCheckBox.isSelected();
        if (useContext != null) {
            useContext.changedLayer(layer);
        }
    }
}
