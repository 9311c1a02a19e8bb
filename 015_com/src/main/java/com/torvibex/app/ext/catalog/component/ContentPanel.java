/*
 * Builds a collapsible list: a toggle icon and bold title, and below them an indented panel of
 * item rows. setTexts stores parallel arrays of names and commands, and rebuildItems recreates the
 * rows only while expanded; a row whose command is non-blank gets a small image button carrying
 * that command. Clicking the toggle flips the flag, swaps the icon, rebuilds and resizes the rows;
 * clicking a row button hands its command to Document.openDocument. clear drops the items and also
 * collapses the list.
 */
package com.torvibex.app.ext.catalog.component;

import com.torvibex.tool.Components;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class ContentPanel implements ActionListener, MouseListener
{
	private JPanel rootPanel;
	private JLabel titleLabel;
	private JLabel toggleLabel;
	private JPanel itemsPanel;

	/**
	 * Names and commands are matched by index; a non-empty commands array must have at least as
	 * many entries as names, because commandAt reads it at each name's index.
	 */
	private String[] itemNames;
	private String[] itemCommands;
	
	private boolean expanded;
	
	public ContentPanel(String title, boolean isOpen)
	{
		this.expanded = isOpen;
		
		titleLabel = OrbitComponents.createLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		
		itemsPanel = OrbitComponents.createPanel(new VerticalLayout());
		
		if(!expanded)
			toggleLabel = OrbitComponents.createLabel(loadIcon("content_close.png"));
		else
			toggleLabel = OrbitComponents.createLabel(loadIcon("content_open.png"));
		
		toggleLabel.addMouseListener(this);
		
		JPanel titlePanel = OrbitComponents.createPanel(new HorizontalLayout());
		titlePanel.add(toggleLabel, HorizontalLayout.place(0));
		titlePanel.add(titleLabel, HorizontalLayout.place(5));
		
		JPanel indentationPanel = OrbitComponents.createPanel(new HorizontalLayout());
		indentationPanel.add(itemsPanel, HorizontalLayout.place(0));
		indentationPanel.setBorder(new EmptyBorder(0, 15, 0, 0));
		
		rootPanel = OrbitComponents.createPanel(new VerticalLayout());
		rootPanel.add(titlePanel, VerticalLayout.place(0));
		rootPanel.add(indentationPanel, VerticalLayout.place(5));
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
		itemNames = null;
		itemCommands = null;
		// Unlike CollapsiblePanel.clear, this also collapses the list, so texts set later stay
		// hidden until the user opens it.
		expanded = false;
		toggleLabel.setIcon(loadIcon("content_close.png"));
		rebuildItems();
	}
	
	public final boolean isOpen()
	{
		return expanded;
	}
	
	public final void setTexts(String[] names, String[] commands)
	{
		itemNames = names;
		itemCommands = commands;
		rebuildItems();
	}
	
	/**
	 * Returns null when there is no commands array, when it is empty, or when the entry is null or
	 * blank; e.g. an entry of "  " gives null and the row gets no button.
	 */
	private String commandAt(int index)
	{
        String command = null;
        
		if(itemCommands != null && itemCommands.length != 0)
		{
            command = itemCommands[index];
            
            if(command == null || command.trim().length() == 0)
            	command = null;
		}
		
		return command;
	}
	
	private void rebuildItems()
	{
		// Removing every child first makes each rebuild replace the rows instead of appending to
		// them.
		itemsPanel.removeAll();
		
		// Collapsed or without names, the items panel is left empty but is still revalidated below
		// so the old rows disappear from view.
		if(itemNames != null && expanded)
		{
			for(int i = 0; i < itemNames.length; i++)
			{
				String text = itemNames[i];
				JLabel label = CatalogUtil.createLabel(text);
				
				String command = commandAt(i);
				if(command != null)
				{
	                ImageIcon imageIcon = Resources.getImageIcon("legend_open.gif");
					
					JButton button = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, imageIcon, null);
					button.setActionCommand(command);
					button.addActionListener(this);
					
					// The image button is fixed at 14 by 14 pixels so it fits beside a text row.
					Components.setPreferredHeight(button, 14);
					Components.setPreferredWidth(button, 14);
					
					JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
					panel.add(label, HorizontalLayout.place(0));
					panel.add(button, HorizontalLayout.place(10));
					
					itemsPanel.add(panel, VerticalLayout.place(2));
				}
				else
					itemsPanel.add(label, VerticalLayout.place(2));
			}
		}
		
		// Revalidate and repaint are needed because children of a displayed panel were changed.
		itemsPanel.revalidate();
		itemsPanel.repaint();
	}

	// -----------------------------------------------
	// MouseListener Implementation
	// -----------------------------------------------

	@Override
	public final void mouseClicked(MouseEvent e)
	{
		if(toggleLabel == e.getSource())
		{
			if(!expanded)
			{
				expanded = true;
				toggleLabel.setIcon(loadIcon("content_open.png"));
				rebuildItems();
			}
			else
			{
				expanded = false;
				toggleLabel.setIcon(loadIcon("content_close.png"));
				rebuildItems();
			}
			
			// Sizing the panel to its layout's preferred size makes it grow or shrink at once to
			// the rebuilt rows before the revalidate.
			Dimension panelSize = itemsPanel.getLayout().preferredLayoutSize(itemsPanel);
			itemsPanel.setSize(panelSize);
			itemsPanel.revalidate();
			itemsPanel.repaint();
		}
	}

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

	// -----------------------------------------------------
	// ActionListener Implementation
	// -----------------------------------------------------

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// Only the row buttons carry this listener; their action command is the item command
		// chosen by commandAt.
		Object component = e.getSource();
		if(component instanceof JButton)
		{
			JButton button = (JButton)component;
			String action = button.getActionCommand();
            Document.openDocument(action);
		}
	}
}
