/*
 * Defines the string keys that identify each catalog type, used for example by CatalogServer to
 * choose a handler, and groups them into two ordered arrays. One array holds all six types; the
 * other holds only the five mapping types. getMappingIcon maps a mapping type to its item icon.
 */
package com.torvibex.app.ext.catalog2;

import com.torvibex.tool.resource.Resources;

import javax.swing.ImageIcon;

public final class CatalogTypes
{
	public static final String CATALOG_TYPE_MOBILE_MAPPING = "catalog_mobile_mapping";
	public static final String CATALOG_TYPE_INDOOR_MAPPING = "catalog_indoor_mapping";
	public static final String CATALOG_TYPE_UAS_MAPPING = "catalog_uas_mapping";
	public static final String CATALOG_TYPE_OBLIQUE_MAPPING = "catalog_oblique_mapping";
	public static final String CATALOG_TYPE_TERRESTRIAL_MAPPING = "catalog_terrestrial_mapping";
	public static final String CATALOG_TYPE_RESOURCES = "catalog_resources";

	/**
	 * Holds all six types, with CATALOG_TYPE_RESOURCES last; CATALOG_MAPPING_TYPES below is the
	 * same list without it, in the same order.
	 */
	public static final String[] CATALOG_TYPES = new String[]{
		CATALOG_TYPE_MOBILE_MAPPING,
		CATALOG_TYPE_INDOOR_MAPPING,
		CATALOG_TYPE_UAS_MAPPING,
		CATALOG_TYPE_OBLIQUE_MAPPING,
		CATALOG_TYPE_TERRESTRIAL_MAPPING,
		CATALOG_TYPE_RESOURCES,
		};

	public static final String[] CATALOG_MAPPING_TYPES = new String[]{
		CATALOG_TYPE_MOBILE_MAPPING,
		CATALOG_TYPE_INDOOR_MAPPING,
		CATALOG_TYPE_UAS_MAPPING,
		CATALOG_TYPE_OBLIQUE_MAPPING,
		CATALOG_TYPE_TERRESTRIAL_MAPPING,
		};
	
    /**
     * A null type throws NullPointerException. A type with no branch here, e.g.
     * CATALOG_TYPE_RESOURCES, gets the red-dot icon, and so does a matched type whose image lookup
     * returns null.
     */
    public static ImageIcon getMappingIcon(String type)
    {
    	ImageIcon icon = null;
    	
        if(type.equals(CATALOG_TYPE_UAS_MAPPING))
        	icon = Resources.getImageIcon("DSItem-uas-mapping.png");
        else if(type.equals(CATALOG_TYPE_INDOOR_MAPPING))
        	icon = Resources.getImageIcon("DSItem-indoor-mapping.png");
        else if(type.equals(CATALOG_TYPE_MOBILE_MAPPING))
        	icon = Resources.getImageIcon("DSItem-mobile-mapping.png");
        else if(type.equals(CATALOG_TYPE_OBLIQUE_MAPPING))
        	icon = Resources.getImageIcon("DSItem-oblique-mapping.png");
        else if(type.equals(CATALOG_TYPE_TERRESTRIAL_MAPPING))
        	icon = Resources.getImageIcon("DSItem-terrestrial-mapping.png");
        
        if(icon != null)
        	return icon;
        else
        	return Resources.getImageIcon("ogx_dot8_red.png"); 
    }
}
