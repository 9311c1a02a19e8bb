/*
 * Builds and drives the side-bar panel of the image annotation editor. It offers a combo of
 * mapping resources taken from the panorama viewers' open projects, a filtered and sorted list of
 * that run's images, and buttons that create, edit, delete, focus and export per-image
 * annotations. Swing events from its own widgets arrive at this one listener object. A combo
 * selection loads the chosen run's annotation items, fillImageList rebuilds the list from them,
 * and updateButtonStates enables controls from the current run and selected item. The fields
 * mappingRun and selectedItem hold that shared state, and the updating flag mutes the handlers
 * while models are replaced in code.
 */
package com.torvibex.app.ext.image_pixel_creator.control;

import com.torvibex.app.ext.image_pixel_creator.ImagePixelCreatorExtension;
import com.torvibex.app.ext.image_pixel_creator.model.ImageAnnotationMappingRun;
import com.torvibex.app.ext.image_pixel_creator.model.ImagePixelDesignWindow;
import com.torvibex.app.ext.image_pixel_creator.model.ImageSegmentationDesignWindow;
import com.torvibex.app.ext.image_pixel_creator.model.ListImageRenderer;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.publics.ImagePixelListener;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Each handler dispatches on the event source by identity comparison with a field, so a new
 * control only reacts once it is compared explicitly in the matching handler.
 */
