package com.torvibex.app.ext.shapecreator.control;

import com.torvibex.app.ext.shapecreator.ShapeCreatorExtension;
import com.torvibex.app.ext.shapecreator.manager.ShapeManager;
import com.torvibex.app.ext.shapecreator.model.ObjectViewComponent;
import com.torvibex.app.ext.shapecreator.model.ShapeDesignWindow;
import com.torvibex.app.ext.shapecreator.model.ShapeItem;
import com.torvibex.app.ext.shapecreator.model.ShapeLocation;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Create and control shape creator components
 */
public final class ControlPanel implements MeasureListener,
        ActionListener,
        ItemListener,
        KeyListener,
        ListSelectionListener {

    /**
     * Shape creator texts
     */
    public static final String SHAPE_CREATOR_DIALOG_TITLE = Settings.getLanguage("shape_creator.dialog.title", "Shape Creator");
    /**
     * Label texts are read from the language settings once, when the class is loaded. The second
     * argument is the fallback text.
     */
    public static final String SHAPE_CREATOR_LABEL = Settings.getLanguage("shape_creator.label", "Shape Cr.");
    public static final String SHAPE_CREATOR_NAME = Settings.getLanguage("shape_creator.name", "Shape Creator");

    /** Shape creator extension **/
    private ShapeCreatorExtension extension;

    /** Main components **/
    private JPanel rootPanel;
    private JPanel sectionsPanel;
    private ShapePanel shapePanel;
    private OptionsPanel optionsPanel;
    private ShapeDesignWindow shapeDesignWindow;

    /** Component of location section **/
    private JComboBox locationComboBox;

    /** Components of drafts section **/
    private JLabel countLabel;
    private JTextField searchField;
    private JList shapeList;
    private JTextField nameField;
    private JPanel previewPanel;
    private JButton newButton;
    private JButton addButton;
    private JButton importButton;
    private JButton duplicateButton;
    private JButton copyButton;
    private JButton editButton;
    private JButton exportButton;
    private JButton deleteButton;
    private JButton optionsButton;
    private JComboBox copyToComboBox;

    /** Sections **/
    private JPanel locationsSection;
    private JPanel draftsSection;
    private JPanel previewSection;
    private JPanel optionsSection;

    /** Selected shape location & item **/
    private ShapeLocation shapeLocation;
    private ShapeItem shapeItem;

    /** Client of the shown preview, closed when the next preview is built **/
    private I_OrbitClient previewOrbitClient;

    private CRSSpatialObject spatialObject; // selected spatial object for new-shape
    private Component measureComponent; // selected measure component for new-shape

    /** Boolean to prevent to make updates when fill combo-box **/
    private boolean updating;

    /**
     * Create panel
     * @param extension - shape creator extension
     */
    public ControlPanel(ShapeCreatorExtension extension) {
        this.extension = extension;

        // create sub-panels
        this.shapePanel = new ShapePanel(this);
        this.optionsPanel = new OptionsPanel(this);
        this.shapeDesignWindow = new ShapeDesignWindow(this);

        // --- create location components --- //

        // location combo-box
        this.locationComboBox = OrbitComponents.createComboBox();
        this.locationComboBox.addItemListener(this);

        // add components in location-panel
        JPanel locationsPanel = OrbitLookAndFeel.createSideBarPanel();
        locationsPanel.add(this.locationComboBox, VerticalLayout.place(0, true));

        // --- create drafts components --- //

        // search text-field
        this.searchField = OrbitComponents.createSearchTextField();
        this.searchField.addKeyListener(this);

        // count-label
        this.countLabel = OrbitComponents.createLabel("");

        JPanel searchPanel = OrbitComponents.createPanel(new BorderLayout());
        searchPanel.add(this.searchField, BorderLayout.CENTER);
        searchPanel.add(this.countLabel, BorderLayout.EAST);

        // shape list
        this.shapeList = OrbitComponents.createList();
        this.shapeList.addListSelectionListener(this);
        // Single selection keeps exactly one shapeItem behind the name field and the preview.
        this.shapeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane listScroll = OrbitComponents.createScrollPane(this.shapeList);
        Components.setPreferredHeight(listScroll, 150);

        // buttons
        this.newButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.new", "New"));
        this.newButton.addActionListener(this);
        this.addButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.add", "Add"));
        this.addButton.addActionListener(this);
        this.importButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.import", "Import"));
        this.importButton.addActionListener(this);
        this.duplicateButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.duplicate", "Duplicate"));
        this.duplicateButton.addActionListener(this);
        this.copyButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.copy", "Copy To"));
        this.copyButton.addActionListener(this);
        this.editButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.edit", "Edit"));
        this.editButton.addActionListener(this);
        this.exportButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.export", "Export"));
        this.exportButton.addActionListener(this);
        this.deleteButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.delete", "Delete"));
        this.deleteButton.addActionListener(this);
        this.optionsButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.options","Set or change"));
        this.optionsButton.addActionListener(this);

        // copy to combo-box
        this.copyToComboBox = OrbitComponents.createComboBox();

        // buttons panel
        JPanel topButtons = OrbitComponents.createPanel(new TableLayout(4, new Insets(0, 0, 0, 0), 3, 0));
        topButtons.add(this.newButton);
        topButtons.add(this.addButton);
        topButtons.add(this.importButton);
        topButtons.add(this.duplicateButton);

        JPanel bottomButtons = OrbitComponents.createPanel(new TableLayout(3, new Insets(0, 0, 0, 0), 3, 0));
        bottomButtons.add(this.editButton);
        bottomButtons.add(this.exportButton);
        bottomButtons.add(this.deleteButton);

        JPanel topWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        topWrap.add(topButtons);

        JPanel bottomWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        bottomWrap.add(bottomButtons);

        JPanel copyWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        copyWrap.add(this.copyButton);

        JPanel copyRow = OrbitComponents.createPanel(new HorizontalLayout());
        copyRow.setBorder(new EmptyBorder(10, 0, 0, 0));
        copyRow.add(copyWrap, HorizontalLayout.place(0));
        copyRow.add(this.copyToComboBox, HorizontalLayout.place(5, false, true));

        JPanel buttonsPanel = OrbitComponents.createPanel(new BorderLayout());
        buttonsPanel.add(topWrap, BorderLayout.NORTH);
        buttonsPanel.add(bottomWrap, BorderLayout.CENTER);
        buttonsPanel.add(copyRow, BorderLayout.SOUTH);

        // add components in drafts-panel
        JPanel draftsPanel = OrbitLookAndFeel.createSideBarPanel();
        draftsPanel.add(searchPanel, VerticalLayout.place(0, true));
        draftsPanel.add(listScroll, VerticalLayout.place(5, true));
        draftsPanel.add(buttonsPanel, VerticalLayout.place(5, true));

        // --- create preview components --- //

        // name text-field
        this.nameField = OrbitComponents.createTextField();
        this.nameField.addKeyListener(this);

        JPanel nameRow = OrbitComponents.createPanel(new BorderLayout());
        nameRow.add(this.nameField, BorderLayout.CENTER);

        // preview panel
        this.previewPanel = OrbitComponents.createPanel(new BorderLayout());
        Components.setPreferredHeight(previewPanel, 150);

        // add components in preview-panel
        JPanel previewPanel = OrbitLookAndFeel.createSideBarPanel();
        previewPanel.add(nameRow, VerticalLayout.place(0, true));
        previewPanel.add(this.previewPanel, VerticalLayout.place(5, true));

        // --- create options panel --- //
        JPanel optionsPanel = OrbitLookAndFeel.createSideBarPanel();

        // The local optionsPanel being filled here hides the OptionsPanel field of the same name.
        JPanel optionsWrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        optionsWrap.add(this.optionsButton);

        JPanel optionsCenter = OrbitComponents.createPanel(new BorderLayout());
        optionsCenter.add(optionsWrap, BorderLayout.CENTER);

        optionsPanel.add(optionsCenter, VerticalLayout.place(0, true));

        // create sections
        this.locationsSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("shape_creator.label.locations", "Locations"), new JComponent[]{locationsPanel});
        this.draftsSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("shape_creator.label.drafts", "Drafts"), new JComponent[]{draftsPanel});
        this.previewSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("shape_creator.label.preview", "Preview"), new JComponent[]{previewPanel});
        this.optionsSection = ManageProjectUtils.getPanelOptions(optionsPanel);

        // create sections panel
        this.sectionsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));

        // root panel
        this.rootPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        // The steps that follow run with no location selected, so all location and item buttons
        // start disabled and the options section is hidden. The measure listener is registered
        // last, once every component it updates exists.
        this.rootPanel.add(this.sectionsPanel, VerticalLayout.place(0, true));

        // fill components
        fillLocations(this.extension.getShapeLocations());

        // update enabled state of components
        updateEnabledState();

        // side-bar sections
        refreshSections();

        // add measure listener
        this.extension.getDesktop().getMeasureManager().addMeasureListener(this);
    }

    /**
     * Return root panel
     * @return - root panel
     */
    public final JComponent getComponent() {
        return this.rootPanel;
    }

    /**
     * Reset the location combo box and refill the locations.
     */
    public final void setThisPanel() {
        // Going back to "- Choose -" fires itemStateChanged, which clears the location, items and
        // preview. The refill then runs with updating set, so it triggers no further change. The
        // model always holds at least the "- Choose -" entry after construction.
        if(this.locationComboBox.getSelectedIndex() != 0) this.locationComboBox.setSelectedIndex(0);
        this.fillLocations(this.extension.getShapeLocations());
    }

    /**
     * Reattach windows.
     */
    public final void reattachWindows() {
        this.extension.reattachWindows();
    }

    /**
     * Return selected shape location or null
     * @return - shape location
     */
    public final ShapeLocation getShapeLocation() {
        return this.shapeLocation;
    }

    /**
     * Return selected shape item or null
     * @return - shape item
     */
    public final ShapeItem getShapeItem() {
        return this.shapeItem;
    }

    /**
     * Set the main map side-bar or creator main-panel visible
     */
    private void setMainMapSidebar(final boolean mapSidebar) {
        try {
            Message.print("ControlPanel","Set the main-map and sidebar : "+mapSidebar);
            // The action "Creator" receives the map/sidebar flag and false. Failures are only
            // logged, and the caller swaps the panel anyway.
            this.getApplication().doAction("Creator", new Object[]{mapSidebar, false});
        } catch(Exception ex) {
            Message.printError("ControlPanel", ex, "Error while set the main-map and sidebar");
        }
    }

    /**
     * Change side-bar shape
     * @param shapeSidebar - true for show shape panel or false map side-bar
     */
    public final void changeSideBarShape(final boolean shapeSidebar) {
        // The root panel holds exactly one child: the sections, the shape panel or, in
        // changeSideBarOptions, the options panel.
        this.rootPanel.removeAll();

        if(!shapeSidebar) {
            setMainMapSidebar(true);
            this.rootPanel.add(this.sectionsPanel, VerticalLayout.place(0, true));
        } else {
            setMainMapSidebar(false);
            this.rootPanel.add(this.shapePanel.getComponent(), VerticalLayout.place(0, true));
        }

        // revalidate the panel
        this.rootPanel.revalidate();
        this.rootPanel.repaint();
    }

    /**
     * Change side-bar options
     * @param optionsSidebar - true for show options panel or false map side-bar
     */
    public final void changeSideBarOptions(final boolean optionsSidebar) {
        this.rootPanel.removeAll();

        if(!optionsSidebar) {
            setMainMapSidebar(true);
            this.rootPanel.add(this.sectionsPanel, VerticalLayout.place(0, true));
        } else {
            setMainMapSidebar(false);
            this.rootPanel.add(this.optionsPanel.getComponent(), VerticalLayout.place(0, true));
        }

        // revalidate the panel
        this.rootPanel.revalidate();
        this.rootPanel.repaint();
    }

    /**
     * Refresh sections
     */
    private void refreshSections() {
        this.sectionsPanel.removeAll();
        this.sectionsPanel.add(locationsSection, VerticalLayout.place(0, true));
        this.sectionsPanel.add(draftsSection, VerticalLayout.place(2, true));
        this.sectionsPanel.add(previewSection, VerticalLayout.place(2, true));
        
        // The options section appears only for a location that sets directions or anchorpoints,
        // and it is re-evaluated whenever the location changes.
        if(this.shapeLocation!= null && (this.shapeLocation.getSetDirection() || this.shapeLocation.getSetAnchorpoint()))        
        	this.sectionsPanel.add(optionsSection, VerticalLayout.place(2, true));
        
        this.sectionsPanel.revalidate();
        this.sectionsPanel.repaint();
    }

    /**
     * Update enabled state of components
     */
    private void updateEnabledState() {
        // new, add and import buttons
        if (this.shapeLocation == null) {
            this.newButton.setEnabled(false);
            this.addButton.setEnabled(false);
            this.importButton.setEnabled(false);
        } else {
            this.newButton.setEnabled(true);
            // Add needs both a location and a measured spatial area. New and Import need only a
            // location.
            boolean spatialSelected = (this.spatialObject != null);
            this.addButton.setEnabled(spatialSelected);
            this.importButton.setEnabled(true);
        }

        // shape edit buttons
        if(this.shapeItem == null) {
            this.nameField.setEnabled(false);
            this.duplicateButton.setEnabled(false);
            this.copyButton.setEnabled(false);
            this.copyToComboBox.setEnabled(false);
            this.editButton.setEnabled(false);
            this.exportButton.setEnabled(false);
            this.deleteButton.setEnabled(false);
            this.optionsButton.setEnabled(false);
        } else {
            this.nameField.setEnabled(true);
            this.duplicateButton.setEnabled(true);
            // Copy needs a copy-to target as well as a selected item. The target combo-box itself
            // is enabled whenever an item is selected.
            boolean targetSelected = (this.getCopyToLocation() != null);
            this.copyButton.setEnabled(targetSelected);
            this.copyToComboBox.setEnabled(true);
            this.editButton.setEnabled(true);
            this.exportButton.setEnabled(true);
            this.deleteButton.setEnabled(true);
            this.optionsButton.setEnabled(true);
        }
    }

    /**
     * Fill shape locations
     * @param shapeLocations - shape locations
     */
    private void fillLocations(final ArrayList<ShapeLocation> shapeLocations) {
        // Index 0 is always the "- Choose -" holder with a null object. The rest of this class
        // treats index 0, or a null holder object, as "no location". The updating flag keeps
        // listener callbacks from acting while the model is replaced.
        try {
            // switch on updating mode
            this.updating = true;

            // create model
            DefaultComboBoxModel model = new DefaultComboBoxModel();

            // fill model
            model.addElement(new ItemHolder(null, Settings.getLanguage("shape_creator.combobox.choose", "- Choose -")));

            if(shapeLocations != null) {
                for(int l=0; l<shapeLocations.size(); l++) {
                    ShapeLocation location = shapeLocations.get(l);
                    model.addElement(new ItemHolder(location, location.getName()));
                }
            }

            // set the model into the combo-box
            this.locationComboBox.setModel(model);

            // switch off updating mode
            this.updating = false;
        } catch(Exception ex) {
            Message.printError("ControlPanel", ex, "Error while fill shape locations.");
        }
    }

    /**
     * Fill shape items
     * @param filter - text filter
     */
    private void fillShapeItems(final String filter) {
        // switch on updating mode
        this.updating = true;

        // reset count-label
        this.countLabel.setText("");

        // create model
        DefaultListModel model = new DefaultListModel();

        // fill model
        if(this.shapeLocation != null) {
            // get shape-items from location
            ArrayList<ShapeItem> shapeItems = this.shapeLocation.getShapeItems();

            // An empty or all-blank filter shows every item. Otherwise the untrimmed filter must
            // occur in the short name, case-sensitive.
            for(int s=0; s<shapeItems.size(); s++) {
                ShapeItem shapeItem = shapeItems.get(s);
                // get shape-name
                String shortName = shapeItem.getShortName();

                // add into model if no filter is set or name matches the filter
                if(filter == null || filter.trim().length() == 0 || shortName.contains(filter)) {
                    // get label
                    String label = shapeItem.getLabel();

                    // add into model
                    model.addElement(new ItemHolder(shapeItem, label));
                }
            }

            // set count-label
            String count = model.getSize()+"/"+shapeItems.size();
            // Shown over total, e.g. "3/10" when 3 of 10 items match. The label stays empty when
            // no location is selected.
            this.countLabel.setText(count);
        }

        // set the model into the list
        this.shapeList.setModel(model);

        // switch off updating mode
        this.updating = false;
    }

    /**
     * Update name field
     */
    private void updateNameField() {
        this.nameField.setText("");
        if(this.shapeItem != null) this.nameField.setText(this.shapeItem.getShortName());
    }

    /**
     * Update object-view component in the preview panel
     */
    private void updatePreview() {
        // reset panel
        this.previewPanel.removeAll();

        // Builds a standalone preview of the selected item: a fresh orbit-client opens a data-set
        // keyed by a temporary file path, that data-set gets the item's model, CRS and legend, and
        // the result is wrapped in an ObjectViewComponent. Nothing is shown unless both a location
        // and an item are selected.
        try {
            if(this.previewOrbitClient != null) {
                I_OrbitClient previousClient = this.previewOrbitClient;
                this.previewOrbitClient = null;
                previousClient.close();
            }
            if(this.shapeLocation != null && this.shapeItem != null) {
                // create model
                ModelDefinition modelDef = this.shapeItem.getModelDef();

                // get SIO
                SpatialInformationObject sio = this.shapeItem.getSIO();

                // get CRS
                String crs = this.shapeItem.getCRS();

                // get OLG file
                File olgFile = this.shapeItem.getOlgFile();

                // create model
                Model model = Model.create(modelDef);

                // temporary DataSet with ovf-file name
                File file = ShapeManager.getTemporarilyFileName("object_view_shape.ovf");
                // The absolute path of the temporary .ovf file is the data-set id, so every
                // preview opens the data-set under that same id.
                String dataSetId = file.getAbsolutePath();

                // create data-set object description
                DataSetDescription description = new DataSetDescription(dataSetId);
                description.setCRS(crs);

                // create legend
                Legend legend = ShapeManager.getLegend(olgFile, modelDef, description);

                // create new orbit-client & open data-set
                I_OrbitClient orbitClient = OrbitClientFactory.create();
                // A new client is created and opened for every preview, separate from the
                // application's client returned by getOrbitClient(), and closed with its
                // data-sets when the next preview is built.
                orbitClient.open();
                this.previewOrbitClient = orbitClient;
                I_DataSet dataSet = orbitClient.openDataSet(dataSetId);
                dataSet.setDataSetDescription(description);
                dataSet.setLegend(legend);
                dataSet.setModels(new Model[]{model});

                // create object-wrapper
                ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, modelDef, sio);

                // get selected object-list from desktop
                ObjectList selectedObjectList = this.extension.getDesktop().getSelectedObjectList();

                // object-wrappers
                ObjectWrapper[] objectWrappers = new ObjectWrapper[]{objectWrapper};

                // get direction-file
                File directionFile = null;
                // The direction file is looked up only when the location sets directions.
                // Otherwise null is passed on to ShapeManager.getDirectionWrapper.
                if(this.shapeLocation.getSetDirection()) directionFile = ShapeParameters.getExistingDirectionFile(this.shapeItem.getShapeFile());

                // get direction object-wrapper
                ObjectWrapper directionWrapper = ShapeManager.getDirectionWrapper(orbitClient, directionFile);

                // get anchorpoint-file
                File anchorpointFile = null;
                // Anchorpoint files follow the same rule as direction files: they are looked up
                // only when the location sets anchorpoints, otherwise null is passed.
                if(this.shapeLocation.getSetAnchorpoint()) anchorpointFile = ShapeParameters.getExistingAnchorpointFile(this.shapeItem.getShapeFile());

                // get anchorpoints object-wrappers
                ObjectWrapper[] anchorpointWrappers = ShapeManager.getAnchorpointWrappers(orbitClient, anchorpointFile);

                // create object-view component
                ObjectViewComponent objectView = new ObjectViewComponent(selectedObjectList, objectWrappers, directionWrapper, anchorpointWrappers);

                // add object-view in center of preview-panel
                this.previewPanel.add(objectView, BorderLayout.CENTER);
            }
        } catch(Exception ex) {
            // Any failure is only logged. The panel was already cleared, so it is revalidated and
            // left empty.
            Message.printError("ControlPanel", ex, "Error while show shape-preview");
        }

        // revalidate and repaint
        this.previewPanel.revalidate();
        this.previewPanel.repaint();
    }

    /**
     * Return copy-to location or null
     * @return - copy-to location
     */
    private ShapeLocation getCopyToLocation() {
        // Returns null for an empty copy-to combo-box or for a holder without an object.
        ShapeLocation copyToLocation = null;
        ItemHolder itemHolder = (ItemHolder)this.copyToComboBox.getSelectedItem();
        if(itemHolder == null) return copyToLocation;
        Object object = itemHolder.getObject();
        if(object == null) return copyToLocation;
        copyToLocation = (ShapeLocation)object;
        return copyToLocation;
    }

    /**
     * Return application
     * @return application
     */
    public final Application getApplication() {
        return this.extension.getApplication();
    }

    /**
     * Return UIF desktop
     * @return - UIF desktop
     */
    public final UIFDesktop getDesktop() {
        return this.extension.getDesktop();
    }

    /**
     * Return the current workspace
     * @return current workspace
     */
    public final Workspace getWorkspace() {
        return this.extension.getWorkspace();
    }

    /**
     * Return the orbit-client of the application
     * @return I_OrbitClient
     */
    public final I_OrbitClient getOrbitClient() {
        return this.getApplication().getOrbitClient();
    }

    /**
     * Return the data-set list of the application
     * @return DataSetList
     */
    public final DataSetList getDataSetList() {
        return this.getDesktop().getDataSetList();
    }

    /**
     * Return the selected object-list of the desktop
     * @return ObjectList
     */
    public final ObjectList getSelectedObjectList() {
        return this.getDesktop().getSelectedObjectList();
    }

    /**
     * Open orbit data-set and return that one
     * @param dataSetSource - data-set source description
     * @return I_DataSet
     */
    public final I_DataSet openOrbitDataSet(final String dataSetSource) {
        I_DataSet dataSet = null;
        try {
            // get data-set from orbit-client
            dataSet = this.getOrbitClient().openDataSet(dataSetSource);
        } catch(Exception ex) {
            Message.printError("ControlPanel", ex, "Error while open orbit dataset");
        }
        // return data-set
        return dataSet;
    }

    /**
     * Close orbit data-set
     * @param dataSetSource - data-set source description
     */
    public final void closeOrbitDataSet(final String dataSetSource) {
        try {
            // close data-set from orbit-client
            this.getOrbitClient().closeDataSet(dataSetSource);
        } catch(Exception ex) {
            Message.printError("ControlPanel", ex, "Error while close orbit dataset");
        }
    }

    /**
     * Find an orbit data-set
     * @param dataSetSource - data-set source description
     * @return null or I_DataSet
     */
    public final I_DataSet findOrbitDataSet(final String dataSetSource) {
        I_DataSet dataSet = null;
        try {
            // find the data-set
            dataSet = this.getOrbitClient().findDataSet(dataSetSource);
        } catch(Exception ex) {
            Message.printError("ControlPanel", ex, "Error while find orbit dataset");
        }
        return dataSet;
    }

    /**
     * Return the shape panel
     * @return - shape panel
     */
    public final ShapePanel getShapePanel() {
        return this.shapePanel;
    }

    /**
     * Return the options panel
     * @return - options panel
     */
    public final OptionsPanel getOptionsPanel() {
        return this.optionsPanel;
    }

    /**
     * Return the shape design window
     * @return - shape design window
     */
    public final ShapeDesignWindow getShapeDesignWindow() {
        return this.shapeDesignWindow;
    }

    /**
     * Return the standard function group
     * @return standard function group
     */
    public final StandardFunctionGroup getStandardFunctionGroup() {
        return this.getDesktop().getStandardFunctionGroup();
    }

    /**
     * Return the edit-function group
     * @return - edit-function group
     */
    public final EditFunctionGroup getEditFunctionGroup() {
        ViewportFunctionManager viewportFunctionManager = this.getViewportFunctionManager2D();
        return (EditFunctionGroup)viewportFunctionManager.findFunctionGroup("EditFunctionGroup");
    }

    /**
     * Return the construction function group
     * @return construction function group
     */
    public final ConstructionFunctionGroup getConstructionFunctionGroup() {
        ViewportFunctionManager viewportFunctionManager = this.getViewportFunctionManager2D();
        return (ConstructionFunctionGroup)viewportFunctionManager.findFunctionGroup("ConstructionFunctionGroup");
    }

    /**
     * Return viewport function manager 2D
     * @return - viewport function manager 2D
     */
    public final ViewportFunctionManager getViewportFunctionManager2D() {
        return this.getDesktop().getViewportFunctionManager2D();
    }

    /**
     * Return viewport function manager 3D
     * @return - viewport function manager 3D
     */
    public final ViewportFunctionManager getViewportFunctionManager3D() {
        return this.getDesktop().getViewportFunctionManager3D();
    }

    /**
     * Return the viewport component 2D
     * @return - I_ViewportComponent
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return this.getDesktop().getViewportComponent2D();
    }

    /**
     * Return the view definition of the 2D viewport
     * @return ViewDefinition
     */
    public final ViewDefinition getViewDefinition2D() {
        return this.getViewportComponent2D().getViewDefinition();
    }

    /**
     * Return true if view is 3D or false
     * @return view is 3D or not
     */
    public final boolean isView3D() {
        return this.getDesktop().isView3D();
    }

    /**
     * Refresh shape location combo-box and shape list
     */
    public final void refreshComponents(final String shapeName) {
        // Uses the current location. If no location is selected it does nothing.
        this.refreshComponents(this.shapeLocation, shapeName);
    }

    /**
     * Refresh shape location combo-box and shape list
     */
    public final void refreshComponents(final ShapeLocation shapeLocation) {
        // Reloads the location's items from disk before reselecting it, so added, renamed or
        // deleted files appear in the list.
        if(shapeLocation == null) return;

        // refresh location content
        shapeLocation.refreshShapeItems();

        // get location-name
        String locationName = shapeLocation.getName();

        // reset the combo-box and select the location by its name
        this.locationComboBox.setSelectedIndex(0);
        // The selection was reset to "- Choose -" just before this. Selecting the location again
        // is therefore always a real change, so itemStateChanged refills the shape list even when
        // the same location was already selected. If no entry matches the name, the combo-box
        // stays on "- Choose -" and the current location becomes null.
        if(locationName != null) {
            DefaultComboBoxModel model = (DefaultComboBoxModel)this.locationComboBox.getModel();
            for(int i=0; i<model.getSize(); i++) {
                ItemHolder itemHolder = (ItemHolder)model.getElementAt(i);
                // Entries are matched by location name, not by reference, so another ShapeLocation
                // instance with the same name still selects its entry.
                if(itemHolder.getObject() != null && locationName.equals(((ShapeLocation) itemHolder.getObject()).getName())) {
                    this.locationComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        // clear preference-panel in the application
        this.extension.clearPreferencePanel();

        // fire shape-listeners of all shape-files of directory
        ShapeParameters.fireShapeListeners(shapeLocation.getShapesDirectory());
    }


    /**
     * Refresh shape location combo-box and shape list
     */
    public final void refreshComponents(final ShapeLocation shapeLocation, final String shapeName) {
        // Reselects the location first, so the list holds that location's items, then selects the
        // named item.
        if(shapeLocation == null) return;

        // refresh location combo-box
        this.refreshComponents(shapeLocation);

        // find and select the item in shapeList
        if(shapeName != null) {
            // This model was just rebuilt by itemStateChanged using the current search text, so a
            // shape hidden by the filter is not found and nothing gets selected. Selecting an
            // entry fires valueChanged, which sets shapeItem and the preview.
            DefaultListModel model = (DefaultListModel)this.shapeList.getModel();
            for(int i=0; i<model.getSize(); i++) {
                ItemHolder itemHolder = (ItemHolder)model.getElementAt(i);
                if(itemHolder.getObject() != null && shapeName.equals(((ShapeItem)itemHolder.getObject()).getShortName())) {
                    this.shapeList.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * Refresh shape location, shape list, name-field and preview
     */
    public final void refreshShape() {
        // Reloads the current location and reselects the current item by its short name.
        if(this.shapeLocation == null) return;
        if(this.shapeItem == null) return;

        this.refreshComponents(this.shapeItem.getShortName());
    }

    /**
     * Delete shape
     * @param shapeFile - shape to delete
     */
    public final void deleteShape(final File shapeFile) {
        // With no location selected nothing is deleted. On failure the list is not refreshed.
        if(this.shapeLocation == null) return;

        // delete shape
        boolean success = ShapeManager.deleteShape(shapeFile);
        if(!success) {
            Message.printError("ControlPanel", "Can't delete shape file!");
            return;
        }

        // refresh location
        this.refreshComponents(this.shapeLocation);
    }

    /**
     * Button events are ignored while a model is being refilled. Each branch checks its own
     * preconditions again, apart from the enabled state, before touching files.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        if(this.updating) return;

        if(this.newButton == e.getSource()) {
            if(this.shapeLocation == null) return;

            // create not-existing shape name
            String shapeName = ShapeManager.getNotExistingName(this.shapeLocation, "shape");
            if(shapeName == null) {
                Message.printError("ControlPanel", "Can't get not-existing name!");
                return;
            }

            // create shape file
            File shapeFile = ShapeParameters.getShapeFile(this.shapeLocation.getShapesDirectory(), shapeName);

            // open shape design window for new shape
            this.shapeDesignWindow.createNewShape(shapeFile, shapeName);
        } else if(this.addButton == e.getSource()) {
            // Add needs a selected location and a measured spatial area from measuredObject. This
            // matches the enabled state of addButton.
            if(this.shapeLocation == null) return;
            if(this.spatialObject == null) return;

            // create not-existing shape name
            String shapeName = ShapeManager.getNotExistingName(this.shapeLocation, "shape");
            if(shapeName == null) {
                Message.printError("ControlPanel", "Can't get not-existing name!");
                return;
            }

            // find slice viewer of the measured component
            SliceViewManager sliceViewManager = this.extension.getDesktop().getSliceViewManager();
            // The measured component is compared by reference with each slice viewer's view
            // component. Only viewers that have a view clip and the id "sliceViewer" qualify.
            Component viewerComponent = this.measureComponent;
            Viewer sliceViewer = null;

            if (viewerComponent != null) {
                Viewer[] sliceViewers = sliceViewManager.getSliceViewers();
                for (int s = 0; s < sliceViewers.length; s++) {
                    Viewer tViewer = sliceViewers[s];
                    if (tViewer.getViewClip() != null) {
                        String viewerId = tViewer.getViewerId();
                        if (viewerId != null && viewerId.equals("sliceViewer")) {
                            if (viewerComponent == tViewer.getViewComponent().getComponent()) {
                                sliceViewer = tViewer;
                                break;
                            }
                        }
                    }
                }
            }

            // add shape with slice viewer
            if (sliceViewer != null) {
                Message.print("ControlPanel", "Try to create shape with slice viewer");
                boolean success = ShapeManager.addShape(this.shapeLocation, this.spatialObject, shapeName, sliceViewer);
                if (!success) {
                    Message.printError("ControlPanel", "Can't add shape file with slice viewer!");
                    return;
                }
            } else {
                // add shape for no 3D view
                if (!this.extension.getDesktop().isView3D()) {
                    // With no matching slice viewer, the desktop's current 2D/3D mode decides
                    // which viewer the shape is built from.
                    Message.print("ControlPanel", "Try to create shape with 2D viewer");
                    boolean success = ShapeManager.addShapeWith2DViewer(this.shapeLocation, this.spatialObject, shapeName);
                    if (!success) {
                        Message.printError("ControlPanel", "Can't add shape file with 2D viewer!");
                        return;
                    }
                } else { // add shape for 3D viewer
                    Message.print("ControlPanel", "Try to create shape with 3D viewer");
                    ViewerComponent viewer3D = this.extension.getDesktop().getViewerComponent3D();
                    boolean success = ShapeManager.addShapeWith3DViewer(this.shapeLocation, this.spatialObject, shapeName, viewer3D);
                    if (!success) {
                        Message.printError("ControlPanel", "Can't add shape file with 3D viewer!");
                        return;
                    }
                }
            }

            // refresh components
            this.refreshComponents(shapeName);

        } else if(this.importButton == e.getSource()) {
            if(this.shapeLocation == null) return;

            String ovfPath = FileSelection.selectReadFile(
                    SHAPE_CREATOR_DIALOG_TITLE,
                    null,
                    null,
                    new String[]{"ovf"},
                    new String[]{"Orbit Vector File"});
            if(ovfPath != null) {
                Message.print("ControlPanel", "Import shape file = "+ovfPath);
                File shapeFile = new File(ovfPath);

                // get shape short-name
                String shortName = ShapeParameters.getShortName(shapeFile);
                // The short name comes from the chosen file. It is the base for the new name and
                // is changed only if it is already used in the location.
                if(shortName == null) {
                    Message.printError("ControlPanel", "Can't get short name!");
                    return;
                }

                // check selected shape
                String errorMessage = ShapeParameters.correctShape(shapeFile);
                // A shape whose structure check returns a message is rejected, and the message is
                // shown to the user.
                if(errorMessage != null) {
                    Message.printError("ControlPanel", "No correct shape!");
                    MessageDialog.showWarningDialog(null, Settings.getLanguage("shape_creator.dialog.message", "Structure shape is not correct : ") + "\n" + errorMessage, SHAPE_CREATOR_DIALOG_TITLE);
                    return;
                }

                // get not-existing shape name
                String shapeName = ShapeManager.getNotExistingName(this.shapeLocation, shortName);
                if(shapeName == null) {
                    Message.printError("ControlPanel", "Can't get not-existing name!");
                    return;
                }

                // import shape file
                File shapesDirectory = this.shapeLocation.getShapesDirectory();
                boolean success = ShapeManager.importShape(shapesDirectory, shapeFile, shapeName);
                if(!success) {
                    Message.printError("ControlPanel", "Can't import shape file!");
                    return;
                }

                // refresh components
                this.refreshComponents(shapeName);
            }
        } else if(this.duplicateButton == e.getSource()) {
            if(this.shapeLocation == null) return;
            if(this.shapeItem == null) return;

            // get shape short-name
            String shortName = this.shapeItem.getShortName();

            // get not-existing shape name
            String shapeName = ShapeManager.getNotExistingName(this.shapeLocation, shortName);
            // The duplicate gets a free name derived from the original short name, in the same
            // location.
            if(shapeName == null) {
                Message.printError("ControlPanel", "Can't get not-existing name!");
                return;
            }

            // duplicate shape file
            File shapeFile = this.shapeItem.getShapeFile();
            boolean success = ShapeManager.duplicateShape(shapeFile, shapeName);
            if(!success) {
                Message.printError("ControlPanel", "Can't duplicate shape file!");
                return;
            }

            // refresh components
            this.refreshComponents(shapeName);
        } else if(this.copyButton == e.getSource()) {
            // check copy-to location & selected shape item
            ShapeLocation copyToLocation = this.getCopyToLocation();
            if(copyToLocation == null) return;
            if(this.shapeItem == null) return;

            // get shape short-name
            File shapeFile = this.shapeItem.getShapeFile();
            String shapeName = ShapeParameters.getShortName(shapeFile);

            // get existing shape item name
            boolean existing = ShapeManager.existingShapeItemName(copyToLocation, shapeName);
            // Unlike duplicate and import, copy never picks another name: a name that already
            // exists in the target stops the copy.
            if(existing) {
                Message.printError("ControlPanel", "Existing shape item name!");
                return;
            }

            // copy shape
            boolean success = ShapeManager.copyToShape(copyToLocation, shapeFile, shapeName);
            // On success the panel switches to the copy-to location and selects the copied item,
            // since the refresh selects that location in the combo-box.
            if(!success) {
                Message.printError("ControlPanel", "Can't copy shape file!");
                return;
            }

            // refresh copy-to location with copied item
            this.refreshComponents(copyToLocation, shapeName);
        } else if(this.editButton == e.getSource()) {
            if(this.shapeLocation == null) return;
            if(this.shapeItem == null) return;

             this.shapeDesignWindow.editShape();
        } else if(this.exportButton == e.getSource()) {
            if(this.shapeLocation == null) return;
            if(this.shapeItem == null) return;

            // select export file
            String ovfPath = FileSelection.selectWriteFile(
                    SHAPE_CREATOR_DIALOG_TITLE, null, null,
                    new String[]{"ovf"},
                    new String[]{"Orbit Vector File"});
            if(ovfPath != null) {
                // get shape file
                File shapeFile = this.shapeItem.getShapeFile();

                // export shape file
                boolean success = ShapeManager.exportShape(shapeFile, ovfPath);
                if(!success) {
                    Message.printError("ControlPanel", "Can't export shape file!");
                    return;
                }

                Message.print("ControlPanel", "Shape file is exported to : "+ovfPath);
            }
        } else if(this.deleteButton == e.getSource()) {
            // The list index is read before deleting, because deleteShape refreshes the location
            // and replaces the list model.
            if(this.shapeItem == null) return;

            // get selected index
            int index = this.shapeList.getSelectedIndex();

            // delete shape
            this.deleteShape(shapeItem.getShapeFile());

            // reselect previous index
            int shapes = this.shapeList.getModel().getSize();
            // Reselects the same position, so the item that moved up takes the deleted one's
            // place. With 5 items, deleting index 4 leaves 4 items; 4 < 4 fails, so nothing is
            // selected.
            if(shapes != 0 && index < shapes) this.shapeList.setSelectedIndex(index);
        } else if(this.optionsButton == e.getSource()){
        	
        	if(this.shapeLocation == null) return;
            if(this.shapeItem == null) return;
        
	        this.shapeDesignWindow.setOptionsShape();
        	
        }
    }

    /**
     * The state change is not checked, so the work below runs for both the DESELECTED and the
     * SELECTED event of a switch. Each run reads the current selection. Switching location always
     * clears the shape item, the name field and the preview.
     */
    @Override
    public final void itemStateChanged(final ItemEvent e) {
        // Ignores the item events fired while fillLocations replaces the combo-box model.
        if(this.updating) return;

        if(this.locationComboBox == e.getSource()) {
            // get selected shape-location
            ItemHolder itemHolder = (ItemHolder)this.locationComboBox.getSelectedItem();
            // The "- Choose -" entry holds a null object, so choosing it sets shapeLocation to
            // null.
            this.shapeLocation = (itemHolder == null) ? null : ((itemHolder.getObject() == null) ? null : (ShapeLocation)itemHolder.getObject());

            // fill shape-items of selected shape-location
            this.fillShapeItems(this.searchField.getText());

            // fill copy-to shape-locations without current
            try {
                // create model
                DefaultComboBoxModel model = new DefaultComboBoxModel();
                // fill model
                if(this.shapeLocation != null) {
                    // get current location-name
                    String currentName = this.shapeLocation.getName();

                    // get shape-locations from shape creator extension
                    ArrayList<ShapeLocation> shapeLocations = this.extension.getShapeLocations();

                    for (int l = 0; l < shapeLocations.size(); l++) {
                        ShapeLocation location = shapeLocations.get(l);
                        String locationName = location.getName();
                        // The current location is left out by name, so the copy-to target can
                        // never be the location being viewed. With no location selected the
                        // copy-to model stays empty.
                        if (!currentName.equals(locationName)) {
                            model.addElement(new ItemHolder(location, locationName));
                        }
                    }
                }
                // set the model into the combo-box
                this.copyToComboBox.setModel(model);
            } catch(Exception ex) {
                Message.printError("ControlPanel", ex, "Error while fill copy-to shape locations.");
            }

            // set shape-item null
            this.shapeItem = null;

            // set name-field empty
            this.updateNameField();

            // set preview empty
            this.updatePreview();

            // update enable state
            this.updateEnabledState();

            // refresh sections
            this.refreshSections();
        }
    }

    @Override
    public final void valueChanged(final ListSelectionEvent e) {
        // Ignores selection events fired while fillShapeItems replaces the list model.
        if(this.updating) return;

        if(this.shapeList == e.getSource()) {
            // get selected shape-item
            ItemHolder itemHolder = (ItemHolder)this.shapeList.getSelectedValue();
            // A null selection, e.g. after the list model is replaced, clears shapeItem.
            this.shapeItem = (itemHolder == null) ? null : ((itemHolder.getObject() == null) ? null : (ShapeItem)itemHolder.getObject());

            // set name-field
            this.updateNameField();

            // set preview
            this.updatePreview();

            // update enable state
            this.updateEnabledState();
        }
    }

    @Override
    public final void keyPressed(final KeyEvent e) {}

    /**
     * Rename selected shape
     * @param name - new shape name
     */
    public final void renameShape(final String name) {
        // Renames the selected shape file and reselects it under its new name. An unchanged name,
        // or a name already used in the location, leaves everything as it is. The name must not be
        // null.
        if(this.shapeLocation == null) return;
        if(this.shapeItem == null) return;

        // shape old name
        String oldName = this.shapeItem.getShortName();
        // Pressing Enter on the unchanged name does nothing.
        if(name.equals(oldName)) return;
        Message.print("ControlPanel", "Change name from '"+oldName+"' to name '"+name+"'");

        // is shape-item name existing
        boolean existing = ShapeManager.existingShapeItemName(this.shapeLocation, name);
        if(existing) {
            Message.printError("ControlPanel", "Existing shape item name!");
            return;
        }

        // rename shape
        File shapeFile = this.shapeItem.getShapeFile();
        boolean success = ShapeManager.changeShapeName(shapeFile, name);
        if(!success) {
            Message.printError("ControlPanel", "Can't rename shape file!");
            return;
        }

        // refresh components
        this.refreshComponents(name);
    }

    @Override
    public final void keyReleased(final KeyEvent e) {
        if(this.updating) return;

        // Any released key, navigation keys included, rebuilds the list. The old selection is gone
        // with the old model, so shapeItem and the views that depend on it are reset as well.
        if(e.getSource() == this.searchField) {
            // fill shape-items with filter of selected shape-location
            this.fillShapeItems(this.searchField.getText());

            // set shape-item null
            this.shapeItem = null;

            // set name-field empty
            this.updateNameField();

            // set preview empty
            this.updatePreview();

            // update enabled state
            this.updateEnabledState();
        } else if(e.getSource() == this.nameField) {
            // Renaming happens only on Enter. The text is passed untrimmed; only a blank name is
            // rejected.
            if(e.getKeyChar() == '\n') {

                // check text
                String shapeName = this.nameField.getText();
                // An all-blank name is ignored.
                if(shapeName.trim().length() == 0) return;

                // rename shape
                this.renameShape(shapeName);
            }
        }
    }

    @Override
    public final void keyTyped(final KeyEvent e) {}


    /**
     * Called when the measure function is deactivated
     * @param ma MeasureManager
     */
    public final void deactivatingMeasureFunction(MeasureManager ma) {}

    /**
     * Called after an object is measured
     * @param ma MeasureManager
     */
    public final void measuredObject(MeasureManager ma) {

        // Both fields are cleared first, so a measurement that is not a spatial area disables Add
        // instead of keeping the previous area.
        this.spatialObject = null;
        this.measureComponent = null;

        // get measured object
        MeasureObject mo = ma.getMeasureObject();

        // if spatial area
        if(mo != null && mo.isSpatialArea()) {
            // get spatial object
            this.spatialObject = mo.getCRSSpatialObject();

            // get viewer component
            if(ma.getLastViewerMeasurement() != null) this.measureComponent = ma.getLastViewerMeasurement().getViewerComponent();
        }

        // update enabled state of components
        this.updateEnabledState();
    }

    /**
     * Called after a point is measured
     * @param ma MeasureManager
     * @param vpMeas viewer measurement
     */
    public final void measuredPoint(MeasureManager ma, ViewerMeasurement vpMeas) {}

    /**
     * Called after positions are measured
     * @param ma MeasureManager
     */
    public final void measuredPositions(MeasureManager ma) {}

    /**
     * Called when a measure is replaced
     * @param ma Measure manager
     */
    public final void replaceMeasure(MeasureManager ma) {}

    /**
     * Called when a measure is started
     * @param ma MeasureManager
     */
    public final void startedMeasure(MeasureManager ma) {}

    /**
     * Called when a measure is stopped
     * @param ma MeasureManager
     */
    public final void stoppedMeasure(MeasureManager ma) {}

    /**
     * Always returns true
     */
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager ma){
        return true;
    }
}
