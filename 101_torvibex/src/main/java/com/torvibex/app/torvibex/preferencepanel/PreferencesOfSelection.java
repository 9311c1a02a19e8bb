/*
 * Builds a Swing preferences page for selection highlighting (two colours, a width slider, vertex
 * and direction checkboxes), the dataset selection mode and the object inspector options, and
 * copies these values to and from a UIFPreferenceManager. copyPreferencesToPanel fills the widgets
 * from the manager, and copyPanelToPreferences writes the widget state back. The two colours live
 * in fields because the clickable swatches are plain panels that only display them; a click opens
 * a JColorChooser. Every user edit calls context.panelChanged(), except while updatingPanel is
 * true, which copyPreferencesToPanel sets so that its own programmatic updates are not reported as
 * edits.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OAdvancedSlider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The class is its own listener: the colour swatches use the mouse callbacks, the checkboxes and
 * radio buttons use actionPerformed, and the slider uses stateChanged.
 */
public class PreferencesOfSelection implements ActionListener, ItemListener, MouseListener, ChangeListener {

	private PreferencesPanel preferencesPanel;

	private JPanel highlightColorPanel;
	private JPanel focusColorPanel;

	private OAdvancedSlider highlightWidthSlider;

	private JRadioButton selectSingleDatasetButton;
	private JRadioButton selectAllDatasetsButton;

	private JCheckBox showVerticesBox;
	private JCheckBox showDirectionsBox;
	private JCheckBox allowSimultaneousViewBox;
	private JCheckBox popupOnSelectionBox;
	private JCheckBox displaySystemAttributesBox;

	/**
	 * These are the colours written to the manager; they stay null until copyPreferencesToPanel
	 * runs or the user picks a colour, and the swatch backgrounds only mirror them.
	 */
	private Color selectionHighlight;
	private Color selectionFocus;
	private I_PreferencesContext context;

	/**
	 * This flag is true only for the duration of copyPreferencesToPanel, and every listener
	 * callback checks it before calling context.panelChanged().
	 */
	private boolean updatingPanel;

