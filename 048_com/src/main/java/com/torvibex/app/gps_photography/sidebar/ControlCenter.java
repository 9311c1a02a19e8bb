/*
 * Builds and drives a GPS-photography side panel with two layouts: a browse layout (search field,
 * option menu, thumbnail browser, photo count, delete button) and a picture-edit layout (toolbar
 * plus a larger photo viewer). Both layouts share geolocation and property sections that show the
 * selected photo. A search scans the data images path and every existing import-list directory
 * through a hidden browser, collects matching photos into a shared list, and hands their files to
 * the visible browser. Selection enters through the setPhoto methods, which pick the layout and
 * refresh the labels, while Swing and tool-action callbacks open lazily built dialog windows,
 * export, copy, save, delete or re-centre the map viewport on the selected photo.
 */
package com.torvibex.app.gps_photography.sidebar;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.client.ImageFetcher;
import com.torvibex.app.gps_photography.client.LinkWithMap;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.client.PhotoViewer;
import com.torvibex.app.gps_photography.display.ChangeTagDisplay;
import com.torvibex.app.gps_photography.display.ImportFromKMLKMZDisplay;
import com.torvibex.app.gps_photography.display.ImportNewPicturesDisplay;
import com.torvibex.app.gps_photography.display.ManageImportListsDisplay;
import com.torvibex.app.gps_photography.display.ManageTagsDisplay;
import com.torvibex.app.gps_photography.function.ExportToKMZ;
import com.torvibex.app.gps_photography.manager.AttributeManager;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.app.gps_photography.thumb.DefaultThumbnailProvider;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Listens for three event sources at once: tool actions from the edit toolbar, Swing action events
 * from buttons, menu items and the checkbox, and key events from the search field.
 */
public class ControlCenter implements ToolAction.Listener, ActionListener, KeyListener {

    /**
     * Owning client; supplies the desktop, viewport, tag and import managers, the data images
     * path, the three position/heading viewport functions and map repainting.
     */
    private GPSPhotography client;
    private JPanel mainPanel;
    /**
     * Results of the last search, filled by addMatchingPhotos and turned into files for the
     * visible browser; also the list scanned by setLocationPhoto and setDirectionPhoto.
     */
    private ArrayList<Photo> photos;

    // Browse mode of photos
    private PhotoBrowser photoBrowser;
    /**
     * Never added to any panel; search points it at one directory after another and reads its
     * photo list to find matches, so the visible browser only ever shows the filtered result.
     */
    private PhotoBrowser invisiblePhotoBrowser;
    private DefaultThumbnailProvider defaultThumbnailProvider;
    private JLabel titleLabel;
    private JTextField searchField;
    private JMenuItem importNewPicturesItem;
    private JMenuItem importFromKmlKmzItem;
    private JMenuItem exportImagesToKmzItem;
    private JMenuItem manageTagsItem;
    private JMenuItem manageImportListsItem;
    private JCheckBox onlyUnassociatedCheckBox;
    private JLabel amountLabel;
    private JButton deletePictureButton;
    private ToolAction maximizeAction;
    private ToolAction copyAction;
    private ToolAction saveAction;
    private ToolAction closeAction;
    private ToolAction showAction;
    private ToolAction focusAction;

    // Edit mode of photos
    private ImageFetcher imageFetcher;
    private PhotoViewer photoViewer;
    private JLabel xValueLabel;
    private JLabel yValueLabel;
    private JLabel headingValueLabel;
    private JButton placePositionButton;
    private JButton editPositionButton;
    private JButton editHeadingButton;
    private JButton focusPositionButton;
    private JLabel fileNameLabel;
    private JLabel recordingDateLabel;
    private JLabel tagsLabel;
    private JTextArea locationArea;
    private JButton changeTagButton;
    /**
     * Photo whose data fills the geolocation and property sections; null means no selection, which
     * disables the photo controls and clears every value label.
     */
    private Photo selectedPhoto;
    private LinkWithMap linkWithMap;
    /**
     * Chooses what refreshLayout puts into centerPanel: false shows the browse widgets, true shows
     * the edit toolbar and photo viewer.
     */
    private boolean pictureEditMode;
    private JPanel centerPanel;
    private JPanel searchPanel;
    private JPanel bottomPanel;
    private JPanel editToolBar;

    /**
     * Path chosen in the last KMZ export dialog, passed back as the start location of the next
     * one; null until the first export.
     */
    private String lastExportPath;
    private JPanel controlPanel;
    /**
     * While true, updatePhotoInfo does not switch the viewport back to the select function, so a
     * refresh leaves an active position or heading tool running.
     */
    private boolean refreshing;

    // Displays
    private ImportNewPicturesDisplay importNewPicturesDisplay;
    /**
     * Each window is created on the first request for its display and reused after that; until
     * then it is null and the matching visible... method does nothing.
     */
    private ComponentWindow importNewPicturesWindow;
    private ChangeTagDisplay changeTagDisplay;
    private ComponentWindow changeTagWindow;
    private ManageTagsDisplay manageTagsDisplay;
    private ComponentWindow manageTagsWindow;
    private ManageImportListsDisplay manageImportListsDisplay;
    private ComponentWindow manageImportListsWindow;
    private ImportFromKMLKMZDisplay importFromKmlKmzDisplay;
    private ComponentWindow importFromKmlKmzWindow;

