/*
 * Builds the mask creator's Swing sidebar and is the one listener for its buttons, combo boxes,
 * draft list, text fields and panorama project changes. Choosing a location sets selectedLocation
 * and refills the draft list, the camera combo, the copy-to targets and the image-mask combo.
 * Choosing a draft sets selectedMaskItem and refreshes the name and resolution fields, the preview
 * and the matching image mask. updateButtonStates then enables controls from those two fields.
 * While models are rebuilt in code, the flags ignoreEvents and ignoreLocationEvents stop the
 * listener callbacks from acting on the events this raises. Draft actions call MaskManager or
 * MaskParameters, then refreshComponents reloads the location and reselects the affected draft by
 * short name.
 */
package com.torvibex.app.ext.maskcreator.control;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.maskcreator.MaskCreatorExtension;
import com.torvibex.app.ext.maskcreator.manager.MaskManager;
import com.torvibex.app.ext.maskcreator.model.MaskDesignWindow;
import com.torvibex.app.ext.maskcreator.model.MaskItem;
import com.torvibex.app.ext.maskcreator.model.MaskLocation;
import com.torvibex.app.ext.maskcreator.model.ObjectViewComponent;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.mask.ImageMaskObject;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
 * The same instance is registered on every control, so each callback works out which control fired
 * by comparing the event source with the fields. MaskPanel and MaskDesignWindow get this instance
 * and call back through its public accessors.
 */
public final class ControlPanel implements IProjectListener, ActionListener, ItemListener, KeyListener, ListSelectionListener {
    //--------------------------------------------------------------------------------------------------------------------
    // Static parameters

    public static final String MASK_CREATOR_DIALOG_TITLE                                = Settings.getLanguage( "mask_creator.dialog.title", "Mask Creator" );
    /**
     * Localized once at class initialization through Settings.getLanguage, which falls back to the
     * English text given as the second argument.
     */
    public static final String MASK_CREATOR_LABEL                                       = Settings.getLanguage( "mask_creator.label", "Mask Cr." );
    public static final String MASK_CREATOR_NAME                                        = Settings.getLanguage( "mask_creator.name", "Mask Creator" );

    //--------------------------------------------------------------------------------------------------------------------
    // Private parameters

    private MaskCreatorExtension extension;

    /**
     * Root component returned by getComponent. It holds either sideBarPanel or the MaskPanel
     * component, and changeSideBarMask swaps between them.
     */
    private JPanel rootPanel;

    /**
     * Holds the titled sections. setSideBarComponents rebuilds it, and the locations section is
     * included only when more than one location is configured.
     */
    private JPanel sideBarPanel;
    /**
     * Both helpers are built first and get this instance so they can reach the selections and the
     * desktop accessors below.
     */
    private MaskPanel maskPanel;
    private MaskDesignWindow maskDesignWindow;

    /**
     * Index 0 is always a "choose" ItemHolder wrapping null. Later entries wrap MaskLocation
     * objects in the order the extension returns them.
     */
    private JComboBox locationComboBox;
    /**
     * Shows "shown/total" for the draft filter, for example "1/3", and is empty while no location
     * is selected.
     */
    private JLabel resultCountLabel;
    private JTextField searchField;
    /**
     * Entries are ItemHolders wrapping MaskItem. Replacing its model clears the selection, so
     * callers either reselect by short name or reset selectedMaskItem.
     */
    private JList maskItemList;
    /**
     * Pressing Enter here renames the selected draft through renameMask.
     */
    private JTextField draftNameField;
    private JLabel resolutionLabel;
    private JLabel nameLabel;
    /**
     * Name passed to createImageMaskFile by the Create button. It is reset to the draft's short
     * name whenever the draft changes.
     */
    private JTextField maskNameField;
    /**
     * Holds the ObjectViewComponent built by showMaskPreview, or nothing when no draft is selected
     * or the preview fails.
     */
    private JPanel previewPanel;

    private JButton newButton;
    private JButton importButton;
    private JButton duplicateButton;
    private JButton copyToButton;
    private JButton editButton;
    private JButton exportButton;
    private JButton deleteButton;
    private JButton addButton;
    private JButton createButton;
    private JButton removeButton;

    /**
     * Lists every location except the selected one, with no placeholder. The first target added
     * becomes its selection, so Copy To is enabled as soon as another location exists.
     */
    private JComboBox copyToLocationComboBox;
    /**
     * Entries wrap camera image directories, or a single null-object placeholder with a prompt
     * text. The code reads the selection only on demand, so this combo has no listener.
     */
    private JComboBox imageDirectoryComboBox;
    /**
     * Image masks from the location's user directory, with a null-object "choose" entry at index
     * 0. The model is empty while no location is selected.
     */
    private JComboBox maskComboBox;

    private JPanel locationsSection;
    private JPanel draftsSection;
    private JPanel previewSection;
    private JPanel maskSection;

    private JPanel contentPanel;
    private JPanel imageDirectoryPanel;
    private JPanel maskButtonsPanel;
    private JPanel copyToPanel;

    /**
     * Null while the placeholder is selected. Almost every action and updateButtonStates check it
     * first.
     */
    private MaskLocation selectedLocation;  // Selected mask location
    /**
     * Null whenever the draft list has no selection. It is reset on every location change and
     * every search keystroke.
     */
    private MaskItem selectedMaskItem;       // Selected mask item

    /**
     * Created on the first preview and kept open afterwards. It is separate from the application's
     * client returned by getOrbitClient.
     */
    private I_OrbitClient previewOrbitClient;  // Client used for the mask preview
    /**
     * Holds the absolute path passed to openDataSet, so the next showMaskPreview can close that
     * dataset before it builds another.
     */
    private String previewDataSetName;         // Dataset currently open for the mask preview

    /**
     * True while models are replaced or selections are set in code. Every listener callback
     * returns at once while it is set, so those programmatic changes do not trigger reloads.
     */
    private boolean ignoreEvents;
    /**
     * Checked only by fillImageDirectories. refreshComponents sets it while it parks the location
     * combo on the placeholder, so the camera list and its selection survive that step.
     */
    private boolean ignoreLocationEvents;

    //--------------------------------------------------------------------------------------------------------------------
    // Constructor

