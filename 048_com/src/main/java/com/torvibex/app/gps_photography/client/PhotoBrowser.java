package com.torvibex.app.gps_photography.client;

import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.app.gps_photography.manager.AttributeManager;
import com.torvibex.app.gps_photography.memo.MemoStorage;
import com.torvibex.app.gps_photography.memo.TextMemo;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.app.gps_photography.thumb.DefaultThumbnailProvider;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailProvider;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/** A browser for photos, showing a directory or a set of files in a photo list.
 */
public class PhotoBrowser {

  /** The list of photos shown. */
  private PhotoList<Photo> photoList;

  private PhotoFunctionGroup photoFunctionGroup;
  
  /** Opened directory. */
  private File directory;

  /** The memo file (.mta) found in the directory. */
  private File memoFile;

  /** The text memo. */
  private TextMemo memo;

  /** Constructor for <CODE>PhotoBrowser</CODE>. */
  public PhotoBrowser(UIFDesktop documentFrame, boolean multiSelect) {
    photoList = new PhotoList<>(new DefaultThumbnailProvider(), false, multiSelect);
    photoFunctionGroup = new PhotoFunctionGroup(documentFrame, this);
    // scroll mode 20
    photoList.setScrollMode(20);
  }

  /** Constructor for <CODE>PhotoBrowser</CODE>. */
  public PhotoBrowser(UIFDesktop documentFrame) {
    this(documentFrame, false);
  }

  /** Constructor for <CODE>PhotoBrowser</CODE>. */
  public PhotoBrowser(UIFDesktop documentFrame, I_ThumbnailProvider thumbnailProvider) {
    photoList = new PhotoList<>(thumbnailProvider, false, false);
    photoFunctionGroup = new PhotoFunctionGroup(documentFrame, this);
    // Only this constructor removes the border; the other ones keep the list's default.
    JComponent component = photoList.getComponent();
    if (component != null) {
      component.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }
    // scroll mode 20
    photoList.setScrollMode(20);
  }

  public JComponent getComponent() {
    return photoList.getComponent();
  }

  public PhotoList<Photo> getPhotoList() {
    return photoList;
  }

  public PhotoFunctionGroup getPhotoFunctionGroup() {
    return photoFunctionGroup;
  }

  /** Returns the opened directory or null if none. */
  public File getDirectory() {
    return directory;
  }

  /** Sets the current directory and reloads the photo list with its photos.
   * @param directory the directory to set.
   * @return the text memo of the directory, or null if none.
   */
  public TextMemo setDirectory(File directory) {
    // A null or non-directory argument clears the list but keeps the previous directory and memo
    // fields, so getDirectory and getMemo still refer to the old directory.
    if (directory == null) {
      photoList.clear();
      repaint();
      return null;
    }
    if (!directory.isDirectory()) {
      photoList.clear();
      repaint();
      return null;
    }
    this.directory = directory;
    // Reset so that getMemo searches the new directory instead of returning the cached memo.
    memoFile = null;
    memo = null;

    CursorManager.setBusyCursor();
    try {
      // add the files of the directory and of its direct sub-directories
      photoList.clear();
      // With level 1, only files directly inside the directory are added. Sub-directories are
      // visited with level 0 and not entered.
      addFilesRecursively(this.directory, 1);
      repaint();
      TextMemo textMemo = getMemo();
      return textMemo;
    } finally {
      // The busy cursor is cleared even if loading throws.
      CursorManager.clearBusyCursor();
    }
  }

  /** Tells whether the input file is a readable file with a valid extension. */
  private static boolean isValidPhotoFile(File file) {
    // Every failing check logs a warning, so a directory scan logs one for each non-photo entry,
    // sub-directories included.
    if (!file.exists()) {
      Message.printWarning("PhotoBrowser", "Invalid file (doesn't exist) : '" + file.getPath() + "'");
      return false;
    }
    if (!file.isFile()) {
      Message.printWarning("PhotoBrowser", "Invalid file (not a file) : '" + file.getPath() + "'");
      return false;
    }
    if (!file.canRead()) {
      Message.printWarning("PhotoBrowser", "Invalid file (no read permissions) : " + file.getPath() + "'");
      return false;
    }
    // Case-insensitive, e.g. "IMG.JPG" is accepted and "a.gif" is rejected.
    String extension = Files.getExtension(file.getName()).toLowerCase();
    boolean ok = (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png"));
    if (!ok) {
      Message.printWarning("PhotoBrowser", "Wrong extension : " + file.getPath() + "' (valid extensions : jpg, jpeg and png)");
      return false;
    } else {
      return true;
    }
  }

  /** Sets the current set of files rather than a directory.
   * @param files the files to set.
   */
  public void setFiles(File[] files) {
    // A null or empty array returns before the directory and memo fields are reset, so they keep
    // their previous values.
    if (files == null || files.length == 0) {
      photoList.clear();
      repaint();
      return;
    }

    // no directory and memo for a set of files
    directory = null;
    memoFile = null;
    memo = null;

    CursorManager.setBusyCursor();
    try {
      photoList.clear();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        boolean valid = isValidPhotoFile(file);
        if (valid) {
          Photo photo = new Photo(file);
          AttributeManager.setAttributesPhoto(photo);
          photoList.addPhoto(photo);
        }
      }
      repaint();
    } finally {
      CursorManager.clearBusyCursor();
    }
  }

