/*
 * Single wizard step that lets the user choose a folder, either typed or picked through the browse
 * action, and then press the import button. On import it loads every photo in that folder through
 * a new PhotoLocator bound to the client's photo dataset. For each photo with a location, it
 * derives a theme from the first memo value, imports the file into the map and, when the file is
 * new, writes a record with WGS84 coordinates into the photo table. Finish is disabled whenever
 * the step is activated and enabled again only when an import run finishes its loop without an
 * exception. The run ends with a summary of the counts.
 */
package com.torvibex.app.ext.gps_fotografie.procedures;

import com.torvibex.app.edl.util.StandaardProcedure;
import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.app.ext.gps_fotografie.mapping.AttributeMapping;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class ImportFotosStap extends AbstractWizardStep implements ToolAction.Listener, I_WizardStep, ActionListener {

	private GPSFotografieClient client;
	private StandaardProcedure procedure;
	
	private JButton importButton;
	private ToolAction browseAction;
	private JTextField directoryField;
	/**
	 * This is recreated on every press of the import button; after the loop its browser component
	 * is used as the parent of the summary dialog.
	 */
	private PhotoLocator photoLocator;
	
	public ImportFotosStap(GPSFotografieClient client, StandaardProcedure procedure, String name, String description) {
		super(procedure, name, description);
		this.client = client;
		this.procedure = procedure;

		JPanel panel = WizardStyle.stepPanel();

		String text = Settings.getLanguage("gps_fotografie.import.photos.wizard.step.text",
				"Open een map met fotos en druk op onderstaande knop om de fotos te importeren in de beschikbare TAGS.");
		WizardStyle.text(panel, text, 8);

		// the browse action and text field for the import directory
		browseAction = ToolActionFactory.create("", "gpsimport.properties.location.browse", this);

		directoryField = OrbitComponents.createTextField("", 23);
		
		JPanel locationPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
		locationPanel.setOpaque(false);
		locationPanel.add(directoryField, HorizontalLayout.place(0, true, true));
		locationPanel.add(browseAction.createButton(false, true, true));

		JPanel layersPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		layersPanel.setOpaque(false);
		layersPanel.add(locationPanel, VerticalLayout.place(0, true));

		layersPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
		WizardStyle.component(panel, layersPanel);

		importButton = OrbitComponents.createButton(Settings.getLanguage("gps_fotografie.import.photos.wizard.step.button",
				"Importeer"));
		// Clicks on the button arrive in actionPerformed(ActionEvent), which compares the event
		// source with this button.
		importButton.addActionListener(this);

		WizardStyle.buttons(panel, new JButton[] { importButton }, 8);

		// The step's own panel is placed inside the basic component from generateBasicComponent,
		// and that outer panel becomes the step's component.
		JPanel basic = generateBasicComponent();
		WizardStyle.component(basic, panel, VerticalLayout.place(5, true, true));

		setComponent(basic);
	}

	public final void activatedStep() {
		// Finish is disabled on every activation, so the user must complete an import run before
		// the wizard can finish.
		procedure.getEventManager().fireCanFinish(false);
	}

	public final void actionPerformed(ActionEvent event) {
		if (event.getSource() == importButton) {
			try {
				String defaultThema = client.getDefaultMap();

				// Only an exactly empty field is rejected here; any other text, including spaces,
				// is passed on to the locator as the import directory.
				if(directoryField.getText().equals("")) {
					String title = Settings.getLanguage("gps_fotografie.import.photos.wizard.warning.title", "Warning");
					String mes = Settings.getLanguage("gps_fotografie.import.photos.wizard.warning.select.folder",
							"Select a folder with GPS photos");
					MessageDialog.showWarningDialog(getComponent(), mes, title);
					return;
				}

				UIFDesktop desktop = client.getOrbitModuleClient().getClientManager().getDesktop();

				AttributeMapping mapping = new AttributeMapping(client);

				photoLocator = new PhotoLocator(desktop, mapping);
				photoLocator.setCustomLocation(client.getPhotoURLPrefix());

				// customization for photo locator
				String fotoTabel = client.getPhotolocatorDataSetName();
				// The same dataset provides the CRS for coordinate conversion below and, in
				// file-format mode, receives the change event after the loop.
				I_DataSet dataSet = client.getDataSet(fotoTabel);
				photoLocator.setDataSet(dataSet);

				// set link with map to false

				photoLocator.setLinkWithMap(false);

				String importDicrecotry = directoryField.getText();

				// we load all images from the source
				photoLocator.setImportDirectory(importDicrecotry);
				// Loading the thumbnails fills the browser's photo list, which is counted next.
				photoLocator.getBrowser().loadAllThumbnails();

				// crs
				String crs = dataSet.getDataSetDescription().getCRS();


				PhotoList<Photo> photolist = photoLocator.getBrowser().getPhotoList();

				Message.print("ImportFotosStap", "Photo count : " + photolist.getPhotoCount());

				// This return happens before the busy cursor is set, so there is nothing to clear.
				if(photolist.getPhotoCount() == 0) {
					String title = Settings.getLanguage("gps_fotografie.import.photos.wizard.warning.title", "Warning");
					String mes = Settings.getLanguage("gps_fotografie.import.photos.wizard.warning.photos.select.folder",
							"Select a folder with GPS photos");
					MessageDialog.showWarningDialog(getComponent(), mes, title);
					return;
				}

				// The busy cursor is cleared either after the loop or in the catch block.
				CursorManager.setBusyCursor();

				List<Photo> photos = photolist.listPhotos();

				List<String> geenType = new ArrayList<String>();
				List<String> reedsGeimporteerd = new ArrayList<String>();
				List<String> success = new ArrayList<String>();

				// needed to check if we have to add the default thema
				List<String> themas = client.getThemes();

				// import the photo and make the record in the fototabel
				int photoCount = photos.size();
				for(int i = 0; i < photoCount; i++) {
					Photo foto = photos.get(i);


					// first check if the photo has a type
					String type = "";
					String[] memoValues = foto.getMemoValues();

					// A photo with null memo values is counted as having no type, even if it is
					// skipped later for lack of a location.
					if(memoValues == null) {
						geenType.add(foto.getName());
						type = defaultThema;
					}else {
						type = memoValues[0];
					}

					// now check if the type exists, if not we set the default theme
					boolean teVindenType = false;
					// The type is kept only if it equals a theme other than the default. For
					// example, with themes [A, B] and default A, a memo value B stays B, while a
					// memo value C becomes A.
					for(int j = 0; j < themas.size(); j++) {
						String thema = themas.get(j);
						if(!thema.equals(defaultThema) && thema.equals(type))
							teVindenType = true;
					}

					if(!teVindenType) {
						type = defaultThema;
					}


					String fileName = foto.getName();
					String filePath = foto.getFile().getPath();
					double bearing = foto.getDirection();
					boolean hasBearing = foto.hasDirection();

					// A photo without a creation date is stamped with the current time, in the
					// attribute date format.
					String agentDate;
					Date date = foto.getCreated();
					if(date == null){
						Date dateNow = new Date();
						agentDate = AttributeContentTypes.getDateFormat().format(dateNow);
					}else{
						agentDate = AttributeContentTypes.getDateFormat().format(date);
					}

					Coordinate coord = foto.getLocation(GPSFotografieClient.CMODEL);

					// A photo without a location in CMODEL is skipped entirely and appears in none
					// of the three counts.
					if(coord != null) {

						Coordinate wgs84Coord = client.coordToWGS(crs, coord);

						// A null result means the photo was already present in the map, so no
						// table record is written for it.
						String uniqueFileName = client.importPhotoInMap(fileName, filePath, agentDate);

						if(uniqueFileName == null)  {
							// photo was already imported, add it to a list for message
							reedsGeimporteerd.add(foto.getName());

						}else {
							// file succesfully imported, import it in fototabel also
							success.add(foto.getName());
							// The table record stores both the original name and the unique name
							// returned by the map import, together with the type, date and
							// converted coordinate.
							client.importPhotoInTabel(fileName, uniqueFileName, bearing, hasBearing, type, agentDate, wgs84Coord);

						}
					}

				}

				// if we use file formats we refresh the dataset fototabel
				if(client.useFileFormats()) {
					// The dataset is refreshed here only in file-format mode; otherwise no change
					// event is fired by this step.
					dataSet.fireChangeEvent();
				}

				// refresh combobox
				client.setComboBoxThemas();

				CursorManager.clearBusyCursor();

				// finished
				procedure.getEventManager().fireCanFinish(true);

				// For example, 5 loaded photos with 3 new, 1 already imported and 1 without a
				// location report success 3 and duplicates 1; the photo without a location is not
				// counted in either.
				StringBuffer message = new StringBuffer();
				message.append(Settings.getLanguage("gps_fotografie.import.photos.wizard.success",
						"Succesvol geimporteerde foto's : ")
						+ success.size());
				message.append("\n");
				message.append(Settings.getLanguage("gps_fotografie.import.photos.wizard.duplicate",
						"Reeds geimporteerde foto's : ")
						+ reedsGeimporteerd.size());
				message.append("\n");
				message.append(Settings.getLanguage("gps_fotografie.import.photos.wizard.notype",
						"Foto's zonder type : ") + geenType.size());

				Component component = photoLocator.getBrowser().getComponent();
				
				MessageDialog.showInfoDialog(component, message.toString(), "Import Photos");
			}catch(Exception ex) {
				// On error the cursor is cleared, the error is logged and shown to the user, and
				// finish is not enabled by this run.
				CursorManager.clearBusyCursor();

				Message.printError("ImportFotosStap", ex, "Error bij het importeren van fotos.");
				String title = Settings.getLanguage("gps_fotografie.import.photos.wizard.warning.title", "Warning");
				String mes = Settings.getLanguage("gps_fotografie.import.photos.wizard.error",
						"Error bij het importeren van fotos. De import is mogelijk niet volledig.");
				MessageDialog.showWarningDialog(getComponent(), mes, title);
			}
		}
	}

	@Override
	@SuppressWarnings("static-access")
	public final void actionPerformed(ToolAction action) {
		if (action == this.browseAction) {
			String title = Settings.getLanguage("gps_fotografie.import.photos.wizard.select.directory.title",
					"Open GPS Fotografie");
			String dir = FileSelection.selectReadDirectory(title, super.getComponent(),
					FileSelection.getLastLocation());
			this.directoryField.setText(dir);
			this.directoryField.setToolTipText(dir);
		}
	}
	
}
