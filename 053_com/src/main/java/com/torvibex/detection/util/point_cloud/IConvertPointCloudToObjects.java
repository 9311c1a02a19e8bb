package com.torvibex.detection.util.point_cloud;

/**
 * A converter of point clouds to objects, registered with {@link ConvertPointCloudToObject}.
 * Every registered converter is told of a request; only the one given as handler acts on it.
 */
public interface IConvertPointCloudToObjects {

    /**
     * Convert a point cloud selection to objects.
     *
     * @param handler    the converter that must act
     * @param sourceFile point cloud file
     * @param targetFile selection file
     */
    void setPointCloudSelectionFile(IConvertPointCloudToObjects handler, String sourceFile, String targetFile);

    /**
     * Convert the point clouds of a directory to objects.
     *
     * @param handler        the converter that must act
     * @param srcDirectory   name of the source (dataset)
     * @param targetFileName directory of the point clouds
     */
    void setPointCloudDirectory(IConvertPointCloudToObjects handler, String srcDirectory, String targetFileName);
}
