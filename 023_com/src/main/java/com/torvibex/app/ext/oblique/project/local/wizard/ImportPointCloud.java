package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.WriteRequest;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.DataSetProvider;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.pointcloud.util.TextFileProvider;
import com.torvibex.orbitx.pointcloud.util.TransformationProvider;
import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.text_import.TextImport;

import java.io.File;
import java.util.Properties;

/**
 * This class is used to process the pointcloud files.
 */
public final class ImportPointCloud {
    
    /** The list of source file names. */
    private String[] files;
    
    /** The destination directory. */
    private String directory;
    
    /** The progress monitor. */
    private ProgressMonitor monitor;

    /**
     * This creates a new pointcloud importer.
     * @param files the source file names
     * @param directory the destination directory (pointcloud home)
     * @param monitor the progress monitor
     */
    public ImportPointCloud(String[] files, String directory, ProgressMonitor monitor) {
        this.files = files;
        this.directory = directory;
        this.monitor = monitor;
    }

    /**
     * This opens the pointcloud provider for the source file.
     * @param file the source file name
     * @param properties the current import properties
     * @return the pointcloud provider or null
     */
    private static PointCloudProvider openProvider(String file, Properties properties) throws Exception {
        // Readers are tried in a fixed order and the first match wins: standard reader lookup, any
        // standard format, ".ovt" data sets, wizard-configured text, then plain text. A file that
        // none accepts is logged and gives null.
        PointCloudProvider provider = null;
        // Check the standard reader
        if ((provider = StandardReaders.findProvider(file, 
            ReadRequest.getGeometryAndAttributes())) != null) {
            // Open the data file with the standard format reader
            return provider;
        }
        if (StandardReaders.canOpen(file)) {
            // Open the data file with the standard format reader
            provider = new StandardProvider(file, 
                ReadRequest.getGeometryAndAttributes());
            return provider;
        }
        if (file.toLowerCase().endsWith(".ovt")) {
            // Open the data set file
            provider = new DataSetProvider(file, "RGB", "I");
            return provider;
        }
        // The properties come from the text import wizard file. processFiles reads it before this
        // call whenever this check is true.
        if (TextImport.checkTextImportFile(file)) {
            // Open the text file with the import wizard settings
            String[] columns = TextImport.getColumnNames(properties);
            String separator = TextImport.getSeparator(properties);
            boolean ignoreFirstLine = TextImport.getSkipFirstLine(properties);
            provider = new TextFileProvider(file, columns, separator, ignoreFirstLine);
            return provider;
        } else if (TextFileProvider.canOpen(file)) {
            // Open the data file with the text file reader (ascii)
            provider = TextFileProvider.open(file);
            return provider;
        }
        Message.printError("ImportPointCloud", "Unable to process pointcloud file '" + file + "'");
        return null;
    }

    /**
     * This is the ObliqueViewer target CRS.
     * @param ord the resource descriptor
     * @return the target CRS
     */
    private static String getTargetCrs(ResourceDescriptor ord){

        // Only the first DataSetCRS operation counts. A descriptor without one gives null, which
        // processFiles reports as an error.
        for(ResourceOperation op : ord.getOperations()){
            if(op instanceof DataSetCRS){
                DataSetCRS rOp = (DataSetCRS) op;
                DataKey key = rOp.getAllProperties();
                return key.getValue();
            }
        }

        return null;
    }

