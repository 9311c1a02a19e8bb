/*
 * Builds a Swing side panel that lets the user pick either one vector file or a mapping-resource
 * folder, lists every attribute name defined in the chosen data sets, and runs
 * StripAttributesEngine on a background thread to retain or remove the ticked attributes. A source
 * arrives through the browse actions, by drag and drop, or through setNewSourceMappingRun. Each
 * source change goes through refresh, which resets checkbox defaults, reloads the attribute names
 * through an Orbit client, derives a target name and recomputes which controls are enabled. The
 * worker field is the shared lock: while it is non-null, updateEnabled disables every input,
 * dropText and setNewSourceMappingRun ignore requests, and the thread clears it on the event
 * thread when the run ends. Tick state lives in StripAttribute objects inside the list model
 * rather than in the Swing selection, which valueChanged clears after each toggle.
 */
package com.torvibex.app.torvibex.tool.strip_attributes;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Side panel of the strip attributes tool: retains or removes the selected attributes of a source file or of the
 * location files of a mapping resource.
 */
public class StripAttributesSidePanel implements ToolAction.Listener, DropTextField.TargetListener, ActionListener, KeyListener, ListSelectionListener {
	/**
	 * Parallel arrays for the read-file dialog: the description at index i belongs to the
	 * extension at the same index.
	 */
	private final static String[] sourceExtensions = new String[] { "ovf", "ovt"};
	private final static String[] sourceDescriptions = new String[] { "Orbit Vector File", "Orbit Vector Tiled" };
	private final static String[] mappingExtensions = new String[] { "omr" };
	private final static String[] mappingDescriptions = new String[] { "Orbit Mapping Resource" };
	/**
	 * Used only by hasTargetExtension; the save dialog builds its own one-element extension and
	 * description pair from the source extension.
	 */
	private final static String[] targetExtensions = new String[] { "ovf", "ovt" };

	UIFDesktop desktop;
	private Application application;

	private JPanel panel;
	private JTextField sourceField, mappingField, targetField;
	private ToolAction browseSourceAction, browseMappingAction , browseTargetAction, startAction, cancelAction;
	// Package access: used by the worker thread.
	ToolProgressBar progressBar;
	private JButton selectAllButton, deselectAllButton, selectOrbitButton ;
	private JCheckBox overwriteCheckBox;
	JCheckBox addToDataSetCheckBox;
	private JRadioButton sourceFileRadio, mappingResourceRadio, retainRadio, removeRadio;
	private JList attributeList;

	/**
	 * Non-null from the moment startProcessing creates the thread until the thread's final
	 * invokeLater sets it back to null on the event thread.
	 */
	Thread worker;
	/**
	 * Raised while loadAttributes replaces the list model, so valueChanged ignores any selection
	 * events fired by that swap instead of toggling an attribute.
	 */
	private boolean populating;