  /** Returns a list of files currently listed by the photo browser. */
  public List<File> getFiles() {
    return photoList.listFiles();
  }

  /** Adds the file as a photo if it is valid, otherwise descends into it if it is a directory.
   * @param recursiveLevels the number of directory levels still to descend. If zero, only the file itself is considered.
   */
  private void addFilesRecursively(File file, int recursiveLevels) {
    if (isValidPhotoFile(file)) {
      Photo photo = new Photo(file);
      AttributeManager.setAttributesPhoto(photo);
      photoList.addPhoto(photo);
      return;
    }
    // Each level down uses one unit. A negative value never reaches zero, so the whole tree would
    // be descended.
    if (file.isDirectory() && recursiveLevels != 0) {
      recursiveLevels--;
      String[] listDirs = file.list();
      for (int i = 0; i < listDirs.length; i++) {
        File fileSub = new File(file.getPath() + File.separatorChar + listDirs[i]);
        addFilesRecursively(fileSub, recursiveLevels);
      }
    }

  }

  public Photo getSelectedPhoto() {
    return photoList.getSelectedPhoto();
  }

  public boolean hasOneSelectedPhoto() {
    if (getSelectedPhotos().size() == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean hasMultipleSelectedPhotos() {
    if (getSelectedPhotos().size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  public List<Photo> getSelectedPhotos() {
    return photoList.getSelectedPhotos();
  }

  public List<Photo> getLocatedPhotos() {
    List<Photo> photosLocated = new ArrayList<Photo>();
    List<Photo> photos = photoList.listPhotos();

    for (Photo photo : photos) {
      if (photo.hasLocation()) {
        photosLocated.add(photo);
      }
    }

    return photosLocated;
  }

  public List<Photo> getLocatedPhotosNotOnMap() {
    List<Photo> photosLocated = new ArrayList<Photo>();
    List<Photo> photos = photoList.listPhotos();

    for (Photo photo : photos) {
      if (photo.hasLocation()) {
        photosLocated.add(photo);
      }
    }

    return photosLocated;
  }

  public List<Photo> getUnlocatedPhotos() {
    List<Photo> photosLocated = new ArrayList<Photo>();
    List<Photo> photos = photoList.listPhotos();

    for (Photo photo : photos) {
      if (!photo.hasLocation()) {
        photosLocated.add(photo);
      }
    }

    return photosLocated;
  }

  /** Returns the text memo of the current directory, read from its first .mta file. */
  public TextMemo getMemo() {
    if (directory == null) {
      return null;
    }
    // A non-null memoFile means the lookup is done. The cached memo is returned, and it is still
    // null if reading failed.
    if (memoFile != null) {
      return memo;
    }
    // Takes the first .mta entry; File.list does not guarantee any order.
    String[] files = directory.list();
    for (String file : files) {
      String extension = Files.getExtension(file);
      if (extension.equalsIgnoreCase("mta")) {
        memoFile = new File(directory, file);
        break;
      }
    }
    if (memoFile != null) {
      try {
        memo = MemoStorage.readText(memoFile);
      } catch (IOException exc) {
        Message.printError("PhotoBrowser", exc, "Error reading memo file '" + memoFile + "'.");
      }
    }
    return memo;
  }

  /** Returns photo count. */
  public int size() {
    return photoList.getPhotoCount();
  }

  /** Returns a I_ThumbnailProvider object from which thumbnails can be selected. */
  public I_ThumbnailProvider getThumbnailCache() {
    return photoList.getThumbnailCache();
  }

  /** Loads all thumbnails in the photo browser. */
  public void loadAllThumbnails() {
    photoList.loadAllThumbnails();
  }

  /** Repaints everything. */
  public void repaint() {
    // revalidate makes the layout follow the new photo count before the repaint.
    photoList.getComponent().revalidate();
    photoList.getComponent().repaint();
  }
}