public final class ControlPanel implements IProjectListener, ImagePixelListener, ActionListener, ItemListener,
         KeyListener, MouseListener, ListSelectionListener {
        
    /**
     * Reused as the title of the delete-all confirmation, the export file chooser and the export
     * result dialog.
     */
    public static final String IMAGE_PIXEL_CREATOR_DIALOG_TITLE = Settings.getLanguage("image_pixel_creator.dialog.title", "Image Annotation Editor");
     
    private ImagePixelCreatorExtension extension;
    private JPanel mainPanel;
    private JPanel sideBarContent;
    /**
     * Editing panel and design window pairs for the two annotation modes; showObjects decides
     * which pair any call below uses.
     */
    private ImagePixelPanel imagePixelPanel;
    private ImagePixelDesignWindow imagePixelDesignWindow;
    private ImageSegmentationPanel imageSegmentationPanel;
    private ImageSegmentationDesignWindow imageSegmentationDesignWindow;
    
    /**
     * Entry 0 is a placeholder whose ItemHolder carries a null object; every other entry wraps an
     * ImageAnnotationMappingRun built from a viewer's project.
     */
    private JComboBox<ItemHolder> mappingRunCombo;
    /**
     * Shows shown/total items, e.g. 3/10 when three of ten items pass the filters; left empty when
     * no run is selected.
     */
    private JLabel countLabel;
    private JRadioButton sphericalsButton;
    private JRadioButton planarsButton;
    private JRadioButton objectsButton;
    private JRadioButton segmentationsButton;
    private JTextField searchField;
    private JCheckBox imagesWithAnnotationsCheckBox;
    /**
     * Each element is an ItemHolder wrapping an ImageAnnotationItem, titled with the image name;
     * single selection only.
     */
    private JList<ItemHolder> imageList;
    private JButton preferencesButton;
    private JButton newButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton focusButton;
    private JButton deleteAllButton;
    private JButton exportButton;
    
    private JPanel optionsPanel;
    /**
     * Currently selected run; null while the placeholder is chosen, which makes updateButtonStates
     * disable every control.
     */
    private ImageAnnotationMappingRun mappingRun;
    /**
     * Item the buttons act on; set from the list selection and reset to null by callers whenever
     * the list is rebuilt, because fillImageList mutes the selection event.
     */
    private ImageAnnotationItem selectedItem;
    /**
     * True while combo or list models are replaced in code; the action, item, selection and key
     * handlers return early while it is set, so model swaps do not re-enter the load logic.
     */
    private boolean updating;
    
    /**
     * Whether any item of the run, ignoring the search and checkbox filters, has pixel objects; it
     * is only set in objects mode, so it stays false in segmentation mode and keeps Export and
     * Delete All disabled there.
     */
    private boolean hasObjectsInList;
    
    /**
     * Names read from the not-converted file of the current run; never null, and an empty list
     * when no run is selected or no file location is found.
     */
    private ArrayList<String> notConvertedPixelObjects;
    
    /**
     * Constructor : Create a control panel creator
     * @param extension
     */
    public ControlPanel(ImagePixelCreatorExtension extension) {
        this.extension = extension;
        notConvertedPixelObjects = new ArrayList<String>();
        // Each child panel and design window receives this instance as its controller.
        imagePixelPanel = new ImagePixelPanel(this);
        imagePixelDesignWindow = new ImagePixelDesignWindow(this);
        imageSegmentationPanel = new ImageSegmentationPanel(this);
        imageSegmentationDesignWindow = new ImageSegmentationDesignWindow(this);
     
        mappingRunCombo = OrbitComponents.createComboBox();
        mappingRunCombo.addItemListener(this);
        
        preferencesButton = OrbitLookAndFeel.createButtonShowPreferences(this);
        JLabel preferencesLabel = OrbitComponents.createLabel(Settings.getLanguage("image_pixel_creator.label.preferences", "Image Annotation Preferences"));
        JPanel preferencePanel = ManageProjectUtils.getPanelPreferences(this.preferencesButton, preferencesLabel, null, true);
        
        sphericalsButton = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_creator.radiobutton.sphericals", "Show Sphericals"));
        // Spherical view is the initial choice; itemStateChanged later overrides it from the run's
        // hasSphericals.
        sphericalsButton.setSelected(true);
        sphericalsButton.addActionListener(this);
        planarsButton = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_creator.radiobutton.planars", "Show Planars"));
        planarsButton.addActionListener(this);
        ButtonGroup sphericalGroup = new ButtonGroup();
        sphericalGroup.add(sphericalsButton);
        sphericalGroup.add(planarsButton);
        
        objectsButton = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_creator.radiobutton.objects", "2D Objects"));
        objectsButton.setIconTextGap(2);
        // Objects mode is the initial mode, and since the row holding these two buttons is only
        // added under a debug setting, the mode normally stays on objects.
        objectsButton.setSelected(true);
        objectsButton.addActionListener(this);
       
        segmentationsButton = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_creator.radiobutton.segmentations", "2D Segmentations"));
        segmentationsButton.setIconTextGap(2);
        segmentationsButton.addActionListener(this);
        ButtonGroup objectGroup = new ButtonGroup();
        objectGroup.add(objectsButton);
        objectGroup.add(segmentationsButton);
        
        JPanel objectRow = OrbitComponents.createPanel(new HorizontalLayout());
        objectRow.add(objectsButton, HorizontalLayout.place(0));
        objectRow.add(segmentationsButton, HorizontalLayout.place(20));
        JPanel objectRowPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        objectRowPanel.add(objectRow);
        
        optionsPanel = OrbitComponents.createPanel(new VerticalLayout());
        JPanel project2dPanel = OrbitLookAndFeel.createSideBarPanel();
        project2dPanel.add(mappingRunCombo, VerticalLayout.place(0, true));
        project2dPanel.add(optionsPanel, VerticalLayout.place(2));
        
        searchField = OrbitComponents.createSearchTextField();
        searchField.addKeyListener(this);
       
        countLabel = OrbitComponents.createLabel("");
        JPanel searchPanel = OrbitComponents.createPanel(new BorderLayout());
        // The object/segmentation switch row is placed in the panel only when this setting parses
        // as true; the default text is false.
        boolean debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
        if(debug){
            searchPanel.add(objectRowPanel, BorderLayout.NORTH);
        }
        searchPanel.add(searchField, BorderLayout.CENTER);
        searchPanel.add(countLabel, BorderLayout.EAST);
        
        imagesWithAnnotationsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("image_pixel_creator.checkbox.show_image", "Images with annotations"));
        imagesWithAnnotationsCheckBox.setToolTipText(Settings.getLanguage("image_pixel_creator.checkbox.show_image.tooltip", "Show only the images with annotations in the list"));
        imagesWithAnnotationsCheckBox.addActionListener(this);
        JPanel checkboxRow = OrbitComponents.createPanel(new HorizontalLayout());
        checkboxRow.add(imagesWithAnnotationsCheckBox, HorizontalLayout.place(0));
        JPanel openRowPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        openRowPanel.add(checkboxRow);
		
        imageList = OrbitComponents.createList();
        // The renderer receives this panel so it can draw each entry with the panel as context.
        imageList.setCellRenderer(new ListImageRenderer(this));
        imageList.addListSelectionListener(this);
        imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        imageList.addMouseListener(this);
        JScrollPane scrollPane = OrbitComponents.createScrollPane(imageList);
        // Fixed preferred height so the list keeps a 250-pixel height regardless of how many items
        // it holds.
        Components.setPreferredHeight(scrollPane, 250);
        
        newButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.button.new", "New"));
        newButton.addActionListener(this);
        editButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.button.edit", "Edit"));
        editButton.addActionListener(this);
        deleteButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.button.delete", "Delete"));
        deleteButton.addActionListener(this);
        focusButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.button.focus", "Focus"));
        focusButton.addActionListener(this);
        deleteAllButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.button.delete_all", "Delete All"));
        deleteAllButton.addActionListener(this);
        exportButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.button.export", "Export"));
        exportButton.addActionListener(this);
       
        // Four-column grid for the first button row and a two-column grid for the Delete/Delete
        // All row, both without insets and with a 2-pixel gap.
        JPanel bar1RowLayout = OrbitComponents.createPanel(new TableLayout(4, new Insets(0, 0, 0, 0), 2, 0));
        bar1RowLayout.add(newButton);
        bar1RowLayout.add(editButton);
        bar1RowLayout.add(focusButton);
        bar1RowLayout.add(exportButton);   
        JPanel bar2RowLayout = OrbitComponents.createPanel(new TableLayout(2, new Insets(0, 0, 0, 0), 2, 0));
        bar2RowLayout.add(deleteButton);
        bar2RowLayout.add(deleteAllButton);
        
        JPanel bar1FlowLayoutPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	bar1FlowLayoutPanel.add(bar1RowLayout);
        
        JPanel bar2FlowLayoutPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	bar2FlowLayoutPanel.add(bar2RowLayout);
                
        JPanel buttonsPanel = OrbitComponents.createPanel(new BorderLayout());
        buttonsPanel.add(bar1FlowLayoutPanel, BorderLayout.NORTH);
        // Delete and Delete All are added to the panel only under a second debug setting;
        // otherwise they are still created and their states updated, but they are not shown.
        debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN, "false"), false);
        if(debug){
            buttonsPanel.add(bar2FlowLayoutPanel, BorderLayout.CENTER);
        }


        JPanel project2dPanel2 = OrbitLookAndFeel.createSideBarPanel();
        project2dPanel2.add(searchPanel, VerticalLayout.place(0, true));
        project2dPanel2.add(openRowPanel, VerticalLayout.place(5, true));
        project2dPanel2.add(scrollPane, VerticalLayout.place(5, true));
        project2dPanel2.add(buttonsPanel, VerticalLayout.place(5, true));
  
        // Each section is wrapped in a titled side-bar panel, and the local variables are
        // reassigned to the wrappers that are added to sideBarContent below.
        project2dPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("image_pixel_creator.label.mapping_runs", "Mapping Resources"), new JComponent[] {project2dPanel});
        preferencePanel = ManageProjectUtils.getPanelPreferences(preferencePanel);
        project2dPanel2 = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("image_pixel_creator.label.Images", "Images"), new JComponent[] {project2dPanel2});
        
        // Kept as a field so changeSideBarImageAnnotation can take it out of mainPanel and put it
        // back later.
        sideBarContent = OrbitComponents.createPanel(new VerticalLayout(0, 0));
        sideBarContent.add(project2dPanel, VerticalLayout.place(0, true));
        sideBarContent.add(preferencePanel, VerticalLayout.place(2, true));
        sideBarContent.add(project2dPanel2, VerticalLayout.place(2, true));
        
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0));
        mainPanel.add(sideBarContent, VerticalLayout.place(0, true));
        
        // Runs while mappingRun is still null, so every control starts disabled.
        updateButtonStates();
        
        // Fills the combo with the placeholder plus one entry per viewer that already has a
        // project; the placeholder is the first element added and stays selected, and updating
        // mutes the event, so no run is loaded yet.
        IPanoramaExtension[] panoramaExtensions = this.extension.getPanoramaExtensions();
        this.fillMappingRuns(panoramaExtensions);
        
        // Add listeners
        addPixelListeners();
    }
    
    /**
     * Register this panel as project listener at each panorama viewer and as image pixel listener
     */
     private void addPixelListeners(){
         // Each viewer calls changedProject when its project changes; with a null extension array
         // the viewer loop is skipped, but the registration with the pixel manager below still
         // happens.
         IPanoramaExtension[] panoramaExtensions = this.extension.getPanoramaExtensions();
         if(panoramaExtensions != null){
            for(int i = 0; i < panoramaExtensions.length; i++) {
                IPanoramaExtension panoramaExtension = panoramaExtensions[i];
                IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();
                panoramaViewer.addProjectListener(this);
            } 
         }
         PixelsManager.addImagePixelListener(this);
        
     }
     
    /**
    * Return the main gui component
    * 
    * @return 
    */
    public final JComponent getComponent() {
        return this.mainPanel;
    }
    
    /**
     * Returns true if model objects are shown, if segmentations are shown it returns false  
     * @return 
     */
    public final boolean showObjects(){
        // This radio button alone decides the mode for the whole class: true selects pixel objects
        // with the pixel panel and window, false selects segmentation files with the segmentation
        // pair.
        return objectsButton.isSelected();
    }
     
    /**
     * Get total image annotation items from current selected project
     * @return 
     */
    public final int getNumberOfImageAnnotationItems(){
        // Counts every item of the run, unlike getNumberOfImageAnnotationItemsInList, which counts
        // only the filtered list entries.
        if(mappingRun==null) return 0;
        return mappingRun.getImageAnnotationItems().size();
    }
     
    /**
     * Get current selected project 
     * @return 
     */
    public final Project getProject(){
        if(mappingRun==null) return null;
        // Resolves the project through the run using the application; null when the placeholder is
        // selected.
        return mappingRun.getMappingRun(this.getApplication());
    }
    
    /**
     * Get image annotation items from current selected and shown project
     * @return 
     */
    public final int getNumberOfImageAnnotationItemsInList(){
        // Size of the current list model, which holds only the items left after the search and
        // checkbox filtering.
        @SuppressWarnings("Since1.7")
	int listSize = imageList.getModel().getSize();
        return listSize;
    } 
    
    /**
     * Update gui panel for options 
     */
    private void updateOptionsPanel() {
        // The sphericals/planars choice is offered only when the run reports showOptions;
        // otherwise the options panel is left empty.
        this.optionsPanel.removeAll();
        if(mappingRun != null && mappingRun.showOptions()){
            this.optionsPanel.add(sphericalsButton, VerticalLayout.place(0));
            this.optionsPanel.add(planarsButton, VerticalLayout.place(2));
        }
        // revalidate and repaint are needed after removeAll and add so the layout reflects the
        // changed children.
        this.optionsPanel.revalidate();
        this.optionsPanel.repaint();
    }
    
    /**
     * Set the main-map and sidebar through the "Creator" application action
     * @param isCreator
     */
    private void setMainMapAndSidebar(boolean isCreator){   
        try {           
           Message.print("ControlPanel", "Set the main-map and sidebar : " + isCreator);    
           // The Creator action receives the flag followed by true; any exception is logged and
           // swallowed, so the caller goes on to swap the panel contents regardless.
           getApplication().doAction("Creator", new Object[] {isCreator, true});
          }
        catch (Exception ex) {
           Message.printError("ControlPanel", ex, "Error while set the main-map and sidebar");         
        } 
    }
    
    /**
     * If sidebar image annotation is selected, show the pixel or segmentation panel in the mainPanel
     * Else put the default sidebar content back into the mainPanel
     * @param isSelected 
     */
    public final void changeSideBarImageAnnotation(boolean isSelected) {     
        // Clears mainPanel and shows either the default side-bar or the editing panel for the
        // current mode; the Creator action receives the negation of isSelected, true when
        // returning to the list.
        this.mainPanel.removeAll();
        if(!isSelected){
            setMainMapAndSidebar(true);
            this.mainPanel.add(sideBarContent, VerticalLayout.place(0, true));     
        }else{ //Image annotation is selected, let user edit
            setMainMapAndSidebar(false);
            if(showObjects()){
                this.mainPanel.add(imagePixelPanel.getComponent(), VerticalLayout.place(0, true));
            }else{
                this.mainPanel.add(imageSegmentationPanel.getComponent(), VerticalLayout.place(0, true));
            }       
        }
        this.mainPanel.revalidate();
        this.mainPanel.repaint();
    }
    
    /**
     * Zoom to image extent in main-map
     */
    public final void zoomToImageExtent(){
        // Delegates to the design window of the current mode.
        if(showObjects()){
            this.imagePixelDesignWindow.zoomToImageExtent();
        }else{
            this.imageSegmentationDesignWindow.zoomToImageExtent();
        } 
    }
     
    /**
     * Refresh the panel
     */
    public final void doRefreshPanel() {
        // With no run selected, asks the extension for a project file name and selects it in the
        // combo. Because updating is false here, that selection fires itemStateChanged, which
        // loads the run.
        if(mappingRun==null){
            //no mapping run selected, try to select one from the source selection
            String projectFileName = this.extension.changeSourceSelectionForMappingRunBasedExtensions(false);
            Message.print("ControlPanel", "Change source selection? "+projectFileName);
            if(projectFileName !=null)
                 this.selectMappingRun(projectFileName);
        }
         //refresh not-converted-pixel-objects
         this.loadNotConvertedPixelObjects();
    }
    
    /**
     * Load the not-converted pixel objects of the current creator
     */
    private void loadNotConvertedPixelObjects() {
        // Clearing first means a null run or a missing target directory leaves an empty list
        // rather than the previous run's names.
        this.notConvertedPixelObjects.clear();
        if(mappingRun==null){
            return;
        }
        String mappingRunFileName = this.mappingRun.getMappingRunFileName();
        // The not-converted file is looked up through the extension target directory for
        // image_pixel_detection, derived from the run file and its parent folder.
        File defaultDirectory = new File(mappingRunFileName).getParentFile();
        File notConvertedFile = ManageProjectUtils.getExtensionTargetDirectory(defaultDirectory, mappingRunFileName, "image_pixel_detection");
        if(notConvertedFile!=null){
            // A null result from the reader is replaced by an empty list, so
            // hasNotConvertedPixelObjects and callers can rely on a non-null list.
            this.notConvertedPixelObjects = PixelsManager.getListFromPixelsNotConvertedFile(notConvertedFile.getPath());
            if(this.notConvertedPixelObjects==null)
                this.notConvertedPixelObjects = new ArrayList<String>();
            Message.print("ControlPanel", "Number of not-converted pixel objects = "+this.notConvertedPixelObjects.size());
        }
        
    }
    
    /**
     * Get all not converted image pixel items of the current creator
     * @return 
     */
    public final ArrayList<String> getNotConvertedPixelObjects(){
        // Returns the field itself; loadNotConvertedPixelObjects may assign a different list to it
        // on the next run change or refresh.
        return this.notConvertedPixelObjects;
    }
    
    /**
     * The list contains not converted items
     * @return 
     */
    public final boolean hasNotConvertedPixelObjects(){
        // True as soon as at least one name was loaded.
        if( this.notConvertedPixelObjects.size() > 0)
            return true;  
        return false;
    }
   
    /**
     * Update all buttons depending on current project/item
     */
    private void updateButtonStates() {
        // Without a run every control is disabled. With a run, the filters and mode buttons are
        // enabled, and Export and Delete All follow hasObjectsInList as set by the last
        // fillImageList.
        if(this.mappingRun == null){ 
            objectsButton.setEnabled(false);
            segmentationsButton.setEnabled(false);
            searchField.setEnabled(false);
            sphericalsButton.setEnabled(false);
            planarsButton.setEnabled(false);
            imagesWithAnnotationsCheckBox.setEnabled(false);
            deleteAllButton.setEnabled(false);
            exportButton.setEnabled(false);

            newButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
            focusButton.setEnabled(false);
        
        }else{   
            objectsButton.setEnabled(true);
            segmentationsButton.setEnabled(true);
            searchField.setEnabled(true);
            sphericalsButton.setEnabled(true);
            planarsButton.setEnabled(true);
            imagesWithAnnotationsCheckBox.setEnabled(true);
            exportButton.setEnabled(this.hasObjectsInList);
            deleteAllButton.setEnabled(this.hasObjectsInList);
         
            // With no selected item, all four item buttons stay disabled.
            if(selectedItem==null){
                newButton.setEnabled(false);
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
                focusButton.setEnabled(false);
             
            }else{
                // In objects mode, New needs an image pixel config and no pixel objects, Edit
                // needs a config and pixel objects, and Delete needs only pixel objects. For
                // example, an item with pixel objects but no config enables only Delete and Focus.
                if(showObjects()){
                    if(selectedItem.hasImagePixelConfig()){
                        if(selectedItem.hasPixelObjects()){
                            newButton.setEnabled(false);
                            editButton.setEnabled(true);
                        }else{
                            newButton.setEnabled(true);
                            editButton.setEnabled(false);
                        }
                    }else{
                        newButton.setEnabled(false);
                        editButton.setEnabled(false);
                    }
                    if(selectedItem.hasPixelObjects()){
                        deleteButton.setEnabled(true);
                    }else{
                        deleteButton.setEnabled(false);
                    }
                }else{
                    // In segmentation mode, New is enabled exactly when Edit and Delete are not,
                    // based on whether segmentation files exist.
                    if(selectedItem.hasSegmentationFiles()){
                        newButton.setEnabled(false);
                        editButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                    }else{
                        newButton.setEnabled(true);
                        editButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                    }
                 
                }
                // Focus needs only a selected item, in either mode.
                focusButton.setEnabled(true);
            }
        }
    }
   
    /**
     * Fill the mapping resources combo box with the projects of the panorama extensions
     * @param panoramaExtensions
     */
    private void fillMappingRuns(IPanoramaExtension[] panoramaExtensions) { 
        try{
            // Mutes itemStateChanged while the new model is installed; a run is loaded only when
            // an entry is selected afterwards.
            this.updating = true;
            DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
            // Placeholder entry with a null object; selecting it sets mappingRun to null in
            // itemStateChanged.
            comboModel.addElement(new ItemHolder(null, OrbitNaming.getTextChooseMappingResource2()));
            if(panoramaExtensions != null){
                for(int i = 0; i < panoramaExtensions.length; i++) {
                    IPanoramaExtension panoramaExtension = panoramaExtensions[i];
                    IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();
            	    Project project = panoramaViewer.getProject();
                    if(project != null){
                        // A fresh wrapper is built for each project on every fill, which is why
                        // changedProject copies the previous wrapper's items into the new one.
                        ImageAnnotationMappingRun mappingRun = new ImageAnnotationMappingRun(project);
                        comboModel.addElement(new ItemHolder(mappingRun, project.getName()));
	            }
                } 
            }         
            this.mappingRunCombo.setModel(comboModel);
            this.updating = false;
        }catch(Exception e){
            Message.printError("ControlPanel", e, "Error while fill Mapping Resources.");
        }
    }
    
     /**
     * Fill the sidebar with the filtered images, sorted alphabetical
     */
    private void fillImageList(String filterText){
        // Rebuilds the whole model with updating set, so the selection cleared by setModel raises
        // no valueChanged; callers reset selectedItem themselves afterwards.
        this.updating = true;
        this.countLabel.setText("");
        this.hasObjectsInList = false;
        DefaultListModel listModel = new DefaultListModel();
        if(this.mappingRun != null){
            ArrayList<ItemHolder> arrayList = new ArrayList<ItemHolder>();
            ArrayList<ImageAnnotationItem> imageAnnotationItems = this.mappingRun.getImageAnnotationItems();
            for(int i = 0; i < imageAnnotationItems.size(); i++) {
                ImageAnnotationItem imageAnnotationItem = imageAnnotationItems.get(i);
                // hasObjectsInList is checked on every item before filtering, so Export stays
                // enabled even when the search hides all items with objects.
                boolean hasPixelObjects = imageAnnotationItem.hasPixelObjects();
                boolean hasSegmentationFiles = imageAnnotationItem.hasSegmentationFiles();
                if(showObjects()){
                    if(hasPixelObjects) this.hasObjectsInList = true;
                }
                String imageName = imageAnnotationItem.getImageName();
                // A null or blank filter accepts every name. Otherwise the untrimmed text must
                // appear as a case-sensitive substring, e.g. IMG_01 matches IMG_0123 but not
                // img_0123.
                if(filterText == null || filterText.trim().length() == 0 || imageName.contains(filterText)){  
                    boolean accept = false;
                    // With the checkbox ticked, objects mode keeps only items with pixel objects
                    // and segmentation mode only items with segmentation files.
                    if(showObjects()){
                        if(!this.imagesWithAnnotationsCheckBox.isSelected() || hasPixelObjects) accept = true;
                    }else{
                        if(!this.imagesWithAnnotationsCheckBox.isSelected() || hasSegmentationFiles) accept = true;
                    }
                    if(accept)arrayList.add(new ItemHolder(imageAnnotationItem, imageName));
                }
            }    
            // Shown count over the run's total, e.g. 4/12 when four of twelve items pass both
            // filters.
            String count = arrayList.size() + "/" + imageAnnotationItems.size();
            this.countLabel.setText(count);
            // Sorts by title with String.compareTo, so ordering is case-sensitive and uppercase
            // ASCII names sort before lowercase ones.
            Collections.sort(arrayList, new Comparator<ItemHolder>() {
        	public int compare(ItemHolder o1, ItemHolder o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
        	}
            });
            for(int i = 0; i < arrayList.size(); i++) {
                ItemHolder itemHolder = arrayList.get(i);
                listModel.addElement(itemHolder);
            }
        }
        // Without a run, an empty model is installed and the count label stays empty.
        this.imageList.setModel(listModel);
        this.updating = false;
    }
    
    /**
     * Select project
     * @param projectFileName 
     */
    private void selectMappingRun(String projectFileName){
        // Selecting an index fires itemStateChanged unless updating is set; doRefreshPanel relies
        // on that to load a run, while changedProject sets updating to avoid it.
        if(projectFileName == null) return;
        DefaultComboBoxModel comboModel = (DefaultComboBoxModel)mappingRunCombo.getModel();
        for(int i = 0; i < comboModel.getSize(); i++) {
            ItemHolder itemHolder = (ItemHolder)comboModel.getElementAt(i);
            if(itemHolder.getObject() != null){
               ImageAnnotationMappingRun mappingRun = (ImageAnnotationMappingRun)itemHolder.getObject();
               // File names are compared case-insensitively, the first match wins, and the
               // placeholder is skipped because its object is null.
               if(projectFileName.equalsIgnoreCase(mappingRun.getMappingRunFileName())){
                   mappingRunCombo.setSelectedIndex(i);
                   return;
               }
            }   
        }
    }
    
    /**
     * Select image item in list by image path
     * @param imagePath 
     */
    private void selectImage(String imagePath){
        // Selecting an index fires valueChanged, which sets selectedItem and updates the buttons
        // when updating is false; a path absent from the filtered list leaves the selection
        // untouched.
        if( imagePath == null) return;
        DefaultListModel listModel = (DefaultListModel)imageList.getModel();
        for(int i = 0; i < listModel.getSize(); i++) {
            ItemHolder itemHolder = (ItemHolder)listModel.getElementAt(i);
            ImageAnnotationItem item = (ImageAnnotationItem)itemHolder.getObject();
    	    // Image paths are compared with exact string equality.
    	    if(imagePath.equals(item.getImagePath())){
                   imageList.setSelectedIndex(i);
                   return;
            }
	}
    }
     
    /**
     * Get the 1-based position of the item in the list, 0 if not found
     * @param imagePath
     * @return 
     */
    public final int getCounter(String imagePath){
        // Returns a 1-based position, e.g. 3 for the third entry, or 0 for a null path or a path
        // absent from the filtered list.
        if( imagePath == null) return 0;
        DefaultListModel listModel = (DefaultListModel)imageList.getModel();
        for(int i = 0; i < listModel.getSize(); i++) {
            ItemHolder itemHolder = (ItemHolder)listModel.getElementAt(i);
            if(itemHolder.getObject()!=null){
                ImageAnnotationItem item = (ImageAnnotationItem)itemHolder.getObject();
                if(item!=null && imagePath.equals(item.getImagePath())){
                   return (i+1);
                }    
            }    
        }
        return 0;
    }
    
    /**
     * Get the selected image item from the list
     * @return 
     */
    private ImageAnnotationItem getSelectedImageItem(){
         // Returns null when nothing is selected or the selected holder carries no item.
         ItemHolder itemHolder = imageList.getSelectedValue();
         if(itemHolder==null) return null;
         ImageAnnotationItem item = (ImageAnnotationItem)itemHolder.getObject();
         if(item==null) return null;
         return item;
    }
    
    /**
     * Try to get the image annotation item of the specified position in the list
     * @param position
     * @return 
     */
    public final ImageAnnotationItem tryToGetImageAnnotationItemInList(int position){
        DefaultListModel listModel = (DefaultListModel)imageList.getModel();
        int numberOfImages = listModel.getSize();
        // The position is 1-based like getCounter, so 1 maps to index 0. Zero, negative values or
        // values beyond the list size return null.
        if(position <= 0 || numberOfImages < position) return null;
        ItemHolder itemHolder = (ItemHolder)listModel.getElementAt(position-1);
        return (ImageAnnotationItem)itemHolder.getObject();
    }
    
    /**
     *  Get first image annotation item in the list
     * @return 
     */
    public final ImageAnnotationItem tryToGetFirstImageAnnotationItemInList(){
        DefaultListModel listModel = (DefaultListModel)imageList.getModel();
        // Reads index 0 directly, so the caller must make sure the list is not empty.
        ItemHolder itemHolder = (ItemHolder)listModel.getElementAt(0);
        return (ImageAnnotationItem)itemHolder.getObject();
    }
    
    /**
     * Get last image annotation item in the list
     * @return 
     */
    public final ImageAnnotationItem tryToGetLastImageAnnotationItemInList(){
        DefaultListModel listModel = (DefaultListModel)imageList.getModel();
        int numberOfImages = listModel.getSize();
        // Reads index size-1, so like the first-item method this requires a non-empty list.
        ItemHolder itemHolder = (ItemHolder)listModel.getElementAt(numberOfImages-1);
        return (ImageAnnotationItem)itemHolder.getObject();
    }
   
    /**
     * Try to get the image annotation item with a specific image path and with a specific step in the list
     * @param imagePath
     * @param step
     * @return 
     */
    public final ImageAnnotationItem tryToGetImageAnnotationItemWithImagePathAndStep(String imagePath, int step){
        DefaultListModel listModel = (DefaultListModel)imageList.getModel();
        int numberOfImages = listModel.getSize();
        for(int i = 0; i < numberOfImages; i++) {
            ItemHolder itemHolder = (ItemHolder)listModel.getElementAt(i);
            ImageAnnotationItem item = (ImageAnnotationItem)itemHolder.getObject();
            // Finds the path, then moves by step within the filtered list. For example, with five
            // entries and the path at index 3, step 1 returns index 4 and step 2 returns null; a
            // path not in the list also yields null.
            if(imagePath.equals(item.getImagePath())){
                int position = i + step;
                if(position >= 0 && numberOfImages > position){
                  itemHolder = (ItemHolder)listModel.getElementAt(position);
                  return (ImageAnnotationItem)itemHolder.getObject();
                }
                return null;
    	    }
        }
        return null;
    }
    
    /**
     * Get the image annotation item with a specific sequence-number from the current mapping run
     * @param sequenceNumber
     * @return 
     */
    public final ImageAnnotationItem tryToGetImageAnnotationItemWithSequence(int sequenceNumber){
        if(this.mappingRun==null) return null;
        ArrayList<ImageAnnotationItem> list = this.mappingRun.getImageAnnotationItems();
        for(int i = 0; i < list.size(); i++) {
            ImageAnnotationItem item = list.get(i);
            // Searches the run's full item list rather than the filtered list, so an item hidden
            // by the search still resolves.
            if(sequenceNumber==item.getSequence()){
                return item;
            }
        }
        return null;
    }
    
    public final ImagePixelCreatorExtension getExtension(){
        return this.extension;
    }
    
     public final Application getApplication(){
        return this.extension.getApplication();
    }
    
    public final UIFDesktop getDesktop(){
        return this.extension.getDesktop();
    }
    
    public final Workspace getWorkspace(){
        return this.extension.getWorkspace();
    }
    
    /**
     * The open, close and find dataset helpers below all go through this client.
     */
    public final I_OrbitClient getOrbitClient(){
        return this.getApplication().getOrbitClient();
    }
    
    public final DataSetList getDataSetList(){
        return this.getDesktop().getDataSetList();
    }
    
    /**
     * Open an orbit dataset
     * @param dataSetName
     * @return 
     */
    public final I_DataSet openOrbitDataSet(String dataSetName)  {
        I_DataSet dataSet = null;
        try {
    	    // Failures are logged and null is returned, so callers must check for null.
    	    dataSet = this.getOrbitClient().openDataSet(dataSetName);
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while open orbit dataset");
        }
        return dataSet;
    }
    
    /**
     * Close an orbit dataset
     * @param dataSetName 
     */
    public final void closeOrbitDataSet(String dataSetName)  {
        try {
    	    // Errors are only logged, so callers get no signal that closing failed.
    	    this.getOrbitClient().closeDataSet(dataSetName);
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while close orbit dataset");
        }
    }
    
    /**
     * Find an orbit dataset
     * @param dataSetName
     * @return 
     */
    public final I_DataSet findOrbitDataSet(String dataSetName)  {
        I_DataSet dataSet = null;
        try {
    	    // As with opening, an exception is logged and null is returned.
    	    dataSet = this.getOrbitClient().findDataSet(dataSetName);
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while find orbit dataset");
        }
        return dataSet;
    }
    
    public final ImagePixelPanel getImagePixelPanel(){
        return this.imagePixelPanel;
    }
    
    
    public final ImagePixelDesignWindow getImagePixelDesignWindow(){
        return this.imagePixelDesignWindow;
    }
   
    public final ImageSegmentationPanel getImageSegmentationPanel(){
        return this.imageSegmentationPanel;
    }
    
    public final ImageSegmentationDesignWindow getImageSegmentationDesignWindow(){
        return this.imageSegmentationDesignWindow;
    }
    
    public final I_ViewportComponent getViewportComponent2D(){
        // The 2D viewport accessors all go through the desktop of the extension.
        return this.getDesktop().getViewportComponent2D();
    }
    
    public final ViewDefinition getViewDefinition2D(){
        return this.getViewportComponent2D().getViewDefinition();
    }
    
    public final ViewportFunctionManager getViewportFunctionManager2D(){
        return this.getDesktop().getViewportFunctionManager2D();
    }
    
    /**
     * Get true if the viewport is in a 3D view, otherwise false
     * @return 
     */
    public final boolean isView3D(){
        return this.getDesktop().isView3D();
    }
 
    /**
     * Get all annotation items from the current creator and select image item of the displayed item in the list
     * and repaint all single or multiple viewers 
     */
    public final void refreshThisPanelAfterEdit(){
        // Needs both a run and a displayed item. The path is read before reloading so the same
        // image can be found again in the rebuilt list and reselected.
        if(this.mappingRun==null) return;
        if(this.selectedItem==null) return;
        String imagePath = this.selectedItem.getImagePath();
        this.mappingRun.refreshImageAnnotationItems(this.getApplication(), true, false, null);
        this.fillImageList(this.searchField.getText());
        this.selectImage(imagePath);
        this.repaintViewers();
    }
    
    /**
     * repaint all viewers from current creator
     */
    private void repaintViewers(){
        if(this.mappingRun==null) return;
        String mappingRunFileName = this.mappingRun.getMappingRunFileName();
        // Looks up the viewer whose project file matches this run; the repaint is skipped when
        // none is found.
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithProjectFileName(this.getApplication(), mappingRunFileName);
        if(panoramaViewer != null){
             panoramaViewer.repaintAllViewers(true);
        }
    }
    
    /**
     * Refresh the annotations dataset of the current mapping run with the given annotated objects
     * @param createNewImageAnnotationDataSet
     * @param annotatedDataSetObjects
     * @param progressMonitor 
     */
    public final void refreshAnnotationsDataSet(boolean createNewImageAnnotationDataSet, ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects, ProgressMonitor progressMonitor){
        // Does nothing without a run or without objects; otherwise forwards the run file name, the
        // flag, the objects and the monitor to the panorama utility.
        if(this.mappingRun==null || annotatedDataSetObjects==null) return;
        String mappingRunFileName = this.mappingRun.getMappingRunFileName();
        PanoramaExtensionUtils.refreshAnnotationsDataSet(this.getApplication(), mappingRunFileName, createNewImageAnnotationDataSet, annotatedDataSetObjects, progressMonitor);
    
    }
    
    /**
     * Overrides actionPerformed method of the ActionListener class
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        // All action events are ignored while models are being replaced.
        if(updating) return;

        if(this.preferencesButton==evt.getSource()){
            // Opens the image_pixel item of the extract preference group.
            this.getApplication().openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT, "image_pixel");
            return;
        }
        if(this.sphericalsButton==evt.getSource()){
            // Both view radio buttons pass the sphericals button's state, so either click reloads
            // the run's items for the view now selected. The busy cursor brackets the reload.
            if(this.mappingRun == null) return;
            CursorManager.setBusyCursor();
            this.mappingRun.getImageAnnotationItems(this.sphericalsButton.isSelected(), this.getApplication(), null);
            this.fillImageList(this.searchField.getText());
            this.selectedItem = null;
            this.updateButtonStates();
            CursorManager.clearBusyCursor();
            return;
        }
        if(this.planarsButton==evt.getSource()){
            if(this.mappingRun == null) return;
            CursorManager.setBusyCursor();
            this.mappingRun.getImageAnnotationItems(this.sphericalsButton.isSelected(), this.getApplication(), null);
            this.fillImageList(this.searchField.getText());
            this.selectedItem = null;
            this.updateButtonStates();
            CursorManager.clearBusyCursor();
            return;
        }
        // Switching mode or ticking the checkbox only re-filters the items already loaded, because
        // each item reports both pixel objects and segmentation files.
        if(this.objectsButton==evt.getSource()){
            this.fillImageList(this.searchField.getText());
            this.selectedItem = null;
            this.updateButtonStates();
            return;
        }
        if(this.segmentationsButton==evt.getSource()){
            this.fillImageList(this.searchField.getText());
            this.selectedItem = null;
            this.updateButtonStates();
            return;
        }
        if(this.imagesWithAnnotationsCheckBox==evt.getSource()){
            this.fillImageList(this.searchField.getText());
            this.selectedItem = null;
            this.updateButtonStates();
            return;
        }
        if(this.newButton==evt.getSource()){
            // New and Edit hand the selected item to the design window of the current mode; both
            // buttons are enabled only when an item is selected.
            if(showObjects()){
                this.imagePixelDesignWindow.createNewImageAnnotationItem(this.selectedItem);
            }else{
                this.imageSegmentationDesignWindow.createNewImageAnnotationItem(this.selectedItem);
            } 
            return;
        }
        if(this.editButton==evt.getSource()){
            if(showObjects()){
                this.imagePixelDesignWindow.editImageAnnotationItem(this.selectedItem);
            }else{
                this.imageSegmentationDesignWindow.editImageAnnotationItem(this.selectedItem);
            }   
            return;
        }
        if(this.deleteButton==evt.getSource()){
            if(this.mappingRun == null) return;
            if(this.selectedItem==null) return;
            CursorManager.setBusyCursor();
            // The path is kept so the same image can be reselected once the run has been reloaded.
            String imagePath = this.selectedItem.getImagePath();
            // A non-null result is the dataset object for the deleted annotation; on null only the
            // busy cursor is cleared.
            AnnotatedDataSetObject annotatedDataSetObject = PixelsManager.deleteXmlFile(this.getProject(), this.selectedItem);      
            if(annotatedDataSetObject != null){
                Message.print("ControlPanel", "The xml file is deleted.");
                this.mappingRun.refreshImageAnnotationItems(this.getApplication(), true, false, null);
                this.fillImageList(this.searchField.getText());
                // selectedItem is cleared and the buttons updated before reselecting, so if the
                // image is no longer in the filtered list no stale item remains. When the image is
                // found, selectImage fires valueChanged, which sets selectedItem again.
                this.selectedItem = null;
                this.updateButtonStates();
                this.selectImage(imagePath);
                // The single deleted object is wrapped in a list and pushed to the annotations
                // dataset with the create flag false, then the viewers repaint.
                ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects = new ArrayList<AnnotatedDataSetObject>();
                annotatedDataSetObjects.add(annotatedDataSetObject);
                this.refreshAnnotationsDataSet(false, annotatedDataSetObjects, null);
                this.repaintViewers();
            }
            CursorManager.clearBusyCursor();
            return;     
        }
        if(this.focusButton==evt.getSource()){
            if(this.mappingRun == null) return;
            if(this.selectedItem==null) return;
            // zero-size bounds around the image coordinate
            CRSCoordinate imageCoordinate = this.selectedItem.getImageCoordinate();
            // The bounds carry the coordinate's own CRS, so zoomToBounds receives a point extent
            // in that reference system.
            SpatialBounds spatialBounds = SpatialBounds.fromCoordinate(imageCoordinate.getCoordinate(), 0.0, 0.0, 0.0);
            CRSSpatialBounds crsSpatialBounds = new CRSSpatialBounds(imageCoordinate.getCRS(), spatialBounds);
            ZoomBoundsAction.zoomToBounds(getDesktop(), crsSpatialBounds);
            return;            
        }
        if(this.deleteAllButton==evt.getSource()){
            if(this.mappingRun == null) return;
            // Proceeds only when the dialog returns 1; any other answer just returns.
            int selectedValue = MessageDialog.showQuestionDialog(null, 
                Settings.getLanguage("image_pixel_creator.control.delete_all", "Do you want to delete all annotations!"), 
                ControlPanel.IMAGE_PIXEL_CREATOR_DIALOG_TITLE, 
                1);
            if(selectedValue == 1){
                CursorManager.setBusyCursor();
                String imagePath = null;
                // The path is kept when an item is selected, for reselection after the reload.
                // Without one, the buttons are refreshed directly, since no selection event will
                // run.
                if(this.selectedItem!=null) imagePath = this.selectedItem.getImagePath();
                // Deletes over the run's full item list, not only the entries shown after
                // filtering.
                ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects = PixelsManager.deleteAllXmlFiles(
                    this.getProject(), 
                    this.mappingRun.getImageAnnotationItems(),
                    null);
                if(annotatedDataSetObjects != null){
                    Message.print("ControlPanel", "Number of deleted xml files = "+annotatedDataSetObjects.size());
                    this.mappingRun.refreshImageAnnotationItems(this.getApplication(), true, false, null);
                    this.fillImageList(this.searchField.getText());
                    if(imagePath != null) this.selectImage(imagePath);
                    else this.updateButtonStates();
                    this.refreshAnnotationsDataSet(false, annotatedDataSetObjects, null);
                    this.repaintViewers();
                }
                CursorManager.clearBusyCursor();
            }
            return;       
        }
        if(this.exportButton==evt.getSource()){
            if(this.mappingRun == null) return;
            // The chosen file, offered with csv and xml filters, goes to the pixel manager
            // together with every item of the run; the result dialog appears only for a count of
            // zero or more.
            String exportFileName = FileSelection.selectWriteFile(IMAGE_PIXEL_CREATOR_DIALOG_TITLE+" - "+
                    Settings.getLanguage("image_pixel_creator.control.export.title", "Select file"), 
                    null, 
                    null, 
                    new String[] {"csv", "xml" }, 
                    new String[] {"Comma-Separated Values format", "Extensible Markup Language format"});
            int count = PixelsManager.exportAllPixelObjectsFiles(this.getProject(), exportFileName, this.mappingRun.getImageAnnotationItems());  
            if(count >= 0){
               MessageDialog.showInfoDialog(null, Settings.getLanguage("image_pixel_creator.control.export", "Number of exported annotations")+" : "+count, IMAGE_PIXEL_CREATOR_DIALOG_TITLE);
            }
            return;
        }
    }

    /**
     * Overrides itemStateChanged method of the ItemListener class
     * Generated when a combo box or a check box changes its state
     */
    @Override
    public final void itemStateChanged(ItemEvent evt) {
        // A combo change sends a DESELECTED event for the old entry and a SELECTED event for the
        // new one; only the latter is handled.
        if(evt.getStateChange() == ItemEvent.DESELECTED) return;
        if(updating) return;
        if(this.mappingRunCombo==evt.getSource()){
             CursorManager.setBusyCursor();
             // Pixel configs held by the pixel manager are cleared before switching to another
             // run.
             PixelsManager.clearImagePixelConfigs();
             ItemHolder itemHolder = (ItemHolder)this.mappingRunCombo.getSelectedItem();
             // A missing selection or the placeholder yields null, which empties the list and
             // disables the controls below.
             this.mappingRun = (itemHolder == null)? null : (itemHolder.getObject()==null) ? null : (ImageAnnotationMappingRun)itemHolder.getObject();
             if(this.mappingRun != null){
                 // The view follows the run: sphericals if it has any, otherwise planars; items
                 // are then loaded for that view.
                 boolean sphericals = this.mappingRun.hasSphericals();
                 this.sphericalsButton.setSelected(sphericals);
                 this.planarsButton.setSelected(!sphericals);
                 this.mappingRun.getImageAnnotationItems(this.sphericalsButton.isSelected(), this.getApplication(), null);
             }
             // Order matters: the options panel and the list need the new run, and
             // updateButtonStates reads hasObjectsInList as set by fillImageList.
             this.updateOptionsPanel();
             this.fillImageList(this.searchField.getText());
             this.selectedItem = null;
             this.updateButtonStates();
             //Refresh not-converted-pixel-objects
             this.loadNotConvertedPixelObjects();
             CursorManager.clearBusyCursor();
           
        }
    }
    
    /**
     * Overrides valueChanged method of the ListSelectionListener class
     * Generated when the selection of an object in a list changes
     * @param evt 
     */
    @Override
    public final void valueChanged(ListSelectionEvent evt) {
        // Ignored while the list model is being replaced, so a rebuild does not overwrite
        // selectedItem.
        if(updating) return;
        if(this.imageList==evt.getSource()){  
            this.selectedItem = this.getSelectedImageItem();
            this.updateButtonStates();            
        }
    }

    @Override
    public final void keyPressed(KeyEvent evt) {
    }
    
     /**
     * Overrides keyReleased method of KeyListener class
     * Invoked when a key has been released
     * @param evt 
     */
    @Override
    public final void keyReleased(KeyEvent evt) {
        // Each key release re-filters the list from the current text and drops the selection, so
        // typing always clears the selected item.
        if(updating) return;
        if(this.searchField==evt.getSource()){  
            this.fillImageList(this.searchField.getText());
            this.selectedItem = null;
            this.updateButtonStates();  
        }
    }
    
     /**
     * Overrides keyTyped method of KeyListener class
     * Invoked when a key has been typed
     * @param evt 
     */
    @Override
    public final void keyTyped(KeyEvent evt) {
    }
  
    /**
     * Overrides changedProject method of IProjectListener interface
     * Refill the mapping resources, reselect the previous mapping run if it is still available
     * and keep its image annotation items
     * @param panoramaViewer 
     */
    @Override
    public final void changedProject(IPanoramaViewer panoramaViewer) {
        // Keeps the old run's file name and loaded items, because fillMappingRuns below builds
        // fresh run wrappers.
        String mappingRunFileName = null;
        ArrayList<ImageAnnotationItem> imageAnnotationItems = null;
        if(this.mappingRun!=null){
            mappingRunFileName = this.mappingRun.getMappingRunFileName();
            imageAnnotationItems = this.mappingRun.getImageAnnotationItems();
        }
        IPanoramaExtension[] panoramaExtensions = this.extension.getPanoramaExtensions();
        this.fillMappingRuns(panoramaExtensions);
        // mappingRun is reset so that, if the old project is no longer offered, the panel ends
        // with no run.
        this.mappingRun = null;
        if(mappingRunFileName != null){
            DefaultComboBoxModel comboModel = (DefaultComboBoxModel)mappingRunCombo.getModel();
            for(int i = 0; i < comboModel.getSize(); i++) {
                ItemHolder itemHolder = (ItemHolder)comboModel.getElementAt(i);
                if(itemHolder.getObject() != null){
                    ImageAnnotationMappingRun mappingRun2 = (ImageAnnotationMappingRun)itemHolder.getObject();
                    // Matched case-insensitively, as in selectMappingRun.
                    if(mappingRunFileName.equalsIgnoreCase(mappingRun2.getMappingRunFileName())){
                        this.mappingRun = mappingRun2;
                        break;
                    }
                }   
            }
        }
        if(this.mappingRun!=null){
            // updating is set so selecting the entry does not fire itemStateChanged, which would
            // clear pixel configs and reload items; the old items are copied into the new wrapper
            // instead.
            this.updating = true;
            this.selectMappingRun(this.mappingRun.getMappingRunFileName());
            this.mappingRun.addImageAnnotationItems(imageAnnotationItems);
            this.updating = false;
        }
        // The search text is cleared when no run remains.
        if(this.mappingRun==null){
             this.searchField.setText(""); //Clear search field
        }else if(mappingRunFileName!=null && !mappingRunFileName.equals(this.mappingRun.getMappingRunFileName())){ 
              this.searchField.setText("");
        }
        // The panel is then rebuilt as after a combo change, but without reloading the
        // not-converted objects.
        this.updateOptionsPanel();
        this.fillImageList(this.searchField.getText());
        this.selectedItem = null;
        this.updateButtonStates();
    }

    /**
     * Refresh the image annotation items after files of the given project are deleted or imported,
     * unless the corresponding annotation panel is activated
     * @param project
     * @param progressMonitor 
     */
    public final void setExtensionAfterDeletingOrImportingFiles(Project project, ProgressMonitor progressMonitor) {
        if(this.mappingRun==null) return;
        // Reacts only to the project of the current run, compared by exact file name.
        if(!this.mappingRun.getMappingRunFileName().equals(project.getProjectFileName())) return;
        // Leaves the list as it is while the editing panel of the current mode is activated.
        if(showObjects() && imagePixelPanel.isActivated()) return;
        if(!showObjects() && imageSegmentationPanel.isActivated()) return;
        // This reload passes a null application and the caller's progress monitor.
        this.mappingRun.refreshImageAnnotationItems(null, true, false, progressMonitor);
        this.fillImageList(this.searchField.getText()); 
        this.selectedItem = null;
        this.updateButtonStates();
    }

     /**
     * Double click on an item from the list
     */
    @Override
    public final void mouseClicked(MouseEvent evt) {
        if(this.imageList==evt.getSource()){  
            // Double clicks on a disabled list are ignored.
            if(!this.imageList.isEnabled()) return;
            // A double click triggers Edit if the item already has annotations for the current
            // mode, else New, through doClick so actionPerformed runs with the fresh selectedItem.
            // If that button is disabled, for example an objects-mode item without a pixel config,
            // only the button states are refreshed.
            if (evt.getClickCount() == 2){
                this.selectedItem = this.getSelectedImageItem();
                if(selectedItem != null){ 
                    if(showObjects()){
                        if(this.selectedItem.hasPixelObjects()){
                            if(editButton.isEnabled()) this.editButton.doClick();
                            else this.updateButtonStates();
                        }else{
                            if(newButton.isEnabled()) this.newButton.doClick();
                            else this.updateButtonStates();
                        }
                    }else{
                        if(this.selectedItem.hasSegmentationFiles()){
                            if(editButton.isEnabled()) this.editButton.doClick();
                            else this.updateButtonStates();
                        }else{
                            if(newButton.isEnabled()) this.newButton.doClick();
                            else this.updateButtonStates();
                        }
                    }
                }else this.updateButtonStates();
            }  
        }
    }
 
    @Override
    public final void mouseEntered(MouseEvent evt) {
    }

    @Override
    public final void mouseExited(MouseEvent evt) {
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
    }
  
}
