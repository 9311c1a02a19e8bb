package com.torvibex.orbitx.uif.util.project;

import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.block.BlockPanel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.formats.ProjectFormats;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * 
 * ManageProjectUtils
 * 
 * Class with some utility static methods.
 * 
 *
 */

public class ManageProjectUtils {

	/**
	 * 
	 * @param type
	 * @param file
	 * @return
	 */
	private static Object[] findProjectFileInAnalyze(String type, File file) {

		/*
		 * Analyze dir check
		 */
		if (!file.getName().equals("analyze")) {
			return null;
		}

		/*
		 * Project dir check
		 */
		File projectDirectory = file.getParentFile();
		// Only the "project_" prefix is checked, not the two-digit project_NN form.
		if (!projectDirectory.getName().startsWith("project_")) {
			return null;
		}

		/*
		 * Find project file
		 */
		for (int i = 0; i < ProjectFormats.PROJECT_FORMATS.length; i++) {
			File projectFile = new File(projectDirectory, "project"
					+ ProjectFormats.PROJECT_FORMATS[i]);
			if (projectFile.exists()) {
				// Element 0 is the multiset type string passed in and element 1 is the project
				// File. Every other outcome returns null.
				return new Object[] { type, projectFile };
			}
		}

		return null;
	}

	/**
	 * 
	 * @param path
	 * @return
	 */
	public static Object[] findProjectFile(String path) {

		if (path == null) {
			return null;
		}

		/*
		 * Get the project parent directory
		 */
		File dataSourceFile = new File(path);
		// Only an existing regular file qualifies; a directory path or a missing file returns
		// null.
		if (!dataSourceFile.isFile()) {
			return null;
		}

		File dataSourceFileParent = dataSourceFile.getParentFile();
		// For an advanced multiset the data file lies one level below the analyze directory, so
		// the grandparent is passed. Otherwise the data file's own folder must itself be the
		// analyze directory.
		if (MultisetReadAdvanced.isProjectSubDir(dataSourceFileParent)) {
			return findProjectFileInAnalyze("multiset_advanced",
					dataSourceFileParent.getParentFile());
		} else {
			return findProjectFileInAnalyze("multiset_simplified",
					dataSourceFileParent);
		}
	}

