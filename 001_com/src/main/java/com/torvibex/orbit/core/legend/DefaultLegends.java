/*
 * Supplies the standard legend file locations and copies a legend, and optionally its symbol
 * library, next to a data file. Each getter resolves a fixed path string through
 * Settings.replaceMetaMappings. setLegend copies into place only what is missing at the
 * destination and leaves existing files untouched. copyDefaultLegend picks a template by the
 * model's spatial object type, copies it to the destination, fills in its placeholders and reads
 * the result back as a Legend.
 */
package com.torvibex.orbit.core.legend;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

public final class DefaultLegends {
    /**
     * Each getter resolves its path through Settings.replaceMetaMappings on every call, so the
     * result follows the current settings rather than a cached value.
     */
    public static String getDataSetAreasLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/dataset_areas.olg");
    }

    public static String getDataSetLinesLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/dataset_lines.olg");
    }

    public static String getDataSetPointsLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/dataset_points.olg");
    }

    public static String getPointCloudLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/point_cloud.olg");
    }

    public static String getDensityLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/density.olg");
    }

    public static String getPathLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/path.olg");
    }

    public static String getFenceLegend() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/fence.olg");
    }

    /**
     * Copies the source legend, and optionally its symbol library, next to the given file
     * when they are not present there yet.
     */
    public static void setLegend(File file, String sourceLegendPath, boolean checkOsl) throws Exception {
        // A null source means there is no legend to provide, so nothing is copied and no symbol
        // library is checked.
        if (sourceLegendPath == null)
            return;

        // The destination legend shares the data file's path and gets the olg extension, so it
        // sits beside the data file.
        String legendPath = Files.replaceExtension(file.getPath(), "olg");
        File destLegendFile = new File(legendPath);

        // An existing destination legend is never overwritten, and a missing source legend is
        // skipped without error.
        if (!destLegendFile.exists()) {
            File sourceLegendFile = new File(sourceLegendPath);
            if (sourceLegendFile.exists()) {
                Message.print("DefaultLegends", "Copy legend '" + sourceLegendPath + "' to '" + legendPath + "'");
                Files.copyFile(sourceLegendFile, destLegendFile, null);

                Message.print("DefaultLegends", "Check osl file? " + checkOsl);
                // The symbol-library check runs only on a legend copied by this call, so it reads
                // the freshly copied file instead of an older one.
                if (checkOsl) {
                    Legend legend = LegendStore.readLegend(destLegendFile.getPath());
                    SymbolLibraryManager.checkOslFile(destLegendFile.getPath(), legend);
                }
            }
        }
        // This block runs even when the legend was already present, so a destination that lacks
        // only its osl file still gets one.
        if (checkOsl) {
            String oslPath = Files.replaceExtension(file.getPath(), "osl");
            File destOslFile = new File(oslPath);

            if (!destOslFile.exists()) {
                // The source symbol library is looked for beside the source legend, under the same
                // path with the osl extension.
                String oslPp = Files.replaceExtension(sourceLegendPath, "osl");
                File sourceOslFile = new File(oslPp);
                if (sourceOslFile.exists()) {
                    Message.print("DefaultLegends", "Copy symbol-library '" + oslPp + "' to '" + oslPath + "'");
                    Files.copyFile(sourceOslFile, destOslFile, null);
                }
                else {
                    // When no source osl file exists, the copied legend is read and passed to
                    // SymbolLibraryManager.checkOslFile instead.
                    Message.print("DefaultLegends", "Check symbol-library file '" + legendPath + "'");
                    Legend legend = LegendStore.readLegend(destLegendFile.getPath());
                    SymbolLibraryManager.checkOslFile(destLegendFile.getPath(), legend);
                }
            }
        }
    }

    public static Legend copyDefaultLegend(ModelDefinition modelDefinition, String sourceLegendDirPath, String destPath,
                                           String symbolName, String symbolLibraryPath, String fillColor,
                                           String outlineColor) {
        // A null model definition or destination gives a null result without touching any file.
        if (modelDefinition == null)
            return null;
        if (destPath == null)
            return null;

        try {
            String legendPath = sourceLegendDirPath;
            if (legendPath == null) {
                legendPath = Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend");
            }

            String sourceLegendFileName = null;
            // Only types 1, 5 and 6 have templates: dataset_points.olg, dataset_lines.olg and
            // dataset_areas.olg. Any other type returns null before anything is copied.
            if (modelDefinition.getSpatialObjectType() == 1)
                sourceLegendFileName = "dataset_points.olg";
            else if (modelDefinition.getSpatialObjectType() == 5)
                sourceLegendFileName = "dataset_lines.olg";
            else if (modelDefinition.getSpatialObjectType() == 6)
                sourceLegendFileName = "dataset_areas.olg";

            if (sourceLegendFileName == null)
                return null;
            File sourceLegendFile = new File(legendPath, sourceLegendFileName);
            if (!sourceLegendFile.exists())
                return null;

            // The template is copied to destPath with the olg extension, replacing its extension
            // in the same way setLegend does.
            String destLegendPath = Files.replaceExtension(destPath, "olg");
            File destLegendFile = new File(destLegendPath);
            Message.print("DefaultLegends", "Copy legend file '" + sourceLegendFile.getAbsolutePath() + "' to '" +
                    destLegendFile.getAbsolutePath() + "'");
            Files.copyFile(sourceLegendFile, destLegendFile, null);

            // Each placeholder is rewritten in the copied file, never in the template. A null
            // argument leaves its bracketed placeholder in the file as written.
            if (symbolName != null)
                Files.searchAndReplace(destLegendPath, "[Symbol.Name]", symbolName);
            if (fillColor != null)
                Files.searchAndReplace(destLegendPath, "[Fill.Color]", fillColor);
            if (outlineColor != null)
                Files.searchAndReplace(destLegendPath, "[Outline.Color]", outlineColor);
            if (symbolLibraryPath != null)
                Files.searchAndReplace(destLegendPath, "[Symbol.Library]", symbolLibraryPath);
            // The legend is read back from the edited copy, so the returned object carries the
            // substituted values.
            return LegendStore.readLegend(destLegendPath);
        }
        catch (Exception e) {
            // Any failure while copying, editing or reading is logged and turned into a null
            // result, so callers get no exception from this method.
            Message.printError("DefaultLegends", e, "Error while copy default legend.");
            return null;
        }
    }

    private DefaultLegends() {
    }
}
