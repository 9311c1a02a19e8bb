package com.torvibex.app.ext.panorama.client.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The settings of the overlays of the photo viewers: whether the view information is shown and
 * whether the overlays are drawn on snapshots. The dialog is made when first shown.
 */
public final class SettingsControlPanel implements ActionListener {
    private final PanoramaViewer panoramaViewer;
    private final JCheckBox informationCheckBox;
    private final JCheckBox snapshotCheckBox;
    private JDialog dialog;

    /**
     * Create the settings of a panorama viewer.
     * @param panoramaViewer the panorama viewer
     */
    public SettingsControlPanel(PanoramaViewer panoramaViewer) {
        this.panoramaViewer = panoramaViewer;
        informationCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.hud.overlays.information", "Display View Information"),
                panoramaViewer.getParameterOverlayParameters().isVisible());
        informationCheckBox.addActionListener(this);
        snapshotCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.hud.overlays.onprint", "Display Overlays On Snapshot"), false);
        snapshotCheckBox.addActionListener(this);
    }

    /**
     * Show or hide the view information on the photo viewers.
     * @param visible true to show
     */
    public final void setInformation(boolean visible) {
        informationCheckBox.setSelected(visible);
        panoramaViewer.getParameterOverlayParameters().setVisible(visible);
        panoramaViewer.repaintAllViewers(true);
    }

    /**
     * Draw the overlays on snapshots or not.
     * @param showOnPrint true to draw them
     */
    public final void setShowOnPrint(boolean showOnPrint) {
        snapshotCheckBox.setSelected(showOnPrint);
        panoramaViewer.setVisibleOnSnapshot(showOnPrint);
    }

    /**
     * Get the dialog, made on first use.
     * @return the dialog
     */
    public final JDialog getDialog() {
        if (dialog == null) {
            JPanel content = OrbitComponents.createPanel(new GridLayout(0, 1));
            content.setBorder(new EmptyBorder(5, 15, 5, 15));
            content.add(informationCheckBox);
            content.add(snapshotCheckBox);
            dialog = OrbitComponents.createDialog(Components.getParentJFrame(panoramaViewer.getComponent()));
            dialog.setTitle(Settings.getLanguage("ext_panorama.hud.settings.title", "Settings"));
            dialog.getContentPane().add(content);
            dialog.pack();
        }
        return dialog;
    }

    /**
     * Show or hide the dialog.
     * @param visible true to show
     */
    public final void setVisible(boolean visible) {
        getDialog().setVisible(visible);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == informationCheckBox) {
            setInformation(informationCheckBox.isSelected());
        } else if (e.getSource() == snapshotCheckBox) {
            setShowOnPrint(snapshotCheckBox.isSelected());
        }
    }
}
