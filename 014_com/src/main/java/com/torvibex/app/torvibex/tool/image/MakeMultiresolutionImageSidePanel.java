package com.torvibex.app.torvibex.tool.image;

import com.torvibex.app.orbit.oid.OIDMaker;
import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.app.torvibex.tool.util.FileTools;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.combobox.SearchableComboBox;
import com.torvibex.tool.ui.combobox.SearchableComboBoxListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;

/**
 * The 'Optimize image'-tab in BrowseManagePanel to make OMI files.
 * <p>
 * A source may be a file or a directory in which all the files are read. Source
 * and target CRS's are displayed on tab.
 * <p>
 * In addition: It converts image to OMI after making OID.
 *
 */
public class MakeMultiresolutionImageSidePanel implements
		ToolAction.Listener, DropTextField.TargetListener,
		SearchableComboBoxListener, ActionListener, KeyListener {

	private BrowseManagePanel browseManager;
	private JPanel panel;
	private UIFDesktop desktop;
	private ToolAction sourceDirectoryAction;
	private ToolAction sourceFileAction;
	private ToolAction browseSourceDirectoryAction;
	private ToolAction browseSourceFileAction;
	private ToolAction browseTargetAction;
	private ToolAction startAction;
	private ToolAction cancelAction;
	private JTextField sourceDirectoryField;
	private JTextField sourceFileField;
	private JTextField targetField;
	ToolProgressBar progressBar;
	private JCheckBox includeSubfoldersBox;
	private JCheckBox addToDataSetBox;
	private JCheckBox overwriteBox;
	private JLabel formatLabel;
	private JLabel filenameFilterLabel;
	private JLabel overwriteWarningLabel;
	private JComboBox formatCombo;
	private SearchableComboBox filenameFilterCombo;
	private JPanel writeOptionsPanel;
	private WriteOptionsEditor writeOptionsEditor;
	private JRadioButton sourceDirectoryRadio;
	private JRadioButton sourceFileRadio;
	private JButton sourceCrsButton;
	private JTextField sourceCrsField;
	private JButton targetCrsButton;
	private JTextField targetCrsField;
	Thread processingThread;
	private boolean updatingFormat;
	/**
	 * Shared by all instances and filled by buildFormatItems. They are passed to the directory
	 * selection dialog and property reading.
	 */
	private static String[] extensions;
	private static String[] formatNames;
	private static final String[] writeExtensions = {"omi"};
	private static final String[] writeDescriptions = {"Orbit Multiresolution Image"};

    /**
     * Creates a new instance of MakeMultiresolutionImageSidePanel
     *
     * @param browseManager The panel this tab belongs to
     */
    public MakeMultiresolutionImageSidePanel(BrowseManagePanel browseManager) {
	this.browseManager = browseManager;
	this.desktop = this.browseManager.getDesktop();
		
	this.startAction=ManageProjectUtils.getStartAction(this);
	this.cancelAction=ManageProjectUtils.getCancelAction(this);
	
	this.sourceDirectoryAction=ManageProjectUtils.getSourceDirectoryAction(this);
	this.sourceFileAction=ManageProjectUtils.getSourceFileAction(this);
	
	this.browseSourceDirectoryAction=ManageProjectUtils.getBrowseAction(this);
	this.browseSourceFileAction=ManageProjectUtils.getBrowseAction(this);
	
	this.browseTargetAction=ManageProjectUtils.getBrowseAction(this);
	this.sourceDirectoryField=OrbitComponents.createTextFieldNotEditable();
	this.sourceFileField=OrbitComponents.createTextFieldNotEditable();
	this.targetField=OrbitComponents.createTextField();
	// Every key released in the target field re-checks whether Start is allowed.
	this.targetField.addKeyListener(this);
	this.formatLabel=ManageProjectUtils.getLabelFormat();
	this.formatCombo=OrbitComponents.createComboBox();
	// Also fills the static extension and format name arrays.
	List<ItemHolder> formatItems = buildFormatItems();
	this.formatCombo.setModel(new DefaultComboBoxModel(formatItems.toArray()));
	this.formatCombo.addActionListener(this);
	this.filenameFilterLabel=ManageProjectUtils.getLabelFilenameFilter();
	this.filenameFilterCombo=new SearchableComboBox(this, false, 200);
	this.filenameFilterCombo.createWindow(MessageDialog.getDefaultFrame());
	this.filenameFilterCombo.setToolTipText(OrbitNaming.getTooltipFilenameFilter());
	this.filenameFilterCombo.setSearchText(OrbitNaming.getSearchTextFilenameFilter());
	this.writeOptionsPanel = OrbitLookAndFeel.createSideBarPanel(new BorderLayout());
	this.progressBar=new ToolProgressBar();
	new DropTextField(this.sourceDirectoryField, this);
	new DropTextField(this.sourceFileField, this);
	new DropTextField(this.targetField, this);
	// Make the radio buttons
	this.sourceDirectoryRadio = sourceDirectoryAction.createRadioButton(false, true, false, true);
	this.sourceFileRadio = sourceFileAction.createRadioButton(true, true, false, true);
	// Default target (will be set when selecting source file or directory)
	this.targetField.setText(defaultTargetName((String)null));
	this.includeSubfoldersBox=ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
	this.sourceCrsButton=OrbitLookAndFeel.getCRSSelectionButton();
	this.sourceCrsButton.addActionListener(this);
	this.sourceCrsField=OrbitLookAndFeel.getCRSSelectionTextField();
	JPanel sourceCrsPanel=OrbitLookAndFeel.getCRSSelectionPanel(this.sourceCrsField, this.sourceCrsButton);
	this.targetCrsButton=OrbitLookAndFeel.getCRSSelectionButton();
	this.targetCrsButton.addActionListener(this);
	this.targetCrsField=OrbitLookAndFeel.getCRSSelectionTextField();
	JPanel targetCrsPanel=OrbitLookAndFeel.getCRSSelectionPanel(this.targetCrsField, this.targetCrsButton);
	this.addToDataSetBox=ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
	this.overwriteBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
	this.overwriteWarningLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
	JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
	overwritePanel.add(this.overwriteBox, HorizontalLayout.place(0));
	overwritePanel.add(this.overwriteWarningLabel, HorizontalLayout.place(0));
	//
	// Make the SOURCE-section
	//
	JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();

	// The source-file radio and field/browse-action
	JPanel sf_p = ManageProjectUtils.fileSelectionPanel(this.sourceFileField, this.browseSourceFileAction);
	sourcePanel.add(this.sourceFileRadio, VerticalLayout.place(0, true, false));
	sourcePanel.add(sf_p, VerticalLayout.place(0, true, false));

	// The source-directory radio and field/browse-action
	JPanel sd_p = ManageProjectUtils.fileSelectionPanel(this.sourceDirectoryField, this.browseSourceDirectoryAction);
	sourcePanel.add(this.sourceDirectoryRadio, VerticalLayout.place(5, true, false));
	sourcePanel.add(sd_p, VerticalLayout.place(0, true, false));

	// Include subfolders (when selecting directory)
	sourcePanel.add(this.includeSubfoldersBox, VerticalLayout.place(0, true, false));
	sourcePanel.add(sourceCrsPanel, VerticalLayout.place(5, true));

	// All source-components together with the "SOURCE"-heading
	JPanel panelSource = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
	panelSource.add(ManageProjectUtils.getHeadingSource(), 
		VerticalLayout.place(0, true));
	panelSource.add(sourcePanel, VerticalLayout.place(5, true));

	//
	// Make the SOURCE OPTIONS-section
	//
	// Combobox to select source format (filename extension)
	JPanel ca = OrbitComponents.createPanel(new HorizontalLayout());
	ca.add(this.formatLabel, HorizontalLayout.place(0));
	ca.add(this.formatCombo, HorizontalLayout.place(0));

	// Combobox to filter source files (only files including the filter will be read)
	// (Only valid for directory)
	JPanel cb = OrbitComponents.createPanel(new VerticalLayout());
	cb.add(this.filenameFilterLabel, VerticalLayout.place(0));
	cb.add(this.filenameFilterCombo.getComponent(), VerticalLayout.place(0));

	JPanel sourceOptionsContent = OrbitComponents.createPanel(new VerticalLayout());
	sourceOptionsContent.add(ca, VerticalLayout.place(0));
	sourceOptionsContent.add(cb, VerticalLayout.place(5));

	JPanel sourceOptionsPanel = ManageProjectUtils.sourceOptionsPanel(sourceOptionsContent);
	
	//
	// Make the TARGET-section
	//
	JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
	JPanel tf_p = ManageProjectUtils.fileSelectionPanel(this.targetField, this.browseTargetAction);
	targetPanel.add(tf_p, VerticalLayout.place(0, true, false));
	targetPanel.add(targetCrsPanel, VerticalLayout.place(5, true));
	targetPanel.add(overwritePanel, VerticalLayout.place(5, true));
	targetPanel.add(this.addToDataSetBox, VerticalLayout.place(0, true)); // Always visible

	JPanel panelTarget = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
	panelTarget.add(ManageProjectUtils.getHeadingTarget(),
		VerticalLayout.place(0, true));
	panelTarget.add(targetPanel, VerticalLayout.place(5, true));

	//
	// Write options (depending on file extension)
	//
	JPanel panelTargetOptionsContent = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
	panelTargetOptionsContent.add(ManageProjectUtils.getHeadingTargetOptions(),
		VerticalLayout.place(0));
	panelTargetOptionsContent.add(this.writeOptionsPanel, VerticalLayout.place(5, true));

	JPanel targetOptionsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
	targetOptionsPanel.add(panelTargetOptionsContent, VerticalLayout.place(0, true, true));

	//
	// Action (start and cancel)
	//
	JPanel panelAction = ManageProjectUtils.actionPanel(
		OrbitNaming.getOptimizeText(), this.startAction.createButton(), this.cancelAction.createButton(), this.progressBar.getComponent());
	
	this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
	this.panel.add(panelSource, VerticalLayout.place(5, 0.5f, true, false));
	this.panel.add(sourceOptionsPanel, VerticalLayout.place(5, 0.5f, true, false));
	this.panel.add(panelTarget, VerticalLayout.place(5, 0.5f, true, false));
	this.panel.add(targetOptionsPanel, VerticalLayout.place(5, 0.5f, true, true));
	this.panel.add(panelAction, VerticalLayout.place(5, 0.5f, true, false));

	// Group the 'source'-radio buttons
	ButtonGroup radioGroup = new ButtonGroup();
	radioGroup.add(this.sourceDirectoryRadio);
	radioGroup.add(this.sourceFileRadio);
	
	// The write options editor is created first, so updateEnabled can set its enabled state.
	updateWriteOptions();
	updateEnabled(true, true, null);
    }
    
    /**
     * Set a single source file.
     */
    public void setSourceFile(String sourceFile) {
	// A source can't be changed while a run is active. The call is only logged and ignored.
	if (processingThread != null) {
	    Message.printWarning("MakeMultiresolutionImageSidePanel",
		    "Already processing!");
	    return;
	}
	Message.print("MakeMultiresolutionImageSidePanel",
		"Set 'Optimize Image'-sidebar with file : " + sourceFile);
	// The new OMI is added to the data set list after a run started from here.
	this.addToDataSetBox.setSelected(true); // Add new file to layer-tree when OMI has been made by the end of this function
	this.sourceFileRadio.setSelected(true);
	this.sourceFileField.setText(sourceFile);
	this.targetField.setText(defaultTargetName(sourceFile));
	updateEnabled(true, true, null);
    }

    /**
     * Build list over image-read formats which can be handled by Orbit.
     * Each holder has the file extension as object and the upper-case
     * extension as title. This list will be the model for this.formatCombo.
     * Also fills the extension and format name arrays.
     */
    private static List<ItemHolder> buildFormatItems() {
	List<ItemHolder> items = new ArrayList<>();
	ArrayList<String> list_extensions = new ArrayList<>();
	ArrayList<String> list_formatNames = new ArrayList<>();
	ImageFormat fmt;
	String ext;
	List<ImageFormat> ifs = FileSelection.getImageReadFormats(true, true, null, ImageBlackList.getImageBlackList(null));
	Iterator<ImageFormat> it = ifs.iterator();
	while (it.hasNext()) {
	    fmt = it.next();
	    ext = fmt.getFileExtension();
	    items.add(new ItemHolder(ext, ext.toUpperCase()));
	    list_extensions.add(ext);
	    list_formatNames.add(fmt.getName());
	}
	// extensions and formatNames stay index-aligned in reader order. Only the combo items are
	// sorted afterwards, so a combo index does not match an array index. Both static arrays are
	// rewritten by every construction.
	MakeMultiresolutionImageSidePanel.extensions = (String[]) list_extensions.toArray(new String[0]);
	MakeMultiresolutionImageSidePanel.formatNames = (String[]) list_formatNames.toArray(new String[0]);
	Collections.sort(items, new Comparator<ItemHolder>() {
	    @Override
	    public int compare(ItemHolder a1, ItemHolder a2) {
		return a1.getTitle().compareTo(a2.getTitle());
	    }
	});
	return items;
    }

    /**
     * Update these components in the panel:
     * - sourceFileRadio, sourceDirectoryRadio
     * - sourceDirectoryField, browseSourceDirectoryAction
     * - includeSubfoldersBox
     * - sourceFileField, browseSourceFileAction
     * - addToDataSetBox
     * - targetField, browseTargetAction
     * - writeOptionsEditor
     * - sourceCrsButton, targetCrsButton
     * - formatCombo, formatLabel
     * - filenameFilterCombo, filenameFilterLabel
     * - startAction, cancelAction
     */
    protected void updateEnabled(boolean resetProgressText, boolean updateCRS, Properties properties) {
		// Disable fields when processing
		if (this.processingThread != null) {
			this.sourceFileRadio.setEnabled(false);
			this.sourceDirectoryRadio.setEnabled(false);
			this.sourceDirectoryField.setEnabled(false);
			this.browseSourceDirectoryAction.setEnabled(false);
			this.sourceFileField.setEnabled(false);
			this.browseSourceFileAction.setEnabled(false);
			this.targetField.setEnabled(false);
			this.browseTargetAction.setEnabled(false);
			this.includeSubfoldersBox.setEnabled(false);
			this.addToDataSetBox.setEnabled(false);
			this.overwriteBox.setEnabled(false);				
			if (this.writeOptionsEditor != null) {
				this.writeOptionsEditor.enabledComponents(false);
			}
			this.sourceCrsButton.setEnabled(false);
			this.sourceCrsField.setEnabled(false);
			this.targetCrsButton.setEnabled(false);
			this.targetCrsField.setEnabled(false);
			this.formatCombo.setEnabled(false);
			this.formatLabel.setEnabled(false);
			this.filenameFilterCombo.setEnabled(false);
			this.filenameFilterLabel.setEnabled(false);
			this.startAction.setEnabled(false);
			this.cancelAction.setEnabled(true);
			return;
		}

		// Are source and target fields enabled
		boolean isFileSource = this.sourceFileRadio.isSelected();
		boolean isDirectorySource = this.sourceDirectoryRadio.isSelected();
		boolean includeSubfolders = this.includeSubfoldersBox.isSelected();		
		boolean hasSourceFile = ManageProjectUtils.hasInput(sourceFileField);
		boolean hasSourceDirectory = ManageProjectUtils.hasInput(sourceDirectoryField);

		// NOTE that source may have been set to directory, but later the user decides 
		// that he will read file.
		// Let user be able to change source back and forth (if selected) before finishing.
		this.sourceFileRadio.setEnabled(true);
		this.sourceDirectoryRadio.setEnabled(true);

		this.sourceDirectoryField.setEnabled(isDirectorySource);
		this.browseSourceDirectoryAction.setEnabled(isDirectorySource);
		this.includeSubfoldersBox.setEnabled(isDirectorySource);

		this.sourceFileField.setEnabled(isFileSource);
		this.browseSourceFileAction.setEnabled(isFileSource);

		// Update other components
		if ((isFileSource && !hasSourceFile) || (isDirectorySource && !hasSourceDirectory)) {
			// Disable most other fields (when source is undefined)
			this.addToDataSetBox.setEnabled(false);
			this.overwriteBox.setEnabled(false);
			this.targetField.setEnabled(false);
			this.browseTargetAction.setEnabled(false);
			if (this.writeOptionsEditor != null) this.writeOptionsEditor.enabledComponents(false);
			this.sourceCrsButton.setEnabled(false);
			this.sourceCrsField.setEnabled(false);
			this.targetCrsButton.setEnabled(false);
			this.targetCrsField.setEnabled(false);
			this.formatCombo.setEnabled(isDirectorySource);
			this.formatLabel.setEnabled(isDirectorySource);
			this.filenameFilterCombo.setEnabled(false);
			this.filenameFilterLabel.setEnabled(false);
		} else {
			this.addToDataSetBox.setEnabled(true);
			this.overwriteBox.setEnabled(true);
			this.targetField.setEnabled(true);
			this.browseTargetAction.setEnabled(true);			
			if (this.writeOptionsEditor != null) this.writeOptionsEditor.enabledComponents(true);
			this.sourceCrsButton.setEnabled(true);
			this.sourceCrsField.setEnabled(true);
			this.targetCrsButton.setEnabled(true);
			this.targetCrsField.setEnabled(true);
			this.formatCombo.setEnabled(isDirectorySource);
			this.formatLabel.setEnabled(isDirectorySource);
			// The filename filter applies only to a directory source that includes subfolders.
			this.filenameFilterCombo.setEnabled(isDirectorySource && includeSubfolders);
			this.filenameFilterLabel.setEnabled(isDirectorySource && includeSubfolders);
		}

		// If single file then select correct format
		// If directory then:
		//   If properties then select correct format
		if (isFileSource) {
			// Source may be a single file (but it may still be a directory, but 
			// then that will be forgotten when reading it).
			String s = this.sourceFileField.getText();
			if (s != null && s.trim().length() > 0) {
				String ext = Files.getExtension(s);
				ItemHolder h = null;
				String h_obj = null;
				for (int i = 0; i < this.formatCombo.getItemCount(); i++) {
					h = (ItemHolder) this.formatCombo.getItemAt(i);
					h_obj = (String) h.getObject();
					// Case-sensitive match against the file's extension. The directory branch
					// below ignores case.
					if (h_obj.equals(ext)) {
						// updatingFormat makes actionPerformed(ActionEvent) return at once.
						// Without it, setSelectedIndex would fire the combo listener and call
						// updateEnabled again from inside itself.
						this.updatingFormat = true;
						this.formatCombo.setSelectedIndex(i);
						this.updatingFormat = false;
						break;
					}
				}
			}
		} else if (this.sourceDirectoryRadio.isSelected() && properties != null) {
			// Select file extension given properties from the chosen source.
			String fileExtension = properties.getProperty("file_extension");
			if (fileExtension != null) {
				ItemHolder h = null;
				String h_obj = null;
				for (int i = 0; i < this.formatCombo.getItemCount(); i++) {
					h = (ItemHolder) this.formatCombo.getItemAt(i);
					h_obj = (String) h.getObject();
					if (h_obj.equalsIgnoreCase(fileExtension)) {
						this.updatingFormat = true;
						this.formatCombo.setSelectedIndex(i);
						this.updatingFormat = false;
						break;
					}
				}
			}
		}
		// Handle file and sub-ordered directories. File extension (format) has been found.
		ArrayList<String> files = ManageProjectUtils.getFileList(isFileSource, isDirectorySource, sourceFileField, sourceDirectoryField, formatCombo, includeSubfolders);
		Message.print("MakeMultiresolutionImageSidePanel", "Number of source files : " + files.size());
		for(int i=0; i<files.size(); i++) Message.print("MakeMultiresolutionImageSidePanel", "Source file " + i + " : '" + files.get(i) + "'");

		// Set source CRS from source file.
		if (updateCRS && files.size() > 0) {
			String sourceFile = files.get(0);
			String sourceCRS = BrowseManagePanel.getSourceCRS(sourceFile, desktop.getViewport());
			Message.print("MakeMultiresolutionImageSidePanel", "SOURCE CRS is : " + sourceCRS);
			this.sourceCrsField.setText(sourceCRS);
			String targetCRS = CRSSourceTarget.getTargetCRS(sourceCRS);
			this.targetCrsField.setText(targetCRS);
		}
		
		// Refill filter formats when the list of files have been changed
		String oldSelectedFilterFormat = (String)this.filenameFilterCombo.getSelectedItem();
		this.filenameFilterCombo.clearHolders();
		if(isDirectorySource && includeSubfolders) {
			ArrayList<String> uniqueFilenames = FileTools.getUniqueListWithFilenames(files);
			if (uniqueFilenames.size() > 0) {
				// We have atleast one filter
				List<ItemHolder> holders = FileTools.getSortedList(uniqueFilenames);
				this.filenameFilterCombo.setHolders(holders);
				// Select back again
				if (oldSelectedFilterFormat != null && uniqueFilenames.contains(oldSelectedFilterFormat)) {
					this.filenameFilterCombo.setSelectedItem(oldSelectedFilterFormat);
				}
			} else {
				// Disable filter (no files found)
				this.filenameFilterCombo.setEnabled(false);
			}
		}

		boolean sourceExists = false;
		boolean targetChange = false;

		if (files.size() > 0) {
		    sourceExists = true;
		}			
		
		String target = this.targetField.getText();
		
		boolean imageWriteManagerHasWriter = false;
		// Probes for a writer of .omi files by name. Without one, no target can count as changed
		// and Start stays disabled.
		if (ImageWriteManager.createWriter("dummy.omi") != null) {
		    imageWriteManagerHasWriter = true;
		}						

		// targetChange is true only if an OMI writer exists, the target is not blank or the ".omi"
		// placeholder, it ends in ".omi", its parent is an existing directory and the base name is
		// not blank. For example, "C:\out\map.omi" with C:\out present gives true, while "map.omi"
		// has no parent and gives false.
		if (imageWriteManagerHasWriter && target.trim().length() != 0 && !target.equals(".omi")) {
		    File trgFile = new File(target);
		    if (trgFile.getPath().endsWith(".omi")) {
			File trgDir = trgFile.getParentFile();
			if (trgDir != null && trgDir.isDirectory()) {
			    String trgName = trgFile.getName();
			    // Removes ".omi" to test the base name, so "x.omi" leaves "x" but " .omi" leaves
			    // only a blank.
			    trgName = trgName.replace(".omi", "");
			    if (trgName.trim().length() != 0) {
				targetChange = true;
			    }
			}
		    }
		}
		boolean shouldOverwrite = ManageProjectUtils.checkOverwriteExistingRedDot(this.overwriteBox, this.overwriteWarningLabel, targetChange, target);
		// OK to start ?
		this.startAction.setEnabled(sourceExists && shouldOverwrite);
		// Cancel should not be enabled (we are not processing)
		this.cancelAction.setEnabled(false);	
		// Reset text in progress-bar
		if (resetProgressText) {
		    this.progressBar.resetTask();
		}
    }
    
    /**
     * Default target name
     */
    private static String defaultTargetName(String sourceFile) {
	// With no source, the placeholder ".omi" is returned, and updateEnabled does not accept it as
	// a target. Otherwise the source extension is replaced by "omi".
	if(sourceFile==null) {
	    return ".omi";
	}
	return Files.replaceExtension(sourceFile, "omi");
    }

    /**
     * Default OMI path inside the given folder
     */
    private static String defaultOmiPath(String folder) {
	File f = new File(folder);
	// Puts the OMI inside the folder, named after the folder. For
	// example, "D:\data\tiles" gives "D:\data\tiles\tiles.omi".
	return new File(f, f.getName() + ".omi").getPath();
    }
    
    /**
     * Check if the source which has been chosen is acceptable for image-reading.
     * In MakeMultiresolutionImageSidePanel this function will try to make an OMI of the source.
     */
    private static boolean acceptsImageFile(File f) {
	return ManageProjectUtils.acceptFileWithExtension(FileSelection.getImageReadFilters(true, true,null, ImageBlackList.getImageBlackList(null)), f);
    }

    /**
     * Source directory has changed: suggest a target and update the panel.
     *
     * @param setCrs Whether source file properties should be read
     */
    private void onSourceDirectoryChanged(boolean setCrs) {

	// Suggest a target
	String source = this.sourceDirectoryField.getText();	
	File f = new File(source);
	// A directory that does not exist leaves the target empty.
	if (f.exists()) {
	    this.targetField.setText(defaultOmiPath(source));
	} else {
	    // No target
	    this.targetField.setText("");
	}

	// Read properties (if switching from file to directory where more should be read)
	Properties properties = null;
	// Properties are read only when asked for. A radio click passes false and a dropped directory
	// passes true.
	if (setCrs) {
	    properties = ManageProjectUtils.getSourceFileProperties(this.sourceDirectoryRadio.isSelected(), this.sourceDirectoryField, extensions, this.includeSubfoldersBox.isSelected());
	}

	// Update UI
	updateEnabled(true, true, properties);
    }

    /**
     * Source file has changed: suggest a target and update the panel.
     */
    private void onSourceFileChanged() {

	// Suggest a target
	String source = this.sourceFileField.getText();	
	File f = new File(source);
	// A missing file resets the target to the ".omi" placeholder rather than an empty field.
	if (f.exists()) {
	    // New target
	    this.targetField.setText(defaultTargetName(source));
	} else {
	    // No target (ready for later fetching a file through browse action)
	    this.targetField.setText(".omi");
	}

	// Update UI
	updateEnabled(true, true, null);
    }
    
    /**
     * From ToolAction.Listener. This method is called when the joined component of 
     * the action (button, radio) is pressed.
     *
     * @param action
     */
    @Override
    public void actionPerformed(ToolAction action) {
	if (action == this.sourceDirectoryAction) {
	    // Radio
	    onSourceDirectoryChanged(false);
	} else if (action == this.sourceFileAction) {
	    // Radio
	    onSourceFileChanged();
	} else if (action == this.browseSourceDirectoryAction) {
	    String readDir = this.sourceDirectoryField.getText();
	    Properties props = new Properties();
	    // On null, the fields are not changed, but the panel is still refreshed.
	    String files = DataLicenseTypeRestrictions.selectReadDirectoryExt(null, this.panel, readDir, extensions, formatNames, props);
	    if (files != null) {
			// Load default CRS into fields
			String defaultCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
			this.sourceCrsField.setText(defaultCRS);
			this.targetCrsField.setText(defaultCRS);
			// Extract filename-filters and filename-format
			this.sourceDirectoryField.setText(files); // OMI suggested below
			// props was filled by the dialog and is replaced by the checked properties.
			// updateEnabled uses them to select the format.
			props = ManageProjectUtils.checkSourceFileProperties(props, this.sourceDirectoryRadio.isSelected(), this.sourceDirectoryField, extensions, this.includeSubfoldersBox.isSelected());
			this.targetField.setText(defaultOmiPath(files));
		}
	    updateEnabled(true, true, props);
	} else if (action == this.browseSourceFileAction) {
	    String readImage = this.sourceFileField.getText();
	    String[] excluded = ImageBlackList.getImageBlackList(null);
	    String title = Settings.getLanguage(
		    "torvibex_tools.makemultires.select.file.title",
		    "Select File");
	    String files = DataLicenseTypeRestrictions.selectReadImage(title, this.panel, readImage, true, true, null, excluded);
	    if (files != null) {
			// Load default CRS into fields
			String defaultCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
			this.sourceCrsField.setText(defaultCRS);
			this.targetCrsField.setText(defaultCRS);
			this.sourceFileField.setText(files); // OMI suggested below
			this.targetField.setText(defaultTargetName(files));
		}
	    updateEnabled(true, true, null);
	} else if (action == this.browseTargetAction) {
	    Properties properties = new Properties();
	    properties.put("overwrite", this.overwriteBox.isSelected());
	    String target = this.targetField.getText();
	    String files  = FileSelection.selectWriteImage(null, this.panel, target, true, true, writeExtensions, writeDescriptions, properties);
	    if (files != null) {
		// Reads back the overwrite choice that the dialog kept under "overwrite". The unboxing
		// needs a Boolean there.
		boolean overwrite = (Boolean) properties.get("overwrite");
		this.overwriteBox.setSelected(overwrite);
		this.targetField.setText(files);
		// Writer has changed - update the write options panel
		updateWriteOptions();
	    }
	    // updateCRS is false so that choosing a target keeps the current CRS fields.
	    updateEnabled(true, false, null);
	} else if (action == this.startAction) {
	    // Only one run at a time. processingThread is non-null while a run is active, and the
	    // other entry points check this.
	    if (this.processingThread == null) {
		this.processingThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			try {
			    makeOMI();
			} catch (Exception e) {
			    Message.printError("MakeMultiresolutionImageSidePanel", "Error while optimizing image.", e);
			    String title = Settings.getLanguage("torvibex_tools.makemultires.image.optimize.dialog.error.title",
							    "Optimize Image");
			    String message = Settings.getLanguage("torvibex_tools.makemultires.image.optimize.dialog.exception",
							  "Error while optimizing image.");
			    MessageDialog.showThrowableDialog(e, title, message, "MakeMultiresolutionImage");
			}
			// Cleared after the catch, so Start is enabled again after both success and an
			// Exception.
			SwingUtilities.invokeLater(new Runnable() {
			    @Override
			    public void run() {
				processingThread = null;
				updateEnabled(true, false, null);
			    }
			});
		    }
		});
		this.processingThread.start();
		updateEnabled(true, false, null);
	    }
	} else if (action == this.cancelAction) {
	    // Dont change field before we have cancelled
	    this.cancelAction.setEnabled(false);
	    this.progressBar.getMonitor().requestCancel();
	}
    }

    /**
     * Make OMI from source (via a temporary OID).
     */
    protected void makeOMI() throws Exception {
		String sourceFile = null;
		String oidFile = null;
		boolean needRemoveOID = false;

		String targetFile = this.targetField.getText();
		File targetF = new File(targetFile);
	
		try {
			Properties writeProperties = null;
			// Falls back to properties holding only type "omi" when the editor gives none.
			if (this.writeOptionsEditor != null && this.writeOptionsEditor.getProperties() != null) {
				writeProperties = this.writeOptionsEditor.getProperties();
			} else {
				writeProperties = new Properties();
				writeProperties.put("type", "omi");
			}
			
			// Set source CRS and target CRS
			String sourceCRS = this.sourceCrsField.getText();
			Message.print("MakeMultiresolutionImageSidePanel", "Source CRS = " + sourceCRS);
			String targetCRS = this.targetCrsField.getText();
			
			Message.print("MakeMultiresolutionImageSidePanel", "Target CRS = " + targetCRS);
			// The CRS pair is passed to the writer only if both fields are non-blank, so a single
			// CRS is never sent.
			if (sourceCRS != null && targetCRS != null 
					&& sourceCRS.trim().length() != 0 && targetCRS.trim().length() != 0) {
				Message.print("MakeMultiresolutionImageSidePanel", "We have CRS-transformation.");
				writeProperties.put("SourceCRS", sourceCRS);
				writeProperties.put("TargetCRS", targetCRS);
			}
			
			// Make OID
			if (this.sourceFileRadio.isSelected()) {
				// Source
				sourceFile = this.sourceFileField.getText();
				// OID
				oidFile = Files.replaceExtension(sourceFile, "oid");
				needRemoveOID = !new File(oidFile).exists();
			} else if (this.sourceDirectoryRadio.isSelected()) {
				// Source
				sourceFile = this.sourceDirectoryField.getText();
				// OID
				oidFile = new File(sourceFile, "images.oid").getPath();	
				needRemoveOID = !new File(oidFile).exists();
			}

			// An OID already at this path is used as it is, without being rebuilt. needRemoveOID
			// is set only when no OID existed before, so the finally block deletes only an OID made
			// by this run, whether conversion succeeded or not.
			if (!new File(oidFile).exists()) {
				Message.print("MakeMultiresolutionImageSidePanel", "Creating OID");
				Message.print("MakeMultiresolutionImageSidePanel", " Source = '" + sourceFile + "'");
				Message.print("MakeMultiresolutionImageSidePanel", " Target = '" + oidFile + "'");
				// Source format
				ItemHolder h_format = (ItemHolder) this.formatCombo.getSelectedItem();
				// The format is passed lowercased. It is null when nothing is selected.
				String sformat = (h_format == null ? null : ((String) h_format.getObject()).toLowerCase());
				Message.print("MakeMultiresolutionImageSidePanel", " Source format : " + sformat);
				// Filename filter (optional)
				String sfilter = (String) this.filenameFilterCombo.getSelectedItem();
				Message.print("MakeMultiresolutionImageSidePanel", " Filter by filename : " + sfilter);
				// Include subfolders (default:false)
				boolean includeSubfolders = this.includeSubfoldersBox.isSelected();
				Message.print("MakeMultiresolutionImageSidePanel", " Include subfolders : " + includeSubfolders);
				// Make OID
				boolean success = OIDMaker.make(sourceFile, oidFile, sformat, sfilter, includeSubfolders);
				Message.print("MakeMultiresolutionImageSidePanel", " Created : " + success);
			}
			Message.print("MakeMultiresolutionImageSidePanel", "Converting OID to OMI");
			
			// Check if OID-file has been created
			if (!new File(oidFile).exists()) {
				// Remove an OIW file of the target, if there is one.
				File trg = new File(targetFile);
				File oiw = new File(Files.replaceExtension(trg.getPath(), "oiw"));
				if(oiw.exists()) {
					Message.print("MakeMultiresolutionImageSidePanel", "Removing OIW file.");
					oiw.delete();
				}
				Message.printError("MakeMultiresolutionImageSidePanel", "Making OID not successfully");
				String title = Settings.getLanguage("torvibex_tools.makemultires.image.conversion.dialog.error.title", "Convert to OMI");
				String message = Settings.getLanguage("torvibex_tools.makemultires.image.conversion.dialog.error.message2", "Making OID not successfully");
				MessageDialog.showErrorDialog(null, message, title);
				return;
			}
			
			// Convert to OMI
			WriteStatus ws = ImageConvertor.convertImage(oidFile, targetFile, writeProperties, this.progressBar.getMonitor());
			if (ws != null) {
				File trg = new File(targetFile);
				File oiw = new File(Files.replaceExtension(trg.getPath(), "oiw"));
				if(oiw.exists()) {
					Message.print("MakeMultiresolutionImageSidePanel", "Removing OIW file.");
					oiw.delete();
				}

				Message.printError("MakeMultiresolutionImageSidePanel", "Convert to OMI error: " + ws.getErrorMessage());
				String title = Settings.getLanguage("torvibex_tools.makemultires.image.conversion.dialog.error.title", "Convert to OMI");
				String message = Settings.getLanguage("torvibex_tools.makemultires.image.conversion.dialog.error.message3", "Creating OMI not successfully") 
						+ " : " + ws.getErrorMessage();
				MessageDialog.showErrorDialog(null, message, title);
			} else {
				boolean simplifiedApplication = Start.isSimplifiedApplication();
				ManageProjectUtils.addTargetResultToDataSetList(this.desktop, this.addToDataSetBox, new File[] {targetF}, simplifiedApplication);
			}
		} finally {
			// We should remove the OID file always when this step has been created
			if(needRemoveOID) {
				Message.print("MakeMultiresolutionImageSidePanel", "Removing temporary OID file.");

				File oid = new File(oidFile);
				if(oid.exists()) {
					oid.delete();
				}
			}
		}
	}

    /**
     * Update the image write-options panel. Only 'Optimize Image'-tab needs a write-options-panel!
     */
    private void updateWriteOptions() {
	// This tab only writes OMI, so the writer and options are always looked up for "omi".
	String ext = "omi";
	// The old editor component is removed before the new one is added. revalidate and repaint
	// below then show the change.
	this.writeOptionsPanel.removeAll();
	// Find image writer
	I_ImageWriter writer = ImageWriteManager.createWriter("dummy." + ext);
	if (writer != null) {
	    this.writeOptionsEditor = writer.getWriteOptionsEditor(ext);
	    // A writer without an editor, or an editor without a component, shows a label in place of
	    // options.
	    if (this.writeOptionsEditor == null || this.writeOptionsEditor.getComponent() == null) {
		JComponent c = OrbitComponents.createH5Label("No options available.");
		this.writeOptionsPanel.add(ManageProjectUtils.centerPanel(c));
	    } else {
        JComponent comp = this.writeOptionsEditor.getComponent();
                OrbitLookAndFeel.setBackgroundColor(comp);
		// Normal options panel
		this.writeOptionsPanel.add(comp, BorderLayout.CENTER);
	    }
	} else {
	    // No writer, so no write options editor
	    this.writeOptionsEditor = null;
	    if (ext.length() != 0) {
		JLabel l = OrbitComponents.createH4Label("No writer available for '" + ext + "' files.");
		this.writeOptionsPanel.add(ManageProjectUtils.centerPanel(l));
	    }
	}
	this.writeOptionsPanel.revalidate();
	this.writeOptionsPanel.repaint();
	this.writeOptionsPanel.doLayout();
    }
	
    public JPanel getPanel() {
	return this.panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
	// Refreshes the start and overwrite state without touching the CRS fields.
	updateEnabled(true, false, null);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
	// Ignores combo events caused by selecting a format in code inside updateEnabled.
	if (this.updatingFormat) {
	    return;
	}
	if (e.getSource() == this.formatCombo) {
	    updateEnabled(true, false, null);
	} else if (e.getSource() == this.includeSubfoldersBox) {
	    updateEnabled(true, false, null);
	} else if (e.getSource() == this.overwriteBox) {
	    updateEnabled(true, false, null);
	} else if (e.getSource() == this.sourceCrsButton) {
	    // Picking a source CRS also derives the target CRS, replacing whatever was in the target
	    // field.
	    String sourceCRS = BrowseManagePanel.chooseCRS(this.desktop, this.sourceCrsField.getText());
	    this.sourceCrsField.setText(sourceCRS);
	    String targetCRS = CRSSourceTarget.getTargetCRS(sourceCRS);
	    this.targetCrsField.setText(targetCRS);
	} else if (e.getSource() == this.targetCrsButton) {
	    // Picking a target CRS leaves the source CRS unchanged.
	    String targetCRS = BrowseManagePanel.chooseCRS(this.desktop, this.targetCrsField.getText());
	    this.targetCrsField.setText(targetCRS);
	}
    }

    /* -----------------------------------------------
     * Below, implemented to override TargetListener
     * for drop-text in DropTextField
     * -----------------------------------------------
     */

    public boolean tryToSetThisTab(File file) {
	// Refuses files while a run is active, so the caller can offer them elsewhere.
	if (this.processingThread != null) {
	    return false;
	}
	if (acceptsImageFile(file)) {
	    // A disabled file field means directory mode is active, so the panel switches to a file
	    // source first.
	    if (!this.sourceFileField.isEnabled()) {
		this.sourceFileRadio.setSelected(true);
	    }
	    this.sourceFileField.setText(file.getAbsolutePath());
	    onSourceFileChanged();
	    return true;
	}
	return false;
    }

    /**
     * Drag'n'drop support for this panel.
     * @param txt The text field that received the drop
     */
    @Override
    public boolean dropText(JTextField txt) {
	if (this.processingThread != null) {
	    return false;
	}

	// Source-file
	if (this.sourceFileField == txt) {
	    String s = txt.getText();
	    boolean endsWithPlaceholder = false;
	    // A placeholder ending is resolved before the name is checked. The field is rewritten only
	    // in that case.
	    if (GLUtils.endsWithPlaceholder(s)) {
		endsWithPlaceholder = true;
		s = GLUtils.replacePlaceHolder(s);
	    }
	    if (!DataLicenseTypeRestrictions.checkFileName(s)) {
		return false;
	    }

	    File f = new File(s);
	    if (!f.isFile()) {
		return false;
	    }

	    // Is the file accepted by this tab?
	    if (!acceptsImageFile(f)) {
		// Try other tabs
		this.browseManager.tryToSetOtherTab(getPanel(), f);
		return false;
	    }

	    if (endsWithPlaceholder) {
		txt.setText(s);
	    }

	    // Clear the target; a suggested target is set below.
	    this.targetField.setText("");
	    updateEnabled(true, true, null);
	    if (!this.sourceFileField.isEnabled()) {
		this.sourceFileRadio.setSelected(true);
	    }
	    onSourceFileChanged();
	    return true;
	}

	// Source-directory
	if (this.sourceDirectoryField == txt) {
	    File f = new File(txt.getText());
	    if (!f.isDirectory()) {
		return false;
	    }

	    // Clear the target; a suggested target is set below.
	    this.targetField.setText("");
	    updateEnabled(true, true, null);
	    if (!this.sourceDirectoryField.isEnabled()) {
		this.sourceDirectoryRadio.setSelected(true);
	    }
	    onSourceDirectoryChanged(true);

	    return true;
	}

	// Target
	if (this.targetField == txt) {
	    // A target can't be dropped while the source is undefined.
	    if (!this.targetField.isEnabled()) {
		return false;
	    }

	    String targetFile = null;
	    File f = new File(txt.getText());
	    if (this.sourceFileRadio.isSelected()) {
		// With a file source, the dropped path must be an existing file, and its extension is
		// forced to "omi".
		if (f.isFile()) {
		    String format = "omi";
		    if (Files.hasExtension(f.getAbsolutePath(), format)) {
			// File with choosen extension
			targetFile = f.getPath();
		    } else {
			// Replace extension
			targetFile = Files.replaceExtension(f.getAbsolutePath(), format);
		    }
		}
	    } else if (this.sourceDirectoryRadio.isSelected()) {
		if (f.isDirectory()) {
		    targetFile = f.getPath();
		} else {
		    // For a directory source, a file drop uses its parent. A bare name has no parent and
		    // the drop is rejected.
		    targetFile = f.getParent();
		}
	    }

	    if (targetFile == null) {
		return false;
	    }
	    this.targetField.setText(targetFile);
	    updateEnabled(true, false, null);
	    return true;
	}

	return false;
    }

    /* ----------------------------------------------------- 
     * Below, implemented to override SearchableComboBoxListener
     * ----------------------------------------------------- 
     */

    @Override
    public void itemHolderStateChanged(ItemHolder h) {
	// Suggest a new target from the selected filename
	String newTarget = ManageProjectUtils.getNewTargetWithSelectedFilename(h, this.targetField, "omi");
	// A null suggestion leaves the target and panel unchanged.
	if (newTarget != null) {
	    this.targetField.setText(newTarget);
	    updateEnabled(true, true, null);
	}
    }
}
