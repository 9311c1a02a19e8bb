package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbit.core.dataset.DataSetLocation;

import java.util.HashMap;

/**
 * A document manager manages the association of documents and their views.
 *
 */
public final class DocumentViewManager {
    
    /**
     * Views are keyed by document name, giving at most one view per name.
     */
    private HashMap<String,DocumentView> documents = new HashMap<String,DocumentView>();

    
    
    /**
     * Closes the manager.
     */
    public final void close() {

        // The views are copied out before the map is cleared so that each one can still be
        // released. After close the map is gone, and get, find and list cannot be used again.
        DocumentView [ ] views = list();

        documents.clear();
        documents = null;

        for ( int index = 0 ; index < views.length ; index++ ) {

            views[ index ].release();

        }

    }

    /**
     * Gets a document view. If it exists, it is returned. If not, a new one is created and added
     * to the document manager and returned.
     *
     * @param client            Reference to the orbit module client.
     * @param userName          Name of the user.
     * @param type              Type of the dataset.
     * @param documentName      Name of the document to open.
     * @param location          Dataset location
     * @param locationOwner     EOS alias for the location owner.
     * @param locationSource    EOS alias for the location source scheme/medium.
     * @param locationTarget    EOS alias for the location target scheme/medium.
     * @param documentId        Identifier of the document.
     * @param cargo             An object user to identify the document in the user interface.
     * @return                  Document view
     * @throws IllegalArgumentException The document name is <code>null</code>.
     */
    public final DocumentView get( I_OrbitModuleClient client , String userName , int type , String documentName , DataSetLocation location , String locationOwner , String locationSource , String locationTarget , String documentId , Object cargo ) {

        DocumentView view;

        if ( documentName == null )
            throw new IllegalArgumentException( "DocumentViewManager : Document name is null" );

        // An existing view is returned unchanged. The other arguments, including type and
        // location, are ignored for it.
        if ( (view = documents.get( documentName )) == null ) {

            view = new DocumentView( client , userName , type , documentName , location , locationOwner , locationSource , locationTarget , documentId , cargo );

            documents.put( documentName , view );

        }

        return view;

    }

    /**
     * Gets a document view. If it exists, it is returned. If not, a new one is created and added
     * to the document manager and returned.
     *
     * @param client        Reference to the orbit module client.
     * @param userName      Name of the user.
     * @param type          Type of the dataset.
     * @param documentName  Name of the document to open.
     * @param documentId    Identifier of the document.
     * @param cargo         An object user to identify the document in the user interface.
     * @return              Document view.
     * @throws IllegalArgumentException The document name is <code>null</code>.
     */
    public final DocumentView get( I_OrbitModuleClient client , String userName , int type , String documentName , String documentId , Object cargo ) {

        // Passes no location, so georeferenced and not georeferenced documents are opened by name
        // only.
        return get( client , userName , type , documentName , null , null , null , null , documentId , cargo );

    }

    /**
     * Finds a view.
     *
     * @param documentName Name of the view to find.
     * @return Found view or <code>null</code> when the view has not been found.
     */
    public final DocumentView find( String documentName ) {

        // Returns null for a null name, because get never stores a null key.
        return documents.get( documentName );

    }

    /**
     * Lists stored document views.
     *
     * @return An array of document views.
     */
    public final DocumentView [ ] list() {

        // Returns a new array, so changing it does not change the manager.
        return documents.values().toArray( new DocumentView [ 0 ] );

    }

}
