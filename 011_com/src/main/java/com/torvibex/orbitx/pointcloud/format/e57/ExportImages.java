package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Use the E57 format library to export the images and poses.
 * Creates an image subdirectory named after the E57 file.
 * Writes the poses to the positions.ovf file in the root directory. This file can be used to
 * manage the images as a photo project.
 * Also writes the positions.csv in case you want to import the image positions into something else.
 * @see E57Reader Class that reads the E57 file format.
 * @see PhotoProject Class that creates or loads a photo project.
 */
public final class ExportImages {
    private ExportImages() {
        
    }
    
    /**
     * Creates a CSV writer to write the positions.csv file.
     * The CSV lists the XYZ position and all the defined attributes.
     * @param outFile The CSV file to write.
     * @return The writer instance to use for the CSV output.
     * @throws java.io.IOException Thrown on I/O errors while creating the file and writing to it.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

    private static BufferedWriter createCsvWriter(File outFile) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new TrackedFileWriter(outFile.getPath()), 1024*1024);
        bufferedWriter.write("X\tY\tZ");
        for (int j = 0;j<PhotoAttributes.ALL_ATTRIBUTES.length;j++) {
            bufferedWriter.write("\t");
            bufferedWriter.write(PhotoAttributes.ALL_ATTRIBUTES[j].getName());
        }
        bufferedWriter.newLine();
        return bufferedWriter;
    }
    
    /**
     * Creates the projection of the image, adds the image to the photo project and writes
     * its position and attributes to the CSV file.
     * @param photoProject The photo project that receives the image.
     * @param bufferedWriter Stream to write to the CSV file.
     * @param reader Image reader.
     * @param filePath Relative path of the image.
     * @throws IOException Thrown on I/O errors while writing to the CSV file.
     */
    private static void writeCsvRow(PhotoProject photoProject, BufferedWriter bufferedWriter,
            ImageReader reader, String filePath) throws IOException {
        // Finally, write the position of this image to the CSV file
        PhotoProjection projection;
        if ((projection = reader.createProjection(photoProject.getCRS()))!=null) {
            DataSetObject dataSetObj = photoProject.addPhoto(filePath, "", filePath, "", projection);
            Coordinate coord = dataSetObj.getObject().getSpatialObject().listCoordinates()[0];
            bufferedWriter.write(coord.getX()+"\t"+coord.getY()+"\t"+coord.getZ());
            for (int j = 0;j<PhotoAttributes.ALL_ATTRIBUTES.length;j++) {
                bufferedWriter.write("\t");
                String value = ""
                        +PhotoProject.getAttribute(dataSetObj, PhotoAttributes.ALL_ATTRIBUTES[j].getName());
                bufferedWriter.write(value);
            }
            bufferedWriter.newLine();
        } else
            Message.printError("ExportImages", "Can't create photo projection!");
    }

