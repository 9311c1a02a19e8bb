package com.torvibex.app.ext.backdrop.components;

import com.torvibex.app.ext.backdrop.BackdropExtension;
import com.torvibex.app.ext.backdrop.photolocator.NoMapInterface;
import com.torvibex.app.ext.backdrop.publics.IBackdropListener;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.ext.photolocator.thumb.DefaultThumbnailProvider;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The sidebar panel of the backdrop extension: the backdrop photos of a folder as thumbnails.
 * Choosing a photo makes it the backdrop of the 3D views; the clear button removes the backdrop.
 */
public class ControlCenter implements PhotoList.Listener<Photo>, IBackdropListener, ToolAction.Listener {

    private final BackdropExtension extension;
    private final PhotoLocator photoLocator;
    private final ToolAction clearAction;
    private final JPanel panel;
    private File directory;
    private String shown;

    /**
     * @param extension The backdrop extension.
     * @param desktop   The desktop.
     */
    public ControlCenter(BackdropExtension extension, UIFDesktop desktop) {
        this.extension = extension;
        this.photoLocator = new PhotoLocator(desktop, new DefaultThumbnailProvider(), new NoMapInterface(), 20, 160, 80, 4);
        this.photoLocator.setLinkWithMap(false);
        this.photoLocator.getBrowser().getPhotoList().addListener(this);
        this.clearAction = ToolActionFactory.create("", "backdrop.clear", "Clear", "Remove the backdrop.", this);
        extension.addBackdropListener(this);

        JToolBar toolBar = Components.createToolBar();
        toolBar.setFloatable(false);
        toolBar.add(this.clearAction.createButton(true, true, true));
        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.panel.add(toolBar, BorderLayout.NORTH);
        this.panel.add(this.photoLocator.getComponent(), BorderLayout.CENTER);
    }

    /**
     * @return The panel.
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Lists the backdrop photos of a folder.
     *
     * @param directory The folder.
     */
    public void setDirectory(File directory) {
        this.directory = directory;
        this.photoLocator.setImportDirectory(directory.getPath());
    }

    /**
     * @return The folder of the backdrop photos, or null.
     */
    public File getDirectory() {
        return this.directory;
    }

    /**
     * @return The list of the backdrop photos.
     */
    public PhotoList<Photo> getPhotoList() {
        return this.photoLocator.getBrowser().getPhotoList();
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> list) {
        /* Choosing another photo shows it; the selection set by the extension changes nothing. */
        Photo photo = list.getSelectedPhoto();
        if (photo != null && !photo.getFile().getPath().equals(this.shown)) {
            this.extension.setBackdrop(photo.getFile().getPath());
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == this.clearAction) {
            this.extension.clearBackdrop();
        }
    }

    @Override
    public void clearBackdrop() {
        this.shown = null;
    }

    @Override
    public void setBackdrop(String fileUrl) {
        this.shown = fileUrl;
        Message.print("ControlCenter", "Backdrop shown: " + fileUrl);
    }

    @Override
    public void photoAdded(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photoRemoved(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photoChanged(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photosCleared(PhotoList<Photo> list) {
    }

    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> list) {
    }

    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> list) {
    }

    @Override
    public void photoHovered(PhotoList<Photo> list) {
    }
}
