package com.torvibex.orbitx.uif.viewer.measure2.graphics;

/**
 * A 3D model that can be placed in a measured box: its id (the model resource id), its name and
 * the URI of its thumbnail image.
 */
public class Measure3DModel {

    private final String id;
    private final String name;
    private final String thumbnail;

    /**
     * @param id        The model resource id
     * @param name      The name shown to the user
     * @param thumbnail The URI of the thumbnail image, may be null
     */
    public Measure3DModel(String id, String name, String thumbnail) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
    }

    /** @return the model resource id */
    public String getId() {
        return id;
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @return the URI of the thumbnail image, null when there is none */
    public String getThumbnail() {
        return thumbnail;
    }

    /** The name, as shown in lists. */
    @Override
    public String toString() {
        return name;
    }
}
