package com.torvibex.app.ext.catalog.filter;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.tabs.AssetTab;

public final class CatalogAssetFilter {

    private CatalogAssetFilter() {
    }

    public static boolean canShowAssetResourceInTab(AssetTab tab, AssetResource resource) {
        // We've got a file-based or a database-based resource.
        String basedType = resource.getBasedType();

        // The all tab returns before the null check, so a resource with no based type shows only
        // there. Any other tab, or no tab selected, hides it.
        if (tab.isAllSelected())
            // We need to display the whole resources (file-based & database-based).
            return true;
        else if (basedType == null)
            return false;
        // We need to display only a file based or database based part of resources.
        else if (tab.isFileBasedSelected()) {
            if (basedType.equals("file_based"))
                return true;
        } else if (tab.isDatabaseBasedSelected()) {
            if (basedType.equals("database_based"))
                return true;
        }
        return false;
    }
}
