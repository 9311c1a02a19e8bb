/*
 * Builds the content of a fixed-size window that lets the user pick a KML or KMZ file and copies
 * every photo it links to into the application's image folder. The choose button stores the picked
 * file in selectedFile, and the import button then loads that file and reads three models from it.
 * For each object in those models, a file path is pulled from its kml_description attribute, and
 * the photo is passed through one shared PhotoBrowser to be copied. With tag detection checked,
 * each copied photo is also counted as associated or unassociated, and an import history entry is
 * recorded. The choose button must succeed before import does anything.
 */
package com.torvibex.app.gps_photography.display;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.model.ImportHistory;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.app.gps_photography.thumb.DefaultThumbnailProvider;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.driver.kml.KMLRead;
import com.torvibex.orbitx.kml.KMLFile;
import com.torvibex.orbitx.kml.KMLStorage;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class ImportFromKMLKMZDisplay implements ComponentWindow.Content, ActionListener {
	/* The title for the import display. */
	private String title = Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.title", "Import From KML/KMZ");
	
	/* The app that was selected for this import display. */
	private GPSPhotography app;
	/* The modelessdialog that using to display the import field. */
	private ComponentWindow window;
	/* The panel for all the information. */
	private JPanel content;
	
	/* The folder were the photos are stored */
	private File dataImagesDir;
	/* The selected file where we're going to get the photo datas from. */
	private File selectedFile;
	/* The browse button for choosing a file. */
	private JButton chooseFileButton;
	/* The checkbox to automatically detect tags from memos */
	private JCheckBox detectTagsBox;
	/* The button to finally import the selected file. */
	private JButton importButton;

	/* The count of imported pictures. */
	private JLabel importedCountLabel;
	/* The count of tag associated pictures. */
	private JLabel associatedCountLabel;
	/* The count of tag un-associated pictures. */
	private JLabel unassociatedCountLabel;
	/* The counts of imported, associated and unassociated photos. */
	private int importedCount, associatedCount, unassociatedCount;
	/* The names of the associated and unassociated photos, separated by ';'. */
	private String associatedPictures, unassociatedPictures;
	
	
	/**
	 * Constructor to initialize fields
	 */
	public ImportFromKMLKMZDisplay(GPSPhotography app) {
		this.app = app;
		// Fixed at construction; every copy made during later imports targets this folder.
		this.dataImagesDir = app.getDataImagesPath();
		
		chooseFileButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
		// Both buttons share this instance as listener, and actionPerformed tells them apart by
		// comparing the event source.
		chooseFileButton.addActionListener(this);
		
		importedCountLabel = OrbitComponents.createLabel("");
		importedCountLabel.setFont(importedCountLabel.getFont().deriveFont(Font.BOLD));
		associatedCountLabel = OrbitComponents.createLabel("");
		associatedCountLabel.setFont(associatedCountLabel.getFont().deriveFont(Font.BOLD));
		unassociatedCountLabel = OrbitComponents.createLabel("");
		unassociatedCountLabel.setFont(unassociatedCountLabel.getFont().deriveFont(Font.BOLD));
		
		detectTagsBox = OrbitComponents.createCheckBox(Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.checkbox.detect.tags", "Detect Tags and Associate automatically"));
		
		importButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.button.import", "Import"));
		importButton.addActionListener(this);
		
		JPanel labelPanel = OrbitComponents.createPanel(new BorderLayout());						
		String labelText = Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.label", "Select a file and press the button below to import the photos. The pictures move to the library.");
		JTextArea textArea = OrbitComponents.createTextArea(labelText);
		textArea.setBackground(OrbitColor.GRAY_7);
		labelPanel.add(textArea);
		
		JPanel chooseFilePanel = OrbitComponents.createPanel(new FlowLayout());
		chooseFilePanel.add(chooseFileButton);

		JPanel countsPanel = OrbitComponents.createPanel(new VerticalLayout());
		countsPanel.add(importedCountLabel, VerticalLayout.place(0));
		countsPanel.add(associatedCountLabel, VerticalLayout.place(0));
		countsPanel.add(unassociatedCountLabel, VerticalLayout.place(0));
		
		JPanel countsFlowPanel = OrbitComponents.createPanel(new FlowLayout());
		countsFlowPanel.add(countsPanel);
		
		JPanel importFlowPanel = OrbitComponents.createPanel(new FlowLayout());
		importFlowPanel.add(importButton);
		
		JPanel optionsPanel = OrbitComponents.createPanel(new VerticalLayout());
		optionsPanel.add(detectTagsBox, VerticalLayout.place(5, true, false));
		optionsPanel.add(importFlowPanel, VerticalLayout.place(5, true, false));
		optionsPanel.add(countsFlowPanel, VerticalLayout.place(2, true, false));
		
		content = OrbitComponents.createPanel(new VerticalLayout());
		content.add(labelPanel, VerticalLayout.place(0, true, false));
		content.add(chooseFilePanel, VerticalLayout.place(0, true, false));
		content.add(optionsPanel, VerticalLayout.place(5, true, false));
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
	}
	
	
	/**
	 * Update the count labels. A negative count clears its label.
	 */
	private void updateCountLabels(int impor, int associated, int unassociated) {
		/* Imported Count Label*/
		if(impor < 0) {
			// A negative count blanks its label. For example, (-1, -1, -1) clears all three
			// labels, while (3, -1, -1) shows only "3 succesfully imported photos".
			importedCountLabel.setText("");
		} else {
			String importedString;
			// The singular text is used only for exactly 1, so a count of 0 reads "0 succesfully
			// imported photos".
			if(impor == 1) {
				importedString = impor + " " + Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.imported.pictures.label1", "succesfully imported photo");
			} else {
				importedString = impor + " " + Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.imported.pictures.label2", "succesfully imported photos");
			}
			importedCountLabel.setText(importedString);
		}
		
		if(associated < 0) {
			associatedCountLabel.setText("");
		} else {
			String associatedString;
			if(associated == 1) {
				associatedString = associated + " " + Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.associated.pictures.label1", "associated picture");
			} else {
				associatedString = associated + " " + Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.associated.pictures.label2", "associated pictures");
			}
			associatedCountLabel.setText(associatedString);
		}
		
		if(unassociated < 0) {
			unassociatedCountLabel.setText("");
		} else {
			String unassociatedString;
			if(unassociated == 1) {
				unassociatedString = unassociated + " " + Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.unassociated.pictures.label1", "unassociated picture");
			} else {
				unassociatedString = unassociated + " " + Settings.getLanguage("gps_photography.sidebar.import.from.kml.kmz.unassociated.pictures.label2", "unassociated pictures");
			}
			unassociatedCountLabel.setText(unassociatedString);
		}		
	}	
	
	
	@Override
	public void addedToWindow(ComponentWindow w) {
		this.window = w;
		java.awt.Window window2 = this.window.getWindow();
		
		/* Set preferred width */
		Components.setPreferredWidth(content, 360);
		// The preferred size is set before packing so that pack() sizes the window to 360 by 210.
		Components.setPreferredHeight(content, 210);
		
		if (window2 instanceof JFrame) {
			JFrame frame = (JFrame) window2;
			// Only JFrame and JDialog windows are locked and packed; any other window type keeps
			// its own size.
			frame.setResizable(false);
			frame.pack();
		}
		if (window2 instanceof JDialog) {
			JDialog dialog = (JDialog) window2;
			dialog.setResizable(false);
			dialog.pack();
		}
	}

	@Override
	public ComponentWindow getComponentWindow() {
		return this.window;
	}

	@Override
	public JComponent getWindowComponent() {
		return this.content;
	}

	@Override
	public Cursor getWindowCursor() {
		return null;
	}

	@Override
	public String getWindowTitle() {
		return this.title;
	}


	/**
	 * parse the image file name out of the <description> tag.
	 */
	private static File parseImageFile(String description) {
		if(description == null) return null;
		String toFind = "<a href='file://";
		int index = description.indexOf(toFind);
		// Returns null when the prefix is absent, or when the first closing marker is missing (-1)
		// or starts before the prefix ends, because substring would otherwise fail or cut the
		// wrong text.
		if(index < 0 || description.indexOf("'>Link</a>") < index + toFind.length()) return null;
		String filePath = description.substring(index+toFind.length(), description.indexOf("'>Link</a>"));
		File f = new File(filePath);
		// A linked file that does not exist is logged and skipped, so one bad link does not stop
		// the whole import.
		if(!f.exists()) {
			Message.printError(ImportFromKMLKMZDisplay.class.getSimpleName(), "Image file '" + f.getPath() + "' not exists.");
			return null;
		}			
		return f;
	}
	
	/* import the photos from file to data images folder. */
	private void importPhotos(PhotoBrowser pb, File photoFile) {
		try {
			
			/* Load every thumbnail. */
			File[] photoFiles = new File[] { photoFile };
			// The same browser is reused for every photo; its file list is replaced with this
			// single file, so the photo list it then builds holds only this photo.
			pb.setFiles(photoFiles);
			pb.loadAllThumbnails();
			PhotoList photoList = pb.getPhotoList();
			// If the browser produced no photo for the file, nothing is copied or counted.
			if (photoList.getPhotoCount() == 0){ 
				return;
			}
			List<Photo> photos = photoList.listPhotos();
			
			if(detectTagsBox.isSelected()) {
				for(int i=0; i<photos.size(); i++) {
					Photo photo = photos.get(i);
					/* get file and corresponding name */
					File source = photo.getFile();
					String pictureName = photo.getName();
					/* copy the accepted files. */
					String photoName = dataImagesDir.getPath() + "/" + pictureName;
					File target = new File(photoName);
					/* log message */
					Message.print(ImportFromKMLKMZDisplay.class.getSimpleName(),
							"Copy '" + source.getPath() + "' to '"+target.getPath()+"'");
					/* finally copy */
					Files.copyFile(source, target, null);
					// The count rises only after the copy returns. If the copy throws, the catch
					// below skips the rest of this call, including the tag check.
					importedCount += 1;
					
					String[] memos = photo.getMemoValues();
					boolean memosChecked = app.getTagManager().checkMemoValues(memos);
					// A false result from checkMemoValues counts the photo as associated, and a
					// true result counts it as unassociated.
					if(!memosChecked) {
						associatedCount += 1;
						// Builds a ';'-separated name list, for example "a.jpg" and then
						// "a.jpg;b.jpg". This relies on actionPerformed resetting the list to ""
						// before the first call.
						if(associatedPictures.trim().length() == 0) {
							associatedPictures = pictureName;
						} else {
							associatedPictures = associatedPictures + ";" + pictureName;
						}
					} else {
						unassociatedCount += 1;
						if(unassociatedPictures.trim().length() == 0) {
							unassociatedPictures = pictureName;
						} else {
							unassociatedPictures = unassociatedPictures + ";" + pictureName;
						}
					}
				}
			} else {
				// Without tag detection, photos are only copied and counted as imported; the
				// associated and unassociated fields stay at zero.
				for(int i=0; i<photos.size(); i++) {
					Photo photo = photos.get(i);
					/* get file and corresponding name */
					File source = photo.getFile();
					String photoName = dataImagesDir.getPath() + "/" + photo.getName();
					File target = new File(photoName);
					/* log message */
					Message.print(ImportFromKMLKMZDisplay.class.getSimpleName(),
							"Copy '" + source.getPath() + "' to '"+target.getPath()+"'");
					/* finally copy */
					Files.copyFile(source, target, null);
					importedCount += 1;
				}
			}
		} catch(Exception e) {
			// The error is only logged, so the calling loop goes on with the next model object.
			Message.printError(ImportFromKMLKMZDisplay.class.getSimpleName(), e, 
					"Error while adding image file");
		}
	}
	

	
	@Override
	public void actionPerformed(ActionEvent e) {
		/* choose file button selected */
		if(chooseFileButton == e.getSource()) {
			try {
				// Labels and the previous choice are cleared first, so a cancelled or nonexistent
				// selection leaves selectedFile null and a later import returns at once.
				updateCountLabels(-1, -1, -1);
				selectedFile = null;
				/* Choose file */
				String title = OrbitNaming.getTextChooseFile();
				// Offers only kml and kmz files, each shown with a readable description.
				String path = FileSelection.selectReadFile(title, null, null, new String[]{"kml", "kmz"}, 
					new String[]{"Keyhole Markup Language", "Keyhole Markup Archive"});
				if(path == null) {
					return;
				} else {
					File inputFile = new File(path);
					if(!inputFile.exists()) {
						return;
					} 
					selectedFile = inputFile;
				}
			} catch(Exception e2) {
				Message.printError(ImportFromKMLKMZDisplay.class.getSimpleName(), 
						e2, "Error while choose import file");
				return;
			}
		}
		
		/* import button selected. */
		if(importButton == e.getSource()) {
			try {
				updateCountLabels(-1, -1, -1);
				// Import does nothing until a file has been chosen successfully.
				if(selectedFile == null) return;

				/* Get the KML file. */
				String kmlPath = selectedFile.getPath();
				KMLFile kml = KMLStorage.load(kmlPath);
				// A failed load is turned into an exception so that the catch below logs it.
				if(kml == null) throw new RuntimeException("Failed to read the " +
						"KML/KMZ document '" + kmlPath + "'.");
				
				/* Read models */
				Model[] models = KMLRead.readModels(kml);
				Message.print(ImportFromKMLKMZDisplay.class.getSimpleName(), "Read KML/KMZ '"+kmlPath+"'");

				// The busy cursor is set only after reading; both the normal path and the catch
				// clear it.
				CursorManager.setBusyCursor();
				
				/* Create the photo browser. */
				DefaultThumbnailProvider thumbnailProvider = new DefaultThumbnailProvider();
				// One browser and thumbnail provider serve every photo in this import.
				PhotoBrowser pb = new PhotoBrowser(app.getApplication().getDesktop(), thumbnailProvider);
				
				// The counters and name lists are reset here because importPhotos adds to these
				// fields on each call; without the reset, totals would carry over from an earlier
				// import.
				associatedPictures = "";
				unassociatedPictures = "";
				importedCount=0;
				associatedCount=0;
				unassociatedCount=0;
				
				/* From model0: import points */
				Model ptModel = models[0];
				for(int i=0; i<ptModel.getObjectCount(); i++) {
					SpatialInformationObject obj = ptModel.getObject(i);
					// The description is read from the "Attributes" group of the model's
					// definition and cast to String before its link is parsed.
					String val = (String)obj.getAttribute(ptModel.getDefinition(), "Attributes", "kml_description");
					File image = parseImageFile(val);
					if(image != null) {
						importPhotos(pb, image);
					}
				}

				// The second model's objects go through the same description parsing and import as
				// the first.
				Model linModel = models[1];
				for(int i=0; i<linModel.getObjectCount(); i++) {
					SpatialInformationObject obj = linModel.getObject(i);
					String val = (String)obj.getAttribute(linModel.getDefinition(), "Attributes", "kml_description");
					File image = parseImageFile(val);
					if(image != null) {
						importPhotos(pb, image);
					}
				}
				
				// The third model is handled the same way, so photos linked from any of the three
				// models are imported.
				Model polModel = models[2];
				for(int i=0; i<polModel.getObjectCount(); i++) {
					SpatialInformationObject obj = polModel.getObject(i);
					String val = (String)obj.getAttribute(polModel.getDefinition(), "Attributes", "kml_description");
					File image = parseImageFile(val);
					if(image != null) {
						importPhotos(pb, image);
					}
				}
				
				if(!detectTagsBox.isSelected()) {
					// Without tag detection only the imported count is shown, and the other two
					// labels stay blank.
					updateCountLabels(importedCount, -1, -1);
				} else {
					updateCountLabels(importedCount, associatedCount, unassociatedCount);
					// A history entry, holding the source path and both name lists, is added only
					// when detection is on and at least one photo was copied.
					if(importedCount > 0) {
						ImportHistory importHistory = new ImportHistory(kmlPath);
						importHistory.setAssociatedPictures(associatedPictures);
						importHistory.setUnassociatedPictures(unassociatedPictures);
						app.getImportHistoryManager().addHistory(importHistory);
					}
				}
				
				CursorManager.clearBusyCursor();
			} catch(Exception e2) {
				Message.printError(ImportFromKMLKMZDisplay.class.getSimpleName(), 
						e2, "Error while importing from KML/KMZ");
				CursorManager.clearBusyCursor();
				return;
			}
			
		}
	}

	

}
