/*
 * Creates a TIN raster from a point cloud file. The constructor stores the file path and the input
 * and output CRS names. createTIN opens the cloud through OPCFile, logs each parameter, and passes
 * them with fixed settings to CreateTIN.createRaster, returning its raster image or null if any
 * step throws.
 */
package com.torvibex.app.ext.contour_lines.tin;

import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.tool.tin.CreateTIN;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.message.Message;

/**
 * Create a TIN dataset
 */
public final class CreateTINDataSet {
    /**
     * Point cloud file.
     */
    private String pointCloudFile;

    /**
     * Point cloud CRS.
     */
    private String pointCloudCrs;

    /**
     * Output CRS.
     */
    private String outputCrs;

    /**
     * Class constructor.
     *
     * @param pointCloudFile Point cloud file
     * @param pointCloudCrs Point cloud CRS
     * @param outputCrs Output CRS
     */
    public CreateTINDataSet(String pointCloudFile, String pointCloudCrs, String outputCrs) {
        this.pointCloudFile = pointCloudFile;
        this.pointCloudCrs = pointCloudCrs;
        this.outputCrs = outputCrs;
    }

    /**
     * Create TIN dataset.
     *
     * @param file TIN file
     * @param monitor Progress monitor
     * @return Raster image
     */
    public RasterImage createTIN(String file, DefaultProgressMonitor monitor) {
        try {
            Message.print("CreateTINDataSet", "Creating TIN dataset");
            Message.print("CreateTINDataSet", "Pointcloud file is '" + pointCloudFile + "'");
            Message.print("CreateTINDataSet", "Pointcloud CRS is '" + pointCloudCrs + "'");
            PointCloudReaderMR pointcloud = OPCFile.createReader(pointCloudFile);
            Message.print("CreateTINDataSet", "Pointcloud is " + pointcloud);
            String outCRS = outputCrs;
            // The TIN invalid-height constant is passed as the missing-sample value that is logged
            // below.
            double invalidHeight = TIN.INVALID_HEIGHT;
            Message.print("CreateTINDataSet", "TIN Output file is '" + file + "'");
            Message.print("CreateTINDataSet", "Output CRS is '" + outCRS + "'");
            // The logged pixel size 0.5 and top/bottom flag false repeat literals in the
            // createRaster call, so changing one needs the other updated to keep the log accurate.
            Message.print("CreateTINDataSet", "Pixelsize is " + 0.5d);
            Message.print("CreateTINDataSet", "Top/bottom sample? " + false);
            Message.print("CreateTINDataSet", "Missing sample value is " + invalidHeight);
            return CreateTIN.createRaster(pointcloud, pointCloudCrs, null, file, outCRS,
                    0.5d, false, invalidHeight, 1d, true, monitor);
        } catch (Exception e) {
            // Any exception, including a failed reader creation, is logged and turned into a null
            // return.
            Message.printError("CreateTINDataSet", e, "Error while creating TIN");
            return null;
        }
    }
}
