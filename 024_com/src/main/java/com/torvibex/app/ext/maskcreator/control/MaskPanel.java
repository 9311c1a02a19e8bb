/*
 * Builds the side panel of a mask editor, with reference-image navigation, general and edit tool
 * buttons, a name field and a colour picker, and save and cancel buttons, all wired to the
 * ControlPanel passed in. Every handler asks the ControlPanel for the current MaskDesignWindow at
 * the time it runs. activated fills the fields from the current mask, starts a tool, whitens the
 * viewport background and stores the value that deactivated later restores. The maskActive flag
 * set between these two calls lets canCloseEvent veto a close. The updatingColor flag makes
 * colorChanged and keyReleased do nothing while activated pushes the stored legend colour into the
 * button.
 */
package com.torvibex.app.ext.maskcreator.control;

import com.torvibex.app.ext.maskcreator.manager.MaskManager;
import com.torvibex.app.ext.maskcreator.model.MaskDesignWindow;
import com.torvibex.app.framework.workspace.CloseEventManager;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.interactive.edit.function.object.NewObjectBehaviourFunction;
import com.torvibex.orbitx.interactive.edit.function.point.MovePointFunction;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Serves as its own listener for the buttons, the search field's key events, colour edits from the
 * OColorButton and workspace close events, so each callback below tells its sources apart by
 * reference identity.
 */
public final class MaskPanel implements CloseEventManager.Listener, OColorButton.EditListener, ActionListener, KeyListener
{
	private ControlPanel controlPanel;
	private JPanel mainPanel;
	private JButton previousButton, nextButton;
	private JTextField searchField;
	private JButton saveButton, cancelButton;
	private JButton newObjectButton;
	private JTextField nameField;
	private OColorButton colorButton;
	private MovePointFunction movePointFunction;
	private NewObjectBehaviourFunction newObjectFunction;
	/**
	 * Holds whatever MaskManager.setBackgroundColor returned when activated switched the viewport
	 * to white; deactivated passes it back.
	 */
	private Color backgroundColor;
	/**
	 * True from the end of activated until deactivated; canCloseEvent reads it to decide whether a
	 * close must first cancel the mask.
	 */
	private boolean maskActive;
	/**
	 * Set only inside activated's colour block, so that a colour set by code is not written back
	 * to the dataset as if the user had picked it.
	 */
	private boolean updatingColor;
	
	public MaskPanel(ControlPanel controlPanel)
	{
		this.controlPanel=controlPanel;
		
// create the navigation panel
		previousButton=OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,Resources.getImageIcon("wiz_previous.png"),null);
		previousButton.addActionListener(this);
		nextButton=OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,Resources.getImageIcon("wiz_next.png"),null);
		nextButton.addActionListener(this);
		saveButton=OrbitComponents.createButton(Settings.getLanguage("mask_creator.button.save","Save"));
		saveButton.addActionListener(this);
		cancelButton=OrbitComponents.createButton(Settings.getLanguage("mask_creator.button.cancel","Cancel"));
		cancelButton.addActionListener(this);
		searchField=OrbitComponents.createSearchTextField();
		searchField.addKeyListener(this);
		JLabel nameLabel=OrbitComponents.createLabel(Settings.getLanguage("mask_creator.label.name","Name")+" : ");
		nameField=OrbitComponents.createTextField(10);
		JLabel colorLabel=OrbitComponents.createLabel(Settings.getLanguage("mask_creator.label.color","Color")+" : ");
		// Passing this as the edit listener routes the user's picks to colorChanged; the button
		// starts white until activated loads the mask's own colour.
		colorButton=new OColorButton(this,Color.WHITE);
		colorButton.getComponent().setPreferredSize(new Dimension(50,20));
		JPanel navigationPanel=OrbitComponents.createPanel(new HorizontalLayout());
		navigationPanel.add(previousButton,HorizontalLayout.place(0));
		navigationPanel.add(searchField,HorizontalLayout.place(0,false,true));
		navigationPanel.add(nextButton,HorizontalLayout.place(0));
		
