/*
 * Bridges a photo list to the control center. It registers itself as a listener on the list when
 * constructed and, while enabled, hands the selected photo to ControlCenter.setPhoto, passing
 * false for a selection change and true for a double click. It starts disabled, so nothing is
 * forwarded until setEnabled(true) is called. Every other list event is ignored, and exceptions
 * from the hand-off are logged rather than passed back to the list.
 */
package com.torvibex.app.gps_photography.client;

import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.app.gps_photography.sidebar.ControlCenter;
import com.torvibex.tool.message.Message;

/**
 * Passes the photo selected in a photo list to the control center when enabled.
 */
public class LinkWithMap implements PhotoList.Listener<Photo> {

  private ControlCenter controlCenter;

  private PhotoList<Photo> photoList;

  private boolean enabled;

  /**
   * Constructor
   * 
   * @param controlCenter
   * @param photoList
   */
  public LinkWithMap(ControlCenter controlCenter, PhotoList<Photo> photoList) {
    enabled = false;
    this.controlCenter = controlCenter;
    this.photoList = photoList;
    // Registering here means the list holds a reference to this object from construction on.
    this.photoList.addListener(this);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void photoSelectionChanged(PhotoList<Photo> photoBrowser) {
    Message.print("LinkWithMap", "-- Photo Selection Changed --");

    // The log line above is written for every selection change, even while disabled.
    if (!enabled) {
      return;
    }
    try {
      Photo photo = photoBrowser.getSelectedPhoto();

      controlCenter.setPhoto(false, photo);

    } catch (Exception e) {
      Message.printError("LinkWithMap", e, "Error while finding corresponding photo.");
    }
  }

  @Override
  public void photoSelectionDoubleclicked(PhotoList<Photo> photoBrowser) {

    Message.print("LinkWithMap", "-- Photo Selection Double clicked --");

    if (!enabled) {
      return;
    }

    try {
      Photo photo = photoBrowser.getSelectedPhoto();

      controlCenter.setPhoto(true, photo);

    } catch (Exception e) {
      Message.printError("LinkWithMap", e, "Error while finding corresponding photo.");
    }
  }

  @Override
  public void photoSelectionRightclicked(PhotoList<Photo> photoBrowser) {
    // do nothing
  }

  @Override
  public void photoAdded(PhotoList<Photo> photoBrowser, Photo photo) {
    // do nothing
  }

  @Override
  public void photosCleared(PhotoList<Photo> imp) {
    // do nothing
  }

  @Override
  public void photoRemoved(PhotoList<Photo> imp, Photo photo) {

  }

  @Override
  public void photoChanged(PhotoList<Photo> photoBrowser, Photo photo) {

  }
}