    public ControlPanel(MaskCreatorExtension theExtension )
    {
        extension = theExtension;
        // Created before any component because their constructors receive this panel.
        maskPanel   = new MaskPanel( this );
        maskDesignWindow = new MaskDesignWindow( this );

        //------------------------------------------------------------------------------------------------------------
        // Location

        locationComboBox = OrbitComponents.createComboBox();
        // The constructor fills the model with ignoreEvents set. Only the automatic choice of a
        // single location gets through to itemStateChanged.
        locationComboBox.addItemListener( this );

        JPanel locationSideBar = OrbitLookAndFeel.createSideBarPanel();
        locationSideBar.add(locationComboBox, VerticalLayout.place(0, true));

        //------------------------------------------------------------------------------------------------------------
        // Drafts

        searchField = OrbitComponents.createSearchTextField();
        // Filtering runs in keyReleased, so the field text already includes the key that was just
        // typed.
        searchField.addKeyListener( this );

        resultCountLabel = OrbitComponents.createLabel( "" );

        JPanel searchPanel = OrbitComponents.createPanel(new BorderLayout());
        searchPanel.add(searchField, BorderLayout.CENTER);
        searchPanel.add(resultCountLabel, BorderLayout.EAST);

        maskItemList = OrbitComponents.createList();
        maskItemList.addListSelectionListener( this );
        // Single selection, because selectedMaskItem tracks exactly one draft.
        maskItemList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        JScrollPane maskItemScrollPane = OrbitComponents.createScrollPane(maskItemList);
        Components.setPreferredHeight(maskItemScrollPane, 150);

        newButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.new", "New" ) );
        newButton.addActionListener(this);

        importButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.import", "Import" ) );
        importButton.addActionListener(this);

        duplicateButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.duplicate", "Dupl." ) );
        duplicateButton.addActionListener(this);

        copyToButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.copy", "Copy To" ) );
        copyToButton.addActionListener(this);

        editButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.edit", "Edit" ) );
        editButton.addActionListener(this);

        exportButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.export", "Export" ) );
        exportButton.addActionListener(this);

        deleteButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.delete", "Delete" ) );
        deleteButton.addActionListener(this);

        //------------------------------------------------------------------------------------------------------------
        // Mask

        nameLabel = OrbitComponents.createLabel( Settings.getLanguage("mask_creator.label.name", "Name" ) + " : " );

        maskNameField = OrbitComponents.createTextField();
        maskNameField.setToolTipText(Settings.getLanguage("mask_creator.textfield.target.tooltip", "Change the name of the mask"));

        createButton = OrbitComponents.createButton( Settings.getLanguage("mask_creator.button.create", "Create" ) );
        createButton.addActionListener(this);

        // The icon buttons get a fixed 20x24 preferred size so they stay small next to the mask
        // combo.
        addButton = OrbitComponents.createButton( Resources.getImageIcon("action_plus.png") );
        addButton.setToolTipText( Settings.getLanguage("mask_creator.button.add", "Add mask to target location" ) );
        addButton.setPreferredSize(new Dimension(20, 24));
        addButton.addActionListener(this);

        removeButton = OrbitComponents.createButton( Resources.getImageIcon("action_minus.png") );
        removeButton.setToolTipText(Settings.getLanguage("mask_creator.button.remove", "Remove mask from target location" ) );
        removeButton.setPreferredSize( new Dimension( 20, 24 ) );
        removeButton.addActionListener(this);

        copyToLocationComboBox = OrbitComponents.createComboBox();
        // Fixed preferred width so the combo sits beside the Copy To button on one row.
        Components.setPreferredWidth( copyToLocationComboBox, 120 );

        imageDirectoryComboBox = OrbitComponents.createComboBox();

        maskComboBox = OrbitComponents.createComboBox();
        // Changing the image mask only re-evaluates the button states, because the Remove button
        // depends on which mask is selected.
        maskComboBox.addItemListener(this);

        JPanel newEditPanel = OrbitComponents.createPanel( new TableLayout(2, new Insets(0, 0, 0, 0), 3, 0) );
        newEditPanel.add(newButton);
        newEditPanel.add(editButton);

        JPanel importExportPanel = OrbitComponents.createPanel( new TableLayout(4, new Insets(0, 0, 0, 0), 3, 0) );
        importExportPanel.add(importButton);
        importExportPanel.add(exportButton);
        importExportPanel.add(duplicateButton);
        importExportPanel.add(deleteButton);

        JPanel copyToRowPanel = OrbitComponents.createPanel( new HorizontalLayout() );
        copyToRowPanel.add(copyToButton, HorizontalLayout.place(0));
        copyToRowPanel.add(copyToLocationComboBox, HorizontalLayout.place(2));

        //------------------------------------------------------------------------------------------------------------
        // Content

        JPanel wrap = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        wrap.add(newEditPanel);

        // Camera combo above the centered New and Edit buttons. setContentComponents places it at
        // the top of contentPanel.
        imageDirectoryPanel = OrbitComponents.createPanel(new VerticalLayout() );
        imageDirectoryPanel.add(imageDirectoryComboBox, VerticalLayout.place(0, true));
        imageDirectoryPanel.add(wrap, VerticalLayout.place(0, true));

        // Import, Export, Duplicate and Delete are centered, with a 5-pixel gap above.
        maskButtonsPanel = OrbitComponents.createPanel( new FlowLayout(FlowLayout.CENTER, 0, 0) );
        maskButtonsPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        maskButtonsPanel.add(importExportPanel);

        // Only added to contentPanel when more than one mask location exists.
        copyToPanel = OrbitComponents.createPanel( new VerticalLayout() );
        copyToPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        copyToPanel.add(copyToRowPanel, VerticalLayout.place(0, true));

        // Filled by setContentComponents at the end of the constructor, not here, so its parts
        // depend on the extension's location count.
        contentPanel = OrbitComponents.createPanel(new BorderLayout());

        //------------------------------------------------------------------------------------------------------------
        // Panels

        JPanel draftsSideBar = OrbitLookAndFeel.createSideBarPanel();
        draftsSideBar.add(searchPanel, VerticalLayout.place(0, true));
        // Search row, then the draft list, then the camera and action buttons, stacked vertically
        // with 5-pixel gaps.
        draftsSideBar.add(maskItemScrollPane, VerticalLayout.place(5, true));
        draftsSideBar.add(contentPanel, VerticalLayout.place(5, true));

        //------------------------------------------------------------------------------------------------------------
        // Preview

        draftNameField = OrbitComponents.createTextField();
        draftNameField.setToolTipText(Settings.getLanguage("mask_creator.textfield.tooltip","Press enter to change the name of the draft"));
        // The same key listener as the search field. keyReleased tells the two apart by event
        // source.
        draftNameField.addKeyListener(this);

        resolutionLabel = OrbitComponents.createLabel( "" );

        JPanel resolutionPanel = OrbitComponents.createPanel( new FlowLayout(FlowLayout.CENTER, 0, 0) );
        resolutionPanel.add(resolutionLabel);

        JPanel draftNamePanel = OrbitComponents.createPanel(new BorderLayout());
        draftNamePanel.add(draftNameField, BorderLayout.CENTER);
        draftNamePanel.add(resolutionPanel, BorderLayout.SOUTH);

        previewPanel = OrbitComponents.createPanel(new BorderLayout());
        // Fixed preview height, so swapping preview components does not resize the sidebar.
        Components.setPreferredHeight( previewPanel, 130 );

        JPanel previewSideBar = OrbitLookAndFeel.createSideBarPanel();
        previewSideBar.add(draftNamePanel, VerticalLayout.place(0, true));
        previewSideBar.add(previewPanel, VerticalLayout.place(5, true));

        JPanel maskNameRowPanel = OrbitComponents.createPanel( new HorizontalLayout() );
        maskNameRowPanel.add(nameLabel, HorizontalLayout.place(0));
        // The name field takes the remaining width beside the label.
        maskNameRowPanel.add(maskNameField, HorizontalLayout.place(0, false, true));

        JPanel createPanel = OrbitComponents.createPanel( new FlowLayout(FlowLayout.CENTER, 5, 0) );
        createPanel.add(createButton);

        //------------------------------------------------------------------------------------------------------------

        JPanel maskComboRowPanel = OrbitComponents.createPanel( new HorizontalLayout() );
        // The mask combo stretches, while the + and - buttons keep their fixed size with a small
        // gap.
        maskComboRowPanel.add(maskComboBox, HorizontalLayout.place(0, false, true));
        maskComboRowPanel.add(addButton, HorizontalLayout.place(2));
        maskComboRowPanel.add(removeButton, HorizontalLayout.place(2));

        JPanel maskSideBar = OrbitLookAndFeel.createSideBarPanel();
        maskSideBar.add(maskNameRowPanel, VerticalLayout.place(0, true));
        maskSideBar.add(createPanel, VerticalLayout.place(4, true));
        maskSideBar.add(maskComboRowPanel, VerticalLayout.place(0, true));

        //------------------------------------------------------------------------------------------------------------

        locationsSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.label.locations","Locations"), new JComponent[]{ locationSideBar } );
        // Each section wraps one sidebar panel under a localized title. The locations section is
        // left out by setSideBarComponents when extension.oneMaskLocation() is true.
        draftsSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.label.drafts", "Drafts"), new JComponent[]{ draftsSideBar });
        previewSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.label.preview", "Preview"), new JComponent[]{ previewSideBar });
        maskSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("mask_creator.label.mask", "Mask"), new JComponent[]{ maskSideBar });

        //------------------------------------------------------------------------------------------------------------

        sideBarPanel = OrbitComponents.createPanel( new VerticalLayout(5, 0.0f) );

        //------------------------------------------------------------------------------------------------------------

