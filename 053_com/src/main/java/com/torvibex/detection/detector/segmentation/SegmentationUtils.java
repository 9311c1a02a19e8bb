/*
 * Keeps a per-directory "segmentations.ini" file that maps each detector name to a numeric index
 * and a list of labels, and turns that index into the name of the segmentation raster stored next
 * to an image. Reads accept two layouts: a tree rooted at DETECTORS, or a flat properties file of
 * name=index pairs. loadOrCreateConfig appends an entry with the first unused index when a
 * detector is missing, then rewrites the whole file in the tree layout. Raster names are the image
 * name plus "_seg", then "_<index>" unless the index is -1, then ".png" or ".omi". The same suffix
 * rule both builds names and matches existing file names back to config entries.
 */
package com.torvibex.detection.detector.segmentation;

import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.detector.model.SegmentationLabel;
import com.torvibex.detection.insight.model.InsightLabel;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 *
 * Configuration files for segmentations.
 * 
 */
public final class SegmentationUtils {

    public static final int DEFAULT_BACKGROUND = 0;

    /**
     * The config file always has this fixed name and sits in the same directory as the images and
     * segmentation rasters it describes.
     */
    private static File getConfigFile(File segmentationDirectory) {
        return new File(segmentationDirectory, "segmentations.ini");
    }

    /**
     * Makes sure the target raster's directory has a config file. It returns true at once if one
     * already exists, so an existing target config is never overwritten. Otherwise it returns the
     * result of copying the config from the original image's directory, or false with a warning
     * when that directory has none.
     */
    public static boolean setSegmentationsConfigFile(File originalImageFile,
                                                     File targetSegmentationImageFile) throws Exception {

        /* If the configuration file does not exist into the segmentation folder,
           then we copy the corresponding configuration file from the original image folder. */

        File targetSegmentationDirectory = targetSegmentationImageFile.getParentFile();
        File targetConfigFile = getConfigFile(targetSegmentationDirectory);
        if (targetConfigFile.exists()) return true;

        File originalImageDirectory = originalImageFile.getParentFile();
        File originalConfigFile = getConfigFile(originalImageDirectory);

        if (originalConfigFile.exists()) {

            String originalConfigPath = originalConfigFile.getPath();
            String targetConfigPath = targetConfigFile.getPath();

            Message.print("SegmentationUtil", "Copy segmentations config file from " + originalConfigPath +
                    " to " + targetConfigPath);

            return FileSystem.copyFile(originalConfigPath, targetConfigPath);
        }

        Message.printWarning("SegmentationUtil", "No segmentations config file found next original file " +
                originalImageFile.getPath() + "!");

        return false; //no found
    }

    /**
     * Builds the part that follows the image name. For example, buildSuffix("3", "png") gives
     * "_seg_3.png" and buildSuffix(null, "omi") gives "_seg.omi". A null index is how the -1
     * (orbit) entry is named.
     */
    private static String buildSuffix(String index, String extension) {
        if (index == null) return "_seg" + "." + extension;
        else return "_seg" + "_" + index + "." + extension;
    }

    /**
     * The extension is taken from the name itself: "omi" if the name has that extension, otherwise
     * "png". An index of -1 selects the suffix with no index. For example, "a_seg_2.png" matches
     * index 2 but not index 12, because the "_seg_" prefix must come directly before the digits.
     */
    public static boolean hasSuffix(String name, int index) {
        String extension = "png";
        if (Files.hasExtension(name, "omi")) extension = "omi";
        String suffix;
        if (index == -1) suffix = buildSuffix(null, extension);
        else suffix = buildSuffix("" + index, extension);
        return name.endsWith(suffix);
    }

    /**
     * Joins the image name returned by FileSystem.getName (called with false) to the suffix. An
     * .omi image gets an .omi raster; any other image gets a .png raster. If getName yields "img"
     * and the index is "4", the file is "img_seg_4.png" in segmentationDirectory.
     */
    private static File buildSegmentationFile(File segmentationDirectory, File imageFile, String index) {
        String imageName = FileSystem.getName(imageFile.getPath(), false);
        String extension = "png";
        if (Files.hasExtension(imageFile.getPath(), "omi")) extension = "omi";
        String name = imageName + buildSuffix(index, extension);
        return new File(segmentationDirectory, name);
    }

