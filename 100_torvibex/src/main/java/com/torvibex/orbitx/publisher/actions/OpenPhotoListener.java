/*
 * Callback contract that OpenPhoto dispatches to: each method receives the photo URL and its
 * location.
 */
package com.torvibex.orbitx.publisher.actions;

public interface OpenPhotoListener {

    public void openSphericalAtLocation(String url,double x,double y,double z);

    public void openPlanarAtLocation(String url,double x,double y,double z);

}