        rootPanel = OrbitComponents.createPanel( new VerticalLayout(5, 0.0f) );
        // Starts by showing the sidebar. changeSideBarMask later swaps it for the mask panel.
        rootPanel.add( sideBarPanel, VerticalLayout.place(0, true) );

        // Set avialable mask locations
        ArrayList list = extension.getMaskLocations();
        // Filling the model may select the only location at once, which runs itemStateChanged and
        // loads its drafts, cameras and masks. That happens before the listeners are registered
        // and before the first updateButtonStates.
        fillMaskLocations( list );
        // Registers this panel with the panorama viewer of each configured location, so project
        // changes refill the camera combo.
        registerPanoramaListeners( list );

        // Sets the first enabled states. With no location selected, everything except the location
        // combo starts disabled.
        updateButtonStates();

        // Layout comes last because both methods read the extension's location count and rely on
        // all sections already existing.
        setSideBarComponents();
        setContentComponents();
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Methodes

    public final JComponent getComponent()
    {
        // Returns the container; whether it shows the sidebar or the mask panel depends on the
        // last changeSideBarMask call.
        return rootPanel;
    }

    /**
     * Resets to the "choose" entry, which runs itemStateChanged and clears every selection. It
     * then rebuilds the location list from the extension, which again picks the only location
     * automatically if there is just one.
     */
    public final void setThisPanel()
    {
        // Index 0 is the placeholder. Setting an index that is already selected would fire no
        // event, so the call is skipped in that case.
        if( locationComboBox.getSelectedIndex() != 0 )
        {
            locationComboBox.setSelectedIndex(0);
        }
        ArrayList list = extension.getMaskLocations();
        fillMaskLocations( list );
    }

    /**
     * Returns null when the directory, the selected location or its extension name is missing.
     * Otherwise the lookup is delegated to the extension for that location.
     */
    public final File getFirstImageFile(File theCameraDirectory)
    {
        if( theCameraDirectory == null )
        {
            return null;
        }
        if( selectedLocation == null )
        {
            return null;
        }
        String locationName = selectedLocation.getExtensionName();
        if( locationName == null )
        {
            return null;
        }
        return extension.getFirstImageFile( locationName, theCameraDirectory );
    }

    /**
     * Uses the camera currently selected in the image-directory combo and returns null if none, or
     * only a placeholder, is selected.
     */
    public final File findImageFile(String theImageName)
    {
        File imageDirectory = getSelectedImageDirectory();
        if( imageDirectory == null )
        {
            return null;
        }
        if( selectedLocation == null )
        {
            return null;
        }
        String locationName = selectedLocation.getExtensionName();
        if( locationName == null )
        {
            return null;
        }
        return extension.findImageFile(locationName, imageDirectory, theImageName);
    }

    /**
     * Returns null, not an empty list, when no camera or location is selected, so callers must
     * check for null.
     */
    public final ArrayList<String> getImageNames()
    {
        File imageDirectory = getSelectedImageDirectory();
        if( imageDirectory == null )
        {
            return null;
        }
        if( selectedLocation == null )
        {
            return null;
        }
        String locationName = selectedLocation.getExtensionName();
        if( locationName == null )
        {
            return null;
        }
        return extension.getImageNames(locationName, imageDirectory);
    }

    /**
     * Returns null when no location is selected; otherwise the extension decides per location.
     */
    public final String getPhotoFileExtension()
    {
        if( selectedLocation == null )
        {
            return null;
        }
        String locationName = selectedLocation.getExtensionName();
        if( locationName == null )
        {
            return null;
        }
        return extension.getPhotoFileExtension(locationName);
    }

    /**
     * Current selections, either of which may be null; see updateButtonStates for what each one
     * enables.
     */
    public final MaskLocation getMaskLocation()
    {
        return selectedLocation;
    }

    public final MaskItem getMaskItem()
    {
        return selectedMaskItem;
    }

    /**
     * Pure delegation to the extension.
     */
    public final void reattachWindows()
    {
        extension.reattachWindows();
    }

    /**
     * Sends the application action "Creator" with the given flag and a fixed false. Any exception
     * is logged and swallowed, so the swap in changeSideBarMask still goes ahead.
     */
    private void bindMainMapUI(boolean enable) {
        // Only set main map and sidebar
        try
        {
            Message.print("ControlPanel", "Set the main-map and sidebar : " + enable);

            Application application = extension.getApplication();

            application.doAction("Creator", new Object[] { enable, false });
        }
        catch( Exception e )
        {
            Message.printError("ControlPanel", e, "Error while set the main-map and sidebar");
        }
    }

    /**
     * true shows the MaskPanel component and passes false to bindMainMapUI; false restores the
     * sidebar and passes true. The container's children change while it is displayed, so
     * revalidate and repaint are needed for the change to appear.
     */
    public final void changeSideBarMask(boolean showMask) {
        rootPanel.removeAll();
        if (!showMask) {
            bindMainMapUI(true);
            rootPanel.add(sideBarPanel, VerticalLayout.place(0, true));
        } else {
            bindMainMapUI(false);
            rootPanel.add(maskPanel.getComponent(), VerticalLayout.place(0, true));
        }
        rootPanel.revalidate();
        rootPanel.repaint();
    }

    /**
     * Derives every enabled state from selectedLocation, selectedMaskItem and the selected image
     * mask. Callers invoke it last, after the selections are final, and after any selection they
     * make with events suppressed.
     */
    private void updateButtonStates() {
        // Import / New
        if( selectedLocation == null )
        {
            imageDirectoryComboBox.setEnabled( false );
            newButton.setEnabled( false );
            importButton.setEnabled( false );
        }
        else
        {
            imageDirectoryComboBox.setEnabled( true );
            newButton.setEnabled( true );
            importButton.setEnabled( true );
        }
        // All mask relevant buttons
        if( selectedMaskItem == null )
        {
            draftNameField.setEnabled( false );
            resolutionLabel.setEnabled( false );
            duplicateButton.setEnabled( false );
            copyToButton.setEnabled( false );
            copyToLocationComboBox.setEnabled( false );
            editButton.setEnabled( false );
            exportButton.setEnabled( false );
            deleteButton.setEnabled( false );
        }
        else
        {
            draftNameField.setEnabled( true );
            resolutionLabel.setEnabled( true );
            duplicateButton.setEnabled( true );
            // Copy To also needs a target. With one location the target list is empty, so the
            // button stays disabled even though its combo is enabled.
            boolean enableCopyTo = getSelectedCopyToLocation() != null;
            copyToButton.setEnabled( enableCopyTo );
            copyToLocationComboBox.setEnabled( true );
            editButton.setEnabled( true );
            exportButton.setEnabled( true );
            deleteButton.setEnabled( true );
        }
        // Add image to mask
        addButton.setEnabled( selectedLocation != null );
        maskComboBox.setEnabled( selectedLocation != null );
        // Preview panel
        if( selectedLocation == null )
        {
            nameLabel.setEnabled( false );
            maskNameField.setEnabled( false );
            createButton.setEnabled( false );
        }
        else if( selectedMaskItem == null )
        {
            nameLabel.setEnabled( false );
            maskNameField.setEnabled( false );
            createButton.setEnabled( false );
        }
        else
        {
            // Create turns the draft's mask file into an image mask, so it needs both a location
            // and a draft.
            nameLabel.setEnabled( true );
            maskNameField.setEnabled( true );
            createButton.setEnabled( true );
        }
        // Remove
        boolean enableRemove;
        if( selectedLocation == null )
        {
            enableRemove = false;
        }
        else
        {
            ImageMaskObject imageMask = getSelectedMaskImage();
            if( imageMask == null )
            {
                enableRemove = false;
            }
            else
            {
                // Masks that come from the program directory are built in and can never be
                // removed. The Remove handler repeats this check.
                enableRemove = !imageMask.inProgramDirectory();
            }
        }
        removeButton.setEnabled( enableRemove );
    }

