package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.util.Properties;

/**
 * Writes a transformed copy of a point cloud file.
 */
public final class TransformationTool {

    /** No instances. */
    private TransformationTool() {
    }

    /**
     * Reads a point cloud file, transforms its points and writes them to a file of the format of the
     * target extension. The target gets the target CRS of a CRS transform, else the source CRS.
     *
     * @return null when written, else the error code of the writer.
     */
    public static Code transform(String sourceFileName, String targetFileName, CoordinateTransform transform,
                                 Properties writeOptions, ProgressMonitor monitor) throws Exception {
        String crs = (transform instanceof CRSTransform) ? ((CRSTransform) transform).getTargetCRS()
                                                         : DataSetCRS.getResourceCRS(sourceFileName);
        PointCloudProvider provider = new TransformationProvider(
                StandardReaders.getProvider(sourceFileName, ReadRequest.getGeometryAndAttributes()), transform);
        try {
            return StandardWriters.writeFile(targetFileName, crs, provider, writeOptions, monitor);
        } finally {
            provider.close();
        }
    }
}
