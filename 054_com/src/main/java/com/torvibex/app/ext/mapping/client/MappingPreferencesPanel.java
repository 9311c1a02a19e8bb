/*
 * Builds the Swing preferences panel for the mapping extension and keeps its widgets in step with
 * the "mapping" preference package. The constructor lays out the widgets and registers this object
 * as the action listener of each one. It then reads the stored properties once and sets every
 * widget from them. After that, each user action reaches actionPerformed, which writes the changed
 * value into the shared properties object, hands the whole object back to the package and flushes
 * the manager. Most branches then fire a named event through MappingPreferencesManager, and other
 * code reads current settings through public getters that query the widgets, not the stored
 * properties.
 */
package com.torvibex.app.ext.mapping.client;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own ActionListener: one actionPerformed method tells the source widget apart by
 * reference comparison, so a new widget needs both an addActionListener call in the constructor
 * and its own branch there.
 */
public class MappingPreferencesPanel implements ActionListener {
	//Button extension
	private JRadioButton mobileRadio;
	private JRadioButton indoorRadio;
	private JRadioButton uasRadio;
	private JRadioButton obliqueRadio;	
	private JRadioButton terrestrialRadio;
	//Synchronization
	private JCheckBox syncViewsCheckBox;
	private JCheckBox syncMapsCheckBox;
	//Scale
	private JCheckBox followZoomCheckBox;
	/**
	 * Enabled only while followZoomCheckBox is selected, but its own checked state is kept and
	 * saved even while it is disabled.
	 */
	private JCheckBox forceEqualZoomCheckBox;
	//Display
	private JRadioButton horizontalRadio;
	private JRadioButton verticalRadio;
	private JRadioButton tiledRadio;
	//Display Viewing Direction
	private JCheckBox viewingDirectionCheckBox;
	//Rearrange images
	private JToggleButton rearrangeViewsToggle;
	//Open image at selection
	private JCheckBox openImageCheckBox;
	//visibility at open Mapping resource
	private JCheckBox annotationCheckBox;
	private JCheckBox panoramaCheckBox;
	private JCheckBox planarCheckBox;
	private JCheckBox pointCloudCheckBox;
	private JCheckBox envelopeCheckBox;
	private JCheckBox trajectoryCheckBox;
	private JCheckBox trajectorySimplifiedCheckBox;
	private JCheckBox dtmCheckBox;
	private JCheckBox orthoCheckBox;
	private JCheckBox meshCheckBox;
	//panel
	private JPanel extensionPanel;
	private JPanel syncPanel;
	private JPanel zoomPanel;
	private JPanel viewsInTabPanel;
	private JPanel viewingDirectionPanel;
	private JPanel rearrangeViewsPanel;
	private JPanel openImagePanel;
	private JPanel mainPanel;

	/**
	 * Obtained from the extension; each save asks it for the "mapping" package and flushes it
	 * after the properties are handed over.
	 */
	private PreferenceManager preferenceManager;
	/**
	 * In-memory copy of the mapping preferences: filled once in the constructor, then updated key
	 * by key by every save before the whole object is written back to the package.
	 */
	private Properties properties;
	private MappingExtension extension;
	/**
	 * Told to reset its maximized view when the rearrange toggle changes, and to show or hide its
	 * window from the toggle's own branch.
	 */
	private RearrangeViewsManager rearrangeViewsManager;
	
