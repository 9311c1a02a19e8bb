package com.torvibex.app.torvibex.tool.license_restrictions;

import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Files;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.image.ext.oif.OIFReader;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The file dialogs of the tools, and the check that the files they read carry a license type the
 * running product may open. Orbit files (ovt, ovf, opc, omi) record the license type of the
 * product that made them; a file of another restricted license type is refused with a warning.
 * A mapping resource directory is checked through its license-check files.
 */
public final class DataLicenseTypeRestrictions {

    private static final String LOG = "DataLicenseTypeRestrictions";

    private DataLicenseTypeRestrictions() {
    }

    // Checks.

    /**
     * May the running product open a file (or a mapping resource directory)? A refused file is
     * reported in a warning dialog.
     *
     * @param fileName the file or directory
     * @return true if it may be opened
     */
    public static boolean checkFileName(String fileName) {
        if (fileName == null || fileName.trim().length() == 0) {
            return false;
        }
        File file = new File(fileName.trim());
        if (file.isDirectory()) {
            // A mapping resource directory is checked through its license-check files.
            if (MoMaNames.omrFileExistsInDirectory(file.getPath())) {
                return com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions
                        .checkMappingDirectory(file);
            }
            return true;
        }
        String path = file.getPath();
        String extension = Files.getExtension(path).toLowerCase();
        if (!isLicensedFormat(extension) || !file.isFile()) {
            return true;
        }
        try {
            if (hasValidLicenseType(path, extension)) {
                return true;
            }
            Message.printError(LOG, "Restricted resource cannot be opened : " + path);
            Resources.showWarningDialogResource(getLicenseType(path, extension));
        } catch (Exception e) {
            // A file whose license type cannot be read is refused.
            Message.printError(LOG, e, "Error while checking the license type of '" + path + "'");
            Resources.showWarningDialogResource(-1);
        }
        return false;
    }

    /**
     * Keep the files that the running product may open; each refused file is reported.
     *
     * @param fileNames the files
     * @return the files that may be opened, in the same order
     */
    public static String[] checkFileNames(String[] fileNames) {
        ArrayList<String> kept = new ArrayList<String>();
        for (String fileName : fileNames) {
            if (checkFileName(fileName)) {
                kept.add(fileName);
            } else {
                Message.printWarning(LOG, "Discard restricted file '" + fileName + "'");
            }
        }
        return kept.toArray(new String[0]);
    }

    /** Do files of a format record a license type? */
    private static boolean isLicensedFormat(String extension) {
        return extension.equals("ovt") || extension.equals("ovf") || extension.equals("opc")
                || extension.equals("omi");
    }

    /** The license check of the format's own reader. */
    private static boolean hasValidLicenseType(String path, String extension) throws Exception {
        if (extension.equals("ovt")) {
            return OVTDataSet.hasValidLicenseType(path);
        }
        if (extension.equals("ovf")) {
            return OVFFile.hasValidLicenseType(path);
        }
        if (extension.equals("opc")) {
            return OPCFile.hasValidLicenseType(path);
        }
        return OIFReader.hasValidLicenseType(path);
    }

    /** The license type recorded in a file (-1 when it cannot be read). */
    private static int getLicenseType(String path, String extension) {
        try {
            if (extension.equals("ovt")) {
                return OVTDataSet.getLicenseType(path);
            }
            if (extension.equals("ovf")) {
                return OVFFile.getLicenseType(path);
            }
            if (extension.equals("opc")) {
                return OPCFile.getLicenseType(path);
            }
            return OIFReader.getLicenseType(path);
        } catch (Exception e) {
            Message.printError(LOG, e, "Error while reading the license type of '" + path + "'");
            return -1;
        }
    }

    /** The path if the running product may open it, else null. */
    private static String checked(String path) {
        return (path != null && checkFileName(path)) ? path : null;
    }

    // Dialogs.

    /**
     * Choose a file to read; a file the running product may not open is refused.
     *
     * @param title the title of the dialog (null for the default)
     * @param parent the component the dialog is shown over (may be null)
     * @param initial the file or directory shown first (null for the last location)
     * @param extensions the extensions accepted (null for all files)
     * @param descriptions the descriptions of the extensions
     * @return the path of the file, or null
     */
    public static String selectReadFile(String title, Component parent, String initial, String[] extensions,
            String[] descriptions) {
        return checked(FileSelection.selectReadFile(title, parent, initial, extensions, descriptions));
    }

