/*
 * Holds the catalog's display preferences, which other code reads through boolean getters: a
 * three-way coloring choice, a trajectory toggle, and checkboxes for name labels and selection
 * only. setPanel enables or disables controls to suit the tab and table type the control center
 * reports, but never changes a selection. selectRadioButtons then forces unique coloring on the
 * reference side. Coloring changes repaint the selected tab's tables and the map canvas. The
 * trajectory toggle passes visibility to the control center for the selected tab's catalog type.
 */
package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.CatalogExtension;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CatalogPreferencesPanel implements ActionListener, MouseListener
{
	private CatalogExtension extension;
	private JPanel mainPanel;

	private JPanel settingsPanel;

	private JRadioButton uniqueColoringRadio;
	private JRadioButton highlightOrfantRunsRadio;
	private JRadioButton coloredByStatusRadio;

	/**
	 * The checkbox has no text of its own. The separate label below gets a mouse listener so that
	 * clicking it toggles the box too.
	 */
	private JCheckBox showTrajectoryCheckBox;
	private JLabel showTrajectoryLabel;

	private JCheckBox showNameLabelsCheckBox;
	private JCheckBox showSelectionOnlyCheckBox;

	public CatalogPreferencesPanel(CatalogExtension extension)
	{
		this.extension = extension;

		// Create the GUI objects
		uniqueColoringRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.unique_coloring", "Use unique coloring"));
		uniqueColoringRadio.addActionListener(this);
		// Unique coloring is the default, and it is also the choice selectRadioButtons restores.
		uniqueColoringRadio.setSelected(true);

		highlightOrfantRunsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.highlight_runs", "Highlight orfant Mapping Resources"));
		highlightOrfantRunsRadio.addActionListener(this);

		coloredByStatusRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.colored_by_status", "Colored by status"));
		coloredByStatusRadio.addActionListener(this);

		showTrajectoryCheckBox = OrbitComponents.createCheckBox();
		showTrajectoryCheckBox.addActionListener(this);

		showTrajectoryLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.overview.checkbox.show_trajectory", "Show trajectory"));
		showTrajectoryLabel.addMouseListener(this);

		JPanel trajectoryPanel = OrbitComponents.createPanel(new HorizontalLayout());
		trajectoryPanel.add(showTrajectoryCheckBox, HorizontalLayout.place(0));
		trajectoryPanel.add(showTrajectoryLabel, HorizontalLayout.place(5));

		showNameLabelsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("catalog.panel.overview.checkbox.show_name_labels", "Show Name labels"));
		showNameLabelsCheckBox.addActionListener(this);

		showSelectionOnlyCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("catalog.panel.overview.checkbox.show_selection_only", "Show selection only"));
		showSelectionOnlyCheckBox.addActionListener(this);

		// One group makes the three coloring modes exclusive, while the checkboxes stay
		// independent.
		ButtonGroup coloredGroup = new ButtonGroup();
		coloredGroup.add(uniqueColoringRadio);
		coloredGroup.add(highlightOrfantRunsRadio);
		coloredGroup.add(coloredByStatusRadio);

		JPanel colorizePanel = OrbitComponents.createPanel(new VerticalLayout());
		colorizePanel.add(uniqueColoringRadio, VerticalLayout.place(0));
		colorizePanel.add(highlightOrfantRunsRadio, VerticalLayout.place(0));
		colorizePanel.add(coloredByStatusRadio, VerticalLayout.place(0));
		colorizePanel.add(trajectoryPanel, VerticalLayout.place(15));
		colorizePanel.add(showNameLabelsCheckBox, VerticalLayout.place(5));
		colorizePanel.add(showSelectionOnlyCheckBox, VerticalLayout.place(5));

		settingsPanel = OrbitComponents.createPanel(new VerticalLayout());
		settingsPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.settings","Settings")));
		settingsPanel.add(colorizePanel, VerticalLayout.place(0, true));

		// Create the main panel
		mainPanel = OrbitComponents.createPanel(new VerticalLayout());
		mainPanel.add(settingsPanel, VerticalLayout.place(0, true));
	}

	/**
	 * returns the main panel
	 */
	public JComponent getComponent()
	{
		return mainPanel;
	}

	/**
	 * Set the Panel with the current catalog tab
	 */
	public void setPanel()
	{
		CatalogTab catalogTab = extension.getControlCenter().getSelectedCatalogTab();
		// With no active tab every control is disabled, though each keeps its current selection.
		if (catalogTab == null)
		{
			uniqueColoringRadio.setEnabled(false);
			highlightOrfantRunsRadio.setEnabled(false);
			coloredByStatusRadio.setEnabled(false);
			showTrajectoryCheckBox.setEnabled(false);
			showTrajectoryLabel.setEnabled(false);
			showNameLabelsCheckBox.setEnabled(false);
			showSelectionOnlyCheckBox.setEnabled(false);
			return;
		}

		String catalogType = catalogTab.getCatalogType();
		// Reference resources offer only unique coloring, name labels and selection only.
		// Trajectory and the two other coloring modes are disabled.
		if (catalogType.equals("catalog_resources"))
		{
			uniqueColoringRadio.setEnabled(true);
			highlightOrfantRunsRadio.setEnabled(false);
			coloredByStatusRadio.setEnabled(false);
			showTrajectoryCheckBox.setEnabled(false);
			showTrajectoryLabel.setEnabled(false);
			showNameLabelsCheckBox.setEnabled(true);
			showSelectionOnlyCheckBox.setEnabled(true);
			return;
		}

		// If hasTrajectories throws, the error is logged and the trajectory controls keep their
		// previous enabled state. The remaining controls are still updated.
		try
		{
			if (extension.getControlCenter().hasTrajectories(catalogType))
			{
				showTrajectoryCheckBox.setEnabled(true);
				showTrajectoryLabel.setEnabled(true);
			}
			else
			{
				showTrajectoryCheckBox.setEnabled(false);
				showTrajectoryLabel.setEnabled(false);
			}
		}
		catch (Exception exception)
		{
			Message.printError("CatalogPreferencesPanel", exception, "Error while check trajectories");
		}

		showNameLabelsCheckBox.setEnabled(true);
		showSelectionOnlyCheckBox.setEnabled(true);
		uniqueColoringRadio.setEnabled(true);

		// Highlight and status coloring are enabled only for the run table type. A null table type
		// counts as not run.
		String tableType = extension.getControlCenter().getTableType();
		if ((tableType != null) && (tableType.equals("table_type_run")))
		{
			highlightOrfantRunsRadio.setEnabled(true);
			coloredByStatusRadio.setEnabled(true);
		}
		else
		{
			highlightOrfantRunsRadio.setEnabled(false);
			coloredByStatusRadio.setEnabled(false);
		}
	}

	/**
	 * Returns true if highlight the orfant runs
	 */
	public boolean isHighlightOrfantRuns()
	{
		return highlightOrfantRunsRadio.isSelected();
	}

	/**
	 * Returns true if use unique coloring for mapping resources
	 */
	public boolean useUniqueColoring()
	{
		return uniqueColoringRadio.isSelected();
	}

	/**
	 * Returns true if used status to determine the mapping resource color
	 */
	public boolean isColoredByStatus()
	{
		return coloredByStatusRadio.isSelected();
	}

	/**
	 * Returns true if show name labels
	 */
	public boolean showNameLabels()
	{
		return showNameLabelsCheckBox.isSelected();
	}

	/**
	 * Returns true if only the selection must be displayed
	 */
	public boolean showSelectionOnly()
	{
		return showSelectionOnlyCheckBox.isSelected();
	}

	/**
	 * Set the radio buttons
	 */
	public void selectRadioButtons()
	{
		String resourceType = extension.getControlCenter().getSelectedResourceType();
		if (resourceType.equals("resource_reference"))
		{
			// Only the reference side is corrected. There the other two radios are disabled by
			// setPanel, yet they can still be selected from earlier mapping use.
			if (!uniqueColoringRadio.isSelected())
			{
				uniqueColoringRadio.setSelected(true);
			}
		}

	}

	/**
	 * Show/hide trajectory
	 * 
	 * @param visible
	 */
	private void setTrajectoryVisible(Boolean visible)
	{
		try
		{
			// With no active tab nothing is toggled, but the canvas is still repainted. An
			// exception from either call is logged rather than passed on.
			CatalogTab catalogTab = extension.getControlCenter().getSelectedCatalogTab();
			if (catalogTab != null)
			{
				extension.getControlCenter().visibleTrajectory(catalogTab.getCatalogType(), visible);
			}

			// Repaint the views
			extension.getControlCenter().repaintMapcanvas();
		}
		catch (Exception exception)
		{
			Message.printError("CatalogPreferencesPanel", exception, "Error while show trajectory");
		}
	}

	/**
	 * Returns the check box show trajectory
	 * 
	 * @return JCheckBox
	 */
	public JCheckBox getCheckBoxShowTrajectory()
	{
		return showTrajectoryCheckBox;
	}

	/**
	 * Select the check box show trajectory
	 * 
	 * @param selected
	 */
	public void selectCheckBoxShowTrajectory(boolean selected)
	{
		showTrajectoryCheckBox.setSelected(selected);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == uniqueColoringRadio)
		{
			CatalogTab catalogTab = extension.getControlCenter().getSelectedCatalogTab();
			if (catalogTab != null)
			{
				// Each coloring radio refreshes the selected tab's tables and the map canvas, so
				// both redraw with the new mode.
				catalogTab.repaintTables();
			}

			// Repaint the views
			extension.getControlCenter().repaintMapcanvas();
		}
		else if (e.getSource() == highlightOrfantRunsRadio)
		{
			CatalogTab catalogTab = extension.getControlCenter().getSelectedCatalogTab();
			if (catalogTab != null)
			{
				catalogTab.repaintTables();
			}

			// Repaint the views
			extension.getControlCenter().repaintMapcanvas();
		}
		else if (e.getSource() == coloredByStatusRadio)
		{
			CatalogTab catalogTab = extension.getControlCenter().getSelectedCatalogTab();
			if (catalogTab != null)
			{
				catalogTab.repaintTables();
			}

			// Repaint the views
			extension.getControlCenter().repaintMapcanvas();
		}
		else if (e.getSource() == showNameLabelsCheckBox)
		{
			// Name labels and selection-only need just a canvas repaint here.
			extension.getControlCenter().repaintMapcanvas();
		}
		else if (e.getSource() == showSelectionOnlyCheckBox)
		{
			extension.getControlCenter().repaintMapcanvas();
		}
		else if (e.getSource() == showTrajectoryCheckBox)
		{
			setTrajectoryVisible(null);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (showTrajectoryLabel == e.getSource())
		{
			// A disabled label ignores clicks, matching its disabled checkbox.
			if (!showTrajectoryLabel.isEnabled())
			{
				return;
			}

			// setSelected fires no ActionEvent, so the new state is applied directly here instead
			// of through actionPerformed.
			boolean selected = !showTrajectoryCheckBox.isSelected();
			selectCheckBoxShowTrajectory(selected);
			setTrajectoryVisible(selected);
		}
	}

	/**
	 * The remaining MouseListener callbacks need no handling.
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

}
