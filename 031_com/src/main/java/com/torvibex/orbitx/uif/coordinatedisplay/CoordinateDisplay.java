package com.torvibex.orbitx.uif.coordinatedisplay;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Window content showing one coordinate in several coordinate systems at once. Each display panel
 * has a title, the code of its CRS (null for the CRS of the map the coordinate comes from) and a
 * format: 0 shows X, Y and Z of the CRS at display precision (degrees with 6 decimals, else 3),
 * 10 shows them at full decimal precision (degrees with 8 decimals, else 3), 20 shows latitude and
 * longitude as degrees, minutes and seconds.
 */
public class CoordinateDisplay implements ComponentWindow.Content {
	/** Format of decimal coordinates. */
	private static final int FORMAT_DECIMAL = 10;
	/** Format of latitude and longitude in degrees, minutes and seconds. */
	private static final int FORMAT_SEXAGESIMAL = 20;

	/** One coordinate system shown. */
	private static class DisplayPanel {
		final String crs;
		final int format;
		final JTextField[] fields = new JTextField[3];

		DisplayPanel(String crs, int format) {
			this.crs = crs;
			this.format = format;
			for (int i = 0; i < fields.length; i++) fields[i] = OrbitComponents.createTextFieldNotEditable(18);
		}

		void clear() {
			for (JTextField field : fields) field.setText("-");
		}
	}

	private final JPanel panel;
	private final ArrayList<DisplayPanel> displays = new ArrayList<DisplayPanel>();
	private ComponentWindow window;

	/** Create a display without panels; they are added with {@link #addDisplayPanel}. */
	public CoordinateDisplay() {
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Add a panel showing the coordinate in a coordinate system.
	 *
	 * @param title the title of the panel
	 * @param crs the code of the CRS, or null for the CRS of the map
	 * @param format 0 for the coordinates of the CRS, 10 for decimal coordinates, 20 for degrees,
	 *        minutes and seconds
	 */
	public void addDisplayPanel(String title, String crs, int format) {
		DisplayPanel display = new DisplayPanel(crs, format);
		display.clear();
		String[] names = (format == FORMAT_SEXAGESIMAL)
			? new String[] {Settings.getLanguage("uif.coordinatedisplay.latitude", "Lat"),
				Settings.getLanguage("uif.coordinatedisplay.longitude", "Long"), "H"}
			: new String[] {"X", "Y", "Z"};

		JPanel box = new JPanel(new GridBagLayout());
		box.setBorder(BorderFactory.createTitledBorder(title));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		for (int i = 0; i < names.length; i++) {
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			box.add(OrbitComponents.createLabel(names[i]), c);
			c.gridx = 1;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			box.add(display.fields[i], c);
		}

		GridBagConstraints p = new GridBagConstraints();
		p.gridx = 0;
		p.gridy = displays.size();
		p.weightx = 1.0;
		p.fill = GridBagConstraints.HORIZONTAL;
		p.insets = new Insets(2, 2, 2, 2);
		panel.add(box, p);
		displays.add(display);
		panel.revalidate();
	}

	/**
	 * Show a coordinate in all panels, transformed to the CRS of each. A panel whose CRS cannot be
	 * reached shows "-".
	 *
	 * @param crs the code of the CRS of the coordinate
	 * @param coordinate the coordinate (not changed)
	 */
	public void updateCoordinate(String crs, Coord3dDouble coordinate) {
		for (DisplayPanel display : displays) {
			String target = (display.crs == null) ? crs : display.crs;
			try {
				if ((coordinate == null) || (crs == null) || (target == null) || !Transform.canTransform(crs, target)) {
					display.clear();
					continue;
				}
				Coord3dDouble shown = Coord3dDouble.fromCoordinate(coordinate);
				Transform.transform(crs, shown, target, shown);
				show(display, target, shown);
			}
			catch (RuntimeException e) {
				Message.printError("CoordinateDisplay", e, "Cannot show the coordinate in CRS " + target);
				display.clear();
			}
		}
	}

	/** Fill the fields of a panel with a coordinate in its CRS. */
	private static void show(DisplayPanel display, String crs, Coord3dDouble coordinate) {
		if (display.format == FORMAT_SEXAGESIMAL) {
			display.fields[0].setText(CoordinateUtil.formatSexagesimalLatitude(coordinate.getY(), 3));
			display.fields[1].setText(CoordinateUtil.formatSexagesimalLongitude(coordinate.getX(), 3));
			display.fields[2].setText(Numbers.doubleToString(coordinate.getZ(), 3));
			return;
		}
		CRS system = CRSFactory.findCRS(crs);
		boolean degrees = (system != null) && system.isGeoGraphic();
		int decimals = degrees ? ((display.format == FORMAT_DECIMAL) ? 8 : 6) : 3;
		display.fields[0].setText(Numbers.doubleToString(coordinate.getX(), decimals));
		display.fields[1].setText(Numbers.doubleToString(coordinate.getY(), decimals));
		display.fields[2].setText(Numbers.doubleToString(coordinate.getZ(), 3));
	}

	@Override
	public void addedToWindow(ComponentWindow window) {
		this.window = window;
	}

	@Override
	public ComponentWindow getComponentWindow() {
		return window;
	}

	@Override
	public JComponent getWindowComponent() {
		return panel;
	}

	@Override
	public Cursor getWindowCursor() {
		return null;
	}

	@Override
	public String getWindowTitle() {
		return Settings.getLanguage("uif.coordinatedisplay.title", "Coordinates");
	}
}
