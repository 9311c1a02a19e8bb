package com.torvibex.app.ext.photolocator.photo;

import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.tool.Files;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Browses the photos of a folder (or of a set of files): a line naming the folder above the
 * thumbnail list of the photos.
 */
public class PhotoBrowser {

    /** The extensions of the files taken as photos. */
    public static final String[] PHOTO_EXTENSIONS = {"jpg", "jpeg", "png", "tif", "tiff", "bmp", "gif"};

    private final PhotoList<Photo> photoList;
    private final JPanel panel;
    private final JLabel directoryLabel;
    private File directory;

    /**
     * @param thumbnailProvider Gives the thumbnails.
     * @param scrollStep        The scroll step of the list in pixels.
     * @param thumbWidth        The width of a thumbnail in pixels.
     * @param thumbHeight       The height of a thumbnail in pixels.
     * @param gap               The space between thumbnails in pixels.
     */
    public PhotoBrowser(I_ThumbnailProvider thumbnailProvider, int scrollStep, int thumbWidth, int thumbHeight, int gap) {
        this.photoList = new PhotoList<Photo>(thumbnailProvider, thumbWidth, thumbHeight, gap);
        this.photoList.setScrollMode(scrollStep);
        this.directoryLabel = OrbitComponents.createLabel(" ");
        this.directoryLabel.setBorder(new EmptyBorder(2, 4, 2, 4));
        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.panel.add(this.directoryLabel, BorderLayout.NORTH);
        this.panel.add(this.photoList.getComponent(), BorderLayout.CENTER);
    }

    /**
     * @return The component of the browser.
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * @return The list of the photos.
     */
    public PhotoList<Photo> getPhotoList() {
        return this.photoList;
    }

    /**
     * @return The selected photo, or null.
     */
    public Photo getSelectedPhoto() {
        return this.photoList.getSelectedPhoto();
    }

    /**
     * @return The folder browsed (the folder of the files set), or null.
     */
    public File getDirectory() {
        return this.directory;
    }

    /**
     * Shows the photos of a folder, sorted by name.
     *
     * @param directory The folder.
     * @return The photos listed.
     */
    public List<Photo> setDirectory(File directory) {
        File[] files = directory.listFiles();
        List<File> photos = new ArrayList<File>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && isPhotoFile(file)) {
                    photos.add(file);
                }
            }
        }
        List<Photo> listed = setFiles(photos.toArray(new File[0]));
        this.directory = directory;
        this.directoryLabel.setText(directory.getPath());
        return listed;
    }

    /**
     * Shows the photos of files, in the order given (null shows none).
     *
     * @param files The files.
     * @return The photos listed.
     */
    public List<Photo> setFiles(File[] files) {
        this.photoList.clear();
        this.directory = null;
        List<Photo> photos = new ArrayList<Photo>();
        if (files != null) {
            for (File file : files) {
                photos.add(new Photo(file));
            }
            if (files.length > 0) {
                this.directory = files[0].getAbsoluteFile().getParentFile();
            }
        }
        this.photoList.addPhotos(photos);
        this.directoryLabel.setText((this.directory == null) ? " " : this.directory.getPath());
        return photos;
    }

    /**
     * Loads the thumbnails (and so the metadata) of all photos now.
     */
    public void loadAllThumbnails() {
        this.photoList.loadAllThumbnails();
    }

    /**
     * @param file A file.
     * @return True when its extension is that of a photo.
     */
    public static boolean isPhotoFile(File file) {
        String extension = Files.getExtension(file.getName());
        if (extension == null) {
            return false;
        }
        return Arrays.asList(PHOTO_EXTENSIONS).contains(extension.toLowerCase(Locale.ROOT));
    }
}
