package com.torvibex.app.ext.contour_lines.legend;

import com.torvibex.app.ext.contour_lines.datatype.ContourLinesDataType;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;

/**
 * The legend of the contour lines: the extension's legend template, written beside the contour
 * lines dataset of a project with its attribute placeholder set.
 */
public final class ContourLegend {

    /** The placeholder of the attribute in the template (as the default legends have theirs). */
    public static final String ATTRIBUTE_PLACEHOLDER = "[Attribute.Name]";

    private ContourLegend() {
    }

    /**
     * Write the legend of a project's contour lines (".olg" beside their dataset).
     *
     * @param dataType the project
     * @param template the legend template of the extension
     * @param attributeName the attribute of the lines the legend shows (the height)
     * @return the legend written, or null when the template is missing or cannot be read
     */
    public static Legend create(ContourLinesDataType dataType, File template, String attributeName) {
        if (template == null || !template.isFile()) {
            Message.print("ContourLegend", "No legend template '" + template + "': the contour lines keep the default legend");
            return null;
        }
        try {
            /* Step: the template copied beside the dataset, its attribute set. */
            File legendFile = new File(Files.replaceExtension(dataType.getOutputOVFLocation(), "olg"));
            Files.copyFile(template, legendFile, null);
            Files.searchAndReplace(legendFile.getPath(), ATTRIBUTE_PLACEHOLDER, attributeName);
            Legend legend = LegendStore.readLegend(legendFile.getPath());
            Message.print("ContourLegend", "Contour legend '" + legendFile.getPath() + "' on attribute '" + attributeName + "'");
            return legend;
        } catch (Exception e) {
            Message.printError("ContourLegend", e, "Error while create the contour legend");
            return null;
        }
    }
}