    /**
     * Choose a file to read, optionally with an "all files" filter besides the filters of the
     * extensions; a file the running product may not open is refused.
     *
     * @param title the title of the dialog (null for the default)
     * @param parent the component the dialog is shown over (may be null)
     * @param initial the file or directory shown first (null for the last location)
     * @param extensions the extensions accepted
     * @param descriptions the descriptions of the extensions
     * @param allFiles also offer all files
     * @return the path of the file, or null
     */
    public static String selectReadFile(String title, Component parent, String initial, String[] extensions,
            String[] descriptions, boolean allFiles) {
        if (!allFiles) {
            return selectReadFile(title, parent, initial, extensions, descriptions);
        }
        JFileChooser chooser = createChooser(title, initial, createFilters(extensions, descriptions),
                JFileChooser.FILES_ONLY, true);
        if (chooser == null || chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        FileSelection.setLastLocation(file.getParentFile());
        return checked(file.getPath());
    }

    /**
     * Choose a data set to read among the formats that the drivers read, or among given
     * extensions; a data set the running product may not open is refused.
     *
     * @param title the title of the dialog (null for the default)
     * @param parent the component the dialog is shown over (may be null)
     * @param initial the file or directory shown first (null for the last location)
     * @param extensions the extensions accepted (null for the formats of the drivers)
     * @param descriptions the descriptions of the extensions
     * @return the path of the data set, or null
     */
    public static String selectReadDataset(String title, Component parent, String initial, String[] extensions,
            String[] descriptions) {
        if (extensions != null) {
            return selectReadFile(title, parent, initial, extensions, descriptions);
        }
        JFileChooser chooser = createChooser(title, initial, FileSelection.getFileFilters(),
                JFileChooser.FILES_ONLY, false);
        if (chooser == null || chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        FileSelection.setLastLocation(file.getParentFile());
        return checked(file.getPath());
    }

    /**
     * Choose an image to read among the formats of the image readers; an image the running
     * product may not open is refused.
     *
     * @param title the title of the dialog (null for the default)
     * @param parent the component the dialog is shown over (may be null)
     * @param initial the file or directory shown first (null for the last location)
     * @param multiResolution offer the multiresolution formats
     * @param singleResolution offer the other formats
     * @param extensions only these extensions (null for all)
     * @param excluded extensions left out (may be null)
     * @return the path of the image, or null
     */
    public static String selectReadImage(String title, Component parent, String initial, boolean multiResolution,
            boolean singleResolution, String[] extensions, String[] excluded) {
        FileFilter[] filters = FileSelection.getImageReadFilters(multiResolution, singleResolution, extensions,
                excluded);
        JFileChooser chooser = createChooser(title, initial, filters, JFileChooser.FILES_ONLY, false);
        if (chooser == null || chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        FileSelection.setLastLocation(file.getParentFile());
        return checked(file.getPath());
    }

    /**
     * Choose a directory while the files of some formats are shown; choosing a file chooses its
     * directory, and its extension (when it is one of the given ones) is put in the properties as
     * "file_extension". A directory the running product may not open is refused.
     *
     * @param title the title of the dialog (null for the default)
     * @param parent the component the dialog is shown over (may be null)
     * @param initial the directory shown first (null for the last location)
     * @param extensions the extensions of the files shown
     * @param descriptions the descriptions of the extensions
     * @param properties receives "file_extension" (may be null)
     * @return the path of the directory, or null
     */
    public static String selectReadDirectoryExt(String title, Component parent, String initial, String[] extensions,
            String[] descriptions, Properties properties) {
        JFileChooser chooser = createChooser(title, initial, createFilters(extensions, descriptions),
                JFileChooser.FILES_AND_DIRECTORIES, false);
        if (chooser == null || chooser.showDialog(parent,
                Settings.getLanguage("torvibex_tools.select.directory", "Select")) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File selected = chooser.getSelectedFile();
        File directory = selected.isDirectory() ? selected : selected.getParentFile();
        if (!selected.isDirectory() && properties != null && extensions != null) {
            String extension = Files.getExtension(selected.getName());
            for (String known : extensions) {
                if (known.equalsIgnoreCase(extension)) {
                    properties.put("file_extension", known);
                    break;
                }
            }
        }
        FileSelection.setLastLocation(directory);
        return checked(directory.getPath());
    }

    // Helpers.

    /** One filter for all extensions (when several), then one filter per extension. */
    private static FileFilter[] createFilters(String[] extensions, String[] descriptions) {
        if (extensions == null || extensions.length == 0) {
            return null;
        }
        ArrayList<FileFilter> filters = new ArrayList<FileFilter>();
        if (extensions.length > 1) {
            filters.add(new FileNameExtensionFilter(
                    Settings.getLanguage("uif.fileselection.all_supported", "All supported formats"), extensions));
        }
        for (int i = 0; i < extensions.length; i++) {
            String description = (descriptions != null && i < descriptions.length && descriptions[i] != null)
                    ? descriptions[i] : extensions[i].toUpperCase();
            filters.add(new FileNameExtensionFilter(description + " (*." + extensions[i] + ")", extensions[i]));
        }
        return filters.toArray(new FileFilter[0]);
    }

    /** A chooser at the initial path or the last location; null without screen. */
    private static JFileChooser createChooser(String title, String initial, FileFilter[] filters, int mode,
            boolean allFiles) {
        if (GraphicsEnvironment.isHeadless()) {
            Message.printWarning(LOG, "No display to choose a file");
            return null;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(mode);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        if (filters != null && filters.length > 0) {
            chooser.setAcceptAllFileFilterUsed(allFiles);
            for (FileFilter filter : filters) {
                chooser.addChoosableFileFilter(filter);
            }
            chooser.setFileFilter(filters[0]);
        }
        String start = (initial != null && initial.trim().length() > 0) ? initial : FileSelection.getLastLocation();
        if (start != null) {
            File file = new File(start);
            if (file.isDirectory()) {
                chooser.setCurrentDirectory(file);
            } else {
                if (file.getParentFile() != null) {
                    chooser.setCurrentDirectory(file.getParentFile());
                }
                if (mode != JFileChooser.DIRECTORIES_ONLY && file.isFile()) {
                    chooser.setSelectedFile(file);
                }
            }
        }
        return chooser;
    }
}