    /**
     * Rewrites the entire file from the list, so the list must hold every entry, not only the
     * changed one. The tree is DETECTORS > DETECTOR{NAME, INDEX, LABELS > LABEL{ID, NAME}}, which
     * is the layout readConfigFile treats as V2. Any exception is logged and swallowed, so the
     * method returns normally whether or not the write succeeded.
     */
    private static void writeConfigFile(File configFile, ArrayList<SegmentationConfigObject> segmentationConfigs) {
        try {

            DataKey detectorsKey = new DataKey("DETECTORS", "");

            for (int i = 0; i < segmentationConfigs.size(); i++) {

                DataKey detNameKey = new DataKey("DETECTOR", "");

                SegmentationConfigObject segmentationConfigObj = segmentationConfigs.get(i);
                String detName = segmentationConfigObj.getDetectorName();

                DataKey detNameTagKey = new DataKey("NAME", detName);
                detNameKey.addChild(detNameTagKey);

                int index = segmentationConfigObj.getIndex();

                DataKey indexKey = new DataKey("INDEX", "" + index);
                detNameKey.addChild(indexKey);

                DataKey labelsKey = new DataKey("LABELS", "");

                ArrayList<SegmentationLabel> labels = segmentationConfigObj.getLabels();
                for (int j = 0; j < labels.size(); j++) {
                    SegmentationLabel label = labels.get(j);
                    DataKey labelKey = new DataKey("LABEL", "");
                    labelKey.addChild(new DataKey("ID", "" + label.getId()));
                    labelKey.addChild(new DataKey("NAME", label.getName()));
                    labelsKey.addChild(labelKey);
                }

                detNameKey.addChild(labelsKey);

                detectorsKey.addChild(detNameKey);
            }

            DataKeyStore.writeFile2(configFile.getPath(), "Segmentations", detectorsKey);

        } catch (final Exception e) {
            Message.printError("SegmentationUtil", e, "Errow while write segmentations config file");
        }
    }

    /**
     * Never returns null. A missing file, an empty root or an exception all yield the entries
     * collected so far, which may be none or only some. Malformed entries are logged or skipped
     * rather than aborting the read.
     */
    private static ArrayList<SegmentationConfigObject> readConfigFile(File configFile) {
        ArrayList<SegmentationConfigObject> output = new ArrayList<SegmentationConfigObject>();
        try {

            if (!configFile.exists()) return output;

            DataKey rootKey = DataKeyStore.readFile2(configFile.getPath());

            if (rootKey == null || rootKey.getChildCount() <= 0) return output; //unknown problem or empty file

            DataKey detFirstKey = rootKey.getChildAt(0);

            // The layout is chosen only by the name of the root's first child. Anything other than
            // DETECTORS is parsed again from scratch as a properties file.
            if (detFirstKey.getName().equals("DETECTORS")) {

                Message.print("SegmentationUtil", "Segmentation file V2");

                for (int i = 0; i < detFirstKey.getChildCount(); i++) {

                    DataKey detKey = detFirstKey.getChildAt(i);
                    DataKey detNameKey = detKey.getChild("NAME");
                    if (detNameKey == null || detNameKey.getValue() == null) {
                        Message.printError("SegmentationUtil", "No tag 'NAME' found!");
                        continue;
                    }

                    String detName = detNameKey.getValue();

                    DataKey indexKey = detKey.getChild("INDEX");
                    if (indexKey == null) {
                        Message.printError("SegmentationUtil", "No tag 'INDEX' found!");
                        continue;
                    }

                    // A missing or unparsable index becomes -1. A negative index is accepted only
                    // for the detector named "orbit", which is the indexless segmentation. An
                    // "orbit" entry with a valid index keeps that index.
                    int index = Numbers.getInteger(indexKey.getValue(), -1);
                    if (index < 0 && !detName.equals("orbit")) {
                        Message.printError("SegmentationUtil", "Wrong index '" + indexKey.getValue() + "'!");
                        continue;
                    }

                    SegmentationConfigObject segmentationConfigObj = new SegmentationConfigObject(index, detName);

                    DataKey labelsKey = detKey.getChild("LABELS");

                    // LABELS is optional. A label is skipped silently when its ID is missing or
                    // negative, or its NAME is missing, so a detector can end up with no labels.
                    for (int j = 0; labelsKey != null && j < labelsKey.getChildCount(); j++) {
                        DataKey labelKey = labelsKey.getChildAt(j);

                        DataKey labelIdKey = labelKey.getChild("ID");
                        if (labelIdKey == null) continue;
                        int labelId = Numbers.getInteger(labelIdKey.getValue(), -1);
                        if (labelId < 0) continue;

                        DataKey labelNameKey = labelKey.getChild("NAME");
                        if (labelNameKey == null || labelNameKey.getValue() == null) continue;

                        segmentationConfigObj.addLabel(labelId, labelNameKey.getValue());
                    }

                    output.add(segmentationConfigObj);
                }

            } else {

                Message.print("SegmentationUtil", "Segmentation file V1");

                // In the flat layout each key is a detector name and each value its index; this
                // layout carries no labels. Properties key order is hash-based, so the output
                // order need not follow the file order.
                Properties properties = Resources.getProperties(configFile.getPath());

                if (properties != null) {

                    Set<Object> keys = properties.keySet();

                    Iterator<Object> iterator = keys.iterator();

                    while (iterator.hasNext()) {

                        Object objKey = iterator.next();
                        String key = objKey.toString();

                        // The "orbit" key always maps to index -1, whatever value it has in the
                        // file.
                        if (key.equals("orbit")) {

                            output.add(new SegmentationConfigObject(-1, key));

                            continue;
                        }

                        // Turns the value into an index. A missing or non-numeric value gives -1,
                        // and the entry is then dropped with an error.
                        String value = properties.getProperty(key, null);

                        int index = Numbers.getInteger(value, -1);

                        if (index < 0) {
                            Message.printError("SegmentationUtil", "Wrong index '" + value + "'!");
                            continue;
                        }

                        SegmentationConfigObject segmentationConfigObj = new SegmentationConfigObject(index, key);

                        output.add(segmentationConfigObj);
                    }
                }
            }

        } catch (final Exception e) {
            Message.printError("SegmentationUtil", e, "Errow while read segmentations config file");
        }
        return output;
    }

