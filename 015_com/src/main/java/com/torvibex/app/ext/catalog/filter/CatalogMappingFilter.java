/*
 * Decides whether a mapping resource belongs in the currently selected mapping tab by matching its
 * catalog type string against the single value each specific tab accepts, while the All tab
 * accepts every resource.
 */
package com.torvibex.app.ext.catalog.filter;

import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.tabs.MappingTab;

public final class CatalogMappingFilter {

    private CatalogMappingFilter() {

    }

    /**
     * Tab flags are tested in order and the first one set decides the result.
     */
    public static boolean canShowMappingResourceInTab(MappingTab tab, MappingResource resource) {

        if (tab.isAllSelected())
            return true;
        else if (tab.isMobileSelected()) {
            // Must be non-null here, since equals is called on it.
            String catalogType = resource.getCatalogType();

            return catalogType.equals("catalog_mobile_mapping");
        } else if (tab.isAerialSelected()) {
            String catalogType = resource.getCatalogType();

            return catalogType.equals("catalog_uas_mapping");
        } else if (tab.isObliqueSelected()) {
            String catalogType = resource.getCatalogType();

            return catalogType.equals("catalog_oblique_mapping");
        } else if (tab.isIndoorSelected()) {
            String catalogType = resource.getCatalogType();

            return catalogType.equals("catalog_indoor_mapping");
        } else if (tab.isTerrestrialSelected()) {
            String catalogType = resource.getCatalogType();

            return catalogType.equals("catalog_terrestrial_mapping");
        }
        // Reached only when no known tab flag is set.
        return false;
    }
}
