package com.torvibex.app.ext.panorama.service.rest;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * The filter of a photo position search: a search region in a coordinate system and/or a photo
 * id ("[project/][run/]photoId[@modelId:objectId]"). Fields left null do not filter.
 */
public final class PhotoPositionFilter {

    /**
     * The search region, or null.
     */
    public SpatialBounds searchBounds;

    /**
     * The coordinate system of the search region, or null.
     */
    public String searchCRS;

    /**
     * The searched photo id, or null.
     */
    public String searchPhotoId;

    /**
     * Create a filter on a search region.
     *
     * @param bounds The search region.
     * @param crs    The coordinate system of the region.
     * @return The filter.
     */
    public static PhotoPositionFilter createSpatial(SpatialBounds bounds, String crs) {
        PhotoPositionFilter filter = new PhotoPositionFilter();
        filter.searchBounds = bounds;
        filter.searchCRS = crs;
        return filter;
    }
}