// create the reference image panel
		JPanel referenceImagePanel=OrbitLookAndFeel.createSideBarPanel();
		referenceImagePanel.setLayout(new VerticalLayout(0,0.5f));
		referenceImagePanel.add(navigationPanel,VerticalLayout.place(0,true));

// create the new object panel
		EditFunctionGroup editFunctionGroup=controlPanel.getEditFunctionGroup();
		StandardFunctionGroup standardFunctionGroup=controlPanel.getStandardFunctionGroup();
		JPanel newObjectPanel=OrbitLookAndFeel.createSideBarPanel();
		newObjectPanel.setLayout(new VerticalLayout());
		// Kept in a field because activated fires its start action when a brand-new mask is
		// opened.
		newObjectFunction=editFunctionGroup.getNewObject();
		newObjectButton=OrbitLookAndFeel.createSideBarPanelButton(newObjectFunction.getStartAction(),true,true,true);
		// This button already runs the new-object start action; the extra listener lets
		// actionPerformed also clear the selection and the handle boxes at the same moment.
		newObjectButton.addActionListener(this);
		newObjectPanel.add(newObjectButton,VerticalLayout.place(0));
		JPanel nameColorPanel=OrbitComponents.createPanel(new TableLayout(2));
		nameColorPanel.add(nameLabel);
		nameColorPanel.add(nameField);
		nameColorPanel.add(colorLabel);
		nameColorPanel.add(colorButton.getComponent());
		newObjectPanel.add(nameColorPanel,VerticalLayout.place(5));

// create the edit tools panel
		JPanel editToolsPanel=OrbitLookAndFeel.createSideBarPanel();
		editToolsPanel.setLayout(new VerticalLayout());
		JPanel editButtonsPanel=OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
		editButtonsPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getMoveResizeObject().getStartAction()));
		editButtonsPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getDuplicate().getStartAction()));
		// Kept in a field so activated can switch to point editing when an existing mask is
		// reopened.
		movePointFunction=editFunctionGroup.getMovePoint();
		editButtonsPanel.add(OrbitLookAndFeel.createSideBarPanelButton(movePointFunction.getStartAction()));
		editButtonsPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getAddPoint().getStartAction()));
		editButtonsPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRemovePoint().getStartAction()));
		editButtonsPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRemoveSegment().getStartAction()));
		editToolsPanel.add(editButtonsPanel);
		
// create the general panel
		JPanel generalPanel=OrbitLookAndFeel.createSideBarPanel();
		generalPanel.setLayout(new HorizontalLayout(0,0.5f));
		generalPanel.add(OrbitLookAndFeel.createSideBarPanelButton(standardFunctionGroup.getSelectFunction().getAction()));
		generalPanel.add(OrbitLookAndFeel.createSideBarPanelButton(standardFunctionGroup.getPanFunction().getAction()));
		generalPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getUndo().getAction()));
		generalPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRedo().getAction()));
		generalPanel.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getDelete().getStartAction()));
		
// create the save and cancel buttons panel
		JPanel actionButtonsPanel=OrbitComponents.createPanel(new HorizontalLayout());
		actionButtonsPanel.add(saveButton,HorizontalLayout.place(0));
		actionButtonsPanel.add(cancelButton,HorizontalLayout.place(5));
		JPanel actionPanel=OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		actionPanel.add(actionButtonsPanel);
		
