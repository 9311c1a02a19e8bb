package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.tool.mouse.HandClick;
import com.torvibex.tool.mouse.touch.FTouchEvent;

/**
 * Tap on a nearby streetview photo
 */public class NearbyStreetlevelPhotoTap extends HandClick {
	 private String tapName = "NearbyStreetlevelPhotoTap";
	 private MobileResourceView resourceView;
	 private NearbyStreetlevelPhotoLayer photoLayer;
	
	 /**
	  * Create a new nearby streetview photo tap
	  * 
	  * @param resourceView view
	  * @param photoLayer nearby streetview photo layer
	  */
	 public NearbyStreetlevelPhotoTap(MobileResourceView resourceView, NearbyStreetlevelPhotoLayer photoLayer) {
		  this.resourceView = resourceView;
		  this.photoLayer = photoLayer;
	 }
	
	 /**
	  * Active only when there is an active photo, the viewer is in spherical or planar streetlevel
	  * mode, and the layer is visible.
	  */
	 public boolean isActive() {
		  if (!this.resourceView.hasActivePhoto()) {
				return false;
		  }
		  // The empty branch lets either mode pass; any other render mode makes the tap inactive.
		  if (RenderModeUtil.isInSphericalRenderMode(this.resourceView.getViewer())
					 || RenderModeUtil.isInPlanarStreetlevelRenderMode(this.resourceView.getViewer())) {
				// View the relative photos
		  } else {
				return false;
		  }
		  if (!photoLayer.isVisible()) {
				return false;
		  }
		  return true;
	 }
	
	 public boolean acceptsPress(FTouchEvent touch) {
		  // Note: when there is a focus photo, the photo can be selected.
		  if (this.resourceView.getResource().getFocusPhoto() != null) {
				return true;
		  }
		  // In case of pan functon, for quick selection, make a click first
		  String funcName = this.resourceView.getViewer().getActiveFunction().getName();
		  // Without a focus photo, a press is accepted only while the active function is named
		  // "PanFunction3D".
		  if (funcName.equals("PanFunction3D")) {
				return true;
		  }
		  return false;
	 }
	
	 public void surfaceClicked(FTouchEvent touch) {
		  boolean selectAll = false;
		  int localX = 0;
		  int localY = 0;
		  // The touch position is not passed on. The click always uses 0,0 with selectAll false.
		  NearbyStreetlevelPhotoClick.doClick(this.photoLayer, this.resourceView, selectAll, localX, localY);
	 }
	
	 public void abort() {
	 }
	
	 public int getTouchCount() {
		  return 1;
	 }
	
	 public String getName() {
		  return this.tapName;
	 }
}
