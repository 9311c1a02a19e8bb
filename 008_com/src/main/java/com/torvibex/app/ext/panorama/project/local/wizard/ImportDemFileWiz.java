package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.tool.Files;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Imports a DEM (a dem properties file with its height raster) as the DTM of a project: the
 * raster is copied beside the target dem file, which is written with the checked properties
 * pointing at the copy.
 */
public final class ImportDemFileWiz extends DtmImportWorker {

    private final Properties demProperties;

    /**
     * Create the import.
     *
     * @param step          The step that starts it.
     * @param rasterFile    The height raster named by the selected dem file.
     * @param targetDemFile The dem file to write in the project ("dtm/dtm.dem").
     * @param demProperties The properties of the selected dem file.
     * @param dataType      The project data type to refresh.
     * @param panel         The step panel.
     */
    public ImportDemFileWiz(ImportDtmStep step, String rasterFile, String targetDemFile, Properties demProperties,
                            MoMaDataType dataType, JPanel panel) {
        super(step, rasterFile, targetDemFile, dataType, panel);
        this.demProperties = demProperties;
    }

    @Override
    protected void importDtm() throws Exception {
        /* Copy the raster beside the target dem file, under the dem file's name. */
        File raster = new File(this.sourceFile);
        File targetRaster = new File(Files.replaceExtension(this.targetFile, Files.getExtension(raster.getName())));
        Files.copyFile(raster, targetRaster, null);
        /* Write the dem file naming the copy. */
        Properties properties = (Properties) this.demProperties.clone();
        properties.setProperty("height.raster.file", targetRaster.getName());
        Resources.setProperties(this.targetFile, properties, "Orbit DEM");
        DemUtils.checkDemProperties(properties, this.targetFile);
    }
}
