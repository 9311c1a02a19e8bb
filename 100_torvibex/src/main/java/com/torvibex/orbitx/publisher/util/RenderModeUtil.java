package com.torvibex.orbitx.publisher.util;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Strings;

/**
 * Utility to get the current render mode.
 * 
 *
 */
public class RenderModeUtil {
	
	/**
	 * Viewer is in oblique photo mode.
	 * @param mapViewer
	 * @return
	 */
	public static boolean isInObliqueRenderMode(MapViewer mapViewer){
		// The property must be a String, otherwise this cast throws.
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return false;
		return Strings.equals(renderMode, "photo_oblique");
	}

	/**
	 * Sphericals photo mode.
	 * 
	 * @param mapViewer
	 * @return
	 */
	public static boolean isInSphericalRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return false;
		return Strings.equals(renderMode, "photo_spherical");
	}
	
	/**
	 * Planar photo modes exclude photo_spherical.
	 */
	public static boolean isInPlanarPhotoRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return false;
		if (Strings.equals(renderMode, "photo_uav")) return true;
		if (Strings.equals(renderMode, "photo_oblique")) return true;
		if (Strings.equals(renderMode, "photo_streetlevel")) return true;
		return false;
	}
	
	public static boolean isInUAVRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return false;
		return Strings.equals(renderMode, "photo_uav");
	}
	
	public static boolean isInPlanarStreetlevelRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return false;
		return Strings.equals(renderMode, "photo_streetlevel");
	}

	/**
	 * Viewer is in a photo mode.
	 * @param mapViewer
	 * @return
	 */
	public static boolean isInPhotoMode(MapViewer mapViewer){
		// Covers all four photo modes. A missing mode is not a photo mode.
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return false;
		if (Strings.equals(renderMode, "photo_uav")) return true; 
		if (Strings.equals(renderMode, "photo_spherical")) return true; 
		if (Strings.equals(renderMode, "photo_oblique")) return true;
		if (Strings.equals(renderMode, "photo_streetlevel")) return true;
		return false;
	}
	
	/**
	 * Viewer is in 3D render mode.
	 * @param mapViewer
	 * @return
	 */
	public static boolean isIn3DRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		// An unset mode also counts as 2D and slice, so all three checks are true at once for such
		// a viewer.
		if (renderMode == null) return true; // no render mode set counts as this mode
		return Strings.equals(renderMode, "3d");
	}

	/**
	 * Viewer is in 2D render mode.
	 * @param mapViewer
	 * @return
	 */
	public static boolean isIn2DRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return true; // no render mode set counts as this mode
		return Strings.equals(renderMode, "2d");
	}
	
	/**
	 * Viewer is in slice render mode.
	 * @param mapViewer
	 * @return
	 */
	public static boolean isInSliceRenderMode(MapViewer mapViewer){
		String renderMode = (String)mapViewer.getProperty("RenderMode");		
		if (renderMode == null) return true; // no render mode set counts as this mode
		return Strings.equals(renderMode, "slice");
	}

	/**
	 * Viewer is in mode that can have play function on it.
	 * @param mapViewer
	 * @return
	 */
	public static boolean isPlayFunctionViewer(MapViewer mapViewer){
		// Uses the same four modes as isInPhotoMode; a missing mode gives false.
		String renderMode = (String)mapViewer.getProperty("RenderMode");
		return isPlayFunctionRenderMode(renderMode);
	}
	
	/**
	 * Viewer is in mode that can have play function on it.
	 * @param renderMode
	 * @return
	 */
	public static boolean isPlayFunctionRenderMode(String renderMode){
		if (renderMode == null) return false;
		if (Strings.equals(renderMode, "photo_uav")) return true;
		if (Strings.equals(renderMode, "photo_spherical")) return true;
		if (Strings.equals(renderMode, "photo_streetlevel")) return true;
		if (Strings.equals(renderMode, "photo_oblique") ) return true;
		return false;
	}

}
