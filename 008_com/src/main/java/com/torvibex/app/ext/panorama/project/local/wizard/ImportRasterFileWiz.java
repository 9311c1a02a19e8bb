package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.tool.image.WriteStatus;

import java.io.File;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Imports a raster image as the DTM image of a project: the image is converted with the given
 * write options into the project's DTM directory and its dem properties file is written.
 */
public final class ImportRasterFileWiz extends DtmImportWorker {

    private final Properties writeOptions;
    private final String crs;
    private final boolean hasDem;
    private final String demFile;

    /**
     * Create the import.
     *
     * @param step         The step that starts it.
     * @param rasterFile   The selected raster file.
     * @param targetFile   The image file to write in the project.
     * @param writeOptions The write options of the target image.
     * @param crs          The CRS of the image.
     * @param hasDem       True if the image has its own dem file.
     * @param demFile      The existing dem file of the project, or null.
     * @param dataType     The project data type to refresh.
     * @param panel        The step panel.
     */
    public ImportRasterFileWiz(ImportDtmStep step, String rasterFile, String targetFile, Properties writeOptions,
                               String crs, boolean hasDem, String demFile, MoMaDataType dataType, JPanel panel) {
        super(step, rasterFile, targetFile, dataType, panel);
        this.writeOptions = writeOptions;
        this.crs = crs;
        this.hasDem = hasDem;
        this.demFile = demFile;
    }

    @Override
    protected void importDtm() throws Exception {
        WriteStatus status = ImageConvertor.convertImage(this.sourceFile, this.targetFile, this.writeOptions, null);
        if (status != null && status.getErrorCode() != 0) {
            throw new Exception("Cannot convert '" + this.sourceFile + "': " + status);
        }
        DemUtils.copyDemFile(new File(this.sourceFile), new File(this.targetFile), this.crs, this.hasDem, this.demFile);
    }
}