    /**
     * Exports the image file by writing it to a subdirectory.
     * @param rootPath The path of the root output directory.
     * @param sceneName The name of the scan, for naming the subdirectory it is written to.
     * @param photoProject The photo project that will receive this image.
     * @param bufferedWriter A stream used to write the CSV file.
     * @param photoProject1 An optional second photo project that also receives this image, may be null.
     * @param bufferedWriter1 A stream used to write the CSV file of the second photo project.
     * @param reader The reader of the image.
     */
    private static void exportImage(File rootPath, String sceneName, PhotoProject photoProject, BufferedWriter bufferedWriter, PhotoProject photoProject1, BufferedWriter bufferedWriter1, ImageReader reader) {
        try {
            int width = reader.getWidth();
            int height = reader.getHeight();
            String imageFormat;
            if ((imageFormat = reader.getFormat())==null)
                return;

            File outDir = new File(rootPath, sceneName);
            if (!outDir.exists())
                outDir.mkdir();

            // Append the GUID and the name to the file name when both are present
            String imageFileName, imageGuid = reader.getGuid(), name = reader.getName();
            imageFileName = Strings.lpad(""+reader.getIndex(), 9, '0');
            if (imageGuid.length()>0&&name.length()>0)
                imageFileName += "_"+imageGuid+"_"+name;

            Message.print("ExportImages", "Image "+reader.getIndex()+" '"+imageFileName+"' has size ("+width+"x"+height+"), format '"+imageFormat+"'");

            File imageFile = new File(outDir, imageFileName+"."+imageFormat);
            File maskFile = new File(outDir, imageFileName+"_mask.png");
            if (!isInsideFolder(outDir, imageFile)||!isInsideFolder(outDir, maskFile)) {
                Message.printError("ExportImages", "Image file name '"+imageFileName+"' does not resolve to a file in '"+outDir.getPath()+"'");
                return;
            }

            String outFile = null;

            // Write the image file to the subdirectory if it is available
            byte[] data;
            if ((data = reader.readImage())!=null) {
                Message.print("ExportImages", "Writing image data ("+data.length+" bytes)");
                outFile = imageFile.getPath();
                FileOutputStream outStream = new TrackedFileOutputStream(outFile);
                try {
                    outStream.write(data, 0, data.length);
                } finally {
                    outStream.close();
                }
            }

            // Write the additional mask file to the subdirectory if it is available
            if ((data = reader.readImageMask())!=null) {
                Message.print("ExportImages", "Writing image mask data ("+data.length+" bytes)");
                FileOutputStream outStream = new TrackedFileOutputStream(maskFile);
                try {
                    outStream.write(data, 0, data.length);
                } finally {
                    outStream.close();
                }
            }
            if (outFile==null)
                return;
            String filePath = sceneName+"/"+imageFileName;
            writeCsvRow(photoProject, bufferedWriter, reader, filePath);
            if (photoProject1 != null)
                writeCsvRow(photoProject1, bufferedWriter1, reader, filePath);
        } catch (Exception ex) {
            Message.printError("ExportImages", ex, "Error while read image.");
        }
    }
    