    /**
     * A null list does nothing, so callers may pass labels through without checking.
     */
    private static void addLabels(SegmentationConfigObject segmentationConfigObject,
                                  ArrayList<InsightLabel> labels) {

        if (labels == null) return;

        for (int i = 0; i < labels.size(); i++) {

            InsightLabel label = labels.get(i);

            segmentationConfigObject.addLabel(label.getId(), label.getName());
        }
    }

    /**
     * Reads the config and looks for the entry for detectorName. A null name stands for the orbit
     * segmentation and matches the first entry with index -1; any other name needs an exact name
     * match. If the entry is found and labels are given, the labels are added and the file is
     * rewritten. If it is not found, a new entry is appended and the file is always written. The
     * returned list includes the appended entry, so callers can resolve the detector right away.
     */
    private static ArrayList<SegmentationConfigObject> loadOrCreateConfig(File segmentationDirectory, String detectorName,
                                                                          ArrayList<InsightLabel> labels) {
        boolean found = false;

        File configFile = getConfigFile(segmentationDirectory);

        ArrayList<SegmentationConfigObject> segmentationConfigObjList = readConfigFile(configFile);

        for (int i = 0; i < segmentationConfigObjList.size(); i++) {

            SegmentationConfigObject segmentationConfigObj = segmentationConfigObjList.get(i);
            int index = segmentationConfigObj.getIndex();

            // A null name matches by index rather than by the name "orbit", so a V1 "orbit" entry
            // and a created one are both found.
            if (detectorName == null && index == -1) { //detectorName == null (orbit segmentation)
                found = true;
                if (labels != null) {
                    addLabels(segmentationConfigObj, labels);
                    writeConfigFile(configFile, segmentationConfigObjList);  //update file!
                }
                break;
            }

            if (detectorName != null &&
                    detectorName.equals(segmentationConfigObj.getDetectorName())) {

                found = true;
                if (labels != null) {
                    addLabels(segmentationConfigObj, labels);
                    writeConfigFile(configFile, segmentationConfigObjList);  //update file!
                }
                break;
            }
        }

        if (!found) {
            if (detectorName != null) {

                // Linear search for the smallest index not yet used, ignoring -1 entries. With
                // existing indexes 0, 1 and 3, index 0 is taken, 1 is taken and 2 is free, so the
                // new detector gets 2.
                int index = 0;

                // look for the first free index
                for (; ; ) {

                    boolean foundIndex = false;
                    for (int i = 0; i < segmentationConfigObjList.size(); i++) {

                        SegmentationConfigObject segmentationConfigObj = segmentationConfigObjList.get(i);
                        int indexObj = segmentationConfigObj.getIndex();

                        if (indexObj != -1 && indexObj == index) {
                            foundIndex = true;
                            break;
                        }
                    }

                    if (!foundIndex) {
                        SegmentationConfigObject obj = new SegmentationConfigObject(index, detectorName);
                        addLabels(obj, labels);
                        segmentationConfigObjList.add(obj); //add
                        break; //loop
                    }

                    index++;
                }

            } else {
                // A missing orbit entry is created under the name "orbit" with index -1, which
                // matches how both read layouts represent it.
                SegmentationConfigObject obj = new SegmentationConfigObject(-1,
                        "orbit"); //append default
                addLabels(obj, labels);
                segmentationConfigObjList.add(obj);//add
            }

            // Written even when labels is null, so a newly assigned index is stored before any
            // raster is named after it.
            writeConfigFile(configFile, segmentationConfigObjList);  //update file!
        }

        return segmentationConfigObjList;
    }

