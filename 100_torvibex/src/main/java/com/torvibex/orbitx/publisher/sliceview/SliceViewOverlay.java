/*
 * Draws orange translucent polygons that outline slice-view clip boxes on a map object layer. The
 * constructor builds a GL-configured layer and registers this overlay as its factory.
 * prepareToRenderMapObjectLayer then rebuilds the layer's objects on each render preparation. When
 * this overlay's own viewer is in slice mode, only the manager's parent clip box is drawn.
 * Otherwise each slice view's own clip box is drawn after it is moved into the current view's CRS.
 */
package com.torvibex.orbitx.publisher.sliceview;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.publisher.mapobject.MapObjectFactory;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.SDKColor;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.sliceview.SliceViewUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Strings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * Implementation of the map object layer for slice view model overlay.
 * 
 *
 */
public final class SliceViewOverlay implements MapObjectFactory {

	public static final String LAYER_NAME = "SliceViewOverlay";
	
	/**
	 * Owned by this overlay; its object list is replaced wholesale on every render preparation.
	 */
	private MapObjectLayer layer;

	private MapViewer mapViewer;
	
	private SliceViewManager sliceViewManager;

	/**
	 * Constructor
	 * 
	 * @param sliceViewManager
	 * @param mapViewer
	 */
	public SliceViewOverlay(SliceViewManager sliceViewManager, MapViewer mapViewer) {
		// Only layer parameter: turns on the configGLRendering option of the MapObjectLayer.
		TreeMap<String, Object> parameters = new TreeMap<String, Object>();
		parameters.put("configGLRendering", Boolean.TRUE);
		layer = new MapObjectLayer(mapViewer, LAYER_NAME, parameters);
		// Registering as factory lets the layer call back into prepareToRenderMapObjectLayer on
		// this instance.
		layer.setFactory(this);
		this.sliceViewManager = sliceViewManager;
		this.mapViewer = mapViewer;
	}

	/**
	 * Prepares map objects depending if in slice view model for rendering. 
	 */
	@Override
	public final void prepareToRenderMapObjectLayer(MapObjectLayer mapObjectLayer,
			ViewRenderManager renderManager, ViewDefinition viewDefinition,
			Transform3D worldToDevice) {
		// Starts empty on each call, so an early return leaves it empty and the finally block
		// clears the outlines drawn last time.
		List<MapObject> mapObjects = new ArrayList<MapObject>();

		try {
			// Global switch from the manager; when off, no outlines are drawn at all.
			if (!sliceViewManager.getShowSliceOnViews()) {
				return;
			}

			// The render manager's current mode must appear in the manager's list of modes that
			// show slices.
			if (!Strings.listContains(sliceViewManager.getShowSliceRenderModes(), renderManager.getRenderMode())) {
				return;
			}

			List<M3DView> views = sliceViewManager.getAllSliceViews();
			for (Iterator<M3DView> it = views.iterator(); it.hasNext();) {
				M3DView v = it.next();

				MapViewer childMapViewer = v.getMapViewer();

				// This tests this overlay's viewer, not the child, so every iteration takes the
				// same branch. In slice mode the parent clip box is added only once. An
				// unset render mode counts as slice.
				if (RenderModeUtil.isInSliceRenderMode(mapViewer)) {
					// render in slice view
					ViewClipBox parentViewCB = sliceViewManager.getParentViewClipBox();
					// Without a parent clip box nothing is added, yet the loop still stops after
					// this first view.
					if (parentViewCB != null) {
						ViewProjection viewProjection = viewDefinition.getProjection();
						// Outlines are drawn only when SliceViewUtils accepts the projection's
						// view direction for height clipping.
						if (SliceViewUtils.canClipByHeightWithDirection(viewProjection.getViewDirection())) {
							SpatialBox box = parentViewCB.getBox();
							SPath[] boxPaths = box.getFillBoxPaths();
							for (SPath path : boxPaths) {
								MapObject mo = new MapObject();
								mo.spatialArea = SDKUtil.createSDKPathFromSPath(viewDefinition.getCRS(), path, false);
								// Fill and outline use the same orange with different transparency
								// arguments, 77.0 for the fill and 0.0 for the outline.
								mo.fillColor = SDKColor.unwrap(SDKUtil
										.createSDKColorFromColorAndTransparency(Color.ORANGE, 77.0));
								mo.color = SDKColor.unwrap(SDKUtil.createSDKColorFromColorAndTransparency(Color.ORANGE,
										0.0));
								mo.lineWidth = 1.5;
								mapObjects.add(mo);
							}
						}
					}
					// The parent clip box is the same for every slice view, so it is added once.
					break;
				} else if (Strings.listContains(sliceViewManager.getShowSliceRenderModes(), this.mapViewer.getRenderMode())) {
					// This branch tests this overlay's viewer mode against the manager's list,
					// then looks up the clip box by the child view's viewer.
					ViewClipBox svClipBox = SliceViewManager.getSliceViewClipBox(childMapViewer);
					if (svClipBox != null) {
						// Unlike the parent box, the child's box is reprojected into the view's
						// CRS before its fill paths are taken.
						SpatialBox box = svClipBox.getBox().transformToCRS(viewDefinition.getProjection().getCRS());
						SPath[] boxPaths = box.getFillBoxPaths();
						for (SPath path : boxPaths) {
							MapObject mo = new MapObject();
							mo.spatialArea = SDKUtil.createSDKPathFromSPath(viewDefinition.getCRS(), path, false);
							mo.fillColor = SDKColor.unwrap(SDKUtil.createSDKColorFromColorAndTransparency(Color.ORANGE,
									77.0));
							mo.color = SDKColor.unwrap(SDKUtil.createSDKColorFromColorAndTransparency(Color.ORANGE, 0.0));
							mo.lineWidth = 1.5;
							mapObjects.add(mo);
						}
					}
				}
			}
		} finally {
			// Runs on every exit path, including exceptions, so the layer always holds exactly
			// what this pass collected.
			layer.setObjects(mapObjects, null);
		}
	}

	/**
	 * Returns the same MapObjectLayer instance, typed as a ViewLayer.
	 */
	public final ViewLayer getLayer() {
		return layer;
	}
}
