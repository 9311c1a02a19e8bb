/*
 * Builds a Swing block with a clickable toggle icon and a bold title above a body holding a
 * one-line summary and a read-only text area. Callers place getComponent() in their layout and
 * feed text through setText or clear; both store the strings and call refresh, which rewrites the
 * body according to the expanded flag. A click on the toggle label flips the flag, swaps the icon
 * and refreshes, so the stored texts survive collapsing and reappear on reopening. While collapsed
 * the details stay blank and the summary shows a placeholder only if a summary was set.
 */
package com.torvibex.app.ext.catalog.component;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public final class CollapsiblePanel implements MouseListener
{
	private JPanel rootPanel;
	private JLabel titleLabel;
	private JLabel toggleLabel;
	private JLabel summaryLabel;
	private JTextArea detailsArea;
	private JPanel bodyPanel;
	
	private String summaryText;
	private String detailsText;
	
	/**
	 * Set from isOpen in the constructor and flipped only by clicks on the toggle; it decides both
	 * the toggle icon and which text refresh shows.
	 */
	private boolean expanded;
	
	public CollapsiblePanel(String title, boolean isOpen)
	{
		this.expanded = isOpen;
		
		titleLabel = OrbitComponents.createLabel(title);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 11));
		
		// The initial icon follows the initial state; mouseClicked later swaps between the same
		// two images.
		if(!expanded)
			toggleLabel = OrbitComponents.createLabel(loadIcon("content_close.png"));
		else
			toggleLabel = OrbitComponents.createLabel(loadIcon("content_open.png"));
		
		// Only the toggle label gets this listener, so clicks on the title or body do not expand
		// or collapse.
		toggleLabel.addMouseListener(this);
		
		JPanel titlePanel = OrbitComponents.createPanel(new HorizontalLayout());
		titlePanel.add(toggleLabel, HorizontalLayout.place(0));
		titlePanel.add(titleLabel, HorizontalLayout.place(2));
		
		summaryLabel = CatalogUtil.createLabel("");
		
		detailsArea = CatalogUtil.createTextArea();
		detailsArea.setEditable(false);
		
		bodyPanel = OrbitLookAndFeel.createSideBarPanel();
		bodyPanel.setLayout(new VerticalLayout());
		bodyPanel.add(summaryLabel, VerticalLayout.place(0, true));
		bodyPanel.add(detailsArea, VerticalLayout.place(0, true));
		
		rootPanel = OrbitComponents.createPanel(new VerticalLayout());
		rootPanel.add(titlePanel, VerticalLayout.place(0, true, true));
		rootPanel.add(bodyPanel, VerticalLayout.place(2, true, true));
	}
	
	private static ImageIcon loadIcon(String iconName)
	{
		Image image = Resources.getImage(iconName);
		ImageIcon icon = new ImageIcon(image);
		return icon;
	}

	// -----------------------------------------------
	// Component Implementation
	// -----------------------------------------------
	
	public final JPanel getComponent()
	{
		return rootPanel;
	}
	
	// -----------------------------------------------
	// Management
	// -----------------------------------------------

	public final void clear()
	{
		summaryText = null;
		detailsText = null;
		refresh();
	}
	
	public final void setText(String summary, String details)
	{		
		summaryText = summary;
		detailsText = details;
		
		refresh();
	}
	
	private void refresh()
	{
		// Blanking both fields first means a null text leaves its field empty instead of keeping
		// the previous text.
		summaryLabel.setText("");
		detailsArea.setText("");
		
		if(expanded)
		{
			if(summaryText != null)
				summaryLabel.setText(summaryText);
			
			if(detailsText != null)
				detailsArea.setText(detailsText);
		}
		else
		{
			// Collapsed with a summary, e.g. after setText("3 items", "details"), the label reads
			// "collapsed..." and the area stays empty; with a null summary the whole body stays
			// blank.
			if(summaryText != null)
				summaryLabel.setText("collapsed...");
		}
	}
	
	// -----------------------------------------------
	// MouseListener Implementation
	// -----------------------------------------------

	@Override
	public final void mouseClicked(MouseEvent e)
	{
		// The source check keeps the toggle tied to the toggle label even though the listener is
		// written for any component.
		if(toggleLabel == e.getSource())
		{
			if(!expanded)
			{
				expanded = true;
				toggleLabel.setIcon(loadIcon("content_open.png"));
				refresh();
			}
			else
			{
				expanded = false;
				toggleLabel.setIcon(loadIcon("content_close.png"));
				refresh();
			}
		}
	}

	/**
	 * Hover, press and release are ignored; only a full click toggles.
	 */
	@Override
	public final void mouseEntered(MouseEvent e) 
	{}

	@Override
	public final void mouseExited(MouseEvent e) 
	{}

	@Override
	public final void mousePressed(MouseEvent e) 
	{}

	@Override
	public final void mouseReleased(MouseEvent e) 
	{}
}
