/*
 * Builds and fills the inspector side panel for the catalog selection, reading the selection and
 * the resource type string from the shared controlCenter. setPanel is the entry point. With
 * exactly one selected overlay object, it copies name, folder, status, metadata and import log
 * into labels and rebuilds the content boxes or the property list; updateInfoRows and updateLayout
 * then pick the rows and sections shown for the type. With any other selection, it clears every
 * field and puts a summary totalled over the selection, or over all overlay objects, into the main
 * panel. The static set...Texts helpers turn metadata strings into "title : value" lines for
 * ContentPanel boxes, and actionPerformed serves the open-location and show-log buttons.
 */
package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.component.CollapsiblePanel;
import com.torvibex.app.ext.catalog.component.ContentPanel;
import com.torvibex.app.ext.catalog.filter.CatalogGenericFilter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
import com.torvibex.app.ext.catalog.overlay.MapOverlayObject;
import com.torvibex.app.ext.mapping.logging.ILoggingListener;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.InfoLogObject;
import com.torvibex.app.ext.mapping.logging.LogWindow;
import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.PlanarConfiguration;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Shows all the details of the resource.
 */
public final class DetailPanel implements ILoggingListener, ActionListener {
	// general
	private ControlCenter controlCenter;
	/**
	 * Root component returned by getComponent. updateLayout and the summary branch of setPanel
	 * both empty it and add a single child, so anything added to it from outside is dropped on the
	 * next setPanel call.
	 */
	private JPanel mainPanel;
	private JLabel nameLabel;
	private JLabel folderLabel;
	/**
	 * Text areas whose current text is measured by addNameRow and addFolderRow to choose the row
	 * layout. setPanel must therefore set their text before updateInfoRows runs, or the layout is
	 * chosen from the previous selection's text.
	 */
	private JTextArea nameText;
	private JTextArea folderText;
	/**
	 * Enabled near the end of setPanel only when exactly one resource is selected and it is either
	 * an archive or its project file exists. Clicking it opens the parent directory of that
	 * project file.
	 */
	private JButton openLocationButton;
	/**
	 * The three type panels. updateLayout puts exactly one of them into mainPanel, chosen by the
	 * selected resource type string, and refills only that one with its sections. The other two
	 * are emptied.
	 */
	private JPanel mappingPanel;
	private JPanel genericPanel;
	private JPanel assetPanel;
	/**
	 * Hold the name and folder rows, plus status, job and comment rows for mapping resources.
	 * updateInfoRows empties and rebuilds all three on every setPanel call.
	 */
	private JPanel mappingDetailsPanel;
	private JPanel genericDetailsPanel;
	private JPanel assetDetailsPanel;
	// mapping
	private JLabel statusLabel;
	/**
	 * Title labels are enabled or disabled as a group at the end of setPanel. A single mapping
	 * resource enables all of them; any selection other than exactly one object disables them.
	 */
	private JLabel startDateLabel;
	private JLabel stopDateLabel;
	private JLabel vehicleLabel;
	private JLabel systemLabel;
	private JLabel driverLabel;
	private JLabel operatorLabel;
	private JLabel timezoneLabel;
	private JLabel jobLabel;
	private JLabel commentLabel;
	private JLabel templateLabel;
	private JLabel importDateLabel;
	private JLabel importOperatorLabel;
	private JLabel importCrsLabel;
	/**
	 * Value labels start empty. A single mapping resource fills them with its metadata, using " -
	 * " where a value is missing. Any other selection resets them to "".
	 */
	private JLabel statusValueLabel;
	private JLabel startDateValueLabel;
	private JLabel stopDateValueLabel;
	private JLabel vehicleValueLabel;
	private JLabel systemValueLabel;
	private JLabel driverValueLabel;
	private JLabel operatorValueLabel;
	private JLabel timezoneValueLabel;
	private JLabel jobValueLabel;
	/**
	 * A text area rather than a label, so updateInfoRows can measure its text and stack it below
	 * its title when it is wider than 120 pixels.
	 */
	private JTextArea commentText;
	private JLabel templateValueLabel;
	private JLabel importDateValueLabel;
	private JLabel importOperatorValueLabel;
	private JLabel importCrsValueLabel;
	/**
	 * Collapsible sections filled from the overlay object's consolidate and export label and
	 * texts. updateLayout shows them only when the object reports isConsolidate or isExport;
	 * setPanel clears them when the selection is not exactly one object.
	 */
	private CollapsiblePanel consolidatePanel;
	private CollapsiblePanel exportPanel;
	// generic and asset
	private JPanel genericPropertiesPanel;
	/**
	 * Property containers with a one-column TableLayout. updatePropertiesPanels empties and
	 * refills them for generic and asset resources, and the clear branch of setPanel empties them.
	 */
	private JPanel assetPropertiesPanel;
	// logging
	private JButton showLogButton;
	/**
	 * Created last in the constructor, with the main panel as owner; this is why mainPanel must
	 * exist before that line. setPanel resets its logging to nulls on every call and sets it again
	 * only for a single mapping resource.
	 */
	private LogWindow logWindow;

	// mapping
	private JPanel contentPanel;
	/**
	 * Each of these fields is replaced by a new ContentPanel on every content update. The new box
	 * is created with the previous instance's isOpen value, so a box the user expanded stays
	 * expanded for the next selection.
	 */
	private ContentPanel resourceContent;
	private ContentPanel trajectoryContent;
	private ContentPanel availabilityContent;
	private ContentPanel sphericalImagesContent;
	private ContentPanel planarImagesContent;
	private ContentPanel planarsContent;
	private ContentPanel pointCloudContent;
	private ContentPanel dtmContent;
	private ContentPanel orthoContent;
	private ContentPanel meshContent;

	/**
	 * Titled sections built once in the constructor. updateLayout re-adds a subset of them each
	 * time, so the same component instances move back into the type panel after it is emptied.
	 */
	private JPanel mappingResourceSection;
	private JPanel collectionSection;
	private JPanel loggingSection;
	private JPanel importSection;
	private JPanel consolidateSection;
	private JPanel exportSection;
	private JPanel contentSection;
	// generic asset
	private JPanel genericResourceSection;
	/**
	 * Built once, like the mapping sections. The generic and asset sections use the same language
	 * keys for their titles but wrap separate detail and property panels, so both can exist side
	 * by side.
	 */
	private JPanel genericPropertiesSection;
	private JPanel assetResourceSection;
	private JPanel assetPropertiesSection;

