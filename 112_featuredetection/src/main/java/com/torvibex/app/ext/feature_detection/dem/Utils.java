package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.app.ext.feature_detection.detection.CRSUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

/**
 * Helpers of the DEM creation: file names, CRS checks and raster indexing.
 */
public class Utils {

    /**
     * A file name with a suffix before its extension: "dem.omi" with "_3" gives "dem_3.omi".
     * @param path the file name
     * @param suffix the suffix
     * @return the new name (the suffix at the end when the name has no extension)
     */
    public static String addExtension(String path, String suffix) {
        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (dot <= slash)
            return path + suffix;
        return path.substring(0, dot) + suffix + path.substring(dot);
    }

    /**
     * @param crs a CRS code
     * @return true when its horizontal axes are in metres (false for null or unknown)
     */
    public static boolean checkIfCRSIsMetric(String crs) {
        return crs != null && CRS.isMetricCRS(crs);
    }

    /**
     * A metric CRS for data: the target CRS when it is metric, else the source CRS when it is
     * metric, else the WGS84 UTM zone of the centre of the data.
     * @param bounds the bounds of the data in its CRS
     * @param sourceCRS the CRS of the data
     * @param targetCRS the wanted CRS
     * @return a metric CRS code (the source CRS when no UTM zone is found)
     */
    public static String getMetricCRS(SpatialBounds bounds, String sourceCRS, String targetCRS) {
        if (checkIfCRSIsMetric(targetCRS))
            return targetCRS;
        if (checkIfCRSIsMetric(sourceCRS))
            return sourceCRS;
        Coord3dDouble centre = CRSTransform.transformCoordinate(bounds.getCenter3D(), sourceCRS, String.valueOf(CRS.WGS84_2D));
        String utm = CRSUtils.getUTMCRSCodeAt(centre.getX(), centre.getY());
        Message.print(DEMCreator.MODULE, "Metric CRS for '" + targetCRS + "': " + utm);
        return utm != null ? utm : sourceCRS;
    }

    /**
     * A path in another CRS.
     * @param path the path
     * @param sourceCRS its CRS
     * @param targetCRS the wanted CRS
     * @return a transformed copy (a plain copy when no transform is needed)
     */
    public static SPath convertSPathCRS(SPath path, String sourceCRS, String targetCRS) {
        SPath copy = path.copy(true);
        CRSTransform transform = CRSTransform.isNeeded(sourceCRS, targetCRS);
        if (transform != null)
            copy = copy.transform(transform, true);
        return copy;
    }

    /**
     * A row-major raster as rows.
     * @param raster the values, row after row
     * @param width the row length
     * @param height the number of rows
     * @return the values by [row][column]
     */
    public static double[][] convertTo2D(double[] raster, int width, int height) {
        double[][] rows = new double[height][width];
        for (int y = 0; y < height; y++)
            System.arraycopy(raster, y * width, rows[y], 0, width);
        return rows;
    }

    /**
     * The column and row of an index of a row-major raster.
     * @return {column, row}
     */
    public static int[] getRasterCoordinates(int index, int width, int height) {
        return new int[] { index % width, index / width };
    }

    /**
     * @param file a file name
     * @param extension an extension with or without its dot (".omi")
     * @return true when the name ends in the extension, any case
     */
    public static boolean fileExtensionEquals(String file, String extension) {
        String ext = extension.startsWith(".") ? extension : "." + extension;
        return file != null && file.toLowerCase().endsWith(ext.toLowerCase());
    }
}