// create the main panel
		mainPanel=OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.title.reference_image","Reference Image"),new JComponent[]{referenceImagePanel}),VerticalLayout.place(0,true));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.title.general","General"),new JComponent[]{generalPanel}),VerticalLayout.place(2,true));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.title.new_object","New Object"),new JComponent[]{newObjectPanel}),VerticalLayout.place(2,true));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.title.tools_edit","Edit Tools"),new JComponent[]{editToolsPanel}),VerticalLayout.place(2,true));
		mainPanel.add(actionPanel,VerticalLayout.place(2,true));
		
		// Registers for workspace close events, which arrive in canCloseEvent.
		CloseEventManager.addListener(this);
	}
	
	public final JComponent getComponent()
	{
		return mainPanel;
	}
	
	/**
	 * Must run before deactivated, because it stores the background colour that deactivated
	 * restores.
	 */
	public final void activated(String fileNameWithoutExtension)
	{
		nameField.setText(fileNameWithoutExtension);
		try
		{
			// Raised before setColor so that a change notice fired by the button returns early in
			// colorChanged; it is lowered again on both the normal path and the error path, since
			// a flag left raised would also block later search-field keys.
			updatingColor=true;
			MaskDesignWindow maskDesignWindow=controlPanel.getMaskDesignWindow();
			I_DataSet maskDataSet=maskDesignWindow.getMaskDataSet();
			if(maskDataSet!=null)
			{
				Color color=MaskParameters.getLegendColor(maskDataSet,Color.WHITE);
				colorButton.setColor(color);
			}
			else
				colorButton.setColor(Color.WHITE);
			updatingColor=false;
		}
		catch(Exception ex)
		{
			Message.printError("MaskPanel",ex,"Can't set the legend color button.");
			updatingColor=false;
		}
		
// start a new object or edit the existing mask objects
		MaskDesignWindow maskDesignWindow=controlPanel.getMaskDesignWindow();
		// A freshly created mask starts drawing a new object right away; an existing mask has its
		// objects shown and the move-point tool activated instead.
		if(maskDesignWindow.newMaskCreated())
			newObjectFunction.getStartAction().doAction();
		else
		{
			maskDesignWindow.showMaskObjects(true,null);
			movePointFunction.getAction().doAction();
		}		
		// Shows the current reference image's name in the search field so that previous and next
		// start from there.
		searchField.setText(maskDesignWindow.getOriginalFileNameWithoutExtension());
		// The viewport is forced to white while the mask is edited, and the returned colour is
		// kept for deactivated.
		backgroundColor=MaskManager.setBackgroundColor(controlPanel,Color.WHITE);
		maskActive=true;
	}
	
	public final void deactivated()
	{
		MaskManager.setBackgroundColor(controlPanel,backgroundColor);
		maskActive=false;
	}
	
	/**
	 * Returns the text as the user left it; activated first sets it to the file name it was given.
	 */
	public final String getName()
	{
		return nameField.getText();
	}
	
	public final Color getMaskColor()
	{
		return colorButton.getColor();
	}
	
	/**
	 * The refresh follows the cancel so the control panel reflects the discarded edits.
	 */
	private void cancelMask()
	{
		controlPanel.getMaskDesignWindow().cancelMask();
		controlPanel.refreshMask();
	}
	
	public final void actionPerformed(ActionEvent ev)
	{
// manage the previous button
		if(previousButton==ev.getSource())
		{
			MaskDesignWindow maskDesignWindow=controlPanel.getMaskDesignWindow();
			// An offset of -1 asks for the previous reference image and +1 for the next; a null
			// result means there is none in that direction, and the click does nothing.
			String imageNameWithoutExtension=maskDesignWindow.getNewOriginalImageNameWithoutExtension(-1);
			if(imageNameWithoutExtension!=null)
			{
				// The busy cursor covers the opening of the image, and the search field is updated
				// first so it names the image being loaded.
				CursorManager.setBusyCursor();
				searchField.setText(imageNameWithoutExtension);
				controlPanel.getMaskDesignWindow().tryToOpenNewOriginalImageDataSet(imageNameWithoutExtension);
				CursorManager.clearBusyCursor();
			}
		}
		// manage the next button
		else if(nextButton==ev.getSource())
		{
			MaskDesignWindow maskDesignWindow=controlPanel.getMaskDesignWindow();
			String imageNameWithoutExtension=maskDesignWindow.getNewOriginalImageNameWithoutExtension(1);
			if(imageNameWithoutExtension!=null)
			{
				CursorManager.setBusyCursor();
				searchField.setText(imageNameWithoutExtension);
				controlPanel.getMaskDesignWindow().tryToOpenNewOriginalImageDataSet(imageNameWithoutExtension);
				CursorManager.clearBusyCursor();
			}
		}
// manage the new object function
		else if(newObjectButton==ev.getSource())
		{
			StandardFunctionGroup standardFunctionGroup=controlPanel.getStandardFunctionGroup();
			// Clears the current selection and resets the handle boxes, so the new object is drawn
			// with nothing else selected.
			standardFunctionGroup.getSelectFunction().getClearAction().doAction();
			EditFunctionGroup editFunctionGroup=controlPanel.getEditFunctionGroup();
			editFunctionGroup.getHandleBoxManager().resetHandleBoxes();
		}
// manage the save button
		else if(saveButton==ev.getSource())
		{
			MaskDesignWindow maskDesignWindow=controlPanel.getMaskDesignWindow();
			// Saves first and then refreshes, so the control panel shows the stored state.
			maskDesignWindow.saveMask();
			controlPanel.refreshMask();
		}
// manage the cancel button
		else if(cancelButton==ev.getSource())
		{
			cancelMask();
		}
	}
	
	/**
	 * Ignores changes made by activated, a null colour and events from any other colour button;
	 * otherwise it writes the colour into the mask dataset's legend and re-renders the 2D viewport
	 * so the overlay updates at once.
	 */
	public final void colorChanged(OColorButton colorButton,Color color)
	{
		if(updatingColor)
			return;
		if(color==null)
			return;
		if(colorButton==this.colorButton)
		{
			try
			{
				MaskDesignWindow maskDesignWindow=controlPanel.getMaskDesignWindow();
				I_DataSet maskDataSet=maskDesignWindow.getMaskDataSet();
				if(maskDataSet!=null)
				{
					// Does nothing when no mask dataset is loaded, so the pick stays only in the
					// button until getMaskColor is read.
					MaskParameters.setLegend(maskDataSet,color);
					// The transparency is set to 0.5 again on every colour change, whatever it was
					// before.
					MaskParameters.setLegendTransparency(maskDataSet.getLegend(),0.5);
					controlPanel.getViewportComponent2D().render(true);
				}
			}
			catch(Exception ex)
			{
				Message.printError("MaskPanel",ex,"Error while set legend of the mask dataset.");
			}
		}
	}

	public final void keyPressed(KeyEvent ev)
	{		
	}
	
	/**
	 * Acts only on the search field: Enter opens the typed reference image, and any other key
	 * checks the text as typed against the existing files.
	 */
	public final void keyReleased(KeyEvent ev)
	{
		if(updatingColor)
			return;
// manage the search text field
		if(ev.getSource()==searchField)
		{
			// Enter is detected by its key character '\n'. Blank or whitespace-only text is
			// skipped, so pressing Enter on an empty field opens nothing.
			if(ev.getKeyChar()=='\n')
			{
				String value=searchField.getText();
				if((value!=null)&&(value.trim().length()>0))
				{
					CursorManager.setBusyCursor();
					controlPanel.getMaskDesignWindow().tryToOpenNewOriginalImageDataSet(value);
					CursorManager.clearBusyCursor();
				}
				// Returning here skips the colour check below, so the text colour is not changed
				// by the Enter key.
				return;
			}
			else
			{
				String value=searchField.getText();
				// Gives live feedback while typing: the text turns white when hasOriginalImageFile
				// accepts the current value and red otherwise. For example, text that matches no
				// image stays red until it does.
				boolean ok=controlPanel.getMaskDesignWindow().hasOriginalImageFile(value);
				if(ok)
					searchField.setForeground(OrbitColor.WHITE);
				else
					searchField.setForeground(Color.RED);
			}
		}
	}
	
	public final void keyTyped(KeyEvent ev)
	{		
	}
	
// CloseEventManager.Listener
	public final boolean canCloseEvent()
	{
		// While a mask is being edited, a close request cancels the mask and returns false to
		// refuse this close; once deactivated has cleared the flag, it returns true and the close
		// goes ahead.
		if(maskActive)
		{
			cancelMask();
			return false;
		}
		else
			return true;
	}
}