	/**
	 * 
	 * @param action
	 * @param string
	 * @return
	 */
	public static JPanel getPanelPreferences(final ToolAction action,
			String string) {

		JPanel mainPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		// With a null action an empty panel is returned.
		if (action != null) {
			JButton button = action.createButton(false, true, false);
			OrbitLookAndFeel.setSizeAndMargin(button);
			JLabel label = OrbitComponents.createLabel(string);
			// Releasing the mouse on the label runs the same action as the button, so the label
			// acts as part of it.
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					action.doAction();
				}
			});
			mainPanel.add(button, HorizontalLayout.place(0));
			mainPanel.add(label, HorizontalLayout.place(2));
		}

		return mainPanel;
	}

	/**
	 * 
	 * @param button
	 * @param label
	 * @param labelSource
	 * @param inLeftSideBar
	 * @return
	 */
	public static JPanel getPanelPreferences(final JButton button,
			final JLabel label, JLabel labelSource, boolean inLeftSideBar) {

		JPanel buttonPanel = OrbitComponents
				.createPanel(new HorizontalLayout());

		// Each call adds another listener to the label, so building twice with the same label
		// clicks the button twice per release.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				button.doClick();
			}
		});

		buttonPanel.add(button, HorizontalLayout.place(0));
		buttonPanel.add(label, HorizontalLayout.place(2));
		if (labelSource != null) {
			buttonPanel.add(labelSource, HorizontalLayout.place(2));
		}

		// In the side bar the row is wrapped in a side-bar panel; otherwise the bare row is
		// returned.
		if (inLeftSideBar) {
			JPanel mainPanel = OrbitLookAndFeel.createSideBarPanel();
			mainPanel.add(buttonPanel, VerticalLayout.place(0, true));
			return mainPanel;
		} else {
			return buttonPanel;
		}
	}

	/**
	 * 
	 * @param projectDir
	 * @param properties
	 * @return
	 */
	public static File saveProperties(File projectDir, Properties properties) {

		try {
			// The file is always properties.ini inside projectDir, the same name getProperties
			// reads. Any failure is logged and returned as null.
			File propertiesFile = new File(projectDir, "properties.ini");
			Resources.setProperties(propertiesFile.getPath(), properties,
					"Orbit Project");
			return propertiesFile;
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while save properties.");

			return null;
		}
	}

	/**
	 * 
	 * @param sourceDirectory
	 * @return
	 */
	public static Properties getProperties(File sourceDirectory) {

		try {
			File propertiesFile = new File(sourceDirectory, "properties.ini");
			// A missing file and a read error both return null, so callers cannot tell them apart.
			if (!propertiesFile.exists()) {
				return null;
			}

			Properties properties = Resources.getProperties(propertiesFile
					.getPath());

			return properties;
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while get properties.");

			return null;
		}
	}

	/**
	 * 
	 * Get a list of ItemHolders (format holders) from the specified formats
	 * with titles in upper case.
	 * 
	 * @param formats
	 * @return A list of ItemHolders (format holders).
	 */
	public static List<ItemHolder> getFormatHolders(String[] formats) {

		// Each holder keeps the original string as its object and the upper-cased text as its
		// title. A null entry throws on toUpperCase.
		List<ItemHolder> formatHolders = new ArrayList<ItemHolder>();
		for (int i = 0; i < formats.length; i++) {
			String str = formats[i];
			String title = str.toUpperCase();
			formatHolders.add(new ItemHolder(str, title));
		}

		// Sorting on the upper-cased titles makes the order ignore letter case, so "shp" and "las"
		// come out as LAS, SHP. Only the new list is sorted, not the input array.
		Collections.sort(formatHolders, new Comparator<ItemHolder>() {
			@Override
			public int compare(ItemHolder holder0, ItemHolder holder1) {
				return holder0.getTitle().compareTo(holder1.getTitle());
			}
		});

		return formatHolders;
	}

	/**
	 * 
	 * Activate a dataset in the datasetlist. Set the selected flag and make it
	 * visible.
	 * 
	 * @param datasetlist
	 * @param dataset
	 */
	public static void activateDataSetInDataSetList(DataSetList datasetlist,
			I_DataSet dataset) {

		try {
			/*
			 * Check
			 */
			if (dataset == null) {
				return;
			}
			// A dataset that is not in the list is ignored without a message.
			DataSetItem datasetItem = datasetlist.find(dataset);
			if (datasetItem == null) {
				return;
			}
			/*
			 * Activate
			 */
			Message.print("ManageProjectUtils", "Set dataset item : "
					+ datasetItem.getDataSetName());
			datasetlist.setSelected(datasetItem);
			datasetItem.setVisible(true);
			// The refresh comes after the selection and visibility changes, so the display
			// reflects both. Any exception, including one from a null list, is only logged.
			datasetlist.refreshDisplay();
		} catch (final Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while activate dataset in datasetlist.");
		}
	}

	/**
	 * 
	 * Open a result in the DataSetList.
	 * 
	 * @param desktop
	 * @param resultPath
	 * @param activateAll
	 */
	public static void openTargetResultInDataSetList(UIFDesktop desktop,
			String resultPath, boolean activateAll) {

		try {
			/*
			 * Check
			 */
			if (resultPath == null) {
				return;
			}
			/*
			 * Check if the result is already open
			 */
			if (desktop.getOrbitClient().findDataSet(resultPath) != null) {
				return;
			}
			/*
			 * Check if the result exists
			 */
			if (!FileSystem.exists(resultPath)) {
				return;
			}
			/*
			 * Open
			 */
			I_DataSet resultDataSet = null;
			// GL results are opened through a placeholder dataset, and the GL layer is then
			// attached to the list item found under the placeholder's dataset name. If no item is
			// found, the placeholder stays open without a GL layer.
			if (GLUtils.isGLDataSet(resultPath)) {

				resultDataSet = GLUtils.openPlaceholderDataSet(
						desktop.getOrbitClient(), resultPath);
				if (resultDataSet != null) {
					DataSetItem datasetItem = desktop.getDataSetList().find(
							resultDataSet.getDataSetName());
					if (datasetItem != null) {
						DataSetGL datasetGL = new DataSetGL(resultPath);
						datasetItem.addDataSetGL(datasetGL);
					}
				}
			} else {
				resultDataSet = desktop.getOrbitClient()
						.openDataSet(resultPath);
			}
			/*
			 * Activate
			 */
			if (resultDataSet != null && activateAll) {
				ManageProjectUtils.activateDataSetInDataSetList(
						desktop.getDataSetList(), resultDataSet);
			}
		} catch (Exception e) {

			// Every failure is logged and swallowed; the caller gets no signal that nothing was
			// opened.
			Message.printError("ManageProjectUtils", e,
					"Error while opening target result in datasetlist");
		}
	}

	/**
	 * Add a target file to the dataset list when the add target file checkbox
	 * is visible and selected.
	 * 
	 * @param desktop
	 * @param checkBoxOverwrite
	 * @param targetFiles
	 * @param activateAll
	 */
	public static void addTargetResultToDataSetList(UIFDesktop desktop,
			JCheckBox checkBoxOverwrite, File[] targetFiles, boolean activateAll) {

		/*
		 * Check checkbox
		 */
		if (!checkBoxOverwrite.isVisible()) {
			// The checkbox must be both visible and ticked; a hidden checkbox disables adding even
			// when it is selected.
			return;
		}
		if (!checkBoxOverwrite.isSelected()) {
			return;
		}
		/*
		 * Add target file to dataset list
		 */
		for (int i = 0; i < targetFiles.length; i++) {

			File targetFile = targetFiles[i];

			// Missing files are skipped. openTargetResultInDataSetList repeats this existence
			// check itself.
			if (FileSystem.exists(targetFile.getPath())) {
				ManageProjectUtils.openTargetResultInDataSetList(desktop,
						targetFile.getPath(), activateAll);
			}
		}
	}

	/**
	 * 
	 * When overwriting, sometimes datasets are already open that must first be
	 * closed again.
	 * 
	 * Tile a list of result files and close them. If they are a GL dataset,
	 * then the dataset is called the same as the GL folder.
	 * 
	 * @param desktop
	 * @param resultPaths
	 */
	public static void closeTargetResultInDataSetList(UIFDesktop desktop,
			String[] resultPaths) {

		/*
		 * Check
		 */
		if (resultPaths == null) {
			return;
		}
		/*
		 * Tile a list of result files and close them. If they are a GL dataset,
		 * then the dataset is called the same as the GL folder
		 */
		try {
			// The try wraps the whole loop, so an exception on one path stops the remaining
			// closes. The error is logged, not rethrown.
			for (int i = 0; i < resultPaths.length; i++) {

				// The disk check runs on the original path before any GL name mapping. A result
				// that is gone from disk is skipped here even if a dataset for it is still open.
				String resultPath = resultPaths[i];
				/*
				 * Does the result dataset exist
				 */
				if (FileSystem.exists(resultPath)) {

					/*
					 * GL Dataset
					 */
					if (GLUtils.isGLDataSet(resultPath)) {

						// A GL result is opened as a placeholder dataset in
						// openTargetResultInDataSetList. The lookup and close therefore use the
						// placeholder name instead of the path.
						String name = GLUtils
								.getPlaceholderDataSetName(resultPath);
						resultPath = name;
					}
					/*
					 * Close result dataset
					 */
					if (desktop.getOrbitClient().findDataSet(resultPath) != null) {
						desktop.getOrbitClient().closeDataSet(resultPath);
					}
				}
			}
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while closing target results in datasetlist");
		}
	}

	/**
	 * 
	 * When overwriting, sometimes datasets are already open that must first be
	 * closed again.
	 * 
	 * Tile a list of result files and close those that are open.
	 * 
	 * @param desktop
	 * @param files
	 */
	public static void closeTargetResultInDataSetList(UIFDesktop desktop,
			File[] files) {

		/*
		 * Tile a list of result files and close them
		 */
		try {
			// Datasets are looked up and closed by the plain file path; no placeholder name
			// mapping is done in this variant. A null array ends in the catch and is only logged.
			for (int i = 0; i < files.length; i++) {

				File file = files[i];

				/*
				 * Does the result dataset exist
				 */
				if (FileSystem.exists(file.getPath())) {

					/*
					 * Close result dataset
					 */
					if (desktop.getOrbitClient().findDataSet(file.getPath()) != null) {

						desktop.getOrbitClient().closeDataSet(file.getPath());
					}
				}
			}
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while closing target results in datasetlist");
		}
	}

	/**
	 * 
	 * Tile a list of target files and delete them, together with their "olg"
	 * and "ord" companion files.
	 * 
	 * @param targetFiles
	 */
	public static void deleteTargetFiles(File[] targetFiles) {

		/*
		 * Tile a list of target files and delete them
		 */
		try {
			// One exception ends the whole loop, and files after it are left in place. A null
			// array is caught and logged the same way.
			for (int i = 0; i < targetFiles.length; i++) {

				File targetFile = targetFiles[i];

				/*
				 * Delete the file
				 */
				if (FileSystem.exists(targetFile.getPath())) {
					FileSystem.deleteFile(targetFile.getPath());
				}

				/*
				 * olg
				 */
				String olgPath = Files.replaceExtension(targetFile.getPath(),
						"olg");
				// Companions are derived by replacing the extension, so roads.shp gives roads.olg
				// and roads.ord. They are deleted even when the target itself is already gone.
				if (FileSystem.exists(olgPath)) {
					FileSystem.deleteFile(olgPath);
				}

				/*
				 * ord
				 */
				String ordPath = Files.replaceExtension(targetFile.getPath(),
						"ord");
				if (FileSystem.exists(ordPath)) {
					FileSystem.deleteFile(ordPath);
				}
			}
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while deleting target files");
		}
	}

	/**
	 * 
	 * Returns true when the text field is not empty.
	 * 
	 * @param textField
	 * @return
	 */
	public static boolean hasInput(JTextField textField) {

		/*
		 * Check if input datasets exist
		 */
		String input = textField.getText();

		// Whitespace-only text counts as no input.
		if (input == null || input.trim().length() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * Return true if we can start (we can overwrite existing file). Return
	 * false if the file exists and no overwrite.
	 * 
	 * @param checkBoxOverwrite
	 * @param file
	 * @return
	 */
	public static boolean overwriteExisting(JCheckBox checkBoxOverwrite,
			File file) {

		/*
		 * Overwrite exisiting?
		 */
		if (checkBoxOverwrite.isSelected()) {
			// A ticked checkbox allows the start without touching the disk. Otherwise the start is
			// allowed only when the target does not exist yet.
			return true;
		}

		/*
		 * Target exists?
		 */
		if (FileSystem.exists(file.getPath())) {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * Return true if at least one of the files can be written (overwrite
	 * selected or the file does not exist).
	 * 
	 * @param checkBoxOverwrite
	 * @param files
	 * @return
	 */
	public static boolean overwriteExisting(JCheckBox checkBoxOverwrite,
			File[] files) {
		/*
		 * Overwrite exisiting?
		 */
		for (int i = 0; i < files.length; i++) {
			// One writable target is enough to return true, and an empty array returns false.
			File targetFile = files[i];
			boolean canOverwrite = ManageProjectUtils.overwriteExisting(
					checkBoxOverwrite, targetFile);
			if (canOverwrite) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * Check the overwrite existing checkbox and set the status label of the
	 * red dot.
	 * 
	 * @param checkBoxOverwrite
	 * @param statusLabel
	 * @param confirmed
	 * @param resultFile
	 * @return
	 */
	public static boolean checkOverwriteExistingRedDot(
			JCheckBox checkBoxOverwrite, JLabel statusLabel, boolean confirmed,
			String resultFile) {

		/*
		 * Check
		 */
		statusLabel.setVisible(false);

		// The red dot is hidden first on every call, so a state from an earlier check never
		// lingers. An unconfirmed request returns false with the dot hidden and without touching
		// the disk.
		if (!confirmed) {
			return false;
		}

		/*
		 * Overwrite exisiting?
		 */
		if (!checkBoxOverwrite.isSelected()) {

			/*
			 * Result exists?
			 */
			if (FileSystem.exists(resultFile)) {

				// The request is blocked only when overwrite is off and the result already exists.
				// The visible dot then marks the reason for the false return.
				confirmed = false;

				statusLabel.setVisible(true);
			}
		}

		return confirmed;
	}

	/**
	 * 
	 * Check the overwrite existing checkbox and set the status label of the
	 * red dot.
	 * 
	 * @param checkBoxOverwrite
	 * @param statusLabel
	 * @param confirmed
	 * @param resultFiles
	 * @return
	 */
	public static boolean checkOverwriteExistingRedDot(
			JCheckBox checkBoxOverwrite, JLabel statusLabel, boolean confirmed,
			String[] resultFiles) {

		/*
		 * Check
		 */
		statusLabel.setVisible(false);

		if (!confirmed) {
			return false;
		}

		/*
		 * Overwrite exisiting?
		 */
		boolean resultExists = false;
		// One existing result in the list is enough to block, and an empty list never blocks.
		for (int i = 0; i < resultFiles.length; i++) {

			String resultFile = resultFiles[i];

			/*
			 * Result exists?
			 */
			if (FileSystem.exists(resultFile)) {
				resultExists = true;
				break;
			}
		}

		if (!checkBoxOverwrite.isSelected() && resultExists) {

			confirmed = false;
			statusLabel.setVisible(true);
		}

		return confirmed;
	}

	/**
	 * 
	 * 
	 * Check the overwrite existing checkbox and set the status label of the
	 * red dot.
	 * 
	 * @param checkBoxOverwrite
	 * @param statusLabel
	 * @param confirmed
	 * @param isSingleFileMode
	 * @param singleFileTextField
	 * @param featureExtractionList
	 * @param extension
	 * @param connectionTextField
	 * @return
	 */
	public static boolean checkOverwriteExistingRedDot(
			JCheckBox checkBoxOverwrite, JLabel statusLabel, boolean confirmed,
			boolean isSingleFileMode, boolean singleFileTextField,
			ArrayList<String> featureExtractionList, String extension,
			String connectionTextField) {
		/*
		 * Check
		 */
		statusLabel.setVisible(false);
		if (!confirmed) {
			return false;
		}
		/*
		 * Single file / directory mode
		 */
		if (isSingleFileMode) {
			/*
			 * Overwrite exists and result exists?
			 */
			boolean resultExists = false;
			// Each result path is the listed input with its extension replaced, so a/b.las with
			// extension "txt" gives a/b.txt. The first one found on disk ends the search.
			for (int i = 0; i < featureExtractionList.size(); i++) {
				/*
				 * Result exists?
				 */
				String resultPath = Files.replaceExtension(
						featureExtractionList.get(i), extension);
				if (FileSystem.exists(resultPath)) {
					resultExists = true;
					break;
				}
			}
			if (!checkBoxOverwrite.isSelected() && resultExists) {
				confirmed = false;
				statusLabel.setVisible(true);
			}
		} else {
			/*
			 * Overwrite exists and result exists?
			 */
			if (singleFileTextField && !checkBoxOverwrite.isSelected()
					&& FileSystem.exists(connectionTextField)) {
				// Outside single-file mode the check runs only when singleFileTextField is true,
				// and connectionTextField is then tested as the result path.
				confirmed = false;
				statusLabel.setVisible(true);
			}
		}

		return confirmed;
	}

	/**
	 * 
	 * 
	 * Check the overwrite existing checkbox and set the status label of the
	 * red dot (checks the parent directory of the given result).
	 * 
	 * @param checkBoxOverwrite
	 * @param statusLabel
	 * @param confirmed
	 * @param resultDirectory
	 * @return
	 */
	public static boolean checkOverwriteExistingRedDot(
			JCheckBox checkBoxOverwrite, JLabel statusLabel, boolean confirmed,
			File resultDirectory) {
		/*
		 * Check
		 */
		statusLabel.setVisible(false);
		if (!confirmed) {
			return false;
		}
		/*
		 * Overwrite exisiting?
		 */
		if (!checkBoxOverwrite.isSelected()) {
			/*
			 * Result exists?
			 */
			if (FileSystem.exists(resultDirectory.getParentFile().getPath())) {
				// The existence test is made on the parent of resultDirectory, so an existing
				// parent folder already blocks when overwrite is off.
				confirmed = false;
				statusLabel.setVisible(true);
			}
		}

		return confirmed;
	}

	/**
	 * 
	 * 
	 * @param progressMonitor
	 */
	public static void setProgressMonitorOverwriteExists(
			ProgressMonitor progressMonitor) {
		progressMonitor
				.setMessage(Settings.getLanguage(
						"uif.manage.project.monitor.overwrite.exists",
						"File already exists!"));
	}

	/**
	 * 
	 * Get the selected GIS file format from the file format combobox.
	 * 
	 * @param fileFormatCombobox
	 * @return
	 */
	public static String getSelectedFormat(JComboBox fileFormatCombobox) {

		// Items in the combo box must be ItemHolder instances whose object is a String; anything
		// else throws ClassCastException. With no selection, null is returned.
		ItemHolder selectedHolder = (ItemHolder) fileFormatCombobox
				.getSelectedItem();

		if (selectedHolder == null) {
			return null;
		}
		/*
		 * Selected file format
		 */
		String selectedFormat = (String) selectedHolder.getObject();

		return selectedFormat;
	}

	/**
	 * 
	 * Returns true if the file has at least one of the extensions.
	 * 
	 * @param extensions
	 * @param file
	 * @return
	 */
	public static boolean checkExtension(String[] extensions, File file) {

		if (extensions == null) {
			return false;
		}

		if (file == null) {
			return false;
		}

		/*
		 * Must be a file
		 */
		if (!file.isFile()) {
			// Directories and missing files never match, even when their names carry one of the
			// extensions.
			return false;
		}

		/*
		 * Check extension
		 */
		String extension = Files.getExtension(file.getPath());
		if (extension == null) {
			return false;
		}
		for (int i = 0; i < extensions.length; i++) {

			final String extension2 = extensions[i];

			// The comparison ignores case, so "LAS" matches "las". Null entries in the array never
			// match.
			if (extension.equalsIgnoreCase(extension2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * Add the files of the directory with one of the extensions to the list.
	 * 
	 * @param srcDirectory
	 * @param fileList
	 * @param extensions
	 * @param includeSubfolders
	 */
	private static void addFilesByExtension(File srcDirectory,
			ArrayList<String> fileList, String[] extensions,
			boolean includeSubfolders) {

		// Recursion is depth-first in listFiles order, and the list is not sorted here.
		File[] listFiles = srcDirectory.listFiles();
		if (listFiles == null) {
			return;
		}
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];

			if (file.isDirectory()) {
				if (includeSubfolders) {
					addFilesByExtension(file, fileList, extensions,
							includeSubfolders);
				}
			} else {
				/*
				 * Check extension
				 */
				if (checkExtension(extensions, file)) {
					/*
					 * Add source file
					 */
					fileList.add(file.getPath());
				}
			}
		}
	}

	/**
	 * 
	 * Returns the file list for the text field. The text field can be a file us
	 * well as a directory!
	 * 
	 * @param textFieldPath
	 * @param extensions
	 * @param includeSubfolders
	 * @return
	 */
	public static ArrayList<String> getFileList(String textFieldPath,
			String[] extensions, boolean includeSubfolders) {

		ArrayList<String> fileList = new ArrayList<String>();

		// Null or blank input yields an empty list, never null. A path that is neither a readable
		// file nor a readable directory also gives an empty list.
		if (textFieldPath == null || textFieldPath.trim().length() == 0) {
			return fileList;
		}

		File file = new File(textFieldPath);
		if (!file.exists()) {
			return fileList;
		}
		/*
		 * Single file
		 */
		if (file.isFile() && file.canRead()) {
			if (checkExtension(extensions, file)) {
				/*
				 * Add source file
				 */
				fileList.add(file.getPath());
			}
		} else
		/*
		 * Directory
		 */
		if (file.isDirectory() && file.canRead()) {
			/*
			 * Add source files in directory
			 */
			addFilesByExtension(file, fileList, extensions, includeSubfolders);
		}

		// Unlike the variant with mode flags, this list keeps listing order and is not sorted.
		return fileList;
	}

	/**
	 * 
	 * Returns the file list for the text field. The text field can be a file us
	 * well as a directory!
	 * 
	 * @param textFieldConnexion
	 * @param extensions
	 * @param includeSubfolders
	 * @return
	 */
	public static ArrayList<String> getFileList(
			JTextField textFieldConnexion, String[] extensions,
			boolean includeSubfolders) {

		/*
		 * Path
		 */
		String textFieldPath = textFieldConnexion.getText();

		return getFileList(textFieldPath, extensions, includeSubfolders);
	}

	/**
	 * 
	 * Check if a source file has an exctension that corresponds to the source
	 * fileformat combobox.
	 * 
	 * @param sourceFileFormatCombobox
	 * @param srcFile
	 * @return
	 */
	public static boolean checkExtension(JComboBox sourceFileFormatCombobox,
			File srcFile) {

		if (srcFile == null) {
			return false;
		}

		/*
		 * Must be a file
		 */
		if (!srcFile.isFile()) {
			return false;
		}

		/*
		 * Check extension
		 */
		String extension = Files.getExtension(srcFile.getPath());

		if (extension == null) {
			return false;
		}

		// Only the one selected format is accepted, compared ignoring case. With no selection,
		// nothing matches.
		String selectedFormat = getSelectedFormat(sourceFileFormatCombobox);

		if (selectedFormat == null) {
			return false;
		}

		if (extension.equalsIgnoreCase(selectedFormat)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * Add the files of the directory matching the selected format to the list.
	 * 
	 * @param srcDirectory
	 * @param fileList
	 * @param sourceFileFormatCombobox
	 * @param includeSubfolders
	 */
	private static void addFilesByFormat(File srcDirectory,
			ArrayList<String> fileList,
			JComboBox sourceFileFormatCombobox, boolean includeSubfolders) {

		File[] listFiles = srcDirectory.listFiles();
		if (listFiles == null) {
			return;
		}
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];

			if (file.isDirectory()) {
				if (includeSubfolders) {
					addFilesByFormat(file, fileList, sourceFileFormatCombobox,
							includeSubfolders);
				}
			} else {
				/*
				 * Check extension
				 */
				if (checkExtension(sourceFileFormatCombobox, file)) {
					/*
					 * Add source file
					 */
					fileList.add(file.getPath());
				}
			}
		}
	}

	/**
	 * 
	 * Returns the file list for a dataset. The dataset can be a file us well as
	 * a directory!
	 * 
	 * @param isSingleFileMode
	 * @param isDirectoryMode
	 * @param textFieldFile
	 * @param textFieldSrcDir
	 * @param fileFormatHolders
	 * @param includeSubfolders
	 * @return
	 */
	public static ArrayList<String> getFileList(boolean isSingleFileMode,
			boolean isDirectoryMode, JTextField textFieldFile,
			JTextField textFieldSrcDir,
			JComboBox fileFormatHolders, boolean includeSubfolders) {
		/*
		 * Single file
		 */
		ArrayList<String> fileList = new ArrayList<String>();
		// Single-file mode wins when both flags are true, and with neither flag set the list is
		// empty.
		if (isSingleFileMode) {
			File file = new File(textFieldFile.getText());
			if (file.exists() && file.isFile() && file.canRead()) {
				if (checkExtension(fileFormatHolders, file)) {
					/*
					 * Add source file
					 */
					fileList.add(file.getPath());
				}
			}
		} else
		/*
		 * Directory
		 */
		if (isDirectoryMode) {
			/*
			 * Source file dir
			 */
			File srcDirectory = new File(textFieldSrcDir.getText());
			if (srcDirectory.exists() && srcDirectory.isDirectory()
					&& srcDirectory.canRead()) {
				// The directory result is then sorted in natural String order, which is
				// case-sensitive: "B.las" sorts before "a.las".
				addFilesByFormat(srcDirectory, fileList, fileFormatHolders,
						includeSubfolders);
			}
			/*
			 * Sort
			 */
			Collections.sort(fileList);
		}

		return fileList;
	}

	/**
	 * 
	 * Returns true if the dataset has a CRS, none of the excluded data types
	 * and contains the selected spatial object type.
	 * 
	 * @param dataset
	 * @param selectedSpatialObject
	 * @param dataTypesToRemove
	 * @return
	 * @throws Exception
	 */
	private static boolean isDataSetMatching(I_DataSet dataset,
			int selectedSpatialObject, final String[] dataTypesToRemove)
			throws Exception {

		/*
		 * Check
		 */
		if (dataset == null) {
			return false;
		}

		/*
		 * Projection defined?
		 */
		if (dataset.getDataSetDescription().getCRS() == null) {
			// A dataset without a CRS is never accepted, whatever its type.
			return false;
		}

		/*
		 * Check type
		 */
		if (dataTypesToRemove != null) {

			/*
			 * Exclude types
			 */
			String datasetType = dataset.getDataSetDescription().getDataType();

			// Exclusion ignores case, and a dataset that reports no data type skips the exclusion
			// list.
			if (datasetType != null) {

				for (int i = 0; i < dataTypesToRemove.length; i++) {

					String dataTypeToRemove = dataTypesToRemove[i];

					/*
					 * Exclude
					 */
					if (dataTypeToRemove.equalsIgnoreCase(datasetType)) {
						return false;
					}
				}
			}
		}

		/*
		 * Selected spatial object type exists?
		 */
		ModelDefinition[] modelDefinitions = dataset.getModelDefinitions();
		// At least one model definition must carry exactly the selected spatial object type; a
		// null or empty array rejects the dataset.
		if (modelDefinitions == null) {
			return false;
		}
		if (modelDefinitions.length == 0) {
			return false;
		}
		boolean acceptDataSet = false;
		for (int i = 0; i < modelDefinitions.length; i++) {
			int spatialObjectType = modelDefinitions[i].getSpatialObjectType();

			if (spatialObjectType == selectedSpatialObject) {

				acceptDataSet = true;

				break;
			}
		}
		if (acceptDataSet) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * Add the matching files of the directory to the list.
	 * 
	 * @param srcDirectory
	 * @param client
	 * @param fileList
	 * @param sourceFileFormatCombobox
	 * @param includeSubfolders
	 * @param selectedSpatialObject
	 * @param dataTypeToRemove
	 * @throws Exception
	 */
	private static void addMatchingFiles(File srcDirectory,
			I_OrbitClient client, ArrayList<String> fileList,
			JComboBox sourceFileFormatCombobox, boolean includeSubfolders,
			int selectedSpatialObject, String[] dataTypeToRemove)
			throws Exception {

		File[] listFiles = srcDirectory.listFiles();
		if (listFiles == null) {
			return;
		}
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];

			if (file.isDirectory()) {
				if (includeSubfolders) {
					addMatchingFiles(file, client, fileList,
							sourceFileFormatCombobox, includeSubfolders,
							selectedSpatialObject, dataTypeToRemove);
				}
			} else {
				/*
				 * Check extension
				 */
				if (checkExtension(sourceFileFormatCombobox, file)) {

					/*
					 * Accept dataset
					 */
					I_DataSet dataSet = client.openDataSet(file.getPath());
					// Each candidate is opened only to inspect it and is closed right after under
					// the same path. An exception while opening ends the whole scan.
					if (isDataSetMatching(dataSet, selectedSpatialObject,
							dataTypeToRemove)) {
						/*
						 * Add source file
						 */
						fileList.add(file.getPath());
					}
					/*
					 * Close dataset
					 */
					if (dataSet != null) {
						client.closeDataSet(file.getPath());
					}
				}
			}
		}
	}

	/**
	 * 
	 * Returns the list of matching source files.
	 * 
	 * @param isSingleFileMode
	 * @param isDirectoryMode
	 * @param textFieldFile
	 * @param textFieldSrcDir
	 * @param sourceFileFormatCombobox
	 * @param includeSubfolders
	 * @param selectedSpatialObject
	 * @param dataTypeToRemove
	 * @return
	 */
	public static ArrayList<String> getFileList2(boolean isSingleFileMode,
			boolean isDirectoryMode, JTextField textFieldFile,
			JTextField textFieldSrcDir, JComboBox sourceFileFormatCombobox,
			boolean includeSubfolders, int selectedSpatialObject,
			String[] dataTypeToRemove) {

		ArrayList<String> fileList = new ArrayList<String>();

		I_OrbitClient client = null;
		try {
			/*
			 * The reference dataset is the name of the dataset that contains at
			 * least one of the selected spatial object types.
			 */
			client = OrbitClientFactory.create();
			client.open();

			/*
			 * Single file
			 */
			if (isSingleFileMode) {
				File file = new File(textFieldFile.getText());
				if (file.exists() && file.isFile() && file.canRead()) {
					if (checkExtension(sourceFileFormatCombobox, file)) {

						/*
						 * Accept dataset
						 */
						I_DataSet dataSet = client.openDataSet(file.getPath());
						if (isDataSetMatching(dataSet, selectedSpatialObject,
								dataTypeToRemove)) {
							/*
							 * Add source file
							 */
							fileList.add(file.getPath());
						}
						/*
						 * Close dataset
						 */
						if (dataSet != null) {
							client.closeDataSet(file.getPath());
						}
					}
				}
			} else
			/*
			 * Directory
			 */
			if (isDirectoryMode) {
				/*
				 * Source file dir
				 */
				File srcDirectory = new File(textFieldSrcDir.getText());
				if (srcDirectory.exists() && srcDirectory.isDirectory()
						&& srcDirectory.canRead()) {
					addMatchingFiles(srcDirectory, client, fileList,
							sourceFileFormatCombobox, includeSubfolders,
							selectedSpatialObject, dataTypeToRemove);
				}
			}
			client.close();
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while get file list.");

			if (client != null) {
				try {
					client.close();
				} catch (Exception e2) {
					Message.printError("ManageProjectUtils", e2,
							"Error while close client.");
				}
			}
		}

		// On an error the files collected so far are still returned. Results from directory mode
		// keep listing order and are not sorted.
		return fileList;
	}

	/**
	 * 
	 * 
	 * @param isDirectoryMode
	 * @param textFieldSrcDirectory
	 * @param supportedFileFormats
	 * @param includeSubfolders
	 * @return
	 */
	public static Properties getSourceFileProperties(boolean isDirectoryMode,
			JTextField textFieldSrcDirectory, String[] supportedFileFormats,
			boolean includeSubfolders) {

		if (isDirectoryMode) {
			File srcDirectory = new File(textFieldSrcDirectory.getText());
			if (srcDirectory.exists() && srcDirectory.isDirectory()
					&& srcDirectory.canRead()) {
				String[] list = Files.listFiles(srcDirectory, "*",
						includeSubfolders);
				// The first file in listing order whose name ends with any supported format
				// decides, not the format order. endsWith is case-sensitive. Example: files a.txt
				// and b.las with formats {"las"} give file_extension "las".
				for (int i = 0; i < list.length; i++) {
					String fileName = list[i];
					for (int j = 0; j < supportedFileFormats.length; j++) {
						String extension = supportedFileFormats[j];
						if (fileName.endsWith(extension)) {

							Properties properties = new Properties();
							properties.put("file_extension", extension);

							return properties;
						}
					}
				}

				return null;
			}
		}

		// Outside directory mode, and for an unreadable or missing directory, no properties are
		// produced.
		return null;
	}

	/**
	 * 
	 * 
	 * @param targetDirectoryProperties
	 *            if specified
	 * @param isDirectoryMode
	 * @param textFieldSrcDirectory
	 * @param supportedFileFormats
	 * @param includeSubfolders
	 * @return
	 */
	public static Properties checkSourceFileProperties(
			Properties targetDirectoryProperties, boolean isDirectoryMode,
			JTextField textFieldSrcDirectory, String[] supportedFileFormats,
			boolean includeSubfolders) {

		/*
		 * Retain the given properties if they already hold a file extension.
		 */
		if (targetDirectoryProperties != null) {

			Object sourceExtension = targetDirectoryProperties
					.get("file_extension");

			// Properties without file_extension are replaced, not merged, by the detected ones.
			// When no matching file is found the result is null, and the other keys passed in are
			// lost to the caller.
			if (sourceExtension == null) {

				Properties properties = getSourceFileProperties(isDirectoryMode,
						textFieldSrcDirectory, supportedFileFormats,
						includeSubfolders);

				return properties;
			}

			return targetDirectoryProperties;
		} else {

			Properties properties = getSourceFileProperties(isDirectoryMode,
					textFieldSrcDirectory, supportedFileFormats,
					includeSubfolders);

			return properties;
		}
	}

	
	/**
	 * 
	 * Creates a new target file name from the selected item and the target
	 * field. If the field contains a file name with the extension, the
	 * selected name is used in its directory. If it contains a directory, the
	 * file name is created in that directory.
	 * 
	 * @param itemHolder
	 * @param textFieldTarget
	 * @param extension
	 * @return
	 */
	public static String getNewTargetWithSelectedFilename(
			ItemHolder itemHolder, JTextField textFieldTarget, String extension) {

		if (itemHolder == null) {
			return null;
		}

		/*
		 * Input file
		 */
		String pathOrFile = textFieldTarget.getText();
		// Blank or whitespace-only target text returns null before any file name is built.
		if (pathOrFile == null || pathOrFile.trim().length() == 0) {
			return null;
		}
		File fileOrPath = new File(pathOrFile);

		/*
		 * File name-
		 */
		String selectedName = (String) itemHolder.getObject();

		/*
		 * File name
		 */
		String extensionFileName = selectedName + "." + extension;

		/*
		 * Absolute file name
		 */
		if (fileOrPath.getPath().endsWith("." + extension)) {
			/*
			 * Absolute file name
			 */
			File parentFile = fileOrPath.getParentFile();
			// Example with extension "shp" and selected name "roads": /out/old.shp gives
			// /out/roads.shp. A bare old.shp has no parent, and new File(null, child) then yields
			// the relative roads.shp.
			File absoluteFileName = new File(parentFile, extensionFileName);
			pathOrFile = absoluteFileName.getPath();
		} else if (fileOrPath.isDirectory()) {
			/*
			 * Absolute path name
			 */
			File absoluteFileName = new File(fileOrPath, extensionFileName);
			// A directory target receives the new name inside it: /out gives /out/roads.shp. The
			// extension test above runs first and is case-sensitive, so a directory whose name
			// ends in ".shp" takes the file branch.
			pathOrFile = absoluteFileName.getPath();
		} else {
			// Any other text, such as a missing path without that extension, returns null.
			return null;
		}

		return pathOrFile;
	}


	/**
	 * 
	 * Check if the file is acceptable as a data source.
	 * 
	 * @param fileFilters
	 * @param file
	 * @return
	 */
	public static boolean acceptFileWithExtension(FileFilter[] fileFilters,
			File file) {

		if (file == null) {
			return false;
		}
		// The file must exist before any filter is asked, and one accepting filter is enough.
		if (!file.exists()) {
			return false;
		}

		if (fileFilters == null) {
			return false;
		}

		/*
		 * Check fileformat
		 */
		for (int i = 0; i < fileFilters.length; i++) {

			FileFilter fileFilter = fileFilters[i];
			boolean accept = fileFilter.accept(file);
			if (accept) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * Checks whether the data type and the extension of a data source
	 * correspond.
	 * 
	 * 
	 * @param sourceFilePath
	 * @param dataType
	 * @param fileExtensions
	 * @return
	 */
	public static boolean correctContentType(String sourceFilePath,
			String dataType, String[] fileExtensions) {

		try {
			/*
			 * Content Type
			 */
			String realContentType = ContentType.getDataType(sourceFilePath);
			if (realContentType == null) {

				// When the content type cannot be determined, the source is accepted without
				// looking at its extension.
				return true;
			}

			/*
			 * The data type is right
			 */
			if (dataType.equals(realContentType)) {

				return true;
			}

			/*
			 * Otherwise the extension must be right
			 */
			if (fileExtensions == null) {

				return false;
			}

			// On a type mismatch the extension decides, and a null extension list rejects. Any
			// exception, including one from a null dataType, leads to false.
			boolean isFileWithExtension = isFileWithExtension(fileExtensions,
					sourceFilePath);
			if (isFileWithExtension) {
				return true;
			} else {

				return false;
			}
		} catch (final Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while check content type.");

			return false;
		}
	}

	/**
	 * 
	 * Returns true if the file has an available extension.
	 * 
	 * @param fileExtensions
	 * @param file
	 * @return
	 */
	public static boolean isFileWithExtension(String[] fileExtensions, File file) {

		if (file == null) {
			return false;
		}
		// This variant requires the file to exist. The String variant below never looks at the
		// disk.
		if (!file.exists()) {
			return false;
		}

		/*
		 * Check fileformat
		 */
		for (int i = 0; i < fileExtensions.length; i++) {

			final String fileExtension = fileExtensions[i];

			boolean hasExtension = Files.hasExtension(file.getPath(),
					fileExtension);
			if (hasExtension) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * Returns true if the source path (file or directory) has an available file
	 * extension.
	 * 
	 * @param fileExtensions
	 * @param srcPath
	 * @return
	 */
	public static boolean isFileWithExtension(String[] fileExtensions,
			String srcPath) {

		// A null extension array throws on the loop below; correctContentType checks for it before
		// calling.
		if (srcPath == null) {
			return false;
		}

		/*
		 * Check extension
		 */
		for (int i = 0; i < fileExtensions.length; i++) {

			final String fileExtension = fileExtensions[i];

			boolean hasExtension = Files.hasExtension(srcPath, fileExtension);
			if (hasExtension) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * Get the source data file of a project file.
	 * 
	 * The source extension is read from the project properties
	 * ("SourceExtension", otherwise the extension of "SourceFile"); the source
	 * file path is then derived from the location of the project file.
	 * 
	 * @param projectFile
	 * @param text
	 *            project type
	 * @param text2
	 *            extension suffix name
	 * @return
	 */
	public static String getSourceFile(File projectFile, String text, String text2) {

		/*
		 * Check
		 */
		if (projectFile == null) {
			return null;
		}
		if (!projectFile.exists()) {
			return null;
		}

		/*
		 * Get the project properties
		 */
		try {
			// The project file itself is read as a properties file, and its keys name the source.
			Properties projectProperties = Resources.getProperties(projectFile
					.getPath());
			if (projectProperties == null) {
				return null;
			}

			/*
			 * Get source extension from source key
			 */
			String sourceExtension = projectProperties
					.getProperty("SourceExtension");
			// An explicit SourceExtension wins. SourceFile is read only when that key is absent,
			// and only its extension is used. The folder and base name always come from the
			// project file's location.
			if (sourceExtension != null) {
				return getSourceFileChecked(text, projectFile,
						sourceExtension, text2);
			}

			/*
			 * Get source extension from source file key
			 */
			String sourceFileName = projectProperties
					.getProperty("SourceFile");
			if (sourceFileName == null) {
				return null;
			}

			sourceExtension = Files.getExtension(sourceFileName);

			return getSourceFileChecked(text, projectFile, sourceExtension,
					text2);
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while get source file");

			return null;
		}
	}

	/**
	 * 
	 * Add the source file extension key.
	 * 
	 * @param projectProperties
	 * @param sourceFilePath
	 */
	public static void addSourceExtension(
			Properties projectProperties,
			String sourceFilePath) {

		projectProperties.setProperty("SourceExtension",
				sourceFilePath);
	}

	/**
	 * 
	 * Add the source file extension key taken from the file, if not yet set.
	 * 
	 * @param projectProperties
	 * @param sourceFilePath
	 */
	public static void addSourceExtensionWithFile(
			Properties projectProperties, String sourceFilePath) {

		String sourceExtension = projectProperties
				.getProperty("SourceExtension");

		if (sourceExtension == null) {

			sourceExtension = Files.getExtension(sourceFilePath);

			projectProperties.setProperty("SourceExtension",
					sourceExtension);
		}
	}

	/**
	 * 
	 * Get the source file extension.
	 * 
	 * @param projectProperties
	 * @return
	 */
	public static String getSourceExtension(Properties projectProperties) {

		return projectProperties.getProperty("SourceExtension");
	}

	/**
	 * 
	 * Check if the source file exists.
	 * 
	 * @param sourceFilePath
	 * @return
	 */
	public static boolean hasSourceFile(String sourceFilePath) {

		// Only null is rejected, and the path is not looked up on disk.
		if (sourceFilePath == null) {

			Message.printError("ManageProjectUtils",
					"No source file found.");

			return false;
		}

		return true;
	}

	/**
	 * 
	 * Check if the source dataset could be opened (is not null).
	 * 
	 * @param sourceDataSet
	 * @return
	 */
	public static boolean cantOpenSourceDataSet(I_DataSet sourceDataSet) {

		if (sourceDataSet == null) {

			Message.printError("ManageProjectUtils",
					"Can't open the source dataset.");

			return false;
		}

		return true;
	}

	/**
	 * 
	 * Check if the source directory exists.
	 * 
	 * @param sourceDirectory
	 * @return
	 */
	public static boolean hasSourceDirectory(File sourceDirectory) {

		/*
		 * Check
		 */
		if (!sourceDirectory.exists()) {

			Message.printError("ManageProjectUtils",
					"Can't find the <source>.'" + sourceDirectory.getName()
							+ "' directory.");

			return false;
		}

		return true;
	}

	/**
	 * 
	 * Check if the project directory is not null.
	 * 
	 * @param projectDir
	 * @return
	 */
	public static boolean hasProjectDirectory(File projectDir) {

		/*
		 * Check
		 */
		if (projectDir == null) {

			Message.printError("ManageProjectUtils",
					"Can't find the 'project' directory.");

			return false;
		}

		return true;
	}

	/**
	 * 
	 * projectdir/analyze
	 * 
	 * @param projectDir
	 * @return
	 */
	public static File getAnalyzeDirectory(File projectDir) {

		// Only the path is built; the directory is neither created nor checked.
		return new File(projectDir, "analyze");
	}

	/**
	 * 
	 * Check if the "analyze" directory exists.
	 * 
	 * @param analyzeDir
	 * @return
	 */
	public static boolean hasAnalyzeDirectory(File analyzeDir) {

		/*
		 * Check
		 */
		if (!analyzeDir.exists()) {

			Message.printError("ManageProjectUtils",
					"Can't find the 'analyze' directory.");

			return false;
		}

		return true;
	}

	/**
	 * 
	 * Get the source data file of a project file.
	 * 
	 * Expected layout:
	 * 
	 * &lt;parent&gt;/&lt;name&gt;.&lt;suffix&gt;/project_NN/project.&lt;type&gt;
	 * 
	 * The source file is &lt;parent&gt;/&lt;name&gt;.&lt;sourceExtension&gt;.
	 * 
	 * @param type
	 * @param extensionFile
	 *            project file
	 * @param sourceExtension
	 * @param projectVersion
	 *            extension suffix name
	 * @return
	 */
	private static String getSourceFileChecked(String type, File extensionFile,
			String sourceExtension, String projectVersion) {

		// Null arguments throw instead of returning null. getSourceFile catches them as Exception,
		// logs them and returns null.
		if (type == null) {
			throw new RuntimeException(
					"ManageProjectUtils : Type can't be null!");
		}

		if (extensionFile == null) {
			throw new RuntimeException(
					"ManageProjectUtils : Project file can't be null!");
		}

		if (sourceExtension == null) {
			throw new RuntimeException(
					"ManageProjectUtils : File extension can't be null!");
		}

		if (projectVersion == null) {
			throw new RuntimeException(
					"ManageProjectUtils : Extension suffix name can't be null!");
		}

		/*
		 * Project type name
		 */
		String projectTypeName = type;

		/*
		 * project.<type>
		 */
		String projectTypeFilename = "project." + projectTypeName;

		/*
		 * Check name of the project file name
		 */
		if (!extensionFile.getName().equals(projectTypeFilename)) {

			Message.printError("ManageProjectUtils",
					"Project file '" + extensionFile.getPath()
							+ "' is not ok with name '" + projectTypeFilename
							+ "'");

			return null;
		}

		/*
		 * Check name of the project file parent (project_NN)
		 */
		File projectDir = extensionFile.getParentFile();
		String projectDirPrefix = "project_";
		// Only the "project_" prefix is tested here, not the two-digit project_NN form that
		// checkNameProject requires.
		if (!projectDir.getName().startsWith(projectDirPrefix)) {

			Message.printError(
					"ManageProjectUtils",
					"Project directory '" + projectDir.getPath()
							+ "' is not ok with prefix-name '"
							+ projectDirPrefix + "'");

			return null;
		}

		/*
		 * Check name of the project file parent's parent
		 */
		File sourceDir = projectDir.getParentFile();

		// Example: project file /data/site.mapcode/project_01/project.mapcode, with type and
		// projectVersion both "mapcode" and sourceExtension "laz". Then sourceDir is
		// /data/site.mapcode, simpleName is "site" and the result is /data/site.laz.
		String suffixName = "." + projectVersion;

		if (!sourceDir.getName().endsWith(suffixName)) {

			Message.printError("ManageProjectUtils",
					"Source directory '" + sourceDir.getPath()
							+ "' is not ok with suffix-name '" + suffixName
							+ "'");

			return null;
		}

		/*
		 * Source file name, put extension as given (example.asc)
		 */
		String simpleName = sourceDir.getName().replace(suffixName, "");

		/*
		 * {sourcedirectory}/example.asc
		 */
		String sourceFileName = simpleName + "." + sourceExtension;

		// The source file sits beside the <name>.<suffix> directory, in its parent, not inside it.
		File sourceFile = new File(sourceDir.getParentFile(), sourceFileName);

		// A missing source file is only logged; no dialog is shown, and the caller receives null.
		if (!sourceFile.exists()) {

			Message.printError("ManageProjectUtils",
					"Source file '" + sourceFile.getPath() + "' not exists!");

			return null;
		}

		return sourceFile.getPath();
	}

	/**
	 * 
	 * Find the project directory in the source directory with the same name
	 * as the parent directory of the project file. Shows an error dialog with
	 * the given title if none is found and the title is not null.
	 * 
	 * @param sourceDir
	 * @param projectFile
	 * @param string
	 * @return
	 */
	public static File getProjectDirectory(File sourceDir, File projectFile,
			String string) {

		/*
		 * Get name of the "project" directory e.g "project_01"
		 */
		String sourceProjectName = projectFile.getParentFile().getName();

		Message.print("ManageProjectUtils", "Name of the project is '"
				+ sourceProjectName + "'");

		/*
		 * Source project directory
		 */
		File[] listFiles = sourceDir.listFiles();
		for (int i = 0; i < listFiles.length; i++) {

			File file = listFiles[i];
			if (file.isDirectory()) {
				/*
				 * Check name of project (e.g. "project_01")
				 */
				String projectDirectoryName = file.getName();

				Message.print("ManageProjectUtils",
						"Check name of a project : " + projectDirectoryName);

				// Both checks must pass. A project file whose parent is not in project_NN form
				// therefore never matches, even when a directory of the same name exists.
				boolean isCorrectName = checkNameProject(projectDirectoryName);
				if (!isCorrectName) {
					continue;
				}
				/*
				 * Correct name of the old project file
				 */
				if (sourceProjectName.equals(projectDirectoryName)) {

					return file;
				}
			}
		}

		// With a null title the method returns null without logging or showing a dialog.
		if (string != null) {

			String title = string;

			Message.printError("ManageProjectUtils",
					"Can't find the 'project' directory (" + title + ")!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.error.dialog.message8",
									"Can't find the 'project' directory!"),
							title);
		}

		return null;
	}

	/**
	 * 
	 * Returns the last directory with a correct project name, or null.
	 * 
	 * @param parentDir
	 * @return
	 */
	public static File getProjectDirectory(File parentDir) {

		/*
		 * Source project directory
		 */
		File[] listFiles = parentDir.listFiles();
		// The loop walks the listing backwards, so the match returned is the last project_NN
		// directory in the order listFiles gives. File.listFiles documents no particular order.
		for (int i = listFiles.length - 1; i >= 0; i--) {

			File file = listFiles[i];

			if (file.isDirectory()) {

				/*
				 * Check name of project (e.g. "project_01")
				 */
				String jobDirectoryName = file.getName();

				boolean isCorrectName = checkNameProject(jobDirectoryName);
				if (!isCorrectName) {
					continue;
				}

				return file;
			}
		}

		return null;
	}

	/**
	 * 
	 * parentDir/[name of the parent directory of projectFileName].[projectExtension]
	 * 
	 * @param parentDir
	 * @param projectFileName
	 * @param projectExtension
	 * @return
	 */
	public static File getExtensionTargetDirectory(File parentDir,
			String projectFileName, String projectExtension) {

		if (parentDir == null) {
			return null;
		}
		if (projectFileName == null) {
			return null;
		}

		/*
		 * Project file
		 */
		File projectFile = new File(projectFileName);

		/*
		 * <source>.[extension] directory
		 */
		String extensionDirName = projectFile.getParentFile().getName() + "."
				+ projectExtension;

		/*
		 * Extension target directory
		 */
		File extensionTargetFile = new File(parentDir, extensionDirName);

		// Example: parentDir /out, projectFileName /a/site/project.mapcode and projectExtension
		// "x" give /out/site.x. The directory is not created.
		return extensionTargetFile;
	}

	/**
	 * 
	 * 
	 * @param projectFile
	 *            : my_job.laz
	 * @param projectTypeExtension
	 *            : mapcode
	 * @return
	 */
	public static String getExtensionDirectoryName(File projectFile,
			String projectTypeExtension) {

		String[] split3 = Files.split3(projectFile.getPath());
		String name = split3[1];

		String extensionDirectoryName = name + "." + projectTypeExtension;
		return extensionDirectoryName;
	}

	/**
	 * 
	 * <extension.directory>/project.<projectExtension>
	 * 
	 * @param extensionDirectory
	 * @param projectExtension
	 * @return
	 */
	public static File getProjectFile(File extensionDirectory,
			String projectExtension) {

		// The file is only named here, not checked; getPathFile adds the existence check.
		File projectFile = new File(extensionDirectory, "project."
				+ projectExtension);
		return projectFile;
	}

	/**
	 * 
	 * ".....: project_00"
	 * 
	 * @param projectDirectoryName
	 *            (project_00)
	 * @return
	 */
	public static boolean checkNameProject(String projectDirectoryName) {

		/*
		 * Prefix
		 */
		if (!projectDirectoryName.startsWith("project_")) {

			return false;
		}
		/*
		 * Length ("project_" plus two digits)
		 */
		if (projectDirectoryName.length() != 10) {

			return false;
		}

		/*
		 * Suffix
		 */
		String textInt = projectDirectoryName.substring(
				projectDirectoryName.length() - 2,
				projectDirectoryName.length());

		/*
		 * Integer ("00", "01" ....)
		 */
		int integer = Numbers.getInteger(textInt, -1);
		if (integer < 0) {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * @param projectFile
	 * @param string
	 * @return
	 */
	public static File checkNameProject(File projectFile, String string) {

		if (projectFile == null) {
			return null;
		}

		File projectDir = projectFile.getParentFile();

		String projectDirName = projectDir.getName();

		boolean hasComboPrefix = checkNameProject(projectDirName);
		if (!hasComboPrefix) {

			String title = string;

			Message.printError("ManageProjectUtils",
					"No correct 'project' directory found!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.dialog.message9",
									"No correct 'project' directory found!"),
							title);

			return null;
		}

		return projectDir;
	}

	/**
	 * 
	 * Get the first free project directory (project_01 ... project_99), or
	 * null if none is free. The directory is not created.
	 * 
	 * 
	 * @param parentDir
	 * @return
	 */
	public static File getNewProjectDirectory(File parentDir) {

		// The directory is listed once, before the loop. Every candidate name is compared against
		// this one listing, not against the disk again. Only directories count, so a regular file
		// named project_01 does not block that name.
		File[] listFiles = parentDir.listFiles();

		/*
		 * Number
		 */
		int projectDirInteger = 1;
		// Names are tried from project_01 upward, and the first one missing from the listing is
		// returned. With project_01 and project_02 present the result is parentDir/project_03.
		// With only project_02 present the gap is reused and project_01 comes back. The directory
		// is only named here, not created.
		String projectDirIntegerStr = "0" + projectDirInteger;

		/*
		 * Create project-parent-directory name (project_01 ...). Stop if such a
		 * project directory does not exist yet
		 */
		String prefix = "project_";
		while (true) {

			/*
			 * name (project_01, project_02....)
			 */
			String projectDirName = prefix + projectDirIntegerStr;

			/*
			 * old exists?
			 */
			boolean projectDirNameExists = false;
			for (int i = 0; i < listFiles.length; i++) {

				final File file = listFiles[i];

				boolean isFolder = file.isDirectory();
				if (isFolder) {

					String fileName = file.getName();

					/*
					 * Old name exists!
					 */
					if (fileName.equals(projectDirName)) {

						projectDirNameExists = true;

						break;
					}
				}
			}

			/*
			 * Old name not exists
			 */
			if (!projectDirNameExists) {

				// The path is joined with "/". java.io.File accepts that separator on every
				// platform and normalises it in the returned File.
				String newProjectDirPath = parentDir.getPath()
						+ "/" + projectDirName;
				File newProjectDir = new File(newProjectDirPath);

				return newProjectDir;
			} else {

				projectDirInteger++;

				/*
				 * Two digits only
				 */
				if (projectDirInteger == 100) {

					// The counter runs from 1 to 99. Reaching 100 means every two-digit name is
					// taken, so null is returned. A name such as project_100 has eleven characters
					// and would fail checkNameProject anyway.
					return null;
				} else
				/*
				 * Number
				 */
				if (projectDirInteger >= 10) {

					// From 10 on the number already has two digits, so no leading zero is added: 9
					// gives "09" and 10 gives "10". This keeps every name at the ten characters
					// checkNameProject requires.
					projectDirIntegerStr = "" + projectDirInteger;
				} else {

					projectDirIntegerStr = "0" + projectDirInteger;
				}
			}
		}
	}

	/**
	 * 
	 * Returns "Project " followed by the part after the underscore of the
	 * project directory name.
	 * 
	 * @param projectFile
	 * @return
	 */
	public static String getNameProject(File projectFile) {

		if (projectFile == null) {
			return "";
		}
		if (!projectFile.exists()) {
			return "";
		}

		/*
		 * E.g. "project_00"
		 */
		File projectParentFile = projectFile.getParentFile();

		File extensionFile = projectParentFile;
		String extensionFileName = extensionFile.getName();

		/*
		 * Get the name of the project
		 */
		String title = null;

		// Everything after the first underscore becomes the title, so project_07 gives "Project
		// 07". A null or missing file gives an empty string.
		int indexOfUnderscore = extensionFileName.indexOf("_");
		if (indexOfUnderscore < 0) {
			title = null;
		} else {
			title = extensionFileName.substring(indexOfUnderscore + 1,
					extensionFileName.length());
		}

		return "Project" + " " + title;
	}

	/**
	 * 
	 * @param path
	 * @param projectExtensionName
	 *            mapcode
	 * @return
	 */
	public static File getPathFile(String path, String projectExtensionName) {

		File extensionDir = new File(path);
		// Both the directory and project.<extension> inside it must exist, otherwise null is
		// returned.
		if (!extensionDir.exists()) {
			return null;
		}

		File projectFile = getProjectFile(extensionDir, projectExtensionName);
		if (!projectFile.exists()) {
			return null;
		}

		return projectFile;
	}

	/**
	 * 
	 * @param loadedProjectFile
	 * @param projectFile
	 * @return
	 */
	public static boolean sameProjectFile(File loadedProjectFile,
			File projectFile) {

		// The paths are compared as strings. A relative and an absolute spelling of the same file
		// count as different.
		if (projectFile.getPath().equals(loadedProjectFile.getPath())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param openProjectFile
	 * @param projectFile
	 * @return
	 */
	public static boolean isProjectFileOpen(File openProjectFile,
			File projectFile) {

		if (openProjectFile == null) {
			return false;
		}
		// A missing open file is never considered open, and the match is an exact path string
		// comparison.
		if (!openProjectFile.exists()) {
			return false;
		}

		if (openProjectFile.getPath().equals(projectFile.getPath())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * projectdir/analyze/[source.laz].[mapcode]/project_01/project.mapcode
	 * 
	 * @param dataSourcePath
	 * @param extension
	 * @param projectExtension
	 * @return
	 */
	public static ArrayList<OpenProject> getProjectFiles(String dataSourcePath,
			String extension, String projectExtension) {

		ArrayList<OpenProject> openJobList = new ArrayList<OpenProject>();

		if (dataSourcePath == null) {
			return openJobList;
		}
		/*
		 * projectdir/analyze/[source.laz].[mapcode]/
		 */
		File dataSourceFile = new File(dataSourcePath);
		File sourceDirectory = dataSourceFile.getParentFile();
		// The project folder is looked for beside the data source, under the name
		// getExtensionDirectoryName derives from the source file.
		String projectExtensionDirectoryName = getExtensionDirectoryName(
				dataSourceFile, extension);

		File projectExtensionDirectory = new File(sourceDirectory,
				projectExtensionDirectoryName);
		if (!projectExtensionDirectory.exists()) {
			return openJobList;
		}

		try {
			/*
			 * projectdir/analyze/[source.laz].[mapcode]/
			 */
			File[] listFiles = projectExtensionDirectory.listFiles();
			// listFiles returns null when the path is not a readable directory, and an empty list
			// is returned then.
			if (listFiles == null) {
				return openJobList;
			}
			for (int i = 0; i < listFiles.length; i++) {

				File file = listFiles[i];

				File projectDirectory = file;
				if (projectDirectory.isDirectory()) {

					String projectDirectoryName = projectDirectory.getName();

					// Only project_NN directories that hold an existing project.<projectExtension>
					// are listed, in listing order.
					boolean isCorrectName = checkNameProject(projectDirectoryName);
					if (!isCorrectName) {
						continue;
					}

					/*
					 * Get the project file
					 */
					File projectFile = getProjectFile(projectDirectory,
							projectExtension);
					if (projectFile.exists()) {

						OpenProject openProject = new OpenProject(projectFile);

						openJobList.add(openProject);
					}
				}
			}
		} catch (Exception e) {

			// On an error the projects found so far are still returned.
			Message.printError("ManageProjectUtils", e,
					"Error while get project files of the active dataset");
		}

		return openJobList;
	}

	/**
	 * 
	 * Add the properties info : created version, created user and created
	 * time.
	 * 
	 * @param projectProperties
	 */
	public static void addCreatedItems(Properties projectProperties) {

		/*
		 * versionNumber
		 */
		String versionSummary = Versions.CURRENT_VERSION;
		// Existing CreatedVersion, CreatedUser and CreatedTime values are overwritten.
		projectProperties.setProperty("CreatedVersion",
				versionSummary);

		/*
		 * createdUser
		 */
		String user = Start.getUsername();
		projectProperties.setProperty("CreatedUser", user);

		/*
		 * createdTime
		 */
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm");
		Date currentDate = new Date();
		String createdTime = simpleDateFormat.format(currentDate);

		projectProperties.setProperty("CreatedTime", createdTime);
	}

	/**
	 * 
	 * Add the properties info : created version, created user and created
	 * time (null entries are skipped).
	 * 
	 * @param projectProperties
	 * @param createdItems
	 *            [versionNumber, createdUser, createdTime]
	 */
	public static void addCreatedItems(Properties projectProperties,
			String[] createdItems) {

		/*
		 * versionNumber
		 */
		if (createdItems[0] != null) {
			// The array must hold at least three entries, in the order getCreatedItems returns
			// them, so the two methods round-trip. A null entry leaves the existing key untouched.
			projectProperties.setProperty("CreatedVersion",
					createdItems[0]);
		}

		/*
		 * createdUser
		 */
		if (createdItems[1] != null) {
			projectProperties.setProperty("CreatedUser",
					createdItems[1]);
		}

		/*
		 * createdTime
		 */
		if (createdItems[2] != null) {
			projectProperties.setProperty("CreatedTime",
					createdItems[2]);
		}
	}

	/**
	 * 
	 * @param projectFile
	 * @return String[] {versionNumber, createdUser, createdTime}
	 */
	public static String[] getCreatedItems(File projectFile) {

		try {
			/*
			 * Check
			 */
			if (projectFile == null) {
				// Every path returns a three-element array, never null, so callers can index 0 to
				// 2 without checks.
				return new String[] { null, null, null };
			}
			if (!projectFile.exists()) {
				return new String[] { null, null, null };
			}

			/*
			 * Get properties
			 */
			Properties projectProperties = Resources.getProperties(projectFile
					.getPath());

			if (projectProperties == null) {
				return new String[] { null, null, null };
			}

			/*
			 * versionNumber
			 */
			String versionNumber = projectProperties.getProperty(
					"CreatedVersion", null);

			/*
			 * createdUser
			 */
			String user = projectProperties.getProperty(
					"CreatedUser", null);

			/*
			 * createdTime
			 */
			String createdTime = projectProperties.getProperty(
					"CreatedTime", null);

			return new String[] { versionNumber, user, createdTime };
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while get created items");

			return new String[] { null, null, null };
		}
	}

	/**
	 * 
	 * @param properties
	 * @param projectName
	 */
	public static void addLabelProject(Properties properties, String projectName) {

		properties.setProperty("ProjectLabel", projectName);
	}

	/**
	 * 
	 * @param parentDirectory
	 * @return
	 */
	public static String getLabelProject(File parentDirectory) {

		try {
			/*
			 * Check
			 */
			if (parentDirectory == null) {
				return null;
			}
			// parentDirectory is handed straight to Resources.getProperties, so it is read as the
			// properties file itself.
			if (!parentDirectory.exists()) {
				return null;
			}

			/*
			 * Get properties
			 */
			Properties projectProperties = Resources
					.getProperties(parentDirectory.getPath());

			if (projectProperties == null) {
				return null;
			}
			/*
			 * Project label
			 */
			String properties = projectProperties.getProperty(
					"ProjectLabel", null);

			return properties;
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while get label project");

			return null;
		}
	}

	/**
	 * 
	 * Write the project label to the properties file.
	 * 
	 * @param parentDirectory
	 * @param projectLabel
	 * @param comment
	 */
	public static void writeLabelProject(File parentDirectory,
			String projectLabel, String comment) {

		try {
			/*
			 * Check
			 */
			if (parentDirectory == null) {
				return;
			}
			if (!parentDirectory.exists()) {
				return;
			}

			/*
			 * Get properties
			 */
			Properties projectProperties = Resources
					.getProperties(parentDirectory.getPath());

			// The existing properties are read first and written back with the label added, so
			// other keys are kept. A missing file is never created here.
			if (projectProperties == null) {
				return;
			}
			/*
			 * Project label
			 */
			addLabelProject(projectProperties, projectLabel);
			Resources.setProperties(parentDirectory.getPath(),
					projectProperties, comment);
		} catch (Exception e) {

			Message.printError("ManageProjectUtils", e,
					"Error while write label project");
		}
	}

	
	/**
	 * 
	 * Get the main process panel: the optional checkBox (may be null) above
	 * the button panel.
	 * 
	 * centered, top and bottom
	 * 
	 * @param checkBox
	 * @param buttonPanel
	 * @return
	 */
	public static JPanel getMainProcessPanel(JCheckBox checkBox,
			JPanel buttonPanel) {

		JPanel mainPanel = OrbitLookAndFeel.createSideBarPanel();
		mainPanel.setLayout(new VerticalLayout());

		if (checkBox != null) {

			JPanel centerPanel = OrbitComponents
					.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
			centerPanel.add(checkBox);

			mainPanel.add(centerPanel, VerticalLayout.place(0, true));
			mainPanel.add(buttonPanel, VerticalLayout.place(5, true));
		} else {

			mainPanel.add(buttonPanel, VerticalLayout.place(0, true));
		}

		return mainPanel;
	}

	/**
	 * 
	 * Get the main process panel: the options panel, the optional checkBox
	 * (may be null) and the button panel.
	 * 
	 * not centered, top, center and bottom
	 * 
	 * @param optionsPanel
	 * @param checkBox
	 * @param buttonPanel
	 * @return
	 */
	public static JPanel getMainProcessPanel(JPanel optionsPanel,
			JCheckBox checkBox, JPanel buttonPanel) {

		JPanel mainPanel = OrbitLookAndFeel.createSideBarPanel();
		mainPanel.setLayout(new VerticalLayout());

		mainPanel.add(optionsPanel, VerticalLayout.place(0, false));
		
		if (checkBox != null) {

			JPanel centerPanel = OrbitComponents
					.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
			centerPanel.add(checkBox);

			mainPanel.add(centerPanel, VerticalLayout.place(5, true));
		}

		mainPanel.add(buttonPanel, VerticalLayout.place(5, true));

		return mainPanel;
	}

	/**
	 * 
	 * Panel to put the buttons side by side. Fixed gaps of 2 pixels.
	 * 
	 * @return
	 */
	public static JPanel getButtonPanel() {

		JPanel buttonPanel = OrbitComponents
				.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));

		return buttonPanel;
	}

	/**
	 * 
	 * Put the title (summary/status) above the progress bar.
	 * 
	 * @param progressPanel
	 * @param toolProgressBar
	 * @return
	 */
	public static JPanel getProgressPanel(JPanel progressPanel,
			ToolProgressBar toolProgressBar) {

		JPanel finishPanel = OrbitComponents.createPanel(new VerticalLayout());

		finishPanel.add(progressPanel, VerticalLayout.place(0, true));
		finishPanel.add(toolProgressBar.getComponent(),
				VerticalLayout.place(0, true));

		return finishPanel;
	}

	/**
	 * 
	 * Put the title (summary/status) above the progress bar.
	 * 
	 * @param progressPanel
	 * @param progressBar2
	 * @return
	 */
	public static JPanel getProgressPanel(JPanel progressPanel,
			JProgressBar progressBar2) {

		JPanel finishPanel = OrbitComponents.createPanel(new VerticalLayout());

		finishPanel.add(progressPanel, VerticalLayout.place(0, true));
		finishPanel.add(progressBar2, VerticalLayout.place(0, true));

		return finishPanel;
	}

	/**
	 * 
	 * Set the save button above the save text area.
	 * 
	 * @param buttonSave
	 * @param textArea
	 * @return
	 */
	public static JPanel getSavePanel(JButton buttonSave,
			JTextArea textArea) {

		/*
		 * Get the save button panel
		 */
		JPanel buttonPanel = ManageProjectUtils.getButtonPanel();

		buttonPanel.add(buttonSave);

		JPanel savePanel = OrbitComponents.createPanel(new VerticalLayout());
		savePanel.add(buttonPanel, VerticalLayout.place(0, true));
		savePanel.add(textArea, VerticalLayout.place(0, true));

		return savePanel;
	}

	/**
	 * 
	 * Get the file selection button.
	 * 
	 * @param action
	 * @return
	 */
	public static JButton fileSelectionButton(ToolAction action) {

		// The height is fixed at 22 pixels as a preferred size; the width is left to the look and
		// feel.
		JButton fileButton = OrbitLookAndFeel
				.createSideBarPanelButton(action);
		/*
		 * Preferred height of 22 pixels
		 */
		Components.setPreferredHeight(fileButton, 22);

		return fileButton;
	}

	/**
	 * 
	 * Get the file selection panel. This field and button panel are not
	 * centered (th size of the text field is fixed).
	 * 
	 * not centered
	 * 
	 * @param connexionTextField
	 * @param action
	 * @return
	 */
	public static JPanel fileSelectionPanel(JTextField connexionTextField,
			ToolAction action) {

		JPanel connexionPanel = OrbitComponents
				.createPanel(new HorizontalLayout());

		/*
		 * Panel
		 */
		OrbitLookAndFeel.setFixedSize(connexionTextField);
		// The text field is given a fixed size before it is added; selectionPanel does not fix its
		// field's size.
		connexionPanel.add(connexionTextField,
				HorizontalLayout.place(0, true, false));
		connexionPanel.add(ManageProjectUtils.fileSelectionButton(action),
				HorizontalLayout.place(0, true, false));

		return connexionPanel;
	}

	/**
	 * 
	 * @param textField2
	 * @param action
	 * @return
	 */
	public static JPanel selectionPanel(JTextField textField2,
			ToolAction action) {

		JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());

		panel.add(textField2, HorizontalLayout.place(0, true, true));

		panel.add(ManageProjectUtils.fileSelectionButton(action),
				HorizontalLayout.place(0, true, false));

		return panel;
	}

	/**
	 * 
	 * Get the panel with the field and the extra label.
	 * 
	 * 
	 * @param labelTarget
	 * @param panelTargetDirectory
	 * @param panelOptions
	 * @return
	 */
	public static JPanel targetOptionsPanel(JLabel labelTarget,
			JComponent panelTargetDirectory, final JPanel panelOptions) {

		/*
		 * Center
		 */
		JPanel mainTargetPanel = OrbitComponents
				.createPanel(new HorizontalLayout());

		mainTargetPanel.add(labelTarget, HorizontalLayout.place(0));
		mainTargetPanel.add(panelTargetDirectory, HorizontalLayout.place(0));

		/*
		 * Options under the target directory field
		 */
		JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();

		sourcePanel.add(mainTargetPanel, VerticalLayout.place(0));
		sourcePanel.add(panelOptions, VerticalLayout.place(5, true));

		/*
		 * Add heading to the panels
		 */
		JPanel locationsPanel = OrbitComponents.createPanel(new VerticalLayout(
				5, 0.0F));
		locationsPanel.add(getHeadingTargetOptions(), VerticalLayout.place(0,
				true));
		locationsPanel.add(sourcePanel, VerticalLayout.place(5, true));

		return locationsPanel;
	}

	/**
	 * 
	 * @param srcOptions
	 * @return
	 */
	public static JPanel sourceOptionsPanel(JPanel srcOptions) {

		/*
		 * Center
		 */
		JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();

		sourcePanel.add(srcOptions, VerticalLayout.place(0));

		/*
		 * Add heading to the panels
		 */
		JPanel locationsPanel = OrbitComponents.createPanel(new VerticalLayout(
				5, 0.0F));
		locationsPanel.add(getHeadingSourceOptions(), VerticalLayout.place(0,
				true));
		locationsPanel.add(sourcePanel, VerticalLayout.place(5, true));

		return locationsPanel;
	}

	/**
	 * 
	 * 
	 * @param statusString
	 * @param startButton
	 * @param cancelButton
	 * @param textArea
	 * @return
	 */
	public static JPanel actionPanel(String statusString, JButton startButton,
			JButton cancelButton, JComponent textArea) {

		JLabel headingAction = OrbitLookAndFeel
				.createSideBarHeadingForTools(statusString);

		/*
		 * start and cancel button panel
		 */
		JPanel startActionPanel = OrbitComponents
				.createPanel(new FlowLayout(1, 5, 2));

		startActionPanel.add(startButton);
		startActionPanel.add(cancelButton);

		/*
		 * Start and cancel panel plus text area
		 */
		JPanel actionButtonPanel = OrbitLookAndFeel
				.createSideBarPanel(new BorderLayout());

		actionButtonPanel.add(startActionPanel, BorderLayout.NORTH);

		// setBorder replaces any border the text area already had, leaving 4 pixels of empty space
		// on the right only.
		textArea.setBorder(new EmptyBorder(0, 0, 0, 4));

		actionButtonPanel.add(textArea, BorderLayout.CENTER);

		/*
		 * Add action and text area panels
		 */
		JPanel targetPanel = OrbitComponents.createPanel(new VerticalLayout(5,
				0.0F));
		targetPanel.add(headingAction);
		targetPanel
				.add(actionButtonPanel, VerticalLayout.place(5, true));

		return targetPanel;
	}

	/**
	 * 
	 * 
	 * @param statusString
	 * @param startButton
	 * @param textArea
	 * @return
	 */
	public static JPanel actionPanel(String statusString, JButton startButton,
			JComponent textArea) {

		JLabel headingAction = OrbitLookAndFeel
				.createSideBarHeadingForTools(statusString);

		/*
		 * start button panel
		 */
		JPanel startActionPanel = OrbitComponents
				.createPanel(new FlowLayout(1, 5, 2));

		startActionPanel.add(startButton);

		/*
		 * Start panel plus text area
		 */
		JPanel actionButtonPanel = OrbitLookAndFeel
				.createSideBarPanel(new BorderLayout());

		actionButtonPanel.add(startActionPanel, BorderLayout.NORTH);

		textArea.setBorder(new EmptyBorder(0, 0, 0, 4));

		actionButtonPanel.add(textArea, BorderLayout.CENTER);

		/*
		 * Add action and text area panels
		 */
		JPanel targetPanel = OrbitComponents.createPanel(new VerticalLayout(5,
				0.0F));
		targetPanel.add(headingAction);
		targetPanel
				.add(actionButtonPanel, VerticalLayout.place(5, true));

		return targetPanel;
	}

	/**
	 * 
	 * Get the centerPanel of the source panel part.
	 * 
	 * 
	 * @param optionsPanel
	 * @return
	 */
	public static JPanel centerPanel(JComponent optionsPanel) {

		/*
		 * Center the selection panel and the options panel
		 */
		JPanel sourcePanel = Components.assembleColumn(new Insets(0, 0, 0, 0),
				0.5f, true,
				Components.assembleRow(null, 0.5f, true, optionsPanel));
		return sourcePanel;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getStartAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.start", OrbitNaming.getStartText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getCancelAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.cancel",
				OrbitNaming.getCancelText(), "", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getStopAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.stop", OrbitNaming.getStopText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getSaveAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.save", OrbitNaming.getSaveText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getExportAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.export", OrbitNaming.getExportText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getConvertAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.convert", OrbitNaming.getConvertText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getAnalyzeAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.analyze", OrbitNaming.getAnalyzeText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getCalculateAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.calculate", OrbitNaming.getCalculateText(),
				"", toolListener);
		return action;
	}
	
	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getCreateAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.create", OrbitNaming.getCreateText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getProcessAction(ToolAction.Listener toolListener) {

        ToolAction action = ToolActionFactory.create("",
                "uif.manage.project.action.process", OrbitNaming.getProcessText(),
                "", toolListener);
		return action;
	}
	
	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getShowAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.show", OrbitNaming.getShowText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param toolListener
	 * @return
	 */
	public static ToolAction getClearAction(ToolAction.Listener toolListener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.clear", OrbitNaming.getClearText(),
				"", toolListener);
		return action;
	}

	/**
	 * 
	 * @param listener
	 * @return
	 */
	public static ToolAction getSourceDirectoryAction(ToolAction.Listener listener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.sourcedirectory",
				OrbitNaming.getSourceDirectoryText(), "", listener);
		return action;
	}

	/**
	 * 
	 * @param listener
	 * @return
	 */
	public static ToolAction getSourceFileAction(ToolAction.Listener listener) {

		ToolAction action = ToolActionFactory.create("",
				"uif.manage.project.action.sourcefile",
				OrbitNaming.getSourceFileText(), "", listener);
		return action;
	}

	/**
	 * 
	 * Get the browse action to select a folder.
	 * 
	 * @param listener
	 * @return
	 */
	public static ToolAction getBrowseAction(ToolAction.Listener listener) {

		ToolAction action = ToolActionFactory.create("", "uif.browse",
				"", "", listener);
		return action;
	}


	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getStartButton(ActionListener actionListener) {
		JButton mapcodeCreationButton = OrbitComponents.createButton(OrbitNaming
				.getStartText());
		mapcodeCreationButton.addActionListener(actionListener);

		return mapcodeCreationButton;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getCancelButton(ActionListener actionListener) {
		JButton mapcodeCancelButton = OrbitComponents.createButton(OrbitNaming
				.getCancelText());
		mapcodeCancelButton.addActionListener(actionListener);

		return mapcodeCancelButton;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getStopButton(ActionListener actionListener) {
		JButton mapcodeStopButton = OrbitComponents.createButton(OrbitNaming
				.getStopText());
		mapcodeStopButton.addActionListener(actionListener);

		return mapcodeStopButton;
	}
	
	
	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getOpenButton(ActionListener actionListener) {
		JButton mapcodeCreationButton = OrbitComponents.createButton(OrbitNaming
				.getOpenText());
		mapcodeCreationButton.addActionListener(actionListener);

		return mapcodeCreationButton;
	}
	
	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getSaveButton(ActionListener actionListener) {
		JButton mapcodeSaveButton = OrbitComponents.createButton(OrbitNaming
				.getSaveText());
		mapcodeSaveButton.addActionListener(actionListener);

		return mapcodeSaveButton;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getExportButton(ActionListener actionListener) {
		JButton mapcodeExportButton = OrbitComponents.createButton(OrbitNaming
				.getExportText());
		mapcodeExportButton.addActionListener(actionListener);

		return mapcodeExportButton;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getConvertButton(ActionListener actionListener) {
		JButton mapcodeExportButton = OrbitComponents.createButton(OrbitNaming
				.getConvertText());
		mapcodeExportButton.addActionListener(actionListener);

		return mapcodeExportButton;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getAnalyzeButton(ActionListener actionListener) {
		JButton mapcodeAnalyzeButton = OrbitComponents.createButton(OrbitNaming
				.getAnalyzeText());
		mapcodeAnalyzeButton.addActionListener(actionListener);

		return mapcodeAnalyzeButton;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getCalculateButton(ActionListener actionListener) {
		JButton mapcodeCalculateButton = OrbitComponents.createButton(OrbitNaming
				.getCalculateText());
		mapcodeCalculateButton.addActionListener(actionListener);

		return mapcodeCalculateButton;
	}
	
	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getCreateButton(ActionListener actionListener) {
		JButton mapcodeCreationButton = OrbitComponents.createButton(OrbitNaming
				.getCreateText());
		mapcodeCreationButton.addActionListener(actionListener);

		return mapcodeCreationButton;
	}
	
	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getProcessButton(ActionListener actionListener) {
	     JButton mapcodeCreationButton = OrbitComponents.createButton(OrbitNaming
                .getProcessText());
		mapcodeCreationButton.addActionListener(actionListener);

		return mapcodeCreationButton;
	}

	
	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getShowSelectionButton(ActionListener actionListener) {
		JButton mapcodeCreationButton = OrbitComponents.createButton(Settings.getLanguage(
				"uif.manage.project.button.show_selection",
				"Point Cloud Selection"));
		mapcodeCreationButton.setToolTipText(Settings.getLanguage(
				"uif.manage.project.button.show_selection.tooltip",
				"Open the Point Cloud Selection sidebar and show the selection"));
		mapcodeCreationButton.addActionListener(actionListener);

		return mapcodeCreationButton;
	}
	
	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getClearSelectionButton(ActionListener actionListener) {
		JButton mapcodeCreationButton = OrbitComponents.createButton(Settings.getLanguage(
				"uif.manage.project.button.clear_selection",
				"Clear"));
		mapcodeCreationButton.setToolTipText(Settings.getLanguage(
				"uif.manage.project.button.clear_selection.tooltip",
				"Clear the selection"));
		mapcodeCreationButton.addActionListener(actionListener);

		return mapcodeCreationButton;
	}


	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JButton getOpenProcedureButton(ActionListener actionListener) {
	     JButton button = OrbitComponents.createButton(Settings.getLanguage(
                 "uif.manage.project.button.open_procedure",
                 "Open Procedure"));
		button.addActionListener(actionListener);

		return button;
	}
	
	
   /**
     * 
     * 
     * @param actionListener
     * @return
     */
   public static JButton getImportImageAnnotationsButton(ActionListener actionListener) {
        JButton button = OrbitComponents.createButton(Settings.getLanguage(
                "uif.manage.project.button.import_image_annotations",
                "Import Image Annotations"));
       button.addActionListener(actionListener);

       return button;
   }
   
	
   /**
     * 
     * 
     * @param actionListener
     * @return
     */
   public static JButton getAddSegmentedPointCloudButton(ActionListener actionListener) {
        JButton button = OrbitComponents.createButton(Settings.getLanguage(
                "uif.manage.project.button.add_segmented_point_cloud",
                "Add Segmented Point Cloud"));
       button.addActionListener(actionListener);

       return button;
   }
	
	

   /**
    * 
    * 
    * @param actionListener
    * @return
    */
   public static JButton getImportObjectsButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.import_objects",
               "Import Objects"));
	   button.addActionListener(actionListener);

       return button;
   }
   
   
   /**
    * 
    * 
    * @param actionListener
    * @return
    */
   public static JButton getOpenLocationButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.open_location",
               "Open Location"));
	   button.addActionListener(actionListener);

       return button;
   }
   

   /**
    * 
    * 
    * @param actionListener
    * @return
    */
   public static JButton getOpenFileLocationButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.open_file_location",
               "Open File Location"));
	   button.addActionListener(actionListener);

       return button;
   }
   
   

   /**
    * 
    * Open Extension
    * 
    * @param actionListener
    * @return
    */
   public static JButton getOpenExtensionButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.open_extension",
               "Open Extension"));
	   button.addActionListener(actionListener);

       return button;
   }
	

   
   /**
    * 
    * 2D Objects
    * 
    * @param actionListener
    * @return
    */
   public static JButton get2DObjectsButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.2d_objects",
               "2D Objects"));
	   button.addActionListener(actionListener);

       return button;
   }

  
   /**
    * 
    * 2D Segmentations
    * 
    * @param actionListener
    * @return
    */
   public static JButton get2DSegmentationsButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.2d_segmentations",
               "2D Segmentations"));
	   button.addActionListener(actionListener);

       return button;
   }
  
   
   
   /**
    * 
    * Generic
    * 
    * @param actionListener
    * @return
    */
   public static JButton getGenericButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.generic",
               "Generic"));
	   button.addActionListener(actionListener);

       return button;
   }
	

   
   
   /**
    * 
    * Delete All
    * 
    * @param actionListener
    * @return
    */
   public static JButton getDeleteAllButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.delete_all",
               "Delete All"));
	   button.addActionListener(actionListener);

       return button;
   }
	

   
   /**
    * 
    * Delete
    * 
    * @param actionListener
    * @return
    */
   public static JButton getDeleteButton(ActionListener actionListener) {
       JButton button = OrbitComponents.createButton(Settings.getLanguage(
               "uif.manage.project.button.delete",
               "Delete"));
	   button.addActionListener(actionListener);

       return button;
   }


	/**
	 * 
	 * Select a dataset in the Datasetlist.
	 * 
	 * @param datasetList
	 * @param resultPath
	 */
	public static void selectDataSetInDatasetList(DataSetList datasetList,
			String resultPath) {

		File resultPathFile = new File(resultPath);

		String spatialFilePath = resultPathFile.getPath();

		for (int i = 0; i < datasetList.size(); i++) {
			DataSetItem dataSetItem = datasetList.get(i);

			File persistencePathFile = new File(dataSetItem
					.getDataSetName());

			String persistencePath = persistencePathFile.getPath();

			// Only the first item whose normalised path matches is selected. Unlike
			// activateDataSetInDataSetList, nothing is made visible or refreshed.
			if (persistencePath.equals(spatialFilePath)) {

				// Select the dataset
				datasetList.setSelected(dataSetItem);

				break;
			}
		}
	}
	
	
	
	/**
	 * 
	 * 
	 * @param projectDirectory
	 * @param extension
	 * @param title
	 * @return
	 */
	public static File createExtensionDirectory(File projectDirectory,
			String extension, String title) {

		String extensionName = getExtensionDirectoryName(projectDirectory,
				extension);

		// The directory is placed in the parent of projectDirectory, beside it. mkdir creates one
		// level only, so that parent must already exist.
		File extensionNameFile = new File(projectDirectory.getParentFile(),
				extensionName);

		/*
		 * Create sub-directory <source>.[extension]
		 */
		boolean creationSuccess = true;
		// An existing entry of that name counts as success, and nothing is created then.
		if (!extensionNameFile.exists()) {
			creationSuccess = extensionNameFile.mkdir();
		}

		/*
		 * Check sub-directory creation
		 */
		if (!creationSuccess) {

			Message.printError("ManageProjectUtils",
					"Error while create sub-directory '" + extensionName
							+ "' in parent directory '"
							+ projectDirectory.getParentFile() + "' (" + title
							+ ")!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.error.dialog.message1",
									"Error while create <source>.<extension> in parent directory!"),
							title);

			return null;
		}

		return extensionNameFile;
	}

	/**
	 * 
	 * Get the existing &lt;source&gt;.&lt;extension&gt; directory next to the
	 * given file; shows an error dialog if it does not exist.
	 * 
	 * @param parentDirectory
	 * @param extension
	 * @param title
	 * @return
	 */
	public static File getExtensionDirectory(File parentDirectory,
			String extension, String title) {

		String extensionName = getExtensionDirectoryName(parentDirectory,
				extension);

		/*
		 * Folder exists?
		 */
		File projectDirectory = new File(parentDirectory.getParentFile(),
				extensionName);

		// The location rule is the same as in createExtensionDirectory, but a missing directory is
		// reported with a dialog instead of being created.
		if (!projectDirectory.exists()) {

			Message.printError("ManageProjectUtils",
					"Can't find the '" + extensionName + "' directory (" + title
							+ ")!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.error.dialog.message7",
									"Can't find the <source>.<extension> directory!"),
							title);

			return null;
		}

		return projectDirectory;
	}

	/**
	 * 
	 * @param title
	 */
	public static void showErrorNoProjectFile(String title) {

		Message.printError("ManageProjectUtils",
				"Can't find the project file (" + title + ")!");

		MessageDialog
				.showErrorDialog(
						null,
						Settings.getLanguage(
								"uif.manage.project.datatype.error.dialog.message10",
								"Can't find the project file!"), title);
	}

	/**
	 * 
	 * @param title
	 */
	public static void showErrorNoProjectFileCreated(String title) {

		Message.printError("ManageProjectUtils",
				"Error while create new project file (" + title + ")!");

		MessageDialog
				.showErrorDialog(
						null,
						Settings.getLanguage(
								"uif.manage.project.datatype.dialog.message11",
								"Error while create new project file!"), title);
	}

	/**
	 * 
	 * @param title
	 */
	public static void showErrorNoSourceCRS(String title) {

		Message.printError("ManageProjectUtils", "No source CRS found!");

		MessageDialog.showErrorDialog(null,
				Settings.getLanguage(
						"uif.manage.project.datatype.dialog.message12",
						"No source CRS found!"), title);
	}
	

    /**
     * 
     * @param title
     */
    public static void showErrorNoFeatureDetector(String title) {

        Message.printError("ManageProjectUtils", "No feature detector found!");

        MessageDialog.showErrorDialog(null,
                Settings.getLanguage(
                        "uif.manage.project.datatype.dialog.message14",
                        "Can't find feature detector!"), title);
    }
    
    /**
     * 
     * @param title
     */
    public static void showErrorNoDetectorParameters(String title) {

        Message.printError("ManageProjectUtils", "No detector parameters found!");

        MessageDialog.showErrorDialog(null,
                Settings.getLanguage(
                        "uif.manage.project.datatype.dialog.message15",
                        "Can't get the detector parameters!"), title);
    }
	

	/**
	 * 
	 * @param jPanelMain
	 * @param title
	 * @return
	 */
	public static boolean showQuestionDeleteProject(JPanel jPanelMain,
			String title) {

		Message.print("ManageProjectUtils", "Delete current project");

		/*
		 * Delete the current project?
		 */
		int showConfirmDialog = (MessageDialog.showQuestionDialog(
				jPanelMain,
				Settings.getLanguage(
						"uif.manage.project.datatype.dialog.delete.message",
						"Do you want delete the current project!"),
				title, 1));
		if (showConfirmDialog == 1) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param projectExtensionDirectory
	 * @param projectFile
	 * @param extension
	 * @param title
	 * @return
	 */
	public static File checkExtensionDirectory(File projectExtensionDirectory,
			File projectFile, String extension, String title) {

		File projectExtensionDirectory2 = projectExtensionDirectory
				.getParentFile();

		String extensionName = getExtensionDirectoryName(projectFile, extension);

		// The parent of the given directory must carry the name derived from projectFile and
		// extension, and it is that parent that is returned.
		if (!projectExtensionDirectory2.getName().equals(extensionName)) {

			String string = title;

			Message.printError("ManageProjectUtils",
					"No <extension> directory found!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.dialog.message13",
									"No <extension> directory found!"),
							string);

			return null;
		}

		return projectExtensionDirectory2;
	}

	/**
	 * 
	 * @param extensionDirectory
	 * @param firstProjectDirectoryMode
	 * @param title
	 * @return
	 */
	public static File checkProjectDirectory(File extensionDirectory,
			boolean firstProjectDirectoryMode, String title) {

		/*
		 * Source project directory (or create a new project directory).
		 */
		File projectDirectory = null;
		// In first-directory mode the last existing project_NN is reused. Otherwise, or when none
		// exists yet, a new name is chosen and created.
		if (firstProjectDirectoryMode) {
			projectDirectory = ManageProjectUtils
					.getProjectDirectory(extensionDirectory);
		}
		if (projectDirectory == null) {
			projectDirectory = ManageProjectUtils
					.getNewProjectDirectory(extensionDirectory);

			/*
			 * No free project directory name left
			 */
			if (projectDirectory == null) {

				// Having no free name between project_01 and project_99 gets its own dialog and
				// returns at once, before the generic error below.
				String string = title;

				Message.printError(
						"ManageProjectUtils",
						"Number of 'project' directory can not be larger than 100 ("
								+ string + ").");

				MessageDialog
						.showErrorDialog(
								null,
								Settings.getLanguage(
										"uif.manage.project.datatype.error.dialog.message2",
										"Number of 'project' directory can not be larger than 100."),
								string);

				return null;
			}

			// A failed mkdir leaves projectDirectory null, so control falls through to the generic
			// creation-error dialog. mkdir creates one level only, so extensionDirectory must
			// already exist.
			boolean mkdir = projectDirectory.mkdir();
			if (!mkdir) {
				projectDirectory = null;
			}
		}

		/*
		 * Check project directory
		 */
		if (projectDirectory == null) {

			String string = title;

			Message.printError("ManageProjectUtils",
					"Error while create 'project' directory (" + string + ")!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.error.dialog.message3",
									"Error while create 'project' directory!"),
							string);

			return null;
		}

		return projectDirectory;
	}

	/**
	 * 
	 * @param srcPath
	 * @param orbitClient
	 * @param datasetList
	 * @param string
	 *            title of the error dialogs
	 * @return
	 * @throws Exception
	 */
	public static I_DataSet checkSourceResource(String srcPath,
			I_OrbitClient orbitClient, DataSetList datasetList,
			String string) throws Exception {

		/*
		 * Check
		 */
		if (srcPath == null) {

			Message.printError("ManageProjectUtils",
					"No source file found (" + string + ")!");

			MessageDialog
					.showErrorDialog(
							null,
							Settings.getLanguage(
									"uif.manage.project.datatype.error.dialog.message4",
									"No source file found!"),
							string);

			return null;
		}

		/*
		 * Source file or directory is already open in the datasetlist?
		 */
		File srcFile = new File(srcPath);
		// Both sides go through java.io.File, which drops doubled and trailing separators, so
		// those differences still match. Differences in case or between relative and absolute
		// spelling do not match.
		String spatialFilePath = srcFile.getPath();

		I_DataSet foundDataSet = null;
		for (int i = 0; i < datasetList.size(); i++) {
			DataSetItem dataSetItem = datasetList.get(i);

			File persistencePathFile = new File(dataSetItem.getDataSetName());

			String persistencePath = persistencePathFile.getPath();

			if (persistencePath.equals(spatialFilePath)) {

				// A dataset already in the list is reused instead of being opened a second time
				// through the client.
				foundDataSet = dataSetItem.getDataSet();

				break;
			}
		}

		I_DataSet sourceDataSet = foundDataSet;

		/*
		 * Open only if the DataSet was not found in the datasetlist!
		 */
		if (sourceDataSet == null) {

			Message.printWarning("ManageProjectUtils", "The source resource is not"
					+ " available in the datasetlist.");

			/*
			 * Check: Source resource exists?
			 */
			if (!new File(srcPath).exists()) {

				Message.printError("ManageProjectUtils",
						"The source resource is not exsisting (" + string
								+ ")!");

				MessageDialog
						.showErrorDialog(
								null,
								Settings.getLanguage(
										"uif.manage.project.datatype.error.dialog.message5",
										"The source resource is not exsisting!"),
								string);

				return null;
			}

			/*
			 * Open the source resource
			 */
			Message.print("ManageProjectUtils", "Open the source resource '"
					+ srcPath + "'");

			// Exceptions from openDataSet are not caught here and reach the caller. A null result
			// is turned into a dialog and a null return.
			sourceDataSet = orbitClient.openDataSet(srcPath);

			/*
			 * Check: Can't open source resource
			 */
			if (sourceDataSet == null) {

				Message.printError("ManageProjectUtils",
						"Can't open the source resource (" + string + ")!");

				MessageDialog
						.showErrorDialog(
								null,
								Settings.getLanguage(
										"uif.manage.project.datatype.error.dialog.message6",
										"Can't open the source resource!"),
								string);

				return null;
			}

			Message.print("ManageProjectUtils", "The source resource "
					+ "is opened.");

		} else {
			Message.print("ManageProjectUtils", "The source resource "
					+ "is found.");

		}

		return sourceDataSet;
	}

	/**
	 * 
	 * @param extensionDirectory
	 */
	public static void printExtensionDir(File extensionDirectory) {

		/*
		 * Print and protocol
		 */
		Message.print("ManageProjectUtils",
				"'<source>." + extensionDirectory.getName() + "' directory : "
						+ extensionDirectory.getPath());
	}

	/**
	 * 
	 * @param projectDirectory
	 */
	public static void printProjectDir(File projectDirectory) {

		/*
		 * Print and protocol
		 */
		Message.print("ManageProjectUtils",
				"'project' directory : " + projectDirectory.getPath());
	}

	/**
	 * 
	 * @param overviewProgressBar
	 */
	public static void clearProgressMonitor(ToolProgressBar overviewProgressBar) {

		overviewProgressBar.getMonitor().setMessage("");
	}

	/**
	 * 
	 * @param overviewProgressBar
	 */
	public static void finishedAnalyzing(ToolProgressBar overviewProgressBar) {

		Message.print("ManageProjectUtils", "Analyzing finished");

		overviewProgressBar.getMonitor().finishTask();
		overviewProgressBar.getMonitor().resetCancel();
		overviewProgressBar.getMonitor().resetStop();
	}

	/**
	 * 
	 * @param overviewProgressBar
	 */
	public static void failedAnalyzing(ToolProgressBar overviewProgressBar) {

		Message.print("ManageProjectUtils", "Analyzing failed");

		// Failed, cancelled and stopped all reset the position to 0 and show a status text;
		// finishedAnalyzing sets neither.
		overviewProgressBar.getMonitor().finishTask();
		overviewProgressBar.getMonitor().setMessage(
				OrbitNaming.getFailedText());
		overviewProgressBar.getMonitor().position(0.0);
		overviewProgressBar.getMonitor().resetCancel();
		overviewProgressBar.getMonitor().resetStop();
	}

	/**
	 * 
	 * @param overviewProgressBar
	 */
	public static void cancelledAnalyzing(ToolProgressBar overviewProgressBar) {

		Message.print("ManageProjectUtils", "Analyzing cancelled");

		overviewProgressBar.getMonitor().finishTask();
		overviewProgressBar.getMonitor().setMessage(
				OrbitNaming.getCancelledText());
		overviewProgressBar.getMonitor().position(0.0);
		overviewProgressBar.getMonitor().resetCancel();
		overviewProgressBar.getMonitor().resetStop();
	}

	/**
	 * 
	 * @param overviewProgressBar
	 */
	public static void stoppedAnalyzing(ToolProgressBar overviewProgressBar) {

		Message.print("ManageProjectUtils", "Analyzing stopped");

		overviewProgressBar.getMonitor().finishTask();
		overviewProgressBar.getMonitor().setMessage(
				OrbitNaming.getStoppedText());
		overviewProgressBar.getMonitor().position(0.0);
		overviewProgressBar.getMonitor().resetCancel();
		overviewProgressBar.getMonitor().resetStop();
	}


	   /**
     * 
     * 
     * @param actionListener
     * @return
     */
    public static JRadioButton getRadioButtonAreaDelimitation(ActionListener actionListener) {
        JRadioButton button = OrbitComponents.createRadioButton(OrbitNaming
                .getTextAreaDelimitation());
        button.addActionListener(actionListener);

        return button;
    }
	
	/**
	 * 
	 * 
	 * @param title
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonPath(String title,
			ActionListener actionListener) {
		String typeSelection;

		// With a title the label reads "<title> along path" in the current language; without one,
		// the plain path text is used.
		if (title != null) {
			typeSelection = title
					+ " "
					+ Settings.getLanguage(
							"uif.manage.project.radiobutton.along_path",
							"along path");
		} else {
			typeSelection = OrbitNaming.getTextPath();
		}

		JRadioButton  button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonSeedPoints(
			ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextSeedPoints();

		JRadioButton  button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonAreasOfInterest(
			ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextAreasOfInterest();

		JRadioButton  button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonLinesOfInterest(
			ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextLinesOfInterest();

		JRadioButton  button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonClustersOfPoints(
			ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextClustersOfPoints();

		JRadioButton  button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonArea(ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextArea();

		JRadioButton  button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}


	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonLine(ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextLine();

		JRadioButton button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonSourceFile(
			ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextSourceFile();

		JRadioButton button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}

	/**
	 * 
	 * 
	 * @param actionListener
	 * @return
	 */
	public static JRadioButton getRadioButtonSourceDirectory(
			ActionListener actionListener) {

		String typeSelection = OrbitNaming.getTextSourceDirectory();

		JRadioButton button = OrbitComponents
				.createRadioButton(typeSelection);
		button.addActionListener(actionListener);

		return button;
	}
	

    /**
     * 
     * 
     * @param actionListener
     * @return
     */
    public static JRadioButton getRadioButtonSourceMappingResource(
            ActionListener actionListener) {

        String typeSelection = OrbitNaming.getTextSourceMappingResource();

        JRadioButton button = OrbitComponents
                .createRadioButton(typeSelection);
        button.addActionListener(actionListener);

        return button;
    }
	
	
	/**
	 * 
	 * Create the "Replace" radio button.
	 * 
	 * @param actionListener
	 *            may be null
	 * @return
	 */
	public static JRadioButton getRadioButtonReplace(ActionListener actionListener) {

		JRadioButton replaceRadioButton = OrbitComponents
				.createRadioButton(OrbitNaming.getTextReplace());

		if (actionListener != null) {
			replaceRadioButton.addActionListener(actionListener);
		}

		return replaceRadioButton;
	}

	/**
	 * 
	 * Create the "Add" radio button.
	 * 
	 * @param actionListener
	 *            may be null
	 * @return
	 */
	public static JRadioButton getRadioButtonAdd(ActionListener actionListener) {

		JRadioButton addRadioButton = OrbitComponents
				.createRadioButton(OrbitNaming.getTextAdd());
		
		if (actionListener != null) {
			addRadioButton.addActionListener(actionListener);
		}
		
		return addRadioButton;
	}

	/**
	 * 
	 * Create the "Delete" radio button.
	 * 
	 * @param actionListener
	 *            may be null
	 * @return
	 */
	public static JRadioButton getRadioButtonDelete(ActionListener actionListener) {

		JRadioButton deleteRadioButton = OrbitComponents
				.createRadioButton(OrbitNaming.getTextDelete());
		if (actionListener != null) {
			deleteRadioButton.addActionListener(actionListener);
		}
		return deleteRadioButton;
	}

	/**
	 * 
	 * Create the "Reprocess" radio button.
	 * 
	 * @param actionListener
	 *            may be null
	 * @return
	 */
	public static JRadioButton getRadioButtonReprocess(ActionListener actionListener) {

		JRadioButton runTasksRadioButton = OrbitComponents
				.createRadioButton(OrbitNaming.getTextReprocess());
		if (actionListener != null) {
			runTasksRadioButton.addActionListener(actionListener);
		}
		return runTasksRadioButton;
	}


	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelArea() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextArea() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelLine() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextLine() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelSurface() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextSurface() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelLength() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextLength() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelTrajectory
	 * @return
	 */
	public static JPanel getPanelTrajectory(JPanel panelTrajectory) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextTrajectory(), panelTrajectory);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelPath() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextPath() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelPath
	 * @return
	 */
	public static JPanel getPanelPath(JPanel panelPath) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextPath(), panelPath);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelShape() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextShape() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelShape
	 * @return
	 */
	public static JPanel getPanelShape(JPanel panelShape) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextShape(), panelShape);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelFence() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextFence() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelFence
	 * @return
	 */
	public static JPanel getPanelFence(JPanel panelFence) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextFence(), panelFence);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelPoints() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextPoints() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelPoints
	 * @return
	 */
	public static JPanel getPanelPoints(JPanel panelPoints) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextPoints(), panelPoints);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelSeedPoints() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextSeedPoints() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelSeedPoints
	 * @return
	 */
	public static JPanel getPanelSeedPoints(JPanel panelSeedPoints) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextSeedPoints(), panelSeedPoints);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelViewSettings() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextViewSettings() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelViewSettings
	 * @return
	 */
	public static JPanel getPanelViewSettings(JPanel panelViewSettings) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextViewSettings(), panelViewSettings);
		return panel;
	}

	/**
	 * 
	 * Block entry border without button
	 * 
	 * @param panelViewSettings
	 * @return
	 */
	public static JPanel getBlockPanelViewSettings(JPanel panelViewSettings) {

		BlockPanel blockPanel = new BlockPanel(OrbitNaming
				.getTextViewSettings(), panelViewSettings);
		JPanel mainPanel = blockPanel.getPanel();
		return mainPanel;
	}

	/**
	 * 
	 * 
	 * @param panelSelection
	 * @return
	 */
	public static JPanel getPanelSelection(JPanel panelSelection) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextSelection(), panelSelection);
		return panel;
	}

	/**
	 * 
	 * 
	 * @param panelExport
	 * @return
	 */
	public static JPanel getPanelExport(JPanel panelExport) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextExport(), panelExport);
		return panel;
	}

	
	/**
	 * 
	 * @param panelJobs
	 * @return
	 */
	public static JPanel getPanelManageAnnotations(JPanel panelJobs) {

        JPanel panelAnnotations = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextManageAnnotations(), panelJobs);
		return panelAnnotations;
	}
	
	/**
	 * 
	 * @param panelImages
	 * @return
	 */
	public static JPanel getPanelAnnotateImages(JPanel panelImages) {
        JPanel panelAnnotations = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextAnnotateImages(), panelImages);
        return panelAnnotations;
	}
	
	
	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelDetector() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextDetector() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * @return
	 */
	public static   Border getBorderDetector() {
		return OrbitComponents.createTitledBorder(OrbitNaming.getTextDetector());
	}

	/**
	 * 
	 * 
	 * @param panelDetector
	 * @return
	 */
	public static JPanel getPanelDetector(JPanel panelDetector) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextDetector(), panelDetector);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelDetectors() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextDetectors() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * @return
	 */
	public static   Border getBorderDetectors() {
		return OrbitComponents.createTitledBorder(OrbitNaming.getTextDetectors());
	}

	/**
	 * 
	 * 
	 * @param panelDetectors
	 * @return
	 */
	public static JPanel getPanelDetectors(JPanel panelDetectors) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextDetectors(), panelDetectors);
		return panel;
	}

	/**
	 * 
	 * @return
	 */
	public static   Border getBorderDirectory() {
		return OrbitComponents.createTitledBorder(OrbitNaming.getTextDirectory());
	}
	
	
	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelAnnotations() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextAnnotations() + " : ");

		return jLabel;
	}
	
	
	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelAnnotationType() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextAnnotationType() + " : ");

		return jLabel;
	}

	/**
	 * 
	 * 
	 * @param panelAnnotationType
	 * @return
	 */
	public static JPanel getPanelAnnotationType(JPanel panelAnnotationType) {

		JPanel panel = OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming
				.getTextAnnotationType(), panelAnnotationType);
		return panel;
	}


	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelResults() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextResults() + " : ");

		return jLabel;
	}
	
	/**
	 * 
	 * 
	 * @param panelResults
	 * @return
	 */
	public static JPanel getPanelResults(JPanel panelResults) {

		JPanel panel = OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming
				.getTextResults(), panelResults);
		return panel;
	}

	/**
	 * 
	 * 
	 * @param panelRangeOfInterest
	 * @return
	 */
	public static JPanel getPanelRangeOfInterest(JPanel panelRangeOfInterest) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextRangeOfInterest(), panelRangeOfInterest);
		return panel;
	}

	/**
	 * 
	 * 
	 * @param panelAnalysis
	 * @return
	 */
	public static JPanel getPanelAnalyze(JPanel panelAnalysis) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextAnalyze(), panelAnalysis);
		return panel;
	}

	/**
	 * 
	 * 
	 * @param panelImport
	 * @return
	 */
	public static JPanel getPanelImport(JPanel panelImport) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextImport(), panelImport);
		return panel;
	}

    
    /**
     * 
     * 
     * @param panelProcess
     * @return
     */
    public static JPanel getPanelProcess(JPanel panelProcess) {

        JPanel panel = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextProcess(), panelProcess);
        return panel;
    }

    /**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getHeadingInput() {

		JLabel JLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextInput());
		return JLabel;
	}

	
	/**
	 * 
	 * 
	 * @param panelInput
	 * @return
	 */
	public static JPanel getPanelInput(JPanel panelInput) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextInput(), panelInput);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getHeadingOutput() {

		JLabel JLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextOutput());
		return JLabel;
	}

	/**
	 * 
	 * 
	 * @param panelParameters
	 * @return
	 */
	public static JPanel getPanelParameters(JPanel panelParameters) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextParameters(), panelParameters);
		return panel;
	}

    /**
     * 
     * 
     * @param panelParametersCandidates
     * @return
     */
    public static JPanel getPanelParametersCandidates(JPanel panelParametersCandidates) {

        JPanel panel = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextParametersCandidates(), panelParametersCandidates);
        return panel;
    }

    /**
     * 
     * 
     * @param panelParametersDetector
     * @return
     */
    public static JPanel getPanelParametersDetector(JPanel panelParametersDetector) {

        JPanel panel = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextParametersDetector(), panelParametersDetector);
        return panel;
    }
	
	/**
	 * 
	 * 
	 * @param panelDelimitation
	 * @return
	 */
	public static JPanel getPanelDelimitation(JPanel panelDelimitation) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextDelimitation(), panelDelimitation);
		return panel;
	}

    /**
     * 
     * 
     * @return
     */
    public static JLabel getHeadingAreaDelimitation() {

        JLabel JLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
                .getTextAreaDelimitation());
        return JLabel;
    }
	
    /**
     * 
     * 
     * @param panelAreaDelimitation
     * @return
     */
    public static JPanel getPanelAreaDelimitation(JPanel panelAreaDelimitation) {

        JPanel panel = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextAreaDelimitation(), panelAreaDelimitation);
        return panel;
    }

	/**
	 * 
	 * 
	 * @param panelAreasOfInterest
	 * @return
	 */
	public static JPanel getPanelAreasOfInterest(JPanel panelAreasOfInterest) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextAreasOfInterest(), panelAreasOfInterest);
		return panel;
	}

	
	
	/**
	 * 
	 * 
	 * @param panelLinesOfInterest
	 * @return
	 */
	public static JPanel getPanelLinesOfInterest(JPanel panelLinesOfInterest) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextLinesOfInterest(), panelLinesOfInterest);
		return panel;
	}
	
	/**
	 * 
	 * 
	 * @param panelTest
	 * @return
	 */
	public static JPanel getPanelTest(JPanel panelTest) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextTest(), panelTest);
		return panel;
	}

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getLabelName() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextName() + " : ");

		return jLabel;
	}
	
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelDetected() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextDetected() + " : ");

        return jLabel;
    }
    
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelCandidates() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextCandidates() + " : ");

        return jLabel;
    }
    
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelConverted() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextConverted() + " : ");

        return jLabel;
    }
    
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelNotConverted() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextNotConverted() + " : ");

        return jLabel;
    }
    
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelHits() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextHits() + " : ");

        return jLabel;
    }
	
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelNearHits() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextNearHits() + " : ");

        return jLabel;
    }
	
    /**
     * 
     * 
     * @return
     */
    public static JLabel getLabelWatchList() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextWatchList() + " : ");

        return jLabel;
    }
	
	/**
	 * 
	 * 
	 * @param panel
	 * @return
	 */
	public static JPanel getPanelProject(JPanel panel) {

		JPanel panelTitled = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextProject(), panel);
		return panelTitled;
	}
	
    /**
     * 
     * 
     * @param panel
     * @return
     */
    public static JPanel getPanelJob(JPanel panel) {

        JPanel panelTitled = OrbitLookAndFeel.
                createSideBarTitledPanel(OrbitNaming
                .getTextJob(), panel);
        return panelTitled;
    }
    
	/**
	 * 
	 * 
	 * @param panel
	 * @return
	 */
	public static JPanel getPanelPreferences(JPanel panel) {

		JPanel panelTitled = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextPreferences(), panel);
		return panelTitled;
	}
	

	/**
	 * 
	 * 
	 * @param panelAction
	 * @return
	 */
	public static JPanel getPanelAction(JPanel panelAction) {
		JPanel actionPanel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextAction(), panelAction);

		return actionPanel;
	}



	/**
	 * 
	 * @return
	 */
	public static JLabel getLabelFormat() {

		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextFormat() + " : ");

		return jLabel;
	}

    /**
     * 
     * @return
     */
    public static JLabel getLabelObjects() {

        JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
                .getTextObjects() + " : ");

        return jLabel;
    }
	
	
	/**
	 * 
	 * @return
	 */
	public static JLabel getLabelFilenameFilter() {
		
		JLabel jLabel = OrbitComponents.createLabel(OrbitNaming
				.getTextFilenameFilter() + " : ");

		return jLabel;
	}
	

	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getHeadingSource() {

		JLabel headingLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming.getTextSource());
		return headingLabel;
	}

	/**
	 * 
	 * @return
	 */
	public static   Border getBorderSource() {
		return OrbitComponents.createTitledBorder(OrbitNaming.getTextSource());
	}

	/**
	 * 
	 * 
	 * @param panelSource
	 * @return
	 */
	public static JPanel getPanelSource(JPanel panelSource) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextSource(), panelSource);
		return panel;
	}


	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getHeadingTarget() {
		JLabel headingLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextTarget());
		return headingLabel;
	}
	
	/**
	 * 
	 * @return
	 */
	public static   Border getBorderTarget() {
		return OrbitComponents.createTitledBorder(OrbitNaming.getTextTarget());
	}


	/**
	 * 
	 * 
	 * @param panelTarget
	 * @return
	 */
	public static JPanel getPanelTarget(JPanel panelTarget) {

		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextTarget(), panelTarget);
		return panel;
	}
	
	/**
	 * 
	 * 
	 * @param panel
	 * @return
	 */
	public static JPanel getPanelOrbitContextInsightsJob(JPanel panel) {

		JPanel panelTitled = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextOrbitContextInsightsJob(), panel);
		return panelTitled;
	}
	

	/**
	 * 
	 */
	public static JLabel getHeadingOption() {
		
		JLabel headingLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextOption());
		return headingLabel;
	}

	/**
	 * 
	 */
	public static JLabel getHeadingOptions() {
		
		JLabel headingLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextOptions());
		return headingLabel;
	}
	
	/**
	 * 
	 * @return
	 */
	public static   Border getBorderOptions() {
		return OrbitComponents.createTitledBorder(OrbitNaming.getTextOptions());
	}
	

    /**
     * 
     * @return
     */
    public static   Border getBorderOverlays() {
        return OrbitComponents.createTitledBorder(OrbitNaming.getTextOverlays());
    }
	
    /**
     * 
     * @return
     */
    public static   Border getBorderEditor() {
        return OrbitComponents.createTitledBorder(OrbitNaming.getTextEditor());
    }
    
    
	/**
	 * 
	 * 
	 * @param panelOption
	 * @return
	 */
	public static JPanel getPanelOptions(JPanel panelOption) {
		
		JPanel panel = OrbitLookAndFeel.
				createSideBarTitledPanel(OrbitNaming
				.getTextOptions(), panelOption);
		return panel;
	}

	/**
	 * 
	 */
	public static JLabel getHeadingTargetOptions() {
		
		JLabel headingLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextTargetOptions());
		return headingLabel;
	}
	
	/**
	 * 
	 */
	public static JLabel getHeadingSourceOptions() {
		
		JLabel headingLabel = OrbitLookAndFeel.createSideBarHeadingForTools(OrbitNaming
				.getTextSourceOptions());
		return headingLabel;
	}
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxAreas(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.areas", "Display areas"));

		checkBox.addActionListener(actionListener);

		return checkBox;
	}
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxPaths(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.paths", "Display paths"));

		checkBox.addActionListener(actionListener);

		return checkBox;
	}
	
    /**
     * 
     */
    public static JCheckBox getCheckBoxTrajectory(ActionListener actionListener) {
        
        JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "uif.manage.project.checkbox.trajectory", "Display trajectory"));

        checkBox.addActionListener(actionListener);

        return checkBox;
    }
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxShape(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.shape", "Display shape"));

		checkBox.addActionListener(actionListener);

		return checkBox;
	}
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxSeedPoints(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.seed_points", "Display seed points"));

		checkBox.addActionListener(actionListener);

		return checkBox;
	}
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxResults(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.results", "Display results"));

		checkBox.addActionListener(actionListener);

		return checkBox;
	}
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxOverwriteExisting(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.overwrite_existing", "Overwrite existing"));

		if(actionListener != null) {
			checkBox.addActionListener(actionListener);
		}

		return checkBox;
	}
	

	/**
	 * 
	 */
	public static JCheckBox getCheckBoxAddResultToDataSetList(ActionListener actionListener, boolean status) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.add_result_datasetlist", "Add result to Dataset List"));

        if(actionListener != null) {
            checkBox.addActionListener(actionListener);
        }
        
        // setSelected fires no ActionEvent, so the listener added above is not called for this
        // initial state.
        checkBox.setSelected(status);
        
		return checkBox;
	}
	
	/**
	 * 
	 */
	public static JCheckBox getCheckBoxIncludeSubfolders(ActionListener actionListener) {
		
		JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"uif.manage.project.checkbox.include_subfolders", "Include subfolders"));

        if(actionListener != null) {
        	checkBox.addActionListener(actionListener);
        }
		return checkBox;
	}
	
    /**
     * 
     */
    public static JCheckBox getCheckBoxReorganiseSubfolders(ActionListener actionListener, boolean status) {
        
        JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "uif.manage.project.checkbox.reorganise_subfolders", "Reorganize subfolders"));

        if(actionListener != null) {
            checkBox.addActionListener(actionListener);
        }
        // As in the add-result checkbox, setting the initial state does not call the action
        // listener.
        checkBox.setSelected(status);
        return checkBox;
    }
	
	/**
	 * 
	 * 
	 * @return
	 */
	public static JLabel getRedDotLabelOverwriteExisting() {
		
		String language = Settings.getLanguage("uif.manage.project.label.red_dot.overwrite_existing", "Select the checkbox to enable overwriting");
		JLabel label = getRedDotLabelWithTooltip(language);
		
		return label;
	}
	
	/**
	 * 
	 * @return
	 */
	public static JLabel getRedDotLabelCRSInMeters() {
		
		String language = Settings.getLanguage("uif.manage.project.label.red_dot.target_crs", "Select a CRS with units in meters");
		JLabel label = getRedDotLabelWithTooltip(language);
		
		return label;
	}
	
	/**
	 * 
	 * @return
	 */
	public static JLabel getRedDotLabelSourceDirectory() {
		
		String language = Settings.getLanguage("uif.manage.project.label.red_dot.source_directory", "Source directory containing multiple files in this format cannot be used");
		JLabel label = getRedDotLabelWithTooltip(language);
		
		return label;
	}
	
	/**
	 * 
	 * @return
	 */
	public static JLabel getRedDotLabelDateFormat(String location) {
		
		String language = Settings.getLanguage("uif.manage.project.label.red_dot.date_format", "Entry doesn't conform to format");
		JLabel label = getRedDotLabelWithTooltip(language + ' ' + location);
		
		return label;
	}
	
	/**
	 * 
	 * @return
	 */
	public static JLabel getRedDotLabelNoSearchResults() {
		
		String language = Settings.getLanguage("uif.manage.project.label.red_dot.no_search_results", "No search results were found");
		JLabel label = getRedDotLabelWithTooltip(language);
		
		return label;
	}
	
	/**
	 * 
	 * Create a red dot label with the given tooltip.
	 * 
	 * @param tooltip
	 */
	public static JLabel getRedDotLabelWithTooltip(String tooltip) {
		
		JLabel redDotLabelWithTooltip = OrbitLookAndFeel
				.createLabelRedDot(tooltip);
		
		// Red and yellow dot labels share a preferred height of 16 pixels.
		Components.setPreferredHeight(redDotLabelWithTooltip, 16);

		return redDotLabelWithTooltip;
	}

	/**
	 * 
	 * Create a yellow dot label with the given tooltip.
	 * 
	 * @param tooltip
	 */
	public static JLabel getYellowDotLabelWithTooltip(String tooltip) {
		
		JLabel getLabelWithTooltip = OrbitLookAndFeel
				.createLabelYellowDot(tooltip);
		
		Components.setPreferredHeight(getLabelWithTooltip, 16);

		return getLabelWithTooltip;
	}
}
