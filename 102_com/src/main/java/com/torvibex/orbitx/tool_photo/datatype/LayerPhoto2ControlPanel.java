/*
 * Shows a HUD dialog with a single brightness slider that sets the gamma correction in a
 * LayerPhoto2.RenderParameters and shows the reciprocal of that gamma in a label beside it. Slider
 * moves reach stateChanged, which calls updateGamma; updateGamma writes the new gamma into the
 * shared parameters and then tells the layer use context that the layer changed. Because
 * notifyLayerChanged reads the layer and context stored by setLayer, setLayer has to be called
 * before the user can move the slider.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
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

final class LayerPhoto2ControlPanel implements OColorButton.EditListener, ActionListener, ChangeListener {
	private JFrame frame;
	private LayerPhoto2.RenderParameters renderParameters;
	private JSlider slider;
	private JLabel label;
	private JDialog dialog;

	private Layer layer;
	private LayerUseContext useContext;

	LayerPhoto2ControlPanel(JFrame frame, LayerPhoto2.RenderParameters renderParameters) {
		this.frame = frame;
		this.renderParameters = renderParameters;

		slider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
		slider.getModel().setValue(50);
		slider.addChangeListener(this);
		Components.setPreferredWidth(slider, 100);
		label = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "1.0   ");
		// Writes the gamma for the default value 50 (gamma 1.0) into the parameters right away,
		// without notifying, because no layer or context has been set yet.
		updateGamma(false);

		JPanel tmp = new JPanel(new TableLayout(5));
		tmp.setOpaque(false);
		tmp.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.moma.brightness", "Brightness")));
		tmp.add(new JLabel("  "));
		tmp.add(slider);
		tmp.add(new JLabel("  "));
		tmp.add(label);
		JPanel content = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
		content.setOpaque(false);
		content.setBorder(new EmptyBorder(5, 15, 5, 15));
		content.add(tmp, VerticalLayout.place(0, true));

		dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Hud, frame);
		dialog.setTitle(Settings.getLanguage("ext.panorama.hud.panorama", "Photo"));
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
		useContext.changedLayer(layer);
	}

	private void updateGamma(boolean notify) {
		int value = slider.getModel().getValue();
		// slider 0..100 maps to gamma 10^0.5 .. 10^-0.5, centered on 1.0
		double invpos = -(((double) value) - 50) / 100d;
		// Math.exp(x * ln 10) equals 10^x; for a slider value of 75, invpos is -0.25 and gamma is
		// 10^-0.25, about 0.562.
		double gamma = Math.exp(invpos * Math.log(10));
		// The label shows 1/gamma, so a higher slider shows a larger number: value 75 displays
		// about 1.78, while 25 gives gamma about 1.78 and displays about 0.56.
		label.setText("" + Numbers.doubleToString(1 / gamma, 2));
		renderParameters.setGammaCorrection((float) gamma);
		if (notify) {
			notifyLayerChanged();
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
	}

	@Override
	public final void stateChanged(ChangeEvent e) {
		// Only the brightness slider's events change the gamma; change events from any other
		// source are ignored.
		if (e.getSource() == slider) {
			updateGamma(true);
		}
	}

	@Override
	public final void colorChanged(OColorButton button, Color color) {
	}
}
