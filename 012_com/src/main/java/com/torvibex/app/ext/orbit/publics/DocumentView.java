/*
 * Opens a named document in one of three ways, chosen by the type code fixed at construction.
 * Plain documents go to the platform document opener after their meta path placeholders are
 * resolved. Non-georeferenced datasets open in their own scan viewer window. Georeferenced
 * datasets are added as a visible layer through the client manager. show, hide and isVisible all
 * branch on the same type and share the viewer and dataSetHolder fields, which show fills and hide
 * clears. The constructor is package-private, so views are created inside this package, as the
 * view manager does.
 */
package com.torvibex.app.ext.orbit.publics;

import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.tool.scanviewer.ScanViewer;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Document descriptions can be opened by Orbit if they are clicked on.
 */
public final class DocumentView {

    /** Invalid document */
    public static final int TYPE_NO_DATASET = 0;

    /** Document describes a not georeferenced dataset */
    public static final int TYPE_NOT_GEOREFERENCED = 1;

    /** Document describes a layer */
    public static final int TYPE_GEOREFERENCED = 2;



    /**
     * Gives access to the client manager, which creates the scan viewer and adds and removes
     * datasets; release clears it.
     */
    private I_OrbitModuleClient client;

    private String userName;

    /**
     * Holds one of the three TYPE_ constants. For any other value, isVisible throws, hide does
     * nothing and show ends in the error dialog.
     */
    private int type;
    public String getDocumentName() {
        return documentName;
    }
    
    /**
     * Holds either a file path that may contain meta placeholders or a dataset name, depending on
     * type.
     */
    private String documentName;

    /**
     * When null, datasets are opened by name only; otherwise the location overloads also receive
     * owner, source and target.
     */
    private DataSetLocation location;

    private String locationOwner;

    private String locationSource;

    private String locationTarget;

    private String documentId;

    private Object cargo;

    /**
     * Set by show only for non-georeferenced datasets and cleared by hide.
     */
    private ScanViewer viewer;

    /**
     * Set by show only for georeferenced datasets and cleared by hide.
     */
    private I_DataSetHolder dataSetHolder;


    
    
    /**
     * Stores the arguments without checking them; a wrong type is only detected later, by
     * isVisible.
     */
    DocumentView( I_OrbitModuleClient client , String userName , int type , String documentName , DataSetLocation location , String locationOwner , String locationSource , String locationTarget , String documentId , Object cargo ) {

        this.client = client;
        this.userName = userName;
        this.type = type;
        this.documentName = documentName;
        this.location = location;
        this.locationOwner = locationOwner;
        this.locationSource = locationSource;
        this.locationTarget = locationTarget;
        this.documentId = documentId;
        this.cargo = cargo;

    }
    
    /**
     * Hides the view while client is still set, because removing a georeferenced dataset goes
     * through the client's manager.
     */
    final void release() {

        hide();

        client = null;

        userName = null;
        documentName = null;
        location = null;
        locationOwner = null;
        locationSource = null;
        documentId = null;
        cargo = null;

    }
    

    
    /**
     * Returns the object used to identify the document in the user interface.
     *
     * @return Cargo object of the document.
     */
    public final Object getCargo() {
        return cargo;
    }

    /**
     * Checks if document is visible
     *
     * @return <code>true</code>: Visible;
     *         <code>false</code>: Not visible.
     */
    public final boolean isVisible() {

        // Plain documents are not tracked after opening, so they never report as visible.
        if ( type == TYPE_NO_DATASET ) {

            return false;

        }
        else if ( type == TYPE_GEOREFERENCED ) {

            // A holder closed elsewhere counts as hidden even though the field is still set.
            if ( dataSetHolder == null  ||  dataSetHolder.isClosed() )
                return false;

            return true;

        }
        else if ( type == TYPE_NOT_GEOREFERENCED ) {

            if ( viewer == null  ||  viewer.hasExited() )
                return false;

            return true;

        }

        // Reached only for a type outside the three constants.
        throw new RuntimeException( "DocumentView : Invalid document type " + type );
        
    }

