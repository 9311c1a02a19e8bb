/*
 * Broadcasts requests to open a photo at an x, y, z location, in spherical or planar form, to
 * every listener in a static registry. The list is created on the first addListener call, so until
 * then removeListener and both open methods return without doing anything. Adding the same
 * listener twice makes it receive each request twice.
 */
package com.torvibex.orbitx.publisher.actions;

import java.util.ArrayList;

/**
 * Forwards photo open requests to the registered listeners.
 */
public class OpenPhoto{

    /**
     * Static and shared by all callers; null until the first listener is added.
     */
    private static ArrayList<OpenPhotoListener> listeners;

    public static void addListener(OpenPhotoListener listener){
        if(listeners==null){
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public static void removeListener(OpenPhotoListener listener){
        if(listeners==null){
            return;
        }
        listeners.remove(listener);
    }

    public static void openSphericalAtLocation(String url,double x,double y,double z){
        if(listeners==null){
            return;
        }
        // A listener that adds or removes listeners from inside this callback makes the ArrayList
        // iterator throw ConcurrentModificationException.
        for(OpenPhotoListener listener : listeners){
            listener.openSphericalAtLocation(url, x, y, z);
        }
    }

    public static void openPlanarAtLocation(String url,double x,double y,double z){
        if(listeners==null){
            return;
        }
        for(OpenPhotoListener listener : listeners){
            listener.openPlanarAtLocation(url, x, y, z);
        }
    }
}