	/**
	 * Creates a new instance of the DetailPanel.
	 */
	public DetailPanel(ControlCenter controlCenter) {
		// Stored first because the rest of the class reads the selection, the resource type and
		// the overlay lists from it rather than from parameters.
		this.controlCenter = controlCenter;
		String title;
		// ---------------------------------------------------------------------
		// general
		// ---------------------------------------------------------------------

		title = Settings.getLanguage("catalog.panel.inspector.label.name", "Name") + " : ";
		// Every title label takes its text from Settings.getLanguage, which falls back to the
		// English default, and has " : " appended. The matching value labels are created empty
		// further down and filled by setPanel.
		this.nameLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.folder", "Folder") + " : ";
		this.folderLabel = OrbitComponents.createLabel(title);
		// -------------------
		this.nameText = OrbitComponents.createTextArea(false);
		// Both text areas are created with the same false flag; their text alone decides whether
		// addNameRow and addFolderRow stack or line up their rows.
		this.folderText = OrbitComponents.createTextArea(false);
		// -------------------
		// button
		title = Settings.getLanguage("catalog.panel.inspector.button.open.location", "Open file location");
		this.openLocationButton = OrbitComponents.createButton(title);
		// Pins the button's preferred height to 18 pixels and leaves its width to the layout that
		// holds it.
		Components.setPreferredHeight(openLocationButton, 18);
		// This object is the listener for both buttons. actionPerformed tells them apart by
		// comparing the event source with these fields by reference.
		this.openLocationButton.addActionListener(this);

		// ---------------------------------------------------------------------
		// mapping
		// ---------------------------------------------------------------------

		title = Settings.getLanguage("catalog.panel.inspector.label.status", "Status") + " : ";
		this.statusLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.date_start", "Start date") + " : ";
		this.startDateLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.date_stop", "Stop date") + " : ";
		this.stopDateLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.system", "System") + " : ";
		this.systemLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.vehicle", "Vehicle") + " : ";
		this.vehicleLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.operator", "Operator") + " : ";
		this.operatorLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.timezone", "Timezone") + " : ";
		this.timezoneLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.driver", "Driver") + " : ";
		this.driverLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.job", "Job") + " : ";
		this.jobLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.comment", "Comment") + " : ";
		this.commentLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.import.template", "Template") + " : ";
		this.templateLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.import.date", "Date") + " : ";
		this.importDateLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.import.operator", "Operator") + " : ";
		this.importOperatorLabel = OrbitComponents.createLabel(title);
		title = Settings.getLanguage("catalog.panel.inspector.label.import.crs", "Import CRS") + " : ";
		this.importCrsLabel = OrbitComponents.createLabel(title);
		// -------------------
		// info
		this.statusValueLabel = CatalogUtil.createLabel("");
		// Value labels for collection and import data start with empty text; setPanel fills them
		// for each selection.
		this.startDateValueLabel = CatalogUtil.createLabel("");
		this.stopDateValueLabel = CatalogUtil.createLabel("");
		this.systemValueLabel = CatalogUtil.createLabel("");
		this.vehicleValueLabel = CatalogUtil.createLabel("");
		this.operatorValueLabel = CatalogUtil.createLabel("");
		this.timezoneValueLabel = CatalogUtil.createLabel("");
		this.driverValueLabel = CatalogUtil.createLabel("");
		this.jobValueLabel = CatalogUtil.createLabel("");
		this.commentText = CatalogUtil.createTextArea();
		this.templateValueLabel = CatalogUtil.createLabel("");
		this.importDateValueLabel = CatalogUtil.createLabel("");
		this.importOperatorValueLabel = CatalogUtil.createLabel("");
		this.importCrsValueLabel = CatalogUtil.createLabel("");
		// -------------------
		// consolidate export
		title = Settings.getLanguage("catalog.panel.inspector.label.consolidate", "Consolidate");
		// The component of each collapsible panel is taken once below as consolidateSection and
		// exportSection. Filling these objects later therefore updates the sections that
		// updateLayout shows.
		this.consolidatePanel = new CollapsiblePanel(title, true);
		title = Settings.getLanguage("catalog.panel.inspector.label.export", "Export");
		this.exportPanel = new CollapsiblePanel(title, true);

		// ---------------------------------------------------------------------
		createContentPanels();

		// ---------------------------------------------------------------------
		// logging
		// ---------------------------------------------------------------------

		// -------------------
		// button
		title = Settings.getLanguage("catalog.panel.inspector.button.logging", "Show");
		this.showLogButton = OrbitComponents.createButton(title);
		this.showLogButton.addActionListener(this);

		// ---------------------------------------------------------------------
		// panels
		// ---------------------------------------------------------------------

		JComponent[] objs;

		// -------------------
		// logging

		objs = new JComponent[1];
		// The logging panel holds only the show button, centred by a FlowLayout with zero
		// horizontal and vertical gaps.
		objs[0] = showLogButton;
		JPanel loggingPanel = OrbitLookAndFeel.createSideBarPanel();
		// Uses FlowLayout.CENTER with zero gaps, so the button sits centred without extra padding
		// around it.
		loggingPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		loggingPanel.add(objs[0]);

		// -------------------
		// general

		mappingDetailsPanel = OrbitLookAndFeel.createSideBarPanel();
		// Left empty here. updateInfoRows adds the name, folder and mapping rows every time a
		// selection is shown.
		mappingDetailsPanel.setLayout(new VerticalLayout());

		// -------------------
		// collection

		int columns = 2;
		// With two columns, each title label is paired with its value label in the next cell, so
		// components must be added in title, value order. Adding one without its partner would
		// shift every later pair.
		JPanel collectionPanel = OrbitLookAndFeel.createSideBarPanel();
		collectionPanel.setLayout(new TableLayout(columns));
		collectionPanel.add(startDateLabel);
		collectionPanel.add(startDateValueLabel);
		collectionPanel.add(stopDateLabel);
		collectionPanel.add(stopDateValueLabel);
		collectionPanel.add(vehicleLabel);
		collectionPanel.add(vehicleValueLabel);
		collectionPanel.add(systemLabel);
		collectionPanel.add(systemValueLabel);
		collectionPanel.add(driverLabel);
		collectionPanel.add(driverValueLabel);
		collectionPanel.add(operatorLabel);
		collectionPanel.add(operatorValueLabel);
		collectionPanel.add(timezoneLabel);
		collectionPanel.add(timezoneValueLabel);

		// -------------------
		// import

		columns = 2;
		// Same two-column pairing for the import rows: date, template, CRS, operator.
		JPanel importPanel = OrbitLookAndFeel.createSideBarPanel();
		importPanel.setLayout(new TableLayout(columns));
		importPanel.add(importDateLabel);
		importPanel.add(importDateValueLabel);
		importPanel.add(templateLabel);
		importPanel.add(templateValueLabel);
		importPanel.add(importCrsLabel);
		importPanel.add(importCrsValueLabel);
		importPanel.add(importOperatorLabel);
		importPanel.add(importOperatorValueLabel);

		// -------------------
		// content

		columns = 1;
		// Holds the ContentPanel boxes built by updateContentPanels. The single column gives each
		// box a whole row, and the panel is emptied at the start of every update.
		contentPanel = OrbitLookAndFeel.createSideBarPanel();
		contentPanel.setLayout(new TableLayout(columns));

		// -------------------
		// mapping

		mappingPanel = OrbitComponents.createPanel(new VerticalLayout());

		// -------------------
		// sections

		mappingResourceSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.run", "Mapping Resource"), new JComponent[] { mappingDetailsPanel });
		// Each plain section wraps its inner panel in a titled side-bar panel. Consolidate and
		// export use the components of their collapsible panels instead.
		collectionSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.collection", "Collection"), new JComponent[] { collectionPanel });
		loggingSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.logging", "Logging"), new JComponent[] { loggingPanel });
		importSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.import", "Import"), new JComponent[] { importPanel });
		// The collapsible panels provide their own component, so no extra titled wrapper is made
		// for them.
		consolidateSection = consolidatePanel.getComponent();
		exportSection = exportPanel.getComponent();
		contentSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.content", "Content"), new JComponent[] { contentPanel });

		// ---------------------------------------------------------------------
		// generic asset
		// ---------------------------------------------------------------------

		// -------------------
		// generic

		genericDetailsPanel = OrbitLookAndFeel.createSideBarPanel();
		// Left empty here, like the mapping details panel; updateInfoRows adds the name and folder
		// rows.
		genericDetailsPanel.setLayout(new VerticalLayout());

		// A single-column table, so each property block that updatePropertiesPanels adds takes a
		// full row.
		genericPropertiesPanel = OrbitLookAndFeel.createSideBarPanel();
		genericPropertiesPanel.setLayout(new TableLayout(1));

		// Type panel for generic resources. updateLayout adds the resource and properties sections
		// to it only when an object is given.
		genericPanel = OrbitComponents.createPanel(new VerticalLayout());

		// -------------------
		// sections

		genericResourceSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), new JComponent[] { genericDetailsPanel });
		// Shares its title key with the asset properties section but wraps genericPropertiesPanel.
		genericPropertiesSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.properties", "Properties"), new JComponent[] { genericPropertiesPanel });

		// -------------------
		// asset

		assetDetailsPanel = OrbitLookAndFeel.createSideBarPanel();
		// Asset details mirror the generic ones; updateInfoRows fills them with name and folder
		// only.
		assetDetailsPanel.setLayout(new VerticalLayout());

		assetPropertiesPanel = OrbitLookAndFeel.createSideBarPanel();
		// Single-column table for asset property blocks.
		assetPropertiesPanel.setLayout(new TableLayout(1));

		// Type panel for asset resources, filled by updateLayout the same way as the generic one.
		assetPanel = OrbitComponents.createPanel(new VerticalLayout());

		// -------------------
		// sections

		assetResourceSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), new JComponent[] { assetDetailsPanel });
		// Wraps assetPropertiesPanel, which updatePropertiesPanels fills for asset resources.
		assetPropertiesSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.properties", "Properties"), new JComponent[] { assetPropertiesPanel });

		// ---------------------------------------------------------------------
		// main panel
		// ---------------------------------------------------------------------

		mainPanel = OrbitComponents.createPanel(new VerticalLayout());

		// ---------------------------------------------------------------------
		logWindow = new LogWindow(getComponent(), this);
	}

	/**
	 * Gets the panel.
	 * 
	 * @return JComponent
	 */
	public final JComponent getComponent() {
		// Returns the same instance for the life of the object; only its children change between
		// setPanel calls.
		return mainPanel;
	}

	/**
	 * Swaps the type panel matching controlCenter's selected resource type into mainPanel, then
	 * refills that panel's sections. A null overlay object leaves all three type panels empty. For
	 * a mapping resource, collection and content are always added, logging only under a debug
	 * setting, and import, consolidate and export only when the object reports those steps.
	 */
	private void updateLayout(MapOverlayObject overlayObject) {

		// Clearing first means a resource type string that matches none of the three leaves
		// mainPanel with no children.
		mainPanel.removeAll();

		// The type comes from controlCenter, not from the overlay object, so the two must agree
		// for the right sections to appear.
		String resourceType = controlCenter.getSelectedResourceType();

		// Type strings are compared with equals on the returned value, in generic, asset, mapping
		// order.
		if (resourceType.equals("resource_generic")) {
			mainPanel.add(genericPanel, VerticalLayout.place(0, true));
		} else if (resourceType.equals("resource_asset")) {
			mainPanel.add(assetPanel, VerticalLayout.place(0, true));
		} else if (resourceType.equals("resource_mapping")) {
			mainPanel.add(mappingPanel, VerticalLayout.place(0, true));
		}
		// revalidate and repaint are needed after removeAll and add, so Swing recomputes the
		// layout and redraws the changed area.
		mainPanel.revalidate();
		mainPanel.repaint();
		// All three type panels are emptied, not just the one shown, so sections from an earlier
		// type never stay attached to a hidden panel.
		mappingPanel.removeAll();
		genericPanel.removeAll();
		assetPanel.removeAll();

		// With a null object, the panels stay empty; setPanel's clear branch relies on this before
		// it puts the summary in place.
		if (overlayObject != null) {
			if (resourceType.equals("resource_generic")) {
				genericPanel.add(genericResourceSection, VerticalLayout.place(0, true));
				genericPanel.add(genericPropertiesSection, VerticalLayout.place(5, true));
			} else if (resourceType.equals("resource_asset")) {
				assetPanel.add(assetResourceSection, VerticalLayout.place(0, true));
				assetPanel.add(assetPropertiesSection, VerticalLayout.place(5, true));
			} else if (resourceType.equals("resource_mapping")) {
				// The resource section goes first with placement 0 and every later section with
				// placement 5, so the order of these add calls is the order on screen.
				mappingPanel.add(mappingResourceSection, VerticalLayout.place(0, true));
				mappingPanel.add(collectionSection, VerticalLayout.place(5, true));
				// Reads a debug setting with null as its default and passes false as the fallback
				// to Numbers.getBoolean; the logging section is added only when this yields true.
				boolean debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, null), false);
				if (debug) {
					mappingPanel.add(loggingSection, VerticalLayout.place(5, true));
				}
				// Each optional section depends on a flag of the overlay object, so a mapping
				// resource without import shows no import section even though its labels were
				// filled.
				if (overlayObject.isImport()) {
					mappingPanel.add(importSection, VerticalLayout.place(5, true));
				}
				if (overlayObject.isConsolidate()) {
					mappingPanel.add(consolidateSection, VerticalLayout.place(5, true));
				}
				if (overlayObject.isExport()) {
					mappingPanel.add(exportSection, VerticalLayout.place(5, true));
				}
				// The content section is always added last, after whichever optional sections were
				// added.
				mappingPanel.add(contentSection, VerticalLayout.place(5, true));
			}
		}
		// Each type panel is revalidated and repainted, including the ones just emptied, so stale
		// sections do not remain painted.
		mappingPanel.revalidate();
		mappingPanel.repaint();
		genericPanel.revalidate();
		genericPanel.repaint();
		assetPanel.revalidate();
		assetPanel.repaint();
	}

	/**
	 * Chooses a layout for the name row from the pixel width of the current name text. Text wider
	 * than 120 pixels puts the title above the text in a vertical block; otherwise the title and
	 * text sit side by side. The width comes from the text area's font with an identity-transform
	 * FontRenderContext without antialiasing or fractional metrics. For example, a name that
	 * measures 180 pixels goes vertical, and a name that measures 60 pixels goes horizontal.
	 */
	private void addNameRow(JPanel panel) {
		String name = nameText.getText();
		FontRenderContext frc = new FontRenderContext(null, false, false);
		Rectangle2D bounds = nameText.getFont().getStringBounds(name, frc);
		// The cast truncates the fractional width, so a measured 120.9 pixels becomes 120 and
		// still counts as narrow.
		int width = (int) bounds.getWidth();
		// The threshold is strictly greater than 120, so exactly 120 pixels keeps the horizontal
		// layout.
		if (width > 120) {
			JPanel vertical = OrbitComponents.createPanel(new VerticalLayout());
			vertical.add(nameLabel, VerticalLayout.place(0));
			vertical.add(nameText, VerticalLayout.place(0, true));
			panel.add(vertical, VerticalLayout.place(0, true));
		} else {
			JPanel horizontal = OrbitComponents.createPanel(new HorizontalLayout());
			horizontal.add(nameLabel, HorizontalLayout.place(0));
			horizontal.add(nameText, HorizontalLayout.place(0));
			panel.add(horizontal, VerticalLayout.place(0));
		}
	}

	/**
	 * Same 120-pixel test as addNameRow, but applied to the folder text. In both branches the
	 * open-location button is added below the folder row, so every details panel ends with that
	 * button.
	 */
	private void addFolderRow(JPanel panel) {
		String name = folderText.getText();
		FontRenderContext frc = new FontRenderContext(null, false, false);
		Rectangle2D bounds = folderText.getFont().getStringBounds(name, frc);
		int width = (int) bounds.getWidth();
		// Wide folder names get their own vertical block and placement 5; narrow ones share a
		// horizontal row.
		if (width > 120) {
			JPanel vertical = OrbitComponents.createPanel(new VerticalLayout());
			vertical.add(folderLabel, VerticalLayout.place(0));
			vertical.add(folderText, VerticalLayout.place(0, true));
			panel.add(vertical, VerticalLayout.place(5, true));
			// The button is added after the folder row in both branches so its position does not
			// depend on the folder name's width.
			panel.add(openLocationButton, VerticalLayout.place(2, true));
		} else {
			JPanel horizontal = OrbitComponents.createPanel(new HorizontalLayout());
			horizontal.add(folderLabel, HorizontalLayout.place(0));
			horizontal.add(folderText, HorizontalLayout.place(0));
			panel.add(horizontal, VerticalLayout.place(5));
			panel.add(openLocationButton, VerticalLayout.place(2, true));
		}
	}

	/**
	 * Reconfigure gui.
	 */
	private void updateInfoRows() {

		// Rebuilds the rows from scratch on each call, re-adding the same label and text
		// instances. Swing allows this because Container.add removes a component from its previous
		// parent first.
		mappingDetailsPanel.removeAll();
		genericDetailsPanel.removeAll();
		assetDetailsPanel.removeAll();

		// Reads the type again from controlCenter, so this must be called after the selection is
		// set for the rows to match the object shown.
		String resourceType = controlCenter.getSelectedResourceType();

		// The rows for each type go into that type's own details panel. An unknown type string
		// adds no rows but still revalidates all three panels.
		if (resourceType.equals("resource_generic")) {
			addNameRow(genericDetailsPanel);
			addFolderRow(genericDetailsPanel);
		} else if (resourceType.equals("resource_asset")) {
			addNameRow(assetDetailsPanel);
			addFolderRow(assetDetailsPanel);
		} else if (resourceType.equals("resource_mapping")) {
			// Mapping resources get name and folder first, then status, job and comment, each with
			// placement 5.
			addNameRow(mappingDetailsPanel);
			addFolderRow(mappingDetailsPanel);

			// Status and job always share one horizontal row with their titles, regardless of
			// length.
			JPanel horizontal = OrbitComponents.createPanel(new HorizontalLayout());
			horizontal.add(statusLabel, HorizontalLayout.place(0));
			horizontal.add(statusValueLabel, HorizontalLayout.place(0));
			mappingDetailsPanel.add(horizontal, VerticalLayout.place(5));

			horizontal = OrbitComponents.createPanel(new HorizontalLayout());
			horizontal.add(jobLabel, HorizontalLayout.place(0));
			horizontal.add(jobValueLabel, HorizontalLayout.place(0));
			mappingDetailsPanel.add(horizontal, VerticalLayout.place(5));

			// The comment uses the same 120-pixel width rule as name and folder. A long comment is
			// placed as its own vertical block below the job row.
			String comment = commentText.getText();
			FontRenderContext frc = new FontRenderContext(null, false, false);
			Rectangle2D bounds = commentText.getFont().getStringBounds(comment, frc);
			int width = (int) bounds.getWidth();
			// Wider than 120 pixels: the title goes above the comment text, which is added with
			// true as the second place argument.
			if (width > 120) {
				JPanel vertical = OrbitComponents.createPanel(new VerticalLayout());
				vertical.add(commentLabel, VerticalLayout.place(0));
				vertical.add(commentText, VerticalLayout.place(0, true));
				mappingDetailsPanel.add(vertical, VerticalLayout.place(5, true));
			} else {
				horizontal = OrbitComponents.createPanel(new HorizontalLayout());
				horizontal.add(commentLabel, HorizontalLayout.place(0));
				horizontal.add(commentText, HorizontalLayout.place(0));
				mappingDetailsPanel.add(horizontal, VerticalLayout.place(5));
			}
		}

		mappingDetailsPanel.revalidate();
		mappingDetailsPanel.repaint();
		genericDetailsPanel.revalidate();
		genericDetailsPanel.repaint();
		assetDetailsPanel.revalidate();
		assetDetailsPanel.repaint();
	}

	/**
	 * Adds one summary entry as two stacked rows: the title with " : " appended, placed with 10,
	 * and the value below it, placed with 0. The value is indented by a 10-pixel empty left
	 * border. A new pair of labels is created on each call, so nothing is shared between
	 * summaries.
	 */
	private static void addLabelRow(JPanel panel, String title, String text) {
		title = title + " : ";
		JLabel label = OrbitComponents.createLabel(title);
		// The title row is added with placement 10 and the value row with 0, so successive entries
		// are separated from each other more than a title is from its value.
		panel.add(label, VerticalLayout.place(10));
		JLabel valueLabel = CatalogUtil.createLabel(text);
		// Only the value label gets the 10-pixel left inset, which sets it in under its title.
		valueLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
		panel.add(valueLabel, VerticalLayout.place(0));
	}

	/**
	 * Sets the panel.
	 */
	public final void setPanel() {
		// Any exception while filling the panel is caught at the end and only logged, so the panel
		// can be left partly updated.
		try {

			String title;
			// ---------------------------------------------------------------------

			logWindow.setLogging(null, null, null);

			// ---------------------------------------------------------------------

			ArrayList<MapOverlayObject> overlayObjects = controlCenter.getSelectedOverlayObjects();
			// Details are shown only for exactly one selected object. Null, empty and multi-object
			// selections all take the summary branch below.
			if (overlayObjects != null && overlayObjects.size() == 1) {
				// The single selection is read once here and again by the enable block further
				// down, so both parts act on the same list.
				MapOverlayObject overlayObject = overlayObjects.get(0);
				// The three type checks are tried in this order. An object that is none of them
				// gets no field updates but still goes through updateInfoRows and updateLayout.
				if (overlayObject.isGenericResource()) {
					// ---------------------------------------------------------
					nameText.setText(overlayObject.getName());
					folderText.setText(overlayObject.getParentName());

					// Generic and asset resources need only name, folder and the property list;
					// the mapping labels keep whatever text they had before.
					updatePropertiesPanels(overlayObject);
				} else if (overlayObject.isAssetResource()) {
					// ---------------------------------------------------------
					nameText.setText(overlayObject.getName());
					folderText.setText(overlayObject.getParentName());

					updatePropertiesPanels(overlayObject);
				} else if (overlayObject.isMappingResource()) {
					// ---------------------------------------------------------
					nameText.setText(overlayObject.getName());
					// Status first shows " - " and is replaced only by a non-null status, so a
					// status that is present but empty shows as empty text.
					statusValueLabel.setText(" - ");
					String status = overlayObject.getStatus();
					if (status != null) {
						statusValueLabel.setText(status);
					}
					folderText.setText(overlayObject.getParentName());
					// -------------------
					// collection
					startDateValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_date", " - "));
					// getMetaData takes the metadata key and a fallback, so every missing
					// collection field shows " - ".
					stopDateValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_date_stop", " - "));
					systemValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_system", " - "));
					vehicleValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_vehicle", " - "));
					operatorValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_operator", " - "));
					timezoneValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_timezone", " - "));
					driverValueLabel.setText(overlayObject.getMetaData("metadata_type_collection_driver", " - "));
					jobValueLabel.setText(overlayObject.getMetaData("metadata_type_job", " - "));
					commentText.setText(overlayObject.getMetaData("metadata_type_comment", " - "));
					// -------------------
					// import
					ImportLogObject importLogObject = overlayObject.getImportLogObject();
					// Without an import log, all four import values show " - ". Otherwise,
					// template and CRS come from the log itself, and date and operator come from
					// its info object.
					if (importLogObject == null) {
						templateValueLabel.setText(" - ");
						importDateValueLabel.setText(" - ");
						importOperatorValueLabel.setText(" - ");
						importCrsValueLabel.setText(" - ");
					} else {
						// Template and CRS are read directly from the import log object.
						templateValueLabel.setText(importLogObject.getTemplate());
						InfoLogObject infoLogObject = importLogObject.getInfo();
						// Date and operator come from the log's nested info object, which is read
						// once above.
						importDateValueLabel.setText(infoLogObject.getDate());
						importOperatorValueLabel.setText(infoLogObject.getUserOs());
						importCrsValueLabel.setText(importLogObject.getCRS());
					}
					// -------------------
					// content
					updateContentPanels(overlayObject);
					// -------------------
					// consolidate export
					consolidatePanel.setText(overlayObject.getConsolidateLabel(), overlayObject.getConsolidateTexts());
					// Label and texts are pushed into both collapsible panels even when
					// updateLayout will not show those sections for this object.
					exportPanel.setText(overlayObject.getExportLabel(), overlayObject.getExportTexts());
					// -------------------
					// logging
					logWindow.setLogging("run", overlayObject.getProjectDeclaration(), overlayObject.getLogObject());
				}
				// Must run after the text fields are filled, because the name, folder and comment
				// rows choose their layout from the measured text width. updateLayout then puts
				// the rebuilt details into the visible sections, and controlCenter is asked to
				// repaint.
				updateInfoRows();
				// update panel layout
				updateLayout(overlayObject);
				// repaint
				controlCenter.repaintDetailPanel();
			} else {
				// ---------------------------------------------------------------------
				// clear

				// ---------------------------------------------------------------------
				// info rows
				// general
				nameText.setText("");
				// The clear branch sets every value to "" rather than " - ", so no data from an
				// earlier single selection stays visible.
				folderText.setText("");
				statusValueLabel.setText("");
				// mapping
				// collection
				startDateValueLabel.setText("");
				stopDateValueLabel.setText("");
				systemValueLabel.setText("");
				vehicleValueLabel.setText("");
				operatorValueLabel.setText("");
				timezoneValueLabel.setText("");
				driverValueLabel.setText("");
				// description
				jobValueLabel.setText("");
				commentText.setText("");
				// import
				templateValueLabel.setText("");
				importDateValueLabel.setText("");
				importOperatorValueLabel.setText("");
				importCrsValueLabel.setText("");

				// ---------------------------------------------------------------------
				// consolidate and export
				consolidatePanel.clear();
				// Both collapsible panels are cleared through their own clear method, not by
				// setting text.
				exportPanel.clear();

				// ---------------------------------------------------------------------
				// content
				contentPanel.removeAll();
				// Content boxes are removed so a later single selection starts from an empty
				// content panel.
				contentPanel.revalidate();
				contentPanel.repaint();

				// ---------------------------------------------------------------------
				// generic properties
				genericPropertiesPanel.removeAll();
				// The generic and asset property lists are emptied here because
				// updatePropertiesPanels only runs for a single selection.
				genericPropertiesPanel.revalidate();
				genericPropertiesPanel.repaint();

				// ---------------------------------------------------------------------
				// asset properties
				assetPropertiesPanel.removeAll();
				// Same emptying for the asset properties, followed by revalidate and repaint.
				assetPropertiesPanel.revalidate();
				assetPropertiesPanel.repaint();

				// ---------------------------------------------------------------------
				// update info rows
				updateInfoRows();

				// ---------------------------------------------------------------------
				// update panel layout
				updateLayout(null);

				// ---------------------------------------------------------------------
				// set summary panel

				ArrayList<MapOverlayObject> overlayObjectsSelected = overlayObjects;
				// Removes the type panel that updateLayout(null) just added, so mainPanel holds
				// only the summary, or nothing at all.
				mainPanel.removeAll();
				// Sets the summary scope: the selection when it holds at least one object,
				// otherwise every overlay object from controlCenter. If both are null or empty,
				// allOverlayObjects stays null and only a log message is printed.
				ArrayList<MapOverlayObject> allOverlayObjects = null;
				// A multi-object selection is summarised as is; an empty or null selection falls
				// back to all objects.
				if (overlayObjectsSelected != null && overlayObjectsSelected.size() > 0) {
					allOverlayObjects = overlayObjectsSelected;
				} else {
					ArrayList<MapOverlayObject> overlayObjects2 = controlCenter.getOverlayObjects();
					if (overlayObjects2 != null && overlayObjects2.size() > 0) {
						allOverlayObjects = overlayObjects2;
					}
				}
				// The count printed here is the number of objects summarised, not the number of
				// sensors inside them.
				if (allOverlayObjects != null) {
					Message.print("DetailPanel", "Calculate the summary of " + allOverlayObjects.size() + " items");
				} else {
					Message.print("DetailPanel", "No items to calculate the summary");
				}

				// All totals below start at zero and are built in a single pass over the chosen
				// objects.
				if (allOverlayObjects != null) {
					// ---------------------------------------------------------------------
					// global summary
					// ---------------------------------------------------------------------

					// trajectory
					double totalTrajectoryLength = 0;

					// panorama photo
					int totalPanoramaPositions = 0;
					// Image counts are ints, while point counts and sizes are longs. Every parse
					// passes 0 as its fallback, so a value that cannot be parsed adds nothing to
					// its total.
					int totalPanoramaOriginal = 0;
					int totalPanoramaProcessed = 0;

					// planar photo
					int totalPlanarPositions = 0;
					int totalPlanarOriginal = 0;
					int totalPlanarProcessed = 0;

					// point cloud
					long totalPointCloud = 0;

					// totals
					long totalSize = 0;
					// Files are counted only from generic and asset properties. Mapping sensors
					// add to the size total but never to the file total.
					int totalFiles = 0;
					// Tags are merged in first-seen order with a linear contains check, so a tag
					// that appears in several objects or sensors is listed once.
					ArrayList<String> tagsList = new ArrayList<String>();

					// Each object is checked independently for a mapping sensor list, a generic
					// resource and an asset resource, and may add to the totals through any of
					// them.
					for (int i = 0; i < allOverlayObjects.size(); i++) {
						// The loop variable shadows the name used in the single-selection branch
						// but refers to each object in the summary scope in turn.
						MapOverlayObject overlayObject = allOverlayObjects.get(i);

						// -------------------
						// mapping resource
						// -------------------

						ArrayList<ContentMappingResourceObject> contentMappingResourceObjects = overlayObject.getListContentMappingResourceObject();
						// A null sensor list is skipped. Each ContentMappingResourceObject in the
						// list is treated as one sensor.
						if (contentMappingResourceObjects != null) {
							// ---------------------
							// for each sensor
							// ---------------------
							for (int j = 0; j < contentMappingResourceObjects.size(); j++) {
								// Sensors are read by index, so the list order does not affect the
								// totals, only the first-seen order of tags.
								ContentMappingResourceObject contentMappingResourceObject = contentMappingResourceObjects.get(j);
								// A sensor without an InfoObject adds nothing to any total,
								// including size and tags.
								InfoObject infoObject = contentMappingResourceObject.getInfoObject();
								if (infoObject != null) {

									// -------------------
									// trajectory
									// -------------------

									String trajectoryLength = infoObject.getTrajectoryLength();
									// Trajectory length is parsed as a double. For example, two
									// sensors with "1250.5" and "300" give 1250.5 + 300.0 =
									// 1550.5.
									double value = Numbers.getDouble(trajectoryLength, 0.0);
									totalTrajectoryLength += value;

									// -------------------
									// panorama photo
									// -------------------

									// positions
									String sphericalImagesCount = infoObject.getSphericalImagesCount();
									// The int result is widened into the double variable value,
									// and the compound += on the int total narrows it back to int
									// implicitly.
									value = Numbers.getInteger(sphericalImagesCount, 0);
									totalPanoramaPositions += value;

									// original
									String sphericalImagesOriginalCount = infoObject.getSphericalImagesOriginalCount();
									value = Numbers.getInteger(sphericalImagesOriginalCount, 0);
									totalPanoramaOriginal += value;

									// processed
									String sphericalImagesProcessedCount = infoObject.getSphericalImagesProcessedCount();
									value = Numbers.getInteger(sphericalImagesProcessedCount, 0);
									totalPanoramaProcessed += value;

									// -------------------
									// planar photo
									// -------------------

									// positions
									String planarImagesCount = infoObject.getPlanarImagesCount();
									// Planar positions come from one sensor-level count, while
									// original and processed counts are summed per planar
									// configuration below.
									value = Numbers.getInteger(planarImagesCount, 0);
									totalPlanarPositions += value;

									// original and processed
									PlanarConfiguration[] planars = infoObject.getPlanars();
									// Every planar configuration of the sensor adds its original
									// and processed counts. For example, two planars with 100 and
									// 80 originals add 180 to totalPlanarOriginal.
									for (int k = 0; k < planars.length; k++) {
										PlanarConfiguration planar = planars[k];
										// original
										String originalCount = planar.getOriginalCount();
										// Reuses the double variable value, with the same implicit
										// narrowing on +=.
										value = Numbers.getInteger(originalCount, 0);
										totalPlanarOriginal += value;
										// processed
										String processedCount = planar.getProcessedCount();
										value = Numbers.getInteger(processedCount, 0);
										totalPlanarProcessed += value;
									}

									// -------------------
									// point cloud
									// -------------------

									String cloudCount = infoObject.getPointcloudCount();
									// Point counts use long, so totals beyond the int range are
									// kept.
									long number = Numbers.getLong(cloudCount, 0L);
									totalPointCloud += number;

									// -------------------
									// totals
									// -------------------

									// size
									String totalImagesSize = infoObject.getTotalSize();
									// Sensor size goes into the same totalSize that generic and
									// asset volume_size values add to.
									totalSize += Numbers.getLong(totalImagesSize, 0L);

									// tags
									String tags = infoObject.getTags();
									// TagsManager.splitTags turns the sensor's tag string into a
									// list, and each tag is appended only if it is not already
									// present.
									ArrayList<String> tagsList2 = TagsManager.splitTags(tags);
									// The inner index k is reused from the planar loop above; each
									// loop declares its own k.
									for (int k = 0; k < tagsList2.size(); k++) {
										String tag = tagsList2.get(k);
										if (!tagsList.contains(tag)) {
											tagsList.add(tag);
										}
									}
								}
							}
						}

						// -------------------
						// generic resource
						// -------------------

						GenericResource genericResource = overlayObject.getGenericResource();
						// Generic resources add their volume_size, files and tags properties when
						// a Properties object is present.
						if (genericResource != null) {
							Properties props = genericResource.getProperties();
							// A generic resource without Properties adds nothing to the summary.
							if (props != null) {
								// -------------------
								// totals
								// -------------------

								// size
								String sizeStr = props.getProperty("volume_size", "0");
								// Missing keys fall back to "0" before parsing, so an object
								// without a size or file count adds nothing.
								long size = Numbers.getLong(sizeStr, 0L);
								totalSize += size;

								// files
								String filesStr = props.getProperty("files", "0");
								// The file count is parsed as int and added to totalFiles.
								int files = Numbers.getInteger(filesStr, 0);
								totalFiles += files;

								// tags
								String tags = props.getProperty("tags", null);
								// The tags property defaults to null before it is handed to
								// splitTags; any tags returned are merged with the same first-seen
								// rule.
								ArrayList<String> tagsList2 = TagsManager.splitTags(tags);
								for (int k = 0; k < tagsList2.size(); k++) {
									String tag = tagsList2.get(k);
									if (!tagsList.contains(tag)) {
										tagsList.add(tag);
									}
								}
							}
						}

						// -------------------
						// asset resource
						// -------------------

						AssetResource assetResource = overlayObject.getAssetResource();
						// Asset resources are summed exactly like generic ones, using the same
						// property keys.
						if (assetResource != null) {
							Properties props = assetResource.getProperties();
							if (props != null) {
								// -------------------
								// totals
								// -------------------

								// size
								String sizeStr = props.getProperty("volume_size", "0");
								// Asset volume_size adds to the same totalSize as sensors and
								// generic resources.
								long size = Numbers.getLong(sizeStr, 0L);
								totalSize += size;

								// files
								String filesStr = props.getProperty("files", "0");
								int files = Numbers.getInteger(filesStr, 0);
								totalFiles += files;

								// tags
								String tags = props.getProperty("tags", null);
								// Asset tags join the same merged list, so a tag shared with a
								// generic resource is still listed once.
								ArrayList<String> tagsList2 = TagsManager.splitTags(tags);
								for (int k = 0; k < tagsList2.size(); k++) {
									String tag = tagsList2.get(k);
									if (!tagsList.contains(tag)) {
										tagsList.add(tag);
									}
								}
							}
						}

					}

					// ---------------------------------------------------------------------
					// layout

					// create panel
					JPanel layoutPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());

					// -------------------
					// trajectory
					// -------------------

					if (totalTrajectoryLength > 0) {
						// Each row below is added only when its total is above zero, so categories
						// absent from every object are left out. The trajectory total is turned
						// into text with "" + and formatted by CalculatedInfo; 1550.5, for
						// example, is passed in as "1550.5".
						String value = CalculatedInfo.getLabelTrajectoryLength("" + totalTrajectoryLength);
						title = Settings.getLanguage("catalog.panel.summary.label.trajectory", "Trajectory");
						addLabelRow(layoutPanel, title, value);
					}

					// -------------------
					// panorama photo
					// -------------------

					// positions
					if (totalPanoramaPositions > 0) {
						// Counts are shown as plain integers, without any formatting.
						String value = "" + totalPanoramaPositions;
						title = Settings.getLanguage("catalog.panel.summary.label.panorama_positions", "Photo Panorama positions");
						addLabelRow(layoutPanel, title, value);
					}
					// original
					if (totalPanoramaOriginal > 0) {
						String value = "" + totalPanoramaOriginal;
						title = Settings.getLanguage("catalog.panel.summary.label.panorama_original", "Original Panorama images");
						addLabelRow(layoutPanel, title, value);
					}
					// processed
					if (totalPanoramaProcessed > 0) {
						String value = "" + totalPanoramaProcessed;
						title = Settings.getLanguage("catalog.panel.summary.label.panorama_processed", "Processed Panorama images");
						addLabelRow(layoutPanel, title, value);
					}

					// -------------------
					// planar photo
					// -------------------

					// positions
					if (totalPlanarPositions > 0) {
						String value = "" + totalPlanarPositions;
						title = Settings.getLanguage("catalog.panel.summary.label.planar_positions", "Photo Planar positions");
						addLabelRow(layoutPanel, title, value);
					}
					// original
					if (totalPlanarOriginal > 0) {
						String value = "" + totalPlanarOriginal;
						title = Settings.getLanguage("catalog.panel.summary.label.planar_original", "Original Planar images");
						addLabelRow(layoutPanel, title, value);
					}
					// processed
					if (totalPlanarProcessed > 0) {
						String value = "" + totalPlanarProcessed;
						title = Settings.getLanguage("catalog.panel.summary.label.planar_processed", "Processed Planar images");
						addLabelRow(layoutPanel, title, value);
					}

					// -------------------
					// point cloud
					// -------------------

					// point cloud
					if (totalPointCloud > 0) {
						// The point total goes through getLabelPointcloud for display, as the
						// single-object content box does.
						String value = CalculatedInfo.getLabelPointcloud("" + totalPointCloud);
						title = Settings.getLanguage("catalog.panel.summary.label.point_cloud", "Point Cloud");
						addLabelRow(layoutPanel, title, value);
					}

					// -------------------
					// totals
					// -------------------

					// files
					if (totalFiles > 0) {
						// The files row appears only if at least one generic or asset resource
						// reported files.
						String value = "" + totalFiles;
						title = Settings.getLanguage("catalog.panel.summary.label.count_files", "Number of Files");
						addLabelRow(layoutPanel, title, value);
					}
					// size
					String value = CalculatedInfo.convertToStringRepresentation("" + totalSize);
					// Unlike the other rows, total size is always shown, even when it is 0.
					title = Settings.getLanguage("catalog.panel.summary.label.total_size", "Total Size");
					addLabelRow(layoutPanel, title, value);
					// tags
					if (tagsList.size() > 0) {
						// Tags are joined by TagsManager.createStringTags and shown in a text area
						// created with true, not through addLabelRow.
						value = TagsManager.createStringTags(tagsList);
						title = Settings.getLanguage("catalog.panel.summary.label.tags", "Tags");
						layoutPanel.add(OrbitComponents.createLabel(title + " : "), VerticalLayout.place(10));
						// The tags text area is added with true as the second place argument, like
						// the other wide blocks.
						JTextArea tagsArea = OrbitComponents.createTextArea(true);
						tagsArea.setText(value);
						layoutPanel.add(tagsArea, VerticalLayout.place(0, true));
					}

					// ---------------------------------------------------------------------
					// add to panel

					title = Settings.getLanguage("catalog.panel.detail.label.summary", "Summary");
					// The summary is wrapped in a titled section and becomes the only child of
					// mainPanel.
					JPanel titlePanel = OrbitLookAndFeel.createSideBarTitledPanel(title, new JComponent[] { layoutPanel });
					// Added only when there were objects to summarise; otherwise mainPanel stays
					// empty after the removeAll above.
					mainPanel.add(titlePanel, VerticalLayout.place(0, true));
				}
				// Revalidated on both paths, so an empty main panel is also redrawn.
				mainPanel.revalidate();
				mainPanel.repaint();
			}

			// Second pass over the same selection, setting the enabled state of labels and the
			// button after either branch has built the panel.
			if (overlayObjects != null && overlayObjects.size() == 1) {
				MapOverlayObject overlayObject = overlayObjects.get(0);
				if (overlayObject.isGenericResource()) {
					nameLabel.setEnabled(true);
					folderLabel.setEnabled(true);
					// For archives the button is always enabled. Otherwise it is enabled only when
					// the project file exists on disk.
					if (!overlayObject.isArchive()) {
						File projectFile = overlayObject.getProjectFile2();
						// Existence is checked at the moment setPanel runs; a file that appears or
						// vanishes later does not change the button until the next call.
						boolean exists = projectFile.exists();
						openLocationButton.setEnabled(exists);
					} else {
						openLocationButton.setEnabled(true);
					}
				} else if (overlayObject.isAssetResource()) {
					// Asset resources enable only name and folder, the same as generic resources.
					nameLabel.setEnabled(true);
					folderLabel.setEnabled(true);
					if (!overlayObject.isArchive()) {
						File projectFile = overlayObject.getProjectFile2();
						boolean exists = projectFile.exists();
						openLocationButton.setEnabled(exists);
					} else {
						openLocationButton.setEnabled(true);
					}
				} else if (overlayObject.isMappingResource()) {
					// A single mapping resource enables every title label. Generic and asset
					// resources enable only name and folder, leaving the mapping labels in their
					// previous state.
					nameLabel.setEnabled(true);
					statusLabel.setEnabled(true);
					folderLabel.setEnabled(true);
					startDateLabel.setEnabled(true);
					stopDateLabel.setEnabled(true);
					systemLabel.setEnabled(true);
					vehicleLabel.setEnabled(true);
					operatorLabel.setEnabled(true);
					timezoneLabel.setEnabled(true);
					driverLabel.setEnabled(true);
					jobLabel.setEnabled(true);
					commentLabel.setEnabled(true);
					templateLabel.setEnabled(true);
					importDateLabel.setEnabled(true);
					importOperatorLabel.setEnabled(true);
					importCrsLabel.setEnabled(true);
					// The open-location rule is the same for all three resource types.
					if (!overlayObject.isArchive()) {
						File projectFile = overlayObject.getProjectFile2();
						boolean exists = projectFile.exists();
						openLocationButton.setEnabled(exists);
					} else {
						openLocationButton.setEnabled(true);
					}
				}
			} else {
				// Any selection other than exactly one object disables every title label and the
				// open-location button.
				nameLabel.setEnabled(false);
				folderLabel.setEnabled(false);
				openLocationButton.setEnabled(false);
				statusLabel.setEnabled(false);
				startDateLabel.setEnabled(false);
				stopDateLabel.setEnabled(false);
				systemLabel.setEnabled(false);
				vehicleLabel.setEnabled(false);
				operatorLabel.setEnabled(false);
				timezoneLabel.setEnabled(false);
				driverLabel.setEnabled(false);
				jobLabel.setEnabled(false);
				commentLabel.setEnabled(false);
				templateLabel.setEnabled(false);
				importDateLabel.setEnabled(false);
				importOperatorLabel.setEnabled(false);
				importCrsLabel.setEnabled(false);
			}
		} catch (Exception exception) {
			// The error is logged with the class name as its source, and no dialog is shown to the
			// user.
			Message.printError("DetailPanel", exception, "Error while set details panel");
		}
	}

	// ---------------------------------------------------------------------
	// mapping resource
	// ---------------------------------------------------------------------

	private void createContentPanels() {
		// Creates all ten content boxes closed, with localized titles. The constructor calls this
		// once, and addContentPanels calls it again, which resets every box to closed.
		resourceContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), false);
		trajectoryContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory"), false);
		availabilityContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images"), false);
		sphericalImagesContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.spherical.images", "Spherical Images"), false);
		planarImagesContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images"), false);
		planarsContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars"), false);
		pointCloudContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud"), false);
		dtmContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM"), false);
		orthoContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.ortho", "Ortho"), false);
		meshContent = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.mesh", "Mesh"), false);
	}

	/**
	 * Used when a mapping object has no content resource object. It recreates the boxes and adds
	 * all ten in a fixed order without calling any set...Texts helper.
	 */
	private void addContentPanels() {
		// Recreating here discards the carried-over open state, unlike the other update paths,
		// which pass isOpen along.
		createContentPanels();
		contentPanel.add(resourceContent.getComponent());
		contentPanel.add(trajectoryContent.getComponent());
		contentPanel.add(availabilityContent.getComponent());
		contentPanel.add(sphericalImagesContent.getComponent());
		contentPanel.add(planarImagesContent.getComponent());
		contentPanel.add(planarsContent.getComponent());
		contentPanel.add(pointCloudContent.getComponent());
		contentPanel.add(dtmContent.getComponent());
		contentPanel.add(orthoContent.getComponent());
		contentPanel.add(meshContent.getComponent());
	}

	/**
	 * Fills a content box with five lines: CRS, tags, camera height, volume and version. With a
	 * null InfoObject, each line shows its title followed by " :  - ", so the box keeps the same
	 * five rows. The paths argument of setTexts is always null here.
	 */
	private static void setResourceTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			// CRS and tags go through CalculatedInfo for display. Camera height and version are
			// shown exactly as the InfoObject returns them.
			String crs = CalculatedInfo.getCRS(infoObject.getCRS());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			String tags = CalculatedInfo.getTags(infoObject.getTags());
			String tagsTxt = Settings.getLanguage("catalog.panel.inspector.label.tags", "Tags") + " : " + tags;
			String cameraHeight = infoObject.getCameraHeight();
			String cameraHeightTxt = Settings.getLanguage("catalog.panel.inspector.label.camera.height", "Camera Height") + " : " + cameraHeight;
			// The total size string is run through convertToStringRepresentation before display.
			String volume = CalculatedInfo.convertToStringRepresentation(infoObject.getTotalSize());
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + volume;
			String version = infoObject.getVersion();
			String versionTxt = Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " : " + version;
			// create text fields
			texts = new String[5];
			texts[0] = crsTxt;
			texts[1] = tagsTxt;
			texts[2] = cameraHeightTxt;
			texts[3] = volumeTxt;
			texts[4] = versionTxt;
		} else {
			// The placeholders put two spaces before the dash, because " :  - " joins the
			// separator and the dash in one literal.
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String tagsTxt = Settings.getLanguage("catalog.panel.inspector.label.tags", "Tags") + " :  - ";
			String cameraHeightTxt = Settings.getLanguage("catalog.panel.inspector.label.camera.height", "Camera Height") + " :  - ";
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			String versionTxt = Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " :  - ";
			// create text fields
			texts = new String[5];
			texts[0] = crsTxt;
			texts[1] = tagsTxt;
			texts[2] = cameraHeightTxt;
			texts[3] = volumeTxt;
			texts[4] = versionTxt;
		}
		// setTexts receives the five lines and null for paths.
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Gives four lines when CalculatedInfo.isTrueOrFalse is false for the timestamp value, and six
	 * when it is true; the extra two are the minimum and maximum timestamps, inserted after the
	 * flag line. The flag itself is shown through isYesOrNo in both cases. A null InfoObject gives
	 * four placeholder lines.
	 */
	private static void setTrajectoryTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String length = CalculatedInfo.getLabelTrajectoryLength(infoObject.getTrajectoryLength());
			String lengthTxt = Settings.getLanguage("catalog.panel.inspector.label.length", "Length") + " : " + length;
			String crs = CalculatedInfo.getCRS(infoObject.getTrajectoryCRS());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			String timestamp = infoObject.getTrajectoryTimestamp();
			// The same raw timestamp string is used twice: once to choose the branch, then again
			// for the yes/no text.
			boolean timestamp2 = CalculatedInfo.isTrueOrFalse(timestamp);
			if (!timestamp2) {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamp", "Timestamp") + " : " + timestamp;
				String filetype = infoObject.getTrajectoryFiletype();
				String filetypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + filetype;
				// create text fields
				texts = new String[4];
				texts[0] = lengthTxt;
				texts[1] = crsTxt;
				texts[2] = timestampTxt;
				texts[3] = filetypeTxt;
			} else {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamp", "Timestamp") + " : " + timestamp;
				// getValueWithDecimals with 0 drops the fractional digits of the minimum and
				// maximum timestamps.
				String timestampMin = CalculatedInfo.getValueWithDecimals(infoObject.getTrajectoryTimestampMin(), 0);
				String timestampMinTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamp_min", "Timestamp min") + " : " + timestampMin;
				String timestampMax = CalculatedInfo.getValueWithDecimals(infoObject.getTrajectoryTimestampMax(), 0);
				String timestampMaxTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamp_max", "Timestamp max") + " : " + timestampMax;
				String filetype = infoObject.getTrajectoryFiletype();
				String filetypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + filetype;
				// create text fields
				texts = new String[6];
				texts[0] = lengthTxt;
				texts[1] = crsTxt;
				texts[2] = timestampTxt;
				texts[3] = timestampMinTxt;
				texts[4] = timestampMaxTxt;
				texts[5] = filetypeTxt;
			}
		} else {
			// The placeholder shape matches the four-line branch, not the six-line one.
			String lengthTxt = Settings.getLanguage("catalog.panel.inspector.label.length", "Length") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamp", "Timestamp") + " :  - ";
			String filetypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ";
			// create text fields
			texts = new String[4];
			texts[0] = lengthTxt;
			texts[1] = crsTxt;
			texts[2] = timestampTxt;
			texts[3] = filetypeTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Returns the absolute path of a named file in the metadata directory next to the selected
	 * object's project file. It returns "" when the selection is not exactly one object, when the
	 * object is not available, or when the file does not exist. The selection is read from
	 * controlCenter again instead of being passed in.
	 */
	private static String getMetaDataFilePath(ControlCenter controlCenter, String metadataFileName) {
		ArrayList<MapOverlayObject> overlayObjects = controlCenter.getSelectedOverlayObjects();
		if (overlayObjects != null && overlayObjects.size() == 1) {
			MapOverlayObject overlayObject = overlayObjects.get(0);
			// An unavailable object returns "" before any file-system access.
			boolean available = overlayObject.isAvailable();
			if (!available) {
				return "";
			}
			File projectFile2 = overlayObject.getProjectFile2();
			// The metadata directory is derived by MappingUtil from the project file's parent
			// directory.
			File projectDir = projectFile2.getParentFile();
			File metaDataDirectory = MappingUtil.getMetaDataDirectory(projectDir);
			// Only existence is checked; the file is not read here.
			File missingFile = new File(metaDataDirectory, metadataFileName);
			if (missingFile.exists()) {
				return missingFile.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * Builds parallel lists: tags holds the lines shown, and paths holds, at the same index, a
	 * metadata file path or "". Group headers get "", and each percentage line gets the path of
	 * its matching file of missing items. With panorama true, a six-entry panorama group comes
	 * before the six-entry planar group, giving 12 entries; without it there are 6.
	 */
	private static void setAvailabilityTexts(ControlCenter controlCenter, ContentPanel contentPanel, ImageObject imageObject, boolean panorama, boolean planar) {
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		if (imageObject != null) {
			if (panorama) {
				tags.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.original", "Original Panoramas"));
				// Header lines get an empty path so that every later path lines up with its line.
				paths.add("");
				// A null percentage shows " - " instead. For example, a result of "97.5" gives the
				// line "  - image files : 97.5%".
				String proc = CalculatedInfo.getLabelOriginalSphericalsImageFilesPercentage(imageObject, null);
				if (proc != null) {
					String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + proc + "%";
					tags.add("  - " + text);
				} else {
					String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ";
					tags.add("  - " + text);
				}
				// Added right after its matching line, so tags and paths stay aligned index by
				// index.
				paths.add(getMetaDataFilePath(controlCenter, "missing_original_panorama_image_files.txt"));
				proc = CalculatedInfo.getLabelOriginalSphericalsPhotoPositionsPercentage(imageObject, null);
				if (proc != null) {
					String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + proc + "%";
					tags.add("  - " + text);
				} else {
					String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ";
					tags.add("  - " + text);
				}
				paths.add(getMetaDataFilePath(controlCenter, "missing_original_panorama_photo_positions.txt"));

				tags.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.processed", "Optimized Panoramas"));
				paths.add("");
				proc = CalculatedInfo.getLabelOptimizedSphericalsImageFilesPercentage(imageObject, null);
				if (proc != null) {
					String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + proc + "%";
					tags.add("  - " + text);
				} else {
					String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ";
					tags.add("  - " + text);
				}
				paths.add(getMetaDataFilePath(controlCenter, "missing_processed_panorama_image_files.txt"));
				proc = CalculatedInfo.getLabelOptimizedSphericalsPhotoPositionsPercentage(imageObject, null);
				if (proc != null) {
					String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + proc + "%";
					tags.add("  - " + text);
				} else {
					String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ";
					tags.add("  - " + text);
				}
				paths.add(getMetaDataFilePath(controlCenter, "missing_processed_panorama_photo_positions.txt"));
			}

			// The planar group is added whether or not panorama was requested.
			tags.add(Settings.getLanguage("catalog.panel.inspector.label.planars.original", "Original Planars"));
			paths.add("");
			String proc = CalculatedInfo.getLabelOriginalPlanarsImageFilesPercentage(imageObject, null);
			if (proc != null) {
				String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + proc + "%";
				tags.add("  - " + text);
			} else {
				String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ";
				tags.add("  - " + text);
			}
			paths.add(getMetaDataFilePath(controlCenter, "missing_original_planar_image_files.txt"));
			proc = CalculatedInfo.getLabelOriginalPlanarsPhotoPositionsPercentage(imageObject, null);
			if (proc != null) {
				String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + proc + "%";
				tags.add("  - " + text);
			} else {
				String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ";
				tags.add("  - " + text);
			}
			paths.add(getMetaDataFilePath(controlCenter, "missing_original_planar_photo_positions.txt"));
			tags.add(Settings.getLanguage("catalog.panel.inspector.label.planars.processed", "Optimized Planars"));
			paths.add("");
			proc = CalculatedInfo.getLabelOptimizedPlanarsImageFilesPercentage(imageObject, null);
			if (proc != null) {
				String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + proc + "%";
				tags.add("  - " + text);
			} else {
				String text = Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ";
				tags.add("  - " + text);
			}
			paths.add(getMetaDataFilePath(controlCenter, "missing_processed_planar_image_files.txt"));
			proc = CalculatedInfo.getLabelOptimizedPlanarsPhotoPositionsPercentage(imageObject, null);
			if (proc != null) {
				String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + proc + "%";
				tags.add("  - " + text);
			} else {
				String text = Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ";
				tags.add("  - " + text);
			}
			paths.add(getMetaDataFilePath(controlCenter, "missing_processed_planar_photo_positions.txt"));
		} else {
			// Without an ImageObject, only placeholder lines are added and paths stays empty, so
			// setTexts receives an empty path array.
			if (panorama) {
				tags.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.original", "Original Panoramas"));
				tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
				tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
				tags.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.processed", "Optimized Panoramas"));
				tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
				tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
			}
			// Placeholder planar lines mirror the six entries of the filled branch.
			tags.add(Settings.getLanguage("catalog.panel.inspector.label.planars.original", "Original Planars"));
			tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
			tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
			tags.add(Settings.getLanguage("catalog.panel.inspector.label.planars.processed", "Optimized Planars"));
			tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
			tags.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
		}
		// -------------------
		// create text fields
		String[] texts = tags.toArray(new String[0]);
		// toArray with a zero-length array returns a String array sized to the list.
		String[] paths2 = paths.toArray(new String[0]);
		// Both arrays are passed together, so setTexts receives paths aligned with the lines in
		// the filled case.
		contentPanel.setTexts(texts, paths2);
	}

	/**
	 * Gives nine lines, or eleven when the timestamp flag is true, with the minimum and maximum
	 * inserted after the flag line. Original and processed counts, volumes and file types come
	 * from separate getters. A null InfoObject gives the nine-line placeholder shape.
	 */
	private static void setSphericalImagesTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String photoPositions = infoObject.getSphericalImagesCount();
			String photoPositionsTxt = Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + photoPositions;
			String crs = CalculatedInfo.getCRS(infoObject.getSphericalImagesCrs());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			String timestamp = infoObject.getSphericalImagesTimestamp();
			// Chooses between the nine-line and eleven-line layouts.
			boolean timestamp2 = CalculatedInfo.isTrueOrFalse(timestamp);
			if (!timestamp2) {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + timestamp;
				String originalImages = infoObject.getSphericalImagesOriginalCount();
				String originalImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " : " + originalImages;
				String originalVolume = infoObject.getSphericalImagesOriginalVolume();
				// Both volumes are formatted with convertToStringRepresentation; counts and file
				// types are shown as returned.
				originalVolume = CalculatedInfo.convertToStringRepresentation(originalVolume);
				String originalVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + originalVolume;
				String originalFiletype = infoObject.getSphericalImagesOriginalFiletype();
				String originalFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + originalFiletype;
				String processedImages = infoObject.getSphericalImagesProcessedCount();
				String processedImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " : " + processedImages;
				String processedVolume = infoObject.getSphericalImagesProcessedVolume();
				processedVolume = CalculatedInfo.convertToStringRepresentation(processedVolume);
				String processedVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + processedVolume;
				String processedFiletype = infoObject.getSphericalImagesProcessedFiletype();
				String processedFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + processedFiletype;
				// create text fields
				texts = new String[9];
				texts[0] = photoPositionsTxt;
				texts[1] = crsTxt;
				texts[2] = timestampTxt;
				texts[3] = originalImagesTxt;
				texts[4] = originalVolumeTxt;
				texts[5] = originalFiletypeTxt;
				texts[6] = processedImagesTxt;
				texts[7] = processedVolumeTxt;
				texts[8] = processedFiletypeTxt;
			} else {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + timestamp;
				// Minimum and maximum are shown with 0 decimals, as in the trajectory box.
				String timestampMin = CalculatedInfo.getValueWithDecimals(infoObject.getSphericalImagesTimestampMin(), 0);
				String timestampMinTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps_min", "Timestamps min") + " : " + timestampMin;
				String timestampMax = CalculatedInfo.getValueWithDecimals(infoObject.getSphericalImagesTimestampMax(), 0);
				String timestampMaxTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps_max", "Timestamps max") + " : " + timestampMax;
				String originalImages = infoObject.getSphericalImagesOriginalCount();
				String originalImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " : " + originalImages;
				String originalVolume = infoObject.getSphericalImagesOriginalVolume();
				originalVolume = CalculatedInfo.convertToStringRepresentation(originalVolume);
				String originalVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + originalVolume;
				String originalFiletype = infoObject.getSphericalImagesOriginalFiletype();
				String originalFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + originalFiletype;
				String processedImages = infoObject.getSphericalImagesProcessedCount();
				String processedImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " : " + processedImages;
				String processedVolume = infoObject.getSphericalImagesProcessedVolume();
				processedVolume = CalculatedInfo.convertToStringRepresentation(processedVolume);
				String processedVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + processedVolume;
				String processedFiletype = infoObject.getSphericalImagesProcessedFiletype();
				String processedFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + processedFiletype;
				// create text fields
				texts = new String[11];
				texts[0] = photoPositionsTxt;
				texts[1] = crsTxt;
				texts[2] = timestampTxt;
				texts[3] = timestampMinTxt;
				texts[4] = timestampMaxTxt;
				texts[5] = originalImagesTxt;
				texts[6] = originalVolumeTxt;
				texts[7] = originalFiletypeTxt;
				texts[8] = processedImagesTxt;
				texts[9] = processedVolumeTxt;
				texts[10] = processedFiletypeTxt;
			}
		} else {
			// The placeholder follows the nine-line layout.
			String photoPositionsTxt = Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " :  - ";
			String originalImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " :  - ";
			String originalVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			String originalFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ";
			String processedImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " :  - ";
			String processedVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			String processedFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ";
			// create text fields
			texts = new String[9];
			texts[0] = photoPositionsTxt;
			texts[1] = crsTxt;
			texts[2] = timestampTxt;
			texts[3] = originalImagesTxt;
			texts[4] = originalVolumeTxt;
			texts[5] = originalFiletypeTxt;
			texts[6] = processedImagesTxt;
			texts[7] = processedVolumeTxt;
			texts[8] = processedFiletypeTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Gives three lines: positions, CRS and the timestamp flag. When the flag is true, the minimum
	 * and maximum are added, giving five. A null InfoObject gives three placeholder lines.
	 */
	private static void setPlanarImagesTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String photoPositions = infoObject.getPlanarImagesCount();
			String photoPositionsTxt = Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + photoPositions;
			String crs = CalculatedInfo.getCRS(infoObject.getPlanarImagesCrs());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			String timestamp = infoObject.getPlanarImagesTimestamp();
			// Here the flag adds only the minimum and maximum lines; no counts or volumes follow.
			boolean timestamp2 = CalculatedInfo.isTrueOrFalse(timestamp);
			if (!timestamp2) {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + timestamp;
				// create text fields
				texts = new String[3];
				texts[0] = photoPositionsTxt;
				texts[1] = crsTxt;
				texts[2] = timestampTxt;
			} else {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + timestamp;
				String timestampMin = CalculatedInfo.getValueWithDecimals(infoObject.getPlanarImagesTimestampMin(), 0);
				String timestampMinTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps_min", "Timestamps min") + " : " + timestampMin;
				String timestampMax = CalculatedInfo.getValueWithDecimals(infoObject.getPlanarImagesTimestampMax(), 0);
				String timestampMaxTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps_max", "Timestamps max") + " : " + timestampMax;
				// create text fields
				texts = new String[5];
				texts[0] = photoPositionsTxt;
				texts[1] = crsTxt;
				texts[2] = timestampTxt;
				texts[3] = timestampMinTxt;
				texts[4] = timestampMaxTxt;
			}
		} else {
			String photoPositionsTxt = Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " :  - ";
			// create text fields
			texts = new String[3];
			texts[0] = photoPositionsTxt;
			texts[1] = crsTxt;
			texts[2] = timestampTxt;

		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Gives seven lines for one planar configuration: positions, then the original and processed
	 * count, volume and file type. updateContentPanels calls it once per configuration, or with
	 * null for the single placeholder box.
	 */
	private static void setPlanarTexts(ContentPanel contentPanel, PlanarConfiguration planarConfiguration) {
		String[] texts = null;
		if (planarConfiguration != null) {
			String photoPositions = planarConfiguration.getPhotoPositions();
			String photoPositionsTxt = Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + photoPositions;
			String originalImages = planarConfiguration.getOriginalCount();
			String originalImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " : " + originalImages;
			String originalVolume = planarConfiguration.getOriginalVolume();
			// Original and processed volumes are both formatted with
			// convertToStringRepresentation.
			originalVolume = CalculatedInfo.convertToStringRepresentation(originalVolume);
			String originalVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + originalVolume;
			String originalFiletype = planarConfiguration.getOriginalFiletype();
			String originalFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + originalFiletype;
			String processedImages = planarConfiguration.getProcessedCount();
			String processedImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " : " + processedImages;
			String processedVolume = planarConfiguration.getProcessedVolume();
			processedVolume = CalculatedInfo.convertToStringRepresentation(processedVolume);
			String processedVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + processedVolume;
			String processedFiletype = planarConfiguration.getProcessedFiletype();
			String processedFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + processedFiletype;
			// create text fields
			texts = new String[7];
			texts[0] = photoPositionsTxt;
			texts[1] = originalImagesTxt;
			texts[2] = originalVolumeTxt;
			texts[3] = originalFiletypeTxt;
			texts[4] = processedImagesTxt;
			texts[5] = processedVolumeTxt;
			texts[6] = processedFiletypeTxt;
		} else {
			// The placeholder keeps the same seven rows.
			String photoPositionsTxt = Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " :  - ";
			String originalImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " :  - ";
			String originalVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			String originalFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ";
			String processedImagesTxt = Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " :  - ";
			String processedVolumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			String processedFiletypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ";
			// create text fields
			texts = new String[7];
			texts[0] = photoPositionsTxt;
			texts[1] = originalImagesTxt;
			texts[2] = originalVolumeTxt;
			texts[3] = originalFiletypeTxt;
			texts[4] = processedImagesTxt;
			texts[5] = processedVolumeTxt;
			texts[6] = processedFiletypeTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Gives nine lines, or eleven when the timestamp flag is true. The point count goes through
	 * getLabelPointcloud, both CRS values through getCRS, and the RGB and intensity flags through
	 * isYesOrNo.
	 */
	private static void setPointCloudTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String points = infoObject.getPointcloudCount();
			// The point count string is formatted before it is joined to its title.
			points = CalculatedInfo.getLabelPointcloud(points);
			String pointsTxt = Settings.getLanguage("catalog.panel.inspector.label.points", "Points") + " : " + points;
			String crs = CalculatedInfo.getCRS(infoObject.getPointcloudCrs());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			// The header CRS is shown as a separate line after the main CRS.
			String crsHeader = CalculatedInfo.getCRS(infoObject.getPointcloudCrsHeader());
			String crsHeaderTxt = Settings.getLanguage("catalog.panel.inspector.label.crs_header", "CRS Header") + " : " + crsHeader;
			String timestamp = infoObject.getPointcloudTimestamp();
			boolean timestamp2 = CalculatedInfo.isTrueOrFalse(timestamp);
			if (!timestamp2) {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + timestamp;
				String rgb = infoObject.getPointcloudRgb();
				// RGB and intensity are converted with isYesOrNo, like the timestamp flag.
				rgb = CalculatedInfo.isYesOrNo(rgb);
				String rgbTxt = Settings.getLanguage("catalog.panel.inspector.label.rgb", "RGB") + " : " + rgb;
				String intensity = infoObject.getPointcloudIntensity();
				intensity = CalculatedInfo.isYesOrNo(intensity);
				String intensityTxt = Settings.getLanguage("catalog.panel.inspector.label.intensity", "Intensity") + " : " + intensity;
				String volume = infoObject.getPointcloudVolume();
				volume = CalculatedInfo.convertToStringRepresentation(volume);
				String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + volume;
				String filetype = infoObject.getPointcloudFiletype();
				String filetypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + filetype;
				String version = infoObject.getPointcloudVersion();
				String versionTxt = Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " : " + version;
				// create text fields
				texts = new String[9];
				texts[0] = pointsTxt;
				texts[1] = crsTxt;
				texts[2] = crsHeaderTxt;
				texts[3] = timestampTxt;
				texts[4] = rgbTxt;
				texts[5] = intensityTxt;
				texts[6] = volumeTxt;
				texts[7] = filetypeTxt;
				texts[8] = versionTxt;
			} else {
				timestamp = CalculatedInfo.isYesOrNo(timestamp);
				String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + timestamp;
				String timestampMin = CalculatedInfo.getValueWithDecimals(infoObject.getPointcloudTimestampMin(), 0);
				String timestampMinTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps_min", "Timestamps min") + " : " + timestampMin;
				String timestampMax = CalculatedInfo.getValueWithDecimals(infoObject.getPointcloudTimestampMax(), 0);
				String timestampMaxTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps_max", "Timestamps max") + " : " + timestampMax;
				String rgb = infoObject.getPointcloudRgb();
				rgb = CalculatedInfo.isYesOrNo(rgb);
				String rgbTxt = Settings.getLanguage("catalog.panel.inspector.label.rgb", "RGB") + " : " + rgb;
				String intensity = infoObject.getPointcloudIntensity();
				intensity = CalculatedInfo.isYesOrNo(intensity);
				String intensityTxt = Settings.getLanguage("catalog.panel.inspector.label.intensity", "Intensity") + " : " + intensity;
				String volume = infoObject.getPointcloudVolume();
				volume = CalculatedInfo.convertToStringRepresentation(volume);
				String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + volume;
				String filetype = infoObject.getPointcloudFiletype();
				String filetypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + filetype;
				String version = infoObject.getPointcloudVersion();
				String versionTxt = Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " : " + version;
				// create text fields
				texts = new String[11];
				texts[0] = pointsTxt;
				texts[1] = crsTxt;
				texts[2] = crsHeaderTxt;
				texts[3] = timestampTxt;
				texts[4] = timestampMinTxt;
				texts[5] = timestampMaxTxt;
				texts[6] = rgbTxt;
				texts[7] = intensityTxt;
				texts[8] = volumeTxt;
				texts[9] = filetypeTxt;
				texts[10] = versionTxt;
			}
		} else {
			String pointsTxt = Settings.getLanguage("catalog.panel.inspector.label.points", "Points") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String crsHeaderTxt = Settings.getLanguage("catalog.panel.inspector.label.crs_header", "CRS Header") + " :  - ";
			String timestampTxt = Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " :  - ";
			String rgbTxt = Settings.getLanguage("catalog.panel.inspector.label.rgb", "RGB") + " :  - ";
			String intensityTxt = Settings.getLanguage("catalog.panel.inspector.label.intensity", "Intensity") + " :  - ";
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			String filetypeTxt = Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ";
			String versionTxt = Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " :  - ";
			// create text fields
			texts = new String[9];
			texts[0] = pointsTxt;
			texts[1] = crsTxt;
			texts[2] = crsHeaderTxt;
			texts[3] = timestampTxt;
			texts[4] = rgbTxt;
			texts[5] = intensityTxt;
			texts[6] = volumeTxt;
			texts[7] = filetypeTxt;
			texts[8] = versionTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Gives two lines, availability and CRS. A null InfoObject gives placeholders for both.
	 */
	private static void setDtmTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String availableTxt;
			String available = infoObject.getDtmAvailable();
			// The availability value is converted with isYesOrNo before display.
			available = CalculatedInfo.isYesOrNo(available);
			availableTxt = Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " : " + available;
			String crs = CalculatedInfo.getCRS(infoObject.getDtmCRS());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;

			// create text fields
			texts = new String[2];
			texts[0] = availableTxt;
			texts[1] = crsTxt;
		} else {
			// Placeholder lines for the DTM box; updateContentPanels uses this path when it passes
			// a null InfoObject.
			String availableTxt = Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";

			// create text fields
			texts = new String[2];
			texts[0] = availableTxt;
			texts[1] = crsTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Gives three lines: availability, CRS and formatted volume. setMeshTexts below builds the
	 * same three-line shape from the mesh getters.
	 */
	private static void setOrthoTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String availableTxt;
			String available = infoObject.getOrthoAvailable();
			available = CalculatedInfo.isYesOrNo(available);
			availableTxt = Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " : " + available;
			String crs = CalculatedInfo.getCRS(infoObject.getOrthoCRS());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			String volume = infoObject.getOrthoVolume();
			volume = CalculatedInfo.convertToStringRepresentation(volume);
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + volume;
			// create text fields
			texts = new String[3];
			texts[0] = availableTxt;
			texts[1] = crsTxt;
			texts[2] = volumeTxt;
		} else {
			String availableTxt = Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			// create text fields
			texts = new String[3];
			texts[0] = availableTxt;
			texts[1] = crsTxt;
			texts[2] = volumeTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	/**
	 * Mesh version of the three-line availability, CRS and volume box.
	 */
	private static void setMeshTexts(ContentPanel contentPanel, InfoObject infoObject) {
		String[] texts = null;
		if (infoObject != null) {
			String availableTxt;
			String available = infoObject.getMeshAvailable();
			available = CalculatedInfo.isYesOrNo(available);
			availableTxt = Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " : " + available;
			String crs = CalculatedInfo.getCRS(infoObject.getMeshCRS());
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + crs;
			String volume = infoObject.getMeshVolume();
			volume = CalculatedInfo.convertToStringRepresentation(volume);
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + volume;
			// create text fields
			texts = new String[3];
			texts[0] = availableTxt;
			texts[1] = crsTxt;
			texts[2] = volumeTxt;
		} else {
			String availableTxt = Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " :  - ";
			String crsTxt = Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ";
			String volumeTxt = Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ";
			// create text fields
			texts = new String[3];
			texts[0] = availableTxt;
			texts[1] = crsTxt;
			texts[2] = volumeTxt;
		}
		contentPanel.setTexts(texts, null);
	}

	// ---------------------------------------------------------------------
	// update content panels
	// ---------------------------------------------------------------------

	private void updateContentPanels(MapOverlayObject overlayObject) {

		// Rebuilds the content boxes for one overlay object. Each box is replaced by a new
		// ContentPanel that carries over the old one's isOpen state, is added to contentPanel and
		// is filled by its set...Texts helper. Generic and asset objects get an empty content
		// panel. The mapping branch shows spherical images and DTM; the final branch drops
		// spherical images and the panorama availability rows and adds ortho and mesh. Exceptions
		// are logged, and contentPanel may be left partly built.
		try {
			// ---------------------------------------------------------------------

			// content panel
			contentPanel.removeAll();

			// check
			if (overlayObject.isGenericResource() || overlayObject.isAssetResource()) {
				// ignore
			} else if (overlayObject.isMappingResource()) {

				// ---------------------------------------------------------------------

				ContentMappingResourceObject resourceObject = overlayObject.getContentMappingResourceObject();
				// Without a content resource object, the boxes are recreated closed by
				// addContentPanels and no texts are set.
				if (resourceObject == null) {
					addContentPanels();
				} else {
					// The InfoObject holds the per-sensor metadata; the ImageObject used for
					// availability comes separately from the resource object.
					InfoObject infoObject = resourceObject.getInfoObject();
					// With the InfoObject missing, every box gets placeholder text. Availability
					// still uses the resource object's ImageObject, and DTM receives the null
					// InfoObject.
					if (infoObject == null) {

						// create content panels
						String title = Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource");
						// isOpen is read from the previous instance before the field is
						// overwritten, so the user's expand state survives the swap.
						resourceContent = new ContentPanel(title, resourceContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory");
						trajectoryContent = new ContentPanel(title, trajectoryContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images");
						availabilityContent = new ContentPanel(title, availabilityContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.spherical.images", "Spherical Images");
						sphericalImagesContent = new ContentPanel(title, sphericalImagesContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images");
						planarImagesContent = new ContentPanel(title, planarImagesContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars");
						planarsContent = new ContentPanel(title, planarsContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud");
						pointCloudContent = new ContentPanel(title, pointCloudContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM");
						dtmContent = new ContentPanel(title, dtmContent.isOpen());
						// add panels
						contentPanel.add(resourceContent.getComponent());
						setResourceTexts(resourceContent, null);
						contentPanel.add(trajectoryContent.getComponent());
						setTrajectoryTexts(trajectoryContent, null);
						contentPanel.add(availabilityContent.getComponent());
						// Both flags are true in the mapping branch, so the panorama availability
						// group is included.
						setAvailabilityTexts(controlCenter, availabilityContent, resourceObject.getImageObject(), true, true);
						contentPanel.add(sphericalImagesContent.getComponent());
						setSphericalImagesTexts(sphericalImagesContent, null);
						contentPanel.add(planarImagesContent.getComponent());
						setPlanarImagesTexts(planarImagesContent, null);
						contentPanel.add(planarsContent.getComponent());
						setPlanarTexts(planarsContent, (PlanarConfiguration) null);
						contentPanel.add(pointCloudContent.getComponent());
						setPointCloudTexts(pointCloudContent, null);
						contentPanel.add(dtmContent.getComponent());
						// infoObject is null on this path, so setDtmTexts shows its two
						// placeholder lines.
						setDtmTexts(dtmContent, infoObject);

					} else {
						// ---------------------
						// resource
						// ---------------------
						String title = Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource");
						// Each box is created, added and filled in display order: resource,
						// trajectory, availability, spherical, planar images, planars, point
						// cloud, DTM.
						resourceContent = new ContentPanel(title, resourceContent.isOpen());
						contentPanel.add(resourceContent.getComponent());
						setResourceTexts(resourceContent, infoObject);
						// ---------------------
						// trajectory
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory");
						trajectoryContent = new ContentPanel(title, trajectoryContent.isOpen());
						contentPanel.add(trajectoryContent.getComponent());
						setTrajectoryTexts(trajectoryContent, infoObject);
						// ---------------------
						// availability
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images");
						availabilityContent = new ContentPanel(title, availabilityContent.isOpen());
						contentPanel.add(availabilityContent.getComponent());
						setAvailabilityTexts(controlCenter, availabilityContent, resourceObject.getImageObject(), true, true);
						// ---------------------
						// spherical images
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.spherical.images", "Spherical Images");
						sphericalImagesContent = new ContentPanel(title, sphericalImagesContent.isOpen());
						contentPanel.add(sphericalImagesContent.getComponent());
						setSphericalImagesTexts(sphericalImagesContent, infoObject);
						// ---------------------
						// planar images
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images");
						planarImagesContent = new ContentPanel(title, planarImagesContent.isOpen());
						contentPanel.add(planarImagesContent.getComponent());
						setPlanarImagesTexts(planarImagesContent, infoObject);
						// planars
						PlanarConfiguration[] planars = infoObject.getPlanars();
						// Adds one box per planar configuration, titled with its name in quotes
						// and opened like the stored planarsContent. These boxes are not stored in
						// a field, so planarsContent keeps its earlier open state for the next
						// update.
						if (planars.length > 0) {
							for (int i = 0; i < planars.length; i++) {
								PlanarConfiguration planar = planars[i];
								title = Settings.getLanguage("catalog.panel.inspector.label.planar", "Planar") + " '" + planar.getPlanarName() + "'";
								// Every per-planar box starts in the same open state, taken from
								// the shared planarsContent field.
								ContentPanel planarsContent2 = new ContentPanel(title, planarsContent.isOpen());
								contentPanel.add(planarsContent2.getComponent());
								setPlanarTexts(planarsContent2, planar);
							}
						} else {
							// With no configurations, a single Planars placeholder box is shown
							// and stored in planarsContent.
							title = Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars");
							planarsContent = new ContentPanel(title, planarsContent.isOpen());
							contentPanel.add(planarsContent.getComponent());
							setPlanarTexts(planarsContent, (PlanarConfiguration) null);
						}
						// ---------------------
						// point cloud
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud");
						pointCloudContent = new ContentPanel(title, pointCloudContent.isOpen());
						contentPanel.add(pointCloudContent.getComponent());
						setPointCloudTexts(pointCloudContent, infoObject);
						// ---------------------
						// DTM
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM");
						dtmContent = new ContentPanel(title, dtmContent.isOpen());
						contentPanel.add(dtmContent.getComponent());
						setDtmTexts(dtmContent, infoObject);
					}
				}
			} else {
				// ---------------------------------------------------------------------
				ContentMappingResourceObject resourceObject = overlayObject.getContentMappingResourceObject();
				// Same structure as the mapping branch, reached for an object that matches none of
				// the three resource kinds.
				if (resourceObject == null) {
					addContentPanels();
				} else {
					InfoObject infoObject = resourceObject.getInfoObject();
					// The placeholder set here has no spherical images box but includes ortho and
					// mesh.
					if (infoObject == null) {
						String title;
						// create content panels
						title = Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource");
						resourceContent = new ContentPanel(title, resourceContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory");
						trajectoryContent = new ContentPanel(title, trajectoryContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images");
						availabilityContent = new ContentPanel(title, availabilityContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images");
						planarImagesContent = new ContentPanel(title, planarImagesContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars");
						planarsContent = new ContentPanel(title, planarsContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud");
						pointCloudContent = new ContentPanel(title, pointCloudContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM");
						dtmContent = new ContentPanel(title, dtmContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.ortho", "Ortho");
						orthoContent = new ContentPanel(title, orthoContent.isOpen());
						title = Settings.getLanguage("catalog.panel.inspector.label.mesh", "Mesh");
						meshContent = new ContentPanel(title, meshContent.isOpen());
						// add panels
						contentPanel.add(resourceContent.getComponent());
						setResourceTexts(resourceContent, null);
						contentPanel.add(trajectoryContent.getComponent());
						setTrajectoryTexts(trajectoryContent, null);
						contentPanel.add(availabilityContent.getComponent());
						// The false panorama flag leaves only the planar group in the availability
						// box.
						setAvailabilityTexts(controlCenter, availabilityContent, resourceObject.getImageObject(), false, true);
						contentPanel.add(planarImagesContent.getComponent());
						setPlanarImagesTexts(planarImagesContent, null);
						contentPanel.add(planarsContent.getComponent());
						setPlanarTexts(planarsContent, (PlanarConfiguration) null);
						contentPanel.add(pointCloudContent.getComponent());
						setPointCloudTexts(pointCloudContent, null);
						contentPanel.add(dtmContent.getComponent());
						setDtmTexts(dtmContent, infoObject);
						contentPanel.add(orthoContent.getComponent());
						setOrthoTexts(orthoContent, infoObject);
						contentPanel.add(meshContent.getComponent());
						setMeshTexts(meshContent, infoObject);
					} else {
						// ---------------------
						// resource
						// ---------------------
						String title = Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource");
						resourceContent = new ContentPanel(title, resourceContent.isOpen());
						contentPanel.add(resourceContent.getComponent());
						setResourceTexts(resourceContent, infoObject);
						// ---------------------
						// trajectory
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory");
						trajectoryContent = new ContentPanel(title, trajectoryContent.isOpen());
						contentPanel.add(trajectoryContent.getComponent());
						setTrajectoryTexts(trajectoryContent, infoObject);
						// ---------------------
						// availability
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images");
						availabilityContent = new ContentPanel(title, availabilityContent.isOpen());
						contentPanel.add(availabilityContent.getComponent());
						setAvailabilityTexts(controlCenter, availabilityContent, resourceObject.getImageObject(), false, true);
						// ---------------------
						// planar images
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images");
						planarImagesContent = new ContentPanel(title, planarImagesContent.isOpen());
						contentPanel.add(planarImagesContent.getComponent());
						setPlanarImagesTexts(planarImagesContent, infoObject);
						// planars
						PlanarConfiguration[] planars = infoObject.getPlanars();
						// Per-planar boxes are built the same way as in the mapping branch.
						if (planars.length > 0) {
							for (int i = 0; i < planars.length; i++) {
								PlanarConfiguration planar = planars[i];
								title = Settings.getLanguage("catalog.panel.inspector.label.planar", "Planar") + " '" + planar.getPlanarName() + "'";
								ContentPanel planarsContent2 = new ContentPanel(title, planarsContent.isOpen());
								contentPanel.add(planarsContent2.getComponent());
								setPlanarTexts(planarsContent2, planar);
							}
						} else {
							title = Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars");
							planarsContent = new ContentPanel(title, planarsContent.isOpen());
							contentPanel.add(planarsContent.getComponent());
							setPlanarTexts(planarsContent, (PlanarConfiguration) null);
						}
						// ---------------------
						// point cloud
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud");
						pointCloudContent = new ContentPanel(title, pointCloudContent.isOpen());
						contentPanel.add(pointCloudContent.getComponent());
						setPointCloudTexts(pointCloudContent, infoObject);
						// ---------------------
						// DTM
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM");
						dtmContent = new ContentPanel(title, dtmContent.isOpen());
						contentPanel.add(dtmContent.getComponent());
						setDtmTexts(dtmContent, infoObject);
						// ---------------------
						// Ortho
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.ortho", "Ortho");
						// Ortho and mesh follow DTM and are filled from the same InfoObject.
						orthoContent = new ContentPanel(title, orthoContent.isOpen());
						contentPanel.add(orthoContent.getComponent());
						setOrthoTexts(orthoContent, infoObject);
						// ---------------------
						// Mesh
						// ---------------------
						title = Settings.getLanguage("catalog.panel.inspector.label.mesh", "Mesh");
						meshContent = new ContentPanel(title, meshContent.isOpen());
						contentPanel.add(meshContent.getComponent());
						setMeshTexts(meshContent, infoObject);
					}
				}
			}

			// ---------------------------------------------------------------------

			// reconfigure
			contentPanel.revalidate();
			contentPanel.repaint();

		} catch (Exception exception) {
			// Logged only; the content panel keeps whatever boxes were added before the failure.
			Message.printError("DetailPanel", exception, "Set content object");
		}
	}

	// ---------------------------------------------------------------------
	// update properties panels
	// ---------------------------------------------------------------------

	private void updatePropertiesPanels(MapOverlayObject overlayObject) {
		// Fills genericPropertiesPanel or assetPropertiesPanel from the resource's Properties.
		// Keys are filtered by CatalogGenericFilter.canShowPropertyInDetailsPanel, given display
		// titles by CloudUploadManager.getMetadataDescription and sorted by title, so the screen
		// order follows titles, not keys. Both panels are emptied first, so only the panel for the
		// object's type has content.
		try {
			// clear
			// ---------------------------------------------------------------------

			genericPropertiesPanel.removeAll();
			assetPropertiesPanel.removeAll();

			// Generic resources take the grouped point-cloud path; asset resources are handled in
			// the else branch.
			if (overlayObject.isGenericResource()) {
				GenericResource genericResource = overlayObject.getGenericResource();
				if (genericResource != null) {
					Properties props = genericResource.getProperties();
					if (props != null) {

						// ---------------------------------------------------------------------

						String pointcloudLevelCount = null;
						String pointcloudTileSizeX = null;
						String pointcloudTileSizeY = null;
						String pointcloudTileSizeZ = null;
						String pointcloudClassificationNumber = null;

						// create list
						ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
						// Properties.keySet has no defined iteration order, which is why the items
						// are sorted afterwards.
						for (Object keyObject : props.keySet()) {
							String key = keyObject.toString();
							// Keys rejected by the filter are neither listed nor captured, even
							// the point-cloud keys used by headers.
							if (CatalogGenericFilter.canShowPropertyInDetailsPanel(key)) {
								String title = CloudUploadManager.getMetadataDescription(key);
								ItemHolder item = new ItemHolder(key, title);
								items.add(item);
								if (key.equals("pointcloud_level_count")) {
									// pointcloud_level_number_0, pointcloud_level_number_1, etc.
									pointcloudLevelCount = props.getProperty(key);
								} else if (key.equals("pointcloud_tile_size_x")) {
									pointcloudTileSizeX = props.getProperty(key);
								} else if (key.equals("pointcloud_tile_size_y")) {
									pointcloudTileSizeY = props.getProperty(key);
								} else if (key.equals("pointcloud_tile_size_z")) {
									pointcloudTileSizeZ = props.getProperty(key);
								} else if (key.equals("pointcloud_classification_number")) {
									pointcloudClassificationNumber = props.getProperty(key);
								}
							}
						}
						// Sorting by display title with String.compareTo is case-sensitive, so
						// titles starting with an uppercase letter come before lowercase ones.
						Collections.sort(items, new Comparator<ItemHolder>() {
							@Override
							public int compare(ItemHolder a, ItemHolder b) {
								return a.getTitle().compareTo(b.getTitle());
							}
						});

						// show results
						JLabel label;
						// Group panels start null and are created on the first matching key, so
						// each group appears once, at the position of its first key in sorted
						// order.
						JPanel levelPanel = null;
						JPanel tileGridOriginPanel = null;
						JPanel tileSizePanel = null;
						JPanel classificationPanel = null;
						for (int i = 0; i < items.size(); i++) {
							ItemHolder item = items.get(i);
							String key = (String) item.getObject();
							// Level count and classification number only feed their group headers,
							// so they get no rows of their own.
							if (key.equals("pointcloud_level_count")) {
								// skip this value
							} else if (key.equals("pointcloud_classification_number")) {
								// skip this value
							} else {
								// The value is read again from Properties by key, not from the
								// captured first-pass values.
								String value = props.getProperty(key);
								// check value
								value = CloudUploadManager.checkFalseOrTrue(value);
								// Values are first passed through checkFalseOrTrue; null or blank
								// results are then shown as " - ".
								if (value == null || value.trim().length() == 0) {
									value = " - ";
								}

								// -------------------
								// point cloud levels
								// -------------------

								if (key.startsWith("pointcloud_level_number_")) {

									// The first level key creates the Levels header and its
									// indented list, and each later level key adds one label to
									// it. The header range is 0 to count minus 1, with 1 as the
									// fallback count; for example, a count of 5 gives "Levels 0 -
									// 4".
									if (levelPanel == null) {
										JPanel titlePanel = OrbitComponents.createPanel(new VerticalLayout());
										// The fallback of 1 makes a missing level count produce "0
										// - 0".
										String levels = Settings.getLanguage("catalog.panel.inspector.label.levels", "Levels") + " 0 - " + (Numbers.getInteger(pointcloudLevelCount, 1) - 1);
										label = OrbitComponents.createLabel(levels);
										titlePanel.add(label, VerticalLayout.place(0));
										levelPanel = OrbitComponents.createPanel(new VerticalLayout());
										String tooltip = Settings.getLanguage("catalog.panel.inspector.label.levels.tooltip", "#point / the ratio to previous level / the ratio to level 0");
										levelPanel.setToolTipText(tooltip);
										// Indents the level list 10 pixels under its header, the
										// same inset used for value labels elsewhere.
										levelPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
										titlePanel.add(levelPanel, VerticalLayout.place(0));
										genericPropertiesPanel.add(titlePanel);
									}

									// Level values are added one per line in sorted title order.
									label = CatalogUtil.createLabel(value);
									levelPanel.add(label, VerticalLayout.place(0));

									// -------------------
									// point cloud tile grid origin
									// -------------------

								} else if (key.equals("pointcloud_tile_grid_origin_x") || key.equals("pointcloud_tile_grid_origin_y") || key.equals("pointcloud_tile_grid_origin_z")) {
									JPanel horizontalPanel;
									// The first origin component starts the row, and each later
									// one is prefixed with " / ". Values 10, 20 and 5 met in that
									// order show as "10 / 20 / 5".
									if (tileGridOriginPanel == null) {
										JPanel titlePanel = OrbitComponents.createPanel(new VerticalLayout());
										String title = Settings.getLanguage("catalog.panel.inspector.label.tile_grid_origin", "Tile grid origin XYZ");
										label = OrbitComponents.createLabel(title);
										titlePanel.add(label, VerticalLayout.place(0));
										horizontalPanel = OrbitComponents.createPanel(new HorizontalLayout());
										tileGridOriginPanel = horizontalPanel;
										horizontalPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
										titlePanel.add(horizontalPanel, VerticalLayout.place(0));
										genericPropertiesPanel.add(titlePanel);
									} else {
										horizontalPanel = tileGridOriginPanel;
										// The separator is added only after the first component,
										// so the row never starts with " / ".
										value = " / " + value;
									}
									label = CatalogUtil.createLabel(value);
									horizontalPanel.add(label, HorizontalLayout.place(0));

									// -------------------
									// point cloud tile size
									// -------------------

								} else if (key.equals("pointcloud_tile_size_x") || key.equals("pointcloud_tile_size_y") || key.equals("pointcloud_tile_size_z")) {

									// The tile size row is built once, from the values captured in
									// the first pass, when the first of the three keys is met.
									// Later tile size keys add nothing more.
									if (tileSizePanel == null) {
										JPanel titlePanel = OrbitComponents.createPanel(new VerticalLayout());
										String title = Settings.getLanguage("catalog.panel.inspector.label.tile_size", "Tile size XYZ");
										label = OrbitComponents.createLabel(title);
										titlePanel.add(label, VerticalLayout.place(0));
										tileSizePanel = OrbitComponents.createPanel(new HorizontalLayout());
										tileSizePanel.setBorder(new EmptyBorder(0, 10, 0, 0));
										// Joins the three captured sizes with " x ", so 64, 64 and
										// 32 give "64 x 64 x 32", whichever tile size key is met
										// first.
										String tileSize = pointcloudTileSizeX + " x " + pointcloudTileSizeY + " x " + pointcloudTileSizeZ;
										label = CatalogUtil.createLabel(tileSize);
										tileSizePanel.add(label, HorizontalLayout.place(0));
										titlePanel.add(tileSizePanel, VerticalLayout.place(0));
										genericPropertiesPanel.add(titlePanel);
									}

									// -------------------
									// point cloud classifications
									// -------------------

								} else if (key.startsWith("pointcloud_classification_count_")) {

									// The first class count creates the Classifications header
									// with the captured classification number, using 0 as the
									// fallback. Each class then adds a line of the form "title :
									// value".
									if (classificationPanel == null) {
										JPanel titlePanel = OrbitComponents.createPanel(new VerticalLayout());
										String title = Settings.getLanguage("catalog.panel.inspector.label.classifications", "Classifications");
										// The header count comes from the captured number, not
										// from how many class lines follow.
										title = title + " : " + Numbers.getInteger(pointcloudClassificationNumber, 0);
										label = OrbitComponents.createLabel(title);
										titlePanel.add(label, VerticalLayout.place(0));
										classificationPanel = OrbitComponents.createPanel(new VerticalLayout());
										String tooltip = Settings.getLanguage("catalog.panel.inspector.label.classifications.tooltip", "# points per class");
										classificationPanel.setToolTipText(tooltip);
										classificationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
										titlePanel.add(classificationPanel, VerticalLayout.place(0));
										genericPropertiesPanel.add(titlePanel);
									}

									// Class counts get digit grouping from addSpace3Characters
									// before their title is prepended.
									value = Strings.addSpace3Characters(value);
									value = item.getTitle() + " : " + value;
									label = CatalogUtil.createLabel(value);
									classificationPanel.add(label, VerticalLayout.place(0));

									// -------------------
									// other properties
									// -------------------

								} else {
									// volume_size is parsed as long and shown through
									// getFileSizeRepresentation; the point count gets digit
									// grouping. Other values are shown as they are.
									if (key.equals("volume_size")) {
										long size = Numbers.getLong(value, 0L);
										value = CloudUploadManager.getFileSizeRepresentation(size);
									} else if (key.equals("pointcloud_point_count")) {
										// Only pointcloud_point_count gets grouping in this
										// branch; class counts are grouped in the branch above.
										value = Strings.addSpace3Characters(value);
									}
									JPanel titlePanel = OrbitComponents.createPanel(new VerticalLayout());
									String title2 = item.getTitle();
									label = OrbitComponents.createLabel(title2);
									titlePanel.add(label, VerticalLayout.place(0));
									label = CatalogUtil.createLabel(value);
									label.setBorder(new EmptyBorder(0, 10, 0, 0));
									titlePanel.add(label, VerticalLayout.place(0));
									genericPropertiesPanel.add(titlePanel);
								}
							}
						}
					} else {
						// no properties found
						String title = Settings.getLanguage("catalog.panel.inspector.label.no_properties", "No properties found!");
						genericPropertiesPanel.add(OrbitComponents.createLabel(title));
					}
				}
			} else {
				// Asset properties use the same filter, titles and sort as generic ones, but every
				// item becomes a plain title and value block, with no point-cloud grouping.
				if (overlayObject.isAssetResource()) {

					// ---------------------------------------------------------------------

					AssetResource assetResource = overlayObject.getAssetResource();
					if (assetResource != null) {
						Properties props = assetResource.getProperties();
						if (props != null) {

							// ---------------------------------------------------------------------

							boolean boxDataset = false;

							// create list
							ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
							for (Object keyObject : props.keySet()) {
								String key = keyObject.toString();
								if (CatalogGenericFilter.canShowPropertyInDetailsPanel(key)) {
									String title = CloudUploadManager.getMetadataDescription(key);
									ItemHolder item = new ItemHolder(key, title);
									items.add(item);

									// box_dataset is read in the first pass only so that
									// object_spatial_type can be marked later, whatever their
									// sorted order.
									if (key.equals("box_dataset")) {
										String value = props.getProperty(key);
										boxDataset = Numbers.getBoolean(value, false);
									}
								}
							}
							// Same case-sensitive title sort as the generic list.
							Collections.sort(items, new Comparator<ItemHolder>() {
								@Override
								public int compare(ItemHolder a, ItemHolder b) {
									return a.getTitle().compareTo(b.getTitle());
								}
							});

							// show results
							JLabel label;
							for (int i = 0; i < items.size(); i++) {
								ItemHolder item = items.get(i);
								String key = (String) item.getObject();
								// box_dataset itself is never listed; it only changes how
								// object_spatial_type is shown.
								if (key.equals("box_dataset")) {
									// skip this value
								} else {
									String value = props.getProperty(key);
									// check value
									value = CloudUploadManager.checkFalseOrTrue(value);
									if (value == null || value.trim().length() == 0) {
										value = " - ";
									}
									// volume_size gets the same file size formatting as in the
									// generic list.
									if (key.equals("volume_size")) {
										long size = Numbers.getLong(value, 0L);
										value = CloudUploadManager.getFileSizeRepresentation(size);
									} else if (key.equals("object_spatial_type") && boxDataset) {
										// For example, a spatial type "polygon" with box_dataset
										// true shows "polygon (BOX)".
										value = value + " (BOX)";
									}
									JPanel titlePanel = OrbitComponents.createPanel(new VerticalLayout());
									String title = item.getTitle();
									label = OrbitComponents.createLabel(title);
									titlePanel.add(label, VerticalLayout.place(0));
									label = CatalogUtil.createLabel(value);
									label.setBorder(new EmptyBorder(0, 10, 0, 0));
									titlePanel.add(label, VerticalLayout.place(0));
									// Each asset property becomes a vertical block of title and
									// indented value in the one-column table.
									assetPropertiesPanel.add(titlePanel);
								}
							}
						} else {
							// no properties found
							String title = Settings.getLanguage("catalog.panel.inspector.label.no_properties", "No properties found!");
							// Shown when the asset resource has no Properties; a null asset
							// resource adds nothing.
							assetPropertiesPanel.add(OrbitComponents.createLabel(title));
						}
					}
				}
			}

			// ---------------------------------------------------------------------

			// reconfigure
			genericPropertiesPanel.revalidate();
			genericPropertiesPanel.repaint();
			assetPropertiesPanel.revalidate();
			assetPropertiesPanel.repaint();

		} catch (Exception exception) {
			// Logged only; properties added before the failure stay in the panel.
			Message.printError("DetailPanel", exception, "Set properties panel");
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The buttons are matched by reference to the event source. The open path uses the parent
		// directory of the selected object's project file, and the busy cursor is cleared on both
		// the normal and the failing path. Any failure is logged and then shown as a warning
		// dialog.
		if (openLocationButton == e.getSource()) {
			try {
				// The busy cursor is set before the selection is read, so it also covers the time
				// Desktop.open takes.
				CursorManager.setBusyCursor();
				ArrayList<MapOverlayObject> overlayObjects = controlCenter.getSelectedOverlayObjects();
				if (overlayObjects != null && overlayObjects.size() == 1) {
					MapOverlayObject overlayObject = overlayObjects.get(0);
					// The selection is read again at click time, so the folder opened is the
					// current selection's, not necessarily the one shown when the button was
					// enabled.
					File projectFile = overlayObject.getProjectFile2();
					File projectDir = projectFile.getParentFile();
					Desktop desktop = Desktop.getDesktop();
					// Desktop.open throws when the directory does not exist or cannot be opened,
					// which sends control to the catch block below.
					desktop.open(projectDir);
				}
				// Cleared here on the normal path and again in the catch block, so the cursor
				// never stays busy.
				CursorManager.clearBusyCursor();
			} catch (Exception exception) {
				// Cleared before logging and showing the dialog, so the dialog is not shown under
				// a busy cursor.
				CursorManager.clearBusyCursor();
				// print message
				Message.printError("DetailPanel", exception, "Error while open file location");
				String message = Settings.getLanguage("catalog.panel.inspector.open_location.dialog.message", "The file doesn't exist!");
				String title = Settings.getLanguage("catalog.panel.inspector.open_location.dialog.title", "Open file location");
				// The warning dialog is shown with a null parent and localized message and title.
				MessageDialog.showWarningDialog(null, message, title);
			}
		} else if (showLogButton == e.getSource()) {
			// show log window
			logWindow.setVisible(getComponent(), true);
		}
	}

	/**
	 * Passes the refresh on to the control center for mapping resources.
	 */
	public final void refresh(ProjectDeclaration projectDeclaration) {
		// The type is read from controlCenter at call time.
		String resourceType = controlCenter.getSelectedResourceType();
		// Only a mapping resource selection forwards the declaration to changeMappingResource;
		// other types ignore the call.
		if (resourceType.equals("resource_mapping")) {
			controlCenter.changeMappingResource(projectDeclaration);
		}
	}
}
