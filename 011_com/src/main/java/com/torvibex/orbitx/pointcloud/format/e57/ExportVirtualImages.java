/*
 * Renders one image per E57 pose by placing every point at its column and row index, and logs each
 * pose's position and pan, tilt and roll to a tab-separated file. createImagesRowColumn opens the
 * CSV and the reader, then walks the poses. For each pose, createRowColumnImage builds the image
 * from two full passes over the points; the method then picks a file name, writes the image and
 * appends one CSV row. Poses without row and column indices, and images whose path would fall
 * outside the target folder, are skipped and get no row.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Creates an image for each pose of an E57 file by drawing every point at its
 * column and row index, and writes the position and the pan, tilt and roll
 * of each pose to a CSV file.
 */
public final class ExportVirtualImages {
    private ExportVirtualImages() {
        
    }
    
    
    /**
     * Compares canonical paths element by element, so '..' and links are resolved first, and a
     * sibling such as /a/bc is not inside /a/b.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }
    
    /**
     * Returns null when either index stream is missing or when the largest index is 0; such poses
     * get no image.
     */
    private static BufferedImage createRowColumnImage(E57Reader reader, CompressedVectorReader pose) throws Exception {
        // The points need a column and a row index
        DataTypeInteger columnIndex = (DataTypeInteger)pose.getDataType().getStream("columnIndex");
        if (columnIndex==null)
            return null;
        DataTypeInteger rowIndex = (DataTypeInteger)pose.getDataType().getStream("rowIndex");
        if (rowIndex==null)
            return null;
        
        //Scan through the cloud to find the width and height
        Message.print("ExportVirtualImages", "Scanned all points to find the image width and height");
        // The first pass only tracks the largest column and row index. The provider is created
        // again for the second pass because this one is used up.
        int width = 0;
        int height = 0;
        long total = 0;
        E57PointCloudProvider pointCloud = new E57PointCloudProvider(reader, pose, true);
        CloudPoint point;
        while ((point=pointCloud.nextPoint())!=null) {
            total++;
            int x = point.getNamedAttributeValue("columnIndex").asInt();
            int y = point.getNamedAttributeValue("rowIndex").asInt();
            if (x>width)
                width = x;
            if (y>height)
                height = y;
        }
        Message.print("ExportVirtualImages", "Scanned all "+total+" points");
        Message.print("ExportVirtualImages", "Max column (width) index is "+width);
        Message.print("ExportVirtualImages", "Max row (height) index is "+height);
        // A largest index of 0 in either direction, such as a single scan line, is treated as
        // having no valid size.
        if (width<=0||height<=0) {
            Message.print("ExportVirtualImages", "Failed to find a valid size of the image");
            return null;
        }
        // Image size is (last index + 1) 
        width++;
        height++;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Initialize to black
        for (int y = 0;y<height;y++) {
            for (int x = 0;x<width;x++) {
                image.setRGB(x, y, 0xFF000000);
            }
        }
        Message.print("ExportVirtualImages", "Drawing row-column points on image "+width+"x"+height);
        pointCloud = new E57PointCloudProvider(reader, pose, true);
        while ((point=pointCloud.nextPoint())!=null) {
            int x = point.getNamedAttributeValue("columnIndex").asInt();
            int y = point.getNamedAttributeValue("rowIndex").asInt();
            int color = point.getColor();
            // Rows are flipped so that row index 0 lands on the bottom image row. When two points
            // share a cell, the later one overwrites the earlier.
            image.setRGB(x, height-1-y, color);
        }
        Message.print("ExportVirtualImages", "Drawn "+total+" points for "+(width*height)+" pixels");
        return image;
    }
    
