/*
 * Works out sizes and short display labels for project data: total bytes under a folder, a byte
 * count as a readable string, the estimated point count of a point cloud, the object count of an
 * image resource dataset, and the summed path length of a trajectory dataset. Every member is
 * static except the recursive file-size helper, which getFolderSize reaches through a throwaway
 * instance. The label methods and getFolderSize catch their own errors, log them through Message,
 * and return an empty string or zero instead of throwing. Readers and clients they open are closed
 * in finally blocks.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.app.ext.trajectory.adjustment.control.CRSCheck;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Class to calculate the volume of folders, point clouds, images and trajectories
 */
public class CalculatedVolume {

    /**
     * Returns 0 when the folder is missing or when the recursive sum throws, because size is only
     * assigned after the sum completes.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        try {
            if (!folder.exists()){
                return 0;
            }

            CalculatedVolume fs = new CalculatedVolume();
            size = fs.sumFileSizes(folder);
        } catch (Exception e) {
            Message.printError("CalculatedVolume", e, "Error while get folder size");
        }
        return size;
    }

    /**
     * Recursive method used to find all files in specified directory and to
     * add all file sizes
     *
     * @param directory directory name
     */
    private long sumFileSizes(File directory) {
        // Recursion goes one level deeper for each nested directory; plain files add their byte
        // length directly.
        long filesize = 0;
        //list all the directory contents
        File files[] = directory.listFiles();

        for (int i = 0; i < files.length; i++) {
            //recursive call if it's a directory
            if (files[i].isDirectory()) {
                filesize += sumFileSizes(files[i]);
            } else {
                filesize += files[i].length();
            }
        }
        return filesize;
    }
    
    /**
     * Convert the byte length to string
     * @param length The length
     * @return The string
     */
    public static String convertToStringRepresentation(final long length){
        // Dividers are decimal powers of 1000, not 1024, and run from largest to smallest so the
        // first one not above the length picks the unit.
        final long[] dividers = new long[] { 1000000000000L, 1000000000L, 1000000, 1000, 1 };
        final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        String result = null;
        // Zero and negative lengths are logged and shown as "0" with no unit.
        if (length < 1) {
            Message.printError("CalculatedVolume", "Invalid file size: " + length);
            return "0";
        }
        // Because the last divider is 1 and length is at least 1 here, the loop always finds a
        // unit, so result is never left null; for example 1,500,000 stops at 1000000 and gives
        // "1.5 MB".
        for ( int i=0; i<dividers.length; i++) {
            final long divider = dividers[i];
            if (length >= divider) {
                result = format(length, divider, units[i]);
                break;
            }
        }
        return result;
    }
    
