package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.util.Properties;

/**
 * Exports point clouds to the formats the standard writers support, chosen by the target
 * extension.
 */
public final class Export {

    /** No instances. */
    private Export() {
    }

    /** The extensions that can be exported to. */
    public static String[] getFileExtensions() {
        return StandardWriters.getFileExtensions();
    }

    /** The descriptions of the extensions, in the same order. */
    public static String[] getFileExtensionDescriptions() {
        return StandardWriters.getFileExtensionDescriptions();
    }

    /**
     * Writes the points of a provider to a file.
     *
     * @return null when written, else the error code of the writer.
     */
    public static Code export(PointCloudProvider provider, String crs, String fileName, Properties options,
                              ProgressMonitor monitor) throws Exception {
        if (!StandardWriters.canWriteFile(fileName)) {
            throw new IllegalArgumentException("Export : Can't export to '" + fileName + "'");
        }
        return StandardWriters.writeFile(fileName, crs, provider, options, monitor);
    }

    /** Writes all points of the full resolution level of a reader (left open) to a file. */
    public static Code export(PointCloudReaderMR reader, String crs, String fileName, Properties options,
                              ProgressMonitor monitor) throws Exception {
        PointCloudProvider provider = StandardProvider.create(reader, false, ReadRequest.getGeometryAndAttributes());
        try {
            return export(provider, crs, fileName, options, monitor);
        } finally {
            provider.close();
        }
    }
}
