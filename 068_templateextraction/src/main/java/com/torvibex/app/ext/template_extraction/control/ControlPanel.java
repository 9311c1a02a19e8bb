/*
 * Builds the template-extraction sidebar and links its Swing widgets to one
 * TemplateExtractionDataType project, an ExtractTemplate worker and the 2D, 3D and GL map
 * overlays. The open project is held in dataType, which is null when no project is open. Opening,
 * creating, closing or deleting a project replaces it through resetDataType and closeDataType, and
 * refresh then rebuilds the template selection, the enabled states, the point-cloud display
 * parameters, the labels and the project name from it. Widget events go through actionPerformed,
 * itemStateChanged and colorChanged, which do nothing while the updating flag is set. Results are
 * listed in a two-column table backed by the extractResults list, and hasResults turns detected
 * points and user coordinates into overlay icons.
 */
package com.torvibex.app.ext.template_extraction.control;

import com.torvibex.app.edl.util.ComponentComboBoxRenderer;
import com.torvibex.app.ext.template_extraction.TemplateExtractionExtension;
import com.torvibex.app.ext.template_extraction.datatype.TemplateExtractionDataType;
import com.torvibex.app.ext.template_extraction.extract.ExtractTemplate;
import com.torvibex.app.ext.template_extraction.model.ExtractResult;
import com.torvibex.app.ext.template_extraction.model.ResultsCellRenderer;
import com.torvibex.app.ext.template_extraction.model.TemplateDataSet;
import com.torvibex.app.ext.template_extraction.model.TemplateUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * This one instance is the listener for every widget, the dataset list, the project panel and the
 * overlays, so each handler tells events apart by comparing the source with its fields.
 */