    private static String format(final long value, final long divider, final String unit) {
        // The pattern "#,##0.#" groups thousands and keeps at most one decimal, so
        // 1,234,567,890,123 bytes over 1000000000000 shows as "1.2 TB".
        final double result = divider > 1 ? (double) value / (double) divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) +" "+ unit;
    }
    
    /**
     * Get a result for the point cloud point count
     * @param file The point cloud file
     * @return The result
     */
    public static String getLabelPointcloud(File file) {
        String result = "";
        try {
            long pointCount = getPointCount( file.getPath());
            
            Message.print("CalculatedVolume", "Point count = " + pointCount);
            
            // Above ten million and below one million, the long division truncates before
            // formatting, so 25,400,000 becomes 25 and "25 M", and 345,678 becomes 345 and "345
            // K"; from one to ten million inclusive the division is floating so one decimal
            // survives.
            if(pointCount > 10000000){
                String pcS = Numbers.doubleToString(pointCount / 1000000, 0);
                result = pcS + " M";
            } else if (pointCount < 1000000 ){
                String pcS = Numbers.doubleToString(pointCount / 1000, 0);
                result = pcS + " K";
            }else{
                String pcS = Numbers.doubleToString(pointCount / 1000000.0, 1);
                result = pcS + " M";
            }
        } catch (Exception e) {
            Message.printError("CalculatedVolume", e, "Error while get label point cloud");
        }
        return result;
    }

    /**
     * Get the point count for a trajectory point cloud
     * @param local The path to the trajectory point cloud
     * @return The point count
     */
    private static long getPointCount(String local) {
        long pcount = 0;
        PointCloudProvider fileProvider = null;
        try {
            
            // A fresh ReadRequest is passed so the provider lookup only needs the path; a null
            // provider means no reader recognised the file and yields 0.
            fileProvider = StandardReaders.findProvider(local, new ReadRequest());
            
            if (fileProvider == null){
                return 0;
            }

            // This is the provider's estimate, not an exact count of points read.
            pcount = fileProvider.getPointCountEstimate();
            
        } catch (Exception e) {
            Message.printError("CalculatedVolume", e, "Error while get pointcount");
        } finally {
            if (fileProvider != null) {
                try {
                    // A failure while closing is logged on its own and does not discard the count
                    // already read.
                    fileProvider.close();
                } catch (Exception e) {
                    Message.printError("CalculatedVolume", e, "Error while get pointcount");
                }
            }
        }
        return pcount;
    }

    /**
     * Get the information label for images file
     * @param file Path to the database
     * @return The label
     */
    public static String getLabelImages(File file) {
        String result = "";
        try {
            ResourceDataSet resource = new ResourceDataSet(file.getPath());

            // The label is just the object count in decimal, with no unit or scaling.
            long size = resource.getObjectCount();
            result = result + size;
            
        } catch (Exception e) {
            Message.printError("CalculatedVolume", e, "Error while get label images");
        }
        return result;
    }
    
    /**
     * Get an information label for trajectory file
     * @param file The path to OMMTA file
     * @return The label
     */
    public static String getLabelTrajectory(File file) {
        String result = "";
        I_OrbitClient client = null;
        I_DataSet ds = null;
        try {
            client = OrbitClientFactory.create();
            client.open();
            // The dataset is opened by its file path, and the same path is used later to close it.
            ds = client.openDataSet(file.getPath());
            
            double distance = 0;

            if (ds != null) {
                String crs = ds.getDataSetDescription().getCRS();
                // Only model 1 is read; its objects are taken in stored order as consecutive
                // trajectory points.
                Model model = ds.getModel(1);
                if (model != null) {
                    int nb = model.getObjectCount();
                    for (int i = 0; i < nb; i++) {
                        // Only pairs i and i+1 are summed, so n points give n-1 segment lengths
                        // and a model with fewer than two objects leaves distance at 0.
                        if (nb - 1 > i) {
                            SpatialInformationObject io1 = model.getObject(i);
                            // Each object's spatial part is cast to SpatialPoint, so a non-point
                            // object throws and ends in the catch with an empty label.
                            SpatialPoint point1 = (SpatialPoint) io1.getSpatialObject();
                            SpatialInformationObject io2 = model.getObject(i + 1);
                            SpatialPoint point2 = (SpatialPoint) io2.getSpatialObject();
                            distance = (distance + (getDistancePoints(crs, point1, point2) ));
                        }
                    }
                }
                
            }
            // A dataset that could not be opened still reaches here with distance 0 and gets "0
            // m"; from 1000 upward the value is divided by 1000 and shown with one decimal, so
            // 2345 becomes about "2.3 km".
            if(distance < 1000){
                String disS = Numbers.doubleToString(distance, 0);
                result = disS + " m";
            }else{
                String disS = Numbers.doubleToString(distance/1000, 1);
                result = disS + " km";
            }
            
        } catch (Exception e) {
            Message.printError("CalculatedVolume", e, "Error while get label trajectory");
        } finally {
            if (client != null) {
                try {
                    try {
                        // The dataset is closed only if it was opened, and the inner finally makes
                        // client.close run even when closeDataSet throws.
                        if (ds != null) {
                            client.closeDataSet(file.getPath());
                        }
                    } finally {
                        client.close();
                    }
                } catch (Exception e) {
                    Message.printError("CalculatedVolume", e, "Error while get label trajectory");
                }
            }
        }
        return result;
    }
    
    /**
     * Get the distance between two points
     * @param crs The CRS of the point
     * @param point1 Point 1
     * @param point2 Point 2
     * @return The distance
     */
    private static double getDistancePoints(String crs, SpatialPoint point1, SpatialPoint point2) {
        double distance = 0.0;
        // Only the first coordinate of each point is used.
        Coordinate c1 = point1.getCoordinate(0);
        Coordinate c2 = point2.getCoordinate(0);
        
        // The target CRS is chosen from the dataset CRS and the first point alone, so both points
        // are measured in that same CRS.
        String c1_crs = CRSCheck.getLocalCRS(crs, c1);
        
        if(c1_crs.equals(crs)){
            distance = CoordinateUtils.distance3D(c1, c2);
        }else{
            // When the chosen CRS differs, both coordinates are transformed into it before
            // measuring, so the 3D distance is never taken across two different CRSs.
            CRSCoordinate cc1 = new CRSCoordinate(crs, c1).transformTo(c1_crs);
            CRSCoordinate cc2 = new CRSCoordinate(crs, c2).transformTo(c1_crs);
            distance = CoordinateUtils.distance3D(cc1.getCoordinate(), cc2.getCoordinate());
        }        
        return distance;
        
    }
}