    /**
     * Builds the placeholder plus one entry per location, in list order, labelled with the display
     * name. A null list yields only the placeholder.
     */
    private void fillMaskLocations(ArrayList<MaskLocation> list) {
        try {
            // Suppresses listener callbacks while the model is swapped. Any exception is logged
            // below.
            ignoreEvents = true;
            DefaultComboBoxModel model = new DefaultComboBoxModel();

            String choose = Settings.getLanguage("mask_creator.combobox.choose", "- Choose -");

            model.addElement(new ItemHolder(null, choose));

            if (list != null) {
                int length = list.size();
                for (int i = 0; i < length; i++) {
                    MaskLocation location = list.get(i);
                    ItemHolder holder = new ItemHolder(location, location.getDisplayName());
                    model.addElement(holder);
                }
            }

            locationComboBox.setModel(model);
            // Cleared before the automatic choice below, so that selection does reach
            // itemStateChanged and loads the location.
            ignoreEvents = false;

            // Is there only one option? -> Choose this option
            if (list != null) {
                if (list.size() == 1) {
                    int index = 1;
                    // With a single location the model is [choose, location], so index 1 picks
                    // that location.
                    locationComboBox.setSelectedIndex(index);
                }
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while fill mask locations.");
        }
    }

    /**
     * Looks up the panorama viewer by each location's extension name and adds this panel as its
     * project listener. Locations without a viewer are skipped, and a null list registers nothing.
     */
    private void registerPanoramaListeners( ArrayList<MaskLocation> list )
    {
        if( list == null )
        {
            return;
        }
        int length = list.size();
        for( int i = 0; i < length; i++ )
        {
            MaskLocation location = list.get(i);
            String locationName = location.getExtensionName();

            // Register project listener
            IPanoramaViewer viewer = extension.findPanoramaViewer( locationName );
            if( viewer != null )
            {
                viewer.addProjectListener( this );
            }
        }
    }

    /**
     * Rebuilds the camera combo for the selected location. It keeps the previous camera selected
     * when its path is still offered; otherwise the first entry stays selected, because
     * DefaultComboBoxModel selects the first element added.
     */
    private void fillImageDirectories()
    {
        try
        {
            // Ignore events from location combo box
            if (ignoreLocationEvents) {
                // During refreshComponents the location combo passes through the placeholder.
                // Returning here keeps the old camera list so the later reselection can restore
                // the camera.
                return;
            }
            // Read before the model is replaced, because the new model takes over the selection.
            File selectedDirectory = getSelectedImageDirectory();
            // Create combobox model
            DefaultComboBoxModel model = new DefaultComboBoxModel();

            // With no location the model stays empty, which disables nothing by itself but leaves
            // getSelectedImageDirectory returning null.
            if( selectedLocation != null )
            {
                String locationName = selectedLocation.getExtensionName();
                // Without an open mapping run only a prompt placeholder is shown, so no camera can
                // be chosen.
                if( extension.hasOpenMappingRun( locationName ) == false )
                {
                    String label = Settings.getLanguage("mask_creator.combobox.image_dirs.open", "- Open Mapping Resource -" );
                    model.addElement( new ItemHolder(null, label) );
                }
                else
                {
                    ArrayList<File> imageDirs = extension.getImageDirectories(locationName);

                    // A null directory list shows the "no cameras" placeholder, while an empty
                    // list leaves the combo empty.
                    if( imageDirs != null )
                    {
                        int length = imageDirs.size();
                        for( int i = 0; i < length; i++ )
                        {
                            File dir = imageDirs.get(i);

                            // Each entry shows a camera name taken from the directory but wraps
                            // the File itself.
                            String cameraName = MappingFileUtil.getCameraName(dir);
                            ItemHolder holder = new ItemHolder(dir, cameraName);
                            model.addElement(holder);
                        }
                    }
                    else
                    {
                        String label = Settings.getLanguage("mask_creator.combobox.image_dirs.no", "- No cameras available -" );
                        model.addElement( new ItemHolder(null, label) );
                    }
                }
            }

            imageDirectoryComboBox.setModel(model);

            // Matches on path strings and skips placeholders. For example, if ".../cam2" was
            // selected and is still listed, it is selected again; otherwise the first entry
            // remains.
            if( selectedDirectory != null )
            {
                int length = model.getSize();
                for( int i = 0; i < length; i++ )
                {
                    ItemHolder holder = (ItemHolder)model.getElementAt(i);
                    Object elem = holder.getObject();
                    if( elem == null )
                    {
                        continue;
                    }
                    File dir = (File)elem;
                    if( dir.getPath().equals(selectedDirectory.getPath() ) )
                    {
                        model.setSelectedItem( holder );
                        break;
                    }
                }
            }
        }
        catch( Exception e )
        {
            Message.printError("ControlPanel", e, "Error while fill image directories.");
        }
    }

    /**
     * Replaces the draft list for the selected location and updates the count label. It never
     * touches selectedMaskItem, so callers must reset or reselect it.
     */
    private void fillMaskItems(String actualSearch)
    {
        // Replacing the list model clears the selection. Without this flag that event would reach
        // valueChanged and clear selectedMaskItem during a refresh.
        ignoreEvents = true;

        // Clear search label
        resultCountLabel.setText("");

        DefaultListModel model = new DefaultListModel();
        if( selectedLocation != null )
        {
            ArrayList<MaskItem> items = selectedLocation.getMaskItems();
            int length = items.size();
            for( int i = 0; i < length; i++ )
            {
                MaskItem item = items.get( i );
                String shortName = item.getShortName();
                if( actualSearch != null )
                {
                    // A blank search shows every draft. Otherwise the untrimmed text must appear
                    // in the short name, case-sensitively. For example, search "ma" over "mask",
                    // "Mask2" and "road" keeps only "mask", and the label reads "1/3".
                    if( ( actualSearch.trim().length() == 0 ) || ( shortName.contains(actualSearch) == true ) )
                    {
                        String label = item.getLabel();
                        ItemHolder holder = new ItemHolder(item, label);
                        model.addElement(holder);
                    }
                }
                else
                {
                    String label = item.getLabel();
                    ItemHolder holder = new ItemHolder(item, label);
                    model.addElement( holder );
                }
            }
            // Shown count over the location's total, computed after filtering.
            String text = model.getSize() + "/" + items.size();
            resultCountLabel.setText( text );
        }
        maskItemList.setModel( model );

        ignoreEvents = false;
    }

    /**
     * Rebuilds the image-mask combo from the user directory of the selected location's extension
     * name, with a "choose" entry first. With no location the model is left empty, which makes
     * selectCurrentMask and selectMaskImage return early.
     */
    private void fillMaskImages()
    {
        ignoreEvents = true;
        if( selectedLocation == null )
        {
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            maskComboBox.setModel( model );
        }
        else
        {
            String locationName = selectedLocation.getExtensionName();
            ArrayList<ImageMaskObject> masks = MaskParameters.getListWithImageMaskObjectsFromUserDirectory( locationName );
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            String chooseMask = Settings.getLanguage("mask_creator.combobox.mask.default", "- choose -" );
            model.addElement( new ItemHolder( null, chooseMask ) );
            int length = masks.size();
            for( int i = 0; i < length; i++ )
            {
                ImageMaskObject mask = masks.get(i);
                String label = mask.getLabel();
                model.addElement( new ItemHolder( mask, label ) );
            }
            maskComboBox.setModel( model );
        }
        ignoreEvents = false;
    }

    /**
     * Returns null both when nothing is selected and when the "choose" entry is selected.
     */
    private ImageMaskObject getSelectedMaskImage()
    {
        Object selectedElem = maskComboBox.getSelectedItem();
        if( selectedElem == null )
        {
            return null;
        }
        ItemHolder holder = (ItemHolder)selectedElem;
        Object hh = holder.getObject();
        if( hh == null )
        {
            return null;
        }
        ImageMaskObject selected = (ImageMaskObject)hh;
        return selected;
    }

    /**
     * Clears both fields first, so with no draft the name is empty and the label shows only the
     * "Resolution : " prefix. With a draft the resolution text is appended after that prefix.
     */
    private void updateDraftFields()
    {
        draftNameField.setText( "" );
        String resText = Settings.getLanguage("mask_creator.label.resolution", "Resolution") + " : ";
        resolutionLabel.setText(resText);

        if( selectedMaskItem != null )
        {
            draftNameField.setText( selectedMaskItem.getShortName() );

            String maskRrs = selectedMaskItem.getResolution();
            resText += maskRrs;
            resolutionLabel.setText( resText );
        }
    }

    /**
     * Always empties the panel and closes the previous preview dataset before anything else, then
     * rebuilds only when both a location and a draft are selected. Any failure is logged and
     * leaves the panel empty, but the panel is revalidated in every case.
     */
    private void showMaskPreview()
    {
        previewPanel.removeAll();

        try
        {
            if( previewDataSetName != null )
            {
                String previousName = previewDataSetName;
                // Cleared before the close call, so a failing close is not retried on the next
                // preview.
                previewDataSetName = null;
                previewOrbitClient.closeDataSet( previousName );
            }
            if( ( selectedLocation != null ) && ( selectedMaskItem != null) )
            {
                // Model definition
                ModelDefinition modelDef = selectedMaskItem.getModelDef();
                SpatialInformationObject[] siosArray = selectedMaskItem.getSIOs();
                String crsStr = selectedMaskItem.getCRS();
                File olgFile = selectedMaskItem.getOlgFile();
                // A fresh model is built from the draft's model definition for every preview.
                Model model = Model.create( modelDef );

                // Create temporarily dataset and legend
                File datasetFile = MaskParameters.getTemporarilyFileName("object_view_mask.ovf");
                String fullFileName = datasetFile.getAbsolutePath();
                // The dataset is identified by this absolute path, which is the name later passed
                // to closeDataSet.
                DataSetDescription datasetDesc = new DataSetDescription( fullFileName );
                datasetDesc.setCRS( crsStr );

                Legend legend = MaskManager.getLegend( olgFile, modelDef, datasetDesc );

                // Create local OrbitClient
                I_OrbitClient orbitClient;
                // A separate client is created and opened once for the previews, independent of the
                // application's client used by openOrbitDataSet.
                orbitClient = previewOrbitClient;
                // Created and opened once, then reused by every later preview.
                if( orbitClient == null )
                {
                    orbitClient = OrbitClientFactory.create();
                    orbitClient.open();
                    previewOrbitClient = orbitClient;
                }
                I_DataSet dataset = orbitClient.openDataSet( fullFileName );
                // Recorded right after opening, so the next preview closes this dataset even if
                // the setup below throws.
                previewDataSetName = fullFileName;
                dataset.setDataSetDescription( datasetDesc );
                dataset.setLegend( legend );
                dataset.setModels( new Model[] { model } );

                // Create object-wrapper
                ObjectWrapper[] wrapperArray = new ObjectWrapper[siosArray.length];
                for( int i = 0; i < siosArray.length; i++ )
                {
                    SpatialInformationObject sio = siosArray[i];
                    ObjectWrapper objectWrapper = new ObjectWrapper( dataset, modelDef, sio );
                    wrapperArray[i] = objectWrapper;
                }

                // Simulate bound object-wrapper list
                ObjectList objectList = extension.getDesktop().getSelectedObjectList();

                // Get mask color from legend
                Color color = MaskParameters.getLegendColor( legend, Color.WHITE );

                // Get mask dimension
                Dimension maskDimension = selectedMaskItem.getMaskDimension();

                // Create component
                ObjectViewComponent objectViewComponent = new ObjectViewComponent( objectList, wrapperArray, color, maskDimension );
                previewPanel.add( objectViewComponent, BorderLayout.CENTER );
            }
        }
        catch( Exception e )
        {
            Message.printError("ControlPanel", e, "Error while show mask-preview");
        }

        previewPanel.revalidate();
        previewPanel.repaint();
    }

    /**
     * Selects the image mask that belongs to the selected draft: the draft's mask file is resolved
     * inside the location's user mask directory and compared with sameImageMask. The combo is
     * first reset to "choose", so the placeholder stays selected when no draft is selected or no
     * match is found.
     */
    private void selectCurrentMask()
    {
        if( selectedLocation == null )
        {
            return;
        }
        DefaultComboBoxModel model = (DefaultComboBoxModel)maskComboBox.getModel();
        if( model.getSize() == 0 )
        {
            return;
        }
        // The selection changes below must not run itemStateChanged; callers run
        // updateButtonStates afterwards.
        ignoreEvents = true;

        // Select default
        maskComboBox.setSelectedIndex( 0 );

        if( selectedMaskItem != null )
        {
            String locationName = selectedLocation.getExtensionName();
            File File = MaskParameters.getUserMaskDirectoryWithExtensionName( locationName );
            if( File != null )
            {
                File imageMaskFile = MaskParameters.getImageMaskFile( File, selectedMaskItem.getMaskFile() );
                int length = model.getSize();
                for( int i = 0; i < length; i++ )
                {
                    ItemHolder holder = (ItemHolder)model.getElementAt( i );
                    Object hh = holder.getObject();
                    if( hh == null )
                    {
                        continue;
                    }
                    ImageMaskObject obj = (ImageMaskObject)hh;
                    if( obj.sameImageMask( imageMaskFile ) == true )
                    {
                        model.setSelectedItem( holder );
                        break;
                    }
                }
            }
        }

        ignoreEvents = false;
    }

    /**
     * Defaults the image-mask name to the draft's short name, or leaves it empty when no draft is
     * selected.
     */
    private void updateMaskNameField()
    {
        maskNameField.setText( "" );
        if( selectedMaskItem == null )
        {
            return;
        }
        String name = selectedMaskItem.getShortName();
        maskNameField.setText( name );
    }

    /**
     * Same search as selectCurrentMask but for a given image-mask file. Add and Create use it to
     * select the entry they just wrote. A null file leaves "choose" selected.
     */
    private void selectMaskImage(File imageMaskFile)
    {
        DefaultComboBoxModel model = (DefaultComboBoxModel)maskComboBox.getModel();
        if( model.getSize() == 0 )
        {
            return;
        }
        ignoreEvents = true;

        // Select default
        maskComboBox.setSelectedIndex( 0 );

        if( imageMaskFile != null )
        {
            int length = model.getSize();
            for( int i = 0; i < length; i++ )
            {
                ItemHolder holder = (ItemHolder)model.getElementAt( i );
                Object hh = holder.getObject();
                if( hh == null )
                {
                    continue;
                }
                ImageMaskObject obj = (ImageMaskObject)hh;
                if( obj.sameImageMask( imageMaskFile ) == true )
                {
                    model.setSelectedItem( holder );
                    break;
                }
            }
        }

        ignoreEvents = false;
    }
    
    /**
     * Returns null when the camera combo is empty or shows a placeholder, which makes the image
     * lookups above return null as well.
     */
    public final File getSelectedImageDirectory()
    {
        ItemHolder selected = (ItemHolder)imageDirectoryComboBox.getSelectedItem();
        if( selected == null )
        {
            return null;
        }
        Object elem = selected.getObject();
        if( elem == null )
        {
            return null;
        }
        File File = (File)elem;
        return File;
    }

    /**
     * Returns null when no other location exists, which keeps Copy To disabled.
     */
    private MaskLocation getSelectedCopyToLocation()
    {
        ItemHolder selected = (ItemHolder)copyToLocationComboBox.getSelectedItem();
        if( selected == null )
        {
            return null;
        }
        Object elem = selected.getObject();
        if( elem == null )
        {
            return null;
        }
        MaskLocation location = (MaskLocation)elem;
        return location;
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Extension

    public final Application getApplication()
    {
        // Desktop, application and workspace all come from the extension; this panel keeps no
        // references to them.
        return extension.getApplication();
    }
    
    public final UIFDesktop getDesktop()
    {
        return extension.getDesktop();
    }
    
    public final Workspace getWorkspace()
    {
        return extension.getWorkspace();
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Orbit methodes

    public final I_OrbitClient getOrbitClient()
    {
        // The application's shared client. Previews use the separate previewOrbitClient instead.
        Application application = getApplication();
        I_OrbitClient orbitClient = application.getOrbitClient();
        return orbitClient;
    }

    public final DataSetList getDataSetList()
    {
        UIFDesktop desktop = getDesktop();
        DataSetList dataSetList = desktop.getDataSetList();
        return dataSetList;
    }

    public final ObjectList getSelectedObjectList()
    {
        UIFDesktop desktop = getDesktop();
        ObjectList objectList = desktop.getSelectedObjectList();
        return objectList;
    }

    /**
     * Opens through the shared client. Errors are logged and turned into a null result, so callers
     * must check for null.
     */
    public final I_DataSet openOrbitDataSet( String dataSetName )
    {
        try
        {
            I_OrbitClient client = getOrbitClient();
            I_DataSet dataset = client.openDataSet( dataSetName );

            return dataset;
        }
        catch( Exception e )
        {
            Message.printError("ControlPanel", e, "Error while open orbit dataset");
        }

        return null;
    }

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the close worked.
     */
    public final void closeOrbitDataSet( String dataSetName )
    {
        try
        {
            I_OrbitClient client = getOrbitClient();
            client.closeDataSet( dataSetName );
        }
        catch( Exception e )
        {
            Message.printError("ControlPanel", e, "Error while close orbit dataset");
        }
    }

    /**
     * Looks the dataset up by name without opening it; returns null on error.
     */
    public final I_DataSet findOrbitDataSet( String dataSetName )
    {
        try
        {
            // Don't open the dataset but find it
            I_OrbitClient orbitClient = getOrbitClient();
            I_DataSet orbitDataSet = orbitClient.findDataSet( dataSetName );
            return orbitDataSet;
        }
        catch( Exception e )
        {
            Message.printError("ControlPanel", e, "Error while find orbit dataset");
        }

        return null;
    }

    //--------------------------------------------------------------------------------------------------------------------
    //  MaskCreator methodes

    public final MaskPanel getMaskPanel()
    {
        return maskPanel;
    }

    public final MaskDesignWindow getMaskDesignWindow()
    {
        return maskDesignWindow;
    }

    public final StandardFunctionGroup getStandardFunctionGroup()
    {
        StandardFunctionGroup group = getDesktop().getStandardFunctionGroup();
        return group;
    }

    public final EditFunctionGroup getEditFunctionGroup()
    {
        // The edit group is looked up by the fixed name "EditFunctionGroup" in the 2D viewport
        // function manager and cast to its type.
        EditFunctionGroup group = (EditFunctionGroup) getViewportFunctionManager2D().findFunctionGroup("EditFunctionGroup");
        return group;
    }
    
    public final ViewportFunctionManager getViewportFunctionManager2D()
    {
        ViewportFunctionManager manager = getDesktop().getViewportFunctionManager2D();
        return manager;
    }
    
    public final ViewportFunctionManager getViewportFunctionManager3D()
    {
        ViewportFunctionManager manager = getDesktop().getViewportFunctionManager3D();
        return manager;
    }

    public final I_ViewportComponent getViewportComponent2D()
    {
        UIFDesktop desktop = getDesktop();
        I_ViewportComponent viewportComponent = desktop.getViewportComponent2D();
        return viewportComponent;
    }

    /**
     * View definition of the 2D viewport component taken from the desktop.
     */
    public final ViewDefinition getViewDefinition2D()
    {
        I_ViewportComponent viewportComp = getViewportComponent2D();
        ViewDefinition viewDefinition = viewportComp.getViewDefinition();
        return viewDefinition;
    }
    
    public final boolean isView3D()
    {
        boolean view3D = getDesktop().isView3D();
        return view3D;
    }

    /**
     * Does nothing when no location is selected, because the three-argument overload returns on a
     * null location.
     */
    public final void refreshComponents(String activeName)
    {
        refreshComponents( selectedLocation, activeName );
    }

    /**
     * Reloads the location's drafts, then moves the combo to the placeholder and back to the
     * location found by display name. Moving through index 0 makes sure the final setSelectedIndex
     * fires an item event even if that location was already selected, so everything is reloaded.
     * If no display name matches, the combo stays on the placeholder.
     */
    public final void refreshComponents( MaskLocation location )
    {
        if( location == null )
        {
            return;
        }

        // Refresh mask items
        location.refreshMaskItems();
        String locationName = location.getDisplayName();

        // While the combo sits on the placeholder, itemStateChanged clears the selections, but
        // fillImageDirectories returns early. The camera list therefore survives and its selection
        // is restored when the location is selected again.
        ignoreLocationEvents = true;

        // Update locations
        int tmp = 0;
        locationComboBox.setSelectedIndex( tmp );

        ignoreLocationEvents = false;

        // Select temporarily locations
        String activeLocationName = locationName;
        if( activeLocationName != null )
        {
            DefaultComboBoxModel model = (DefaultComboBoxModel)locationComboBox.getModel();
            int length = model.getSize();
            for( int i = 0; i < length; i++ )
            {
                ItemHolder holder = (ItemHolder)model.getElementAt( i );
                if( holder.getObject() == null )
                {
                    continue;
                }
                MaskLocation l = (MaskLocation)holder.getObject();
                String name = l.getDisplayName();
                if( activeLocationName.equals(name) == true )
                {
                    locationComboBox.setSelectedIndex( i );
                    break;
                }
            }
        }

        // Runs after the location has been reselected and reloaded.
        extension.clearPreferencePanel();
    }

    /**
     * After reloading the location, selects the draft whose short name equals the given name.
     * Selecting it fires valueChanged, which loads the draft. The list is still filtered by the
     * search text, so a name hidden by the filter is not selected.
     */
    public final void refreshComponents(MaskLocation location, String maskName)
    {
        if( location == null )
        {
            return;
        }
        // Refresh locations
        refreshComponents( location );

        String displayName = maskName;
        if( displayName != null )
        {
            DefaultListModel model = (DefaultListModel)maskItemList.getModel();
            int length = model.getSize();
            for( int i = 0; i < length; i++ )
            {
                ItemHolder holder = (ItemHolder)model.getElementAt( i );
                if( holder.getObject() == null )
                {
                    continue;
                }
                MaskItem item = (MaskItem)holder.getObject();
                String name = item.getShortName();
                if( displayName.equals( name ) == true )
                {
                    maskItemList.setSelectedIndex( i );
                    break;
                }
            }
        }
    }
    
    /**
     * Reloads the current location and reselects the current draft by its short name, for example
     * after the design window has saved it.
     */
    public final void refreshMask()
    {
        if( selectedLocation == null )
        {
            return;
        }
        if( selectedMaskItem == null )
        {
            return;
        }
        refreshComponents( selectedMaskItem.getShortName() );
    }

    /**
     * Needs a selected location. On failure it logs and leaves the list unchanged; on success the
     * location is refreshed, which leaves no draft selected.
     */
    public final void deleteMask(File maskFile)
    {
        if( selectedLocation == null )
        {
            return;
        }
        boolean deleted = MaskManager.deleteMask( maskFile );
        if( deleted == false )
        {
            Message.printError("ControlPanel", "Can't delete mask file!");
            return;
        }

        refreshComponents( selectedLocation );
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Override ActionListener

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Button events are ignored while models are rebuilt in code.
        if( ignoreEvents == true )
        {
            return;
        }

        // New takes a name not yet used in the location, starting from "mask", and hands the file
        // inside the location's masks directory to the design window. The list is not refreshed
        // here.
        if( newButton == e.getSource() )
        {
            if( selectedLocation == null )
            {
                return;
            }
            String newName = MaskManager.getNotExistingName( selectedLocation, "mask" );
            if( newName == null )
            {
                Message.printError("ControlPanel", "Can't get not-existing name!");
                return;
            }

            File maskFile = MaskParameters.getMaskFile( selectedLocation.getMasksDirectory(), newName );
            maskDesignWindow.createNewMask( maskFile, newName );
        }
        else if( importButton == e.getSource() )
        {
            if( selectedLocation == null )
            {
                return;
            }
            // Select mask-file
            String maskPath = FileSelection.selectReadFile(MASK_CREATOR_DIALOG_TITLE, null, null, new String[]{"ovf"}, new String[]{"Orbit Vector File"} );
            // A cancelled dialog returns null and nothing happens.
            if( maskPath != null )
            {
                Message.print("ControlPanel", "Import mask file = " + maskPath);
                // Create mask file
                File maskFile = new File( maskPath );
                // Get short name
                String shortName = MaskParameters.getShortName( maskFile );
                if( shortName == null )
                {
                    Message.printError("ControlPanel", "Can't get short name!");
                    return;
                }

                // Correct mask-file
                String warning = MaskParameters.correctMask( maskFile );
                // correctMask returns warning text when the file's structure is wrong. The import
                // is then aborted with a warning dialog, and null means the file passed.
                if( warning != null )
                {
                    Message.printError("ControlPanel", "No correct mask!");

                    String title = Settings.getLanguage("mask_creator.dialog.message", "Structure mask is not correct : ");
                    MessageDialog.showWarningDialog( null, title + "\n" + warning, MASK_CREATOR_DIALOG_TITLE );
                    return;
                }

                // NEW name
                String newName = MaskManager.getNotExistingName( selectedLocation, shortName );
                // The imported draft gets a name that does not clash with any in the location,
                // derived from the file's short name.
                if( newName == null )
                {
                    Message.printError("ControlPanel", "Can't get not-existing name!");
                    return;
                }

                File masksDirectory = selectedLocation.getMasksDirectory();
                boolean success = MaskManager.importMask( masksDirectory, maskFile, newName );
                if( success == false )
                {
                    Message.printError("ControlPanel", "Can't import mask file!"); 
                    return;
                }

                // Activate new mask name
                refreshComponents( newName );
            }
        }
        else if( duplicateButton == e.getSource() )
        {
            if( selectedLocation == null )
            {
                return;
            }
            if( selectedMaskItem == null )
            {
                return;
            }

            // The copy's name is derived from the active short name through getNotExistingName, so
            // it never clashes with an existing draft.
            String activeName = selectedMaskItem.getShortName();

            String newName = MaskManager.getNotExistingName( selectedLocation, activeName );
            if( newName == null )
            {
                Message.printError("ControlPanel", "Can't get not-existing name!");
                return;
            }

            File maskFile = selectedMaskItem.getMaskFile();
            boolean success = MaskManager.duplicateMask( maskFile, newName );
            if( success == false )
            {
                Message.printError("ControlPanel", "Can't duplicate mask file!");
                return;
            }

            // Activate new mask name
            refreshComponents( newName );
        }
        else if( copyToButton == e.getSource() )
        {
            // Copy To needs a target location and a draft, but not a selected source location.
            MaskLocation location = getSelectedCopyToLocation();
            if( location == null )
            {
                return;
            }
            if( selectedMaskItem == null )
            {
                return;
            }
            File maskFile = selectedMaskItem.getMaskFile();
            // Unlike Duplicate, the copy keeps the name from the file, and the copy is refused if
            // the target already has a draft of that name.
            String activeName = MaskParameters.getShortName( maskFile );
            boolean exists = MaskManager.existingMaskItemName( location, activeName );
            if( exists == true )
            {
                Message.printError("ControlPanel", "Existing mask item name!");
                return;
            }
            // On success the refresh below switches the location combo to the target and selects
            // the copied draft there.
            boolean success = MaskManager.copyToMask( location, maskFile, activeName );
            if( success == false )
            {
                Message.printError("ControlPanel", "Can't copy mask file!");
                return;
            }
            // Activate new mask name (in selected location in 'copy to' combo box)
            refreshComponents( location, activeName );
        }
        else if( editButton == e.getSource() )
        {
            // Edit works on the selected draft through the design window, which reads the
            // selection via getMaskItem.
            if( selectedLocation == null )
            {
                return;
            }
            if( selectedMaskItem == null )
            {
                return;
            }
            // Edit mask
            maskDesignWindow.editMask();
        }
        else if( exportButton == e.getSource() )
        {
            if( selectedLocation == null )
            {
                return;
            }
            if( selectedMaskItem == null )
            {
                return;
            }
            // Select mask-file
            String maskPath = FileSelection.selectWriteFile(MASK_CREATOR_DIALOG_TITLE, null, null, new String[]{"ovf"}, new String[]{"Orbit Vector File"} );
            // A cancelled dialog returns null; otherwise the draft's file is exported to the
            // chosen path and the result is logged.
            if( maskPath != null )
            {
                File maskFile = selectedMaskItem.getMaskFile();
                boolean success = MaskManager.exportMask( maskFile, maskPath );
                if( success == false )
                {
                    Message.printError("ControlPanel", "Can't export mask file!");
                    return;
                }
                Message.print("ControlPanel", "Mask file is exported to : " + maskPath );
            }
        }
        else if( deleteButton == e.getSource() )
        {
            if( selectedMaskItem == null )
            {
                return;
            }
            // The index is taken before the delete, because the refresh clears the selection.
            // Selecting the same index afterwards moves to the following draft. For example, with
            // 3 drafts, deleting index 0 selects the old second one, while deleting index 2 leaves
            // length 2, so nothing is selected.
            int index = maskItemList.getSelectedIndex();
            File maskFile = selectedMaskItem.getMaskFile();
            deleteMask( maskFile );

            int length = maskItemList.getModel().getSize();
            if( length == 0 )
            {
                return;
            }
            if( index < length )
            {
                maskItemList.setSelectedIndex( index );
            }
        }
        else if( addButton == e.getSource() )
        {
            if( selectedLocation == null )
            {
                return;
            }
            String title = Settings.getLanguage("mask_creator.select.mask.title", "Select mask");
            // The user picks a mask file with the extensions MaskParameters offers. It is copied
            // into the location's user mask directory, and a null result means nothing was added.
            String configFilename = FileSelection.selectReadFile(title, null, null, MaskParameters.EXTENSIONS, MaskParameters.DESCRIPTIONS );
            if( configFilename == null )
            {
                return;
            }
            String locationName = selectedLocation.getExtensionName();
            File filename = MaskParameters.addNewImageMaskToUserDirectory( locationName, configFilename, null );
            if( filename == null )
            {
                return;
            }
            // Notifies other mask listeners for this location before this panel refills its own
            // combo.
            MaskParameters.fireMaskListeners( locationName );

            fillMaskImages();
            // Selects the new entry with events suppressed, so the button states are updated
            // explicitly next.
            selectMaskImage( filename );

            updateButtonStates();
        }
        else if( createButton == e.getSource() )
        {
            // Set busy cursor
            CursorManager.setBusyCursor();

            // Turns the draft's mask file into an image mask named from maskNameField. On success
            // the combo is refilled and the new mask selected, the same way as Add.
            if( (selectedLocation != null) && (selectedMaskItem != null) )
            {
                String locationName = selectedLocation.getExtensionName();
                File maskFile = selectedMaskItem.getMaskFile();
                String imageName = maskNameField.getText();

                File filename = MaskParameters.createImageMaskFile( locationName, maskFile, imageName, MASK_CREATOR_DIALOG_TITLE );
                if( filename != null )
                {
                    MaskParameters.fireMaskListeners( locationName );

                    fillMaskImages();
                    selectMaskImage( filename );

                    updateButtonStates();

                    File File = filename.getParentFile();
                }
            }

            // Clear busy cursor
            CursorManager.clearBusyCursor();
        }
        else if( removeButton == e.getSource() )
        {
            // Removes the selected image mask only if it is outside the program directory, the
            // location has a user mask directory and the file still exists; any other case returns
            // silently. A failed delete is thrown and caught below, so it is logged like the other
            // errors.
            try
            {
                if( selectedLocation == null )
                {
                    return;
                }
                ImageMaskObject imageMask = getSelectedMaskImage();
                if( imageMask == null )
                {
                    return;
                }
                if( imageMask.inProgramDirectory() == true )
                {
                    return;
                }
                String locationName = selectedLocation.getExtensionName();
                File File = MaskParameters.getUserMaskDirectoryWithExtensionName( locationName );
                if( File == null )
                {
                    return;
                }
                File imageMaskFile = imageMask.getImageMaskFile();
                if( imageMaskFile.exists() == false )
                {
                    return;
                }
                boolean deleted = MaskParameters.deleteImageMaskFile( imageMaskFile );
                if( deleted == false )
                {
                    throw new RuntimeException("ControlPanel : Unable to delete image-mask file '" + imageMaskFile.getPath() + "'");
                }
                MaskParameters.fireMaskListeners( locationName );

                fillMaskImages();
                updateButtonStates();
            }
            catch( Exception ee )
            {
                Message.printError("ControlPanel", ee, "Error while remove image-mask file");
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Override ItemListener

    @Override
    public final void itemStateChanged(ItemEvent e)
    {
        // Item events are ignored while models are rebuilt in code.
        if( ignoreEvents == true )
        {
            return;
        }

        // No getStateChange check is made: the block reads the combo's current selection, so the
        // deselect and select events of one change both end up with the new selection.
        if( locationComboBox == e.getSource() )
        {
            ItemHolder selected = (ItemHolder)locationComboBox.getSelectedItem();
            // The placeholder wraps null, which maps to no location.
            selectedLocation = ( selected == null ) ? null : ( selected.getObject() == null ) ? null : (MaskLocation)selected.getObject();
            fillMaskItems( searchField.getText() );

            // Refresh image directory
            fillImageDirectories();

            // Fill possible 'copy to' locations
            try
            {
                // Create combobox model
                DefaultComboBoxModel model = new DefaultComboBoxModel();

                if( selectedLocation != null )
                {
                    String activeLocationName = selectedLocation.getDisplayName();

                    ArrayList<MaskLocation> locations = extension.getMaskLocations();
                    int length = locations.size();
                    for( int i = 0; i < length; i++ )
                    {
                        MaskLocation location = locations.get( i );
                        String locationName = location.getDisplayName();
                        // Targets are matched by display name. For example, with locations A, B
                        // and C and B selected, the copy-to list is [A, C].
                        if( activeLocationName.equals(locationName) == false )
                        {
                            ItemHolder holder = new ItemHolder(location, locationName);
                            model.addElement(holder);
                        }
                    }
                }
                // Note : After refresh the 'copyToLocationComboBox' components, you have to refresh the 'copyToButton'
                copyToLocationComboBox.setModel(model);
            }
            catch( Exception ee )
            {
                Message.printError("ControlPanel", ee, "Error while fill copy-to mask locations.");
            }

            // Set available mask-images
            fillMaskImages();
            // The new draft list has no selection, so the draft is reset before the dependent
            // fields, the preview and the mask combo are refreshed. Button states come last
            // because they read all of these.
            selectedMaskItem = null;
            updateDraftFields();
            showMaskPreview();
            updateMaskNameField();
            selectCurrentMask();
            updateButtonStates();
        }
        else if( maskComboBox == e.getSource() )
        {
            // Only the Remove button depends on this selection.
            updateButtonStates();
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Override ListSelectionListener

    @Override
    public final void valueChanged(ListSelectionEvent e)
    {
        // Selection events are ignored while the list model is replaced or reselected in code.
        if( ignoreEvents == true )
        {
            return;
        }

        if( maskItemList == e.getSource() )
        {
            ItemHolder selected = (ItemHolder)maskItemList.getSelectedValue();
            // Reads the current selection whatever kind of event arrived, so a cleared selection
            // maps to a null draft.
            selectedMaskItem = ( selected == null ) ? null : ( selected.getObject() == null ) ? null : (MaskItem)selected.getObject();
            updateDraftFields();
            showMaskPreview();
            updateMaskNameField();
            selectCurrentMask();
            updateButtonStates();
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Override KeyListener

    @Override
    public final void keyPressed(KeyEvent ev)
    {
        // Do nothing
    }

    /**
     * Does nothing without a location and draft, or when the name is unchanged. A name already
     * used in the location is refused with a logged error. After a successful rename the list is
     * refreshed and the renamed draft reselected.
     */
    public final void renameMask( String name )
    {
        if( selectedLocation == null )
        {
            return;
        }
        if( selectedMaskItem == null )
        {
            return;
        }
        String activeName = selectedMaskItem.getShortName();

        if( name.equals( activeName ) == true )
        {
            return;
        }

        Message.print("ControlPanel", "Change name from '" + activeName + "' to name '" + name + "'" );

        boolean exists = MaskManager.existingMaskItemName( selectedLocation, name );
        if( exists == true )
        {
            Message.printError("ControlPanel", "Existing mask item name!");
            return;
        }

        File maskFile = selectedMaskItem.getMaskFile();

        boolean success = MaskManager.changeMaskName( maskFile, name );
        if( success == false )
        {
            Message.printError( "ControlPanel", "Can't rename mask file!");
            return;
        }

        // Activate new mask name
        String displayName = name;
        refreshComponents( displayName );
    }

    /**
     * Search filtering runs on every key release, arrow keys included. Each run clears the draft
     * selection and everything that depends on it. The draft-name field reacts only to Enter.
     */
    @Override
    public final void keyReleased(KeyEvent ev)
    {
        if( ignoreEvents == true )
        {
            return;
        }
        if( ev.getSource() == searchField )
        {
            fillMaskItems( searchField.getText() );
            selectedMaskItem = null;
            updateDraftFields();
            showMaskPreview();
            updateMaskNameField();
            selectCurrentMask();
            updateButtonStates();
        }
        else if( ev.getSource() == draftNameField )
        {
            // Enter produces the key char '\n', so every other key is ignored here.
            if( ev.getKeyChar() != '\n' )
            {
                return;
            }
            String txt = draftNameField.getText();
            // A name that is only whitespace is ignored; any other text is passed on untrimmed.
            if( txt.trim().length() == 0 )
            {
                return;
            }
            renameMask( txt );
        }
    }

    /**
     * Unused KeyListener callback; search and rename are handled in keyReleased.
     */
    @Override
    public final void keyTyped(KeyEvent ev)
    {
        // Do nothing
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Override IProjectListener

    public final void changedProject( IPanoramaViewer viewer )
    {
        // Update image directories of changed location
        fillImageDirectories();
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Layout

    private void setSideBarComponents() {
        // Rebuilds the sections from scratch, leaving out the locations section when
        // extension.oneMaskLocation() is true, since there is nothing to choose then.
        this.sideBarPanel.removeAll();
        if (!this.extension.oneMaskLocation())
            this.sideBarPanel.add(this.locationsSection, VerticalLayout.place(0, true));

        this.sideBarPanel.add(this.draftsSection, VerticalLayout.place(2, true));
        this.sideBarPanel.add(this.previewSection, VerticalLayout.place(2, true));
        this.sideBarPanel.add(this.maskSection, VerticalLayout.place(2, true));

        this.sideBarPanel.revalidate();
        this.sideBarPanel.repaint();
    }

    /**
     * Cameras go at the top and draft buttons in the center. The copy-to row is added only when
     * extension.oneMaskLocation() is false, because otherwise there is no target.
     */
    private void setContentComponents() {
        this.contentPanel.removeAll();
        this.contentPanel.add(this.imageDirectoryPanel, BorderLayout.NORTH);
        this.contentPanel.add(this.maskButtonsPanel, BorderLayout.CENTER);

        if (!this.extension.oneMaskLocation())
            this.contentPanel.add(this.copyToPanel, BorderLayout.SOUTH);

        this.contentPanel.revalidate();
        this.contentPanel.repaint();
    }
}