	/**
	 * Creates a new MappingPreferencesPanel.
	 * @param extension MappingExtension
	 * @param rearrangeViewsManager RearrangeViewsManager
	 */
	public MappingPreferencesPanel(MappingExtension extension, RearrangeViewsManager rearrangeViewsManager) {		
		this.extension = extension;
		this.rearrangeViewsManager = rearrangeViewsManager;
		properties = new Properties();
		// The extension must be non-null, since its preference manager is fetched here and every
		// later save depends on it.
		preferenceManager = this.extension.getPreferenceManager();
		//default extension
		mobileRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("mobile"));
		// Listeners are registered now, but the load step at the end only calls setSelected, which
		// fires no action events in Swing, so building the panel saves nothing and fires no
		// preference events.
		mobileRadio.addActionListener(this);
		indoorRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("indoor"));
		indoorRadio.addActionListener(this);
		uasRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("uas"));
		uasRadio.addActionListener(this);	
		obliqueRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("oblique"));
		obliqueRadio.addActionListener(this);	
		terrestrialRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("terrestrial"));
		terrestrialRadio.addActionListener(this);	
		// Grouping makes the five extension buttons mutually exclusive, so saveDefaultExtension
		// finds at most one of them selected.
		ButtonGroup extensionGroup = new ButtonGroup();
		extensionGroup.add(mobileRadio);
		extensionGroup.add(indoorRadio);
		extensionGroup.add(uasRadio);
		extensionGroup.add(obliqueRadio);
		extensionGroup.add(terrestrialRadio);
		extensionPanel = OrbitComponents.createPanel(new HorizontalLayout());
		// The label comes first, then the buttons in the order uas, indoor, mobile, oblique,
		// terrestrial, which differs from the order in which they were created above.
		extensionPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.primary_extension", "Primary Mapping extension")+" : "), HorizontalLayout.place(0));
		extensionPanel.add(uasRadio, HorizontalLayout.place(10));
		extensionPanel.add(indoorRadio, HorizontalLayout.place(10));
		extensionPanel.add(mobileRadio, HorizontalLayout.place(10));
		extensionPanel.add(obliqueRadio, HorizontalLayout.place(10));
		extensionPanel.add(terrestrialRadio, HorizontalLayout.place(10));
		//sync
		syncViewsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.sync_views", "Synchronize Views"));
		syncViewsCheckBox.addActionListener(this);
		syncMapsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.sync_maps", "Synchronize Map from Views"));
		syncMapsCheckBox.addActionListener(this);
		syncPanel = OrbitComponents.createPanel(new VerticalLayout());
		syncPanel.add(syncViewsCheckBox, VerticalLayout.place(0));
		syncPanel.add(syncMapsCheckBox, VerticalLayout.place(0));
		//zoom
		followZoomCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.follow_zoom", "Follow Zoom"));
		followZoomCheckBox.addActionListener(this);
		forceEqualZoomCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.force_equal_zoom", "Force equal Zoom"));
		forceEqualZoomCheckBox.addActionListener(this);
		zoomPanel = OrbitComponents.createPanel(new VerticalLayout());
		zoomPanel.add(followZoomCheckBox, VerticalLayout.place(0));
		zoomPanel.add(forceEqualZoomCheckBox, VerticalLayout.place(0));
		//display mapping resource
		horizontalRadio = OrbitComponents.createRadioButton(Settings.getLanguage("mapping.preferences.radio.horizontal", "Horizontal"));
		horizontalRadio.addActionListener(this);
		// Selected before the group exists, so when the group is built horizontal becomes its one
		// selected button; the load step later replaces this with the stored choice.
		horizontalRadio.setSelected(true);
		verticalRadio = OrbitComponents.createRadioButton(Settings.getLanguage("mapping.preferences.radio.vertical", "Vertical"));
		verticalRadio.addActionListener(this);
		tiledRadio = OrbitComponents.createRadioButton(Settings.getLanguage("mapping.preferences.radio.tiled", "Tiled"));
		tiledRadio.addActionListener(this);
		ButtonGroup viewsGroup = new ButtonGroup();
		viewsGroup.add(horizontalRadio);
		viewsGroup.add(verticalRadio);
		viewsGroup.add(tiledRadio);
		viewsInTabPanel = OrbitComponents.createPanel(new HorizontalLayout());
		viewsInTabPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.views_in_tab", "Views in Tab")+" : "), HorizontalLayout.place(0));
		viewsInTabPanel.add(horizontalRadio, HorizontalLayout.place(10));
		viewsInTabPanel.add(verticalRadio, HorizontalLayout.place(10));
		viewsInTabPanel.add(tiledRadio, HorizontalLayout.place(10));
		//display viewing direction
		viewingDirectionCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.viewing_direction", "Display viewing direction label"));
		viewingDirectionCheckBox.addActionListener(this);
		viewingDirectionPanel = OrbitComponents.createPanel(new HorizontalLayout());
		viewingDirectionPanel.add(viewingDirectionCheckBox, HorizontalLayout.place(0));
		//rearrange views
		rearrangeViewsToggle = OrbitComponents.createToggleButton(Settings.getLanguage("mapping.preferences.toggle.rearrange_views.show", "Show"));
		// The initial text is Show; updateRearrangeViewsLabel later swaps it between Show and Hide
		// according to the selection.
		rearrangeViewsToggle.addActionListener(this);
		rearrangeViewsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		rearrangeViewsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.rearrange_views", "Rearrange the Views in 1 overview panel")+" : "), HorizontalLayout.place(0));
		rearrangeViewsPanel.add(rearrangeViewsToggle, HorizontalLayout.place(0));
		//open image at selection
		openImageCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.open_image_at_selection", "Open image at object selection by distance"));
		openImageCheckBox.addActionListener(this);
		openImagePanel = OrbitComponents.createPanel(new HorizontalLayout());
		openImagePanel.add(openImageCheckBox, HorizontalLayout.place(0));
		//settings panel
		JPanel settingsPanel = OrbitComponents.createPanel(new VerticalLayout());
		settingsPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.settings", "Settings")));
		settingsPanel.add(extensionPanel, VerticalLayout.place(0, true));
		settingsPanel.add(syncPanel, VerticalLayout.place(10, true));
		settingsPanel.add(zoomPanel, VerticalLayout.place(10, true));
		settingsPanel.add(viewsInTabPanel, VerticalLayout.place(10, true));
		settingsPanel.add(viewingDirectionPanel, VerticalLayout.place(10, true));
		settingsPanel.add(rearrangeViewsPanel, VerticalLayout.place(10, true));
		settingsPanel.add(openImagePanel, VerticalLayout.place(10, true));
		//visibility at open Mapping resource
		JLabel visibilityLabel = OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.visibility", "Visibility at open Mapping resource")+" : ");
		annotationCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_annotation", "Annotation"));
		annotationCheckBox.addActionListener(this);
		panoramaCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_panorama", "Panorama"));
		panoramaCheckBox.addActionListener(this);
		planarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_planar", "Planar"));
		planarCheckBox.addActionListener(this);
		pointCloudCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_pointcloud", "Point Cloud"));
		pointCloudCheckBox.addActionListener(this);
		envelopeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_envelope", "Envelope"));
		envelopeCheckBox.addActionListener(this);
		trajectoryCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_trajectory", "Trajectory"));
		trajectoryCheckBox.addActionListener(this);	
		trajectorySimplifiedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_trajectory_simplified", "Trajectory Simplified"));
		trajectorySimplifiedCheckBox.addActionListener(this);	
		dtmCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_dtm", "Dtm"));
		dtmCheckBox.addActionListener(this);	
		orthoCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_ortho", "Ortho"));
		orthoCheckBox.addActionListener(this);	
		meshCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.visible_mesh", "Mesh"));
		meshCheckBox.addActionListener(this);		
		// The ten visibility boxes are added alternately from two sequences (annotation, panorama,
		// planar, point cloud, envelope, and trajectory, simplified trajectory, dtm, ortho, mesh),
		// so the add order decides where each one lands in the table.
		JPanel visibilityCheckBoxPanel = OrbitComponents.createPanel(new TableLayout(2, new Insets(2, 2, 2, 2), 20, 0));
		visibilityCheckBoxPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
		visibilityCheckBoxPanel.add(annotationCheckBox);
		visibilityCheckBoxPanel.add(trajectoryCheckBox);
		visibilityCheckBoxPanel.add(panoramaCheckBox);
		visibilityCheckBoxPanel.add(trajectorySimplifiedCheckBox);
		visibilityCheckBoxPanel.add(planarCheckBox);
		visibilityCheckBoxPanel.add(dtmCheckBox);
		visibilityCheckBoxPanel.add(pointCloudCheckBox);
		visibilityCheckBoxPanel.add(orthoCheckBox);
		visibilityCheckBoxPanel.add(envelopeCheckBox);
		visibilityCheckBoxPanel.add(meshCheckBox);

		JPanel datasetListPanel = OrbitComponents.createPanel(new VerticalLayout());
		datasetListPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.datasetlist", "Dataset List")));	
		datasetListPanel.add(visibilityLabel, VerticalLayout.place(0, true));
		datasetListPanel.add(visibilityCheckBoxPanel, VerticalLayout.place(0, true));
		//main panel
		mainPanel = OrbitComponents.createPanel(new VerticalLayout());
		mainPanel.add(settingsPanel, VerticalLayout.place(0, true));
		mainPanel.add(datasetListPanel, VerticalLayout.place(5, true));
		
		//load preferences
		try {
			// Passes the shared properties object to the stored "mapping" package once; every
			// getProperty call below reads from that object.
			PreferencePackage pp = this.preferenceManager.getPackage("mapping");
			pp.getProperties(properties);
		} catch (Exception e) {
			// A load failure is only printed; construction goes on and each getProperty below
			// falls back to its own default for any key the properties object lacks.
			Message.printError("MappingPreferencesPanel", e, "Error while loading preferences");			
		}							
		//default extension
		String language = getDefaultMappingExtension();		
		// Any stored value other than indoor, uas, oblique or terrestrial selects mobileRadio; for
		// example "indoor" selects indoorRadio, while an unknown "aerial" falls back to mobile
		// just like "mobile" itself.
		if(!language.equals("mobile")){
			if(language.equals("indoor"))
				indoorRadio.setSelected(true);
			else if(language.equals("uas"))
				uasRadio.setSelected(true);
			else if(language.equals("oblique"))
				obliqueRadio.setSelected(true);
			else if (language.equals("terrestrial"))
				terrestrialRadio.setSelected(true);
			else
				mobileRadio.setSelected(true);
		}else
			mobileRadio.setSelected(true);
		// Extension buttons stay hidden until shown through setExtensionComponentVisible
		mobileRadio.setVisible(false);
		indoorRadio.setVisible(false);
		uasRadio.setVisible(false);
		obliqueRadio.setVisible(false);	
		terrestrialRadio.setVisible(false);
		//sync
		String syncViews = properties.getProperty("SyncViews", "false");
		// Numbers.getBoolean gets both the stored string and a fallback; here the fallback matches
		// the getProperty default, so a missing key yields false either way.
		boolean check = Numbers.getBoolean(syncViews, false);	
		syncViewsCheckBox.setSelected(check);
		String syncMaps = properties.getProperty("SyncMaps", "false");
		check = Numbers.getBoolean(syncMaps, false);	
		syncMapsCheckBox.setSelected(check);
		//zoom
		String followZoom = properties.getProperty("FollowZoom", "false");
		check = Numbers.getBoolean(followZoom, false);	
		followZoomCheckBox.setSelected(check);
		// The enabled state is taken from the follow-zoom value before check is reused, so
		// force-equal-zoom starts greyed out unless follow zoom was stored as true, the same rule
		// actionPerformed applies later.
		forceEqualZoomCheckBox.setEnabled(check);
		String forceEqualZoom = properties.getProperty("ForceEqualZoom", "false");
		check = Numbers.getBoolean(forceEqualZoom, false);	
		forceEqualZoomCheckBox.setSelected(check);
		//tab
		String tab = properties.getProperty("ViewsInTab", "horizontal");		
		// Same fallback pattern as the extension: only vertical and tiled pick their own button,
		// and any other stored text selects horizontal.
		if(!tab.equals("horizontal")){
			if(tab.equals("vertical"))
				verticalRadio.setSelected(true);
			else if(tab.equals("tiled"))
				tiledRadio.setSelected(true);
			else
				horizontalRadio.setSelected(true);
		}else
			horizontalRadio.setSelected(true);
		//display viewing direction
		String displayViewingDirection = properties.getProperty("DisplayViewingDirection", "false");
		check = Numbers.getBoolean(displayViewingDirection, false);
		viewingDirectionCheckBox.setSelected(check);
		//rearrange
		updateRearrangeViewsLabel();
		//open image
		String openImage = properties.getProperty("OpenImageAtSelection", "false");
		check = Numbers.getBoolean(openImage, false);
		openImageCheckBox.setSelected(check);
		//visibility at open mapping resource
		String visibleAnnotation = properties.getProperty("VisibleAnnotation", "false");
		check = Numbers.getBoolean(visibleAnnotation, false);
		annotationCheckBox.setSelected(check);
		// Panorama and planar default to true, unlike the other eight visibility keys, so with no
		// stored preference those two boxes start checked.
		String visiblePanorama = properties.getProperty("VisiblePanorama", "true");
		check = Numbers.getBoolean(visiblePanorama, true);
		panoramaCheckBox.setSelected(check);
		String visiblePlanar = properties.getProperty("VisiblePlanar", "true");
		check = Numbers.getBoolean(visiblePlanar, true);
		planarCheckBox.setSelected(check);
		String visiblePointCloud = properties.getProperty("VisiblePointCloud", "false");
		check = Numbers.getBoolean(visiblePointCloud, false);
		pointCloudCheckBox.setSelected(check);
		String visibleEnvelope = properties.getProperty("VisibleEnvelope", "false");
		check = Numbers.getBoolean(visibleEnvelope, false);
		envelopeCheckBox.setSelected(check);
		String visibleTrajectory = properties.getProperty("VisibleTrajectory", "false");
		check = Numbers.getBoolean(visibleTrajectory, false);
		trajectoryCheckBox.setSelected(check);
		String visibleTrajectorySimplified = properties.getProperty("VisibleTrajectorySimplified", "false");
		check = Numbers.getBoolean(visibleTrajectorySimplified, false);
		trajectorySimplifiedCheckBox.setSelected(check);
		String visibleDtm = properties.getProperty("VisibleDtm", "false");
		check = Numbers.getBoolean(visibleDtm, false);
		dtmCheckBox.setSelected(check);
		String visibleOrtho = properties.getProperty("VisibleOrtho", "false");
		check = Numbers.getBoolean(visibleOrtho, false);
		orthoCheckBox.setSelected(check);
		String visibleMesh = properties.getProperty("VisibleMesh", "false");
		check = Numbers.getBoolean(visibleMesh, false);
		meshCheckBox.setSelected(check);
	}

	/**
	 * Gets the component of this panel.
	 * @return component
	 */
	public JComponent getComponent() {
		// Returns the same panel instance on every call; it is built once in the constructor.
		return mainPanel;
	}

	/**
	 * Sets the corresponding mapping extension Component visible.
	 * @param mappingExtension mapping Extension
	 */
	public void setExtensionComponentVisible(String mappingExtension){
		// A null name is ignored and an unknown name matches no branch, so nothing changes. This
		// method only ever shows a button; nothing in this class hides one again after
		// construction.
		if(mappingExtension == null)
			return;
		
		if(mappingExtension.equals("mobile"))
			mobileRadio.setVisible(true);
		else if(mappingExtension.equals("indoor"))
			indoorRadio.setVisible(true);
		else if(mappingExtension.equals("uas"))
			uasRadio.setVisible(true);
		else if(mappingExtension.equals("oblique"))
			obliqueRadio.setVisible(true);	
		else if(mappingExtension.equals("terrestrial"))
			terrestrialRadio.setVisible(true);	
	}
	
	/**
	 * Return the default Mapping Extension
	 * @return default Mapping Extension
	 */
	public String getDefaultMappingExtension(){		
		// Reads the properties object, not the radio buttons, so it returns the value last loaded
		// or saved there, and mobile when the key was never set.
		return properties.getProperty("DefaultExtension", "mobile");
	}
	
	/**
	 * Gets and saves the default mapping extension.
	 */
	private void saveDefaultExtension() {
		try {
			PreferencePackage pp = preferenceManager.getPackage("mapping");
			// Checks the buttons in a fixed order and stores the first one selected; with the
			// button group at most one is selected, and the final branch stores mobile when none
			// is.
			if(mobileRadio.isSelected())				
				properties.setProperty("DefaultExtension", "mobile");
			else if(indoorRadio.isSelected())
				properties.setProperty("DefaultExtension", "indoor");
			else if(uasRadio.isSelected())
				properties.setProperty("DefaultExtension", "uas");	
			else if(obliqueRadio.isSelected())
				properties.setProperty("DefaultExtension", "oblique");
			else if(terrestrialRadio.isSelected())
				properties.setProperty("DefaultExtension", "terrestrial");			
			else
				properties.setProperty("DefaultExtension", "mobile");
						
			// The whole properties object is handed over, so every key it holds, not only
			// DefaultExtension, is written with its current value before the flush; the other
			// saves work the same way.
			pp.setProperties(properties);
			preferenceManager.flush();
		} catch (Exception e) {
			// A failure is only printed: the radio stays selected in the UI even if the stored
			// value did not change, and actionPerformed still fires DefaultExtension afterwards.
			Message.printError("MappingPreferencesPanel", e, "Error while set property 'default mapping extension'");
		}
	}
	
	/**
	 * Can synchronize images in Views
	 * @return true or false
	 */
	public boolean canSyncViews(){		
		// Reads the live checkbox state, which can differ from the stored preference if the last
		// save threw.
		return syncViewsCheckBox.isSelected();
	}
	
	/**
	 * Can synchronize Maps with images
	 * @return true or false
	 */
	public boolean canSyncMaps(){		
		return syncMapsCheckBox.isSelected();
	}
	
	/**
	 * Can follow Zoom
	 * @return true or false
	 */
	public boolean canFollowZoom(){		
		return followZoomCheckBox.isSelected();
	}
	
	/**
	 * Can force equal Zoom
	 * @return true or false
	 */
	public boolean canForceEqualZoom(){		
		// Returns the checked state even while the box is disabled because follow zoom is off, so
		// a caller that needs the combined rule must also check canFollowZoom.
		return forceEqualZoomCheckBox.isSelected();
	}
	
	/**
	 * Returns the type of displaying views in tabs.
	 * @return the type
	 */
	public String showViewsInTab(){
		// Maps the selected button to the same strings that saveViewsInTab stores under ViewsInTab
		// and the constructor reads back.
		if (horizontalRadio.isSelected())
			return "horizontal";
		else if(verticalRadio.isSelected())
			return "vertical";
		else if (tiledRadio.isSelected())
			return "tiled";
		else
			return null;
	}
	
	/**
	 * Returns whether to display the viewing direction
	 * @return true or false
	 */
	public boolean canDisplayViewingDirection(){
		return viewingDirectionCheckBox.isSelected();
	}
	
	/**
	 * Returns whether views can be rearranged
	 * @return true or false
	 */
	public boolean canRearrangeViews(){
		// This state is never written to preferences; it changes only through the user toggling it
		// or through deselectToggleRearrangeViews.
		return rearrangeViewsToggle.isSelected();
	}
	
	/**
	 * Returns whether the image is opened at object selection by distance.
	 * @return true or false
	 */
	public boolean openImageAtSelection(){
		return openImageCheckBox.isSelected();
	}
	
	/**
	 * Return whether the given layer of Mapping Resource are enabled
	 * @return true or false
	 */
	public boolean visibleOpenMappingResource(String str){
		// The argument is the preference key name; for example "VisibleDtm" returns dtmCheckBox's
		// state. Any other string, including a differently cased key, matches no branch and
		// returns false, and a null argument throws NullPointerException at the first equals.
		boolean checked = false;
		if(str.equals("VisibleAnnotation"))
			checked = annotationCheckBox.isSelected();
		else if(str.equals("VisiblePanorama"))
			checked = panoramaCheckBox.isSelected();
		else if(str.equals("VisiblePlanar"))
			checked = planarCheckBox.isSelected();
		else if(str.equals("VisiblePointCloud"))
			checked = pointCloudCheckBox.isSelected();
		else if(str.equals("VisibleEnvelope"))
			checked = envelopeCheckBox.isSelected();
		else if(str.equals("VisibleTrajectory"))
			checked = trajectoryCheckBox.isSelected();
		else if(str.equals("VisibleTrajectorySimplified"))
			checked = trajectorySimplifiedCheckBox.isSelected();
		else if(str.equals("VisibleDtm"))
			checked = dtmCheckBox.isSelected();
		else if(str.equals("VisibleOrtho"))
			checked = orthoCheckBox.isSelected();
		else if(str.equals("VisibleMesh"))
			checked = meshCheckBox.isSelected();

		return checked;
	}
	
	/**
	 * Updates the label of the rearrange views button.
	 */
	private void updateRearrangeViewsLabel(){
		// Shows Hide while selected and Show otherwise, so the label names what the next click
		// does to the rearrange window.
		if(rearrangeViewsToggle.isSelected())
			rearrangeViewsToggle.setText(Settings.getLanguage("mapping.preferences.toggle.rearrange_views.hide", "Hide"));
		else
			rearrangeViewsToggle.setText(Settings.getLanguage("mapping.preferences.toggle.rearrange_views.show", "Show"));
	}
	
	/**
	 * Deselects the rearrange views button.
	 */
	public void deselectToggleRearrangeViews(){
		// setSelected fires no action event, so this repeats the label update, view reset and
		// RearrangeViews event by hand; unlike the toggle's own branch, it does not call
		// showWindow.
		rearrangeViewsToggle.setSelected(false);
		updateRearrangeViewsLabel();
		rearrangeViewsManager.setMaximizeOrRestoreView(null);
		MappingPreferencesManager.fireMappingPreferencesListeners("RearrangeViews");
	}
	
	/**
	 * Gets and saves the type of display views in tab.
	 */
	private void saveViewsInTab() {
		try {
			PreferencePackage pp = preferenceManager.getPackage("mapping");
			// Only vertical and tiled are tested; any other state, including horizontal, stores
			// horizontal.
			if(verticalRadio.isSelected())
				properties.setProperty("ViewsInTab", "vertical");
			else if(tiledRadio.isSelected())
				properties.setProperty("ViewsInTab", "tiled");			
			else
				properties.setProperty("ViewsInTab", "horizontal");			

			pp.setProperties(properties);
			preferenceManager.flush();
		} catch (Exception e) {
			Message.printError("MappingPreferencesPanel", e, "Error while set property 'views-in-tab'");
		}
	}

	/**
	 * Each branch matches the event source by identity. Setting branches store the new value,
	 * flush, then fire an event named after the key. That event sits outside the try, so it fires
	 * even when the save threw.
	 */
	@Override
	/**
	 * An action has been performed on one of the elements of this JPanel.
	 * @param actionEvent ActionEvent
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		if (actionEvent.getSource() == mobileRadio) {
			saveDefaultExtension();
			// The five extension branches are identical: saveDefaultExtension reads whichever
			// button the group now has selected, so the source itself is not passed on.
			MappingPreferencesManager.fireMappingPreferencesListeners("DefaultExtension");
		} else if (actionEvent.getSource() == indoorRadio) {
			saveDefaultExtension();
			MappingPreferencesManager.fireMappingPreferencesListeners("DefaultExtension");
		} else if (actionEvent.getSource() == uasRadio) {
			saveDefaultExtension();
			MappingPreferencesManager.fireMappingPreferencesListeners("DefaultExtension");
		} else if (actionEvent.getSource() == obliqueRadio) {
			saveDefaultExtension();
			MappingPreferencesManager.fireMappingPreferencesListeners("DefaultExtension");
		} else if (actionEvent.getSource() == terrestrialRadio) {
			saveDefaultExtension();
			MappingPreferencesManager.fireMappingPreferencesListeners("DefaultExtension");
		} else if (actionEvent.getSource() == syncViewsCheckBox) {
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				// Concatenating with "" turns the boolean into "true" or "false", the same text
				// the constructor reads back through Numbers.getBoolean.
				properties.setProperty("SyncViews", ""+syncViewsCheckBox.isSelected());
				
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'sync-views'");
			}
			MappingPreferencesManager.fireMappingPreferencesListeners("SyncViews");
		} else if (actionEvent.getSource() == syncMapsCheckBox) {
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				properties.setProperty("SyncMaps", ""+syncMapsCheckBox.isSelected());
				
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'sync-maps'");
			}
			MappingPreferencesManager.fireMappingPreferencesListeners("SyncMaps");
		} else if (actionEvent.getSource() == followZoomCheckBox) {
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				properties.setProperty("FollowZoom", ""+followZoomCheckBox.isSelected());
				
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'follow-zoom'");
			}
			// Re-evaluated after every follow-zoom change so force-equal-zoom can be used only
			// while follow zoom is on; its checked state is kept, not cleared.
			forceEqualZoomCheckBox.setEnabled(followZoomCheckBox.isSelected());
			MappingPreferencesManager.fireMappingPreferencesListeners("FollowZoom");
		} else if(actionEvent.getSource() == forceEqualZoomCheckBox) {
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				properties.setProperty("ForceEqualZoom", ""+forceEqualZoomCheckBox.isSelected());
				
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'force-equal-zoom'");
			}
			MappingPreferencesManager.fireMappingPreferencesListeners("ForceEqualZoom");
		} else if (actionEvent.getSource() == horizontalRadio) {
			// As with the extension buttons, saveViewsInTab works out the value from the group's
			// selection, so all three radio branches run the same two calls.
			saveViewsInTab();
			MappingPreferencesManager.fireMappingPreferencesListeners("ViewsInTab");
		} else if (actionEvent.getSource() == verticalRadio) {
			saveViewsInTab();
			MappingPreferencesManager.fireMappingPreferencesListeners("ViewsInTab");
		} else if (actionEvent.getSource() == tiledRadio) {
			saveViewsInTab();
			MappingPreferencesManager.fireMappingPreferencesListeners("ViewsInTab");
		} else if (actionEvent.getSource() == viewingDirectionCheckBox) {
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				properties.setProperty("DisplayViewingDirection", ""+viewingDirectionCheckBox.isSelected());
				
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'display-viewing-direction'");
			}
			MappingPreferencesManager.fireMappingPreferencesListeners("DisplayViewingDirection");
		} else if(actionEvent.getSource() == rearrangeViewsToggle) {
			updateRearrangeViewsLabel();
			// Clears any maximized view before the listeners hear RearrangeViews, and only then is
			// the window shown or hidden to match the new toggle state.
			rearrangeViewsManager.setMaximizeOrRestoreView(null);
			MappingPreferencesManager.fireMappingPreferencesListeners("RearrangeViews");
			rearrangeViewsManager.showWindow(rearrangeViewsToggle.isSelected());
		} else if(actionEvent.getSource() == openImageCheckBox) {
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				properties.setProperty("OpenImageAtSelection", ""+openImageCheckBox.isSelected());
				
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'open-image-at-selection'");
			}
			MappingPreferencesManager.fireMappingPreferencesListeners("OpenImageAtSelection");
		} else if(actionEvent.getSource() == annotationCheckBox  || 
				actionEvent.getSource() == panoramaCheckBox  || 
				actionEvent.getSource() == planarCheckBox  || 
				actionEvent.getSource() == pointCloudCheckBox  || 
				actionEvent.getSource() == envelopeCheckBox  || 
				actionEvent.getSource() == trajectoryCheckBox  || 
				actionEvent.getSource() == trajectorySimplifiedCheckBox  || 
				actionEvent.getSource() == dtmCheckBox  ||
				actionEvent.getSource() == orthoCheckBox  || 
				actionEvent.getSource() == meshCheckBox) {
			// A change to any one visibility box rewrites all ten keys from the current boxes, so
			// they are saved together; this branch fires no preferences event.
			try {
				PreferencePackage pp = preferenceManager.getPackage("mapping");
				properties.setProperty("VisibleAnnotation", ""+annotationCheckBox.isSelected());
				properties.setProperty("VisiblePanorama", ""+panoramaCheckBox.isSelected());
				properties.setProperty("VisiblePlanar", ""+planarCheckBox.isSelected());
				properties.setProperty("VisiblePointCloud", ""+pointCloudCheckBox.isSelected());	
				properties.setProperty("VisibleEnvelope", ""+envelopeCheckBox.isSelected());
				properties.setProperty("VisibleTrajectory", ""+trajectoryCheckBox.isSelected());
				properties.setProperty("VisibleTrajectorySimplified", ""+trajectorySimplifiedCheckBox.isSelected());
				properties.setProperty("VisibleDtm", ""+dtmCheckBox.isSelected());
				properties.setProperty("VisibleOrtho", ""+orthoCheckBox.isSelected());
				properties.setProperty("VisibleMesh", ""+meshCheckBox.isSelected());
				
				// Same write-then-flush order as the other saves; if getPackage throws, none of
				// the ten values reach the properties object.
				pp.setProperties(properties);
				preferenceManager.flush();
			} catch (Exception e) {
				Message.printError("MappingPreferencesPanel", e, "Error while set property 'visible-open-mapping-resource'");
			}
		}
	}
}
