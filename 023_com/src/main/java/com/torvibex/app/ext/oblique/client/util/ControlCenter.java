/*
 * Builds and drives the oblique-imagery side bar: a project menu and four titled panels (Project,
 * Viewing Type, Footprints, Navigate) whose Swing controls all report back to this one object as
 * action, change, tool-action, color and recent-item listener. Each handler dispatches on the
 * event source and forwards to the extension's oblique view interface, usually re-querying photo
 * projects for the current mode and selected cameras, changing which obliques are displayed, and
 * repainting. The camera combo boxes form a chain: choosing a camera in one refills the next with
 * the cameras not yet chosen and empties those after it. enabledComponents recomputes every
 * control's enabled state from the wizard flag, the project data type, the viewing-type radio and
 * the combo contents, so handlers call it after changing any of those. The public getters expose
 * the current choices, such as getSelectedCameraNames, getFootprintsViewingObliques and
 * getTransparencyFootprints.
 */
package com.torvibex.app.ext.oblique.client.util;

import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.model.CameraObject;
import com.torvibex.app.ext.oblique.model.DisplayObliques;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.wizard.OpenProject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustmentPanel;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.JScrollMenu;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.RecentItemsManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OPopupWrapper;
import com.torvibex.toolx.license.engine.StandardValidation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance both builds the side-bar component returned by getComponent and listens to nearly
 * all of its controls, so each callback starts by comparing the event source with the stored
 * fields.
 */