    /**
     * Creates the tool actions first because createComponents builds the edit toolbar buttons from
     * them and would fail on null actions. The layout is set to browse mode only after the
     * components exist, and photos is created before the amount label and photo info are first
     * drawn, so a new panel starts with "empty list" and all value labels blank.
     */
    public ControlCenter(GPSPhotography client) throws Exception {
        this.client = client;
        
        this.maximizeAction = ToolActionFactory.create("", "gps_photography.tab.button.maximize", this);
        this.copyAction = ToolActionFactory.create("", "gps_photography.tab.button.copy", this);
        this.saveAction = ToolActionFactory.create("", "gps_photography.tab.button.save", this);
        this.closeAction = ToolActionFactory.create("", "gps_photography.tab.button.close", this);
        this.showAction = ToolActionFactory.create("", "gps_photography.function.show", this);
        this.focusAction = ToolActionFactory.create("", "gps_photography.function.focus", this);
        
        createComponents();

        // Create displays
        importNewPicturesDisplay = new ImportNewPicturesDisplay(client);
        changeTagDisplay = new ChangeTagDisplay(client);
        manageTagsDisplay = new ManageTagsDisplay(client);
        manageImportListsDisplay = new ManageImportListsDisplay(client);
        importFromKmlKmzDisplay = new ImportFromKMLKMZDisplay(client);

        this.pictureEditMode = false;

        refreshLayout();

        this.selectedPhoto = null;

        this.photos = new ArrayList<Photo>();

        updateAmountLabel(0);

        updatePhotoInfo();


    }
    
    /**
     * Creates every widget and assembles mainPanel top to bottom: title, the switchable
     * centerPanel, then the geolocation heading and panel, then the properties heading and panel.
     * It reads the place, edit-position and edit-heading functions from the client and the six
     * tool actions from fields, so both must exist beforehand. Calling it again replaces all the
     * component fields with new instances.
     */
    public void createComponents() throws Exception {       
       
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        titleLabel = OrbitLookAndFeel.createSideBarHeadingForTools("");
        JLabel geolocationLabel = OrbitLookAndFeel.createSideBarHeadingForTools(Settings.getLanguage("gps_photography.sidebar.label.geolocation", "Geolocation"));
        JLabel propertiesLabel = OrbitLookAndFeel.createSideBarHeadingForTools(Settings.getLanguage("gps_photography.sidebar.label.properties", "Properties"));
        JLabel xLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.geolocation.x", "X")+" : ");
        JLabel yLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.geolocation.y", "Y")+" : ");
        JLabel headingLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.geolocation.heading", "Heading")+" : ");
        // These three caption labels are locals that shadow the fields of the same names; the
        // fields, reached with this., hold the value text that updatePhotoInfo sets.
        JLabel fileNameLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.properties.file.name", "File Name")+" : ");
        JLabel recordingDateLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.properties.recording.date", "Recording Date")+" : ");
        JLabel tagsLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.properties.tags", "Tags")+" : ");
        JLabel locationLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.label.properties.file.location", "Location")+" : ");

        this.searchField = OrbitComponents.createSearchTextFieldBig();
        searchField.addKeyListener(this);
        this.importNewPicturesItem = OrbitComponents.createMenuItem(Settings.getLanguage("gps_photography.sidebar.menuitem.import.new.pictures", "Import New Pictures"));
        importNewPicturesItem.addActionListener(this);
        this.importFromKmlKmzItem = OrbitComponents.createMenuItem(Settings.getLanguage("gps_photography.sidebar.menuitem.import.from.kml.kmz", "Import from KML/KMZ"));
        importFromKmlKmzItem.addActionListener(this);
        this.exportImagesToKmzItem = OrbitComponents.createMenuItem(Settings.getLanguage("gps_photography.sidebar.menuitem.export.images.to.kmz", "Export Images to KMZ"));
        exportImagesToKmzItem.addActionListener(this);
        this.manageTagsItem = OrbitComponents.createMenuItem(Settings.getLanguage("gps_photography.sidebar.menuitem.manage.tags", "Manage Tags"));
        manageTagsItem.addActionListener(this);
        this.manageImportListsItem = OrbitComponents.createMenuItem(Settings.getLanguage("gps_photography.sidebar.menuitem.manage.import.lists", "Manage Import Lists"));
        manageImportListsItem.addActionListener(this);
        this.onlyUnassociatedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("gps_photography.sidebar.checkbox.only.unassociated.pictures", "Only unassociated pictures"));
        onlyUnassociatedCheckBox.addActionListener(this);

        defaultThumbnailProvider = new DefaultThumbnailProvider();
        // The visible browser is fixed at a preferred 200 by 170 pixels so the side bar keeps a
        // stable height whatever the result count.
        this.photoBrowser = new PhotoBrowser(client.getApplication().getDesktop(), defaultThumbnailProvider);
        photoBrowser.getComponent().setPreferredSize(new Dimension(200, 170));

        this.invisiblePhotoBrowser = new PhotoBrowser(client.getApplication().getDesktop(), new DefaultThumbnailProvider());

        // The map link is bound to the visible browser's photo list, not the hidden one, so only
        // search results are linked; refreshPhotoBrowser turns it off while it rebuilds that list.
        this.linkWithMap = new LinkWithMap(this, photoBrowser.getPhotoList());
        this.linkWithMap.setEnabled(true);

        this.photoViewer = new PhotoViewer(190, 170);

        // ToolBar for edit mode
        OToolBar toolBar = OrbitComponents.createToolBar();
        toolBar.setContentAreaFilled(false);

        // Toolbar buttons go in a fixed order: maximize, copy and save on the left; show, focus
        // and close on the right.
        toolBar.addLeft(maximizeAction.createButton(false, true, true));
        toolBar.addLeft(copyAction.createButton(false, true, true));
        toolBar.addLeft(saveAction.createButton(false, true, true));
        toolBar.addRight(showAction.createButton(false, true, true));
        toolBar.addRight(focusAction.createButton(false, true, true));
        toolBar.addRight(closeAction.createButton(false, true, true));

