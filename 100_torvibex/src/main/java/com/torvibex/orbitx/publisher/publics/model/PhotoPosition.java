/*
 * Holds where a photo is located, by photo id, coordinate and resource id, plus a type; toString
 * prints all four fields.
 */
package com.torvibex.orbitx.publisher.publics.model;

import dalratra.mapping3d.sdk.viewer.Coordinate;

public class PhotoPosition {

   /**
    * Type code "P"; the constructor sets type to null, not to this value.
    */
   public static final String TYPE = "P";

   public String             photoId;
   public Coordinate         location;
   public String             resourceId;
   public String             type;

   /**
    * Create a photo that is located on its position
    *
    * @param photoId
    * @param location
    * @param resourceId
    */
   public PhotoPosition(String photoId, Coordinate location, String resourceId) {
      this.photoId = photoId;
      this.location = location;
      this.resourceId = resourceId;
      this.type = null;
   }

    /**
     * Null fields print as null through string concatenation.
     */
    public String toString() {
	return "[PhotoPosition"
            + ":photoId=" + photoId
            + ",location=" + location
            + ",resourceId=" + resourceId
            + ",type=" + type
            + "]";
    }
}