    //****************************** PUBLIC METHODS *******************************************************************/

    /**
     * Returns the file that corresponds to the segmented image (raster) from a detector name.
     *
     * @param detectorName  The detector name to find out corresponding configuration.
     *                      Special {@code null} name refers to orbit segmentation detector name.
     * @param originalImage The file that corresponds to the original image to segment.
     * @param labels        The correct labels list to use from segmentation. Can be used to update segmentation
     *                      configuration file.
     * @return The file where segmentation result must be stored or null if detectorName is not found.
     */
    public static File getTargetSegmentationFile(String detectorName, File originalImage, ArrayList<InsightLabel> labels) {

        // The raster is placed beside the original image, and its config is looked up and created
        // in that same directory.
        File segmentationDirectory = originalImage.getParentFile();

        // This call may create or update the config file on disk.
        ArrayList<SegmentationConfigObject> segmentationConfigObjList = loadOrCreateConfig(segmentationDirectory, detectorName, labels);

        for (int i = 0; i < segmentationConfigObjList.size(); i++) {

            SegmentationConfigObject segmentationConfigObj = segmentationConfigObjList.get(i);
            int index = segmentationConfigObj.getIndex();

            if (detectorName == null && index == -1) { //detectorName == null (orbit segmentation)
                return buildSegmentationFile(segmentationDirectory, originalImage, null);
            }

            if (detectorName != null &&
                    detectorName.equals(segmentationConfigObj.getDetectorName())) {
                return buildSegmentationFile(segmentationDirectory, originalImage, "" + index);
            }
        }

        return null;
    }

    /**
     * Returns the file that corresponds to the segmented image (raster) from a segmentation configuration.
     *
     * @param segmentationConfigObject The segmentation configuration object.
     * @param originalImage            The file that corresponds to the original image to segment.
     * @return The file where segmentation result must be stored.
     */
    public static File getSegmentationFile(SegmentationConfigObject segmentationConfigObject, File originalImage) {

        // Does not touch the config file; the path depends only on the entry's index and the
        // image. Index -1 gives the indexless name.
        File segmentationDirectory = originalImage.getParentFile();

        int index = segmentationConfigObject.getIndex();

        if (index == -1) {
            return buildSegmentationFile(segmentationDirectory, originalImage, null);
        }

        return buildSegmentationFile(segmentationDirectory, originalImage, "" + index);
    }