        this.editToolBar = toolBar;

        this.imageFetcher = new ImageFetcher();

        this.amountLabel = OrbitComponents.createLabel("");
        amountLabel.setFont(amountLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
        deletePictureButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.label.button.delete.picture", "Delete Picture"));

        deletePictureButton.addActionListener(this);

        this.xValueLabel = OrbitComponents.createLabel("");
        this.yValueLabel = OrbitComponents.createLabel("");
        this.headingValueLabel = OrbitComponents.createLabel("");

        // These three buttons come from the client's viewport functions' own actions, so pressing
        // them is handled by those functions; actionPerformed only logs them.
        this.placePositionButton = client.getPlacePositionFunction().getAction().createButton(true, false, true);
        this.editPositionButton = client.getEditPositionFunction().getAction().createButton(true, false, true);
        this.editHeadingButton = client.getEditHeadingFunction().getAction().createButton(true, false, true);
        this.focusPositionButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.label.geolocation.focus.position", "Focus Position"));
        focusPositionButton.addActionListener(this);

        this.fileNameLabel = OrbitComponents.createLabel("");
        this.recordingDateLabel = OrbitComponents.createLabel("");
        this.tagsLabel = OrbitComponents.createLabel("");
        this.locationArea = OrbitComponents.createTextArea();
        this.locationArea.setBackground(OrbitColor.GRAY_5);
        this.changeTagButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.label.properties.change.tag", "Change Tag"));
        changeTagButton.addActionListener(this);


        OMenuButton optionsMenuButton = OrbitLookAndFeel.createOptionsMenuButton();
        optionsMenuButton.add(importNewPicturesItem);
        optionsMenuButton.add(importFromKmlKmzItem);
        optionsMenuButton.addSeparator();
        optionsMenuButton.add(exportImagesToKmzItem);

        optionsMenuButton.addSeparator();
        optionsMenuButton.add(manageImportListsItem);
        optionsMenuButton.add(manageTagsItem);

        // The search field takes the stretching slot and the options menu button sits beside it
        // with gap 2.
        JPanel searchPanelTop = OrbitComponents.createPanel(new HorizontalLayout());
        searchPanelTop.add(searchField, HorizontalLayout.place(0, true, true));
        searchPanelTop.add(optionsMenuButton.getComponent(), HorizontalLayout.place(2, true, false));

        this.searchPanel = OrbitComponents.createPanel(new BorderLayout());
        searchPanel.add(searchPanelTop, BorderLayout.NORTH);
        searchPanel.add(onlyUnassociatedCheckBox, BorderLayout.CENTER);

        this.bottomPanel = OrbitComponents.createPanel(new BorderLayout());
        bottomPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        bottomPanel.add(amountLabel, BorderLayout.WEST);
        bottomPanel.add(deletePictureButton, BorderLayout.EAST);

        this.centerPanel = OrbitComponents.createPanel(OrbitComponents.PanelStyle.RoundedFlat, new BorderLayout());

        // Caption and value labels are added alternately, X, Y and heading, so each caption sits
        // next to its value in the two-column table.
        JPanel coordinatesPanel = OrbitComponents.createPanel(new TableLayout(2, 5));
        coordinatesPanel.add(xLabel);
        coordinatesPanel.add(xValueLabel);
        coordinatesPanel.add(yLabel);
        coordinatesPanel.add(yValueLabel);
        coordinatesPanel.add(headingLabel);
        coordinatesPanel.add(headingValueLabel);

        JPanel panelButtonNS = OrbitComponents.createPanel(new FlowLayout());
        panelButtonNS.add(editPositionButton);
        panelButtonNS.add(placePositionButton);

        JPanel panelButtonEW = OrbitComponents.createPanel(new FlowLayout());
        panelButtonEW.add(focusPositionButton);
        panelButtonEW.add(editHeadingButton);

        JPanel panelButton = OrbitComponents.createPanel(new BorderLayout());
        panelButton.add(panelButtonNS, BorderLayout.NORTH);
        panelButton.add(panelButtonEW, BorderLayout.CENTER);

        JPanel geolocationPanel = OrbitComponents.createPanel(OrbitComponents.PanelStyle.RoundedFlat, new BorderLayout());
        geolocationPanel.add(coordinatesPanel, BorderLayout.CENTER);
        geolocationPanel.add(panelButton, BorderLayout.SOUTH);

        // Same caption-then-value order for file name, recording date and tags; this. picks the
        // value field rather than the shadowing local caption.
        JPanel tagsDataPanel = OrbitComponents.createPanel(new TableLayout(2, 5));
        tagsDataPanel.add(fileNameLabel);
        tagsDataPanel.add(this.fileNameLabel);
        tagsDataPanel.add(recordingDateLabel);
        tagsDataPanel.add(this.recordingDateLabel);
        tagsDataPanel.add(tagsLabel);
        tagsDataPanel.add(this.tagsLabel);

        JPanel panelChangeTagButton = OrbitComponents.createPanel(new FlowLayout());
        panelChangeTagButton.add(changeTagButton);

        JPanel tagsPanel = OrbitComponents.createPanel(new BorderLayout());
        tagsPanel.add(tagsDataPanel, BorderLayout.CENTER);
        tagsPanel.add(panelChangeTagButton, BorderLayout.SOUTH);

        JPanel locationPanel = OrbitComponents.createPanel(new VerticalLayout());
        locationPanel.add(locationLabel, VerticalLayout.place(0));
        locationPanel.add(this.locationArea, VerticalLayout.place(2, true));

        // contolPanel - its components will be added (if necessary) at the side bar
        this.controlPanel = OrbitComponents.createPanel(new FlowLayout());

        JPanel propertiesPanel = OrbitComponents.createPanel(OrbitComponents.PanelStyle.RoundedFlat, new BorderLayout());
        propertiesPanel.add(tagsPanel, BorderLayout.NORTH);
        propertiesPanel.add(locationPanel, BorderLayout.CENTER);
        propertiesPanel.add(controlPanel, BorderLayout.SOUTH);

        mainPanel.add(titleLabel, VerticalLayout.place(5, true));
        mainPanel.add(centerPanel, VerticalLayout.place(5, true));

        mainPanel.add(geolocationLabel, VerticalLayout.place(5, true));
        mainPanel.add(geolocationPanel, VerticalLayout.place(5, true));

        mainPanel.add(propertiesLabel, VerticalLayout.place(5, true));
        mainPanel.add(propertiesPanel, VerticalLayout.place(5, true));
       
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    public JPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * Returns null when nothing is selected, otherwise whatever the photo gives as its first tag.
     */
    public String getSelectedTag() {
        if (selectedPhoto == null)
            return null;
        return selectedPhoto.getFirstTag();
    }

    public GPSPhotography getClient() {
        return client;
    }

    public DefaultThumbnailProvider getDefaultThumbnailProvider() {
        return defaultThumbnailProvider;
    }

    public PhotoBrowser getPhotoBrowser() {
        return photoBrowser;
    }

    public PhotoBrowser getInvisiblePhotoBrowser() {
        return invisiblePhotoBrowser;
    }

    /**
     * Switches all six per-photo controls together; updatePhotoInfo may then override the delete
     * button on its own.
     */
    private void setControlsEnabled(boolean enabled) {
        deletePictureButton.setEnabled(enabled);
        placePositionButton.setEnabled(enabled);
        editPositionButton.setEnabled(enabled);
        editHeadingButton.setEnabled(enabled);
        focusPositionButton.setEnabled(enabled);
        changeTagButton.setEnabled(enabled);
    }

    /**
     * Removes everything from centerPanel and refills it for the current mode; revalidate and
     * repaint are needed because components were swapped on an already visible panel. The
     * geolocation and properties sections outside centerPanel stay in place in both modes.
     */
    private void refreshLayout() {
        centerPanel.removeAll();

        if (pictureEditMode == false) {
            titleLabel.setText(Settings.getLanguage("gps_photography.sidebar.label.browse.mode", "Browse"));
            centerPanel.add(searchPanel, BorderLayout.NORTH);
            centerPanel.add(photoBrowser.getComponent(), BorderLayout.CENTER);
            centerPanel.add(bottomPanel, BorderLayout.SOUTH);
        } else {
            titleLabel.setText(Settings.getLanguage("gps_photography.sidebar.label.picture.edit.mode", "Picture Edit"));
            centerPanel.add(editToolBar, BorderLayout.NORTH);
            centerPanel.add(photoViewer.getComponent(), BorderLayout.CENTER);
        }
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * Resolves the file shown in the viewer: the photo name up to its first dot becomes a name
     * pattern, and imageFetcher looks it up along with the stored location. If the fetcher returns
     * null, the stored image location is shown directly. Any failure is logged and the viewer
     * keeps its previous image.
     */
    private void showPhotoInViewer() {
        try {
            if (selectedPhoto == null)
                return;

            String name = selectedPhoto.getName();
            String imageLocation = selectedPhoto.getImageLocation();

            // For a name split into "IMG_0042" and "jpg", values[0] is "IMG_0042" and becomes the
            // lookup pattern.
            String[] values = Strings.split(name, ".");

            String namePattern = values[0];

            String photoFile = imageFetcher.getPhotoFile(namePattern, imageLocation);

            if (photoFile == null)
                photoFile = imageLocation;

            Message.print("ControlCenter", "Show photo on location : "+photoFile);
            photoViewer.showImage(photoFile);
        } catch (Exception e) {
            Message.printError("ControlCenter", e, "Errow while show photo in viewer");
        }
    }

    /**
     * If the active viewport function is one of the client's place-position, edit-position or
     * edit-heading functions, the desktop's standard select function is activated instead; any
     * other active function is left alone. It runs at the start of every button, menu and toolbar
     * action, and from updatePhotoInfo unless refreshing is set.
     */
    private void resetSelectFunction() {
        final ViewportFunction viewportFunction = client.getViewportComponent().getFunctionManager().getActiveFunction();
        if (client.getPlacePositionFunction() == viewportFunction) {
            Message.print("ControlCenter", "Set select function after place position");
            SelectFunction selectFunction = client.getApplication().getDesktop().getStandardFunctionGroup().getSelectFunction();
            client.getViewportComponent().getFunctionManager().setActiveFunction(selectFunction);
        } else if (client.getEditPositionFunction() == viewportFunction) {
            Message.print("ControlCenter", "Set select function after edit position");
            SelectFunction selectFunction = client.getApplication().getDesktop().getStandardFunctionGroup().getSelectFunction();
            client.getViewportComponent().getFunctionManager().setActiveFunction(selectFunction);
        } else if (client.getEditHeadingFunction() == viewportFunction) {
            Message.print("ControlCenter", "Set select function after edit heading");
            SelectFunction selectFunction = client.getApplication().getDesktop().getStandardFunctionGroup().getSelectFunction();
            client.getViewportComponent().getFunctionManager().setActiveFunction(selectFunction);
        }
    }

    /**
     * Pushes selectedPhoto into the labels, the location area and the viewer. With no selection
     * all values are blanked, controls are disabled and the viewer is cleared. With a selection, X
     * comes from longitude and Y from latitude with three decimals requested, heading with one.
     * The viewer shows the image only in edit mode and is cleared in browse mode. Exceptions are
     * logged, so labels set before a failure keep their new text.
     */
    private void updatePhotoInfo() {
        try {
            if (selectedPhoto == null) {
                if (refreshing == false)
                    resetSelectFunction();

                setControlsEnabled(false);
                deletePictureButton.setEnabled(false);

                xValueLabel.setText("");
                yValueLabel.setText("");
                headingValueLabel.setText("");
                fileNameLabel.setText("");
                recordingDateLabel.setText("");
                tagsLabel.setText("");
                locationArea.setText("");

                photoViewer.showImage(null);
            } else {
                if (refreshing == false)
                    resetSelectFunction();

                // Enables everything first, then the next line narrows the delete button to photos
                // for which isStorage returns true for the client's data images path.
                setControlsEnabled(true);

                deletePictureButton.setEnabled(selectedPhoto.isStorage(client.getDataImagesPath()));

                // Image File
                String name = selectedPhoto.getName();
                Message.print("ControlCenter", "Name : "+name);
                fileNameLabel.setText(name);

                String imageLocation = selectedPhoto.getImageLocation();
                Message.print("ControlCenter", "Image location : "+imageLocation);
                locationArea.setText(imageLocation);


                String tags = selectedPhoto.getTags();
                Message.print("ControlCenter", "Tags : "+tags);
                tagsLabel.setText(tags);

                String dateCreated = selectedPhoto.getCreated();
                Message.print("ControlCenter", "Created : "+dateCreated);
                recordingDateLabel.setText(dateCreated);

                double x = selectedPhoto.getLon();
                Message.print("ControlCenter", "X : "+x);
                String xString = Numbers.doubleToString(x, 3);
                xValueLabel.setText(xString);

                double y = selectedPhoto.getLat();
                Message.print("ControlCenter", "Y : "+y);
                String yString = Numbers.doubleToString(y, 3);
                yValueLabel.setText(yString);

                double heading = selectedPhoto.getDirection();
                Message.print("ControlCenter", "Heading : "+heading);
                String headingString = Numbers.doubleToString(heading, 1);
                headingValueLabel.setText(headingString);

                // Browse mode keeps the viewer empty; the image is resolved and loaded only when
                // the edit layout is on screen.
                if (pictureEditMode == true) {
                    showPhotoInViewer();
                } else
                    photoViewer.showImage(null);
            }
        } catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while set photo");
        }
    }

    /**
     * Sets the photo and layout without touching the browser selection; passing true opens the
     * edit layout, false the browse layout. A null photo is accepted and leads to the blank,
     * disabled state.
     */
    public void setPhoto(boolean showInEditMode, Photo photo) {
        this.selectedPhoto = photo;

        // Change layout
        if (showInEditMode == true)
            this.pictureEditMode = true;
        else
            this.pictureEditMode = false;

        refreshLayout();
        updatePhotoInfo();
    }

    /**
     * Selects the photo in the visible browser as well and always returns to browse mode, unlike
     * the two-argument form.
     */
    public void setPhoto(Photo photo) {
        photoBrowser.getPhotoList().select(photo);
        this.selectedPhoto = photo;

        this.pictureEditMode = false;
        refreshLayout();
        updatePhotoInfo();
    }

    public Photo getSelectedPhoto() {
        return selectedPhoto;
    }

    /**
     * Chooses the count text: 0 gives the "empty list" text, 1 gives "1 photo in the list", and
     * any other value, such as 12, gives "12 photos in the list".
     */
    private void updateAmountLabel(int amount) {
        if (amount == 0) {
            amountLabel.setText(Settings.getLanguage("gps_photography.sidebar.amount.empty", "empty list"));
        } else if (amount == 1) {
            amountLabel.setText(amount+" "+Settings.getLanguage("gps_photography.sidebar.amount.photo", "photo in the list"));
        } else {
            amountLabel.setText(amount+" "+Settings.getLanguage("gps_photography.sidebar.amount.photos", "photos in the list"));
        }
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    /**
     * Updates the first photo in the search results whose image location equals the given string
     * exactly: x goes to longitude and y to latitude. Later matches are not touched, and nothing
     * happens when no entry matches. Only the in-memory Photo objects are changed here.
     */
    public void setLocationPhoto(String imageLocation, double x, double y) {
        if (photos == null)
            return;

        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            String tmp = photo.getImageLocation();
            if (tmp.equals(imageLocation)) {
                photo.setLon(x);
                photo.setLat(y);
                break;
            }
        }
    }

    /**
     * Same lookup as setLocationPhoto, but it writes only the direction of the first photo whose
     * image location matches.
     */
    public void setDirectionPhoto(String imageLocation, double direction) {
        if (photos == null)
            return;

        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            String tmp = photo.getImageLocation();
            if (tmp.equals(imageLocation)) {
                photo.setDirection(direction);
                break;
            }
        }
    }

