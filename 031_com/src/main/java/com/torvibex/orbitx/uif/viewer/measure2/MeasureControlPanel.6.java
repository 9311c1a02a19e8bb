package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.system.CRSDescription;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.search.SearchOption;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

/**
 * Single listener object for every widget and event source it creates; the buttons, labels, slider
 * and combo boxes all report back to this instance's handler methods.
 */
public final class MeasureControlPanel implements DataSetList.Listener, MeasurePanelListener, Hover3DPreferences.ChangeListener, Hover3DPreferences.ChangeListener2, 
ToolAction.Listener, ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener, 
WindowListener, ChangeListener
{
	private UIFDesktop desktop;
	private MeasureManager measureManager;
	private I_OrbitClient orbitClient;
	private boolean linearReferenceEnabled;
	private boolean busy;

	private JPanel progressPanel;
	private ToolProgressBar progressBar;
	private JButton cancelButton;
	private JButton stopButton;

	private ToolAction clearAction;
	private ToolAction activateAction;

	private JLabel infoLabel;
	private ONumericTextField clipBoxField;
	private JPanel clipControlPanel;
	private JComboBox<ItemHolder> crsComboBox;

	private JComboBox<ItemHolder> dataSetComboBox;
	private JPanel linearReferencePanel2;
	private JLabel clipLabel;
	private JSlider clipSlider;
	private JLabel clipValueLabel;
	private JButton clipDownButton;
	private JButton clipUpButton;

	private JPanel contentPanel;
	private JPanel measurePanel;
	private JPanel exportPanel;
	private JPanel buttonsPanel;
	private JPanel objectsPanel;
	private JPanel linearReferencePanel;
	private JPanel debugPanel;
	private JPanel actionPanel;
	private JPanel measurementsSidebarPanel;

	private JPanel pointTablePanel;
	private JPanel pointExtraTablePanel;
	private JPanel distanceTablePanel;
	private JPanel distanceExtraTablePanel;
	private JPanel lineTablePanel;
	private JPanel lineExtraTablePanel;
	private JPanel catenaryTablePanel;
	private JPanel catenaryExtraTablePanel;
	private JPanel areaTablePanel;
	private JPanel areaExtraTablePanel;
	private JPanel circleTablePanel;
	private JPanel circleExtraTablePanel;
	private JPanel boxTablePanel;
	private JPanel boxExtraTablePanel;

	private JPanel preferencesPanel;
	private JPanel detachPanel;
	private JPanel componentPanel;
	private JPanel descriptionPanel;

	private JTextArea infoText;
	private JTextArea descriptionArea;
	private JTextArea commentArea;

	private JTextArea catenaryDescriptionArea;
	private JTextArea areaTextArea;
	private JTextArea areaDescriptionArea;
	private JTextArea boxTextArea;
	private JTextArea boxDescriptionArea;

	private JPanel recentPanel;
	private JLabel firstToggleLabel;
	private JLabel recentLabel;
	private JLabel lineLabel;
	private JLabel catenaryLabel;
	private JLabel boxLabel;
	private JLabel circleLabel;

	private JLabel areaArrowLabel;
	private JLabel areaLabel;
	private JLabel distanceLabel;
	private JLabel firstToggleLabelAlt;
	private JLabel boxArrowLabel;
	private JLabel catenaryArrowLabel;
	private JLabel circleArrowLabel;
	private JLabel distanceArrowLabel;

	private JLabel lineArrowLabel;

	private JPanel pointRowPanel;
	private JPanel distanceRowPanel;
	private JPanel lineRowPanel;
	private JPanel catenaryRowPanel;
	private JPanel areaRowPanel;
	private JPanel circleRowPanel;
	private JPanel boxRowPanel;

	private JPanel pointToolsPanel;
	private JPanel distanceToolsPanel;
	private JPanel distancePanel;
	private JPanel catenaryToolsPanel;
	private JPanel areaToolsPanel;
	private JPanel areaPanel;
	private JPanel boxToolsPanel;
	private JPanel boxPanel;

	/**
	 * Builds the whole widget tree. desktop, measureManager, orbitClient, linearReferenceEnabled,
	 * clearAction and activateAction must already be set, because they are read here to fill the
	 * combo boxes and create the buttons.
	 */
	private void initComponents() {
		progressBar = new ToolProgressBar();
		cancelButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.button.cancel", "CANCEL"));
		cancelButton.addActionListener(this);
		stopButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.button.stop", "STOP"));
		stopButton.addActionListener(this);

		JPanel p1 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		p1.add(stopButton);
		p1.add(cancelButton);
		// Stop and cancel buttons sit in one centered row above the progress bar.
		JPanel p0 = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		p0.add(p1, VerticalLayout.place(0, true));
		p0.add(progressBar.getComponent(), VerticalLayout.place(0));
		progressPanel = OrbitLookAndFeel.createSideBarPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		progressPanel.add(p0);
		// Hidden until it is made visible elsewhere; it still keeps its place inside the export
		// panel.
		progressPanel.setVisible(false);

		firstToggleLabel = OrbitComponents.createLabel();
		firstToggleLabel.addMouseListener(this);
		distanceArrowLabel = OrbitComponents.createLabel();
		distanceArrowLabel.addMouseListener(this);
		lineArrowLabel = OrbitComponents.createLabel();
		lineArrowLabel.addMouseListener(this);
		catenaryArrowLabel = OrbitComponents.createLabel();
		catenaryArrowLabel.addMouseListener(this);
		areaArrowLabel = OrbitComponents.createLabel();
		areaArrowLabel.addMouseListener(this);
		circleArrowLabel = OrbitComponents.createLabel();
		circleArrowLabel.addMouseListener(this);
		boxArrowLabel = OrbitComponents.createLabel();
		boxArrowLabel.addMouseListener(this);

		recentLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.recent", "Recent functions and results") + " : ");
		firstToggleLabelAlt = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.point", "Point"));
		firstToggleLabelAlt.addMouseListener(this);
		distanceLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.distance", "Distance"));
		distanceLabel.addMouseListener(this);
		lineLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.line", "Line"));
		lineLabel.addMouseListener(this);
		catenaryLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.catenary", "Catenary"));
		catenaryLabel.addMouseListener(this);
		areaLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.area", "Area"));
		areaLabel.addMouseListener(this);
		circleLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.circle", "Circle"));
		circleLabel.addMouseListener(this);
		boxLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.label.box", "Box"));
		boxLabel.addMouseListener(this);

		pointRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		pointRowPanel.add(firstToggleLabel, HorizontalLayout.place(0));
		pointRowPanel.add(firstToggleLabelAlt, HorizontalLayout.place(5));
		distanceRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		distanceRowPanel.add(distanceArrowLabel, HorizontalLayout.place(0));
		distanceRowPanel.add(distanceLabel, HorizontalLayout.place(5));
		lineRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		lineRowPanel.add(lineArrowLabel, HorizontalLayout.place(0));
		lineRowPanel.add(lineLabel, HorizontalLayout.place(5));
		catenaryRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		catenaryRowPanel.add(catenaryArrowLabel, HorizontalLayout.place(0));
		catenaryRowPanel.add(catenaryLabel, HorizontalLayout.place(5));
		areaRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		areaRowPanel.add(areaArrowLabel, HorizontalLayout.place(0));
		areaRowPanel.add(areaLabel, HorizontalLayout.place(5));
		circleRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		circleRowPanel.add(circleArrowLabel, HorizontalLayout.place(0));
		circleRowPanel.add(circleLabel, HorizontalLayout.place(5));
		boxRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
		boxRowPanel.add(boxArrowLabel, HorizontalLayout.place(0));
		boxRowPanel.add(boxLabel, HorizontalLayout.place(5));

		pointToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		distanceToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		distancePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		catenaryToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		areaToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		areaPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		boxToolsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		boxPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));

		// The recent panel's layout is sized by MeasureManager.MAX_RECENT_MEASURE_FUNCTIONS, so it
		// follows that limit if it changes.
		recentPanel = OrbitComponents.createPanel(new TableLayout(MeasureManager.MAX_RECENT_MEASURE_FUNCTIONS, new Insets(2, 2, 2, 2), 2, 2));
		pointTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		pointExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		distanceTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		distanceExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		lineTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		lineExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		catenaryTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		catenaryExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		areaTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		areaExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		circleTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		circleExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		boxTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));
		boxExtraTablePanel = OrbitComponents.createPanel(new TableLayout(9, new Insets(2, 2, 2, 2), 2, 2));

		descriptionPanel = OrbitComponents.createPanel(new BorderLayout());
		infoText = MeasureComponents.getDescriptionArea();
		descriptionArea = MeasureComponents.getDescriptionArea();
		commentArea = MeasureComponents.getDescriptionArea();
		catenaryDescriptionArea = MeasureComponents.getDescriptionArea();
		areaDescriptionArea = MeasureComponents.getDescriptionArea();
		areaTextArea = MeasureComponents.getDescriptionArea();
		boxDescriptionArea = MeasureComponents.getDescriptionArea();
		boxTextArea = MeasureComponents.getDescriptionArea();

		infoLabel = OrbitComponents.createLabel("");

		crsComboBox = OrbitComponents.createComboBox();
		// The box is filled before the listener is attached; adding the first item to an empty
		// JComboBox selects it and fires an item event, which would otherwise reach this panel
		// during construction.
		fillCrsComboBox();
		crsComboBox.addItemListener(this);
		JPanel crsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		crsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.display_crs", "Display CRS") + " : "), HorizontalLayout.place(0));
		crsPanel.add(crsComboBox, HorizontalLayout.place(0));

		dataSetComboBox = OrbitComponents.createComboBox();
		// Filled before the listener is attached for the same reason as the CRS box.
		fillLinearReferenceComboBox();
		dataSetComboBox.addItemListener(this);

		clipLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.clip", "Clip Box"));

		// The slider starts at 0, the middle of its -5 to 5 range.
		clipSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, -5, 5);
		clipSlider.setValue(0);
		clipSlider.addChangeListener(this);
		Components.setPreferredWidth(clipSlider, 90);

		// The initial text matches the slider's starting value of 0.
		clipValueLabel = OrbitComponents.createLabel("0 m");

		clipDownButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, ToolActionFactory.loadIcon("wiz_previous.png"), null);
		clipDownButton.addActionListener(this);
		clipUpButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, ToolActionFactory.loadIcon("wiz_next.png"), null);
		clipUpButton.addActionListener(this);
		clipBoxField = OrbitComponents.createNumericTextField(1.0, 6, 2);

		clipControlPanel = OrbitComponents.createPanel(new HorizontalLayout());
		clipControlPanel.add(clipLabel, HorizontalLayout.place(0));
		clipControlPanel.add(clipSlider, HorizontalLayout.place(0));
		clipControlPanel.add(clipValueLabel, HorizontalLayout.place(2));
		clipControlPanel.add(clipDownButton, HorizontalLayout.place(2));
		clipControlPanel.add(clipBoxField, HorizontalLayout.place(0));
		clipControlPanel.add(clipUpButton, HorizontalLayout.place(0));

		linearReferencePanel2 = OrbitComponents.createPanel(new VerticalLayout());

		// Requires desktop to be set before initComponents runs.
		JPanel panel = getPanelMeasurePreferences(desktop);
		JPanel panel2 = OrbitLookAndFeel.createSideBarPanel();
		panel2.add(panel, VerticalLayout.place(0));
		panel2.add(infoLabel, VerticalLayout.place(2));
		panel2.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.label.measure_2D", "Ground Surface intersection on Map 2D")), VerticalLayout.place(2));
		panel2.add(linearReferencePanel2, VerticalLayout.place(2));

		preferencesPanel = OrbitComponents.createPanel(new VerticalLayout());
		preferencesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.preferences", "Preferences")), VerticalLayout.place(0, true));
		preferencesPanel.add(panel2, VerticalLayout.place(2, true));

		JPanel p = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		p.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.detached", "This panel is detached.")));
		// The detached placeholder offers the clear action, so measurements can still be cleared
		// while the panel is detached.
		p.add(clearAction.createButton(true, true, false));
		detachPanel = OrbitComponents.createPanel(new BorderLayout());
		detachPanel.add(Components.assembleContainer(p, 0.5f, true, 0.5f, true), BorderLayout.CENTER);

		measurePanel = OrbitLookAndFeel.createSideBarPanel();
		measurePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

		exportPanel = OrbitComponents.createPanel(new VerticalLayout());
		exportPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.results", "Results")), VerticalLayout.place(0, true));
		exportPanel.add(progressPanel, VerticalLayout.place(2, true));
		exportPanel.add(measurePanel, VerticalLayout.place(2, true));

		buttonsPanel = OrbitLookAndFeel.createSideBarPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

		objectsPanel = OrbitComponents.createPanel(new VerticalLayout());
		objectsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.objects", "Objects")), VerticalLayout.place(0, true));
		objectsPanel.add(buttonsPanel, VerticalLayout.place(2, true));

		measurementsSidebarPanel = OrbitLookAndFeel.createSideBarPanel();
		linearReferencePanel = OrbitComponents.createPanel(new VerticalLayout());
		linearReferencePanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.measurements", "Measurements")), VerticalLayout.place(0, true));
		linearReferencePanel.add(measurementsSidebarPanel, VerticalLayout.place(2, true));

		debugPanel = OrbitComponents.createPanel(new VerticalLayout());
		debugPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.export", "Export Measurements")), VerticalLayout.place(0, true));
		// Requires measureManager to be set; the export sidebar is built even when it is not added
		// below.
		debugPanel.add(createExportSidebar(measureManager.getFirstExportActions(), measureManager.getSecondExportActions()), VerticalLayout.place(5, true));

		actionPanel = OrbitComponents.createPanel(new VerticalLayout(0, 1.0f));
		// The right inset keeps the action button away from the panel edge.
		actionPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
		// Requires activateAction to be created first; its button appears in the action panel as
		// an image-style button.
		actionPanel.add(activateAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false));

		// Section order here sets the on-screen order: preferences, measurements, results,
		// objects, then the optional export section.
		contentPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		contentPanel.add(preferencesPanel, VerticalLayout.place(0, true));
		contentPanel.add(linearReferencePanel, VerticalLayout.place(5, true));
		contentPanel.add(exportPanel, VerticalLayout.place(5, true));
		contentPanel.add(objectsPanel, VerticalLayout.place(5, true));

		// The export section is only shown when the debug setting is enabled
		boolean b = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
		if (b) {
			contentPanel.add(debugPanel, VerticalLayout.place(5, true));
		}

		JScrollPane scrollPane = OrbitComponents.createScrollPane();
		// Content wider than the viewport is cut off instead of scrolled, so the sections must fit
		// the sidebar width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(contentPanel);
		componentPanel = OrbitComponents.createPanel(new BorderLayout());
		componentPanel.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Fills the display CRS box with a null-valued placeholder first, so no real CRS is selected
	 * initially.
	 */
	private void fillCrsComboBox() {
		try {
			crsComboBox.addItem(new ItemHolder(null, "- Choose -"));
			List<ItemHolder> list = new ArrayList<ItemHolder>();
			ArrayList l = CRSFactory.getAllDescriptions();
			for (int i = 0; i < l.size(); i++) {
				CRSDescription d = (CRSDescription) l.get(i);
				// String concatenation turns the code into text, so a title is never null and the
				// sort below cannot fail on it.
				String s = d.getCode() + "";
				ItemHolder vt = new ItemHolder(s, s);
				list.add(vt);
			}
			// Titles sort as strings, not numbers; for example "10" comes before "9".
			Collections.sort(list, new Comparator<ItemHolder>() {

				@Override
				public int compare(ItemHolder vt1, ItemHolder vt2) {
					return vt1.getTitle().compareTo(vt2.getTitle());
				}
			});
			// CRS entries are added only after the full list is built and sorted. A failure while
			// reading descriptions leaves just the placeholder.
			for (int i = 0; i < list.size(); i++) {
				crsComboBox.addItem(list.get(i));
			}
		} catch (Exception e) {
			Message.printError("MeasureControlPanel", e, "Error while set combobox with display CRS.");
		}
	}

	/**
	 * Clears the box first, so it can be refilled at any time. When linear referencing is disabled
	 * the box stays empty, without even the placeholder.
	 */
	private void fillLinearReferenceComboBox() {
		try {
			dataSetComboBox.removeAllItems();
			if (linearReferenceEnabled) {
				ItemHolder vt = new ItemHolder(null, Settings.getLanguage("core_uif.measure.linear_reference.select", "Select linear reference dataset"));
				dataSetComboBox.addItem(vt);
				ArrayList<String> l = new ArrayList<String>();
				// Configured linear-reference files come first; a file that is not already loaded
				// is opened here, so filling the box can load datasets.
				ArrayList files = SearchOption.getLinearReferenceFiles();
				for (int i = 0; i < files.size(); i++) {
					String s = (String) files.get(i);
					I_DataSet dst = orbitClient.findDataSet(s);
					if (dst == null) {
						dst = orbitClient.openDataSet(s);
					}
					// Only datasets that pass this check are listed or recorded for the duplicate
					// test.
					boolean b = MeasureLinearReference.checkDataSet(dst);
					if (b) {
						String ttl = dst.getUserName();
						if (ttl == null) {
							ttl = dst.getDataSetName();
						}
						vt = new ItemHolder(dst, ttl);
						dataSetComboBox.addItem(vt);
						// Canonical paths are recorded so the same file reached through another
						// relative path or symbolic link is recognized below.
						l.add(new File(dst.getDataSetName()).getCanonicalPath());
					}
				}
				ArrayList<I_DataSet> dsts = new ArrayList<I_DataSet>();
				DataSetList dsl = desktop.getDataSetList();
				for (int i = 0; i < dsl.size(); i++) {
					dsts.add(dsl.get(i).getDataSet());
				}
				// Datasets from the desktop list are added after the configured ones. One already
				// listed from the configured files is skipped with a warning, so the configured
				// entry wins.
				ArrayList lds = measureManager.getLinearReferenceDataSets(dsts);
				for (int i = 0; i < lds.size(); i++) {
					I_DataSet dst = (I_DataSet) lds.get(i);
					int idx = l.indexOf(new File(dst.getDataSetName()).getCanonicalPath());
					if (idx != -1) {
						Message.printWarning("MeasureControlPanel", "Dataset " + dst.getDataSetName() + " already in the list with linear reference datasets!");
					} else {
						String ttl = dst.getUserName();
						if (ttl == null) {
							ttl = dst.getDataSetName();
						}
						vt = new ItemHolder(dst, ttl);
						dataSetComboBox.addItem(vt);
					}
				}

			}
		} catch (Exception e) {
			Message.printError("MeasureControlPanel", e, "Error while set combobox with linear referencing datasets.");
		}
	}

	/**
	 * All six clip controls are enabled or disabled together, depending only on whether a
	 * reference line exists.
	 */
	private void setClipControlsEnabled() {
		if (measureManager.hasReferenceLine()) {			
			clipLabel.setEnabled(true);
			clipSlider.setEnabled(true);
			clipValueLabel.setEnabled(true);
			clipBoxField.setEnabled(true);
			clipDownButton.setEnabled(true);
			clipUpButton.setEnabled(true);
		} else {			
			clipLabel.setEnabled(false);
			clipSlider.setEnabled(false);
			clipValueLabel.setEnabled(false);
			clipBoxField.setEnabled(false);
			clipDownButton.setEnabled(false);
			clipUpButton.setEnabled(false);
		}
	}	

	/**
	 * When the reference line is gone but a linear-reference function is still active, that
	 * measurement is reset and cleared. enabledButtons runs in both cases so button state always
	 * follows the current reference line.
	 */
	private void checkReferenceLine() {
		if (!measureManager.hasReferenceLine() && 
				measureManager.isLinearReferenceMeasureFunction()) {			
			measureManager.reset(false, -1);
			measureManager.clearMeasureControl();
			// Runs after the reset and clear so the info panel shows the emptied state.
			setInfoPanel();
		}
		enabledButtons();
	}
}
