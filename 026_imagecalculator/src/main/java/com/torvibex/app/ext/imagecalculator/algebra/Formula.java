package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.app.ext.imagecalculator.util.SourceImageUtil;
import com.torvibex.tool.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Formula in the image calculator. Holds the formula expression together and
 * the images.
 */
public class Formula {

    // ------------------------------------------------------- Instance Variables

    private String name;
    private String expression;
    /**
     * Image names in order of first appearance, with no band suffix and no duplicates. The
     * position of a name gives the N in [ImageN].
     */
    private List<String> imageNames = new ArrayList<String>();
    /**
     * Keys are band-stripped image names. A null value means no file is mapped, and empty paths
     * are stored as null.
     */
    private Map<String, String> imageFiles = new HashMap<String, String>();
    /**
     * Keys are band-stripped image names. An image without an entry has no properties.
     */
    private Map<String, Properties> imageProperties = new HashMap<String, Properties>();
    private String targetImage;

    // --------------------------------------------------------------- Constructor

    /**
     * Initialize the object and the formula expression.
     */
    public Formula(String expression) {
        setExpression(expression);
    }

    // ---------------------------------------------------------- Public Methods

    /**
     * Map the given image name to its absolute location.
     * @param image Image name - any band extension is stripped
     */
    public void mapImage(String image, String absolutePath) {
        // Storing "" as null lets callers test only for null. Mapping the same image again
        // replaces the earlier path.
        if( absolutePath != null && absolutePath.equals("")) {
            absolutePath = null;
        }
        imageFiles.put(stripBand(image), absolutePath);
    }

    public void setExpression(String expression) {
        this.expression = expression;
        // Extract all the images from the expression
        imageNames.clear();
        // The reluctant match makes each bracket pair its own match. "[a]+[b:1]" yields "a" and
        // "b:1", not one span "a]+[b:1".
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(this.expression);
        while (matcher.find()) {
            // Drops the surrounding brackets, so this equals the captured group.
            String match = this.expression.substring(matcher.start() + 1, matcher.end() - 1);
            // Eliminate any band specification
            String imageName = stripBand(match);
            // Don't insert a value twice. Everthing else is ok here
            if (!imageNames.contains(imageName)) {
                imageNames.add(imageName);
            }
        }
    }

    /**
     * Get the expression as given by the user.
     */
    public String getExpression() {
        return expression;
    }

    /**
     * Get the expression with the image names in a cleaned up manner. This is useful when a formula has to be
     * written as an abstract expression using local variables such as [Image0], etc.
     */
    public String getIteratedExpression() {
        // Example: if ndvi's bands are {"red","nir"}, then "[dem]*[ndvi:nir]" becomes
        // "[Image0]*[Image1:1]". A band name not in the list stays unchanged.
        String iterated = expression;
        int index = 0;

        for (String name : imageNames) {
            iterated = iterated.replace("[" + name + "]", "[Image" + index + "]");
            String[] imageBands = SourceImageUtil.getImageBands(getImageFile(name));
            // With no band list, only the plain [name] form is rewritten, and band-qualified
            // references keep the original name.
            if (imageBands != null) {
                // Check whether any band specification was given to the image. If yes,
                // replace that.
                for (int band=0; band<imageBands.length; band++) {
                    iterated = iterated.replace("[" + name + ":" + imageBands[band] + "]", "[Image" + index + ":" + band + "]");
                }
            }
            index++;
        }
        return iterated;
    }

    public List<String> getImageNames() {
        // A read-only view. The list changes only through setExpression.
        return Collections.unmodifiableList(imageNames);
    }

    public List<String> getImageFiles() {
        // One entry per image name, in getImageNames order, with null where no file is mapped.
        List<String> files = new ArrayList<String>();
        for (String name : imageNames) {
            files.add(imageFiles.get(stripBand(name)));
        }
        return Collections.unmodifiableList(files);
    }

    public String getImageFile(String imageName) {
        return imageFiles.get(stripBand(imageName));
    }

    public Properties getImageProperties(String imageName) {
        return imageProperties.get(stripBand(imageName));
    }

    /**
     * Return the given name without any band specification, i.e. the part
     * before the first ':'.
     */
    public static String stripBand(String fileName) {
        if (fileName.indexOf(":") != -1) {
            // We were given string in the form name:band
            fileName = Strings.split(fileName, ":")[0];
        }
        return fileName;
    }

    /**
     * Get the band for the given path - using the standard band syntax.
     */
    public static String getBand(String fileName) {
        // For example, "dem:2" gives "2". Null when no band is given.
        if (fileName.indexOf(":") != -1) {
            // We were given string in the form name:band
            return Strings.split(fileName, ":")[1];
        }
        return null;
    }

    public String getTargetImage() {
        return targetImage;
    }

    public void setTargetImage(String path) {
        this.targetImage = path;
    }

    public String getTargetImageName() {
        // Only the last path element is returned, e.g. "/out/result.tif" gives "result.tif".
        return targetImage == null ? null : new File(targetImage).getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
