/*
 * Pairs a catalog type name with a panorama viewer, a default content type and a description, all
 * set once by the constructor and only read afterwards. isCatalogType matches the name with
 * equals, while isPanoramaViewer matches the viewer by identity.
 */
package com.torvibex.app.ext.catalog2.model;

import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;

public final class CatalogTypeViewer {

    private String catalogType;
    private IPanoramaViewer panoramaViewer;
    private String defaultContentType;
    private String description;

    public CatalogTypeViewer(String catalogType, IPanoramaViewer panoramaViewer, String DefaultContentType, String description) {
        this.catalogType = catalogType;
        this.panoramaViewer = panoramaViewer;
        this.defaultContentType = DefaultContentType;
        this.description = description;
    }

    public final String getCatalogType() {
        return this.catalogType;
    }

    /**
     * equals is called on the stored type, so a null argument gives false, while a null stored
     * type throws NullPointerException.
     */
    public final boolean isCatalogType(String name) {
        if (catalogType.equals(name)) {
            return true;
        } else {
            return false;
        }
    }

    public final IPanoramaViewer getPanoramaViewer() {
        return panoramaViewer;
    }

    /**
     * Identity test: a different viewer instance never matches, even if it is equal in content. A
     * null argument never matches, because a null stored viewer returns false first and a non-null
     * one differs from null.
     */
    public final boolean isPanoramaViewer(IPanoramaViewer panoramaViewer) {
        if (this.panoramaViewer == null) {
            return false;
        }
        if (this.panoramaViewer == panoramaViewer) {
            return true;
        }
        return false;
    }

    public final String getDescription() {
        return description;
    }

    public final String getDefaultContentType() {
        return defaultContentType;
    }
}