    /**
     * Appends to photos each entry of photoList whose text contains the search string, with a
     * case-sensitive contains test. Memo values are checked first, then the created text, then the
     * name, and the first hit adds the photo once and moves to the next one. For example "IMG"
     * matches a photo named "IMG_0042.jpg" even when no memo value or created text contains it. No
     * duplicate check is made against what photos already holds.
     */
    private void addMatchingPhotos(String strStartsWith, PhotoList<Photo> photoList) {
        if (photoList == null)
            return;

        try {
            // Find photos in the list
            List<Photo> photosList = photoList.listPhotos();
            Message.print("ControlCenter", "Number of photos : "+photosList.size());

            nextPhoto:
            for (int i = 0; i < photosList.size(); i++) {

                Photo photo = photosList.get(i);

                if (photo == null)
                    continue;

                // With the checkbox ticked, a photo is skipped before any text test unless the tag
                // manager's checkMemoValues returns true for its memo values.
                if (onlyUnassociatedCheckBox.isSelected()) {
                    String[] memoValues = photo.getMemoValues();
                    boolean accepted = client.getTagManager().checkMemoValues(memoValues);
                    if (!accepted) {
                        // Ignore
                        continue;
                    }
                }

                String[] memoValues = photo.getMemoValues();

                // Check memo values
                if (memoValues != null) {
                    for (int j = 0; j < memoValues.length; j++) {
                        String memoString = memoValues[j];
                        if (memoString.contains(strStartsWith)) {
                            photos.add(photo);
                            // The labelled continue leaves the memo loop and goes straight to the
                            // next photo, so a photo matching in two memo values is still added
                            // once.
                            continue nextPhoto;
                        }
                    }
                }

                // Check createdDate
                String createdDate = photo.getCreated();
                if (createdDate != null) {
                    if (createdDate.contains(strStartsWith)) {
                        photos.add(photo);
                        continue;
                    }
                }

                // Check name
                String name = photo.getName();
                if (name.contains(strStartsWith)) {
                    photos.add(photo);
                }
            }
        } catch (Exception e) {
            Message.printError("ControlCenter", e, "Add photos to list");
        }
    }