public final class ControlPanel implements IOverlayDrawContext, DataSetList.Listener, IManageProject,
		OColorButton.EditListener, ActionListener, ItemListener, KeyListener, MouseListener {

	/**
	 * Title for the vector-file chooser, the missing-project error and the delete confirmation.
	 * Settings.getLanguage returns a localized text for the key, or the English fallback.
	 */
	public final static String TEMPLATE_EXTRACTION_DIALOG_TITLE = Settings.getLanguage(
			"template_extraction.dialog.title", "Template Extraction");

	/**
	 * Used as the name of the RangeOfInterestObject created in the constructor.
	 */
	public final static String TEMPLATE_EXTRACTION_LABEL = Settings.getLanguage("template_extraction.label",
			"Templates");
	public final static String TEMPLATE_EXTRACTION_NAME = Settings.getLanguage("template_extraction.name",
			"Template Extraction");

	/**
	 * Owner of this panel. It supplies the desktop, the dataset list, the template and extension
	 * directories and the recordable point dataset.
	 */
	private TemplateExtractionExtension extension;

	private RangeOfInterestComponent rangeOfInterestComponent;

	/**
	 * Null means no project is open. Almost every method checks this first and either disables
	 * controls or returns early.
	 */
	private TemplateExtractionDataType dataType;

	/**
	 * Its extracting() state locks the UI. While it is true, updateTemplateSelection,
	 * enabledComponents, the table double-click and openProjectWithDataSet all skip their normal
	 * work.
	 */
	private ExtractTemplate extractTemplate;

	private JPanel mainPanel;

	private ManageProjectPanel manageProjectPanel;

	private ResultsTableModel resultsTableModel;
	private JTable resultsTable;
	private JScrollPane resultsScrollPane;
	private ResultsCellRenderer resultsCellRenderer;

	private JComboBox<TemplateDataSet> templateComboBox;
	private ComponentComboBoxRenderer comboBoxRenderer;

	private JLabel coordinatesLabel;
	private JLabel detectedPointsLabel;
	private JLabel selectionLabel;
	private JLabel outsideLabel;

	private JButton openButton;
	private JButton selectButton;
	private JButton removeButton;
	private JButton focusButton;

	private JButton startButton;
	private JButton cancelButton;
	private JButton stopButton;
	private JButton copyToButton;

	private JButton focusDetectedButton;

	private JCheckBox showUserCoordinatesCheckBox;
	private JCheckBox showDetectedPointsCheckBox;

	private JRadioButton highlightRadio;
	private JRadioButton normalSelectionRadio;
	private JRadioButton hiddenSelectionRadio;

	private JRadioButton outsideNormalRadio;
	private JRadioButton outsideDimmedRadio;
	private JRadioButton outsideHiddenRadio;

	private OColorButton highlightColorButton;
	private OColorButton dimmedColorButton;

	/**
	 * Its monitor is handed to the extraction job, receives Cancel and Stop requests, and shows
	 * the Copy To status messages.
	 */
	private ToolProgressBar progressBar;

	/**
	 * Set only by updateTemplateSelection while it changes widgets in code. The event handlers
	 * check it so that those changes do not start actions.
	 */
	private boolean updating;

	/**
	 * Backing list for ResultsTableModel. Each new ResultsTableModel replaces it with an empty
	 * list, so only the newest model holds valid rows.
	 */
	private ArrayList<ExtractResult> extractResults;

	public ControlPanel(TemplateExtractionExtension extension) {
		this.extension = extension;

		// The project panel gets this instance as its IManageProject, so its menu actions come
		// back to newMenuAction, closeMenuAction, deleteMenuAction and openProject.
		manageProjectPanel = new ManageProjectPanel(getDesktop(), this, "ext_template_extraction",
				null, null);

		RangeOfInterestObject info = new RangeOfInterestObject(TEMPLATE_EXTRACTION_LABEL);
		rangeOfInterestComponent = new RangeOfInterestComponent(info, null);

		templateComboBox = OrbitComponents.createComboBox();
		comboBoxRenderer = new ComponentComboBoxRenderer();
		templateComboBox.setRenderer(comboBoxRenderer);
		templateComboBox.addItemListener(this);

		resultsTableModel = new ResultsTableModel();

		resultsTable = OrbitComponents.createTable(resultsTableModel);
		resultsTable.addMouseListener(this);
		resultsTable.addKeyListener(this);
		// Multiple and cell selection are allowed, but mouseClicked only acts when exactly one row
		// is selected.
		resultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		resultsTable.setCellSelectionEnabled(true);

		// The renderer gets this panel so it can read panel state while painting cells.
		resultsCellRenderer = new ResultsCellRenderer(this);
		resultsTable.setDefaultRenderer(Object.class, resultsCellRenderer);

		openButton = OrbitComponents.createButton(Settings.getLanguage("template_extraction.button.open",
				"Open..."));
		openButton.addActionListener(this);
		selectButton = OrbitComponents.createButton(Settings.getLanguage("template_extraction.button.select",
				"Select"));
		selectButton.addActionListener(this);
		removeButton = OrbitComponents.createButton(Settings.getLanguage(
				"template_extraction.button.remove", "Remove"));
		removeButton.addActionListener(this);
		focusButton = OrbitComponents.createButton(Settings.getLanguage(
				"template_extraction.button.focus", "Focus"));
		focusButton.addActionListener(this);
		coordinatesLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"template_extraction.label.coordinates", "Coordinates") + " : ");
		detectedPointsLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"template_extraction.label.detected_points", "Detected Points") + " : ");

		startButton = OrbitComponents.createButton(Settings.getLanguage("template_extraction.button.start",
				"Start"));
		startButton.addActionListener(this);
		cancelButton = ManageProjectUtils.getCancelButton(this);
		cancelButton.addActionListener(this);
		stopButton = ManageProjectUtils.getStopButton(this);
		stopButton.addActionListener(this);
		copyToButton = OrbitComponents.createButton(Settings.getLanguage("template_extraction.button.copy_to",
				"Copy To"));
		copyToButton.addActionListener(this);

		focusDetectedButton = OrbitComponents.createButton(Settings.getLanguage(
				"template_extraction.button.focus", "Focus"));
		focusDetectedButton.addActionListener(this);

		selectionLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"template_extraction.label.selection", "Selection")
				+ " : ");
		highlightRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"template_extraction.radiobutton.highlight", "Highlight"));
		highlightRadio.addActionListener(this);
		normalSelectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"template_extraction.radiobutton.normal", "Normal"));
		normalSelectionRadio.addActionListener(this);
		hiddenSelectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"template_extraction.radiobutton.hidden", "Hidden"));
		hiddenSelectionRadio.addActionListener(this);
		// The ButtonGroup lets only one of the three selection modes be on at a time.
		// updateTemplateSelection selects Highlight when no project is open.
		ButtonGroup selectionRadioGroup = new ButtonGroup();
		selectionRadioGroup.add(highlightRadio);
		selectionRadioGroup.add(normalSelectionRadio);
		selectionRadioGroup.add(hiddenSelectionRadio);

		outsideLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"template_extraction.label.outside", "Data Outside Selection") + " : ");
		outsideNormalRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"template_extraction.radiobutton.normal", "Normal"));
		outsideNormalRadio.addActionListener(this);

		outsideDimmedRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"template_extraction.radiobutton.dimmed", "Dimmed"));
		outsideDimmedRadio.addActionListener(this);

		outsideHiddenRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"template_extraction.radiobutton.hidden", "Hidden"));
		outsideHiddenRadio.addActionListener(this);
		// The same rule applies to the outside-selection modes, with Normal as the default when no
		// project is open.
		ButtonGroup outsideRadioGroup = new ButtonGroup();
		outsideRadioGroup.add(outsideNormalRadio);
		outsideRadioGroup.add(outsideDimmedRadio);
		outsideRadioGroup.add(outsideHiddenRadio);

		// Passing this as the EditListener makes colour edits arrive in colorChanged, which pushes
		// them to the point cloud through setPointcloudParameters.
		highlightColorButton = new OColorButton(this, TemplateExtractionDataType.HIGHLIGHT_COLOR);

		Component cHighlightColor = highlightColorButton.getComponent();
		cHighlightColor.setPreferredSize(new Dimension(40, 20));

		dimmedColorButton = new OColorButton(this, TemplateExtractionDataType.DIMMED_COLOR);

		Component cDimmedColor = dimmedColorButton.getComponent();
		cDimmedColor.setPreferredSize(new Dimension(40, 20));

		progressBar = new ToolProgressBar();

		showUserCoordinatesCheckBox = OrbitComponents
				.createCheckBox(Settings.getLanguage("template_extraction.checkbox.user_coordinates",
						"Show User Coordinates"));
		// Both overlay checkboxes start selected, so hasResults draws detected points and user
		// coordinates until the user clears them.
		showUserCoordinatesCheckBox.setSelected(true);
		showUserCoordinatesCheckBox.addActionListener(this);

		showDetectedPointsCheckBox = OrbitComponents
				.createCheckBox(Settings.getLanguage("template_extraction.checkbox.detected_points",
						"Show Detected Points"));
		showDetectedPointsCheckBox.setSelected(true);
		showDetectedPointsCheckBox.addActionListener(this);

		JPanel pTemplate = OrbitLookAndFeel.createSideBarPanel();
		pTemplate.setLayout(new VerticalLayout());
		pTemplate.add(templateComboBox, VerticalLayout.place(0, true));

		JPanel panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		panel.add(openButton);
		panel.add(selectButton);
		panel.add(removeButton);

		JPanel panel2 = OrbitComponents.createPanel(new HorizontalLayout());
		panel2.add(coordinatesLabel, HorizontalLayout.place(0));
		panel2.add(focusButton, HorizontalLayout.place(10));

		JPanel pUserCoordinates = OrbitLookAndFeel.createSideBarPanel();
		pUserCoordinates.setLayout(new BorderLayout());
		pUserCoordinates.add(panel, BorderLayout.CENTER);
		pUserCoordinates.add(panel2, BorderLayout.SOUTH);

		JPanel pButtons = OrbitComponents.createPanel(new FlowLayout());
		pButtons.add(startButton);
		pButtons.add(stopButton);
		pButtons.add(cancelButton);
		pButtons.add(copyToButton);

		JPanel pExtract = OrbitLookAndFeel.createSideBarPanel();
		pExtract.setLayout(new BorderLayout());
		pExtract.add(pButtons, BorderLayout.NORTH);
		pExtract.add(progressBar.getComponent(), BorderLayout.CENTER);

		JPanel panel4 = OrbitComponents.createPanel(new HorizontalLayout());
		panel4.add(detectedPointsLabel, HorizontalLayout.place(0));
		panel4.add(focusDetectedButton, HorizontalLayout.place(10));

		resultsScrollPane = OrbitComponents.createScrollPane(resultsTable,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		resultsScrollPane.setPreferredSize(new Dimension(160, 145));

		JPanel pResults = OrbitLookAndFeel.createSideBarPanel();
		pResults.setLayout(new VerticalLayout());
		pResults.add(panel4, VerticalLayout.place(0, true));
		pResults.add(resultsScrollPane, VerticalLayout.place(5, true));

		JPanel pCheckBoxes = OrbitComponents.createPanel(new VerticalLayout());
		pCheckBoxes.add(showUserCoordinatesCheckBox, VerticalLayout.place(0));
		pCheckBoxes.add(showDetectedPointsCheckBox, VerticalLayout.place(2));

		JPanel pHighlight = OrbitComponents.createPanel(new HorizontalLayout());
		pHighlight.add(highlightRadio, HorizontalLayout.place(0));
		pHighlight.add(cHighlightColor, HorizontalLayout.place(10));

		JPanel pSelection = OrbitLookAndFeel.createSideBarPanel();
		pSelection.setLayout(new VerticalLayout(0, 0.5f));
		pSelection.add(pHighlight, VerticalLayout.place(0));
		pSelection.add(normalSelectionRadio, VerticalLayout.place(0));
		pSelection.add(hiddenSelectionRadio, VerticalLayout.place(0));
		pSelection.setBorder(new EmptyBorder(0, 10, 0, 0));

		JPanel pDimmedColor = OrbitComponents.createPanel(new HorizontalLayout());
		pDimmedColor.add(outsideDimmedRadio, HorizontalLayout.place(0));
		pDimmedColor.add(cDimmedColor, HorizontalLayout.place(10));

		JPanel pOutside = OrbitLookAndFeel.createSideBarPanel();
		pOutside.setLayout(new VerticalLayout(0, 0.5f));
		pOutside.add(outsideNormalRadio, VerticalLayout.place(0));
		pOutside.add(pDimmedColor, VerticalLayout.place(0));
		pOutside.add(outsideHiddenRadio, VerticalLayout.place(0));
		pOutside.setBorder(new EmptyBorder(0, 10, 0, 0));

		JPanel panelViewSettings = OrbitLookAndFeel.createSideBarPanel();
		panelViewSettings.setLayout(new VerticalLayout(0, 0.5f));
		panelViewSettings.add(pCheckBoxes, VerticalLayout.place(0));
		panelViewSettings.add(selectionLabel, VerticalLayout.place(5));
		panelViewSettings.add(pSelection, VerticalLayout.place(5));
		panelViewSettings.add(outsideLabel, VerticalLayout.place(5));
		panelViewSettings.add(pOutside, VerticalLayout.place(5));

		// The main panel stacks the project manager, then the Template, User Coordinates, Extract,
		// Results and View Settings blocks, from top to bottom.
		mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
		mainPanel.add(manageProjectPanel.getComponent(), VerticalLayout.place(0, true));

		mainPanel.add(
				OrbitLookAndFeel.createSideBarTitledPanel(
						Settings.getLanguage("template_extraction.label.template", "Template"),
						new JComponent[] { pTemplate }), VerticalLayout.place(2, true));

		mainPanel.add(
				OrbitLookAndFeel.createSideBarTitledPanel(
						Settings.getLanguage("template_extraction.label.user_coordinates",
								"User Coordinates"), new JComponent[] { pUserCoordinates }), VerticalLayout
						.place(2, true));

		mainPanel.add(
				OrbitLookAndFeel.createSideBarTitledPanel(
						Settings.getLanguage("template_extraction.label.extract", "Extract"),
						new JComponent[] { pExtract }), VerticalLayout.place(2, true));

		mainPanel.add(ManageProjectUtils.getPanelResults(pResults), VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(panelViewSettings),
				VerticalLayout.place(2, true));

		// Must exist before fillTemplateComboBox, refresh and setProcessPanel run below, because
		// updateTemplateSelection, enabledComponents and setProcessPanel call
		// extractTemplate.extracting().
		extractTemplate = new ExtractTemplate(this);

		fillTemplateComboBox();
		refresh();

		setProcessPanel();

		// The overlay instances are not stored here. Each one receives this panel as its
		// IOverlayDrawContext and reads canRenderOverlay and hasResults from it.
		new Mapcanvas2DOverlay(this);

		new Mapcanvas3DOverlay(this);

		new MapcanvasGLOverlay(this);

		// Registering last means list notifications arrive only after the widgets and the initial
		// refresh are in place. Of those notifications, only changedRecordableItem does any work.
		getExtension().getDataSetList().addListener(this);

	}

	public final File getExtensionDirectory() {
		return extension.getExtensionDirectory();
	}

	public final RangeOfInterestComponent getRangeOfInterestComponent() {
		return rangeOfInterestComponent;
	}

	public final JComponent getComponent() {
		return mainPanel;
	}

	/**
	 * Each subdirectory of the template directory counts as one template project. Every shape file
	 * directly inside it becomes one TemplateDataSet with a label built from the dataset and the
	 * subdirectory name. For example, templates/A/x.shp gives one entry labelled with "A", and any
	 * folder under A is skipped. A separate orbit client is opened for the scan and closed in the
	 * finally block.
	 */
	private void fillTemplateComboBox() {
		try {
			Message.print("ControlPanel", "Fill combobox with templates");

			I_OrbitClient orbitClient = OrbitClientFactory.create();
			orbitClient.open();

			ArrayList<TemplateDataSet> templateDataSets = new ArrayList<>();
			ArrayList<JComponent> labels = new ArrayList<>();

			try {

			File templateDirectory = getExtension().getTemplateDirectory();
			if (templateDirectory.exists()) {
				File[] files = templateDirectory.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];

					if (file.isDirectory()) {
						File projectDirectory = file;

						File[] piles = file.listFiles();
						for (int j = 0; j < piles.length; j++) {
							File pile = piles[j];

							if (pile.isDirectory()) {
								continue;
							}

							if (TemplateUtils.isShapeFile(pile)) {
								// Each dataset is closed right after its TemplateDataSet and label
								// are built, even when building them throws, so the scan keeps no
								// dataset open.
								I_DataSet dataSet = orbitClient.openDataSet(pile.getAbsolutePath());
								try {
									templateDataSets.add(new TemplateDataSet(projectDirectory, dataSet));
									labels.add(TemplateUtils.createLabel(dataSet, projectDirectory.getName()));
								} finally {
									orbitClient.closeDataSet(pile.getAbsolutePath());
								}
							}
						}
					}
				}
			}

			} finally {
				orbitClient.close();
			}

			// The renderer's item-to-label map is cleared first so that labels from an earlier
			// fill cannot stay mapped.
			comboBoxRenderer.clear();

			int size = labels.size();
			Message.print("ControlPanel", "Number of templates : " + size);
			
			if (size > 0) {
				DefaultComboBoxModel<TemplateDataSet> model = new DefaultComboBoxModel<TemplateDataSet>(
						templateDataSets.toArray(new TemplateDataSet[0]));

				// Index i pairs each item with its label, which works because both lists were
				// appended in the same loop step.
				for (int i = 0; i < labels.size(); i++) {
					TemplateDataSet item = templateDataSets.get(i);
					JComponent label = labels.get(i);
					comboBoxRenderer.set(item, label);
				}

				templateComboBox.setModel(model);
			} else {
				comboBoxRenderer.set(null, new JLabel("<empty>"));

				templateComboBox.setModel(new DefaultComboBoxModel<TemplateDataSet>(new TemplateDataSet[] {}));
			}
		} catch (Exception exception) {
			Message.printError("ControlPanel", exception, "Error while fill the template combobox");
		}
	}

	public final TemplateExtractionExtension getExtension() {
		return extension;
	}

	public final UIFDesktop getDesktop() {
		return getExtension().getDesktop();
	}

	public final DataSetList getDataSetList() {
		return getExtension().getDataSetList();
	}

	public final boolean isView3D() {
		return getExtension().isView3D();
	}

	public final I_OrbitClient getOrbitClient() {
		return getDesktop().getOrbitClient();
	}

	public final I_ViewportComponent getViewportComponent2D() {
		return getDesktop().getViewportComponent2D();
	}

	public final ViewerComponent getViewerComponent3D() {
		return getDesktop().getViewerComponent3D();
	}

	public final ViewerComponent getViewerComponentGL() {
		return getDesktop().getViewerComponentGL();
	}

	public final SliceViewManager getSliceViewManager() {
		return getDesktop().getSliceViewManager();
	}

	public final ViewerGroup getViewerGroup() {
		return getDesktop().getViewingManager().getViewerGroup();
	}

	public final TemplateExtractionDataType getDataType() {
		return dataType;
	}

	/**
	 * These queries read the live state of the checkboxes, radios and colour buttons, so each call
	 * returns what is selected on screen at that moment.
	 */
	public final boolean showUserCoordinates() {
		return showUserCoordinatesCheckBox.isSelected();
	}

	public final boolean showDetectedPoints() {
		return showDetectedPointsCheckBox.isSelected();
	}

	public final boolean highlightSelection() {
		return highlightRadio.isSelected();
	}

	public final boolean showSelectionNormal() {
		return normalSelectionRadio.isSelected();
	}

	public final boolean hiddenSelection() {
		return hiddenSelectionRadio.isSelected();
	}

	public final boolean showDataOutsideSelectionNormal() {
		return outsideNormalRadio.isSelected();
	}

	public final boolean showDataOutsideSelectionDimmed() {
		return outsideDimmedRadio.isSelected();
	}

	public final boolean showDataOutsideSelectionHidden() {
		return outsideHiddenRadio.isSelected();
	}

	public final Color getHighlightColor() {
		return highlightColorButton.getColor();
	}

	public final Color getDimmedColor() {
		return dimmedColorButton.getColor();
	}

	/**
	 * Closes the current project, then creates a new data type. The new instance has no project
	 * until the caller runs one of its openProject methods, so every caller follows with
	 * openProject and calls closeDataType if that fails.
	 */
	private void resetDataType() {
		closeDataType();
		dataType = new TemplateExtractionDataType(this);
	}

	/**
	 * Safe to call with no project. A project that was open is closed and both views are fully
	 * re-rendered so its overlays disappear, and dataType always ends as null.
	 */
	private void closeDataType() {
		if (dataType != null) {
			dataType.closeProject();

			renderViews(true);
		}
		dataType = null;
	}

	/**
	 * Pushes the current selection mode, outside mode and colours into the project's point-cloud
	 * display, then fully re-renders. Does nothing without a project.
	 */
	public final void setPointcloudParameters() {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType != null) {
			dataType.setPointcloudParameters();

			renderViews(true);
		}
	}

	/**
	 * Clears the display parameters set above. Copy To uses it after a successful copy.
	 */
	public final void clearPointcloudParameters() {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType != null) {
			dataType.clearPointcloudParameters();

			renderViews(true);
		}
	}

	/**
	 * Order matters: updateTemplateSelection resets the radios and the results first, and
	 * enabledComponents and setPointcloudParameters then read those states. The label and
	 * project-name updates follow, and the open-project list is refreshed last.
	 */
	private void refresh() {
		updateTemplateSelection();
		enabledComponents();
		setPointcloudParameters();
		updateCoordinatesLabel();
		updateDetectedPointsLabel();
		updateProjectName();
		manageProjectPanel.updateOpenListManager();
	}

	/**
	 * Only visibility changes here: during an extraction Start is hidden and Cancel and Stop are
	 * shown. Enabled states are handled separately by enabledComponents.
	 */
	public final void setProcessPanel() {
		if (extractTemplate.extracting()) {
			startButton.setVisible(false);
			cancelButton.setVisible(true);
			stopButton.setVisible(true);
		} else {
			startButton.setVisible(true);
			cancelButton.setVisible(false);
			stopButton.setVisible(false);
		}
	}

	/**
	 * The 3D viewer always gets render(true). The flag only chooses between render(true) and
	 * render() for the 2D viewport.
	 */
	private void renderViews(boolean full) {
		getViewerComponent3D().render(true);
		if (full) {
			getViewportComponent2D().render(true);
		} else {
			getViewportComponent2D().render();
		}
	}

	/**
	 * Selects the first combobox entry whose template name equals the given name. A null name, or
	 * a name with no match, leaves the selection as it is. setSelectedIndex fires
	 * itemStateChanged, which returns early because the only caller has set updating.
	 */
	private void selectTemplate(String name) {
		if (name == null) {
			return;
		}

		DefaultComboBoxModel<TemplateDataSet> model = (DefaultComboBoxModel<TemplateDataSet>) templateComboBox
				.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			TemplateDataSet item = model.getElementAt(i);
			String templateName = item.getTemplateName();
			if (templateName.equals(name)) {
				Message.print("ControlPanel", "--Set template combobox with name : " + name);

				templateComboBox.setSelectedIndex(i);

				return;
			}
		}
	}

	private void refreshResultsTable() {
		// A new model resets the shared extractResults list, so results are copied in again from
		// the project. A null project or null results leave the table empty.
		resultsTableModel = new ResultsTableModel();

		TemplateExtractionDataType dataType = getDataType();
		if (dataType != null) {
			ArrayList<ExtractResult> results = dataType.getResults();
			if (results != null) {
				for (int i = 0; i < results.size(); i++) {
					ExtractResult result = results.get(i);
					resultsTableModel.addResult(result);
				}
			}
		}

		// setModel can rebuild the table columns, so the fixed 40-pixel ID column is set after it.
		resultsTable.setModel(resultsTableModel);

		resultsTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		resultsTable.getColumnModel().getColumn(0).setMinWidth(40);
		resultsTable.getColumnModel().getColumn(0).setMaxWidth(40);
	}

	private void updateTemplateSelection() {
		// Skipped during an extraction so that the running job's results and progress display are
		// not cleared.
		if (extractTemplate.extracting()) {
			return;
		}

		updating = true;

		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {

			// Without a project, the radio groups go back to Highlight and Normal so that a
			// project opened later starts from these defaults.
			highlightRadio.setSelected(true);
			outsideNormalRadio.setSelected(true);

			refreshResultsTable();

			ManageProjectUtils.clearProgressMonitor(progressBar);
		} else {
			// With a project, the combobox shows the template name stored in it, then the table is
			// reloaded from the project's results.
			selectTemplate(dataType.readTemplateName());

			refreshResultsTable();

			ManageProjectUtils.clearProgressMonitor(progressBar);

		}

		updating = false;
	}

	private void updateCoordinatesLabel() {
		// The label first shows no count, which is what stays when no project is open. With a
		// project and 12 user coordinates it reads "Coordinates : 12".
		coordinatesLabel.setText(Settings.getLanguage("template_extraction.label.coordinates", "Coordinates")
				+ " : ");

		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {
			return;
		}

		int count = dataType.sizeUserCoordinates();

		coordinatesLabel.setText(Settings.getLanguage("template_extraction.label.coordinates", "Coordinates")
				+ " : " + count);
	}

	private void updateDetectedPointsLabel() {
		// Same pattern as the coordinates label, but the detected-point count is a long.
		detectedPointsLabel.setText(Settings.getLanguage("template_extraction.label.detected_points",
				"Detected Points")
				+ " : ");

		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {
			return;
		}

		long count = dataType.sizeDetectedPoints();

		detectedPointsLabel.setText(Settings.getLanguage("template_extraction.label.detected_points",
				"Detected Points")
				+ " : " + count);
	}

	/**
	 * Public entry point that reloads the results table and the detected-point count together.
	 */
	public final void setDetectedPoints() {
		refreshResultsTable();

		updateDetectedPointsLabel();
	}

	/**
	 * Sets enabled states for three cases: extraction running, no project, or a project open. With
	 * a project, the rules depend on templates being present, user coordinates, detected points, a
	 * results file, an OPS file and a recordable point dataset.
	 */
	public final void enabledComponents() {

		// During an extraction every input control is disabled, and the project panel's menu items
		// get true instead of the false used in the other cases. Labels keep their state, and
		// Cancel and Stop are handled through visibility in setProcessPanel.
		if (extractTemplate.extracting()) {

			manageProjectPanel.enabledMenuItems(true);

			templateComboBox.setEnabled(false);

			openButton.setEnabled(false);
			selectButton.setEnabled(false);
			removeButton.setEnabled(false);
			focusButton.setEnabled(false);

			startButton.setEnabled(false);

			copyToButton.setEnabled(false);
			focusDetectedButton.setEnabled(false);

			showUserCoordinatesCheckBox.setEnabled(false);
			showDetectedPointsCheckBox.setEnabled(false);

			highlightRadio.setEnabled(false);
			normalSelectionRadio.setEnabled(false);
			hiddenSelectionRadio.setEnabled(false);
			highlightColorButton.enabled(false);

			outsideNormalRadio.setEnabled(false);
			outsideDimmedRadio.setEnabled(false);
			outsideHiddenRadio.setEnabled(false);
			dimmedColorButton.enabled(false);

			return;
		}

		manageProjectPanel.enabledMenuItems(false);

		TemplateExtractionDataType dataType = getDataType();
		// Without a project, every control and every section label is disabled.
		if (dataType == null) {

			templateComboBox.setEnabled(false);

			openButton.setEnabled(false);
			selectButton.setEnabled(false);
			removeButton.setEnabled(false);
			focusButton.setEnabled(false);
			coordinatesLabel.setEnabled(false);

			startButton.setEnabled(false);

			copyToButton.setEnabled(false);

			focusDetectedButton.setEnabled(false);
			detectedPointsLabel.setEnabled(false);

			showUserCoordinatesCheckBox.setEnabled(false);
			showDetectedPointsCheckBox.setEnabled(false);

			highlightRadio.setEnabled(false);
			normalSelectionRadio.setEnabled(false);
			hiddenSelectionRadio.setEnabled(false);
			highlightColorButton.enabled(false);

			outsideNormalRadio.setEnabled(false);
			outsideDimmedRadio.setEnabled(false);
			outsideHiddenRadio.setEnabled(false);
			dimmedColorButton.enabled(false);

			selectionLabel.setEnabled(false);
			outsideLabel.setEnabled(false);

		} else {
			templateComboBox.setEnabled(true);
			coordinatesLabel.setEnabled(true);
			detectedPointsLabel.setEnabled(true);
			selectionLabel.setEnabled(true);
			outsideLabel.setEnabled(true);

			// With no templates, nothing can be extracted or displayed, so Start, Copy To, the
			// overlay checkboxes and all display modes are disabled. Open and Select below stay
			// enabled.
			if (templateComboBox.getItemCount() == 0) {
				startButton.setEnabled(false);
				copyToButton.setEnabled(false);
				showUserCoordinatesCheckBox.setEnabled(false);
				showDetectedPointsCheckBox.setEnabled(false);

				highlightRadio.setEnabled(false);
				normalSelectionRadio.setEnabled(false);
				hiddenSelectionRadio.setEnabled(false);
				highlightColorButton.enabled(false);

				outsideNormalRadio.setEnabled(false);
				outsideDimmedRadio.setEnabled(false);
				outsideHiddenRadio.setEnabled(false);
				dimmedColorButton.enabled(false);

			} else {

				I_DataSet pointDataSet = getExtension().getRecordablePointDataSet();
				// Copy To needs a results file in the project and a recordable point dataset in
				// the extension. changedRecordableItem runs this method again when that dataset
				// changes.
				if (dataType.hasResultsFile() && pointDataSet != null) {
					copyToButton.setEnabled(true);
				} else {
					copyToButton.setEnabled(false);
				}

				// Start needs at least one user coordinate. The same count also controls the
				// user-coordinate checkbox.
				if (dataType.sizeUserCoordinates() <= 0) {
					startButton.setEnabled(false);

					showUserCoordinatesCheckBox.setEnabled(false);
				} else {
					startButton.setEnabled(true);

					showUserCoordinatesCheckBox.setEnabled(true);
				}

				// The selection and outside-selection modes and their colours are enabled only
				// when the project has an OPS file.
				if (dataType.hasOPSFile()) {

					highlightRadio.setEnabled(true);
					normalSelectionRadio.setEnabled(true);
					hiddenSelectionRadio.setEnabled(true);
					highlightColorButton.enabled(true);

					outsideNormalRadio.setEnabled(true);
					outsideDimmedRadio.setEnabled(true);
					outsideHiddenRadio.setEnabled(true);
					dimmedColorButton.enabled(true);
				} else {

					highlightRadio.setEnabled(false);
					normalSelectionRadio.setEnabled(false);
					hiddenSelectionRadio.setEnabled(false);
					highlightColorButton.enabled(false);

					outsideNormalRadio.setEnabled(false);
					outsideDimmedRadio.setEnabled(false);
					outsideHiddenRadio.setEnabled(false);
					dimmedColorButton.enabled(false);
				}

			}

			// Open and Select are enabled whenever a project is open. Remove and Focus also need
			// at least one user coordinate.
			openButton.setEnabled(true);
			selectButton.setEnabled(true);

			if (dataType.sizeUserCoordinates() <= 0) {
				removeButton.setEnabled(false);
				focusButton.setEnabled(false);
			} else {
				removeButton.setEnabled(true);
				focusButton.setEnabled(true);
			}

			// The detected-point Focus button and checkbox need at least one detected point. Here
			// they override the earlier disabling when the combobox is empty.
			if (dataType.sizeDetectedPoints() < 1) {
				focusDetectedButton.setEnabled(false);
				showDetectedPointsCheckBox.setEnabled(false);
			} else {
				focusDetectedButton.setEnabled(true);
				showDetectedPointsCheckBox.setEnabled(true);
			}
		}
	}

	/**
	 * Writes each extraction result as a new point object into model 1 of the target dataset,
	 * after converting it to the dataset's CRS, and saves once at the end. Returns false when
	 * there are no results, when the dataset is null, or when anything throws. A null results list
	 * throws on size() and is caught the same way.
	 */
	private static boolean copyResultsToDataSet(I_DataSet dataset, TemplateExtractionDataType dataType) {
		try {

			ArrayList<ExtractResult> results = dataType.getResults();
			if (results.size() == 0) {
				return false;
			}

			if (dataset == null) {
				return false;
			}

			// The target dataset must have a model with id 1, and that model's definition supplies
			// the coordinate model for the new points.
			Model model = dataset.getModel(1);
			ModelDefinition definition = model.getDefinition();

			String inputCRS = dataset.getDataSetDescription().getCRS();

			for (int i = 0; i < results.size(); i++) {
				ExtractResult result = results.get(i);

				Coordinate coord = result.getCoordinate(inputCRS);

				Message.print("ControlPanel", "Copy to feature --> CRS '" + result.getCRS() + "' to '"
						+ inputCRS + "'");

				SpatialPoint point = SpatialPoint.create(definition.getCoordinateModel(), coord);

				// The id is read again on every pass, one above the model's current highest object
				// id, so each new object gets a number larger than every id present before it was
				// added.
				long id = model.getMaxObjectId() + 1;
				SpatialInformationObject object = SpatialInformationObject.create(id, point, null);
				model.addNewObject(object, true);
			}

			dataset.save();

			return true;
		} catch (Exception exception) {
			Message.printError("ControlPanel", exception, "Error while copy to feature");
			return false;
		}
	}

	/**
	 * Dispatches on the event source. The Open branch is checked on its own, and every other
	 * source goes through one else-if chain, so each event runs at most one branch.
	 */
	public final void actionPerformed(ActionEvent event) {
		if (updating) {
			return;
		}

		if (event.getSource() == openButton) {
			try {
				TemplateExtractionDataType dataType = getDataType();
				if (dataType != null) {
					// A cancelled chooser returns null and leaves the coordinates unchanged. The
					// label, enabled states and views are refreshed anyway.
					String path = FileSelection.selectReadVectorFile(TEMPLATE_EXTRACTION_DIALOG_TITLE, mainPanel,
							null);
					if (path != null) {
						dataType.setUserCoordinates(path);
					}
				}
			} catch (Exception exception) {
				Message.printError("ControlPanel", exception, "Error while open user-coordinates.");
			}

			updateCoordinatesLabel();
			enabledComponents();

			renderViews(true);
		}

		if (event.getSource() == selectButton) {
			try {
				TemplateExtractionDataType dataType = getDataType();
				if (dataType != null) {
					DataSetList datasetList = getDataSetList();

					DataSetListItem item = datasetList.getSelected();
					if (item != null) {
						I_DataSet dataSet = item.getDataSet();
						// The selected dataset in the list is taken as user coordinates only if it
						// is not a point cloud and its first model has id 1. The project receives
						// the dataset name, not the dataset itself.
						if (!ResourceUtils.isPointCloudDataSet(dataSet)) {
							Model[] models = dataSet.getModels();
							if (models != null && models.length != 0) {
								Model model = models[0];
								if (model.getId() == 1) {
									ModelDefinition definition = model.getDefinition();
									int type = definition.getSpatialObjectType();
									// only datasets whose first model has spatial object type 1 are accepted
									if (type == 1) {
										dataType.setUserCoordinates(dataSet.getDataSetName());
									}
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				Message.printError("ControlPanel", exception, "Error while select user-coordinates.");
			}

			updateCoordinatesLabel();
			enabledComponents();

			renderViews(true);
		} else

			if (event.getSource() == removeButton) {
				try {
					TemplateExtractionDataType dataType = getDataType();
					if (dataType != null) {
						dataType.clearUserCoordinates();
					}
				} catch (Exception exception) {
					Message.printError("ControlPanel", exception, "Error while remove user-coordinates.");
				}

				updateCoordinatesLabel();
				enabledComponents();

				renderViews(true);
			} else

				if (event.getSource() == focusButton) {
					try {
						TemplateExtractionDataType dataType = getDataType();
						if (dataType == null) {
							return;
						}

						// Null bounds, for example with no coordinates loaded, leave the view
						// unchanged.
						CRSSpatialBounds bounds = dataType.getUserCoordinatesBounds();
						if (bounds == null) {
							return;
						}

						ZoomBoundsAction.zoomToBounds(getDesktop(), bounds);
					} catch (Exception exception) {
						Message.printError("ControlPanel", exception, "Error while focus user-coordinates.");
					}
				} else

					if (event.getSource() == startButton) {
						TemplateExtractionDataType dataType = getDataType();
						if (dataType == null) {
							return;
						}

						// Start is enabled only when the combobox has items and the project has
						// user coordinates, so the selected template item is normally non-null.
						// The progress monitor is passed so that Cancel and Stop can reach the
						// job.
						extractTemplate.setParameters(getDataType(), (TemplateDataSet) templateComboBox
								.getSelectedItem(), progressBar.getMonitor());
						extractTemplate.startExtract();
					} else

						if (event.getSource() == cancelButton) {
							TemplateExtractionDataType dataType = getDataType();
							if (dataType == null) {
								return;
							}

							// Cancel and Stop only post a request on the shared monitor. What the
							// running job does with each request is decided by the extraction
							// code.
							progressBar.getMonitor().requestCancel();
						} else

							if (event.getSource() == stopButton) {
								TemplateExtractionDataType dataType = getDataType();
								if (dataType == null) {
									return;
								}

								progressBar.getMonitor().requestStop();
							} else

								if (event.getSource() == copyToButton) {
									TemplateExtractionDataType dataType = getDataType();
									if (dataType == null) {
										return;
									}

									I_DataSet dataSet = getExtension().getRecordablePointDataSet();
									if (dataSet == null) {
										return;
									}

									// After a successful copy the point-cloud display parameters
									// are cleared and the enabled states are recomputed. The
									// monitor message reports the outcome either way, and both
									// branches end with a partial render.
									boolean added = copyResultsToDataSet(dataSet, dataType);
									if (added) {
										progressBar.getMonitor().setMessage("Added to dataset");
										clearPointcloudParameters();

										enabledComponents();
									} else {
										progressBar.getMonitor().setMessage("Not added");
									}

									renderViews(false);
								} else

									if (event.getSource() == focusDetectedButton) {
										try {
											TemplateExtractionDataType dataType = getDataType();
											if (dataType == null) {
												return;
											}

											CRSSpatialBounds bounds = dataType.getDetectedPointsBounds();
											if (bounds == null) {
												return;
											}

											ZoomBoundsAction.zoomToBounds(getDesktop(), bounds);
										} catch (Exception exception) {
											Message.printError("ControlPanel", exception,
													"Error while focus detected-points.");
										}
									} else

										if (event.getSource() == showUserCoordinatesCheckBox) {

											renderViews(false);
										} else

											if (event.getSource() == showDetectedPointsCheckBox) {

												renderViews(false);
											} else

												if (event.getSource() == highlightRadio) {
													setPointcloudParameters();
												} else

													if (event.getSource() == normalSelectionRadio) {
														setPointcloudParameters();
													} else

														if (event.getSource() == hiddenSelectionRadio) {
															setPointcloudParameters();
														} else

															if (event.getSource() == outsideNormalRadio) {
																setPointcloudParameters();
															} else

																if (event.getSource() == outsideDimmedRadio) {
																	setPointcloudParameters();
																} else

																	if (event.getSource() == outsideHiddenRadio) {
																		setPointcloudParameters();
																	}
	}

	public final void itemStateChanged(ItemEvent event) {
		if (updating) {
			return;
		}
		// JComboBox fires a deselect and a select event for each change, so enabledComponents may
		// run twice for a single choice.
		if (templateComboBox == event.getSource()) {
			enabledComponents();
		}
	}

	/**
	 * Both colour buttons do the same thing. The new colour is read back through getHighlightColor
	 * or getDimmedColor when parameters are applied.
	 */
	public final void colorChanged(OColorButton button, Color color) {
		if (updating) {
			return;
		}
		if (button == highlightColorButton) {
			setPointcloudParameters();
		} else if (button == dimmedColorButton) {
			setPointcloudParameters();
		}
	}


	/**
	 * Opens a project from its file. The file is checked first, then the data type is reset and
	 * the point-cloud dataset name stored in the file is read. A failed open leaves no project
	 * open. A successful open selects that dataset in the dataset list and adds the project to the
	 * recent list. refresh runs in both cases.
	 */
	public final void openTemplateExtractionDataType(File projectFile) {
		if (projectFile == null || !projectFile.exists()) {
			ManageProjectUtils.showErrorNoProjectFile(TEMPLATE_EXTRACTION_DIALOG_TITLE);
			return;
		}

		Message.print("ControlPanel", "Open template extraction datatype with ote-file '"
				+ projectFile.getPath() + "'");
		resetDataType();

		String pointCloudDataSetName = TemplateExtractionDataType.getSourceFile(projectFile);

		TemplateExtractionDataType dataType = getDataType();
		boolean opened = dataType.openProject(projectFile, pointCloudDataSetName);
		if (!opened) {
			closeDataType();

			refresh();
			return;
		}

		ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(), pointCloudDataSetName);

		String recentPath = dataType.getRecentFileName();
		addRecentProject(recentPath);

		refresh();
	}


	public final void changedItem(DataSetList list, int i, DataSetListItem item) {

	}

	public final void changedItems(DataSetList list) {

	}

	/**
	 * The recordable dataset decides whether Copy To can be enabled, so a change re-runs
	 * enabledComponents.
	 */
	public final void changedRecordableItem(DataSetList list, DataSetListItem item) {
		enabledComponents();
	}

	public final void changedPrimaryItem(DataSetList list, DataSetListItem item) {

	}

	public final void changedSelectedItem(DataSetList list, DataSetListItem item) {

	}

	public final void moved(DataSetList list, DataSetListItem item) {

	}

	public final void save(DataSetList list, DataSetListItem item) {

	}

	public final void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x, int y) {

	}

	
	private void updateProjectName() {
		if (dataType == null) {
			// A null name is passed when no project is open, which is how the project panel is
			// told to show none.
			manageProjectPanel.setTextFieldNameProject(null);
		} else {
			manageProjectPanel.setTextFieldNameProject(dataType.getNameProject());
		}
	}

	public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
		// Passed on to the project panel only when no project is open, so an open project is never
		// replaced this way.
		if (dataType == null) {
			manageProjectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
		}
	}

	private void addRecentProject(String projectFileName) {
		manageProjectPanel.addProjectToRecentManager(projectFileName);
	}

	public final File getProjectFile() {
		if (dataType == null) {
			return null;
		}
		return dataType.getProjectFile();
	}

	/**
	 * Both lookups are static on TemplateExtractionDataType and do not depend on the open project.
	 */
	public final File checkProjectFile(String projectFileName) {
		return TemplateExtractionDataType.getPathOteFile(projectFileName);
	}

	public final ArrayList<OpenProject> getProjectFiles(String projectFileName) {
		return TemplateExtractionDataType.getOteFiles(projectFileName);
	}

	public final boolean hasProject() {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Without a project, no file counts as open.
	 */
	public final boolean isProjectFileOpen(File projectFile) {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType != null) {
			return dataType.sameOteFile(projectFile);
		} else {
			return false;
		}
	}

	/**
	 * Creates a new project in one of two ways. With no project open, it uses the dataset selected
	 * in the project panel. With a project open, it reuses that project's point-cloud dataset and
	 * passes the old OTE file to copyProjectFile. A failed open leaves no project, and refresh
	 * runs in every case that reaches it.
	 */
	public final void newMenuAction() {
		try {

			if (dataType == null) {
				I_DataSet dataSet = manageProjectPanel.getSelectedDataSet();
				if (dataSet != null) {

					resetDataType();

					boolean opened = dataType.openProject(dataSet, false);
					if (!opened) {
						closeDataType();
					} else {
						String path = dataType.getRecentFileName();
						addRecentProject(path);
					}

					refresh();
				}

				return;
			} else {

				I_DataSet dataSet = dataType.getPointCloudDataSet();
				if (dataSet == null) {
					return;
				}

				// Read before resetDataType, because the reset discards the old data type and its
				// file reference.
				File oldOTEFile = dataType.getOTEFile();

				resetDataType();

				boolean opened = dataType.openProject(dataSet, false);
				if (!opened) {
					closeDataType();
				} else {
					dataType.copyProjectFile(oldOTEFile);

					String path = dataType.getRecentFileName();
					addRecentProject(path);
				}

				refresh();
			}
		} catch (Exception exception) {
			Message.printError("ControlPanel", exception, "Error while create new project");
		}
	}

	public final void deleteMenuAction() {
		try {
			TemplateExtractionDataType dataType = getDataType();

			if (dataType == null) {
				return;
			}

			boolean confirm = ManageProjectUtils.showQuestionDeleteProject(mainPanel,
					TEMPLATE_EXTRACTION_DIALOG_TITLE);
			if (!confirm) {
				return;
			}

			// The directory and the recent-list path are read before closeDataType sets dataType
			// to null. The project is closed before its directory is deleted.
			File directory = dataType.getProjectDirectory();

			String path = dataType.getRecentFileName();
			manageProjectPanel.removeProjectFromRecentManager(path);

			closeDataType();
			DetectionUtils.deleteProjectDirectory(directory);

			refresh();
		} catch (Exception exception) {
			Message.printError("ControlPanel", exception, "Error while delete project");
		}
	}

	public final void closeMenuAction() {
		try {
			closeDataType();

			refresh();
		} catch (Exception exception) {
			Message.printError("ControlPanel", exception, "Error while close project");
		}
	}

	public final void openProject(File file) {
		openTemplateExtractionDataType(file);
	}

	/**
	 * Ignored during an extraction. A null dataset closes the project. A project already open on a
	 * dataset with the same name is kept unchanged, and any other dataset starts a fresh project
	 * through openProject with the flag set to true.
	 */
	public final void openProjectWithDataSet(I_DataSet pointDataSet) {
		try {
			if (extractTemplate.extracting()) {
				return;
			}

			if (pointDataSet == null) {
				closeDataType();

				refresh();
				return;
			}

			TemplateExtractionDataType dataType = getDataType();

			boolean added = false;
			if (dataType != null) {
				String name = dataType.getPointCloudDataSetName();
				if (name != null) {
					added = name.equals(pointDataSet.getDataSetName());
				}
			}

			if (added) {
				return;
			}

			resetDataType();

			dataType = getDataType();

			boolean opened = dataType.openProject(pointDataSet, true);
			if (!opened) {
				closeDataType();

				refresh();
				return;
			}

			String path = dataType.getRecentFileName();
			addRecentProject(path);

			refresh();
		} catch (Exception exception) {
			Message.printError("ControlPanel", exception, "Error while set point cloud dataset");
		}
	}

	public final String getSelectedDataSetName() {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {
			return null;
		}
		String dataSetName = dataType.getPointCloudDataSetName();
		return dataSetName;
	}

	/**
	 * Labels are stored with the project file, so without a project there is nothing to read or
	 * write.
	 */
	public final String getLabelProject() {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {
			return null;
		}

		return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
	}

	public final void writeLabelProject(String labels) {
		TemplateExtractionDataType dataType = getDataType();
		if (dataType == null) {
			return;
		}

		// The fixed text passed here is handed to ManageProjectUtils with the labels and written
		// together with them.
		ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), labels,
				"Orbit Template Extraction");
	}

	public final ArrayList<String> getBlackListDataSets() {
		return null;
	}

	/**
	 * A double click on the results table centres the active view on the clicked result. It does
	 * nothing during an extraction, when the selection is not exactly one row, or when the click
	 * falls outside any row.
	 */
	@Override
	public final void mouseClicked(MouseEvent event) {
		if (event.getSource() == resultsTable) {
			
			if (extractTemplate.extracting()) {
				return;
			}

			int value = event.getClickCount();
			if (value == 2) {
				if (resultsTable.getSelectedRowCount() != 1) {
					return;
				}
				Message.print("ControlPanel", "Double clicked on table");

				// The row comes from the click position, not from the selection, though the check
				// above requires exactly one selected row.
				int row = resultsTable.rowAtPoint(event.getPoint());
				if (row < 0) {
					return;
				}

				ResultsTableModel dataModel = (ResultsTableModel) resultsTable.getModel();
				if (dataModel == null) {
					return;
				}

				ExtractResult result = dataModel.getRecord(row);


				if (isView3D()) {
					ViewerComponent viewerComponent = getViewerComponent3D();
					Viewer viewer = viewerComponent.getViewer();


					// Without a view-cursor centre there is no reference point to move from, so
					// the click is ignored.
					OPoint3D centerPoint = viewer.getViewCursor().getCenterPositionPoint();
					if (centerPoint == null) {


						return;
					}

					Coordinate coordinate = result.getCoordinate(viewer.getViewCRS());
					OPoint3D resultPoint = OPoint3D.fromCoordinate(coordinate, true);

					// The camera is shifted by the difference between the result and the current
					// centre, which keeps its orientation. With centre (10,10,0) and result
					// (15,12,0), the translation is (5,2,0) and the view position moves by that
					// amount.
					OPoint3D translate = resultPoint.subtract(centerPoint);

					OPoint3D viewPosition = viewer.getViewPosition();
					OPoint3D newViewPosition = viewPosition.add(translate);
					viewer.setViewPosition(viewer.getViewCRS(), newViewPosition);
				} else
				{
					I_ViewportComponent viewportComponent = getViewportComponent2D();

					ViewDefinition view = viewportComponent.getViewDefinition();

					// In 2D the result is converted to the view CRS and becomes the new view
					// origin. The changed definition is set on the viewport before a full render.
					String defaultCRS = view.getCRS();
					Coordinate coordinate = result.getCoordinate(defaultCRS);
					view.setOrigin(coordinate.getX(), coordinate.getY());

					viewportComponent.getViewport().setViewDefinition(view);

					viewportComponent.render(true);
				}
			}
		}
	}

	@Override
	public final void mouseEntered(MouseEvent event) {
	}

	@Override
	public final void mouseExited(MouseEvent event) {
	}

	@Override
	public final void mousePressed(MouseEvent event) {
	}

	@Override
	public final void mouseReleased(MouseEvent event) {

	}

	@Override
	public final void keyPressed(KeyEvent event) {

	}

	@Override
	public final void keyReleased(KeyEvent event) {

	}

	@Override
	public final void keyTyped(KeyEvent event) {

	}

	/**
	 * Overlays are drawn only while a project is open.
	 */
	public final boolean canRenderOverlay() {
		if (dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only hasResults supplies objects. The other overlay categories return null.
	 */
	public final ArrayList<OverlayDrawObject> hasPaths() {
		return null;
	}

	public final ArrayList<OverlayDrawObject> hasShapes() {
		return null;
	}

	public final TrajectoryTrimManager hasBands() {
		return null;
	}

	public final ArrayList<OverlayDrawObject> hasFences() {
		return null;
	}

	public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
		return null;
	}

	public final OverlayDrawObject hasGroundPlane() {
		return null;
	}

	/**
	 * Builds the overlay list on each call from the checkbox states: detected points first with
	 * their icon, then user coordinates with theirs. With both boxes cleared the list is empty.
	 */
	public final ArrayList<OverlayDrawObject> hasResults() {
		ArrayList<OverlayDrawObject> results = new ArrayList<>();

		if (showDetectedPoints()) {
			ArrayList<CRSSpatialObject> detectedPoints = dataType.getDetectedPoints();
			for (int i = 0; i < detectedPoints.size(); i++) {
				CRSSpatialObject point = detectedPoints.get(i);
				OverlayDrawObject object = OverlayDrawUtils.getDrawObject(point);

				object.setImage(TemplateExtractionExtension.getImageDetectedPoint());

				results.add(object);
			}
		}

		if (showUserCoordinates()) {
			ArrayList<CRSSpatialObject> userPoints = dataType.getUserCoordinates();
			for (int i = 0; i < userPoints.size(); i++) {
				CRSSpatialObject point = userPoints.get(i);
				OverlayDrawObject object = OverlayDrawUtils.getDrawObject(point);

				object.setImage(TemplateExtractionExtension.getImageUserCoordinate());

				results.add(object);
			}
		}

		return results;
	}

	/**
	 * Holds no rows of its own: it reads and appends to the outer extractResults list through
	 * controlPanel.
	 */
	private final class ResultsTableModel extends AbstractTableModel {

		private ControlPanel controlPanel;

		private ResultsTableModel() {
			controlPanel = ControlPanel.this;

			// Building a model replaces the shared list, so refreshResultsTable starts from empty.
			// Any older model then reads the new list.
			extractResults = new ArrayList<>();
		}

		public final void addResult(ExtractResult result) {
			controlPanel.extractResults.add(result);
		}

		public final int getRowCount() {
			return controlPanel.extractResults.size();
		}

		public final int getColumnCount() {
			// Two columns: the result id and its match value. The fallbacks below cover only
			// out-of-range columns.
			return 2;
		}

		public final String getColumnName(int column) {

			if (column == 0) {
				return Settings.getLanguage("template_extraction.table.model.id", "ID");
			} else if (column == 1) {
				return Settings.getLanguage("template_extraction.table.model.match", "Match % Inside");
			} else {
				return column + "";
			}

		}

		public final Object getValueAt(int row, int column) {
			ExtractResult result = controlPanel.extractResults.get(row);

			if (column == 0) {
				return result.getId();
			} else if (column == 1) {
				return result.getMatch();
			} else {
				return "";
			}

		}

		public final ExtractResult getRecord(int row) {
			ExtractResult result = controlPanel.extractResults.get(row);
			return result;
		}

		@Override
		public final boolean isCellEditable(int row, int column) {
			// Results are read-only in the table, and cell selection only feeds the double-click
			// navigation.
			return false;
		}
	}

}
