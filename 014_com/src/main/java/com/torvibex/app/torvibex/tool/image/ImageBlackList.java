package com.torvibex.app.torvibex.tool.image;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Files;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The image formats that the image tools do not take as source, although an image reader reads
 * them: tile maps ("otm") stand for an online tile service, not for an image of a known size that
 * can be converted or optimized as a whole.
 */
public final class ImageBlackList {

    /** Extensions left out of the sources of the image tools. */
    private static final String[] EXCLUDED = {"otm"};

    private ImageBlackList() {
    }

    /**
     * Give the extensions left out of the sources of the image tools.
     *
     * @param additional further extensions to leave out (may be null)
     * @return the extensions (without dot)
     */
    public static String[] getImageBlackList(String[] additional) {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(EXCLUDED));
        if (additional != null) {
            for (String extension : additional) {
                if (extension != null && !list.contains(extension.toLowerCase())) {
                    list.add(extension.toLowerCase());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Is a dataset of a format left out of the image tools (and of exports of its content)?
     *
     * @param dataSet the dataset (may be null)
     * @return true for a dataset of such a format
     */
    public static boolean isImageBlackList(I_DataSet dataSet) {
        if (dataSet == null || dataSet.getDataSetName() == null) {
            return false;
        }
        String extension = Files.getExtension(dataSet.getDataSetName()).toLowerCase();
        return Arrays.asList(EXCLUDED).contains(extension);
    }
}
