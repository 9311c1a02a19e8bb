package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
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
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.text_import.TextImport;

import java.io.File;
import java.util.Properties;

/**
 * Imports point cloud files into the "pointcloud" directory of a Mapping Resource as one OPC
 * file ("point_cloud.opc"; in "processed" for projects that keep transformed point clouds). The
 * target CRS is the one of the directory's "point_cloud.ord" descriptor; the source CRS is
 * "SourceCRS" of "import/import.ini", else follows from the coordinate type of the source.
 */
public final class ImportPointCloud {

    /**
     * Coordinate type of geocentric source points.
     */
    public static final int TYPE_GEOCENTRIC = 3;

    /**
     * Coordinate type of geographic source points.
     */
    public static final int TYPE_GEOGRAPHIC = 5;

    /**
     * Coordinate type of projected source points.
     */
    public static final int TYPE_PROJECTED = 6;

    private String[] files;
    private int type;
    private String directory;
    private boolean transform;
    private ProgressMonitor monitor;

    /**
     * Create an import.
     *
     * @param files     The source files.
     * @param type      The coordinate type of the sources (TYPE_...).
     * @param directory The point cloud directory of the project.
     * @param transform True to transform the points to the target CRS and keep them in "processed".
     * @param monitor   The progress monitor, or null.
     */
    public ImportPointCloud(String[] files, int type, String directory, boolean transform, ProgressMonitor monitor) {
        this.files = files;
        this.type = type;
        this.directory = directory;
        this.transform = transform;
        this.monitor = monitor;
    }

    /**
     * Create the point cloud provider of a source file: a file a standard reader opens, a vector
     * file (OVT, with RGB and intensity attributes) or a text file.
     *
     * @param file           The source file.
     * @param importSettings The text import settings (columns, separator), or null.
     * @return The provider, or null if the file cannot be read.
     * @throws Exception If the file cannot be opened.
     */
    public static PointCloudProvider createProvider(String file, Properties importSettings) throws Exception {
        PointCloudProvider provider = StandardReaders.findProvider(file, ReadRequest.getGeometryAndAttributes());
        if (provider != null) {
            return provider;
        }
        if (StandardReaders.canOpen(file)) {
            return new StandardProvider(file, ReadRequest.getGeometryAndAttributes());
        }
        if (file.toLowerCase().endsWith(".ovt")) {
            return new DataSetProvider(file, "RGB", "I");
        }
        if (importSettings != null && TextImport.checkTextImportFile(file)) {
            return new TextFileProvider(file, TextImport.getColumnNames(importSettings),
                TextImport.getSeparator(importSettings), TextImport.getSkipFirstLine(importSettings));
        }
        if (TextFileProvider.canOpen(file)) {
            return TextFileProvider.open(file);
        }
        Message.printError("ImportPointCloud", "Unable to process pointcloud file '" + file + "'");
        return null;
    }

    /**
     * The source CRS of a coordinate type when the import settings give none.
     *
     * @param type      The coordinate type.
     * @param targetCRS The target CRS.
     * @return The source CRS code.
     */
    static String getDefaultSourceCRS(int type, String targetCRS) {
        if (type == TYPE_GEOCENTRIC) {
            return "4978";
        }
        if (type == TYPE_GEOGRAPHIC) {
            return "4326";
        }
        return targetCRS;
    }

    /**
     * Import the files.
     *
     * @return Null when imported, else the problem.
     * @throws Exception If the import settings cannot be read.
     */
    public Code processFiles() throws Exception {
        if (this.files == null || this.files.length == 0) {
            return new Code(1, "No source files for pointcloud import");
        }
        Properties properties = Resources.getProperties(this.directory + "/import/import.ini");
        if (properties == null) {
            properties = new Properties();
        }
        String textSettingsFile = TextImport.getTextImportFileName(this.directory + "/import");

        /* One provider for all the files. */
        PointCloudProvider[] providers = new PointCloudProvider[this.files.length];
        for (int i = 0; i < this.files.length; i++) {
            Properties textSettings = null;
            if (TextImport.checkTextImportFile(this.files[i])) {
                if (!TextImport.existsTextImportFile(textSettingsFile)) {
                    for (int j = 0; j < i; j++) providers[j].close();
                    return TextImport.getErrorCode(textSettingsFile);
                }
                textSettings = TextImport.getProperties(textSettingsFile);
            }
            providers[i] = createProvider(this.files[i], textSettings);
            if (providers[i] == null) {
                for (int j = 0; j < i; j++) providers[j].close();
                return new Code(1, "Unable to process pointcloud file '" + this.files[i] + "'");
            }
        }
        PointCloudProvider provider = (providers.length == 1) ? providers[0] : new GroupProvider(providers);

        /* The target and source CRS. */
        ResourceDescriptor descriptor = ResourceDescriptor.read(this.directory + "/point_cloud.ord");
        String targetCRS = (descriptor == null) ? null : MappingFileUtil.findCRSAttribute(descriptor);
        if (targetCRS == null) {
            provider.close();
            return new Code(1, "Target CRS is 'null'");
        }
        String sourceCRS = properties.getProperty("SourceCRS", "").trim();
        if (sourceCRS.length() == 0) {
            sourceCRS = getDefaultSourceCRS(this.type, targetCRS);
        }
        Message.print("ImportPointCloud", "Point cloud source CRS '" + sourceCRS + "', target CRS '" + targetCRS + "'");
        String storedCRS = sourceCRS;
        if (this.transform && !targetCRS.equalsIgnoreCase(sourceCRS)) {
            provider = new TransformationProvider(provider, CRSTransform.create(CRS.getCRS(sourceCRS), CRS.getCRS(targetCRS)));
            storedCRS = targetCRS;
        }

        /* Write the OPC file. */
        try {
            File targetDirectory = this.transform ? new File(this.directory, "processed") : new File(this.directory);
            targetDirectory.mkdirs();
            File target = new File(targetDirectory, "point_cloud.opc");
            Message.print("ImportPointCloud", "Importing " + this.files.length + " pointcloud files to '" + target + "'");
            WriteRequest request = new WriteRequest(provider, "" + CRS.getCRS(storedCRS).getCode(), "medium", null);
            return OPCFile.writeFile(target.getPath(), 0, request, this.monitor);
        } catch (Exception e) {
            Message.printError("ImportPointCloud", e, "Error while importing pointcloud files");
            return new Code(2, (e.getMessage() != null) ? e.getMessage() : "Error while importing pointcloud file");
        } finally {
            provider.close();
        }
    }
}
