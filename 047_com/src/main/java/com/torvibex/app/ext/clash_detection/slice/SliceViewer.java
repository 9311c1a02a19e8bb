/*
 * Builds a second 3D viewer that shows a vertical cross-section across a set of paths, and draws
 * the section's clip box onto the main viewer. The constructor copies the parent viewer's
 * background, client and layer list factory, installs pan and place-point functions, and builds
 * the Swing controls. createVerticalSlice stores the paths and scales the position slider to their
 * total length. Moving that slider maps its value to a part and a fraction along it, then calls
 * showSliceAt, which aims the viewer across the part. Before each render, viewportPreRender
 * rebuilds a clip box around slicePoint. renderViewportOverlay paints that box on the parent view.
 */
package com.torvibex.app.ext.clash_detection.slice;

import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.slice.function.PositionShapeFunction;
import com.torvibex.app.ext.clash_detection.slice.overlay.PositionShapeOverlay;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorPlane3D;
import com.torvibex.orbitx.uif.viewer.display.DefaultViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as a static overlay on the parent view, a listener on its own viewport, and the handler for
 * the place-point function, the color button, the visibility checkbox and both sliders.
 */
public final class SliceViewer
		implements I_ViewportOverlay,
					ViewportListener,
					PlacePointFunction3DListener,
					OColorButton.EditListener,
					ActionListener,
					ChangeListener {

	private Application application;
	private SliceComponent sliceComponent;
	private I_OrbitClient orbitClient;

	private Viewer parentViewer;
	private Viewer viewer;
	private PlacePointFunction3D placePointFunction;

	private JSlider positionSlider;
	private JLabel valueLabel;
	private JSlider distanceSlider;
	private JCheckBox showShapeCheckBox;
	private OColorButton colorShapeButton;

	private JPanel viewPanel;
	private JPanel topViewPanel;
	/**
	 * Set by positionView; stays null until the first slice is placed, and viewportPreRender only
	 * builds a clip box once it is set.
	 */
	private OPoint3D slicePoint;

	/**
	 * Stored by createVerticalSlice; position slider events are ignored while this is null.
	 */
	private SPath[] trajects;
	private String trajectCRS;

	/**
	 * darkBackground compares the absolute value of a packed ARGB int against this threshold.
	 */
	public static final int BACKGROUND_DARK = 3700000;

	public SliceViewer(Application application, SliceComponent sliceComponent) {
		this.application = application;
		this.sliceComponent = sliceComponent;

		// The viewer holds the view to and from objects are rendered.

		parentViewer = getDesktop().getViewerComponent3D().getViewer();

		// The new viewer gets its own group and preferences, while background, client and layer
		// list factory come from the parent, so it draws the same data.
		BasicViewerGroup viewerGroup = new BasicViewerGroup();
		viewer = new Viewer(viewerGroup, new BasicViewerPreferences());
		viewerGroup.addViewer(viewer);

		viewer.setViewBackground(parentViewer.getViewBackground());
		viewer.setOrbitClient(parentViewer.getOrbitClient());
		viewer.setViewportLayerListFactory(parentViewer.getViewportLayerListFactory());

		DefaultViewComponent defaultViewComponent = new DefaultViewComponent(viewer);
		defaultViewComponent.setClearBusyCursorAfterRepaint(true);
		viewer.setViewComponent(defaultViewComponent);

		// The new function manager reuses the parent's application and preference manager but is
		// bound to this viewer's view component.
		ViewportFunctionManager viewportFunctionManager = parentViewer.getViewFunctionManager();
		ViewportFunctionManager viewFunctionManager = new ViewportFunctionManager(viewportFunctionManager.getApplication(),
																	  viewportFunctionManager.getPreferenceManager(),
																	  viewer.getViewComponent()
		);
		viewer.setViewFunctionManager(viewFunctionManager);

		BasicFunctionGroup functionGroup = new BasicFunctionGroup(
				viewer.getViewFunctionManager(),
				"BasicFunctionGroup"
		);
		viewer.getViewFunctionManager().add(functionGroup);
		functionGroup.addFunction(new PanFunction3D(viewer, functionGroup));

		// This class is passed as the listener, but its pointPlaced and finishedPointPlacement
		// callbacks do nothing.
		placePointFunction = new PlacePointFunction3D(viewer, functionGroup, this);
		placePointFunction.setDrawPoints(true);
		placePointFunction.setDrawMoveLines(true);

		placePointFunction.setBasicGestures(new MouseGesture[]{
							new GestureMoveParallel(viewer, placePointFunction, true),
							new GestureZoomWheel(viewer, placePointFunction),
		});

		functionGroup.addFunction(placePointFunction);

		// Making place-point both the default and the active function means
		// deselectPositionShapeOnPath falls back to it.
		viewer.getViewFunctionManager().setDefaultFunction(placePointFunction);
		viewer.getViewFunctionManager().setActiveFunction(placePointFunction);



		// Create user interface

		positionSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain);
		// Its range is set later by createVerticalSlice, one unit per unit of summed part length.
		positionSlider.setValue(0);
		positionSlider.addChangeListener(this);

		valueLabel = new JLabel("000.000");

		// Range 1 to 200; viewportPreRender divides by 100, so thickness runs from 0.01 to 2.00
		// and starts at 1.00.
		distanceSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, 1, 200);
		distanceSlider.setValue(100);
		distanceSlider.addChangeListener(this);

		// Controls whether renderViewportOverlay paints the clip box on the parent view; toggling
		// it repaints the parent.
		showShapeCheckBox = OrbitComponents.createCheckBox("");
		showShapeCheckBox.setSelected(true);
		showShapeCheckBox.addActionListener(this);

		// Orange is the starting box color; colorChanged repaints the parent when the user picks
		// another.
		colorShapeButton = new OColorButton(this, Color.ORANGE);

		viewPanel = OrbitComponents.createPanel(new BorderLayout());
		viewPanel.add(getViewerComponent().getComponent(), BorderLayout.CENTER);

		JPanel topPanel = OrbitComponents.createPanel(new HorizontalLayout());

		topPanel.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.visible", "Visible")), HorizontalLayout.place(0));
		topPanel.add(showShapeCheckBox, HorizontalLayout.place(2));

		topPanel.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.color", "Color")), HorizontalLayout.place(15));
		topPanel.add(colorShapeButton.getComponent(), HorizontalLayout.place(2));

		topPanel.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.thickness", "Thickness")), HorizontalLayout.place(15));
		Components.setPreferredWidth(distanceSlider, 140);
		topPanel.add(distanceSlider, HorizontalLayout.place(2));

		topPanel.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.position", "Position")), HorizontalLayout.place(15));
		Components.setPreferredWidth(positionSlider, 140);
		topPanel.add(positionSlider, HorizontalLayout.place(2));

		JPanel centralPanel = OrbitComponents.createPanel(new FlowLayout());
		centralPanel.add(topPanel);

		topViewPanel = OrbitComponents.createPanel(new BorderLayout());
		topViewPanel.add(centralPanel, BorderLayout.CENTER);


		// Register listeners

		parentViewer.getViewComponent().addStaticViewOverlay(this);
		// The parent's static overlay list drives renderViewportOverlay, while this viewer's own
		// viewport drives viewportPreRender and viewportPostRender.
		viewer.getViewComponent().getViewport().addListener(this);

		PositionShapeOverlay positionOverlay = new PositionShapeOverlay(this);

		// Open orbit client

		try {
			// If opening fails, orbitClient stays null, so later openDataSet and closeDataSet
			// calls throw a NullPointerException that their catch blocks log.
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();
		} catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while opening orbit client");
		}


		// Adds this viewer's view component to the desktop's background color function.
		BackgroundColorFunction backgroundColorFunction = (BackgroundColorFunction)(Object)getDesktop().getViewportFunctionManager().findFunction(BackgroundColorFunction.class);

		backgroundColorFunction.addViewportComponent(getViewer().getViewComponent());
	}

	/**
	 * Open a dataset
	 * @param input Dataset name
	 * @return Dataset or null when an error occurred
	 */
	public final I_DataSet openDataSet(String input) {
		try {
			// Any failure, including a client that never opened, is logged and yields null.
			return orbitClient.openDataSet(input);
		}
		catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while open dataset");
			return null;
		}
	}

	/**
	 * Close a dataset
	 * @param input Dataset name
	 */
	public final void closeDataSet(String input) {
		try {
			// Failures are logged and otherwise ignored.
			orbitClient.closeDataSet(input);
		}
		catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while close dataset");
		}
	}

	/**
	 * Get the view panel
	 */
	public final JPanel getViewPanel() {
		return viewPanel;
	}

	/**
	 * Get the top view panel
	 */
	public final JPanel getTopPanel() {
		return topViewPanel;
	}

	/**
	 * Get the main desktop
	 * @return Main desktop
	 */
	private UIFDesktop getDesktop() {
		return this.application.getDesktop();
	}

	/**
	 * Get the parent viewer
	 * @return Parent viewer
	 */
	public final Viewer getParentViewer() {
		return parentViewer;
	}

	/**
	 * Return the parent crs
	 * @return Parent crs
	 */
	public final String getParentCRS() {
		return parentViewer.getViewCRS();
	}

	/**
	 * Get the viewer
	 * @return Viewer
	 */
	public final Viewer getViewer() {
		return viewer;
	}

	/**
	 * Get the viewer component
	 * @return Viewer component
	 */
	public final ViewerComponent getViewerComponent() {
		return viewer.getViewComponent();
	}

	public final boolean positionShapeSelected() {
		// renderViewportOverlay only draws the clip box while this toggle is selected.
		return sliceComponent.getToggleButtonPositionShape().isSelected();
	}

	public final TrajectManager getTrajectManager() {
		return sliceComponent.getTrajectManager();
	}

	public final SPath getSelectedShape() {
		return sliceComponent.getSelectedShape();
	}

	public final ClashDetectionDataType getClashDetectionDataType() {
		return sliceComponent.getClashDetectionDataType();
	}

	public final void refreshSelectedShape() {
		sliceComponent.refreshSelectedShape();
	}

	/**
	 * Position view
	 * @param position Position
	 * @param direction Direction
	 * @param pixelSize Pixel size
	 */
	private void positionView(OPoint3D position, OPoint3D direction, double pixelSize) {

		// Without a parent CRS nothing is moved and slicePoint keeps its previous value.
		String crs = getParentCRS();
		if (crs == null) {
			return;
		}

		slicePoint = position;

		// The eye sits 10 units from position along direction, and the view vector points back at
		// position. For direction (0,1,0), the eye is at position+(0,10,0) and the view is
		// (0,-10,0).
		OPoint3D eye = position.add(direction.scale(10.0));

		OPoint3D view = position.subtract(eye);

		double pan = ViewProjection.getPanAngle(view);
		double tilt = ViewProjection.getTiltAngle(view);

		// With a parallel projection, pixelSize is the world distance per pixel; roll is passed as
		// 0.
		viewer.setParallelProjection();
		viewer.setViewPosition(
				crs,
						eye,
						pan,
						tilt,
						0.0,
						pixelSize,
						true
		);
	}

	/**
	 * Create a vertical slice at the start of the first traject
	 * @param trajects Trajects
	 * @param trajectCRS CRS of the trajects
	 * @param indexBlock Fallback height in pixels
	 */
	public final void createVerticalSlice(SPath[] trajects, String trajectCRS, int indexBlock) {

		// Background is refreshed and the viewer rendered before the null checks, so a call with
		// missing input still repaints.
		viewer.setViewBackground(parentViewer.getViewBackground());
		getViewerComponent().render(true);

		if (trajects == null ||
			trajectCRS == null
		) {
			return;
		}

		String viewCRS = getParentCRS();

		this.trajects = trajects;
		this.trajectCRS = trajectCRS;

		// The initial slice uses only the first part of the first path, at alpha 0 (its start), so
		// at least one path with a first part is required.
		SPath trajet0 = this.trajects[0];
		SPart part0 = trajet0.getFirstPart();


		showSliceAt(
				part0.getStartCoordinate(),
				part0.getEndCoordinate(),
				0.0,
				this.trajectCRS, viewCRS,
				true,
				indexBlock
		);

		// Sums the length of every part of every path. With parts of 12.7 and 30.4, the total is
		// 43.1 and the slider maximum becomes 43 after the int cast.
		double sMesure = 0.0;

		for (int i=0; i<this.trajects.length; i++) {
			SPath trajet = this.trajects[i];

			for (int j=0; j<trajet.getPartCount(); j++) {
				SPart part = trajet.getPart(j);

				double len = part.calculateLength();

				sMesure = sMesure + len;
			}

		}

		positionSlider.setMinimum((int)0.0);
		positionSlider.setMaximum((int)sMesure);
	}

	/**
	 * Get the z range of the selected shape, including the given z position
	 * @param zPosition Z position
	 * @return Delta z and minimum z, or null on error
	 */
	private double[]
	getZRange(double zPosition) {

		// Maps every coordinate of the selected shape into world space through the view's
		// reference frame and tracks the lowest and highest z. The range is then widened to
		// include zPosition. With shape z from 2 to 5 and zPosition 7, it returns {5, 2}. A shape
		// with no coordinates returns {0, zPosition}. Any missing input or exception is logged and
		// gives null.
		try {
			TrajectManager trajectManager = getTrajectManager();
			if (trajectManager == null) {
				Message.printError("SliceViewer", "No traject manager");
				return null;
			}

			SPath selectedShape = getSelectedShape();
			if (selectedShape == null) {
				Message.printError("SliceViewer", "No selected shape");
				return null;
			}

			ViewProjection viewProjection = parentViewer.getViewComponent().getDisplayViewProjection();
			if (viewProjection == null) {
				Message.printError("SliceViewer", "No projection view");
				return null;
			}

			ReferenceFrame referenceFrame = getReferenceFrame(trajectManager, viewProjection);
			if (referenceFrame == null) {
				Message.printError("SliceViewer", "No reference frame");
				return null;
			}

			SPath shape = selectedShape.copy(true);

			double zMin = Double.POSITIVE_INFINITY, zMax = Double.NEGATIVE_INFINITY;


			CoordinateIterator shapeIterator = shape.getCoordinateIterator();

			while(shapeIterator.hasNext()) {
				Coordinate shapeCoordinate = shapeIterator.next();

				OPoint3D shapePosition3D = getWorldPosition(referenceFrame, shapeCoordinate);

				double shapeZ = shapePosition3D.getZ();

				// The first coordinate seeds both bounds; after that, only strictly lower or
				// higher values replace them.
				if (zMin == Double.POSITIVE_INFINITY) {
					zMin = shapeZ;
				}
				else
				if (shapeZ < zMin) {
					zMin = shapeZ;
				}


				if (zMax == Double.NEGATIVE_INFINITY) {
					zMax = shapeZ;
				}
				else
				if (shapeZ > zMax) {
					zMax = shapeZ;
				}
			}

			zMin = Math.min(zPosition, zMin);
			zMax = Math.max(zPosition, zMax);


			double dZ = (zMax - zMin);

			double[] results = new double[] { dZ, zMin };

			return results;
		}
		catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while get Z values");
			return null;
		}
	}

	/**
	 * Show the slice at a position along a traject part
	 * @param c0 Start of the part
	 * @param c1 End of the part
	 * @param alpha Relative position along the part
	 * @param trajectCRS CRS of the traject
	 * @param viewCRS CRS of the view
	 * @param withThickness Compute the pixel size from the z range
	 * @param indexBlock Fallback height in pixels
	 */
	private void showSliceAt(Coordinate c0,
									 Coordinate c1,
									 double alpha,
									 String trajectCRS,
									 String viewCRS,
									 boolean withThickness,
									 int indexBlock
	) {
		// The slice height is always taken from c0's z, even when alpha places the slice further
		// along the part.
		double positionZ = c0.getZ();

		// Get the z range

		double[] zRange = getZRange(positionZ);
		if (zRange == null) {
			Message.printError("SliceViewer", "Can't get the z values");
			return;
		}

		double zDistance = zRange[0];
		Message.print("SliceViewer", "Delta Z is = " + zDistance);

		double originMinZ = zRange[1];
		Message.print("SliceViewer", "Minimum Z is = " + originMinZ);

		// The part is projected to 2D and iLine is the point at fraction alpha between p0 and p1,
		// for example the midpoint at alpha 0.5.
		OPoint2D p0 = OPoint2D.fromCoordinate(c0, false);
		OPoint2D p1 = OPoint2D.fromCoordinate(c1, false);

		OLine2D line = new OLine2D(p0, p1, false);
		OPoint2D iLine = line.getPoint(alpha);

		// A second line is built from iLine through a point taken from the perpendicular of
		// iLine→p1. The slice endpoints are 4 units either side of iLine along it, giving an
		// 8-unit cross line.
		OLine2D perpendicular = new OLine2D(iLine, p1, false);
		OPoint2D p = perpendicular.getPerpendicular(iLine).getPoint1();

		OLine2D perpendicular2 = new OLine2D(iLine, p, false);

		OPoint2D start = perpendicular2.getPointAtDistance( 4.0);
		OPoint2D end = perpendicular2.getPointAtDistance(-4.0);

		// Both endpoints sit at the middle of the z range. With zMin 2 and delta 5, they sit at z
		// 4.5.
		double sliceMidZ = originMinZ + zDistance/2.0;


		OPoint3D startPoint = new OPoint3D(start.getX(), start.getY(), sliceMidZ, false);
		OPoint3D endPoint = new OPoint3D(end.getX(), end.getY(), sliceMidZ, false);

		// The cast assumes the transform yields a 3D double coordinate.
		Coord3dDouble trajectStart = (Coord3dDouble)ControlManager.transformCoordinateTo(startPoint.getCoordinate(), trajectCRS, viewCRS);
		Coord3dDouble trajectEnd = (Coord3dDouble)ControlManager.transformCoordinateTo(endPoint.getCoordinate(), trajectCRS, viewCRS);

		if (withThickness) {
			// End and start are passed swapped. Reversing them flips the sign of the cross product
			// in the callee and so the side the camera looks from.
			setSliceWithThickness(
					OPoint3D.fromCoordinate(trajectEnd, false), OPoint3D.fromCoordinate(trajectStart, false),
					zDistance, indexBlock
			);
		}
		else {
			setSliceView(
					OPoint3D.fromCoordinate(trajectEnd, false), OPoint3D.fromCoordinate(trajectStart, false)
			);
		}

		// Pass the new position on the path to the slice component
		CRSCoordinate trajectPosition = new CRSCoordinate(trajectCRS,
																  new OPoint3D(iLine.getX(), iLine.getY(), positionZ, false)
																		  .getCoordinate()
		);

		// The slice component receives the point at alpha along the part, in the path's CRS, with
		// c0's z.
		sliceComponent.setNewPointOnPath(trajectPosition);
	}


	/**
	 * Position the slice view with a pixel size fitting the z range
	 * @param startPoint Start point
	 * @param endPoint End point
	 * @param zDistance Z range
	 * @param indexBlock Fallback height in pixels
	 */
	private void setSliceWithThickness(
			OPoint3D startPoint,
			OPoint3D endPoint,
			double zDistance,
			int indexBlock
	) {
		// north is the horizontal unit normal to the cross line (its direction crossed with Z),
		// which positionView uses to place the eye.
		OPoint3D middlePoint = OPoint3D.getAverage2(startPoint, endPoint);

		OPoint3D north = endPoint.subtract(startPoint).crossProduct(OPoint3D.UNIT_Z).setLength(1.0);

		// Pixel size is chosen so 1.5 times the z range fills the viewer's height; 0.02 remains
		// only if both the height and indexBlock are 0. For a z range of 10 and 300 pixels, 15/300
		// gives 0.05 per pixel.
		double alpha = 0.02;

		int yPixels = getViewerComponent().getComponent().getHeight();
		// A component that has not been laid out reports height 0, so indexBlock stands in.
		if (yPixels == 0) {
			yPixels = indexBlock;
		}
		if (yPixels != 0) {
			double height = zDistance * 1.5;

			alpha = height / yPixels;
		}

		positionView(middlePoint, north, alpha);
	}

	/**
	 * Position the slice view keeping the current pixel size
	 * @param startPoint Start point
	 * @param endPoint End point
	 */
	private void setSliceView(OPoint3D startPoint, OPoint3D endPoint) {
		// Same orientation as setSliceWithThickness but keeps the current pixel size, so slider
		// moves don't change the zoom.
		OPoint3D middlePoint = OPoint3D.getAverage2(startPoint, endPoint);

		OPoint3D north = endPoint.subtract(startPoint).crossProduct(OPoint3D.UNIT_Z).setLength(1.0);

		positionView(middlePoint, north, viewer.getViewRasterPixelSize());
	}

	/**
	 *
	 * @param event action event
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {

		if (event.getSource() == showShapeCheckBox) {
			parentViewer.getViewComponent().render(true);
		}
	}

	@Override
	public final void stateChanged(ChangeEvent event) {
		// Re-rendering this viewer makes viewportPreRender rebuild the clip box with the new
		// thickness.
		if (event.getSource() == distanceSlider) {
			getViewerComponent().render(true);
		}

		if (event.getSource() == positionSlider && trajects != null) {
			int value = positionSlider.getValue();

			// sMesure is the cumulative length before the current part, and sMesurePart is the
			// cumulative length through it. Both carry over from one path to the next, so
			// positions run continuously across all paths.
			double sMesure = 0.0, sMesurePart = 0.0;

			for (int i=0; i<trajects.length; i++) {
				SPath trajet = trajects[i];

				int nbParts = trajet.getPartCount();

				if (nbParts > 0) {
					SPart part = trajet.getPart(0);

					sMesurePart = sMesurePart + part.calculateLength();
				}

				for (int j=0; j<nbParts; j++) {
					SPart part = trajet.getPart(j);

					// Each part owns the half-open range [sMesure, sMesurePart). With parts of 10
					// and 20, value 25 falls in part 2's range [10, 30) and alpha = 1 - (30-25)/20
					// = 0.75. A value at or beyond the last cumulative length matches no part and
					// leaves the view unchanged, and zero-length parts are never matched.
					if (value >= sMesure && value < sMesurePart) {

						double alpha = 0.0;

						alpha = 1.0 - (sMesurePart - value)/(sMesurePart - sMesure);

						// Passing false keeps the current zoom, so indexBlock is unused here.
						showSliceAt(part.getStartCoordinate(), part.getEndCoordinate(), alpha, trajectCRS, getParentCRS(), false, 0);

						return;
					}

					sMesure = sMesure + part.calculateLength();

					if (j < nbParts-1) {
						sMesurePart = sMesurePart + trajet.getPart(j+1).calculateLength();
					}
				}
			}
		}
	}







	/**
	 * Required by PlacePointFunction3DListener; placed points need no handling here.
	 */
	public final void pointPlaced(PlacePointFunction3D function, OPoint3D point) {

	}

	public final void finishedPointPlacement(PlacePointFunction3D function) {

	}

	public static boolean darkBackground(Color color) {
		// getRGB includes the alpha bits, so opaque colors are negative ints. Black (0xFF000000)
		// has absolute value 16777216 and counts as dark, while white (-1) has absolute value 1
		// and does not.
		if (Math.abs(color.getRGB()) > BACKGROUND_DARK) {
			return true;
		}

		return false;
	}

	public final void viewportPreRender(I_Viewport viewport) {
		// Runs before each render of this viewer's viewport; the clip is only rebuilt once a slice
		// has been positioned.
		if (slicePoint != null) {

			ViewProjection viewProjection = viewer.getRenderViewProjection();

			OPoint3D unitX = new OPoint3D(1.0, 0.0, 0.0, true);
			OPoint3D unitY = new OPoint3D(0.0, 1.0, 0.0, true);
			OPoint3D unitZ = new OPoint3D(0.0, 0.0, 1.0, true);

			// The three unit vectors are converted in place from view axes to world directions,
			// and unitZ becomes the viewing depth direction.
			viewProjection.viewToWorldRelative(unitX, unitX);
			viewProjection.viewToWorldRelative(unitY, unitY);
			viewProjection.viewToWorldRelative(unitZ, unitZ);

			// At slider value 100 the thickness is 1.0, so the box depth below is set to 0.5.
			double distance = distanceSlider.getValue()/100.0;

			valueLabel.setText(
					Numbers.doubleToString(distance, 2)
			);

			// The clip plane passes through the slice point and faces the viewer. Its intersection
			// with the line from the view origin along the depth direction gives the box center.
			OPlane3D plane = OPlane3D.create(slicePoint, unitZ);

			OPoint3D eye = viewProjection.getOrigin();				// On calcule un point
			OPoint3D direction = eye.add(unitZ);					// dans la direction du plan.

			OPoint3D intersection = plane.getLineIntersection(new OLine3D(eye, direction, false));

			// The cast assumes the parallel projection set in positionView. Width and height in
			// pixels times pixel size give the visible extent in world units; for example, 800
			// pixels at 0.05 gives 40, and the box size is set to 20.
			double pixelSize = ((ViewRasterParallel)viewProjection.getRaster()).getPixelSize();

			double vertical = viewProjection.getWidth() * pixelSize;
			double horizontal = viewProjection.getHeight() * pixelSize;

			SpatialBox displayBox = new SpatialBox(viewProjection.getCRS(), intersection, 1, 1, 1);

			displayBox.setSizeX(vertical * 0.5);
			displayBox.setSizeY(horizontal * 0.5);
			displayBox.setSizeZ(distance * 0.5);

			displayBox.setDirections(unitX, unitY, unitZ);

			// The cursor now resolves mouse positions on the slice plane.
			viewer.getViewCursor().setPositionCalculator(new CalculatorPlane3D(plane));

			ViewClipBox viewClip = ViewClipBox.createViewClipBox(displayBox, 12, 23);
			this.viewer.setViewClip(viewClip);

			// Repainting the parent lets its overlay show the updated box.
			if (this.showShapeCheckBox.isSelected()) {
				parentViewer.getViewComponent().render(true);
			}
		}

		// Applied on every pass, including before the first slice, so the viewport always uses
		// whatever clip the viewer holds.
		ViewDefinition viewDefinition = viewport.getViewDefinition();
		viewDefinition.setViewClip(this.viewer.getViewClip());
		viewport.setViewDefinition(viewDefinition);
	}

	public final void viewportPostRender(I_Viewport viewport) {

	}

	public final void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap<String, Object> params) {
		// Paints the slice's clip box onto the parent view only when the position-shape toggle and
		// the visibility checkbox are both on, a clip exists, and the render params carry a
		// "ViewBuffer".
		if (positionShapeSelected()) {
			if (!showShapeCheckBox.isSelected()) {
				return ;
			}
			ViewClipBox clip = (ViewClipBox)viewer.getViewClip();
			if (clip == null) {
				return;
			}
			SpatialBox box = clip.getBox();

			ViewBuffer viewBuffer = (ViewBuffer)params.get("ViewBuffer");
			if (viewBuffer == null) {
				return;
			}

			Color lineColor = colorShapeButton.getColor();
			// Faces and edges share the chosen color, with the edges drawn darker.
			Color faceColor = lineColor;

			box.draw(g2, viewBuffer, faceColor, 0.4, lineColor.darker(), 1.0, 0.25);
		}
	}

	/**
	 * Repaint the parent view when the shape color changes
	 * @param button Selected button
	 * @param c Color
	 */
	public final void colorChanged(OColorButton button, Color c) {
		parentViewer.getViewComponent().render(true);
	}

	/**
	 * The frame's origin is position, oriented by the pan and tilt of the line's direction, with
	 * roll 0.
	 */
	public static ReferenceFrame getReferenceFrame(OLine3D line, OPoint3D position) {
		OPoint3D direction = line.getDirection();
		double pan = ReferenceFrame.getPanAngle(direction);
		double tilt = ReferenceFrame.getTiltAngle(direction);
		return new ReferenceFrame(position, pan, tilt, 0.0);
	}

	public static OPoint3D getWorldPosition(ReferenceFrame referenceFrame, Coordinate coordinate) {
		// Y and Z are swapped before conversion, so (1,2,3) enters the frame as (1,3,2).
		OPoint3D point = new OPoint3D(coordinate.getX(), coordinate.getZ(), coordinate.getY(), true);
		referenceFrame.frameToWorld(point, point);
		return point;
	}

	/**
	 * Get the first metric traect line in the CRS
	 * @param trajectManager Traject manager
	 * @param metricCRS Metric CRS
	 * @param crs CRS
	 * @return Traect line
	 */
	public final static OLine3D getFirstTrackLine(TrajectManager trajectManager,
												  String metricCRS,
												  String crs) throws Exception {

		// Both endpoints of the manager's first metric line are transformed from metricCRS to crs;
		// returns null if there is no line, and transform failures propagate.
		OLine3D line = trajectManager.getFirstMetricLine();

		if (line == null) {
			return null;
		}

		OPoint3D point = line.getPoint0();

		CRSCoordinate crsPoint = new CRSCoordinate(metricCRS, point.getCoordinate());
		crsPoint = crsPoint.transformTo(crs);

		point = OPoint3D.fromCoordinate(crsPoint.getCoordinate(), false);

		OPoint3D trailingPoint = line.getPoint1();
		crsPoint = new CRSCoordinate(metricCRS, trailingPoint.getCoordinate());
		crsPoint = crsPoint.transformTo(crs);
		trailingPoint = OPoint3D.fromCoordinate(crsPoint.getCoordinate(), false);

		line = new OLine3D(point, trailingPoint, false);
		return line;
	}

	/**
	 * Get reference frame of the view
	 * @param trajectManager Traject manager
	 * @param viewProjection View projection
	 * @return Reference frame
	 */
	public final static ReferenceFrame getReferenceFrame(TrajectManager trajectManager, ViewProjection viewProjection) {

		ReferenceFrame referenceFrame = null;

		try {
			OPoint3D firstPoint = trajectManager.getFirstMetricPoint();
			if (firstPoint == null) {
				Message.printError("SliceViewer", "No start point");
				return null;
			}

			String metricCRS = trajectManager.getMetricCRS();
			if (metricCRS == null) {
				Message.printError("SliceViewer", "No metric CRS");
				return null;
			}

			String viewCRS = viewProjection.getCRS();

			// The first path point is moved into the view CRS and must project to a pixel of the
			// view, otherwise no frame is returned.
			OPoint3D newFirstPoint = firstPoint.copy(true);
			CRSCoordinate crsPoint = new CRSCoordinate(metricCRS, newFirstPoint.getCoordinate());
			OPoint3D footPoint = OPoint3D.fromCoordinate(
					crsPoint.transformTo(viewCRS).getCoordinate(),
					false);

			newFirstPoint.set(footPoint);

			OPoint3D pixelPoint = OPoint3D.create();

			boolean inView = viewProjection.worldToPixel(newFirstPoint, pixelPoint);
			if (!inView) {
				Message.printError("SliceViewer", "No foot pixel");
				return null;
			}

			OLine3D firstLine = SliceViewer.getFirstTrackLine(trajectManager, metricCRS, viewCRS);

			// If getFirstTrackLine returns null, the line.getDirection call throws a
			// NullPointerException, which the catch below logs, and null is returned.
			referenceFrame = SliceViewer.getReferenceFrame(firstLine, newFirstPoint);

		}catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while get reference frame");
		}

		return referenceFrame;
	}

	/**
	 * Select the position shape on path
	 */
	public final void selectPositionShapeOnPath () {
		// Replaces the active function on this viewer with a new PositionShapeFunction using a
		// hand cursor; errors are logged.
		try {
			Message.print("SliceViewer", "Add active function  'Position Shape'");

			PositionShapeFunction function = new PositionShapeFunction(this);

			function.setDefaultCursor(CursorFactory.create("cursor_pan.gif", new Cursor(Cursor.HAND_CURSOR), "Position Shape"));

			viewer.setActiveFunction(function);
		}
		catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while select position shape on path");
		}
	}

	/**
	 * Deselect the position shape on path
	 */
	public final void deselectPositionShapeOnPath () {
		try {
			// Restores the default function, the place-point function set in the constructor, and
			// repaints.
			viewer.setActiveFunction(viewer.getDefaultFunction());
			getViewerComponent().render();
		}
		catch(Exception e) {
			Message.printError("SliceViewer", e, "Error while deselect position shape on path");
		}
	}
}
