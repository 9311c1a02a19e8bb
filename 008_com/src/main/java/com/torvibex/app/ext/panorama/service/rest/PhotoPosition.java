package com.torvibex.app.ext.panorama.service.rest;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A photo position found by the photo position service: the photo object, the project it was
 * found in, its attributes and its position in each requested coordinate system.
 */
public final class PhotoPosition {

    /**
     * The photo (position) object.
     */
    public ObjectWrapper object;

    /**
     * The server project holding the photo.
     */
    public ServerProject project;

    /**
     * The mapping user the photo was searched for.
     */
    public MappingUser projectUser;

    /**
     * The photo id, "project/photoId@modelId:objectId".
     */
    public String photoId;

    /**
     * The raw time stamp of the photo.
     */
    public String timestamp;

    /**
     * The ground level offset of the photo ("" if unknown).
     */
    public String groundLevelOffset;

    /**
     * The coordinate system of the photo data set.
     */
    public String originalCRS;

    /**
     * The position of the photo by coordinate system code, in the order they were added.
     */
    public Map<String, Coordinate> coordinates = new LinkedHashMap<String, Coordinate>();
}