    /**
     * Maps each photo to its file in the same order, so the visible browser gets files matching
     * the order of photos.
     */
    private static File[] toFiles(ArrayList<Photo> photos) {
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            File file = photo.getPhotoFile();
            files.add(file);
        }
        return files.toArray(new File[0]);
    }

    /**
     * Re-reads the selected photo's attributes and redraws labels and map without running a new
     * search. The argument becomes the refreshing flag only for the duration of this call: true
     * keeps an active position or heading tool running. The flag is always false afterwards.
     */
    public void refreshPhotoBrowser(boolean refreshing) {
        this.refreshing = refreshing;

        if (selectedPhoto != null)
            AttributeManager.setAttributesPhoto(selectedPhoto);

        updatePhotoInfo();
        client.repaintMap();

        this.refreshing = false;
    }

    /**
     * Full refresh: reruns the search, reloads the selected photo's attributes and reselects it in
     * the new list. The map link is switched off for that rebuild and turned back on before the
     * labels are redrawn. refreshing stays true throughout, so no viewport tool is reset by this
     * path.
     */
    public void refreshPhotoBrowser() {
        this.refreshing = true;

        linkWithMap.setEnabled(false);

        search();
        if (selectedPhoto != null) {
            AttributeManager.setAttributesPhoto(selectedPhoto);
            photoBrowser.getPhotoList().select(selectedPhoto);
        }

        linkWithMap.setEnabled(true);
        updatePhotoInfo();
        client.repaintMap();

        this.refreshing = false;
    }

    /**
     * Compares by image location, not object identity, so a photo reloaded from disk still counts
     * as selected; false when nothing is selected.
     */
    public boolean isSelectedPhoto(Photo photo) {
        if (selectedPhoto == null)
            return false;

        return photo.getImageLocation().equals(selectedPhoto.getImageLocation());
    }

    /**
     * Clears the previous results, then scans the data images directory and each import-list
     * directory in turn. Each one is loaded into the hidden browser and its matches are copied
     * into photos before the next is loaded. The visible browser then receives the files of all
     * matches and the count label is updated. A blank or whitespace-only search empties the
     * browser, drops the selection and stops there. Errors are logged and whatever was collected
     * before the failure is not shown.
     */
    public void search() {
        try {
            photos.clear();

            String strStartsWith = searchField.getText();

            if (strStartsWith.trim().length() == 0) {
                updateAmountLabel(0);
                photoBrowser.setFiles(null);
                this.selectedPhoto = null;
                updatePhotoInfo();
                return;
            }

            // List of files is presented by class PhotoList<Photo>

            // Searching for all photos in the DATA/images directory
            if (client.getDataImagesPath() != null) {
                invisiblePhotoBrowser.setDirectory(client.getDataImagesPath());
                invisiblePhotoBrowser.loadAllThumbnails();
                addMatchingPhotos(strStartsWith, invisiblePhotoBrowser.getPhotoList());
            }

            // Searching for all photos in the import lists
            if (client.getImportManager() != null) {
                String[] lists = client.getImportManager().getDirectories();
                // Import-list entries that do not exist or are not directories are skipped without
                // a message.
                for (int i = 0 ; i < lists.length; i++) {
                    File photoDir = new File(lists[i]);
                    if ((photoDir.exists()) && (photoDir.isDirectory())) {
                        invisiblePhotoBrowser.setDirectory(photoDir);
                        invisiblePhotoBrowser.loadAllThumbnails();
                        addMatchingPhotos(strStartsWith, invisiblePhotoBrowser.getPhotoList());
                    }
                }
            }

            Message.print("ControlCenter", "Number of photos for showing in browser : '"+photos.size()+"'");

            updateAmountLabel(photos.size());
            photoBrowser.setFiles(toFiles(photos));
        } catch (Exception e) {
            Message.printError("ControlCenter", e, "Searching to photos");
        }
    }

    @Override
    public void keyPressed(KeyEvent keyEvent) {

    }

    /**
     * A search runs only when Enter is released in the search field; typing other keys changes the
     * text without filtering.
     */
    @Override
    public void keyReleased(KeyEvent keyEvent) {
        int key = keyEvent.getKeyCode();
        if ((keyEvent.getSource() == searchField) && (key == KeyEvent.VK_ENTER)) {
            search();
            client.repaintMap();
        }
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {

    }

    /**
     * Every Swing event first resets a running position or heading tool, then is dispatched by
     * comparing its source with each known component. At most one branch matches per event.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        resetSelectFunction();

        if (actionEvent.getSource() == deletePictureButton) {
            Message.print("ControlCenter", "Delete picture");

            try {
                // The delete button is enabled only for photos in the data images storage, but
                // this branch checks only that a photo is selected.
                if (selectedPhoto != null) {

                    String questionTitle = Settings.getLanguage("gps_photography.sidebar.dialog.delete.picture.title", "Delete picture");
                    String questionMessage = Settings.getLanguage("gps_photography.sidebar.dialog.delete.picture.message", "Delete the photo?");

                    int result = MessageDialog.showQuestionDialog(null, questionMessage, questionTitle, 1);
                    // Only a dialog result of 1 removes the file; any other result leaves it in
                    // place. After deletion the result list is rebuilt by running the current
                    // search again.
                    if (result == 1) {
                        File file = selectedPhoto.getPhotoFile();
                        boolean res = file.delete();
                        Message.print("ControlCenter", "Photo '"+file+"' has been removed? " + res);

                        search();
                        client.repaintMap();
                    }
                }
            } catch (Exception e) {
                Message.printError("ControlCenter", e, "Error while delete picture");
            }
        }

        if (actionEvent.getSource() == exportImagesToKmzItem) {
            Message.print("ControlCenter", "Export Images to KMZ");
            try {
                // Thumbnails of the visible browser are loaded first, then its thumbnail cache,
                // memo and located photos are handed to ExportToKMZ along with the chosen file and
                // name.
                photoBrowser.loadAllThumbnails();

                String title = Settings.getLanguage("gps_photography.sidebar.fileselection.export.images.to.kmz.title", "Export Images to KMZ");
                String filename = FileSelection.selectWriteFile(title, mainPanel, lastExportPath, new String[]{"kmz"}, "Keyhole Markup Archive");
                // Cancelling the file dialog returns from the whole handler, and lastExportPath
                // keeps its previous value.
                if (filename == null)
                    return;

                lastExportPath = filename;

                File file = new File(lastExportPath);
                String path = file.getPath();

                String[] names = Files.split3(path);
                // The second element of the split3 result becomes the export name passed to
                // ExportToKMZ.
                String exportName = names[1];

                Message.print("ControlCenter", "Name export images : "+exportName);

                ExportToKMZ.export(lastExportPath, photoBrowser.getThumbnailCache(),
                        photoBrowser.getMemo(), photoBrowser.getLocatedPhotos(), exportName,
                        null);

            } catch (Exception e) {
                Message.printError("ControlCenter", e, "Error while export images to KMZ");
            }
        }

        if (actionEvent.getSource() == importFromKmlKmzItem) {
            Message.print("ControlCenter", "Import from KML/KMZ");
            // Windows are built on first use with mainPanel as owner; later clicks only show the
            // existing window again.
            if (importFromKmlKmzWindow == null) {
                importFromKmlKmzWindow = new ComponentWindow(mainPanel, null, importFromKmlKmzDisplay, false);
            }
            importFromKmlKmzWindow.getWindow().setVisible(true);
        }

        if (actionEvent.getSource() == manageTagsItem) {
            Message.print("ControlCenter", "Manage Tags");
            if (manageTagsWindow == null) {
                manageTagsWindow = new ComponentWindow(mainPanel, null, manageTagsDisplay, false);
            }
            // The tag list model is refilled before each showing so the window reflects the
            // current tags.
            manageTagsDisplay.fillTagsListModel();
            manageTagsWindow.getWindow().setVisible(true);
        }

        if (actionEvent.getSource() == manageImportListsItem) {
            Message.print("ControlCenter", "Manage Import Lists");
            if (manageImportListsWindow == null) {
                manageImportListsWindow = new ComponentWindow(mainPanel, null, manageImportListsDisplay, false);
            }
            // Import directories are reloaded into the model every time the window is opened.
            manageImportListsDisplay.fillImportListModel();
            manageImportListsWindow.getWindow().setVisible(true);
        }

        if (actionEvent.getSource() == importNewPicturesItem) {
            Message.print("ControlCenter", "Import New Pictures");
            if (importNewPicturesWindow == null) {
                importNewPicturesWindow = new ComponentWindow(mainPanel, null, importNewPicturesDisplay, false);
            }

            importNewPicturesWindow.getWindow().setVisible(true);
        }

        if (actionEvent.getSource() == changeTagButton) {
            Message.print("ControlCenter", "Changing TAG");
            if (changeTagWindow == null) {
                changeTagWindow = new ComponentWindow(mainPanel, null, changeTagDisplay, false);
            }
            // The combo model is refilled on each opening before the window is shown.
            changeTagDisplay.fillTagsComboModel();
            changeTagWindow.getWindow().setVisible(true);
        }

        if (actionEvent.getSource() == focusPositionButton) {
            Message.print("ControlCenter", "Focus Position");
            // Recentres on the selected photo at the current scale, unlike the toolbar focus
            // action, which also sets the scale.
            focusOnPhoto(false);
        }

        if (actionEvent.getSource() == editPositionButton) {
            Message.print("ControlCenter", "Edit Position");
            // Empty
        }

        if (actionEvent.getSource() == placePositionButton) {
            Message.print("ControlCenter", "Place Position");
            // Empty
        }

        if (actionEvent.getSource() == editHeadingButton) {
            Message.print("ControlCenter", "Edit Heading");
            // Empty
        }

        if (actionEvent.getSource() == onlyUnassociatedCheckBox) {
            Message.print("ControlCenter", "Only unassociated pictures");
            // Toggling the filter reruns the search through the client's control center and
            // repaints the map.
            client.getControlCenter().search();
            client.repaintMap();
        }
    }

    /**
     * Shows or hides the window if it was opened before; before the first opening the call has no
     * effect.
     */
    public void visibleImportNewPicturesDisplayWindow(boolean visible) {
        if (importNewPicturesWindow != null)
            importNewPicturesWindow.getWindow().setVisible(visible);
    }

    public void visibleChangeTagDisplayWindow(boolean visible) {
        if (changeTagWindow != null)
            changeTagWindow.getWindow().setVisible(visible);
    }

    public void visibleManageTagsDisplayWindow(boolean visible) {
        if (manageTagsWindow != null)
            manageTagsWindow.getWindow().setVisible(visible);
    }

    public void visibleManageImportListsDisplayWindow(boolean visible) {
        if (manageImportListsWindow != null)
            manageImportListsWindow.getWindow().setVisible(visible);
    }

    public void visibleImportFromKMZDisplayWindow(boolean visible) {
        if (importFromKmlKmzWindow != null)
            importFromKmlKmzWindow.getWindow().setVisible(visible);
    }

    /**
     * Moves the main viewport to the selected photo. Its location is treated as CRS "4326" and
     * transformed into the viewport's CRS. It returns quietly when there is no photo, no location,
     * no viewport, or no available transform. With changeScale false the current scale is kept,
     * with true a fixed 0.001 is passed. The orientation is kept either way. The view definition
     * is written back and the map repainted even when it has no system area to update.
     */
    private void focusOnPhoto(boolean changeScale) {
        try {

            if (selectedPhoto == null)
                return;

            Coordinate location = selectedPhoto.getLocation();
            if (location == null)
                return;

            I_Viewport viewport = client.getApplication().getDesktop().getViewport();
            if (viewport == null)
                return;

            ViewDefinition viewDefinition = viewport.getViewDefinition();
            String currentCRS = viewDefinition.getCRS();
            String photoCRS = "4326";

            if (Transform.canTransform(photoCRS, currentCRS)) {
                CRSTransform crsTransform = new CRSTransform(photoCRS, currentCRS);
                Coordinate c = crsTransform.transform(location);

                if (viewDefinition.hasSystemArea()) {
                    if (changeScale == false) {
                        viewDefinition.setPointSystemArea(c.getX(), c.getY(), viewDefinition.getScale(), viewDefinition.getOrientation());
                    } else {
                        viewDefinition.setPointSystemArea(c.getX(), c.getY(), 0.001, viewDefinition.getOrientation());
                    }
                }
                viewport.setViewDefinition(viewDefinition);
                client.repaintMap();
            }
        } catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while focus the selected photo");
        }
    }

    /**
     * Handles the edit toolbar after resetting any running position or heading tool; each action
     * is matched by identity against the six actions made in the constructor.
     */
    @Override
    public void actionPerformed(ToolAction toolAction) {
        resetSelectFunction();

        if (toolAction == maximizeAction) {
            photoViewer.zoomToExtent();
        }

        if (toolAction == copyAction) {
            try {
                Message.print("ControlCenter", "Exporting the view as an image to the clipboard");

                // These early returns happen before the busy cursor is set, so no cursor needs
                // clearing on them.
                if (selectedPhoto == null) {
                    return;
                }

                String path = selectedPhoto.getImageLocation();
                Message.print("ControlCenter", "Path photo is : "+path);

                if (path == null) {
                    return;
                }

                CursorManager.setBusyCursor();

                BufferedImage bufferedImage = ImageReadManager.readBufferedImage(path);
                if (bufferedImage != null)
                    ClipboardUtil.setImage(bufferedImage);
            } catch (Exception e) {
                Message.printError("ControlCenter", e, "Error while copying image to clipboard");
            }
            // Sits outside the try so the busy cursor is also cleared after a read or clipboard
            // error.
            CursorManager.clearBusyCursor();

        }

        if (toolAction == saveAction) {
            try {
                if (selectedPhoto != null) {
                    String [] extensions = {"jpg"};
                    String [] descriptions = {"Joint Photographic Group format"};

                    // The save dialog starts with the photo's own name and offers only the jpg
                    // extension; the source file is copied unchanged when a destination is chosen.
                    String fileType = FileSelection.selectWriteFile(null, getComponent(), selectedPhoto.getName(), extensions, descriptions);

                    if (fileType != null) {
                        File destFile = new File(fileType);
                        File sourceFile = selectedPhoto.getPhotoFile();

                        Message.print("ControlCenter", "Copy file '"+sourceFile+"' to '" + destFile+"'");

                        Files.copyFile(sourceFile, destFile, null);
                    }
                }
            } catch (Exception e) {
                Message.printError("ControlCenter", e, "Error while save as image");
            }
        }

        if (toolAction == closeAction) {
            try {
                // Returns to the browse layout only; the selected photo and its labels stay as
                // they are, and the viewer image is not cleared here.
                this.pictureEditMode = false;
                refreshLayout();
            } catch (Exception e) {
                Message.printError("ControlCenter", e, "Error while close");
            }
        }

        if (toolAction == showAction) {
            try {
                if (selectedPhoto == null)
                    return;

                // A missing or blank image location ends the action quietly; otherwise the
                // canonical path of the file is handed to Document.openDocument.
                String value = selectedPhoto.getImageLocation();
                if ((value == null) || (value.trim().length() == 0))
                    return;

                File file = new File(value);
                String filePath = file.getCanonicalPath();
                Document.openDocument(filePath);
            } catch (Exception e) {
                Message.printError("ControlCenter", e, "Error while show the selected photo");
            }
        }

        if (toolAction == focusAction) {
            // Unlike the Focus Position button, this passes true, so the view is also set to the
            // fixed scale.
            focusOnPhoto(true);
        }
    }

}
