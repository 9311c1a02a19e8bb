package com.torvibex.orbitx.uif.viewer.clip;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Side bar panel clipping the point clouds of the 3D viewers of a desktop by height: only what lies
 * between a bottom and a top height is shown. The clip is a box without end in X and Y, set on the
 * 3D and GL viewers of the desktop. The range can be stepped up and down by its own height, so the
 * floors of a building can be looked at one by one. When the panel is shown, it takes the range
 * of the height clip the viewers already have.
 */
public class MapClipPanel implements ActionListener, AncestorListener {
	/** Height of the range proposed when the viewers have no clip. */
	private static final double DEFAULT_RANGE = 3.0;
	/** Smallest height of a range. */
	private static final double MINIMUM_RANGE = 0.01;

	private final UIFDesktop desktop;
	private final JPanel panel;
	private final ONumericTextField bottomField;
	private final ONumericTextField topField;
	private final JButton clipButton;
	private final JButton downButton;
	private final JButton upButton;
	private final JButton clearButton;
	private final JLabel statusLabel;

	/**
	 * Create the panel for the viewers of a desktop.
	 *
	 * @param desktop the desktop whose 3D viewers are clipped
	 */
	public MapClipPanel(UIFDesktop desktop) {
		this.desktop = desktop;
		double ground = groundHeight();
		bottomField = OrbitComponents.createNumericTextField(ground, 6, 3);
		topField = OrbitComponents.createNumericTextField(ground + DEFAULT_RANGE, 6, 3);
		clipButton = OrbitComponents.createButton(Settings.getLanguage("uif.clip.map.apply", "Clip"));
		downButton = OrbitComponents.createButton(Settings.getLanguage("uif.clip.map.down", "Step Down"));
		upButton = OrbitComponents.createButton(Settings.getLanguage("uif.clip.map.up", "Step Up"));
		clearButton = OrbitComponents.createButton(Settings.getLanguage("uif.clip.map.clear", "Clear Clip"));
		statusLabel = OrbitComponents.createLabel(" ");

		JPanel fields = OrbitComponents.createPanel(new GridLayout(0, 2, 5, 5));
		fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.clip.map.top", "Top height")));
		fields.add(topField);
		fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.clip.map.bottom", "Bottom height")));
		fields.add(bottomField);
		fields.add(clipButton);
		fields.add(clearButton);
		fields.add(downButton);
		fields.add(upButton);

		panel = OrbitComponents.createPanel(new BorderLayout(5, 5));
		panel.add(fields, BorderLayout.NORTH);
		panel.add(statusLabel, BorderLayout.CENTER);

		clipButton.addActionListener(this);
		downButton.addActionListener(this);
		upButton.addActionListener(this);
		clearButton.addActionListener(this);
		topField.addActionListener(this);
		bottomField.addActionListener(this);
		panel.addAncestorListener(this);
	}

	/**
	 * @return the component of the panel
	 */
	public JComponent getComponent() {
		return panel;
	}

	/** The reference ground height of the desktop, or 0 without viewing manager. */
	private double groundHeight() {
		ViewingManager manager = desktop.getViewingManager();
		return (manager == null) ? 0.0 : manager.getReferenceGroundHeight();
	}

	/** The viewers clipped: those of the 3D and GL viewer components of the desktop. */
	private ArrayList<MapViewer> getViewers() {
		ArrayList<MapViewer> viewers = new ArrayList<MapViewer>();
		for (ViewerComponent component : new ViewerComponent[] {desktop.getViewerComponent3D(), desktop.getViewerComponentGL()}) {
			if ((component != null) && (component.getMapViewer() != null) && !viewers.contains(component.getMapViewer())) {
				viewers.add(component.getMapViewer());
			}
		}
		return viewers;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == clearButton) {
			clear();
			return;
		}
		double bottom = Math.min(bottomField.getValue(), topField.getValue());
		double top = Math.max(bottomField.getValue(), topField.getValue());
		if (top - bottom < MINIMUM_RANGE) top = bottom + MINIMUM_RANGE;
		double step = top - bottom;
		if (source == upButton) {
			bottom += step;
			top += step;
		}
		else if (source == downButton) {
			bottom -= step;
			top -= step;
		}
		bottomField.setValue(bottom);
		topField.setValue(top);
		clip(bottom, top);
	}

	/** Clip all viewers between two heights and render them. */
	private void clip(double bottom, double top) {
		ArrayList<MapViewer> viewers = getViewers();
		if (viewers.isEmpty()) {
			Message.printWarning("MapClipPanel", "There is no 3D viewer to clip");
			return;
		}
		for (MapViewer viewer : viewers) {
			OPoint3D position = viewer.getViewPosition();
			double x = (position == null) ? 0.0 : position.getX();
			double y = (position == null) ? 0.0 : position.getY();
			SpatialBox box = new SpatialBox(viewer.getViewCRS(), new OPoint3D(x, y, 0.5 * (bottom + top), false), 1.0, 1.0, 0.5 * (top - bottom));
			box.setSizeXInfinite(true);
			box.setSizeYInfinite(true);
			viewer.setViewClip(ViewClipBox.createViewClipBox(box, ViewClip.SHOW_VISIBLE, ViewClip.SHOW_HIDDEN));
			viewer.getViewComponent().render(true);
		}
		statusLabel.setText(Settings.getLanguage("uif.clip.map.clipped", "Clipped between") + " " + Numbers.doubleToString(bottom, 3) + " "
			+ Settings.getLanguage("uif.clip.map.and", "and") + " " + Numbers.doubleToString(top, 3));
	}

	/** Remove the clip of all viewers and render them. */
	private void clear() {
		for (MapViewer viewer : getViewers()) {
			viewer.setViewClip(null);
			viewer.getViewComponent().render(true);
		}
		statusLabel.setText(" ");
	}

	/** Show the range of the height clip of the first viewer having one. */
	@Override
	public void ancestorAdded(AncestorEvent event) {
		for (MapViewer viewer : getViewers()) {
			if (!(viewer.getViewClip() instanceof ViewClipBox)) continue;
			SpatialBox box = ((ViewClipBox) viewer.getViewClip()).getBox();
			OPoint3D up = box.getDirectionZ();
			// Only a level box is a height clip (a slice clip may be tilted).
			if ((up == null) || (Math.abs(up.getZ()) < 0.999 * up.getLength())) continue;
			double center = box.getOrigin().getZ();
			bottomField.setValue(center - box.getSizeZ());
			topField.setValue(center + box.getSizeZ());
			return;
		}
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		// The clip stays on the viewers when the panel is hidden.
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
		// A move does not change the clip.
	}
}