    /**
     * This method import the selected pointcloud files.
     * @return the error status, null if successful
     */
    public final Code processFiles() throws Exception {
        // Returns null on success. Input and setup problems give code 1 and exceptions while
        // writing give code 2. A missing wizard file returns the TextImport error code. Exceptions
        // before the write step propagate to the caller.
        if(files.length==0) return new Code(1, "No source files for pointcloud import");

        // Check if the ignore pointcloud spatial bounds settings
        Properties properties = Resources.getProperties(directory + "/import/import.ini");
        // Set the default las check
        if (properties == null) {
            properties = new Properties();
        }
        // A missing import.ini or key defaults to "true", so bounds are ignored. Only a trimmed,
        // case-insensitive "true" ignores them; any other value turns the check on.
        boolean ignore = properties.getProperty("IgnoreLASBounds", "true")
                .trim().equalsIgnoreCase("true");
        Message.print("ImportPointCloud", "LAS bounds ignore is "+ignore);
        // This is a static field, so the setting applies beyond this import. It is assigned before
        // the providers below are opened.
        LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = !ignore;
        // Read the text file import wizard settings
        String ocv = TextImport.getTextImportFileName(directory + "/import");
        Properties textImportProperties = null;

        PointCloudProvider provider = null;
        Code code = null;

        // Open the pointcloud files
        if (files.length == 1) {
            // Open the pointcloud file
            String file = files[0];
            // Check importation with assistant
            if (TextImport.checkTextImportFile(file)) {
                // A wizard-style text file cannot be read without the saved wizard settings, so
                // the import stops before opening anything.
                if (!TextImport.existsTextImportFile(ocv)) {
                    return TextImport.getErrorCode(ocv);
                }

                // Read properties
                textImportProperties = TextImport.getProperties(ocv);
            }

            // Open the provider
            provider = openProvider(file, textImportProperties);
            // Check the results
            if (provider == null) {
                return new Code(1, "Unable to process pointcloud file '"
                        + file + "'");
            }
        } else {
            // Open the pointcloud files
            PointCloudProvider[] providers = new PointCloudProvider[files.length];
            // The first file that cannot be opened aborts the whole import.
            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                // Check importation with assistant
                if (TextImport.checkTextImportFile(file)) {
                    if (!TextImport.existsTextImportFile(ocv)) {
                        for (int j = 0; j < i; j++) {
                            providers[j].close();
                        }
                        return TextImport.getErrorCode(ocv);
                    }

                    // Read properties
                    textImportProperties = TextImport.getProperties(ocv);
                }

                // Open the provider
                providers[i] = openProvider(file, textImportProperties);
                // Check the results
                if (providers[i] == null) {
                    for (int j = 0; j < i; j++) {
                        providers[j].close();
                    }
                    return new Code(1,
                        "Unable to process pointcloud file '" + file + "'");
                }
            }
            // Open the group of providers
            provider = new GroupProvider(providers);
        }

        //Read the ordinance and get the target CRS
        ResourceDescriptor ordinance = ResourceDescriptor.read(directory+"/point_cloud.ord");
        // The target CRS code comes from the project's point_cloud.ord. Without it nothing is
        // written.
        String targetCRSCodeString = getTargetCrs(ordinance);
        String targetCRSCode = targetCRSCodeString;
        Message.print("ImportPointCloud", "The pointcloud target CRS is '"+targetCRSCode+"'");
        if(targetCRSCode==null) {
            provider.close();
            return new Code(1, "Target CRS is 'null'");
        }
        
        CRS targetCRS = CRS.getCRS(targetCRSCode);

        // Get the source CRS
        String sourceCRSCode = properties.getProperty("SourceCRS", "").trim();
        // An empty or missing SourceCRS means the data is already in the target CRS, so no
        // transformation is added.
        if (sourceCRSCode.length() == 0) {
            sourceCRSCode = targetCRSCode;
        }
        CRS sourceCRS = CRS.getCRS(sourceCRSCode);
        Message.print("ImportPointCloud", "The pointcloud source CRS is '"+sourceCRSCode+"'");
        //check source crs to target crs, if necessary, handle the transformation
        if(!targetCRSCode.equalsIgnoreCase(sourceCRSCode)){
            //create crs transformation
            CRSTransform crsTransform = CRSTransform.create(sourceCRS, targetCRS);
            // Codes are compared ignoring case. Only differing codes wrap the provider so points
            // are reprojected while they are read.
            provider = new TransformationProvider(provider, crsTransform);
        }

        try {

            // Set the export parameters
            String name = "point_cloud.opc";
            String folder = directory;

            // Export the point cloud
            File dir = new File(folder);
            // The output is written into the pointcloud home itself, which must already exist.
            if(!dir.exists()) {
                provider.close();
                return new Code(1, "No directory '"+dir.getName()+"' found.");
            }
            File obliquePCFile = new File(folder, name);
            String path = obliquePCFile.getPath();
            // The output name always ends in ".opc", e.g. "<directory>/point_cloud.opc".
            path = Files.replaceExtension(path, "opc");
            Message.print("ImportPointCloud",
                    "Importing " + files.length + " pointcloud files to '" + path + "'");
            // Prepare the write request
            WriteRequest request = new WriteRequest(provider, "" + targetCRS.getCode(), "medium", null);
            // Write the output file
            code = OPCFile.writeFile(path, 0, request, monitor);
            // The provider is closed after the write returns; the error paths close it as well.
            provider.close();
            return code;
        } catch (Exception e) {
            try {
                provider.close();
            } catch (Exception ignored) {
            }
            // The exception message, when present, replaces the generic text so the wizard dialog
            // can show the cause.
            Message.printError("ImportPointCloud", e,
                    "Error while importing pointcloud files");
            String description = "Error while importing pointcloud file";
            if (e.getMessage() != null) {
                description = e.getMessage();
            }
            return new Code(2, description);
        }
    }
    
}
