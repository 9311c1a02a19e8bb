/*
 * Result of a closest-photo search: the chosen photo, the relevant photos (left null here) and a
 * first flag.
 */
package com.torvibex.orbitx.publisher.mobile;

import java.util.ArrayList;

public class FindClosestPhotoResult {

    public PhotoObject photo;
    public ArrayList<PhotoObject> relevantPhotos;
    public boolean isFirst;

    /**
     * Constructor.
     */
    public FindClosestPhotoResult(PhotoObject photo) {
        this.photo = photo;
    }
}
