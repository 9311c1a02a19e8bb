package com.torvibex.app.ext.catalog;

import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.tool.resource.Resources;

import javax.swing.ImageIcon;

/**
 * Catalog types are the sub-directories for the catalog service.
 */
public final class CatalogTypes {

	/**
	 * Mobile Mapping catalog type
	 */
	public static final String CATALOG_TYPE_MOBILE_MAPPING = "catalog_mobile_mapping";
	/**
	 * Indoor Mapping catalog type
	 */
	public static final String CATALOG_TYPE_INDOOR_MAPPING = "catalog_indoor_mapping";
	/**
	 * UAS Mapping catalog type
	 */
	public static final String CATALOG_TYPE_UAS_MAPPING = "catalog_uas_mapping";
	/**
	 * Oblique Mapping catalog type
	 */
	public static final String CATALOG_TYPE_OBLIQUE_MAPPING = "catalog_oblique_mapping";
	/**
	 * Terrestrial Mapping catalog type
	 */
	public static final String CATALOG_TYPE_TERRESTRIAL_MAPPING = "catalog_terrestrial_mapping";
	/**
	 * Resources catalog type
	 */
	public static final String CATALOG_TYPE_RESOURCES = "catalog_resources";
	/**
	 * Assets catalog type
	 */
	public static final String CATALOG_TYPE_ASSETS = "catalog_assets";
	/**
	 * List of the different mapping catalog type
	 */
	public static final String[] MAPPING_TYPES = new String[]{CATALOG_TYPE_MOBILE_MAPPING, 
		CATALOG_TYPE_INDOOR_MAPPING, CATALOG_TYPE_UAS_MAPPING, CATALOG_TYPE_OBLIQUE_MAPPING,
		CATALOG_TYPE_TERRESTRIAL_MAPPING};
	
	/**
	 * Get the icon for the given catalog type
	 * @param catalogType
	 * 		The catalog type
	 * 		May be one of :
	 * 			- {@link CatalogTypes#CATALOG_TYPE_MOBILE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_INDOOR_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_OBLIQUE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_UAS_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_TERRESTRIAL_MAPPING}
	 * @return
	 * 		The icon
	 */
	public static ImageIcon getMappingIcon(String catalogType) {
		// A null catalogType throws NullPointerException at the first equals. Resources, assets
		// and any unknown type leave icon null and get the fallback icon below.
		ImageIcon icon = null;
		
		if (catalogType.equals(CATALOG_TYPE_UAS_MAPPING)) {
			icon = Resources.getImageIcon("DSItem-uas-mapping.png");
		} else if (catalogType.equals(CATALOG_TYPE_INDOOR_MAPPING)) {
			icon = Resources.getImageIcon("DSItem-indoor-mapping.png");
		} else if (catalogType.equals(CATALOG_TYPE_MOBILE_MAPPING)) {
			icon = Resources.getImageIcon("DSItem-mobile-mapping.png");
		} else if (catalogType.equals(CATALOG_TYPE_OBLIQUE_MAPPING)) {
			icon = Resources.getImageIcon("DSItem-oblique-mapping.png");
		} else if (catalogType.equals(CATALOG_TYPE_TERRESTRIAL_MAPPING)) {
			icon = Resources.getImageIcon("DSItem-terrestrial-mapping.png");
		}
		
		// A specific icon that Resources returns as null also ends in the fallback icon.
		if (icon != null) {
			return icon;
		}
		
		icon = Resources.getImageIcon("ogx_dot8_red.png");
		return icon;
	}
	
