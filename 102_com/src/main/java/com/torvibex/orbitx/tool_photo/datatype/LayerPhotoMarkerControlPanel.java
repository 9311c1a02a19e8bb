/*
 * Shows a HUD dialog with two sliders, thumbnail size (64 to 256, default 128) and thumbnail
 * distance (10 to 100, default 50), each with a label showing its current value. A slider move
 * reaches stateChanged, which refreshes that slider's label and notifies the layer use context
 * given to setLayer, so setLayer must be called before the user can move a slider. The class
 * stores the LayerPhotoMarker.RenderParameters but never writes to it; the slider values reach
 * only the labels.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class LayerPhotoMarkerControlPanel implements OColorButton.EditListener, ActionListener, ChangeListener {
	private JFrame frame;
	private LayerPhotoMarker.RenderParameters renderParameters;
	private JSlider thumbnailSizeSlider;
	private JLabel thumbnailSizeLabel;
	private JSlider thumbnailDistanceSlider;
	private JLabel thumbnailDistanceLabel;
	private JDialog dialog;

	private Layer layer;
	private LayerUseContext useContext;

	LayerPhotoMarkerControlPanel(JFrame frame, LayerPhotoMarker.RenderParameters renderParameters) {
		this.frame = frame;
		this.renderParameters = renderParameters;

		thumbnailSizeSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 64, 256);
		thumbnailSizeSlider.getModel().setValue(128);
		thumbnailSizeSlider.addChangeListener(this);
		Components.setPreferredWidth(thumbnailSizeSlider, 100);
		// The initial text "256 " is replaced at once by updateThumbnailSize, which sets the label
		// to the slider value, 128.
		thumbnailSizeLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "256 ");
		// Passes false because no layer or context exists yet at construction, and notifying would
		// need them.
		updateThumbnailSize(false);

		thumbnailDistanceSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 10, 100);
		thumbnailDistanceSlider.getModel().setValue(50);
		thumbnailDistanceSlider.addChangeListener(this);
		Components.setPreferredWidth(thumbnailDistanceSlider, 100);
		thumbnailDistanceLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "100 ");
		// Sets the label to the default distance 50, again without notifying, for the same reason
		// as the size slider.
		updateThumbnailDistance(false);

		// Each slider takes five components, in order: caption, spacer, slider, spacer, value
		// label.
		JPanel tmp = new JPanel(new TableLayout(5));
		tmp.setOpaque(false);
		tmp.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.moma.thumbnail.size", "Thumbnail Size")));
		tmp.add(new JLabel("  "));
		tmp.add(thumbnailSizeSlider);
		tmp.add(new JLabel("  "));
		tmp.add(thumbnailSizeLabel);
		tmp.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.moma.thumbnail.distance", "Thumbnail Distance")));
		tmp.add(new JLabel("  "));
		tmp.add(thumbnailDistanceSlider);
		tmp.add(new JLabel("  "));
		tmp.add(thumbnailDistanceLabel);

		JPanel content = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
		content.setOpaque(false);
		content.setBorder(new EmptyBorder(5, 15, 5, 15));
		content.add(tmp, VerticalLayout.place(0, true));

		dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Hud, frame);
		dialog.setTitle(Settings.getLanguage("ext.panorama.hud.moma.photo.marker", "Photo Markers"));
		dialog.getContentPane().add(content);
		dialog.pack();
	}

	final void show(boolean show) {
		dialog.setVisible(show);
	}

	final void setLayer(Layer layer, LayerUseContext useContext) {
		this.layer = layer;
		this.useContext = useContext;
	}

	private void notifyLayerChanged() {
		// Needs setLayer to have stored both the layer and its use context first.
		useContext.changedLayer(layer);
	}

	private void updateThumbnailSize(boolean notify) {
		int value = thumbnailSizeSlider.getModel().getValue();
		// The label shows the raw slider value; no scaling is applied.
		thumbnailSizeLabel.setText("" + value);
		if (notify) {
			notifyLayerChanged();
		}
	}

	private void updateThumbnailDistance(boolean notify) {
		int value = thumbnailDistanceSlider.getModel().getValue();
		thumbnailDistanceLabel.setText("" + value);
		
		if (notify) {
			notifyLayerChanged();
		}
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
	}

	@Override
	public final void stateChanged(ChangeEvent e) {
		// The two checks are independent, but an event has a single source, so at most one update
		// runs per event.
		if (e.getSource() == thumbnailSizeSlider) {
			updateThumbnailSize(true);
		}
		if (e.getSource() == thumbnailDistanceSlider) {
			updateThumbnailDistance(true);
		}
	}

	@Override
	public final void colorChanged(OColorButton button, Color color) {
	}
}