    public static void createImagesRowColumn(String filePath, String csvFilePath, String imagePath, String extension, ProgressMonitor monitor) throws Exception {
        // Without a CSV path, one is derived from the E57 path through
        // FileSystem.replaceExtension.
        if (csvFilePath==null)
            csvFilePath = FileSystem.replaceExtension(filePath, "images.csv");
        BufferedWriter writer = new BufferedWriter(new TrackedFileWriter(csvFilePath), 16384);
        // The writer is closed in the outer finally and the reader in the inner one, so both close
        // even when a pose fails partway.
        try {
        writer.write("Name\tX\tY\tZ\tPan\tTilt\tRoll");
        writer.newLine();
        
        // Open the E57 file
        E57Reader reader = new E57Reader(filePath);
        try {
        // Loop through the poses and create an image for each
        CompressedVectorReader[] poses = reader.getPointCloudReaders();
        int count = poses.length;
        Message.print("ExportVirtualImages", "Found "+count+" poses");
        if (monitor!=null)
            monitor.newTask("Processing poses", 0.0, count);
        // Cancellation is checked before each pose, and the monitor shows pose i+1 as soon as work
        // on it starts.
        for (int i = 0;i<count;i++) {
            // Check for cancel
            if (monitor!=null&&monitor.shouldCancel()) {
                Message.printWarning("ExportVirtualImages", "Processing cancelled by user");
                break;
            }
            if (monitor!=null)
                monitor.positionWithMessage(i+1, "Processed poses "+(i+1)+"/"+count);
            Message.print("ExportVirtualImages", "Creating pose "+i);
            CompressedVectorReader pose = poses[i];
            BufferedImage image = createRowColumnImage(reader, pose);
            if (image==null) {
                Message.print("ExportVirtualImages", "Unable to create row-column image "+i);
                continue;
            }
            // Write image using row-column positions
            if (extension==null)
                extension = ".jpg";
            String outFile;
            // Without an image folder, the image is named after the E57 file with the pose index
            // and the optional pose name. Pose names come from the file, so a name whose result
            // leaves the E57 file's folder is rejected.
            if (imagePath==null) {
                String name = "";
                if (pose.getName()!=null)
                    name = "."+pose.getName();
                outFile = FileSystem.replaceExtension(filePath, "image"+i+name+extension);
                File baseFolder = new File(filePath).getAbsoluteFile().getParentFile();
                if (baseFolder!=null&&!isInsideFolder(baseFolder, new File(outFile).getAbsoluteFile())) {
                    Message.printError("ExportVirtualImages", "Image file '"+outFile+"' is not in folder '"+baseFolder.getPath()+"'");
                    continue;
                }
            } else {
                // With an image folder, the pose name replaces the index entirely, so two poses
                // sharing a name write the same file. An empty folder string resolves against the
                // current directory.
                if (!FileSystem.exists(imagePath))
                    new File(imagePath).mkdirs();
                String name;
                name = "image"+i;
                if (pose.getName()!=null)
                    name = pose.getName();
                outFile = imagePath+"/"+name+extension;
                File baseFolder = new File(imagePath.length()>0 ? imagePath : ".");
                if (!isInsideFolder(baseFolder, new File(baseFolder, name+extension))) {
                    Message.printError("ExportVirtualImages", "Image file '"+outFile+"' is not in folder '"+imagePath+"'");
                    continue;
                }
            }
            // The CSV row lists the written file's name, then the pose position, then the angles
            // that ViewProjection.getPanTiltRollAngles packs into the x, y and z of a point.
            String fileName = FileSystem.getName(outFile, true);
            ImageWriteManager.write(outFile, image);
            OPoint3D xyz = pose.getPosition();
            OPoint3D pantiltroll = ViewProjection.getPanTiltRollAngles(pose.getRotation());
            writer.write(fileName+"\t"+xyz.getX()+"\t"+xyz.getY()+"\t"+xyz.getZ()+"\t"+pantiltroll.getX()+"\t"+pantiltroll.getY()+"\t"+pantiltroll.getZ());
            writer.newLine();
        }
        } finally {
            reader.close();
        }
        } finally {
            writer.close();
        }
    }
    
    
    /**
     * Command-line entry that reads only the file argument, so the CSV and images use the defaults
     * for every other choice. The exit code is 0 on success and 1 on any error.
     */
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(args);
            String inputFileArgument = arguments.getValue("file");
            createImagesRowColumn(inputFileArgument, null, null, null, null);
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("ExportVirtualImages", e, "Error while exporting images");
            Start.exit(1);
        }
    }
}
