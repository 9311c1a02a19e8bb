package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.tool.Files;

import java.io.File;

import javax.swing.JPanel;

/**
 * Imports an OMI image as the DTM image of a project: the image is copied to the project's DTM
 * directory and its dem properties file is written (from the image's own dem file when it has
 * one, else with the given CRS and the existing DTM's properties).
 */
public final class ImportOmiFileWiz extends DtmImportWorker {

    private final String crs;
    private final boolean hasDem;
    private final String demFile;

    /**
     * Create the import.
     *
     * @param step       The step that starts it.
     * @param omiFile    The selected OMI file.
     * @param targetFile The OMI file to write in the project ("dtm/dtm.omi").
     * @param crs        The CRS of the image.
     * @param hasDem     True if the image has its own dem file.
     * @param demFile    The existing dem file of the project, or null.
     * @param dataType   The project data type to refresh.
     * @param panel      The step panel.
     */
    public ImportOmiFileWiz(ImportDtmStep step, String omiFile, String targetFile, String crs, boolean hasDem,
                            String demFile, MoMaDataType dataType, JPanel panel) {
        super(step, omiFile, targetFile, dataType, panel);
        this.crs = crs;
        this.hasDem = hasDem;
        this.demFile = demFile;
    }

    @Override
    protected void importDtm() throws Exception {
        Files.copyFile(new File(this.sourceFile), new File(this.targetFile), null);
        DemUtils.copyDemFile(new File(this.sourceFile), new File(this.targetFile), this.crs, this.hasDem, this.demFile);
    }
}
