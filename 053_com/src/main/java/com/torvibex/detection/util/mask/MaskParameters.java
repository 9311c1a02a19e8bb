package com.torvibex.detection.util.mask;

import com.torvibex.detection.DetectionManager;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The masks of the photos.
 * <p>
 * A mask is an area dataset (".ovf", 2D, centered at (0, 0), in pixels) kept in a mask
 * location: a directory "masks_..." of the user data directory "mask_creator", seeded from the
 * program's "services/ext_.../masks_..." directories. Beside a mask are its legend, description
 * and parameter file (".ini", with the size of the photos it was drawn on).
 * <p>
 * An image mask is the mask as image (PNG, the mask area in its color, the rest transparent) for
 * photos of one size, kept in the user directory "&lt;extension&gt;/masks" of an extension, with a
 * settings file (the image path followed by ".ini") holding its color. The program may ship
 * image masks in "services/&lt;extension&gt;/masks".
 */
public final class MaskParameters {

    /** File extensions of the image masks that can be added */
    public static final String[] EXTENSIONS = {"png"};
    /** Descriptions of these file extensions */
    public static final String[] DESCRIPTIONS = {"Portable Network Graphics"};

    /** Files kept beside a mask, by extension */
    private static final String[] ASSOCIATED = {"olg", "ord", "osl", "ini"};
    /** Default color of a mask */
    private static final Color DEFAULT_COLOR = new Color(255, 255, 0);

    /** Registered listeners */
    private static final ArrayList<IMaskParametersListener> listeners = new ArrayList<IMaskParametersListener>();

    private MaskParameters() {
    }

    //------------------------------------------------------------------------//
    //  Listeners                                                             //
    //------------------------------------------------------------------------//

    /**
     * Add a listener; a listener already registered is not added twice.
     *
     * @param listener listener
     */
    public static void addMaskListener(IMaskParametersListener listener) {
        if (listener == null)
            return;
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Tell all listeners that the image masks of an extension have been changed.
     *
     * @param extensionName extension name
     */
    public static void fireMaskListeners(String extensionName) {
        ArrayList<IMaskParametersListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<IMaskParametersListener>(listeners);
        }
        for (IMaskParametersListener listener : copy)
            listener.changeMask(extensionName);
    }

    //------------------------------------------------------------------------//
    //  Mask locations                                                        //
    //------------------------------------------------------------------------//

