package com.torvibex.orbitx.uif.viewer.action;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.MapViewerActuator;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.animation.StandardEasing;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

/**
 * Navigation of the 3D viewers: top, bird and frog views, zoom to data, projection modes, and
 * the pan function of the desktop.
 */
public final class NavigationActions {

	/** Duration of an animated view change, in milliseconds. */
	private static final int ANIMATION_DURATION = 1000;
	/** Margin kept around fitted bounds, as a fraction of their size. */
	private static final double MARGIN = 0.1;
	/** Tilt of the bird view, in degrees. */
	private static final double BIRD_TILT = -45.0;
	/** Height of the frog view above the ground, in meters. */
	private static final double FROG_HEIGHT = 1.7;

	private NavigationActions() {
	}

	// ***************************************************************************
	// Desktop

	/** Activate the pan function of the active viewport of a desktop. */
	public static void activatePanFunction(UIFDesktop desktop) {
		if (desktop == null) return;
		ViewportFunctionManager manager = desktop.getViewportFunctionManager();
		if (manager == null) return;
		ViewportFunction function = desktop.isView3D() ? manager.findFunction(PanFunction3D.class) : manager.findFunction(PanFunction.class);
		if (function != null) manager.setActiveFunction(function);
	}

	/** Zoom the active view of a desktop to the extent of the dataset selected in its dataset list. */
	public static void zoomToDataSetExtent(UIFDesktop desktop) {
		DataSetListItem item = desktop.getDataSetList().getSelected();
		DataSet dataSet = (item == null) ? null : item.getDataSet();
		if (dataSet == null) return;
		try {
			SpatialBounds bounds = dataSet.getBounds();
			String crs = dataSet.getDataSetDescription().getCRS();
			/* The placeholder of a GL dataset has no bounds: the layers the GL viewer shows of its files give them. */
			ViewerComponent viewerGL = desktop.getViewerComponentGL();
			if (((bounds == null) || bounds.isInvalid()) && (item instanceof DataSetItem) && ((DataSetItem) item).hasGLDataSets()
					&& (viewerGL != null)) {
				for (ViewLayer layer : viewerGL.getMapViewer().getViewLayerList().listLayers()) {
					CRSSpatialBounds layerBounds = layer.getDataBounds();
					for (DataSetGL dataSetGL : ((DataSetItem) item).getDataSetsGL()) {
						if ((layerBounds != null) && dataSetGL.getFileName().equals(layer.getResourceName())) {
							bounds = layerBounds.getBounds();
							crs = layerBounds.getCRS();
						}
					}
				}
			}
			if ((bounds == null) || bounds.isInvalid() || (crs == null)) {
				Message.print("NavigationActions", "Dataset '" + dataSet.getDataSetName() + "' has no bounds to zoom to");
				return;
			}
			ZoomBoundsAction.zoomToBounds(desktop, new CRSSpatialBounds(crs, bounds.copy()));
		}
		catch (Exception e) {
			Message.printError("NavigationActions", e, "Error while zooming to the extent of dataset '" + dataSet.getDataSetName() + "'");
		}
	}

	// ***************************************************************************
	// Projection modes

