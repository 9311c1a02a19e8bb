/*
 * Lets the user turn a point cloud into a DEM raster and a TIN. setPointCloud stores the path, CRS
 * and reader, and fills the metadata labels. The user then picks a raster CRS, cell size, sampling
 * method, missing-sample value and exaggeration. The two ToolActions report back through
 * actionPerformed. The choose action edits the CRS field, and the export action reads every field,
 * validates them and hands everything to CreateTIN.createRaster. Export depends on state set by
 * setPointCloud, so that method has to be called before the export button is used.
 */
package com.torvibex.orbitx.tool_pointcloud.tin;

import com.torvibex.orbit.core.coordinate.system.MetricFrame;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.tool.tin.CreateTIN;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class CreateTINPanel implements ToolAction.Listener {
	private JPanel mainPanel;
	private JLabel pointCrsLabel;
	private JLabel pointCountLabel;
	private JLabel pointBoundsLabel;
	private JTextField rasterCrsField;
	private ToolAction chooseCrsAction;
	private JTextField cellSizeField;
	private JRadioButton lowestButton;
	private JRadioButton highestButton;
	private JTextField missingValueField;
	private JTextField exaggerationField;
	private ToolAction exportAction;
	private UIFDesktop desktop;
	/**
	 * These three fields are written only by setPointCloud and read only by the export branch of
	 * actionPerformed. Until setPointCloud runs, they are null.
	 */
	private String pointCloudPath;
	private String pointCrs;
	private PointCloudReader pointCloudReader;
	private JLabel spareLabel;

	public CreateTINPanel(UIFDesktop desktop) {
		this.desktop = desktop;

		// Elements

		pointCrsLabel = new JLabel("123456");
		pointCountLabel = new JLabel("123456");
		pointBoundsLabel = new JLabel("123456");
		rasterCrsField = OrbitComponents.createTextFieldNotEditable(15);
		// Both actions are created with this panel as their listener. actionPerformed tells them
		// apart by reference, comparing against chooseCrsAction and exportAction.
		chooseCrsAction = ToolAction.create("", "torvibex.tools.pointcloud.tin.choose.crs", "Choose", null, this);
		cellSizeField = new JTextField("", 6);
		spareLabel = new JLabel("123456");
		// Lowest starts selected. The ButtonGroup below makes the two buttons exclusive, so export
		// only needs to read highestButton.isSelected().
		lowestButton = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.tools.pointcloud.sample.lowest", "Lowest"), true);
		highestButton = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.tools.pointcloud.sample.highest", "Highest"), false);
		// Export parses this text with TIN.INVALID_HEIGHT passed to Numbers.getDouble as the
		// default.
		missingValueField = new JTextField("-9999", 6);
		exaggerationField = new JTextField("1.0", 4);
		exportAction = ToolAction.create("", "torvibex.tools.pointcloud.tin.export", "Export", null, this);

		// Combine

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(lowestButton);
		buttonGroup.add(highestButton);

		// Layout

		mainPanel = new JPanel(new VerticalLayout().setExtraBorder(5));

		JPanel panel;

		// Each row is its own non-opaque panel, so the background of mainPanel shows through
		// behind the label and its control.
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.point.crs", "Point CRS:")));
		panel.add(pointCrsLabel, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(4));
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.point.count", "Point count:")));
		panel.add(pointCountLabel, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(4));
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.point.bounds", "Point bounds:")));
		panel.add(pointBoundsLabel, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(4));
		
		
		
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.raster.crs", "Raster CRS:")));
		panel.add(rasterCrsField, HorizontalLayout.place(5));
		panel.add(chooseCrsAction.createButton(), HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(10));
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.cell.size", "Cell size:")));
		panel.add(cellSizeField, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(4));
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.method", "Method:")));
		panel.add(lowestButton, HorizontalLayout.place(5));
		panel.add(highestButton, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(4));
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.missing.sample", "Missing sample value:")));
		panel.add(missingValueField, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(4));
		
		panel = new JPanel(new HorizontalLayout(0, 0.5f));
		panel.setOpaque(false);
		panel.add(new JLabel(Settings.getLanguage("torvibex.tools.pointcloud.tin.exaggeration", "Exaggeration:")));
		panel.add(exaggerationField, HorizontalLayout.place(5));
		mainPanel.add(panel, VerticalLayout.place(5));
		
		
		panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setOpaque(false);
		panel.add(exportAction.createButton());
		mainPanel.add(panel, VerticalLayout.place(5, true));
	}

	public final JComponent getComponent() {
		return mainPanel;
	}

	/**
	 * The three values are stored before the try block. If reading the metadata fails, the reader
	 * and path are still kept for export.
	 */
	public final void setPointCloud(String path, String crs, PointCloudReader pointCloudReader) {
		this.pointCloudPath = path;
		this.pointCrs = crs;
		this.pointCloudReader = pointCloudReader;

		try {
			//Display some metadata
			pointCrsLabel.setText(crs);
			pointCountLabel.setText("" + pointCloudReader.getPointCount());
			SpatialBounds Box=pointCloudReader.getPointBounds();
			// The reader's bounds are in the point CRS. The metric frame centred on the box
			// converts them, so the sizes can be shown in metres, for example "12.50m x 8.00m x
			// 3.20m".
			MetricFrame Frame = new MetricFrame(crs, Box.getCenter3D());
			Box=Frame.toMetric(Box);
			pointBoundsLabel.setText(Numbers.doubleToString(Box.getSizeX(), 2)+"m x "
							+Numbers.doubleToString(Box.getSizeY(), 2)+"m x "
							+Numbers.doubleToString(Box.getSizeZ(), 2)+"m");
		} catch (Exception e) {
			// Failures are only logged. Labels already updated, such as the CRS label, keep their
			// new text, and the rest keep their previous text.
			Message.printError("CreateTINPanel", e, "Error while setting pointcloud");
		}
	}

	
	//LISTENER for action
	public final void actionPerformed(ToolAction action) {
		
		//Choose the raster CRS
		if (action == chooseCrsAction) {
			// The current field text is passed in as the starting CRS, and whatever the chooser
			// returns replaces it.
			rasterCrsField.setText(CRSChooser.editCRS(desktop, mainPanel, rasterCrsField.getText()));
		}
		
		
		//RENDER DEM/TIN
		if (action == exportAction) {
			try {

				Message.print("CreateTINPanel", "Exporting DEM/TIN");
				Message.print("CreateTINPanel", "Pointcloud file is '" + pointCloudPath + "'");
				Message.print("CreateTINPanel", "Pointcloud CRS is '" + pointCrs + "'");
				Message.print("CreateTINPanel", "Pointcloud is " + pointCloudReader);

				//Get the parameters
				String rasterPath = Files.replaceExtension(pointCloudPath, ".dem.omi");
				// Both output paths come from the point-cloud path and differ only in the
				// extension passed to Files.replaceExtension.
				String TINpath    = Files.replaceExtension(pointCloudPath, ".tin.ovf");
				String rasterCRS  = rasterCrsField.getText();
				// A cell size of 0 or below is rejected further down, and that includes the 0
				// given here as the default.
				double pintSize   = Numbers.getDouble(cellSizeField.getText(), 0);
				double missingValue= Numbers.getDouble(missingValueField.getText(), TIN.INVALID_HEIGHT);
				boolean highest   = highestButton.isSelected();
				double verticalExaggeration = Numbers.getDouble(exaggerationField.getText(), 1);
				
				// The checks run in this order and return before any output path is logged. An
				// empty CRS field stops the export even when the cell size is valid.
				if (rasterCRS.length() == 0) {
					Message.printError("CreateTINPanel", "No raster CRS");
					return;
				}
				if (pintSize <=0) {
					Message.printError("CreateTINPanel", "No pixelsize");
					return;
				}
				Message.print("CreateTINPanel", "DEM Output file is '" + rasterPath + "'");
				Message.print("CreateTINPanel", "TIN Output file is '" + TINpath + "'");
				Message.print("CreateTINPanel", "Output CRS is '" + rasterCRS + "'");
				Message.print("CreateTINPanel", "Pixelsize is " + pintSize);
				Message.print("CreateTINPanel", "Top/bottom sample? " + highest);
				Message.print("CreateTINPanel", "Missing sample value is " + missingValue);

				// The call runs synchronously inside actionPerformed, so the listener returns only
				// after createRaster finishes or throws.
				CreateTIN.createRaster(pointCloudReader, pointCrs, rasterPath,  TINpath,
						rasterCRS, pintSize,
						highest, missingValue, verticalExaggeration,
						true, null);
			} catch (Exception e) {
				// Any exception from parsing, path building or raster creation ends up here and is
				// only logged.
				Message.printError("CreateTINPanel", e, "Error while creating DEM/TIN");
			}
		}
	}
}