    /**
     * Get the user directory of the mask locations.
     */
    private static File getUserDataPathDirectory() {
        File dir = new File(Settings.replaceMetaMappings("<USERDATAPATH>"), "mask_creator");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Seed the user directory with the mask locations shipped in the program's extension
     * directories; a location already there is kept.
     */
    public static void checkMasksDirectories() {
        try {
            File userDirectory = getUserDataPathDirectory();
            File[] services = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services")).listFiles();
            if (services == null)
                return;
            for (File service : services) {
                if (!service.isDirectory() || !service.getName().startsWith("ext_"))
                    continue;
                File[] subFiles = service.listFiles();
                for (File source : subFiles != null ? subFiles : new File[0]) {
                    if (!source.isDirectory() || !source.getName().startsWith("masks_"))
                        continue;
                    File target = new File(userDirectory, source.getName());
                    if (!target.exists()) {
                        Message.print("MaskParameters", "Copy mask location '" + source.getPath() + "' to '" + target.getPath() + "'");
                        target.mkdir();
                        Files.copyDirectory(source, target, true, null);
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while check masks directories.");
        }
    }

    /**
     * Get the mask locations of the user directory.
     *
     * @return directories "masks_..."
     */
    public static File[] getListMasksDirectories() {
        ArrayList<File> list = new ArrayList<File>();
        File[] files = getUserDataPathDirectory().listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory() && file.getName().startsWith("masks_"))
                list.add(file);
        }
        File[] result = list.toArray(new File[0]);
        Arrays.sort(result);
        return result;
    }

    /**
     * Read the settings of a mask location.
     */
    private static Properties getLocationSettings(File masksDirectory) {
        File settingsFile = new File(masksDirectory, "settings.ini");
        if (settingsFile.exists()) {
            Properties properties = Resources.getProperties(settingsFile.getPath());
            if (properties != null)
                return properties;
        }
        return new Properties();
    }

    /**
     * Get the display name of a mask location: its setting "DisplayName", else the directory
     * name without "masks_".
     *
     * @param masksDirectory mask location
     * @return display name
     */
    public static String getDisplayName(File masksDirectory) {
        String name = getLocationSettings(masksDirectory).getProperty("DisplayName");
        if (name != null && name.trim().length() > 0)
            return name;
        return masksDirectory.getName().replaceFirst("^masks_", "");
    }

    /**
     * Get the name of the extension of a mask location: its setting "ExtensionName", else the
     * directory name without "masks_".
     *
     * @param masksDirectory mask location
     * @return extension name
     */
    public static String getExtensionName(File masksDirectory) {
        String name = getLocationSettings(masksDirectory).getProperty("ExtensionName");
        if (name != null && name.trim().length() > 0)
            return name.trim();
        return masksDirectory.getName().replaceFirst("^masks_", "");
    }

    /**
     * Store the display name of a mask location; its other settings are kept. A blank name
     * leaves the stored one.
     *
     * @param masksDirectory mask location
     * @param displayName    display name
     */
    public static void saveSettings(File masksDirectory, String displayName) {
        Properties properties = getLocationSettings(masksDirectory);
        if (displayName != null && displayName.trim().length() > 0)
            properties.setProperty("DisplayName", displayName);
        Resources.setProperties(new File(masksDirectory, "settings.ini").getPath(), properties, "Mask Creator");
    }

    /**
     * Checks if a mask file is shipped in a program mask directory.
     *
     * @param programMaskPath program mask directory
     * @param fileName        mask file name
     * @return in program directory?
     */
    public static boolean isMaskInProgramDirectory(String programMaskPath, String fileName) {
        if (programMaskPath == null || fileName == null)
            return false;
        return new File(programMaskPath, fileName).exists();
    }

    //------------------------------------------------------------------------//
    //  Masks                                                                 //
    //------------------------------------------------------------------------//

    /**
     * Get the file of a mask in a mask location.
     *
     * @param masksDirectory mask location
     * @param name           mask name
     * @return mask file
     */
    public static File getMaskFile(File masksDirectory, String name) {
        return new File(masksDirectory, name + ".ovf");
    }

    /**
     * Get the name of a mask: the file name without ".ovf".
     *
     * @param maskFile mask file
     * @return name, or null when the file is no ".ovf" file
     */
    public static String getShortName(File maskFile) {
        String name = maskFile.getName();
        if (!name.endsWith(".ovf"))
            return null;
        return name.substring(0, name.length() - 4);
    }

    /**
     * Get the legend file of a mask.
     *
     * @param maskFile mask file
     * @return legend file (it may not exist)
     */
    public static File getOlgFile(File maskFile) {
        return new File(Files.replaceExtension(maskFile.getPath(), "olg"));
    }

    /**
     * Get a temporary file for the mask tools.
     *
     * @param fileName file name
     * @return file
     */
    public static File getTemporarilyFileName(String fileName) {
        return DetectionManager.getTemporarilyFileName(fileName);
    }

    /**
     * Rename the files kept beside a mask (after the mask itself was renamed).
     *
     * @param oldMaskFile former mask file
     * @param newName     new mask name
     */
    public static void renameAssociatedFiles(File oldMaskFile, String newName) {
        for (String extension : ASSOCIATED) {
            File file = new File(Files.replaceExtension(oldMaskFile.getPath(), extension));
            if (file.exists() && !file.renameTo(new File(oldMaskFile.getParentFile(), newName + "." + extension)))
                Message.printWarning("MaskParameters", "Can't rename " + file.getPath());
        }
    }

    /**
     * Delete the files kept beside a mask.
     *
     * @param maskFile mask file
     */
    public static void deleteAssociatedFiles(File maskFile) {
        for (String extension : ASSOCIATED) {
            File file = new File(Files.replaceExtension(maskFile.getPath(), extension));
            if (file.exists() && !file.delete())
                Message.printWarning("MaskParameters", "Can't delete " + file.getPath());
        }
    }

    /**
     * Copy the files kept beside a mask to another mask location, under another name.
     *
     * @param sourceMaskFile  mask file
     * @param targetDirectory target mask location
     * @param newName         target mask name
     */
    public static void copyAssociatedFiles(File sourceMaskFile, File targetDirectory, String newName) throws Exception {
        for (String extension : ASSOCIATED) {
            File file = new File(Files.replaceExtension(sourceMaskFile.getPath(), extension));
            if (file.exists())
                Files.copyFile(file, new File(targetDirectory, newName + "." + extension), null);
        }
    }

    /**
     * Copy the files kept beside a mask next to an exported copy of it.
     *
     * @param maskFile   mask file
     * @param targetFile exported mask file
     */
    public static void exportAssociatedFiles(File maskFile, File targetFile) throws Exception {
        for (String extension : ASSOCIATED) {
            File file = new File(Files.replaceExtension(maskFile.getPath(), extension));
            if (file.exists())
                Files.copyFile(file, new File(Files.replaceExtension(targetFile.getPath(), extension)), null);
        }
    }

    /**
     * Store the size of the photos a mask was drawn on, and the photo, in its parameter file.
     *
     * @param maskFile          mask file
     * @param imageSize         photo size
     * @param originalImageName photo name
     */
    public static void saveParameterFile(File maskFile, Dimension imageSize, String originalImageName) {
        File parameterFile = new File(Files.replaceExtension(maskFile.getPath(), "ini"));
        Properties properties = parameterFile.exists() ? Resources.getProperties(parameterFile.getPath()) : null;
        if (properties == null)
            properties = new Properties();
        if (imageSize != null) {
            properties.setProperty("Width", "" + imageSize.width);
            properties.setProperty("Height", "" + imageSize.height);
        }
        if (originalImageName != null)
            properties.setProperty("OriginalImage", originalImageName);
        Resources.setProperties(parameterFile.getPath(), properties, "Mask Creator");
    }

    /**
     * Read the size of the photos a mask was drawn on.
     *
     * @param maskFile mask file
     * @return size, or null when it is not known
     */
    public static Dimension readMaskDimension(File maskFile) {
        File parameterFile = new File(Files.replaceExtension(maskFile.getPath(), "ini"));
        if (!parameterFile.exists())
            return null;
        Properties properties = Resources.getProperties(parameterFile.getPath());
        if (properties == null)
            return null;
        int width = Numbers.getInteger(properties.getProperty("Width"), -1);
        int height = Numbers.getInteger(properties.getProperty("Height"), -1);
        if (width <= 0 || height <= 0)
            return null;
        return new Dimension(width, height);
    }

    /**
     * Check the structure of a mask: a model 1 with objects, of 2D areas.
     *
     * @param maskFile mask file
     * @return what is wrong, or null for a correct mask
     */
    public static String correctMask(File maskFile) {
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            String warning = null;
            try {
                I_DataSet dataSet = client.openDataSet(maskFile.getPath());
                Model model = dataSet.getModel(1L);
                if (model == null || model.getObjectCount() <= 0)
                    warning = "No model or no objects";
                else if (model.getDefinition().getSpatialObjectType() != 6)
                    warning = "No spatial area type";
                else if (!model.getDefinition().getCoordinateModel().same(CoordinateModel.CM_2D))
                    warning = "No 2D coordinate model";
                client.closeDataSet(maskFile.getPath());
            } finally {
                client.close();
            }
            return warning;
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while check mask.");
            return "Can't read the mask : " + e.getMessage();
        }
    }

    //------------------------------------------------------------------------//
    //  Photos                                                                //
    //------------------------------------------------------------------------//

    /**
     * Get the size of an image from its header.
     *
     * @param imageFile image file
     * @return width and height, or null when the image can't be read
     */
    public static Integer[] getWidthAndHeight(File imageFile) {
        try (ImageInputStream in = ImageIO.createImageInputStream(imageFile)) {
            if (in == null)
                return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext())
                return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new Integer[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while read size of " + imageFile.getPath());
            return null;
        }
    }

    /**
     * Get the photo name of a photo dataset: its file name without extension.
     *
     * @param originalImageDataSet photo dataset
     * @return name, or null
     */
    public static String getOriginalFileNameFromDataSet(I_DataSet originalImageDataSet) {
        if (originalImageDataSet == null)
            return null;
        return FileSystem.getName(originalImageDataSet.getDataSetName(), false);
    }

    /**
     * Get the photo size of a photo dataset.
     *
     * @param originalImageDataSet photo dataset
     * @return size, or null
     */
    public static Dimension getOriginalImageSizeFromDataSet(I_DataSet originalImageDataSet) {
        if (originalImageDataSet == null)
            return null;
        Integer[] size = getWidthAndHeight(new File(originalImageDataSet.getDataSetName()));
        return size == null ? null : new Dimension(size[0], size[1]);
    }

    //------------------------------------------------------------------------//
    //  Legends                                                               //
    //------------------------------------------------------------------------//

    /**
     * Replace (or add) a modifier of every setup of a legend.
     */
    private static void setModifier(Legend legend, String parameterName, Object value) {
        for (LegendSetup setup : legend.list()) {
            ParameterManager pm = setup.getRenderer().getParameterManager();
            if (pm.get(parameterName) == null)
                continue;
            ModifierSet modifiers = setup.getModifierSet();
            Modifier old = modifiers.find(parameterName, null);
            if (old != null)
                modifiers.remove(old);
            modifiers.add(Modifier.createModifier(pm, parameterName, value));
        }
    }

    /**
     * Give a mask dataset a new legend that fills its areas in a color.
     *
     * @param maskDataSet mask dataset
     * @param color       fill color
     */
    public static void setLegend(I_DataSet maskDataSet, Color color) {
        try {
            Legend legend = Legend.createDefault(maskDataSet.getDataSetDescription(), maskDataSet.getModelDefinitions());
            setModifier(legend, "Fill.Visibility", 1);
            setModifier(legend, "Fill.Color", color);
            maskDataSet.setLegend(legend);
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while set mask legend.");
        }
    }

    /**
     * Set the fill transparency of a legend.
     *
     * @param legend       legend, or null
     * @param transparency transparency (0 opaque to 1 invisible)
     */
    public static void setLegendTransparency(Legend legend, double transparency) {
        if (legend != null)
            setModifier(legend, "Fill.Transparency", transparency);
    }

    /**
     * Get the fill color of a legend (of its first setup that fills).
     *
     * @param legend       legend, or null
     * @param defaultColor color when there is none
     * @return color
     */
    public static Color getLegendColor(Legend legend, Color defaultColor) {
        if (legend == null)
            return defaultColor;
        for (LegendSetup setup : legend.list()) {
            ParameterDescription description = setup.getRenderer().getParameterManager().get("Fill.Color");
            if (description == null)
                continue;
            Object value = setup.getModifierSet().getDefaultValue(description);
            if (value instanceof Color)
                return (Color) value;
        }
        return defaultColor;
    }

    /**
     * Get the fill color of the legend of a dataset.
     *
     * @param dataSet      dataset, or null
     * @param defaultColor color when there is none
     * @return color
     */
    public static Color getLegendColor(I_DataSet dataSet, Color defaultColor) {
        if (dataSet == null)
            return defaultColor;
        try {
            return getLegendColor(dataSet.getLegend(), defaultColor);
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while get legend color.");
            return defaultColor;
        }
    }

    //------------------------------------------------------------------------//
    //  Image masks                                                           //
    //------------------------------------------------------------------------//

    /**
     * Get the program directory of the image masks of an extension.
     */
    private static File getProgramMaskDirectory(String extensionName) {
        return new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services"), extensionName + "/masks");
    }

    /**
     * Get the user directory of the image masks of an extension; it is created if needed.
     *
     * @param extensionName extension name
     * @return directory, or null for no extension
     */
    public static File getUserMaskDirectoryWithExtensionName(String extensionName) {
        if (extensionName == null)
            return null;
        File dir = new File(new File(Settings.replaceMetaMappings("<USERDATAPATH>"), extensionName), "masks");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Copy the image masks the program ships for an extension to its user directory; masks
     * already there are kept.
     *
     * @param extensionName extension name
     */
    public static void fillUserMaskDirectory(String extensionName) {
        File[] files = getProgramMaskDirectory(extensionName).listFiles();
        if (files == null)
            return;
        File userDirectory = getUserMaskDirectoryWithExtensionName(extensionName);
        for (File file : files) {
            File target = new File(userDirectory, file.getName());
            if (file.isFile() && !target.exists()) {
                try {
                    Files.copyFile(file, target, null);
                } catch (Exception e) {
                    Message.printError("MaskParameters", e, "Error while copy image mask " + file.getPath());
                }
            }
        }
    }

    /**
     * Get the settings file of an image mask.
     */
    private static File getSettingsFile(File imageMaskFile) {
        return new File(imageMaskFile.getPath() + ".ini");
    }

    /**
     * Get the image mask file of a mask in a directory.
     *
     * @param directory image mask directory
     * @param maskFile  mask file
     * @return image mask file (it may not exist)
     */
    public static File getImageMaskFile(File directory, File maskFile) {
        return new File(directory, getShortName(maskFile) + ".png");
    }

    /**
     * Get the color of an image mask from its settings file.
     *
     * @param imageMaskFile image mask file
     * @return color, or null when it is not known
     */
    public static Color getColorFromSettingsFile(File imageMaskFile) {
        File settingsFile = getSettingsFile(imageMaskFile);
        if (!settingsFile.exists())
            return null;
        Properties properties = Resources.getProperties(settingsFile.getPath());
        return properties == null ? null : Colors.parseColor(properties.getProperty("Color"), null);
    }

    /**
     * Checks if a file is an image mask file.
     */
    private static boolean isImageMaskFile(File file) {
        if (!file.isFile())
            return false;
        for (String extension : EXTENSIONS) {
            if (Files.hasExtension(file.getPath(), extension))
                return true;
        }
        return false;
    }

    /**
     * Get the image masks of an extension, with their size in their labels.
     *
     * @param extensionName extension name
     * @return image masks, sorted by file name
     */
    public static ArrayList<ImageMaskObject> getListWithImageMaskObjectsFromUserDirectory(String extensionName) {
        ArrayList<ImageMaskObject> list = new ArrayList<ImageMaskObject>();
        fillList(extensionName, list, null);
        return list;
    }

    /**
     * Fill a list with the image masks of an extension for photos of a size.
     *
     * @param extensionName   extension name
     * @param list            list to fill (cleared first)
     * @param imageDimensions photo width and height, or null for all image masks
     */
    public static void fillListWithImageMaskObjectsFromUserDirectory(String extensionName, ArrayList<ImageMaskObject> list,
                                                                     Integer[] imageDimensions) {
        list.clear();
        fillList(extensionName, list, imageDimensions);
    }

    /**
     * Add the image masks of an extension, of a size if one is given, to a list.
     */
    private static void fillList(String extensionName, ArrayList<ImageMaskObject> list, Integer[] imageDimensions) {
        File directory = getUserMaskDirectoryWithExtensionName(extensionName);
        if (directory == null)
            return;
        File[] files = directory.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        String programDirectory = getProgramMaskDirectory(extensionName).getPath();
        for (File file : files) {
            if (!isImageMaskFile(file))
                continue;
            Integer[] size = getWidthAndHeight(file);
            if (size == null)
                continue;
            if (imageDimensions != null && (!size[0].equals(imageDimensions[0]) || !size[1].equals(imageDimensions[1])))
                continue;
            String label = FileSystem.getName(file.getPath(), false) + " (" + size[0] + " x " + size[1] + ")";
            list.add(new ImageMaskObject(file, label, isMaskInProgramDirectory(programDirectory, file.getName())));
        }
    }

    /**
     * Copy an image mask (and its settings file) into the user directory of an extension.
     *
     * @param extensionName extension name
     * @param imagePath     image mask to add
     * @param newName       name in the directory (with extension), or null to keep its name
     * @return the added image mask file, or null on failure
     */
    public static File addNewImageMaskToUserDirectory(String extensionName, String imagePath, String newName) {
        try {
            File source = new File(imagePath);
            File target = new File(getUserMaskDirectoryWithExtensionName(extensionName),
                    newName != null ? newName : source.getName());
            Files.copyFile(source, target, null);
            if (getSettingsFile(source).exists())
                Files.copyFile(getSettingsFile(source), getSettingsFile(target), null);
            return target;
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while add image mask " + imagePath);
            return null;
        }
    }

    /**
     * Delete an image mask and its settings file.
     *
     * @param imageMaskFile image mask file
     * @return deleted?
     */
    public static boolean deleteImageMaskFile(File imageMaskFile) {
        File settingsFile = getSettingsFile(imageMaskFile);
        if (settingsFile.exists() && !settingsFile.delete())
            Message.printWarning("MaskParameters", "Can't delete " + settingsFile.getPath());
        return imageMaskFile.delete();
    }

    /**
     * Create the image mask of a mask, for the photo size it was drawn on, in the user directory
     * of an extension: its areas in the color of its legend (else yellow), the rest transparent.
     *
     * @param extensionName extension name
     * @param maskFile      mask file
     * @param imageName     name of the image mask (without extension)
     * @param title         title of the error dialog
     * @return the image mask file, or null on failure
     */
    public static File createImageMaskFile(String extensionName, File maskFile, String imageName, String title) {
        try {
            Dimension size = readMaskDimension(maskFile);
            if (size == null) {
                MessageDialog.showErrorDialog(null, Settings.getLanguage("mask_creator.dialog.no_size",
                        "The photo size of the mask is not known!"), title);
                return null;
            }

            /* Read the areas and the color of the mask. */
            ArrayList<SPath> areas = new ArrayList<SPath>();
            Color color;
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
                I_DataSet dataSet = client.openDataSet(maskFile.getPath());
                color = getLegendColor(dataSet, DEFAULT_COLOR);
                for (Model model : dataSet.getModels()) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        SpatialObject object = model.getObject(i).getSpatialObject();
                        if (object instanceof SpatialArea)
                            areas.add(((SpatialArea) object).getPath());
                    }
                }
                client.closeDataSet(maskFile.getPath());
            } finally {
                client.close();
            }

            /* Draw the areas, the center of the photo at (0, 0) and y up. */
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setTransform(new AffineTransform(1, 0, 0, -1, size.width / 2.0, size.height / 2.0));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
            for (SPath area : areas)
                g.fill(area);
            g.dispose();

            File target = new File(getUserMaskDirectoryWithExtensionName(extensionName), imageName + ".png");
            ImageIO.write(image, "png", target);
            Properties settings = new Properties();
            settings.setProperty("Color", Colors.toString(color));
            settings.setProperty("Mask", maskFile.getPath());
            Resources.setProperties(getSettingsFile(target).getPath(), settings, "Image Mask");
            Message.print("MaskParameters", "Created image mask " + target.getPath());
            return target;
        } catch (Exception e) {
            Message.printError("MaskParameters", e, "Error while create image mask.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("mask_creator.dialog.create_error",
                    "Error while create image mask!"), title);
            return null;
        }
    }
}
