package com.torvibex.app.ext.template_extraction.model;

import com.torvibex.orbit.system.client.I_DataSet;

import java.io.File;

/**
 * A template that an extraction looks for: a folder of the extension's "templates" directory
 * holding the template files and the shape of the template ("shape.ovf"). The folder's name is
 * the name of the template.
 */
public final class TemplateDataSet {

    private final File templateDirectory;
    private final String shapeDataSetName;

    /**
     * @param templateDirectory the folder of the template
     * @param shapeDataSet      the dataset of the template's shape, read from the folder
     */
    public TemplateDataSet(File templateDirectory, I_DataSet shapeDataSet) {
        this.templateDirectory = templateDirectory;
        this.shapeDataSetName = (shapeDataSet == null) ? null : shapeDataSet.getDataSetName();
    }

    /**
     * @return the path of the template's folder, given to the detector
     */
    public String getTemplateDir() {
        return templateDirectory.getAbsolutePath();
    }

    /**
     * @return the name of the template (its folder's name)
     */
    public String getTemplateName() {
        return templateDirectory.getName();
    }

    /**
     * @return the name of the dataset of the template's shape, or null
     */
    public String getShapeDataSetName() {
        return shapeDataSetName;
    }

    @Override
    public String toString() {
        return getTemplateName();
    }
}
