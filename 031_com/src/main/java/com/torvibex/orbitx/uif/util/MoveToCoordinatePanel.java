package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel to type a coordinate (X and Y) in a CRS of choice (the map CRS, WGS 84 or the CRS of
 * an open data set) that the map is then moved to.
 */
public class MoveToCoordinatePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Code of WGS 84, offered with the map CRS. */
	private static final String WGS84 = "4326";

	private final DataSetList dataSetList;
	private final I_Viewport viewport;
	private final JComboBox<String> crsBox;
	private final JTextField xField;
	private final JTextField yField;

	/**
	 * @param dataSetList the open data sets (their CRSs are offered)
	 * @param viewport the map
	 */
	public MoveToCoordinatePanel(DataSetList dataSetList, I_Viewport viewport) {
		super(new BorderLayout());
		this.dataSetList = dataSetList;
		this.viewport = viewport;
		crsBox = OrbitComponents.createComboBox();
		xField = OrbitComponents.createTextField(15);
		yField = OrbitComponents.createTextField(15);
		JPanel table = OrbitComponents.createPanel(new TableLayout(2, 3));
		table.add(OrbitComponents.createLabel(Settings.getLanguage("coordinatedialog.label.crs", "CRS")));
		table.add(crsBox);
		table.add(OrbitComponents.createLabel(Settings.getLanguage("coordinatedialog.label.x", "X")));
		table.add(xField);
		table.add(OrbitComponents.createLabel(Settings.getLanguage("coordinatedialog.label.y", "Y")));
		table.add(yField);
		add(table, BorderLayout.CENTER);
		initialize();
	}

	/**
	 * Offer the CRSs again and show the centre of the map in the map CRS.
	 */
	public void initialize() {
		ViewDefinition viewDefinition = viewport.getViewDefinition();
		String mapCRS = viewDefinition.getCRS();
		LinkedHashSet<String> codes = new LinkedHashSet<String>();
		if (mapCRS != null) {
			codes.add(mapCRS);
		}
		codes.add(WGS84);
		for (DataSetItem item : dataSetList.getItems()) {
			try {
				DataSetDescription description = item.getDataSet().getDataSetDescription();
				if (description != null && description.getCRS() != null) {
					codes.add(description.getCRS());
				}
			} catch (Exception e) {
				Message.printError("MoveToCoordinatePanel", e, "Error while reading the CRS of a dataset");
			}
		}
		crsBox.setModel(new DefaultComboBoxModel<String>(codes.toArray(new String[0])));
		crsBox.setSelectedItem((mapCRS != null) ? mapCRS : WGS84);

		int decimals = UnitManager.getDecimalsWithCRS(mapCRS);
		xField.setText(Numbers.doubleToString(viewDefinition.getOriginX(), decimals));
		yField.setText(Numbers.doubleToString(viewDefinition.getOriginY(), decimals));
	}

	/**
	 * @return the coordinate typed, in the map CRS (the centre of the map when it cannot be read)
	 */
	public Coordinate getViewportCoordinate() {
		ViewDefinition viewDefinition = viewport.getViewDefinition();
		double x = Numbers.getDouble(xField.getText().trim().replace(',', '.'), viewDefinition.getOriginX());
		double y = Numbers.getDouble(yField.getText().trim().replace(',', '.'), viewDefinition.getOriginY());
		Coord3dDouble typed = new Coord3dDouble(x, y, viewDefinition.getOriginZ());
		String crs = (String) crsBox.getSelectedItem();
		String mapCRS = viewDefinition.getCRS();
		if (crs == null || mapCRS == null || crs.equals(mapCRS)) {
			return typed;
		}
		try {
			return new CRSCoordinate(crs, typed).transformTo(mapCRS).getCoordinate();
		} catch (Exception e) {
			Message.printError("MoveToCoordinatePanel", e, "Error while transforming the coordinate from " + crs
					+ " to " + mapCRS);
			return new Coord3dDouble(viewDefinition.getOriginX(), viewDefinition.getOriginY(), viewDefinition.getOriginZ());
		}
	}
}
