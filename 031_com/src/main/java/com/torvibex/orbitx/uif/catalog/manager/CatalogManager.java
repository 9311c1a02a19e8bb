package com.torvibex.orbitx.uif.catalog.manager;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * CatalogManager
 * To organise add to catalog operations.
 */
public final class CatalogManager {

    /**
     * Only one catalog listener is kept; adding another replaces the previous one.
     */
    private ICatalogListener catalogListener ;
    private ArrayList<OpenCloseAssetListener> openCloseListeners;

    /**
     * Public constructor
     */
    public CatalogManager() {
        this.catalogListener = null ;
        this.openCloseListeners = new ArrayList<OpenCloseAssetListener>();
    }

    /**
     * Returns true if 'catalogListener' set.
     */
    public boolean hasCatalogListener() {
        if( catalogListener != null ){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Add a listener for the add to catalog operations.
     */
    public void addCatalogListener(ICatalogListener catalogListener) {
        Message.print( "CatalogManager" , "Add catalog listener " + catalogListener );
        this.catalogListener = catalogListener ;
    }

    /**
     * Remove add to catalog listener.
     */
    public void removeCatalogListener() {
        Message.print( "CatalogManager" , "Remove catalog listener" );
        // Clears whichever listener is set; there is no check on which one is removed.
        this.catalogListener = null ;
    }

    /**
     * Add resource to catalog.
     */
    public void addResourceToCatalog( String fullPath , String directory , boolean autoDiscover ) {
        // Without a listener the request is dropped silently.
        if(catalogListener != null){
            catalogListener.addToCatalog(fullPath, directory, autoDiscover);
        }
    }

    /**
     * Add a listener for the open close asset resource operations.
     */
    public void addListener( OpenCloseAssetListener listener ){
        // Duplicates, by equals, are ignored, so each listener is notified once per event.
        if(!openCloseListeners.contains( listener )){
            Message.print( "CatalogManager" , "Add open/close listener" );
            openCloseListeners.add( listener );
        }
    }

    /**
     * Remove listener for the open close asset resource operations.
     */
    public void removeListener( OpenCloseAssetListener listener ){
        if(openCloseListeners.contains( listener )){
            Message.print( "CatalogManager" , "Remove open/close listener" );
            openCloseListeners.remove( listener );
        }
    }

    /**
     * Runs fireOpenCloseAssetResource method of each of the registered open close listeners.
     */
    public void fireEventOpenCloseAssetResource(){
        // The size is read on each pass. A listener added while firing is also called, and
        // removing one while firing can cause the next one to be skipped.
        for( int i = 0 ; i < openCloseListeners.size() ; i++ ){
            openCloseListeners.get( i ).fireOpenCloseAssetResource();
        }
    }

}