	/**
	 * Tells if the viewer with the given mapping type is supported or not
	 * @param controlCenter
	 * 		The current control center
	 * @param mappingType
	 * 		The mapping type
	 * 		May be one of : 
	 * 			- {@link CatalogTypes#CATALOG_TYPE_MOBILE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_INDOOR_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_OBLIQUE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_TERRESTRIAL_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_UAS_MAPPING}
	 * @return
	 * 		True if the viewer is supported, false otherwise
	 */
	public static boolean hasMappingType(ControlCenter controlCenter, String mappingType) {
		// A null mappingType throws NullPointerException at the first equals. A null or empty
		// extension array gives false.
		IPanoramaExtension[] extensions = controlCenter.getExtension().getPanoramaExtensions();
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				IPanoramaExtension extension = extensions[i];
				// A viewer that reports several mapping flags matches each of those types.
				IPanoramaViewer viewer = extension.getPanoramaViewer();
				if (mappingType.equals(CATALOG_TYPE_MOBILE_MAPPING) && viewer.isMobileMapping()) {
					return true;
				} 
				if (mappingType.equals(CATALOG_TYPE_UAS_MAPPING) && viewer.isUASMapping()) {
					return true;
				} 
				if (mappingType.equals(CATALOG_TYPE_INDOOR_MAPPING) && viewer.isIndoorMapping()) {
					return true;
				} 
				if (mappingType.equals(CATALOG_TYPE_OBLIQUE_MAPPING) && viewer.isObliqueMapping()) {
					return true;
				}
				if (mappingType.equals(CATALOG_TYPE_TERRESTRIAL_MAPPING) && viewer.isTerrestrialMapping()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the panorama viewer with the given catalog type
	 * @param controlCenter
	 * 		The current control center
	 * @param catalogType
	 * 		The catalog type
	 * 		May be one of : 
	 * 			- {@link CatalogTypes#CATALOG_TYPE_MOBILE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_INDOOR_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_OBLIQUE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_TERRESTRIAL_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_UAS_MAPPING}
	 * @return
	 * 		The corresponding panorama viewer, or null if not supported
	 * 
	 */
	public static IPanoramaViewer getPanoramaViewer(ControlCenter controlCenter, String catalogType) {
		if (catalogType == null) {
			return null;
		}
		// Extensions are scanned in order and the first viewer matching the type is returned. The
		// result is null when no viewer matches, when no extensions exist, or for non-mapping
		// types such as resources and assets.
		IPanoramaExtension[] extensions = controlCenter.getExtension().getPanoramaExtensions();
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				IPanoramaExtension extension = extensions[i];
				IPanoramaViewer viewer = extension.getPanoramaViewer();
				if (catalogType.equals(CATALOG_TYPE_MOBILE_MAPPING) && viewer.isMobileMapping()) {
					return viewer;
				} 
				if (catalogType.equals(CATALOG_TYPE_UAS_MAPPING) && viewer.isUASMapping()) {
					return viewer;
				} 
				if (catalogType.equals(CATALOG_TYPE_INDOOR_MAPPING) && viewer.isIndoorMapping()) {
					return viewer;
				} 
				if (catalogType.equals(CATALOG_TYPE_OBLIQUE_MAPPING) && viewer.isObliqueMapping()) {
					return viewer;
				}
				if (catalogType.equals(CATALOG_TYPE_TERRESTRIAL_MAPPING) && viewer.isTerrestrialMapping()) {
					return viewer;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the mapping type description of the given type
	 * @param controlCenter
	 * 		The current control center
	 * @param catalogType
	 * 		The catalog type
	 * 		May be one of : 
	 * 			- {@link CatalogTypes#CATALOG_TYPE_MOBILE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_INDOOR_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_OBLIQUE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_TERRESTRIAL_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_UAS_MAPPING}
	 * @return
	 * 		The description of the type
	 */
	public static String getMappingDescription(ControlCenter controlCenter, String catalogType) {
		if (catalogType == null) {
			return null;
		}
		// Returns the description of the first matching viewer in extension order. It returns null
		// for non-mapping types or when no viewer matches.
		IPanoramaExtension[] extensions = controlCenter.getExtension().getPanoramaExtensions();
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				IPanoramaExtension extension = extensions[i];
				IPanoramaViewer viewer = extension.getPanoramaViewer();
				if (catalogType.equals(CATALOG_TYPE_MOBILE_MAPPING) && viewer.isMobileMapping()) {
					return viewer.getMappingDescription();
				} 
				if (catalogType.equals(CATALOG_TYPE_UAS_MAPPING) && viewer.isUASMapping()) {
					return viewer.getMappingDescription();
				} 
				if (catalogType.equals(CATALOG_TYPE_INDOOR_MAPPING) && viewer.isIndoorMapping()) {
					return viewer.getMappingDescription();
				} 
				if (catalogType.equals(CATALOG_TYPE_OBLIQUE_MAPPING) && viewer.isObliqueMapping()) {
					return viewer.getMappingDescription();
				}
				if (catalogType.equals(CATALOG_TYPE_TERRESTRIAL_MAPPING) && viewer.isTerrestrialMapping()) {
					return viewer.getMappingDescription();
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the content type for the given catalog type
	 * @param catalogType
	 * 		The catalog type
	 * 		May be one of : 
	 * 			- {@link CatalogTypes#CATALOG_TYPE_MOBILE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_INDOOR_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_OBLIQUE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_TERRESTRIAL_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_UAS_MAPPING}
	 * @return
	 * 		The corresponding content type as String
	 * 		May be one of :
	 * 			- mms
	 * 			- uas
	 * 			- indoor
	 * 			- oblique
	 * 			- terrestrial
	 */
	public static String getContentType(String catalogType) {
		// Null and any unrecognised type map to "mms". For example,
		// getContentType(CATALOG_TYPE_ASSETS) returns "mms".
		if (catalogType == null) {
			return "mms";
		}
		if (catalogType.equals(CATALOG_TYPE_MOBILE_MAPPING)) {
			return "mms";
		} 
		if (catalogType.equals(CATALOG_TYPE_UAS_MAPPING)) {
			return "uas";
		} 
		if (catalogType.equals(CATALOG_TYPE_INDOOR_MAPPING)) {
			return "indoor";
		} 
		if (catalogType.equals(CATALOG_TYPE_OBLIQUE_MAPPING)) {
			return "oblique";
		} 
		if (catalogType.equals(CATALOG_TYPE_TERRESTRIAL_MAPPING)) {
			return "terrestrial";
		} 
		return "mms";
	}
	
	/**
	 * Get the catalog type of the given ogx content type
	 * @param ogxType
	 * 		The ogx type :
	 * 			- mms
	 * 			- uas
	 * 			- indoor
	 * 			- oblique
	 * 			- terrestrial
	 * @return
	 * 		The corresponding mapping type :
	 * 			- {@link CatalogTypes#CATALOG_TYPE_MOBILE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_INDOOR_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_OBLIQUE_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_TERRESTRIAL_MAPPING}
	 * 			- {@link CatalogTypes#CATALOG_TYPE_UAS_MAPPING}
	 */
	public static String getCatalogType(String ogxType) {
		// This reverses getContentType only for the five mapping types; null and unknown strings
		// map to mobile mapping. The round trip loses non-mapping types:
		// getCatalogType(getContentType(CATALOG_TYPE_RESOURCES)) gives
		// CATALOG_TYPE_MOBILE_MAPPING.
		if (ogxType == null) {
			return CatalogTypes.CATALOG_TYPE_MOBILE_MAPPING;
		}
		if (ogxType.equals("mms")) {
			return CatalogTypes.CATALOG_TYPE_MOBILE_MAPPING;
		} 
		if (ogxType.equals("uas")) {
			return CatalogTypes.CATALOG_TYPE_UAS_MAPPING;
		} 
		if (ogxType.equals("indoor")) {
			return CatalogTypes.CATALOG_TYPE_INDOOR_MAPPING;
		} 
		if (ogxType.equals("oblique")) {
			return CatalogTypes.CATALOG_TYPE_OBLIQUE_MAPPING;
		} 
		if (ogxType.equals("terrestrial")) {
			return CatalogTypes.CATALOG_TYPE_TERRESTRIAL_MAPPING;
		} 
		return CatalogTypes.CATALOG_TYPE_MOBILE_MAPPING;
	}

	/**
	 * Get the catalog type that represent the given viewer
	 * @param controlCenter
	 * 		The current control center
	 * @param viewer
	 * 		The viewer
	 * @return
	 * 		The corresponding catalog type, or null if it doesn't represent any existing catalog type
	 */
	public static String getCatalogType(
			ControlCenter controlCenter, IPanoramaViewer viewer) {
		// Matching uses identity (==), so only the exact instance returned by an extension
		// matches. An equal but different instance gives null.
		IPanoramaExtension[] extensions = controlCenter.getExtension().getPanoramaExtensions();
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				IPanoramaExtension extension = extensions[i];
				IPanoramaViewer theViewer = extension.getPanoramaViewer();
				if (viewer == theViewer) {
					// If the matched viewer reports several flags, the first in this order wins:
					// mobile, UAS, indoor, oblique, terrestrial. A matched viewer with no flag set
					// does not stop the scan, which may then end in null.
					if (theViewer.isMobileMapping()) {
						return CATALOG_TYPE_MOBILE_MAPPING;
					}
					if (theViewer.isUASMapping()) {
						return CATALOG_TYPE_UAS_MAPPING;
					}
					if (theViewer.isIndoorMapping()) {
						return CATALOG_TYPE_INDOOR_MAPPING;
					}
					if (theViewer.isObliqueMapping()) {
						return CATALOG_TYPE_OBLIQUE_MAPPING;
					}
					if (theViewer.isTerrestrialMapping()) {
						return CATALOG_TYPE_TERRESTRIAL_MAPPING;
					}
				}
			}
		}
		return null;
	}
}