    /**
     * Returns the existing segmentation files associated to a original image file.
     *
     * @param originalImagePath The original image path.
     * @param configFiles       A list of segmentations config files. Can be used to manage segmentation files.
     * @return The list of segmentation files.
     */
    public static ArrayList<File> getSegmentationFilesNextImageFile(String originalImagePath, ArrayList<String> configFiles) {

        // Returns only rasters that exist on disk, in config-entry order. A missing config gives
        // an empty list and leaves configFiles unchanged.
        ArrayList<File> output = new ArrayList<File>();

        File originalImageFile = new File(originalImagePath);

        File segmentationDirectory = originalImageFile.getParentFile();

        File configFile = getConfigFile(segmentationDirectory);

        if (configFile.exists()) {

            if (configFiles != null) {
                // Gathers each visited config path once, so callers can later pass the list to
                // getSegmentationConfigObjects.
                if (!configFiles.contains(configFile.getPath())) configFiles.add(configFile.getPath());
            }

            ArrayList<SegmentationConfigObject> segmentationConfigObjList = readConfigFile(configFile);

            for (int i = 0; i < segmentationConfigObjList.size(); i++) {

                SegmentationConfigObject segmentationConfigObj = segmentationConfigObjList.get(i);

                int index = segmentationConfigObj.getIndex();

                if (index == -1) { //orbit segmentation

                    File file = buildSegmentationFile(segmentationDirectory, originalImageFile, null);

                    if (file.exists()) output.add(file);

                    continue;
                }

                File file = buildSegmentationFile(segmentationDirectory, originalImageFile, "" + index);

                if (file.exists()) output.add(file);
            }
        }

        return output;
    }

    public static ArrayList<String> getSegmentationSuffixes(File directory, boolean isPngFile, ArrayList<String> configFiles) {
        ArrayList<String> output = new ArrayList<String>();

        // Here the extension comes from the isPngFile flag rather than from a file name.
        String extension = "png";
        if (!isPngFile) extension = "omi";

        File configFile = getConfigFile(directory);

        if (configFile.exists()) {

            if (configFiles != null) {
                if (!configFiles.contains(configFile.getPath())) configFiles.add(configFile.getPath());
            }

            ArrayList<SegmentationConfigObject> segmentationConfigObjList = readConfigFile(configFile);

            for (int i = 0; i < segmentationConfigObjList.size(); i++) {

                SegmentationConfigObject segmentationConfigObj = segmentationConfigObjList.get(i);

                int index = segmentationConfigObj.getIndex();

                if (index == -1) { //orbit segmentation

                    output.add(buildSuffix(null, extension));

                    continue;
                }

                // One suffix per config entry; these are the same strings that hasSuffix and
                // findSegmentationConfigObject compare against.
                output.add(buildSuffix("" + index, extension));
            }
        }

        return output;
    }

    public static ArrayList<SegmentationConfigObject> getSegmentationConfigObjects(String configFile) {
        ArrayList<SegmentationConfigObject> output = readConfigFile(new File(configFile));
        return output;
    }

    /**
     * Concatenates the entries of all files without merging, so a detector configured in several
     * directories appears once per file.
     */
    public static ArrayList<SegmentationConfigObject> getSegmentationConfigObjects(ArrayList<String> configFiles) {
        ArrayList<SegmentationConfigObject> output = new ArrayList<SegmentationConfigObject>();
        for (int i = 0; i < configFiles.size(); i++) {
            String configFile = configFiles.get(i);
            ArrayList<SegmentationConfigObject> list = getSegmentationConfigObjects(configFile);
            output.addAll(list);
        }
        return output;
    }

    /**
     * Returns the first entry whose suffix ends filePath, or null. The extension is inferred from
     * filePath. For example, ".../img_seg_2.omi" matches an entry with index 2, and
     * ".../img_seg.png" matches the -1 entry. When the list comes from several config files, the
     * earliest matching entry wins.
     */
    public static SegmentationConfigObject findSegmentationConfigObject(String filePath,
                                                                        ArrayList<SegmentationConfigObject> segmentationConfigObjects) {
        String extension = "png";
        if (Files.hasExtension(filePath, "omi")) extension = "omi";
        for (int i = 0; i < segmentationConfigObjects.size(); i++) {
            SegmentationConfigObject segmentationConfigObject = segmentationConfigObjects.get(i);
            int index = segmentationConfigObject.getIndex();
            String suffix;
            if (index == -1) suffix = buildSuffix(null, extension);
            else suffix = buildSuffix("" + index, extension);
            if (filePath.endsWith(suffix)) return segmentationConfigObject;
        }
        return null;
    }

    /**
     * Unlike getTargetSegmentationFile, this never creates the config file; it returns an empty
     * list when none exists.
     */
    public static ArrayList<SegmentationConfigObject> getSegmentationConfigObjects(File originalImage) {
        File directory = originalImage.getParentFile();
        File configFile = getConfigFile(directory);
        if (configFile.exists()) {
            return readConfigFile(configFile);
        } else {
            return new ArrayList<SegmentationConfigObject>();
        }
    }

}
