package com.torvibex.orbit.core.datamodel;

/**
 * The kinds of content of view layers.
 */
public final class DataContentTypes {
    /** Generic data, such as geometry models. */
    public static final DataContentType DATA = new DataContentType("Data");
    /** Panoramic photos. */
    public static final DataContentType PHOTO = new DataContentType("Photo");
    /** Planar (frame) photos. */
    public static final DataContentType PHOTO_PLANAR = new DataContentType("PhotoPlanar");
    /** Point clouds. */
    public static final DataContentType POINTCLOUD = new DataContentType("PointCloud");
    /** Triangulated surfaces and meshes. */
    public static final DataContentType TIN = new DataContentType("TIN");
    /** Vector areas. */
    public static final DataContentType VECTOR_AREA = new DataContentType("VectorArea");
    /** Vector lines and points. */
    public static final DataContentType VECTOR_LINE = new DataContentType("VectorLine");

    private DataContentTypes() {
    }
}
