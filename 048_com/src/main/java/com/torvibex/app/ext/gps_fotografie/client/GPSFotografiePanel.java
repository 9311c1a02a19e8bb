package com.torvibex.app.ext.gps_fotografie.client;

import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.app.ext.gps_fotografie.function.ShowPhotoFunction;
import com.torvibex.app.ext.gps_fotografie.mapping.AttributeMapping;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.dataset.I_MapInterface;
import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * @desc : Panel voor het tonen van de component van de photolocator. Deze bevat 
 *			- een combo-box om de thema's te selecteren
 *			- de photo-locator
 *			- de photo-viewer met menu om te de photo te bewerken.
 *			- een eventuele foto-viewer om een foto te laten zien
 *
 */
public class GPSFotografiePanel
implements I_MapInterface.SelectionListener, ToolAction.Listener, 
ActionListener, ItemListener {
	
	private GPSFotografieClient client;  // not null
	// 'photolocator' wordt hier geactiveerd
	private PhotoLocator photoLocator;   // not null
	private I_ClientManager clientManager; // not null
	
	private JPanel mainPanel;             // not null
	// Combobox met alle thema's
	private JComboBox themeComboBox;      // not null
	// combo-box bij het veranderen van een thema
	private JComboBox changeThemeComboBox;// not null
	/// button -> wijzig de TAG van een foto nnaar een andere TAG
	private JButton changeThemeButton;    // not null
	private JButton movePhotoButton;      // not null
	private JButton rotatePhotoButton;    // not null
	private JButton placePhotoButton;     // not null
	private ImageFetcher imageFetcher;    // not null
	// om een foto te tonen
	private PhotoViewer photoViewer;      // not null
	
	// de file naam van de huidige foto
	private String imagePath;
	// de dataset van de photoLocator
	private I_DataSet dataSet;            // not null
	// het projectie-stelsel van de dataset
	private String crs;                   // not null
	// het geselecteerde thema van de combobox
	private Object selectedTheme; 
	
	// Toolacties in de toolbar van de foto-viewer.
	private ToolAction maximizeAction, copyAction, saveAction;
	
	// de actie om de foto te tonen, wordt later aan de 'photolocator' toegevoegd.
	private ShowPhotoFunction showPhotoFunction; // not null
	// de modell van de themas in de combo-box
	private DefaultComboBoxModel themeModel;     // not null
	// button verwijder foto
	private JButton deleteButton;                // not null
	// voor niet herhalende oproepen
	private boolean updating = false;
	// de component om de in de tool te populatie (zie rotatie, ...)
	private JPanel controlPanel;                 // not null

	/**
	 * Creates the panel.
	 */
	public GPSFotografiePanel(GPSFotografieClient client)
	throws Exception {
		this.client = client;
		this.clientManager = this.client.getClientManager();
		
		// creëer de attribuut-mapping en de photolocator
		AttributeMapping mapping = new AttributeMapping(this.client);
		this.photoLocator = new PhotoLocator(this.clientManager.getDesktop(), mapping);
		// als men een foto op de kaart selecteert dan altijd selecteren in 
		// de browser
		this.photoLocator.setLinkWithMap(true);
		this.controlPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
	}

	/**
	 * Initialiseer de componenten
	 */
	public void initialiseren()
	throws Exception {
		// maximaliseren viewport
		maximizeAction = ToolActionFactory.create
		("", "gps_fotografie.tab.button.maximize", this);
		copyAction = ToolActionFactory.create
		("", "gps_fotografie.tab.button.copy", this);
		saveAction =  ToolActionFactory.create
		("", "gps_fotografie.tab.button.save", this);

		// creëer alle componenten
		createComponents();
		
		// ook de eerste TAG laden
		if ( client.getThemes().size() > 0 ) {
			// selectedTheme is set before the first load, because updateButtonStates compares
			// against it.
			String firstTheme = client.getThemes().get(0);
			this.selectedTheme = firstTheme;
			loadPhotos( firstTheme );
		}
		
	}
	
	/**
	 * Creëer alle componenten
	 */
	public void createComponents()
	throws Exception {
		// de url van de ophaal structuur voor de photolocator
		photoLocator.setCustomLocation(this.client.getPhotoURLPrefix());
		// This panel receives map selections through photoSelected.
		photoLocator.getMap().addSelectionListener( this );
		// laad de dataset van de photolocator,
		// deze wordt gebruikt voor het renderen van de located photo's. 
		String photolocatorDataSetName = client.getPhotolocatorDataSetName();
		dataSet = client.getDataSet(photolocatorDataSetName);
		// het coordinate-stelsel
		this.crs = dataSet.getDataSetDescription().getCRS();
		// bind the data in the dataset to the map-browser
		this.photoLocator.setDataSet(dataSet);

		// creëer de 'thema' combobox via de library-creator
		this.themeModel = 
			new DefaultComboBoxModel( this.client.getThemes().toArray(new String[0]) );
		themeComboBox = OrbitComponents.createComboBox(this.themeModel);
		themeComboBox.setEditable(false);
		themeComboBox.setEnabled(true);
		themeComboBox.setPreferredSize( new Dimension(150, 21)); 
		// The listener is added after the model is built. The first item's initial selection
		// therefore fires no event, and initialiseren loads that theme itself.
		themeComboBox.addItemListener(this);
		// default theme
		themeComboBox.getSelectedItem();
		
		// creëerd de photofuncties en prop die aan de browser
		addPhotoFunctions();
		
		// maak panel voor de sectie met linker-vensterdeel
		// TAG selectie
		final JPanel themePanel = OrbitComponents.createPanel( new FlowLayout(FlowLayout.LEFT, 3, 0));
		themePanel.add( OrbitComponents.createLabel( Settings.getLanguage(
				"gps_fotografie.tab.type.label", "TAG selectie : ") ));
		themePanel.add( themeComboBox);
		themePanel.setBorder(new EmptyBorder(5, 5, 5, 0));
				
		final JPanel linkerPanel = OrbitComponents.createPanel( new BorderLayout(5, 0) );
		linkerPanel.add(themePanel, BorderLayout.NORTH);
		
		// voeg photolocator toe
		this.photoLocator.getComponent().setPreferredSize( new Dimension(200, 170) );
		// de scroll-modus voor de lijst photos
		this.photoLocator.getBrowser().getPhotoList().setScrollMode(10);
		linkerPanel.add( photoLocator.getComponent(), BorderLayout.CENTER);
		photoLocator.getBrowser().getPhotoList();
		
		//////////////////////////////////////////////////////////
		// setup photo-viewer
		//////////////////////////////////////////////////////////
		final JPanel centrumPanel = OrbitComponents.createPanel( new BorderLayout() );
		photoViewer = new PhotoViewer( 190, 170);
				
		final OToolBar viewerToolbar = OrbitComponents.createToolBar();
		// The tool actions are created in initialiseren before this method runs and must already
		// exist here.
		viewerToolbar.addLeft( maximizeAction.createButton(false, true, true));
		viewerToolbar.addLeft( copyAction.createButton(false, true, true) );
		viewerToolbar.addLeft( saveAction.createButton(false, true, true) );
		viewerToolbar.addRight( this.photoLocator.getPhotoFunctionGroup().getFocusPhotoFunction().getAction().createButton(false, true, true) );
		// showPhotoFunction is created in addPhotoFunctions, which must run before this line.
		viewerToolbar.addRight( showPhotoFunction.getAction().createButton(false, true, true));
		centrumPanel.add( viewerToolbar, BorderLayout.NORTH);
		centrumPanel.add( photoViewer.getComponent(), BorderLayout.CENTER );
		centrumPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
		
		// genereer de object klasse voor het ophalen van foto`s op basis van map-object
		imageFetcher = new ImageFetcher();
		
		// creeer controle paneel die het bericht bevatd van rotere,
		// plaatsen, veranderen.
		
		
		// setup nu ook 'buttons' 
		
		final JPanel deleteButtonPanel = OrbitComponents.createPanel( new VerticalLayout(5, 0.0F));
		deleteButtonPanel.add( controlPanel );
		
		// button verwijder een foto `zonder inventariseren`
		deleteButton = OrbitComponents.createButton( Settings.getLanguage(
				"gps_fotografie.tab.inventaris.delete.button",
				"Verwijder zonder te inventariseren") );
		deleteButton.addActionListener(this);
		// It starts disabled. updateButtonStates enables it once a photo is selected.
		deleteButton.setEnabled(false);
		deleteButton.setToolTipText( Settings.getLanguage(
				"gps_fotografie.tab.inventaris.delete.button.tooltip",
				"Verwijder de foto zonder te inventariseren") );
		deleteButtonPanel.add(deleteButton);
		
		final JPanel settingsPanel = OrbitComponents.createPanel(new TableLayout(2) );
		Components.setTitledBorder( settingsPanel, Settings.getLanguage(
				"gps_fotografie.tab.settings.border.title", "Foto eigenschappen") );
		
		changeThemeButton = OrbitComponents.createButton
		( Settings.getLanguage("gps_fotografie.tab.settings.change.button", "Wijzig TAG naar : ") );
		changeThemeButton.addActionListener(this);
		// It starts disabled until a photo is selected and a different theme is chosen.
		changeThemeButton.setEnabled(false);
		changeThemeButton.setToolTipText( Settings.getLanguage(
				"gps_fotografie.tab.settings.change.button.tooltip",
				"Wijzig de TAG naar een andere TAG") );
		settingsPanel.add( changeThemeButton );
		
		// de themas
		changeThemeComboBox = OrbitComponents.createComboBox
		(new DefaultComboBoxModel( this.client.getChangeThemes().toArray(new String[0]) ) );
		changeThemeComboBox.setToolTipText( Settings.getLanguage(
				"gps_fotografie.tab.settings.change.combobox.tooltip",
				"Verander de geselecteerde foto van TAG") );
		changeThemeComboBox.setEditable(false);
		// It is enabled only while a photo is selected.
		changeThemeComboBox.setEnabled(false);
		changeThemeComboBox.addItemListener(this);
		settingsPanel.add( changeThemeComboBox );
		
		// de button wijzigen positie
		movePhotoButton = photoLocator.getPhotoFunctionGroup().
		getMovePhotoFunction().getAction().createButton(true, false, true);
		movePhotoButton.setText( Settings.getLanguage(
				"gps_fotografie.tab.settings.change.position", "Wijzigen positie") );
		settingsPanel.add( movePhotoButton );
		
		// de button positioneren
		placePhotoButton = photoLocator.getPhotoFunctionGroup()
		.getPlacePhotoFunction().getAction()
		.createButton(true, false, true);
		placePhotoButton.setText( Settings.getLanguage(
				"gps_fotografie.tab.settings.place", "Positioneer"));
		settingsPanel.add( placePhotoButton );
		
		// de button wijzigen de orientatie
		rotatePhotoButton = photoLocator.getPhotoFunctionGroup()
		.getRotatePhotoFunction().getAction().createButton(true, false, true);
		rotatePhotoButton.setText( Settings.getLanguage(
				"gps_fotografie.tab.settings.change.orientation", "Wijzigen orientatie") );
		settingsPanel.add( rotatePhotoButton );
		
		// label met lege text zodat de panel gevuld wordt
		settingsPanel.add( OrbitComponents.createLabel("") );
		
		
		final JPanel noollinkerPanel = OrbitComponents.createPanel( new VerticalLayout() );
		noollinkerPanel.add( deleteButtonPanel, VerticalLayout.place(0) );
		noollinkerPanel.add( settingsPanel, VerticalLayout.place(0) );
		
		mainPanel = OrbitComponents.createPanel( new BorderLayout() );
		mainPanel.setOpaque(false);
		mainPanel.add( linkerPanel, BorderLayout.WEST);
		// This border replaces the one set earlier on centrumPanel.
		centrumPanel.setBorder(new EmptyBorder(0, 20, 0, 20) );
		mainPanel.add( centrumPanel, BorderLayout.CENTER);
		mainPanel.add( noollinkerPanel, BorderLayout.EAST);
	}
	
	/**
	 * Adds the photo functions for the popup menu.
	 */
	private void addPhotoFunctions() {
		final JPopupMenu menu = OrbitComponents.createPopupMenu();
		photoLocator.getBrowser().getPhotoList().setPopup(menu);
		final PhotoFunctionGroup group = photoLocator.getPhotoFunctionGroup();
		final List<I_PhotoFunction> functions = new ArrayList<I_PhotoFunction>();

		functions.add( group.getSelectPhotoFunction() );
		functions.add( group.getFocusPhotoFunction() );
		functions.add( group.getMovePhotoFunction() );
		functions.add( group.getRotatePhotoFunction() );
		functions.add( group.getPlacePhotoFunction() );
		// creëer en voeg show photo function toe
		showPhotoFunction = new ShowPhotoFunction(group);
		// Adding the function to the group makes it part of the photo locator's function set, and
		// not only of the popup.
		group.addFunction(showPhotoFunction);
		functions.add(showPhotoFunction);

		// Popup items appear in the order of the list above.
		Iterator<I_PhotoFunction> iterator = functions.iterator();
		while( iterator.hasNext() ) {
			I_PhotoFunction photoFunction = iterator.next();
			photoFunction.addToPopup(menu);
		}
	}
	
	/**
	 * Toon de photo-viewer in de derde venster
	 * @param photoName : de naam van de bestande
	 * @param pad : het pad naar de bestande
	 */
	public void toonInFotoViewer ( String photoName, String pad) {
		try {
			// verwijder de eventuele suffix (na de punt)
			String[] tokens = Strings.split(photoName, ".");
			String photoNaamZonderSuffix = tokens[0];
			// haal nu het bestand op
			this.imagePath = imageFetcher.getPhotoFile(photoNaamZonderSuffix, pad);
			// When the fetcher finds no file, the path from the photo is shown as is.
			if ( this.imagePath == null ) 
				this.imagePath = pad;
			Message.print("GPSFotografiePanel", "Show photo on location : " + this.imagePath);
			this.photoViewer.showImage(imagePath);
		} catch(Exception e) {
			Message.printError("GPSFotografiePanel", e, "Error bij het tonen van een foto in de viewer.");
		}
	}
	
	// ============================
	// I_ OVERRIDE
	// ============================

	public JComponent getComponent() {
		return mainPanel;
	}
	
	/**
	 * Select the 'orbit gps fotografie tab'
	 */
	private void selectTab() {
		this.client.getWorkspace().setSelectedTab(this.getComponent());
	}

	public void setSelectedTab(JComponent component) {
		JTabbedPane tabbedPane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, component);
		if ( tabbedPane != null && tabbedPane.indexOfComponent(component) != -1 )
			tabbedPane.setSelectedComponent(component);
		// selecteer de gps_fotografie-tab
		selectTab();
		
	}

	public PhotoLocator getPhotolocator() {
		return this.photoLocator;
	}
	
	public PhotoViewer getPhotoViewer () { return this.photoViewer; }
	
	/**
	 * Enable or disable the buttons.
	 */
	private void updateButtonStates() {
		boolean isSelected = getPhotolocator().getBrowser().getPhotoList().getSelectedPhoto() != null;
		deleteButton.setEnabled(isSelected);
		Object theme = changeThemeComboBox.getSelectedItem();
		// Changing is only allowed to a theme other than the one shown. Both sides are compared by
		// toString.
		changeThemeButton.setEnabled(isSelected && !theme.toString().equals(selectedTheme.toString()));
		changeThemeComboBox.setEnabled(isSelected);
	}
	
	/**
	 * zet de lijst van themes
	 */
	public void setComboboxThemas() {
		loadPhotos(this.selectedTheme.toString());
	}
	
	/**
	 * Verwijder een foto zonder inventariseren.
	 */
	public void removePhoto ( Photo photo ) {
		try {
			Object[] owners = photoLocator.getMap().findPhoto(photo);
			if ( owners == null) return;
			if ( owners.length == 0) return;
			// Only the first map object that holds the photo is used.
			Object owner = owners[0];
			String thema = photoLocator.getMap().getAttribute(owner, "Theme"); 
			
			// zoek assetes op basis van attritieten
			String naam = photo.getName();
			String pad = photo.getFile().getPath();
			// The creation date is formatted with the attribute date format, so it matches what
			// the client stores.
			String date = AttributeContentTypes.getDateFormat().format
			(photo.getCreated());
			boolean overige = client.removePhoto(naam, pad, thema, date);
			if( !overige )
				Message.print("GPSFotografiePanel", "Foto " + naam + " is niet verwijderd uit de map." );
			else
				Message.print("GPSFotografiePanel", "Foto " + naam + " is verwijderd uit de map." );
			// herlaad de finaal thumbnails van de nieuwe foto-collectie
			this.photoLocator.getBrowser().loadAllThumbnails();
			
			// sinds de wijziging van een aantal di's zou men ook opnieuw de themes 
			// moetenherladen om ze te tonen in de combobox
			client.loadThemes();
			// The reload uses the theme shown in the combo box, not the raw Theme attribute of
			// the map object.
			this.loadPhotos( this.selectedTheme.toString() );
			this.photoViewer.showImage(null);
			
			this.clientManager.getDesktop().getViewportComponent().getComponent().repaint();
		} catch ( Exception e ) {
			Message.printError("GPSFotografiePanel", e, "Error bij het verwijderen van een foto.");
		}
	}

	/**
	 * Creëer een file-array van een string-array die de prefix
	 * van de photo-url bevat.
	 * @param arrayString
	 * @return de String-file-array
	 */
	public File[] changeArrayStringToArrayFile(String[] arrayString) {
		ArrayList list = new ArrayList();
		String photoURL = this.client.getPhotoURLPrefix();
		Message.print("GPSFotografiePanel", "Prefix Photo URL : " + photoURL);
		for ( int i = 0; i < arrayString.length; i++) {
			// The prefix is joined without a separator. For example, "photos/" plus "a.jpg" gives
			// "photos/a.jpg", so the prefix must end with its own separator.
			String file = photoURL + arrayString[i];
			list.add( new File(file) );
		}
		// toArray with a zero-length File array returns an array typed File[], so the cast is
		// valid.
		File aFile[] = new File[0];
		return (File[]) list.toArray(aFile);
	}
	
	/**
	 * Plaats de foto`s van een bepaalde thema in de photolocator browser
	 * die we er meteen via zullen tonen.
	 * @param thema
	 */
	private void loadPhotos ( String thema ) {
		try {
			// haal de foto`s van het thema op
			String[] images = null;
			// Themes under the default-map prefix get their photo list from the client list call.
			// All other themes come from files.
			if ( client.hasDefaults() ) {
				if ( thema.startsWith(client.getDefaultMap()) )
					images = client.getPhotoList(thema);
				else images = client.getFilesPhotos(thema);
			}
			else {
				images = client.getFilesPhotos(thema);
			}
			
			
			if ( images == null ) {
				Message.print("GPSFotografiePanel", "No 'images' found!!");
				return;
			} 
			Message.print("GPSFotografiePanel", "Number of 'images' = " + images.length);
		
			// photo files
			File[] photoFiles = this.changeArrayStringToArrayFile(images);
			Message.print("GPSFotografiePanel", "Number of photo-files = " + photoFiles.length);
			
			// An empty result clears the import files with null rather than an empty array.
			if ( photoFiles.length == 0 )
				photoLocator.setImportFiles( null );
			else
				photoLocator.setImportFilesWithAttributeImage(photoFiles);
			
			// hierna wordt alles geladen in de browser
			if ( this.photoLocator.getImportFiles() != null ) {
				int size = this.photoLocator.getImportFiles().size();
				Message.print("GPSFotografiePanel", "We have " +  size + " photo-files.");
			}
			
		} catch ( Exception e ) {
			Message.printError("GPSFotografiePanel", e, "Error bij het  zetten van de files in de browser.");
		}
	}
	
	// =================================================
	// I_ ITEMSTATE LISTENER VEREISTEN
	// =================================================
	
	/*
	 * Wordt opgeroepen bij selecteren van een nieuw thema.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// sla in alle andere gevallen (niet een selectie) sla deze over
		if (e.getStateChange() != ItemEvent.SELECTED )
			return;
		
		if ( e.getSource() == themeComboBox ) {
			try {
				Object item = e.getItem();
				this.selectedTheme = item;
				loadPhotos( item.toString() );
				this.photoViewer.showImage(null);
				// update alle actoren
				updateButtonStates();
				
				// With the link off, clearing the map selection does not deselect in the new photo
				// list. The link is restored afterwards.
				photoLocator.setLinkWithMap(false);
				client.getClientManager().getSelectedObjectList().clear();
				client.getClientManager().getViewportComponent().getComponent ().repaint();
				photoLocator.setLinkWithMap(true);
			} catch ( Exception ex ) {
				Message.printError("GPSFotografiePanel", ex, "Error bij het veranderen van de combobox met thema's.");
			}
		}
		if( e.getSource() == changeThemeComboBox ) {
			// update alle knoppen
			updateButtonStates();
		}
	}
	
	// ===============================================
	//  I_ ACTION LISTENER VEREISTEN
	// ===============================================
	
	/**
	 * - wijzig de TAG van de foto naar een andere TAG (alleen in 1 richting)
	 * - verwijder een foto zonder inventariseren
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// verwijder een foto zonder te inventariseren
		Photo photo = null;
		if ( e.getSource() == deleteButton ) {
			photo = this.photoLocator.getBrowser().getSelectedPhoto();
			if ( photo == null ) return;
			// unselect objects
			clientManager.getSelectedObjectList().clear();
			clientManager.getViewportComponent().getComponent().repaint();
			Message.print("GPSFotografiePanel", "Verwijderen van foto : " + photo.getName());
			this.removePhoto(photo);
			updateButtonStates();
			client.repaintMap();
		}
		
		//	wijzig de TAG van een foto naar een andere TAG
		if ( e.getSource() == changeThemeButton ) {
			try {
				// belangrijk: voorkomen dat de objecteb allemaal geactiveerd worden
				updating = true;
				photoLocator.setLinkWithMap(false);
				
				String newTheme = (String) changeThemeComboBox.getSelectedItem();
				Object oldTheme = this.selectedTheme;
				if ( oldTheme == null ) {
					updating = false;
					photoLocator.setLinkWithMap(true);
					return;
				}
				photo = photoLocator.getBrowser().getSelectedPhoto();
				if( photo == null ) {
					updating = false;
					photoLocator.setLinkWithMap(true);
					return;
				} 
				// ga de attribuut halen die mapt op de photo `thema`
				Object[] owners = photoLocator.getMap().findPhoto(photo);
				if ( owners == null || owners.length == 0 ) {
					updating = false;
					photoLocator.setLinkWithMap(true);
					return;
				}
				// neem de eerste
				Object object = owners[0];
				String thema = photoLocator.getMap().getAttribute
				( object, "Theme");
				String newThema = newTheme;
				// Any target theme that starts with the default-map prefix is collapsed to the
				// default-map name itself, because that is the form stored in the Theme attribute.
				if ( client.hasDefaults() )
					if ( newTheme.startsWith( client.getDefaultMap() ) )
						newThema = client.getDefaultMap();
				
				// A missing Theme attribute, or a target equal to the current one, means nothing
				// is changed.
				if ( thema == null || thema.equals(newThema) ) {
					updating = false;
					photoLocator.setLinkWithMap(true);
					return;
				}
				
				// nieuwe TAG gevonden
				String fotoNaam = photo.getName();
				// The photo's current theme is passed as the path argument, not its file path.
				String fotoPath = thema;
				String photoDateString = AttributeContentTypes.getDateFormat().format
				(photo.getCreated());
				
				boolean changed = client.changeThemePhoto(fotoNaam, fotoPath, photoDateString, newThema);
				
				// laadt alle themes opnieuw in en daarna de photos van het geselecteerde theme
				client.loadThemes();
				
				// The list of the old theme is reloaded, so the moved photo no longer appears in
				// it.
				this.loadPhotos( oldTheme.toString() );
				this.photoViewer.showImage(null);

				String s;
				if ( changed )
					s = Settings.getLanguage("gps_fotografie.change.type.correct", "TAG aangepast");
				else
					s = Settings.getLanguage("gps_fotografie.change.type.incorrect", "TAG niet aangepast");
				MessageDialog.showInfoDialog( photoLocator.getBrowser().getComponent(), s,
						Settings.getLanguage("gps_fotografie.change.type.title", "Change TAG") );
				
				updating = false;
				photoLocator.setLinkWithMap(true);
			} catch ( Exception ex ) {
				updating = false;
				photoLocator.setLinkWithMap(true);
				Message.printError("GPSFotografiePanel", ex, "Error bij het veranderen van de TAG.");
			}
		}
	}
	
	/**
	 * Toon de geselecteerde foto in de viewer
	 */
	public void toonInViewer ( Photo photo) {
		try {
			String fileName = photo.getName();
			String pad = photo.getFile().getPath(); 
			// The call goes through the client's panel instance.
			this.client.getGPSFotografiePanel().toonInFotoViewer(fileName, pad);
		} catch ( Exception e) {
			Message.printError("GPSFotografiePanel", e, "Error bij het tonen van een foto in de viewer.");
		}
	}
	
	// I_ Photo selectie listener
	// =============================
	public void photoSelected(Object id) {
		// sla over bij selection events
		if ( updating ) return;
		ObjectHolder oh = (ObjectHolder) id;
		// Casting a null id is allowed in Java, so a map deselection still reaches the null check
		// below.
		updating = true;
		// voorkom de combo-box switches
		photoLocator.setLinkWithMap (false);
		try {
			// A null id means the map selection was cleared, so the list and the viewer are reset.
			if ( id == null ) {
				// reset de browser/photolist
				photoLocator.getBrowser().getPhotoList().deselect();
				// reset de viewer
				this.client.getGPSFotografiePanel().getPhotoViewer().showImage(null);
				updateButtonStates();
				return;
			}		
			
			String themaName = photoLocator.getMap().getAttribute
			( oh, "Theme");
			
			if ( themaName == null ) {
				// unable to read theme
				return;
			}
			if ( client.hasDefaults() ) {
				// Default-map objects carry a Theme that only starts with the default-map prefix.
				// Their real theme name comes from the Image attribute.
				if ( themaName.startsWith(client.getDefaultMap()) ) {
					String image = photoLocator.getMap().getAttribute(oh, 
							"Image");
					themaName = this.client.getNameDefaultMap(image);
				}
			}
			// getNameDefaultMap may give null, and then the object cannot be placed in a theme.
			if ( themaName == null ) {
				// unable nt find thema on image
				return;
			}
			
			// selecteer de thema van de photo in de combobox
			int index2 = themeModel.getIndexOf(themaName);
			if ( index2 != -1 ) {			
				// When the theme is already selected, nothing is set, so no reload of the list is
				// triggered.
				if ( this.themeComboBox.getSelectedIndex() == index2)
					;
				else 
					themeModel.setSelectedItem(themaName);
			}
						
			// zoek nu opnieuw de photo in de nieuwe list
			PhotoList photoList2 = photoLocator.getBrowser().getPhotoList();
			Photo photo = photoLocator.getMap().findPhoto(oh, 
					photoList2.listPhotos());
			
			if ( photo != null) {
				//  om het select event te activeren
				photoLocator.setLinkWithMap (true);
				photoLocator.getBrowser().getPhotoList().select(photo);
				// selectie
				toonInViewer( photo );
				updateButtonStates();
				selectTab();
			}
			else {
				// unselect object als het er is
				if ( photoLocator.getBrowser().getPhotoList().getSelectedPhoto() != null )
					photoLocator.getBrowser().getPhotoList().deselect();
				// reset de viewer
				this.client.getGPSFotografiePanel().getPhotoViewer().showImage(null);
				updateButtonStates();
				// Delete is forced off here even if the browser still holds a selection.
				this.deleteButton.setEnabled(false);
			}
		} catch( Exception e) {
			// On any error the viewer is cleared and delete is disabled.
			this.client.getGPSFotografiePanel().getPhotoViewer().showImage(null);
			updateButtonStates();
			this.deleteButton.setEnabled(false);
			Message.printError("GPSFotografiePanel", e, "Error bij ophalen van het 'image' attribuut van het geselecteerde object.");
		}
		finally {
			updating = false;
			photoLocator.setLinkWithMap (true);
		}
	}
	
	// =============================
	// I_ TOOLACTION LISTENER
	// =============================


	public void actionPerformed(ToolAction action) {
		// zoom heel foto uit
		if (action == maximizeAction) {
			photoViewer.zoomToExtent();
		}

		// koop kopie voor het klembord
		if (action == copyAction) {
			try {
		    	Message.print("GPSFotografiePanel", "Exporting the view as an image to the clipboard");
		    	
				// get the selected photo
		    	Photo photo = photoLocator.getBrowser().getSelectedPhoto();
		    	if ( photo == null ) return;
		    	// haal de file en het pad op
		    	String path = photo.getFile().getPath();
		    	Message.print("GPSFotografiePanel", "Path Photo is : " + path);
		    	if ( path == null ) return;
		    	
				// The busy cursor is only set after the early returns above.
				CursorManager.setBusyCursor();
				BufferedImage image = ImageReadManager.readBufferedImage(path);
		    	
				if (image != null) {
				  ClipboardUtil.setImage(image);
				}
			}
	        catch (Exception ex) {
	          Message.printError("GPSFotografiePanel", ex, "Error while copying image to clipboard");
	        }
	        CursorManager.clearBusyCursor();
		}
	      
	    if (action == saveAction ) {
	    	try {
	    		Photo photo = this.photoLocator.getBrowser().getSelectedPhoto();
	    		if ( photo == null ) return;
				String photoName = photo.getName();
				// The photo must also be in the current photo list, looked up by name.
				Photo foundPhoto = this.photoLocator.getBrowser().getPhotoList().findPhoto(photoName);
		    	if ( foundPhoto == null ) return;
	    		
		    	String[] source = {"jpg"};
				String[] description = {"Joint Photographic Group format"};
				// The suggested file name is the photo name. A null result means the dialog was
				// cancelled.
				String exportFile = FileSelection.selectWriteFile( null, this.getComponent(), 
						photo.getName(), source, description );
				if ( exportFile == null ) return;
				
				File destFile = new File(exportFile);
				File srcFile = photo.getFile();
				Message.print("GPSFotografiePanel", "Copieren "  + srcFile + " naar " + destFile);
				Files.copyFile(srcFile, destFile, null);
			} catch (Exception e) {
				Message.printError("GPSFotografiePanel", e, "Error while save as image");
			}
	    }
	}

	// ========================
	//       Verschillende
	// ========================
	
	/**
	 * @return de geselecteerde thema in de photolocator als een STRING
	 */
	public String getSelectedTag() {
		// Theme items are Strings, taken from the client's theme list.
		return (String) selectedTheme;
	}
	
	public JPanel getControlPanel () { return controlPanel; }
	
}
