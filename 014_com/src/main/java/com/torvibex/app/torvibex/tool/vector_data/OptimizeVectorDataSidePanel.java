/*
 * Builds a Swing side panel that converts vector files, chosen either as one file or as a
 * directory scan, into one .ovt output with a source and a target CRS. The constructor loads the
 * readable vector formats into static arrays, builds the controls and layout, and registers this
 * object as listener for tool actions, drops, key releases, combo and checkbox events and
 * filename-filter selections. Most handlers edit fields and then call updateEnabled, which
 * recomputes the source-file list, the CRS fields, the filename filter, the enabled states and
 * whether start is allowed. Start hands that file list to OptimizeVectorData on a worker thread.
 * The processing flag is set before the thread starts and cleared through invokeLater afterwards,
 * and it locks the inputs meanwhile. Cancellation goes through the progress bar's monitor.
 */
package com.torvibex.app.torvibex.tool.vector_data;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.app.torvibex.tool.util.FileTools;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.combobox.SearchableComboBox;
import com.torvibex.tool.ui.combobox.SearchableComboBoxListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * GUI: Sidebar for optimizing vector-data.
 * 
 */
public class OptimizeVectorDataSidePanel implements ToolAction.Listener, DropTextField.TargetListener, SearchableComboBoxListener, ActionListener, KeyListener {
	/**
	 * Static, so every instance shares it, and each constructor refills it through loadFormats. It
	 * holds bare extensions such as shp or geojson, index-aligned with sourceFormatDescriptions.
	 * It feeds the format combo, the file and directory dialogs and the extension checks on drops.
	 */
	private static String[] sourceExtensions;

	/**
	 * Descriptions at the same index as sourceExtensions, passed together with them to the read
	 * dialogs.
	 */
	private static String[] sourceFormatDescriptions;

	/**
	 * Single extension and description handed to the write-file dialog when the target is browsed.
	 */
	private static final String targetExtensions[] = { "ovt" };

	private static final String targetDescriptions[] = { "Orbit Vector Tiled" };

	/**
	 * Title text looked up in the language settings, with the English text as the default.
	 */
	static final String dialogTitle = Settings.getLanguage("torvibex_tools.optimizevectordata.dialog.title", "Optimize Vector Data"); 

	private BrowseManagePanel browsePanel;

	private JPanel mainPanel;
	
	/**
	 * Desktop taken from the browse panel; it supplies the viewport for default and first-file CRS
	 * lookups and the owner for CRS dialogs.
	 */
	UIFDesktop reference;
	
	/**
	 * actionPerformed(ToolAction) tells these apart only by reference comparison, so each must be
	 * a distinct object.
	 */
	private ToolAction sourceDirectoryAction, sourceFileAction, sourceDirectoryBrowseAction, sourceFileBrowseAction, targetBrowseAction, startAction, cancelAction;

	// Text-fields for file-selection
	private JTextField sourceDirectoryField, sourceFileField, targetField;

	/**
	 * Its monitor is handed to the worker tool and is also where cancel requests go.
	 */
	ToolProgressBar progressBar;
	
	private JRadioButton sourceDirectoryRadio, sourceFileRadio;

	private JButton sourceCrsButton;
	
	private JTextField sourceCrsField;

	// Button to select target-CRS
	private JButton targetCrsButton;
	
	// Text-field for target-CRS
	private JTextField targetCrsField;

	private JCheckBox includeSubfoldersCheckBox, addResultCheckBox, overwriteCheckBox;

	/**
	 * The red dot beside the overwrite checkbox is shown or hidden by checkOverwriteExistingRedDot
	 * in updateEnabled.
	 */
	private JLabel formatLabel, filenameFilterLabel, overwriteRedDotLabel; // red-dot-label for suggestion to check overwrite existing

	/**
	 * Items are ItemHolders whose object is an extension String; updateEnabled matches them
	 * case-insensitively against file extensions.
	 */
	private JComboBox formatComboBox;

	/**
	 * Rebuilt on every updateEnabled pass, and filled only in directory mode with subfolders
	 * included; a selection triggers itemHolderStateChanged.
	 */
	private SearchableComboBox filenameFilterComboBox;
	
	// List of filepathes for selected source-files
	private ArrayList<String> sourceFiles;
	
	/**
	 * Read and written on the event thread. While it is true, drops, tab switches
	 * and setSourceFile are refused.
	 */
	boolean processing;
	
	// While updating format-combobox, ignore the updating-events
	private boolean formatUpdating;

