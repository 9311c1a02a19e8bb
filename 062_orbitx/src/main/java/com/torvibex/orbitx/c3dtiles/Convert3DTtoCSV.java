package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbitx.c3dtiles.tools.MeshToPointCloud;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.Properties;

/**
 * Convert a 3D Tiles mesh into a .xyz point cloud.
 */
public final class Convert3DTtoCSV {

    private Convert3DTtoCSV() {
        // Static tools
    }

    /**
     * Convert 3DT into .xyz.
     *
     * @param fileName   Source file.
     * @param targetFile0 Target file (null for auto guess).
     * @param properties Properties.
     * @param monitor    ProgressMonitor.
     * @throws Exception while reading or writing files.
     */
    public static void convert3DTtoXYZ(String fileName, String targetFile0, Properties properties,
                                       ProgressMonitor monitor) throws Exception {
        if (properties == null) {
            properties = new Properties();
        }
        // Only the text "true", in any case, enables flipping; any other value means false.
        boolean textureFlipY = properties.getProperty("textureFlipY", "false").equalsIgnoreCase("true");
        // A pixelStep that is not an integer throws NumberFormatException and ends the conversion.
        int step = Integer.parseInt(properties.getProperty("pixelStep", "1"));
        String modeText = properties.getProperty("mode", "CENTER");

        // Sample modes: 1 = center, 2 = corner, 3 = pixel
        int intMode = 1;
        // Unrecognised mode text keeps mode 1 (center), but is still logged as given.
        if (modeText.equalsIgnoreCase("CENTER")) {
            intMode = 1;
        }
        if (modeText.equalsIgnoreCase("CORNER")) {
            intMode = 2;
        }
        if (modeText.equalsIgnoreCase("PIXEL")) {
            intMode = 3;
        }

        String targetFile = targetFile0;
        if (targetFile == null) {
            // A null target means the source path with its extension replaced by ".points.xyz".
            targetFile = FileSystem.replaceExtension(fileName, ".points.xyz");
        }

        Message.print("Convert3DTtoCSV", "Source mesh file '" + fileName + "'");
        Message.print("Convert3DTtoCSV", "Target text file '" + targetFile + "'");
        Message.print("Convert3DTtoCSV", "Texture FlipY? " + textureFlipY);
        Message.print("Convert3DTtoCSV", "Sample mode: '" + modeText + "' (" + intMode + ")");
        Message.print("Convert3DTtoCSV", "Sample pixelStep: " + step);

        MeshToPointCloud meshTool = new MeshToPointCloud(intMode, textureFlipY, targetFile, step);

        MeshProcessor3DT processor = new MeshProcessor3DT(fileName, meshTool, true);

        processor.process(monitor);
    }
}
