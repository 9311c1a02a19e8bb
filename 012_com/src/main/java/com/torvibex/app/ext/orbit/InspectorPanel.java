package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.orbit.publics.MapObject;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorOptions;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * This class represents the UI wrapping around the inspector panel.
 *
 */
public class InspectorPanel
        implements
        EventManager.Listener,
        ObjectListListener,
        ToolAction.Listener,
        ActionListener {

    /**
     * The ClientManager.
     */
    private ClientManager clientManager;
    /**
     * The ObjectInspector.
     */
    private ObjectInspector objectInspector;
    /**
     * An array of MapObjects.
     */
    private MapObject[] mapObjects;
    /**
     * Radiobutton used to specify if the object are selected by a tool or by
     * the application.
     */
    private JRadioButton userSelectionButton, applicationSelectionButton;
    /**
     * Checkbox used to specify if the objects must be subject to highlighting.
     */
    private JCheckBox highlightCheckBox;
    /**
     * Button used to deselect the active object.
     */
    private JButton deselectButton;
    /**
     * ToggleButton used to change between the PreviewComponent and the
     * AttributeComponent.
     */
    private JToggleButton previewButton;
    /**
     * Information label displaying the dataset of the active object.
     */
    private JLabel infoLabel;
    /**
     * JPanel containing the functionality of the top part of the layout.
     */
    private JPanel toolPanel;
    /**
     * The preview component.
     */
    private JComponent previewComponent;
    /**
     * The attribute panel.
     */
    private JComponent attributePanel;
    /**
     * SplitPane containing the preview component and attribute panel.
     */
    private JSplitPane splitPane;
    /**
     * The main panel containing the tool panel and either the split pane or
     * attribute panel.
     */
    private JPanel mainPanel;
    /**
     * Boolean used to avoid endless loops when a property of a component is
     * changed due to a different property change.
     */
    private boolean updating;
    /**
     * Boolean indicating of the preview component must be displayed in the UI.
     */
    private boolean showPreview;
    /**
     * Indicates if the name of the attribute must be shown.
     */
    private boolean showAttributeName;
    /**
     * Indicates if the username of the attribute must be shown.
     */
    private boolean showAttributeUsername;
    /**
     * Indicates if the type of the attribute must be shown.
     */
    private boolean showAttributeType;
    /**
     * ToolAction performing the focusing action.
     */
    private ToolAction focusAction;
    /**
     * ToolAction performing the clearing action.
     */
    private ToolAction clearAction;
    /**
     * The button used to clear the objects.
     */
    private JButton clearButton;

    //**************************************************************************
    //Constructor
    //**************************************************************************
    /**
     * Creates a new InspectorPanel.
     *
     * @param clientManager The ClientManager.
     */
    public InspectorPanel( ClientManager clientManager ) {

        //Remember the client manager
        this.clientManager = clientManager;

        //Listen to the event manager
        EventManager.addListener( this );

        //Actions
        focusAction      = ToolActionFactory.create( "", "function.focus", this );
        // Both actions report back to this panel through actionPerformed(ToolAction).
        clearAction      = ToolActionFactory.create( "", "function.select.clear", this );

        //Create the ObjectInspector
        objectInspector = new ObjectInspector( this.clientManager.getDesktop().getSelectedObjectList(),
                this.clientManager.getClient().getApplication() );
        objectInspector.getOptions().setEditingAllowed( true );

        //Create the radiobuttons to swap between active objects
        userSelectionButton = OrbitComponents.createRadioButton( Settings.getLanguage( "orbit.inspectorpanel.userselection.label", "informatie lijst" ), true );
        userSelectionButton.setBorder( new EmptyBorder( 0, 10, 0, 0 ) );
        userSelectionButton.addActionListener( this );

        applicationSelectionButton = OrbitComponents.createRadioButton( Settings.getLanguage( "orbit.inspectorpanel.applicationselection.label", "zoek resultaat" ) );
        applicationSelectionButton.setBorder( new EmptyBorder( 0, 10, 0, 0 ) );
        applicationSelectionButton.addActionListener( this );

        //Create a button group to ensure only one selection is active
        ButtonGroup bg = new ButtonGroup();
        // In the group exactly one of the two lists is shown at a time. Every other handler reads
        // the selection state of these buttons to choose between the query list and the selected
        // list.
        bg.add( userSelectionButton );
        bg.add( applicationSelectionButton );

        //Create the highlight checkbox
        highlightCheckBox = OrbitComponents.createCheckBox( Settings.getLanguage( "orbit.inspectorpanel.highlight", "zichtbaar" ), true );
        highlightCheckBox.setBorder( new EmptyBorder( 0, 10, 0, 0 ) );
        // The action command is set, but actionPerformed dispatches on the event source.
        highlightCheckBox.setActionCommand( "orbit.inspectorpanel.highlight" );
        highlightCheckBox.addActionListener( this );

        //Create the preview toggle button
        ImageIcon imageIcon = Resources.getImageIcon( Settings.getLanguage( "orbit.action.inspector.preview.icon", "oi_object.gif" ) );
        // A missing icon falls back to a text label, so the button is always created.
        if ( imageIcon == null ) {
            previewButton = OrbitComponents.createToggleButton( "Preview" );
        }
        else {
            previewButton = OrbitComponents.createToggleButton( imageIcon );
        }
        previewButton.addActionListener( this );

        //Create the deselect button
        imageIcon = Resources.getImageIcon( Settings.getLanguage( "orbit.action.clearobject.icon", "oi_select_delete.gif" ) );
        if ( imageIcon == null ) {
            deselectButton = OrbitComponents.createButton( "Deselect One" );
        }
        else {
            deselectButton = OrbitComponents.createButton( imageIcon );
        }
        deselectButton.addActionListener( this );
        deselectButton.setToolTipText( Settings.getLanguage( "orbit.inspectorpanel.deselect", "deselecteer het object" ) );
        
        //Button bar
        OToolBar buttonBar = OrbitComponents.createToolBar();        
        buttonBar.add( userSelectionButton );
        buttonBar.add( applicationSelectionButton );
        buttonBar.add( highlightCheckBox );
        buttonBar.add( focusAction.createButton() );
        buttonBar.add( previewButton );      
        // The button is kept in a field so that updateClearIcon can swap its icon when the shown
        // list changes.
        clearButton = clearAction.createButton();
        buttonBar.add( clearButton );                
        buttonBar.add( deselectButton );              
        
        //Create the navigation, infopanel and information
        JComponent navigation = objectInspector.getObjectListViewer().getNavigation().getComponent();
        navigation.setAlignmentY( 0.5f );
        navigation.setAlignmentX( 0.5f );

        JPanel infoPanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.LEFT, 10, 0 ) );
        infoLabel = new JLabel();
        infoPanel.add( infoLabel );

        JPanel navigationAndInfoPanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        navigationAndInfoPanel.add( navigation );
        navigationAndInfoPanel.add( infoPanel );

        //Combine the buttons and the navigation
        toolPanel = OrbitComponents.createPanel( new VerticalLayout( 2, 0.0f ) );
        toolPanel.add( buttonBar );
        toolPanel.add( navigationAndInfoPanel );

        //Create the preview component
        previewComponent = objectInspector.getObjectViewer().getPreviewComponent();

        //Create the attribute panel and corresponding buttonbars
        attributePanel = OrbitComponents.createPanel( new BorderLayout() );

        //The buttonbars and attribute component in 1 panel
        JPanel tempButtonPanel = OrbitComponents.createPanel( new HorizontalLayout( 5, 0.5f ) );
        tempButtonPanel.add( objectInspector.getObjectViewer().getAttributeComponent().getModelFunctionsPanel() );
        tempButtonPanel.add( objectInspector.getObjectViewer().getAttributeComponent().getTableSelectionPanel() );
        tempButtonPanel.add( objectInspector.getObjectViewer().getAttributeComponent().getObjectFunctionsPanel(),
                HorizontalLayout.place( 5, true, true ) );
        tempButtonPanel.add( objectInspector.getObjectViewer().getAttributeComponent().getObjectOptionsFunctionsPanel(),
                HorizontalLayout.place( 5, true, true ) );

        attributePanel.add( tempButtonPanel, BorderLayout.NORTH );
        attributePanel.add( objectInspector.getObjectViewer().getAttributeComponent().getComponent(), BorderLayout.CENTER );

        //Create the split pane
        splitPane = OrbitComponents.createSplitPane( JSplitPane.HORIZONTAL_SPLIT, true, previewComponent, attributePanel );
        // The divider starts 200 pixels from the left. A resize weight of 0.4 gives the preview
        // side 40% of any extra width, for example 40 of 100 added pixels.
        splitPane.setDividerLocation( 200 );
        splitPane.setResizeWeight( 0.4 );

        //Combine the buttons and the content
        mainPanel = OrbitComponents.createPanel( new BorderLayout( 0, 2 ) );
        mainPanel.add( toolPanel, BorderLayout.NORTH );        
        // The split pane is added first. updateLayout then either keeps it or puts the attribute
        // panel in its place, according to the configured preview setting.
        mainPanel.add( splitPane, BorderLayout.CENTER );        

        //Initialise the state
        OrbitClientProperties configuratie = this.clientManager.getClient().getConfiguratie();
        showPreview = configuratie.getShowObjectPreview();
        showAttributeName = configuratie.getShowAttributeName();
        showAttributeUsername = configuratie.getShowAttributeUsername();
        showAttributeType = configuratie.getShowAttributeType();

        //Initialise the inspector
        ObjectInspectorOptions options = objectInspector.getOptions();
        options.setTypeColVisible( showAttributeType );
        options.setNameColVisible( showAttributeName );
        options.setUserNameColVisible( showAttributeUsername );
        // The columns are reapplied after the visibility options are set, so that the table
        // reflects them.
        objectInspector.getObjectViewer().getAttributeComponent().showColumns();

        //Update the layout
        updateLayout();

        //Select the user object panel
        userSelectionButton.doClick();

        //Listen to the list of the ClientManager
        this.clientManager.getQueryObjectList().addListener( this );
        // List listeners are registered last, so change callbacks only reach a fully built panel.
        this.clientManager.getSelectedObjectList().addListener( this );
    }

    //**************************************************************************
    //Private methods
    //**************************************************************************
    /**
     * Update the UI to the current settings.
     */
    private void updateLayout() {

        //Update the preview button
        updating = true;
        // While the flag is set, actionPerformed ignores any event raised by syncing the button.
        previewButton.setSelected( showPreview );
        updating = false;

        //Update the view
        if ( showPreview ) {
            // A Swing component has a single parent. The attribute panel is detached from the main
            // panel before it goes into the split pane. In the else branch, adding it to the main
            // panel takes it out of the split pane.
            mainPanel.remove( attributePanel );
            splitPane.setRightComponent( attributePanel );
            mainPanel.add( splitPane, BorderLayout.CENTER );
        }
        else {
            mainPanel.remove( splitPane );
            mainPanel.add( attributePanel, BorderLayout.CENTER );
        }

        //Revalidate the UI
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * Get the component.
     *
     * @return component The component.
     */
    public JComponent getComponent() {

        return mainPanel;
    }

    /**
     * Show the objects.
     *
     * @param objects The objects.
     */
    private void showObjects( MapObject[] objects ) {

        //Remember the array
        mapObjects = objects;

        //Select the application selection
        applicationSelectionButton.doClick();

        //Make the objects visible
        if ( !highlightCheckBox.isSelected() ) {
            // Highlighting is forced on so that the objects just shown are visible. The flag keeps
            // the handler from acting on this change.
            updating = true;
            highlightCheckBox.setSelected( true );
            clientManager.setShowQueryObjects( true );
            updating = false;
        }

        //Show the objects
        try {
            CursorManager.setBusyCursor();
            clientManager.displayObjects( mapObjects );
        }
        catch ( Exception e ) {
            Message.printError( "InspectorPanel", e, "Error while displaying objects" );
        }
        finally {
            // The busy cursor is always cleared. Display errors are logged and not rethrown.
            CursorManager.clearBusyCursor();
        }
    }

    @Override
    public void processEvent( String name, int eventId, Object[] arguments )
            throws
            Exception {

        try {

            //Handle the event
            switch ( eventId ) {

                // This event needs at least one argument. A single null argument is ignored. With
                // several arguments each is cast to MapObject and nulls are passed through. An
                // argument of another type throws, and the outer catch logs it.
                case 151812:
                    if ( arguments == null || arguments.length == 0 ) {
                        Message.printError( "InspectorPanel", "Wrong number of parameters in 'SELECTED_QUERY_OBJECT' event." );
                        return;
                    }
                    if ( arguments.length == 1 ) {

                        //Get the object
                        MapObject mapObject = ( MapObject ) arguments[ 0 ];

                        //Show the object
                        if ( mapObject != null ) {
                            showObjects( new MapObject[]{mapObject} );
                        }
                    }
                    else {

                        //Get each map object and append it to a list
                        MapObject[] activeMapObjects = new MapObject[ arguments.length ];
                        for ( int index = 0; index < arguments.length; index++ ) {
                            activeMapObjects[ index ] = ( MapObject ) arguments[ index ];
                        }

                        //Show the objects
                        showObjects( activeMapObjects );
                    }
                    break;

                // This event centres the view on the active object. Returning early, with no
                // active object, no spatial object or no centre, skips the render below, while an
                // exception still reaches it.
                case 151809:

                    //Get the object
                    ObjectWrapper objectWrapper = objectInspector.getObjectList().getActiveObject();
                    if ( objectWrapper == null ) {
                        return;
                    }

                    //Show the selected object at the center of the screen
                    try {
                        CursorManager.setBusyCursor();

                        //Get the view definition of the viewport
                        ViewDefinition viewDefinition = clientManager.getViewport().getViewDefinition();

                        //Get the coordinatetransform
                        CoordinateTransform coordinateTransform = ViewTransform.create(
                                objectWrapper.getDataSet().getDataSetDescription().getCRS(),
                                viewDefinition.getCRS() );

                        //Transform the object to the view
                        SpatialInformationObject siObject = objectWrapper.getObject();
                        // The object is transformed from the dataset CRS into the view CRS, so its
                        // bounds are in view coordinates.
                        siObject = ViewTransform.dataSetToViewObject( siObject, coordinateTransform, null );

                        //Get the spatialobject
                        SpatialObject object = siObject.getSpatialObject();
                        if ( object == null ) {
                            return;
                        }

                        //Get the bounds of the object
                        SpatialBounds bounds = object.getBounds();
                        Coord2dDouble min = bounds.getMin2D(), max = bounds.getMax2D();
                        Coord2dDouble[] corners = new Coord2dDouble[]{min, max};

                        //Compute the center of the object
                        Coord2dDouble coordinate = ObjectFinder.computeCenter( corners );
                        if ( coordinate == null ) {
                            return;
                        }

                        //Compute the scale
                        double scale = ObjectFinder.computeScale( corners );

                        //Set the center of the viewport
                        viewDefinition.setBoundsSystemArea( SpatialBounds.fromCoordinate( coordinate, 0, 0, 0 ) );

                        //Set the scale of the screen
                        viewDefinition.setScale( scale );

                        //Show the object
                        clientManager.getViewport().setViewDefinition( viewDefinition );
                    }
                    catch ( Exception e ) {
                        Message.printError( "InspectorPanel", e, "Error while showing selected object" );
                    }
                    finally {
                        CursorManager.clearBusyCursor();
                    }

                    //Render the viewport
                    clientManager.getViewportComponent().render();
                    break;

                case 151810:

                    //Select the user panel, or rerender when its objects are highlighted
                    if ( !userSelectionButton.isSelected() ) {
                        // The click renders through actionPerformed, so the break avoids a second
                        // render.
                        userSelectionButton.doClick();
                        break;
                    }
                    if ( highlightCheckBox.isSelected() ) {
                        clientManager.renderViewport();
                    }
                    break;

                case 151819:
                    
                    //Select the application panel
                    if ( !applicationSelectionButton.isSelected() ) {
                        // The application list is selected first, so that the toggle below applies
                        // to the query list.
                        applicationSelectionButton.doClick();
                    }                 
                    
                    //Toggle the checkbox
                    highlightCheckBox.doClick();
                    break;

                default:
                    break;
            }
        }
        catch ( Exception e ) {
            // Every failure is logged here, so nothing propagates despite the throws clause.
            Message.printError( "InspectorPanel", e, "Error while processing event" );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {

        //Ignore if we are updating
        if ( updating ) {
            // Events raised while the code itself sets component state are ignored, so that
            // handlers do not trigger each other.
            return;
        }

        //Check if the userselection button is selected
        if ( e.getSource() == userSelectionButton ) {

            //Set the ObjectList
            objectInspector.setObjectList( clientManager.getDesktop().getSelectedObjectList() );
            
            //Update the clear icon
            updateClearIcon( true );

            //Update the highlight button
            updating = true;
            // The checkbox mirrors the visibility of the list just shown, without writing it back.
            highlightCheckBox.setSelected( clientManager.getDesktop().getSelectedObjectList().isVisible() );
            updating = false;

            //Render the viewport
            clientManager.renderViewport();
        }

        //Check if the applicationselection button is selected
        else if ( e.getSource() == applicationSelectionButton ) {

            //Set the ObjectList
            objectInspector.setObjectList( clientManager.getDesktop().getQueryObjectList() );
            
            //Update the clear icon
            updateClearIcon( false );
            
            //Update the highlight button
            updating = true;
            highlightCheckBox.setSelected( clientManager.getDesktop().getQueryObjectList().isVisible() );
            updating = false;

            //Render the viewport
            clientManager.renderViewport();
        }

        //Check if the show object button is pressed
        else if ( e.getSource() == highlightCheckBox ) {

            //Check the highlight state of this mode
            if ( applicationSelectionButton.isSelected() ) {
                // The checkbox writes visibility only to the list currently shown.
                boolean selected = highlightCheckBox.isSelected();
                clientManager.getDesktop().getQueryObjectList().setVisible( selected );
            }
            else {
                boolean selected = highlightCheckBox.isSelected();
                clientManager.getDesktop().getSelectedObjectList().setVisible( selected );
            }

            //Render the viewport
            clientManager.renderViewport();
        }

        //Check if the deselect button is pressed
        else if ( e.getSource() == deselectButton ) {

            //Get the list
            ObjectList list;
            // Only the active object of the shown list is removed; the rest of the list stays.
            if ( userSelectionButton.isSelected() ) {
                list = clientManager.getSelectedObjectList();
            }
            else {
                list = clientManager.getQueryObjectList();
            }

            //Get the active object        
            ObjectWrapper objectWrapper = list.getActiveObject();
            if ( objectWrapper == null ) {
                return;
            }

            //Remove the object from the list and rerender
            list.remove( new ObjectWrapper[]{objectWrapper} );
            clientManager.renderViewport();
        }

        //Check if the preview button is pressed
        else if ( e.getSource() == previewButton ) {
            showPreview = previewButton.isSelected();
            updateLayout();
        }
    }

    /**
     * Content changes need no action here; only changes to the active object update the label.
     */
    @Override
    public void changedObjects( ObjectList list ) {
        }

    @Override
    public void changedActiveObject( ObjectList list ) {

        //Get the active object in the list
        ObjectWrapper objectWrapper = list.getActiveObject();

        //If no active object
        if ( objectWrapper == null ) {
            // With no active object the label is cleared.
            infoLabel.setText( "" );
            return;
        }

        //Set the name
        I_DataSetHolder dataSetHolder = clientManager.findDataSet( objectWrapper.getDataSet().getDataSetName() );

        try {

            //Update the dataset
            if ( dataSetHolder != null ) {
                // The label is only set when a holder exists for the dataset name. Otherwise, or
                // when reading the description fails, it keeps its previous text.
                infoLabel.setText( "object uit : " + objectWrapper.getDataSet().getDataSetDescription().getUserName() );
            }
        }
        catch ( Exception e ) {            
        }
    }

    public void refreshedObjects( ObjectList list ) {
    }
    
    /**
     * Update the clear icon.
     * 
     * @param selectionList <tt>true</tt> for the selection list; <tt>false</tt> for the query list.
     */
    private void updateClearIcon( boolean selectionList ) {
        
        Image image;
        if ( selectionList ) {
            // When the image cannot be loaded the button keeps its current icon.
            if ( ( image = Resources.getImage( Settings.getLanguage( "function.select.clear.icon", "action_deselect.png" ) ) ) == null ) {
                return;
            }
            else {
                clearButton.setIcon( new ImageIcon( image ) );
            }
        }
        else {
            if ( ( image = Resources.getImage( Settings.getLanguage( "orbit.action.clearobjectsquery.icon", "action_deselect_query.png" ) ) ) == null ) {
                return;
            }
            else {
                clearButton.setIcon( new ImageIcon( image ) );
            }
        }
    }

    @Override
    public void actionPerformed( ToolAction action ) {   
        
        //Get the object list
        ObjectList objectList;
        // Clear empties only the list currently shown, resets the label and renders.
        if ( action == clearAction ) {
            if ( applicationSelectionButton.isSelected() ) {
                objectList = clientManager.getDesktop().getQueryObjectList();
            }
            else {
                objectList = clientManager.getDesktop().getSelectedObjectList();
            }
            objectList.clear();            
            infoLabel.setText("");
            clientManager.renderViewport();     
            return;
        }
        // Focus pans to the active object of the shown list. No render is requested here.
        if ( action == focusAction ) {
            if ( applicationSelectionButton.isSelected() ) {
                objectList = clientManager.getDesktop().getQueryObjectList();
                objectList.panToActive();
            }
            else {
                objectList = clientManager.getDesktop().getSelectedObjectList();
                objectList.panToActive();
            }           
        }       
    }
}