    /**
     * For each file, create a folder of same name and write its images to it.
     * Also create a positions.ovf and positions.csv file for all files in the output folder,
     * and numbered positions files and a model XML file for each file.
     * @param filePath An array of E57 files to read images from.
     * @param CRS The coordinate reference system of the photo projects.
     * @param outputPath The output folder.
     * @param status The progress monitor, may be null.
     * @return The path of the positions.csv file, or null on errors.
     */
    public static String startExportMultipleFiles(String[] filePath, String CRS, File outputPath,ProgressMonitor status) {
        try {
            Message.print("ExportImages", "Exporting E57 images with "+filePath.length+" file(s)");
            if (!outputPath.exists())
                outputPath.mkdirs();

            String positionsCSV = new File(outputPath, "positions.ovf").getPath();
            PhotoProject photoProject = new PhotoProject(positionsCSV, CRS, PhotoProject.createModelDefinition());

            File outFile = new File(outputPath, "positions.csv");
            BufferedWriter bufferedWriter = createCsvWriter(outFile);
            try {
                // Extract the images from this file
                for (int i = 0;i<filePath.length;i++) {
                    String filePath1 = filePath[i];
                    String outputTemp = FileSystem.getName(filePath1,false);
                    E57Reader reader = new E57Reader(filePath1);
                    try {
                        String positionFile = "positions"+(i+1);
                        String positionsCSV1 = new File(outputPath, positionFile+".ovf").getPath();
                        PhotoProject photoProject1 = new PhotoProject(positionsCSV1, CRS, PhotoProject.createModelDefinition());

                        File outFile1 = new File(outputPath, positionFile+".csv");
                        BufferedWriter bufferedWriter1 = createCsvWriter(outFile1);
                        try {
                            // Write the model as well
                            reader.writeModelXml(new File(outputPath, positionFile+".xml").getAbsolutePath());

                            ImageReader[] imageReaders = reader.getImageReaders();
                            int n = imageReaders.length;
                            Message.print("ExportImages", "Importing images = "+n);
                            if (status!=null)
                                status.newTask("Importing images", 0.0, n);
                            long index = 0;
                            for (ImageReader imageReader : imageReaders) {
                                exportImage(outputPath, outputTemp, photoProject, bufferedWriter, photoProject1, bufferedWriter1, imageReader);
                                index++;
                                if (status!=null)
                                    status.positionWithMessage(index, "Importing "+index+"/"+n+" images");

                                // Check for cancel and exit if so
                                if (status!=null&&status.shouldCancel())
                                    break;
                            }
                            photoProject1.writeToFile(photoProject1.getFileName());
                        } finally {
                            bufferedWriter1.close();
                        }
                    } finally {
                        reader.close();
                    }
                    if (status!=null&&status.shouldCancel())
                        break;
                }
                photoProject.writeToFile(photoProject.getFileName());
            } finally {
                bufferedWriter.close();
            }
            
            Message.print("ExportImages", "Done");
            return outFile.getAbsolutePath();
        } catch (Exception ex) {
            Message.printError("ExportImages", ex,"Error while start exporting images with multiple E57-files");
            return null;
        }
    }
    
    
    /**
     * Create a folder named after the file and write its images to it.
     * Also create a positions.ovf and positions.csv file in the output folder.
     * @param filePath An E57 file to read images from.
     * @param CRS The coordinate reference system of the photo project.
     * @param outputPath The output folder, or null to use a folder next to the E57 file.
     * @param status The progress monitor, may be null.
     * @return The path of the positions.csv file, or null on errors.
     */
    public static String startExport(String filePath, String CRS, File outputPath,ProgressMonitor status) {
        try {
            Message.print("ExportImages", "Exporting E57 images");
            Message.print("ExportImages", "File is '" + filePath + "' (CRS " + CRS + ")");

            E57Reader reader = new E57Reader(filePath);
            try {
                // Extract the scans and their images from this file
                String fN = FileSystem.getName(filePath,false);
                File outputPath1;
                if (outputPath!=null)
                    outputPath1 = outputPath;
                else {
                    String fileName = new File(filePath).getName();
                    int p = fileName.lastIndexOf(".");
                    fileName = fileName.substring(0,p);
                    outputPath1 = new File(new File(filePath).getParentFile(), fileName+"_images");
                }
                if (!outputPath1.exists())
                    outputPath1.mkdirs();

                // Write the model as well
                if (outputPath!=null)
                    reader.writeModelXml(new File(outputPath1,"positions.xml").getAbsolutePath());
                else
                    reader.writeModelXml(filePath+".model.xml");

                String positionsCSV = new File(outputPath1, "positions.ovf").getPath();
                PhotoProject photoProject = new PhotoProject(positionsCSV, CRS, PhotoProject.createModelDefinition());

                File outFile = new File(outputPath1, "positions.csv");
                BufferedWriter bufferedWriter = createCsvWriter(outFile);
                try {
                    ImageReader[] imageReaders = reader.getImageReaders();
                    int n = imageReaders.length;
                    Message.print("ExportImages", "Exporting images = "+n);
                    if (status!=null)
                        status.newTask("Importing images", 0.0, n);
                    long index = 0;
                    for (ImageReader imageReader : imageReaders) {
                        exportImage(outputPath1, fN, photoProject, bufferedWriter, null, null, imageReader);
                        index++;
                        if (status!=null)
                            status.positionWithMessage(index, "Importing "+index+"/"+n+" images");

                        // Check for cancel and exit if so
                        if (status!=null&&status.shouldCancel())
                            break;
                    }
                    photoProject.writeToFile(photoProject.getFileName());
                } finally {
                    bufferedWriter.close();
                }

                Message.print("ExportImages", "Done");
                return outFile.getAbsolutePath();
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            Message.printError("ExportImages", ex, "Error while start exporting images with one E57-file");
            return null;
        }
    }
    
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(args);
            String inputFileArgument = arguments.getValue("file");
            String inputFileCRSArgument = arguments.getValue("fileCRS");
            
            startExport(inputFileArgument,inputFileCRSArgument,null,null);
            
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("ExportImages", e, "Error while exporting images");
            Start.exit(1);
        }
    }
}