	/** Create the menu item switching a viewer to perspective projection. */
	public static JRadioButtonMenuItem createPerspectiveModeRadioButton(final Viewer viewer) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(Settings.getLanguage("uif.viewer.mode.perspective", "Perspective"),
			viewer.isPerspectiveProjection() && !viewer.isStereo());
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				viewer.setStereo(false);
				viewer.setPerspectiveProjection();
				viewer.getViewComponent().render(true);
			}
		});
		return item;
	}

	/** Create the menu item switching a viewer to parallel projection, keeping the scale at the view center. */
	public static JRadioButtonMenuItem createParallelModeRadioButton(final Viewer viewer) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(Settings.getLanguage("uif.viewer.mode.parallel", "Parallel"),
			viewer.isParallelProjection() && !viewer.isStereo());
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				double pixelSize = getPixelSizeAtCenter(viewer);
				viewer.setStereo(false);
				viewer.setParallelProjection();
				if (pixelSize > 0.0) viewer.setViewRasterPixelSize(pixelSize);
				else viewer.getViewComponent().render(true);
			}
		});
		return item;
	}

	/** Create the menu item switching a viewer to stereo (perspective) view. */
	public static JRadioButtonMenuItem createStereoViewRadioButton(final Viewer viewer) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(Settings.getLanguage("uif.viewer.mode.stereo", "Stereo"), viewer.isStereo());
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				viewer.setPerspectiveProjection();
				viewer.setStereo(true);
				viewer.getViewComponent().render(true);
			}
		});
		return item;
	}

	/** Return the pixel size at the distance of the view center position, or 0 if there is none. */
	private static double getPixelSizeAtCenter(MapViewer viewer) {
		ViewProjection projection = viewer.getDisplayViewProjection();
		if (projection == null) return 0.0;
		viewer.getViewCursor().refresh();
		OPoint3D center = viewer.getViewCursor().getCenterPositionPoint();
		if (center == null) return 0.0;
		return projection.getRaster().getPixelSizeAtDistance(center.getDistance(projection.getOrigin()));
	}

	// ***************************************************************************
	// Top, bird and frog views

	/** Show the data of a viewer from the top, north up. */
	public static void doTop(Viewer viewer, boolean lockPoint) {
		doTop(viewer, lockPoint, 0.0);
	}

	/**
	 * Show a viewer from the top.
	 * @param lockPoint True to look down on the point at the view center, at the same distance;
	 * false (or without such a point) to show all data of the viewer
	 * @param pan The pan of the view, in degrees
	 */
	public static void doTop(Viewer viewer, boolean lockPoint, double pan) {
		if (lockPoint && lookAtCenter(viewer, pan, -90.0, false)) return;
		doTop(viewer, viewer.getLayerDataBounds(), pan);
	}

	/** Show the view from the bird's eye (looking down obliquely). */
	public static void doBird(Viewer viewer, boolean lockPoint) {
		if (lockPoint && lookAtCenter(viewer, viewer.getViewPan(), BIRD_TILT, false)) return;
		SpatialBounds bounds = unionBounds(viewer, viewer.getLayerDataBounds());
		if (bounds == null) return;
		OPoint3D target = new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getMaxZ(), false);
		double distance = getFitDistance(viewer, bounds);
		setViewLookingAt(viewer, target, viewer.getViewPan(), BIRD_TILT, distance, false);
	}

	/** Show the view from the frog's eye: standing on the ground, looking level. */
	public static void doFrog(Viewer viewer, boolean lockPoint) {
		OPoint3D ground = null;
		if (lockPoint) {
			viewer.getViewCursor().refresh();
			ground = viewer.getViewCursor().getCenterPositionPoint();
		}
		if (ground == null) {
			SpatialBounds bounds = unionBounds(viewer, viewer.getLayerDataBounds());
			if (bounds == null) return;
			double z = (viewer.getGroundHeight() != null) ? viewer.getGroundHeight().doubleValue() : bounds.getMinZ();
			ground = new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), z, false);
		}
		viewer.setPerspectiveProjection();
		OPoint3D eye = ground.move(0.0, 0.0, FROG_HEIGHT);
		viewer.setViewPositionAndAngles(viewer.getViewCRS(), eye, viewer.getViewPan(), 0.0, 0.0, 0.0, true);
	}

	/** Show bounds from the top, north up. */
	public static void doTop(MapViewer viewer, ArrayList<CRSSpatialBounds> bounds) {
		doTop(viewer, bounds, 0.0);
	}

	/** Show bounds from the top, with a pan in degrees. */
	public static void doTop(MapViewer viewer, List<CRSSpatialBounds> bounds, double pan) {
		showTop(viewer, bounds, pan, false);
	}

	/** Show bounds from the top, with a pan in degrees, animated if asked. */
	public static void doTopAnimated(MapViewer viewer, ArrayList<CRSSpatialBounds> bounds, double pan, boolean animated) {
		showTop(viewer, bounds, pan, animated);
	}

	/**
	 * Return a camera height for parallel projection that is above all data.
	 * @param bounds The data bounds, or null for the data of the viewer
	 */
	public static double getSuggestedParallelProjectionZ(MapViewer viewer, ArrayList<CRSSpatialBounds> bounds) {
		SpatialBounds union = unionBounds(viewer, (bounds == null) ? viewer.getLayerDataBounds() : bounds);
		if (union == null) return viewer.getViewPosition().getZ();
		return union.getMaxZ() + Math.max(10.0, Math.max(union.getSizeX(), union.getSizeY()));
	}

	/** Fit bounds in the view, seen from the top. */
	private static void showTop(MapViewer viewer, List<CRSSpatialBounds> bounds, double pan, boolean animated) {
		if (viewer.getViewCRS() == null) {
			ArrayList<CRSSpatialBounds> list = new ArrayList<CRSSpatialBounds>();
			// Only data with valid bounds chooses the CRS; without any the viewer keeps none, for the data shown later.
			for (CRSSpatialBounds b : bounds) if ((b != null) && (b.getBounds() != null) && b.getBounds().isValid()) list.add(b);
			String crs = MapViewer.determineViewCRS(list, null);
			if (crs == null) {
				Message.print("NavigationActions", "No bounds to show from the top");
				return;
			}
			// The view CRS is that of the data; the position is replaced just below.
			viewer.setViewPositionAndAngles(crs, null, pan, -90.0, 0.0, 0.0, false);
		}
		SpatialBounds union = unionBounds(viewer, bounds);
		if (union == null) {
			Message.print("NavigationActions", "No bounds to show from the top");
			return;
		}
		int[] size = getViewSize(viewer);
		double pixelSize = (1.0 + MARGIN) * Math.max(union.getSizeX() / size[0], union.getSizeY() / size[1]);
		if (pixelSize <= 0.0) pixelSize = 0.01;
		OPoint3D target = new OPoint3D(union.getCenterX(), union.getCenterY(), union.getMaxZ(), false);
		if (viewer.isFreeMoving2D()) {
			viewer.setPixelSize2D(pixelSize);
			moveTo(viewer, target, pan, -90.0, 0.0, animated);
			return;
		}
		if (viewer.isParallelProjection()) {
			OPoint3D position = target.move(0.0, 0.0, Math.max(10.0, Math.max(union.getSizeX(), union.getSizeY())));
			moveTo(viewer, position, pan, -90.0, pixelSize, animated);
			return;
		}
		setViewLookingAt(viewer, target, pan, -90.0, getFitDistance(viewer, union), animated);
	}

	/** Look at the point at the view center from a direction, keeping its distance; false without a point. */
	private static boolean lookAtCenter(MapViewer viewer, double pan, double tilt, boolean animated) {
		ViewProjection projection = viewer.getDisplayViewProjection();
		if (projection == null) return false;
		viewer.getViewCursor().refresh();
		OPoint3D center = viewer.getViewCursor().getCenterPositionPoint();
		if (center == null) return false;
		setViewLookingAt(viewer, center, pan, tilt, center.getDistance(projection.getOrigin()), animated);
		return true;
	}

	/**
	 * Place the camera at a distance from a target, looking at it with a pan and tilt; in
	 * perspective the tilt is kept within the tilt limits of the viewer.
	 */
	private static void setViewLookingAt(MapViewer viewer, OPoint3D target, double pan, double tilt, double distance, boolean animated) {
		double viewTilt = tilt;
		if (viewer.isPerspectiveProjection()) viewTilt = Math.max(viewer.getViewTiltMin(), Math.min(viewer.getViewTiltMax(), tilt));
		OPoint3D direction = ViewProjection.createLightDirection(pan, viewTilt);
		OPoint3D position = target.addScaled(direction, -distance);
		moveTo(viewer, position, pan, viewTilt, 0.0, animated);
	}

	/** Set the view position and angles, at once or through a tween. */
	private static void moveTo(MapViewer viewer, OPoint3D position, double pan, double tilt, double fov, boolean animated) {
		String id = MapViewerActuator.generateTweenObjectId(viewer);
		Animator.getInstance().stop(id);
		if (!animated || !viewer.hasViewPosition()) {
			viewer.setViewPositionAndAngles(viewer.getViewCRS(), position, pan, tilt, viewer.getViewRoll(), fov, true);
			return;
		}
		OPoint3D from = viewer.getViewPosition();
		// The pan turns the short way round.
		double fromPan = viewer.getViewPan();
		double toPan = fromPan + Math.IEEEremainder(pan - fromPan, 360.0);
		String[] names = (fov > 0.0) ? new String[] {"x", "y", "z", "pan", "tilt", "fov"} : new String[] {"x", "y", "z", "pan", "tilt"};
		double currentFov = viewer.isFreeMoving2D() ? viewer.getPixelSize2D() : viewer.getViewRasterPixelSize();
		double[] start = (fov > 0.0) ? new double[] {from.getX(), from.getY(), from.getZ(), fromPan, viewer.getViewTilt(), currentFov}
			: new double[] {from.getX(), from.getY(), from.getZ(), fromPan, viewer.getViewTilt()};
		double[] end = (fov > 0.0) ? new double[] {position.getX(), position.getY(), position.getZ(), toPan, tilt, fov}
			: new double[] {position.getX(), position.getY(), position.getZ(), toPan, tilt};
		Animator.getInstance().tween(id, names, start, end, ANIMATION_DURATION, StandardEasing.exponentialOut, new MapViewerActuator(viewer));
	}

	/** Return the distance from which bounds fit the perspective view of a viewer, above their top. */
	private static double getFitDistance(MapViewer viewer, SpatialBounds bounds) {
		int[] size = getViewSize(viewer);
		double pixelSizeAtUnit = MapViewer.getPixelSize(size[0], viewer.getViewFOV());
		double extent = (1.0 + MARGIN) * Math.max(bounds.getSizeX() / size[0], bounds.getSizeY() / size[1]);
		double distance = extent / pixelSizeAtUnit;
		// A single point is seen from a short distance.
		return Math.max(distance, 10.0);
	}

	/** Return the width and height of the view of a viewer (at least 1). */
	private static int[] getViewSize(MapViewer viewer) {
		ViewerComponent component = viewer.getViewComponent();
		Component c = (component == null) ? null : component.getComponent();
		int width = (c == null) ? 1 : Math.max(1, c.getWidth());
		int height = (c == null) ? 1 : Math.max(1, c.getHeight());
		return new int[] {width, height};
	}

	/** Return the union of bounds in the view CRS of a viewer, or null if none is valid. */
	private static SpatialBounds unionBounds(MapViewer viewer, List<CRSSpatialBounds> bounds) {
		if (bounds == null) return null;
		SpatialBounds union = new SpatialBounds();
		String crs = viewer.getViewCRS();
		for (CRSSpatialBounds b : bounds) {
			if ((b == null) || (b.getBounds() == null) || !b.getBounds().isValid()) continue;
			try {
				CRSSpatialBounds transformed = ((crs == null) || (b.getCRS() == null)) ? b : b.transformTo(crs);
				union.add(transformed.getBounds());
			}
			catch (Exception e) {
				Message.printError("NavigationActions", e, "Error while transforming bounds to " + crs);
			}
		}
		return union.isValid() ? union : null;
	}
}
