/*
 * Adds a popup-menu entry that opens the photo selected in the group's photo browser through
 * Document.openDocument. The group supplies both the map and the browser: updateEnabled turns the
 * action on only while the map reports ready and a photo is selected, and actionPerformed, called
 * back by the action, opens that photo's file by its canonical path.
 */
package com.torvibex.app.ext.gps_fotografie.function;

import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.io.IOException;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ShowPhotoFunction implements I_PhotoFunction, ToolAction.Listener{
	
	/**
	 * Name of this function
	 */
	public static final String NAME = "ShowPhoto";
	
	private ToolAction action;
	
	private PhotoFunctionGroup group;
	
	/**
	 * Photo function for showing the selected photo by using the current
	 * system default image viewer.
	 * 
	 * @param group
	 */
	public ShowPhotoFunction(PhotoFunctionGroup group) {
		this.group = group;
		
		// Passing this object as the listener is what sends the menu click to actionPerformed.
		action = ToolActionFactory.create("", "gps_fotografie.function.show", this);
	}
	
	@Override
	public void updateEnabled() {
		Photo photo = this.group.getPhotoBrowser().getSelectedPhoto();
		
		action.setEnabled(group.getMap().isReady() && photo != null);
	}

	@Override
	public void addToToolbar(JToolBar toolbar, boolean small) {
		// Not needed
	}

	@Override
	public void addToPopup(JPopupMenu menu) {
		action.addTo(menu);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public ToolAction getAction() {
		return action;
	}

	@Override
	public void actionPerformed(ToolAction receiver) {
		if(receiver == action) {
			Photo photo = this.group.getPhotoBrowser().getPhotoList().getSelectedPhoto();
			
			// With no selected photo the click does nothing.
			if(photo == null) {
				return;
			}
			
			String filename = photo.getFile().getPath();
			
			try {
				// Resolving the canonical path can throw IOException, which is reported through
				// Message and not rethrown.
				Document.openDocument(new File(filename).getCanonicalPath());
			} catch (IOException e) {
				Message.printError(ShowPhotoFunction.class.getSimpleName(), e, "Error bij openen foto.");
			}
			
		}
	}
}