public final class ControlCenter implements
		RecentItemsManager.Listener, ToolAction.Listener,
		OColorButton.EditListener, ActionListener, ChangeListener {
	/**
	 * Each choice label is read through Settings.getLanguage with a key and an English default.
	 * The same strings serve as footprint-combo items, as the values getFootprintsViewingObliques
	 * returns, and as the cases colorChanged compares against.
	 */
	public static final String CHOICE_IMAGES_ALL = Settings
			.getLanguage("oblique.choice.footprints.all", "All images");
	public static final String CHOICE_IMAGES_CURRENT = Settings.getLanguage(
			"oblique.choice.footprints.current", "Current images");
	public static final String CHOICE_FOOTPRINTS_DEFAULT = Settings
			.getLanguage("oblique.choice.footprints.default", "No footprints");

	public static final String CHOICE_FOOTPRINTS_NORTH = Settings.getLanguage(
			"oblique.choice.footprints.north", "North Viewing");
	public static final String CHOICE_FOOTPRINTS_EAST = Settings.getLanguage(
			"oblique.choice.footprints.east", "East Viewing");
	public static final String CHOICE_FOOTPRINTS_SOUTH = Settings
			.getLanguage("oblique.choice.footprints.south", "South Viewing");
	public static final String CHOICE_FOOTPRINTS_WEST = Settings.getLanguage(
			"oblique.choice.footprints.west", "West Viewing");

	/**
	 * Order of the direction-mode footprint list after its leading "No footprints" entry;
	 * imageOptions is the shorter list used in camera mode, where one entry per camera is appended
	 * instead.
	 */
	private static final String[] footprintOptions = {
		CHOICE_IMAGES_CURRENT, 
		CHOICE_IMAGES_ALL, 
		CHOICE_FOOTPRINTS_NORTH,
		CHOICE_FOOTPRINTS_EAST, 
		CHOICE_FOOTPRINTS_SOUTH,
		CHOICE_FOOTPRINTS_WEST };
	private static final String[] imageOptions = { CHOICE_IMAGES_CURRENT,
			CHOICE_IMAGES_ALL };

	/**
	 * Placeholder first entry of every non-empty camera combo; its holder carries a null object,
	 * so getSelectedCameraName treats it as no selection.
	 */
	public static final String CHOICE_CAMERA_NAMES_DEFAULT = Settings
			.getLanguage("oblique.choice.camera.names.default",
					"- Choose camera -");

	/**
	 * Labels of the four single-direction popup actions; actionPerformed(ActionEvent) matches the
	 * popup toggle's current text against these to decide which single direction to show again.
	 */
	private static final String modeNorthLabel = Settings.getLanguage(
			"oblique.mode.n", "N");
	private static final String modeEastLabel = Settings.getLanguage(
			"oblique.mode.e", "E");
	private static final String modeSouthLabel = Settings.getLanguage(
			"oblique.mode.s", "S");
	private static final String modeWestLabel = Settings.getLanguage(
			"oblique.mode.w", "W");

	private UIFDesktop desktop;
	private ObliqueExtension extension;
	private JPanel mainPanel;
	private FileOptionsMenuSideBar fileOptionsSideBar; // project
	private RecentItemsManager recentItems;
	private JMenuItem openProjectItem;
	private JScrollMenu recentMenu;
	private JMenuItem closeProjectItem;
	private JMenuItem importProjectItem;
	private JMenuItem addProjectItem;
	private JMenuItem editProjectItem;
	private JMenuItem removeProjectItem;
	private JMenuItem processImageryItem;
	private JLabel imagesCountLabel; // number of original images
	private JLabel processedCountLabel; // number of processed images
	private JLabel positionsCountLabel; // number of positions
	private JLabel footprintsCountLabel; // number of polygons
	private JLabel demStatusLabel;
	private JTextField projectNameField;
	private ToolAction followFocusAction; // navigation
	private JCheckBox followFocusCheckBox;
	private ToolAction followZoomAction;
	private JCheckBox followZoomCheckBox;

	/**
	 * Items are ItemHolder entries whose object is a choice string, a CameraObject, or null for
	 * the leading "No footprints" entry.
	 */
	private JComboBox footprintsCombo;
	private JSlider transparencySlider;
	/**
	 * The three mode toggles share modeButtonGroup, so at most one is selected; setDisplayObliques
	 * and applyCameraDisplayObliques clear the group when another display is applied.
	 */
	private ToolAction neswAction;
	private JToggleButton neswToggle; // viewing type
	private ToolAction nsAction;
	private JToggleButton nsToggle;
	private ToolAction weAction;
	private JToggleButton weToggle;
	private ButtonGroup modeButtonGroup;
	private OColorButton footprintColorButton;
	private JLabel imagesLabel;
	private JLabel processedLabel;
	private JLabel positionsLabel;
	private JLabel footprintsLabel;
	private JLabel demLabel;
	private JLabel colorLabel;
	private JLabel transparencyLabel;
	private JCheckBox forceScaleCheckBox;
	private ToolAction northAction;
	private ToolAction eastAction;
	private ToolAction southAction;
	private ToolAction westAction;
	/**
	 * Toggle fronting the N/E/S/W popup; its text records the last single direction picked, so
	 * pressing it again reapplies that direction.
	 */
	private JToggleButton viewingTypeToggle;
	private OPopupWrapper viewingTypePopup;
	private JCheckBox continuousPanningCheckBox;
	private JRadioButton byDirectionRadio;
	private JRadioButton byCameraRadio;
	/**
	 * Camera chain: combo 1 lists all cameras, and each later combo lists only the cameras not
	 * chosen in the combos before it, as filled by updateCameraModels.
	 */
	private JComboBox camera1Combo;
	private JComboBox camera2Combo;
	private JComboBox camera3Combo;
	private JComboBox camera4Combo;
	private JButton clearMeasurementButton;
	private JPanel followFocusPanel;
	private JPanel followZoomPanel;
	private JPanel forceScalePanel;
	private JPanel navigationPanel;

	/**
	 * While true, enabledComponents disables every menu item and interactive control whatever its
	 * argument; only the count labels and their captions follow the argument.
	 */
	private boolean wizardOpen;
	/**
	 * Created on the first qualifying toggle of forceScaleCheckBox and reused afterwards by
	 * showing its dialog again.
	 */
	private PhotoAdjustmentPanel photoAdjustmentPanel;

	/**
	 * Creates and initializes this control center.
	 */
	public ControlCenter(UIFDesktop desktop, ObliqueExtension extension)
			throws Exception {
		// Construction order matters: byDirectionRadio is selected before initCameraModels and
		// updateFootprintsModel run, so the camera combos start empty and the footprint list uses
		// the direction choices without asking the view interface for cameras.
		this.desktop = desktop;
		this.extension = extension;

		JPanel navigatePanel;
		JPanel colorRowPanel;
		JPanel transparencyRowPanel;
		// project
		openProjectItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.project.open", "Open Project..."));
		openProjectItem.addActionListener(this);

		// Recent project names are kept under the ext_oblique key and mirrored into the Recent
		// submenu's popup; picks come back through recentItemSelected.
		recentItems = new RecentItemsManager("ext_oblique", 10);
		recentMenu = new JScrollMenu(Settings.getLanguage(
				"oblique.menu.item.project.recent", "Recent"));
		recentItems.addManagedPopup(recentMenu.getPopupMenu());
		recentItems.addListener(this);

		closeProjectItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.project.close", "Close"));
		closeProjectItem.addActionListener(this);

		importProjectItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.project.import", "Import Project..."));
		importProjectItem.addActionListener(this);

		addProjectItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.project.add", "Add Project..."));
		addProjectItem.addActionListener(this);

		editProjectItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.project.edit", "Edit Project..."));
		editProjectItem.addActionListener(this);

		removeProjectItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.project.remove", "Remove Project..."));
		removeProjectItem.addActionListener(this);

		processImageryItem = new JMenuItem(Settings.getLanguage(
				"oblique.menu.item.process.imagery", "Process Imagery..."));
		processImageryItem.addActionListener(this);

		// side bar
		JPanel projectInfoPanel; // project
		JPanel projectContentPanel;
		JPanel imagesRow;
		JPanel processedRow;
		JPanel positionsRow;
		JPanel footprintsRow;
		JPanel demRow;
		JPanel viewingTypePanel; // viewing type
		ButtonGroup viewingTypeGroup;
		JPopupMenu viewingTypeMenu;
		JPanel viewingTypeButtonsPanel;
		JPanel cameraCombosPanel;
		JPanel viewingTypeContentPanel;
		JPanel footprintsComboPanel; // footprints
		JComponent colorButtonComponent;
		JPanel continuousPanningPanel;
		JPanel footprintsContentPanel;

		// Menu
		OMenuButton button;
		// Options menu button holding the project menu items; the sidebar built around it also
		// supplies the read-only name field and the browser panel used in the Project panel.
		button = OrbitLookAndFeel.createOptionsMenuButton();
		fileOptionsSideBar = new FileOptionsMenuSideBar(button);
		button.add(openProjectItem);
		button.add(recentMenu);
		button.add(closeProjectItem);
		button.add(new JSeparator(JSeparator.HORIZONTAL));
		button.add(importProjectItem);
		button.add(addProjectItem);
		button.add(editProjectItem);
		button.add(removeProjectItem);
		button.add(new JSeparator(JSeparator.HORIZONTAL));
		button.add(processImageryItem);

		// project
		imagesCountLabel = OrbitComponents.createLabel("");
		imagesCountLabel.setToolTipText(Settings.getLanguage(
				"oblique.label.images.tooltip", "Number of original images"));
		processedCountLabel = OrbitComponents.createLabel("");
		processedCountLabel.setToolTipText(Settings.getLanguage(
				"oblique.label.processed_images.tooltip",
				"Number of processed images"));
		positionsCountLabel = OrbitComponents.createLabel("");
		positionsCountLabel.setToolTipText(Settings.getLanguage(
				"oblique.label.positions.tooltip", "Number of positions"));
		footprintsCountLabel = OrbitComponents.createLabel("");
		footprintsCountLabel
				.setToolTipText(Settings.getLanguage(
						"oblique.label.footprints.tooltip",
						"Number of footprints"));
		demStatusLabel = OrbitComponents.createLabel("");
		demStatusLabel
				.setToolTipText(Settings.getLanguage(
						"oblique.label.dem.tooltip",
						"DEM available or not available"));

		// Panel with 6 rows
		projectInfoPanel = OrbitLookAndFeel.createSideBarPanel();
		projectInfoPanel.setLayout(new BorderLayout());

		// setProject writes the open project's name into this field and clears it when the project
		// closes.
		projectNameField = fileOptionsSideBar
				.getTextFieldNotEditable();

		// Images Row
		imagesRow = OrbitComponents.createPanel(new HorizontalLayout());
		imagesLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"oblique.label.images", "# original images")
				+ " : ");
		imagesRow.add(imagesLabel, HorizontalLayout.place(0));
		imagesRow.add(imagesCountLabel, HorizontalLayout.place(2));

		// Processed Images row
		processedRow = OrbitComponents.createPanel(new HorizontalLayout());
		processedLabel = OrbitComponents
				.createLabel(Settings.getLanguage(
						"oblique.label.processed_images",
						"# processed images")
						+ " : ");
		processedRow.add(processedLabel, HorizontalLayout.place(0));
		processedRow.add(processedCountLabel, HorizontalLayout.place(2));

		// Position Row
		positionsRow = OrbitComponents.createPanel(new HorizontalLayout());
		positionsLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"oblique.label.positions", "# positions")
				+ " : ");
		positionsRow.add(positionsLabel, HorizontalLayout.place(0));
		positionsRow.add(positionsCountLabel, HorizontalLayout.place(2));

		// Footprints Row
		footprintsRow = OrbitComponents.createPanel(new HorizontalLayout());
		footprintsLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"oblique.label.footprints", "# footprints")
				+ " : ");
		footprintsRow.add(footprintsLabel, HorizontalLayout.place(0));
		footprintsRow.add(footprintsCountLabel, HorizontalLayout.place(2));

		// DEM Row
		demRow = OrbitComponents.createPanel(new HorizontalLayout());
		demLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"oblique.label.dem", "DEM")
				+ " : ");
		demRow.add(demLabel, HorizontalLayout.place(0));
		demRow.add(demStatusLabel, HorizontalLayout.place(2));

		projectContentPanel = OrbitComponents.createPanel(new VerticalLayout());
		projectContentPanel.add(fileOptionsSideBar.getBrowserPanel(), VerticalLayout.place(0));
		projectContentPanel.add(imagesRow, VerticalLayout.place(5));
		projectContentPanel.add(processedRow, VerticalLayout.place(0));
		projectContentPanel.add(positionsRow, VerticalLayout.place(0));
		projectContentPanel.add(footprintsRow, VerticalLayout.place(0));
		projectContentPanel.add(demRow, VerticalLayout.place(0));
		projectInfoPanel.add(projectContentPanel, BorderLayout.CENTER);

		// Panel VIEWING TYPE
		viewingTypePanel = OrbitLookAndFeel.createSideBarPanel();
		viewingTypePanel.setLayout(new BorderLayout());

		byDirectionRadio = OrbitComponents.createRadioButton(Settings
				.getLanguage("oblique.radiobutton.by_direction",
						"By image direction"));
		byDirectionRadio.addActionListener(this);
		byCameraRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
				"oblique.radiobutton.by_camera", "By camera"));
		byCameraRadio.addActionListener(this);

		viewingTypeGroup = new ButtonGroup();
		viewingTypeGroup.add(byDirectionRadio);
		viewingTypeGroup.add(byCameraRadio);
		// Direction mode is the initial viewing type; setSelected fires no action event, so
		// applyImageDirectionView does not run here.
		byDirectionRadio.setSelected(true);

		neswAction = ToolActionFactory.create("",
				"oblique.button.mode.nesw", "NESW", "", null);
		neswToggle = OrbitLookAndFeel.createSideBarPanelToggleButton(neswAction,
				true, true, false, false);
		neswToggle.addActionListener(this);

		nsAction = ToolActionFactory.create("", "oblique.button.mode.ns",
				"N-S", "", null);
		nsToggle = OrbitLookAndFeel.createSideBarPanelToggleButton(nsAction,
				false, true, false, false);
		nsToggle.addActionListener(this);

		weAction = ToolActionFactory.create("", "oblique.button.mode.we",
				"W-E", "", null);
		weToggle = OrbitLookAndFeel.createSideBarPanelToggleButton(weAction,
				false, true, false, false);
		weToggle.addActionListener(this);

		viewingTypeMenu = new JPopupMenu();

		// The four direction actions call back actionPerformed(ToolAction), which relabels the
		// popup toggle and shows that single direction.
		northAction = ToolAction.create("", "", modeNorthLabel, "", this);
		northAction.addTo(viewingTypeMenu);

		eastAction = ToolAction.create("", "", modeEastLabel, "", this);
		eastAction.addTo(viewingTypeMenu);

		southAction = ToolAction.create("", "", modeSouthLabel, "", this);
		southAction.addTo(viewingTypeMenu);

		westAction = ToolAction.create("", "", modeWestLabel, "", this);
		westAction.addTo(viewingTypeMenu);

		viewingTypeToggle = OrbitComponents.createToggleButton(northAction
				.getLabel());
		viewingTypeToggle.addActionListener(this);

		// Wraps the popup toggle together with viewingTypeMenu; enabledComponents enables and
		// disables the wrapper, not the toggle.
		viewingTypePopup = new OPopupWrapper(viewingTypeToggle, viewingTypeMenu);
		viewingTypePopup.setAlignment(.9f, 1.f);

		// Only the three mode toggles join this group; the popup toggle stays outside it, so the
		// mode-toggle handlers deselect it by hand.
		modeButtonGroup = new ButtonGroup();
		modeButtonGroup.add(neswToggle);
		modeButtonGroup.add(nsToggle);
		modeButtonGroup.add(weToggle);

		viewingTypeButtonsPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		viewingTypeButtonsPanel.setBorder(new EmptyBorder(0, 15, 0, 0)); // top, left, bottom, right
		viewingTypeButtonsPanel.add(neswToggle, HorizontalLayout.place(0));
		viewingTypeButtonsPanel.add(nsToggle, HorizontalLayout.place(2));
		viewingTypeButtonsPanel.add(weToggle, HorizontalLayout.place(2));
		viewingTypeButtonsPanel.add(viewingTypePopup.getComponent(), HorizontalLayout.place(2));

		// Each camera combo reports to actionPerformed, which re-queries photo projects, refills
		// the later combos and resizes the oblique display.
		camera1Combo = OrbitComponents.createComboBox();
		camera1Combo.addActionListener(this);
		camera1Combo.setPreferredSize(new Dimension(150, 24));

		camera2Combo = OrbitComponents.createComboBox();
		camera2Combo.addActionListener(this);
		camera2Combo.setPreferredSize(new Dimension(150, 24));

		camera3Combo = OrbitComponents.createComboBox();
		camera3Combo.addActionListener(this);
		camera3Combo.setPreferredSize(new Dimension(150, 24));

		camera4Combo = OrbitComponents.createComboBox();
		camera4Combo.addActionListener(this);
		camera4Combo.setPreferredSize(new Dimension(150, 24));
		// Init
		initCameraModels();

		cameraCombosPanel = OrbitComponents
				.createPanel(new VerticalLayout());
		cameraCombosPanel.setBorder(new EmptyBorder(0, 15, 0, 0)); // top, left, bottom, right
		cameraCombosPanel.add(camera1Combo, VerticalLayout.place(0));
		cameraCombosPanel.add(camera2Combo, VerticalLayout.place(0));
		cameraCombosPanel.add(camera3Combo, VerticalLayout.place(0));
		cameraCombosPanel.add(camera4Combo, VerticalLayout.place(0));

		viewingTypeContentPanel = OrbitComponents
				.createPanel(new VerticalLayout());
		viewingTypeContentPanel.add(byDirectionRadio, VerticalLayout.place(0));
		viewingTypeContentPanel.add(viewingTypeButtonsPanel, VerticalLayout.place(0));
		viewingTypeContentPanel.add(byCameraRadio, VerticalLayout.place(10));
		viewingTypeContentPanel.add(cameraCombosPanel, VerticalLayout.place(0));
		viewingTypePanel.add(viewingTypeContentPanel, BorderLayout.CENTER);

		// Panel NAVIGATE
		followFocusAction = ToolActionFactory.create("",
				"oblique.button.follow.focus", "Follow Focus", "", null);
		followFocusCheckBox = followFocusAction.createCheckBox(false);
		followFocusCheckBox.addActionListener(this);

		followZoomAction = ToolActionFactory.create("",
				"oblique.button.follow.zoom", "Follow Zoom", "", null);
		followZoomCheckBox = followZoomAction.createCheckBox(false);
		followZoomCheckBox.addActionListener(this);

		footprintsCombo = OrbitComponents.createComboBox();
		footprintsCombo.addActionListener(this);
		footprintsCombo.setPreferredSize(new Dimension(150, 24));

		// Runs after footprintsCombo exists; in direction mode it needs no camera data from the
		// extension.
		updateFootprintsModel();

		// Color button
		footprintColorButton = new OColorButton(this, Color.MAGENTA);
		colorButtonComponent = footprintColorButton.getComponent();
		colorButtonComponent.setPreferredSize(new Dimension(20, 20));

		// Transparency slider
		transparencySlider = OrbitComponents.createSlider(
				OrbitComponents.SliderStyle.Plain, 0, 100);
		transparencySlider.setValue(80);
		transparencySlider.addChangeListener(this);
		Components.setPreferredWidth(transparencySlider, 90);

		forceScaleCheckBox = OrbitComponents.createCheckBox(Settings
				.getLanguage("oblique.checkbox.force.scale",
						"Force equal scale"));
		// Starts checked; toggling it is handled in actionPerformed, where it may open the photo
		// adjustment panel.
		forceScaleCheckBox.setSelected(true);
		forceScaleCheckBox.addActionListener(this);

		// No listener is attached here; the state is read through continuousPanning.
		continuousPanningCheckBox = OrbitComponents.createCheckBox(Settings
				.getLanguage("oblique.checkbox.continuous.panning",
						"Continuous panning"));
		continuousPanningCheckBox.setSelected(true);

		clearMeasurementButton = OrbitComponents.createButton(Settings
				.getLanguage("oblique.button.clear_measurement",
						"Clear Measurement"));
		clearMeasurementButton.addActionListener(this);

		followFocusPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		followFocusPanel.add(followFocusCheckBox);
		followZoomPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		followZoomPanel.add(followZoomCheckBox);
		forceScalePanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		forceScalePanel.add(forceScaleCheckBox);

		continuousPanningPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		continuousPanningPanel.add(continuousPanningCheckBox);

		footprintsComboPanel = OrbitComponents
				.createPanel(new FlowLayout());

		footprintsComboPanel.add(footprintsCombo);

		navigationPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		navigationPanel.add(clearMeasurementButton);

		navigatePanel = OrbitLookAndFeel
				.createSideBarPanel(new VerticalLayout());
		// The follow, zoom and force-scale rows share the Navigate panel with the
		// clear-measurement row; setNavigationPanel shows one set and hides the other.
		navigatePanel.add(followFocusPanel, VerticalLayout.place(0, true));
		navigatePanel.add(followZoomPanel, VerticalLayout.place(5, true));
		navigatePanel.add(forceScalePanel, VerticalLayout.place(5, true));
		navigatePanel.add(navigationPanel, VerticalLayout.place(5, true));

		colorRowPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		colorLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"oblique.label.color.footprints", "Color")
				+ " : ");
		colorRowPanel.add(colorLabel, HorizontalLayout.place(5));
		colorRowPanel.add(colorButtonComponent, HorizontalLayout.place(5));

		transparencyRowPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		transparencyLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"oblique.label.transparency.footprints", "Transparency")
				+ " : ");
		transparencyRowPanel.add(transparencyLabel, HorizontalLayout.place(5));
		transparencyRowPanel.add(transparencySlider, HorizontalLayout.place(0));

		footprintsContentPanel = OrbitLookAndFeel
				.createSideBarPanel(new VerticalLayout());
		footprintsContentPanel.add(footprintsComboPanel, VerticalLayout.place(0, true));
		footprintsContentPanel.add(colorRowPanel, VerticalLayout.place(2));
		footprintsContentPanel.add(transparencyRowPanel, VerticalLayout.place(4));

		mainPanel = OrbitComponents
				.createPanel(new VerticalLayout(0, 0.0f));

		// Adding panels
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
				Settings.getLanguage("oblique.panel.title.project", "Project"),
				projectInfoPanel), VerticalLayout.place(0, true));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings
				.getLanguage("oblique.panel.title.viewing_type",
						"Viewing Type"), viewingTypePanel), VerticalLayout.place(2, true));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings
				.getLanguage("oblique.panel.title.footprints", "Footprints"),
				footprintsContentPanel), VerticalLayout.place(2, true));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings
				.getLanguage("oblique.panel.title.navigate", "Navigate"),
				navigatePanel), VerticalLayout.place(2, true));

		// Start with nothing shown as usable: counts, follow boxes and footprint controls are
		// disabled, the camera combos stay empty and disabled, and the open, import, add and
		// remove items stay enabled. enabledComponents already calls extension.getProjectDataType
		// here, so the extension must answer it during construction.
		enabledComponents(false);
		setNavigationPanel(false);
	}

	public final UIFDesktop getDesktop() {
		return this.desktop;
	}

	/**
	 * Fills the footprints combo box with the choices for the current
	 * viewing type.
	 */
	private void updateFootprintsModel() {
		// Both branches build a fresh model starting with the null-object "No footprints" entry.
		// Direction mode adds the six footprintOptions strings (7 items in all); camera mode adds
		// the two image choices and then one entry per camera from the view interface, so three
		// cameras give 1 + 2 + 3 = 6 items.
		DefaultComboBoxModel model;
		ItemHolder corner;
		String option;
		ItemHolder cam;
		CameraObject camera;

		if (byDirectionRadio.isSelected()) {
			model = new DefaultComboBoxModel();
			corner = new ItemHolder(null, CHOICE_FOOTPRINTS_DEFAULT);
			model.addElement(corner);
			for (int i = 0; i < footprintOptions.length; i++) {
				option = footprintOptions[i];
				cam = new ItemHolder(option, option);
				model.addElement(cam);
			}
			footprintsCombo.setModel(model);
		} else {
			model = new DefaultComboBoxModel();
			corner = new ItemHolder(null, CHOICE_FOOTPRINTS_DEFAULT);
			model.addElement(corner);
			for (int i = 0; i < imageOptions.length; i++) {
				option = imageOptions[i];
				cam = new ItemHolder(option, option);
				model.addElement(cam);
			}

			// Camera entries hold the CameraObject itself, so getFootprintsViewingObliques returns
			// the camera name rather than the description shown in the list.
			ArrayList<CameraObject> cameraObjects = extension
					.getObliqueViewInterface().getCameraObjects();
			for (int i = 0; i < cameraObjects.size(); i++) {
				camera = (CameraObject) cameraObjects.get(i);
				cam = new ItemHolder(camera, camera.getDescription());
				model.addElement(cam);
			}

			footprintsCombo.setModel(model);
		}
	}

	/**
	 * A null list yields an empty model with no placeholder; enabledComponents reads size 0 as
	 * "disable this combo", which is how the later combos in the chain are shut off. A non-null
	 * list, even an empty one, yields the placeholder plus one item per camera.
	 */
	private static DefaultComboBoxModel createCameraModel(
			ArrayList<CameraObject> inputCameraObjects) {
		DefaultComboBoxModel outputModel;
		ItemHolder defaultItem;
		ItemHolder item;
		CameraObject cameraObject;

		outputModel = new DefaultComboBoxModel();

		if (inputCameraObjects == null) {
			return outputModel;
		}

		defaultItem = new ItemHolder(null, CHOICE_CAMERA_NAMES_DEFAULT);
		outputModel.addElement(defaultItem);

		for (int i = 0; i < inputCameraObjects.size(); i++) {
			cameraObject = inputCameraObjects.get(i);
			item = new ItemHolder(cameraObject, cameraObject.getDescription());
			outputModel.addElement(item);
		}

		return outputModel;
	}

	/**
	 * Returns null both when nothing is selected and when the placeholder is selected; otherwise
	 * the item's object is cast to CameraObject, as the camera models always build it.
	 */
	private static String getSelectedCameraName(final JComboBox combo) {
		String cameraName;
		Object obj;
		ItemHolder holder;
		CameraObject cameraObject;

		obj = combo.getSelectedItem();
		if (obj == null) {
			return null;
		}

		holder = (ItemHolder) obj;
		obj = holder.getObject();
		if (obj == null) {
			return null;
		}

		cameraObject = (CameraObject) obj;
		cameraName = cameraObject.getName();

		return cameraName;
	}

	/**
	 * True only when a real camera, not the placeholder, is selected.
	 */
	private static boolean hasSelection(final JComboBox combo) {
		String cameraName;

		cameraName = getSelectedCameraName(combo);
		if (cameraName == null)
			return false;

		return true;
	}

	/**
	 * Returns the cameras not selected in any of the given combo boxes, or
	 * null if there are none.
	 */
	private static ArrayList<CameraObject> filterCameras(
			final JComboBox[] combos, final ArrayList<CameraObject> cameraObjects) {
		// Keeps each camera for which isCamera matches none of the combos' selected names; combos
		// showing the placeholder are skipped. With cameras A, B, C and A chosen in combo 1 the
		// result is [B, C]; an empty result becomes null, so the next combo gets an empty,
		// disabled model instead of a lone placeholder.
		ArrayList<CameraObject> outputObjects;
		CameraObject cameraObject;
		JComboBox combo;
		String cameraName;
		boolean found;

		outputObjects = new ArrayList<CameraObject>();
		for (int i = 0; i < cameraObjects.size(); ++i) {
			cameraObject = cameraObjects.get(i);
			found = false;

			for (int k = 0; k < combos.length; ++k) {
				combo = combos[k];
				cameraName = getSelectedCameraName(combo);
				if (cameraName == null)
					continue;

				if (cameraObject.isCamera(cameraName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				outputObjects.add(cameraObject);
			}
		}

		if (outputObjects.size() == 0) {
			return null;
		}

		return outputObjects;
	}

	/**
	 * Maps the combo's selected name back through the current camera list, returning the name of
	 * the first camera whose isCamera accepts it. Returns null for no selection, the placeholder,
	 * a null list, or a name no longer in the list.
	 */
	private static String findCameraName(final JComboBox combo,
			final ArrayList<CameraObject> cameraObjects) {
		String cameraName;
		CameraObject cameraObject;
		String name;

		cameraName = getSelectedCameraName(combo);
		if (cameraName == null) {
			return null;
		}
		name = cameraName;

		if (cameraObjects != null) {
			for (int i = 0; i < cameraObjects.size(); ++i) {
				cameraObject = cameraObjects.get(i);
				if (cameraObject.isCamera(name)) {
					return cameraObject.getName();
				}
			}
		}

		return null;
	}

	/**
	 * Always four entries, one per combo in order, with null where a combo has no camera; this
	 * array is what queryPhotoProjects receives.
	 */
	public final String[] getSelectedCameraNames() {
		String[] selectedCameraNames;
		ArrayList<CameraObject> cameraObjects;
		String camera1Name;
		String camera2Name;
		String camera3Name;
		String camera4Name;

		cameraObjects = extension.getObliqueViewInterface()
				.getCameraObjects();
		camera1Name = findCameraName(camera1Combo, cameraObjects);
		camera2Name = findCameraName(camera2Combo, cameraObjects);
		camera3Name = findCameraName(camera3Combo, cameraObjects);
		camera4Name = findCameraName(camera4Combo, cameraObjects);
		selectedCameraNames = new String[] { camera1Name, camera2Name,
				camera3Name, camera4Name, };

		return selectedCameraNames;
	}

	/**
	 * Resets the whole chain: combo 1 is filled only when a project is open and camera mode is
	 * selected, and combos 2 to 4 are always emptied, so every earlier camera choice is dropped.
	 */
	private void initCameraModels() {
		Message.print("ControlCenter", "Set camera objects");

		camera1Combo.setModel(createCameraModel((ArrayList<CameraObject>) null));
		if (extension.getProject() != null && byCameraRadio.isSelected()) {
			ArrayList<CameraObject> cameraObjects = extension
					.getObliqueViewInterface().getCameraObjects();
			camera1Combo.setModel(createCameraModel(cameraObjects));
		}
		camera2Combo.setModel(createCameraModel((ArrayList<CameraObject>) null));
		camera3Combo.setModel(createCameraModel((ArrayList<CameraObject>) null));
		camera4Combo.setModel(createCameraModel((ArrayList<CameraObject>) null));
	}

	/**
	 * Refills the camera combo boxes that follow the changed one.
	 * 
	 * @param cameraIndex 1-based index of the changed combo box
	 */
	private void updateCameraModels(final int cameraIndex) {
		// Index 1 with a camera chosen: combo 2 gets the cameras not in combo 1, combo 3 is
		// emptied, and control falls through to empty combo 4. Index 2 refills or empties combo 3,
		// then empties combo 4. Index 3 with a choice fills combo 4 and returns early; without one
		// it falls through to empty combo 4. Index 4 and any other value return without touching a
		// model.
		Message.print("ControlCenter", "Update camera objects");

		ArrayList<CameraObject> cameraObjects;
		ArrayList<CameraObject> outputObjects;

		cameraObjects = extension.getObliqueViewInterface()
				.getCameraObjects();

		if (cameraIndex == 1) {
			if (hasSelection(camera1Combo)) {
				outputObjects = filterCameras(new JComboBox[] { camera1Combo },
						cameraObjects);
				camera2Combo.setModel(createCameraModel(outputObjects));
				camera3Combo
						.setModel(createCameraModel((ArrayList<CameraObject>) null));

			} else {
				camera2Combo
						.setModel(createCameraModel((ArrayList<CameraObject>) null));
				camera3Combo
						.setModel(createCameraModel((ArrayList<CameraObject>) null));
			}
		} else if (cameraIndex == 2) {
			if (hasSelection(camera2Combo)) {
				outputObjects = filterCameras(new JComboBox[] { camera1Combo,
						camera2Combo }, cameraObjects);
				camera3Combo.setModel(createCameraModel(outputObjects));
			} else {
				camera3Combo
						.setModel(createCameraModel((ArrayList<CameraObject>) null));
			}
		} else if (cameraIndex == 3) {
			if (hasSelection(camera3Combo)) {
				outputObjects = filterCameras(new JComboBox[] { camera1Combo,
						camera2Combo, camera3Combo }, cameraObjects);
				camera4Combo.setModel(createCameraModel(outputObjects));
				return;
			}
		} else {
			return;
		}

		camera4Combo.setModel(createCameraModel((ArrayList<CameraObject>) null));
	}

	public final JComponent getComponent() {
		return this.mainPanel;
	}

	public final I_ViewportComponent getViewportComponent() {
		return this.desktop.getViewportComponent();
	}

	public final void setWizardOpen(final boolean wizardOpen) {
		this.wizardOpen = wizardOpen;
	}

	/**
	 * With wizardOpen set, the count labels and captions follow the argument while every control,
	 * menu item, radio and toggle is disabled, and control then falls through to disabling the
	 * four camera combos.
	 */
	public final void enabledComponents(final boolean enabled) {
		ObliqueDataType obliqueDataType;

		if (wizardOpen) {
			imagesCountLabel.setEnabled(enabled);
			processedCountLabel.setEnabled(enabled);
			positionsCountLabel.setEnabled(enabled);
			footprintsCountLabel.setEnabled(enabled);
			demStatusLabel.setEnabled(enabled);
			followFocusCheckBox.setEnabled(false);
			followZoomCheckBox.setEnabled(false);
			clearMeasurementButton.setEnabled(false);
			continuousPanningCheckBox.setEnabled(false);
			footprintsCombo.setEnabled(false);
			transparencySlider.setEnabled(false);
			neswToggle.setEnabled(false);
			nsToggle.setEnabled(false);
			weToggle.setEnabled(false);
			footprintColorButton.enabled(false);
			imagesLabel.setEnabled(enabled);
			processedLabel.setEnabled(enabled);
			positionsLabel.setEnabled(enabled);
			footprintsLabel.setEnabled(enabled);
			demLabel.setEnabled(enabled);
			colorLabel.setEnabled(false);
			transparencyLabel.setEnabled(false);
			forceScaleCheckBox.setEnabled(false);
			viewingTypePopup.setEnabled(false);
			openProjectItem.setEnabled(false);
			recentMenu.setEnabled(false);
			closeProjectItem.setEnabled(false);
			importProjectItem.setEnabled(false);
			addProjectItem.setEnabled(false);
			editProjectItem.setEnabled(false);
			removeProjectItem.setEnabled(false);
			processImageryItem.setEnabled(false);
			byDirectionRadio.setEnabled(false);
			byCameraRadio.setEnabled(false);
		} else {
			imagesCountLabel.setEnabled(enabled);
			processedCountLabel.setEnabled(enabled);
			positionsCountLabel.setEnabled(enabled);
			footprintsCountLabel.setEnabled(enabled);
			demStatusLabel.setEnabled(enabled);
			followFocusCheckBox.setEnabled(enabled);
			followZoomCheckBox.setEnabled(enabled);
			clearMeasurementButton.setEnabled(enabled);
			continuousPanningCheckBox.setEnabled(enabled);
			footprintsCombo.setEnabled(enabled);
			transparencySlider.setEnabled(enabled);
			footprintColorButton.enabled(enabled);
			imagesLabel.setEnabled(enabled);
			processedLabel.setEnabled(enabled);
			positionsLabel.setEnabled(enabled);
			footprintsLabel.setEnabled(enabled);
			demLabel.setEnabled(enabled);
			colorLabel.setEnabled(enabled);
			transparencyLabel.setEnabled(enabled);
			forceScaleCheckBox.setEnabled(enabled);
			
			// Close is enabled only when enabling and a project data type exists.
			if(enabled){
				obliqueDataType = extension.getProjectDataType();
				if(obliqueDataType == null){
					closeProjectItem.setEnabled(false);
				} else {
					closeProjectItem.setEnabled(true);
				}
			} else {
				closeProjectItem.setEnabled(false);
			}
			// Edit and process depend only on whether a project data type exists, not on the
			// argument.
			obliqueDataType = extension.getProjectDataType();
			if(obliqueDataType== null){
				editProjectItem.setEnabled(false);
				processImageryItem.setEnabled(false);
			} else{
				editProjectItem.setEnabled(true);
				processImageryItem.setEnabled(true);		
			}
			// These five menu entries are enabled in this branch whatever the argument.
			openProjectItem.setEnabled(true);
			recentMenu.setEnabled(true);
			importProjectItem.setEnabled(true);
			addProjectItem.setEnabled(true);
			removeProjectItem.setEnabled(true);
			byDirectionRadio.setEnabled(enabled);
			byCameraRadio.setEnabled(enabled);

			// Mode toggles and the direction popup are usable only in direction mode; in camera
			// mode they stay disabled.
			if (byDirectionRadio.isSelected()) {
				neswToggle.setEnabled(enabled);
				nsToggle.setEnabled(enabled);
				weToggle.setEnabled(enabled);
				viewingTypePopup.setEnabled(enabled);
			} else {
				neswToggle.setEnabled(false);
				nsToggle.setEnabled(false);
				weToggle.setEnabled(false);
				viewingTypePopup.setEnabled(false);
			}

			// In camera mode each combo is enabled only if its model has items, so emptied later
			// combos stay greyed out. This path returns before the trailing lines that disable all
			// combos; those lines apply in direction mode and while the wizard is open.
			if (byCameraRadio.isSelected()) {
				if (camera1Combo.getModel().getSize() == 0) {
					camera1Combo.setEnabled(false);
				} else {
					camera1Combo.setEnabled(enabled);
				}
				if (camera2Combo.getModel().getSize() == 0) {
					camera2Combo.setEnabled(false);
				} else {
					camera2Combo.setEnabled(enabled);
				}
				if (camera3Combo.getModel().getSize() == 0) {
					camera3Combo.setEnabled(false);
				} else {
					camera3Combo.setEnabled(enabled);
				}
				if (camera4Combo.getModel().getSize() == 0) {
					camera4Combo.setEnabled(false);
					return;
				} else {
					camera4Combo.setEnabled(enabled);
				}
				return;
			}	
		}		
		camera1Combo.setEnabled(false);
		camera2Combo.setEnabled(false);
		camera3Combo.setEnabled(false);
		camera4Combo.setEnabled(false);
	}

	/**
	 * Passing true shows only the clear-measurement row and hides the follow focus, follow zoom
	 * and force scale rows; false does the reverse.
	 */
	public final void setNavigationPanel(final boolean visible) {
		followFocusPanel.setVisible(!visible);
		followZoomPanel.setVisible(!visible);
		forceScalePanel.setVisible(!visible);
		navigationPanel.setVisible(visible);
	}

	/**
	 * numberOfImages is read as a pair: element 0 is the original count and element 1 the
	 * processed count. Any exception is logged, and labels already set before the failing step
	 * keep their new text while the later ones stay stale.
	 */
	public final void setProjectLabels() {
		Integer[] intArrayOutput;

		try {
			intArrayOutput = extension.getObliqueViewInterface()
					.numberOfImages();
			imagesCountLabel.setText(intArrayOutput[0].intValue() + "");
			processedCountLabel.setText(intArrayOutput[1].intValue() + "");
			positionsCountLabel.setText(extension
					.getObliqueViewInterface().numberOfPositions()
					+ "");
			footprintsCountLabel.setText(extension
					.getObliqueViewInterface().numberOfFootprints()
					+ "");
		} catch (Exception e) {
			Message.printError("ControlCenter", e, "Error while set project labels");
		}
	}

	/**
	 * Null clears the DEM status label.
	 */
	public final void setLabelDEM(String labelDEM) {
		if (labelDEM == null) {
			demStatusLabel.setText("");
		} else {
			demStatusLabel.setText(labelDEM);
		}
	}

	public final boolean byImageDirection() {
		return byDirectionRadio.isSelected();
	}

	public final boolean isForceEqualScale() {
		return forceScaleCheckBox.isSelected();
	}

	/**
	 * Re-queries photo projects for direction mode, then resets the camera chain and the footprint
	 * list. DisplayObliques(null) goes through setDisplayObliques, which clears the mode group;
	 * NESW is then marked selected, and because setSelected fires no action event the NESW handler
	 * does not run.
	 */
	private void applyImageDirectionView() {
		DisplayObliques displayObliques;

		extension.getObliqueViewInterface().queryPhotoProjects(
				byImageDirection(), getSelectedCameraNames());
		initCameraModels();
		updateFootprintsModel();

		displayObliques = new DisplayObliques(null);
		setDisplayObliques(displayObliques);
		neswToggle.setSelected(true);

		enabledComponents(true);
		extension.getObliqueViewInterface().repaint(true);
	}

	private void applyCameraView() {
		DisplayObliques displayObliques;

		// The query runs before initCameraModels, so it receives the combo selections as they were
		// before the models are replaced.
		extension.getObliqueViewInterface().queryPhotoProjects(
				byImageDirection(), getSelectedCameraNames());
		initCameraModels();
		updateFootprintsModel();
		// Unlike direction mode, the no-argument DisplayObliques is applied and no mode toggle is
		// reselected.
		displayObliques = new DisplayObliques();

		setDisplayObliques(displayObliques);
		enabledComponents(true);
		extension.getObliqueViewInterface().repaint(true);
	}

	private void updateActiveFunction() {
		String activeFunctionName;

		// Pushes the follow mode derived from the two checkboxes to the view interface; null means
		// neither box is checked.
		activeFunctionName = getActiveFunctionName();
		extension.getObliqueViewInterface().setFunction(
				activeFunctionName);
	}

	public final String getActiveFunctionName() {
		String activeFunction;

		// Focus only gives FollowFocus, zoom only gives FollowZoom, both give FollowFocusAndZoom,
		// and neither gives null.
		if (followFocusCheckBox.isSelected()
				&& !followZoomCheckBox.isSelected()) {
			activeFunction = "FollowFocus";
		} else if (!followFocusCheckBox.isSelected()
				&& followZoomCheckBox.isSelected()) {
			activeFunction = "FollowZoom";
		} else if (followFocusCheckBox.isSelected()
				&& followZoomCheckBox.isSelected()) {
			activeFunction = "FollowFocusAndZoom";
		} else {
			activeFunction = null;
		}

		return activeFunction;
	}

	public final void actionPerformed(final ActionEvent e) {
		ObliqueDataType obliqueDataType;

		// Dispatch uses independent if blocks; a source equals at most one field, so only one
		// block acts per event.
		if (e.getSource() == byDirectionRadio) {
			applyImageDirectionView();
		}

		if (e.getSource() == byCameraRadio) {
			applyCameraView();
		}

		// Each camera combo runs the same sequence: query with the new selections, rebuild the
		// combos after it, size the display to the chained selections, recompute enabled states
		// and repaint. The query reads all four combos before updateCameraModels empties the later
		// ones.
		if (e.getSource() == camera1Combo) {
			extension.getObliqueViewInterface().queryPhotoProjects(
					byImageDirection(), getSelectedCameraNames());
			updateCameraModels(1);
			applyCameraDisplayObliques();

			enabledComponents(true);
			extension.getObliqueViewInterface().repaint(true);
		}

		if (e.getSource() == camera2Combo) {
			extension.getObliqueViewInterface().queryPhotoProjects(
					byImageDirection(), getSelectedCameraNames());
			updateCameraModels(2);
			applyCameraDisplayObliques();

			enabledComponents(true);
			extension.getObliqueViewInterface().repaint(true);
		}

		if (e.getSource() == camera3Combo) {
			extension.getObliqueViewInterface().queryPhotoProjects(
					byImageDirection(), getSelectedCameraNames());
			updateCameraModels(3);
			applyCameraDisplayObliques();

			enabledComponents(true);
			extension.getObliqueViewInterface().repaint(true);
		}

		if (e.getSource() == camera4Combo) {
			extension.getObliqueViewInterface().queryPhotoProjects(
					byImageDirection(), getSelectedCameraNames());
			updateCameraModels(4);
			applyCameraDisplayObliques();

			enabledComponents(true);
			extension.getObliqueViewInterface().repaint(true);
		}

		if (e.getSource() == neswToggle) {
			// NESW passes the codes that the single-direction actions pair with N, W, E and S, in
			// that order (1, 3, 4, 2); the popup toggle is deselected so only one kind of mode is
			// shown as active.
			DisplayObliques displayObliques = new DisplayObliques(1, 3, 4, 2);

			extension.getObliqueViewInterface().changeDisplayObliques(
					displayObliques);
			viewingTypeToggle.setSelected(false);
			extension.repaint(true);
		}

		if (e.getSource() == nsToggle) {
			// N-S passes the north and south codes (1 and 2) with zeros in the other slots; W-E
			// below does the same with the west and east codes (3 and 4).
			DisplayObliques displayObliques = new DisplayObliques(1, 0, 2, 0);
			extension.getObliqueViewInterface().changeDisplayObliques(
					displayObliques);
			viewingTypeToggle.setSelected(false);
			extension.repaint(true);
		}

		if (e.getSource() == weToggle) {
			DisplayObliques displayObliques = new DisplayObliques(3, 0, 4, 0);
			extension.getObliqueViewInterface().changeDisplayObliques(
					displayObliques);
			viewingTypeToggle.setSelected(false);
			extension.repaint(true);
		}

		if (e.getSource() == viewingTypeToggle) {
			// Pressing the popup toggle on reapplies the direction named by its current text; a
			// text matching none of the four labels changes nothing but still repaints.
			if (viewingTypeToggle.isSelected()) {
				String modeText = viewingTypeToggle.getText();
				if (modeText.equals(modeNorthLabel))
					setDisplayObliques(new DisplayObliques(1, 0, 0, 0));
				else if (modeText.equals(modeEastLabel))
					setDisplayObliques(new DisplayObliques(4, 0, 0, 0));
				else if (modeText.equals(modeSouthLabel))
					setDisplayObliques(new DisplayObliques(2, 0, 0, 0));
				else if (modeText.equals(modeWestLabel))
					setDisplayObliques(new DisplayObliques(3, 0, 0, 0));

				extension.repaint(true);
			} else {
				// Pressing it off marks NESW selected and applies DisplayObliques(null) directly,
				// since setSelected fires no action event.
				neswToggle.setSelected(true);

				DisplayObliques displayObliques = new DisplayObliques(null);
				extension.getObliqueViewInterface().changeDisplayObliques(
						displayObliques);
				extension.repaint(true);
			}
		}

		if (e.getSource() == importProjectItem) {
			// Each wizard-backed menu item passes a fixed wizard name to activateWizard.
			extension.activateWizard("ObliqueImportProject");
		}

		if (e.getSource() == closeProjectItem) {
			try {
				// Close checks the viewer manager's project data type first and only informs the
				// user when none is open; errors from closing are logged, not rethrown.
				obliqueDataType = this.extension.getObliqueViewerManager().getProjectDataType();

				if (obliqueDataType == null) {
					Message.print("ControlCenter",
							"No currently opened oblique project ");
					MessageDialog
							.showInfoDialog(
									null,
									Settings
											.getLanguage(
													"oblique.close.project.step.dialog.message",
													"No currently opened oblique project"),
									Settings
											.getLanguage(
													"oblique.close.project.step.dialog.title",
													"Close"));
				} else {
					this.extension.getObliqueViewerManager().closingProject();
				}
			} catch (Exception e1) {
				Message.printError("ControlCenter", e1, "Error while closing project");
			}
		}

		if (e.getSource() == openProjectItem) {
			this.extension.activateWizard("ObliqueOpenProject");
		}

		if (e.getSource() == editProjectItem) {
			this.extension.activateWizard("ObliqueEditProject");
		}

		if (e.getSource() == addProjectItem) {
			this.extension.activateWizard("ObliqueAddProject");
		}

		if (e.getSource() == removeProjectItem) {
			this.extension.activateWizard("ObliqueRemoveProject");
		}

		if (e.getSource() == processImageryItem) {
			this.extension.activateWizard("ObliqueProcessImagery");
		}
		
		if (e.getSource() == followFocusCheckBox) {
			// Either follow checkbox recomputes and pushes the combined follow function.
			updateActiveFunction();
		}

		if (e.getSource() == followZoomCheckBox) {
			updateActiveFunction();
		}

		if (e.getSource() == clearMeasurementButton) {
			// Clear Measurement stops the view interface's measure manager.
			extension.getObliqueViewInterface().getMeasureManager()
					.stop();
		}

		if (e.getSource() == footprintsCombo) {
			// Picking a footprint choice only repaints with false.
			extension.repaint(false);
		}

		if (e.getSource() == forceScaleCheckBox) {
			// Toggling force scale, in either direction, also opens the photo adjustment dialog
			// when a project is open, PhotoAdjustmentPanel.canOpen accepts its directory and
			// StandardValidation.isInhouse returns true. The first time builds the panel; later
			// toggles only show its existing dialog again.
			obliqueDataType = this.extension.getProjectDataType();
			if (obliqueDataType != null) {
				Project project = obliqueDataType.getProject();
				if (PhotoAdjustmentPanel.canOpen(project
						.getProjectDirectory())) {
					if (StandardValidation.isInhouse()) {
						try {
							if (photoAdjustmentPanel == null) {
								photoAdjustmentPanel = new PhotoAdjustmentPanel(
										new PhotoAdjustmentContextMM(extension));

								photoAdjustmentPanel.showInDialog()
										.setVisible(true);
							} else {
								photoAdjustmentPanel.getDialog().setVisible(
										true);
							}
						} catch (Exception e1) {
							Message.printError("ControlCenter", e1,
									"Error while creating adjustment panel");
						}
					}
				}
			}
		}
	}

	public final void stateChanged(final ChangeEvent e) {
		// Only the transparency slider is registered as a change source; each change, including
		// every step of a drag, repaints.
		if (transparencySlider == e.getSource()) {
			extension.repaint(false);
		}
	}

	public final boolean isFollowFocus() {
		return followFocusCheckBox.isSelected();

	}

	public final boolean isFollowZoom() {
		return followZoomCheckBox.isSelected();
	}

	public final boolean continuousPanning() {
		return continuousPanningCheckBox.isSelected();
	}

	public final void colorChanged(final OColorButton ocb, final Color color) {
		String value;

		// Routes the new color by footprint choice: all images sets the same color in all four
		// slots, current images uses the separate current-viewing setter, and each direction fills
		// only its own slot. The calls put north in slot 1, south in slot 2, east in slot 3 and
		// west in slot 4. A camera choice passes the camera name with the event's color; the
		// placeholder yields null and only repaints.
		if (ocb == footprintColorButton) {
			value = getFootprintsViewingObliques();
			if (value != null) {
				if (value.equals(CHOICE_IMAGES_ALL)) {
					Color color4 = footprintColorButton.getColor();
					extension.setSettingsManager(color4, color4, color4, color4);
				} else if (value.equals(CHOICE_IMAGES_CURRENT)) {
					Color color4 = footprintColorButton.getColor();
					extension.setColorFootprintsWhenCurrentViewingObliques(color4);
				} else if (value.equals(CHOICE_FOOTPRINTS_NORTH)) {
					Color colorNorthViewing = footprintColorButton.getColor();
					extension.setSettingsManager(colorNorthViewing, null, null, null);
				} else if (value.equals(CHOICE_FOOTPRINTS_EAST)) {
					Color colorEastViewing = footprintColorButton.getColor();
					extension.setSettingsManager(null, null, colorEastViewing, null);
				} else if (value.equals(CHOICE_FOOTPRINTS_WEST)) {
					Color colorWestViewing = footprintColorButton.getColor();
					extension.setSettingsManager(null, null, null, colorWestViewing);
				} else if (value.equals(CHOICE_FOOTPRINTS_SOUTH)) {
					Color colorSouthViewing = footprintColorButton.getColor();
					extension.setSettingsManager(null, colorSouthViewing, null, null);
				} else {
					if (value.equals(CHOICE_FOOTPRINTS_DEFAULT)) {
					} else {
						extension.setSettingsManager(value, color);
					}
				}
			}

			extension.repaint(false);
		}
	}

	public final void setProject(final boolean isProjectOpen) {
		DEMDataType dtmDataType;
		Project project;
		String projectName;

		// On open, both follow boxes are checked and the function is pushed explicitly, since
		// setSelected fires no action event. The project name is then shown and touched in recent
		// items, the DEM label reflects whether the data type has a DTM, and the counts are
		// loaded.
		if (isProjectOpen) {
			followFocusCheckBox.setSelected(true);
			followZoomCheckBox.setSelected(true);
			updateActiveFunction();

			project = extension.getObliqueViewerManager().getProject();
			if (project != null) {
				projectName = project.getDeclaration().getName();
				recentItems.touchItem(projectName);
				projectNameField.setText(projectName);

				// The DEM status needs a project data type; without one, or without a project, the
				// label is cleared.
				if (extension.getProjectDataType() != null) {
					dtmDataType = extension.getProjectDataType()
							.getDtmDataType();
					if (dtmDataType != null) {
						setLabelDEM(Settings.getLanguage(
								"oblique.label.dem.exists", "exists"));
					} else {
						setLabelDEM(Settings.getLanguage(
								"oblique.label.dem.not.exists", "doesn't exists"));
					}
				} else {
					setLabelDEM(null);
				}
			} else {
				setLabelDEM(null);
			}

			setProjectLabels();
		} else {
			// On close, the follow boxes, the project name and every count label are cleared and
			// the follow function is pushed as null.
			followFocusCheckBox.setSelected(false);
			followZoomCheckBox.setSelected(false);
			updateActiveFunction();

			projectNameField.setText("");
			imagesCountLabel.setText("");
			processedCountLabel.setText("");
			positionsCountLabel.setText("");
			footprintsCountLabel.setText("");

			setLabelDEM(null);
		}

		// Re-applying the current mode rebuilds the camera combos and footprint list for the
		// opened or closed project; its enabledComponents(true) is then overridden by the final
		// call with the open flag.
		if (byImageDirection()) {
			applyImageDirectionView();
		} else {
			applyCameraView();
		}

		enabledComponents(isProjectOpen);
	}

	public final String getFootprintsViewingObliques() {
		String value;
		ItemHolder holder;
		Object obj;
		String cameraName;

		// Returns the selected choice string, the camera name for a camera entry, or null for no
		// selection or the "No footprints" entry.
		holder = (ItemHolder) footprintsCombo.getSelectedItem();
		if (holder == null) {
			return null;
		}

		obj = holder.getObject();
		if (obj == null) {
			return null;
		}

		if (obj instanceof String) {
			value = (String) obj;
			return value;
		}

		if (obj instanceof CameraObject) {
			CameraObject cameraObject = (CameraObject) obj;
			cameraName = cameraObject.getName();
			return cameraName;
		}

		return null;
	}

	public final float getTransparencyFootprints() {
		int value;
		float percentage;

		// Inverts the slider value into a 0 to 1 fraction: 80 gives 100 - 80 = 20, then 0.2; 0
		// gives 1.0 and 100 gives 0.0.
		value = transparencySlider.getValue();
		value = 100 - value;
		value = Math.abs(value);
		percentage = (float) value / 100f;

		return percentage;
	}

	/**
	 * Resolves a recent name by asking the extension server for the login's project list and
	 * taking the first declaration whose name matches exactly. A match is opened through
	 * OpenProject.setProject and, if that returns a project, an open log entry with the user login
	 * name is written into its directory. No match removes the name from recent items and informs
	 * the user; any exception, including a failed server call, is only logged.
	 */
	@Override
	public final void recentItemSelected(RecentItemsManager rim, String value) {
		I_Service extensionServer;
		ListProjectsReply plb;
		ProjectDeclaration[] projectDeclarations;
		ProjectDeclaration projectDeclaration;
		ProjectDeclaration projectDeclarationToLoad;
		String userLoginName;
		String loginId;
		Project project;

		if (rim == recentItems) {
			try {
				projectDeclarationToLoad = null;
				extensionServer = extension.getExtensionServer();
				// The project list is requested for the application's current server login id.
				loginId = extension.getApplication().getServerLogin().getLoginId();
				plb = (ListProjectsReply) extensionServer
						.process(new ListProjectsRequest(loginId));
				projectDeclarations = plb.getProjectDeclarations();

				for (int i = 0; i < projectDeclarations.length; i++) {
					projectDeclaration = projectDeclarations[i];
					if (value.equals(projectDeclaration.getName())) {
						projectDeclarationToLoad = projectDeclaration;
						break;
					}
				}

				if (projectDeclarationToLoad != null) {
					project = OpenProject.setProject(extension,
							projectDeclarationToLoad, true);
					if (project != null) {
						userLoginName = extension.getApplication()
								.getUserLoginName();
						MappingUtil.writeOpenLogObject(
								project.getProjectDirectory(), userLoginName);
					}

				} else {
					Message.printError("ControlCenter", "Oblique project '" + value
							+ "' not found in '" + projectDeclarations.length
							+ "' projects");

					// Project not found on the server: remove it from the recent items
					recentItems.removeItem(value);

					MessageDialog
							.showInfoDialog(
									null,
									Settings
											.getLanguage(
													"oblique.open.recent.project.dialog.message",
													"Can't open this recent project!"),
									Settings
											.getLanguage(
													"oblique.open.recent.project.dialog.title",
													"Open recent"));
				}
			} catch (Exception e) {
				Message.printError("ControlCenter", e,
						"Error while open recent project");
			}
		}
	}

	/**
	 * Changes to the recent list need no handling here; the Recent popup was registered with the
	 * manager in the constructor.
	 */
	@Override
	public final void recentItemsChanged(final RecentItemsManager rim) {

	}

	public final void removeRecentItem(final String itemName) {
		// Null names are ignored; any other name is removed from the recent list.
		if (itemName == null) {
			return;
		}
		recentItems.removeItem(itemName);
	}

	private void setDisplayObliques(final DisplayObliques displayObliques) {
		// Clears all three mode toggles and the group before applying, so a caller that wants a
		// toggle shown as active must select it afterwards, as applyImageDirectionView does with
		// NESW.
		neswToggle.setSelected(false);
		nsToggle.setSelected(false);
		weToggle.setSelected(false);

		modeButtonGroup.clearSelection();

		extension.getObliqueViewInterface().changeDisplayObliques(
				displayObliques);
	}

	/**
	 * Shows as many obliques as there are consecutively selected cameras.
	 */
	private void applyCameraDisplayObliques() {
		// Counts selections only while they run consecutively from combo 1: cameras in combos 1
		// and 2 but not 3 give setTwoCameras whatever combo 4 holds, and no camera in combo 1
		// leaves the default DisplayObliques. Mode toggles are cleared first because a camera
		// display replaces any direction mode.
		String cameraName1;
		String cameraName2;
		String cameraName3;
		String cameraName4;
		DisplayObliques displayObliques;

		neswToggle.setSelected(false);
		nsToggle.setSelected(false);
		weToggle.setSelected(false);

		modeButtonGroup.clearSelection();

		displayObliques = new DisplayObliques();

		cameraName1 = getSelectedCameraName(camera1Combo);
		if (cameraName1 != null) {
			cameraName2 = getSelectedCameraName(camera2Combo);
			if (cameraName2 == null) {
				displayObliques.setOneCamera();
			} else {
				cameraName3 = getSelectedCameraName(camera3Combo);
				if (cameraName3 == null) {
					displayObliques.setTwoCameras();
				} else {
					cameraName4 = getSelectedCameraName(camera4Combo);
					if (cameraName4 == null) {
						displayObliques.setThreeCameras();
					} else {
						displayObliques.setFourCameras();
					}
				}
			}
		}

		extension.getObliqueViewInterface().changeDisplayObliques(
				displayObliques);
	}

	public final void actionPerformed(final ToolAction action) {
		// Picking a direction from the popup relabels and selects the popup toggle so a later
		// press reapplies it, then shows only that direction; setDisplayObliques clears the three
		// mode toggles. Unlike the toggle handler, this path does not call extension.repaint.
		if (action == northAction) {
			viewingTypeToggle.setText(northAction.getLabel());
			viewingTypeToggle.setSelected(true);
			setDisplayObliques(new DisplayObliques(1, 0, 0, 0));
		}

		if (action == eastAction) {
			viewingTypeToggle.setText(eastAction.getLabel());
			viewingTypeToggle.setSelected(true);
			setDisplayObliques(new DisplayObliques(4, 0, 0, 0));
		}

		if (action == southAction) {
			viewingTypeToggle.setText(southAction.getLabel());
			viewingTypeToggle.setSelected(true);
			setDisplayObliques(new DisplayObliques(2, 0, 0, 0));
		}

		if (action == westAction) {
			viewingTypeToggle.setText(westAction.getLabel());
			viewingTypeToggle.setSelected(true);
			setDisplayObliques(new DisplayObliques(3, 0, 0, 0));
		}
	}
}