	/**
	 * Instantiates a new optimize-sidepanel .
	 *
	 * @param panel
	 *            the gui-panel containing it.
	 */
	public OptimizeVectorDataSidePanel(BrowseManagePanel panel) {
		// The browse panel is kept for adding results to the dataset list and for handing files of
		// other types to another tab.
		this.browsePanel=panel;
		this.reference = browsePanel.getDesktop();
		
		//Loads formats (from drivers)
		loadFormats();

		//======================
		//Create components
		//======================
		startAction=ManageProjectUtils.getStartAction(this);
		cancelAction=ManageProjectUtils.getCancelAction(this);
		sourceDirectoryAction=ManageProjectUtils.getSourceDirectoryAction(this);
		sourceFileAction=ManageProjectUtils.getSourceFileAction(this);
		// Three browse actions come from the same factory; only their identity routes them to the
		// directory, file or target branch.
		sourceDirectoryBrowseAction=ManageProjectUtils.getBrowseAction(this);
		sourceFileBrowseAction=ManageProjectUtils.getBrowseAction(this);
		targetBrowseAction=ManageProjectUtils.getBrowseAction(this);
		
		sourceDirectoryField=OrbitComponents.createTextFieldNotEditable();
		sourceFileField=OrbitComponents.createTextFieldNotEditable();
		// The target is the only editable text field; each key release in it runs updateEnabled
		// without re-reading the CRS.
		targetField=OrbitComponents.createTextField();
		targetField.addKeyListener(this);
		progressBar=new ToolProgressBar();
		
		//Support for drag-and-drop
		new DropTextField(sourceDirectoryField, this);
		// Each DropTextField reports drops to dropText, which tells the three fields apart by
		// identity.
		new DropTextField(sourceFileField, this);
		new DropTextField(targetField, this);
		
		sourceDirectoryRadio=sourceDirectoryAction.createRadioButton(false, true,false,true);
		sourceFileRadio=sourceFileAction.createRadioButton(true, true,false,true);
		
		//By default always set a target-file
		targetField.setText(targetFileFor(null));
				
		// The button group keeps file mode and directory mode mutually exclusive, so exactly one
		// of the two branches in updateEnabled applies once a radio is selected.
		ButtonGroup group = new ButtonGroup();
		group.add(sourceDirectoryRadio);
		group.add(sourceFileRadio);
		
		formatLabel=ManageProjectUtils.getLabelFormat();
		formatComboBox=OrbitComponents.createComboBox();
		
		//List all source-formats/extensions
		List<ItemHolder> formatHolders=ManageProjectUtils.getFormatHolders(sourceExtensions);
				
		// The list is built from sourceExtensions, so if loadFormats failed on first use, the
		// combo contents depend on what getFormatHolders does with a null array.
		formatComboBox.setModel(new DefaultComboBoxModel(formatHolders.toArray()));
		// Selection changes reach actionPerformed(ActionEvent), which ignores them while
		// formatUpdating is set.
		formatComboBox.addActionListener(this);
		
		filenameFilterLabel=ManageProjectUtils.getLabelFilenameFilter();
		// This object is the listener, so picking a filename calls itemHolderStateChanged.
		filenameFilterComboBox=new SearchableComboBox(this, false,200);
		filenameFilterComboBox.createWindow(MessageDialog.getDefaultFrame());
		filenameFilterComboBox.setToolTipText(OrbitNaming.getTooltipFilenameFilter());
		filenameFilterComboBox.setSearchText(OrbitNaming.getSearchTextFilenameFilter());
		
		// Passing this routes toggles to actionPerformed(ActionEvent), which reruns updateEnabled
		// so the file list and filename filter follow the subfolder setting.
		includeSubfoldersCheckBox=ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
		
		// Source CRS selection panel
		sourceCrsButton=OrbitLookAndFeel.getCRSSelectionButton();	
		// Clicks open a CRS chooser in actionPerformed(ActionEvent), and the target CRS is derived
		// from the source choice.
		sourceCrsButton.addActionListener(this);
		sourceCrsField=OrbitLookAndFeel.getCRSSelectionTextField();
		JPanel sourceCrsPanel =OrbitLookAndFeel.getCRSSelectionPanel(sourceCrsField, sourceCrsButton);	
		
		// Target CRS selection panel
		targetCrsButton=OrbitLookAndFeel.getCRSSelectionButton();	
		targetCrsButton.addActionListener(this);
		targetCrsField=OrbitLookAndFeel.getCRSSelectionTextField();
		JPanel targetCrsPanel =OrbitLookAndFeel.getCRSSelectionPanel(targetCrsField, targetCrsButton);
	
		// No listener is passed; the checkbox is only read when processing starts, and
		// setSourceFile ticks it.
		addResultCheckBox=ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true); 
		overwriteCheckBox=ManageProjectUtils.getCheckBoxOverwriteExisting(this);
		overwriteRedDotLabel=ManageProjectUtils.getRedDotLabelOverwriteExisting();
		JPanel overwriteCheckboxPanel = OrbitComponents.createPanel(new HorizontalLayout());
		overwriteCheckboxPanel.add(overwriteCheckBox, HorizontalLayout.place(0));
		overwriteCheckboxPanel.add(overwriteRedDotLabel, HorizontalLayout.place(0));
		
		//======================
		//Layout source
		//======================
		//Source-panel consists of multiple parts: Grid : Row 0 : Choose a file // Row 1 : Choose directory //

		JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();
		JPanel sourceDirectoryPanel = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, sourceDirectoryBrowseAction);
		JPanel sourceFilePanel = ManageProjectUtils.fileSelectionPanel(sourceFileField, sourceFileBrowseAction);
		// File mode controls are placed above directory mode, with the subfolder checkbox and the
		// source CRS below the directory row.
		sourcePanel.add(sourceFileRadio, VerticalLayout.place(0, true, false));
		sourcePanel.add(sourceFilePanel, VerticalLayout.place(0, true, false));
		sourcePanel.add(sourceDirectoryRadio, VerticalLayout.place(5, true, false));
		sourcePanel.add(sourceDirectoryPanel, VerticalLayout.place(0, true, false));
		sourcePanel.add(includeSubfoldersCheckBox, VerticalLayout.place(0,true,false));
		sourcePanel.add(sourceCrsPanel, VerticalLayout.place(5,true) );	
		
		JPanel sourceWholePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
		sourceWholePanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
		sourceWholePanel.add(sourcePanel, VerticalLayout.place(5, true) );
		
		JPanel formatPanel = OrbitComponents.createPanel(new HorizontalLayout());
		formatPanel.add(formatLabel, HorizontalLayout.place(0));
		formatPanel.add(formatComboBox, HorizontalLayout.place(0) );

		JPanel filenameFilterPanel=OrbitComponents.createPanel(new VerticalLayout());
		filenameFilterPanel.add(filenameFilterLabel, VerticalLayout.place(0));
		filenameFilterPanel.add(filenameFilterComboBox.getComponent(), VerticalLayout.place(0));
		
		JPanel leftPanel=OrbitComponents.createPanel(new VerticalLayout());
		leftPanel.add(formatPanel, VerticalLayout.place(0));
		leftPanel.add(filenameFilterPanel, VerticalLayout.place(5));
		
		//Create panel source options (format + file-filter)
		JPanel sourceOptionsPanel=ManageProjectUtils.sourceOptionsPanel(leftPanel);
		
		//======================
		//Layout target
		//======================
		//Target-panel consists of multiple parts: Grid : Row 0 : Select storage-file // Row 1: Checkbox add as DataSet //
		JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
		JPanel fileTargetPanel = ManageProjectUtils.fileSelectionPanel(targetField, targetBrowseAction);
		targetPanel.add(fileTargetPanel, VerticalLayout.place(0,true,false));
		targetPanel.add(targetCrsPanel, VerticalLayout.place(5,true) );
		targetPanel.add(overwriteCheckboxPanel, VerticalLayout.place(5,true) );
		targetPanel.add(addResultCheckBox, VerticalLayout.place(0,true) );
		
		JPanel targetWholePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
		targetWholePanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0,true));
		targetWholePanel.add(targetPanel, VerticalLayout.place(5, true) );
		
		//======================
		//Layout actions
		//======================
		JPanel actionsPanel=ManageProjectUtils.actionPanel(OrbitNaming.getOptimizeText(), startAction.createButton(), cancelAction.createButton(), progressBar.getComponent());

		// Create main-panel
		mainPanel=OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		mainPanel.add(sourceWholePanel, VerticalLayout.place(5,0.5f,true,false));
		mainPanel.add(sourceOptionsPanel, VerticalLayout.place(5,0.5f,true,false));
		mainPanel.add(targetWholePanel, VerticalLayout.place(5,0.5f,true,true));
		mainPanel.add(actionsPanel, VerticalLayout.place(5,0.5f,true,false));
		
		// The first pass runs with empty source fields, so the target-side controls start disabled
		// and start stays off until a source yields files.
		updateEnabled(true,true,null);
	}
	
	/**
	 * Load from driver-formats the source-formats for this tool: vector not image-based and only the supported patterns. 
	 * Image-based formats are filtered out (they are not vector-based).
	 */
	private static void loadFormats() {
		// Only formats whose name pattern appears in the fixed list are kept. For example, pattern
		// "*.geojson" matches and adds "geojson" plus its description. If anything throws, the
		// error is logged and both static arrays keep what they held before.
		try {
			//Load from driver-formats the source-formats for this tool: vector not image-based, filter out image-based
			List<ResourceFormat> formats= ResourceDriverManager.getReadFormatsNoImageBased();
		
			//List supported formats
			String supportedFormats[]={"*.shp", "*.shp2", "*.gpx", "*.kml", "*.kmz", "*.ovf", "*.ovt", "*.dwg", "*.dxf", "*.dgn", "*.odb", "*.geojson"}; 
			
			//Create list extension and names
			List<String> extensionList=new ArrayList<String>();
			List<String> descriptionList=new ArrayList<String>();
			for (ResourceFormat format: formats) {
				String extension=format.getResourceNamePattern();
				
				// Check extension is found in supported list
				boolean found=false;
				for (String notClosed: supportedFormats) {
					// The comparison ignores case, but the stored extension keeps the driver's own
					// case because it is cut from the original pattern.
					if (notClosed.equalsIgnoreCase(extension)) {
						found=true;
						break;
					}
				}
				if (found) {
					extension=format.getResourceNamePattern();
					// Takes the part after the last dot, so "*.shp" gives "shp", which is the form
					// the format combo and file dialogs use.
					String only_extension=extension.substring(extension.lastIndexOf('.')+1);
					
					extensionList.add(only_extension);
					descriptionList.add(format.getDescription());
				}
			}
			
			//Convert in arrays
			sourceExtensions=extensionList.toArray(new String[0]);
			sourceFormatDescriptions=descriptionList.toArray(new String[0]);
		} catch (Exception e) {
			Message.printError("OptimizeVectorDataSidePanel", e, "Error while get source-formats vector data");
		}
	}

	/**
	 * Set source-file.
	 *
	 * @param filePath the file path
	 */
	public void setSourceFile (String filePath) {
		// Refused while a run is active, so the file list and target that the worker snapshot came
		// from stay as they were.
		if (processing) {
			Message.printWarning("OptimizeVectorDataSidePanel", "Already processing!");
			return;
		}
		Message.print("OptimizeVectorDataSidePanel", "Set 'Optimize Vector Data'-sidebar with file : " + filePath);
		// Opening the panel for a given file always switches to file mode and derives the target
		// by swapping the extension for ovt.
		addResultCheckBox.setSelected(true);
		sourceFileRadio.setSelected(true);
		sourceFileField.setText(filePath);
		targetField.setText(targetFileFor(filePath));	
		updateEnabled(true,true,null);
	}
	
	/**
	 * Update enabled of buttons, fields and labels. Number of source-files is updated and target-file for overwrite-existing.
	 *
	 * @param resetProgress
	 *            Reset progress to zero
	 * @param updateCrs
	 *            Update source-CRS (from first source-file)
	 * @param properties
	 *            In source-properties the source-directory contains more info
	 */
	protected void updateEnabled(boolean resetProgress, boolean updateCrs, Properties properties) {
		//If processing, all is disabled
		if (processing) {
			// Every input is disabled and only cancel stays active; the method returns before
			// sourceFiles is recomputed, so the list captured at start is left untouched during
			// the run.
			sourceFileRadio.setEnabled(false);
			sourceDirectoryRadio.setEnabled(false);
			sourceDirectoryField.setEnabled(false);
			sourceDirectoryBrowseAction.setEnabled(false);
			sourceFileField.setEnabled(false);
			sourceFileBrowseAction.setEnabled(false);
			targetField.setEnabled(false);
			targetBrowseAction.setEnabled(false);
			includeSubfoldersCheckBox.setEnabled(false);
			addResultCheckBox.setEnabled(false);
			overwriteCheckBox.setEnabled(false);
			sourceCrsButton.setEnabled(false);
			sourceCrsField.setEnabled(false);
			targetCrsButton.setEnabled(false);
			targetCrsField.setEnabled(false);
			formatComboBox.setEnabled(false);
			formatLabel.setEnabled(false);
			filenameFilterComboBox.setEnabled(false);
			filenameFilterLabel.setEnabled(false);		
			startAction.setEnabled(false);
			cancelAction.setEnabled(true);			
			return;
		}
		
		// Check source is file or directory and check directory includes sub-folders
		boolean isSourceFile=sourceFileRadio.isSelected();
		boolean isSourceDirectory=sourceDirectoryRadio.isSelected();
		boolean isSourceSubfolder=includeSubfoldersCheckBox.isSelected();
		// hasInput decides whether the selected mode has a source at all, which gates all
		// target-side and CRS controls below.
		boolean hasSourceFile = ManageProjectUtils.hasInput(sourceFileField);
		boolean hasSourceDirectory = ManageProjectUtils.hasInput(sourceDirectoryField);
		
		sourceFileRadio.setEnabled(true);
		sourceDirectoryRadio.setEnabled(true);
		
		// Controls of the mode that is not selected are disabled, so only one source field can be
		// browsed or edited.
		sourceDirectoryField.setEnabled(isSourceDirectory);
		sourceDirectoryBrowseAction.setEnabled(isSourceDirectory);
		includeSubfoldersCheckBox.setEnabled(isSourceDirectory);
		
		sourceFileField.setEnabled(isSourceFile);
		sourceFileBrowseAction.setEnabled(isSourceFile);
		
		// With no input in the selected mode, the target, CRS, overwrite and add-result controls
		// are disabled, but the format combo stays usable in directory mode so a format can be
		// picked before a directory.
		if ((isSourceFile && !hasSourceFile) || (isSourceDirectory && !hasSourceDirectory)) {
			addResultCheckBox.setEnabled(false);
			overwriteCheckBox.setEnabled(false);
			sourceCrsButton.setEnabled(false);
			sourceCrsField.setEnabled(false);
			targetCrsButton.setEnabled(false);
			targetCrsField.setEnabled(false);
			targetField.setEnabled(false);
			targetBrowseAction.setEnabled(false);
			
			formatComboBox.setEnabled(isSourceDirectory);
			formatLabel.setEnabled(isSourceDirectory);
			filenameFilterComboBox.setEnabled(false);
			filenameFilterLabel.setEnabled(false);	
		}
		else {
			addResultCheckBox.setEnabled(true);
			overwriteCheckBox.setEnabled(true);	
			sourceCrsButton.setEnabled(true);
			sourceCrsField.setEnabled(true);
			targetCrsButton.setEnabled(true);
			targetCrsField.setEnabled(true);
			targetField.setEnabled(true);
			targetBrowseAction.setEnabled(true);
									
			formatComboBox.setEnabled(isSourceDirectory);
			formatLabel.setEnabled(isSourceDirectory);
			// The filename filter only makes sense when scanning a directory including subfolders,
			// so it is disabled in every other case.
			filenameFilterComboBox.setEnabled(isSourceDirectory&&isSourceSubfolder);
			filenameFilterLabel.setEnabled(isSourceDirectory&&isSourceSubfolder);
		}
		
		// 1. Set extension for file
		if (sourceFileRadio.isSelected()) {
			// If source is a file : Select format-extension by file-format (to avoid searching existing driver)
			String fileName=sourceFileField.getText();
			// In file mode the combo follows the file's extension, compared case-insensitively, so
			// an upper-case extension still selects its item; if nothing matches, the previous
			// selection is kept.
			if (fileName!=null&&fileName.trim().length()>0) {
				//Select the already known format (based on extension)
				String extension=Files.getExtension(fileName);
			
				//Find the extension in list
				for (int i = 0; i < formatComboBox.getItemCount(); i++) {
					ItemHolder formatHolder = (ItemHolder)formatComboBox.getItemAt(i);
					String itemText=(String)formatHolder.getObject();
					if (itemText.equalsIgnoreCase(extension)) {
						// setSelectedIndex raises a combo action event; the flag makes
						// actionPerformed ignore it, which keeps updateEnabled from calling
						// itself.
						formatUpdating=true;
						formatComboBox.setSelectedIndex(i);
						formatUpdating=false;
						break;
					}
				}
			}
		}
		else if (sourceDirectoryRadio.isSelected()){	
			// 2. If source is directory, the return extension is selected
			if (properties!=null){
				// In directory mode the format changes only when properties with a
				// "file_extension" key are passed, which happens after browsing or dropping a
				// directory; other calls keep the user's choice.
				String extension=properties.getProperty("file_extension");
				if (extension!=null){
					for (int i = 0; i < formatComboBox.getItemCount(); i++) {
						ItemHolder formatHolder = (ItemHolder)formatComboBox.getItemAt(i);
						String itemText=(String)formatHolder.getObject();
						if (itemText.equalsIgnoreCase(extension)) {
							formatUpdating=true;
							formatComboBox.setSelectedIndex(i);
							formatUpdating=false;
							break;
						}
					}
				}
			}
		}

		// The list is rebuilt on every pass from the current mode, fields, format and subfolder
		// setting; the start handler uses it as is, without another scan.
		sourceFiles= ManageProjectUtils.getFileList(isSourceFile, isSourceDirectory, sourceFileField, sourceDirectoryField, formatComboBox, isSourceSubfolder);
		Message.print("OptimizeVectorDataSidePanel", "Number of source files : "+sourceFiles.size());
		
		//List all sources
		for (int i=0; i<sourceFiles.size(); i++)
			Message.print("OptimizeVectorDataSidePanel", "Source file "+i+" : '"+sourceFiles.get(i)+"'");
		
		//If updating CRS, get CRS from first source-file
		if (updateCrs&&sourceFiles.size()>0) { 
			// Only the first file is probed for a CRS. Callers pass updateCrs false for key
			// releases, combo and checkbox changes and target browsing, so those leave the CRS
			// fields as they are.
			String firstFile=sourceFiles.get(0);
			String crs=BrowseManagePanel.getSourceCRS(firstFile, reference.getViewport());
			Message.print("OptimizeVectorDataSidePanel", "SOURCE CRS is : " + crs);			
			sourceCrsField.setText(crs);
			//Update target CRS from source CRS
			String targetCRS = CRSSourceTarget.getTargetCRS(crs);
			targetCrsField.setText(targetCRS);
		}
			
		//Update filename-filter (keep the previous selection if still available)
		String filterFilename=filenameFilterComboBox.getSelectedItem();
		// Holders are cleared on every pass and refilled only in directory-plus-subfolders mode,
		// so the filter is empty in every other mode.
		filenameFilterComboBox.clearHolders();

		if (isSourceDirectory&&isSourceSubfolder) {
			// One entry per distinct file name across all scanned folders; the earlier selection
			// is restored only if that name is still present.
			ArrayList<String> filenameList=FileTools.getUniqueListWithFilenames(sourceFiles);
	
			//Set holders (sorted) or disable when empty
			if (filenameList.size()>0) {
				List<ItemHolder> filenameHolder=FileTools.getSortedList(filenameList);
				filenameFilterComboBox.setHolders(filenameHolder);
			
				//Check filter filename is still there - if yes, select
		        if (filterFilename != null) {
		        	if (filenameList.contains(filterFilename)) {
		        		filenameFilterComboBox.setSelectedItem(filterFilename);
		        	}
		        }
			} 
			else {
				// With no file names to offer, the combo is disabled even though the branch above
				// may have just enabled it.
				filenameFilterComboBox.setEnabled(false);
			}
		}

		//Source-files must be available
		boolean hasSourceFiles=false;
		// Start needs at least one source file; the filename filter is applied later at start, so
		// it can still narrow the list down to zero.
		if (sourceFiles.size()>0)
			hasSourceFiles=true;
		//Check target-ends with OVT and has not only this part
		boolean validTarget=false;
		String targetFile=targetField.getText();
		String targetFileWithoutOvt=null;
		// The target is valid only when it ends with ".ovt", its parent directory exists and a
		// name remains. For example, "/tmp/roads.ovt" with /tmp present gives "roads" and passes,
		// while ".ovt" alone, the blank text from targetFileInDirectory(null) and "/tmp/.ovt" all
		// fail.
		if (targetFile.trim().length()!=0&&!targetFile.equals(".ovt")) {
			File targetFileWith=new File(targetFile);
			String path=targetFileWith.getPath();
			if (path.endsWith(".ovt")) { 
				File parentFile=targetFileWith.getParentFile();
				if (parentFile!=null&&parentFile.isDirectory()) {
					String fileName=targetFileWith.getName();
					// replace removes every ".ovt" occurrence in the name, so "a.ovt.ovt" also
					// reduces to "a".
					fileName=fileName.replace(".ovt", "");
					if (fileName.trim().length()!=0) {
						targetFileWithoutOvt=fileName;
						validTarget=true;
					}
				}
			}	
		}
		
		// Check overwrite-existing against the target and set the red-dot-suggestion
		boolean overwriteOk=ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox, overwriteRedDotLabel, validTarget, targetFile);
		
		// validTarget only feeds the overwrite check, so start depends on having source files and
		// on what checkOverwriteExistingRedDot returns.
		startAction.setEnabled(hasSourceFiles&&overwriteOk);
		cancelAction.setEnabled(false);
		
		// The start handler passes false here so the run's progress is not wiped as processing
		// begins, and the worker's final call passes false so the finished state stays visible.
		if (resetProgress) 
			progressBar.resetTask();
	}
	
	/**
	 * Returns the target-file for a source-file: input.ovt / if source is null: ".ovt".
	 *
	 * @param fileName
	 *            Input-file
	 * @return Target-file
	 */
	private static String targetFileFor(String fileName) {
		// The ".ovt" placeholder returned for a null source is exactly the text updateEnabled
		// rejects as a target.
		if (fileName==null)
			return ".ovt";
		return Files.replaceExtension(fileName, "ovt");
	}

	/**
	 * Returns target-file in a directory.
	 *
	 * @param directory
	 *            Input-directory
	 * @return Input-directory/directory.ovt
	 */
	private static String targetFileInDirectory(String directory) {
		// A null directory gives an empty string, which updateEnabled also treats as no target.
		if (directory==null)
			return "";
		File sourceDirectory=new File(directory);
		// The output goes inside the directory and is named after it; for example "/data/roads"
		// becomes "/data/roads/roads.ovt" with a "/" separator.
		return sourceDirectory.getPath()+File.separator+sourceDirectory.getName()+".ovt";
	}

	/**
	 * Dispatches by comparing the action with each stored ToolAction in turn; each branch returns
	 * after its own updateEnabled call, except cancel.
	 */
	public void actionPerformed(ToolAction action) {
		// 1. Source directory has changed
		if (action==sourceDirectoryAction) {
			// Selected source-directory has changed - has target to update: directory/ [directory].ovt
			String sourceDirectory=sourceDirectoryField.getText();
			// A typed path that does not exist blanks the target instead of deriving it, which
			// keeps start disabled until the target is valid.
			boolean sourceDirectoryExists=new File(sourceDirectory).exists();
			if (sourceDirectoryExists) {
				String targetFilePath=targetFileInDirectory(sourceDirectory);
				targetField.setText(targetFilePath);
			}
			else
				targetField.setText(targetFileInDirectory(null));
			updateEnabled(true,true,null);
			return;
		}

		// 2. Source file has changed: Update selected source-type and target-file
		if (action==sourceFileAction) {
			// Selected source-file has changed - has target to update: [file].ovt or .ovt		
			String sourceFile=sourceFileField.getText();
			boolean sourceFileExists=new File(sourceFile).exists();
			if (sourceFileExists) 
				targetField.setText(targetFileFor(sourceFile));
			else
				targetField.setText(targetFileFor(null));
			updateEnabled(true,true,null);
			return;
		}
		
		// 3. Select another source-directory: Update selected source-directory and target-field
		if (action==sourceDirectoryBrowseAction) {
			String sourceDirectory=sourceDirectoryField.getText();

			//Create options/properties with source-directory
			Properties properties=new Properties();
			// The dialog is limited to the source formats and may fill properties; it returns null
			// when nothing is chosen, and in that case the fields stay unchanged but the
			// properties object is still passed on.
			sourceDirectory=DataLicenseTypeRestrictions.selectReadDirectoryExt(null,mainPanel,sourceDirectory,sourceExtensions,sourceFormatDescriptions,properties);
									
			if (sourceDirectory!=null) {
				// The viewport default CRS is written first; the updateEnabled call below replaces
				// both CRS fields with the first file's CRS whenever the scan finds files, so the
				// default remains only for an empty directory.
				String crs=BrowseManagePanel.getDefaultCRS(reference.getViewport());
				sourceDirectoryField.setText(sourceDirectory);
				sourceCrsField.setText(crs);
				String targetFilePath=targetFileInDirectory(sourceDirectory);
				targetField.setText(targetFilePath);
				targetCrsField.setText(crs);
				
				//Get file-extension and information about coord-system for directory
				properties=ManageProjectUtils.checkSourceFileProperties(properties, sourceDirectoryRadio.isSelected(), sourceDirectoryField, sourceExtensions, includeSubfoldersCheckBox.isSelected());
			}
			updateEnabled(true,true,properties);		
			return;
		}

		// 4. Select source-file: Update selected source-file and target-field
		if (action==sourceFileBrowseAction) {
			String sourceFile=sourceFileField.getText();
			// Read dialog restricted to the source extensions; null means nothing was chosen, and
			// the fields then keep their text.
			sourceFile=DataLicenseTypeRestrictions.selectReadFile(Settings.getLanguage("torvibex_tools.optimizevectordata.select.file.title","Select File"),mainPanel,sourceFile, sourceExtensions,sourceFormatDescriptions, true);
			if (sourceFile!=null) {
				String crs=BrowseManagePanel.getDefaultCRS(reference.getViewport());
				sourceFileField.setText(sourceFile);	
				sourceCrsField.setText(crs);
				targetField.setText(targetFileFor(sourceFile));
				targetCrsField.setText(crs);
			}
			updateEnabled(true,true,null);			
			return;
		}

		// 5. Select target: update target-field
		if (action==targetBrowseAction) {
			// Select target-file: get selected file (or null)
			Properties properties=new Properties();
			// The current overwrite choice goes into the dialog through properties and is read
			// back after a selection, so the dialog can change it.
			properties.put("overwrite", overwriteCheckBox.isSelected());
			String targetFile=targetField.getText();
			targetFile=FileSelection.selectWriteFile(null,mainPanel,targetFile,targetExtensions,targetDescriptions, properties);
			if (targetFile!=null) {
				//Update overwrite-checkbox
				Boolean overwrite=(Boolean)properties.get("overwrite");
				overwriteCheckBox.setSelected(overwrite);
				targetField.setText(targetFile);		
			}
			// CRS is not refreshed here because changing the target does not change the source
			// files.
			updateEnabled(true,false,null);												
			return;
		}

		// 6. Start processing
		if (action==startAction) {
			// A start request while a run is active asks the monitor to cancel instead of starting
			// a second run.
			if (!processing) {
				// Not processing : Get list all source-files
				String sourceFileArray[]=sourceFiles.toArray(new String[0]);
				// This array is a copy of sourceFiles from the last updateEnabled pass, so the run
				// uses the list as it was shown.
				Message.print("OptimizeVectorDataSidePanel","Source-files : "+ sourceFileArray.length);

				// Filter source-list by filename (if selected)
				String filterFilename=filenameFilterComboBox.getSelectedItem();
				// A selected filename narrows the list to files with that name, so the run can end
				// up with fewer files than the count logged above.
				if (filterFilename!=null) {
					sourceFileArray=FileTools.filterListByFilename(sourceFileArray,filterFilename);
					Message.print("OptimizeVectorDataSidePanel","Source-files after filter by filename : "+ sourceFileArray.length);
				}

				// Get source and target CRS
				String sourceCrs=sourceCrsField.getText();
				// A null CRS text falls back to the viewport default; an empty text is passed on
				// unchanged.
				if (sourceCrs==null) {
					sourceCrs=BrowseManagePanel.getDefaultCRS(reference.getViewport());
				}
				Message.print("OptimizeVectorDataSidePanel","Source CRS is : " + sourceCrs);

				String targetCrs=targetCrsField.getText();
				if (targetCrs==null) {
					targetCrs=BrowseManagePanel.getDefaultCRS(reference.getViewport());
				}
				Message.print("OptimizeVectorDataSidePanel","Target CRS is : " + targetCrs);
		
				String targetFile=targetField.getText();
				// A target without the ovt extension gets it appended; for example, a directory
				// target "/data/out" dropped in directory mode becomes "/data/out.ovt".
				if (!Files.hasExtension(targetFile, "ovt")) {
					targetFile=targetFile+".ovt";
				}
				File target=new File(targetFile);
				
				//After adding get name of tag
 				final String addResultTag;
				// The tag is the final target path, captured as a final local so the worker can
				// read it; null means the result is not added.
				if (addResultCheckBox.isSelected())
					addResultTag=target.getPath();
				else 
					addResultTag=null;
				
				//Create the optimize-tool				
				final OptimizeVectorData exportTool=new OptimizeVectorData(sourceFileArray, sourceCrs,targetCrs, target.getPath(), progressBar.getMonitor());

				// The flag is set before the worker starts, so the updateEnabled call
				// right after it takes the processing branch: every input is disabled and
				// only cancel stays active.
				processing=true;
				startAction.setEnabled(false);
				updateEnabled(false, false, null);

				//Run process (with own thread)
				final Thread optimizeThread=new Thread(new Runnable() {
					// The tool runs off the event thread; its result is added to the dataset list
					// only when the run was not cancelled and the checkbox was ticked at start.
					public void run() {
						try {
							exportTool.run();
							//Add after tag
							if (!exportTool.isCancelled()) {
								if (addResultTag!=null) 
									browsePanel.addToDatasetList(addResultTag);
							}
						}
						catch (Throwable e) {
							// Catching Throwable logs any failure, and the finally block below
							// still runs, so the panel is unlocked even after an error.
							Message.printError("OptimizeVectorDataSidePanel", e, "Error while optimizing vector data");	
						} finally {
							// The monitor is disposed on the worker thread; the flag and controls
							// are reset through invokeLater, because processing is read and
							// written on the event thread.
							exportTool.disposeProgressMonitor();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									processing=false;
									startAction.setEnabled(true);
									updateEnabled(false, false, null);
								}
							});
						}
					}
				});
				optimizeThread.start();
			}
			else {
				// The start action doubles as a cancel trigger while a run is active.
				progressBar.getMonitor().requestCancel();
			}
			return;
		}

		// 7. Cancel dialog
		if (action==cancelAction) {
			// Cancel only disables itself and asks the monitor to stop; the controls come back
			// when the worker's finally block has run.
			cancelAction.setEnabled(false);
			progressBar.getMonitor().requestCancel();
		}
	}

	/**
	 * Returns the Gui-panel containing the sidebar.
	 *
	 * @return the panel
	 */
	public JPanel getPanel() {
		return mainPanel;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		//No action, as keyReleased is called, too
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Only the target field has this listener, so each key release re-checks the typed target
		// and the overwrite hint and rescans the sources, but keeps the CRS fields.
		updateEnabled(true,false,null);
	}

	@Override
	public void keyTyped(KeyEvent e) {
		//No action, as keyReleased is called, too
	}

	@Override
	public void actionPerformed(ActionEvent e) {	
		// While updateEnabled changes the format combo, its events are ignored here, so that code
		// does not run itself again.
		if (formatUpdating)
			return;
		if (e.getSource()==formatComboBox) {
			updateEnabled(true,false,null);
			return;
		}
		if (e.getSource()==includeSubfoldersCheckBox) {
			updateEnabled(true,false,null);
			return;
		}
		if (e.getSource()==overwriteCheckBox) {
			updateEnabled(true,false,null);
			return;
		}
		// Picking a source CRS always overwrites the target CRS with the one derived from it; the
		// target button lets the user change it afterwards.
		if (e.getSource()==sourceCrsButton) {
			// Select source-CRS and derive the target-CRS from it
			String sourceCRS=BrowseManagePanel.chooseCRS(reference, sourceCrsField.getText());				
			sourceCrsField.setText(sourceCRS);
			String targetCRS= CRSSourceTarget.getTargetCRS(sourceCRS);
			targetCrsField.setText(targetCRS);
			return;
		}
		if (e.getSource()==targetCrsButton) {
			// Select target-CRS
			String targetCRS=BrowseManagePanel.chooseCRS(reference, targetCrsField.getText());
			targetCrsField.setText(targetCRS);
			return;
		}
	}

	/**
	 * Returns false while processing or when the file's extension is not a source extension.
	 * Otherwise it switches to file mode if needed, takes the path, and derives the target only if
	 * the file exists.
	 */
	public boolean tryToSetThisTab(File file) {
		if (processing)
			return false;
		if (ManageProjectUtils.isFileWithExtension(sourceExtensions, file)) {
			//Switch to source-file if the source-file field is not active
			if (!sourceFileField.isEnabled())
				sourceFileRadio.setSelected(true);
			sourceFileField.setText(file.getAbsolutePath());
			if (file.exists())
				targetField.setText(targetFileFor(file.getAbsolutePath()));
			updateEnabled(true,true,null);			
			return true;
		}
		return false;
	}

	/**
	 * The dropped text is already in the field when this runs; returning false means the drop is
	 * not taken. While processing every drop is refused.
	 */
	public boolean dropText(JTextField textField) {
		if (processing)
			return false;
		if (sourceFileField==textField) {
			String source=textField.getText();
			boolean placeholder=false;
			// A trailing placeholder is replaced before the checks, and the replaced path is
			// written back only when the drop is accepted.
			if (GLUtils.endsWithPlaceholder(source)) {
				placeholder=true;
				source=GLUtils.replacePlaceHolder(source);
			}
			// Names rejected by the license check are refused before the file system is consulted.
			if (!DataLicenseTypeRestrictions.checkFileName(source)) {
				return false;
			}
			File sourceFile=new File(source);
			if (sourceFile.isFile()) { 
				if (ManageProjectUtils.isFileWithExtension(sourceExtensions, sourceFile)) {
					if (placeholder)
						textField.setText(source);
					// The target is blanked and updateEnabled runs once with the new source, then
					// the mode radio and the derived target are set and a second pass applies
					// them.
					targetField.setText("");
					updateEnabled(true,true,null);			
					if (!sourceFileField.isEnabled())
						sourceFileRadio.setSelected(true);
					if (sourceFile.exists())
						targetField.setText(targetFileFor(source));
					updateEnabled(true,true,null);			
					return true;
				}
				else 
					browsePanel.tryToSetOtherTab(getPanel(), sourceFile);
			}
			return false;
		}
		// Only an existing directory is taken; its properties are gathered so that updateEnabled
		// can select the format from "file_extension".
		if (sourceDirectoryField==textField) {
			File inputDirectory=new File(textField.getText());
			if (inputDirectory.isDirectory()) { 
				targetField.setText("");
				updateEnabled(true,true,null);			
				if (!sourceDirectoryField.isEnabled())
					sourceDirectoryRadio.setSelected(true);
				if (inputDirectory.exists()) {
					String targetFile=targetFileInDirectory(inputDirectory.getAbsolutePath());
					targetField.setText(targetFile);
				}
				else
					targetField.setText(targetFileInDirectory(null));
				
				Properties properties=ManageProjectUtils.getSourceFileProperties(sourceDirectoryRadio.isSelected(), sourceDirectoryField, sourceExtensions, includeSubfoldersCheckBox.isSelected());
				updateEnabled(true,true,properties);			
				return true;
			}
			return false;
		}
		if (targetField==textField) { 
			// Target drops are ignored while the target is disabled, that is while no source is
			// set or a run is active.
			if (!targetField.isEnabled())
				return false;
			String newTarget=null;
			File file=new File(textField.getText());
			// In file mode only an existing file is taken, with its extension made ovt through
			// Files.replaceExtension. In directory mode any path is taken, and a non-directory
			// becomes its parent.
			if (sourceFileRadio.isSelected()) {
				// Dropped a file: use it with the ov tiled vectors extension
				if (file.isFile()) {
					String extension="ovt";
					if (Files.hasExtension(file.getAbsolutePath(), extension))
						newTarget=file.getPath();
					else 
						newTarget=Files.replaceExtension(file.getAbsolutePath(), extension);
				}
			}
			else if (sourceDirectoryRadio.isSelected()) {
				// Source is a directory: target is the dropped directory or the parent of the dropped file
				if (file.isDirectory()) 
					newTarget=file.getPath();
				else 
					newTarget=file.getParent();
			}
			// A drop that yields no target, such as a directory dropped in file mode, leaves the
			// field's text as the drop left it and is refused.
			if (newTarget==null)
				return false;
			targetField.setText(newTarget);
			updateEnabled(true,false,null);			
			return true;
		}
		return false;
	}

	/**
	 * Choosing a filename in the filter may rewrite the target from that name with ovt; only then
	 * does a full update, including the CRS, run.
	 */
	public void itemHolderStateChanged(ItemHolder item) {
		String newTarget=ManageProjectUtils.getNewTargetWithSelectedFilename(item, targetField, "ovt");
		if (newTarget!=null) {
			targetField.setText(newTarget);
			updateEnabled(true, true, null);
		}
	}
}
