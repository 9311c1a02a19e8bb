package com.torvibex.app.gps_photography.display;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ChangeTagDisplay implements ComponentWindow.Content, ActionListener {
	/*The title of change tag display */
	private String title = Settings.getLanguage(
			"gps_photography.sidebar.change.tag.title", "Change Tag");
	
	/*The label for choose combobox */
	private static final String chooseTagLabel = Settings.getLanguage(
			"gps_photography.sidebar.change.tag.choose","- choose tag -");
	/*The app for this change tag display */
	private GPSPhotography app;
	/*The modelessdialog that using to display the change tag file */
	private ComponentWindow window;
	/*The compoent that contain all tag display */
	private JPanel content;
	/*The combobx contain tags */
	private JComboBox tagComboBox;
	/*The button for change tag displayed */
	private JButton changeButton;
	
	/* Construct change tag display. */
	public ChangeTagDisplay(GPSPhotography app) {
		//Set selected app to app
		this.app = app;
		/* Create the change button display and add to Change Tag Window */
		changeButton = OrbitComponents.createButton(Settings.getLanguage(
				"gps_photography.sidebar.change.tag.button", "Change"));
		changeButton.addActionListener(this);
		/* Create combo box */
		tagComboBox = OrbitComponents.createComboBox();
		
		/*Create the Panel that contain combobox widget to change tag */
		JLabel newString = OrbitComponents.createLabel(Settings.getLanguage(
				"gps_photography.sidebar.change.tag.label", "Choose new tag")
				+ " : ");
		JPanel jpNewName = OrbitComponents.createPanel(new HorizontalLayout());
		jpNewName.add(newString, HorizontalLayout.place(0));
		jpNewName.add(tagComboBox, HorizontalLayout.place(2));
		
		/* Add the panel to added and change panel. */
		JPanel addAndChangePanel = OrbitComponents.createPanel(new FlowLayout());
		addAndChangePanel.add(jpNewName);
		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout());
		buttonPanel.add(changeButton);
		
		/* Create a content panel. */
		content = OrbitComponents.createPanel(new BorderLayout());
		content.add(addAndChangePanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		
	}
	
	/**
	 * Fills the combo model.
	 */
	public void fillTagsComboModel() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement(new ItemHolder(null, chooseTagLabel));
		String[] tags = app.getTagManager().getTags();
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i];
				model.addElement(new ItemHolder(tag, tag));
			}
		}
		tagComboBox.setModel(model);
	}

	
	/**
	 * Called when the change tag field is added to a window.
	 */
	public void addedToWindow(ComponentWindow w) {
		window = w;
		java.awt.Window window2 = window.getWindow();
		/* Set preferred width */
		Components.setPreferredWidth(content, 300);
		Components.setPreferredHeight(content, 80);
		
		//Pack the window and resize false
		if (window2 instanceof JFrame) {
			JFrame frame = (JFrame) window2;
			frame.setResizable(false);
			frame.pack();
		}
		
		if (window2 instanceof JDialog) {
			JDialog dialog = (JDialog) window2;
			dialog.setResizable(false);
			dialog.pack();
		}

	}

	public ComponentWindow getComponentWindow() {
		return window;
	}

	public JComponent getWindowComponent() {
		return content;
	}

	public Cursor getWindowCursor() {
		return null;
	}

	public String getWindowTitle() {
		return title;
	}



	@SuppressWarnings("unused")
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			//If button change tag is clicked
			if (changeButton == e.getSource()) {
				try {
					/* Get the item that was selected in the combobox. */
					Object selected = tagComboBox.getSelectedItem();
					if(selected == null) return;
					/*Retrieve the ItemHolder object */
					ItemHolder holderObj = (ItemHolder) selected;
					/* Get the name that the user selected. */
					Object nameObj = holderObj.getObject();
					if (nameObj == null) {
						String title = Settings.getLanguage(
								"gps_photography.change.tag.warning.title",
								"Change TAG");
						String message = Settings
								.getLanguage(
										"gps_photography.change.tag.warning.message",
										"Select a new tag in the combobox.");
						MessageDialog.showWarningDialog(null, message, title);
						return;
					}
					
					// Retrive photo object in control center
					Photo photo = this.app.getControlCenter().getSelectedPhoto();
					/* Get the tag that the user selected. */
					String tag = (String) nameObj;
					Message.print(ChangeTagDisplay.class.getSimpleName(), "New Tag : "+ tag);
					Message.print(ChangeTagDisplay.class.getSimpleName(), "Old Tag : "+ photo.getFirstTag());
					File imageFile = photo.getPhotoFile();
					app.getAttributeManager().changeTag(imageFile, tag);
					app.getControlCenter().refreshPhotoBrowser(false);
					app.getControlCenter().visibleChangeTagDisplayWindow(false);
				} catch (Exception e1) {
					Message.printError(ChangeTagDisplay.class.getSimpleName(), e1, "Error while changing a tag of an image file");
				}
			}
		} catch (Exception e2) {
			Message.printError(ChangeTagDisplay.class.getSimpleName(), e2, "Error while change the tag");
		}
	}
	

}
