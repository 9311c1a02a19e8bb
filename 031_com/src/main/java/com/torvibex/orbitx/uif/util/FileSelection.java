package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The file dialogs of the application: choose files or directories to read or write, with
 * filters by extension. The directory of the last choice is remembered and offered next time.
 * <p>
 * Extensions are given without dot ("ovf"; "*.ovf" and ".ovf" are accepted too). Descriptions
 * are given one per extension, or one for all extensions, or not at all (the known description
 * of each extension is used then). Each dialog returns the path chosen, or null if cancelled.
 */
public final class FileSelection {

	/** Key of the write options for the overwrite choice. */
	private static final String OVERWRITE = "overwrite";

	/** The directory of the last choice (null before any). */
	private static String lastLocation = null;

	private FileSelection() {
	}

	// Last location.

	/**
	 * @return the directory of the last choice, or null
	 */
	public static String getLastLocation() {
		return lastLocation;
	}

	/**
	 * @param location the directory offered next (a file stands for its directory)
	 */
	public static void setLastLocation(File location) {
		if (location == null) {
			return;
		}
		File directory = (location.isFile()) ? location.getParentFile() : location;
		if (directory != null) {
			lastLocation = directory.getPath();
		}
	}

	/**
	 * @param location the directory offered next (a file stands for its directory)
	 */
	public static void setLastLocation(String location) {
		if (location != null && location.trim().length() > 0) {
			setLastLocation(new File(location));
		}
	}

	// Reading.

	/**
	 * Choose a file to read.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param extensions the extensions accepted (null for all files)
	 * @param descriptions the descriptions of the extensions
	 * @return the path of the file, or null
	 */
	public static String selectReadFile(String title, Component parent, String initial, String[] extensions,
			String... descriptions) {
		String[] files = selectRead(title, parent, initial, createFilters(extensions, descriptions, true), false,
				JFileChooser.FILES_ONLY);
		return (files == null) ? null : files[0];
	}

	/**
	 * Choose files to read.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param extensions the extensions accepted (null for all files)
	 * @param descriptions the descriptions of the extensions
	 * @return the paths of the files, or null
	 */
	public static String[] selectReadFiles(String title, Component parent, String initial, String[] extensions,
			String... descriptions) {
		return selectRead(title, parent, initial, createFilters(extensions, descriptions, true), true,
				JFileChooser.FILES_ONLY);
	}

	/**
	 * Choose files to read with given filters.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param filters the filters (null for all files)
	 * @return the paths of the files, or null
	 */
	public static String[] selectReadFiles(String title, Component parent, String initial, FileFilter[] filters) {
		return selectRead(title, parent, initial, filters, true, JFileChooser.FILES_ONLY);
	}

	/**
	 * Choose a data set to read among the formats of drivers.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param drivers the drivers whose readable formats are offered
	 * @return the path of the data set, or null
	 */
	public static String selectReadDataset(String title, Component parent, String initial,
			ResourceDriverInfo[] drivers) {
		FileFilter[] filters = createFormatFilters(ResourceDriverManager.getReadFormats(drivers));
		String[] files = selectRead(title, parent, initial, filters, false, JFileChooser.FILES_ONLY);
		return (files == null) ? null : files[0];
	}

	/**
	 * Choose a vector file to read (the readable vector formats of the drivers).
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @return the path of the file, or null
	 */
	public static String selectReadVectorFile(String title, Component parent, String initial) {
		List<ResourceFormat> formats = ResourceDriverManager.getReadFormatsNoImageAndDatabaseBased();
		FileFilter[] filters = createFormatFilters(formats.toArray(new ResourceFormat[0]));
		String[] files = selectRead(title, parent, initial, filters, false, JFileChooser.FILES_ONLY);
		return (files == null) ? null : files[0];
	}

