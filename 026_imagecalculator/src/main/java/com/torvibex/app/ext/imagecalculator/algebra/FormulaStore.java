package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;

import java.io.File;

/**
 * Utility class for writing a formula to and loading it from a file
 */
public class FormulaStore {

    /**
     * Static method for writing formula to file
     */
    static boolean write(XMLDataFile file, Formula formula) {
        DataKey root = file.getDataKey();
        // When there is no root, nothing is written and false is returned.
        if (root == null) {
            return false;
        }

        // Existing Formula children are removed first, so the file holds exactly one formula after
        // each write.
        root.removeChildren(root.getChildren("Formula"));
        DataKey formulaKey = new DataKey("Formula", "");
        root.addChild(formulaKey);

        // Write Expression and Images
        DataKey expression = new DataKey("Expression", formula.getExpression());
        formulaKey.addChild(expression);

        DataKey images = new DataKey("Images", "");
        for (String image : formula.getImageNames()) {
            DataKey imageKey = new DataKey("Image", "");
            imageKey.addChild(new DataKey("Name", image));
            String imagePath = formula.getImageFile(image);
            if (imagePath != null) {
                // An empty path is written as null, the same normalisation Formula.mapImage
                // applies.
                imagePath = imagePath.equals("") ? null : imagePath;
            }
            imageKey.addChild(new DataKey("File", imagePath));
            images.addChild(imageKey);
        }
        formulaKey.addChild(images);

        // Write target image
        if (formula.getTargetImage() != null) {
            // Only written when a target is set. On read, a missing key leaves the formula's
            // target unchanged.
            formulaKey.addChild(new DataKey("TargetImage", formula.getTargetImage()));
        }

        return true;
    }

    /**
     * Static method for loading a formula from a file
     */
    static boolean read(XMLDataFile file, Formula formula) {
        // A file that could not be read is null and holds no formula.
        DataKey root = file == null ? null : file.getDataKey();
        if (root == null) {
            return false;
        }
        DataKey formulaKey = root.getChild("Formula");
        if (formulaKey == null) {
            return false;
        }

        // Read expression and image files
        String expression = formulaKey.getChildValue("Expression", "");
        DataKey images = formulaKey.getChild("Images");
        // setExpression below rebuilds the name list. Mapped files whose names are absent from the
        // expression stay in the map but are not returned by getImageFiles.
        for (DataKey imageKey: images.getChildren("Image")) {
            String image = imageKey.getChildValue("Name", "");
            String filePath = imageKey.getChildValue("File", "");
            // An empty File value becomes null, so an unmapped image reads back as unmapped.
            filePath = filePath.equals("") ? null : filePath;
            formula.mapImage(image, filePath);
        }

        // Parse image from expression
        formula.setExpression(expression);

        // Read target image
        DataKey targetImageKey = formulaKey.getChild("TargetImage");
        if (targetImageKey != null) {
            formula.setTargetImage(targetImageKey.getValue());
        }
        // The name is the last path element returned by file.getPath() with its extension trimmed, e.g.
        // "ndvi.xml" gives "ndvi".
        formula.setName(Files.trimExtension(new File(file.getPath()).getName()));

        return true;
    }

}