	public PreferencesOfSelection(I_PreferencesContext context) {
		this.context = context;

		highlightColorPanel = OrbitComponents.createPanel();
		highlightColorPanel.setPreferredSize(new Dimension(60, 20));
		highlightColorPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		highlightColorPanel.setToolTipText(Settings.getLanguage("torvibex.preferences.color.tooltip",
				"Click to edit color"));
		highlightColorPanel.addMouseListener(this);
		focusColorPanel = OrbitComponents.createPanel();
		focusColorPanel.setPreferredSize(new Dimension(60, 20));
		focusColorPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		focusColorPanel.setToolTipText(Settings.getLanguage("torvibex.preferences.color.tooltip",
				"Click to edit color"));
		focusColorPanel.addMouseListener(this);

		highlightWidthSlider = new OAdvancedSlider();
		highlightWidthSlider.setShowLabel(false);
		highlightWidthSlider.setShowBoundaryIcons(false);
		highlightWidthSlider.setSnapToTicks(true);
		// The outer range of 1 to 4 matches the track labels placed at keys 1 and 4 below.
		highlightWidthSlider.setLimits(1.0, 4.0);
		highlightWidthSlider.setInternalLimits(0, 3);
		// This default of 2 shows until copyPreferencesToPanel loads the stored width.
		highlightWidthSlider.setValue(2.0);
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(1, new JLabel(Settings.get("highlightwidth.min", "1")));
		labels.put(4, new JLabel(Settings.get("highlightwidth.max", "4")));
		highlightWidthSlider.setTrackLabels(labels);
		highlightWidthSlider.setTrackTickSpacings(1.0, 0.0);
		Components.setPreferredWidth(highlightWidthSlider.getComponent(), 100);
		highlightWidthSlider.addChangeListener(this);

		showVerticesBox = OrbitComponents.createCheckBox();
		showVerticesBox.addActionListener(this);

		showDirectionsBox = OrbitComponents.createCheckBox();
		showDirectionsBox.addActionListener(this);

		JPanel highlightPanel = OrbitLookAndFeel.createSideBarTitledPanel(
				Settings.getLanguage("torvibex.preferences.colors.title", "Highlight Selection As"), true);
		highlightPanel.setLayout(new TableLayout(2));
		highlightPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.color.label", "Highlight Color: ")));
		highlightPanel.add(highlightColorPanel);
		highlightPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.colorfocus.label",
				"Focus Object Highlight Color")));
		highlightPanel.add(focusColorPanel);
		highlightPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.highlightwidth.label",
				"Highlight Width (pixels) : ")));
		highlightPanel.add(highlightWidthSlider.getComponent());
		highlightPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.show.vertices", "Show Vertices")));
		highlightPanel.add(showVerticesBox);
		highlightPanel.add(new JLabel(Settings.getLanguage("torvibex.preferences.show.directions", "Show Directions")));
		highlightPanel.add(showDirectionsBox);

		JPanel selectionPanel = OrbitLookAndFeel.createSideBarTitledPanel(
				Settings.getLanguage("torvibex.preferences.selectionmode.name", "Object Selection Mode"), true);
		selectSingleDatasetButton = OrbitComponents.createRadioButton(Settings.getLanguage(
				"torvibex.preferences.selectionmodesingle.label", "Selected Dataset"));
		selectSingleDatasetButton.addActionListener(this);
		selectionPanel.add(selectSingleDatasetButton);
		selectAllDatasetsButton = OrbitComponents.createRadioButton(Settings.getLanguage(
				"torvibex.preferences.selectionmodeall.label", "All Visible Datasets"));
		selectAllDatasetsButton.addActionListener(this);
		selectionPanel.add(selectAllDatasetsButton);
		// The group keeps the two modes exclusive, so copyPanelToPreferences only needs to read
		// selectSingleDatasetButton.
		ButtonGroup gp = new ButtonGroup();
		gp.add(selectAllDatasetsButton);
		gp.add(selectSingleDatasetButton);

		allowSimultaneousViewBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"torvibex.preferences.object.inspector.allow.simultaneous.view",
				"Allow simultaneous view of Object Inspector panels"));
		allowSimultaneousViewBox.addActionListener(this);
		popupOnSelectionBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"torvibex.preferences.object.inspector.popup.on.selection", "Popup on Selection"));
		popupOnSelectionBox.addActionListener(this);
		displaySystemAttributesBox = OrbitComponents.createCheckBox(Settings.getLanguage(
				"torvibex.preferences.object.inspector.display.system.attributes", "Display system attributes"));
		displaySystemAttributesBox.addActionListener(this);
		JPanel objectInspectorPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"torvibex.preferences.object.inspector.name", "Object Inspector"), true);
		objectInspectorPanel.add(allowSimultaneousViewBox);
		objectInspectorPanel.add(popupOnSelectionBox);
		objectInspectorPanel.add(displaySystemAttributesBox);

		preferencesPanel = new PreferencesPanel();
		preferencesPanel.add(highlightPanel);
		preferencesPanel.add(selectionPanel);
		preferencesPanel.add(objectInspectorPanel);

	}

	public void copyPanelToPreferences(UIFPreferenceManager pm) {
		pm.setSelectionHighlight(selectionHighlight);
		pm.setSelectionFocus(selectionFocus);
		// The slider holds a double, so it is rounded to the nearest whole pixel; for example, 2.6
		// becomes 3 and 2.4 becomes 2.
		int w = (int) Math.round(highlightWidthSlider.getValue());
		pm.setHighlightWidth(w);
		boolean singleSelection = selectSingleDatasetButton.isSelected();
		pm.setSelectSingleDataSet(singleSelection);
		pm.setShowVertices(showVerticesBox.isSelected());
		pm.setShowDirections(showDirectionsBox.isSelected());

		pm.setSelectionObjectInspectorAllowSimultaneousView(allowSimultaneousViewBox.isSelected());
		pm.setSelectionObjectInspectorPopupOnSelection(popupOnSelectionBox.isSelected());
		pm.setSelectionObjectInspectorDisplaySystemAttributes(displaySystemAttributesBox.isSelected());

	}

	public void copyPreferencesToPanel(UIFPreferenceManager pm) {
		// The flag is raised before any setter runs, so change or item events fired by setValue
		// and setSelected below do not mark the panel as changed.
		updatingPanel = true;
		selectionHighlight = pm.getSelectionHighlight();
		// A Swing panel that is not opaque does not paint its background, so the swatch must be
		// opaque for the colour to show.
		highlightColorPanel.setOpaque(true);
		highlightColorPanel.setBackground(selectionHighlight);
		selectionFocus = pm.getSelectionFocus();
		focusColorPanel.setOpaque(true);
		focusColorPanel.setBackground(selectionFocus);
		highlightWidthSlider.setValue(pm.getHighlightWidth());
		boolean singleSelection = pm.getSelectSingleDataSet();
		selectSingleDatasetButton.setSelected(singleSelection);
		// Both buttons are set explicitly, so the pair always matches the stored boolean.
		selectAllDatasetsButton.setSelected(!singleSelection);
		showVerticesBox.setSelected(pm.getShowVertices());
		showDirectionsBox.setSelected(pm.getShowDirections());

		allowSimultaneousViewBox.setSelected(pm.getSelectionObjectInspectorAllowSimultaneousView());
		popupOnSelectionBox.setSelected(pm.getSelectionObjectInspectorPopupOnSelection());
		displaySystemAttributesBox.setSelected(pm.getSelectionObjectInspectorDisplaySystemAttributes());

		updatingPanel = false;
	}

	public JComponent getComponent() {
		return preferencesPanel.getComponent();
	}

	/**
	 * Only the two colour swatches register this listener, so any click that is not on
	 * focusColorPanel is handled as a click on the highlight swatch. showDialog starts from the
	 * current colour and returns null on cancel, which leaves the field, the swatch and the change
	 * state untouched.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == focusColorPanel) {
			Color c = JColorChooser.showDialog(preferencesPanel.getComponent(),
					Settings.getLanguage("preferences.choosefocuscolor.title", "Choose Focus Object Highlight Color"),
					selectionFocus);
			if (c != null) {
				selectionFocus = c;
				focusColorPanel.setBackground(selectionFocus);
				// The panel is reported as changed only after a colour has actually been chosen.
				if (!updatingPanel) {
					context.panelChanged();
				}

			}
		} else {
			Color c = JColorChooser.showDialog(preferencesPanel.getComponent(),
					Settings.getLanguage("preferences.choosehighlightcolor.title", "Choose Highlight Color"),
					selectionHighlight);
			if (c != null) {
				selectionHighlight = c;
				highlightColorPanel.setBackground(selectionHighlight);
				if (!updatingPanel) {
					context.panelChanged();
				}

			}
		}

	}

	/**
	 * The remaining mouse callbacks are required by MouseListener; only clicks matter here.
	 */
	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void itemStateChanged(ItemEvent e) {
		if (!updatingPanel) {
			context.panelChanged();
		}
	}

	/**
	 * Any checkbox or radio button on the page lands here, and each one is reported the same way
	 * because the values are read later in copyPanelToPreferences.
	 */
	public void actionPerformed(ActionEvent e) {
		if (!updatingPanel) {
			context.panelChanged();
		}
	}

	/**
	 * Slider movement is reported as a change; the new width is read only when
	 * copyPanelToPreferences rounds it.
	 */
	public void stateChanged(ChangeEvent e) {
		if (!updatingPanel) {
			context.panelChanged();
		}
	}
}