	/**
	 * Choose an existing directory.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the directory shown first (null for the last location)
	 * @return the path of the directory, or null
	 */
	public static String selectReadDirectory(String title, Component parent, String initial) {
		String[] files = selectRead(title, parent, initial, null, false, JFileChooser.DIRECTORIES_ONLY);
		return (files == null) ? null : files[0];
	}

	/**
	 * Choose a directory while the files of some formats are shown (to recognise the directory);
	 * choosing a file chooses its directory.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the directory shown first (null for the last location)
	 * @param extensions the extensions of the files shown
	 * @param descriptions the descriptions of the extensions
	 * @param approveText the text of the select button (null for the default)
	 * @return the path of the directory, or null
	 */
	public static String selectReadDirectoryExt(String title, Component parent, String initial, String[] extensions,
			String[] descriptions, String approveText) {
		JFileChooser chooser = createChooser(title, initial, createFilters(extensions, descriptions, true),
				JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser == null || chooser.showDialog(parent, approveText) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File selected = chooser.getSelectedFile();
		File directory = selected.isDirectory() ? selected : selected.getParentFile();
		setLastLocation(directory);
		return directory.getPath();
	}

	/**
	 * Choose a directory (existing or new).
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param approveText the text of the select button (null for the default)
	 * @param initial the directory shown first (null for the last location)
	 * @return the path of the directory, or null
	 */
	public static String selectDirectory(String title, String approveText, String initial) {
		JFileChooser chooser = createChooser(title, initial, null, JFileChooser.DIRECTORIES_ONLY);
		if (chooser == null || chooser.showDialog(null, approveText) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File directory = chooser.getSelectedFile();
		setLastLocation(directory);
		return directory.getPath();
	}

	// Writing.

	/**
	 * Choose a file to write; an existing file is only taken after the user agreed.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param extensions the extensions offered (null for any name)
	 * @param descriptions the descriptions of the extensions
	 * @return the path of the file (with an offered extension), or null
	 */
	public static String selectWriteFile(String title, Component parent, String initial, String[] extensions,
			String... descriptions) {
		return selectWrite(title, parent, initial, createFilters(extensions, descriptions, false), null, false);
	}

	/**
	 * Choose a file to write with an "overwrite existing" choice in the dialog.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param extensions the extensions offered (null for any name)
	 * @param descriptions the descriptions of the extensions
	 * @param options the write options: "overwrite" (Boolean) is shown and set back
	 * @return the path of the file (with an offered extension), or null
	 */
	public static String selectWriteFile(String title, Component parent, String initial, String[] extensions,
			String[] descriptions, Properties options) {
		return selectWrite(title, parent, initial, createFilters(extensions, descriptions, false), options, false);
	}

	/**
	 * Choose a file to write.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param extensions the extensions offered (null for any name)
	 * @param descriptions the descriptions of the extensions
	 * @param overwrite true to take an existing file without asking
	 * @return the path of the file (with an offered extension), or null
	 */
	public static String selectWriteFile(String title, Component parent, String initial, String[] extensions,
			String[] descriptions, boolean overwrite) {
		return selectWrite(title, parent, initial, createFilters(extensions, descriptions, false), null, overwrite);
	}

	/**
	 * Choose a data set file to write.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param extensions the extensions offered
	 * @param descriptions the descriptions of the extensions (null for the known ones)
	 * @param overwrite true to take an existing file without asking
	 * @return the path of the file (with an offered extension), or null
	 */
	public static String selectWriteDataset(String title, Component parent, String initial, String[] extensions,
			String[] descriptions, boolean overwrite) {
		return selectWrite(title, parent, initial, createFilters(extensions, descriptions, false), null, overwrite);
	}

	/**
	 * Choose an image file to write among the formats of the image writers.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param options the write options: "overwrite" (Boolean) is shown and set back
	 * @return the path of the file, or null
	 */
	public static String selectWriteImage(String title, Component parent, String initial, Properties options) {
		return selectWriteImage(title, parent, initial, true, true, null, null, options);
	}

	/**
	 * Choose an image file to write.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param multiResolution offer the multiresolution formats of the writers
	 * @param singleResolution offer the other formats of the writers
	 * @param extensions the extensions offered (null for the formats of the writers)
	 * @param descriptions the descriptions of the extensions
	 * @return the path of the file, or null
	 */
	public static String selectWriteImage(String title, Component parent, String initial, boolean multiResolution,
			boolean singleResolution, String[] extensions, String[] descriptions) {
		return selectWriteImage(title, parent, initial, multiResolution, singleResolution, extensions, descriptions,
				null);
	}

	/**
	 * Choose an image file to write with an "overwrite existing" choice in the dialog.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param multiResolution offer the multiresolution formats of the writers
	 * @param singleResolution offer the other formats of the writers
	 * @param extensions the extensions offered (null for the formats of the writers)
	 * @param descriptions the descriptions of the extensions
	 * @param options the write options: "overwrite" (Boolean) is shown and set back (may be null)
	 * @return the path of the file, or null
	 */
	public static String selectWriteImage(String title, Component parent, String initial, boolean multiResolution,
			boolean singleResolution, String[] extensions, String[] descriptions, Properties options) {
		FileFilter[] filters = (extensions != null) ? createFilters(extensions, descriptions, false)
				: createImageFilters(getWriterFormats(multiResolution, singleResolution));
		return selectWrite(title, parent, initial, filters, options, false);
	}

	/**
	 * Choose a raster file (an image holding values, such as heights) to write among the formats
	 * of the image writers.
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the file or directory shown first (null for the last location)
	 * @param multiResolution offer the multiresolution formats of the writers
	 * @param singleResolution offer the other formats of the writers
	 * @param extensions the extensions offered (null for the formats of the writers)
	 * @param descriptions the descriptions of the extensions
	 * @return the path of the file, or null
	 */
	public static String selectWriteRaster(String title, Component parent, String initial, boolean multiResolution,
			boolean singleResolution, String[] extensions, String[] descriptions) {
		return selectWriteImage(title, parent, initial, multiResolution, singleResolution, extensions, descriptions,
				null);
	}

	/**
	 * Choose a directory to write in (existing or new).
	 *
	 * @param title the title of the dialog (null for the default)
	 * @param parent the component the dialog is shown over (may be null)
	 * @param initial the directory shown first (null for the last location)
	 * @return the path of the directory, or null
	 */
	public static String selectWriteDirectory(String title, Component parent, String initial) {
		JFileChooser chooser = createChooser(title, initial, null, JFileChooser.DIRECTORIES_ONLY);
		if (chooser == null || chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File directory = chooser.getSelectedFile();
		setLastLocation(directory);
		return directory.getPath();
	}

	// Filters.

	/**
	 * @return the filters of all formats the drivers read
	 */
	public static FileFilter[] getFileFilters() {
		return createFormatFilters(ResourceDriverManager.getReadFormats());
	}

	/**
	 * Give the formats of the image readers.
	 *
	 * @param multiResolution include the multiresolution formats
	 * @param singleResolution include the other formats
	 * @param extensions only these extensions (null for all)
	 * @param excluded extensions left out (may be null)
	 * @return the formats, without repeated extensions
	 */
	public static List<ImageFormat> getImageReadFormats(boolean multiResolution, boolean singleResolution,
			String[] extensions, String[] excluded) {
		List<ImageFormat> formats = new ArrayList<ImageFormat>();
		LinkedHashSet<String> seen = new LinkedHashSet<String>();
		for (ImageFormat format : ImageReadManager.getAllFormats()) {
			String extension = format.getFileExtension().toLowerCase();
			boolean wanted = format.isMultiResolution() ? multiResolution : singleResolution;
			if (wanted && contains(extensions, extension, true) && !contains(excluded, extension, false)
					&& seen.add(extension)) {
				formats.add(format);
			}
		}
		return formats;
	}

	/**
	 * Give one filter per format of the image readers.
	 *
	 * @param multiResolution include the multiresolution formats
	 * @param singleResolution include the other formats
	 * @param extensions only these extensions (null for all)
	 * @param excluded extensions left out (may be null)
	 * @return the filters
	 */
	public static FileFilter[] getImageReadFilters(boolean multiResolution, boolean singleResolution,
			String[] extensions, String[] excluded) {
		List<ImageFormat> formats = getImageReadFormats(multiResolution, singleResolution, extensions, excluded);
		return createImageFilters(formats.toArray(new ImageFormat[0]));
	}

	// Helpers.

	/** True if the list holds the extension (an absent list counts as empty or full). */
	private static boolean contains(String[] list, String extension, boolean whenAbsent) {
		if (list == null) {
			return whenAbsent;
		}
		for (String item : list) {
			if (item != null && normalize(item).equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/** An extension without "*." or ".". */
	private static String normalize(String extension) {
		String text = extension.trim();
		if (text.startsWith("*")) {
			text = text.substring(1);
		}
		if (text.startsWith(".")) {
			text = text.substring(1);
		}
		return text;
	}

	/**
	 * Make the filters of extensions: one for all when there is one description, else one per
	 * extension (with one for all first when reading).
	 */
	private static FileFilter[] createFilters(String[] extensions, String[] descriptions, boolean read) {
		if (extensions == null || extensions.length == 0) {
			return null;
		}
		String[] normalized = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			normalized[i] = normalize(extensions[i]);
		}
		ArrayList<FileFilter> filters = new ArrayList<FileFilter>();
		if (descriptions != null && descriptions.length == 1 && normalized.length > 1 && descriptions[0] != null) {
			filters.add(createFilter(descriptions[0], normalized));
			return filters.toArray(new FileFilter[0]);
		}
		if (read && normalized.length > 1) {
			filters.add(createFilter(Settings.getLanguage("uif.fileselection.all_supported", "All supported formats"),
					normalized));
		}
		for (int i = 0; i < normalized.length; i++) {
			String description = (descriptions != null && i < descriptions.length) ? descriptions[i] : null;
			if (description == null) {
				description = GeoDataFormats.getDescription(normalized[i]);
			}
			if (description == null) {
				description = normalized[i].toUpperCase();
			}
			filters.add(createFilter(description, normalized[i]));
		}
		return filters.toArray(new FileFilter[0]);
	}

	private static FileFilter createFilter(String description, String... extensions) {
		StringBuilder text = new StringBuilder(description).append(" (");
		for (int i = 0; i < extensions.length; i++) {
			text.append((i == 0) ? "*." : ", *.").append(extensions[i]);
		}
		return new FileNameExtensionFilter(text.append(')').toString(), extensions);
	}

	/** Filters of driver formats whose name pattern is "*.ext". */
	private static FileFilter[] createFormatFilters(ResourceFormat[] formats) {
		ArrayList<String> extensions = new ArrayList<String>();
		ArrayList<String> descriptions = new ArrayList<String>();
		for (ResourceFormat format : formats) {
			String pattern = format.getResourceNamePattern();
			if (pattern == null || !pattern.startsWith("*.") || pattern.length() < 3) {
				continue;
			}
			String extension = normalize(pattern);
			if (!extensions.contains(extension.toLowerCase())) {
				extensions.add(extension.toLowerCase());
				descriptions.add(format.getDescription());
			}
		}
		return createFilters(extensions.toArray(new String[0]), descriptions.toArray(new String[0]), true);
	}

	/** Filters of image formats. */
	private static FileFilter[] createImageFilters(ImageFormat[] formats) {
		String[] extensions = new String[formats.length];
		String[] descriptions = new String[formats.length];
		for (int i = 0; i < formats.length; i++) {
			extensions[i] = formats[i].getFileExtension();
			descriptions[i] = formats[i].getName();
		}
		FileFilter[] filters = createFilters(extensions, descriptions, false);
		return (filters == null) ? new FileFilter[0] : filters;
	}

	/** Formats of the image writers. */
	private static ImageFormat[] getWriterFormats(boolean multiResolution, boolean singleResolution) {
		ArrayList<ImageFormat> formats = new ArrayList<ImageFormat>();
		LinkedHashSet<String> seen = new LinkedHashSet<String>();
		for (I_ImageWriter writer : ImageWriteManager.getAllWriters()) {
			for (ImageFormat format : writer.getFormats()) {
				boolean wanted = format.isMultiResolution() ? multiResolution : singleResolution;
				if (wanted && seen.add(format.getFileExtension().toLowerCase())) {
					formats.add(format);
				}
			}
		}
		return formats.toArray(new ImageFormat[0]);
	}

	/** A chooser at the initial path or the last location; null without screen. */
	private static JFileChooser createChooser(String title, String initial, FileFilter[] filters, int mode) {
		if (GraphicsEnvironment.isHeadless()) {
			Message.printWarning("FileSelection", "No display to choose a file");
			return null;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(mode);
		if (title != null) {
			chooser.setDialogTitle(title);
		}
		if (filters != null && filters.length > 0) {
			chooser.setAcceptAllFileFilterUsed(false);
			for (FileFilter filter : filters) {
				chooser.addChoosableFileFilter(filter);
			}
			chooser.setFileFilter(filters[0]);
		}
		String start = (initial != null && initial.trim().length() > 0) ? initial : lastLocation;
		if (start != null) {
			File file = new File(start);
			if (file.isDirectory()) {
				chooser.setCurrentDirectory(file);
			} else {
				if (file.getParentFile() != null) {
					chooser.setCurrentDirectory(file.getParentFile());
				}
				if (mode != JFileChooser.DIRECTORIES_ONLY) {
					chooser.setSelectedFile(file);
				}
			}
		}
		return chooser;
	}

	/** Show a read dialog. */
	private static String[] selectRead(String title, Component parent, String initial, FileFilter[] filters,
			boolean multiple, int mode) {
		JFileChooser chooser = createChooser(title, initial, filters, mode);
		if (chooser == null) {
			return null;
		}
		chooser.setMultiSelectionEnabled(multiple);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] files = multiple ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
		if (files.length == 0) {
			return null;
		}
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getPath();
		}
		setLastLocation(files[0].getParentFile());
		return paths;
	}

	/** Show a write dialog. */
	private static String selectWrite(String title, Component parent, String initial, FileFilter[] filters,
			Properties options, boolean overwrite) {
		JFileChooser chooser = createChooser(title, initial, filters, JFileChooser.FILES_ONLY);
		if (chooser == null) {
			return null;
		}
		JCheckBox overwriteBox = null;
		if (options != null) {
			overwriteBox = new JCheckBox(Settings.getLanguage("uif.fileselection.overwrite", "Overwrite existing"),
					Boolean.TRUE.equals(options.get(OVERWRITE)));
			chooser.setAccessory(overwriteBox);
		}
		while (true) {
			if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			File file = chooser.getSelectedFile();
			/* The name gets the extension of the chosen filter when it has none of them. */
			FileFilter filter = chooser.getFileFilter();
			if (filter instanceof FileNameExtensionFilter && !filter.accept(file)) {
				file = new File(file.getPath() + "." + ((FileNameExtensionFilter) filter).getExtensions()[0]);
			}
			if (overwriteBox != null) {
				options.put(OVERWRITE, Boolean.valueOf(overwriteBox.isSelected()));
			} else if (file.exists() && !overwrite) {
				String message = Settings.getLanguage("uif.fileselection.overwrite.question",
						"The file exists already. Overwrite it?") + "\n" + file.getPath();
				int answer = MessageDialog.showQuestionDialog(parent, message,
						(title != null) ? title : chooser.getDialogTitle(), 1);
				if (answer != 1) {
					continue;
				}
			}
			setLastLocation(file.getParentFile());
			return file.getPath();
		}
	}
}