    /**
     * Shows document.
     */
    public final void show() {

        // The branches and the failure paths below clear this cursor again.
        CursorManager.setBusyCursor();

        // Starts false, so an exception or a false open result leads to the error dialog.
        boolean success = false;

        try {

            if ( type == TYPE_NO_DATASET ) {

                String documentFilename = documentName;

                // The SYSTEMPATH placeholder is replaced first with the canonical form of its
                // mapped directory; the remaining placeholders are replaced next. getCanonicalPath
                // may throw an IOException, which lands in the catch below.
                documentFilename = Settings.replaceMetaMapping( documentFilename , "<SYSTEMPATH>" , new File( Settings.getMetaMapping( "<SYSTEMPATH>" ) ).getCanonicalPath() );

                documentFilename = Settings.replaceMetaMappings( documentFilename );

                Message.print( "DocumentView" , "Showing document '" + documentFilename + "'" );

                success = Document.openDocument( documentFilename );

                CursorManager.clearBusyCursor();

            }
            else if ( type == TYPE_NOT_GEOREFERENCED ) {

                Message.print( "DocumentView" , "Showing dataset '" + documentName + "'" );

                // A viewer still open from an earlier show is exited before it is replaced.
                hide();

                // The viewer title combines the user name and the document name, separated by " :
                // ".
                viewer = new ScanViewer( client.getClientManager().getOrbitClient() , userName + " : " + documentName );

                if ( location == null )
                    success = viewer.openDataSet( documentName );
                else
                    success = viewer.openDataSet( documentName ,location , locationOwner , locationSource , locationTarget );

                // The frame is shown only after a successful open.
                if ( success )
                    viewer.getFrame().setVisible( true );

                CursorManager.clearBusyCursor();

            }
            else if ( type == TYPE_GEOREFERENCED ) {

                // The event is fired only when an identifier is known, and before the dataset is
                // added.
                if ( documentId != null )
                    EventManager.fireEvent( "DocumentView" , 151803 , new Object [ ] { documentId } );

                if ( location == null ) {

                    Message.print( "DocumentView" , "Adding local dataset '" + documentName + "'" );

                    Legend legend = null;

                    // Looks for a legend file with the olg extension next to the dataset.
                    String fileName = Files.replaceExtension( documentName , "olg" );

                    if ( (new File( fileName )).exists() ) {

                        Message.print( "DocumentView" , "Readling legend dataset '" + fileName + "'" );

                        try {

                            legend = LegendStore.readLegend( fileName );

                        }
                        catch ( Exception error ) {

                            // A legend that fails to read is only logged; the dataset is still
                            // added, without it.
                            Message.printError( "DocumentView" , error , "Error while reading legend '" + fileName + "'" );

                        }
                        
                    }

                    dataSetHolder = client.getClientManager().addDataSet( documentName , userName , true );

                    // The legend can only be applied after addDataSet has returned the holder.
                    if ( legend != null )
                        dataSetHolder.getDataSet().setLegend( legend );

                }
                else {

                    Message.print( "DocumentView" , "Adding dataset '" + documentName + "' from location '" + location + "'" );
                    
                    DataSetDescription description = new DataSetDescription( documentName );

                    description.setUserName( userName );

                    // All three permission flags are false.
                    DataSetPermissions permissions = new DataSetPermissions( false , false , false );

                    dataSetHolder = client.getClientManager().addDataSet( description , location , locationOwner , locationSource , locationTarget , permissions , true );

                }

                // Reached only when adding did not throw, so success here means the layer was
                // added.
                dataSetHolder.setVisible( true );
                
                success = true;

            }

        }
        catch ( Exception error ) {

            // Exceptions are logged rather than rethrown; success stays false, so the dialog below
            // still appears.
            CursorManager.clearBusyCursor();

            Message.printError( "DocumentView" , error , "Error while showing document '" + documentName + "'" );

        }

        if ( ! success ) {

            CursorManager.clearBusyCursor();

            // Title and message come from the language settings, with English defaults.
            String title = Settings.getLanguage( "orbit.showdocument.error.title" , "Show Document" );
            String message = Settings.getLanguage( "orbit.showdocument.error.ioerror" , "The document could not be opened" );

            MessageDialog.showErrorDialog( null , message , title );

        }

    }

    /**
     * Hides document.
     */
    public final void hide() {
        
        // Plain documents are not hidden, so hide has no effect on them.
        if ( type == TYPE_NO_DATASET ) {

            // Plain documents are not hidden.

        }
        else if ( type == TYPE_NOT_GEOREFERENCED ) {

            // Does nothing when no viewer exists or the user already closed it.
            if ( viewer == null  ||  viewer.hasExited() )
                return;

            try {

                viewer.exit();
                
            }
            catch ( Exception error ) {

                Message.printError( "DocumentView" , error , "Error while hiding document '" + documentName + "'" );

            }

            // Cleared even when exit threw, so the next show builds a fresh viewer.
            viewer = null;
            
        }
        else if ( type == TYPE_GEOREFERENCED ) {

            // Does nothing when no dataset was added or it was closed elsewhere.
            if ( dataSetHolder == null  ||  dataSetHolder.isClosed() )
                return;

            try {

                client.getClientManager().removeDataSet( dataSetHolder );

            }
            catch ( Exception error ) {

                Message.printError( "DocumentView" , error , "Error while hiding document '" + documentName + "'" );
                
            }

            // Cleared even when removal failed, so isVisible reports false afterwards.
            dataSetHolder = null;

        }

    }

}