	/**
	 * Constructor.
	 *
	 * @param application Application.
	 */
	public StripAttributesSidePanel(Application application) {
		this.application = application;
		this.desktop = this.application.getDesktop();
		this.startAction = ManageProjectUtils.getStartAction(this);
		this.cancelAction = ManageProjectUtils.getCancelAction(this);
		// All three browse actions come from the same factory; actionPerformed tells them apart
		// only by object identity.
		this.browseSourceAction = ManageProjectUtils.getBrowseAction(this);
		this.browseMappingAction = ManageProjectUtils.getBrowseAction(this);
		this.browseTargetAction = ManageProjectUtils.getBrowseAction(this);
		this.sourceFileRadio = ManageProjectUtils.getRadioButtonSourceFile(this);
		// File mode is the initial source mode; the button group keeps the two source radios
		// mutually exclusive.
		this.sourceFileRadio.setSelected(true);
		this.mappingResourceRadio = ManageProjectUtils.getRadioButtonSourceMappingResource(this);
		ButtonGroup sourceButtonGroup = new ButtonGroup();
		sourceButtonGroup.add(this.sourceFileRadio);
		sourceButtonGroup.add(this.mappingResourceRadio);
		// Text fields: source file, mapping resource and target file.
		sourceField = OrbitComponents.createTextFieldNotEditable();
		// Source and mapping fields are read-only, so they change only through browse, drop or
		// setNewSourceMappingRun; the target field is editable, and each key release in it re-runs
		// updateEnabled.
		mappingField = OrbitComponents.createTextFieldNotEditable();
		targetField = OrbitComponents.createTextField();
		targetField.addKeyListener(this);
		// Drop Text Field.
		new DropTextField(sourceField,this);
		new DropTextField(mappingField,this);
		// Dropping onto the target field is turned off, so drop handling in dropText only ever
		// sees the source or mapping field.
		targetField.setDropTarget(null);

		JPanel sourcePanel = ManageProjectUtils.fileSelectionPanel(sourceField, browseSourceAction);
		JPanel mappingPanel = ManageProjectUtils.fileSelectionPanel(mappingField, browseMappingAction);
		JPanel targetPanel = ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction);
		// Check button: overwrite existing.
		overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(null); // No item listener.
		addToDataSetCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true); // No item listener.

		// Text Button
		selectAllButton = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.strip_attributes.button.select_all", "Select All"));
		Components.setPreferredHeight(selectAllButton, 22);
		selectAllButton.addActionListener(this);

		deselectAllButton = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.strip_attributes.button.deselect_all", "Deselect All"));
		Components.setPreferredHeight(deselectAllButton, 22);
		deselectAllButton.addActionListener(this);

		selectOrbitButton = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.strip_attributes.button.select_orbit", "Select prefix Orbit"));
		Components.setPreferredHeight(selectOrbitButton, 22);
		selectOrbitButton.addActionListener(this);

		retainRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.strip_attributes.radiobutton.retain", "Retain"));
		retainRadio.setSelected(true);
		removeRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.strip_attributes.radiobutton.remove", "Remove"));
		ButtonGroup retainRemoveButtonGroup = new ButtonGroup();
		retainRemoveButtonGroup.add(retainRadio);
		retainRemoveButtonGroup.add(removeRadio);

		progressBar = new ToolProgressBar();

		// List
		attributeList = OrbitComponents.createList();
		attributeList.addListSelectionListener(this);
		// Single selection is used only to detect a click; valueChanged turns each click into a
		// toggle of the item's own flag, which ListAttributeRenderer displays.
		attributeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		attributeList.setCellRenderer(new ListAttributeRenderer());
		JScrollPane scrollPane = OrbitComponents.createScrollPane(attributeList);
		Components.setPreferredWidth(scrollPane, 180);

		// SOURCE: FILE/MAPPING
		JPanel sourceSubPanel = OrbitLookAndFeel.createSideBarPanel();
		sourceSubPanel.add(sourceFileRadio, VerticalLayout.place(0,true,false));
		sourceSubPanel.add(sourcePanel, VerticalLayout.place(0,true,false));
		sourceSubPanel.add(mappingResourceRadio, VerticalLayout.place(5,true,false));
		sourceSubPanel.add(mappingPanel, VerticalLayout.place(0,true,false));
		// SOURCE: HEADING + PANEL
		JPanel sourceHeadingPanel = OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
		sourceHeadingPanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0,true));
		sourceHeadingPanel.add(sourceSubPanel, VerticalLayout.place(5, true));

		// TARGET
		JPanel targetSubPanel = OrbitLookAndFeel.createSideBarPanel();
		targetSubPanel.add(targetPanel, VerticalLayout.place(0,true,false));
		targetSubPanel.add(overwriteCheckBox, VerticalLayout.place(2,true,false));
		targetSubPanel.add(addToDataSetCheckBox, VerticalLayout.place(0,true,false));
		// TARGET: HEADING + PANEL
		JPanel targetHeadingPanel = OrbitComponents.createPanel(new VerticalLayout(5,0.0f));
		targetHeadingPanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
		targetHeadingPanel.add(targetSubPanel, VerticalLayout.place(5, true));

		// OPTIONS
		JPanel optContent = OrbitComponents.createPanel(new HorizontalLayout(0, 0f));
		optContent.add(retainRadio, HorizontalLayout.place(0));
		optContent.add(removeRadio, HorizontalLayout.place(15));
		JPanel radioWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		radioWrap.add(optContent);
		JPanel selectContent = OrbitComponents.createPanel(new HorizontalLayout(0, 0f));
		selectContent.add(selectAllButton, HorizontalLayout.place(0));
		selectContent.add(deselectAllButton, HorizontalLayout.place(5));
		JPanel orbitContent = OrbitComponents.createPanel(new VerticalLayout(0, 0f));
		orbitContent.add(selectOrbitButton, VerticalLayout.place(0, true));
		JPanel selectWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		selectWrap.add(selectContent);
		JPanel orbitWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		orbitWrap.add(orbitContent);
		JPanel optionsContent = OrbitComponents.createPanel(new VerticalLayout(0, 0f));
		optionsContent.add(radioWrap, VerticalLayout.place(0, true));
		optionsContent.add(selectWrap, VerticalLayout.place(5, true));
		optionsContent.add(orbitWrap, VerticalLayout.place(0, true));

		JPanel optionsSubPanel = OrbitLookAndFeel.createSideBarPanel(new BorderLayout());
		optionsSubPanel.add(optionsContent, BorderLayout.NORTH);
		optionsSubPanel.add(scrollPane, BorderLayout.CENTER);

		// OPTIONS: HEADING + PANEL
		JPanel optionsHeadingPanel = OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
		optionsHeadingPanel.add(ManageProjectUtils.getHeadingOptions(), VerticalLayout.place(0, true));
		optionsHeadingPanel.add(optionsSubPanel, VerticalLayout.place(5, true,true));

		// ACTION: BUTTONS AND PROGRESS BAR
		JPanel actionSubPanel = ManageProjectUtils.actionPanel(OrbitNaming.getProcessText(),
				this.startAction.createButton(), this.cancelAction.createButton(), this.progressBar.getComponent());

		// Main Panel.
		this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		panel.add(sourceHeadingPanel, VerticalLayout.place(0, 0.5f, true, false));
		panel.add(targetHeadingPanel, VerticalLayout.place(5, 0.5f, true, false));
		panel.add(optionsHeadingPanel,VerticalLayout.place(5, 0.5f, true, true));
		panel.add(actionSubPanel, VerticalLayout.place(5, 0.5f, true, false));
		// Update.
		refresh();

	}

	/**
	 * Returns the GUI <code>JPanel</code> component.
	 *
	 * @return  GUI component.
	 */
	public JPanel getPanel() {
		return this.panel;
	}

	/**
	 * Update enabled status and optionally also the progress bar.
	 *
	 * @param updateProgressBar Update progress bar .
	 */
	protected void updateEnabled(boolean updateProgressBar) {
		// While a run is active, every input is locked and only cancel stays enabled; the early
		// return also keeps the progress bar from being reset mid-run.
		if (this.worker != null) {
			this.sourceFileRadio.setEnabled(false);
			this.mappingResourceRadio.setEnabled(false);
			// SOURCE
			this.browseSourceAction.setEnabled(false);
			this.sourceField.setEnabled(false);
			this.browseMappingAction.setEnabled(false);
			this.mappingField.setEnabled(false);
			//  TARGET
			this.browseTargetAction.setEnabled(false);
			this.targetField.setEnabled(false);
			this.overwriteCheckBox.setEnabled(false);
			this.addToDataSetCheckBox.setEnabled(false);
			// OPTIONS
			this.selectAllButton.setEnabled(false);
			this.deselectAllButton.setEnabled(false);
			this.selectOrbitButton.setEnabled(false);
			this.retainRadio.setEnabled(false);
			this.removeRadio.setEnabled(false);
			this.attributeList.setEnabled(false);
			this.startAction.setEnabled(false);
			this.cancelAction.setEnabled(true);
			return;
		}
		// Internal status.
		boolean fileOn = this.sourceFileRadio.isSelected();
		boolean mapOn = this.mappingResourceRadio.isSelected();
		boolean validOut, validIn;

		this.sourceFileRadio.setEnabled(true);
		this.mappingResourceRadio.setEnabled(true);
		// SOURCE
		this.browseSourceAction.setEnabled(fileOn);
		this.sourceField.setEnabled(fileOn);
		this.browseMappingAction.setEnabled(mapOn);
		this.mappingField.setEnabled(mapOn);
		//  TARGET
		validIn = ManageProjectUtils.hasInput(this.sourceField);
		this.browseTargetAction.setEnabled(fileOn && validIn);
		this.targetField.setEnabled(fileOn && validIn);
		// checkOutput decides validity for both modes; in mapping mode the target controls stay
		// disabled whatever it returns.
		validOut = StripAttributesSidePanel.checkOutput(this);
		this.overwriteCheckBox.setEnabled(fileOn && validOut);
		this.addToDataSetCheckBox.setEnabled(fileOn && validOut);
		// OPTIONS
		boolean items = (this.attributeList.getModel().getSize() > 0);
		this.selectAllButton.setEnabled(validOut && items);
		this.deselectAllButton.setEnabled(validOut && items);
		this.selectOrbitButton.setEnabled(validOut && items);
		this.retainRadio.setEnabled(validOut && items);
		this.removeRadio.setEnabled(validOut && items);
		this.attributeList.setEnabled(validOut && items);
		this.startAction.setEnabled(validOut && items);
		this.cancelAction.setEnabled(false);
		if (updateProgressBar) {
			// Reset only when the caller asks for it, so the progress display can be kept after
			// other updates.
			this.progressBar.resetTask();
		}

	}
	/**
	 * Update Overwrite check box status.
	 */
	private void updateOverwriteCheckBoxes() {
		// File mode defaults to not overwriting and adding the result to the data set list;
		// mapping mode rewrites the locations files in place, so it defaults to overwrite on and
		// add off.
		if (this.sourceFileRadio.isSelected()) {
			this.overwriteCheckBox.setSelected(false);
			this.addToDataSetCheckBox.setSelected(true);
		} else if (this.mappingResourceRadio.isSelected()) {
			this.overwriteCheckBox.setSelected(true);
			this.addToDataSetCheckBox.setSelected(false);
		}
	}

	/**
	 * Refresh.
	 */
	private void refresh() {
		// Order matters: loadAttributes reads the checkbox-independent source state, and
		// updateEnabled runs last because it reads the list size and target field set by the steps
		// before it.
		this.updateOverwriteCheckBoxes();
		this.loadAttributes();
		this.updateTargetFileName();
		this.updateEnabled(true);
	}

	/**
	 * Test if an input file has a valid extension.
	 *
	 * @param fileName The input file.
	 * @return Has valid extension?
	 */
	private static boolean hasSourceExtension(String fileName) {
		// Returns true on the first matching source extension, ovf or ovt; any other name,
		// including an empty one, gives false.
		for (int i = 0; i < StripAttributesSidePanel.sourceExtensions.length; i++) {
			if (Files.hasExtension(fileName, StripAttributesSidePanel.sourceExtensions[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Test if an output file has a valid extension.
	 *
	 * @param fileName The output file.
	 * @return Has valid extension?
	 */
	private static boolean hasTargetExtension(String fileName) {
		for (int i = 0; i < StripAttributesSidePanel.targetExtensions.length; i++) {
			if (Files.hasExtension(fileName, StripAttributesSidePanel.targetExtensions[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives a description of a <code>ModelDefinition</code> as a <code>String</code>.
	 *
	 * @param isMapped (mapped?).
	 * @param f File.
	 * @param md    The model definition.
	 * @param ds    The attribute set definition.
	 * @return  String description.
	 */
	private static String describeAttribute(boolean isMapped, File f, ModelDefinition md, AttributeSetDefinition ds) {
		// Example: a set with id 1 named "Base" in model 3 named "Roads" read from
		// zoneA/locations.ovt gives "zoneA, Model 3 : Roads, Attribute Set 1 : Base" when mapped,
		// and "Model 3 : Roads, Attribute Set 1 : Base" otherwise.
		if (isMapped) {
			// Name of the folder that holds the file.
			String fileName = f.getParentFile().getName();
			return fileName + ", Model " + md.getId() + " : " + md.getName() + ", Attribute Set " + ds.getId() + " : " + ds.getName();
		} else {
			return "Model " + md.getId() + " : " + md.getName() + ", Attribute Set " + ds.getId() + " : " + ds.getName();
		}
	}

	/**
	 * Gives the array of source file (from the interface and current status) to be processed.
	 * @return The source files array.
	 */
	private File[] getSourceFiles() {
		// Returns an empty array, never null, when the current mode has no usable source.
		ArrayList<File> files = new ArrayList<>();
		String name, path;
		File f;
		if (this.sourceFileRadio.isSelected()) {
			name = this.sourceField.getText();
			// File mode accepts the one field value on extension alone; existence is checked
			// separately in checkOutput.
			if (!StripAttributesSidePanel.hasSourceExtension(name)) {
				return files.toArray(new File[] {});
			}
			files.add(new File(name));
		} else if (this.mappingResourceRadio.isSelected()) {
			path = this.mappingField.getText();
			// The mapping field holds a folder path, not the OMR file itself, so it must name an
			// existing directory.
			if (path.trim().length() == 0) {
				return files.toArray(new File[] {});
			}
			f = new File(path);
			if (!f.isDirectory()) {
				return files.toArray(new File[] {});
			}
			// Only entries named exactly locations.ovt are kept from the listing; other ovt files
			// found under the folder are not processed.
			String[] filesNames = Files.listFiles(f, "*ovt", true);
			for (int i=0; i < filesNames.length; i++) {
				f = new File(filesNames[i]);
				if (f.getName().equals("locations.ovt")) {
					files.add(f);
				}
			}
		}
		// Return
		return files.toArray(new File[] {});
	}

	/**
	 * For the source locations (.ovf, .ovt) files, fills the attribute list with the associated attribute names.
	 */
	private void loadAttributes() {

		try {
			// namesList keeps each attribute name once in first-seen order, while namesMap
			// collects one description per occurrence, so an attribute named "id" in two locations
			// files yields one list entry with two descriptions.
			ArrayList<String> namesList = new ArrayList<>();
			HashMap<String, ArrayList<String>> namesMap = new HashMap<>();
			boolean isMapped = this.mappingResourceRadio.isSelected();
			// One client serves all files; the outer finally closes it even when reading a data
			// set throws.
			I_OrbitClient orbit = OrbitClientFactory.create();
			orbit.open();
			try {

			File[] files = this.getSourceFiles();
			Message.print("StripAttributesSidePanel", "Number of source files : " + files.length);
			for (int j = 0; j < files.length; j++) {
				File f = files[j];
				I_DataSet file = orbit.openDataSet(f.getAbsolutePath());
				// A data set the client cannot open is skipped, so its attributes simply do not
				// appear.
				if (file == null) {
					continue;
				}
				try {
				ModelDefinition[] mds = file.getModelDefinitions();
				for (int i = 0; i < mds.length; i++) {
					ModelDefinition md = mds[i];
					int numberOfSets = md.getAttributeSetCount();
					for (int k = 0; k < numberOfSets; k++) {
						AttributeSetDefinition ds = md.getAttributeSet(k);
						int size = ds.size();
						for (int n = 0; n < size; n++) {
							AttributeDefinition ad = ds.get(n);
							String name = ad.getName();
							if (!namesList.contains(name)) {
								namesList.add(name);
							}
							ArrayList<String> list = namesMap.get(name);
							if (list == null) {
								list = new ArrayList<>();
								namesMap.put(name, list);
							}
							list.add(StripAttributesSidePanel.describeAttribute(isMapped, f, md, ds));
						}
					}
				}
				} finally {
					// Each data set is closed by the same absolute path it was opened with, also
					// when reading its definitions fails.
					orbit.closeDataSet(f.getAbsolutePath());
				}
			}
			} finally {
				orbit.close();
			}
			// Sorting ignores case, so "area", "Zone" and "Orbit_id" come out as area, Orbit_id,
			// Zone; names differing only in case compare equal and keep their first-seen order
			// because the sort is stable.
			Collections.sort(namesList, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) { // Provides a case-insensitive alphabetical order of the attribute names.
					return o1.toLowerCase().compareTo(o2.toLowerCase());
				}
			});
			this.populating = true;
			DefaultListModel model = new DefaultListModel();
			for (int i = 0; i < namesList.size(); i++) {
				String name = namesList.get(i);
				// Every attribute starts unticked; the select buttons or clicks set the flags
				// afterwards.
				model.addElement(new StripAttribute(name, false, namesMap.get(name)));
			}
			this.attributeList.setModel(model);
			this.populating = false;
		} catch (Exception e) {
			Message.printError("StripAttributesSidePanel", e, "Error while fill in the attributes.");
			this.populating = true;
			this.attributeList.setModel(new DefaultListModel());
			this.populating = false;
		}
	}

	/**
	 * Sets the default target file name from the current source.
	 */
	private void updateTargetFileName() {
		// Examples in file mode: an empty source gives ".ovf", "roads.ovf" gives the same path as
		// the target, and "roads.shp" gives "roads.shp.ovf".
		if (this.sourceFileRadio.isSelected()) {
			String sourceFileName = this.sourceField.getText();
			if (sourceFileName.trim().length() == 0) {
				this.targetField.setText(".ovf");
			} else {
				if (!StripAttributesSidePanel.hasSourceExtension(sourceFileName)) {
					sourceFileName += ".ovf";
					this.targetField.setText(sourceFileName);
					return;
				} else {
					this.targetField.setText(sourceFileName);
				}
			}
		} else if (this.mappingResourceRadio.isSelected()) {
			// In mapping mode the target field only mirrors the folder; startProcessing takes its
			// targets from the source files instead of this field.
			String sourcePath = this.mappingField.getText();
			this.targetField.setText(sourcePath);
		} else {
			// Reached only when neither source radio is selected.
			this.targetField.setText("");
		}
	}

	/**
	 * Selects the attributes in the list whose name starts with the given prefix, or sets all of them when no
	 * prefix is given. Only the list is modified!
	 *
	 * @param attributeList The attributes list.
	 * @param text The name prefix, or <code>null</code> for all attributes.
	 * @param all Selection state applied to all attributes when no prefix is given.
	 */
	private static void selectByPrefix(JList attributeList, String text, boolean all) {
		// The cast needs a DefaultListModel; loadAttributes installs one on both its success and
		// failure paths, and the constructor runs it through refresh.
		DefaultListModel model = (DefaultListModel) attributeList.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			StripAttribute sa = (StripAttribute) model.get(i);
			if (text != null) {
				String name = sa.getName();
				// With a prefix, matching is case-sensitive and non-matching items are unticked:
				// for "Orbit", "OrbitId" is ticked while "orbit_x" and "Name" are cleared; the all
				// flag is ignored in this branch.
				if (name.startsWith(text)) {
					sa.setSelected(true);
				} else {
					sa.setSelected(false);
				}
			} else {
				sa.setSelected(all);
			}
		}
		// The flags are changed inside the model objects without a model event, so the list must
		// be repainted to show them.
		attributeList.repaint();
	}

	/**
	 * Gives the selected attributes List/Array.
	 *
	 * @param attributeList The attributes list.
	 * @return The array of selected attributes.
	 */
	private static ArrayList<String> getSelectedAttributeNames(JList attributeList) {
		// Names come back in list order, which is the sorted order built by loadAttributes; an
		// empty result is possible when nothing is ticked.
		ArrayList<String> selection = new ArrayList<>();
		DefaultListModel model = (DefaultListModel) attributeList.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			StripAttribute sa = (StripAttribute) model.get(i);
			if (sa.isSelected()) {
				selection.add(sa.getName());
			}
		}
		return selection;
	}

	/**
	 * Validates the source and target files and starts the strip attributes thread.
	 */
	private void startProcessing() {
		// Checks run in order: source files, target files, matching counts, an open mapping run,
		// then the overwrite prompt; each failure leaves a message or dialog and returns without
		// starting a thread.
		File[] sourceFiles = this.getSourceFiles();
		if (sourceFiles.length == 0) {
			this.progressBar.getMonitor().setMessage(
					Settings.getLanguage("torvibex_tools.strip_attributes.source_files", "No source files."));
			return;
		}
		// Target files.
		StripAttributesSidePanel panel = StripAttributesSidePanel.this;
		ArrayList<File> list = new ArrayList<File>();
		// File mode has one target taken from the target field; mapping mode gives each locations
		// file a target with its own absolute path, so those files are rewritten in place.
		if (panel.sourceFileRadio.isSelected()) {
			File outputFile = new File(panel.targetField.getText());
			list.add(outputFile);
		} else if (panel.mappingResourceRadio.isSelected()) {
			for (int i = 0; i < sourceFiles.length; i++) {
				list.add(new File(sourceFiles[i].getAbsolutePath()));
			}
		}
		File[] outputFiles = list.toArray(new File[] {});
		if (outputFiles.length == 0) {
			this.progressBar.getMonitor().setMessage(
					Settings.getLanguage("torvibex_tools.strip_attributes.target_files", "No target files."));
			return;
		}
		if (sourceFiles.length != outputFiles.length) {
			this.progressBar.getMonitor().setMessage(
					Settings.getLanguage("torvibex_tools.strip_attributes.same",
							"Number of files is different."));
			return;
		}

		// Strip attributes is modifying the data on disk, it needs to be sure that the mapping
		// resource that manages these linked Orbit source files isn't opened.
		if (this.mappingResourceRadio.isSelected()){
			File  mappingFile = new File(mappingField.getText());
			if (MappingManager.isMappingRunOpenedInOrbit(desktop, mappingFile)) {
				ManageProjectUtils.clearProgressMonitor(progressBar);
				String title = Settings.getLanguage("torvibex_tools.strip_attributes.dialog.info.title",
						"Strip attributes");
				MessageDialog.showInfoDialog(null,
						Settings.getLanguage("torvibex_tools.strip_attributes.dialog.info.message", "First close the Mapping Resource because data on disk will be changed!"),
						title);
				return;
			}
		}

		// Collected before the thread starts, so later clicks in the list cannot change the names
		// the run uses.
		ArrayList<String> attributes = StripAttributesSidePanel.getSelectedAttributeNames(this.attributeList);

		// Options Map for strip attributes.
		Map<String, Object> map = new TreeMap<>();
		// true means the ticked attributes are retained, false means they are removed.
		map.put("RetainOrRemove",  this.retainRadio.isSelected());
		Set<String> keys = map.keySet();
		for (String key : keys) {
			Message.print("StripAttributesSidePanel", "  - "+key+" --> "+map.get(key));
		}

		// Thread.
		File outputFile = null;
		// Only file mode sets outFile; in mapping mode it stays null, so the overwrite check below
		// is skipped for the in-place rewrite.
		if (this.sourceFileRadio.isSelected()) {
			outputFile = outputFiles[0];
		}
		boolean overwrite;
		if (outputFile != null) { // Target file needs to be checked!
			// A false result from the overwrite check stops the run and leaves a notice on the
			// progress monitor.
			overwrite = ManageProjectUtils.overwriteExisting(this.overwriteCheckBox, outputFile);
			Message.print("StripAttributesSidePanel", "Overwrite existing? "+overwrite);
			if (!overwrite) {
				ManageProjectUtils.setProgressMonitorOverwriteExists(this.progressBar.getMonitor());
				return;
			}
		}
		final File outFile = outputFile;
		// A second start while a run is active does nothing.
		if (this.worker == null) {
			this.worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						StripAttributesEngine.strip(outFile,
                                desktop,
								progressBar.getMonitor(),
								sourceFiles,
								outputFiles,
								attributes,
								map);
						// The checkbox is read on the worker thread after the strip finishes; in
						// mapping mode it defaults to off and is disabled by updateEnabled.
						if (StripAttributesSidePanel.this.addToDataSetCheckBox.isSelected()) {
							if (StripAttributesSidePanel.this.mappingResourceRadio.isSelected()) {
								File firstFile = sourceFiles[0];
								// The mapping run file is looked up in the folder of the first
								// locations file and reopened on the desktop.
								File mappingFile = new File(firstFile.getParentFile(), MoMaNames.MAPPING_RUN_FILE_NAME);
								MappingManager.openMappingRunFile(desktop, mappingFile, true);
							} else {
								File firstFile = outputFiles[0];
								MappingManager.openDataSetFile(desktop, firstFile);
							}
						}

					} catch (Exception e) {
						Message.printError("StripAttributesSidePanel", e, "Cannot strip attributes.");
						ManageProjectUtils.clearProgressMonitor(progressBar);
						String title = Settings.getLanguage("torvibex_tools.strip_attributes.dialog.panel_in_use.title",
								"Strip attributes error");
						String message = Settings.getLanguage(
								"torvibex_tools.strip_attributes.dialog.panel_in_use.message", "Cannot strip attributes.");
						MessageDialog.showErrorDialog(null, message, title);
					}
					// Queued after both success and failure, so the lock is always released and
					// the controls re-enabled on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							StripAttributesSidePanel.this.worker = null;
							StripAttributesSidePanel.this.updateEnabled(true);
						}
					});
				}
			});
			this.worker.start();
			// Called after worker is set, so updateEnabled takes its locked branch and leaves only
			// cancel active.
			this.updateEnabled(true);
		}
	}

	/**
	 * Implementation of the <tt>ToolAction</tt> listener interface.
	 *
	 * @param action The tool action generating the event.
	 */
	@Override
	public void actionPerformed(ToolAction action) {
		// A null from the dialog leaves the source untouched but still refreshes enabled states.
		if (action == this.browseSourceAction) {
			String sourcePath = this.sourceField.getText();
			String linkId = Settings.getLanguage("torvibex_tools.strip_attributes.select.file.title", "Select File");
			String newFile = DataLicenseTypeRestrictions.selectReadFile(linkId, this.panel,
					sourcePath, StripAttributesSidePanel.sourceExtensions, StripAttributesSidePanel.sourceDescriptions);
			if (newFile != null) {
				// A chosen file without an ovf or ovt extension clears the field, which then loads
				// an empty attribute list.
				if (!StripAttributesSidePanel.hasSourceExtension(newFile)) {
					newFile = "";
				}
				this.sourceField.setText(newFile);
				this.loadAttributes();
				this.updateTargetFileName();
			}
			this.updateEnabled(true);
		} else if (action == this.browseMappingAction) {
			String inputFile = this.mappingField.getText();
			String linkId = Settings.getLanguage("torvibex_tools.strip_attributes.select.omr_file.title", "Select OMR File");
			String newXXXFile = DataLicenseTypeRestrictions.selectReadFile(linkId, this.panel,
					inputFile, StripAttributesSidePanel.mappingExtensions, StripAttributesSidePanel.mappingDescriptions);
			if (newXXXFile != null) {
				String fileName = newXXXFile;
				// The field stores the folder holding the chosen OMR file, because getSourceFiles
				// and checkOutput both expect a directory.
				if (!Files.hasExtension(fileName, "omr")) {
					this.mappingField.setText("");
				} else {
					File f = new File(newXXXFile);
					String parentDir = f.getParent();
					this.mappingField.setText(parentDir);
				}
				this.loadAttributes();
				this.updateTargetFileName();
			}
			this.updateEnabled(true);
		}else if (action == this.browseTargetAction) {
			// The target extension follows the source: "c:/d/x.ovt" gives ovt, while an empty
			// source or one with no extension falls back to ovf.
			String extension = "ovf";
			String filePath = this.sourceField.getText();

			if (filePath != null) {
				if (filePath.trim().length() > 0) {
					extension = Files.getExtension(filePath);
					if (extension.length() == 0) {
						extension = "ovf";
					}
				}
			}
			String newFile = this.targetField.getText();
			// An empty target seeds the dialog with just the extension, for example ".ovt".
			if (newFile.equals("")) {
				newFile = "." + extension;
			}
			Properties options = new Properties();
			// The overwrite choice travels into the dialog and is read back from the same
			// Properties object after it closes.
			options.put("overwrite", this.overwriteCheckBox.isSelected());
			String title = Settings.getLanguage("torvibex_tools.strip_attributes.save.file.title", "Save File");
			String[] ext = { extension };
			String[] des;
			if (extension.equals("ovf")) {
				des = new String[] { "Orbit Vector File" };
			} else {
				des = new String[] { "Orbit Vector Tiled" };
			}
			newFile = FileSelection.selectWriteFile(title, this.panel, newFile, ext, des, options);
			if (newFile != null) {
				// The entry is read back with a Boolean cast, so it must still hold a Boolean
				// after the dialog returns.
				boolean overwrite =  (Boolean) options.get("overwrite");
				this.overwriteCheckBox.setSelected(overwrite);
				// A typed name without ovf or ovt gets the source extension appended: "y" with an
				// ovt source becomes "y.ovt".
				if (!StripAttributesSidePanel.hasTargetExtension(newFile)) {
					newFile += "."+extension;
				}
				this.targetField.setText(newFile);
			}
			this.updateEnabled(true);
		} else if (action == this.startAction) {
			this.startProcessing();
		} else if (action == this.cancelAction) {
			// Cancel only asks the monitor to stop; the worker releases the lock itself once the
			// engine returns.
			this.cancelAction.setEnabled(false);
			this.progressBar.getMonitor().requestCancel();
		}
	}

	/*
	 * ===== ActionListener Interface =====================================
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Switching source mode rebuilds defaults, attributes, target name and enabled states.
		if (e.getSource() == this.sourceFileRadio) {
			this.refresh();
		} else if (e.getSource() == this.mappingResourceRadio) {
			this.refresh();
		} else if (e.getSource() == this.selectAllButton) {
			StripAttributesSidePanel.selectByPrefix(this.attributeList, null, true);
		} else if (e.getSource() == this.deselectAllButton) {
			StripAttributesSidePanel.selectByPrefix(this.attributeList, null, false);
		} else if (e.getSource() == this.selectOrbitButton) {
			// Ticks only names that start with "Orbit" and unticks the rest.
			StripAttributesSidePanel.selectByPrefix(this.attributeList, "Orbit", true);
		}
	}

	/*
	 * ===== KeyListener Interface =====================================
	 */
	/**
	 * Key pressed action.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		return;
	}

	/**
	 * Key released action.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		// The target field is the only editable field, so every key release re-checks validity of
		// the typed target.
		if (e.getSource() == this.targetField) {
			this.updateEnabled(true);
		}
	}

	/**
	 * Key typed action.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		return;
	}

	/*
	 * ===== DropTextField.TargetListener Interface ========================
	 */
	/**
	 * Is dropped text field valid?
	 * <p>
	 * Implemented method of the <code>TargetListener</code> interface.
	 *
	 * @param field The drop target text field.
	 * @return Whether the dropped text is accepted.
	 */
	@Override
	public boolean dropText(JTextField field) {
		// Drops are refused while a run is active, matching the locked controls.
		if (this.worker != null) {
			return false;
		}
		File file;
		String fileName;
		if (this.sourceField == field) {
			fileName = field.getText();
			// A dropped source must pass the licence check, be an existing file and carry an ovf
			// or ovt extension.
			if (!DataLicenseTypeRestrictions.checkFileName(fileName)) {
				return false;
			}
			file = new File(fileName);
			if (!file.isFile()) {
				return false;
			}
			if (!StripAttributesSidePanel.hasSourceExtension(fileName)) {
				return false;
			}
			// accept.
			this.sourceFileRadio.setSelected(true);
			// setSelected does not fire an action event, so refresh is called directly to apply
			// the mode switch.
			this.refresh();
			return true;
		} else if (this.mappingField == field) {
			String filePath = field.getText();
			if ((filePath == null) || (filePath.trim().length() == 0)) {
				return false;
			}
			// Dropped file belongs to a known mapping type?
			String type = MappingManager.getMappingType(this.desktop, filePath);
			if (type != null) {
				file = MoMaNames.getOmrFileNextToAnotherFile(filePath);
				if (!file.exists() || !file.isFile()) {
					return false;
				}
			} else {
				file = new File(filePath);
				if (!file.isFile()) {
					return false;
				}
				String fileName2 = file.getAbsolutePath();
				if (!Files.hasExtension(fileName2, "omr")) { // Not an OMR file.
					return false;
				}
			}
			// accept.
			this.mappingResourceRadio.setSelected(true);
			// As with browsing, the field ends up holding the folder of the OMR file rather than
			// the dropped path.
			field.setText(file.getParent());
			this.refresh();
			return true;
		}
		// Drops on any other field are refused.
		return false;
	}

	/*
	 * ===== ListSelectionListener Interface ============================
	 */
	/**
	 * Value of the list selection changed. Select / deselect items.
	 *
	 * @param lse The <tt>ListSelectionEvent</tt> generating the event.
	 */
	@Override
	public void valueChanged(ListSelectionEvent lse) {
		// Events fired while loadAttributes swaps the model must not toggle anything.
		if (this.populating) {
			return;
		}
		// Only the final event of a mouse gesture toggles, so a drag over items does not flip them
		// repeatedly.
		if (lse.getValueIsAdjusting()) {
			return;
		}
		if (this.attributeList == lse.getSource()) {
			Object selection = this.attributeList.getSelectedValue();
			if (selection == null) {
				return;
			}
			StripAttribute sa = (StripAttribute) selection;
			// The click inverts the item's own flag; the Swing selection itself carries no meaning
			// here.
			boolean flag = !(sa.isSelected());
			sa.setSelected(flag);
			// Clearing the selection lets the next click on the same item fire a new event; the
			// event this clear fires has a null selection and returns early.
			this.attributeList.clearSelection();
		}
		return;
	}

	/**
	 * Sets a new source mapping resource and selects the attributes with the "Orbit" prefix.
	 *
	 * @param sourcePath The OMR file of the mapping resource.
	 */
	public void setNewSourceMappingRun(String sourcePath) {
		// Ignored during a run and for a null or empty path.
		if (this.worker != null) {
			return;
		}
		if (sourcePath == null || sourcePath.length() == 0) {
			return;
		}
		File f = new File(sourcePath);
		// The path must be an existing file with the omr extension; the panel then works on its
		// parent folder.
		if (!f.exists() || !f.isFile() || !Files.hasExtension(f.getAbsolutePath() ,"omr")) {
			return;
		}
		// Update
		this.mappingResourceRadio.setSelected(true);
		this.mappingField.setText(f.getParent());
		// Retain mode is forced, so the "Orbit" attributes chosen below are the ones kept.
		this.retainRadio.setSelected(true);
		this.refresh();
		// doClick goes through actionPerformed and selectByPrefix after refresh has loaded the
		// list.
		this.selectOrbitButton.doClick(); // Select all data with "Orbit" prefix.
		return;
	}

	/*
	 * ===== Static Methods ================================================
	 */

	/**
	 * The the target files are valid?
	 *
	 * @param panel This panel.
	 */
	private static boolean checkOutput(StripAttributesSidePanel panel) {
		// In file mode dirName holds the target field text, a file path; mapping mode returns
		// early and never reaches the target checks below.
		String fileName, dirName;
		File f;
		if (panel.sourceFileRadio.isSelected()) {
			fileName = panel.sourceField.getText();
			dirName = panel.targetField.getText();
			// Both names need an ovf or ovt extension, and the source file must exist.
			if (!StripAttributesSidePanel.hasSourceExtension(fileName)
					|| !StripAttributesSidePanel.hasTargetExtension(dirName)) {
				return false;
			}
			f = new File(fileName);
			if (!f.exists()) {
				return false;
			}
		} else if (panel.mappingResourceRadio.isSelected()) {
			String mapResourcePath = panel.mappingField.getText(); // MOMA Orbit internal file.
			if (mapResourcePath.trim().length() == 0) {
				return false;
			}
			// Mapping mode is valid exactly when an OMR file exists in the named folder.
			if (MoMaNames.omrFileExistsInDirectory(mapResourcePath)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		File targetFile = new File(dirName);
		f = targetFile.getParentFile();
		// A bare name such as the default ".ovf" has no parent, so the target is invalid until it
		// includes a folder, which must exist.
		if (f == null) {
			return false;
		}
		if (!f.exists()) {
			return false;
		}
		// Final test using extensions
		String extI = Files.getExtension(new File(fileName).getAbsolutePath());
		String extO = Files.getExtension(targetFile.getAbsolutePath());
		// Source and target extensions must match ignoring case: "a.ovt" to "out/b.OVT" passes,
		// "a.ovt" to "out/b.ovf" fails.
		return extI.equalsIgnoreCase(extO);
	}

}
