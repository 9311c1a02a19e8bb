package com.torvibex.app.ext.cross_sections.viewers;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.SectionTab;
import com.torvibex.app.ext.cross_sections.tab.models.HeightPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The eastViewer panel draws the profile of a {@link Section}. It
 * calls a {@link HeightPanel} object, which transforms the heights of the section.
 */
public class EastViewer extends JPanel {

	// Global variables from SectionTab
	private SectionTab sectionTab;
	private ControlPanel controlPanel;

	// The current selected section
	private Section section;
	

	// Here are the informations to write the profile. Profiles are given by HeightPanels
	// which have the informations to build profiles
	private HeightPanel heightPanel;

	/**
	 * Creates the EastViewer.
	 * @param sectionTab
	 */
	public EastViewer(SectionTab sectionTab) {
		this.sectionTab = sectionTab;
		// The control panel is read once, so sectionTab must already hold it when this viewer is
		// built.
		this.controlPanel = this.sectionTab.getControlPanel();

	}
	
	/**
	 * Sets the selected section.
	 * @param section
	 */
	public void setSection(Section section) {
		this.section = section;
	}
	
	/**
	 * Sets the {@link HeightPanel} which manages the heights of the profile.
	 * @param heightPanel
	 */
	public void setHeightPanel(HeightPanel heightPanel) {
		this.heightPanel = heightPanel;
	}

	 @Override
	 protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		// The super call clears the panel first, so the early return below still leaves a blank
		// panel.
		super.paintComponent(g);
			
		// No painting if DataType is null
        SectionsDataType dataType = controlPanel.getDataType();
		if (dataType == null)
            return;

		// Painting of the background color
        int globalHeight = (int) this.getSize().getHeight();  // Height of the panel
		int globalWidth = (int) this.getSize().getWidth(); // Width of the panel

		// The background depends on the section; its darkness selects the contrast colors that
		// heightPanel draws with.
		Color background = controlPanel.getBackgroundColor(section);
		g2d.setColor(background);
		
		g2d.fillRect(0, 0, globalWidth, globalHeight);
		
		boolean backgroundIsDark = SectionTab.darkBackground(background);
		// The background is painted even when no heightPanel has been set.
		if (heightPanel != null) {
			heightPanel.draw(g2d, section, globalHeight, globalWidth,backgroundIsDark);
		}

	}



}
