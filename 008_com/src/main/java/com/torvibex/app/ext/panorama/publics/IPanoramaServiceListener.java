package com.torvibex.app.ext.panorama.publics;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.services.user.publics.IUser;

/**
 * A listener told about each access to a panorama of the panorama service.
 */
public interface IPanoramaServiceListener {

    /**
     * A user accessed a panorama.
     * @param user the user
     * @param position the position of the panorama
     * @param crs the coordinate reference system of the position
     */
    public void panoramaAccess(IUser user, Coordinate position, String crs);
}
